/*
 * Runs the game's top-level state machine: splash logos (state 0), loading (1), title menu (2),
 * dialog screens (3, 4, 7), play (6), the level-result map (9) and scrolling story text (10).
 * changeState records where it came from and where it is going, then switches to state 1, where
 * tick loads one image path or one scene step per frame before setState does the per-state setup
 * for the target. update reads keys, tick advances timers and animations, and paint draws; while
 * isSelecting is set, a byte-array menu script overlays any state and takes all input. Progress,
 * settings and high scores are kept in the "island" record store as records 1, 2 and 3. Nearly
 * every method first compares one integrity field with its entry in SplashScreen.codes and returns
 * at once, with a default result, when they differ.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost all state is static and shared with the other game classes; the instance holds the images
 * of the current state and some per-frame HUD values.
 */
public class GamePlay {

    /**
     * Current state code, -1 until the constructor's first changeState; update, tick and paint
     * each switch on it.
     */
    public static byte state = -1;

    /**
     * Canvas given to the constructor; used to load and reset levels and to render the scene.
     */
    public static MainView canvas;
    /**
     * Graphics of the frame being painted; every drawing method here reads it.
     */
    public static Graphics graphics;

    /**
     * Chains created by addSprite, at most 15; only the first spriteCount slots are filled.
     */
    public static SegmentChain[] sprites;
    public static int spriteCount;

    public static byte level;
    public static byte levelCount;
    /**
     * State that was active when changeState was last called; starts at -2 so it matches no real
     * state.
     */
    public static int prevState;
    /**
     * Target of the load that is in progress; setState switches to it once loading ends.
     */
    public static int nextState;
    /**
     * Count of image paths loadNextResource must load for nextState, or 0 when the state is
     * re-entered and its images are still held.
     */
    public static int loadTotal;
    /**
     * Total loading steps, loadTotal images plus loadExtra scene steps; the loading bar divides by
     * it.
     */
    public static int resourceCount;
    /**
     * Loading progress, reset by setState and advanced once per tick while in state 1.
     */
    public static int loadIndex;
    /**
     * Extra scene-building steps after the images: 5 for play (state 6), otherwise 0.
     */
    public static int loadExtra;
    /**
     * Ticks since the last setState; drives menu delays and the blinking effects.
     */
    public static int frameCounter;
    /**
     * Images of the current state, indexed by their position in that state's resourcePaths row;
     * resetForState drops them all.
     */
    public Image[] images;
    /**
     * Width and height of each image in images, stored as it loads so drawing code need not ask
     * the Image.
     */
    public static short[] imageWidths;
    public static short[] imageHeights;
    /**
     * Sheet holding the soft-key icons, list arrows and menu cursor; loaded once when the splash
     * ends.
     */
    public static Image hudImage;
    /**
     * One row per state code: changeState loads the row of the state it enters. Play (row 6) loads
     * seven images, so images[5] holds the timer digits and images[6] the particles; rows 9 and 10
     * load the map and its two-frame marker sheet.
     */
    public static final String[][] resourcePaths = new String[][]{
        {"/logo1.png", "/logo2.png"},
        new String[0],
        {"/cover.i"},
        new String[0],
        new String[0],
        new String[0],
        {"/num.i", "headbg.i", "interface.i", "head.i", "corner.i", "time.i", "magic.i"},
        new String[0],
        {"/cover.i"},
        {"/smallmap.i", "mapsign.i"},
        {"/smallmap.i", "mapsign.i"}};

    public static String signPath;
    public static String dialogPath;
    public static String fontPath;
    public static String soundPath;
    public static long stateTimer;
    public static int animIndex;
    /**
     * x,y pairs, one per level, relative to the top-left of the map image drawn by drawPath.
     */
    public static final short[] levelPoints;
    public static final int levelPointCount;
    /**
     * End positions of the two pairs of characters that slide in when a level is cleared; set by
     * initScreenLayout.
     */
    public static int leftTarget;
    public static int rightTarget;
    /**
     * Current x of those characters; finishLevel starts them at -100 and -10 and tick eases them
     * toward the targets.
     */
    public static int leftX;
    public static int rightX;
    /**
     * Set when a level starts fresh; tick then opens the level's intro popup once, after the
     * player reaches state 5.
     */
    public static boolean needsInit;
    public static boolean hasLevel;
    public int counter;
    /**
     * When true, initLevelState resets the level's counters and flags; it is made false when play
     * resumes from the pause menu, help, or a loaded save, so those values survive.
     */
    public static boolean needsRedraw;
    public static boolean isLastLevel;
    /**
     * Set by startEnding when the countdown runs out; tick then shows the failed menu.
     */
    public static boolean endingStarted;
    /**
     * x of the sliding result rows; starts at -80 and drawGame eases it to 20.
     */
    public static int scoreSlide;
    /**
     * Text of the five result values, built once by computeScore.
     */
    public static String[] scoreLabels;
    /**
     * 0 before the first menu opens, 1 while the startup sound menu (scriptMenuA) is up, 2 once
     * the main menu has been shown.
     */
    public static byte menuMode;
    public static int rowSpacing;
    public static int rightColumnX;
    /**
     * True while the map marker walks from the cleared level to the next; curX/curY step one pixel
     * per axis per frame toward targetX/targetY.
     */
    public static boolean isMoving;
    public static int curX;
    public static int curY;
    public static int targetX;
    public static int targetY;
    public int originX;
    public int originY;
    /**
     * y of the first line of the scrolling text in state 10; decreases each frame.
     */
    public static int scrollY;
    /**
     * Five looping particles: animation frame 0 to 4, and world position.
     */
    public static int[] particleFrame;
    public static int[] particleX;
    public static int[] particleY;
    /**
     * Particles are drawn only while set; drawParticles clears it after 100 unpaused frames.
     */
    public static boolean particlesActive;
    public static int particleTimer;
    public static int particleType;
    /**
     * HUD colours: entries 0 to 3 outline the bar frame at barOffsets rows, entry 4 fills it.
     */
    public static final int[] hudColorsMain;
    /**
     * One colour per pixel row of the life bar (A) and energy bar (B), five rows each.
     */
    public static final int[] barColorsA;
    public static final int[] barColorsB;
    public static final int[] barOffsets;
    /**
     * y of the HUD panel; initLevelState puts it at -32 and drawBars slides it down to 4.
     */
    public static int panelY;
    public static int barX;
    public static int barY;
    /**
     * Pixel lengths of the life and energy bars, out of 50.
     */
    public int lifeBarWidth;
    public int energyBarWidth;
    /**
     * While above zero, the matching bar blinks; each unpaused frame lowers them by one.
     */
    public int lifeFlashTimer;
    public int energyFlashTimer;
    /**
     * Level time limit in seconds: 1800 gives a 30:00 countdown.
     */
    public int timeLimit;
    /**
     * Seconds left, recomputed by drawTimer every frame; setHint shows a different failure hint
     * when it is 0 or less.
     */
    public static int remainingTime;
    public int minutes;
    public int seconds;
    public static int timerX;
    public int tensDigit;
    public int onesDigit;
    public int timerY;
    /**
     * Level statistics: they feed calcScore and are stored in and restored from save slots.
     */
    public static int totalScore;
    public static int coinCount;
    public static int deathCount;
    /**
     * Seconds of play banked so far; the running span since startTime is added on pause and on
     * scoring.
     */
    public static int elapsedSeconds;
    /**
     * Time in ms when the current unpaused span began.
     */
    public static long startTime;
    public static int comboCount;
    public static int extraCount;
    /**
     * Set by initLevelState at each level start; cleared nowhere in this class.
     */
    public static boolean levelReady;
    public static boolean hintsEnabled;
    /**
     * Sixteen per-level flags, cleared on a fresh start and kept in each save slot.
     */
    public static boolean[] flags;
    /**
     * Letterbox effect: bars grow to fadeMaxHeight (phase 0), hold with blinking fadeText (phase
     * 1), then shrink away (phase 2).
     */
    public static boolean isFading;
    public static byte fadePhase;
    public static String fadeText;
    public static int fadeMaxHeight;
    public static int fadeHeight;
    public static int difficulty;
    public static int screenW;
    public static int rowItemW;
    public static int stepY;
    public static int stepX;
    public static int popupW;
    public static int popupH;
    public static int popupTargetH;
    public static int popupCenterX;
    public static int popupCenterY;
    public static int popupX;
    public static int popupY;
    /**
     * Popup stage, 0 to 6: slide up, grow height, grow width, show text, shrink width, shrink
     * height, slide down.
     */
    public static byte popupPhase;
    /**
     * True from openPopup until the popup has slid off the bottom; while set, play ignores all
     * keys but text advance.
     */
    public static boolean popupOpen;
    public static int popupIconX;
    public static int popupMaxW;
    /**
     * Frame window length for double taps, with the two countdown timers that tick lowers every
     * frame.
     */
    public static int doubleTapWindow;
    public static int leftTapTimer;
    public static int rightTapTimer;
    /**
     * Frames counted once the level-clear characters have settled; after 20 the level moves on.
     */
    public static int levelEndTicks;
    public static boolean isLevelEnding;
    /**
     * Pool of 8 floating numbers; a frame of -1, or 25 and above, marks a free slot.
     */
    public static int[] waveX;
    public static int[] waveY;
    public static int[] waveFrame;
    public static int[] waveValue;
    /**
     * Frame index in hudImage of the bottom-left and bottom-right soft-key icons; -1 hides the
     * icon.
     */
    public static int leftIcon;
    public static int rightIcon;
    /**
     * Menu scripts: every entry but the last is a text id shown as an item and also the action run
     * when it is chosen; the last entry is a hint text id, or not positive for no hint. loadScript
     * sets bit 7 on items to disable them in place, so the arrays are shared mutable state.
     */
    private static final byte[] scriptMainMenu;
    public static final byte[] scriptPauseMenu;
    public static final byte[] scriptSettings;
    public static final byte[] scriptMenuA;
    public static final byte[] scriptMenuB;
    public static final byte[] scriptExitConfirm;
    public static final byte[] scriptRestartConfirm;
    public static final byte[] scriptResetConfirm;
    public static final byte[] scriptLevelSelect;
    public static final byte[] scriptLoadConfirm;
    public static final byte[] scriptOverwriteConfirm;
    public static final byte[] scriptLoadSlots;
    public static final byte[] scriptSaveSlots;
    public static final byte[] scriptSaveBeforeExit;
    public static final byte[] scriptFailedMenu;
    public static final byte[] scriptDifficultyMenu;
    public static final byte[] scriptHelpMenu;
    /**
     * Row height of menu items, the font height plus 2.
     */
    public static int itemSpace;
    public static int itemHalf;
    /**
     * Highlighted item in the current script.
     */
    public static int selectedIndex;
    /**
     * Menu stage: 0 items slide in, 1 the player may choose, 2 items fly out and then the action
     * runs.
     */
    public static byte selectMode;
    /**
     * Text id of the chosen item, dispatched by updateSelection once the fly-out ends.
     */
    public static byte selectAction;
    public static int itemCount;
    /**
     * Pixel width of the highlighted item's text; fixes where the cursor arrows rest.
     */
    public static int selectedWidth;
    public static byte[] currentScript;
    /**
     * y of the first visible menu row.
     */
    public static int listTopY;
    /**
     * Per-item animation data: x for the slide-in, y and vertical speed for the fly-out.
     */
    public static int[] itemX;
    public static int[] itemY;
    public static int[] itemVel;
    public static boolean isSelecting;
    /**
     * Height available for a menu, two thirds of the screen; limits visibleItems.
     */
    public static int listAreaH;
    public static int visibleItems;
    public static int firstVisible;
    /**
     * Full height of the menu backdrop, and its current animated height.
     */
    public static int listHeight;
    public static int listScroll;
    /**
     * Vertical centre of the menu backdrop.
     */
    public static int centerY;
    /**
     * Pixels the backdrop grows or shrinks per frame, a tenth of the screen height.
     */
    public static int scrollStep;
    /**
     * Resting and current x of the left cursor arrow; the right arrow mirrors it.
     */
    public static int textTargetX;
    public static int textX;
    public int scrollTop;
    public int scrollBottom;
    public int blinkFrame;
    /**
     * Hint shown above the list while a menu is interactive.
     */
    public static String hintText;
    public static int blinkToggle;
    /**
     * Set when the player chooses to save before leaving; saveToSlot then returns to the title
     * menu instead of the pause menu.
     */
    public static boolean hasPendingSave;
    /**
     * Queued sound request: bit 2 of pendingFlags marks that pendingSound should play with
     * pendingLoopCount loops.
     */
    private static int pendingFlags;
    private static int pendingSound;
    private static int pendingLoopCount;
    /**
     * Sound setting, stored in record 2.
     */
    private static boolean soundOn;
    /**
     * Sound table read by loadSounds: names, a flag byte per sound, and the id returned by
     * SoundPlayer.createSound (-1 until loaded).
     */
    public static String[] soundNames;
    public static byte[] soundFlags;
    public static int[] soundIds;
    /**
     * Ticks since the last scheduleSound; the queued sound plays once it reaches 6.
     */
    public static int delayTicks;
    /**
     * Three save slots, parallel arrays indexed by slot; an empty or null name marks a free slot.
     */
    public static String[] saveItemNames;
    public static byte[] saveItemLevels;
    /**
     * saveToSlot stores the player's life here and the energy in saveItemCounts.
     */
    public static int[] saveItemScores;
    public static int[] saveItemCounts;
    /**
     * Copy of MainView.sceneData taken at save time.
     */
    public static byte[][] saveItemData;
    public static boolean[][] saveItemFlags;
    public static int saveSlot;
    /**
     * Per slot: coins, combos, elapsed seconds, deaths, extraCount and Actor.savedLife, in that
     * order.
     */
    public static int[][] saveItemStats;
    /**
     * Highest level the player may pick; -1 means none yet, which disables the second main-menu
     * item.
     */
    public static int maxUnlockedLevel;
    /**
     * Set when a save slot has been loaded, so a later changeState into play keeps the restored
     * counters.
     */
    public static boolean levelLoaded;
    /**
     * Per slot, state of the selected chain: index, hitIndex, dragOffset, velocity, direction,
     * prevDirection, or all -1 when none was selected.
     */
    public static int[][] saveItemSlots;
	/**
	 * Compared with SplashScreen.codes entries 8 to 13 at the top of the methods; any mismatch
	 * turns those methods into no-ops.
	 */
	public static int integrity8 = 25872;
	public static int integrity9 = 20100;
	public static int integrity10 = 30298;
	public static int integrity11 = 2373;
	public static int integrity12 = 37082;
	public static int integrity13 = 49441;

    static {
        // Sized to the most image slots any state uses.
        sprites = new SegmentChain[15];
        // Distinct start values so the first changeState sees a change of state.
        prevState = -2;
        nextState = -1;
        imageWidths = new short[20];
        imageHeights = new short[20];
        levelPoints = new short[]{141, 75, 132, 58, 114, 55, 112, 39, 99, 29, 83, 30, 67, 39, 55, 45, 45, 40, 36, 49, 25, 45, 16, 52, 12, 60};
        // Each point takes two shorts, so 26 values give 13 points.
        levelPointCount = levelPoints.length >> 1;
        needsRedraw = true;
        scoreLabels = new String[5];
        particleFrame = new int[5];
        particleX = new int[5];
        particleY = new int[5];
        hudColorsMain = new int[]{9264207, 8920362, 5204877, 1929864, 3158064};
        barColorsA = new int[]{16380358, 16082968, 14942229, 14942229, 16082968};
        barColorsB = new int[]{11841214, 2644735, 44260, 44260, 2644735};
        barOffsets = new int[]{0, 6, 7, 13};
        hintsEnabled = true;
        flags = new boolean[16];
        doubleTapWindow = 7;
        waveX = new int[8];
        waveY = new int[8];
        // Every floating-number slot starts free.
        waveFrame = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};
        waveValue = new int[8];
        leftIcon = -1;
        rightIcon = -1;
        // Main-menu items; index 1 (91) and index 2 (6) are the ones loadScript may disable.
        scriptMainMenu = new byte[]{5, 91, 6, 7, 51, 8, 9, 10, -1};
        scriptPauseMenu = new byte[]{11, 55, 56, 7, 8, 49, 12, 10, -1};
        scriptSettings = new byte[]{18, 88, 19, 57, -1};
        scriptMenuA = new byte[]{13, 14, 18};
        scriptMenuB = new byte[]{20, 21, 19};
        scriptExitConfirm = new byte[]{15, 16, 17};
        scriptRestartConfirm = new byte[]{53, 54, 52};
        scriptResetConfirm = new byte[]{59, 60, 58};
        // Items for the 13 levels; loadScript shows only the first maxUnlockedLevel + 1.
        scriptLevelSelect = new byte[]{36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, -1};
        scriptLoadConfirm = new byte[]{68, 69, 67};
        scriptOverwriteConfirm = new byte[]{71, 72, 70};
        scriptLoadSlots = new byte[]{61, 62, 63, 56};
        scriptSaveSlots = new byte[]{64, 65, 66, 55};
        scriptSaveBeforeExit = new byte[]{83, 84, 82};
        scriptFailedMenu = new byte[]{86, 87, 85};
        scriptDifficultyMenu = new byte[]{89, 90, 88};
        scriptHelpMenu = new byte[]{93, 94, 95, 8};
        itemX = new int[13];
        itemY = new int[13];
        itemVel = new int[13];
        // Empty until a script with a hint is loaded.
        hintText = "";
        soundNames = new String[11];
        soundFlags = new byte[11];
        saveItemNames = new String[3];
        saveItemLevels = new byte[3];
        saveItemScores = new int[3];
        saveItemCounts = new int[3];
        saveItemData = new byte[3][];
        saveItemFlags = new boolean[3][16];
        saveItemStats = new int[3][6];
        // No level unlocked until record 2 is read.
        maxUnlockedLevel = -1;
        saveItemSlots = new int[3][6];
    }

    /**
     * Order matters: the record store must hold its four records before any read or write, the
     * sound and dialog data must be loaded before the splash, and changeState(0) starts by loading
     * the two logo images.
     */
    public GamePlay(final MainView canvas) {
        this.counter = 0;
        this.images = new Image[20];
        // Countdown for each level, in seconds.
        this.timeLimit = 1800;
        GamePlay.canvas = canvas;
        initRecordStore();
        loadSounds();
        DialogText.loadDialog(GamePlay.dialogPath);
        changeState(0);
    }

    /**
     * Ranks level numbers: 3 to 5 give 1, 7 to 9 give 2, 11 and above give 3, while 0 to 2, 6 and
     * 10 give 0; for example level 8 gives 2.
     */
    public static int getStarRank() {
		if(integrity8 != SplashScreen.codes[8]) return 0;
        if (GamePlay.level > 2 && GamePlay.level != 6 && GamePlay.level != 10) {
            if (GamePlay.level <= 5) {
                return 1;
            }
            if (GamePlay.level <= 9) {
                return 2;
            }
            return 3;
        }
        return 0;
    }

    /**
     * Moves to the next level, wrapping to 0 after the last, and starts loading play again;
     * needsRedraw is set so initLevelState will reset the counters once loading ends.
     */
    public void advanceLevel() {
		if(integrity10 != SplashScreen.codes[10]) return;
        GamePlay.level++;
        if (GamePlay.level > GamePlay.levelCount - 0x1) {
            GamePlay.level = 0;
        }
        // Entering from the result map triggers resetForState, which clears the scene; the two
        // calls after it clear again in case play was re-entered directly.
        changeState(0x6);
        clearSprites();
        canvas.resetScene();
        GamePlay.isLevelEnding = false;
        GamePlay.needsRedraw = true;
    }

    /**
     * Starts the level-clear sequence once; later calls while it runs return at once.
     */
    public static void finishLevel() {
		if(integrity13 != SplashScreen.codes[13]) return;
        if (GamePlay.isLevelEnding) {
            return;
        }
        GamePlay.isLevelEnding = true;
        GamePlay.levelEndTicks = 0;
        // Hides the right soft-key icon and locks input so the sequence cannot be interrupted.
        rightIcon = -1;
        if (GamePlay.level == GamePlay.levelCount - 0x1) {
            GamePlay.isLastLevel = true;
        }
        scheduleSound(0x5, 1);
        MainView.clearKeys();
        MainView.keysEnabled = false;
        // Start x of the sliding characters, which tick eases toward leftTarget and rightTarget.
        GamePlay.leftX = -0x64;
        GamePlay.rightX = -0xa;
        MainView.logError(new StringBuffer().append("m_curLevel: ").append(GamePlay.level).toString());
        // Unlocks the next level and saves the settings record; for example clearing level 4 when
        // maxUnlockedLevel is 4 raises it to 5, while replaying an earlier level writes nothing.
        if (GamePlay.level < GamePlay.levelCount - 0x1 && GamePlay.level + 1 > GamePlay.maxUnlockedLevel) {
            GamePlay.maxUnlockedLevel = GamePlay.level + 1;
            writeRecord(0x2);
        }
    }

    /**
     * Runs in setState(6) when loading ends; the per-attempt flags and timer always reset, the
     * score counters only when needsRedraw is set.
     */
    private static void initLevelState() {
		if(integrity12 != SplashScreen.codes[12]) return;
        GamePlay.startTime = System.currentTimeMillis();
        GamePlay.isLevelEnding = false;
        GamePlay.isLastLevel = false;
        GamePlay.levelReady = true;
        GamePlay.endingStarted = false;
        GamePlay.particlesActive = false;
        Actor.resetSlots();
        // Resuming or loading: keep counters and skip the intro popup.
        if (!GamePlay.needsRedraw) {
            GamePlay.needsInit = false;
            return;
        }
        // Panel starts above the screen and slides in via drawBars.
        GamePlay.panelY = -0x20;
        for (int i = 0; i < GamePlay.flags.length; ++i) {
            GamePlay.flags[i] = false;
        }
        GamePlay.totalScore = 0;
        GamePlay.coinCount = 0;
        GamePlay.comboCount = 0;
        GamePlay.deathCount = 0;
        GamePlay.elapsedSeconds = 0;
        GamePlay.needsInit = true;
        GamePlay.hasLevel = false;
    }

    /**
     * Maps a level to the talker shown in its intro popup; -1 for levels without one, which
     * openPopup rejects because it ignores negative indexes.
     */
    public static int getFrameForIndex(final int levelIndex) {
		if(integrity10 != SplashScreen.codes[10]) return 0;
        switch (levelIndex) {
            default: {
                return -1;
            }
            case 0: {
                return 34;
            }
            case 1: {
                return 35;
            }
            case 3: {
                return 37;
            }
            case 7: {
                return 38;
            }
            case 10: {
                return 41;
            }
            case 11: {
                return 42;
            }
            case 12: {
                return 43;
            }
        }
    }

    /**
     * Performs scene-building step n2 (0 to 4) for level n, called by loadNextResource for the
     * steps after the images.
     */
    public void loadSceneResource(final int n, final int n2) {
		if(integrity9 != SplashScreen.codes[9]) return;
        try {
            switch (n2) {
                case 0: {
                    canvas.loadStrings(n);
                    Actor.actorSpriteA = null;
                    break;
                }
                case 1: {
                    canvas.setLevelMask(n);
                    // Gives the collector time to reclaim memory between heavy steps.
                    pauseAndCollect(300);
                    break;
                }
                case 2: {
                    canvas.loadMap(n);
                    break;
                }
                case 3: {
                    canvas.loadScene(n);
                    break;
                }
                case 4: {
                    SegmentChain.loadSprite();
                    break;
                }
            }
        }
        catch (Exception ex) {
            MainView.logError(new StringBuffer().append("GamePlay loadSceneResource error!  frame: ").append(n2).toString());
            ex.printStackTrace();
        }
    }

    /**
     * Appends a chain; when all 15 slots are used it logs and drops the request.
     */
    public static void addSprite(final int x, final int y, final int length) {
		if(integrity8 != SplashScreen.codes[8]) return;
        if (GamePlay.spriteCount >= GamePlay.sprites.length) {
            MainView.logError("\u85e4\u6761\u4e2a\u6570\u8d85\u51fa\u5b9a\u4e49\u8303\u56f4");
            return;
        }
        GamePlay.sprites[GamePlay.spriteCount] = new SegmentChain(x, y, length);
        // Each chain records its own slot so it can be referenced by index, as captureLevelState
        // does.
        GamePlay.sprites[GamePlay.spriteCount].ownIndex = GamePlay.spriteCount;
        ++GamePlay.spriteCount;
    }

    /**
     * Nulls only the filled slots and clears the selected-chain index, so a stale selection cannot
     * point past spriteCount.
     */
    public static void clearSprites() {
		if(integrity13 != SplashScreen.codes[13]) return;
        for (int i = 0; i < GamePlay.spriteCount; ++i) {
            GamePlay.sprites[i] = null;
        }
        GamePlay.spriteCount = 0;
        SegmentChain.selectedIndex = -1;
    }

    /**
     * Opens the pause menu only during play and only when not already paused.
     */
    public static void showMainMenu() {
		if(integrity11 != SplashScreen.codes[11]) return;
        if (GamePlay.state == 6 && !MainView.paused) {
            // Banks the elapsed play time before the menu appears.
            pauseTimer();
            loadScript(GamePlay.scriptPauseMenu);
        }
    }

    /**
     * Closes the pause menu and restores the play soft-key icon.
     */
    private void cancelSelection() {
		if(integrity12 != SplashScreen.codes[12]) return;
        GamePlay.isSelecting = false;
        resumeTimer();
        GamePlay.leftIcon = -1;
        GamePlay.rightIcon = 3;
    }

    /**
     * Called for input each frame; an open menu takes every key, otherwise the handling depends on
     * the state.
     */
    public void update() {
		if(integrity13 != SplashScreen.codes[13]) return;
        if (GamePlay.isSelecting) {
            handleSelectKeys();
            return;
        }
        switch (GamePlay.state) {
            case 3: {
                // Masks 0x4 and 0x8 are held keys that scroll the text; 0x40 leaves.
                if (MainView.isHeld(0x4)) {
                    DialogScreen.scrollDown();
                }
                else if (MainView.isHeld(0x8)) {
                    DialogScreen.scrollUp();
                }
                if (MainView.isPressed(0x40)) {
                    // Goes back to the previous state directly, without loading, and reopens the
                    // help menu there.
                    GamePlay.state = (byte)GamePlay.prevState;
                    loadScript(GamePlay.scriptHelpMenu);
                    GamePlay.needsRedraw = false;
                    break;
                }
                break;
            }
            case 4: {
                if (MainView.isPressed(0x40)) {
                    DialogScreen.restore();
                    break;
                }
                break;
            }
            case 6: {
                // While a popup is shown, keys only advance its text, and only during the text
                // stage; the rest are cleared so play does not react to them.
                if (GamePlay.popupOpen) {
                    if (MainView.isPressed(0x38) && GamePlay.popupPhase == 3) {
                        DialogText.advanceReveal();
                    }
                    MainView.clearKeys();
                    return;
                }
                if (MainView.isPressed(0x40)) {
                    loadScript(GamePlay.scriptPauseMenu);
                    return;
                }
                // Normal play input is handed to the player actor.
                Actor.updatePlayerInput();
                break;
            }
            case 7: {
                if (MainView.isHeld(0x4)) {
                    DialogScreen.scrollDown();
                }
                else if (MainView.isHeld(0x8)) {
                    DialogScreen.scrollUp();
                }
                if (MainView.isPressed(0x40)) {
                    DialogScreen.restore();
                    break;
                }
                break;
            }
            case 9: {
                // Mask 0x20 starts the marker walk, or, once the marker has arrived, moves to the
                // next level.
                if (MainView.isPressed(0x20)) {
                    if (GamePlay.isMoving) {
                        if (GamePlay.curX == GamePlay.targetX && GamePlay.curY == GamePlay.targetY) {
                            nextLevelAction();
                            GamePlay.isMoving = false;
                        }
                        break;
                    }
                    if (GamePlay.level < GamePlay.levelCount - 0x1) {
                        // Index of the x of this level's point and of the next one; for level 2
                        // that is entries 4 and 6, so the marker goes from (114,55) to (112,39)
                        // plus the map origin.
                        final int fromPoint = GamePlay.level << 0x1;
                        final int toPoint = GamePlay.level + 0x1 << 0x1;
                        GamePlay.isMoving = true;
                        GamePlay.curX = this.originX + GamePlay.levelPoints[fromPoint];
                        GamePlay.curY = this.originY + GamePlay.levelPoints[fromPoint + 0x1];
                        GamePlay.targetX = this.originX + GamePlay.levelPoints[toPoint];
                        GamePlay.targetY = this.originY + GamePlay.levelPoints[toPoint + 0x1];
                        GamePlay.leftIcon = -1;
                        break;
                    }
                    // At the last level there is nowhere to walk, so the ending text starts;
                    // setState keeps the map images already loaded.
                    setState(0xa);
                    break;
                }
                if (MainView.isPressed(0x40)) {
                    // Leaving the result map goes to the ending text after the last level, or else
                    // back to the title menu.
                    if (GamePlay.isLastLevel) {
                        setState(0xa);
                        break;
                    }
                    changeState(2);
                }
                break;
            }
            case 10: {
                if (MainView.isPressed(0x20)) {
                    // Confirm skips the scrolling text.
                    returnToMap();
                    break;
                }
                break;
            }
        }
    }

    /**
     * Enters a state once its loading is done, or state 1 from changeState; counters reset here
     * and keys are cleared and re-enabled at the end, so a press from the old state is not seen by
     * the new one.
     */
    public static void setState(final int newState) {
		if(integrity10 != SplashScreen.codes[10]) return;
        GamePlay.state = (byte)newState;
        GamePlay.frameCounter = 0;
        GamePlay.loadIndex = 0;
        switch (newState) {
            case 0: {
                GamePlay.stateTimer = System.currentTimeMillis();
                canvas.updateScreenSize();
                break;
            }
            case 1: {
                SoundPlayer.stopCurrent();
                // Loading screens other than the one before the splash show a random tip, a text
                // id from MainView.randomRange(27, 35), wrapped to the screen width less 30.
                if (GamePlay.nextState != 0) {
                    Hud.wrapText(Hud.getText(MainView.randomRange(27, 35)), MainView.smallFont, MainView.screenWidth - 30);
                    break;
                }
                break;
            }
            case 2: {
                // menuMode 0 opens nothing here; tick opens the startup sound menu 30 frames
                // later.
                if (GamePlay.menuMode == 1) {
                    loadScript(GamePlay.scriptMenuA);
                    break;
                }
                if (GamePlay.menuMode == 2) {
                    loadScript(GamePlay.scriptMainMenu);
                    break;
                }
                break;
            }
            case 6: {
                initLevelState();
                clearCursorIcons();
                GamePlay.rightIcon = 3;
                break;
            }
            // Result map: left and right soft-key icons plus the level-clear music.
            case 9: {
                GamePlay.leftIcon = 0;
                GamePlay.rightIcon = 2;
                scheduleSound(0x1, 1);
                break;
            }
            case 10: {
                GamePlay.leftIcon = 0;
                GamePlay.rightIcon = -1;
                // Text starts near the bottom and scrolls up; the last level shows text 0x1a and
                // plays sound 1, otherwise text 0 and sound 2, looping (-1).
                GamePlay.scrollY = MainView.screenHeight - 20;
                Hud.wrapText(Hud.getText(GamePlay.isLastLevel ? 0x1a : 0x0), MainView.smallFont, MainView.screenWidth >> 0x1);
                scheduleSound(GamePlay.isLastLevel ? 0x1 : 0x2, -1);
                break;
            }
        }
        MainView.clearKeys();
        MainView.keysEnabled = true;
    }

    /**
     * Builds the result-screen values: coins and life are shown times 10, matching how calcScore
     * weights them, and the total is recorded in the high-score table.
     */
    public static void computeScore() {
		if(integrity10 != SplashScreen.codes[10]) return;
        totalScore = calcScore();
        GamePlay.scoreSlide = -80;
        GamePlay.scoreLabels[0] = new StringBuffer().append(GamePlay.coinCount * 10).append("").toString();
        GamePlay.scoreLabels[1] = new StringBuffer().append(Actor.player.getLife() * 10).append("").toString();
        GamePlay.scoreLabels[2] = new StringBuffer().append(GamePlay.elapsedSeconds).append("").toString();
        GamePlay.scoreLabels[3] = new StringBuffer().append(GamePlay.comboCount).append("").toString();
        GamePlay.scoreLabels[4] = new StringBuffer().append(GamePlay.totalScore).append("").toString();
        // The result map starts with the marker at rest.
        GamePlay.isMoving = false;
        DialogScreen.recordScore(GamePlay.level, GamePlay.totalScore);
    }

    /**
     * Starts a switch to state nextState through the loading screen; prevState must be set before
     * getResourceCount reads it and before setState(1) overwrites state.
     */
    public void changeState(final int nextState) {
		if(integrity8 != SplashScreen.codes[8]) return;
        SoundPlayer.currentSound = -0x1;
        GamePlay.prevState = GamePlay.state;
        GamePlay.nextState = nextState;
        GamePlay.loadTotal = getResourceCount(nextState);
        setState(0x1);
        // Leaving another state frees its images; re-entering play to restart only rebuilds the
        // scene and keeps the images, since getResourceCount then loads none.
        if (GamePlay.prevState != nextState) {
            resetForState(GamePlay.prevState);
        }
        else if (nextState == 0x6) {
            clearSprites();
            canvas.resetScene();
        }
        if (GamePlay.nextState == 0x6) {
            // A loaded save keeps its restored counters through initLevelState.
            if (GamePlay.levelLoaded) {
                GamePlay.needsRedraw = false;
            }
        }
        else if (GamePlay.nextState == 0x9) {
            // Scores use the time up to this moment, before the loading steps run.
            computeScore();
        }
        clearCursorIcons();
    }

    /**
     * Sets resourceCount and loadExtra for a target state and returns its image count. Example:
     * play from the menu gives 7 paths plus 5 scene steps, 12 in all; restarting play from play
     * gives 0 plus 5. An out-of-range state returns 0 before changing resourceCount.
     */
    private static int getResourceCount(final int targetState) {
		if(integrity8 != SplashScreen.codes[8]) return 0;
        if (targetState < 0 || targetState >= GamePlay.resourcePaths.length) {
            return 0;
        }
        int pathCount = GamePlay.resourcePaths[targetState].length;
        if (targetState == GamePlay.prevState) {
            pathCount = 0;
        }
        GamePlay.loadExtra = 0;
        if (targetState == 0x6) {
            GamePlay.loadExtra = 0x5;
        }
        GamePlay.resourceCount = pathCount + GamePlay.loadExtra;
        return pathCount;
    }

    private void drawLoadingBar() {
		if(integrity12 != SplashScreen.codes[12]) return;
        // Also keeps the division below from running with zero steps.
        if (GamePlay.resourceCount <= 0) {
            return;
        }
        Hud.fillBackground(GamePlay.graphics, 0);
        Hud.drawPanel(GamePlay.graphics, MainView.halfWidth, 30, MainView.smallFontHeight + 2, 16777215, 17);
        GamePlay.graphics.setColor(5592405);
        GamePlay.graphics.fillRect(0, MainView.screenHeight - 10, MainView.screenWidth, 2);
        GamePlay.graphics.setColor(16777215);
        // Bar width is the loaded share of the screen width; with 240 pixels and 6 of 12 steps
        // done it is 120.
        GamePlay.graphics.fillRect(0, MainView.screenHeight - 10, GamePlay.loadIndex * MainView.screenWidth / GamePlay.resourceCount, 2);
        Hud.drawText(Hud.getText(0x4), GamePlay.graphics, MainView.halfWidth, MainView.screenHeight - 14 - MainView.smallFontHeight, 16777215, 17);
    }

    /**
     * Title-menu background: the cover image centred on screen.
     */
    private void drawSplash() {
		if(integrity13 != SplashScreen.codes[13]) return;
        Hud.drawImage(this.images[0], MainView.halfWidth, MainView.halfHeight, 3, GamePlay.graphics);
    }

    /**
     * Loads one resource per tick: images first, then scene steps numbered from 0 after the
     * images. The switch happens on the tick after the last step: with 7 images and 12 steps,
     * ticks 0 to 6 load images, 7 to 11 run scene steps 0 to 4, and tick 12 calls setState.
     */
    private void loadNextResource() {
		if(integrity13 != SplashScreen.codes[13]) return;
        if (GamePlay.loadIndex < GamePlay.loadTotal) {
            this.images[GamePlay.loadIndex] = MainView.loadImage(GamePlay.resourcePaths[GamePlay.nextState][GamePlay.loadIndex]);
            GamePlay.imageWidths[GamePlay.loadIndex] = (short)this.images[GamePlay.loadIndex].getWidth();
            GamePlay.imageHeights[GamePlay.loadIndex] = (short)this.images[GamePlay.loadIndex].getHeight();
        }
        else if (GamePlay.loadTotal < GamePlay.resourceCount) {
            loadSceneResource(GamePlay.level, GamePlay.loadIndex - GamePlay.loadTotal);
        }
        if (GamePlay.loadIndex >= GamePlay.resourceCount) {
            setState(GamePlay.nextState);
        }
        ++GamePlay.loadIndex;
    }

    /**
     * Releases what the old state held; play also clears its chains, scene and level images. Every
     * image slot is dropped and the thread sleeps 500 ms after asking for garbage collection, so
     * the next state loads into freed memory.
     */
    private void resetForState(final int oldState) {
		if(integrity12 != SplashScreen.codes[12]) return;
        switch (oldState) {
            case 6: {
                clearSprites();
                canvas.resetScene();
                canvas.releaseAllImages();
                break;
            }
        }
        for (int i = 0; i < this.images.length; ++i) {
            this.images[i] = null;
        }
        pauseAndCollect(500);
    }

    /**
     * Shows each loaded logo for 1.5 s, centred on white; after the last one it loads the shared
     * HUD assets and heads to the title menu.
     */
    private void animateSplash() {
		if(integrity12 != SplashScreen.codes[12]) return;
        if (System.currentTimeMillis() - GamePlay.stateTimer > 1500L) {
            if (GamePlay.animIndex >= GamePlay.loadTotal - 1) {
                SoundPlayer.currentSound = 0;
                GamePlay.hudImage = MainView.loadImage(GamePlay.signPath);
                Hud.loadFont(GamePlay.fontPath);
                GamePlay.needsRedraw = true;
                // menuMode is set after changeState because setState(2), which reads it, only runs
                // once loading ends.
                changeState(0x2);
                GamePlay.menuMode = 0;
                // Defaults come first so the high-score table is filled even when record 3 is
                // empty; then settings (2), scores (3) and save slots (1) are read.
                DialogScreen.initScores();
                readRecord(2);
                readRecord(3);
                readRecord(1);
                return;
            }
            GamePlay.stateTimer = System.currentTimeMillis();
            ++GamePlay.animIndex;
        }
        // animIndex is still in range here because it only grows while it is below loadTotal - 1.
        final short width = GamePlay.imageWidths[GamePlay.animIndex];
        final short height = GamePlay.imageHeights[GamePlay.animIndex];
        GamePlay.graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
        GamePlay.graphics.setColor(16777215);
        GamePlay.graphics.fillRect(0, 0, MainView.screenWidth, MainView.screenHeight);
        Hud.drawSprite(MainView.screenWidth - width >> 0x1, MainView.screenHeight - height >> 0x1, width, height, 0, 0, this.images[GamePlay.animIndex], GamePlay.graphics);
    }

    /**
     * Draws the frame for the current state, then any open menu, then the soft-key icons, so the
     * icons are always on top.
     */
    public void paint() {
		if(integrity13 != SplashScreen.codes[13]) return;
        switch (GamePlay.state) {
            case 0: {
                animateSplash();
                break;
            }
            case 1: {
                // Loading before the splash shows a plain white screen with no bar.
                if (GamePlay.nextState == 0) {
                    Hud.fillBackground(GamePlay.graphics, 16777215);
                    break;
                }
                drawLoadingBar();
                break;
            }
            case 2: {
                drawSplash();
                break;
            }
            case 3: {
                DialogScreen.paintDialog(GamePlay.graphics);
                break;
            }
            case 4: {
                DialogScreen.paintAbout(GamePlay.graphics);
                break;
            }
            case 6: {
                // Draw order in play: map, chain bodies, scene, chain heads over the scene, then
                // the HUD layers, popup, letterbox and overlay.
                canvas.updateScene();
                canvas.map.render(GamePlay.graphics);
                for (int i = 0; i < GamePlay.spriteCount; ++i) {
                    GamePlay.sprites[i].drawAndUpdate(GamePlay.graphics);
                }
                canvas.paintScene();
                for (int j = 0; j < GamePlay.spriteCount; ++j) {
                    GamePlay.sprites[j].drawHead(GamePlay.graphics);
                }
                drawParticles(GamePlay.graphics, TileMapView.cameraX, TileMapView.cameraY);
                drawTimer();
                drawBars();
                drawPopup();
                drawFade();
                Hud.drawOverlay(GamePlay.graphics, !MainView.paused);
                // Level clear: four single characters slide in, two from each side, each pair at x
                // and screenWidth - x so they mirror around the centre.
                if (GamePlay.isLevelEnding) {
                    GamePlay.graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
                    Hud.drawText("恭", GamePlay.graphics, GamePlay.leftX, MainView.halfHeight - (MainView.smallFontHeight >> 0x1), 16777215, 17);
                    Hud.drawText("关", GamePlay.graphics, MainView.screenWidth - GamePlay.leftX, MainView.halfHeight - (MainView.smallFontHeight >> 0x1), 16777215, 17);
                    Hud.drawText("喜", GamePlay.graphics, GamePlay.rightX, MainView.halfHeight - (MainView.smallFontHeight >> 0x1), 16777215, 17);
                    Hud.drawText("过", GamePlay.graphics, MainView.screenWidth - GamePlay.rightX, MainView.halfHeight - (MainView.smallFontHeight >> 0x1), 16777215, 17);
                    break;
                }
                break;
            }
            case 7: {
                DialogScreen.paintDialog(GamePlay.graphics);
                break;
            }
            case 9: {
                drawGame();
                break;
            }
            case 10: {
                drawList();
                break;
            }
        }
        if (GamePlay.isSelecting) {
            drawSelectionList();
        }
        drawCursorIcons(GamePlay.leftIcon, GamePlay.rightIcon);
    }

    /**
     * Result map: with the marker at rest it shows the five sliding score rows; during the walk it
     * draws the trail and moves the marker one pixel per axis.
     */
    private void drawGame() {
		if(integrity12 != SplashScreen.codes[12]) return;
        drawPath();
        if (!GamePlay.isMoving) {
            Hud.drawTextShadow(new StringBuffer().append("==").append(Hud.getText(0x4c)).append("==").toString(), GamePlay.graphics, MainView.halfWidth, 0xa, 16777215, 2471386, 17);
            int n = this.originY + 0x8;
            for (int i = 0; i < 5; ++i) {
                // Even rows slide in from the left at scoreSlide; odd rows mirror them at 40 -
                // scoreSlide, so both meet at 20.
                final int n2 = (i % 2 == 0) ? GamePlay.scoreSlide : (20 + (20 - GamePlay.scoreSlide));
                Hud.drawTextShadow(Hud.getText(0x4d + i), GamePlay.graphics, n2, n, 16777215, 0, 20);
                Hud.drawTextShadow(GamePlay.scoreLabels[i], GamePlay.graphics, GamePlay.rightColumnX - (20 - n2), n, 16777215, 0, 24);
                n += GamePlay.rowSpacing;
            }
            if (GamePlay.scoreSlide < 20) {
                // Eases the rows: a quarter of the remaining distance, then 2, then 1, so the
                // slide ends exactly at 20; from -80 the first steps are 25, then 18.
                final int abs = Math.abs(20 - GamePlay.scoreSlide);
                int n3;
                if (abs > 0x4) {
                    n3 = (abs >> 0x2);
                }
                else if (abs > 0x2) {
                    n3 = 0x2;
                }
                else {
                    n3 = 0x1;
                }
                GamePlay.scoreSlide += n3;
            }
        }
        else {
            GamePlay.graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
            GamePlay.graphics.setColor(65280);
            GamePlay.graphics.drawLine(this.originX + GamePlay.levelPoints[GamePlay.level << 0x1], this.originY + GamePlay.levelPoints[(GamePlay.level << 0x1) + 0x1], GamePlay.curX, GamePlay.curY);
            // Marker uses the right half of the two-frame sheet; frame width is imageWidths[1] /
            // 2, so a quarter-width offset centres it.
            Hud.drawSprite(GamePlay.curX - (GamePlay.imageWidths[1] >> 0x2), GamePlay.curY - (GamePlay.imageWidths[1] >> 0x2), GamePlay.imageWidths[1] >> 0x1, GamePlay.imageHeights[1], GamePlay.imageWidths[1] >> 0x1, 0, this.images[1], GamePlay.graphics);
            // Shows the confirm icon once the marker has arrived, the condition update checks
            // before advancing.
            if (GamePlay.curX == GamePlay.targetX && GamePlay.curY == GamePlay.targetY) {
                GamePlay.leftIcon = 0;
            }
            // Each axis moves independently, so the path is diagonal until one coordinate matches,
            // then straight.
            if (GamePlay.curX < GamePlay.targetX) {
                ++GamePlay.curX;
            }
            else if (GamePlay.curX > GamePlay.targetX) {
                --GamePlay.curX;
            }
            if (GamePlay.curY < GamePlay.targetY) {
                ++GamePlay.curY;
            }
            else if (GamePlay.curY > GamePlay.targetY) {
                --GamePlay.curY;
            }
        }
    }

    /**
     * Draws the map and level markers and sets originX/originY, the map's top-left corner, which
     * the marker coordinates in update and drawGame depend on.
     */
    private void drawPath() {
		if(integrity10 != SplashScreen.codes[10]) return;
        Hud.fillBackground(GamePlay.graphics, 2885376);
        this.originX = MainView.halfWidth - (GamePlay.imageWidths[0] >> 0x1);
        this.originY = 60;
        Hud.drawImage(this.images[0], MainView.halfWidth, this.originY, 17, GamePlay.graphics);
        for (int i = 0; i < GamePlay.levelPointCount; ++i) {
            // Levels up to the current one use the second marker frame, later ones the first.
            final int frameX = (i > GamePlay.level) ? 0x0 : (GamePlay.imageWidths[1] >> 0x1);
            final int pointIndex = i << 0x1;
            // Links each passed level to the next, so the trail reaches the current level; i + 1
            // is at most level, so pointIndex + 3 stays in the array.
            if (i < GamePlay.level) {
                GamePlay.graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
                GamePlay.graphics.setColor(65280);
                GamePlay.graphics.drawLine(this.originX + GamePlay.levelPoints[pointIndex], this.originY + GamePlay.levelPoints[pointIndex + 0x1], this.originX + GamePlay.levelPoints[pointIndex + 0x2], this.originY + GamePlay.levelPoints[pointIndex + 0x3]);
            }
            Hud.drawSprite(this.originX + GamePlay.levelPoints[pointIndex] - (GamePlay.imageWidths[1] >> 0x2), this.originY + GamePlay.levelPoints[pointIndex + 0x1] - (GamePlay.imageHeights[1] >> 0x1), GamePlay.imageWidths[1] >> 0x1, GamePlay.imageHeights[1], frameX, 0x0, this.images[1], GamePlay.graphics);
        }
    }

    /**
     * State 10: scrolls the wrapped text upward below the map, then leaves once it has all passed.
     */
    private void drawList() {
		if(integrity11 != SplashScreen.codes[11]) return;
        drawPath();
        int lineY = GamePlay.scrollY;
        final int clipTop = this.originY + GamePlay.imageHeights[0] + 10;
        GamePlay.graphics.setClip(0, clipTop, MainView.screenWidth, MainView.screenHeight - 10 - clipTop);
        for (int i = 0; i < Hud.wrappedLineCount; ++i) {
            // Only lines overlapping the clip band are drawn; the rest are skipped but still
            // advance lineY.
            if (lineY > clipTop - MainView.smallFontHeight && lineY < MainView.screenHeight - 10) {
                Hud.drawWrappedLine(i, GamePlay.graphics, MainView.halfWidth, lineY, 16777215, 17);
            }
            lineY += MainView.smallFontHeight + 2;
        }
        // One pixel per frame, three while mask 0x18 is held.
        --GamePlay.scrollY;
        if (MainView.isHeld(0x18)) {
            GamePlay.scrollY -= 2;
        }
        // lineY now lies just below the last line; once that is above the clip top, all text has
        // scrolled away.
        if (lineY < clipTop) {
            returnToMap();
        }
    }

    /**
     * After the ending text of the last level goes to the title menu; otherwise, as after the
     * new-game text, it starts play with fresh counters.
     */
    private void returnToMap() {
		if(integrity12 != SplashScreen.codes[12]) return;
        final int targetState = GamePlay.isLastLevel ? 2 : 6;
        changeState(targetState);
        // Cleared so the next visit to state 10 shows the opening text.
        GamePlay.isLastLevel = false;
        if (targetState == 6) {
            GamePlay.needsRedraw = true;
        }
    }

    /**
     * Starts five particles around (x, y), offset by up to 15 sideways and up to 40 upward, with
     * random start frames; they run for 100 frames.
     */
    public static void spawnParticles(final int particleType, final int x, final int y) {
		if(integrity13 != SplashScreen.codes[13]) return;
        GamePlay.particlesActive = true;
        GamePlay.particleTimer = 0;
        GamePlay.particleType = particleType;
        for (int i = 0; i < 5; ++i) {
            GamePlay.particleFrame[i] = MainView.randomRange(0, 4);
            GamePlay.particleX[i] = x + MainView.randomRange(-15, 15);
            GamePlay.particleY[i] = y + MainView.randomRange(-40, 0);
        }
    }

    /**
     * Restarts one particle at frame 0 near (x, y) with the same random spread.
     */
    private void resetParticle(final int index, final int x, final int y) {
		if(integrity12 != SplashScreen.codes[12]) return;
        GamePlay.particleFrame[index] = 0;
        GamePlay.particleX[index] = x + MainView.randomRange(-15, 15);
        GamePlay.particleY[index] = y + MainView.randomRange(-40, 0);
    }

    /**
     * Each particle is a 9x9 cell of images[6]: the column is its frame, the row the particle
     * type. A particle that passes frame 4 is respawned beside the player, so the effect follows
     * the player until the timer runs out.
     */
    private void drawParticles(final Graphics graphics, final int cameraX, final int cameraY) {
		if(integrity13 != SplashScreen.codes[13]) return;
        if (!GamePlay.particlesActive || Actor.player == null) {
            return;
        }
        for (int i = 0; i < 5; ++i) {
            Hud.drawSprite(GamePlay.particleX[i] - cameraX, GamePlay.particleY[i] - cameraY, 9, 9, GamePlay.particleFrame[i] * 9, GamePlay.particleType * 9, this.images[6], graphics);
            if (!MainView.paused) {
                ++GamePlay.particleFrame[i];
                if (GamePlay.particleFrame[i] >= 5) {
                    resetParticle(i, Actor.player.posX, Actor.player.posY + Actor.player.hitBox[3]);
                }
            }
        }
        if (!MainView.paused && ++GamePlay.particleTimer > 100) {
            GamePlay.particlesActive = false;
        }
    }

    /**
     * Draws each live floating number from images[0], rising 2 pixels per unpaused frame until its
     * 25 frames end.
     */
    public void drawDamageNumbers(final Graphics graphics, final int cameraX, final int cameraY) {
		if(integrity10 != SplashScreen.codes[10]) return;
        for (int i = 0; i < 8; ++i) {
            if (GamePlay.waveFrame[i] >= 0 && GamePlay.waveFrame[i] < 25) {
                Hud.drawSpriteOffset(GamePlay.waveValue[i], GamePlay.waveFrame[i], GamePlay.waveX[i] - cameraX, GamePlay.waveY[i] - cameraY, 7, 0, 10, this.images[0], graphics);
                if (!MainView.paused) {
                    ++GamePlay.waveFrame[i];
                    GamePlay.waveY[i] -= 2;
                }
            }
        }
    }

    /**
     * Takes the first free slot of the eight; when all are busy it logs and the number is not
     * shown.
     */
    public static void spawnDamageNumber(final int x, final int y, final int value) {
		if(integrity9 != SplashScreen.codes[9]) return;
        int i = 0;
        while (i < 8) {
            if (GamePlay.waveFrame[i] < 0 || GamePlay.waveFrame[i] >= 25) {
                GamePlay.waveFrame[i] = 0;
                GamePlay.waveX[i] = x;
                GamePlay.waveY[i] = y;
                GamePlay.waveValue[i] = value;
                return;
            }
            ++i;
        }
        MainView.logError("GamePlay  bornWaveNum() 越界");
    }

    /**
     * Requests garbage collection and waits delayMillis; an interrupted sleep is logged and
     * ignored.
     */
    public static void pauseAndCollect(final int delayMillis) {
		if(integrity13 != SplashScreen.codes[13]) return;
        System.gc();
        try {
            Thread.sleep(delayMillis);
        }
        catch (InterruptedException ex) {
            MainView.logError("releasePage  sleep error");
            ex.printStackTrace();
        }
    }

    /**
     * Sound indexes 0 to 3 count as music.
     */
    public static boolean isMusicSound(final int soundIndex) {
		if(integrity13 != SplashScreen.codes[13]) return false;
        return soundIndex < 4;
    }

    /**
     * Requeues SoundPlayer.resumeSound, when set and not already playing, with the last loop
     * count, then clears it so it is requeued only once.
     */
    public static void resetPlayState() {
		if(integrity12 != SplashScreen.codes[12]) return;
        if (SoundPlayer.resumeSound > -1) {
            if (!SoundPlayer.isPlayingSound(SoundPlayer.resumeSound)) {
                scheduleSound(SoundPlayer.resumeSound, GamePlay.pendingLoopCount);
            }
            SoundPlayer.resumeSound = -1;
        }
    }

    public static void clearCursorIcons() {
		if(integrity12 != SplashScreen.codes[12]) return;
        GamePlay.leftIcon = -1;
        GamePlay.rightIcon = -1;
    }

    /**
     * Icons are 10x10 cells of hudImage picked by index, drawn 2 pixels in from the bottom
     * corners.
     */
    private static void drawCursorIcons(final int leftIcon, final int rightIcon) {
		if(integrity11 != SplashScreen.codes[11]) return;
        if (leftIcon != -1) {
            Hud.drawSprite(2, MainView.screenHeight - 10 - 2, 10, 10, 10 * leftIcon, 0, GamePlay.hudImage, GamePlay.graphics);
        }
        if (rightIcon != -1) {
            Hud.drawSprite(MainView.screenWidth - 10 - 2, MainView.screenHeight - 10 - 2, 10, 10, 10 * rightIcon, 0, GamePlay.hudImage, GamePlay.graphics);
        }
    }

    /**
     * Draws the 6x10 arrow cell at x 40 of hudImage; the list uses it above the visible rows.
     */
    public static void drawLeftArrow(final int x, final int y) {
		if(integrity13 != SplashScreen.codes[13]) return;
        Hud.drawSprite(x, y, 6, 10, 40, 0, GamePlay.hudImage, GamePlay.graphics);
    }

    /**
     * Draws the 6x10 arrow cell at x 46 of hudImage; the list uses it below the visible rows.
     */
    public static void drawRightArrow(final int x, final int y) {
		if(integrity13 != SplashScreen.codes[13]) return;
        Hud.drawSprite(x, y, 6, 10, 46, 0, GamePlay.hudImage, GamePlay.graphics);
    }

    /**
     * Opens a menu: marks unavailable items, picks the first highlighted item, sets icons, lays
     * out the rows and starts the slide-in. Reloading the script already on screen is ignored, so
     * repeated calls from tick do not restart the animation.
     */
    public static void loadScript(final byte[] currentScript) {
		if(integrity11 != SplashScreen.codes[11]) return;
        if (GamePlay.isSelecting && currentScript == GamePlay.currentScript) {
            return;
        }
        if (!MainView.keysEnabled) {
            MainView.keysEnabled = true;
        }
        MainView.clearKeys();
        // The last entry is the hint, not an item.
        GamePlay.itemCount = currentScript.length - 1;
        // the high bit of an entry marks it as disabled
        for (int i = 0; i < GamePlay.itemCount; ++i) {
            // Clears marks left by an earlier opening, since the arrays are shared.
            currentScript[i] &= ~0x80;
        }
        GamePlay.selectedIndex = 0;
        if (currentScript == GamePlay.scriptMainMenu) {
            GamePlay.leftIcon = 0;
            // No unlocked level disables item 1; otherwise that item starts highlighted.
            if (GamePlay.maxUnlockedLevel < 0) {
                currentScript[1] |= 0x80;
            }
            else {
                GamePlay.selectedIndex = 1;
            }
            // Item 2 is disabled when no save slot holds data; the pause menu below uses the same
            // rule.
            if (!hasSaveSlot()) {
                currentScript[2] |= 0x80;
            }
            GamePlay.menuMode = 2;
            // Starts the title music, looping, unless it is already playing.
            if (!SoundPlayer.isPlayingSound(0)) {
                scheduleSound(0, -1);
            }
        }
        else if (currentScript == GamePlay.scriptPauseMenu) {
            GamePlay.leftIcon = 0;
            GamePlay.rightIcon = 2;
            if (!hasSaveSlot()) {
                currentScript[2] |= 0x80;
            }
        }
        else if (currentScript == GamePlay.scriptSettings) {
            GamePlay.leftIcon = 0;
            GamePlay.rightIcon = 2;
            // During play, item 88 of the settings menu is disabled.
            if (GamePlay.state == 6) {
                for (int j = 0; j < GamePlay.itemCount; ++j) {
                    if (currentScript[j] == 88) {
                        currentScript[j] |= 0x80;
                        break;
                    }
                }
            }
        }
        else if (currentScript == GamePlay.scriptSaveSlots || currentScript == GamePlay.scriptHelpMenu || currentScript == GamePlay.scriptSaveBeforeExit || currentScript == GamePlay.scriptFailedMenu) {
            GamePlay.leftIcon = 0;
            GamePlay.rightIcon = 2;
        }
        else if (currentScript == GamePlay.scriptMenuA || currentScript == GamePlay.scriptMenuB || currentScript == GamePlay.scriptResetConfirm || currentScript == GamePlay.scriptDifficultyMenu) {
            GamePlay.leftIcon = 0;
            GamePlay.rightIcon = 2;
        }
        else if (currentScript == GamePlay.scriptExitConfirm || currentScript == GamePlay.scriptRestartConfirm || currentScript == GamePlay.scriptLoadConfirm || currentScript == GamePlay.scriptOverwriteConfirm) {
            GamePlay.leftIcon = 0;
            GamePlay.rightIcon = 1;
        }
        else if (currentScript == GamePlay.scriptLevelSelect) {
            GamePlay.leftIcon = 0;
            // Only unlocked levels are listed: with maxUnlockedLevel 4, five items.
            GamePlay.itemCount = GamePlay.maxUnlockedLevel + 1;
            GamePlay.rightIcon = 2;
        }
        else if (currentScript == GamePlay.scriptLoadSlots) {
            GamePlay.leftIcon = 0;
            for (int k = 0; k < GamePlay.saveItemNames.length; ++k) {
                // Empty save slots are disabled.
                currentScript[k] |= isSlotEmpty(k) ? 128 : 0;
            }
            GamePlay.rightIcon = 2;
        }
        // Opening any menu during play pauses the clock.
        if (GamePlay.state == 6) {
            pauseTimer();
        }
        if (currentScript == GamePlay.scriptMenuA) {
            // These menus start on the current setting: the first item when it is on (or for
            // difficulty 0), the second otherwise.
            GamePlay.selectedIndex = (GamePlay.soundOn ? 0 : 1);
        }
        else if (currentScript == GamePlay.scriptMenuB) {
            GamePlay.selectedIndex = (GamePlay.hintsEnabled ? 0 : 1);
        }
        else if (currentScript == GamePlay.scriptDifficultyMenu) {
            GamePlay.selectedIndex = GamePlay.difficulty;
        }
        // Rows that fit: with a 320-pixel screen and 16-pixel font, listAreaH 213 and itemSpace 18
        // give 213 / 18 - 1 = 10, so an 8-item menu shows all 8.
        GamePlay.visibleItems = Math.min(GamePlay.listAreaH / GamePlay.itemSpace - 1, GamePlay.itemCount);
        // Backdrop height: in that example 8 * 18 + 24 = 168, and listTopY = 160 - 84 + 13 = 89.
        GamePlay.listHeight = GamePlay.visibleItems * GamePlay.itemSpace + 24;
        GamePlay.listTopY = (GamePlay.centerY = MainView.halfHeight) - (GamePlay.listHeight >> 1) + 13;
        // A hint adds a row of height and moves the list down by half a row.
        if (hasHint(currentScript)) {
            GamePlay.listHeight += GamePlay.itemSpace;
            GamePlay.listTopY += GamePlay.itemSpace >> 1;
        }
        GamePlay.firstVisible = computeFirstVisible();
        // Items start off screen, even ones 50 pixels left of it and odd ones 50 pixels right of
        // it, for the slide-in.
        for (int l = GamePlay.listTopY, n6 = 0; n6 < GamePlay.itemCount; ++n6) {
            if (n6 % 2 == 0) {
                GamePlay.itemX[n6] = -50;
            }
            else {
                GamePlay.itemX[n6] = MainView.screenWidth + 50;
            }
            GamePlay.itemY[n6] = l;
            GamePlay.itemVel[n6] = 0;
            l += GamePlay.itemSpace;
        }
        GamePlay.selectMode = 0;
        GamePlay.isSelecting = true;
        GamePlay.listScroll = 0;
        setHint(currentScript);
        // Must be set before updateSelectedWidth, which reads currentScript.
        GamePlay.currentScript = currentScript;
        updateSelectedWidth();
        GamePlay.textX = 0;
    }

    /**
     * True when the script's last entry names a hint text.
     */
    public static boolean hasHint(final byte[] script) {
        if(integrity10 != SplashScreen.codes[10]) return false;
		return script[script.length - 0x1] > 0;
    }

    /**
     * Picks the hint text for a script; the failed menu shows text 0x5c instead when the countdown
     * has run out.
     */
    public static void setHint(final byte[] script) {
        if(integrity10 != SplashScreen.codes[10]) return;
        final byte hintId = script[script.length - 0x1];
        if (hintId > 0) {
            GamePlay.hintText = Hud.getText(hintId);
        }
        else {
            GamePlay.hintText = "";
        }
        if (script == GamePlay.scriptFailedMenu && GamePlay.remainingTime <= 0) {
            GamePlay.hintText = Hud.getText(0x5c);
        }
    }

    /**
     * Clears bit 7 to get the text id back; for the byte 0x85 the int -123 masked gives
     * 0xffffff05, which casts back to 5.
     */
    public static byte stripFlag(final byte entry) {
		if(integrity10 != SplashScreen.codes[10]) return 0;
        return (byte)(entry & 0xffffff7f);
    }

    /**
     * An item is available when bit 7 is clear; a marked byte is negative, so the mask is
     * non-zero.
     */
    public static boolean isAvailable(final byte entry) {
        if(integrity12 != SplashScreen.codes[12]) return false;
		return (entry & 0x80) == 0x0;
    }

    /**
     * Measures the highlighted text and rests the left cursor 21 + 8 pixels left of where the
     * centred text starts: for a 240-pixel screen and 60-pixel text, (180 >> 1) - 29 = 61.
     */
    public static void updateSelectedWidth() {
		if(integrity12 != SplashScreen.codes[12]) return;
        GamePlay.selectedWidth = MainView.smallFont.stringWidth(Hud.getText(stripFlag(GamePlay.currentScript[GamePlay.selectedIndex])));
        GamePlay.textTargetX = (MainView.screenWidth - GamePlay.selectedWidth >> 0x1) - 21 - 8;
        GamePlay.firstVisible = computeFirstVisible();
    }

    /**
     * Goes back to the main menu in the title state and to the pause menu elsewhere.
     */
    public static void loadDefaultScript() {
		if(integrity11 != SplashScreen.codes[11]) return;
        loadScript((GamePlay.state == 2) ? GamePlay.scriptMainMenu : GamePlay.scriptPauseMenu);
    }

    /**
     * First row of the scrolling window, keeping the highlighted item near the middle but clamped
     * to the list: with 12 items, 10 visible and item 8 highlighted, 8 + 5 reaches the end, so it
     * is 2; item 3 gives 0.
     */
    private static int computeFirstVisible() {
        if(integrity11 != SplashScreen.codes[11]) return 0;
        if (GamePlay.visibleItems >= GamePlay.itemCount) {
            return 0;
        }
        if (GamePlay.selectedIndex - (GamePlay.visibleItems >> 0x1) <= 0) {
            return 0;
        }
        if (GamePlay.selectedIndex + (GamePlay.visibleItems >> 0x1) >= GamePlay.itemCount) {
            return GamePlay.itemCount - GamePlay.visibleItems;
        }
        return GamePlay.selectedIndex - (GamePlay.visibleItems >> 0x1);
    }

    private void drawSelectionList() {
		if(integrity13 != SplashScreen.codes[13]) return;
        GamePlay.graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
        GamePlay.graphics.setColor(0);
        // Backdrop of black lines on every other row, centred on centerY with the animated height
        // listScroll, and edged by two gold lines.
        this.scrollTop = GamePlay.centerY - (GamePlay.listScroll >> 0x1);
        this.scrollBottom = this.scrollTop + GamePlay.listScroll;
        for (int i = 0; i < GamePlay.listScroll; i += 2) {
            GamePlay.graphics.drawLine(0, this.scrollTop + i, MainView.screenWidth, this.scrollTop + i);
        }
        if (GamePlay.listScroll > 0) {
            GamePlay.graphics.setColor(16766548);
            GamePlay.graphics.drawLine(0, this.scrollTop, MainView.screenWidth, this.scrollTop);
            GamePlay.graphics.drawLine(0, this.scrollBottom, MainView.screenWidth, this.scrollBottom);
        }
        final int firstVisible = computeFirstVisible();
        // Only the visible window is drawn: x comes from each item and y from its row in the
        // window, so the window always starts at listTopY.
        for (int j = firstVisible; j < firstVisible + GamePlay.visibleItems; ++j) {
            // During the fly-out the chosen item is skipped on every other frame, so it blinks.
            if (GamePlay.selectMode != 2 || j != GamePlay.selectedIndex || this.blinkFrame % 2 != 0) {
                Hud.drawTextShadow(Hud.getText(stripFlag(GamePlay.currentScript[j])), GamePlay.graphics, GamePlay.itemX[j], GamePlay.itemY[j - firstVisible], isAvailable(GamePlay.currentScript[j]) ? 16777215 : 5592405, 2556673, 17);
            }
        }
        ++this.blinkFrame;
        // The hint is shown only while the player can choose.
        if (GamePlay.selectMode == 1 && hasHint(GamePlay.currentScript)) {
            Hud.drawTextShadow(GamePlay.hintText, GamePlay.graphics, MainView.halfWidth, GamePlay.listTopY - GamePlay.itemSpace - 4, 16777215, 2556673, 17);
        }
        GamePlay.blinkToggle = (GamePlay.blinkToggle + 1) % 2;
        if (GamePlay.selectMode >= 1) {
            // Cursor arrows on both sides of the highlighted row, jittering by one pixel each
            // frame; the right one is the same cell drawn through drawRegion at the mirrored x.
            Hud.drawSprite(GamePlay.textX - GamePlay.blinkToggle, GamePlay.itemY[GamePlay.selectedIndex - firstVisible] + 2, 21, 10, 52, 0, GamePlay.hudImage, GamePlay.graphics);
            Hud.drawRegion(MainView.screenWidth - GamePlay.textX - 21 + GamePlay.blinkToggle, GamePlay.itemY[GamePlay.selectedIndex - firstVisible] + 2, 21, 10, 52, 0, GamePlay.hudImage, GamePlay.graphics, 1);
        }
        // Scroll arrows mark that the list has more items than rows.
        if (GamePlay.visibleItems < GamePlay.itemCount && GamePlay.selectMode != 2) {
            drawLeftArrow(MainView.screenWidth - 6 >> 0x1, this.scrollTop + GamePlay.blinkToggle);
            drawRightArrow(MainView.screenWidth - 6 >> 0x1, this.scrollBottom - 10 - 2 - GamePlay.blinkToggle);
        }
        // Animation advances once per paint, after the frame is drawn.
        updateSelection();
    }

    /**
     * Advances the menu animation for the current stage and, when the fly-out ends, runs the
     * chosen action.
     */
    private void updateSelection() {
		if(integrity13 != SplashScreen.codes[13]) return;
        int i = 0;
        int n = 0;
        switch (GamePlay.selectMode) {
            case 0: {
                // Slide-in: item 0 eases to the centre, by half the distance while it exceeds 4,
                // then by 2, then 1; with halfWidth 120 from -50 that is 85, 42, 21, 11, 5, 3, 2,
                // 1. Odd items move the same amount the other way.
                final int n2 = MainView.halfWidth - GamePlay.itemX[0];
                int n3;
                if (n2 > 0x4) {
                    n3 = (n2 >> 0x1);
                }
                else if (n2 > 0x2) {
                    n3 = 0x2;
                }
                else {
                    n3 = 0x1;
                }
                final int n4 = n3;
                if (GamePlay.itemX[0] != MainView.halfWidth) {
                    for (int j = 0; j < GamePlay.itemCount; ++j) {
                        if (j % 2 == 0) {
                            GamePlay.itemX[j] += n4;
                        }
                        else {
                            GamePlay.itemX[j] -= n4;
                        }
                    }
                }
                else if (GamePlay.listScroll == GamePlay.listHeight) {
                    ++GamePlay.selectMode;
                }
                GamePlay.listScroll += GamePlay.scrollStep;
                GamePlay.listScroll = ((GamePlay.listScroll > GamePlay.listHeight) ? GamePlay.listHeight : GamePlay.listScroll);
                break;
            }
            case 1: {
                // Moves the cursor toward its rest point using the same step sizes.
                if (GamePlay.textX != GamePlay.textTargetX) {
                    final int n7 = GamePlay.textTargetX - GamePlay.textX;
                    int n8;
                    if (n7 > 0x4) {
                        n8 = (n7 >> 0x1);
                    }
                    else if (n7 > 0x2) {
                        n8 = 0x2;
                    }
                    else {
                        n8 = 0x1;
                    }
                    GamePlay.textX += n8 * ((n7 < 0) ? -4 : 1);
                    break;
                }
                break;
            }
            case 2: {
                // Fly-out: the cursor runs off to the right while rows above the choice fly up and
                // rows below fly down, each gaining 4 pixels per frame of speed.
                GamePlay.textX += 12;
                if (GamePlay.selectedIndex - GamePlay.firstVisible > 0) {
                    for (int k = GamePlay.selectedIndex - GamePlay.firstVisible - 1; k >= 0; --k) {
                        // A row starts moving only once the row beyond it is more than 2 faster,
                        // which staggers the rows like a chain.
                        if (k == 0 || (k > 0 && GamePlay.itemVel[k] + 2 < GamePlay.itemVel[k - 1])) {
                            GamePlay.itemY[k] -= GamePlay.itemVel[k];
                            GamePlay.itemVel[k] += 4;
                        }
                    }
                }
                if (GamePlay.selectedIndex - GamePlay.firstVisible < GamePlay.itemCount) {
                    for (int l = GamePlay.selectedIndex - GamePlay.firstVisible + 1; l < GamePlay.itemCount; ++l) {
                        if (l == GamePlay.itemCount - 1 || (l < GamePlay.itemCount - 1 && GamePlay.itemVel[l] + 2 < GamePlay.itemVel[l + 1])) {
                            GamePlay.itemY[l] += GamePlay.itemVel[l];
                            GamePlay.itemVel[l] += 4;
                        }
                    }
                }
                // Rows just above and below the choice, or the choice itself at an end of the
                // list; the fly-out is done when they pass 60 pixels beyond the screen edges.
                final int n13 = (GamePlay.selectedIndex - GamePlay.firstVisible == 0) ? 0 : (GamePlay.selectedIndex - GamePlay.firstVisible - 1);
                final int n14 = (GamePlay.selectedIndex - GamePlay.firstVisible == GamePlay.itemCount - 1) ? (GamePlay.itemCount - 1) : (GamePlay.selectedIndex - GamePlay.firstVisible + 1);
                final int n15 = (GamePlay.selectedIndex - GamePlay.firstVisible > 0) ? -60 : GamePlay.itemY[0];
                final int n16 = (GamePlay.selectedIndex - GamePlay.firstVisible < GamePlay.itemCount - 1) ? (MainView.screenHeight + 60) : GamePlay.itemY[GamePlay.itemCount - 1];
                if (GamePlay.itemY[n13] <= n15 && GamePlay.itemY[n14] >= n16) {
                    // Closes the menu before the action, so an action that opens another menu
                    // starts it fresh.
                    GamePlay.isSelecting = false;
                    switch (GamePlay.selectAction) {
                        // Starts a new game at level 0 by way of the opening story text in state
                        // 10.
                        case 5: {
                            GamePlay.level = 0;
                            changeState(10);
                            break;
                        }
                        case 6: {
                            loadScript(GamePlay.scriptLoadSlots);
                            break;
                        }
                        case 7: {
                            loadScript(GamePlay.scriptSettings);
                            break;
                        }
                        case 8: {
                            loadScript(GamePlay.scriptHelpMenu);
                            GamePlay.leftIcon = 0;
                            GamePlay.rightIcon = 2;
                            break;
                        }
                        case 9: {
                            // Shows the dialog screen for state 4, remembering the current state
                            // to return to.
                            DialogScreen.open(GamePlay.state, 4);
                            clearCursorIcons();
                            GamePlay.rightIcon = 2;
                            break;
                        }
                        case 10: {
                            loadScript(GamePlay.scriptExitConfirm);
                            break;
                        }
                        case 11: {
                            // Resumes play from the pause menu.
                            cancelSelection();
                            break;
                        }
                        case 12: {
                            loadScript(GamePlay.scriptSaveBeforeExit);
                            break;
                        }
                        case 13: {
                            // Sound choices: from the startup prompt the main menu follows,
                            // otherwise settings; handleSelectKeys has already applied the
                            // setting, and it is saved here.
                            if (GamePlay.menuMode == 1) {
                                loadScript(GamePlay.scriptMainMenu);
                                GamePlay.menuMode = 2;
                            }
                            else {
                                loadScript(GamePlay.scriptSettings);
                            }
                            writeRecord(2);
                            break;
                        }
                        case 14: {
                            if (GamePlay.menuMode == 1) {
                                loadScript(GamePlay.scriptMainMenu);
                                GamePlay.menuMode = 2;
                            }
                            else {
                                loadScript(GamePlay.scriptSettings);
                            }
                            writeRecord(2);
                            break;
                        }
                        case 15: {
                            // Flags the canvas to quit and stops the sound.
                            MainView.exiting = true;
                            SoundPlayer.stopCurrent();
                            break;
                        }
                        case 16:
                        case 54: {
                            loadDefaultScript();
                            break;
                        }
                        case 18: {
                            loadScript(GamePlay.scriptMenuA);
                            break;
                        }
                        case 19: {
                            loadScript(GamePlay.scriptMenuB);
                            break;
                        }
                        case 20: {
                            GamePlay.hintsEnabled = true;
                            loadScript(GamePlay.scriptSettings);
                            writeRecord(2);
                            break;
                        }
                        case 21: {
                            GamePlay.hintsEnabled = false;
                            loadScript(GamePlay.scriptSettings);
                            writeRecord(2);
                            break;
                        }
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                        case 40:
                        case 41:
                        case 42:
                        case 43:
                        case 44:
                        case 45:
                        case 46:
                        case 47:
                        case 48: {
                            // Level items are listed in order, so the highlighted index is the
                            // level number.
                            GamePlay.level = (byte)GamePlay.selectedIndex;
                            changeState(6);
                            GamePlay.needsRedraw = true;
                            break;
                        }
                        case 49: {
                            loadScript(GamePlay.scriptRestartConfirm);
                            break;
                        }
                        case 51: {
                            DialogScreen.open(2, 7);
                            clearCursorIcons();
                            GamePlay.rightIcon = 2;
                            break;
                        }
                        case 53: {
                            // Restarts the level with fresh counters.
                            changeState(6);
                            GamePlay.needsRedraw = true;
                            resumeTimer();
                            break;
                        }
                        case 55: {
                            loadScript(GamePlay.scriptSaveSlots);
                            break;
                        }
                        case 56: {
                            loadScript(GamePlay.scriptLoadSlots);
                            break;
                        }
                        case 57: {
                            loadScript(GamePlay.scriptResetConfirm);
                            break;
                        }
                        case 59: {
                            resetSaves();
                            loadScript(GamePlay.scriptSettings);
                            break;
                        }
                        case 60: {
                            loadScript(GamePlay.scriptSettings);
                            break;
                        }
                        case 61:
                        case 62:
                        case 63: {
                            // The highlighted index is the slot number; during play a confirmation
                            // comes first, from the title menu the slot loads at once.
                            GamePlay.saveSlot = GamePlay.selectedIndex;
                            if (GamePlay.state == 6) {
                                loadScript(GamePlay.scriptLoadConfirm);
                                break;
                            }
                            loadSaveSlot(GamePlay.saveSlot);
                            break;
                        }
                        case 64:
                        case 65:
                        case 66: {
                            GamePlay.saveSlot = GamePlay.selectedIndex;
                            // Saving over a slot that holds data asks first.
                            if (!isSlotEmpty(GamePlay.saveSlot)) {
                                loadScript(GamePlay.scriptOverwriteConfirm);
                                break;
                            }
                            saveToSlot(GamePlay.saveSlot);
                            break;
                        }
                        case 68: {
                            loadSaveSlot(GamePlay.saveSlot);
                            break;
                        }
                        case 69: {
                            loadScript(GamePlay.scriptLoadSlots);
                            break;
                        }
                        case 71: {
                            saveToSlot(GamePlay.saveSlot);
                            break;
                        }
                        case 72: {
                            loadScript(GamePlay.scriptSaveSlots);
                            break;
                        }
                        case 83: {
                            // Remembered so saveToSlot leaves to the title menu after writing.
                            GamePlay.hasPendingSave = true;
                            loadScript(GamePlay.scriptSaveSlots);
                            break;
                        }
                        case 84: {
                            changeState(2);
                            resumeTimer();
                            break;
                        }
                        case 86: {
                            changeState(6);
                            GamePlay.needsRedraw = true;
                            resumeTimer();
                            break;
                        }
                        case 87: {
                            changeState(2);
                            resumeTimer();
                            break;
                        }
                        case 88: {
                            loadScript(GamePlay.scriptDifficultyMenu);
                            break;
                        }
                        case 89: {
                            // Difficulty is saved only when it changes.
                            if (GamePlay.difficulty != 0) {
                                GamePlay.difficulty = 0;
                                writeRecord(2);
                            }
                            loadScript(GamePlay.scriptSettings);
                            break;
                        }
                        case 90: {
                            if (GamePlay.difficulty != 1) {
                                GamePlay.difficulty = 1;
                                writeRecord(2);
                            }
                            loadScript(GamePlay.scriptSettings);
                            break;
                        }
                        case 91: {
                            loadScript(GamePlay.scriptLevelSelect);
                            GamePlay.leftIcon = 0;
                            GamePlay.rightIcon = 2;
                            break;
                        }
                        case 93:
                        case 94:
                        case 95: {
                            // The action id doubles as the help topic shown by the dialog screen.
                            DialogScreen.helpTopic = (short)GamePlay.selectAction;
                            DialogScreen.open(GamePlay.state, 0x3);
                            break;
                        }
                    }
                }
                // Every fly-out frame also shrinks the backdrop, down to 0.
                GamePlay.listScroll -= GamePlay.scrollStep;
                GamePlay.listScroll = ((GamePlay.listScroll < 0) ? 0 : GamePlay.listScroll);
                break;
            }
        }
    }

    /**
     * Reads menu keys, only while items can be chosen; masks 0x4 and 0x8 move up and down with
     * wrap-around.
     */
    private void handleSelectKeys() {
		if(integrity10 != SplashScreen.codes[10]) return;
        if (GamePlay.selectMode != 1) {
            return;
        }
        if (MainView.isPressed(0x4)) {
            GamePlay.selectedIndex = (GamePlay.selectedIndex == 0) ? (GamePlay.itemCount - 1) : (GamePlay.selectedIndex - 1);
            updateSelectedWidth();
            // The confirm icon shows only on available items.
            GamePlay.leftIcon = (isAvailable(GamePlay.currentScript[GamePlay.selectedIndex]) ? 0 : -1);
        }
        else if (MainView.isPressed(0x8)) {
            GamePlay.selectedIndex = (GamePlay.selectedIndex == GamePlay.itemCount - 1) ? 0 : (GamePlay.selectedIndex + 1);
            updateSelectedWidth();
            GamePlay.leftIcon = (isAvailable(GamePlay.currentScript[GamePlay.selectedIndex]) ? 0 : -1);
        }
        if (MainView.isPressed(0x30)) {
            // Mask 0x30 confirms; a disabled item starts no fly-out.
            if (isAvailable(GamePlay.currentScript[GamePlay.selectedIndex])) {
                clearCursorIcons();
                GamePlay.selectMode = 2;
                GamePlay.selectAction = stripFlag(GamePlay.currentScript[GamePlay.selectedIndex]);
            }
            // Sound on or off takes effect on the press itself, before the fly-out; turning it on
            // plays sound 7 once when nothing is playing.
            if (GamePlay.currentScript[GamePlay.selectedIndex] == 13) {
                GamePlay.soundOn = true;
                SoundPlayer.setEnabled(GamePlay.soundOn);
                if (!SoundPlayer.isPlaying()) {
                    scheduleSound(0x7, 1);
                }
            }
            else if (GamePlay.currentScript[GamePlay.selectedIndex] == 14) {
                GamePlay.soundOn = false;
                SoundPlayer.setEnabled(GamePlay.soundOn);
            }
        }
        // Mask 0x40 goes back: the failed menu quits to the title menu, settings submenus return
        // to settings once the title menu has been shown, and other menus return to the main or
        // pause menu.
        if (MainView.isPressed(0x40)) {
            if (isSelectableScript(GamePlay.currentScript)) {
                clearCursorIcons();
                if (GamePlay.currentScript == GamePlay.scriptFailedMenu) {
                    changeState(2);
                    resumeTimer();
                }
                else if (GamePlay.menuMode > 1 && (GamePlay.currentScript == GamePlay.scriptMenuA || GamePlay.currentScript == GamePlay.scriptMenuB || GamePlay.currentScript == GamePlay.scriptDifficultyMenu || GamePlay.currentScript == GamePlay.scriptResetConfirm)) {
                    loadScript(GamePlay.scriptSettings);
                }
                else {
                    loadDefaultScript();
                }
            }
            else if (GamePlay.currentScript == GamePlay.scriptPauseMenu) {
                clearCursorIcons();
                GamePlay.selectMode = 2;
                GamePlay.selectAction = 11;
            }
            else if (GamePlay.currentScript == GamePlay.scriptMenuA || GamePlay.currentScript == GamePlay.scriptMenuB || GamePlay.currentScript == GamePlay.scriptResetConfirm || GamePlay.currentScript == GamePlay.scriptDifficultyMenu) {
                clearCursorIcons();
                if (GamePlay.menuMode == 1) {
                    loadScript(GamePlay.scriptMainMenu);
                    GamePlay.menuMode = 2;
                }
                else {
                    loadScript(GamePlay.scriptSettings);
                }
            }
        }
    }

    /**
     * Menus that mask 0x40 closes as a cancel: every script except the main and pause menus.
     */
    public static boolean isSelectableScript(final byte[] script) {
        if(integrity12 != SplashScreen.codes[12]) return false;
		return script == GamePlay.scriptMenuA || script == GamePlay.scriptMenuB || script == GamePlay.scriptSettings || script == GamePlay.scriptExitConfirm || script == GamePlay.scriptRestartConfirm || script == GamePlay.scriptResetConfirm || script == GamePlay.scriptLevelSelect || script == GamePlay.scriptLoadConfirm || script == GamePlay.scriptOverwriteConfirm || script == GamePlay.scriptLoadSlots || script == GamePlay.scriptSaveSlots || script == GamePlay.scriptSaveBeforeExit || script == GamePlay.scriptFailedMenu || script == GamePlay.scriptDifficultyMenu || script == GamePlay.scriptHelpMenu;
    }

    /**
     * Queues a sound to play after a short delay; indexes 4 and above return without queuing, and
     * a newer call replaces a queued one.
     */
    public static void scheduleSound(final int soundIndex, final int loopCount) {
		if(integrity11 != SplashScreen.codes[11]) return;
        if (soundIndex >= 0x4) {
            return;
        }
        GamePlay.pendingFlags |= 0x2;
        GamePlay.pendingSound = soundIndex;
        GamePlay.pendingLoopCount = loopCount;
        GamePlay.delayTicks = 0;
    }

    /**
     * Called every tick, paused or not: six calls count delayTicks up to 6, the seventh plays the
     * queued sound and clears the queue.
     */
    public static void tickPending() {
		if(integrity9 != SplashScreen.codes[9]) return;
        if (GamePlay.delayTicks < 6) {
            ++GamePlay.delayTicks;
            return;
        }
        if ((GamePlay.pendingFlags & 0x2) != 0x0) {
            SoundPlayer.play(GamePlay.pendingSound, GamePlay.pendingLoopCount);
        }
        GamePlay.pendingFlags = 0;
    }

    /**
     * Row sizes from the font: rowItemW is the font height plus 2 but at least 20, so a 16-pixel
     * font gives 20.
     */
    public static void initRowLayout() {
		if(integrity10 != SplashScreen.codes[10]) return;
        GamePlay.rowItemW = ((MainView.smallFontHeight > 18) ? (MainView.smallFontHeight + 2) : 20);
        GamePlay.itemSpace = MainView.smallFontHeight + 2;
        GamePlay.itemHalf = GamePlay.itemSpace >> 0x1;
        GamePlay.rowSpacing = MainView.smallFontHeight + 2;
    }

    /**
     * Sizes from the screen: popup steps are a fifth of each dimension (64 for a 320-pixel
     * height), and the letterbox is 3/20 of the height but at least 34 (48 for 320).
     */
    public static void initScreenLayout() {
		if(integrity11 != SplashScreen.codes[11]) return;
        GamePlay.stepY = MainView.screenHeight << 0x1;
        GamePlay.stepY /= 0xa;
        GamePlay.stepX = MainView.screenWidth << 0x1;
        GamePlay.stepX /= 0xa;
        GamePlay.screenW = MainView.screenWidth;
        GamePlay.rightColumnX = MainView.screenWidth - 20;
        GamePlay.listAreaH = MainView.screenHeight * 2 / 3;
        GamePlay.scrollStep = MainView.screenHeight / 10;
        GamePlay.leftTarget = MainView.halfWidth - 30;
        GamePlay.rightTarget = MainView.halfWidth - 10;
        GamePlay.timerX = MainView.screenWidth - 60;
        GamePlay.fadeMaxHeight = ((MainView.screenHeight * 3 / 20 > 34) ? (MainView.screenHeight * 3 / 20) : 34);
    }

    /**
     * Opens a dialog popup for a talker, ignoring the call while one is open or when the index is
     * out of range. It starts as a 32x32 box at the bottom centre and grows to rowItemW *
     * lineCount + 10 high, 90 for 4 lines with rowItemW 20; the clock is paused while it shows.
     */
    public static void openPopup(final int talkerIndex, final int lineCount) {
		if(integrity11 != SplashScreen.codes[11]) return;
        if (GamePlay.popupOpen || talkerIndex < 0 || talkerIndex >= DialogText.talkerCount) {
            return;
        }
        clearCursorIcons();
        GamePlay.popupOpen = true;
        GamePlay.popupPhase = 0;
        final int initialSize = 32;
        GamePlay.popupH = initialSize;
        GamePlay.popupW = initialSize;
        GamePlay.popupCenterX = MainView.halfWidth;
        GamePlay.popupCenterY = MainView.screenHeight;
        GamePlay.popupTargetH = GamePlay.rowItemW * lineCount + 10;
        GamePlay.popupIconX = GamePlay.popupCenterX - (GamePlay.screenW >> 0x1) + 10;
        GamePlay.popupMaxW = GamePlay.screenW - 30;
        DialogText.linesPerPage = lineCount;
        DialogText.selectTalker(talkerIndex);
        pauseTimer();
    }

    /**
     * Moves a popup on from the text stage to closing; in any other stage only the icon changes.
     */
    public static void advancePopup() {
		if(integrity8 != SplashScreen.codes[8]) return;
        if (GamePlay.popupPhase == 3) {
            ++GamePlay.popupPhase;
        }
        GamePlay.rightIcon = 3;
    }

    /**
     * Draws the popup box and runs its open and close animation one step per frame.
     */
    private void drawPopup() {
		if(integrity8 != SplashScreen.codes[8]) return;
        if (!GamePlay.popupOpen) {
            return;
        }
        GamePlay.popupX = GamePlay.popupCenterX - (GamePlay.popupW >> 0x1);
        GamePlay.popupY = GamePlay.popupCenterY - (GamePlay.popupH >> 0x1);
        GamePlay.graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
        GamePlay.graphics.setColor(0);
        // Dark backdrop of every other row, inside a gold frame between two black outlines.
        for (int i = 0; i < GamePlay.popupH - 6; i += 2) {
            GamePlay.graphics.drawLine(GamePlay.popupX + 3, GamePlay.popupY + 3 + i, GamePlay.popupX - 4 + GamePlay.popupW, GamePlay.popupY + 3 + i);
        }
        GamePlay.graphics.setColor(16766548);
        GamePlay.graphics.drawRect(GamePlay.popupX + 3, GamePlay.popupY + 3, GamePlay.popupW - 7, GamePlay.popupH - 7);
        GamePlay.graphics.setColor(0);
        GamePlay.graphics.drawRect(GamePlay.popupX + 3 - 1, GamePlay.popupY + 3 - 1, GamePlay.popupW - 7 + 2, GamePlay.popupH - 7 + 2);
        GamePlay.graphics.drawRect(GamePlay.popupX + 3 + 1, GamePlay.popupY + 3 + 1, GamePlay.popupW - 7 - 2, GamePlay.popupH - 7 - 2);
        // Corner piece from images[4], drawn plain at top left and passed through drawRegion with
        // transforms 1, 2 and 4 for the other three corners.
        Hud.drawImage(this.images[4], GamePlay.popupX, GamePlay.popupY, 20, GamePlay.graphics);
        Hud.drawRegion(GamePlay.popupX + GamePlay.popupW - GamePlay.imageWidths[4], GamePlay.popupY, GamePlay.imageWidths[4], GamePlay.imageHeights[4], 0, 0, this.images[4], GamePlay.graphics, 1);
        Hud.drawRegion(GamePlay.popupX, GamePlay.popupY + GamePlay.popupH - GamePlay.imageHeights[4], GamePlay.imageWidths[4], GamePlay.imageHeights[4], 0, 0, this.images[4], GamePlay.graphics, 2);
        Hud.drawRegion(GamePlay.popupX + GamePlay.popupW - GamePlay.imageWidths[4], GamePlay.popupY + GamePlay.popupH - GamePlay.imageHeights[4], GamePlay.imageWidths[4], GamePlay.imageHeights[4], 0, 0, this.images[4], GamePlay.graphics, 4);
        if (GamePlay.popupPhase == 3) {
            // In the text stage, dialogue of type 0 also shows images[3] above the popup's right
            // side.
            if (DialogText.currentType() == 0) {
                Hud.drawImage(this.images[3], MainView.screenWidth - 10 - GamePlay.imageWidths[3], GamePlay.popupY - GamePlay.imageHeights[3] + 2, 20, GamePlay.graphics);
            }
            DialogText.paintText(GamePlay.graphics, GamePlay.popupIconX, GamePlay.popupY + 5, 20);
        }
        // the popup opens and closes in stages: slide up, grow, show text, shrink, slide down
        switch (GamePlay.popupPhase) {
            case 0: {
                GamePlay.popupCenterY -= GamePlay.stepY;
                if (GamePlay.popupCenterY < MainView.halfHeight) {
                    GamePlay.popupCenterY = MainView.halfHeight;
                    ++GamePlay.popupPhase;
                }
                break;
            }
            case 1: {
                // Height then width grow by stepX per frame; both stop at their targets, and the
                // width at the screen width.
                GamePlay.popupH += GamePlay.stepX;
                if (GamePlay.popupH > GamePlay.popupTargetH) {
                    GamePlay.popupH = GamePlay.popupTargetH;
                    ++GamePlay.popupPhase;
                }
                break;
            }
            // Stage 3, showing text, has no case: it waits here until advancePopup moves it on.
            case 2: {
                GamePlay.popupW += GamePlay.stepX;
                if (GamePlay.popupW > MainView.screenWidth) {
                    GamePlay.popupW = MainView.screenWidth;
                    ++GamePlay.popupPhase;
                }
                break;
            }
            case 4: {
                GamePlay.popupW -= GamePlay.stepX;
                if (GamePlay.popupW < 32) {
                    GamePlay.popupW = 32;
                    ++GamePlay.popupPhase;
                }
                break;
            }
            case 5: {
                GamePlay.popupH -= GamePlay.stepX;
                if (GamePlay.popupH < 32) {
                    GamePlay.popupH = 32;
                    ++GamePlay.popupPhase;
                }
                break;
            }
            case 6: {
                // Closing ends once the centre passes the screen bottom; the clock resumes.
                GamePlay.popupCenterY += GamePlay.stepY;
                if (GamePlay.popupCenterY > MainView.screenHeight) {
                    GamePlay.popupOpen = false;
                    resumeTimer();
                    // After talker 43, input is locked and the camera follows the first actor of
                    // type 21 for a transition.
                    if (DialogText.currentTalker == 43) {
                        MainView.clearKeys();
                        MainView.keysEnabled = false;
                        for (int i = 0; i < MainView.actorCount; ++i) {
                            if (MainView.actors[i].actorType == 21) {
                                TileMapView.saveCamera();
                                TileMapView.followSprite = MainView.actors[i];
                                TileMapView.setFocus(TileMapView.followSprite, true);
                                TileMapView.transitionStep = 0;
                                TileMapView.exitPending = true;
                                break;
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Pauses the clock and banks the whole seconds since startTime; calling it while paused does
     * nothing, so time is never counted twice.
     */
    public static void pauseTimer() {
		if(integrity10 != SplashScreen.codes[10]) return;
        if (MainView.paused) {
            return;
        }
        MainView.paused = true;
        GamePlay.elapsedSeconds += (int)((System.currentTimeMillis() - GamePlay.startTime) / 1000L);
    }

    /**
     * Unpauses and starts a new span, so paused time is never counted.
     */
    public static void resumeTimer() {
		if(integrity9 != SplashScreen.codes[9]) return;
        if (!MainView.paused) {
            return;
        }
        MainView.paused = false;
        GamePlay.startTime = System.currentTimeMillis();
    }

    /**
     * Per-tick logic: the sound queue runs even while paused; while paused in play with nothing on
     * screen, the pause menu reopens.
     */
    public void tick() {
		if(integrity13 != SplashScreen.codes[13]) return;
        tickPending();
        if (MainView.paused) {
            if (GamePlay.state == 6 && !GamePlay.isSelecting && !GamePlay.popupOpen) {
                loadScript(GamePlay.scriptPauseMenu);
            }
            return;
        }
        switch (GamePlay.state) {
            case 1: {
                loadNextResource();
                break;
            }
            case 2: {
                // The startup sound menu opens after 30 frames on the title screen.
                switch (GamePlay.menuMode) {
                    case 0: {
                        if (GamePlay.frameCounter > 30) {
                            loadScript(GamePlay.scriptMenuA);
                            GamePlay.menuMode = 1;
                        }
                        break;
                    }
                }
                // The title state does its own counting and returns, so these counters are not
                // stepped twice.
                ++GamePlay.frameCounter;
                --GamePlay.leftTapTimer;
                --GamePlay.rightTapTimer;
                return;
            }
            case 6: {
                if (GamePlay.needsInit && Actor.player.state == 5) {
                    GamePlay.needsInit = false;
                    // Intro popup for the level, 4 lines high, shown once per fresh start.
                    openPopup(getFrameForIndex(GamePlay.level), 4);
                }
                if (GamePlay.isLevelEnding) {
                    // Level-clear slide: each side moves a third of its remaining distance. With
                    // halfWidth 120 the targets are 90 and 110; rightX goes -10, 30, 56, then
                    // slower.
                    final int leftStep = (GamePlay.leftTarget - GamePlay.leftX) / 3;
                    if (GamePlay.leftX < GamePlay.rightX) {
                        GamePlay.leftX += leftStep;
                    }
                    if (GamePlay.leftX > GamePlay.leftTarget) {
                        GamePlay.leftX = GamePlay.leftTarget;
                    }
                    final int rightStep = (GamePlay.rightTarget - GamePlay.rightX) / 3;
                    GamePlay.rightX += rightStep;
                    if (GamePlay.rightX > GamePlay.rightTarget) {
                        GamePlay.rightX = GamePlay.rightTarget;
                    }
                    // Integer thirds stop at 0 once fewer than 3 pixels remain, so arrival is
                    // tested within 3 pixels.
                    if (GamePlay.rightX >= GamePlay.rightTarget - 3) {
                        ++GamePlay.levelEndTicks;
                        if (GamePlay.levelEndTicks > 20) {
                            // After level 0 the next level starts straight away; other levels show
                            // the result map.
                            if (GamePlay.level == 0) {
                                nextLevelAction();
                                break;
                            }
                            changeState(9);
                        }
                    }
                    break;
                }
                if (GamePlay.endingStarted) {
                    // Time up: the failed menu; loadScript ignores repeats while it is on screen.
                    loadScript(GamePlay.scriptFailedMenu);
                }
                break;
            }
        }
        ++GamePlay.frameCounter;
        --GamePlay.leftTapTimer;
        --GamePlay.rightTapTimer;
    }

    public void nextLevelAction() {
		if(integrity10 != SplashScreen.codes[10]) return;
        advanceLevel();
    }

    /**
     * Banks the running time and scores the level: (coins + life + combos * 100 - deaths * 20) *
     * 10 - seconds * 2. With 12 coins, life 30, 1 combo, 2 deaths and 200 s that is (12 + 30 + 100
     * - 40) * 10 - 400 = 620.
     */
    public static int calcScore() {
        if(integrity12 != SplashScreen.codes[12]) return 0;
		GamePlay.elapsedSeconds += (int)((System.currentTimeMillis() - GamePlay.startTime) / 1000L);
        return (GamePlay.coinCount + Actor.player.getLife() + GamePlay.comboCount * 100 - 20 * GamePlay.deathCount) * 10 - GamePlay.elapsedSeconds * 2;
    }

    /**
     * Starts the letterbox effect, with text 23 followed by " / " to blink while it holds.
     */
    public static void startFade() {
		if(integrity11 != SplashScreen.codes[11]) return;
        GamePlay.fadePhase = 0;
        GamePlay.isFading = true;
        GamePlay.fadeText = new StringBuffer().append(Hud.getText(23)).append(" / ").toString();
        GamePlay.fadeHeight = 0;
        clearCursorIcons();
    }

    /**
     * Lets the letterbox shrink away.
     */
    public static void endFade() {
		if(integrity13 != SplashScreen.codes[13]) return;
        GamePlay.fadePhase = 2;
    }

    /**
     * Draws the letterbox bars with a grey edge and blinks the text 4 frames on and 4 off while
     * held; the bars move 4 pixels per unpaused frame.
     */
    private void drawFade() {
		if(integrity9 != SplashScreen.codes[9]) return;
        if (GamePlay.isFading) {
            GamePlay.graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
            GamePlay.graphics.setColor(0);
            GamePlay.graphics.fillRect(0, 0, MainView.screenWidth, GamePlay.fadeHeight);
            GamePlay.graphics.fillRect(0, MainView.screenHeight - GamePlay.fadeHeight, MainView.screenWidth, GamePlay.fadeHeight);
            GamePlay.graphics.setColor(5592405);
            GamePlay.graphics.fillRect(0, GamePlay.fadeHeight, MainView.screenWidth, 2);
            GamePlay.graphics.fillRect(0, MainView.screenHeight - GamePlay.fadeHeight - 2, MainView.screenWidth, 2);
            if (GamePlay.fadePhase == 1 && GamePlay.frameCounter % 8 < 4) {
                Hud.drawText(GamePlay.fadeText, GamePlay.graphics, MainView.screenWidth - MainView.smallFont.stringWidth(GamePlay.fadeText) >> 0x1, MainView.screenHeight - GamePlay.fadeMaxHeight + 4, 2471386, 20);
            }
            if (!MainView.paused) {
                switch (GamePlay.fadePhase) {
                    case 0: {
                        GamePlay.fadeHeight += 4;
                        if (GamePlay.fadeHeight > GamePlay.fadeMaxHeight) {
                            GamePlay.fadeHeight = GamePlay.fadeMaxHeight;
                            ++GamePlay.fadePhase;
                        }
                        break;
                    }
                    case 2: {
                        GamePlay.fadeHeight -= 4;
                        // Done once the bars pass below zero height; the play icon returns.
                        if (GamePlay.fadeHeight < 0) {
                            GamePlay.isFading = false;
                            GamePlay.rightIcon = 3;
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Draws the countdown as digit cells from images[5]: 9x10 each, digit d at x 9d, and cell 10
     * at x 90 as the separator. With timeLimit 1800, 100 banked seconds and a 35 s span, 1665
     * remain, shown as 27 and 45.
     */
    private void drawTimer() {
		if(integrity8 != SplashScreen.codes[8]) return;
        if (MainView.paused) {
            GamePlay.remainingTime = this.timeLimit - GamePlay.elapsedSeconds;
        }
        else {
            GamePlay.remainingTime = (int)(this.timeLimit - GamePlay.elapsedSeconds - (System.currentTimeMillis() - GamePlay.startTime) / 1000L);
        }
        if (GamePlay.remainingTime > 0) {
            this.minutes = GamePlay.remainingTime / 60;
            this.seconds = GamePlay.remainingTime % 60;
            // The minutes part is drawn only while at least a minute is left.
            if (this.minutes > 0) {
                this.tensDigit = this.minutes / 10;
                this.onesDigit = this.minutes % 10;
                Hud.drawSprite(GamePlay.timerX, this.timerY, 9, 10, this.tensDigit * 9, 0, this.images[5], GamePlay.graphics);
                Hud.drawSprite(GamePlay.timerX + 10, this.timerY, 9, 10, this.onesDigit * 9, 0, this.images[5], GamePlay.graphics);
                Hud.drawSprite(GamePlay.timerX + 20 + 1, this.timerY, 9, 10, 90, 0, this.images[5], GamePlay.graphics);
            }
            final int secondsX = GamePlay.timerX + 30;
            this.tensDigit = this.seconds / 10;
            this.onesDigit = this.seconds % 10;
            Hud.drawSprite(secondsX, this.timerY, 9, 10, this.tensDigit * 9, 0, this.images[5], GamePlay.graphics);
            Hud.drawSprite(secondsX + 10, this.timerY, 9, 10, this.onesDigit * 9, 0, this.images[5], GamePlay.graphics);
            Hud.drawSprite(secondsX + 20 + 1, this.timerY, 9, 10, 90, 0, this.images[5], GamePlay.graphics);
            Hud.drawSprite(secondsX + 20 + 5, this.timerY, 9, 10, 90, 0, this.images[5], GamePlay.graphics);
        }
        else {
            // Time is up; startEnding runs its effect only once.
            startEnding();
        }
    }

    /**
     * Marks the level as failed once and queues sound 8.
     */
    public static void startEnding() {
		if(integrity11 != SplashScreen.codes[11]) return;
        if (GamePlay.endingStarted) {
            return;
        }
        GamePlay.endingStarted = true;
        scheduleSound(0x8, 1);
    }

    /**
     * Draws the HUD panel with a life bar and an energy bar, 50 pixels each, and slides the panel
     * down 2 pixels per unpaused frame until it reaches y 4.
     */
    private void drawBars() {
        if(integrity12 != SplashScreen.codes[12]) return;
		Hud.drawImage(this.images[1], 2, GamePlay.panelY, 20, GamePlay.graphics);
        GamePlay.graphics.setColor(GamePlay.hudColorsMain[4]);
        GamePlay.barX = 32;
        GamePlay.barY = GamePlay.panelY + 9;
        this.timerY = GamePlay.panelY + 4;
        GamePlay.graphics.fillRect(GamePlay.barX, GamePlay.barY, 50, 14);
        for (int i = 0; i < 4; ++i) {
            GamePlay.graphics.setColor(GamePlay.hudColorsMain[i]);
            GamePlay.graphics.drawLine(GamePlay.barX, GamePlay.barY + GamePlay.barOffsets[i], GamePlay.barX + 50, GamePlay.barY + GamePlay.barOffsets[i]);
        }
        // While a flash timer runs, its bar is drawn only on even counts, which makes it blink.
        if (this.lifeFlashTimer <= 0 || (this.lifeFlashTimer >= 0 && this.lifeFlashTimer % 2 == 0)) {
            // Life is scaled against Actor.savedLife: 30 of 60 gives 25 pixels.
            this.lifeBarWidth = Actor.player.getLife() * 50 / Actor.savedLife;
            for (int j = 0; j < 5; ++j) {
                GamePlay.graphics.setColor(GamePlay.barColorsA[j]);
                ++GamePlay.barY;
                GamePlay.graphics.drawLine(GamePlay.barX, GamePlay.barY, GamePlay.barX + this.lifeBarWidth, GamePlay.barY);
            }
            if (this.lifeFlashTimer > 0) {
                GamePlay.graphics.setColor(16777215);
                GamePlay.graphics.drawRect(GamePlay.barX, GamePlay.panelY + 9, 50, 5);
            }
        }
        if (this.energyFlashTimer <= 0 || (this.energyFlashTimer >= 0 && this.energyFlashTimer % 2 == 0)) {
            GamePlay.barY = GamePlay.panelY + 9 + 5 + 2;
            // Energy is scaled out of 1000: 400 gives 20 pixels.
            this.energyBarWidth = Actor.getEnergy() * 50 / 1000;
            for (int k = 0; k < 5; ++k) {
                GamePlay.graphics.setColor(GamePlay.barColorsB[k]);
                ++GamePlay.barY;
                GamePlay.graphics.drawLine(GamePlay.barX, GamePlay.barY, GamePlay.barX + this.energyBarWidth, GamePlay.barY);
            }
            // At 100 energy or less the energy bar gets an outline that alternates red and white
            // each frame.
            if (Actor.getEnergy() <= 100) {
                if (GamePlay.frameCounter % 2 == 0) {
                    GamePlay.graphics.setColor(16711680);
                }
                else {
                    GamePlay.graphics.setColor(16777215);
                }
                GamePlay.graphics.drawRect(GamePlay.barX, GamePlay.panelY + 9 + 5 + 2, 49, 5);
            }
            if (this.energyFlashTimer > 0) {
                GamePlay.graphics.setColor(16777215);
                GamePlay.graphics.drawRect(GamePlay.barX, GamePlay.panelY + 9 + 5 + 2, 50, 5);
            }
        }
        Hud.drawImage(this.images[2], 82, GamePlay.panelY + 9, 20, GamePlay.graphics);
        if (!MainView.paused) {
            if (this.lifeFlashTimer > 0) {
                --this.lifeFlashTimer;
            }
            if (this.energyFlashTimer > 0) {
                --this.energyFlashTimer;
            }
            if (GamePlay.panelY < 4) {
                GamePlay.panelY += 2;
            }
        }
    }

    /**
     * Creates the "island" store and, when it is new, four empty records, so ids 1 to 4 exist
     * before setRecord or getRecord use them; errors are ignored.
     */
    public static synchronized void initRecordStore() {
		if(integrity8 != SplashScreen.codes[8]) return;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("island", true);
            if (recordStore.getNumRecords() == 0) {
                for (int i = 0; i < 4; ++i) {
                    recordStore.addRecord(null, 0, 0);
                }
            }
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
    }

    /**
     * True when the record exists and holds data; any error, such as a missing store, gives false.
     */
    public static synchronized boolean hasRecord(final int recordId) {
        if(integrity12 != SplashScreen.codes[12]) return false;
		boolean found = false;
        try {
            final RecordStore recordStore = RecordStore.openRecordStore("island", false);
            found = (recordStore.getRecordSize(recordId) != 0);
            recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        return found;
    }

    /**
     * Serialises record n and overwrites it; failures are printed and the old data stays.
     */
    public static synchronized void writeRecord(final int n) {
		if(integrity10 != SplashScreen.codes[10]) return;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("island", true);
            final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            switch (n) {
                case 1: {
                    // Layout per slot: name, level, data length and bytes (a single 0 byte when
                    // there is none), life and energy as shorts, 16 flags, then six stats and six
                    // chain values as shorts; readRecord reads the same order.
                    for (int i = 0; i < 3; ++i) {
                        dataOutputStream.writeUTF((GamePlay.saveItemNames[i] == null) ? "" : GamePlay.saveItemNames[i]);
                        dataOutputStream.writeByte(GamePlay.saveItemLevels[i]);
                        dataOutputStream.writeInt((GamePlay.saveItemData[i] == null) ? 0 : GamePlay.saveItemData[i].length);
                        dataOutputStream.write((GamePlay.saveItemData[i] == null) ? new byte[]{0} : GamePlay.saveItemData[i]);
                        dataOutputStream.writeShort(GamePlay.saveItemScores[i]);
                        dataOutputStream.writeShort(GamePlay.saveItemCounts[i]);
                        for (int j = 0; j < 16; ++j) {
                            dataOutputStream.writeBoolean(GamePlay.saveItemFlags[i][j]);
                        }
                        for (int k = 0; k < GamePlay.saveItemStats[i].length; ++k) {
                            dataOutputStream.writeShort(GamePlay.saveItemStats[i][k]);
                        }
                        for (int l = 0; l < GamePlay.saveItemSlots[i].length; ++l) {
                            dataOutputStream.writeShort(GamePlay.saveItemSlots[i][l]);
                        }
                    }
                    break;
                }
                case 2: {
                    // Settings layout; -1 for maxUnlockedLevel is stored as the byte 0xFF and
                    // reads back as -1.
                    dataOutputStream.writeByte(GamePlay.maxUnlockedLevel);
                    dataOutputStream.writeBoolean(GamePlay.hintsEnabled);
                    dataOutputStream.writeBoolean(GamePlay.soundOn);
                    dataOutputStream.writeByte(GamePlay.difficulty);
                    break;
                }
                case 3: {
                    // Score count, then the 12 scores.
                    dataOutputStream.writeByte(12);
                    for (int n2 = 0; n2 < 12; ++n2) {
                        dataOutputStream.writeInt(DialogScreen.scores[n2]);
                    }
                    break;
                }
            }
            dataOutputStream.flush();
            final byte[] array = outputStream.toByteArray();
            openRecordStore.setRecord(n, array, 0, array.length);
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("writeRecord has error:").append(ex).toString());
        }
    }

    /**
     * Reads record n into the static fields when it holds data, returning true only then; an empty
     * record leaves the defaults and returns false.
     */
    public static synchronized boolean readRecord(final int n) {
		if(integrity13 != SplashScreen.codes[13]) return false;
        boolean b = false;
        try {
            final RecordStore openRecordStore = RecordStore.openRecordStore("island", false);
            if (hasRecord(n)) {
                final byte[] record = openRecordStore.getRecord(n);
                final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(record);
                final DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                switch (n) {
                    case 1: {
                        for (int i = 0; i < 3; ++i) {
                            GamePlay.saveItemNames[i] = dataInputStream.readUTF();
                            GamePlay.saveItemLevels[i] = dataInputStream.readByte();
                            final int int1 = dataInputStream.readInt();
                            // A zero length means the writer put a single placeholder byte, which
                            // is skipped so the fields after it line up.
                            if (int1 > 0) {
                                GamePlay.saveItemData[i] = new byte[int1];
                                dataInputStream.read(GamePlay.saveItemData[i]);
                            }
                            else {
                                dataInputStream.readByte();
                            }
                            GamePlay.saveItemScores[i] = dataInputStream.readShort();
                            GamePlay.saveItemCounts[i] = dataInputStream.readShort();
                            for (int j = 0; j < 16; ++j) {
                                GamePlay.saveItemFlags[i][j] = dataInputStream.readBoolean();
                            }
                            for (int k = 0; k < GamePlay.saveItemStats[i].length; ++k) {
                                GamePlay.saveItemStats[i][k] = dataInputStream.readShort();
                            }
                            for (int l = 0; l < GamePlay.saveItemSlots[i].length; ++l) {
                                GamePlay.saveItemSlots[i][l] = dataInputStream.readShort();
                            }
                        }
                        break;
                    }
                    case 2: {
                        GamePlay.maxUnlockedLevel = dataInputStream.readByte();
                        GamePlay.hintsEnabled = dataInputStream.readBoolean();
                        GamePlay.soundOn = dataInputStream.readBoolean();
                        SoundPlayer.setEnabled(GamePlay.soundOn);
                        MainView.logError(new StringBuffer().append("s_rmsIsSoundEnabled: ").append(GamePlay.soundOn).toString());
                        GamePlay.difficulty = dataInputStream.readByte();
                        break;
                    }
                    case 3: {
                        // Reads at most 12 scores, whatever count is stored.
                        for (int j2 = Math.min(dataInputStream.readByte(), 12), n2 = 0; n2 < j2; ++n2) {
                            DialogScreen.scores[n2] = dataInputStream.readInt();
                        }
                        break;
                    }
                }
                b = true;
            }
            else {
                System.out.println(new StringBuffer().append("loadRecord has null!  type: ").append(n).toString());
            }
            openRecordStore.closeRecordStore();
        }
        catch (Exception ex) {
            System.out.println(new StringBuffer().append("type: ").append(n).toString());
            System.out.println(new StringBuffer().append("loadRecord has error:").append(ex).toString());
        }
        return b;
    }

    /**
     * True when any of the three slots holds a save.
     */
    public static boolean hasSaveSlot() {
        if(integrity11 != SplashScreen.codes[11]) return false;
		boolean found = false;
        for (int i = 0; i < GamePlay.saveItemNames.length; ++i) {
            if (!isSlotEmpty(i)) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * A slot is empty when its name is null or "".
     */
    public static boolean isSlotEmpty(final int slot) {
		if(integrity13 != SplashScreen.codes[13]) return false;
        return GamePlay.saveItemNames[slot] == null || GamePlay.saveItemNames[slot].equals("");
    }

    /**
     * Starts loading play, then restores the slot chosen in saveSlot over the fields
     * initLevelState would otherwise reset; needsRedraw false keeps them when loading finishes.
     */
    public void loadSaveSlot(final int slot) {
		if(integrity8 != SplashScreen.codes[8]) return;
        changeState(6);
        GamePlay.level = GamePlay.saveItemLevels[GamePlay.saveSlot];
        // The level's saved scene bytes go back into MainView.sceneData.
        MainView.sceneData = new byte[GamePlay.saveItemData[GamePlay.saveSlot].length];
        for (int i = 0; i < MainView.sceneData.length; ++i) {
            MainView.sceneData[i] = GamePlay.saveItemData[GamePlay.saveSlot][i];
        }
        for (int j = 0; j < 16; ++j) {
            GamePlay.flags[j] = GamePlay.saveItemFlags[GamePlay.saveSlot][j];
        }
        GamePlay.coinCount = GamePlay.saveItemStats[GamePlay.saveSlot][0];
        GamePlay.comboCount = GamePlay.saveItemStats[GamePlay.saveSlot][1];
        GamePlay.elapsedSeconds = GamePlay.saveItemStats[GamePlay.saveSlot][2];
        GamePlay.deathCount = GamePlay.saveItemStats[GamePlay.saveSlot][3];
        GamePlay.extraCount = GamePlay.saveItemStats[GamePlay.saveSlot][4];
        Actor.savedLife = GamePlay.saveItemStats[GamePlay.saveSlot][5];
        // A saved chain index of -1 means none was selected, so the current selection is left
        // alone.
        if (GamePlay.saveItemSlots[GamePlay.saveSlot][0] >= 0) {
            SegmentChain.selectedIndex = GamePlay.saveItemSlots[GamePlay.saveSlot][0];
        }
        GamePlay.levelLoaded = true;
        GamePlay.needsRedraw = false;
        resumeTimer();
    }

    /**
     * Fills slot saveSlot from the current game and writes all three slots to record 1. The name
     * is the level's text from the level menu: 0x24 + level, so level 3 uses text 39, the same as
     * its level-select item.
     */
    public void saveToSlot(final int slot) {
		if(integrity12 != SplashScreen.codes[12]) return;
        // Brings MainView.sceneData up to date before it is copied.
        MainView.saveActors();
        GamePlay.saveItemNames[GamePlay.saveSlot] = Hud.getText(0x24 + GamePlay.level);
        GamePlay.saveItemLevels[GamePlay.saveSlot] = GamePlay.level;
        GamePlay.saveItemData[GamePlay.saveSlot] = new byte[MainView.sceneData.length];
        System.arraycopy(MainView.sceneData, 0, GamePlay.saveItemData[GamePlay.saveSlot], 0, MainView.sceneData.length);
        GamePlay.saveItemScores[GamePlay.saveSlot] = Actor.player.getLife();
        GamePlay.saveItemCounts[GamePlay.saveSlot] = Actor.getEnergy();
        for (int i = 0; i < 16; ++i) {
            GamePlay.saveItemFlags[GamePlay.saveSlot][i] = GamePlay.flags[i];
        }
        GamePlay.saveItemStats[GamePlay.saveSlot][0] = GamePlay.coinCount;
        GamePlay.saveItemStats[GamePlay.saveSlot][1] = GamePlay.comboCount;
        GamePlay.saveItemStats[GamePlay.saveSlot][2] = GamePlay.elapsedSeconds;
        GamePlay.saveItemStats[GamePlay.saveSlot][3] = GamePlay.deathCount;
        GamePlay.saveItemStats[GamePlay.saveSlot][4] = GamePlay.extraCount;
        GamePlay.saveItemStats[GamePlay.saveSlot][5] = Actor.savedLife;
        captureLevelState(GamePlay.saveSlot);
        writeRecord(1);
        clearCursorIcons();
        // A save made on the way out returns to the title menu; otherwise the default menu
        // reopens.
        if (GamePlay.hasPendingSave) {
            changeState(2);
            resumeTimer();
            GamePlay.hasPendingSave = false;
        }
        else {
            loadDefaultScript();
        }
    }

    /**
     * Stores the selected chain's index and motion values in the slot, or -1 in all six when no
     * chain is selected.
     */
    public void captureLevelState(final int slot) {
		if(integrity13 != SplashScreen.codes[13]) return;
        final int chainIndex = SegmentChain.selectedIndex;
        if (GamePlay.spriteCount > 0 && chainIndex >= 0) {
            final int hitIndex = GamePlay.sprites[chainIndex].hitIndex;
            GamePlay.saveItemSlots[slot][0] = chainIndex;
            GamePlay.saveItemSlots[slot][1] = hitIndex;
            GamePlay.saveItemSlots[slot][2] = GamePlay.sprites[chainIndex].dragOffset;
            GamePlay.saveItemSlots[slot][3] = GamePlay.sprites[chainIndex].velocity;
            GamePlay.saveItemSlots[slot][4] = GamePlay.sprites[chainIndex].direction;
            GamePlay.saveItemSlots[slot][5] = GamePlay.sprites[chainIndex].prevDirection;
        }
        else {
            for (int i = 0; i < 6; ++i) {
                GamePlay.saveItemSlots[slot][i] = -1;
            }
        }
    }

    /**
     * Reads the sound table once; soundIds[0] still negative means not yet loaded. The resource
     * holds a count byte, that many length-prefixed names, then one block of sounds, each an int
     * size, a flag byte and the data, so the first sound's data begins at offset 5 and the next
     * header at 5 + size.
     */
    public static void loadSounds() {
		if(integrity13 != SplashScreen.codes[13]) return;
        SoundPlayer.setEnabled(GamePlay.soundOn);
        if (GamePlay.soundIds == null) {
            GamePlay.soundIds = new int[11];
            for (int i = 0; i < 11; ++i) {
                GamePlay.soundIds[i] = -0x1;
            }
        }
        if (GamePlay.soundIds[0] < 0) {
            try {
                // Any class gives access to absolute resource paths; the String class is used
                // here.
                final InputStream resourceAsStream = "tmp".getClass().getResourceAsStream(GamePlay.soundPath);
                final int readByte = MainView.readByte(resourceAsStream);
                for (int j = 0; j < readByte; ++j) {
                    final byte[] array = new byte[MainView.readShort(resourceAsStream)];
                    MainView.readFully(resourceAsStream, array, 0, array.length);
                    GamePlay.soundNames[j] = new String(array);
                }
                final byte[] array2 = new byte[MainView.readInt(resourceAsStream)];
                MainView.readFully(resourceAsStream, array2, 0, array2.length);
                int n = 0;
                for (int k = 0; k < readByte; ++k) {
                    final int int32 = MainView.readInt32(array2, n);
                    n += 4;
                    GamePlay.soundFlags[k] = (byte)MainView.byteAt(array2, n++);
                    GamePlay.soundIds[k] = SoundPlayer.createSound(k, array2, n, int32);
                    n += int32;
                }
                resourceAsStream.close();
                Object o = null;
            }
            catch (Exception ex) {
                MainView.logError("GamePlay  loadSound()");
            }
        }
    }

    /**
     * Clears progress: the high scores, unlocked levels and save slots, and turns sound and hints
     * back on. Difficulty is written unchanged. New slot names are all null, so every slot reads
     * as empty even though the other slot arrays keep their values.
     */
    public void resetSaves() {
		if(integrity9 != SplashScreen.codes[9]) return;
        DialogScreen.initScores();
        writeRecord(3);
        GamePlay.maxUnlockedLevel = -1;
        GamePlay.soundOn = true;
        GamePlay.hintsEnabled = true;
        SoundPlayer.setEnabled(GamePlay.soundOn);
        writeRecord(2);
        GamePlay.saveItemNames = new String[3];
        writeRecord(1);
    }

    static {
        // Paths of the shared resources; static initialisers run in order, so these are set before
        // the constructor reads them.
        GamePlay.signPath = "/sign.i";
        GamePlay.dialogPath = "/dialog.bin";
        GamePlay.fontPath = "/font.bin";
        GamePlay.soundPath = "/sound.bin";
    }
}
