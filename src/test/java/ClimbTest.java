/*
 * Drives the hero through the climbing moves on real level maps. It puts the player beside a
 * chosen tile or the rope, presses keys through Phone, and waits for the player state numbers and
 * positions each move should reach. playLevel starts a level and caches its tile array and column
 * count in fields; type, solid and find read those fields, so each test must call playLevel first.
 * The @After hook closes whatever phone a test opened, pass or fail.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The moves of jobs.md 5 that need the map: steps, ledges, bars, grab points, ropes and walls. */
public class ClimbTest {
    /**
     * Null until playLevel runs, so stop skips the close when a test fails before a level starts.
     */
    private Phone phone;
    /**
     * Read once after the level is playing: row-major, columns tiles to a row.
     */
    private short[] tiles;
    private int columns;

    @After
    public void stop() {
        if (phone != null) {
            phone.close();
        }
    }

    /** Level n from level select, hints off (as under settings), and its map. */
    private void playLevel(int level) {
        phone = Phone.mainMenu(false);
        phone.set("GamePlay.hintsEnabled", false);
        phone.playLevel(level);
        tiles = (short[]) phone.get("TileMapView.tiles");
        columns = phone.i("TileMapView.mapColumns");
    }

    private int type(int column, int row) {
        // The shift binds tighter than the mask, so bits 8 to 13 hold the type: 0x2a05 >> 8 is
        // 0x2a, and masking with 0x3f keeps 42.
        return tiles[row * columns + column] >> 8 & 0x3f;
    }

    private boolean solid(int column, int row) {
        int type = type(column, row);
        // Types 1 to 3 count as solid; find treats type 0 as empty air.
        return type >= 1 && type <= 3;
    }

    /** Where to stand left of a tile of that type with height solid tiles under it: its column and the floor's row. */
    private int[] find(int type, int height) {
        // The scan starts at row 1, column 1 and stops while the floor row r + height + 1 still
        // lies inside the array. For find(2, 1), tile c,r must be type 2 and tile c,r+1 solid.
        // Column c-1 must be empty at rows r and r+1, and solid at r+2, which is the returned
        // floor row.
        for (int k = columns + 1; k < tiles.length - columns * (height + 1); k++) {
            int c = k % columns;
            int r = k / columns;
            // c > 0 keeps a column to the left; with c == 0 the loop below still runs, but found
            // stays false.
            boolean found = c > 0 && type(c, r) == type && solid(c - 1, r + height + 1);
            for (int d = 0; d <= height; d++) {
                found &= type(c - 1, r + d) == 0 && (d == 0 || solid(c, r + d));
            }
            if (found) {
                return new int[] {c, r + height + 1};
            }
        }
        // A map without such a place fails the test.
        throw new AssertionError("no tile " + type + " on " + height + " solid ones");
    }

    @Test
    public void theHeroClimbsAStepWalksOffALedgeToHangPullsUpAndDrops() {
        playLevel(0);
        // The step's top is two tiles above the floor, hence the 32 px asserted once the hero is
        // on top.
        int[] step = find(2, 1); // a ledge tile on a solid one: a step two tiles high
        // A negative dx puts the player one tile left of the step's left edge, and placeBeside
        // turns it to face right, toward the step.
        phone.placeBeside(new int[] {step[0] * 16, step[1] * 16}, -16);
        int floor = phone.player("posY");
        phone.down(Phone.RIGHT);
        phone.awaitPlayer("climbing the step", 6);
        phone.up(Phone.RIGHT);
        phone.awaitPlayer("on top", 5);
        assertEquals(floor - 32, phone.player("posY"));

        // The ledge stands on three solid tiles, so its top is four tiles above the floor beside
        // it.
        int[] block = find(2, 3); // a ledge over a drop of four tiles
        // Here block[1] - 4 is the ledge tile's own row. A positive dx puts the player on the
        // ledge's top right of its column, facing left toward the edge.
        phone.placeBeside(new int[] {block[0] * 16 + 8, (block[1] - 4) * 16}, 12);
        int top = phone.player("posY");
        phone.down(Phone.LEFT);
        phone.awaitPlayer("climbing down to hang from the ledge", 50);
        phone.up(Phone.LEFT);
        phone.awaitPlayer("hanging from the ledge", 23);
        phone.tap(Phone.UP);
        phone.awaitPlayer("pulling up", 7);
        phone.awaitPlayer("on top again", 5);
        // Rows are compared, not pixels, so a few pixels' difference after the pull-up still
        // passes.
        assertEquals("on the ledge's row", top / 16, phone.player("posY") / 16);
        phone.down(Phone.LEFT);
        phone.awaitPlayer("hanging again", 23);
        phone.up(Phone.LEFT);
        phone.tap(Phone.DOWN);
        // The drop must end standing at the same y the player had on the first floor, before the
        // step.
        phone.await("dropped to the floor", 4000, () -> phone.player("state") == 5 && phone.player("posY") == floor);
    }

    @Test
    public void theHeroHangsFromABarMovesAlongItKicksDropsAndCatchesAGrabPoint() {
        playLevel(1);
        // tile gives the bar's centre x and the top of the first non-bar tile below it.
        int[] bar = phone.tile(7);
        int floor = bar[1];
        // Walks down while that column is empty, to the top of the floor.
        while (type(bar[0] / 16, floor / 16) == 0) {
            floor += 16;
        }
        phone.placeBeside(new int[] {bar[0] + 8, floor}, 0);
        phone.tap(Phone.UP);
        phone.awaitPlayer("hanging from the bar", 29);
        int x = phone.player("posX");
        phone.down(Phone.RIGHT);
        phone.awaitPlayer("moving along the bar", 16);
        phone.await("along", 2000, () -> phone.player("posX") > x + 4);
        phone.up(Phone.RIGHT);
        phone.awaitPlayer("hanging", 29);
        phone.down(Phone.FIRE);
        phone.awaitPlayer("the bar kick", 25);
        phone.up(Phone.FIRE);
        phone.awaitPlayer("hanging", 29);
        phone.tap(Phone.DOWN);
        // placeBeside puts the feet 2 px into the floor row, and floor is a multiple of 16, so the
        // landing y is floor + 2.
        int y = floor + 2;
        phone.await("dropped to the floor", 4000, () -> phone.player("state") == 5 && phone.player("posY") == y);

        int[] grab = phone.tile(8); // a grab point, caught facing right
        phone.placeBeside(new int[] {grab[0], floor}, -18); // a jump drifts 4 px a frame: the hands pass under it
        phone.tap(Phone.UP);
        phone.awaitPlayer("holding the grab point", 13);
    }

    @Test
    public void theHeroGrabsARopeClimbsItSwingsAndJumpsOff() {
        playLevel(1);
        Object rope = ((Object[]) phone.get("GamePlay.sprites"))[0];
        // Rows is also the sentinel for "no floor found in this column".
        int rows = tiles.length / columns;
        int column = (Integer) phone.get(rope, "startX") / 16;
        int row = rows;
        // If the column has no solid tile down to the map's bottom, the search steps one column
        // left and tries again.
        while (row == rows) { // the nearest column from the rope's leftwards with a floor to stand on
            row = (Integer) phone.get(rope, "startY") / 16 + 1;
            while (row < rows && !solid(column, row)) {
                row++;
            }
            column -= row == rows ? 1 : 0;
        }
        // This is 2 px short of the floor column's right edge, so the jump at 131 reaches the
        // rope.
        phone.placeBeside(new int[] {column * 16 + 14, row * 16}, 0);
        phone.tap('3'); // jump to the right
        phone.awaitPlayer("holding the rope", 19);
        int y = phone.player("posY");
        phone.down(Phone.UP);
        phone.awaitPlayer("climbing", 14);
        phone.await("up the rope", 3000, () -> phone.player("posY") < y - 4);
        phone.up(Phone.UP);
        phone.awaitPlayer("hanging on", 19);
        for (int n = 0; n < 6; n++) {
            phone.tap(Phone.RIGHT);
        }
        // Six taps build the swing; the rope's dragOffset must then exceed 10 px either way.
        phone.await("swinging", 3000, () -> Math.abs((Integer) phone.get(rope, "dragOffset")) > 10);
        phone.tap(Phone.FIRE);
        // Either of two player states counts as having left the rope.
        phone.await("off the rope", 3000, () -> phone.player("state") == 3 || phone.player("state") == 30);
        assertEquals(-1, phone.i("SegmentChain.selectedIndex"));
    }

    @Test
    public void theHeroKicksOffAWall() {
        playLevel(0);
        int[] wall = find(3, 2); // a wall three tiles high
        phone.placeBeside(new int[] {wall[0] * 16, wall[1] * 16}, -24);
        phone.tap('3'); // jump to the right, at the wall
        // Each tap takes four frames, so the hero gets at most 120 frames to turn.
        for (int n = 0; n < 30 && !(Boolean) phone.call(phone.get("Actor.player"), "isFacingLeft"); n++) {
            phone.tap(Phone.UP);
        }
        assertTrue("turned in the air by the kick", (Boolean) phone.call(phone.get("Actor.player"), "isFacingLeft"));
        // The kick must carry the hero more than 30 px left of the wall's left edge.
        phone.await("away from the wall", 3000, () -> phone.player("posX") < wall[0] * 16 - 30);
    }
}
