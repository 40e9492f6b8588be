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

    public final void faceTarget(int i, int j) {
        // counter takes the angle from this sprite to the point, on a circle that the rest of the
        // class treats as 256 units.
        counter = Game.angleOf(i - posX, j - posY);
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
    private void setDirectionFromAngle(int i) {
        direction = (i + 16) / 32;
        if (direction != 0)
            direction = 8 - direction;
    }

    public final boolean isFarFromRange(Sprite sprite) {
        // Returns true when the bearing to the other sprite is within 16 units of counter on
        // either side. The j > 240 test covers wrap-around. For example, counter 250 and a bearing
        // of 5 give j = 245, which counts as within.
        int i = Game.angleOf(sprite.posX - posX, sprite.posY - posY);
        int j = Game.abs(i - counter);
        if ((j < 16 || j > 240) == false)
            return false;
        else
            return true;
    }

    public final boolean isOutsideWideRange(Sprite sprite) {
        // Same test as isFarFromRange, with a 64-unit half-width, which is a quarter circle on
        // each side. Counter 0 and a bearing of 200 give j = 200 > 192, so the result is true.
        int i = Game.angleOf(sprite.posX - posX, sprite.posY - posY);
        int j = Game.abs(i - counter);
        if ((j < 64 || j > 192) == false)
            return false;
        else
            return true;
    }

    /**
     * Inverse of faceTarget's mapping. Direction 2 mirrors to 6 and gives counter 192, and
     * faceTarget turns 192 back into (208/32) = 6, mirrored to 2.
     */
    public final void setAngleFromDirection(int i) {
        int j = i;
        if (j != 0)
            j = 8 - j;
        counter = j << 5;
    }

    static int angleToDirection(int angle) {
        // Java's % keeps the sign, so a negative angle leaves a negative sector that matches no
        // case and returns -1.
        angle %= 256;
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

    public final void setDirection(int i) {
        // Can store -1 in direction when given a negative angle.
        direction = angleToDirection(i);
    }

    /**
     * Coordinates are fixed-point world units. >> 8 gives pixels, and / 30 gives 30-pixel tiles.
     * The walk takes as many equal steps as the tile span along the longer axis. For example,
     * start tile x 0 and end tile x 3 on the same row give 4 steps of dx / 4 each. The start tile
     * is never tested. Each stepped tile is tested, including the end tile, and the loop exits
     * once the dominant-axis tile equals the end tile. If the start and end share that tile, the
     * result is true at once. useTile chooses canPassTile over isTileWalkable.
     */
    public final boolean isPathClear(boolean useTile, int x1, int y1, int x2, int y2) {
        int curX = x1;
        int curY = y1;
        int startTileX = ((curX >> 8) / 30);
        int startTileY = ((curY >> 8) / 30);
        int curTileX = startTileX;
        int curTileY = startTileY;
        int endTileX = ((x2 >> 8) / 30);
        int endTileY = ((y2 >> 8) / 30);
        int dx = x2 - x1;
        int dy = y2 - y1;
        int l = (Game.abs(endTileX - startTileX)) + 1;
        int i1 = (Game.abs(endTileY - startTileY)) + 1;
        boolean flag = l >= i1;
        int steps = flag ? l : i1;
        int stepX = dx / steps;
        int stepY = dy / steps;
        do {
            if (flag ? curTileX == endTileX : curTileY == endTileY)
                break;
            curX += stepX;
            curY += stepY;
            curTileX = ((curX >> 8) / 30);
            curTileY = ((curY >> 8) / 30);
            boolean clear;
            if (useTile)
                clear = canPassTile(curTileX, curTileY);
            else
                clear = isTileWalkable(curTileX, curTileY);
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
        // magnitude PlayerUnit.isInChargeState along one axis, with all other motion zeroed. 5
        // pushes toward negative y, 6 toward positive y, 7 toward negative x and 8 toward positive
        // x. Other values only record the destination and change state.
        if (Game.rectsOverlap(player.attackRect, bounds)) {
            switch (params[0]) {
                case 5:
                    player.direction = 2;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velY -= PlayerUnit.isInChargeState;
                    player.accelY = 0;
                    break;

                case 6:
                    player.direction = 6;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velY += PlayerUnit.isInChargeState;
                    player.accelY = 0;
                    break;

                case 7:
                    player.direction = 4;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velX -= PlayerUnit.isInChargeState;
                    player.accelY = 0;
                    break;

                case 8:
                    player.direction = 0;
                    player.velX = 0;
                    player.accelX = 0;
                    player.velY = 0;
                    player.velX += PlayerUnit.isInChargeState;
                    player.accelY = 0;
                    break;
            }
            ((Sprite) player).lastState = params[1];
            player.changeState(10);
        } else if (player.isInState(10) && player.isAnimationFinished()) {
            Game.beginTransition();
            player.velX = 0;
            player.accelX = 0;
            player.velY = 0;
            player.accelY = 0;
            player.changeState(1);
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
                Game.activeCell.begin(null, Game.stages[1], false, params[1], params[1], 0);
            }
        }
    }

    /**
     * Acceleration is added to velocity, then velocity to position. For example, unscaled with
     * accelX 4 and velX 10, velX becomes 14 and posX grows by 14. With a scale factor of 2, velX
     * grows by 2 and posX by velX / 2 each. Only the unscaled path resolves collisions.
     */
    final void applyVelocity() {
        if (Game.isScaled()) {
            velX += accelX / Game.scaleFactor();
            velY += accelY / Game.scaleFactor();
            posX += velX / Game.scaleFactor();
            posY += velY / Game.scaleFactor();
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
     * with dx = 256 and acceleration 0, posX moves exactly one pixel.
     */
    private void moveBy(int acceleration, int velocity, int dx, int dy) {
        if (Game.isScaled()) {
            int newVelX = dx + acceleration / Game.scaleFactor();
            int newVelY = dy + velocity / Game.scaleFactor();
            int newPosX = posX + newVelX / Game.scaleFactor();
            int newPosY = posY + newVelY / Game.scaleFactor();
            posX = newPosX;
            posY = newPosY;
        } else {
            int newVelX = dx + acceleration;
            int newVelY = dy + velocity;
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
            Sprite sprite = this;
            if (zoom > 0 && zoom != 100) {
                sprite.screenX = 400 - ((400 - sprite.screenX) * zoom) / 100;
                sprite.screenY = 240 - ((240 - sprite.screenY) * zoom) / 100;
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
                walkTarget.animation = new Animation(Game.animationData[10], 0, 0);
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
        if (animation != null && animation.data != null && kind != 3 && kind != 14) {
            // An out-of-range clip index resets the sprite to clip 0 with mode 1 and skips the
            // rectangle update for this call.
            if (animation.currentAnimation() >= animation.data.animationCount()) {
                new StringBuffer().append("Wrong Anim(type,uniID,Anim):").append(kind).append(",").append(actorId).append(",").append(getCurrentAnimId());
                setAnimation(0, 1);
                return;
            }
            // offset of the current frame, mirrored along with the sprite
            if (getCurrentAnimId() >= 0 && getClampedFrame() >= 0) {
                int frame = animation.data.frameStarts[getCurrentAnimId()] + getClampedFrame();
                // alpha and cooldown hold the frame's drawing offset in fixed point. fillFrameBox
                // adds them to frame boxes, so a mirrored sprite gets mirrored offsets.
                alpha = animation.data.frameOffsetX(frame) << 8;
                if ((flags & 1) != 0)
                    alpha = -alpha;
                cooldown = animation.data.frameOffsetY(frame) << 8;
                if ((flags & 2) != 0)
                    cooldown = -cooldown;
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
            int frameOffset = animation.data.frameIndex(animID, animFrame);
            switch (mode) {
            default:
                break;

            case 3:
                // The frame bounds come back in pixels relative to the sprite. The position is
                // added in pixels, then all four values are scaled back to fixed point as [left,
                // top, right, bottom].
                animation.data.getBounds(bounds, animID, animFrame, 0, 0, flags & 1);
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
                if (animation.data.boxCount(frameOffset) > 1)
                    fillFrameBox(animID, animFrame, 1, box, flags & 7);
                break;

            case 0:
                // The listed kinds always get an attack rectangle, even when the frame has no
                // boxes, because fillFrameBox gives them a fixed size.
                if (animation.data.boxCount(frameOffset) > 0 || kind == 1 || kind == 0 || kind == 4 || kind == 23 || kind == 32 || kind == 33)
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
                if (animation.data.boxCount(frameOffset) > 2)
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
            animation.data.getBox(animID, animFrame, clipId, outBox, flags & 7);
            outBox[0] += alpha >> 8;
            outBox[1] += cooldown >> 8;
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
        // targetId2 records the last play mode. A sprite last played with mode -1 that is asked to
        // play its current clip with another mode plays -1 with mode 1 first.
        for (Sprite sprite = this; ; sprite = sprite.neighbor) {
            if (sprite.targetId2 == -1 && j != -1) {
                if (i == sprite.getCurrentAnimId())
                    sprite.animation.play(-1, 1);
            }
            // For the active unit, params[30] == 1 selects the alternate clip set, offset by 128.
            if (sprite == activeUnit && sprite.params[30] == 1)
                sprite.animation.play(i + 128, j);
            else
                sprite.animation.play(i, j);
            sprite.targetId2 = j;
            // The loop continues only for the active unit with a neighbor, so at most the unit and
            // its neighbor are updated.
            if (sprite != activeUnit || sprite.neighbor == null)
                break;
            // the linked sprite plays the same animation in its default mode
            j = -1;
        }
    }

    final boolean isAnimationFinished() {
        // Finished either because a mode-1 clip reports completion, or because any valid clip has
        // no frames left.
        return (targetId2 == 1 && animation.isFinished()) || (animation.currentAnimation() >= 0 && animation.framesLeft() <= 0);
    }

    final int getCurrentAnimId() {
        if (animation == null || animation.data == null)
            return -1;
        else
            return animation.currentAnimation();
    }

    private int getFrameIndex() {
        if (animation == null || animation.data == null)
            return -1;
        else
            return animation.currentFrame();
    }

    private int getFrameCount() {
        if (animation == null || animation.data == null)
            return 0;
        else
            return animation.frameCount();
    }

    private int getClampedFrame() {
        int i = getFrameIndex();
        // Clamps to the last frame. An animation with zero frames yields -1, which updateAnimation
        // treats as no frame.
        if (i >= getFrameCount())
            return getFrameCount() - 1;
        else
            return i;
    }

    final void syncFlipFlags() {
        if (animation == null)
            return;
        // Copies only bit 0, the horizontal mirror, into the animation. Masking with -2 clears
        // just that bit.
        if ((flags & 1) != 0)
            animation.flags |= 1;
        else if ((flags & 1) == 0)
            animation.flags &= -2;
    }

    int state = 0;
    private int flags2 = 0;
    static PlayerUnit player;
    static Sprite activeUnit;
    Sprite left;
    Sprite nextActor;
    Sprite target;
    Sprite neighbor;
    private Sprite mount;
    static Sprite focus;
    static Sprite attackTarget;
    static Sprite fallbackTarget;
    static Sprite currentUnit;
    static Sprite player2;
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
    private int alpha;
    private int cooldown;
    private int cache[] = null;
    ScriptRunner effect;
    Cell auraEffect;
    Action currentOrder;
    Action animation2;
    Animation shadowSprite;
    Animation overlay2;
    public int targetId = -1;
    /**
     * The single sprite kept by createPlayerSprite, which is destroyed when the next one is made.
     */
    private static Sprite cachedSprite;
    public Sprite owner;
    int cooldown2 = 0;
    Attachment attachment;
    private int values[];
    private Sprite linkedSprites[];
    private int linkCount;
    /**
     * The last play mode passed to setAnimation. -1 also means no mode has been set yet.
     */
    int targetId2 = -1;
    private int lastState = -1;
    private boolean dirty = false;
    private int attackCounter;
    private int animStart = -1;
    private int animEnd = -1;
    private static int activeCount = 0;
    private static int frameStepTable[] = {1, 2, 3};
    private Point controller;
    private int waypoints[];
    private static boolean paused = false;
    private static boolean dirty2 = false;
    private static int defaultRadius = 15;
    private static int defaultLife = 15;
    private static int origin[] = {0, 0, 0};
    private static int historyIndex = 0;
    public static boolean debugDraw = true;
    private static boolean attackSoundPlayed = false;
    private int levelParam[];


}
