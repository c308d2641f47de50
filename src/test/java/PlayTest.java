/*
 * Drives a full game from the main menu through the Phone helper and checks play on level 0: the
 * story and intro, movement, the special move, fighting, pickups and crates, and a plate that
 * opens a gate. Each test starts its own Phone, mostly through play(), and the @After method
 * closes it, so no game is shared between tests. Most checks poll a labelled condition against a
 * time limit while keys are held, tapped or released. Player states are compared with the action
 * numbers in LevelGen's player animation, such as 5 idle, 15 walk and 27 crouch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Playing a level (jobs.md 4-9): new game, moving, fighting, pickups and crates, plates and gates, popups. */
public class PlayTest {
    /**
     * The running game of the current test; null until a test starts one, which is why stop()
     * checks it.
     */
    private Phone phone;

    /**
     * Runs after every test, failed ones included, so a game left open by one test cannot reach
     * into the next.
     */
    @After
    public void stop() {
        if (phone != null) {
            phone.close();
        }
    }

    /** A new game on level 0, past its intro; hints off (as under settings) unless wanted. */
    private void play(boolean hints) {
        phone = Phone.mainMenu(false);
        // Set before newGame so the flag is already in place when level 0 starts and the player
        // first reaches a hint tile.
        phone.set("GamePlay.hintsEnabled", hints);
        phone.newGame();
    }

    @Test
    public void newGameScrollsTheStoryWithItsTuneThenLevelZeroOpensWithItsIntroThatRunsAndPagesWithFire() {
        phone = Phone.mainMenu(true);
        phone.choose(5);
        // The story is Hud text 0; comparing its start with the first wrapped line shows that the
        // screen holds this text and not some other one.
        String story = (String) phone.call("Hud", "getText", 0);
        // Both conditions must hold at once: GamePlay state 10 and the story's opening on screen,
        // within 10 seconds.
        phone.await("the story", 10000, () -> phone.i("GamePlay.state") == 10
                && story.startsWith((String) phone.get("Hud.wrappedLines[0]")));
        // Sound 2 is the tune the label names; isPlayingSound is called by name on SoundPlayer.
        phone.await("the story tune", 5000, () -> (Boolean) phone.call("SoundPlayer", "isPlayingSound", 2));
        int y = phone.i("GamePlay.scrollY");
        // scrollY must fall by more than 5 from the first reading, so the text really moves up; a
        // drift of a pixel or two does not pass.
        phone.await("the story scrolling", 3000, () -> phone.i("GamePlay.scrollY") < y - 5);
        phone.tap(Phone.OK);
        // popup waits for a popup and returns the number the tests call its talker; level 0's
        // intro is expected to give 34.
        assertEquals("the intro of level 0", 34, phone.popup("level 0 and its intro"));
        assertEquals(0, phone.i("GamePlay.level"));
        // The letters are only counted once popupPhase reaches 3; read earlier, charOffset might
        // not have started moving.
        phone.await("the text", 3000, () -> phone.i("GamePlay.popupPhase") == 3);
        int letters = phone.i("DialogText.charOffset");
        // The text runs letter by letter: the offset starts below the page end and must grow
        // within 2 seconds.
        assertTrue("letter by letter", letters < phone.i("DialogText.pageEndOffset"));
        phone.await("the text running", 2000, () -> phone.i("DialogText.charOffset") > letters);
        phone.tap(Phone.FIRE);
        // The first FIRE completes the page at once instead of closing the popup.
        assertTrue("fire shows the page", phone.i("DialogText.charOffset") >= phone.i("DialogText.pageEndOffset"));
        int line = phone.i("DialogText.currentLine");
        phone.tap(Phone.FIRE);
        // A second FIRE on a full page moves on by exactly one line.
        assertEquals("fire again: the next line", line + 1, phone.i("DialogText.currentLine"));
        phone.readPopup();
        // After the intro the player starts with life 300 (the full value the pickup test restores
        // to), energy 1000 (which the special move lowers) and state 5, idle.
        assertEquals(300, phone.player("life"));
        assertEquals(1000, phone.i("Actor.energy"));
        assertEquals(5, phone.player("state"));
    }

    @Test
    public void playerWalksRunsJumpsLandsCrouchesCrawlsAndRollsAndTheCameraFollows() {
        // Hints are off so no hint popup can interrupt the key presses.
        play(false);
        int x = phone.player("posX");
        int y = phone.player("posY");
        phone.down(Phone.RIGHT);
        phone.awaitPlayer("walking", 15);
        phone.await("moving right", 3000, () -> phone.player("posX") > x + 10);
        phone.up(Phone.RIGHT);
        phone.awaitPlayer("standing", 5);
        phone.tap(Phone.UP);
        // A tap of UP has to lift the player more than one 16 px tile before it lands back on the
        // starting y.
        phone.await("in the air", 3000, () -> phone.player("posY") < y - 16);
        phone.awaitPlayer("landed", 5);
        assertEquals(y, phone.player("posY"));
        // A tap and then holding the same direction is the double tap; it must give state 0, the
        // run.
        phone.tap(Phone.LEFT);
        phone.down(Phone.LEFT);
        phone.awaitPlayer("running on a double tap", 0);
        phone.up(Phone.LEFT);
        phone.awaitPlayer("standing", 5);

        phone.down(Phone.DOWN);
        // Holding DOWN crouches (27); adding RIGHT crawls (21), and the crawl has to change x.
        phone.awaitPlayer("crouching", 27);
        phone.down(Phone.RIGHT);
        phone.awaitPlayer("crawling", 21);
        int crawl = phone.player("posX");
        phone.await("crawling right", 3000, () -> phone.player("posX") > crawl);
        phone.up(Phone.RIGHT);
        phone.awaitPlayer("crouching", 27);
        phone.up(Phone.DOWN);
        // Releasing DOWN and pressing it again while crouched starts the roll, state 1, which ends
        // back in the crouch once DOWN is up.
        phone.down(Phone.DOWN);
        phone.awaitPlayer("rolling", 1);
        phone.up(Phone.DOWN);
        phone.awaitPlayer("done rolling", 27);
        phone.tap(Phone.UP);
        phone.awaitPlayer("standing", 5);

        // After walking right, the camera must move more than one tile; the 8 seconds leave room
        // for a camera that trails the player.
        int camera = phone.i("TileMapView.cameraX");
        phone.down(Phone.RIGHT);
        phone.await("the camera following", 8000, () -> phone.i("TileMapView.cameraX") > camera + 16);
        phone.up(Phone.RIGHT);
    }

    @Test
    public void hintTilesOpenTheirPopupOnlyWhileHintsAreOn() {
        // With hints on, hint tile 'A' of level 0 sits at column 4 of row 11, two tiles right of
        // the player's start at column 2, so walking right reaches it.
        play(true);
        phone.down(Phone.RIGHT);
        int talker = phone.popup("a hint popup");
        phone.up(Phone.RIGHT);
        assertEquals("the first hint of level 0", 0, talker);
        phone.readPopup();

        // BACK pauses; the choices go through the settings to the submenu that turns hints off,
        // back out to the pause menu, and then return to play.
        phone.tap(Phone.BACK);
        phone.choose(7);
        phone.awaitMenu("scriptSettings");
        phone.choose(19);
        phone.awaitMenu("scriptMenuB");
        phone.choose(21);
        phone.awaitMenu("scriptSettings");
        phone.tap(Phone.BACK);
        phone.awaitMenu("scriptPauseMenu");
        phone.choose(11);
        // Walking on toward hint 'B' at column 7 must open no popup, and flags[1], the second
        // hint's entry, stays unset.
        phone.hold(Phone.RIGHT, 15);
        assertFalse("no hint popup with hints off", phone.is("GamePlay.popupOpen"));
        assertFalse("the second hint not shown", ((boolean[]) phone.get("GamePlay.flags"))[1]);
    }
    @Test
    public void theSpecialMoveCostsEnergyAndFreezesTheOthers() {
        play(false);
        // The critter is actor type 4 in LevelGen and level 0 holds one; the player is placed 40
        // px to its left so it is nearby when the move starts.
        phone.placeBeside(phone.object(4), -40);
        phone.await("the critter there", 3000, () -> phone.actor(4) != null);
        Object critter = phone.actor(4);
        // Key 7 starts the special move, state 43; the critter's x and frame timer are read once
        // it is under way.
        phone.tap('7');
        phone.awaitPlayer("the special move", 43);
        Object x = phone.get(critter, "posX");
        Object step = phone.get(critter, "frameTimer");
        // Waits for counted frames and energy below the full 1000, so the freeze is checked over
        // running frames and not before the move began.
        phone.await("a few frames", 2000, () -> phone.i("GamePlay.frameCounter") > 0 && phone.i("Actor.energy") < 1000);
        assertEquals("the critter frozen", x, phone.get(critter, "posX"));
        assertEquals("the critter frozen", step, phone.get(critter, "frameTimer"));
        // Action 43 leads to 44 in LevelGen's player animation, so the strike follows and the
        // energy stays spent.
        phone.await("the strike", 3000, () -> phone.player("state") == 44);
        assertTrue(phone.i("Actor.energy") < 1000);
    }

    @Test
    public void fightingAnEnemyHurtsTheGuardHoldsTheCrouchAttackAndComboStrikeAndItDiesForItsPoints() {
        play(false);
        // Type 12 is the walker; 20 px from it the player is inside its attack box (-30 to -4 px
        // ahead), so it strikes without the player moving.
        phone.placeBeside(phone.object(12), -20);
        phone.await("the walker there", 3000, () -> phone.actor(12) != null);
        Object walker = phone.actor(12);
        phone.await("the walker's blow", 15000, () -> phone.player("life") < 300);
        phone.await("the life bar shorter", 2000, () -> phone.i("GamePlay.canvas.gamePlay.lifeBarWidth") < 50);
        phone.awaitPlayer("standing again", 5);

        // Holding key 9 guards (48); 30 frames next to the walker must cost no life.
        phone.down('9');
        phone.awaitPlayer("guarding", 48);
        int life = phone.player("life");
        phone.frames(30);
        assertEquals("no harm while guarding", life, phone.player("life"));
        phone.up('9');
        phone.awaitPlayer("standing", 5);

        // FIRE while crouched gives the crouch attack, 22, which returns to the crouch, 27.
        phone.down(Phone.DOWN);
        phone.awaitPlayer("crouching", 27);
        phone.down(Phone.FIRE);
        phone.awaitPlayer("the crouch attack", 22);
        phone.up(Phone.FIRE);
        phone.up(Phone.DOWN);
        phone.awaitPlayer("crouching", 27);
        phone.tap(Phone.UP);
        phone.awaitPlayer("standing", 5);

        phone.down(Phone.RIGHT);
        // Closer than 18 px puts the walker inside the combo's reach, 4 to 24 px ahead in
        // LevelGen.
        phone.await("up to the walker", 3000, () -> (Integer) phone.get(walker, "posX") - phone.player("posX") < 18);
        phone.up(Phone.RIGHT);
        int seen = 0;
        boolean numbers = false;
        // At most 40 taps, stopping once the walker's life reaches 0. Each tap keeps the highest
        // combo state seen (35 to 37) and whether any of the 8 damage-number slots holds a fresh
        // value, younger than 25 frames and above 0.
        for (int n = 0; n < 40 && (Integer) phone.get(walker, "life") > 0; n++) {
            phone.tap(Phone.FIRE);
            int state = phone.player("state");
            seen = state >= 35 && state <= 37 ? Math.max(seen, state) : seen;
            int[] age = (int[]) phone.get("GamePlay.waveFrame");
            int[] damage = (int[]) phone.get("GamePlay.waveValue");
            for (int k = 0; k < 8; k++) {
                numbers |= age[k] < 25 && damage[k] > 0;
            }
        }
        // Reaching 36 shows that the taps chained at least a second blow.
        assertTrue("a chain of blows, up to " + seen, seen >= 36);
        assertTrue("damage numbers shown", numbers);
        phone.await("the walker dead", 5000, () -> phone.actor(12) == null);
        // Its points are the walker's third parameter in OBJS, 5 in '12 3 10 58 12 30 10 5', so
        // coinCount rises from 0 to 5.
        assertEquals("its points", 5, phone.i("GamePlay.coinCount"));
    }
    @Test
    public void pickupsRestoreEnergyAndLifeAndACrateBreaksIntoWhatItHolds() {
        play(false);
        // Energy is set below full so the energy pickup (type 15, state 1, at column 23) has
        // something to restore; 990 or more counts as restored.
        phone.set("Actor.energy", 400); // as after special moves
        phone.placeBeside(phone.object(15), -30);
        phone.down(Phone.RIGHT);
        phone.await("the energy picked up", 4000, () -> phone.i("Actor.energy") >= 990);
        phone.up(Phone.RIGHT);
        phone.awaitPlayer("standing", 5);

        // The crate is type 14, whole in state 2; its parameters '5 0 5 0 20' name scene object 5
        // in state 0 for both chances, so its contents are always that life pickup.
        phone.placeBeside(phone.object(14), -24);
        phone.await("the crate there", 3000, () -> phone.actor(14) != null);
        Object crate = phone.actor(14);
        phone.down(Phone.RIGHT);
        phone.await("at the crate", 3000, () -> (Integer) phone.get(crate, "posX") - phone.player("posX") < 22);
        phone.up(Phone.RIGHT);
        // FIRE is tapped at most 30 times and only while the crate still exists; comboCount counts
        // the broken crate here.
        for (int n = 0; n < 30 && phone.actor(14) != null; n++) {
            phone.tap(Phone.FIRE);
        }
        phone.await("the crate broken", 5000, () -> phone.actor(14) == null);
        assertEquals("a crate broken", 1, phone.i("GamePlay.comboCount"));
        phone.await("what it held", 3000, () -> phone.actor(15) != null);
        Object life = phone.actor(15);
        assertEquals("a life pickup", 0, phone.get(life, "state"));
        // Life is lowered to 100 so the pickup has room to fill it back to 300.
        phone.call(phone.get("Actor.player"), "setLife", 100); // as after blows
        int x = (Integer) phone.get(life, "posX");
        // The pickup can come to rest on either side of the player, so the direction is chosen
        // from its x.
        phone.hold(x < phone.player("posX") ? Phone.LEFT : Phone.RIGHT, 12);
        phone.await("the life picked up", 4000, () -> phone.player("life") == 300);
    }

    @Test
    public void aBoxPushedOntoThePlateOpensItsGateAndPulledOffClosesIt() {
        play(false);
        // On level 0 the box (type 0) is at column 46, the plate (type 5, state 0) at column 50
        // with gate index 8, and scene object 8 is the gate at column 54, shut in state 4.
        phone.placeBeside(phone.object(0), -24);
        phone.await("the box there", 3000, () -> phone.actor(0) != null);
        Object box = phone.actor(0);
        phone.down(Phone.RIGHT);
        // Walking into the box gives state 34, at a box; releasing RIGHT and pressing it again
        // starts the push, state 9.
        phone.awaitPlayer("at the box", 34);
        phone.up(Phone.RIGHT);
        phone.down(Phone.RIGHT);
        phone.awaitPlayer("pushing the box", 9);
        int x = (Integer) phone.get(box, "posX");
        // The start of a fade is taken as the sign that the box has reached the plate.
        phone.await("the box on the plate", 15000, () -> phone.is("GamePlay.isFading"));
        phone.up(Phone.RIGHT);
        // pendingSprite is the plate, whose state 1 is down.
        phone.await("the plate down", 2000, () -> phone.get("TileMapView.pendingSprite") != null
                && (Integer) phone.get(phone.get("TileMapView.pendingSprite"), "state") == 1);
        assertTrue("the box moved", (Integer) phone.get(box, "posX") > x);
        // The fade line ends with Hud text 24 when the gate opens and with text 25 when it closes.
        assertTrue("the fade line", ((String) phone.get("GamePlay.fadeText")).endsWith((String) phone.call("Hud", "getText", 24)));
        assertFalse("keys off while the camera shows the gate", phone.is("MainView.keysEnabled"));
        // The camera follows the gate, actor type 5, until it is open in state 6.
        Object gate = phone.get("TileMapView.followSprite");
        assertEquals(5, phone.get(gate, "actorType"));
        phone.await("the gate open", 10000, () -> (Integer) phone.get(gate, "state") == 6);
        // The open gate's hit box is empty in LevelGen, so its frame is drawn from the extra box
        // (16 x 6); its first part indexes four shorts in spriteRects, and the width and height at
        // +2 and +3 must both be positive.
        Object frames = phone.get(gate, "spriteData");
        short[] part = ((short[][]) phone.get(frames, "frameParts"))[(Integer) phone.get(gate, "frameIndex")];
        short[] rects = (short[]) phone.get(frames, "spriteRects");
        assertTrue("the open gate drawn", rects[part[0] * 4 + 2] > 0 && rects[part[0] * 4 + 3] > 0);
        phone.await("the camera back on the player", 10000, () -> phone.is("MainView.keysEnabled") && !phone.is("GamePlay.isFading"));

        // Once play resumes the player is back at the box; LEFT pulls it (10) off the plate.
        phone.awaitPlayer("at the box", 34);
        phone.down(Phone.LEFT);
        phone.awaitPlayer("pulling the box", 10);
        // The gate may be closing (7) or already shut (4) by the time it is checked.
        phone.await("the gate closing", 15000, () -> (Integer) phone.get(gate, "state") == 7 || (Integer) phone.get(gate, "state") == 4);
        phone.up(Phone.LEFT);
        assertTrue(((String) phone.get("GamePlay.fadeText")).endsWith((String) phone.call("Hud", "getText", 25)));
    }
}
