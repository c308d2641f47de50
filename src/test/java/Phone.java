import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * The real MainMIDlet, started in MicroEmulator's Headless as the emulator runs it, and played through the
 * display's key events. The emulator loads and rewrites the game's classes with a class loader of its own: the
 * game's state is read by reflection on that loader's classes, never on the test's copies, and only once the game
 * has made its MainView (a class initialised early, on the test's thread, would take values the game sets later).
 */
final class Phone {
    /**
     * Negative codes are the game and soft keys. Characters such as '3' are sent as their own
     * codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    static final File HOME = new File("target/home");

    final MIDlet midlet;

    private Phone(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet, its record store in memory or in files under target/home (kept from the last start). */
    static Phone launch(boolean rmsInFiles) {
        // Set before the emulator starts, so a file record store lands under target/home.
        System.setProperty("user.home", HOME.getAbsolutePath());
        Logger.setLocationEnabled(false);
        Headless.main(rmsInFiles ? new String[] {"--rms", "file", "MainMIDlet"} : new String[] {"MainMIDlet"});
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the MIDlet, its record store in memory, up to the sound question. */
    static Phone start() {
        Phone phone = launch(false);
        phone.awaitMenu("scriptMenuA");
        return phone;
    }

    /** Starts the MIDlet and answers the sound question, up to the main menu. */
    static Phone mainMenu(boolean sound) {
        Phone phone = start();
        phone.choose(sound ? 13 : 14);
        phone.awaitMenu("scriptMainMenu");
        return phone;
    }

    /** Ends the MIDlet as the phone would, and stops its game thread, which destroyApp leaves running. */
    void close() {
        Object screen = get("MainMIDlet.screen");
        try {
            // No context means the MIDlet has ended already, as after choosing exit.
            if (MIDletBridge.getMIDletContext(midlet) != null) {
                access().destroyApp(true);
            }
            if (screen != null) {
                // The exit test expects this field cleared once the game has ended itself.
                screen.getClass().getField("gameThread").set(screen, null);
                call("SoundPlayer", "stopCurrent");
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** Reads "Class.field.field[i]": a static field (MainMIDlet's on the running MIDlet), then fields of its value. */
    Object get(String path) {
        String[] names = path.split("\\.");
        // MainMIDlet's fields are read on the running instance. Every other first class is read as
        // static, with a null receiver.
        Object value = names[0].equals("MainMIDlet") ? midlet : null;
        try {
            // The emulator's loader, not the test's: the game's statics live there.
            Class<?> owner = Class.forName(names[0], true, midlet.getClass().getClassLoader());
            for (int i = 1; i < names.length; i++) {
                int bracket = names[i].indexOf('[');
                // "scores[2]" reads field scores, then its element 2. The next name is looked up
                // on that value's runtime class.
                value = field(owner, bracket < 0 ? names[i] : names[i].substring(0, bracket)).get(value);
                if (bracket >= 0) {
                    value = Array.get(value, Integer.parseInt(names[i].substring(bracket + 1, names[i].length() - 1)));
                }
                owner = value == null ? null : value.getClass();
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(path, e);
        }
    }

    /** A field of a game object. */
    Object get(Object object, String name) {
        try {
            return field(object.getClass(), name).get(object);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(name, e);
        }
    }

    int i(String path) {
        // Any Number is taken: byte, short and long fields are read as int too.
        return ((Number) get(path)).intValue();
    }

    boolean is(String path) {
        return (Boolean) get(path);
    }

    /** Sets a field: for the few states a player reaches only by waiting or playing on (the timer, unlocked levels). */
    void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        // One dot names a static field, as in "GamePlay.hintsEnabled". More dots name a field of
        // an object, as in "Actor.player.posX", whose owner is read with get first.
        Object owner = dot == path.indexOf('.') ? null : get(path.substring(0, dot));
        try {
            Class<?> type = owner != null ? owner.getClass()
                    : Class.forName(path.substring(0, dot), true, midlet.getClass().getClassLoader());
            field(type, path.substring(dot + 1)).set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(path, e);
        }
    }

    /** Calls a game method: static when target is a class name, else on the object. */
    Object call(Object target, String method, Object... args) {
        boolean named = target instanceof String;
        try {
            Class<?> type = named ? Class.forName((String) target, true, midlet.getClass().getClassLoader()) : target.getClass();
            for (Method m : type.getDeclaredMethods()) {
                // The first declared method with that name and argument count wins; parameter
                // types are not compared.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    m.setAccessible(true); // a method handle: Method.invoke soon defines an accessor class in that loader
                    // setAccessible comes first so unreflect can reach private methods.
                    MethodHandle handle = MethodHandles.lookup().unreflect(m);
                    // A static method's handle is used as is; otherwise the receiver is bound
                    // first. invokeWithArguments boxes and unboxes.
                    return (named ? handle : handle.bindTo(target)).invokeWithArguments(args);
                }
            }
        } catch (Throwable e) {
            // invokeWithArguments declares Throwable, so everything thrown becomes an
            // AssertionError naming the method.
            throw new AssertionError(method, e);
        }
        throw new AssertionError("no method " + method);
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        // getDeclaredField sees only fields declared on that exact class, not inherited ones.
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A record of the game's record store "island", as stored. */
    static byte[] record(int id) {
        try {
            // false: the store is not created, so a missing store fails the test.
            RecordStore store = RecordStore.openRecordStore("island", false);
            byte[] data = store.getRecord(id);
            store.closeRecordStore();
            // An empty record comes back as an empty array, never null.
            return data == null ? new byte[0] : data;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases keys, each held for two frames and let go for two. */
    void tap(int... keys) {
        for (int key : keys) {
            down(key);
            up(key);
        }
    }

    void down(int key) {
        access().getDisplayAccess().keyPressed(key);
        // Two frames follow each edge, so the game has latched the change before the next key.
        frames(2);
    }

    void up(int key) {
        access().getDisplayAccess().keyReleased(key);
        frames(2);
    }

    void hold(int key, int frames) {
        access().getDisplayAccess().keyPressed(key);
        frames(frames);
        // The release adds two more frames.
        up(key);
    }

    /** Waits for n frames of MainView.run to begin: a key sent before them has been latched and acted on. */
    void frames(int n) {
        for (int k = 0; k < n; k++) {
            // A new frameStartTime marks a new frame. A frame that does not come within a second
            // is not an error; the loop goes on.
            Object start = get("MainView.frameStartTime");
            poll(1000, () -> !start.equals(get("MainView.frameStartTime")));
        }
    }

    /** Waits for the menu of that GamePlay script array to stand still, its keys taken. */
    void awaitMenu(String script) {
        // == compares array identity: the current script must be that very field's array.
        await("menu " + script, 20000, () -> get("MainMIDlet.screen") != null && is("GamePlay.isSelecting")
                && i("GamePlay.selectMode") == 1 && get("GamePlay.currentScript") == get("GamePlay." + script));
    }

    /** Moves the menu's cursor down to the entry of that text id and chooses it with fire. */
    void choose(int textId) {
        await("a menu", 20000, () -> is("GamePlay.isSelecting") && i("GamePlay.selectMode") == 1);
        byte[] script = (byte[]) get("GamePlay.currentScript");
        int target = -1;
        for (int k = 0; k < i("GamePlay.itemCount"); k++) {
            // The mask drops the greyed bit 0x80, so 0x87 matches text 7. The last matching entry
            // wins.
            target = (script[k] & 0x7f) == textId ? k : target;
        }
        if (target < 0) {
            fail("no entry " + textId + " in the menu: " + describe());
        }
        // At most 16 taps down. The cursor wraps, so any entry of a short menu is reached.
        for (int n = 0; n < 16 && i("GamePlay.selectedIndex") != target; n++) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    boolean greyed(String script, int entry) {
        // Bit 0x80 of an entry marks it greyed.
        return (((byte[]) get("GamePlay." + script))[entry] & 0x80) != 0;
    }

    String text(int id) {
        return (String) call("Hud", "getText", id);
    }

    /** From the main menu: a new game, its story skipped with OK, then {@link #awaitPlay()}. */
    void newGame() {
        choose(5);
        await("the story", 10000, () -> i("GamePlay.state") == 10);
        tap(OK);
        awaitPlay();
    }

    /** From the main menu: level select, as for a player who has unlocked that level (kept in the record store). */
    void playLevel(int level) {
        set("GamePlay.maxUnlockedLevel", level);
        choose(8); // then back: the main menu drawn again, for the unlocked level
        awaitMenu("scriptHelpMenu");
        tap(BACK);
        awaitMenu("scriptMainMenu");
        choose(91);
        awaitMenu("scriptLevelSelect");
        // Level n's entry has text id 36 + n.
        choose(36 + level);
        awaitPlay();
    }

    /** Waits for a level to be played, its intro popup (if it opens one) read to the end. */
    void awaitPlay() {
        await("play", 20000, () -> i("GamePlay.state") == 6 && !is("GamePlay.isSelecting")
                && get("Actor.player") != null && player("state") == 5 && !is("GamePlay.needsInit"));
        // Wait for one more frame, or an opening popup, so a popup opened on the first frame of
        // play is not missed.
        int frame = i("GamePlay.frameCounter");
        poll(1000, () -> is("GamePlay.popupOpen") || i("GamePlay.frameCounter") != frame);
        readPopup();
    }

    /** Waits for a popup to open and gives its talker, read once the popup has begun to draw. */
    int popup(String what) {
        // Phases 1 to 5 count as drawn.
        await(what, 5000, () -> is("GamePlay.popupOpen") && i("GamePlay.popupPhase") > 0 && i("GamePlay.popupPhase") < 6);
        return i("DialogText.currentTalker");
    }

    /** Pages an open popup to its end with fire and waits for it to close. */
    void readPopup() {
        // At most 40 fire taps; then the close is awaited.
        for (int n = 0; n < 40 && is("GamePlay.popupOpen"); n++) {
            tap(FIRE);
        }
        await("the popup closed", 5000, () -> !is("GamePlay.popupOpen"));
    }

    int player(String field) {
        return i("Actor.player." + field);
    }

    void awaitPlayer(String what, int state) {
        await(what + " (player state " + state + ")", 4000, () -> player("state") == state);
    }

    /** The first live actor of that type, or null. */
    Object actor(int type) {
        Object[] actors = (Object[]) get("MainView.actors");
        // Only the first actorCount entries are live.
        for (int k = 0; k < i("MainView.actorCount"); k++) {
            if ((Integer) get(actors[k], "actorType") == type) {
                return actors[k];
            }
        }
        return null;
    }

    /** The x and y (feet) of the first object of that type in the level's scene records. */
    int[] object(int type) {
        byte[] scene = (byte[]) get("MainView.sceneData");
        int[] offsets = (int[]) get("MainView.sceneOffsets");
        for (int k = 0; k < offsets.length; k++) {
            // The type is the third byte of each object's record.
            if (scene[offsets[k] + 2] == type) {
                return new int[] {(Integer) call("Actor", "readSample", k, 6, 2), (Integer) call("Actor", "readSample", k, 8, 2)};
            }
        }
        throw new AssertionError("no object of type " + type + " on level " + get("GamePlay.level"));
    }

    /** The centre x of the first map tile of that type, and the top of the first tile under it of another type. */
    int[] tile(int type) {
        short[] tiles = (short[]) get("TileMapView.tiles");
        int columns = i("TileMapView.mapColumns");
        for (int k = 0; k < tiles.length; k++) {
            if ((tiles[k] >> 8 & 0x3f) == type) {
                int below = k;
                // Down the column while the tile keeps the type; past the last row, y is the map's
                // height. Worked: 40 columns, type at tiles[85] and [125] only, gives x = 5 * 16 +
                // 8 = 88 and y = 4 * 16 = 64.
                while (below < tiles.length && (tiles[below] >> 8 & 0x3f) == type) {
                    below += columns;
                }
                return new int[] {k % columns * 16 + 8, below / columns * 16};
            }
        }
        throw new AssertionError("no tile of type " + type + " on level " + get("GamePlay.level"));
    }

    /**
     * Puts the player dx from a place (x, y of the floor), standing on that floor and facing the place, and waits for
     * the camera to settle: the walks there are the moving tests'; what is met on the way is tested from beside it.
     */
    void placeBeside(int[] place, int dx) {
        set("Actor.player.posX", place[0] + dx);
        set("Actor.player.posY", place[1] / 16 * 16 + 2);
        // The y above snaps to 2 px under the floor tile's top (100 gives 98). true faces left,
        // since dx > 0 puts the hero right of the place.
        call(get("Actor.player"), "setFacingDirection", dx > 0);
        // The camera counts as settled after 12 polls in a row on the same x, about 240 ms. The -1
        // keeps the first read from counting.
        int[] camera = {-1, 0}; // the last x seen, and for how many polls
        await("the camera there", 5000, () -> {
            int x = i("TileMapView.cameraX");
            camera[1] = x == camera[0] ? camera[1] + 1 : 0;
            camera[0] = x;
            return camera[1] >= 12;
        });
    }

    void await(String what, long millis, Callable<Boolean> condition) {
        if (!poll(millis, condition)) {
            fail("waited " + millis + " ms for " + what + "; " + describe());
        }
    }

    private static boolean poll(long millis, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            // The condition is checked before the deadline, so it is tried at least once and a
            // last true still passes. Exceptions it throws fail the test.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    return false;
                }
                Thread.sleep(20);
            }
            return true;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The state a failure message shows. */
    String describe() {
        if (get("MainMIDlet.screen") == null) {
            // No MainView yet: the splash is still up, or the MIDlet has ended.
            return "no MainView: the splash screen " + (midlet == MIDletBridge.getCurrentMIDlet() ? "up" : "gone");
        }
        return "state " + get("GamePlay.state") + ", menu " + is("GamePlay.isSelecting") + " "
                + Arrays.toString((byte[]) get("GamePlay.currentScript")) + ", popup " + get("GamePlay.popupOpen")
                + (get("Actor.player") == null ? "" : ", player state " + player("state") + " at "
                        + player("posX") + "," + player("posY"));
    }
}
