/*
 * Plays single days frame by frame with the loop stopped, mostly on day 0. Each test checks the
 * game's statics and the painted canvas for one area: the menu, message pages, walking, items, the
 * exit, the HUD, shooting, throwing, grabbing, enemy behaviour, death and saving. JUnit runs
 * startEmulator before stepByHand, so the game is up before its loop stops. Static state carries
 * over between tests in an order JUnit leaves open, so each test starts a day or a state of its
 * own.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A day played on day 0's map: the player starts at (1, 1) in a room (x 1 to 10, y 1 to 4) with
 * the items in its first row; the enemies wait elsewhere until a test places them.
 */
public class GameTest extends Emulator {
    /**
     * The tracer's colour, looked for among rendered pixels.
     */
    static final int TRACER = 0xffff80;

    @BeforeClass
    public static void stepByHand() throws InterruptedException {
        stopLoop();
    }

    static Actor player() {
        return GameLogic.actors[0];
    }

    /** Steps frames until the player's health changes, at most 10 s; the change. */
    static int nextHitOnPlayer() {
        int health = player().health;
        // Runs at most 200 frames. Returns 0 if no hit came, and a negative value if health rose.
        for (int t = 0; t < 10000 && player().health == health; t += 50) {
            step(50);
        }
        return health - player().health;
    }

    @Test
    public void menuPlaysTheSavedDayResumesAPausedOneAndResets() {
        // With streak 2 saved, code 1004 releases the day, and the first menu entry then opens day
        // 2.
        GameLogic.streak = 2;
        GameLogic.saveProgress();
        changeState(1004);
        assertNull(GameLogic.actors);
        select(0);
        assertEquals(2, GameLogic.dayIndex);
        closeMessages();
        Actor[] day = GameLogic.actors;
        // Pressed and never released. The resumed day must come back with btnFlags cleared.
        Screen.instance.keyPressed('6');
        softKey(9);
        step(50);
        assertTrue(menuShown());
        select(0);
        // Resuming keeps the same actor array instead of building a new day.
        assertSame(day, GameLogic.actors);
        assertEquals(0, GameLogic.btnFlags);
        // The second entry writes the record back to 0 and 0.
        select(1);
        assertArrayEquals(new byte[]{0, 0}, Device.loadRecord("DayRS"));
    }

    @Test
    public void messagesGrowTurnScrollAndLeaveForTheMenu() {
        GameLogic.dayIndex = 0;
        changeState(33);
        // This is one frame of 300 ms, unlike steps, which splits the time into 50 ms frames.
        step(300);
        // Half the cover has grown from the bottom over the map.
        int[] canvas = render();
        int width = Device.getWidth();
        int height = Device.getHeight();
        // Every pixel from the middle plus 2 rows down is black. With a height of 320 that covers
        // rows 162 to 319, which is 158 rows, or 160 - 2.
        assertEquals(width * (height / 2 - 2), count(canvas, 0, 0, height / 2 + 2, width, height));
        // Grey walls still show above the middle.
        assertTrue(count(canvas, 0x808080, 0, 0, width, height / 2 - 2) > 0);
        steps(1100);
        int[] page2 = render();
        assertTrue(count(page2, 0xffffff, 0, 0, width, height) > 0);
        hold('8', 300);
        assertArrayEquals("a short page stays", page2, render());
        softKey(1);
        // Soft key 1 also turns the page, moving nextScreen to 3.
        assertEquals(3, GameLogic.nextScreen);
        steps(450);
        int[] page3 = render();
        hold('8', 300);
        assertFalse("a tall page scrolls", java.util.Arrays.equals(page3, render()));
        hold('2', 300);
        assertArrayEquals(page3, render());
        // Soft key 9 leaves for the menu. The first entry then shows the messages again in state
        // 1.
        softKey(9);
        step(50);
        assertTrue(menuShown());
        select(0);
        assertEquals(1, GameLogic.gameState);
        closeMessages();
        assertEquals(0, GameLogic.gameState);
    }

    @Test
    public void walkingStopsAtWallsAndObstaclesAndTheViewLooksAhead() {
        startDay(0);
        // The view is read after a render, so the value compared is the one that was painted.
        render();
        int viewY = TileMap.getViewY();
        hold('8', 600);
        // Twelve frames of 8 take the player from row 1 to row 2, and no further.
        assertEquals(2, player().y >> 16);
        render();
        // The view moves more than 16 pixels, and the look-ahead offset cameraOffset[1] is
        // positive.
        assertTrue(TileMap.getViewY() - viewY > 16);
        assertTrue(GameLogic.cameraOffset[1] > 0);
        hold('4', 600);
        // The player stops 656 units left of tile 1's centre (32768 - 32112). So 1 << 16 | 32112
        // is 97648.
        assertEquals(1 << 16 | 32112, player().x);
        hold('6', 1100);
        hold('8', 1000);
        // The low obstacle at (3, 3) stops the walk down.
        assertEquals(3, player().x >> 16);
        // The player ends 655 units past the centre of row 2 (33423 - 32768).
        assertEquals(2 << 16 | 33423, player().y);
    }

    @Test
    public void itemsTakeEffectWhenWalkedOver() {
        startDay(0);
        // The throw joins the bonus weapon on its tile: both are taken there.
        place(2, 3, 1);
        render();
        // 90 frames of walking right along the room's first row.
        hold('6', 4500);
        assertEquals(0, GameLogic.actors[1].state + GameLogic.actors[2].state);
        // The pickups give 30 bonus shots, ammo 4 and one key.
        assertEquals(30, GameLogic.bonusShots);
        assertEquals(4, GameLogic.ammo);
        assertEquals(1, GameLogic.keys);
        assertEquals("health stays while full", 1, GameLogic.actors[3].state);
        // Below full health the health item now applies: 100 + 250 = 350, and the item's state
        // drops to 0.
        player().health = 100;
        hold('4', 1600);
        assertEquals(350, player().health);
        assertEquals(0, GameLogic.actors[3].state);
    }

    @Test
    public void theExitWantsEveryKeyThenTheClockStartsTheNextDayAndSaves() {
        // Clears saved progress, so the record after the exit can be checked as 1 and 1.
        GameLogic.resetProgress();
        startDay(0);
        place(0, 16, 10);
        // The first visit to the exit shows page 77 and pauses play in state 1 instead of starting
        // the clock.
        hold('4', 600);
        assertEquals(77, GameLogic.nextScreen);
        assertEquals(1, GameLogic.gameState);
        closeMessages();
        assertEquals(0, GameLogic.gameState);
        // With keys set to 0, stepping off the exit and back on starts state 4.
        GameLogic.keys = 0;
        hold('6', 600);
        hold('4', 600);
        assertEquals(4, GameLogic.gameState);
        // After 97 frames (4850 ms) the state is still 4. The next frame ends it, which pins the
        // change to a single frame.
        steps(4850);
        assertEquals(4, GameLogic.gameState);
        step(50);
        assertEquals(1, GameLogic.dayIndex);
        assertEquals(6, GameLogic.nextScreen);
        // The record now holds 1 and 1.
        assertArrayEquals(new byte[]{1, 1}, Device.loadRecord("DayRS"));
    }

    @Test
    public void theLastDayEndsWithTwoMessagesTheClockAndTheMenu() {
        GameLogic.streak = 5;
        startDay(5);
        // Enemies 2 and 3 would hold the player in aim mode, which the exit waits out.
        place(find(2), 2, 1);
        place(find(3), 3, 1);
        place(0, 15, 6);
        GameLogic.keys = 0;
        hold('6', 600);
        // With keys at 0, reaching the exit on this day shows page 7, and closing it starts state
        // 4.
        assertEquals(7, GameLogic.nextScreen);
        closeMessages();
        assertEquals(4, GameLogic.gameState);
        // After 98 frames the day is released and the menu is back, with 0 as the record's first
        // byte.
        steps(4900);
        assertNull(GameLogic.actors);
        assertTrue(menuShown());
        assertEquals(0, Device.loadRecord("DayRS")[0]);
    }

    @Test
    public void theHudShowsHealthWeaponThrowsAndKeys() {
        startDay(0);
        int width = Device.getWidth();
        int height = Device.getHeight();
        // Health 250 sets the length of the red bar in rows 0 to 4. With a width of 240 the count
        // is 2 * 118 = 236.
        player().health = 250;
        int[] before = render();
        assertEquals(2 * ((width - 4) / 2), count(before, 0xaf0000, 0, 0, width, 5));
        // A 12 by 6 box at the right edge holds 60 pixels of the weapon icon. After the walk, the
        // same 60 pixels are in the bonus weapon's colour.
        assertEquals(60, count(before, 0xc0c0c0, width - 12, 6, width, 12));
        int throwIcons = count(before, 0x40c040, 0, height - 7, 40, height);
        // No key icon shows yet. The walk over the items adds one, along with more throw icons.
        assertEquals(0, count(before, 0xffd000, 0, 7, 12, 13));
        hold('6', 4500);
        int[] after = render();
        assertEquals(60, count(after, 0x00e0e0, width - 12, 6, width, 12));
        assertTrue(count(after, 0x40c040, 0, height - 7, 40, height) > throwIcons);
        assertTrue(count(after, 0xffd000, 0, 7, 12, 13) > 0);
    }

    @Test
    public void anEnemyInSightIsShotAtTheCadenceAndLiesDead() {
        startDay(0);
        place(0, 1, 2);
        int target = find(2);
        Actor enemy = place(target, 5, 2);
        // One frame is enough for the enemy in sight to become the selected target and for a
        // tracer and a flash to be drawn.
        step(50);
        assertEquals(target, GameLogic.selectedActor);
        int[] canvas = render();
        assertTrue("tracer", count(canvas, TRACER, 0, 0, Device.getWidth(), Device.getHeight()) > 0);
        assertTrue("muzzle flash", count(canvas, 0xffff40, 0, 0, Device.getWidth(), Device.getHeight()) > 0);
        // Counts red pixels below row 8, counted again later to see the bar shrink.
        int bar = count(canvas, 0xff0000, 0, 8, Device.getWidth(), Device.getHeight());
        steps(250);
        assertEquals(350, enemy.health);
        // A shot each 400 ms: the cooldown params[5] goes up by the weapon's delay.
        int shots = 0;
        // 32 frames (1600 ms) at one shot per 400 ms give exactly 4 rises of the cooldown.
        for (int t = 0; t < 1600; t += 50) {
            int cooldown = player().params[5];
            step(50);
            shots += player().params[5] > cooldown ? 1 : 0;
        }
        assertEquals(4, shots);
        assertTrue("the bar shrinks", count(render(), 0xff0000, 0, 8, Device.getWidth(), Device.getHeight()) < bar);
        // Low enough that within 8 frames the enemy is down with animation 17, and it is still the
        // first actor on its tile.
        enemy.health = 50;
        steps(400);
        assertEquals(0, enemy.state);
        assertEquals(17, enemy.getAnimation());
        assertEquals("it stays lying on its tile", target, TileMap.firstActorAt(enemy.tile));
    }

    @Test
    public void fireWithNoTargetShootsOnceStraightAhead() {
        startDay(0);
        // One frame of 6 turns the player right before it is placed at (1, 2), so the shot runs
        // rightward along row 2.
        hold('6', 50);
        place(0, 1, 2);
        // 5 stays down for all 30 frames.
        Screen.instance.keyPressed('5');
        int runs = 0;
        boolean shown = false;
        for (int t = 0; t < 1500; t += 50) {
            step(50);
            int[] canvas = render();
            // The player's screen position is its canvas coordinates minus the view.
            int playerX = TileMap.toScreenX(player().x, 0) - TileMap.getViewX();
            int playerY = TileMap.toScreenY(0, player().y) - TileMap.getViewY();
            boolean tracer = false;
            for (int i = 0; i < canvas.length; i++) {
                if ((canvas[i] & 0xffffff) == TRACER) {
                    // Right along the player's row, from the gun toward the aimed tile's corner.
                    assertTrue(i % Device.getWidth() > playerX);
                    assertTrue(Math.abs(i / Device.getWidth() - playerY) < TileMap.TILE);
                    tracer = true;
                }
            }
            // Counts tracer appearances: a frame with tracer pixels that follows one without them
            // starts a new run.
            runs += tracer && !shown ? 1 : 0;
            shown = tracer;
        }
        Screen.instance.keyReleased('5');
        assertEquals("one shot while 5 is held", 1, runs);
    }

    @Test
    public void aThrowFliesInAnArcAndHurtsWithinTwoTilesOfItsLanding() {
        startDay(0);
        place(0, 1, 2);
        // The target is at (5, 2), near is one tile past it and far is three tiles past it.
        Actor target = place(find(2), 5, 2);
        Actor near = place(find(3), 6, 2);
        Actor far = place(find(1), 8, 2);
        step(50);
        // One frame of 0 throws. Ammo drops to 2, and actor 65 carries the throw in state 2.
        hold('0', 50);
        assertEquals(2, GameLogic.ammo);
        Actor shot = GameLogic.actors[65];
        assertEquals(2, shot.state);
        // After 7 frames, green pixels show more than 20 rows above the player's row, at the top
        // of the arc.
        steps(350);
        int[] canvas = render();
        int playerY = TileMap.toScreenY(0, player().y) - TileMap.getViewY();
        assertTrue("above the line", count(canvas, 0x40c040, 0, 0, Device.getWidth(), playerY - 20) > 0);
        // Steps until the throw ends. This loop has no frame limit.
        while (shot.state != 0) {
            step(50);
        }
        assertTrue(target.health < 400);
        assertTrue(near.health < 500);
        // The far enemy keeps its 300 health.
        assertEquals(300, far.health);
    }

    @Test
    public void walkingIntoAnEnemyGrabsItAndHitsItWhenTheGrabEnds() {
        startDay(0);
        place(0, 1, 2);
        int victim = find(2);
        Actor enemy = place(victim, 3, 2);
        Screen.instance.keyPressed('6');
        // Walks right for up to 40 frames, until the player's params[6] reads 4.
        for (int t = 0; t < 2000 && player().params[6] != 4; t += 50) {
            step(50);
        }
        Screen.instance.keyReleased('6');
        assertEquals(victim, GameLogic.selectedActor);
        int health;
        // Health is read before each frame, so after the loop it holds the value from just before
        // the grab ended.
        do {
            health = enemy.health;
            step(50);
        } while (player().params[6] == 4);
        // The frame that ends the grab deals 150 and leaves the enemy's params[1] at 6.
        assertEquals(health - 150, enemy.health);
        assertEquals("turned away from the player", 6, enemy.params[1]);
    }

    @Test
    public void aPatrollingEnemyTurnsEveryThreeSeconds() {
        startDay(0);
        Actor enemy = GameLogic.actors[find(1)];
        // With the timer at 0, the first frame turns the enemy to 4. It still faces 4 at 2950 ms
        // and has changed to 0 by 3150 ms.
        enemy.timer = 0;
        step(50);
        assertEquals(4, enemy.params[1]);
        steps(2900);
        assertEquals(4, enemy.params[1]);
        steps(200);
        assertEquals(0, enemy.params[1]);
    }

    @Test
    public void aHitEnemyIsAlertedWarnsOthersAndShootsWithDistanceFalloff() {
        startDay(0);
        // Enemy 4 stands in a pen of low obstacles: it sees and shoots over them but cannot leave.
        Actor enemy = GameLogic.actors[find(4)];
        // High enough that the player's own fire never kills this enemy during the test.
        enemy.health = 30000;
        Actor other = place(find(2), 15, 8);
        place(find(1), 1, 1);
        place(0, 12, 6);
        assertEquals("full damage within 2 tiles", 150, nextHitOnPlayer());
        // The pixel at x 0 of the middle row is pure red in the frame of the hit.
        assertEquals("red flash", 0xff0000, render()[Device.getWidth() * (Device.getHeight() / 2)] & 0xffffff);
        assertEquals(6, enemy.params[6]);
        assertEquals(0, other.params[8]);
        // The warned enemy gets a params[5] from 200 up to 799.
        assertTrue(other.params[5] >= 200 && other.params[5] < 800);
        // Moved two rows, to the 4-tile distance of the next assert.
        place(0, 12, 4);
        // A shot may be in flight from before the step back.
        steps(400);
        player().health = 500;
        // 105 is 70 % of the full 150.
        assertEquals("less at 4 tiles", 105, nextHitOnPlayer());
    }

    @Test
    public void anAlertedEnemyOutOfReachWalksTowardThePlayer() {
        startDay(0);
        Actor enemy = place(find(2), 10, 4);
        // Enough health to live through the player's fire while it walks.
        enemy.health = 30000;
        place(0, 4, 4);
        // 10 frames let it become alerted. Over the next 40 frames its smallest x must reach tile
        // 8 or less, at least two tiles nearer than 10.
        steps(500);
        assertEquals(6, enemy.params[6]);
        int nearest = enemy.x;
        for (int t = 0; t < 2000; t += 50) {
            step(50);
            nearest = Math.min(nearest, enemy.x);
        }
        assertTrue(nearest >> 16 <= 8);
    }

    /**
     * The 20 s timeout fails the test instead of letting it hang.
     */
    @Test(timeout = 20000)
    public void anAlertedEnemyOnThePlayersTileInACornerStaysThere() {
        startDay(0);
        // (10, 4) has walls right, below and below-right: only its own tile is left.
        Actor enemy = place(find(2), 10, 4);
        enemy.health = 30000;
        place(0, 10, 4).health = 30000;
        // After one frame of 5 and then 100 frames, the enemy is alerted and still on the player's
        // tile.
        hold('5', 50);
        steps(5000);
        assertEquals(6, enemy.params[6]);
        assertEquals(player().tile, enemy.tile);
    }

    @Test
    public void deathShowsTheBoxThenTheMenuOrTheSameDayAgain() {
        // Ending 0 closes the box with 5 and gets the menu. Ending 1 uses soft key 13 with
        // canRetry and restarts the day at 500 health. Ending 2 uses the same key without canRetry
        // and gets the menu.
        for (int ending = 0; ending < 3; ending++) {
            startDay(0);
            GameLogic.actors[find(4)].health = 30000;
            place(0, 12, 6);
            // Health 1, so the next hit kills.
            player().health = 1;
            nextHitOnPlayer();
            assertEquals(2, GameLogic.gameState);
            assertEquals(17, player().getAnimation());
            // A press one frame into the box is ignored: after 29 more frames the state is still
            // 2.
            hold('5', 50);
            steps(1450);
            assertEquals("keys wait for the full box", 2, GameLogic.gameState);
            step(50);
            assertTrue(count(render(), 0xffffff, 0, 0, Device.getWidth(), Device.getHeight()) > 0);
            if (ending == 0) {
                hold('5', 50);
            } else {
                GameLogic.canRetry = ending == 1;
                softKey(13);
                step(50);
            }
            if (ending == 1) {
                assertEquals(1, GameLogic.gameState);
                assertEquals(500, player().health);
            } else {
                assertNull(GameLogic.actors);
                assertTrue(menuShown());
            }
        }
    }

    @Test
    public void progressIsReadBackAtStartButNotWrittenInDebugMode() {
        GameLogic.streak = 3;
        GameLogic.bestStreak = 4;
        GameLogic.saveProgress();
        GameLogic.releaseResources();
        GameLogic.loadProgress();
        assertEquals(3, GameLogic.streak);
        assertEquals(4, GameLogic.bestStreak);
        assertTrue(menuShown());
        select(0);
        // The first menu entry opens the day of the loaded streak, 3.
        assertEquals(3, GameLogic.getDayIndex());
        GameLogic.debugMode = true;
        try {
            GameLogic.resetProgress();
        } finally {
            GameLogic.debugMode = false;
        }
        // The record is unchanged at 3 and 4, so the reset wrote nothing in debug mode.
        assertArrayEquals(new byte[]{3, 4}, Device.loadRecord("DayRS"));
    }

    @Test
    public void debugKeysDoNothingOutsideDebugMode() {
        startDay(0);
        // Here # leaves play in state 0, while DebugTest shows it reaches state 4 in debug mode.
        hold('#', 50);
        assertEquals(0, GameLogic.gameState);
    }

    @Test
    public void withSoundOnADayPlaysOnWhereThePhoneHasNoSound() {
        // Sound is on before day 1 starts, and play still holds state 0 after 10 frames of
        // walking.
        Device.soundOn = 1;
        startDay(1);
        hold('6', 500);
        assertEquals(0, GameLogic.gameState);
        GameLogic.playSound(-1, 0);
        // Device.player stays null after a sound request.
        assertNull(Device.player);
    }

    @Test
    public void approxDistanceAndBezier() {
        // The sign does not matter: (-3, 4) gives 5, and (2, 1) gives 2.
        assertEquals(5, GameLogic.approxDistance(-3, 4));
        assertEquals(2, GameLogic.approxDistance(2, 1));
        GameLogic.bezier(0, 0, 100, -100, 200, 0, 0);
        assertEquals(0, GameLogic.curveX);
        // t runs from 0 to 256. The expected midpoint fits a quadratic curve with weights 1/4, 1/2
        // and 1/4: x = 50 + 50 = 100 and y = -100 / 2 = -50.
        GameLogic.bezier(0, 0, 100, -100, 200, 0, 128);
        assertEquals(100, GameLogic.curveX);
        assertEquals(-50, GameLogic.curveY);
        GameLogic.bezier(0, 0, 100, -100, 200, 0, 256);
        assertEquals(200, GameLogic.curveX);
        assertEquals(0, GameLogic.curveY);
    }
}
