import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet: modules, frames built from module parts, animations made of timed frames (aframes),
 * palettes and collision boxes; the same class draws text. One sheet is shared by every
 * Animation that plays it, so the palette, render mode, variant and flags set here last for
 * every draw until a caller puts them back.
 *
 * The art is missing: every sheet is a blank placeholder built in code by placeholder(id), with
 * MODULES one-colour modules, FRAMES frames of one module each, ANIMS animations of AFRAMES timed
 * frames each, PALETTES palettes, in each frame an attack, a body and a damage box the size of its
 * module, and no attach points. Text draws with the MIDP system font in the colour of the
 * current palette.
 */
final class Font {
    static final int MODULES = 32;
    static final int FRAMES = 64;
    static final int ANIMS = 600;
    static final int AFRAMES = 2;
    static final int PALETTES = 10;
    /** Placeholder module size, and milliseconds each placeholder aframe lasts. */
    static final int MODULE_WIDTH = 30;
    static final int MODULE_HEIGHT = 40;
    static final int AFRAME_TIME = 100;
    /** Text colours of the palettes, by palette index (entry 0 of each palette). */
    private static final int[] TEXT_COLOURS = {0xFFFFFF, 0xD0D0D0, 0xFFFF60, 0xFFB040, 0xFFE080,
            0xFFFFFF, 0x80FF80, 0x80C0FF, 0xFF8080, 0xC0A0FF};
    /** Module colours of the placeholder sheets, by sheet id. */
    private static final int[] SHEET_COLOURS = {0x4060C0, 0xC06040, 0x40A060, 0xA040A0, 0xB0A030,
            0x30A0B0, 0x808080, 0xC04060};

    int[] moduleWidth;
    int[] moduleHeight;
    /** Module type; 5 marks an attach point. */
    int[] moduleType;
    /** Each frame is a list of parts, three ints each: module, x, y. */
    int[][] frameParts;
    /** Each frame's collision boxes, four ints each: x, y, width, height (0 attack, 1 body, 2 damage). */
    int[][] frameBoxes;
    /** First aframe of each animation; entry ANIMS is the aframe count. */
    int[] frameStarts;
    int[] aframeFrame;
    int[] aframeTime;
    int[] aframeOffsetX;
    int[] aframeOffsetY;
    int[] aframeFlags;
    /** Palettes are swapped and saved by reference; entry 0 is the text colour, 1 the module colour. */
    int[][] palettes;
    int palette;
    int mode;
    int variant = -1;
    int flags;
    byte[] shadowData;

    private final Hashtable images = new Hashtable();

    private static javax.microedition.lcdui.Font systemFont;
    private static int measuredWidth;
    private static int measuredHeight;

    /** A blank sheet of the placeholder shape, coloured by its id. */
    static Font placeholder(int id) {
        Font s = new Font();
        s.moduleWidth = new int[MODULES];
        s.moduleHeight = new int[MODULES];
        s.moduleType = new int[MODULES];
        for (int m = 0; m < MODULES; m++) {
            s.moduleWidth[m] = MODULE_WIDTH;
            s.moduleHeight[m] = MODULE_HEIGHT;
        }
        // each frame is one module, standing on the frame's origin
        s.frameParts = new int[FRAMES][];
        s.frameBoxes = new int[FRAMES][];
        for (int f = 0; f < FRAMES; f++) {
            s.frameParts[f] = new int[] {f % MODULES, -MODULE_WIDTH / 2, -MODULE_HEIGHT};
            s.frameBoxes[f] = new int[] {-MODULE_WIDTH / 2, -MODULE_HEIGHT, MODULE_WIDTH, MODULE_HEIGHT,
                    -MODULE_WIDTH / 2, -MODULE_HEIGHT, MODULE_WIDTH, MODULE_HEIGHT,
                    -MODULE_WIDTH / 2, -MODULE_HEIGHT, MODULE_WIDTH, MODULE_HEIGHT};
        }
        s.frameStarts = new int[ANIMS + 1];
        s.aframeFrame = new int[ANIMS * AFRAMES];
        s.aframeTime = new int[ANIMS * AFRAMES];
        s.aframeOffsetX = new int[ANIMS * AFRAMES];
        s.aframeOffsetY = new int[ANIMS * AFRAMES];
        s.aframeFlags = new int[ANIMS * AFRAMES];
        for (int a = 0; a <= ANIMS; a++) {
            s.frameStarts[a] = a * AFRAMES;
        }
        for (int af = 0; af < ANIMS * AFRAMES; af++) {
            s.aframeFrame[af] = (af / AFRAMES) % FRAMES;
            s.aframeTime[af] = AFRAME_TIME;
        }
        int base = SHEET_COLOURS[id % SHEET_COLOURS.length];
        s.palettes = new int[PALETTES][];
        for (int p = 0; p < PALETTES; p++) {
            // each palette a little lighter than the one before
            s.palettes[p] = new int[] {TEXT_COLOURS[p], blend(base, 0xFFFFFF, p * 6)};
        }
        return s;
    }

    /** c1 moved percent% of the way to c2, per channel. */
    private static int blend(int c1, int c2, int percent) {
        int out = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = c1 >> shift & 0xFF;
            int b = c2 >> shift & 0xFF;
            out |= (a + (b - a) * percent / 100) << shift;
        }
        return out;
    }

    // ---- palettes and draw state ----

    int getPalette() {
        return palette;
    }

    /** -1 selects the default palette 0. */
    void setPalette(int p) {
        palette = p;
    }

    int getPaletteCount() {
        return palettes.length;
    }

    void swapPalettes(int a, int b) {
        int[] t = palettes[a];
        palettes[a] = palettes[b];
        palettes[b] = t;
    }

    void copyPalette(int from, int to) {
        int[] p = new int[palettes[from].length];
        System.arraycopy(palettes[from], 0, p, 0, p.length);
        palettes[to] = p;
    }

    /** Moves palette p's text and/or module colour halfway to colour (a new array, as palettes are shared by reference). */
    void tintPalette(int p, int colour, boolean text, boolean art) {
        int[] q = new int[palettes[p].length];
        System.arraycopy(palettes[p], 0, q, 0, q.length);
        if (text) {
            q[0] = blend(q[0], colour, 50);
        }
        if (art) {
            q[1] = blend(q[1], colour, 50);
        }
        palettes[p] = q;
    }

    int getMode() {
        return mode;
    }

    /** The render mode; the blank placeholder art draws the same in every mode. */
    void setMode(int m) {
        mode = m;
    }

    void setVariant(int v) {
        variant = v;
    }

    private int[] currentPalette() {
        return palettes[palette < 0 || palette >= palettes.length ? 0 : palette];
    }

    // ---- modules, frames, animations ----

    int getPartType(int module) {
        return moduleType[module];
    }

    int getFrameCount() {
        return frameParts.length;
    }

    int[] getFrame(int frame) {
        return frameParts[frame];
    }

    int getPartCount(int frame) {
        return frameParts[frame].length / 3;
    }

    int getPartId(int frame, int part) {
        return frameParts[frame][part * 3];
    }

    int getPartX(int frame, int part) {
        return frameParts[frame][part * 3 + 1];
    }

    int getPartY(int frame, int part) {
        return frameParts[frame][part * 3 + 2];
    }

    int boxCount(int frame) {
        return frameBoxes[frame].length / 4;
    }

    int animationCount() {
        return frameStarts.length - 1;
    }

    /** Number of aframes in an animation; 0 for an id the sheet does not have. */
    int frameCount(int anim) {
        if (anim < 0 || anim >= animationCount()) {
            return 0;
        }
        return frameStarts[anim + 1] - frameStarts[anim];
    }

    /** The frame an aframe shows. */
    int frameIndex(int anim, int aframe) {
        return aframeFrame[frameStarts[anim] + aframe];
    }

    int frameDuration(int anim, int aframe) {
        return aframeTime[frameStarts[anim] + aframe];
    }

    /** Offsets by global aframe index (frameStarts[anim] + aframe). */
    int frameOffsetX(int aframe) {
        return aframeOffsetX[aframe];
    }

    int frameOffsetY(int aframe) {
        return aframeOffsetY[aframe];
    }

    int getFrameOffsetX(int anim, int aframe) {
        return aframeOffsetX[frameStarts[anim] + aframe];
    }

    int getFrameOffsetY(int anim, int aframe) {
        return aframeOffsetY[frameStarts[anim] + aframe];
    }

    /** Flip bits of an aframe: bit 0 mirrors x, bit 1 mirrors y. */
    int getFrameFlags(int anim, int aframe) {
        return aframeFlags[frameStarts[anim] + aframe];
    }

    int getFrameFlip(int anim, int aframe, int transform) {
        return getFrameFlags(anim, aframe) ^ transform;
    }

    /** The frame's bounding rectangle [left, top, right, bottom] at (x, y); flags bit 0 mirrors it. */
    void getBounds(int[] out, int anim, int aframe, int x, int y, int flags) {
        int frame = frameIndex(anim, aframe);
        int[] parts = frameParts[frame];
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int i = 0; i < parts.length; i += 3) {
            int l = parts[i + 1];
            int t = parts[i + 2];
            int r = l + moduleWidth[parts[i]];
            int b = t + moduleHeight[parts[i]];
            if (i == 0 || l < left) left = l;
            if (i == 0 || t < top) top = t;
            if (i == 0 || r > right) right = r;
            if (i == 0 || b > bottom) bottom = b;
        }
        if ((flags & 1) != 0) {
            int l = -right;
            right = -left;
            left = l;
        }
        out[0] = x + left;
        out[1] = y + top;
        out[2] = x + right;
        out[3] = y + bottom;
    }

    /** Collision box idx of an aframe as x, y, width, height; all 0 when the frame has no such box. */
    void getBox(int anim, int aframe, int idx, int[] out, int flags) {
        int[] boxes = frameBoxes[frameIndex(anim, aframe)];
        if (idx * 4 + 3 >= boxes.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        out[0] = boxes[idx * 4];
        out[1] = boxes[idx * 4 + 1];
        out[2] = boxes[idx * 4 + 2];
        out[3] = boxes[idx * 4 + 3];
        if ((flags & 1) != 0) {
            out[0] = -out[0] - out[2];
        }
        if ((flags & 2) != 0) {
            out[1] = -out[1] - out[3];
        }
    }

    int frameWidth(int frame) {
        int[] r = new int[4];
        frameRect(frame, r);
        return r[2] - r[0];
    }

    int frameHeight(int frame) {
        int[] r = new int[4];
        frameRect(frame, r);
        return r[3] - r[1];
    }

    private void frameRect(int frame, int[] r) {
        int[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 3) {
            int l = parts[i + 1];
            int t = parts[i + 2];
            if (i == 0 || l < r[0]) r[0] = l;
            if (i == 0 || t < r[1]) r[1] = t;
            if (i == 0 || l + moduleWidth[parts[i]] > r[2]) r[2] = l + moduleWidth[parts[i]];
            if (i == 0 || t + moduleHeight[parts[i]] > r[3]) r[3] = t + moduleHeight[parts[i]];
        }
    }

    /** Draws a module with its top-left corner at (x, y) in the current palette's colour. */
    void drawModule(Graphics g, int module, int x, int y, int flags) {
        int w = moduleWidth[module];
        int h = moduleHeight[module];
        Integer key = new Integer(currentPalette()[1]);
        Image image = (Image) images.get(key);
        if (image == null) {
            // the placeholder art: a plain one-colour image
            int[] rgb = new int[w * h];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = 0xFF000000 | key.intValue();
            }
            image = Image.createRGBImage(rgb, w, h, false);
            images.put(key, image);
        }
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a frame with its origin at (x, y); flags bit 0 mirrors x and bit 1 mirrors y. */
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int[] parts = frameParts[frame];
        for (int i = 0; i < parts.length; i += 3) {
            int m = parts[i];
            int px = parts[i + 1];
            int py = parts[i + 2];
            if ((flags & 1) != 0) {
                px = -px - moduleWidth[m];
            }
            if ((flags & 2) != 0) {
                py = -py - moduleHeight[m];
            }
            drawModule(g, m, x + px, y + py, flags);
        }
    }

    /** Draws aframe af of an animation at (x, y), with its offset and flip bits applied. */
    void drawFrame(Graphics g, int anim, int af, int x, int y, int flags) {
        int i = frameStarts[anim] + af;
        int f = flags ^ aframeFlags[i];
        int ox = (f & 1) != 0 ? -aframeOffsetX[i] : aframeOffsetX[i];
        int oy = (f & 2) != 0 ? -aframeOffsetY[i] : aframeOffsetY[i];
        drawFrame(g, aframeFrame[i], x + ox, y + oy, f);
    }

    // ---- text ----

    private static javax.microedition.lcdui.Font systemFont() {
        if (systemFont == null) {
            systemFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                    javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_MEDIUM);
        }
        return systemFont;
    }

    /** Height of a line of text. */
    static int getHeight() {
        return systemFont().getHeight();
    }

    int getLineHeight() {
        return getHeight();
    }

    int getLineGap() {
        return 2;
    }

    int getLinesHeight(int lines) {
        return lines * (getLineHeight() + getLineGap()) - getLineGap();
    }

    /** Measures a string; the size is read back with measuredWidth() and measuredHeight(). */
    void measure(String s) {
        measuredWidth = systemFont().stringWidth(s);
        measuredHeight = systemFont().getHeight();
    }

    static int measuredWidth() {
        return measuredWidth;
    }

    static int measuredHeight() {
        return measuredHeight;
    }

    /**
     * Breaks s into lines no wider than width, at spaces or at '\n'. Returns [0] = the number of
     * lines, then the start and end index of each line.
     */
    short[] wrapText(String s, int width, int options) {
        javax.microedition.lcdui.Font f = systemFont();
        short[] lines = new short[1 + 2 * (s.length() + 1)];
        int count = 0;
        int start = 0;
        int len = s.length();
        while (start < len) {
            int end = start;
            int lastBreak = -1;
            while (end < len && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    lastBreak = end;
                }
                if (end > start && f.substringWidth(s, start, end + 1 - start) > width) {
                    break;
                }
                end++;
            }
            int next;
            if (end < len && s.charAt(end) != '\n' && lastBreak > start) {
                end = lastBreak;
                next = lastBreak + 1;
            } else if (end < len && s.charAt(end) == '\n') {
                next = end + 1;
            } else {
                next = end;
            }
            lines[1 + 2 * count] = (short) start;
            lines[2 + 2 * count] = (short) end;
            count++;
            start = next;
        }
        lines[0] = (short) count;
        return lines;
    }

    /**
     * Draws the lines first..first+count-1 of a wrapped text as one block placed at (x, y) by
     * anchor (Graphics constants; VCENTER centres the block).
     */
    void drawText(Graphics g, String s, short[] wrap, int x, int y, int first, int count, int anchor) {
        int last = Math.min(wrap[0], first + count);
        if (first >= last) {
            return;
        }
        int step = getLineHeight() + getLineGap();
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - getLinesHeight(last - first) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y - getLinesHeight(last - first);
        }
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = first; i < last; i++) {
            drawString(g, s.substring(wrap[1 + 2 * i], wrap[2 + 2 * i]), x, top + (i - first) * step, h | Graphics.TOP);
        }
    }

    /** Draws one line of text at (x, y) by anchor, in the current palette's text colour. */
    void drawString(Graphics g, String s, int x, int y, int anchor) {
        javax.microedition.lcdui.Font f = systemFont();
        int w = f.stringWidth(s);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        }
        g.setFont(f);
        g.setColor(currentPalette()[0]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
