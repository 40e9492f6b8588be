/**
 * Plays one animation of a sheet at a screen position: the current animation, its current aframe
 * and the time spent in it, how many times it plays (-1 or 0 = forever), plus this player's own
 * tint, effect and transform.
 *
 * The static half is the layer camera. There is one camera, Game.cameraX/cameraY (world pixels
 * of the view's top-left corner): cameraX(layer)/cameraY(layer) read it and moveView(layer, x, y)
 * writes it. Every layer shares it.
 */
final class Animation {
    Font font;
    int x;
    int y;
    /** Bit 0 mirrors x, bit 1 mirrors y. */
    int transform;
    private int anim = -1;
    private int aframe;
    private int time;
    private int loops;
    private int played;
    private boolean done;
    private int tint = -1;
    private int effect;

    Animation(Font sheet, int x, int y) {
        this.font = sheet;
        this.x = x;
        this.y = y;
    }

    /** Binds another sheet; the caller plays an animation on it next. */
    void setSheet(Font sheet) {
        this.font = sheet;
    }

    /**
     * Plays an animation loops times (-1 or 0: forever). Asking again for the animation that is
     * already set does not restart it; -1 plays nothing. An id the sheet does not have is kept (so
     * callers can see it is out of range) and shows nothing.
     */
    void play(int anim, int loops) {
        if (anim == this.anim) {
            return;
        }
        this.anim = anim;
        this.loops = loops;
        aframe = 0;
        time = 0;
        played = 0;
        done = false;
    }

    /** Jumps to an aframe of the current animation. */
    void setFrame(int aframe) {
        this.aframe = aframe;
        time = 0;
        done = false;
    }

    /** Moves time on by dt milliseconds. */
    void update(int dt) {
        int count = frameCount();
        if (count == 0 || done) {
            return;
        }
        time += dt;
        while (!done) {
            int d = font.frameDuration(anim, aframe);
            if (time < d) {
                break;
            }
            time -= d;
            aframe++;
            if (aframe >= count) {
                played++;
                if (loops > 0 && played >= loops) {
                    aframe = count - 1;
                    done = true;
                } else {
                    aframe = 0;
                }
            }
        }
    }

    /** Draws the current aframe at the position onto Game.graphics. */
    void render() {
        if (frameCount() == 0 || aframe >= frameCount()) {
            return;
        }
        font.drawFrame(Game.graphics, anim, aframe, x, y, transform);
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** The current animation id, -1 when none. */
    int currentAnimation() {
        return anim;
    }

    int currentFrame() {
        return aframe;
    }

    /** Aframes in the current animation. */
    int frameCount() {
        return font == null ? 0 : font.frameCount(anim);
    }

    /** Aframes still to show; 0 once a finite play has ended. */
    int framesLeft() {
        return done ? 0 : frameCount() - aframe;
    }

    boolean isDone() {
        return done;
    }

    /** The sheet frame the current aframe shows. */
    int getFrameData() {
        return font.frameIndex(anim, aframe);
    }

    /** -1 clears the tint; the blank placeholder art draws the same with any tint. */
    void setTint(int tint) {
        this.tint = tint;
    }

    void setEffect(int effect) {
        this.effect = effect;
    }

    int getEffect() {
        return effect;
    }

    // ---- the layer camera ----

    static int cameraX(int layer) {
        return Game.cameraX;
    }

    static int cameraY(int layer) {
        return Game.cameraY;
    }

    static void moveView(int layer, int x, int y) {
        Game.cameraX = x;
        Game.cameraY = y;
    }

    /** Rebuilds a layer's cached view; the blank placeholder layers cache nothing. */
    static void refresh(int layer) {
    }

    /** Draws a sheet frame at a world position (pixels), through the camera. */
    static void drawFrame(int mode, Font sheet, int frame, int worldX, int worldY, int transform) {
        sheet.drawFrame(Game.graphics, frame, worldX - cameraX(2), worldY - cameraY(2), transform);
    }

    /**
     * Unpacks a resource in place with a key. The resource it is called on stays hidden: this is
     * deliberately not a working decoder and leaves the bytes as they are.
     */
    static void decode(byte[] data, Object key, int id, boolean flag) {
    }
}
