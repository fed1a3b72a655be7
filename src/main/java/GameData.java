/**
 * The game's data tables. Resource ids are packed: id >> 16 is the pack, id & 0xffff the entry.
 * Pack 1 holds the texts, 2 the sprites, 3 the tile images, 4 the sounds, 6 the HUD icons, 7 the
 * maps and 10 the lookup bytes.
 */
public final class GameData {
    /**
     * One shared all-zero row fills the unused type slots, so an unused type has no shadow, cannot
     * be hurt and has 0 health. A write into this row would change every unused type at once.
     */
    private static final int[] NONE = new int[12];

    /**
     * By actor type: [2] width in tiles, [4] 1 = shadow-bearing, [7] 1 = can be hurt, [9] max
     * health in the low 16 bits, [11] shadow sprite set. Types 2 to 4 use the player's shadow set,
     * since spawnActor loads a set only for types 0 and 1.
     */
    public static int[][] actorTypes = {
            {0, 0, 1, 0, 1, 0, 0, 1, 0, 500, 0, 0}, // 0 the player
            {0, 0, 1, 0, 1, 0, 0, 1, 0, 300, 0, 1}, // 1 to 4 the enemies
            {0, 0, 1, 0, 1, 0, 0, 1, 0, 400, 0, 0},
            {0, 0, 1, 0, 1, 0, 0, 1, 0, 500, 0, 0},
            {0, 0, 1, 0, 1, 0, 0, 1, 0, 700, 0, 0},
            NONE, NONE, NONE, NONE, NONE,
            {0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0}, // 10 a thrown projectile
            NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE, NONE,
            {0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 0}, // 27 an item, its kind the animation
            NONE};

    /**
     * 0 the enemy gun (the player's too), 1 the bonus gun, 2 the throw, 3 the grab: [0] delay
     * between shots in ms, [1] damage, [2] miss chance out of 128 at 5 tiles, [3] 1 = projectile
     * with scaled damage, [4] projectile speed in units per ms.
     */
    public static int[][] weapons = {
            {400, 50, 40, 0, 0},
            {200, 80, 20, 0, 0},
            {0, 200, 0, 1, 327},
            {0, 150, 0, 0, 0}};

    /** Enemy shot damage by the player's rank: up to 2 tiles, and from 6 tiles on. */
    public static int[] damageNear = {150};
    /**
     * Both damage tables hold a single rank, so only rank 0 can be read.
     */
    public static int[] damageFar = {60};

    /**
     * Sprite sets: 0 the player, 1 to 3 enemies 1 to 3, 4 the muzzle flash, 5 the projectile, 6
     * the items, 7 enemy 4.
     */
    public static int[] spriteIds = {131072, 131073, 131074, 131075, 131076, 131077, 131078, 131079};
    /** Shadow sets: 0 the player's gun, 1 the enemy gun. */
    public static int[] shadowSpriteIds = {131080, 131081};

    /** Tile images: floor, wall, low obstacle, exit. */
    public static int[] imageIds = {196608, 196609, 196610, 196611};
    /**
     * Left null here. It must be given a slot for each entry of imageIds before TileMap.load,
     * which marks every tile kind the map uses.
     */
    public static boolean[] imagesNeeded;

    /** Animated tiles, one-shot and looping id each: the glow over the exit. */
    public static int[] spriteIdPairs = {-1, 131082};
    /**
     * Also needs allocating before TileMap.load, which sets entry 0 when the map has an exit.
     */
    public static boolean[] spritesNeeded;

    /** First walking animation of a shadow sprite; 0 to 11 are the aim sectors. */
    public static int walkAnimOffset = 12;

    /**
     * Index 10 is ':', so a clock can be read digit by digit through the same table.
     */
    public static String[] digits = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", ":"};
}
