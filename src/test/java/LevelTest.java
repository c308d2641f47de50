/*
 * Plays levels to their end through Phone: walking into the exit, meeting the extra item level 9
 * asks for, beating the last boss, and dying or falling. It checks what the game shows, its fields
 * and the bytes it keeps in the record store. playLevel turns hints off before using level select,
 * so no hint popup stops the scripted moves. Each test opens its own phone, and the @After hook
 * closes it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Ending a level (jobs.md 10-12): its exit, the extra item level 9 wants, the last level's boss, losing; the score. */
public class LevelTest {
    /**
     * Null until a test starts the MIDlet; stop checks for that.
     */
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.close();
        }
    }

    /** Level n from level select; hints off, as under settings. */
    private void playLevel(int level) {
        phone = Phone.mainMenu(false);
        phone.set("GamePlay.hintsEnabled", false);
        phone.playLevel(level);
    }

    /** Walks right into the level's exit (map tile 5) from just before it. */
    private void walkIntoTheExit() {
        // tile(5) gives the exit's centre x. Starting 14 px left of it puts the player 6 px into
        // the column before the exit.
        phone.placeBeside(phone.tile(5), -14);
        phone.down(Phone.RIGHT);
        // Either flag ends the wait, because level 9's exit opens a popup instead of ending the
        // level.
        phone.await("at the exit", 4000, () -> phone.is("GamePlay.isLevelEnding") || phone.is("GamePlay.popupOpen"));
        // Right stays held until the wait ends, so the walk goes on until the exit reacts.
        phone.up(Phone.RIGHT);
    }

    @Test
    public void finishingLevelsShowsTheLettersTheScoreAndTheMapAndKeepsTheUnlockedLevelAndBestScore() {
        phone = Phone.mainMenu(false);
        phone.set("GamePlay.hintsEnabled", false);
        phone.newGame();
        walkIntoTheExit();
        // While the letters slide in, keys are ignored.
        assertFalse("keys off for the letters", phone.is("MainView.keysEnabled"));
        // The letters count as placed once rightX comes within 3 px of its target.
        phone.await("the letters in place", 3000, () -> phone.i("GamePlay.rightX") >= phone.i("GamePlay.rightTarget") - 3);
        assertEquals("level 1 unlocked", 1, phone.i("GamePlay.maxUnlockedLevel"));
        // Byte 0 of record 2 holds the highest unlocked level.
        assertEquals("and kept in record 2", 1, Phone.record(2)[0]);
        phone.await("level 1 (level 0 has no score screen)", 20000, () -> phone.i("GamePlay.level") == 1);
        phone.awaitPlay();

        walkIntoTheExit();
        phone.await("the score screen", 20000, () -> phone.i("GamePlay.state") == 9);
        String[] labels = (String[]) phone.get("GamePlay.scoreLabels");
        int coins = phone.i("GamePlay.coinCount");
        int life = (Integer) phone.call(phone.get("Actor.player"), "getLife");
        int crates = phone.i("GamePlay.comboCount");
        int seconds = phone.i("GamePlay.elapsedSeconds");
        // Example: coins 12, life 300, crates 1, no deaths and 50 seconds give (12 + 300 + 100) *
        // 10 - 100 = 4020. Each death costs 200 points and each second costs 2.
        int total = (coins + life + crates * 100 - 20 * phone.i("GamePlay.deathCount")) * 10 - seconds * 2;
        assertEquals(total, phone.i("GamePlay.totalScore"));
        // Coins and life are shown times ten, seconds and crates as counted, and the total last.
        assertArrayEquals(new String[] {"" + coins * 10, "" + life * 10, "" + seconds, "" + crates, "" + total},
                labels);
        assertEquals("the best score of level 1", total, phone.i("DialogScreen.scores[0]"));
        // Byte 0 of record 3 is skipped; bytes 1 to 4 hold level 1's best score as a big-endian
        // int, ByteBuffer's default order.
        assertEquals("kept in record 3", total, java.nio.ByteBuffer.wrap(Phone.record(3), 1, 4).getInt());
        assertEquals(2, phone.i("GamePlay.maxUnlockedLevel"));

        phone.tap(Phone.OK);
        // The first OK starts the move on the map, and the wait ends once the current x and y
        // reach the target.
        phone.await("the move on the map", 3000, () -> phone.is("GamePlay.isMoving"));
        phone.await("the move done", 10000, () -> phone.i("GamePlay.curX") == phone.i("GamePlay.targetX")
                && phone.i("GamePlay.curY") == phone.i("GamePlay.targetY"));
        phone.tap(Phone.OK);
        // State 6 is the one awaitPlay waits for during play.
        phone.await("level 2", 20000, () -> phone.i("GamePlay.level") == 2 && phone.i("GamePlay.state") == 6);
    }

    @Test
    public void levelNinesExitWantsTheExtraItemWhosePickupOpensItsPopup() {
        playLevel(9);
        walkIntoTheExit();
        // popup returns the talker of the open popup.
        assertEquals("a popup", 40, phone.popup("the exit's popup"));
        assertFalse("not the end", phone.is("GamePlay.isLevelEnding"));
        phone.readPopup();

        // The item's feet x and y come from the level's scene records. The player starts 24 px
        // left of it and walks right into it.
        int[] item = phone.object(15);
        phone.placeBeside(item, -24);
        phone.down(Phone.RIGHT);
        // The wait runs with right still held, so the pickup happens during the walk.
        int talker = phone.popup("the item's popup");
        phone.up(Phone.RIGHT);
        assertEquals(39, talker);
        assertEquals(1, phone.i("GamePlay.extraCount"));
        phone.readPopup();
        walkIntoTheExit();
        assertTrue(phone.is("GamePlay.isLevelEnding"));
    }

    @Test
    public void beatingTheLastLevelsBossEndsTheGameWithTheEndingTextThenTheMainMenu() {
        playLevel(12);
        assertEquals("the boss shown after the intro", 43, phone.i("DialogText.currentTalker"));
        // The wait ends once keys work again and no camera move is pending.
        phone.await("the camera back on the player", 15000, () -> phone.is("MainView.keysEnabled")
                && !phone.is("TileMapView.exitPending"));
        assertEquals(44, phone.popup("the popup before the fight"));
        phone.readPopup();
        phone.placeBeside(phone.object(21), -24);
        phone.await("the boss there", 3000, () -> phone.actor(21) != null);
        Object boss = phone.actor(21);
        phone.call(boss, "setLife", 10); // as after the fight's earlier blows
        // Up to 80 rounds. Beyond 26 px the player walks toward the boss for two frames; within 26
        // px it turns toward the boss and fires. gap < 0 means the boss is on the left, and true
        // turns the player left, as in placeBeside.
        for (int n = 0; n < 80 && !phone.is("GamePlay.isLevelEnding"); n++) {
            int gap = (Integer) phone.get(boss, "posX") - phone.player("posX");
            if (Math.abs(gap) > 26) {
                phone.hold(gap > 0 ? Phone.RIGHT : Phone.LEFT, 2);
            } else {
                phone.call(phone.get("Actor.player"), "setFacingDirection", gap < 0);
                phone.tap(Phone.FIRE);
            }
        }
        phone.await("the boss beaten", 10000, () -> phone.is("GamePlay.isLevelEnding"));
        assertTrue(phone.is("GamePlay.isLastLevel"));
        phone.await("the score screen", 20000, () -> phone.i("GamePlay.state") == 9);
        phone.tap(Phone.OK);
        // The ending text is read first; only its start is compared, since the screen shows it
        // wrapped.
        String ending = (String) phone.call("Hud", "getText", 26);
        phone.await("the ending text", 5000, () -> phone.i("GamePlay.state") == 10
                && ending.startsWith((String) phone.get("Hud.wrappedLines[0]")));
        phone.tap(Phone.OK);
        phone.awaitMenu("scriptMainMenu");
        assertEquals(2, phone.i("GamePlay.state"));
    }

    @Test
    public void losingAllLifeOrFallingOffTheMapOffersRetryOrTheMainMenu() {
        playLevel(1);
        // The walker's blows, with the player's life cut to 5, bring death quickly.
        phone.placeBeside(phone.object(12), -20);
        phone.await("the walker there", 3000, () -> phone.actor(12) != null);
        phone.call(phone.get("Actor.player"), "setLife", 5); // as after earlier blows
        phone.await("the player dead", 20000, () -> phone.player("life") == 0);
        phone.awaitMenu("scriptFailedMenu");
        // Text 85 is the hint shown after dying.
        assertEquals(phone.call("Hud", "getText", 85), phone.get("GamePlay.hintText"));
        phone.choose(86);
        phone.awaitPlay();
        // Retry restarts the level with life 300.
        assertEquals("the level again, life full", 300, phone.player("life"));

        int[] pit = null;
        short[] tiles = (short[]) phone.get("TileMapView.tiles");
        int columns = phone.i("TileMapView.mapColumns");
        // Scans the bottom row from column 1 for an empty tile: the first gap in the floor is the
        // pit.
        for (int c = 1; c < columns && pit == null; c++) {
            if ((tiles[tiles.length - columns + c] >> 8 & 0x3f) == 0) {
                // The x is the pit column's centre, and the y is the top of the second-to-last
                // row, where placeBeside stands the player.
                pit = new int[] {c * 16 + 8, (tiles.length / columns - 2) * 16};
            }
        }
        // From 40 px left of the pit, walking right falls off the map.
        phone.placeBeside(pit, -40);
        phone.down(Phone.RIGHT);
        phone.awaitMenu("scriptFailedMenu");
        phone.up(Phone.RIGHT);
        assertEquals(phone.call("Hud", "getText", 85), phone.get("GamePlay.hintText"));
        phone.choose(87);
        phone.awaitMenu("scriptMainMenu");
    }
}
