/*
 * Runs the frame thread and passes the canvas's paint, key and visibility events to GameLogic.
 * While playing is set, run measures the time since its last pass and hands it to GameLogic.update
 * under the canvas's lock. It passes the code that update returns to Device.changeState and asks
 * for a repaint. paint, keyPressed and keyReleased hold the same lock, so an update, a paint and
 * input never run at once.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The canvas and the loop that drives the game: a frame about every 40 ms while a day is played,
 * each code that GameLogic.update returns handed to Device. Frames, painting, keys and
 * commands take turns through the lock on this canvas.
 */
public final class Screen extends Canvas implements Runnable {
    public static Screen instance;
    public static boolean running = true;
    /** Set while the canvas shows a day, not the menu. */
    public static boolean playing;

    public Screen() {
        instance = this;
    }

    public void invalidate() {
        repaint();
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            if (playing) {
                synchronized (this) {
                    Device.changeState(GameLogic.update((int) (now - last)));
                }
                repaint();
            }
            // last moves on even while the menu is up, so time spent there is not charged to the
            // first frame back.
            last = now;
            try {
                // The sleep comes after the work, so a frame takes 40 ms plus the time of the
                // update.
                Thread.sleep(40);
            } catch (InterruptedException ignored) {}
        }
    }

    protected void paint(Graphics graphics) {
        synchronized (this) {
            GameLogic.paint(graphics);
            Device.dropSoftKeys();
        }
    }

    protected void keyPressed(int keyCode) {
        synchronized (this) {
            GameLogic.keyEvent(keyCode, 0);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (this) {
            GameLogic.keyEvent(keyCode, 1);
        }
    }

    protected void showNotify() {
        // Called as the canvas comes back into view. A key released while it was hidden sent no
        // keyReleased here.
        GameLogic.clearInputFlags();
    }
}
