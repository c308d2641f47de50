// Level data for ResourceGen: str.bin, anim.bin, addi.bin, map.bin, scn.bin, the images they name (.i, blank
// placeholders in flat colours) and the .plt palettes. Layouts: MainView.openStream/loadStrings/loadAnimations/
// loadLevels/loadScene, SpriteFrames.load, TileMapView.loadMap, Actor.readState, MainView.loadPaletteImage.
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.zip.CRC32;

/**
 * Holds the level content as tables of strings, and write(dir) turns them into the binary files
 * the game loads. cells, owns, size, palette and raster are static state filled while writing: the
 * cells during the first writeAnim pass, their positions and the image sizes by layout, and the
 * palette and raster while each image is drawn.
 */
public class LevelGen {

    // Images, by index (str.bin's last part). 0, 1 and 5 are recoloured by their 01/02.plt on levels 3-5 and 7-9.
    static final String[] IMAGES = { "tiles.png", "hero.png", "critter.png", "shooter.png", "walker.png",
            "foes.png", "floater.png", "boss.png", "items.png", "trap.png", "fx.png" };

    // Map characters: graphic in tiles.png (16 x 16 cells, row 0), tile type (TileMapView, Actor.updateByType).
    static final String TILE_CHARS = ".#=WRrX-><}{v^:";
    /**
     * Indexed like TILE_CHARS: '.' is graphic 0 type 0, '#' graphic 1 type 1, ':' graphic 14 type
     * 13. map() packs each pair as type << 8 | graphic, so '#' becomes 0x0101.
     */
    static final int[][] TILES = { // graphic, type
            { 0, 0 }, { 1, 1 }, { 2, 2 }, { 3, 3 }, { 4, 4 }, { 0, 9 }, { 5, 5 }, { 6, 7 }, { 7, 8 }, { 8, 10 },
            { 9, 11 }, { 10, 12 }, { 11, 13 }, { 12, 14 }, { 14, 13 } };
    // 'A'..'P': hint tiles 17..32, graphic 13.

    // Sprite origin y above the given map row, by actor type: feet on the row's top for walkers (Actor.updateByType
    // forces row*16+3, the player lands at +2, the box sits at row*16-6), the row's middle for flyers (13, 16, 22),
    // the platform (1) lies in its row.
    static final int[] YOFF = { -6, 4, 0, 0, 0, 0, 2, 0, 0, 0, 0, 3, 3, 8, 3, 0, 8, 3, 3, 3, 3, 3, 8 };

    // ---- Animations, one per actor type (MainView.animations[type]); 10 = hit and death effects.
    // Action: "hit box l t r b | attack box l t r b (l == r: none) | steps ticks | velX velY accelX accelY | next"
    // (E = the action count: the actor is finished), optionally "| drawn box" when the hit box is empty.
    // An enemy's attack box reaches as far ahead as the gap at which its code starts the attack (plus the
    // player's half width 6); the player's combo reaches 24 ahead and up to the head (swoopers dive from above).
    // Air states (3, 30-33) are narrower: a drop from a ledge (x -= 10) must not catch it again.
    // Art faces right for the player and left for everything else (Actor flips them).
    static final String S = "-6 -30 6 -2 ", A = "-3 -30 3 -2 ", C = "-6 -18 6 -2 ", BH = "-6 0 6 28 ", LH = "-12 0 0 28 ", NA = "0 0 0 0 ";
    /**
     * E7 is the hit box of the human-sized enemies, 14 px wide and reaching from 28 to 3 px above
     * the origin; BIG is the brute's 18 x 31 box.
     */
    static final String E7 = "-7 -28 7 -3 ", BIG = "-9 -34 9 -3 ";
    /**
     * Each entry holds the image index in IMAGES, the fill colour of its cells, a description and
     * the action strings. ints() turns an action into 15 numbers, or 19 when it has a drawn box:
     * v[0..3] hit box, v[4..7] attack box, v[8] steps, v[9] ticks, v[10..13] velocities and
     * accelerations, v[14] next action. The box's '1 8 0 0 0 0 0' is one step of 8 ticks that
     * loops back to action 0.
     */
    static final Object[][] ANIMS = {
        { 0, 0x9a6a3a, "box", new String[] { "-12 -10 12 6 " + NA + "1 8 0 0 0 0 0" } },
        { 0, 0x7a5a9a, "crumbling platform: 0 -, 1 crumbling, 2 intact", new String[] {
            "-16 -4 16 4 " + NA + "1 8 0 0 0 0 2", "-16 -4 16 4 " + NA + "6 3 0 0 0 0 E", "-16 -4 16 4 " + NA + "1 8 0 0 0 0 2" } },
        { 9, 0xc0c0c0, "trap: every state the same spikes", rep(12, "-8 -6 8 0 " + NA + "2 4 0 0 0 0 S") },
        { 10, 0x808080, "unused", new String[] { "-4 -4 4 4 " + NA + "1 8 0 0 0 0 0" } },
        { 2, 0x60c060, "critter: 0 -, 1 startled, 2 walk, 3 idle", new String[] {
            "-6 -8 6 0 " + NA + "1 8 0 0 0 0 3", "-6 -10 6 0 " + NA + "3 3 0 0 0 0 2",
            "-6 -8 6 0 " + NA + "2 4 -1 0 0 0 2", "-6 -8 6 0 " + NA + "2 6 0 0 0 0 3" } },
        { 0, 0x3a8a8a, "plate 0 up, 1 down; gate 4 shut, 5 opening, 6 open, 7 closing", new String[] {
            "-8 -4 8 0 " + NA + "1 8 0 0 0 0 0", "-8 -2 8 0 " + NA + "1 8 0 0 0 0 1", "-8 -4 8 0 " + NA + "1 8 0 0 0 0 0",
            "-8 -4 8 0 " + NA + "1 8 0 0 0 0 0", "-8 -48 8 0 " + NA + "1 8 0 0 0 0 4", "-8 -30 8 0 " + NA + "4 3 0 0 0 0 6",
            "0 0 0 0 " + NA + "1 8 0 0 0 0 6 -8 -6 8 0", "-8 -30 8 0 " + NA + "4 3 0 0 0 0 4" } },
        { 1, 0xe05030, "player, by state (see Actor.updatePlayerInput / updateByType)", new String[] {
            S + NA + "6 2 6 1 0 0 5",            // 0 run (double tap)
            C + NA + "4 2 4 1 0 0 1",            // 1 roll
            S + NA + "1 2 0 1 0 0 3",            // 2 take-off
            A + NA + "1 2 4 -11 0 2 3",          // 3 jump
            S + NA + "1 3 0 1 0 0 5",            // 4 land
            S + NA + "2 4 0 1 0 0 5",            // 5 idle
            S + NA + "4 3 0 0 0 0 5",            // 6 climb a 2-tile step
            "0 -20 12 -2 " + NA + "4 3 0 0 0 0 5", // 7 pull up
            S + NA + "1 3 0 0 0 0 3",            // 8 wall kick
            S + NA + "2 3 1 1 0 0 9",            // 9 push
            S + NA + "2 3 -1 1 0 0 10",          // 10 pull
            S + NA + "4 2 -3 1 0 0 5",           // 11 hurt
            S + NA + "1 2 0 1 0 0 5",            // 12 -
            BH + NA + "2 4 0 0 0 0 23",          // 13 grab point
            BH + NA + "2 3 0 -2 0 0 14",         // 14 rope up
            S + NA + "2 4 3 1 0 0 15",           // 15 walk
            BH + NA + "2 4 2 0 0 0 16",          // 16 bar traverse
            BH + NA + "1 3 0 0 0 0 19",          // 17 rope grab / push
            BH + NA + "2 3 0 0 0 0 18",          // 18 swing
            BH + NA + "2 4 0 0 0 0 19",          // 19 rope hang
            BH + NA + "2 3 0 0 0 0 20",          // 20 swing
            C + NA + "2 4 1 1 0 0 21",           // 21 crawl
            C + "4 -14 24 -6 3 2 0 1 0 0 27",    // 22 crouch attack
            LH + NA + "2 4 0 0 0 0 23",          // 23 ledge hang
            C + NA + "3 3 0 1 0 0 5",            // 24 hard landing
            BH + "2 14 24 28 3 2 0 0 0 0 29",    // 25 bar kick
            BH + NA + "2 3 0 2 0 0 26",          // 26 rope down
            C + NA + "2 4 0 1 0 0 27",           // 27 crouch
            S + NA + "1 2 0 1 0 0 5",            // 28 -
            BH + NA + "2 4 0 0 0 0 29",          // 29 bar hang
            A + NA + "1 2 4 1 0 2 30",           // 30 fall
            A + NA + "1 2 4 1 0 2 31",           // 31 jump (alt)
            A + NA + "1 2 6 -9 0 2 32",          // 32 running jump
            A + NA + "1 2 6 1 0 2 33",           // 33 running fall
            S + NA + "2 4 0 1 0 0 34",           // 34 at a box
            S + "4 -36 24 -14 3 3 0 1 0 0 5",    // 35 combo 1 (reaches up: swoopers)
            S + "4 -34 26 -12 3 3 0 1 0 0 5",    // 36 combo 2
            S + "4 -38 28 -8 3 3 0 1 0 0 5",     // 37 combo 3
            S + NA + "4 3 0 1 0 0 45",           // 38 dying
            S + NA + "1 2 0 1 0 0 5",            // 39 -
            C + NA + "3 3 0 1 0 0 5",            // 40 get up
            C + NA + "3 2 -2 1 0 0 27",          // 41 hurt crouched
            S + NA + "1 2 -3 -4 0 2 42",         // 42 knocked into the air
            S + NA + "4 3 0 1 0 0 44",           // 43 special move (others freeze)
            S + "-32 -34 32 0 3 3 0 1 0 0 5",    // 44 special strike
            "-14 -8 14 -2 " + NA + "5 3 0 1 0 0 45", // 45 lying (gets up if alive)
            BH + NA + "1 2 0 0 0 0 29",          // 46 catch a bar
            S + NA + "1 2 0 1 0 0 48",           // 47 guard up
            S + NA + "2 4 0 1 0 0 48",           // 48 guard
            S + NA + "3 2 -2 1 0 0 48",          // 49 guard hit
            S + NA + "4 3 0 0 0 0 23",           // 50 climb down to hang
            S + NA + "1 2 0 1 0 0 0",            // 51 turn while running
            S + NA + "2 4 0 1 0 0 52",           // 52 tired
            C + NA + "2 4 0 1 0 0 53",           // 53 crouch guard
            C + NA + "3 2 -2 1 0 0 53",          // 54 crouch guard hit
            S + NA + "1 2 0 1 0 0 5", S + NA + "1 2 0 1 0 0 5", S + NA + "1 2 0 1 0 0 5" } }, // 55-57 -
        { 10, 0x808080, "unused", new String[] { "-4 -4 4 4 " + NA + "1 8 0 0 0 0 0" } },
        { 10, 0x808080, "unused", new String[] { "-4 -4 4 4 " + NA + "1 8 0 0 0 0 0" } },
        { 2, 0xd0d040, "proximity decoration", new String[] { "-8 -16 8 0 " + NA + "2 6 0 0 0 0 0" } },
        { 10, 0xffffff, "effects: 0 death puff, 1 hit spark, 2 big death", new String[] {
            "-8 -8 8 8 " + NA + "4 2 0 0 0 0 0", "-5 -5 5 5 " + NA + "3 2 0 0 0 0 1", "-12 -12 12 12 " + NA + "5 2 0 0 0 0 2" } },
        { 3, 0x4060e0, "shooter: 0 aim, 1 fire, 2 bullet, 3 bullet breaks, 4 hurt, 5 dying", new String[] {
            "-7 -20 7 -3 " + NA + "2 6 0 0 0 0 0", "-7 -20 7 -3 " + NA + "3 3 0 0 0 0 0", "-4 -2 4 2 " + NA + "2 2 0 0 0 0 2",
            "-3 -3 3 3 " + NA + "3 2 0 0 0 0 3", "-7 -20 7 -3 " + NA + "5 2 0 0 0 0 0", "-8 -10 8 -3 " + NA + "4 3 0 0 0 0 E" } },
        { 4, 0x30a0e0, "walker: 0 walk, 1 attack, 2 hurt, 3 idle, 4 dying", new String[] {
            E7 + NA + "2 4 -2 0 0 0 0", E7 + "-30 -22 -4 -12 4 3 0 0 0 0 3", E7 + NA + "5 2 0 0 0 0 3",
            E7 + NA + "2 6 0 0 0 0 3", "-10 -12 10 -3 " + NA + "4 3 0 0 0 0 E" } },
        { 4, 0xa030e0, "swooper: 0 perched, 1 flying (code steers; attack box its talons, below the hit box), 2 hit", new String[] {
            "-8 -6 8 6 " + NA + "2 6 0 0 0 0 0", "-8 -6 8 6 -6 0 6 6 2 3 0 0 0 0 1", "-8 -6 8 6 " + NA + "4 2 0 0 0 0 E" } },
        { 0, 0xb08040, "crate: 0 hit, 1 breaking, 2 whole", new String[] {
            "-10 -20 10 -3 " + NA + "3 2 0 0 0 0 2", "-10 -12 10 -3 " + NA + "4 2 0 0 0 0 E", "-10 -20 10 -3 " + NA + "1 8 0 0 0 0 2" } },
        { 8, 0xf0a0c0, "pickup: 0 life, 1 energy, 2 the extra item", new String[] {
            "-6 -12 6 0 " + NA + "2 5 0 0 0 0 0", "-6 -12 6 0 " + NA + "2 5 0 0 0 0 1", "-6 -14 6 0 " + NA + "2 5 0 0 0 0 2" } },
        { 6, 0x40d0d0, "floater: 0 attack (reaches 28 px ahead: it stops 25 px off), 1 dormant, 2 chase (code steers), 3 hurt", new String[] {
            "-8 -8 8 8 -28 -8 0 8 4 3 0 0 0 0 2", "-8 -8 8 8 " + NA + "2 6 0 0 0 0 1", "-8 -8 8 8 " + NA + "2 4 0 0 0 0 2",
            "-8 -8 8 8 " + NA + "5 2 0 0 0 0 2" } },
        { 5, 0xd04040, "brawler: 0 walk, 1 attack, 2 hurt, 3 idle", new String[] {
            E7 + NA + "2 4 -2 0 0 0 0", E7 + "-28 -24 -4 -12 4 3 0 0 0 0 3", E7 + NA + "5 2 0 0 0 0 3",
            E7 + NA + "2 6 0 0 0 0 3" } },
        { 5, 0x904020, "brute: 0 idle, 1 walk, 2 attack, 3 hurt, 4 dying", new String[] {
            BIG + NA + "2 6 0 0 0 0 0", BIG + NA + "2 4 -1 0 0 0 1", BIG + "-34 -28 -6 -10 5 3 0 0 0 0 0",
            BIG + NA + "5 2 0 0 0 0 0", "-12 -12 12 -3 " + NA + "4 3 0 0 0 0 E" } },
        { 5, 0x40a040, "lancer: 0 idle, 1 attack, 2 hurt, 3 walk, 4 dying", new String[] {
            E7 + NA + "2 6 0 0 0 0 0", E7 + "-46 -22 -6 -16 4 3 0 0 0 0 0", E7 + NA + "5 2 0 0 0 0 0",
            E7 + NA + "2 4 -2 0 0 0 3", "-10 -12 10 -3 " + NA + "4 3 0 0 0 0 E" } },
        { 5, 0x6060a0, "ambusher: 0 ready, 1 attack, 2 hurt, 3 stop, 4 dying, 5 advance, 6 lunge (forward: alignToTile checks ahead), 7 hidden", new String[] {
            E7 + NA + "2 6 0 0 0 0 0", E7 + "-40 -24 -4 -12 4 3 0 0 0 0 0", E7 + NA + "5 2 0 0 0 0 0",
            E7 + NA + "2 3 0 0 0 0 0", "-10 -12 10 -3 " + NA + "4 3 0 0 0 0 E", E7 + NA + "2 3 -3 0 0 0 5",
            E7 + NA + "3 3 -3 0 0 0 0", "-7 -10 7 -3 " + NA + "2 6 0 0 0 0 7" } },
        { 7, 0x802080, "boss: 0 hurt, 1 dying, 2 teleport, 3 melee, 4 turn, 5 main, 6 shot, 7 throw, 8 shot lands, 9 dead", new String[] {
            "-12 -40 12 -3 " + NA + "5 2 0 0 0 0 5", "-14 -20 14 -3 " + NA + "6 3 0 0 0 0 9", "-12 -40 12 -3 " + NA + "4 3 0 0 0 0 4",
            "-12 -40 12 -3 -44 -34 -8 -10 5 3 0 0 0 0 5", "-12 -40 12 -3 " + NA + "2 3 0 0 0 0 5", "-12 -40 12 -3 " + NA + "2 6 0 0 0 0 5",
            "-4 -4 4 4 " + NA + "2 2 0 0 0 0 6", "-12 -40 12 -3 " + NA + "4 3 0 0 0 0 5", "-6 -3 6 0 " + NA + "3 2 0 0 0 0 8",
            "-14 -8 14 -3 " + NA + "4 4 0 0 0 0 9" } },
        { 9, 0xff6000, "moving hazard: turns on tiles 11-14, hurts on every frame", new String[] {
            "-7 -7 7 7 -7 -7 7 7 2 3 0 0 0 0 0" } },
    };

    /**
     * Makes n copies of an action string with the letter S replaced by each copy's index, so every
     * state names itself as the next one: rep(12, '... S') yields '... 0' to '... 11'.
     */
    static String[] rep(int n, String a) {
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = a.replace("S", "" + i);
        return r;
    }

    // ---- Objects per level (scn.bin): "type state flags(hex) column row params..."; x = column*16+8,
    // y = row*16+YOFF[type]. Flags: 10 present, 08 always active, 20 not solid, 00 = spawned only by a crate or plate.
    // Enemies (11-13, 16-21): p0 life, p1 damage, p2 points. Player: attack, special attack. Crate: child index
    // and state (30%), child and state (70%), life. Plate: gate index. Trap: damage. Hazard: velX, velY, damage.
    // Boss: p3:p4 life, p5:p6 full life. Floaters hang at head height (they wake only within 32 px of the
    // player's feet); level 12's box rests on its plate clear of x = 100, where the boss teleports.
    static final String[][] OBJS = {
        { "6 5 18 2 12 10 30", "4 3 10 30 12", "9 0 10 17 10", "15 1 10 23 12", "14 2 10 25 12 5 0 5 0 20",
          "15 0 0 25 12", "0 0 10 46 12", "5 0 30 50 12 8", "5 4 10 54 12", "12 3 10 58 12 30 10 5" },
        { "6 5 18 2 12 10 30", "11 0 10 40 12 20 0 10", "12 3 10 45 12 30 10 5", "15 1 10 20 12" },
        { "6 5 18 2 12 10 30", "1 2 10 16 11", "2 1 10 24 12 20", "13 0 10 29 6 1 10 20", "16 1 10 33 10 20 10 20",
          "15 0 10 37 12" },
        { "6 5 18 2 12 10 30", "17 3 10 25 12 30 10 10", "17 3 10 34 12 30 10 10", "22 0 10 12 5 2 0 15" },
        { "6 5 18 2 12 10 30", "2 1 10 20 12 20", "18 0 10 34 12 50 15 20", "15 0 10 28 8" },
        { "6 5 18 2 12 10 30", "19 0 10 28 12 40 15 15", "12 3 10 35 12 30 10 5" },
        { "6 5 18 2 12 10 30", "20 7 10 20 12 40 15 15", "20 7 10 34 12 40 15 15", "15 1 10 8 12" },
        { "6 5 18 2 12 10 30", "14 2 10 12 12 3 1 3 0 20", "12 3 10 20 12 30 10 5", "15 0 0 12 12",
          "17 3 10 30 12 30 10 10" },
        { "6 5 18 2 12 10 30", "19 0 10 10 12 40 15 15", "18 0 10 30 12 50 15 20", "11 0 10 37 12 20 0 10" },
        { "6 5 18 2 12 10 30", "15 2 10 39 8", "12 3 10 28 12 30 10 5" },
        { "6 5 18 2 12 10 30", "16 1 10 26 10 20 10 20", "13 0 10 32 6 1 10 20", "22 0 10 14 4 2 0 15" },
        { "6 5 18 2 12 10 30", "20 7 10 14 12 40 15 15", "18 0 10 26 12 50 15 20", "19 0 10 34 12 40 15 15" },
        { "6 5 18 2 12 10 30", "0 0 10 5 12", "5 0 30 12 12 3", "5 4 10 14 12", "15 0 10 20 12",
          "21 5 18 36 12 0 20 100 0 150 0 150" },
    };

    // ---- Maps (map.bin), 16 x 16 tiles, characters as in TILE_CHARS; A..P are hint tiles 17..32.
    static final String[][] MAPS = {
        { // 0
            "#....................................................###.......#",
            "#....................................................###.......#",
            "#....................................................###.......#",
            "#....................................................###.......#",
            "#....................................................###.......#",
            "#....................................................###.......#",
            "#....................................................###.......#",
            "#....................................................###.......#",
            "#...................................=======..........###.......#",
            "#...................................W######....................#",
            "#.............======................W######.................XX.#",
            "#...A..B.#..C.######..D...........E.W######.F.......P....G..XX.#",
            "###########################=#####=##############################",
            "################################################################"
        },
        { // 1
            "#..................................................#",
            "#..................................................#",
            "#.............................######...............#",
            "#...............................R..................#",
            "#..................................................#",
            "#..................................................#",
            "#..................................................#",
            "#..................................................#",
            "#....===-------===....>====<.......................#",
            "#....###.......###..............r..................#",
            "#....###.......###...............................XX#",
            "#..A.###.......###.B.........C........D.....E....XX#",
            "###############################.....################",
            "###############################.....################"
        },
        { // 2
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#........................................XX#",
            "#..A..:...B...........C.....D.....E......XX#",
            "##############......########################",
            "##############......########################"
        },
        { // 3
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#...........}.....v........................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#...........^.....{......................XX#",
            "#........................................XX#",
            "############################################",
            "############################################"
        },
        { // 4
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................===.............#",
            "#..........................###.............#",
            "#..........................###...........XX#",
            "#..........................###...........XX#",
            "############################################",
            "############################################"
        },
        { // 5
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#...............======...................XX#",
            "#...............######...................XX#",
            "############################################",
            "############################################"
        },
        { // 6
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#........................................XX#",
            "#........................................XX#",
            "############..############..################",
            "############..############..################"
        },
        { // 7
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#........................................XX#",
            "#...A....................................XX#",
            "############################################",
            "############################################"
        },
        { // 8
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#.............==------==...................#",
            "#.............##......##...................#",
            "#.............##......##.................XX#",
            "#.............##......##.................XX#",
            "############################################",
            "############################################"
        },
        { // 9
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#..............................................#",
            "#...................................======.....#",
            "#...................................######.....#",
            "#...................XX..............######.....#",
            "#...A...............XX..............######.....#",
            "################################################",
            "################################################"
        },
        { // 10
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#.............}.....v......................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#.............^.....{....................XX#",
            "#........................................XX#",
            "############################################",
            "############################################"
        },
        { // 11
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#..........................................#",
            "#........................................XX#",
            "#.................##.....................XX#",
            "############################################",
            "############################################"
        },
        { // 12
            "#............###...............................#",
            "#............###...............................#",
            "#............###...............................#",
            "#............###...............................#",
            "#............###...............................#",
            "#............###...............................#",
            "#............###...............................#",
            "#............###...............................#",
            "#............###...............................#",
            "#..............................................#",
            "#..............................................#",
            "#...............:::::::::::::::::::::::::::::::#",
            "################################################",
            "################################################"
        }
    };

    /**
     * One name per level, 13 entries matching MAPS; each is written as its level's part of
     * str.bin.
     */
    static final String[] LEVEL_NAMES = { "第1关", "第2关", "第3关", "第4关", "第5关", "第6关", "第7关", "第8关",
            "第9关", "第10关", "第11关", "第12关", "第13关" };

    // ---- Writing

    static class Cell { int anim, w, h, x, y; boolean weapon; }
    /**
     * Every cell of every animation in creation order; layout gives them x and y, and writeImage
     * draws them.
     */
    static List<Cell> cells = new ArrayList<Cell>();
    /**
     * owns.get(t) holds animation t's own cells; a cell's position in that list is the rectangle
     * number its frames refer to.
     */
    static List<List<Cell>> owns = new ArrayList<List<Cell>>();

    /**
     * anim.bin is built in two passes. The first writeAnim pass, into a stream that is thrown
     * away, only creates the cells; layout then places them, and the second pass finds the same
     * cells again (same size and role) and writes their real positions. With a single pass the
     * cell table would go out before any cell had a position.
     */
    static void write(File dir) throws IOException {
        int n = MAPS.length;
        // str.bin: per level its name, then the image names
        byte[][] str = new byte[n + 1][];
        // str.bin has n + 1 parts: part l holds level l's name as a one-string list, and part n
        // holds the image names.
        for (int l = 0; l < n; l++) str[l] = strings(new String[] { LEVEL_NAMES[l] });
        str[n] = strings(IMAGES);
        ResourceGen.write(dir, "str.bin", parts(str));
        // anim.bin: the cells of every image are laid out first, then each animation refers to its own
        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        DataOutputStream a = new DataOutputStream(anim);
        // The animation count comes first, ahead of every animation.
        a.writeShort(ANIMS.length);
        for (int t = 0; t < ANIMS.length; t++) writeAnim(new DataOutputStream(new ByteArrayOutputStream()), t);
        layout();
        for (int t = 0; t < ANIMS.length; t++) writeAnim(a, t);
        ResourceGen.write(dir, "anim.bin", parts(new byte[][] { anim.toByteArray() }));
        // addi.bin: per level the animations whose images it loads: 0 (tiles), 6, 10 and its objects' types
        ByteArrayOutputStream addi = new ByteArrayOutputStream();
        // addi.bin is one part: a level count byte, then for each level a count byte and the
        // sorted type numbers.
        addi.write(n);
        byte[][] map = new byte[n][], scn = new byte[n][];
        for (int l = 0; l < n; l++) {
            // A TreeSet keeps the types sorted and unique. Level 1's objects have types 6, 11, 12
            // and 15, so with 0, 6 and 10 the list is 0 6 10 11 12 15, count 6.
            TreeSet<Integer> used = new TreeSet<Integer>();
            used.add(0); used.add(6); used.add(10);
            for (String o : OBJS[l]) used.add(ints(o)[0]);
            addi.write(used.size());
            for (int t : used) addi.write(t);
            map[l] = map(MAPS[l]);
            scn[l] = scene(OBJS[l]);
        }
        ResourceGen.write(dir, "addi.bin", parts(new byte[][] { addi.toByteArray() }));
        ResourceGen.write(dir, "map.bin", parts(map));
        ResourceGen.write(dir, "scn.bin", parts(scn));
        // Images come last, because their sizes are only known after layout.
        for (int i = 0; i < IMAGES.length; i++) writeImage(dir, i);
    }

    /** The part table of MainView.openStream: count, the cumulative end of each part, the parts. */
    static byte[] parts(byte[][] parts) throws IOException {
        // A short count, then one int per part giving its running end offset, then the parts back
        // to back. Parts of 3 and 5 bytes give count 2 and ends 3 and 8, so part i runs from the
        // previous end (0 for the first) to its own end.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(parts.length);
        int end = 0;
        for (byte[] p : parts) out.writeInt(end += p.length);
        for (byte[] p : parts) out.write(p);
        return bytes.toByteArray();
    }

    /**
     * A count byte, then each string in DataOutputStream's modified UTF-8 behind its 2-byte
     * length; the count byte allows at most 255 strings.
     */
    static byte[] strings(String[] s) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(s.length);
        for (String x : s) out.writeUTF(x);
        return bytes.toByteArray();
    }

    static int[] ints(String s) {
        // Trims and splits on runs of whitespace, so the trailing space of the box constants does
        // no harm; 'E' becomes -1, which writeAnim turns into the action count.
        String[] f = s.trim().split("\\s+");
        int[] r = new int[f.length];
        for (int i = 0; i < f.length; i++) r[i] = f[i].equals("E") ? -1 : Integer.parseInt(f[i]);
        return r;
    }

    static String[] actions(int t) { return (String[]) ANIMS[t][3]; }

    /** The cell (rectangle of the image) an animation draws a w x h box with; made on first use. */
    static int cell(int t, List<Cell> own, int w, int h, boolean weapon) {
        // Reuses a cell of animation t with the same width, height and role, and returns its index
        // in own, not in cells. Most player actions share box S, 12 x 28, and so share one cell.
        for (int i = 0; i < own.size(); i++) {
            Cell c = own.get(i);
            if (c.w == w && c.h == h && c.weapon == weapon) return i;
        }
        // A new cell goes into both lists: own fixes its index within the animation, and cells its
        // place in the image layout.
        Cell c = new Cell();
        c.anim = t; c.w = w; c.h = h; c.weapon = weapon;
        own.add(c);
        cells.add(c);
        return own.size() - 1;
    }

    /**
     * Writes one animation: a header, the cell rectangles, one frame per action, then one sequence
     * per action. A frame has one part for the body, plus a second for a weapon cell when the
     * attack box has width.
     */
    static void writeAnim(DataOutputStream a, int t) throws IOException {
        String[] acts = actions(t);
        // Relies on t being visited in order 0, 1, 2 and so on, as write does, so that a new list
        // lands at index t.
        if (owns.size() <= t) owns.add(new ArrayList<Cell>());
        List<Cell> own = owns.get(t);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        DataOutputStream f = new DataOutputStream(frames);
        for (String act : acts) { // one frame per action: its body (the hit box or the drawn box) and its weapon
            int[] v = ints(act);
            // With 19 numbers the drawn box replaces the hit box as the body; the open gate's
            // empty '0 0 0 0' is drawn from '-8 -6 8 0', a 16 x 6 cell.
            int[] body = v.length > 15 ? new int[] { v[15], v[16], v[17], v[18] } : new int[] { v[0], v[1], v[2], v[3] };
            // An attack box whose left equals its right, such as NA, means there is no weapon
            // part.
            boolean armed = v[4] != v[6];
            // Frame header: a 0 byte, then the part count, 1 or 2.
            f.writeByte(0);
            f.writeByte(armed ? 2 : 1);
            // The body cell is placed at the box's left-top offset from the sprite origin.
            part(f, cell(t, own, body[2] - body[0], body[3] - body[1], false), body[0], body[1]);
            // The weapon is a 4 px high strip as wide as the attack box, centred on its vertical
            // middle: the walker's '-30 -22 -4 -12' gives a 26 x 4 cell at x -30, y (-22 - 12)/2 -
            // 2 = -19.
            if (armed) part(f, cell(t, own, v[6] - v[4], 4, true), v[4], (v[5] + v[7]) / 2 - 2);
            // The hit box and attack box follow as 8 signed bytes, so each value must lie within
            // -128..127.
            for (int k = 0; k < 8; k++) f.writeByte(v[k]);
        }
        // Header: a 0 short, the image index and the cell count, then x, y, w, h of each cell; in
        // the first pass x and y are still 0, which is harmless because that output is discarded.
        a.writeShort(0);
        a.writeShort((Integer) ANIMS[t][0]);
        a.writeShort(own.size());
        for (Cell c : own) {
            a.writeShort(c.x); a.writeShort(c.y); a.writeShort(c.w); a.writeShort(c.h);
        }
        // The frame count, one per action, followed by the frame bytes built above.
        a.writeShort(acts.length);
        a.write(frames.toByteArray());
        // Sequence table: for each action a length byte, the step count, a frame index and tick
        // count for each step, a 0 byte, four shorts of velocity and acceleration, and the next
        // action.
        a.writeShort(acts.length);
        for (int i = 0; i < acts.length; i++) {
            int[] v = ints(acts[i]);
            int steps = v[8];
            // The length counts the bytes after it: 1 for the step count, 2 per step, 1 zero byte,
            // 8 for the four shorts and 1 for next, i.e. 2*steps + 11; the 6-step run gives 23.
            a.writeByte(2 * steps + 2 * 4 + 3);
            a.writeByte(steps);
            // Every step shows the action's own frame i for v[9] ticks, so an action repeats one
            // frame.
            for (int s = 0; s < steps; s++) { a.writeByte(i); a.writeByte(v[9]); }
            a.writeByte(0);
            for (int k = 10; k < 14; k++) a.writeShort(v[k]);
            // 'E' (-1) is written as the action count, one past the last action.
            a.writeByte(v[14] < 0 ? acts.length : v[14]);
        }
    }

    /**
     * A part: the cell index, a 0 short, then the x and y offsets from the origin.
     */
    static void part(DataOutputStream f, int rect, int dx, int dy) throws IOException {
        f.writeShort(rect); f.writeShort(0); f.writeShort(dx); f.writeShort(dy);
    }

    /**
     * Width and height of each image as the pair [2*img], [2*img+1], set by layout and read by
     * writeImage.
     */
    static int[] size = new int[IMAGES.length * 2];

    /** Lays the cells of each image out in shelves, below the row of tile graphics in tiles.png. */
    static void layout() {
        // Shelf packing: the cells of one image are placed left to right in creation order, and a
        // cell that would pass the width starts a new shelf below the tallest cell of the current
        // one.
        for (int img = 0; img < IMAGES.length; img++) {
            // tiles.png is 256 px wide for its 16 graphics of 16 px and places cells from y 16,
            // below those graphics; every other image is 128 wide and starts at y 0.
            int width = img == 0 ? 256 : 128, x = 0, y = img == 0 ? 16 : 0, shelf = 0;
            for (Cell c : cells) {
                if ((Integer) ANIMS[c.anim][0] != img) continue;
                // At x 120, a 12 px cell would reach 132, past 128, so it moves to x 0 on the next
                // shelf.
                if (x + c.w > width) { x = 0; y += shelf; shelf = 0; }
                c.x = x; c.y = y;
                x += c.w;
                shelf = Math.max(shelf, c.h);
            }
            size[img * 2] = width;
            // The height is the bottom of the last shelf, and never less than 16.
            size[img * 2 + 1] = Math.max(y + shelf, 16);
        }
    }

    /**
     * Map part: a 0 byte, a 0 short, width and height in tiles, tile width and height in pixels
     * (16 each), then one short per tile, row by row.
     */
    static byte[] map(String[] rows) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(0);
        out.writeShort(rows[0].length());
        out.writeShort(rows.length);
        out.writeShort(16);
        out.writeShort(16);
        for (String row : rows) {
            // Every row must be as long as the first, since the width is taken from row 0.
            if (row.length() != rows[0].length()) throw new IOException("ragged map row: " + row);
            for (char ch : row.toCharArray()) {
                int i = TILE_CHARS.indexOf(ch);
                // Letters A to P become hint tiles with type 17 + offset and graphic 13: 'C' gives
                // 19 << 8 | 13 = 0x130D. The letters in TILE_CHARS (W, R, r, X, v) lie outside
                // A..P, so the two cases never clash.
                if (ch >= 'A' && ch <= 'P') out.writeShort((17 + ch - 'A') << 8 | 13);
                else if (i < 0) throw new IOException("unknown tile " + ch);
                else out.writeShort(TILES[i][1] << 8 | TILES[i][0]);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Scene part: the object count as a short, then for each object a length short (16 + parameter
     * count) and its record.
     */
    static byte[] scene(String[] objs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(objs.length);
        for (String o : objs) {
            // Split on single spaces to keep the flags field as text, because it is hex: '18' is
            // 0x18, present (10) together with always active (08).
            String[] f = o.split(" ");
            int[] v = ints(o);
            // Everything after the first five fields is a parameter; the player's '6 5 18 2 12 10
            // 30' has 2.
            int type = v[0], params = v.length - 5;
            out.writeShort(16 + params);
            out.writeByte(type);
            out.writeByte(v[1]);
            out.writeByte(Integer.parseInt(f[2], 16));
            out.writeByte(params);
            // x is the tile's centre, column*16 + 8; y is row*16 + YOFF[type]. The player at
            // column 2, row 12 gets x 40 and y 192 + 2 = 194.
            out.writeShort(v[3] * 16 + 8);
            out.writeShort(v[4] * 16 + YOFF[type]);
            // Type, state, flags, count and the two position shorts make 8 bytes; 8 zero bytes
            // bring the record to 16 before the parameters.
            out.write(new byte[8]);
            // Each parameter is a single byte, of which only the low 8 bits are written.
            for (int i = 5; i < v.length; i++) out.writeByte(v[i]);
        }
        return bytes.toByteArray();
    }

    // ---- Images: indexed PNGs in flat colours

    static final int[] TILE_RGB = { 0x80c0ff, 0x806040, 0x503820, 0xd0b070, 0x404040, 0x202020, 0xffd020, 0xa0a0a0,
            0xff8000, 0xff4040, 0x40ff40, 0xa0d0ff };
    /**
     * Colours of the image being drawn, in order of first use; an entry's index is the pixel value
     * stored in the raster.
     */
    static List<Integer> palette;
    /**
     * The raster of the image being drawn, shared by fill and writeImage.
     */
    static WritableRaster raster;

    /**
     * Adds a colour on first use and returns its index; the indices must stay below 256, because
     * the raster holds bytes and the colour model is 8-bit.
     */
    static int colour(int rgb) {
        if (!palette.contains(rgb)) palette.add(rgb);
        return palette.indexOf(rgb);
    }

    static void fill(int x, int y, int w, int h, int rgb) {
        int c = colour(rgb);
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++) raster.setSample(i, j, 0, c);
    }

    /**
     * Scales each channel by num/den, capped at 255: shade(0x9a6a3a, 1, 2) gives 0x4d351d.
     */
    static int shade(int rgb, int num, int den) {
        int r = Math.min(255, (rgb >> 16 & 255) * num / den), g = Math.min(255, (rgb >> 8 & 255) * num / den);
        return r << 16 | g << 8 | Math.min(255, (rgb & 255) * num / den);
    }

    /** The 16 tile graphics of tiles.png: sky, stone, ledge, kick wall, rope anchor, exit, bar, grab points (2),
     *  hazard turns (right, left, down, up), hint, boss marker. */
    static void drawTiles() {
        int[] t = TILE_RGB;
        // Every graphic gets sky first, then each one is drawn over it; graphic 15 stays sky.
        for (int g = 0; g < 16; g++) fill(g * 16, 0, 16, 16, t[0]);
        // Graphics 1 to 3 get a darker 1 px frame around the stone fill; the ledge then gets a 4
        // px top strip and the kick wall four vertical stripes.
        for (int g = 1; g <= 3; g++) { fill(g * 16, 0, 16, 16, t[2]); fill(g * 16 + 1, 1, 14, 14, t[1]); }
        fill(32, 0, 16, 4, t[3]);
        for (int i = 0; i < 4; i++) fill(48 + 2 + i * 4, 1, 2, 14, t[4]);
        // Graphic 4, at x 64, is the rope anchor, graphic 5 the exit and graphic 6 the bar;
        // graphics 7 and 8 mark grab points on the right and on the left.
        fill(64 + 4, 0, 8, 10, t[5]);
        fill(80 + 2, 0, 12, 16, t[6]);
        fill(96, 2, 16, 4, t[7]);
        fill(112 + 8, 2, 6, 6, t[8]);
        fill(128 + 2, 2, 6, 6, t[8]);
        int[][] arrows = { { 12, 6 }, { 0, 6 }, { 6, 12 }, { 6, 0 } };
        // Graphics 9 to 12, at x 144 + i*16, carry a 4 px mark on the right, left, bottom or top
        // edge, in the order of the hazard turns.
        for (int i = 0; i < 4; i++) fill(144 + i * 16 + arrows[i][0], arrows[i][1], 4, 4, t[9]);
        // Graphic 13 at x 208 is the hint, and graphic 14 at x 224 the boss marker strip along the
        // bottom.
        fill(208 + 5, 3, 6, 10, t[10]);
        fill(224, 14, 16, 2, t[11]);
    }

    /**
     * Draws one image into a grey byte raster whose samples are palette indices, then wraps that
     * same raster in an IndexColorModel built from the colours used, so the PNG holds exactly
     * those colours.
     */
    static void writeImage(File dir, int img) throws IOException {
        int w = size[img * 2], h = size[img * 2 + 1];
        palette = new ArrayList<Integer>();
        // Index 0 is black, entered first so that undrawn pixels, which are 0, come out black.
        colour(0);
        BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        raster = canvas.getRaster();
        if (img == 0) drawTiles();
        for (Cell c : cells) {
            if ((Integer) ANIMS[c.anim][0] != img) continue;
            int rgb = (Integer) ANIMS[c.anim][1];
            // Weapon cells are plain yellow, with no border or mark.
            if (c.weapon) { fill(c.x, c.y, c.w, c.h, 0xffff40); continue; }
            // Other cells get a half-bright 1 px border around the animation's colour; a cell 2 px
            // or less on a side stays all border.
            fill(c.x, c.y, c.w, c.h, shade(rgb, 1, 2));
            if (c.w > 2 && c.h > 2) fill(c.x + 1, c.y + 1, c.w - 2, c.h - 2, rgb);
            if (c.w >= 8 && c.h >= 8) // the front (right for the player, left for the others)
                fill(c.anim == 6 ? c.x + c.w - 5 : c.x + 2, c.y + 2, 3, 3, 0xffffff);
        }
        // The (byte) casts keep the low 8 bits of each channel.
        byte[] r = new byte[palette.size()], g = new byte[palette.size()], b = new byte[palette.size()];
        for (int i = 0; i < palette.size(); i++) {
            int rgb = palette.get(i);
            r[i] = (byte) (rgb >> 16); g[i] = (byte) (rgb >> 8); b[i] = (byte) rgb;
        }
        IndexColorModel model = new IndexColorModel(8, palette.size(), r, g, b);
        BufferedImage image = new BufferedImage(model, raster, false, null);
        byte[] png = ResourceGen.png(image);
        String base = IMAGES[img].substring(0, IMAGES[img].length() - 4);
        ResourceGen.writeI(dir, base + ".i", png);
        // Only images 0, 1 and 5 get the two recoloured palettes.
        if (img == 0 || img == 1 || img == 5) {
            ResourceGen.write(dir, base + "01.plt", plt(png, 1));
            ResourceGen.write(dir, base + "02.plt", plt(png, 2));
        }
    }

    /** A .plt: the PNG's PLTE entries recoloured (1: colours rotated, 2: dusk), then the new chunk's CRC-32. */
    static byte[] plt(byte[] png, int kind) throws IOException {
        // After the 8-byte signature, each PNG chunk is length, type, data and CRC, so the next
        // chunk starts 12 + length bytes further on; the loop walks chunks until it reaches PLTE.
        int at = 8;
        while (!new String(png, at + 4, 4, "ISO-8859-1").equals("PLTE")) at += 12 + readInt(png, at);
        // Three bytes per colour.
        int len = readInt(png, at), n = len / 3;
        // The copy keeps the 4 type bytes ahead of the data, because a PNG chunk's CRC-32 covers
        // both type and data.
        byte[] chunk = new byte[4 + len];
        System.arraycopy(png, at + 4, chunk, 0, 4 + len);
        for (int i = 0; i < n; i++) {
            int p = 4 + i * 3, red = chunk[p] & 255, green = chunk[p + 1] & 255, blue = chunk[p + 2] & 255;
            // Kind 1 moves the channels along, with red taking green, green blue and blue red;
            // kind 2 halves red and green and adds 40 to blue, capped at 255. 0x9a6a3a becomes
            // 0x6a3a9a under kind 1 and 0x4d3562 under kind 2.
            int[] c = kind == 1 ? new int[] { green, blue, red } : new int[] { red / 2, green / 2, Math.min(255, blue + 40) };
            for (int k = 0; k < 3; k++) chunk[p + k] = (byte) c[k];
        }
        CRC32 crc = new CRC32();
        crc.update(chunk);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The count fits the byte as long as the palette holds fewer than 256 colours.
        out.writeByte(n);
        out.write(chunk, 4, len);
        out.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    /**
     * Big-endian, as PNG stores its lengths; & 255 undoes the sign extension of each byte.
     */
    static int readInt(byte[] b, int at) {
        return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | (b[at + 3] & 255);
    }
}
