/*
 * Loads a string table and draws text and image regions for the game. wrapText splits a string
 * into the shared wrappedLines array, and drawPanel and drawWrappedLine then paint those lines.
 * drawRegion clips to the target cell and draws part of an image with a transform code, which
 * getTransform builds from flip and rotate flags. init must run before drawOverlay because it
 * creates the shade image, and loadFont must run before getText.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// 文字、图片的绘制工具
public class Hud {
    public static String[] texts; //font.bin 里的文字表
    /**
     * wrapText refills this from index 0 and sets wrappedLineCount, so entries past the count are
     * left over from earlier calls.
     */
    public static String[] wrappedLines = new String[64];
    public static int wrappedLineCount;
    private static Image shade; //暂停时的半透明遮罩

    // SpriteFrames.mapTransform 的变换码 0,1,2,4,8,16,32,64 对应的 Sprite 变换
    private static final int[] transCodes = {0, 1, 2, 4, 8, 16, 32, 64};
    private static final int[] spriteTrans = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
        Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT90
    };

    public static void init() {
        int[] pixels = new int[MainView.screenWidth * MainView.screenHeight];
        for (int i = 0; i < pixels.length; i++) {
            // In ARGB this is black with alpha 0x40, about a quarter opaque; createRGBImage keeps
            // that alpha because processAlpha is true.
            pixels[i] = 0x40000000;
        }
        shade = Image.createRGBImage(pixels, MainView.screenWidth, MainView.screenHeight, true);
    }

    public static void loadFont(String path) {
        try {
            InputStream in = path.getClass().getResourceAsStream(path);
            DataInputStream data = new DataInputStream(in);
            // The resource holds an unsigned 16-bit count, then that many strings in readUTF's
            // length-prefixed modified UTF-8.
            texts = new String[data.readUnsignedShort()];
            for (int i = 0; i < texts.length; i++) {
                texts[i] = data.readUTF();
            }
            data.close();
        } catch (Exception e) {
            MainView.logError("Hud loadFont() error");
        }
    }

    public static String getText(int id) {
        return texts[id];
    }

    // 按换行符和宽度把文字分成多行
    public static void wrapText(String text, Font font, int width) {
        wrappedLineCount = 0;
        int start = 0;
        int lineWidth = 0;
        // The loop runs one index past the end and feeds in a '\n' there, so the last line is
        // always flushed; empty text gives one empty line.
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != '\n' && lineWidth + font.charWidth(c) <= width) {
                lineWidth += font.charWidth(c);
                continue;
            }
            wrappedLines[wrappedLineCount++] = text.substring(start, i);
            // A newline is dropped, but a character that did not fit starts the next line and its
            // width seeds lineWidth. With width 10 and 4-pixel characters, "abc" gives "ab" and
            // then "c".
            start = c == '\n' ? i + 1 : i;
            lineWidth = c == '\n' ? 0 : font.charWidth(c);
        }
    }

    public static void drawWrappedLine(int i, Graphics g, int x, int y, int colour, int anchor) {
        drawText(wrappedLines[i], g, x, y, colour, anchor);
    }

    public static void drawPanel(Graphics g, int x, int y, int lineHeight, int colour, int anchor) {
        for (int i = 0; i < wrappedLineCount; i++) {
            drawWrappedLine(i, g, x, y + i * lineHeight, colour, anchor);
        }
    }

    public static void drawText(String text, Graphics g, int x, int y, int colour, int anchor) {
        g.setFont(MainView.smallFont);
        g.setColor(colour);
        g.drawString(text, x, y, anchor);
    }

    public static void drawTextShadow(String text, Graphics g, int x, int y, int colour, int shadowColour, int anchor) {
        // The shadow is drawn first, one pixel down and right, so the main text covers it.
        drawText(text, g, x + 1, y + 1, shadowColour, anchor);
        drawText(text, g, x, y, colour, anchor);
    }

    public static void fillBackground(Graphics g, int colour) {
        g.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
        g.setColor(colour);
        g.fillRect(0, 0, MainView.screenWidth, MainView.screenHeight);
    }

    // 暂停时在游戏画面上盖一层半透明的黑色
    public static void drawOverlay(Graphics g, boolean active) {
        if (!active) {
            g.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
            // Anchor 20 is TOP|LEFT (16|4).
            g.drawImage(shade, 0, 0, 20);
        }
    }

    public static void drawImage(Image image, int x, int y, int anchor, Graphics g) {
        g.drawImage(image, x, y, anchor);
    }

    public static void drawSprite(int x, int y, int w, int h, int srcX, int srcY, Image image, Graphics g) {
        drawRegion(x, y, w, h, srcX, srcY, image, g, 0);
    }

    // 把图片中 w x h 的一块按变换码画到 x, y
    public static void drawRegion(int x, int y, int w, int h, int srcX, int srcY, Image image, Graphics g, int code) {
        // Codes 8 and up rotate by 90 or 270 degrees, which swaps the drawn width and height, so
        // the clip is swapped too.
        boolean turned = code >= 8;
        g.setClip(x, y, turned ? h : w, turned ? w : h);
        if (code == 0) {
            // The whole image is shifted so that (srcX, srcY) lands at (x, y), and the clip limits
            // it to one w by h cell.
            g.drawImage(image, x - srcX, y - srcY, 20);
        } else {
            int i = 0;
            // Any code not in transCodes runs past the array and throws
            // ArrayIndexOutOfBoundsException.
            while (transCodes[i] != code) {
                i++;
            }
            g.drawRegion(image, srcX, srcY, w, h, spriteTrans[i], x, y, 20);
        }
        g.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
    }

    public static int getTransform(boolean flipX, boolean flipY, boolean rotate) {
        // For example, flipX alone gives 1 (mirror) and both flips give 4 (rotate 180); with
        // rotate and no flips the code is 8.
        int code = flipX ? (flipY ? 4 : 1) : (flipY ? 2 : 0);
        if (rotate) {
            code = flipX ? (flipY ? 16 : 64) : (flipY ? 32 : 8);
        }
        return code;
    }

    // 伤害数字：用 num.i 的数字条画出 value
    public static void drawSpriteOffset(int value, int frame, int x, int y, int cellW, int srcY, int cellH, Image image, Graphics g) {
        String digits = String.valueOf(value);
        for (int i = 0; i < digits.length(); i++) {
            // Each decimal digit picks a cell in the strip. For value 42 and cellW 6, the source x
            // values are 24 and 12, drawn at x and x+6.
            drawSprite(x + i * cellW, y, cellW, cellH, (digits.charAt(i) - '0') * cellW, srcY, image, g);
        }
    }
}
