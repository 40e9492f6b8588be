/**
 * Turns raw touch gestures into key presses and selection changes for the shared Game. The three
 * start methods rotate the raw point, record the gesture kind in the static gestureMode and pass
 * the point on to Screen. Then update, called once per frame, rebuilds the layout for Game.state
 * whenever that state changes or requestSetup was called, and hit-tests the cursor against three
 * separate tables: the 14 fixed key buttons, up to 20 command rectangles in commandData and up to
 * 20 touch regions in touchRegions. Keys reach the game through pressKey and releaseKey. Releases
 * are usually queued in pendingReleases for the next update, and some presses are delayed through
 * the hold counter. A single instance is shared through getInstance.
 */
public final class TouchInput {
	/**
	 * Each start method sets exactly one of these three flags. resetCursor leaves them as they
	 * are, so they record the kind of the last gesture rather than whether one is still live.
	 */
	public static boolean inTwoFingerTouch;
	public static boolean inHoverTouch;
	public static boolean inOneFingerTouch;
	private int lastScreen;
	private int lastCodeA;
	private int lastCodeB;
	/**
	 * True for the update in which Game.state differed from lastScreen or the stored codes were
	 * not -1.
	 */
	private boolean stateChanged;
	/**
	 * One flag per button slot, set by markPendingRelease and consumed at the start of the next
	 * update that is not holding.
	 */
	private boolean[] pendingReleases;
	private boolean hasPendingRelease;
	/**
	 * While this is set, update only counts holdCounter down and skips all other work. holdType 1
	 * then presses the key of button holdButton, and holdType 2 presses holdKeyCode.
	 */
	boolean holdActive;
	int holdCounter;
	int holdType;
	private boolean inUpdate;
	/**
	 * The per-state hit testing in update is skipped while this is 0 or more. resetCursor sets it
	 * to -1, and otherwise it is only ever counted down.
	 */
	private int cooldown;
	/**
	 * Set by requestSetup so that the next update rebuilds the current state's layout without a
	 * state change.
	 */
	private boolean needsSetup;
	// Each button: x, y, w, h, key code, state, kind, hold delay
	public int[][] buttons;
	private int holdButton;
	private int holdValue;
	private int holdFlags;
	/**
	 * setFocus sets focusTimer to 1, and updateButtons decrements it on entry, so a focused slot
	 * stays focused until the next updateButtons call. isButtonActive reads both fields.
	 */
	private int lastFocusIndex;
	private int focusTimer;
	private int commandCount;
	/**
	 * Five ints per command, x, y, w, h and key code, for up to 20 commands (100 ints). Only the
	 * first commandCount entries are read.
	 */
	private int[] commandData;
	/**
	 * Index of the command highlighted by the last hover or two-finger hit, or -1. A one-finger
	 * commit needs it to match the hit.
	 */
	int focusedCommand;
	/**
	 * When this is above 0, committing a command arms the hold counter instead of pressing at
	 * once.
	 */
	int commandHoldDelay;
	private int holdKeyCode;
	// Each region: id, x, y, w, h, flags (1 = used, 2 = enabled, 4 = pressed)
	private int[] touchRegions;
	private int touchRegionCount;
	/**
	 * Lets the no-gesture branch of update clear the region pressed bits once, rather than on
	 * every idle frame.
	 */
	private int lastGestureMode;
	/**
	 * Copy of the cursor taken when the regions were last tested. pickPadKey measures from this
	 * point.
	 */
	private int touchX;
	private int touchY;
	/**
	 * hoveredRegion holds a slot index from the region loop, while pressedRegion holds the region
	 * id read from the table. The per-state code reads both as they were left by the region test
	 * of the previous update.
	 */
	private int hoveredRegion;
	private int prevHovered;
	private int pressedRegion;
	private int pendingSelect;
	private TouchSlot[] touchSlots;
	private int lastSlot;
	private TouchSlot activeSlot;
	private int prevSlotX;
	private int prevSlotY;
	private int prevStatus;
	private int prevMenuX;
	private int prevMenuY;
	private boolean needsRefresh;
	private int[] dragOffsets;
	private int[] dragScales;
	private boolean showTopIcon;
	private boolean showBottomIcon;
	private boolean iconsSmall;
	/**
	 * Fixed at 300 in the static block. The pad region's y and padCenterY are derived from it.
	 */
	public static final int baseY;
	/**
	 * Twelve key codes in four groups of three. pickPadKey picks entry dir, dir + 1 or dir + 2
	 * with dir in {0, 3, 6, 9}, so every entry can be returned.
	 */
	private static int[] digitKeyCodes;
	private static int padCenterY;
	private static boolean padEnabled;
	/**
	 * Key picked by the last pickPadKey call, or a negative value when there is none. heldPadKey
	 * is the key that updatePad is currently holding down.
	 */
	public static int padKey;
	private static int heldPadKey;
	/**
	 * 0 selects the continuous hold in updatePad, and any other value selects the one-shot press
	 * in tapPad. It starts at -1 and is set to 0 only by the state 14 setup.
	 */
	private static int padMode;
	private static boolean padArmed;
	/**
	 * Receives every keyPressed and keyReleased call. It is set by the constructor.
	 */
	private static Game game;
	/**
	 * -1 means no gesture, 0 hover, 1 one finger and 2 two fingers. updateButtons and resetCursor
	 * set it back to -1 once a tap is consumed.
	 */
	public static int gestureMode;
	private static TouchInput instance;
	/**
	 * The cursor in rotated screen coordinates, or -9999 when no gesture is pending.
	 */
	public int cursorX;
	public int cursorY;
	
	static {
		baseY = 300;
		TouchInput.digitKeyCodes = new int[] { 54, 57, 56, 56, 55, 52, 52, 49, 50, 50, 51, 54 };
		// 300 + 50 = 350, the vertical centre that pickPadKey measures the pad from.
		TouchInput.padCenterY = TouchInput.baseY + 50;
		TouchInput.padEnabled = false;
		TouchInput.padKey = -1;
		TouchInput.heldPadKey = -1;
		TouchInput.padMode = -1;
		TouchInput.padArmed = false;
		TouchInput.gestureMode = -1;
	}
	
	/**
	 * All three start methods store the rotated point in the same way. They differ only in the
	 * gestureMode value they set (2, 1 or 0) and the Screen callback they call.
	 */
	final void startTwoFingerTouch(final int x, final int y) {
		final int[] pos = rotateCursor(x, y);
		this.cursorX = pos[0];
		this.cursorY = pos[1];
		gestureMode = 2;
		TouchInput.inTwoFingerTouch = true;
		TouchInput.inHoverTouch = false;
		TouchInput.inOneFingerTouch = false;
		Screen.twoFingerTouch(this.cursorX, this.cursorY);
	}

	final void startOneFingerTouch(final int x, final int y) {
		final int[] pos = rotateCursor(x, y);
		this.cursorX = pos[0];
		this.cursorY = pos[1];
		gestureMode = 1;
		TouchInput.inTwoFingerTouch = false;
		TouchInput.inHoverTouch = false;
		TouchInput.inOneFingerTouch = true;
		Screen.oneFingerTouch(this.cursorX, this.cursorY);
	}
	
	final void startHoverTouch(final int x, final int y) {
		final int[] pos = rotateCursor(x, y);
		TouchInput.inTwoFingerTouch = false;
		TouchInput.inHoverTouch = true;
		TouchInput.inOneFingerTouch = false;
		this.cursorX = pos[0];
		this.cursorY = pos[1];
		gestureMode = 0;
		Screen.hoverTouch(this.cursorX, this.cursorY);
	}
	
	/**
	 * These tests read the static gestureMode, which goes back to -1 as soon as a tap has been
	 * consumed inside update.
	 */
	public static boolean isOneFingerTouch() {
		if (TouchInput.gestureMode == 1) {
			return true;
		}
		return false;
	}
	
	public static boolean isHoverTouch() {
		if (TouchInput.gestureMode == 0) {
			return true;
		}
		return false;
	}
	
	public static boolean isTwoFingerTouch() {
		if (TouchInput.gestureMode == 2) {
			return true;
		}
		return false;
	}
	
	/**
	 * -9999 lies outside every rectangle this class places, so the cleared cursor hits nothing.
	 * Setting cooldown to -1 lets hit testing run again on the next update.
	 */
	public final void resetCursor() {
		this.cursorX = -9999;
		this.cursorY = -9999;
		TouchInput.gestureMode = -1;
		this.cooldown = -1;
	}
	
	
	/**
	 * Runs once per frame in this order: the hold countdown, which returns early; the queued
	 * releases; state change detection; the per-state setup and hit tests; the pad; the buttons
	 * and commands; the touch regions.
	 */
	public final void update() {
		boolean changed = true;
		// Example: an armed hold delay of 9 is decremented on each update and fires on the tenth
		// one, when holdCounter first drops below 0.
		if (this.holdActive) {
			--this.holdCounter;
			if (this.holdCounter < 0) {
				this.holdActive = false;
				if (this.holdType == 1) {
					final int button = this.holdButton;
					this.pressKey(this.buttons[button][4]);
					// holdFlags bit 1 clears the cursor, bit 2 writes holdValue into the
					// button state and bit 4 queues a release. updateButtons always arms it with
					// 7, so all three happen.
					if ((this.holdFlags & 0x1) != 0x0) {
						this.resetCursor();
					}
					if ((this.holdFlags & 0x2) != 0x0) {
						this.buttons[button][5] = this.holdValue;
					}
					if ((this.holdFlags & 0x4) != 0x0) {
						this.markPendingRelease(this.buttons[button][4]);
					}
					// Returns before the rest of the update. The release queued by bit 4 is sent
					// by the next update.
					return;
				}
				else if (this.holdType == 2) {
					// After this press and queued release, control reaches the return below, so
					// the rest of this frame is skipped as well.
					this.pressKey(this.holdKeyCode);
					this.markPendingRelease(this.holdKeyCode);
				}
			}
			return;
		}
		// Releases queued during one update are sent here on a later one, so a press and its
		// release never happen in the same call.
		if (this.hasPendingRelease) {
			this.hasPendingRelease = false;
			for (int idx = 0; idx < 14; ++idx) {
				if (this.pendingReleases[idx]) {
					this.releaseKey(this.buttons[idx][4]);
					TouchInput.gestureMode = -1;
					this.pendingReleases[idx] = false;
				}
			}
		}
		int screen;
		// lastCodeA and lastCodeB are set only to -1 in this class, so in practice a change means
		// Game.state differs from lastScreen.
		if ((screen = Game.state) == this.lastScreen && -1 == this.lastCodeB && -1 == this.lastCodeA) {
			changed = false;
		}
		else {
			this.lastScreen = screen;
			this.lastCodeA = -1;
			this.lastCodeB = -1;
		}
		this.stateChanged = changed;
		// On a state change, the cursor, commands, buttons and regions are all emptied, so each
		// case below builds its layout from nothing.
		if (this.stateChanged) {
			Game.keyHeld = false;
			this.resetCursor();
			this.clearCommands();
			this.resetButtons();
			this.touchRegionCount = 0;
			this.pendingSelect = 0;
			this.activeSlot = null;
			this.setIconFlags(false, false);
			for (int i = 0; i < this.buttons.length; ++i) {
				this.clearButtonState(i);
			}
			this.needsRefresh = false;
			this.prevSlotX = -1;
			this.prevSlotY = -1;
			this.prevStatus = -1;
			this.prevMenuX = -1;
			this.prevMenuY = -1;
			TouchInput.padEnabled = false;
		}
		else if (this.cooldown >= 0) {
			--this.cooldown;
		}
		// Each case follows one pattern. It lays out its controls when the state changed or a
		// setup was requested, stops while cooldown is 0 or more, hit-tests, and calls tapPad when
		// the hovered region changes or a region was pressed. States with no case get only the
		// shared tail after the switch.
		switch (this.lastScreen) {
			case 18: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, false);
					// Two stacked 300x40 buttons of kind 1, so a one-finger tap on them waits for
					// the hold delay set just below before pressing.
					this.setButtonDefault(5, 250, 220, 300, 40);
					this.setButtonDefault(6, 250, 320, 300, 40);
					this.setButtonHoldDelay(5, 9);
					this.setButtonHoldDelay(6, 9);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.refreshCursor();
				if (this.prevHovered != this.hoveredRegion) {
					// tapPad does nothing unless the pad is enabled and padMode is non-zero.
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 14: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.resetButtons();
					this.clearCommands();
					// The top icon is always shown here. The bottom icon is shown only when a
					// loaded level allows skipping.
					if (Game.level != null && Game.level.isLoaded()) {
						if (Game.level.canSkip) {
							this.setIconFlags(true, true);
						}
						else {
							this.setIconFlags(true, false);
						}
						TouchInput.padEnabled = false;
					}
					else {
						this.setIconFlags(true, false);
					}
					// With a dead player, button 5 covers the whole 800x480 screen, so any tap
					// presses its key. Otherwise the directional pad and the action buttons are
					// laid out.
					if (Game.player != null && Game.player.getHealth() <= 0) {
						this.setButtonDefault(5, 0, 0, 800, 480);
					}
					else {
						TouchInput.padEnabled = false;
						TouchInput.padKey = -1;
						TouchInput.heldPadKey = -1;
						TouchInput.padMode = 0;
						TouchInput.padArmed = false;
						// Region 10000 is the directional pad. Its y is 300 - 180 - 20 + 50 = 150,
						// so it spans x -70..330 and y 150..550, and its centre matches the point
						// pickPadKey measures from.
						this.addTouchRegion(10000, -70, TouchInput.baseY - 180 - 20 + 50, 400, 400);
						TouchInput.padEnabled = true;
						if (Game.controlScheme != 4) {
							// With s = 20 + frameHeight(21), and since + binds tighter than <<,
							// button 5 sits at (800 - 2s, 480 - s) and button 10 at (800 - s, 480
							// - 2s). Both are kind 0, so they stay pressed while touched. Example:
							// a frame height of 60 gives s = 80, which places them at (640, 400)
							// and (720, 320).
							this.setButtonRect(5, 800 - (20 + Game.sheets[2].frameHeight(21) << 1), 480 - (20 + Game.sheets[2].frameHeight(21)), 20 + Game.sheets[2].frameHeight(21), 20 + Game.sheets[2].frameHeight(21), 0);
							this.setButtonRect(10, 800 - (20 + Game.sheets[2].frameHeight(21)), 480 - (20 + Game.sheets[2].frameHeight(21) << 1), 20 + Game.sheets[2].frameHeight(21), 20 + Game.sheets[2].frameHeight(21), 0);
							this.setButtonDefault(11, 220, -20, 100, 100);
						}
						// Button 0 takes the same s by s square in the top-left corner, as kind 1.
						this.setButtonDefault(0, 0, 0, 20 + Game.sheets[2].frameHeight(21), 20 + Game.sheets[2].frameHeight(21));
					}
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.refreshCursor();
				this.selectAtCursor();
				this.updatePad();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
				}
				// Clearing hoveredRegion here lets the hover comparison on the next update see -1
				// unless the region test sets it again.
				if (this.hoveredRegion >= 0) {
					this.hoveredRegion = -1;
					break;
				}
				break;
			}
			case 22: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					final int itemH = Game.sheets[0].frameHeight(0);
					// Two commands 400 wide at x 200, with rows 70 apart.
					this.addCommandGrid(2, 200, Layout.dialogY + (Layout.dialogHeight >> 1) - 105 + 60, 400, itemH, 0, 70, 53);
					this.commandHoldDelay = 5;
					this.setIconFlags(false, true);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 20: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					// A single full-screen command, so the whole screen first focuses it and then
					// commits it.
					this.addCommand(0, 0, 800, 480, 53);
					this.setIconFlags(true, true);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 19: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, true);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 17: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					if (!Game.dialogActive) {
						this.setIconFlags(false, true);
						if (!Game.hideContinue) {
							this.setButtonDefault(5, 700, 380, 100, 100);
						}
						else {
							this.setButtonDefault(5, 0, 0, 0, 0);
						}
					}
					else {
						// Two dialog rows 100 apart, starting 35 above the dialog's vertical
						// middle.
						final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - 35;
						this.addCommandGrid(2, Layout.dialogX + 1, top, 420, 60, 0, 100, 53);
						this.commandHoldDelay = 5;
					}
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.refreshCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 15: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					// When any of these conditions holds, the screen becomes a full-screen touch
					// region with id 0 and the bottom icon. Otherwise it becomes a full-screen
					// command.
					if ((!Game.textSkipped && !Screen.isExtended() && Game.textSkippable) || Game.menuId != 4 || !Game.textScrolling || Game.textScrollY > -(Game.lineHeights[0] * Game.lineCount + 60)) {
						this.addTouchRegion(0, 0, 0, 800, 480);
						this.setIconFlags(false, true);
					}
					else {
						this.addCommand(0, 0, 800, 480, 53);
					}
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.refreshCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 13: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, true);
					// With n labels and a step of 70, the grid starts n * 35 above the dialog
					// middle and is centred on it. Example: n = 3 puts the rows at -105, -35 and
					// +35 from the middle.
					final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - Game.confirmLabels.length * 35;
					final int fontHeight = Font.getHeight();
					this.addCommandGrid(Game.confirmLabels.length, Layout.dialogX + 1, top, 420, fontHeight + 35, 0, 70, 53);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 12: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, true);
					// Three rows from 70 above the middle, each fontHeight + 35 tall and 70 apart.
					final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - 70;
					final int fontHeight = Font.getHeight();
					this.addCommandGrid(3, Layout.dialogX + 1, top, 420, fontHeight + 35, 0, 70, 53);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 11: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, false);
					final int fontHeight = Font.getHeight();
					// The row step for this grid is gap + rowHeight, taken from columns 10 and 9
					// of layoutData[5][layoutIndex].
					final short gap = Game.layoutData[5][Game.layoutIndex][10];
					final short rowHeight = Game.layoutData[5][Game.layoutIndex][9];
					if (!Game.dialogActive) {
						if (Game.pageType != 0 && Game.pageType != 7 && Game.pageType != 8) {
							this.addCommandGrid(4, 170, 97, 300, 60, 0, gap + rowHeight, 53);
							this.commandHoldDelay = 5;
							final int iconSize = Game.sheets[0].frameWidth(6) + 30;
							// iconSize = frameWidth(6) + 30. Buttons 9, 4 and 11 sit on the bottom
							// edge at the left, centre and right, each two-thirds of iconSize
							// tall. Example: a frame width of 30 gives 60x40 buttons at y 440,
							// with button 4 at x 370.
							this.setButtonDefault(9, 0, 480 - (iconSize << 1) / 3, iconSize, (iconSize << 1) / 3);
							this.setButtonDefault(4, 400 - iconSize / 2, 480 - (iconSize << 1) / 3, iconSize, (iconSize << 1) / 3);
							this.setButtonDefault(11, 800 - iconSize, 480 - (iconSize << 1) / 3, iconSize, (iconSize << 1) / 3);
							this.commandHoldDelay = 5;
						}
						if (Game.pageType == 3) {
							// For pageType 3 the four-row grid above has already been added, so
							// these two rows become commands 4 and 5.
							for (int row = 0; row < 2; ++row) {
								this.addIconCommand(420, 225 + row * (fontHeight + 50), 380, 40);
							}
							this.commandHoldDelay = 5;
						}
						else if (Game.pageType == 0 || Game.pageType == 8) {
							// Three rows 72 apart from y 123. The grid above is skipped for
							// pageType 0 and 8, so these are the only commands.
							int row = 0;
							while (row < 3) {
								this.addIconCommand(212, 123 + row * 72, 240, 58);
								++row;
							}
							Game.sheets[2].frameHeight(48);
							if (Game.pageArrows == 1) {
								this.setButtonDefault(9, 282, 54, 58, 58);
								this.setButtonDefault(10, 360, 54, 58, 58);
							}
							this.setIconFlags(false, true);
						}
					}
					else {
						final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - 35;
						this.addCommandGrid(2, Layout.dialogX + 1, top, 420, 60, 0, 100, 53);
						this.commandHoldDelay = 5;
					}
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 10: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, true);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 8: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, true);
					final int fontHeight = Font.getHeight();
					final int itemHeight = Game.sheets[0].frameHeight(0);
					if (!Game.dialogActive) {
						if (Game.menuId == 11) {
							// The grid starts n * 35 above the dialog middle, moved by -8 + 5 here
							// (or -8 + 25 in the other branch), plus half the font height.
							final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - Game.altMenuLabels.length * 35 - 8 + 5;
							this.addCommandGrid(Game.altMenuLabels.length, Layout.dialogX + 1, top + (fontHeight >> 1), 420, itemHeight, 0, 70, 53);
						}
						else {
							final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - Game.menuLabels.length * 35 - 8 + 25;
							this.addCommandGrid(Game.menuLabels.length, Layout.dialogX + 1, top + (fontHeight >> 1), 420, itemHeight, 0, 70, 53);
						}
					}
					else if (Game.dialogType == 0) {
						this.addCommand(0, 0, 800, 480, 53);
					}
					else {
						final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - 35 - 8;
						this.addCommandGrid(2, Layout.dialogX + 1, top + (fontHeight >> 1), 420, itemHeight, 0, 100, 53);
					}
					this.commandHoldDelay = 5;
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 7: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.setIconFlags(false, true);
					this.clearCommands();
					// rowY starts 50 above the dialog middle and grows by 70 before each slot is
					// placed, so the first row's baseline lies 20 below the middle. Each row's top
					// is that baseline minus half the font height minus itemHeight.
					int rowY = Layout.dialogY + (Layout.dialogHeight >> 1) - 105 + 55;
					final int fontHeight = Font.getHeight();
					final int itemHeight = Game.sheets[0].frameHeight(0) + 6;
					for (int slot = Game.firstVisible; slot < Game.firstVisible + 4; ++slot) {
						rowY += 70;
						final boolean inactive = (Game.itemFlags[slot] & Integer.MIN_VALUE) == Integer.MIN_VALUE;
						// Slots with bit 0x10000000 or the sign bit set get no command. The
						// command indices stay packed, which is what the slot counting in
						// hitTestCommands and selectIndex relies on.
						if ((Game.itemFlags[slot] & 0x10000000) != 0x10000000 && !inactive) {
							this.addIconCommand(Layout.dialogX, rowY - (fontHeight >> 1) - itemHeight, 420, itemHeight);
						}
					}
					this.commandHoldDelay = 5;
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 6: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.clearCommands();
					final int itemHeight = Game.sheets[0].frameHeight(6);
					Game.sheets[0].frameWidth(6);
					if (!Game.dialogActive) {
						// The row count is optionLabels.length - 1, less one more on screens that
						// are not extended. Each row is max(rowHeight, 50) + 16 tall, moved up 63
						// on compact screens and by 2 more for the first row when firstVisible is
						// 0.
						int rowY = Game.layoutData[2][Game.layoutIndex][3] + 20;
						final short gap = Game.layoutData[2][Game.layoutIndex][10];
						final short rowHeight = Game.layoutData[2][Game.layoutIndex][9];
						int offset = 0;
						if (Screen.isCompact()) {
							offset = -63;
						}
						int rows = Game.optionLabels.length - 1;
						if (!Screen.isExtended()) {
							--rows;
						}
						for (int j = 0; j < rows; ++j) {
							final int topRowShift = (j == 0 && Game.firstVisible == 0) ? -2 : 0;
							this.addIconCommand(190, rowY + offset + j * (gap + rowHeight) + topRowShift - 15, 420, ((rowHeight > 50) ? rowHeight : 50) + 16);
						}
						final int iconSize = Game.sheets[0].frameWidth(6) + 30;
						// Side and top buttons, each iconSize square and centred on fixed points
						// near the screen edges.
						this.setButtonDefault(1, 40 - iconSize / 2, 340 - iconSize / 2, iconSize, iconSize);
						this.setButtonDefault(3, 40 - iconSize / 2, 440 - iconSize / 2, iconSize, iconSize);
						this.setButtonDefault(7, 760 - iconSize / 2, 430 - iconSize / 2, iconSize, iconSize);
						this.setButtonDefault(10, 760 - iconSize / 2, 340 - iconSize / 2, iconSize, iconSize);
						this.setButtonDefault(9, 0, 0, iconSize, iconSize);
						this.setButtonDefault(4, 400 - iconSize / 2, 0, iconSize, iconSize);
						this.setButtonDefault(11, 800 - iconSize, 0, iconSize, iconSize);
					}
					else if (Game.dialogType == 0) {
						this.setButtonDefault(5, 0, 0, 800, 480);
					}
					else {
						this.setIconFlags(false, false);
						final int fontHeight = Font.getHeight();
						final int top = Layout.dialogY + (Layout.dialogHeight >> 1) - 35 - 15;
						this.addCommandGrid(2, Layout.dialogX + 1, top + (fontHeight >> 1), 420, itemHeight + 16, 0, 100, 53);
					}
					this.commandHoldDelay = 5;
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.refreshCursor();
				this.selectAtCursor();
				this.dispatchCursor(this.cursorX, this.cursorY);
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 5: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.addCommand(0, 0, 800, 480, 53);
					this.setIconFlags(true, true);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 4: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					this.clearCommands();
					this.addCommand(0, 0, 800, 480, 53);
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.refreshCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
			case 3: {
				if (this.stateChanged || this.needsSetup) {
					this.needsSetup = false;
					if (Game.dialogActive) {
						// Two popup rows 100 apart, 20 above the middle of the popup.
						final int top = Layout.popupY + (Game.popupHeight >> 1) - 20;
						this.addCommandGrid(2, 200, top, 400, 40, 0, 100, 53);
						this.commandHoldDelay = 5;
					}
					else {
						this.clearCommands();
						this.addCommand(0, 0, 800, 480, 53);
					}
					this.updateIcons();
				}
				if (this.cooldown >= 0) {
					break;
				}
				this.refreshCursor();
				this.selectAtCursor();
				if (this.prevHovered != this.hoveredRegion) {
					if (this.prevHovered >= 0) {
						this.tapPad();
					}
					this.prevHovered = this.hoveredRegion;
				}
				if (this.pressedRegion >= 0) {
					this.tapPad();
					this.pressedRegion = -1;
					break;
				}
				break;
			}
		}
		// Also runs for any state in which padEnabled was left true.
		if (TouchInput.padEnabled) {
			this.updatePad();
		}
		// The per-state calls above ran while inUpdate was false. There, updateButtons only ticks
		// the focus timer and hitTestCommands returns -1 at once, so the hit tests that act happen
		// here.
		this.inUpdate = true;
		if (TouchInput.gestureMode != -1) {
			// Buttons are tested before commands. If a button tap resets the cursor, gestureMode
			// becomes -1 and hitTestCommands returns at once, so a tapped button hides any command
			// under it.
			this.updateButtons(this.cursorX, this.cursorY);
			this.hitTestCommands(this.cursorX, this.cursorY);
		}
		if (this.touchRegionCount > 0) {
			final int cx = this.cursorX;
			final int cy = this.cursorY;
			if (this.inUpdate && this.touchRegionCount != 0) {
				int idx = 0;
				this.touchX = cx;
				this.touchY = cy;
				this.hoveredRegion = -1;
				this.pressedRegion = -1;
				// A hover or two-finger gesture marks the first matching region as pressed (bit 4)
				// and clears that bit on the others. A one-finger gesture records the id of the
				// first match and clears bit 4 everywhere. With no gesture, the bits are cleared
				// only once after a gesture ends.
				switch (TouchInput.gestureMode) {
					case 0:
					case 2: {
						this.lastGestureMode = TouchInput.gestureMode;
						boolean found = false;
						for (int i = 0; i < this.touchRegionCount; ++i) {
							// A region takes part only if it is both used (1) and enabled (2).
							// releaseRegion clears bit 2.
							if ((this.touchRegions[idx + 5] & 0x1) != 0x0 && (this.touchRegions[idx + 5] & 0x2) != 0x0) {
								final int rx = this.touchRegions[idx + 1];
								final int ry = this.touchRegions[idx + 2];
								final int rw = this.touchRegions[idx + 3];
								final int rh = this.touchRegions[idx + 4];
								if (!found && isInsideRegion(cx, cy, rx, ry, rw, rh)) {
									this.touchRegions[idx + 5] |= 0x4;
									found = true;
									this.hoveredRegion = i;
								}
								else {
									// 0xFFFFFFFB clears only the pressed bit 4 and keeps the used
									// and enabled bits.
									this.touchRegions[idx + 5] &= 0xFFFFFFFB;
								}
							}
							idx += 6;
						}
						break;
					}
					case 1: {
						this.lastGestureMode = TouchInput.gestureMode;
						for (int i = 0; i < this.touchRegionCount; ++i) {
							if (this.pressedRegion < 0 && (this.touchRegions[idx + 5] & 0x1) != 0x0 && (this.touchRegions[idx + 5] & 0x2) != 0x0 && isInsideRegion(cx, cy, this.touchRegions[idx + 1], this.touchRegions[idx + 2], this.touchRegions[idx + 3], this.touchRegions[idx + 4])) {
								this.pressedRegion = this.touchRegions[idx];
							}
							this.touchRegions[idx + 5] &= 0xFFFFFFFB;
							idx += 6;
						}
						if (this.pressedRegion >= 0) {
							// Clearing the cursor consumes the tap, so it is not seen again on the
							// next frame.
							this.resetCursor();
						}
						break;
					}
					case -1: {
						if (this.lastGestureMode != -1) {
							this.lastGestureMode = -1;
							for (int i = 0; i < this.touchRegionCount; ++i) {
								this.touchRegions[idx + 5] &= 0xFFFFFFFB;
								idx += 6;
							}
						}
						break;
					}
				}
			}
		}
		this.dispatchCursor(this.cursorX, this.cursorY);
		this.inUpdate = false;
	}
	
	public final void requestSetup() {
		this.needsSetup = true;
	}
	
	/**
	 * Queues the first button slot whose fixed key code matches. The 14 codes in the constructor
	 * are distinct, so at most one slot matches. A key with no matching slot is not queued and
	 * gets no automatic release.
	 */
	private void markPendingRelease(final int keyCode) {
		for (int j = 0; j < 14; ++j) {
			if (this.buttons[j][4] == keyCode) {
				this.hasPendingRelease = true;
				this.pendingReleases[j] = true;
				return;
			}
		}
	}
	
	public final boolean isHoldingButton(final int button) {
		return this.holdActive && this.holdType == 1 && this.holdButton == button;
	}
	
	/**
	 * Returns false in state 7 without touchConfirm, and whenever the selected item has its sign
	 * bit set. Otherwise it reports whether a command hold (type 2) is counting down.
	 */
	public final boolean isHoldingCommand() {
		if ((Game.state == 7 && !TouchInput.game.touchConfirm) || (Game.itemFlags[Game.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
			return false;
		}
		return this.holdActive && this.holdType == 2;
	}
	
	private void clearButtonState(final int index) {
		this.buttons[index][5] = 0;
	}
	
	/**
	 * Column 5 then holds 1, meaning placed and idle. updateButtons moves it to 2 while the button
	 * is touched. 0 means off, and updateButtons skips such slots.
	 */
	private void setButtonRect(final int index, final int x, final int y, final int w, final int h, final int kind) {
		this.buttons[index][0] = x;
		this.buttons[index][1] = y;
		this.buttons[index][2] = w;
		this.buttons[index][3] = h;
		this.buttons[index][5] = 1;
		this.buttons[index][6] = kind;
	}
	
	private void setButtonDefault(final int index, final int x, final int y, final int w, final int h) {
		this.setButtonRect(index, x, y, w, h, 1);
	}
	
	private void refreshCursor() {
		this.updateButtons(this.cursorX, this.cursorY);
	}
	
	private void setFocus(final int index) {
		this.lastFocusIndex = index;
		this.focusTimer = 1;
	}
	
	/**
	 * Walks from the highest slot down, so on overlap a higher slot wins, for example icons 12 and
	 * 13 over a full-screen button 5. Edges are inclusive on every side.
	 */
	private void updateButtons(final int x, final int y) {
		if (this.focusTimer > 0 && --this.focusTimer == 0) {
			this.lastFocusIndex = -1;
		}
		if (!this.inUpdate) {
			return;
		}
		if (TouchInput.gestureMode == -1) {
			return;
		}
		boolean found = false;
		for (int i = this.buttons.length - 1; i >= 0; --i) {
			if (this.buttons[i][5] > 0) {
				switch (this.buttons[i][6]) {
					case 0: {
						// Kind 0 presses its key once when a hover or two-finger gesture enters it
						// and releases when the gesture leaves. A one-finger gesture inside
						// releases the key and consumes the cursor.
						if (!found && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
							found = true;
							if (TouchInput.gestureMode == 1) {
								this.releaseKey(this.buttons[i][4]);
								TouchInput.gestureMode = -1;
								this.buttons[i][5] = 1;
								this.resetCursor();
							}
							else if (TouchInput.gestureMode == 2 || TouchInput.gestureMode == 0) {
								if (this.buttons[i][5] != 2) {
									this.pressKey(this.buttons[i][4]);
								}
								this.setFocus(i);
								this.buttons[i][5] = 2;
							}
							break;
						}
						// Any button that was not hit falls through to here. A kind 0 button still
						// down is released, and every button not hit is returned to state 1.
						if (this.buttons[i][5] == 2) {
							this.releaseKey(this.buttons[i][4]);
						}
						this.buttons[i][5] = 1;
						break;
					}
					case 1: {
						// Kind 1 commits on a one-finger gesture, either at once with a queued
						// release or after its hold delay. A hover or two-finger gesture only
						// highlights it.
						if (!found && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
							found = true;
							if (TouchInput.gestureMode == 1) {
								if (this.buttons[i][7] > 0) {
									this.holdActive = true;
									this.holdType = 1;
									this.holdCounter = this.buttons[i][7];
									this.holdButton = i;
									this.holdValue = 1;
									this.holdFlags = 7;
									// This break leaves only the switch. The press is sent later
									// by the hold countdown in update.
									break;
								}
								this.pressKey(this.buttons[i][4]);
								this.resetCursor();
								this.buttons[i][5] = 1;
								this.markPendingRelease(this.buttons[i][4]);
								this.setFocus(i);
							}
							else if (TouchInput.gestureMode == 2 || TouchInput.gestureMode == 0) {
								this.setFocus(i);
								this.buttons[i][5] = 2;
							}
							break;
						}
						this.buttons[i][5] = 1;
						break;
					}
					case 2: {
						// Kind 2 commits on a two-finger gesture instead. After an immediate
						// press, resetCursor has set gestureMode to -1, so the highlight below is
						// skipped. After an armed hold it still runs.
						if (!found && x >= this.buttons[i][0] && x <= this.buttons[i][0] + this.buttons[i][2] && y >= this.buttons[i][1] && y <= this.buttons[i][1] + this.buttons[i][3]) {
							found = true;
							if (TouchInput.gestureMode == 2) {
								if (this.buttons[i][7] > 0) {
									this.holdActive = true;
									this.holdType = 1;
									this.holdCounter = this.buttons[i][7];
									this.holdButton = i;
									this.holdValue = 1;
									this.holdFlags = 7;
								}
								else {
									this.pressKey(this.buttons[i][4]);
									this.resetCursor();
									this.markPendingRelease(this.buttons[i][4]);
									this.buttons[i][5] = 1;
								}
							}
							if (TouchInput.gestureMode == 2 || TouchInput.gestureMode == 0) {
								this.setFocus(i);
								this.buttons[i][5] = 2;
							}
							break;
						}
						this.buttons[i][5] = 1;
						break;
					}
				}
			}
		}
	}
	
	/**
	 * True while the button is touched, or while it is the slot focused by the last updateButtons
	 * call and still placed.
	 */
	public final boolean isButtonActive(final int index) {
		return this.buttons[index][5] == 2 || (index == this.lastFocusIndex && this.buttons[index][5] == 1 && this.focusTimer > 0);
	}
	
	private void setButtonHoldDelay(final int index, final int delay) {
		this.buttons[index][7] = 9;
	}
	
	public final void resetButtons() {
		for (int i = 0; i < this.buttons.length; ++i) {
			for (int j = 0; j < this.buttons[i].length; ++j) {
				// Column 4 holds the fixed key code of the slot from the constructor, so it
				// survives. Every other column is zeroed, including the hold delay in column 7, so
				// setButtonHoldDelay only has an effect when it is called after the buttons are
				// placed.
				if (j != 4) {
					this.buttons[i][j] = 0;
				}
			}
		}
		// Also drops any remaining focus highlight.
		this.focusTimer = 0;
	}
	
	public final void clearCommands() {
		// The old entries stay in commandData, but with a count of 0 none of them are read.
		this.commandCount = 0;
		this.focusedCommand = -1;
		this.commandHoldDelay = 0;
	}
	
	/**
	 * Replaces every existing command. Each row gets key 53, and the two unused parameters are
	 * never read. Example: count 2, y 100 and stepY 70 give rows at y 100 and 170.
	 */
	private void addCommandGrid(final int count, final int x, final int y, final int w, final int h, final int unusedA, final int stepY, final int unusedB) {
		this.clearCommands();
		for (int cy = y, i = 0; i < count; ++i) {
			this.addCommand(x, cy, w, h, 53);
			cy += stepY;
		}
		this.focusedCommand = -1;
	}
	
	private void addCommand(final int x, final int y, final int w, final int h, final int keyCode) {
		// Commands beyond the twentieth are dropped without any notice.
		if (this.commandCount < 20) {
			final int base = this.commandCount * 5;
			this.commandData[base] = x;
			this.commandData[base + 1] = y;
			this.commandData[base + 2] = w;
			this.commandData[base + 3] = h;
			this.commandData[base + 4] = keyCode;
			++this.commandCount;
		}
	}
	
	private void addIconCommand(final int x, final int y, final int w, final int h) {
		this.addCommand(x, y, w, h, 53);
	}
	
	private int selectAtCursor() {
		return this.hitTestCommands(this.cursorX, this.cursorY);
	}
	
	/**
	 * Returns the index of the first command that contains the point, with left and top edges
	 * inclusive and right and bottom edges exclusive, or -1. Depending on the gesture, a hit then
	 * focuses or commits that command.
	 */
	private int hitTestCommands(final int x, final int y) {
		if (!this.inUpdate) {
			return -1;
		}
		if (TouchInput.gestureMode == -1) {
			return -1;
		}
		int hit = -1;
		int off = 0;
		for (int i = 0; i < this.commandCount; ++i) {
			final int bx = this.commandData[off];
			final int by = this.commandData[off + 1];
			final int bw = this.commandData[off + 2];
			final int bh = this.commandData[off + 3];
			off += 5;
			if (x >= bx && y >= by && x < bx + bw && y < by + bh) {
				hit = i;
				break;
			}
		}
		if (hit >= 0) {
			switch (TouchInput.gestureMode) {
				case 1: {
					// A mode-1 gesture only commits if the same command was highlighted on an
					// earlier hover update (focusedCommand). Otherwise the cursor is cleared and the
					// tap is dropped.
					if (this.focusedCommand == hit) {
						final int bx = this.commandData[hit * 5];
						final int by = this.commandData[hit * 5 + 1];
						final int bw = this.commandData[hit * 5 + 2];
						final int bh = this.commandData[hit * 5 + 3];
						// The commit test uses strict edges, so a cursor lying exactly on the left
						// or top edge focuses the command but cannot commit it.
						if (this.cursorX > bx && this.cursorY > by && this.cursorX < bx + bw && this.cursorY < by + bh) {
							TouchInput.selectIndex(hit);
							// With a commandHoldDelay (5 in most screens) the key is sent
							// later through the hold counter with holdType 2. In state 7 the
							// counter is armed only with touchConfirm.
							if (this.commandHoldDelay > 0) {
								if (Game.state == 7) {
									if (TouchInput.game.touchConfirm) {
										this.holdActive = true;
										this.holdType = 2;
										this.holdCounter = this.commandHoldDelay;
									}
									this.holdKeyCode = this.commandData[hit * 5 + 4];
								}
								else {
									this.holdActive = true;
									this.holdType = 2;
									this.holdCounter = this.commandHoldDelay;
									this.holdKeyCode = this.commandData[hit * 5 + 4];
								}
							}
							else {
								this.pressKey(this.commandData[hit * 5 + 4]);
								this.markPendingRelease(this.commandData[hit * 5 + 4]);
							}
						}
						break;
					}
					this.resetCursor();
					break;
				}
				case 0:
				case 2: {
					// Outside dialogs, sound 27 plays when the hit is non-zero and differs from
					// the current selection relative to firstVisible.
					if (!Game.dialogActive && Game.selectedIndex != Game.firstVisible + hit && hit != 0) {
						Game.playSound(27);
					}
					this.focusedCommand = hit;
					if (Game.dialogActive) {
						// Maps hit 0 to choice 1 and hit 1 to choice 0.
						Game.dialogChoice = (hit + 1) % 2;
					}
					else if (Game.state == 7) {
						int selIdx = -1;
						// In state 7 the command index counts only slots without bit 0x10000000
						// or the sign bit among the four visible ones, as the setup added their
						// commands. If no slot matches, selectedIndex is left unchanged.
						for (int slot = Game.firstVisible; slot < Game.firstVisible + 4; ++slot) {
							if ((Game.itemFlags[slot] & 0x10000000) != 0x10000000 && (Game.itemFlags[slot] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
								++selIdx;
							}
							if (selIdx == hit) {
								Game.selectedIndex = slot;
								break;
							}
						}
					}
					else if (Game.state == 14) {
						System.out.println("TRACE................................. Touch Focus state Gameplay");
						System.out.println("TRACE................................. Touch Focus index " + hit);
						Game.hud.focusedSlot = Game.hud.slots[hit];
					}
					else if (Game.state == 11) {
						if (Game.pageType == 7 || Game.pageType == 0 || Game.pageType == 8) {
							Game.pageChoice = hit;
						}
						else {
							Game.selectedIndex = Game.firstVisible + hit;
						}
					}
					else {
						Game.selectedIndex = hit;
					}
					Game.selectionChanged = true;
					break;
				}
			}
		}
		else if (this.focusedCommand >= 0) {
			// Leaving every command clears focusedCommand, so the next commit needs a fresh hover over
			// the target.
			this.focusedCommand = hit;
		}
		return hit;
	}
	
	/**
	 * Reuses the slot that already has this id, then the first unused slot, then appends while
	 * fewer than 20 exist. New or updated regions get flags 3, meaning used and enabled. When the
	 * table is full and nothing matches, nothing is written.
	 */
	private void addTouchRegion(final int id, final int x, final int y, final int w, final int h) {
		int slot = -1;
		int off = 0;
		for (int i = 0; i < this.touchRegionCount; ++i) {
			if (this.touchRegions[off] == id) {
				slot = i;
				break;
			}
			off += 6;
		}
		if (slot == -1) {
			int freeOff = 0;
			for (int i = 0; i < this.touchRegionCount; ++i) {
				if ((this.touchRegions[freeOff + 5] & 0x1) == 0x0) {
					slot = i;
					break;
				}
				freeOff += 6;
			}
		}
		if (slot == -1 && this.touchRegionCount < 20) {
			slot = this.touchRegionCount;
			++this.touchRegionCount;
		}
		if (slot >= 0) {
			final int base = slot * 6;
			this.touchRegions[base] = id;
			this.touchRegions[base + 1] = x;
			this.touchRegions[base + 2] = y;
			this.touchRegions[base + 3] = w;
			this.touchRegions[base + 4] = h;
			this.touchRegions[base + 5] = 3;
		}
		// Keep regions sorted by id so findRegion can binary search
		int first = 0;
		final int[] tmp = new int[6];
		// An exchange sort over at most 20 entries. Sorting moves regions between slots, so slot
		// indices such as hoveredRegion refer to the order after sorting.
		for (int i = 0; i < this.touchRegionCount - 1; ++i) {
			int second = first + 6;
			for (int j = i + 1; j < this.touchRegionCount; ++j) {
				if (this.touchRegions[first] > this.touchRegions[second]) {
					System.arraycopy(this.touchRegions, first, tmp, 0, 6);
					System.arraycopy(this.touchRegions, second, this.touchRegions, first, 6);
					System.arraycopy(tmp, 0, this.touchRegions, second, 6);
				}
				second += 6;
			}
			first += 6;
		}
	}
	
	/**
	 * Clearing the enabled bit removes the region from hit testing until addTouchRegion sets its
	 * flags back to 3.
	 */
	public final void releaseRegion(final int regionId) {
		int slot;
		if ((slot = this.findRegion(regionId)) >= 0) {
			this.touchRegions[slot * 6 + 5] &= 0xFFFFFFFD;
		}
	}
	
	/**
	 * Binary search over the region ids that addTouchRegion keeps sorted. Returns the slot index
	 * of the id, or -1.
	 */
	private int findRegion(final int regionId) {
		int low = 0;
		int high = this.touchRegionCount;
		while (high > low) {
			final int mid = low + (high - low >> 1);
			final int midId = this.touchRegions[mid * 6];
			if (regionId > midId) {
				low = mid;
			}
			else {
				if (regionId >= midId) {
					return mid;
				}
				high = mid;
			}
		}
		return -1;
	}
	
	private void dispatchCursor(final int x, final int y) {
		if (!this.inUpdate) {
			return;
		}
	}
	
	
	/**
	 * At full size, icon 12 is a 100x100 square in the top-right corner and icon 13 a 100x100
	 * square at the bottom left or right depending on the state. In small mode both become 100x40
	 * at (700, 0), and hiding either icon turns small mode off.
	 */
	private void updateIcons() {
		if (!this.iconsSmall) {
			if (this.showTopIcon) {
				this.setButtonDefault(12, 700, 0, 100, 100);
			}
			else {
				this.clearButtonState(12);
			}
			if (this.showBottomIcon) {
				if (Game.state == 11) {
					this.setButtonDefault(13, 0, 380, 100, 100);
				}
				else if ((Game.level != null && Game.state != 19 && Game.state != 8 || Game.state == 20) && Game.state != 17) {
					this.setButtonDefault(13, 700, 380, 100, 100);
				}
				else {
					this.setButtonDefault(13, 0, 380, 100, 100);
				}
			}
			else {
				this.clearButtonState(13);
			}
			return;
		}
		if (this.showTopIcon) {
			this.setButtonDefault(12, 700, 0, 100, 40);
		}
		else {
			this.clearButtonState(12);
			this.iconsSmall = false;
		}
		if (this.showBottomIcon) {
			this.setButtonDefault(13, 700, 0, 100, 40);
		}
		else {
			this.clearButtonState(13);
			this.iconsSmall = false;
		}
	}
	
	private void setIconFlags(final boolean showTop, final boolean showBottom) {
		this.showTopIcon = showTop;
		this.showBottomIcon = showBottom;
	}
	
	/**
	 * Strict on every edge, so a point on the border is outside. Command hit tests include the
	 * left and top edges.
	 */
	private static boolean isInsideRegion(final int x, final int y, final int rx, final int ry, final int rw, final int rh) {
		return x > rx && y > ry && x < rx + rw && y < ry + rh;
	}
	
	/**
	 * In pad mode 0, the key picked by pickPadKey is held while region 10000 has its pressed bit.
	 * A change of direction releases the old key before pressing the new one. Leaving the region,
	 * or a pick in the dead zone (-9999), leaves no key held.
	 */
	private void updatePad() {
		if (!TouchInput.padEnabled) {
			return;
		}
		if (!Game.isGameplayActive()) {
			return;
		}
		if (TouchInput.padEnabled && TouchInput.padMode == 0) {
			int slotIndex;
			if ((slotIndex = this.findRegion(10000)) >= 0 && (this.touchRegions[slotIndex * 6 + 5] & 0x4) != 0x0) {
				TouchInput.padKey = this.pickPadKey();
				if (TouchInput.heldPadKey != TouchInput.padKey) {
					if (TouchInput.heldPadKey >= 0) {
						this.releaseKey(TouchInput.heldPadKey);
						TouchInput.heldPadKey = -1;
					}
					if (TouchInput.padKey >= 0) {
						TouchInput.heldPadKey = TouchInput.padKey;
						this.pressKey(TouchInput.padKey);
					}
				}
			}
			else {
				if (TouchInput.padKey >= 0) {
					this.releaseKey(TouchInput.padKey);
				}
				if (TouchInput.heldPadKey >= 0) {
					this.releaseKey(TouchInput.heldPadKey);
				}
				TouchInput.padKey = -1;
				TouchInput.heldPadKey = -1;
			}
		}
	}
	
	/**
	 * Presses the picked key once with a queued release, then always clears padKey, so no key
	 * stays held.
	 */
	private void tapPad() {
		if (!TouchInput.padEnabled) {
			return;
		}
		// This path presses a direction once with a queued release, and only when padMode
		// is non-zero.
		if (TouchInput.padEnabled && TouchInput.padMode != 0 && (TouchInput.padKey = this.pickPadKey()) >= 0) {
			this.pressKey(TouchInput.padKey);
			this.markPendingRelease(TouchInput.padKey);
		}
		TouchInput.padKey = -1;
	}
	
	/**
	 * Folds the offset from the pad centre (130, 350) into the quadrant with dx and dy both 0 or
	 * more, swapping axes and recording dir as 0, 3, 6 or 9. A point within 20 on both axes
	 * returns -9999. Otherwise the squared slope in 8.8 fixed point picks entry dir, dir + 1 or
	 * dir + 2.
	 */
	private int pickPadKey() {
		int dy = this.touchY - TouchInput.padCenterY;
		int dx = this.touchX - 130;
		int dir = 0;
		if (dx < 0 && dy < 0) {
			dir = 6;
			dx = -dx;
			dy = -dy;
		}
		else if (dx < 0) {
			dir = 3;
			final int tmp = -dx;
			dx = dy;
			dy = tmp;
		}
		else if (dy < 0) {
			dir = 9;
			final int tmp = -dy;
			dy = dx;
			dx = tmp;
		}
		if (dx < 20 && dy < 20) {
			return -9999;
		}
		if (dx != 0) {
			// t = (dy << 8) / dx, compared as t * t >> 8 against 54 and 1200. Example: a touch at
			// (230, 400) gives dx 100 and dy 50, so t = 128 and 16384 >> 8 = 64. That is above 54
			// and at most 1200, so the entry returned is dir + 1.
			if (((long) ((dy << 8) / dx) * ((dy << 8) / dx) >> 8) <= 54) {
				return TouchInput.digitKeyCodes[dir];
			}
			if (((long) ((dy << 8) / dx) * ((dy << 8) / dx) >> 8) <= 1200) {
				return TouchInput.digitKeyCodes[dir + 1];
			}
			return TouchInput.digitKeyCodes[dir + 2];
		}
		// dx is 0 only when the point lies straight along the folded axis, which takes the last
		// entry of the group.
		return TouchInput.digitKeyCodes[dir + 2];
	}
	
	// Swaps axes for the rotated screen in every state except 21
	private static int[] rotateCursor(final int x, final int y) {
		final int[] pos = { x, y };
		if (Game.state != 21) {
			final int tmp = pos[1];
			pos[1] = 480 - pos[0];
			pos[0] = tmp;
		}
		return pos;
	}
	
	private void pressKey(final int key) {
		TouchInput.game.keyPressed(key);
	}
	
	/**
	 * Also clears Game.keyHeld on every release.
	 */
	private void releaseKey(final int key) {
		TouchInput.game.keyReleased(key);
		Game.keyHeld = false;
	}
	
	/**
	 * Commits a selection with the same mapping as a focus change in hitTestCommands, including
	 * the packed slot count in state 7. In every path it sets Game.selectionChanged.
	 */
	private static void selectIndex(final int index) {
		if (Game.dialogActive) {
			Game.selectionChanged = true;
			Game.dialogChoice = (index + 1) % 2;
		}
		else {
			if (Game.state == 7) {
				int selIdx = -1;
				for (int slot = Game.firstVisible; slot < Game.firstVisible + 4; ++slot) {
					if ((Game.itemFlags[slot] & 0x10000000) != 0x10000000 && (Game.itemFlags[slot] & Integer.MIN_VALUE) != Integer.MIN_VALUE) {
						++selIdx;
					}
					if (selIdx == index) {
						Game.selectedIndex = slot;
						Game.selectionChanged = true;
						return;
					}
				}
				Game.selectionChanged = true;
				return;
			}
			if (Game.state == 14) {
				Game.hud.focusedSlot = Game.hud.slots[index];
			}
			else if (Game.state == 11) {
				if (Game.pageType == 7 || Game.pageType == 0 || Game.pageType == 8) {
					Game.pageChoice = index;
				}
				else {
					Game.selectedIndex = Game.firstVisible + index;
				}
			}
			else {
				Game.selectedIndex = index;
			}
		}
		Game.selectionChanged = true;
	}
	
	/**
	 * Every button slot gets its fixed key code in column 4 and state 0, so buttons stay off until
	 * a state setup places them. Reached only through getInstance.
	 */
	private TouchInput(final Game game) {
		this.lastScreen = -1;
		this.lastCodeA = -1;
		this.lastCodeB = -1;
		this.stateChanged = true;
		this.pendingReleases = new boolean[14];
		this.hasPendingRelease = false;
		this.holdActive = false;
		this.holdCounter = -1;
		this.holdType = 0;
		this.inUpdate = false;
		this.cooldown = 0;
		this.needsSetup = false;
		this.buttons = new int[][] { { -1, -1, -1, -1, 48, 0, 0, 0 }, { -1, -1, -1, -1, 49, 0, 0, 0 }, { -1, -1, -1, -1, 50, 0, 0, 0 }, { -1, -1, -1, -1, 51, 0, 0, 0 }, { -1, -1, -1, -1, 52, 0, 0, 0 }, { -1, -1, -1, -1, 53, 0, 0, 0 }, { -1, -1, -1, -1, 54, 0, 0, 0 }, { -1, -1, -1, -1, 55, 0, 0, 0 }, { -1, -1, -1, -1, 56, 0, 0, 0 }, { -1, -1, -1, -1, 57, 0, 0, 0 }, { -1, -1, -1, -1, 35, 0, 0, 0 }, { -1, -1, -1, -1, 42, 0, 0, 0 }, { -1, -1, -1, -1, -6, 0, 0, 0 }, { -1, -1, -1, -1, -7, 0, 0, 0 } };
		this.holdButton = -1;
		this.holdValue = -1;
		this.holdFlags = 0;
		this.lastFocusIndex = -1;
		this.focusTimer = 0;
		this.commandData = new int[100];
		this.commandHoldDelay = 0;
		this.holdKeyCode = 0;
		this.touchRegions = new int[120];
		this.touchRegionCount = 0;
		this.lastGestureMode = -9999;
		this.touchX = -9999;
		this.touchY = -9999;
		this.hoveredRegion = -1;
		this.prevHovered = -1;
		this.pressedRegion = -1;
		this.touchSlots = new TouchSlot[20];
		this.lastSlot = -1;
		this.prevSlotX = -9999;
		this.prevSlotY = -9999;
		this.prevStatus = -1;
		this.prevMenuX = -9999;
		this.prevMenuY = -9999;
		this.needsRefresh = false;
		this.dragOffsets = new int[] { 0, 0, 0, 0 };
		this.dragScales = new int[] { 0, 0, 0, 0 };
		this.showTopIcon = false;
		this.showBottomIcon = false;
		this.iconsSmall = false;
		TouchInput.game = game;
		this.cursorX = -9999;
		this.cursorY = -9999;
	}
	
	/**
	 * The game argument is used only on the first call. Later calls return the existing instance
	 * and ignore it.
	 */
	public static TouchInput getInstance(final Game game) {
		if (TouchInput.instance == null) {
			TouchInput.instance = new TouchInput(game);
		}
		return TouchInput.instance;
	}
}
