/*
 * Plays the menus through Phone as a player would: the start-up sequence, sound, cursor moves and
 * greyed entries, settings, high scores, help, about, exit, and the key bits MainView latches.
 * Each test starts its own MIDlet and answers the sound question, except the start-up test, which
 * launches bare to watch the splash screen and logos. Asserts on Phone.record read the bytes the
 * game keeps. Record 2 holds the unlocked level, hints, sound and difficulty at bytes 0 to 3, and
 * record 3 holds a count followed by the best scores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The jobs a player does from the menus (jobs.md 1-3 and 16-20), and the key mapping and greying rules. */
public class MenuTest {
    private Phone phone;

    @After
    public void stop() {
        if (phone != null) {
            phone.close();
        }
    }

    @Test
    public void startShowsTheSplashTheTwoLogosTheTitleAndTheSoundQuestion() {
        // Launching without answering the sound question leaves the splash screen and logos to be
        // watched.
        phone = Phone.launch(false);
        // The class name is compared as a string, since the game's classes come from the
        // emulator's own class loader.
        phone.await("the splash screen", 3000, () -> phone.access().getDisplayAccess().getCurrent() != null
                && phone.access().getDisplayAccess().getCurrent().getClass().getName().equals("SplashScreen"));
        // The two logos are told apart by animIndex, 0 and then 1, while the state stays 0; state
        // 2 is the title.
        phone.await("the first logo", 8000, () -> phone.get("MainMIDlet.screen") != null
                && phone.i("GamePlay.state") == 0 && phone.i("GamePlay.animIndex") == 0);
        phone.await("the second logo", 5000, () -> phone.i("GamePlay.animIndex") == 1);
        phone.await("the title", 8000, () -> phone.i("GamePlay.state") == 2);
        phone.awaitMenu("scriptMenuA");
        int[] codes = (int[]) phone.get("SplashScreen.codes");
        // copyOfRange excludes its end, so this checks the four entries 14 to 17.
        assertArrayEquals(new int[] {23458, 18679, 6433, 48330}, Arrays.copyOfRange(codes, 14, 18));
    }

    @Test
    public void soundOnPlaysTheMenuTuneAndSoundOffUnderSettingsStopsItBothKeptInRecordTwo() {
        phone = Phone.mainMenu(true);
        phone.await("the menu tune", 5000, () -> (Boolean) phone.call("SoundPlayer", "isPlaying"));
        // Byte 2 of record 2 is 1 while sound is on.
        assertEquals(1, Phone.record(2)[2]);
        phone.choose(7);
        phone.awaitMenu("scriptSettings");
        // Entry 18 reopens the sound question, where 14 turns sound off, as mainMenu(false)
        // answers it.
        phone.choose(18);
        phone.awaitMenu("scriptMenuA");
        phone.choose(14);
        phone.awaitMenu("scriptSettings");
        assertFalse((Boolean) phone.call("SoundPlayer", "isPlaying"));
        assertEquals(0, Phone.record(2)[2]);
    }

    @Test
    public void mainMenuMovesChoosesGoesBackAndGreysLevelSelectAndContinueOnANewPhone() {
        phone = Phone.mainMenu(true);
        // greyed tests bit 0x80 of the entry's byte in the script array.
        assertTrue("level select greyed", phone.greyed("scriptMainMenu", 1));
        assertTrue("continue greyed", phone.greyed("scriptMainMenu", 2));
        assertEquals(0, phone.i("GamePlay.selectedIndex"));
        // The cursor still moves onto a greyed entry.
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.i("GamePlay.selectedIndex"));
        assertEquals("no OK icon on a greyed entry", -1, phone.i("GamePlay.leftIcon"));
        phone.tap(Phone.FIRE);
        // Fire on a greyed entry leaves the menu waiting for a choice.
        assertEquals("a greyed entry is not chosen", 1, phone.i("GamePlay.selectMode"));
        // From entry 1, two ups reach entry 0 and then wrap to entry 7.
        phone.tap(Phone.UP, Phone.UP);
        assertEquals("the cursor wraps to the last entry", 7, phone.i("GamePlay.selectedIndex"));
        phone.choose(8);
        phone.awaitMenu("scriptHelpMenu");
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptMainMenu");
    }

    @Test
    public void levelSelectAndContinueAreOfferedOnceALevelIsUnlockedAndASlotIsUsed() {
        phone = Phone.mainMenu(true);
        phone.set("GamePlay.maxUnlockedLevel", 2);
        ((String[]) phone.get("GamePlay.saveItemNames"))[1] = phone.text(37);
        // Help and back redraw the main menu, so the changed fields show.
        phone.choose(8);
        phone.awaitMenu("scriptHelpMenu");
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptMainMenu");
        assertFalse(phone.greyed("scriptMainMenu", 1));
        assertFalse(phone.greyed("scriptMainMenu", 2));
        // With level select enabled, the cursor starts on it rather than on entry 0.
        assertEquals("the cursor starts on level select", 1, phone.i("GamePlay.selectedIndex"));
        phone.choose(91);
        phone.awaitMenu("scriptLevelSelect");
        // An unlocked level of 2 gives three entries.
        assertEquals("levels 0..2 to choose from", 3, phone.i("GamePlay.itemCount"));
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptMainMenu");
        phone.choose(6);
        phone.awaitMenu("scriptLoadSlots");
        // Only slot 1 has a name, so only its entry is enabled.
        assertTrue(phone.greyed("scriptLoadSlots", 0));
        assertFalse(phone.greyed("scriptLoadSlots", 1));
        assertTrue(phone.greyed("scriptLoadSlots", 2));
    }

    @Test
    public void settingsSetDifficultyHintsAndResetAllRecordsOnlyAfterAsking() {
        phone = Phone.mainMenu(true);
        // The score for level 1 lands in scores[0]; level n lands at index n - 1.
        phone.call("DialogScreen", "recordScore", 1, 500);
        phone.choose(7);
        phone.awaitMenu("scriptSettings");
        phone.choose(88);
        phone.awaitMenu("scriptDifficultyMenu");
        phone.choose(90);
        phone.awaitMenu("scriptSettings");
        // Entry 90 sets difficulty 1, which byte 3 of record 2 then holds.
        assertEquals(1, phone.i("GamePlay.difficulty"));
        assertEquals("difficulty kept in record 2", 1, Phone.record(2)[3]);
        phone.choose(19);
        phone.awaitMenu("scriptMenuB");
        phone.choose(21);
        phone.awaitMenu("scriptSettings");
        assertFalse(phone.is("GamePlay.hintsEnabled"));
        // Byte 1 of record 2 is 0 with hints off.
        assertEquals("hints kept in record 2", 0, Phone.record(2)[1]);

        phone.choose(57);
        phone.awaitMenu("scriptResetConfirm");
        phone.choose(60);
        phone.awaitMenu("scriptSettings");
        // Entry 60 declines the reset, so the 500 stays.
        assertEquals("no: nothing reset", 500, phone.i("DialogScreen.scores[0]"));
        phone.choose(57);
        phone.awaitMenu("scriptResetConfirm");
        // Entry 59 accepts: hints come back on, scores go to zero and record 3 is rewritten.
        phone.choose(59);
        phone.awaitMenu("scriptSettings");
        assertTrue(phone.is("GamePlay.hintsEnabled"));
        assertEquals(1, Phone.record(2)[1]);
        assertEquals(0, phone.i("DialogScreen.scores[0]"));
        // This is one count byte of 12 followed by twelve four-byte scores, 1 + 48 = 49 bytes, all
        // zero.
        byte[] zeroScores = new byte[49];
        zeroScores[0] = 12;
        assertArrayEquals("record 3: 12 scores, all 0", zeroScores, Phone.record(3));
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptMainMenu");
        phone.newGame();
        // The difficulty chosen before the reset still applies, so the new game starts with life
        // 200 rather than 300.
        assertEquals("hard: life 200", 200, phone.i("Actor.player.life"));
    }

    @Test
    public void highScoresShowALinePerLevelWithItsBestScoreAndGoBack() {
        phone = Phone.mainMenu(true);
        // Level 3's score lands in scores[2], the line checked below.
        phone.call("DialogScreen", "recordScore", 3, 1234);
        phone.choose(51);
        phone.await("the high scores", 5000, () -> phone.i("GamePlay.state") == 7
                && phone.text(51).equals(phone.get("DialogScreen.title")) && phone.i("DialogScreen.lineCount") == 12);
        // The third line begins with text 39.
        assertTrue(((String) phone.get("Hud.wrappedLines[2]")).startsWith(phone.text(39)));
        assertEquals(1234, phone.i("DialogScreen.scores[2]"));
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptMainMenu");
    }

    @Test
    public void helpShowsItsThreePagesAndGoesBack() {
        phone = Phone.mainMenu(true);
        phone.choose(8);
        phone.awaitMenu("scriptHelpMenu");
        // Each help page's id is paired with the text its page opens with.
        int[] pages = {93, 94, 95};
        int[] texts = {22, 96, 97};
        for (int k = 0; k < 3; k++) {
            phone.choose(pages[k]);
            // This is copied into a local so the lambda can capture it, since k changes each loop.
            int page = pages[k];
            phone.await("help page " + page, 5000, () -> phone.i("GamePlay.state") == 3
                    && phone.text(page).equals(phone.get("DialogScreen.title")));
            // Only a prefix is compared, because wrapping cuts the text into lines.
            assertTrue(phone.text(texts[k]).startsWith((String) phone.get("Hud.wrappedLines[0]")));
            phone.tap(Phone.BACK);
            phone.awaitMenu("scriptHelpMenu");
        }
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptMainMenu");
    }

    @Test
    public void aboutScrollsTheCreditsAndGoesBack() {
        phone = Phone.mainMenu(true);
        phone.choose(9);
        phone.await("the credits scrolling", 5000, () -> phone.i("GamePlay.state") == 4
                && phone.i("DialogScreen.aboutScroll") < -20);
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptMainMenu");
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        phone = Phone.mainMenu(true);
        phone.choose(10);
        phone.awaitMenu("scriptExitConfirm");
        // Entry 16 declines and returns to the main menu; entry 15 confirms.
        phone.choose(16);
        phone.awaitMenu("scriptMainMenu");
        phone.choose(10);
        phone.awaitMenu("scriptExitConfirm");
        phone.choose(15);
        phone.await("the MIDlet ended, the emulator's launcher shown", 5000,
            () -> org.microemu.MIDletBridge.getCurrentMIDlet() != phone.midlet);
        assertEquals("its game thread stopped", null, phone.get("MainMIDlet.screen.gameThread"));
    }

    @Test
    public void keysMapToTheGameBitsAsMainViewReadsThem() {
        phone = Phone.mainMenu(true);
        phone.choose(9); // the about page, where only the right soft key acts
        phone.await("the about page", 5000, () -> phone.i("GamePlay.state") == 4);
        // Each key code is paired with the bit lastHeldKeys shows while the key is down. Digits 2,
        // 4, 5, 6 and 8 share the bits of up, left, fire, right and down.
        int[][] keys = {{Phone.UP, 4}, {Phone.DOWN, 8}, {Phone.LEFT, 1}, {Phone.RIGHT, 2}, {Phone.FIRE, 16},
            {Phone.OK, 32}, {'0', 128}, {'1', 256}, {'2', 4}, {'3', 1024}, {'4', 1}, {'5', 16}, {'6', 2},
            {'7', 16384}, {'8', 8}, {'9', 65536}, {'*', 131072}, {'#', 262144}};
        for (int[] key : keys) {
            phone.down(key[0]);
            // down waits two frames, so the bit is already latched; up clears it before the next
            // key.
            assertEquals("key " + key[0], key[1], phone.i("MainView.lastHeldKeys"));
            phone.up(key[0]);
        }
        phone.tap(Phone.BACK); // 64, the only bit the about page reads
        phone.awaitMenu("scriptMainMenu");
    }
}
