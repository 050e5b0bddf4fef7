import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the jukebox's resources in their plainest working form: /str (strings, bitmap font,
 * layout of scenes 0-7), /spr, /pic, /snd and /lock.png. Pictures are blank placeholders.
 * Run: java tools/MakeJukeboxResources.java src/main/resources
 */
public class MakeJukeboxResources {

    // String ids as JukeboxCanvas uses them; ids it never reads stay empty or label the layout.
    static final String[] STRINGS = {
        "Jukebox", "Sound on", "Sound off", "Menu", "Select a game",
        "Version", "A compilation", "Have fun!", "of five games", "for your phone",
        "Loading...", "Buy full game", "Play", "Credits:", "Press fire",
        "", "More games", "Press fire to visit the store", "Trial version", "Thanks for playing",
        "Exit?", "Exit", "Cancel", "Back", "Resume",
        "About", "Game list", "Exit", "Buy", "Full version",
        "About",
        "Brain puzzles against the clock", "Timed puzzle mini-games",
        "Game 2", "Arcade game",
        "Table game", "Cue and balls",
        "Game 4", "Action game",
        "Game 5", "Adventure game",
        "Jukebox-Buy-URL-1", "Jukebox-Buy-URL-2", "Jukebox-Buy-URL-3", "Jukebox-Buy-URL-4",
        "Jukebox-Buy-URL-5", "Jukebox-More-URL",
    };

    public static void main(String[] args) throws IOException {
        File out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        write(new File(out, "str"), pack(strings(), font(), layout()));
        write(new File(out, "spr"), pack(
            blank(200, 80, 0x606080),                               // images[20] title picture
            blank(1, 1, 0x000000),                                  // images[21]
            blank(12, 20, 0xA0A0A0), blank(12, 20, 0xFFFFFF),       // images[22..23] right arrow
            blank(12, 20, 0xA0A0A0), blank(12, 20, 0xFFFFFF),       // images[24..25] left arrow
            blank(240, 320, 0x303050),                              // images[26] intro picture
            blank(240, 320, 0x000000),                              // images[27] splash
            blank(1, 1, 0), blank(1, 1, 0), blank(1, 1, 0), blank(1, 1, 0), blank(1, 1, 0)));
        List<byte[]> pics = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            pics.add(blank(32, 32, 0x808080));                      // list icons
        }
        for (int i = 0; i < 5; i++) {
            pics.add(blank(160, 100, 0x808080));                    // page pictures
        }
        for (int i = 0; i < 5; i++) {
            pics.add(blank(64, 64, 0x808080));                      // small pictures
        }
        write(new File(out, "pic"), pack(pics.toArray(new byte[0][])));
        write(new File(out, "snd"), pack(midi(60), midi(67)));
        write(new File(out, "lock.png"), blank(16, 16, 0x808080));
    }

    static byte[] strings() {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (String s : STRINGS) {
            for (char c : s.toCharArray()) {
                b.write(c);
            }
            b.write(0);
        }
        return b.toByteArray();
    }

    /**
     * u16 LE PNG length, the PNG (two palette entries: 0 clear, 1 white), u16 LE glyph byte
     * count, then {code, srcX, srcY, w, h} per glyph for codes 32..126.
     */
    static byte[] font() throws IOException {
        Font f = new Font("DejaVu Sans", Font.BOLD, 11);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics m = probe.createGraphics().getFontMetrics(f);
        int h = m.getAscent() + m.getDescent();
        int sheetW = 250;
        int x = 0;
        int y = 0;
        int[][] glyphs = new int[95][];
        for (int c = 32; c < 127; c++) {
            int w = m.charWidth((char) c);
            if (x + w > sheetW) {
                x = 0;
                y += h;
            }
            glyphs[c - 32] = new int[] {c, x, y, w, h};
            x += w;
        }
        IndexColorModel cm = new IndexColorModel(1, 2, new byte[] {0, -1}, new byte[] {0, -1}, new byte[] {0, -1}, 0);
        BufferedImage sheet = new BufferedImage(sheetW, y + h, BufferedImage.TYPE_BYTE_BINARY, cm);
        Graphics2D g = sheet.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(Color.WHITE);
        for (int[] gl : glyphs) {
            g.drawString(String.valueOf((char) gl[0]), gl[1], gl[2] + m.getAscent());
        }
        byte[] png = png(sheet);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, png.length);
        b.write(png);
        u16(b, glyphs.length * 5);
        for (int[] gl : glyphs) {
            for (int v : gl) {
                b.write(v);
            }
        }
        return b.toByteArray();
    }

    /**
     * LE int32s: two ignored ints, the scene rows, then the sprite, text, icon, bar, slider and
     * box tables and the 27 constants, in the order JukeboxCanvas reads them.
     */
    static byte[] layout() {
        int none = 255;
        int bg = 0x000040;
        int bg2 = 0x202060;
        // Tables; the comments name the row indices the scenes use.
        int[][] sprites = {
            {20, 120, 60, 17},      // 0 title picture
            {5, 120, 50, 17},       // 1 page picture, one per slot
            {10, 120, 50, 17},      // 2 small picture, one per slot
        };
        int[][] texts = {
            {0, 120, 150, 0, 17, 1},        // 0 title
            {10, 120, 150, 0, 17, 0},       // 1 loading
            {4, 120, 14, 0, 17, 1},         // 2 list header
            {1001, 120, 20, 0, 17, 1},      // 3 game name at the top
            {1002, 120, 164, 200, 17, 0},   // 4 game description
            {13, 120, 200, 0, 17, 0},       // 5 credits on the game page
            {16, 120, 40, 0, 17, 1},        // 6 page 5 title
            {17, 120, 150, 180, 17, 0},     // 7 page 5 text
            {19, 120, 20, 0, 17, 1},        // 8 after the stage
            {1001, 120, 130, 0, 17, 0},     // 9 game name under the picture
            {13, 120, 130, 0, 17, 0},       // 10 credits under the picture
            {13, 120, 150, 0, 17, 0},       // 11 credits under the name
        };
        int[][] icons = {
            {0, 1, 0},      // 0 "Sound on"
            {0, 2, 0},      // 1 "Sound off"
            {0, 3, 0},      // 2 "Menu"
            {0, 28, 0},     // 3 "Buy"
            {0, 27, 0},     // 4 "Exit"
        };
        int[][] bars = {{200, 160, 8, 0xFFFFFF, 0x40C040}};
        int[][] sliders = {{4, 6, 2}};
        int[][] boxes = {{14, 0, 270, 120, 24, 0xFFFFFF, 0x204080}};
        int[][] scenes = {
            {0, bg, 0, 0, 1, none, none, none, 1, 0, 1, 0},             // 0 title
            {1, bg, bg2, none, none, 0, none, none, 0, 1, 1},           // 1 loading
            {1, bg, bg2, 2, none, none, none, none, 0, 1, 2},           // 2 list
            {1, bg, bg2, 2, none, none, 0, 0, 1, 1, 3, 3, 4, 5},        // 3 game page
            {1, bg, bg2, 2, none, none, 0, 0, 0, 2, 6, 7},              // 4 page 5
            {1, bg, bg2, 2, none, none, none, none, 1, 2, 2, 3, 10},    // 5 two rows
            {1, bg, bg2, none, none, 0, none, none, 0, 1, 1},           // 6 stage loading
            {1, bg, bg2, 3, 4, none, none, none, 1, 2, 3, 8, 9, 11},    // 7 after the stage
        };
        int[] constants = {
            4, 4, 16, 32, 8, 150, 40, 6, 140, 200,     // hudX .. highlightWidth
            0, 180, 160, 0, 2, 1, 0,                   // menuFontIndex .. frameStyle
            0xFFFFFF, 0x202060, 0xFFFFFF, 0x4060C0,    // frame, panel fill, panel border, highlight
            bg, 0x4060C0, 0xFFFFFF, 0,                 // background, cursor inner, cursor, skipped
            0xFFD040, 0x000000,                        // font 1 colour, splash
        };
        List<Integer> v = new ArrayList<>();
        v.add(0);
        v.add(0);
        v.add(scenes.length);
        for (int[] s : scenes) {
            v.add(s.length);
        }
        for (int[] s : scenes) {
            add(v, s);
        }
        for (int[][] t : new int[][][] {sprites, texts, icons, bars, sliders, boxes}) {
            v.add(t.length);
            for (int[] r : t) {
                add(v, r);
            }
        }
        add(v, constants);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i : v) {
            u16(b, i & 0xFFFF);
            u16(b, i >>> 16);
        }
        return b.toByteArray();
    }

    static byte[] midi(int note) {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 12,
            0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 64, 0, (byte) 0xFF, 0x2F, 0,
        };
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

    /**
     * u16 LE count N, N u32 LE offsets (the last one marks the end), then the entries.
     */
    static byte[] pack(byte[]... entries) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        u16(b, entries.length + 1);
        int off = 0;
        for (int i = 0; i <= entries.length; i++) {
            u16(b, off & 0xFFFF);
            u16(b, off >>> 16);
            if (i < entries.length) {
                off += entries[i].length;
            }
        }
        for (byte[] e : entries) {
            b.write(e);
        }
        return b.toByteArray();
    }

    static void add(List<Integer> v, int[] row) {
        for (int i : row) {
            v.add(i);
        }
    }

    static void u16(ByteArrayOutputStream b, int v) {
        b.write(v & 0xFF);
        b.write(v >> 8 & 0xFF);
    }

    static void write(File f, byte[] data) throws IOException {
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(data);
        }
    }
}
