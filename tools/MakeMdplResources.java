import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes slot 2's resources /MDPL/0 to /MDPL/8 in their plainest working form: short plain
 * strings, a bitmap font, the int tables the game reads, the component records, the level objects
 * of the table, frame tables with blank placeholder pictures and one-note MIDI sounds.
 * Run: java tools/MakeMdplResources.java src/main/resources
 *
 * File format (GameCanvas2.updateResources): the 167 resources are numbered across the nine files
 * (19, 9, 36, 7, 33, 20, 24, 16 and 3 of them, in order). Each record is its size as a 7-bit
 * varint (most significant group first, high bit = more follows; the size counts the type byte),
 * a type byte, then the data: type 3 a string table (varint count, then per string a varint
 * length and the bytes), type 4 a PNG image, any other type raw bytes.
 */
public class MakeMdplResources {

    static final int[] FILE_COUNTS = {19, 9, 36, 7, 33, 20, 24, 16, 3};
    static final int TOTAL = 167;
    static final int RAW = 0;
    static final int STRINGS = 3;
    static final int IMAGE = 4;

    static int[] types = new int[TOTAL];
    static byte[][] data = new byte[TOTAL][];
    static String[][] tables = new String[TOTAL][];

    // ---------------------------------------------------------------- strings

    /** Table 71: the About page ("%s" becomes MIDlet-Version). */
    static final String[] T71 = {
        "Table game|Version %s||A game of eight ball against the computer.||Jukebox edition.",
    };

    /** Tables 72 to 80, one per opponent (72 + opponent): 0 match start, 1-4 results. */
    static String[] opponentTable(String name) {
        return new String[] {
            name + " breaks the rack.",
            "You lose to " + name + ".",
            "You beat " + name + "!",
            "You beat " + name + "!",
            "You lose to " + name + ".",
        };
    }

    static final String[] OPPONENTS = {
        "You", "Sam", "Kim", "Lou", "Max", "Ned", "Ola", "Pat", "Ray",
    };

    /** Table 81: names of the nine sides (menu icons) and of the default score rows. */
    static final String[] T81 = {
        "Player", "Sam", "Kim", "Lou", "Max", "Ned", "Ola", "Pat", "Ray",
        "Ann", "Bob", "Cid", "Dee", "Eve",
    };

    /** Table 82: help pages and the messages of a match. */
    static final String[] T82 = {
        /* 0 */ "Rules|Pot your group of balls, then the black.|A foul gives the other player "
            + "the cue ball in hand.",
        /* 1 */ "Keys|4, 6: turn the cue. 1, 3: next ball.|5: power bar, 5 again: shoot.",
        /* 2 */ "Tip", "Tip", "Well done!",
        /* 5 */ "Tip", "Tip", "Tip", "Tip", "Tip",
        /* 10 */ "Tip", "Aim at the ball.", "Tip", "Tip", "Tip",
        /* 15 */ "Tip", "Shoot now.", "Tip", "Tip", "Tip",
        /* 20 */ "Tip", "Here is the table.", "Tip", "Tip", "Tip",
        /* 25 */ "Tip", "Tip", "Tip", "Tip", "Tip",
        /* 30 */ "Open table", "Foul: wrong ball first", "Foul: cue ball potted",
        /* 33 */ "Foul: wrong ball first", "Foul", "Foul: black hit first",
        /* 36 */ "Foul: wrong ball first", "Foul: wrong ball first", "Foul: wrong ball first",
        /* 39 */ "Foul: wrong ball first", "Foul: wrong ball first", "Foul: black hit first",
        /* 42 */ "Foul: no cushion", "Foul: not allowed", "Foul: wrong ball first",
        /* 45 */ "No ball hit", "Break failed", "Game over", "Foul!", "Third foul in a row",
        /* 50 */ "Foul!", "Ball in hand", "Re-rack", "Your turn", "Game over",
        /* 55 */ "You lose", "Your turn", "Round over", "Turn over", "Draw",
        /* 60 */ "Round won", "Tip", "Round over", "Turn over", "Draw",
        /* 65 */ "Round won", "Solids", "Stripes", "Open table", "Stripes",
        /* 70 */ "You break first.", "The computer breaks first.", "No more retries",
        /* 73 */ "A saved game was found",
    };

    /** Table 83: loading text and pause label. */
    static final String[] T83 = {"Loading...", "Paused"};

    /**
     * Table 84: menus (a menu's rows, then its title), dialogs and help pages. Main menu rows
     * 7-17 (0 buy, 1 play, 6 options, 7 help, 8 about, 9 exit; 2-5 and 10 are locked), options
     * 1-4, pause menu 36-43, help topics 49-52 with the pages 49/53, 85 and 122/123.
     */
    static final String[] T84 = {
        /* 0 */ "Menu",
        /* 1 */ "Sound", "Vibration", "Colour", "Options",
        /* 5 */ "Back",
        /* 6 */ "Credits: ",
        /* 7 */ "Buy full game", "Play", "Career", "Versus", "Two players", "Tutorial",
        /* 13 */ "Options", "Help", "About", "Exit", "Records",
        /* 18 */ "Quick game", "Practice", "Trick shots", "Game type",
        /* 22 */ "Continue", "New game", "Career",
        /* 25 */ "Prize: %i", "Prize: %i", "Next level?", "Credits: %i",
        /* 29 */ "Back to the main menu?",
        /* 30 */ "Clear the saved game?", "Continue the saved game?",
        /* 32 */ "Exit the game?",
        /* 33 */ "Quit this game?", "Restart this game?", "Try again?",
        /* 36 */ "Resume", "Buy full game", "Options", "Help", "Restart", "Main menu", "Exit",
        /* 43 */ "Pause",
        /* 44 */ "Quit", "Call the toss", "Save and quit?", "Who breaks?", "Cancel",
        /* 49 */ "Rules", "Game", "Keys", "Help",
        /* 53 */ "Pot all the balls of your group, solids or stripes, then the black. The first "
            + "ball potted decides the groups. Hitting no ball, hitting the other "
            + "group first or potting the cue ball is a foul: the other player then places the "
            + "cue ball anywhere. Potting the black early loses the game.",
        /* 54 */ "", "", "", "",
        /* 58 */ "Press 5",
        /* 59 */ "", "", "", "", "", "", "", "", "", "",
        /* 69 */ "Level", "Novice", "Amateur", "Club", "Pro", "Choose a level",
        /* 75 */ "Novice", "Amateur", "Club", "Pro", "Master", "Champion", "Level",
        /* 82 */ "", "", "", "", "", "", "", "",
        /* 90 */ "Back",
        /* 91 */ "Novice", "Amateur", "Club", "Pro", "Master", "Champion", "",
        /* 98 */ "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
        /* 117 */ "", "", "", "", "",
        /* 122 */ "Keys",
        /* 123 */ "Left and right (4, 6) turn the cue, 1 and 3 jump to the next ball and # "
            + "turns the cue round. 5 starts the power bar and 5 again shoots. With the cue "
            + "ball in hand, move it with the arrows and place it with 5. 0 shows the whole "
            + "table. The left soft key opens the pause menu. The game ends when its 90 "
            + "seconds are used up.",
    };

    /** Table 85: game types, title and help text each (help topic "Game"). */
    static final String[] T85 = {
        "Eight ball", "You play against the computer. Break, then take turns: a turn goes on "
            + "while you pot balls of your group. Clear your group, then pot the black to win.",
        "Practice", "Shoot on your own to try out the table.",
        "Trick shots", "Set shots to clear in one stroke.",
    };

    /** Table 86: prompts, labels, soft keys and names. */
    static final String[] T86 = {
        /* 0 */ "Press 5", "Place the ball", "On", "Off",
        /* 4 */ "Enable sound?", "Music", "On",
        /* 7 */ "", "", "", "", "", "", "", "", "",
        /* 16 */ "Back", "Select", "Yes", "No", "Resume", "Menu", "Skip",
        /* 23 */ "OK", "Next", "Place",
        /* 26 */ "Tails", "Heads", "Computer", "You",
        /* 30 */ "Clean", "Long", "Run", "Combo",
        /* 34 */ "", "", "", "", "", "",
        /* 40 */ "Power", "Spin", "Top", "Hit point",
        /* 44 */ "Player", "Computer", "Player 2",
        /* 47 */ "", "", "", "", "", "",
        /* 53 */ "You", "Sam", "Kim", "Lou", "Max", "Ned", "Ola", "Pat", "Ray",
    };

    // ---------------------------------------------------------------- main

    public static void main(String[] args) throws IOException {
        File out = new File(args.length > 0 ? args[0] : "src/main/resources", "MDPL");
        out.mkdirs();
        strings();
        font();
        tables();
        components();
        levels();
        sounds();
        // Images the code draws by id; blank placeholders.
        image(19, blank(83, 16, 0x102010));        // under the table (y 144)
        image(20, blank(8, 8, 0x000000));
        image(21, blank(8, 8, 0x000000));
        // 22: drawStrip draws its top-left 10x35 cells, drawBackground tiles it from row 16 over
        // the menus: one 128x160 tile, whose clip, left on the buffer, is the whole screen. In
        // the menu background's colour, so both stay plain.
        image(22, blank(130, 176, BACKGROUND));
        image(57, blank(64, 24, 0x2060A0));        // logo
        image(58, tableQuarter());                 // top-left quarter of the table (drawRadar)
        image(59, blank(49, 8, CLOTH));            // middle of the table, over the seam
        image(165, blank(128, 160, BACKGROUND));   // background of the menus
        // Ids the game never reads hold one zero byte.
        for (int i = 0; i < TOTAL; i++) {
            if (data[i] == null && tables[i] == null) {
                raw(i, new byte[] {0});
            }
        }
        int index = 0;
        for (int f = 0; f < FILE_COUNTS.length; f++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int k = 0; k < FILE_COUNTS[f]; k++, index++) {
                byte[] body = body(index);
                varint(b, body.length + 1);
                b.write(types[index]);
                b.write(body);
            }
            write(new File(out, String.valueOf(f)), b.toByteArray());
        }
    }

    static void strings() {
        table(71, T71);
        for (int t = 0; t < 9; t++) {
            table(72 + t, opponentTable(OPPONENTS[t]));
        }
        table(81, T81);
        table(82, T82);
        table(83, T83);
        table(84, T84);
        table(85, T85);
        table(86, T86);
    }

    // ---------------------------------------------------------------- font

    /** Glyph index of each character; -1 for none. */
    static int[] charMap = new int[256];

    /**
     * Font: 14 is the frame table (ItemData id 35, one frame per glyph: width = advance, height =
     * line height; frame 45's width is read as the hyphen's), 52 the glyph sheet, 110 the 256-byte
     * character map. Glyph pixels are 0xFFFFEE with a 0x441199 outline on transparent, the two
     * colours setColorScheme recolours.
     */
    static void font() throws IOException {
        for (int i = 0; i < 256; i++) {
            charMap[i] = -1;
        }
        // Glyphs 56 and up, but 64 and 72, are drawn 3 px higher: their frames are 3 px taller
        // and the glyph stands at their foot. 73-76 are the arrows of "^u", "^d", "^l", "^r",
        // 78 the accented letters and 45 the hyphen (wrapText reads its width).
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,!?:;'\"(-)/+%&#*=<>";
        for (int i = 0; i < chars.length(); i++) {
            charMap[chars.charAt(i)] = i;
        }
        charMap['$'] = 64;
        charMap['@'] = 72;
        String lower = "abcdefghijklmnopqrstuvwxyz";
        int[] lowerGlyph = {56, 57, 58, 59, 60, 61, 62, 63, 65, 66, 67, 68, 69, 70, 71, 77,
            79, 80, 81, 82, 83, 84, 85, 86, 87, 88};
        for (int i = 0; i < lower.length(); i++) {
            charMap[lower.charAt(i)] = lowerGlyph[i];
        }
        int glyphs = 89;
        char[] glyphChar = new char[glyphs];
        for (int c = 0; c < 256; c++) {
            if (charMap[c] >= 0) {
                glyphChar[charMap[c]] = (char) c;
            }
        }
        glyphChar[73] = '^';
        glyphChar[74] = 'v';
        glyphChar[75] = '<';
        glyphChar[76] = '>';
        glyphChar[78] = 'e';
        Font f = new Font(Font.SANS_SERIF, Font.PLAIN, 9);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(f);
        int h = 9;
        int[] w = new int[glyphs];
        int[] x = new int[glyphs];
        int sheet = 0;
        for (int g = 0; g < glyphs; g++) {
            w[g] = glyphChar[g] == 0 ? 1 : m.charWidth(glyphChar[g]) + 2;
            x[g] = sheet;
            sheet += w[g];
        }
        int sheetH = h + 3;
        BufferedImage img = new BufferedImage(sheet, sheetH, BufferedImage.TYPE_INT_ARGB);
        BufferedImage mask = new BufferedImage(sheet, sheetH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g2 = mask.createGraphics();
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2.setFont(f);
        g2.setColor(Color.WHITE);
        for (int g = 0; g < glyphs; g++) {
            if (glyphChar[g] != 0) {
                g2.drawString(String.valueOf(glyphChar[g]), x[g] + 1, 7 + (raised(g) ? 3 : 0));
            }
        }
        for (int py = 0; py < sheetH; py++) {
            for (int px = 0; px < sheet; px++) {
                if ((mask.getRGB(px, py) >>> 24) != 0) {
                    img.setRGB(px, py, 0xFFFFFFEE);
                } else {
                    for (int d = 0; d < 4; d++) {
                        int qx = px + (d == 0 ? 1 : d == 1 ? -1 : 0);
                        int qy = py + (d == 2 ? 1 : d == 3 ? -1 : 0);
                        if (qx >= 0 && qy >= 0 && qx < sheet && qy < sheetH
                                && (mask.getRGB(qx, qy) >>> 24) != 0) {
                            img.setRGB(px, py, 0xFF441199);
                            break;
                        }
                    }
                }
            }
        }
        image(52, png(img));
        int[][] frames = new int[glyphs][];
        for (int g = 0; g < glyphs; g++) {
            frames[g] = new int[] {1, w[g], raised(g) ? h + 3 : h, x[g], 0};
        }
        raw(14, item(35, frames, new int[][] {{0}}));
        byte[] map = new byte[256];
        for (int i = 0; i < 256; i++) {
            map[i] = (byte) charMap[i];
        }
        raw(110, map);
    }

    /** True for the glyphs drawStyledText draws 3 px higher. */
    static boolean raised(int glyph) {
        return glyph >= 56 && glyph != 64 && glyph != 72;
    }

    // ---------------------------------------------------------------- int tables

    static void tables() {
        // 104: computer player per opponent (9 rows, stronger down the table): columns 0-6 and
        // 11 percent, 7-10 whole numbers, 12 and 13 one byte each. 1 power of a placed shot,
        // 2 power factor, 3-4 break power range, 5 power spread, 6 lowest route value taken,
        // 9-10 cue ball spot (x, y negated), 11 aim error in 1/100 steps of a 256-step turn.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int row = 0; row < 9; row++) {
            int[] ints = {50, 70, 100, 60 + row * 2, 90 + row, 30 - row * 2, 5, 0, 0, 41, -103,
                200 - row * 20};
            for (int v : ints) {
                int32(b, v);
            }
            b.write(1);
            b.write(1);
        }
        raw(104, b.toByteArray());
        // 105: 8 rows of 4 ints; column 3 is the prize of a level.
        int[] ramp = new int[32];
        for (int i = 0; i < 8; i++) {
            ramp[i * 4 + 3] = 100 * (i + 1);
        }
        ints(105, ramp);
        ints(106, new int[] {0, 1, 2, 3, 4, 5});                  // keyTable (its length is used)
        ints(107, new int[] {3, 1, 4, 1, 5, 9, 2, 6});            // obsRand
        ints(111, new int[] {0, 1, 2, 3, 4, 5, 6, 7});            // obsRows
        // 109: five default score rows: name string id, score, two bytes.
        b = new ByteArrayOutputStream();
        for (int row = 0; row < 5; row++) {
            int32(b, 81 << 16 | (9 + row));
            int32(b, 500 - row * 100);
            b.write(1);
            b.write(0);
        }
        raw(109, b.toByteArray());
        // 116: sine of 0..64 steps of a quarter turn (256 steps per turn), 14-bit fixed point.
        // With a sine quarter table GameCanvas2.cosine and sine give sin and cos of the angle in
        // all four quadrants, a consistent unit vector.
        int[] sin = new int[65];
        for (int i = 0; i <= 64; i++) {
            sin[i] = (int) Math.round(Math.sin(i * Math.PI / 128) * 16384);
        }
        ints(116, sin);
        // 117: 16 * sqrt(i) for i 0..255 (GameCanvas2.squareRoot).
        int[] root = new int[256];
        for (int i = 0; i < 256; i++) {
            root[i] = (int) (16 * Math.sqrt(i));
        }
        ints(117, root);
        // 119-123: tutorial message lists: a count, then string ids.
        for (int t = 0; t < 5; t++) {
            ints(119 + t, new int[] {1, 82 << 16 | 11, 82 << 16 | 16});
        }
    }

    // ---------------------------------------------------------------- components

    /**
     * Resource 18: 9-byte records by component id n at 9n: int data resource (ItemData), int
     * image resource (-1 = none), byte layer. ItemData resources carry their component id as
     * their first byte, so every component that has frames has its own one.
     */
    static final int COMPONENTS = 100;
    static int[][] records = new int[COMPONENTS][];

    static void component(int id, int dataRes, int imageRes, int layer) {
        records[id] = new int[] {dataRes, imageRes, layer};
    }

    /** n animations, each showing frame 0 for one step. */
    static int[][] oneStep(int n) {
        int[][] anim = new int[n][];
        for (int a = 0; a < n; a++) {
            anim[a] = new int[] {0};
        }
        return anim;
    }

    /** A component with one frame of w x h in a blank picture of colour rgb, 'anims' animations. */
    static void simple(int id, int dataRes, int imageRes, int layer, int w, int h, int rgb,
            int anims) throws IOException {
        raw(dataRes, item(id, new int[][] {{1, w, h, 0, 0}}, oneStep(anims)));
        image(imageRes, blank(w, h, rgb));
        component(id, dataRes, imageRes, layer);
    }

    /**
     * Power bars (27): frame h is the 4x30 bar filled h pixels up from its foot, frame 0 empty.
     * Each of the four animations takes one step per update through the fill of the power as
     * animateFade swings it, from 0 up to 16384 and down again, so a bar started empty with the
     * meter shows its power.
     */
    static void powerBars() throws IOException {
        int[][] frames = new int[31][];
        BufferedImage img = new BufferedImage(4 * 31, 30, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xC04040));
        for (int h = 0; h <= 30; h++) {
            frames[h] = new int[] {1, 4, 30, 4 * h, 0};
            g.fillRect(4 * h, 30 - h, 4, h);
        }
        int[] steps = new int[255];
        int count = 0;
        int power = 0;
        boolean rising = true;
        do {
            steps[count++] = (power * 30 + 8192) >> 14;
            int delta = (power * 1474 >> 14) + 491;
            if (rising) {
                power += delta;
                if (power > 16384) {
                    power = 16384;
                    rising = false;
                }
            } else {
                power -= delta;
                if (power < 0) {
                    power = 0;
                    rising = true;
                }
            }
        } while (power != 0 || !rising);
        int[][] anims = new int[4][];
        for (int a = 0; a < 4; a++) {
            anims[a] = java.util.Arrays.copyOf(steps, count);
        }
        raw(2, item(27, frames, anims));
        image(29, png(img));
        component(27, 2, 29, 1);
    }

    static void components() throws IOException {
        for (int i = 0; i < COMPONENTS; i++) {
            records[i] = new int[] {-1, -1, 1};
        }
        // Balls 0-15: one frame table (resource 0, id 0) with four animations; pictures 25
        // (balls 1-7), 27 (cue ball and 9-15) and 23 (the black, ball 8).
        raw(0, item(0, new int[][] {{1, 5, 5, 0, 0}}, oneStep(4)));
        image(25, ball(0xE0C020));
        image(27, ball(0xF0F0F0));
        image(23, ball(0x101010));
        for (int i = 0; i < 16; i++) {
            component(i, 0, i == 8 ? 23 : (i >= 1 && i < 8) ? 25 : 27, 2);
        }
        // Cue / hand view, drawn in the side's colour (the code sets animations up to 10); its
        // frame table carries the palettes, read at the menus' load before the options need them.
        raw(1, item(24, new int[][] {{1, 3, 3, 0, 0}}, oneStep(11), palettes()));
        image(28, blank(3, 3, SIDE));
        component(24, 1, 28, 3);
        powerBars();
        component(35, 14, 52, 8);                          // font
        simple(41, 3, 30, 5, 4, 5, 0xFFD040, 2);          // menu cursor
        simple(43, 4, 31, 2, 4, 4, 0x404040, 2);          // panel
        raw(5, item(46, new int[][] {{1, 8, 8, 0, 0}}, new int[][] {{0}, {0}}, palettes()));
        image(32, blank(8, 8, SIDE));                      // side icons 46-54, side's colour
        component(46, 5, 32, 1);
        for (int i = 47; i <= 54; i++) {
            component(i, 5, 32, 1);
        }
        // Edges of the main menu's window (labelView in animation 0, titleItem in 1); animation 7
        // is the scroll arrow the list screens show (setMotion(7, -1)).
        int[][] edges = oneStep(8);
        edges[7] = new int[] {1};
        raw(6, item(58, new int[][] {{1, 128, 2, 0, 0}, {1, 7, 4, 0, 2}}, edges));
        image(33, blank(128, 6, 0x80A080));
        component(58, 6, 33, 6);
        // Hit point cursor: two animations of two steps (drawPanel reads frames[slot][1 + size]).
        raw(7, item(59, new int[][] {{1, 5, 5, 0, 0}, {1, 5, 5, 5, 0}},
                new int[][] {{0, 1}, {1, 0}}));
        image(34, blank(10, 5, 0xFF4040));
        component(59, 7, 34, 2);
        simple(60, 8, 35, 4, 4, 4, 0x606060, 2);
        simple(61, 9, 36, 1, 6, 6, 0xFFFFFF, 9);          // turn markers (animation 8 is set)
        simple(63, 10, 37, 6, 30, 10, 0x404080, 2);       // banner
        simple(64, 11, 38, 6, 60, 12, 0x404080, 2);       // banner back
        // Ball-in-hand marker: animation 0 (taking the ball) leads into 1 (holding it), which
        // state 58 waits for.
        raw(12, item(66, new int[][] {{1, 9, 9, 0, 0}}, oneStep(2), null, new int[] {1, 255}));
        image(39, blank(9, 9, 0xF0F0F0));
        component(66, 12, 39, 3);
        simple(67, 13, 40, 6, 20, 10, 0x806020, 2);       // bonus
        simple(83, 15, 41, 0, 3, 3, 0xFFFFFF, 2);
        simple(92, 16, 42, 7, 4, 5, 0xFFD040, 2);         // main menu marker
        // Nodes made from a resource pair in code: (88, 97), (89, 98), (93, 102).
        raw(88, item(76, new int[][] {{1, 40, 12, 0, 0}}, new int[][] {{0}, {0}, {0}}));
        image(97, blank(40, 12, 0x806020));
        raw(89, item(91, new int[][] {{1, 40, 12, 0, 0}}, new int[][] {{0}, {0}, {0}}));
        image(98, blank(40, 12, 0x2060A0));
        raw(93, item(73, new int[][] {{1, 40, 12, 0, 0}}, new int[][] {{0}, {0}, {0}}));
        image(102, blank(40, 12, 0x604040));
        component(76, 88, 97, 6);
        component(91, 89, 98, 6);
        component(73, 93, 102, 6);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < COMPONENTS; i++) {
            int32(b, records[i][0]);
            int32(b, records[i][1]);
            b.write(records[i][2]);
        }
        raw(18, b.toByteArray());
    }

    // ---------------------------------------------------------------- levels

    /** Components of the menus (level 0); initComponent runs them in this order. */
    static final int[] MENU_COMPONENTS = {
        35, 87, 88, 86, 41, 43, 55, 58, 59, 60, 63, 64, 73, 76, 77, 83, 91, 92, 16, 24, 27, 61,
        66, 67, 46, 47, 48, 49, 50, 51, 52, 53, 54, 85,
    };

    /**
     * Level tables, int32 groups closed by -1, group g for level g (0 menus, 1 match, 2 the
     * save-record path): 112 components (the two resources of each one's record are requested,
     * then initComponent runs on each), 113 and 115 more resources to request (113 the string
     * tables and pictures, 115 the level objects), 114 the level-object resources, every record
     * of which loadObject reads. Level objects: 124 the rack (balls only: resetObjects reloads
     * it), 125 the same for game mode 2, 126 the table (pockets and cushions).
     */
    static void levels() throws IOException {
        // The match adds the balls; the menu components stay from level 0.
        int[] balls = new int[16];
        for (int i = 0; i < 16; i++) {
            balls[i] = i;
        }
        raw(112, groups(new int[][] {MENU_COMPONENTS, balls, balls}));
        // Every level keeps the string tables 71-86 and the pictures requested.
        int[] menu = {71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86,
            165, 58, 19, 20, 21, 22, 59};
        int[] match = new int[menu.length + 3];
        System.arraycopy(menu, 0, match, 0, menu.length);
        match[menu.length] = 25;
        match[menu.length + 1] = 27;
        match[menu.length + 2] = 23;
        raw(113, groups(new int[][] {menu, match, match}));
        raw(115, groups(new int[][] {{}, {126, 124}, {126, 125}}));
        raw(114, groups(new int[][] {{}, {126, 124}, {126, 125}}));
        raw(124, objects(rack()));
        raw(125, objects(rack()));
        raw(126, objects(table()));
    }

    /** 16 balls: cue ball 0 at the head spot, 1-15 racked with the black (8) in the middle. */
    static int[][] rack() {
        int[][] recs = new int[16][];
        recs[0] = new int[] {0, 0, 0, 41, 103};
        int[] order = {1, 9, 2, 10, 8, 3, 11, 4, 12, 5, 13, 6, 14, 7, 15};
        int n = 0;
        for (int row = 0; row < 5; row++) {
            for (int i = 0; i <= row; i++) {
                int ball = order[n++];
                recs[ball] = new int[] {0, 0, ball, 41 - row * 5 / 2 + i * 5, 40 - row * 4};
            }
        }
        return recs;
    }

    /** Six pockets (type 25) and six cushions (type 26 chains of two points). */
    static int[][] table() {
        int l = 10;
        int r = 73;
        int t = 9;
        int bo = 133;
        int m = 71;
        int[][] pockets = {
            {l, t, 2, 2}, {r, t, -2, 2}, {l, m, 2, 0}, {r, m, -2, 0},
            {l, bo, 2, -2}, {r, bo, -2, -2},
        };
        int[][] cushions = {
            {l + 5, t, r - 5, t}, {l + 5, bo, r - 5, bo},
            {l, t + 5, l, m - 5}, {l, m + 5, l, bo - 5},
            {r, t + 5, r, m - 5}, {r, m + 5, r, bo - 5},
        };
        int[][] recs = new int[pockets.length + cushions.length * 2][];
        int n = 0;
        for (int p = 0; p < pockets.length; p++) {
            int[] k = pockets[p];
            recs[n++] = new int[] {3, 0, 25, k[0], k[1], k[2], k[3], p};
        }
        for (int[] c : cushions) {
            recs[n++] = new int[] {1, 0, 26, c[0], c[1], 0};
            recs[n++] = new int[] {1, 0, 26, c[2], c[3], 1};
        }
        return recs;
    }

    /**
     * Level-object records: count N, seven columns of N bytes (extra length, picture number, type,
     * x low, x high, y low, y high; pixels of the 128x160 picture), then every record's extra bytes
     * in order. recs[i] = {extra length, picture, type, x, y, extras...}.
     */
    static byte[] objects(int[][] recs) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(recs.length);
        for (int[] r : recs) {
            b.write(r[0]);
        }
        for (int[] r : recs) {
            b.write(r[1]);
        }
        for (int[] r : recs) {
            b.write(r[2]);
        }
        for (int[] r : recs) {
            b.write(r[3] & 255);
        }
        for (int[] r : recs) {
            b.write(r[3] >> 8 & 255);
        }
        for (int[] r : recs) {
            b.write(r[4] & 255);
        }
        for (int[] r : recs) {
            b.write(r[4] >> 8 & 255);
        }
        for (int[] r : recs) {
            for (int k = 0; k < r[0]; k++) {
                b.write(r[5 + k]);
            }
        }
        return b.toByteArray();
    }

    static byte[] groups(int[][] groups) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int[] g : groups) {
            for (int v : g) {
                int32(b, v);
            }
            int32(b, -1);
        }
        return b.toByteArray();
    }

    // ---------------------------------------------------------------- sounds

    /** 148-163: sounds, one-note MIDI tunes. */
    static void sounds() {
        for (int i = 148; i <= 163; i++) {
            raw(i, midi(60 + (i - 148)));
        }
    }

    static byte[] midi(int note) {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, (byte) note, 64, 48, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0,
        };
    }

    // ---------------------------------------------------------------- helpers

    /**
     * An ItemData entry: id, flags 0, frame count, per frame (ticks, width, height), per frame x
     * and y (16 bits each, big-endian), animation count, per animation its length and frames.
     * frames[f] = {ticks, w, h, x, y}.
     */
    static byte[] item(int id, int[][] frames, int[][] anims) {
        return item(id, frames, anims, null);
    }

    /**
     * The same with the side palettes appended (flag bit 0: drawn recoloured): a count P, a count
     * C, then P x C colours of 3 bytes. The first such entry read fills ButtonNode.paletteData.
     */
    static byte[] item(int id, int[][] frames, int[][] anims, int[][] palettes) {
        return item(id, frames, anims, palettes, null);
    }

    /**
     * The same with a follow table (flag bit 1): per animation the one that follows it, 255 for
     * none.
     */
    static byte[] item(int id, int[][] frames, int[][] anims, int[][] palettes, int[] follow) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(id);
        b.write((palettes == null ? 0 : 1) | (follow == null ? 0 : 2));
        b.write(frames.length);
        for (int[] f : frames) {
            b.write(f[0]);
            b.write(f[1]);
            b.write(f[2]);
        }
        for (int[] f : frames) {
            b.write(f[3] >> 8);
            b.write(f[3] & 255);
            b.write(f[4] >> 8);
            b.write(f[4] & 255);
        }
        b.write(anims.length);
        for (int[] a : anims) {
            b.write(a.length);
            for (int v : a) {
                b.write(v);
            }
        }
        if (follow != null) {
            for (int f : follow) {
                b.write(f);
            }
        }
        if (palettes != null) {
            b.write(palettes.length);
            b.write(palettes[0].length);
            for (int[] p : palettes) {
                for (int c : p) {
                    b.write(c >> 16);
                    b.write(c >> 8 & 255);
                    b.write(c & 255);
                }
            }
        }
        return b.toByteArray();
    }

    /**
     * Side palettes, 10 of 4 colours (palette numbers reach 9: the opponent's is its number plus
     * one). Colour 3 is the side's colour the options show; palette 0 holds the colours as they
     * stand in the pictures of 24 and 46.
     */
    static final int SIDE = 0xE0C020;

    static int[][] palettes() {
        int[] side = {SIDE, 0xD02020, 0x2040D0, 0x20A040, 0xC040C0, 0x20C0C0, 0xF08020, 0x8040F0,
            0xF0F0F0, 0x806040};
        int[][] p = new int[side.length][];
        for (int i = 0; i < side.length; i++) {
            p[i] = new int[] {0xC0C0C0, 0x808080, 0x404040, side[i]};
        }
        return p;
    }

    static final int BACKGROUND = 0x0A280A;
    static final int CLOTH = 0x1E6E2E;

    /**
     * The top-left quarter of the table, 42x71: drawRadar mirrors it to the right (at x 41) and
     * downwards (at y 71), so the cushion lines fall at x 10 and 73 and y 9 and 133, where the
     * cushions of resource 126 are. Black pockets at the corner and at the middle of the side.
     */
    static byte[] tableQuarter() throws IOException {
        BufferedImage img = new BufferedImage(42, 71, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x6B3A1A));
        g.fillRect(0, 0, 42, 71);
        g.setColor(new Color(CLOTH));
        g.fillRect(10, 9, 32, 62);
        g.setColor(Color.BLACK);
        g.fillOval(5, 4, 9, 9);
        g.fillOval(5, 66, 9, 9);
        return png(img);
    }

    static byte[] ball(int rgb) throws IOException {
        BufferedImage img = new BufferedImage(5, 5, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(1, 0, 3, 5);
        g.fillRect(0, 1, 5, 3);
        return png(img);
    }

    static byte[] blank(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        return png(img);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    static void raw(int id, byte[] bytes) {
        check(id);
        types[id] = RAW;
        data[id] = bytes;
    }

    static void image(int id, byte[] png) {
        check(id);
        types[id] = IMAGE;
        data[id] = png;
    }

    static void table(int id, String[] strings) {
        check(id);
        types[id] = STRINGS;
        tables[id] = strings;
    }

    static void check(int id) {
        if (data[id] != null || tables[id] != null) {
            throw new IllegalStateException("resource " + id + " written twice");
        }
    }

    static void ints(int id, int[] values) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int v : values) {
            int32(b, v);
        }
        raw(id, b.toByteArray());
    }

    static byte[] body(int id) throws IOException {
        if (types[id] != STRINGS) {
            return data[id];
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        varint(b, tables[id].length);
        for (String s : tables[id]) {
            byte[] bytes = s.getBytes("ISO-8859-1");
            varint(b, bytes.length);
            b.write(bytes);
        }
        return b.toByteArray();
    }

    /** 7 bits a byte, most significant group first, high bit set on all but the last. */
    static void varint(ByteArrayOutputStream b, int v) {
        int shift = 28;
        while (shift > 0 && (v >>> shift) == 0) {
            shift -= 7;
        }
        for (; shift > 0; shift -= 7) {
            b.write(0x80 | (v >>> shift & 0x7F));
        }
        b.write(v & 0x7F);
    }

    static void int32(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24);
        b.write(v >>> 16 & 255);
        b.write(v >>> 8 & 255);
        b.write(v & 255);
    }

    static void write(File f, byte[] bytes) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(bytes);
        }
    }
}
