/*
 * Runs a fixed 128×160 MIDP canvas as a screen state machine. A dedicated thread ticks about every
 * 83 ms: it latches keys and repaints, and paint draws the screen chosen by screenId into an
 * off-screen image before copying it to the display. Each screen handler advances its own
 * stepIndex, loads or releases resource groups, draws table-driven scenes, and calls handleInput,
 * which moves the cursor and pushes or pops (screenId, stepIndex, cursorIndex) triples on
 * screenStack. Resource files share one indexed format and are read through the shared
 * resourceData and readOffset state, one file at a time. Text comes from a bitmap font sheet and a
 * glyph table, values persist in two record-store records, and ending the loop or raising a
 * pending URL flag leads to destroyApp.
 */
package jukebox;

import BBRK.FifthSongLoader;
import BRBO.AppHost;
import MDPL.AppHolder;
import MMN.ThirdSongLoader;
import PSOL.FourthSongLoader;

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
 * Canvas that is also the Runnable for its own loop thread; almost all state is static, so
 * painting, input and loading code share fields rather than instance data.
 */
public final class GameCanvas2 extends Canvas
  implements Runnable
{
  static int sideMargin;
  static int bottomMargin;
  static int lineHeight;
  static int cellSize;
  static int itemGap;
  static int leftPad;
  static int listTop;
  static int rightPad;
  static int menuHeight;
  static int selectWidth;
  static int fontIndex;
  static int optionTop;
  static int optionWidth;
  static int optionFont;
  static int contentWidth;
  static int itemHeight;
  static int iconSlotWidth;
  static int textGap;
  static int rowStep;
  static int headerTop;
  static int lineSpacing;
  static int optionRowHeight;
  public static int cursorStyle;
  public static int textColor;
  public static int backgroundColor;
  public static int borderColor;
  public static int cursorColor;
  public static int titleColor;
  public static int barColor;
  public static int highlightColor;
  public static int keyColor;
  public static int paletteColor;
  public static int backdropColor;
  public static GameLogic logic;
  public static Thread loopThread;
  public static Graphics activeGraphics;
  public static int frameCounter;
  /**
   * Selects the handler that paint runs each frame; the values 15 and 16 make showCanvas and
   * pauseCanvas return without acting.
   */
  public static int screenId;
  /**
   * Sub-state of the current screen: a load or wait step on the sequenced screens, the page 0..5
   * on screen 5 (-1 while a cross-fade runs); it is saved with the screen on screenStack.
   */
  public static int stepIndex;
  public static boolean paused;
  public static boolean exitRequested;
  public static long frameStartTime;
  public static long stateTimer;
  public static long lastTickTime;
  public static long frameDelta;
  public static Image backBuffer;
  public static Graphics backBufferGraphics;
  /**
   * pendingKeys collects bits from keyPressed between ticks; heldKeys is what was latched at the
   * start of the tick, and pressedKeys keeps only the bits that were not also latched on the
   * previous tick (prevKeys).
   */
  public static int heldKeys;
  public static int prevKeys;
  public static int pendingKeys;
  public static int pressedKeys;
  public static Image[] spriteImages;
  public static boolean soundEnabled;
  /**
   * Row under the cursor on menus, but reused as the picture-load counter on screen 3 and as the
   * ±1 cross-fade direction on screen 5.
   */
  public static int cursorIndex;
  public static boolean blinkOn;
  public static boolean needsRedraw;
  /**
   * Five one-byte entries stored as record 1; set to 5 each on first run and decremented by
   * writeRecord.
   */
  public static byte[] recordData;
  /**
   * -1 until a row is confirmed on screen 1 or 8; selects the /str string entry 2 + savedIndex and
   * is stored as the first byte of record 2.
   */
  public static byte savedIndex;
  public static byte[] itemFlags;
  public static int languageIndex;
  public static Player[] players;
  /**
   * Each row lists the text ids of one overlay menu, and its last element is backIndex, the first
   * row the cursor can reach. E.g. {20, 21, 22, 1} has three rows and the cursor cycles over rows
   * 1 and 2 only, so text 20 stays a fixed first line.
   */
  public static final int[][] menuLayouts;
  public static boolean pendingPlatformRequest;
  public static boolean pendingExit;
  /**
   * Screen 4 scroll state: [0] text offset, [1] offset limit, [2] pause frames left, [3..7]
   * measured label widths of the five rows.
   */
  public static int[] animState;
  /**
   * Cross-fade bookkeeping: [0] direction, [2] the page being left, [3] the page being entered.
   */
  public static int[] transitionState;
  /**
   * Two full-screen ARGB snapshots, [0] the old page and [1] the new one, whose alpha bytes are
   * rewritten each fade frame.
   */
  public static int[][] transitionFrames;
  public static int fadeLevel;
  static int itemCount;
  static int selectedItem;
  static int backIndex;
  static final int[] mainMenuIds;
  static final int[] visibleMenuIds;
  static String versionLabel;
  static int[][] sceneTable;
  static int[][] spriteTable;
  static int[][] textTable;
  static int[][] barTable;
  static int[][] sliderTable;
  static int[][] panelTable;
  static int[][] buttonTable;
  static int scrollDirection;
  static int scrollOffset;
  static String platformUrl;
  public static AppHost primaryLoader;
  public static AppHolder secondaryLoader;
  public static ThirdSongLoader thirdLoader;
  public static FourthSongLoader fourthLoader;
  public static FifthSongLoader fifthLoader;
  /**
   * Saved (screenId, stepIndex, cursorIndex) rows, 20 deep; stackTop -1 means empty, and popScreen
   * never restores entry 0.
   */
  static int[][] screenStack;
  static int stackTop;
  
  /**
   * Indexed by character code: [0] and [1] are the glyph's x and y in the font sheet, [2] its
   * width, [3] its height.
   */
  private static char[][] glyphTable;
  
  /**
   * Tallest glyph loaded so far; used as the line height and never lowered.
   */
  private static int maxCharHeight;
  
  /**
   * [0] is the font sheet as decoded, [1] the same sheet with keyColor recolored to paletteColor;
   * a 0 byte in a string selects between them.
   */
  private static Image[] textImages;
  
  static byte[] textData;
  
  /**
   * Entry k is the position just after the k-th zero byte of textData, so string id k starts at
   * glyphOffsets[k-1] (0 for id 0) and ends before its terminator. E.g. text "AB\0C\0" gives {3,
   * 5}, and id 1 starts at 3 with length 5 - 3 - 1 = 1.
   */
  static short[] glyphOffsets;
  static int pageIndex;
  /**
   * Pixel widths of up to 30 laid-out lines; entry 0 also serves as the running line width in
   * drawWrappedText.
   */
  static int[] lineWidths;
  static int textBlockHeight;
  static int textMaxWidth;
  static int charSpacing;
  static int lineGap;
  /**
   * When true, the next layoutText call only measures, setting textMaxWidth and lineCount, and
   * then clears the flag.
   */
  static boolean measuringOnly;
  static int lineCount;
  static int savedClipX;
  static int savedClipY;
  static int savedClipWidth;
  static int savedClipHeight;
  static String resourceFile;
  static int resourceCount;
  /**
   * Header offsets of the open resource file; entry i has size offsets[i+1] - offsets[i], so the
   * last offset only marks where data ends.
   */
  static int[] resourceOffsets;
  static byte[][] resourceData;
  /**
   * Read position for readInt, readShort, readChar and readImage in whatever array they are given;
   * parsers reset it before starting.
   */
  static int readOffset;
  
  /**
   * Records are read before the loop thread starts, so savedIndex and recordData are set before
   * the first string load uses them.
   */
  public GameCanvas2() {
    logic = new GameLogic();
    loadRecords();
    startGame();
  }
  
  public final void startGame() {
    loopThread = new Thread(this);
    loopThread.start();
    logic.start();
  }
  
  /**
   * Brings the canvas back in full-screen mode and forces a full redraw; does nothing once
   * screenId is 15 or 16.
   */
  public final void showCanvas() {
    if (screenId == 15 || screenId == 16)
      return; 
    Display.getDisplay(CMIDlet.midlet).setCurrent(this);
    super.setFullScreenMode(true);
    paused = false;
    needsRedraw = true;
  }
  
  public final void pauseCanvas() {
    if (screenId == 15 || screenId == 16)
      return; 
    hideNotify();
    paused = true;
    needsRedraw = true;
  }
  
  /**
   * Acts once per pause, guarded by paused: screens that take input get an overlay menu pushed so
   * play resumes on a menu, and keys are cleared so presses made while hidden are not acted on.
   */
  public final void hideNotify() {
    if (paused)
      return; 
    switch (screenId) {
      case 4:
        pushScreen(6, 0, 0);
        break;
      case 5:
      case 10:
        // During a cross-fade stepIndex is -1 rather than a page number, and no menu is pushed
        // then.
        if (stepIndex != -1)
          pushScreen(7, stepIndex, 0);
        break;
      case 6:
      case 7:
        // A menu is already on top, so only its cursor is reset.
        cursorIndex = 0;
        break;
      case 12:
        pushScreen(13, 0, 2);
        break;
      case 13:
        cursorIndex = 2;
        break;
      default:
        break;
    } 
    paused = true;
    clearKeyState();
  }
  
  /**
   * Zeroing lastTickTime makes the next tick measure a delta of 0 instead of the whole time spent
   * hidden.
   */
  public final void showNotify() {
    paused = false;
    if (activeGraphics != null)
      activeGraphics.setClip(0, 0, 128, 160); 
    clearKeyState();
    lastTickTime = 0L;
  }
  
  /**
   * Screen -1 is turned into 0 here, so the loop begins on screen 0 unless another screen was set
   * before the thread ran. If the image cannot be created, backBuffer stays null and paint skips
   * its final copy.
   */
  private static void initBackBuffer() {
    if (screenId == -1)
      screenId = 0; 
    try {
      backBuffer = Image.createImage(128, 160);
      backBufferGraphics = backBuffer.getGraphics();
    } catch (Exception exception) {}
    stepIndex = 0;
    cursorIndex = 0;
  }
  
  /**
   * Per tick: measure frameDelta, latch keys, paint synchronously through repaint and
   * serviceRepaints, act on the URL flags, then sleep to hold about 83 ms per tick.
   */
  public final void run() {
    initBackBuffer();
    while (!exitRequested) {
      long tickStart = System.currentTimeMillis();
      if (lastTickTime == 0L)
        lastTickTime = tickStart; 
      frameDelta = tickStart - lastTickTime;
      // A clock that went backwards or a gap over 700 ms counts as a plain 100 ms step, so screen
      // timers do not jump.
      if (frameDelta < 0L || frameDelta > 700L)
        frameDelta = 100L; 
      lastTickTime = tickStart;
      // While paused the loop keeps turning but skips input, painting and sleeping.
      if (paused)
        continue; 
      frameStartTime = System.currentTimeMillis();
      updateKeyState();
      repaint();
      serviceRepaints();
      if (pendingPlatformRequest) {
        launchPlatformRequest();
        pendingPlatformRequest = false;
      } 
      if (pendingExit) {
        openUrl(null);
        pendingExit = false;
      } 
      try {
        // Sleep covers the rest of an 83 ms tick, kept within 10..200 ms; e.g. 30 ms of work
        // sleeps 53 ms, and 80 ms of work still sleeps 10 ms.
        long sleep = 83L - (System.currentTimeMillis() - frameStartTime);
        if (sleep > 200L)
          sleep = 200L; 
        if (sleep < 10L)
          sleep = 10L; 
        Thread.sleep(sleep);
      } catch (Exception exception) {}
    } 
    // Shutdown order: stop the logic, act on any URL flag raised on the last tick, drop the large
    // buffers, then destroy the MIDlet.
    lastTickTime = 0L;
    GameLogic.stop(true);
    if (pendingPlatformRequest) {
      launchPlatformRequest();
      pendingPlatformRequest = false;
    } 
    if (pendingExit) {
      openUrl(null);
      pendingExit = false;
    } 
    animState = null;
    backBuffer = null;
    backBufferGraphics = null;
    System.gc();
    CMIDlet.midlet.destroyApp(true);
  }
  
  /**
   * Every handler draws through activeGraphics, which points at the back buffer when one exists;
   * the finished buffer reaches the screen in one drawImage at the end.
   */
  public final void paint(Graphics graphics) {
    if (backBufferGraphics != null)
      activeGraphics = backBufferGraphics; 
    frameCounter++;
    // frameCounter * 83 runs through a 1400-unit cycle and blinkOn is true in its upper half;
    // frames 1..8 are off and 9..16 on (frame 9 gives 747), then the cycle repeats.
    blinkOn = (frameCounter * 83 % 1400 > 700);
    switch (screenId) {
      case -1:
        updateSplash();
        break;
      case 0:
        updateTitleScreen();
        break;
      case 1:
        drawMainMenu();
        break;
      case 2:
        showMainMenu();
        break;
      case 3:
        updateLoadingScreen();
        break;
      case 4:
        updateScoreScreen();
        break;
      case 5:
        updateFadeTransition();
        break;
      case 6:
        drawSelectMenu(0);
        break;
      case 7:
        drawSelectMenu(1);
        break;
      case 8:
        drawSubMenu();
        break;
      case 9:
        drawVersionScreen();
        break;
      case 10:
        drawOptionsList(true);
        break;
      case 11:
        updateBootSequence();
        break;
      case 12:
        drawStatusScreen();
        break;
      case 13:
        drawSelectMenu(2);
        break;
      case 14:
        loadSpriteImages();
        break;
      default:
        break;
    } 
    if (backBuffer != null)
      graphics.drawImage(backBuffer, 0, 0, 0); 
  }
  
  private static boolean timeReached(long now, long target) {
    if (now >= target)
      return true; 
    return false;
  }
  
  /**
   * Step 0 loads the layout tables and sprite slots 21..33, step 1 shows sprite 27 centred on
   * backdropColor until 3000 ms of frameDelta have accumulated, and step 2 switches to screen 0;
   * the layout must come first because backdropColor is read from it.
   */
  private static void updateSplash() {
    switch (stepIndex) {
      case 0:
        loadOrUnloadResources(7, true);
        loadOrUnloadResources(3, true);
        stateTimer = 0L;
        stepIndex++;
        break;
      case 1:
        activeGraphics.setColor(backdropColor);
        activeGraphics.fillRect(0, 0, 128, 160);
        activeGraphics.drawImage(getSpriteImage(27), 64, 80, 3);
        stateTimer += frameDelta;
        if (timeReached(stateTimer, 3000L))
          stepIndex++; 
        break;
      case 2:
        stepIndex = 0;
        screenId = 0;
        break;
      default:
        break;
    } 
  }
  
  /**
   * Loads one resource group per step while showing sprite 26 on black, then waits until 3000 ms
   * have passed since step 0 before switching to screen 2. The timer runs through the load steps
   * too, so slow loads shorten the final wait.
   */
  private static void updateTitleScreen() {
    // Step 0 draws nothing because sprite 26 is only loaded during that step.
    if (stepIndex > 0) {
      stateTimer += frameDelta;
      activeGraphics.setColor(0);
      activeGraphics.fillRect(0, 0, 128, 160);
      activeGraphics.drawImage(getSpriteImage(26), 64, 80, 3);
    } 
    switch (stepIndex) {
      case 0:
        loadOrUnloadResources(7, true);
        loadOrUnloadResources(3, true);
        stateTimer = 0L;
        stepIndex++;
        break;
      case 1:
        loadOrUnloadResources(5, true);
        stepIndex++;
        break;
      case 2:
        loadOrUnloadResources(1, true);
        stepIndex++;
        break;
      case 3:
        stepIndex++;
        break;
      case 4:
        loadOrUnloadResources(2, true);
        stepIndex++;
        break;
      case 5:
        if (!timeReached(stateTimer, 3000L))
          return; 
        stepIndex++;
        break;
      case 6:
        stepIndex = 0;
        screenId = 2;
        break;
      default:
        break;
    } 
  }
  
  private static void showMainMenu() {
    drawScene(0, 31, -1, 0, 0);
    handleInput();
  }
  
  /**
   * Loads the 15 pictures one per frame with cursorIndex (0 from pushScreen) as the counter while
   * scene 1's bar shows cursorIndex out of 15. The call returns true only on the frame after
   * picture 14, so this takes 16 frames; then slot 20 is released, group 4 resets the logic and
   * screen 4 is pushed.
   */
  private static void updateLoadingScreen() {
    if (!loadOrUnloadResources(6, true)) {
      drawScene(1, 31, -1, cursorIndex, 15);
      return;
    } 
    loadOrUnloadResources(5, false);
    loadOrUnloadResources(4, true);
    pushScreen(4, 0, 0);
  }
  
  /**
   * Step 0 measures the five row labels (text ids 44, 46, ..., 52) without drawing them; step 1,
   * rerun whenever the cursor moves, sets the scroll limit to how far the selected label is wider
   * than the textGap window.
   */
  private static void updateScoreScreen() {
    if (stepIndex == 0) {
      animState = new int[8];
      for (int menu = 0; menu < 5; menu++) {
        measuringOnly = true;
        setFontIndex(0);
        drawTextId(44 + (menu << 1), activeGraphics, 128, 160, 0);
        animState[3 + menu] = textMaxWidth;
      } 
      stepIndex++;
    } 
    if (stepIndex == 1) {
      animState[1] = animState[3 + cursorIndex] - textGap;
      animState[0] = 0;
      animState[2] = 12;
      stepIndex++;
    } 
    drawItemList(true);
    // animState: [0] text scroll, [1] scroll limit, [2] pause frames
    if (animState[2] > 0) {
      // Counting down a pause; if it ends with the text scrolled, the offset jumps back to 0 and a
      // fresh 12-frame pause starts.
      animState[2] = animState[2] - 1;
      if (animState[2] == 0 && animState[0] != 0) {
        animState[2] = 12;
        animState[0] = 0;
      } 
    } else if (animState[0] >= animState[1]) {
      // At the limit the text holds for 12 frames. A label that fits has a limit of 0 or less, so
      // it sits at offset 0 and never scrolls.
      animState[2] = 12;
    } else {
      // One pixel per frame; e.g. a label 10 px too wide reaches its limit after 10 frames.
      animState[0] = animState[0] + 1;
    } 
    needsRedraw = false;
    handleInput();
  }
  
  /**
   * controlState true means the list owns input and shows the cursor frame and scrolling; with
   * false, used under an overlay menu, it draws only on a full redraw.
   */
  private static void drawItemList(boolean controlState) {
    if (!controlState && !needsRedraw)
      return; 
    if (needsRedraw) {
      activeGraphics.setClip(0, 0, 128, 160);
      drawScene(2, 31, -1, 0, 0);
    } 
    for (int menu = 0; menu < 5; menu++) {
      int itemX = (128 - contentWidth) / 2;
      int itemY = listTop + menu * (itemHeight + itemGap);
      int itemWidth = contentWidth;
      int rowHeight = itemHeight;
      int scrollOffset = 0;
      // Apart from a full redraw, only the selected row and its two neighbours (with wrap) are
      // repainted, since one cursor step only moves the frame among them; e.g. cursor 0 repaints
      // rows 0, 4 and 1.
      boolean drawContent = (needsRedraw || cursorIndex == menu || ((cursorIndex - 1 < 0) ? 4 : (cursorIndex - 1)) == menu || (cursorIndex + 1) % 5 == menu);
      // The clip leaves 3 px around the row so the cursor frame, drawn up to 3 px outside it, is
      // included.
      activeGraphics.setClip(itemX - 3, itemY - 3, itemWidth + 6, rowHeight + 6);
      if (drawContent)
        drawScene(2, 1, -1, 0, 0); 
      activeGraphics.setColor(textColor);
      if (cursorIndex == menu && controlState) {
        scrollOffset = 0 - animState[0];
        // Style 0 draws a single frame; any other style draws two rectangles offset by one pixel,
        // a two-pixel frame with notched corners.
        if (cursorStyle == 0) {
          activeGraphics.drawRect(itemX - 2, itemY - 2, itemWidth + 3, rowHeight + 3);
        } else {
          activeGraphics.drawRect(itemX - 3, itemY - 2, itemWidth + 5, rowHeight + 3);
          activeGraphics.drawRect(itemX - 2, itemY - 3, itemWidth + 3, rowHeight + 5);
        } 
      } 
      if (drawContent) {
        activeGraphics.setClip(itemX - 1, itemY - 1, itemWidth + 2, rowHeight + 2);
        // The icon is centred within an iconSlotWidth by itemHeight cell at the row's left.
        activeGraphics.drawImage(getSpriteImage(menu), itemX + (iconSlotWidth - getSpriteImage(menu).getWidth()) / 2, itemY + (itemHeight - getSpriteImage(menu).getHeight()) / 2, 0);
        int textX = itemX + iconSlotWidth + rightPad;
        // Text is clipped to a window leftPad + 1 wide after the icon, and scrollOffset moves the
        // string left inside it.
        activeGraphics.setClip(textX, itemY, leftPad + 1, rowHeight + 1);
        setFontIndex(0);
        drawTextId(44 + (menu << 1), activeGraphics, textX + scrollOffset, itemY + (itemHeight - maxCharHeight) / 2, 0);
      } 
    } 
  }
  
  private static void resetStep() {
    stepIndex = 0;
  }
  
  /**
   * Sets the alpha byte of every non-transparent pixel in one snapshot to alpha and keeps its RGB;
   * since the value is set rather than scaled, each frame's alpha is absolute.
   */
  private static void applyFrameAlpha(int frameIndex, int alpha) {
    if (transitionFrames[frameIndex] == null)
      return; 
    for (int i = 0; i < transitionFrames[frameIndex].length; i++) {
      int color = transitionFrames[frameIndex][i] & 0xFFFFFF;
      int alphaBits = transitionFrames[frameIndex][i] & 0xFF000000;
      if (alphaBits != 0)
        transitionFrames[frameIndex][i] = color + (alpha << 24); 
    } 
  }
  
  /**
   * Screen 5 pages through six pages. handleInput changes stepIndex and leaves a ±1 direction in
   * cursorIndex, which starts a cross-fade here; during the fade stepIndex is -1 and the target is
   * parked in cursorIndex, and once fadeLevel reaches 255 the page number is restored and the
   * snapshots dropped.
   */
  private static void updateFadeTransition() {
    if (stepIndex == -1) {
      // On a forward move cursorIndex holds the old page, so adding 1 modulo 6 gives the new one
      // (old 5 gives 0); on a backward move it already holds the new page.
      if (fadeLevel == 255) {
        stepIndex = cursorIndex;
        if (transitionState[0] > 0) {
          stepIndex++;
          stepIndex %= 6;
        } 
        cursorIndex = 0;
        transitionState = null;
        transitionFrames = null;
        return;
      } 
      activeGraphics.setClip(0, 0, 128, 160);
      // The old page fades out as the new one fades in; fadeLevel starts at 17 and rises 17 per
      // frame, so frames use 17, 34, ..., 238 and the following frame ends the fade.
      applyFrameAlpha(0, 255 - fadeLevel);
      applyFrameAlpha(1, fadeLevel);
      fadeLevel += 17;
      if (fadeLevel > 255)
        fadeLevel = 255; 
      for (int i = 0; i < transitionFrames.length; i++) {
        if (transitionFrames[i] != null)
          activeGraphics.drawRGB(transitionFrames[i], 0, backBuffer.getWidth(), 0, 0, backBuffer.getWidth(), backBuffer.getHeight(), true); 
      } 
    } else {
      if (cursorIndex != 0) {
        // [3] is the page being entered and [2] the one being left: forward from 5 gives [3] = 0
        // and [2] = (0 - 1 + 6) % 6 = 5, backward from 5 gives [3] = 4 and [2] = (4 + 1) % 6 = 5.
        transitionState = new int[4];
        transitionState[0] = cursorIndex;
        transitionState[1] = transitionState[1] - 8;
        cursorIndex = stepIndex;
        if (transitionState[0] > 0) {
          transitionState[3] = cursorIndex;
          cursorIndex--;
          cursorIndex = (cursorIndex + 5 + 1) % 6;
          transitionState[2] = cursorIndex;
        } else {
          transitionState[3] = cursorIndex;
          transitionState[2] = (cursorIndex + 1) % 6;
        } 
        if (backBuffer != null) {
          activeGraphics.setClip(0, 0, 128, 160);
          fadeLevel = 17;
          transitionFrames = new int[2][];
          // Each page is rendered with background, sprites and text (mask 7) and read back with
          // getRGB; page 5 uses scene 4, the others scene 3 with the page as color mode. The new
          // page is captured first, so the old page is what remains in the buffer.
          for (int i = 1; i >= 0; i--) {
            transitionFrames[i] = new int[backBuffer.getWidth() * backBuffer.getHeight()];
            if (transitionFrames[i] != null) {
              if (transitionState[2 + i] < 5) {
                drawScene(3, 7, transitionState[2 + i], 0, 0);
              } else {
                drawScene(4, 7, 0, 0, 0);
              } 
              backBuffer.getRGB(transitionFrames[i], 0, backBuffer.getWidth(), 0, 0, backBuffer.getWidth(), backBuffer.getHeight());
            } 
          } 
        } else {
          // Without a back buffer there is nothing to blend, so the next frame ends the fade at
          // once.
          fadeLevel = 255;
        } 
        stepIndex = -1;
      } else {
        // No move pending: draw the page with all layers and read input.
        drawPage(true);
        handleInput();
      } 
    } 
  }
  
  /**
   * Mask 15 leaves out the 0x10 layer (bar, slider, blinking panel) when a menu covers the page.
   */
  private static void drawPage(boolean controlState) {
    int mask = 31;
    if (!controlState)
      mask = 15; 
    if (stepIndex < 5) {
      drawScene(3, mask, stepIndex, 0, 0);
    } else {
      drawScene(4, mask, -1, 0, 0);
    } 
  }

  /**
   * Redraws the screen underneath without its cursor, then the menu box. The entry at stackTop is
   * the screen that opened the menu; if that was menu 6 or 7 itself, the entry below it is used
   * instead.
   */
  private static void drawSelectMenu(int menu) {
    itemCount = menuLayouts[menu].length - 1;
    int step = 0;
    if (screenStack[stackTop - 0][0] == 6 || screenStack[stackTop - 0][0] == 7)
      step++; 
    backIndex = menuLayouts[menu][itemCount];
    if (screenStack[stackTop - step][0] == 4) {
      drawItemList(false);
    } else if (screenStack[stackTop - step][0] == 5) {
      drawPage(false);
    } else if (screenStack[stackTop - step][0] == 10) {
      drawOptionsList(false);
    } else if (screenStack[stackTop - step][0] == 12) {
      drawHeader();
    } 
    activeGraphics.setClip(0, 0, 128, 160);
    activeGraphics.setColor(backgroundColor);
    activeGraphics.fillRect(0, (160 - menuHeight) / 2, 128, menuHeight);
    activeGraphics.setColor(borderColor);
    activeGraphics.drawRect(0, (160 - menuHeight) / 2, 127, menuHeight);
    // Rows are centred vertically; e.g. 3 rows with rowStep 20 start at (160 - 60) / 2 = 50.
    int startY = (160 - itemCount * rowStep) / 2;
    for (int row = 0; row < itemCount; row++) {
      if (cursorIndex == row) {
        activeGraphics.setColor(cursorColor);
        activeGraphics.fillRect((128 - selectWidth) / 2, startY + row * rowStep, selectWidth, rowStep);
      } 
      setFontIndex(fontIndex);
      drawTextId(menuLayouts[menu][row], activeGraphics, 64, startY + row * rowStep, 17);
    } 
    // The selected row's text id is kept so handleInput can dispatch on it.
    selectedItem = menuLayouts[menu][cursorIndex];
    needsRedraw = false;
    handleInput();
  }

  /**
   * Draws each visibleMenuIds entry as a row of mainMenuIds text, with text 29 at the bottom left,
   * and keeps the selected row's text id in selectedItem.
   */
  private static void drawMainMenu() {
    itemCount = visibleMenuIds.length;
    activeGraphics.setColor(backgroundColor);
    activeGraphics.fillRect(0, 0, 128, 160);
    int startY = (160 - itemCount * rowStep) / 2;
    for (int row = 0; row < itemCount; row++) {
      if (cursorIndex == row) {
        activeGraphics.setColor(cursorColor);
        activeGraphics.fillRect((128 - selectWidth) / 2, startY + row * rowStep, selectWidth, rowStep);
      } 
      setFontIndex(fontIndex);
      drawTextId(mainMenuIds[visibleMenuIds[row]], activeGraphics, 64, startY + row * rowStep, 17);
    } 
    drawTextId(29, activeGraphics, 2, 160 - bottomMargin, 36);
    selectedItem = mainMenuIds[visibleMenuIds[cursorIndex]];
    needsRedraw = false;
    handleInput();
  }

  /**
   * Same drawing as drawSelectMenu for screen 8, which is pushed from an overlay menu: the entry
   * at stackTop is that menu, so the search for the underlying screen starts one entry lower.
   */
  private static void drawSubMenu() {
    itemCount = visibleMenuIds.length;
    int step = 0;
    if (screenStack[stackTop - 1 - 0][0] == 6 || screenStack[stackTop - 1 - 0][0] == 7)
      step++; 
    if (screenStack[stackTop - 1 - step][0] == 4) {
      drawItemList(false);
    } else if (screenStack[stackTop - 1 - step][0] == 5) {
      drawPage(false);
    } else if (screenStack[stackTop - 1 - step][0] == 10) {
      drawOptionsList(false);
    } else if (screenStack[stackTop - 1 - step][0] == 12) {
      drawHeader();
    } 
    activeGraphics.setClip(0, 0, 128, 160);
    activeGraphics.setColor(backgroundColor);
    activeGraphics.fillRect(0, (160 - menuHeight) / 2, 128, menuHeight);
    activeGraphics.setColor(borderColor);
    activeGraphics.drawRect(0, (160 - menuHeight) / 2, 127, menuHeight);
    int startY = (160 - itemCount * rowStep) / 2;
    for (int row = 0; row < itemCount; row++) {
      if (cursorIndex == row) {
        activeGraphics.setColor(cursorColor);
        activeGraphics.fillRect((128 - selectWidth) / 2, startY + row * rowStep, selectWidth, rowStep);
      } 
      setFontIndex(fontIndex);
      drawTextId(mainMenuIds[visibleMenuIds[row]], activeGraphics, 64, startY + row * rowStep, 17);
    } 
    selectedItem = mainMenuIds[visibleMenuIds[cursorIndex]];
    needsRedraw = false;
    handleInput();
  }
  
  /**
   * Two option rows (texts 11 and 12) over scene 5 drawn for the current page; without a full
   * redraw only the strip holding the two rows is repainted.
   */
  private static void drawOptionsList(boolean controlState) {
    if (!needsRedraw && !controlState)
      return; 
    if (!needsRedraw) {
      activeGraphics.setClip(64 - optionWidth / 2 - 1, optionTop, optionWidth + 2, optionRowHeight * 2);
    } else {
      activeGraphics.setClip(0, 0, 128, 160);
    } 
    drawScene(5, 31, stepIndex, 0, 0);
    if (controlState) {
      activeGraphics.setColor(highlightColor);
      // Selected row: a highlightColor band with a barColor fill inset 2 px top and bottom,
      // leaving 2 px edges.
      activeGraphics.fillRect(64 - optionWidth / 2, cursorIndex * optionRowHeight + optionTop, optionWidth, optionRowHeight);
      activeGraphics.setColor(barColor);
      activeGraphics.fillRect(64 - optionWidth / 2, cursorIndex * optionRowHeight + optionTop + 2, optionWidth, optionRowHeight - 4);
    } 
    setFontIndex(optionFont);
    int posY = optionTop + (optionRowHeight - maxCharHeight) / 2;
    drawTextId(11, activeGraphics, 64, posY, 17);
    drawTextId(12, activeGraphics, 64, posY += optionRowHeight, 17);
    needsRedraw = false;
    if (controlState)
      handleInput(); 
  }
  
  private static void drawVersionScreen() {
    if (stepIndex == 0) {
      // Built once from string 5 and the standard MIDlet-Version application property.
      versionLabel = getString(5);
      versionLabel = new StringBuffer().append(versionLabel).append(" ").append(CMIDlet.midlet.getAppProperty("MIDlet-Version")).toString();
      stepIndex++;
    } 
    if (stepIndex == 1) {
      activeGraphics.setColor(titleColor);
      activeGraphics.fillRect(0, 0, 128, 160);
      setFontIndex(0);
      int row = 0;
      drawTextLine(43, activeGraphics, 64, headerTop + row * lineSpacing, 118, 17);
      // lineCount from the wrapped heading gives how many rows it used, so the version line lands
      // just below it.
      drawString(versionLabel, activeGraphics, 64, headerTop + (row += lineCount) * lineSpacing, 17);
      row += 2;
      drawTextId(6, activeGraphics, 64, headerTop + row * lineSpacing, 17);
      row += 2;
      drawTextId(8, activeGraphics, 64, headerTop + row * lineSpacing, 17);
      row++;
      drawTextId(9, activeGraphics, 64, headerTop + row * lineSpacing, 17);
      row += 3;
      drawTextId(7, activeGraphics, 64, headerTop + row * lineSpacing, 17);
      int buttonX = 128 - sideMargin;
      drawTextId(23, activeGraphics, buttonX, 160 - bottomMargin, 40);
    } 
    handleInput();
  }
  
  /**
   * Releases resource groups one per step while scene 6's bar fills with frameCounter (reset to 0
   * by pushScreen) against 24. After frame 24 it creates the class chosen by languageIndex, waits
   * 3000 ms, then calls loadModule(1), which ends the loop.
   */
  private static void updateBootSequence() {
    activeGraphics.setClip(0, 0, 128, 160);
    // From step 3 on only layer 0x10 is drawn, skipping the background, sprite and text layers.
    if (stepIndex < 3) {
      drawScene(6, 31, frameCounter, frameCounter, 24);
    } else if (stepIndex < 5) {
      drawScene(6, 16, frameCounter, frameCounter, 24);
    } 
    switch (stepIndex) {
      case 0:
        stepIndex++;
        loadOrUnloadResources(6, false);
        break;
      case 1:
        stepIndex++;
        loadOrUnloadResources(4, false);
        break;
      case 2:
        stepIndex++;
        loadOrUnloadResources(3, false);
        break;
      case 3:
        stepIndex++;
        loadOrUnloadResources(2, false);
        // The property name comes from the strings, so it is read before loadOrUnloadResources(1,
        // false) drops them.
        platformUrl = CMIDlet.midlet.getAppProperty(getString(54 + languageIndex));
        loadOrUnloadResources(1, false);
        break;
      case 4:
        // Holds until the bar is full at frame 24.
        if (frameCounter < 24)
          return; 
        stepIndex++;
        stateTimer = 0L;
        loadModule(0);
        break;
      case 5:
        stateTimer += frameDelta;
        if (timeReached(stateTimer, 3000L))
          stepIndex++; 
        break;
      case 6:
        loadModule(1);
        break;
      default:
        break;
    } 
  }
  
  /**
   * Entered through enterCreditsState: reloads strings and font, then loads the image for each
   * sprite of scene 7 in the variant for languageIndex, and finally pushes screen 12.
   */
  private static void loadSpriteImages() {
    activeGraphics.setColor(0);
    activeGraphics.fillRect(0, 0, 128, 160);
    switch (stepIndex) {
      case 0:
        loadOrUnloadResources(1, true);
        stepIndex++;
        break;
      case 1:
        loadOrUnloadResources(2, true);
        stepIndex++;
        break;
      case 2:
        loadDataFile("/spr", true);
        for (int i = 9; i < 9 + sceneTable[7][8]; i++) {
          int sprite = spriteTable[sceneTable[7][i]][0];
          if (languageIndex != -1 && sprite < 15)
            sprite = sprite / 5 * 5 + languageIndex; 
          if (sprite < 15) {
            // The file is reopened for every sprite because releaseData at the end of each pass
            // drops it.
            loadDataFile("/pic", true);
            spriteImages[sprite] = loadSpriteImage(sprite);
          } else {
            loadDataFile("/spr", true);
            // Slots from 15 up map to /spr entries 20 lower, as in group 3 where entry i lands in
            // slot 20 + i.
            spriteImages[sprite] = loadSpriteImage(sprite - 20);
          } 
          releaseData();
        } 
        releaseData();
        stepIndex++;
        break;
      case 3:
        stepIndex++;
        break;
      case 4:
        pushScreen(12, 0, 0);
        break;
      default:
        break;
    } 
  }
  
  private static void drawStatusScreen() {
    drawHeader();
    needsRedraw = false;
    handleInput();
  }
  
  /**
   * Scene 7 is only drawn on a full redraw; otherwise the previous frame stays in the back buffer.
   */
  private static void drawHeader() {
    if (needsRedraw) {
      activeGraphics.setClip(0, 0, 128, 160);
      drawScene(7, 31, languageIndex, 0, 0);
    } 
  }
  
  /**
   * Masks pair a key code with a digit (see mapKeyCode): 0x104 is code -1 or 2, 0x4008 code -2 or
   * 8, 0x401 code -3 or 4, 0x1002 code -4 or 6, 0x810 code -5 or 5, 0x20 code -6, 0x40 code -7.
   * Moves test heldKeys, confirms test pressedKeys, and cases that break out of the switch raise
   * pendingPlatformRequest at the end.
   */
  private static void handleInput() {
    switch (screenId) {
      case 1:
      case 8:
        if ((heldKeys & 0x104) != 0) {
          setLogicState(1);
          // The cursor wraps between backIndex and the last row. loadTextData refuses to replace
          // loaded text, so textData is cleared before the /str entry for the new row is loaded,
          // and the text shown follows the cursor.
          cursorIndex = (cursorIndex > backIndex) ? --cursorIndex : (itemCount - 1);
          textData = null;
          glyphOffsets = null;
          loadDataFile("/str", true);
          savedIndex = (byte)cursorIndex;
          loadTextData(readDataEntry(2 + ((savedIndex != -1) ? savedIndex : 0), false), null);
          releaseData();
          needsRedraw = true;
        } 
        if ((heldKeys & 0x4008) != 0) {
          setLogicState(1);
          cursorIndex = (cursorIndex < itemCount - 1) ? ++cursorIndex : backIndex;
          textData = null;
          glyphOffsets = null;
          loadDataFile("/str", true);
          savedIndex = (byte)cursorIndex;
          loadTextData(readDataEntry(2 + ((savedIndex != -1) ? savedIndex : 0), false), null);
          releaseData();
          needsRedraw = true;
        } 
        // Confirm (code -5, -6 or 5) stores the row as savedIndex; screen 1 switches straight to
        // screen 2, screen 8 returns to the menu that opened it.
        if ((pressedKeys & 0x830) != 0) {
          savedIndex = (byte)cursorIndex;
          saveSettings();
          setLogicState(0);
          if (screenId == 1) {
            screenId = 2;
            return;
          } 
          popScreen();
          return;
        } 
        return;
      case 2:
        // Continues on code -6 or -7.
        if ((heldKeys & 0x20) == 0 && (heldKeys & 0x40) == 0)
          return; 
        // Sound is on only if code -6 was newly pressed on this tick.
        soundEnabled = ((pressedKeys & 0x20) != 0);
        pushScreen(3, 0, 0);
        return;
      case 4:
        if ((heldKeys & 0x104) != 0) {
          setLogicState(1);
          // stepIndex 1 makes updateScoreScreen recompute the scroll limit for the new row.
          stepIndex = 1;
          cursorIndex = (cursorIndex > 0) ? --cursorIndex : 4;
        } 
        if ((heldKeys & 0x4008) != 0) {
          setLogicState(1);
          stepIndex = 1;
          cursorIndex = (cursorIndex < 4) ? ++cursorIndex : 0;
        } 
        if ((pressedKeys & 0x810) != 0) {
          setLogicState(0);
          // stepIndex is zeroed before the push, so on return screen 4 restarts at step 0 and
          // re-measures its labels; the chosen row becomes screen 5's page.
          resetStep();
          pushScreen(5, cursorIndex, 0);
          cursorIndex = 0;
        } 
        if ((pressedKeys & 0x20) != 0) {
          resetStep();
          pushScreen(6, stepIndex, 0);
        } 
        return;
      case 5:
        if ((heldKeys & 0x401) != 0) {
          setLogicState(1);
          // The ±1 left in cursorIndex tells updateFadeTransition which way to cross-fade.
          cursorIndex = -1;
          stepIndex = (stepIndex > 0) ? --stepIndex : 5;
        } 
        if ((heldKeys & 0x1002) != 0) {
          setLogicState(1);
          cursorIndex = 1;
          stepIndex = (stepIndex < 5) ? ++stepIndex : 0;
        } 
        if ((pressedKeys & 0x20) != 0)
          pushScreen(7, stepIndex, 0); 
        if ((pressedKeys & 0x810) != 0) {
          setLogicState(0);
          if (stepIndex < 5) {
            pushScreen(10, stepIndex, 0);
            return;
          } 
          // Page 5 has no options screen; confirming there raises pendingExit, which run turns
          // into openUrl(null).
          pendingExit = true;
        } 
        return;
      case 6:
      case 7:
      case 13:
        if ((heldKeys & 0x104) != 0) {
          setLogicState(1);
          cursorIndex = (cursorIndex > backIndex) ? --cursorIndex : (itemCount - 1);
        } 
        if ((heldKeys & 0x4008) != 0) {
          setLogicState(1);
          cursorIndex = (cursorIndex < itemCount - 1) ? ++cursorIndex : backIndex;
        } 
        if ((pressedKeys & 0x810) != 0) {
          setLogicState(0);
          // Dispatch on the selected row's text id from menuLayouts.
          switch (selectedItem) {
            case 33:
              pushScreen(8, stepIndex, (savedIndex != -1) ? savedIndex : 0);
              return;
            case 27:
              pushScreen(13, stepIndex, 2);
              return;
            case 25:
              pushScreen(9, 0, 0);
              return;
            case 24:
              popScreen();
              return;
            case 26:
              // Pops until screen 4 is current again, closing any stacked menus and pages.
              do {
                popScreen();
              } while (screenId != 4);
              return;
            case 22:
              popScreen();
              return;
            case 21:
              // Ends the loop with no platform request, since the inner break leads to the return
              // below.
              exitRequested = true;
              break;
            default:
              break;
          } 
          return;
        } 
        return;
      case 9:
        // Pops both this screen and the menu that pushed it.
        if ((pressedKeys & 0x40) != 0) {
          popScreen();
          popScreen();
        } 
        return;
      case 10:
        if ((heldKeys & 0x104) != 0) {
          setLogicState(1);
          cursorIndex = (cursorIndex > 0) ? --cursorIndex : 1;
        } 
        if ((heldKeys & 0x4008) != 0) {
          setLogicState(1);
          cursorIndex = (cursorIndex < 1) ? ++cursorIndex : 0;
        } 
        if ((pressedKeys & 0x20) != 0)
          pushScreen(7, stepIndex, 0); 
        if ((pressedKeys & 0x810) != 0) {
          setLogicState(0);
          // The current page becomes languageIndex; row 0 breaks out to raise
          // pendingPlatformRequest, row 1 starts the sequence on screen 11.
          languageIndex = stepIndex;
          if (cursorIndex == 0)
            break; 
          pushScreen(11, 0, 0);
          return;
        } 
        return;
      case 12:
        if ((pressedKeys & 0x40) != 0)
          pushScreen(13, 0, 2); 
        if ((pressedKeys & 0x830) != 0) {
          setLogicState(0);
          break;
        } 
        return;
      default:
        return;
    } 
    // Reached only by a break: row 0 confirmed on screen 10 or a confirm on screen 12; run then
    // calls launchPlatformRequest on this tick.
    pendingPlatformRequest = true;
  }
  
  /**
   * Reads the URL from the application property named by string 54 + languageIndex unless one was
   * fetched already, requests it, and destroys the MIDlet whether or not the request succeeded;
   * platformUrl is cleared only after a successful request.
   */
  private static void launchPlatformRequest() {
    if (platformUrl == null)
      platformUrl = CMIDlet.midlet.getAppProperty(getString(54 + languageIndex)); 
    try {
      CMIDlet.midlet.platformRequest(platformUrl);
      platformUrl = null;
    } catch (Exception exception) {}
    CMIDlet.midlet.destroyApp(true);
  }
  
  /**
   * With null the property name is string 59; exceptions from platformRequest are ignored and the
   * MIDlet is destroyed either way.
   */
  private static void openUrl(String propertyName) {
    if (propertyName == null) {
      platformUrl = CMIDlet.midlet.getAppProperty(getString(59));
    } else {
      platformUrl = CMIDlet.midlet.getAppProperty(propertyName);
    } 
    try {
      CMIDlet.midlet.platformRequest(platformUrl);
    } catch (Exception exception) {}
    CMIDlet.midlet.destroyApp(true);
  }
  
  /**
   * The case is languageIndex * 2 + phase: phase 0 constructs the class for that index, phase 1
   * calls its static load; e.g. languageIndex 2 with phase 1 gives 5 and ThirdSongLoader.load().
   * Phase 1 also blanks the screen, sets exitRequested so run stops after this tick, and sets
   * screenId 15 so showCanvas and pauseCanvas stop acting.
   */
  private static void loadModule(int phase) {
    if (phase == 1) {
      activeGraphics.setColor(0);
      activeGraphics.fillRect(0, 0, 128, 160);
      exitRequested = true;
      screenId = 15;
    } 
    switch (languageIndex * 2 + phase) {
      case 0:
        primaryLoader = new AppHost();
        break;
      case 1:
        AppHost.load();
        break;
      case 2:
        secondaryLoader = new AppHolder();
        break;
      case 3:
        AppHolder.load();
        break;
      case 4:
        thirdLoader = new ThirdSongLoader();
        break;
      case 5:
        ThirdSongLoader.load();
        break;
      case 6:
        fourthLoader = new FourthSongLoader();
        break;
      case 7:
        FourthSongLoader.load();
        break;
      case 8:
        fifthLoader = new FifthSongLoader();
        break;
      case 9:
        FifthSongLoader.load();
        break;
      default:
        break;
    } 
  }
  
  /**
   * Jumps straight to screen 14 at step 0, leaving screenStack untouched.
   */
  public static void enterCreditsState() {
    screenId = 14;
    stepIndex = 0;
  }
  
  /**
   * Sets screen 12 and at once runs launchPlatformRequest, which ends by destroying the MIDlet.
   */
  public static void openStoreLink() {
    screenId = 12;
    launchPlatformRequest();
  }
  
  /**
   * Saves the current triple and installs the new one. frameCounter is reset so progress based on
   * it (the screen 11 bar) starts from 0, and needsRedraw with a full clip makes the next paint
   * draw everything; the stack holds at most 20 entries.
   */
  private static void pushScreen(int screen, int step, int cursor) {
    screenStack[++stackTop][0] = screenId;
    screenStack[stackTop][1] = stepIndex;
    screenStack[stackTop][2] = cursorIndex;
    screenId = screen;
    stepIndex = step;
    cursorIndex = cursor;
    frameCounter = 0;
    needsRedraw = true;
    activeGraphics.setClip(0, 0, 128, 160);
  }
  
  /**
   * Restores the saved triple while more than one entry is stacked; with stackTop at 0 nothing
   * changes and false is returned.
   */
  private static boolean popScreen() {
    if (stackTop > 0) {
      screenId = screenStack[stackTop][0];
      stepIndex = screenStack[stackTop][1];
      cursorIndex = screenStack[stackTop--][2];
      needsRedraw = true;
      activeGraphics.setClip(0, 0, 128, 160);
      return true;
    } 
    return false;
  }
  
  /**
   * Group numbers: 1 string text, 2 font, 3 sprite slots 21..33, 4 logic reset on load and sound
   * players on release, 5 slot 20, 6 pictures 0..14, 7 layout tables. With load false the group is
   * released; the result is true except while group 6 is still loading.
   */
  private static boolean loadOrUnloadResources(int resourceType, boolean load) {
    if (load) {
      readOffset = 0;
      switch (resourceType) {
        case 1:
          loadDataFile("/str", true);
          // Entry 2 + savedIndex of /str, or entry 2 when nothing has been saved.
          loadTextData(readDataEntry(2 + ((savedIndex != -1) ? savedIndex : 0), false), null);
          releaseData();
          break;
        case 2: {
          lineWidths = new int[30];
          loadDataFile("/str", true);
          textImages = new Image[2];
          glyphTable = new char[256][4];
          // Entry 0 of /str: a 2-byte length and the font sheet image, then a 2-byte table size
          // and 5-byte glyph records (code, x, y, width, height).
          byte[] fontData = readDataEntry(0, false);
          int sheetLength = readShort(fontData);
          // readOffset goes back to 0 so readImage rereads the same length and decodes the sheet
          // from offset 2.
          readOffset = 0;
          textImages[0] = readImage(fontData);
          // The recolored copy is made after textImages[0] is decoded, because createPngImage
          // rewrites fontData in place.
          textImages[1] = createPngImage(fontData, 2, sheetLength, paletteColor);
          // Each record is 5 bytes, so e.g. a table size of 400 gives 80 glyphs.
          int glyphCount = readShort(fontData) / 5;
          for (int i = 0; i < glyphCount; i++) {
            int c = readChar(fontData) & 0xFF;
            glyphTable[c][0] = readChar(fontData);
            glyphTable[c][1] = readChar(fontData);
            glyphTable[c][2] = readChar(fontData);
            glyphTable[c][3] = readChar(fontData);
            maxCharHeight = (glyphTable[c][3] > maxCharHeight) ? glyphTable[c][3] : maxCharHeight;
          } 
          setFontIndex(0);
          releaseData();
          break;
        }
        case 3:
          loadDataFile("/spr", true);
          if (spriteImages == null)
            spriteImages = new Image[35]; 
          for (int i = 1; i <= 13; i++)
            spriteImages[20 + i] = loadSpriteImage(i); 
          releaseData();
          break;
        case 4:
          GameLogic.reset();
          break;
        case 5:
          loadDataFile("/spr", true);
          spriteImages[20] = loadSpriteImage(0);
          releaseData();
          break;
        case 6:
          // loads one picture per call; returns false until all 15 are in
          if (cursorIndex == 0) {
            // /pic stays in resourceData across frames until the fifteenth picture, so no other
            // file may be loaded through loadDataFile while this group is loading.
            if (spriteImages == null)
              spriteImages = new Image[35]; 
            loadDataFile("/pic", true);
          } 
          if (cursorIndex < 15)
            spriteImages[0 + cursorIndex] = loadSpriteImage(cursorIndex); 
          if (cursorIndex < 15) {
            cursorIndex++;
            if (cursorIndex == 15)
              releaseData(); 
            return false;
          } 
          break;
        case 7: {
          loadDataFile("/str", true);
          // Entry 1 of /str: two ints that are skipped, the scene count and each scene's length,
          // the scene rows, the sprite, text, button, bar, slider and panel tables as a count plus
          // fixed-width rows, then 27 layout values in a fixed order.
          byte[] layoutData = readDataEntry(1, false);
          readOffset = 0;
          readInt(layoutData);
          readInt(layoutData);
          int sceneCount = readInt(layoutData);
          int[] sceneLengths = new int[sceneCount];
          // Scene row: [0..2] fillGradient mode and two colors, [3] and [4] left and right button
          // rows, [5] bar, [6] slider, [7] panel (255 means none), [8] sprite count n, n
          // spriteTable indexes, then a text count and that many textTable indexes.
          sceneTable = new int[sceneCount][];
          for (int m = 0; m < sceneCount; m++) {
            int sceneLength = readInt(layoutData);
            sceneTable[m] = new int[sceneLength];
            sceneLengths[m] = sceneLength;
          } 
          for (int m = 0; m < sceneCount; m++) {
            for (int n = 0; n < sceneLengths[m]; n++) {
              sceneTable[m][n] = readInt(layoutData);
            } 
          } 
          int count = readInt(layoutData);
          // Rows: image slot, x, y, anchor.
          spriteTable = new int[count][4];
          for (int m = 0; m < count; m++) {
            for (int n = 0; n < 4; n++) {
              spriteTable[m][n] = readInt(layoutData);
            } 
          } 
          count = readInt(layoutData);
          // Rows: text id, x, y, wrap width (0 draws unwrapped), anchor, font page.
          textTable = new int[count][6];
          for (int m = 0; m < count; m++) {
            for (int n = 0; n < 6; n++) {
              textTable[m][n] = readInt(layoutData);
            } 
          } 
          count = readInt(layoutData);
          // Rows: kind (0 text, otherwise image), text id or image slot, font page.
          buttonTable = new int[count][3];
          for (int m = 0; m < count; m++) {
            for (int n = 0; n < 3; n++) {
              buttonTable[m][n] = readInt(layoutData);
            } 
          } 
          count = readInt(layoutData);
          // Rows: y, width, height, frame color, fill color.
          barTable = new int[count][5];
          for (int m = 0; m < count; m++) {
            for (int n = 0; n < 5; n++) {
              barTable[m][n] = readInt(layoutData);
            } 
          } 
          count = readInt(layoutData);
          // Rows: base x, travel, step per frame.
          sliderTable = new int[count][3];
          for (int m = 0; m < count; m++) {
            for (int n = 0; n < 3; n++) {
              sliderTable[m][n] = readInt(layoutData);
            } 
          } 
          count = readInt(layoutData);
          // Rows: text id, font page, centre y, width, height, border color, fill color.
          panelTable = new int[count][7];
          for (int m = 0; m < count; m++) {
            for (int n = 0; n < 7; n++) {
              panelTable[m][n] = readInt(layoutData);
            } 
          } 
          sideMargin = readInt(layoutData);
          bottomMargin = readInt(layoutData);
          lineHeight = readInt(layoutData);
          cellSize = readInt(layoutData);
          itemGap = readInt(layoutData);
          leftPad = readInt(layoutData);
          listTop = readInt(layoutData);
          rightPad = readInt(layoutData);
          menuHeight = readInt(layoutData);
          selectWidth = readInt(layoutData);
          fontIndex = readInt(layoutData);
          optionTop = readInt(layoutData);
          optionWidth = readInt(layoutData);
          optionFont = readInt(layoutData);
          lineGap = readInt(layoutData);
          charSpacing = readInt(layoutData);
          cursorStyle = readInt(layoutData);
          textColor = readInt(layoutData);
          backgroundColor = readInt(layoutData);
          borderColor = readInt(layoutData);
          cursorColor = readInt(layoutData);
          titleColor = readInt(layoutData);
          barColor = readInt(layoutData);
          highlightColor = readInt(layoutData);
          keyColor = readInt(layoutData);
          paletteColor = readInt(layoutData);
          backdropColor = readInt(layoutData);
          // Derived sizes; e.g. leftPad 80, cellSize 24 and rightPad 4 give contentWidth 108 and
          // textGap 108 - 24 - 4 = 80, so textGap always equals leftPad, the width of the text
          // window.
          contentWidth = leftPad + cellSize + rightPad;
          itemHeight = cellSize;
          iconSlotWidth = cellSize;
          textGap = contentWidth - iconSlotWidth - rightPad;
          rowStep = cellSize;
          headerTop = 16;
          lineSpacing = lineHeight;
          optionRowHeight = cellSize + 2;
          releaseData();
          break;
        }
        default:
          break;
      } 
    } else {
      switch (resourceType) {
        case 1:
          textData = null;
          glyphOffsets = null;
          break;
        case 2:
          textImages = null;
          glyphTable = null;
          lineWidths = null;
          break;
        case 3:
          for (int i = 21; i <= 33; i++)
            spriteImages[i] = null; 
          break;
        case 4:
          // Closes and drops both players; loadSounds must run again before any sound plays.
          for (int i = 0; i < players.length; i++) {
            if (players[i] != null)
              players[i].close(); 
            players[i] = null;
          } 
          break;
        case 5:
          spriteImages[20] = null;
          break;
        case 6:
          readOffset = 0;
          for (int i = 0; i <= 14; i++)
            spriteImages[i] = null; 
          break;
        default:
          break;
      } 
    } 
    System.gc();
    return true;
  }
  
  // Replaces the key color in the PNG palette (PLTE chunk) and rewrites the chunk CRC before decoding
  private static Image createPngImage(byte[] source, int startIndex, int length, int replacementColor) {
    int palettePos = 0;
    // Scans the image bytes for the palette chunk's type; the chunk must lie in this range, since
    // its 4-byte big-endian length is then read from just before it.
    for (int i = startIndex; palettePos == 0 && i < startIndex + length; i++) {
      if ((source[i] & 0xFF) == 80 && (source[i + 1] & 0xFF) == 76 && (source[i + 2] & 0xFF) == 84 && (source[i + 3] & 0xFF) == 69)
        palettePos = i; 
    } 
    // Big-endian chunk length; e.g. 48 bytes holds 48 / 3 = 16 palette entries.
    int palLength = ((source[palettePos - 4] << 24 & 0xFF000000) + (source[palettePos - 3] << 16 & 0xFF0000) + (source[palettePos - 2] << 8 & 0xFF00) + (source[palettePos - 1] << 0 & 0xFF));
    for (int j = 0; j < palLength / 3; j++) {
      // Every entry whose RGB equals keyColor is overwritten with replacementColor.
      if (source[palettePos + 4 + j * 3] == (
        byte)(
        (keyColor & 0xFF0000) >> 16) && source[palettePos + 4 + j * 3 + 1] == (
        byte)(
        (keyColor & 0xFF00) >> 8) && source[palettePos + 4 + j * 3 + 2] == (
        byte)(keyColor & 0xFF)) {
        source[palettePos + 4 + j * 3] = (byte)((replacementColor & 0xFF0000) >> 16);
        source[palettePos + 4 + j * 3 + 1] = (byte)((replacementColor & 0xFF00) >> 8);
        source[palettePos + 4 + j * 3 + 2] = (byte)(replacementColor & 0xFF);
      } 
    } 
    // PNG's CRC covers the 4 type bytes plus the data and follows the data big-endian; it has to
    // be recomputed because the palette bytes changed.
    byte[] chunk = new byte[palLength + 4];
    System.arraycopy(source, palettePos, chunk, 0, palLength + 4);
    long[] crc_table = new long[256];
    long c;
    int n;
    int j;
    // Standard CRC-32 table for the reflected polynomial 0xEDB88320.
    for (n = 0; n < 256; n++) {
      c = n;
      for (j = 0; j < 8; j++) {
        if ((c & 0x1L) == 1L) {
          c = 0xEDB88320L ^ c >> 1L;
        } else {
          c >>= 1L;
        } 
      } 
      crc_table[n] = c;
    } 
    // The CRC starts at all ones and is inverted at the end, as CRC-32 requires.
    c = 4294967295L;
    for (n = 0; n < chunk.length; n++) {
      c = crc_table[(int)(c ^ chunk[n]) & 0xFF] ^ c >> 8L;
    } 
    long crc = c ^ 0xFFFFFFFFL;
    source[palettePos + 4 + palLength] = (byte)((crc & 0xFF000000L) >> 24L);
    source[palettePos + 4 + palLength + 1] = (byte)((crc & 0xFF0000L) >> 16L);
    source[palettePos + 4 + palLength + 2] = (byte)((crc & 0xFF00L) >> 8L);
    source[palettePos + 4 + palLength + 3] = (byte)((crc & 0xFFL) >> 0L);
    System.gc();
    return Image.createImage(source, startIndex, length);
  }
  
  /**
   * Resolves the string id to its range in textData as drawTextId does, then wraps it to width
   * pixels.
   */
  private static void drawTextLine(int textId, Graphics graphics, int x, int y, int width, int align) {
    int offset = (textId == 0) ? 0 : (glyphOffsets[textId - 1] & 0xFFFF);
    int length = (glyphOffsets[textId] & 0xFFFF) - offset - 1;
    drawWrappedText(textData, offset, length, graphics, x, y, width, align);
  }
  
  // Inserts line breaks at the last space before a line would exceed the width
  private static void drawWrappedText(byte[] source, int offset, int length, Graphics graphics, int x, int y, int width, int align) {
    if (length == 0)
      return; 
    // Each break swaps a space for a newline and one terminator is added, so twice the input
    // length leaves ample room.
    byte[] dst = new byte[length * 2];
    int dpos = 0;
    int ccode;
    int lastWs = offset;
    int lineStart = offset;
    int dstW = 0;
    lineWidths[0] = 0;
    int s;
    for (s = offset; s < offset + length; s++) {
      ccode = source[s] & 0xFF;
      if (ccode == 10) {
        dstW = lineWidths[0] = 0;
        continue;
      } 
      if (ccode == 1 || ccode == 0)
        continue; 
      if (ccode == 32) {
        lastWs = s;
        lineWidths[0] = lineWidths[0] - charSpacing;
        dstW = 0;
      } else {
        dstW += glyphTable[ccode][2] + charSpacing;
      } 
      // A break needs a space after the current line start, so a single word wider than width is
      // not split. After a break lineWidths[0] restarts from dstW, the width of the part written
      // since that space.
      if (lineWidths[0] + glyphTable[ccode][2] > width && lastWs > lineStart) {
        System.arraycopy(source, lineStart, dst, dpos, lastWs - lineStart);
        dpos += lastWs - lineStart;
        lineStart = lastWs + 1;
        lastWs++;
        dst[dpos++] = 10;
        lineWidths[0] = dstW;
      } 
      lineWidths[0] = lineWidths[0] + glyphTable[ccode][2] + charSpacing;
    } 
    if (s > lineStart) {
      System.arraycopy(source, lineStart, dst, dpos, s - lineStart);
      dpos += s - lineStart;
    } 
    // Terminator; layoutText receives dpos bytes including it.
    dst[dpos++] = 0;
    layoutText(dst, 0, dpos, graphics, x, y, align);
  }
  
  private static void setFontIndex(int page) {
    pageIndex = page;
  }
  
  /**
   * Draws the string id without wrapping; an empty string draws nothing.
   */
  private static void drawTextId(int textId, Graphics graphics, int x, int y, int align) {
    int offset = (textId == 0) ? 0 : (glyphOffsets[textId - 1] & 0xFFFF);
    int length = (glyphOffsets[textId] & 0xFFFF) - offset - 1;
    if (length == 0)
      return; 
    layoutText(textData, offset, length, graphics, x, y, align);
  }
  
  /**
   * Draws a Java string in the bitmap font through its ISO-8859-1 bytes; an encoding failure draws
   * nothing.
   */
  private static void drawString(String text, Graphics graphics, int x, int y, int align) {
    try {
      byte[] src = text.getBytes("ISO-8859-1");
      layoutText(src, 0, src.length, graphics, x, y, align);
    } catch (Exception exception) {
      return;
    } 
  }
  
  // Measures all lines first, then draws glyph by glyph; "$" followed by three digits gives a character code, 0 switches the glyph page
  private static void layoutText(byte[] data, int start, int length, Graphics graphics, int x, int y, int align) {
    // Measure pass: each glyph adds its width plus charSpacing, a space gives one spacing back,
    // and each line drops its trailing spacing; e.g. glyph widths 5 and 6 with spacing 1 give 6 +
    // 7 - 1 = 12.
    lineWidths[0] = 0;
    textMaxWidth = 0;
    int line = 0;
    int ccode;
    for (int i = start; i < start + length; i++) {
      ccode = data[i] & 0xFF;
      if (ccode == 36) {
        i++;
        byte d1 = data[i];
        i++;
        byte d2 = data[i];
        i++;
        ccode = 100 * (d1 - 48) + 10 * (d2 - 48) + (data[i] - 48);
      } 
      if (ccode == 10 && line < 30) {
        lineWidths[line] = lineWidths[line] - charSpacing;
        if (lineWidths[line] > textMaxWidth)
          textMaxWidth = lineWidths[line]; 
        line++;
        lineWidths[line] = 0;
        continue;
      } 
      if (ccode == 0 || ccode == 1)
        continue; 
      if (ccode == 32)
        lineWidths[line] = lineWidths[line] - charSpacing; 
      lineWidths[line] = lineWidths[line] + (glyphTable[ccode][2] + charSpacing);
    } 
    lineWidths[line] = lineWidths[line] - charSpacing;
    if (lineWidths[line] > textMaxWidth)
      textMaxWidth = lineWidths[line]; 
    // n lines of maxCharHeight plus n - 1 gaps; e.g. 3 lines of height 10 with gap 2 give 34.
    textBlockHeight = (line + 1) * maxCharHeight + line * lineGap;
    lineCount = line + 1;
    if (measuringOnly) {
      measuringOnly = false;
      return;
    } 
    int lineIndex = 0;
    // Anchor bits match Graphics: BOTTOM (0x20) and VCENTER (0x2) raise the whole block, RIGHT
    // (0x8) and HCENTER (0x1) shift each line by its own measured width.
    if ((align & 0x20) != 0) {
      y -= textBlockHeight;
    } else if ((align & 0x2) != 0) {
      y -= textBlockHeight >> 1;
    } 
    int lineDrawX = x;
    boolean newLine = true;
    for (int j = start; j < start + length; j++) {
      ccode = data[j] & 0xFF;
      if (ccode == 36) {
        j++;
        byte d1 = data[j];
        j++;
        byte d2 = data[j];
        j++;
        ccode = 100 * (d1 - 48) + 10 * (d2 - 48) + (data[j] - 48);
      } 
      if (newLine) {
        lineDrawX = x;
        if ((align & 0x8) != 0) {
          lineDrawX -= lineWidths[lineIndex];
        } else if ((align & 0x1) != 0) {
          lineDrawX -= lineWidths[lineIndex] >> 1;
        } 
        newLine = false;
      } 
      if (ccode == 10 && lineIndex < 30) {
        y += maxCharHeight + lineGap;
        lineIndex++;
        newLine = true;
        continue;
      } 
      // Byte 0 is followed by a page byte that selects textImages for the rest of the string.
      if (ccode == 0) {
        j++;
        pageIndex = data[j] & 0xFF;
        continue;
      } 
      if (ccode == 32)
        lineDrawX -= charSpacing; 
      // Codes 130, 131 and 169 are drawn 2 or 1 px lower, and y is put back afterwards.
      if (ccode == 130 || ccode == 131)
        y += 2; 
      if (ccode == 169)
        y++; 
      // A glyph is drawn only if it lies fully inside the current clip horizontally, with 1 px
      // slack vertically; drawing clips to the glyph cell, and restoreClip puts the caller's clip
      // back after every character.
      if (clipIfVisible(lineDrawX, y, glyphTable[ccode][2], glyphTable[ccode][3]))
        drawImageClipped(graphics, textImages[pageIndex], glyphTable[ccode][0], glyphTable[ccode][1], glyphTable[ccode][2], glyphTable[ccode][3], lineDrawX, y); 
      if (ccode == 130 || ccode == 131)
        y -= 2; 
      if (ccode == 169)
        y--; 
      lineDrawX += glyphTable[ccode][2] + charSpacing;
      restoreClip();
    } 
  }
  
  /**
   * Saves the current clip for restoreClip even when it returns false.
   */
  private static boolean clipIfVisible(int x, int y, int w, int h) {
    savedClipX = activeGraphics.getClipX();
    savedClipY = activeGraphics.getClipY();
    savedClipWidth = activeGraphics.getClipWidth();
    savedClipHeight = activeGraphics.getClipHeight();
    if (savedClipX + savedClipWidth >= x + w && 
      x >= savedClipX && 
      y >= savedClipY - 1 && 
      savedClipY + savedClipHeight + 1 >= y + h) {
      activeGraphics.setClip(x, y, w, h);
      return true;
    } 
    return false;
  }
  
  private static void restoreClip() {
    activeGraphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }
  
  /**
   * Draws the whole sheet shifted so the glyph at (sx, sy) lands on (dx, dy); anchor 20 is
   * TOP|LEFT, and the clip leaves only that glyph visible.
   */
  private static void drawImageClipped(Graphics graphics, Image image, int sx, int sy, int w, int h, int dx, int dy) {
    graphics.setClip(dx, dy, w, h);
    graphics.drawImage(image, dx - sx, dy - sy, 20);
  }
  
  /**
   * Throws on null and keeps already loaded text by returning false, so callers clear textData
   * before switching strings; the buffer is uppercased in place.
   */
  private static boolean loadTextData(byte[] sourceText, byte[] offsetTable) {
    if (sourceText == null)
      throw new IllegalArgumentException(); 
    if (textData != null)
      return false; 
    textData = sourceText;
    // convert to upper case
    for (int i = 0; i < textData.length; i++) {
      // Bytes 97..122 and unsigned 224..254 other than 247 move down by 32.
      if ((sourceText[i] > 96 && sourceText[i] < 123) || ((sourceText[i] > -33 && sourceText[i] < -1) && sourceText[i] != -9))
        sourceText[i] = (byte)(sourceText[i] - 32); 
    } 
    // A given table is a 2-byte count followed by 2-byte little-endian offsets; every call here
    // passes null, so the offsets are built by scanning.
    if (offsetTable != null) {
      int count = offsetTable[0] & 0xFF | (offsetTable[1] & 0xFF) << 8;
      glyphOffsets = new short[count];
      for (int i = 0; i < count; i++)
        glyphOffsets[i] = (short)((offsetTable[i * 2 + 2] & 0xFF) + ((offsetTable[i * 2 + 3] & 0xFF) << 8)); 
    } else {
      buildWordIndex();
    } 
    return true;
  }
  
  /**
   * Two passes: count the zero bytes to size the table, then record the position just after each
   * one.
   */
  private static void buildWordIndex() {
    int count = 0;
    for (int i = 0; i < textData.length; i++) {
      if (textData[i] == 0)
        count++; 
    } 
    glyphOffsets = new short[count];
    int n = 0;
    for (int i = 0; i < textData.length; i++) {
      if (textData[i] == 0)
        glyphOffsets[n++] = (short)(i + 1); 
    } 
  }
  
  /**
   * Returns an empty string when no text is loaded, the id is out of range or the string is empty,
   * and a fixed placeholder if the encoding fails.
   */
  private static String getString(int id) {
    if (textData == null || id < 0 || id >= glyphOffsets.length)
      return ""; 
    int offset = (id == 0) ? 0 : (glyphOffsets[id - 1] & 0xFFFF);
    int length = (glyphOffsets[id] & 0xFFFF) - offset - 1;
    if (length == 0)
      return ""; 
    String result;
    try {
      result = new String(textData, offset, length, "ISO-8859-1");
    } catch (Exception exception) {
      result = "ZOMG DUCKS";
    } 
    return result;
  }
  
  /**
   * File layout: a little-endian 2-byte count, that many 4-byte little-endian offsets, then the
   * entries back to back. With loadData every entry is read into resourceData, zero-size ones
   * staying null; otherwise only the header is kept and readDataEntry reopens the file per entry.
   * Any exception returns false.
   */
  private static boolean loadDataFile(String filename, boolean loadData) {
    releaseData();
    resourceFile = filename;
    try {
      System.gc();
      // Resources are found through the String class using absolute paths.
      DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(filename));
      System.gc();
      resourceCount = in.read() & 0xFF;
      resourceCount += (in.read() & 0xFF) << 8;
      resourceOffsets = new int[resourceCount];
      for (int i = 0; i < resourceCount; i++) {
        resourceOffsets[i] = in.read() & 0xFF;
        resourceOffsets[i] = resourceOffsets[i] + ((in.read() & 0xFF) << 8);
        resourceOffsets[i] = resourceOffsets[i] + ((in.read() & 0xFF) << 16);
        resourceOffsets[i] = resourceOffsets[i] + ((in.read() & 0xFF) << 24);
      } 
      if (loadData) {
        resourceData = new byte[resourceCount][];
        // There is one more offset than entries, so the loop stops at the last entry that has a
        // size.
        for (int i = 0; i < resourceCount - 1; i++) {
          int chunkSize = resourceOffsets[i + 1] - resourceOffsets[i];
          if (chunkSize > 0) {
            resourceData[i] = new byte[chunkSize];
            in.readFully(resourceData[i]);
          } 
        } 
      } 
      in.close();
      System.gc();
    } catch (Exception exception) {
      return false;
    } 
    return true;
  }
  
  /**
   * Drops the open file's header and data; loadDataFile calls this first, so only one file is held
   * at a time.
   */
  private static void releaseData() {
    resourceFile = null;
    resourceOffsets = null;
    resourceData = null;
    resourceCount = 0;
    System.gc();
  }
  
  /**
   * Valid indexes run 0..resourceCount - 2, and out-of-range or empty entries give null. A loaded
   * entry is returned as the stored array itself, so changes made to it stay in resourceData until
   * release. Otherwise the file is reopened and the 2-byte count, the offsets and the entry offset
   * are skipped; e.g. 5 offsets and offset 100 skip 2 + 20 + 100 = 122 bytes.
   */
  private static byte[] readDataEntry(int index, boolean copy) {
    if (index < 0 || index >= resourceCount - 1)
      return null; 
    int size = resourceOffsets[index + 1] - resourceOffsets[index];
    if (size == 0)
      return null; 
    if (resourceData != null) {
      if (copy) {
        byte[] copyData = new byte[size];
        System.arraycopy(resourceData, index, copyData, 0, size);
        return copyData;
      } 
      return resourceData[index];
    } 
    byte[] data = null;
    try {
      InputStream in = "a".getClass().getResourceAsStream(resourceFile);
      in.skip(2 + 4 * resourceCount + resourceOffsets[index]);
      data = new byte[size];
      new DataInputStream(in).readFully(data);
      in.close();
    } catch (Exception exception) {}
    System.gc();
    return data;
  }
  
  /**
   * Little-endian; a read past the end is swallowed and returns the bytes gathered so far (0 if
   * none), though readOffset still advances.
   */
  private static int readInt(byte[] source) {
    int i = 0;
    try {
      i = source[readOffset++] & 0xFF;
      i += (source[readOffset++] & 0xFF) << 8;
      i += (source[readOffset++] & 0xFF) << 16;
      i += (source[readOffset++] & 0xFF) << 24;
    } catch (Exception exception) {}
    return i;
  }
  
  /**
   * Little-endian unsigned 16 bits; e.g. bytes 0x34, 0x12 give 0x1234.
   */
  private static int readShort(byte[] source) {
    return (source[readOffset++] & 0xFF) + ((source[readOffset++] & 0xFF) << 8);
  }
  
  private static char readChar(byte[] source) {
    return (char)(source[readOffset++] & 0xFF);
  }
  
  /**
   * Reads a 2-byte length, decodes that many following bytes as an image and leaves readOffset
   * just after them.
   */
  private static Image readImage(byte[] source) {
    int length = readShort(source);
    Image result = Image.createImage(source, readOffset, length);
    readOffset += length;
    return result;
  }
  
  /**
   * Decodes an entry of whichever file is loaded at the time, so the matching file must have been
   * opened with loadData true.
   */
  private static Image loadSpriteImage(int index) {
    return Image.createImage(resourceData[index], 0, resourceData[index].length);
  }
  
  private static Image getSpriteImage(int index) {
    return spriteImages[index];
  }
  
  /**
   * Draws one scene row in layers chosen by bits: 0x1 background, 0x2 sprites, 0x4 texts, 0x8 left
   * and right button labels, 0x10 bar, slider and blinking panel; 31 draws them all. colorMode
   * selects sprite variants and some texts, and animOffset over maxOffset sets the bar fill.
   */
  private static void drawScene(int sceneType, int layers, int colorMode, int animOffset, int maxOffset) {
    if ((layers & 0x1) != 0)
      fillGradient(activeGraphics, sceneTable[sceneType][0], sceneTable[sceneType][1], sceneTable[sceneType][2]); 
    if ((layers & 0x2) != 0)
      for (int i = 9; i < 9 + sceneTable[sceneType][8]; i++) {
        int spriteId = spriteTable[sceneTable[sceneType][i]][0];
        // E.g. sprite 12 with colorMode 1 becomes 10 + 1 = 11; colorMode -1 keeps the id.
        if (colorMode != -1 && spriteId < 15)
          spriteId = spriteId / 5 * 5 + colorMode; 
        Image sprite = getSpriteImage(spriteId);
        activeGraphics.drawImage(sprite, spriteTable[sceneTable[sceneType][i]][1], spriteTable[sceneTable[sceneType][i]][2], spriteTable[sceneTable[sceneType][i]][3]);
      }  
    if ((layers & 0x4) != 0)
      for (int i = sceneTable[sceneType][8] + 9 + 1; i < sceneTable[sceneType][8] + 9 + 1 + sceneTable[sceneType][sceneTable[sceneType][8] + 9]; i++) {
        setFontIndex(textTable[sceneTable[sceneType][i]][5]);
        int textId = textTable[sceneTable[sceneType][i]][0];
        // Ids from 1000 are relative: even offsets map to 45 + 2 × colorMode and odd ones to 44 +
        // 2 × colorMode; e.g. 1000 with colorMode 1 gives 47.
        if (textId >= 1000) {
          int entryIndex = textId - 1000;
          int suffix = (entryIndex % 2 == 0) ? 2 : 1;
          textId = suffix + 43 + (colorMode << 1);
        } 
        // Text 13 is drawn as its label followed by the recordData value at colorMode.
        if (textId == 13) {
          String scoreLabel = getString(13);
          String scoreLine = scoreLabel + " " + recordData[colorMode];
          drawString(scoreLine, activeGraphics, textTable[sceneTable[sceneType][i]][1], textTable[sceneTable[sceneType][i]][2], textTable[sceneTable[sceneType][i]][4]);
        } else {
          // Text 18 is replaced by 30, 31 or 32 according to bit tests on itemFlags[colorMode]; a
          // later match overrides an earlier one.
          if (textId == 18) {
            if ((itemFlags[colorMode] & 0x1) == 1)
              textId = 30; 
            if (((itemFlags[colorMode] & 0xA) >> 1) == 1)
              textId = 31; 
            if (((itemFlags[colorMode] & 0x64) >> 2) == 1)
              textId = 32; 
          } 
          if (textTable[sceneTable[sceneType][i]][3] > 0) {
            drawTextLine(textId, activeGraphics, textTable[sceneTable[sceneType][i]][1], textTable[sceneTable[sceneType][i]][2], textTable[sceneTable[sceneType][i]][3], textTable[sceneTable[sceneType][i]][4]);
          } else {
            drawTextId(textId, activeGraphics, textTable[sceneTable[sceneType][i]][1], textTable[sceneTable[sceneType][i]][2], textTable[sceneTable[sceneType][i]][4]);
          } 
        } 
      }  
    if ((layers & 0x8) != 0) {
      // 255 means no left button; the left label is anchored bottom-left (36) and the right one
      // bottom-right (40), both inset by sideMargin.
      if (sceneTable[sceneType][3] != 255)
        if (buttonTable[sceneTable[sceneType][3]][0] == 0) {
          setFontIndex(buttonTable[sceneTable[sceneType][3]][2]);
          drawTextId(buttonTable[sceneTable[sceneType][3]][1], activeGraphics, sideMargin, 160 - bottomMargin, 36);
        } else {
          Image sprite = getSpriteImage(buttonTable[sceneTable[sceneType][3]][1]);
          activeGraphics.drawImage(sprite, sideMargin, 160 - bottomMargin, 36);
        }  
      if (sceneTable[sceneType][4] != 255)
        if (buttonTable[sceneTable[sceneType][4]][0] == 0) {
          setFontIndex(buttonTable[sceneTable[sceneType][4]][2]);
          drawTextId(buttonTable[sceneTable[sceneType][4]][1], activeGraphics, 128 - sideMargin, 160 - bottomMargin, 40);
        } else {
          Image sprite = getSpriteImage(buttonTable[sceneTable[sceneType][4]][1]);
          activeGraphics.drawImage(sprite, 128 - sideMargin, 160 - bottomMargin, 40);
        }  
    } 
    if ((layers & 0x10) != 0) {
      // The frame is filled 1 px larger first, then the fill is proportional; e.g. width 100 at 7
      // of 15 fills 100 * 7 / 15 = 46 px. maxOffset 0 skips the bar.
      if (sceneTable[sceneType][5] != 255 && maxOffset > 0) {
        int x = 64 - barTable[sceneTable[sceneType][5]][1] / 2;
        int y = barTable[sceneTable[sceneType][5]][0];
        int bw = barTable[sceneTable[sceneType][5]][1];
        int bh = barTable[sceneTable[sceneType][5]][2];
        activeGraphics.setColor(barTable[sceneTable[sceneType][5]][3]);
        activeGraphics.fillRect(x - 1, y - 1, bw + 2, bh + 2);
        activeGraphics.setColor(barTable[sceneTable[sceneType][5]][4]);
        activeGraphics.fillRect(x, y, bw * animOffset / maxOffset, bh);
      } 
      if (sceneTable[sceneType][6] != 255) {
        // The offset moves by the row's step per call until it reaches the travel or 0, then one
        // call just reverses direction; scrollOffset and scrollDirection are shared by every
        // scene.
        if (scrollDirection == 1 && scrollOffset < sliderTable[sceneTable[sceneType][6]][1]) {
          scrollOffset += sliderTable[sceneTable[sceneType][6]][2];
        } else if (scrollDirection == -1 && scrollOffset > 0) {
          scrollOffset -= sliderTable[sceneTable[sceneType][6]][2];
        } else {
          scrollDirection = -scrollDirection;
        } 
        int sliderX = sliderTable[sceneTable[sceneType][6]][0] + scrollOffset;
        // Arrow images switch to their pressed variant (25 for 24, 23 for 22) on a tick where code
        // -3 or 4, or code -4 or 6, was pressed; the right arrow mirrors the left one's x.
        if ((heldKeys & 0x401) != 0) {
          activeGraphics.drawImage(spriteImages[25], sliderX, 80, 6);
        } else {
          activeGraphics.drawImage(spriteImages[24], sliderX, 80, 6);
        } 
        if ((heldKeys & 0x1002) != 0) {
          activeGraphics.drawImage(spriteImages[23], 128 - sliderX, 80, 10);
        } else {
          activeGraphics.drawImage(spriteImages[22], 128 - sliderX, 80, 10);
        } 
      } 
      // The panel shows only while blinkOn, centred on x 64 and its own y, with its text wrapped 4
      // px narrower than the panel.
      if (blinkOn && 
        sceneTable[sceneType][7] != 255) {
        int x = 64 - panelTable[sceneTable[sceneType][7]][3] / 2;
        int y = panelTable[sceneTable[sceneType][7]][2] - panelTable[sceneTable[sceneType][7]][4] / 2;
        int pw = panelTable[sceneTable[sceneType][7]][3];
        int ph = panelTable[sceneTable[sceneType][7]][4];
        activeGraphics.setColor(panelTable[sceneTable[sceneType][7]][6]);
        activeGraphics.fillRect(x, y, pw, ph);
        activeGraphics.setColor(panelTable[sceneTable[sceneType][7]][5]);
        activeGraphics.drawRect(x, y, pw, ph);
        setFontIndex(panelTable[sceneTable[sceneType][7]][1]);
        drawTextLine(panelTable[sceneTable[sceneType][7]][0], activeGraphics, 64, panelTable[sceneTable[sceneType][7]][2], pw - 4, 3);
      } 
    } 
  }
  
  // barCount 0 fills a solid color; 1 and 2 draw a vertical gradient (2 mirrors it from the bottom)
  private static void fillGradient(Graphics graphics, int barCount, int startColor, int endColor) {
    if (barCount == 0) {
      graphics.setColor(startColor);
      graphics.fillRect(0, 0, 128, 160);
    } else if (barCount == 1 || barCount == 2) {
      // Channels are kept in 16.16 fixed point so the per-line step keeps its fraction; e.g. red 0
      // to 160 in mode 1 steps (160 << 16) / 160, exactly 1.0, so line i gets red i. Mode 2 uses
      // half as many lines, drawn from both edges, meeting at the middle in the end color.
      int r1 = ((startColor >> 16 & 0xFF) << 16);
      int g1 = ((startColor >> 8 & 0xFF) << 16);
      int b1 = ((startColor >> 0 & 0xFF) << 16);
      int r2 = ((endColor >> 16 & 0xFF) << 16);
      int g2 = ((endColor >> 8 & 0xFF) << 16);
      int b2 = ((endColor >> 0 & 0xFF) << 16);
      int dr = (r2 - r1) * barCount / 160;
      int dg = (g2 - g1) * barCount / 160;
      int db = (b2 - b1) * barCount / 160;
      for (int i = 0; i <= 160 / barCount; i++) {
        // Shifting by 0, 8 and 16 moves each channel's integer part into its RGB byte.
        graphics.setColor((r1 + i * dr >> 0 & 0xFF0000) + 
            (g1 + i * dg >> 8 & 0xFF00) + 
            (b1 + i * db >> 16 & 0xFF));
        graphics.drawLine(0, i, 128, i);
        if (barCount == 2)
          graphics.drawLine(0, 160 - i, 128, 160 - i); 
      } 
    } 
  }
  
  /**
   * Writes savedIndex as the first of two bytes of record 2; any exception is ignored.
   */
  public static void saveSettings() {
    try {
      byte[] settings = new byte[2];
      settings[0] = savedIndex;
      RecordStore recordStore = RecordStore.openRecordStore("JB_RMS", true);
      recordStore.setRecord(2, settings, 0, settings.length);
      recordStore.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  /**
   * A new store gets record 1 (five entries set to 5) and record 2 (savedIndex -1); they get ids 1
   * and 2 because they are the first records added. Later runs read both back.
   */
  private static void loadRecords() {
    try {
      byte[] settings = new byte[2];
      RecordStore recordStore = RecordStore.openRecordStore("JB_RMS", true);
      if (recordStore.getNumRecords() < 1) {
        savedIndex = -1;
        settings[0] = savedIndex;
        for (int i = 0; i < 5; i++)
          recordData[i] = 5; 
        recordStore.addRecord(recordData, 0, recordData.length);
        recordStore.addRecord(settings, 0, settings.length);
      } else {
        recordData = recordStore.getRecord(1);
        settings = recordStore.getRecord(2);
        savedIndex = settings[0];
      } 
      recordStore.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  private static void setLogicState(int state) {
    GameLogic.setState(state);
  }
  
  /**
   * Restarts the player from the beginning if it is already STARTED (400), otherwise starts it;
   * nothing plays with sound off, and any exception is ignored.
   */
  public static void playSound(int index) {
    try {
      if (players == null || !soundEnabled)
        return; 
      for (int n = 0; n < players.length; n++) {
        if (players[n] != null && n == index && soundEnabled)
          if (players[n].getState() == 400) {
            players[n].setMediaTime(0L);
          } else {
            players[n].start();
          }  
      } 
    } catch (Exception exception) {}
  }
  
  /**
   * Builds MIDI players from /snd entries 0 and 1; a player that fails to build stays null and
   * playSound skips it.
   */
  public static void loadSounds() {
    if (players != null) {
      loadDataFile("/snd", true);
      for (int n = 0; n < 2; n++) {
        try {
          ByteArrayInputStream stream = new ByteArrayInputStream(readDataEntry(n, false));
          players[n] = Manager.createPlayer(stream, "audio/midi");
        } catch (Exception exception) {}
      } 
      releaseData();
    } 
  }
  
  /**
   * Entry for the current languageIndex, expected in 0..4.
   */
  public static int getCurrentRecord() {
    return readRecordValue(languageIndex);
  }
  
  private static int readRecordValue(int index) {
    return recordData[index];
  }
  
  public static void saveCurrentRecord() {
    writeRecord(languageIndex);
  }
  
  /**
   * Lowers the entry by one, stopping at 0, and rewrites record 1; e.g. 5 becomes 4. Indexes of 5
   * or more are ignored.
   */
  private static void writeRecord(int index) {
    if (index >= 5)
      return; 
    try {
      RecordStore recordStore = RecordStore.openRecordStore("JB_RMS", true);
      if (recordData[index] > 0)
        recordData[index] = (byte)(recordData[index] - 1); 
      recordStore.setRecord(1, recordData, 0, recordData.length);
      recordStore.closeRecordStore();
    } catch (Exception exception) {}
  }
  
  /**
   * Drops queued and latched keys so no press carries over a pause.
   */
  private static void clearKeyState() {
    pendingKeys = 0;
    heldKeys = 0;
    pressedKeys = 0;
    prevKeys = 0;
  }
  
  /**
   * Runs once per tick under the same class lock as keyPressed. heldKeys becomes the presses
   * queued since the last tick, and pressedKeys keeps those not latched on the previous tick; e.g.
   * key 5 pressed in two ticks in a row gives 2048, then 0. Releases are ignored, so held means
   * pressed since the previous tick.
   */
  private static synchronized void updateKeyState() {
    heldKeys = pendingKeys;
    pendingKeys = 0;
    pressedKeys = heldKeys & (prevKeys ^ 0xFFFFFFFF);
    prevKeys = heldKeys;
  }
  
  /**
   * Queues the mapped bit; repeats and releases are ignored.
   */
  public final void keyPressed(int keyCode) {
    synchronized (GameCanvas2.class) {
      pendingKeys |= mapKeyCode(keyCode);
    }
  }
  
  public final void keyRepeated(int keyCode) {}
  
  public final void keyReleased(int keyCode) {}
  
  /**
   * Digits map to single bits (1 to 0x80 through 9 to 0x8000, 0 to 0x10000), codes -1..-7 to 0x4,
   * 0x8, 0x1, 0x2, 0x10, 0x20, 0x40, and any other code to 0.
   */
  private static int mapKeyCode(int keyCode) {
    int result = 0;
    switch (keyCode) {
      case KEY_NUM0:
        result = 65536;
        break;
      case KEY_NUM1:
        result = 128;
        break;
      case KEY_NUM2:
        result = 256;
        break;
      case KEY_NUM3:
        result = 512;
        break;
      case KEY_NUM4:
        result = 1024;
        break;
      case KEY_NUM5:
        result = 2048;
        break;
      case KEY_NUM6:
        result = 4096;
        break;
      case KEY_NUM7:
        result = 8192;
        break;
      case KEY_NUM8:
        result = 16384;
        break;
      case KEY_NUM9:
        result = 32768;
        break;
      case -1:
        result = 4;
        break;
      case -2:
        result = 8;
        break;
      case -3:
        result = 1;
        break;
      case -4:
        result = 2;
        break;
      case -5:
        result = 16;
        break;
      case -6:
        result = 32;
        break;
      case -7:
        result = 64;
        break;
      default:
        result = 0;
        break;
    } 
    return result;
  }
  
  static {
    // Start state: screen -1, an empty stack (stackTop -1), two empty player slots, and recordData
    // zeroed until loadRecords fills it.
    sideMargin = 0;
    bottomMargin = 0;
    lineHeight = 0;
    cellSize = 0;
    itemGap = 0;
    leftPad = 0;
    listTop = 0;
    rightPad = 0;
    menuHeight = 0;
    selectWidth = 0;
    fontIndex = 0;
    optionTop = 0;
    optionWidth = 0;
    optionFont = 0;
    contentWidth = 0;
    itemHeight = 0;
    iconSlotWidth = 0;
    textGap = 0;
    rowStep = 0;
    headerTop = 0;
    lineSpacing = 0;
    optionRowHeight = 0;
    cursorStyle = 0;
    textColor = 0;
    backgroundColor = 0;
    borderColor = 0;
    cursorColor = 0;
    titleColor = 0;
    barColor = 0;
    highlightColor = 0;
    keyColor = 0;
    paletteColor = 0;
    backdropColor = 0;
    frameCounter = 0;
    screenId = -1;
    paused = false;
    exitRequested = false;
    frameStartTime = System.currentTimeMillis();
    stateTimer = 0L;
    lastTickTime = 0L;
    frameDelta = 0L;
    backBuffer = null;
    backBufferGraphics = null;
    needsRedraw = true;
    recordData = new byte[5];
    itemFlags = new byte[] { 1, 0, 1, 0, 0, 0 };
    players = new Player[2];
    menuLayouts = new int[][] { { 24, 25, 27, 0 }, { 24, 25, 26, 27, 0 }, { 20, 21, 22, 1 } };
    pendingPlatformRequest = false;
    pendingExit = false;
    transitionFrames = null;
    fadeLevel = 0;
    mainMenuIds = new int[] { 34, 35, 36, 37, 38, 39, 40, 41 };
    visibleMenuIds = new int[0];
    scrollDirection = 1;
    screenStack = new int[20][3];
    stackTop = -1;
  }
}
