/*
 * Checks debug mode on one run of day 0 with the loop stopped. Key 3 keeps the player at 500
 * health while the penned enemy fires more than once, a throw with 0 leaves ammo at 3, and #
 * starts state 4 without writing the record.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Debug mode, as the MIDlet turns it on for the app property Debug: true. */
public class DebugTest extends Emulator {
    /**
     * JUnit runs the base class's startEmulator before this method, so the game is already running
     * when its loop is stopped and debug mode is turned on.
     */
    @BeforeClass
    public static void debugMode() throws InterruptedException {
        stopLoop();
        GameLogic.enableDebug();
    }

    @Test
    public void key3MakesThrowsFreeAndThePlayerUnhurtAndHashStartsTheClockSavingNothing() {
        startDay(0);
        hold('3', 50);
        // The enemy in the pen of day 0 shoots at the player two tiles away.
        Actor enemy = GameLogic.actors[find(4)];
        enemy.health = 30000;
        place(0, 12, 6);
        int shots = 0;
        // 100 frames of 50 ms. A shot is counted whenever the enemy's cooldown params[5] rises
        // within one frame.
        for (int t = 0; t < 5000; t += 50) {
            int cooldown = enemy.params[5];
            step(50);
            shots += enemy.params[5] > cooldown ? 1 : 0;
        }
        assertTrue(shots > 1);
        assertEquals(500, GameLogic.actors[0].health);
        hold('0', 50);
        assertEquals(3, GameLogic.ammo);
        assertEquals(2, GameLogic.actors[65].state);
        hold('#', 50);
        assertEquals(4, GameLogic.gameState);
        // 98 frames. With the one frame of the # press, that makes 4950 ms, and by then the day
        // index has moved on.
        steps(4900);
        assertEquals(1, GameLogic.dayIndex);
        // The record still holds 0 and 0, so the day advanced without being saved.
        assertArrayEquals(new byte[]{0, 0}, Device.loadRecord("DayRS"));
    }
}
