import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes slot 0's resources /BRBO/* in their plainest working form. The file names and entry sizes
 * are read from GameScreen's resourceFileName and resourceSize; the entries sit back to back in
 * each file, each padded with zeros to its size. Sprites are in SpriteFont's format with blank
 * placeholder frames, fonts hold only their colours, sounds are one-note MIDI tunes, and STRINGS,
 * the layout table (entry 10), BALANCEDB and COMMON_DATA hold what the reachable screens read.
 * Run: java tools/MakeBrboResources.java src/main/java/BRBO/GameScreen.java src/main/resources/BRBO
 */
public class MakeBrboResources {

    static final int NONE = 255;

    public static void main(String[] args) throws IOException {
        String src = new String(Files.readAllBytes(new File(args[0]).toPath()), "UTF-8");
        String[] names = new String[64];
        int[] sizes = new int[64];
        for (int i = 0; i < 64; i++) {
            names[i] = table(src, "resourceFileName", i).replace("\"", "");
            sizes[i] = Integer.parseInt(table(src, "resourceSize", i));
        }
        Map<String, ByteArrayOutputStream> files = new LinkedHashMap<>();
        for (int i = 0; i < 64; i++) {
            byte[] e = entry(i, sizes[i]);
            if (e.length > sizes[i]) {
                throw new IllegalStateException("entry " + i + " is " + e.length + " bytes, more than " + sizes[i]);
            }
            ByteArrayOutputStream f = files.computeIfAbsent(names[i], k -> new ByteArrayOutputStream());
            f.write(e);
            f.write(new byte[sizes[i] - e.length]);
        }
        File out = new File(args[1]);
        out.mkdirs();
        for (Map.Entry<String, ByteArrayOutputStream> f : files.entrySet()) {
            try (FileOutputStream o = new FileOutputStream(new File(out, f.getKey()))) {
                o.write(f.getValue().toByteArray());
            }
        }
    }

    /** The value that GameScreen's table method returns for case i. */
    static String table(String src, String method, int i) {
        int start = src.indexOf(" " + method + "(int index)");
        Matcher m = Pattern.compile("case " + i + ":[^\\n]*\\n\\s*return ([^;]+);").matcher(src);
        if (!m.find(start)) {
            throw new IllegalStateException(method + " " + i);
        }
        return m.group(1).trim();
    }

    static byte[] entry(int id, int size) throws IOException {
        switch (id) {
            case 0: // splash logo, drawn at (64, 80)
                return sprite(new int[][] {{0x505050}}, new int[][] {{-40, -15, 80, 30, 0}});
            case 1: { // loading gauge: frame 0 the box, frames 3..13 the bar at 0..100 %
                int[][] f = new int[14][];
                f[0] = new int[] {-20, -4, 40, 8, 0};
                f[1] = new int[] {0, 0, 0, 0, NONE};
                f[2] = f[1];
                for (int i = 3; i < 14; i++) {
                    f[i] = new int[] {-20, -4, 4 * (i - 3), 8, 1};
                }
                return sprite(new int[][] {{0xFFFFFF, 0x20A020}}, f);
            }
            case 2: // font: styles white, black, dark red, yellow
                return sprite(new int[][] {{0xFFFFFF}, {0x000000}, {0xB00000}, {0xFFE040}}, new int[0][]);
            case 3: // font whose frames 16..25 are the timer's digits: white, black, red
                return sprite(new int[][] {{0xFFFFFF}, {0x000000}, {0xE00000}}, new int[0][]);
            case 4: // answer panel: 0 wrong, 1 right
                return sprite(new int[][] {{0xD02020, 0x20B020}},
                    new int[][] {{-20, -10, 40, 20, 0}, {-20, -10, 40, 20, 1}});
            case 5: // arrows: up, down, right, left
                return sprite(new int[][] {{0x000000}},
                    new int[][] {{-3, -4, 7, 4, 0}, {-3, 0, 7, 4, 0}, {0, -3, 4, 7, 0}, {-4, -3, 4, 7, 0}});
            case 8: { // the host's faces beside the scene text, one per rating sound
                int[][] f = new int[6][];
                for (int i = 0; i < 6; i++) {
                    f[i] = new int[] {0, 0, 40, 36, i};
                }
                return sprite(new int[][] {{0xE0B080, 0xD0A070, 0xC09060, 0xB08050, 0xA07040, 0x906030}}, f);
            }
            case 9: { // soft key icons: menu, back, select, then spares
                int[][] f = new int[8][];
                for (int i = 0; i < 8; i++) {
                    f[i] = new int[] {0, 0, 8, 8, Math.min(i, 3)};
                }
                return sprite(new int[][] {{0x2040C0, 0xC02020, 0x20A020, 0x808080}}, f);
            }
            case 10:
                return layout();
            case 12: // background, one colour per style
                return sprite(new int[][] {{0xC8D8F0}, {0xF0E0C0}, {0xD0F0D0}, {0xF0D0D0}, {0xE0D0F0}, {0xF0F0C0}},
                    new int[][] {{-64, -80, 128, 160, 0}});
            case 13: // 0 a list row, 1 the panel under the scene text
                return sprite(new int[][] {{0xE0E0E0}, {0xFFFFFF}, {0xF8E8C8}, {0xD8F8D8}, {0xF8D8D8}, {0xE8D8F8}},
                    new int[][] {{-64, 0, 128, 12, 0}, {-64, 0, 128, 37, 0}});
            case 14: // icon under the timer
                return sprite(new int[][] {{0x606060}}, new int[][] {{0, 0, 8, 8, 0}});
            case 15: { // menu header, four small icons, then the rating icons 0..5
                int[][] f = new int[11][];
                f[0] = new int[] {0, 0, 128, 160, 0};
                for (int i = 1; i < 11; i++) {
                    f[i] = new int[] {0, 0, 8, 8, i < 5 ? 1 : i - 3};
                }
                return sprite(new int[][] {{0x90A8D0, 0x606060, 0xFFD000, 0xE0E0E0, 0xC08040, 0x40A040, 0x4060C0, 0x808080}}, f);
            }
            case 16: // menu boxes: 0 wide box, 1 row, 2 and 3 small boxes
                return sprite(new int[][] {{0xA0B0C0}, {0xF0C080}, {0xA0E0A0}, {0xE0A0A0}, {0xC0A0E0}, {0xE0E080}},
                    new int[][] {{-59, 0, 118, 23, 0}, {-64, 0, 128, 11, 0}, {-24, 0, 48, 23, 0}, {-24, 0, 48, 23, 0}});
            case 18: case 19: case 20: case 21:
            case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47: case 48: case 49:
            case 50: case 51: case 52: case 53: case 54: case 55: case 56: case 57: case 58: case 59:
            case 60: case 61: case 62: case 63:
                return midi(48 + id % 24);
            case 28: { // balance: 0..19 the shapes (4 per set), 20..22 the scale
                int[][] pal = new int[1][23];
                int[][] f = new int[23][];
                int[] hue = {0xE03030, 0x30B030, 0x3050E0, 0xE0C020};
                for (int i = 0; i < 20; i++) {
                    pal[0][i] = shade(hue[i % 4], 100 - 12 * (i / 4));
                    f[i] = new int[] {0, 0, 14, 12, i};
                }
                for (int i = 20; i < 23; i++) {
                    pal[0][i] = 0x604020;
                    f[i] = new int[] {-20, -2, 40, 4, i};
                }
                return sprite(pal, f);
            }
            case 31: // shape reflection: a style per cell group; 0 full cell, 1..4 its quarters,
                     // 5 empty, 6..9 the mirror line per transform, 12 the answer marker
                return sprite(new int[][] {{0x2060E0, 0}, {0xE04040, 0}, {0x30B030, 0}, {0xE0A000, 0}, {0x9040C0, 0}},
                    new int[][] {{0, 0, 6, 6, 0}, {0, 0, 3, 3, 0}, {3, 0, 3, 3, 0}, {0, 3, 3, 3, 0}, {3, 3, 3, 3, 0},
                        {0, 0, 0, 0, NONE}, {-30, -1, 60, 2, 1}, {-1, -25, 2, 50, 1}, {-3, -3, 6, 6, 1},
                        {-3, -3, 6, 6, 1}, {0, 0, 0, 0, NONE}, {0, 0, 0, 0, NONE}, {0, 0, 10, 10, 0}});
            case 34:
                return strings();
            case 35: // title picture
                return sprite(new int[][] {{0x304878}}, new int[][] {{-64, -80, 128, 160, 0}});
            case 38:
                return balanceDb();
            case 39:
                return commonData();
            default: { // sprites of screens the jukebox's trial does not reach: grey squares
                int[][] f = new int[Math.min(255, (size - 6) / 5)][];
                for (int i = 0; i < f.length; i++) {
                    f[i] = new int[] {0, 0, 8, 8, 0};
                }
                return sprite(new int[][] {{0x909090}}, f);
            }
        }
    }

    /**
     * SpriteFont's format: u8 styles, u8 colours per style, the colours (RGB), u8 frame count,
     * then {s8 dx, s8 dy, u8 w, u8 h, u8 colour} per frame.
     */
    static byte[] sprite(int[][] palette, int[][] frames) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(palette.length);
        b.write(palette[0].length);
        for (int[] style : palette) {
            for (int c : style) {
                b.write(c >> 16);
                b.write(c >> 8);
                b.write(c);
            }
        }
        b.write(frames.length);
        for (int[] f : frames) {
            for (int v : f) {
                b.write(v);
            }
        }
        return b.toByteArray();
    }

    static int shade(int rgb, int percent) {
        return (rgb >> 16 & 0xFF) * percent / 100 << 16 | (rgb >> 8 & 0xFF) * percent / 100 << 8 | (rgb & 0xFF) * percent / 100;
    }

    static byte[] midi(int note) {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0,
        };
    }

    /**
     * Entry 10, big-endian u16s: [0] unused, [1] 8 header values, [2] 12 values per row, the
     * header [3..10], then one row for each mini-game state 14..25.
     */
    static byte[] layout() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // [3] and [4]: gain in percent for a fast and a slow answer; [5..7]: gain in percent at
        // streaks of 5, 10 and 15; [8] unused; [9] and [10]: score in percent, fast and slow.
        int[] head = {0, 8, 12, 150, 70, 110, 120, 130, 100, 150, 70};
        // Value steps in tenths at levels up to 33, 66 and above; the same as level rates; the
        // score at level 0 and at level 100; the fast time (ms) at level 0 and 100; the slow time.
        int[] row = {30, 20, 10, 30, 20, 10, 50, 150, 3000, 1500, 8000, 5000};
        for (int v : head) {
            u16(b, v);
        }
        for (int s = 14; s <= 25; s++) {
            for (int v : row) {
                u16(b, v);
            }
        }
        return b.toByteArray();
    }

    /**
     * Entry 38: 2 bytes skipped, 8 u16 band ends (entry index << 3), then 8-byte entries: bits 0-1
     * the number of scales, bits 59-60 the number of options - 2, and per scale k a 19-bit field
     * at bit 2 + 19k: bits 10-18 three weights on one side (1..4, 0 none, top first), bit 9 the
     * scale's tilt, bits 0-8 three weights on the other side.
     */
    static byte[] balanceDb() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int count = 95;
        u16(b, 0);
        for (int band = 1; band <= 8; band++) {
            u16(b, (band == 8 ? count : band * 12) << 3);
        }
        Random r = new Random(14);
        for (int e = 0; e < count; e++) {
            int band = e / 12;
            long scales = 1 + Math.min(2, band / 3);
            long options = Math.min(2, band / 2);
            long v = scales | options << 59;
            for (int k = 0; k < scales; k++) {
                long field = (long) weights(r) << 10 | (long) r.nextInt(2) << 9 | weights(r);
                v |= field << (2 + 19 * k);
            }
            for (int i = 56; i >= 0; i -= 8) {
                b.write((int) (v >> i));
            }
        }
        return b.toByteArray();
    }

    /** One side of a scale: one to three weights of 1..4 from the top group down. */
    static int weights(Random r) {
        int n = 1 + r.nextInt(3);
        int v = 0;
        for (int j = 0; j < 3; j++) {
            v = v << 3 | (j < n ? 1 + r.nextInt(4) : 0);
        }
        return v;
    }

    /**
     * Entry 39: 168 bytes skipped, 20 flag bytes, 124 boards (length byte 4, 9 or 16, then cells
     * of group << 4 | colour), 8 tier starts, 20 u16 level codes.
     */
    static byte[] commonData() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[168], 0, 168);
        for (int i = 0; i < 20; i++) {
            b.write(0x52);
        }
        int[] tiers = {0, 18, 36, 54, 72, 90, 108, 124};
        Random r = new Random(25);
        for (int i = 0; i < 124; i++) {
            int side = i < 36 ? 2 : i < 90 ? 3 : 4;
            b.write(side * side);
            for (int c = 0; c < side * side; c++) {
                b.write(r.nextInt(1 + Math.min(4, i / 18)) << 4 | r.nextInt(5));
            }
        }
        for (int t : tiers) {
            b.write(t);
        }
        for (int i = 0; i < 20; i++) {
            u16(b, 0x3209);
        }
        return b.toByteArray();
    }

    /**
     * Entry 34: byte 2, u16 count, count u16 offsets into the text, then the texts ended by 0.
     * Ids the reachable screens show have their text; the others a plain label.
     */
    static byte[] strings() {
        String[] s = new String[284];
        for (int i = 0; i < s.length; i++) {
            s[i] = "Text " + i;
        }
        String[] games = {"Balance", "Mystery", "Print press", "Grid", "Sums", "Clock", "Travelling",
            "Hocus pocus", "Order", "Least greatest", "Tiles", "Shape reflection"};
        System.arraycopy(games, 0, s, 0, 12);
        String[] descriptions = {
            "Pick the shape that the scales show as the heaviest.",
            "Find the hidden picture.", "Find the stamp that printed the picture.",
            "Find the missing number of the grid.", "Work out the sum.", "Read the time on the clock.",
            "Count the people on the bus.", "Follow the ball under the cups.", "Remember the order.",
            "Pick the least and the greatest number.", "Find the tile that differs.",
            "Pick the board that is the mirror image of the shape."};
        System.arraycopy(descriptions, 0, s, 129, 12);
        String[][] fixed = {
            {"12", "Buy full game"}, {"13", "Timed test"}, {"14", "Practice"}, {"15", "Challenge"},
            {"16", "Options"}, {"17", "About"}, {"18", "Resume"}, {"19", "Main menu"}, {"20", "Retry"},
            {"21", "Help"}, {"22", "Records"}, {"27", "Sound: "}, {"28", "on"}, {"29", "off"},
            {"41", "Reset records"}, {"46", "Not in this version."},
            {"48", "Logic"}, {"49", "Numbers"}, {"50", "Memory"}, {"51", "Visual"},
            {"56", "Game"}, {"57", "Category"}, {"58", "Pick a level."}, {"59", "Pick a category."},
            {"60", "Random"}, {"61", "Easy"}, {"62", "Medium"}, {"63", "Hard"},
            {"72", "Go!"}, {"74", "Time up!"},
            {"126", "Fast!"}, {"127", "Slow"}, {"128", "in a row!"}, {"142", "Pick a level."},
            {"145", "Puzzle mini-games against the clock."},
            {"146", "Puzzle mini-games against the clock.|Version x.x.x|A game of the jukebox."},
            {"147", "Turns the sound on or off."}, {"148", "Yes"}, {"149", "No"},
            {"152", "Press any key"}, {"153", "Category: "}, {"154", "Loading"},
            {"173", "Which is the mirror image?"}, {"175", "Which is heaviest?"},
            {"176", "Exit"}, {"177", "Are you sure?"}, {"178", "Level"}, {"202", "Locked"},
            {"217", "Train a little every day."}, {"218", "Speed counts as much as being right."},
            {"219", "Take a break now and then."}, {"220", "Five right answers in a row earn a bonus."},
            {"221", "Get ready!"}, {"226", "You were away for "}, {"227", " hours."},
            {"229", " Welcome back!"}, {"230", "Good morning!"}, {"231", "Good afternoon!"},
            {"232", "Good evening!"}, {"283", "Credits: "},
        };
        for (String[] f : fixed) {
            s[Integer.parseInt(f[0])] = f[1];
        }
        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};
        System.arraycopy(months, 0, s, 76, 12);
        String[] ratings = {"Brilliant!", "Outstanding!", "Superb!", "Very good!", "Great work!", "Well done!",
            "Good.", "Nice.", "Not bad.", "Fair.", "Keep going.", "Could be better.",
            "Try again.", "Keep at it.", "A slow start.", "Wake up!", "Practice more.", "Don't give up."};
        System.arraycopy(ratings, 0, s, 108, 18);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(2);
        u16(b, s.length);
        for (String t : s) {
            u16(b, text.size());
            for (char c : t.toCharArray()) {
                text.write(c);
            }
            text.write(0);
        }
        b.write(text.toByteArray(), 0, text.size());
        return b.toByteArray();
    }

    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v >> 8 & 0xFF);
        b.write(v & 0xFF);
    }
}
