/*
 * Loads a dialog resource into one flat array of lines grouped into per-talker ranges, wraps the
 * current line into rows by font width and reveals them a page at a time with a per-frame
 * character counter. The call order is loadDialog(), which runs selectTalker(0), and then
 * loadLine(); after that paintText() runs every frame and advanceReveal() runs on input.
 * advanceReveal() either finishes the current page or moves to the next page or the next line.
 * Moving past the talker's last line hands control to GamePlay.advancePopup().
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class DialogText {
    /**
     * Copied from GamePlay.rowItemW when this class is initialised, so GamePlay must have set that
     * value first.
     */
    public static final int TALKER_LIMIT;
    public static int talkerCount;
    /**
     * First line index of each talker, plus an extra entry at talkerCount holding the total line
     * count, so talker i always ends at talkerStarts[i + 1] - 1.
     */
    public static short talkerStarts[];
    /**
     * Type of each line, parallel to dialogLines; type 99 shows the whole line at once instead of
     * revealing it one character at a time.
     */
    public static byte talkerTypes[];
    public static String[] dialogLines;
    public static Vector dialogTexts;
    public static Vector dialogTypes;
    public static int firstLine;
    public static int lastLine;
    public static int currentLine;
    public static int currentTalker;
    public static int scrollRow; //滚动的行数
    public static int maxRow;
    /**
     * Characters revealed, counted from the start of the current page; paintText() adds one on
     * every frame.
     */
    public static int charOffset;
    public static int linesPerPage;
    public static int lineHeight;
    public static int lineWidth;
    public static boolean autoScroll;
    /**
     * Character count from the start of the current page to the end of its last row; once
     * charOffset reaches it, the page is fully shown.
     */
    public static int pageEndOffset;
    /**
     * Character index where each wrapped row starts, for rows 0 to maxRow; entry maxRow + 1 holds
     * the text length.
     */
    public static short lineBreaks[];

    static {
        dialogTexts = new Vector();
        dialogTypes = new Vector();
        linesPerPage = 3;
        lineHeight = 20;
        lineWidth = 60;
        lineBreaks = new short[30];
        TALKER_LIMIT = GamePlay.rowItemW;
    }

    public static void setLayout(int maxWidth, boolean scroll) {
        lineWidth = maxWidth;
        autoScroll = scroll;
    }

    public static void selectTalker(int talkerIndex) {
        if(dialogLines == null || talkerTypes == null) {
            System.out.println("\u65E0\u5BF9\u8BDD\u8D44\u6E90!!!");
            return;
        }
        if(talkerIndex < 0 || talkerIndex >= talkerCount) {
            System.out.println("\u5BF9\u8BDD\u4E8B\u4EF6ID\u8D8A\u754C!!!");
            return;
        } else {
            currentTalker = talkerIndex;
            firstLine = talkerStarts[talkerIndex];
            currentLine = firstLine;
            lastLine = talkerStarts[talkerIndex + 1] - 1;
            loadLine(firstLine);
            return;
        }
    }

    public static void advanceLine() {
        // Moves one page down, e.g. with 3 rows per page and rows 0 to 4, the second page shows
        // rows 3 and 4.
        scrollRow += linesPerPage;
        if(autoScroll)
            charOffset = 0;
        // The page ends at the smaller of scrollRow + linesPerPage and the text end, e.g.
        // scrollRow 3, maxRow 4 and breaks {0,5,10,15,20,23} give 23 - 15 = 8 characters.
        pageEndOffset = lineBreaks[Math.min(scrollRow + linesPerPage, maxRow + 1)] - lineBreaks[scrollRow];
        if(scrollRow > maxRow)
            nextLine();
    }

    public static void nextLine() {
        currentLine++;
        // Past the talker's last line, GamePlay takes over instead of another line being loaded.
        if(currentLine > lastLine)
            GamePlay.advancePopup();
        else
            loadLine(currentLine);
    }

    public static void loadLine(int lineIndex) {
        if(lineIndex < firstLine || lineIndex > lastLine) {
            System.out.println("talkerID \u8D8A\u754C!!!");
            return;
        }
        // Type 99 turns off the character-by-character reveal, and the popup width becomes the
        // wrap limit.
        setLayout(GamePlay.popupMaxW, talkerTypes[lineIndex] != 99);
        autoScroll = talkerTypes[lineIndex] != 99;
        scrollRow = 0;
        int charCount = 0;
        int wrapWidth = 32;
        int lineBreakCount = 0;
        lineBreaks[lineBreakCount++] = 0;
        String lineText = dialogLines[lineIndex];
        int textLength = lineText.length();
        int accumulatedWidth = 0;
        // record a break index whenever the accumulated width exceeds lineWidth
        for(; charCount < textLength; charCount++) {
            char ch = lineText.charAt(charCount);
            accumulatedWidth += charWidth(ch);
            // A row breaks before the character that pushes the width past lineWidth, e.g. with
            // limit 60 and 12-pixel characters, the sixth character (72 pixels) starts row 1 at
            // index 5.
            if(accumulatedWidth > lineWidth) {
                lineBreaks[lineBreakCount++] = (short)charCount;
                // The width restarts from the breaking character, because that character opens the
                // new row.
                accumulatedWidth = charWidth(ch);
            }
        }
        lineBreaks[lineBreakCount] = (short)textLength;
        maxRow = lineBreakCount - 1;
        // Reveal mode starts with nothing shown; type 99 lines start fully shown by setting the
        // offset to the text length.
        if(autoScroll)
            charOffset = 0;
        else
            charOffset = lineBreaks[maxRow + 1];
        // After a load, the page end covers the whole text from row 0; advanceLine() narrows it
        // for later pages.
        pageEndOffset = lineBreaks[maxRow + 1] - lineBreaks[scrollRow];
    }

    public static void advanceReveal() {
        // The first press completes the current page, and the second press moves on.
        if(charOffset < pageEndOffset)
            charOffset = pageEndOffset;
        else
            advanceLine();
    }

    public static int currentType() {
        return talkerTypes[currentLine];
    }

    public static void paintText(Graphics graphics, int x, int y, int anchor) {
        graphics.setClip(0, 0, MainView.screenWidth, MainView.screenHeight);
        graphics.setFont(MainView.smallFont);
        for(int j = 0; j < linesPerPage; j++) {
            int lineIndex = scrollRow + j;
            if(lineIndex <= maxRow) {
                // Each row shows text from its own start up to the page start plus charOffset,
                // limited to that row, e.g. rows {0,5,10} and charOffset 7 show all of row 0 and
                // characters 5 and 6 of row 1.
                int endOffset = lineBreaks[scrollRow] + charOffset;
                if(endOffset > lineBreaks[lineIndex + 1])
                	endOffset = lineBreaks[lineIndex + 1];
                else
                if(endOffset < lineBreaks[lineIndex])
                	endOffset = lineBreaks[lineIndex];
                // Rows with nothing revealed yet are skipped, but y still moves down, so later
                // rows keep their places.
                if(endOffset > lineBreaks[lineIndex])
                    Hud.drawTextShadow(dialogLines[currentLine].substring(lineBreaks[lineIndex], endOffset), graphics, x, y, 0xffffff, 0x270301, anchor);
                y += lineHeight;
            }
        }

        // Grows on every frame with no cap; the per-row limit above keeps the drawn text inside
        // the text length.
        charOffset++;
    }

    public static void loadDialog(String filePath) {
        clearDialog();
        try {
            DataInputStream dialogStream = new DataInputStream(filePath.getClass().getResourceAsStream(filePath));
            // The resource holds a short talker count, then for each talker a short line count
            // followed by that many UTF strings.
            talkerCount = dialogStream.readShort();
            talkerStarts = new short[talkerCount + 1];
            int totalEntries = 0;
            int entryOffset = 0;
            for(int i = 0; i < talkerCount; i++) {
                short lineCount = dialogStream.readShort();
                totalEntries += lineCount;
                talkerStarts[i] = (short)entryOffset;
                entryOffset += lineCount;
                for(int l = 0; l < lineCount; l++) {
                    String lineText = dialogStream.readUTF();
                    // The first two characters of each entry are a decimal type, and the rest is
                    // the text, e.g. "05Hello" gives type 5 and text "Hello".
                    byte lineType = Byte.valueOf(lineText.substring(0, 2)).byteValue();
                    dialogTypes.addElement(new Byte(lineType));
                    String lineContent = lineText.substring(2, lineText.length());
                    dialogTexts.addElement(lineContent);
                }

            }

            dialogStream.close();
            int totalLines = dialogTexts.size();
            // Writes the extra end entry that selectTalker() and the last talker's range depend
            // on.
            talkerStarts[talkerCount] = (short)totalLines;
            dialogLines = new String[totalLines];
            talkerTypes = new byte[totalLines];
            dialogTexts.copyInto(dialogLines);
            for(int t = 0; t < totalLines; t++)
                talkerTypes[t] = ((Byte)dialogTypes.elementAt(t)).byteValue();

            selectTalker(0);
        } catch(Exception e) {
            System.out.println("loadDialog error!!!");
            e.printStackTrace();
        }
    }

    public static void clearDialog() {
        dialogLines = null;
        talkerTypes = null;
        talkerStarts = null;
        // Emptying the vectors keeps a new load from adding to the previous dialog's lines.
        dialogTexts.removeAllElements();
        dialogTypes.removeAllElements();
        System.gc();
    }

    private static int charWidth(char ch) {
        return MainView.smallFont.charWidth(ch);
    }

}
