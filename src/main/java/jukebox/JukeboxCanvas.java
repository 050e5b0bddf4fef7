/*
 * Runs a full-screen selection front end on its own thread. Each frame, about every 83 ms, it
 * reads buffered key presses, repaints into a 240x320 back buffer and copies the buffer out. paint
 * dispatches on screenState to one update method per screen; each draws through drawScene and the
 * bitmap-font text code, then handleInput moves between screens with pushState and popState.
 * loadAssets loads and frees packed resources in numbered stages, layout tables first because
 * later stages read values from them. Credit counts for each slot persist in a record store, and
 * picking a slot either opens a platform URL or builds and launches one of five stage classes,
 * ending this MIDlet.
 */
package jukebox;

import BBRK.StageTwo;

import BRBO.StageOne;

import MDPL.StageThree;

import game.core.Launcher;

import ASP3.StageFive;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static and shared between the frame thread (run, paint and the update methods) and
 * the host's event thread (key and visibility callbacks). keysPending is guarded by the class
 * lock, and paused and exitRequested are volatile.
 */
public final class JukeboxCanvas extends Canvas implements Runnable {

    /**
     * Layout metrics read from the layout resource by loadAssets stage 7; the last eight, from
     * itemWidth on, are derived from them there. All stay 0 until that stage runs, so anything
     * drawn with them before then is placed at 0.
     */
    static int hudX = 0;
    static int hudBottomMargin = 0;
    static int rowSpacing = 0;
    static int itemSize = 0;
    static int itemGap = 0;
    static int labelWidth = 0;
    static int listTop = 0;
    static int iconGap = 0;
    static int panelHeight = 0;
    static int highlightWidth = 0;
    static int menuFontIndex = 0;
    static int menuTop = 0;
    static int menuWidth = 0;
    static int titleFont = 0;
    static int itemWidth = 0;
    static int itemHeight = 0;
    static int iconBoxSize = 0;
    static int scrollRange = 0;
    static int lineHeight = 0;
    static int menuStartY = 0;
    static int menuRowStep = 0;
    static int menuRowHeight = 0;

    /**
     * Colours as 0xRRGGBB ints, read by loadAssets stage 7. transparentColor is written into
     * palette entry 1 of the second font image, and frameStyle 0 selects the single-rectangle
     * selection frame in drawItemGrid.
     */
    public static int frameStyle = 0;
    public static int frameColor = 0;
    public static int panelFillColor = 0;
    public static int panelBorderColor = 0;
    public static int highlightColor = 0;
    public static int backgroundColor = 0;
    public static int cursorInnerColor = 0;
    public static int cursorColor = 0;
    public static int transparentColor = 0;
    public static int splashColor = 0;

    /**
     * Each button mask ORs the bit that keyToMask gives a negative key code with the bit of a
     * number key. BUTTON_UP (0x0104) matches code -1 (bit 4) or KEY_NUM2 (bit 256), and
     * BUTTON_ACTION (0x0810) matches code -5 (bit 16) or KEY_NUM5 (bit 2048).
     */
    private final static int BUTTON_UP = 0x0104;
    private final static int BUTTON_DOWN = 0x4008;
    private final static int BUTTON_LEFT = 0x0401;
    private final static int BUTTON_RIGHT = 0x1002;
    private final static int BUTTON_LEFT_SOFT = 0x20;
    private final static int BUTTON_RIGHT_SOFT = 0x40;
    private final static int BUTTON_ACTION = 0x0810;

    public static Thread gameThread;
    /**
     * Set to the back buffer's Graphics at the start of each paint; every static draw method uses
     * it instead of the paint argument.
     */
    public static Graphics screenGraphics;

    /**
     * Incremented once per paint and reset to 0 by pushState, so it counts the frames since the
     * current screen was entered. The loading screen uses it as progress toward 24, and paint
     * derives blinkOn from it.
     */
    public static int frameCounter = 0;

    /**
     * Current screen number, dispatched by paint: 0 to 12 each map to one update method and -1 to
     * the splash steps. 13, set after a stage launches, matches no case, so nothing is drawn.
     */
    public static int screenState = -1;
    /**
     * Step counter within the current screen. Some screens give it another meaning: on screen 4 it
     * is the page shown (0 to 5), or -1 while pages slide, and on screen 8 it is the page that
     * screen was opened for.
     */
    public static int subState;

    // Read by the frame loop while other threads set them, so each read sees the last write.
    public static volatile boolean paused = false;
    public static volatile boolean exitRequested = false;

    /**
     * Start of the current frame; run shortens the sleep by the time since then. stateStartTime
     * marks when a timed step began, for hasElapsed.
     */
    public static long lastFrameTime = System.currentTimeMillis();
    public static long stateStartTime = System.currentTimeMillis();

    public static Image backBuffer = null;
    public static Graphics backBufferGraphics = null;

    /**
     * keysPending collects keyToMask bits from the event thread, and readKeys moves them into
     * keysPressed once per frame. keysTriggered keeps only the bits not present the frame before,
     * so a key pressed in two frames in a row triggers only in the first.
     */
    public static int keysPressed;
    public static int keysPrevious;
    public static int keysPending;
    public static int keysTriggered;

    /**
     * Image slots: 0 to 14 hold /pic entries with the same indices, 20 holds /spr entry 0, and 21
     * to 32 hold /spr entries 1 to 12. The array gets 35 slots from stage 3 or stage 6 of
     * loadAssets when it is still null.
     */
    public static Image[] images;

    public static Image lockImage;
    public static boolean optionChecked;
    /**
     * Highlighted row on list and menu screens. It is reused as the image counter while loadAssets
     * stage 6 runs, and as the slide direction (-1, 0 or 1) on screen 4.
     */
    public static int selectedIndex;
    /**
     * True during the second half of each blink cycle computed in paint; gates the box layer in
     * drawScene.
     */
    public static boolean blinkOn;

    /**
     * Set by pushState, popState, showOnDisplay and pause to demand a full repaint. Screens clear
     * it after one full draw; afterwards they redraw only the parts that change and rely on the
     * back buffer to keep the rest.
     */
    public static boolean needsRedraw = true;
    /**
     * Remaining credits per slot, one byte each. loadRecords replaces the array with the stored
     * record and sets five slots to 5 when the store is empty; text id 13 in drawScene prints the
     * entry for the scene's variant.
     */
    public static byte[] credits = new byte[5];
    /**
     * Per-slot flags; bit 0 makes drawScene show text 29 in place of text 18 for that slot.
     */
    public static byte[] unlockFlags = {0, 0, 0, 0, 0, 0};
    public static int selectedSlot;

    public static Player midiPlayer;
    public static Player secondaryPlayer;

    /**
     * One row per menu (rows 0, 1 and 2 for screens 5, 6 and 11): the text ids of the items
     * followed by the index of the first selectable row. The last row starts at row 1, so up/down
     * wrapping never lands on its row 0.
     */
    public static final int[][] menuTables = {{24, 25, 27, 0}, {24, 25, 26, 27, 0}, {20, 21, 22, 1}};
    /**
     * Marquee state for screen 3: [0] scroll offset in pixels, [1] offset at which scrolling
     * stops, [2] frames left to hold, [3..7] measured widths of the five labels.
     */
    public static int[] animState;
    /**
     * Slide state for screen 4, present only while pages move: [0] direction (1 or -1), [1] pixels
     * moved so far, up to 240.
     */
    public static int[] transitionState;

    /**
     * drawMenu recomputes menuItemCount, menuFirstIndex and selectedItemId every frame just before
     * calling handleInput, so input acts on the row drawn in that same frame.
     */
    static int menuItemCount;
    static int selectedItemId;
    static int menuFirstIndex;
    static String versionLabel;

    /**
     * Tables from loadAssets stage 7. Each sceneLayouts row is [gradient mode, colour A, colour B,
     * left soft icon, right soft icon, progress bar, slider, box, sprite count n, n spriteTable
     * indices, text count m, m textTable indices]; 255 in slots 3 to 7 means none.
     */
    static int[][] sceneLayouts;
    static int[][] spriteTable;
    static int[][] textTable;
    static int[][] progressBars;
    static int[][] sliders;
    static int[][] boxTable;
    static int[][] iconTable;

    /**
     * Shared back-and-forth position of the slider layer, kept across frames and scenes. The
     * offset moves by the slider's step in sliderDirection until it can move no further toward 0
     * or the limit, then the direction flips.
     */
    static int sliderDirection = 1;
    static int sliderOffset;

    static String platformUrl;
    public static StageOne stageOne;
    public static StageTwo stageTwo;
    public static StageThree stageThree;
    public static Launcher stageFour;
    public static StageFive stageFive;

    /**
     * Saved {screenState, subState, selectedIndex} triples, 20 entries. stackTop is the last used
     * entry, -1 when empty; popState never restores entry 0.
     */
    static int[][] stateStack = new int[20][3];
    static int stackTop = -1;

    /**
     * For each character code: {source x, source y, width, height} of its cell in the font image.
     * glyphMaxHeight is the tallest cell and sets the line height.
     */
    private static char[][] glyphTable;
    private static int glyphMaxHeight;

    /**
     * Index 0 is the font as stored; index 1 is the same image with palette entry 1 set to
     * transparentColor. Text code 0 followed by a byte picks one.
     */
    private static Image[] fontImages;

    /**
     * All strings in one byte array, each ended by a zero byte. textOffsets[k] is the index just
     * past string k's terminator, so string k runs from textOffsets[k-1] (or 0) for textOffsets[k]
     * minus that start minus 1 bytes.
     */
    static byte[] textData;
    static short[] textOffsets;
    static int currentFont;

    static final int LINES = 30;
    /**
     * Pixel width of each line of the text being laid out. The measuring pass of drawTextBytes
     * fills it and its drawing pass reads it for alignment; drawWrappedText also uses entry 0 as a
     * running width.
     */
    static int[] lineWidths;

    /**
     * Results of the last measuring pass: the height of the whole block and the width of its
     * widest line.
     */
    static int textBlockHeight;
    static int textMaxWidth;
    static int charSpacing;
    static int lineGap;

    /**
     * One-shot flag: the next drawTextBytes call only measures, then clears it.
     */
    static boolean measureOnly;

    /**
     * Clip saved by trySetClip and put back by restoreClip around each glyph.
     */
    static int savedClipX;
    static int savedClipY;
    static int savedClipWidth;
    static int savedClipHeight;

    /**
     * The packed resource file currently open: its path, entry count, offset table and, when
     * loaded with data, every entry's bytes. Only one file is held at a time; loadResourceFile
     * replaces it and clearResources drops it.
     */
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceData;

    /**
     * Cursor shared by readInt, readShort, readChar and readImage; callers set it to 0 before
     * parsing a new array.
     */
    static int readPos;

    /**
     * Reads stored credits before the frame thread starts, so the first frames see them.
     */
    public JukeboxCanvas() {
        loadRecords();
        startThread();
    }

    public final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void showOnDisplay() {
        // Setting the canvas that is already current makes the host run hideNotify after
        // showNotify, which would leave it paused, so it is set only over another screen.
        if (Display.getDisplay(CMIDlet.midlet).getCurrent() != this) {
            Display.getDisplay(CMIDlet.midlet).setCurrent(this);
        }
        setFullScreenMode(true);
        // Clears the paused state set by pause or hideNotify so the frame loop draws again,
        // starting with a full redraw.
        paused = false;
        needsRedraw = true;
    }

    /**
     * hideNotify runs while paused is still false, so the interrupted screen is covered by its
     * pause menu before the flag is set.
     */
    public final void pause() {
        hideNotify();
        paused = true;
        needsRedraw = true;
    }

    /**
     * Does nothing when already paused, so repeated hides push only one menu. Otherwise it covers
     * the interrupted screen: list screen 3 gets menu 5, and screens 4 and 8 get menu 6, except
     * while pages slide (subState -1). Screen 10 gets menu 11 at row 2, and on menu 11 the
     * highlight returns to row 2.
     */
    public final void hideNotify() {
        if (paused) {
            return;
        }
        switch (screenState) {
            case 3:
                pushState(5, 0, 0);
                break;
            case 4:
            case 8:
                if (subState != -1) {
                    pushState(6, subState, 0);
                }
                break;
            case 10:
                pushState(11, 0, 2);
                break;
            case 11:
                selectedIndex = 2;
                break;
        }
        paused = true;
    }

    /**
     * Clears paused and resets the back buffer's clip to the whole screen, since the screen code
     * leaves smaller clips behind.
     */
    public final void showNotify() {
        paused = false;
        if (screenGraphics != null) {
            screenGraphics.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Runs once on the frame thread before the loop. It replaces the initial -1 with screen 0 but
     * keeps a screen set earlier, such as 12 from openCreditsScreen; errors creating the buffer or
     * the lock image are ignored.
     */
    private static void initImages() {
        if (screenState == -1) {
            screenState = 0;
        }
        try {
            backBuffer = Image.createImage(240, 320);
            backBufferGraphics = backBuffer.getGraphics();
            lockImage = Image.createImage("/lock.png");
        } catch (Exception e) {
        }
        subState = 0;
        selectedIndex = 0;
    }

    /**
     * Frame loop body; exitRequested is the only way out, and it ends with destroyApp.
     */
    public final void run() {
        long sleepTime;

        initImages();
        while (!exitRequested) {
            // While paused, no keys are read and nothing is drawn; the loop goes straight round
            // again.
            if (paused) {
                continue;
            }
            lastFrameTime = System.currentTimeMillis();
            readKeys();
            repaint();
            // serviceRepaints blocks until paint has run, so the measured frame time includes the
            // drawing.
            serviceRepaints();
            try {
                // Targets 83 ms per frame: the sleep is 83 ms minus the frame's duration, kept
                // between 10 and 200 ms. A 30 ms frame sleeps 53 ms, and a 100 ms frame sleeps 10
                // ms.
                if ((sleepTime = 83 - (System.currentTimeMillis() - lastFrameTime)) > 200) {
                    sleepTime = 200;
                }
                if (sleepTime < 10) {
                    sleepTime = 10;
                }
                Thread.sleep(sleepTime);
            } catch (Exception e) {
            }
        }
        // After the loop ends, drops the large buffers and requests a collection before destroying
        // the MIDlet.
        animState = null;
        backBuffer = null;
        backBufferGraphics = null;
        System.gc();
        CMIDlet.midlet.destroyApp(true);
    }

    /**
     * The update method for the screen draws into the back buffer through screenGraphics. Only at
     * the end is the host's Graphics used, to copy the finished buffer at the origin with anchor 0
     * (top-left).
     */
    public final void paint(Graphics graphics) {
        if (backBufferGraphics != null) {
            screenGraphics = backBufferGraphics;
        }
        frameCounter++;
        // frameCounter * 83 approximates elapsed milliseconds, so blinkOn is true for the second
        // half of each 1400 ms cycle. Frame 9 gives 747, on; frame 20 gives 1660 % 1400 = 260,
        // off.
        if (frameCounter * 83 % 1400 > 700) {
            blinkOn = true;
        } else {
            blinkOn = false;
        }
        switch (screenState) {
            case -1:
                updateSplash();
                break;
            case 0:
                updateIntro();
                break;
            case 1:
                updateTitle();
                break;
            case 2:
                updateLoad();
                break;
            case 3:
                updateAnimation();
                break;
            case 4:
                updateTransition();
                break;
            case 5:
                drawMenu(0);
                break;
            case 6:
                drawMenu(1);
                break;
            case 7:
                updateAbout();
                break;
            case 8:
                drawMenuCursor(true);
                break;
            case 9:
                updateLoading();
                break;
            case 10:
                updateSelection();
                break;
            case 11:
                drawMenu(2);
                break;
            case 12:
                updateAssetLoad();
                break;
        }
        if (backBuffer != null) {
            graphics.drawImage(backBuffer, 0, 0, 0);
        }
    }

    /**
     * True once more than duration ms have passed since start. It is also true when the clock
     * reads earlier than start, so a clock set back does not hold a screen.
     */
    private static boolean hasElapsed(long start, long duration) {
        if (System.currentTimeMillis() - start <= duration && System.currentTimeMillis() - start >= 0) {
            return false;
        }
        return true;
    }

    /**
     * Loads the layout tables (stage 7) and the /spr sprites (stage 3) in one frame. It then shows
     * sprite 27 centred on splashColor for 3 s and hands over to screen 0.
     */
    private static void updateSplash() {
        switch (subState) {
            case 0:
                loadAssets(7, true);
                loadAssets(3, true);
                stateStartTime = System.currentTimeMillis();
                subState++;
                return;
            case 1:
                screenGraphics.setColor(splashColor);
                screenGraphics.fillRect(0, 0, 240, 320);
                screenGraphics.drawImage(images[27], 120, 160, 3);
                if (hasElapsed(stateStartTime, 3000)) {
                    subState++;
                    return;
                }
                break;
            case 2:
                subState = 0;
                screenState = 0;
                break;
        }
    }

    /**
     * Loads one asset stage per frame so the screen repaints between loads: layout (7) and sprites
     * (3), image 20 (5), strings (1), an empty frame, then fonts (2). It moves to screen 1 once 3
     * s have passed since the first step. Stage 7 must precede stage 2 because font recolouring
     * reads transparentColor from it.
     */
    private static void updateIntro() {
        // Sprite 26 comes from stage 3, so it is drawn only from the frame after that load.
        if (subState > 0) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            screenGraphics.drawImage(images[26], 120, 160, 3);
        }
        switch (subState) {
            case 0:
                loadAssets(7, true);
                loadAssets(3, true);
                stateStartTime = System.currentTimeMillis();
                subState++;
                return;
            case 1:
                loadAssets(5, true);
                subState++;
                return;
            case 2:
                loadAssets(1, true);
                subState++;
                return;
            case 3:
                subState++;
                return;
            case 4:
                loadAssets(2, true);
                subState++;
                return;
            case 5:
                if (!hasElapsed(stateStartTime, 3000)) {
                    return;
                }
                subState++;
                return;
            case 6:
                subState = 0;
                screenState = 1;
                break;
        }
    }

    private static void updateTitle() {
        // Draws scene 0 with every layer; handleInput waits for either soft key.
        drawScene(0, 31, -1, 0, 0);
        handleInput();
    }

    private static void updateLoad() {
        // loadAssets stage 6 loads one /pic image per call, counting in selectedIndex (0 after
        // pushState), and returns false until all 15 are in; meanwhile scene 1 shows that count as
        // a bar out of 15. Once done, image 20 is released, the two MIDI players are created and
        // the list screen is pushed.
        if (!loadAssets(6, true)) {
            drawScene(1, 31, -1, selectedIndex, 15);
            return;
        }
        loadAssets(5, false);
        loadAssets(4, true);
        pushState(3, 0, 0);
    }

    private static void updateAnimation() {
        int i;

        // On entry, measures each label's width without drawing (measureOnly) and stores it in
        // animState[3..7].
        if (subState == 0) {
            animState = new int[8];
            for (i = 0; i < 5; i++) {
                measureOnly = true;
                setFontIndex(0);
                drawTextById(31 + i * 2, screenGraphics, 240, 320, 0);
                animState[3 + i] = textMaxWidth;
            }
            subState++;
        }
        // subState 1, set again whenever the selection moves, restarts scrolling. The limit is how
        // far the label overflows scrollRange, which stage 7 makes equal to labelWidth.
        if (subState == 1) {
            animState[1] = animState[3 + selectedIndex] - scrollRange;
            animState[0] = 0;
            animState[2] = 12;
            subState++;
        }
        drawItemGrid(true);
        // Holds 12 frames at offset 0, scrolls 1 px a frame up to the limit, holds 12 frames, then
        // jumps back to 0 and holds again. A 130 px label in a 100 px area scrolls 30 px. A label
        // that fits has a limit of 0 or less, so it only holds.
        if (animState[2] > 0) {
            animState[2]--;
            if (animState[2] == 0 && animState[0] != 0) {
                animState[2] = 12;
                animState[0] = 0;
            }
        } else if (animState[0] >= animState[1]) {
            animState[2] = 12;
        } else {
            animState[0]++;
        }
        needsRedraw = false;
        handleInput();
    }

    /**
     * With drawCursor false, this is the still backdrop under a menu: drawn only on a full redraw,
     * without the selection frame or scrolling.
     */
    private static void drawItemGrid(boolean drawCursor) {
        int row;
        int x0;
        int y0;
        int width;
        int height;
        int textX;
        int offset;
        int drawContent;

        if (!drawCursor && !needsRedraw) {
            return;
        }
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 240, 320);
            drawScene(2, 31, -1, 0, 0);
        }
        for (row = 0; row < 5; row++) {
            // Each row's box is centred horizontally and placed at listTop + row * (itemHeight +
            // itemGap).
            x0 = (240 - itemWidth) / 2;
            y0 = listTop + row * (itemHeight + itemGap);
            width = itemWidth;
            height = itemHeight;
            offset = 0;
            drawContent = 0;
            // Outside a full redraw, only the selected row and its two wrap-around neighbours are
            // repainted, which erases the frame left behind by a one-step move. Selection 0
            // repaints rows 0, 4 and 1.
            if (needsRedraw || selectedIndex == row || (selectedIndex - 1 < 0 ? 4 : selectedIndex - 1) == row || (selectedIndex + 1) % 5 == row) {
                drawContent = 1;
            }
            // The clip includes a 3 px margin, so the background redraw also covers the frame
            // drawn around the box.
            screenGraphics.setClip(x0 - 3, y0 - 3, width + 6, height + 6);
            if (drawContent != 0) {
                drawScene(2, 1, -1, 0, 0);
            }
            screenGraphics.setColor(frameColor);
            if (selectedIndex == row && drawCursor) {
                offset = 0 - animState[0];
                // Style 0 draws one rectangle; any other style draws two overlapping rectangles
                // offset by a pixel, giving a thicker frame with cut corners.
                if (frameStyle == 0) {
                    screenGraphics.drawRect(x0 - 2, y0 - 2, width + 3, height + 3);
                } else {
                    screenGraphics.drawRect(x0 - 3, y0 - 2, width + 5, height + 3);
                    screenGraphics.drawRect(x0 - 2, y0 - 3, width + 3, height + 5);
                }
            }
            if (drawContent != 0) {
                screenGraphics.setClip(x0 - 1, y0 - 1, width + 2, height + 2);
                // The icon is centred in an iconBoxSize square at the left of the box. The label
                // follows after iconGap, clipped to labelWidth and shifted left by the marquee
                // offset.
                screenGraphics.drawImage(images[0 + row], x0 + (iconBoxSize - images[0 + row].getWidth()) / 2, y0 + (itemHeight - images[0 + row].getHeight()) / 2, 0);
                textX = x0 + (iconBoxSize + iconGap);
                screenGraphics.setClip(textX, y0, labelWidth + 1, height + 1);
                setFontIndex(0);
                drawTextById(31 + row * 2, screenGraphics, textX + offset, y0, 0);
            }
        }
    }

    private static void resetSubState() {
        subState = 0;
    }

    /**
     * Screen 4 shows one of six pages: 0 to 4 come from scene 3 with the page as variant, and 5
     * from scene 4. Moving between neighbours slides the pages 48 px per frame over five frames.
     */
    private static void updateTransition() {
        // subState -1 means a slide is running; selectedIndex then holds the page drawn on the
        // left.
        if (subState == -1) {
            // When the slide ends, the page moved to becomes current: the right-hand page after
            // moving right, the left-hand page after moving left. Moving right from page 5 slides
            // pages 5 and 0, and the result is (5 + 1) % 6 = 0.
            if (transitionState[1] >= 240) {
                subState = selectedIndex;
                if (transitionState[0] > 0) {
                    subState = ++subState % 6;
                }
                selectedIndex = 0;
                transitionState = null;
                return;
            }
            transitionState[1] += 48;
            if (transitionState[1] > 240) {
                transitionState[1] = 240;
            }
            // Translations accumulate, so the origin is reset before the background is drawn
            // untranslated.
            screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
            drawScene(3, 1, -1, 0, 0);
            // Moving right shifts both pages left by the distance travelled. Moving left starts a
            // further 240 px left, showing the right-hand page, and moves back toward 0, so the
            // left-hand page slides in from the left.
            screenGraphics.translate(-transitionState[1] * transitionState[0], 0);
            if (transitionState[0] < 0) {
                screenGraphics.translate(-240, 0);
            }
            int current = selectedIndex;
            if (current < 5) {
                drawScene(3, 2, current, 0, 0);
            } else {
                drawScene(4, 2, 0, 0, 0);
            }
            screenGraphics.translate(240, 0);
            int next = (selectedIndex + 1) % 6;
            if (next < 5) {
                drawScene(3, 2, next, 0, 0);
            } else {
                drawScene(4, 2, 0, 0, 0);
            }
            screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        } else if (selectedIndex != 0) {
            // handleInput has already moved subState to the target page and put the direction in
            // selectedIndex. The distance starts at -48 so the first slide frame draws at 0. The
            // left page is the old page when going right (target - 1, wrapped mod 6), and the
            // target when going left.
            transitionState = new int[2];
            transitionState[0] = selectedIndex;
            transitionState[1] -= 48;
            selectedIndex = subState;
            if (transitionState[0] > 0) {
                selectedIndex--;
                selectedIndex = (selectedIndex + 5 + 1) % 6;
            }
            subState = -1;
        } else {
            drawPage(true);
            handleInput();
        }
    }

    private static void drawPage(boolean animated) {
        // Flags 31 draw every layer. Flags 15 leave out the 0x10 layer (bar, slider, blinking box)
        // when the page is only a backdrop under a menu.
        int flags = 31;
        if (!animated) {
            flags = 15;
        }
        if (subState < 5) {
            drawScene(3, flags, subState, 0, 0);
            return;
        }
        drawScene(4, flags, -1, 0, 0);
    }

    /**
     * Draws menu menuId over a still image of the screen beneath it, then handles its input.
     */
    private static void drawMenu(int menuId) {
        int row;
        int startY;
        int stackOffset;

        menuItemCount = menuTables[menuId].length - 1;
        stackOffset = 0;
        // The stack top is the screen the menu was opened from; when that is itself menu 5 or 6,
        // the backdrop is the screen one entry deeper.
        if (stateStack[stackTop - 0][0] == 5 || stateStack[stackTop - 0][0] == 6) {
            stackOffset++;
        }
        menuFirstIndex = menuTables[menuId][menuItemCount];
        if (stateStack[stackTop - stackOffset][0] == 3) {
            drawItemGrid(false);
        } else if (stateStack[stackTop - stackOffset][0] == 4) {
            drawPage(false);
        } else if (stateStack[stackTop - stackOffset][0] == 8) {
            drawMenuCursor(false);
        } else if (stateStack[stackTop - stackOffset][0] == 10) {
            drawSelectedSlot();
        }
        screenGraphics.setClip(0, 0, 240, 320);
        screenGraphics.setColor(panelFillColor);
        // A full-width panel of panelHeight, centred vertically; the item rows are centred inside
        // it at lineHeight spacing. Three items at 24 px start at (320 - 72) / 2 = 124.
        screenGraphics.fillRect(0, (320 - panelHeight) / 2, 240, panelHeight);
        screenGraphics.setColor(panelBorderColor);
        screenGraphics.drawRect(0, (320 - panelHeight) / 2, 239, panelHeight);
        startY = (320 - menuItemCount * lineHeight) / 2;
        for (row = 0; row < menuItemCount; ++row) {
            if (selectedIndex == row) {
                screenGraphics.setColor(highlightColor);
                screenGraphics.fillRect((240 - highlightWidth) / 2, startY + row * lineHeight, highlightWidth, lineHeight);
            }
            setFontIndex(menuFontIndex);
            drawTextById(menuTables[menuId][row], screenGraphics, 120, startY + row * lineHeight, 17);
        }
        // Records the text id of the highlighted row; handleInput chooses the action by this id,
        // not by the row number.
        selectedItemId = menuTables[menuId][selectedIndex];
        needsRedraw = false;
        handleInput();
    }

    /**
     * Builds the version line once: string 5, a space and the MIDlet-Version property. It then
     * draws fixed text rows at menuStartY plus multiples of menuRowStep, with text 23 anchored
     * bottom-right at the right soft-key position.
     */
    private static void updateAbout() {
        int x;

        if (subState == 0) {
            versionLabel = getString(5);
            versionLabel = versionLabel + " " + CMIDlet.midlet.getAppProperty("MIDlet-Version");
            ++subState;
        }
        if (subState == 1) {
            screenGraphics.setColor(backgroundColor);
            screenGraphics.fillRect(0, 0, 240, 320);
            setFontIndex(0);
            drawTextById(30, screenGraphics, 120, menuStartY + 0 * menuRowStep, 17);
            drawText(versionLabel, screenGraphics, 120, menuStartY + 1 * menuRowStep, 17);
            drawTextById(6, screenGraphics, 120, menuStartY + 3 * menuRowStep, 17);
            drawTextById(8, screenGraphics, 120, menuStartY + 5 * menuRowStep, 17);
            drawTextById(9, screenGraphics, 120, menuStartY + 6 * menuRowStep, 17);
            drawTextById(7, screenGraphics, 120, menuStartY + 9 * menuRowStep, 17);
            x = 240 - hudX;
            drawTextById(23, screenGraphics, x, 320 - hudBottomMargin, 40);
        }
        handleInput();
    }

    /**
     * Screen 8 shows scene 5 for the page in subState, with a two-row chooser (texts 11 and 12).
     * Without a full redraw, only the chooser's area is clipped and repainted. Called with false,
     * it is a menu backdrop and draws only on a full redraw.
     */
    private static void drawMenuCursor(boolean withCursor) {
        int y;

        if (!needsRedraw && !withCursor) {
            return;
        }
        if (!needsRedraw) {
            screenGraphics.setClip(120 - menuWidth / 2 - 1, menuTop, menuWidth + 2, menuRowHeight * 2);
        } else {
            screenGraphics.setClip(0, 0, 240, 320);
        }
        drawScene(5, 31, subState, 0, 0);
        if (withCursor) {
            screenGraphics.setColor(cursorColor);
            // Two fills make the cursor: cursorColor over the whole row, then cursorInnerColor
            // inset 2 px from top and bottom, leaving 2 px bands.
            screenGraphics.fillRect(120 - menuWidth / 2, selectedIndex * menuRowHeight + menuTop, menuWidth, menuRowHeight);
            screenGraphics.setColor(cursorInnerColor);
            screenGraphics.fillRect(120 - menuWidth / 2, selectedIndex * menuRowHeight + menuTop + 2, menuWidth, menuRowHeight - 4);
        }
        setFontIndex(titleFont);
        // Centres the tallest glyph in the row: a 22 px row with 14 px glyphs starts text 4 px
        // down.
        y = menuTop + (menuRowHeight - glyphMaxHeight) / 2;
        drawTextById(11, screenGraphics, 120, y, 17);
        y += menuRowHeight;
        drawTextById(12, screenGraphics, 120, y, 17);
        needsRedraw = false;
        if (withCursor) {
            handleInput();
        }
    }

    /**
     * Releases the front end's assets one stage per frame while scene 6 shows frameCounter out of
     * 24 as progress. It then builds the chosen stage, waits 3 s and launches it.
     */
    private static void updateLoading() {
        screenGraphics.setClip(0, 0, 240, 320);
        // From subState 3 on, the sprites are gone and the fonts go next, so only the 0x10 layer
        // is drawn; after subState 4 nothing is drawn.
        if (subState < 3) {
            drawScene(6, 31, frameCounter, frameCounter, 24);
        } else if (subState < 5) {
            drawScene(6, 16, frameCounter, frameCounter, 24);
        }
        switch (subState) {
            case 0:
                ++subState;
                loadAssets(6, false);
                return;
            case 1:
                ++subState;
                loadAssets(4, false);
                return;
            case 2:
                ++subState;
                loadAssets(3, false);
                return;
            case 3:
                ++subState;
                loadAssets(2, false);
                // The URL is looked up while the strings are still loaded, because getString needs
                // them and stage 1 is released on the next line.
                platformUrl = CMIDlet.midlet.getAppProperty(getString(41 + selectedSlot));
                loadAssets(1, false);
                return;
            case 4:
                // Waits until the bar is full. frameCounter restarted at 0 when pushState entered
                // this screen, so this takes about 2 s in all.
                if (frameCounter < 24) {
                    return;
                }
                ++subState;
                stateStartTime = System.currentTimeMillis();
                enterStage(0);
                return;
            case 5:
                if (hasElapsed(stateStartTime, 3000)) {
                    ++subState;
                    return;
                }
                return;
            case 6:
                enterStage(1);
                return;
        }
    }

    /**
     * Screen 12 reloads the strings and fonts, then only the sprites that scene 7 lists, and
     * finally pushes screen 10.
     */
    private static void updateAssetLoad() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, 240, 320);
        switch (subState) {
            case 0:
                loadAssets(1, true);
                ++subState;
                return;
            case 1:
                loadAssets(2, true);
                ++subState;
                return;
            case 2:
                int spriteId;
                loadResourceFile("/spr", true);
                for (int i = 9; i < 9 + sceneLayouts[7][8]; i++) {
                    spriteId = spriteTable[sceneLayouts[7][i]][0];
                    // Ids below 15 are swapped for the selected slot's member of their group of
                    // five and read from /pic at the same index. Other ids are /spr images stored
                    // 20 above their /spr entry, as stage 3 stores them.
                    if (selectedSlot != -1 && spriteId < 15) {
                        spriteId = spriteId / 5 * 5 + selectedSlot;
                    }
                    if (spriteId < 15) {
                        // The whole file is reopened with its data for each sprite and released
                        // right after.
                        loadResourceFile("/pic", true);
                        images[spriteId] = loadSprite(spriteId);
                        clearResources();
                        continue;
                    }
                    loadResourceFile("/spr", true);
                    images[spriteId] = loadSprite(spriteId - 20);
                    clearResources();
                }
                clearResources();
                ++subState;
                return;
            case 3:
                ++subState;
                return;
            case 4:
                pushState(10, 0, 0);
                break;
        }
    }

    /**
     * Screen 10 draws scene 7 for selectedSlot only on a full redraw. The right soft key opens
     * menu 11; the left soft key or the action key opens the slot's URL.
     */
    private static void updateSelection() {
        drawSelectedSlot();
        needsRedraw = false;
        handleInput();
    }

    private static void drawSelectedSlot() {
        if (needsRedraw) {
            screenGraphics.setClip(0, 0, 240, 320);
            drawScene(7, 31, selectedSlot, 0, 0);
            return;
        }
    }

    /**
     * Draws the layers of scene sceneIndex chosen by flags: 1 background, 2 sprites, 4 texts, 8
     * soft-key icons, 0x10 progress bar, slider and blinking box. variant selects per-slot
     * sprites, texts and credits; value and maxValue fill the bar.
     */
    private static void drawScene(int sceneIndex, int flags, int variant, int value, int maxValue) {
        int k;
        int spriteId;
        int textId;
        String label;
        String full;
        int barX;
        int barY;
        int barW;
        int barH;
        int boxX;
        int boxY;
        int boxW;
        int boxH;
        int sliderX;
        Image image;

        if ((flags & 1) != 0) {
            drawGradient(screenGraphics, sceneLayouts[sceneIndex][0], sceneLayouts[sceneIndex][1], sceneLayouts[sceneIndex][2]);
        }
        if ((flags & 2) != 0) {
            // spriteTable rows are {image id, x, y, anchor}.
            for (k = 9; k < 9 + sceneLayouts[sceneIndex][8]; k++) {
                spriteId = spriteTable[sceneLayouts[sceneIndex][k]][0];
                // Ids below 15 come in groups of five, one per variant: id 7 with variant 3
                // becomes 5 + 3 = 8.
                if (variant != -1 && spriteId < 15) {
                    spriteId = spriteId / 5 * 5 + variant;
                }
                image = getImage(spriteId);
                screenGraphics.drawImage(image, spriteTable[sceneLayouts[sceneIndex][k]][1], spriteTable[sceneLayouts[sceneIndex][k]][2], spriteTable[sceneLayouts[sceneIndex][k]][3]);
            }
        }
        if ((flags & 4) != 0) {
            // The text list starts right after the sprite list and its count, at 10 + n, and holds
            // m entries. textTable rows are {text id, x, y, wrap width, anchor, font}.
            for (k = sceneLayouts[sceneIndex][8] + 9 + 1; k < sceneLayouts[sceneIndex][8] + 9 + 1 + sceneLayouts[sceneIndex][sceneLayouts[sceneIndex][8] + 9]; k++) {
                setFontIndex(textTable[sceneLayouts[sceneIndex][k]][5]);
                // Ids of 1000 and up are per-variant labels. An even distance from 1000 gives 32 +
                // 2 * variant and an odd one gives 31 + 2 * variant, so 1001 with variant 2 gives
                // 35.
                if ((textId = textTable[sceneLayouts[sceneIndex][k]][0]) >= 1000) {
                    textId = (textId - 1000) % 2 == 0 ? 2 : 1;
                    textId += 30 + variant * 2;
                }
                // Text 13 is followed by the variant's credit count, so it is drawn from a built
                // string rather than by id.
                if (textId == 13) {
                    label = getString(13);
                    drawText(full = label + " " + credits[variant], screenGraphics, textTable[sceneLayouts[sceneIndex][k]][1], textTable[sceneLayouts[sceneIndex][k]][2], textTable[sceneLayouts[sceneIndex][k]][4]);
                    continue;
                }
                if (textId == 18 && (unlockFlags[variant] & 1) == 1) {
                    textId = 29;
                }
                if (textTable[sceneLayouts[sceneIndex][k]][3] > 0) {
                    drawWrappedText(textId, screenGraphics, textTable[sceneLayouts[sceneIndex][k]][1], textTable[sceneLayouts[sceneIndex][k]][2], textTable[sceneLayouts[sceneIndex][k]][3], textTable[sceneLayouts[sceneIndex][k]][4]);
                    continue;
                }
                drawTextById(textId, screenGraphics, textTable[sceneLayouts[sceneIndex][k]][1], textTable[sceneLayouts[sceneIndex][k]][2], textTable[sceneLayouts[sceneIndex][k]][4]);
            }
        }
        if ((flags & 8) != 0) {
            // iconTable rows are {0 for text or another value for an image, text or image id,
            // font}. The left icon sits bottom-left at (hudX, 320 - hudBottomMargin), and the
            // right one mirrors it bottom-right.
            if (sceneLayouts[sceneIndex][3] != 255) {
                if (iconTable[sceneLayouts[sceneIndex][3]][0] == 0) {
                    setFontIndex(iconTable[sceneLayouts[sceneIndex][3]][2]);
                    drawTextById(iconTable[sceneLayouts[sceneIndex][3]][1], screenGraphics, hudX, 320 - hudBottomMargin, 36);
                } else {
                    image = getImage(iconTable[sceneLayouts[sceneIndex][3]][1]);
                    screenGraphics.drawImage(image, hudX, 320 - hudBottomMargin, 36);
                }
            }
            if (sceneLayouts[sceneIndex][4] != 255) {
                if (iconTable[sceneLayouts[sceneIndex][4]][0] == 0) {
                    setFontIndex(iconTable[sceneLayouts[sceneIndex][4]][2]);
                    drawTextById(iconTable[sceneLayouts[sceneIndex][4]][1], screenGraphics, 240 - hudX, 320 - hudBottomMargin, 40);
                } else {
                    image = getImage(iconTable[sceneLayouts[sceneIndex][4]][1]);
                    screenGraphics.drawImage(image, 240 - hudX, 320 - hudBottomMargin, 40);
                }
            }
        }
        if ((flags & 0x10) != 0) {
            // progressBars rows are {y, width, height, frame colour, fill colour}. The bar is
            // centred at x 120 with a 1 px frame and filled in proportion: value 6 of 15 on a 150
            // px bar fills 60 px. maxValue 0 skips the bar, which keeps the division below away
            // from zero.
            if (sceneLayouts[sceneIndex][5] != 255 && maxValue > 0) {
                barX = 120 - progressBars[sceneLayouts[sceneIndex][5]][1] / 2;
                barY = progressBars[sceneLayouts[sceneIndex][5]][0];
                barW = progressBars[sceneLayouts[sceneIndex][5]][1];
                barH = progressBars[sceneLayouts[sceneIndex][5]][2];
                screenGraphics.setColor(progressBars[sceneLayouts[sceneIndex][5]][3]);
                screenGraphics.fillRect(barX - 1, barY - 1, barW + 2, barH + 2);
                screenGraphics.setColor(progressBars[sceneLayouts[sceneIndex][5]][4]);
                screenGraphics.fillRect(barX, barY, barW * value / maxValue, barH);
            }
            // sliders rows are {base x, maximum offset, step}. Each call advances the shared
            // offset by one step, or flips the direction when it cannot move: limit 6 and step 2
            // give 0, 2, 4, 6, pause, 4, 2, 0, pause.
            if (sceneLayouts[sceneIndex][6] != 255) {
                if (sliderDirection == 1 && sliderOffset < sliders[sceneLayouts[sceneIndex][6]][1]) {
                    sliderOffset += sliders[sceneLayouts[sceneIndex][6]][2];
                } else if (sliderDirection == -1 && sliderOffset > 0) {
                    sliderOffset -= sliders[sceneLayouts[sceneIndex][6]][2];
                } else {
                    sliderDirection = -sliderDirection;
                }
                sliderX = sliders[sceneLayouts[sceneIndex][6]][0] + sliderOffset;
                // The left and right arrow images sit mirrored about the centre line at y 160; the
                // alternate image shows on a side whose key was pressed this frame.
                if ((keysPressed & BUTTON_LEFT) != 0) {
                    screenGraphics.drawImage(images[25], sliderX, 160, 6);
                } else {
                    screenGraphics.drawImage(images[24], sliderX, 160, 6);
                }
                if ((keysPressed & BUTTON_RIGHT) != 0) {
                    screenGraphics.drawImage(images[23], 240 - sliderX, 160, 10);
                } else {
                    screenGraphics.drawImage(images[22], 240 - sliderX, 160, 10);
                }
            }
            // boxTable rows are {text id, font, centre y, width, height, border colour, fill
            // colour}. The box appears only in the blinkOn half of each cycle, with its text
            // wrapped to the box width and centred.
            if (blinkOn && sceneLayouts[sceneIndex][7] != 255) {
                boxX = 120 - boxTable[sceneLayouts[sceneIndex][7]][3] / 2;
                boxY = boxTable[sceneLayouts[sceneIndex][7]][2] - boxTable[sceneLayouts[sceneIndex][7]][4] / 2;
                boxW = boxTable[sceneLayouts[sceneIndex][7]][3];
                boxH = boxTable[sceneLayouts[sceneIndex][7]][4];
                screenGraphics.setColor(boxTable[sceneLayouts[sceneIndex][7]][6]);
                screenGraphics.fillRect(boxX, boxY, boxW, boxH);
                screenGraphics.setColor(boxTable[sceneLayouts[sceneIndex][7]][5]);
                screenGraphics.drawRect(boxX, boxY, boxW, boxH);
                setFontIndex(boxTable[sceneLayouts[sceneIndex][7]][1]);
                drawWrappedText(boxTable[sceneLayouts[sceneIndex][7]][0], screenGraphics, 120, boxTable[sceneLayouts[sceneIndex][7]][2], boxW, 3);
            }
        }
    }

    private static Image getImage(int index) {
        return images[index];
    }

    /**
     * Mode 0 fills the screen with colorA. Mode 1 fades from colorA at the top to colorB at the
     * bottom. Mode 2 fades from colorA at both edges to colorB in the middle, drawing each step at
     * the top and at the bottom.
     */
    private static void drawGradient(Graphics graphics, int mode, int colorA, int colorB) {
        if (mode == 0) {
            graphics.setColor(colorA);
            graphics.fillRect(0, 0, 240, 320);
            return;
        }
        if (mode == 1 || mode == 2) {
            int g1;
            int b1;
            int r2;
            int g2;
            int b2;
            int dr;
            int dg;
            int db;

            // Channels are fixed point with 16 fraction bits; each is kept in bits 16 to 23 of its
            // int, so one mask per channel extracts the integer part.
            int r1 = (colorA >> 16 & 0xFF) << 16;
            g1 = (colorA >> 8 & 0xFF) << 16;
            b1 = (colorA >> 0 & 0xFF) << 16;
            r2 = (colorB >> 16 & 0xFF) << 16;
            g2 = (colorB >> 8 & 0xFF) << 16;
            b2 = (colorB >> 0 & 0xFF) << 16;
            dr = (r2 - r1) * mode / 320;
            dg = (g2 - g1) * mode / 320;
            db = (b2 - b1) * mode / 320;
            for (int step = 0; step <= 320 / mode; step++) {
                graphics.setColor((r1 + step * dr >> 0 & 0xFF0000) + (g1 + step * dg >> 8 & 0xFF00) + (b1 + step * db >> 16 & 0xFF));
                graphics.drawLine(0, step, 240, step);
                if (mode == 2) {
                    graphics.drawLine(0, 320 - step, 240, 320 - step);
                }
            }
        }
    }

    /**
     * Applies this frame's keys to the current screen. Navigation reads keysPressed, which holds
     * only presses since the last frame, so each press moves once; confirm and soft-key actions
     * read keysTriggered.
     */
    private static void handleInput() {
        switch (screenState) {
            case 1:
                if ((keysPressed & BUTTON_LEFT_SOFT) == 0 && (keysPressed & BUTTON_RIGHT_SOFT) == 0) {
                    return;
                }
                // optionChecked records whether the left soft key, rather than the right, started
                // screen 2.
                optionChecked = (keysTriggered & BUTTON_LEFT_SOFT) != 0;
                pushState(2, 0, 0);
                return;
            case 3:
                // Moving the selection sets subState 1 so updateAnimation restarts the marquee for
                // the new label; both directions wrap across the five rows.
                if ((keysPressed & BUTTON_UP) != 0) {
                    subState = 1;
                    selectedIndex = selectedIndex > 0 ? --selectedIndex : 4;
                }
                if ((keysPressed & BUTTON_DOWN) != 0) {
                    subState = 1;
                    selectedIndex = selectedIndex < 4 ? ++selectedIndex : 0;
                }
                if ((keysTriggered & BUTTON_ACTION) != 0) {
                    resetSubState();
                    // Opens page screen 4 on the selected row's page, with selectedIndex 0 meaning
                    // no slide is running.
                    pushState(4, selectedIndex, 0);
                    selectedIndex = 0;
                }
                if ((keysTriggered & BUTTON_LEFT_SOFT) != 0) {
                    resetSubState();
                    pushState(5, subState, 0);
                    return;
                }
                break;
            case 4:
                // Left and right change the page, wrapping over six pages, and put the direction
                // in selectedIndex; updateTransition turns that into a slide on the next frame.
                if ((keysPressed & BUTTON_LEFT) != 0) {
                    selectedIndex = -1;
                    subState = subState > 0 ? --subState : 5;
                }
                if ((keysPressed & BUTTON_RIGHT) != 0) {
                    selectedIndex = 1;
                    subState = subState < 5 ? ++subState : 0;
                }
                if ((keysTriggered & BUTTON_LEFT_SOFT) != 0) {
                    pushState(6, subState, 0);
                }
                if ((keysTriggered & BUTTON_ACTION) != 0) {
                    // Pages 0 to 4 open the two-row chooser for that page; page 5 opens the
                    // default URL and ends the MIDlet.
                    if (subState < 5) {
                        pushState(8, subState, 0);
                        return;
                    }
                    openDefaultUrl();
                    return;
                }
                break;
            case 5:
            case 6:
            case 11:
                if ((keysPressed & BUTTON_UP) != 0) {
                    // Up and down wrap between menuFirstIndex and the last row.
                    selectedIndex = selectedIndex > menuFirstIndex ? --selectedIndex : menuItemCount - 1;
                }
                if ((keysPressed & BUTTON_DOWN) != 0) {
                    selectedIndex = selectedIndex < menuItemCount - 1 ? ++selectedIndex : menuFirstIndex;
                }
                if ((keysTriggered & BUTTON_ACTION) != 0) {
                    // Dispatches on the highlighted row's text id. 21 ends the loop, 24 and 22
                    // return to the screen below, 25 opens screen 7, 26 pops until list screen 3
                    // is back, and 27 opens menu 11 at row 2.
                    switch (selectedItemId) {
                        case 21:
                            exitRequested = true;
                            break;
                        case 24:
                            popState();
                            break;
                        case 25:
                            pushState(7, 0, 0);
                            break;
                        case 26:
                            do {
                                popState();
                            } while (screenState != 3);
                            break;
                        case 27:
                            pushState(11, subState, 2);
                            break;
                        case 22:
                            popState();
                            break;
                    }
                    return;
                }
                break;
            case 7:
                if ((keysTriggered & BUTTON_RIGHT_SOFT) != 0) {
                    // Two pops: the first leaves screen 7, the second leaves the menu that opened
                    // it.
                    popState();
                    popState();
                    return;
                }
                break;
            case 8:
                if ((keysPressed & BUTTON_UP) != 0) {
                    selectedIndex = selectedIndex > 0 ? --selectedIndex : 1;
                }
                if ((keysPressed & BUTTON_DOWN) != 0) {
                    selectedIndex = selectedIndex < 1 ? ++selectedIndex : 0;
                }
                if ((keysTriggered & BUTTON_LEFT_SOFT) != 0) {
                    pushState(6, subState, 0);
                }
                if ((keysTriggered & BUTTON_ACTION) != 0) {
                    // Stores the page as the slot. Row 0 opens the slot's URL; row 1 starts the
                    // loading screen.
                    selectedSlot = subState;
                    if (selectedIndex == 0) {
                        openUrl();
                    } else {
                        pushState(9, 0, 0);
                    }
                    return;
                }
                break;
            case 10:
                if ((keysTriggered & BUTTON_RIGHT_SOFT) != 0) {
                    pushState(11, 0, 2);
                }
                if ((keysTriggered & (BUTTON_LEFT_SOFT | BUTTON_ACTION)) != 0) {
                    openUrl();
                    return;
                }
                break;
        }
    }

    /**
     * Looks up the URL only if none is cached, using the app property named by string 41 +
     * selectedSlot. After the request, whether or not it succeeds, the MIDlet is destroyed.
     */
    private static void openUrl() {
        if (platformUrl == null) {
            platformUrl = CMIDlet.midlet.getAppProperty(getString(41 + selectedSlot));
        }
        try {
            CMIDlet.midlet.platformRequest(platformUrl);
            platformUrl = null;
        } catch (Exception e) {
        }
        CMIDlet.midlet.destroyApp(true);
    }

    /**
     * Works like openUrl but always takes the property named by string 46.
     */
    private static void openDefaultUrl() {
        platformUrl = CMIDlet.midlet.getAppProperty(getString(46));
        try {
            CMIDlet.midlet.platformRequest(platformUrl);
        } catch (Exception e) {
        }
        CMIDlet.midlet.destroyApp(true);
    }

    /**
     * Maps slot and step to one case, selectedSlot * 2 + step: step 0 builds slot s's stage object
     * and step 1 calls its static launch, so slot 3 with step 1 gives case 7. After launching, the
     * screen is blanked, the frame loop is told to stop, and screenState becomes 13, which paint
     * ignores.
     */
    private static void enterStage(int step) {
        switch (selectedSlot * 2 + step) {
            case 0:
                stageOne = new StageOne();
                break;
            case 1:
                StageOne.launch();
                break;
            case 2:
                stageTwo = new StageTwo();
                break;
            case 3:
                StageTwo.launch();
                break;
            case 4:
                stageThree = new StageThree();
                break;
            case 5:
                StageThree.launch();
                break;
            case 6:
                stageFour = new Launcher();
                break;
            case 7:
                Launcher.launch();
                break;
            case 8:
                stageFive = new StageFive();
                break;
            case 9:
                StageFive.launch();
                break;
        }
        if (step == 1) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, 240, 320);
            exitRequested = true;
            screenState = 13;
        }
    }

    /**
     * Switches to screen 12; the next paint runs its asset reload from step 0.
     */
    public static void openCreditsScreen() {
        screenState = 12;
        subState = 0;
    }

    /**
     * Sets screen 10 and immediately requests the slot's URL, which ends with destroyApp.
     */
    public static void openStoreScreen() {
        screenState = 10;
        openUrl();
    }

    /**
     * Saves the current screen, step and selection, then enters the new ones. It also resets
     * frameCounter, sets needsRedraw and restores the full clip, so the new screen starts with a
     * full paint.
     */
    private static void pushState(int state, int sub, int sel) {
        stateStack[++stackTop][0] = screenState;
        stateStack[stackTop][1] = subState;
        stateStack[stackTop][2] = selectedIndex;
        screenState = state;
        subState = sub;
        selectedIndex = sel;
        frameCounter = 0;
        needsRedraw = true;
        screenGraphics.setClip(0, 0, 240, 320);
    }

    /**
     * Restores and removes the top saved triple while more than one entry remains; with only entry
     * 0 left, or none, nothing changes and false is returned.
     */
    private static boolean popState() {
        if (stackTop > 0) {
            screenState = stateStack[stackTop][0];
            subState = stateStack[stackTop][1];
            selectedIndex = stateStack[stackTop--][2];
            needsRedraw = true;
            screenGraphics.setClip(0, 0, 240, 320);
            return true;
        }
        return false;
    }

    /**
     * With load true, loads the numbered stage; with false, releases it. Stage 6 is the only load
     * that takes several calls; every other call returns true.
     */
    private static boolean loadAssets(int stage, boolean load) {
        int i;
        int count;

        if (load) {
            // The parsers below read through the shared readPos, so it starts at 0.
            readPos = 0;
            switch (stage) {
                case 1:
                    // Strings are entry 0 of /str. setTextData keeps existing text, so a reload
                    // takes effect only after the stage 1 release.
                    loadResourceFile("/str", true);
                    setTextData(loadResource(0, false), null);
                    clearResources();
                    break;
                case 2:
                    // Entry 1 of /str holds a 2-byte length, the font image, then a 2-byte byte
                    // count of 5-byte glyph records {code, source x, source y, width, height}.
                    lineWidths = new int[LINES];
                    loadResourceFile("/str", true);
                    fontImages = new Image[2];
                    glyphTable = new char[256][4];
                    byte[] bs = loadResource(1, false);
                    int fontLen = readShort(bs);
                    // readShort only learned the image length; readPos goes back to 0 so readImage
                    // reads that length again along with the image.
                    readPos = 0;
                    fontImages[0] = readImage(bs);
                    // The plain image is decoded before the recolouring, which edits bs in place;
                    // in the other order both images would carry the new colour.
                    fontImages[1] = createRecoloredImage(bs, 2, fontLen, 1, transparentColor);
                    int glyphCount = readShort(bs) / 5;
                    for (i = 0; i < glyphCount; i++) {
                        int code = readChar(bs) & 0xFF;
                        glyphTable[code][0] = readChar(bs);
                        glyphTable[code][1] = readChar(bs);
                        glyphTable[code][2] = readChar(bs);
                        glyphTable[code][3] = readChar(bs);
                        glyphMaxHeight = glyphTable[code][3] > glyphMaxHeight ? glyphTable[code][3] : glyphMaxHeight;
                    }
                    setFontIndex(0);
                    clearResources();
                    break;
                case 3:
                    loadResourceFile("/spr", true);
                    if (images == null) {
                        images = new Image[35];
                    }
                    // /spr entries 1 to 12 go to images 21 to 32.
                    for (i = 1; i <= 12; i++) {
                        images[20 + i] = loadSprite(i);
                    }
                    clearResources();
                    break;
                case 4:
                    loadResourceFile("/snd", true);
                    try {
                        // Two MIDI players are created from /snd entries 0 and 1. A failure leaves
                        // them null, and the release step checks for null.
                        midiPlayer = Manager.createPlayer(new ByteArrayInputStream(loadResource(0, false)), "audio/midi");
                        secondaryPlayer = Manager.createPlayer(new ByteArrayInputStream(loadResource(1, false)), "audio/midi");
                    } catch (Exception e) {
                    }
                    clearResources();
                    break;
                case 5:
                    loadResourceFile("/spr", true);
                    images[20] = loadSprite(0);
                    clearResources();
                    break;
                case 6:
                    // Opens /pic only on the first call (selectedIndex 0) and keeps it loaded
                    // across frames, so no other resource file may be opened until all 15 images
                    // are read. The file is cleared when the count reaches 15, and the next call
                    // returns true.
                    if (selectedIndex == 0) {
                        if (images == null) {
                            images = new Image[35];
                        }
                        loadResourceFile("/pic", true);
                    }
                    if (selectedIndex < 15) {
                        images[0 + selectedIndex] = loadSprite(selectedIndex);
                    }
                    if (selectedIndex < 15) {
                        ++selectedIndex;
                        if (selectedIndex == 15) {
                            clearResources();
                        }
                        return false;
                    }
                    break;
                case 7:
                    // Entry 2 of /str holds little-endian ints: two skipped header ints, the group
                    // count, each group's length and the groups' values. Then come the sprite,
                    // text, icon, progress bar, slider and box tables, each a count followed by
                    // rows of 4, 6, 3, 5, 3 and 7 ints, and finally 27 single settings.
                    loadResourceFile("/str", true);
                    byte[] data = loadResource(2, false);
                    readPos = 0;
                    readInt(data);
                    readInt(data);
                    int groupCount = readInt(data);
                    int[] groupSizes = new int[groupCount];
                    sceneLayouts = new int[groupCount][];
                    for (i = 0; i < groupCount; i++) {
                        count = readInt(data);
                        sceneLayouts[i] = new int[count];
                        groupSizes[i] = count;
                    }
                    for (i = 0; i < groupCount; i++) {
                        for (int j = 0; j < groupSizes[i]; j++) {
                            sceneLayouts[i][j] = readInt(data);
                        }
                    }
                    spriteTable = new int[count = readInt(data)][4];
                    for (i = 0; i < count; i++) {
                        for (int j = 0; j < 4; j++) {
                            spriteTable[i][j] = readInt(data);
                        }
                    }
                    textTable = new int[count = readInt(data)][6];
                    for (i = 0; i < count; i++) {
                        for (int j = 0; j < 6; j++) {
                            textTable[i][j] = readInt(data);
                        }
                    }
                    iconTable = new int[count = readInt(data)][3];
                    for (i = 0; i < count; i++) {
                        for (int j = 0; j < 3; j++) {
                            iconTable[i][j] = readInt(data);
                        }
                    }
                    progressBars = new int[count = readInt(data)][5];
                    for (i = 0; i < count; i++) {
                        for (int j = 0; j < 5; j++) {
                            progressBars[i][j] = readInt(data);
                        }
                    }
                    sliders = new int[count = readInt(data)][3];
                    for (i = 0; i < count; i++) {
                        for (int j = 0; j < 3; j++) {
                            sliders[i][j] = readInt(data);
                        }
                    }
                    boxTable = new int[count = readInt(data)][7];
                    for (i = 0; i < count; i++) {
                        for (int j = 0; j < 7; j++) {
                            boxTable[i][j] = readInt(data);
                        }
                    }
                    hudX = readInt(data);
                    hudBottomMargin = readInt(data);
                    rowSpacing = readInt(data);
                    itemSize = readInt(data);
                    itemGap = readInt(data);
                    labelWidth = readInt(data);
                    listTop = readInt(data);
                    iconGap = readInt(data);
                    panelHeight = readInt(data);
                    highlightWidth = readInt(data);
                    menuFontIndex = readInt(data);
                    menuTop = readInt(data);
                    menuWidth = readInt(data);
                    titleFont = readInt(data);
                    lineGap = readInt(data);
                    charSpacing = readInt(data);
                    frameStyle = readInt(data);
                    frameColor = readInt(data);
                    panelFillColor = readInt(data);
                    panelBorderColor = readInt(data);
                    highlightColor = readInt(data);
                    backgroundColor = readInt(data);
                    cursorInnerColor = readInt(data);
                    cursorColor = readInt(data);
                    readInt(data);
                    transparentColor = readInt(data);
                    splashColor = readInt(data);
                    // An item is an itemSize icon box, iconGap and labelWidth wide, and itemSize
                    // tall, so scrollRange comes out equal to labelWidth. 32 + 6 + 100 gives
                    // itemWidth 138 and scrollRange 100.
                    itemWidth = labelWidth + itemSize + iconGap;
                    itemHeight = itemSize;
                    iconBoxSize = itemSize;
                    scrollRange = itemWidth - iconBoxSize - iconGap;
                    lineHeight = itemSize;
                    menuStartY = 53;
                    menuRowStep = rowSpacing;
                    menuRowHeight = itemSize + 2;
                    clearResources();
                    break;
            }
        } else {
            // Releases a stage's data so the memory can be collected. Stages 3, 5 and 6 write into
            // images, which must already exist.
            switch (stage) {
                case 1:
                    textOffsets = null;
                    textData = null;
                    break;
                case 2:
                    glyphTable = null;
                    fontImages = null;
                    lineWidths = null;
                    break;
                case 3:
                    for (i = 21; i <= 32; i++) {
                        images[i] = null;
                    }
                    break;
                case 4:
                    if (midiPlayer != null) {
                        midiPlayer.close();
                    }
                    if (secondaryPlayer != null) {
                        secondaryPlayer.close();
                    }
                    midiPlayer = null;
                    secondaryPlayer = null;
                    break;
                case 5:
                    images[20] = null;
                    break;
                case 6:
                    readPos = 0;
                    for (i = 0; i <= 14; i++) {
                        images[i] = null;
                    }
                    break;
            }
        }
        System.gc();
        return true;
    }

    /**
     * Changes one palette colour of PNG data in place and decodes the result. It finds the palette
     * chunk type within data[offset, offset + length), reads the chunk's big-endian length from
     * the 4 bytes before it, rewrites entry index as RGB, recomputes the chunk's CRC and decodes
     * the edited bytes.
     */
    private static Image createRecoloredImage(byte[] data, int offset, int length, int index, int color) {
        int i;
        long crc;
        long crc32;
        long c;

        int palettePos = 0;
        // The scan stops at the first match, because the loop condition checks palettePos.
        for (i = offset; palettePos == 0 && i < offset + length; i++) {
            if ((data[i] & 0xFF) == 80 && (data[i + 1] & 0xFF) == 76 && (data[i + 2] & 0xFF) == 84 && (data[i + 3] & 0xFF) == 69) {
                palettePos = i;
            }
        }
        int chunkLength = (data[palettePos - 4] << 24 & 0xFF000000) + (data[palettePos - 3] << 16 & 0xFF0000) + (data[palettePos - 2] << 8 & 0xFF00) + (data[palettePos - 1] << 0 & 0xFF);
        // Palette entries are 3 bytes (R, G, B) starting right after the 4-byte type, so index 1
        // lands at palettePos+7 to palettePos+9.
        data[palettePos + 4 + 3 * index] = (byte) ((color & 0xFF0000) >> 16);
        data[palettePos + 4 + 3 * index + 1] = (byte) ((color & 0xFF00) >> 8);
        data[palettePos + 4 + 3 * index + 2] = (byte) (color & 0xFF);
        // The CRC covers the chunk type plus its data, which is chunkLength + 4 bytes starting at
        // palettePos. Without recomputing it the edited chunk would fail the decoder's check.
        byte[] chunk = new byte[chunkLength + 4];
        System.arraycopy(data, palettePos, chunk, 0, chunkLength + 4);
        // Builds the standard CRC-32 table for the reflected polynomial 0xEDB88320 on every call.
        long[] crcTable = new long[256];
        for (i = 0; i < 256; i++) {
            c = i;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) == 1) {
                    c = 0xEDB88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            crcTable[i] = c;
        }
        // The CRC starts at all ones and is inverted at the end; the result is stored big-endian
        // right after the chunk data.
        crc = 0xFFFFFFFFL;
        for (i = 0; i < chunk.length; i++) {
            crc = crcTable[(int) (crc ^ chunk[i]) & 0xFF] ^ crc >> 8;
        }
        crc32 = crc ^ 0xFFFFFFFFL;
        data[palettePos + 4 + chunkLength] = (byte) ((crc32 & 0xFF000000) >> 24);
        data[palettePos + 4 + chunkLength + 1] = (byte) ((crc32 & 0xFF0000) >> 16);
        data[palettePos + 4 + chunkLength + 2] = (byte) ((crc32 & 0xFF00) >> 8);
        data[palettePos + 4 + chunkLength + 3] = (byte) ((crc32 & 0xFF) >> 0);
        System.gc();
        return Image.createImage(data, offset, length);
    }

    /**
     * Rebuilds string textId with line breaks so that lines fit maxWidth, then draws it. A break
     * replaces the last space before the overflowing glyph with a newline, and the word in
     * progress carries over. With room for about four glyphs, "aaa bbb" becomes "aaa", a newline,
     * then "bbb".
     */
    private static void drawWrappedText(int textId, Graphics graphics, int x, int y, int maxWidth, int align) {
        int start = textId == 0 ? 0 : textOffsets[textId - 1] & 0xFFFF;
        int len;
        if ((len = (textOffsets[textId] & 0xFFFF) - start - 1) == 0) {
            return;
        }
        // Twice the string length leaves room for the added bytes.
        byte[] buf = new byte[len * 2];
        int i = 0;
        int lastSpace = 0;
        int lineStart = 0;
        int runWidth = 0;
        int bufPos = 0;
        lineWidths[0] = 0;
        for (; i < len; i++) {
            int code;
            if ((code = textData[start + i] & 0xFF) == 10) {
                lineWidths[0] = runWidth = 0;
                continue;
            }
            if (code == 1 || code == 0) {
                continue;
            }
            // The last character also counts as a break point, so the final line is flushed with
            // it.
            if (code == 32 || i == len - 1) {
                lastSpace = i;
                runWidth = 0;
            } else {
                runWidth += glyphTable[code][2] + charSpacing;
            }
            if (lineWidths[0] + glyphTable[code][2] > maxWidth || i == len - 1) {
                System.arraycopy(textData, start + lineStart, buf, bufPos, lastSpace - lineStart);
                bufPos += lastSpace - lineStart;
                if (i == len - 1) {
                    // The final character is appended after the copied range, followed by a zero
                    // byte.
                    buf[bufPos++] = (byte) code;
                    buf[bufPos++] = 0;
                } else {
                    buf[bufPos++] = 10;
                }
                lineStart = lastSpace++ + 1;
                lineWidths[0] = runWidth;
            }
            lineWidths[0] += glyphTable[code][2] + charSpacing;
        }
        drawTextBytes(buf, 0, bufPos, graphics, x, y, align);
    }

    private static void setFontIndex(int index) {
        currentFont = index;
    }

    /**
     * Draws string textId from the string table; an empty string draws nothing.
     */
    private static void drawTextById(int textId, Graphics graphics, int x, int y, int align) {
        int start = textId == 0 ? 0 : textOffsets[textId - 1] & 0xFFFF;
        int len;
        if ((len = (textOffsets[textId] & 0xFFFF) - start - 1) == 0) {
            return;
        }
        drawTextBytes(textData, start, len, graphics, x, y, align);
    }

    /**
     * Draws a Java string as one ISO-8859-1 byte per character, the same encoding getString
     * decodes with; an encoding error draws nothing.
     */
    private static void drawText(String text, Graphics graphics, int x, int y, int align) {
        try {
            byte[] bytes;
            drawTextBytes(bytes = text.getBytes("ISO-8859-1"), 0, bytes.length, graphics, x, y, align);
        } catch (Exception e) {
        }
    }

    /**
     * Makes two passes over the same bytes. The first measures each line into lineWidths and sets
     * textMaxWidth and textBlockHeight. The second positions the lines by the MIDP anchor bits in
     * align (0x20 bottom, 2 vertical centre, 8 right, 1 horizontal centre) and draws glyph by
     * glyph.
     */
    private static void drawTextBytes(byte[] data, int offset, int length, Graphics graphics, int x, int y, int align) {
        lineWidths[0] = 0;
        textMaxWidth = 0;
        int line = 0;
        for (int p = offset; p < offset + length; p++) {
            int code;
            // "$" followed by three digits encodes a character code
            if ((code = data[p] & 0xFF) == 36) {
                byte digit1 = data[++p];
                byte digit2 = data[++p];
                // The three digits are read as a decimal number: digits 0, 6 and 5 give code 65.
                code = 100 * (digit1 - 48) + 10 * (digit2 - 48) + (data[++p] - 48);
            }
            if (code == 10 && line < LINES) {
                // Each glyph adds its width plus charSpacing, so the spacing after a line's last
                // glyph is taken back here.
                lineWidths[line] -= charSpacing;
                if (lineWidths[line] > textMaxWidth) {
                    textMaxWidth = lineWidths[line];
                }
                lineWidths[++line] = 0;
                continue;
            }
            if (code == 0 || code == 1) {
                continue;
            }
            lineWidths[line] += glyphTable[code][2] + charSpacing;
        }
        lineWidths[line] -= charSpacing;
        if (lineWidths[line] > textMaxWidth) {
            textMaxWidth = lineWidths[line];
        }
        // Three lines of 12 px glyphs with lineGap 2 give 36 + 4 = 40.
        textBlockHeight = (line + 1) * glyphMaxHeight + line * lineGap;
        if (measureOnly) {
            measureOnly = false;
            return;
        }
        // Start y moves down by half the total line gap before the anchor offset is applied.
        int baseY = y + lineGap * line / 2;
        int lineIdx = 0;
        if ((align & 0x20) != 0) {
            baseY -= textBlockHeight;
        } else if ((align & 2) != 0) {
            baseY -= textBlockHeight >> 1;
        }
        int curX = x;
        boolean newLine = true;
        for (int p = offset; p < offset + length; p++) {
            int code;
            if ((code = data[p] & 0xFF) == 36) {
                byte digit1 = data[++p];
                byte digit2 = data[++p];
                code = 100 * (digit1 - 48) + 10 * (digit2 - 48) + (data[++p] - 48);
            }
            if (newLine) {
                curX = x;
                if ((align & 8) != 0) {
                    curX -= lineWidths[lineIdx];
                } else if ((align & 1) != 0) {
                    curX -= lineWidths[lineIdx] >> 1;
                }
                newLine = false;
            }
            if (code == 10 && lineIdx < LINES) {
                baseY += glyphMaxHeight + lineGap;
                ++lineIdx;
                newLine = true;
                continue;
            }
            // code 0 switches the font to the index in the next byte
            if (code == 0) {
                currentFont = data[++p] & 0xFF;
                continue;
            }
            // Codes 130 and 131 are drawn 2 px lower than the rest of the line.
            if (code == 130 || code == 131) {
                baseY += 2;
            }
            // A glyph is drawn only if its cell lies inside the current clip, with 1 px of slack
            // vertically; cells that cross the clip edge are skipped whole.
            if (trySetClip(curX, baseY, glyphTable[code][2], glyphTable[code][3])) {
                drawGlyph(graphics, fontImages[currentFont], glyphTable[code][0], glyphTable[code][1], glyphTable[code][2], glyphTable[code][3], curX, baseY);
            }
            if (code == 130 || code == 131) {
                baseY -= 2;
            }
            curX += glyphTable[code][2] + charSpacing;
            restoreClip();
        }
    }

    /**
     * Saves the current clip and narrows it to the glyph cell when the cell fits inside. It works
     * on screenGraphics, which callers also pass to drawGlyph, so restoreClip also undoes
     * drawGlyph's clip.
     */
    private static boolean trySetClip(int x, int y, int w, int h) {
        savedClipX = screenGraphics.getClipX();
        savedClipY = screenGraphics.getClipY();
        savedClipWidth = screenGraphics.getClipWidth();
        savedClipHeight = screenGraphics.getClipHeight();
        if (savedClipX + savedClipWidth >= x + w && x >= savedClipX && y >= savedClipY - 1 && savedClipY + savedClipHeight + 1 >= y + h) {
            screenGraphics.setClip(x, y, w, h);
            return true;
        }
        return false;
    }

    private static void restoreClip() {
        screenGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Clips to the destination cell and draws the whole font image shifted so the glyph's source
     * cell lands there; anchor 20 is TOP|LEFT.
     */
    private static void drawGlyph(Graphics graphics, Image image, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        graphics.setClip(dstX, dstY, w, h);
        graphics.drawImage(image, dstX - srcX, dstY - srcY, 20);
    }

    /**
     * Installs the string data once: null data throws IllegalArgumentException, and if data is
     * already set it is kept and false is returned. With a table, the first two bytes are a
     * little-endian count and each following pair a little-endian end offset; without one, the
     * offsets come from scanning for terminators.
     */
    private static boolean setTextData(byte[] data, byte[] table) {
        if (data == null) {
            throw new IllegalArgumentException();
        }
        if (textData != null) {
            return false;
        }
        textData = data;
        if (table != null) {
            textOffsets = new short[table[0] & 0xFF | (table[1] & 0xFF) << 8];
            for (int k = 0; k < textOffsets.length; k++) {
                textOffsets[k] = (short) ((table[k * 2 + 2] & 0xFF) + ((table[k * 2 + 3] & 0xFF) << 8));
            }
        } else {
            buildTextOffsets();
        }
        return true;
    }

    /**
     * Makes two passes over the zero terminators: count them, then record the index after each.
     * The bytes "Hi", 0, "Yo", 0 give offsets {3, 6}, so string 1 starts at 3 and is 2 bytes long.
     * Offsets are shorts read back with & 0xFFFF, which allows up to 65535.
     */
    private static void buildTextOffsets() {
        int count = 0;
        for (int k = 0; k < textData.length; k++) {
            if (textData[k] == 0) {
                ++count;
            }
        }
        textOffsets = new short[count];
        int idx = 0;
        for (int k = 0; k < textData.length; k++) {
            if (textData[k] == 0) {
                textOffsets[idx++] = (short) (k + 1);
            }
        }
    }

    /**
     * Returns an empty string when no strings are loaded, the index is out of range or the string
     * is empty; otherwise decodes the bytes as ISO-8859-1.
     */
    private static String getString(int index) {
        if (textData == null || index < 0 || index >= textOffsets.length) {
            return "";
        }
        int start = index == 0 ? 0 : textOffsets[index - 1] & 0xFFFF;
        int len;
        if ((len = (textOffsets[index] & 0xFFFF) - start - 1) == 0) {
            return "";
        }
        String s;
        try {
            s = new String(textData, start, len, "ISO-8859-1");
        } catch (Exception e) {
            s = "ZOMG DUCKS";
        }
        return s;
    }

    /**
     * A packed file holds a 2-byte little-endian entry count, that many 4-byte little-endian
     * offsets relative to the data that follows, then the data. Entry i spans offsets i to i+1, so
     * the last offset only marks the end. With withData, every entry is read in order and
     * zero-size entries stay null; any failure returns false, and the previous file is already
     * cleared.
     */
    private static boolean loadResourceFile(String path, boolean withData) {
        clearResources();
        resourcePath = path;
        try {
            System.gc();
            DataInputStream resourceAsStream = new DataInputStream("a".getClass().getResourceAsStream(path));
            System.gc();
            resourceCount = resourceAsStream.read() & 0xFF;
            resourceCount += (resourceAsStream.read() & 0xFF) << 8;
            resourceOffsets = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = resourceAsStream.read() & 0xFF;
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 8;
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 16;
                resourceOffsets[i] += (resourceAsStream.read() & 0xFF) << 24;
            }
            if (withData) {
                resourceData = new byte[resourceCount][];
                for (int i = 0; i < resourceCount - 1; i++) {
                    int size;
                    if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
                        resourceData[i] = new byte[size];
                        resourceAsStream.readFully(resourceData[i]);
                    }
                }
            }
            resourceAsStream.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void clearResources() {
        resourcePath = null;
        resourceOffsets = null;
        resourceData = null;
        resourceCount = 0;
        System.gc();
    }

    /**
     * Returns entry index of the open file: the held bytes, shared or a fresh copy when copy is
     * true. Without held data, it reopens the file and skips the header and the entry's offset;
     * with 3 entries and offset 100 that is 2 + 12 + 100 = 114 bytes. Out-of-range or empty
     * entries, and read failures, give null.
     */
    private static byte[] loadResource(int index, boolean copy) {
        if (index < 0 || index >= resourceCount - 1) {
            return null;
        }
        int size;
        if ((size = resourceOffsets[index + 1] - resourceOffsets[index]) == 0) {
            return null;
        }
        if (resourceData != null) {
            if (copy) {
                byte[] bs = new byte[size];
                System.arraycopy(resourceData[index], 0, bs, 0, size);
                return bs;
            }
            return resourceData[index];
        }
        byte[] bs = null;
        try {
            InputStream resourceAsStream;
            (resourceAsStream = "a".getClass().getResourceAsStream(resourcePath)).skip(2 + 4 * resourceCount + resourceOffsets[index]);
            bs = new byte[size];
            new DataInputStream(resourceAsStream).readFully(bs);
            resourceAsStream.close();
        } catch (Exception e) {
        }
        System.gc();
        return bs;
    }

    /**
     * Little-endian 32-bit int at readPos, advancing it by 4; exceptions are swallowed.
     */
    private static int readInt(byte[] data) {
        int value = 0;
        try {
            value = (value = (value = (value = data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8)) + ((data[readPos++] & 0xFF) << 16)) + ((data[readPos++] & 0xFF) << 24);
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * Unsigned little-endian 16-bit value: bytes 0x34 and 0x12 give 0x1234.
     */
    private static int readShort(byte[] data) {
        return (data[readPos++] & 0xFF) + ((data[readPos++] & 0xFF) << 8);
    }

    private static char readChar(byte[] data) {
        return (char) (data[readPos++] & 0xFF);
    }

    /**
     * A 2-byte length followed by that many image bytes, decoded straight from the array.
     */
    private static Image readImage(byte[] data) {
        int len = readShort(data);
        Image image = Image.createImage(data, readPos, len);
        readPos += len;
        return image;
    }

    /**
     * Decodes a held entry, so the file must have been opened with its data.
     */
    private static Image loadSprite(int index) {
        return Image.createImage(resourceData[index], 0, resourceData[index].length);
    }

    /**
     * Runs on the event thread and ORs under the same class lock that readKeys holds, so no press
     * is lost between readKeys' read and its clear.
     */
    public final void keyPressed(int keyCode) {
        synchronized (JukeboxCanvas.class) {
            keysPending |= keyToMask(keyCode);
        }
    }

    /**
     * Repeats and releases are ignored, so holding a key counts as a single press.
     */
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
    }

    /**
     * Maps the negative key codes -1 to -7 and KEY_NUM0 to KEY_NUM9 to single bits; the BUTTON
     * masks combine these bits.
     */
    private static int keyToMask(int keyCode) {
        int mask;
        switch (keyCode) {
            case -6:
                mask = 32;
                break;
            case -7:
                mask = 64;
                break;
            case -4:
                mask = 2;
                break;
            case -3:
                mask = 1;
                break;
            case -5:
                mask = 16;
                break;
            case -2:
                mask = 8;
                break;
            case -1:
                mask = 4;
                break;
            case KEY_NUM1:
                mask = 128;
                break;
            case KEY_NUM2:
                mask = 256;
                break;
            case KEY_NUM3:
                mask = 512;
                break;
            case KEY_NUM4:
                mask = 1024;
                break;
            case KEY_NUM5:
                mask = 2048;
                break;
            case KEY_NUM6:
                mask = 4096;
                break;
            case KEY_NUM7:
                mask = 8192;
                break;
            case KEY_NUM8:
                mask = 16384;
                break;
            case KEY_NUM9:
                mask = 32768;
                break;
            case KEY_NUM0:
                mask = 65536;
                break;
            default:
                mask = 0;
                break;
        }
        return mask;
    }

    /**
     * A static synchronized method locks JukeboxCanvas.class. It takes the presses made since the
     * last frame, and keysTriggered keeps those not in the previous frame's set.
     */
    private static synchronized void readKeys() {
        keysPressed = keysPending;
        keysPending = 0;
        keysTriggered = keysPressed & ~keysPrevious;
        keysPrevious = keysPressed;
    }

    public static int getCredits() {
        return getCreditsAt(selectedSlot);
    }

    private static int getCreditsAt(int slot) {
        return credits[slot];
    }

    /**
     * Spends one credit of the selected slot and stores the array.
     */
    public static void saveSelectedCredits() {
        saveRecord(selectedSlot);
    }

    /**
     * Slots 5 and up are ignored. The count drops by one only while above 0, so 3 becomes 2 and 0
     * stays 0, and the whole array is written back as record 1; exceptions are swallowed.
     */
    private static void saveRecord(int slot) {
        if (slot >= 5) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("JB_RMS", true);
            if (credits[slot] > 0) {
                --credits[slot];
            }
            store.setRecord(1, credits, 0, credits.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * On first run, the store is created with every slot at 5; after that, the array is replaced
     * by record 1, whatever its length. Exceptions leave the array as it stood.
     */
    private static void loadRecords() {
        try {
            RecordStore store;
            if ((store = RecordStore.openRecordStore("JB_RMS", true)).getNumRecords() < 1) {
                for (int i = 0; i < 5; i++) {
                    credits[i] = 5;
                }
                store.addRecord(credits, 0, credits.length);
            } else {
                credits = store.getRecord(1);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
