/*
 * Holds the day's grid of tile kinds, a linked list of actor indices for each cell, and the view,
 * and draws them. load reads the map text in two passes, spawning actors through GameLogic and
 * marking the images and sprites the map needs. updateActor and removeActor keep each actor on the
 * list of the cell under its 16.16 position. paint draws the tiles and the exit glow in view, then
 * the actors on those cells sorted by y. The lists hold indices into GameLogic.actors, so that
 * array must exist before load.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The day's map: a tile kind per cell (an index into GameData.imageIds: 0 floor, 1 wall, 2 low
 * obstacle, 3 exit), the actors on each cell linked through Actor.next, and the view. A cell is
 * y * width + x; positions are 16.16 tiles.
 */
public final class TileMap {
    /** Pixels per tile side. */
    public static final int TILE = 16;
    public static int width;
    public static int height;
    /** The largest object's size in tiles: the maps hold none larger than one tile. */
    public static int maxObjectWidth = 1;
    public static int maxObjectHeight = 1;
    public static boolean needsRepaint;
    private static byte[] cells;
    /** The first actor on each cell, -1 none. */
    private static short[] firstActor;
    private static short[] visibleActors = new short[67];
    private static int visibleCount;
    private static int viewX;
    private static int viewY;
    private static int offsetX;
    private static int offsetY;
    /** The sprite set of enemy types 1 to 4. */
    private static final int[] enemySets = {1, 2, 3, 7};

    /**
     * Reads a day's map, a row of characters a line: '#' wall, 'o' low obstacle, 'X' the exit, 'P'
     * the player, '1' to '4' enemies, items 'b' bonus weapon, 't' throw, 'h' health, 'k' key, and
     * anything else floor. The player is spawned first, so it is actor 0. Returns the number of
     * keys.
     */
    public static int load(int id) {
        String[] rows = ResourceLoader.lines(id);
        width = rows[0].length();
        height = rows.length;
        cells = new byte[width * height];
        firstActor = new short[width * height];
        int keys = 0;
        // Pass 0 resets every cell's list and kind before pass 1 spawns into them, and in pass 0
        // only the player is spawned.
        for (int pass = 0; pass < 2; pass++) {
            for (int cell = 0; cell < cells.length; cell++) {
                int x = cell % width;
                int y = cell / width;
                char c = rows[y].charAt(x);
                // The item's kind is its place in this string, and it becomes the item's
                // animation: b 0, t 1, h 2, k 4, and '-' gives 3.
                int item = "bth-k".indexOf(c);
                if (pass == 0) {
                    firstActor[cell] = -1;
                    // Any character not in ".#oX" gives -1 and so floor, so the player, enemies
                    // and items all stand on floor.
                    cells[cell] = (byte) Math.max(0, ".#oX".indexOf(c));
                    GameData.imagesNeeded[cells[cell]] = true;
                    if (c == 'X') {
                        GameLogic.exitX = x;
                        GameLogic.exitY = y;
                        GameData.spritesNeeded[0] = true;
                    } else if (c == 'P') {
                        GameLogic.spawnActor(x, y, 0, 0);
                    }
                } else if (c >= '1' && c <= '4') {
                    // Enemy '1' takes sprite set 1, '2' set 2, '3' set 3 and '4' set 7.
                    GameLogic.spawnActor(x, y, c - '0', enemySets[c - '1']);
                } else if (item != -1) {
                    // Items use sprite set 6, and their animation loops without end.
                    GameLogic.actors[GameLogic.spawnActor(x, y, 27, 6)].setAnimation(item, -1);
                    if (c == 'k') {
                        keys++;
                    }
                }
            }
        }
        return keys;
    }

    public static boolean inBounds(int x, int y) {
        return x >= 0 && y >= 0 && x < width && y < height;
    }

    /** Walls and low obstacles: no actor enters them. */
    public static boolean isBlocked(int cell) {
        return cells[cell] == 1 || cells[cell] == 2;
    }

    public static boolean blocksSight(int cell) {
        return cells[cell] == 1;
    }

    /** A shot stops at a wall's edge; it passes over a low obstacle. */
    public static boolean isSolid(int cell, int layer) {
        return cells[cell] == 1;
    }

    public static int firstActorAt(int cell) {
        return firstActor[cell];
    }

    /** Moves the actor to the list of the cell it stands on, when that changed. */
    public static void updateActor(int index) {
        Actor actor = GameLogic.actors[index];
        // The integer parts give the cell: x = 0x38000 (3.5 tiles) falls in column 3.
        int cell = (actor.y >> 16) * width + (actor.x >> 16);
        if (cell != actor.tile) {
            removeActor(index);
            actor.next = firstActor[cell];
            firstActor[cell] = (short) index;
            actor.tile = cell;
        }
    }

    /** Unlinks the actor. Its next stays, so a walk along the list may go on past it. */
    public static void removeActor(int index) {
        Actor actor = GameLogic.actors[index];
        if (actor.tile != -1) {
            int other = firstActor[actor.tile];
            if (other == index) {
                // The head of the list is unlinked by pointing the cell at the actor's successor.
                // Otherwise the list is walked to the actor's predecessor.
                firstActor[actor.tile] = (short) actor.next;
            } else {
                while (GameLogic.actors[other].next != index) {
                    other = GameLogic.actors[other].next;
                }
                GameLogic.actors[other].next = actor.next;
            }
            actor.tile = -1;
        }
    }

    public static int toScreenX(int x, int y) {
        // toScreenX scales 16.16 tiles to pixels: 0x38000 (3.5 tiles) times 16, shifted right by
        // 16, gives 56. The other coordinate is not used.
        return x * TILE >> 16;
    }

    public static int toScreenY(int x, int y) {
        return y * TILE >> 16;
    }

    /** Centres the view on a point in map pixels. */
    public static void setView(int x, int y) {
        // A point at map pixel (200, 150) on a 176 by 208 screen gives a view of (112, 46).
        viewX = x - Device.getWidth() / 2;
        viewY = y - Device.getHeight() / 2;
    }

    public static int getViewX() {
        return viewX;
    }

    public static int getViewY() {
        return viewY;
    }

    /**
     * Draws the tiles in view, then the actors on them from the top down, each shadow-bearing one
     * alive with its sprite in shadowSprites, and keeps them for getVisibleActors.
     */
    public static void paint(Graphics graphics) {
        // Columns and rows are clamped to the map, so a view that reaches past an edge draws only
        // the tiles that exist.
        int left = Math.max(0, viewX / TILE);
        int top = Math.max(0, viewY / TILE);
        int right = Math.min(width - 1, (viewX + Device.getWidth()) / TILE);
        // One row more below, as sprites reach up out of their tile.
        int bottom = Math.min(height - 1, (viewY + Device.getHeight()) / TILE + 1);
        visibleCount = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int cell = y * width + x;
                // images is indexed by tile kind, the same index imageIds gave.
                graphics.drawImage(GameLogic.images[cells[cell]], x * TILE - viewX, y * TILE - viewY, Graphics.TOP | Graphics.LEFT);
                // The exit's glow, the first looping tile sprite, is drawn centred on the exit
                // tile.
                if (cells[cell] == 3 && GameLogic.loopSprites[0] != null) {
                    GameLogic.loopSprites[0].paint(graphics, x * TILE + TILE / 2 - viewX, y * TILE + TILE / 2 - viewY);
                }
                for (int index = firstActor[cell]; index != -1; index = GameLogic.actors[index].next) {
                    // Insertion by y, so lower actors are drawn over higher ones.
                    int place = visibleCount++;
                    while (place > 0 && GameLogic.actors[visibleActors[place - 1]].y > GameLogic.actors[index].y) {
                        visibleActors[place] = visibleActors[place - 1];
                        place--;
                    }
                    visibleActors[place] = (short) index;
                }
            }
        }
        // The actors are drawn only after every tile, so a sprite that reaches into a tile drawn
        // later is not covered by it.
        for (int i = 0; i < visibleCount; i++) {
            Actor actor = GameLogic.actors[visibleActors[i]];
            int x = toScreenX(actor.x, actor.y) - viewX;
            int y = toScreenY(actor.x, actor.y) - viewY;
            actor.paint(graphics, x, y);
            // A dead or gone shadow bearer (state 0) has no shadow sprite drawn over it.
            if (GameData.actorTypes[actor.type][4] == 1 && actor.state != 0) {
                GameLogic.shadowSprites[actor.params[9]].paint(graphics, x, y);
            }
        }
        needsRepaint = false;
    }

    public static short[] getVisibleActors() {
        return visibleActors;
    }

    public static int getVisibleCount() {
        return visibleCount;
    }

    /** Animates the map's tiles (layer 0) and asks for a redraw. */
    public static void update(int ms, int layer) {
        // layer is not used. A redraw is asked for while any tile sprite exists, whether or not
        // its frame changed.
        for (int i = 0; i < GameLogic.loopSprites.length; i++) {
            if (GameLogic.loopSprites[i] != null) {
                GameLogic.loopSprites[i].update(ms);
                needsRepaint = true;
            }
        }
    }

    /** The layer's look-ahead offset in pixels; a change asks for a redraw. */
    public static void setOffset(int layer, int x, int y) {
        // The old offset is compared before it is stored, so a repaint is asked for only on a
        // change.
        needsRepaint |= x != offsetX || y != offsetY;
        offsetX = x;
        offsetY = y;
    }
}
