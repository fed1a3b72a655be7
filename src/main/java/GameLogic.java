/*
 * Runs the play screen of a tile-based shooter, with all of its state held in static fields.
 * update advances one frame and returns the next state code, paint draws the same state, and
 * keyEvent records held keys in btnFlags and requests in nextState for update to act on. gameState
 * picks the mode: 0 is play, 1 is a message behind a curtain, 2 is the death box and 4 is the
 * day-end clock. In play the player locks on to the nearest visible enemy, and enemies of types 1
 * to 4 patrol, chase along paths from findPath and shoot back. Shots are traced tile by tile into
 * trails whose damage lands later in update. Positions are 16.16 fixed point with one tile per
 * 65536, actor 0 is the player, and initSineTable, initGame, initMap and initEffects must have run
 * before play.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLogic {
    /**
     * Set by the first initGame call so that later calls return at once; nothing in this class
     * clears it.
     */
    private static boolean initialized = false;
    public static int dayTimer;
    /**
     * Set by debug key 3 while debugMode is on, and cleared by initSineTable. While it is set,
     * throws keep their ammo and applyDamage ignores every hit on actor 0.
     */
    private static boolean cheatMode;
    private static boolean hasUnlocked;
    /**
     * 256 ints packed by initSineTable from 1024 bytes of resource 655390, four bytes per int,
     * with the first byte in the top eight bits.
     */
    private static int[] lookupTable;
    /**
     * Number of days in a run. update ends the run with code 1002 once dayIndex reaches it, and
     * the clock in paint picks its hour formula by it.
     */
    public static final int maxDays = 6;
    /**
     * Four hit-scan trails. fireShot fills a free one with params [0] elapsed ms, [1] to [4]
     * screen start and end, [5] duration, [6] shooter, [7] target, [8] weapon, [9] previous
     * target, [10] to [13] origin and aim tiles, [14] spread, [17] hit type and [18] hit actor;
     * update reads these to apply the damage.
     */
    private static Actor[] trails;
    /**
     * Two flash sprites; params[0] holds the index of the actor whose muzzle each one follows
     * while its one-shot animation runs.
     */
    private static Actor[] muzzleFlashes;
    /**
     * Output of the trace in fireShot: the actor hit or -1, and the hit point in 16.16. update
     * also stores each resolved trail's target in hitActor before applying damage.
     */
    private static int hitActor;
    private static int hitX;
    private static int hitY;
    /**
     * 0 is play, 1 a message with its curtain, 2 the death box and 4 the day-end clock. paint also
     * draws the map in 5 and 6, and keyEvent treats 5 and 6 as play.
     */
    public static int gameState;
    /**
     * On the death screen, soft key 13 leads to state 33 when this is set and to 15 otherwise.
     */
    public static boolean canRetry;
    public static boolean debugMode = false;
    /**
     * Code that update returns on play and death frames; keyEvent, checkExit and the countdown
     * store their requests here.
     */
    public static int nextState;
    /**
     * Point written by bezier, in the units of its inputs.
     */
    public static int curveX;
    public static int curveY;
    /**
     * Index of the enemy the player is locked on, or -1. update picks it again on every play
     * frame, and a grab also sets it.
     */
    public static int selectedActor;
    /**
     * Passed to fireShot as the previous target and kept in trail params[9]; an untargeted fire
     * press sets it to -1.
     */
    private static int lastTarget;
    /**
     * Exit tile coordinates, compared with the player's tile in checkExit.
     */
    public static int exitX;
    public static int exitY;
    /**
     * Set by a fresh fire press with no target; the firing block then fires one shot at once and
     * clears it.
     */
    private static boolean shotRequested;
    /**
     * True once fire bit 0x10 has been seen up, so holding fire does not repeat untargeted shots.
     */
    private static boolean fireReleased;
    /**
     * Current day counted from 0. It is raised when the clock runs out and compared with streak
     * and maxDays.
     */
    public static byte dayIndex;
    public static byte reserved;
    /**
     * Asks the next animation refresh of the player, or of an aiming enemy, to set its animation
     * even if nothing else changed; that refresh clears it.
     */
    private static boolean needsRedraw;
    /**
     * Throw destination in 16.16, copied from the target when the throw key is taken. While the
     * player is in mode 5, the movement step writes the player's would-be position here instead of
     * moving it.
     */
    private static int pendingX;
    private static int pendingY;
    /**
     * Throws left, drawn as icons at the bottom left. A throw needs this above 0, and item
     * animation 1 adds one.
     */
    public static int ammo;
    /**
     * Set when a throw starts; the firing block fires weapon 2 and clears it.
     */
    private static boolean throwPending;
    /**
     * Re-armed when throw bit 0x80 is up, so one press starts at most one throw.
     */
    private static boolean throwReleased;
    /**
     * Milliseconds summed over play and death frames.
     */
    private static int elapsedTicks;
    /**
     * Day-end clock in ms. startCountdown sets 357000, update ends the day at 361900 and stores
     * -1, and paint shows the clock only below 361000 and not at -1.
     */
    public static int clockTicks;
    /**
     * Key icon for the HUD: animation 1 is drawn for the first keys icons and 0 for the rest.
     */
    private static Actor keyIcon;
    /**
     * Sine table of 256 steps per turn with an amplitude close to 1024. initSineTable builds it
     * once, and it is read through sinFixed and cosFixed.
     */
    private static short[] sineTable;
    /**
     * Look-ahead offset of about 1000 per axis that updateCamera eases cameraOffset toward.
     */
    private static int[] cameraTarget = new int[2];
    public static Image[] images;
    /**
     * Actors built by loadSprites from the odd entries of GameData.spriteIdPairs, for the needed
     * indices.
     */
    public static Actor[] loopSprites;
    /**
     * Actors built by loadSprites from the even entries of GameData.spriteIdPairs, for the needed
     * indices.
     */
    public static Actor[] oneShotSprites;
    /**
     * Number of actors in use. spawnActor appends at this index, and the actor loops in update
     * stop below it.
     */
    public static int actorCount;
    /**
     * Every actor by index. Index 0 is the player, and update treats slots 64 to 66 as
     * projectiles.
     */
    public static Actor[] actors;
    /**
     * Aim hold in ms. It is set to 3000 on each lock, shot or hit on the player and counted down
     * in update; at 0 or below, a player in aim mode 1 returns to mode 0.
     */
    private static int stateTimer;
    /**
     * Set when this frame's key changed the walk heading or the player stopped, which asks for a
     * fresh walk animation.
     */
    private static boolean animDirty;
    /**
     * Three-frame icon: frame playerWeapon is drawn at the top right, and frame 2 is repeated ammo
     * times at the bottom left.
     */
    private static Actor weaponIcon;
    /**
     * While this is set, the shadow sprite keeps its shooting animation instead of being reset to
     * the walk heading.
     */
    private static boolean waitingToMove;
    /**
     * Shots left with playerWeapon 1; fireShot takes one for each player shot with that weapon.
     */
    public static int bonusShots;
    /**
     * Input lock in ms: while it is above 0, update reads no direction, fire or throw keys.
     * Crossing 0 finishes a grab, ends a throw, or starts the throw of mode 11.
     */
    private static int stunTimer;
    /**
     * Clamped at 1500 in update; keyEvent takes death-screen keys only at exactly 1500.
     */
    public static int deathTimer;
    /**
     * Text 72 wrapped to the screen width less 2 px, drawn in the death box.
     */
    private static String[] messageLines;
    /**
     * Set to 200 when the player is hit. paint draws a red border whose brightness follows this
     * value down to 0.
     */
    private static int flashTimer;
    /**
     * Next free index in shadowSprites. Each shadow-bearing spawn takes one and keeps it in
     * params[9].
     */
    public static int shadowCount;
    /**
     * Saved with streak as one byte each by saveProgress. It grows along with streak but is not
     * reset when a run ends.
     */
    public static int bestStreak;
    /**
     * Highest day reached in the current run. It is raised when a new dayIndex exceeds it and set
     * to 0 once the last day ends.
     */
    public static int streak;
    /**
     * Blocks a change of target for 200 ms after the last accepted change.
     */
    private static int waitTimer;
    /**
     * The player's row in GameData.weapons: 0 normally, and 1 after item animation 0 until
     * bonusShots runs out. Row 2 is the throw.
     */
    private static int playerWeapon;
    /**
     * Keys held during play, set and cleared by keyEvent: 1 for key 2 (heading 0), 2 for key 6
     * (heading 2), 4 for key 8 (heading 4), 8 for key 4 (heading 6), 0x10 for key 5 (fire), 0x20
     * for key star, and 0x80 for key 0 (throw).
     */
    public static int btnFlags;
    /**
     * Second sprite layered for each actor whose type column 4 is 1, indexed by that actor's
     * params[9]. It has its own animations, and its frame data gives the muzzle point for flashes
     * and trails.
     */
    public static Actor[] shadowSprites;
    /**
     * Number of entries in use in shadowBearers.
     */
    public static int shadowBearerCount;
    /**
     * Half-width, in 16.16, of the box around the camera in which enemy AI runs; initGame sets it
     * from the screen size.
     */
    private static int activeRange;
    /**
     * Sprite frames by sprite set. spawnActor loads them on first use, and clearCaches drops them.
     */
    public static SpriteFrame[][] spriteFrames = null;
    /**
     * Shadow sprite frames by shadow set, loaded on first use by spawnActor.
     */
    public static SpriteFrame[][] frameCache = null;
    /**
     * Indices of shadow-bearing actors in spawn order, with 32 slots; applyDamage scans them when
     * raising an alert.
     */
    private static int[] shadowBearers;
    /**
     * While this is above 0 in play, paint moves the view by -5 to 4 px on each axis every frame.
     */
    public static int shakeTimer;
    /**
     * World point in 16.16 that the view is built around, set each frame by updateCamera.
     */
    private static int cameraX;
    private static int cameraY;
    /**
     * Look-ahead eased toward cameraTarget, about plus or minus 1000. paint adds this times the
     * screen size / 5000 to the view, and update passes it times the screen size / 4000 to
     * TileMap.setOffset.
     */
    public static int[] cameraOffset;
    /**
     * Actor the camera starts from. Once it is not 0, the camera slides to the player over 1000 ms
     * of scrollTicks and this resets to 0.
     */
    public static int followTarget;
    public static int stepCounter;
    /**
     * Milliseconds into the current camera slide, from 0 to 1000.
     */
    public static int scrollTicks;
    /**
     * The HUD is drawn only while this is 0. The opening curtain counts it down, and the end of
     * the curtain sets it to 0.
     */
    private static int swapTimer;
    public static boolean recheckExit;
    /**
     * Keys still to find. The exit is refused while this is not 0, and item animation 4 takes one
     * off.
     */
    public static int keys;
    /**
     * Number of key icons drawn in the HUD.
     */
    public static int totalKeys;
    /**
     * Text id for showMessage. keyEvent pages it from 2 to 5 and from 7 to 9, and reaching 9
     * starts the clock.
     */
    public static int nextScreen;
    private static int menuTicks;
    /**
     * Wrapped text of the current message, or null.
     */
    private static TextWrapper dialog;
    /**
     * Curtain timer in ms: 0 to 600 while the cover rises, 0 to 400 for each hold phase, and -600
     * up to 0 while the message closes.
     */
    private static int fadeProgress;
    /**
     * Keeps the map drawn under a message while it is set.
     */
    private static boolean drawOverlay;
    /**
     * 0 while the cover rises, 1 and 2 while it is held, and 3 once the dialog shows and takes
     * keys.
     */
    private static byte transitionPhase;
    /**
     * Per-tile marks for findPath: -1 for a tile the search stood on, otherwise a step count.
     * paint draws nothing while this is null, that is, before initMap.
     */
    private static byte[] tileFlags;
    /**
     * The tile each tile was reached from in findPath, or 4095 for none.
     */
    private static short[] pathPrev;
    /**
     * Tiles of the path findPath is building, in walking order; pathLength counts them.
     */
    private static short[] pathQueue;
    private static int pathLength;
    private static short[] pathCost;
    /**
     * Tile the path search has walked to so far.
     */
    private static int pathX;
    private static int pathY;
    /**
     * TileMap's size as copied by initMap; path tiles are numbered x + y * mapWidth.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * 48-bit state of nextRandom, seeded by initSineTable.
     */
    private static long randomSeed;
    /**
     * Scratch values for one movement step in update: the mover, its signed travel, and the
     * distance kept from a blocked tile.
     */
    private static int currentActor;
    private static int moveDelta;
    private static int wallMargin;
    /**
     * Set when a direction key was read this frame.
     */
    private static boolean directionHeld;

    /**
     * Advances the game by delta ms and returns a state code. It returns nextState on play and
     * death frames, 1000 while the clock runs, 25 or 1002 when a day ends, and nextState again
     * when a message closes. Death frames still run the camera, projectiles, actors and effects;
     * only the input and targeting blocks are skipped there.
     */
    public static final int update(int delta) {
        // At least 1 ms per frame, so every timer below moves even when delta is 0 or negative.
        int step = Math.max(1, delta);
        // Play (0) and death (2) run the world in the else branch; the clock and messages are
        // handled here, and other states change nothing.
        if (gameState != 0 && gameState != 2) {
            if (gameState == 4) {
                // Clock: startCountdown sets 357000, so the day ends 4900 ms later. Each frame
                // before that returns 1000, and the end returns 25 for the next day or 1002 after
                // the last day, both after saving.
                if ((clockTicks += step) >= 361900) {
                    clockTicks = -1;
                    // Example: with streak 2, dayIndex 2 becomes 3 and streak becomes 3. When
                    // dayIndex stays at or below streak, neither counter grows.
                    if (++dayIndex > streak) {
                        streak++;
                        bestStreak++;
                    }
                    // With maxDays 6, the end of day index 5 makes dayIndex 6 and ends the run
                    // with the streak cleared.
                    if (dayIndex >= maxDays) {
                        streak = 0;
                        saveProgress();
                        return 1002;
                    }
                    saveProgress();
                    return 25;
                }
                return 1000;
            }
            if (gameState == 1) {
                // Phase 0 has two cases. A fadeProgress of 0 or more counts up to 600 as the cover
                // rises, and then phase 1 starts. A negative one, set to -600 by keyEvent, counts
                // up to 0 while the message closes.
                if (transitionPhase == 0) {
                    if (fadeProgress >= 0) {
                        fadeProgress = Math.min(fadeProgress + step, 600);
                        // swapTimer runs down during the rise and is set to 0 when it ends, which
                        // lets the HUD draw again.
                        if (swapTimer != 0) {
                            swapTimer -= step;
                        }
                        if (fadeProgress == 600) {
                            transitionPhase = 1;
                            fadeProgress = 0;
                            swapTimer = 0;
                        }
                    } else {
                        // Closing: once fadeProgress reaches 0, play resumes and the code stored
                        // in nextState for this message is returned.
                        drawOverlay = true;
                        if ((fadeProgress += step) >= 0) {
                            dialog = null;
                            gameState = 0;
                            Actor player;
                            // Unless the player is in mode 6, it goes back to standing with no
                            // keys held, so a key still down from the message does not move it.
                            if ((player = actors[0]).params[6] != 6) {
                                player.state = 1;
                                btnFlags = 0;
                            }
                            TileMap.needsRepaint = true;
                            // recheckExit is false only after checkExit showed the keys message. That
                            // skips the exit check on this one return, so the message does not
                            // reopen at once.
                            if (recheckExit) {
                                checkExit(false);
                            }
                            recheckExit = true;
                            // setupSoftKeys also clears btnFlags.
                            setupSoftKeys();
                            return nextState;
                        }
                    }
                } else {
                    // Phases 1 and 2 last 400 ms each, and the count stops at 3. keyEvent sets
                    // phase 2 with fadeProgress 600, so the next frame reaches phase 3 at once.
                    drawOverlay = true;
                    if ((fadeProgress += step) >= 400 && transitionPhase <= 2) {
                        fadeProgress = 0;
                        transitionPhase++;
                    }
                }
                if (dialog != null) {
                    dialog.update(step);
                }
            }
        } else {
            // Play and death: timers advance first, then come input, projectiles, targeting and
            // firing, actor movement, and effects, in that order.
            elapsedTicks += step;
            flashTimer -= step;
            // Keys are read only while no stun lock runs and the death screen is not up.
            if (stunTimer <= 0 && gameState != 2) {
                animDirty = false;
                Actor player = actors[0];
                directionHeld = false;
                // Modes 5 and 11 are the throw, which takes no keys.
                if (player.params[6] != 5 && player.params[6] != 11) {
                    int previousState = player.state;
                    // One heading per frame, checked in the order of bits 8, 2, 1 and 4, so key 4
                    // wins over keys 6, 2 and 8. The heading changes only in modes 0 and 1, but
                    // any held direction sets directionHeld.
                    if ((btnFlags & 8) != 0) {
                        directionHeld = true;
                        if (player.params[6] == 0 || player.params[6] == 1) {
                            animDirty = player.params[1] != 6;
                            player.params[1] = 6;
                            player.state = 2;
                        }
                    } else if ((btnFlags & 2) != 0) {
                        directionHeld = true;
                        if (player.params[6] == 0 || player.params[6] == 1) {
                            animDirty = player.params[1] != 2;
                            player.params[1] = 2;
                            player.state = 2;
                        }
                    } else if ((btnFlags & 1) != 0) {
                        directionHeld = true;
                        if (player.params[6] == 0 || player.params[6] == 1) {
                            animDirty = player.params[1] != 0;
                            player.params[1] = 0;
                            player.state = 2;
                        }
                    } else if ((btnFlags & 4) != 0) {
                        directionHeld = true;
                        if (player.params[6] == 0 || player.params[6] == 1) {
                            animDirty = player.params[1] != 4;
                            player.params[1] = 4;
                            player.state = 2;
                        }
                    }
                    // With no target, a fresh press of 5 in mode 0 requests one untargeted shot.
                    // fireReleased stops a held key from repeating it.
                    if ((btnFlags & 0x10) != 0) {
                        // With a target, fire in mode 0 only enters aim mode 1; the shots
                        // themselves come from the cooldown in the firing block.
                        if (player.params[6] == 0) {
                            if (selectedActor != -1) {
                                player.params[6] = 1;
                            } else if (fireReleased) {
                                player.state = 1;
                                btnFlags &= ~0x10;
                                lastTarget = -1;
                                shotRequested = true;
                            }
                        }
                        fireReleased = false;
                    } else if ((btnFlags & 0x80) != 0 && throwReleased) {
                        if (selectedActor != -1 && ammo > 0) {
                            pendingX = actors[selectedActor].x;
                            pendingY = actors[selectedActor].y;
                            // cheatMode, set by debug key 3, makes throws free.
                            if (!cheatMode) {
                                ammo--;
                            }
                            stunTimer = 450;
                            btnFlags &= ~0x80;
                            player.state = 1;
                            player.params[6] = 5;
                            throwPending = true;
                        }
                        throwReleased = false;
                    }
                    // Each key re-arms only on a frame when its bit is clear.
                    if ((btnFlags & 0x10) == 0) {
                        fireReleased = true;
                    }
                    if ((btnFlags & 0x80) == 0) {
                        throwReleased = true;
                    }
                    // With no direction and no fire, all bits are cleared and the player stands.
                    // This also drops the throw and star bits, which have already been read above.
                    if (!directionHeld) {
                        if ((btnFlags & 0x10) == 0) {
                            btnFlags = 0;
                            player.state = 1;
                            animDirty = true;
                        }
                    } else if (previousState == 1) {
                        needsRedraw = true;
                    }
                }
            }
            // deathTimer drives the box that paint grows over 1500 ms after death.
            if (gameState == 2 && (deathTimer += step) >= 1500) {
                deathTimer = 1500;
            }
            shakeTimer -= step;
            updateCamera(step);
            // Projectiles in slots 66 down to 64; empty or state 0 slots are skipped. Their params
            // hold [0] and [1] the destination, [10] and [11] the start, [3] the flight time, [2]
            // the weapon, [4] the owner and [9] an extra delay, all set by fireShot.
            for (int slot = 66; slot >= 64; slot--) {
                Actor shot;
                if ((shot = actors[slot]) != null && shot.state != 0) {
                    // While timer has run out and params[9] is above 0, only the animation runs
                    // and the delay counts down; fireShot sets params[9] to 0.
                    if (shot.timer <= 0 && shot.params[9] > 0) {
                        shot.params[9] -= step;
                        shot.update(step);
                    } else {
                        int weapon = shot.params[2];
                        shot.update(step);
                        shot.timer -= step;
                        // Linear flight: each axis moves (destination - start) / flight time per
                        // ms. Example: start x 0, destination 5 tiles (327680) and a 500 ms flight
                        // give 655 per ms, so x is 163750, about 2.5 tiles, after 250 ms.
                        int travelled = shot.params[3] - shot.timer;
                        shot.x = shot.params[10] + (shot.params[0] - shot.params[10]) / shot.params[3] * travelled;
                        shot.y = shot.params[11] + (shot.params[1] - shot.params[11]) / shot.params[3] * travelled;
                        TileMap.updateActor(slot);
                        // The burst comes once timer and delay are both spent, centred on the
                        // destination tile.
                        if (shot.timer + shot.params[9] <= 0) {
                            shot.state = 0;
                            int centerX = shot.params[0] >> 16;
                            int centerY = shot.params[1] >> 16;
                            int owner = shot.params[4];
                            int totalDamage = 0;
                            // Explosion damage within a radius of two tiles
                            for (int tileY = centerY - 2; tileY <= centerY + 2; tileY++) {
                                int offsetY = tileY - centerY;
                                int offsetYSquared = offsetY * offsetY;
                                for (int tileX = centerX - 2; tileX <= centerX + 2; tileX++) {
                                    int offsetX;
                                    int other;
                                    // Tiles with dx² + dy² ≤ 4 form a disc of 13 tiles. Each actor
                                    // on them, reached through its next chain, takes damage unless
                                    // it is the owner or its type column 7 is not 1.
                                    if ((offsetX = tileX - centerX) * offsetX + offsetYSquared <= 4 && TileMap.inBounds(tileX, tileY)
                                            && (other = TileMap.firstActorAt(tileY * TileMap.width + tileX)) != -1) {
                                        do {
                                            if (other != owner && GameData.actorTypes[actors[other].type][7] == 1) {
                                                // The damage scale falls with distance measured in
                                                // 1/256 tile: 32768 / (d + 1), capped at 256. That
                                                // is 256 at the centre, 32768 / 257 = 127 at one
                                                // tile, and 63 at two tiles.
                                                int falloff = Math.min(256,
                                                        32768 / ((approxDistance(actors[other].x - (centerX << 16),
                                                        actors[other].y - (centerY << 16)) >> 8) + 1));
                                                // Bursts owned by the player are multiplied by 900 /
                                                // 350, so one tile gives 127 * 900 / 350 = 326,
                                                // above the 256 cap.
                                                if (owner == 0) {
                                                    falloff = falloff * 900 / 350;
                                                }
                                                totalDamage += applyDamage(other, weapon, falloff, -1, owner);
                                            }
                                        } while ((other = actors[other].next) != -1);
                                    }
                                }
                            }
                            TileMap.removeActor(slot);
                        }
                    }
                }
            }
            Actor player = actors[0];
            // Target selection, skipped while the player is grabbing (mode 4).
            if (gameState == 0) {
                if (player.params[6] != 4) {
                    // Search box of 7 tiles (458752), or 5 tiles (327680) while playerWeapon is 1.
                    int range = 458752;
                    if (playerWeapon == 1) {
                        range = 327680;
                    }
                    // The target is chosen afresh each frame, and it stays -1 when nothing
                    // qualifies.
                    int previousTarget = selectedActor;
                    selectedActor = -1;
                    if (player.state != 5 && player.health > 0) {
                        int bestDistance = range;
                        int savedAngle = player.params[0];
                        int originX = player.x;
                        int originY = player.y;
                        // A second pass runs only while the player walks in aim mode 1, after
                        // params[0] is set from the heading; savedAngle restores params[0]
                        // afterwards.
                        int passes = 2;
                        while (--passes >= 0) {
                            for (int index = 0; index < actorCount; index++) {
                                // Candidates are only types 1 to 4 with health above 0 that lie
                                // inside the range by approxDistance.
                                if (actors[index].type >= 1 && actors[index].type <= 4) {
                                    Actor candidate;
                                    int distance;
                                    if ((distance = approxDistance((candidate = actors[index]).x - originX, candidate.y - originY)) < range
                                            && candidate.health > 0) {
                                        // The current target counts as one tile nearer, so another
                                        // enemy must be more than a tile closer to win. Example: a
                                        // target at 4 tiles scores 3, so a newcomer at 3.5 tiles
                                        // loses.
                                        if (index == previousTarget) {
                                            distance -= 65536;
                                        }
                                        int fromX = actors[0].x;
                                        int fromY = actors[0].y;
                                        int toX = actors[index].x;
                                        int toY = actors[index].y;
                                        // Line of sight to the candidate, sampled in 16 steps
                                        boolean visible = true;
                                        // Samples the 15 points at 1/16 to 15/16 of the way, in
                                        // tiles; the two end tiles are not tested.
                                        for (int segment = 1; segment < 16; segment++) {
                                            if (TileMap.blocksSight((fromY + ((toY - fromY) * segment >> 4) >> 16) * TileMap.width
                                                    + (fromX + ((toX - fromX) * segment >> 4) >> 16))) {
                                                visible = false;
                                                break;
                                            }
                                        }
                                        if (distance < bestDistance && visible) {
                                            bestDistance = distance;
                                            selectedActor = index;
                                        }
                                    }
                                }
                            }
                            if (player.state != 2 || player.params[6] != 1) {
                                break;
                            }
                            player.params[0] = player.params[1] * 3 / 2;
                        }
                        player.params[0] = savedAngle;
                        if (selectedActor != -1) {
                            // A different target is accepted only once waitTimer is below 0, and
                            // each accepted change blocks further changes for 200 ms. During that
                            // time the previous target is kept.
                            if (previousTarget != -1 && previousTarget != selectedActor) {
                                if (waitTimer < 0) {
                                    waitTimer = 200;
                                } else {
                                    selectedActor = previousTarget;
                                }
                            }
                            // A first lock cancels the shot-pose hold and refreshes the animation.
                            if (previousTarget == -1) {
                                waitingToMove = false;
                                needsRedraw = true;
                            }
                            // params[0] is one of 12 aim directions from computeDirection, and
                            // params[1] is one of the headings 0, 2, 4 and 6. Both aim / 3 and
                            // heading / 2 give the four-way animation index.
                            player.params[0] = computeDirection(originX, originY, actors[selectedActor].x, actors[selectedActor].y);
                            // Entering aim mode resets the shot cooldown params[5] to 0, so the
                            // firing block below shoots on this same frame.
                            if (player.params[6] == 0) {
                                needsRedraw = true;
                                player.params[5] = 0;
                                player.params[6] = 1;
                            }
                            // Each frame with a target renews the 3000 ms aim hold.
                            stateTimer = 3000;
                        } else if (previousTarget != -1 && player.params[6] == 1) {
                            player.params[0] = player.params[1] * 3 >> 1;
                            animDirty = true;
                            waitingToMove = false;
                            needsRedraw = true;
                        }
                    }
                    // With playerWeapon 1, any target forces aim mode.
                    if (playerWeapon == 1 && selectedActor != -1 && player.params[6] == 0) {
                        player.params[6] = 1;
                    }
                }
                int previousStun = stunTimer;
                stunTimer -= step;
                waitTimer -= step;
                // On the frame the lock runs out, a grab (mode 4) turns the grabbed enemy to the
                // opposite of the player's heading, applies weapon 3 with the heading as its
                // scale, and drops the target. Then the mode returns to 0.
                if (stunTimer <= 0 && player.params[6] != 11) {
                    if (previousStun > 0) {
                        if (player.params[6] == 4) {
                            player.params[6] = 0;
                            actors[selectedActor].params[1] = (player.params[1] + 4) % 8;
                            applyDamage(selectedActor, 3, player.params[1], 0, 0);
                            selectedActor = -1;
                        }
                        player.params[6] = 0;
                    }
                    waitingToMove = false;
                    // Animation refresh, skipped on a frame with an untargeted shot request. With
                    // a target, aim mode uses aim / 3 for body and shadow, mode 3 takes the
                    // heading from the aim, and other modes follow the heading. Without a target,
                    // only modes 0 and 1 are refreshed.
                    if (!shotRequested) {
                        if (selectedActor != -1) {
                            int aim = player.params[0];
                            if (player.params[6] == 1) {
                                if (player.state == 1) {
                                    player.setAnimation(aim / 3, -1);
                                } else if (needsRedraw) {
                                    needsRedraw = false;
                                    player.setAnimation(aim / 3, -1);
                                }
                                shadowSprites[player.params[9]].setAnimation(player.params[0] / 3, -1);
                            } else if (player.params[6] == 3) {
                                // Example: aim 7 gives heading 7 / 3 << 1 = 4.
                                player.params[1] = player.params[0] / 3 << 1;
                                player.setAnimation(player.params[1] / 2, -1);
                                shadowSprites[player.params[9]].setAnimation(player.params[0], -1);
                            } else if (player.state == 2 && animDirty || needsRedraw) {
                                needsRedraw = false;
                                player.setAnimation(player.params[1] / 2, -1);
                                if (!waitingToMove) {
                                    shadowSprites[player.params[9]].setAnimation(player.params[1] / 2, -1);
                                }
                            } else if (player.state == 1) {
                                player.setAnimation(player.params[1] / 2, -1);
                                if (!waitingToMove) {
                                    shadowSprites[player.params[9]].setAnimation(player.params[1] / 2, -1);
                                }
                            }
                        } else if (selectedActor == -1 && (player.params[6] == 0 || player.params[6] == 1)) {
                            if (player.state == 2 && animDirty || needsRedraw) {
                                needsRedraw = false;
                                player.setAnimation(player.params[1] / 2, -1);
                                if (!waitingToMove) {
                                    // The shadow's walk animation is shifted by
                                    // GameData.walkAnimOffset only in mode 0 with playerWeapon 0.
                                    int walkOffset = player.params[6] == 0 && playerWeapon == 0 ? GameData.walkAnimOffset : 0;
                                    shadowSprites[player.params[9]].setAnimation(walkOffset + player.params[1] / 2, -1);
                                }
                            } else if (player.state == 1) {
                                player.setAnimation(player.params[1] / 2, -1);
                                if (!waitingToMove) {
                                    shadowSprites[player.params[9]].setAnimation(player.params[1] / 2, -1);
                                }
                            }
                        }
                    }
                } else if (stunTimer <= 0 && player.params[6] == 11) {
                    throwPending = true;
                    stunTimer = 450;
                    player.params[6] = 5;
                }
                // Aim hold expired: the heading snaps to the aim, for example aim 4 gives 4 / 3 <<
                // 1 = 2, and mode 0 returns.
                if (stateTimer <= 0 && player.params[6] == 1) {
                    waitingToMove = false;
                    player.params[1] = player.params[0] / 3 << 1;
                    player.params[6] = 0;
                    animDirty = true;
                }
                // Firing. params[5] is the shot cooldown in ms and counts down only while there is
                // a target. An untargeted request sets it to -1 so that a shot leaves now.
                if (player.params[6] == 1 || shotRequested || throwPending) {
                    if (selectedActor != -1) {
                        player.params[5] -= step;
                    }
                    if (shotRequested) {
                        player.params[5] = -1;
                    }
                    if (selectedActor != -1 && player.params[5] <= 0 || shotRequested || throwPending) {
                        if (player.params[6] == 1) {
                            shadowSprites[player.params[9]].setAnimation(player.params[0] / 3, 1);
                        }
                        // A throw fires weapon 2 with no target, and fireShot takes the
                        // destination from pendingX and pendingY.
                        if (throwPending) {
                            fireShot(0, -1, 2, -1);
                        } else {
                            // Fires until the cooldown is back at 0 or above, adding the weapon
                            // delay after each shot, so one long frame can fire several shots.
                            // Example: delay 300 and cooldown -650 give shots at -650, -350 and
                            // -50, leaving 250.
                            do {
                                // Modes other than 0 and 10 fire the aimed shot and renew the aim
                                // hold.
                                if (actors[0].params[6] != 0 && actors[0].params[6] != 10) {
                                    stateTimer = 3000;
                                    fireShot(0, selectedActor, playerWeapon, -1);
                                } else {
                                    // Modes 0 and 10 fire from the hip. With a target, only the
                                    // shadow turns to the aim. Without one, the aim is set one
                                    // step past the heading, for example heading 4 gives (4 * 3 /
                                    // 2 + 1) % 12 = 7.
                                    Actor shadow = shadowSprites[player.params[9]];
                                    if (selectedActor != -1) {
                                        int animationBefore = shadow.getAnimation();
                                        shadow.setAnimation(actors[0].params[0], 1);
                                        int animationAfter = shadow.getAnimation();
                                        if (animationBefore / 3 != animationAfter / 3) {
                                            needsRedraw = true;
                                        }
                                    } else {
                                        actors[0].setAnimation(actors[0].params[1] / 2, -1);
                                        actors[0].params[0] = (actors[0].params[1] * 3 / 2 + 1) % 12;
                                        shadow.setAnimation(actors[0].params[1] >> 1, 1);
                                    }
                                    // Mode 10 and untargeted requests lock input for 300 ms after
                                    // the shot.
                                    if (actors[0].params[6] == 10 || shotRequested) {
                                        stunTimer = 300;
                                    }
                                    waitingToMove = true;
                                    fireShot(0, selectedActor, playerWeapon, lastTarget);
                                }
                                showMuzzleFlash(0);
                                // weapons[playerWeapon][0] is the delay between shots.
                                player.params[5] += GameData.weapons[playerWeapon][0];
                            } while (player.params[5] < 0);
                        }
                        shotRequested = false;
                        throwPending = false;
                    }
                }
            }
            // Actor pass: the grab check, enemy AI within range, heading turned into travel,
            // animation, and the wall-aware move with pickups for the player.
            for (int index = 0; index < actorCount; index++) {
                int moveX = 0;
                int moveY = 0;
                Actor actor = actors[index];
                boolean active;
                // Type 26 actors and state 0 actors only animate; they neither think nor move.
                if (actor.type == 26) {
                    actor.update(step);
                    active = false;
                } else if (actor.state == 0) {
                    actor.update(step);
                    active = false;
                } else {
                    Actor hero;
                    // Grab check, for the player only, in mode 0 or 1 with playerWeapon 0. The tile
                    // ahead is clamped at the map edge, so at an edge the own tile is scanned
                    // twice.
                    if (actor.type == 0 && (hero = actors[0]).type == 0 && (hero.params[6] == 1 || hero.params[6] == 0)
                            && playerWeapon == 0) {
                        int tileX = actors[0].x >> 16;
                        int tileY = actors[0].y >> 16;
                        int aheadX = tileX;
                        int aheadY = tileY;
                        int heading;
                        // Heading 0 is -y, 2 is +x, 4 is +y and 6 is -x, as in the movement switch
                        // below.
                        if ((heading = hero.params[1]) == 6 && aheadX > 0) {
                            aheadX--;
                        } else if (heading == 2 && aheadX < TileMap.width - 1) {
                            aheadX++;
                        } else if (heading == 4 && aheadY < TileMap.height - 1) {
                            aheadY++;
                        } else if (heading == 0 && aheadY > 0) {
                            aheadY--;
                        }
                        // Grab an enemy standing on the player's tile or the tile ahead
                        scan:
                        for (int pass = 0; pass < 2; pass++) {
                            int other;
                            if (pass == 0) {
                                other = TileMap.firstActorAt(tileY * TileMap.width + tileX);
                            } else {
                                other = TileMap.firstActorAt(aheadY * TileMap.width + aheadX);
                            }
                            for (; other != -1; other = actors[other].next) {
                                // The first live enemy of types 1 to 4 that is found starts a
                                // grab: mode 4, a 300 ms lock, and the fire bit cleared so the
                                // same press is not used again.
                                if (actors[other].type >= 1 && actors[other].type <= 4 && actors[other].state != 0) {
                                    stunTimer = 300;
                                    selectedActor = other;
                                    actors[0].params[6] = 4;
                                    actors[0].setAnimation(actors[0].params[1] / 2, 1);
                                    shadowSprites[actors[0].params[9]].setAnimation(actors[0].params[1] / 2 + (playerWeapon << 1), 1);
                                    actors[0].state = 1;
                                    waitingToMove = true;
                                    btnFlags &= ~0x10;
                                    break scan;
                                }
                            }
                        }
                    }
                    active = true;
                }
                if (active) {
                    // Type column 4 of 0 means no shadow sprite, no AI and no movement: only the
                    // animation runs.
                    if (GameData.actorTypes[actors[index].type][4] == 0) {
                        actor.update(step);
                    } else {
                        // Enemy AI runs only within activeRange of the camera on both axes. Others
                        // still animate and move below.
                        if (withinRange(actor.x - cameraX, actor.y - cameraY, activeRange) && actor.type >= 1 && actor.type <= 4) {
                            boolean dead;
                            if (actor.health <= 0) {
                                dead = true;
                            } else {
                                switch (actor.params[6]) {
                                    // Mode 0 patrols: every 3000 ms the enemy turns to the
                                    // opposite heading and stands. spawnActor staggers timer by
                                    // (index << 7) % 1000, so enemies spawned in a row turn at
                                    // different times.
                                    case 0:
                                        actor.timer -= step;
                                        if (actor.timer < 0) {
                                            actor.timer = 3000;
                                            actor.params[1] = (actor.params[1] + 4) % 8;
                                            setActorState(index, 1);
                                        }
                                        break;
                                    // Mode 6 is alerted: the enemy shoots when near and in sight,
                                    // and re-paths every 4000 ms or whenever it stands.
                                    case 6: {
                                        actor.timer -= step;
                                        // Shooting needs params[16] not to be 3, the player within
                                        // 5 tiles on both axes, and a clear tile line. Only then
                                        // does the cooldown params[5] run and the enemy turn to
                                        // face the player.
                                        if (actors[index].params[16] != 3
                                                && withinRange(actor.x - actors[0].x, actor.y - actors[0].y, 327680)
                                                && isLineClear(index, 0, false)) {
                                            actor.params[5] -= step;
                                            int direction = computeDirection(actor.x, actor.y, actors[0].x, actors[0].y);
                                            actor.params[0] = direction;
                                            int animation = direction / 3;
                                            shadowSprites[actor.params[9]].setAnimation(animation, -1);
                                            if (actor.state == 1) {
                                                actor.setAnimation(animation, -1);
                                            } else if (actor.getAnimation() != animation || needsRedraw) {
                                                needsRedraw = false;
                                                actor.setAnimation(animation, -1);
                                            }
                                            // The next shot comes after 1200 + (random % 10) *
                                            // 100, that is 1200 to 2100 ms. nextRandom is never
                                            // negative, so the remainder is 0 to 9.
                                            if (actor.params[5] <= 0 && actors[0].health > 0) {
                                                fireShot(index, 0, 0, -1);
                                                showMuzzleFlash(index);
                                                actors[index].params[5] = 1200 + nextRandom() % 10 * 100;
                                            }
                                        }
                                        // Re-path once the 4000 ms timer has run out or the enemy
                                        // is standing.
                                        if (actor.timer >= 0 && actor.state != 1) {
                                            break;
                                        }
                                        actor.timer = 4000;
                                        if (actor.state == 1) {
                                            int distanceX = Math.abs((actor.x >> 16) - (actors[0].x >> 16));
                                            int distanceY = Math.abs((actor.y >> 16) - (actors[0].y >> 16));
                                            // Within 4 tiles on both axes it shuffles to its own
                                            // tile, or to the one right, below or below-right,
                                            // never onto the player's tile unless it stands there
                                            // already. Farther away it paths to the player.
                                            if (distanceX < 5 && distanceY < 5) {
                                                int targetX;
                                                int targetY;
                                                do {
                                                    // Each coordinate adds 0 or 1, so the choice is
                                                    // among the enemy's own tile and the tiles at +x, +y
                                                    // and +x+y.
                                                    targetX = (actor.x >> 16) + nextRandom() % 2;
                                                    targetY = (actor.y >> 16) + nextRandom() % 2;
                                                } while (targetX < 0 || targetX >= TileMap.width || targetY < 0 || targetY >= TileMap.height
                                                        || TileMap.isBlocked(targetY * TileMap.width + targetX)
                                                        || targetX + targetY * TileMap.width == actors[0].tile && actor.tile != actors[0].tile);
                                                // A failed search leaves the enemy standing, which
                                                // brings another try on its next AI frame.
                                                if (!findPath(actor, targetX, targetY, 0)) {
                                                    setActorState(index, 1);
                                                }
                                                break;
                                            }
                                            if (!findPath(actor, actors[0].x >> 16, actors[0].y >> 16, 0)) {
                                                setActorState(index, 1);
                                            }
                                        }
                                        break;
                                    }
                                    default:
                                        break;
                                }
                                dead = false;
                            }
                            // A dead enemy in AI range ends its iteration here, so it does not
                            // move.
                            if (dead) {
                                if (actor.health > 0) {
                                    actor.update(step);
                                    shadowSprites[actor.params[9]].update(step);
                                }
                                continue;
                            }
                        }
                        // An enemy of types 1 to 4 standing in mode 3 is set walking.
                        if (actor.type >= 1 && actor.type <= 4 && actor.state == 1 && actor.params[6] == 3) {
                            actor.state = 2;
                        }
                        // Travel per ms along the heading is params[18]: 120 for the player and 85
                        // for types 1 to 4, from spawnActor. The player in mode 5 also computes
                        // it, but the move then goes to pendingX and pendingY.
                        if (actor.state == 2 || index == 0 && actor.params[6] == 5) {
                            int speed = actor.params[18];
                            switch (actor.params[1]) {
                                case 0:
                                    moveY = -speed;
                                    break;
                                case 2:
                                    moveX = speed;
                                    break;
                                case 4:
                                    moveY = speed;
                                    break;
                                case 6:
                                    moveX = -speed;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // During the throw, the player's animation is not advanced.
                        if (index != 0 || actor.params[6] != 5) {
                            actor.update(step);
                            if (GameData.actorTypes[actor.type][4] == 1) {
                                shadowSprites[actor.params[9]].update(step);
                            }
                        }
                        // Movement runs x first, then y, both from the same heading, so only one
                        // of the two amounts is non-zero here.
                        if ((moveX != 0 || moveY != 0) && actor.state != 0) {
                            int startTile = actor.tile;
                            int amount = moveX;
                            movement:
                            for (int axis = 0; axis <= 1; axis++) {
                                if (axis == 1) {
                                    amount = moveY;
                                }
                                if (amount != 0) {
                                    int remaining = step;
                                    do {
                                        int before = remaining;
                                        currentActor = index;
                                        moveDelta = amount;
                                        // Beside a blocked tile the fraction stops at wallMargin
                                        // 32112 on the low side or at upperLimit 33423 on the high
                                        // side. An actor therefore stays about half a tile from a
                                        // wall's edge, and between two walls it is held in a window
                                        // of 1311 units, about 2% of a tile.
                                        wallMargin = 32112;
                                        int upperLimit = 65535 - wallMargin;
                                        Actor mover = actors[currentActor];
                                        boolean passesWalls = false;
                                        // cell is the mover's tile before this step, and its
                                        // neighbours decide the walls. Type 10 ignores blocked
                                        // tiles but still stops at the map edge.
                                        int cell = (mover.y >> 16) * TileMap.width + (mover.x >> 16);
                                        if (mover.type == 10) {
                                            passesWalls = true;
                                        }
                                        int distance;
                                        // moveDelta becomes the travel for the whole step, and its
                                        // size is capped at one tile. Example: speed 120 over 50
                                        // ms gives 6000, about 0.09 tile.
                                        if ((distance = Math.abs(moveDelta *= remaining)) > 65536) {
                                            distance = 65536;
                                        }
                                        boolean blocked;
                                        if (axis == 0) {
                                            boolean hit = false;
                                            int position = mover.x;
                                            int tileCoord = position >> 16;
                                            int fraction = position & 0xffff;
                                            // Moving toward lower x: when the fraction is already
                                            // within wallMargin of the tile's low edge, or the
                                            // step would leave the tile, the left neighbour
                                            // decides. At column 0 the position becomes wallMargin
                                            // inside column 0. A blocked left tile, unless
                                            // passesWalls, sets the fraction to wallMargin.
                                            // Otherwise the full distance is taken, even across
                                            // the edge.
                                            if (moveDelta < 0) {
                                                if (fraction <= wallMargin || distance > fraction) {
                                                    if (tileCoord <= 0) {
                                                        hit = true;
                                                        position = wallMargin;
                                                    } else if (TileMap.isBlocked(cell - 1) && !passesWalls) {
                                                        hit = true;
                                                        position = position & ~0xffff | wallMargin;
                                                    } else {
                                                        position -= distance;
                                                    }
                                                } else {
                                                    position -= distance;
                                                }
                                            } else if (moveDelta > 0) {
                                                // The mirror case for higher x uses upperLimit, and
                                                // column TileMap.width - 1 is the map edge.
                                                if (fraction >= upperLimit || distance > 65535 - fraction) {
                                                    if (tileCoord >= TileMap.width - 1) {
                                                        hit = true;
                                                        position = position & ~0xffff | upperLimit;
                                                    } else if (TileMap.isBlocked(cell + 1) && !passesWalls) {
                                                        hit = true;
                                                        position = position & ~0xffff | upperLimit;
                                                    } else {
                                                        position += distance;
                                                    }
                                                } else {
                                                    position += distance;
                                                }
                                            }
                                            // The throwing player's move is held in pendingX
                                            // instead of x.
                                            if (currentActor == 0 && mover.params[6] == 5) {
                                                pendingX = position;
                                            } else {
                                                mover.x = position;
                                                // After an x move, the y fraction is pushed out of
                                                // the band beside a blocked tile above or below the
                                                // new column, so gliding past a corner keeps the
                                                // margin on both axes.
                                                if (wallMargin != 0) {
                                                    int tileY = mover.y >> 16;
                                                    int tileIndex = (position >> 16) + tileY * TileMap.width;
                                                    if ((mover.y & 0xffff) < wallMargin && tileY >= 1 && TileMap.isBlocked(tileIndex - TileMap.width)) {
                                                        mover.y = mover.y & ~0xffff | wallMargin;
                                                    } else if ((mover.y & 0xffff) > upperLimit && tileY < TileMap.height - 1
                                                            && TileMap.isBlocked(tileIndex + TileMap.width)) {
                                                        mover.y = mover.y & ~0xffff | upperLimit;
                                                    }
                                                }
                                            }
                                            blocked = hit;
                                        } else {
                                            boolean hit = false;
                                            int position = mover.y;
                                            int tileCoord = position >> 16;
                                            int fraction = position & 0xffff;
                                            if (moveDelta < 0) {
                                                if (fraction <= wallMargin || distance > fraction) {
                                                    if (tileCoord <= 0) {
                                                        hit = true;
                                                        position = wallMargin;
                                                    } else if (TileMap.isBlocked(cell - TileMap.width) && !passesWalls) {
                                                        hit = true;
                                                        position = position & ~0xffff | wallMargin;
                                                    } else {
                                                        position -= distance;
                                                    }
                                                } else {
                                                    position -= distance;
                                                }
                                            } else if (moveDelta > 0) {
                                                if (fraction >= upperLimit || distance > 65535 - fraction) {
                                                    if (tileCoord >= TileMap.height - 1) {
                                                        hit = true;
                                                        position = position & ~0xffff | upperLimit;
                                                    } else if (TileMap.isBlocked(cell + TileMap.width) && !passesWalls) {
                                                        hit = true;
                                                        position = position & ~0xffff | upperLimit;
                                                    } else {
                                                        position += distance;
                                                    }
                                                } else {
                                                    position += distance;
                                                }
                                            }
                                            if (currentActor == 0 && mover.params[6] == 5) {
                                                pendingY = position;
                                            } else {
                                                mover.y = position;
                                                if (wallMargin != 0) {
                                                    int tileX;
                                                    int tileIndex = (tileX = mover.x >> 16) + (position >> 16) * TileMap.width;
                                                    if ((mover.x & 0xffff) < wallMargin && tileX >= 1 && TileMap.isBlocked(tileIndex - 1)) {
                                                        mover.x = mover.x & ~0xffff | wallMargin;
                                                    } else if ((mover.x & 0xffff) > upperLimit && tileX < TileMap.width - 1
                                                            && TileMap.isBlocked(tileIndex + 1)) {
                                                        mover.x = mover.x & ~0xffff | upperLimit;
                                                    }
                                                }
                                            }
                                            blocked = hit;
                                        }
                                        // On hitting a wall or edge, a type 10 mover gets timer 0,
                                        // a player in aim mode may drop to mode 0, a player in any
                                        // other mode goes to mode 0, and every blocked mover
                                        // stands (state 1). A player in mode 5 is left alone.
                                        if (blocked && (currentActor != 0 || mover.params[6] != 5)) {
                                            Actor bumped;
                                            if ((bumped = actors[currentActor]).type == 10) {
                                                bumped.timer = 0;
                                            } else if (bumped.type == 0 && bumped.params[6] == 1) {
                                                int savedAim = bumped.params[0];
                                                bumped.params[0] = bumped.params[1] * 3 / 2 + 1;
                                                if (selectedActor != -1) {
                                                    Actor target = actors[selectedActor];
                                                    int targetDirection = (computeDirection(bumped.x, bumped.y, target.x, target.y) << 1) / 3;
                                                    int facing;
                                                    boolean outOfView;
                                                    if (((facing = bumped.params[6] == 1 ? (bumped.params[0] << 1) / 3 - 3
                                                            : bumped.params[1] - 3) & 7) != targetDirection) {
                                                        facing--;
                                                        if ((facing & 7) != targetDirection) {
                                                            facing--;
                                                            outOfView = (facing & 7) != targetDirection;
                                                        } else {
                                                            outOfView = false;
                                                        }
                                                    } else {
                                                        outOfView = false;
                                                    }
                                                    if (!outOfView) {
                                                        bumped.params[6] = 0;
                                                    }
                                                } else {
                                                    bumped.params[6] = 0;
                                                }
                                                bumped.params[0] = savedAim;
                                            } else if (bumped.type == 0) {
                                                bumped.params[6] = 0;
                                            }
                                            bumped.state = 1;
                                        }
                                        // Time left for this axis. distance * before / |amount| is
                                        // at least before whenever |amount| is at most 65536, so
                                        // with the speeds set in spawnActor the do loop runs once
                                        // per axis. Each axis therefore moves at most one tile per
                                        // frame. Example: step 50 at speed 120 gives distance 6000
                                        // and remaining 50 - 6000 * 50 / 120 = -2450.
                                        remaining = before - distance * before / Math.abs(amount);
                                        if (index != 0) {
                                            // Follow the computed path to the next waypoint
                                            Actor walker = actors[index];
                                            // params[2] indexes actor.path from the far end down
                                            // to 0, and params[3] and params[4] hold the goal tile
                                            // from findPath. A waypoint counts as reached only
                                            // once the walker stands on its tile and has crossed
                                            // its centre in the walking direction; it is then
                                            // snapped to that centre on the moving axis.
                                            boolean retarget = true;
                                            int goalX = walker.params[3];
                                            int goalY = walker.params[4];
                                            int waypoint;
                                            int waypointX = (waypoint = walker.path[walker.params[2]]) % TileMap.width;
                                            int waypointY = waypoint / TileMap.width;
                                            int waypointCenterX = (waypointX << 16) + 32768;
                                            int waypointCenterY = (waypointY << 16) + 32768;
                                            boolean arrived;
                                            if (waypoint == walker.tile) {
                                                boolean reached = false;
                                                switch (walker.params[1]) {
                                                    case 0:
                                                        if (walker.y <= waypointCenterY) {
                                                            walker.y = waypointCenterY;
                                                            reached = true;
                                                        }
                                                        break;
                                                    case 2:
                                                        if (walker.x >= waypointCenterX) {
                                                            walker.x = waypointCenterX;
                                                            reached = true;
                                                        }
                                                        break;
                                                    case 4:
                                                        if (walker.y >= waypointCenterY) {
                                                            walker.y = waypointCenterY;
                                                            reached = true;
                                                        }
                                                        break;
                                                    case 6:
                                                        if (walker.x <= waypointCenterX) {
                                                            walker.x = waypointCenterX;
                                                            reached = true;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // At the last waypoint (params[2] 0), both branches
                                                // give the walker's own tile, since the waypoint is
                                                // the tile it stands on. steerActor then gets zero
                                                // deltas and stops it. Before that, the next path
                                                // entry becomes the waypoint and steering aims at
                                                // it.
                                                if (reached) {
                                                    if (walker.params[2] == 0) {
                                                        retarget = waypoint != goalX + goalY * mapWidth;
                                                    } else {
                                                        waypoint = walker.path[--walker.params[2]];
                                                    }
                                                    int walkerX = walker.x >> 16;
                                                    int walkerY = walker.y >> 16;
                                                    int stepX = goalX - walkerX;
                                                    int stepY = goalY - walkerY;
                                                    if (retarget) {
                                                        int row = waypoint / mapWidth;
                                                        stepX = waypoint - row * mapWidth - walkerX;
                                                        stepY = row - walkerY;
                                                    }
                                                    int previousDirection = walker.params[1];
                                                    steerActor(walker, stepX, stepY);
                                                    // arrived is true when steering kept the heading; it
                                                    // then ends this actor's movement for the frame,
                                                    // skipping the y pass if this was the x pass.
                                                    arrived = walker.params[1] == previousDirection;
                                                } else {
                                                    arrived = false;
                                                }
                                            } else {
                                                arrived = false;
                                            }
                                            if (arrived || actor.state == 1) {
                                                if (index == 0) {
                                                    actors[0].state = 1;
                                                    actors[0].params[17] = -1;
                                                }
                                                break movement;
                                            }
                                        }
                                        int currentTile;
                                        // Only the player checks the exit and pickups, and only
                                        // when its tile differs from its tile before this frame's
                                        // move. The check runs after each axis pass.
                                        if ((currentTile = (actor.y >> 16) * TileMap.width + (actor.x >> 16)) != startTile && index == 0) {
                                            checkExit(false);
                                            // Pick up items on the newly entered tile
                                            for (int item = TileMap.firstActorAt(currentTile); item != -1; item = actors[item].next) {
                                                switch (actors[item].type) {
                                                    case 27: {
                                                        boolean consumed = true;
                                                        switch (actors[item].getAnimation()) {
                                                            // Effect by the item's animation index. 0 sets
                                                            // playerWeapon 1 and adds 30 to bonusShots. 1 adds a
                                                            // throw. 2 heals 250 up to 500, and the item stays
                                                            // when health is already 500. 4 takes one from keys.
                                                            // Other values vanish with no effect.
                                                            case 0:
                                                                playerWeapon = 1;
                                                                waitingToMove = false;
                                                                needsRedraw = true;
                                                                // Each player shot with weapon 1 uses one unit in
                                                                // fireShot. This buys 30 shots before
                                                                // checkBonusExpired drops playerWeapon back to 0.
                                                                bonusShots += 30;
                                                                break;
                                                            case 1:
                                                                ammo++;
                                                                break;
                                                            case 2:
                                                                // Example: health 400 becomes 500, and health 200
                                                                // becomes 450. At 500 the item stays on the map.
                                                                if (actors[0].health < 500) {
                                                                    actors[0].health = Math.min(500, actors[0].health + 250);
                                                                    break;
                                                                }
                                                                consumed = false;
                                                                break;
                                                            case 4:
                                                                keys--;
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                        if (consumed) {
                                                            actors[item].state = 0;
                                                            TileMap.removeActor(item);
                                                        }
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                        }
                                    } while (remaining > 0);
                                }
                            }
                            TileMap.updateActor(index);
                        }
                    }
                }
            }
            // The aim hold counts down in play and death frames alike.
            stateTimer -= step;
            int effect = 4;
            while (--effect >= 0) {
                Actor trail;
                // Hit-scan trails deal their damage 100 ms before their duration params[5] ends.
                // hitType 2 hurts unless the shot missed (spread -1 or +1), hitType 1 (a large
                // object) always hurts, and other values deal nothing.
                if ((trail = trails[effect]).state != 0) {
                    // params[0] counts elapsed ms. At params[5] - 100 the damage lands and the
                    // trail is switched off, so a 300 ms trail is shown for 200 ms.
                    trail.params[0] += step;
                    if (trail.params[0] >= trail.params[5] - 100) {
                        int spread = trail.params[14];
                        int weapon = trail.params[8];
                        int extra = trail.params[9];
                        int hitType = trail.params[17];
                        int shooter = trail.params[6];
                        hitActor = trail.params[18];
                        trail.state = 0;
                        if (hitType == 2) {
                            if (spread == 0) {
                                applyDamage(hitActor, weapon, -1, extra, shooter);
                            }
                            continue;
                        }
                        if (hitType == 1) {
                            applyDamage(hitActor, weapon, -1, extra, shooter);
                        }
                    }
                }
            }
            // Flashes play their animation once and switch off when it finishes.
            for (int flash = 0; flash < 2; flash++) {
                Actor muzzle;
                if ((muzzle = muzzleFlashes[flash]).state != 0) {
                    muzzle.update(step);
                    if (muzzle.isFinished()) {
                        muzzle.state = 0;
                    }
                }
            }
            // The map offset is cameraOffset / 4000 of the screen size: at width 240, an offset of
            // 1000 gives 60.
            int width = Device.getWidth();
            int height = Device.getHeight();
            TileMap.setOffset(0, cameraOffset[0] * width / 4000, cameraOffset[1] * height / 4000);
            TileMap.update(step, 0);
        }
        return nextState;
    }

    /**
     * Builds the four trails, the two muzzle flashes and two projectile actors. actorCount is set
     * to 64 around the spawns so that they land in slots 64 and 65, and then restored, which
     * leaves them out of the normal actor count. update reads slot 66, so actors needs at least 67
     * entries, and spriteFrames must exist.
     */
    public static final void initEffects() {
        int savedCount = actorCount;
        actorCount = 64;
        trails = new Actor[4];
        // Trails use the sprite loaded for id -1 and 21 params each, the layout that fireShot
        // writes.
        SpriteFrame[] emptyFrames = ResourceLoader.loadSprite(-1);
        int index = 4;
        while (--index >= 0) {
            trails[index] = new Actor(emptyFrames, true);
            trails[index].type = 7;
            trails[index].params = new int[21];
        }
        muzzleFlashes = new Actor[2];
        SpriteFrame[] flashFrames = ResourceLoader.loadSprite(GameData.spriteIds[4]);
        for (int i = 0; i < 2; i++) {
            muzzleFlashes[i] = new Actor(flashFrames, false);
            muzzleFlashes[i].params = new int[3];
        }
        int shots = 2;
        while (--shots >= 0) {
            // tileX -1 creates the actor without placing it on the map or giving it health; type
            // 10 gets 12 params.
            spawnActor(-1, 0, 10, 5);
        }
        actorCount = savedCount;
    }

    /**
     * Draws the map with trails, flashes and the HUD for play, or the death box, the message
     * curtain or the clock, according to gameState.
     */
    public static final void paint(Graphics graphics) {
        int width = Device.getWidth();
        int height = Device.getHeight();
        if (gameState == 0 || gameState == 2 || drawOverlay || gameState == 5 || gameState == 6) {
            if (tileFlags == null) {
                return;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, width, height);
            // The view is the camera's screen point plus cameraOffset * size / 5000, for example
            // 48 px at width 240 and an offset of 1000.
            int viewX = TileMap.toScreenX(cameraX, cameraY) + cameraOffset[0] * width * 20 / 100000;
            int viewY = TileMap.toScreenY(cameraX, cameraY) + cameraOffset[1] * height * 20 / 100000;
            if (gameState == 0 && shakeTimer > 0) {
                viewX += nextRandom() % 10 - 5;
                viewY += nextRandom() % 10 - 5;
            }
            TileMap.setView(viewX, viewY);
            TileMap.paint(graphics);
            int effect = 4;
            while (--effect >= 0) {
                Actor trail;
                if ((trail = trails[effect]).state != 0) {
                    trail.paint(graphics, 0, 0);
                }
            }
            for (int flash = 0; flash < 2; flash++) {
                Actor muzzle;
                if ((muzzle = muzzleFlashes[flash]).state != 0) {
                    Actor owner;
                    // The flash sits at the owner's screen point plus the muzzle point: frame data
                    // holds a count at [0] and then 5-short entries, and the first entry whose
                    // first value is 0 or more gives the offset in its next two values. A
                    // shadow-bearing owner's point comes from its shadow sprite, and with no such
                    // entry that flash is not drawn.
                    Actor source = owner = actors[muzzle.params[0]];
                    int ownerX = owner.x;
                    int ownerY = owner.y;
                    int screenX = TileMap.toScreenX(ownerX, ownerY);
                    int screenY = TileMap.toScreenY(ownerX, ownerY);
                    boolean found = true;
                    if (GameData.actorTypes[owner.type][4] == 1) {
                        found = false;
                        source = shadowSprites[owner.params[9]];
                    }
                    short[] frame = source.getFrameData();
                    int offset = 1;
                    int count = frame[0];
                    while (--count >= 0) {
                        if (frame[offset] >= 0) {
                            screenX += frame[offset + 1];
                            screenY += frame[offset + 2];
                            found = true;
                            break;
                        }
                        offset += 5;
                    }
                    if (found) {
                        muzzleFlashes[flash].paint(graphics, screenX - TileMap.getViewX(), screenY - TileMap.getViewY());
                    }
                }
            }
            if (gameState == 0) {
                // This loop only adds the health bar above the selected target. It skips the
                // player and dead actors, and an exception drops only the current actor's bar.
                short[] visible = TileMap.getVisibleActors();
                int count = TileMap.getVisibleCount();
                while (--count >= 0) {
                    short actorIndex = visible[count];
                    try {
                        int viewLeft = TileMap.getViewX();
                        int viewTop = TileMap.getViewY();
                        Actor actor = actors[actorIndex];
                        int[] typeData;
                        boolean hasShadow;
                        if (!(hasShadow = (typeData = GameData.actorTypes[actor.type])[4] == 1) && actor.type != 15) {
                            continue;
                        }
                        int actorY = actor.y;
                        int actorX;
                        int screenX = TileMap.toScreenX(actorX = actor.x, actorY) - viewLeft;
                        int screenY = TileMap.toScreenY(actorX, actorY) - viewTop;
                        if (actorIndex == 0 && actor.type != 15 || actor.health <= 0) {
                            continue;
                        }
                        // Health bar above the current target
                        if (actorIndex == selectedActor) {
                            // Bar width is 1 + 6 * health / full health, where full health is the
                            // low 16 bits of type column 9. That gives 1 to 7 px inside a 9 by 3
                            // black frame; for example, 250 of 500 gives 4.
                            int barWidth = 1 + 6 * actor.health / (typeData[9] & 0xffff);
                            // The bar sits 2 px above the sprite, and when there is a shadow
                            // sprite it sits a further shadow height plus 1 px higher.
                            int barY = screenY + (-actor.getOffsetY() - 2);
                            if (hasShadow) {
                                barY -= shadowSprites[actor.params[9]].getHeight() + 1;
                            }
                            graphics.setColor(0);
                            graphics.fillRect(screenX - 3 - 1, barY - 1, 9, 3);
                            graphics.setColor(0xff0000);
                            graphics.fillRect(screenX - 3, barY, barWidth, 1);
                        }
                    } catch (Exception ignored) {}
                }
                if (swapTimer == 0) {
                    int screenWidth = Device.getWidth();
                    int screenHeight = Device.getHeight();
                    int barWidth = screenWidth - 4;
                    graphics.setColor(0);
                    graphics.fillRect(1, 1, barWidth + 2, 4);
                    graphics.setColor(0xaf0000);
                    // Health bar across the top, capped at the full width when health is above the
                    // player type's column 9.
                    graphics.fillRect(2, 2, Math.min(barWidth, barWidth * actors[0].health / GameData.actorTypes[0][9]), 2);
                    weaponIcon.setAnimation(playerWeapon, 1);
                    weaponIcon.paint(graphics, screenWidth - 1 - 1, 6);
                    weaponIcon.setAnimation(2, 1);
                    int iconX = 1;
                    int iconY = screenHeight - 1 - weaponIcon.getHeight();
                    // Throw icons step by two thirds of the icon width, for example 8 px for a 12
                    // px icon.
                    for (int i = 0; i < ammo; i++) {
                        weaponIcon.paint(graphics, iconX + weaponIcon.getOffsetX(), iconY + weaponIcon.getOffsetY());
                        iconX += (weaponIcon.getWidth() << 1) / 3;
                    }
                    int keyX = 0;
                    keyIcon.setAnimation(1, -1);
                    // Key icons step by three quarters of their width from the top left.
                    int keySpacing = keyIcon.getWidth() * 3 / 4;
                    // totalKeys icons are drawn, the first keys of them with animation 1.
                    for (int i = 0; i < totalKeys; i++) {
                        if (i < keys) {
                            keyIcon.setAnimation(1, -1);
                        } else {
                            keyIcon.setAnimation(0, -1);
                        }
                        keyIcon.paint(graphics, keyX, 0);
                        keyX += keySpacing;
                    }
                }
                if (flashTimer > 0) {
                    // The red level is flashTimer * 255 / 200 in the red byte: 255 at 200 and 127
                    // at 100.
                    graphics.setColor(flashTimer * 255 / 200 << 16);
                    graphics.drawRect(0, 0, Device.getWidth() - 1, Device.getHeight() - 1);
                }
            } else if (gameState == 2) {
                graphics.setColor(0);
                int middle = Device.getHeight() >> 1;
                int lineHeight = Font.getDefaultFont().getHeight();
                // The black band grows with deathTimer; the text appears only at the full 1500.
                int boxHeight = lineHeight * deathTimer * messageLines.length / 1500;
                // The text block is centred on the screen, with each line lineHeight tall.
                int textY = middle - lineHeight * messageLines.length / 2;
                graphics.fillRect(0, textY - boxHeight / 2 - lineHeight / 2, Device.getWidth(), boxHeight + lineHeight);
                if (deathTimer == 1500) {
                    for (int line = 0; line < messageLines.length; line++) {
                        graphics.setColor(0xffffff);
                        graphics.drawString(messageLines[line], Device.getWidth() >> 1, textY - boxHeight / 2, Graphics.TOP | Graphics.HCENTER);
                        textY += lineHeight;
                    }
                }
            }
        }
        switch (gameState) {
            case 1: {
                // Curtain: a black band rising from the bottom, screenHeight * fade / 600 high in
                // phase 0 and covering the whole screen after that. While the message closes, fade
                // is the size of the negative fadeProgress, so the band shrinks back.
                int screenWidth = Device.getWidth();
                int screenHeight = Device.getHeight();
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                int fade = Math.abs(fadeProgress);
                int cover;
                if (transitionPhase > 0) {
                    cover = 9999;
                } else {
                    cover = screenHeight * fade / 600;
                }
                int coverHeight = Math.min(cover, screenHeight);
                graphics.fillRect(0, screenHeight - coverHeight, screenWidth, coverHeight);
                // From phase 3 the dialog is drawn and soft keys 1 and 9 are set, which keyEvent
                // reads to page on and to leave.
                if (transitionPhase > 2) {
                    if (dialog != null) {
                        dialog.paint(graphics, 0, 0);
                    }
                    drawOverlay = false;
                    Device.clearSoftKeys();
                    Device.setSoftKey(1, 0);
                    Device.setSoftKey(9, 0);
                }
                return;
            }
            case 4: {
                int centerY = height >> 1;
                int screenWidth = Device.getWidth();
                int screenHeight = Device.getHeight();
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The clock is shown from 357000 up to 361000. minutes is clockTicks / 6000 and
                // seconds is clockTicks / 1000 % 60, so the first frame shows minute 59 and second
                // 57, and 360000 shows minute 60 as 00 with the next hour.
                if (clockTicks < 361000 && clockTicks != -1) {
                    int minutes = clockTicks / 6000;
                    int textY = centerY - Font.getDefaultFont().getHeight() / 2;
                    int nextHour = 0;
                    if (clockTicks >= 360000) {
                        nextHour = 1;
                    }
                    int hour;
                    // With maxDays 6, the last branch gives (14 + 4 * dayIndex + nextHour) % 24.
                    // Day 0 gives hour 14, drawn as 2, and day 2 gives hour 22, drawn as 10.
                    if (maxDays == 24) {
                        hour = (11 + dayIndex + nextHour) % 24;
                    } else if (maxDays == 12) {
                        hour = (11 + (dayIndex << 1) + nextHour + 1) % 24;
                    } else {
                        hour = (11 + (dayIndex << 2) + nextHour + 3) % 24;
                    }
                    int hourTens;
                    int hourOnes;
                    // Hours 0 and 12 are drawn as 12; all others as hour % 12, split into tens and
                    // ones.
                    if (hour != 0 && hour != 12) {
                        int hour12;
                        if ((hour12 = hour % 12) >= 10) {
                            hourTens = 1;
                        } else {
                            hourTens = 0;
                        }
                        hourOnes = hour12 % 10;
                    } else {
                        hourTens = 1;
                        hourOnes = 2;
                    }
                    int textX = screenWidth / 2;
                    graphics.setColor(0xffee00);
                    int minuteTens;
                    // Minute 60 at the turn of the hour gets tens 0, and its ones are 60 % 10 = 0.
                    if (minutes / 10 == 6) {
                        minuteTens = 0;
                    } else {
                        minuteTens = minutes / 10;
                    }
                    // Right of centre going left: hours and the tens of the minutes
                    graphics.drawString(GameData.digits[minuteTens], textX, textY, Graphics.TOP | Graphics.RIGHT);
                    textX -= Font.getDefaultFont().stringWidth(GameData.digits[minuteTens]);
                    graphics.drawString(GameData.digits[10], textX, textY, Graphics.TOP | Graphics.RIGHT);
                    textX -= Font.getDefaultFont().stringWidth(GameData.digits[10]);
                    graphics.drawString(GameData.digits[hourOnes], textX, textY, Graphics.TOP | Graphics.RIGHT);
                    textX -= Font.getDefaultFont().stringWidth(GameData.digits[hourOnes]);
                    graphics.drawString(GameData.digits[hourTens], textX, textY, Graphics.TOP | Graphics.RIGHT);
                    // The hours and the first minute digit end at the centre, and the rest starts
                    // from it.
                    textX = screenWidth >> 1;
                    graphics.drawString(GameData.digits[minutes % 10], textX, textY, Graphics.TOP | Graphics.LEFT);
                    textX += Font.getDefaultFont().stringWidth(GameData.digits[minutes % 10]);
                    graphics.drawString(GameData.digits[10], textX, textY, Graphics.TOP | Graphics.LEFT);
                    textX += Font.getDefaultFont().stringWidth(GameData.digits[10]);
                    int seconds = clockTicks / 1000 % 60;
                    int secondTens = seconds / 10;
                    int secondOnes = seconds % 10;
                    graphics.drawString(GameData.digits[secondTens], textX, textY, Graphics.TOP | Graphics.LEFT);
                    textX += Font.getDefaultFont().stringWidth(GameData.digits[secondTens]);
                    graphics.drawString(GameData.digits[secondOnes], textX, textY, Graphics.TOP | Graphics.LEFT);
                    break;
                }
                return;
            }
            default:
                break;
        }
    }

    /**
     * Eases cameraOffset toward cameraTarget by delta per axis. cameraTarget points about 1000 units
     * toward the target, or along the heading when there is none. Does nothing during a message.
     */
    public static final void updateCamera(int delta) {
        if (gameState == 1) {
            return;
        }
        for (int axis = 0; axis < 2; axis++) {
            if (cameraTarget[axis] < cameraOffset[axis]) {
                cameraOffset[axis] -= delta;
                if (cameraOffset[axis] < cameraTarget[axis]) {
                    cameraOffset[axis] = cameraTarget[axis];
                }
            } else if (cameraTarget[axis] > cameraOffset[axis]) {
                cameraOffset[axis] += delta;
                if (cameraOffset[axis] > cameraTarget[axis]) {
                    cameraOffset[axis] = cameraTarget[axis];
                }
            }
        }
        // followTarget 0 is the player; any other follow target starts a slide back over 1000 ms
        // of scrollTicks.
        if (0 != followTarget && (scrollTicks += delta) >= 1000) {
            scrollTicks = 0;
            followTarget = 0;
        }
        if (followTarget == 0) {
            int direction;
            // computeDirection returns one more than the nearest of its 12 directions, so the - 1
            // undoes that shift. heading * 3 >> 1 maps 0, 2, 4 and 6 to 0, 3, 6 and 9 of the same
            // 12.
            if (selectedActor == -1) {
                direction = actors[0].params[1] * 3 >> 1;
            } else {
                direction = computeDirection(actors[0].x, actors[0].y, actors[selectedActor].x, actors[selectedActor].y) - 1;
            }
            // The 12-step direction becomes a 256-step angle, for example direction 3 gives 64,
            // and 32 (an eighth turn) is added. The table's amplitude of about 1024 makes the
            // target about plus or minus 1000.
            int lookX = sinFixed((direction << 8) / 12 + 32) * 1000 >> 10;
            int lookY = -cosFixed((direction << 8) / 12 + 32) * 1000 >> 10;
            cameraTarget[0] = lookX;
            cameraTarget[1] = lookY;
        }
        int playerX = actors[0].x;
        int followX = actors[followTarget].x;
        // Slides from the followed actor to the player: at scrollTicks 500 the camera is halfway.
        // The difference is shifted down 8 bits before the * 1000; without the shift, a difference
        // above 2147483 units (about 32 tiles) would overflow the product.
        cameraX = followX + ((playerX - followX >> 8) * scrollTicks / 1000 << 8);
        int followY = actors[followTarget].y;
        cameraY = followY + ((actors[0].y - followY >> 8) * scrollTicks / 1000 << 8);
    }

    /**
     * Walks the tiles from (fromX, fromY) toward (toX, toY) along the longer axis, Bresenham
     * style, and returns false at the first tile that blocks sight. Every tile stepped on is
     * tested except the end tile, and a diagonal step tests both corner tiles, so either corner
     * blocks the line. Example: (0,0) to (3,1) tests (0,0) and (1,0), then the corners (1,1) and
     * (2,0), then (2,1); (3,1) is not tested.
     */
    private static boolean hasClearLine(int fromX, int fromY, int toX, int toY) {
        int sideStep = 1;
        int rowStep = TileMap.width;
        if (toX < fromX) {
            sideStep = -1;
        }
        // mainStep moves along the longer axis and sideStep along the shorter one; both are
        // cell-index offsets.
        int mainStep = sideStep;
        if (toY < fromY) {
            rowStep = -rowStep;
        }
        int distanceY = Math.abs(toY - fromY);
        int distanceX = Math.abs(toX - fromX);
        int length = distanceX;
        int minor = distanceX;
        if (distanceX >= distanceY) {
            minor = distanceY;
            sideStep = rowStep;
        } else {
            mainStep = rowStep;
            length = distanceY;
        }
        int total = length;
        int error = length >> 1;
        int cell = fromX + fromY * TileMap.width;
        while (--length >= 0) {
            if (TileMap.blocksSight(cell)) {
                return false;
            }
            if ((error += minor) >= total) {
                if (TileMap.blocksSight(cell += sideStep) || TileMap.blocksSight(cell - sideStep + mainStep)) {
                    return false;
                }
                error -= total;
            }
            cell += mainStep;
        }
        return true;
    }

    /**
     * Runs hasClearLine between the tiles of actors from and to.
     */
    private static boolean isLineClear(int from, int to, boolean ignored) {
        return hasClearLine(actors[from].x >> 16, actors[from].y >> 16, actors[to].x >> 16, actors[to].y >> 16);
    }

    private static final int manhattanDistance(int fromX, int fromY, int toX, int toY) {
        return Math.abs(toX - fromX) + Math.abs(toY - fromY);
    }

    /**
     * Octagonal distance estimate: the larger component plus half the smaller. It is exact along
     * the axes, never below the true length apart from rounding of the half, and at most about 12%
     * above it. For example, (3, 4) tiles gives 5, and (2, 1) tiles gives 2.5 against 2.24.
     */
    public static final int approxDistance(int dx, int dy) {
        int absY = Math.abs(dy);
        int absX;
        return Math.max(absX = Math.abs(dx), absY) + (Math.min(absX, absY) >> 1);
    }

    /**
     * True when both components are strictly inside range, which makes a square box, not a circle.
     */
    private static boolean withinRange(int dx, int dy, int range) {
        if (Math.abs(dx) < range && Math.abs(dy) < range) {
            return true;
        }
        return false;
    }

    /**
     * Builds the sine table, seeds nextRandom, packs lookupTable, allocates shadowBearers and
     * clears the debug cheats. It does all of this only on the first call, while sineTable is
     * still null.
     */
    public static final void initSineTable() {
        if (sineTable != null) {
            return;
        }
        int sine = 0;
        int cosine = 1024;
        // Scrambles a fixed seed with the multiplier of java.util.Random and keeps 48 bits, so the
        // random sequence is the same each time this setup runs.
        randomSeed = (0x12345678L ^ 0x5deece66dL) & 0xffffffffffffL;
        if (sineTable == null) {
            sineTable = new short[256];
            for (int i = 0; i < 256; i++) {
                sineTable[i] = (short) sine;
                // Each step rotates (cosine, sine) by 25/1024 radian, so 256 steps come close to a
                // full turn (6.25 against 6.28 radians) with an amplitude of about 1024.
                cosine -= sine * 25 >> 10;
                sine += cosine * 25 >> 10;
            }
        }
        lookupTable = new int[256];
        byte[] data = Device.loadResource(655390);
        for (int i = 0; i < 1024; i++) {
            lookupTable[i >> 2] |= (data[i] & 0xff) << 24 - ((i & 3) << 3);
        }
        shadowBearers = new int[32];
        cheatMode = false;
        hasUnlocked = false;
    }

    /**
     * Runs once. It sets the play state and weapon 0, sizes the image and sprite arrays and their
     * needed flags from GameData, computes activeRange, and loads the HUD.
     */
    public static final void initGame() {
        if (initialized) {
            return;
        }
        initialized = true;
        gameState = 0;
        playerWeapon = 0;
        images = new Image[GameData.imageIds.length];
        loopSprites = new Actor[GameData.spriteIdPairs.length >> 1];
        oneShotSprites = new Actor[GameData.spriteIdPairs.length >> 1];
        GameData.imagesNeeded = new boolean[GameData.imageIds.length];
        GameData.spritesNeeded = new boolean[GameData.spriteIdPairs.length >> 1];
        // activeRange is in 16.16 units: 320 px gives 320 * 11 / 10 = 352, and (352 << 16) / 10 is
        // about 35.2 tiles.
        activeRange = (Math.max(Device.getWidth(), Device.getHeight()) * 11 / 10 << 16) / 10;
        loadHud();
    }

    /**
     * Rewraps text 72 on every call; the two icon actors are built only once.
     */
    public static final void loadHud() {
        messageLines = TextWrapper.wrap(Device.getText(72), Font.getDefaultFont(), Device.getWidth() - 2);
        if (keyIcon == null) {
            keyIcon = new Actor(ResourceLoader.loadSprite(new int[]{393249, 393250}), true);
        }
        if (weaponIcon == null) {
            weaponIcon = new Actor(ResourceLoader.loadSprite(new int[]{393230, 393229, 393231}), true);
        }
    }

    /**
     * Loads each image flagged in GameData.imagesNeeded whose id is not -1; other slots are left
     * as they are.
     */
    public static final void loadImages() {
        for (int i = 0; i < GameData.imageIds.length; i++) {
            if (GameData.imagesNeeded[i] && GameData.imageIds[i] != -1) {
                images[i] = ResourceLoader.loadImage(GameData.imageIds[i], 0, 1);
            }
        }
    }

    /**
     * For each needed index i, entry 2i + 1 fills loopSprites and entry 2i fills oneShotSprites;
     * an id of -1 skips that slot.
     */
    public static final void loadSprites() {
        for (int i = 0; i < GameData.spriteIdPairs.length >> 1; i++) {
            if (GameData.spritesNeeded[i]) {
                if (GameData.spriteIdPairs[i << 1 | 1] != -1) {
                    loopSprites[i] = new Actor(ResourceLoader.loadSprite(GameData.spriteIdPairs[i << 1 | 1]), true);
                }
                if (GameData.spriteIdPairs[i << 1] != -1) {
                    oneShotSprites[i] = new Actor(ResourceLoader.loadSprite(GameData.spriteIdPairs[i << 1]), true);
                }
            }
        }
    }

    /**
     * Play shows soft key 9, and the death screen shows keys 23 and 13, which keyEvent handles.
     * Every call clears btnFlags.
     */
    public static final void setupSoftKeys() {
        Device.clearSoftKeys();
        if (gameState == 0) {
            Device.setSoftKey(9, 0);
        } else if (gameState == 2) {
            Device.setSoftKey(23, 1);
            Device.setSoftKey(13, 3);
        }
        btnFlags = 0;
    }

    /**
     * Starts a flash on the first free flash slot at the muzzle of ownerIndex. Nothing starts when
     * the owner's frame, or its shadow sprite's frame for shadow-bearing types, has no entry with
     * a first value of 0 or more. A shadow-bearing owner outside aim mode that faces heading 6 or
     * 0 gets a flash only if the tile on that side is not solid or it stands at the map edge
     * there.
     */
    private static void showMuzzleFlash(int ownerIndex) {
        for (int slot = 0; slot < 2; slot++) {
            Actor flash = muzzleFlashes[slot];
            Actor owner;
            Actor source = owner = actors[ownerIndex];
            if (GameData.actorTypes[actors[ownerIndex].type][4] == 1) {
                source = shadowSprites[owner.params[9]];
            }
            short[] frame = source.getFrameData();
            int offset = 1;
            int count = frame[0];
            boolean missing = true;
            while (--count >= 0) {
                if (frame[offset] >= 0) {
                    missing = false;
                }
                if (missing) {
                    offset += 5;
                }
            }
            if (missing) {
                return;
            }
            if (flash.state == 0) {
                int tile = owner.tile;
                if (GameData.actorTypes[actors[ownerIndex].type][4] != 1 || owner.params[6] == 1
                        || (owner.params[1] == 6
                        ? (owner.x >> 16) <= 0 || !TileMap.isSolid(tile - 1, 0)
                        : owner.params[1] != 0 || (owner.y >> 16) <= 0 || !TileMap.isSolid(tile - TileMap.width, 0))) {
                    flash.state = 1;
                    flash.tile = -1;
                    flash.params[0] = ownerIndex;
                    flash.setAnimation(0, 1);
                    return;
                }
            }
        }
    }

    /**
     * Quadratic curve with t from 0 to 256: (256 - t)² * start + 2t(256 - t) * control + t² * end,
     * scaled back by 2^16. Example: start 0, control 100, end 200 and t 128 give 100. The products
     * reach 65536 times a coordinate, so coordinates must stay within plus or minus 32767.
     */
    public static final void bezier(int startX, int startY, int controlX, int controlY, int endX, int endY, int t) {
        int tSquared = t * t;
        curveX = ((256 - t) * (256 - t) * startX >> 8) + (t * 2 * (256 - t) * controlX >> 8) + (tSquared * endX >> 8);
        curveY = ((256 - t) * (256 - t) * startY >> 8) + (t * 2 * (256 - t) * controlY >> 8) + (tSquared * endY >> 8);
        curveX >>= 8;
        curveY >>= 8;
    }

    public static int getDayIndex() {
        return dayIndex;
    }

    /**
     * Zeroes both streaks and writes them out at once.
     */
    public static void resetProgress() {
        clearProgress();
        saveProgress();
    }

    /**
     * Writes streak and bestStreak as one byte each to the record DayRS. DataOutputStream.write
     * keeps only the low 8 bits, so 300 is stored as 44. Nothing is saved in debug mode.
     */
    public static void saveProgress() {
        if (!debugMode) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            try {
                output.write(streak);
                output.write(bestStreak);
                output.close();
            } catch (IOException ignored) {}
            Device.saveRecord("DayRS", buffer.toByteArray(), 0);
        }
    }

    private static void clearProgress() {
        streak = 0;
        bestStreak = 0;
    }

    /**
     * Reads the two bytes back, or writes zeros when there is no record, and then moves to state
     * 4. DataInputStream.read returns -1 for any byte past the end of a shorter record.
     */
    public static void loadProgress() {
        clearProgress();
        byte[] data;
        if ((data = Device.loadRecord("DayRS")) != null) {
            try {
                DataInputStream input;
                streak = (input = new DataInputStream(new ByteArrayInputStream(data))).read();
                bestStreak = input.read();
                input.close();
            } catch (IOException ignored) {}
        } else {
            saveProgress();
        }
        Device.changeState(4);
    }

    /**
     * Returns one of 12 directions: 0 toward -y, 3 toward +x, 6 toward +y and 9 toward -x. The
     * 16.16 difference is shifted to 1/256 tile, scaled to length 1024 by approxDistance, and
     * compared with the 12 table vectors at angles (d << 8) / 12. The winner plus one is returned,
     * so the three directions around each axis share one value of result / 3. Toward +x the winner
     * is 3 and the result 4, and 4 / 3 = 1 is the same animation as heading 2.
     */
    private static int computeDirection(int fromX, int fromY, int toX, int toY) {
        int dy = toY - fromY;
        int dx = toX - fromX;
        int scaledX = dx >> 8;
        int scaledY = dy >> 8;
        int length = approxDistance(scaledX, scaledY);
        int unitX = scaledX << 10;
        int unitY = scaledY << 10;
        // When the two points are equal, length is 0 and the unit vector stays (0, 0).
        if (length != 0) {
            unitX /= length;
            unitY /= length;
        }
        int bestError = 999999;
        int best = 0;
        for (int direction = 0; direction < 12; direction++) {
            int error;
            if ((error = approxDistance((sinFixed((direction << 8) / 12) << 10 >> 10) - unitX,
                    (-cosFixed((direction << 8) / 12) << 10 >> 10) - unitY)) < bestError) {
                bestError = error;
                best = direction;
            }
        }
        best++;
        return best % 12;
    }

    /**
     * Appends an actor at actorCount and returns its index. The listed types sit at the tile
     * corner (fraction 0) and all others at the tile centre (32768). Sprite frames load on first
     * use. With tileX -1 the actor is created but not placed and gets no health or state, and only
     * types 9, 7 and 10 get params.
     */
    public static final int spawnActor(int tileX, int tileY, int type, int spriteSet) {
        int center = type != 17 && type != 5 && type != 12 && type != 13 && type != 14 && type != 25 && type != 6 && type != 16
                && type != 23 && type != 15 && type != 21 && type != 28 ? 32768 : 0;
        int index = actorCount;
        if (spriteFrames[spriteSet] == null) {
            spriteFrames[spriteSet] = ResourceLoader.loadSprite(GameData.spriteIds[spriteSet]);
        }
        if (type == 0 || type == 1) {
            int shadowSet = GameData.actorTypes[type][11];
            if (frameCache[shadowSet] == null) {
                frameCache[shadowSet] = ResourceLoader.loadSprite(GameData.shadowSpriteIds[shadowSet]);
            }
        }
        actors[index] = new Actor(spriteFrames[spriteSet], true);
        Actor actor;
        (actor = actors[index]).type = type;
        if (tileX != -1) {
            actor.active = 1;
            actor.visible = 1;
            // Health is the low 16 bits of type column 9, or 500 when the type row is shorter.
            actor.health = GameData.actorTypes[type].length >= 9 ? GameData.actorTypes[type][9] & 0xffff : 500;
            actor.state = 1;
            actor.x = tileX << 16 | center;
            actor.y = tileY << 16 | center;
            actor.tile = -1;
            // Staggered start: index 3 gives 384, and index 8 gives 1024 % 1000 = 24.
            actor.timer = (index << 7) % 1000;
            // Shadow-bearing types get 19 params, a 32-entry path, their own shadow sprite and a
            // place in shadowBearers, which holds 32.
            if (GameData.actorTypes[type].length >= 4 && GameData.actorTypes[type][4] == 1) {
                actor.params = new int[19];
                actor.params[6] = 0;
                actor.state = 1;
                actor.path = new int[32];
                // Speeds are in 16.16 units per ms: 120 for the player and 85 for types 1 to 4;
                // other types keep 0.
                if (type == 0) {
                    actor.params[18] = 120;
                } else if (type >= 1 && type <= 4) {
                    actor.params[18] = 85;
                }
                int shadowSet = GameData.actorTypes[type][11];
                shadowSprites[shadowCount] = new Actor(frameCache[shadowSet], true);
                actor.params[9] = shadowCount;
                shadowCount++;
                shadowBearers[shadowBearerCount] = index;
                shadowBearerCount++;
            }
            TileMap.updateActor(index);
        }
        if (type == 9) {
            actor.params = new int[3];
        }
        if (type == 7) {
            actor.params = new int[21];
        }
        if (type == 10) {
            actor.params = new int[12];
        }
        actorCount++;
        return index;
    }

    /**
     * Applies weapon damage to targetIndex and returns 0. A player hit sets the red flash and,
     * when a shooter is given, costs health. Other targets lose weapon column 1, scaled by scale /
     * 256 for weapons whose column 3 is 1. Shadow-bearing victims are alerted and raise the alarm
     * around them, and health at 0 or below kills.
     */
    private static int applyDamage(int targetIndex, int weapon, int scale, int extra, int shooterIndex) {
        // No effect on self-hits, on index -1, during the death screen, on a dormant player, or on
        // types 16, 28 and 13.
        if (targetIndex == shooterIndex || targetIndex == -1 || gameState == 2
                || targetIndex == 0 && actors[targetIndex].state == 0
                || actors[targetIndex].type == 16 || actors[targetIndex].type == 28 || actors[targetIndex].type == 13) {
            return 0;
        }
        if (targetIndex == 0 && cheatMode) {
            return 0;
        }
        Actor victim;
        if ((victim = actors[targetIndex]).health > 0) {
            if (targetIndex == 0) {
                flashTimer = 200;
                // With shooterIndex -1, the player gets the flash and the switch to aim mode but
                // loses no health.
                if (shooterIndex != -1) {
                    int health;
                    int damage;
                    if (shooterIndex == 0) {
                        health = victim.health;
                        damage = GameData.weapons[weapon][1];
                    } else {
                        health = victim.health;
                        int distance = approxDistance(actors[targetIndex].x - actors[shooterIndex].x,
                                actors[targetIndex].y - actors[shooterIndex].y);
                        // Enemy fire: weapon 2 deals its column 1, and other weapons go from
                        // damageNear to damageFar between 2 and 6 tiles, indexed by the player's
                        // params[16]. Example: near 100, far 40 and a distance of 4 tiles give 100
                        // - 60 * 131072 / 262144 = 70.
                        if (weapon == 2) {
                            damage = GameData.weapons[2][1];
                        } else {
                            // Damage fades from the near value to the far value with distance
                            int rank = actors[targetIndex].params[16];
                            int amount = GameData.damageNear[rank];
                            if (distance >= 393216) {
                                amount = GameData.damageFar[rank];
                            } else if (distance > 131072) {
                                amount = GameData.damageNear[rank]
                                        - (GameData.damageNear[rank] - GameData.damageFar[rank]) * (distance - 131072) / 262144;
                            }
                            damage = amount;
                        }
                    }
                    victim.health = health - damage;
                }
                // A hit while in mode 0 turns the player to aim mode for 3000 ms.
                if (victim.params[6] == 0) {
                    actors[0].params[6] = 1;
                    shadowSprites[actors[0].params[9]].setAnimation(actors[0].params[0] / 3, 1);
                    stateTimer = 3000;
                }
            } else if (GameData.weapons[weapon][3] == 1) {
                victim.health -= GameData.weapons[weapon][1] * scale >> 8;
            } else {
                victim.health -= GameData.weapons[weapon][1];
            }
            int[] typeData;
            if ((typeData = GameData.actorTypes[victim.type])[4] == 1 && targetIndex != 0) {
                // The first hit alerts the victim: params[8] becomes 1, mode 6, walking, a path to
                // the player, a 4000 ms re-path timer and a cooldown of 0, so it can shoot on its
                // next AI frame.
                if (actors[targetIndex].params[8] != 1) {
                    actors[targetIndex].params[8] = 1;
                    if (actors[targetIndex].params[6] != 6) {
                        Actor alerted = actors[targetIndex];
                        alerted.params[6] = 6;
                        if (alerted.getAnimation() >= 0) {
                            setActorState(targetIndex, 2);
                        }
                        if (!findPath(alerted, actors[0].x >> 16, actors[0].y >> 16, 0)) {
                            setActorState(targetIndex, 1);
                        }
                        alerted.timer = 4000;
                        alerted.params[5] = 0;
                    }
                }
                // Alert other enemies that can see the victim
                int count = shadowBearerCount;
                // Counts down from shadowBearerCount - 1 and stops before entry 0. Unalerted actors
                // within 7 tiles that see the victim only get their shot timer set to 200 to 799
                // ms.
                while (--count > 0) {
                    int other = shadowBearers[count];
                    if (actors[other].params[8] == 0
                            && withinRange(actors[targetIndex].x - actors[other].x, actors[targetIndex].y - actors[other].y, 458752)
                            && isLineClear(targetIndex, other, false)) {
                        actors[other].params[5] = 200 + nextRandom() % 600;
                    }
                }
            }
            // Death sets state 0. Shadow-bearing victims play animation 17 once in mode 9 and stay
            // on the map, and a dead player vibrates for 800 ms and opens the death screen. Other
            // actors leave the map.
            if (victim.health <= 0) {
                victim.state = 0;
                if (typeData[4] == 1) {
                    victim.setAnimation(17, 1);
                    victim.params[6] = 9;
                    victim.params[17] = 0;
                    if (targetIndex == 0) {
                        Device.vibrate(800);
                        gameState = 2;
                        setupSoftKeys();
                    }
                } else {
                    TileMap.removeActor(targetIndex);
                }
            }
        }
        return 0;
    }

    /**
     * Once bonusShots is used up, playerWeapon returns to 0 and the player to mode 0 after a 100 ms
     * pause.
     */
    public static final void checkBonusExpired() {
        if (bonusShots <= 0) {
            playerWeapon = 0;
            waitingToMove = false;
            if (actors != null) {
                actors[0].params[6] = 0;
            }
            stunTimer = 100;
        }
    }

    /**
     * Fires weapon from shooterIndex at targetIndex, or straight ahead when the target is -1.
     * Weapons whose column 3 is 0 are traced at once into a trail, and update applies their damage
     * when the trail resolves. Other weapons launch a projectile in slot 65 or 64 that bursts in
     * update.
     */
    private static void fireShot(int shooterIndex, int targetIndex, int weapon, int previousTarget) {
        Actor shooter = actors[shooterIndex];
        Actor target = null;
        // A player shot with weapon 1 spends a bonus shot. If that was the last one, playerWeapon
        // drops to 0 for later shots, but not for this one.
        if (weapon == 1 && shooterIndex == 0) {
            bonusShots--;
            checkBonusExpired();
        }
        int aimX = shooter.x;
        int aimY = shooter.y;
        int originX = aimX;
        int originY = aimY;
        if (targetIndex != -1) {
            aimX = (target = actors[targetIndex]).x;
            aimY = target.y;
        } else if (shooterIndex == 0) {
            int angle = shooter.params[1] << 5;
            aimY -= cosFixed(angle) * 7 << 5 >> 10 >> 5 << 16;
            aimX += sinFixed(angle) * 7 << 5 >> 10 >> 5 << 16;
        }
        // Enemies using weapon 2 spend one from params[14].
        if (shooter.type >= 1 && shooter.type <= 4) {
            switch (weapon) {
                case 2:
                    shooter.params[14]--;
                    break;
                default:
                    break;
            }
        }
        if (GameData.weapons[weapon][3] == 0) {
            int spread = 0;
            // Only enemy shots can miss. missChance, out of 128, grows with distance: weapon
            // column 2 of 40 at 5 tiles gives 40, about 31%, and against a walking target it
            // becomes 40 + 51 = 91, capped at 127.
            if (shooterIndex != 0) {
                int distance = approxDistance(aimX - shooter.x, aimY - shooter.y);
                int missChance = GameData.weapons[weapon][2] * distance / 327680;
                if (targetIndex != -1 && target.state == 2) {
                    missChance = Math.min(127, missChance + missChance * 128 / 100);
                }
                int roll;
                if (((roll = nextRandom()) & 0x7f) < missChance) {
                    // A miss gets spread -1 or +1 from bit 1 of the roll; trail resolution in
                    // update deals no damage for hit type 2 with a non-zero spread.
                    spread = (roll & 2) - 1;
                    nextRandom();
                }
            }
            int aimTileY = aimY >> 16;
            int aimTileX = aimX >> 16;
            int originTileY = originY >> 16;
            int originTileX = originX >> 16;
            int hitResult;
            // A type 15 target is hit directly with hit type 2, without a trace.
            if (targetIndex == -1 || actors[targetIndex].type != 15) {
                // The trace starts at the shooter's tile, with hitX and hitY at the aim tile's
                // corner, and steps with the same Bresenham setup as hasClearLine from step 0 up
                // to length.
                int cell = originTileY * TileMap.width + originTileX;
                hitActor = -1;
                hitX = aimTileX << 16;
                hitY = aimTileY << 16;
                int currentY = originTileY;
                int currentX = originTileX;
                boolean skipActors = false;
                int sideStep = 1;
                int rowStep = TileMap.width;
                if (aimTileX < currentX) {
                    sideStep = -1;
                }
                int mainStep = sideStep;
                int distanceY;
                if ((distanceY = aimTileY - currentY) < 0) {
                    rowStep = -rowStep;
                    distanceY = -distanceY;
                }
                int distanceX = Math.abs(aimTileX - currentX);
                int length = distanceX;
                int minor = distanceX;
                if (distanceX >= distanceY) {
                    minor = distanceY;
                    sideStep = rowStep;
                } else {
                    mainStep = rowStep;
                    length = distanceY;
                }
                int total = length;
                int error = length >> 1;
                int previousCell = cell;
                int stepCount = 0;
                int result;
                // Trace the shot tile by tile from the shooter to the aim point
                trace:
                while (true) {
                    reached: {
                        if (stepCount <= length) {
                            hitActor = TileMap.firstActorAt(cell);
                            // A blocked tile with no actors: a solid one stops the shot short with
                            // outcome -2, and otherwise a large object covering the tile is looked
                            // for.
                            if (TileMap.isBlocked(cell)) {
                                int outcome;
                                if (hitActor == -1) {
                                    if (TileMap.isSolid(cell, 0)) {
                                        // The hit point is the previous cell, with fraction 0xffff
                                        // on each axis where the wall lies in the positive
                                        // direction.
                                        hitY = previousCell / TileMap.width;
                                        hitX = previousCell - hitY * TileMap.width;
                                        int cellRow = cell / TileMap.width;
                                        int offsetX = cell - cellRow * TileMap.width - hitX;
                                        int offsetY = cellRow - hitY;
                                        hitY <<= 16;
                                        hitX <<= 16;
                                        if (offsetX > 0) {
                                            hitX |= 0xffff;
                                        }
                                        if (offsetY > 0) {
                                            hitY |= 0xffff;
                                        }
                                        outcome = -2;
                                    } else {
                                        // Look for a large object covering this tile
                                        int column = cell % TileMap.width;
                                        int row = cell / TileMap.width;
                                        // Scans rows row + maxObjectHeight - 1 down to row and, in
                                        // each, columns column + maxObjectWidth - 1 down to
                                        // column, for the first actor whose type column 2 is
                                        // greater than its column offset. That is an object
                                        // anchored to the right of or below this tile whose width
                                        // reaches back over it.
                                        int rowOffset = TileMap.maxObjectHeight;
                                        int occupant;
                                        search:
                                        while (true) {
                                            if (--rowOffset < 0) {
                                                occupant = -1;
                                                break;
                                            }
                                            if (row + rowOffset >= TileMap.height) {
                                                continue;
                                            }
                                            int columnOffset = TileMap.maxObjectWidth;
                                            int candidate;
                                            do {
                                                if (--columnOffset < 0) {
                                                    continue search;
                                                }
                                            } while (column + columnOffset >= TileMap.width
                                                    || !TileMap.inBounds(column + columnOffset, row + rowOffset)
                                                    || (candidate = TileMap.firstActorAt(column + columnOffset + (row + rowOffset) * TileMap.width)) == -1
                                                    || GameData.actorTypes[actors[candidate].type][2] <= columnOffset);
                                            occupant = candidate;
                                            break;
                                        }
                                        if (occupant != -1) {
                                            hitActor = occupant;
                                            hitY = cell / TileMap.width;
                                            hitX = cell - hitY * TileMap.width;
                                            hitY <<= 16;
                                            hitX <<= 16;
                                            if (currentX > 0) {
                                                hitX |= 0xffff;
                                            }
                                            if (currentY > 0) {
                                                hitY |= 0xffff;
                                            }
                                            outcome = 1;
                                        } else {
                                            outcome = -1;
                                        }
                                    }
                                } else if ((stepCount != 1 || TileMap.blocksSight(cell))
                                        && GameData.actorTypes[actors[hitActor].type][7] == 1 && hitActor != shooterIndex) {
                                    // Reached when the tile's first actor has type column 7 of 1
                                    // and is not the shooter, and on step 1 only if the tile also
                                    // blocks sight; otherwise outcome -1 lets the shot pass.
                                    hitY = cell / TileMap.width;
                                    hitX = cell - hitY * TileMap.width;
                                    hitY <<= 16;
                                    hitX <<= 16;
                                    if (currentX > 0) {
                                        hitX |= 0xffff;
                                    }
                                    if (currentY > 0) {
                                        hitY |= 0xffff;
                                    }
                                    outcome = 1;
                                } else {
                                    outcome = -1;
                                }
                                if (outcome != -1) {
                                    if (outcome != -2) {
                                        result = outcome;
                                        break trace;
                                    }
                                    break reached;
                                }
                            } else if (!skipActors) {
                                // Open tile: the first live actor with type column 7 of 1 is hit,
                                // scanning the chain until it ends or reaches the shooter. On the
                                // last step with a target, the hit is credited to the target.
                                while (hitActor != -1 && hitActor != shooterIndex) {
                                    Actor occupant = actors[hitActor];
                                    if (actors[hitActor].state != 0 && GameData.actorTypes[occupant.type][7] == 1) {
                                        if (stepCount == length && targetIndex != -1) {
                                            hitActor = targetIndex;
                                        }
                                        hitX = occupant.x;
                                        hitY = occupant.y;
                                        break reached;
                                    }
                                    hitActor = occupant.next;
                                }
                            }
                            int lastCell = cell;
                            if ((error += minor) >= total) {
                                error -= total;
                                cell += sideStep;
                            }
                            currentY = (cell += mainStep) / TileMap.width;
                            currentX = cell - currentY * TileMap.width;
                            int lastColumn = lastCell % TileMap.width;
                            // A column jump of more than one means the cell index wrapped past the
                            // end of a row. That, or leaving the map, ends the trace at the centre
                            // of the last cell with result 4, for which update deals no damage.
                            if (cell >= 0 && currentY < TileMap.height && Math.abs(lastColumn - currentX) <= 1) {
                                previousCell = cell - mainStep;
                                stepCount++;
                                continue;
                            }
                            hitY = lastCell / TileMap.width << 16 | 0x8000;
                            hitX = lastColumn << 16 | 0x8000;
                            result = 4;
                            break trace;
                        }
                    }
                    result = Integer.MIN_VALUE;
                    break;
                }
                // After an actor hit, a wall or the end of the line, hitResult is 2 for a
                // shadow-bearing actor other than the shooter, and 0 otherwise.
                hitResult = result != Integer.MIN_VALUE ? result
                        : hitActor != -1 && hitActor != shooterIndex && GameData.actorTypes[actors[hitActor].type][4] == 1 ? 2 : 0;
            } else {
                hitX = actors[targetIndex].x;
                hitY = actors[targetIndex].y;
                hitActor = targetIndex;
                hitResult = 2;
            }
            boolean hasMuzzle = true;
            Actor owner;
            Actor source = owner = actors[shooterIndex];
            if (GameData.actorTypes[owner.type][4] == 1) {
                source = shadowSprites[owner.params[9]];
            }
            int startX = owner.x;
            int startY = owner.y;
            int fromScreenX = TileMap.toScreenX(startX, startY);
            int fromScreenY = TileMap.toScreenY(startX, startY);
            int toScreenX = TileMap.toScreenX(hitX, hitY);
            int toScreenY = TileMap.toScreenY(hitX, hitY);
            boolean searching = true;
            // The trail starts and ends offset by the muzzle point, the first frame entry with a
            // first value of 0 or more; with no such entry there is no trail.
            short[] frame = source.getFrameData();
            int offset = 1;
            int count = frame[0];
            while (--count >= 0 && searching) {
                if (frame[offset] >= 0) {
                    fromScreenX += frame[offset + 1];
                    fromScreenY += frame[offset + 2];
                    toScreenX += frame[offset + 1];
                    toScreenY += frame[offset + 2];
                    searching = false;
                }
                if (searching) {
                    offset += 5;
                }
            }
            if (searching) {
                hasMuzzle = false;
            }
            int slot = -1;
            if (hasMuzzle) {
                // Length is in 1/20 tile, and the duration is 4 ms per unit with a minimum of 300.
                // Five tiles give 100 and 400 ms, with the damage at 300 ms. No free slot, or a
                // zero length, means no trail and so no damage from this shot.
                int trailLength = approxDistance((hitX - startX) * 20 >> 16, (hitY - startY) * 20 >> 16);
                int index = 4;
                while (--index >= 0) {
                    Actor trail = trails[index];
                    if (trail.state == 0 && trailLength != 0) {
                        trail.x = startX;
                        trail.y = startY;
                        trail.tile = -1;
                        trail.params[0] = 0;
                        trail.params[1] = fromScreenX;
                        trail.params[2] = fromScreenY;
                        trail.params[3] = toScreenX;
                        trail.params[4] = toScreenY;
                        trail.params[5] = Math.max(300, trailLength * 4);
                        trail.state = 1;
                        slot = index;
                        break;
                    }
                }
            }
            if (slot != -1) {
                Actor trail;
                (trail = trails[slot]).params[6] = shooterIndex;
                trail.params[7] = targetIndex;
                trail.params[10] = originTileX;
                trail.params[11] = originTileY;
                trail.params[12] = aimTileX;
                trail.params[13] = aimTileY;
                trail.params[8] = weapon;
                trail.params[9] = previousTarget;
                trail.params[14] = spread;
                trail.params[19] = 0;
                trail.params[20] = 0;
                trail.params[17] = hitResult;
                trail.params[18] = hitActor;
            }
            return;
        }
        // Projectile: the player throws at pendingX and pendingY, and other shooters aim at the
        // corner of tile params[12].
        int destinationX = pendingX;
        int destinationY = pendingY;
        if (shooterIndex != 0) {
            destinationX = shooter.params[12] % TileMap.width << 16;
            destinationY = shooter.params[12] / TileMap.width << 16;
        }
        // slot starts at 66 and is decremented before use, so slot 65 is tried first, then 64.
        int slot = 66;
        while (--slot >= 64) {
            Actor shot;
            if ((shot = actors[slot]).state != 0) {
                continue;
            }
            int distance = approxDistance(destinationX - shooter.x, destinationY - shooter.y);
            int speed = GameData.weapons[weapon][4];
            shot.params[10] = shooter.x;
            shot.params[11] = shooter.y;
            shot.params[0] = destinationX;
            shot.params[1] = destinationY;
            // Flight time is distance / weapon column 4: 4 tiles (262144) at 512 gives 512 ms.
            int duration = distance / speed;
            shot.params[3] = duration;
            shot.timer = duration;
            shot.params[9] = 0;
            shot.params[2] = weapon;
            shot.params[4] = shooterIndex;
            int shooterY = shooter.y;
            int shooterX;
            int fromScreenX = TileMap.toScreenX(shooterX = shooter.x, shooterY);
            int fromScreenY = TileMap.toScreenY(shooterX, shooterY);
            // Weapon 2 starts its screen path at the top of the shooter sprite.
            if (weapon == 2) {
                fromScreenY -= shooter.getHeight();
            }
            int toScreenX = TileMap.toScreenX(destinationX, destinationY);
            int toScreenY = TileMap.toScreenY(destinationX, destinationY);
            shot.state = 2;
            shot.params[5] = fromScreenX;
            shot.params[6] = fromScreenY;
            shot.params[7] = toScreenX;
            shot.params[8] = toScreenY;
            shot.tile = -1;
            shot.x = shooter.x;
            shot.y = shooter.y;
            shot.setAnimation(0, -1);
            TileMap.updateActor(slot);
            break;
        }
    }

    /**
     * Keys are read through Device.toKeyChar, as the digit, '*' and '#' key codes. action 0 is a
     * press, 1 a release, and 3 a soft-key command named by keyCode.
     */
    public static final void keyEvent(int keyCode, int action) {
        // key is the character of a numeric pad key; keyCode itself is compared for soft-key
        // commands.
        int key = Device.toKeyChar(keyCode);
        if (gameState != 0 && gameState != 5 && gameState != 6) {
            // Death-screen keys work only once the box is full.
            if (gameState == 2) {
                if (deathTimer == 1500) {
                    if (key == Canvas.KEY_NUM5 && action == 0 || keyCode == 23 && action == 3) {
                        nextState = 1004;
                        return;
                    }
                    if (keyCode == 13 && action == 3) {
                        if (canRetry) {
                            nextState = 33;
                            return;
                        }
                        nextState = 15;
                        return;
                    }
                }
            } else if (gameState == 1) {
                // In a message, keyCode 9 as a command leaves with 1001; key 5 or command 1 pages
                // on from phase 3.
                if (dialog != null) {
                    dialog.keyEvent(keyCode, action);
                    if (action == 3 && keyCode == 9) {
                        nextState = 1001;
                    }
                    if (transitionPhase > 2 && (key == Canvas.KEY_NUM5 && action == 0 || action == 3 && keyCode == 1)) {
                        boolean advance = true;
                        // Pages 2 to 5 and 7 to 9 form chains. Any other page closes the message,
                        // with fadeProgress -600 running up to 0 in update.
                        if (nextScreen == 2) {
                            nextScreen = 3;
                        } else if (nextScreen == 3) {
                            nextScreen = 4;
                        } else if (nextScreen == 4) {
                            nextScreen = 5;
                        } else if (nextScreen == 7) {
                            nextScreen = 8;
                        } else if (nextScreen == 8) {
                            nextScreen = 9;
                        } else {
                            advance = false;
                            fadeProgress = -600;
                            transitionPhase = 0;
                        }
                        // showMessage rebuilds the dialog, and phase 2 with fadeProgress 600 shows
                        // it on the next frame.
                        if (advance) {
                            showMessage(true);
                            fadeProgress = 600;
                            transitionPhase = 2;
                        }
                        // Page 9 starts the clock at once.
                        if (nextScreen == 9) {
                            nextState = startCountdown();
                        }
                    }
                }
            }
        } else if (action == 3) {
            if (keyCode == 9) {
                nextState = 1001;
                return;
            }
        } else {
            // Presses set btnFlags bits and releases clear them; the debug keys pound, 1 and 3 act
            // only in debug mode.
            if (action == 0) {
                switch (key) {
                    case Canvas.KEY_POUND:
                        if (debugMode) {
                            nextState = startCountdown();
                            return;
                        }
                        break;
                    case Canvas.KEY_STAR:
                        btnFlags |= 0x20;
                        return;
                    case Canvas.KEY_NUM0:
                        btnFlags |= 0x80;
                        break;
                    case Canvas.KEY_NUM1:
                        if (debugMode) {
                            hasUnlocked = !hasUnlocked;
                            return;
                        }
                        break;
                    case Canvas.KEY_NUM2:
                        btnFlags |= 1;
                        return;
                    case Canvas.KEY_NUM3:
                        if (debugMode) {
                            cheatMode = true;
                            return;
                        }
                        break;
                    case Canvas.KEY_NUM4:
                        btnFlags |= 8;
                        return;
                    case Canvas.KEY_NUM5:
                        btnFlags |= 0x10;
                        return;
                    case Canvas.KEY_NUM6:
                        btnFlags |= 2;
                        return;
                    case Canvas.KEY_NUM8:
                        btnFlags |= 4;
                        return;
                    default:
                        break;
                }
                return;
            }
            if (action == 1) {
                switch (key) {
                    case Canvas.KEY_STAR:
                        btnFlags &= ~0x20;
                        return;
                    case Canvas.KEY_NUM0:
                        btnFlags &= ~0x80;
                        break;
                    case Canvas.KEY_NUM2:
                        btnFlags &= ~1;
                        return;
                    case Canvas.KEY_NUM4:
                        btnFlags &= ~8;
                        return;
                    case Canvas.KEY_NUM5:
                        btnFlags &= ~0x10;
                        return;
                    case Canvas.KEY_NUM6:
                        btnFlags &= ~2;
                        return;
                    case Canvas.KEY_NUM8:
                        btnFlags &= ~4;
                        return;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * On the exit tile outside aim mode: with keys left, message 77 and recheckExit cleared; on the
     * last day, message 7; otherwise the countdown. Always returns false.
     */
    private static boolean checkExit(boolean ignored) {
        int tile = (actors[0].y >> 16) * TileMap.width + (actors[0].x >> 16);
        if (exitY * TileMap.width + exitX == tile && actors[0].params[6] != 1) {
            if (keys != 0) {
                recheckExit = false;
                nextScreen = 77;
                showMessage(true);
            } else if (dayIndex == maxDays - 1) {
                nextScreen = 7;
                showMessage(true);
            } else {
                nextState = startCountdown();
            }
        }
        return false;
    }

    /**
     * Linear congruential step with the constants of java.util.Random. It returns bits 16 to 39, a
     * value from 0 to 16777215, never negative.
     */
    private static int nextRandom() {
        randomSeed = (randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL;
        return (int) (randomSeed >>> 16) & 0xFFFFFF;
    }

    /**
     * Takes TileMap's current size and allocates the path arrays. It must run after the map is
     * loaded and before findPath.
     */
    public static final void initMap() {
        mapWidth = TileMap.width;
        mapHeight = TileMap.height;
        tileFlags = new byte[mapWidth * mapHeight];
        pathPrev = new short[mapWidth * mapHeight];
        pathQueue = new short[mapWidth * mapHeight];
        pathCost = new short[mapWidth * mapHeight];
    }

    /**
     * Searches from the actor's tile toward (destX, destY), clamped to the map; on success it
     * stores the path in actor.path with params[2] as the last index and steers onto the first
     * step. It walks greedily to the open neighbour with the lowest steps-plus-Manhattan score,
     * backing up one tile at a dead end, and stops at the goal or within 5 tiles of it on both
     * axes with a clear line. It returns false when every route is used up or the path runs to 31
     * tiles or more, and true at once when the actor already stands on the goal tile.
     */
    private static boolean findPath(Actor actor, int destX, int destY, int mode) {
        int index = tileFlags.length;
        // Each call clears the marks over the whole map.
        while (--index >= 0) {
            tileFlags[index] = 0;
            pathPrev[index] = 4095;
        }
        int goalX = Math.min(Math.max(destX, 0), TileMap.width - 1);
        int goalY = Math.min(Math.max(destY, 0), TileMap.height - 1);
        // The actor stands while a path is computed; steering at the end sets it walking.
        actor.state = 1;
        actor.params[3] = goalX;
        actor.params[4] = goalY;
        pathLength = 0;
        int currentY = pathY = actor.y >> 16;
        int currentX = pathX = actor.x >> 16;
        actor.path[0] = currentX + currentY * mapWidth;
        if (goalX != actor.x >> 16 || goalY != actor.y >> 16) {
            int firstStepX;
            int firstStepY;
            if (goalX == currentX && goalY == currentY) {
                firstStepX = actor.params[3] - (actor.x >> 16);
                firstStepY = actor.params[4] - (actor.y >> 16);
            } else {
                pathCost[actor.path[0]] = 0;
                // The loop runs until the goal is reached, or until at least two tiles are queued
                // and the search stands within 5 tiles of the goal on both axes with a clear line
                // of sight to it.
                do {
                    int cell = currentY * mapWidth + currentX;
                    int above = cell - mapWidth;
                    int bestScore = Integer.MAX_VALUE;
                    int bestCell = -1;
                    int bestDirection = 2;
                    int bestShift = Integer.MIN_VALUE;
                    tileFlags[cell] = -1;
                    int shift;
                    // Neighbours are tried up, down, right and left. Each must be in the map, not
                    // yet stood on, and walkable from pathX, pathY, and it gets the mark
                    // pathLength + 1. Only a strictly lower score wins, so ties go to the earlier
                    // direction.
                    if (currentY > 0 && tileFlags[above] != -1 && (shift = walkPath(pathX, pathY, 0)) != Integer.MIN_VALUE) {
                        bestScore = (tileFlags[above] = (byte) (pathLength + 1)) + manhattanDistance(currentX, currentY - 1, goalX, goalY);
                        bestCell = above;
                        pathPrev[bestCell] = (short) cell;
                        bestDirection = 0;
                        bestShift = shift;
                    }
                    int below = cell + mapWidth;
                    if (currentY < mapHeight - 1 && tileFlags[below] != -1 && (shift = walkPath(pathX, pathY, 4)) != Integer.MIN_VALUE) {
                        int score;
                        if ((score = (tileFlags[below] = (byte) (pathLength + 1)) + manhattanDistance(currentX, currentY + 1, goalX, goalY)) < bestScore) {
                            bestScore = score;
                            bestCell = below;
                            bestDirection = 4;
                            bestShift = shift;
                        }
                        pathPrev[below] = (short) cell;
                    }
                    int right = cell + 1;
                    if (currentX < mapWidth - 1 && tileFlags[right] != -1 && (shift = walkPath(pathX, pathY, 2)) != Integer.MIN_VALUE) {
                        int score;
                        if ((score = (tileFlags[right] = (byte) (pathLength + 1)) + manhattanDistance(currentX + 1, currentY, goalX, goalY)) < bestScore) {
                            bestScore = score;
                            bestCell = right;
                            bestDirection = 2;
                            bestShift = shift;
                        }
                        pathPrev[right] = (short) cell;
                    }
                    int left = cell - 1;
                    if (currentX > 0 && tileFlags[left] != -1 && (shift = walkPath(pathX, pathY, 6)) != Integer.MIN_VALUE) {
                        if ((tileFlags[left] = (byte) (pathLength + 1)) + manhattanDistance(currentX - 1, currentY, goalX, goalY) < bestScore) {
                            bestCell = left;
                            bestDirection = 6;
                            bestShift = shift;
                        }
                        pathPrev[left] = (short) cell;
                    }
                    if (bestCell != -1) {
                        short previous;
                        // Shortcut from an earlier point of the path if it reaches the chosen tile sooner
                        if ((previous = pathPrev[bestCell]) != 4095 && tileFlags[previous] + 1 < tileFlags[bestCell]) {
                            for (int step = 0; step < pathLength; step++) {
                                if (pathQueue[step] == previous) {
                                    int previousY = previous / mapWidth;
                                    int previousX = previous - previousY * mapWidth;
                                    int direction = 2;
                                    int bestY;
                                    if ((bestY = bestCell / mapWidth) > previousY) {
                                        direction = 4;
                                    } else if (bestY < previousY) {
                                        direction = 0;
                                    } else if (bestCell - bestY * mapWidth < previousX) {
                                        direction = 6;
                                    }
                                    int shortcut;
                                    if ((shortcut = walkPath(previousX, previousY, direction)) != Integer.MIN_VALUE) {
                                        bestShift = shortcut;
                                        bestDirection = direction;
                                        pathX = previousX;
                                        pathY = previousY;
                                        pathPrev[bestCell] = previous;
                                        pathLength = step + 1;
                                    }
                                    break;
                                }
                            }
                        }
                        // walkPath returns 0 for any accepted step, so pathX and pathY move
                        // exactly one tile in the chosen direction.
                        if (bestShift != Integer.MIN_VALUE) {
                            if (bestDirection == 0) {
                                pathY--;
                                pathX += bestShift;
                            } else if (bestDirection == 4) {
                                pathY++;
                                pathX += bestShift;
                            } else {
                                if (bestDirection == 6) {
                                    pathX--;
                                } else {
                                    pathX++;
                                }
                                pathY += bestShift;
                            }
                        }
                    }
                    // Dead end: with nothing on the path the search fails; otherwise the last tile
                    // is popped and the search resumes from the tile it was reached from.
                    if (bestCell == -1) {
                        if (pathLength == 0) {
                            return false;
                        }
                        short back;
                        currentY = (back = pathPrev[pathQueue[--pathLength]]) / mapWidth;
                        currentX = back - currentY * mapWidth;
                        pathX = currentX;
                        pathY = currentY;
                    } else {
                        // The chosen tile takes its path position as its mark and joins the path.
                        tileFlags[bestCell] = (byte) pathLength;
                        pathQueue[pathLength++] = (short) bestCell;
                        pathCost[bestCell] = 0;
                        currentY = bestCell / mapWidth;
                        currentX = bestCell - currentY * mapWidth;
                    }
                } while ((pathLength <= 1 || Math.abs(currentX - goalX) >= 6 || Math.abs(currentY - goalY) >= 6
                        || !hasClearLine(pathX, pathY, goalX, goalY))
                        && (currentX != goalX || currentY != goalY));
                firstStepX = pathQueue[0] % mapWidth - (actor.x >> 16);
                firstStepY = pathQueue[0] / mapWidth - (actor.y >> 16);
            }
            // Keeps at most 32 queued tiles and makes pathLength the last index. With 31 or more
            // queued tiles the check below fails, since 30 + 3 > 32.
            pathLength = Math.max((pathLength = Math.min(pathLength, 32)) - 1, 0);
            int offset = 0;
            if (actor.params[6] == 3) {
                offset = 1;
            }
            if (pathLength + 3 > 32) {
                return false;
            }
            // Reversed copy: path[pathLength] is the first tile to walk to and path[0] the last,
            // matching the walker's count-down of params[2]. Mode 3 shifts every entry up by one
            // slot.
            for (int step = 0; step <= pathLength; step++) {
                actor.path[step + offset] = pathQueue[pathLength - step];
            }
            actor.params[2] = pathLength;
            // Heading -1 forces steerDirection to take the new heading; if that first step is
            // blocked, the old heading comes back.
            int savedDirection = actor.params[1];
            actor.params[1] = -1;
            if (steerActor(actor, firstStepX, firstStepY)) {
                actor.params[1] = savedDirection;
            }
        }
        return true;
    }

    /**
     * Picks one axis, vertical first, so any y difference wins over an x difference. With no
     * difference the actor stands facing its heading and false is returned; otherwise the result
     * of steerDirection is returned, which is true only when the way is blocked.
     */
    private static final boolean steerActor(Actor actor, int deltaX, int deltaY) {
        if (deltaY < 0) {
            return steerDirection(actor, 0);
        }
        if (deltaY > 0) {
            return steerDirection(actor, 4);
        }
        if (deltaX < 0) {
            return steerDirection(actor, 6);
        }
        if (deltaX > 0) {
            return steerDirection(actor, 2);
        }
        actor.state = 1;
        actor.setAnimation(actor.params[1] / 2, -1);
        shadowSprites[actor.params[9]].setAnimation(actor.params[1] / 2, -1);
        return false;
    }

    /**
     * Returns 0 when the tile (startX, startY) and its neighbour in direction are both in the map
     * and not blocked, and Integer.MIN_VALUE otherwise. Headings 2 and 4 look toward +1, and
     * headings 0 and 6 toward -1.
     */
    private static final int scanFreeRun(int startX, int startY, int direction) {
        int step = -1;
        int increment = 1;
        int limit = 1;
        if (direction == 4 || direction == 2) {
            step = 1;
        }
        if (direction != 0 && direction != 4) {
            int pass = 2;
            passes:
            while (--pass >= 0) {
                int offset = 0;
                if (pass == 0) {
                    increment = -1;
                    limit = -1;
                    offset--;
                }
                offsets:
                while (offset != limit) {
                    int row = offset | startY;
                    int column = 0;
                    while (column != step << 1) {
                        if (TileMap.inBounds(startX + column, row) && !TileMap.isBlocked(startX + column + row * TileMap.width)) {
                            column += step;
                            continue;
                        }
                        if (column != 0) {
                            offset += increment;
                            continue offsets;
                        }
                        continue passes;
                    }
                    return row - startY;
                }
            }
        } else {
            int pass = 2;
            passes:
            while (--pass >= 0) {
                int offset = 0;
                if (pass == 0) {
                    increment = -1;
                    limit = -1;
                    offset--;
                }
                offsets:
                while (offset != limit) {
                    int column = offset | startX;
                    int row = 0;
                    while (row != step << 1) {
                        if (TileMap.inBounds(column, startY + row) && !TileMap.isBlocked(column + (startY + row) * TileMap.width)) {
                            row += step;
                            continue;
                        }
                        if (row != 0) {
                            offset += increment;
                            continue offsets;
                        }
                        continue passes;
                    }
                    return column - startX;
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Since scanFreeRun gives only 0 or Integer.MIN_VALUE, this returns 0 when the start tile and
     * its neighbour in direction are free, and Integer.MIN_VALUE otherwise, after a single scan.
     */
    private static final int walkPath(int fromX, int fromY, int direction) {
        int step = -1;
        if (direction != 0 && direction != 4) {
            int target = fromX - 1;
            if (direction == 2) {
                step = 1;
                target = fromX + 1;
            }
            int row = fromY;
            int shift;
            while ((shift = scanFreeRun(fromX, row, direction)) != Integer.MIN_VALUE) {
                row += shift;
                if (shift == 0) {
                    fromX += step;
                }
                if (fromX == target) {
                    return row - fromY;
                }
            }
            return Integer.MIN_VALUE;
        }
        int target = fromY - 1;
        if (direction == 4) {
            step = 1;
            target = fromY + 1;
        }
        int column = fromX;
        int shift;
        while ((shift = scanFreeRun(column, fromY, direction)) != Integer.MIN_VALUE) {
            column += shift;
            if (shift == 0) {
                fromY += step;
            }
            if (fromY == target) {
                return column - fromX;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Turns the actor toward desiredDir and returns false if the tile ahead is free; a blocked way
     * makes it stand and returns true. In mode 3 at the last waypoint, it instead faces the goal
     * in params[3] and params[4] directly and walks.
     */
    private static final boolean steerDirection(Actor actor, int desiredDir) {
        int curY = actor.y >> 16;
        int curX = actor.x >> 16;
        if (actor.params[6] == 3 && actor.params[2] == 0) {
            int newDir;
            // A goal in the same column picks 0 or 4, and any other goal picks 2 or 6, even when
            // both axes differ.
            if (actor.params[3] == curX) {
                if (actor.params[4] < curY) {
                    newDir = 0;
                } else {
                    newDir = 4;
                }
            } else if (actor.params[3] > curX) {
                newDir = 2;
            } else {
                newDir = 6;
            }
            actor.params[1] = newDir;
            actor.params[0] = newDir;
            actor.setAnimation(newDir / 2, -1);
            shadowSprites[actor.params[9]].setAnimation(newDir / 2, -1);
            actor.state = 2;
            return false;
        }
        int moveResult;
        // scanFreeRun gives 0 here, so the new heading equals desiredDir; the actor is set walking
        // only when the heading changes.
        if ((moveResult = scanFreeRun(curX, curY, desiredDir)) != Integer.MIN_VALUE) {
            int moveX = 0;
            int moveY;
            if (desiredDir != 0 && desiredDir != 4) {
                moveY = moveResult;
                if (moveResult == 0) {
                    moveX = 1;
                    if (desiredDir == 6) {
                        moveX = -1;
                    }
                }
            } else {
                moveY = 0;
                moveX = moveResult;
                if (moveResult == 0) {
                    moveY = 1;
                    if (desiredDir == 0) {
                        moveY = -1;
                    }
                }
            }
            int newDir = 4;
            if (moveX < 0) {
                newDir = 6;
            } else if (moveX > 0) {
                newDir = 2;
            } else if (moveY < 0) {
                newDir = 0;
            }
            if (newDir != actor.params[1]) {
                actor.params[1] = newDir;
                actor.params[0] = newDir;
                actor.setAnimation(newDir / 2, -1);
                shadowSprites[actor.params[9]].setAnimation(newDir / 2, -1);
                actor.state = 2;
            }
            return false;
        }
        actor.state = 1;
        return true;
    }

    /**
     * State 1 stands on the last frame of the heading's animation while the shadow loops; state 2
     * loops the walk animation for body and shadow. Both need params and a shadow slot in
     * params[9].
     */
    public static final void setActorState(int actorIdx, int newState) {
        Actor actor;
        (actor = actors[actorIdx]).state = newState;
        switch (newState) {
            case 1:
                actor.setAnimation(actor.params[1] / 2, 0);
                actor.setFrame(actor.getFrameCount() - 1);
                shadowSprites[actor.params[9]].setAnimation(actor.params[1] / 2, -1);
                return;
            case 2:
                actor.setAnimation(actor.params[1] / 2, -1);
                shadowSprites[actor.params[9]].setAnimation(actor.params[1] / 2, -1);
                break;
            default:
                break;
        }
    }

    /**
     * Angle is in 256 steps per turn; the mask wraps any int, negatives included, into the table.
     */
    private static int sinFixed(int angle) {
        return sineTable[angle & 0xff];
    }

    /**
     * Cosine is the sine a quarter turn (64 steps) later.
     */
    private static int cosFixed(int angle) {
        return sineTable[angle + 64 & 0xff];
    }

    /**
     * Switches to the message state with text nextScreen, formatting the keys count into texts 4
     * and 6. The dialog is sized to the screen height and 10 px less than the screen width, and
     * the curtain starts at phase 0 from fadeProgress 0.
     */
    public static final void showMessage(boolean ignored) {
        gameState = 1;
        dialog = null;
        int height = Device.getHeight();
        (dialog = new TextWrapper()).setup(1, 3, 0);
        if (nextScreen == 179) {
            menuTicks = 0;
        }
        String msgText;
        if (nextScreen != 4 && nextScreen != 6) {
            msgText = Device.getText(nextScreen);
        } else {
            String[] args = {String.valueOf(keys)};
            msgText = Device.format(Device.getText(nextScreen), args);
        }
        Device.refresh();
        dialog.addText(0, 1, msgText, -1);
        dialog.setStyle(Font.SIZE_SMALL);
        dialog.setSize(dialogWidth(), height);
        dialog.layout();
        fadeProgress = 0;
        drawOverlay = true;
        transitionPhase = 0;
        Screen.instance.invalidate();
    }

    private static int dialogWidth() {
        return Device.getWidth() - 10;
    }

    /**
     * Enters the clock state at 357000 ms, 4900 ms before update ends the day, and returns 1000,
     * the code update returns while the clock runs.
     */
    private static int startCountdown() {
        Device.clearSoftKeys();
        Device.stopSound();
        gameState = 4;
        clockTicks = 357000;
        return 1000;
    }

    /**
     * Drops the sprite caches, releases and drops all actors, and frees the path arrays; initMap
     * and new actors are needed before play can run again.
     */
    public static final void releaseResources() {
        clearCaches();
        if (actors != null) {
            int index = actors.length;
            while (--index >= 0) {
                if (actors[index] != null) {
                    actors[index].release();
                }
            }
            actors = null;
        }
        tileFlags = null;
        pathPrev = null;
        pathQueue = null;
        pathCost = null;
    }

    public static final void clearCaches() {
        spriteFrames = null;
        frameCache = null;
    }

    /**
     * Turns on the debug keys and stops saveProgress from writing.
     */
    public static final void enableDebug() {
        debugMode = true;
    }

    public static final void clearInput() {
        btnFlags = 0;
        setupSoftKeys();
    }

    /**
     * Keeps the map drawn under the overlay and drops held keys.
     */
    public static final void clearInputFlags() {
        drawOverlay = true;
        btnFlags = 0;
    }

    /**
     * Only while sound is on; sound id -1 stops the sound.
     */
    public static final void playSound(int soundId, int loops) {
        if (Device.isSoundOn() != 0) {
            if (soundId == -1) {
                Device.stopSound();
                return;
            }
            Device.playSound(soundId, loops);
            Device.refresh();
        }
    }

    /**
     * Releases the flashes and trails and drops the dialog. update and paint read both arrays, so
     * initEffects must run again before either of them does.
     */
    public static final void releaseSprites() {
        if (muzzleFlashes != null) {
            for (int i = 0; i < 2; i++) {
                muzzleFlashes[i].release();
                muzzleFlashes[i] = null;
            }
            muzzleFlashes = null;
        }
        dialog = null;
        if (trails != null) {
            int index = 4;
            while (--index >= 0) {
                trails[index].release();
                trails[index] = null;
            }
            trails = null;
        }
        Device.refresh();
    }
}
