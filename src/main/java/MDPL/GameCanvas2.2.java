/*
 * Runs every screen and play phase of the canvas through one integer state machine. runState
 * dispatches on a state number, and the states hand control to each other through pushState,
 * popState, replaceState and setRootState around stateStack and stateIndex. Many overlay states
 * first run the state below them with ready false, so the scene underneath keeps animating while
 * only the top state reads keys. Nearly all data is static and shared, so what a state's enter
 * step sets up, its leave step must undo. Flags such as aimPaused or rollPaused remember what a
 * state froze when it pushed state 26 or 75.
 */
package MDPL;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

/**
 * Nearly all data lives in static fields shared by every state. Only instanceBuffer, blinkTimer,
 * subStateStack and subStateIndex belong to the instance, and of these the sub-state pair drives
 * states 43 and 44.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

    private static Object[] resourceCache;

    private static byte[] data;

    private static DataInputStream dataStream = null;

    private static Player musicPlayer;

    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];

    static int currentScreen = -1;

    public static byte[] charIndexMap;

    static StringBuffer textBuffer;

    private static ButtonNode screen;

    private static byte phase;

    private static byte menuSelect;

    /**
     * Paired with keyState: the states test keyState & ~lastKeys to get the bits that are set in
     * keyState but clear here. A held key therefore fires such a branch once, while isKeyHeld and
     * plain keyState tests react on every update.
     */
    static int lastKeys;

    /**
     * Current key bits as a mask. State 37's enter step zeroes it and lastKeys together, so
     * nothing pressed on an earlier screen counts as newly set on the menu.
     */
    static int keyState;

    /**
     * Set from frameCounter when state 37 is entered; runState reads it nowhere else.
     */
    static int cursorY;

    static int frameCounter;

    static int frameCount;

    static int focusIndex = 0;

    /**
     * Set true when state 17 is left and when state 1 is entered. Cleared by state 16's enter step
     * and by every metering update of state 17.
     */
    static boolean paused;

    static int[] pathBuffer;

    static int[] scores;

    static Sprite playerSprite;

    static Sprite activeSprite = null;

    static int[] counts = null;

    /**
     * Zeroed by state 21's enter step whenever hasPlayerTurn is set.
     */
    static int flags;

    /**
     * Read by state 4 while isWinning is set. Bits 15 down to 1 are scanned for the highest set
     * bit, the carObjects entry with that index is moved back, and the bit is cleared. Bit 0 is
     * never examined, so a mask holding only bit 0 counts as empty.
     */
    static int finishedMask;

    static boolean isReady;

    /**
     * Eight slots read as two groups of four at index activeIndex << 2, so side 0 uses slot 0 and
     * side 1 uses slot 4. State 22 checks bit 0x100 of a side's first slot, and also tests that
     * slot for exactly 0x100.
     */
    static int[] playerFlags = new int[8];

    static int[] dragDelta = new int[2];

    static int activeMask;

    static int flashTicks;

    static boolean isSpecialA;

    static boolean isSpecialB;

    static int altIndex;

    int[] instanceBuffer = new int[8];

    int blinkTimer;

    static int gameTime;

    static int accum;

    static int[] stageLayout;

    static boolean fullscreenFlag;

    static boolean hasSpecial;

    static int counter;

    static int delay;

    static boolean dirtyFlag;

    static int gridCols;

    static int gridRows = 0;

    /**
     * Stack of sub-state numbers passed to onStateEvent in states 43 and 44. Both enter steps
     * reset it to the single entry 0, and the outer state treats a top value of -1 as finished.
     */
    int[] subStateStack = new int[8];

    /**
     * Index of the top entry of subStateStack; both enter steps reset it to 0.
     */
    int subStateIndex;

    /**
     * Menu indices that state 38's screen 6 will not confirm. confirmStage runs only when
     * containsValue does not find menuIndex in this array.
     */
    public static int[] lockedStages = {1, 2};

    /**
     * Initialised from firstIndex plus one, and thirdIndex from this plus one, so the three are
     * consecutive values.
     */
    public static int secondIndex = GameCanvas2.firstIndex + 1;

    public static int thirdIndex = GameCanvas2.secondIndex + 1;

    public static byte defaultFlag = 0;

    /**
     * Attribute name copied into versionUrl just before running is cleared: by state 26 for menu
     * index 1 and by state 37 for menu index 0.
     */
    public static String MIDLET_FULLVERSION_URL_KEY = "MIDLET-FULLVERSION-URL";

    /**
     * Stays null until one of those two branches sets it to MIDLET_FULLVERSION_URL_KEY.
     */
    public static String versionUrl = null;

    /**
     * Hidden when state 37 commits a selection, then hidden and set to null when state 37 is left.
     */
    public static ButtonNode cacheItem = null;

    public static long startTime = 0L;

    public static int timeLimit = 90000;

    static int menuOffset;

    /**
     * Set true by the message and page states, after a loading pass with loadMode 1, and by state
     * 26's leave step. Set false on entering states 26 and 37 and on leaving 66. State 75's leave
     * step requests a redraw only while it is true and the state below is not 66.
     */
    static boolean hadSave;

    static boolean autoPlay;

    /**
     * While true, state 22 stops working through its result checks and only waits. Newly set bits
     * 0x4000 reopen dialog state 28, and a held bit 0x200 opens state 42. Choosing menu index 2 in
     * state 28 sets it.
     */
    static boolean holdResult;

    /**
     * Chooses how states 69 and 3086 onward draw a page. Values 0, 1 and 2 go through drawLines
     * centred at x 64; any other value (3 is the one set here) goes through drawStyledText at x 8.
     */
    static byte textPageType;

    /**
     * Set to 8 by state 19 or 20 when a shot passes their power or speed test, and to 0 for weak
     * shots and on leaving state 21. State 21 turns showGuide back on after a pause only while it
     * is 0 or less.
     */
    static byte accuracy;

    /**
     * One flag per side, indexed by activeIndex. State 22 clears it and queues message 5374005
     * once the side's first playerFlags slot has bit 0x100.
     */
    static boolean[] buttonHeld = new boolean[2];

    /**
     * Computed by hasBonus when state 22 is entered. In appMode 4 with bonusCount above zero,
     * state 22 shows bonusCount once as the frame of cursorSprites[0] and clears the flag.
     */
    static boolean showBonus;

    /**
     * Palette being previewed on state 38's screen 6. Leaving stores it into playerPalettes only
     * if its bit is set in unlockedPalettes.
     */
    static int selectedPalette;

    /**
     * Set when state 19 starts with lastPower at 13108 or more, and cleared when state 19 is left.
     */
    static boolean strongShot;

    /**
     * Each of these flags records that one state froze or hid views because an interruption or
     * newly set bits 0x8000 pushed state 26 or 75. The same state's next update sees the flag,
     * restores exactly those views and clears it. Owners: introPaused state 60, flightPaused 20,
     * rollPaused 21, powerPaused 17, swingPaused 18, strokePaused 19, cpuPaused 44, aimPaused 8,
     * mainPaused 9, replayPaused 58.
     */
    static boolean introPaused;

    static boolean flightPaused;

    static boolean rollPaused;

    static boolean powerPaused;

    static boolean swingPaused;

    static boolean strokePaused;

    static boolean cpuPaused;

    static boolean aimPaused;

    static boolean mainPaused;

    static boolean shotPaused;

    static boolean replayPaused;

    /**
     * Remembers that timeBar was visible when state 26 or 58 hid it, so the resume step shows it
     * again.
     */
    static boolean timeBarShown;

    /**
     * Set by state 26's enter step when mapView was visible, so its leave step reopens the map and
     * sets mapOpen again.
     */
    static boolean mapWasOpen;

    /**
     * Raised whenever placement, camera rotation or a resume changes the view, and on entering
     * state 9. runState itself only ever sets it to true.
     */
    static boolean redrawScene = true;

    static int hitCount;

    static int missCount;

    static int foulCount;

    static int idleTicks;

    /**
     * Counts updates of state 43 or 44. After more than three updates (43) or at least three (44),
     * timeBar switches from animation 0 to looping animation 1. Both states reset it to 0 on
     * leaving or pausing.
     */
    static int stepCount;

    /**
     * Position of activeUnit saved on entering state 43. Once a free spot is found, the unit is
     * put back here and state 58 animates it to the spot held in its target.
     */
    static int[] savedPosition = makeVector(0, 0);

    /**
     * Tells states 4 and 43 whether the unit was placed this turn. State 4's enter step clears it,
     * and states 8 and 43 set it. State 4 re-enters placement only while positionLocked holds and
     * this is false.
     */
    static boolean unitPlaced;

    static boolean foulCommitted;

    /**
     * Fixed at 11 by state 69's enter step; the page splitter closes a page when its line counter
     * reaches this value.
     */
    static int linesPerPage;

    /**
     * While state 69 splits text, this holds the computed page count plus 15 spare array slots.
     * Afterwards it is reset to the number of pages actually filled.
     */
    static int pageCount;

    static int pageIndex;

    /**
     * Variant picked in state 36 (0, 1 or 2), with gameMode set to the same value. It selects the
     * description strings 5570560 + 2 * modeChoice and the next id, and a value of 1 chooses state
     * 72 over 3.
     */
    static int modeChoice;

    static boolean[] unlockedFlags;

    /**
     * Selects what loading state 2 does. With 1, entering swaps sound sets, colours and font. When
     * isEnabled(loadMode) is true and loadMode is not 0, state 2 passes straight to nextState.
     */
    static int loadMode;

    static int startX;

    static int startY;

    static int endX;

    static int endY;

    static int markerX;

    static int markerY;

    static int markerSize;

    static int markerStep;

    /**
     * Progress counter of loading state 2, which hands over once it reaches 5. State 0's leave
     * step sets it to -1, so the first pass after the intro starts at 0 and every later pass
     * starts at 2.
     */
    static int loadingState;

    /**
     * Turns true on the 13th intro update; from then on image 57 is drawn inside a widening clip.
     */
    static boolean hasTiles;

    /**
     * Intro update counter. It decides when hasTiles starts, sets the clip width 40 + (toggleCount
     * - 12) * 6 + 11, and at 29 triggers the hand-off to loading.
     */
    static int toggleCount;

    /**
     * Grows by 7 on every intro update once hasTiles is set, starting from 40.
     */
    static int gap = 40;

    /**
     * Changes by +6 per intro update while toggleCount is below 12 and by -3 after that. From -32
     * it climbs to 40 over the first 12 updates, then falls back.
     */
    static int gravity = -32;

    /**
     * When true, state 37's leave step keeps its menu items instead of calling hideMenu.
     */
    static boolean keepMenu;

    /**
     * When true, state 26 rebuilds its screen and labels on every update and its leave step skips
     * hideMenu.
     */
    static boolean menuRebuild;

    static byte[] levelData;

    /**
     * Compared against 3 and 56. With 3, the end of a round goes through bonus handling in states
     * 6 and 22. With 56, state 6 simply pops, and the map tutorial message in state 10 becomes
     * possible.
     */
    static byte clipMode;

    /**
     * Branch selector for modes 0 to 5. State 63 sets 4, and 5 runs the tutorial branches. State
     * 38's versus choices set 2 and 3, and in 1 state 36 writes the save record.
     */
    static int appMode;

    /**
     * Main menu index committed in state 37. A value of 2 makes states 7, 60 and 61 write the save
     * record on leaving. Values 7 and 10 turn state 36 into a description browser that starts no
     * game.
     */
    static int menuChoice;

    /**
     * Variant set in state 36. A value of 1 blocks the held-0x200 shortcut to state 42 and enables
     * the coin-toss and foul dialogs in state 22. A value of 2 shows the hint in state 9 whatever
     * the turn.
     */
    static int gameMode;

    /**
     * String id shown by dialog state 28; together with menuIndex it selects what the answer does.
     */
    static int dialogMessage;

    /**
     * Which screen state 38 shows and handles. Values 3, 4, 6 and 10 have their own enter, update
     * and leave logic; any other value only moves the selection.
     */
    static int subMenu;

    static boolean recordFlag;

    /**
     * Index of the saveRecords row written by writeRecord and cleared by clearRecord; state 28
     * also reads and updates several columns of that row.
     */
    static int saveSlot;

    /**
     * Entry i equals i times 65536. State 6 adds the entry for selectedTeams[1] to a message id,
     * so team 2 adds 131072 to the base id.
     */
    static int[] angleTable = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};

    static byte menuPhase;

    static boolean versusView;

    static boolean assisted;

    /**
     * Raised in state 9 by newly set bits 0x4000 while positionLocked holds. States 4 and 9 then
     * switch to re-placing the unit, and states 8 and 43 clear it on leaving.
     */
    static boolean skipRequested;

    /**
     * Frame shown by hintSprite; while it is 0, state 9 leaves the hint untouched.
     */
    static byte hintFrame;

    /**
     * 0 means an ordinary round, and many of state 22's dialogs run only then. Any other value
     * sends state 22 to state 6, where 1 or 2 together with activeIndex decides winnerSide.
     */
    static byte bonusType;

    /**
     * While true, a turn starts by re-placing the unit (state 4) and state 9 shows the alternate
     * label pair. State 21's enter step clears it, and so does the second answer to dialog
     * 5505070.
     */
    static boolean positionLocked;

    /**
     * Makes state 4 return finished carObjects one per update before the turn goes on. Cleared
     * when finishedMask has no set bit between 1 and 15.
     */
    static boolean isWinning;

    /**
     * Routes state 4: false pushes state 9 or 44, true pushes state 18. It is set when state 17
     * confirms or when state 43 or 44 finishes, and cleared by state 22's leave step.
     */
    static boolean needsRedraw;

    static boolean mapShown;

    static boolean viewLocked;

    static boolean mapLocked;

    /**
     * Copy of shotPower saved on every metering update of state 17. States 43 and 44 copy it back,
     * and state 19 tests it against 13108.
     */
    static int lastPower;

    /**
     * Driven by updatePowerMeter in state 17. State 19 compares it with 8192 and 15485 to choose
     * the sound and the accuracy value.
     */
    static int shotPower;

    static boolean powerRising = true;

    static boolean selectionMade;

    /**
     * Cleared at the first step of a replayed shot in state 20, then set by state 21 once 600 ms
     * have passed since shotStartTime. Shots with hasPlayerTurn set it at once.
     */
    static boolean listenerDone;

    /**
     * clockMillis recorded at the first replay step; state 21 uses it for the 600 ms delay.
     */
    static long shotStartTime;

    /**
     * Vector set through setVectorXY. Tutorial steps point it at (0, 1) or along the offset from
     * activeUnit to carObjects[2].
     */
    static int[] cameraPos = makeVector(0, 0);

    /**
     * Position compared in states 18 and 19. It starts at, and is reset to, 131072. State 18 picks
     * animation 9 at exactly 36864, and state 19 releases the shot at 36864 or below.
     */
    static int swingPos = 131072;

    /**
     * Sprite whose view animation number (0, 1, 4, 5 and 8 to 11) the play states set to match
     * their phase. Most states also freeze, hide or update it.
     */
    static Sprite focusNode;

    static Sprite activeUnit;

    static Sprite hudSprite;

    /**
     * Sprite that state 58 moves toward its target and shows. States 4 and 43 point it at the car
     * or unit being placed.
     */
    static Sprite cursorSprite;

    static ButtonNode startItem;

    static ButtonNode cameraNode;

    static ButtonNode exitButton;

    /**
     * One bar per side, indexed by activeIndex; the metering, swing and rolling states freeze,
     * unfreeze, show and hide the active one.
     */
    static ButtonNode[] barViews;

    static ButtonNode[] cursorSprites;

    /**
     * Indexed by team number; state 60 slides the two selected teams' entries toward each other.
     */
    static ButtonNode[] teamSprites = new ButtonNode[9];

    static ButtonNode vsSprite;

    static ButtonNode bonusSprite;

    static ButtonNode[] arrows;

    static int pressedItem = -1;

    static int releasedItem = -1;

    /**
     * Three option items. State 28 hides all three on leaving, while other screens hide only the
     * first optionCount of them.
     */
    static ButtonNode[] optionNodes = new ButtonNode[3];

    static ButtonNode logoSprite;

    static ButtonNode pageCursor;

    static ButtonNode timeBar;

    static ButtonNode hintSprite;

    static boolean logoDone;

    /**
     * Pool of 13 item slots reused by menus, pages, cutscenes and the intro prompt; each state
     * frees the slots it filled in its own leave step.
     */
    static ButtonNode[] menuItems = new ButtonNode[13];

    static int menuTop;

    static int menuItemCount;

    static int optionCount;

    static int menuIndex;

    static ButtonNode menuPanel;

    static ButtonNode menuCursor;

    static ButtonNode menuFrame;

    static boolean menuVisible;

    static boolean dialogSkipped;

    /**
     * Read as left, top, width and height. State 37 puts the up arrow 2 above the top and the down
     * arrow at top plus height, and resets all four values to the full 128 by 160 area when a
     * selection is committed.
     */
    static int[] menuClip = new int[4];

    /**
     * State 37 acts on menuIndex only once this reaches 5.
     */
    static int menuState;

    static int menuLeft;

    static int menuWidth;

    static int menuHeight;

    static int menuGap;

    static ButtonNode pausePanel;

    static ButtonNode pauseLabel;

    static ButtonNode messageBox;

    static int messageHeight;

    static int messageTop;

    static int messageLeft;

    static ButtonNode downArrow;

    static ButtonNode upArrow;

    static int spinX;

    static int spinY;

    static int spinPower;

    static int spinMax;

    static Sprite[][] spriteGrid = new Sprite[75][2];

    /**
     * Saved into savedTarget before a swing and restored after a replayed shot; state 21 sets it
     * to 0 for shots with hasPlayerTurn.
     */
    static int cameraTarget;

    /**
     * Selects the row of tutorialMessages. Tutorial 4 has a two-phase key lesson in state 9, and
     * tutorial 3 has a map message in state 10.
     */
    static int tutorialIndex;

    /**
     * Key bits the current tutorial lesson waits for. A newly set bit 0x400, 0x2 or 0x8 that is
     * also in this mask sets tutorialKeyHit in state 9.
     */
    static int tutorialKeys;

    static boolean tutorialKeyHit;

    /**
     * Offset into the tutorial row; the message shown is entry 1 + tutorialStep.
     */
    static int tutorialStep;

    /**
     * A positive value asks state 9 to advance the tutorial; the value 3 marks the second phase of
     * tutorial 4.
     */
    static int tutorialHint;

    /**
     * When true and tutorialHint is positive, state 9's next ready update shows the next tutorial
     * message and then clears this flag.
     */
    static boolean tutorialPending;

    static boolean tutorialActive;

    /**
     * When set, leaving message state 40 ends the tutorial and calls setRootState(nextState)
     * instead of popping.
     */
    static boolean tutorialReturn;

    static boolean tutorialShown;

    /**
     * One row of message ids per tutorial. Entries 1 + tutorialStep are the steps; the last entry,
     * or the one before it, is queued by state 22 when the tutorial round ends.
     */
    static int[][] tutorialMessages;

    /**
     * Bit mask of palettes that may be kept. Only bit 0 starts set, so palette 0 is the only one
     * stored until more bits are added. For example, selectedPalette 2 is kept only if the bit
     * with value 4 is set.
     */
    static int unlockedPalettes = 1;

    /**
     * Bit mask of selectable teams. 63 sets bits 0 to 5, so state 38 lists up to six teams, and
     * the down arrow, shown only for more than six entries, stays hidden.
     */
    static int unlockedTeams = 63;

    /**
     * The teamOrder entry under teamCursor when the team screen confirms. Values of 6 and above
     * make side 1 take team chosenTeam - 6.
     */
    static int chosenTeam;

    static int bonusCount;

    /**
     * Number of teams copied into teamOrder when state 38 opens screen 4.
     */
    static int teamCount;

    static int teamCursor;

    /**
     * Set to 3 when the team screen of state 38 is left.
     */
    static int arrowDelay;

    /**
     * Runs one step of a game state: action 0 enters the state, 1 updates it
     * and 2 leaves it. Input is only handled when {@code ready} is set.
     */
    private void runState(int state, int action, boolean ready) {
        // The current state is stateStack[stateIndex]. Several overlay states read
        // stateStack[stateIndex - 1] to run the state beneath them or to adjust their leave step.
        switch (state) {
            case 0:
                if (action == 1) {
                    // Clears the full 128 by 160 area to colour 0 on every update, so the intro
                    // redraws from scratch.
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    // The counter has been incremented 13 times at this point, so the image pass
                    // starts on the 14th update.
                    if (toggleCount == 13) {
                        hasTiles = true;
                    }
                    if (hasTiles) {
                        gap += 7;
                        // The clip runs from y = 80 - image height with height 80 + image height,
                        // and its right edge grows 6 px per update. toggleCount 13 gives 40 + 6 +
                        // 11 = 57, and 20 gives 99, so the image is revealed from the left.
                        canvasGraphics.setClip(0, 80 - getImage(57).getHeight(), 40 + (toggleCount - 12) * 6 + 11, 80 + getImage(57).getHeight());
                        // Anchor 3 is HCENTER | VCENTER among the MIDP Graphics anchors, so image
                        // 57 is centred on (64, 80).
                        canvasGraphics.drawImage(getImage(57), 64, 80, 3);
                    }
                    drawButtonIcons(canvasGraphics);
                    gravity += toggleCount < 12 ? 6 : -3;
                    // The increment comes before the test, so the hand-off needs at least 29
                    // updates. While ready is false the counter keeps rising, and the first ready
                    // update after that passes.
                    if (++toggleCount >= 29 && ready) {
                        // loadMode 0 makes state 2 always run a real loading pass, after which
                        // state 1 is entered.
                        loadMode = 0;
                        nextState = 1;
                        replaceState(2);
                    }
                } else if (action == 0) {
                    // Loads the two int tables with ids 107 and 111 and acquires images 57 and 83,
                    // then calls loadPending(-1) before the first update draws image 57.
                    bannerBackX = 4;
                    obsRand = loadIntArray(obsRand, 107);
                    obsRows = loadIntArray(obsRows, 111);
                    acquire(57);
                    acquire(83);
                    loadPending(-1);
                    autoPlay = true;
                } else if (action == 2) {
                    // Builds tables and buttons, drops image 57, which is no longer drawn, and
                    // acquires 112 to 115 and 18. loadingState -1 marks the next loading pass as
                    // the first one.
                    loadTables2();
                    initSpeedTable();
                    initButtons();
                    release(57);
                    acquire(112);
                    acquire(113);
                    acquire(114);
                    acquire(115);
                    acquire(18);
                    loadingState = -1;
                }
                break;
            case 1:
                if (action == 1) {
                    // Copies the sound setting on every update; the leave step passes the last
                    // value on to menuToggled.
                    introShown = jukebox.Settings.soundEnabled;
                    if (ready) {
                        // State 1 moves on to state 74 on its first ready update.
                        replaceState(74);
                    }
                } else if (action == 0) {
                    // Loads the palette of the active side and clears the screen. introShown is
                    // forced true here, and each update then overwrites it from the sound setting.
                    ButtonNode.loadPalette(playerPalettes[activeIndex]);
                    introShown = true;
                    stopMidi();
                    resumeStage();
                    canvasGraphics.setColor(0);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    paused = true;
                } else if (action == 2) {
                    menuToggled = introShown;
                    // Clears slot 1 and frees menuItems 0 to 2 so later screens start with those
                    // slots empty.
                    clearSlot(1);
                    freeItem(menuItems[0]);
                    freeItem(menuItems[1]);
                    freeItem(menuItems[2]);
                    menuPanel.hide();
                }
                break;
            case 2:
                if (action == 1) {
                    // Waits until updateLoadingProgress has brought loadingState to 5 or more;
                    // only then, on a ready update, is nextState entered.
                    updateLoadingProgress();
                    if (ready && loadingState >= 5) {
                        replaceState(nextState);
                    }
                } else if (action == 0) {
                    // With loadMode 1, entering also stops the player and swaps the sound sets
                    // before colours and font are reset.
                    setLabels(-1, -1);
                    if (loadMode == 1) {
                        stopPlayer();
                        releaseSoundSet(true);
                        loadSoundSet(false);
                        setColorScheme(0);
                        initFont(bannerBackY);
                    }
                    // When isEnabled(loadMode) is true and loadMode is not 0, nothing is loaded
                    // and nextState replaces this state at once. Otherwise counting starts at 0
                    // after the intro (loadingState -1) and at 2 on any later pass.
                    if (isEnabled(loadMode) && loadMode != 0) {
                        replaceState(nextState);
                    } else {
                        loadingState = loadingState == -1 ? 0 : 2;
                        confirmedExit = true;
                    }
                } else if (action == 2) {
                    // Leaving after a loadMode 1 pass sets hadSave; confirmedExit and interrupted
                    // are reset for whatever comes next.
                    if (loadMode == 1) {
                        hadSave = true;
                    }
                    confirmedExit = false;
                    interrupted = false;
                }
                break;
            case 4:
                if (action == 1) {
                    // State 4 dispatches turns. Each ready update pushes one child state and
                    // regains control when that child pops, so these checks run again after every
                    // child returns.
                    updateDialog();
                    if (ready) {
                        // Queued messages and a pending side change take priority, through states
                        // 40 and 65.
                        if (!isQueueEmpty()) {
                            pushState(40);
                        } else if (layoutMode != activeIndex) {
                            layoutMode = activeIndex;
                            pushState(65);
                        } else {
                            int i;
                            // Returns finished cars one per update. Each pass takes the highest
                            // set bit between 15 and 1, clears it and returns, so a mask of 0xA0
                            // moves carObjects[7] first and carObjects[5] on the next pass.
                            if (isWinning) {
                                int[] save = new int[2];
                                int vSpeed = 0x12000;
                                // The loop stops at a set bit, or with i at 0, which means no car
                                // is left.
                                for (i = 15; i > 0; i--) {
                                    if ((finishedMask >> i & 1) != 0) {
                                        break;
                                    }
                                }
                                if (i > 0) {
                                    // move the finished car to a free spot and animate it there
                                    Sprite spr = carObjects[i];
                                    setVectorXY(save, spr.x, spr.y);
                                    spr.x = 0xa6000;
                                    spr.y = -0x98000;
                                    // Each probe moves y by vSpeed. From -0x98000 the spots tried
                                    // are -0x86000, -0x74000, -0x62000, -0x50000 and -0x3e000. The
                                    // next step, -0x2c000, passes the limit -0x2d000, so y jumps
                                    // to -0xaa000 and the search continues in the opposite
                                    // direction.
                                    while (Sprite.overlaps(spr)) {
                                        spr.y += vSpeed;
                                        if (spr.y >= -0x2d000) {
                                            spr.y = -0xaa000;
                                            vSpeed = -vSpeed;
                                        }
                                    }
                                    // The free spot becomes the target and the car goes back to
                                    // its old coordinates, so state 58 animates the move.
                                    // nextState -1 tells state 58 to pop instead of pushing a
                                    // further state.
                                    spr.removed = false;
                                    spr.inactive = false;
                                    spr.path = null;
                                    spr.state = 3;
                                    spr.view.setAnimation(2);
                                    setVectorXY(spr.target, spr.x, spr.y);
                                    spr.setPosition(save[0], save[1]);
                                    cursorSprite = spr;
                                    nextState = -1;
                                    finishedMask &= ~(1 << i);
                                    pushState(58);
                                    return;
                                }
                                // No car left: all sprites are reset and the winning pass ends.
                                Sprite.resetAll();
                                isWinning = false;
                            }
                            // A skip request without hasPlayerTurn becomes a forced re-placement.
                            // A side with unitTarget -1 uses placement state 8; any other side
                            // uses 43.
                            if (skipRequested && !hasPlayerTurn) {
                                cursorSprite = activeUnit;
                                nextState = unitTarget[activeIndex] == -1 ? 8 : 43;
                                positionLocked = true;
                            }
                            // Re-placement. State 43 is pushed by hand: stateIndex is raised, 43
                            // stored and its enter step run. State 8 is reached through state 58,
                            // which first slides activeUnit to (0xa4000, -0x19c000) and then
                            // pushes nextState 8.
                            if (positionLocked && !unitPlaced) {
                                resetGame();
                                cursorSprite = activeUnit;
                                nextState = unitTarget[activeIndex] == -1 ? 8 : 43;
                                if (nextState == 43) {
                                    stateIndex++;
                                    stateStack[stateIndex] = 43;
                                    runState(43, 0, false);
                                } else {
                                    setVectorXY(activeUnit.target, 0xa4000, -0x19c000);
                                    pushState(58);
                                }
                            } else if (!needsRedraw) {
                                // Aiming: state 9 when the active side's unitTarget is -1,
                                // otherwise state 44. When needsRedraw is already set, the aim is
                                // finished and state 18 follows instead.
                                listenerDone = false;
                                resetGame();
                                if (unitTarget[activeIndex] == -1) {
                                    pushState(9);
                                } else {
                                    pushState(44);
                                }
                            } else {
                                pushState(18);
                            }
                        }
                    }
                } else if (action == 0) {
                    // Every turn starts with the unit not yet placed.
                    unitPlaced = false;
                    prepareTurn();
                } else if (action == 2) {
                    disposeAll();
                    releasePanels();
                }
                break;
            case 6:
                if (action == 1) {
                    if (ready) {
                        if (!isQueueEmpty()) {
                            pushState(40);
                        } else if (clipMode == 3) {
                            // clipMode 3 ends through the bonus outcome. bonusType 1 restarts at
                            // root state 4, and 2 plays sound 3 and opens dialog 5505051. Any
                            // other value refreshes the sprites and moves to 72 or 3 depending on
                            // modeChoice.
                            fullRedraw = true;
                            if (bonusType == 1) {
                                setRootState(4);
                            } else if (bonusType == 2) {
                                stopSound();
                                playSound(3, true);
                                dialogMessage = 5505051;
                                pushState(28);
                            } else {
                                updateSprites();
                                replaceState(modeChoice == 1 ? 72 : 3);
                            }
                        } else if (clipMode == 56) {
                            popState();
                        } else if (appMode == 1) {
                            // In appMode 1, celebration state 57 runs first. After it, side 0
                            // winning goes to state 7 and any other result to 61.
                            if (!celebrationDone) {
                                pushState(57);
                            } else if (winnerSide == 0) {
                                replaceState(7);
                            } else {
                                // Drops two stack levels by hand. The leave steps of the top state
                                // and of the state below it run, the top slot is cleared and
                                // stateIndex lowered. State 61 then takes the lower slot and is
                                // entered. The branches below use the same pattern with 7 or 61.
                                runState(stateStack[stateIndex], 2, false);
                                stateStack[stateIndex--] = -1;
                                runState(stateStack[stateIndex], 2, false);
                                stateStack[stateIndex] = 61;
                                runState(61, 0, false);
                            }
                        } else if (winnerSide == 0 && appMode != 2) {
                            // Outside appMode 1, side 0 winning leads to state 7 unless appMode is
                            // 2. In appMode 2, state 7 follows only when winnerSide equals
                            // layoutMode; every other outcome goes to 61.
                            runState(stateStack[stateIndex], 2, false);
                            stateStack[stateIndex--] = -1;
                            runState(stateStack[stateIndex], 2, false);
                            stateStack[stateIndex] = 7;
                            runState(7, 0, false);
                        } else if (winnerSide == layoutMode && appMode == 2) {
                            runState(stateStack[stateIndex], 2, false);
                            stateStack[stateIndex--] = -1;
                            runState(stateStack[stateIndex], 2, false);
                            stateStack[stateIndex] = 7;
                            runState(7, 0, false);
                        } else {
                            runState(stateStack[stateIndex], 2, false);
                            stateStack[stateIndex--] = -1;
                            runState(stateStack[stateIndex], 2, false);
                            stateStack[stateIndex] = 61;
                            runState(61, 0, false);
                        }
                    }
                } else if (action == 0) {
                    focusNode.view.animation = 1;
                    // winnerSide is 0 when side 0 has bonusType 1 or side 1 has bonusType 2, else
                    // 1. For example, activeIndex 1 with bonusType 1 gives 1.
                    winnerSide = activeIndex == 0 && bonusType == 1 || activeIndex == 1 && bonusType == 2 ? 0 : 1;
                    // No outcome message for clipMode 3. The id is a base chosen by winnerSide
                    // plus angleTable[selectedTeams[1]], so team 3 adds 196608.
                    if (clipMode != 3 && (appMode == 1 || appMode == 0)) {
                        addMessage((winnerSide == 0 ? 4718594 : 4718593) + angleTable[selectedTeams[1]], 1);
                    }
                    if (clipMode != 3 && appMode == 4) {
                        addMessage((winnerSide == 0 ? 4718595 : 4718596) + angleTable[selectedTeams[1]], 1);
                    }
                } else if (action == 2) {
                    // Leaving hides focusNode's view and stops the list; appMode 5 keeps its
                    // panels.
                    focusNode.view.hide();
                    stopList();
                    if (appMode != 5) {
                        releasePanels();
                    }
                }
                break;
            case 7:
                if (action == 1) {
                    // An interruption opens state 75, and this update does nothing else.
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // Any newly set key bit, or expiry of the timer, clears running.
                    if (ready && ((keyState & ~lastKeys) != 0 || timerExpired())) {
                        running = false;
                    }
                } else if (action == 0) {
                    // Entering plays sound 2 and prepares the end screen; the save record is
                    // written on leaving only when menuChoice is 2.
                    setDialogFlag(true);
                    setLabels(-1, 5636116);
                    stopSound();
                    playSound(2, true);
                    prepareEndScreen();
                } else if (action == 2) {
                    if (menuChoice == 2) {
                        writeRecord(saveSlot);
                        saveSettings();
                    }
                    disposeAll();
                    clearTimer();
                }
                break;
            case 8:
                if (action == 1) {
                    if (interrupted) {
                        aimPaused = true;
                        activeUnit.view.frozen = true;
                        ballSprite.view.frozen = true;
                        cameraNode.hide();
                        pushState(26);
                        return;
                    }
                    // Bit 8 of tickCount makes cameraNode blink, shown for 8 ticks and hidden for
                    // 8.
                    if ((tickCount & 8) != 0) {
                        cameraNode.show();
                    } else {
                        cameraNode.hide();
                    }
                    // Resuming after state 26 unfreezes the two views the pause branch froze.
                    if (aimPaused) {
                        aimPaused = false;
                        activeUnit.view.frozen = false;
                        ballSprite.view.frozen = false;
                    }
                    if (!isQueueEmpty()) {
                        cameraNode.hide();
                        pushState(40);
                    } else {
                        updateDialog();
                        fadeColor();
                        // aimSpeed rises by 4096 per update while handleMovement returns true, up
                        // to 65536, and drops back to 16384 when it returns false. From 16384 it
                        // takes 12 moving updates to reach the cap.
                        aimSpeed = handleMovement() ? Math.min(aimSpeed + 4096, 65536) : 16384;
                        activeUnit.update();
                        ballSprite.update();
                        if (ready) {
                            // Same freeze steps as the interruption branch above, so the aimPaused
                            // resume branch can undo them.
                            if ((keyState & ~lastKeys & 0x8000) != 0) {
                                aimPaused = true;
                                activeUnit.view.frozen = true;
                                ballSprite.view.frozen = true;
                                cameraNode.hide();
                                pushState(26);
                            } else if ((keyState & ~lastKeys & 0x200020) != 0
                                    && !Sprite.overlaps(activeUnit)) {
                                // Newly set bits 0x200020 place the unit only where
                                // Sprite.overlaps reports no overlap; otherwise the press is
                                // ignored and aiming goes on.
                                ballSprite.view.setAnimation(0);
                                playMidi(6);
                                unitPlaced = true;
                                redrawScene = true;
                                popState();
                            } else if (gameMode != 1 && (keyState & 0x200) != 0) {
                                cameraNode.hide();
                                pushState(42);
                            }
                        }
                    }
                } else if (action == 0) {
                    prepareAim();
                    // cameraNode is a text item wrapped to width 63 and placed relative to panelX
                    // and panelY; it is freed on leaving.
                    cameraNode = allocItem(wrapText(getString(5636097), 63));
                    cameraNode.init(39, 41 + panelX, 100 + panelY, -99, -99, 1, 8, 2, false);
                } else if (action == 2) {
                    aimPaused = false;
                    freeItem(cameraNode);
                    // Leaving marks ballSprite inactive and sets unitPlaced, which stops state 4
                    // from re-entering placement, and consumes any pending skip request.
                    activeUnit.view.setMotion(1, -1);
                    focusNode.update();
                    if (skipRequested) {
                        skipRequested = false;
                        setDialogFlag(true);
                        focusNode.view.show();
                    }
                    ballSprite.inactive = true;
                    unitPlaced = true;
                }
                break;
            case 9:
                if (action == 1) {
                    // Running state 4 beneath with ready false only refreshes its dialog, because
                    // all of state 4's pushes require ready.
                    runState(stateStack[stateIndex - 1], 1, false);
                    // Interruption: hide the hint, freeze the unit and push state 26; mainPaused
                    // makes a later ready update undo it.
                    if (interrupted) {
                        if (hintSprite != null) {
                            hintSprite.hide();
                        }
                        mainPaused = true;
                        activeUnit.view.frozen = true;
                        pushState(26);
                        return;
                    }
                    if (ready) {
                        if (mainPaused) {
                            redrawScene = true;
                            mainPaused = false;
                            // Returning from a pause or message re-enables focusNode's view and
                            // forces a redraw.
                            focusNode.view.frozen = false;
                        }
                        // Messages, a pending side swap and a skip request all leave this state
                        // suspended with mainPaused set, so the branch above runs when control
                        // comes back.
                        if (!isQueueEmpty()) {
                            mainPaused = true;
                            activeUnit.view.frozen = true;
                            pushState(40);
                            return;
                        } else if (layoutMode != activeIndex) {
                            mainPaused = true;
                            activeUnit.view.frozen = true;
                            layoutMode = activeIndex;
                            pushState(65);
                            return;
                        } else if (skipRequested && positionLocked) {
                            // With a locked position, the skip targets the unit's current spot, so
                            // state 58 only plays the placement animation in place.
                            activeUnit.target[0] = activeUnit.x;
                            activeUnit.target[1] = activeUnit.y;
                            cursorSprite = activeUnit;
                            mainPaused = true;
                            pushState(58);
                            return;
                        } else if (tutorialPending && tutorialHint > 0) {
                            // Tutorial 4 moves the step counter by two per finished key lesson.
                            // With tutorialStep 0 and the key not yet pressed, it shows entry 2
                            // and stays at 0. Once the key was hit, it shows entry 3, moves to 2
                            // and then waits for bits 0xc400.
                            if (tutorialIndex == 4) {
                                if (tutorialHint != 3) {
                                    tutorialStep += 2;
                                    if (!tutorialKeyHit) {
                                        tutorialStep--;
                                        addMessage(
                                                tutorialMessages[tutorialIndex][1 + tutorialStep], 1);
                                        setVectorXY(cameraPos, 0, 1);
                                        redrawScene = true;
                                        tutorialStep--;
                                    } else {
                                        addMessage(
                                                tutorialMessages[tutorialIndex][1 + tutorialStep], 1);
                                        tutorialKeys = 0xc400;
                                        tutorialHint = 3;
                                        tutorialKeyHit = false;
                                    }
                                } else {
                                    // Second phase of tutorial 4. The counting is the same, but
                                    // until the key is hit the camera vector points from
                                    // activeUnit to carObjects[2]. Hitting the key ends the lesson
                                    // by clearing tutorialKeys and tutorialHint.
                                    tutorialStep += 2;
                                    if (!tutorialKeyHit) {
                                        tutorialStep--;
                                        addMessage(
                                                tutorialMessages[tutorialIndex][1 + tutorialStep], 1);
                                        tutorialStep--;
                                        setVectorXY(cameraPos,
                                                carObjects[2].x - activeUnit.x,
                                                carObjects[2].y - activeUnit.y);
                                        redrawScene = true;
                                    } else {
                                        addMessage(
                                                tutorialMessages[tutorialIndex][1 + tutorialStep], 1);
                                        tutorialKeys = 0;
                                        tutorialHint = 0;
                                    }
                                }
                            } else {
                                // Other tutorials show the next entry once and stop waiting.
                                tutorialStep++;
                                addMessage(tutorialMessages[tutorialIndex][1 + tutorialStep], 1);
                                tutorialHint = 0;
                            }
                            tutorialPending = false;
                            mainPaused = true;
                            activeUnit.view.frozen = true;
                            pushState(40);
                            return;
                        } else if ((keyState & ~lastKeys & 0x200020) != 0) {
                            // Newly set bits 0x200020 replace this state with the metering state
                            // 17 in the same stack slot.
                            replaceState(17);
                            return;
                        } else if ((keyState & ~lastKeys & 1) != 0 && !viewLocked) {
                            // Bit 1 opens map panning in state 10 unless viewLocked is set; state
                            // 10 returns here on bit 1 or 0x4000.
                            replaceState(10);
                            return;
                        } else if ((keyState & ~lastKeys & 0x8000) != 0) {
                            if (hintSprite != null) {
                                hintSprite.hide();
                            }
                            mainPaused = true;
                            activeUnit.view.frozen = true;
                            pushState(26);
                            return;
                        } else {
                            // Bits 0x4000 either leave for state 38's screen 10 (appMode 5 outside
                            // an active tutorial) or, with a locked position, raise skipRequested,
                            // which the branch above picks up on the next ready update.
                            if ((keyState & ~lastKeys & 0x4000) != 0) {
                                if (appMode == 5 && !tutorialActive) {
                                    subMenu = 10;
                                    setRootState(38);
                                    return;
                                } else if (positionLocked) {
                                    skipRequested = true;
                                }
                            }
                            if (gameMode != 1 && (keyState & 0x200) != 0) {
                                mainPaused = true;
                                pushState(42);
                                return;
                            }
                        }
                    }
                    // While the position is locked and isSlotUsed(0) is false, the locked label
                    // pair keeps being set.
                    if (positionLocked && !isSlotUsed(0)) {
                        setLabels(5636118, 5636117);
                    }
                    // cameraMoved still holds the previous update's result, so commitCamera runs
                    // on the update after each move, including the first update after the keys are
                    // released.
                    if (cameraMoved) {
                        commitCamera();
                    }
                    cameraMoved = false;
                    // Held bits turn the camera by rotateSpeed in either direction. New bits 0x400
                    // turn it by a fixed 0x200000, and new bits 0x2 or 0x8 call cycleTarget
                    // forward or back. A new press also counts as the awaited tutorial key when
                    // its bit is in tutorialKeys.
                    if (isKeyHeld(0x140110)) {
                        cameraMoved = true;
                        rotateCamera(rotateSpeed);
                    } else if (isKeyHeld(0xa0044)) {
                        cameraMoved = true;
                        rotateCamera(-rotateSpeed);
                    } else if ((keyState & ~lastKeys & 0x400) != 0) {
                        if ((tutorialKeys & 0x400) != 0) {
                            tutorialKeyHit = true;
                        }
                        cameraMoved = true;
                        rotateCamera(0x200000);
                    } else if ((keyState & ~lastKeys & 0x2) != 0) {
                        if ((tutorialKeys & 0x2) != 0) {
                            tutorialKeyHit = true;
                        }
                        cameraMoved = true;
                        cycleTarget(1);
                    } else if ((keyState & ~lastKeys & 0x8) != 0) {
                        if ((tutorialKeys & 0x8) != 0) {
                            tutorialKeyHit = true;
                        }
                        cameraMoved = true;
                        cycleTarget(-1);
                    }
                    // rotateSpeed grows by 4096 per moving update up to 131072, reached after 31
                    // moves in a row from 4096, and returns to 4096 on the first update without
                    // movement.
                    if (cameraMoved) {
                        exitButton.animation = 0;
                        redrawScene = true;
                        rotateSpeed = Math.min(rotateSpeed + 4096, 131072);
                        focusNode.update();
                    } else {
                        rotateSpeed = 4096;
                    }
                    // The hint appears on the player's turn in gameMode 0 or 1, or always in
                    // gameMode 2, and only for a nonzero hintFrame. It is created once and reused.
                    if ((hasPlayerTurn && (gameMode == 0 || gameMode == 1) || gameMode == 2)
                            && hintFrame != 0) {
                        if (hintSprite == null) {
                            hintSprite = new ButtonNode();
                            hintSprite.init(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        hintSprite.frame = (short) hintFrame;
                        // For a side with unitTarget -1, the hint blinks on bit 0 of tickCount,
                        // switching every tick; for other sides its visibility is left as it is.
                        if (unitTarget[activeIndex] == -1) {
                            if ((tickCount & 1) == 0) {
                                hintSprite.show();
                            } else {
                                hintSprite.hide();
                            }
                        }
                        hintSprite.dirty = true;
                    }
                } else if (action == 0) {
                    tutorialKeyHit = false;
                    redrawScene = true;
                    mainPaused = false;
                    // The label pair depends on positionLocked and appMode; during an active
                    // tutorial in appMode 5 the labels are left unchanged.
                    if (!positionLocked && appMode != 5) {
                        setLabels(-1, 5636117);
                    } else if (appMode != 5) {
                        setLabels(5636118, 5636117);
                    } else if (!tutorialActive) {
                        setLabels(5636112, 5636117);
                    }
                    assisted = false;
                    // Entering hides both bars, shows focusNode and the exit button, unfreezes the
                    // unit and calls collectTargets.
                    resetGame();
                    setSpriteFlags(true, true, true, false);
                    barViews[0].hide();
                    barViews[1].hide();
                    focusNode.view.show();
                    focusNode.update();
                    exitButton.animation = 0;
                    exitButton.show();
                    activeUnit.view.frozen = false;
                    returnToMap = false;
                    collectTargets();
                    setDialogFlag(true);
                } else if (action == 2) {
                    // Leaving clears tipShown, freezes the unit, sets focusNode's animation 1 and
                    // hides the hint if it was showing.
                    tipShown = false;
                    tutorialKeyHit = false;
                    mainPaused = false;
                    if (hintSprite != null && hintSprite.isVisible()) {
                        hintSprite.hide();
                    }
                    exitButton.hide();
                    activeUnit.view.frozen = true;
                    focusNode.view.animation = 1;
                    setDialogFlag(true);
                }
                break;
            case 10:
                if (action == 1) {
                    // Map panning is stacked over state 4 in the same way as state 9.
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(26);
                        return;
                    }
                    // Labels are set only while isSlotUsed(0) is false, so whatever occupies that
                    // slot is not overwritten.
                    if (!isSlotUsed(0)) {
                        setLabels(5636121, 5636117);
                    }
                    // A held direction pans by 16384 per update. The first matching mask wins, so
                    // only one axis moves per update.
                    if (isKeyHeld(0x80040)) {
                        panCamera(16384, 0);
                    } else if (isKeyHeld(0x40010)) {
                        panCamera(-16384, 0);
                    } else if (isKeyHeld(0x20004)) {
                        panCamera(0, -16384);
                    } else if (isKeyHeld(0x100100)) {
                        panCamera(0, 16384);
                    }
                    if (ready) {
                        if (!isQueueEmpty()) {
                            pushState(40);
                        } else if (layoutMode != activeIndex) {
                            layoutMode = activeIndex;
                            pushState(65);
                        } else if ((keyState & ~lastKeys & 0x8000) != 0) {
                            pushState(26);
                        } else if (((keyState & ~lastKeys & 0x4000) != 0)
                                || ((keyState & ~lastKeys & 1) != 0)) {
                            // Bits 0x4000 or 1 close the map, unfreeze the views and return to
                            // state 9 in the same slot. Bits 0x200020 close it and go straight to
                            // state 17.
                            mapView.hide();
                            focusNode.view.frozen = false;
                            exitButton.frozen = false;
                            activeUnit.view.frozen = false;
                            mapOpen = false;
                            returnToMap = false;
                            fullRedraw = true;
                            replaceState(9);
                        } else {
                            // Bit 0x800 toggles mapShown unless mapLocked is set. In tutorial 3,
                            // step 1, under clipMode 56, showing the map queues message 5373973,
                            // with 2 or 1 as the second argument depending on mapView visibility.
                            if (((keyState & ~lastKeys & 0x800) != 0) && !mapLocked) {
                                mapShown = !mapShown;
                                if (clipMode == 56 && tutorialIndex == 3 && mapShown
                                        && tutorialStep == 1) {
                                    addMessage(5373973, mapView.isVisible() ? 2 : 1);
                                }
                                mapView.dirty = true;
                            }
                            if ((keyState & ~lastKeys & 0x200020) != 0) {
                                mapView.hide();
                                mapOpen = false;
                                replaceState(17);
                            }
                        }
                    }
                } else if (action == 0) {
                    setDialogFlag(true);
                    setLabels(5636121, 5636117);
                    startLevelPrep();
                }
                break;
            case 16:
                if (action == 1) {
                    // State 16 runs over state 4 like the aiming states and only waits for bits
                    // 0x200020 (state 17) or 0x8000 (state 26).
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(26);
                    } else {
                        focusNode.update();
                        if (ready) {
                            if ((keyState & ~lastKeys & 0x200020) != 0) {
                                replaceState(17);
                            } else if ((keyState & ~lastKeys & 0x8000) != 0) {
                                pushState(26);
                            }
                        }
                    }
                } else if (action == 0) {
                    // Entering clears shotPower, marks the unit's view dirty and clears paused.
                    shotPower = 0;
                    activeUnit.view.dirty = true;
                    setDialogFlag(true);
                    paused = false;
                }
                break;
            case 17:
                if (action == 1) {
                    // Metering stacked over state 4. Both the interruption branch and bits 0x8000
                    // hide the active bar and freeze focusNode, and the powerPaused branch
                    // restores them.
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        powerPaused = true;
                        barViews[activeIndex].hide();
                        focusNode.view.frozen = true;
                        pushState(26);
                    } else {
                        if (powerPaused) {
                            setLabels(5636121, 5636117);
                            powerPaused = false;
                            barViews[activeIndex].show();
                            focusNode.view.frozen = false;
                        }
                        if (ready) {
                            // Confirm: with needsRedraw set, state 4 pushes the swing state 18
                            // after this state pops.
                            if ((keyState & ~lastKeys & 0x200020) != 0) {
                                needsRedraw = true;
                                popState();
                                return;
                            } else if ((keyState & ~lastKeys & 0x8000) != 0) {
                                powerPaused = true;
                                barViews[activeIndex].hide();
                                focusNode.view.frozen = true;
                                pushState(26);
                                return;
                            } else if ((keyState & ~lastKeys & 0x4000) != 0) {
                                // Cancel: power drops to 0. With returnToMap set, control goes
                                // back to panning in state 10; otherwise popping lets state 4 push
                                // aiming again, since needsRedraw is still false.
                                shotPower = 0;
                                focusNode.update();
                                fullRedraw = true;
                                if (returnToMap) {
                                    activeUnit.view.frozen = true;
                                    replaceState(10);
                                } else {
                                    popState();
                                }
                                return;
                            }
                        }
                        // The meter runs only when no branch above has returned; lastPower keeps
                        // the latest value so that states 43 and 44 can restore it.
                        focusNode.update();
                        updatePowerMeter();
                        lastPower = shotPower;
                        paused = false;
                    }
                } else if (action == 0) {
                    powerPaused = false;
                    setLabels(5636121, 5636117);
                    barViews[activeIndex].frozen = false;
                    barViews[activeIndex].show();
                    // Entering sets animation 5 and restarts the meter from zero, rising.
                    focusNode.view.animation = 5;
                    powerRising = true;
                    shotPower = 0;
                    focusNode.update();
                    setDialogFlag(true);
                } else if (action == 2) {
                    // Leaving sets animation 1 back and sets paused.
                    focusNode.view.animation = 1;
                    paused = true;
                }
                break;
            case 18:
                if (action == 1) {
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        swingPaused = true;
                        barViews[activeIndex].frozen = true;
                        pushState(26);
                    } else {
                        if (swingPaused) {
                            swingPaused = false;
                            barViews[activeIndex].frozen = false;
                        }
                        focusNode.update();
                        // Animation 9 plays at exactly 36864 and animation 8 above swingThreshold;
                        // in between the animation is left unchanged.
                        if (swingPos == 36864) {
                            focusNode.view.animation = 9;
                        } else if (swingPos > swingThreshold) {
                            focusNode.view.animation = 8;
                        }
                        if (ready) {
                            if ((keyState & ~lastKeys & 0x8000) != 0) {
                                swingPaused = true;
                                barViews[activeIndex].frozen = true;
                                pushState(26);
                            } else if (replayFrames == -1 || hasPlayerTurn || replayMode == 3) {
                                // When there is no replay, on hasPlayerTurn, or in replayMode 3,
                                // the state moves to 19 once swingPos passes swingThreshold,
                                // saving cameraTarget so state 20 can restore it.
                                if (swingPos > swingThreshold) {
                                    savedTarget = cameraTarget;
                                    replaceState(19);
                                }
                            } else {
                                // Otherwise the update records or plays back replay data. When
                                // replayDelay has run out, a frame is encoded (after saving
                                // positions in replayMode 0) and the delay is reset to 50.
                                // Otherwise Sprite.advance is applied at most twice, stopping
                                // early once it returns a negative delay.
                                if (replayDelay <= 0) {
                                    if (replayMode < 3) {
                                        if (replayMode == 0) {
                                            saveLastPositions();
                                        }
                                        encodeFrame();
                                    }
                                    replayDelay = 50;
                                } else {
                                    for (int i = 0; i < 2; i++) {
                                        replayDelay = Sprite.advance(Sprite.replayData, replayDelay, true);
                                        if (replayDelay < 0) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else if (action == 0) {
                    // startTimeSetup is the only enter work, and there is no leave step.
                    startTimeSetup();
                }
                break;
            case 19:
                if (action == 1) {
                    // State 19 is stacked over state 4 like state 18.
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        strokePaused = true;
                        focusNode.view.animation = 0;
                        barViews[activeIndex].frozen = true;
                        pushState(26);
                    } else {
                        if (strokePaused) {
                            focusNode.view.animation = 4;
                            barViews[activeIndex].frozen = false;
                            strokePaused = false;
                        }
                        focusNode.update();
                        if (ready) {
                            if ((keyState & ~lastKeys & 0x8000) != 0) {
                                strokePaused = true;
                                focusNode.view.animation = 0;
                                barViews[activeIndex].frozen = true;
                                pushState(26);
                            } else if (swingPos <= 36864) {
                                // Release happens at swingPos 36864 or below. Shots above 8192
                                // play sound 12, and get accuracy 8 when the shot is by a side
                                // with unitTarget -1 on its own turn, above 15485 and without
                                // assistance. Weaker shots play sound 11 with accuracy 0.
                                if (shotPower > 8192) {
                                    if (unitTarget[activeIndex] == -1 && hasPlayerTurn
                                            && shotPower > 15485 && !assisted) {
                                        accuracy = 8;
                                        effectTime = 0;
                                    }
                                    playMidi(12);
                                } else {
                                    accuracy = 0;
                                    playMidi(11);
                                }
                                // Without hasPlayerTurn the shot goes through replay state 20;
                                // otherwise straight to state 21, which steps sprites until none
                                // moves.
                                if (!hasPlayerTurn) {
                                    replaceState(20);
                                } else {
                                    replaceState(21);
                                }
                            }
                        }
                    }
                } else if (action == 0) {
                    barViews[activeIndex].frozen = false;
                    // lastPower of 13108 or more makes this stroke strong.
                    if (lastPower >= 13108) {
                        strongShot = true;
                    }
                    strokePaused = false;
                    focusNode.view.animation = 4;
                    setLabels(-1, 5636117);
                } else if (action == 2) {
                    // Leaving resets power, sets focusNode animation 10, hides the exit button and
                    // sets idleDelay to 750. The arrows and cursorSprites[1] are frozen and marked
                    // dirty.
                    shotPower = 0;
                    focusNode.view.animation = 10;
                    exitButton.hide();
                    exitButton.frozen = false;
                    idleDelay = 750;
                    fullRedraw = true;
                    arrows[0].frozen = true;
                    arrows[0].dirty = true;
                    cursorSprites[0].dirty = true;
                    cursorSprites[1].frozen = true;
                    arrows[1].frozen = true;
                    arrows[1].dirty = true;
                    cursorSprites[1].dirty = true;
                    strongShot = false;
                }
                break;
            case 20:
                if (action == 1) {
                    // Replay state, stacked over state 4.
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        break;
                    }
                    if (flightPaused) {
                        redrawScene = true;
                        flightPaused = false;
                        focusNode.view.frozen = false;
                        // Resuming unfreezes focusNode and every carObjects entry among the 16
                        // that is not inactive.
                        for (int k = 0; k < 16; k++) {
                            if (!carObjects[k].inactive) {
                                carObjects[k].view.frozen = false;
                            }
                        }
                        setDialogFlag(true);
                    }
                    updateBalls();
                    focusNode.view.hide();
                    if (ready) {
                        // Only shots without hasPlayerTurn that have replay data are replayed;
                        // every other shot goes straight to state 21.
                        if (replayFrames != -1 && !hasPlayerTurn) {
                            // Each replay step begins once replayFrames has run out. The first
                            // step copies 32 elements of ballState to savedBallState, grants
                            // accuracy 8 when activeUnit speed is 0x2634 or more, plays sound 5
                            // and starts the 600 ms clock that state 21 reads.
                            if (replayFrames <= 0) {
                                if (replayIndex < replayMode) {
                                    if (replayIndex == 0) {
                                        System.arraycopy(ballState, 0,
                                                savedBallState, 0, 0x20);
                                        if (activeUnit.speed >= 0x2634) {
                                            accuracy = 8;
                                            effectTime = 0;
                                        }
                                        playMidi(5);
                                        shotStartTime = clockMillis;
                                        listenerDone = false;
                                    }
                                    stepReplay();
                                } else {
                                    // After replayMode steps, every sprite is reset to its home,
                                    // the layout is updated and the saved camera target is
                                    // restored before state 21 takes over.
                                    Sprite spr = Sprite.first;
                                    while (spr != null) {
                                        spr.reset(spr.home);
                                        spr = spr.next;
                                    }
                                    updateLayout();
                                    cameraTarget = savedTarget;
                                    replaceState(21);
                                }
                            } else {
                                // Between steps, Sprite.step(50) runs once per update and
                                // replayFrames counts down by one.
                                Sprite.step(50);
                                focusNode.update();
                                replayFrames--;
                            }
                        } else {
                            replaceState(21);
                        }
                    }
                } else if (action == 0) {
                    setLabels(-1, 5636117);
                    // trackBalls and showTrails stay on for the whole replay and are cleared on
                    // leaving. listenerDone starts true and is cleared at the first replay step.
                    trackBalls = true;
                    showTrails = true;
                    listenerDone = true;
                    placeSprite(activeUnit, false);
                    replayIndex = 0;
                    setSpriteFlags(false, true, false, false);
                    flightPaused = false;
                } else if (action == 2) {
                    trackBalls = false;
                    showTrails = false;
                }
                break;
            case 21:
                if (action == 1) {
                    // State 21 is stacked over state 4 like the replay.
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        rollPaused = true;
                        setSpriteFlags(true, true, false, false);
                        barViews[activeIndex].hide();
                        showGuide = false;
                        pushState(26);
                    } else {
                        updateBalls();
                        // Resuming unfreezes every active car and shows the bar again; showGuide
                        // comes back only when no accuracy bonus is active.
                        if (rollPaused) {
                            rollPaused = false;
                            for (int k = 0; k < 16; k++) {
                                if (!carObjects[k].inactive) {
                                    carObjects[k].view.frozen = false;
                                }
                            }
                            barViews[activeIndex].show();
                            setDialogFlag(true);
                            if (accuracy <= 0) {
                                showGuide = true;
                            }
                        }
                        // Animation 11 is cleared to 0 and hidden here; any other nonzero
                        // animation keeps updating.
                        if (focusNode.view.animation == 11) {
                            focusNode.view.animation = 0;
                            focusNode.view.hide();
                        } else if (focusNode.view.animation != 0) {
                            focusNode.update();
                        }
                        // For replayed shots, listenerDone turns true 600 ms after shotStartTime.
                        if (!listenerDone && shotStartTime + 600L <= clockMillis) {
                            listenerDone = true;
                        }
                        // movingCount is zeroed before Sprite.step, so the zero test below sees
                        // only what this step leaves in it.
                        Sprite.movingCount = 0;
                        Sprite.step(50);
                        // each frame one object is checked for leaving the table
                        int idx = tickCount & 0xf;
                        // The index is tickCount & 0xf, so each of the 16 cars is tested once
                        // every 16 ticks. With the 0x9000 margin, the limits are x below -0xd000
                        // or above 0x159000, and y above 0x11000 or below -0x249000.
                        Sprite spr = carObjects[idx];
                        if (spr.x + 0x9000 < -0x4000 || spr.x + -0x9000 > 0x150000
                                || -spr.y + 0x9000 < -0x8000
                                || -spr.y + -0x9000 > 0x240000) {
                            // The removed flag makes this run once per car: it is hidden, and its
                            // velocity and speed are zeroed.
                            if (!spr.removed) {
                                spr.removed = true;
                                spr.view.hide();
                                spr.velocity[0] = 0;
                                spr.velocity[1] = 0;
                                spr.speed = 0;
                            }
                        }
                        if (ready) {
                            if ((keyState & ~lastKeys & 0x8000) != 0) {
                                rollPaused = true;
                                setSpriteFlags(true, true, false, false);
                                barViews[activeIndex].hide();
                                showGuide = false;
                                pushState(26);
                            } else if (Sprite.movingCount == 0) {
                                // When no sprite is counted as moving, the shot is settled and
                                // result state 22 replaces this one.
                                setSpriteFlags(true, true, true, false);
                                settleShot();
                                replaceState(22);
                            }
                        }
                    }
                } else if (action == 0) {
                    effectTime = 0;
                    rollPaused = false;
                    setLabels(-1, 5636117);
                    trackBalls = true;
                    showTrails = true;
                    // Shots with hasPlayerTurn need no listener delay. They also redraw fully,
                    // reset cameraTarget and flags, and place activeUnit again.
                    if (hasPlayerTurn) {
                        listenerDone = true;
                    }
                    Sprite.resetAll();
                    collided = false;
                    if (hasPlayerTurn) {
                        fullRedraw = true;
                        showGuide = false;
                        cameraTarget = 0;
                        flags = 0;
                        placeSprite(activeUnit, false);
                        setSpriteFlags(false, true, false, false);
                    }
                    // Every shot clears foulCommitted and positionLocked before rolling starts.
                    foulCommitted = false;
                    positionLocked = false;
                } else if (action == 2) {
                    effectTime = 0;
                    trackBalls = false;
                    showTrails = false;
                    showGuide = false;
                    focusNode.view.animation = 0;
                    focusNode.view.hide();
                    accuracy = 0;
                }
                break;
            case 22:
                if (action == 1) {
                    // Result state, stacked over state 4; when it pops, state 4 starts the next
                    // turn.
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (ready) {
                        // The checks run in a fixed order, and most open a dialog or message and
                        // return. Each pending item is therefore handled on its own ready update,
                        // and the later checks wait until it closes.
                        if (!holdResult) {
                            if (cutscenePending) {
                                // A pending cutscene is dropped in appModes 4 and 5, or when
                                // cutscenes are off; otherwise state 55 plays it first.
                                if (appMode == 4 || !cutscenesOn || appMode == 5) {
                                    cutsceneSprite.hide();
                                    cutsceneSprite = null;
                                    cutscenePending = false;
                                } else {
                                    pushState(55);
                                    break;
                                }
                            }
                            // Coin toss in gameMode 1 ordinary play. When the side at layoutMode
                            // has unitTarget -1, dialog 5505069 asks. Otherwise randomBelow(2)
                            // assigns the sides, and message 5374023 or 5374022 reports the
                            // result.
                            if (coinTossPending && unitTarget[layoutMode] == -1 && gameMode == 1 && bonusType == 0) {
                                coinTossPending = false;
                                dialogMessage = 5505069;
                                pushState(28);
                                return;
                            }
                            if (coinTossPending && unitTarget[layoutMode] != -1 && gameMode == 1 && bonusType == 0) {
                                coinTossPending = false;
                                int temp = randomBelow(2);
                                assignSides(temp, 1 - temp);
                                addMessage(
                                        temp == 1 ? 5374023 : 5374022,
                                        1);
                            }
                            if (!isQueueEmpty()) {
                                pushState(40);
                                return;
                            }
                            if (layoutMode != activeIndex) {
                                layoutMode = activeIndex;
                                pushState(65);
                                return;
                            }
                            // The side's held flag is reported once when its first playerFlags
                            // slot has bit 0x100.
                            if (buttonHeld[activeIndex]
                                    && (playerFlags[(activeIndex << 2) + 0] & 0x100) != 0) {
                                buttonHeld[activeIndex] = false;
                                addMessage(5374005, 0);
                            }
                            // While foulCheck from the enter step holds and the position was
                            // locked, gameMode 1 ordinary play asks dialog 5505070 of a side with
                            // unitTarget -1 on its own turn without a foul. For other sides the
                            // check is just dropped.
                            if (foulCheck && positionLocked && unitTarget[activeIndex] == -1
                                    && gameMode == 1 && !foulCommitted && hasPlayerTurn && bonusType == 0) {
                                foulCheck = false;
                                dialogMessage = 5505070;
                                pushState(28);
                                return;
                            }
                            if (foulCheck && positionLocked && unitTarget[activeIndex] != -1
                                    && gameMode == 1 && bonusType == 0) {
                                foulCheck = false;
                            }
                            // Penalty and retry questions go only to sides with unitTarget -1. For
                            // other sides a pending penalty is cleared, and a retry already taken
                            // restarts the shot directly.
                            if (penaltyPending && unitTarget[activeIndex] == -1 && bonusType == 0) {
                                dialogMessage = 5505057;
                                pushState(28);
                                return;
                            }
                            if (penaltyPending && unitTarget[activeIndex] != -1 && bonusType == 0) {
                                penaltyPending = false;
                                penaltyAccepted = false;
                            }
                            if (retryOffered && unitTarget[activeIndex] == -1 && !retryTaken
                                    && bonusType == 0) {
                                dialogMessage = 5505058;
                                pushState(28);
                                return;
                            }
                            if (retryTaken && unitTarget[activeIndex] != -1 && bonusType == 0) {
                                retryOffered = false;
                                retryTaken = false;
                                barViews[activeIndex].hide();
                                restartShot();
                            } else if (appMode == 4 && showBonus && bonusCount > 0) {
                                // In appMode 4 the bonus count appears once per result as the
                                // frame of cursorSprites[0].
                                cursorSprites[0].frame = (short) bonusCount;
                                cursorSprites[0].dirty = true;
                                showBonus = false;
                                setDialogFlag(true);
                            }
                            // In clipMode 3, the hint is placed once, 0x16000 to the right of
                            // activeUnit, the bonus starts and the state pops back to state 4.
                            if (clipMode == 3) {
                                gameStarted = true;
                                if (!cutscenesOn && !hintPlaced) {
                                    hintPlaced = true;
                                    hudSprite.setPosition(activeUnit.x + 0x12000 + 0x4000,
                                            activeUnit.y);
                                    acquireSprite(141);
                                    hudSprite.update();
                                    hudSprite.inactive = false;
                                    hudSprite.removed = false;
                                    hudSprite.view.show();
                                    startBonus();
                                    focusNode.view.show();
                                    popState();
                                    return;
                                }
                            }
                            // The tutorial queues its closing message: the last entry of the row,
                            // or the one before it when bonusType is 1. With a row of 6 entries,
                            // that is entry 5 or 4.
                            if (appMode == 5) {
                                addMessage(
                                        tutorialMessages[tutorialIndex][tutorialMessages[tutorialIndex].length
                                                - (bonusType == 1 ? 2 : 1)],
                                        1);
                            }
                            // A bonus outcome ends the round through state 6. Otherwise the state
                            // pops only once the queue is empty, so a message queued just above is
                            // shown by state 40 first.
                            if (bonusType != 0) {
                                replaceState(6);
                                break;
                            }
                            if (isQueueEmpty()) {
                                popState();
                                break;
                            }
                        } else {
                            // With holdResult set, bits 0x4000 reopen dialog 28 and a held bit
                            // 0x200 opens state 42.
                            if ((keyState & ~lastKeys & 0x4000) != 0) {
                                holdResult = false;
                                pushState(28);
                                return;
                            }
                            if (gameMode != 1 && (keyState & 0x200) != 0) {
                                pushState(42);
                                return;
                            }
                        }
                    }
                } else if (action == 0) {
                    // Entering resets the shot state unless a retry is under way. In gameMode 0 or
                    // 1 outside clipMode 3, a first playerFlags slot equal to 0x100 sets the
                    // side's cursor frame to 8.
                    if (!retryTaken) {
                        resetShotState();
                    }
                    if (clipMode != 3 && (gameMode == 0 || gameMode == 1)
                            && playerFlags[(activeIndex << 2) + 0] == 0x100
                            && cursorSprites[activeIndex].frame != 8) {
                        cursorSprites[activeIndex].frame = 8;
                    }
                    foulCheck = true;
                    showBonus = hasBonus();
                    setDialogFlag(true);
                } else if (action == 2) {
                    // Leaving resets swingPos to 131072 and clears needsRedraw, so state 4 begins
                    // the next turn with aiming.
                    swingPos = 131072;
                    needsRedraw = false;
                    endShot();
                    showBonus = false;
                }
                break;
            case 26:
                if (action == 1) {
                    // With menuRebuild set, screen 1 and its labels are rebuilt on every update.
                    if (menuRebuild) {
                        setScreen(1);
                        setLabels(5636112, 5636113);
                        setDialogFlag(true);
                        menuDirty = true;
                    }
                    moveSelection(false, false);
                    if (ready) {
                        // Bits 0x4000 resume. Bits 0x208020 act on menuIndex: 0 resumes, 1 sets
                        // versionUrl and clears running, 2 opens state 38's screen 6, 3 opens
                        // state 29 with subMenu 7, and 5 and 6 open dialogs 5505053 and 5505056.
                        if ((keyState & ~lastKeys & 0x4000) != 0) {
                            popState();
                        } else if ((keyState & ~lastKeys & 0x208020) != 0) {
                            if (menuIndex == 0) {
                                popState();
                            } else if (menuIndex == 1) {
                                versionUrl = MIDLET_FULLVERSION_URL_KEY;
                                running = false;
                            } else if (menuIndex == 2) {
                                hideMenu();
                                menuIndex = 6;
                                subMenu = 6;
                                pushState(38);
                            } else if (menuIndex == 3) {
                                hideMenu();
                                subMenu = 7;
                                pushState(29);
                            } else if (menuIndex == 5) {
                                hideMenu();
                                dialogMessage = 5505053;
                                pushState(28);
                            } else if (menuIndex == 6) {
                                hideMenu();
                                dialogMessage = 5505056;
                                pushState(28);
                            }
                        }
                    }
                } else if (action == 0) {
                    hadSave = false;
                    mapWasOpen = false;
                    // Entering records whether the map and the time bar were visible before hiding
                    // them, so the leave step can bring back the same things. saveState here pairs
                    // with restoreState on leaving.
                    if (mapView != null && mapView.isVisible()) {
                        mapOpen = false;
                        mapWasOpen = true;
                        mapView.frozen = true;
                        mapView.hide();
                    }
                    focusNode.view.frozen = true;
                    exitButton.frozen = true;
                    activeUnit.view.frozen = true;
                    if (timeBar != null && timeBar.isVisible()) {
                        timeBarShown = true;
                        timeBar.hide();
                    }
                    updateDialog();
                    menuDirty = true;
                    setScreen(1);
                    saveState();
                    setLabels(5636112, 5636113);
                } else if (action == 2) {
                    if (mapWasOpen) {
                        mapOpen = true;
                        mapView.show();
                        mapWasOpen = false;
                        exitButton.hide();
                    }
                    if (timeBarShown) {
                        timeBarShown = false;
                        timeBar.show();
                    }
                    focusNode.view.frozen = false;
                    exitButton.frozen = false;
                    activeUnit.view.frozen = false;
                    restoreState();
                    if (!menuRebuild) {
                        hideMenu();
                    }
                    fullRedraw = true;
                    // A pause during placement left the unit and ballSprite frozen; they are
                    // released here as well as by state 8's own resume branch.
                    if (aimPaused) {
                        activeUnit.view.frozen = false;
                        ballSprite.view.frozen = false;
                    }
                    // Returning onto state 21 keeps the exit button and focusNode hidden.
                    if (stateStack[stateIndex - 1] == 21) {
                        exitButton.hide();
                        focusNode.view.hide();
                        setSpriteFlags(false, true, false, false);
                    }
                    // If the map is open again, the unit and focusNode stay frozen behind it.
                    if (mapView.isVisible()) {
                        activeUnit.view.frozen = true;
                        focusNode.view.frozen = true;
                        mapView.dirty = true;
                    }
                    refreshHud();
                    setDialogFlag(true);
                    interrupted = false;
                    hadSave = true;
                }
                break;
            case 28:
                if (action == 1) {
                    // The answer, menuIndex 0, 1 or 2, together with dialogMessage decides the
                    // action; each handled case returns, so only one action runs per press.
                    drawDialog();
                    if (ready) {
                        if (menuIndex == 0
                                && (keyState & ~lastKeys & 0x208020) != 0) {
                            switch (dialogMessage) {
                                case 5505049:
                                    popState();
                                    return;
                                // Restart answers reset shot and round values and hide both bars;
                                // appMode decides where play resumes.
                                case 5505051:
                                case 5505055:
                                case 5505059:
                                    setSpriteFlags(true, true, false, false);
                                    shotPower = 0;
                                    lastPower = 0;
                                    resetRound();
                                    swingPos = 131072;
                                    needsRedraw = false;
                                    confirmedExit = false;
                                    strokePaused = false;
                                    ballSprite.view.frozen = false;
                                    barViews[0].frozen = false;
                                    barViews[1].frozen = false;
                                    barViews[0].hide();
                                    barViews[1].hide();
                                    switch (appMode) {
                                        case 0:
                                            activeIndex = 0;
                                            beginStage(true);
                                            setRootState(60);
                                            return;
                                        case 1:
                                            releaseNodes(activeUnit);
                                            hintPlaced = false;
                                            activeIndex = 1;
                                            setRootState(60);
                                            return;
                                        case 2:
                                        case 3:
                                            updateSprites();
                                            setRootState(60);
                                            return;
                                        case 4:
                                            activeIndex = 0;
                                            setRootState(5);
                                            return;
                                        case 5:
                                            setRootState(56);
                                            return;
                                    }
                                    break;
                                case 5505053:
                                    // Quit to the menu: the map is closed first. During an active
                                    // tutorial, the closing message runs through state 40 with
                                    // nextState 37 and tutorialReturn set, so leaving state 40
                                    // moves on to the menu.
                                    if (mapOpen) {
                                        mapView.hide();
                                        focusNode.view.frozen = false;
                                        exitButton.frozen = false;
                                        mapOpen = false;
                                    }
                                    activeIndex = 0;
                                    versusView = false;
                                    if (appMode != 5 || !tutorialActive) {
                                        confirmedExit = false;
                                        ballSprite.view.frozen = false;
                                        barViews[0].hide();
                                        barViews[1].hide();
                                        disposeAll();
                                        setRootState(37);
                                    } else {
                                        tutorialReturn = true;
                                        tutorialShown = true;
                                        addMessage(5373956, 0);
                                        for (int i = 0; i < optionCount; i++) {
                                            optionNodes[i].hide();
                                        }
                                        if (menuItems[0] != null) {
                                            hideMenu();
                                            menuPanel.hide();
                                        }
                                        setLabels(-1, 5636116);
                                        nextState = 37;
                                        setDialogFlag(true);
                                        pushState(40);
                                    }
                                    return;
                                // The first answer to 5505054 clears saveSlot's record, writes it
                                // and reloads through state 2 into state 53 with loadMode 2; the
                                // second answer toggles recordFlag instead.
                                case 5505054:
                                    recordFlag = false;
                                    setItemText(startItem, getString(5505082));
                                    clearRecord(saveSlot);
                                    writeRecord(saveSlot);
                                    nextState = 53;
                                    loadMode = 2;
                                    setRootState(2);
                                    return;
                                // The first answer to 5505056 disposes everything and clears
                                // running; the second only closes the dialog.
                                case 5505056:
                                    disposeAll();
                                    running = false;
                                    return;
                                // The penalty, retry, side and lock dialogs only set flags and pop
                                // back to state 22, which acts on them on its next update.
                                case 5505057:
                                    setDialogFlag(true);
                                    penaltyAccepted = true;
                                    penaltyPending = false;
                                    popState();
                                    return;
                                case 5505058:
                                    setDialogFlag(true);
                                    retryOffered = false;
                                    popState();
                                    return;
                                case 5505069:
                                    setDialogFlag(true);
                                    assignSides(layoutMode, 1 - layoutMode);
                                    popState();
                                    return;
                                case 5505070:
                                    setDialogFlag(true);
                                    popState();
                                    return;
                                case 5505071:
                                    bannerSprite.looping = false;
                                    bannerSprite.show();
                                    setDialogFlag(true);
                                    popState();
                                    return;
                            }
                        }
                        // Second answers: 5505049 and 5505051 dispose everything and continue
                        // according to appMode.
                        if (menuIndex == 1
                                && (keyState & ~lastKeys & 0x208020) != 0) {
                            switch (dialogMessage) {
                                case 5505049:
                                case 5505051:
                                    disposeAll();
                                    switch (appMode) {
                                        case 1:
                                            activeIndex = 0;
                                            setRootState(37);
                                            return;
                                        case 4:
                                            if (menuChoice == 2) {
                                                // The column is incremented before the shift, so
                                                // clears is half the new count. A count of 15
                                                // becomes 16 and gives 8, the first value above 7,
                                                // which sets column 0 to 4 and allCleared and shows
                                                // page type 1 through state 66.
                                                int clears = ++saveRecords[saveSlot][4] >> 1;
                                                if (clears > 7 && !allCleared) {
                                                    saveRecords[saveSlot][0] = 4;
                                                    allCleared = true;
                                                    textPageType = 1;
                                                    writeRecord(saveSlot);
                                                    saveSettings();
                                                    autoAdvance = true;
                                                    nextState = 66;
                                                    setRootState(2);
                                                } else {
                                                    // Otherwise play returns to appMode 1, with column 5
                                                    // set to 3 and gameMode taken from the record, and
                                                    // reloads through state 2 with loadMode 1.
                                                    appMode = 1;
                                                    saveRecords[saveSlot][5] = 3;
                                                    gameMode = saveRecords[saveSlot][2];
                                                    loadStageSettings();
                                                    loadMode = 1;
                                                    setRootState(2);
                                                }
                                            } else {
                                                activeIndex = 0;
                                                subMenu = 4;
                                                writeRecord(saveSlot);
                                                saveSettings();
                                                setRootState(38);
                                            }
                                            return;
                                        case 5:
                                            // In tutorial mode, menuChoice 10 goes back to the
                                            // tutorial list and tutorial 0 chains to tutorial 1.
                                            // Any other tutorial ends it, and nextState follows
                                            // menuChoice: 2 page state 66, 1 state 4, 3 state 60,
                                            // 4 state 5.
                                            if (menuChoice == 10) {
                                                subMenu = 10;
                                                replaceState(38);
                                            } else if (tutorialIndex == 0) {
                                                tutorialIndex = 1;
                                                replaceState(56);
                                            } else {
                                                tutorialActive = false;
                                                saveSettings();
                                                if (menuChoice == 2) {
                                                    selectTeam(selectedTeams[0]);
                                                    textPageType = 0;
                                                    autoAdvance = true;
                                                    nextState = 66;
                                                } else if (menuChoice == 1) {
                                                    beginStage(false);
                                                    nextState = 4;
                                                } else if (menuChoice == 3) {
                                                    activeIndex = 1;
                                                    selectTeam(opponentTeam);
                                                    unitTarget[1] = opponentMode;
                                                    nextState = 60;
                                                } else if (menuChoice == 4) {
                                                    nextState = 5;
                                                }
                                                loadMode = 1;
                                                // The first time out of a tutorial, the closing
                                                // message runs through state 40, whose leave path
                                                // calls setRootState(nextState); later times go
                                                // straight to loading state 2.
                                                if (!tutorialShown) {
                                                    tutorialReturn = true;
                                                    tutorialShown = true;
                                                    addMessage(5373956, 0);
                                                    setLabels(-1, 5636116);
                                                    for (int i = 0; i < optionCount; i++) {
                                                        optionNodes[i].hide();
                                                    }
                                                    if (menuItems[0] != null) {
                                                        hideMenu();
                                                        menuPanel.hide();
                                                    }
                                                    setDialogFlag(true);
                                                    pushState(40);
                                                } else {
                                                    setRootState(2);
                                                }
                                            }
                                            return;
                                        default:
                                            releasePanels();
                                            setDialogFlag(true);
                                            setRootState(37);
                                            return;
                                    }
                                case 5505053:
                                case 5505059:
                                    popState();
                                    return;
                                case 5505054:
                                    recordFlag = !recordFlag;
                                    setItemText(startItem, getString(5505082));
                                    nextState = 53;
                                    loadMode = 2;
                                    setRootState(2);
                                    return;
                                case 5505055:
                                    disposeAll();
                                    setRootState(37);
                                    return;
                                case 5505056:
                                    popState();
                                    return;
                                case 5505057:
                                    setDialogFlag(true);
                                    penaltyAccepted = false;
                                    penaltyPending = false;
                                    popState();
                                    return;
                                case 5505058:
                                    setDialogFlag(true);
                                    retryOffered = false;
                                    barViews[activeIndex].hide();
                                    restartShot();
                                    popState();
                                    return;
                                case 5505069:
                                    setDialogFlag(true);
                                    assignSides(1 - layoutMode, layoutMode);
                                    popState();
                                    return;
                                case 5505070:
                                    setDialogFlag(true);
                                    positionLocked = false;
                                    popState();
                                    return;
                                case 5505071:
                                    bannerSprite.looping = false;
                                    bannerSprite.show();
                                    setDialogFlag(true);
                                    popState();
                                    return;
                            }
                        }
                        // The third answer sets holdResult, which keeps state 22 waiting on its
                        // next updates.
                        if (menuIndex == 2
                                && (keyState & ~lastKeys & 0x208020) != 0) {
                            setLabels(5636112, -1);
                            holdResult = true;
                            setDialogFlag(true);
                            popState();
                        }
                    }
                } else if (action == 0) {
                    // Entering shows screen 0 and lays out the dialog for dialogMessage.
                    setScreen(0);
                    titleNode.dirty = true;
                    prepareDialog();
                    setLabels(-1, 5636113);
                    setDialogFlag(true);
                } else if (action == 2) {
                    // Leaving hides all three option items, regardless of optionCount.
                    for (int i = 0; i < 3; i++) {
                        optionNodes[i].hide();
                    }
                    if (menuItems[0] != null) {
                        hideMenu();
                        menuPanel.hide();
                    }
                    interrupted = false;
                }
                break;
            case 29:
                if (action == 1) {
                    moveSelection(false, false);
                    if (ready) {
                        // Confirming replaces this state with page picker state 70; bits 0x4000 go
                        // back.
                        if ((keyState & ~lastKeys & 0x208020) != 0) {
                            replaceState(70);
                        } else if ((keyState & ~lastKeys & 0x4000) != 0) {
                            popState();
                        }
                    }
                } else if (action == 0) {
                    setDialogFlag(true);
                    setScreen(4);
                    setLabels(5636112, 5636113);
                    menuPanel.show();
                } else if (action == 2) {
                    hideMenu();
                    menuPanel.hide();
                }
                break;
            case 36:
                if (action == 1) {
                    // Until a choice is made the selection moves. menuVisible, set before the
                    // description page was pushed, makes the first update after return rebuild
                    // screen 7 once; for menuChoice 10 it also restores the HUD and hides the bar.
                    if (!selectionMade) {
                        moveSelection(false, false);
                        if (menuVisible) {
                            menuVisible = false;
                            if (menuChoice == 10) {
                                restoreHud();
                                if (powerPaused) {
                                    exitButton.hide();
                                    focusNode.view.frozen = true;
                                }
                                if (barViews[activeIndex].isVisible()) {
                                    barViews[activeIndex].hide();
                                }
                            }
                            setDialogFlag(true);
                            setLabels(5636112, 5636113);
                            setScreen(7);
                        }
                    }
                    if (ready) {
                        if (!selectionMade
                                && (keyState & ~lastKeys & 0x208020) != 0) {
                            // A confirm plays sound 5, except in the browser (menuChoice 7 or 10),
                            // and the action waits until isMidiPlaying(5) is false.
                            if (menuChoice != 7 && menuChoice != 10) {
                                playMidi(5);
                            }
                            selectionMade = true;
                        }
                        if (selectionMade && !isMidiPlaying(5)) {
                            if (menuChoice == 10) {
                                hideHud();
                            }
                            menuPhase = 1;
                            switch (menuIndex) {
                                case 0:
                                    modeChoice = 0;
                                    gameMode = 0;
                                    versusView = false;
                                    break;
                                case 1:
                                    modeChoice = 1;
                                    gameMode = 1;
                                    versusView = true;
                                    break;
                                case 2:
                                    modeChoice = 2;
                                    gameMode = 2;
                                    break;
                            }
                            // In the browser, the mode's title and text ids are 5570560 + 2 *
                            // modeChoice and the next id, shown as page type 3 in state 69;
                            // modeChoice 2 gives 5570564 and 5570565.
                            if (menuChoice == 7 || menuChoice == 10) {
                                menuVisible = true;
                                hideMenu();
                                pageTitle = getString(5570560 + (modeChoice << 1));
                                pageText = getString(5570560 + (modeChoice << 1) + 1);
                                autoAdvance = false;
                                textPageType = 3;
                                selectionMade = false;
                                pushState(69);
                            } else {
                                // In appMode 1 the choice is written to the save record (team,
                                // gameMode, column 0 set to 2) before loading tutorial state 56 or
                                // page state 66. appModes 2 and 3 load state 60.
                                switch (appMode) {
                                    case 1:
                                        saveRecords[saveSlot][1] = selectedTeams[0];
                                        saveRecords[saveSlot][2] = gameMode;
                                        saveRecords[saveSlot][0] = 2;
                                        writeRecord(saveSlot);
                                        if (tutorialActive) {
                                            tutorialIndex = 0;
                                            nextState = 56;
                                        } else {
                                            textPageType = 0;
                                            autoAdvance = true;
                                            nextState = 66;
                                        }
                                        loadMode = 1;
                                        replaceState(2);
                                        break;
                                    case 2:
                                    case 3:
                                        nextState = 60;
                                        hintPlaced = false;
                                        loadMode = 1;
                                        replaceState(2);
                                        break;
                                }
                            }
                        } else if (!selectionMade
                                && (keyState & ~lastKeys & 0x4000) != 0) {
                            // Back from the browser: reached from menu 7 it pops, from menu 10 it
                            // returns to 29. Otherwise teams are reset and state 32 replaces this
                            // one.
                            if (menuChoice == 7 || menuChoice == 10) {
                                if (menuChoice == 7) {
                                    popState();
                                } else {
                                    replaceState(29);
                                }
                            } else {
                                resetTeams();
                                replaceState(32);
                            }
                        }
                    }
                } else if (action == 0) {
                    selectionMade = false;
                    setDialogFlag(true);
                    menuVisible = false;
                    setLabels(5636112, 5636113);
                    setScreen(7);
                    titleNode.dirty = true;
                } else if (action == 2) {
                    menuVisible = false;
                    hideMenu();
                    pageText = null;
                    setDialogFlag(true);
                    selectionMade = false;
                }
                break;
            case 37:
                if (action == 1) {
                    // renderMenu runs on every update, and actions wait for menuState 5.
                    renderMenu();
                    setLabels(-1, 5636113);
                    if (ready) {
                        if (menuState == 5 && menuIndex == 0) {
                            versionUrl = MIDLET_FULLVERSION_URL_KEY;
                            running = false;
                            menuChoice = 0;
                            replaceState(37);
                        } else if (menuState == 5) {
                            interrupted = false;
                            menuVisible = true;
                            dialogSkipped = false;
                            // Commit: the items, cursor, status item and arrows are hidden, the
                            // clip opens to the full screen, and the index becomes both menuChoice
                            // and subMenu.
                            for (int i = 0; i < menuItemCount; i++) {
                                menuItems[i].hide();
                            }
                            menuCursor.hide();
                            cacheItem.hide();
                            upArrow.hide();
                            downArrow.hide();
                            menuClip[0] = 0;
                            menuClip[1] = 0;
                            menuClip[2] = 128;
                            menuClip[3] = 160;
                            menuChoice = menuIndex;
                            subMenu = menuChoice;
                            switch (menuIndex) {
                                case 6:
                                    hideMenu();
                                    pushState(38);
                                    break;
                                case 7:
                                    hideMenu();
                                    pushState(29);
                                    break;
                                case 8:
                                    hideMenu();
                                    textPageType = 2;
                                    autoAdvance = false;
                                    pushState(66);
                                    break;
                                case 1:
                                    // Index 1 starts a stage only when defaultFlag is above 0;
                                    // otherwise the player is stopped and running cleared.
                                    if (defaultFlag > 0) {
                                        beginStage(true);
                                        nextState = 60;
                                        loadMode = 1;
                                        replaceState(2);
                                    } else {
                                        stopPlayer();
                                        running = false;
                                    }
                                    break;
                                case 9:
                                    hideMenu();
                                    dialogMessage = 5505056;
                                    pushState(28);
                                    break;
                            }
                        }
                    }
                } else if (action == 0) {
                    hadSave = false;
                    menuOffset = 0;
                    setLabels(-1, 5636113);
                    // When getPlayingTrack() is not 0, the sound sets are swapped before the menu
                    // opens and autoPlay is set.
                    if (introShown && getPlayingTrack() != 0) {
                        stopPlayer();
                        releaseSoundSet(false);
                        loadSoundSet(true);
                        autoPlay = true;
                    }
                    acquire(165);
                    loadPending(-1);
                    cursorY = frameCounter;
                    // lastKeys and keyState are both zeroed (XOR of keyState with itself gives 0),
                    // so no key held on the previous screen counts as newly set.
                    lastKeys = 0;
                    frameCount = 0;
                    keyState ^= keyState;
                    keyState &= ~0x208020;
                    activeIndex = 0;
                    ButtonNode.loadPalette(playerPalettes[activeIndex]);
                    menuVisible = true;
                    buildMenu();
                    createStatusSprite();
                    menuCursor.show();
                    // The arrows sit 2 above the clip top and at the clip's bottom edge.
                    upArrow.setPosition(64, menuClip[1] - 2);
                    upArrow.show();
                    downArrow.setPosition(64, menuClip[1] + menuClip[3]);
                    downArrow.show();
                    setVectorXY(cameraPos, 16384, 0);
                    if (activeUnit != null) {
                        activeUnit.view.hide();
                    }
                    inMainMenu = true;
                    setDialogFlag(true);
                } else if (action == 2) {
                    // Leaving drops the references to the cursor, the frame and the status item;
                    // the next entry calls buildMenu and createStatusSprite before it shows
                    // menuCursor again.
                    autoPlay = false;
                    menuCursor.hide();
                    menuCursor = null;
                    menuFrame.hide();
                    menuFrame = null;
                    cacheItem.hide();
                    cacheItem = null;
                    if (!keepMenu) {
                        hideMenu();
                    }
                    inMainMenu = false;
                    menuVisible = false;
                    upArrow.hide();
                    downArrow.hide();
                    setDialogFlag(true);
                    release(165);
                }
                break;
            case 38:
                if (action == 1) {
                    if (!selectionMade) {
                        // Screen 4 runs its own team browser. Screen 6 moves the selection and,
                        // for an index below optionCount that is not locked, confirms on newly set
                        // bits 0x2c8070 without the general confirm below. Other screens just move
                        // the selection.
                        switch (subMenu) {
                            case 4:
                                updateTeamSelect();
                                break;
                            case 6: {
                                moveSelection(false, true);
                                int index = 0;
                                if (menuIndex < optionCount && (keyState & ~lastKeys & 0x2c8070) != 0
                                        && !containsValue(menuIndex, lockedStages)) {
                                    confirmStage();
                                    setDialogFlag(true);
                                }
                                updatePaletteSelect();
                                break;
                            }
                            default:
                                moveSelection(false, false);
                                break;
                        }
                    }
                    if (ready) {
                        // Screen 6 is left out of the general confirm because it confirms inline.
                        if (subMenu != 6 && !selectionMade
                                && (keyState & ~lastKeys & 0x208020) != 0) {
                            selectionMade = true;
                        }
                        if (selectionMade && !isMidiPlaying(5)) {
                            switch (subMenu) {
                                // Team confirm. Side 1 gets team 4, or chosenTeam - 6 when the
                                // pick is 6 or more. Side 0 gets 4 when the pick is exactly 6,
                                // otherwise 0. A pick of 7 gives side 0 team 0 and side 1 team 1;
                                // a pick of 3 gives side 0 team 0 and side 1 team 4.
                                case 4:
                                    activeIndex = 1;
                                    selectTeam(4);
                                    chosenTeam = teamOrder[teamCursor];
                                    if (chosenTeam >= 6) {
                                        selectTeam(0 + (chosenTeam - 6));
                                    }
                                    activeIndex = 0;
                                    selectTeam(chosenTeam == 6 ? 4 : 0);
                                    if (tutorialActive) {
                                        tutorialIndex = 0;
                                        nextState = 56;
                                    } else {
                                        nextState = 5;
                                    }
                                    loadMode = 1;
                                    setRootState(2);
                                    return;
                                case 3:
                                    // Versus choices. Index 0 sets appMode 3, with side 0 at
                                    // unitTarget -1 and side 1 at 0. Index 1 sets appMode 2, with
                                    // both sides at -1 and preset names.
                                    switch (menuIndex) {
                                        case 0:
                                            appMode = 3;
                                            cutscenesOn = false;
                                            activeIndex = 0;
                                            playerNames[0] = "";
                                            playerNames[1] = "";
                                            selectedTeams[0] = -1;
                                            unitTarget[0] = -1;
                                            unitTarget[1] = 0;
                                            setRootState(32);
                                            return;
                                        case 1:
                                            appMode = 2;
                                            cutscenesOn = false;
                                            activeIndex = 0;
                                            playerNames[0] = getString(5636140);
                                            playerNames[1] = getString(5636141);
                                            unitTarget[0] = -1;
                                            unitTarget[1] = -1;
                                            setRootState(32);
                                            return;
                                    }
                                    break;
                                // Tutorial list: the chosen index becomes tutorialIndex, and state
                                // 56 is loaded with loadMode 1.
                                case 10:
                                    tutorialActive = false;
                                    tutorialShown = true;
                                    tutorialReturn = false;
                                    tutorialIndex = menuIndex;
                                    activeIndex = 0;
                                    selectTeam(0);
                                    nextState = 56;
                                    loadMode = 1;
                                    setRootState(2);
                                    return;
                            }
                        }
                        if (!selectionMade
                                && (keyState & ~lastKeys & 0x4000) != 0) {
                            // Back: screen 6 saves settings and pops; screens 3, 4 and 10 reset
                            // the stack to state 37; any other screen replaces this slot with 37.
                            if (subMenu == 6) {
                                saveSettings();
                                popState();
                            } else if (subMenu == 4 || subMenu == 10 || subMenu == 3) {
                                setRootState(37);
                            } else {
                                replaceState(37);
                            }
                        }
                    }
                } else if (action == 0) {
                    selectionMade = false;
                    switch (subMenu) {
                        case 10:
                            setScreen(8);
                            break;
                        case 3:
                            setScreen(9);
                            menuPanel.show();
                            break;
                        case 4:
                            chosenTeam = 0;
                            teamCursor = 0;
                            teamCount = 0;
                            setScreen(10);
                            // Every set bit of unlockedTeams below teamNames.length adds its index
                            // to teamOrder in order; with 63 and at least six names, teamCount
                            // ends at 6.
                            for (int i = 0; i < teamNames.length; i++) {
                                if ((unlockedTeams & 1 << i) != 0) {
                                    teamOrder[teamCount++] = (byte) i;
                                }
                            }
                            // The down arrow goes 2 below item 5's top, plus the low byte of
                            // bounds[2] of entry 35.
                            downArrow.setPosition(64, menuItems[5].y + 2 + (ItemData.entries[35].bounds[2] & 0xff));
                            upArrow.setPosition(64, menuItems[0].y - 2);
                            upArrow.setMotion(7, -1);
                            downArrow.setMotion(7, -1);
                            if (teamCount > 6) {
                                downArrow.show();
                            }
                            break;
                        case 6:
                            setScreen(3);
                            int idx = 0;
                            // The palette belongs to the active side when its unitTarget is -1,
                            // otherwise to side 0.
                            if (unitTarget[activeIndex] == -1) {
                                idx = activeIndex;
                            }
                            ButtonNode.loadPalette(playerPalettes[idx]);
                            selectedPalette = playerPalettes[idx];
                            // Item 5 shows colour 3 of the previewed palette and loops while that
                            // palette's bit is clear.
                            int color = ButtonNode.paletteData[selectedPalette][3];
                            menuItems[5].value = color;
                            menuItems[5].looping = (1 << selectedPalette & unlockedPalettes) == 0;
                    }
                    setDialogFlag(true);
                    setLabels(5636112, 5636113);
                } else if (action == 2) {
                    switch (subMenu) {
                        case 3:
                            menuPanel.hide();
                            break;
                        case 4:
                            arrowDelay = 3;
                            upArrow.hide();
                            downArrow.hide();
                            upArrow.setMotion(7, -1);
                            downArrow.setMotion(7, -1);
                            break;
                        case 6:
                            int idx = 0;
                            if (unitTarget[activeIndex] == -1) {
                                idx = activeIndex;
                            }
                            // A preview whose bit is clear is discarded. The side keeps its old
                            // palette, which is reloaded in either case.
                            if ((1 << selectedPalette & unlockedPalettes) != 0) {
                                playerPalettes[idx] = selectedPalette;
                            }
                            ButtonNode.loadPalette(playerPalettes[idx]);
                    }
                    hideMenu();
                    selectionMade = false;
                }
                break;
            case 40:
                if (action == 1) {
                    if (interrupted) {
                        pushState(75);
                    } else if (ready) {
                        // A message tagged side 1 or 2 first slides the panel through state 65 to
                        // layoutMode 1 or 0; the message is shown on an update after that state
                        // pops.
                        if (messageSides[messageIndex] == 1 && layoutMode != 1) {
                            layoutMode = 1;
                            pushState(65);
                        } else if (messageSides[messageIndex] == 2 && layoutMode != 0) {
                            layoutMode = 0;
                            pushState(65);
                        } else {
                            // The first update on a message renders it and lays out its pages.
                            if (messageFresh) {
                                messageFresh = false;
                                showMessage(messageTexts[messageIndex]);
                                layoutMessage();
                            }
                            // Newly set bits 0x20004 go back a page. Any other newly set bit goes
                            // forward, or closes once messageBox.value + 4 reaches messageHeight;
                            // for example, value 16 with height 20 closes.
                            if ((keyState & ~lastKeys & 0x20004) != 0) {
                                prevMessagePage();
                                messageBox.dirty = true;
                                headerView.dirty = true;
                            } else if ((keyState & ~lastKeys) != 0) {
                                messageBox.dirty = true;
                                headerView.dirty = true;
                                if (messageBox.value + 4 >= messageHeight) {
                                    setDialogFlag(true);
                                    // Closing the final tutorial message ends the tutorial and
                                    // resets the stack to nextState.
                                    if (tutorialReturn) {
                                        tutorialReturn = false;
                                        tutorialActive = false;
                                        disposeAll();
                                        setRootState(nextState);
                                    } else {
                                        setLabels(-1, 5636117);
                                        popState();
                                    }
                                } else {
                                    nextMessagePage();
                                }
                            }
                        }
                    }
                } else if (action == 0) {
                    // Entering takes the next queued message index and freezes focusNode and the
                    // exit button while the message covers them.
                    hadSave = true;
                    messageFresh = true;
                    messageIndex = pollMessage();
                    if (focusNode.view.isVisible()) {
                        focusNode.view.frozen = true;
                        exitButton.frozen = true;
                        if (!mapView.isVisible()) {
                            focusNode.view.dirty = true;
                            exitButton.dirty = true;
                        }
                    }
                    setLabels(-1, 5636116);
                } else if (action == 2) {
                    messageIndex = -1;
                    closeMessage();
                    // Leaving unfreezes them again, unless the map is visible.
                    if (focusNode != null && !mapView.isVisible()) {
                        focusNode.view.frozen = false;
                        exitButton.frozen = false;
                    }
                    interrupted = false;
                    hadSave = true;
                }
                break;
            case 41:
                if (action == 1) {
                    if (ready) {
                        // State 41 exits by hand. The top state's leave step runs (for 41 itself
                        // that clears running), the slot is set to -1, and runState(-1, 0) matches
                        // no case.
                        runState(stateStack[stateIndex], 2, false);
                        stateStack[stateIndex] = -1;
                        runState(-1, 0, false);
                    }
                } else if (action == 0) {
                } else if (action == 2) {
                    running = false;
                }
                break;
            case 42:
                if (action == 1) {
                    updateDialog();
                    if (ready) {
                        // While bit 0x200 is held, deadline keeps being set 1000 ms past
                        // clockMillis. Otherwise the state pops once timerExpired reports true.
                        if ((keyState & 0x200) != 0) {
                            deadline = clockMillis + 1000L;
                            holdRepaint = true;
                        } else if (!timerExpired()) {
                            holdRepaint = true;
                        } else {
                            updateDialog();
                            popState();
                        }
                    }
                } else if (action == 0) {
                    setTimer(1000L);
                    // activeUnit's shadow nodes are released while this state runs and restored on
                    // leaving.
                    releaseNodes(activeUnit.shadow);
                } else if (action == 2) {
                    clearTimer();
                    setDialogFlag(true);
                    restoreNodes(activeUnit.shadow);
                }
                break;
            case 43:
                if (action == 1) {
                    // Automatic placement advances its sub-state machine through onStateEvent on
                    // every update.
                    onStateEvent(subStateStack[subStateIndex], 1, true);
                    focusNode.update();
                    stepCount++;
                    // When the sub-state machine finishes (top -1), timeBar switches to animation
                    // 2 once and a 500 ms timer starts. Before that, more than three updates
                    // switch it from 0 to looping animation 1.
                    if (subStateStack[subStateIndex] == -1 && timeBar.animation != 2) {
                        timeBar.setAnimation(2);
                        setTimer(500L);
                    } else if (stepCount > 3 && timeBar.animation == 0) {
                        timeBar.setAnimation(1);
                        timeBar.looping = true;
                    }
                    updateDialog();
                    if (ready && subStateStack[subStateIndex] == -1 && timerExpired()) {
                        // After the timer, an overlapping unit is pushed by 0x10000 per update
                        // until it is free. The first free result stores the spot as target, puts
                        // the unit back at savedPosition and lets state 58 animate the move. Once
                        // 58 pops back, the second free result finishes placement.
                        if (!Sprite.overlaps(activeUnit)) {
                            if (!unitPlaced) {
                                unitPlaced = true;
                                nextState = -1;
                                setVectorXY(activeUnit.target, activeUnit.x, activeUnit.y);
                                activeUnit.setPosition(savedPosition[0], savedPosition[1]);
                                pushState(58);
                            } else {
                                ballSprite.view.setAnimation(0);
                                playMidi(6);
                                needsRedraw = true;
                                shotPower = lastPower;
                                popState();
                            }
                        } else {
                            activeUnit.push(0x10000, 0);
                        }
                    }
                } else if (action == 0) {
                    focusNode.view.animation = 0;
                    setLabels(-1, 5636117);
                    activeUnit.inactive = false;
                    activeUnit.removed = false;
                    activeUnit.spin = 0;
                    activeUnit.sideSpin = 0;
                    activeUnit.view.setAnimation(2);
                    activeUnit.state = 3;
                    setVectorXY(savedPosition, activeUnit.x, activeUnit.y);
                    // Placement starts from (0xa4000, -0x19c000) on the player's turn. Otherwise
                    // it uses entries 9 and 10 of selectedTeams[1]'s 14-entry stageLayout row, so
                    // team 2 reads entries 37 and 38.
                    if (hasPlayerTurn) {
                        activeUnit.x = 0xa4000;
                        activeUnit.y = -0x19c000;
                    } else {
                        activeUnit.x = stageLayout[selectedTeams[1] * 14 + 9];
                        activeUnit.y = stageLayout[selectedTeams[1] * 14 + 10];
                    }
                    fullRedraw = true;
                    subStateIndex = 0;
                    subStateStack[0] = 0;
                    onStateEvent(0, 0, false);
                    // timeBar sits at panelX + 120 and panelY + 69.
                    timeBar.setPosition(panelX + 120, panelY + 89 - 20);
                    timeBar.setAnimation(0);
                    timeBar.looping = false;
                    timeBar.show();
                } else if (action == 2) {
                    focusNode.update();
                    if (skipRequested) {
                        skipRequested = false;
                        setDialogFlag(true);
                    }
                    focusNode.view.show();
                    ballSprite.inactive = true;
                    timeBar.hide();
                    stepCount = 0;
                    clearTimer();
                    unitPlaced = true;
                }
                break;
            case 44:
                if (action == 1) {
                    // Counterpart of state 9 for sides whose unitTarget is not -1, stacked over
                    // state 4 in the same way.
                    runState(stateStack[stateIndex - 1], 1, false);
                    if (interrupted) {
                        cpuPaused = true;
                        timeBar.hide();
                        stepCount = 0;
                        focusNode.view.hide();
                        pushState(26);
                        return;
                    }
                    onStateEvent(subStateStack[subStateIndex], 1, true);
                    if (cpuPaused) {
                        cpuPaused = false;
                        timeBar.show();
                        focusNode.view.show();
                    }
                    focusNode.update();
                    stepCount++;
                    if (subStateStack[subStateIndex] == -1 && timeBar.animation != 2) {
                        timeBar.setAnimation(2);
                        setTimer(500L);
                    } else if (stepCount >= 3 && timeBar.animation == 0) {
                        // Here three updates are enough to start the looping bar, one fewer than
                        // in state 43.
                        timeBar.setAnimation(1);
                        timeBar.looping = true;
                    }
                    if (ready) {
                        if ((keyState & ~lastKeys & 0x8000) != 0) {
                            cpuPaused = true;
                            timeBar.hide();
                            stepCount = 0;
                            focusNode.view.hide();
                            pushState(26);
                            return;
                        }
                        // After the 500 ms timer, a retry already taken reports message 5374024
                        // and jumps to result state 22. Otherwise the bar is shown, shotPower is
                        // restored from lastPower, and needsRedraw makes state 4 push the swing.
                        if (subStateStack[subStateIndex] == -1 && timerExpired()) {
                            if (retryTaken) {
                                addMessage(5374024, 1);
                                replaceState(22);
                            } else {
                                retryOffered = false;
                                barViews[activeIndex].show();
                                needsRedraw = true;
                                shotPower = lastPower;
                                popState();
                            }
                        }
                    }
                } else if (action == 0) {
                    setLabels(-1, 5636117);
                    cpuPaused = false;
                    subStateIndex = 0;
                    subStateStack[0] = 0;
                    onStateEvent(0, 0, false);
                    focusNode.update();
                    focusNode.view.show();
                    exitButton.hide();
                    timeBar.setPosition(panelX + 120, panelY + 89 - 20);
                    timeBar.setAnimation(0);
                    timeBar.looping = false;
                    timeBar.show();
                    focusNode.view.frozen = true;
                    focusNode.view.dirty = true;
                } else if (action == 2) {
                    timeBar.hide();
                    focusNode.view.frozen = false;
                    setDialogFlag(true);
                    stepCount = 0;
                    clearTimer();
                }
                break;
            case 55:
                if (action == 1) {
                    if (interrupted) {
                        pushState(75);
                    } else {
                        // With a sprite, the countdown only runs after its animation is done; when
                        // time runs out it switches to non-looping animation 1. Without a sprite,
                        // only the time counts down.
                        if (cutsceneSprite != null) {
                            if (cutsceneSprite.isAnimationDone() && cutsceneTime > 0) {
                                if ((cutsceneTime -= frameTime) <= 0) {
                                    cutsceneSprite.setAnimation(1);
                                    cutsceneSprite.looping = false;
                                }
                            }
                        } else {
                            cutsceneTime -= frameTime;
                        }
                        if (ready) {
                            // Pops when time is up and, if there is a sprite, its second animation
                            // has also finished.
                            if (cutsceneSprite != null) {
                                if (cutsceneTime <= 0 && cutsceneSprite.isAnimationDone()) {
                                    popState();
                                }
                            } else if (cutsceneTime <= 0) {
                                popState();
                            }
                        }
                    }
                } else if (action == 0) {
                    setDialogFlag(true);
                    startCutscene();
                } else if (action == 2) {
                    if (cutsceneSprite != null) {
                        cutsceneSprite.hide();
                        cutsceneSprite = null;
                    }
                    cutscenePending = false;
                    // Only the menuItems slots whose cutsceneImages entry is set are freed, using
                    // the same indices.
                    for (int i = 0; i < cutsceneImages.length; i++) {
                        if (cutsceneImages[i] != null) {
                            menuItems[i].hide();
                            freeItem(menuItems[i]);
                            cutsceneImages[i] = null;
                        }
                    }
                    setDialogFlag(true);
                }
                break;
            case 57:
                if (action == 1) {
                    if (interrupted) {
                        pushState(75);
                    } else {
                        if (ready) {
                            // After the first animation finishes, the 1500 ms celebrationTime
                            // counts down by frameTime.
                            if (celebrationSprite.isAnimationDone() && celebrationTime > 0) {
                                if ((celebrationTime -= frameTime) <= 0) {
                                    celebrationDone = true;
                                }
                            }
                            // The sprite then flies toward the corner for winnerSide at 16 and 20
                            // per update. From (86, 83), side 0 leaves after 6 updates at (-10,
                            // -37). From (42, 0), side 1 needs 9 updates to pass both 128 and 160.
                            if (celebrationDone) {
                                celebrationSprite.setPosition(celebrationSprite.x + (winnerSide == 0 ? -16 : 16),
                                        celebrationSprite.y + (winnerSide == 0 ? -20 : 20));
                            }
                            if (celebrationDone
                                    && (winnerSide == 0 ? celebrationSprite.x < 0 : celebrationSprite.x > 128)
                                    && (winnerSide == 0 ? celebrationSprite.y < 0 : celebrationSprite.y > 160)) {
                                popState();
                            }
                        }
                    }
                } else if (action == 0) {
                    celebrationSprite.setPosition(winnerSide == 0 ? 86 : 42, winnerSide == 0 ? 83 : 0);
                    celebrationSprite.setAnimation(winnerSide == 0 ? 0 : 1);
                    celebrationTime = 1500;
                    celebrationSprite.looping = false;
                    celebrationSprite.show();
                    playMidi(9);
                } else if (action == 2) {
                    celebrationSprite.setAnimation(0);
                    celebrationSprite.hide();
                    // Leaving marks the celebration done, so state 6 does not push it again.
                    celebrationDone = true;
                }
                break;
            case 58:
                if (action == 1) {
                    if (interrupted) {
                        replayPaused = true;
                        activeUnit.view.frozen = true;
                        ballSprite.view.frozen = true;
                        if (timeBar.isVisible()) {
                            timeBarShown = true;
                        }
                        timeBar.hide();
                        ballSprite.view.hide();
                        cursorSprite.view.hide();
                        pushState(26);
                    } else {
                        // Resuming shows again exactly what the pause branch hid, including
                        // timeBar if it had been visible.
                        if (replayPaused) {
                            replayPaused = false;
                            activeUnit.view.frozen = false;
                            ballSprite.view.frozen = false;
                            cursorSprite.view.show();
                            ballSprite.view.show();
                            if (timeBarShown) {
                                timeBarShown = false;
                                timeBar.show();
                            }
                        }
                        updateDialog();
                        cursorSprite.update();
                        ballSprite.update();
                        // During a locked-position placement without hasPlayerTurn, outside
                        // gameMode 2, versusView is turned on and fadeColor runs.
                        if (positionLocked && !hasPlayerTurn && gameMode != 2) {
                            versusView = true;
                            fadeColor();
                        }
                        if (ready) {
                            if ((keyState & ~lastKeys & 0x8000) != 0) {
                                replayPaused = true;
                                activeUnit.view.frozen = true;
                                ballSprite.view.frozen = true;
                                if (timeBar.isVisible()) {
                                    timeBarShown = true;
                                }
                                timeBar.hide();
                                ballSprite.view.hide();
                                cursorSprite.view.hide();
                                pushState(26);
                            } else if (ballSprite.inactive) {
                                // An inactive ballSprite ends the move at once. With replayDone
                                // and animation 1, nextState is pushed, or the state pops when
                                // nextState is -1; animation 1 alone only shows cursorSprite.
                                popState();
                            } else if (replayDone && ballSprite.view.animation == 1) {
                                if (nextState != -1) {
                                    pushState(nextState);
                                } else {
                                    popState();
                                }
                            } else if (ballSprite.view.animation == 1) {
                                cursorSprite.view.show();
                            }
                        }
                    }
                } else if (action == 0) {
                    // Entering restarts ballSprite from animation 0 and hides focusNode and the
                    // exit button during the move.
                    replayDone = false;
                    ballSprite.view.setAnimation(0);
                    ballSprite.inactive = false;
                    ballSprite.view.show();
                    ballSprite.view.frozen = false;
                    activeUnit.view.frozen = false;
                    activeUnit.view.dirty = true;
                    focusNode.view.hide();
                    exitButton.hide();
                    fullRedraw = true;
                } else if (action == 2) {
                    replayPaused = false;
                    cursorSprite.update();
                    cursorSprite.view.frozen = true;
                    cursorSprite.view.dirty = true;
                    ballSprite.view.hide();
                    activeUnit.view.frozen = true;
                    activeUnit.view.dirty = true;
                    // Leaving freezes cursorSprite where it stopped. Returning onto state 9
                    // outside appMode 5 shows the exit button and focusNode again and unfreezes
                    // the unit.
                    if (unitTarget[activeIndex] == -1) {
                        setLabels(5636118, 5636117);
                    }
                    if (stateStack[stateIndex - 1] == 9 && appMode != 5) {
                        exitButton.animation = 0;
                        exitButton.show();
                        focusNode.view.show();
                        activeUnit.view.frozen = false;
                    }
                    tipShown = false;
                    setDialogFlag(true);
                }
                break;
            case 60:
                if (action == 1) {
                    // After an interruption the strip is drawn once more.
                    if (introPaused) {
                        introPaused = false;
                        drawStrip(canvasGraphics);
                    }
                    if (interrupted) {
                        introPaused = true;
                        pushState(75);
                    } else {
                        // The first team's sprite moves right by 4 and the second's left by 4, the
                        // arrows and the first two items moving the other way, until the first
                        // sprite's x reaches 2 or more.
                        if (teamSprites[selectedTeams[0]].x < 2) {
                            teamSprites[selectedTeams[0]].x += 4;
                            teamSprites[selectedTeams[1]].x -= 4;
                            arrows[0].x -= 4;
                            arrows[1].x += 4;
                            menuItems[0].x -= 4;
                            menuItems[1].x += 4;
                        }

                        // Any newly set bit in 0x208020, or the 8000 ms timer, starts play.
                        // appMode 1 goes to state 35 with side 1 active and appMode 0 to state 4.
                        // Other modes go to 72 or 3, with side 1 active when its unitTarget is not
                        // -1.
                        if (ready && (((keyState & ~lastKeys & 0x208020) != 0) || timerExpired())) {
                            if (appMode == 1) {
                                activeIndex = 1;
                                replaceState(35);
                            } else {
                                activeIndex = unitTarget[1] != -1 ? 1 : 0;
                                if (appMode == 0) {
                                    replaceState(4);
                                } else {
                                    gameStarted = true;
                                    replaceState(modeChoice == 1 ? 72 : 3);
                                }
                            }
                        }
                    }
                } else if (action == 0) {
                    setLabels(-1, 5636116);
                    buildTitleButtons();
                    setDialogFlag(true);
                    drawStrip(canvasGraphics);
                    introPaused = false;
                    stopSound();
                    playSound(1, true);
                    setTimer(8000L);
                } else if (action == 2) {
                    // Leaving freezes and hides both team sprites, the arrows and the vs sprite,
                    // and frees the two items.
                    teamSprites[selectedTeams[0]].setMotion(-1, 1);
                    teamSprites[selectedTeams[1]].setMotion(-1, 1);
                    arrows[0].setMotion(-1, 1);
                    arrows[1].setMotion(-1, 1);
                    freeItem(menuItems[0]);
                    freeItem(menuItems[1]);
                    arrows[0].frozen = true;
                    arrows[1].frozen = true;
                    arrows[0].hide();
                    arrows[1].hide();
                    vsSprite.hide();
                    teamSprites[selectedTeams[0]].frozen = true;
                    teamSprites[selectedTeams[1]].frozen = true;
                    teamSprites[selectedTeams[0]].hide();
                    teamSprites[selectedTeams[1]].hide();
                    clearTimer();
                    setDialogFlag(true);
                    if (menuChoice == 2) {
                        writeRecord(saveSlot);
                        saveSettings();
                    }
                }
                break;
            case 61:
                if (action == 1) {
                    if (interrupted) {
                        pushState(75);
                    } else {
                        // The logo ends when the 12000 ms timer expires, on any newly set key bit,
                        // or immediately in appMode 4, where logoSprite is never shown or hidden.
                        if (timerExpired() || (keyState & ~lastKeys) != 0 || appMode == 4) {
                            logoDone = true;
                            if (appMode != 4) {
                                logoSprite.hide();
                            }
                        }
                        // On a ready update, a key press or the finished logo clears running.
                        if (ready && (((keyState & ~lastKeys) != 0) || logoDone)) {
                            running = false;
                        }
                    }
                } else if (action == 0) {
                    setLabels(-1, 5636116);
                    stopSound();
                    playSound(3, true);
                    setDialogFlag(true);
                    loadLogo();
                    stopList();
                    focusNode.view.hide();
                    logoDone = false;
                    setTimer(12000L);
                    if (appMode != 4) {
                        logoSprite.show();
                        logoSprite.setAnimation(0);
                    }
                } else if (action == 2) {
                    if (menuChoice == 2) {
                        writeRecord(saveSlot);
                        saveSettings();
                    }
                    disposeAll();
                    clearTimer();
                }
                break;
            case 63:
                if (action == 1) {
                    if (interrupted) {
                        pushState(75);
                    } else {
                        // After 2000 ms the bonus sprite switches once to non-looping animation 1,
                        // and state 5 follows when that animation is done.
                        if (timerExpired() && bonusSprite.animation != 1) {
                            bonusSprite.setAnimation(1);
                            bonusSprite.looping = false;
                        }
                        if (ready && bonusSprite.isAnimationDone() && bonusSprite.animation == 1) {
                            replaceState(5);
                        }
                    }
                } else if (action == 0) {
                    appMode = 4;
                    setDialogFlag(true);
                    setTimer(2000L);
                    bonusSprite.setAnimation(0);
                    bonusSprite.looping = false;
                    bonusSprite.show();
                } else if (action == 2) {
                    bonusSprite.hide();
                    setDialogFlag(true);
                    clearTimer();
                }
                break;
            case 65:
                // focusNode is updated for every action here, enter and leave included.
                focusNode.update();
                if (action == 1) {
                    boolean done = false;
                    // panelX moves by 12 per update: toward 46 for layoutMode 0 (0, 12, 24, 36,
                    // then 48 clamped to 46), otherwise toward 0. A full slide takes 4 updates.
                    if (layoutMode == 0) {
                        panelX += 12;
                        if (panelX >= 46) {
                            panelX = 46;
                            done = true;
                        }
                    } else {
                        panelX -= 12;
                        if (panelX <= 0) {
                            panelX = 0;
                            done = true;
                        }
                    }
                    updateLayout();
                    scrollLayout();
                    setDialogFlag(true);
                    if (ready && done) {
                        popState();
                    }
                }
                break;
            case 66:
                if (action == 1) {
                    if (interrupted) {
                        pushState(75);
                        return;
                    }
                    // advancePage returns the remaining amount. A result of 0 closes the page in
                    // either mode; otherwise autoAdvance pages close on bits 0x208020 and other
                    // pages on 0x4000.
                    int remaining = advancePage();
                    if (ready) {
                        if (autoAdvance && (keyState & ~lastKeys & 0x208020) != 0 || remaining == 0) {
                            closePage();
                        } else if (!autoAdvance && (keyState & ~lastKeys & 0x4000) != 0 || remaining == 0) {
                            closePage();
                        }
                    }
                } else if (action == 0) {
                    hadSave = true;
                    openPage();
                    if (autoAdvance) {
                        setLabels(-1, 5636116);
                    } else {
                        setLabels(5636112, -1);
                    }
                    canvasGraphics.setClip(0, 0, 128, 160);
                    drawBackground(canvasGraphics);
                    loadPageArt();
                    // The page cursor is created once with image 78 and reused.
                    if (pageCursor == null) {
                        pageCursor = new ButtonNode();
                        pageCursor.imageId = 78;
                        pageCursor.frozen = false;
                        pageCursor.setMotion(0, 2);
                    }
                    pageCursor.show();
                } else if (action == 2) {
                    // Leaving frees the page items and line strings; slot 0 is cleared only for
                    // pages without autoAdvance.
                    for (int i = 0; i < pageItemCount; i++) {
                        freeItem(menuItems[i]);
                    }
                    for (int i = 0; i < lineCount; i++) {
                        pageLines[i] = null;
                    }
                    pageLines = null;
                    pageText = null;
                    if (!autoAdvance) {
                        clearSlot(0);
                    }
                    clearSlot(1);
                    pageCursor.hide();
                    hadSave = false;
                }
                break;
            case 69:
                if (action == 1) {
                    // The arrows are hidden on the last and the first page.
                    if (pageCount > 1) {
                        if (pageIndex == pageCount - 1) {
                            downArrow.hide();
                        }
                        if (pageIndex == 0) {
                            upArrow.hide();
                        }
                    }
                    if (ready) {
                        // Newly set bits 0x180140 go forward and 0x60014 go back, and each move
                        // redraws the title and the new page. The up arrow returns on reaching
                        // page 1, and the down arrow on reaching the second-to-last page.
                        if ((keyState & ~lastKeys & 0x180140) != 0
                                && pageIndex < pageCount - 1) {
                            pageIndex++;
                            setDialogFlag(true);
                            drawLines(canvasGraphics, pageTitle, 64, 10, 0);
                            if (textPageType == 2 || textPageType == 0 || textPageType == 1) {
                                drawLines(canvasGraphics, pageLines[pageIndex], 64, 40,
                                        0);
                            } else {
                                drawStyledText(canvasGraphics, pageLines[pageIndex], 8,
                                        40, 0);
                            }
                            if (pageCount > 1 && pageIndex == 1) {
                                upArrow.show();
                            }
                        }
                        if ((keyState & ~lastKeys & 0x60014) != 0
                                && pageIndex > 0) {
                            pageIndex--;
                            setDialogFlag(true);
                            drawLines(canvasGraphics, pageTitle, 64, 10, 0);
                            if (textPageType == 2 || textPageType == 0 || textPageType == 1) {
                                drawLines(canvasGraphics, pageLines[pageIndex], 64, 40,
                                        0);
                            } else {
                                drawStyledText(canvasGraphics, pageLines[pageIndex], 8,
                                        40, 0);
                            }
                            if (pageCount > 1 && pageIndex == pageCount - 2) {
                                downArrow.show();
                            }
                        }
                        // Closing follows the same autoAdvance rule as state 66.
                        if (autoAdvance && (keyState & ~lastKeys & 0x208020) != 0) {
                            closePage();
                        } else if (!autoAdvance
                                && (keyState & ~lastKeys & 0x4000) != 0) {
                            closePage();
                        }
                    }
                } else if (action == 0) {
                    openPage();
                    setDialogFlag(true);
                    if (autoAdvance) {
                        setLabels(-1, 5636116);
                    } else {
                        setLabels(5636112, -1);
                    }
                    linesPerPage = 11;
                    // Text is split only when pageLines is null; lines left from an earlier entry
                    // are reused as they are.
                    if (pageLines == null) {
                        String text = wrapText(pageText, 108);
                        String pre = "";
                        lineCount = countLines(text);
                        // The page count rounds up, so 23 lines at 11 per page give 3 pages; the
                        // array then gets 15 extra slots, 18 in all.
                        pageCount = lineCount % linesPerPage == 0 ? lineCount / linesPerPage : lineCount / linesPerPage + 1;
                        pageLines = new String[pageCount += 15];
                        pageIndex = 0;
                        // split the text into pages of linesPerPage lines
                        int nextIndex = 0;
                        int previousIndex = -1;
                        int previousGroupWidth = 0;
                        int lastEnd = 0;
                        int oldliOffset = 0;
                        int sect = 0;
                        int newliOffset = 0;
                        for (int xi = 0; xi < lineCount; xi++) {
                            // previousIndex becomes the nearest following '|' or '\177', or -1
                            // when neither is left. That marks the end of the text and forces the
                            // last page to close.
                            int pos = text.indexOf('|', previousIndex + 1);
                            int minus = text.indexOf('\177',
                                    previousIndex + 1);
                            previousIndex = pos != -1 && minus != -1 ? Math.min(pos, minus) : Math.max(pos, minus);
                            previousGroupWidth++;
                            if (previousIndex == -1) {
                                previousIndex = text.length();
                                previousGroupWidth = linesPerPage;
                            } else if (previousIndex - newliOffset == 1
                                    && previousGroupWidth == 1) {
                                // A separator right after the previous '|', on the first line of a
                                // page, is an empty line at the page top; it is skipped and
                                // nextIndex moves past it.
                                pre = "";
                                previousGroupWidth = 0;
                                nextIndex++;
                                continue;
                            }
                            // sect and oldliOffset count the lines and characters since the last
                            // '|' that came directly after another '|'; such a pair resets both.
                            if (newliOffset < pos && pos - newliOffset != 1) {
                                oldliOffset += previousIndex - lastEnd;
                                sect++;
                            } else {
                                oldliOffset = 0;
                                sect = 0;
                            }
                            newliOffset = pos;
                            lastEnd = previousIndex;
                            // When a page is full, the loop steps back by sect lines and the end
                            // moves back by oldliOffset characters, so that run of lines starts
                            // the next page. For example, 3 such lines spanning 60 characters
                            // lower xi by 3 and end the page 60 characters earlier.
                            if (previousGroupWidth >= linesPerPage) {
                                xi -= sect;
                                previousIndex -= oldliOffset;
                                // An empty slice makes no page. A page containing '|' passes its
                                // style, through lineStyle, as the prefix of the next page.
                                if (nextIndex < previousIndex) {
                                    pageLines[pageIndex++] = new StringBuffer()
                                            .append(pre)
                                            .append(text.substring(nextIndex,
                                                    previousIndex)).toString();
                                    if (pageLines[pageIndex - 1].indexOf('|', 0) != -1) {
                                        pre = lineStyle(text
                                                .substring(nextIndex, previousIndex));
                                    }
                                }
                                // The next page starts after the separator that ended this one.
                                nextIndex = previousIndex + 1;
                                previousGroupWidth = 0;
                            }
                        }
                    }
                    // The arrows appear only when more than one page was computed, that is
                    // pageCount minus the 15 spare slots.
                    if (pageCount - 15 > 1) {
                        downArrow.setPosition(64, 145);
                        upArrow.setPosition(64, 35);
                        upArrow.setMotion(7, -1);
                        downArrow.setMotion(7, -1);
                        downArrow.show();
                    }
                    // From here pageCount holds the pages actually filled, and the first page is
                    // drawn.
                    pageCount = pageIndex;
                    pageIndex = 0;
                    drawLines(canvasGraphics, pageTitle, 64, 10, 0);
                    if (textPageType == 2 || textPageType == 0 || textPageType == 1) {
                        drawLines(canvasGraphics, pageLines[pageIndex], 64, 40, 0);
                    } else {
                        drawStyledText(canvasGraphics, pageLines[pageIndex], 8, 40, 0);
                    }
                } else if (action == 2) {
                    setDialogFlag(true);
                    pageLines = null;
                    pageTitle = null;
                    pageText = null;
                    clearSlot(0);
                    upArrow.hide();
                    downArrow.hide();
                }
                break;
            case 70:
                if (action == 1) {
                    if (ready) {
                        // With page text set, menu index 1 in the browser goes back to state 36,
                        // and other selections show the text in state 69. Without text, control
                        // returns to state 29.
                        if (pageText != null) {
                            if (menuIndex == 1 && (menuChoice == 7 || menuChoice == 10)) {
                                replaceState(36);
                            } else {
                                autoAdvance = false;
                                textPageType = 3;
                                pushState(69);
                            }
                        } else {
                            replaceState(29);
                        }
                    }
                } else if (action == 0) {
                    // Entering clears pageText and hides the map; outside the browser, the HUD and
                    // the side's cursor are hidden too.
                    pageText = null;
                    if (mapOpen) {
                        mapView.hide();
                    }
                    if (menuChoice != 7 && menuChoice != 10) {
                        hideHud();
                        if (cursorSprites[activeIndex].isVisible()) {
                            cursorSprites[activeIndex].hide();
                        }
                    }
                    int descIdx;
                    // Indices 0 and 2 use fixed string ids. Index 1 uses the team's ids in appMode
                    // 4 (5505099 + chosenTeam and 5505115 + chosenTeam), otherwise the mode's
                    // pair.
                    switch (menuIndex) {
                        case 0:
                            pageTitle = getString(5505073);
                            pageText = getString(5505077);
                            hideHud();
                            break;
                        case 1:
                            if (menuChoice != 7 && menuChoice != 10) {
                                hideHud();
                                if (appMode == 4) {
                                    pageTitle = getString(5505099 + chosenTeam);
                                    descIdx = 5505115 + chosenTeam;
                                } else {
                                    pageTitle = getString(5570560 + (modeChoice << 1));
                                    descIdx = 5570560 + (modeChoice << 1) + 1;
                                }
                            } else {
                                pageTitle = getString(5570560 + (modeChoice << 1));
                                descIdx = 5570560 + (modeChoice << 1) + 1;
                            }
                            pageText = getString(descIdx);
                            break;
                        case 2:
                            hideHud();
                            pageTitle = getString(5505146);
                            descIdx = 5505147;
                            pageText = getString(descIdx);
                            break;
                    }
                } else if (action == 2) {
                    // Leaving restores the HUD only outside the main menu. When a play state was
                    // suspended, the exit button and bar stay hidden, and after a suspended state
                    // 17 focusNode also stays frozen.
                    if (!inMainMenu) {
                        restoreHud();
                    }
                    if (menuChoice != 7) {
                        if (clipMode == 3 || shotPaused || replayPaused
                                || swingPaused || strokePaused || swingPaused || rollPaused || mapOpen
                                || aimPaused || powerPaused) {
                            exitButton.hide();
                            if (powerPaused) {
                                focusNode.view.frozen = true;
                            }
                        }
                        if (barViews[activeIndex].isVisible()) {
                            barViews[activeIndex].hide();
                        }
                        if (rollPaused || aimPaused || replayPaused) {
                            focusNode.view.hide();
                        }
                        if (hasBonus()
                                && appMode == 4) {
                            cursorSprites[activeIndex].show();
                        }
                    }
                    if (mapOpen) {
                        mapView.show();
                    }
                    pageText = null;
                }
                break;
            case 74:
                if (action == 1) {
                    // Every 8 ticks the first item toggles: shown while bit 8 of tickCount is
                    // clear and hidden while it is set, a 16-tick cycle.
                    if ((tickCount & 7) == 0) {
                        if ((tickCount & 8) == 0) {
                            menuItems[0].show();
                        } else {
                            menuItems[0].hide();
                        }
                    }
                    updateIntro();
                    if (ready) {
                        // Newly set bits 0x200020 open menu state 37.
                        if ((keyState & ~lastKeys & 0x200020) != 0) {
                            replaceState(37);
                        }
                    }
                } else if (action == 0) {
                    setLabels(-1, -1);
                    dialogSkipped = false;
                    fullRedraw = true;
                    updateDialog();
                    // The prompt item holds string 5636096 at (64, 120) and is freed on leaving.
                    menuItems[0] = allocItem(getString(5636096));
                    menuItems[0].init(39, 64, 120, -99, -99, 1, -99, -99, false);
                    showIntroPanel();
                    startIntro(0);
                } else if (action == 2) {
                    hideIntroPanel();
                    fullRedraw = true;
                    updateDialog();
                    menuItems[0].hide();
                    freeItem(menuItems[0]);
                }
                break;
            case 75:
                if (action == 1) {
                    if (ready) {
                        // Any newly set bit in 0x208020 resumes.
                        if ((keyState & ~lastKeys & 0x208020) != 0) {
                            popState();
                        }
                    }
                } else if (action == 0) {
                    saveState();
                    setLabels(-1, 5636116);
                    // The label item is created only when missing, and it is freed and nulled on
                    // leaving, so every entry builds a new one.
                    if (pauseLabel == null) {
                        pauseLabel = allocItem(getString(5439489));
                        pauseLabel.init(39, 64, 80, -99, -99, 1, 8, 2, false);
                        pauseLabel.show();
                    }
                    pausePanel.show();
                } else if (action == 2) {
                    // Leaving hides the panel and restores what saveState stored on entry before
                    // the label item is released.
                    pausePanel.hide();
                    interrupted = false;
                    restoreState();
                    if (pauseLabel != null) {
                        freeItem(pauseLabel);
                    }
                    pauseLabel = null;
                    if (hadSave && stateStack[stateIndex - 1] != 66) {
                        setDialogFlag(true);
                    }
                }
                break;
        }
    }

}
