/*
 * Checks what the game keeps and what it loads, through the Phone helper. Two tests delete the
 * emulator's store folder under Phone.HOME, change settings, scores or a save, close the phone and
 * relaunch it to read them back. The loader tests call MainView, GamePlay and TileMapView methods
 * by name against the files LevelGen writes, along with a hand-built map stream and a stream that
 * gives out one byte per read. The last test passes null streams and missing paths.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/**
 * The record store's records across a restart, the part-table and .i loaders, a map of other tiles and sprites read a
 * byte at a time, and the loaders on a missing file.
 */
public class StoreTest {
    /**
     * The game of the current test; null until one is launched, which stop() checks.
     */
    private Phone phone;

    /**
     * Closes the game even when a test fails, so the next launch starts alone.
     */
    @After
    public void stop() {
        if (phone != null) {
            phone.close();
        }
    }

    /**
     * Deletes depth first: listFiles gives null for a plain file or a missing path, which ends the
     * recursion, and delete on a missing file only returns false.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }

    @Test
    public void settingsUnlockedLevelAndScoresSurviveARestart() {
        // Starting with no records means anything read after the relaunch came from this run.
        delete(new File(Phone.HOME, ".microemulator"));
        phone = Phone.launch(true);
        phone.awaitMenu("scriptMenuA");
        phone.choose(14);
        phone.awaitMenu("scriptMainMenu");
        // The test expects the score given for 5 to come back as scores[4].
        phone.call("DialogScreen", "recordScore", 5, 4321);
        phone.set("GamePlay.maxUnlockedLevel", 4); // as finishing level 3 leaves it; written with the settings
        phone.choose(7);
        phone.awaitMenu("scriptSettings");
        // The difficulty submenu's choice 90 is expected to leave difficulty 1 after the restart.
        phone.choose(88);
        phone.awaitMenu("scriptDifficultyMenu");
        phone.choose(90);
        phone.awaitMenu("scriptSettings");
        phone.choose(19);
        phone.awaitMenu("scriptMenuB");
        phone.choose(21);
        phone.awaitMenu("scriptSettings");
        // Closing here is the restart; the second launch can only see what was written to the
        // store.
        phone.close();

        phone = Phone.launch(true);
        phone.awaitMenu("scriptMenuA");
        assertEquals("sound off kept: the cursor on 'off'", 1, phone.i("GamePlay.selectedIndex"));
        assertEquals(1, phone.i("GamePlay.difficulty"));
        assertFalse(phone.is("GamePlay.hintsEnabled"));
        assertEquals(4, phone.i("GamePlay.maxUnlockedLevel"));
        assertEquals(4321, phone.i("DialogScreen.scores[4]"));
    }

    @Test
    public void aSavedGameSurvivesARestartAndContinuesFromTheMainMenu() {
        delete(new File(Phone.HOME, ".microemulator"));
        phone = Phone.launch(true);
        phone.awaitMenu("scriptMenuA");
        phone.choose(14);
        phone.awaitMenu("scriptMainMenu");
        phone.set("GamePlay.hintsEnabled", false);
        phone.newGame();
        // Walking right makes the saved x differ from the starting x, so the check after loading
        // means something.
        phone.hold(Phone.RIGHT, 6);
        phone.await("standing", 3000, () -> phone.i("Actor.player.state") == 5);
        int saved = phone.i("Actor.player.posX");
        // BACK pauses; choice 55 opens the save slots and 65 saves, which returns to the pause
        // menu.
        phone.tap(Phone.BACK);
        phone.choose(55);
        phone.awaitMenu("scriptSaveSlots");
        phone.choose(65);
        phone.awaitMenu("scriptPauseMenu");
        phone.close();

        phone = Phone.launch(true);
        phone.awaitMenu("scriptMenuA");
        phone.choose(14);
        phone.awaitMenu("scriptMainMenu");
        // The main menu's third entry must be choice 6, continue, which the next step picks.
        assertEquals("continue offered", 6, ((byte[]) phone.get("GamePlay.scriptMainMenu"))[2]);
        phone.choose(6);
        phone.awaitMenu("scriptLoadSlots");
        phone.choose(62);
        phone.awaitPlay();
        assertEquals(0, phone.i("GamePlay.level"));
        // Loading puts the player back at the x saved before the restart, on level 0.
        assertEquals(saved, phone.i("Actor.player.posX"));
    }

    @Test
    public void partTablesAndDotIImagesLoadForEveryLevel() {
        phone = Phone.start();
        // resourceNames are LevelGen's IMAGES; each .png name becomes a .i path by dropping its
        // 4-character extension, e.g. tiles.png becomes /tiles.i.
        String[] names = (String[]) phone.get("MainView.resourceNames"); // str.bin's last part
        assertTrue("image 10 is always loaded", names.length > 10);
        for (String name : names) {
            assertNotNull(name, phone.call("MainView", "loadImage", "/" + name.substring(0, name.length() - 4) + ".i"));
        }
        for (String[] paths : (String[][]) phone.get("GamePlay.resourcePaths")) {
            for (String path : paths) {
                assertNotNull(path, phone.call("MainView", "loadImage", path));
            }
        }
        for (String path : new String[] {"/sign.i", "/bine1.i", "/bine2.i"}) {
            assertNotNull(path, phone.call("MainView", "loadImage", path));
        }
        // LevelGen writes 23 animations, one per actor type together with the effects, so more
        // than 21 are expected.
        assertTrue("an animation per actor type and the effects", ((Object[]) phone.get("MainView.animations")).length > 21);
        Object canvas = phone.get("GamePlay.canvas");
        // 13 matches the 13 maps LevelGen writes.
        assertEquals("levels in addi.bin", 13, phone.i("GamePlay.levelCount"));
        for (int level = 0; level < 13; level++) {
            phone.call(canvas, "loadStrings", level);
            assertNotNull(phone.get("MainView.sceneStrings"));
            phone.call(canvas, "loadScene", level);
            byte[] scene = (byte[]) phone.get("MainView.sceneData");
            int[] offsets = (int[]) phone.get("MainView.sceneOffsets");
            // Each object record begins with a big-endian short giving the length of the rest, so
            // the last offset plus 2 plus that length must equal the scene size. The player's
            // record in LevelGen has 2 parameters and so a length of 18.
            int last = offsets[offsets.length - 1];
            assertEquals("level " + level + ": the objects fill the part", scene.length,
                    last + 2 + ((scene[last] & 255) << 8 | scene[last + 1] & 255));
            int players = 0;
            for (int offset : offsets) {
                // The type byte follows the length at offset + 2, and type 6 is the player.
                players += scene[offset + 2] == 6 ? 1 : 0;
            }
            assertEquals("level " + level + ": one player", 1, players);
            phone.call(canvas, "loadMap", level);
            // Loading a map can create sprites, as the rope test below shows; they are cleared
            // before the next level.
            phone.call("GamePlay", "clearSprites");
            // Level 0's map, 64 x 14 tiles of 16 px, is 1024 x 224 px and passes both limits.
            assertTrue("level " + level + ": a map at least a screen wide and high",
                    phone.i("TileMapView.mapPixelWidth") >= 176 && phone.i("TileMapView.mapPixelHeight") >= 220);
        }
    }

    @Test
    public void aMapOfLargerTilesWithARopeOnItsLastRowAndSpritesReadAByteAtATimeLoadWhole() throws Exception {
        phone = Phone.start();
        Object canvas = phone.get("GamePlay.canvas");
        phone.call(canvas, "loadMap", 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        // The stream reuses the loaded map's id in the header field LevelGen.map writes as 0.
        out.writeShort(phone.i("TileMapView.mapId"));
        out.writeShort(12); // 12 x 8 tiles of 32 px, a rope starting on the last row
        out.writeShort(8);
        out.writeShort(32);
        out.writeShort(32);
        for (int k = 0; k < 12 * 8; k++) {
            // Each tile word is type << 8 | graphic; type 4, the rope anchor, goes at index 12*7+3
            // = 87, row 7 column 3, and every other tile is 0.
            out.writeShort(k == 12 * 7 + 3 ? 4 << 8 : 0);
        }
        phone.call(phone.get(canvas, "map"), "loadMap", new ByteArrayInputStream(bytes.toByteArray()));
        // The rope sprite starts 8 px into its 32 px row: 7*32 + 8 = 232.
        assertEquals("the rope", 7 * 32 + 8, phone.get(((Object[]) phone.get("GamePlay.sprites"))[0], "startY"));
        phone.call("GamePlay", "clearSprites");
        Image buffer = (Image) phone.get("TileMapView.mapBuffer");
        // The buffer must be whole tiles on each side and at least one tile bigger than the view,
        // in case the map scrolls by part of a tile.
        assertEquals("whole tiles", 0, buffer.getWidth() % 32 + buffer.getHeight() % 32);
        assertTrue("a tile beyond the view", buffer.getWidth() >= phone.i("TileMapView.viewWidth") + 32
                && buffer.getHeight() >= phone.i("TileMapView.viewHeight") + 32);

        InputStream anim = (InputStream) phone.call(canvas, "openStream", "/anim.bin", 0);
        // Every bulk read returns at most one byte, so a loader passes only if it loops until it
        // has all it asked for.
        InputStream trickle = new InputStream() {
            public int read() throws IOException {
                return anim.read();
            }

            public int read(byte[] b, int off, int len) throws IOException {
                return anim.read(b, off, Math.min(len, 1));
            }
        };
        // Skips the animation count that heads anim.bin, as LevelGen writes it, before the
        // animations themselves.
        phone.call("MainView", "readShort", trickle);
        Object[] animations = (Object[]) phone.get("MainView.animations");
        Object frames = animations[0].getClass().getDeclaredConstructor().newInstance(); // load makes each array anew
        for (Object loaded : animations) {
            // Each load reads the next animation in file order, so the n-th load must match
            // animations[n].
            phone.call(frames, "load", trickle);
            assertArrayEquals((byte[][]) phone.get(loaded, "pieceSequences"), (byte[][]) phone.get(frames, "pieceSequences"));
            assertArrayEquals((byte[]) phone.get(loaded, "pieceTypes"), (byte[]) phone.get(frames, "pieceTypes"));
        }
        anim.close();
    }

    @Test
    public void loadersOnAMissingFileReadMinusOneAndKeepWhatTheyHad() {
        phone = Phone.start();
        // A null stream reads as -1 for bytes, shorts and ints alike.
        assertEquals(-1, phone.call("MainView", "readByte", (Object) null));
        assertEquals(-1, phone.call("MainView", "readShort", (Object) null));
        assertEquals(-1, phone.call("MainView", "readInt", (Object) null));
        assertNull(phone.call("MainView", "loadImage", "/missing.i"));
        assertNull(phone.call("MainView", "loadImage", "/missing.png"));
        assertNull(phone.call("MainView", "loadPaletteImage", "/cover.png", "/missing.plt"));
        Object texts = phone.get("Hud.texts");
        phone.call("Hud", "loadFont", "/missing.bin");
        // A missing font leaves the texts array that was already loaded: the very same object.
        assertSame(texts, phone.get("Hud.texts"));
        phone.call("DialogText", "loadDialog", "/missing.bin");
        assertNull(phone.get("DialogText.dialogLines"));
    }
}
