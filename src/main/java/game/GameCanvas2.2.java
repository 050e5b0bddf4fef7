/*
 * Renders bitmap-font text and keeps the shared key, vector and trigonometry helpers of the game
 * canvas. Text lines are split at hard (124) and soft (127) breaks: wrapText inserts soft breaks,
 * nextToken walks the lines through the shared cursor pair keyHeld/keyPressed, and drawStyledText
 * draws each glyph through button with the current font image. Key codes become bit masks that
 * enqueueEvent stores in a 16-slot ring; updateKeyState drains that ring into keyState. Lengths,
 * angles and vectors use 14-bit fixed point and lookup tables that loadTables2 must load first.
 */
package game;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable {

    private static Object[] resourceCache;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];
    public static byte[] charIndexMap; // character -> glyph index table
    /**
     * Scratch buffer for wrapText; it is set back to null after every wrap.
     */
    static StringBuffer textBuffer;
    /**
     * Glyph drawer; selectFont swaps its image to change font, and loadFonts must create it before
     * any text is drawn.
     */
    private static ButtonNode button;
    private static Image[] fontImages = { null, null }; // base, recolored
    /**
     * Starts at -1 so the first selectFont call always assigns an image.
     */
    private static int currentFontIndex = -1;
    private static byte charSpacing; // extra spacing after each glyph
    private static byte spaceWidth;
    private static byte tabWidth;
    private static byte lineHeight; // line spacing
    /**
     * Scan position of the nextToken line cursor; callers set it to 0 to restart a pass, and it is
     * shared by every text pass.
     */
    private static int keyHeld = 0;
    /**
     * Start of the next line for nextToken, or -1 once the last line has been returned.
     */
    private static int keyPressed = 0;
    /**
     * Starts at -1 so the first setColorScheme call always builds the recolored font.
     */
    private static int colorScheme = -1;
    /**
     * Key mask from before the last updateKeyState call, or its complement on a repeat tick.
     */
    static int lastKeys;
    /**
     * Current bit mask of held keys, one bit per key from keyToMask.
     */
    static int keyState;
    /**
     * Read index into eventQueue, always kept in 0..15 by masking with 15.
     */
    static int cursorY;
    /**
     * Write index into eventQueue; the ring is empty when it equals cursorY.
     */
    static int frameCounter;
    /**
     * Time a key has been held, added up from frameDelta; it drives auto-repeat.
     */
    static int frameCount;
    static int focusIndex = 0;
    static boolean drawEnabled;
    /**
     * Ring of key events: bit 31 holds the press flag and the low bits hold the key mask.
     */
    static int[] eventQueue = new int[16];
    /**
     * Quarter-wave table read by cosine and sine with indices 0..64, so it needs at least 65
     * entries.
     */
    static int[] pathBuffer;
    /**
     * Root table read by reciprocal; the branches there only index 64..255, or abs itself below
     * 256.
     */
    static int[] scores;
    static Sprite firstObject = null;
    static ButtonNode cameraNode;
    static Sprite playerSprite;
    static Sprite activeSprite = null;
    static int keyState2;
    static Sprite[] nodeList;
    static int[][] animTable = new int[5][2];
    static Object[][] menuTable = new Object[60][5];
    static int flagBits;
    /**
     * Elapsed time per frame; updateKeyState adds at most 127 of it per call.
     */
    static int frameDelta;

    /**
     * Only the first match is replaced; with no match the input string is returned as is.
     */
    private static String replaceFirst(String text, String target, String replacement) {
        int index;
        if ((index = text.indexOf(target)) < 0) {
            return text;
        } else {
            StringBuffer buffer;
            buffer = new StringBuffer(text);
            (buffer).delete(index, index + target.length());
            (buffer).insert(index, replacement);
            return buffer.toString();
        }
    }

    /**
     * For example "Score %i" with 40 gives "Score 40"; only the first "%i" is filled.
     */
    private static String replaceIntPlaceholder(String text, int value) {
        return replaceFirst(text, "%i", Integer.toString(value));
    }

    /**
     * Restarts the shared line cursor, drops skip lines, then draws up to maxLines centered lines;
     * it stops early when the text runs out of lines.
     */
    static void drawWrappedLines(Graphics g, String text, int xCenter, int y, int fontIndex, int skip, int maxLines) {
        keyHeld = 0;
        // skip the first lines
        for (int line = 0; line < skip; line++) {
            if (nextToken(text) == null) {
                return;
            }
        }

        for (int line = 0; line < maxLines; line++) {
            String token;
            if ((token = nextToken(text)) == null) {
                return;
            }

            drawCentered(g, token, xCenter, y, fontIndex);
            // Carries any "_n" font switch made inside a line on to the next line.
            fontIndex = currentFontIndex;
            // Line pitch is 1.25 times lineHeight: with lineHeight 9, 45 >> 2 gives 11 pixels.
            y += 5 * lineHeight >> 2;
        }
    }

    /**
     * Greedy word wrap: widths are added per word, and when a word would overflow maxWidth the
     * break before it becomes a soft break (127). Breaks already in the text are kept. An empty
     * string is returned unchanged.
     */
    private static String wrapText(String text, int maxWidth) {
        int wordWidth = 0;
        // Starts at minus one space so the space added with the first word cancels out; with
        // spaceWidth 4 and a 20-pixel word, lineWidth ends at -4 + 20 + 4 = 20.
        int lineWidth = -spaceWidth;
        int tabOffset = 0;
        int lastBreak = -1;
        if (text.length() == 0) {
            return text;
        } else {
            if (textBuffer == null) {
                textBuffer = new StringBuffer(text);
            } else {
                (textBuffer).ensureCapacity(text.length());
                (textBuffer).insert(0, text);
            }

            for (int pos = 0; pos < (textBuffer).length(); ++pos) {
                byte current = (byte) (textBuffer).charAt(pos);
                byte next = (byte) 32;
                if (pos + 1 < (textBuffer).length()) {
                    next = (byte) (textBuffer).charAt(pos + 1);
                }

                // a space not followed by punctuation, a line break or a hyphen ends a word
                if (current == 32 && next != 33 && next != 63 && next != 58 && next != 59 || current == 124
                        || current == 127 || current == 45) {
                    // The fit test counts the current tab indent, the words already on the line,
                    // this word and one space.
                    if (tabOffset + lineWidth + wordWidth + spaceWidth > maxWidth) {
                        // the word does not fit: turn the previous break into a soft line break
                        if ((byte) textBuffer.charAt(lastBreak) == 45) {
                            textBuffer.insert(lastBreak + 1, '\u007f');
                            wordWidth += ItemData.sprites[35].data[136] & 255;
                        } else {
                            textBuffer.setCharAt(lastBreak, '\u007f');
                        }

                        // The word that did not fit now starts the new line.
                        lineWidth = wordWidth;
                    } else {
                        lineWidth += wordWidth + spaceWidth;
                    }

                    // A hard break also clears the tab indent, while a soft break keeps it, so
                    // wrapped lines stay indented.
                    if (current == 124) {
                        lineWidth = -spaceWidth;
                        tabOffset = 0;
                    } else if (current == 127) {
                        lineWidth = -spaceWidth;
                    }

                    wordWidth = 0;
                    // Remembers this break so that a later overflow can turn it into a line break.
                    lastBreak = pos;
                } else if (current != 37 || pos + 1 >= (textBuffer).length()
                        || (textBuffer).charAt(pos + 1) != 't') {
                    // The font-switch marker '_' adds no width.
                    if (current != 95) {
                        byte glyph;
                        int advance;
                        if ((glyph = charIndexMap[current & 255]) >= 0) {
                            wordWidth += ItemData.sprites[35].data[glyph * 3 + 1] & 255;
                            // Each glyph advances by its width from the second byte of its 3-byte
                            // record, plus charSpacing.
                            advance = charSpacing;
                        } else {
                            advance = spaceWidth;
                        }

                        wordWidth += advance;
                    }
                } else {
                    tabOffset += tabWidth;
                }
            }

            // The last word has no break after it, so its fit is checked here after the loop.
            if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                if ((byte) (textBuffer).charAt(lastBreak) == 45) {
                    (textBuffer).insert(lastBreak + 1, '\u007f');
                } else {
                    (textBuffer).setCharAt(lastBreak, '\u007f');
                }
            }

            text = textBuffer.toString();
            // Clearing the buffer makes the next call build a new one from its own text.
            textBuffer = null;
            return text;
        }
    }

    /**
     * Widest line in pixels, found with a full pass of the shared line cursor, so it must not run
     * inside another nextToken pass.
     */
    private static int measureMaxWidth(String text) {
        if (text.length() == 0) {
            return 0;
        } else {
            int maxWidth = 0;
            keyHeld = 0;

            String token;
            while ((token = nextToken(text)) != null) {
                int width;
                if ((width = measureWidth(token)) > maxWidth) {
                    maxWidth = width;
                }
            }

            return maxWidth;
        }
    }

    // Returns the next line of the text, split at hard (124) and soft (127) line breaks.
    private static String nextToken(String text) {
        // A cursor reset to 0 by the caller also resets the line start, which begins a new pass.
        if (keyHeld == 0) {
            keyPressed = 0;
        }

        // Once the last line has been returned, every call gives null until the caller resets
        // keyHeld.
        if (keyPressed == -1) {
            return null;
        } else {
            boolean found = false;
            byte[] bytes = text.getBytes();
            int pos = keyPressed;

            while (true) {
                // keyHeld moves forward until it reaches a break byte or the end of the text.
                keyHeld = pos;
                if (keyHeld >= bytes.length) {
                    break;
                }

                if (bytes[keyHeld] == 124 || bytes[keyHeld] == 127) {
                    found = true;
                    break;
                }

                pos = keyHeld + 1;
            }

            String token;
            int next;
            if (found) {
                // Two breaks next to each other give an empty line, and both cursors move past the
                // second break.
                if (keyHeld - keyPressed == 0) {
                    token = "";
                    keyPressed = keyHeld + 1;
                    ++keyHeld;
                    return token;
                }

                token = text.substring(keyPressed, keyHeld);
                next = keyHeld + 1;
            } else {
                // The text after the last break is the final line, and keyPressed becomes -1 to
                // end the pass.
                token = text.substring(keyPressed, bytes.length);
                next = -1;
            }

            keyPressed = next;
            return token;
        }
    }

    /**
     * Gives the number of breaks plus one, so "a|b" gives 2 lines; only empty text gives 0.
     */
    private static int countLines(String text) {
        int lines = 1;
        byte[] bytes;
        int length = (bytes = text.getBytes()).length;

        for (int pos = 0; pos < length; ++pos) {
            if (bytes[pos] == 124 || bytes[pos] == 127) {
                ++lines;
            }
        }

        if (bytes.length == 0) {
            lines = 0;
        }

        return lines;
    }

    /**
     * Copies the base font pixels, swaps two exact ARGB colors for the fill and outline colors,
     * and builds a new image with alpha kept; all other pixels, transparent ones included, are
     * left as they are.
     */
    private static Image recolorImage(int fillColor, int outlineColor) {
        int[] pixels = new int[fontImages[0].getWidth() * fontImages[0].getHeight()];
        (fontImages[0]).getRGB(pixels, 0, fontImages[0].getWidth(), 0, 0, fontImages[0].getWidth(),
                fontImages[0].getHeight());

        for (int index = pixels.length - 1; index >= 0; --index) {
            if (pixels[index] == -18) {
                pixels[index] = fillColor;
            } else if (pixels[index] == -12316263) {
                pixels[index] = outlineColor;
            }
        }

        // The last argument true keeps the alpha channel, so transparent font pixels stay
        // transparent.
        Image image = Image.createRGBImage(pixels, fontImages[0].getWidth(),
                fontImages[0].getHeight(), true);
        System.gc();
        return image;
    }

    /**
     * Draws every line of the text, each lineHeight below the last, and returns how many lines
     * were drawn.
     */
    public static int drawLines(Graphics g, String text, int xCenter, int y, int fontIndex) {
        int lines = 0;
        String token;

        for (keyHeld = 0; (token = nextToken(text)) != null; ++lines) {
            drawCentered(g, token, xCenter, y, fontIndex);
            fontIndex = currentFontIndex;
            y += lineHeight;
        }

        return lines;
    }

    /**
     * Centers on xCenter by half of the measured width: a 41-pixel line with xCenter 120 starts at
     * 120 - 20 = 100.
     */
    public static int drawCentered(Graphics g, String text, int xCenter, int y, int fontIndex) {
        int width = measureWidth(text);
        drawStyledText(g, text, xCenter - (width >> 1), y, fontIndex);
        return width;
    }

    /**
     * The font index selects an entry of fontImages: 0 is the base image and 1 the recolored one.
     */
    private static void selectFont(int fontIndex) {
        if (currentFontIndex != fontIndex) {
            button.image = fontImages[currentFontIndex = fontIndex];
        }

    }

    // '_' followed by a digit switches the font, "%t" inserts a tab, '^' selects an arrow glyph
    public static void drawStyledText(Graphics g, String s, int x, int y, int defaultFont) {
        // cursorX and cursorY are offsets from (x, y); the local cursorY shadows the static field
        // of the same name.
        int cursorX = 0;
        int cursorY = 0;
        int tabOffset = 0;
        selectFont(defaultFont);

        byte[] bytes = s.getBytes();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        for (int i = 0; i < bytes.length; ++i) {
            // Before every glyph the clip saved on entry is put back, so each glyph starts from
            // the caller's clip.
            g.setClip(clipX, clipY, clipW, clipH);

            if (bytes[i] == 95) {
                ++i;
                if (i >= bytes.length) {
                    break;
                }

                // The byte after '_' picks the font: '1' and '2' select those indices and any
                // other byte selects font 0.
                switch (bytes[i]) {
                case 49:
                    selectFont(1);
                    break;
                case 50:
                    selectFont(2);
                    break;
                default:
                    selectFont(0);
                }
            } else if (bytes[i] == 37 && i + 1 < bytes.length && bytes[i + 1] == 116) {
                tabOffset += tabWidth;
                ++i;
            } else if (bytes[i] == 124) {
                cursorX = 0;
                cursorY += lineHeight;
                tabOffset = 0;
            } else if (bytes[i] == 127) {
                cursorX = 0;
                cursorY += lineHeight;
            } else {
                // A negative map entry means the byte has no glyph and is drawn as a blank
                // spaceWidth gap.
                byte spriteIndex = charIndexMap[bytes[i] & 255];
                // Three char values are forced to glyph 78; two of them then get glyph 20 or glyph
                // 0 drawn over it at the same spot.
                if (s.charAt(i) == 234 || s.charAt(i) == 251 || s.charAt(i) == 226) {
                    spriteIndex = 78;
                }

                // '^' followed by d, l, r or u selects glyph 74, 75, 76 or 73; any other following
                // byte keeps the glyph mapped for '^' itself.
                if (bytes[i] == 94) {
                    ++i;
                    if (i >= bytes.length) {
                        break;
                    }

                    switch (bytes[i]) {
                    case 100:
                        spriteIndex = 74;
                        break;
                    case 108:
                        spriteIndex = 75;
                        break;
                    case 114:
                        spriteIndex = 76;
                        break;
                    case 117:
                        spriteIndex = 73;
                    }
                }

                if (spriteIndex >= 0) {
                    int yOffset = 0;
                    // Glyphs from 56 up, except 64 and 72, are drawn 3 pixels higher.
                    if (spriteIndex >= 56 && spriteIndex != 64 && spriteIndex != 72) {
                        yOffset = -3;
                    }

                    button.itemData.draw(button, spriteIndex, x + cursorX + tabOffset, y + cursorY + yOffset, 0, g);
                    if (s.charAt(i) == 251) {
                        button.itemData.draw(button, 20, x + cursorX + tabOffset, y + cursorY, 0, g);
                    } else if (s.charAt(i) == 226) {
                        button.itemData.draw(button, 0, x + cursorX + tabOffset, y + cursorY, 0, g);
                    }

                    cursorX += ItemData.sprites[35].data[spriteIndex * 3 + 1] & 255;
                    cursorX += charSpacing;
                } else {
                    cursorX += spaceWidth;
                }
            }
        }

    }

    /**
     * Sum of glyph widths plus charSpacing each; a '_' and the byte after it are skipped, and
     * every other byte counts through charIndexMap.
     */
    private static int measureWidth(String text) {
        int width = 0;
        byte[] bytes;
        int length = (bytes = text.getBytes()).length;

        for (int pos = 0; pos < length; ++pos) {
            if (bytes[pos] == 95) {
                ++pos;
            } else {
                byte glyph;
                if ((glyph = charIndexMap[bytes[pos] & 255]) >= 0) {
                    width += ItemData.sprites[35].data[glyph * 3 + 1] & 255;
                    width += charSpacing;
                } else {
                    width += spaceWidth;
                }
            }
        }

        return width;
    }

    /**
     * Values are cast to byte, so each must fit in -128..127.
     */
    private static void setCharMetrics(int spacing, int space, int tab, int line) {
        charSpacing = (byte) spacing;
        spaceWidth = (byte) space;
        tabWidth = (byte) tab;
        lineHeight = (byte) line;
    }

    private static void resetCharMetrics() {
        charSpacing = -1;
        spaceWidth = 4;
        tabWidth = 12;
        lineHeight = 9;
    }

    /**
     * Builds the recolored font in fontImages[1] only when the scheme changes; fontImages[0] must
     * already be loaded.
     */
    public static void setColorScheme(int scheme) {
        if (colorScheme != scheme) {
            colorScheme = scheme;
            int fillColor = 0;
            int outlineColor = 0;
            switch (colorScheme) {
            case 0:
                fillColor = -12648245;
                outlineColor = -1;
                break;
            case 1:
                fillColor = -1;
                outlineColor = -8387323;
                break;
            case 2:
                fillColor = -16776961;
                outlineColor = -1;
                break;
            case 3:
            // Scheme 3 and unknown schemes keep both colors at 0, which with alpha kept is fully
            // transparent.
            default:
                break;
            case 4:
                fillColor = -65536;
                outlineColor = -16777216;
            }

            fontImages[1] = recolorImage(fillColor, outlineColor);
            System.gc();
        }
    }

    /**
     * Reloads the character map each time, but loads the base font image, builds button and sets
     * scheme 0 and the default metrics only on the first call.
     */
    private static void loadFonts() {
        ItemData.sprites[35] = null;
        loadResource(110);
        waitForLoad(-1);
        charIndexMap = getResource(110);

        // The base image must be set before setColorScheme, because recolorImage reads it.
        if (fontImages[0] == null) {
            loadResource(14);
            loadResource(52);
            waitForLoad(-1);
            fontImages[0] = getImage(52);
            button = new ButtonNode(14, -1);
            button.image = fontImages[0];
            releaseResource(52);
            releaseResource(14);
            waitForLoad(-1);
            setColorScheme(0);
            resetCharMetrics();
        }

    }

    /**
     * Adds a key event to the ring. When the ring is full, everything queued is dropped and
     * lastKeys and the repeat timer are cleared instead. isPress is shifted into bit 31, so it
     * should be 0 or 1.
     */
    private static void enqueueEvent(int delta, int isPress) {
        frameCount = 0;
        // The ring is full when the next write slot would reach the read index.
        if ((frameCounter + 1 & 15) == cursorY) {
            cursorY = frameCounter;
            lastKeys = 0;
            frameCount = 0;
        } else {
            // A mask of 0, which keyToMask returns for unknown keys, or one of 2^23 or more is
            // ignored.
            if (delta <= 0 || delta >= 8388608) {
                return;
            }

            eventQueue[frameCounter] = isPress << 31 | delta;
            frameCounter = frameCounter + 1 & 15;
        }
    }

    /**
     * Drains queued events into keyState and leaves the old state in lastKeys, so a caller can
     * find new presses by comparing the two masks.
     */
    private static void updateKeyState(boolean force) {
        int toggled = 0;
        boolean stalled = false;
        boolean repeat = false;
        if (keyState != 0) {
            // While any key is held, time builds up; every 400 units, if drawing is enabled, a
            // repeat tick makes all held keys look newly pressed.
            frameCount += Math.min(frameDelta, 127);
            if (frameCount >= 400 && drawEnabled) {
                frameCount = 0;
                repeat = true;
            }
        }

        // Stops when the ring is empty or a release is held back for a later call.
        while (cursorY != frameCounter && !stalled) {
            int flag = eventQueue[cursorY] >>> 31;
            int mask = eventQueue[cursorY] & Integer.MAX_VALUE;
            // A key already changed in this call is handled with care unless force is set, so a
            // quick press and release inside one frame is not lost.
            if ((toggled & mask) != 0 && !force) {
                if (flag == 1) {
                    // A second press of a key whose pending state is up flips it back down.
                    if (((keyState ^ toggled) & mask) == 0) {
                        toggled ^= mask;
                    }

                    cursorY = cursorY + 1 & 15;
                } else {
                    // Looks ahead for an entry equal to the current one; it sets stalled only when
                    // the scan reaches the write index with no match.
                    int scan = cursorY;

                    while (scan != frameCounter && eventQueue[scan] != eventQueue[cursorY]) {
                        scan = scan + 1 & 15;
                    }

                    if (scan == frameCounter) {
                        stalled = true;
                        continue;
                    }

                    cursorY = cursorY + 1 & 15;
                }
            } else {
                // Otherwise the pending bit is set to match the event: a press makes it down and a
                // release makes it up.
                if (((keyState ^ toggled) & mask) != (flag == 1 ? mask : 0)) {
                    toggled ^= mask;
                }

                cursorY = cursorY + 1 & 15;
            }
        }

        lastKeys = keyState;
        // Only the bits gathered in toggled change, so keys with no event keep their state.
        keyState ^= toggled;
        if (repeat) {
            // On a repeat tick every held bit reads as changed against lastKeys.
            lastKeys = ~keyState;
        }

    }

    /**
     * MIDP key codes 48 to 57 for the digit keys map to bits 1 to 512, 35 gives 1024 and 42 gives
     * 2048; codes 8 and -5 share one mask.
     */
    private static int keyToMask(int keyCode) {
        switch (keyCode) {
        case 8:
            return 2097152;
        case 35:
            return 1024;
        case 42:
            return 2048;
        case 48:
            return 1;
        case 49:
            return 2;
        case 50:
            return 4;
        case 51:
            return 8;
        case 52:
            return 16;
        case 53:
            return 32;
        case 54:
            return 64;
        case 55:
            return 128;
        case 56:
            return 256;
        case 57:
            return 512;
        default:
            switch (keyCode) {
            case -7:
                return 16384;
            case -6:
                return 32768;
            case -5:
                return 2097152;
            case -4:
                return 524288;
            case -3:
                return 262144;
            case -2:
                return 1048576;
            case -1:
                return 131072;
            default:
                // Unmapped keys give 0, which enqueueEvent then ignores.
                return 0;
            }
        }
    }

    // Fixed-point square root using the lookup table and one Newton step.
    static int reciprocal(int value) {
        int abs;
        // Zero gives 1 rather than 0; negative inputs root their absolute value and return the
        // result with the input's sign.
        if ((abs = Math.abs(value)) == 0) {
            return 1;
        } else {
            int estimate;
            int shift;
            // The range test picks a shift so the table index always lands in 64..255; for example
            // abs 100000 uses index 100000 >> 10 = 97 and shift 1.
            if (abs >= 65536) {
                if (abs >= 16777216) {
                    if (abs >= 268435456) {
                        if (abs >= 1073741824) {
                            if (abs >= Integer.MAX_VALUE) {
                                return 8 * 128 - 1;
                            }

                            estimate = scores[abs >> 24];
                            shift = 8;
                        } else {
                            estimate = scores[abs >> 22];
                            shift = 7;
                        }
                    } else if (abs >= 67108864) {
                        estimate = scores[abs >> 20];
                        shift = 6;
                    } else {
                        estimate = scores[abs >> 18];
                        shift = 5;
                    }
                } else if (abs >= 1048576) {
                    if (abs >= 4194304) {
                        estimate = scores[abs >> 16];
                        shift = 4;
                    } else {
                        estimate = scores[abs >> 14];
                        shift = 3;
                    }
                } else if (abs >= 262144) {
                    estimate = scores[abs >> 12];
                    shift = 2;
                } else {
                    estimate = scores[abs >> 10];
                    shift = 1;
                }

                int root;
                int sum;
                // One Newton step averages the scaled guess with abs divided by it, and it steps
                // down by one if the square of the result exceeds abs.
                if ((root = (sum = (estimate << shift) + 1 + abs / (estimate << shift)) / 2) * root > abs) {
                    root = sum / 2 - 1;
                }

                // The integer root is shifted left by 7, so the root of a 14-bit fixed-point value
                // comes out in 14-bit fixed point again.
                shift = root << 7;
                if (value > 0) {
                    return shift;
                } else {
                    return -shift;
                }
            } else if (abs >= 256) {
                if (abs >= 4096) {
                    if (abs >= 16384) {
                        estimate = scores[abs >> 8];
                        shift = 0;
                    } else {
                        estimate = scores[abs >> 6];
                        shift = 1;
                    }
                } else if (abs >= 1024) {
                    estimate = scores[abs >> 4];
                    shift = 2;
                } else {
                    estimate = scores[abs >> 2];
                    shift = 3;
                }

                int root;
                // For mid-range values the scaled table entry plus one is taken, and it is lowered
                // by one if its square exceeds abs.
                if ((root = (estimate >> shift) + 1) * root > abs) {
                    root--;
                }

                shift = root << 7;
                if (value > 0) {
                    return shift;
                } else {
                    return -shift;
                }
            } else {
                // Below 256 the table entry is used directly, shifted right by 4 and then left by
                // 7.
                shift = scores[abs] >> 4 << 7;
                if (value > 0) {
                    return shift;
                } else {
                    return -shift;
                }
            }
        }
    }

    /**
     * The angle has 256 steps per turn; the table covers one quarter and is mirrored by index, so
     * 32 reads entry 32 and 96 reads entry 32 too.
     */
    static int cosine(int angle) {
        int index;
        if ((index = angle & 255) < 64) {
            return pathBuffer[index];
        } else if (index < 128) {
            return pathBuffer[128 - index];
        } else {
            return index < 192 ? -pathBuffer[index - 128] : -pathBuffer[256 - index];
        }
    }

    /**
     * Reads the same quarter table mirrored from the other end: angle 0 reads entry 64 and angle
     * 64 reads the negated entry 0.
     */
    static int sine(int angle) {
        int index;
        if ((index = angle & 255) < 64) {
            return pathBuffer[64 - index];
        } else if (index < 128) {
            return -pathBuffer[index - 64];
        } else {
            return index < 192 ? -pathBuffer[192 - index] : pathBuffer[index - 192];
        }
    }

    /**
     * 1048576 is 64 << 14, a quarter turn in the interpolated angle units.
     */
    private static int cosineFixed(int angle) {
        return sineInterpolated(1048576 - angle);
    }

    // Interpolates between table entries using the low 14 bits of the angle.
    private static int sineInterpolated(int angle) {
        int fraction = angle & 16383;
        // The angle carries 14 fraction bits over 8 bits of step, so a full turn is 256 << 14.
        int index = angle >> 14 & 255;
        int low = sine(index);
        int high = sine(index + 1);
        // Linear blend: with fraction 8192, half of 16384, the result lies halfway between the two
        // table values.
        return low + (int) ((long) fraction * (long) (high - low) >> 14);
    }

    /**
     * Loads the two tables from resources 116 and 117 as 4-byte ints using readInt. It must run
     * before cosine, sine or reciprocal are used, and it only loads a table that is still null.
     */
    private static void loadTables2() {
        if (pathBuffer == null) {
            loadResource(116);
            loadResource(117);
            waitForLoad(-1);
            byte[] data;
            int count;
            pathBuffer = new int[count = (data = getResource(116)).length >> 2];
            int offset = 0;

            for (int index = 0; index < count; ++index) {
                pathBuffer[index] = readInt(data, offset);
                offset += 4;
            }
        }

        if (scores == null) {
            byte[] data;
            int count;
            scores = new int[count = (data = getResource(117)).length >> 2];
            int offset = 0;

            for (int index = 0; index < count; ++index) {
                scores[index] = readInt(data, offset);
                offset += 4;
            }

            // Both resources are released only in the branch that builds scores.
            releaseResource(117);
            releaseResource(116);
        }

    }

    // Polynomial arctangent approximation, result in 256 steps per turn.
    private static int atanFixed(int ratio) {
        // For ratios above 1.0, which is 16384, it uses atan(r) = quarter turn - atan(1/r); 2^42 /
        // r >> 14 is 1/r in 14-bit fixed point.
        if (ratio > 16384) {
            return 64 - atanFixed((int) ((1L << 42) / (long) ratio >> 14));
        } else if (ratio < -16384) {
            return 192 - atanFixed((int) ((1L << 42) / (long) ratio >> 14));
        } else {
            // The ratio goes to 16 fraction bits for the odd polynomial in x.
            int x = ratio << 2;
            long x2 = (long) x * (long) x >> 16;
            long poly = 1365L * x2 >> 16;
            poly = (poly - 5579L) * x2 >> 16;
            poly = (poly + 11805L) * x2 >> 16;
            poly = (poly - 21646L) * x2 >> 16;
            poly = (poly + 65527L) * x >> 16;
            // For ratio 16384, meaning 1.0, poly is 51472 and (51472 << 8) / 411775 gives 32, an
            // eighth of a turn.
            return (int) ((poly << 8) / 411775L & 255L);
        }
    }

    /**
     * Angle of the point (x, y) in 256 steps per turn, from the ratio y/x in 14-bit fixed point;
     * for y = x = 1 the ratio is 16384 and the result is 32.
     */
    static int atan2Fixed(int y, int x) {
        if (x == 0) {
            // On the vertical axis it gives 64 for y ≥ 0, y = 0 included, and 192 for negative y.
            return y < 0 ? 192 : 64;
        } else {
            if (x < 0) {
                // For negative x the angle is mirrored about the half turn, 128, and masked to
                // 0..255.
                y = 128 - atanFixed((int) (((long) y << 28) / (long) (-x) >> 14)) & 255;
            } else {
                y = atanFixed((int) (((long) y << 28) / (long) x >> 14)) & 255;
            }

            return y;
        }
    }

    private static boolean isEnabled() {
        return false;
    }

    private static byte[] loadRawData() {
        return null;
    }

    /**
     * Vectors are two-element int arrays [x, y] and are usually in 14-bit fixed point, where 16384
     * is 1.0.
     */
    static int[] makeVector(int x, int y) {
        return new int[]{x, y};
    }

    /**
     * Returns a new array, so changes to the copy leave the source unchanged.
     */
    static int[] copyVector(int[] source) {
        return new int[]{source[0], source[1]};
    }

    private static void setVector(int[] target, int[] source) {
        target[0] = source[0];
        target[1] = source[1];
    }

    static void setVectorXY(int[] vector, int x, int y) {
        vector[0] = x;
        vector[1] = y;
    }

    /**
     * Axis-aligned vectors skip the root; otherwise, for (3.0, 4.0) the squares sum to 25 * 16384
     * = 409600, and an exact root gives 640 << 7 = 81920, which is 5.0.
     */
    static int vectorLength(int[] vector) {
        if (vector[0] == 0) {
            return Math.abs(vector[1]);
        } else if (vector[1] == 0) {
            return Math.abs(vector[0]);
        } else {
            int xx = (int) ((long) vector[0] * (long) vector[0] >> 14);
            int yy = (int) ((long) vector[1] * (long) vector[1] >> 14);
            return reciprocal(xx + yy);
        }
    }

    /**
     * Squared length in 14-bit fixed point: (2.0, 0), which is 32768, gives 65536, which is 4.0.
     */
    static int vectorLengthSquared(int[] vector) {
        int xx = (int) ((long) vector[0] * (long) vector[0] >> 14);
        int yy = (int) ((long) vector[1] * (long) vector[1] >> 14);
        return xx + yy;
    }

    static void normalizeVector(int[] vector) {
        int length;
        if ((length = vectorLength(vector)) != 0) {
            // (v << 28) / length >> 14 is v divided by length in 14-bit fixed point, so the result
            // has length near 16384.
            vector[0] = (int) (((long) vector[0] << 28) / (long) length >> 14);
            vector[1] = (int) (((long) vector[1] << 28) / (long) length >> 14);
        } else {
            // A zero-length vector stays at zero instead of being divided.
            vector[0] = 0;
            vector[1] = 0;
        }

    }

    static void addVector(int[] target, int[] other) {
        target[0] += other[0];
        target[1] += other[1];
    }

    static void subtractVector(int[] target, int[] other) {
        target[0] -= other[0];
        target[1] -= other[1];
    }

    static void scaleVector(int[] vector, int factor) {
        // factor is 14-bit fixed point: 8192 halves both parts.
        vector[0] = (int) ((long) vector[0] * (long) factor >> 14);
        vector[1] = (int) ((long) vector[1] * (long) factor >> 14);
    }

    /**
     * The divisor must not be zero, since long division by zero throws ArithmeticException.
     */
    static void divideVector(int[] vector, int divisor) {
        vector[0] = (int) (((long) vector[0] << 28) / (long) divisor >> 14);
        vector[1] = (int) (((long) vector[1] << 28) / (long) divisor >> 14);
    }

    static int dotProduct(int[] first, int[] second) {
        // Each product is shifted right by 14 so the sum stays in 14-bit fixed point.
        int xx = (int) ((long) first[0] * (long) second[0] >> 14);
        int yy = (int) ((long) first[1] * (long) second[1] >> 14);
        return xx + yy;
    }

    /**
     * Quarter-turn rotation: (1, 0) becomes (0, 1).
     */
    static void rotateVector90(int[] vector) {
        int x = vector[0];
        vector[0] = -vector[1];
        vector[1] = x;
    }

    /**
     * The angle uses the 14-fraction-bit units of sineInterpolated; the two factors are used in
     * the standard rotation formula on 14-bit fixed-point parts.
     */
    private static void rotateVector(int[] vector, int angle) {
        int cos = sineInterpolated(angle);
        int sin = cosineFixed(angle);
        int x = vector[0];
        vector[0] = (int) ((long) x * (long) cos >> 14) - (int) ((long) vector[1] * (long) sin >> 14);
        vector[1] = (int) ((long) x * (long) sin >> 14) + (int) ((long) vector[1] * (long) cos >> 14);
    }
}
