/*
 * Runs the game's full-screen canvas: a background thread calls tick about every 60 ms, and tick
 * repaints synchronously so that paint latches input and then has GamePlay update, draw and
 * advance. The class also owns the resource layer. It reads part-indexed bundled files (strings,
 * animations, level image masks, maps and scene records) and loads or drops images per level,
 * optionally recoloured from palette files. Scene records become actors from a fixed pool of 55
 * when they come near the camera, and actorSlots and each actor's selfIndex are kept in step.
 * Every method except the constructor first compares a guard field against SplashScreen.codes and
 * returns a default on mismatch.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainView extends FullCanvas implements Runnable {
	/**
	 * Polled by tick; once true, the thread loop is stopped and the MIDlet destroyed.
	 */
	public static boolean exiting = false;

	public MainMIDlet midlet = null;

	public Thread gameThread = null;

	public static Font largeFont;

	public static Font smallFont;

	public static Font defaultFont;

	public static int smallFontHeight;

	public static int largeFontHeight;

	public static boolean paused = false;

	public Graphics graphics = null;

	/**
	 * Snapshot of heldKeys taken at each latch; isHeld reads this, so the answer stays fixed for a
	 * whole frame.
	 */
	public static int lastHeldKeys = 0;

	private static int heldKeys = 0;

	/**
	 * Accumulates presses since the last latch, so a key pressed and released within one frame
	 * still reads as pressed in the next frame.
	 */
	private static int pressedKeys = 0;

	private static int releasedKeys = 0;

	private static int prevPressedKeys = 0;

	private static int prevReleasedKeys = 0;

	/**
	 * When false, any key event wipes all key state instead of recording it.
	 */
	public static boolean keysEnabled = true;

	public TileMapView map = null;

	public byte[] softKeyCodes = { -2, -1, 127, 1 };

	public static int screenWidth;

	public static int screenHeight;

	public static int halfWidth;

	public static int halfHeight;

	/**
	 * Indexed by resourceMode: 0 selects plain image files, 1 selects the packed format rebuilt by
	 * loadPngImage.
	 */
	public static final String[] imageSuffixes = { ".png", ".i" };

	public static int resourceMode = 1;

	/**
	 * Its first 16 bytes are placed before packed image data and its last 12 bytes after it,
	 * turning a packed file into a complete image for Image.createImage.
	 */
	public static final byte[] pngHeader = new byte[] { -119, 80, 78, 71, 13,
			10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 73, 69, 78, 68,
			-82, 66, 96, -126 };

	public static Image[] cachedImages = null;
	
	/**
	 * Draw rank per actorType, so actorType must be 0..23; sortActors draws lower ranks first,
	 * leaving them underneath higher ranks.
	 */
	public static final int[] drawOrder = { 
		7,
		6,
		5,
		4,
		-6,
		2,
		50,
		8, 
		-5, 
		3, 
		13, 
		14, 
		15,
		16, 
		10,	
		9,	
		17, 
		18, 
		19, 
		20,
		21, 
		22, 
		1, 
		0 
	};

	/**
	 * Permutation of live pool slots in draw order, rebuilt by sortActors each paint; sized to the
	 * 55-actor pool.
	 */
	public static int[] drawIndices = new int[55];

	public int sortCurrent = 0;

	public int sortPrevious = 0;

	public int swapTemp;

	public long stateBits = 1L;
	public static int animationClock = 0;
	public static int sceneObjectCount;
	/**
	 * Number of live actors; actors[0..actorCount-1] are live and the rest are spare pool entries.
	 */
	public static byte actorCount = 0;
	public static byte[] sceneData = null;
	/**
	 * Per scene object, the pool slot of its live actor, or -1 when it has none.
	 */
	public static byte[] actorSlots = null;
	/**
	 * Offset in sceneData of each record's two-byte length field; record fields such as the flag
	 * byte at +4 are read relative to it.
	 */
	public static int[] sceneOffsets = null;
	public static Actor[] actors = null;
	public static Actor tempActor;

	// 场景对象记录的偏移和标志
	public static int recordOffset;
	public static int recordFlags;

	// 场景对象的激活范围
	public int activeLeft;
	public int activeRight;
	public int activeBottom;
	public int activeTop;
	public int objectX;
	public int objectY;
	public int activeMargin;

	public byte[] tmpBytes = { 0, 0, 0, 0 };

	/**
	 * Each method compares one of these against the matching SplashScreen.codes entry and returns
	 * early on mismatch.
	 */
	public static int guard14 = 23458;
	public static int guard15 = 18679;
	public static int guard16 = 6433;
	public static int guard17 = 48330;

	/**
	 * Fonts are loaded before GamePlay is built because loadFonts already calls
	 * GamePlay.initRowLayout; initActors then sets up the pool, map and resource tables.
	 */
	public MainView(MainMIDlet midlet) {
		this.midlet = midlet;
		loadFonts();
		gamePlay = new GamePlay(this);
		initActors();
	}
	
    /**
     * Allocates all 55 actors up front; spawn and remove only move them between live and spare
     * positions.
     */
    public void initActors() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
        actors = new Actor[55];
        for (int i = 0; i < 55; i++) {
        	actors[i] = new Actor(this);
        }
        map = new TileMapView();
        loadResources();
    }

	/**
	 * Order matters: loadLevels indexes animations[...].imageIndex, so animations must load first.
	 * Any exception is printed and swallowed, which leaves later tables null.
	 */
	private void loadResources() {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		try {
			loadStrings(-1);
			loadAnimations();
			loadLevels();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public static String getImageSuffix() {
		if (guard15 != SplashScreen.codes[15]) {
			return null;
		}
		return imageSuffixes[resourceMode];
	}

	/**
	 * Row layout is set up here because it depends on the font heights just measured.
	 */
	private void loadFonts() {
		if (guard14 != SplashScreen.codes[14]) {
			return;
		}
		// 大小字体
		largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		defaultFont = Font.getDefaultFont();

		smallFontHeight = smallFont.getHeight();
		largeFontHeight = largeFont.getHeight();
		GamePlay.initRowLayout();
	}

	/**
	 * Adds a leading slash when missing, then decodes names ending in png directly and sends all
	 * others through the packed-format loader; returns null on any failure.
	 */
	public static Image loadImage(String name) {
		if (guard15 != SplashScreen.codes[15]) {
			return null;
		}
		try {
			String pathname = name;
			if (pathname.indexOf("/") != 0) {
				pathname = '/' + name;
			}
			Image img;
			if (pathname.endsWith("png")) {
				img = Image.createImage(pathname);
			} else {
				img = loadPngImage(pathname);
			}
			return img;
		} catch (Exception err) {
			logError("loadImage error!");
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * Builds an image and then overwrites colour entries in one chunk with bytes from a palette
	 * file, giving a recoloured variant of the same artwork. Returns null on failure.
	 */
	public static Image loadPaletteImage(String imageName, String pltName) {
		if (guard17 != SplashScreen.codes[17]) {
			return null;
		}
		InputStream iStream = null;
		InputStream settingStream = null;

		Image image;
		byte imageData[];
		int pltIndex;

		try {
			int i;
			// In packed mode the four-character extension is swapped, so "/a.png" becomes "/a.i".
			if (resourceMode == 1) {
				imageName = imageName.substring(0, imageName.length() - 4)
						+ imageSuffixes[1];
			}
			iStream = imageName.getClass().getResourceAsStream(imageName);
			settingStream = pltName.getClass().getResourceAsStream(pltName);
			if (resourceMode == 0) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				int c;
				while ((c = iStream.read()) != -1) {
					byteArrayOutputStream.write(c);
				}
				imageData = byteArrayOutputStream.toByteArray();
				byteArrayOutputStream.close();
			} else {
				// 从索引文件读取图片文件
				skipBytes(iStream, 1);
				int imageLen = readShort(iStream);// 图片真实长度
				skipBytes(iStream, readShort(iStream));// 略过alpha值
				// 创建字节数组
				imageData = new byte[pngHeader.length + imageLen];
				// 拷贝pngHeader的前16个字节
				System.arraycopy(pngHeader, 0, imageData, 0, 16);
				// 从索引文件拷贝剩下的字节
				readFully(iStream, imageData, 16, imageLen);
				// 拷贝pngHeader的后12个字节
				System.arraycopy(pngHeader, 16, imageData, imageData.length
						- pngHeader.length + 16, pngHeader.length - 16);
			}
			// The walk starts after the first 8 bytes; each chunk is a 4-byte length, a 4-byte
			// type, the data and 4 trailing bytes, hence the 12 + len step.
			pltIndex = 8;// 第8个字节
			int type;
			do {
				int len = readInt32(imageData, pltIndex);
				type = readInt32(imageData, pltIndex + 4);
				switch (type) {
				default:
					break;

				// Chunk the log calls plte; its length must be a multiple of 3, so it holds 3-byte
				// entries.
				case 0x504c5445:
					if (len % 3 != 0) {
						logError("MainView createByPlt() error: no plte data found");
						return null;
					}
					// Palette file: a count byte N, then 3N bytes replacing the start of the chunk
					// data, then 4 bytes replacing those after the data. With N = 2, bytes
					// pltIndex+8..pltIndex+13 change.
					int colorizeCount = readByte(settingStream);
					colorizeCount *= 3;
					for (i = 0; i < colorizeCount; i++)
						imageData[pltIndex + 8 + i] = (byte) readByte(settingStream);
					for (i = 0; i < 4; i++)
						imageData[pltIndex + 8 + len + i] = (byte) readByte(settingStream);
				}
				pltIndex += 12 + len;
			} while (pltIndex < imageData.length && type != 0x49454E44);
			image = Image.createImage(imageData, 0, imageData.length);
			settingStream.close();
			settingStream = null;
			iStream.close();
			iStream = null;
		} catch (Exception err) {
			logError("MainView createByPlt() error: createImage error");
			err.printStackTrace();
			image = null;
		}
		return image;
	}

	/**
	 * Reads the packed layout described in loadPaletteImage. With a data length of 100 the array
	 * is 128 bytes: header bytes 0..15, data 16..115, and header tail 116..127.
	 */
	public static Image loadPngImage(String path) throws IOException {
		if (guard14 != SplashScreen.codes[14]) {
			return null;
		}
		Image png;
		InputStream iStream = path.getClass().getResourceAsStream(path);
		skipBytes(iStream, 1);
		int imageLen = readShort(iStream);
		skipBytes(iStream, readShort(iStream));
		byte imageData[] = new byte[pngHeader.length + imageLen];
		System.arraycopy(pngHeader, 0, imageData, 0, 16);
		readFully(iStream, imageData, 16, imageLen);
		System.arraycopy(pngHeader, 16, imageData,
				imageData.length - pngHeader.length + 16,
				pngHeader.length - 16);
		png = Image.createImage(imageData, 0, imageData.length);
		iStream.close();
		iStream = null;
		return png;
	}

	/**
	 * Width and height must be set before updateLayout derives the half sizes and calls the layout
	 * initialisers.
	 */
	public void updateScreenSize() {
		if (guard14 != SplashScreen.codes[14]) {
			return;
		}
		screenWidth = getWidth();
		screenHeight = getHeight();
		updateLayout();
	}

	public void updateLayout() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		halfWidth = screenWidth >> 1;
		halfHeight = screenHeight >> 1;
		GamePlay.initScreenLayout();
		Hud.init();
	    TileMapView.init();
	}

	/**
	 * Returning to view always lands on the main menu with play state reset.
	 */
	public void showNotify() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		GamePlay.showMainMenu();
		GamePlay.resetPlayState();
	}

	/**
	 * Losing visibility sends the game to the main menu and stops the current sound.
	 */
	public void hideNotify() {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		GamePlay.showMainMenu();
		SoundPlayer.stopCurrent();
	}

	public GamePlay gamePlay;

	public void paint(Graphics g) {
		if (guard14 != SplashScreen.codes[14]) {
			return;
		}
		graphics = g;
		// Latching before update means every GamePlay step this frame sees the same pressed and
		// held bits.
		this.latchKeys();
		GamePlay.graphics = g;
		gamePlay.update();
		gamePlay.paint();
		gamePlay.tick();
	}

	public void startThread() {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Clearing the reference is the stop signal; run exits after finishing its current iteration.
	 */
	public void stopThread() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		gameThread = null;
	}

	public static long frameStartTime;

	public static long frameTime;

	public static long sleepTime;

	/**
	 * Fixed 60 ms frame budget: a 22 ms frame sleeps 38 ms, and a 70 ms frame does not sleep at
	 * all.
	 */
	public void run() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		try {
			while (gameThread != null) {
				frameStartTime = System.currentTimeMillis();
				this.tick();
				frameTime = System.currentTimeMillis() - frameStartTime;
				sleepTime = 60L - frameTime;
				if (sleepTime > 0L)
					Thread.sleep(sleepTime);
			}

		} catch (InterruptedException exception) {
			MainView.logException(exception);
		}
	}

	/**
	 * serviceRepaints blocks until paint has run, so each loop iteration performs exactly one
	 * update and draw.
	 */
	public void tick() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		this.repaint();
		serviceRepaints();
		if (exiting) {
			stopThread();
			midlet.notifyDestroyed();
		}
	}

	public final void keyPressed(int keyCode) {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		int key = mapKeyCode(keyCode);
		pressKeys(key);
	}

	/**
	 * Press bits go into both the edge set and the held set; a release later clears only the held
	 * bit.
	 */
	public static void pressKeys(int key) {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		if (!keysEnabled) {
			clearKeys();
			return;
		}

		pressedKeys |= key;
		heldKeys |= key;
	}

	public final void keyReleased(int keyCode) {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		int key = mapKeyCode(keyCode);
		releaseKeys(key);
	}

	/**
	 * Records the release edge and drops the held bit, leaving other held keys untouched.
	 */
	public void releaseKeys(int key) {
		if (guard14 != SplashScreen.codes[14]) {
			return;
		}
		if (!keysEnabled) {
			clearKeys();
			return;
		}

		releasedKeys |= key;
		heldKeys &= ~key;
	}

	public static final void clearKeys() {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		heldKeys = 0;
		pressedKeys = 0;
		releasedKeys = 0;
	}

	/**
	 * Moves the accumulated edges into the prev fields and clears them, so isPressed is true for
	 * exactly one frame per press.
	 */
	private static final void latchKeys() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		prevPressedKeys = pressedKeys;
		lastHeldKeys = heldKeys;
		prevReleasedKeys = releasedKeys;

		pressedKeys = 0;
		releasedKeys = 0;
	}

	public static final boolean isPressed(int key) {
		if (guard17 != SplashScreen.codes[17]) {
			return false;
		}
		return (prevPressedKeys & key) != 0;
	}

	public static final boolean isHeld(int key) {
		if (guard16 != SplashScreen.codes[16]) {
			return false;
		}
		return (lastHeldKeys & key) != 0;
	}

	/**
	 * Soft keys are checked first, then game actions, then raw digits, so a digit the device maps
	 * to a game action returns the direction bit. Bits are left 1, right 2, up 4, down 8 and fire
	 * 16.
	 */
	private int mapKeyCode(int keyCode) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		if (keyCode == -6) {
			return 32;
		}

		if (keyCode == -7) {
			return 64;
		}
		int gameActionKeyCode = 0;

		// If getGameAction throws, the value stays 0, and the raw digit table below still decides
		// the key.
		try {
			gameActionKeyCode = getGameAction(keyCode);
		} catch (Exception err) {
			System.out.println("getGameAction(keyCode) error");
		}
		switch (gameActionKeyCode) {
		case Canvas.UP:
			return 4;

		case Canvas.DOWN:
			return 8;

		case Canvas.LEFT:
			return 1;

		case Canvas.RIGHT:
			return 2;

		case Canvas.FIRE:
			return 16;
		}

		// Keys 2, 4, 6, 8 and 5 reuse the direction and fire bits, so keypad and game-action input
		// behave the same way.
		switch (keyCode) {
		default:
			break;

		case '0':
			return 128;

		case '1':
			return 256;

		case '2':
			return 4;

		case '6':
			return 2;

		case '4':
			return 1;

		case '8':
			return 8;

		case '5':
			return 16;

		case '3':
			return 1024;

		case '7':
			return 16384;

		case '9':
			return 65536;

		case Canvas.KEY_STAR:
			return 131072;

		case Canvas.KEY_POUND:
			return 262144;
		}

		return 0;
	}

	public static void logException(Exception err) {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		err.printStackTrace();
	}

	/**
	 * Apart from the guard check, the message is discarded.
	 */
	public static void logError(String str) {
		if (guard14 != SplashScreen.codes[14]) {
			return;
		}
	}

	/**
	 * Spawns every record without an actor that passes isInView, then updates the actors, then
	 * moves the camera.
	 */
	public void updateScene() {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		for (int i = 0; i < sceneObjectCount; i++) {
			if (actorSlots[i] == -1 && isInView(i)) {
				spawnActor(i);
			}
		}
		updateActors();
		TileMapView.updateCamera(true);
	}

	/**
	 * A player at zero life in state 45 starts the ending instead of updating the actors; while
	 * paused, no actor updates at all.
	 */
	public void updateActors() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		if (Actor.player.getLife() <= 0 && Actor.player.state == 45) {
			GamePlay.startEnding();
			return;
		}
		if (MainView.paused) {
			return;
		}
		// Counting down means that if an update removes its own actor, the last actor swapped into
		// slot i has already been updated this pass.
		for (int i = actorCount - 1; i >= 0; i--) {
			actors[i].update();
		}
	}

	/**
	 * Returns the existing actor when the record already has one, so repeated calls do not
	 * duplicate it. Returns null for an index out of range.
	 */
	public static Actor spawnActor(int index) {
		if (guard15 != SplashScreen.codes[15]) {
			return null;
		}
		if (index >= 0 && index < sceneObjectCount) {
			if (actorSlots[index] == -1) {
				// Sets bit 0x10 in the record's flag byte and loads the actor's state from the
				// record.
				sceneData[sceneOffsets[index] + 4] |= 0x10;
				tempActor = actors[actorCount];
				tempActor.selfIndex = (short) actorCount;
				tempActor.targetId = index;
				actorSlots[index] = actorCount;
				tempActor.readState(sceneData, sceneOffsets[index]);
				actorCount++;
				return tempActor;
			}
			return actors[actorSlots[index]];
		}
		return null;
	}

	/**
	 * Saves state back into the record, then fills the hole with the last live actor. With five
	 * live actors, removing slot 1 moves actor 4 into slot 1, updates its selfIndex and actorSlots
	 * entry, and parks the removed actor at 4.
	 */
	public void removeActor(Actor actor) {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		int index = actor.targetId;
		actorSlots[index] = -1;
		actor.writeState(sceneData, sceneOffsets[index]);
		actorCount--;
		// 用最后一个角色填补空出的位置
		if (actor.selfIndex != actorCount) {
			short slot = actor.selfIndex;
			actors[slot] = actors[actorCount];
			actors[slot].selfIndex = slot;
			actorSlots[actors[slot].targetId] = (byte) slot;
			actors[actorCount] = actor;
		}
		actor.reset();
	}

	/**
	 * Writes every live actor's state into its scene record without removing it.
	 */
	public static void saveActors() {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		for (int i = 0; i < actorCount; i++) {
			int index = actors[i].targetId;
			actors[i].writeState(sceneData, sceneOffsets[index]);
		}
	}

	public void resetActors() {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		for (int i = 0; i < 55; i++) {
			actors[i].reset();
		}
		actorCount = 0;
	}

	/**
	 * Requires bit 0x10 in the flag byte; bit 8 makes the record always active. Otherwise the
	 * camera view must overlap the object's position widened by 120 on each side. An object at
	 * x=500 spans 380..620, so a camera at x=200 with width 176 (right edge 376) misses it.
	 */
	public boolean isInView(int index) {
		if (guard14 != SplashScreen.codes[14]) {
			return false;
		}
		recordOffset = sceneOffsets[index];
		recordFlags = sceneData[recordOffset + 4];
		if ((recordFlags & 0x10) == 0) {
			return false;
		}
		if ((recordFlags & 8) != 0) {
			return true;
		}
		if (TileMapView.tiles == null) {
			return false;
		}
		objectX = Actor.readSample(index, 6, 2);
		objectY = Actor.readSample(index, 8, 2);
		activeMargin = 120;
		activeLeft = objectX - activeMargin;
		activeTop = objectY - activeMargin;
		if (TileMapView.cameraX + TileMapView.viewWidth >= activeLeft
				&& TileMapView.cameraY + TileMapView.viewHeight >= activeTop) {
			activeRight = objectX + activeMargin;
			activeBottom = objectY + activeMargin;
			if (TileMapView.cameraX <= activeRight && TileMapView.cameraY <= activeBottom) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * Starts from pool order and repeatedly swaps adjacent entries whose lower-ranked actor sits
	 * later. The check sortCurrent > sortPrevious lets each pair swap at most once. For example,
	 * if actor 0 has rank 7 and actor 1 has rank 0, actor 1 is drawn first.
	 */
	private void sortActors() {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		for (int i = 0; i < actorCount; i++) {
			drawIndices[i] = i;
		}
		for (int i = 0; i < actorCount; i++) {
			for (int j = actorCount - 1; j > 0; j--) {
				sortCurrent = drawIndices[j];
				sortPrevious = drawIndices[j - 1];
				if (drawOrder[actors[sortCurrent].actorType] < drawOrder[actors[sortPrevious].actorType]
						&& sortCurrent > sortPrevious) {
					swapIndices(j, j - 1);
				}
			}
		}
	}

	public void swapIndices(int first, int second) {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		swapTemp = drawIndices[first];
		drawIndices[first] = drawIndices[second];
		drawIndices[second] = swapTemp;
	}

	/**
	 * Player state 43 clears the background first; enemy shots are drawn only on the last level.
	 */
	public void paintScene() {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		if (Actor.player != null && Actor.player.state == 43) {
			Hud.fillBackground(graphics, 0);
		}
		sortActors();
		for (int i = 0; i < actorCount; i++) {
			actors[drawIndices[i]].draw(graphics, TileMapView.cameraX, TileMapView.cameraY);
		}
		Actor.drawBullets(graphics, TileMapView.cameraX, TileMapView.cameraY);
		Actor.drawEffects(graphics, TileMapView.cameraX, TileMapView.cameraY);
		if (GamePlay.level == GamePlay.levelCount - 1) {
			Actor.drawEnemyShots(graphics, TileMapView.cameraX, TileMapView.cameraY);
		}
		gamePlay.drawDamageNumbers(graphics, TileMapView.cameraX, TileMapView.cameraY);
	}

	/**
	 * True when any live actor has actorType 5 and state 4.
	 */
	public static boolean hasSpecialActor() {
		if (guard15 != SplashScreen.codes[15]) {
			return false;
		}
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].actorType == 5 && actors[i].state == 4) {
				return true;
			}
		}
		return false;
	}

	/**
	 * loadedImages runs parallel to resourceNames; levelMasks holds one bit per image index per
	 * level, and loadedMask marks the images currently loaded.
	 */
	public static Image loadedImages[] = null;
	public static String resourceNames[] = null;
	public static String sceneStrings[];
	public static SpriteFrames animations[] = null;

	public static long levelMasks[];
	public static long loadedMask = 0L;

	/**
	 * Cumulative end offsets of each part, read by openStream and dropped by closeStream;
	 * sceneSize works only between those two calls.
	 */
	private static byte offsetTable[];

	private static int tableCount = 0;


	/**
	 * File layout: a 16-bit part count, 4-byte big-endian end offsets, then the parts back to
	 * back; -1 selects the last part. With offsets {10, 25, 40}, part 2 skips 25 bytes after the
	 * table.
	 */
	private InputStream openStream(String name, int part)
			throws IOException {
		if (guard17 != SplashScreen.codes[17]) {
			return null;
		}
		InputStream is;
		is = name.getClass().getResourceAsStream(name);
		tableCount = readShort(is);
		offsetTable = new byte[tableCount * 4];
		MainView.readFully(is, offsetTable, 0, tableCount * 4);
		int skip = 0;
		// -1 表示最后一部分
		if (part == -1) {
			part = tableCount - 1;
		}
		if (part > 0) {
			// 前一部分的结束偏移
			skip += readInt32(offsetTable, (part - 1) * 4);
		}
		is.skip(skip);
		return is;
	}

	/**
	 * Part length is its end offset minus the previous end; with offsets {10, 25, 40}, part 2 is
	 * 40 - 25 = 15 bytes.
	 */
	private int sceneSize(int part) {
		if (guard17 != SplashScreen.codes[17]) {
			return 0;
		}
		int skip = 0;
		if (part > 0) {
			skip += readInt32(offsetTable, (part - 1) * 4);
		}
		return readInt32(offsetTable, part * 4) - skip;
	}

	private void closeStream(InputStream is) throws Exception {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		is.close();
		offsetTable = null;
	}

	/**
	 * Per level: a count byte, then that many animation ids; each id sets the bit of its
	 * animation's image index. Java long shifts use only the low 6 bits, so indexes wrap at 64.
	 */
	public void loadLevels() throws Exception {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		InputStream is = openStream("/addi.bin", 0);
		int levelNum = MainView.readByte(is);
		GamePlay.levelCount = (byte) levelNum;
		System.out.println("GamePlay.m_levelNum="+GamePlay.levelCount);
		levelMasks = new long[levelNum];
		int imgNum;
		for (int i = 0; i < levelNum; i++) {
			imgNum = MainView.readByte(is);
			for (int num = 0; num < imgNum; num++) {
				levelMasks[i] |= 1L << animations[MainView.readByte(is)].imageIndex;
			}
		}
		closeStream(is);
	}

	public void loadAnimations() throws Exception {
		if (guard17 != SplashScreen.codes[17]) {
			return;
		}
		InputStream in = openStream("/anim.bin", 0);
		// The returned size is not used.
		sceneSize(0);
		// 总的动画数量
		int count = MainView.readShort(in);

		animations = new SpriteFrames[count];
		for (int i = 0; i < animations.length; i++) {
			animations[i] = new SpriteFrames();
			animations[i].load(in);
		}
		// Needs at least 11 animations when no effect sprite is set yet.
		if(Actor.effectSprite == null){
			Actor.effectSprite = animations[10];
		}

		closeStream(in);
	}

	public void loadMap(int level) throws Exception {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		InputStream stream = openStream("/map.bin", level);
		sceneSize(level);
		map.loadMap(stream);
		closeStream(stream);
	}

	/**
	 * Part -1 holds the image resource names and sizes loadedImages to match; other parts replace
	 * sceneStrings. The count is an unsigned byte, so each list holds at most 255 strings.
	 */
	public void loadStrings(int part) throws Exception {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		DataInputStream is = new DataInputStream(openStream("/str.bin", part));
		int count = is.readUnsignedByte();
		int index;
		if (part == -1) {
			resourceNames = new String[count];
			loadedImages = new Image[count];
			for (index = 0; index < count; index++) {
				resourceNames[index] = is.readUTF();
			}
		} else {
			sceneStrings = new String[count];
			for (index = 0; index < count; index++) {
				sceneStrings[index] = is.readUTF();
			}
		}
		closeStream(is);
	}

	public void loadScene(int part) throws Exception {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		// When the level is already loaded, the existing sceneData is reparsed instead of being
		// read again.
		if (!GamePlay.levelLoaded) {
			InputStream is = openStream("/scn.bin", part);
            sceneData = new byte[sceneSize(part)];
            MainView.readFully(is, sceneData, 0, sceneData.length);
            closeStream(is);
        }

		int cursor = 0;
        sceneObjectCount = readUShort(sceneData, cursor);
        sceneOffsets = new int[sceneObjectCount];
        actorSlots = new byte[sceneObjectCount];

        for (int i = 0; i < actorSlots.length; i++) {
        	actorSlots[i] = -1;
        }

        // Records follow the 2-byte object count; each has a 2-byte length prefix, so the next
        // record starts 2 + length bytes further on.
        cursor += 2;

        for (int i = 0; i < sceneObjectCount; i++) {
        	sceneOffsets[i] = cursor;
            int recordLength = readUShort(sceneData, cursor);
            cursor += 2;
            cursor += recordLength;
        }
	}

	/**
	 * Loads an image on first use and returns its index unchanged. In packed mode "hero.png" is
	 * opened as "/hero.i".
	 */
	public static int ensureImage(int index) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		if (loadedImages[index] != null) {
			return index;
		}
		String fileName = "/" + resourceNames[index];

		if (resourceMode == 1) {
			fileName = fileName.substring(0, fileName.length() - 4)
					+ imageSuffixes[resourceMode];
		}

		loadedImages[index] = loadImage(fileName);

		return index;
	}

	/**
	 * Requires the image to be loaded already, for example by ensureImage.
	 */
	public static int getImageWidth(int index) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		return loadedImages[index].getWidth();
	}

	public static void releaseImage(int index) {
		if (guard15 != SplashScreen.codes[15]) {
			return;
		}
		if (loadedImages[index] != null) {
			loadedImages[index] = null;
		}
	}

	/**
	 * Clearing loadedMask makes the next setLevelMask treat every image of that level as new.
	 */
	public void releaseAllImages() {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		for (int i = 0; i < loadedImages.length; i++) {
			releaseImage(i);
		}
		loadedMask = 0L;
	}

	/**
	 * Diffs the level's mask against loadedMask. For example, going from bits {1,2} to {2,3}
	 * releases 1 and loads 3. Bit 10 is always loaded and never released. Special indexes in the
	 * mask go through loadImageForState each call so a change in star rank can recolour them.
	 */
	public void setLevelMask(int part) {
		if (guard14 != SplashScreen.codes[14]) {
			return;
		}
		long mask = levelMasks[part];
		long changed = loadedMask ^ mask;
		long releaseMask = changed & loadedMask;
		long loadMask = changed & mask;
		// 第10张图片始终保持加载
		long alwaysLoadedMask = 0x400L;
		releaseMask &= ~alwaysLoadedMask;
		loadMask |= alwaysLoadedMask;

		long bit = 1L;

		mapState = GamePlay.getStarRank();

		boolean mapStateChanged = false;

		for (int i = 0; i < 64; i++) {
			if ((releaseMask & bit << i) != 0) {
				releaseImage(i);
			} else if (isSpecialType(i) && (mask & bit << i) != 0) {
				loadImageForState(i);
				mapStateChanged = true;
			} else if ((loadMask & bit << i) != 0) {
				ensureImage(i);
			}
		}
		
		// Recorded only after the loop, so every special image in this call compares against the
		// same previous state.
		if (mapStateChanged) {
			lastMapState = mapState;
		}

		loadedMask = mask;
	}
	
	public int lastMapState = -1;
	public int mapState;
	
	
	/**
	 * Returns early when the state is unchanged and the image is present. States 0 and 3 use the
	 * plain image, dropping any recoloured copy first; states 1 and 2 apply the 01 or 02 palette
	 * file.
	 */
	private void loadImageForState(int index) {
		if (guard16 != SplashScreen.codes[16]) {
			return;
		}
		if (lastMapState == mapState && loadedImages[index] != null) {
			return;
		}
		String fileName = "/" + resourceNames[index];
		String baseName = fileName.substring(0, fileName.length() - 4);
		switch (mapState) {
		case 0:
		case 3:
			if (lastMapState!= 0 && lastMapState != 3) {
	           loadedImages[index] = null;
			}
            ensureImage(index);
			break;
            
		case 2:
            loadedImages[index] = loadPaletteImage(fileName, baseName + "02.plt");
            break;

        case 1:
            loadedImages[index] = loadPaletteImage(fileName, baseName + "01.plt");
            break;
            
		}
	}

	public static boolean isSpecialType(int type) {
		if (guard14 != SplashScreen.codes[14]) {
			return false;
		}
		return type == 1 || type == 0 || type == 5;
	}

	/**
	 * Drops scene data and strings and returns every actor to the spare pool.
	 */
	public void resetScene() {
		if (guard14 != SplashScreen.codes[14]) {
			return;
		}
		sceneStrings = null;
		sceneData = null;
		if (actorSlots != null) {
			for (int i = 0; i < actorSlots.length; i++) {
				actorSlots[i] = -1;
			}
		}
		resetActors();
		actorCount = 0;
	}

	/**
	 * Inclusive range: randomRange(3, 5) takes a value modulo 3 and adds 3, giving 3..5.
	 */
	public static int randomRange(int min, int max) {
		if (guard16 != SplashScreen.codes[16]) {
			return 0;
		}
		return Math.abs(random.nextInt()) % (max + 1 - min) + min;
	}

	public static int randomInt(int bound) {
		if (guard16 != SplashScreen.codes[16]) {
			return 0;
		}
		return Math.abs(random.nextInt()) % bound;
	}

	private static Random random = new Random();

	public static byte animSpeed = 1;

	public static byte animStep = 1;

	/**
	 * Sine of 0..90 degrees scaled so that 1024 means 1.0; 91 entries.
	 */
	public static final short sinTable[] = { 0, 18, 36, 54, 71, 89, 107, 125,
			143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316, 333, 350,
			367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558,
			573, 587, 602, 616, 630, 644, 658, 672, 685, 698, 711, 724, 737,
			749, 761, 773, 784, 796, 807, 818, 828, 839, 849, 859, 868, 878,
			887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974,
			979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018,
			1020, 1022, 1023, 1023, 1024, 1024 };

	/**
	 * Folds any angle into 0..90 and sets the sign: sin(270) gives -sinTable[90] = -1024, and
	 * sin(-30) gives 330, then 150, then 30, so -512.
	 */
	public static int sin(int angle) {
		if (guard17 != SplashScreen.codes[17]) {
			return 0;
		}
		if (Math.abs(angle) > 360) {
			angle %= 360;
		}
		if (angle < 0) {
			angle = 360 + angle;
		}
		if (angle > 180) {
			angle -= 180;
			if (angle > 90) {
				angle = 180 - angle;
			}
			return -sinTable[angle];
		} else {
			if (angle > 90) {
				return sinTable[180 - angle];
			}
			return sinTable[angle];
		}
	}

	/**
	 * cos(0) = sin(90) = 1024.
	 */
	public static int cos(int angle) {
		if (guard16 != SplashScreen.codes[16]) {
			return 0;
		}
		return sin(90 - angle);
	}

	/**
	 * Scales by the fixed-point sine: mulSin(100, 30) = 100*512 >> 10 = 50.
	 */
	public static int mulSin(int value, int angle) {
		if (guard14 != SplashScreen.codes[14]) {
			return 0;
		}
		return value * sin(angle) >> 10;
	}

	public static int mulCos(int value, int angle) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		return value * cos(angle) >> 10;
	}

	/**
	 * Shared by readInt and readShort.
	 */
	private static byte[] readBuffer = new byte[4];

	/**
	 * Big-endian: the bytes {0,0,1,2} give 258.
	 */
	public static int readInt(InputStream is) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		int i;
		try {
			for (i = 0; i < 4; i++) {
				readBuffer[i] = (byte) is.read();
			}
			return readInt32(readBuffer, 0);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Unsigned big-endian 16-bit value, 0..65535.
	 */
	public static int readShort(InputStream is) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		int i;
		try {
			for (i = 0; i < 2; i++) {
				readBuffer[i] = (byte) is.read();
			}
			return readUShort(readBuffer, 0);
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Returns 0..255, or -1 at end of stream or on an exception.
	 */
	public static int readByte(InputStream is) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		try {
			return is.read();
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Returns the signed byte, or -1 when the index is out of range.
	 */
	public static int byteAt(byte[] data, int index) {
		if (guard15 != SplashScreen.codes[15]) {
			return 0;
		}
		if (index >= 0 && index < data.length) {
			return data[index];
		}
		return -1;
	}

	/**
	 * Reads one byte at a time into data[offset..offset+length-1]; returns length, or -1 on an
	 * exception.
	 */
	public static int readFully(InputStream is, byte[] data, int offset,
			int length) {
		if (guard16 != SplashScreen.codes[16]) {
			return 0;
		}
		int i;
		try {
			for (i = 0; i < length; i++) {
				data[offset + i] = (byte) is.read();
			}
			return length;
		} catch (Exception ex) {
			return -1;
		}
	}

	public static int skipBytes(InputStream is, int count) {
		if (guard14 != SplashScreen.codes[14]) {
			return 0;
		}
		int i;
		try {
			for (i = 0; i < count; i++) {
				is.read();
			}
		} catch (Exception ex) {
			return -1;
		}
		return -1;
	}

	/**
	 * Corrects each signed byte to unsigned: the bytes {0x01, 0xFF} give (1 << 8) + (-1) + 256 =
	 * 511.
	 */
	public static final int readUShort(byte[] src, int index) {
		if (guard16 != SplashScreen.codes[16]) {
			return 0;
		}
		int result;
		int high = src[index++];
		if (high < 0)
			high += 256;
		result = (high << 8) + src[index];
		if (src[index] < 0)
			result += 256;
		return result;
	}

	/**
	 * Accumulates four bytes big-endian, adding 256 for each negative byte; the bytes {0,0,1,2}
	 * give 258.
	 */
	public static final int readInt32(byte[] src, int index) {
		if (guard14 != SplashScreen.codes[14]) {
			return 0;
		}
		int result = 0;
		int i = 0;
		while (i < 4) {
			result = (result << 8) + src[index];
			if (src[index] < 0)
				result += 256;
			i++;
			index++;
		}
		return result;
	}

}
