// Builds every resource the game loads (src/main/resources) from the readable
// tables in this folder. Run: javac -d target/gen tools/*.java && java -cp target/gen ResourceGen src/main/resources
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public class ResourceGen {

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        // The output folder is created first, because every writer puts its file straight into it.
        dir.mkdirs();
        LevelGen.write(dir);
        writeSplash(dir);
        writeImages(dir);
        writeTexts(dir);
        writeDialogs(dir);
        writeSounds(dir);
    }

    // The splash logo's resource name and 16-byte key (SplashScreen.loadImage, readEncrypted).
    // SplashScreen's static block holds the same three strings, encoded: its first literal is the
    // name, its second the key's last 8 characters, its third the first 8; each literal character
    // is ((c ^ i) + 1) ^ "0i2P5".charAt(i % 5) for the plain character c at index i. Change both together.
    static final String SPLASH_NAME = "/splash.bin";
    static final String SPLASH_KEY = "IslandSplashKey1";

    /** The logo as SplashScreen.decryptPayload reads it: tag 2, 7 salt bytes, then RC4 with the key
     *  SHA-1(salt + key) over: length, -1, the PNG, and SHA-1 of the 8 header bytes and all before it. */
    static void writeSplash(File dir) throws IOException {
        byte[] png = png(image(120, 60, 0xe08020));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(2);
        // These are the 7 salt bytes; with the tag they make the 8-byte clear header.
        out.write("island!".getBytes("US-ASCII"));
        out.writeInt(png.length);
        out.writeInt(-1);
        out.write(png);
        byte[] plain = bytes.toByteArray();
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // This is taken before encryption, over the whole plain buffer: tag, salt, length, -1
            // and PNG.
            byte[] digest = sha.digest(plain);
            // digest() above reset the digest, so this starts fresh. The key is SHA-1 over salt
            // bytes 1..7 and then the key string, 20 bytes long.
            sha.update(plain, 1, 7);
            byte[] key = sha.digest(SPLASH_KEY.getBytes("US-ASCII"));
            Cipher rc4 = Cipher.getInstance("ARCFOUR");
            rc4.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            // This reuses the buffer that out still wraps; plain already holds a copy of its
            // contents.
            bytes.reset();
            // The tag and salt stay clear so the reader can rebuild the key before decrypting. RC4
            // starts at offset 8, the length field.
            out.write(plain, 0, 8);
            out.write(rc4.update(plain, 8, plain.length - 8));
            // doFinal continues the keystream that update used, so the encrypted digest follows
            // the encrypted body. The file is 16 + PNG length + 20 bytes.
            out.write(rc4.doFinal(digest));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        // This drops the leading slash of the resource path to get a file name.
        write(dir, SPLASH_NAME.substring(1), bytes.toByteArray());
    }

    /** The images loaded by fixed path (GamePlay.resourcePaths, signPath, SegmentChain.spritePaths):
     *  flat placeholders of the sizes the code draws from them. */
    static void writeImages(File dir) throws IOException {
        write(dir, "logo1.png", png(image(120, 60, 0x3060c0)));
        write(dir, "logo2.png", png(image(120, 60, 0x30a050)));
        BufferedImage cover = image(176, 220, 0x60b0e0);
        // The lower 70 rows get a second colour.
        fill(cover, 0, 150, 176, 70, 0xe0c080);
        writeI(dir, "cover.i", png(cover));
        // soft-key icons 10 x 10 at x = 10n (0 ok, 1 no, 2 back, 3 pause), arrows 6 x 10 at 40 and 46, pointer 21 x 10 at 52
        BufferedImage sign = image(73, 10, 0x40c040);
        fill(sign, 10, 0, 10, 10, 0xc04040);
        fill(sign, 20, 0, 10, 10, 0xe09030);
        fill(sign, 30, 0, 10, 10, 0x9090a0);
        fill(sign, 40, 0, 6, 10, 0xf0f060);
        fill(sign, 46, 0, 6, 10, 0x60f0f0);
        fill(sign, 52, 0, 21, 10, 0xff60c0);
        writeI(dir, "sign.i", png(sign));
        writeI(dir, "smallmap.i", png(image(160, 88, 0x3a8a4a)));
        // the level marker: not reached, reached
        BufferedImage mapsign = image(16, 8, 0x808080);
        // The left half, grey, is not reached; the right half, red, is reached.
        fill(mapsign, 8, 0, 8, 8, 0xff3030);
        writeI(dir, "mapsign.i", png(mapsign));
        writeI(dir, "num.i", png(digits(7, 10, 10, 0x400000, 0xffe040)));
        writeI(dir, "headbg.i", png(image(30, 28, 0x6b4a2b)));
        writeI(dir, "interface.i", png(image(6, 14, 0xa08060)));
        writeI(dir, "head.i", png(image(32, 32, 0xf0b890)));
        writeI(dir, "corner.i", png(image(8, 8, 0xffd054)));
        // 9 x 10 digits 0..9, then the colon at x = 90
        BufferedImage time = digits(9, 10, 11, 0x202040, 0xffffff);
        // Two 3 x 2 dots centred in the colon cell, at x 93..95.
        fill(time, 93, 2, 3, 2, 0xffffff);
        fill(time, 93, 6, 3, 2, 0xffffff);
        writeI(dir, "time.i", png(time));
        // 9 x 9 particles, 5 frames across, a row per pickup (0 life, 1 energy)
        BufferedImage magic = image(45, 18, 0xff6060);
        fill(magic, 0, 9, 45, 9, 0x6080ff);
        writeI(dir, "magic.i", png(magic));
        // rope: 7 segment frames 15 wide, then its head 10 wide at x = 105
        BufferedImage bine = image(115, 15, 0x3c8c2c);
        fill(bine, 105, 0, 10, 15, 0x1c5c1c);
        writeI(dir, "bine1.i", png(bine));
        bine = image(115, 15, 0x8c6c2c);
        fill(bine, 105, 0, 10, 15, 0x5c3c1c);
        writeI(dir, "bine2.i", png(bine));
    }

    /** The text table Hud.getText serves: text id n is entry n. Menu entries and their hints are the ids
     *  in GamePlay's script arrays; the rest as the comments say. */
    static final String[] TEXTS = {
        // 0: the story, scrolled over the map when a new game starts (state 10, half a screen wide)
        "一场风暴\n打翻了小船,\n你被海浪冲上了\n一座陌生的小岛。\n\n岛上到处是\n凶猛的野兽\n和古老的遗迹。\n\n传说火山之巅\n的神殿里,\n藏着离开\n小岛的办法。\n\n出发吧!",
        "", "", "",
        "载入中...",                    // 4: the loading line
        // 5-10: the main menu (scriptMainMenu)
        "开始游戏", "读取进度", "游戏设置", "游戏帮助", "关于", "退出游戏",
        // 11-12: the pause menu (scriptPauseMenu): resume, back to the main menu
        "继续游戏", "返回主菜单",
        "开启", "关闭",                 // 13-14: sound on/off (scriptMenuA)
        "是", "否", "确定要退出游戏吗?", // 15-17: exit (scriptExitConfirm)
        "声音", "游戏提示",             // 18-19: settings entries, hints of scriptMenuA and scriptMenuB
        "开启", "关闭",                 // 20-21: hints on/off (scriptMenuB)
        // 22: help page 1
        "方向键或2、4、6、8键:移动\n上键或2键:跳跃\n1键、3键:向左、向右跳\n下键或8键:蹲下\n5键或确定键:攻击\n7键:绝招\n9键:防御\n右软键:暂停菜单",
        // 23-25: the fade line when a plate moves a gate: 23 + " / " + 24 (opens) or 25 (closes)
        "机关启动", "石门打开了", "石门关闭了",
        // 26: the ending, scrolled over the map after the last level
        "火山之巅的\n守护者倒下了。\n\n神殿深处的石门\n缓缓打开,\n一艘古老的木船\n静静地停在那里。\n\n你扬起风帆,\n终于离开了\n这座神秘的小岛。\n\n全剧终\n感谢游玩!",
        // 27-35: loading tips
        "提示:连按两下方向键可以奔跑。",
        "提示:跳向高台的边缘可以抓住它,再按上键爬上去。",
        "提示:按7键施放绝招,周围的敌人会暂时停住。",
        "提示:按9键可以挡住敌人的攻击。",
        "提示:打破木箱可以得到奖励。",
        "提示:从太高的地方跳下会受伤。",
        "提示:抓住藤条后按左右键摆荡,再按上键跳出去。",
        "提示:在空中贴着墙按上键可以蹬墙跳。",
        "提示:暂停菜单里可以保存进度。",
        // 36-48: the names of levels 0..12 (scriptLevelSelect, the high scores, the save slots)
        "金色沙滩", "椰林小径", "清水溪谷", "幽暗洞穴", "地下暗河", "水晶石窟", "密林深处",
        "古老遗迹", "神殿外围", "沉睡神殿", "火山脚下", "熔岩洞窟", "火山之巅",
        "重新开始",                     // 49: pause menu: restart the level
        "",
        "高分榜",                       // 51: main menu entry and the high-score title
        "确定要重新开始本关吗?", "是", "否", // 52-54: restart (scriptRestartConfirm)
        "保存进度", "读取进度",         // 55-56: pause menu entries, hints of scriptSaveSlots and scriptLoadSlots
        "清除记录",                     // 57: settings entry
        "确定要清除所有记录吗?", "是", "否", // 58-60: reset (scriptResetConfirm)
        "进度一", "进度二", "进度三",   // 61-63: load slots (scriptLoadSlots)
        "进度一", "进度二", "进度三",   // 64-66: save slots (scriptSaveSlots)
        "读取进度后,当前的游戏将会丢失。确定吗?", "是", "否", // 67-69: load while playing (scriptLoadConfirm)
        "这里已有进度,确定要覆盖吗?", "是", "否", // 70-72: save over a slot (scriptOverwriteConfirm)
        "", "", "",
        // 76-81: the score screen: title, then enemies (points), life left, seconds, crates, total
        "过关成绩", "敌人得分", "剩余生命", "用时(秒)", "打破木箱", "总分",
        "退出前要保存进度吗?", "保存并退出", "直接退出", // 82-84: back to the main menu (scriptSaveBeforeExit)
        "挑战失败!", "重新开始", "返回主菜单", // 85-87: lost (scriptFailedMenu)
        "难度", "简单", "困难",         // 88-90: difficulty, life 300 or 200 (scriptDifficultyMenu)
        "选择关卡",                     // 91: main menu: level select (scriptLevelSelect)
        "时间到了!",                    // 92: the hint of scriptFailedMenu when the time is up
        "操作说明", "动作技巧", "游戏说明", // 93-95: help pages (scriptHelpMenu), their titles
        // 96: help page 2
        "连按两下左右键:奔跑\n跑动中按上键:跳得更远\n蹲下时按左右键:爬行\n蹲下时再按下键:翻滚\n跳向高台边缘:抓住边缘,按上键爬上去\n跳起抓住横杆、挂钩或藤条:按左右键移动或摆荡,在横杆上按5键踢腿\n在空中贴着墙按上键:蹬墙跳\n走到箱子旁按左右键:推拉箱子\n连续按5键:三连击\n蹲下时按5键:攻击矮处的敌人",
        // 97: help page 3
        "每一关都有时间限制,\n时间用完就算失败;\n生命耗尽或跌落悬崖\n也会失败。\n\n打败敌人、打破木箱\n可以得分;剩余生命越多、\n用时越短,得分越高。\n\n宝物可以恢复生命或能量,\n绝招会消耗能量。\n\n走到出口就能过关。"
    };

    /** /font.bin: u16 count, then each text as DataOutputStream.writeUTF (Hud.loadFont). */
    static void writeTexts(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(TEXTS.length);
        // The text id is the array index, so the empty strings hold later ids in place. Adding or
        // removing an entry shifts every id after it.
        for (int i = 0; i < TEXTS.length; i++) {
            // writeUTF stores modified UTF-8 under a 16-bit length. Each Chinese character here
            // takes 3 bytes, and an entry over 65535 encoded bytes throws UTFDataFormatException.
            out.writeUTF(TEXTS[i]);
        }
        write(dir, "font.bin", bytes.toByteArray());
    }

    /** The popups GamePlay.openPopup opens, talker n = entry n. Each line starts with its type:
     *  00 shows the portrait head.i, 99 shows the text at once (DialogText.loadDialog). */
    static final String[][] DIALOGS = {
        // 0-33: hint tiles 17-32 (Actor: talker = tile - 17, + 0 on level 0, 12 on level 1, 27 on level 2,
        // 32 on level 7, 33 on level 9; tile 32 opens 12 while a gate is shut)
        {"99按左右键行走,连按两下奔跑。"},
        {"99按上键跳跃,助跑能跳得更远。"},
        {"99按下键蹲下,蹲下时按左右键可以爬过低矮的地方。"},
        {"99跳向高台的边缘可以抓住它,按上键爬上去,按下键松手。"},
        {"99按5键攻击,连按打出三连击。"},
        {"99木箱可以打破,里面常藏着宝物。"},
        {"99走到箱子旁边按左右键,可以推动或拉动箱子。"},
        {"99空中贴着墙按上键,可以蹬墙跳。"},
        {"99跳起来可以抓住横杆,按左右键移动,按5键踢腿。"},
        {"99跳向挂钩可以抓住它,按左右键移到下一处。"},
        {"99跳起来抓住藤条,按左右键摆荡,按上键跳出去。"},
        {"99按7键施放绝招,会消耗能量,周围的敌人会停住不动。"},
        {"99石门关着。把箱子推到压板上,石门就会打开。"},
        {"99按9键防御,挡住敌人的攻击。"},
        {"99蹲下时按5键,攻击矮处的敌人。"},
        {"99蹲下时再按下键,向前翻滚。"},
        {"99从太高处跳下会受伤,甚至丧命。"},
        {"99拾起宝物可以恢复生命或能量。"},
        {"99打碎木箱,也许能找到宝物。"},
        {"99能量用光会疲惫,歇歇就好。"},
        {"99右上角是本关剩余的时间,时间用完就失败了。"},
        {"99打败敌人和打破木箱都能得分。"},
        {"99有的平台一踩就塌,要快点跳开。"},
        {"99尖刺碰到就会受伤,小心绕过去。"},
        {"99敌人会射出子弹,看准时机攻击可以把子弹挡开。"},
        {"99在横杆上按下键可以松手落下。"},
        {"99可以在暂停菜单里保存进度。"},
        {"99溪谷里的藤条可以帮你越过深沟。"},
        {"99尖球来回移动,看准时机再过。"},
        {"99从岸边起跳,跳到对面的石头上。"},
        {"99有些敌人躲在暗处,要多加小心。"},
        {"99前面的路很险,记得在暂停菜单里保存进度。"},
        {"99遗迹里机关多,留意压板和石门。"},
        {"99神殿出口被封住了,先去找钥匙。"},
        // 34-35: the intros of levels 0 and 1 (GamePlay.getFrameForIndex)
        {"00这是哪里?我的船翻了……", "00先四处看看,找找离开的办法。", "99按方向键移动,按5键攻击,按右软键暂停。"},
        {"00前面是一片椰子林。", "00林子里好像有野兽,得小心点。"},
        // 36: level 2, the tile that shows the moving spikes
        {"00前面的尖球在来回移动……", "00看准时机再冲过去!"},
        // 37-38: the intros of levels 3 and 7
        {"00好黑的洞穴……", "00听说这座岛的秘密就藏在地下。"},
        {"00这里竟然有古老的遗迹!", "00石壁上刻着一座神殿和一把钥匙。"},
        // 39: the extra item picked up
        {"00我找到了一把古老的钥匙!", "00也许它能打开神殿的出口。"},
        // 40: level 9's exit without the extra item
        {"00出口被一道石门封住了。", "00门上有钥匙孔,得先找到钥匙。"},
        // 41-43: the intros of levels 10, 11 and 12 (43 then shows the boss)
        {"00终于来到了火山脚下。", "00地面好烫,岩石随时会崩塌。"},
        {"00熔岩洞里热得让人喘不过气。", "00再坚持一下,火山之巅就在前面。"},
        {"00火山之巅……那是什么?!", "00神殿的守护者挡住了去路,只有打败它才能离开!"},
        // 44: the last level, after the gate has opened
        {"00石门打开了!", "00守护者就在前面,准备战斗吧!"}
    };

    /** /dialog.bin: s16 talker count, per talker s16 line count and the lines as writeUTF. */
    static void writeDialogs(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(DIALOGS.length);
        for (int i = 0; i < DIALOGS.length; i++) {
            // Talker n is the array index here too, so entries must keep their order.
            out.writeShort(DIALOGS[i].length);
            for (int j = 0; j < DIALOGS[i].length; j++) {
                out.writeUTF(DIALOGS[i][j]);
            }
        }
        write(dir, "dialog.bin", bytes.toByteArray());
    }

    /** The four tunes SoundPlayer plays: name, General MIDI program, ticks per note (96 a beat), notes (0 rests). */
    static final String[] TUNE_NAMES = {"menu", "clear", "story", "score"};
    static final int[][] TUNES = {
        // 0: the menus, looped
        {0, 48, 60, 64, 67, 72, 67, 64, 65, 69, 72, 69, 67, 62, 64, 60, 0},
        // 1: a level cleared (the score screen) and the ending
        {56, 32, 67, 72, 76, 79, 0, 76, 79, 79, 79},
        // 2: the story that opens a new game, looped
        {73, 96, 57, 60, 64, 62, 60, 59, 57, 0},
        // 3: the high scores
        {12, 24, 72, 71, 72, 76, 79, 0, 84}
    };

    /** /sound.bin: u8 count, count x (u16 length, name), s32 total, then per sound s32 length, u8 type, the bytes
     *  (GamePlay.loadSounds); the type is SoundPlayer.MIDI_TYPE. */
    static void writeSounds(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        DataOutputStream sounds = new DataOutputStream(data);
        // The count takes one byte.
        out.writeByte(TUNES.length);
        // TUNE_NAMES and TUNES pair by index and must have the same length.
        for (int i = 0; i < TUNES.length; i++) {
            // writeBytes keeps only each char's low byte, so names must be ASCII for this length
            // to match. The 4 counts ".mid".
            out.writeShort(TUNE_NAMES[i].length() + 4);
            out.writeBytes(TUNE_NAMES[i] + ".mid");
            byte[] midi = midi(TUNES[i]);
            sounds.writeInt(midi.length);
            sounds.writeByte(2);
            sounds.write(midi);
        }
        // The total is the size of all sound records together, and it is written before them.
        out.writeInt(data.size());
        data.writeTo(out);
        write(dir, "sound.bin", bytes.toByteArray());
    }

    /** A format 0 MIDI file of one tune: program, note length, then the notes. */
    static byte[] midi(int[] tune) throws IOException {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // This is delta 0, then a program change on channel 0 to the tune's instrument.
        track.write(new byte[] {0, (byte)0xc0, (byte)tune[0]});
        int rest = 0;
        for (int i = 2; i < tune.length; i++) {
            // A rest only adds to the wait before the next note. A trailing rest becomes the wait
            // before the end-of-track event, so the tune lasts through it before it ends or loops.
            if (tune[i] == 0) {
                rest += tune[1];
                continue;
            }
            delta(track, rest);
            // Note on, channel 0, velocity 100; it is held tune[1] ticks and released by the note
            // off below.
            track.write(new byte[] {(byte)0x90, (byte)tune[i], 100});
            delta(track, tune[1]);
            track.write(new byte[] {(byte)0x80, (byte)tune[i], 0});
            rest = 0;
        }
        delta(track, rest);
        // The end-of-track meta event comes after the final wait.
        track.write(new byte[] {(byte)0xff, 0x2f, 0});
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        // Format 0, one track, 96 ticks per quarter note. There is no tempo event, so players use
        // the standard 120 beats a minute, which makes 96 ticks half a second.
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.size());
        track.writeTo(out);
        return bytes.toByteArray();
    }

    /** A MIDI delta time (below 16384 ticks), as a variable-length number. */
    static void delta(ByteArrayOutputStream out, int ticks) {
        if (ticks >= 128) {
            // The shift binds tighter than the or, so 192 ticks gives 0x81 and then 0x40. Two
            // bytes cover up to 16383.
            out.write(0x80 | ticks >> 7);
        }
        out.write(ticks & 0x7f);
    }

    static BufferedImage image(int w, int h, int colour) {
        // There is no alpha channel, so every image is opaque.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        fill(image, 0, 0, w, h, colour);
        return image;
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, int colour) {
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /** A strip of digit cells: cell d holds a bar d + 1 pixels high, so the digits tell apart. */
    static BufferedImage digits(int cellW, int h, int count, int back, int bar) {
        BufferedImage image = image(cellW * count, h, back);
        for (int d = 0; d < 10; d++) {
            // Each bar is inset one pixel on each side. With h = 10, digit 0 is one pixel high and
            // digit 9 fills the cell. The loop always draws ten digits, so cells past the tenth
            // stay background.
            fill(image, d * cellW + 1, h - d - 1, cellW - 2, d + 1, bar);
        }
        return image;
    }

    /** The PNG bytes of an image. */
    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Writes a PNG as the game's .i container (MainView.loadPngImage). */
    static void writeI(File dir, String name, byte[] png) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // ImageIO's PNG starts with the 8-byte signature and the IHDR chunk's length and type, and
        // ends with the 12-byte IEND chunk. The .i container keeps only what lies between, from
        // the IHDR data on.
        int length = png.length - 16 - 12;
        out.writeByte(0);
        // This is written as 16 bits, so a PNG above 65,563 bytes would not fit the length field.
        out.writeShort(length);
        out.writeShort(0);
        out.write(png, 16, length);
        write(dir, name, bytes.toByteArray());
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // This replaces any existing file of that name.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
