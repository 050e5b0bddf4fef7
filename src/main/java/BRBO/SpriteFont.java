package BRBO;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite or a font of BRBO, read from one resource entry (big-endian bytes from offset): u8 P
 * styles, u8 C colours per style, P x C colours of 3 bytes RGB, u8 N frames, then N frames of
 * {s8 dx, s8 dy, u8 w, u8 h, u8 colour}. The art is missing, so a frame is its blank placeholder:
 * a rectangle at (x + dx, y + dy) filled with colour [style % P][colour]; colour 255 draws
 * nothing. A font draws with the platform font in colour [style % P][0], and its frame f is the
 * character 32 + f.
 */
public final class SpriteFont {

    static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Set by setText: half the size of a box around the text, and the text's width. */
    public static int halfWidth;
    public static int halfHeight;
    public static int labelWidth;
    /** True while the lines wrapped by the last text box may be drawn again. */
    public static boolean wrapText;
    /** True while the last text box has text left over. */
    public static boolean busy;

    private static Vector lines = new Vector();
    private static String wrapped;
    private static int wrappedWidth;

    public byte[] data;
    /** This format has no picture; the screens drop it with the sprite. */
    public Image image;
    public int style;
    private final int offset;
    private boolean font;
    private int frame;

    public SpriteFont(byte[] data, int offset) {
        this.data = data;
        this.offset = offset;
    }

    public void setAnimation(int mask, boolean font) {
        this.font = font;
    }

    public static void clearCache() {
        lines.removeAllElements();
        wrapText = false;
    }

    private int color(int index) {
        int i = offset + 2 + ((style % (data[offset] & 0xff)) * (data[offset + 1] & 0xff) + index) * 3;
        return (data[i] & 0xff) << 16 | (data[i + 1] & 0xff) << 8 | data[i + 2] & 0xff;
    }

    public void drawFrame(Graphics g, int f, int x, int y, int a, int b, int c) {
        if (font) {
            drawText(g, String.valueOf((char) (32 + f)), x, y, 0);
            return;
        }
        int i = offset + 2 + (data[offset] & 0xff) * (data[offset + 1] & 0xff) * 3 + 1 + f * 5;
        if ((data[i + 4] & 0xff) != 255) {
            g.setColor(color(data[i + 4] & 0xff));
            g.fillRect(x + data[i], y + data[i + 1], data[i + 2] & 0xff, data[i + 3] & 0xff);
        }
    }

    public void paint(Graphics g, int f, int x, int y, int a, int b, int c) {
        drawFrame(g, f, x, y, a, b, c);
    }

    public void setFrame(int f, boolean restart) {
        frame = f;
    }

    public void drawCurrent(Graphics g, int x, int y, int a, int b, int c) {
        drawFrame(g, frame, x, y, a, b, c);
    }

    public void drawIcon(Graphics g, int x, int y, int f, int flags) {
        drawFrame(g, f, x, y, 0, 0, 0);
    }

    /**
     * Anchor bits as Graphics: 1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM; otherwise left and top.
     */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        int w = FONT.stringWidth(s);
        if ((anchor & 1) != 0) {
            x -= w / 2;
        } else if ((anchor & 8) != 0) {
            x -= w;
        }
        if ((anchor & 2) != 0) {
            y -= FONT.getHeight() / 2;
        } else if ((anchor & 32) != 0) {
            y -= FONT.getHeight();
        }
        g.setFont(FONT);
        g.setColor(color(0));
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor);
    }

    public void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        drawText(g, String.valueOf(n), x, y, anchor);
    }

    public void setText(String s) {
        labelWidth = FONT.stringWidth(s);
        halfWidth = labelWidth / 2 + 4;
        halfHeight = FONT.getHeight() / 2 + 2;
    }

    /**
     * Wraps s to width w ('|' also breaks a line) and draws it in the w x h box centred on (cx,
     * cy), scrolled up by first pixels; text that fits is centred in the box. Returns the pixels
     * of text left below the box, more than 0 while text remains.
     */
    public int drawTextBox(Graphics g, String s, int cx, int cy, int w, int h, int first, boolean centred) {
        if (!wrapText || s != wrapped || w != wrappedWidth) {
            wrap(s, w);
        }
        int lh = FONT.getHeight();
        int total = lines.size() * lh;
        int y = total <= h ? cy - total / 2 : cy - h / 2 - first;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(cx - w / 2, cy - h / 2, w, h);
        for (int i = 0; i < lines.size(); i++) {
            drawText(g, (String) lines.elementAt(i), centred ? cx : cx - w / 2, y + i * lh, centred ? 17 : 20);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        busy = total - h - first > 0;
        return total - h - first;
    }

    private static void wrap(String s, int w) {
        lines.removeAllElements();
        int start = 0;
        int end = -1;
        int i = 0;
        while (true) {
            int next = i;
            while (next < s.length() && s.charAt(next) != ' ' && s.charAt(next) != '|') {
                next++;
            }
            if (end >= 0 && FONT.stringWidth(s.substring(start, next)) > w) {
                lines.addElement(s.substring(start, end));
                start = end + 1;
                end = -1;
                i = start;
            } else if (next >= s.length() || s.charAt(next) == '|') {
                lines.addElement(s.substring(start, next));
                if (next >= s.length()) {
                    break;
                }
                start = next + 1;
                end = -1;
                i = start;
            } else {
                end = next;
                i = next + 1;
            }
        }
        wrapped = s;
        wrappedWidth = w;
        wrapText = true;
    }
}
