/*
 * Runs the start with the game's own frame loop still running. It checks the record written at
 * launch and the menu on the display, opens day 0 and turns its message pages with timed presses
 * of 5. It then looks for the player, an item, a wall and the health bar on the canvas, and leaves
 * through the third menu entry, which stops the loop.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The start, with the program's own frame loop running. */
public class StartTest extends Emulator {
    @Test
    public void startWritesTheRecordShowsTheMenuAndPlayOpensDayZero() throws Exception {
        assertArrayEquals(new byte[]{0, 0}, Device.loadRecord("DayRS"));
        assertEquals(Device.menu, Display.getDisplay(Device.midlet).getCurrent());
        // Holding the canvas lock keeps the loop thread from running a frame between the pick and
        // the reads.
        synchronized (Screen.instance) {
            select(0);
            assertEquals(0, GameLogic.dayIndex);
            assertEquals(1, GameLogic.gameState);
            render();
            // The view is on the player, so the growing cover hides the day's map around it.
            assertEquals(Device.getWidth() / 2, TileMap.toScreenX(GameLogic.actors[0].x, 0) - TileMap.getViewX());
            assertEquals(Device.getHeight() / 2, TileMap.toScreenY(0, GameLogic.actors[0].y) - TileMap.getViewY());
        }
        // The loop grows the cover and shows the page, which 5 turns: 2, 3, 4, 5.
        for (int screen = 3; screen <= 5; screen++) {
            // 2.5 s of loop frames lets each page show before 5 turns it.
            Thread.sleep(2500);
            Screen.instance.keyPressed('5');
            assertEquals(screen, GameLogic.nextScreen);
        }
        Thread.sleep(2500);
        Screen.instance.keyPressed('5');
        // Gives play 2 s to resume after the last page.
        Thread.sleep(2000);
        assertEquals(0, GameLogic.gameState);
        synchronized (Screen.instance) {
            int[] canvas = render();
            int width = Device.getWidth();
            int height = Device.getHeight();
            assertTrue("the player", count(canvas, 0x3060ff, 0, 0, width, height) > 0);
            assertTrue("an item", count(canvas, 0x00e0e0, 0, 8, width, height) > 0);
            assertTrue("a wall", count(canvas, 0x808080, 0, 0, width, height) > 0);
            assertTrue("the health bar", count(canvas, 0xaf0000, 0, 0, width, 4) > 0);
        }
        softKey(9);
        // Gives the menu 1 s to appear before the third entry is picked.
        Thread.sleep(1000);
        select(2);
        assertFalse("Exit ends the loop", Screen.running);
    }
}
