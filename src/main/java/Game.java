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
        state = 0;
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

    static void setGameState(int next) {
        state = next;
    }

    static void updateScreen() {
    }

    static void drawScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth(), screenHeight());
    }

    // ---- members from other parts ----
}
