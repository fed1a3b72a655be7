/*
 * Drives the game for the test classes. The emulator starts once for each class, and helpers then
 * run frames, send keys, menu picks and soft keys, move actors and read back the painted canvas.
 * Frames, state changes and painting all hold the monitor of Screen.instance, so they never run at
 * the same time as a frame of the loop thread. Every helper works on the game's static state,
 * which carries over from one test to the next within the JVM.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;

/**
 * Starts the game in-process as the emulator starts it (Headless, records in memory), and steps
 * it as the frame loop does: each code update returns goes to Device.changeState.
 */
public abstract class Emulator {
    @BeforeClass
    public static void startEmulator() throws Exception {
        // Headless runs the MIDlet Device with its records in memory. Loading it through the
        // system class loader lets the tests refer to the same classes, and so the same statics,
        // as the game.
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Device"});
        // Polls up to 100 times at 50 ms, about 5 s, for the menu. If the menu never appears, the
        // start goes on without failing.
        for (int i = 0; i < 100 && Device.menu == null; i++) {
            Thread.sleep(50);
        }
    }

    /** Stops the loop thread, so that a test steps every frame itself. */
    static void stopLoop() throws InterruptedException {
        Screen.running = false;
        // Gives the loop thread time to see the cleared flag before the test runs its own frames.
        Thread.sleep(200);
    }

    /** A frame as the loop runs it, under the canvas's lock that painting takes too. */
    static void step(int ms) {
        synchronized (Screen.instance) {
            // changeState takes the same monitor again, which Java allows because the lock is
            // reentrant.
            changeState(GameLogic.update(ms));
        }
    }

    static void changeState(int code) {
        synchronized (Screen.instance) {
            Device.changeState(code);
        }
    }

    static void steps(int ms) {
        // Runs whole 50 ms frames while t < ms. So steps(100) runs 2 frames and steps(4900) runs
        // 98. A ms that is not a multiple of 50 rounds up, so steps(30) still runs one frame.
        for (int t = 0; t < ms; t += 50) {
            step(50);
        }
    }

    static void select(int entry) {
        // Selects the entry, then sends the list's select command to the MIDlet, as a pick on the
        // list would.
        Device.menu.setSelectedIndex(entry, true);
        Device.midlet.commandAction(List.SELECT_COMMAND, Device.menu);
    }

    static void softKey(int id) {
        Device.midlet.commandAction(Device.softKeys[id], Screen.instance);
    }

    /** A key held down for ms of frames. */
    static void hold(int key, int ms) {
        // The key stays down for every frame of steps, so hold(key, 50) is exactly one frame.
        Screen.instance.keyPressed(key);
        steps(ms);
        Screen.instance.keyReleased(key);
    }

    /** Turns message pages with 5 until play goes on. */
    static void closeMessages() {
        // Each round is one frame with 5 down followed by one 600 ms frame. The loop never ends if
        // gameState stays at 1.
        while (GameLogic.gameState == 1) {
            hold('5', 50);
            step(600);
        }
    }

    /** Starts day as a retry after death does (code 33), closes its messages and waits out the 100 ms without input. */
    static void startDay(int day) {
        // Set before code 33, which then starts the day at this index.
        GameLogic.dayIndex = (byte) day;
        changeState(33);
        closeMessages();
        // Two 50 ms frames.
        steps(100);
    }

    static int find(int type) {
        // Returns the first actor of the type in index order, or -1 if there is none. Callers use
        // the result as an array index without checking it.
        for (int i = 0; i < GameLogic.actorCount; i++) {
            if (GameLogic.actors[i].type == type) {
                return i;
            }
        }
        return -1;
    }

    /** Puts actor index at the centre of a tile. */
    static Actor place(int index, int x, int y) {
        Actor actor = GameLogic.actors[index];
        // The tile number goes in the high 16 bits and half a tile (32768 of 65536) in the low
        // bits. For example, x 12 gives 786432 + 32768 = 819200. The shift binds tighter than |.
        actor.x = x << 16 | 32768;
        actor.y = y << 16 | 32768;
        // Tells TileMap about the move, since later asserts read the actor's tile.
        TileMap.updateActor(index);
        return actor;
    }

    /** Device shows the menu, not a day. */
    static boolean menuShown() {
        return !Screen.playing && Device.menu != null;
    }

    /** The canvas as GameLogic paints it. */
    static int[] render() {
        int width = Device.getWidth();
        Image image = Image.createImage(width, Device.getHeight());
        synchronized (Screen.instance) {
            // Painted under the canvas lock, so painting cannot overlap a frame.
            GameLogic.paint(image.getGraphics());
        }
        int[] rgb = new int[width * Device.getHeight()];
        // Pixels are row-major with a scan length of width, which count indexes as y * width + x.
        image.getRGB(rgb, 0, width, 0, 0, width, Device.getHeight());
        return rgb;
    }

    /** Pixels of a colour in a box of the canvas. */
    static int count(int[] rgb, int color, int left, int top, int right, int bottom) {
        int found = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // The box is half-open, from left to right - 1 and from top to bottom - 1. The
                // alpha byte is masked off before comparing.
                if ((rgb[y * Device.getWidth() + x] & 0xffffff) == color) {
                    found++;
                }
            }
        }
        return found;
    }
}
