/**
 * A text page with three modes. With owner null it is a header banner that slides in. With an
 * owner it is a bubble placed by the owner's offsets. With fullScreen it is a centred panel.
 * Pages chain through child, and paint draws only the deepest visible one.
 */
final class MenuPage {
    /**
     * Full-screen panel width, drawn from x 20; its text wraps at panelWidth minus 17 on each
     * side, so 392 leaves 358.
     */
    private static int panelWidth = 392;
    /**
     * Non-null selects bubble mode; its offsetX and offsetY place the bubble and the tip of its
     * tail.
     */
    private Map owner;
    /**
     * Lays out and draws all text; paint dereferences it on every active page, and reset clears it
     * together with active.
     */
    private ScreenLayout renderer;
    private MenuPage child;
    /**
     * Ticks a text stays before advancing; open stores any value of zero or less as 0, which means
     * waiting for key 16416.
     */
    private int holdTicks;
    /**
     * Counts updates toward holdTicks and is clamped there, so a timed advance fires when it
     * equals holdTicks.
     */
    private int tickCount;
    /**
     * First laid-out line drawn; it advances a page at a time (3 lines for banners, 4 or 2 for
     * bubbles).
     */
    private int scrollOffset;
    /**
     * Static, so setPending, clearPending and open on any one page change the slide direction that
     * every page's paint and update read.
     */
    private static boolean opening;
    /**
     * For banners, a vertical offset from -50 (hidden above) to 10 (fully in); for bubbles, the
     * current width from 0 to the box width.
     */
    private int slideOffset;
    private int lastIndex;
    /**
     * Index the main flow has reached, kept apart from cursor, which is the index actually shown.
     */
    private int currentIndex;
    private int cursor;
    /**
     * Picks the 170x60 bubble with 4 lines per page over the 160x50 one with 2 lines per page, and
     * selects the fade-out close.
     */
    private boolean big;
    /**
     * Result of layoutLines; element 0 is used as the line count for scrolling and for the
     * full-screen panel height.
     */
    private short[] lines;
    /**
     * Set only at the end of a successful open and cleared by reset; paint and update do nothing
     * while it is false.
     */
    private boolean active;
    private int rowIndex;
    /**
     * paint descends only into visible children, and a hidden banner ignores advance requests.
     */
    private boolean visible;
    private boolean pending;
    /**
     * Index a pending banner jumps to when update finds pending set.
     */
    private int pendingIndex;
    private boolean fullScreen;
    private String subtitle;
    /**
     * Alpha of a closing big bubble, starting at 0xaa (170) and lowered by 10 per frame.
     */
    private int fadeAlpha;
    /**
     * The four sprites are static and shared by every banner; each banner open replaces them.
     */
    private static Utils headerSprite;
    private static Utils bottomSprite;
    private static Utils countSprite;
    private static Utils markerSprite;
    /**
     * Suppresses the banner text for one paint after a child is put into pending.
     */
    private static boolean skipNextDraw;

    /**
     * A new page is visible but inactive, so it is neither painted nor updated until open
     * succeeds.
     */
    public MenuPage() {
        owner = null;
        renderer = null;
        child = null;
        holdTicks = 0;
        tickCount = 0;
        scrollOffset = 0;
        slideOffset = 0;
        big = false;
        lines = null;
        active = false;
        visible = true;
        pending = false;
        fadeAlpha = 0;
    }

    /**
     * Same as the full open with fullScreen false.
     */
    final void open(Map owner, ScreenLayout renderer, boolean big, int index, int last, int holdTicks) {
        open(owner, renderer, big, index, last, holdTicks, false);
    }

    final void open(Map owner, ScreenLayout renderer, boolean big, int index, int last, int holdTicks, boolean fullScreen) {
    	// Clears state left by any earlier use; if the text lookup below returns null, the page
    	// stays inactive.
    	reset();
        GameEngine.setScreen(33);
        subtitle = null;
        this.fullScreen = fullScreen;
        child = null;
        this.owner = owner;
        this.renderer = renderer;
        this.big = big;
        currentIndex = index;
        cursor = index;
        lastIndex = last;
        // 0xaa matches the alpha of the fill colour, so a later fade starts from the normal box
        // shade.
        fadeAlpha = 0xaa;
        if (holdTicks <= 0) {
            this.holdTicks = 0;
        } else {
            this.holdTicks = holdTicks;
        }
        tickCount = 0;
        scrollOffset = 0;
        // Resets the shared direction flag, so reopening any page puts every page back into the
        // opening state.
        opening = true;
        // Banners start 50 above their rest position and slide down to 10 in update.
        slideOffset = -50;
        visible = true;
        if (this.owner != null) {
            // Returning before active is set leaves the page ignored by paint and update.
            if (getCurrentText() == null) {
                return;
            }
            int width;
            if (this.big) {
                width = 170;
            } else {
                width = 126;
            }
            // Only a first layout; paint and update lay the bubble text out again at the box width
            // minus 34 (136 for big, 126 for small).
            lines = this.renderer.layoutLines(getCurrentText(), width, 0);
            // The bubble grows from zero width in paint, 30 per frame.
            slideOffset = 0;
        } else {
            rowIndex = 0;
            pending = false;
            // The sprites are built before getCurrentText runs, so the marker frame it picks for a
            // text starting with '#' lands on the new marker sprite.
            headerSprite = new Utils(GameEngine.layouts[3], 0, 0);
            headerSprite.setFrame(0, -1);
            bottomSprite = new Utils(GameEngine.layouts[3], 0, 0);
            bottomSprite.setFrame(4, -1);
            countSprite = new Utils(GameEngine.sheets[10], 0, 0);
            countSprite.setFrame(10, -1);
            markerSprite = new Utils(GameEngine.layouts[3], 0, 0);
            markerSprite.setFrame(3, -1);
            if (getCurrentText() == null) {
                return;
            }
            lines = this.renderer.layoutLines(getCurrentText(), 265, 0);
            visible = true;
            // A key-dismissed banner turns settings on; update turns them off again when such a
            // banner closes.
            if (this.holdTicks == 0 && GameEngine.settings != null) {
                GameEngine.settings.enabled = true;
            }
        }
        active = true;
        // waitsForKey covers any hold of zero or less, so this refreshes for every key-dismissed
        // page.
        if (holdTicks == 0 && !this.fullScreen || waitsForKey()) {
            GameEngine.refresh();
        }
    }

    /**
     * Only owner, renderer, lines and active are cleared; child, slide and cursor fields are kept
     * until the next open overwrites them.
     */
    final void reset() {
        owner = null;
        renderer = null;
        lines = null;
        active = false;
    }

    /**
     * Banner pages dereference these sprites in paint and update, so a banner must be opened again
     * before such a page runs.
     */
    static void resetSprites() {
        headerSprite = null;
        bottomSprite = null;
        countSprite = null;
        markerSprite = null;
    }

    /**
     * Returns the trimmed text at cursor. A text starting with '#' uses char 1 as a flag read by
     * update, char 2 as a digit that picks the marker frame, and from index 3 an optional
     * "subtitle:body". For example "#02Title:Hello " gives marker frame 6, subtitle "Title" and
     * returns "Hello". Such a text needs at least three characters, or charAt(2) and substring(3)
     * throw.
     */
    private String getCurrentText() {
        if (GameEngine.getText(cursor) == null) {
            return null;
        }
        if (GameEngine.getText(cursor).startsWith("#")) {
            rowIndex = 0;
            if (markerSprite != null) {
                // Digits other than 0 to 5 leave the marker frame as it was.
                switch (GameEngine.getText(cursor).charAt(2)) {
                    case '0':
                        markerSprite.setFrame(3, -1);
                        break;

                    case '1':
                        markerSprite.setFrame(5, -1);
                        break;

                    case '2':
                        markerSprite.setFrame(6, -1);
                        break;

                    case '3':
                        markerSprite.setFrame(7, -1);
                        break;

                    case '4':
                        markerSprite.setFrame(5, -1);
                        break;

                    case '5':
                        markerSprite.setFrame(8, -1);
                        break;
                }
            }
            String body;
            int colon;
            // A colon at index 0 gives no subtitle and is dropped. With no colon, colon is -1 and
            // the whole remainder is the body.
            if ((colon = (body = GameEngine.getText(cursor).substring(3)).indexOf(":")) > 0) {
                subtitle = body.substring(0, colon);
            } else {
                subtitle = null;
            }
            return body.substring(colon + 1).trim();
        } else {
            // A plain text leaves subtitle unchanged from the last text that started with '#'.
            return GameEngine.getText(cursor).trim();
        }
    }

    /**
     * Jumps to another text from its first line; tickCount is not reset here.
     */
    private final void setCursor(int index) {
        scrollOffset = 0;
        cursor = index;
    }

    final boolean isActive() {
        return active;
    }

    final boolean waitsForKey() {
        if (holdTicks <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Pages directly under GameEngine.menu hand control back to that menu instead of closing
     * themselves.
     */
    private boolean isMainPage() {
        if (this == GameEngine.menu.child) {
            return true;
        }
        return false;
    }

    /**
     * With pending set, the next non-opening update jumps straight to index at full slide instead
     * of sliding out.
     */
    private void setPending(int index) {
        // The shared opening flag goes false here, so other pages that read it also start sliding
        // out.
        opening = false;
        pending = true;
        pendingIndex = index;
    }

    /**
     * With both flags false, a banner slides out to -50 and then closes, unless it is a main page.
     */
    private void clearPending() {
        opening = false;
        pending = false;
    }

    /**
     * Draws the deepest visible page of the chain in its own mode: full-screen panel, banner or
     * bubble.
     */
    final void paint() {
        MenuPage curr = this;
        // walk down to the deepest visible child, stopping at inactive or full-screen pages
        while (true) {
            if (!curr.active) {
                return;
            }
            // Each visited page's renderer is switched to mode 5 before any of its drawing.
            curr.renderer.setMode(5);
            if (curr.fullScreen) {
                curr.lines = curr.renderer.layoutLines(curr.getCurrentText(), (panelWidth - 17) - 17, 0);
                int height;
                // The panel height is (lineHeight + spacing) times the line count, centred in 240
                // rows; for example 16 per line and 3 lines gives height 48 and y = (240 - 48) >>
                // 1 = 96.
                int y = (240 - (height = (curr.renderer.lineHeight() + curr.renderer.spacing()) * curr.lines[0])) >> 1;
                GameEngine.setFillColor(0xaa000000);
                GameEngine.fillRect(GameEngine.graphics, 20, y, panelWidth, height);
                GameEngine.setDrawColor(0xff000000);
                GameEngine.drawRect(20, y, panelWidth, height);
                if (curr.waitsForKey()) {
                    // The key prompt sits at the panel's bottom edge; icon 34 shows while input 5
                    // is down and icon 33 otherwise.
                    bottomSprite.moveTo(-134, y + height);
                    bottomSprite.draw();
                    if (GameEngine.input.isDown(5)) {
                        GameEngine.icons[0].drawIcon(GameEngine.graphics, 34, 20 + 5, 215, 0);
                    } else {
                        GameEngine.icons[0].drawIcon(GameEngine.graphics, 33, 20 + 5, 215, 0);
                    }
                }
                // Text is drawn centred on the panel's middle, x = 20 + 196 = 216.
                curr.renderer.drawLines(GameEngine.graphics, curr.getCurrentText(), curr.lines, 20 + (panelWidth / 2), y, 0, 100, 17);
                // The layout's mode is saved and restored so the hint below leaves layouts[2] as
                // it was for other drawing.
                int mode = GameEngine.layouts[2].getMode();
                GameEngine.layouts[2].setMode(0);
                // Bit 0x200 of the clock flips every 512 ms, so text 38 blinks at that rate.
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    GameEngine.layouts[2].drawText(GameEngine.graphics, GameEngine.getText(38), 216, 235, 33);
                }
                GameEngine.layouts[2].setMode(mode);
                return;
            }
            if (curr.child == null || !curr.child.visible) {
                break;
            }
            curr = curr.child;
        }

        if (curr.owner == null) {
            curr.lines = curr.renderer.layoutLines(curr.getCurrentText(), 265, 0);
            // Header and marker follow slideOffset, so they slide along with the banner.
            headerSprite.moveTo(216, 20 + curr.slideOffset);
            markerSprite.moveTo(1, (curr.slideOffset - 10) - 2);
            headerSprite.setFrame(0, -1);
            headerSprite.draw();
            // A hidden banner still draws its marker after setVisible(0).
            if (!curr.visible) {
                markerSprite.setVisible(0);
            }
            markerSprite.draw();
            if (curr.subtitle != null) {
                curr.renderer.setMode(4);
                // The subtitle is placed to the right of the marker, at its width plus 58.
                curr.renderer.drawText(GameEngine.graphics, curr.subtitle, 6, (markerSprite.width + 52) + 6, 20);
                curr.renderer.setMode(5);
            }
            // Text appears only once the banner has fully slid in to 10.
            if (curr.slideOffset < 10) {
                return;
            }
            if (!skipNextDraw) {
                curr.renderer.drawLines(GameEngine.graphics, curr.getCurrentText(), curr.lines, 90, 28, curr.scrollOffset, 3, 6);
            }
            if (skipNextDraw) {
                skipNextDraw = false;
            }

            // Only key-dismissed banners that are visible show the key prompt and the blinking
            // hint.
            if (curr.holdTicks <= 0 && curr.visible) {
                if (GameEngine.input.isDown(5)) {
                    GameEngine.icons[0].drawIcon(GameEngine.graphics, 34, 20 + 5, 215, 0);
                } else {
                    GameEngine.icons[0].drawIcon(GameEngine.graphics, 33, 20 + 5, 215, 0);
                }
                int mode = GameEngine.layouts[2].getMode();
                GameEngine.layouts[2].setMode(0);
                if ((System.currentTimeMillis() & 0x200L) != 0L) {
                    GameEngine.layouts[2].drawText(GameEngine.graphics, GameEngine.getText(38), 216, 235, 33);
                }
                GameEngine.layouts[2].setMode(mode);
            }
            return;
        }

        int boxWidth, boxHeight, boxX, boxY, tailX, tailY, tipX;
        // Big bubbles are 170x60 and small ones 160x50, placed relative to owner.offsetX and
        // offsetY.
        if (curr.big) {
            boxWidth = 170;
        } else {
            boxWidth = 160;
        }
        if (curr.big) {
            boxHeight = 60;
        } else {
            boxHeight = 50;
        }
        if (curr.big) {
            boxX = -85;
        } else {
            boxX = -75;
        }
        if (curr.big) {
            boxY = -125;
        } else {
            boxY = -115;
        }
        // For example, a small bubble with owner offsets (100, 200) gets a 160x50 box at (25, 85).
        boxX += curr.owner.offsetX;
        boxY += curr.owner.offsetY;
        // While opening, the width grows 30 per frame from the bottom centre, with height kept in
        // proportion; a small bubble goes 30, 60 ... 150, then clamps at 160 on the sixth frame,
        // and at width 60 its height is 60 * 50 / 160 = 18.
        if (opening && curr.slideOffset < boxWidth) {
            curr.slideOffset += 30;
            if (curr.slideOffset >= boxWidth) {
                curr.slideOffset = boxWidth;
            }
            int height = (curr.slideOffset * boxHeight) / boxWidth;
            GameEngine.setFillColor(0xaa000000);
            GameEngine.fillRect(GameEngine.graphics, boxX + ((boxWidth - curr.slideOffset) / 2), (boxY + boxHeight) - height, curr.slideOffset, height);
            GameEngine.setDrawColor(0xff000000);
            GameEngine.drawRect(boxX + ((boxWidth - curr.slideOffset) / 2), (boxY + boxHeight) - height, curr.slideOffset, height);
            return;
        }
        // While closing, big bubbles keep their width and fade by 10 alpha per frame, so 170
        // reaches 0 after 17 frames; small bubbles shrink by 30 per frame instead.
        if (!opening) {
            if (curr.slideOffset > 0) {
                if (curr.big) {
                    curr.fadeAlpha -= 10;
                    if (curr.fadeAlpha <= 0) {
                        curr.slideOffset = 0;
                        // Restores the full width and alpha so the page can be opened again.
                        curr.fadeAlpha = 0xaa;
                        curr.reset();
                        return;
                    }
                } else {
                    curr.slideOffset -= 30;
                }
                // A small bubble at 160 shrinks 130, 100 ... 10, then -20, which resets it.
                if (curr.slideOffset < 0) {
                    curr.slideOffset = 0;
                    curr.reset();
                    return;
                }
                int height = (curr.slideOffset * boxHeight) / boxWidth;
                if (curr.big) {
                    GameEngine.setFillColor(0 | (curr.fadeAlpha << 24));
                    GameEngine.fillRect(GameEngine.graphics, boxX + ((boxWidth - curr.slideOffset) / 2), (boxY + boxHeight) - height, curr.slideOffset, height);
                    curr.lines = curr.renderer.layoutLines(curr.getCurrentText(), (boxWidth - 17) - 17, 0);
                    // Text fades with the box, and the tint goes back to 255 afterwards so later
                    // drawing is opaque.
                    curr.renderer.setTint(curr.renderer.getMode(), curr.fadeAlpha == 0 ? 1 : curr.fadeAlpha);
                    curr.renderer.drawLines(GameEngine.graphics, curr.getCurrentText(), curr.lines, boxX + 17, boxY, curr.scrollOffset, curr.big ? 4 : 2, 20);
                    curr.renderer.setTint(curr.renderer.getMode(), 255);
                } else {
                    GameEngine.setFillColor(0xaa000000);
                    GameEngine.fillRect(GameEngine.graphics, boxX + ((boxWidth - curr.slideOffset) / 2), (boxY + boxHeight) - height, curr.slideOffset, height);
                    GameEngine.setDrawColor(0xff000000);
                    GameEngine.drawRect(boxX + ((boxWidth - curr.slideOffset) / 2), (boxY + boxHeight) - height, curr.slideOffset, height);
                }
            } else {
                // Nothing is left to shrink, so the page closes at once.
                curr.reset();
            }
            return;
        }
        GameEngine.setFillColor(0xaa000000);
        GameEngine.fillRect(GameEngine.graphics, boxX, boxY, boxWidth, boxHeight);
        GameEngine.setDrawColor(0xff000000);
        GameEngine.drawRect(boxX, boxY, boxWidth, boxHeight);
        tailX = boxX + (boxWidth / 2);
        tailY = boxY + boxHeight;
        // Only small bubbles get a tail, running from the box bottom to a tip 12 below, at the
        // owner's offsetX plus 10.
        tipX = 10 + curr.owner.offsetX;
        if (!curr.big) {
            GameEngine.setDrawColor(0xaa000000);
            GameEngine.fillTriangle(tailX + 15, tailY, (tailX + 15) + 12, tailY, tipX, tailY + 12);
            GameEngine.setDrawColor(0xff000000);
            GameEngine.drawLine(tailX + 15, tailY, tipX, tailY + 12);
            GameEngine.drawLine((tailX + 15) + 12, tailY, tipX, tailY + 12);
        }
        curr.lines = curr.renderer.layoutLines(curr.getCurrentText(), (boxWidth - 17) - 17, 0);
        // The text starts at boxX + 82, 25 below the top of the box.
        curr.renderer.drawLines(GameEngine.graphics, curr.getCurrentText(), curr.lines, 80 + ((boxX + 17) - 15), boxY + 25, curr.scrollOffset, curr.big ? 4 : 2, 3);
    }

    /**
     * Advances one frame; the child is updated first, so the whole chain ticks from the deepest
     * page up.
     */
    final void update() {
        if (!active) {
            return;
        }
        if (fullScreen) {
            bottomSprite.advance(GameEngine.frameDelta);
            countSprite.advance(GameEngine.frameDelta);
            if (waitsForKey()) {
                // The key press is consumed, so it does not also advance another page in the same
                // frame.
                if (GameEngine.isKeyPressed(16416)) {
                    reset();
                    GameEngine.clearKey(16416);
                    GameEngine.setScreen(34);
                    if (GameEngine.settings != null) {
                        GameEngine.settings.enabled = false;
                    }
                }
            } else if (++tickCount > holdTicks) {
                tickCount = 0;
                reset();
                if (GameEngine.settings != null) {
                    GameEngine.settings.enabled = false;
                }
            }
            return;
        }
        if (child != null) {
            child.update();
        }
        // A hidden, non-pending page becomes visible again once its own child has hidden itself;
        // otherwise, while opening, it waits.
        if (!visible && !pending) {
            if (child != null && !child.visible) {
                visible = true;
            } else if (opening) {
                return;
            }
        }
        if (owner != null) {
            int boxWidth;
            if (big) {
                boxWidth = 170;
            } else {
                boxWidth = 160;
            }
            // No ticking happens while the bubble is still growing or shrinking.
            if (opening && slideOffset < boxWidth || !opening && slideOffset > 0) {
                return;
            }
            // tickCount is clamped at holdTicks; with a hold of 0 the text waits for a key press,
            // which is consumed.
            if (++tickCount > holdTicks) {
                tickCount = holdTicks;
            }
            // Timed holds advance when the clamped count reaches holdTicks; key holds advance on
            // key 16416, which is then consumed.
            if (holdTicks > 0 ? tickCount == holdTicks : GameEngine.isKeyPressed(16416)) {
                if (holdTicks <= 0) {
                    GameEngine.clearKey(16416);
                }

                int pageLines = big ? 4 : 2;
                lines = renderer.layoutLines(getCurrentText(), (boxWidth - 17) - 17, 0);
                // For example, a big bubble with 6 lines scrolls from 0 to 4 (0 + 4 < 6); next
                // time 8 < 6 fails, so it moves to the next text or closes.
                if (scrollOffset + pageLines < lines[0]) {
                    scrollOffset += pageLines;
                    tickCount = 0;
                } else if (cursor < lastIndex) {
                    cursor++;
                    scrollOffset = 0;
                    tickCount = 0;
                    lines = renderer.layoutLines(getCurrentText(), (boxWidth - 17) - 17, 0);
                } else {
                    // Starts the close animation in paint; the flag is shared, so other pages read
                    // it too.
                    opening = false;
                }
                return;
            }
        } else {
            headerSprite.advance(GameEngine.frameDelta);
            markerSprite.advance(GameEngine.frameDelta);
            bottomSprite.advance(GameEngine.frameDelta);
            countSprite.advance(GameEngine.frameDelta);
            // Sliding in at 12 per update from -50 goes -38, -26, -14, -2, then clamps at 10 on
            // the fifth update.
            if (opening && slideOffset < 10) {
                slideOffset += 12;
                if (slideOffset >= 10) {
                    slideOffset = 10;
                }
                return;
            }
            if (!opening) {
                // Sliding out goes from 10 to -50 in five steps of 12.
                if (!pending && slideOffset > -50) {
                    slideOffset -= 12;
                    return;
                }

                if (pending) {
                    // A pending banner snaps back fully in with the new text instead of sliding.
                    slideOffset = 10;
                    opening = true;
                    cursor = pendingIndex;
                    scrollOffset = 0;
                    tickCount = 0;
                    return;
                }

                // Pages other than main pages close and drop their child, and key-dismissed ones
                // turn settings off; a main page stays for reuse.
                if (!isMainPage()) {
                    reset();
                    if (child != null) {
                        child.reset();
                    }
                    child = null;
                    if (holdTicks == 0 && GameEngine.settings != null) {
                        GameEngine.settings.enabled = false;
                    }
                }
                return;
            }
            if (++tickCount > holdTicks) {
                tickCount = holdTicks;
            }
            // forceSelect advances regardless of the hold mode.
            if (GameEngine.forceSelect || holdTicks > 0 && tickCount == holdTicks || holdTicks <= 0 && GameEngine.isKeyPressed(16416)) {
                // A hidden banner ignores the request and leaves the key unconsumed.
                if (!visible) {
                    return;
                }
                GameEngine.clearKey(16416);
                GameEngine.setScreen(34);
                lines = renderer.layoutLines(getCurrentText(), 265, 0);
                // Banners scroll 3 lines at a time before moving on to the next text.
                if (scrollOffset + 3 < lines[0]) {
                    scrollOffset += 3;
                    tickCount = 0;
                } else if (cursor < lastIndex && currentIndex < lastIndex) {

                    // Both indices take resolveIndex's result, then currentIndex moves one past
                    // it.
                    currentIndex = cursor = GameEngine.resolveIndex(currentIndex, cursor);
                    currentIndex++;

                    if (isMainPage()) {

                        if (GameEngine.getText(currentIndex).startsWith("#") && GameEngine.getText(currentIndex).charAt(1) != '0') {
                            // cursor + 1 brings cursor level with currentIndex.
                            cursor++;
                            scrollOffset = 0;
                            tickCount = 0;
                            lines = renderer.layoutLines(getCurrentText(), 265, 0);
                        } else {
                            // Control returns to GameEngine.menu; it reopens through pending when
                            // marker digit char 2 differs from its current text, or just jumps
                            // otherwise.
                            visible = false;
                            GameEngine.menu.visible = true;
                            if (GameEngine.getText(currentIndex).charAt(2) != GameEngine.getText(GameEngine.menu.cursor).charAt(2)) {
                                GameEngine.menu.setPending(currentIndex);
                                GameEngine.refresh();
                            } else {
                                GameEngine.menu.setCursor(currentIndex);
                            }
                        }
                        return;
                    }

                    // On other pages, '#' texts whose flag char 1 is not '0' go to a child banner.
                    if (GameEngine.getText(currentIndex).startsWith("#")) {
                        if (GameEngine.getText(currentIndex).charAt(1) != '0') {
                            visible = false;

                            if (child == null) {

                                // The child is created on first need, using this page's renderer,
                                // size, range and hold.
                                child = new MenuPage();
                                child.open(null, renderer, big, currentIndex, lastIndex, holdTicks);
                            } else {
                                child.visible = true;
                                // When the marker digit differs from the previous text, the child
                                // is reopened through pending and the next banner text draw is
                                // skipped.
                                if (GameEngine.getText(currentIndex).charAt(2) != GameEngine.getText(currentIndex - 1).charAt(2)) {
                                    child.setPending(currentIndex);
                                    GameEngine.refresh();
                                    System.out.println("::::::::::::::::::::::::::: Bm_TopOffset " + 0);
                                    skipNextDraw = true;
                                    return;
                                }
                                child.setCursor(currentIndex);
                            }
                            return;
                        }
                        // Texts with flag '0' bring this page back and hide its child.
                        if (child != null) {
                            visible = true;
                            child.visible = false;
                        }
                        // When the marker digit differs from the previous text, this page reopens
                        // itself through pending.
                        if (GameEngine.getText(currentIndex).charAt(2) != GameEngine.getText(currentIndex - 1).charAt(2)) {
                            visible = true;
                            setPending(currentIndex);
                            return;
                        }
                    }
                    // Otherwise the next text is shown on this page from its first line.
                    cursor++;
                    scrollOffset = 0;
                    tickCount = 0;
                    lines = renderer.layoutLines(getCurrentText(), 265, 0);
                } else {
                    // At the end of the range, the page and its partner (the menu for a main page,
                    // otherwise the child) clear pending and slide out together.
                    if (isMainPage()) {
                        clearPending();
                        GameEngine.menu.clearPending();
                    } else {
                        clearPending();
                        if (child != null) {
                            child.clearPending();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the stored hold, which open has already clamped to zero or more.
     */
    public final int getDelay() {
        return holdTicks;
    }

    static  {
        // Shared state starts with the opening flag off and no sprites; opening a banner sets
        // both.
        opening = false;
        headerSprite = null;
        bottomSprite = null;
        countSprite = null;
        markerSprite = null;
        skipNextDraw = false;
    }
}
