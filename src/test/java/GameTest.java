import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The game started in-process as the emulator starts it (Headless, records in memory). After the
 * first test the frame loop is stopped and each test steps frames itself, as the loop does.
 */
public class GameTest {
    @BeforeClass
    public static void startEmulator() throws Exception {
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "Device"});
        for (int i = 0; i < 100 && Device.menu == null; i++) {
            Thread.sleep(50);
        }
    }

    static void step(int ms) {
        Device.changeState(GameLogic.update(ms));
    }

    static void select(int entry) {
        Device.menu.setSelectedIndex(entry, true);
        Device.midlet.commandAction(List.SELECT_COMMAND, Device.menu);
    }

    static void press(int key) {
        Screen.instance.keyPressed(key);
        Screen.instance.keyReleased(key);
    }

    @Test
    public void startShowsMenuAndPlayReachesDayZero() throws Exception {
        assertNotNull(Device.menu);
        assertNotNull(Device.loadRecord("DayRS"));
        select(0);
        assertEquals(1, GameLogic.gameState);
        assertEquals(2, GameLogic.nextScreen);
        // The loop grows the cover, then the page takes 5.
        for (int screen = 3; screen <= 5; screen++) {
            Thread.sleep(1500);
            press('5');
            assertEquals(screen, GameLogic.nextScreen);
        }
        Thread.sleep(1000);
        press('5');
        Thread.sleep(1500);
        assertEquals(0, GameLogic.gameState);
        assertEquals(0, GameLogic.actors[0].type);
    }
}
