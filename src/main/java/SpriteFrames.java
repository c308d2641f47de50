/*
 * Reads sprite animation data from a stream and draws frames built from rectangles cut out of one
 * loaded image. load() fills the rectangle table, the per-frame part lists and the piece tables in
 * stream order. drawFrame() then draws each part of a frame, applying optional mirroring and
 * turning the part's transform code into the value Hud.drawRegion() takes through mapTransform().
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class SpriteFrames {
	public int imageIndex;
    public byte frameIndices[];
    public byte[] frameFlags;
    /**
     * Four shorts per rectangle, read in drawFrame() as x, y, width and height within the image.
     */
    public short spriteRects[];
    /**
     * For each frame, four shorts per part: rectangle index, transform code, x offset and y
     * offset.
     */
    public short frameParts[][];
    public short[] currentFrame;
    public int frameLength;
    public byte[] pieceTypes;
    public byte[][] pieceSequences;
    public byte[] pieceFlags;
    public short[] pieceOffsets;
    public byte[] pieceCounts;

    public void load(InputStream stream) throws Exception {
        // leading value is read and ignored
        MainView.readShort(stream);
        imageIndex = MainView.readShort(stream);
        int rectCount = MainView.readShort(stream);
        spriteRects = new short[rectCount * 4];
        for(int i = 0; i < rectCount; i++) {
            spriteRects[i * 4] = (short)MainView.readShort(stream);
            spriteRects[i * 4 + 1] = (short)MainView.readShort(stream);
            spriteRects[i * 4 + 2] = (short)MainView.readShort(stream);
            spriteRects[i * 4 + 3] = (short)MainView.readShort(stream);
        }

        int frameCount = MainView.readShort(stream);
        frameIndices = new byte[frameCount * 4];
        frameFlags = new byte[frameCount * 4];
        frameParts = new short[frameCount][];
        for(int i = 0; i < frameCount; i++) {
            // per-frame byte that is read and ignored
            MainView.readByte(stream);
            int partCount = MainView.readByte(stream);
            frameParts[i] = new short[partCount * 4];
            for(int j = 0; j < partCount * 4; j++)
                frameParts[i][j] = (short)MainView.readShort(stream);

            // Each frame has exactly four index bytes and four flag bytes, stored at offset i * 4.
            MainView.readFully(stream, frameIndices, i << 2, 4);
            MainView.readFully(stream, frameFlags, i << 2, 4);
        }

        int pieceCount = MainView.readShort(stream);
        pieceCounts = new byte[pieceCount];
        pieceSequences = new byte[pieceCount][];
        pieceFlags = new byte[pieceCount];
        pieceOffsets = new short[pieceCount * 4];
        pieceTypes = new byte[pieceCount];
        for(int i = 0; i < pieceCount; i++) {
            int pieceSize = MainView.readByte(stream);
            int breakCount = MainView.readByte(stream);
            pieceCounts[i] = (byte)breakCount;
            pieceSequences[i] = new byte[breakCount * 2];
            MainView.readFully(stream, pieceSequences[i], 0, breakCount * 2);
            pieceFlags[i] = (byte)MainView.readByte(stream);
            // The number of offset shorts comes from the piece size less the break-count byte, the
            // sequence bytes and the flag byte, e.g. size 10 with 2 breaks gives (10 - 1 - 4 - 1)
            // / 2 = 2.
            int offsetCount = (pieceSize - 1 - breakCount * 2 - 1) / 2;
            for(int j = 0; j < offsetCount; j++)
                pieceOffsets[i * 4 + j] = (short)MainView.readShort(stream);

            pieceTypes[i] = (byte)MainView.readByte(stream);
        }
    }

    public int getPieceByte(int pieceIndex, int index) {
        if(pieceIndex < 0 || pieceIndex >= pieceCounts.length)
            return -1;
        // Returns -1 for a piece or pair index out of range; otherwise it returns the first byte
        // of the pair, read unsigned as 0 to 255.
        if(index < 0 || index >= pieceCounts[pieceIndex])
            return -1;
        else
            return pieceSequences[pieceIndex][index << 1] & 0xff;
    }

    public void drawFrame(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frameIndex) {
        currentFrame = frameParts[frameIndex];
        frameLength = currentFrame.length;
        int index = 0;
        for(int i = 0; i < frameLength; i += 4) {
            // The rectangle index is masked to 0 to 255 and multiplied by 4 to reach its x entry.
            index = (currentFrame[i] & 0xff) << 2;
            int transform = currentFrame[i + 1] & 0xff;
            short rx = spriteRects[index];
            short ry = spriteRects[index + 1];
            short rw = spriteRects[index + 2];
            short rh = spriteRects[index + 3];
            int dx = x;
            int dy = y;
            // Mirroring in x moves the part to the other side of the anchor, e.g. offset 10 at x
            // 100 gives 90 instead of 110; it also swaps codes 4 and 12 and codes 8 and 16, and
            // toggles bit 1 for other codes.
            if(flipX) {
                dx -= currentFrame[i + 2];
                if(transform == 12)
                    transform = 4;
                else
                if(transform == 4)
                    transform = 12;
                else
                if(transform == 16)
                    transform = 8;
                else
                if(transform == 8)
                    transform = 16;
                else
                    transform ^= 1;
            } else {
                dx += currentFrame[i + 2];
            }
            if(flipY) {
                // Mirroring in y swaps codes 8 and 12 and codes 16 and 4, and toggles bit 2 for
                // other codes.
                dy -= currentFrame[i + 3];
                if(transform == 8)
                    transform = 12;
                else
                if(transform == 12)
                    transform = 8;
                else
                if(transform == 16)
                    transform = 4;
                else
                if(transform == 4)
                    transform = 16;
                else
                    transform ^= 2;
            } else {
                dy += currentFrame[i + 3];
            }
            // Shifts the draw position so the part keeps its place once transformed; when bit 8 is
            // set, the rectangle's height is used for x and its width for y.
            if((transform & 8) != 0) {
                if((transform & 1) == 0)
                    dx -= rh;
                if((transform & 4) != 0)
                    dy -= rw;
                if((transform & 2) != 0)
                    dy -= rw;
            } else {
                if((transform & 1) != 0)
                    dx -= rw;
                if((transform & 2) != 0)
                    dy -= rh;
            }
            if(transform == 4)
                dy -= rw;
            // Codes not listed in mapTransform() become 0.
            transform = mapTransform(transform);
            Hud.drawRegion(dx, dy, rw, rh, rx, ry, MainView.loadedImages[imageIndex], graphics, transform);
        }

    }

    /**
     * Turns the part transform codes used here into the values Hud.drawRegion() takes, e.g. 3,
     * both mirror bits, becomes 4, and 12 becomes 64.
     */
    public int mapTransform(int transform) {
        int result = 0;
        switch(transform) {
        case 1:
            result = 1;
            break;

        case 2:
            result = 2;
            break;

        case 3:
            result = 4;
            break;

        case 4:
            result = 16;
            break;

        case 8:
            result = 8;
            break;

        case 12:
            result = 64;
            break;

        case 16:
            result = 32;
            break;
        }
        return result;
    }
}
