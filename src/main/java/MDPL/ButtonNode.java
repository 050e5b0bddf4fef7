package MDPL;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A view node: an animated frame of an ItemData entry, a text item of the pool
 * (GameCanvas2.itemTexts[slot]) or a plain box of size x slot pixels, placed at (x, y).
 *
 * show() puts a node on the display list and hide() takes it off; setTarget draws the listed nodes
 * that are visible, layer by layer (a box one layer lower). Nodes with cached set (the default)
 * are drawn into the off-screen buffer, and only when dirty; the others are drawn on the screen
 * every frame.
 *
 * Configuring arguments of -99 keep the current value. align places a frame: 0 puts (x, y) at
 * the top-left corner, 1 at the centre, 2 at the middle of the top edge. A box's (x, y) is its
 * top-left corner.
 *
 * Palettes: paletteData is filled by the first ItemData entry read that carries the palettes
 * (flag bit 0, see ItemData). Palette 0 holds the colours as they stand in the images; such an
 * entry is drawn with the pixels of palette 0's colour k replaced by colour k of the current
 * palette.
 */
public final class ButtonNode {

    /**
     * Configure arguments of this value leave their field as it is.
     */
    private static final int KEEP = -99;

    /**
     * Colours of every palette, [palette][colour] as 0xRRGGBB; null until an ItemData entry with
     * palettes has been read.
     */
    static int[][] paletteData;

    /**
     * The palette the recoloured images are made for.
     */
    private static int palette;

    /**
     * Recoloured copies of images for the current palette, keyed by the stored image.
     */
    private static Hashtable recolored = new Hashtable();

    /**
     * Shown nodes in drawing order: by depth(), and within a depth in the order they were shown.
     */
    private static Vector shown = new Vector();

    /**
     * What the off-screen buffer holds under the nodes, 128 x 160 pixels as 0xAARRGGBB, and the
     * buffer as the nodes left it; what changed in the buffer since then was drawn on it by the
     * game and joins ground. Made for the buffer image bufferImage; now is where the buffer is
     * read each time.
     */
    private static int[] ground;
    private static int[] last;
    private static int[] now;
    private static Image bufferImage;

    /**
     * Rectangles (left, top, right, bottom) that hidden or erased nodes left, to be drawn again.
     */
    private static Vector uncovered = new Vector();

    /**
     * The frame table; null for text items and boxes.
     */
    ItemData itemData;

    /**
     * The image the frames are cut from, and the resource it came from (-1 for none).
     */
    Image image;
    int imageId;

    /**
     * The world object this node is the view of.
     */
    Sprite owner;

    /**
     * Node id: the index of its ItemData entry and of its record in GameCanvas2.buffer; -1 marks a
     * free pool item and -2 a pool item just handed out.
     */
    int type;

    int x;
    int y;

    /**
     * Width of a box; for a text item the pool keeps it at 0.
     */
    int size;

    /**
     * Height of a box; for a text item its index in the pool and in GameCanvas2.itemTexts.
     */
    int slot;

    /**
     * Bit 0 draws a text item in font 1, centred on x; without it, and unless align is 1, the
     * text stands from x. A message page (type 79) keeps its first line here and is centred.
     */
    int state;

    int layer;
    int align;

    /**
     * Not 0 for text items.
     */
    int style;

    /**
     * A number kept for the node's owner screen (a count, an index or a colour).
     */
    int value;

    /**
     * Added to x when drawn.
     */
    int offset;

    /**
     * Current animation, the step within it, ticks spent on that step, and the animation that
     * follows when a non-looping one ends (-1 for none).
     */
    int animation;
    int frame;
    int tick;
    int nextAnimation;

    boolean visible;
    boolean dirty;
    boolean frozen;
    boolean looping;
    boolean animated;
    boolean cached;
    boolean marked;
    boolean active;

    /**
     * A javax.microedition.lcdui.game.Sprite transform, set by setFacing.
     */
    private int transform;

    /**
     * Extra room kept around a text item when it is erased.
     */
    private int marginX;
    private int marginY;

    /**
     * True once a non-looping animation has shown its last step.
     */
    private boolean done;

    /**
     * Rectangle covered by the last drawing, for erase.
     */
    private int drawnX;
    private int drawnY;
    private int drawnWidth;
    private int drawnHeight;

    /**
     * Place (x + offset, y) the node was last painted at; the screen code also moves nodes by
     * setting x and y, and a node found away from it is drawn again.
     */
    private int paintedX;
    private int paintedY;

    /**
     * A free node with no frames, image or text.
     */
    ButtonNode() {
        this(-1, -1, -1, 0, false, 0);
    }

    /**
     * A node drawing the frames of data resource dataId from image resource imageId.
     */
    ButtonNode(int dataId, int imageId) {
        this(dataId, imageId, -1, 0, false, 0);
    }

    /**
     * Reads the frame table from data resource dataId and takes the image of resource imageId;
     * either id may be -1 for none, and a resource not loaded yet gives none.
     */
    ButtonNode(int dataId, int imageId, int type, int state, boolean visible, int layer) {
        if (dataId != -1 && GameCanvas2.getResourceBytes(dataId) != null) {
            itemData = new ItemData(GameCanvas2.getResourceBytes(dataId));
        }
        this.imageId = imageId;
        if (imageId != -1) {
            image = GameCanvas2.getResourceImage(imageId);
        }
        this.type = type;
        this.state = state;
        this.visible = visible;
        this.layer = layer;
        nextAnimation = -1;
        looping = true;
        animated = true;
        cached = true;
        dirty = true;
    }

    /**
     * Sets node id, position, box size, state, layer, alignment and visibility; -99 keeps a value.
     * A text item made visible goes on the display list.
     * A new id takes the ItemData entry of that id, read through the id's record in
     * GameCanvas2.buffer if no node has read it yet.
     */
    void configure(int id, int x, int y, int size, int slot, int state, int layer, int align,
            boolean visible) {
        if (id != KEEP) {
            type = id;
            bind();
        }
        if (x != KEEP) {
            this.x = x;
        }
        if (y != KEEP) {
            this.y = y;
        }
        if (size != KEEP) {
            this.size = size;
        }
        if (slot != KEEP) {
            this.slot = slot;
        }
        if (state != KEEP) {
            this.state = state;
        }
        if (align != KEEP) {
            this.align = align;
        }
        if (layer != KEEP) {
            setAlign(layer, -1);
        }
        this.visible = visible;
        if (visible && style != 0 && !shown.contains(this)) {
            insert(this);
        }
        dirty = true;
    }

    /**
     * Takes the frame table (and, if the node has none, the image) of node id type.
     */
    private void bind() {
        if (type < 0 || type >= ItemData.sprites.length) {
            return;
        }
        byte[] records = GameCanvas2.buffer;
        boolean hasRecord = records != null && type * 9 + 9 <= records.length;
        if (ItemData.sprites[type] == null && hasRecord) {
            int dataId = GameCanvas2.readIntBE(records, type * 9);
            if (dataId != -1 && GameCanvas2.getResourceBytes(dataId) != null) {
                new ItemData(GameCanvas2.getResourceBytes(dataId));
            }
        }
        if (ItemData.sprites[type] != null) {
            itemData = ItemData.sprites[type];
        }
        if (image == null && hasRecord) {
            int id = GameCanvas2.readIntBE(records, type * 9 + 4);
            if (id != -1) {
                imageId = id;
                image = GameCanvas2.getResourceImage(id);
            }
        }
    }

    /**
     * Sets the layer and the alignment; -1 keeps a value. A shown node moves to its new layer's
     * place in the drawing order.
     */
    void setAlign(int layer, int align) {
        if (align != -1) {
            this.align = align;
        }
        if (layer != -1 && layer != this.layer) {
            this.layer = layer;
            if (shown.removeElement(this)) {
                insert(this);
            }
        }
        dirty = true;
    }

    /**
     * Keeps mx pixels left and right and my above and below a text item free when it is erased.
     */
    void setMargin(int mx, int my) {
        marginX = mx;
        marginY = my;
        dirty = true;
    }

    void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        dirty = true;
    }

    /**
     * Sets the state and starts the animation of that number from its first step.
     */
    void setState(int state) {
        this.state = state;
        setAnimation(state);
    }

    /**
     * Mirrors the frames when flipped: left to right for axis 1, top to bottom otherwise.
     */
    void setFacing(boolean flipped, byte axis) {
        transform = !flipped ? 0 : axis == 1 ? 2 : 1;
        dirty = true;
    }

    /**
     * Starts animation number animation from its first step.
     */
    void setAnimation(int animation) {
        this.animation = animation;
        frame = 0;
        tick = 0;
        done = false;
        dirty = true;
    }

    /**
     * Switches to animation (unless it is -1) and sets how it runs: 0 once, 1 stopped, 2 looping,
     * -1 as before.
     */
    void setMotion(int animation, int mode) {
        if (animation != -1) {
            setAnimation(animation);
        }
        switch (mode) {
        case 0:
            looping = false;
            frozen = false;
            break;
        case 1:
            frozen = true;
            break;
        case 2:
            looping = true;
            frozen = false;
            break;
        default:
            break;
        }
    }

    /**
     * Goes to step frame of the current animation.
     */
    void setFrame(int frame) {
        this.frame = frame;
        tick = 0;
        dirty = true;
    }

    /**
     * Goes to step frame and sets the animation that follows this one (-1 for none).
     */
    void setFrame(int frame, int next) {
        setFrame(frame);
        nextAnimation = next;
    }

    /**
     * Back to the first step of animation 0, with no animation to follow.
     */
    void reset() {
        setAnimation(0);
        nextAnimation = -1;
    }

    /**
     * Puts every shown node on step frame of its animation.
     */
    static void resetAll(int frame) {
        for (int i = 0; i < shown.size(); i++) {
            ButtonNode node = (ButtonNode) shown.elementAt(i);
            node.frame = frame;
            node.tick = 0;
            node.done = false;
            node.dirty = true;
        }
    }

    /**
     * True once a non-looping animation has reached its last step, or when there is nothing to
     * animate.
     */
    boolean isAnimationDone() {
        return done || frameCount() == 0;
    }

    boolean isVisible() {
        return visible;
    }

    void invalidate() {
        dirty = true;
    }

    /**
     * Puts the node on the display list (in its layer) and makes it visible.
     */
    void show() {
        if (!shown.contains(this)) {
            insert(this);
        }
        visible = true;
        dirty = true;
    }

    /**
     * Takes the node off the display list.
     */
    void hide() {
        if (shown.removeElement(this) && visible && cached) {
            addDrawn(uncovered);
            drawnWidth = 0;
        }
        visible = false;
    }

    /**
     * Drops a text item's text and hides it.
     */
    void clear() {
        if (style != 0) {
            GameCanvas2.itemTexts[slot] = null;
        }
        hide();
    }

    private static void insert(ButtonNode node) {
        int i = shown.size();
        while (i > 0 && ((ButtonNode) shown.elementAt(i - 1)).depth() > node.depth()) {
            i--;
        }
        shown.insertElementAt(node, i);
    }

    /**
     * Number of steps of the current animation; 0 without a frame table or such an animation.
     */
    private int frameCount() {
        if (itemData == null || animation < 0 || animation >= itemData.frames.length) {
            return 0;
        }
        return itemData.frames[animation][0] & 255;
    }

    /**
     * One tick of the animation: after the current frame's ticks the next step comes up; at the
     * end comes the animation its table has follow it, else a looping animation starts again and
     * another one ends on its last step and then runs nextAnimation.
     */
    private void step() {
        int count = frameCount();
        if (frozen || !animated || count == 0 || done) {
            return;
        }
        if (frame >= count) {
            frame = count - 1;
        }
        int ticks = itemData.data[(itemData.frames[animation][1 + frame] & 255) * 3] & 255;
        if (++tick < (ticks == 0 ? 1 : ticks)) {
            return;
        }
        tick = 0;
        if (frame + 1 < count) {
            frame++;
            dirty = true;
        } else if (itemData.follow != null && itemData.follow[animation] != -1) {
            setAnimation(itemData.follow[animation]);
        } else if (looping) {
            if (frame != 0) {
                frame = 0;
                dirty = true;
            }
        } else if (nextAnimation != -1) {
            setAnimation(nextAnimation);
            nextAnimation = -1;
        } else {
            done = true;
        }
    }

    /**
     * Draws frame id frameId of the node's table at (x, y), placed by the node's alignment.
     */
    void drawFrame(int frameId, int x, int y, Graphics g) {
        int width = itemData.data[frameId * 3 + 1] & 255;
        int height = itemData.data[frameId * 3 + 2] & 255;
        x = alignX(x, width);
        y = alignY(y, height);
        itemData.draw(this, frameId, x, y, transform, g);
        drawnX = x;
        drawnY = y;
        drawnWidth = width;
        drawnHeight = height;
    }

    private int alignX(int x, int width) {
        return align == 0 ? x : x - (width >> 1);
    }

    private int alignY(int y, int height) {
        return align == 1 ? y - (height >> 1) : y;
    }

    /**
     * Draws the node onto g moved by (dx, dy): the current step of its animation, then its text
     * if it is a text item, or a box of size x slot if it has neither.
     */
    void paint(Graphics g, int dx, int dy) {
        paintedX = x + offset;
        paintedY = y;
        int left = x + offset + dx;
        int top = y + dy;
        int count = frameCount();
        if (count > 0) {
            drawFrame(itemData.frames[animation][1 + (frame < count ? frame : count - 1)] & 255,
                    left, top, g);
        }
        if (style != 0) {
            String text = GameCanvas2.itemTexts[slot];
            if (text != null) {
                int font = (state | (marked ? 1 : 0)) & 1;
                int height = ItemData.sprites[35].data[2] & 255;
                top = alignY(top, height);
                int width;
                if (type != 79 && align != 1 && (state & 1) == 0) {
                    // Left-aligned text is not measured: its erase rectangle runs on to the right
                    // edge of the 128-pixel screen.
                    GameCanvas2.drawStyledText(g, text, left, top, font);
                    width = 128 - left - marginX;
                } else {
                    width = GameCanvas2.drawCentered(g, text, left, top, font);
                    left -= width >> 1;
                }
                drawnX = left - marginX;
                drawnY = top - marginY;
                drawnWidth = width + 2 * marginX;
                drawnHeight = height + 2 * marginY;
            }
        } else if (count == 0 && size > 0 && slot > 0) {
            g.setColor(0);
            g.fillRect(left, top, size, slot);
            g.setColor(0xFFFFFF);
            g.drawRect(left, top, size - 1, slot - 1);
            drawnX = left;
            drawnY = top;
            drawnWidth = size;
            drawnHeight = slot;
        }
    }

    /**
     * Puts back, on g moved by (dx, dy), what lay under the rectangle the node covered when last
     * drawn; the nodes it overlaps are drawn again with the next buffer drawing.
     */
    void erase(Graphics g, int dx, int dy) {
        restore(g, drawnX + dx, drawnY + dy, drawnWidth, drawnHeight);
        addDrawn(uncovered);
    }

    /**
     * Draws the part of ground in the rectangle onto g, within g's clip.
     */
    private static void restore(Graphics g, int x, int y, int width, int height) {
        int right = Math.min(Math.min(x + width, 128), g.getClipX() + g.getClipWidth());
        int bottom = Math.min(Math.min(y + height, 160), g.getClipY() + g.getClipHeight());
        x = Math.max(x, Math.max(0, g.getClipX()));
        y = Math.max(y, Math.max(0, g.getClipY()));
        if (ground != null && x < right && y < bottom) {
            g.drawRGB(ground, y * 128 + x, 128, x, y, right - x, bottom - y, false);
        }
    }

    /**
     * Takes into ground what the game drew on the buffer since the nodes were last drawn on it.
     */
    private static void keepGround() {
        Image image = GameCanvas2.backgroundImage;
        if (image != bufferImage) {
            bufferImage = image;
            ground = new int[128 * 160];
            last = new int[128 * 160];
            now = new int[128 * 160];
            image.getRGB(ground, 0, 128, 0, 0, 128, 160);
        } else {
            image.getRGB(now, 0, 128, 0, 0, 128, 160);
            for (int i = 0; i < now.length; i++) {
                if (now[i] != last[i]) {
                    ground[i] = now[i];
                }
            }
        }
    }

    /**
     * Draws the visible shown nodes onto g in their order. With toBuffer set, g is the off-screen
     * buffer: every shown node's animation moves on one tick, where a dirty, hidden or erased node
     * stood before what lay under it is put back, and the cached nodes that are dirty are drawn
     * and made clean, together with the clean ones that overlap what was drawn or put back, so a
     * box covers what moved off it and what stands above stays on top. Otherwise g is the screen
     * and the nodes that are not cached are drawn within the 128 x 160 corner. A null g draws
     * nothing.
     */
    static void setTarget(Graphics g, boolean toBuffer) {
        if (g == null) {
            return;
        }
        if (toBuffer) {
            for (int i = 0; i < shown.size(); i++) {
                ((ButtonNode) shown.elementAt(i)).step();
            }
            // Only the main menu's band (pendingClear) bounds the nodes; elsewhere they stand
            // anywhere on the screen, whatever clip the buffer's last drawing left.
            if (!GameCanvas2.pendingClear) {
                g.setClip(0, 0, 128, 160);
            }
            keepGround();
        } else {
            g.clipRect(0, 0, 128, 160);
        }
        Vector drawn = new Vector();
        for (int i = 0; toBuffer && i < shown.size(); i++) {
            ButtonNode node = (ButtonNode) shown.elementAt(i);
            if (node.paintedX != node.x + node.offset || node.paintedY != node.y) {
                node.dirty = true;
            }
            if (node.cached && (node.dirty || !node.visible) && node.drawnWidth > 0) {
                node.addDrawn(uncovered);
                node.drawnWidth = node.visible ? node.drawnWidth : 0;
            }
        }
        for (int i = 0; toBuffer && i < uncovered.size(); i++) {
            int[] r = (int[]) uncovered.elementAt(i);
            restore(g, r[0], r[1], r[2] - r[0], r[3] - r[1]);
            drawn.addElement(r);
        }
        uncovered.removeAllElements();
        for (int i = 0; i < shown.size(); i++) {
            ButtonNode node = (ButtonNode) shown.elementAt(i);
            if (node.visible && node.cached == toBuffer
                    && (!toBuffer || node.dirty || node.overlaps(drawn))) {
                node.paint(g, 0, 0);
                node.dirty = false;
                if (toBuffer) {
                    node.addDrawn(drawn);
                }
            }
        }
        if (toBuffer) {
            GameCanvas2.backgroundImage.getRGB(last, 0, 128, 0, 0, 128, 160);
        }
    }

    /**
     * Adds the rectangle last drawn (left, top, right, bottom) to rectangles.
     */
    private void addDrawn(Vector rectangles) {
        rectangles.addElement(new int[] { drawnX, drawnY, drawnX + drawnWidth,
                drawnY + drawnHeight });
    }

    /**
     * Drawing order: by layer, a plain box (no frames, no text) below the layer under its own,
     * as the ground of what stands in it.
     */
    private int depth() {
        return style == 0 && frameCount() == 0 ? 2 * layer - 3 : 2 * layer;
    }

    /**
     * True when the rectangle last drawn by the node meets one of the rectangles (left, top,
     * right, bottom).
     */
    private boolean overlaps(Vector rectangles) {
        for (int i = 0; i < rectangles.size(); i++) {
            int[] r = (int[]) rectangles.elementAt(i);
            if (drawnX < r[2] && r[0] < drawnX + drawnWidth && drawnY < r[3]
                    && r[1] < drawnY + drawnHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills a size x size square at (x, y) with colour number colour of the current palette and
     * outlines it in white.
     */
    static void drawBox(Graphics g, int colour, int x, int y, int size) {
        g.setColor(paletteData != null ? paletteData[palette][colour] : 0);
        g.fillRect(x, y, size, size);
        g.setColor(0xFFFFFF);
        g.drawRect(x, y, size - 1, size - 1);
    }

    /**
     * Makes palette number p the current one; shown nodes are redrawn in its colours.
     */
    static void loadPalette(int p) {
        if (palette != p) {
            palette = p;
            recolored.clear();
            for (int i = 0; i < shown.size(); i++) {
                ((ButtonNode) shown.elementAt(i)).dirty = true;
            }
        }
    }

    /**
     * The image in the current palette: pixels of palette 0's colours take the current palette's
     * colours, alpha kept. Copies are made once per image and palette.
     */
    static Image recolor(Image source) {
        if (paletteData == null || palette == 0) {
            return source;
        }
        Image copy = (Image) recolored.get(source);
        if (copy == null) {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getRGB(pixels, 0, width, 0, 0, width, height);
            int[] from = paletteData[0];
            int[] to = paletteData[palette];
            for (int i = pixels.length - 1; i >= 0; i--) {
                for (int k = 0; k < from.length; k++) {
                    if ((pixels[i] & 0xFFFFFF) == from[k]) {
                        pixels[i] = pixels[i] & 0xFF000000 | to[k];
                        break;
                    }
                }
            }
            copy = Image.createRGBImage(pixels, width, height, true);
            recolored.put(source, copy);
        }
        return copy;
    }
}
