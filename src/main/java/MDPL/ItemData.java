package MDPL;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frame table of one kind of node: where each frame sits in the node's image, how big it is
 * and which frames make up each animation. It is read from a raw data resource (any record type
 * other than 3 and 4), handed over as the first resource id of a ButtonNode or found through the
 * node id's 9-byte record in GameCanvas2.buffer.
 *
 * Resource format, every number an unsigned byte unless noted:
 * <pre>
 *   id           index of the entry in sprites, which is the node id it serves (35 for the font)
 *   flags        bit 0: drawn in the colours of the current palette (ButtonNode.loadPalette);
 *                bit 1: a follow table comes after the animations
 *   frameCount   F
 *   F x 3        per frame: ticks it stays up when animated (0 counts as 1), width, height;
 *                kept as data, so data[3 * f + 1] is the width of frame f and data[3 * f + 2]
 *                its height (for the font: the glyph advance and the line height)
 *   F x 4        per frame: x and y of its top-left corner in the image, 16 bits each, big-endian
 *   animCount    A
 *   A x (1 + n)  per animation: its length n, then n frame numbers; kept as frames[a], so
 *                frames[a][1 + i] is the frame shown at step i
 *   [A]          with flag bit 1 only: per animation the one that follows when it has run
 *                once (255 for none), kept as follow
 * </pre>
 * An entry with flag bit 0 then holds the team palettes: a count P of palettes, a count C of
 * colours in each, then P x C colours of 3 bytes (red, green, blue). Palette 0 lists the colours
 * as they stand in the images. The first such entry read fills ButtonNode.paletteData.
 */
public final class ItemData {

    /**
     * Every loaded entry by node id; reading a resource puts its entry here, replacing any earlier
     * entry of that id.
     */
    static ItemData[] sprites = new ItemData[256];

    /**
     * Three bytes per frame: ticks, width, height.
     */
    byte[] data;

    /**
     * Per animation its length followed by its frame numbers.
     */
    byte[][] frames;

    /**
     * Per animation the one that follows it (-1 for none), or null.
     */
    byte[] follow;

    /**
     * Bit 0 set: the image is drawn recoloured with the current palette.
     */
    private int flags;

    /**
     * Top-left corner of each frame in the image.
     */
    private int[] frameX;
    private int[] frameY;

    /**
     * Reads the entry from the resource bytes and stores it in sprites under its id.
     */
    ItemData(byte[] bytes) {
        int pos = 0;
        int id = bytes[pos++] & 255;
        flags = bytes[pos++] & 255;
        int count = bytes[pos++] & 255;
        data = new byte[count * 3];
        System.arraycopy(bytes, pos, data, 0, count * 3);
        pos += count * 3;
        frameX = new int[count];
        frameY = new int[count];
        for (int f = 0; f < count; f++) {
            frameX[f] = (bytes[pos] & 255) << 8 | bytes[pos + 1] & 255;
            frameY[f] = (bytes[pos + 2] & 255) << 8 | bytes[pos + 3] & 255;
            pos += 4;
        }
        frames = new byte[bytes[pos++] & 255][];
        for (int a = 0; a < frames.length; a++) {
            int length = bytes[pos] & 255;
            frames[a] = new byte[1 + length];
            System.arraycopy(bytes, pos, frames[a], 0, 1 + length);
            pos += 1 + length;
        }
        if ((flags & 2) != 0) {
            follow = new byte[frames.length];
            System.arraycopy(bytes, pos, follow, 0, follow.length);
            pos += follow.length;
        }
        if ((flags & 1) != 0 && ButtonNode.paletteData == null) {
            int[][] palettes = new int[bytes[pos] & 255][bytes[pos + 1] & 255];
            pos += 2;
            for (int p = 0; p < palettes.length; p++) {
                for (int k = 0; k < palettes[p].length; k++) {
                    palettes[p][k] = (bytes[pos] & 255) << 16 | (bytes[pos + 1] & 255) << 8
                            | bytes[pos + 2] & 255;
                    pos += 3;
                }
            }
            ButtonNode.paletteData = palettes;
        }
        sprites[id] = this;
    }

    /**
     * Draws frame number frame of the node's image with its top-left corner at (x, y), turned by
     * transform (a javax.microedition.lcdui.game.Sprite TRANS_ value; 0 draws it as stored).
     * Nothing is drawn while the node has no image.
     */
    void draw(ButtonNode node, int frame, int x, int y, int transform, Graphics g) {
        Image image = node.image;
        if (image == null) {
            return;
        }
        if ((flags & 1) != 0) {
            image = ButtonNode.recolor(image);
        }
        g.drawRegion(image, frameX[frame], frameY[frame], data[frame * 3 + 1] & 255,
                data[frame * 3 + 2] & 255, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
