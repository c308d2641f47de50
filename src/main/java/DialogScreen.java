/*
 * Shows the help, score-table and scrolling credits screens, and keeps a 12-entry best-score
 * table. open() saves the state to return to, switches GamePlay into the dialog state and builds
 * the page; restore() switches back to that state. showPage() wraps the page text through Hud and
 * resets the scroll, after which paintDialog() draws it each frame while scrollUp()/scrollDown()
 * move it within a clipped band that starts at y 26. paintAbout() draws the credits and scrolls
 * them itself by one pixel on each call.
 */
import javax.microedition.lcdui.Graphics;

public class DialogScreen {
    /**
     * State saved by open() and switched back to by restore(); it is also copied into
     * GamePlay.prevState.
     */
    public static byte menuId;
    public static String title;
    public static String[] aboutLines = {
        "\u7248\u6743\u6240\u5c5e:",
        "\u793a\u4f8b\u5a31\u4e50",
        "\u8f6f\u4ef6\u5de5\u4f5c\u5ba4",
        "",
        "\u66f4\u591a\u5a31\u4e50:",
        "www.example-games.example",
        "",
        "\u5ba2\u670d\u7535\u8bdd:",
        "000-00000000",
        "",
        "\u5ba2\u670d\u90ae\u7bb1:",
        "service@example-games.example",
        "",
        "",
        "\u5f00\u53d1\u8005:",
        "",
        "\u7b56\u5212",
        "\u5f20\u4e09",
        "",
        "\u7f8e\u672f",
        "\u674e\u56db",
        "\u738b\u4e94",
        "\u8d75\u516d",
        "",
        "\u7a0b\u5e8f",
        "\u5b59\u4e03",
        "\u5468\u516b"
    };
    /**
     * Pixel offset added to aboutTop; paintAbout() lowers it by one on each call, so the credits
     * rise one pixel per frame.
     */
    public static int aboutScroll;
    public static short helpTopic;
    /**
     * Page id last given to showPage(); 2 makes paintDialog() use the two-column label and score
     * layout.
     */
    public static int mode;
    public static int[] scores;
    /**
     * Y of the first wrapped line; 26 is the top of the clipped text band, and values below 26
     * mean the text has been scrolled.
     */
    public static int scrollY;
    public static int lineCount;
    public static int lineSpacing;
    public static int visibleLines;
    public static int drawY;
    public static int selectedIndex;
    /**
     * Set when the class is first loaded, so MainView.screenHeight must already be known by then;
     * the credits start 30 pixels above the bottom edge.
     */
    public static final int aboutTop = MainView.screenHeight - 30;

    public static void open(int returnState, int dialogState) {
        // Spacing and visible-row count come from the current font and screen, e.g. font height 12
        // and screen height 320 give 14 and 280 / 14 = 20 rows; paintAbout() also uses lineSpacing
        // set here.
        lineSpacing = MainView.smallFontHeight + 2;
        visibleLines = (MainView.screenHeight - 40) / lineSpacing;
        menuId = (byte)returnState;
        GamePlay.prevState = menuId;
        GamePlay.setState(dialogState);
        // State 3 opens the help page, state 7 opens the score table, and any other state restarts
        // the credits from the bottom.
        if(dialogState == 3)
            showPage(0);
        else if(dialogState == 7)
            showPage(2);
        else
            aboutScroll = 0;
    }

    public static void restore() {
        GamePlay.clearCursorIcons();
        GamePlay.setState(menuId);
        GamePlay.loadDefaultScript();
    }

    public static void showPage(int pageId) {
        String content = "";
        switch(pageId) {
        case 0:
            // Only topics 93 to 95 have body text; any other topic leaves the content empty, while
            // the title still uses helpTopic as its text id.
            switch(helpTopic) {
            case 93:
                content = Hud.getText(22);
                break;

            case 94:
                content = Hud.getText(96);
                break;

            case 95:
                content = Hud.getText(97);
                break;
            }
            title = Hud.getText(helpTopic);
            break;

        case 2:
            // Builds 12 label rows from text ids 37 to 48, each ending in " : ", with a newline
            // after every row but the last, so wrapped line i lines up with scores[i] in
            // paintDialog().
            for(int i = 0; i < 12; i++)
                content = content + Hud.getText(37 + i) + " : " + (i == 11 ? "" : "\n");

            title = Hud.getText(51);
            GamePlay.scheduleSound(3, 1);
            break;
        }
        // Wrapping width leaves an 18-pixel margin on each side.
        int textWidth = MainView.screenWidth - 36;
        Hud.wrapText(content, MainView.smallFont, textWidth);
        lineCount = Hud.wrappedLineCount;
        selectedIndex = 0;
        mode = pageId;
        scrollY = 26;
        GamePlay.leftIcon = -1;
        GamePlay.rightIcon = 2;
    }

    public static void paintDialog(Graphics graphics) {
        // Column inset for the score table, e.g. a 240-pixel screen gives (240 + 30) / 10 = 27, so
        // labels start at x 27 and scores end at x 213.
        int columnX = (MainView.screenWidth + 30) / 10;
        Hud.fillBackground(graphics, 0);
        Hud.drawText(title, graphics, MainView.screenWidth - MainView.smallFont.stringWidth(title) >> 1, 4, 0xffffff, 20);
        drawY = scrollY;
        // The clip limits drawing to the band from y 26 that is lineSpacing * visibleLines high.
        graphics.setClip(0, 26, MainView.screenWidth, lineSpacing * visibleLines);
        for(int i = 0; i < lineCount; i++)
            if(drawY + lineSpacing >= 26 && drawY <= 26 + lineSpacing * visibleLines) {
                if(mode == 2) {
                    Hud.drawWrappedLine(i, graphics, columnX, drawY, 0xffffff, 20);
                    // With the MIDP anchor constants, 24 is RIGHT|TOP for the right-aligned score,
                    // 20 is LEFT|TOP and 17 is HCENTER|TOP.
                    Hud.drawText(scores[i] + "", graphics, MainView.screenWidth - columnX, drawY, 0xffffff, 24);
                } else {
                    Hud.drawWrappedLine(i, graphics, MainView.halfWidth, drawY, 0xffffff, 17);
                }
                drawY += lineSpacing;
            } else {
                drawY += lineSpacing;
            }

        if(canScrollDown())
            GamePlay.drawLeftArrow(MainView.halfWidth - 6 - 2, MainView.screenHeight - 10 - 4);
        if(canScrollUp())
            GamePlay.drawRightArrow(MainView.halfWidth + 2, MainView.screenHeight - 10 - 5);
    }

    public static boolean canScrollDown() {
        // True while the bottom of the text, scrollY plus the total text height, is still below
        // the bottom of the band.
        return scrollY + lineCount * lineSpacing > 26 + lineSpacing * visibleLines;
    }

    public static boolean canScrollUp() {
        return scrollY < 26;
    }

    public static void scrollUp() {
        scrollY -= 10;
        if(!canScrollDown())
            scrollY = scrollY + 10 != 26 ? 26 + lineSpacing * visibleLines - lineCount * lineSpacing : 26;
    }

    public static void scrollDown() {
        scrollY += 10;
        // Keeps scrollY from going past 26, the position with the first row at the top of the
        // band.
        if(!canScrollUp())
            scrollY = 26;
    }

    public static void paintAbout(Graphics graphics) {
        Hud.fillBackground(graphics, 0);
        Hud.drawText("== \u5173\u4e8e ==", graphics, MainView.screenWidth - MainView.smallFont.stringWidth("== \u5173\u4e8e ==") >> 1, 4, 0xffffff, 20);
        // The first credit line starts at aboutTop and moves up as aboutScroll becomes more
        // negative.
        drawY = aboutTop + aboutScroll;
        graphics.setClip(0, 30, MainView.screenWidth, MainView.screenHeight - 60);
        for(int i = 0; i < aboutLines.length; i++) {
            if(drawY < MainView.screenHeight || drawY > 0)
                Hud.drawText(aboutLines[i], graphics, MainView.screenWidth - MainView.smallFont.stringWidth(aboutLines[i]) >> 1, drawY, 0xffffff, 20);
            drawY += lineSpacing;
        }

        // After the loop, drawY is just below the last line; once that is above the screen top,
        // aboutScroll resets to 0 and the credits start again from the bottom.
        aboutScroll--;
        if(drawY < 0)
            aboutScroll = 0;
    }

    public static void initScores() {
        // One zeroed best score for each of the 12 ranks.
        scores = new int[12];
    }

    public static void recordScore(int rank, int score) {
        // Ranks are one-based, 1 to 12; any other rank is ignored.
        if(rank <= 0 || rank > 12)
            return;
        // Keeps only a higher score, e.g. rank 3 holding 50 becomes 80 when 80 is given;
        // writeRecord(3) runs only when a score improves.
        if(scores[rank - 1] < score) {
            scores[rank - 1] = score;
            GamePlay.writeRecord(3);
        }
    }
}
