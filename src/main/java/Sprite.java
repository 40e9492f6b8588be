import javax.microedition.lcdui.Graphics;

/**
 * Sprite is a game object with a fixed-point position (8 fractional bits), velocity and
 * acceleration, a facing kept as both an angle (counter) and an eight-way direction, and collision
 * rectangles taken from the current animation frame or from its params. Factory methods build
 * parameter records and pass them through fromData, which registers the sprite with Game. Each
 * tick, applyVelocity moves the sprite and updateAnimation refreshes one rectangle per call. Those
 * rectangles drive overlap checks such as processCommand's stage switch. destroy only marks a
 * sprite with flag 0x8000 and sets Game.spritesRemoved, so removal from the game happens later.
 */
class Sprite {

    public final void snapToSprite(Sprite sprite) {
        // A null target leaves both angle and direction unchanged.
        if (sprite == null)
            return;
        faceTarget(sprite.posX, sprite.posY);
    }

    /**
     * The facing index is reduced to 0..7, except for kind 16, where each direction covers five
     * indices. The angle is then set 16 units before that direction's 32-unit sector. For example,
     * 3 gives direction 3 and counter 80. This does not use the 8 - d mirroring of faceTarget, so
     * the counter set here does not round-trip through setDirectionFromAngle.
     */
    private void setFacingIndex(int numFacings) {
        if (numFacings < 0)
            return;
        if (kind == 16) {
            direction = numFacings / 5;
        } else {
            direction = numFacings % 8;
        }
        counter = (direction << 5) - 16;
    }

    public final void faceTarget(int x, int y) {
        // counter takes the angle from this sprite to the point, on a circle that the rest of the
        // class treats as 256 units.
        counter = Game.angleOf(x - posX, y - posY);
        // Adding 16 before dividing by 32 rounds to the nearest 45-degree sector. For example,
        // counter 64 gives 80/32 = 2, which is mirrored to 6. Counter 250 gives 266/32 = 8, and 8
        // - 8 wraps it back to 0.
        direction = (counter + 16) / 32;
        if (direction != 0)
            direction = 8 - direction;
    }

    /**
     * Does the same rounding and mirroring as faceTarget, but on a given angle and without
     * changing counter.
     */
    private void setDirectionFromAngle(int angle) {
        direction = (angle + 16) / 32;
        if (direction != 0)
            direction = 8 - direction;
    }

    public final boolean isFacing(Sprite sprite) {
        // Returns true when the bearing to the other sprite is within 16 units of counter on
        // either side. The diff > 240 test covers wrap-around. For example, counter 250 and a
        // bearing of 5 give diff = 245, which counts as within.
        int bearing = Game.angleOf(sprite.posX - posX, sprite.posY - posY);
        int diff = Game.abs(bearing - counter);
        if ((diff < 16 || diff > 240) == false)
            return false;
        else
            return true;
    }

    public final boolean isRoughlyFacing(Sprite sprite) {
        // Same test as isFacing, with a 64-unit half-width, which is a quarter circle on
        // each side. Counter 0 and a bearing of 200 give diff = 200 > 192, so the result is true.
        int bearing = Game.angleOf(sprite.posX - posX, sprite.posY - posY);
        int diff = Game.abs(bearing - counter);
        if ((diff < Game.QUARTER_TURN || diff > Game.THREE_QUARTER_TURN) == false)
            return false;
        else
            return true;
    }

    /**
     * Inverse of faceTarget's mapping. Direction 2 mirrors to 6 and gives counter 192, and
     * faceTarget turns 192 back into (208/32) = 6, mirrored to 2.
     */
    public final void setAngleFromDirection(int dir) {
        int mirrored = dir;
        if (mirrored != 0)
            mirrored = 8 - mirrored;
        counter = mirrored << 5;
    }

    static int angleToDirection(int angle) {
        // Java's % keeps the sign, so a negative angle leaves a negative sector that matches no
        // case and returns -1.
        angle %= Game.FULL_TURN;
        // There are 16 sectors of 16 units, taken in pairs so that each direction spans 32 units
        // centred on its multiple of 32. Sectors 15 and 0 both give 0. For example, angle 20 is
        // sector 1 and gives direction 7.
        switch ((angle) / 16) {
            case 0:
            case 15:
                return 0;

            case 1:
            case 2:
                return 7;

            case 3:
            case 4:
                return 6;

            case 5:
            case 6:
                return 5;

            case 7:
            case 8:
                return 4;

            case 9:
            case 10:
                return 3;

            case 11:
            case 12:
                return 2;

            case 13:
            case 14:
                return 1;
        }
        return -1;
    }

    public final void setDirection(int angle) {
        // Can store -1 in direction when given a negative angle.
        direction = angleToDirection(angle);
    }

    /**
     * Coordinates are fixed-point world units. >> 8 gives pixels, and / 30 gives 30-pixel tiles.
     * The walk takes as many equal steps as the tile span along the longer axis. For example,
     * start tile x 0 and end tile x 3 on the same row give 4 steps of dx / 4 each. The start tile
     * is never tested. Each stepped tile is tested, including the end tile, and the loop exits
     * once the dominant-axis tile equals the end tile. If the start and end share that tile, the
     * result is true at once. useTile chooses isOpenCell over isPassableAt.
     */
    public final boolean isPathClear(boolean useTile, int x1, int y1, int x2, int y2) {
        int curX = x1;
        int curY = y1;
        int startTileX = ((curX >> 8) / Game.TILE);
        int startTileY = ((curY >> 8) / Game.TILE);
        int curTileX = startTileX;
        int curTileY = startTileY;
        int endTileX = ((x2 >> 8) / Game.TILE);
        int endTileY = ((y2 >> 8) / Game.TILE);
        int dx = x2 - x1;
        int dy = y2 - y1;
        int spanX = (Game.abs(endTileX - startTileX)) + 1;
        int spanY = (Game.abs(endTileY - startTileY)) + 1;
        boolean alongX = spanX >= spanY;
        int steps = alongX ? spanX : spanY;
        int stepX = dx / steps;
        int stepY = dy / steps;
        do {
            if (alongX ? curTileX == endTileX : curTileY == endTileY)
                break;
            curX += stepX;
            curY += stepY;
            curTileX = ((curX >> 8) / Game.TILE);
            curTileY = ((curY >> 8) / Game.TILE);
            boolean clear;
            if (useTile)
                clear = isOpenCell(curTileX, curTileY);
            else
                clear = isPassableAt(curTileX, curTileY);
            if (!clear)
                return false;
        } while (true);
        return true;
    }

    public static Sprite createProjectile(int x, int y, int ownerId, int targetId, int damage, int vx, int vy) {
        // Slots 0 and 1 hold the type (99) and -1. Slots 2-3 hold the position converted to whole
        // pixels. Slots 4-8 hold owner, target, damage and velocity, each truncated to short.
        short params[] = new short[9];
        params[0] = 99;
        params[1] = -1;
        params[2] = (short) (x >> 8);
        params[3] = (short) (y >> 8);
        params[4] = (short) ownerId;
        params[5] = (short) targetId;
        params[6] = (short) damage;
        params[7] = (short) vx;
        params[8] = (short) vy;
        Sprite sprite = fromData(99, params);
        // Bits 0x14000 are added through setFlag after fromData has already registered the sprite.
        sprite.setFlag(0x14000);
        return sprite;
    }

    public static Sprite createSprite(int x, int y, int type) {
        // Uses owner id 99 and level 0.
        return createPlayerSprite(x, y, type, 99, 0);
    }

    public static Sprite createPlayerSprite(int x, int y, int type, int ownerId, int level) {
        // Only one sprite of this form exists at a time. Creating a new one destroys the previous
        // one, which marks it for removal.
        if (cachedSprite != null) {
            cachedSprite.destroy();
            cachedSprite = null;
        }
        // Starts from a projectile record, then overwrites params 4-7 with the raw x, y, type and
        // level. Slot 7 briefly held ownerId as the velocity argument before level replaces it.
        // Unlike the projectile setup, flags is replaced outright, not ORed.
        Sprite sprite = createProjectile(0, 0, -1, -1, 0, ownerId, -1);
        sprite.params[4] = x;
        sprite.params[5] = y;
        sprite.params[6] = type;
        sprite.params[7] = level;
        sprite.flags = 0x14008;
        sprite.actorId = 5000;
        sprite.kind = 154;
        cachedSprite = sprite;
        return sprite;
    }

    public static Sprite createSelector() {
        // The selector is a projectile record with owner 0 and 98 in the velocity slot. Its flags
        // get bit 8 ORed on top of the projectile's. It is not cached, so several can coexist.
        Sprite sprite = createProjectile(0, 0, 0, -1, 0, 98, -1);
        sprite.flags |= 8;
        sprite.actorId = 5001;
        return sprite;
    }

    private static Sprite createAnimatedSprite(int x, int y, int vx, int vy, int vz, int type) {
        // A 14-slot record of type 5. Slots 4-6 are the fixed values 1, 9 and 4. Slot 7 takes vy,
        // slots 8-11 are -1, and slots 12-13 stay 0. The sprite then starts animation 9 with mode
        // 1.
        short params[] = new short[14];
        params[0] = 5;
        params[1] = -1;
        params[2] = (short) (x >> 8);
        params[3] = (short) (y >> 8);
        params[4] = 1;
        params[5] = 9;
        params[6] = 4;
        params[7] = (short) vy;
        params[8] = -1;
        params[9] = -1;
        params[10] = -1;
        params[11] = -1;
        Sprite sprite = fromData(5, params);
        sprite.setAnimation(9, 1);
        return sprite;
    }

    private void processCommand() {
        // The bounds are refreshed from the current frame first, so the overlap test below uses
        // this tick's position.
        updateAnimation(3);
        // While the player's attack rectangle touches this sprite, params[0] selects a push of
        // magnitude PlayerUnit.moveSpeed along one axis, with all other motion zeroed. 5
        // pushes toward negative y, 6 toward positive y, 7 toward negative x and 8 toward positive
        // x. Other values only record the destination and change state.
        if (Game.intersects(player.attackRect, bounds)) {
            switch (params[0]) {
                case 5:
                    player.direction = 2;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velY -= PlayerUnit.moveSpeed;
                    player.accelY = 0;
                    break;

                case 6:
                    player.direction = 6;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velY += PlayerUnit.moveSpeed;
                    player.accelY = 0;
                    break;

                case 7:
                    player.direction = 4;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velX -= PlayerUnit.moveSpeed;
                    player.accelY = 0;
                    break;

                case 8:
                    player.direction = 0;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velX += PlayerUnit.moveSpeed;
                    player.accelY = 0;
                    break;
            }
            player.lastState = params[1];
            player.setState(10);
        } else if (player.isState(10) && player.isAnimationFinished()) {
            Game.refresh();
            player.velX = 0;
            player.accelX = 0;
            player.velY = 0;
            player.accelY = 0;
            player.setState(1);
            // A negative params[1] ends the transition without loading anything. Otherwise the old
            // cell is reset and its sprites cleared before the new one is created, so the two
            // cells never hold sprites at the same time.
            if (params[1] >= 0) {
                if (Game.activeCell != null) {
                    Game.activeCell.reset();
                    Cell.clearSprites();
                    Game.activeCell = null;
                }
                Game.activeCell = new Cell();
                Game.activeCell.begin(null, Game.sheets[1], false, params[1], params[1], 0);
            }
        }
    }

    /**
     * Acceleration is added to velocity, then velocity to position. For example, unscaled with
     * accelX 4 and velX 10, velX becomes 14 and posX grows by 14. With a scale factor of 2, velX
     * grows by 2 and posX by velX / 2 each. Only the unscaled path resolves collisions.
     */
    final void applyVelocity() {
        if (Game.isSlowMotion()) {
            velX += accelX / Game.slowMotionFactor();
            velY += accelY / Game.slowMotionFactor();
            posX += velX / Game.slowMotionFactor();
            posY += velY / Game.slowMotionFactor();
        } else {
            velX += accelX;
            velY += accelY;
            posX += velX;
            posY += velY;
            resolveCollisions();
        }
        // Acceleration is cleared after every step, so it acts as a one-tick impulse that callers
        // must set again each tick.
        accelX = 0;
        accelY = 0;
    }

    /**
     * Moves the position directly, using the first two arguments as extra offsets on top of dx and
     * dy. velX and velY are left unchanged and no collisions are resolved. For example, unscaled
     * with dx = 256 and accX = 0, posX moves exactly one pixel.
     */
    private void moveBy(int accX, int accY, int dx, int dy) {
        if (Game.isSlowMotion()) {
            int newVelX = dx + accX / Game.slowMotionFactor();
            int newVelY = dy + accY / Game.slowMotionFactor();
            int newPosX = posX + newVelX / Game.slowMotionFactor();
            int newPosY = posY + newVelY / Game.slowMotionFactor();
            posX = newPosX;
            posY = newPosY;
        } else {
            int newVelX = dx + accX;
            int newVelY = dy + accY;
            int newPosX = posX + newVelX;
            int newPosY = posY + newVelY;
            posX = newPosX;
            posY = newPosY;
        }
    }


    final void destroy() {
        // Destruction cascades: kind 11 destroys its target and kind 20 destroys its neighbor, and
        // both clear the link afterwards. A kind 103 sprite that the game is tracking gives up
        // that role and restores the saved game mode.
        if (kind == 11) {
            if (target != null) {
                target.destroy();
                target = null;
            }
        } else if (kind == 20) {
            if (neighbor != null) {
                neighbor.destroy();
                neighbor = null;
            }
        } else if (kind == 103 && Game.trackedSprite == this) {
            Game.trackedSprite = null;
            Game.setMode(Game.savedMode);
        }
        markChildBusy();
        releaseChild();
        // Bit 0x8000 is the deferred-removal mark. The sprite stays in place until Game acts on
        // spritesRemoved.
        flags |= 0x8000;
        Game.spritesRemoved = true;
    }

    final void releaseResources() {
        // Releases what the sprite holds without marking it for removal, unlike destroy. If the
        // game is tracking this sprite, the same mode restore runs.
        animation = null;
        if (Game.trackedSprite != null) {
            if (Game.trackedSprite == this) {
                Game.trackedSprite = null;
                Game.setMode(Game.savedMode);
            }
        }
        if (auraEffect != null) {
            auraEffect.reset();
            auraEffect = null;
        }
    }

    final void updateScreenPosition() {
        // Converts fixed-point world coordinates to pixels relative to the layer-2 camera. The y
        // value includes bodyHeight, so the drawing anchor is offset vertically from posY.
        screenX = (posX >> 8) - Animation.cameraX(2);
        screenY = ((posY + bodyHeight) >> 8) - Animation.cameraY(2);
        if (level >= 120) {
            int zoom = 0;
            if (zoom > 0 && zoom != 100) {
                this.screenX = 400 - ((400 - this.screenX) * zoom) / 100;
                this.screenY = 240 - ((240 - this.screenY) * zoom) / 100;
            }
        }
    }

    final void syncFromScreen() {
        // Uses the inverse camera mapping, which has no bodyHeight term, so posY is set straight
        // from the screen y.
        int[] pos = screenToWorld(screenX, screenY);
        posX = pos[0];
        posY = pos[1];
    }

    static int[] screenToWorld(int x, int y) {
        int coords[] = new int[2];
        // For example, screen (10, 20) with the camera at (100, 50) gives (110 << 8, 70 << 8) =
        // (28160, 17920).
        coords[0] = (x + Animation.cameraX(2)) << 8;
        coords[1] = (y + Animation.cameraY(2)) << 8;
        return coords;
    }

    /**
     * Creates a Sprite from parsed map data; type 0 creates the PlayerUnit.
     */
    public static Sprite fromData(int type, short data[]) {
        if (type == 0) {
            // The player is registered with Game before its extras are built. When flag 0x200 is
            // clear, it also gets a walk marker and an owner unit.
            PlayerUnit player = new PlayerUnit();
            ((Sprite) player).setTypeAndData(type, data);
            Game.addSprite(player);
            if ((player.flags & 0x200) == 0) {
                // The marker has kind 151 and level -1 and plays clip 0 of animation set 10 with
                // count -1. It is not passed to Game.addSprite and is reachable only through
                // player.walkMarker.
                Sprite walkTarget = new Sprite();
                walkTarget.params = new int[2];
                walkTarget.kind = 151;
                walkTarget.flags |= 0x14000;
                walkTarget.level = -1;
                walkTarget.animation = new Animation(Game.sheets[10], 0, 0);
                walkTarget.animation.play(0, -1);
                player.walkMarker = walkTarget;
                player.owner = createUnit(0, 0, 0, 0, 0xffffff);
            }
            return player;
        }
        Sprite sprite = new Sprite();
        sprite.setTypeAndData(type, data);
        Game.addSprite(sprite);
        return sprite;
    }


    final void updateAnimation(int mode) {
        // A sprite with animation data, other than kinds 3 and 14, takes its rectangles from the
        // current frame. All others use the fixed-size rules after this block. mode chooses which
        // rectangle to refresh: 3 bounds, 1 box, 0 attackRect, 2 damageBox.
        if (animation != null && animation.font != null && kind != 3 && kind != 14) {
            // An out-of-range clip index resets the sprite to clip 0 with mode 1 and skips the
            // rectangle update for this call.
            if (animation.currentAnimation() >= animation.font.animationCount()) {
                new StringBuffer().append("Wrong Anim(type,uniID,Anim):").append(kind).append(",").append(actorId).append(",").append(getCurrentAnimId());
                setAnimation(0, 1);
                return;
            }
            // offset of the current frame, mirrored along with the sprite
            if (getCurrentAnimId() >= 0 && getClampedFrame() >= 0) {
                int frame = animation.font.frameStarts[getCurrentAnimId()] + getClampedFrame();
                // drawOffsetX and drawOffsetY hold the frame's drawing offset in fixed point.
                // fillFrameBox adds them to frame boxes, so a mirrored sprite gets mirrored offsets.
                drawOffsetX = animation.font.frameOffsetX(frame) << 8;
                if ((flags & 1) != 0)
                    drawOffsetX = -drawOffsetX;
                drawOffsetY = animation.font.frameOffsetY(frame) << 8;
                if ((flags & 2) != 0)
                    drawOffsetY = -drawOffsetY;
            }
            int animID = getCurrentAnimId();
            int animFrame = getFrameIndex();
            int animFrameCount = getFrameCount();
            switch (mode) {
            case 3:
                // Each rectangle is allocated on first use and cleared and reused afterwards. An
                // invalid frame therefore leaves a cleared rectangle, not stale coordinates.
                if (bounds == null)
                    bounds = new int[4];
                else
                    Game.clearRect(bounds);
                break;

            case 1:
                if (box == null)
                    box = new int[4];
                else
                    Game.clearRect(box);
                break;

            case 0:
                if (attackRect == null)
                    attackRect = new int[4];
                else
                    Game.clearRect(attackRect);
                break;

            case 2:
                if (damageBox == null)
                    damageBox = new int[4];
                else
                    Game.clearRect(damageBox);
                break;

            default:
                return;
            }
            // A frame outside 0..count-1 stops here, after the rectangle has been cleared.
            if (animID < 0 || animFrame < 0 || animFrame > animFrameCount - 1)
                return;
            int frameOffset = animation.font.frameIndex(animID, animFrame);
            switch (mode) {
            default:
                break;

            case 3:
                // The frame bounds come back in pixels relative to the sprite. The position is
                // added in pixels, then all four values are scaled back to fixed point as [left,
                // top, right, bottom].
                animation.font.getBounds(bounds, animID, animFrame, 0, 0, flags & 1);
                bounds[0] += posX >> 8;
                bounds[1] += posY >> 8;
                bounds[2] += posX >> 8;
                bounds[3] += posY >> 8;
                bounds[0] = bounds[0] << 8;
                bounds[1] = bounds[1] << 8;
                bounds[2] = bounds[2] << 8;
                bounds[3] = bounds[3] << 8;
                break;

            case 1:
                // Kinds 25 and 13 ignore the animation for their box. params 2-3 give the pixel
                // offset and params 4-5 the size, so offset (-5, -10) with size (10, 20) spans 10
                // by 20 pixels around the position.
                if (kind == 25) {
                    box[0] = posX + (params[2] << 8);
                    box[1] = posY + (params[3] << 8);
                    box[2] = box[0] + (params[4] << 8);
                    box[3] = box[1] + (params[5] << 8);
                    return;
                }
                if (kind == 13) {
                    box[0] = posX + (params[2] << 8);
                    box[1] = posY + (params[3] << 8);
                    box[2] = box[0] + (params[4] << 8);
                    box[3] = box[1] + (params[5] << 8);
                    return;
                }
                // Frame box 1 exists only when the frame has more than one box. Otherwise the
                // cleared box is kept.
                if (animation.font.boxCount(frameOffset) > 1)
                    fillFrameBox(animID, animFrame, 1, box, flags & 7);
                break;

            case 0:
                // The listed kinds always get an attack rectangle, even when the frame has no
                // boxes, because fillFrameBox gives them a fixed size.
                if (animation.font.boxCount(frameOffset) > 0 || kind == 1 || kind == 0 || kind == 4 || kind == 23 || kind == 32 || kind == 33)
                    fillFrameBox(animID, animFrame, 0, attackRect, flags & 7);
                // Kind 27 then overwrites that rectangle with the params 17-20 offset and size.
                if (kind == 27) {
                    attackRect[0] = posX + (params[17] << 8);
                    attackRect[1] = posY + (params[18] << 8);
                    attackRect[2] = attackRect[0] + (params[19] << 8);
                    attackRect[3] = attackRect[1] + (params[20] << 8);
                    return;
                }
                break;

            case 2:
                // Frame box 2 is used only when the frame has at least three boxes.
                if (animation.font.boxCount(frameOffset) > 2)
                    fillFrameBox(animID, animFrame, 2, damageBox, flags & 7);
                break;
            }
            return;
        }
        // Sprites without frame data use fixed-size bounds from their params. The param slots that
        // hold width and height depend on kind. Kind 102 is a fixed 30-pixel square centred on its
        // position.
        if (kind == 100) {
            if (bounds == null)
                bounds = new int[4];
            else
                Game.clearRect(bounds);
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[1] << 8);
            bounds[3] = posY + (params[2] << 8);
        }
        if (kind == 19 || kind == 22) {
            if (bounds == null)
                bounds = new int[4];
            else
                Game.clearRect(bounds);
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[0] << 8);
            bounds[3] = posY + (params[1] << 8);
            return;
        }
        if (kind == 102) {
            if (bounds == null)
                bounds = new int[4];
            else
                Game.clearRect(bounds);
            bounds[0] = posX - (15 << 8);
            bounds[1] = posY - (15 << 8);
            bounds[2] = bounds[0] + (30 << 8);
            bounds[3] = bounds[1] + (30 << 8);
            return;
        } else if (kind == 3) {
            if (bounds == null)
                bounds = new int[4];
            else
                Game.clearRect(bounds);
            bounds[0] = posX + (params[8] << 8);
            bounds[1] = posY + (params[9] << 8);
            bounds[2] = bounds[0] + (params[1] << 8);
            bounds[3] = bounds[1] + (params[2] << 8);
            return;
        } else if (kind == 103) {
            if (bounds == null)
                bounds = new int[4];
            else
                Game.clearRect(bounds);
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[2] << 8);
            bounds[3] = posY + (params[3] << 8);
            return;
        } else if (kind == 104) {
            if (bounds == null)
                bounds = new int[4];
            else
                Game.clearRect(bounds);
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[2] << 8);
            bounds[3] = posY + (params[3] << 8);
            return;
        } else if (kind == 198) {
            if (bounds == null)
                bounds = new int[4];
            else
                Game.clearRect(bounds);
            bounds[0] = posX;
            bounds[1] = posY;
            bounds[2] = posX + (params[0] << 8);
            bounds[3] = posY + (params[1] << 8);
        }
    }

    private void fillFrameBox(int animID, int animFrame, int clipId, int outBox[], int flags) {
        // getBox returns an x, y offset and a width and height, since the right and bottom edges
        // are formed below by adding the offset. Kind 0 skips the frame lookup for box 0, and its
        // fixed box below replaces it anyway.
        if (kind != 0 || clipId != 0) {
            animation.font.getBox(animID, animFrame, clipId, outBox, flags & 7);
            outBox[0] += drawOffsetX >> 8;
            outBox[1] += drawOffsetY >> 8;
        }
        if (clipId == 0)
            if (kind == 27 || kind == 0 || kind == 1 || kind == 4 || kind == 23 || kind == 32 || kind == 33) {
                outBox[0] = -13;
                outBox[1] = -7;
                outBox[2] = 26;
                outBox[3] = 15;
                outBox[0] += posX >> 8;
                outBox[1] += posY >> 8;
                outBox[2] += outBox[0];
                outBox[3] += outBox[1];
            } else {
                outBox[0] += posX >> 8;
                outBox[1] += posY >> 8;
                outBox[2] += outBox[0];
                outBox[3] += outBox[1];
            }
        else {
            outBox[0] += posX >> 8;
            outBox[1] += posY >> 8;
            outBox[2] += outBox[0];
            outBox[3] += outBox[1];
        }
        // The box becomes [left, top, right, bottom] in fixed point, matching the other
        // rectangles.
        outBox[0] = outBox[0] << 8;
        outBox[1] = outBox[1] << 8;
        outBox[2] = outBox[2] << 8;
        outBox[3] = outBox[3] << 8;
    }

    final void setAnimation(int i, int j) {
        // animLoops records the last loop count (play mode). A sprite last played with mode -1 that is asked to
        // play its current clip with another mode plays -1 with mode 1 first.
        for (Sprite sprite = this; ; sprite = sprite.neighbor) {
            if (sprite.animLoops == -1 && j != -1) {
                if (i == sprite.getCurrentAnimId())
                    sprite.animation.play(-1, 1);
            }
            // For the active unit, params[30] == 1 selects the alternate clip set, offset by 128.
            if (sprite == focusSprite && sprite.params[30] == 1)
                sprite.animation.play(i + 128, j);
            else
                sprite.animation.play(i, j);
            sprite.animLoops = j;
            // The loop continues only for the active unit with a neighbor, so at most the unit and
            // its neighbor are updated.
            if (sprite != focusSprite || sprite.neighbor == null)
                break;
            // the linked sprite plays the same animation in its default mode
            j = -1;
        }
    }

    final boolean isAnimationFinished() {
        // Finished either because a mode-1 clip reports completion, or because any valid clip has
        // no frames left.
        return (animLoops == 1 && animation.isDone()) || (animation.currentAnimation() >= 0 && animation.framesLeft() <= 0);
    }

    final int getCurrentAnimId() {
        if (animation == null || animation.font == null)
            return -1;
        else
            return animation.currentAnimation();
    }

    private int getFrameIndex() {
        if (animation == null || animation.font == null)
            return -1;
        else
            return animation.currentFrame();
    }

    private int getFrameCount() {
        if (animation == null || animation.font == null)
            return 0;
        else
            return animation.frameCount();
    }

    private int getClampedFrame() {
        int frame = getFrameIndex();
        // Clamps to the last frame. An animation with zero frames yields -1, which updateAnimation
        // treats as no frame.
        if (frame >= getFrameCount())
            return getFrameCount() - 1;
        else
            return frame;
    }

    final void syncFlipFlags() {
        if (animation == null)
            return;
        // Copies only bit 0, the horizontal mirror, into the animation. Masking with -2 clears
        // just that bit.
        if ((flags & 1) != 0)
            animation.transform |= 1;
        else if ((flags & 1) == 0)
            animation.transform &= -2;
    }

    int state = 0;
    private int flags2 = 0;
    static PlayerUnit player;
    static Sprite focusSprite;
    Sprite left;
    Sprite nextActor;
    Sprite target;
    public Sprite neighbor;
    Sprite mount;
    static Sprite focus;
    static Sprite attackTarget;
    static Sprite fallbackTarget;
    static Sprite currentUnit;
    static Sprite lastAreaActor;
    static Sprite lastActiveUnit;
    Point route;
    static boolean enabled = true;
    int kind;
    int posX;
    int posY;
    private int bodyHeight;
    private int baseX;
    private int baseY;
    private int animId;
    private int hitPoints;
    int velX;
    int velY;
    private int flagBits;
    int accelX;
    int accelY;
    int screenX;
    int screenY;
    int direction = 0;
    /**
     * The facing angle used by faceTarget and the range tests, on the 256-unit circle that
     * angleToDirection reduces to.
     */
    int counter = 0;
    /**
     * Bit 0 mirrors horizontally and bit 1 vertically, for frame offsets and boxes. Bit 0x8000
     * marks the sprite for removal.
     */
    int flags;
    int[] params;
    /**
     * Collision rectangles are [left, top, right, bottom] in fixed-point world units. They are
     * allocated lazily and reused by updateAnimation.
     */
    int bounds[] = null;
    int attackRect[] = null;
    int box[] = null;
    int damageBox[] = null;
    static int grid[][][][];
    int frameData[][][];
    int offset[] = null;
    int level;
    Animation animation;
    int actorId = -1;
    private int drawOffsetX;
    private int drawOffsetY;
    private int cache[] = null;
    ScriptRunner effect;
    Cell auraEffect;
    Action currentOrder;
    Action animation2;
    Animation shadowSprite;
    Animation overlayAnim;
    public int sidestepDir = -1;
    /**
     * The single sprite kept by createPlayerSprite, which is destroyed when the next one is made.
     */
    private static Sprite cachedSprite;
    public Sprite owner;
    int health = 0;
    private int values[];
    private Sprite linkedSprites[];
    private int linkCount;
    /**
     * The last play mode passed to setAnimation. -1 also means no mode has been set yet.
     */
    int animLoops = -1;
    int lastState = -1;
    private boolean gatesPassable = false;
    private int attackCounter;
    private int blockedDirX = -1;
    private int blockedDirY = -1;
    private static int activeCount = 0;
    private static int frameStepTable[] = {1, 2, 3};
    static Sprite controller;
    int waypoints[];
    private static boolean paused = false;
    private static boolean departSignalled = false;
    private static int defaultRadius = 15;
    private static int departCountdown = 15;
    private static int speedHistory[] = {0, 0, 0};
    private static int speedHistoryIndex = 0;
    public static boolean tramLeftStop = true;
    private static boolean attackSoundPlayed = false;
    private int levelParam[];

/**
 * Game actor that keeps a position with 8 fractional bits, velocity, acceleration, flags and
 * animation, and runs actions that depend on its kind. Dropping the fraction and dividing by 30
 * gives a tile index. Movement checks run stepMove → stepBoth → stepPhase → tryDirection. Each
 * axis is probed by moving the actor, sampling nearby tiles into cache and testing the leading
 * edge, and then the position is put back. When only one axis is blocked, stepPhase looks for a
 * gap and stores a sidestep direction in sidestepDir, which advanceTarget applies. The static player
 * and grid are shared by every instance.
 */
	private int savedState = 0;
	private int resumeAnim;

	/**
	 * With faceFromAnim set, the facing is first taken from the current animation id. Motion state then
	 * goes back to base, the script runner is released, and animId is reapplied when animation
	 * data is present.
	 */
	private void resetMotion(boolean faceFromAnim) {
		if (faceFromAnim) {
			setFacingIndex(getCurrentAnimId());
		}
		savedState = 0;
		state = 0;
		posX = baseX;
		posY = baseY;
		if (effect != null) {
			effect.release();
			effect = null;
		}
		if (animation != null && animation.font != null) {
			setAnimation(animId, -1);
		}
	}

	/**
	 * Action 0 resets motion first. The old state goes to savedState and i becomes state only if
	 * no early return happens.
	 */
	final void performAction(int i) {
		if (i == 0) {
			resetMotion(false);
		}
		switch (kind) {
		case 0:
			// The player kind clears interactMode for every action except 18.
			if (i == 18) {
				Game.interactMode = true;
			} else {
				Game.interactMode = false;
			}
			switch (i) {
			case 1:
				if (player.enraged) {
					Game.enrageTriggered = true;
					clearMovement();
					posX = target.posX;
					posY = target.posY;
				}
				player.resetCharge();
				player.enterState(i);
				break;
			case 9:
			case 21:
			case 25:
				// Actions 9, 21 and 25 leave state unchanged when the player has no destination or
				// the path to it is not clear.
				if (player.walkDestX == -1 || player.walkDestY == -1) {
					return;
				}
				if (!isPathClear(true, posX, posY, player.walkDestX, player.walkDestY)) {
					return;
				}
				player.faceTarget(player.walkDestX, player.walkDestY);
				player.flags |= 0x10000;
				player.enterState(i);
				break;
			case 18:
				player.followTarget();
				break;
			default:
				player.enterState(i);
				break;
			}
			break;

		// Actions 1 to 5 choose a variant inside the current group of five animation ids. Example:
		// anim 7 with action 3 gives 7/5*5+2 = 7. Actions 1 and 2 pass -1 and the rest pass 1.
		case 9:
			switch (i) {
			case 1:
				setAnimation(getCurrentAnimId() / 5 * 5, -1);
				break;

			case 2:
				setAnimation(getCurrentAnimId() / 5 * 5 + 1, -1);
				break;

			case 3:
				setAnimation(getCurrentAnimId() / 5 * 5 + 2, 1);
				break;

			case 4:
				setAnimation(getCurrentAnimId() / 5 * 5 + 3, 1);
				break;

			case 5:
				setAnimation(getCurrentAnimId() / 5 * 5 + 4, 1);
				break;

			default:
				break;
			}
			break;

		// Same pattern with groups of seven: action n selects offset n-1, and only action 1 passes
		// -1.
		case 18:
			switch (i) {
			case 1:
				setAnimation(getCurrentAnimId() / 7 * 7, -1);
				break;

			case 2:
				setAnimation(getCurrentAnimId() / 7 * 7 + 1, 1);
				break;

			case 3:
				setAnimation(getCurrentAnimId() / 7 * 7 + 2, 1);
				break;

			case 4:
				setAnimation(getCurrentAnimId() / 7 * 7 + 3, 1);
				break;

			case 5:
				setAnimation(getCurrentAnimId() / 7 * 7 + 4, 1);
				break;

			case 6:
				setAnimation(getCurrentAnimId() / 7 * 7 + 5, 1);
				break;

			case 7:
				setAnimation(getCurrentAnimId() / 7 * 7 + 6, 1);
				break;

			default:
				break;
			}
			break;

		case 32:
			switch (i) {
			case 2:
				Game.triggerEvent(39);
				break;
			}
			break;

		case 33:
			switch (i) {
			case 2:
				Game.triggerEvent(39);
				break;
			}
			break;

		default:
			break;
		}
		savedState = state;
		state = i;
	}

	final boolean isState(int i) {
		if (state == i) {
			return true;
		}
		return false;
	}

	/**
	 * Converts positions to tile indices, e.g. posX 7680 gives 7680>>8 = 30, /30 = 1. Layout of
	 * cache: 0 and 2 are the left and right edges on the centre row, 1 and 3 the top and bottom
	 * edges on the centre column, 4 to 7 the corners top-left, top-right, bottom-left,
	 * bottom-right, 8 the centre, and 9 to 12 the tiles above, left, right and below it.
	 * attackRect is read as left, top, right, bottom.
	 */
	private void refreshCache() {
		updateAnimation(0);
		int tileX = (posX >> 8) / Game.TILE;
		int tileY = (posY >> 8) / Game.TILE;
		int topY = (attackRect[1] >> 8) / Game.TILE;
		int bottomY = (attackRect[3] >> 8) / Game.TILE;
		int leftX = (attackRect[0] >> 8) / Game.TILE;
		int rightX = (attackRect[2] >> 8) / Game.TILE;
		if (cache == null) {
			cache = new int[13];
		}
		cache[1] = Game.getTile(tileX, topY);
		cache[4] = Game.getTile(leftX, topY);
		cache[5] = Game.getTile(rightX, topY);
		cache[6] = Game.getTile(leftX, bottomY);
		cache[7] = Game.getTile(rightX, bottomY);
		cache[3] = Game.getTile(tileX, bottomY);
		cache[0] = Game.getTile(leftX, tileY);
		cache[2] = Game.getTile(rightX, tileY);
		cache[8] = Game.getTile(tileX, tileY);
		cache[10] = Game.getTile(tileX - 1, tileY);
		cache[11] = Game.getTile(tileX + 1, tileY);
		cache[9] = Game.getTile(tileX, tileY - 1);
		cache[12] = Game.getTile(tileX, tileY + 1);
	}

	/**
	 * Returns true when the cached tile is passable, meaning 0, 68, 1, 3, or 70/71 while gatesPassable is
	 * set. Otherwise it records i in lastState and returns false.
	 */
	private boolean checkCell(int i) {
		int tile;
		if ((tile = cache[i]) != 0 && tile != 68 && tile != 1 && tile != 3 && !isGatePassable(tile)) {
			lastState = i;
			return false;
		} else {
			lastState = -1;
			return true;
		}
	}

	/**
	 * Returns true only for tiles 70/71 during a probe that allows them. Callers then treat those
	 * tiles as passable.
	 */
	private boolean isGatePassable(int tile) {
		if (!gatesPassable)
			return false;
		if (tile != 70 && tile != 71)
			return false;
		return true;
	}

	/**
	 * Same test as checkCell but on an arbitrary tile, and lastState is left alone. It returns
	 * true when the tile is passable.
	 */
	private boolean isPassableAt(int tileX, int tileY) {
		int tile;
		if ((tile = Game.getTile(tileX, tileY)) != 0 && tile != 68 && tile != 1 && tile != 3 && !isGatePassable(tile))
			return false;
		else
			return true;
	}

	/**
	 * Like isPassableAt, except 70 and 71 always count as passable, whatever the instance state.
	 */
	public static boolean isOpenCell(int tileX, int tileY) {
		int tile;
		if ((tile = Game.getTile(tileX, tileY)) != 0 && tile != 68 && tile != 1 && tile != 3 && tile != 70 && tile != 71) {
			return false;
		} else {
			return true;
		}
	}

	private boolean isUnlocked() {
		if ((flags & 0x20) == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears bit 0x20. For some kinds it also clears bit 0x10 or sets bit 4. The && binds tighter,
	 * so the middle condition is kind 5 with params[0] 50.
	 */
	final void unlock() {
		if (isUnlocked()) {
			return;
		}
		flags &= -33;
		if (kind == 26 || kind == 5 && params[0] == 50 || kind == 32) {
			flags &= -17;
		}
		if (kind == 101 || kind == 21 || kind == 22 || kind == 103) {
			flags |= 4;
		}
	}

	/**
	 * Sets bit 0x20 and clears bit 4. If this actor holds the game's area reference it gives that
	 * up, resetting focus to the default, and it drops itself as the player's locked target.
	 */
	final void lock() {
		flags |= 0x20;
		flags &= -5;
		if (kind == 6) {
			setAnimation(2, -1);
		}
		if (Game.areaSprite != null && Game.areaSprite == this) {
			Game.areaSprite = null;
			Game.setFocus(Game.defaultFocus);
		}
		if (player.target == this) {
			player.target = null;
		}
	}

	/**
	 * A null actor, or one with flag 0x40000, returns true at once. Otherwise the result depends
	 * on kind. Kind 0 reads the player's health, not this actor's.
	 */
	static boolean isBlocked(Sprite sprite) {
		// Carries on only for a non-null sprite without flag 0x40000.
		if (!(sprite != null && !sprite.hasFlag(0x40000))) {
			return true;
		}

		if (sprite == null) {
			return true;
		}
		switch (sprite.kind) {
			case 0:
				if (player.health <= 0 && (player.isKnockedDown() || player.isDead())) {
					return true;
				}
				break;
			case 4:
			case 7:
			case 20:
			case 27:
			case 28:
			case 29:
			case 30:
			case 32:
				if (sprite.health <= 0) {
					return true;
				}
				break;
			case 5:
				if (sprite.state == 5 && sprite.getCurrentAnimId() % 3 == 2) {
					return true;
				}
				break;
			case 100:
				if (sprite.state == 1) {
					return true;
				}
				break;
			default:
				break;
		}

		return false;
	}

	/**
	 * Builds and caches, per data index, a table for each frame listing {partId, x, y} for every
	 * part whose type is 5. Frames with no such part stay null. Each frame's scratch row holds up
	 * to ten entries.
	 */
	static int[][][] getAttackTable(int i) {
		if (grid == null) {
			grid = new int[87][][][];
		}
		if (grid[i] != null) {
			return grid[i];
		}
		Font font;
		int parts[][][] = new int[(font = Game.sheets[i]).getFrameCount()][10][3];
		int counts[] = new int[parts.length];
		for (int frame = 0; frame < parts.length; frame++) {
			int partCount = font.getPartCount(frame);
			for (int p = 0; p < partCount; p++) {
				if (font.getPartType(font.getPartId(frame, p)) == 5) {
					int partId = font.getPartId(frame, p);
					parts[frame][counts[frame]][0] = partId;
					parts[frame][counts[frame]][1] = font.getPartX(frame, p);
					parts[frame][counts[frame]][2] = font.getPartY(frame, p);
					counts[frame]++;
				}
			}

		}

		// Trims each frame to its real count so callers can use .length.
		int table[][][] = new int[parts.length][][];
		for (int f = 0; f < table.length; f++) {
			if (counts[f] != 0) {
				table[f] = new int[counts[f]][];
				for (int n = 0; n < counts[f]; n++) {
					table[f][n] = parts[f][n];
				}

			}
		}

		grid[i] = table;
		return table;
	}

	/**
	 * Finds the entries for the current frame whose id equals partId, then sets offset to the frame
	 * offset plus the first match. Flip bit 1 negates x and bit 2 negates y. Example: frame offset
	 * 5, match 3 and bit 1 set give offset[0] = -8.
	 */
	public final void applyOffset(int partId) {
		if (offset == null) {
			offset = new int[2];
		}
		offset[0] = 0;
		offset[1] = 0;
		int[][][] dataA = frameData;
		int frameIdx = animation.currentFrame();
		int[] bound = null;
		if (dataA != null && dataA[frameIdx] != null) {
			int matchCount = 0;
			for (int k = 0; k < dataA[frameIdx].length; k++) {
				if (dataA[frameIdx][k][0] == partId) {
					matchCount++;
				}
			}
			bound = new int[matchCount * 2];
			int idx = 0;
			for (int k = 0; k < dataA[frameIdx].length; k++) {
				if (dataA[frameIdx][k][0] == partId) {
					bound[idx << 1] = dataA[frameIdx][k][1];
					bound[(idx << 1) + 1] = dataA[frameIdx][k][2];
					idx++;
				}
			}
		}
		// If there are no frame data or no row for this frame, offset stays 0,0. An empty match
		// list still applies the frame offset.
		if (bound == null) {
			return;
		}
		Font font;
		int offsetX = (font = animation.font).getFrameOffsetX(getCurrentAnimId(), getFrameIndex());
		int offsetY = font.getFrameOffsetY(getCurrentAnimId(), getFrameIndex());
		int flip = font.getFrameFlip(getCurrentAnimId(), getFrameIndex(), animation.transform);
		if ((flip & 1) != 0) {
			offset[0] -= offsetX;
		} else {
			offset[0] += offsetX;
		}
		if ((flip & 2) != 0) {
			offset[1] -= offsetY;
		} else {
			offset[1] += offsetY;
		}
		if (bound != null && bound.length > 0) {
			if ((flip & 1) != 0) {
				offset[0] -= bound[0];
			} else {
				offset[0] += bound[0];
			}
			if ((flip & 2) != 0) {
				offset[1] -= bound[1];
			} else {
				offset[1] += bound[1];
			}
		}
	}

	/**
	 * Follows the player's locked target, keeping its position in params[0..1]. Kind 29 gets a
	 * random vertical jitter. A locked target, or one of kind 11, is snapped to while animations
	 * 31/30 play. Otherwise the actor steps toward the target only if the target is not attacking
	 * and distanceSq exceeds 0x10000000, and snaps to it when either fails. With no locked target
	 * it sits on the player.
	 */
	private void trackTarget() {
		if (player.target != null) {
			params[0] = player.target.posX;
			params[1] = player.target.posY;
			if (player.target.kind == 29) {
				params[1] = player.target.posY + Game.randomRange(25);
			}
			if (player.target.isLocked() || player.target.kind == 11) {
				if (player.previousTarget != player.target) {
					setAnimation(31, 1);
				} else if (isAnimationFinished() && getCurrentAnimId() == 31) {
					setAnimation(30, -1);
				}
				posX = params[0];
				posY = params[1];
				return;
			} else {
				setAnimation(0, -1);
			}
			boolean farAway = !player.target.isAttacking()
					&& Game.distanceSq(params[0] - posX, params[1] - posY) > 0x10000000;
			if (farAway) {
				int angle = Game.angleOf(params[0] - posX, params[1] - posY);
				velX = Game.fromFixed(Game.cos(angle) << 14);
				velY = Game.fromFixed(Game.sin(angle) << 14);
				posX += velX;
				posY += velY;
			} else {
				posX = params[0];
				posY = params[1];
			}
		} else {
			posX = params[0] = player.posX;
			posY = params[1] = player.posY;
		}
	}

	/**
	 * True only when the player's locked target is kind 10 with params[5] 11 and current animation
	 * 9.
	 */
	static boolean checkTargetState() {
		if (player.target == null || player.target.kind != 10 || player.target.params[5] != 11
				|| player.target.getCurrentAnimId() != 9) {
			return false;
		}
		return true;
	}

	/**
	 * Any nonzero attackCounter counts as attacking. Begin sets 1 and also clears flagBits, end
	 * sets 3.
	 */
	final void beginAttack() {
		attackCounter = 1;
		flagBits = 0;
	}

	final void endAttack() {
		attackCounter = 3;
	}

	boolean isAttacking() {
		if (attackCounter != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Acts only when this actor is the player's locked target. The area comes from the sprite with
	 * id params[15], or game.areaSprite when none is found. The shifted X is kept inside the area
	 * shrunk by half this actor's width, and the shifted Y inside the area's top and bottom. A
	 * violation sets pos to the limit itself and zeroes that axis's speed and acceleration.
	 */
	private void clampToBounds(int dx, int dy) {
		if (player.target != this) {
			return;
		}
		Sprite sprite = Game.findSprite(params[15]);
		if (sprite == null) 
			sprite = Game.areaSprite;
		
		if (sprite != null) {
			updateAnimation(0);
			if (sprite.hasFlag(0x20)) 
				sprite.updateAnimation(3);
			
			int halfWidth = attackRect[2] - attackRect[0] >> 1;
			int minX = sprite.bounds[0] + halfWidth;
			int maxX = sprite.bounds[2] - halfWidth;
			int minY = sprite.bounds[1];
			int maxY = sprite.bounds[3];
			if (posX + dx < minX) {
				posX = minX;
				accelX = 0;
				velX = 0;
			}
			if (posX + dx > maxX) {
				posX = maxX;
				accelX = 0;
				velX = 0;
			}
			if (posY + dy < minY) {
				posY = minY;
				accelY = 0;
				velY = 0;
			}
			if (posY + dy > maxY) {
				posY = maxY;
				accelY = 0;
				velY = 0;
			}
		}
	}

	/**
	 * Probe without the 70/71 allowance.
	 */
	public final boolean stepMove(boolean findGap) {
		return stepBoth(findGap, false);
	}

	/**
	 * The vertical phase is probed from X already advanced by this frame's horizontal step, so
	 * diagonal moves test the corner they reach. posX is restored afterwards. Returns true only
	 * when both phases report blockage.
	 */
	private boolean stepBoth(boolean findGap, boolean gatesOpen) {
		int savedX = posX;
		boolean firstBlocked = stepPhase(findGap, gatesOpen, 0);
		Game.updateFrameTime();
		velX += accelX / Game.slowMotionFactor();
		posX += velX / Game.slowMotionFactor();
		boolean secondBlocked = stepPhase(findGap, gatesOpen, 1);
		posX = savedX;
		if (firstBlocked && secondBlocked) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns false when neither blockedDirX nor blockedDirY records a block, which also clears
	 * sidestepDir. blockedDirY is reset only in phase 1, so phase 0 sees the value left from the
	 * previous call.
	 */
	private boolean stepPhase(boolean findGap, boolean gatesOpen, int phase) {
		gatesPassable = gatesOpen;
		if (phase == 0 && (velX != 0 || accelX != 0)) {
			blockedDirX = -1;
			int stepX;
			if ((stepX = velX + accelX) != 0)
				blockedDirX = tryDirection(posX, posY, velX, 0, accelX, 0, stepX <= 0 ? 4 : 0);
		}
		if (phase == 1 && (velY != 0 || accelY != 0)) {
			blockedDirY = -1;
			int stepY;
			if ((stepY = velY + accelY) != 0)
				blockedDirY = tryDirection(posX, posY, 0, velY, 0, accelY, stepY <= 0 ? 2 : 6);
		}
		if (blockedDirX == -1 && blockedDirY == -1) {
			sidestepDir = -1;
			gatesPassable = false;
			return false;
		}
		// When only one axis is blocked, look up to 4 cells to each side for a gap to go round by.
		if (phase == 1 && findGap && sidestepDir == -1
				&& ((blockedDirX != -1 && blockedDirY == -1 && velY == 0)
						|| (blockedDirY != -1 && blockedDirX == -1 && velX == 0))) {
			// Horizontal block: for steps 1 to 4 below and above, count how long the own column
			// stays passable (openBelow, openAbove) and how many cells in the next column toward
			// the wall stay impassable before a gap (wallBelow, wallAbove). A side whose own
			// column closes before its gap gets distance 4. The nearer gap wins and a tie gives
			// -1. Example: a gap two rows down with its path open makes wallBelow = 1; nothing
			// above makes wallAbove = 4; so sidestepDir is 6.
			int blockedDir = blockedDirX;
			if (blockedDirX == -1) {
				blockedDir = blockedDirY;
			}
			boolean searching = true;
			int tileX = (posX >> 8) / Game.TILE;
			int tileY = (posY >> 8) / Game.TILE;
			int dist = 1;
			if (blockedDir == 4 || blockedDir == 0) {
				int openBelow = 0;
				int wallBelow = 0;
				int openAbove = 0;
				int wallAbove = 0;
				boolean belowClosed = false;
				boolean gapBelow = false;
				boolean aboveClosed = false;
				boolean gapAbove = false;
				while (searching) {
					if (dist > 4) {
						searching = false;
					} else {
						if (!belowClosed && isPassableAt(tileX, tileY + dist)) {
							openBelow++;
						} else {
							belowClosed = true;
						}
						if (!gapBelow
								&& !isPassableAt(tileX + (blockedDir == 4 ? -1 : 1), tileY + dist)) {
							wallBelow++;
						} else {
							gapBelow = true;
						}
						if (!aboveClosed && isPassableAt(tileX, tileY - dist)) {
							openAbove++;
						} else {
							aboveClosed = true;
						}
						if (!gapAbove
								&& !isPassableAt(tileX + (blockedDir == 4 ? -1 : 1), tileY - dist)) {
							wallAbove++;
						} else {
							gapAbove = true;
						}
						dist++;
					}
				}
				if (!gapBelow && !gapAbove) {
					sidestepDir = -1;
				} else {
					if (openBelow <= wallBelow)
						wallBelow = 4;
					if (openAbove <= wallAbove)
						wallAbove = 4;
					if (wallBelow == wallAbove)
						sidestepDir = -1;
					else if (wallBelow < wallAbove)
						sidestepDir = 6;
					else
						sidestepDir = 2;
				}
			} else if (blockedDir == 2 || blockedDir == 6) {
				int openRight = 0;
				int wallRight = 0;
				int openLeft = 0;
				int wallLeft = 0;
				boolean rightClosed = false;
				boolean gapRight = false;
				boolean leftClosed = false;
				boolean gapLeft = false;
				while (searching) {
					if (dist > 4) {
						searching = false;
					} else {
						if (!rightClosed && isPassableAt(tileX + dist, tileY)) {
							openRight++;
						} else {
							rightClosed = true;
						}
						if (!gapRight
								&& !isPassableAt(tileX + dist, tileY + (blockedDir == 2 ? -1 : 1))) {
							wallRight++;
						} else {
							gapRight = true;
						}
						if (!leftClosed && isPassableAt(tileX - dist, tileY)) {
							openLeft++;
						} else {
							leftClosed = true;
						}
						if (!gapLeft
								&& !isPassableAt(tileX - dist, tileY + (blockedDir == 2 ? -1 : 1))) {
							wallLeft++;
						} else {
							gapLeft = true;
						}
						dist++;
					}
				}
				if (!gapRight && !gapLeft) {
					sidestepDir = -1;
				} else {
					if (openRight <= wallRight)
						wallRight = 4;
					if (openLeft <= wallLeft)
						wallLeft = 4;
					if (wallRight == wallLeft)
						sidestepDir = -1;
					else if (wallRight < wallLeft)
						sidestepDir = 0;
					else
						sidestepDir = 4;
				}
			}
		}
		gatesPassable = false;
		return true;
	}

	/**
	 * Sidesteps 512 units, which is two whole steps in the 8-bit fraction, in the direction held
	 * by sidestepDir. -1 does nothing.
	 */
	public void advanceTarget() {
		switch (sidestepDir) {
		case 0:
			posX += 512;
			break;
		case 2:
			posY -= 512;
			break;
		case 4:
			posX -= 512;
			break;
		case 6:
			posY += 512;
			break;
		default:
			break;
		}
	}

	public final void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * Moves by the given speeds, samples tiles and tests the three leading cells for direction dir,
	 * or the map edge first. On success it restores the position, stores the speed and
	 * acceleration for that axis, and returns -1. On failure adjustPosition receives the failing
	 * cell and a unit direction. The result is -1 if that axis still has speed, else dir.
	 */
	private int tryDirection(int fromX, int fromY, int vx, int vy, int ax, int ay, int dir) {
		moveBy(ax, ay, vx, vy);
		refreshCache();
		boolean passable = true;
		lastState = -1;
		if (dir == 4) {
			if (attackRect[0] >> 8 <= Game.mapBounds[0]) {
				passable = false;
				lastState = 14;
			} else {
				passable = checkCell(0) && checkCell(4) && checkCell(6);
			}
		} else if (dir == 2) {
			if (attackRect[1] >> 8 <= Game.mapBounds[1]) {
				passable = false;
				lastState = 16;
			} else {
				passable = checkCell(1) && checkCell(4) && checkCell(5);
			}
		} else if (dir == 0) {
			if (attackRect[2] >> 8 >= Game.mapBounds[2]) {
				passable = false;
				lastState = 15;
			} else {
				passable = checkCell(2) && checkCell(5) && checkCell(7);
			}
		} else if (dir == 6) {
			if (attackRect[3] >> 8 >= Game.mapBounds[3]) {
				passable = false;
				lastState = 17;
			} else {
				passable = checkCell(3) && checkCell(6) && checkCell(7);
			}
		} else {
			passable = checkCell(8);
		}
		if (passable) {
			posX = fromX;
			posY = fromY;
			if (dir == 4 || dir == 0) {
				velX = vx;
				accelX = ax;
			} else if (dir == 2 || dir == 6) {
				velY = vy;
				accelY = ay;
			}
			return -1;
		}
		posX = fromX;
		posY = fromY;
		switch (dir) {
		case 4:
			adjustPosition(lastState, -1, 0);
			break;
		case 0:
			adjustPosition(lastState, 1, 0);
			break;
		case 2:
			adjustPosition(lastState, 0, -1);
			break;
		case 6:
			adjustPosition(lastState, 0, 1);
			break;
		default:
			break;
		}
		if ((dir == 4 || dir == 0) && velX != 0) {
			return -1;
		}
		if ((dir != 4 && dir != 0) && velY != 0) {
			return -1;
		} else {
			return dir;
		}
	}

/**
 * Holds one game object's position, velocity and acceleration as fixed-point values (8 fraction
 * bits, so a shift right by 8 gives pixels), along with bit flags, collision rectangles and a
 * params array whose indexes mean different things for each kind. Movement code snaps velocity
 * onto a 30-pixel cell grid and resolves contact with other actors by sweeping attackRect along
 * the velocity. Static fields link the player and the player's vehicle, and the vehicle's kind
 * selects which params and state values apply. Kind-specific hooks change facing and destroy the
 * owner sprite. Methods that read attackRect always call updateAnimation(0) first.
 */
	Action currentTask;
	private static Sprite lastMount;
	private boolean marked = false;
	private static boolean suspended = false;
	private static boolean frozen = false;
	public static boolean allowed = true;

	/**
	 * The direction parameter shadows the field. It picks which edge or corner of attackRect to
	 * probe. The loop then steps cells by (dx, dy) while they are blocked, and velocity is set so
	 * the sprite reaches a point 2 pixels from that cell's edge. When dx is nonzero it takes
	 * precedence, and dy is ignored.
	 */
	private void adjustPosition(int direction, int dx, int dy) {
		updateAnimation(0);

		// Converts fixed point to a pixel and then to a 30-pixel cell, so posX 25600 is pixel 100,
		// which is in cell 3.
		int cx = ((posX >> 8) / Game.TILE);
		int cy = ((posY >> 8) / Game.TILE);
		int top = ((attackRect[1] >> 8) / Game.TILE);
		int bottom = ((attackRect[3] >> 8) / Game.TILE);
		int left = ((attackRect[0] >> 8) / Game.TILE);
		int right = ((attackRect[2] >> 8) / Game.TILE);

		int px = (posX >> 8);
		int py = (posY >> 8);
		int cellX = cx;
		int cellY = cy;
		switch (direction) {
		case 0: // Left
			cellX = left;
			cellY = cy;
			px = attackRect[0] >> 8;
			py = (posY >> 8);
			break;
		case 1: // Top
			cellX = cx;
			cellY = top;
			px = (posX >> 8);
			py = attackRect[1] >> 8;
			break;
		case 2: // Right
			cellX = right;
			cellY = cy;
			px = attackRect[2] >> 8;
			py = (posY >> 8);
			break;
		case 3: // Bottom
			cellX = cx;
			cellY = bottom;
			px = (posX >> 8);
			py = attackRect[3] >> 8;
			break;
		case 4: // Top Left
			cellX = left;
			cellY = top;
			px = attackRect[0] >> 8;
			py = attackRect[1] >> 8;
			break;
		case 5: // Top Right
			cellX = right;
			cellY = top;
			px = attackRect[2] >> 8;
			py = attackRect[1] >> 8;
			break;
		case 6: // Bottom Left
			cellX = left;
			cellY = bottom;
			px = attackRect[0] >> 8;
			py = attackRect[3] >> 8;
			break;
		case 7: // Bottom Right
			cellX = right;
			cellY = bottom;
			px = attackRect[2] >> 8;
			py = attackRect[3] >> 8;
			break;
		}

		// Nothing stops this loop except reaching an unblocked cell.
		while (!isOpenCell(cellX, cellY)) {
			cellX += dx;
			cellY += dy;
		}

		if (dx != 0) {
			accelX = 0;

			// For example, with cellX 4 and px 160, the result is (150 + 2 - 160) << 8 = -2048,
			// which is 8 pixels to the left.
			if (dx == -1)
				velX = ((((cellX + 1) * Game.TILE) + 2) - px) << 8;
			else
				velX = (((cellX * Game.TILE) - 2) - px) << 8;

			// A move of one pixel or less (256) is zeroed and returns early.
			if (Game.abs(velX) <= 256) {
				velX = 0;

				return;
			}
		} else if (dy != 0) {
			accelY = 0;

			if (dy == -1)
				velY = ((((cellY + 1) * Game.TILE) + 2) - py) << 8;
			else
				velY = (((cellY * Game.TILE) - 2) - py) << 8;

			if (Game.abs(velY) <= 256) {
				velY = 0;
			}
		}
	}

	/**
	 * Creates the sprite through createProjectile, then retags it as kind 152 with flag 4 before
	 * its animation is chosen.
	 */
	public static Sprite spawnUnit(int x, int y, int attr, int id, int state, int need, int actions) {
		Sprite customer = createProjectile(x, y, attr, -1, state, need, -1);

		customer.kind = 152;
		customer.flags |= 4;
		customer.setAnimation(customer.getCurrentAnimId(), 1);

		return customer;
	}

	public final void setFlag(int flag) {
		flags |= flag;
	}

	public final void clearFlag(int flag) {
		flags &= ~flag;
	}

	public final boolean hasFlag(int flags) {
		return testBits(this.flags, flags);
	}

	/**
	 * Returns true if any bit of flag is set, not only when all are: testBits(6, 5) is true.
	 */
	public static boolean testBits(int value, int flag) {
		if ((value & flag) != 0)
			return true;
		return false;
	}

	public final void clearMovement() {
		accelY = 0;
		accelX = 0;
		velY = 0;
		velX = 0;
	}

	/**
	 * Only actors carrying bit 0x20000000 are considered by pushAwayFromNeighbour.
	 */
	private boolean isFlagged() {
		if ((flags & 0x20000000) != 0)
			return true;
		return false;
	}

	public final boolean tryMove() {
		return pushAwayFromNeighbour(false);
	}

	/**
	 * Returns true only when slots 4 through 8 are all set after computeSlots runs.
	 */
	public final boolean isPlacementValid() {
		refreshCache();

		if (checkCell(4) && checkCell(5) && checkCell(6) && checkCell(7) && checkCell(8))
			return true;
		return false;
	}

	/**
	 * Finds the actor with the smallest non-negative sweep distance against this sprite's moving
	 * attackRect, moves up to it, and clears all movement. It returns false when paused or when
	 * there is no candidate.
	 */
	public final boolean pushAwayFromNeighbour(boolean onlyMoving) {
		if (Game.paused) {
			return false;
		} else {
			Sprite occupant = null;
			int leastSquaredDist = Integer.MAX_VALUE;
			updateAnimation(0);

			int[] collisions = attackRect;

			for (int i = 0; i < Game.spriteCount; i++) {
				Sprite other;
				// When onlyMoving is set, locked actors are skipped. A kind-4 sprite ignores kind
				// 0, and a kind-0 sprite ignores kind 1 unless that actor is within 30 of its
				// base.
				if ((other = Game.sprites[i]) != this && other != null && (Game.isActive(other) || Game.isObstacle(other))
						&& (!onlyMoving || !other.isLocked()) && other.isFlagged() && (kind != 4 || other.kind != 0)
						&& (kind != 0 || other.kind != 1 || Game.distance(other.posX, other.posY, other.baseX, other.baseY) < 30)) {
					other.updateAnimation(0);

					int dist;
					// An actor counts if it is not already overlapping, or if the next step brings
					// the two closer together.
					if ((!Game.intersects(collisions, other.attackRect)
							|| Game.distance(posX, posY, other.posX, other.posY) > Game.distance(posX + velX + accelX, posY + velY + accelY, other.posX, other.posY))
							&& ((dist = Game.sweep(other.attackRect, collisions,
									Game.vector(velX + accelX, velY + accelY))) >= 0 && dist < leastSquaredDist)) {
						occupant = other;
						leastSquaredDist = dist;
					}
				}
			}

			if (occupant == null)
				return false;
			int[] newAttackRect = new int[4];

			// The shift is the velocity scaled by dist over 65536: velX 512 with dist 32768 moves
			// 256, which is one pixel. Acceleration is not included in the shift.
			newAttackRect[0] = collisions[0] + ((velX * leastSquaredDist) >> 16);
			newAttackRect[2] = collisions[2] + ((velX * leastSquaredDist) >> 16);
			newAttackRect[1] = collisions[1] + ((velY * leastSquaredDist) >> 16);
			newAttackRect[3] = collisions[3] + ((velY * leastSquaredDist) >> 16);

			int oldX = posX;
			int oldY = posY;

			posX += newAttackRect[0] - collisions[0];
			posY += newAttackRect[1] - collisions[1];

			// If the new spot fails the slot check, the old position is restored, but movement is
			// still cleared.
			if (!isPlacementValid()) {

				posX = oldX;
				posY = oldY;
			}

			clearMovement();

			return true;
		}
	}

	/**
	 * Vehicle kinds 1, 12 and 17 store this sprite's screen position and a zero at different
	 * params indexes, and each gets its own facing index. Any other kind only gets flag 4.
	 */
	final void syncAttached() {
		if (player.mount == null) {
			return;
		} else {
			player.mount.setFlag(4);
			if (player.mount.kind == 1) {
				player.mount.params[14] = 0;
				player.mount.params[12] = screenX;
				player.mount.params[13] = screenY;
				player.mount.setState(4);
			} else if (player.mount.kind == 12) {
				player.mount.params[5] = 0;
				player.mount.params[3] = screenX;
				player.mount.params[4] = screenY;
				player.mount.setState(3);
			} else if (player.mount.kind == 17) {
				player.mount.params[13] = 0;
				player.mount.params[9] = screenX;
				player.mount.params[10] = screenY;
				player.mount.setState(6);
			}
		}
	}

	/**
	 * Returns true with no vehicle. Otherwise it requires state 5, 4 or 7 for vehicle kinds 1, 12
	 * or 17; any other kind returns false.
	 */
	static boolean checkMountState() {
		if (player.mount == null) {
			return true;
		} else if (player.mount.kind == 1) {
			if (player.mount.state == 5)
				return true;
			else
				return false;
		} else if (player.mount.kind == 12) {
			if (player.mount.state == 4)
				return true;
			else
				return false;
		} else if (player.mount.kind == 17) {
			if (player.mount.state == 7)
				return true;
			else
				return false;
		} else
			return false;
	}

	/**
	 * Works like checkMountState but checks states 4, 3 and 6.
	 */
	static boolean checkMountPose() {
		if (player.mount == null) {
			return true;
		} else if (player.mount.kind == 1) {
			if (player.mount.state == 4)
				return true;
			else
				return false;
		} else if (player.mount.kind == 12) {
			if (player.mount.state == 3)
				return true;
			else
				return false;
		} else if (player.mount.kind == 17) {
			if (player.mount.state == 6)
				return true;
			else
				return false;
		} else
			return false;
	}

	void onUpdate() {
	}

	/**
	 * A kind-4 sprite with params[0] 18 and params[1] 2 returns -1 instead of the group value 8.
	 * Unlisted kinds return 0.
	 */
	final int getPriority() {
		switch (kind) {
		case 4:
		case 27:
		case 32:
			if (kind == 4 && params[1] == 2 && params[0] == 18) {
				return -1;
			}

			return 8;
		case 11:
		case 17:
			return 1;
		case 20:
			return 9;
		case 21:
		case 31:
			return 10;
		}

		return 0;
	}

	/**
	 * Each spawn picks a random point on the 800 by 480 screen and converts it to world
	 * coordinates. Flags 0x10004 include bit 0x10000, which isCollapsed reports.
	 */
	static void spawnUnits(int soldiers) {
		for (int i = 0; i < soldiers; i++) {
			int[] spawn;
			final int x = (spawn = screenToWorld(Game.randomRange(0, 800),
					Game.randomRange(0, 480)))[0];
			final int y = spawn[1];
			Sprite soldier = createProjectile(x, y, 46, -1, Game.randomRange(0, 1), 110, -1);

			soldier.kind = 153;
			soldier.flags |= 0x10004;
			soldier.setAnimation(soldier.getCurrentAnimId(), 1);

			soldier.updateScreenPosition();
		}
	}

	final boolean isReady() {
		switch (kind) {
		case 5:
			if (params[6] == 1)
				return true;

			break;
		case 9:
			if (params[13] == 1)
				return true;
			break;
		}

		return false;
	}

	/**
	 * Kind 33 also destroys and clears its owner, so later hooks do not destroy it again.
	 */
	final void resetLinks() {
		if (kind == 20) {
			snapToSprite(player);
			setState(9);
			playAnim(174, 1);
		}

		if (kind == 33) {
			setState(10);
			snapToSprite(player);
			playAnim(95, 1);

			if (owner != null) {
				owner.destroy();
				owner = null;
			}
		}
	}

	void onRelease() {
		if (kind == 20) {
			// Setting owner to null after destroy keeps the destroy from being repeated in
			// onCancel or onStop.
			tryAction(60, 5);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}

		if (kind == 33) {
			setAnimation(89, 1);
			Game.triggerEvent(21);
			setState(14);
			Game.refresh();
		}
	}

	void onCancel() {
		if (kind == 33) {
			playAnim(0, -1);
			setState(1);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}
	}

	void onStop() {
		if (kind == 20) {

			setState(1);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}

		if (kind == 33) {
			playAnim(0, -1);
			setState(1);

			if (owner != null) {
				owner.destroy();

				owner = null;
			}
		}
	}

	/**
	 * When the view's right edge passes bounds[2], the camera is moved. For example, with cameraX
	 * 1000, a right bound at pixel 1700 and a left bound at pixel 900, the offset is 100 and
	 * cameraX becomes 100 + 900 - 800 = 200. The player and the listed kinds are then told the
	 * view moved.
	 */
	private void syncClock() {
		int offset = 0;

		if ((offset = Game.cameraX + 800 - Game.fromFixed(bounds[2])) > 0) {
			Game.cameraX = offset + Game.fromFixed(bounds[0]) - 800;

			Animation.moveView(2, Game.cameraX, Game.cameraY);
			Game.refresh();
			player.onViewMoved();

			for (int i = 0; i < Game.spriteCount; i++) {
				final Sprite sprite = Game.sprites[i];

				switch (sprite.kind) {
				case 5:
				case 11:
				case 20:
				case 21:
				case 152:
					// Kind 5 is notified only when params[0] is 60.
					if (sprite.kind != 5 || sprite.params[0] == 60) {
						sprite.onViewMoved();
					}
				}
			}
		}
	}

	/**
	 * Requires a lastMount whose params[7] is 0 and params[4] is nonzero.
	 */
	private static boolean isPlayerReady() {
		if (lastMount == null || lastMount.params[7] != 0 || lastMount.params[4] == 0)
			return false;
		else
			return true;
	}

	final boolean isHouse() {
		if ((kind == 28 && (state == 11 || state == 14)) || kind == 19) {
			return true;
		}

		return false;
	}

	final boolean isOnScreen(int left, int top) {
		// Shift binds more loosely than minus, so the pixel margin is applied first: cameraY 100
		// with top 20 gives 80 << 8 = 20480.
		int screenTop = Game.cameraY - top << 8;
		int screenLeft = Game.cameraX - left << 8;
		int screenBottom = Game.cameraY + 480 + top << 8;
		int screenRight = Game.cameraX + 800 + left << 8;

		if (posX >= screenLeft && posX <= screenRight && posY >= screenTop && posY <= screenBottom)
			return true;
		else
			return false;
	}

	final boolean isLocked() {
		// Kind 4 is locked except in the same params[0] 18 and params[1] 2 case that getPriority
		// ranks at -1.
		if ((kind == 4 && (params[0] != 18 || params[1] != 2)) || kind == 20 || kind == 27 || kind == 33
				|| kind == 32)
			return true;

		return false;
	}

	/**
	 * Integer division truncates: 100 becomes 120 in mode 2 and 60 in mode 0.
	 */
	private static int scaleByDisplayMode(int i) {
		if (Game.displayMode == 2)
			return i * 12 / 10;
		else if (Game.displayMode == 0)
			return i * 6 / 10;
		else
			return i;
	}

	/**
	 * 100 becomes 150 in mode 2 and 80 in mode 0.
	 */
	static int scaleByDisplayModeLarge(int i) {
		if (Game.displayMode == 2)
			return i * 15 / 10;
		else if (Game.displayMode == 0)
			return i * 8 / 10;
		else
			return i;
	}

	/**
	 * 100 becomes 95 in mode 1 and 80 in mode 2.
	 */
	static int scaleBySmallScreen(int i) {
		if (Game.displayMode == 1)
			return i * 95 / 100;
		else if (Game.displayMode == 2)
			return i * 8 / 10;
		else
			return i;
	}

	final boolean isCollapsed() {
		if ((flags & 0x10000) != 0)
			return true;
		else
			return false;
	}

/*
 * Runs the per-tick behaviour of game sprites. It covers numbered state machines, damage and
 * defeat, steering, and the stat timers that drive them, and it reads and writes the shared Game
 * tables. updateTrap and updateBehavior switch on the state field and move a sprite between
 * states with setState. tryAction applies hits to kind 4 and kind 20 sprites; on a defeat it calls
 * scheduleRecovery to give the player XP and advanceTurn to bump the global counter. initStats
 * seeds countdowns and a random steering offset in params, which updateBehavior and
 * pursueWithJitter then consume. The static fields player, lastAreaActor and activeCount are shared by
 * every sprite.
 */

/**
 * One game object: its position, velocity and state, plus a params array whose slot meanings
 * differ by kind. For example, kind 20 reads params[6] as a preferred distance, while kind 4 reads
 * it through bit tests.
 */

    private Sprite[] children;

    private static int[] scratch = {0, 0, 0};

    /**
     * Returns the first kind 5, selectable sprite drawn from sheet Game.sheets[50] whose attack
     * rectangle matches the source's, or null when none does. Empty slots in Game.sprites are
     * skipped.
     */
    private static Sprite findNearby(Sprite source) {
        // Both sprites get updateAnimation(0) before intersects, the same pattern used in
        // clearTarget and updateTrap.
        source.updateAnimation(0);
        for (int i = 0; i < Game.sprites.length; i++) {
            Sprite sprite;

            if ((sprite = Game.sprites[i]) == null || sprite.kind != 5 ||
                    sprite.animation.font != Game.sheets[50] || !sprite.isUnlocked()) {
                continue;
            }
            sprite.updateAnimation(0);
            if (Game.intersects(sprite.attackRect, source.attackRect)) {
                return sprite;
            }
        }
        return null;
    }

    /**
     * Advances a short state machine. State 0 moves straight to 1. In state 1, a sprite with flag
     * 128 whose bounds match lastAreaActor's attack rectangle either drains lastAreaActor's charge by
     * params[6] or sets lastAreaActor's animation to 25, then moves to state 3. State 3 moves to 4, and
     * state 2 moves to 5, once their animations finish. State 5 destroys the sprite.
     */
    private void updateTrap() {
        updateAnimation(1);
        switch (this.state) {
            case 0:
                setState(1);
                return;

            case 1:
                lastAreaActor.updateAnimation(0);
                if (hasFlag(128) && Game.intersects(this.bounds, lastAreaActor.attackRect)) {
                    Game.playSound(43);
                    // A positive params[6] is the amount drained. Zero or less selects the
                    // animation reaction instead.
                    if (this.params[6] > 0) {
                        lastAreaActor.reduceCharge(this.params[6]);
                    } else if (lastAreaActor.animLoops != 1) {
                        lastAreaActor.setAnimation(25, 1);
                    }
                    setState(3);
                    return;
                }
                break;

            case 2:
                if (this.animLoops != 1) {
                    setAnimation(20, 1);
                }
                if (isAnimationFinished()) {
                    setState(5);
                    return;
                }
                break;

            case 3:
                if (this.animLoops != 1) {
                    // Maps the current id into the range 1 to 23. For example, 22 gives 23, and 23
                    // wraps to 0 + 1 = 1.
                    setAnimation(getCurrentAnimId() % 23 + 1, 1);
                }
                if (isAnimationFinished()) {
                    setState(4);
                    return;
                }
                break;

            case 4:
                if (this.animLoops != 1) {
                    setAnimation(getCurrentAnimId() % 23 + 1, 1);
                    return;
                }
                break;

            case 5:
                destroy();
                break;

            default:
                break;
        }
    }

    /**
     * Treats left.params[1] as a mode and tries to create a child, with an index chosen by that
     * mode, above this sprite. Success calls markChildIdle. In modes 1 to 3, failure calls
     * markChildBusy. While the player is mounted here and Game.MASK_FIRE is down, the mode moves
     * on: 1 and 4 go to 2, 3 goes to 0, and 6 goes to 10. Modes 8 and 9 jump at once to 0 and 10.
     * Modes 0 and 10 only mark busy, and other values do nothing.
     */
    private void handleLinkState() {
        if (this.left == null) {
            return;
        }

        switch (this.left.params[1]) {
            case 0:
            case 10:
                markChildBusy();
                return;
            case 1:
                // 2560 is 10 << 8, the same 8-bit shift this class uses when turning positions
                // into tiles. Modes 1 to 3 also require the static enabled flag, while modes 4 to
                // 6 do not.
                if (enabled && tryCreateChild(0, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                } else {
                    markChildBusy();
                }
                if (player.mount == this && Game.isKeyDown(Game.MASK_FIRE)) {
                    // Plays the event whose id is stored in left.params[2], with argument 0 here
                    // and 1 in mode 4.
                    Game.playEvent(this.left.params[2], 0);
                    this.left.params[1] = 2;
                }
                return;
            case 2:
                if (enabled && tryCreateChild(2, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                    return;
                }
                markChildBusy();
                return;
            case 3:
                if (enabled && tryCreateChild(3, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                } else {
                    markChildBusy();
                }
                if (player.mount == this && Game.isKeyDown(Game.MASK_FIRE)) {
                    this.left.params[1] = 0;
                }
                return;
            case 4:
                if (tryCreateChild(1, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                }
                if (player.mount == this && Game.isKeyDown(Game.MASK_FIRE)) {
                    Game.playEvent(this.left.params[2], 1);
                    this.left.params[1] = 2;
                }
                return;
            case 5:
                if (tryCreateChild(2, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                }
                return;
            case 6:
                if (tryCreateChild(4, this.posX, this.bounds[1] - 2560)) {
                    markChildIdle();
                }
                if (player.mount == this && Game.isKeyDown(Game.MASK_FIRE)) {
                    this.left.params[1] = 10;
                }
                return;

            case 9:
                this.left.params[1] = 10;
                return;
            case 8:
                this.left.params[1] = 0;
                return;
        }
    }

    /**
     * Repeats the hitType 1 sequence of tryAction but gives no XP. State 15 makes tryAction refuse
     * later hits.
     */
    private void defeatWithoutXp() {
        if (this.effect != null) {
            this.effect = null;
        }

        this.health = 0;
        markChildBusy();
        clearFlag(64);
        setFlag(536870912);
        // A sprite already showing animation 233 or 235 moves to 234. Any other sprite plays 163.
        if (getCurrentAnimId() != 235 && getCurrentAnimId() != 233) {
            playAnim(163, 1);
        } else {
            setAnimation(234, 1);
        }
        setState(15);
        advanceTurn();
    }

    /**
     * Gives the player XP for this sprite. A non-negative params[19] is used as given; otherwise
     * the status tests pick the amount in order. For example, a sprite that passes both the 2 and
     * 16 tests of params[6] gets 200, because the poison test comes first. actorId 5002 gives
     * nothing.
     */
    private void scheduleRecovery() {
        if (this.actorId == 5002) {
            return;
        }
        int xp = 100;

        if (isFrozen()) {
            xp = 50;
        } else if (isDisabled()) {
            xp = 100;
        } else if (isPoisoned()) {
            xp = 200;
        } else if (isPoisoned()) {
            xp = 200;
        } else if (testBits(this.params[6], 16)) {
            xp = 80;
        }

        // A per-sprite reward in params[19] overrides the status-based default.
        player.gainXp((this.params[19] >= 0) ? this.params[19] : xp);
    }

    /**
     * Every defeat and reset path in this class ends by calling this.
     */
    static void advanceTurn() {
        Game.advanceCounter++;
    }

    /**
     * Applies a hit of damage with a hitType and returns true when the hit was taken. Kinds other
     * than 4 and 20 always get false. For kind 4 with health 30, damage 12 leaves 18 and a hurt
     * reaction in state 2; damage 30 leaves 0, which counts as a defeat in state 9.
     */
    private boolean tryAction(int damage, int hitType) {
        if (this.kind == 4) {
            if (this.effect != null) {
                this.effect = null;
            }

            // A sprite that is already reset (state 15 or 16) or defeated (zero or below) ignores
            // the hit.
            if (this.health <= 0 || this.state == 15 || this.state == 16) {
                return false;
            }

            // A frozen sprite skips the hurt animation and target drop. It only moves to 31 while
            // alive, or to 9 when defeated, and states 31 and 9 ignore further hits.
            if (isFrozen()) {
                if (this.state == 31 || this.state == 9) {
                    return false;
                }

                this.health -= damage;
                if (this.health > 0) {
                    Game.playSound(18);
                    playAnim(32, 1);
                    setState(31);
                } else {
                    Game.playSound(21);

                    scheduleRecovery();
                    playAnim(40, 1);
                    setState(9);

                    advanceTurn();
                }
                return true;
            }

            // hitType 1 defeats at once whatever the damage, but returns false even though the hit
            // was handled.
            if (hitType == 1) {
                Game.playSound(21);

                this.health = 0;

                scheduleRecovery();
                markChildBusy();
                clearFlag(64);
                setFlag(536870912);
                if (getCurrentAnimId() != 235 && getCurrentAnimId() != 233) {
                    playAnim(163, 1);
                } else {
                    setAnimation(234, 1);
                }
                setState(15);
                advanceTurn();
                return false;
            }

            this.health -= damage;

            // Any sprite held in target is destroyed on every damaging hit, not only on defeat.
            if (this.target != null)
                this.target.destroy();
            this.target = null;

            if (this.health > 0) {
                Game.playSound(18);
                int busy;
                // In states 3, 5, 6 and 7 the current animation is kept and restarted at frame 1,
                // and no hurt animation plays.
                if ((busy = (this.state == 3 || this.state == 6 || this.state == 7 || this.state == 5) ? 1 : 0) != 0) {
                    this.animation.setFrame(1);
                } else {
                    int anim = getCurrentAnimId();
                    // Remember the animation to return to, unless it is already a hurt animation.
                    if ((anim < 112 || anim >= 120) &&
                            (anim < 155 || anim >= 163)) {
                        // For example, id 120 is saved, but 119 or 160 is not, so the id from
                        // before the first hurt stays.
                        this.resumeAnim = anim;
                    }
                    if (damage == 0) {
                        playAnim(155, 1);
                    } else {
                        playAnim(112, 1);
                    }
                }

                this.params[9] = 5;

                // initStats may overwrite params[10] for kind 4 sprites, so it is saved here and
                // restored to keep that countdown running.
                int savedTimer = this.params[10];

                // While the player is carried, stats are seeded against the player's own target
                // instead of the player.
                initStats(player.isCarried() ? ((Sprite) player).target : (Sprite) player);

                this.params[10] = savedTimer;
                setState(2);
            } else {
                if (hitType != 7) {
                    scheduleRecovery();
                }
                Game.playSound(21);

                if (testBits(this.params[6], 4)) {
                    // Clears flag -2147483648 only when params[6] passes bit test 4.
                    clearFlag(-2147483648);
                }

                this.resumeAnim = -1;
                if (hitType == 2) {
                    playAnim(147, 1);
                } else {
                    playAnim(56, 1);
                }
                setState(9);

                advanceTurn();

                // A positive params[16] is the id of a sprite that is moved to the defeat spot and
                // triggered.
                if (this.params[16] > 0) {
                    Sprite sprite;
                    if ((sprite = Game.findSprite(this.params[16])) != null) {
                        sprite.posX = this.posX;
                        sprite.posY = this.posY;
                        sprite.appear();
                    }
                }

                if (this.actorId == 5002 && activeCount > 0) {
                    activeCount--;
                }
            }

            return true;
        }
        if (this.kind == 20) {
            if (this.params[5] > 0) {
                return false;
            }

            if (this.state == 3) {
                this.health -= damage;
                // Five ticks during which params[5] > 0 makes tryAction refuse hits.
                // updateBehavior counts it down, but only on ticks with no effect running.
                this.params[5] = 5;
                if (this.health > 0) {
                    Game.playSound(18);
                    playAnim(72, 1);
                    setState(7);
                } else {
                    Game.playSound(21);

                    if (this.params[11] > 0) {
                        Sprite sprite;
                        if ((sprite = Game.findSprite(this.params[11])) != null) {
                            sprite.posX = this.posX;
                            sprite.posY = this.posY;
                            sprite.appear();
                        }
                    }
                    playAnim(72, 1);
                    setState(8);
                    advanceTurn();
                }
                return true;
            }

            // Outside state 3, a hit does no damage. The sprite plays 145, starts the relocation
            // in state 5, and spawns unit 42 at its own spot. States 5 and 6 are excluded so a
            // relocation already under way is not restarted.
            if (this.state != 5 && this.state != 6) {
                playAnim(145, 1);
                Game.playSound(39);
                setState(5);
                spawnUnit(this.posX, this.posY, 42, -1, 0, player.level - 1, -1);
            }
            return false;
        }
        return false;
    }

    /**
     * Plays sound 18 when the target's attack rectangle matches the player's. The target reference
     * itself is left as it is.
     */
    private void clearTarget() {
        if (this.target != null) {
            this.target.updateAnimation(0);
            if (Game.intersects(this.target.attackRect, player.attackRect)) {
                Game.playSound(18);
            }
        }
    }

    /**
     * Snaps onto the other sprite, requests animation 72 when poisoned and then 8, seeds stats
     * against it, and enters state 2.
     */
    private void attackUnit(Sprite other) {
        snapToSprite(other);

        if (isPoisoned()) {
            playAnim(72, -1);
        }
        playAnim(8, -1);
        initStats(other);
        setState(2);
    }

    public final boolean isDisabled() {
        return testBits(this.params[6], 32);
    }

    /**
     * Draws a bar filled in proportion to current over maximum, so maximum must be nonzero. It
     * draws nothing in game mode 20, while an effect runs, or in a menu unless flag 65536 is set.
     */
    private void drawHealthBar(Graphics graphics, int current, int maximum, int x, int y) {
        if (Game.state == 20) {
            return;
        }
        if (this.effect != null || (Game.inMenu && !hasFlag(65536))) {
            return;
        }

        Game.sheets[4].drawFrame(graphics, 7, 0, x,
                y - 32, 0);

        // The filled part of the bar is scaled to 78 pixels.
        Game.setViewport(x - 39,
                y - 32 - 10,
                Game.max(5,
                        current * 78 / maximum),
                20);

        Game.sheets[4].drawFrame(graphics, 8, 0, x,
                y - 32, 0);

        Game.setViewport(0, 0, 800, 480);
    }

    final boolean isFrozen() {
        return testBits(this.params[6], 128);
    }

    private boolean isPoisoned() {
        return testBits(this.params[6], 2);
    }

    /**
     * Works on a 256-step circle and returns 2 × (reference mod 256) − opposite, shifted by 32.
     * For angle 0 and reference 64: opposite 128, result 64 − 64 = 0, and since 128 ≥ 64 it
     * becomes −32. The result is not wrapped back into 0 to 255.
     */
    public static int angleDifference(int angle, int reference) {
        int opposite = (angle + Game.HALF_TURN) % Game.FULL_TURN;
        int wrapped = reference % Game.FULL_TURN;
        int result = wrapped - (opposite - wrapped);

        if (opposite >= wrapped) {
            result -= 32;
        } else {
            result += 32;
        }
        return result;
    }

    /**
     * Seeds the countdowns and steering offset for the chase. Kind 20 uses slots 6 to 10, and kind
     * 27 uses the same layout shifted to slots 9 to 13. Other kinds set only params[10] and
     * params[11], from bit tests. For example, a poisoned sprite facing a kind 21 sprite ends with
     * params[10] 80 and params[11] 315.
     */
    private void initStats(Sprite other) {
        if (this.kind == 20) {
            this.params[8] = 100;

            this.params[6] = 135;

            // Positive values already in params[9] and params[10] are kept. Only used-up timers
            // are refilled to 100 and 40.
            if (this.params[9] <= 0) {
                this.params[9] = 100;
            }

            if (this.params[10] <= 0) {
                this.params[10] = 40;
            }

            this.params[7] = (Game.randomSign() > 0) ? Game.TURN_STEP : -Game.TURN_STEP;

        } else if (this.kind == 27) {
            this.params[9] = 100;

            this.params[10] = 90;

            if (this.params[12] <= 0) {
                this.params[12] = 100;
            }

            if (this.params[13] <= 0) {
                this.params[13] = 40;
            }

            this.params[11] = (Game.randomSign() > 0) ? Game.TURN_STEP : -Game.TURN_STEP;

        } else {
            if (testBits(this.params[6], 1)) {
                if (testBits(this.params[6], 16)) {
                    this.params[10] = 25;
                } else {
                    this.params[10] = 20;
                }

                this.params[11] = 80;

            } else if (isPoisoned()) {
                this.params[10] = 40;

                this.params[11] = 105;
            }

            // If neither bit test matched, params[10] and params[11] keep their old values, and
            // params[11] is still tripled.
            if (other.kind == 21) {
                this.params[11] *= 3;

                if (isPoisoned()) {
                    this.params[10] <<= 1;
                }
            }

            this.params[12] = (Game.randomSign() > 0) ? Game.TURN_STEP : -Game.TURN_STEP;
        }
    }

    private void steerTowardUnit(Sprite other, int speed) {
        steerTowardPoint(other.posX, other.posY, speed);
    }

    /**
     * Points velocity at the target, scaled by speed >> 8, so speed 256 leaves the trig table
     * value as it is. Any kind except 27 stops dead when isPathClear fails.
     */
    private void steerTowardPoint(int targetX, int targetY, int speed) {
        int angle;

        if (this.kind != 27 && !isPathClear(true, targetX, targetY, this.posX, this.posY)) {
            this.velX = 0;
            this.velY = 0;
            return;
        }
        angle = Game.angleOf(targetX - this.posX, targetY - this.posY);

        this.velX = Game.cos(angle) * speed >> 8;
        this.velY = Game.sin(angle) * speed >> 8;
    }

    /**
     * Uses the angle from the other sprite to this one, so the sprite moves directly away. No path
     * check is made.
     */
    private void fleeFrom(Sprite other, int speed) {
        int angle = Game.angleOf(this.posX - other.posX, this.posY - other.posY);
        this.velX = Game.cos(angle) * speed >> 8;
        this.velY = Game.sin(angle) * speed >> 8;
    }

    /**
     * Heads toward the other sprite plus a side offset taken from kind-specific slots: 20 uses [8]
     * and [7], 27 uses [9] and [11], and others use [10] and [12].
     */
    private void pursueWithJitter(Sprite other, int speed) {
        int angle = Game.angleOf(other.posX - this.posX,
                other.posY - this.posY);

        // Every tenth tick the steering offset flips to a random side.
        if (this.kind == 20) {
            // A counter of 0 also passes this test. The counter is decremented by the caller, not
            // here.
            if (this.params[8] % 10 == 0) {
                this.params[7] = (Game.randomSign() > 0) ? Game.TURN_STEP : -Game.TURN_STEP;
            }

            angle += this.params[7];
        } else if (this.kind == 27) {
            if (this.params[9] % 10 == 0) {
                this.params[11] = (Game.randomSign() > 0) ? Game.TURN_STEP : -Game.TURN_STEP;
            }

            angle += this.params[11];
        } else {
            if (this.params[10] % 10 == 0) {
                this.params[12] = (Game.randomSign() > 0) ? Game.TURN_STEP : -Game.TURN_STEP;
            }

            angle += this.params[12];
        }

        this.velX = Game.cos(angle) * speed >> 8;
        this.velY = Game.sin(angle) * speed >> 8;
    }

    /**
     * While an effect script exists, only the script runs each tick until it finishes. Otherwise
     * the state machine runs: 0 starts, 1 waits for the player, 2 chases and counts down, 3, 6 and
     * 7 wait for animations, 4 fires an action, 5 relocates and 8 ends.
     */
    private void updateBehavior() {
        if (this.effect != null) {
            this.effect.update();
            if (this.effect.isFinished()) {
                this.effect = null;
            }
            return;
        }

        if (this.params[5] > 0) {
            this.params[5]--;
        }

        switch (this.state) {
            case 0:
                // A positive params[3] is a script id. That path goes to state 1 without setting
                // Game.blocked.
                if (this.params[3] > 0) {
                    this.effect = new ScriptRunner();

                    int scriptIndex = ScriptRunner.indexOfId(this.params[3]);
                    this.effect.loadScript(scriptIndex, null);
                    this.effect.restart();
                    setState(1);
                    return;
                }
                this.velX = 0;
                this.velY = 0;

                // Game.blocked stays set until state 8 clears it.
                Game.blocked = true;
                Game.playSound(6);
                this.frameData = getAttackTable(18);
                playAnim(113, -1);
                setState(1);
                return;

            case 1: {
                int distance;
                // Engages only within distance 480 with a clear path. Entering state 2 calls
                // initStats, which refills used-up timers so the cycle can repeat.
                if ((distance = Game.distance(this, player)) <= 480
                        && isPathClear(false, this.posX, this.posY, player.posX, player.posY)) {
                    snapToSprite(player);

                    playAnim(113, -1);

                    initStats(player);

                    setState(2);
                    return;
                }
                break;
            }

            case 2: {
                snapToSprite(player);

                playAnim(113, -1);

                int distance = Game.distance(this, player);

                this.params[9]--;
                this.params[10]--;

                // params[9] is tested first, so if both reach zero on the same tick the spawn wins
                // and params[10] waits for the next cycle.
                if (this.params[9] <= 0) {
                    spawnUnit(player.posX, player.posY, 42, -1, 0, player.level - 1, -1);

                    playAnim(121, 1);

                    setState(3);
                    return;
                }
                if (this.params[10] <= 0) {
                    playAnim(129, 1);

                    setState(4);
                    return;
                }

                // Keep near the preferred distance in params[6]: circle there, else close in or back off.
                if (Game.abs(distance - this.params[6]) <= 7) {
                    // Only ticks spent circling count params[8] down, so the side offset re-rolls
                    // at 100, 90, 80 and so on.
                    this.params[8]--;

                    pursueWithJitter(player, 256);
                } else if (distance > this.params[6]) {
                    steerTowardUnit(player, 256);
                } else {
                    fleeFrom(player, 256);
                }

                updateAnimation(0);
                updateFacing(true, false);

                applyVelocity();
                return;
            }

            case 3:
                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;

            case 4: {
                setDelay(1);

                Action action = Action.find(213, 0);

                // offset is in unshifted units, so it is shifted left by 8 before being added to
                // the position.
                int ox = this.posX + (this.offset[0] << 8);
                int oy = this.posY + (this.offset[1] << 8);

                // Fires on every tick of state 4 that has a nonzero offset. The sound depends on
                // the action's type: 203 plays 22, 204 or 213 plays 23, and 201 plays 24.
                if (action != null && (this.offset[0] != 0 || this.offset[1] != 0)) {
                    if (action.type == 203)
                        Game.playSound(22);

                    if (action.type == 204 || action.type == 213)
                        Game.playSound(23);

                    if (action.type == 201)
                        Game.playSound(24);
                    action.run(ox, oy, angleToSprite(ox, oy, player), 0, this.offset[0], this.offset[1]);
                }

                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;
            }

            case 5:
                if (isAnimationFinished()) {
                    int x = 0;
                    int y = 0;
                    boolean found = false;

                    // Try up to 20 random spots around the player for a free, on-screen place to reappear.
                    for (int attempt = 0; attempt < 20; attempt++) {
                        // Radius 135 times the trig table value around the player, at a random
                        // angle.
                        int angle = Game.randomRange(0, Game.FULL_TURN);

                        x = player.posX + Game.cos(angle) * 135;
                        y = player.posY + Game.sin(angle) * 135;

                        // The attack rectangle is moved by the same displacement as the candidate
                        // position.
                        int leftEdge = x - this.posX + this.attackRect[0];
                        int rightEdge = x - this.posX + this.attackRect[2];
                        int topEdge = y - this.posY + this.attackRect[1];
                        int bottomEdge = y - this.posY + this.attackRect[3];

                        // All four corners must fall on open 30-unit tiles after the >> 8 shift.
                        // For example, an edge at 7680 gives tile 1. The rectangle must also touch
                        // the camera rectangle.
                        if (isOpenCell((leftEdge >> 8) / Game.TILE, (topEdge >> 8) / Game.TILE)
                                && isOpenCell((rightEdge >> 8) / Game.TILE, (topEdge >> 8) / Game.TILE)
                                && isOpenCell((leftEdge >> 8) / Game.TILE, (bottomEdge >> 8) / Game.TILE)
                                && isOpenCell((rightEdge >> 8) / Game.TILE, (bottomEdge >> 8) / Game.TILE)
                                && Game.intersects(leftEdge, topEdge, rightEdge, bottomEdge,
                                        Game.viewRect[0], Game.viewRect[1],
                                        Game.viewRect[2], Game.viewRect[3])) {
                            found = true;
                            break;
                        }
                    }

                    // If none of the 20 tries fits, the sprite stays where it is but still plays
                    // 153.
                    if (found) {
                        this.posX = x;
                        this.posY = y;
                    }

                    playAnim(153, 1);

                    setState(6);
                    return;
                }
                break;

            case 6:
                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;

            case 7:
                if (isAnimationFinished()) {
                    playAnim(113, -1);

                    setState(1);
                    return;
                }
                break;

            case 8:
                // These lines run on every tick spent in state 8. The sprite is destroyed once it
                // is off camera or its animation has finished.
                this.level = 0;

                clearFlag(64);

                Game.blocked = false;

                Game.refresh();

                if (Game.intersects(this.bounds, Game.viewRect) && !isAnimationFinished()) {
                    break;
                }

                destroy();
                break;

            default:
                break;
        }
    }

    /**
     * Defeats every kind 4 sprite among the first Game.spriteCount slots, which must not be null.
     * A positive health is cut to 1, so damage 55555 always takes it through the defeat path
     * unless the hit is ignored; for example, 40 becomes 1 and then −55554.
     */
    public static void resetHeroes() {
        for (int i = 0; i < Game.spriteCount; i++) {
            Sprite sprite;

            if ((sprite = Game.sprites[i]).kind == 4) {
                sprite.setFlag(81924);

                sprite.params[9] = 0;

                if (sprite.health > 0) {
                    sprite.health = 1;
                }
                sprite.tryAction(55555, 0);
            }
        }
    }

/**
 * Runs per-tick state machines for several roles of game entity, each stepping on the shared
 * `state` field, with state 0 as setup. The roles are an enemy spawner, a linked actor that
 * follows a chain back to the player, a follower, an idle object and a key-driven chase. Positions
 * are fixed point with 8 fractional bits. Static fields such as `player`, `attackTarget`,
 * `fallbackTarget`, `currentUnit` and `activeCount` are shared by every instance, so one sprite's
 * setup changes how others behave. Each update routine must be called once per tick, and per-role
 * counters live in `params`.
 */
  private Point        waypoint;

  /**
   * States: 0 choose edge or route mode, 1 spend the budget params[3] on one burst, 2 wait
   * params[7] ticks while the budget grows, 3 and 4 drop one type-4 enemy at `route` every 10
   * ticks.
   */
  private void updateSpawner() {
    switch (this.state) {
      case 0:
        activeCount = 0;
        setFlag(4);
        // Values 0 to 3 name a side of the view; any other value is treated as a spawn point id.
        if (this.params[2] < 0 || this.params[2] > 3) {
          this.route = Game.findWaypoint(this.params[2]);
          if (this.route == null) {
            destroy();
          }
          setState(3);
        } else {
          setState(1);
        }
        break;

      case 1: {
        this.params[9] = 0;
        int remaining = this.params[3];
        int dx = 0;
        int dy = 0;
        int ex = 0;
        int ey = 0;
        // The base point lies one tile (7680 = 30 << 8) beyond the chosen view bound and level
        // with the player on the other axis; ex/ey is a one-tile step along that edge. Example:
        // case 0 starts at viewRect[2] + 7680 and steps in y.
        switch (this.params[2]) {
          case 0:
            dx = Game.viewRect[2] + 7680;
            dy = player.posY;
            ex = 0;
            ey = 7680;
            break;
          case 1:
            dx = player.posX;
            dy = Game.viewRect[1] - 7680;
            ex = 7680;
            ey = 0;
            break;
          case 2:
            dx = Game.viewRect[0] - 7680;
            dy = player.posY;
            ex = 0;
            ey = 7680;
            break;
          case 3:
            dx = player.posX;
            dy = Game.viewRect[3] + 7680;
            ex = 7680;
            ey = 0;
            break;
          default:
            break;
        }
        int slot = 0;
        int step = 0;
        int sub = 0;
        int tx = dx;
        int ty = dy;
        int direction = 1;
        // Each sprite costs its roll; the loop stops when the budget is spent or activeCount
        // reaches params[8].
        while (remaining > 0 && remaining >= 1) {
          int roll;
          // With params[12] at 0 every roll is 5; otherwise table entries are redrawn until one
          // fits, so with 2 remaining only 1 or 2 is accepted.
          if (this.params[12] == 0) {
            roll = 5;
          } else {
            // randomRange's upper bound is used as exclusive here, since it indexes the table by
            // its length.
            while ((roll = frameStepTable[Game.randomRange(0, frameStepTable.length)]) > remaining) {
            }
          }
          int attempts = 0;
          // The first sprite of a burst (sub 0) skips the search and keeps the base point.
          if (sub > 0) {
            // Try positions alternately on both sides of the edge point until one can be stood on.
            while (true) {
              if (++attempts > 36) {
                tx = dx;
                ty = dy;
                break;
              }
              // Tries alternate between the two sides of the edge and go further out each time;
              // slot and step persist across sprites, so later searches start further away.
              // Example with ex 7680: dx - 7680, then dx + 7680, then dx - 15360.
              if (direction != 0) {
                slot++;
                tx -= slot * ex;
                ty -= slot * ey;
              } else {
                step++;
                tx += step * ex;
                ty += step * ey;
              }
              // isOpenCell takes tile coordinates, so each value goes to whole units and is then
              // divided by 30.
              if (isOpenCell((tx >> 8) / Game.TILE, (ty >> 8) / Game.TILE)) {
                break;
              }
              direction = direction == 0 ? 1 : 0;
              tx = dx;
              ty = dy;
            }
          }
          // A point still equal to the base point, as on the first pass or after 36 failed tries,
          // creates no sprite, but the roll is still charged below.
          if (tx == dx && ty == dy) {
            StringBuffer s = new StringBuffer();
            s.append("Cannot find Stand pos:").append(tx >> 8).append(",")
              .append(ty >> 8);
          } else {
            // Roll 5 builds a kind-32 record for fromData; other rolls go through spawnEnemy.
            if (roll == 5) {
              short[] data;
              data = new short[20];
              data[0] = 32;
              data[1] = 5002;
              data[2] = (short) (tx >> 8);
              data[3] = (short) (ty >> 8);
              data[4] = 2;
              data[5] = 0;
              data[6] = 68;
              data[7] = 20;
              data[8] = -1;
              data[9] = -1;
              data[10] = -1;
              data[11] = 80;
              data[12] = 300;
              data[13] = 201;
              data[14] = 20;
              data[15] = -1;
              data[16] = 0;
              data[17] = -1;
              data[18] = -1;
              data[19] = 0;
              data[17] = 445;
              Sprite enemy = fromData(32, data);
              enemy.snapToSprite(player);
              enemy.playAnim(0, -1);
            } else {
              spawnEnemy(tx, ty, roll);
            }
            StringBuffer e = new StringBuffer();
            e.append("create Tmp Enemy(max,cur):").append(remaining).append(",")
              .append(roll).append(",")
              .append(Game.toTile(tx)).append(",")
              .append(Game.toTile(ty));
          }
          remaining -= roll;
          sub++;
          activeCount++;
          if (activeCount >= this.params[8]) {
            break;
          }
        }
        // With activeCount reset to 0, state 2 can start the next burst unless params[8] is 0 or
        // less.
        activeCount = 0;
        setState(2);
        break;
      }

      case 2:
        // An interval of 0 or less ends the spawner after its first burst.
        if (this.params[7] <= 0) {
          destroy();
          break;
        }
        // Every params[5] ticks the budget grows by params[6] up to params[4]; for example, 3
        // growing by 2 with a cap of 6 becomes 5, then 6.
        this.params[10]++;
        if (this.params[10] >= this.params[5]) {
          this.params[10] = 0;
          this.params[3] += this.params[6];
          if (this.params[3] >= this.params[4]) {
            this.params[3] = this.params[4];
          }
        }
        this.params[9]++;
        // When the count is at the limit, the timer is held at params[7], so the check repeats
        // every tick until room frees up.
        if (this.params[9] >= this.params[7]) {
          if (activeCount < this.params[8]) {
            this.params[9] = 0;
            if (this.route == null) {
              setState(1);
            } else {
              this.params[11] = 0;
              setState(3);
            }
          } else {
            this.params[9] = this.params[7];
          }
        }
        break;

      case 3:
        this.params[9] = 0;
        // activeCount is raised before the test, so exactly params[3] enemies are made when
        // params[8] allows: params[11] reaching 1, 2 and 3 spawns, and 4 stops.
        this.params[11]++;
        activeCount++;
        if (this.params[11] > this.params[3] || activeCount > this.params[8]) {
          activeCount = 0;
          setState(2);
        } else {
          spawnEnemy(this.route.posX, this.route.posY, 4);
          StringBuffer note = new StringBuffer();
          note.append("create Tmp Spider:").append(this.params[11]).append(",")
            .append(Game.toTile(this.route.posX)).append(",")
            .append(Game.toTile(this.route.posY));
          setState(4);
        }
        break;

      case 4:
        this.params[9]++;
        // params[9] was cleared on entering state 3, so this is a 10-tick gap between spawns.
        if (this.params[9] >= 10) {
          setState(3);
        }
        break;

      default:
        break;
    }
  }

  /**
   * Builds a 17-slot kind-4 record with the position in whole units; monsterType fills slots 11,
   * 12 and 15, plus 4 or 5 for some types. Unknown types leave slots 11 and 12 at 0 and slot 15 at
   * -1. The sprite is snapped to the player and plays animation 8 with repeat -1.
   */
  private static Sprite spawnEnemy(int x, int y, int monsterType) {
    short[] data = new short[17];
    data[0] = 4;
    data[1] = 5002;
    data[2] = (short) (x >> 8);
    data[3] = (short) (y >> 8);
    data[4] = 0;
    data[5] = -1;
    data[6] = 0;
    data[7] = 68;
    data[8] = 20;
    data[9] = -1;
    data[10] = -1;
    data[13] = -1;
    data[14] = -1;
    data[15] = -1;
    switch (monsterType) {
      case 2:
        data[11] = 400;
        data[12] = 1;
        data[15] = 324;
        break;
      case 3:
        data[5] = 1;
        data[11] = 800;
        data[12] = 2;
        data[15] = 325;
        break;
      case 1:
        data[11] = 250;
        data[12] = 17;
        data[15] = 326;
        break;
      case 4:
        data[11] = 50;
        data[4] = 4;
        data[12] = 128;
        data[15] = 328;
        break;
      default:
        break;
    }
    Sprite enemy = fromData(4, data);
    enemy.snapToSprite(player);
    enemy.playAnim(8, -1);
    return enemy;
  }

  /**
   * Moves one tick along the angle to the target, with the scaled cos/sin products shifted down by
   * 8. Velocity is cleared afterwards, so the move is applied only here. It snaps and returns true
   * once both axes are within speed >> 8 whole units; for speed 3072 that is 12 units.
   */
  public final boolean moveTowards(int tx, int ty, int speed) {
    if (this.posX == tx && this.posY == ty) {
      return true;
    }
    int ang = Game.angleOf(tx - this.posX, ty - this.posY);
    this.velX = (speed * Game.cos(ang)) >> 8;
    this.velY = (speed * Game.sin(ang)) >> 8;
    this.posX += this.velX;
    this.posY += this.velY;
    this.velX = 0;
    this.velY = 0;
    int epsilon = speed >> 8;
    if (Game.abs((this.posX - tx) >> 8) > epsilon
        || Game.abs((this.posY - ty) >> 8) > epsilon) {
      return false;
    }
    this.posX = tx;
    this.posY = ty;
    return true;
  }

  /**
   * A running script takes the whole tick. params[8] is a countdown, and dodge animations (base
   * 49–56 plus animOffset) hold the state machine until they finish, after which resumeAnim, if it
   * is 0 or more, is restored.
   */
  private void updateActor() {
    if (this.effect != null) {
      this.effect.update();
      if (this.effect.isFinished()) {
        this.effect = null;
      }
      return;
    }
    if (this.params[8] > 0) {
      this.params[8]--;
    }
    int curAnim = getCurrentAnimId();
    int dodgeAnimBase = 49 + animOffset();
    int dodgeAnimEnd = 57 + animOffset();
    if (curAnim >= dodgeAnimBase && curAnim < dodgeAnimEnd) {
      if (!isAnimationFinished()) {
        if (this.animLoops == -1) {
          setAnimation(curAnim, 1);
        }
        return;
      }
      if (this.resumeAnim >= 0) {
        setAnimation(this.resumeAnim, 1);
      }
    }
    // States: 0 links into the chain, 1 waits near the target, 2 walks to it, 3 and 4 ride with
    // the player's mount, 6 to 9 carry out beginLink, 10 hides with the player, 12 and 13 wait on
    // animations.
    switch (this.state) {
      case 0:
        this.frameData = getAttackTable(this.params[0]);
        if (this.params[4] > 0) {
          this.effect = new ScriptRunner();
          int scriptIndex = ScriptRunner.indexOfId(this.params[4]);
          this.effect.loadScript(scriptIndex, null);
          this.effect.restart();
          setState(1);
          return;
        }
        this.velX = 0;
        this.velY = 0;
        // params[6] is the id of the actor this one follows. Following the player makes it
        // attackTarget. Following attackTarget, or an actor that follows the player, makes it
        // fallbackTarget. A third link becomes currentUnit.
        if (this.params[6] > 0) {
          if (this.params[6] == player.actorId) {
            this.target = player;
            attackTarget = this;
            setFlag(4);
          } else {
            this.target = Game.findSprite(this.params[6]);
            if (this.target != null) {
              if (this.target == attackTarget || this.target.params[6] == player.actorId) {
                fallbackTarget = this;
              } else {
                Sprite targetLeader = Game.findSprite(this.target.params[6]);
                if (targetLeader != null) {
                  if (this.target == fallbackTarget || targetLeader.params[6] == player.actorId) {
                    currentUnit = this;
                  }
                  Sprite leaderOfLeader = Game.findSprite(targetLeader.params[6]);
                  if (leaderOfLeader != null
                      && (this.target == currentUnit || leaderOfLeader.params[6] == player.actorId)) {
                  }
                }
              }
            }
          }
        } else {
          StringBuffer e = new StringBuffer();
          e.append("No Link actor of this:").append(this.actorId);
        }
        setState(1);
        break;

      case 1:
        // When the player rides a mount of kind 4 or 32, or the hero's mount is kind 27, the actor
        // switches to riding, unless params[0] is 22; params[7] is cleared to act as the riding
        // countdown.
        if (this.params[0] != 22 && player.mount != null && !Game.suspended
            && player.mount.effect == null
            && (player.mount.kind == 4
                || player.mount.kind == 32
                || Game.player.mount.kind == 27)) {
          playAnim(115, 1);
          this.params[7] = 0;
          setState(3);
          break;
        }
        if (this.target != null) {
          // The first two links copy the player's position and hide under flag 16 while the player
          // is in state 5.
          if ((attackTarget == this || fallbackTarget == this)
              && player.state == 5) {
            this.posX = player.posX;
            this.posY = player.posY;
            setFlag(16);
            setState(10);
            break;
          }
          snapToSprite(this.target);
          playAnim(16, -1);
          // The actor stays put while the target is the player in mode 18, or a linked actor
          // hiding in state 10.
          if (this.target.actorId == player.actorId) {
            if (player.isState(18)) {
              break;
            }
          } else if (this.target.state == 10) {
            break;
          }

          // Beyond 70 it starts walking; state 2 stops at the same distance.
          int dist = Game.distance(this, this.target);
          if (dist > 70) {
            setState(2);
          }
        }
        break;

      case 2: {
        snapToSprite(this.target);
        playAnim(8, -1);
        int dist = Game.distance(this, this.target);
        if (dist <= 70) {
          this.waypoint = null;
          setState(1);
        }
        // Still moves this tick even when it has just switched back to state 1.
        this.moveTowards(this.target.posX, this.target.posY, 3072);
        break;
      }

      case 3:
        if (player.mount == null || Game.suspended || player.mount.effect != null) {
          this.waypoint = null;
          this.params[7] = 0;
          setState(1);
          break;
        }
        snapToSprite(player.mount);
        if (isAnimationFinished()) {
          playAnim(123, -1);
        }

        if (this.animLoops != -1) {
          break;
        }
        // Once the countdown goes negative, it aims at the selectNeighbor offset and launches
        // through the player's running order, or through a new action 201. It then pauses 10 to 49
        // ticks in state 4.
        if (this.params[7] < 0) {
          playAnim(131, 1);
          applyOffset(0);
          // A zero offset leaves params[7] negative, so the attempt repeats next tick.
          if (this.offset[0] != 0 || this.offset[1] != 0) {
            int ox = this.posX + (this.offset[0] << 8);
            int oy = this.posY + (this.offset[1] << 8);
            if (player.currentOrder == null || player.currentOrder.isPiercing() == true) {
              Action fallback = Action.find(201, 0);
              fallback.run(ox, oy, angleToSprite(ox, oy, player.mount), 2, this.offset[0],
                  this.offset[1]);
            } else {
              player.currentOrder.run(ox, oy, angleToSprite(ox, oy, player.mount), 2,
                  this.offset[0],
                  this.offset[1]);
            }
            this.params[7] = Game.randomRange(10, 50);
            setState(4);
          }
          break;
        }
        playAnim(123, -1);
        // Starting from 0, this reaches -1 on the first tick, so the launch happens on the second.
        this.params[7]--;
        break;

      case 4:
        if (this.isAnimationFinished()) {
          playAnim(16, -1);
        }
        this.params[7]--;
        if (this.params[7] <= 0) {
          setState(1);
        }
        break;

      case 5:
        if (this.isAnimationFinished()) {
          playAnim(73, -1);
        }
        break;

      case 6:
        // Walks to the point stored by beginLink, then plays animation 226 once before following
        // the leader.
        if (this.moveTowards(this.params[9], this.params[10], 3072)) {
          snapToSprite(this.neighbor);
          playAnim(226, 1);
          setState(7);
        }
        break;

      case 7:
        if (this.isAnimationFinished()) {
          followLeader();
          setState(9);
        }
        break;

      case 8:
        if (this.isAnimationFinished()) {
          setState(1);
        }
        break;

      case 9:
        followLeader();
        break;

      case 10:
        // The first link leaves hiding when the player leaves mode 5; the second leaves when the
        // first is back in state 1 or the player is in mode 2.
        if (attackTarget == this) {
          if (!player.isState(5)) {
            clearFlag(16);
            setState(2);
          }
        } else if (fallbackTarget == this && (attackTarget.state == 1
            || player.isState(2))) {
          clearFlag(16);
          setState(2);
        }
        break;

      case 11:
        break;

      case 12:
        if (this.isAnimationFinished()) {
          int state = getCurrentAnimId();
          if (state >= 361 && state < 369) {
            playAnim(16, -1);
            setState(savedState);
          } else {
            playAnim(353, -1);
          }
        }
        break;

      case 13:
        // Waits for the animation only while animLoops is set.
        if (this.animLoops != -1 && this.isAnimationFinished() != true) {
          break;
        }
        this.clearMovement();
        setState(1);
        break;

      default:
        break;
    }
  }

  /**
   * The chain position chooses the neighbor's slot, 0 to 2; other actors reuse whatever offset the
   * neighbor last had. A zero offset leaves the position unchanged.
   */
  private void followLeader() {
    if (this == attackTarget) {
      this.neighbor.applyOffset(0);
    } else if (this == fallbackTarget) {
      this.neighbor.applyOffset(1);
    } else if (this == currentUnit) {
      this.neighbor.applyOffset(2);
    }
    if (this.neighbor.offset[0] != 0 || this.neighbor.offset[1] != 0) {
      this.posX = this.neighbor.posX + (this.neighbor.offset[0] << 8);
      this.posY = this.neighbor.posY + (this.neighbor.offset[1] << 8);
    }
  }

  /**
   * Final id is base + direction, plus animOffset for kind 7; for example, base 16 with direction
   * 3 and params[0] 19 gives 49.
   */
  public final void playAnim(int animId, int repeat) {
    if (this.kind == 7) {
      animId += animOffset();
    }
    setAnimation(animId + this.direction, repeat);
  }

  private int animOffset() {
    switch (this.params[0]) {
      case 18:
        return 200;
      case 19:
        return 30;
      case 22:
        return 35;
      default:
        return 0;
    }
  }

  private boolean isDying() {
    if (this.state == 9) {
      return true;
    }
    return false;
  }

  private boolean isAlerted() {
    if (this.state == 1 || this.state == 2) {
      return true;
    }
    return false;
  }

  /**
   * Ignored while a link is already in progress (states 6, 7, 9); stores the destination in
   * params[9] and params[10] for state 6.
   */
  void beginLink(Sprite s, int x, int y) {
    if (this.state == 6 || this.state == 7 || this.state == 9) {
      return;
    }
    this.neighbor = s;
    faceTarget(x, y);
    playAnim(8, -1);
    this.params[9] = x;
    this.params[10] = y;
    setState(6);
  }

  /**
   * Moves at once and plays animation 234 once; state 8 returns to 1 when it ends.
   */
  private void teleportTo(int x, int y) {
    if (this.state == 8) {
      return;
    }
    faceTarget(x, y);
    playAnim(234, 1);
    this.posX = x;
    this.posY = y;
    setState(8);
  }

  /**
   * True only for kind 9 in state 0 or less, 3 or 4.
   */
  final boolean canTrigger() {
    if (this.kind != 9) {
      return false;
    }
    if (this.state > 0 && this.state != 3 && this.state != 4) {
      return false;
    }
    return true;
  }

  /**
   * A script takes the whole tick. Setup either starts script params[9], links to a kind-102 actor
   * given by params[8] and follows its route in state 6, or derives a state from the animation id,
   * so id 7 gives state 3. Velocity is applied after every other state.
   */
  private void updateFollower() {
    if (this.effect != null) {
      this.effect.update();
      if (this.effect.isFinished()) {
        this.effect = null;
      }
      return;
    }
    this.setFlag(536870912);
    switch (this.state) {
      case 0:
        this.velX = 0;
        this.velY = 0;
        if (this.params[9] > 0) {
          this.effect = new ScriptRunner();
          int scriptIndex = ScriptRunner.indexOfId(this.params[9]);
          this.effect.loadScript(scriptIndex, null);
          this.effect.restart();
          setState(1);
          return;
        }
        if (this.params[8] >= 0) {
          this.flags &= ~4;
          Sprite s = Game.findSprite(this.params[8]);
          if (s != null) {
            if (s.kind == 102) {
              this.left = s;
              setState(6);
              return;
            }
          }
        } else {
          this.setState(1 + this.getCurrentAnimId() % 5);
        }
        break;

      case 2:
        if (this.isAnimationFinished()) {
          this.setState(1);
        }
        break;

      case 3:
        if (this.isAnimationFinished()) {
          this.setState(4);
        }
        break;

      case 5:
        if (this.isAnimationFinished()) {
          this.setState(1);
        }
        break;

      case 6:
        updateRoute();
        break;

      case 7:
        this.velX = 0;
        this.velY = 0;
        // State 7 holds still for params[10] ticks.
        this.params[10]--;
        if (this.params[10] <= 0) {
          this.setState(1);
        }
        break;

      default:
        break;
    }
    this.applyVelocity();
  }

  /**
   * Setup picks by animation id: 5 or less goes to state 5, 8 or 9 to state 1 with zero body
   * height and flag 0x40, and anything else to state 4.
   */
  private void updateIdle() {
    switch (this.state) {
      case 0:
        this.velX = 0;
        this.velY = 0;
        if (this.getCurrentAnimId() <= 5) {
          this.setState(5);
        } else {
          if (this.getCurrentAnimId() == 8
              || this.getCurrentAnimId() == 9) {
            this.bodyHeight = 0;
            this.flags |= 0x40;
            this.setState(1);
            break;
          }

          this.setState(4);
        }
        break;

      case 1:
        // Shows animation 9 while this is the player's mount and it is holding, otherwise 8.
        if (player.mount == this && player.mount.isHolding()) {
          this.setAnimation(9, -1);
        } else {
          this.setAnimation(8, -1);
        }
        break;

      case 3:
        // Counts params[3] down, loaded from params[2] when touched, then plays 6 once and returns
        // to state 4.
        if (this.params[3] <= 0) {
          this.setAnimation(6, 1);
          this.setState(4);
        } else {
          this.params[3]--;
          if (this.isAnimationFinished()) {
            this.setAnimation(5, -1);
          }
        }
        break;

      case 4:
        if (this.isAnimationFinished()) {
          this.setAnimation(7, -1);
        }
        if (player.mount != null) {
          // Only an overlapping player mount of kind 10 triggers it.
          if (player.mount.kind == 10
              && Game.intersects(player.mount.bounds, this.bounds) == true) {
            this.params[3] = this.params[2];
            this.setAnimation(4, 1);
            this.setState(3);
          }
        }
        break;

      case 5:
        if (Game.frameCount % 4 != 0) {
        }
        break;

      default:
        break;
    }
    this.applyVelocity();
  }

  /**
   * State 0 resets with chance 49 in 100, since randomRange(0, 100) > 50 means 51 to 99; otherwise
   * it picks a target. State 2 reads the player's keys, and state 3 flies toward the player.
   */
  private void updateChase() {
    switch (this.state) {
      case 0:
        if (this.params[3] < 0) {
          this.destroy();
          break;
        }
        if (Game.randomRange(0, 100) > 50) {
          this.clearMovement();
          break;
        }
        this.pickTarget();
        break;

      case 1:
        this.params[5]--;
        if (this.params[5] <= 0) {
          this.pickTarget();
        }
        break;

      case 2:
        // The target's params[4] selects the key mask; pressing it hands off to the player.
        // Otherwise each direction mask turns the player to a fixed angle.
        if (this.target != null && Game.isKeyDown(Game.keyMasks[this.target.params[4]]) == true) {
          this.target.releaseChild();
          if (this.auraEffect != null) {
            this.auraEffect.reset();
            this.auraEffect = null;
          }
          player.snapToSprite(this.target);
          player.playAnim(24, -1);
          player.tryCreateChild(18, player.posX, player.posY);
          player.markChildIdle();
          this.setFlag(64);
        } else if (Game.isKeyDown(Game.MASK_RIGHT)) {
          ((Sprite) player).setDirectionFromAngle(0);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(512) == true) {
          ((Sprite) player).setDirectionFromAngle(32);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(Game.MASK_DOWN)) {
          ((Sprite) player).setDirectionFromAngle(64);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(128) == true) {
          ((Sprite) player).setDirectionFromAngle(96);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(Game.MASK_LEFT)) {
          ((Sprite) player).setDirectionFromAngle(128);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(2) == true) {
          ((Sprite) player).setDirectionFromAngle(160);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(Game.MASK_UP)) {
          ((Sprite) player).setDirectionFromAngle(224);
          player.playAnim(24, -1);
        } else if (Game.isKeyDown(8) == true) {
          ((Sprite) player).setDirectionFromAngle(256);
          player.playAnim(24, -1);
        }

        // Recreates the target's child whenever the player has none.
        if (this.target != null
            && player.nextActor == null) {
          this.target.tryCreateChild(13
              + this.target.params[4], this.target.posX, this.target.posY);
          this.target.markChildIdle();
        }

        // The player's next actor carrying flag 16 ends the round and frees both children.
        if (player.nextActor != null && player.nextActor.hasFlag(16) == true) {
          this.clearFlag(64);
          this.target.releaseChild();
          player.markChildBusy();
          player.releaseChild();
          break;
        }

        if (this.animLoops == -1) {
          this.setAnimation(this.getCurrentAnimId(), 1);
        }
        if (this.isAnimationFinished()) {
          this.clearMovement();
        }
        break;

      // params[3] and params[4] hold the start screen point and params[5] counts ticks; after 8
      // ticks the player's child is released.
      case 3: {
        this.params[5]++;
        int targetX = player.screenX;
        int targetY = player.screenY - 40;
        if (this.params[5] >= 8) {
          player.releaseChild();
          this.setState(4);
          break;
        }
        // Move along a curve from the start point to the player over 8 ticks.
        Game.quadBezier(this.params[3], this.params[4], (this.params[3] + targetX) >> 1,
            (this.params[4] + targetY) >> 1, targetX,
            targetY, (this.params[5] * Game.CURVE_SCALE) / 8);
        this.screenX = Game.curveX;
        this.screenY = Game.curveY;
        // Updates world position from the new screen position.
        this.syncFromScreen();
        break;
      }

      default:
        break;
    }
  }

  /**
   * Starts from actor params[3] and follows params[3] links 0 to 9 times; a missing or non-kind-5
   * actor along the way, or a missing last one, destroys this sprite. Example: 2 hops go A, B,
   * then C, and C becomes the target.
   */
  private void pickTarget() {
    int tickCount = Game.randomRange(0, 10);
    this.target = null;
    this.target = Game.findSprite(this.params[3]);
    while (tickCount > 0) {
      if (this.target == null) {
        this.destroy();
        return;
      }
      if (this.target.kind != 5) {
        this.destroy();
        return;
      }
      this.target = Game.findSprite(this.target.params[3]);
      tickCount--;
    }
    if (this.target == null) {
      this.destroy();
      return;
    }
    this.posX = this.target.posX;
    this.posY = this.target.posY;
    this.target.tryCreateChild(13 + this.target.params[4], this.target.posX,
        this.target.posY);
    this.target.markChildIdle();
    this.setFlag(8);
    this.clearFlag(16);
    // The animation and child ids follow the target's params[4], matching the key mask checked in
    // state 2.
    this.setAnimation(298 + this.target.params[4], 1);
    this.setState(2);
  }

/**
 * Runs a scene object as a small state machine. Its integer fields and its per-kind params array
 * hold position, speed, damage and counters. updateProjectile advances a shot by one frame. It
 * records a position trail and carries an attached sprite along. It fires follow-up actions for
 * timed orders of type 213 and 217. Then it moves the shot, tests it against the player and every
 * entry in Game.sprites, and reacts by the target's kind, until an impact or leaving the view ends
 * the shot. restart puts a sprite back into state 1 with fresh flags, links and effect.
 */
    Sprite next;
    Sprite prev;
    static Sprite selected;
    /**
     * A boss passes half of this value to createMarker after it takes a hit.
     */
    int power = 0;
    /**
     * The surface that reflectAngle bounces incoming shots off, when this sprite parries, reflects
     * or guards.
     */
    int surfaceAngle = 0;
    int[] pathData = null;
    private int timer;
    Action secondaryOrder;
    boolean active;
    /**
     * Position history stored as x, y pairs, newest pair first, so the array holds length / 2
     * positions.
     */
    private int[] trail;
    private int pendingAnim = -1;
    private boolean locked = false;
    private static int departDelay = 15;

    /**
     * Returns the sprite to state 1. It clears flags 8 and 64, sets flag 16, and copies params[4]
     * into params[5]. It resets the links of the attached sprite and the player and starts
     * animation 274 with mode -1. The effect is disposed and set to null, so a second restart does
     * not dispose it again.
     */
    private void restart() {
        clearFlag(8);
        clearFlag(64);
        setFlag(16);
        params[5] = params[4];
        if (target != null) {
            target.resetLinks();
        }
        player.resetLinks();
        setAnimation(274, -1);
        if (effect != null) {
            effect.release();
            effect = null;
        }
        setState(1);
    }

    /**
     * One frame of a shot. The timed-order checks run before the state switch and can destroy the
     * shot first. Every early return skips the params[10]++ at the end, so that counter only
     * counts frames that finished normally.
     */
    private void updateProjectile() {
        // Shift the position history by one entry and store the current position in front
        if (trail != null) {
            // Runs from the last pair down to pair 1, so each pair is copied before it is
            // overwritten. With length 6: pair 2 takes pair 1, then pair 1 takes pair 0, and pair
            // 0 then gets the current position. Here i - 1 << 1 is (i - 1) * 2, because the shift
            // binds after the subtraction.
            for (int i = this.trail.length / 2 - 1; i > 0; i--) {
                this.trail[i << 1] = this.trail[i - 1 << 1];
                this.trail[(i << 1) + 1] = this.trail[(i - 1 << 1) + 1];
            }
            this.trail[0] = this.posX;
            this.trail[1] = this.posY;
        }
        // The attached sprite sits on the shot's x. Its y gets a random extra of
        // Game.randomUpTo(50), so it jitters vertically every frame.
        if (target != null) {
            target.posX = this.posX;
            target.posY = this.posY + Game.randomRange(50);
        }
        // A type-213 order bursts once the frame counter passes its param 6. It spawns an effect
        // from params 2 and 5, launches the next action from here with this shot's side params[5],
        // and removes the shot before any movement this frame.
        if (this.currentOrder != null && this.currentOrder.type == 213 && this.params[10] > this.currentOrder.getParam(6)) {
            spawnUnit(this.posX, this.posY, this.currentOrder.getParam(2), -1, this.currentOrder.getParam(5), 103, -1);
            Action followUp;
            if ((followUp = this.currentOrder.nextAction()) != null) {
                Game.playSound(29);
                followUp.run(this.posX, this.posY, 0, this.params[5], 0, 0);
            }
            destroy();
            return;
        }
        // A type-217 order starts its spread at frame param 6, except for side-1 shots. On exactly
        // that frame it plays animation param 5 once, and param 11 on the attached sprite when
        // that param is zero or more.
        if (this.currentOrder != null && this.currentOrder.type == 217 && this.params[10] >= this.currentOrder.getParam(6) && this.params[5] != 1) {
            clearFlag(64);
            if (this.params[10] == this.currentOrder.getParam(6)) {
                setAnimation(this.currentOrder.getParam(5), 1);
                if (target != null && this.currentOrder.getParam(11) >= 0) {
                    target.setAnimation(this.currentOrder.getParam(11), 1);
                }
            }
            // Every second frame fire the next shot of the spread, rotating its angle
            if (this.params[10] % 2 == 0) {
                // The step divides 256 by the shot count plus one. With param 7 equal to 3 the
                // step is 64, so params[15] grows by 64 with every follow-up launched on an even
                // frame.
                int angleStep = Game.FULL_TURN / (this.currentOrder.getParam(7) + 1);
                Action followUp;
                if ((followUp = this.currentOrder.nextAction()) != null) {
                    followUp.run(this.posX, this.posY, this.params[15], this.params[5], 0, 0);
                    this.params[15] += angleStep;
                }
            }
        }
        switch (state) {
            case 0:
                // State 0 is set-up. A speed of zero or less becomes 10, except for shot types 6
                // and 8. Those types are also exempt from the stop-when-still test in state 1.
                if (this.params[7] <= 0 && this.params[14] != 6 && this.params[14] != 8) {
                    this.params[7] = 10;
                }
                // Side-3 shots first play animation 0 once in state 4 and only start flying when
                // it ends.
                if (this.params[5] == 3) {
                    setAnimation(0, 1);
                    setState(4);
                    break;
                }
                // Damage varies by up to 10 percent either way, with integer truncation. Damage 40
                // with a roll of 5 adds 5 * 40 / 100 = 2, giving 42. Damage below 10 stays
                // unchanged for small rolls.
                if (this.params[6] > 0) {
                    this.params[6] += Game.randomRange(-10, 10) * this.params[6] / 100;
                }
                setState(1);
                break;
            case 1:
                // Types 6 and 8 fly only until their animation finishes. After that the condition
                // fails and control reaches destroy() below.
                if (this.params[14] != 6 && this.params[14] != 8 || !isAnimationFinished()) {
                    velX = Game.cos(this.params[4]) * this.params[7];
                    velY = Game.sin(this.params[4]) * this.params[7];
                    applyVelocity();
                    updateAnimation(3);
                    // The shot ends through state 3 when a non-6/8 shot stands still, or when its
                    // bounds leave the view rectangle widened by 7680 on each side. 7680 is 30 <<
                    // 8, one tile of margin in position units.
                    if (velX == 0 && velY == 0 && this.params[14] != 6 && this.params[14] != 8 || !Game.intersects(bounds[0], bounds[1], bounds[2],
                            bounds[3], Game.viewRect[0] - 7680, Game.viewRect[1] - 7680, Game.viewRect[2] + 7680, Game.viewRect[3] + 7680)) {
                        setState(3);
                        break;
                    }
                    // The scan starts with the player as the candidate. Index -1 keeps it there,
                    // and indexes 0 and up swap in Game.sprites entries.
                    Sprite other = Sprite.player;
                    updateAnimation(0);
                    // Index -1 stands for the player, the others are the scene's sprites
                    for (int i = -1; i < Game.spriteCount; i++) {
                        if (i >= 0) {
                            other = Game.sprites[i];
                        }
                        // Sprites with flag 0x8000, and the shot itself, are never tested.
                        if ((other.flags & 0x8000) == 0 && other != this) {
                            other.updateAnimation(1);
                            // The player and kind 7 can be hit only by shots of side 0, 3 or 4.
                            // The other listed kinds, and any sprite reporting hittable, container
                            // or knockable, can be hit only by side 1 or 2. Every other kind is
                            // never hit.
                            if ((other.kind != 0 && other.kind != 7
                                    ? (other.kind == 4 || other.kind == 27 || other.kind == 20 || other.kind == 8
                                    || other.kind == 15 && other.actorId != -999 || other.isHittable() || other.isContainer() || other.isCarryingResource()
                                    || other.kind == 26 || other.kind == 30 || other.kind == 28 || other.kind == 31
                                    || other.kind == 5 && (other.params[0] == 76 || other.params[0] == 64) || other.kind == 32
                                    || other.kind == 33 || other.kind == 11) && (this.params[5] == 1 || this.params[5] == 2)
                                    : this.params[5] == 0 || this.params[5] == 3 || this.params[5] == 4) && Game.intersects(attackRect, other.box)) {
                                // A roll above 80, or a positive Game.forceCritical, makes the hit
                                // critical. The damage is then stored as 1.5 times, 40 becoming
                                // 60, so later hits by the same shot start from the raised value.
                                boolean critical = Game.randomRange(0, 100) > 80;
                                if (Game.forceCritical > 0) {
                                    critical = true;
                                }
                                if (critical) {
                                    this.params[6] = this.params[6] * 15 / 10;
                                }
                                // Inside this switch, break goes on to the impact handling after
                                // it, continue lets the shot pass through to the next candidate,
                                // and return ends the frame with the shot still alive.
                                switch (other.kind) {
                                    case 0:
                                        Sprite.player.applyDamage(this.params[6], this, critical);
                                        break;
                                    case 4:
                                    case 20:
                                        // Targets of kind 4 and 20 with no health left are skipped
                                        // by the continue below. A kind-4 target with params[0] 18
                                        // and params[1] 2 only raises event 18 and counts as an
                                        // impact.
                                        if (other.health > 0) {
                                            if (other.kind == 4 && other.params[0] == 18 && other.params[1] == 2) {
                                                Game.triggerEvent(18);
                                                break;
                                            }
                                            Sprite victim = other;
                                            int grabbed;
                                            // A target in state 22 is grabbed instead of damaged.
                                            // It gets params[9] = 5, focusSprite plays a random
                                            // action, and the target goes to state 25 if bit 64 of
                                            // its params[6] is set, otherwise to state 19.
                                            if (other.state == 22) {
                                                victim.params[9] = 5;
                                                focusSprite.setAnimation(pickRandomAction(), 1);
                                                if (testBits(victim.params[6], 64)) {
                                                    victim.setState(25);
                                                } else {
                                                    victim.setState(19);
                                                }
                                                grabbed = 1;
                                            } else {
                                                grabbed = 0;
                                            }
                                            // Damage applies only when nothing was grabbed, and
                                            // for kind 20 only while its params[5] is zero or
                                            // less. Otherwise the hit still counts as an impact.
                                            if (grabbed == 0 && (other.kind != 20 || other.params[5] <= 0)) {
                                                int parry;
                                                // Only kind-4 targets with params[9] at zero or less
                                                // can parry, and never against shot type 1. The
                                                // chance is a roll of 40 or less while guarding,
                                                // otherwise 20 or less.
                                                if ((parry = other.kind == 4 && other.params[9] <= 0 && this.params[14] != 1 ? 1 : 0)
                                                        != 0) {
                                                    if (other.isGuarding()) {
                                                        parry = Game.randomRange(0, 100) <= 40 ? 1 : 0;
                                                    } else {
                                                        parry = Game.randomRange(0, 100) <= 20 ? 1 : 0;
                                                    }
                                                }
                                                // A parried shot bounces back off the target
                                                if (parry != 0 && !testBits(other.params[6], 16)
                                                        && (other.state == 1 || other.state == 2 || other.state == 3)) {
                                                    int animId;
                                                    // The animation is remembered in previousAnim only
                                                    // when it lies outside both parry ranges, 131 to 138
                                                    // and 32 to 39, so back-to-back parries keep the
                                                    // animation from before the first one.
                                                    if (((animId = other.getCurrentAnimId()) < 131 || animId >= 139)
                                                            && (animId < 32 || animId >= 40)) {
                                                        other.resumeAnim = animId;
                                                    }
                                                    // params[9] = 5 also blocks further parries until
                                                    // the target lowers it back to zero.
                                                    other.params[9] = 5;
                                                    if (other.isGuarding()) {
                                                        Game.playSound(25);
                                                        other.playAnim(32, 1);
                                                    } else {
                                                        Game.playSound(25);
                                                        other.playAnim(131, 1);
                                                    }
                                                    // The parried shot reflects off the target's surface
                                                    // angle, reverses direction, doubles its speed (10
                                                    // becomes 20) and moves once. The return ends the
                                                    // frame, so the shot stays alive.
                                                    this.params[4] = angleDifference(this.params[4], other.surfaceAngle);
                                                    velX = -velX;
                                                    velY = -velY;
                                                    this.params[7] <<= 1;
                                                    applyVelocity();
                                                    return;
                                                }
                                                // After damage, a kind-20 target that is in neither
                                                // state 3 nor state 7 ends the frame, and the shot
                                                // shows no impact.
                                                other.tryAction(this.params[6], this.params[14]);
                                                if (other.kind == 20 && (other.state != 3 && other.state != 7 ? 0 : 1) == 0) {
                                                    return;
                                                }
                                                // Piercing shots leave the switch without moving.
                                                // Other shots jump to the target's x and to the
                                                // vertical centre of its bounds: bounds[1] 1000 and
                                                // bounds[3] 3000 give 2000, since >> binds after +.
                                                if (this.currentOrder != null && this.currentOrder.isPiercing()) {
                                                    break;
                                                }
                                                this.posX = other.posX;
                                                this.posY = other.bounds[1] + other.bounds[3] >> 1;
                                            }
                                            break;
                                        }
                                        continue;
                                    case 5:
                                        // For a kind-5 target with params[0] 76, a hit in state 20
                                        // moves it to state 21 with animation params[1] + 1, and
                                        // always counts as an impact.
                                        if (other.params[0] == 76) {
                                            if (other.state == 20) {
                                                other.setAnimation(other.params[1] + 1, 1);
                                                other.setState(21);
                                            }
                                            break;
                                        }
                                        // For params[0] 64 the target plays animation params[1] +
                                        // 16 and enters state 12, unless it is already in state 11
                                        // or 12. The shot passes through either way.
                                        if (other.params[0] == 64) {
                                            Sprite victim = other;
                                            if (other.state != 12 && victim.state != 11) {
                                                victim.resumeAnim = victim.getCurrentAnimId();
                                                victim.playAnim(victim.params[1] + 64 - 48, 1);
                                                victim.setState(12);
                                            }
                                            continue;
                                        }
                                        // Knockback orders push a kind-5 target away and keep
                                        // flying. Type-204 orders count as an impact, and all
                                        // other orders pass through.
                                        if (this.currentOrder != null && this.currentOrder.isKnockback()) {
                                            Game.angleOf(other.posX - this.posX, other.posY - this.posY);
                                            other.pushAway();
                                            continue;
                                        }
                                        if (this.currentOrder != null && this.currentOrder.type == 204) {
                                            break;
                                        }
                                        continue;
                                    case 7:
                                        {
                                            Sprite victim = other;
                                            int staggered;
                                            // A kind-7 target with a positive params[8] is still
                                            // reacting, so the hit counts as an impact without a
                                            // new reaction.
                                            if (other.params[8] > 0) {
                                                staggered = 0;
                                                break;
                                            }
                                            // A living target plays the hurt animation at 49 plus
                                            // its offset and sets params[8] to 5. previousAnim is
                                            // kept while the current animation is already in the
                                            // hurt range 49 to 56 plus that offset. A target with
                                            // no health plays 65 plus the offset and enters state
                                            // 5.
                                            if (victim.health > 0) {
                                                int animId = victim.getCurrentAnimId();
                                                int hurtStart = 49 + victim.animOffset();
                                                int hurtEnd = 57 + victim.animOffset();
                                                if (animId < hurtStart || animId >= hurtEnd) {
                                                    victim.resumeAnim = animId;
                                                }
                                                victim.playAnim(hurtStart, 1);
                                                victim.params[8] = 5;
                                            } else {
                                                victim.resumeAnim = -1;
                                                victim.playAnim(65 + victim.animOffset(), 1);
                                                victim.setState(5);
                                            }
                                            staggered = 1;
                                            break;
                                        }
                                    case 11:
                                        // Deflect the hit object in the shot's direction
                                        if (this.params[5] == 1 && this.currentOrder != null && !this.currentOrder.isPiercing()) {
                                            // The struck object takes the shot's angle and three
                                            // times its own speed (10 becomes 30). It becomes a
                                            // side-1 object, so the target filter now lets it hit
                                            // the same kinds a side-1 shot can.
                                            other.params[4] = this.params[4];
                                            other.params[7] *= 3;
                                            other.velX = Game.cos(other.params[4]) * other.params[7];
                                            other.velY = Game.sin(other.params[4]) * other.params[7];
                                            other.applyVelocity();
                                            other.params[5] = 1;
                                            other.clearFlag(64);
                                        }
                                        break;
                                    case 15:
                                        // Knockback orders push a kind-15 target along the line
                                        // from the shot. Any hit on kind 15 ends the frame without
                                        // an impact.
                                        if (this.currentOrder != null && this.currentOrder.isKnockback()) {
                                            other.startPursuit(Game.angleOf(other.posX - this.posX, other.posY - this.posY));
                                        }
                                        return;
                                    case 17:
                                        // Kind 17 only gets here through isHittable, isContainer
                                        // or isKnockable. A container is opened once, and a later
                                        // hit leaves it open.
                                        if (other.isContainer()) {
                                            if (!other.isOpened()) {
                                                other.resetToIdle();
                                            }
                                            break;
                                        }
                                        // A knockable target clears bit 0 of params[14] and is
                                        // thrown at speed 10 along the line from the shot. Here
                                        // cos * 5 << 1 is (cos * 5) * 2. It then enters state 13
                                        // with params[13] set to 8.
                                        if (this.currentOrder != null && other.isCarryingResource()) {
                                            other.params[14] &= ~1;
                                            int angle = Game.angleOf(other.posX - this.posX, other.posY - this.posY);
                                            other.velX = Game.cos(angle) * 5 << 1;
                                            other.velY = Game.sin(angle) * 5 << 1;
                                            other.params[13] = 8;
                                            other.setState(13);
                                        }
                                        break;
                                    case 26:
                                        // A target that is not immune breaks open only in state 1
                                        // and only under a type-204 order. Knockback orders end
                                        // the frame, other orders count as an impact, and immune
                                        // targets let the shot pass.
                                        if (!other.isImmune()) {
                                            Action order = this.currentOrder;
                                            Sprite victim = other;
                                            switch (other.state) {
                                                case 1:
                                                    if (order != null && order.type == 204) {
                                                        victim.faceRight();
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            if (this.currentOrder != null && this.currentOrder.isKnockback()) {
                                                return;
                                            }
                                            break;
                                        }
                                        continue;
                                    case 27:
                                        // A kind-27 target with params[9] at zero or less is
                                        // damaged when hasAnyTarget is false. Otherwise it resets
                                        // params 25 and 26, sets params[23] to 255 and enters
                                        // state 7.
                                        if (other.params[9] <= 0) {
                                            if (!hasAnyTarget()) {
                                                if (other.tryAction(this.params[6], this.params[14])) {}
                                                break;
                                            }
                                            other.params[25] = 0;
                                            other.params[26] = 0;
                                            other.params[23] = 255;
                                            other.setState(7);
                                        }
                                        break;
                                    case 28:
                                        // Bit 4 of the target's params[5] blocks the effect.
                                        // Type-204 orders pass the real damage and critical flag
                                        // to onHealthChanged, and others pass zero damage.
                                        if (!testBits(other.params[5], 4)) {
                                            if (this.currentOrder != null && this.currentOrder.type == 204) {
                                                other.onHealthChanged(this.params[6], this.params[14], critical);
                                                break;
                                            }
                                            other.onHealthChanged(0, this.params[14], false);
                                        }
                                        break;
                                    case 30:
                                        // A kind-30 target in state 1 falls to state 2 with
                                        // animation 8 against piercing orders, or to state 3 with
                                        // animation 24 against type-204 orders. Either way the
                                        // player scores params[7], or 300 when it is negative.
                                        // Other orders pass through.
                                        if (this.currentOrder != null && this.currentOrder.isPiercing()) {
                                            Sprite victim = other;
                                            if (other.state == 1) {
                                                victim.setState(2);
                                                victim.playAnim(8, 1);
                                                Game.addScore(victim.params[7] >= 0 ? victim.params[7] : 300);
                                                victim.health = 0;
                                            }
                                            break;
                                        }
                                        if (this.currentOrder != null && this.currentOrder.type == 204) {
                                            Sprite victim = other;
                                            if (other.state == 1) {
                                                victim.setState(3);
                                                victim.playAnim(24, 1);
                                                Game.addScore(victim.params[7] >= 0 ? victim.params[7] : 300);
                                                victim.health = 0;
                                            }
                                            break;
                                        }
                                        continue;
                                    case 31:
                                        // When the toggle succeeds and params[8] holds a positive
                                        // id, the sprite with that id is toggled the opposite way.
                                        if (other.tryToggle(true) && other.params[8] > 0) {
                                            Sprite linked;
                                            (linked = Game.findSprite(other.params[8])).tryToggle(false);
                                        }
                                        break;
                                    case 32:
                                        {
                                            Sprite attacker = this;
                                            Sprite victim = other;
                                            // A hit removes the target's script.
                                            if (other.effect != null) {
                                                victim.effect = null;
                                            }
                                            // Heavy targets, with params[19] equal to 1, take a
                                            // fixed 12 from side-2 shots and 50 from all others,
                                            // instead of the shot's damage.
                                            int heavy = victim.params[19] == 1 ? 1 : 0;
                                            int reflected;
                                            switch (victim.state) {
                                                case 1:
                                                    {
                                                        if (heavy != 0) {
                                                            victim.health -= attacker.params[5] == 2 ? 12 : 50;
                                                        } else {
                                                            victim.health -= attacker.params[6];
                                                        }
                                                        // Example: health 60 and damage 40 leave 20, so the
                                                        // target plays animation 72 and enters state 5.
                                                        // Reaching zero sets health to exactly 0 and moves
                                                        // to state 6.
                                                        if (victim.health > 0) {
                                                            Game.playSound(18);
                                                            victim.playAnim(72, 1);
                                                            victim.setState(5);
                                                            reflected = 0;
                                                            break;
                                                        }
                                                        victim.health = 0;
                                                        Game.playSound(21);
                                                        // A defeat scores params[18], or 1000 when it is
                                                        // negative. A heavy target also gets flag bit 29 and
                                                        // animation 185.
                                                        Game.addScore(victim.params[18] >= 0 ? victim.params[18] : 1000);
                                                        if (heavy != 0) {
                                                            victim.setFlag(536870912);
                                                            victim.playAnim(185, 1);
                                                        } else {
                                                            victim.playAnim(80, 1);
                                                        }
                                                        victim.setState(6);
                                                        PlayerUnit.incrementKillCount();
                                                        Sprite drop;
                                                        // A positive params[11] names a sprite that is moved
                                                        // to the defeated target's position and made to
                                                        // appear.
                                                        if (victim.params[11] > 0 && (drop = Game.findSprite(victim.params[11])) != null) {
                                                            drop.posX = victim.posX;
                                                            drop.posY = victim.posY;
                                                            drop.appear();
                                                        }
                                                        reflected = 0;
                                                        break;
                                                    }
                                                // A target in state 10 reflects the shot: it plays
                                                // animation 64 and goes to state 9, while the shot
                                                // bounces back at double speed and the frame ends.
                                                case 10:
                                                    victim.playAnim(64, 1);
                                                    victim.setState(9);
                                                    attacker.params[4] = angleDifference(attacker.params[4], victim.surfaceAngle);
                                                    attacker.velX = -attacker.velX;
                                                    attacker.velY = -attacker.velY;
                                                    attacker.params[7] <<= 1;
                                                    attacker.applyVelocity();
                                                    reflected = 1;
                                                    break;
                                                default:
                                                    reflected = 0;
                                                    break;
                                            }
                                            if (reflected != 0) {
                                                return;
                                            }
                                            break;
                                        }
                                    case 33:
                                        {
                                            boolean wasCritical = critical;
                                            Sprite attacker = this;
                                            Sprite boss = other;
                                            int damage = attacker.params[6];
                                            int beam;
                                            // Only type-217 orders count as a beam. Other shots
                                            // against a guarded boss only affect the guard: it is
                                            // dropped when its health is gone, otherwise it plays
                                            // animation 3.
                                            if ((beam = attacker != null && attacker.currentOrder != null && attacker.currentOrder.type == 217 ? 1 : 0) == 0
                                                    && boss.hasActiveShadow()) {
                                                Sprite guarded = boss;
                                                if (boss.target.health <= 0) {
                                                    guarded.dismissShadow();
                                                } else {
                                                    guarded.target.setAnimation(3, 1);
                                                }
                                            } else if (boss.params[31] <= 0
                                                    && (boss.state == 5 || boss.state == 8 || boss.state == 7 || beam != 0)) {
                                                // A boss takes damage only while params[31] is zero
                                                // or less and it is in state 5, 7 or 8, or the shot
                                                // is a beam. In phase 0 each hit sets a 30-frame
                                                // wait in params[31], unless the hit reaches the
                                                // health floor.
                                                if (boss.params[30] == 0) {
                                                    boss.health -= damage;
                                                    Game.playSound(18);
                                                    // Health floor reached: run the boss's script and enter the next phase
                                                    if (boss.health <= boss.params[6] / 10) {
                                                        boss.health = boss.params[6] / 10;
                                                        // The global runner is replaced before the script id
                                                        // is looked up, so an id that is not found still
                                                        // leaves a new runner with nothing loaded.
                                                        Game.activeScript = new ScriptRunner();
                                                        int scriptIndex;
                                                        if ((scriptIndex = ScriptRunner.indexOfId(boss.params[18])) >= 0) {
                                                            Game.activeScript.loadScript(scriptIndex, null);
                                                            Game.activeScript.restart();
                                                        }
                                                        // params[30] = 1 marks the second phase. From then
                                                        // on only the beam branch below reacts to hits.
                                                        boss.params[30] = 1;
                                                        boss.setState(1);
                                                        if (boss.neighbor != null) {
                                                            boss.neighbor.flags |= 0x30;
                                                        }
                                                        notifyBossPhase();
                                                        // params 24 to 26 are cleared, then the scene is refreshed.
                                                        boss.params[26] = 0;
                                                        boss.params[25] = 0;
                                                        boss.params[24] = 0;
                                                        Game.refresh();
                                                    } else {
                                                        boss.params[31] = 30;
                                                    }
                                                    // With about even odds the boss jumps to the player
                                                    // and drops a marker of type 16 or 17 at its new
                                                    // position, with half its power.
                                                    if (Game.randomRange(0, 100) < 50) {
                                                        boss.snapToSprite(Sprite.player);
                                                        if (Game.randomRange(0, 100) % 2 == 0) {
                                                            int x = boss.posX;
                                                            int y = boss.posY;
                                                            int halfPower = boss.power / 2;
                                                            int markerY = y;
                                                            int markerX = x;
                                                            createMarker(x, markerY, 16, 2, halfPower);
                                                        } else {
                                                            int x = boss.posX;
                                                            int y = boss.posY;
                                                            int halfPower = boss.power / 2;
                                                            int markerY = y;
                                                            int markerX = x;
                                                            createMarker(x, markerY, 17, 3, halfPower);
                                                        }
                                                    }
                                                } else if (boss.params[30] == 1 && attacker.currentOrder != null && attacker.currentOrder.type == 217) {
                                                    // In phase two a beam hit plays animation 48 and
                                                    // sets state 13, and releases a type-18 child when
                                                    // one can be created.
                                                    boss.playAnim(48, 1);
                                                    boss.setState(13);
                                                    if (boss.tryCreateChild(18, boss.posX, boss.posY)) {
                                                        boss.releaseChild();
                                                    }
                                                }
                                            }
                                            int beamHit;
                                            // Non-beam shots that meet a guard bounce back with an
                                            // effect and end the frame. All other boss hits count
                                            // as an impact.
                                            if ((beamHit = this.currentOrder != null && this.currentOrder.type == 217 ? 1 : 0) == 0 && other.hasActiveShadow()) {
                                                spawnUnit(this.posX, this.posY, 20, -1, 31, 110, -1);
                                                this.params[4] = angleDifference(this.params[4], other.surfaceAngle);
                                                velX = -velX;
                                                velY = -velY;
                                                this.params[7] <<= 1;
                                                applyVelocity();
                                                return;
                                            }
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // The impact handling. Side-3 and side-4 shots play their end
                                // animation, and other shots except type 8 spawn the order's
                                // impact. That last branch needs currentOrder to be set.
                                if (this.currentOrder == null || !this.currentOrder.isPiercing()) {
                                    if (this.params[5] == 3) {
                                        setAnimation(3, 1);
                                    } else if (this.params[5] == 4) {
                                        setAnimation(30, 1);
                                    } else if (this.params[14] != 8) {
                                        this.currentOrder.spawnImpact(this.posX, this.posY, this.params[4]);
                                    }
                                    // The break leaves the whole target scan, so a non-piercing
                                    // shot hits at most one sprite per frame. While hasAnyTarget
                                    // holds, a kind-27 hit leaves the shot flying.
                                    if (other.kind == 27 && hasAnyTarget()) {
                                        break;
                                    }
                                    Game.doScreenFlash(0, 4, 2);
                                    setState(5);
                                    break;
                                }
                                // Piercing shots flash the screen and keep scanning, so they can
                                // hit every overlapping sprite in the same frame.
                                Game.doScreenFlash(0, 4, 2);
                            }
                        }
                    }
                    // Piercing shots and type 8 ignore walls.
                    if (this.currentOrder != null && this.currentOrder.isPiercing() || this.params[14] == 8) {
                        Game.doScreenFlash(0, 4, 2);
                        break;
                    }
                    // Stop the shot when it runs into a blocked tile
                    if (!isOpenCell(((this.posX >> 8) - this.params[8]) / Game.TILE, ((this.posY >> 8) - this.params[9]) / Game.TILE)) {
                        Game.doScreenFlash(0, 4, 2);
                        if (this.params[5] == 3) {
                            setAnimation(3, 1);
                            setState(5);
                            break;
                        }
                        if (this.params[5] == 4) {
                            setAnimation(15, 1);
                            setState(5);
                            break;
                        }
                        // Other shots show the impact and go to state 2, which moves to state 3
                        // and is destroyed in the frame after that, so the impact gets two more
                        // frames on screen.
                        this.currentOrder.spawnImpact(this.posX, this.posY, this.params[4]);
                        setState(2);
                    }
                    break;
                }
                // Reached only by a type-6 or type-8 shot whose animation has finished.
                destroy();
                return;
            // A one-frame pause before removal.
            case 2:
                setState(3);
                break;
            case 3:
                destroy();
                break;
            case 4:
                // Waits for the launch animation of a side-3 shot, then switches to animation 1
                // and flies in state 1.
                if (animLoops != 1) {
                    setAnimation(getCurrentAnimId(), 1);
                }
                if (isAnimationFinished()) {
                    setAnimation(1, -1);
                    setState(1);
                }
                break;
            case 5:
                // Lets the impact animation play out before the shot is removed.
                if (animLoops != 1) {
                    setAnimation(getCurrentAnimId(), 1);
                }
                if (isAnimationFinished()) {
                    destroy();
                }
                break;
            default:
                break;
        }
        // Counts completed frames. The timed 213 and 217 checks compare it against their order's
        // param 6.
        this.params[10]++;
    }

/*
 * Holds per-entity state for units, effects and scripted triggers: fixed-point position,
 * animation, an integer parameter array and links to other sprites, plus statics shared by every
 * instance such as the player and focus. createUnit builds a sprite from a short record through
 * fromData and may attach a projectile. updateSheetEffect runs each frame, branching on params[0] to
 * move effects, damage the player or other sprites and destroy finished effects. executeScript
 * reacts to the player entering a rectangle, either warping the player through syncPlayer or
 * starting a scripted move. paint draws icon 4 at the sprite, and updateView advances the
 * animation.
 */
	static Sprite extraSlot;
	Point p;

	int vel;

	int facing;
	int[][][] baseData;
	private int[] corners;

	public static Sprite createUnit(int x, int y, int spriteType, int j, int animId, int extraFrames, int hitPoints, int targetX, int targetY, int animType, int extraParam1, int extraParam2, int metaData, int speed, int facing, int extraParam3) {
		// Arguments are narrowed to short, so values outside -32768..32767 wrap; x and y are first
		// reduced to whole units, and slot 7 is always 100.
		Sprite unit = fromData(11, new short[]{11, -1, (short)(x>>8), (short)(y>>8), (short)spriteType, (short)j, (short)animId, 100, (short)extraFrames, (short)hitPoints, (short)targetX, (short)targetY, (short)animType, (short)extraParam1, (short)extraParam2, (short)metaData, (short)speed, (short)facing, (short)extraParam3});
		// A projectile is attached only when metaData and speed are both non-negative, spawned 50
		// scaled units below the unit.
		if(metaData>=0&&speed>=0)
				unit.target=createProjectile(x,y+ Game.toFixed(50), metaData, -1, speed, 0, -1);
		unit.corners = new int[4];
		return unit;
	}

	/**
	 * The angle (0 to 255) from (x, y) to the sprite; 0 for a null sprite. On each axis the box centre is used when the box has extent
	 * there, otherwise the position; for box[0]=1000 and box[2]=3000 the x term is 2000 - x,
	 * because + binds tighter than >>.
	 */
	public static int angleToSprite(int x, int y, Sprite sprite) {
		if (sprite == null)
			return 0;
		sprite.updateAnimation(1);

		int dx, dy;
		if (sprite.box[0] == sprite.box[2]) {
			dx = sprite.posX - x;
		} else {
			dx = (sprite.box[0] + sprite.box[2] >> 1) - x;
		}
		if (sprite.box[1] == sprite.box[3]) {
			dy = sprite.posY - y;
		} else {
			dy = (sprite.box[1] + sprite.box[3] >> 1) - y;
		}
		return Game.angleOf(dx, dy);
	}

	private void updateSheetEffect() {
		switch (params[0]) {
		case 0:
			break;
		case 4:
			break;
		case 10:
			break;
		case 11:
			break;
		case 20:
		case 59:
			if (animLoops == -1) {
				setAnimation(getCurrentAnimId(), 1);
			}
			if ((animation.currentAnimation()) == 9) {
				if (Game.intersects(bounds,
						Game.viewRect) == true)
					Game.triggerEvent(32);
			}
			updateAnimation(0);
			// For kind 59 with a non-empty attack rectangle, level is kept one below the player's
			// level.
			if (level >= Sprite.player.level
					&& params[0] == 59
					&& attackRect[0] != attackRect[2])
				level = Sprite.player.level - 1;
			if (Game.intersects(attackRect,
					Sprite.player.attackRect) == true)
				Sprite.player.applyDamage(100, this);
			if (isAnimationFinished()) {
				destroy();
			}
			break;
		case 32:
			switch (state) {
			case 1:

				// Phase 1 moves 10 units per frame along angle params[4] until the counter in
				// params[5] reaches 8, then sets it to 5 for the phase 2 countdown.
				posX += (Game.cos(params[4])) * 10;
				posY += (Game.sin(params[4])) * 10;
				if (++params[5] >= 8) {
					params[5] = 5;
					setState(2);
				}
				break;
			case 2:

				// After 5 frames, stores the start in params[7..8] and a bend point in
				// params[9..10]: half the offset to the player on the larger axis, with the
				// smaller half-offset added or subtracted by facing. For a player 4000 right and
				// 1000 below, q=2000 and s=500, so params[9]=posX+2000 and params[10]=posY±500.
				if (--params[5] <= 0) {
					params[5] = 0;
					params[7] = posX;
					params[8] = posY;

					int halfDx = Sprite.player.posX - posX;
					int halfDy = Sprite.player.posY - posY;
					halfDx = halfDx >> 1;
					halfDy = halfDy >> 1;
					if (Game.abs(Sprite.player.posX - posX) > Game.abs(Sprite.player.posY - posY)) {
						params[9] = posX + halfDx;
						params[10] = Game.getFacingSign() > 0 ? posY + halfDy
								: posY - halfDy;
					} else {
						params[10] = posY + halfDy;
						params[9] = Game.getFacingSign() > 0 ? posX + halfDx
								: posX - halfDx;
					}
					setState(3);

				}
				break;
			case 3:
				// Phase 3 draws the beam for 10 frames with scale growing as params[5]/10, then,
				// unless params[6] is 1, places the sprite 5120 (20 whole units) above the player,
				// plays animation 2 and fires event 48.
				if (++params[5] >= 10) {
					if (params[6] != 1) {
						posX = Sprite.player.posX;
						posY = Sprite.player.posY - 5120;
					}
					setAnimation(2, 1);
					setState(4);

					Game.triggerEvent(48);

					break;
				}
				int x1 = Game.toScreenX(params[7]);
				int y1 = Game.toScreenY(params[8]);
				int x2 = Game.toScreenX(params[9]);
				int y2 = Game.toScreenY(params[10]);

				Game.quadBezier(x1, y1, x2, y2, params[6] == 1 ? 70 : Sprite.player.screenX,
						params[6] == 1 ? 20 : Game.toScreenY(Sprite.player.posY - 5120), Game.CURVE_SCALE * params[5] / 10);
				// quadBezier leaves its point in Game.curveX/curveY; it is copied to screen
				// space and converted back to world position.
				this.screenX = Game.curveX;
				this.screenY = Game.curveY;
				syncFromScreen();
				break;
			case 4:
				if (!(isAnimationFinished()) && animLoops != -1)
					break;
				destroy();
				break;
			}
			break;
		case 36:
			if (!(animLoops == -1 || isAnimationFinished()))
				break;
			destroy();
			break;

		case 47:

			switch (getCurrentAnimId()) {
			case 0:
				updateScreenPosition();
				// Animation 0 rises 30 screen units per frame and is destroyed once it passes
				// 102400 (400 whole units) left of Game.viewRect.
				screenY = screenY - 30;
				syncFromScreen();

				if (posX < Game.viewRect[0] - 102400) {
					destroy();
				}
				break;
			case 3:
				if (target != null && target.getCurrentAnimId() == 9 && !(isAnimationFinished()))
					break;
				destroy();
				return;
			case 5:
				// From frame 2 a child is spawned 17920 (70 whole units) to the left; the child
				// plays animation 6 while beyond the left limit and is switched back to 5 once
				// inside it.
				if (target == null && getClampedFrame() >= 2) {
					target = createProjectile(posX - 17920,
							posY, 47, -1, 5, level, -1);
					target.setFlag(4);

					if (target.posX <= Game.viewRect[0] - 102400) {
						target.setAnimation(6, 1);
					}
				} else if (target != null) {
					if (target.getCurrentAnimId() == 6) {
						if (target.posX > Game.viewRect[0] - 102400) {
							target.setAnimation(5, 1);
						}
					}
				}
				if (animLoops == -1)
					setAnimation(getCurrentAnimId(), 1);
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			case 4:
				if (target == null) {
					target = createProjectile(posX, posY, 47, -1, 5,
							level, -1);
					target.setFlag(4);
				}
				if (animLoops == -1)
					setAnimation(getCurrentAnimId(), 1);
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			case 9:
				if (target != null) {
					posX = target.posX;
					posY = target.posY;
				}
				if (target != null && target.getCurrentAnimId() != 27 && !(isAnimationFinished()))
					break;
				destroy();
				return;
			case 6:
				if (animLoops == -1)
					setAnimation(getCurrentAnimId(), 1);
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			case 7:
				if (target != null && target.getCurrentAnimId() == 12 && !(isAnimationFinished()))
					break;
				destroy();
				return;
			case 142:
			case 145:
			case 148:
				if (target == null) {
					if (isAnimationFinished())
						setAnimation(params[2] + 1, -1);
					break;
				}
				// While the target plays its own params[2] animation in its first three frames,
				// this animation is held by resetting its id; when it finishes, params[2]+1 plays
				// on a loop.
				if (target.getCurrentAnimId() == target.params[2]
						&& target.getClampedFrame() < 3)
					animation.setFrame(0);
				if (isAnimationFinished())
					setAnimation(params[2] + 1, -1);
				break;
			case 143:
			case 146:
			case 149:
				if (target != null) {
					if (!(target.hasFlag(1<<15))) {
						if (target.getCurrentAnimId() != params[2] + 2
								|| target.getClampedFrame() < 1)
							break;
					}
					setAnimation(params[2] + 2, 1);
				} else {
					// Without a target, params[5] counts frames down and animation params[2]+2
					// starts once it goes negative.
					--params[5];
					if (params[5] < 0)
						setAnimation(params[2] + 2, 1);
				}
				break;
			default:
				if (isAnimationFinished()) {
					destroy();
				}
				break;
			}
			updateAnimation(0);
			// Damage is applied only when the attack rectangle has width; animation 9 never pushes
			// the player and passes 2 instead of 7 or 0 to tryAction.
			if (attackRect[0] != attackRect[2]) {
				if (getCurrentAnimId() != 9)
					if (Game.intersects(
							Sprite.player.attackRect,
							attackRect)
							== true)
						Sprite.player.applyDamage(100);
                for(int i=0;i < Game.spriteCount; i++){
                	Sprite other=Game.sprites[i];
						if((other.kind==4&&!other.isPoisoned())||(other.kind==25&&other.hasFlag(1<<8))) {
							// Each candidate's animation is updated with 1 before its bounds or
							// box are tested; kind 25 sprites hit here move to phase 2 and get one
							// follower unit.
							other.updateAnimation(1);
							if(other.kind==25){
								if(Game.intersects(other.bounds, bounds) == true){
									other.setState(2);
									if(other.target==null)other.target=spawnUnit(other.posX, other.posY, 47, -1, 10, Sprite.player.level-1, -1);
								}
							} else if(other.kind==20){
								if(Game.intersects(other.box, bounds) == true) {
									other.tryAction(600, getCurrentAnimId()==9?2:0);
								}
							} else if(Game.intersects(other.box, attackRect) == true)
								other.tryAction(100, getCurrentAnimId()==9?2:7);
						}
                }


			}
			break;
		case 73:
			if (isAnimationFinished() && getCurrentAnimId() == 0)
				setAnimation(1, -1);
			break;
		}
	}

	/**
	 * Moves the player onto the given sprite, then sets a velocity of 4096 in the direction coded
	 * by params[1]: 0 right, 1 up, 2 left, 3 down, mapped to directions 0, 2, 4, 6.
	 */
	public static void syncPlayer(Sprite sprite) {
		Sprite.player.posX = sprite.posX;
		Sprite.player.posY = sprite.posY;
		Sprite.player.updateAnimation(0);
		Sprite.player.updateAnimation(1);
		Sprite.player.updateAnimation(2);
		Game.resetCamera();
		switch (sprite.params[1]) {
		case 0:
			Sprite.player.velX = 4096;
			Sprite.player.direction = 0;
			break;
		case 1:
			Sprite.player.velY = -4096;
			Sprite.player.direction = 2;
			break;
		case 2:
			Sprite.player.velX = -4096;
			Sprite.player.direction = 4;
			break;
		case 3:
			Sprite.player.velY = 4096;
			Sprite.player.direction = 6;
			break;
		}
		Game.focus = null;
		Game.clearMarkers();
		Game.resetSelection();
		Game.setMode(0);
		Sprite.player.setState(5);

		// A positive params[5] selects icon 102+params[5], so 3 gives 105; zero or less clears it.
		if (sprite.params[5] > 0)
			Game.selectedIcon = 102 + sprite.params[5];
		else
			Game.selectedIcon = -1;
	}

	private void executeScript() {
		// Runs only while the player's health is positive and the player is in states 2 to 5,
		// and then only if the lock timer is running or the player is not busy.
		if (Sprite.player.health <= 0)
			return;
		if ((Game.lockTimer > 0 || !(Sprite.player.isBusyState()))
				&& (Sprite.player.state == 3
						|| Sprite.player.state == 2
						|| Sprite.player.state == 4
						|| Sprite.player.state == 5))
			setAnimation(params[0], -1);
		else {
			return;
		}
		switch (params[0]) {
		case 0:
			if (params[2] < 0)
				return;

			// The trigger rectangle is params[7..8] offset from this sprite with size
			// params[9..10].
			int[] triggerRect = new int[4];
			triggerRect[0] = params[7] + this.posX;
			triggerRect[1] = params[8] + this.posY;
			triggerRect[2] = params[9] + triggerRect[0];
			triggerRect[3] = params[10] + triggerRect[1];
			if ((params[11] == 1 || (Game.intersects(triggerRect, Sprite.player.attackRect) == true)) && !(Sprite.player.isState(5))) {
				if (target == null)
					target = Game.findSprite(params[2]);
				if (target == null)
					return;
				if (Game.lockState == 0) {
					// params[11] latches the trigger so the warp keeps going while the fade runs,
					// even after the player leaves the rectangle; it is cleared once the fade
					// reaches 255.
					params[11] = 1;
					Game.finishLock();

					Sprite.player.setState(4);
				}
				if (Game.fadeLevel == 255) {
					params[11] = 0;

					syncPlayer(target);
					// Negative slot values leave that slot unchanged.
					if (params[12] >= 0) {
						Game.slots[0].setIndex(params[12]);
						Animation.refresh(0);
						if (Game.slots[1] != null)
							Animation.refresh(1);
					}
					if (params[13] >= 0) {
						Game.slots[1].setIndex(params[13]);
						Animation.refresh(1);
					}
					if (params[14] >= 0) {
						Game.slots[2].setIndex(params[14]);
					}
					for (int i = 0; i < Game.spriteCount; i++) {
						Sprite sprite = Game.sprites[i];
						// Actors of kind 19 with params[2] equal to 4 release their child and are
						// destroyed on warp.
						if (sprite.kind == 19 && sprite.params[2] == 4) {
							sprite.releaseChild();
							sprite.destroy();
						}
					}
					Game.phase = 3;
				}
			}
			break;
		case 1:
			triggerRect = new int[4];
			triggerRect[0] = params[7] + this.posX;
			triggerRect[1] = params[8] + this.posY;
			triggerRect[2] = params[9] + triggerRect[0];
			triggerRect[3] = params[10] + triggerRect[1];
			if ((Game.intersects(triggerRect, Sprite.player.attackRect) == true) && !(Sprite.player.isState(5))) {
				// A non-negative params[4] starts a scripted move to (params[3], params[4]) at
				// speed 20 with the player made inactive.
				if (params[4] >= 0) {
					Game.targetX = params[3];
					Game.targetY = params[4];
					Game.moving = false;
					Game.moveMode = 2;
					Game.moveSpeed = 20;
					Sprite.player.active = false;
					Game.updateMoving(true);
					Game.setGameState(4);
				}
			}
			break;
		}
	}

	public void paint(Graphics graphics) {
		if (Game.overlay != null)
			return;
		if (Game.paused)
			return;
		if (kind == 27&&state==9)
			return;
		if (kind == 99)
			return;
		// Only sprites with bit 31 of flags set are drawn.
		if ((flags & (1 << 31)) == 0)
			return;
		int x = (posX >> 8) - Animation.cameraX(2);
		int y = (posY >> 8) - Animation.cameraY(2);
		// The icon frame is |bodyHeight|/3840 capped at 3, so a bodyHeight of 8000 gives frame 2.
		int frame = Game.abs(bodyHeight);
		frame /= 1920 * 2;
		frame = frame > 3 ? 3 : frame;
		Game.sheets[4].drawFrame(graphics, frame, x, y, 0);
	}

	public final void updateView() {
		if (this.animation.font.getFrame(0) == null) {

			// Only when the sheet has no frame 0 are some kind 3 animations moved: ids 73 and 88
			// up 10, 62 and 63 down 60, 55 left 5 and up 20.
			if (kind == 3) {

				if (this.animation.currentAnimation() == 73
						|| this.animation.currentAnimation() == 88) {
					animation.setPosition(this.screenX, this.screenY - 20 / 2);
				} else if (this.animation.currentAnimation() == 62
						|| this.animation.currentAnimation() == 63) {
					animation.setPosition(this.screenX, this.screenY + 60);
				} else if (this.animation.currentAnimation() == 55) {
					animation.setPosition(this.screenX - 10 / 2,
							this.screenY - 40 / 2);
				}
			}
			// Animation 72 on a kind 3 sprite is not advanced in this branch.
			if((animation.currentAnimation()!=72||kind!=3))animation.render();

			return;
		} else
			animation.render();
	}

/*
 * Renders one game actor per frame: it skips flagged sprites, advances the animation by the frame
 * delta, calls paint, then branches on kind to draw the sprite with that kind's palette, tint,
 * font mode, offsets, overlays and health bar. Most branches set temporary look changes just
 * before updateView and undo them right after, because the Animation and its font may be shared
 * state. Several static fields (player, focus) link sprites to each other, and the player's own
 * fields decide placement, overlap events and mount handling. After the switch, in scene type 14,
 * the aura cell is queued into Game.overlays each frame.
 */

    int posZ;
    static int[][][][] animData;
    int[] hitRect = null;
    private int[] extraData = null;
    Action nextOrder;
    /**
     * Advanced once per draw, after the sprite itself, by kinds 32 and 33.
     */
    Cell emitter;

    public void draw(Graphics graphics) {
        // Hidden sprites leave here, before the animation advances, so they stay frozen on their
        // current frame until the flag clears.
        if (hasFlag(294912)) {
            return;
        }
        // The playback step is the game frame time.
        int baseTicks = Game.frameDelta;
        // Integer division: a frameDelta of 50 with a slow-motion factor of 3 advances by 16, so the
        // remainder is lost each frame.
        if (Game.isSlowMotion()) {
            baseTicks /= Game.slowMotionFactor();
        }
        // Game.isHidden only stops the animation from advancing; paint and the kind-specific
        // drawing below still run.
        if (!Game.isHidden(this) && animation != null) {
            animation.update(baseTicks);
        }
        paint(graphics);
        // This branch returns before updateScreenPosition and before the aura handling at the end,
        // so kind 150 never queues an aura cell.
        if (kind == 150) {
            // Draws lines along the waypoints and a marker at the middle of each segment.
            Game.graphics.setColor(params[4]);
            // The loop starts at j = 1 because each pass draws the segment that ends at point j;
            // with 3 points (length 6) pass 1 draws p0-p1 and pass 2 draws p1-p2 plus the chord
            // p0-p2.
            for (int j = 1; j < waypoints.length / 2; j++) {
                // Shift binds looser than subtraction, so j - 1 << 1 is (j - 1) * 2, the x index
                // of point j - 1.
                Game.drawLine(waypoints[j - 1 << 1], waypoints[(j - 1 << 1) + 1], waypoints[j << 1], waypoints[(j << 1) + 1]);
                if (j > 1) {
                    Game.drawLine(waypoints[j - 2 << 1], waypoints[(j - 2 << 1) + 1], waypoints[j << 1], waypoints[(j << 1) + 1]);
                }
                // Marker module 25 is used when this path belongs to the player's owner or
                // overlay, and module 3 for any other path; it sits at the average of the two
                // segment ends.
                if (this != Sprite.player.owner && this != Sprite.player.pointerLine) {
                    Game.sheets[10].drawModule(Game.graphics, 3, (waypoints[j - 1 << 1] + waypoints[j << 1]) / 2,
                            (waypoints[(j - 1 << 1) + 1] + waypoints[(j << 1) + 1]) / 2, 0);
                } else {
                    Game.sheets[10].drawModule(Game.graphics, 25, (waypoints[j - 1 << 1] + waypoints[j << 1]) / 2,
                            (waypoints[(j - 1 << 1) + 1] + waypoints[(j << 1) + 1]) / 2, 0);
                }
            }
            return;
        }

        // Every case below positions its animation from screenX/screenY, so they must be refreshed
        // before the switch; some cases then overwrite them for this frame only.
        updateScreenPosition();

        // Drawing overlayAnim before this sprite's own animation puts it beneath the mount.
        if (this == player.mount && player.mount != null) {
            player.overlayAnim.render();
        }

        switch (kind) {
            case -1: {
                new StringBuffer().append("Unknow Actor Type!!!!!...").append(kind);
                break;
            }
            case 1: {
                // The mode is saved before any change so it can be put back at the end of the
                // case.
                int oldMode = animation.font.getMode();
                // The palette is set whenever params[1] is non-negative; the mode table applies
                // only when params[0] is 0 (six modes) or 9 (modes 2 and 3).
                if (params[1] >= 0) {
                    animation.font.setPalette(params[1]);
                    if (params[0] == 0) {
                        switch (params[1]) {
                            case 1:
                                animation.font.setMode(4);
                                break;
                            case 2:
                                animation.font.setMode(6);
                                break;
                            case 3:
                                animation.font.setMode(9);
                                break;
                            case 4:
                                animation.font.setMode(13);
                                break;
                            case 5:
                                animation.font.setMode(11);
                                break;
                            case 6:
                                animation.font.setMode(12);
                                break;
                            default:
                                break;
                        }
                    } else if (params[1] >= 0 && params[0] == 9) {
                        switch (params[1]) {
                            case 1:
                            case 2:
                            case 3:
                                animation.font.setMode(2);
                                break;
                            case 4:
                                animation.font.setMode(3);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Zero and 100 both leave the tint untouched; any other positive value is applied
                // for this draw only.
                if (params[4] > 0 && params[4] != 100) {
                    animation.setTint(params[4]);
                }
                // Scene type 20 shifts the sprite by +166, +10 screen units; other scenes draw at
                // the plain screen position.
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                // On level 15 these three actor ids are always drawn in mode 6, overriding the
                // mode picked above.
                if (Game.levelIndex == 15 && (actorId == 77 || actorId == 79 || actorId == 930)) {
                    int pickedMode = animation.font.getMode();
                    animation.font.setMode(6);
                    updateView();
                    animation.font.setMode(pickedMode);
                } else {
                    updateView();
                }
                // Undoes the tint, palette and mode before the next sprite uses the animation,
                // then restores the clip from bounds.
                animation.setTint(-1);
                animation.font.setPalette(-1);
                animation.font.setMode(oldMode);
                Game.setClip(graphics, Game.fromFixed(bounds[0]), Game.fromFixed(bounds[1]), Game.fromFixed(bounds[2]), Game.fromFixed(bounds[3]));
                break;
            }
            case 3:
                // The alignment bits pin the sprite to a screen edge.
                if (testBits(params[10], 1)) {
                    this.screenX = 10;
                } else if (testBits(params[10], 4)) {
                    this.screenX = 790;
                }
                if (testBits(params[10], 2)) {
                    this.screenY = 120;
                } else if (testBits(params[10], 8)) {
                    this.screenY = 360;
                }
                // With params[7] == 4 the sprite follows the player 80 units above, unless flag 32
                // is set, which removes it and returns at once.
                if (params[7] == 4) {
                    if (hasFlag(32)) {
                        destroy();
                        return;
                    }
                    this.screenX = Sprite.player.screenX;
                    this.screenY = Sprite.player.screenY - 80;
                }
                animation.setPosition(this.screenX, this.screenY);
                // Only level 8 and only these three animation ids get the +10, +45 nudge; every
                // other level keeps the position set just above.
                if (Game.levelIndex != 1 && Game.levelIndex != 9) {
                    if ((animation.currentAnimation() == 64 || animation.currentAnimation() == 9 || animation.currentAnimation() == 94) && Game.levelIndex == 8) {
                        animation.setPosition(this.screenX + 10, this.screenY + 45);
                    }
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                break;
            case 4:
                // A triggered kind-4 sprite with a positive level sets its flag, switches to
                // action 0, and sends event 100 to the player if their rectangles overlap.
                if (health > 0 && isTriggered()) {
                    setFlag(536870912);
                    performAction(0);
                    if (Game.intersects(attackRect, Sprite.player.attackRect)) {
                        Sprite.player.applyDamage(100, this);
                    }
                }
                // params[0] == 18 with params[1] == 2 uses a short path: palette, tint and draw
                // only, with no effects, clip restore or health bar.
                if (params[0] == 18 && params[1] == 2) {
                    if (params[1] >= 0) {
                        animation.font.setPalette(params[1]);
                    }
                    if (params[3] > 0 && params[3] != 100) {
                        animation.setTint(params[3]);
                    }
                    animation.setPosition(this.screenX, this.screenY);
                    updateView();
                    animation.setTint(-1);
                    animation.font.setPalette(-1);
                    break;
                }
                // In state 13 the sprite is not drawn at all when params[9] is positive or bit 1
                // of params[10] is set.
                if (this.state == 13 && (params[9] > 0 || testBits(params[10], 1))) {
                    break;
                }
                if (params[1] >= 0) {
                    animation.font.setPalette(params[1]);
                }
                if (params[3] > 0 && params[3] != 100) {
                    animation.setTint(params[3]);
                }
                // Effect priority: poison gives 2 and bit 16 of params[6] gives 3, neither
                // replacing an effect already at 1; a frozen sprite with params[5] >= 500 gets 1.
                if (isPoisoned() && animation.getEffect() != 1) {
                    animation.setEffect(2);
                } else if (testBits(params[6], 16) && animation.getEffect() != 1) {
                    animation.setEffect(3);
                } else if (isFrozen() && params[5] >= 500) {
                    animation.setEffect(1);
                }
                // For params[0] == 3 the current animation id overrides the effect: 0xbb or
                // 0x93-0x9a give 4, and 0xbc gives 6.
                if (params[0] == 3) {
                    int animId = getCurrentAnimId();
                    if (animId == 0xbb || (animId >= 0x93 && animId < 0x9b)) {
                        animation.setEffect(4);
                    } else if (animId == 0xbc) {
                        animation.setEffect(6);
                    }
                }
                // Animation ids 163 to 178 and 234 set font flag 0x4000; all others clear it, so
                // the flag is recomputed on every draw.
                if (!((animation.currentAnimation() >= 163 && animation.currentAnimation() < 171) || (animation.currentAnimation() >= 171 && animation.currentAnimation() < 179) || (animation.currentAnimation() == 234))) {
                    animation.font.flags &= 0xffffbfff;
                } else {
                    animation.font.flags |= 0x4000;
                }
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                // After drawing, the effect goes back to what poison or bit 16 alone would give,
                // or 0, so effects 1, 4 and 6 last for this draw only.
                if (isPoisoned()) {
                    animation.setEffect(2);
                } else if (testBits(params[6], 16)) {
                    animation.setEffect(3);
                } else {
                    animation.setEffect(0);
                }
                Game.setClip(graphics, Game.fromFixed(bounds[0]), Game.fromFixed(bounds[1]), Game.fromFixed(bounds[2]), Game.fromFixed(bounds[3]));
                // && binds tighter than ||, so the bar is hidden when (frozen and params[5] <=
                // 500) or the state is 15, 9 or 5.
                if (isFrozen() && params[5] <= 500 || this.state == 15 || this.state == 9 || this.state == 5) {
                    break;
                }
                drawHealthBar(graphics, health, params[5], this.screenX, this.screenY - 40);
                break;
            case 5:
                // params[0] == 50 draws only inside a beginEffect(6)/endEffect pair and skips
                // everything else in this case.
                if (params[0] == 50) {
                    animation.setPosition(this.screenX, this.screenY);
                    Game.beginEffect(6);
                    updateView();
                    Game.endEffect();
                    break;
                }
                // For params[0] == 56 an extra frames[38] sequence 5 loop is drawn above the
                // sprite, 75 units up for ids 47, 49, 50 and 74, and 25 up for id 48; the modulo
                // keeps the frame inside the sequence.
                if (params[0] == 56) {
                    switch (getCurrentAnimId()) {
                        case 47:
                        case 49:
                        case 50:
                        case 74:
                            Game.sheets[38].drawFrame(graphics, 5, getClampedFrame() % Game.sheets[38].frameCount(5), this.screenX, this.screenY - 75, 0);
                            break;
                        case 48:
                            Game.sheets[38].drawFrame(graphics, 5, getClampedFrame() % Game.sheets[38].frameCount(5), this.screenX, this.screenY - 25, 0);
                            break;
                        default:
                            break;
                    }
                }
                if (this.state == 18) {
                    // With no route, timeLeft is 0 and the marker sits on the sprite itself.
                    int timeLeft = route == null ? 0 : Game.timeToReach(this, route);
                    int fx = this.screenX;
                    int fy = this.screenY;
                    if (route != null) {
                        fx = Game.toScreenX(route.posX);
                        fy = Game.toScreenY(route.posY);
                    }
                    int frameIndex;
                    // One marker frame per 60 units of time, capped at 3: timeLeft 150 gives frame
                    // 2, and 400 gives 6, which is capped to 3.
                    if ((frameIndex = timeLeft / 60) > 3) {
                        frameIndex = 3;
                    }
                    // Draws the waypoint marker.
                    Game.sheets[4].drawModule(graphics, frameIndex, fx, fy, 0);
                    Game.sheets[2].drawFrame(graphics, 75, Game.frameCount % Game.sheets[2].frameCount(75), fx, fy, 0);
                }
                // Unlike the other kinds, a tint of 0 passes this test here; only negative values
                // and 100 are skipped.
                if (params[5] >= 0 && params[5] != 100) {
                    animation.setTint(params[5]);
                }
                if (isReady()) {
                    animation.setTint(params[5]);
                }
                // Ready sprites are drawn straight from world posX/posY through the static
                // Animation.drawFrame, using mode 2 if the level's mode is 2 and mode 0 otherwise,
                // with the transform XOR-ed with the frame's own flags.
                if (isReady()) {
                    Animation.drawFrame(Game.levelModes[Game.levelIndex] == 2 ? 2 : 0, animation.font, animation.getFrameData(), Game.fromFixed(posX), Game.fromFixed(posY),
                            animation.transform ^ animation.font.getFrameFlags(animation.currentAnimation(), animation.currentFrame()));
                    break;
                }
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                break;
            case 6:
                // Flag 32 hides kind 6 without removing it.
                if (!hasFlag(32)) {
                    animation.setPosition(this.screenX, this.screenY);
                    updateView();
                }
                break;
            case 7: {
                int oldMode = animation.font.getMode();
                if (params[1] >= 0) {
                    animation.font.setPalette(params[1]);
                    // A smaller version of case 1: params[1] == 1 gives mode 4 and any other
                    // palette gives mode 6 when params[0] is 0, and mode 2 when params[0] is 9.
                    if (params[0] == 0) {
                        if (params[1] == 1) {
                            animation.font.setMode(4);
                        } else {
                            animation.font.setMode(6);
                        }
                    } else if (params[1] >= 0 && params[0] == 9) {
                        animation.font.setMode(2);
                    }
                }
                if (params[3] > 0 && params[3] != 100) {
                    animation.setTint(params[3]);
                }
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                animation.font.setMode(oldMode);
                Game.setClip(graphics, Game.fromFixed(bounds[0]), Game.fromFixed(bounds[1]), Game.fromFixed(bounds[2]), Game.fromFixed(bounds[3]));
                break;
            }
            case 9:
                // State 7 together with bit 1 of params[10] skips drawing.
                if (this.state == 7 && testBits(params[10], 1)) {
                    break;
                }
                // params[11] holds the id of the next sprite in a chain and params[12] the id of
                // the link's far end; the chain is only walked while no link projectile exists
                // yet.
                if (params[11] > 0 && params[12] > 0 && target == null) {
                    // Follows the links until an actor that links to itself.
                    Sprite link = this;
                    boolean looped = false;
                    while (true) {
                        // A sprite whose params[11] is its own actorId ends the chain; following A
                        // -> B where B points at itself sets looped to true.
                        if (link.actorId == link.params[11]) {
                            looped = true;
                        } else if ((link = Game.findSprite(link.params[11])) != null && link.kind == kind && link.params[12] > 0) {
                            continue;
                        }
                        if (looped) {
                            Sprite linkTarget;
                            if ((linkTarget = Game.findSprite(params[12])) == null) {
                                new StringBuffer().append("Wrong Link Actor:").append(actorId).append(",").append(params[12]);
                                break;
                            }
                            // The new projectile starts at this sprite's world position and gets
                            // the far-end sprite's world x/y in its params[7] and params[8].
                            target = createProjectile(posX, posY, 10, -1, 2, 0, -1);
                            target.params[7] = linkTarget.posX;
                            target.params[8] = linkTarget.posY;
                            target.flags |= 8;
                        }
                        break;
                    }
                }
                if (params[1] >= 0) {
                    animation.font.setPalette(params[1]);
                }
                // Same ready-path drawing as kind 5, straight from world coordinates.
                if (isReady()) {
                    Animation.drawFrame(Game.levelModes[Game.levelIndex] == 2 ? 2 : 0, animation.font, animation.getFrameData(), Game.fromFixed(posX), Game.fromFixed(posY),
                            animation.transform ^ animation.font.getFrameFlags(animation.currentAnimation(), animation.currentFrame()));
                    break;
                }
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.font.setPalette(-1);
                break;
            case 10:
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                break;
            case 11: {
                Font font = animation.font;
                if (params[1] >= 0) {
                    animation.font.setPalette(params[1]);
                }
                if (params[3] > 0 && params[3] != 100) {
                    animation.setTint(params[3]);
                }
                if (font.shadowData != null) {
                    boolean mirrored = (font.flags & 0x4000) != 0;
                    if (mirrored) {
                        font.flags &= ~0x4000;
                    }
                    if (mirrored) {
                        font.flags |= 0x4000;
                    }
                }
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                // The overlay loop shows while order 217 is current, params[10] is below the
                // order's param 6, and params[5] is not 1.
                if (currentOrder != null && (currentOrder.type == 217 & params[10] < currentOrder.getParam(6)) && params[5] != 1) {
                    Game.sheets[2].drawFrame(graphics, 77, getClampedFrame() % Game.sheets[2].frameCount(77), this.screenX, this.screenY, 0);
                }
                break;
            }
            case 12:
                if (params[1] >= 0) {
                    animation.font.setPalette(params[1]);
                }
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                animation.font.setPalette(-1);
                break;
            case 13:
            case 18:
            case 25:
            case 26:
            case 29:
            case 30:
            case 151:
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                // Only kind 26 draws the frames[38] overlay, 90 units up, and only when the
                // animation id leaves remainder 1 when divided by 4.
                if (kind == 26 && getCurrentAnimId() % 4 == 1) {
                    Game.sheets[38].drawFrame(graphics, 5, getClampedFrame() % Game.sheets[38].frameCount(5), this.screenX, this.screenY - 90, 0);
                }
                break;
            case 15:
                // Flag 32768 hides kind 15.
                if (!hasFlag(32768)) {
                    // A positive params[2] tints palette slot 2 for this draw; the swapPalettes(2,
                    // 0) call before drawing is paired with swapPalettes(0, 2) after it.
                    if (params[2] > 0) {
                        animation.font.swapPalettes(2, 0);
                        animation.font.tintPalette(2, params[2], true, true);
                    }
                    animation.setPosition(this.screenX, this.screenY);
                    updateView();
                    if (params[2] > 0) {
                        animation.font.swapPalettes(0, 2);
                    }
                }
                break;
            case 16:
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                break;
            case 17:
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                break;
            case 20:
                if (params[0] >= 0) {
                    animation.font.setPalette(params[0]);
                }
                if (params[2] > 0 && params[2] != 100) {
                    animation.setTint(params[2]);
                }
                animation.setPosition(this.screenX, this.screenY);
                // The companion copies this sprite's flags only once, when it is made; its
                // params[3] (from params[2]), position and layer are copied every frame.
                if (this.neighbor == null) {
                    this.neighbor = createProjectile(posX, posY, 18, -1, 184, this.level, -1);
                    this.neighbor.flags = this.flags;
                }
                this.neighbor.params[3] = this.params[2];
                this.neighbor.posX = this.posX;
                // posY + 1 places the companion just below this sprite in world y.
                this.neighbor.posY = this.posY + 1;
                this.neighbor.level = this.level;
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                Game.setClip(graphics, Game.fromFixed(bounds[0]), Game.fromFixed(bounds[1]), Game.fromFixed(bounds[2]), Game.fromFixed(bounds[3]));
                // The health bar uses params[12] and sits 90 units up; states 8, 5 and 6 hide it.
                if (this.state != 8 && this.state != 5 && this.state != 6) {
                    drawHealthBar(graphics, health, params[12], this.screenX, this.screenY - 90);
                }
                break;
            case 21: {
                int[] savedPalette0 = null;
                int[] savedPalette1 = null;
                // When params[17] % 3 is not zero, palettes 0 and 1 both point to palette 2 during
                // the draw: params[17] = 4 gives remainder 1 and swaps, while 3 gives 0 and does
                // not.
                if (params[17] > 0 && params[17] % 3 > 0) {
                    // The third palette stands in for the first two for this draw.
                    savedPalette0 = animation.font.palettes[0];
                    savedPalette1 = animation.font.palettes[1];
                    animation.font.palettes[0] = animation.font.palettes[2];
                    animation.font.palettes[1] = animation.font.palettes[2];
                }
                if (params[2] > 0 && params[2] != 100) {
                    animation.setTint(params[2]);
                }
                // Scene type 20 shifts kind 21 by +145 in x only, unlike the +166, +10 used by
                // other kinds.
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 145, this.screenY);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                // The original palette arrays are put back so later sprites sharing this font see
                // them unchanged.
                if (savedPalette0 != null) {
                    animation.font.palettes[0] = savedPalette0;
                }
                if (savedPalette1 != null) {
                    animation.font.palettes[1] = savedPalette1;
                }
                // Created at one layer above the player, then moved to this sprite's world
                // position on every draw.
                if (focus == null) {
                    focus = createProjectile(posX, posY, 45, -1, 0, Sprite.player.level + 1, -1);
                }
                focus.target = null;
                focus.target = this;
                focus.posX = posX;
                focus.posY = posY;
                break;
            }
            case 23: {
                int oldMode = animation.font.getMode();
                if (params[1] >= 0) {
                    if (params[0] == 0) {
                        if (params[1] == 1) {
                            animation.font.setMode(4);
                        } else {
                            animation.font.setMode(6);
                        }
                    } else if (params[1] == 0 && params[0] == 9) {
                        animation.font.setMode(2);
                    }
                    animation.font.setPalette(params[1]);
                    // For params[0] == 3, palette 1 forces mode 2 and any other palette keeps the
                    // saved mode.
                    if (params[1] == 1 && params[0] == 3) {
                        animation.font.setMode(2);
                    } else if (params[0] == 3) {
                        animation.font.setMode(oldMode);
                    }
                } else {
                    animation.font.setMode(oldMode);
                }
                if (params[4] > 0 && params[4] != 100) {
                    animation.setTint(params[4]);
                }
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                // The saved mode is restored only for params[0] of 0, 3 or 9, the values whose
                // branches above can change it.
                if (params[1] == 1 && params[0] == 3) {
                    animation.font.setMode(oldMode);
                }
                if (params[0] == 0 || params[0] == 9) {
                    animation.font.setMode(oldMode);
                }
                Game.setClip(graphics, Game.fromFixed(bounds[0]), Game.fromFixed(bounds[1]), Game.fromFixed(bounds[2]), Game.fromFixed(bounds[3]));
                break;
            }
            case 24:
                // The same tint goes to effectAnimation so both layers match, and both are reset
                // to -1 after drawing.
                if (params[4] > 0 && params[4] != 100) {
                    animation.setTint(params[4]);
                    if (overlayAnim != null) {
                        overlayAnim.setTint(params[4]);
                    }
                }
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                animation.setTint(-1);
                if (overlayAnim != null) {
                    overlayAnim.setPosition(this.screenX, this.screenY);
                    overlayAnim.render();
                    overlayAnim.setTint(-1);
                }
                break;
            case 28:
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                if (overlayAnim != null) {
                    overlayAnim.update(Game.frameDelta);
                    overlayAnim.setPosition(this.screenX, this.screenY);
                    overlayAnim.render();
                }
                // Bit 2 of params[5] turns on the bar, which shows params[1] 60 units up.
                if (health > 0 && testBits(params[5], 2)) {
                    drawHealthBar(graphics, health, params[1], this.screenX, this.screenY - 60);
                }
                break;
            case 31:
                // Once inactive, the sprite stops being the player's mount and gets flag 64, but
                // it is still drawn this frame.
                if (!isUnlocked()) {
                    if (Sprite.player.mount == this) {
                        Sprite.player.mount = null;
                    }
                    setFlag(64);
                }
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                break;
            case 32:
                if (params[0] >= 0) {
                    animation.font.setPalette(params[0]);
                }
                if (params[4] > 0 && params[4] != 100) {
                    animation.setTint(params[4]);
                }
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                // The health bar shows params[6] 65 units up; states 6, 2 and 3 hide it.
                if (this.state != 6 && this.state != 2 && this.state != 2 && this.state != 3) {
                    drawHealthBar(graphics, health, params[6], this.screenX, this.screenY - 65);
                }
                if (emitter != null) {
                    emitter.update();
                }
                Game.setClip(graphics, Game.fromFixed(bounds[0]), Game.fromFixed(bounds[1]), Game.fromFixed(bounds[2]), Game.fromFixed(bounds[3]));
                break;
            case 33: {
                int[] swapColors = null;
                // params[31] % 4 of 2 or 3 puts palette 1 into slot 0 during the draw; for example
                // 6 gives 2 and swaps, while 5 gives 1 and does not.
                if (params[31] % 4 > 1) {
                    swapColors = animation.font.palettes[0];
                    animation.font.palettes[0] = animation.font.palettes[1];
                }
                if (params[0] >= 0) {
                    animation.font.setPalette(params[0]);
                }
                if (params[4] > 0 && params[4] != 100) {
                    animation.setTint(params[4]);
                }
                if (Game.state == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                if (swapColors != null) {
                    animation.font.palettes[0] = swapColors;
                }
                if (emitter != null) {
                    emitter.update();
                }
                break;
            }
            case 99:
            case 152:
            case 153: {
                int[] savedPalette0 = null;
                int[] savedPalette1 = null;
                // Actor ids 5003 and 5004 skip this whole block and are never drawn here.
                if (actorId != 5003 && actorId != 5004) {
                    // params[0] == 32 uses its own palette path: an optional swap when params[6]
                    // == 1, then copyPalette(0, 2), draw, and a swap from the last palette slot
                    // back to 0.
                    if (params[0] == 32) {
                        if (params[6] == 1) {
                            animation.font.swapPalettes(1, 0);
                        }
                        animation.font.copyPalette(0, 2);
                        animation.setPosition(this.screenX, this.screenY);
                        updateView();
                        if (params[6] == 1) {
                            animation.font.swapPalettes(animation.font.getPaletteCount() - 1, 0);
                        }
                        break;
                    }
                    // params[0] == 10 is not drawn while its animation id is 2 or 4.
                    if (params[0] == 10 && (getCurrentAnimId() == 2 || getCurrentAnimId() == 4)) {
                        break;
                    }
                    if (params[1] >= 0) {
                        animation.font.setPalette(params[1]);
                    }
                    // Copies the target actor's position and animation.
                    if (params[0] == 45 && target != null) {
                        // Returning here also skips the aura handling at the end of draw.
                        if (!Game.isActive(target)) {
                            return;
                        }
                        // The mirror copies the target's tint, screen position, animation (id +
                        // 46) and frame, so it repeats the target's pose each frame.
                        params[3] = target.params[2];
                        this.screenX = target.screenX;
                        this.screenY = target.screenY;
                        animation.play(target.getCurrentAnimId() + 46, -1);
                        animation.setFrame(target.getClampedFrame());
                        // Same palette rule as kind 21, read from the target's params[17], so the
                        // mirror matches the target's palette swap.
                        if (target.params[17] > 0 && target.params[17] % 3 > 0) {
                            savedPalette0 = animation.font.palettes[0];
                            savedPalette1 = animation.font.palettes[1];
                            animation.font.palettes[0] = animation.font.palettes[2];
                            animation.font.palettes[1] = animation.font.palettes[2];
                        }
                    }
                    if (params[3] > 0 && params[3] != 100) {
                        animation.setTint(params[3]);
                    }
                    animation.setPosition(this.screenX, this.screenY);
                    updateView();
                    animation.setTint(-1);
                    animation.font.setPalette(-1);
                    if (savedPalette0 != null) {
                        animation.font.palettes[0] = savedPalette0;
                    }
                    if (savedPalette1 != null) {
                        animation.font.palettes[1] = savedPalette1;
                    }
                }
                break;
            }
            case 154:
                // Full-screen fade: params[4] steps toward params[5].
                if (params[4] > 0) {
                    // A step of zero or less is replaced by 4 and saved, so later frames keep
                    // using 4.
                    if (params[6] <= 0) {
                        params[6] = 4;
                    }
                    int diff;
                    // The alpha snaps to the goal once within one step: from 100 toward 0 with
                    // step 4 it goes 96, 92, ... 4, 0, and then the sprite is removed.
                    if (Game.abs(diff = params[5] - params[4]) <= params[6]) {
                        params[4] = params[5];
                    } else {
                        params[4] += diff > 0 ? params[6] : -params[6];
                    }
                    // Reaching alpha 0 removes the mask; one that starts at 0 never enters this
                    // block, so it is neither drawn nor removed.
                    if (params[4] == 0) {
                        destroy();
                        break;
                    }
                    // At full alpha the area is filled with solid black, not params[7]; on level
                    // 11 nothing is painted, but the fade still moves.
                    if (params[4] == 255) {
                        if (Game.levelIndex != 11) {
                            graphics.setColor(0);
                            Game.fillRect(graphics, 0, 0, 800, 480);
                        }
                        break;
                    }
                    if (Game.levelIndex != 11) {
                        // params[4] becomes the top byte of an ARGB value over params[7], so it
                        // must stay within 0 to 255.
                        Game.setColor(params[4] << 24 | params[7]);
                        Game.fillRect(graphics, 0, 0, 800, 480);
                    }
                }
                break;
            default:
                break;
        }

        // The cell is queued on every draw in scene type 14, even when flag 32 is clear, but it is
        // advanced and checked for expiry only while flag 32 is set.
        if (auraEffect != null && Game.state == 14) {
            Game.overlays[Game.overlayCount++] = auraEffect;
            if (hasFlag(32)) {
                auraEffect.update();
                if (!auraEffect.isVisible()) {
                    auraEffect = null;
                }
            }
        }
    }

/**
 * Holds the state of one on-screen object and builds it from a short[] spawn record in
 * setTypeAndData. The record always puts the id in data[1] and the position in data[2] and
 * data[3]. Slots from data[4] onward are read differently for each kind. The kind chooses the size
 * and layout of params, the flags, level, hit points and health, and it resolves a sprite type
 * either from a Game lookup table or from a fixed constant. The position and screen position are
 * set before the switch, because the switch (kind 23) and the animation built at the end both read
 * them. After the switch, most kinds below 100 get an Animation taken from Game.sheets, and
 * a missing entry destroys the sprite.
 */
    ScriptRunner m_scriptRunner;

    /* Applies position, animation and per-kind parameters from a spawn record. */
    private void setTypeAndData(int kind, short[] data) {
        // -1 means no sprite type was resolved yet; kinds that leave it at -1 fall back to
        // Game.defaultSprite after the switch.
        int spriteType = -1;
        short animId;
        this.kind = kind;
        // The record must be long enough for the highest index its kind reads; kind 33, for
        // example, reads data[24] and so needs 25 elements. A shorter array throws outside the try
        // block and ends the call.
        this.actorId = data[1];
        this.hitPoints = -1;
        // A short is promoted to int before the shift, so negative coordinates keep their sign;
        // data[3] = -2 gives posY = -512.
        this.posX = data[2] << 8;
        this.posY = data[3] << 8;
        this.baseX = this.posX;
        this.baseY = this.posY;
        // This call must follow the posX and posY assignments and come before the switch, because
        // kind 23 copies screenX and screenY into params and the final Animation is created at
        // screenX and screenY.
        updateScreenPosition();
        // Kinds that never assign animId (19, 22, 100 to 104 and 196 to 198) keep frame 0.
        animId = 0;

        switch (this.kind) {
            case 0: {
                this.params = new int[8];

                this.params[0] = data[4];
                animId = (short)this.params[0];

                // onUpdate and setFacingIndex run while this still holds data[7]; later in this
                // case it is replaced by PlayerUnit.maxStaminaTable[0].
                this.health = data[7];

                this.params[1] = data[8];
                // data[9] indexes the typeToSprite table, and the result serves both as params[2]
                // and as the sprite type used to look up the animation.
                this.params[2] = Game.typeToSprite[data[9]];
                spriteType = this.params[2];

                this.params[3] = data[10];

                // The two high bits are ORed in whatever the record's flag value is, so they are
                // always set for kind 0.
                this.flags = (data[5] | 0x80000000 | 0x20000000);
                this.level = data[6];

                this.direction = 0;

                // overlayAnim and shadowSprite are two separate Animation instances built from the
                // same sheets[14] entry at the origin.
                this.overlayAnim = new Animation(Game.sheets[14], 0, 0);
                this.shadowSprite = new Animation(Game.sheets[14], 0, 0);

                this.frameData = getAttackTable(this.params[2]);

                // Order within kind 0: the frame data is loaded first, then onUpdate, then
                // setFacingIndex with the record's animation id, then the health is replaced,
                // and initParams(true) runs last.
                onUpdate();

                setFacingIndex(animId);

                this.health = PlayerUnit.maxStaminaTable[0];

                initParams(true);
                break;
            }

            case 1: {
                this.params = new int[15];

                // data[4] is held here and resolved through subtypeToSprite only after the other
                // slots are filled; the result goes to params[0] and spriteType.
                final int subtype = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x4 | 0x20000000);
                // The chained assignment stores data[8] in both level and params[3].
                this.level = (this.params[3] = data[8]);
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.hitPoints = data[17];


                this.direction = 0;
                spriteType = (this.params[0] = Game.subtypeToSprite[subtype]);

                initParams(false);
                break;
            }

            case 3: {
                this.params = new int[11];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = 0;

                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];

                // Kind 3 takes its flags exactly as recorded, with no forced bits, and then adds
                // bit 16 conditionally below.
                this.flags = data[5];
                this.level = data[6];

                // Any value of params[7] (data[12]) other than 1 adds bit 16; for example data[12]
                // = 0 gives flags | 16, while data[12] = 1 leaves the flags as recorded.
                if( (params[7] != 1) ) {
                    flags|=16;
                }
                break;
            }

            case 4: {
                this.params = new int[20];
                final int item = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x40 | 0x20000000);
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.health = data[11];
                this.params[5] = this.health;
                this.params[6] = data[12];
                // params[16] and params[17] come straight from data[13] and data[14], while slots
                // 7 to 9 start at 0 and slot 18 starts at 1 rather than coming from the record.
                this.params[16] = data[13];
                this.params[17] = data[14];
                this.params[7] = 0;
                this.params[8] = 0;
                this.params[9] = 0;
                this.params[18] = 1;
                this.hitPoints = data[15];
                this.params[19] = data[16];

                this.direction = 0;
                spriteType = Game.itemToSprite[item];
                this.params[0] = spriteType;
                // frameData is loaded only for sprite type 54, or for sprite type 18 when
                // params[1] (data[5]) is 2; every other item sprite keeps the frameData it already
                // had.
                if (this.params[0] == 54) {
                    this.frameData = getAttackTable(spriteType);
                } else if (this.params[0] == 18 && this.params[1] == 2) {
                    this.frameData = getAttackTable(18);
                }
                // The result of isDisabled decides whether bit 4 is added, and it is checked again
                // below when a default health is chosen.
                if (isDisabled()) {
                    setFlag(4);
                }
                // A non-positive recorded health starts at 400 and is then replaced by the first
                // predicate that holds: 50 for fast charge, 100 for disabled, 800 for the heavy
                // state, or 250 when bit 16 of params[6] is set. For example, a record value of 0
                // on a disabled item that is not fast charge gives 100.
                if (this.health <= 0) {
                    this.health = 400;
                    if (isFrozen()) {
                        this.health = 50;
                    } else if (isDisabled()) {
                        this.health = 100;
                    } else if (isPoisoned()) {
                        this.health = 800;
                    } else if (isPoisoned()) {
                        this.health = 800;
                    } else if (testBits(this.params[6], 16)) {
                        this.health = 250;
                    }
                    this.params[5] = this.health;
                }
                // Scaling applies whether the health came from the record or from a default, and
                // params[5] is rewritten afterwards so that it matches the scaled value.
                this.health = scaleByDisplayMode(this.health);
                this.params[5] = this.health;
                initParams(true);
                break;
            }

            case 5: {
                this.params = new int[8];
                this.params[1] = data[5];
                animId = (short) this.params[1];

                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];

                // data[4] is translated through classToSprite, and the result serves both as
                // params[0] and as the sprite type for the animation.
                this.params[0] = Game.classToSprite[data[4]];
                spriteType = this.params[0];

                this.flags = data[6];
                this.level = data[7];
                // Only sprite types 22 and 23 get the top bit; every other kind-5 sprite keeps its
                // recorded flags unchanged.
                if (spriteType == 22 || spriteType == 23) {
                    this.flags |= 0x80000000;
                    break;
                }
                break;
            }

            case 6: {
                this.params = new int[15];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];

                this.flags = data[5];
                this.level = data[6];

                // data[12] indexes hudToSprite, and the result is stored in params[6] rather than
                // params[0].
                this.params[6] = Game.hudToSprite[data[12]];
                spriteType = this.params[6];

                // These four values are scaled by 256 like the position; data[13] = 5 gives
                // params[7] = 1280. params[11] is never assigned here and stays 0.
                this.params[7] = data[13] << 8;
                this.params[8] = data[14] << 8;
                this.params[9] = data[15] << 8;
                this.params[10] = data[16] << 8;
                this.params[12] = data[17];
                this.params[13] = data[18];
                this.params[14] = data[19];
                break;
            }

            case 7: {
                this.params = new int[11];
                final int type = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000);
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.health = data[11];
                this.params[5] = this.health;
                this.params[6] = data[12];
                this.hitPoints = data[13];
                // Kind 7 creates only overlayAnim from sheets[14]; shadowSprite is not
                // assigned in this case.
                this.overlayAnim = new Animation(Game.sheets[14], 0, 0);

                this.direction = 0;
                // data[4] goes through typeToSprite, the same table kind 0 uses.
                spriteType = (this.params[0] = Game.typeToSprite[type]);

                initParams(true);
                break;
            }

            case 9: {
                this.params = new int[16];
                final int boxIndex = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x20000000);
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[9] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];
                this.hitPoints = data[18];
                this.params[13] = data[19];
                this.params[14] = data[20];
                this.params[15] = data[21];

                // A non-negative params[8] (data[14]) adds bit 4; data[14] = -1 leaves the flags
                // as computed above, and data[14] = 0 sets the bit.
                if( (params[8] >= 0) ) {
                    flags |= 4;
                }

                this.direction = 0;
                // boxToSprite resolves the sprite type for kind 9; params[10] is never assigned
                // and stays 0.
                spriteType = (this.params[0] = Game.boxToSprite[boxIndex]);

                initParams(true);
                break;
            }

            case 10: {
                this.params = new int[6];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = data[5];
                this.level = data[6];
                this.params[1] = data[7];
                // params[2] and params[3] both start from data[8]. The sprite lookup reads data[9]
                // and the hit points read data[10], which is a different slot order from the
                // assignment order.
                this.params[3] = (this.params[2] = data[8]);
                this.hitPoints = data[10];
                this.params[5] = Game.valueToSprite[data[9]];
                spriteType = this.params[5];

                initParams(true);
                break;
            }

            case 11: {
                this.params = new int[16];
                this.params[0] = data[4];
                // Kind 11 uses data[4] directly as the sprite type, with no lookup table.
                spriteType = this.params[0];

                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                // A fixed constant replaces any recorded flags for this kind.
                this.flags = 81924;
                this.level = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                // When params[5] is 2, data[11] is divided by 4 with an arithmetic shift; 40
                // becomes 10, and a negative value rounds down, so -5 becomes -2.
                if (this.params[5] == 2) {
                    this.params[6] = data[11] >> 2;
                } else {
                    this.params[6] = data[11];
                }
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[11] = data[15];
                this.params[12] = data[16];
                this.params[13] = data[17];
                this.params[14] = data[18];

                this.direction = 0;
                initParams(true);
                break;
            }

            case 12: {
                this.params = new int[7];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = data[7];
                this.level = data[8];
                this.params[1] = data[5];

                // data[4] indexes kindToSprite, and the result is stored in params[0] and
                // spriteType.
                spriteType = (this.params[0] = Game.kindToSprite[data[4]]);

                this.params[3] = data[9];
                // params[4] and params[5] both start from data[10].
                this.params[5] = (this.params[4] = data[10]);
                this.params[6] = data[11];
                this.hitPoints = data[12];

                initParams(true);
                break;
            }

            case 13: {
                this.params = new int[6];
                this.params[0] = data[4];
                spriteType = 21;
                animId = (short) this.params[0];

                // flags and params[1] end up equal, each holding data[5] with the 0x20000000 bit
                // added; the sprite type is fixed at 21.
                this.flags = (this.params[1] = (data[5] | 0x20000000));
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                // Hit points come from data[11] and level from data[10], the reverse of their slot
                // order.
                this.hitPoints = data[11];
                this.level = data[10];
                break;
            }

            case 15: {
                this.params = new int[6];
                this.params[0] = data[4];
                // spriteType stays -1 for kind 15, so the animation uses Game.defaultSprite[15].
                animId = (short) this.params[0];

                this.params[3] = data[7];
                // This divides a scaled value by 100; with integer division, data[8] = 50 gives
                // 12800 / 100 = 128, and 100 gives 256.
                this.params[4] = (data[8] << 8) / 100;
                this.params[5] = (data[9] << 8) / 100;
                this.flags = data[5];
                this.level = data[6];
                break;
            }

            case 16: {
                this.params = new int[11];
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = data[5];
                this.level = data[6];
                this.params[1] = data[7];
                this.params[2] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.hitPoints = data[11];
                // params[9] and params[10] keep the spawn position in the same scaled units as
                // posX and posY.
                this.params[9] = this.posX;
                this.params[10] = this.posY;
                // Kind 16 always loads frame data 15, whatever its sprite type is.
                this.frameData = getAttackTable(15);

                initParams(false);
                break;
            }

            case 17: {
                this.params = new int[17];
                final int stat = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = data[7];
                this.level = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                this.params[7] = data[13];
                this.params[8] = data[14];
                this.params[14] = data[15];
                this.params[15] = data[16];
                this.params[16] = data[17];
                this.hitPoints = data[18];

                // statToSprite resolves data[4] for kind 17.
                spriteType = (this.params[0] = Game.statToSprite[stat]);
                // 536870912 is 0x20000000, the same bit that other kinds add. Here it is added
                // only for sprite type 30 with an animation id of at most 11; for example, id 11
                // gets the bit and id 12 does not.
                if (spriteType == 30 && animId <= 11) {
                    this.flags |= 536870912;
                }

                initParams(false);
                break;
            }

            case 18: {
                this.params = new int[4];
                this.params[0] = data[4];
                spriteType = 33;
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                // Both values go through Game.toFixed rather than the plain shift used
                // elsewhere, and level is fixed at 0 for kind 18.
                this.params[2] = Game.toFixed(data[6]);
                this.params[3] = Game.toFixed(data[7]);
                this.level = 0;
                break;
            }

            case 19: {
                this.params = new int[11];
                // Kind 19 resolves no sprite type and is skipped by the animation block after the
                // switch, so animId stays 0.
                this.flags = data[6];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[10] = data[14];

                initParams(false);
                break;
            }
            case 20: {
                this.params = new int[15];
                // Kind 20 always uses sprite type 18.
                spriteType = 18;
                this.params[0] = data[4];
                this.params[1] = data[5];
                animId = (short) this.params[1];

                this.flags = (data[6] | 0x80000000 | 0x40 | 0x20000000);
                this.level = data[7];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.health = data[10];
                this.params[4] = this.health;
                this.params[11] = data[11];
                this.params[12] = data[12];
                this.params[13] = 0;
                this.params[14] = 0;
                this.params[5] = 0;
                this.hitPoints = data[13];

                this.direction = 0;
                // The recorded health is scaled and mirrored into params[4]; there is no default
                // here for a non-positive value, unlike kinds 4, 28, 30 and 32.
                this.health = scaleByDisplayMode(this.health);
                this.params[4] = this.health;
                initParams(true);
                break;
            }

            case 21: {
                this.params = new int[18];
                spriteType = 45;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                // flags keep data[5] with 0x20000000 added, while params[1] is reused two lines
                // later to hold the health from data[7].
                this.flags = (this.params[1] = data[5]);
                this.flags |= 536870912;
                this.level = data[6];
                this.params[1] = data[7];
                this.health = this.params[1];
                this.params[2] = data[8];
                this.params[3] = data[9];
                // params[4..7] hold two scaled corners: the first is offset from the spawn point
                // and the second is offset from the first. For example, posX = 2560, data[10] = 2
                // and data[12] = 4 give params[4] = 3072 and params[6] = 4096.
                this.params[4] = this.posX + (data[10] << 8);
                this.params[5] = this.posY + (data[11] << 8);
                this.params[6] = this.params[4] + (data[12] << 8);
                this.params[7] = this.params[5] + (data[13] << 8);
                this.params[14] = data[14];
                this.params[15] = data[15];
                this.params[16] = data[16];
                this.hitPoints = data[17];

                this.health = scaleByDisplayMode(this.health);
                this.params[1] = this.health;
                initParams(true);
                break;
            }

            case 22: {
                this.params = new int[13];
                // Like kind 19, kind 22 has no sprite type and gets no animation; params[9] and
                // params[10] start at 0 and params[11] is never assigned.
                this.flags = data[6];
                this.params[0] = data[4];
                this.params[1] = data[5];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[12] = data[14];

                this.params[9] = 0;
                this.params[10] = 0;

                initParams(false);
                break;
            }

            case 23: {
                this.params = new int[17];
                final int shape = data[4];
                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = (data[7] | 0x80000000 | 0x4);
                this.level = (this.params[3] = data[8]);
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.hitPoints = data[17];
                // These copies are valid only because updateScreenPosition ran before the switch.
                this.params[15] = this.screenX;
                this.params[16] = this.screenY;

                this.direction = 0;
                // shapeToSprite resolves data[4]; the flags get the top bit and bit 4, but not
                // 0x20000000.
                spriteType = (this.params[0] = Game.shapeToSprite[shape]);

                initParams(false);
                break;
            }

            case 24: {
                this.params = new int[18];
                spriteType = 13;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                this.params[2] = data[6] << 8;
                this.params[3] = data[7] << 8;
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[11];
                this.params[7] = (data[13] << 8) / 100;
                this.params[8] = (data[14] << 8) / 100;
                this.level = data[10];
                // overlayAnim comes from sheets[38] and plays animation 6, independent of the
                // record.
                this.overlayAnim = new Animation(Game.sheets[38], 0, 0);
                this.overlayAnim.play(6, -1);

                initParams(false);
                break;
            }

            case 25: {
                this.params = new int[7];
                spriteType = 53;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[11];
                this.level = data[10];
                break;
            }

            case 26: {
                this.params = new int[6];
                spriteType = 56;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = data[5]);
                this.params[2] = data[6];
                this.level = (this.params[3] = data[7]);
                this.params[4] = data[8];
                this.hitPoints = data[9];

                initParams(false);
                break;
            }

            case 27: {
                break;
            }

            case 28: {
                this.params = new int[20];
                animId = (short) (this.params[0] = data[4]);
                this.flags = (data[5] | 0x20000000);
                this.level = data[6];
                // The chained assignment stores data[7] in both the health and params[1].
                this.health = this.params[1] = data[7];
                this.params[0] = data[4];
                this.params[2] = data[8];
                this.params[3] = data[9];
                this.params[4] = data[10];
                this.params[5] = data[11];
                this.params[6] = data[12];
                // These use the same corner scheme as kind 21: params[9] and [10] are offset from
                // the spawn point, and params[11] and [12] are offset from them.
                this.params[9] = this.posX + (data[13] << 8);
                this.params[10] = this.posY + (data[14] << 8);
                this.params[11] = this.params[9] + (data[15] << 8);
                this.params[12] = this.params[10] + (data[16] << 8);
                this.params[13] = data[17];
                this.params[14] = data[18];
                this.params[15] = data[19];
                this.params[16] = data[20];
                this.params[17] = data[21];
                this.hitPoints = data[23];
                this.params[19] = data[24];
                // The sprite type for kind 28 comes from classToSprite[data[22]] and is kept in
                // params[18], not params[0], which holds the animation id.
                spriteType = (this.params[18] = Game.classToSprite[data[22]]);
                // Only these sprite and animation id pairs get an overlay, and its frame is one
                // past the animation id; sprite 57 with id 73 uses frame 74.
                if ((spriteType == 57 && this.params[0] == 73) || (spriteType == 47 && (this.params[0] == 134 || this.params[0] == 138))) {
                    this.overlayAnim = new Animation(Game.sheets[spriteType], 0, 0);
                    this.overlayAnim.play(this.params[0] + 1, -1);
                }
                // A non-positive recorded health becomes 1200 before scaling, and the scaled
                // value is mirrored back into params[1].
                if (this.health <= 0) {
                    this.params[1] = 1200;
                    this.health = 1200;
                }
                this.health = scaleByDisplayMode(this.health);
                this.params[1] = this.health;
                initParams(false);
                break;
            }

            case 29: {
                this.params = new int[7];
                spriteType = 62;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                // flags and params[1] are equal, with 0x10000 and 0x4000 added. Kind 29 stores its
                // health unscaled, unlike kind 30.
                this.flags = (this.params[1] = (data[5] | 0x10000 | 0x4000));
                this.level = (this.params[2] = data[6]);
                this.health = (this.params[3] = data[7]);
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.hitPoints = data[11];
                break;
            }

            case 30: {
                this.params = new int[8];
                spriteType = 64;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = (data[5] | 0x10000 | 0x4000));
                this.level = (this.params[2] = data[6]);
                this.health = (this.params[3] = data[7]);
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.hitPoints = data[11];
                this.params[7] = data[12];

                // A non-positive recorded health becomes 300, and the result is then scaled and
                // mirrored into params[3].
                if (this.health <= 0) {
                    this.params[3] = 300;
                    this.health = 300;
                }
                this.health = scaleByDisplayMode(this.health);
                this.params[3] = this.health;
                break;
            }

            case 31: {
                this.params = new int[13];
                spriteType = 31;
                this.params[0] = data[4];
                animId = (short) this.params[0];

                this.flags = (this.params[1] = (data[5] | 0x40));
                this.level = (this.params[2] = data[6]);
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];

                this.params[10] = (this.params[11] = (this.params[12] = -1));

                // params[9] to [12] come from data[14] to data[17], while hit points come from
                // data[13], which sits between them in the record.
                this.params[9] = data[14];
                this.params[10] = data[15];
                this.params[11] = data[16];
                this.params[12] = data[17];

                this.hitPoints = data[13];
                break;
            }

            case 32: {
                this.params = new int[20];
                spriteType = 18;
                this.params[0] = data[4];
                animId = (short) (this.params[1] = data[5]);
                this.flags = (this.params[2] = (data[6] | 0x40 | 0x80000000));
                this.level = (this.params[3] = data[7]);
                this.params[1] = data[5];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.health = this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];
                // data[12] is stored in both params[8] and params[13].
                this.params[13] = data[12];
                this.params[9] = data[13];
                this.params[10] = data[14];
                this.params[11] = data[15];
                this.params[12] = data[16];
                this.hitPoints = data[17];
                this.params[18] = data[18];
                this.params[19] = data[19];


                // A non-positive recorded health becomes 800 before scaling, and the scaled
                // value is mirrored into params[6].
                if (this.health <= 0) {
                    this.params[6] = 800;
                    this.health = 800;
                }
                this.health = scaleByDisplayMode(this.health);
                this.params[6] = this.health;
                break;
            }

            case 33: {
                this.params = new int[32];
                spriteType = 72;
                this.params[0] = data[4];
                animId = (short) (this.params[1] = data[5]);
                this.flags = (this.params[2] = (data[6] | 0x40 | 0x80000000));
                this.level = (this.params[3] = data[7]);
                this.params[1] = data[5];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.health = this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];
                this.params[9] = data[13];
                this.params[10] = data[14];
                this.params[11] = data[15];
                this.params[12] = data[16];
                this.params[13] = data[17];
                this.params[14] = data[18];
                this.params[15] = data[19];
                this.params[16] = data[20];
                this.params[17] = data[21];
                this.params[18] = data[22];
                this.params[19] = data[23];
                // params[20] starts at a fixed 100. The health is scaled as recorded, with no
                // default applied for a non-positive value.
                this.params[20] = 100;
                this.hitPoints = data[24];

                this.health = scaleByDisplayMode(this.health);
                this.params[6] = this.health;
                break;
            }

            case 99: {
                this.params = new int[11];
                this.params[0] = data[4];
                // Kind 99 takes its sprite type directly from data[4] and clears all flags.
                spriteType = this.params[0];

                this.params[1] = data[5];
                this.params[2] = data[6];
                animId = (short) this.params[2];

                this.flags = 0;
                this.level = data[7];
                this.params[3] = data[8];
                this.direction = 0;

                initParams(true);
                break;
            }

            case 100: {
                this.flags = data[6];
                this.params = new int[13];
                // Kinds 100 and above are never animated. The record order differs here: params[0]
                // comes from data[7], params[1] and [2] from data[4] and data[5], and params[9]
                // and [10] both from data[14].
                this.params[0] = data[7];
                this.params[1] = data[4];
                this.params[2] = data[5];
                this.params[3] = data[8];
                this.params[4] = data[9];
                this.params[5] = data[10];
                this.params[6] = data[11];
                this.params[7] = data[12];
                this.params[8] = data[13];
                this.params[9] = (this.params[10] = data[14]);
                this.params[11] = data[15];
                this.params[12] = 0;
                initParams(false);
                break;
            }

            case 101: {
                this.params = new int[2];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.flags = data[5];
                initParams(false);
                break;
            }

            case 102: {
                this.flags = data[5];
                this.params = new int[3];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.params[2] = data[7];
                // A non-positive params[2] (data[7]) forces params[1] to 0, whatever data[6] held.
                if (this.params[2] <= 0) {
                    this.params[1] = 0;
                    break;
                }
                break;
            }

            case 103: {
                this.params = new int[4];
                this.params[0] = data[5];
                this.params[1] = data[6];
                this.params[3] = data[8];
                this.params[2] = data[7];
                // For kind 103 the flags come from data[4], with 0x10000 and 0x4000 added.
                this.flags = data[4] | 0x10000 | 0x4000;
                break;
            }

            case 104: {
                this.params = new int[4];
                this.params[0] = data[4];
                this.params[1] = data[6];
                this.params[2] = data[7];
                this.params[3] = data[8];
                this.flags = data[5];
                break;
            }

            case 196:
            // Kinds 196 and 197 share one layout, and params[0] holds the same value as flags.
            case 197: {
                this.params = new int[10];
                this.flags = (this.params[0] = (data[4] | 0x10000 | 0x4000));
                this.params[1] = data[5];
                this.params[2] = data[6];
                this.params[3] = data[7];
                this.params[4] = data[8];
                this.params[5] = data[9];
                this.params[6] = data[10];
                this.params[7] = data[11];
                this.params[8] = data[12];
                break;
            }

            case 198: {
                this.params = new int[2];
                // Kind 198 adds the same two bits to data[4] but does not copy them into params.
                this.flags = (data[4] | 0x10000 | 0x4000);
                this.params[0] = data[5];
                this.params[1] = data[6];
                break;
            }

            case 199: {
                // Returns before animId is stored and before any animation is built; the object
                // keeps only the kind, the id, the position and the hit points of -1 set before
                // the switch.
                return;
            }

            default: {
                // Marking the kind as -1 makes the animation block below skip this sprite; animId
                // is still stored as 0.
                this.kind = -1;
                break;
            }
        }

        // Runs for every kind except 199, including unknown kinds.
        this.animId = animId;
        // Kinds below 100 other than 19 and 22 get an animation; a missing sprite destroys this one.
        try {
            // Only kinds 0 to 99 reach the animation lookup, and within that range kinds 19 and 22
            // are skipped.
            if (this.kind >= 0 && this.kind < 100) {
                if (!(this.kind == 101 || this.kind==100 || this.kind==102 || this.kind == 19 || this.kind==22)) {
                    if (spriteType < 0) {
                        // For example, kind 15 and kind 27 never resolve a type, so they use
                        // Game.defaultSprite[15] and Game.defaultSprite[27].
                        spriteType = Game.defaultSprite[this.kind];
                    }

                    if(Game.sheets[spriteType]!=null) {
                        new StringBuffer().append("m_type:=").append(this.kind).append("        SpriteID:=").append(spriteType).append("        AnimID:=").append(this.animId);
                        // The animation is placed at the screen position computed before the
                        // switch and is then set to this sprite's animation id.
                        this.animation = new Animation(Game.sheets[spriteType], this.screenX, this.screenY);
                        this.animation.play(this.animId, -1);
                    } else {
                        destroy();
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception from the lookup or the Animation setup stops here and is not rethrown.
            // animation may then be unset, or assigned but without its frame set.
            new StringBuffer().append("SetAnim fail ... uniID : ").append(this.actorId);
        }
    }

/**
 * Sprites that act as triggers are configured through params, where params[0] selects the trigger
 * type and later entries hold sprite ids, script ids and counters. state 0 means the trigger is
 * armed, and a one-shot trigger sets it to 1 once it has fired.
 */
    /**
     * Returns early while a HUD layer exists unless flag 16384 is set. When params[1] is 7 it
     * builds an effect script from the id in params[2] and runs it to the end within this single
     * call. Other values of params[1] do nothing.
     */
    final void updateEffect() {
        if (Game.cutscene != null && !hasFlag(16384)) {
            return;
        }

        switch (params[1]) {
            case 7:
                int effectIdx;
                // A runner is created only when none exists and the id resolves to a non-negative
                // index, so an existing runner is reused rather than reloaded.
                if (effect == null && (effectIdx = ScriptRunner.indexOfId(params[2])) >= 0) {
                    this.effect = new ScriptRunner();
                    this.effect.loadScript(effectIdx, null);
                    this.effect.restart();
                }

                if (this.effect != null)
                    this.effect.active = true;
                // The script is stepped until isRunning reports false, so it runs to completion
                // here instead of across frames; effect is rechecked for null on each pass.
                while (this.effect != null && this.effect.isRunning()) {
                    this.effect.update();
                }

                // Only a finished runner is discarded; a runner that stopped without finishing
                // stays in effect for the next call.
                if (this.effect != null && this.effect.isFinished()) {
                    this.effect = null;
                }
                // Game.paused is cleared every time the type 7 branch runs, whatever the script's
                // outcome.
                Game.paused = false;
        }
    }

    /**
     * Scans the first Game.spriteCount entries of Game.sprites and calls destroy on every sprite
     * whose kind is 11.
     */
    public static void destroyTimers() {
        for (int i = 0; i < Game.spriteCount; i++) {
            if (Game.sprites[i].kind == 11) {
                Game.sprites[i].destroy();
            }
        }
    }

    /**
     * For type 0, params[1] holds a script id; a value of 0 or less only drops the global runner.
     * The state check means the task starts at most once.
     */
    private void startTask() {
        int scriptIdx;
        if (state != 0) {
            return;
        }

        switch (params[0]) {
            case 0:
                // Dropping the global runner here discards any script that was in progress, even
                // when params[1] later turns out to be invalid.
                Game.activeScript = null;
                if (params[1] > 0) {
                    destroyTimers();
                    if (Game.activeScript == null) {
                        Game.activeScript = new ScriptRunner();
                    }

                    if (!Game.activeScript.isRunning() && (scriptIdx = ScriptRunner.indexOfId(params[1])) >= 0) {
                        Game.activeScript.loadScript(scriptIdx, null);
                        Game.activeScript.restart();
                        // state becomes 1 only when the script was found and started, so an
                        // unknown id leaves the trigger armed and it is tried again on the next
                        // call.
                        state = 1;
                    }
                }
                break;
            // Types other than 0 leave state at 0, so the trigger stays armed.
            default:
                new StringBuffer().append("Unknow Type for TaskTrigger ID : ").append(actorId);
        }
    }

    // params[3..5] hold the ids of the watched sprites, params[6..8] the ids of the sprites they act on
    private void runTaskSteps() {
        // Evaluated once per frame. It returns if the trigger is spent, if flags 294912 are set,
        // or while the game is paused or the player is in state 10, 4 or 5. Otherwise it resolves
        // up to three watched/target pairs and runs the behaviour for type params[0].
        if (this.state != 0) {
            return;
        }
        if (hasFlag(294912)) {
            return;
        }
        if (Game.paused || player.isState(10) || player.isState(4) || player.isState(5)) {
            return;
        }
        // The trigger's bounds come from params[1] and [2] at its position.
        updateAnimation(3);

        // Entries in the two arrays are paired by index, and most types act on targets[i] only when
        // its partner watched[i] meets the type's condition.
        Sprite[] watched = new Sprite[3];
        Sprite[] targets = new Sprite[3];

        boolean found = false;
        int type = params[0];
        // Type 9 skips the lookup entirely, so both arrays stay all null; its script id is read
        // from params[6] directly further down.
        boolean shouldProcess = type != 9;
        int i;
        for (i = 0; shouldProcess && i < 3; ++i) {
            // A negative id marks an unused slot, which stays null.
            if (params[i + 3] >= 0) {
                watched[i] = Game.findSprite(params[i + 3]);
            }
            if (params[i + 6] >= 0) {
                targets[i] = Game.findSprite(params[i + 6]);
            }
            if (watched[i] != null || targets[i] != null) {
                found = true;
            }
        }
        // Types 6, 9, 12, 14 and 18 rely on timers, units or the player's position rather than the
        // listed sprites, so these types and type 21 proceed even when nothing resolved. Every
        // other type does nothing this frame if all six slots are null.
        if (!found && params[0] != 6 && params[0] != 9 && params[0] != 12 && params[0] != 18 && params[0] != 14 && params[0] != 21) {
            return;
        }

        switch (params[0]) {
            // Types 0 and 1 never set state: they act on every frame while the watched sprite is
            // alive, so the target is activated or deactivated repeatedly.
            case 0:
                for (i = 0; i < 3; ++i) {
                    if (watched[i] != null && watched[i].isAlive() && targets[i] != null) {
                        targets[i].unlock();
                    }
                }
                break;
            case 1:
                for (i = 0; i < 3; ++i) {
                    if (watched[i] != null && watched[i].isAlive() && targets[i] != null) {
                        targets[i].lock();
                    }
                }
                break;
            case 2:
                // Type 2 treats an empty watched slot as satisfied, so a target without a partner
                // is activated every frame. A target with a partner waits for isArrived on that
                // partner.
                for (i = 0; i < 3; ++i) {
                    if (watched[i] == null) {
                        if (targets[i] != null) {
                            targets[i].unlock();
                        }
                    } else if (isArrived(watched[i]) && targets[i] != null) {
                        targets[i].unlock();
                    }
                }
                break;
            case 3:
                for (i = 0; i < 3; ++i) {
                    // Type 3 deactivates each target whose watched sprite has arrived; targets of
                    // kind 3 additionally have flag 8 cleared and flag 16 set.
                    if (isArrived(watched[i])) {
                        if (targets[i] != null) {
                            targets[i].lock();
                            if (targets[i].kind == 3) {
                                targets[i].clearFlag(8);
                                targets[i].setFlag(16);
                            }
                        }
                    }
                }
                break;
            case 4:
                // Types 4 and 5 fire once when this trigger's bounds overlap the player's attack
                // rectangle, then set state so they cannot fire again.
                if (Game.intersects(bounds, player.attackRect)) {
                    for (i = 0; i < 3; ++i) {
                        if (targets[i] != null) {
                            targets[i].unlock();
                        }
                    }
                    state = 1;
                }
                break;
            case 5:
                if (Game.intersects(bounds, player.attackRect)) {
                    for (i = 0; i < 3; ++i) {
                        if (targets[i] != null) {
                            targets[i].lock();
                        }
                    }
                    state = 1;
                }
                break;
            case 6:
                // Countdown with params[9] as the remaining count. The count is decremented after
                // showCountdown and tested with < 0, so a start value of 3 fires on the fourth
                // frame (3, 2, 1, 0, then -1).
                Game.showCountdown(params[9], params[10]);
                --params[9];
                if (params[9] < 0) {
                    Game.hideCountdown();
                    state = 1;
                    Game.setGameState(18);
                }
                break;
            case 7:
                // Types 7 and 8 wait until every occupied watched slot has arrived. The early
                // return leaves state 0 so the check repeats next frame, and once all have arrived
                // the targets are acted on exactly once.
                for (i = 0; i < 3; ++i) {
                    if (watched[i] != null && !isArrived(watched[i])) {
                        return;
                    }
                }
                state = 1;
                for (i = 0; i < 3; ++i) {
                    if (targets[i] != null) {
                        targets[i].unlock();
                    }
                }
                break;
            case 8:
                for (i = 0; i < 3; ++i) {
                    if (watched[i] != null && !isArrived(watched[i])) {
                        return;
                    }
                }
                state = 1;
                for (i = 0; i < 3; ++i) {
                    if (targets[i] != null) {
                        targets[i].lock();
                    }
                }
                break;
            case 9:
                // Unlike type 6, the test comes before the decrement and uses <= 0. A start value
                // of 3 still fires on the fourth call, with the count at 0. On firing, params[9]
                // is reloaded from params[10] so the countdown can run again.
                Game.showCountdown(params[9], params[10]);
                if (params[9] <= 0) {
                    Game.hideCountdown();
                    state = 1;
                    params[9] = params[10];
                    state = 1;
                    Game.setGameState(18);
                    break;
                }
                --params[9];

                // Starts true and is only narrowed by isAttacking on kind 26 units overlapping
                // this trigger, so with no such units the trigger completes at once. Each
                // overlapping unit also has flag 48 cleared on every frame.
                boolean allGruggsFinished = true;
                for (i = 0; i < Game.spriteCount; ++i) {
                    Sprite unit = Game.sprites[i];
                    if (unit.kind == 26) {
                        if (Game.intersects(unit.bounds, bounds)) {
                            unit.clearFlag(48);
                            boolean isFinished = unit.isAttacking();
                            if (allGruggsFinished) {
                                allGruggsFinished = isFinished;
                            }
                        }
                    }
                }
                // On cancel or completion, flag 32 is set on this sprite and params[6] is used as
                // a script id passed to startTaskById, which replaces the global runner when that
                // id resolves.
                if (Game.cancelled || allGruggsFinished) {
                    Game.hideCountdown();
                    params[9] = params[10];
                    setFlag(32);
                    state = 1;
                    startTaskById(params[6]);
                }
                break;
            case 10:
                for (i = 0; i < 3; ++i) {
                    // Types 10 and 11 act while the watched sprite is of kind 9 and not stopped;
                    // like 0 and 1, they never set state.
                    if (watched[i] != null && watched[i].kind == 9 && !watched[i].isStopped() && targets[i] != null) {
                        targets[i].unlock();
                    }
                }
                break;
            case 11:
                for (i = 0; i < 3; ++i) {
                    if (watched[i] != null && watched[i].kind == 9 && !watched[i].isStopped() && targets[i] != null) {
                        targets[i].lock();
                    }
                }
                break;
            case 12:
                // The player is paused on every frame of the countdown. On timeout the player
                // resumes, overlapping kind 12 units that have not arrived are destroyed, the
                // player's child is released and the game moves to phase 18.
                player.pause();
                Game.showCountdown(params[9], params[10]);
                if (params[9] <= 0) {
                    Game.hideCountdown();
                    player.resume();

                    for (i = 0; i < Game.spriteCount; ++i) {
                        Sprite liszik = Game.sprites[i];
                        if (liszik.kind == 12 && !isArrived(liszik) && Game.intersects(liszik.bounds, bounds)) {
                            liszik.destroy();
                        }
                    }
                    player.releaseChild();
                    state = 1;
                    Game.setGameState(18);

                    break;
                }

                --params[9];
                // On every frame, overlapping kind 12 units that have not arrived have flag 32
                // cleared. The trigger ends early, without a phase change, once no such unit
                // remains or the game is cancelled.
                boolean hasLilsiks = false;
                for (i = 0; i < Game.spriteCount; ++i) {
                    Sprite unit = Game.sprites[i];
                    if (unit.kind == 12 && !isArrived(unit) && Game.intersects(unit.bounds, bounds)) {
                        unit.clearFlag(32);
                        hasLilsiks = true;
                    }
                }
                new StringBuffer().append("has_lusliks=").append(hasLilsiks);
                if (!Game.cancelled && hasLilsiks) {
                    break;
                }
                Game.hideCountdown();
                player.resume();
                state = 1;
                break;
            case 13:
                // A missing watched sprite ends type 13 at once. Otherwise, when that sprite has
                // bodyHeight 0 and its attack rect overlaps this trigger, target slot 1 fires if
                // it is stopped and slot 0 fires if it is moving. A missing target leaves state 0,
                // so the check is retried.
                if (watched[0] == null) {
                    state = 1;
                    return;
                }
                watched[0].updateAnimation(0);
                if (watched[0].bodyHeight == 0 && Game.intersects(bounds, watched[0].attackRect)) {
                    if (watched[0].isStopped()) {
                        if (targets[1] == null) {
                            break;
                        }
                        targets[1].unlock();
                        state = 1;
                        return;
                    } else {
                        if (targets[0] == null) {
                            break;
                        }
                        targets[0].unlock();
                        state = 1;
                        return;
                    }
                }
                break;
            case 14:
                // Mode 4 and player level 100 are forced on every frame. A timeout or cancel
                // activates target slot 0 and the player's arrival activates slot 1. Both exits
                // destroy the target sprite, restore mode 1 and level 20, and reset the player's
                // links.
                Game.setMode(4);
                Game.showCountdown(params[9], params[10]);
                player.level = 100;
                if (Game.cancelled || params[9] <= 0) {
                    if (target != null) {
                        target.destroy();
                        target = null;
                    }
                    if (targets[0] != null) {
                        targets[0].unlock();
                    }
                    Game.setMode(1);
                    player.level = 20;
                    Game.hideCountdown();
                    state = 1;
                    player.resetLinks();
                    return;
                }
                if (isArrived(player)) {
                    if (target != null) {
                        target.destroy();
                        target = null;
                    }
                    if (targets[1] != null) {
                        targets[1].unlock();
                    }
                    Game.setMode(1);
                    player.level = 20;
                    Game.hideCountdown();
                    state = 1;
                    player.resetLinks();
                    return;
                }
                --params[9];
                // params[11] is an interval that drops by one each time the count reaches a
                // multiple of 10, with a floor of 5; Action.spawnRandom(1) fires when the count is a
                // multiple of it. Example: the count goes 101 to 100, so the interval goes 8 to 7,
                // but 100 % 7 is not 0; at 98 it is, and the action runs.
                if (params[9] % 10 == 0) {
                    --params[11];
                    if (params[11] <= 5) {
                        params[11] = 5;
                    }
                }
                if (params[9] % params[11] != 0) {
                    break;
                }
                Action.spawnRandom(1);
                break;
            case 15:
                // On overlap with the player's attack rect, and if slot 0 resolved, story
                // params[9] is handed to the watched sprite's left sprite through its params[2]
                // and params[1] = 2. The trigger destroys itself either way.
                if (Game.intersects(bounds, player.attackRect)) {
                    if (watched[0] != null) {
                        player.playAnim(16, -1);

                        watched[0].left.params[2] = params[9];
                        Story story = Game.findStory(params[9], 0);
                        Game.storySlots[0] = null;
                        Game.storySlots[0] = story.runner;
                        watched[0].left.params[1] = 2;
                    }
                    destroy();
                }
                break;
            case 16:
                // Type 16 lets the player push the watched sprite. The sprite moves only while its
                // bodyHeight is 0, it touches the player's attack rect and the player's state is
                // 1, 2 or 3. Leaving contact or being off the ground resets its motion.
                if (watched[0] == null) {
                    state = 1;
                    return;
                }
                if (watched[0].bodyHeight != 0 || !Game.intersects(bounds, player.attackRect)) {
                    watched[0].resetMotion();
                    return;
                }
                watched[0].unlock();
                final Sprite sprite = watched[0];

                if (player.state != 1
                        && player.state != 2
                        && player.state != 3) {
                    break;
                }

                // Velocity is derived from the player's counter. The shift pair keeps the low 24
                // bits and sign-extends bit 23.
                sprite.velX = Game.cos(player.counter) << 8 >> 8;
                sprite.velY = Game.sin(player.counter) << 8 >> 8;
                sprite.updateAnimation(0);
                // The proposed velocity is set first so that the neighbour push and the
                // walkability test check this move. It is recomputed before being applied, so no
                // change made in between survives.
                if (sprite.pushAwayFromNeighbour(false)) {
                    sprite.resetMotion();
                    break;
                }
                // The move is cancelled when isWalkable is false for the position after this
                // frame's velocity.
                if (!sprite.isWalkable(sprite.posX + sprite.velX, sprite.posY + sprite.velY)) {
                    sprite.resetMotion();
                    break;
                }

                sprite.velX = Game.cos(player.counter) << 8 >> 8;
                sprite.velY = Game.sin(player.counter) << 8 >> 8;
                sprite.accelX = 0;
                sprite.accelY = 0;
                sprite.velX += sprite.accelX;
                sprite.velY += sprite.accelY;
                sprite.posX += sprite.velX;
                sprite.posY += sprite.velY;
                break;
            case 17:
                // Type 17 is edge-triggered: params[12] records whether the player was inside on
                // the previous frame. Entering fires slot 0 and leaving fires slot 1, each after
                // its state is reset to 0 so it can fire again.
                if (Game.containsPoint(player.posX, player.posY, bounds)) {
                    if (params[12] == 0) {
                        if (targets[0] != null) {
                            targets[0].state = 0;
                            targets[0].unlock();
                        }
                    }
                    params[12] = 1;
                } else {
                    if (params[12] == 1) {
                        if (targets[1] != null) {
                            targets[1].state = 0;
                            targets[1].unlock();
                        }
                    }
                    params[12] = 0;
                }
                break;
            case 18:
                if (Game.containsPoint(player.posX, player.posY, bounds)) {
                    state = 1;
                    // Unless skipSave is set, the save-requested byte at offset 333 of the save
                    // buffer is written before loadData is called. An exception is only printed,
                    // so finishLevel always runs.
                    if (!Game.skipSave) {
                        Game.saveRequested = true;
                        Game.writeByte(Game.saveBuffer, 333, (byte) (Game.saveRequested ? 1 : 0));
                        try {
                            Game.saveData("/HP7_P2", Game.saveBuffer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Game.finishLevel();
                }
                break;
            case 19:
                if (Game.containsPoint(player.posX, player.posY, bounds)) {
                    state = 1;
                    Game.exitCode = 1;
                }
                break;
            case 20:
                // Type 20 waits until every occupied watched slot reports isAttacking, then
                // activates all targets once.
                for (i = 0; i < 3; ++i) {
                    if (watched[i] != null && !watched[i].isAttacking()) {
                        return;
                    }
                }
                state = 1;
                for (i = 0; i < 3; ++i) {
                    if (targets[i] != null) {
                        targets[i].unlock();
                    }
                }
                break;
            case 22:
                // Each watched sprite's health is compared with a kind-specific params entry
                // scaled by params[10] percent. For example, kind 4 with params[5] = 200 and
                // params[10] = 25 gives 50, so its target is activated once health is 50 or
                // less. Other kinds activate their targets immediately, and empty slots count as
                // cleared.
                boolean projectilesCleared = true;
                for (i = 0; i < 3; ++i) {
                    if (watched[i] != null) {
                        if (watched[i].kind == 4) {
                            if (watched[i].health > watched[i].params[5] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        } else if (watched[i].kind == 27) {
                            if (watched[i].health > watched[i].params[4] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        } else if (watched[i].kind == 32) {
                            if (watched[i].health > watched[i].params[6] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        } else if (watched[i].kind == 33) {
                            if (watched[i].health > watched[i].params[6] * params[10] / 100) {
                                projectilesCleared = false;
                                continue;
                            }
                        }
                        if (targets[i] != null) {
                            targets[i].unlock();
                        }
                    }
                }
                // The trigger keeps running while any watched sprite is above its threshold, and
                // destroys itself once none are.
                boolean despawn = projectilesCleared;
                if (despawn) {
                    destroy();
                }
        }
    }

    /**
     * Shifts off the low 8 bits and divides by 30 to get the cell, then returns isOpenCell
     * for it. For example, x = 7680 gives 30, which is cell 1.
     */
    private boolean isWalkable(int x, int y) {
        return isOpenCell((x >> 8) / Game.TILE, (y >> 8) / Game.TILE);
    }

    /**
     * Zeroes both velocities and accelX; accelY is left unchanged.
     */
    private void resetMotion() {
        velY = 0;
        accelX = 0;
        velY = 0;
        velX = 0;
    }

    /**
     * The global runner is replaced only when the id resolves; an unknown id leaves the current
     * runner untouched.
     */
    private static void startTaskById(int id) {
        int scriptIdx;
        if ((scriptIdx = ScriptRunner.indexOfId(id)) >= 0) {
            Game.activeScript = null;
            Game.activeScript = new ScriptRunner();
            Game.activeScript.loadScript(scriptIdx, null);
            Game.activeScript.restart();
        }
    }
    private int extraState;
    {
        state = 0;
        counter = 0;
        actorId = -1;
        bounds = null;
        attackRect = null;
        health = 0;
    }

/**
 * A game sprite: the state, animation and player contact of the entities in the game.
 */
	static Sprite cooling;
	
	FloatingText overlay;
	private int[] pendingIndices;

	/**
	 * Runs the state machine of a special sprite; while a script runs, only the script is updated.
	 */
	private void updateSpriteEx() {
		// While a script is attached, only the script advances and the state machine below waits.
		// The field is checked for null again after update() before asking isFinished(), and the
		// reference is dropped once the script reports finished, so the switch resumes on the next
		// update.
		if (effect != null) {
			effect.update();
			if (effect != null && effect.isFinished()) {
				effect = null;
			}
			return;
		}

		// State 0 runs once and picks the sprite's behaviour from params[0] and params[1]. The
		// first test that matches wins, so a script id in params[2] takes precedence over every
		// kind-specific setup below it.
		switch (state) {
		case 0:
			// Sets the sprite up.
			route = Game.findWaypoint(params[7]);

			if (params[2] > 0) {
				effect = new ScriptRunner();
				int keyNum = ScriptRunner.indexOfId(params[2]);
				effect.loadScript(keyNum, null);
				effect.restart();
				setState( 1);
				return;
			}
			if ((params[0] == 47) && (params[1] == 131)) {
				clearFlag(-2147483632);
				setState( 18);
				return;
			}
			if ((params[0] == 47) && ((params[1] == 132) || (params[1] == 133))) {
				clearFlag(-2147483632);
				setState( 19);
				return;
			}
			// Every params[1] value returns inside this switch, so the later tests never see
			// params[0] == 5.
			if (params[0] == 5) {
				switch (params[1]) {
				case 80:
				case 83:
				case 86:
				case 89:
				case 92:
				case 95:
					clearFlag(-2147483632);
					setState( 18);
					return;
				// For 98, the sprite whose id is in params[3] (if one is found) gets its flags
				// cleared. The sprite then waits in state 17 for animation params[1]+1 to finish
				// before settling on params[1]+2.
				case 98:
					setAnimation(params[1] + 1, 1);
					Sprite targetX;
					if ((targetX = Game.findSprite(params[3])) != null) {
						targetX.clearFlags();
					}
					setState( 17);
					return;
				default:
			        setState( 1);
			        return;
				}
			}
			if ((params[0] == 59) && (params[1] == 19)) {
				setFlag(4);
				setState( 13);
				return;
			}
			if ((params[0] == 64)) {
				setState( 8);
				return;
			}
			if ((params[0] == 65) && (params[1] == 0)) {
				setAnimation(params[1] + 1, 1);
				setState( 7);
				return;
			}
			if (params[0] == 76) {
				setState( 20);
				return;
			}
			if (params[0] == 43) {
				if (actorId != -1) {
					setFlag(536870912);
				}
				setState( 4);
				return;
			}
			// params[1] == 28 selects state 16 and anything else selects state 3. Both of those
			// states call loadOffset(i) each update and act only on the non-zero offsets.
			if (params[0] == 20) {
				frameData = getAttackTable(20);
				if (params[1] == 28) {
					setState( 16);
					return;
				}
				setState( 3);
				return;
			}
			// From here on, params[7] holds a speed rather than a route id. State 6 adds params[7]
			// << 8 to posX on every update.
			if (params[0] == 60) {
				params[7] = Game.randomRange(5, 10);
				setFlag(4);
				setState( 6);
				return;
			}
			setState( 1);
			break;
		case 1:
			break;
		case 3:
			// Neither case 3 nor case 16 changes state, so their spawning runs again on every
			// update the sprite stays in that state.
			for (int i = 0; i < 4; i++) {
				applyOffset(i);
				if ((offset[0] != 0) || (offset[1] != 0)) {
					createProjectile(posX, posY, 59, -1, 23 + i, level + 1, -1);
					createProjectile(posX, posY, 59, -1, 27 + i, 0, -1);
				}
			}
			break;
		case 4:
			updateAnimation(1);
			// Sprites with an actorId are never destroyed here; only anonymous ones (actorId ==
			// -1) end with their animation.
			if ((Game.intersects(box, player.attackRect))) {
				player.applyDamage(150, null);
			}
			if ((actorId == -1) && (isAnimationFinished())) {
				destroy();
			}
			break;
		case 5:
			updateAnimation(1);
			if ((Game.intersects(box, player.attackRect))) {
				player.applyDamage(150, null);
			}
			if (isAnimationFinished()) {
				// This moves to slot 2 of the current group of three animations. Example: id 7
				// gives (7/3)*3+2 = 8.
				setAnimation((getCurrentAnimId() / 3) * 3 + (1 + 1), -1);
				if (actorId == -1) {
					destroy();
				}
			}
			break;
		case 6:
			// Once past the left of the view, comes back at the right with a new random speed.
			if (bounds[2] <= Game.viewRect[0]) {
				posX = Game.viewRect[2] + 102400;
				params[7] = Game.randomRange(5, 10);
				setAnimation(Game.randomRange(0, 1), -1);
			} else {
				// Example: params[7] = 7 adds 1792 to posX, which is 7 pixels in the 1/256-pixel
				// units.
				posX = posX + (params[7] << 8);
			}
			break;
		case 7:
			int aIndex = 0;
			if (isAnimationFinished()) {
				// Two steps. When animation params[1]+1 ends, params[1]+2 starts and the params[3]
				// sprite is moved onto this one. When params[1]+2 ends and that target is gone or
				// has no route, the sprite goes back to idle in state 1.
				if ((aIndex = getCurrentAnimId()) == (params[1] + 1)) {
					setAnimation(params[1] + 2, 1);
					target = Game.findSprite(params[3]);
					if (target != null) {
						target.clearFlag(48);
						target.setFlag(4);
						target.posX = posX;
						target.posY = posY;
					}
				} else if ((target == null) || (target.route == null)) {
					if (aIndex == (params[1] + 2)) {
						// Back to the normal state.
						setAnimation(params[1], -1);
						setState( 1);
					}
				}
			}
			break;
		case 8:
			// States 8, 9 and 10 form a loop. State 8 waits until findNearby finds something,
			// state 9 walks to route at 512 per step, and state 10 walks back to baseX/baseY at
			// 768 while nothing is near. All three keep testing attackRect against the player's
			// attackRect. The moving animation is params[1]+8, so 48 becomes 56.
			updateAnimation(0);
			if (Game.intersects(attackRect, player.attackRect)) {
				player.applyDamage(90, this);
			}
			if (findNearby(this) != null) {
				if (route != null) {
					faceTarget(route.posX, route.posY);
					playAnim(params[1] + 56 - 48, -1);
				}
				setState( 9);
				return;
			}
			break;
		case 9:
			updateAnimation(0);
			if (Game.intersects(attackRect, player.attackRect)) {
				player.applyDamage(90, this);
			}
			// With no route the sprite goes straight to state 10 and turns toward its base.
			if ((route == null) || (moveTowards(route.posX, route.posY, 512))) {
				faceTarget(baseX, baseY);
				setState( 10);
			}
			break;
		case 10:
			updateAnimation(0);
			if (Game.intersects(attackRect, player.attackRect)) {
				player.applyDamage(90, this);
			}
			if (findNearby(this) != null) {
				playAnim(params[1], -1);
			} else {
				playAnim(params[1] + 56 - 48, -1);
				if (moveTowards(baseX, baseY, 768)) {
					playAnim(params[1], -1);
					setState( 8);
					return;
				}
			}
			break;
		case 11:
			if (isAnimationFinished()) {
				destroy();
			}
			break;
		case 12:
			if (isAnimationFinished()) {
				// resumeAnim and savedState must be filled before state 12 is entered; they restore
				// the animation and the state that were active before.
				setAnimation(resumeAnim, -1);
				setState(savedState);
			}
			break;
		case 13:
			// screenX/screenY come from route, shifted down by 8 bits. On the first pass a
			// companion projectile with animation 61 is created, and after that it is kept on this
			// sprite's position. The sprite is released into state 14 once the companion carries
			// flag 32768.
			if (route != null) {
				screenX = route.posX >> 8;
				screenY = route.posY >> 8;
				syncFromScreen();
				setFlag(16);
				if (target == null) {
					target = createProjectile(posX, posY, 36, -1, 61, level, -1);
					target.setFlag(4);
					target.setAnimation(61, 1);
				} else {
					target.posX = posX;
					target.posY = posY;
				}
				if ((target == null) || (target.hasFlag(32768))) {
					target = null;
					clearFlag(16);
					setState( 14);
				}
			} else {
				String t = "No init Position of the Stone:=" + actorId;
				destroy();
			}
			break;
		case 14:
			// On touching the player's box, the sound plays, the player steps forward by 100 and
			// animation 21 runs in state 15. The sprite is destroyed instead if it leaves past the
			// left screen edge or below the bottom.
			moveBy(0, 0, 2048, 2560);
			if ((Game.intersects(bounds, player.box))) {
				Game.playSound(43);
				player.applyDamage(100);
				setAnimation(21, 1);
				setState( 15);
			} else if ((bounds[2] < Game.viewRect[0]) || (bounds[1] > Game.viewRect[3])) {
				destroy();
			}
			break;
		case 15:
			// Waits for the animation to finish.
			if ((isAnimationFinished()) || (!Game.intersects(bounds, Game.viewRect))) {
				destroy();
			}
			break;
		case 16:
			// The value passed for each non-zero offset is 64*(4-i), so i = 0..3 gives 256, 192,
			// 128 and 64.
			for (int i=0; i < 4; i++) {
				applyOffset(i);
				if ((offset[0] == 0) && (offset[1] == 0)) {
					continue;
				}
				int xx = posX + (offset[0] << 8);
				int yy = posY + (offset[1] << 8);
				createUnit(xx, yy, 20, -1, 29, -1, 64 * (4 - i), 4, 90, 0, 0, 0, -1, -1, -1, 0);
			}
			break;
		case 17:
			if (isAnimationFinished()) {
				setAnimation(params[1] + 2, -1);
				setState( 1);
			}
			break;
		case 18:
			// The sprite approaches route at 7680 per step, then applies the global flags and
			// starts animation params[1]+1. For params[0] == 5 it also calls markTrackTiles()
			// before resting in state 19.
			if ((route == null) || moveTowards(route.posX, route.posY, 7680)) {
				Game.doScreenFlash(0, 4, 6);
				setAnimation(params[1] + 1, 1);
				if (params[0] == 5) {
					markTrackTiles();
				}
				setState( 19);
			}
			break;
		case 19:
			// counter is set to the angle from this sprite to the player before player.paint
			// receives this sprite.
			if (params[0] != 5) {
				updateAnimation(2);
				if (Game.intersects(player.attackRect, damageBox)) {
					counter = Game.angleOf(player.posX - posX, player.posY - posY);
					player.applyDamage(90, this);
				}
			}
			if (isAnimationFinished()) {
				setAnimation(params[1] + 2, -1);
			}
			break;
		case 20:
			// Idle.
			break;
		case 21:
			if (isAnimationFinished()) {
				setAnimation(params[1] + 2, -1);
				setState( 1);
			}
			break;
		}
	}

	/**
	 * Every kind-5 sprite with params[0] == 64 is forced into state 11 with animation params[1]+24
	 * played once. State 11 destroys the sprite when that animation finishes.
	 */
	public static void updateAll() {
		for (int i = 0; i < Game.spriteCount; i++) {
			Sprite sprite = Game.sprites[i];
			if ((sprite.kind == 5)) {
				if ((sprite.params[0] == 64)) {
					sprite.health = 0;
					sprite.playAnim(sprite.params[1] + 72 - 48, 1);
					sprite.setState( 11);
				}
			}
		}
	}

	/**
	* True for the kind-5 sprite whose params[0] is 43, the egg-laying one.
	*/
	public final boolean isPlacing() {
		return (kind == 5) && (params[0] == 43);
	}

	/**
	 * Acts only on the first animation of a group of three. Example: id 6 starts 7 and enters
	 * state 5, and state 5 ends on (7/3)*3+2 = 8.
	 */
	private void checkTurnEnd() {
		int i;
		if (((i = getCurrentAnimId()) % 3) == 0) {
			setAnimation(i + 1, 1);
			setState( 5);
		}
	}

	/**
	* While the player is in the area, limits the camera range and the player position.
	*/
	private void handleDrag() {
		// Only one sprite holds Game.dragSprite at a time. This one takes it if the slot is empty,
		// already its own, or held by a sprite that isDragBlocked rejects.
		if (Game.inputLocked) {
			return;
		}
		if (Game.intersects(player.box, bounds)
				&& (Game.dragSprite == null || (Game.dragSprite == this) || (!Game.isDragBlocked(Game.dragSprite)))) {
			Game.dragSprite = this;
			setFlag(4);
			Game.clampCamera(Game.cameraLimits);
			int tx = player.posX >> 8;
			int ty = player.posY >> 8;
			// Each bit of params[1] pins one camera edge to bounds: 1 left, 2 top, 4 right less
			// 800, and 8 bottom less 480. With params[0] == 1 the player is also kept 30 pixels
			// inside that edge, or 50 at the top. Example: a left edge at 1000 and tx = 1010 gives
			// tx = 1030.
			if ((params[1] & 1) != 0) {
				Game.cameraLimits[0] = (bounds[0] >> 8);
				if (params[0] == 1 && tx < Game.cameraLimits[0] + 30) {
					tx = Game.cameraLimits[0] + 30;
				}
			}
			if ((params[1] & 2) != 0) {
				Game.cameraLimits[1] = (bounds[1] >> 8);
				if (params[0] == 1 && ty < Game.cameraLimits[1] + 50) {
					ty = Game.cameraLimits[1] + 50;
				}
			}
			if ((params[1] & 4) != 0) {
				Game.cameraLimits[2] = ((bounds[2] >> 8) - 800);
				if (params[0] == 1 && tx > Game.cameraLimits[2] + 800 - 30) {
					tx = Game.cameraLimits[2] + 800 - 30;
				}
			}
			if ((params[1] & 8) != 0) {
				Game.cameraLimits[3] = ((bounds[3] >> 8) - 480);
				if (params[0] == 1 && ty > Game.cameraLimits[3] + 480 - 30) {
					ty = Game.cameraLimits[3] + 480 - 30;
				}
			}
			// The clamped position is written back only if isOpenCell accepts the cell indices
			// tx / Game.TILE and ty / Game.TILE.
			if (isOpenCell(tx / Game.TILE, ty / Game.TILE)) {
				player.posX = tx << 8;
				player.posY = ty << 8;
			}
		} else if (Game.dragSprite == this) {
			Game.dragSprite = null;
			clearFlag(4);
			Game.clampCamera(Game.cameraLimits);
		}
	}

	/**
	* Handles contact with the player as params[7] selects.
	*/
	private void updateCapture() {
		// params[3] = 1 records that the player has touched bounds. When the player leaves after
		// that, params[4] == 1 destroys the sprite and any other value hides it with flag 16.
		switch (params[7]) {
		case 0:
			if (Game.intersects(player.attackRect, bounds)) {
				if (player.meetsCondition(17)) {
					setFlag(16);
					return;
				}
				setFlag(16);
				if (((Sprite) player).isDying()) {
					setFlag(16);
					if ((player.target == null || (!player.target.isNear()))) {
						break;
					}
				}
				clearFlag(16);
				params[3] = 1;
				// For animations 25 and 72 the sprite rides 5632 units (22 pixels) above the
				// player and is destroyed when the animation finishes.
				if (getCurrentAnimId() == 25 || getCurrentAnimId() == 72) {
					posX = player.posX;
					posY = player.posY - 5632;
					if (animLoops != 1) {
						setAnimation(getCurrentAnimId(), 1);
					}
					if (isAnimationFinished()) {
						destroy();
					}
				}
			} else {
				if (params[3] == 1) {
					if (params[4] == 1) {
						destroy();
					} else {
						setFlag(16);
					}
				}
			}
			break;
		case 1:
			if (Game.intersects(player.attackRect, bounds)) {
				// Unless flag 0x20 is set, flag 0x10 here is set only when the player's nextActor
				// exists and lacks 0x10, and is cleared otherwise.
				if ((flags & 0x20) == 0) {
					if (player.nextActor != null && (player.nextActor.flags & 0x10) == 0) {
						flags |= 0x10;
		            } else {
		            	flags &= ~0x10;
		            }
	            }
				params[3] = 1;
			} else {
				if (params[3] == 1) {
					if (params[4] == 1) {
						destroy();
					}
				}
			}
			break;
		case 2:
			break;
		case 3:
			if (!Game.intersects(bounds, Game.viewRect)) {
				destroy();
			}
			break;
		case 4:
			if (Game.intersects(player.attackRect, bounds) && player.mount != null
					&& player.mount.kind == 17) {
				clearFlag(16);
			} else {
				setFlag(16);
			}
			break;
		}
	}

	/**
	* Creates or reuses the child sprite and sets its animation and position.
	*/
	final boolean tryCreateChild(int animIndex, int newx, int newy) {
		// The child is built lazily through fromData(3, ...) and then reused. The init data
		// truncates newx/newy to short, but the full int position is written after creation.
		// params[7] = 2 selects the empty case of updateCapture.
		boolean flg = false;
		if (animIndex >= 0) {
			if (nextActor == null) {
				short[] initData = new short[16];
				initData[0] = 3;
				initData[1] = -1;
				initData[2] = (short) newx;
				initData[3] = (short) newy;
				initData[4] = (short) animIndex;
				initData[7] = 50;
				initData[8] = 50;
				initData[9] = 0;
				initData[10] = 0;
				initData[11] = 0;
				initData[5] = 16384;
				initData[6] = 100;
				initData[13] = 0;
				initData[14] = 0;
				Sprite created;
			    if ((created = fromData(3, initData)) != null) {
			    	nextActor = created;
			    	nextActor.params[7] = 2;
			    	flg = true;
			    }
				if (!flg) {
					return false;
				}
			}
			if (nextActor != null) {
				nextActor.setAnimation(animIndex, -1);
				nextActor.posX = newx;
				nextActor.posY = newy;
				return true;
			}
		} else {
			return false;
		}
		return false;
	}

	final void releaseChild() {
		if (nextActor != null) {
			nextActor.destroy();
			nextActor = null;
		}
	}
	/**
	 * markChildIdle and markChildBusy set opposite bit patterns: idle clears 0x10 and sets 8 and
	 * 4, busy does the reverse.
	 */
	final void markChildIdle() {
		if (nextActor != null) {
		    nextActor.flags &= ~0x10;
		    nextActor.flags |= 8;
		    nextActor.flags |= 4;
		}
	}
	final void markChildBusy() {
		if (nextActor != null) {
			nextActor.flags |= 0x10;
			nextActor.flags &= ~8;
			nextActor.flags &= ~4;
		}
	}

	/**
	 * True only while a controller exists, owns this sprite, and is not in state 10.
	 */
	private boolean isSelectedTarget() {
		if ((controller != null) && (this == controller.owner) && (controller.state != 10)) {
			return true;
		}
		return false;
	}

	/**
	* Creates a kind-150 sprite and adds it to the game.
	*/
	public static Sprite createUnit(int x0, int y0, int x1, int y1, int color) {
		// update(false) runs once before addSprite, so the sprite's first update happens before it
		// is registered.
		Sprite path = new Sprite();
		path.kind = 150;
		path.level = 100;
		path.params = new int[13];
		path.params[0] = x0;
		path.params[1] = y0;
		path.params[2] = x1;
		path.params[3] = y1;
		path.params[4] = color;
		path.flags |= 0x1000c;
		path.update(false);
		Game.addSprite(path);
		return path;
	}
	
	/**
	* Rebuilds, on a timer, the waypoints between the two points in params[0..3], and checks the
	* path against sprites.
	*/
	private void updatePath() {
		// params[8] counts down by frame time and is reset to 166 after each rebuild. While the
		// sprite is the selected target, the path is rebuilt on every call.
		params[8] -= Game.frameDelta;
		// Rebuilds the waypoints.
		if ((params[8] <= 0 || isSelectedTarget())) {
			int x0 = params[0];
			int y0 = params[1];
			int x1 = params[2];
			int y1 = params[3];
			// Points are spaced about 4 apart. Example: a distance of 40 gives len 10, an array of
			// 24 ints, and 12 points: the start, interior points 1 to 10, and the end.
			int len = Game.magnitude(x1 - x0, y1 - y0);
			len /= 4;
			waypoints = new int[(len << 1) + 4];
			int angle = Game.angleOf(x1 - x0, y1 - y0);
			waypoints[0] = x0;
			waypoints[1] = y0;
			int wave = Game.nextRandom() % 2 == 0 ? 1 : -1;
			wave *= Game.waveScale * 10 / Game.randomRange(waypoints.length / 4, waypoints.length << 1);
			for (int i = 1; i < waypoints.length / 2 - 1; i++) {
			    waypoints[i << 1] = x0 + Game.fromFixed((Game.sin(angle) << 2) * i);
			    waypoints[(i << 1) + 1] = y0 + Game.fromFixed((Game.cos(angle) << 2) * i);
			    // A selected path gets only tiny jitter. Otherwise each interior point is offset
			    // sideways by a cosine wave whose frequency and sign come from the random wave, plus
			    // noise.
			    if (isSelectedTarget()) {
			    	waypoints[(i << 1)] += Game.nextRandom() % 2;
			        waypoints[(i << 1) + 1] += Game.nextRandom() % 2;
			    } else {
			    	int tx = Game.fromFixed(Game.cos(wave * i / 10) * 10);
			        waypoints[(i << 1)] += Game.fromFixed(Game.cos(angle) * tx) + Game.nextRandom() % 4;
			        waypoints[(i << 1) + 1] += Game.fromFixed(Game.sin(angle) * tx) + Game.nextRandom() % 4;
			    }
			}
			// The end point.
			waypoints[waypoints.length - 2] = x1;
			waypoints[waypoints.length - 1] = y1;
			params[8] = 166;
		}
		if ((isSelectedTarget())) {
			Sprite sprite;
			Game.player.updateAnimation(1);
			if (0 != Game.clipLine(params[0], params[1], params[2], params[3], Game.fromFixed(Game.player.box[0]) -
					Animation.cameraX(2), Game.fromFixed(Game.player.box[1]) - Animation.cameraY(2),
					Game.fromFixed(Game.player.box[2] - Game.player.box[0]), Game.fromFixed(Game.player.box[3] - Game.player.box[1]))) {
				Game.player.applyDamage(500);
			}
			// Kind-5 sprites with params[0] 76 or 64 waiting in state 20 start animation
			// params[1]+1 and enter state 21 when the path's rect hits their box.
			for (int i = 0; i < Game.sprites.length; i++) {
				if ((sprite = Game.sprites[i]) != null && sprite.kind == 5 && (sprite.params[0] == 76 || sprite.params[0] == 64) &&
						sprite.state == 20) {
					try {
						if (0 != Game.clipLine(params[0], params[1], params[2], params[3], Game.fromFixed(sprite.box[0]) -
								Animation.cameraX(2), Game.fromFixed(sprite.box[1]) - Animation.cameraY(2),
								Game.fromFixed(sprite.box[2] - sprite.box[0]), Game.fromFixed(sprite.box[3] - sprite.box[1]))) {
							sprite.setAnimation(sprite.params[1] + 1, 1);
							sprite.setState( 21);
						}
					} catch (Exception ex) {
					}
				}
			}
		}
	}

	final void setColor(int colour) {
		params[4] = colour;
	}

	/**
	 * The four values land in params[0..3], which updatePath reads as start and end points.
	 * Zeroing params[8] only on a change forces a rebuild on the next updatePath.
	 */
	final void setBounds(int top, int left, int right, int bottom) {
		if ((params[0] != top) || (params[1] != left) || (params[2] != right) || (params[3] != bottom)) {
			params[8] = 0;
		}
		params[0] = top;
		params[1] = left;
		params[2] = right;
		params[3] = bottom;
	}

	/**
	* For i below 12, the colour blended i/12 of the way; otherwise srcColor.
	*/
	static int blendColor(int T, int srcColor, int i, int destColor) {
		// For i below 12 the colour fades from white: red drops by 225*i/12, green by 35*i/12, and
		// blue stays 255. Example: i = 6 gives 0xFF8EEDFF.
		if (i >= 12) {
			return srcColor;
		} else {
			int basic = 0xff000000;
			basic |= (((0xff << 16) + (-225 << 16) * i / 12) >> 16) << 16;
			basic |= (((0xff << 16) + (-35 << 16) * i / 12) >> 16) << 8;
			basic |= (((0xff << 16) + i * 0 / 12) >> 16);
			return basic;
		}
	}

	/**
	* Whether the attack rectangle of the player or of a sprite of certain kinds overlaps box.
	*/
	private static boolean hasTargetAt(int[] box) {
		Sprite sprite;
		if ((Game.intersects(player.attackRect, box))) {
			return true;
		} else {
			// Candidates are kinds 4 and 0, and kind 9 when canTrigger() is false and bodyHeight
			// is 0. Each one's animation is refreshed before its attackRect is read.
			for (int j = 0; j < Game.spriteCount; j++) {
				if (((sprite = Game.sprites[j]).kind == 4)
						|| ((sprite.kind == 9) && !sprite.canTrigger() && sprite.bodyHeight == 0)
						|| (sprite.kind == 0)) {
					sprite.updateAnimation(0);
					if ((Game.intersects(sprite.attackRect, box))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	* Steps through the four animations of a group and pushes the player out of the attack rectangle.
	*/
	private void updateMovement() {
		// Animation ids come in groups of four, with base (id/4)*4. The cycle runs 1 → 4 (base+3)
		// while a target is present, then 3 (base+2), then 2 (base+1) once the target leaves, then
		// back to 1 (base).
		updateAnimation(0);
		updateAnimation(1);
		switch (state) {
		case 0:
			setState( 1 + (getCurrentAnimId() % 4));
			break;
		case 1:
			if (hasTargetAt(box)) {
				setState( 4);
				// If the hit starts on frame 8, the sound waits: the static paused flag holds it
				// until state 4 sees frameCount() >= 8. Because the flag is static, it is shared
				// by all sprites.
				if (animation.currentFrame() == 8) {
					paused = true;
				} else {
					Game.playSound(41);
				}
				setAnimation(((getCurrentAnimId() / 4) << 2) + 3, 1);
			}
			break;
		case 2:
			if (isAnimationFinished()) {
				setState( 1);
				setAnimation((getCurrentAnimId() / 4) << 2, 1);
			}
			break;
		case 3:
			if (!hasTargetAt(box)) {
				// No target is left.
				setState( 2);
				setAnimation(((getCurrentAnimId() / 4) << 2) + 1, 1);
			}
			break;
		case 4:
			if (paused) {
				if (animation.frameCount() >= 8) {
					Game.playSound(41);
					paused = false;
				}
			}
			if (isAnimationFinished()) {
				setState( 3);
				setAnimation(((getCurrentAnimId() / 4) << 2) + 2, 1);
			}
			break;
		}
		// A player overlapping attackRect is pushed out horizontally, to the left or right side
		// depending on which distance is smaller.
		if (Game.intersects(player.attackRect, attackRect)) {
			if (Game.abs(player.posX - attackRect[0]) < Game.abs(player.posX - attackRect[2])) {
				player.posX = attackRect[0] - (player.attackRect[2] - player.posX);
			} else {
				player.posX = attackRect[2] + (player.posX - player.attackRect[0]);
			}
		}
	}

/**
 * Runs the per-frame state machines of several kinds of map object. updateAiState drives a
 * drifting hazard that hurts or is absorbed by the shared playerUnit. updateStatus and
 * advanceAlongTrack move a tramcar from point to point and carry its rider and attached sprites
 * along. updateCommand runs trigger objects whose behaviour is picked by params[2]; they link the
 * player to tramcars, spawn marker children and start scripts. The meaning of each params slot
 * differs per routine, and the static fields (playerUnit, the chests, the speed history,
 * departCountdown, departSignalled, tramLeftStop) are shared by every instance. setTargetSwitch starts a tramcar
 * in state 3, and advanceAlongTrack returns it to state 1 at the end of its track.
 */
  private Sprite lastSprite;

  static Sprite lastChosen;
  static Sprite frontChest;
  static Sprite backChest;
  private int saveTramcarX;
  private int saveTramcarY;
  int moveParam;
  static int heightMap[][][][];
  int frameVersion[][][];

  /**
   * States 0 to 4 are a hazard that walks a chain of points, fades in, and strikes the player on
   * contact; startPursuit sends it into states 3 and 4, a knock-back fade-out. States 5 to 7 are a
   * variant held at the params[4]/params[5] offset that drains lastAreaActor and hits kind-4 sprites.
   * applyVelocity runs after every state.
   */
  private void updateAiState() {
    switch (state) {
      case 0:
        route = Game.findWaypoint(params[3]);
        setState(1);
        break;
      case 1:
        // moveTowards returns true once the point is reached, and the next point is then looked up
        // through its rank, so the sprite walks point to point.
        if ((route != null) && moveTowards(route.posX, route.posY, 256)) {
          route = Game.findWaypoint(route.rank);
        }

        // A sprite with id -1 brightens by 8 per frame up to 255; for example 250 becomes 258 and
        // is clamped to 255.
        if (actorId == -1 && params[2] < 255) {
          params[2] += 8;
          if (params[2] >= 255)
            params[2] = 255;
        }

        updateAnimation(0);

        if (Game.intersects(player.attackRect, attackRect)) {
          // Animations come in pairs, idle at an even id and its strike at the next odd id: idle 6
          // becomes 7 here, and (7/2)<<1 = 6 restores it in state 2.
          setAnimation(getCurrentAnimId() + 1, 1);
          // Damage lands only when the player is not guarding and this sprite has an id; otherwise
          // the same 150 goes to absorbHit.
          if (!player.guarding && actorId != -1) {
            player.applyDamage(150, null);
            Game.hitState = 1;
          } else {
            player.absorbHit(150);
          }
          setState(2);
        }

        velX = 0;
        velY = 0;
        break;

      case 2:
        // With no animLoops, the odd strike frame is reasserted every frame until the animation
        // finishes, then the even idle id is restored.
        if (animLoops == -1)
          setAnimation(((getCurrentAnimId() / 2) << 1) + 1, 1);
        if (isAnimationFinished()) {
          setAnimation((getCurrentAnimId() / 2) << 1, -1);
          setState(1);
        }
        break;
      case 3:
        // params[1] counts down from 30 and params[2] from 255 by 8 per frame: after 30 frames
        // brightness is 15, state 4 takes it to 7 and then -1, and destroy runs on the 32nd frame.
        params[1] -= 1;
        setAnimation((getCurrentAnimId() / 2) << 1, -1);
        if (params[1] <= 0)
          setState(4);
        params[2] -= 8;                      // Luminance ctrl
        if (params[2] <= 0)
          destroy();
        break;
      case 4:
        params[2] -= 8;
        if (params[2] <= 0)
          destroy();
        // Halving damps the knock-back each frame; for example a speed of 9 becomes 4, 2, 1 and
        // then 0.
        velX >>= 1;
        velY >>= 1;
        break;
      case 5:
        updateAnimation(0);
        // An attack rect whose left equals its right is empty, so contact is tested only on
        // animation frames that define a hitbox.
        if (attackRect[0] != attackRect[2]) {
          boolean hit = false;
          player.updateAnimation(1);
          if (Game.intersects(attackRect, player.box)) {
            lastAreaActor.reduceCharge(150);
            setAnimation(getCurrentAnimId() + 1, 1);
            setState(6);
            hit = true;
          }
          Sprite actor;
          for (int i = 0; i < Game.spriteCount; i++) {
            if ((actor = Game.sprites[i]).kind != 4)
              continue;
            actor.updateAnimation(1);
            if (Game.intersects(actor.box, attackRect)) {
              // The hit flag sets the strike animation and state 6 only once, while every
              // overlapping kind-4 actor still receives tryAction(100, 3).
              if (!hit) {
                setAnimation(getCurrentAnimId() + 1, 1);
                setState(6);
                hit = true;
              }
              actor.tryAction(100, 3);
            }
          }
        }
        // Every state of this variant re-applies the params[4]/params[5] offset through moveBy.
        moveBy(0, 0, params[4], params[5]);
        velX = 0;
        velY = 0;
        break;

      case 6:
        if (animLoops == -1)
          setAnimation(((getCurrentAnimId() / 2) << 1) + 1, 1);
        if (isAnimationFinished()) {
          setAnimation((getCurrentAnimId() / 2) << 1, -1);
          setState(5);
        }

        moveBy(0, 0, params[4], params[5]);

        break;
      case 7:
        params[1] -= 1;
        setAnimation((getCurrentAnimId() / 2) << 1, -1);
        if (params[1] <= 0)
          setState(5);
        moveBy(0, 0, params[4], params[5]);
        break;
    }

    applyVelocity();
  }

  /**
   * Pushes the sprite three times along the dirX/dirY of endId and starts the 30-frame fade.
   * Sprites with id -999 ignore it, and sprites already in state 3 or 4 ignore it so the timer is
   * not restarted.
   */
  private void startPursuit(int endId) {
    if (actorId == -999)
      return;

    if (state == 3 || state == 4)
      return;

    velX = Game.dirX(endId) * 3;
    velY = Game.dirY(endId) * 3;

    params[1] = 30;
    params[2] = 255; // Luminance Ctrl
    setState(3);
  }

  /**
   * Per-frame tramcar update. The speed in params[4] is stored in a three-slot history, and
   * tramMoving is false only when all three match (5120, 5120, 5120 gives false). State 0 sets
   * defaults, states 2 and 4 wait on the rider, and state 3 advances the car. Afterwards the
   * sprites whose ids are in params[5] and params[6] are moved to slot offsets 0 and 1.
   */
  private void updateStatus() {
    boolean needDisplayTramcar = player.isRiding(this);

    speedHistory[speedHistoryIndex] = this.params[4];
    speedHistoryIndex++;
    if (speedHistoryIndex > 2) speedHistoryIndex = 0;
    Game.tramMoving = (speedHistory[0] != speedHistory[1]) || (speedHistory[1] != speedHistory[2]);

    switch (state) {
      case 0:
        params[4] = params[3] = 0; // default
        params[8] = params[7] = 1; // default
        setState(1);
        break;
      case 2:
        if (needDisplayTramcar)
          setState(1);
        break;
      case 3:
        // Game.refresh runs when a car restarts after the history showed it still; tramMoving is
        // then forced true for this frame.
        if (!Game.tramMoving) {
          Game.refresh();
        }

        Game.tramMoving = true;

        // The post-decrement compares the old value. Starting at 15, the values 15 down to 0 pass,
        // and the 17th frame sees -1 and fires the phase change and signal 36.
        if (!departSignalled && departCountdown-- < 0) {
          Game.setGameState(1);
          Game.triggerEvent(36);
          departSignalled = true;
        }

        advanceAlongTrack(needDisplayTramcar);
        if (needDisplayTramcar) { // the player rides along with the tramcar
          player.posX = posX;
          player.posY = posY;
        }
        break;

      case 4: // Decelerate && Stop
        accelX = 0;
        accelY = 0;
        velX = 0;
        velY = 0;
        if (!needDisplayTramcar)
          setState(1);
        break;
    }

    // Offsets are shifted left by 8 into position units, so offset (2, -1) puts the carried sprite
    // at posX+512, posY-256. An offset of zero leaves it where it is.
    if (params[5] > 0) {
      applyOffset(0);
      Sprite adjActor;
      if ((offset[0] != 0 || offset[1] != 0) && (adjActor = Game.findSprite(params[5])) != null) {
        adjActor.posX = posX + (offset[0] << 8);
        adjActor.posY = posY + (offset[1] << 8);
      }
    }
    if (params[6] > 0) {
      applyOffset(1);
      Sprite adjActor;
      if ((offset[0] != 0 || offset[1] != 0) && (adjActor = Game.findSprite(params[6])) != null) {
        adjActor.posX = posX + (offset[0] << 8);
        adjActor.posY = posY + (offset[1] << 8);
      }
    }
  }

  /**
   * params[8] of 0 means forward travel, which follows point.tick links; any other value follows
   * point.rank.
   */
  public final boolean isForward() {
    return params[8] == 0;
  }

  /**
   * Speed grows by 64 per loop pass up to 5120, and params[3] is 0 below 2560, 1 from 2560 and 2
   * at the cap. From rest it takes 40 passes to reach 2560. The animation base is (anim/5)*5, plus
   * 0 when stopped, 1 or 3 when slow, and 2 or 4 when fast, depending on direction.
   */
  private void advanceAlongTrack(boolean playerOnBoard) {
    while (true) {
      if ((!tramLeftStop) && (Game.distance(saveTramcarX, saveTramcarY, posX, posY) > 60))
        tramLeftStop = true;
      params[4] += 64; // Currently Speed
      if (params[4] >= 5120) {
        params[4] = 5120;
        if (params[3] != 2)
          params[3] = 2;
      } else if (params[4] >= 2560) {
        params[3] = 1;
      } else {
        params[3] = 0;
      }

      if (params[4] <= 0) {
        setAnimation((getCurrentAnimId() / 5) * 5, -1);
      } else if (params[4] <= 2560) {
        setAnimation((getCurrentAnimId() / 5) * 5 +
                (isForward() ? 3 : 1), -1); // Slow
      } else {
        setAnimation((getCurrentAnimId() / 5) * 5 +
                (isForward() ? 4 : 2), -1); // Fast
      }

      // The loop continues only when the current point was reached this frame; each extra pass
      // adds another 64 of speed.
      if (!moveTowards(route.posX, route.posY, params[4])) {
        return;
      }

      // Measured before the point changes: if the car ends within 30 of params[9]/params[10], it
      // rests on animation params[0] instead of its direction frame.
      boolean hasTarget = Game.distance(params[9], params[10], posX, posY) <= 30;
      int tramId = route.id;
      if (isForward()) {
        route = Game.findWaypoint(route.tick);
      } else {
        route = Game.findWaypoint(route.rank);
      }

      if (route != null) {
        break;
      }
      // No next point while already heading the requested way ends the ride: speed and gear go to
      // 0, the car re-anchors on the last point, and it returns to state 1.
      if (params[8] == params[7]) {
        params[3] = 0;
        params[4] = 0;

        if (hasTarget) {
          setAnimation(params[0], -1);
          setFacingIndex(params[0]);
        } else {
          setAnimation(direction * 5, -1);
        }

        route = Game.findWaypoint(tramId);
        setState(1);
        return;
      }
      // Otherwise the direction switches to the requested one and the loop retries from the same
      // point.
      params[8] = params[7];
      route = Game.findWaypoint(tramId);
    }
    // Forward travel flips the facing by half a turn, so direction 1 becomes 5. Each direction
    // owns five animation ids starting at direction*5.
    faceTarget(route.posX, route.posY);

    if (isForward()) {
      direction = (direction + 4) % 8;
    }

    setAnimation(direction * 5, -1);
  }

  public final boolean isStopped() {
    return state == 3;
  }

  /**
   * Runs updateStatus once on an unset car so its defaults exist first. With no current point, the
   * start comes from params[1] (forward) or params[2] (otherwise); with a current point, the next
   * tick or rank link is used. If no point is found the car is destroyed. Starting resets the
   * shared tramLeftStop, departCountdown and departSignalled.
   */
  private void setTargetSwitch(int playerPosId) {
    if (state == 0) updateStatus();
    params[7] = playerPosId;

    if (state == 1) {
      setFlag(4);
      params[8] = playerPosId;

      if (isForward()) {
        route = Game.findWaypoint(route == null ? params[1] : route.tick);
      } else {
        route = Game.findWaypoint(route == null ? params[2] : route.rank);
      }

      if (route != null) {
        faceTarget(route.posX, route.posY);
      } else {
        new StringBuffer().append("WrongSetSwitch Of This Tramcar:").append(actorId);
        destroy();
      }
      tramLeftStop = false;
      setState(3);
      departCountdown = departDelay;
      departSignalled = false;
    }
  }

  /**
   * Compares against the position that command case 0 saved before stopping the car.
   */
  private boolean isNear() {
    return Game.distance(saveTramcarX, saveTramcarY, posX, posY) <= 30;
  }

  /**
   * Any running script is stepped first and dropped once finished. params[2] then selects the
   * trigger behaviour, and state is that behaviour's own phase.
   */
  private void updateCommand() {
    if (effect != null) {
      effect.update();
      if (effect.isFinished())
        effect = null;
    }
    switch (params[2]) {
      case -1:
        // The script in params[8] starts once; moving params[2] to -2 stops it from restarting on
        // later frames.
        if (params[8] > 0) {
          effect = new ScriptRunner();
          effect.loadScript(ScriptRunner.indexOfId(params[8]), null);
          effect.restart();
          params[2] = -2;
        }
        break;
      // Phase 0 waits for the player, in state 18 and riding actor params[3], to touch the bounds,
      // then spawns a prompt child and advances once the code is held. Phase 1 teleports a chest
      // or the player to point params[4] and stops the car.
      case 0: {
        if (!tramLeftStop && state != 0) {
          endCommand(false);
          return;
        }
        Sprite actor = Game.findSprite(params[3]);
        switch (state) {
          case 0:
            markChildBusy();
            // A params[7] of zero or less accepts any facing; otherwise the actor's direction must
            // equal params[7]*2, so 3 requires direction 6.
            if (Game.intersects(bounds, player.attackRect) && actor != null && (params[7] <= 0 || (params[7] << 1) == actor.direction) && actor.state == 1) {
              if (player.isRiding(actor) && player.state == 18 && actor.state == 1) {
                // Four table codes map to fixed child kinds; any other code uses kind 13 +
                // params[6].
                switch (Game.keyMasks[params[6]]) {
                  case Game.MASK_UP:
                    // The child appears 20480 above the player, which is 80 after the shift by 8
                    // used for offsets.
                    tryCreateChild(74, player.posX, player.posY - 20480);
                    break;

                  case Game.MASK_DOWN:
                    tryCreateChild(89, player.posX, player.posY - 20480);
                    break;

                  case Game.MASK_LEFT:
                    tryCreateChild(73, player.posX, player.posY - 20480);
                    break;

                  case Game.MASK_RIGHT:
                    tryCreateChild(88, player.posX, player.posY - 20480);
                    break;

                  default:
                    tryCreateChild(13 + params[6], player.posX, player.posY - 20480);
                    break;
                }

                if (actor.isNear()) {
                  markChildBusy();
                } else {
                  markChildIdle();
                }

                if (tramLeftStop && Game.isKeyPressed(Game.keyMasks[params[6]])) {
                  Game.consume(Game.keyMasks[params[6]]);
                  markChildBusy();
                  setState(1);
                  return;
                }

              } else {
                markChildBusy();
                return;
              }
            }
            break;
          case 1: {
            Point route = Game.findWaypoint(params[4]);

            // The front chest takes priority, then the back chest, then the player. A chest
            // qualifies only with no running script, flag 32 clear on this trigger, the chest on
            // screen and not alerted.
            boolean frontChestReady =
                (frontChest != null && frontChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(frontChest.bounds, Game.viewRect) && (!frontChest.isAlerted());

            boolean backChestReady =
                (backChest != null && backChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(backChest.bounds, Game.viewRect) && (!backChest.isAlerted());

            if (frontChestReady) {
              if (route != null) {
                frontChest.teleportTo(route.posX, route.posY);
              }
            } else if (backChestReady) {
              if (route != null) {
                backChest.teleportTo(route.posX, route.posY);
              }
            } else {
              if (route != null) {
                player.moveTo(route.posX, route.posY);
                focusSprite = null;
                Game.setViewMode(1);
              }
              // Saves the car's stop position so isNear and the 60-distance check in
              // advanceAlongTrack measure from here.
              actor.saveTramcarX = actor.posX;
              actor.saveTramcarY = actor.posY;
              actor.setState(4);
              endCommand(false);
            }
          }
          break;
        }
        break;
      }
      case 1: {
        Sprite actor;
        if ((actor = Game.findSprite(params[3])) == null) {
          return;
        }
        // Relocation is skipped for a kind-9 sprite already inside the bounds, an unavailable
        // kind-4 sprite, or the sprite recorded as the player's lastSprite.
        if (actor.kind == 9 && Game.intersects(bounds, actor.bounds) || actor.kind == 4 && !isBlocked(actor)
            || ((Sprite) player).lastSprite == actor) {
          break;
        }
        Point route;
        if ((route = Game.findWaypoint(params[5])) != null) {
          actor.posX = route.posX;
          actor.posY = route.posY;
          if (actor.kind == 9) {
            actor.params[10] = 8;
            actor.setState(7);
          } else if (actor.kind == 4) {
            actor.health = actor.params[5];
            actor.level = player.level;
            actor.params[9] = 160;
            actor.params[10] = 8;
            actor.setState(13);
          }
        }
        // A script id in params[8] overrides the setup above: the sprite goes to state 0 with
        // cleared slots and a fresh script runner.
        if (params[8] > 0) {
          actor.health = actor.params[5];
          actor.level = player.level;
          actor.params[9] = 0;
          actor.params[10] = 0;
          actor.setState(0);
          actor.effect = new ScriptRunner();
          actor.effect.loadScript(ScriptRunner.indexOfId(params[8]), null);
          actor.effect.restart();
          return;
        }
        break;
      }
      // Phase 0 waits for the player to touch the car while pressing input 1, 2 or 3. Phase 1
      // links a chest or the player to it, using the player's own position if start point
      // params[4] is missing. Phase 2 follows the car with the camera and ends on input 1 or when
      // the car reaches state 3.
      case 2: {
        Sprite actor = Game.findSprite(params[3]);
        switch (state) {
          case 0:
            updateAnimation(3);
            if (Game.intersects(bounds, player.attackRect) && actor != null && player.collidesWith(actor) &&
                (player.isState(1) ||
                player.isState(2) ||
                player.isState(3)) &&
                actor.state != 3 && Game.intersects(actor.bounds, Game.viewRect)) {
              actor.setFacingIndex(actor.getCurrentAnimId());
              setState(1);
            }
            break;
          case 1: {
            Point route = Game.findWaypoint(params[4]);
            if (route == null) {
              new StringBuffer().append("Wrong:SetTramcar has no startPosition:").append(actorId);
              route = new Point(player.posX, player.posY);
            }

            boolean frontChestReady =
                (frontChest != null && frontChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(frontChest.bounds, Game.viewRect) && (!frontChest.isDying());

            boolean backChestReady =
                (backChest != null && backChest.effect == null) &&
                    !hasFlag(32) &&
                    Game.intersects(backChest.bounds, Game.viewRect) && (!backChest.isDying());

            if (frontChestReady) {
              frontChest.beginLink(actor, route.posX, route.posY);
            } else if (backChestReady) {
              backChest.beginLink(actor, route.posX, route.posY);
            } else {
              player.beginLink(actor, route.posX, route.posY);
              actor.setState(2);
              setState(2);
              Game.refresh();
            }
            break;
          }
          case 2:
            if (player.isState(1)) {
              endCommand(false);
            } else if (player.isRiding(actor)) {
              focusSprite = actor;
              Game.setViewMode(5);
              if (actor.state == 3) {
                endCommand(false);
              }
            }
            break;
        }
        break;
      }
      case 3: {
        if (Game.intersects(bounds, player.attackRect)) {
          int x = 200 + Game.randomRange(0, 400);
          // + binds tighter than <<, so this is (cameraX(2) + x) << 8; a camera x of 50 and x of
          // 300 give 350 << 8 = 89600. x is then reused for the random kind.
          int spawnX = Animation.cameraX(2) + x << 8;
          x = Game.randomRange(61, 64);

          spawnUnit(spawnX, Game.viewRect[1], 36, -1, x, 100, -1);
          destroy();
          Game.triggerEvent(32);
          return;
        }
        break;
      }
      // Keeps a marker on the target params[3]. On screen, child 59 is placed on it; off screen,
      // an arrow child 60+direction is clamped inside the view. The trigger is destroyed once
      // neither the target nor the player overlaps its bounds.
      case 4: {
        if (target == null) {
          target = Game.findSprite(params[3]);
        }
        if (target == null) {
          destroy();
          new StringBuffer().append("NO Taregt to follow:").append(actorId);
          return;
        }
        if ((!Game.intersects(target.bounds, bounds)) && (!Game.intersects(player.bounds, bounds))) {
          destroy();
          return;
        }
        boolean isInScreen = Game.intersects(target.bounds, Game.viewRect);
        int x = target.posX;
        int y = target.posY;
        if (isInScreen) {
          params[9] = 70;
          tryCreateChild(59, x, y);
          setFlag(81924);
          markChildIdle();
        } else {
          // Rounds the angle to the nearest multiple of 32 and mirrors it: 100 gives 116/32 = 3,
          // then 8 - 3 = 5; 0 stays 0.
          direction = (Game.angleOf(target.posX - player.posX, target.posY -
                                               player.posY) + 16) / 32;
          if (direction != 0) {
            direction = 8 - direction;
          }

          // keep the marker inside the visible area
          if (target.posX < Game.viewRect[0]) {
            x = Game.viewRect[0] + 5120;
          } else if (target.posX > Game.viewRect[2]) {
            x = Game.viewRect[2] - 5120;
          }
          // The top edge keeps a 15360 margin, the sides 5120, so the arrow stays fully visible.
          if (target.posY < Game.viewRect[1] + 15360) {
            y = Game.viewRect[1] + 15360;
          } else if (target.posY > Game.viewRect[3]) {
            y = Game.viewRect[3] - 15360;
          }
          tryCreateChild(60 + direction,
                         x,
                         y);
          nextActor.updateScreenPosition();
          markChildIdle();
          params[9]--;

          if (params[9] < 0) {
            return;
          }
        }
        break;
      }

      case 5:
        if (Game.intersects(player.attackRect, bounds)) {
          Game.selectedItem = params[3];
          destroy();
          return;
        }
        break;
      // When the attack rects of sprites params[3] and params[4] meet, the player loses a quarter
      // of maxDurability (400 gives 100). The kind-4 one is reset unless in state 15, and the
      // other saves its animation in resumeAnim, snaps onto it and plays animation 20.
      case 6:
        target = Game.findSprite(params[3]);
        neighbor = Game.findSprite(params[4]);

        if (isBlocked(target) || isBlocked(neighbor)) {
          destroy();
          return;
        }

        target.updateAnimation(0);
        neighbor.updateAnimation(0);
        if (Game.intersects(target.attackRect, neighbor.attackRect)) {
          player.applyDamage(player.maxEnergy() >> 2, this);
          Game.shakeTimer = 50;
          if (target.kind == 4) {
            if (target.state != 15) {
              target.defeatWithoutXp();
            }
            neighbor.resumeAnim = neighbor.getCurrentAnimId();
            neighbor.snapToSprite(target);
            neighbor.playAnim(20, 1);
          } else if (neighbor.kind == 4) {
            if (neighbor.state != 15) {
              neighbor.defeatWithoutXp();
            }
            target.resumeAnim =
                target.getCurrentAnimId();
            target.snapToSprite(neighbor);
            target.playAnim(20, 1);
          }
          destroy();
          return;
        }
        break;
      case 7:
        destroy();
        return;
      // Once on screen, a kind-21 target gets the event timer values and state 1000; a target of
      // any kind, or none, ends the trigger.
      case 8:
        if (Game.intersects(bounds, Game.viewRect)) {
          target = Game.findSprite(params[3]);
          switch (target == null ? -1 : target.kind) {
            case 21:
              Game.eventTimer = 50;
              Game.eventParam1 = 90;
              Game.eventParam2 = 200;
              target.setState(1000);
              destroy();
              return;
            default:
              destroy();
              return;
          }
        }
        break;
      // When the active sprite params[4] strikes the bounds, tramcar params[3] enters state 11
      // aimed at it with one level more. The striker is moved onto the car and set to state 12.
      case 9:
        {
          Sprite cloner;
          Sprite tramcar = Game.findSprite(params[3]); // get by id
          if ((cloner = Game.findSprite(params[4])) != null) {
            cloner.updateAnimation(0);
            if (Game.intersects(bounds, cloner.attackRect)) {
              if (tramcar != null) {
                tramcar.clearFlag(48);
                tramcar.setFlag(4);
                tramcar.setAnimation(70, 1);
                tramcar.setState(11);
                tramcar.target = cloner;
                tramcar.level = cloner.level + 1;
                cloner.posX = tramcar.posX;
                cloner.posY = tramcar.posY;
              }

              cloner.playAnim(345, 1);
              cloner.setState(12);
              destroy();
              return;
            }
          }
          break;
        }

      case 10:
        {
          boolean playerInside =
              ((Game.intersects(bounds, player.attackRect)));
          Sprite tramcar = Game.findSprite(params[3]);
          if (playerInside && tramcar != null &&
              tramcar.state != 12) {
            clearFlag(536870960);
            setFlag(81924);
            if (tramcar != null) {
              tramcar.setFlag(4);
              tramcar.setState(12);
              tramcar.route = Game.findWaypoint(params[4]);
            }
          }

          // Checked every frame, not only on contact, so the switch params[8] fires as soon as the
          // car shows one of the animations listed for its params[18] variant.
          if (tramcar != null && ((tramcar.params[18] == 47 && (tramcar.getCurrentAnimId() == 140 || tramcar.getCurrentAnimId() == 136)) || (tramcar.params[18] == 57 && tramcar.getCurrentAnimId() == 159))) {
            triggerSwitch(params[8]);
            destroy();
            return;
          }
          break;
        }

      case 11: {
        Sprite tramcar = Game.findSprite(params[3]);
        // Boarding also needs the player in state 1, 2 or 3, the hero in range, and MASK_LEFT when
        // the car is left of the hero, else MASK_RIGHT. A missing start point params[4] falls back to
        // the player's own position, as in the tramcar trigger of command 2.
        if (Game.intersects(bounds, player.attackRect) && tramcar != null && isBlocked(tramcar) &&
            (player.state == 1 || player.state == 2 ||
            player.state == 3) && (Game.player.isRoughlyFacing(tramcar)) &&
            (tramcar.posX < Game.player.posX ? Game.isKeyPressed(Game.MASK_LEFT) :
             Game.isKeyPressed(Game.MASK_RIGHT))) {
          Point route = Game.findWaypoint(params[4]);
          if (route == null) {
            route = new Point(player.posX, player.posY);
          }
          player.setDestination(tramcar, route.posX, route.posY); // Riding Tramcar
        }
        break;
      }
    }
  }

  /**
   * Converts the attack rect to tile indices by dividing by 60 and then by 128; 23040 gives 384
   * and then 3. Every tile in that rectangle of the row-major tileMap, which is mapDims[0] wide,
   * is set to 70. Here x holds the bottom row and levelIndex the right column.
   */
  private void markTrackTiles() {
    clearFlag(536870912);
    updateAnimation(0);

    if (attackRect[0] == attackRect[2]) {
      return;
    }
    int pX = attackRect[0] / 60 / 128;
    int uY = attackRect[1] / 60 / 128;
    int levelIndex = attackRect[2] / 60 / 128;
    int x = attackRect[3] / 60 / 128;

    for (int cy = uY; cy <= x; cy++) {
      for (int cx = pX; cx <= levelIndex; cx++) {
        Game.tileMap[cx + cy * Game.mapDims[0]] = 70;
      }
    }
  }

  static void tickFrameCount() {
    Game.frameCount++;
  }

/**
 * Sprite gives each game actor its position, animation, per-kind parameter slots and a state
 * number, and runs separate per-tick state machines over them. One machine handles containers and
 * loose items: it hides linked actors, releases them on an arc, and collects them when the player
 * touches them. Another handles hazards and linked chains, and a third handles a zone that
 * escalates while the player stays inside it. All of them read the shared static player, and each
 * is entered through state 0, which sets up links before the other states run. Chains are walked
 * through actor ids stored in params[13] until a link is missing or the walk returns to its start.
 */
	
	/**
	 * True for params[5] from 7 to 11 inclusive, e.g. 9 is true and 12 is false.
	 */
	final boolean isSiegeType()
	{
		return (params[5]>=7 && params[5]<=11);
	}
	
	private void updateActions() {
    	// While flag 1024 is set and this sprite is the player's mount, the attached child is
    	// redrawn 80 units above the player every tick; otherwise it is released.
    	if(hasFlag(1024))
		{
			if(this==player.mount)
			{
				tryCreateChild(18, player.posX, player.posY - Game.toFixed(80));
				markChildIdle();
			}
			else
				releaseChild();
		}
		
		switch (state) {
		case 0:
			{
				// State 0 runs once: it hides the actor linked by params[8] and then follows
				// params[8] links up to params[7] more times, clearing flag 4 and setting flags 16
				// and 32 on each. With params[7] = 2 three actors are hidden, and fewer if a link
				// is missing.
				if (params[8] > 0) {
					target = Game.findSprite(params[8]);
					if (target != null) {
						target.clearFlag(4);
						target.setFlag(16);
						target.setFlag(32);
						int count = params[7];
						Sprite prev = target;
						while (count > 0) {
							prev = Game.findSprite(prev.params[8]);
							if (prev == null) {
								break;
							}
							prev.clearFlag(4);
							prev.setFlag(16);
							prev.setFlag(32);
							count -= 1;
						}
					}
				}
				if (isFlagged()) {
					markTrackTiles();
				}
				// params[0] picks the next state: 31 goes to 9, 32 and 35 go to 5, and anything
				// else goes to 1.
				switch (params[0]) {
				case 31:
					if (isFinished()) {
						clearFlag(64);
					}
					setState(9);
					return;
				case 32:
				case 35:
					setState(5);
					return;
				default:
					setState(1);
					return;
				}
			}
		case 1:
			// State 1 reapplies the looping animation every tick until resetToIdle moves it to
			// state 2.
			if (animation != null) {
				setAnimation(animId, -1);
				return;
			}
			return;
		case 2:
			{
				if (isAnimationFinished() || animLoops == -1) {
					// Animation ids are handled in groups of three: (id / 3) * 3 is the group
					// base. An id of 8 gives base 6, so the second id, 7, is played once.
					setAnimation((getCurrentAnimId() / 3) * 3 + 1, 1);
					clearFlag(64);
					player.setState(1);
                    int demand;
                    // A negative params[7] skips the release and goes straight to state 3.
                    if ((demand = params[7]) >= 0) {
                        int dist = (getCurrentAnimId() / 3) * 3;
                        // For params[0] == 30, group base 3 adds to the collected count, and base
                        // 6 restores 5% of the maximum per unit of demand. Demand 4 with a maximum
                        // of 200 gives 4 * 5 * 200 / 100 = 40, and multiplying before dividing
                        // keeps small values from truncating to zero.
                        if (params[0] == 30) {
                            if (dist == 3) {
                                Game.collectedCount += demand;
                                spawnProjectiles(0, demand);
                                setState(3);
                                return;
                            }
                            else if (dist == 6) {
                                player.addStamina(demand * 5 * player.maxStamina() / 100);
                                player.addEnergy(demand * 5 * player.maxEnergy() / 100);
                                spawnProjectiles(1, demand);
                                setState(3);
                                return;
                            }
                        }
                        // The target's params[7] holds how many linked actors are still hidden; no
                        // target or a negative count ends the release.
                        if (target == null || (demand = target.params[7]) < 0) {
                            setState(3);
                            return;
                        }
                        Sprite targetActor = target;
                        // The do-while advances steps + 1 links, so a roll of 0 still moves one
                        // link. A missing link stops the walk at the last actor reached.
                        if (demand > 0) {
                            int steps = Game.randomRange(0, demand);
                            Sprite current;
                            do {
                                current = targetActor;
                                if ((targetActor = Game.findSprite(targetActor.params[8])) == null) {
                                    targetActor = current;
                                    new StringBuffer().append("Wrong:").append(actorId).append(",")
                                            .append(target.actorId).append(",").append(current.actorId).append(",")
                                            .append(targetActor.actorId);
                                    break;
                                }
                            } while (--steps >= 0);
                            // A kind 17 pick is unlinked by pointing its predecessor past it, and
                            // the target's remaining count drops by one.
                            if (targetActor.kind == 17) {
                                current.params[8] = targetActor.params[8];
                            }
                            target.params[7]--;
                        }
                        
                        // The released actor appears at this sprite's position and loses the
                        // hiding flags set in state 0.
                        targetActor.posX = posX;
                        targetActor.posY = posY;
                        targetActor.clearFlag(16);
                        targetActor.clearFlag(32);
                        // Kind 4 stores its arc in params 10 to 15, one slot higher than kind 17,
                        // and is sent to state 12 toward a point 60 units along THREE_QUARTER_TURN.
                        if (targetActor.kind == 4) {
                            targetActor.params[10] = posX;
                            targetActor.params[11] = posY;
                            
                            targetActor.params[13] = posX + Game.cos(Game.THREE_QUARTER_TURN) * 60;
                            targetActor.params[14] = posY + Game.sin(Game.THREE_QUARTER_TURN) * 60;
                            targetActor.params[15] = 0;
                            targetActor.setState(12);
                        }
                        else if (targetActor.kind == 17) {
                            targetActor.setFlag(81920);
                            // A kind 17 actor with params[0] == 30 showing animation 15 switches
                            // to animation 16 and state 8, and this sprite is destroyed; other
                            // kind 17 actors fly out through state 4.
                            if (targetActor.params[0] == 30 && targetActor.getCurrentAnimId() == 15) {
                                targetActor.clearFlag(64);
                                targetActor.setAnimation(16, 1);
                                targetActor.setState(8);
                                destroy();
                            }
                            else {
                                targetActor.setState(4);
                                int angle = 0;
                                // params[6] values 0 to 3 choose one of four directions; any other
                                // value leaves the angle at 0.
                                switch (params[6]) {
                                case 0:
                                    angle = 0;
                                    break;
                                case 1:
                                    angle = Game.QUARTER_TURN;
                                    break;
                                case 2:
                                    angle = Game.HALF_TURN;
                                    break;
                                case 3:
                                    angle = Game.THREE_QUARTER_TURN;
                                    break;
                                }
                                angle += Game.randomSpread(30);
                        
                                targetActor.params[9] = posX;
                                targetActor.params[10] = posY;
                        
                                // Start and landing points go into the params 9 to 13 slots that
                                // state 4 reads, with params[13] as the tick counter.
                                targetActor.params[11] = posX + Game.cos(angle) * 60;
                                targetActor.params[12] = posY + Game.sin(angle) * 60;
                                targetActor.params[13] = 0;
                            }
                        }
                    }
                    setState(3);
                    return;
                }
                return;
            }
        case 3:
            // Once the single-shot animation ends, state 3 loops the group's third id.
            if (isAnimationFinished()) {
                setAnimation((getCurrentAnimId() / 3) * 3 + 2, -1);
                return;
            }
            return;
        case 4:
            // The arc lasts eight ticks; on the eighth the sprite snaps to the landing point,
            // becomes collectable through flag 64, and enters state 5.
            params[13]++;
            if (params[13] >= 8) {
                posX = params[11];
                posY = params[12];
                setFlag(64);
                setState(5);
                return;
            }
            // Follow an arc from the start point to the landing point.
            Game.quadBezier(
                Game.toScreenX(params[9]), Game.toScreenY(params[10]),
                Game.toScreenX((params[9] + params[11]) >> 1), Game.toScreenY(((params[10] + params[12]) >> 1) - 20480), 
                Game.toScreenX(params[11]), Game.toScreenY(params[12]),
                params[13] * Game.CURVE_SCALE / 8);
            // The curve parameter is params[13] * 255 / 8, e.g. tick 4 gives 127. The control
            // point is the midpoint lifted by 20480 before screen conversion, and the result is
            // read from the static curveX and curveY.
            screenX = Game.curveX;
            screenY = Game.curveY;
            syncFromScreen();
            return;
        case 5:
            // An item with params[0] == 35 that is showing animation 1 and carrying a resource
            // cannot be collected yet.
            if (params[0] == 35 && getCurrentAnimId() == 1 && isCarryingResource()) {
                return;
            }
            setFlag(64);
            // Touching the player's attack rectangle collects the item. An item slot is added only
            // when params[5] is non-negative and its PlayerUnit.itemCounts entry is non-negative, and the sprite
            // always ends in state 7 and is destroyed.
            if (Game.intersects(bounds, player.attackRect)) {
                if (params[5] >= 0 && PlayerUnit.itemCounts[params[5]] >= 0) {
                    Game.addItem(params[5]);
                    if (isSiegeType()) {
                        tickFrameCount();
                    }
                    if (Game.isUnlocked(params[5])) {
                        Game.playSound(13);
                    }
                    else {
                        Game.playSound(14);
                    }
                }
                if (PlayerUnit.stageCode != -1)
					PlayerUnit.bonusReady = true;
				setState(7);
                destroy();
                return;
            }
            // While the player rides this sprite in state 8 under an order of type 211, the
            // attached child is kept in sync.
            if (player.mount == this && player.state == 8 && player.currentOrder != null && player.currentOrder.type == 211) {
                syncAttached();
                return;
            }
            return;
        case 6:
            {
                // Unlike state 4, params[9] and params[10] are used here as screen coordinates.
                // The arc heads to 40 pixels above the player's screen position with an unlifted
                // midpoint control point and ends in state 7 after eight ticks.
                velX = velY = 0;
                params[13]++;
                int boundary = (player.screenX);
                int curve = (player.screenY - 40);
                if (params[13] >= 8) {
                    setState(7);
                    return;
                }
                Game.quadBezier(params[9], params[10],
                    (params[9] + boundary) >> 1, (params[10] + curve) >> 1,
                    boundary, curve, params[13] * Game.CURVE_SCALE / 8);
                screenX = Game.curveX;
                screenY = Game.curveY;
                syncFromScreen();
                return;
            }
		case 7:
			return;
		case 8:
			if (isAnimationFinished()) {
				setAnimation(17, -1);
				return;
			}
			return;
		case 9:
			// State 9 shows the action hint and marker only while the sprite is finished and the
			// player is within 50. Pressing the key mask then deposits resources; leaving range
			// releases the marker.
			if (isFinished()) {
				if (Game.distance(this, player) <= 50) {
					Game.showActionHint = true;
					tryCreateChild(18, posX, posY - 15360);
					markChildIdle();
					if (Game.isKeyPressed(Game.MASK_FIRE)) {
						releaseChild();
						Game.resetKeys();
						depositResources();
						return;
					}
					break;
				}
				releaseChild();
			}
			break;
		case 10:
			break;
		case 13:
			// State 13 counts params[13] down while moving by the current velocity, then stops and
			// returns to savedState.
			params[13]--;
			if (params[13] <= 0) {
				velX = velY = 0;
				setFlag(64);
				setState(savedState);
				return;
			}
			moveBy(0, 0, velX, velY);
			return;
		default:
			return;
		}
		int currentAnim;
		// Only states 9 and 10 reach this point: a finished second id of a group advances to the
		// looping third, e.g. 7 becomes 8.
		if ((currentAnim = getCurrentAnimId()) == ((currentAnim / 3) * 3 + 1)
				&& isAnimationFinished()) {
			setAnimation((currentAnim / 3) * 3 + 2, -1);
		}
	}
	
	public final boolean isCarryingResource()
	{
		// testBits checks bit 1 of params[14].
		return (kind == 17 && testBits(params[14], 1));
	}
	
    private boolean isHarvesting() {
		return (kind == 17 && params[0] == 31);
	}
	
	public final void depositResources() {
		int currentAnim;
		// Acts only while the current animation equals params[2].
		if ((currentAnim = getCurrentAnimId()) == params[2]) {
			clearFlag(64);
			if (isFinished()) {
				if (params[8] > 0) {
					// Any previous script is released before it is replaced, so only one
					// activeScript exists.
					if (Game.activeScript != null) {
						Game.activeScript.release();
						Game.activeScript = null;
					}
					Game.activeScript = new ScriptRunner();
					int index = ScriptRunner.indexOfId(params[8]);
					ScriptRunner with;
					(with = Game.activeScript).loadScript(index, null);
					Game.activeScript.restart();
				}
				// When finished, the sprite advances one animation and moves to state 10, where
				// the updateActions tail continues the group. Otherwise each call pays out
				// params[7] and advances the animation without changing state.
				params[3] = 0;
				setAnimation(currentAnim + 1, 1);
                setState(10);
				return;
			}
			int demand = params[7];
			Game.collectedCount += demand;
			spawnProjectiles(0, demand);
			setAnimation(currentAnim + 1, 1);
		}
	}

	public final void resetToIdle() {
		// Only state 1 responds; state 2 then waits for the animation before releasing hidden
		// actors.
		if (state == 1) {
			Game.playSound(37);
			setState(2);
		}
	}

	private void spawnProjectiles(int type, int count) {
		// The early return also keeps Game.fullTurn / count from dividing by zero.
		if (count <= 0) {
			return;
		}
        if (type == 1) {
            Game.shakeTimer = 50;
        }
		player.setHoldTimer(5);
		// Projectiles are spread evenly around a full turn from a random offset. With a full turn
		// of 360, count 4 and an offset of 10, the headings are 10, 100, 190 and 280.
		int spread = Game.randomRange(0, Game.FULL_TURN);
		int dir = Game.FULL_TURN / count;
		for (int i = 0; i < count; i++) {
			Sprite created;
			(created = createProjectile(posX, posY, 32, -1, 1, 100, -1)).params[4] = spread + dir * i;
			created.params[5] = 0;
			created.setFlag(4);
			created.setState(1);
			created.params[6] = type;
		}
	}
	
    public final boolean isFinished() {
		// Returns true only for params[0] == 31 showing one of the listed animation ids.
		if (params[0] != 31) {
			return false;
		}
		switch (getCurrentAnimId()) {
		case 6:
		case 9:
		case 12:
		case 14:
		case 16:
		case 18:
		case 20:
		case 22:
		case 24:
		case 27:
			return true;
		default:
			return false;
		}
	}
    
	private static Sprite createMarker(int x, int y, int anim, int lengthT, int dir)
	{
		// Builds a 19-entry kind 17 configuration for fromData, with coordinates shifted right by
		// 8 so they fit in a short, then sets up the same state 4 arc that updateActions gives
		// released kind 17 actors.
		short[] cfg = new short[19];
		cfg[0]	=	17;
		cfg[1]	=	5006;
		cfg[2]	=	(short)(x >> 8);
		cfg[3]	=	(short)(y >> 8);
		cfg[4]	=	2;
		cfg[5]	=	-1;
		cfg[6]	=	(short)anim;
		cfg[7]	=	68;
		cfg[8]	=	20;
		cfg[9]	=	2048;
		cfg[10]	=	211;
		cfg[11]	=	(short)lengthT;
		cfg[12]	=	(short)dir;
		cfg[13]	=	0;
		cfg[14]	=	-1;
		cfg[15]	=	0;
		cfg[16]	=	-1;
		cfg[17]	=	-1;
		cfg[18]	=	-1;
		Sprite marker = fromData(17, cfg);
		marker.setState(4);
		int angle = 0;
		switch (dir) {
            case 0: 
                angle = 0; 
                break;
            case 1: 
                angle = Game.QUARTER_TURN; 
                break;
            case 2: 
                angle = Game.HALF_TURN; 
                break;
            case 3: 
                angle = Game.THREE_QUARTER_TURN; 
                break;
		}
		angle += Game.randomSpread(30);

		marker.params[9] = x;
		marker.params[10] = y;
        
		marker.params[11] = x + Game.cos(angle) * 60;
        marker.params[12] = y + Game.sin(angle) * 60;
        marker.params[13] = 0;
        return marker;
	}
	
	private void onHealthChanged(int value, int flags, boolean poison)
	{
        // Runs only while health is positive and params[7] is not positive. Damage is
        // subtracted only if params[5] has bit 2 or bit 32, or if the value is 99999.
        if (health > 0 && params[7] <= 0)
		{
			boolean exec;
            if ((exec = testBits(params[5], 2))
                || value == 99999
                || testBits(params[5], 32))
			{
				health -= value;
			}
            int anim;
            // Animations 70 to 72 mark the ranged variant.
            boolean isRanged = (anim = getCurrentAnimId()) == 70 || anim == 71 || anim == 72;
			if (health > 0) {
				if (exec) {
					if (value > 0) {
						setAnimation(1, 1);
						Game.playSound(18);
						setState(2);
					}
				} else {
					if (value > 0) {
						if (isRanged) {
							health = 0;
							setAnimation(72, 1);
							setState(10);
							if (target != null) {
								target.playAnim(361, 1);
							}
						} else {
							// params[0] - 4 + 6 is params[0] + 2, so a base of 4 plays animation
							// 6.
							setAnimation(params[0] - 4 + 6, 1);
							setState(7);
							Game.playSound(18);
						}
					} else {
						if (!isRanged) {
							setAnimation(params[0] - 4 + 5, 1);
							setState(8);
						}
					}
				}
			} else {
				// When the sprite is depleted with bit 2 set, every kind 28 actor whose params[6]
				// is this actorId also receives 99999, which always passes the subtraction test.
				// Experience comes from params[19] when it is non-negative, otherwise 500 or 5.
				clearFlag(64);
				if (exec) {
					int i = 0;
					while (i < Game.spriteCount) {
						Sprite entry;
						if ((entry = Game.sprites[i]).kind == 28
							&& entry.params[6] == actorId) {
							entry.setFlag(4);
							entry.onHealthChanged(
									99999, flags, false);
						}
						i += 1;
					}
					player.gainXp(params[19] >= 0 ? params[19] : 500);
					setAnimation(3, 1);
					setState(4);
					Game.playSound(21);
					advanceTurn();
				} else {
					player.gainXp(params[19] >= 0 ? params[19] : 5);
					if (isRanged) {
						setAnimation(72, 1);
                        setState(10);
						if (target != null) {
							target.playAnim(361, 1);
						}
					} else {
						if (testBits(params[5], 8)) {
							setAnimation(params[0] - 75 + 78, 1);
							setState(10);
						} else {
							setAnimation(params[0] - 4 + 9, 1);
							setState(10);
						}
					}
				}
			    // A projectile is spawned only for animation ids up to 118, and level is then
			    // reset to 0.
			    if (getCurrentAnimId() <= 118) {
				    Sprite created;
				    (created = createProjectile(posX, posY, 47, -1, 11 + getCurrentAnimId(), level + 1, -1)).setAnimation(created.getCurrentAnimId(), 1);
			    }
			    level = 0;
			} 
			return;
		}
	}

	private void advanceState() {
		// params[7] counts down by one each tick while it is positive, before the state switch
		// runs.
		if (params[7] > 0) {
			params[7]--;
		}
		switch (state) {
		case 0:
			{
				// params[14] is copied into params[8]. The params[5] bits are checked in order 2,
				// 8, 16, 1, so when several are set the first one wins.
				params[8] = params[14];
				if (testBits(params[5], 2)) {
					setFlag(536870912);
					setState(1);
				} else if (testBits(params[5], 8)) {
					if (params[14] > 0) {
						sendChainCommand(params[0], -1, this);
					}
					setState(13);
				}
				else if (testBits(params[5], 16)) {
					clearFlag(536870912);
					setState(14);
				}
				else if (testBits(params[5], 1)) {
					setState(5);
				}
				else {
					setState(1);
				}
			}
			return;
		case 1:
			if (isAnimationFinished()) {
				setAnimation(params[0], -1);
			}
			return;
		case 2:
			// Leaving state 2 sets params[8] to 0, so state 3 reaches -1 on its first tick and
			// returns to state 1 at once.
			if (animLoops == -1 || isAnimationFinished()) {
				params[8] = 0;
				setState(3);
			}
			return;
		case 3:
			params[8]--;
			if (params[8] <= 0) {
				setAnimation(2, 1);
				setState(1);
			}
			return;
		case 4:
		case 10:
			// States 4 and 10 last until the bounds leave the screen rectangle.
			if (!Game.intersects(bounds, Game.viewRect)) {
				destroy();
			}
			return;
		case 5:
			// params[0] - 4 + 4 is the base animation. The player's box overlapping the rectangle
			// in params 9 to 12 triggers animation params[0] + 4 and state 6.
			if (animLoops == -1 || isAnimationFinished()) {
				setAnimation(params[0] - 4 + 4, -1);
			}
			if (Game.intersects(player.box[0], player.box[1], player.box[2], player.box[3], params[9], params[10],
					params[11], params[12])) {
				setAnimation(params[0] - 4 + 8, 1);
				setState(6);
			}
			return;
        case 6:
            // State 6 knocks the player back from this sprite's position on damage-box contact,
            // then falls through to the tail, which returns to state 5 when the animation ends.
            updateAnimation(2);
			if (Game.intersects(damageBox, player.box)) {
				Game.setKnockback(player.posX - posX, player.posY - posY);
				player.pushBack(100, this);
			}
			break;
		case 7:
			// State 7 leads to a 60-tick wait in state 9, which ends by playing params[0] + 3 and
			// returning to state 5.
			if (animLoops == -1 || isAnimationFinished()) {
				params[8] = 60;
				setState(9);
			}
			return;
        case 8:
			break;
        case 9:
			params[8]--;
			if (params[8] <= 0) {
				setAnimation(params[0] - 4 + 7, 1);
				setState(5);
			}
			return;
        case 11:
            // The player is hit on every tick that animation 71 shows, and the aura effect is
            // created only once. Its anchor is attackTarget, then fallbackTarget, then the player.
            if (getCurrentAnimId() == 71) {
				player.applyDamage(100, this);
                boolean createLaser;
				if (createLaser = params[17] >= 0 && auraEffect == null) {
					auraEffect = new Cell();
					auraEffect.begin(
						attackTarget != null ? attackTarget : (fallbackTarget != null ? fallbackTarget : player),
                        Game.sheets[1], false,
						params[17], params[17], 10);
				}
			}
			if (isAnimationFinished()) {
				setAnimation(71, -1);
			}
            return;
        case 12:
			// State 12 runs only while the player's health is positive. On arrival at route it
			// switches to a looping animation pair and clears route, so the switch happens once.
			if (player.health > 0) {
				if (Game.intersects(bounds, Game.viewRect)) {
					lastActiveUnit = this;
				}
				clearFlag(536870912);
				updateAnimation(2);
				if (Game.intersects(damageBox, player.box)) {
					player.applyDamage(100, this);
				}
				else {
					if (route != null)
					{
						if (moveTowards(route.posX, route.posY, 1280))
						{
							if (params[18] == 57) {
								setAnimation(159, -1);
								overlayAnim.play(160, -1);
							}
							else if (params[0] == 134) {
								setAnimation(136, -1);
								overlayAnim.play(137, -1);
							}
							else
							{
								setAnimation(140, -1);
								overlayAnim.play(141, -1);
							}
							route = null;
						}
					}
				}
			}
			return;
        case 13:
            updateAnimation(2);
            // When the params[8] countdown passes zero it reloads from params[14] and toggles the
            // chain between params[0] + 1 and params[0] + 2, also driving the actor in params[15].
            // Losing the actor in params[16] resets the whole chain.
            params[8]--;
			if (params[16] > 0) {
				if (params[8] < 0) {
					params[8] = params[14];
					if (getCurrentAnimId() == params[0] - 75 + 76) {
						sendChainCommand(params[0] - 75 + 77, -1, this);
					} else {
						sendChainCommand(params[0] - 75 + 76, -1, this);
					}
					Sprite another;
					if (params[15] > 0
							&& (another = Game.findSprite(params[15])) != null
							&& !another.isAttached()) {
						another.sendChainCommand(params[0] - 75 + 76, -1, another);
					}
				}
				Sprite another;
				if ((another = Game.findSprite(params[16])) == null) {
					resetChain(this);
					return;
				}
			}
			return;
		case 14:
			updateAnimation(0);
			updateAnimation(1);
			// Either rectangle touching the player's attack rectangle deals damage every tick.
			if (Game.intersects(attackRect, player.attackRect) || Game.intersects(box, player.attackRect)) {
				player.applyDamage(100, this);
			}
			return;
		default:
			return;
		}
		// Only states 6 and 8 reach this tail.
		if (animLoops == -1 || isAnimationFinished()) {
			setAnimation(params[0] - 4 + 4, -1);
			setState(5);
		}
	}
	
	final void applyToChain(Sprite start) {
		// The walk ends only at a missing params[13] link or on returning to start, so for a ring
		// each member is visited once.
		for (Sprite target = this;;) {
			target.refreshChain();
			Sprite next;
			if ((next = Game.findSprite(target.params[13])) == null
					|| next == start) {
				return;
			} else {
				target = next;
			}
		}
	}
	
	private void resetChain(Sprite start) {
		for (Sprite target = this;;) {
			// Restores each member's base animation, unhides it and puts it in state 1.
			target.setAnimation(target.params[0], -1);
			target.clearFlag(4);
			target.setState(1);
			Sprite next;
			if ((next = Game.findSprite(target.params[13])) == null
					|| next == start) {
				return;
			} else {
				target = next;
			}
		}
	}

	final void sendChainCommand(int anim, int velocity, Sprite start) {
		// Set the animation requested for the chain.
		// clear flags, etc.
		for (Sprite target = this;;) {
			target.setAnimation(anim, velocity);
			// Clearing 48 removes both flag 16 and flag 32 in one call.
			target.clearFlag(48);
			target.setFlag(4);
			Sprite next;
			if ((next = Game.findSprite(target.params[13])) == null
					|| next == start) {
				return;
			} else {
				target = next;
			}
		}
	}

	private void updateTargeting() {
		updateAnimation(0);
		switch (state) {
		case 0:
			// The starting state is 1 + animation id % 7, e.g. id 9 gives state 3.
			setState(1 + getCurrentAnimId() % 7);
			break;
		case 1:
			// States 1 to 3 escalate only while the player's position stays inside attackRect, and
			// states 2 and 3 also wait for their animations to finish.
			if (Game.containsPoint(player.posX, player.posY,
					attackRect)) {
				setState(2);
			}
			break;
		case 2:
			if (isAnimationFinished()) {
				if (Game.containsPoint(player.posX, player.posY,
						attackRect)) {
					setState(3);
				}
			}
			break;
		case 3:
			if (isAnimationFinished()) {
				if (Game.containsPoint(player.posX, player.posY,
						attackRect)) {
					setState(4);
				}
			}
			break;
		case 4:
			if (Game.containsPoint(player.posX, player.posY,
					attackRect) && player.state != 19) {
				player.applyDamage(200, this);
			}
			break;
		default:
			break;
		}
	}

	private void reduceCharge(int value) {
		// The value is clamped to at least 0, e.g. 3 minus 10 becomes 0, which exhausts the unit.
		// The previous animation is kept in resumeAnim unless it was already 8.
		health -= value;
		if (health < 0) {
			health = 0;
		}
		if (health > 0) {
			int anim;
			if ((anim = getCurrentAnimId()) != 8) {
				resumeAnim = anim;
			}
			setAnimation(8, 1);
			params[11] = 5;
		} else {
			resumeAnim = -1;
			setAnimation(10, 1);
			setState(19);
		}
	}
	
    public final boolean isActiveState() {
		// True for states 1 to 6 and 8 to 13; false for 0, 7 and anything else.
		return state == 1 ||
			state == 2 ||
			state == 3 ||
			state == 4 ||
			state == 5 ||
			state == 6 ||
			state == 8 ||
			state == 9 ||
			state == 10 ||
			state == 11 ||
			state == 12 ||
			state == 13;
	}

/**
 * Per-frame behaviour for several actor kinds, driven by the integer state field and the per-actor
 * params slots, whose meaning depends on which routine runs the actor. updateAreaActor holds one
 * large state machine: a melee enemy cycle (choose, attack, knockback, dash away, come back and
 * strike), a d-pad controlled mode whose actions are started by the tryStart methods, a fire-spray
 * sequence that keeps its spawned projectiles in target, neighbor and mount, and random wandering
 * and riding modes. updateFireBall flies a projectile along a curve to a waypoint and hurts the
 * player; updateGuard toggles a linked actor. The static player, lastAreaActor and focus references are
 * shared by every actor, and positions are fixed-point with 256 units per pixel.
 */

	// ================================================================
	// updateAreaActor() – per-frame state machine of this actor
	// ================================================================
	private void updateAreaActor() {
		// An attached script takes over the whole frame: no timers tick and no state runs until it
		// finishes, and the state machine resumes on the following frame.
		if (this.effect != null) {
			this.effect.update();
			if (this.effect.isFinished()) {
				this.effect = null;
			}
			return;
		}

		// Both cooldown slots count down by one per frame and stop at zero.
		if (this.params[11] > 0) {
			this.params[11]--;
		}
		if (this.params[17] > 0) {
			this.params[17]--;
		}

		final int anim = getCurrentAnimId();

		// Animation 8 blocks the state logic until it has finished
		if (anim == 8) {
			// While animation 8 is still running, nothing below runs, so lastAreaActor is not reassigned
			// and no state logic executes.
			if (!isAnimationFinished()) {
				if (animLoops == -1)
					setAnimation(8, 1);
				return;
			}
		}

		// Set only after the script and animation-8 gates pass, so updateFireBall, which charges
		// lastAreaActor, reaches whichever actor last got this far.
		lastAreaActor = this;

		switch (this.state) {

			// =============================
			// 0 – INIT
			// =============================
			case 0:
				// The state is moved to 1 before the optional script is loaded, so once the script
				// finishes (checked at the top of this method) the actor carries on in state 1.
				setFlag(4);
				setState(1);
				if (this.params[3] <= 0)
					return;
				this.effect = new ScriptRunner();
				this.effect.loadScript(ScriptRunner.indexOfId(this.params[3]), null);
				this.effect.restart();
				return;

			// =============================
			// 1 – choose the next action from the player's position
			// =============================
			case 1: {
				// 33280 fixed-point units are 130 pixels; 23040 below are 90 pixels.
				final int deltaX = Game.abs(this.posX - player.posX);
				// When the player's box overlaps this actor's area rectangle, the choice depends
				// only on horizontal distance: within 130 pixels gives the close attack (state 3),
				// farther gives the stepping attack (state 6).
				if (Game.intersects(player.box[0], player.box[1], player.box[2],
						player.box[3], this.params[4], this.params[5],
						this.params[6], this.params[7])) {
					if (deltaX <= 33280) {
						setAnimation(9, 1);
						setState(3);
						return;
					}
					setAnimation(3, 1);
					setState(6);
					return;
				}
				// Refreshes attackRect at the current position before measuring it, so the edge
				// distances below are not taken from last frame's rectangle.
				updateAnimation(0);
				final int dl = Game.abs(this.attackRect[0] - this.params[4]);
				final int dr = Game.abs(this.attackRect[2] - this.params[6]);
				// Player outside the area: the melee attack is chosen when either edge of the
				// attack rect lies within 90 pixels of the matching area edge. For example,
				// attackRect[0] = params[4] + 20000 gives dl = 20000, which is within 23040, so
				// the state becomes 2.
				if (dl <= 23040 || dr <= 23040) {
					setAnimation(5, 1);
					setState(2);
					return;
				}
				setAnimation(3, 1);
				setState(6);
				return;
			}

			// =============================
			// 2 – ATTACK (melee)
			// =============================
			case 2: {
				// Sampled before setMode and updateAnimation, so the end-of-animation decisions
				// below use the animation state from the start of this frame.
				final boolean animDone = isAnimationFinished();
				applyOffset(4);
				final int startAnim = getCurrentAnimId();

				// Play sound 28 on animation frame 4
				if (this.animation.currentFrame() == 4)
					Game.playSound(28);

				// Screen shake needs all three conditions: animation 5, a nonzero offset, and the
				// actor's bounds touching the view.
				if (startAnim == 5 && (this.offset[0] != 0 || this.offset[1] != 0)) {
					if (Game.intersects(this.bounds, Game.viewRect)) {
						Game.shakeScreen(0, 2, 20);
					}
				}

				updateAnimation(2);

				// ---- Player hit check ----
				if (Game.intersects(this.damageBox, player.box)) {
					Game.directionOf(player.posX - this.posX,
							player.posY - this.posY);
					// This attack deals 0 through takeHit but forces animation 244 on the player
					// and stops its movement; every kind-7 ally is also snapped to this actor and
					// sent to its state 13.
					player.applyDamage(0, this);
					player.playAnim(244, 1);
					player.clearMovement();
					for (int i = 0; i < Game.spriteCount; i++) {
						if (Game.sprites[i].kind == 7) {
							Game.sprites[i].snapToSprite(this);
							Game.sprites[i].playAnim(244, 1);
							Game.sprites[i].setState(13);
						}
					}

				}

				// params[9] is the hit-pending flag. On the third counted hit the counter resets
				// and the actor dashes away (state 5); otherwise it is knocked back for 30 frames
				// (state 4).
				if (animDone) {
					if (this.params[9] == 1) {
						// --- Interrupted by a hit ---
						this.params[9] = 0;

						if (this.params[10] >= 3) {
							this.params[10] = 0;
							setState(5);
							return;
						} else {
							this.params[8] = 30; // knockback frames
							setState(4);
							return;
						}
					}

					// Reapplies the animation id that was current at the start of this frame, so
					// the attack repeats while the actor stays in this state.
					setAnimation(-1, 1);
					setAnimation(startAnim, 1);
				}

				// Exit once the animation has finished and the player is close or in the area
				final int dEx = Game.abs(this.posX - player.posX);
				if (!animDone || !(dEx <= 33280 || Game.intersects(player.box[0],
						player.box[1], player.box[2], player.box[3],
						this.params[4], this.params[5], this.params[6],
						this.params[7]))) {
					return;
				}
				setState(1);
				return;
			}

			// =============================
			// 3 – close-range attack
			// =============================
			case 3: {
				boolean animDone = isAnimationFinished();
				final int currentFrame = getCurrentAnimId();

				updateAnimation(2);

				if (Game.intersects(this.damageBox, player.box)) {
					Game.directionOf(player.posX - this.posX, player.posY - this.posY);
					// Unlike states 2 and 8, this attack passes 300 to takeHit and triggers no
					// player animation or ally reaction.
					player.applyDamage(300, this);
				}

				if (animDone) {
					if (this.params[9] == 1) {
						this.params[9] = 0;

						if (this.params[10] >= 3) {
							this.params[10] = 0;
							setState(5);
							return;
						} else {
							this.params[8] = 30; // knockback frames
							setState(4);
							return;
						}
					}

					setAnimation(-1, 1);
					setAnimation(currentFrame, 1);
				}

				// Leave when the player is far away or outside the area
				final int dX = Game.abs(this.posX - player.posX);
				if (animDone && (dX > 33280 || !Game.intersects(player.box[0],
						player.box[1], player.box[2], player.box[3],
						this.params[4], this.params[5], this.params[6],
						this.params[7]))) {
					setState(1);
				}
				return;
			}

			// =============================
			// 4 – KNOCKBACK
			// =============================
			case 4: {
				setAnimation(4, -1);
				// Steps right by 2 pixels, then recomputes attackRect. If that pushes the attack
				// rect's right edge past the area's right edge the step is undone, so knockback
				// never carries the attack rect out of the area on that side.
				final int savedX = this.posX;
				this.posX += 512; // +2.0f in fixed-point
				updateAnimation(0);
				if (this.attackRect[2] > this.params[6])
					this.posX = savedX;
				// Counts down the 30 frames set by whoever started the knockback; at zero the hit
				// count is cleared and the actor goes through recovery (state 9), which leads on
				// to the stepping attack.
				this.params[8]--;
				if (this.params[8] <= 0) {
					this.params[10] = 0; // Reset hit counter
					setAnimation(11, 1);
					setState(9);
				}
				return;
			}

			// =============================
			// 5 – DASH until out of view
			// =============================
			case 5: {
				setAnimation(7, -1);
				final int frameCount = getFrameCount();
				final int clampedFrame = getClampedFrame();
				// The dash only moves during the second half of the animation. For example, with
				// 10 frames the actor moves 40 pixels per frame from frame 5 on.
				if (clampedFrame >= frameCount / 2)
					this.posX += 10240; // +40.0f in fixed-point
				updateAnimation(3);
				// The dash continues until the bounds no longer touch the view. The actor then
				// waits 50 frames in state 7 with flag 16 set and flag 536870912 cleared; state 7
				// swaps both back.
				if (Game.intersects(this.bounds, Game.viewRect))
					return;
				this.params[8] = 50;
				setFlag(16);
				clearFlag(536870912);
				setState(7);
				return;
			}

			// =============================
			// 6 – attack while stepping forward
			// =============================
			case 6: {
				if (this.animation.currentFrame() == 7)
					Game.playSound(30);
				updateAnimation(2);
				if (Game.intersects(this.damageBox, player.box)) {
					Game.directionOf(player.posX - this.posX,
							player.posY - this.posY);
					player.applyDamage(300, this);
				}
				final int deltaX = Game.abs(this.posX - player.posX);
				updateAnimation(0);
				// Moves 8 pixels left only while the player is at least 130 pixels away, the
				// attack rect is still to the right of the player's bounds, and the animation is
				// before frame 7. A step that would push the attack rect past the area's left edge
				// is undone.
				if (deltaX >= 33280
						&& this.attackRect[0] >= player.bounds[2]) {
					if (getClampedFrame() < 7) {
						final int savedX = this.posX;
						this.posX -= 2048; // -8.0f in fixed-point
						updateAnimation(0);
						if (this.attackRect[0] < this.params[4])
							this.posX = savedX;
					}
				}
				if (isAnimationFinished()) {
					if (this.params[9] == 1) {
						// --- Interrupted by a hit ---
						this.params[9] = 0;

						if (this.params[10] >= 3) {
							this.params[10] = 0;
							setState(5);
							return;
						} else {
							this.params[8] = 30; // knockback frames
							setState(4);
							return;
						}
					}

					setState(1);
				}
				return;
			}

			// =============================
			// 7 – wait off-screen, then return at the right edge of the view
			// =============================
			case 7:
				this.params[8]--;
				if (this.params[8] <= 0) {
					setAnimation(6, 1);
					// Reappears at the right edge of the view, so the returning strike always
					// comes from that side, whatever the dash position was.
					this.posX = Game.viewRect[2];
					setFlag(536870912);
					clearFlag(16);
					setState(8);
				}
				return;

			// =============================
			// 8 – STRIKE on return
			// =============================
			case 8: {
				updateAnimation(2);

				// Play sound 28 on animation frame 4
				if (this.animation.currentFrame() == 4)
					Game.playSound(28);

				// ---- Player hit check ----
				if (Game.intersects(this.damageBox, player.box)) {
					Game.directionOf(player.posX - this.posX,
							player.posY - this.posY);
					player.applyDamage(0, this);
					player.playAnim(244, 1);
					player.clearMovement();
					for (int i = 0; i < Game.spriteCount; i++) {
						if (Game.sprites[i].kind == 7) {
							Game.sprites[i].playAnim(244, 1);
							Game.sprites[i].setState(13);
						}
					}
				}
				// An animLoops of -1 counts as finished here and in the other wait states, so an
				// actor without that id leaves after one frame.
				if (this.animLoops == -1 || isAnimationFinished()) {
					setAnimation(0, -1);
					setState(1);
				}
				return;
			}

			// =============================
			// 9 – RECOVERY
			// =============================
			case 9:
				if (this.animLoops != -1 && !isAnimationFinished())
					return;
				setAnimation(3, 1);
				setState(6);
				return;

			// =============================
			// 10 – moved by the d-pad
			// =============================
			case 10: {
				// While the player is busy, this actor hands itself to player.startCarried and
				// ignores input.
				if (player.isBusyState()) {
					player.startCarried(this);
					return;
				}
				// Poll input  D-pad
				if (Game.isKeyDown(Game.MASK_UP)) {
					// Vertical keys move 3 pixels per frame and horizontal keys 4 pixels, each
					// clamped to the area rectangle in params[4..7].
					setAnimation(1, 1);
					this.posY -= 768; // -3.0f in fixed-point
					if (this.posY < this.params[5])
						this.posY = this.params[5];
				} else if (Game.isKeyDown(Game.MASK_DOWN)) {
					setAnimation(1, 1);
					this.posY += 768;
					if (this.posY > this.params[7])
						this.posY = this.params[7];
				}
				// The horizontal keys are checked separately from the vertical ones, so a diagonal
				// press moves on both axes in the same frame.
				if (Game.isKeyDown(Game.MASK_LEFT)) {
					setAnimation(1, 1);
					this.posX -= 1024; // -4.0f in fixed-point
					if (this.posX < this.params[4])
						this.posX = this.params[4];
				} else if (Game.isKeyDown(Game.MASK_RIGHT)) {
					setAnimation(2, 1);
					this.posX += 1024;
					if (this.posX > this.params[6])
						this.posX = this.params[6];
				}
				if (this.animLoops == -1 || isAnimationFinished())
					setAnimation(0, -1);
				return;
			}

			// =============================
			// 11 – hit kind-4 actors whose box is touched
			// =============================
			case 11:
				// State 11 falls through into 12 and 13, so in that state both hit scans run and
				// updateAnimation(2) is called twice each frame.
				updateAnimation(2);
				// A damage box with equal left and right edges has no width, so the scan is
				// skipped entirely.
				if (this.damageBox[0] != this.damageBox[2]) {
					for (int i = 0; i < Game.spriteCount; i++) {
						final Sprite sprite = Game.sprites[i];
						if (sprite.kind != 4)
							continue;
						sprite.updateAnimation(1);
						if (Game.intersects(sprite.box, this.damageBox))
							sprite.tryAction(300, 0);
					}
				}
				// fall through

			// =============================
			// 12 – hit kind-4 actors whose attack rect is touched
			// =============================
			case 12:
				// Same scan as above, but it tests each kind-4 actor's attack rect instead of its
				// box and passes 0 rather than 300 to tryAction.
				updateAnimation(2);
				if (this.damageBox[0] != this.damageBox[2]) {
					for (int i = 0; i < Game.spriteCount; i++) {
						final Sprite sprite = Game.sprites[i];
						if (sprite.kind != 4)
							continue;
						sprite.updateAnimation(1);
						if (Game.intersects(sprite.attackRect, this.damageBox))
							sprite.tryAction(0, 0);
					}
				}
				// fall through

			// =============================
			// 13 – finish the action and return to state 10
			// =============================
			case 13: {
				// Shared ending of states 11 to 13: shake on animation 5 as in state 2, then
				// return to d-pad control (state 10) once the animation has finished, unless the
				// player is busy.
				final int startAnim = getCurrentAnimId();
				applyOffset(4);
				if (startAnim == 5 && (this.offset[0] != 0 || this.offset[1] != 0)) {
					if (Game.intersects(this.bounds, Game.viewRect)) {
						Game.shakeScreen(0, 2, 20);
					}
				}

				if (player.isBusyState()) {
					player.startCarried(this);
					return;
				}
				if (this.animLoops != -1 && !isAnimationFinished())
					return;
				setAnimation(0, -1);
				setState(10);
				return;
			}

			// =============================
			// 14 – FIRE SPRAY
			// =============================
			case 14:
				// One flame is spawned every 10 frames, chosen by params[12] / 10. For example,
				// params[12] = 20 gives idx 2, which plays sound 29, stores the third flame in
				// mount and ends the spray.
				if ((this.params[12] % 10) == 0) {
					// 100 * 1024 fixed-point units are 400 pixels, so flames start off-screen to
					// the right at the height of the route chosen by pickFireWay.
					final int startX = Game.viewRect[2] + 100 * 1024;
					final int idx = this.params[12] / 10;
					final int startY = this.route.posY;
					switch (idx) {
						case 0:
							this.target = createProjectile(startX,
									startY, 47, -1, 0, this.level + 1, -1);
							this.target.setFlag(4);
							break;
						case 1:
							this.neighbor = createProjectile(startX,
									startY, 47, -1, 0, this.level + 1, -1);
							this.neighbor.setFlag(4);
							break;
						case 2:
							Game.playSound(29);
							this.mount = createProjectile(startX,
									startY, 47, -1, 0, this.level + 1, -1);
							this.mount.setFlag(4);
							setState(15);
							break;
						default:
							setState(15);
					}
				}
				// Incremented after the check, so the first flame comes on the first frame after
				// pickFireWay clears the counter.
				this.params[12]++;
				return;

			// =============================
			// 15 – SPRAY DONE
			// =============================
			case 15:
				// Waits until each stored flame has flag 32768. A slot that is already null is not
				// waited for.
				if (this.target != null && !this.target.hasFlag(32768))
					return;
				if (this.neighbor != null && !this.neighbor.hasFlag(32768))
					return;
				if (this.mount != null && !this.mount.hasFlag(32768))
					return;
				this.target = null;
				this.neighbor = null;
				this.mount = null;
				// The follow-up flame uses mode 4 and the actor's own level rather than level + 1;
				// params[13] is cleared as the frame counter for state 16.
				this.target = createProjectile(
						Game.viewRect[2] + 100 * 1024,
						this.route.posY, 47, -1, 4, this.level, -1);
				this.target.setFlag(4);
				this.params[13] = 0;
				setState(16);
				return;

			// =============================
			// 16 – HOLD FIRE WAY
			// =============================
			case 16:
				// After 150 frames the hold ends and execution falls into state 17, which starts a
				// new spray.
				this.params[13]++;
				if (this.params[13] < 150)
					return;
				// fall through to 17
			// =============================
			// 17 – REQUEST NEW FIRE WAY
			// =============================
			case 17:
				pickFireWay();
				return;

			// =============================
			// 18 – RESET ALL FLAMES
			// =============================
			case 18:
				resetFlames();
				return;

			// =============================
			// 19 – WAIT FIRE END
			// =============================
			case 19:
				if (!isAnimationFinished() && this.animLoops != -1)
					return;
				Game.triggerEvent(18);
				return;

			// =============================
			// 20 – RANDOM MOVE
			// =============================
			case 20:
				// A new random action is only picked once the current animation has finished and
				// the player is not busy; movement and the vertical clamp still run every frame.
				if (isAnimationFinished() && !player.isBusyState()) {
					setAnimation(pickRandomAction(), 1);
				}
				moveBy(this.velX, this.velY, this.accelX, this.accelY);
				clampPosY();
				return;

			// =============================
			// 22 – SCAN COLLISION
			// =============================
			case 22: {
				updateAnimation(2);
				for (int i = 0; i < Game.spriteCount; i++) {
					final Sprite sprite = Game.sprites[i];
					// Only kind 15, kind 20 and actors that report isPlacing are examined; all
					// others are skipped.
					if (sprite.kind != 15 && !sprite.isPlacing()
							&& sprite.kind != 20)
						continue;
					sprite.updateAnimation(1);
					// Kind-20 actors with params[14] equal to 1 get tryAction(0, 4) whether or not
					// they overlap this actor's damage box.
					if (sprite.kind == 20
							&& sprite.params[14] == 1)
						sprite.tryAction(0, 4);
					// On overlap, kind 15 starts pursuit using the direction from this actor to
					// it, and placing actors are asked to end their turn.
					if (!Game.intersects(sprite.box, this.damageBox))
						continue;
					if (sprite.kind == 15) {
						sprite.startPursuit(Game.directionOf(sprite.posX - this.posX,
								sprite.posY - this.posY));
					} else if (sprite.isPlacing()) {
						sprite.checkTurnEnd();
					}
				}
			}
			// fall through

			// =============================
			// 21 – finish the action and return to state 20
			// =============================
			case 21: {
				// Reached directly in state 21 or by fall-through from 22. The shake here checks
				// animation 23, and the actor returns to wandering with a fresh random action.
				final int startAnim = getCurrentAnimId();
				applyOffset(4);
				if (startAnim == 23 && (this.offset[0] != 0 || this.offset[1] != 0)) {
					if (Game.intersects(this.bounds, Game.viewRect)) {
						Game.shakeScreen(0, 2, 20);
					}
				}
				if (this.animLoops == -1 || isAnimationFinished()) {
					setAnimation(pickRandomAction(), 1);
					setState(20);
				}
				moveBy(this.velX, this.velY, this.accelX, this.accelY);
				clampPosY();
				return;
			}

			// =============================
			// 23 – carry the player and the focus along
			// =============================
			case 23:
				// While a ride is active, the player is placed at this actor's position plus its
				// offset (scaled from pixels to fixed-point by << 8), and the focus sits exactly
				// on this actor.
				if (Game.rideTarget != null) {
					applyOffset(0);
					Sprite.player.posX = this.posX + (this.offset[0] << 8);
					Sprite.player.posY = this.posY + (this.offset[1] << 8);
					Sprite.focus.posX = this.posX;
					Sprite.focus.posY = this.posY;
					return;
				}
				// When the ride ends, the actor goes back to random wandering.
				setAnimation(pickRandomAction(), 1);
				setState(20);
				return;

			// =============================
			// 1000 – wait for a key press
			// =============================
			case 1000:
				// A key press ends the scene. Otherwise, once waitFrames is nonzero, execution
				// falls into default, which does nothing.
				if (Game.isKeyPressed(Game.MASK_FIRE)) {
					Game.endScene();
					return;
				}
				if (Game.waitFrames == 0)
					return;
				// fall through

			default:
				break;
		}
	}

	// ================================================================
	// clampPosY() – keep posY within the level vertical bounds
	// ================================================================
	private void clampPosY() {
		// The clamp works in whole pixels, from 0 to mapBounds[3], and writing back with << 8
		// drops the sub-pixel part. For example, posY 1000 (3 pixels plus 232) becomes 768.
		int low = Game.mapBounds[3];
		int cur = this.posY >> 8;
		if (cur < 0)
			cur = 0;
		if (cur > low)
			cur = low;
		this.posY = cur << 8;
	}

	// ================================================================
	// destroyFirstFlame() – destroy the flame chain starting at target
	// ================================================================
	private void destroyFirstFlame() {
		// Recurses into the target's own target before destroying it, so the chain is torn down
		// from its far end back toward this actor, and each link's reference is cleared.
		if (this.target != null) {
			this.target.destroyFirstFlame();
			this.target.destroy();
			this.target = null;
		}
	}

	// ================================================================
	// resetFlames() – destroy all three flame chains and return to state 1
	// ================================================================
	public final void resetFlames() {
		// Root flame
		destroyFirstFlame();
		// Neighbor flame
		if (this.neighbor != null) {
			this.neighbor.destroyFirstFlame();
			this.neighbor.destroy();
			this.neighbor = null;
		}
		if (this.mount != null) {
			this.mount.destroyFirstFlame();
			this.mount.destroy();
			this.mount = null;
		}
		// All three flame slots are emptied before the actor returns to state 1 with animation 0.
		setAnimation(0, -1);
		setState(1);
	}

	// ================================================================
	// pickFireWay() – choose a random flame path and enter state 14
	// ================================================================
	private void pickFireWay() {
		// Does nothing in d-pad mode, so a hold timeout in state 16 cannot start a spray there.
		if (this.state == 10)
			return;
		setAnimation(0, -1);
		this.params[12] = 0;
		this.route = null;
		// A negative params[14] means no waypoints are configured, so the route falls back to the
		// actor's own position. The built string is never used.
		if (this.params[14] < 0) {
			this.route = new Point();
			this.route.posX = this.posX;
			this.route.posY = this.posY;
			new StringBuffer().append("This actor need set fire way:").append(
					this.actorId);
		} else {
			// Draws random slots starting at params[14] until findWaypoint returns a route; the
			// tenth try uses slot 0, and if that does not resolve either the route falls back to
			// the actor's own position.
			int iters = 0;
			while (this.route == null) {
				int idx = Game.randomRange(0, 3);
				if (++iters >= 10)
					idx = 0;
				this.route = Game.findWaypoint(this.params[idx + 14]);
				if (this.route == null && iters >= 10)
					this.route = new Point(this.posX, this.posY);
			}
		}
		setState(14);
	}

	// ================================================================
	// tryStartFireball() – spawn a projectile and enter state 11
	// Returns true if action was accepted.
	// ================================================================
	public final boolean tryStartFireball() {
		if (player.isBusyState())
			return false;
		if (this.state == 11)
			return false;
		// The fireball uses mode 3 at level + 1, gets flag 0x14004, restarts its current
		// animation, and has its target pointing back at this actor.
		Sprite fireball = createProjectile(this.posX, this.posY,
				47, -1, 3, this.level + 1, -1);
		fireball.setFlag(0x14004);
		fireball.setAnimation(fireball.getCurrentAnimId(), 1);
		fireball.target = this;
		setAnimation(9, 1);
		setState(11);
		return true;
	}

	// ================================================================
	// tryStartSpit() – enter state 12
	// ================================================================
	public final boolean tryStartSpit() {
		// Each tryStart method refuses while the player is busy or while this actor is already in
		// the state it would enter, and returns true only when the state changed.
		if (player.isBusyState())
			return false;
		if (this.state == 12)
			return false;
		setAnimation(5, 1);
		setState(12);
		return true;
	}

	// ================================================================
	// tryStartFlame() – spawn a projectile and enter state 13
	// ================================================================
	public final boolean tryStartFlame() {
		if (player.isBusyState())
			return false;
		if (this.state == 13)
			return false;
		// Like the fireball, but mode 7 at the actor's own level, with animation 12 and state 13.
		Sprite flame = createProjectile(this.posX, this.posY,
				47, -1, 7, this.level, -1);
		flame.setFlag(0x14004);
		flame.setAnimation(flame.getCurrentAnimId(), 1);
		flame.target = this;
		setAnimation(12, 1);
		setState(13);
		return true;
	}

	// ================================================================
	// onHurt()
	// ================================================================
	public final void onHurt() {
		// Only kind 21 reacts, and hits are ignored while it is dashing away, waiting off-screen
		// or striking on return (states 5, 7 and 8).
		if (this.kind != 21)
			return;
		if (this.state == 5 || this.state == 7 || this.state == 8)
			return;

		// Count the hit
		this.params[9] = 1;
		// The hit count persists across hits. It is cleared on the third hit here, or by state 4
		// when a knockback ends.
		this.params[10]++;

		Game.hitFlash();
		Game.hitPause();

		this.params[9] = 0;

		// After three hits, dash away
		if (this.params[10] >= 3) {
			this.params[10] = 0;
			setState(5);
		} else {
			this.params[8] = 30;
			setState(4);
		}
	}

	// ================================================================
	// pickRandomAction() – 50% anim 20, 30% anim 29, 20% anim 30
	// ================================================================
	private static int pickRandomAction() {
		// For example, r = 35 is below 50 but at least 20, so animation 29 is returned.
		int r = Game.randomRange(0, 100);
		if (r >= 50)
			return 20;
		if (r >= 20)
			return 29;
		return 30;
	}

	// ================================================================
	// updateFireBall() – fireball flying along an arc to its waypoint
	// ================================================================
	private void updateFireBall() {
		switch (this.state) {
			case 0: // STATE_INIT: set up the arc
				// params[4] drives the flight counter. params[10] is its per-frame step in 1/256
				// units, and params[9] is the accumulator. For example, params[4] = 50 gives a
				// step of 50 * 2048 / 100 = 1024 and an accumulator of 12800. A start below 100
				// gives a positive step and one above 100 a negative step.
				this.params[10] = (100 - this.params[4]) * 256 * 8 / 100;
				this.params[9] = this.params[4] << 8;
				clearFlag(16);
				setFlag(0x14004);
				// A projectile whose waypoint id resolves to nothing is destroyed at once.
				this.route = Game.findWaypoint(this.params[6]);
				if (this.route == null) {
					destroy();
					new StringBuffer().append("No Way Of the Fire Ball:").append(
							this.actorId);
					return;
				}
				// The curve is computed in screen pixels: the start is stored in slots 11 and 12
				// and the destination, converted from fixed-point, in slots 15 and 16.
				updateScreenPosition();
				this.params[11] = this.screenX;
				this.params[12] = this.screenY;
				// dest
				this.params[15] = this.route.posX >> 8;
				this.params[16] = this.route.posY >> 8;
				// midpoint
				this.params[13] = ((this.screenX + this.params[15]) >> 1) - 40;
				// The control point is 40 pixels left of the midpoint and 150 pixels above it when
				// the start is higher than the destination, below it otherwise. For example, start
				// y 100 and destination y 300 give a control y of 50.
				this.params[14] = ((this.screenY + this.params[16]) >> 1)
						+ (this.screenY < this.params[16] ? -150 : 150);
				this.params[17] = 0;
				setAnimation(36, -1);
				setState(1);
				return;
			case 1: // STATE_ARC_IN: arc interpolation
				this.overlayAnim.update(Game.frameDelta);
				// params[17] counts 30 frames. The curve parameter is scaled to 0..255, so frame
				// 15 gives 15 * 255 / 30 = 127.
				this.params[17]++;
				if (this.params[17] >= 30) {
					this.params[17] = 30;
					this.screenX = this.params[15];
					this.screenY = this.params[16];
				} else {
					// From frame 30 on, the position snaps exactly to the destination instead of
					// being interpolated.
					Game.quadBezier(this.params[11], this.params[12],
							this.params[13], this.params[14],
							this.params[15], this.params[16],
							this.params[17] * Game.CURVE_SCALE / 30);
					this.screenX = Game.curveX;
					this.screenY = Game.curveY;
				}
				// Copies the screen position back to the world position so collision code sees the
				// curved path.
				syncFromScreen();
				// The flight counter only advances while the projectile is inside the 80..880 by
				// 0..480 pixel screen region. For example, starting at 50 with step 1024, it reads
				// 54 after one such frame.
				if (Game.containsPoint(this.screenX, this.screenY, 80, 0, 800, 480)) {
					if (this.params[4] == -1 || this.params[4] == 100) {
						this.params[4] = -1;
						this.overlayAnim.play(7, 1);
						setState(3);
						return;
					}
					// Flight ends when the counter passes 100 in the direction of its step, which
					// sets params[4] to -1. Impact is therefore decided by this counter, not by
					// reaching the end of the curve.
					this.params[9] += this.params[10];
					this.params[4] = this.params[9] >> 8;
					if (this.params[10] > 0) {
						if (this.params[4] > 100)
							this.params[4] = -1;
					} else if (this.params[4] < 100) {
						this.params[4] = -1;
					}
				}
				return;
			case 2: // STATE_DONE
				if (this.animLoops != -1 && !isAnimationFinished())
					return;
				destroy();
				return;
			case 3: // STATE_IMPACT
				// Pinned to the destination; the overlay animation must finish before the impact
				// animation 42 is started.
				this.screenX = this.params[15];
				this.screenY = this.params[16];
				syncFromScreen();
				if (this.overlayAnim != null) {
					this.overlayAnim.update(Game.frameDelta);
					if (this.overlayAnim.isDone())
						this.overlayAnim = null;
					return;
				}
				if (getCurrentAnimId() != 42) {
					setAnimation(42, 1);
					return;
				}
				if (this.params[4] == -1 || this.params[4] == 100) {
					updateAnimation(0);
					player.updateAnimation(1);
					if (Game.intersects(this.attackRect,
							player.box)) {
						// The damage goes to lastAreaActor, the last actor to run updateAreaActor past its
						// early returns, and the projectile then waits in state 2 to be destroyed.
						lastAreaActor.reduceCharge(200);
						setState(2);
					}
				}
				// If the impact animation ends without a hit, the projectile switches to animation
				// 43 and lingers in state 4.
				if (isAnimationFinished()) {
					setAnimation(43, 1);
					setState(4);
				}
				return;
			case 4: // STATE_LINGER: check off-screen
				// While the linger animation runs, the projectile is destroyed early only if it
				// has moved past the camera edge it is heading toward. The camera position is in
				// pixels, with an 800 by 480 view converted to fixed-point.
				if (this.animLoops != -1 && !isAnimationFinished()) {
					boolean off;
					int mapTop, mapLeft, mapBot, mapRight;
					mapTop = Game.cameraY << 8;
					mapLeft = Game.cameraX << 8;
					mapBot = (Game.cameraY + 480) << 8;
					mapRight = (Game.cameraX + 800) << 8;
					off = false;
					if (this.velX < 0 && this.posX < mapLeft)
						off = true;
					else if (this.velX > 0 && this.posX > mapRight)
						off = true;
					else if (this.velY < 0 && this.posY < mapTop)
						off = true;
					else if (this.velY > 0 && this.posY > mapBot)
						off = true;
					if (!off)
						return;
				}
				// Reached once the animation ends or there is no animLoops, or when an early
				// off-screen exit was found.
				destroy();
				return;
			default:
				return;
		}
	}

	// ================================================================
	// updateGuard() – state machine driving a linked target actor
	// ================================================================
	private void updateGuard() {
		switch (this.state) {
			case 0: // STATE_INIT
				// state = params[0] % 4 + 1
				setState(1 + this.params[0] % 4);
				// The starting state is params[0] % 4 + 1, so params[0] = 6 starts in state 3.
				// params[5] is a countdown reloaded from params[4].
				this.target = Game.findSprite(
						this.params[2]);
				this.params[5] = this.params[4];
				return;
			case 1:
				// State 1 keeps the linked actor activated with flag 16 set on every frame.
				if (this.target != null) {
					this.target.unlock();
					this.target.setFlag(16);
				}
				return;
			case 2:
				if (this.target != null) {
					this.target.lock();
					this.target.clearFlag(16);
				}
				// In state 2, faceLeft is called on every frame once the countdown reaches zero,
				// not just once.
				if (this.params[5] > 0)
					this.params[5]--;
				if (this.params[5] == 0)
					faceLeft();
				return;
			case 3: // switch to state 1 when the animation ends
				// Animation ids come in groups of four: the group base is used for state 1 and
				// base + 1 for state 2. For example, id 7 gives 4 or 5.
				if (isAnimationFinished()) {
					setState(1);
					setAnimation((getCurrentAnimId() / 4) * 4, -1);
				}
				return;
			case 4: // switch to state 2 when the animation ends
				if (isAnimationFinished()) {
					setState(2);
					setAnimation((getCurrentAnimId() / 4) * 4 + 1, -1);
					this.params[5] = this.params[4];
				}
				return;
			default:
				return;
		}
	}

	// ================================================================
	// isAttacking() – true while in state 2
	// ================================================================
	private boolean isLowered() {
		// True only in state 2.
		if (this.state == 2)
			return true;
		return false;
	}

/**
 * Drives the per-tick behaviour of several kinds of world objects through small integer state
 * machines kept in state, with per-instance settings and scratch counters packed into params. Each
 * update method (five-member group, wait, waypoint route, switch, main combat loop) reads its own
 * params slots, changes animation through setAnimation or playAnim, and moves state forward when
 * an animation ends or a condition holds. Sprites find each other by id through
 * Game.findSprite and coordinate by reading each other's state, keeping snapshots in
 * savedState and toggling flags 48 or 64. Positions carry 8 fractional bits: offsets are shifted
 * left by 8 before they are added, and shifted right by 8 before grid lookups.
 */
    private static int[] tempValues = {0, 0, 0};
    private static int sharedCounter = 0;

    private boolean isIdle() {
        if (state == 1) {
            return (true);
        }
        return (false);
    }

    /**
     * True only when the last snapshot saw state 1 and the sprite is now in state 4, so callers
     * must call snapshotState afterwards or the same change keeps reporting true.
     */
    private boolean hasJustFinished() {
        if (savedState == 1 && state == 4) {
            return (true);
        }
        return (false);
    }

    private void snapshotState() {
        savedState = state;
    }

    /**
     * Rounds the animation id down to a multiple of 4 and takes slot 3 of that block, e.g. id 9
     * gives 8 + 3 = 11; faceLeft takes slot 2 of the same block, giving 10.
     */
    final void faceRight() {
        setState(4);
        setAnimation((getCurrentAnimId() / 4 << 2) + 3, 1);
    }

    final void faceLeft() {
        setState(3);
        setAnimation((getCurrentAnimId() / 4 << 2) + 2, 1);
    }

    /**
     * A member for which isAttacking holds goes to state 3 with slot 2, and an idle member (state
     * 1) goes to state 4 with slot 3; the snapshot is then refreshed so hasJustFinished does not
     * read this flip as a fresh change from 1 to 4.
     */
    private void updateGroupFacing() {
        if (isLowered()) {
            faceLeft();
        } else if (isIdle()) {
            faceRight();
        }

        snapshotState();
    }

    /**
     * Runs a five-member group: setup collects and deactivates the members, state 1 watches them
     * every tick, and state 2 (all checked members report isAttacking) or state 3 (kind 197's
     * countdown ran out) ends the event and may start a follow-up script.
     */
    private void stepGroup() {
        int actionType=0;
        switch (state) {
            case 0:
                children = new Sprite[5];

                for (int i = 0; i < 5; i++) {
                    // Every id in params[1] to params[5] must name an existing sprite, because the
                    // result is dereferenced at once.
                    children[i] = Game.findSprite(params[i + 1]);
                    // Each member is snapshotted before it is deactivated, so the first
                    // hasJustFinished test compares against its starting state.
                    children[i].snapshotState();
                    children[i].lock();
                }

                setState(1);

                // Kind 197 is timed: params[8] holds the limit and params[9] the ticks left, e.g.
                // a limit of 300 shows 299, 298 and so on, and switches to state 3 on the tick the
                // count reaches 0.
                if (kind == 197) {
                    params[9] = params[8];
                }
                break;

            case 1:
                if (kind == 197) {
                    params[9]--;

                    if (params[9] <= 0) {
                        setState(3);
                    } else {
                        Game.showCountdown(params[9], params[8]);

                        // For kind 197 only the first four members must report isAttacking; member
                        // 4 is left out of this test.
                        if (children[0].isLowered() && children[1].isLowered() && children[2].isLowered() && children[3].isLowered()) {
                            setState(2);
                        } else if (children[0].hasJustFinished()) {
                            children[1].updateGroupFacing();
                            children[2].updateGroupFacing();
                            children[4].updateGroupFacing();
                            children[0].snapshotState();
                        } else if (children[1].hasJustFinished()) {
                            children[0].updateGroupFacing();
                            children[3].updateGroupFacing();
                            children[4].updateGroupFacing();
                            children[1].snapshotState();
                        } else if (children[2].hasJustFinished()) {
                            children[0].updateGroupFacing();
                            children[3].updateGroupFacing();
                            children[4].updateGroupFacing();
                            children[2].snapshotState();
                        } else if (children[3].hasJustFinished()) {
                            children[1].updateGroupFacing();
                            children[2].updateGroupFacing();
                            children[4].updateGroupFacing();
                            children[3].snapshotState();
                        } else if (children[4].hasJustFinished()) {
                            children[0].updateGroupFacing();
                            children[1].updateGroupFacing();
                            children[2].updateGroupFacing();
                            children[3].updateGroupFacing();
                            children[4].snapshotState();
                        }
                    }
                } else {
                    if (children[0].isLowered() && children[1].isLowered() && children[2].isLowered() && children[3].isLowered() && children[4].isLowered()) {
                        setState(2);
                    } else {
                        boolean firstResort = false;

                        // While a member has an idle member before it, every member already in that state turns.
                        for (int i = 4; i >= 0; i--) {
                            if (children[i].isLowered()) {
                                for (int j = 0; j < i; j++) {
                                    if (children[j].isIdle()) {
                                        firstResort = true;

                                        break;
                                    }
                                }

                                if (firstResort) {
                                    break;
                                }
                            }
                        }

                        if (firstResort) {
                            for (int i = 0; i < 5; i++) {
                                if (children[i].isLowered()) {
                                    children[i].faceLeft();
                                }
                            }
                        }
                    }
                }
                break;

            case 2:
            case 3:
                // Both outcomes first end the group event and reset every member, then pick the
                // follow-up script id: params[6] after success (state 2) or params[7] after
                // timeout (state 3).
                Game.endGroupEvent();

                for (int i = 0; i < 5; i++) {
                    children[i].clearMovement();
                }

                Game.activeScript = null;
                actionType = (state == 2)? 6 : 7;

                // A positive id is looked up with indexOfId; only when it resolves is the new
                // runner loaded and restarted. Either way the group is parked in state 4, where
                // every later tick does nothing.
                if (params[actionType] > 0) {
                    tickAll();
                    Game.activeScript = new ScriptRunner();
                    int scriptNum;

                    if ((scriptNum = ScriptRunner.indexOfId(params[actionType])) >= 0) {
                        Game.activeScript.loadScript(scriptNum, null);
                        Game.activeScript.restart();
                    }
                }
                setState(4);
            case 4:
            default:
                break;
        }
    }

    /**
     * Acts only from state 1: rounds the animation id down to a multiple of 3 and takes slot 1 of
     * that block, e.g. 8 gives 6 + 1 = 7, and clears health.
     */
    final void startCharge() {
        if (state == 1) {
            setState(2);
            setAnimation(getCurrentAnimId() / 3 * 3 + 1, 1);
            health = 0;
        }
    }

    /**
     * Flag 64 is cleared every tick and set again only in state 1, so it is held for exactly the
     * ticks spent in that state.
     */
    private void updateWait() {
        clearFlag(64);

        switch (state) {
            case 0:
                // The start state comes from params[0] modulo 3, e.g. params[0] = 5 gives state 3,
                // which does nothing further.
                setState(1 + (params[0] % 3));
                break;

            case 1:
                setFlag(64);
                break;

            case 2:
                // When the state-2 animation ends, the sprite moves to state 3 with slot 2 of its
                // block of three, e.g. 7 becomes 8.
                if (isAnimationFinished()) {
                    setState(3);
                    setAnimation(getCurrentAnimId() / 3 * 3 + 2, -1);
                }
            case 3:
            default:
                break;
        }
    }

    /**
     * Walks a chain of waypoints in which each reached point's rank names the next one. States 2
     * and 3 are never set by this method; once entered, they play animation 16 or 32 and hand over
     * to state 4.
     */
    private void updateRoute() {
        switch (state) {
            case 0:
                route = Game.findWaypoint(params[6]);
                if (route != null) { // face the target
                    faceTarget(route.posX, route.posY);
                    playAnim(0, -1);
                }
                setState(1);
                return;
            case 1:
                // Speed is params[5] passed through Game.scaled; a true result from
                // moveTowards advances to the waypoint named by route.rank, and a missing next
                // waypoint sends the sprite to state 5, where it is destroyed. Without a starting
                // waypoint the sprite stays where it is.
                if (route != null && moveTowards(route.posX, route.posY, Game.toFixed(params[5]))) { // move to the waypoint
                    route = Game.findWaypoint(route.rank); // then on to the next one

                    if (route == null) {
                        setState(5);
                    } else {
                        faceTarget(route.posX, route.posY);
                        playAnim(0, -1);
                    }
                }
                return;
            case 2:
                if (isAnimationFinished()) {

                    setState(4);
                    playAnim(16, 1);
                }
                return;
            case 3:
                if (isAnimationFinished()) {
                    setState(4);
                    playAnim(32, 1);
                }
                return;
            case 4:
                // Both conditions must hold: the animation has ended and bounds no longer overlap
                // Game.viewRect, so removal waits until the sprite is off screen.
                if (isAnimationFinished() && !Game.intersects(bounds, Game.viewRect)) {
                    setState(5);
                }
                return;
            case 5:
                destroy();
        }
    }

    /**
     * Returns true only when the switch actually changed. A sprite still in state 0 is set up
     * first, so even the first call can succeed; any state other than 1 refuses.
     */
    final boolean tryToggle(boolean requireReady) {
        if (state == 0) {
            updateSetup();
        }

        if (state != 1) {
            return (false);
        } else {
            int currentAnim = getCurrentAnimId();
            // When testBits(params[3], 2) holds, the sprite acts as a two-way lever that flips
            // params[6]; otherwise it redirects a waypoint and swaps a linked sprite's animation.
            if (testBits(params[3], 2)) {
                if (!player.meetsCondition(18)) {
                    return (false);
                } else {

                    boolean notReady = false;
                    Sprite first = Game.findSprite(params[4]);
                    Sprite second = Game.findSprite(params[5]);
                    // A partner blocks the lever only if it exists and is not in state 1; missing
                    // partners never block it.
                    notReady = first != null && first.state != 1 || second != null && second.state != 1;
                    if (!notReady || !requireReady) {
                        // params[6] alternates between 0 and 1; 0 shows animation 15 and 1 shows
                        // 13, and the same value picks the resting animation 12 or 14 in
                        // updateSetup's state 3.
                        params[6] = 1 - params[6];

                        if (params[6] == 0) {
                            setAnimation(15, 1);
                            Game.playSound(37);
                        } else {
                            setAnimation(13, 1);
                            Game.playSound(37);
                        }

                        if (first != null && first.kind == 16) { // also switch on the other device it affects
                            first.setTargetSwitch(params[6]);
                        }

                        if (second != null && second.kind == 16) {
                            second.setTargetSwitch(params[6]);
                        }

                        Sprite disableFirst;
                        Sprite disableSecond;
                        // Position 1 clears flag 48 on the sprites in params[11] and params[12]
                        // and sets it on those in params[9] and params[10]; position 0 does the
                        // reverse, so this call leaves only one of the two pairs carrying the
                        // flag.
                        if (params[6] == 1) {
                            disableFirst = Game.findSprite(params[11]);
                            disableSecond = Game.findSprite(params[12]);
                            if (disableFirst != null) {
                                disableFirst.clearFlag(48);
                            }

                            if (disableSecond != null) {
                                disableSecond.clearFlag(48);
                            }

                            Sprite enableFirst = Game.findSprite(params[9]);
                            Sprite enableSecond = Game.findSprite(params[10]);
                            if (enableFirst != null) {
                                enableFirst.setFlag(48);
                            }

                            if (enableSecond != null) {
                                enableSecond.setFlag(48);
                            }
                        } else {
                            disableFirst = Game.findSprite(params[9]);
                            disableSecond = Game.findSprite(params[10]);
                            if (disableFirst != null) {
                                disableFirst.clearFlag(48);
                            }

                            if (disableSecond != null) {
                                disableSecond.clearFlag(48);
                            }

                            Sprite enableFirst = Game.findSprite(params[11]);
                            Sprite enableSecond = Game.findSprite(params[12]);
                            if (enableFirst != null) {
                                enableFirst.setFlag(48);
                            }

                            if (enableSecond != null) {
                                enableSecond.setFlag(48);
                            }
                        }

                        return (true);
                    } else {
                        return (false);
                    }
                }
            } else {
                // Needs route already set by updateSetup. If the current animation equals
                // params[0], the alternate tick and rank from params[5] and params[6] and the
                // target animation params[8] are applied; otherwise the originals saved in
                // params[10] to params[12] are restored.
                if (currentAnim == params[0]) {
                    route.tick = params[5];
                    route.rank = params[6];
                    if (target != null) {
                        target.setAnimation(params[8], -1);
                    }
                } else {
                    route.tick = params[10];
                    route.rank = params[11];
                    if (target != null) {
                        target.setAnimation(params[12], -1);
                    }
                }

                // The sprite in params[9] is deactivated only on the first successful toggle; -1
                // marks that step as done.
                if (params[9] > 0) {
                    Sprite linked;
                    if ((linked = Game.findSprite(params[9])) != null) {
                        linked.lock();
                    }

                    params[9] = -1;
                }

                // Moves to the next animation id and to state 2, where updateSetup settles it,
                // e.g. with params[0] = 16 a toggle from 16 plays 17 and rests at 18, and the next
                // toggle from 18 plays 19 and rests at 16.
                setAnimation(currentAnim + 1, 1);
                setState(2);
                return (true);
            }
        }
    }

    /**
     * Prepares and maintains the switch that tryToggle operates; the switch must reach state 1
     * before tryToggle will act.
     */
    private void updateSetup() {
        int i;
        switch (state) {
            case 0:
                if (!testBits(params[3], 2)) {
                    route = Game.findWaypoint(params[4]);
                    // Without the waypoint named by params[4], the sprite is destroyed.
                    if (route == null) {
                        new StringBuffer().append("The Switch Has No Way:").append(actorId);
                        destroy();
                    } else {
                        // The waypoint's original tick and rank and the target's current animation
                        // are saved in params[10] to params[12], so tryToggle can restore them on
                        // alternate toggles.
                        params[10] = route.tick;
                        params[11] = route.rank;
                        target = Game.findSprite(params[7]);
                        if (target != null) {
                            params[12] = target.getCurrentAnimId();
                        }

                        setState(1);
                    }
                } else {
                    setState(1);
                }
                break;
            case 1:
                if (testBits(params[3], 2)) {
                    Sprite first;
                    first = Game.findSprite(params[4]);
                    Sprite second;
                    second = Game.findSprite(params[5]);
                    boolean anyInState3 = false;
                    // While neither partner is in state 3, every tick sets flag 48 on each sprite
                    // named in params[9] to params[12]; a missing id is skipped.
                    if (first != null && first.state == 3 || second != null && second.state == 3) {
                        anyInState3 = true;
                    }

                    if (!anyInState3) {
                        neighbor = null;

                        for (i = 0; i < 4; ++i) {
                            neighbor = Game.findSprite(params[9 + i]);
                            if (neighbor != null) {
                                neighbor.setFlag(48);
                            }
                        }

                        neighbor = null;
                    }
                }

                return;
            case 2:
                if (isAnimationFinished()) {
                    // Settles the transition animation started by tryToggle: 17 rests at 18, 19 at
                    // 16, 21 at 22 and 23 at 20; any other id keeps its animation but still
                    // returns to state 1.
                    switch (getCurrentAnimId()) {
                        case 17:
                            setAnimation(18, -1);
                            break;
                        case 19:
                            setAnimation(16, -1);
                            break;
                        case 21:
                            setAnimation(22, -1);
                            break;
                        case 23:
                            setAnimation(20, -1);
                    }

                    setState(1);
                }
                break;

            case 3:
                if (isAnimationFinished()) {
                    if (params[6] == 0) {
                        setAnimation(12, -1);
                    } else {
                        setAnimation(14, -1);
                    }

                    setState(1);
                }
        }

    }

    /**
     * Per-tick loop for a sprite that stays near the player, repositions around it and fires
     * shots. A running script in effect takes over every tick until it finishes, then a one-time
     * opening animation runs, and only after that does the state machine run.
     */
    private void updateMain() {
        if (effect != null) {
            effect.update();
            if (effect.isFinished()) {
                effect = null;
            }

        } else {
            // params[12] = 1 asks for the opening animation 107; params[17] records that it has
            // finished, so this branch runs only once.
            if (params[12] == 1 && params[17] == 0) {
                if (isAnimationFinished()) {
                    params[17] = 1;
                } else {
                    setAnimation(107, 1);
                }

            } else {
                // params[13] counts down on every tick after setup; when it drops below 0 in state
                // 1, the sprite plays animation 56, moves to state 10 and reloads the count from
                // params[8].
                if (state != 0) {
                    --params[13];
                }

                if (overlay != null) {
                    overlay.tick();
                }
                switch (state) {
                    case 0:
                        // A positive params[5] names a startup script; it is handed to effect,
                        // which then owns the following ticks.
                        if (params[5] > 0) {
                            effect = new ScriptRunner();
                            int scriptNum = ScriptRunner.indexOfId(params[5]);
                            effect.loadScript(scriptNum, null);
                            effect.restart();
                            setState(1);
                            return;
                        } else {
                            clearMovement();
                            frameData = getAttackTable(18);
                            playAnim(0, -1);
                            setState(1);
                        }

                        break;
                    case 1:
                        // params[16] counts ticks in state 1; a reposition needs at least 16 of
                        // them, a distance of at most 300 and a clear path to the player.
                        ++params[16];
                        snapToSprite(player);
                        if (params[13] < 0) {
                            playAnim(56, 1);
                            setState(10);
                            params[13] = params[8];
                            break;
                        }

                        int distance = Game.distance(this, player);
                        if (params[16] >= 16 && distance <= 300 && isPathClear(false, posX, posY, player.posX, player.posY)) {
                            params[16] = 0;
                            playAnim(16, 1);
                            setState(2);
                        }

                        break;
                    case 2:
                        if (isAnimationFinished()) {
                            updateAnimation(0);
                            params[14] = posX;
                            params[15] = posY;
                            boolean found = false;

                            // Picks a random passable spot in view around the player; with none found it stays put.
                            for (int attempt = 0; attempt < 20; ++attempt) {
                                // The random value is passed to Game.cos and sin, and
                                // params[7] scales the resulting offset from the player's
                                // position.
                                int angle = Game.randomRange(0, Game.FULL_TURN);
                                params[14] = player.posX + Game.cos(angle) * params[7];
                                params[15] = player.posY + Game.sin(angle) * params[7];
                                // The candidate box is attackRect moved by the distance from the
                                // current position to the candidate, so it covers where the sprite
                                // would stand.
                                int boxLeft = params[14] - posX + attackRect[0];
                                int boxRight = params[14] - posX + attackRect[2];
                                int boxTop = params[15] - posY + attackRect[1];
                                int boxBottom = params[15] - posY + attackRect[3];
                                // Each corner becomes a grid cell by dropping 8 fractional bits
                                // and dividing by 30, e.g. 15360 >> 8 = 60 and 60 / 30 = cell 2;
                                // all four corners must be passable and the box must overlap the
                                // view.
                                if (isOpenCell((boxLeft >> 8) / Game.TILE, (boxTop >> 8) / Game.TILE) && isOpenCell((boxRight >> 8) / Game.TILE, (boxTop >> 8) / Game.TILE) && isOpenCell((boxLeft >> 8) / Game.TILE, (boxBottom >> 8) / Game.TILE) && isOpenCell((boxRight >> 8) / Game.TILE, (boxBottom >> 8) / Game.TILE) && Game.intersects(boxLeft, boxTop, boxRight, boxBottom, Game.viewRect[0], Game.viewRect[1], Game.viewRect[2], Game.viewRect[3])) {
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                params[14] = posX;
                                params[15] = posY;
                            }

                            faceTarget(params[14], params[15]);
                            playAnim(24, -1);
                            setState(3);
                        }

                        break;
                    case 3:
                        if (moveTowards(params[14], params[15], 7680)) {
                            snapToSprite(player);
                            playAnim(32, 1);
                            setState(4);
                        }
                    case 4:
                        if (isAnimationFinished()) {
                            // Picks animation 0 or 88 at random before returning to state 1.
                            playAnim(Game.nextRandom() % 2 == 0 ? 0 : 88, -1);
                            setState(1);
                        }

                        break;
                    case 5:
                        if (isAnimationFinished()) {
                            params[16] = 0;
                            playAnim(16, 1);
                            setState(2);
                        }

                        break;
                    case 6:
                        clearFlag(64);
                        // Unless params[19] is 1, level drops to 0 while the animation is anything
                        // other than 196, and the sprite is destroyed once it is off screen or its
                        // animation ends.
                        if (params[19] != 1) {
                            if (getCurrentAnimId() != 196) {
                                level = 0;
                            }

                            if (!Game.intersects(bounds, Game.viewRect) || isAnimationFinished()) {
                                destroy();
                            }
                        }

                        break;
                    // After the countdown animation in state 10, the sprite plays 40 in state 7,
                    // then 48 in state 8, which is the state that fires.
                    case 7:
                        if (isAnimationFinished()) {
                            playAnim(48, 1);
                            setState(8);
                        }

                        break;
                    case 8:
                        applyOffset(0);
                        // offset is in whole units and is shifted left by 8 to match posX and
                        // posY; a zero offset means no shot this tick.
                        int shotX = posX + (offset[0] << 8);
                        int shotY = posY + (offset[1] << 8);
                        Action shot;
                        // A shot is created from params[9] and params[10] on every state-8 tick
                        // while offset is non-zero; types 203, 204 and 201 each get their own
                        // sound.
                        if ((offset[0] != 0 || offset[1] != 0) && (shot = Action.find(params[9], params[10])) != null) {
                            if (shot.type == 203) {
                                Game.playSound(22);
                            }

                            if (shot.type == 204) {
                                Game.playSound(23);
                            }

                            if (shot.type == 201) {
                                Game.playSound(24);
                            }

                            // run receives the angle from the shot origin to the player, and
                            // attachText shows the shot's label over this sprite.
                            shot.run(shotX, shotY, angleToSprite(shotX, shotY, player), 0, offset[0], offset[1]);
                            shot.attachText(this);
                        }

                        if (isAnimationFinished()) {
                            playAnim(16, 1);
                            setState(2);
                        }

                        break;
                    case 9:
                    case 10:
                        if (isAnimationFinished()) {
                            params[16] = 0;
                            playAnim(40, 1);
                            setState(7);
                        }

                        break;
                }

                // With flag 1024, each tick outside state 6 calls tryCreateChild with 18 at
                // Game.scaled(-95) above posY, then markChildIdle; in state 6 the child is
                // released and the tick ends.
                if (hasFlag(1024)) {
                    if (state == 6) {
                        releaseChild();
                        return;
                    }

                    tryCreateChild(18, posX, posY + Game.toFixed(-95));
                    markChildIdle();
                }

            }
        }
    }

    /**
     * Destroys every sprite of kind 99 whose params[0] is 47; one with no target that still shows
     * animation 143 is switched to 144 just before it is destroyed.
     */
    static void tickAll() {
        boolean pending = true;

        for (int i = 0; i < Game.spriteCount; ++i) {
            Sprite sprite;
            if ((sprite = Game.sprites[i]).kind == 99 && sprite.params[0] == 47) {
                if (sprite.target == null && sprite.getCurrentAnimId() == 143) {
                    sprite.setAnimation(144, 1);
                }

                sprite.destroy();
            }
        }

    }

    /**
     * Creates the helper through createProjectile once, at this position and one level up, and
     * reuses it on later calls; it then resets the helper's animation and flags and sets the 600
     * health that hasActiveShadow reads, and moves this sprite to state 12 with params[20] =
     * 100.
     */
    private void spawnShadow() {
        if (target == null) {
            target = createProjectile(posX, posY, 73, -1, 0, level + 1, -1);
        }

        target.setAnimation(0, 1);
        target.flags = 81924;
        target.health = 600;
        params[20] = 100;
        playAnim(40, 1);
        setState(12);
    }

    /**
     * Acts only from state 0 or 1: sets the helper to animation 2, params[20] to 100 and this
     * sprite to state 11.
     */
    private void dismissShadow() {
        if (state == 1 || state == 0) {
            if (target != null) {
                target.setAnimation(2, 1);
            }

            params[20] = 100;
            playAnim(32, 1);
            setState(11);
        }
    }

    /**
     * Active while the helper exists, its health is positive and it lacks flag 16.
     */
    private boolean hasActiveShadow() {
        return target != null && target.health > 0 && !target.hasFlag(16);
    }

/**
 * Sprite is one game actor: fixed-point position, velocity, animation, a numbered behaviour state
 * and a params array of per-kind integers, plus links to other sprites (target, neighbor, owner,
 * child). tick runs a boss-style state machine once per frame. It keeps attached sprites in step,
 * counts timers held in params, chooses an attack from the player's distance and those timers, and
 * steps through states until state 14 destroys the sprite. prepareSaveBuffer, saveState and
 * loadState must run in that order: the first allocates pendingIndices, the second copies fields
 * into it, and the third restores them and relinks cross-sprite references by kind. The static
 * fields (player, attackTarget, fallbackTarget, currentUnit, attackSoundPlayed) are shared by
 * every sprite.
 */
    static Sprite focusedSprite;
    int auxValue = 0;
    int auxState = 0;

    /**
     * Runs one frame for this sprite: first attached sprites and counters, then the state switch,
     * then the neighbor sync.
     */
    private void tick() {
        // The target overlay follows this sprite; when its animation 0 or 3 finishes it switches
        // to animation 1 with loop count -1.
        if (this.target != null) {
            this.target.posX = this.posX;
            this.target.posY = this.posY;
            if (this.target.isAnimationFinished()) {
                switch (this.target.getCurrentAnimId()) {
                    case 0:
                    case 3:
                        this.target.setAnimation(1, -1);
                        break;
                    default:
                        break;
                }
            }
        }
        // The countdown in params[20] only runs while there is no target or the target is on
        // animation 2; spawnShadow is then called on every tick that the count is at or below
        // zero.
        if (this.target == null || this.target.getCurrentAnimId() == 2) {
            this.params[20]--;
            if (this.params[20] <= 0) {
                this.spawnShadow();
            }
        }
        if (this.target != null) {
            // Bit 16 on the target is set only during the moving, attacking, grabbing and dying
            // states (3, 5, 7, 8, 13, 14) and cleared otherwise.
            if (this.state == 3 || this.state == 14 || this.state == 13 || this.state == 5 || this.state == 7 || this.state == 8) {
                this.target.setFlag(16);
            } else {
                this.target.clearFlag(16);
            }
        }
        // While a script runs it owns the sprite: the rest of tick is skipped, including the state
        // switch and the neighbor sync, until the script finishes.
        if (this.effect != null) {
            this.effect.update();
            if (this.effect.isFinished()) {
                this.effect = null;
            }
            return;
        }
        if (params[31] > 0) {
            params[31]--;
        }
        if (overlay != null) {
            overlay.tick();
        }
        // These three timers only advance outside state 0; state 1 compares them with its
        // thresholds and each attack resets its own timer to 20.
        if (state != 0) {
            params[24]++;
            params[25]++;
            params[26]++;
        }
        int routeIndex = -1;
        updateScreenPosition();
        // Phase 0 is selected before offset is read, so originX and originY are this sprite's
        // anchor point on screen.
        applyOffset(0);
        int originX = screenX + offset[0];
        int originY = screenY + offset[1];
        // Every state except 10 keeps an owner line sprite with bits 16 and 32 (48) set; states 5
        // and 10 clear those bits while they draw the line.
        if (owner != null) {
            owner.flags |= 48;
        } else {
            if (state != 10) {
                owner = createUnit(0, 0, 0, 0, 16777215);
                owner.flags |= 48;
            }
        }
        // Any active state other than 14 registers this sprite as Game.activeBoss and switches the
        // HUD to mode 6.
        if (state != 0 && state != 14) {
            Game.activeBoss = this;
            Game.setHudMode(6);
        }
        switch (state) {
            case 0: {
                spawnShadow();
                // With a script id the sprite loads and restarts that script and goes to state 1;
                // the early return in tick keeps state 1 from running until the script is
                // finished.
                if (params[5] > 0) {
                    this.effect = new ScriptRunner();
                    int scriptIndex = ScriptRunner.indexOfId(params[5]);
                    this.effect.loadScript(scriptIndex, null);
                    this.effect.restart();
                    setState(1);
                    return;
                } else {
                    params[30] = 0;
                    // roll route slots 7..17 until one holds a valid route
                    for (; routeIndex < 0; routeIndex = params[7 + Game.randomRange(0, 10)]) {
                    }
                    // params[22] = -1 means no earlier route yet; state 2 shifts params[23] into
                    // params[22] before it picks the next route.
                    params[22] = -1;
                    params[23] = routeIndex;
                    route = Game.findWaypoint(routeIndex);
                    clearMovement();
                    frameData = getAttackTable(72);
                    snapToSprite(player);
                    playAnim(40, 1);
                    setState(12);
                    if (neighbor == null) {
                        neighbor = createProjectile(posX, posY - 1, 77, -1, getCurrentAnimId(), level, -1);
                        neighbor.flags = flags;
                    }
                }
                break;
            }
            // Choice order each idle frame: close range (distance under 15360) first, then the
            // state 8, 7 and 5 attacks by their timers, and otherwise a move once params[21]
            // passes its limit.
            case 1: {
                params[21]++;
                snapToSprite(player);
                playAnim(0, -1);
                int distance;
                if ((distance = Game.magnitude(player.posX - posX, player.posY - posY)) < 15360) {
                    playAnim(64, 1);
                    setState(6);
                } else {
                    // Worked example with params[30] = 0: state 8 needs params[26] > 350 and
                    // params[21] < 70, then adds 30 to params[21]. With params[30] = 1 the integer
                    // divisions give 175, 15 and 50, so params[21] must be below 35.
                    if (params[26] > 350 / (params[30] + 1) && params[21] + 30 / (params[30] + 1) < 100 / (params[30] + 1)) {
                        params[21] += 30 / (params[30] + 1);
                        faceTarget(Game.anchor.posX, Game.anchor.posY);
                        playAnim(80, 1);
                        setState(8);
                        params[26] = 20;
                        params[29] = 0;
                        spawnUnit(posX, posY, 74, -1, 12 + direction, level + 1, -1);
                    } else {
                        if (params[25] > 100 / (params[30] + 1) && params[21] + 30 / (params[30] + 1) < 100 / (params[30] + 1)) {
                            params[21] += 30 / (params[30] + 1);
                            faceTarget(Game.anchor.posX, Game.anchor.posY);
                            playAnim(72, 1);
                            setState(7);
                            params[25] = 20;
                            params[29] = 0;
                        } else {
                            if (params[24] > 120 / (params[30] + 1) && params[21] + 30 / (params[30] + 1) < 100 / (params[30] + 1)) {
                                params[21] += 30 / (params[30] + 1);
                                faceTarget(Game.anchor.posX, Game.anchor.posY);
                                playAnim(56, 1);
                                setState(5);
                                // The player's position is stored here because state 5 aims at
                                // this fixed point and not at where the player moves later.
                                params[27] = player.posX;
                                params[28] = player.posY;
                                params[24] = 20;
                                spawnUnit(posX, posY, 10, -1, 13 + direction, level + 1, -1);
                                spawnUnit(player.posX, player.posY, 2, -1, 76, level - 1, -1);
                            } else {
                                // When params[21] passes its limit (100, or 50 once params[30] is
                                // 1) it is reset and the sprite leaves by way of state 2.
                                if (params[21] > 100 / (params[30] + 1)) {
                                    params[21] = 0;
                                    playAnim(8, 1);
                                    setState(2);
                                }
                            }
                        }
                    }
                }
                break;
            }
            case 2: {
                if (animLoops == -1 || isAnimationFinished()) {
                    // Because params[23] is set to -1 before the loop, the draw only rejects
                    // negative ids and the route just left (now in params[22]), so at least two
                    // distinct valid ids must be reachable.
                    params[22] = params[23];
                    params[23] = -1;
                    // pick a route different from the last two
                    for (; routeIndex < 0 || routeIndex == params[22] || routeIndex == params[23]; routeIndex = params[7 + Game.randomRange(0, 10)]) {
                    }
                    route = Game.findWaypoint(routeIndex);
                    faceTarget(route.posX, route.posY);
                    playAnim(16, -1);
                    setState(3);
                }
                break;
            }
            case 3: {
                for (int phase = 1; phase < 4; phase++) {
                    // phase % 2 matches the frame's parity, so odd frames spawn particles for
                    // phases 1 and 3 and even frames for phase 2 only; offset << 8 turns the pixel
                    // offset into the 8-bit fixed-point world position.
                    if (phase % 2 == Game.frameCount % 2) {
                        applyOffset(phase);
                        Sprite particle;
                        (particle = spawnUnit(posX + (offset[0] << 8), posY + (offset[1] << 8), 55, -1, Game.randomRange(0, 1), level, -1)).velX = Game.toFixed(Game.randomRange(-5, 5));
                        particle.velY = Game.toFixed(-Game.randomRange(5, 10));
                        particle.setFlag(81924);
                    }
                }
                // moveTowards advances at most 3840 per call and returns true on arrival, which
                // ends the move with the landing animation of state 4.
                if (moveTowards(route.posX, route.posY, 3840)) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(24, 1);
                    setState(4);
                    break;
                }
                break;
            }
            case 4: {
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                break;
            }
            case 5: {
                // The line and the sound begin only on animation frames that carry a phase offset.
                if ((offset[0] != 0 || offset[1] != 0) && !attackSoundPlayed) {
                    Game.playSound(38);
                    attackSoundPlayed = true;
                }
                if (offset[0] == 0 && offset[1] == 0) {
                    owner.flags |= 48;
                } else {
                    // Adding -49 with & clears bits 16 and 32 (48 = 16 + 32), the reverse of the
                    // |= 48 used while idle.
                    owner.flags &= -49;
                }
                // The aimed point is params[27/28] shifted from fixed-point to pixels, corrected
                // by the animation offset and 30 pixels up; the ray of length 480 is then clipped
                // against the 800 by 480 screen rectangle.
                int angle = Game.angleOf((params[27] >> 8) - Animation.cameraX(2) - originX, (params[28] >> 8) - Animation.cameraY(2) - 30 - originY);
                int clip;
                if ((clip = Game.clipLine(originX, originY, originX + Game.fromFixed(Game.cos(angle) * 480), originY + Game.fromFixed(Game.sin(angle) * 480), 0, 0, 800, 480)) == 2) {
                    owner.setBounds(originX, originY, Game.clipPoints[0][0], Game.clipPoints[0][1]);
                } else if (clip == 4) {
                    int dx1 = Game.clipPoints[0][0] - originX;
                    int dy1 = Game.clipPoints[0][1] - originY;
                    int dx2 = Game.clipPoints[1][0] - originX;
                    int dy2 = Game.clipPoints[1][1] - originY;
                    if (Game.containsPoint(originX, originY, 0, 0, 800, 480)) {
                        if (Game.abs(Game.angleOf(dx1, dy1) - angle) < Game.abs(Game.angleOf(dx2, dy2) - angle)) {
                            owner.setBounds(originX, originY, Game.clipPoints[0][0], Game.clipPoints[0][1]);
                        } else {
                            owner.setBounds(originX, originY, Game.clipPoints[1][0], Game.clipPoints[1][1]);
                        }
                    } else if (Game.magnitude(dx1, dy1) > Game.magnitude(dx2, dy2)) {
                        owner.setBounds(originX, originY, Game.clipPoints[0][0], Game.clipPoints[0][1]);
                    } else {
                        owner.setBounds(originX, originY, Game.clipPoints[1][0], Game.clipPoints[1][1]);
                    }
                } else {
                    // Any other clip result leaves the line with bits 48 set, as while idle.
                    owner.flags |= 48;
                }
                if (animLoops == -1 || isAnimationFinished()) {
                    attackSoundPlayed = false;
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                break;
            }
            // Close-range state: every frame until the animation ends, the damage box is tested
            // against the player's hit box and a hit calls takeHit(100, this).
            case 6: {
                if (animLoops == -1) {
                    setAnimation(getCurrentAnimId(), 1);
                }
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                updateAnimation(2);
                if (Game.intersects(damageBox, player.box)) {
                    player.applyDamage(100, this);
                }
                break;
            }
            case 7: {
                // On a frame with a phase offset: five rays, starting 64 angle units from the
                // direction to the player and 32 apart, so they span -64 to +64. Each ray has up
                // to 10 flames 25 units apart and stops at the first point where isPassableAt
                // returns false.
                if (offset[0] != 0 || offset[1] != 0) {
                    Game.playSound(29);
                    int angle = Game.angleOf(player.posX - this.posX, player.posY - this.posY);
                    angle -= Game.QUARTER_TURN;
                    Sprite previous = null;
                    // five rays fanning out towards the player, each a chain of flames
                    for (int ray = 0; ray < 5; ray++) {
                        for (int step = 0; step < 10; step++) {
                            int px = this.posX + Game.cos(angle) * step * 25;
                            int py = this.posY + Game.sin(angle) * step * 25;
                            if (!this.isPassableAt(px, py)) {
                                break;
                            }
                            // nextRandom is taken absolute before % 3, so animId is 142, 145 or
                            // 148.
                            int animId = 142 + Game.abs(Game.nextRandom()) % 3 * 3;
                            Sprite flame;
                            (flame = createProjectile(px, py, 47, -1, animId, this.level, -1)).setAnimation(animId, 1);
                            flame.setFlag(4);
                            // Flames in a ray form a chain: each later flame targets the one
                            // before it and the first flame has params[5] = 20.
                            if (previous != null) {
                                flame.target = previous;
                            } else {
                                flame.params[5] = 20;
                            }
                            previous = flame;
                        }
                        angle += 32;
                        previous = null;
                    }
                }
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                    break;
                }
                break;
            }
            case 8: {
                // On a frame with a phase offset, params[29] is marked and Action 217 starts at
                // the world position under this sprite's screen origin, aimed through a sprite
                // made at Game.anchor.
                if (offset[0] != 0 || offset[1] != 0) {
                    params[29] = 1;
                    currentOrder = Action.find(217, 0);
                    Game.playSound(23);
                    int[] worldPos = screenToWorld(originX, originY);
                    currentOrder.run(worldPos[0], worldPos[1], Game.distance(worldPos[0], worldPos[1], Game.anchor.posX, Game.anchor.posY), 0, offset[0], offset[1]);
                }
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                }
                break;
            }
            case 9: {
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                    // Setting params[30] to 1 halves every threshold used by state 1 from then on.
                    params[30] = 1;
                }
                break;
            }
            case 10: {
                // getFrame() % 128 selects windows: at 95..102 with the animation finished the
                // line sprite is dropped and animation 111 starts; 103..126 draw the line.
                if (animation.currentAnimation() % 128 >= 95 && animation.currentAnimation() % 128 < 103 && isAnimationFinished()) {
                    if (owner != null) {
                        owner.destroy();
                        owner = null;
                    }
                    snapToSprite(player);
                    playAnim(111, -1);
                }
                if (animation.currentAnimation() % 128 >= 103 && animation.currentAnimation() % 128 < 127) {
                    if (owner != null) {
                        owner.flags &= -49;
                    }
                    // A deflecting player bends the line to the deflector's screen point;
                    // otherwise, or while the dropped line is not made yet, the end point, held in
                    // fixed-point in owner.params[11/12], moves 40 units per tick along
                    // owner.params[9] toward a point 30 pixels above the player.
                    if (player.guarding && owner != null) {
                        if (player.deflector != null) {
                            owner.setBounds(originX, originY, player.deflector.screenX, player.deflector.screenY);
                        }
                    } else {
                        if (owner == null) {
                            owner = createUnit(originX, originY, originX, originY, 16777215);
                            owner.params[10] = 10;
                            owner.params[11] = Game.toFixed(owner.params[2]);
                            owner.params[12] = Game.toFixed(owner.params[3]);
                        }
                        owner.params[9] = Game.angleOf(player.screenX - originX, player.screenY - 30 - originY);
                        owner.params[11] += Game.cos(owner.params[9]) * 40;
                        owner.params[12] += Game.sin(owner.params[9]) * 40;
                        owner.setBounds(originX, originY, Game.fromFixed(owner.params[11]), Game.fromFixed(owner.params[12]));
                    }
                }
                break;
            }
            case 11: {
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                }
                break;
            }
            case 12: {
                params[21]++;
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                }
                break;
            }
            case 13: {
                // The grabbed child is held at the player's x and 30 pixels (in fixed-point) above
                // player.bounds[1] until the animation ends and markChildBusy is called.
                nextActor.posX = player.posX;
                nextActor.posY = player.bounds[1] - Game.toFixed(30);
                if (animLoops == -1 || isAnimationFinished()) {
                    faceTarget(Game.anchor.posX, Game.anchor.posY);
                    playAnim(0, -1);
                    setState(1);
                    markChildBusy();
                }
                break;
            }
            case 14: {
                // Dying: this clears flags, releases the HUD only if this sprite is still the
                // active boss, sets level to 20 and on animation end destroys the sprite and sends
                // event 17.
                clearFlag(-2147483584);
                auxState = 0;
                dismissShadow();
                if (Game.activeBoss == this) {
                    Game.activeBoss = null;
                    Game.setHudMode(0);
                }
                level = 20;
                clearFlag(64);
                if (animLoops == -1 || isAnimationFinished()) {
                    destroy();
                    Game.triggerEvent(17);
                }
                break;
            }
        }
        // Runs only when tick did not return early; neighbor gets this sprite's flags without bit
        // 64 and stays one fixed-point unit above it in y.
        if (neighbor != null) {
            neighbor.flags = flags;
            neighbor.clearFlag(64);
            neighbor.posX = posX;
            neighbor.posY = posY - 1;
        }
    }

    /**
     * Allocates pendingIndices on first call, sized from params as it is then, and returns true;
     * it must come before saveState, which writes into the buffer without a null check. A sprite
     * with no actor id, or the reserved 5001 or 5002, is not saved: it returns false.
     */
    final boolean prepareSaveBuffer() {
        if (actorId == -1 || actorId == 5001 || actorId == 5002) {
            return false;
        }
        if (pendingIndices == null) {
            // 12 fixed slots followed by a copy of params
            if (params != null) {
                pendingIndices = new int[12 + params.length];
            } else {
                pendingIndices = new int[12];
            }
        }
        return true;
    }

    final void saveState() {
        pendingIndices[0] = actorId;
        pendingIndices[1] = posX;
        pendingIndices[2] = posY;
        pendingIndices[3] = drawOffsetX;
        pendingIndices[4] = drawOffsetY;
        pendingIndices[5] = flags;
        pendingIndices[6] = state;
        // Only route.id is stored; loadState turns it back into a route with Game.getRoute, and
        // -1 marks no route.
        pendingIndices[7] = route != null ? route.id : -1;
        // Without an animation, slots 8 and 9 are not written and keep whatever they held before.
        if (animation != null) {
            pendingIndices[8] = animation.currentAnimation();
            pendingIndices[9] = animLoops;
        }
        pendingIndices[10] = auxState;
        pendingIndices[11] = level;
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                pendingIndices[i + 12] = params[i];
            }
        }
    }

    /**
     * Reverses saveState slot by slot, drops any running script without restoring it, and then
     * fixes links between sprites by kind.
     */
    void loadState() {
        actorId = pendingIndices[0];
        posX = pendingIndices[1];
        posY = pendingIndices[2];
        drawOffsetX = pendingIndices[3];
        drawOffsetY = pendingIndices[4];
        flags = pendingIndices[5];
        state = pendingIndices[6];
        route = Game.findWaypoint(pendingIndices[7]);
        if (animation != null) {
            // The stored frame and loop count are applied through setAnimation, so the animation
            // restarts from that id instead of being assigned field by field.
            setAnimation(pendingIndices[8], pendingIndices[9]);
        }
        auxState = pendingIndices[10];
        level = pendingIndices[11];
        if (params != null) {
            for (int i = 0; i < params.length; i++) {
                params[i] = pendingIndices[i + 12];
            }
        }
        if (effect != null) {
            effect.release();
            effect = null;
        }
        switch (kind) {
            case 7:
                // params[6] holds the actor id this sprite points at. Example: A points at the
                // player, so A becomes attackTarget; B points at A, so B becomes fallbackTarget; C
                // points at B, so C becomes currentUnit. The checks through the player's id also
                // work when B or C loads before A.
                if (params[6] > 0) {
                    if (params[6] == player.actorId) {
                        target = player;
                        attackTarget = this;
                    } else {
                        target = Game.findSprite(params[6]);
                        if (target != null) {
                            if (target == attackTarget || target.params[6] == player.actorId) {
                                fallbackTarget = this;
                            } else {
                                Sprite other;
                                if ((other = Game.findSprite(target.params[6])) != null && (target == fallbackTarget || other.params[6] == player.actorId)) {
                                    currentUnit = this;
                                }
                            }
                        }
                    }
                }
                // Only the first two links of the chain get bit 32.
                if (this == attackTarget || this == fallbackTarget) {
                    setFlag(32);
                }
                break;
            case 16:
                // The restored position becomes the base position for kind 16.
                baseX = posX;
                baseY = posY;
                break;
            case 9:
                // If the player was carrying this sprite it is released and this sprite's
                // attackCounter is set to 3 before the first flame is removed.
                if (player != null && player.mount == this) {
                    player.mount = null;
                    Sprite sprite = this;
                    attackCounter = 3;
                }
                destroyFirstFlame();
                break;
            case 33:
                destroyFirstFlame();
                break;
            case 28:
                if (overlayAnim != null) {
                    // overlayAnim plays animation params[0] + 1 with loop count -1.
                    overlayAnim.play(params[0] + 1, -1);
                }
                break;
            case 20:
                // Kind 20 always ends without a neighbor; one that exists is destroyed first.
                if (neighbor != null) {
                    neighbor.destroy();
                }
                neighbor = null;
        }
    }

/**
 * Advances one game object by a single frame. First come the steps shared by every kind: a lift
 * sequence driven by attackCounter, the aura effect and animation timing. Then come early exits
 * for flag 512, the boolean argument and cutscenes. Last, a switch on kind selects a per-kind
 * state machine, which uses state as its current step and the params array as scratch storage.
 * Kind 4 is the largest machine. It chases, dashes, jumps and strikes at a foe taken from the
 * static player, and it often hands over between states across frames. Global values are read from
 * and written to Game: key state, frame delta, slow motion, view bounds, the held actor and the
 * effect list.
 */
	static int[][][][] frameBoxes;
	private int startX;
	private int startY;
	private int prevIndex = -1;

	void update(boolean restricted)
	{
		// Runs before any movement, so everything below this frame sees the synced flip state.
		this.syncFlipFlags();
		// With flag 1024 set, the lift phase picks the attached child. Phase 3 releases it and
		// ends the flag. Phase 2 requests child 25 at the lifted height. Phase 0 requests child 18
		// only while the player is mounted on this actor. Phases 1 and 4 leave the child alone.
		if (this.hasFlag(1024)) {
			if (this.attackCounter == 3) {
				this.releaseChild();
				this.clearFlag(1024);
			} else if (this.attackCounter == 2) {
				this.tryCreateChild(25, this.posX, this.posY + this.bodyHeight - 6826);
				this.markChildIdle();
			} else if (this.attackCounter == 0) {
				boolean mounted = Sprite.player.mount == this;
				if (mounted) {
					this.tryCreateChild(18, this.posX, this.posY - 20480);
					this.markChildIdle();
				} else
					this.releaseChild();
			}
		}
		switch (this.attackCounter) {
			case 1:
				// Rising: the step grows by 256 a frame up to 768. Starting from 0, bodyHeight goes
				// -256, -768, -1536, then -768 per frame, reaching -5376 on the eighth frame. On
				// the ninth frame it is no longer above -5120, so phase 2 begins with a step of
				// -256.
				if (this.vel < 768)
					this.vel += 256;
				else
					this.vel = 768;
				if (this.bodyHeight > -5120)
					this.bodyHeight -= this.vel;
				else {
					// The linked actor swaps flag 16 for flag 8 while this one is aloft; landing
					// swaps them back.
					this.attackCounter = 2;
					this.vel = -256;
					if (this.params[14] > 0) {
						Sprite linked;
						if ((linked = Game.findSprite(this.params[14])) != null) {
							linked.clearFlag(16);
							linked.setFlag(8);
						}
					}
				}
				break;
			case 2:
				// Bobbing: bodyHeight moves by ±256 a frame, and the sign reverses once it passes -7168
				// or -3072.
				this.bodyHeight += this.vel;
				if (this.bodyHeight < -7168)
					this.vel = -this.vel;
				else if (this.bodyHeight > -3072)
					this.vel = -this.vel;
				// Velocity is damped to 8/10 each frame before key acceleration is added. For
				// example, 1000 becomes 800, plus 384 gives 1184.
				this.velX = (this.velX << 3) / 10;
				this.velY = (this.velY << 3) / 10;
				int keys;
				// Bit masks of Game.keyState. When both masks on one axis are held, the negative
				// direction wins, because it is tested first.
				if (((keys = Game.keyState) & Game.MASK_LEFT) != 0)
					this.accelX = -384;
				else if ((keys & Game.MASK_RIGHT) != 0)
					this.accelX = 384;
				else
					this.accelX = 0;
				if ((keys & Game.MASK_UP) != 0)
					this.accelY = -384;
				else if ((keys & Game.MASK_DOWN) != 0)
					this.accelY = 384;
				else
					this.accelY = 0;
				this.velX += this.accelX;
				this.velY += this.accelY;
				// Speed on each axis is capped at 4096 (1 << 12) while keeping the sign.
				if (Game.abs(this.velX) > 4096)
					this.velX = (this.velX > 0 ? 1 : -1) << 12;
				if (Game.abs(this.velY) > 4096)
					this.velY = (this.velY > 0 ? 1 : -1) << 12;
				this.updateFacing(false, true);
				this.pushAwayFromNeighbour(true);
				// velX already includes accelX, so the acceleration is applied once more here. In
				// slow motion only that extra acceleration is divided by slowMotionFactor.
				this.moveBy(0, 0, Game.isSlowMotion()
						? this.velX + this.accelX / Game.slowMotionFactor() : this.velX + this.accelX,
						Game.isSlowMotion()
						? this.velY + this.accelY / Game.slowMotionFactor() : this.velY + this.accelY);
				break;
			// Descent: the step ramps back up to 768 while bodyHeight climbs toward 0. Phase 4 also
			// decays velocity by 10% a frame, and input stays suspended every frame until landing.
			case 3:
			case 4:
				if (this.attackCounter == 4) {
					this.velX = this.velX * 9 / 10;
					this.velY = this.velY * 9 / 10;
				}
				Game.suspendInput();
				if (this.vel < 768)
					this.vel += 256;
				else
					this.vel = 768;
				this.pushAwayFromNeighbour(true);
				this.moveBy(0, 0, this.velX, this.velY);
				// Landing: the lift state and velocity are zeroed, any hold by Game is dropped,
				// the player is set to state 1, and the linked actor's flags are restored.
				if (this.bodyHeight >= 0) {
					if (this.kind == 9 && this.attackCounter == 4 && !this.canTrigger())
						this.setState(1);
					this.attackCounter = 0;
					this.vel = this.bodyHeight = this.velY = this.velX = 0;
					if (Game.heldActor == this)
						Game.heldActor = null;
					Sprite.player.setState(1);
					if (this.params[14] > 0) {
						Sprite linked;
						if ((linked = Game.findSprite(this.params[14])) != null) {
							linked.clearFlag(8);
							linked.setFlag(16);
						}
					}
				} else if (this.attackCounter == 4) {
					// Phase 4 fall speed: with a step of 768, a kind 9 actor that canTrigger gains
					// 2304 a frame, while any other gains 384. Phase 3 always gains the full step.
					if (this.kind == 9 && this.canTrigger())
						this.bodyHeight += this.vel * 3;
					else
						this.bodyHeight += this.vel / 2;
				} else
					this.bodyHeight += this.vel;
				this.updateAnimation(0);
				this.updateFacing(false, true);
				break;
		}
		// A finished aura is dropped. In game mode 14, with flag 16 set, the aura is moved into
		// Game.overlays and detached, so it keeps living there.
		if (this.auraEffect != null) {
			this.auraEffect.update();
			if (!this.auraEffect.isVisible())
				this.auraEffect = null;
			else if (Game.state == 14 && this.hasFlag(16)) {
				Game.overlays[Game.overlayCount++] = this.auraEffect;
				this.detachAura();
			}
		}
		// Animation time shrinks in slow motion. With a delta of 60 and a factor of 3, the
		// animation advances 20.
		int delta = Game.frameDelta;
		if (Game.isSlowMotion())
			delta /= Game.slowMotionFactor();
		// Flag 0x20000 freezes the animation without stopping the rest of the update.
		if (this.animation != null && (this.flags & 0x20000) == 0)
			this.animation.update(delta);
		// Flag 512 ends the frame after the lift, aura and animation, so no kind logic runs.
		if ((this.flags & 512) != 0)
			return;
		if (this.kind == 5 && this.params[0] == 50)
			Game.triggerEvent();
		// When restricted, only actors holding a command go on to their kind logic.
		if (restricted && !this.isHoldingCommand())
			return;
		// while a cutscene runs only actors flagged 16384 keep updating
		if (Game.cutscene != null && !this.hasFlag(16384))
			return;
		// A child whose animation has finished is released before the kind logic, so the states
		// below never see a finished child.
		boolean childDone = this.nextActor != null && this.nextActor.isAnimationFinished();
		if (childDone)
			this.releaseChild();
		switch (this.kind) {
			// Kind -1 overwrites every flag with 32768 on each frame.
			case -1:
				this.flags = 32768;
				break;
			// Kind 1: a script effect, once started, owns the actor until it finishes. Otherwise a
			// small machine runs: it starts the script, follows a linked kind 102 actor, or waits
			// for overlap to end.
			case 1: {
				int anim = this.getCurrentAnimId();
				// With params[0] equal to 19, animations 20 to 27 must play through before the
				// actor returns to animation 0 and continues.
				if (this.params[0] == 19 && anim >= 20 && anim < 28) {
					if (this.animLoops == -1)
						this.setAnimation(anim, 1);
					if (!this.isAnimationFinished())
						break;
					this.playAnim(0, -1);
				}
				// While the script runs, the sign bit flag is set on every frame except after
				// frame 3 of animation 397.
				if (this.effect != null) {
					if (this.animation.currentAnimation() == 397 && this.animation.currentFrame() > 3)
						this.clearFlag(Integer.MIN_VALUE);
					else
						this.setFlag(Integer.MIN_VALUE);
					this.effect.update();
					if (this.effect.isFinished())
						this.effect = null;
					if (this.left != null)
						this.handleLinkState();
				} else {
					switch (this.state) {
						// Start-up choice, in priority order: script params[5], then a kind 102
						// actor named by params[6], and otherwise idle with bit 4 cleared (-5 is
						// ~4).
						case 0: {
							if (this.params[5] > 0) {
								this.effect = new ScriptRunner();
								int scriptIndex = ScriptRunner.indexOfId(this.params[5]);
								this.effect.loadScript(scriptIndex, null);
								this.effect.restart();
								this.setState(1);
								return;
							}
							Sprite linked;
							if (this.params[6] > 0
									&& (linked = Game.findSprite(this.params[6])) != null
									&& linked.kind == 102) {
								this.left = linked;
								this.setState(2);
								return;
							}
							this.setState(1);
							this.flags &= -5;
							break;
						}
						case 2:
							if (this.left != null)
								this.handleLinkState();
							else {
								this.setState(1);
								this.playAnim(16, -1);
							}
							break;
						// Stays in this state, with bit 64 cleared, while its bounds overlap the
						// target's bounds. Once they separate, level comes from params[3], bit 64
						// is restored and the target is forgotten.
						case 3:
							this.flags &= -65;
							if (this.target != null
									&& Game.intersects(this.bounds, this.target.bounds))
								break;
							this.level = this.params[3];
							this.flags |= 0x40;
							this.setState(1);
							this.target = null;
							return;
						// Flies to the player in eight steps along a curve, using params[14] as
						// the step counter and params[12]/[13] as the start point. Step 4 gives a
						// curve parameter of 4*255/8 = 127.
						case 4:
							this.velX = 0;
							this.velY = 0;
							this.params[14]++;
							// The end point sits 40 screen units above the player; the control
							// point is the midpoint of start and end.
							int playerX = Sprite.player.screenX;
							int playerY = Sprite.player.screenY - 40;
							if (this.params[14] >= 8) {
								Sprite.player.releaseChild();
								this.setState(5);
							} else {
								Game.quadBezier(this.params[12],
										this.params[13],
										this.params[12] + playerX >> 1,
										(this.params[13] + playerY >> 1),
										playerX, playerY,
										(this.params[14] * Game.CURVE_SCALE / 8));
								this.screenX = Game.curveX;
								this.screenY = Game.curveY;
								this.syncFromScreen();
							}
							break;
						default:
							break;
					}
					// Applied only when no script is running, after the state code has set
					// velocity.
					this.applyVelocity();
				}
				break;
			}
			case 3:
				this.updateCapture();
				break;
			// Kind 4 has two forms. With params[0] equal to 18 and params[1] equal to 2, it is a
			// carrier that walks a waypoint chain. Any other combination gives the general combat
			// machine below.
			case 4:
				if (this.params[0] == 18 && this.params[1] == 2) {
					// carries its target along a chain of waypoints
					if (this.target != null) {
						// The carried target is pinned each frame at offset scaled by 256 and
						// drawn one level below the carrier.
						this.applyOffset(1);
						this.target.posX
								= this.posX + (this.offset[0] << 8);
						this.target.posY
								= this.posY + (this.offset[1] << 8);
						this.target.level = this.level - 1;
					}
					switch (this.state) {
						// The waypoint comes from params[17] and the carried actor from
						// params[16], both resolved once.
						case 0:
							this.route
									= Game.findWaypoint(this.params[17]);
							this.target
									= Game.findSprite(this.params[16]);
							this.clearMovement();
							this.setState(1);
							this.setFlag(65536);
							break;
						// Waits here until a route exists, then faces it, gives the target the
						// same direction, freezes it and starts both walk animations.
						case 1:
							this.clearTarget();
							if (this.route != null) {
								this.faceTarget
										(this.route.posX,
										 this.route.posY);
								this.playAnim(339, -1);
								if (this.target != null) {
									this.target.direction
											= this.direction;
									this.target.playAnim(9, -1);
									this.target.clearMovement();
									this.target.setFlag(4);
									this.target.clearFlag(16);
								}
								this.setState(2);
							}
							break;
						// moveTowards reports arrival at speed 512. When the chain has no next
						// waypoint, the carrier falls back to state 1, which then waits because
						// route is null.
						case 2:
							this.clearTarget();
							if (this.moveTowards(this.route.posX,
									     this.route.posY, 512)) {
								this.route
										= Game.findWaypoint(this.route.rank);
								if (this.route == null)
									this.setState(1);
								else {
									this.faceTarget
											(this.route.posX,
											 (this.route.posY));
									if (this.target != null) {
										this.target.direction
												= this.direction;
										this.target.playAnim(9, -1);
									}
									this.playAnim(339, -1);
								}
							}
							break;
						// Runs the script in params[4] once; state 4 has no branch here, so the
						// carrier then stays idle.
						case 3:
							this.setState(4);
							startTaskById(this.params[4]);
							break;
					}
				} else {
					// A running script takes over the whole frame. When it finishes, the attached
					// child goes with it.
					if (this.effect != null) {
						this.effect.update();
						if (this.effect.isFinished()) {
							this.releaseChild();
							this.effect = null;
						}
						break;
					}
					// When health has run out, the actor is forced into state 9, the removal
					// state.
					if (this.health <= 0 && this.state != 9)
						this.setState(9);
					// In state 8, with health left and an actorId other than 5002, child 68 is
					// requested each frame. Otherwise an idle child is marked busy.
					if (this.actorId != 5002
							&& this.health > 0
							&& this.state == 8) {
						this.tryCreateChild(68, this.posX, this.posY);
						this.markChildIdle();
					} else if (this.nextActor != null
							&& this.nextActor.animLoops == -1)
						this.markChildBusy();
					// Delay counter used by states 13 and 21; it stops at 0.
					if (this.params[9] > 0)
						this.params[9]--;
					// The overlay advances with the unscaled frame delta, so slow motion does not
					// slow it.
					if (this.overlayAnim != null) {
						this.overlayAnim.update
								(Game.frameDelta);
						if (this.overlayAnim.isDone()
								&& this.overlayAnim.currentAnimation() == 6)
							this.overlayAnim = null;
					}
					// An owner always exists after this step. It is created on demand and gets
					// flags 0x30 on every frame.
					if (this.owner != null)
						this.owner.flags |= 0x30;
					else {
						this.owner
								= createUnit(0, 0, 0, 0,
									     16777215);
						this.owner.flags |= 0x30;
					}
					// Only state 2 spends the countdown. Reaching 0 or below lets the blocking
					// animations below be cut short.
					int anim = this.getCurrentAnimId();
					boolean countdownOver = false;
					if (this.state == 2) {
						this.params[10]--;
						countdownOver = this.params[10] <= 0;
					}
					// While an animation from one of these blocks of eight ids plays, the state
					// machine is skipped for the frame. When it ends, or when the countdown runs
					// out, resumeAnim (if 0 or more) is restarted.
					if ((anim >= 112 && anim < 120)
							|| (anim >= 131 && anim < 139)
							|| (anim >= 32 && anim < 40)
							|| (anim >= 155 && anim < 163)) {
						if (!countdownOver
								&& !this.isAnimationFinished()) {
							if (this.animLoops == -1)
								this.setAnimation(anim, 1);
							break;
						}
						if (this.resumeAnim >= 0)
							this.setAnimation(this.resumeAnim, 1);
					}
					// the opponent is the player, or the player's target while the player is alerted
					Sprite foe = Sprite.player;
					// If the player is alerted but has no target, the whole machine is skipped for
					// the frame.
					if (!Sprite.player.isCarried()
							|| (foe
								= (((Sprite) Sprite.player).target))
								!= null) {
						switch (this.state) {
							// Set-up, which ends the frame in every branch. It loads the waypoint
							// and optional script, then chooses: actorId 5002 outside the view
							// runs in through state 14; option bit 4 launches a projectile through
							// state 10; anything else goes idle.
							case 0:
								this.route
										= Game.findWaypoint(this.params[17]);
								if (this.params[4] > 0) {
									this.effect
											= new ScriptRunner();
									int scriptIndex
											= (ScriptRunner.indexOfId
											   (this.params[4]));
									this.effect
											.loadScript
											(scriptIndex, null);
									this.effect.restart();
								}
								this.velX = 0;
								this.velY = 0;
								if (this.actorId == 5002) {
									if (!Game.containsRect(this.bounds,
										    Game.viewRect)) {
										this.playAnim(8, -1);
										this.setState(14);
									} else
										this.setState(1);
								} else if (testBits
										   (this.params[6], 4)) {
									this.setAnimation(121, -1);
									this.setFlag(4);
									this.setFlag(16);
									// The projectile keeps its launch point in params[7]/[8] and a
									// step counter in params[5], all read by state 10.
									this.target
										= createProjectile
										    (this.posX,
										     this.posY, 4, -1,
										     3, (foe.level + 1), -1);
									this.target
										.params[7] =
										this.posX;
									this.target
										.params[8] =
										this.posY;
									this.target.params[5]
										= 0;
									this.setState(10);
								} else {
									if (this.isPoisoned()) {
										this.playAnim(64, -1);
										this.setState(1);
										return;
									}
									this.playAnim(0, -1);
									this.setState(1);
								}
								return;
							// Idle: the actor matches the player's level, switches to the frozen
							// loop at state 28, starts patrolling when a route exists, or engages
							// a foe it can see.
							case 1:
								this.level = Sprite.player.level;
								if (this.isAnimationFinished())
									this.playAnim(0, -1);
								if (this.animLoops != -1)
									return;
								if (this.isFrozen()) {
									this.setState(28);
									return;
								}
								if (this.route != null) {
									this.faceTarget
											(this.route.posX,
											 this.route.posY);
									if (this.isPoisoned())
										this.playAnim(72, -1);
									else
										this.playAnim(8, -1);
									this.setState(21);
									return;
								}
								// The 300 range limit applies only when the foe is the player; any
								// other foe needs only a line of sight.
								if ((Game.distance(this, foe) > 300
										&& foe == Sprite.player)
										|| !this.isPathClear(false,
												    this.posX,
												    this.posY,
												    foe.posX,
												    foe.posY))
									return;
								this.attackUnit(foe);
								return;
							// Engaged: the actor approaches while farther than params[11] and the
							// countdown is running. When the countdown ends, it chooses an attack
							// by option bits. Bit 1 gives a 10-frame dash to the foe's current
							// point. Bit 2 gives a jump, if there is a clear line. With neither
							// bit, it returns each frame without moving.
							case 2: {
								this.snapToSprite(foe);
								if (this.isPoisoned())
									this.playAnim(72, -1);
								else
									this.playAnim(8, -1);
								int distance
										= (Game.distance(this, foe));
								if (distance > this.params[11]
										&& (this.params[10]
										    > 0)) {
									this.steerTowardUnit
											(foe,
											 (this.isPoisoned()
											  ? 256 : 512));
								} else {
									if (this.params[10] <= 0) {
										if (testBits
										    (this.params[6], 1)) {
											this.playAnim(123, 1);
											this.params[10] = 10;
											this.params[13]
												= foe.posX;
											this.params[14]
												= foe.posY;
											this.setState(3);
										} else if (testBits
												   (this.params[6], 2)) {
											if (this.isPathClear
											    (true, this.posX,
											     this.posY,
											     foe.posX,
											     foe.posY)) {
												this.playAnim
												    (80, 1);
												this.params[13]
												    = (foe.posX);
												this.params[14]
												    = (foe.posY);
												this.setState(4);
											} else
												this.setState(1);
										}
										return;
									}
									// Within 7 of the preferred distance it circles; otherwise it
									// closes in. Poison halves the speed from 512 to 256.
									if (Game.abs
									    (distance
									     - this.params[11])
									    <= 7)
										this.pursueWithJitter
										    (foe,
										     (this.isPoisoned()
										      ? 256 : 512));
									else
										this.steerTowardUnit
										    (foe,
										     (this.isPoisoned()
										      ? 256 : 512));
								}
								// Shared movement tail: animation, heading, separation from
								// others, then the velocity step.
								this.updateAnimation(0);
								this.updateFacing(true, false);
								this.tryMove();
								this.applyVelocity();
								return;
							}
							// Dash: the wind-up animation 123 is held while animLoops is 1. The
							// actor then runs at 3840 toward the stored point for up to params[10]
							// frames.
							case 3: {
								if (this.animLoops == 1
										&& !this.animation
										    .isDone()) {
									int current;
									if ((current
									     = (this
										.getCurrentAnimId()))
									    < 123
									    || current >= 131)
										this.playAnim(123, 1);
									return;
								}
								this.params[10]--;
								this.faceTarget(this.params[13],
								       this.params[14]);
								this.playAnim(8, -1);
								int distance
									= Game.distance(this.posX,
										 this.posY,
										 this.params[13],
										 this.params[14]);
								foe
									.updateAnimation(1);
								// The dash ends within 15 of the point, when frames run out, or on
								// touching the foe's box. It then plays animation 16 with sound 25
								// and goes to the strike in state 6.
								if (distance > 15
										&& (this.params[10]
										    > 0)
										&& !Game.intersects(this.bounds,
											   (foe
											    .box))) {
									this.steerTowardPoint
										(this.params[13],
										 this.params[14],
										 3840);
									this.updateAnimation(0);
									this.updateFacing(true, false);
									this.tryMove();
									this.applyVelocity();
								} else {
									this.playAnim(16, 1);
									Game.playSound(25);
									this.setState(6);
								}
								return;
							}
							// Jump set-up: after the crouch ends, the actor faces the stored point
							// and computes a heading and a per-frame speed for state 5.
							case 4:
								if (this.animLoops == -1)
									this.setAnimation
										(this
										     .getCurrentAnimId(),
										 1);
								if (this.isAnimationFinished()) {
									this.faceTarget(this.params[13],
									       this.params[14]);
									this.playAnim(88, 1);
									int dx
										= ((this.params[13]
										    - this.posX));
									int dy
										= ((this.params[14]
										    - this.posY));
									int current
										= (this
										    .getCurrentAnimId());
									int frameCount
										= (this
										    .getFrameCount());
									// Total airtime is the sum of the jump animation's frame
									// durations plus 1, which also keeps the divisor above zero.
									int totalTime = 0;
									for (int frame = 0;
									     frame < frameCount;
									     frame++)
										totalTime
										    += (this.animation
										    .font.frameDuration(current,
										     frame));
									totalTime++;
									// Reach is the distance minus 30, capped at 120 against the
									// player and at 180 otherwise.
									int jumpLength
										= (Game.lengthPx
										   (dx, dy)
										   - 30);
									if (foe
									    == Sprite.player
									    && jumpLength > 120)
										jumpLength = 120;
									else if (jumpLength > 180)
										jumpLength = 180;
									this.params[7]
										= Game.angleOf
										      (dx,
										       dy);
									// The shift by 8 and back cancels out, so this is reach
									// divided by airtime. For example, reach 120 over airtime 24
									// gives 5 per frame.
									this.params[8]
										= ((jumpLength << 8)
										   / (totalTime)
										   >> 8);
									this.setState(5);
								}
								return;
							// Airborne: bodyHeight is recomputed each frame as half the gap between
							// bounds[1] and posY. On landing it resets to 0, and animation 96 and
							// sound 25 lead into recovery.
							case 5:
								this.bodyHeight = Game.abs(((this.bounds[1]
										+ this.posY)
										>> 1)
										- this.posY);
								this.velX = (this.params[8]
								  * Game.cos
								  (this.params[7]));
								this.velY = (this.params[8]
								  * Game.sin
								  (this.params[7]));
								this.updateAnimation(0);
								this.updateFacing(true, false);
								this.pushAwayFromNeighbour(true);
								this.applyVelocity();
								if (this.isAnimationFinished()) {
									this.bodyHeight = 0;
									this.playAnim(96, 1);
									Game.playSound(25);
									this.setState(7);
								}
								return;
							// Strike: the foe is hit on each frame the damage box overlaps it, by
							// takeHit for the player (300, or 400 when poisoned) or by a charge
							// loss of 50 for others.
							case 6:
								this.snapToSprite(foe);
								if (this.animLoops == -1)
									this.setAnimation
										(this.getCurrentAnimId(),
										 1);
								this.updateAnimation(2);
								if (foe == Sprite.player) {
									if (Game.intersects
									    (this.damageBox,
									     (foe.box)))
									    Sprite.player.applyDamage
										((this.isPoisoned()
										  ? 400 : 300),
										 this);
								} else {
									foe
									    .updateAnimation(1);
									if (Game.intersects
									    (this.damageBox,
									     (foe.box)))
									    foe
										.reduceCharge(50);
								}
								// On finishing, the actor breaks into the recovery code below in
								// this same frame instead of returning.
								if (this.isAnimationFinished()) {
									if (testBits
									    (this.params[6], 16))
										this.playAnim(139, 1);
									else
										this.playAnim(24, 1);
									this.setState(7);
									break;
								}
								return;
							// Falls through to the recovery code after the switch.
							case 7:
								break;
							// Only a poisoned actor deals damage here. It tests the current damage
							// box, then frame boxes 3 to 5 in turn, stopping at the first that
							// hits.
							case 8:
								if (this.isPoisoned()) {
									this.updateAnimation(2);
									boolean hit = false;
									if (foe == Sprite.player) {
										if (Game.intersects
										    (this.damageBox,
										     (Sprite.player.attackRect))) {
										    Sprite.player.applyDamage
											((this.isPoisoned()
											  ? 400 : 300),
											 this);
											hit = true;
										}
										int current
										    = this.getCurrentAnimId();
										int frame
										    = this.getFrameIndex();
										for (int part = 1;
										     (part < 4 && !hit);
										     part++) {
											// The damage box array is reused across frames and
											// cleared before each frame box is filled into it.
											if (this.damageBox
											    == null)
												this.damageBox
												    = new int[4];
											else
												Game.clearRect(this.damageBox);
											this.fillFrameBox(current,
												frame,
												part + 2,
												this.damageBox,
												this.flags & 0x7);
											if (Game.intersects
											    (this.damageBox,
											     Sprite.player.attackRect)) {
											    Sprite.player.applyDamage
												((this.isPoisoned()
												  ? 400 : 300),
												 this);
												hit = true;
											}
										}
									} else {
										foe
										    .updateAnimation(1);
										if (Game.intersects(this.damageBox,
											   (foe
											    .box))) {
											foe
											    .reduceCharge
											    (50);
											hit = true;
										}
										int current
										    = this.getCurrentAnimId();
										int frame
										    = this.getFrameIndex();
										for (int part = 1;
										     (part < 4
										      && !hit);
										     part++) {
											if (this.damageBox
											    == null)
												this.damageBox
												    = new int[4];
											else
												Game.clearRect(this.damageBox);
											this.fillFrameBox(current,
												frame,
												part + 2,
												this.damageBox,
												this.flags & 0x7);
											if (Game.intersects
											    (this.damageBox,
											     (foe
											      .box))) {
												foe
												    .reduceCharge
												    (50);
												hit = true;
											}
										}
									}
								}
								// Returns to idle once the animation ends.
								if (this.animLoops == -1)
									this.setAnimation
										(this.getCurrentAnimId(),
										 1);
								if (this.isAnimationFinished())
									this.setState(1);
								return;
							// Removal: an actor that is vanishing stays pinned to the screen point
							// in params[13]/[14]. It is destroyed once its animation ends, or when
							// animLoops is -1, if it is vanishing, is actorId 5002, or plays
							// animations 147 to 154.
							case 9: {
								int current
								    = this.getCurrentAnimId();
								boolean vanish
								    = ((current == 187
									|| current == 188)
								       || (testBits
									   (this.params[6],
									    64)));
								if (vanish) {
									this.screenX
									    = this.params[13];
									this.screenY
									    = this.params[14];
									this.syncFromScreen();
								} else if (this.isFrozen())
									this.level = 10;
								else
									this.level = 0;
								this.clearFlag(536870912);
								this.clearFlag(64);
								if (this.isAnimationFinished()
								    || (this.animLoops
									== -1)) {
									if ((current >= 56
									     && current < 64))
									    this.playAnim(48, 1);
									if (this.isFrozen())
									    this.playAnim(40, -1);
									if (vanish
									    || ((this.actorId
										 == 5002)
										|| (current >= 147
										    && current < 155))) {
									    this.destroy();
									    return;
									}
								}
								// Without option bit 8, leaving the view destroys the actor at
								// once.
								if (!testBits(this.params[6], 8)
								    && !Game.intersects
									(this.bounds,
									 Game.viewRect))
									this.destroy();
								return;
							}
							// The projectile flies for 30 frames along a curve from its launch
							// point to the player, with a trail child requested at each step.
							// Frame 15 gives a curve parameter of 15*255/30 = 127.
							case 10: {
								if (this.target == null) {
									this.clearFlag(20);
									this.setState(1);
									return;
								}
								this.target.params[5]++;
								if
								(this.target.params[5]
								 >= 30) {
								    // On arrival, the projectile is placed on the player, and this
								    // actor is moved to viewRect[1] minus 30 on the player's
								    // column at level 100, ready to drop in state 11.
								    this.markChildBusy();
								    this.target.posX
								     = (this.posX
									= Sprite.player
									.posX);
								    this.target.posY
								     = (this.posY
									= Sprite.player
									.posY);
								    this.posX = Sprite.player.posX;
								    this.posY
								     = (Game.viewRect[1] - 30);
								    this.level = 100;
								    this.clearFlag(20);
								    Game.playSound(25);
								    this.setState(11);
								    return;
								}
								int fromX
									= (Game.toScreenX
									   (this.target.params[7]));
								int fromY
									= (Game.toScreenY
									   (this.target.params[8]));
								int toX
									= (Game.toScreenX(Sprite.player
									.posX));
								int toY
									= (Game.toScreenY(Sprite.player
									.posY));
								Game.quadBezier(fromX, fromY,
									   (fromX + toX
									    >> 1),
									   (fromY + toY
									    >> 1),
									   toX, toY,
									   (this.target.params[5] * Game.CURVE_SCALE / 30));
								this.target.screenX
								    = Game.curveX;
								this.target.screenY
								    = Game.curveY;
								this.target.syncFromScreen();
								this.tryCreateChild
								     (70, this.target.posX,
								      this.target.posY);
								this.markChildIdle();
								return;
							}
							// Drop: height is the vertical gap to the player divided by 256. Its
							// thresholds pick the projectile's animation; for example, a gap of
							// 200 selects animation 2. Below 30, the actor switches itself to
							// animation 122.
							case 11: {
								if (this.target == null) {
									this.clearFlag(20);
									this.setState(1);
									return;
								}
								int height
								    = (Game.abs
								       (Sprite.player.posY - this.posY)
								       >> 8);
								if (this
									.getCurrentAnimId()
								    == 122)
								    height = 0;
								// Once animation 122 plays, height is treated as 0, so the
								// projectile is destroyed and movement stops.
								if (this.getCurrentAnimId()
								    == 122) {
								    if (this.target
									!= null)
									this.target
									    .destroy();
								    this.target = null;
								} else if (height >= 240)
								    this.target.setAnimation
									(3, -1);
								else if (height >= 180)
								    this.target.setAnimation
									(2, -1);
								else if (height >= 90)
								    this.target.setAnimation
									(1, -1);
								else if (height >= 30)
								    this.target.setAnimation
									(0, -1);
								else if (this
									     .getCurrentAnimId() !=
									  122)
								    this.setAnimation
									(122, 1);
								// The actor falls at 3840 and is clamped so it never passes the
								// player's posY.
								if (height <= 0) {
								    this.velX = 0;
								    this.velY = 0;
								} else {
								    this.velY = 3840;
								    this.moveBy
									(this.accelX,
									 this.accelY,
									 this.velX,
									 this.velY);
								    if (this.posY
									>= Sprite.player.posY)
									this.posY
									    = Sprite.player.posY;
								}
								// The drop can hit the player for 400 on any frame the damage box
								// overlaps.
								this.updateAnimation(2);
								if (Game.intersects
								    (this.damageBox,
								     Sprite.player.attackRect))
								    Sprite.player.applyDamage(400, this);
								// Only after animation 122 ends does it clean up and return to the
								// engaged state 2.
								if (!this.isAnimationFinished()
									      && ((this.animLoops
										  != -1)
									      || (this
										      .getCurrentAnimId() !=
										  122)))
								    return;
								this.snapToSprite(Sprite.player);
								if (this.isPoisoned())
								    this.playAnim(72, -1);
								else
								    this.playAnim(8, -1);
								this.level = (Sprite.player.level);
								if (this.target != null)
								    this.target.destroy();
								this.target = null;
								this.initStats(foe);
								this.setState(2);
								return;
							}
							// Hop: over eight steps the actor travels from params[10]/[11] to
							// params[13]/[14], with the control point raised 20480 above the
							// midpoint. The last step snaps into place, clears the slots, sets bit
							// 64 and restarts at state 0.
							case 12:
								this.params[15]++;
								if (this.params[15] >= 8) {
									this.startX = (this.posX
										= (this.params[13]));
									this.startY = (this.posY
										= (this.params[14]));
									this.params[10] = 0;
									this.params[11] = 0;
									this.params[13] = 0;
									this.params[14] = 0;
									this.params[15] = 0;
									this.setFlag(64);
									this.setState(0);
									return;
								}
								Game.quadBezier
								    (Game.toScreenX(this.params[10]),
								     Game.toScreenY(this.params[11]),
								     (Game.toScreenX
								      ((this.params[10]
									+ this.params[13])
								       >> 1)),
								     (Game.toScreenY(((this.params[11]
										+ this.params[14])
									       >> 1)
								      - 20480)),
								     Game.toScreenX(this.params[13]),
								     Game.toScreenY(this.params[14]),
								     (this.params[15] * Game.CURVE_SCALE
								      / 8));
								this.screenX
								    = Game.curveX;
								this.screenY = Game.curveY;
								this.syncFromScreen();
								return;
							// Wait: params[9] counts down and is zeroed early off-screen.
							// Afterwards each frame spends params[10] while facing the foe, and it
							// restarts at state 0 when that runs out.
							case 13:
								if (this.params[9] > 0 && !Game.intersects(this.bounds, Game.viewRect))
								    this.params[9] = 0;
								if (this.params[9] > 0) {
								    this.params[9]--;
								    this.clearFlag(Integer.MIN_VALUE);
								} else {
								    this.snapToSprite(foe);
								    this.playAnim(16, -1);
								    this.params[10]--;
								    this.clearFlag(Integer.MIN_VALUE);
								    if (this.params[10] <= 0)
									this.setState(0);
								}
								return;
							// Run-in: the actor moves at 3840 toward the foe until its bounds lie
							// fully inside the view, then goes idle.
							case 14:
								this.snapToSprite(foe);
								this.steerTowardUnit(foe, 3840);
								this.updateAnimation(0);
								this.updateFacing(true, false);
								this.tryMove();
								this.applyVelocity();
								if (Game.containsRect(this.bounds, Game.viewRect)) {
								    this.playAnim(0, -1);
								    this.setState(1);
								}
								return;
							// Plays animation 171 once the current one may be interrupted, unless
							// animation 234 is the one showing.
							case 15:
								if (!(this.animLoops == -1
								      || this.isAnimationFinished())
								    || (this.getCurrentAnimId()
									== 234))
								    return;
								this.playAnim(171, -1);
								return;
							// Patrol: nothing happens while the foe is unseen, or while the player
							// is beyond 300. Otherwise the actor walks the waypoint chain, at half
							// speed when poisoned, while it is not spotted and params[9] has
							// expired; in any other case it engages.
							case 21: {
								int distance;
								if (((distance
								      = (Game.distance
								    (this, foe)))
								     > 300
								    && foe == Sprite.player)
								    || !this.isPathClear(false,
									    this.posX,
									    this.posY,
									    (foe
									     .posX),
									    (foe
									     .posY)))
								    return;
								boolean spotted = false;
								boolean inView
								    = ((distance <= 300
									&& foe
									== Sprite.player)
								       && this.isFacing
									  (foe));
								if (inView
								    && (this.isPathClear(false,
									       this.posX,
									       this.posY,
									       (foe
										.posX),
									       (foe
										.posY))))
								    spotted = true;
								if (!spotted
								    && this.params[9] <= 0) {
								    if (this.moveTowards
									(this.route.posX,
									 this.route.posY,
									 (this.isPoisoned()
									  ? 256 : 512))) {
									this.route
									    = (Game.findWaypoint
									       (this.route.rank));
									if (this.route == null)
									    this.setState(1);
									else {
									    this.faceTarget
										(this.route.posX,
										 this.route.posY);
									    if (this.isPoisoned())
										this.playAnim(72, -1);
									    else
										this.playAnim(8, -1);
									}
								    }
								} else
								    this.attackUnit
									(foe);
								return;
							}
							// After the animation, the aura is stopped and the countdown is set to
							// 0. The next frame in state 2 then drops it to -1 and chooses an
							// attack at once.
							case 27:
								if (this.isAnimationFinished()) {
								    if (this.auraEffect != null) {
									this.auraEffect.reset();
									this.auraEffect = null;
								    }
								    this.params[10] = 0;
								    this.setState(2);
								}
								return;
							// Frozen loop: the actor dashes at 614 toward the foe until within 30,
							// then winds up in state 29.
							case 28:
								this.snapToSprite(foe);
								this.playAnim(8, 1);
								if (Game.distance(this, foe) <= 30) {
								    this.playAnim(16, 1);
								    this.setState(29);
								    return;
								}
								this.steerTowardPoint(foe.posX, foe.posY, 614);
								this.updateAnimation(0);
								this.updateFacing(true, false);
								this.pushAwayFromNeighbour(true);
								this.applyVelocity();
								return;
							// After the wind-up, sound 30 and animation 24 begin the strike in
							// state 30.
							case 29:
								if (this.animLoops != -1 && !this.isAnimationFinished())
								    return;
								Game.playSound(30);
								this.playAnim(24, 1);
								this.setState(30);
								return;
							// The strike hurts the player through receiveStrike for 50 on overlap,
							// then returns to the chase in state 28.
							case 30:
								this.updateAnimation(2);
								if (Game.intersects(this.damageBox, Sprite.player.attackRect))
								    Sprite.player.applyDamage(50, this);
								if (this.animLoops != -1 && !this.isAnimationFinished())
								    return;
								this.playAnim(8, -1);
								this.setState(28);
								return;
							// Waits for an interruptible or finished animation, then resumes the
							// chase in state 28.
							case 31:
								if (this.animLoops != -1 && !this.isAnimationFinished())
								    return;
								this.playAnim(8, -1);
								this.setState(28);
								return;
							default:
								return;
						}
						// recovery after an attack (states 6 and 7)
						if (this.animLoops == -1)
							this.setAnimation(this.getCurrentAnimId(), 1);
						// When recovery ends, option bit 16 (unless poisoned) sends the actor
						// straight to idle. Otherwise it retargets the player, or the player's
						// target while alerted, and moves to state 8.
						if (this.isAnimationFinished()) {
							if (this.isPoisoned())
								this.playAnim(104, -1);
							else {
								if (testBits(this.params[6], 16)) {
									this.playAnim(0, -1);
									this.setState(1);
									break;
								}
								this.playAnim(40, 1);
							}
							this.initStats(Sprite.player.isCarried()
									? ((Sprite) Sprite.player).target : Sprite.player);
							this.setState(8);
							break;
						}
						// Until recovery ends, the damage box keeps hitting just as in state 6.
						this.updateAnimation(2);
						if (foe == Sprite.player) {
							if (Game.intersects(this.damageBox, foe.box))
								Sprite.player.applyDamage(this.isPoisoned() ? 400 : 300, this);
						} else {
							foe.updateAnimation(1);
							if (Game.intersects(this.damageBox, foe.box))
								foe.reduceCharge(50);
						}
					}
				}
				break;
			// Kinds with their own update methods are delegated to them.
			case 5:
				updateSpriteEx();
				break;
			case 6:
				executeScript();
				break;
			case 7:
				updateActor();
				break;
			case 9:
				updateFollower();
				break;
			case 10:
				updateIdle();
				break;
			case 11:
				updateProjectile();
				break;
			case 12:
				updateChase();
				break;
			case 13:
				updateMovement();
				break;
			case 15:
				updateAiState();
				break;
			case 16:
				updateStatus();
				break;
			case 17:
				updateActions();
				break;
			case 18:
				updateTargeting();
				break;
			case 19:
				updateCommand();
				break;
			case 20:
				updateBehavior();
				break;
			case 21:
				updateAreaActor();
				break;
			case 22:
				updateSpawner();
				break;
			// Kind 23 starts up like kind 1, but its script runs alongside the states instead of
			// replacing them. It also hurts the player for 100 on overlap or within 30.
			case 23: {
				if (this.effect != null) {
					this.effect.update();
					if (this.effect.isFinished())
						this.effect = null;
				}
				switch (this.state) {
					case 0: {
						if (this.params[5] > 0) {
							this.effect = new ScriptRunner();
							int scriptIndex
									= (ScriptRunner.indexOfId(this.params[5]));
							this.effect.loadScript(scriptIndex, null);
							this.effect.restart();
							this.setState(1);
							return;
						}
						Sprite linked;
						if (this.params[6] > 0
								&& (linked = Game.findSprite(this.params[6]))
								!= null
								&& (linked.kind
								    == 102)) {
							this.left = linked;
							this.setState(2);
							return;
						}
						this.setState(1);
						this.flags &= -5;
						break;
					}
					case 2:
						if (this.left != null) {
							this.handleLinkState();
						} else {
							this.setState(1);
							this.playAnim(0, -1);
						}
						break;
					case 3:
						this.flags &= -65;
						if (this.target != null
								&& Game.intersects(this.bounds, (this.target.bounds)))
							break;
						this.level = this.params[3];
						this.flags |= 0x40;
						this.setState(1);
						this.target = null;
						return;
					default:
						break;
				}
				this.applyVelocity();
				if (Sprite.player != null) {
					this.updateAnimation(0);
					Sprite attacker = null;
					int distance = Game.distance(this, Sprite.player);
					if (Game.intersects(this.attackRect,
						    (Sprite.player.attackRect))
							|| distance <= 30)
						attacker = this;
					if (attacker != null) {
						Game.angleOf(Sprite.player.posX - attacker.posX,
								Sprite.player.posY - attacker.posY);
						Sprite.player.applyDamage(100, this);
					}
				}
				break;
			}
			case 24:
				updateFireBall();
				break;
			case 25:
				updateTrap();
				break;
			case 26:
				updateGuard();
				break;
			// Kind 27 is destroyed on its first update.
			case 27:
				this.destroy();
				break;
			case 28:
				advanceState();
				break;
			case 29:
				updateWait();
				break;
			case 30:
				updateWait();
				break;
			case 31:
				updateSetup();
				break;
			case 32:
				updateMain();
				break;
			case 33:
				tick();
				break;
			case 99:
				updateSheetEffect();
				break;
			case 100:
				runTaskSteps();
				break;
			case 101:
				// unlock() arms a task trigger with flag 4; a locked one waits
				if (hasFlag(4))
					startTask();
				break;
			case 102:
				updateEffect();
				break;
			case 103:
				handleDrag();
				break;
			case 104:
				processCommand();
				break;
			case 150:
				updatePath();
				break;
			case 151:
				trackTarget();
				break;
			// Kind 152 moves until its animation ends. Only animation 0 of sheet 42 then plays
			// sound 29 and spawns effect 9 at the player's level; every other case is simply
			// removed.
			case 152:
				this.applyVelocity();
				if (this.isAnimationFinished()) {
					if (this.animation.font == Game.sheets[42] && this.animation.currentAnimation() == 0) {
						Game.playSound(29);
						spawnUnit(this.posX, this.posY, 9, -1, 0, Sprite.player.level, -1);
					}
					this.destroy();
				}
				break;
			// Kind 153 stays anchored to its screen position until its animation ends.
			case 153:
				this.syncFromScreen();
				if (this.isAnimationFinished())
					this.destroy();
				break;
			// Kinds 196 and 197 share one update method.
			case 196:
			case 197:
				stepGroup();
				break;
			case 198:
				// No routine in this code runs kind 198.
				break;
			default:
				break;
		}
	}

    /**
     * The previous state is kept in savedState, which states such as 12 and 13 return to.
     */
    final void setState(int newState) {
        savedState = state;
        state = newState;
    }

    /**
     * Called at the end of setTypeAndData for most kinds, before the animation exists; true for
     * the kinds that move. A moving kind starts at rest.
     */
    private void initParams(boolean moving) {
        if (moving) {
            clearMovement();
        }
    }

    /**
     * Turns the facing toward the direction of motion; a sprite at rest keeps its facing.
     */
    final void updateFacing(boolean flag, boolean flag1) {
        if (velX != 0 || velY != 0) {
            faceTarget(posX + velX, posY + velY);
        }
    }

    void updateFacing() {
        updateFacing(false, false);
    }

    /**
     * True when the sprite's attack rectangle lies in this trigger's bounds; a missing sprite has
     * not arrived.
     */
    private boolean isArrived(Sprite sprite) {
        return sprite != null && sprite.attackRect != null && bounds != null && Game.intersects(bounds, sprite.attackRect);
    }

    private boolean isAlive() {
        return !isBlocked(this);
    }

    /**
     * Actors with an order running count as holding a command.
     */
    boolean isHoldingCommand() {
        return currentOrder != null;
    }

    private void detachAura() {
        auraEffect = null;
    }

    /**
     * applyVelocity's hook after the unscaled step; this code moves sprites apart only through
     * pushAwayFromNeighbour and stepMove, which callers run themselves.
     */
    private void resolveCollisions() {
    }

    /**
     * Phase 2 of the lift: held aloft.
     */
    final boolean isHolding() {
        return attackCounter == 2;
    }

    /**
     * A hidden drop (flag 0x40000, skipped by draw and isBlocked) is shown where it was moved.
     */
    private void appear() {
        clearFlag(0x40000);
    }

    private void setDelay(int delay) {
        params[9] = delay;
    }

    /**
     * A kind-17 container is one whose sprite type is not an item type (isCarryingResource and
     * isHarvesting cover the others); it is opened once resetToIdle has moved it past state 1.
     */
    private boolean isContainer() {
        return kind == 17 && !isCarryingResource() && !isHarvesting();
    }

    private boolean isOpened() {
        return state != 1;
    }

    private boolean isHittable() {
        return kind == 17 && isHarvesting();
    }

    /**
     * A kind-26 gate is immune while lowered or moving between its positions.
     */
    private boolean isImmune() {
        return state != 1;
    }

    private void pushAway() {
        startPursuit(Game.angleOf(posX - player.posX, posY - player.posY));
    }

    /**
     * A shot that carries a projectile of its own (kind 11 keeps it in target).
     */
    private boolean hasAnyTarget() {
        return target != null;
    }

    /**
     * Called when a kind-33 boss enters its second phase (params[30] = 1); nothing in this code
     * listens for it.
     */
    private void notifyBossPhase() {
    }

    private boolean isGuarding() {
        return kind == 4 && testBits(params[6], 1);
    }

    private boolean isAttached() {
        return nextActor != null;
    }

    private void refreshChain() {
        updateAnimation(2);
    }

    private boolean isTriggered() {
        return !hasFlag(536870912);
    }

    private void clearFlags() {
        flags = 0;
    }

    /**
     * Ends a command trigger: its prompt child goes and the trigger waits in state 1, or in
     * state 0 to run again.
     */
    private void endCommand(boolean again) {
        releaseChild();
        setState(again ? 0 : 1);
    }

    private void triggerSwitch(int id) {
        Sprite sprite;
        if ((sprite = Game.findSprite(id)) != null) {
            sprite.tryToggle(false);
        }
    }

    /**
     * The camera jumped back by a whole screen; the screen position is taken again.
     */
    void onViewMoved() {
        updateScreenPosition();
    }

    /**
     * Forgets the last pointer target, so the pointer is aimed again at the next target.
     */
    static void resetPointer() {
        Game.lastTarget = null;
    }

    /**
     * Removes the player's pointer line.
     */
    static void clearPointer() {
        player.clearPointerLine();
    }

    /**
     * Ends the running timed triggers early.
     */
    static void stopTimer() {
        Game.cancelled = true;
    }

    static void resetCounter() {
        Game.collectedCount = 0;
    }

    /**
     * A screen flash in the colour (r, g, b). The layer and mode the callers pass do not change
     * the full-screen flash.
     */
    static void flash(int r, int g, int b, int level, int mode) {
        Game.doScreenFlash(r << 16 | g << 8 | b, 4, 2);
    }

    /**
     * The player starts pulling this sprite: it becomes the player's mount until release.
     */
    final void onPress() {
        player.mount = this;
    }

    final void release() {
        if (player.mount == this) {
            player.mount = null;
        }
    }

    /**
     * A kept target stays a candidate only while it still carries the candidate flag 64.
     */
    final boolean isMovable() {
        return hasFlag(64);
    }

    /**
     * Action 215 selects this sprite. No kind in this build reacts to it.
     */
    final void onSelect() {
    }

    /**
     * Action 212 on a kind other than 29, 31 and a full 17. No kind in this build reacts to it.
     */
    final void onSpecialC() {
    }

    /**
     * A ride's pose follows its speed tier in params[3] (0, 1, 2): upper from tier 1, fast from
     * tier 2.
     */
    final boolean isUpper() {
        return params[3] >= 1;
    }

    final boolean isFastUpper() {
        return params[3] == 2;
    }

    /**
     * The potions act on the player. Each returns false, and changes nothing, when there is
     * nothing to restore.
     */
    final boolean tryHeal() {
        if (player.getHealth() >= player.maxStamina()) {
            return false;
        }
        player.addStamina(player.maxStamina());
        return true;
    }

    final boolean tryRestoreMana() {
        if (player.energy >= player.maxEnergy()) {
            return false;
        }
        player.addEnergy(player.maxEnergy());
        return true;
    }

    /**
     * Clears the poison bit (2) of params[6].
     */
    final boolean tryCure() {
        if (!isPoisoned()) {
            return false;
        }
        params[6] &= ~2;
        return true;
    }
}
