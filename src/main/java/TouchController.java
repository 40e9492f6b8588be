/**
 * Turns pointer events on a 432 by 240 layout into key presses for the game engine, once per
 * frame. tapAt, pressAt and releaseAt rotate the raw point, store it and set touchMode to 0, 2 or
 * 1. updateTouch then reads that shared state and, for each game state, builds three kinds of
 * targets: a 14-row button table, a draw queue of up to 20 selectable rectangles, and up to 20
 * touch regions kept sorted by id. A hit sends injectKeyDown or injectKeyUp to the engine in one
 * of three ways: at once, after a frame count held in the repeat fields, or held down while a
 * finger stays on the direction pad region. Keys pressed for a single frame are recorded in
 * pressedSlots and released at the start of the next updateTouch, so updateTouch has to run every
 * frame; getInstance creates the one instance, and the engine given on that first call receives
 * every injected key.
 */
public final class TouchController {
    /**
     * Set by tapAt, pressAt and releaseAt, so that exactly one of the three flags is true after
     * each call; pressAt sets this one, tapAt sets tapMode and releaseAt sets holdMode.
     */
    public static boolean swipeMode = false;
    public static boolean tapMode = false;
    public static boolean holdMode = false;
    /**
     * Game state seen at the last layout build. It starts at -1, so the first updateTouch rebuilds
     * the layout unless gameState is itself -1.
     */
    private int lastScreen;
    private int lastSelectionA;
    private int lastSelectionB;
    /**
     * True for the frame in which the layout was rebuilt.
     */
    private boolean screenChanged;
    /**
     * One flag per button row, set by markPressed. The next updateTouch sends the key-up for each
     * set flag and clears it; slotsDirty skips that scan when no flag is set.
     */
    private boolean[] pressedSlots;
    private boolean slotsDirty;
    /**
     * Pending delayed press. While it is true, updateTouch only counts repeatCounter down and
     * returns. When the counter drops below 0 the press fires: kind 1 presses a button's key and
     * kind 2 presses heldKey.
     */
    boolean repeating;
    int repeatCounter;
    int repeatKind;
    /**
     * True only during updateTouch's button and region phase. checkButtons, handleTouch and
     * onTouchMove return early at any other time.
     */
    private boolean inUpdate;
    /**
     * Frame countdown. resetTouch sets it to -1, and the per-screen hit tests run only while it is
     * below 0.
     */
    private int skipFrames;
    /**
     * Set by requestRedraw. The current screen's case then rebuilds its layout on the next
     * updateTouch without the full reset that a screen change does.
     */
    private boolean forceRedraw;
    // per button: x, y, width, height, key code, state, hit type, repeat delay
    public int[][] buttons = {
        { -1, -1, -1, -1, 48, 0, 0, 0 },
        { -1, -1, -1, -1, 49, 0, 0, 0 },
        { -1, -1, -1, -1, 50, 0, 0, 0 },
        { -1, -1, -1, -1, 51, 0, 0, 0 },
        { -1, -1, -1, -1, 52, 0, 0, 0 },
        { -1, -1, -1, -1, 53, 0, 0, 0 },
        { -1, -1, -1, -1, 54, 0, 0, 0 },
        { -1, -1, -1, -1, 55, 0, 0, 0 },
        { -1, -1, -1, -1, 56, 0, 0, 0 },
        { -1, -1, -1, -1, 57, 0, 0, 0 },
        { -1, -1, -1, -1, 35, 0, 0, 0 },
        { -1, -1, -1, -1, 42, 0, 0, 0 },
        { -1, -1, -1, -1, -6, 0, 0, 0 },
        { -1, -1, -1, -1, -7, 0, 0, 0 }
    };
    /**
     * Button and state value that a kind-1 repeat applies when it fires. In repeatFlags, bit 1
     * resets the touch, bit 2 writes repeatValue into the button's state, and bit 4 marks the key
     * for release on the next frame.
     */
    private int repeatButton = -1;
    private int repeatValue = -1;
    private int repeatFlags = 0;
    /**
     * Button touched most recently, plus a one-call countdown. Together they let isButtonActive
     * report a button as lit for one more checkButtons call after it fired.
     */
    private int lastTouchedButton = -1;
    private int touchTimer = 0;
    /**
     * Number of five-int entries in drawQueue, capped at 20.
     */
    private int drawCount;
    /**
     * focusIndex is the draw-queue row under the finger since the press, or -1 for none.
     * focusCount is the frame delay used when a release confirms that row; 0 means the key is
     * pressed at once.
     */
    int focusIndex;
    int focusCount = 0;
    /**
     * Key code of the confirmed draw-queue row, pressed when a kind-2 repeat fires.
     */
    private int heldKey = 0;
    /**
     * Five ints per entry: x, y, width, height and key code. The constructor allocates 100 ints,
     * which holds 20 entries.
     */
    private int[] drawQueue;
    /**
     * Number of six-int rows in use in touchRegions, at most 20.
     */
    private int regionCount = 0;
    // six ints per region: id, x, y, width, height, flags
    private int[] touchRegions = new int[120];
    /**
     * Touch mode at the last region pass. It starts at -9999 so that the first idle pass clears
     * every touched bit.
     */
    private int lastRegionMode = -9999;
    /**
     * Point used by the last region pass; computeDirection reads it.
     */
    private int regionTouchX = -9999;
    private int regionTouchY = -9999;
    /**
     * hitIndex is the slot of the region under a tap or drag this frame. pendingHit is the id of
     * the region a release landed in. lastHit is hitIndex from the previous per-screen pass; the
     * per-screen code calls tapPad when hitIndex moves away from a valid value and when pendingHit
     * is set.
     */
    private int hitIndex = -1;
    private int lastHit = -1;
    private int pendingHit = -1;
    private int entryCount;
    private Entry[] entries = new Entry[20];
    private int activeEntry = -1;
    private Entry currentEntry;
    private int lastDownX = -9999;
    private int lastDownY = -9999;
    private int lastUpIndex = -1;
    private int lastMoveX = -9999;
    private int lastMoveY = -9999;
    private boolean keyLatch = false;
    private int[] cornerLeft = new int[4];
    private int[] cornerRight = new int[4];
    /**
     * Tell updateCornerButtons whether to place button 12 and button 13. Each screen sets them
     * through setCornerFlags.
     */
    private boolean cornerTopVisible = false;
    private boolean cornerBottomVisible = false;
    /**
     * Selects the alternative corner layout, in which both buttons share the rectangle (332, 0,
     * 100, 40). Hiding either button turns this mode off.
     */
    private boolean cornerAltMode = false;
    public static final int screenWidth = 160;
    /**
     * Twelve key codes in four groups of three, one group per quadrant around the pad centre.
     * computeDirection picks group base 0, 3, 6 or 9 and adds 0, 1 or 2 according to the angle.
     */
    private static int[] directionKeyCodes = new int[] {
        54, 57, 56, 56, 55, 52,
        52, 49, 50, 50, 51, 54
    };
    /**
     * Vertical centre of the direction pad, compared against regionTouchY. 160 + 20 = 180.
     */
    private static int padCenterY = screenWidth + 20;
    /**
     * Whether the direction pad region is live. Only the gameplay screen turns it on, and any
     * screen change turns it off.
     */
    private static boolean padEnabled = false;
    /**
     * Key code that computeDirection gave for the pad this frame; -1 or -9999 when there is none.
     */
    public static int currentHit = -1;
    /**
     * Key code the pad is holding down, or -1 for none. updatePad releases it when the direction
     * changes or the touch leaves the pad.
     */
    private static int heldPadKey = -1;
    /**
     * updatePad acts only when this is 0, and tapPad only when it is not 0. The gameplay screen
     * sets it to 0.
     */
    private static int padMode = -1;
    private static boolean padLatched = false;
    /**
     * Engine given to the first getInstance call; it receives every injected key.
     */
    private static GameEngine engine;
    /**
     * -1 means no touch, 0 follows tapAt, 1 follows releaseAt and 2 follows pressAt. Handlers set
     * it back to -1, mostly through resetTouch, once a touch has been acted on.
     */
    public static int touchMode = -1;
    /**
     * True only while an injected key is being delivered to the engine's keyPressed or
     * keyReleased.
     */
    public static boolean injectingKey = false;
    private static TouchController instance;
    /**
     * Last touch point after mapCoords, or -9999 after a reset.
     */
    public int touchXPublic;
    public int touchYPublic;

    /**
     * Records a drag point. It rotates the raw coordinates, stores them, sets touchMode 2 and
     * forwards the mapped point to InputState. No key is injected here; updateTouch acts on the
     * stored point in its next frame.
     */
    final void pressAt(int x, int y) {
        int[] coords = mapCoords(x, y);
        x = coords[0];
        y = coords[1];
        this.touchXPublic = x;
        this.touchYPublic = y;
        touchMode = 2;
        swipeMode = true;
        tapMode = false;
        holdMode = false;
        InputState.onPointerDragged(this.touchXPublic, this.touchYPublic);
    }
    
    /**
     * Records the finger lifting at the mapped point with touchMode 1. Type 1 buttons, draw-queue
     * rows and regions fire on this mode.
     */
    final void releaseAt(int x, int y) {
        int[] coords = mapCoords(x, y);
        x = coords[0];
        y = coords[1];
        this.touchXPublic = x;
        this.touchYPublic = y;
        touchMode = 1;
        swipeMode = false;
        tapMode = false;
        holdMode = true;
        InputState.onPointerReleased(this.touchXPublic, this.touchYPublic);
    }
    
    /**
     * Records the first contact with touchMode 0. Like pressAt, it highlights rows and type 0 and
     * 1 buttons, but type 2 buttons fire only on mode 2.
     */
    final void tapAt(int x, int y) {
        swipeMode = false;
        tapMode = true;
        holdMode = false;
        int[] coords = mapCoords(x, y);
        x = coords[0];
        y = coords[1];
        this.touchXPublic = x;
        this.touchYPublic = y;
        touchMode = 0;
        InputState.onPointerPressed(this.touchXPublic, this.touchYPublic);
    }
    
    /**
     * True while touchMode is 1, the value releaseAt sets.
     */
    public static boolean isSwipe() {
        if (touchMode == 1) return true;
        return false;
    }
    
    /**
     * True while touchMode is 0, the value tapAt sets.
     */
    public static boolean isTap() {
        if (touchMode == 0) return true;
        return false;
    }
    
    /**
     * True while touchMode is 2, the value pressAt sets.
     */
    public static boolean isHold() {
        if (touchMode == 2) return true;
        return false;
    }
    
    /**
     * Forgets the touch so that no later test in this frame acts on it again. Setting skipFrames
     * to -1 also lets the per-screen hit tests run on the next frame.
     */
    public final void resetTouch() {
        this.touchXPublic = -9999;
        this.touchYPublic = -9999;
        touchMode = -1;
        this.skipFrames = -1;
    }

    /**
     * Called once per frame. A pending repeat blocks the whole frame. Otherwise the order is:
     * release keys pressed last frame, rebuild the layout if the screen changed, run the
     * per-screen hit tests, run button and region tests, then clear the inUpdate flag. The
     * inUpdate flag must be true while checkButtons and handleTouch run, or both return without
     * doing anything; this is why checkButtonsAtTouch and findHit inside the switch, which run
     * before inUpdate is set, only advance touchTimer.
     */
    public final void updateTouch() {
        // While a delayed press is pending, each frame only counts down. With repeatCounter 5 the
        // key fires on the sixth call: 5 goes to 4, 3, 2, 1, 0 and then -1.
        if (repeating) {
            repeatCounter--;
            if (repeatCounter < 0) {
                repeating = false;
                // Kind 1 comes from a button that has a repeat delay. Every arming in checkButtons
                // sets repeatFlags to 7, so the touch is reset, the button returns to idle state
                // 1, and its key is released on the next frame.
                if (repeatKind == 1) {
                    injectKeyDown(buttons[repeatButton][4]);
                    if ((repeatFlags & 1) != 0) {
                        resetTouch();
                    }
                    if ((repeatFlags & 2) != 0) {
                        buttons[repeatButton][5] = repeatValue;
                    }
                    if ((repeatFlags & 4) != 0) {
                        markPressed(buttons[repeatButton][4]);
                    }
                }
                else if (repeatKind == 2) {
                    injectKeyDown(heldKey);
                    markPressed(heldKey);
                }
            }
            // The early return skips all hit testing while a press is pending, so no button, row
            // or region is tested until the press has fired.
            return;
        }
        
        // Releases the keys that markPressed recorded on the previous frame, which gives each such
        // key a press lasting one frame.
        if (slotsDirty) {
            slotsDirty = false;
            for (int i = 0; i < 14; i++) {
                if (pressedSlots[i]) {
                    injectKeyUp(buttons[i][4]);
                    // Clearing touchMode here also stops this frame's button and region tests from
                    // reacting to the same touch.
                    touchMode = -1;
                    pressedSlots[i] = false;
                }
            }
        }

        boolean changed = false;
        // A gameState different from the one at the last build triggers a full rebuild of every
        // target table.
        if (GameEngine.gameState != this.lastScreen || -1 != this.lastSelectionB || -1 != this.lastSelectionA) {
            changed = true;
            this.lastScreen = GameEngine.gameState;
            this.lastSelectionB = -1;
            this.lastSelectionA = -1;
        }

        screenChanged = changed;
        // Full reset: touch, draw queue, buttons, regions and corner flags are cleared, and then
        // the case for the new screen rebuilds only what it needs. clearButtons keeps each key
        // code.
        if (screenChanged) {
            GameEngine.keyConsumed = false;
            this.resetTouch();
            this.resetDraw();
            this.clearButtons();
            this.regionCount = 0;
            this.entryCount = 0;
            this.currentEntry = null;
            this.setCornerFlags(false, false);

            for (int i = 0; i < this.buttons.length; i++) {
                this.clearButton(i);
            }

            this.keyLatch = false;
            this.lastDownX = -1;
            this.lastDownY = -1;
            this.lastUpIndex = -1;
            this.lastMoveX = -1;
            this.lastMoveY = -1;
            // Only the gameplay case turns the pad back on, so leaving that screen stops pad keys.
            padEnabled = false;
        } else if (this.skipFrames >= 0) {
            this.skipFrames--;
        }

        // Every case has the same shape. It rebuilds its layout on a screen change or a redraw
        // request, then compares hitIndex with lastHit and consumes pendingHit; both were left by
        // the region pass of the previous frame.
        switch (this.lastScreen) {
            case 3:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                    if (GameEngine.dialogActive) {
                        // Two dialog rows, 240 by 50 and 51 apart, placed around the dialog's
                        // middle. For example, dialogHeight 100 puts the first row at y 145 and
                        // the second at y 196.
                        this.drawPanel(2, 96, 120 + (GameEngine.dialogHeight >> 1) - 25, 240, 50, 0, 51, 53);
                        // drawPanel has just set focusCount to 0, so this assignment must follow
                        // it. It delays a confirmed dialog row through a repeat with counter 5.
                        this.focusCount = 5;
                    } else {
                        this.resetDraw();
                        // One full-screen row. A release anywhere confirms row 0, and with
                        // focusCount 0 it presses key code 53 at once.
                        this.queueDraw(0, 0, 432, 240, 53);
                    }

                    updateCornerButtons();
                }
                if (skipFrames < 0) {
    	            checkButtonsAtTouch();
    	            findHit();
    	            // lastHit is the region slot touched on the previous region pass. When the
    	            // finger moves off it or onto another region, tapPad is tried once.
    	            if (this.lastHit != this.hitIndex) {
                        if (this.lastHit >= 0) {
                            tapPad();
                        }

                        this.lastHit = this.hitIndex;
                    }

                    // pendingHit holds the id of the region a release landed in; it is consumed
                    // here once.
                    if (this.pendingHit >= 0) {
                        tapPad();
                        this.pendingHit = -1;
                    }
                }
                break;
            case 4:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                    this.resetDraw();
                    this.queueDraw(0, 0, 432, 240, 53);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
    	            checkButtonsAtTouch();
                    if (this.lastHit != this.hitIndex) {
                        if (this.lastHit >= 0) {
                            tapPad();
                        }
                        this.lastHit = this.hitIndex;
                    }
                    if (this.pendingHit >= 0) {
                        tapPad();
                        this.pendingHit = -1;
                    }
                }
                break;
            case 5:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                    // This appends one full-screen row to the draw queue and shows both corner
                    // buttons.
                    this.queueDraw(0, 0, 432, 240, 53);
                    this.setCornerFlags(true, true);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 6:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                    this.resetDraw();
                    // itemHeight is the dialog row height, the font line height plus 20. The
                    // getCharWidth call below discards its result.
                    int itemHeight = GameEngine.fonts[0].getLineHeight(6) + 20;
                    GameEngine.fonts[0].getCharWidth(6);
                    if (!GameEngine.dialogActive) {
                        // Menu rows start 6 pixels above the layout's y for this row set and are
                        // spaced by row height plus gap.
                        int rowY = GameEngine.layoutData[2][GameEngine.layoutIndex][3] - 6;
                        short gap = GameEngine.layoutData[2][GameEngine.layoutIndex][10];
                        short rowHeight = GameEngine.layoutData[2][GameEngine.layoutIndex][9];

                        // One row fewer than the menu has items, and one fewer again when
                        // InputState is not active, so the last items get no touch row.
                        int rows = GameEngine.mainMenuItems.length;

    	                rows--;
    	
    	                if(!InputState.isActive()) {
    	                	rows--;
    	                }

                        for (int i = 0; i < rows; i++) {
                            // Example: rowY 60, gap 10 and rowHeight 28 give row tops at 60, 98
                            // and 136. Each rectangle is at least 32 pixels tall.
                            int startY = rowY + i * (gap + rowHeight);

                            this.queueDrawSimple(100, startY, 230, rowHeight > 32 ? rowHeight : 32);
                        }

                        // Side buttons are buttonSize squares centred on x 25 or 407 and y 140 or
                        // 210. Buttons 9, 4 and 11 sit on the top edge at the left, the centre
                        // (216 is half of 432) and the right.
                        int buttonSize = GameEngine.fonts[0].getCharWidth(6) + 30;
                        this.setButtonDefault(1, 25 - buttonSize / 2, 140 - buttonSize / 2, buttonSize, buttonSize);
                        this.setButtonDefault(3, 25 - buttonSize / 2, 210 - buttonSize / 2, buttonSize, buttonSize);
                        this.setButtonDefault(7, 407 - buttonSize / 2, 210 - buttonSize / 2, buttonSize, buttonSize);
                        this.setButtonDefault(10, 407 - buttonSize / 2, 140 - buttonSize / 2, buttonSize, buttonSize);
                        this.setButtonDefault(9, 0, 0, buttonSize, buttonSize);
                        this.setButtonDefault(4, 216 - buttonSize / 2, 0, buttonSize, buttonSize);
                        this.setButtonDefault(11, 432 - buttonSize, 0, buttonSize, buttonSize);
                    } else if (GameEngine.dialogType == 0) {
                        // Dialog type 0 makes the whole screen one button, which fires on release.
                        this.setButtonDefault(5, 0, 0, 432, 240);
                    } else {
                        this.setCornerFlags(false, false);
                        // Other dialogs get two rows 51 apart below the vertical middle, with the
                        // corner buttons hidden.
                        this.drawPanel(2, 81, 95 + (ScreenLayout.getFontHeight() >> 1), 272, itemHeight, 0, 51, 53);
                    }

                    this.focusCount = 5;
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                checkButtonsAtTouch();
	                findHit();
	                this.onTouchMove(this.touchXPublic, this.touchYPublic);
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 7:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	this.setCornerFlags(false, true);
                    this.resetDraw();
                    // Row baselines are 140, 181 and 222, that is 99 plus 41 per row. Each
                    // rectangle ends above its baseline by half the font height.
                    int startY = 99;
                    int fontHeight = ScreenLayout.getFontHeight();
                    int rowH = GameEngine.fonts[0].getLineHeight(0) + 8;

                    // Reads three itemFlags entries starting at listOffset, so listOffset plus 2
                    // must be a valid index.
                    for (int i = GameEngine.listOffset; i < GameEngine.listOffset + 3; i++) {
                        startY += 41;
                        // Rows with bit 28 or bit 31 set get no rectangle, so queue indices count
                        // visible rows only. handleTouch and selectIndex map them back with the
                        // same test.
                        boolean locked = (GameEngine.itemFlags[i] & 0x80000000) == 0x80000000;
                        if ((GameEngine.itemFlags[i] & 0x10000000) != 0x10000000 && !locked) {
                            this.queueDrawSimple(80, startY - (fontHeight >> 1) - rowH, 272, rowH);
                        }
                    }

                    this.focusCount = 5;
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 8:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	setCornerFlags(false, true);
                    int fontHeight = ScreenLayout.getFontHeight();
                    int rowH = GameEngine.fonts[0].getLineHeight(0) + 10;
                    if (!GameEngine.dialogActive) {
                        int startY;
                        // The panel top comes from the item count. For 4 options items it is 130 -
                        // 80 - 32 = 18, since the -35 and +35 cancel; for 3 pause items it is 130
                        // - 60 - 32 + 25 = 63. Half the font height is added before drawPanel.
                        if (GameEngine.previousState == 11) {
                            startY = 130 - GameEngine.optionsMenuItems.length * 20 - 32 - 35 + 35;
                            this.drawPanel(GameEngine.optionsMenuItems.length, 81, startY + (fontHeight >> 1), 272, rowH, 0, 41, 53);
                        } else {
                            startY = 130 - GameEngine.pauseMenuItems.length * 20 - 32 + 25;
                            this.drawPanel(GameEngine.pauseMenuItems.length, 81, startY + (fontHeight >> 1), 272, rowH, 0, 41, 53);
                        }
                    } else if (GameEngine.dialogType == 0) {
                        // Dialog type 0 turns the whole screen into one row.
                        this.queueDraw(0, 0, 432, 240, 53);
                    } else {
                        this.drawPanel(2, 81, 78 + (fontHeight >> 1), 272, rowH, 0, 41, 53);
                    }

                    this.focusCount = 5;
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 10:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	setCornerFlags(false, true);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 11:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	this.setCornerFlags(false, false);
                    int fontHeight = ScreenLayout.getFontHeight();
                    int gap = GameEngine.layoutData[5][GameEngine.layoutIndex][10];
                    int rowHeight = GameEngine.layoutData[5][GameEngine.layoutIndex][9];
                    int iconSize;
                    if (!GameEngine.dialogActive) {
                        // Sub-states other than 0, 7 and 8 get four rows, 142 by 25 at (50, 43),
                        // spaced by the layout's row height plus gap, and three buttons along the
                        // bottom edge.
                        if (GameEngine.subState != 0 && GameEngine.subState != 7 && GameEngine.subState != 8) {
                            this.drawPanel(4, 50, 43, 142, 25, 0, gap + rowHeight, 53);
                            this.focusCount = 5;
                            iconSize = GameEngine.fonts[0].getCharWidth(6) + 30;
                            // Button 9 is iconSize wide and two thirds of iconSize tall, flush with
                            // the bottom-left corner.
                            this.setButtonDefault(9, 0, 240 - (iconSize << 1) / 3, iconSize, (iconSize << 1) / 3);
                            // Example: iconSize 60 puts button 4 at (186, 180) and button 11 at
                            // (372, 180).
                            this.setButtonDefault(4, 216 - iconSize / 2, 240 - iconSize, iconSize, iconSize);
                            this.setButtonDefault(11, 432 - iconSize, 240 - iconSize, iconSize, iconSize);
                            this.focusCount = 5;
                        }

                        if (GameEngine.subState == 3) {
                            for (int i = 0; i < 2; i++) {
                                // Sub-state 3 also passes the first test, so these two 100 by 20
                                // rows are appended after the four panel rows and take queue
                                // indices 4 and 5.
                                this.queueDrawSimple(223, 105 + i * (10 + fontHeight), 100, 20);
                            }

                            this.focusCount = 5;
                        } else if (GameEngine.subState == 0 || GameEngine.subState == 8) {
                            // Sub-states 0 and 8 get three 240 by 30 rows at y 63, 97 and 131.
                            // Sub-state 7 gets no rows from either branch.
                            for (int i = 0; i < 3; i++) {
                                this.queueDrawSimple(90, 63 + i * 34, 240, 30);
                            }

                            GameEngine.fonts[2].getLineHeight(48);
                            // Page mode 1 adds two 30-pixel buttons near the top.
                            if (GameEngine.pageMode == 1) {
                                this.setButtonDefault(9, 115, 15, 30, 30);
                                this.setButtonDefault(10, 175, 15, 30, 30);
                            }

                            this.setCornerFlags(false, true);
                        }
                    } else {
                        // Dialog rows: two 272 by 25 rows, 61 apart, starting at y 110.
                        this.drawPanel(2, 81, 110, 272, 25, 0, 61, 53);
                        this.focusCount = 5;
                    }
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 12:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	setCornerFlags(false, true);
                	// Three rows at y 90, spaced 41 apart and as tall as the font. focusCount
                	// stays 0 from drawPanel, so a confirmed row presses its key at once.
                	drawPanel(3, 81, 90, 272, ScreenLayout.getFontHeight(), 0, 41, 53);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 13:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	setCornerFlags(false, true);
                    // Rows are centred on y 130 at 20 pixels per item; for example, 5 items give a
                    // top of 30. focusCount stays 0.
                    int top = 130 - GameEngine.settingsMenuItems.length * 20;
                    int fontHeight = ScreenLayout.getFontHeight();
                    drawPanel(GameEngine.settingsMenuItems.length, 81, top, 272, fontHeight, 0, 41, 53);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
                    findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 14:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;

                    // The gameplay layout starts from an empty button table and an empty draw
                    // queue on every rebuild.
                    this.clearButtons();
                    this.resetDraw();
                    // While a level is running, the bottom corner button appears only when the
                    // level can be exited.
                    if (GameEngine.level != null && GameEngine.level.isRunning()) {
                        if (GameEngine.level.canExit) {
                            this.setCornerFlags(true, true);
                        } else {
                            this.setCornerFlags(true, false);
                        }

                        padEnabled = false;
                    } else {
                        this.setCornerFlags(true, false);
                    }

                    // With no lives left, the whole screen is button 5; otherwise the pad region
                    // and the play buttons are laid out.
                    if (GameEngine.player != null && GameEngine.player.getLives() <= 0) {
                        this.setButtonDefault(5, 0, 0, 432, 240);
                    } else {
                    	// Pad state is reset to no direction and mode 0 before the region is
                    	// added.
                    	padEnabled = false;
                        currentHit = -1;
                        heldPadKey = -1;
                        padMode = 0;
                        padLatched = false;
                        // Region 10000 spans x -30 to 150 and y 90 to 270 (160 - 80 - 10 + 20 =
                        // 90). Its centre (60, 180) is the point computeDirection measures from.
                        this.addRegion(10000, -30, screenWidth - 80 - 10 + 20, 180, 180);
                        padEnabled = true;
                        if (GameEngine.controlScheme != 4) {
                            // With s equal to the line height plus 5, button 5 sits at (432 - 2s,
                            // 240 - s) and button 10 at (432 - s, 240 - 2s), both s by s. Both are
                            // type 0, so their keys stay down while touched; for example, s = 40
                            // places them at (352, 200) and (392, 160).
                            this.setButton(5, 432 - ((GameEngine.fonts[2].getLineHeight(21) + 5) << 1), 240 - (GameEngine.fonts[2].getLineHeight(21) + 5),
                                GameEngine.fonts[2].getLineHeight(21) + 5, GameEngine.fonts[2].getLineHeight(21) + 5, 0);
                            this.setButton(10, 432 - (GameEngine.fonts[2].getLineHeight(21) + 5), 240 - ((GameEngine.fonts[2].getLineHeight(21) + 5) << 1),
                                GameEngine.fonts[2].getLineHeight(21) + 5, GameEngine.fonts[2].getLineHeight(21) + 5, 0);
                            this.setButtonDefault(11, 95, -5, 50, 50);
                        }

                        // Button 0 is an s-by-s type 1 button in the top-left corner, pressed on
                        // release.
                        this.setButtonDefault(0, 0, 0, GameEngine.fonts[2].getLineHeight(21) + 5, GameEngine.fonts[2].getLineHeight(21) + 5);
                    }
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                checkButtonsAtTouch();
	                findHit();
	                // updatePad runs here and again after the switch. The second call in the same
	                // frame finds heldPadKey already matching the result and sends nothing new.
	                updatePad();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
	
	                if (hitIndex >= 0) {
	                	hitIndex = -1;
	                }
                }
                break;
            case 15:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                    // A full-screen region with id 0 is added when any of the four tests holds.
                    // Otherwise the whole screen becomes a draw-queue row that presses key 53. The
                    // last test compares scrollOffset with minus the height of the first text
                    // block plus 60.
                    if ((!GameEngine.splashSkipped && !InputState.isActive() && GameEngine.splashDone) || (GameEngine.previousState != 4) || !GameEngine.scrollRunning || (GameEngine.scrollOffset > -(GameEngine.lineCounts[0] * GameEngine.lineHeight + 60)))
                    {
                        this.addRegion(0, 0, 0, 432, 240);
                        this.setCornerFlags(false, true);
                    } else {
                        this.queueDraw(0, 0, 432, 240, 53);
                    }
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                checkButtonsAtTouch();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 17:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                    if (!GameEngine.dialogActive) {
                    	this.setCornerFlags(false, true);
                        if (!GameEngine.continueHidden) {
                            // When hidden, button 5 gets a zero-size rectangle. It stays enabled
                            // with state 1, and the inclusive edge test matches only a touch at
                            // exactly (0, 0).
                            this.setButtonDefault(5, 382, 190, 50, 50);
                        } else {
                            this.setButtonDefault(5, 0, 0, 0, 0);
                        }
                    } else {
                        this.drawPanel(2, 81, 110, 272, 25, 0, 61, 53);
                        this.focusCount = 5;
                    }
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                checkButtonsAtTouch();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 18:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	setCornerFlags(false, false);
                    this.setButtonDefault(5, 96, 95, 240, 50);
                    this.setButtonDefault(6, 96, 145, 240, 50);
                    // Both buttons get a 9-frame repeat delay. A release on either one arms a
                    // kind-1 repeat instead of pressing at once, and the key fires on the tenth
                    // following updateTouch.
                    this.markButtonRepeat(5, 9);
                    this.markButtonRepeat(6, 9);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                checkButtonsAtTouch();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 19:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	setCornerFlags(false, true);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 20:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                    this.queueDraw(0, 0, 432, 240, 53);
                    this.setCornerFlags(true, true);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
	                findHit();
	                if (this.lastHit != this.hitIndex) {
	                    if (this.lastHit >= 0) {
	                        tapPad();
	                    }
	
	                    this.lastHit = this.hitIndex;
	                }
	
	                if (this.pendingHit >= 0) {
	                    tapPad();
	                    this.pendingHit = -1;
	                }
                }
                break;
            case 22:
                if (screenChanged || forceRedraw) {
                	forceRedraw = false;
                	// Two rows 41 apart, each one font line plus 10 tall.
                	this.drawPanel(2, 96, 95, 240, GameEngine.fonts[0].getLineHeight(0) + 10, 0, 41, 53);
                    this.focusCount = 5;
                    this.setCornerFlags(false, true);
                    updateCornerButtons();
                }
                if (skipFrames < 0) {
		            findHit();
		            if (this.lastHit != this.hitIndex) {
		                if (this.lastHit >= 0) {
		                    tapPad();
		                }
		                this.lastHit = this.hitIndex;
		            }
		            if (this.pendingHit >= 0) {
		                tapPad();
		                this.pendingHit = -1;
		            }
                }
                break;
        }

        // Runs the pad on every screen while padEnabled is set; updatePad itself also requires
        // GameEngine.isPlaying().
        if (padEnabled) {
            updatePad();
        }

        this.inUpdate = true;
        // Buttons are tested before draw-queue rows. A button hit that resets the touch sets
        // touchMode to -1, which makes handleTouch return -1 at once.
        if (touchMode != -1) {
	        checkButtons(this.touchXPublic, this.touchYPublic);
	        handleTouch(this.touchXPublic, this.touchYPublic);
        }
        
        // Region pass. hitIndex and pendingHit are recomputed from scratch each frame, so the
        // per-screen code of the next frame sees only this frame's result.
        if (regionCount > 0) {
	        int touchX = this.touchXPublic;
	        int touchY = this.touchYPublic;
	        
	        if ((inUpdate) && (regionCount != 0)) {
	            int offset = 0;
	        	regionTouchX = touchX;
	        	regionTouchY = touchY;
	        	
	            this.hitIndex = -1;
	            this.pendingHit = -1;
	            switch (touchMode) {
	                case -1:
	                    // On the first idle frame after a touch, bit 4 (touched) is cleared from
	                    // every region; later idle frames skip the loop.
	                    if (lastRegionMode != -1) {
	                        lastRegionMode = -1;
	                        for (int i = 0; i < regionCount; i++) {
	                            touchRegions[offset + 5] &= -5;
	                            offset += 6;
	                        }
	                    }
	                    break;
	                case 0:
	                case 2:
	                    lastRegionMode = touchMode;
	                    boolean found = false;
	
	                    for (int i = 0; i < regionCount; i++) {
	                        // A region is tested only when bits 1 and 2 are both set. addRegion
	                        // sets both; releaseButton clears bit 2.
	                        if ((touchRegions[offset + 5] & 1) != 0 && (touchRegions[offset + 5] & 2) != 0) {
	                            int rx = touchRegions[offset + 1];
	                            int ry = touchRegions[offset + 2];
	                            int rw = touchRegions[offset + 3];
	                            int rh = touchRegions[offset + 4];
	                            // The first region that contains the point, in id order, is marked
	                            // touched and its slot stored; every other enabled region loses
	                            // bit 4.
	                            if (!found && pointInRect(touchX, touchY, rx, ry, rw, rh)) {
	                                found = true;
	                                touchRegions[offset + 5] |= 4;
	                                this.hitIndex = i;
	                            } else {
	                                touchRegions[offset + 5] &= -5;
	                            }
	                        }
	
	                        offset += 6;
	                    }
	                    break;
	                case 1:
	                    lastRegionMode = touchMode;
	
	                    for (int i = 0; i < regionCount; i++) {
	                        // On release, the id (not the slot) of the first enabled region
	                        // containing the point becomes pendingHit, and all touched bits are
	                        // cleared. For example, lifting inside the pad region gives pendingHit
	                        // 10000.
	                        if (this.pendingHit < 0 && (touchRegions[offset + 5] & 1) != 0 && (touchRegions[offset + 5] & 2) != 0) {
	                            int rx = touchRegions[offset + 1];
	                            int ry = touchRegions[offset + 2];
	                            int rw = touchRegions[offset + 3];
	                            int rh = touchRegions[offset + 4];
	                            if (pointInRect(touchX, touchY, rx, ry, rw, rh)) {
	                                this.pendingHit = touchRegions[offset];
	                            }
	                        }
	
	                        touchRegions[offset + 5] &= -5;
	                        offset += 6;
	                    }
	
	                    // Resetting the touch after a region hit keeps the same release from being
	                    // seen again.
	                    if (this.pendingHit >= 0) {
	                        this.resetTouch();
	                    }
	            }
	        }
        }

        this.onTouchMove(this.touchXPublic, this.touchYPublic);
        this.inUpdate = false;
    }

    /**
     * Asks the current screen's case to rebuild its layout on the next updateTouch, without the
     * reset that a screen change does.
     */
    public final void requestRedraw() {
    	this.forceRedraw = true;
    }
    
    /**
     * Marks the first button whose key code matches, so updateTouch releases that key on the next
     * frame. A key with no button row is never released this way.
     */
    private void markPressed(int keyCode) {
        for (int i = 0; i < 14; i++) {
            if (this.buttons[i][4] == keyCode) {
                this.slotsDirty = true;
                this.pressedSlots[i] = true;
                return;
            }
        }
    }

    /**
     * True while a delayed press from this button is pending.
     */
    public final boolean isRepeatingButton(int button) {
        if (this.repeating && this.repeatKind == 1 && this.repeatButton == button) {
            return true;
        }
        return false;
    }

    /**
     * False on screen 7 when the engine is not ready for input, or whenever the selected item has
     * bit 31 set. Otherwise it is true only while a delayed row press is pending. It reads
     * itemFlags at selectedIndex, so that index must be valid.
     */
    public final boolean isFocusActive() {
        if ((GameEngine.gameState == 7 && !engine.inputReady) || (GameEngine.itemFlags[GameEngine.selectedIndex] & 0x80000000) == 0x80000000) {
            return false;
        } else if (this.repeating && this.repeatKind == 2) {
            return true;
        }
        return false;
    }

    /**
     * State 0 disables the button; its rectangle is kept.
     */
    private void clearButton(int index) {
        this.buttons[index][5] = 0;
    }

    /**
     * Places a button and sets state 1 (enabled, not touched). type decides when the key is sent:
     * 0 holds it down while touched and releases it on leave or release, 1 sends it on release, 2
     * sends it on drag.
     */
    private void setButton(int index, int x, int y, int w, int h, int type) {
        this.buttons[index][0] = x;
        this.buttons[index][1] = y;
        this.buttons[index][2] = w;
        this.buttons[index][3] = h;
        this.buttons[index][5] = 1;
        this.buttons[index][6] = type;
    }

    /**
     * Type 1: the key is sent when the finger lifts inside the button.
     */
    private void setButtonDefault(int index, int x, int y, int w, int h) {
        this.setButton(index, x, y, w, h, 1);
    }

    private void checkButtonsAtTouch() {
        this.checkButtons(this.touchXPublic, this.touchYPublic);
    }

    /**
     * touchTimer counts down on every call, even before the inUpdate check, so a button stays lit
     * in isButtonActive for one call after setLastTouched.
     */
    private void checkButtons(int x, int y) {
        if (this.touchTimer > 0) {
            this.touchTimer--;
            if (this.touchTimer == 0) {
                this.lastTouchedButton = -1;
            }
        }

        if (!this.inUpdate) {
            return;
        }

        if(touchMode == -1) {
        	return;
        }

        boolean hit = false;
        // Scans from the highest index down and stops hitting after the first match, so later rows
        // such as corner buttons 12 and 13 win where buttons overlap. Edges are inclusive: a
        // 50-wide button at x 382 accepts x 382 to 432.
        for (int i = this.buttons.length - 1; i >= 0; i--) {
            int type = this.buttons[i][6];
            // Buttons in state 0 are skipped entirely, so their state is left as it is.
            if (this.buttons[i][5] > 0) {
                switch (type) {
                    // Type 0 is a held key. It sends key-down on the first frame the touch is
                    // inside (state becomes 2), and key-up on a release inside or when a touch is
                    // seen outside while the key was down.
                    case 0:
                        if (!hit && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
                            hit = true;
                            if (touchMode == 1) {
                                this.injectKeyUp(this.buttons[i][4]);
                                touchMode = -1;
                                this.buttons[i][5] = 1;
                                this.resetTouch();
                            } else if (touchMode == 2 || touchMode == 0) {
                                // State 2 means the key is already down, so dragging inside does
                                // not send key-down again.
                                if (this.buttons[i][5] != 2) {
                                    injectKeyDown(this.buttons[i][4]);
                                }
                                this.setLastTouched(i);
                                this.buttons[i][5] = 2;
                            }
                        } else {
                            if (this.buttons[i][5] == 2) {
                                this.injectKeyUp(this.buttons[i][4]);
                            }
                            this.buttons[i][5] = 1;
                        }
                        break;
                    case 1:
                        if (!hit && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
                            hit = true;
                            if (touchMode == 1) {
                                // A repeat delay defers the press: the touch is kept, and
                                // updateTouch fires the key when the counter runs out.
                                if (this.buttons[i][7] > 0) {
                                    this.repeating = true;
                                    this.repeatKind = 1;
                                    this.repeatCounter = this.buttons[i][7];
                                    this.repeatButton = i;
                                    this.repeatValue = 1;
                                    this.repeatFlags = 7;
                                } else {
                                    // Without a delay, the key is pressed now and released on the
                                    // next frame through markPressed. resetTouch stops other
                                    // targets from reacting to this release.
                                    injectKeyDown(this.buttons[i][4]);
                                    this.resetTouch();
                                    this.buttons[i][5] = 1;
                                    this.markPressed(this.buttons[i][4]);
                                    
                                    this.setLastTouched(i);
                                }
                            } else if (touchMode == 2 || touchMode == 0) {
                                this.setLastTouched(i);
                                this.buttons[i][5] = 2;
                            }
                        } else {
                            this.buttons[i][5] = 1;
                        }
                        break;
                    case 2:
                    	if (!hit && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
                            hit = true;
                            // Type 2 fires while touchMode is 2 (after pressAt), not after tapAt
                            // or a release.
                            if (touchMode == 2) {
                                if (this.buttons[i][7] > 0) {
                                    this.repeating = true;
                                    this.repeatKind = 1;
                                    this.repeatCounter = this.buttons[i][7];
                                    this.repeatButton = i;
                                    this.repeatValue = 1;
                                    this.repeatFlags = 7;
                                } else {
                                    injectKeyDown(this.buttons[i][4]);
                                    this.resetTouch();
                                    this.markPressed(this.buttons[i][4]);
                                    this.buttons[i][5] = 1;
                                }
                            }
                            // After an immediate fire, resetTouch has set touchMode to -1, so the
                            // button stays in state 1. After arming a delay, touchMode is still 2
                            // and the button turns to state 2.
                            if (touchMode == 2 || touchMode == 0) {
                                this.setLastTouched(i);
                                this.buttons[i][5] = 2;
                            }
                        } else {
                            this.buttons[i][5] = 1;
                        }
                        break;
                }
            }
        }
    }

    /**
     * True while the button is touched (state 2), or while it is idle and touchTimer still has its
     * one remaining count after it fired.
     */
    public final boolean isButtonActive(int index) {
        if (this.buttons[index][5] == 2 || index == this.lastTouchedButton && this.buttons[index][5] == 1 && this.touchTimer > 0) {
            return true;
        }
        return false;
    }

    private void markButtonRepeat(int index, int delay) {
        // Sets the button's repeat delay in slot 7 to 9 frames. From then on, a firing touch arms
        // a kind-1 repeat instead of pressing at once.
        this.buttons[index][7] = 9;
    }

    /**
     * Zeroes every field except the key code, so every button becomes disabled, with no rectangle,
     * type 0 and no repeat delay.
     */
    public final void clearButtons() {
        for (int i = 0; i < this.buttons.length; i++) {
            for (int j = 0; j < this.buttons[i].length; j++) {
                if (j != 4) {
                    this.buttons[i][j] = 0;
                }
            }
        }
        this.touchTimer = 0;
    }

    /**
     * The countdown of 1 is consumed by the next checkButtons call.
     */
    private void setLastTouched(int index) {
        this.lastTouchedButton = index;
        this.touchTimer = 1;
    }

    /**
     * Empties the draw queue. focusCount returns to 0, so confirmed rows press at once unless a
     * screen sets it again.
     */
    public final void resetDraw() {
        this.drawCount = 0;
        this.focusIndex = -1;
        this.focusCount = 0;
    }

    /**
     * Resets the queue, then queues count rectangles with the same x, width and height, starting at
     * y and stepping by stepY. unusedA and unusedB are not read.
     */
    private void drawPanel(int count, int x, int y, int w, int h, int unusedA, int stepY, int unusedB) {
        this.resetDraw();
        int cy = y;
        for (int i = 0; i < count; i++) {
            this.queueDraw(x, cy, w, h, 53);
            cy += stepY;
        }
        this.focusIndex = -1;
    }

    private void queueDraw(int x, int y, int w, int h, int keyCode) {
        // Entries past the twentieth are dropped, since drawQueue holds 20 entries of 5 ints.
        if (this.drawCount < 20) {
            int base = this.drawCount * 5;
            this.drawQueue[base] = x;
            this.drawQueue[base + 1] = y;
            this.drawQueue[base + 2] = w;
            this.drawQueue[base + 3] = h;
            this.drawQueue[base + 4] = keyCode;
            this.drawCount++;
        }

    }

    private void queueDrawSimple(int x, int y, int w, int h) {
        this.queueDraw(x, y, w, h, 53);
    }

    private int findHit() {
        return this.handleTouch(this.touchXPublic, this.touchYPublic);
    }

    /**
     * Finds the first queued rectangle holding the point, with left and top edges inclusive and
     * right and bottom edges exclusive. A tap or drag moves the selection to that row; a release
     * on the row last focused confirms it. Returns the row index, or -1.
     */
    private int handleTouch(int x, int y) {
        if (!this.inUpdate) {
            return -1;
        }

        if(touchMode == -1) {
        	return -1;
        }
        
        int hit = -1;
        int offset = 0;
        int i = 0;
        while (i < this.drawCount) {
            int rx = this.drawQueue[offset];
            int ry = this.drawQueue[offset + 1];
            int rw = this.drawQueue[offset + 2];
            int rh = this.drawQueue[offset + 3];
            offset += 5;
            if (x >= rx && y >= ry && x < rx + rw && y < ry + rh) {
                hit = i;
                break;
            }
            
            i++;
        }

        if (hit >= 0) {
            switch (touchMode) {
                case 0:
                case 2:
                    // Plays sound 27 when a tap or drag moves the selection to a different row
                    // outside dialogs; row 0 never plays it.
                    if (!GameEngine.dialogActive && (GameEngine.selectedIndex != GameEngine.listOffset + hit) && (hit != 0)) {
                        GameEngine.playSound(27);
                    }
                    this.focusIndex = hit;
                    if (GameEngine.dialogActive) {
                        // Row 0 gives dialogChoice 1, and row 1 gives 0.
                        GameEngine.dialogChoice = (hit + 1) % 2;
                    } else if (GameEngine.gameState == 7) {
                        // Example: listOffset 4, with item 4 locked (bit 31) and items 5 and 6
                        // visible. For row 0, item 4 leaves step at -1, and item 5 brings step to
                        // 0, which matches, so selectedIndex becomes 5.
                        int step = -1;

                        // Counts only rows whose bit 28 and bit 31 are clear. This matches how the
                        // list screen queued its rectangles.
                        for (int slot = GameEngine.listOffset; slot < GameEngine.listOffset + 3; slot++) {
                            if ((GameEngine.itemFlags[slot] & 0x10000000) != 0x10000000 && (GameEngine.itemFlags[slot] & 0x80000000) != 0x80000000) {
                                step++;
                            }

                            if (step == hit) {
                                GameEngine.selectedIndex = slot;
                                break;
                            }
                        }
                    } else if (GameEngine.gameState == 14) {
                    	System.out.println("TRACE................................. Touch Focus state Gameplay");
                    	System.out.println("TRACE................................. Touch Focus index "+hit);
                    	// On the gameplay screen the row picks a HUD slot, so hud.slots must have
                    	// an entry at the row index.
                    	GameEngine.hud.selectedSlot = GameEngine.hud.slots[hit];
                    } else if (GameEngine.gameState == 11) {
                        // Sub-states 0, 7 and 8 use the row as a sub-selection; the others offset
                        // it by listOffset.
                        if (GameEngine.subState == 7 || GameEngine.subState == 0 || GameEngine.subState == 8) {
                            GameEngine.subSelection = hit;
                        } else {
                            GameEngine.selectedIndex = GameEngine.listOffset + hit;
                        }
                    } else {
                        GameEngine.selectedIndex = hit;
                    }

                    GameEngine.selectionChanged = true;
                    break;
                case 1:
                    // A release confirms only the row that the tap or drag last focused. Releasing
                    // on another row resets the touch without sending a key.
                    if (this.focusIndex == hit) 
                    {
                        int rx = this.drawQueue[hit * 5];
                        int ry = this.drawQueue[(hit * 5) + 1];
                        int rw = this.drawQueue[(hit * 5) + 2];
                        int rh = this.drawQueue[(hit * 5) + 3];
                        // The release point is tested again with strict edges, so lifting exactly
                        // on a row's left or top edge does not confirm it.
                        if (this.touchXPublic > rx && this.touchYPublic > ry && this.touchXPublic < rx + rw && this.touchYPublic < ry + rh)
                        {
                            selectIndex(hit);
                            // A positive focusCount delays the key through a kind-2 repeat. For
                            // example, focusCount 5 presses the row's key on the sixth following
                            // updateTouch.
                            if (this.focusCount > 0) 
                            {
                                if (GameEngine.gameState == 7) 
                                {
                                    if(engine.inputReady)
                                    {
                                    	// On screen 7 the repeat is armed only when input is ready.
                                    	this.repeating = true;
                                    	this.repeatKind = 2;
                                    	this.repeatCounter = this.focusCount;
                                    }
                                    // heldKey is stored even when the repeat is not armed.
                                    heldKey = this.drawQueue[(hit * 5) + 4];
                                } else {
                                    this.repeating = true;
                                    this.repeatKind = 2;
                                    this.repeatCounter = this.focusCount;
                                    this.heldKey = this.drawQueue[(hit * 5) + 4];
                                }
                            }
                            else {
                                // With focusCount 0 the key is pressed now and released on the
                                // next frame.
                                injectKeyDown(this.drawQueue[(hit * 5) + 4]);
                                this.markPressed(this.drawQueue[(hit * 5) + 4]);
                            }
                        }
                    } else {
                        this.resetTouch();
                    }
            }
        } else if (this.focusIndex >= 0) {
            this.focusIndex = hit;
        }

        return hit;
    }

    /**
     * Adds or updates a touch region. A row with the same id is overwritten first; failing that, a
     * row whose bit 1 is clear is reused; failing that, a new row is appended while fewer than 20
     * exist. If none applies, nothing is written. A written row gets flags 3, and then the rows
     * are reordered by id.
     */
    private void addRegion(int id, int x, int y, int w, int h) {
        int slot = -1;
        int offset = 0;
        for (int i = 0; i < this.regionCount; i++) {
            if (this.touchRegions[offset] == id) {
                slot = i;
                break;
            }
            offset += 6;
        }

        if (slot == -1) {
            offset = 0;

            for (int i = 0; i < this.regionCount; i++) {
                if ((this.touchRegions[offset + 5] & 1) == 0) {
                    slot = i;
                    break;
                }
                offset += 6;
            }
        }

        if (slot == -1 && this.regionCount < 20) {
            slot = this.regionCount;
            ++this.regionCount;
        }

        if (slot >= 0) {
            int base = slot * 6;
            this.touchRegions[base] = id;
            this.touchRegions[base + 1] = x;
            this.touchRegions[base + 2] = y;
            this.touchRegions[base + 3] = w;
            this.touchRegions[base + 4] = h;
            this.touchRegions[base + 5] = 3;
        }

        // keep regions sorted by id for the binary search in findRegion
        offset = 0;
        int[] tmp = new int[6];

        // Compares every pair of rows and swaps them so that ids ascend. For example, ids 10000
        // then 0 become 0 then 10000, which moves each region's slot index.
        for (int i = 0; i < this.regionCount - 1; i++) {
            int second = offset + 6;

            for (int j = i + 1; j < this.regionCount; j++) {
                if (this.touchRegions[offset] > this.touchRegions[second]) {
                    System.arraycopy(this.touchRegions, offset, tmp, 0, 6);
                    System.arraycopy(this.touchRegions, second, this.touchRegions, offset, 6);
                    System.arraycopy(tmp, 0, this.touchRegions, second, 6);
                }

                second += 6;
            }

            offset += 6;
        }

    }

    /**
     * Disables the region with this id for hit tests by clearing bit 2. It keeps its slot, and
     * addRegion with the same id enables it again.
     */
    public final void releaseButton(int regionId) {
    	int slot = this.findRegion(regionId);
        if (slot >= 0) {
            this.touchRegions[slot * 6 + 5] &= -3;
        }
    }

    /**
     * Looks up a slot by id in the id-sorted table by halving the search range; with no regions it
     * returns -1 at once.
     */
    private int findRegion(int regionId) {
        int low = 0;
        int high = this.regionCount;
        while (high > low) {
            int mid = low + (high - low >> 1);
            int midId = this.touchRegions[mid * 6];
            if (regionId > midId) {
                low = mid;
            } else {
                if (regionId >= midId) {
                    return mid;
                }
                high = mid;
            }
        }
        return -1;
    }

    private void onTouchMove(int x, int y) {
        if (!this.inUpdate) {
            return;
        }
    }

    /**
     * Places or disables corner buttons 12 and 13 according to the flags. Each screen's layout
     * calls it last, after setCornerFlags.
     */
    private void updateCornerButtons() {
    	if(!cornerAltMode)
    	{
	        if (cornerTopVisible) {
	    		setButtonDefault(12, 372, 0, 60, 60);
	        } else {
	            clearButton(12);
	        }
	
	        if (cornerBottomVisible) {
	            // The bottom button is placed bottom-left, 60 by 60, on screen 11. It goes
	            // bottom-right, 50 by 50, when a level exists on a screen other than 8, 17 or 19,
	            // or on screen 20. Otherwise it goes bottom-left.
	            if (GameEngine.gameState == 11) {
	                setButtonDefault(13, 0, 180, 60, 60);
	            }
	            else if (((GameEngine.level != null && GameEngine.gameState != 19 && GameEngine.gameState != 8) || GameEngine.gameState == 20) && GameEngine.gameState != 17)
	            {
	                setButtonDefault(13, 382, 190, 50, 50);
	            }
	            else {
	                setButtonDefault(13, 0, 180, 60, 60);
	            }
	        } else {
	            clearButton(13);
	        }
    	}
    	else
    	{
	        if (cornerTopVisible) {
	    		setButtonDefault(12, 332, 0, 100, 40);
	        } else {
	            clearButton(12);
	            cornerAltMode = false;
	        }
	
	        if (cornerBottomVisible) {
	    		setButtonDefault(13, 332, 0, 100, 40);
	        } 
	        else
	        {
	        	clearButton(13);
	            cornerAltMode = false;
	        }
    	}

    }

    /**
     * Only stores the flags; updateCornerButtons applies them.
     */
    private void setCornerFlags(boolean showTop, boolean showBottom) {
        this.cornerTopVisible = showTop;
        this.cornerBottomVisible = showBottom;
    }

    /**
     * Uses strict edges on all sides: a region at x 0 with width 432 accepts x from 1 to 431.
     */
    private static boolean pointInRect(int x, int y, int rx, int ry, int rw, int rh) {
        if (x > rx && y > ry && x < rx + rw && y < ry + rh) {
            return true;
        }
        return false;
    }

    /**
     * Holds the direction key down while the pad region is touched. When the direction changes,
     * the old key is released and the new one pressed; when the region is not touched or not
     * found, the key is released.
     */
    private void updatePad() {
        if (!padEnabled) {
            return;
        }
        if (!GameEngine.isPlaying()) {
            return;
        }

        if (padEnabled && padMode == 0) {
            int regionId = 10000;
            boolean isPressed = true;
            int regionIndex = this.findRegion(regionId);
            if (regionIndex < 0) {
                isPressed = false;
            } else {
                int flags = this.touchRegions[regionIndex * 6 + 5];
                if ((flags & 4) == 0) {
                    isPressed = false;
                }
            }

            if (isPressed) {
                // A touch within 10 pixels of the centre on both axes returns -9999, which
                // releases any held key and presses none.
                currentHit = this.computeDirection();
                if (heldPadKey != currentHit) {
                    if (heldPadKey >= 0) {
                        injectKeyUp(heldPadKey);
                        heldPadKey = -1;
                    }

                    if (currentHit >= 0) {
                        heldPadKey = currentHit;
                        injectKeyDown(currentHit);
                    }
                }
            } else {
                if (currentHit >= 0) {
                    injectKeyUp(currentHit);
                }

                if (heldPadKey >= 0) {
                    injectKeyUp(heldPadKey);
                }

                currentHit = -1;
                heldPadKey = -1;
            }
        }
    }

    /**
     * Sends a one-frame press of the direction at the last region point, but only when the pad is
     * enabled and padMode is not 0. currentHit ends at -1 whenever the padEnabled check passes.
     */
    private void tapPad() {
        if (!padEnabled) {
            return;
        }
        if (padEnabled && padMode != 0) {
            currentHit = this.computeDirection();
            if (currentHit >= 0) {
                injectKeyDown(currentHit);
                markPressed(currentHit);
            }
        }

        currentHit = -1;
    }

    // maps the last touch position around the pad centre to a direction key code
    private int computeDirection() {
        // dx and dy are measured from the pad centre (60, 180).
        int dy = regionTouchY - padCenterY;
        int dx = regionTouchX - 60;
        int dir = 0;
        int ax;
        int ay;
        // Each quadrant is turned so that ax lies along one side and ay along the other, and dir
        // gets that quadrant's group base.
        if (dx < 0 && dy < 0) {
            dir = 6;
            ax = -dx;
            ay = -dy;
        } else if (dx < 0) {
            dir = 3;
            ax = dy;
            ay = -dx;
        } else if (dy < 0) {
            dir = 9;
            ax = -dy;
            ay = dx;
        } else {
            ax = dx;
            ay = dy;
        }

        // Dead zone: a point less than 10 pixels from the centre on both axes returns -9999.
        if (ax < 10 && ay < 10) {
            return -9999;
        }

        if (ax != 0) {
            // t3 is 256 times (ay/ax) squared in fixed point, so 54 and 1200 split the angle at
            // ay/ax of about 0.46 and 2.17. Example: dx 40 and dy 10 give t1 64 and t3 16, offset
            // 0; dx 20 and dy 20 give t1 256 and t3 256, offset 1.
            int t1 = ay << 8;
            t1 /= ax;
            int t2 = t1 * t1;
            int t3 = t2 >> 8;
            if (t3 <= 54) {
                dir += 0;
            } else if (t3 <= 1200) {
                ++dir;
            } else {
                dir += 2;
            }

            return directionKeyCodes[dir];
        } else {
            // ax 0 means the touch lies on the axis, with ay at least 10, and it takes offset 2 of
            // the group.
            return directionKeyCodes[dir + 2];
        }
    }

    /**
     * Outside screen 21 the raw coordinates are rotated a quarter turn: x becomes the raw y, and y
     * becomes 240 minus the raw x. For example, raw (10, 50) maps to (50, 230). Screen 21 keeps
     * the coordinates as given.
     */
    private static int[] mapCoords(int x, int y) {
        int[] coords = new int[] {x, y};
        if (GameEngine.gameState != 21) {
            int tmp = coords[1];
            coords[1] = 240 - (coords[0]);
            coords[0] = tmp;
        }

        return coords;
    }

    /**
     * injectingKey brackets the engine call, so it is true only while the engine handles this key.
     */
    private void injectKeyDown(int key) {
        injectingKey = true;
        engine.keyPressed(key);
        injectingKey = false;
    }

    private void injectKeyUp(int key) {
        injectingKey = true;
        engine.keyReleased(key);
        injectingKey = false;
        // Each key-up also clears GameEngine.keyConsumed.
        GameEngine.keyConsumed = false;
    }

    /**
     * Same row-to-selection mapping as handleTouch's tap branch, run when a release confirms a
     * row. On screen 7, an index with no matching visible row leaves selectedIndex unchanged.
     */
    private static void selectIndex(int index) {
        if (GameEngine.dialogActive) {
            GameEngine.selectionChanged = true;
            GameEngine.dialogChoice = (index + 1) % 2;
        } else {
            if (GameEngine.gameState == 7) {
                int step = -1;

                for (int i = GameEngine.listOffset; i < GameEngine.listOffset + 3; i++) {
                    if ((GameEngine.itemFlags[i] & 0x10000000) != 0x10000000 && (GameEngine.itemFlags[i] & 0x80000000) != 0x80000000) {
                        step++;
                    }

                    if (step == index) {
                        GameEngine.selectedIndex = i;
                        GameEngine.selectionChanged = true;
                        return;
                    }
                }

                GameEngine.selectionChanged = true;
                return;
            }

            if (GameEngine.gameState == 14) {
            	GameEngine.hud.selectedSlot = GameEngine.hud.slots[index];
            } else if (GameEngine.gameState == 11) {
                if (GameEngine.subState == 7 || GameEngine.subState == 0 || GameEngine.subState == 8) {
                    GameEngine.subSelection = index;
                } else {
                    GameEngine.selectedIndex = GameEngine.listOffset + index;
                }
            } else {
                GameEngine.selectedIndex = index;
            }
        }

        GameEngine.selectionChanged = true;
    }

    /**
     * Instances come only from getInstance. Setting lastScreen to -1 makes the first updateTouch
     * rebuild the layout.
     */
    private TouchController(GameEngine gameEngine) {
        this.lastScreen = -1;
        this.lastSelectionA = -1;
        this.lastSelectionB = -1;
        this.screenChanged = true;
        this.pressedSlots = new boolean[14];
        this.slotsDirty = false;
        this.repeating = false;
        this.repeatCounter = -1;
        this.repeatKind = 0;
        this.inUpdate = false;
        this.skipFrames = 0;
        this.forceRedraw = false;
        // Room for 20 draw entries of 5 ints each.
        this.drawQueue = new int[100];

        engine = gameEngine;
        this.touchXPublic = -9999;
        this.touchYPublic = -9999;
    }

    /**
     * Creates the single instance on the first call; the engine argument of later calls is not
     * used.
     */
    public static TouchController getInstance(GameEngine engine) {
        if (instance == null) {
        	instance = new TouchController(engine);
        }

        return instance;
    }

}
