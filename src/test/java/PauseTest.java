/*
 * Covers what surrounds play: the pause menu and its entries, the MIDlet paused by the phone, the
 * 30-minute timer, saving and loading during play, and starting a level from level select. Tests
 * start a new game from the main menu through Phone, move the player by holding keys, and compare
 * the player's x before and after a restart or a load. Each test opens its own phone, and the
 * @After hook closes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Around play: pause, save and load in play, level select, losing to the timer (jobs.md 12-15), the timer's rules. */
public class PauseTest {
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

    private void walkRight(int frames) {
        phone.hold(Phone.RIGHT, frames);
        // The walk counts as done only once the player is standing again (state 5), so the x read
        // next is settled.
        phone.await("standing", 3000, () -> phone.i("Actor.player.state") == 5);
    }

    @Test
    public void pauseOffersResumeSettingsHelpRestartAndTheMainMenuWithTheOfferToSave() {
        phone = Phone.mainMenu(false);
        phone.set("GamePlay.hintsEnabled", false); // hints off, as under settings: no hint popup on the way
        phone.newGame();
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptPauseMenu");
        assertTrue("the game stands still", phone.is("MainView.paused"));
        // Load, entry 2, is greyed because no slot has been saved.
        assertTrue("nothing saved to load", phone.greyed("scriptPauseMenu", 2));
        phone.choose(7);
        phone.awaitMenu("scriptSettings");
        // The difficulty entry is greyed during play.
        assertTrue("no difficulty change in play", phone.greyed("scriptSettings", 1));
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptPauseMenu");
        phone.choose(8);
        phone.awaitMenu("scriptHelpMenu");
        phone.choose(93);
        phone.await("a help page", 5000, () -> phone.i("GamePlay.state") == 3);
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptHelpMenu");
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptPauseMenu");
        phone.choose(11);
        // The game counts as resumed once neither a menu nor the pause holds it.
        phone.await("play resumed", 5000, () -> !phone.is("GamePlay.isSelecting") && !phone.is("MainView.paused"));

        int x = phone.i("Actor.player.posX");
        walkRight(10);
        // The walk must have moved the player, or the restart check below would prove nothing.
        assertNotEquals(x, phone.i("Actor.player.posX"));
        phone.tap(Phone.BACK);
        phone.choose(49);
        phone.awaitMenu("scriptRestartConfirm");
        phone.choose(53);
        phone.awaitPlay();
        // A restart puts the player back at the level's starting x.
        assertEquals("the level restarted", x, phone.i("Actor.player.posX"));

        phone.tap(Phone.BACK);
        phone.choose(12);
        // Leaving for the main menu first asks whether to save, and entry 84 goes straight on.
        phone.awaitMenu("scriptSaveBeforeExit");
        phone.choose(84);
        phone.awaitMenu("scriptMainMenu");
        assertEquals(2, phone.i("GamePlay.state"));
    }

    @Test
    public void thePhonePausingTheMidletPausesPlayAndShowsThePauseMenuOnReturn() throws Exception {
        phone = Phone.mainMenu(false);
        phone.newGame();
        // pauseApp and startApp are called through MIDletAccess, as the phone would call them.
        phone.access().pauseApp();
        assertTrue(phone.is("MainView.paused"));
        phone.access().startApp();
        phone.awaitMenu("scriptPauseMenu");
        int left = phone.i("GamePlay.remainingTime");
        phone.frames(40); // over two seconds of the game's loop
        assertEquals("the timer stands while paused", left, phone.i("GamePlay.remainingTime"));
        phone.choose(11);
        // Once play resumes, the timer counts down again.
        phone.await("the timer running again", 4000, () -> phone.i("GamePlay.remainingTime") < left);
    }

    @Test
    public void theTimerAtZeroOpensRetryOrMainMenuWithItsHintAndRetryRestartsTheClock() {
        phone = Phone.mainMenu(false);
        phone.newGame();
        // The remaining seconds start near 1800, allowing for a few seconds already gone.
        assertTrue("30 minutes to play", phone.i("GamePlay.remainingTime") > 1790);
        phone.set("GamePlay.elapsedSeconds", 1800); // as if 30 minutes had gone by
        phone.awaitMenu("scriptFailedMenu");
        // Text 92 is the timeout hint; dying shows text 85 instead.
        assertEquals(phone.call("Hud", "getText", 92), phone.get("GamePlay.hintText"));
        phone.choose(86);
        phone.awaitPlay();
        // Retry resets the clock to near its full 1800 seconds.
        assertTrue(phone.i("GamePlay.remainingTime") > 1790);
    }

    @Test
    public void saveAsksBeforeOverwritingAndLoadInPlayAsksThenRestoresTheSlot() {
        phone = Phone.mainMenu(false);
        phone.set("GamePlay.hintsEnabled", false);
        phone.newGame();
        walkRight(6);
        // The x at the save, restored by the load at the end.
        int saved = phone.i("Actor.player.posX");
        phone.tap(Phone.BACK);
        phone.choose(55);
        phone.awaitMenu("scriptSaveSlots");
        phone.choose(64);
        phone.awaitMenu("scriptPauseMenu");
        // Saving to slot 0 names it with text 36.
        assertEquals(phone.call("Hud", "getText", 36), phone.get("GamePlay.saveItemNames[0]"));
        phone.choose(55);
        phone.awaitMenu("scriptSaveSlots");
        phone.choose(64);
        // Saving to the same slot again asks before overwriting; entry 72 answers and returns to
        // the slot list.
        phone.awaitMenu("scriptOverwriteConfirm");
        phone.choose(72);
        phone.awaitMenu("scriptSaveSlots");
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptPauseMenu");
        phone.choose(11);
        phone.await("play resumed", 5000, () -> !phone.is("GamePlay.isSelecting") && !phone.is("MainView.paused"));
        walkRight(6);
        // The second walk moves the player away from the saved x.
        assertNotEquals(saved, phone.i("Actor.player.posX"));

        phone.tap(Phone.BACK);
        phone.choose(56);
        phone.awaitMenu("scriptLoadSlots");
        assertFalse(phone.greyed("scriptLoadSlots", 0));
        // Only slot 0 has been saved, so slot 1 stays greyed.
        assertTrue(phone.greyed("scriptLoadSlots", 1));
        phone.choose(61);
        phone.awaitMenu("scriptLoadConfirm");
        // Entry 68 confirms the load, which restarts play at the saved position.
        phone.choose(68);
        phone.awaitPlay();
        assertEquals("back where it was saved", saved, phone.i("Actor.player.posX"));
    }

    @Test
    public void levelSelectStartsAnUnlockedLevel() {
        phone = Phone.mainMenu(false);
        phone.playLevel(3); // unlocked as finishing level 2 leaves it; chosen from level select
        assertEquals(3, phone.i("GamePlay.level"));
        // Level 3's map state is 1.
        assertEquals("its map state: levels 3-5 recoloured", 1, phone.i("GamePlay.canvas.lastMapState"));
    }
}
