/*
 * Shows dialogue text read from Game strings by index, in one of three forms: a speech bubble over
 * a sprite, a centred interactive box, or a panel with no sprite that uses the shared header,
 * marker, cursor and arrow animations. begin must run first, because it sets the font, the wrapped
 * lines and the visible flag that draw and update rely on. update runs each frame: it counts the
 * delay or waits for the fire key, pages through the wrapped lines, and steps through string
 * indices up to limit. A panel can create a follower through next and hand control back and forth
 * with it, or with Game.activeCell. draw walks the chain to the deepest ready cell and renders
 * only that one. The static active flag is shared, so stopping any cell closes every cell.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One dialogue box. Cells chain through next, and static fields such as active and
 * the shared sprites are common to every cell.
 */
final class Cell
{
	/**
	 * Width in pixels of the panel and the interactive box. The box is drawn from x=20, so it
	 * spans 20 to 780.
	 */
	private static int width = 760;
    private Sprite sprite = null;

    private Font renderer = null;

    private Cell next = null;

    private int delay = 0;

    private int timer = 0;

    private int firstLine = 0;

    /**
     * Static, so any cell that opens or stops sets it for the whole chain. draw and update use it
     * to choose between opening, showing text and closing.
     */
    private static boolean active = false;

    /**
     * Slide and grow offset. A bubble grows from 0 to 150 or 160, and a panel slides from -80 to
     * 40. Both move in steps of 40.
     */
    private int offsetY = 0;

    /**
     * Highest string index this cell may advance to.
     */
    private int limit;

    /**
     * One past the latest result of Game.findNextIndex. The marker of the string at this index
     * decides how the next advance is handled.
     */
    private int index;

    int currentIndex;

    private boolean large = false;

    /**
     * Output of wrapText. Element 0 is read as the count of wrapped lines.
     */
    private short[] wrapped = null;

    private boolean visible = false;

    private int phase;
    
    /**
     * False once this cell has passed control to its follower or to Game.activeCell. draw stops
     * walking at a cell whose next is not ready.
     */
    private boolean ready = true;
    
    /**
     * Set by setPending. The next update of a stopped panel jumps to nextIndex and reopens at once
     * at offset 40, instead of sliding out.
     */
    private boolean pending = false;
    
    private int nextIndex;
    
    private boolean interactive;
    
    private String label;

    /**
     * Close timer for large bubbles. It drops by 10 per draw from 170, so the bubble closes after
     * 17 draws.
     */
    private int countdown = 0;

    private static Animation headerSprite = null;

    private static Animation cursorSprite = null;

    private static Animation arrowSprite = null;

    private static Animation markerSprite = null;
    
    /**
     * Set after a follower is given a pending index. It hides the panel text for one draw and is
     * then cleared.
     */
    private static boolean skipDraw = false;

    final void begin(Sprite sprite, Font font, boolean large, int index, int limit, int delay)
    {
    	// Same as the full overload, with interactive false.
    	begin(sprite, font, large, index, limit, delay, false);
    }
    
    final void begin(Sprite sprite, Font font, boolean large, int index, int limit, int delay, boolean interactive)
    {
		reset();
		Game.playSound(33);
		this.label = null;
		this.interactive = interactive;
		this.next = null;
		this.sprite = sprite;
		this.renderer = font;
		this.large = large;
		this.index = index;
		this.currentIndex = index;
		this.limit = limit;
		// Delays of zero or less are stored as 0, which makes waitsForPress true.
		countdown = 170;
		if (delay <= 0)
		{
		    this.delay = 0;
		} 
		else
		{
		    this.delay = delay;
		}
		timer = 0;
		firstLine = 0;
		// Reopens every cell, because active is static.
		active = true;
		// A panel starts hidden at -80. A bubble overrides this to 0 further down.
		this.offsetY = -80;
		ready = true;
		if (this.sprite != null)
		{
			// With no text, the cell stays invisible after reset, so draw and update both return
			// at once.
			if(getText() == null)
				return;
		   // Wraps to the bubble width minus 20: 160+100-20=240 for a large bubble and 230 for a
		   // small one, the same width update uses.
		   wrapped = this.renderer.wrapText(getText(), (large ? 160 : 150) + 100 - 20, 0);
		   this.offsetY = 0;
		} 
		else
		{
			phase = 0;
			pending = false;
			// Each panel begin replaces the shared static animations, so every cell then draws
			// these new instances.
			headerSprite = new Animation(Game.sheets[3], 0, 0);
			headerSprite.play(0,  -1);
			cursorSprite = new Animation(Game.sheets[3], 0, 0);
			cursorSprite.play(4,  -1);
			arrowSprite = new Animation(Game.sheets[10], 0, 0);
			arrowSprite.play(10,  -1);
			markerSprite = new Animation(Game.sheets[3], 0, 0);
			markerSprite.play(3,  -1);

			if(getText() == null)
				return;
			// A panel always wraps to 558 px. draw and update rewrap to the same width, so the
			// line counts used for paging stay the same.
			wrapped = this.renderer.wrapText(getText(), 558, 0);
			ready = true;
			// A panel with no delay waits for the fire key. The script stays suspended until
			// update resets the panel after it slides out.
			if (this.delay == 0)
			{
				if (Game.activeScript != null)
				{
				    Game.activeScript.suspended = true;
				}
			}
		}
		visible = true;
		// waitsForPress is true whenever the given delay was 0 or less, so the refresh happens
		// exactly in that case.
		if ((delay == 0 && !this.interactive) || this.waitsForPress())
		{
		    Game.refresh();
		}
  }

    final void reset()
    {
		// Clearing visible makes draw and update ignore the cell until the next begin. next and
		// the static fields are left as they are.
		sprite = null;
		renderer = null;
		wrapped = null;
		visible = false;
    }

    static void clearSprites()
    {
    	// Only a later begin with no sprite recreates these animations.
    	headerSprite = null;
		cursorSprite = null;
		arrowSprite = null;
		markerSprite = null;
    }
    
    private String getText()
    {
    	// Returns the trimmed string. For a '#' string, character 2 picks the marker animation,
    	// the text starts at index 3, and any part before the first colon becomes label. For
    	// example, "#01Guide: Hi" plays animation 5, sets label to "Guide" and returns "Hi". It
    	// also resets phase, and draw calls it every frame.
    	if(Game.getString(currentIndex) == null)
    		return null;
    	// lines starting with '#' carry a speaker marker and an optional "label:" prefix
    	if (Game.getString(currentIndex).startsWith("#"))
		{
			phase = 0;
			if (markerSprite != null)
			{
			    switch (Game.getString(currentIndex).charAt(2))
			    {
			        case '0':
			    		markerSprite.play(3,  -1);
			    		break;
			        case '1':
			    		markerSprite.play(5,  -1);
			    		break;
			        case '2':
			    		markerSprite.play(6,  -1);
			    		break;
			        case '3':
			    		markerSprite.play(7,  -1);
			    		break;
			        case '4':
			    		markerSprite.play(5,  -1);
			    		break;
			        case '5':
			    		markerSprite.play(8,  -1);
			    		break;
			    }
			}
			String body = Game.getString(currentIndex).substring(3);
			int colon = body.indexOf(":");
			// With no colon, indexOf gives -1, so substring(0) keeps the whole body. With a colon
			// at position 0, the label is null and the colon is dropped.
			if (colon <= 0)
			{
			    this.label = null;
			} 
			else
			{
			    this.label = body.substring(0, colon);
			}
			return body.substring(colon + 1).trim();
		} 
		else
		{
		    return Game.getString(currentIndex).trim();
		}

    }

    private final void setIndex(int index)
    {
		// Restarts paging at the first wrapped line of the new string.
		firstLine = 0;
		this.currentIndex = index;
    }

    final boolean isVisible()
    {
		return visible;
    }

    final boolean waitsForPress()
    {
		if (delay <= 0)
		{
		    return true;
		}
		return false;
    }

    /**
     * True for the cell directly after Game.activeCell.
     */
    private boolean followsActiveCell()
    {
		// Reads Game.activeCell.next, so Game.activeCell must not be null here.
		if (this == Game.activeCell.next)
		{
		    return true;
		} 
		return false;
    }

    private void setPending(int index)
    {
		// Clears the shared active flag and stores the index that the following sprite-less update
		// reopens on.
		active = false;
		pending = true;
		nextIndex = index;
    }

    private void stop()
    {
		// With pending cleared, update slides the panel out and then resets it.
		active = false;
		pending = false;
    }

    final void draw() {
        Cell cell = this;

        // walk down the chain to the last ready cell
        while (true) {
            // An invisible cell ends drawing, even part way along the chain.
            if (!cell.visible) {
                return;
            }
            // Palette 5 is the normal text palette. The label switches to palette 4 and then
            // restores 5.
            cell.renderer.setPalette(5);
            if (cell.interactive) {
                // Interactive text is rewrapped every frame at 760-187-187+370 = 756 px.
                cell.wrapped = cell.renderer.wrapText(
                    cell.getText(), width - 187 - 187 + 370, 0);

                int boxHeight = (cell.renderer.getLineHeight() +
                        cell.renderer.getLineGap()) * cell.wrapped[0];
                // Shift binds more loosely than minus, so this is (480 - boxHeight) / 2. For
                // example, a height of 100 gives 190, which centres the box on a 480-high screen.
                int boxY = 480 - boxHeight >> 1;

                Game.setColor(0xAA000000);
                Game.fillRect(Game.graphics, 20, boxY, width, boxHeight);

                Game.setColor(0xFF000000);
                Game.drawRect(20, boxY, width, boxHeight);

                if (cell.waitsForPress()) {
                    cursorSprite.setPosition(166, boxY + boxHeight);
                    cursorSprite.render();

                    if (Game.input.isHoldingButton(5)) {
                        Game.sheets[0].drawFrame(Game.graphics, 34, 50, 430, 0);
                    } else {
                        Game.sheets[0].drawFrame(Game.graphics, 33, 50, 430, 0);
                    }
                }

                cell.renderer.drawText(Game.graphics,
                    cell.getText(), cell.wrapped,
                    20 + (width >> 1), boxY, 0, 100, Graphics.TOP | Graphics.HCENTER);

                int palette = Game.sheets[2].getPalette();

                Game.sheets[2].setPalette(0);

                // Bit 0x200 of the millisecond clock flips every 512 ms, so the string blinks.
                if (cell.waitsForPress() && (System.currentTimeMillis() & 0x200L) != 0L) {
                    Game.sheets[2].drawString(Game.graphics,
                        Game.getString(38), 400, 475, Graphics.BOTTOM | Graphics.HCENTER);
                }

                // Restores the sheet's own palette so that later drawing with sheet 2 is not
                // affected.
                Game.sheets[2].setPalette(palette);
                return;
            }
            // Stops at the last cell whose follower is missing or not ready. Only that cell is
            // drawn.
            if (cell.next == null || !cell.next.ready) {
                break;
            }
            cell = cell.next;
        }

        // speech bubble attached to a sprite
        if (cell.sprite != null) {
            int maxOffset = cell.large ? 160 : 150;
            int boxX = cell.large ? -80 : -75;
            int boxY = cell.large ? -185 : -120;

            // Reads currentIndex of the cell draw was called on, not of the cell reached by the
            // walk.
            if (currentIndex == 5215) {
                boxX += 105;
                boxY += 50;
            }

            boxX += cell.sprite.screenX;
            boxY += cell.sprite.screenY;

            // Opening: grows 40 per draw and skips the text until fully open. A small bubble goes
            // 0, 40, 80, 120, 150.
            if (active && cell.offsetY < maxOffset) {
                cell.offsetY += 40;
                if (cell.offsetY >= maxOffset) cell.offsetY = maxOffset;
                return;
            }

            // Closing: a large bubble counts down and then resets, while a small one shrinks 40
            // per draw. Once at or below 0, the cell resets and its text is never drawn.
            if (!active) {
                if (cell.offsetY > 0) {
                    if (cell.large) {
                        cell.countdown -= 10;
                        if (cell.countdown <= 0) {
                            cell.offsetY = 0;
                            cell.countdown = 170;
                            cell.reset();
                            return;
                        }
                    } else {
                        cell.offsetY -= 40;
                    }

                    if (cell.offsetY < 0) {
                        cell.offsetY = 0;
                        cell.reset();
                        return;
                    }
                } else {
                    cell.reset();
                }
                return;
            }

            // A large bubble shows 4 lines at a time and a small one 2, which also sets how far
            // firstLine moves each step.
            int lines = cell.large ? 4 : 2;
            // Box width is 260 or 250. The height covers at most 4 or 2 lines plus 20 px, using
            // the line count from the previous wrap.
            int boxWidth = (cell.large ? 160 : 150) + 100;
            int boxHeight = cell.renderer.getLinesHeight(
                cell.wrapped[0] <= lines ? cell.wrapped[0] : lines
            ) + 20;

            cell.wrapped = cell.renderer.wrapText(cell.getText(), boxWidth - 20, 0);

            Game.setColor(0xAA000000);
            Game.fillRect(Game.graphics, boxX, boxY, boxWidth, boxHeight);

            Game.setColor(0xFF000000);
            Game.drawRect(boxX, boxY, boxWidth, boxHeight);

            // The tail starts 15 px right of the box centre, is 12 px wide at the base, and its
            // tip sits 12 px below, at the sprite's x plus 10.
            int tailX = boxX + (boxWidth >> 1);
            tailX += 15;
            int tailY = boxY + boxHeight;
            int tipX = cell.sprite.screenX + 10;

            if (!cell.large) {
                Game.setColor(0xAA000000);
                Game.fillTriangle(tailX, tailY, tailX + 12, tailY, tipX, tailY + 12);
                Game.setColor(0xFF000000);
                Game.drawLine(tailX, tailY, tipX, tailY + 12);
                Game.drawLine(tailX + 12, tailY, tipX, tailY + 12);
            }

            cell.renderer.drawText(Game.graphics, cell.getText(), cell.wrapped,
                boxX + (boxWidth >> 1), boxY + (boxHeight >> 1),
                cell.firstLine, cell.large ? 4 : 2, Graphics.VCENTER | Graphics.HCENTER);
            return;
        }

        // dialogue panel without a sprite
        cell.wrapped = cell.renderer.wrapText(cell.getText(), 558, 0);
        headerSprite.setPosition(400, cell.offsetY + 20);
        markerSprite.setPosition(1, cell.offsetY - 25 - 2);
        headerSprite.play(0, -1);
        headerSprite.render();

        // A panel that has handed off shows marker frame 0 instead of its animation.
        if (!cell.ready) {
            markerSprite.setFrame(0);
        }
        markerSprite.render();

        if (cell.label != null) {
            cell.renderer.setPalette(4);
            cell.renderer.drawString(Game.graphics,
                cell.label, 3, markerSprite.x + 75 + 6, Graphics.TOP | Graphics.LEFT);
            cell.renderer.setPalette(5);
        }

        // Text and the press prompt appear only once the panel has slid fully to 40.
        if (cell.offsetY < 40) return;

        if (!skipDraw) {
            cell.renderer.drawText(Game.graphics, cell.getText(),
                cell.wrapped, 145, 48, cell.firstLine, 3, Graphics.VCENTER | Graphics.LEFT);
        }
        if (skipDraw) {
            skipDraw = false;
        }

        // The button image and blinking prompt show only on a ready panel that waits for a press.
        if (cell.delay <= 0 && cell.ready) {
            if (Game.input.isHoldingButton(5)) {
                Game.sheets[0].drawFrame(Game.graphics, 34, 50, 430, 0);
            } else {
                Game.sheets[0].drawFrame(Game.graphics, 33, 50, 430, 0);
            }

            int palette = Game.sheets[2].getPalette();
            Game.sheets[2].setPalette(0);

            if ((System.currentTimeMillis() & 0x200L) != 0L) {
                Game.sheets[2].drawString(Game.graphics,
                    Game.getString(38), 400, 475, Graphics.BOTTOM | Graphics.HCENTER);
            }

            Game.sheets[2].setPalette(palette);
        }
    }


    final void update() {
		if (!visible)
		{
		    return;
		}
		if (interactive)
		{
			// An interactive cell closes on the fire key or after its delay, and either way it
			// resumes the script. With delay 3, the timer exceeds it on the fourth update.
			cursorSprite.update(Game.frameDelta);
			arrowSprite.update(Game.frameDelta);
			if (waitsForPress())
			{
			    // The advance press is consumed so the same press does not also advance another cell.
			    if (Game.isKeyPressed(Game.MASK_FIRE))
			    {
					reset();
					Game.consume(Game.MASK_FIRE);
					Game.playSound(34);
					if (Game.activeScript != null)
					{
					    Game.activeScript.suspended = false;
					}
			    }
			} 
			else
			{
				timer++;
			    if (this.timer > this.delay)
			    {
					this.timer = 0;
					reset();
					if (Game.activeScript != null)
					{
					    Game.activeScript.suspended = false;
					}
			    }
			}
			return;
		}
		int step;
		
		// The follower updates first, so it can consume the fire key and change ready flags before
		// this cell checks them.
		if(this.next != null)
			this.next.update();
		// A cell that is not ready takes control back once its follower is also not ready. While
		// still waiting and active, it does nothing. Pending or inactive cells continue.
		if (!ready)
		{
			if(pending)
			{}
			else if (this.next != null && !this.next.ready)
		    {
				ready = true;
		    } 
		    else if (active)
		    {
				return;
		    }
		}
		if (sprite != null)
		{
			int maxOffset = large ? 160 : 150;
			// Waits while draw is still growing or shrinking the bubble.
			if (active && offsetY < maxOffset || !active && offsetY > 0)
			{
			    return;
			}
			// timer is clamped to delay, so timer == delay marks the moment to advance; a bubble
			// without a delay waits for an advance button instead, and consumes it.
			timer++;
			if (timer > delay)
			{
			    timer = delay;
			}

			if (delay > 0 ? timer == delay : Game.isKeyPressed(Game.MASK_FIRE))
			{
				if (delay <= 0)
				{
				    Game.consume(Game.MASK_FIRE);
				}
				step = large ? 4 : 2;
			    if (firstLine + step < wrapped[0])
			    {
					firstLine += step;
					timer = 0;
					return;
			    }
			    if (currentIndex < limit)
			    {
			    	currentIndex++;
					firstLine = 0;
					timer = 0;
					wrapped = renderer.wrapText(getText(), maxOffset + 100 - 20, 0);
					return;
			    }
			    // Clears the shared flag, so draw starts closing this bubble and every other cell
			    // stops as well.
			    active = false;
			}
			return;
		}
			
		headerSprite.update(Game.frameDelta);
		markerSprite.update(Game.frameDelta);
		cursorSprite.update(Game.frameDelta);
		arrowSprite.update(Game.frameDelta);
		// Slides in 40 per update, from -80 through -40 and 0 to 40.
		if (active && offsetY < 40)
		{
		    offsetY += 40;
		    if (offsetY >= 40)
		    {
				offsetY = 40;
		    }
		    return;
		}
		if (!active)
		{
		    // With nothing pending, slides out 40 per update down to -80 before anything else
		    // happens.
		    if (!pending && offsetY > -80)
		    {
		    	offsetY -= 40;
				return;
		    } else if (pending)
		    {
				offsetY = 40;
				active = true;
				currentIndex = nextIndex;
				firstLine = 0;
				timer = 0;
				return;
		    }
		    else
		    if (!followsActiveCell())
		    {
				reset();
				if (this.next != null)
				{
				    this.next.reset();
				}
				this.next = null;
				if (delay == 0)
				{
				    if (Game.activeScript != null)
				    {
				    	Game.activeScript.suspended = false;
				    }
				}
		    }
		    else
		    {
			    return;
		    }
		}
		else
		{
			timer++;
		    if (timer > delay)
		    {
				timer = delay;
		    }
		    // Game.forceAdvance advances regardless of the delay or the fire key.
		    if (Game.forceAdvance || delay > 0 && timer == delay || delay <= 0 && Game.isKeyPressed(Game.MASK_FIRE))
		    {
				// A cell that has handed off leaves the press unconsumed.
				if (!ready)
				{
				    return;
				}
				Game.consume(Game.MASK_FIRE);
				Game.playSound(34);
				wrapped = renderer.wrapText(getText(), 558, 0);
				if (firstLine + 3 < wrapped[0])
				{
				    firstLine += 3;
				    timer = 0;
				    return;
				}
				// Reaching limit stops this cell and its follower; the cell after Game.activeCell
				// also stops Game.activeCell.
				if (currentIndex >= limit || index >= limit)
				{
				    if (followsActiveCell())
				    {
						stop();
						Game.activeCell.stop();
						return;
				    }
				    stop();
				    if (this.next != null)
				    {
				    	this.next.stop();
				    }
				    return;
				}
				// currentIndex takes the index returned by Game.findNextIndex, and index points at
				// the string after it.
				index = (currentIndex = Game.findNextIndex(this.index, currentIndex)) + 1;
				if (followsActiveCell())
				{
					// For the cell after Game.activeCell, a speaker other than '0' just continues in
					// place; otherwise control passes to the active cell, which reopens if the
					// marker character changed.
					if (Game.getString(index).startsWith("#") && Game.getString(index).charAt(1) != '0')
					{
						currentIndex++;
						firstLine = 0;
						timer = 0;
						wrapped = renderer.wrapText(getText(), 558, 0);
						return;
					}
					ready = false;
					Game.activeCell.ready = true;
					// Compares the marker character at position 2. A different marker makes the
					// active cell slide out and reopen on index.
					if (Game.getString(index).charAt(2) != Game.getString(Game.activeCell.currentIndex).charAt(2))
					{
						Game.activeCell.setPending(index);
						Game.refresh();
						return;
					}
					Game.activeCell.setIndex(index);
					return;
				}
				// A '#' string whose character 1 is not '0' goes to the follower. The follower is
				// created on first need with no sprite and the same range and delay.
				if (Game.getString(index).startsWith("#"))
				{
				    if (Game.getString(index).charAt(1) != '0')
				    {
						ready = false;
						if (this.next == null)
						{
						    this.next = new Cell();
						    this.next.begin(null, renderer, large, index, limit, delay);
						    return;
						}
						this.next.ready = true;
						if (Game.getString(index).charAt(2) != Game.getString(index - 1).charAt(2))
						{
						    this.next.setPending(index);
						    Game.refresh();
							System.out.println("::::::::::::::::::::::::::: Bm_TopOffset " + 0);
							skipDraw = true;
							return;
						}
						this.next.setIndex(index);
						return;
				    }
				    // Character 1 of '0' gives control back to this cell and makes the follower
				    // not ready.
				    if (this.next != null)
				    {
						ready = true;
						this.next.ready = false;
				    }
				    // A change of marker closes this panel and reopens it at index through
				    // pending.
				    if (Game.getString(index).charAt(2) != Game.getString(index - 1).charAt(2))
				    {
						ready = true;
						setPending(index);
						return;
				    }
				}
				// Otherwise moves to the next string and restarts paging.
				currentIndex++;
				firstLine = 0;
				timer = 0;
				wrapped = renderer.wrapText(getText(), 558, 0);
		    }
		}
    }

    public final int getDelay()
    {
		return delay;
    }
}
