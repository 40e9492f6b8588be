import java.io.*;
import java.util.*;

import javax.microedition.lcdui.*;
import javax.microedition.media.*;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.*;

/**
 * The game's canvas and main loop. One instance is made by the MIDlet; the loop thread runs each
 * frame's input, the update of the current screen state and a repaint. Almost everything else
 * is static, since sprites, screens and scripts read and write the game through the class.
 */
public class Game extends Canvas implements Runnable {
    /** Milliseconds a frame aims to take; frameDelta is the time the last one really took. */
    static final int FRAME_MS = 60;

    static Game instance;
    static MIDlet midlet;
    static Display display;
    /** The Graphics of the frame being painted, for the classes that draw outside paint(g). */
    static Graphics graphics;
    /** The current screen state (14 is play). */
    static int state;
    static int frameDelta = FRAME_MS;
    static int frameCount;

    private static Thread thread;
    private static volatile boolean running;

    Game(MIDlet owner, Display screen) {
        setFullScreenMode(true);
        instance = this;
        midlet = owner;
        display = screen;
    }

    /** Loads what the game keeps for its whole run; called once, on the first startApp. */
    void init() {
        initSheets();
        initWorld();
        initScripts();
        initPlayer();
        initInput();
        initScreens();
    }

    /** Shows the canvas and (re)starts the loop; the game's state is kept across pauses. */
    void start() {
        display.setCurrent(this);
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    void pause() {
        stopLoop();
    }

    static void shutdown() {
        stopLoop();
    }

    /** Leaves the program through the MIDlet. */
    static void quit() {
        shutdown();
        midlet.notifyDestroyed();
    }

    private static void stopLoop() {
        running = false;
        Thread t = thread;
        thread = null;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(1000);
            } catch (InterruptedException e) {
            }
        }
    }

    static int screenWidth() {
        return instance != null && instance.getWidth() > 0 ? instance.getWidth() : 800;
    }

    static int screenHeight() {
        return instance != null && instance.getHeight() > 0 ? instance.getHeight() : 480;
    }

    static int getScreenWidth() {
        return screenWidth();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameDelta = (int) Math.min(Math.max(now - last, 1), 2 * FRAME_MS);
            last = now;
            try {
                updateScreen();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            frameCount++;
            repaint();
            serviceRepaints();
            long spent = System.currentTimeMillis() - now;
            if (spent < FRAME_MS) {
                try {
                    Thread.sleep(FRAME_MS - spent);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    protected void paint(Graphics g) {
        graphics = g;
        g.setClip(0, 0, getWidth(), getHeight());
        try {
            drawScreen(g);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /** Changes the screen state; the music starts and stops with play (state 14). */
    static void setGameState(int next) {
        if (next == 14 && state != 14) {
            startMusic();
        } else if (next != 14 && state == 14) {
            stopMusic();
        }
        state = next;
    }

    // ===================== sheets, the string table, the dialogue box =====================
    //
    // THE CAMERA: Game.cameraX / Game.cameraY is the one camera. Animation.cameraX(layer)
    // and Animation.cameraY(layer) read it; Animation.moveView(layer, x, y) writes it. There is no
    // second copy to keep in step.
    //
    // EACH FRAME IN PLAY updateWorld() and drawWorld(g) call updateDialog() and drawDialog(g);
    // FloatingText.drawAll() after the sprites have drawn (each label queues itself with register()
    // while its sprite draws, and its sprite calls tick() while it updates); Cell.update()/Cell.draw()
    // on each aura cell.

    /**
     * Every sheet, by id. The art is missing, so each is a blank placeholder (Font.placeholder).
     * One table serves every role: 1 the bubble font, 2 the prompt font and touch buttons, 3 the
     * dialogue panel, 10 markers, and the sheets of sprite types 0 to 86.
     */
    static Font[] sheets;

    /** The dialogue box that is open, or null; while it is open the player and the script wait. */
    static Cell activeCell;

    /** The string table, by id (null where the table has no entry). */
    private static String[] strings = new String[0];

    static void initSheets() {
        sheets = new Font[87];
        for (int i = 0; i < sheets.length; i++) {
            sheets[i] = Font.placeholder(i);
        }
        strings = loadStrings("/strings.txt");
    }

    /** Reads "id=text" lines (UTF-8); other lines are skipped. */
    static String[] loadStrings(String name) {
        Vector ids = new Vector();
        Vector texts = new Vector();
        int max = -1;
        try {
            InputStream in = Game.class.getResourceAsStream(name);
            Reader r = new InputStreamReader(in, "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = r.read();
                if (c == '\n' || c == -1) {
                    String s = line.toString();
                    line.setLength(0);
                    int eq = s.indexOf('=');
                    if (eq > 0) {
                        try {
                            int id = Integer.parseInt(s.substring(0, eq).trim());
                            ids.addElement(new Integer(id));
                            texts.addElement(s.substring(eq + 1));
                            if (id > max) {
                                max = id;
                            }
                        } catch (NumberFormatException e) {
                        }
                    }
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String[] table = new String[max + 1];
        for (int i = 0; i < ids.size(); i++) {
            table[((Integer) ids.elementAt(i)).intValue()] = (String) texts.elementAt(i);
        }
        return table;
    }

    /** The text with this id, or null. */
    static String getString(int id) {
        return id >= 0 && id < strings.length ? strings[id] : null;
    }

    /** Runs the open dialogue box; it closes (activeCell null) once its last line has gone. */
    static void updateDialog() {
        if (activeCell != null) {
            activeCell.update();
            if (activeCell != null && !activeCell.isVisible()) {
                activeCell = null;
            }
        }
    }

    static void drawDialog(Graphics g) {
        if (activeCell != null) {
            activeCell.draw();
        }
    }

    /** Set to move the dialogue on as if OK were pressed. */
    static boolean forceAdvance;

    /**
     * The line a dialogue moves on from after the one at current (start is where the box stands
     * now). The table has no lines to skip, so it is the current one.
     */
    static int findNextIndex(int start, int current) {
        return current;
    }

    /** The screen is drawn whole each frame, so a dialogue's change of speaker needs no more. */
    static void refresh() {
    }

    // ---- drawing on Game.graphics in an ARGB colour (the dialogue box and the floating labels) ----

    private static int drawColour = 0xFF000000;

    static void setColor(int argb) {
        drawColour = argb;
    }

    /** Fills in the current colour, blended by its alpha. */
    static void fillRect(Graphics g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if ((drawColour >>> 24) == 0xFF) {
            g.setColor(drawColour & 0xFFFFFF);
            g.fillRect(x, y, w, h);
            return;
        }
        // a one-row translucent image drawn down the rectangle (MicroEmulator blends images, not drawRGB)
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = drawColour;
        }
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int i = 0; i < h; i++) {
            g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Outlines, lines and triangles draw in the current colour without its alpha. */
    static void drawRect(int x, int y, int w, int h) {
        graphics.setColor(drawColour & 0xFFFFFF);
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.setColor(drawColour & 0xFFFFFF);
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.setColor(drawColour & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // ===================== math, sprites, camera, level, save =====================

    // ---- integer math: positions are fixed point with 8 fraction bits (256 = 1 pixel) ----

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Fixed point to whole pixels. */
    static int fromFixed(int v) {
        return v >> 8;
    }

    /** Pixels to fixed point. */
    static int toFixed(int px) {
        return px << 8;
    }

    // ---- the circle has 256 units: 0 is +x, 64 is +y (down the screen) ----

    static final int FULL_TURN = 256;
    /** With 0, the four launch directions a sprite picks by a parameter of 0 to 3. */
    static final int QUARTER_TURN = 64;
    static final int HALF_TURN = 128;
    static final int THREE_QUARTER_TURN = 192;
    /** The angle a steering sprite turns by in a frame, either way. */
    static final int TURN_STEP = 4;

    /** sin of each angle, scaled by 256 (256 is 1.0). */
    private static final int[] SIN = new int[FULL_TURN];

    static {
        for (int i = 0; i < FULL_TURN; i++) {
            SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / HALF_TURN) * 256 + 0.5);
        }
    }

    /** Any angle is taken modulo 256, negative ones too. */
    static int sin(int angle) {
        return SIN[angle & 255];
    }

    static int cos(int angle) {
        return SIN[(angle + QUARTER_TURN) & 255];
    }

    /** The angle of the vector (dx, dy), 0 to 255; dx and dy may be in any one unit. */
    static int angleOf(int dx, int dy) {
        long ax = abs(dx);
        long ay = abs(dy);
        int a;
        if (ax >= ay) {
            a = octantAngle(ay, ax);
        } else {
            a = QUARTER_TURN - octantAngle(ax, ay);
        }
        if (dx < 0) {
            a = HALF_TURN - a;
        }
        if (dy < 0) {
            a = FULL_TURN - a;
        }
        return a & 255;
    }

    /** The angle 0 to 32 whose tangent is nearest to num / den (num <= den). */
    private static int octantAngle(long num, long den) {
        int best = 0;
        long bestError = Long.MAX_VALUE;
        for (int a = 0; a <= 32; a++) {
            long error = num * cos(a) - den * sin(a);
            if (error < 0) {
                error = -error;
            }
            if (error < bestError) {
                bestError = error;
                best = a;
            }
        }
        return best;
    }

    /** The eight-way direction of (dx, dy): 0 right, 2 up, 4 left, 6 down. */
    static int directionOf(int dx, int dy) {
        return (8 - (angleOf(dx, dy) + 16) / 32) & 7;
    }

    /** The x part (scaled by 256) of an eight-way direction. */
    static int dirX(int dir) {
        return cos((8 - dir) * 32);
    }

    static int dirY(int dir) {
        return sin((8 - dir) * 32);
    }

    // ---- random numbers ----

    private static final Random random = new Random();

    /** A raw random int, negative as often as not. */
    static int nextRandom() {
        return random.nextInt();
    }

    /** 1 or -1. */
    static int randomSign() {
        return (random.nextInt() & 1) == 0 ? 1 : -1;
    }

    /** A random number from lo up to, but not including, hi (lo when hi <= lo). */
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + (random.nextInt() >>> 1) % (hi - lo);
    }

    /** A random number from 0 up to, but not including, n. */
    static int randomRange(int n) {
        return randomRange(0, n);
    }

    /** A random number from -n up to, but not including, n. */
    static int randomSpread(int n) {
        return randomRange(-n, n);
    }

    // ---- distances ----

    /** The distance between two sprites' positions, in pixels. */
    static int distance(Sprite a, Sprite b) {
        return distance(a.posX, a.posY, b.posX, b.posY);
    }

    /** The distance between two fixed-point points, in pixels. */
    static int distance(int x1, int y1, int x2, int y2) {
        return lengthPx(x2 - x1, y2 - y1);
    }

    /** The length of a fixed-point vector, in pixels. */
    static int lengthPx(int dx, int dy) {
        return magnitude(dx, dy) >> 8;
    }

    /** The length of (dx, dy), in the unit of dx and dy. */
    static int magnitude(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /** The squared length of (dx, dy), in the unit of dx and dy squared. */
    static int distanceSq(int dx, int dy) {
        return dx * dx + dy * dy;
    }

    /** How long a sprite has left to reach a route point: its distance in pixels. */
    static int timeToReach(Sprite s, Point p) {
        return distance(s.posX, s.posY, p.posX, p.posY);
    }

    // ---- rectangles {left, top, right, bottom}, points and segments ----

    static boolean intersects(int[] a, int[] b) {
        return intersects(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
    }

    static boolean intersects(int l1, int t1, int r1, int b1, int l2, int t2, int r2, int b2) {
        return l1 < r2 && l2 < r1 && t1 < b2 && t2 < b1;
    }

    /** True when inner lies wholly inside outer. */
    static boolean containsRect(int[] inner, int[] outer) {
        return inner[0] >= outer[0] && inner[1] >= outer[1] && inner[2] <= outer[2] && inner[3] <= outer[3];
    }

    static boolean containsPoint(int x, int y, int[] r) {
        return containsPoint(x, y, r[0], r[1], r[2], r[3]);
    }

    static boolean containsPoint(int x, int y, int left, int top, int right, int bottom) {
        return x >= left && x < right && y >= top && y < bottom;
    }

    /** Where the last clipLine crossed the rectangle's edges: {x, y} pairs. */
    static int[][] clipPoints = new int[2][2];

    /**
     * Crosses the segment (x0, y0)-(x1, y1) with the edges of the rectangle at (rx, ry), rw wide
     * and rh high. Returns the number of coordinates written to clipPoints: 2 for one crossing,
     * 4 for two, 0 for none.
     */
    static int clipLine(int x0, int y0, int x1, int y1, int rx, int ry, int rw, int rh) {
        int found = 0;
        int[] edges = { rx, rx + rw, ry, ry + rh };
        for (int e = 0; e < 4 && found < 2; e++) {
            boolean vertical = e < 2;
            long a0 = vertical ? x0 : y0;
            long a1 = vertical ? x1 : y1;
            long b0 = vertical ? y0 : x0;
            long b1 = vertical ? y1 : x1;
            long edge = edges[e];
            if (a0 == a1 || (a0 - edge) * (a1 - edge) > 0) {
                continue;
            }
            int b = (int) (b0 + (b1 - b0) * (edge - a0) / (a1 - a0));
            int lo = vertical ? ry : rx;
            int hi = vertical ? ry + rh : rx + rw;
            if (b < lo || b > hi) {
                continue;
            }
            int px = vertical ? (int) edge : b;
            int py = vertical ? b : (int) edge;
            if (found == 1 && clipPoints[0][0] == px && clipPoints[0][1] == py) {
                continue;
            }
            clipPoints[found][0] = px;
            clipPoints[found][1] = py;
            found++;
        }
        return found * 2;
    }

    static int[] vector(int vx, int vy) {
        return new int[] { vx, vy };
    }

    /**
     * Moves the rectangle moving by the vector move and returns the part of the move, in
     * 1/65536, after which it first touches still: 0 when they already overlap, -1 when the move
     * never reaches it.
     */
    static int sweep(int[] still, int[] moving, int[] move) {
        long enter = Long.MIN_VALUE;
        long exit = Long.MAX_VALUE;
        for (int axis = 0; axis < 2; axis++) {
            long v = move[axis];
            long near = still[axis] - moving[axis + 2];
            long far = still[axis + 2] - moving[axis];
            if (v == 0) {
                if (near >= 0 || far <= 0) {
                    return -1;
                }
                continue;
            }
            long t1 = (near << 16) / v;
            long t2 = (far << 16) / v;
            enter = Math.max(enter, Math.min(t1, t2));
            exit = Math.min(exit, Math.max(t1, t2));
        }
        if (enter > exit || enter > 65536 || exit < 0) {
            return -1;
        }
        return enter < 0 ? 0 : (int) enter;
    }

    // ---- the quadratic curve ----

    static int curveX;
    static int curveY;

    /** The point at t (0 to 255) of the curve from (x0, y0) through (cx, cy) to (x1, y1). */
    static void quadBezier(int x0, int y0, int cx, int cy, int x1, int y1, int t) {
        int u = CURVE_SCALE - t;
        curveX = (u * u * x0 + 2 * u * t * cx + t * t * x1) / (CURVE_SCALE * CURVE_SCALE);
        curveY = (u * u * y0 + 2 * u * t * cy + t * t * y1) / (CURVE_SCALE * CURVE_SCALE);
    }

    /** How far (scaled by 256) a target moving at (vx, vy) shifts a colour, k per pixel a frame. */
    static int wobble(int vx, int vy, int k) {
        return magnitude(vx, vy) * k;
    }

    // ---- slow motion ----

    /** What slow motion divides time and speed by; 1 when it is off. */
    static int slowMotion = 1;

    static boolean isSlowMotion() {
        return slowMotion > 1;
    }

    static int slowMotionFactor() {
        return slowMotion;
    }

    // ---- the sprite registry ----

    static final int MAX_SPRITES = 256;
    /** Every live sprite of the level in [0, spriteCount); the player is among them. */
    static Sprite[] sprites = new Sprite[MAX_SPRITES];
    static int spriteCount;
    /** Set by Sprite.destroy(); the next sweep drops the sprites it flagged (0x8000). */
    static boolean spritesRemoved;
    static PlayerUnit player;

    /**
     * Registers a sprite with its bounds, which some kinds read in their first update; the
     * player's record (kind 0) also makes it the player.
     */
    static void addSprite(Sprite s) {
        s.updateAnimation(3);
        sprites[spriteCount++] = s;
        if (s.kind == 0) {
            player = (PlayerUnit) s;
            Sprite.player = player;
        }
    }

    /** The registered sprite with this actor id, or null. */
    static Sprite findSprite(int id) {
        for (int i = 0; i < spriteCount; i++) {
            if (sprites[i].actorId == id) {
                return sprites[i];
            }
        }
        return null;
    }

    /** Drops the sprites that destroy() flagged and releases what they hold. */
    static void sweepSprites() {
        spritesRemoved = false;
        int n = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if ((s.flags & 0x8000) != 0) {
                s.releaseResources();
            } else {
                sprites[n++] = s;
            }
        }
        for (int i = n; i < spriteCount; i++) {
            sprites[i] = null;
        }
        spriteCount = n;
    }

    // ---- what the sprites share about the world ----

    /** The boss that is fighting, while it fights. */
    static Sprite activeBoss;
    /** The sprite the player lifts, until it lands. */
    static Sprite heldActor;
    /** The drag zone whose edges pin the camera now. */
    static Sprite dragSprite;
    /** A kind-103 sprite the game tracks; none does yet. */
    static Sprite trackedSprite;
    /** What the player rides; nothing sets it yet. */
    static Sprite rideTarget;
    /** Set while a sprite blocks the way through its state machine. */
    static boolean blocked;
    /** Set while the tramcars' positions differ. */
    static boolean tramMoving;
    /** Freezes triggers and neighbour pushes; an effect script clears it. */
    static boolean paused;
    /** Ends timed triggers early; nothing sets it yet. */
    static boolean cancelled;
    /** The arena a locked target is kept inside when it names none; nothing sets it yet. */
    static Sprite areaSprite;

    /** The countdown a timed trigger shows: ticks left, of countdownTotal; 0 total hides it. */
    static int countdown;
    static int countdownTotal;

    static void showCountdown(int remaining, int total) {
        countdown = remaining;
        countdownTotal = total;
    }

    static void hideCountdown() {
        countdownTotal = 0;
    }

    /**
     * Cells drawn over the sprites in play. Auras that sprites let go of while updating stay
     * here until they fade; those that sprites queue while drawing are drawn that frame only.
     */
    static Cell[] overlays = new Cell[64];
    static int overlayCount;

    // ---- the camera: the top-left pixel of the 800 x 480 view ----

    static int cameraX;
    static int cameraY;
    /** The view in fixed point, {left, top, right, bottom}; recomputed each frame. */
    static int[] viewRect = new int[4];
    /** The camera's limits in pixels, {min x, min y, max x, max y}; drag zones pin edges of it. */
    static int[] cameraLimits = new int[4];

    /** Sets the limits back to the whole map and keeps the camera inside them. */
    static void clampCamera(int[] limits) {
        limits[0] = mapBounds[0];
        limits[1] = mapBounds[1];
        limits[2] = max(mapBounds[0], mapBounds[2] - 800);
        limits[3] = max(mapBounds[1], mapBounds[3] - 480);
        moveCamera(cameraX, cameraY);
    }

    /** Centres the camera on the player at once. */
    static void resetCamera() {
        if (player != null) {
            moveCamera((player.posX >> 8) - 400, (player.posY >> 8) - 240);
        }
    }

    /** Puts the camera at (x, y) within the limits; Animation's layer camera reads it. */
    static void moveCamera(int x, int y) {
        cameraX = Math.min(Math.max(x, cameraLimits[0]), cameraLimits[2]);
        cameraY = Math.min(Math.max(y, cameraLimits[1]), cameraLimits[3]);
        viewRect[0] = cameraX << 8;
        viewRect[1] = cameraY << 8;
        viewRect[2] = (cameraX + 800) << 8;
        viewRect[3] = (cameraY + 480) << 8;
    }

    /** A fixed-point world x as a screen x. */
    static int toScreenX(int x) {
        return (x >> 8) - cameraX;
    }

    static int toScreenY(int y) {
        return (y >> 8) - cameraY;
    }

    // ---- the level ----

    /** The side of a tile in pixels. */
    static final int TILE = 30;
    /** The collision grid, row by row; codes 0, 1, 3 and 68 can be walked on. */
    static byte[] tileMap;
    /** The grid's width and height in tiles. */
    static int[] mapDims = new int[2];
    /** The level's edges in pixels, {left, top, right, bottom}. */
    static int[] mapBounds = new int[4];
    /** The level's route points, each with its id. */
    static Point[] waypoints = new Point[0];
    static int levelIndex;
    /** Each level's draw mode; 2 has some sprites draw their frames in mode 2. */
    static int[] levelModes = new int[16];
    /** The row of the player's stage table; inTown uses the town row instead. */
    static int stageIndex;
    static boolean inTown;
    /** Trigger type 19 sets it to 1 to leave the level. */
    static int exitCode;

    /** The tile at column tx, row ty; outside the map, -1, which blocks like a wall. */
    static int getTile(int tx, int ty) {
        if (tx < 0 || ty < 0 || tx >= mapDims[0] || ty >= mapDims[1]) {
            return -1;
        }
        return tileMap[tx + ty * mapDims[0]];
    }

    /** The tile column (or row) of a fixed-point x (or y). */
    static int toTile(int v) {
        return (v >> 8) / TILE;
    }

    /** The route point with this id, or null. */
    static Point findWaypoint(int id) {
        for (int i = 0; i < waypoints.length; i++) {
            if (waypoints[i].id == id) {
                return waypoints[i];
            }
        }
        return null;
    }

    /**
     * Record value to sprite type, one table for each kind of spawn record that names its type
     * by a value (Sprite.setTypeAndData); defaultSprite gives the type of each kind that names
     * none. Every value is its own type.
     */
    static int[] typeToSprite;
    static int[] subtypeToSprite;
    static int[] itemToSprite;
    static int[] classToSprite;
    static int[] hudToSprite;
    static int[] valueToSprite;
    static int[] boxToSprite;
    static int[] kindToSprite;
    static int[] statToSprite;
    static int[] shapeToSprite;
    static int[] defaultSprite;

    private static int[] identity(int n) {
        int[] table = new int[n];
        for (int i = 0; i < n; i++) {
            table[i] = i;
        }
        return table;
    }

    static void initWorld() {
        typeToSprite = identity(100);
        subtypeToSprite = identity(100);
        itemToSprite = identity(100);
        classToSprite = identity(100);
        hudToSprite = identity(100);
        valueToSprite = identity(100);
        boxToSprite = identity(100);
        kindToSprite = identity(100);
        statToSprite = identity(100);
        shapeToSprite = identity(100);
        defaultSprite = identity(100);
        readSave();
    }

    /** The level file of a level number, or null when there is no such level. */
    private static InputStream levelStream(int index) {
        return Game.class.getResourceAsStream("/level" + index + ".txt");
    }

    /**
     * Reads a level file: whole numbers apart, '#' to the end of a line is a comment. In order:
     * stage, town (0 or 1), draw mode; the map's width and height in tiles, then its tiles row by
     * row; the number of route points, then for each its id, x, y (pixels) and the ids of the two
     * points it links to (Point.tick, Point.rank); the number of spawn records, then for each its
     * length and that many numbers, the record (kind, actor id, x, y in pixels, then the kind's
     * own values).
     */
    private static int[] readLevel(int index) throws IOException {
        InputStream in = levelStream(index);
        if (in == null) {
            throw new IOException("no level " + index);
        }
        int[] values = new int[1024];
        int count = 0;
        try {
            int c = in.read();
            while (c >= 0) {
                if (c == '#') {
                    while (c >= 0 && c != '\n') {
                        c = in.read();
                    }
                } else if (c == '-' || (c >= '0' && c <= '9')) {
                    boolean negative = c == '-';
                    int v = negative ? 0 : c - '0';
                    c = in.read();
                    while (c >= '0' && c <= '9') {
                        v = v * 10 + c - '0';
                        c = in.read();
                    }
                    if (count == values.length) {
                        int[] more = new int[count * 2];
                        System.arraycopy(values, 0, more, 0, count);
                        values = more;
                    }
                    values[count++] = negative ? -v : v;
                } else {
                    c = in.read();
                }
            }
        } finally {
            in.close();
        }
        int[] result = new int[count];
        System.arraycopy(values, 0, result, 0, count);
        return result;
    }

    /** Loads level index, spawns its records and keeps the checkpoint of its start. */
    static void startLevel(int index) {
        int[] v;
        try {
            v = readLevel(index);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = null;
        }
        spriteCount = 0;
        spritesRemoved = false;
        overlayCount = 0;
        player = null;
        Sprite.player = null;
        activeBoss = null;
        dragSprite = null;
        countdownTotal = 0;
        activeScript = null;
        activeCell = null;
        cutscene = null;
        exitCode = 0;
        levelIndex = index;
        writeByte(saveBuffer, 0, (byte) nextLevel(index));

        int p = 0;
        stageIndex = v[p++];
        inTown = v[p++] != 0;
        levelModes[index] = v[p++];
        mapDims[0] = v[p++];
        mapDims[1] = v[p++];
        tileMap = new byte[mapDims[0] * mapDims[1]];
        for (int i = 0; i < tileMap.length; i++) {
            tileMap[i] = (byte) v[p++];
        }
        mapBounds[0] = 0;
        mapBounds[1] = 0;
        mapBounds[2] = mapDims[0] * TILE;
        mapBounds[3] = mapDims[1] * TILE;
        waypoints = new Point[v[p++]];
        for (int i = 0; i < waypoints.length; i++) {
            Point point = new Point();
            point.id = v[p++];
            point.posX = v[p++] << 8;
            point.posY = v[p++] << 8;
            point.tick = v[p++];
            point.rank = v[p++];
            waypoints[i] = point;
        }
        clampCamera(cameraLimits);
        int records = v[p++];
        for (int r = 0; r < records; r++) {
            short[] data = new short[v[p++]];
            for (int i = 0; i < data.length; i++) {
                data[i] = (short) v[p++];
            }
            Sprite.fromData(data[0], data);
        }
        resetCamera();
        takeCheckpoint();
    }

    /** Starts the level the saved progress names, or the first one when nothing was saved. */
    static void startLevel() {
        startLevel(saveBuffer[333] == 1 ? saveBuffer[0] : 0);
    }

    /** The level after index, or 0 after the last one. */
    static int nextLevel(int index) {
        InputStream in = levelStream(index + 1);
        if (in == null) {
            return 0;
        }
        try {
            in.close();
        } catch (IOException e) {
        }
        return index + 1;
    }

    /** Ends the level: the next one starts, and after the last one the main menu shows. */
    static void finishLevel() {
        int next = nextLevel(levelIndex);
        if (next == 0) {
            setGameState(6);
        } else {
            startLevel(next);
        }
    }

    // ---- per frame in play ----

    /**
     * One frame of play: the overlays that outlive their sprites fade, each sprite updates in
     * the level's order (the player first: its record comes first, and triggers test its
     * rectangles), the player's timers, the global script and the dialogue run, destroyed
     * sprites leave, and the camera follows the player.
     */
    static void updateWorld() {
        int n = 0;
        for (int i = 0; i < overlayCount; i++) {
            Cell cell = overlays[i];
            cell.update();
            if (cell.isVisible()) {
                overlays[n++] = cell;
            }
        }
        for (int i = n; i < overlayCount; i++) {
            overlays[i] = null;
        }
        overlayCount = n;
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if ((s.flags & 0x8000) == 0) {
                s.update(false);
            }
        }
        tickPlayer();
        updateScripts();
        updateDialog();
        if (spritesRemoved) {
            sweepSprites();
        }
        if (exitCode != 0) {
            exitCode = 0;
            finishLevel();
        }
        resetCamera();
    }

    private static Sprite[] drawOrder = new Sprite[MAX_SPRITES];

    /**
     * Draws the level: tiles, sprites by level (lowest first; the player's paint among them),
     * overlays, a trigger's countdown bar, floating texts, the player's HUD effects, the running
     * story's objective lines, the dialogue.
     */
    static void drawWorld(Graphics g) {
        g.setColor(0x203018);
        g.fillRect(0, 0, 800, 480);
        if (tileMap != null) {
            int tx0 = max(0, cameraX / TILE);
            int ty0 = max(0, cameraY / TILE);
            for (int ty = ty0; ty < mapDims[1] && ty * TILE < cameraY + 480; ty++) {
                for (int tx = tx0; tx < mapDims[0] && tx * TILE < cameraX + 800; tx++) {
                    int tile = getTile(tx, ty);
                    if (tile != 0) {
                        g.setColor(tile == 1 || tile == 3 || tile == 68 ? 0x2c4424 : 0x707070);
                        g.fillRect(tx * TILE - cameraX, ty * TILE - cameraY, TILE, TILE);
                    }
                }
            }
        }
        int count = spriteCount;
        for (int i = 0; i < count; i++) {
            Sprite s = sprites[i];
            int j = i;
            while (j > 0 && drawOrder[j - 1].level > s.level) {
                drawOrder[j] = drawOrder[j - 1];
                j--;
            }
            drawOrder[j] = s;
        }
        int kept = overlayCount;
        for (int i = 0; i < count; i++) {
            // draw reads bounds, which a sprite's update does not refresh for every kind
            drawOrder[i].updateAnimation(3);
            drawOrder[i].draw(g);
            drawOrder[i] = null;
        }
        for (int i = 0; i < overlayCount; i++) {
            overlays[i].draw();
        }
        for (int i = kept; i < overlayCount; i++) {
            overlays[i] = null;
        }
        overlayCount = kept;
        if (countdownTotal > 0) {
            g.setColor(0);
            g.fillRect(298, 8, 204, 12);
            g.setColor(0xFFC000);
            g.fillRect(300, 10, 200 * max(0, countdown) / countdownTotal, 8);
        }
        FloatingText.drawAll();
        drawPlayerHud(g);
        drawStoryLines(g);
        drawDialog(g);
    }

    // ---- saving ----

    /** The record store the save trigger names. */
    static final String SAVE_RECORD = "/HP7_P2";
    /** What is kept across runs: byte 0 the level to go on at, byte 333 set once saved. */
    static byte[] saveBuffer = new byte[334];
    static boolean saveRequested;
    static boolean skipSave;

    static void writeByte(byte[] buffer, int offset, byte value) {
        buffer[offset] = value;
    }

    /** Keeps data as the one record of the record store name. */
    static void saveData(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(store.getNextRecordID() - 1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /** Reads the saved buffer back, if there is one. */
    static void readSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(SAVE_RECORD, false);
            try {
                byte[] data = store.getRecord(store.getNextRecordID() - 1);
                System.arraycopy(data, 0, saveBuffer, 0, Math.min(data.length, saveBuffer.length));
            } finally {
                store.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    // ---- the checkpoint: the level's sprites as they stood when it started ----

    private static Sprite[] checkpoint = new Sprite[0];
    /**
     * What Sprite.saveState leaves out and a retry needs back: each checkpoint sprite's
     * animation, which a sweep lets go of, and its health.
     */
    private static Animation[] checkpointAnimations = new Animation[0];
    private static int[] checkpointHealth = new int[0];

    static void takeCheckpoint() {
        checkpoint = new Sprite[spriteCount];
        checkpointAnimations = new Animation[spriteCount];
        checkpointHealth = new int[spriteCount];
        for (int i = 0; i < spriteCount; i++) {
            Sprite s = sprites[i];
            if (s.prepareSaveBuffer()) {
                s.saveState();
            }
            checkpoint[i] = s;
            checkpointAnimations[i] = s.animation;
            checkpointHealth[i] = s.health;
        }
    }

    /** Puts the level back as it was at the checkpoint: the sprites of then, in their state of then. */
    static void restoreCheckpoint() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[i] = null;
        }
        spriteCount = 0;
        spritesRemoved = false;
        overlayCount = 0;
        for (int i = 0; i < checkpoint.length; i++) {
            Sprite s = checkpoint[i];
            s.animation = checkpointAnimations[i];
            s.health = checkpointHealth[i];
            sprites[spriteCount++] = s;
        }
        for (int i = 0; i < checkpoint.length; i++) {
            if (checkpoint[i].prepareSaveBuffer()) {
                checkpoint[i].loadState();
            }
        }
        resetCamera();
    }

    // ===================== Game members only Sprite calls =====================

    // ---- world: rectangles, the camera, the boss arena ----

    /** Empties a rectangle {left, top, right, bottom} that is reused. */
    static void clearRect(int[] r) {
        r[0] = 0;
        r[1] = 0;
        r[2] = 0;
        r[3] = 0;
    }

    /** The point the boss (kind 33) turns to face between its moves; (-1, -1) until a level sets it. */
    static Point anchor = new Point();

    /** The full scale of a curve's parameter (quadBezier's t runs 0 to 255). */
    static final int CURVE_SCALE = 255;

    /** A sprite still in the level: not marked for removal by Sprite.destroy(). */
    static boolean isActive(Sprite s) {
        return (s.flags & 0x8000) == 0;
    }

    /** Nothing but a live sprite blocks another in this build. */
    static boolean isObstacle(Sprite s) {
        return false;
    }

    /** A drag zone keeps the camera while the player still stands in it. */
    static boolean isDragBlocked(Sprite zone) {
        return player != null && zone.bounds != null && intersects(player.box, zone.bounds);
    }

    /** +1 when the player faces right (or straight up/down), -1 when it faces left. */
    static int getFacingSign() {
        return dirX(Sprite.player.direction) >= 0 ? 1 : -1;
    }

    /** The screen shakes for frames frames (tickPlayer counts shakeTimer down). */
    static void shakeScreen(int axis, int amplitude, int frames) {
        shakeTimer = frames;
    }

    /** The world holds still (animations too) while a hit pause runs. */
    static boolean isHidden(Sprite s) {
        return hitPauseTimer > 0;
    }

    // ---- level: trigger fields Sprite writes (nothing else reads them yet) ----

    /** The difficulty that scales enemy hit points: 0 easy, 1 normal, 2 hard. Nothing changes it yet. */
    static int displayMode = 1;

    /** The play mode a drag zone or warp sets (0 warp, 1 normal, 4 escort); savedMode is put back when a tracked sprite goes. */
    static int mode;
    static int savedMode;

    static void setMode(int m) {
        mode = m;
    }

    /** The sprite the game focuses (a warp clears it, a zone puts defaultFocus back). */
    static Sprite focus;
    static Sprite defaultFocus;

    static void setFocus(Sprite s) {
        focus = s;
    }

    static int viewMode;

    static void setViewMode(int m) {
        viewMode = m;
    }

    /** The three map layers a warp switches (slot i shows map index); the blank layers draw nothing. */
    static final class LayerSlot {
        int index;

        void setIndex(int i) {
            index = i;
        }
    }

    static LayerSlot[] slots = { new LayerSlot(), new LayerSlot(), new LayerSlot() };

    /**
     * A warp: lockState 0 lets one start; finishLock starts it, and the fade (fadeLevel 255 is
     * black) is instant here, there being no fade art. phase 3 marks the warp done.
     */
    static int lockState;
    static int lockTimer;
    static int fadeLevel;
    static int phase;

    static void finishLock() {
        lockState = 1;
        fadeLevel = 255;
    }

    /** A scripted walk of the player to (targetX, targetY) (mode 2, speed moveSpeed) that a trigger starts. */
    static int targetX;
    static int targetY;
    static boolean moving;
    static int moveMode;
    static int moveSpeed;

    static void updateMoving(boolean start) {
        moving = start;
    }

    /** Flags and counters triggers set: an interaction in progress, input suspended, the menu open. */
    static boolean interactMode;
    static boolean suspended;
    static boolean inMenu;
    static boolean enrageTriggered;
    static boolean showActionHint;
    static int advanceCounter;
    static int forceCritical;
    static int hitState;
    static int eventTimer;
    static int eventParam1;
    static int eventParam2;
    static int collectedCount;
    static int waitFrames;
    /** How far a lightning path wobbles sideways. */
    static int waveScale = 1;
    /** A full-screen layer over play; while one is up sprites do not paint. None is made yet. */
    static Cell overlay;

    /**
     * A game event by id (17, 18, 21, 32, 36, 39, 48: a gate, a hit, a boss falls...). No story
     * of this build waits on one, so telling of it changes nothing.
     */
    static void triggerEvent(int id) {
    }

    /** Run each frame by the effect sprite (kind 5, type 50); its event has no listener either. */
    static void triggerEvent() {
    }

    /** The frame time is measured by the loop (frameDelta); a step has nothing to update. */
    static void updateFrameTime() {
    }

    /** A warp drops the route markers and the selection: Game keeps none of either. */
    static void clearMarkers() {
    }

    static void resetSelection() {
        focusIndex = -1;
    }

    /** A draw effect (mode 6) around the effect sprite's drawing; the blank art draws the same. */
    static void beginEffect(int effect) {
    }

    static void endEffect() {
    }

    /** The direction the player is knocked back in; pushBack moves it. */
    static void setKnockback(int dx, int dy) {
    }

    /** A key press ends a sprite's wait-for-key scene (state 1000). */
    static void endScene() {
        waitFrames = 0;
    }

    /** A group's timed event is over (success or timeout). */
    static void endGroupEvent() {
    }

    // ===================== scripts and stories =====================

    /** The global script runner (cutscenes), run by updateScripts each frame. */
    static ScriptRunner activeScript;

    /**
     * Non-null while the global script or a dialogue runs: then only objects with flag 16384
     * update. Set by updateScripts.
     */
    static Object cutscene;

    /** Story ids, and each story's code chunks (one a step) at the same index. */
    static int[] storyIds = new int[0];

    static byte[][][] storyScripts = new byte[0][][];

    /** Every story made (Story.create registers each), with its requests (type 1). */
    static Vector stories = new Vector();

    /** The running story of each kind (entry); updateScripts runs them. */
    static StoryRunner[] storySlots = new StoryRunner[2];

    /** Raised when a story is marked done. */
    static boolean dirty;

    /** The unit id that stands for the player in story commands. */
    static int playerId;

    /**
     * Objective lines "name n/m" of the running story; once its check is met they stay for
     * itemLinesTimer more frames (-1 while it is not met).
     */
    static String[] itemLines = new String[6];

    static int itemLinesTimer;

    /** Flags the stories set; setting one of flags 7 to 11 also counts an event. */
    static byte[] storyFlags = new byte[256];

    static int eventCount;

    /**
     * Loads the script and story tables from the text resource /scripts.txt: whole numbers apart,
     * '#' to the end of a line is a comment. A count, then per script its id, byte count and bytes;
     * a count, then per story its id, step count and per step its byte count and bytes (the last
     * two are the step's check byte count, little-endian).
     */
    static void initScripts() {
        int[] v = new int[64];
        int count = 0;
        try {
            InputStream in = Game.class.getResourceAsStream("/scripts.txt");
            int c = in.read();
            while (c >= 0) {
                if (c == '#') {
                    while (c >= 0 && c != '\n') {
                        c = in.read();
                    }
                } else if (c == '-' || (c >= '0' && c <= '9')) {
                    boolean negative = c == '-';
                    int n = negative ? 0 : c - '0';
                    for (c = in.read(); c >= '0' && c <= '9'; c = in.read()) {
                        n = n * 10 + c - '0';
                    }
                    if (count == v.length) {
                        int[] more = new int[count * 2];
                        System.arraycopy(v, 0, more, 0, count);
                        v = more;
                    }
                    v[count++] = negative ? -n : n;
                } else {
                    c = in.read();
                }
            }
            in.close();
        } catch (IOException e) {
        }
        int p = 0;
        ScriptRunner.ids = new int[v[p++]];
        ScriptRunner.scripts = new byte[ScriptRunner.ids.length][];
        for (int i = 0; i < ScriptRunner.ids.length; i++) {
            ScriptRunner.ids[i] = v[p++];
            ScriptRunner.scripts[i] = new byte[v[p++]];
            for (int b = 0; b < ScriptRunner.scripts[i].length; b++) {
                ScriptRunner.scripts[i][b] = (byte) v[p++];
            }
        }
        storyIds = new int[v[p++]];
        storyScripts = new byte[storyIds.length][][];
        for (int i = 0; i < storyIds.length; i++) {
            storyIds[i] = v[p++];
            storyScripts[i] = new byte[v[p++]][];
            for (int s = 0; s < storyScripts[i].length; s++) {
                storyScripts[i][s] = new byte[v[p++]];
                for (int b = 0; b < storyScripts[i][s].length; b++) {
                    storyScripts[i][s][b] = (byte) v[p++];
                }
            }
        }
    }

    /**
     * Runs the global script one step (a suspended one waits) and drops it once finished, then the
     * running stories; a story whose runner is done is marked done and released. Met objective
     * lines go once their time is up.
     */
    static void updateScripts() {
        if (itemLinesTimer > 0 && --itemLinesTimer == 0) {
            scene.clearOverlay();
        }
        if (activeScript != null) {
            activeScript.update();
            if (activeScript.isFinished()) {
                activeScript = null;
            }
        }
        for (int k = 0; k < storySlots.length; k++) {
            StoryRunner runner = storySlots[k];
            if (runner != null) {
                runner.update();
                if (runner.done) {
                    storySlots[k] = null;
                    for (int i = 0; i < stories.size(); i++) {
                        Story story = (Story) stories.elementAt(i);
                        if (story.runner == runner) {
                            story.markDone();
                            story.release();
                        }
                    }
                }
            }
        }
        if (activeScript != null) {
            cutscene = activeScript;
        } else if (activeCell != null && activeCell.isVisible()) {
            cutscene = activeCell;
        } else {
            cutscene = null;
        }
    }

    /** Draws the objective lines at the top right, below the pause icon, green once met. */
    static void drawStoryLines(Graphics g) {
        javax.microedition.lcdui.Font font = javax.microedition.lcdui.Font.getFont(
                javax.microedition.lcdui.Font.FACE_SYSTEM, javax.microedition.lcdui.Font.STYLE_BOLD,
                javax.microedition.lcdui.Font.SIZE_MEDIUM);
        g.setFont(font);
        g.setColor(itemLinesTimer > 0 ? 0x40FF40 : 0xFFFFFF);
        for (int i = 0, y = 110; i < itemLines.length; i++) {
            if (itemLines[i] != null) {
                g.drawString(itemLines[i], 790, y, Graphics.TOP | Graphics.RIGHT);
                y += font.getHeight();
            }
        }
    }

    static void addStory(Story story) {
        stories.addElement(story);
    }

    /** The story with this id and entry, made (and registered) on first use. */
    static Story findStory(int id, int entry) {
        for (int i = 0; i < stories.size(); i++) {
            Story story = (Story) stories.elementAt(i);
            if (story.type == 0 && story.data[0] == id && story.data[1] == entry) {
                return story;
            }
        }
        return Story.create(0, new int[] { id, entry });
    }

    /** Starts entry (0 or 1) of the story with this id: its runner runs in that kind's slot. */
    static void playEvent(int id, int entry) {
        storySlots[entry] = findStory(id, entry).runner;
    }

    /** A request {kind, 0, story id, a, b} a story queues (a reward) is kept as a type 1 story. */
    static void queueRequest(int[] request) {
        Story.create(1, request);
    }

    /**
     * The byte length of a command, its opcode byte included. Arguments are bytes and
     * little-endian words: 100 first and last text, 101 a b, 102 unit sprite, 109 script id,
     * 110 counter need name, 112 message argument, 113 (word) flag value, 114 sprite value dir,
     * 116 counter need name item, 119 story entry, 121 x y, 127 route point. Others have none.
     */
    static int commandLength(int opcode) {
        switch (opcode) {
            case 101:
            case 109:
            case 127:
                return 3;
            case 102:
            case 119:
                return 4;
            case 100:
            case 112:
            case 114:
            case 121:
                return 5;
            case 110:
            case 113:
                return 6;
            case 116:
                return 8;
        }
        return 1;
    }

    private static int readWord(byte[] code, int pos) {
        return (short) ((code[pos] & 255) + ((code[pos + 1] & 255) << 8));
    }

    /**
     * Shows the text entries first to last (two words at pos) in the dialogue panel, which waits
     * for the player and meanwhile suspends the global script. The flag is not read.
     */
    static void readMessage(byte[] code, int pos, boolean flag) {
        if (activeCell != null) {
            activeCell.reset();
            Cell.clearSprites();
            activeCell = null;
        }
        activeCell = new Cell();
        activeCell.begin(null, sheets[1], false, readWord(code, pos), readWord(code, pos + 2), 0);
    }

    /** Starts the story whose id (a word at pos) and entry (the byte after it) it reads. The flag is not read. */
    static void readEvent(byte[] code, int pos, boolean flag) {
        playEvent(readWord(code, pos), code[pos + 2] & 255);
    }

    static void setFlag(int flag, int value) {
        storyFlags[flag] = (byte) value;
    }

    /** Puts a sprite in a state, facing dir; like every state change it keeps the state it leaves. */
    static void setSpriteState(Sprite sprite, int value, int dir) {
        sprite.setState(value);
        sprite.direction = dir;
    }

    /** The play scene as story commands move it. */
    static final class Scene {
        /** Puts the player at (x, y) pixels. */
        void jumpTo(int x, int y) {
            player.posX = x << 8;
            player.posY = y << 8;
        }

        /** Clears the objective lines. */
        void clearOverlay() {
            for (int i = 0; i < itemLines.length; i++) {
                itemLines[i] = null;
            }
        }

        /** Puts the player at the route point with this id. */
        void jumpToWaypoint(int id) {
            Point point = findWaypoint(id);
            player.posX = point.posX;
            player.posY = point.posY;
        }
    }

    static Scene scene = new Scene();

    // ===================== items, player state, HUD effects, sound and music =====================
    //
    // THE PLAYER each frame: the sprite loop of updateWorld() runs player.update(false), and
    // drawWorld(g) draws it with draw(g) -> PlayerUnit.paint(g). In play updateWorld() also calls
    // tickPlayer() once per frame (the timers below), and drawWorld(g) calls drawPlayerHud(g) after
    // the sprites. Music: setGameState starts it when play begins and stops it when play ends
    // (endGame() stops it too).

    /** Item ids from ACTION_ITEMS on name the entries of the action table (abilities). */
    static final int ACTION_ITEMS = 250;

    /** The abilities owned, in the order they were gained; the button list while isBusy(). */
    static Action[] inventory = new Action[5];

    /** The item id of an action: ACTION_ITEMS + its place in the action table, or -1. */
    static int itemIndexOf(Action action) {
        for (int i = 0; i < Action.actionCount; i++) {
            if (Action.actions[i] == action) {
                return ACTION_ITEMS + i;
            }
        }
        return -1;
    }

    /** Item counts are kept in PlayerUnit.itemCounts, by id. */
    static boolean isItemOwned(int id) {
        return id >= 0 && PlayerUnit.itemCounts[id] > 0;
    }

    /** Counts one more of the item; an ability also joins the inventory. */
    static void addItem(int id) {
        if (id < 0) {
            return;
        }
        if (PlayerUnit.itemCounts[id] < 127) {
            PlayerUnit.itemCounts[id]++;
        }
        if (id >= ACTION_ITEMS) {
            Action action = Action.actions[id - ACTION_ITEMS];
            for (int i = 0; i < inventory.length; i++) {
                if (inventory[i] == action) {
                    return;
                }
                if (inventory[i] == null) {
                    inventory[i] = action;
                    return;
                }
            }
        }
    }

    /** True when the item was just gained for the first time (the pickup sound 13, else 14). */
    static boolean isUnlocked(int id) {
        return id >= 0 && PlayerUnit.itemCounts[id] == 1;
    }

    /** Bits the player raises (1: a new ability); resetFlags clears them. */
    static int hudFlags;

    static void setHudFlag(int bit) {
        hudFlags |= bit;
    }

    static void resetFlags() {
        hudFlags = 0;
    }

    /** Away from town the buttons run the owned abilities (inventory) even with no target. */
    static boolean isBusy() {
        return !inTown;
    }

    /** A boss fight (a focus sprite) widens the target radius and targets the boss. */
    static boolean isHeavy() {
        return Sprite.focusSprite != null;
    }

    /** Mask handed to canReach by the target scan. */
    static int reachMask;

    /** A target must be in view. */
    static boolean canReach(int[] rect, int mask) {
        return rect != null && intersects(rect, viewRect);
    }

    /** Secondary button: it runs slot 1 while a slot is locked other than the focused one. */
    static int lockedIndex = 0;
    static int focusIndex = -1;

    /** Target pointer: its mode (3 a new target, 6 duel over, 7 duel) and the target it marks. */
    static int pointerMode;
    static Sprite lastTarget;

    static void setPointer(int mode) {
        pointerMode = mode;
    }

    /** The icon the HUD shows for the current target (102 + its kind's icon), or -1. */
    static int selectedIcon = -1;

    /** The icon of the action just swung; the code compares it with 107. */
    static int getAnimId(int type, int variant, int key) {
        return selectedIcon;
    }

    /** 6 while a boss fight shows its bar, else 0. */
    static int hudMode;

    static void setHudMode(int mode) {
        hudMode = mode;
    }

    /** Duel effects: 3 while the beams meet, 6 when it ends; (effectX, effectY) is the clash point. */
    static int effectMode = -1;
    static int effectX;
    static int effectY;
    static int duelTimer;

    /** Frames of screen shake left after the player is hit. */
    static int shakeTimer;

    /** While flashing the player cannot lose energy and shows a tint. */
    static boolean isFlashing;
    private static int flashTimer;
    private static int flashColour;

    /** A short full-screen flash: colour index (0 white), frames, strength. */
    static void doScreenFlash(int colour, int frames, int strength) {
        flashColour = colour == 0 ? 0xFFFFFF : colour;
        flashTimer = frames;
        isFlashing = true;
    }

    static void hitFlash() {
        doScreenFlash(0, 2, 1);
    }

    /** Frames the world holds still after a telling hit. */
    static int hitPauseTimer;

    static void hitPause() {
        hitPauseTimer = 3;
    }

    /** XP counts twice while doubleXp > 0; hasNotifier lets action 215 sound (31). */
    static int doubleXp;
    static boolean hasNotifier;
    static int score;
    static int totalDamage;
    static int killCount;
    static int levelUps;

    static void addScore(int points) {
        score += points;
    }

    static void onLevelUp(int levels) {
        levelUps += levels;
    }

    /** The player died: the music ends; state 14 of the player then shows the game over (18). */
    static void endGame() {
        stopMusic();
    }

    /** Input waits while a dialogue or a scripted move holds the player. */
    static boolean dialogLock;
    static boolean dialogOpen;
    /** Frames until a scripted pose (player state 5) ends and shows the selected text. */
    static int introTimer;
    static int selectedItem = -1;
    static boolean tempFlag;
    static boolean hasPendingOverlay;
    static boolean isPaintOverride;
    static int busyCounter;
    static Sprite bonusTarget;
    /** A Cell the bonus waits on while PlayerUnit.lockTimer > 0. */
    static Cell animator;

    /** Shows a line (and its argument) over the player. */
    static void showText(String text, String arg) {
        if (Sprite.player != null && text != null) {
            Sprite.player.overlay = FloatingText.create(Sprite.player, true, arg != null ? text + " " + arg : text, 48, 3);
        }
    }

    // ---- drawing helpers of the player's paint ----

    private static int clipX, clipY, clipW, clipH;

    /** Saves the clip before a partial draw (slot 10: the player's reveal). */
    static void setClip(int slot) {
        clipX = graphics.getClipX();
        clipY = graphics.getClipY();
        clipW = graphics.getClipWidth();
        clipH = graphics.getClipHeight();
    }

    /** Clips to the lower percent (0..100) of the screen, as a bar filling upward. */
    static void fillBar(int slot, int axis, int percent) {
        int h = screenHeight() * Math.min(percent, 100) / 100;
        graphics.clipRect(0, screenHeight() - h, screenWidth(), h);
    }

    static void resetClip(int slot) {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Called with a sprite's map rectangle (whole units) once it has drawn. The whole frame is
     * painted anew each time, so no drawn area has to be recorded.
     */
    static void setClip(Graphics g, int left, int top, int right, int bottom) {
    }

    static void setViewport(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    // ---- the per-frame hooks ----

    /** Counts the player's timers down; the world calls it once per frame in play. */
    static void tickPlayer() {
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        if (duelTimer > 0) {
            duelTimer--;
        }
        if (introTimer > 0) {
            introTimer--;
        }
        if (hitPauseTimer > 0) {
            hitPauseTimer--;
        }
        if (flashTimer > 0 && --flashTimer == 0) {
            isFlashing = false;
        }
    }

    /** The combo bonus line and the screen flash, over the sprites. */
    static void drawPlayerHud(Graphics g) {
        if (Sprite.player != null) {
            Sprite.player.drawComboHud();
        }
        if (flashTimer > 0) {
            g.setColor(flashColour);
            g.fillRect(0, 0, screenWidth(), screenHeight());
        }
    }

    /** The combo bonus: text 310 and, when counted, its step 1..4. */
    static void drawHud(int slot, int align, int code, int text, boolean counted, int sub) {
        String line = getString(text);
        if (line == null) {
            line = "";
        }
        if (counted) {
            line = line + " " + PlayerUnit.getComboStep();
        }
        graphics.setColor(0xFFFFFF);
        graphics.drawString(line, screenWidth() / 2, 40, Graphics.TOP | Graphics.HCENTER);
    }

    // ---- start-up: the action table ----

    /** Reads a little-endian 16-bit word. */
    static short readShort(byte[] data, int offset) {
        return (short) (data[offset] & 255 | (data[offset + 1] & 255) << 8);
    }

    /** Reads a whole resource, or null. */
    static byte[] readResource(String name) {
        InputStream in = Game.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Loads the action table (after the strings: records name their text). */
    static void initPlayer() {
        byte[] table = readResource("/actions.bin");
        if (table != null) {
            Action.load(table);
        }
    }

    // ---- sound ----

    /** Plays sound effect id (resource /sfx/<id>.wav); a missing sound or media layer is skipped. */
    static void playSound(int id) {
        try {
            InputStream in = Game.class.getResourceAsStream("/sfx/" + id + ".wav");
            if (in == null) {
                return;
            }
            Player p = Manager.createPlayer(in, "audio/x-wav");
            p.start();
        } catch (Throwable e) {
        }
    }

    // ---- music: a pack of entries; entry 31 of "/3" is the level music ----

    /** The key PlayerUnit.loadMusic hands to Animation.decode; none is shipped. */
    static Object musicKey;

    private static byte[] pack;
    private static int[] packOffsets;

    /** Pack format: entry count (16-bit LE), then per entry a 32-bit LE length, then the bytes. */
    static void openPack(String name) throws IOException {
        pack = readResource(name);
        if (pack == null) {
            throw new IOException(name);
        }
        int count = readShort(pack, 0);
        packOffsets = new int[count + 1];
        int pos = 2 + count * 4;
        for (int i = 0; i < count; i++) {
            packOffsets[i] = pos;
            int p = 2 + i * 4;
            pos += pack[p] & 255 | (pack[p + 1] & 255) << 8 | (pack[p + 2] & 255) << 16 | (pack[p + 3] & 255) << 24;
        }
        packOffsets[count] = pos;
    }

    /** A copy of one entry of the open pack. */
    static byte[] readBytes(int entry) {
        byte[] data = new byte[packOffsets[entry + 1] - packOffsets[entry]];
        System.arraycopy(pack, packOffsets[entry], data, 0, data.length);
        return data;
    }

    static void closePack() {
        pack = null;
        packOffsets = null;
    }

    /** The content type of a music entry. */
    static String musicType(int kind) {
        return "audio/midi";
    }

    /** Builds the music player once and starts it; setGameState calls this when play begins. */
    static void startMusic() {
        try {
            PlayerUnit.loadMusic();
            if (PlayerUnit.musicPlayer != null) {
                PlayerUnit.musicPlayer.start();
            }
        } catch (Throwable e) {
        }
    }

    /** Stops the music; setGameState calls this when play ends. */
    static void stopMusic() {
        if (PlayerUnit.musicPlayer != null) {
            try {
                PlayerUnit.musicPlayer.stop();
            } catch (Throwable e) {
            }
        }
    }

    // ===================== input =====================

    /**
     * Key bits. Digits '0'-'9' are bits 0-9; UP, DOWN, LEFT, RIGHT and FIRE are bits 10-14. The
     * code tests keypad key and arrow together, so 1028 is '2' or UP, 2304 '8' or DOWN, 4112 '4'
     * or LEFT, 8256 '6' or RIGHT and 16416 '5' or FIRE. '#' is the secondary action, bit 19.
     * '*' and the two soft keys have bits of their own.
     */
    static final int MASK_UP = 1028;
    static final int MASK_DOWN = 2304;
    static final int MASK_LEFT = 4112;
    static final int MASK_RIGHT = 8256;
    static final int MASK_FIRE = 16416;
    static final int MASK_SECONDARY = 1 << 19;
    static final int MASK_STAR = 1 << 15;
    static final int MASK_SOFT_LEFT = 1 << 16;
    static final int MASK_SOFT_RIGHT = 1 << 17;

    /** Keys held now. */
    static int keyState;
    /** Keys pressed since the frame before; set at the start of each frame from newPresses. */
    static int keyPresses;
    private static int newPresses;
    /** True from a key press to its release (touch clears it on a screen change). */
    static boolean keyHeld;
    /** The direction keys held at the last key event, as a mask. */
    static int pendingDir;
    /** The MIDP code of the last key pressed. */
    static int lastKey;
    /** Key masks that sprites pick by a parameter: up, down, left, right. */
    static int[] keyMasks = { MASK_UP, MASK_DOWN, MASK_LEFT, MASK_RIGHT };
    /** Set by suspendInput() for the rest of the frame. */
    static boolean inputLocked;
    static TouchInput input;
    /** Read by TouchInput in the item list (state 7). */
    boolean touchConfirm;
    /** 4 removes the fire, '#' and '*' touch buttons in play; set in the settings screen. */
    static int controlScheme;

    static void initInput() {
        input = TouchInput.getInstance(instance);
    }

    /** The key bits of a MIDP key code (MicroEmulator: arrows -1..-4, select -5, soft keys -6, -7). */
    static int keyBits(int keyCode) {
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << (keyCode - 48);
        }
        switch (keyCode) {
        case -1:
            return 1 << 10;
        case -2:
            return 1 << 11;
        case -3:
            return 1 << 12;
        case -4:
            return 1 << 13;
        case -5:
            return 1 << 14;
        case -6:
            return MASK_SOFT_LEFT;
        case -7:
            return MASK_SOFT_RIGHT;
        case 35:
            return MASK_SECONDARY;
        case 42:
            return MASK_STAR;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bits = keyBits(keyCode);
        keyState |= bits;
        newPresses |= bits;
        keyHeld = true;
        lastKey = keyCode;
        pendingDir = keyState & 16350;
    }

    protected void keyReleased(int keyCode) {
        keyState &= ~keyBits(keyCode);
        keyHeld = false;
        pendingDir = keyState & 16350;
    }

    /** The touch layer turns its 800x480 points back with (y, 480 - x), so they go in as (480 - y, x). */
    protected void pointerPressed(int x, int y) {
        input.startHoverTouch(480 - y, x);
    }

    protected void pointerDragged(int x, int y) {
        input.startTwoFingerTouch(480 - y, x);
    }

    protected void pointerReleased(int x, int y) {
        input.startOneFingerTouch(480 - y, x);
    }

    /** True while a key of the mask is down this frame (held, or pressed and already let go). */
    static boolean isKeyDown(int mask) {
        return ((keyState | keyPresses) & mask) != 0;
    }

    /** True on the frame a key of the mask went down. */
    static boolean isKeyPressed(int mask) {
        return (keyPresses & mask) != 0;
    }

    /** Uses up the keys of the mask: they read as up until pressed again. */
    static void consume(int mask) {
        keyState &= ~mask;
        keyPresses &= ~mask;
    }

    static void resetKeys() {
        keyState = 0;
        keyPresses = 0;
        newPresses = 0;
        pendingDir = 0;
    }

    /** Drops all keys and locks input for the rest of this frame. */
    static void suspendInput() {
        resetKeys();
        inputLocked = true;
    }

    static boolean isGameplayActive() {
        return state == 14;
    }

    /** A running sequence the touch layer offers to skip (bottom icon in play); nothing starts one yet. */
    static final class Level {
        boolean canSkip;
        boolean loaded;

        boolean isLoaded() {
            return loaded;
        }
    }

    static Level level;

    /** Focusable slots a touch in play could pick. */
    static final class Hud {
        Object[] slots;
        Object focusedSlot;
    }

    static Hud hud;

    // ===================== screens =====================

    /**
     * Text ids of the menu rows in the string table (strings.txt).
     */
    static final int TEXT_NEW_GAME = 0;
    static final int TEXT_SETTINGS = 1;
    static final int TEXT_EXIT = 2;
    static final int TEXT_TITLE = 3;
    static final int TEXT_RESUME = 4;
    static final int TEXT_MAIN_MENU = 5;
    static final int TEXT_TOUCH_BUTTONS = 6;
    static final int TEXT_YES = 7;
    static final int TEXT_NO = 8;
    static final int TEXT_ASK_LEAVE_LEVEL = 9;
    static final int TEXT_ASK_QUIT_GAME = 10;
    static final int TEXT_RETRY = 11;
    static final int TEXT_GAME_OVER = 12;
    static final int TEXT_LOADING = 13;

    /** Main menu rows; the last label gets no row and is drawn as the heading. */
    static int[] optionLabels = { TEXT_NEW_GAME, TEXT_SETTINGS, TEXT_EXIT, TEXT_TITLE };
    /** Pause menu rows, and its rows when it was entered from state 11. */
    static int[] menuLabels = { TEXT_RESUME, TEXT_SETTINGS, TEXT_MAIN_MENU };
    static int[] altMenuLabels = { TEXT_RESUME, TEXT_MAIN_MENU };
    /** Settings rows. */
    static int[] confirmLabels = { TEXT_TOUCH_BUTTONS };
    static final int[] gameOverLabels = { TEXT_RETRY, TEXT_MAIN_MENU };

    /** The state the current screen was entered from. */
    static int menuId;
    static int selectedIndex;
    static int firstVisible;
    static boolean selectionChanged;
    /** Yes/no popup over a menu: dialogType 0 is a message, else two rows; dialogChoice 1 is the top row (yes). */
    static boolean dialogActive;
    static int dialogType;
    static int dialogChoice;
    /** Text id of the popup's question. */
    static int dialogText;
    static int popupHeight;
    static boolean hideContinue;
    /** Scrolling text (state 15). */
    static int textScrollY;
    static boolean textScrolling;
    static boolean textSkippable;
    static boolean textSkipped;
    static int[] lineHeights;
    static int lineCount;
    /** Item list (state 7): bit 28 hides an entry, bit 31 disables it. */
    static int[] itemFlags;
    /** Pages (state 11). */
    static int pageType;
    static int pageArrows;
    static int pageChoice;
    /** Row tables: [table][layoutIndex][3] first row y, [9] row height, [10] row gap. Stand-in values. */
    static short[][][] layoutData;
    static int layoutIndex;

    /** The state seen on the last update, and the updates spent in it. */
    private static int shownState = -1;
    private static int screenTimer;
    private static boolean playerDown;
    private static javax.microedition.lcdui.Font menuFont;

    static void initScreens() {
        layoutData = new short[6][1][11];
        layoutData[2][0][3] = 130;
        layoutData[2][0][9] = 50;
        layoutData[2][0][10] = 24;
        layoutData[5][0][9] = 50;
        layoutData[5][0][10] = 22;
        menuFont = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_SYSTEM,
                javax.microedition.lcdui.Font.STYLE_BOLD, javax.microedition.lcdui.Font.SIZE_LARGE);
    }

    static void updateScreen() {
        input.update();
        keyPresses = newPresses;
        newPresses = 0;
        inputLocked = false;
        if (state != shownState) {
            shownState = state;
            screenTimer = 0;
            selectedIndex = 0;
        }
        ++screenTimer;
        switch (state) {
        case 0:
            // logo: a few seconds, or any key
            if (screenTimer > 40 || keyPresses != 0) {
                setGameState(6);
            }
            break;
        case 2:
            // loading: drawn once, then the level starts
            if (screenTimer > 1) {
                startLevel();
                setGameState(14);
            }
            break;
        case 6:
            updateMainMenu();
            break;
        case 8:
            updatePauseMenu();
            break;
        case 13:
            updateSettings();
            break;
        case 1:
        case 4:
            // phases of play the world sets (1 after a tram ride, 4 for a scripted walk): the
            // world runs on as in play; nothing in the code leads out of them
        case 14:
            if (isKeyPressed(MASK_SOFT_LEFT)) {
                menuId = 14;
                setGameState(8);
                break;
            }
            boolean down = player != null && player.getHealth() <= 0;
            if (down != playerDown) {
                playerDown = down;
                input.requestSetup();
            }
            updateWorld();
            break;
        case 18:
            updateGameOver();
            break;
        }
        selectionChanged = false;
    }

    /** Moves the focus over rows with up and down; returns the row chosen with fire, or -1. */
    private static int chooseRow(int rows) {
        if (isKeyPressed(MASK_UP)) {
            selectedIndex = (selectedIndex + rows - 1) % rows;
            playSound(27);
        } else if (isKeyPressed(MASK_DOWN)) {
            selectedIndex = (selectedIndex + 1) % rows;
            playSound(27);
        }
        if (isKeyPressed(MASK_FIRE) && selectedIndex < rows) {
            return selectedIndex;
        }
        return -1;
    }

    private static void openPopup(int question) {
        dialogActive = true;
        dialogType = 1;
        dialogChoice = 1;
        dialogText = question;
        input.requestSetup();
    }

    /** Runs the open yes/no popup: 1 for yes, 0 for no (or back), -1 while it stays open. */
    private static int updatePopup() {
        if (isKeyPressed(MASK_UP | MASK_DOWN)) {
            dialogChoice ^= 1;
        }
        int answer = -1;
        if (isKeyPressed(MASK_FIRE)) {
            answer = dialogChoice;
        } else if (isKeyPressed(MASK_SOFT_RIGHT)) {
            answer = 0;
        }
        if (answer >= 0) {
            dialogActive = false;
            input.requestSetup();
        }
        return answer;
    }

    /** The main menu shows one row fewer on a screen that is not extended. */
    static int mainMenuRows() {
        return Screen.isExtended() ? optionLabels.length - 1 : optionLabels.length - 2;
    }

    private static void updateMainMenu() {
        if (dialogActive) {
            if (updatePopup() == 1) {
                quit();
            }
            return;
        }
        int row = chooseRow(mainMenuRows());
        if (row < 0) {
            return;
        }
        switch (optionLabels[row]) {
        case TEXT_NEW_GAME:
            // a fresh play: only the save record carries over
            PlayerUnit.itemCounts = new byte[300];
            stories.removeAllElements();
            storySlots = new StoryRunner[2];
            storyFlags = new byte[256];
            scene.clearOverlay();
            itemLinesTimer = 0;
            setGameState(2);
            break;
        case TEXT_SETTINGS:
            menuId = 6;
            setGameState(13);
            break;
        case TEXT_EXIT:
            openPopup(TEXT_ASK_QUIT_GAME);
            break;
        }
    }

    private static void updatePauseMenu() {
        if (dialogActive) {
            if (updatePopup() == 1) {
                setGameState(6);
            }
            return;
        }
        int[] labels = menuId == 11 ? altMenuLabels : menuLabels;
        int row = chooseRow(labels.length);
        if (row < 0 && isKeyPressed(MASK_SOFT_LEFT | MASK_SOFT_RIGHT)) {
            row = 0;
        }
        if (row < 0) {
            return;
        }
        switch (labels[row]) {
        case TEXT_RESUME:
            setGameState(menuId == 11 ? 11 : 14);
            break;
        case TEXT_SETTINGS:
            menuId = 8;
            setGameState(13);
            break;
        case TEXT_MAIN_MENU:
            openPopup(TEXT_ASK_LEAVE_LEVEL);
            break;
        }
    }

    private static void updateSettings() {
        if (isKeyPressed(MASK_SOFT_LEFT | MASK_SOFT_RIGHT)) {
            setGameState(menuId);
            return;
        }
        int row = chooseRow(confirmLabels.length);
        if (row >= 0 && confirmLabels[row] == TEXT_TOUCH_BUTTONS) {
            controlScheme = controlScheme == 4 ? 0 : 4;
        }
    }

    /** Touch: button '5' retries and button '6' quits; keys: up and down, then fire. */
    private static void updateGameOver() {
        int row = chooseRow(gameOverLabels.length);
        if (isKeyPressed(1 << 5)) {
            row = 0;
        } else if (isKeyPressed(1 << 6)) {
            row = 1;
        }
        if (row == 0) {
            restoreCheckpoint();
            setGameState(14);
        } else if (row == 1) {
            setGameState(6);
        }
    }

    static void drawScreen(Graphics g) {
        int w = screenWidth();
        int h = screenHeight();
        switch (state) {
        case 1:
        case 4:
        case 8:
        case 14:
        case 18:
        case 20:
            drawWorld(g);
            break;
        default:
            g.setColor(0x101828);
            g.fillRect(0, 0, w, h);
        }
        g.setFont(menuFont);
        switch (state) {
        case 0:
            // placeholder logo: a plain panel
            g.setColor(0x3050A0);
            g.fillRect((w >> 1) - 150, (h >> 1) - 60, 300, 120);
            break;
        case 2:
            drawLabel(g, TEXT_LOADING, w >> 1, (h >> 1) - 20, 0xFFFFFF);
            break;
        case 6:
            drawLabel(g, optionLabels[optionLabels.length - 1], w >> 1, 95, 0xFFFFFF);
            if (dialogActive) {
                drawPopup(g, Layout.dialogY + (Layout.dialogHeight >> 1) - 50 + (Font.getHeight() >> 1),
                        sheets[0].frameHeight(6) + 16);
                break;
            }
            int first = layoutData[2][layoutIndex][3] + 20 + (Screen.isCompact() ? -63 : 0);
            int gap = layoutData[2][layoutIndex][10];
            int rowHeight = layoutData[2][layoutIndex][9];
            for (int j = 0; j < mainMenuRows(); ++j) {
                drawRow(g, optionLabels[j], 190, first + j * (gap + rowHeight) - 15, 420,
                        (rowHeight > 50 ? rowHeight : 50) + 16, j == selectedIndex);
            }
            break;
        case 8: {
            drawPanel(g);
            int rowH = sheets[0].frameHeight(0);
            if (dialogActive) {
                drawPopup(g, Layout.dialogY + (Layout.dialogHeight >> 1) - 43 + (Font.getHeight() >> 1), rowH);
                break;
            }
            int[] labels = menuId == 11 ? altMenuLabels : menuLabels;
            int top = Layout.dialogY + (Layout.dialogHeight >> 1) - labels.length * 35 - 8 + (menuId == 11 ? 5 : 25)
                    + (Font.getHeight() >> 1);
            drawRows(g, labels, top, rowH, 70);
            break;
        }
        case 13: {
            drawPanel(g);
            int rowH = Font.getHeight() + 35;
            int top = Layout.dialogY + (Layout.dialogHeight >> 1) - confirmLabels.length * 35;
            drawRows(g, confirmLabels, top, rowH, 70);
            // the touch-buttons row shows a box, filled while the buttons are on
            for (int i = 0; i < confirmLabels.length; ++i) {
                if (confirmLabels[i] == TEXT_TOUCH_BUTTONS) {
                    int y = top + i * 70 + (rowH >> 1) - 10;
                    g.setColor(0xFFFFFF);
                    g.drawRect(Layout.dialogX + 380, y, 20, 20);
                    if (controlScheme != 4) {
                        g.fillRect(Layout.dialogX + 384, y + 4, 13, 13);
                    }
                }
            }
            break;
        }
        case 14:
            if (!playerDown) {
                // the touch pad: centre (130, 350), as TouchInput measures it
                g.setColor(0x808080);
                g.drawArc(30, 250, 200, 200, 0, 360);
                g.drawArc(110, 330, 40, 40, 0, 360);
            }
            break;
        case 18:
            drawLabel(g, TEXT_GAME_OVER, w >> 1, 120, 0xFFFFFF);
            drawRow(g, gameOverLabels[0], 250, 220, 300, 40, selectedIndex == 0);
            drawRow(g, gameOverLabels[1], 250, 320, 300, 40, selectedIndex == 1);
            break;
        }
        if (state != 18) {
            drawTouchButtons(g);
        }
    }

    private static void drawPanel(Graphics g) {
        g.setColor(0x202C48);
        g.fillRect(Layout.dialogX, Layout.dialogY, 420, Layout.dialogHeight);
        g.setColor(0xFFFFFF);
        g.drawRect(Layout.dialogX, Layout.dialogY, 419, Layout.dialogHeight - 1);
    }

    /** Rows at the places TouchInput gives them: x dialogX + 1, 420 wide. */
    private static void drawRows(Graphics g, int[] labels, int top, int rowHeight, int step) {
        for (int i = 0; i < labels.length; ++i) {
            drawRow(g, labels[i], Layout.dialogX + 1, top + i * step, 420, rowHeight, i == selectedIndex);
        }
    }

    /** The yes/no popup: the question, then yes (top row) and no, 100 apart. */
    private static void drawPopup(Graphics g, int top, int rowHeight) {
        drawPanel(g);
        drawLabel(g, dialogText, Layout.dialogX + 210, Layout.dialogY + 110, 0xFFFFFF);
        drawRow(g, TEXT_YES, Layout.dialogX + 1, top, 420, rowHeight, dialogChoice == 1);
        drawRow(g, TEXT_NO, Layout.dialogX + 1, top + 100, 420, rowHeight, dialogChoice == 0);
    }

    private static void drawRow(Graphics g, int text, int x, int y, int w, int h, boolean focused) {
        g.setColor(focused ? 0xC08028 : 0x34405C);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
        drawLabel(g, text, x + (w >> 1), y + ((h - menuFont.getHeight()) >> 1), 0xFFFFFF);
    }

    private static void drawLabel(Graphics g, int text, int x, int y, int colour) {
        String s = getString(text);
        if (s != null) {
            g.setColor(colour);
            g.drawString(s, x, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The touch buttons TouchInput has placed; full-screen ones stay invisible (game over draws its own rows). */
    private static void drawTouchButtons(Graphics g) {
        for (int i = 0; i < input.buttons.length; ++i) {
            int[] b = input.buttons[i];
            if (b[5] <= 0 || b[2] <= 0 || b[2] >= screenWidth()) {
                continue;
            }
            g.setColor(input.isButtonActive(i) ? 0xE0A040 : 0x707070);
            g.drawRect(b[0], b[1], b[2] - 1, b[3] - 1);
            int cx = b[0] + (b[2] >> 1);
            int cy = b[1] + (b[3] >> 1);
            if (b[4] == -6) {
                // top icon: pause bars
                g.fillRect(cx - 10, cy - 12, 7, 24);
                g.fillRect(cx + 3, cy - 12, 7, 24);
            } else if (b[4] == -7) {
                // bottom icon: back arrow
                g.fillTriangle(cx - 12, cy, cx + 10, cy - 12, cx + 10, cy + 12);
            } else {
                g.drawChar((char) b[4], cx, cy - (menuFont.getHeight() >> 1), Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
}
