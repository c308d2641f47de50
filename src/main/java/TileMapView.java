/*
 * Draws a scrolling tile map through a wrap-around off-screen buffer and moves the camera that
 * picks which part of it is shown. loadMap reads the map header and tile words from a stream,
 * sizes the buffers through init, adds a sprite for each vertical run of tiles and resets the
 * camera. updateCamera aims at the focused actor, eases and clamps the camera, and drives a timed
 * exit sequence that gives the focus back to the player. setFocus then fills the buffer for the
 * whole view, after which render draws only newly exposed tile columns and rows and copies the
 * buffer to the screen in one to four pieces. Nearly all state is in static fields shared by these
 * methods, and render draws nothing until setFocus has given a focus.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMapView {

    /**
     * Pixel size of one tile; loadMap replaces both from the map header before init sizes the
     * buffers.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;

    /**
     * Tile size used by getTileAt and the sprite scan; loadMap sets these equal to tileWidth and
     * tileHeight.
     */
    public static int cellWidth = 16;
    public static int cellHeight = 16;

    /**
     * Index into MainView.loadedImages of the tile sheet; createBuffers sets it to -1, and loadMap
     * puts the loaded id back afterwards.
     */
    public static int mapId = -1;
    /**
     * Number of tiles across the sheet image, used to turn a tile index into a source position.
     */
    public static int tilesPerRow;

    public static int mapColumns;
    public static int mapRows;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    /**
     * One word per map cell in row-major order: the low 8 bits are the sheet index (0xFF for
     * empty), bits 8 to 13 the type, and bits 14 and 15 the transform flags.
     */
    public static short[] tiles;

    public static int tileColumns;
    public static int tileRows;
    public static int tileCount;

    public static int cameraX;
    public static int cameraY;

    public static Image mapBuffer;
    public static Image tileBuffer;
    public static Graphics mapGraphics;
    public static Graphics tileGraphics;

    public static int viewWidth;
    public static int viewHeight;

    /**
     * Ring buffer size in tiles: two more than fit in the view, which is as many tiles as any
     * camera position touches, so each visible tile gets its own slot.
     */
    private static int bufferTilesX;
    private static int bufferTilesY;
    public static int visibleTilesX;
    public static int visibleTilesY;

    /**
     * Tile range already drawn into the buffer; render compares the new range with it so that only
     * the new edge is drawn.
     */
    private static int prevLeftTile;
    private static int prevTopTile;
    private static int prevRightTile;
    private static int prevBottomTile;
    public static int leftTile;
    public static int topTile;
    public static int rightTile;
    public static int bottomTile;

    /**
     * Start and end of the view inside the buffer, in buffer pixels, taken modulo the buffer size
     * in render.
     */
    public int bufferX;
    public int bufferXEnd;
    public int bufferY;
    public int bufferYEnd;
    /**
     * True when the view does not cross the buffer's right edge (wrapX) or bottom edge (wrapY), so
     * one copy covers that axis.
     */
    public static boolean wrapX;
    public static boolean wrapY;

    private static Graphics screenGraphics = null;

    /**
     * Scratch values for drawRegion, kept in fields rather than locals.
     */
    public static int tileValue;
    public static int drawX;
    public static int drawY;
    public static int tileIndex;
    public static int tileFlag;
    public static int srcX;
    public static int srcY;

    public static int tileX;
    public static int tileY;

    public static Actor focus;

    /**
     * Camera limits; resetCamera sets the maximums so the view's right and bottom edges meet the
     * map's.
     */
    public static int maxCameraX;
    public static int minCameraX;
    public static int maxCameraY;
    public static int minCameraY;

    public static byte spacingX = 32;
    public static byte spacingY = 32;

    /**
     * Horizontal screen position of the focus: 4/11 or 7/11 of the width for facingFlag 0 or 1,
     * otherwise the middle. A 176-pixel view gives 64, 112 and 88.
     */
    public static int[] offsetTable = new int[3];
    /**
     * Screen y of the focus: 30 pixels below the middle of the view.
     */
    public static int horizonY;
    public static boolean exitPending;
    public static Actor pendingSprite;
    public static Actor followSprite;
    public static int transitionStep;
    public static int selectedIndex;
    public static int savedCameraX;
    public static int savedCameraY;
    public static int targetX;
    public static int targetY;
    public static int easeStep = 0;
    public static int prevCameraX;
    public static int prevCameraY;
    public static int spriteOffset = 0;
    public static int clampedY = 0;
    public static int spriteBonus;
    public static boolean levelDone;
    /**
     * True when the last updateCamera changed the camera; the exit sequence and the last-level
     * popup wait until it is false.
     */
    public static boolean cameraMoved;

    /**
     * Sizes the view from MainView and rebuilds the buffers; createBuffers sets mapId to -1, so a
     * caller that keeps a map must save and restore it, as loadMap does.
     */
    public static void init() {
        viewWidth = MainView.screenWidth;
        viewHeight = MainView.screenHeight;

        bufferTilesX = viewWidth / tileWidth + 2;
        bufferTilesY = viewHeight / tileHeight + 2;
        visibleTilesX = viewWidth / tileWidth + 2;
        visibleTilesY = viewHeight / tileHeight + 2;

        offsetTable[0] = 4 * viewWidth / 11;
        offsetTable[1] = 7 * viewWidth / 11;
        offsetTable[2] = viewWidth >> 1;

        horizonY = (viewHeight >> 1) + 30;
        createBuffers();
    }

    private static void createBuffers() {
        mapBuffer = Image.createImage(bufferTilesX * tileWidth, bufferTilesY * tileHeight);
        mapGraphics = mapBuffer.getGraphics();
        tileBuffer = Image.createImage(tileWidth, tileHeight);
        tileGraphics = tileBuffer.getGraphics();
        mapId = -1;
    }

    /**
     * Reads one skipped byte, then shorts for the image id, columns, rows, tile width, tile height
     * and one word per cell, in that order; the tile size must be known before init so the buffers
     * fit whole tiles.
     */
    public void loadMap(InputStream stream) {
        MainView.skipBytes(stream, 1);
        int oldId = mapId;
        mapId = MainView.readShort(stream);

        // Frees the previous sheet image only when a different, in-range id is loaded, so
        // reloading the same map keeps its image.
        if (mapId != oldId && oldId >= 0 && oldId < MainView.loadedImages.length) {
            MainView.loadedImages[oldId] = null;
        }

        MainView.ensureImage(mapId);

        mapColumns = MainView.readShort(stream);
        mapRows = MainView.readShort(stream);
        tileWidth = MainView.readShort(stream);
        tileHeight = MainView.readShort(stream);
        // The buffers hold whole tiles of this map's size; they keep the map's image
        int loadedId = mapId;
        init();
        mapId = loadedId;
        // Example: a 128-pixel sheet of 16-pixel tiles gives 8 tiles per row.
        tilesPerRow = MainView.getImageWidth(mapId) / tileWidth;

        int total = mapColumns * mapRows;

        mapPixelWidth = mapColumns * tileWidth;
        mapPixelHeight = mapRows * tileHeight;
        tiles = new short[total];

        for (int i = 0; i < total; i++) {
            tiles[i] = (short) MainView.readShort(stream);
        }

        tileColumns = mapColumns;
        tileRows = mapRows;
        cellWidth = tileWidth;
        cellHeight = tileHeight;
        tileCount = tileColumns * tileRows;

        // Type 4 tiles start a vertical run that ends at a type 9 tile below.
        for (int i = 0; i < tileCount; i++) {
            if (getTileType(i) == 4) {
                int col = i % tileColumns;
                int row = i / tileColumns;
                // The run starts at the tile directly below, and len already counts the type 4
                // tile.
                int pos = row * tileColumns + col + tileColumns;
                int len = 1;

                // Walks down until a type 9 tile, the map's bottom or a length above 30; the later
                // increment counts the end tile, so a 9 two rows below gives len 3 and a 9
                // directly below gives 2.
                while (pos < tileCount && getTileType(pos) != 9) {
                    len++;
                    pos += tileColumns;
                    if (pos >= tileCount || len > 30) break;
                }

                len++;
                // Passes a point 8 pixels into the start tile and the run length in tiles.
                GamePlay.addSprite(col * cellWidth + 8, row * cellHeight + 8, len);
            }
        }

        resetCamera();
    }

    /**
     * Clears the focus, so render draws nothing until setFocus is called.
     */
    public void resetCamera() {
        maxCameraX = mapColumns * tileWidth - viewWidth;
        minCameraX = 0;
        maxCameraY = mapRows * tileHeight - viewHeight;
        minCameraY = 0;
        cameraX = 0;
        cameraY = 0;
        focus = null;
    }

    public void render(Graphics graphics) {
        screenGraphics = graphics;

        if (focus == null) {
            System.out.println("error render");
            return;
        }

        // Inclusive range of tiles the view touches.
        leftTile = cameraX / tileWidth;
        topTile = cameraY / tileHeight;
        rightTile = (cameraX + viewWidth) / tileWidth;
        bottomTile = (cameraY + viewHeight) / tileHeight;

        if (leftTile != prevLeftTile || rightTile != prevRightTile) {
            if (rightTile > prevRightTile) {
                // Camera moved right: only the new columns are drawn, e.g. prevRightTile 11 and
                // rightTile 12 draws column 12 for every visible row.
                drawRegion(prevRightTile + 1, topTile, rightTile, bottomTile);
            } else if (leftTile < prevLeftTile) {
                drawRegion(leftTile, topTile, prevLeftTile - 1, bottomTile);
            }

            prevLeftTile = leftTile;
            prevRightTile = rightTile;
        }

        if (topTile != prevTopTile || bottomTile != prevBottomTile) {
            if (bottomTile > prevBottomTile) {
                // Rows use the updated column range, so a diagonal move also fills the corner
                // tile.
                drawRegion(leftTile, prevBottomTile + 1, rightTile, bottomTile);
            } else if (topTile < prevTopTile) {
                drawRegion(leftTile, topTile, rightTile, prevTopTile - 1);
            }

            prevTopTile = topTile;
            prevBottomTile = bottomTile;
        }

        // Example: 16-pixel tiles and a 176-pixel view give a 208-pixel buffer; cameraX 100 gives
        // bufferX 100 and bufferXEnd 276 % 208 = 68, so the view wraps horizontally.
        bufferX = cameraX % (bufferTilesX * tileWidth);
        bufferY = cameraY % (bufferTilesY * tileHeight);
        bufferXEnd = (cameraX + viewWidth) % (bufferTilesX * tileWidth);
        bufferYEnd = (cameraY + viewHeight) % (bufferTilesY * tileHeight);
        wrapX = bufferX < bufferXEnd;
        wrapY = bufferY < bufferYEnd;

        if (wrapX && wrapY) {
            drawBuffer(bufferX, bufferY, viewWidth, viewHeight, 0, 0);
        } else if (wrapY) {
            // With those numbers, buffer pixels 100 to 208 go to screen 0 to 108 and buffer 0 to
            // 68 go to screen 108, filling 176 pixels.
            int split = bufferTilesX * tileWidth - bufferX;
            drawBuffer(bufferX, bufferY, split, viewHeight, 0, 0);
            drawBuffer(0, bufferY, bufferXEnd, viewHeight, split, 0);
        } else if (wrapX) {
            int split = bufferTilesY * tileHeight - bufferY;
            drawBuffer(bufferX, bufferY, viewWidth, split, 0, 0);
            drawBuffer(bufferX, 0, viewWidth, bufferYEnd, 0, split);
        } else {
            // Both axes wrap, so one copy is made for each corner of the buffer.
            int splitX = bufferTilesX * tileWidth - bufferX;
            int splitY = bufferTilesY * tileHeight - bufferY;
            drawBuffer(bufferX, bufferY, splitX, splitY, 0, 0);
            drawBuffer(0, bufferY, bufferXEnd, splitY, splitX, 0);
            drawBuffer(bufferX, 0, splitX, bufferYEnd, 0, splitY);
            drawBuffer(0, 0, bufferXEnd, bufferYEnd, splitX, splitY);
        }
    }

    /**
     * Draws each tile of the inclusive range into its buffer slot; map indices wrap modulo the map
     * size and slots wrap modulo the buffer size, matching the offsets render uses.
     */
    public static void drawRegion(int startX, int startY, int endX, int endY) {
        tileY = startY;

        while (tileY <= endY) {
            tileX = startX;
            while (tileX <= endX) {
                tileValue = tiles[tileY % mapRows * mapColumns + tileX % mapColumns];
                drawX = tileX % bufferTilesX * tileWidth;
                drawY = tileY % bufferTilesY * tileHeight;
                tileIndex = tileValue & 0xFF;

                // 0xFF in the low byte marks an empty cell, which is painted black.
                if (tileIndex != 0xFF) {
                    tileFlag = 0;
                    // Bits 14 and 15 choose the transform; with 8 tiles per row, index 18 reads
                    // from source (32, 32).
                    tileFlag = Hud.getTransform((tileValue & 16384) != 0, (tileValue & 32768) != 0, false);
                    srcX = tileIndex % tilesPerRow * tileWidth;
                    srcY = tileIndex / tilesPerRow * tileHeight;

                    if (tileFlag == 0) {
                        Hud.drawRegion(drawX, drawY, tileWidth, tileHeight, srcX, srcY, MainView.loadedImages[mapId], mapGraphics, tileFlag);
                    } else {
                        // A transformed tile is first copied alone into tileBuffer, clipped to one
                        // tile, so the transform applies to that tile only; anchor 20 is top-left.
                        tileGraphics.setClip(0, 0, tileWidth, tileHeight);
                        tileGraphics.drawImage(MainView.loadedImages[mapId], 0 - srcX, 0 - srcY, 20);
                        Hud.drawRegion(drawX, drawY, tileWidth, tileHeight, 0, 0, tileBuffer, mapGraphics, tileFlag);
                    }
                } else {
                    mapGraphics.setClip(drawX, drawY, tileWidth, tileHeight);
                    mapGraphics.setColor(0);
                    mapGraphics.fillRect(drawX, drawY, tileWidth, tileHeight);
                }
                tileX++;
            }
            tileY++;
        }
    }

    /**
     * Copies one rectangle of the buffer by clipping to the destination and shifting the whole
     * buffer so (srcX, srcY) lands on (dstX, dstY); does nothing before render has given a
     * Graphics.
     */
    public void drawBuffer(int srcX, int srcY, int width, int height, int dstX, int dstY) {
        if (screenGraphics != null) {
            screenGraphics.setClip(dstX, dstY, width, height);
            screenGraphics.drawImage(mapBuffer, dstX - srcX, dstY - srcY, 20);
        }
    }

    public static void updateCamera(boolean smooth) {
        if (MainView.paused) return;

        if (focus == null) {
            targetX = minCameraX;
            targetY = minCameraY;
        } else {
            // During the first 15 smooth calls with a non-player focus, the camera is held at the
            // saved position.
            if (transitionStep < 15 && smooth && focus != Actor.player) {
                restoreCamera();
                if (!MainView.paused) {
                    transitionStep++;
                }
                return;
            }

            if (focus.facingFlag < 2) {
                spriteOffset = offsetTable[focus.facingFlag];
            } else {
                spriteOffset = offsetTable[2];
            }

            spriteBonus = 0;

            // Type 6 actors in these cases are raised on screen by their hitbox height plus 20;
            // hitBox[1] -40 and hitBox[3] 0 give 60, so with horizonY 134 the focus sits at screen
            // y 74.
            if (focus.actorType == 6 && (focus.state == 23 || focus.state == 13 || focus.hitBox[1] > -10)) {
                spriteBonus = focus.hitBox[3] - focus.hitBox[1] + 20;
            }

            clampedY = horizonY - spriteBonus;
            targetX = focus.posX - spriteOffset;
            targetY = focus.posY - clampedY;

            // The exit sequence advances only on calls where the previous update left the camera
            // still.
            if (exitPending && !cameraMoved) {
                switch (followSprite.actorType) {
                    case 5:
                        if (selectedIndex != -1) {
                            followSprite.setAnimState(selectedIndex, true);
                            selectedIndex = -1;
                            GamePlay.scheduleSound(9, 1);
                        }
                        break;
                }

                if (!MainView.paused) {
                    transitionStep++;

                    // At step 40 the focus goes back to the player with easing; at step 42, once
                    // the player has focus, input is enabled again and the exit state is cleared.
                    if (transitionStep == 40) {
                        setFocus(Actor.player, true);
                    } else if (transitionStep == 42 && focus == Actor.player) {
                        MainView.keysEnabled = true;
                        exitPending = false;

                        if (pendingSprite != null) {
                            pendingSprite.setAlwaysActive(false);
                        }

                        if (followSprite.actorType != 21) {
                            followSprite.setAlwaysActive(false);
                        }

                        pendingSprite = null;
                        followSprite = null;
                        selectedIndex = -1;
                        GamePlay.endFade();
                        levelDone = true;
                    }
                }
            }
        }

        // On the last level, once the exit is done and the camera rests at x 0, the popup opens
        // once because levelDone is cleared.
        if (GamePlay.level == GamePlay.levelCount - 1 && !cameraMoved && levelDone && cameraX == 0 && !GamePlay.needsInit) {
            GamePlay.openPopup(44, 4);
            levelDone = false;
        }

        // Moves a quarter of the remaining distance, capped at 32 pixels per call: 200 pixels away
        // moves 32 and 12 away moves 3. Gaps under 4 give a step of 0, so the camera can stop up
        // to 3 pixels from the target.
        if (smooth) {
            easeStep = 0;

            if (targetX < cameraX) {
                easeStep = cameraX - targetX >> 2;
                easeStep = easeStep > 32 ? 32 : easeStep;
                targetX = cameraX - easeStep;
            } else if (targetX > cameraX) {
                easeStep = targetX - cameraX >> 2;
                easeStep = easeStep > 32 ? 32 : easeStep;
                targetX = cameraX + easeStep;
            }

            if (targetY < cameraY) {
                easeStep = cameraY - targetY >> 2;
                easeStep = easeStep > 32 ? 32 : easeStep;
                targetY = cameraY - easeStep;
            } else if (targetY > cameraY) {
                easeStep = targetY - cameraY >> 2;
                easeStep = easeStep > 32 ? 32 : easeStep;
                targetY = cameraY + easeStep;
            }
        }

        // Clamping comes after easing, and the minimum is checked before the maximum.
        if (targetX < minCameraX) {
            targetX = minCameraX;
        } else if (targetX > maxCameraX) {
            targetX = maxCameraX;
        }

        if (targetY < minCameraY) {
            targetY = minCameraY;
        } else if (targetY > maxCameraY) {
            targetY = maxCameraY;
        }

        prevCameraX = cameraX;
        prevCameraY = cameraY;
        cameraX = targetX;
        cameraY = targetY;
        cameraMoved = prevCameraX != cameraX || prevCameraY != cameraY;
    }

    /**
     * Stores the position that restoreCamera brings back while updateCamera holds the view.
     */
    public static void saveCamera() {
        savedCameraX = cameraX;
        savedCameraY = cameraY;
    }

    public static void restoreCamera() {
        cameraX = savedCameraX;
        cameraY = savedCameraY;
    }

    /**
     * Ignores an actor that already has focus. After moving the camera it marks the current view
     * as drawn and redraws all of it, so the next render only copies the buffer.
     */
    public static void setFocus(Actor sprite, boolean smooth) {
        if (focus == sprite) return;

        focus = sprite;
        updateCamera(smooth);

        if (sprite != null) {
            prevLeftTile = cameraX / tileWidth;
        }

        prevTopTile = cameraY / tileHeight;
        prevRightTile = (cameraX + viewWidth) / tileWidth;
        prevBottomTile = (cameraY + viewHeight) / tileHeight;
        drawRegion(prevLeftTile, prevTopTile, prevRightTile, prevBottomTile);
    }

    /**
     * Returns the type of the tile under a pixel, or -1 when the index falls outside the map; the
     * column is wrapped by the column count. Pixel (40, 20) on a 10-column map of 16-pixel cells
     * is index 12. It overwrites the shared leftTile, topTile and tileValue, which render works
     * out again before using them.
     */
    public static int getTileAt(int pixelX, int pixelY) {
        leftTile = pixelX / cellWidth;
        topTile = pixelY / cellHeight;
        tileValue = topTile * tileColumns + leftTile % tileColumns;

        if (tileValue >= 0 && tileValue < tileCount) {
            return (tiles[tileValue] & 16128) >> 8;
        }

        return -1;
    }

    // Tile type is stored in bits 8..13 of the tile word.
    public static int getTileType(int index) {
        // Expects an index from 0 to tileCount - 1.
        return (tiles[index] & 16128) >> 8;
    }
}
