/*
 * Renders one game actor per frame: it skips flagged sprites, advances the animation by the frame
 * delta, calls paint, then branches on kind to draw the sprite with that kind's palette, tint,
 * font mode, offsets, overlays and health bar. Most branches set temporary look changes just
 * before updateView and undo them right after, because the Animation and its font may be shared
 * state. Several static fields (player, focus) link sprites to each other, and the player's own
 * fields decide placement, overlap events and mount handling. After the switch, in scene type 14,
 * the aura cell is queued into Game.cells each frame.
 */
import javax.microedition.lcdui.Graphics;

// 游戏的活动单元基类
class Sprite {

    /**
     * Compared in draw to skip or alter drawing; for example states 5, 9 and 15 hide the kind-4
     * health bar, and state 18 adds the route marker for kind 5.
     */
    int state = 0;
    /**
     * Shared by every sprite: kind 3 reads its screen position, kind 4 tests its attackRect, and
     * kinds 31 and 150 compare against its mount, owner and overlay fields.
     */
    static PlayerUnit player;
    static Sprite activeUnit;
    Sprite left;
    Sprite nextActor;
    /**
     * Kind 9 stores its lazily made link projectile here, so the link is built only once; kinds
     * 99, 152 and 153 with params[0] == 45 read it as the sprite whose pose they copy.
     */
    Sprite target;
    /**
     * Made on first draw by kind 20 and then moved to one unit below this sprite on every draw.
     */
    Sprite companion;
    private Sprite mount;
    /**
     * One instance for the whole class: created by the first kind-21 draw, then re-aimed by every
     * later kind-21 draw, so with several such sprites the last one drawn wins.
     */
    static Sprite focus;
    /**
     * Only used by kind 5 in state 18: its x/y, turned into screen coordinates, place the timer
     * marker, and Game.timeToReach to it picks the marker frame.
     */
    Waypoint route;

    int kind;
    int posX;
    int posY;
    private int velX;
    int accelY;
    private int velY;
    int posZ;
    int screenX;
    int screenY;
    int flags;
    /**
     * Per-kind parameter slots: the same index means different things for different kinds (for
     * example params[4] is a tint for kind 1 but the current fade alpha for kind 154), so read
     * each index with the kind in mind.
     */
    int[] params;
    /**
     * Four values, each passed through Game.scale and then to Game.setClip after drawing kinds 1,
     * 4, 7, 20, 23 and 32; these kinds need it to be non-null.
     */
    int[] bounds = null;
    // 瞄准目标范围
    int[] attackRect = null;
    static int[][][][] animData;
    int[] hitRect = null;
    int layer;
    Animation animation;
    /**
     * Stays -1 unless assigned; kind 9 compares it to params[11] to find the end of a link chain,
     * and kinds 99/152/153 skip drawing when it is 5003 or 5004.
     */
    int actorId = -1;
    private int[] extraData = null;
    Action action;
    /**
     * Queued into Game.cells on each draw in scene type 14, and cleared once isAlive reports
     * false.
     */
    Cell auraEffect;
    Order currentOrder;
    Order nextOrder;
    Animation shadowSprite;
    /**
     * Drawn at the same screen point right after the main animation; kind 24 only tints and
     * renders it, while kind 28 also advances it by the unscaled Game.frameDelta.
     */
    Animation effectAnimation;
    public Sprite owner;
    /**
     * Passed to drawHealthBar; kinds 4 and 28 also need it above zero before they trigger or show
     * a bar.
     */
    int level = 0;
    /**
     * Advanced once per draw, after the sprite itself, by kinds 32 and 33.
     */
    Emitter emitter;
    private Sprite[] children;
    private int animTick;
    private int lastState = -1;
    /**
     * Flat x,y pairs: point n is at waypoints[2n] and waypoints[2n+1], so the point count is
     * length / 2.
     */
    int[] waypoints;
    private static boolean dirty2 = false;

    public void draw(Graphics graphics) {
        // Hidden sprites leave here, before the animation advances, so they stay frozen on their
        // current frame until the flag clears.
        if (hasFlag(294912)) {
            return;
        }
        // 用于修正播放的速度,以游戏帧为基准
        int baseTicks = Game.frameDelta;
        // Integer division: a frameDelta of 50 with a speed factor of 3 advances by 16, so the
        // remainder is lost each frame.
        if (Game.isFastMode()) {
            baseTicks /= Game.getSpeedFactor();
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
            // 沿路径点绘制连线,并在每段中点绘制标记
            Sprite traget = this;
            Game.graphics.setColor(traget.params[4]);
            // The loop starts at j = 1 because each pass draws the segment that ends at point j;
            // with 3 points (length 6) pass 1 draws p0-p1 and pass 2 draws p1-p2 plus the chord
            // p0-p2.
            for (int j = 1; j < traget.waypoints.length / 2; j++) {
                // Shift binds looser than subtraction, so j - 1 << 1 is (j - 1) * 2, the x index
                // of point j - 1.
                Game.drawLine(traget.waypoints[j - 1 << 1], traget.waypoints[(j - 1 << 1) + 1], traget.waypoints[j << 1], traget.waypoints[(j << 1) + 1]);
                if (j > 1) {
                    Game.drawLine(traget.waypoints[j - 2 << 1], traget.waypoints[(j - 2 << 1) + 1], traget.waypoints[j << 1], traget.waypoints[(j << 1) + 1]);
                }
                // Marker module 25 is used when this path belongs to the player's owner or
                // overlay, and module 3 for any other path; it sits at the average of the two
                // segment ends.
                if (traget != Sprite.player.owner && traget != Sprite.player.overlay) {
                    Game.frames[10].drawModule(Game.graphics, 3, (traget.waypoints[j - 1 << 1] + traget.waypoints[j << 1]) / 2,
                            (traget.waypoints[(j - 1 << 1) + 1] + traget.waypoints[(j << 1) + 1]) / 2, 0);
                } else {
                    Game.frames[10].drawModule(Game.graphics, 25, (traget.waypoints[j - 1 << 1] + traget.waypoints[j << 1]) / 2,
                            (traget.waypoints[(j - 1 << 1) + 1] + traget.waypoints[(j << 1) + 1]) / 2, 0);
                }
            }
            return;
        }

        // Every case below positions its animation from screenX/screenY, so they must be refreshed
        // before the switch; some cases then overwrite them for this frame only.
        updateScreenPosition();

        // Drawing overlay2 before this sprite's own animation puts it beneath the mount.
        if (this == player.mount && player.mount != null) {
            player.overlay2.draw(graphics);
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
                if (Game.sceneType == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                // On level 15 these three actor ids are always drawn in mode 6, overriding the
                // mode picked above.
                if (Game.levelIndex == 15 && (actorId == 77 || actorId == 79 || actorId == 930)) {
                    oldMode = animation.font.getMode();
                    animation.font.setMode(6);
                    updateView();
                    animation.font.setMode(oldMode);
                } else {
                    updateView();
                }
                // Undoes the tint, palette and mode before the next sprite uses the animation,
                // then restores the clip from bounds.
                animation.setTint(-1);
                animation.font.setPalette(-1);
                animation.font.setMode(oldMode);
                Game.setClip(graphics, Game.scale(bounds[0]), Game.scale(bounds[1]), Game.scale(bounds[2]), Game.scale(bounds[3]));
                break;
            }
            case 3:
                // 按对齐标志贴靠屏幕边缘
                if (hasBits(params[10], 1)) {
                    this.screenX = 10;
                } else if (hasBits(params[10], 4)) {
                    this.screenX = 790;
                }
                if (hasBits(params[10], 2)) {
                    this.screenY = 120;
                } else if (hasBits(params[10], 8)) {
                    this.screenY = 360;
                }
                // With params[7] == 4 the sprite follows the player 80 units above, unless flag 32
                // is set, which removes it and returns at once.
                if (params[7] == 4) {
                    if (hasFlag(32)) {
                        remove();
                        return;
                    }
                    this.screenX = Sprite.player.screenX;
                    this.screenY = Sprite.player.screenY - 80;
                }
                animation.setPosition(this.screenX, this.screenY);
                // Only level 8 and only these three animation ids get the +10, +45 nudge; every
                // other level keeps the position set just above.
                if (Game.levelIndex != 1 && Game.levelIndex != 9) {
                    if ((animation.getAnimId() == 64 || animation.getAnimId() == 9 || animation.getAnimId() == 94) && Game.levelIndex == 8) {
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
                if (level > 0 && isTriggered()) {
                    setFlag(536870912);
                    changeAction(0);
                    if (Game.intersects(attackRect, Sprite.player.attackRect)) {
                        Sprite.player.onEvent(100, this);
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
                if (this.state == 13 && (params[9] > 0 || hasBits(params[10], 1))) {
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
                } else if (hasBits(params[6], 16) && animation.getEffect() != 1) {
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
                if (!((animation.getAnimId() >= 163 && animation.getAnimId() < 171) || (animation.getAnimId() >= 171 && animation.getAnimId() < 179) || (animation.getAnimId() == 234))) {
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
                } else if (hasBits(params[6], 16)) {
                    animation.setEffect(3);
                } else {
                    animation.setEffect(0);
                }
                Game.setClip(graphics, Game.scale(bounds[0]), Game.scale(bounds[1]), Game.scale(bounds[2]), Game.scale(bounds[3]));
                // && binds tighter than ||, so the bar is hidden when (frozen and params[5] <=
                // 500) or the state is 15, 9 or 5.
                if (isFrozen() && params[5] <= 500 || this.state == 15 || this.state == 9 || this.state == 5) {
                    break;
                }
                drawHealthBar(graphics, level, params[5], this.screenX, this.screenY - 40);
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
                            Game.frames[38].drawFrame(graphics, 5, getClampedFrame() % Game.frames[38].getFrameCount(5), this.screenX, this.screenY - 75, 0);
                            break;
                        case 48:
                            Game.frames[38].drawFrame(graphics, 5, getClampedFrame() % Game.frames[38].getFrameCount(5), this.screenX, this.screenY - 25, 0);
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
                        fx = Game.toScreenX(route.x);
                        fy = Game.toScreenY(route.y);
                    }
                    int frameIndex;
                    // One marker frame per 60 units of time, capped at 3: timeLeft 150 gives frame
                    // 2, and 400 gives 6, which is capped to 3.
                    if ((frameIndex = timeLeft / 60) > 3) {
                        frameIndex = 3;
                    }
                    // 绘制路点标尺
                    Game.frames[4].drawModule(graphics, frameIndex + 0, fx, fy, 0);
                    Game.frames[2].drawFrame(graphics, 75, Game.tick % Game.frames[2].getFrameCount(75), fx, fy, 0);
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
                    Animation.drawFrame(Game.levelModes[Game.levelIndex] == 2 ? 2 : 0, animation.font, animation.getFrameData(), Game.scale(posX), Game.scale(posY),
                            animation.transform ^ animation.font.getFrameFlags(animation.getAnimId(), animation.getFrameIndex()));
                    break;
                }
                if (Game.sceneType == 20) {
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
                if (Game.sceneType == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                animation.font.setMode(oldMode);
                Game.setClip(graphics, Game.scale(bounds[0]), Game.scale(bounds[1]), Game.scale(bounds[2]), Game.scale(bounds[3]));
                break;
            }
            case 9:
                // State 7 together with bit 1 of params[10] skips drawing.
                if (this.state == 7 && hasBits(params[10], 1)) {
                    break;
                }
                // params[11] holds the id of the next sprite in a chain and params[12] the id of
                // the link's far end; the chain is only walked while no link projectile exists
                // yet.
                if (params[11] > 0 && params[12] > 0 && target == null) {
                    // 沿链接查找,直到回到一个链接自身的角色
                    Sprite link = this;
                    boolean looped = false;
                    while (true) {
                        // A sprite whose params[11] is its own actorId ends the chain; following A
                        // -> B where B points at itself sets looped to true.
                        if (link.actorId == link.params[11]) {
                            looped = true;
                        } else if ((link = Game.findActor(link.params[11])) != null && link.kind == kind && link.params[12] > 0) {
                            continue;
                        }
                        if (looped) {
                            Sprite linkTarget;
                            if ((linkTarget = Game.findActor(params[12])) == null) {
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
                    Animation.drawFrame(Game.levelModes[Game.levelIndex] == 2 ? 2 : 0, animation.font, animation.getFrameData(), Game.scale(posX), Game.scale(posY),
                            animation.transform ^ animation.font.getFrameFlags(animation.getAnimId(), animation.getFrameIndex()));
                    break;
                }
                if (Game.sceneType == 20) {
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
                if (currentOrder != null && (currentOrder.id == 217 & params[10] < currentOrder.getParam(6)) && params[5] != 1) {
                    Game.frames[2].drawFrame(graphics, 77, getClampedFrame() % Game.frames[2].getFrameCount(77), this.screenX, this.screenY, 0);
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
                if (Game.sceneType == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                // Only kind 26 draws the frames[38] overlay, 90 units up, and only when the
                // animation id leaves remainder 1 when divided by 4.
                if (kind == 26 && getCurrentAnimId() % 4 == 1) {
                    Game.frames[38].drawFrame(graphics, 5, getClampedFrame() % Game.frames[38].getFrameCount(5), this.screenX, this.screenY - 90, 0);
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
                if (Game.sceneType == 20) {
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
                if (this.companion == null) {
                    this.companion = createProjectile(posX, posY, 18, -1, 184, this.layer, -1);
                    this.companion.flags = this.flags;
                }
                this.companion.params[3] = this.params[2];
                this.companion.posX = this.posX;
                // posY + 1 places the companion just below this sprite in world y.
                this.companion.posY = this.posY + 1;
                this.companion.layer = this.layer;
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                Game.setClip(graphics, Game.scale(bounds[0]), Game.scale(bounds[1]), Game.scale(bounds[2]), Game.scale(bounds[3]));
                // The health bar uses params[12] and sits 90 units up; states 8, 5 and 6 hide it.
                if (this.state != 8 && this.state != 5 && this.state != 6) {
                    drawHealthBar(graphics, level, params[12], this.screenX, this.screenY - 90);
                }
                break;
            case 21: {
                int[] saveColor2 = null;
                int[] saveColor3 = null;
                // When params[17] % 3 is not zero, palettes 0 and 1 both point to palette 2 during
                // the draw: params[17] = 4 gives remainder 1 and swaps, while 3 gives 0 and does
                // not.
                if (params[17] > 0 && params[17] % 3 > 0) {
                    // 暂时用第三套调色板替换前两套
                    saveColor2 = animation.font.palettes[0];
                    saveColor3 = animation.font.palettes[1];
                    animation.font.palettes[0] = animation.font.palettes[2];
                    animation.font.palettes[1] = animation.font.palettes[2];
                }
                if (params[2] > 0 && params[2] != 100) {
                    animation.setTint(params[2]);
                }
                // Scene type 20 shifts kind 21 by +145 in x only, unlike the +166, +10 used by
                // other kinds.
                if (Game.sceneType == 20) {
                    animation.setPosition(this.screenX + 145, this.screenY);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                // The original palette arrays are put back so later sprites sharing this font see
                // them unchanged.
                if (saveColor2 != null) {
                    animation.font.palettes[0] = saveColor2;
                }
                if (saveColor3 != null) {
                    animation.font.palettes[1] = saveColor3;
                }
                // Created at one layer above the player, then moved to this sprite's world
                // position on every draw.
                if (focus == null) {
                    focus = createProjectile(posX, posY, 45, -1, 0, Sprite.player.layer + 1, -1);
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
                Game.setClip(graphics, Game.scale(bounds[0]), Game.scale(bounds[1]), Game.scale(bounds[2]), Game.scale(bounds[3]));
                break;
            }
            case 24:
                // The same tint goes to effectAnimation so both layers match, and both are reset
                // to -1 after drawing.
                if (params[4] > 0 && params[4] != 100) {
                    animation.setTint(params[4]);
                    if (effectAnimation != null) {
                        effectAnimation.setTint(params[4]);
                    }
                }
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                animation.setTint(-1);
                if (effectAnimation != null) {
                    effectAnimation.setPosition(this.screenX, this.screenY);
                    effectAnimation.render();
                    effectAnimation.setTint(-1);
                }
                break;
            case 28:
                animation.setPosition(this.screenX, this.screenY);
                updateView();
                if (effectAnimation != null) {
                    effectAnimation.update(Game.frameDelta);
                    effectAnimation.setPosition(this.screenX, this.screenY);
                    effectAnimation.render();
                }
                // Bit 2 of params[5] turns on the bar, which shows params[1] 60 units up.
                if (level > 0 && hasBits(params[5], 2)) {
                    drawHealthBar(graphics, level, params[1], this.screenX, this.screenY - 60);
                }
                break;
            case 31:
                // Once inactive, the sprite stops being the player's mount and gets flag 64, but
                // it is still drawn this frame.
                if (!isActive()) {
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
                if (Game.sceneType == 20) {
                    animation.setPosition(this.screenX + 166, this.screenY + 10);
                } else {
                    animation.setPosition(this.screenX, this.screenY);
                }
                updateView();
                animation.setTint(-1);
                animation.font.setPalette(-1);
                // The health bar shows params[6] 65 units up; states 6, 2 and 3 hide it.
                if (this.state != 6 && this.state != 2 && this.state != 2 && this.state != 3) {
                    drawHealthBar(graphics, level, params[6], this.screenX, this.screenY - 65);
                }
                if (emitter != null) {
                    emitter.update();
                }
                Game.setClip(graphics, Game.scale(bounds[0]), Game.scale(bounds[1]), Game.scale(bounds[2]), Game.scale(bounds[3]));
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
                if (Game.sceneType == 20) {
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
                int[] swapColors = null;
                int[] swapColors2 = null;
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
                    // 复制目标角色的位置和动画
                    if (params[0] == 45 && target != null) {
                        // Returning here also skips the aura handling at the end of draw.
                        if (!Game.isOnStage(target)) {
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
                            swapColors = animation.font.palettes[0];
                            swapColors2 = animation.font.palettes[1];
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
                    if (swapColors != null) {
                        animation.font.palettes[0] = swapColors;
                    }
                    if (swapColors2 != null) {
                        animation.font.palettes[1] = swapColors2;
                    }
                }
                break;
            }
            case 154:
                // 全屏渐变遮罩: params[4] 逐步逼近 params[5]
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
                        remove();
                        break;
                    }
                    // At full alpha the area is filled with solid black, not params[7]; on level
                    // 11 nothing is painted, but the fade still moves.
                    if (params[4] == 255) {
                        if (Game.levelIndex != 11) {
                            graphics.setColor(0);
                            Game.fillRect(0, 0, 800, 480);
                        }
                        break;
                    }
                    if (Game.levelIndex != 11) {
                        // params[4] becomes the top byte of an ARGB value over params[7], so it
                        // must stay within 0 to 255.
                        Game.setArgbColor(params[4] << 24 | params[7]);
                        Game.fillAlpha(graphics, 0, 0, 800, 480);
                    }
                }
                break;
            default:
                break;
        }

        // The cell is queued on every draw in scene type 14, even when flag 32 is clear, but it is
        // advanced and checked for expiry only while flag 32 is set.
        if (auraEffect != null && Game.sceneType == 14) {
            Game.cells[Game.cellCount++] = auraEffect;
            if (hasFlag(32)) {
                auraEffect.update();
                if (!auraEffect.isAlive()) {
                    auraEffect = null;
                }
            }
        }
    }
}
