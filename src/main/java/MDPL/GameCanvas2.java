/*
 * Manages the game's packed resources and its sounds, and supplies small number and text helpers,
 * all through static state. Resources are numbered globally from 0 to 166 across nine files, read
 * as /MDPL/0 to /MDPL/8. requestResource and releaseResource only mark entries and adjust per-file
 * counters. updateResources later frees and reads them, either in one go or in time-limited slices
 * that resume where the previous call stopped. initResources must run before any of these.
 * Playback builds one shared MMAPI Player from a loaded resource's bytes, so a sound's resource
 * has to be loaded before the sound is played.
 */
package MDPL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Nearly every field is static, so all instances and threads share one loader, one player and one
 * set of game values; only a few arrays and counters belong to an instance.
 */
class GameCanvas2 extends Canvas implements Runnable {
    // 1 = idle, 2 = work pending, 3 = unloading, 4 = loading
    public static int loaderState;
    /**
     * Loaded resources by global index, null while not loaded; an entry is a byte[], an Image or a
     * String[], chosen by the type byte of its record in the file.
     */
    private static Object[] resources;
    // bit 0: requested, bit 1: loaded, bit 2: set once loaded
    private static byte[] resourceFlags;
    // 0-8: resources per file, 9-17: pending loads per file, 18-26: pending unloads per file
    private static int[] groupCounts;
    /**
     * Together with loadIndex, loadRemaining and loadStream, this is the point where a
     * time-limited updateResources call stopped, so the next call can continue in the same open
     * file instead of reopening it.
     */
    private static int loadGroup = 0;
    private static int loadIndex = 0;
    private static int loadRemaining = 0;
    private static DataInputStream loadStream = null;
    /**
     * Totals across all files of requests not yet loaded and releases not yet freed;
     * pendingUnloads > 0 is what makes updateResources run its freeing pass.
     */
    private static int pendingLoads = 0;
    private static int pendingUnloads = 0;
    /**
     * Only one player exists at a time, so starting any sound replaces whatever was prepared
     * before.
     */
    private static Player player;
    /**
     * One cached stream per sound number 0 to 14, created on first use and rewound before each
     * play.
     *
     * Fifteen slots are allocated here; nothing in this code fills or reads them.
     *
     * Fifteen fixed slots. Nothing here fills them.
     */
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];
    private static int currentSound;
    /**
     * Written by playSound and read later by the playback thread, so it always holds the most
     * recent request.
     */
    static int requestedSound = -1;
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
    /**
     * Holds two entries; a full releaseAssets clears both and then drops the array.
     */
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
    private static int lineEnd = 0;
    /**
     * Start of the next line for nextToken, or -1 once the last line has been returned.
     */
    private static int lineStart = 0;
    /**
     * Starts at -1 so the first setColorScheme call always builds the recolored font.
     */
    private static int colorScheme = -1;
    /**
     * Paired with keyState: the states test keyState & ~lastKeys to get the bits that are set in
     * keyState but clear here. A held key therefore fires such a branch once, while isKeyHeld and
     * plain keyState tests react on every update.
     *
     * Key mask from before the last updateKeyState call, or its complement on a repeat tick.
     *
     * Holds the previous frame's keys; keyState & ~lastKeys keeps only keys newly pressed this
     * frame, which is how handleOptionInput reacts once per press.
     */
    static int lastKeys;
    /**
     * Current key bits as a mask. State 37's enter step zeroes it and lastKeys together, so
     * nothing pressed on an earlier screen counts as newly set on the menu.
     *
     * Current bit mask of held keys, one bit per key from keyToMask.
     *
     * Bitmask of keys held this frame; scrollTextStep reads it directly, so holding a key keeps
     * the text scrolling faster.
     */
    static int keyState;
    /**
     * Set from eventWriteIndex when state 37 is entered; runState reads it nowhere else.
     *
     * Read index into eventQueue, always kept in 0..15 by masking with 15.
     */
    static int eventReadIndex;
    /**
     * Write index into eventQueue; the ring is empty when it equals eventReadIndex.
     */
    static int eventWriteIndex;
    /**
     * Time a key has been held, added up from frameDelta; it drives auto-repeat.
     */
    static int keyHoldTime;
    static int deferredRelease = 0;
    /**
     * Set true when state 17 is left and when state 1 is entered. Cleared by state 16's enter step
     * and by every metering update of state 17.
     */
    static boolean keyRepeat;
    /**
     * Ring of key events: bit 31 holds the press flag and the low bits hold the key mask.
     */
    static int[] eventQueue = new int[16];
    /**
     * Quarter-wave table read by cosine and sine with indices 0..64, so it needs at least 65
     * entries.
     */
    static int[] cosineTable;
    /**
     * Square-root table read by squareRoot; the branches there only index 64..255, or abs itself below
     * 256.
     */
    static int[] sqrtTable;
    /**
     * Head of a Sprite list linked through next; step 13 walks it until null.
     *
     * Head of a singly linked list chained through Sprite.next, walked in order by updateList,
     * stopList and runList.
     */
    static Sprite firstObject = null;
    static ButtonNode recordNode;
    static Sprite recordSprite;
    static Sprite lastObject = null;
    /**
     * Read cursor into the current slot's bytes; 0 means the next read starts at the count byte, and
     * every finished or restarted load sets it back to 0.
     */
    static int recordCursor = 0;
    static int slotRecordCount;
    /**
     * Next unread extra byte; it starts right after the seven columns and only moves forward as
     * records are read.
     */
    static int dataPos;
    /**
     * End point of the previous edge record, or null when the next type-26 record starts a new
     * chain.
     */
    static int[] edgeStart = null;
    /**
     * Counts edges so that every fourth one goes to the upper part of Sprite.spritePool.
     */
    static int edgeCounter;
    static int upperEdgeCount;
    static int lowerEdgeCount;
    /**
     * Next free index in Sprite.extraPool, raised once for each point sprite made.
     */
    static int pointCount;
    /**
     * Result bitfield built up by OR across steps; a few steps assign it outright and so drop
     * every bit gathered earlier.
     *
     * Bit set of turn events, filled by the checks and read in one pass by updateTurn.
     *
     * Zeroed by state 21's enter step whenever hasPlayerTurn is set.
     */
    static int flags;
    /**
     * Read by state 4 while isGameOver is set. Bits 15 down to 1 are scanned for the highest set
     * bit, the balls entry with that index is moved back, and the bit is cleared. Bit 0 is
     * never examined, so a mask holding only bit 0 counts as empty.
     *
     * One bit per balls entry, set once that object has left the table, so it is not checked
     * again.
     *
     * Counts events in step 22 with a 0x78 highlight at dragX 0; the closing branch treats 1 to 3
     * as one case and 0 or 4 and more as another.
     */
    static int finishedMask;
    /**
     * Bitmask of dragX values pressed with highlight 2 in steps 23 to 25; bit 9 and bit fadeState
     * are read specially when those steps close.
     */
    static int pressedMask;
    static boolean isReady;
    /**
     * Bitmask words indexed by activeIndex * 4: word +0 decides which unit factions may build on
     * level 0, and word +1 lists the entry factions handled specially for type-1 sprites. Each bit
     * is 1 << faction.
     *
     * Four words per player at player*4; word 0 holds one bit per object type the player still has
     * to clear, and word 1 is rewritten when the player clears or fadeState changes.
     *
     * Read as groups of four ints per activeIndex: word (activeIndex << 2) + 0 and word + 1 are
     * bitmasks indexed by dragX or chosenIndex, so activeIndex 1 uses entries 4 and 5.
     *
     * applyEffect reads entry toggleCount * 4 as a mask with one bit per object id, so entries 0
     * and 4 serve the two toggle states.
     *
     * Indexed as (channel << 2) + slot, so the eight entries hold four slots for each of channels 0
     * and 1; initChannels and startLevel write only slots 0 and 1.
     *
     * Read as bit masks tested with 1 << sprite type, four ints per activeIndex at (activeIndex <<
     * 2) + k: slot 0 selects targets in normal modes, slot 1 in mode 2.
     *
     * Eight slots read as two groups of four at index activeIndex << 2, so side 0 uses slot 0 and
     * side 1 uses slot 4. State 22 checks bit 0x100 of a side's first slot, and also tests that
     * slot for exactly 0x100.
     */
    static int[] channelVolume = new int[8];
    /**
     * Fouls in a row per player; any turn without bit 0x4000 sets it back to 0.
     */
    static int[] foulStreak = new int[2];
    /**
     * Bitmask of dragX values seen with a 0x78 highlight, or in game mode 1 a run of low ones, one
     * per such event.
     */
    static int activeMask;
    /**
     * Used as a bitmask of dragX values seen with highlight 2 in steps 11 and 12, not as a
     * counter.
     */
    static int flashTicks;
    static boolean isSpecialA;
    static boolean isSpecialB;
    /**
     * Null selects the closing branch of the current step; otherwise step 18 reads
     * nodeList[0].owner.
     */
    static Sprite[] nodeList;
    /**
     * Event kind; the steps compare it with 1, 2, 128 and 256 and mask it with 0x78, which matches
     * 8, 16, 32 and 64.
     */
    static int highlight;
    /**
     * Index of the event, used as a bit position; 0 and 8 pick special branches in most steps.
     */
    static int dragX;
    /**
     * Fallback index used where dragX is 0.
     */
    static int altIndex;
    int[] instanceBuffer = new int[8];
    int blinkTimer;
    static int coinCount;
    static int accum;
    static int selection;
    /**
     * Nine rows of 14 parameters filled by loadParamTable; the row used is
     * selectedPair[activeIndex], and columns 2, 5, 6 and 11 are read while scoring and preparing a
     * move.
     *
     * Holds records of 14 ints, addressed as selectedPair[activeIndex] * 14 + field; fields 1, 3, 4,
     * 9, 10, 12 and 13 are read here.
     */
    static int[] paramTable;
    /**
     * Row 0 column 1 is the base that pathSize restarts from. Row 1 holds the first and last
     * pathEntries index of the current path range (0 means no range), and rows 1 to 4 are zeroed when
     * state 1 is entered.
     *
     * Holds [first, last] pathEntries indices for each of five levels. A first index of 0 marks an
     * empty level, except level 0, which always starts at 0.
     */
    static int[][] pathRanges = new int[5][2];
    static boolean fullscreenFlag;
    static boolean hasSpecial;
    static Sprite currentUnit;
    static int bestScore;
    static int counter;
    /**
     * Pool of 60 path entries laid out as [0] sprite, [1] int[2] point, [2] int[2] move vector,
     * [3] parent entry or null for a root, [4] int[] cost cached by computeRouteCost.
     *
     * Element 0 of a path entry is read as a Sprite and element 2 as an int[] direction. The 60 rows
     * match the pathSize >= 60 stop rule in onStateEvent.
     */
    static Object[][] pathEntries = new Object[60][5];
    /**
     * Next free pathEntries slot; rejected candidates are popped by decrementing it, so entries are
     * used as a stack.
     */
    static int pathSize;
    /**
     * Eight scored candidates of three ints each: the pathEntries index of the chain's first entry,
     * the penalised route cost, and the flag multiplier.
     */
    static int[] candidateSlots = new int[24];
    /**
     * Number of candidateSlots entries in use; searches stop adding candidates once it reaches 8.
     */
    static int candidateCount;
    static int targetIndex;
    static byte modeCode;
    static boolean dirtyFlag;
    /**
     * Offset of the current path entry from pathRanges[1][0]. State 0 entry resets it to 0, and
     * stepPath sets it to -1 once the range is used up.
     */
    static int pathOffset;
    /**
     * Per-unit bits that buildPhase sets to skip a unit for the rest of the level being built; it
     * is cleared when that level closes.
     */
    static int blockedMask = 0;
    /**
     * Stack of state codes; only the slot at subStateIndex is read or written by onStateEvent.
     *
     * Stack of sub-state numbers passed to onStateEvent in states 43 and 44. Both enter steps
     * reset it to the single entry 0, and the outer state treats a top value of -1 as finished.
     */
    int[] subStateStack = new int[8];
    /**
     * Index of the top entry of subStateStack; both enter steps reset it to 0.
     */
    int subStateIndex;
    /**
     * Menu rows listed here are treated specially by renderMenu: confirming one of them does not start
     * the slide-out, and a lock icon is drawn beside it.
     */
    public static int[] difficultyRows = {2, 3, 4, 5, 10};
    /**
     * Menu indices that state 38's screen 6 will not confirm. confirmStage runs only when
     * containsValue does not find menuIndex in this array.
     */
    public static int[] difficultyLevels = {1, 2};
    public static int[] defaultDifficulty = {4};
    public static int buildIndex = 0;
    /**
     * Initialised from firstIndex plus one, and thirdIndex from this plus one, so the three are
     * consecutive values.
     *
     * Static initializers run in textual order, so intValue38 is already 0 here and this gives 1,
     * and intValue40 gives 2.
     *
     * The mode constants take consecutive values 0, 1 and 2.
     */
    public static int secondIndex = GameCanvas2.buildIndex + 1;
    /**
     * getJukeboxState reports the jukebox saved index plus one for this id, so 0 stays free for ids
     * that match neither.
     */
    public static int jukeboxSoundId2 = GameCanvas2.secondIndex + 1;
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
    /**
     * Countdown budget in milliseconds; 90000 gives 90 seconds.
     */
    public static int timeLimit = 90000;
    /**
     * Starts equal to timeLimit, and run relies on that equality to spot the first countdown tick.
     *
     * Copies intValue41 once at class load; later changes to intValue41 do not reach it.
     */
    public static int baseX = GameCanvas2.timeLimit;
    static Image lockIcon = null;
    static int redrawFrames;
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
    static boolean flag11;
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
     * once the side's first channelVolume slot has bit 0x100.
     */
    static boolean[] playerCleared = new boolean[2];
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
     * Set when state 19 starts with cameraAngle at 13108 or more, and cleared when state 19 is left.
     */
    static boolean canControl;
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
    static boolean flag28 = false;
    static int frameIndex;
    static int savedLevel;
    static int gammaLevel;
    static int idleTicks;
    /**
     * Counts updates of state 43 or 44. After more than three updates (43) or at least three (44),
     * timeBar switches from animation 0 to looping animation 1. Both states reset it to 0 on
     * leaving or pausing.
     */
    static int stepCount;
    static int scrollY;
    static Sprite object5;
    static int targetX;
    /**
     * Position of activeUnit saved on entering state 43. Once a free spot is found, the unit is
     * put back here and state 58 animates it to the spot held in its target.
     */
    static int[] savedPosition = makeVector(0, 0);
    /**
     * Tells states 4 and 43 whether the unit was placed this turn. State 4's enter step and the
     * end of each shot clear it, and states 8 and 43 set it. State 4 re-enters placement only
     * while positionLocked holds and this is false.
     */
    static boolean unitPlaced;
    static boolean bossDefeated;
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
    /**
     * Indexed [group][level][entry]; each value is a resource id passed to acquire. There are five
     * groups, built once by initLevelData.
     *
     * Indexed as [layer][level][item] by loadLevelStep, where layer 4 holds sound clip ids.
     */
    static int[][][] frameGrid;
    /**
     * Sized from lastTileIndex after the map tables are loaded; isEnabled reads it.
     */
    static boolean[] levelUnlocked;
    /**
     * Selects what loading state 2 does. With 1, entering swaps sound sets, colours and font. When
     * isEnabled(loadMode) is true and loadMode is not 0, state 2 passes straight to nextState.
     */
    static int loadMode;
    static int lastTileIndex;
    static int loadProgress;
    static int loadLayer;
    static int loadingPhase;
    static int loadItem;
    /**
     * Stage of the loading state machine in loadLevelStep; each call moves through at most one
     * stage.
     */
    static int loadStep;
    static int currentItem;
    static int itemIndex;
    static int itemCount;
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
    static byte[] buffer;
    static byte[] bytes2;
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
     *
     * Compared with 0, 1 and 2; mode 1 uses lower thresholds and a shifting activeMask.
     */
    static int gameMode;
    /**
     * String id shown by dialog state 28; together with cursor it selects what the answer does.
     */
    static int dialogMessage;
    /**
     * Which screen state 38 shows and handles. Values 3, 4, 6 and 10 have their own enter, update
     * and leave logic; any other value only moves the selection.
     */
    static int subMenu;
    static boolean recordFlag;
    /**
     * Index of the bannerGrid row written by writeRecord and cleared by resetSlot; state 28
     * also reads and updates several columns of that row.
     */
    static int saveSlot;
    static String[] labelText;
    static int[][] highScores;
    /**
     * Entry i equals i times 65536. State 6 adds the entry for selectedPair[1] to a message id,
     * so team 2 adds 131072 to the base id.
     *
     * Each entry n equals n << 16, so the table holds 0 to 8 as 16.16 fixed-point values; 65536 is
     * 1.0.
     *
     * Entries step by 65536; startLevel adds the entry picked by selectedPair[1] to a message id, so
     * that index must stay within 0..8.
     */
    static int[] angleTable = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
    /**
     * Lowered from 2 to 1 in many steps, and each decrement is guarded so it never goes below 1;
     * several closing branches need it at 1.
     */
    static byte delayTicks;
    static boolean busyFlag;
    static boolean bonusAwarded;
    /**
     * Raised in state 9 by newly set bits 0x4000 while positionLocked holds. States 4 and 9 then
     * switch to re-placing the unit, and states 8 and 43 clear it on leaving.
     */
    static boolean skipRequested;
    /**
     * Compared with chosenIndex and used as a shift into pressedMask.
     *
     * Frame shown by hintSprite; while it is 0, state 9 leaves the hint untouched.
     */
    static byte fadeState;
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
     * Makes state 4 return finished balls one per update before the turn goes on. Cleared
     * when finishedMask has no set bit between 1 and 15.
     */
    static boolean isGameOver;
    /**
     * Routes state 4: false pushes state 9 or 44, true pushes state 18. It is set when state 17
     * confirms or when state 43 or 44 finishes, and cleared by state 22's leave step.
     */
    static boolean needsRedraw;
    static boolean mapShown;
    /**
     * Aim offset moved by panCamera, whose clamp keeps its length at or below 147456; placeSprite
     * maps that range onto its forward and side factors.
     *
     * drawPanel shifts both entries right by 14, so they hold fixed-point pixel offsets with 14
     * fraction bits; 32768 gives an offset of 2 pixels.
     */
    static int[] cursorPos = makeVector(0, 0);
    static boolean playingEffect;
    static boolean mapLocked;
    /**
     * Copy of fadeAlpha saved on every metering update of state 17. States 43 and 44 copy it back,
     * and state 19 tests it against 13108.
     */
    static int cameraAngle;
    /**
     * Driven by animateFade in state 17. State 19 compares it with 8192 and 15485 to choose
     * the sound and the accuracy value.
     */
    static int fadeAlpha;
    /**
     * animateFade uses this as its direction: true while fadeAlpha is rising toward 16384 and
     * false while it falls toward 0.
     */
    static boolean cameraFollows = true;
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
     * activeUnit to balls[2].
     *
     * Aim direction; placeSprite normalizes it before copying it into a sprite's position.
     *
     * Reset to (0, 16384) by resetLevel.
     */
    static int[] cameraPos = makeVector(0, 0);
    /**
     * Position compared in states 18 and 19. It starts at, and is reset to, 131072. State 18 picks
     * animation 9 at exactly 36864, and state 19 releases the shot at 36864 or below.
     *
     * Starting value that both resetLevel and disposeAll restore.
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
     * Sprite that state 58 moves toward its target and shows. States 4 and 43 point it at the ball
     * or unit being placed.
     */
    static Sprite cursorSprite;
    /**
     * Parallel to itemPool: the label of pool entry k is itemTexts[k], and a pool entry whose type
     * is -1 is free for allocItem.
     */
    static String[] itemTexts = new String[50];
    static ButtonNode[] itemPool = new ButtonNode[50];
    static ButtonNode cursorItem;
    static ButtonNode cameraNode;
    static ButtonNode exitButton;
    static ButtonNode sprite7;
    /**
     * One bar per side, indexed by activeIndex; the metering, swing and rolling states freeze,
     * unfreeze, show and hide the active one.
     */
    static ButtonNode[] barViews;
    static ButtonNode[] cursorSprites;
    /**
     * Indexed by team number; state 60 slides the two selected teams' entries toward each other.
     */
    static ButtonNode[] iconItems = new ButtonNode[9];
    static ButtonNode backButton;
    static ButtonNode bonusSprite;
    static String[] texts3;
    static ButtonNode[] arrows;
    /**
     * Soft-key label bubbles: index 0 is drawn at the left edge, index 1 right-aligned.
     */
    static ButtonNode[] bubbles = new ButtonNode[2];
    /**
     * Two choice slots that start at -1.
     */
    static int lastSelected = -1;
    static int hoverIndex = -1;
    /**
     * Three option items. State 28 hides all three on leaving, while other screens hide only the
     * first optionCount of them.
     */
    static ButtonNode[] coinSprites = new ButtonNode[3];
    static ButtonNode helpSprite;
    static ButtonNode pageCursor;
    static ButtonNode timeBar;
    static ButtonNode hintSprite;
    static ButtonNode sprite14;
    static boolean logoDone;
    /**
     * Handles to the pool entries of the current screen; bonusMessageId says how many hideMenu frees,
     * buttonTotal how many the selection wraps over.
     *
     * Pool of 13 item slots reused by menus, pages, cutscenes and the intro prompt; each state
     * frees the slots it filled in its own leave step.
     */
    static ButtonNode[] buttons = new ButtonNode[13];
    static int maxLives;
    static int bonusMessageId;
    static int buttonTotal;
    static boolean hasMenuBox;
    static int cursor;
    static ButtonNode menuCursor;
    static ButtonNode selectSprite;
    static ButtonNode panelSprite;
    static boolean menuVisible;
    static boolean pendingClear;
    static boolean flag51;
    /**
     * Clip rectangle as x, y, width, height, used by updateDialog instead of the full 128x160
     * screen when pendingClear is set.
     *
     * Holds x, y, width and height of the menu window; renderMenu sets it to 0, 89, 128, 36 on its
     * first frame.
     *
     * Read as left, top, width and height. State 37 puts the up arrow 2 above the top and the down
     * arrow at top plus height, and resets all four values to the full 128 by 160 area when a
     * selection is committed.
     */
    static int[] layout = new int[4];
    static int[] intArray18 = new int[4];
    /**
     * Drives renderMenu: 0 idle, 1 scrolling, 2 wobble run-up, 3 marker sliding to the row, 4 row
     * sliding off to the right, 5 finished.
     *
     * State 37 acts on cursor only once this reaches 5.
     */
    static int bufferLength;
    static int bufferCursor;
    static int bufferMark;
    static int bufferLimit;
    static int bonus;
    static ButtonNode titleItem;
    static ButtonNode labelView;
    static ButtonNode messageBox;
    static int optionCount;
    static int intValue91;
    static int intValue92;
    static ButtonNode downArrow;
    static ButtonNode upArrow;
    static String[] formatTokens = {"%a", "%p"};
    static int targetColor;
    static int colorTo;
    static int colorStart;
    static int backColor;
    /**
     * Pairs read in order by nextRow; attackCounter is how many are filled and buttonTotal is the next to
     * read.
     *
     * Up to 75 (first, second) pairs; attackCounter is the number of filled entries.
     */
    static Sprite[][] rowTable = new Sprite[75][2];
    /**
     * Saved into savedTarget before a swing and restored after a replayed shot; state 21 sets it
     * to 0 for shots with hasPlayerTurn.
     */
    static int attackCounter;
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
    /**
     * Bitmask over ball indices 1 to 15 used by step 18.
     */
    static int rowCounter;
    static boolean tutorialKeyHit;
    /**
     * Offset into the tutorial row; the message shown is entry 1 + tutorialStep.
     *
     * Bitmask of allowed indices for step 18; the value 15 turns its check off.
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
    static boolean invertY;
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
     *
     * Bitmask of unlocked palettes; starting at 1 means only palette index 0 is unlocked.
     */
    static int unlockedPalettes = 1;
    static int maxEnergy = 7;
    /**
     * Bit mask of selectable teams. 63 sets bits 0 to 5, so state 38 lists up to six teams, and
     * the down arrow, shown only for more than six entries, stays hidden.
     */
    static int flagMask = 63;
    /**
     * The teamOrder entry under teamCursor when the team screen confirms. Values of 6 and above
     * make side 1 take team handKind - 6.
     */
    static int handKind;
    /**
     * Lowered once each time step 18 closes; reaching 0 selects a result chosen by handKind.
     */
    static int columnOffset;
    static int lastCursorPos;
    static int intValue109;
    static int intValue110;
    static int intValue111;
    static int intValue112;
    static int[] keyTable;
    static byte[] layerData;
    static int intValue113;
    static String[] optionTexts = new String[2];
    /**
     * Picks which four-word group of channelVolume is read.
     */
    static int activeIndex;
    static int intValue115;
    static int intValue116;
    static boolean hasPlayerTurn;
    static boolean isClaimed;
    static boolean ambientOn;
    static boolean gamePlaying;
    static boolean finishFlag;
    static boolean shotFinished;
    static boolean actionPending;
    static boolean flag64;
    static boolean flag65;
    static boolean flag66;
    static boolean flag67;
    static boolean flag68;
    static int rotateSpeed = 4096;
    /**
     * One key-frame step of the active unit. The same 1 << 14 scale appears in randomizePoints and in
     * the cosine and scaling shifts.
     */
    static int halfUnit = 16384;
    /**
     * Each mask holds one bit per object id, set by applyEffect.
     */
    static int bitMaskA;
    /**
     * Row 0 counts bonus events and row 1 adds their points, with one column for each of the four
     * bonus kinds in updateTurn.
     *
     * Two sides by four slots; resetLevel zeroes all eight.
     */
    static int[][] colorBuckets = new int[2][4];
    static int[][] colorRamp;
    static int chosenIndex;
    static boolean isLocked;
    static boolean isBusy;
    static int streak;
    static int pocketedCount;
    static int pairBonus;
    static int bonusCount;
    /**
     * paramTable row index for each activeIndex.
     */
    static int[] selectedPair = new int[2];
    /**
     * Sixteen balls times an (x, y) pair gives 32 shorts. replayPositions is the running position that the
     * deltas are measured against, and saveLastPositions fills both arrays.
     */
    static short[] startPositions = new short[32];
    static short[] replayPositions = new short[32];
    /**
     * Each frame takes 32 bytes, two per ball for 16 balls, so 160 bytes hold five frames.
     */
    static byte[] deltaBuffer = new byte[160];
    /**
     * Number of teams copied into teamOrder when state 38 opens screen 4.
     */
    static int messageDurations;
    static int teamCursor;
    /**
     * Set to 3 when the team screen of state 38 is left.
     */
    static int decodeIndex;
    static int messageCursorValue;
    static int intValue129;
    static Sprite ballSprite;
    /**
     * Step 18 compares nodeList[0].owner against entries 0, 1 and 2.
     */
    static Sprite[] pockets = new Sprite[6];
    /**
     * Indexed 1 to 15 through rowCounter bits in step 18 and by fixed indices in steps 20 and 21.
     */
    static Sprite[] balls = new Sprite[16];
    /**
     * Rows of [heading, balls index]; only the first eventCursor rows are valid, and
     * collectTargets sorts them by ascending heading.
     */
    static int[][] eventTable = new int[15][2];
    static int eventCursor;
    /**
     * Index into eventTable of the current target; -1 makes the next cycleTarget start again from
     * the camera heading.
     */
    static int eventLimit;
    static int intValue132;
    static boolean eventOn = true;
    static int intValue133;
    static boolean bonusShown;
    static ButtonNode aboutNode;
    static ButtonNode menuBox;
    static ButtonNode sprite25;
    static String[] alertLines;
    static boolean bonusVisible;
    static boolean isWaiting;
    static long lastFrameTime;
    static boolean isStarted;
    static boolean dialogSkipped;
    static boolean flag77;
    static int[] messageSizes = new int[2];
    static int layoutMode;
    static int intValue135;
    static int[] iconIds;
    static int[] intArray24;
    static boolean dialogDone;
    static int idleDelay = 750;
    static boolean flag79;
    static boolean flag80;
    static boolean flag81;
    static boolean flag82;
    static boolean flag83;
    static int intValue137;
    /**
     * Evaluated once at class load, while activeIndex is still 0, so it starts at 46.
     */
    static int offsetX = 46 - GameCanvas2.activeIndex * 46;
    static int offsetY;
    static ButtonNode[] bonusSprites = new ButtonNode[1];
    static ButtonNode bannerSprite;
    static int eventIndex;
    static int eventFrame;
    static int eventTimer;
    static boolean bannerLocked;
    static boolean flag85;
    static String[] labelTexts = new String[5];
    static ButtonNode bannerBack;
    static boolean turnSwitch = true;
    static ButtonNode sprite28;
    static int titleLeft;
    static int titleRight;
    static int raceLength;
    static int intValue146;
    static boolean gearChanged;
    static int intValue147;
    static Image background;
    static String[] scrollLines;
    static String scrollText;
    static String scrollTitle;
    static int scrollLineCount;
    static int nextScrollLine;
    static int visibleScrollLines;
    static boolean bannerHidden;
    /**
     * One flag per player, cleared by showItemHint once the hint has been shown.
     */
    static boolean[] bannerFlags = new boolean[2];
    static boolean flag89;
    static int[] keyMasks = new int[8];
    /**
     * Label id shown in each bubble slot, or -1 when the slot is empty, as isSlotUsed reads it.
     */
    static int[] bannerAlpha = {-1, -1};
    /**
     * Per-row values for up to three rows: index 3 is the score compared against highScores, index
     * 4 the level that getSlotValue and insertHighScore halve, and index 6 feeds extraStageCount.
     *
     * Indexed by saveSlot. Column 4 packs a flag and an item index, and column 2 supplies
     * gameMode; advanceSlot reads both.
     *
     * Three slots of eight ints; writeRecord writes one slot.
     */
    static int[][] bannerGrid = new int[3][8];
    /**
     * One text buffer per slot, written by writeRecord and emptied in place by clearText.
     */
    static StringBuffer[][] bannerBuffers = new StringBuffer[3][1];
    /**
     * Ring of four messages: queueMessage writes at messageHead, pollMessage reads at messageTail,
     * and equal indexes mean empty, so only three unread entries can be told apart from none.
     */
    static int messageHead;
    static int messageTail;
    static int messageCursor;
    static String[] messageTexts;
    static int[] messageSides;
    /**
     * A deadline in the same units as clockMillis. None of the methods here advance clockMillis.
     */
    static long deadline;
    int hudIndex;
    ButtonNode[] hudItems = new ButtonNode[2];
    static int hudWidth;
    static int hudHeight;
    int hudOffset = 0;
    /**
     * Slot 0 holds the root state and stackTop indexes the current top; callers must keep the
     * depth within these 8 slots.
     *
     * Sequence of dialog step ids; updateDialog reads the entry at stackTop and sometimes the
     * one before it.
     *
     * stackTop indexes the current state; moveSelection skips erasing the cursor when that state
     * is 37.
     *
     * renderMenu compares only the top entry, stateStack[stackTop], against 37.
     *
     * leaveState reads stateStack[stackTop - 1], so stackTop must be at least 1 when it is
     * called.
     */
    int[] stateStack = new int[8];
    int stackTop;
    static int slideOffset;
    static int intValue160;
    long hudStartTime = 0L;
    long hudEndTime;
    static boolean confirmedExit;
    boolean hudEnabled = true;
    boolean hudFrozen = false;
    static boolean fullRepaint;
    static boolean clearBackground;
    static boolean soundAvailable;
    static boolean introShown;
    static boolean menuToggled;
    static Image backgroundImage;
    /**
     * Target of drawImageAt and of the cursor erase in moveSelection, so it must be set before
     * either runs.
     */
    static Graphics canvasGraphics;
    /**
     * Volatile because paint writes it on the UI thread while the run loop thread reads it.
     *
     * Declared volatile so a write made on one thread is seen by another without extra
     * synchronization.
     */
    volatile boolean painting;
    static long clockMillis;
    long lastFrameMillis;
    /**
     * Elapsed time per frame; updateKeyState adds at most 127 of it per call.
     */
    static int frameTime;
    static int tickCount;
    /**
     * Must be assigned before prepareUnit or randomizeDamage runs.
     */
    static Random random;
    /**
     * Per side: -1 for a player at the keys, otherwise the computer's opponent number.
     */
    static int[] unitTarget = new int[2];
    static int[] playerPalettes = new int[2];
    static int[] teamOrder;
    static int[] ballState;
    static int[] savedBallState;
    static int[] obsRand;
    static int[] obsRows;
    static String[] playerNames = new String[2];
    static String[] pageLines;
    static String[] teamNames;
    static String pageText;
    static String pageTitle;
    static ButtonNode mapView = new ButtonNode();
    static ButtonNode celebrationSprite;
    static ButtonNode cutsceneSprite;
    static Image[] cutsceneImages;
    static int nextState;
    static int winnerSide;
    static int messageIndex;
    static int cutsceneTime;
    static int lineCount;
    static int replayDelay;
    static int replayFrames;
    static int replayMode;
    static int effectTime;
    static int celebrationTime;
    static int replayIndex;
    static int savedTarget;
    static int swingThreshold;
    static int aimSpeed;
    static int bannerBackX;
    static int bannerBackY = 0x00C040;
    static int opponentMode;
    static int opponentTeam;
    static int pageItemCount;
    static int drawX;
    static int drawY;
    static boolean interrupted;
    static boolean autoAdvance;
    static boolean fullRedraw;
    static boolean mapOpen;
    static boolean cameraMoved;
    static boolean running;
    static boolean celebrationDone;
    static boolean foulCheck;
    static boolean penaltyPending;
    static boolean retryOffered;
    static boolean retryTaken;
    static boolean showGuide;
    static boolean trackBalls;
    static boolean showTrails;
    static boolean hintPlaced;
    static boolean cutscenesOn;
    static boolean coinTossPending;
    static boolean cutscenePending;
    static boolean inMainMenu;
    static boolean messageFresh;
    static boolean penaltyAccepted;
    static boolean returnToMap;
    static boolean allCleared;
    static boolean gameStarted;
    static boolean holdRepaint;
    static boolean menuDirty;
    static boolean replayDone;
    static boolean tipShown;
    static boolean collided;

    static {
        // Fills every cell of the 3 by 1 table with its own buffer of initial capacity 5, so
        // callers can append without null checks.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 1; column++) {
                bannerBuffers[row][column] = new StringBuffer(5);
            }
        }
        messageTexts = new String[4];
        messageSides = new int[4];
        hudWidth = 160;
        hudHeight = 0;
        soundAvailable = true;
        introShown = true;
        backgroundImage = null;
        // Taken when the class is loaded, so time measured from it includes everything done since
        // then.
        clockMillis = System.currentTimeMillis();
    }

    public static byte[] getResourceBytes(int index) {
        // The cast fails if the entry holds an Image or a String[], and the result is null if the
        // resource is not loaded.
        return (byte[]) resources[index];
    }

    public static Image getResourceImage(int index) {
        return (Image) resources[index];
    }

    // The high 16 bits select a string table, the low 16 bits an entry in it
    private static String getResourceString(int id) {
        // For example, id 0x00020005 reads entry 5 of resources[2]; the table entry must be a
        // loaded record of type 3.
        return ((String[]) resources[id >>> 16])[id & 0xffff];
    }

    private static int getPendingLoadCount() {
        return pendingLoads;
    }

    // Finds the resource file that holds the resource with the given index
    private static int getResourceGroup(int index) {
        // Subtracts each file's count until the index goes negative. Index 30 gives 30-19=11, then
        // 11-9=2, then 2-36 < 0, so file 2. Index 19 gives 0, then -9, so file 1.
        int group = -1;
        do {
            group++;
        } while ((index -= groupCounts[group]) >= 0);
        return group;
    }

    // Reads an integer stored 7 bits per byte, the high bit marking that more bytes follow
    private static int readVarInt(DataInputStream stream) {
        int value = 0;
        try {
            byte next;
            do {
                next = stream.readByte();
                // Groups are most significant first: bytes 0x81 0x05 give 1, then (1 << 7) | 5 =
                // 133. A byte with its top bit set reads as negative, and that keeps the loop
                // going.
                value = value << 7 | next & 0x7f;
            } while (next < 0);
        } catch (Exception ignored) {}
        return value;
    }

    private static void initResources() {
        // Starts idle; the arrays are null until this runs, so any request, release or update
        // before it fails.
        loaderState = 1;
        resources = new Object[167];
        resourceFlags = new byte[167];
        groupCounts = new int[27];
        // The nine per-file counts add up to 167, the length of resources, so every global index
        // belongs to exactly one file. The pending-load and pending-unload slots 9 to 26 start at
        // zero.
        groupCounts[0] = 19;
        groupCounts[1] = 9;
        groupCounts[2] = 36;
        groupCounts[3] = 7;
        groupCounts[4] = 33;
        groupCounts[5] = 20;
        groupCounts[6] = 24;
        groupCounts[7] = 16;
        groupCounts[8] = 3;
    }

    public static void requestResource(int index) {
        // Bit 0 set means already requested, so repeated requests for one index count only once.
        if ((GameCanvas2.resourceFlags[index] & 1) == 0) {
            GameCanvas2.resourceFlags[index] |= 1;
            pendingLoads++;
            int group = getResourceGroup(index);
            int[] counts;
            int slot;
            int value;
            // A resource that is not loaded needs a load in its file. One still loaded must have a
            // release waiting, so that waiting unload is cancelled instead.
            if ((GameCanvas2.resourceFlags[index] & 2) == 0) {
                counts = groupCounts;
                slot = group + 9;
                value = counts[slot] + 1;
            } else {
                counts = groupCounts;
                slot = group + 18;
                value = counts[slot] - 1;
            }
            counts[slot] = value;
            // Wakes the loader from idle without disturbing a call that is already unloading or
            // loading.
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    public static void releaseResource(int index) {
        // Only a requested resource can be released, so a second release of the same index does
        // nothing.
        if ((GameCanvas2.resourceFlags[index] & 1) != 0) {
            GameCanvas2.resourceFlags[index] &= ~1;
            pendingUnloads++;
            int group = getResourceGroup(index);
            int[] counts;
            int slot;
            int value;
            // A loaded resource is queued for freeing in its file. One never loaded just loses its
            // pending load.
            if ((GameCanvas2.resourceFlags[index] & 2) != 0) {
                counts = groupCounts;
                slot = group + 18;
                value = counts[slot] + 1;
            } else {
                counts = groupCounts;
                slot = group + 9;
                value = counts[slot] - 1;
            }
            counts[slot] = value;
            if (loaderState == 1) {
                loaderState = 2;
            }
        }
    }

    // Frees released resources and loads requested ones; timeBudget is in milliseconds, -1 for no limit
    public static int updateResources(int timeBudget) {
        int loadedCount = 0;
        done: {
            // Nothing queued since the last completed pass; -1 tells the caller that no work was
            // done.
            if (loaderState == 1) {
                loadedCount = -1;
            } else {
                loaderState = 3;
                int index = 0;
                if (pendingUnloads > 0) {
                    // index walks the global numbering file by file. left counts the entries of
                    // the current file not yet checked, so index += left jumps to the first entry
                    // of the next file once that file's unloads are done.
                    for (int group = 0; group < 9; group++) {
                        int left = groupCounts[group];
                        while (groupCounts[group + 18] > 0) {
                            // Flags & 3 == 2 means loaded but no longer requested. Only such
                            // entries are dropped, so a resource requested again after its release
                            // keeps its data.
                            if ((resourceFlags[index] & 3) == 2) {
                                pendingUnloads--;
                                GameCanvas2.resources[index] = null;
                                // Bit 2 is left set, so it still shows the resource was loaded at
                                // some point.
                                resourceFlags[index] &= ~2;
                                groupCounts[group + 18]--;
                            }
                            index++;
                            left--;
                        }
                        index += left;
                    }
                    // Run once after the whole freeing pass, so the dropped references can be
                    // reclaimed before new data is read.
                    System.gc();
                }
                loaderState = 4;
                int resourceIndex = GameCanvas2.loadIndex;
                long startMillis = System.currentTimeMillis();
                for (int group = GameCanvas2.loadGroup; group < 9; group++) {
                    int remaining;
                    // Continuing in the file left open by an interrupted call keeps its remaining
                    // count. Otherwise the whole file is still ahead.
                    if (GameCanvas2.loadGroup == group && loadStream != null) {
                        remaining = GameCanvas2.loadRemaining;
                    } else {
                        GameCanvas2.loadRemaining = remaining = groupCounts[group];
                    }
                    // Files with no pending loads are never opened; the index skips past them
                    // below.
                    if (groupCounts[group + 9] > 0) {
                        try {
                            if (GameCanvas2.loadGroup != group || loadStream == null) {
                                // An absolute classpath path, so the class used to look it up does
                                // not change which stream is found.
                                loadStream = new DataInputStream(new Object().getClass()
                                        .getResourceAsStream(new StringBuffer().append("/MDPL/")
                                        .append(String.valueOf(group)).toString()));
                                GameCanvas2.loadGroup = group;
                            }
                            while (groupCounts[group + 9] > 0) {
                                // Every record starts with its size, and the size includes the
                                // type byte read next. The size is read even for records that are
                                // skipped, to find the next one.
                                int size = readVarInt(loadStream);
                                // Flags & 3 == 1 means requested but not yet loaded; loaded or
                                // unrequested records are skipped.
                                if ((resourceFlags[resourceIndex] & 3) == 1) {
                                    loadedCount++;
                                    pendingLoads--;
                                    int length = size;
                                    int type = loadStream.readUnsignedByte();
                                    length--;
                                    Object[] target;
                                    int targetIndex;
                                    Object value;
                                    switch (type) {
                                        // Type 3 is a string table: a count, then for each string
                                        // a length and that many bytes, decoded with the platform
                                        // default encoding.
                                        case 3:
                                            {
                                                String[] strings = new String[readVarInt(loadStream)];
                                                for (int entry = 0; entry < strings.length; entry++) {
                                                    int stringLength;
                                                    byte[] chars = new byte[stringLength = readVarInt(loadStream)];
                                                    loadStream.read(chars);
                                                    strings[entry] = new String(chars);
                                                }
                                                target = GameCanvas2.resources;
                                                targetIndex = resourceIndex;
                                                value = strings;
                                                break;
                                            }
                                        // Type 4 is encoded image data, decoded at once, so the
                                        // stored entry is an Image ready for drawing.
                                        case 4:
                                            {
                                                byte[] data = new byte[length];
                                                loadStream.read(data);
                                                target = GameCanvas2.resources;
                                                targetIndex = resourceIndex;
                                                value = Image.createImage(data, 0, length);
                                                break;
                                            }
                                        // Any other type keeps the raw bytes, which
                                        // getResourceBytes then returns.
                                        default:
                                            {
                                                byte[] data = new byte[length];
                                                loadStream.read(data);
                                                target = GameCanvas2.resources;
                                                targetIndex = resourceIndex;
                                                value = data;
                                                break;
                                            }
                                    }
                                    target[targetIndex] = value;
                                    // Sets bit 1 (loaded) and bit 2 (loaded at some point); bit 0
                                    // stays set as the request.
                                    resourceFlags[resourceIndex] |= 6;
                                    groupCounts[group + 9]--;
                                    // Collecting and yielding after each record keeps memory low
                                    // and lets other threads run during a long load.
                                    System.gc();
                                    Thread.yield();
                                    long now = System.currentTimeMillis();
                                    int timeUp;
                                    // A budget of -1 never runs out. Otherwise, once the elapsed
                                    // milliseconds reach the budget, the position after this
                                    // record is saved and the call returns early.
                                    if ((timeUp = timeBudget == -1 || now - startMillis < timeBudget ? 0 : 1) != 0) {
                                        resourceIndex++;
                                        GameCanvas2.loadIndex = resourceIndex;
                                        remaining--;
                                        GameCanvas2.loadRemaining = remaining;
                                        // The file ran out exactly at the cut. The loader goes
                                        // idle if nothing else is pending, or else its stream is
                                        // closed so the next call opens a later file.
                                        if (GameCanvas2.loadRemaining == 0) {
                                            if (pendingLoads == 0) {
                                                loaderState = 1;
                                                break done;
                                            }
                                            GameCanvas2.loadGroup++;
                                            GameCanvas2.loadIndex++;
                                            GameCanvas2.loadRemaining = 0;
                                            try {
                                                if (loadStream != null) {
                                                    loadStream.close();
                                                    loadStream = null;
                                                    System.gc();
                                                }
                                            } catch (Exception ignored) {}
                                            loaderState = 2;
                                            break done;
                                        }
                                        // Leaves the stream open and the state at 2 so the next
                                        // call resumes at the saved record; the return value
                                        // counts only this call's loads.
                                        loaderState = 2;
                                        return loadedCount;
                                    }
                                } else {
                                    loadStream.skip(size);
                                }
                                resourceIndex++;
                                remaining--;
                                GameCanvas2.loadRemaining = remaining;
                            }
                            loadStream.close();
                            loadStream = null;
                            System.gc();
                        } catch (Exception ignored) {}
                    }
                    // Skips the entries of this file that were not read, either the whole file or
                    // the tail after its last pending load, so the index reaches the next file's
                    // first entry.
                    GameCanvas2.loadIndex = resourceIndex += remaining;
                    GameCanvas2.loadRemaining = remaining;
                }
                loaderState = 1;
            }
        }
        // Every path that finishes or stops outside a mid-file pause ends here. It clears the
        // saved position and closes any open stream, so the next pass starts again from file 0.
        GameCanvas2.loadGroup = 0;
        GameCanvas2.loadIndex = 0;
        GameCanvas2.loadRemaining = 0;
        try {
            if (loadStream != null) {
                loadStream.close();
                loadStream = null;
                System.gc();
            }
        } catch (Exception ignored) {}
        return loadedCount;
    }

    // Maps a sound number to the index of its resource
    private static int getSoundResourceId(int sound) {
        // Sound numbers are not in resource order, and sounds 11 and 12 share one resource; an
        // unknown number gives -1.
        switch (sound) {
            case 0:
                return 151;
            case 1:
                return 150;
            case 2:
                return 152;
            case 3:
                return 149;
            case 4:
                return 148;
            case 5:
                return 160;
            case 6:
                return 163;
            case 7:
                return 154;
            case 8:
                return 161;
            case 9:
                return 155;
            case 10:
                return 157;
            case 11:
                return 162;
            case 12:
                return 162;
            case 13:
                return 156;
            case 14:
                return 153;
            default:
                return -1;
        }
    }

    private static void closePlayer() {
        // Marks nothing as playing before the player is closed, so readers of currentSound do not
        // report a sound that is going away.
        currentSound = -1;
        if (player != null) {
            player.close();
            player = null;
        }
        System.gc();
    }

    private static Player createSoundPlayer(int sound, String contentType) {
        Player created = null;
        // The stream wraps the resource's bytes directly, so the resource has to be loaded before
        // the first play of a sound.
        if (soundStreams[sound] == null) {
            int resourceId = getSoundResourceId(sound);
            soundStreams[sound] = new ByteArrayInputStream(getResourceBytes(resourceId));
        }
        ByteArrayInputStream stream = soundStreams[sound];
        try {
            // Rewinding to the start lets the same cached stream feed a new player on every play.
            stream.reset();
            if (stream != null) {
                created = Manager.createPlayer(stream, contentType);
                stream.close();
            }
        } catch (Exception ignored) {}
        return created;
    }

    private static void prepareSound() {
        try {
            player = createSoundPlayer(requestedSound, "audio/midi");
            // Realizing and prefetching now moves the costly setup out of the later start call. A
            // failure, including a null player, is swallowed.
            player.realize();
            player.prefetch();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    private static void playSound(int sound) {
        // soundAvailable gates every play, while soundEnabled is the extra check made by
        // playSoundIfEnabled.
        if (soundAvailable && sound != -1) {
            GameCanvas2.requestedSound = sound;
            // The stop, load and start happen on a new thread, so the caller returns at once and
            // is not held up by the media calls.
            new Thread() {
                public final void run() {
                    GameCanvas2.stopCurrentSound();
                    try {
                        if (GameCanvas2.getCurrentSound() != -1) {
                            GameCanvas2.setCurrentSound(-1);
                        }
                        if (GameCanvas2.getPlayer() == null) {
                            GameCanvas2.preparePlayer(GameCanvas2.requestedSound);
                        }
                        if (GameCanvas2.getPlayer() != null) {
                            GameCanvas2.getPlayer().start();
                            GameCanvas2.setCurrentSound(GameCanvas2.requestedSound);
                        }
                        return;
                    } catch (Exception ignored) {
                        return;
                    }
                }
            }.start();
            return;
        }
    }

    private static void stopSound() {
        // Only acts when a sound is recorded as current; on success the player is discarded, so
        // the next play must build a new one.
        if (currentSound >= 0 && player != null) {
            try {
                player.stop();
                player.close();
                player = null;
                currentSound = -1;
                return;
            } catch (Exception ignored) {
                return;
            }
        }
    }

    private static boolean isSoundPlaying(int sound) {
        if (sound != -1 && player != null) {
            // 400 is Player.STARTED. The answer comes from the one shared player, whichever sound
            // it was built for; the argument is only checked against -1.
            if (player.getState() == 400) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void playSoundIfEnabled(int sound, boolean option) {
        // Needs both a real sound number and the soundEnabled setting; playSound then also checks
        // soundAvailable.
        if (introShown && sound != -1) {
            playSound(sound);
        }
    }

    private static int getActiveSound() {
        // Only sounds 0 to 4 are reported. For example, currentSound 7 gives -1 even while its
        // player runs, and a player that is not started also gives -1.
        if (currentSound <= 4 && currentSound != -1 && player != null) {
            if (player.getState() != 400) {
                return -1;
            }
            return currentSound;
        }
        return -1;
    }

    private static void loadSoundResources(boolean minimal) {
        int last;
        // The minimal set is the resources for sounds 0 and 5; the full set covers every resource
        // that getSoundResourceId can return.
        if (minimal) {
            requestResource(151);
            last = 160;
        } else {
            requestResource(150);
            requestResource(152);
            requestResource(149);
            requestResource(148);
            requestResource(163);
            requestResource(153);
            requestResource(154);
            requestResource(160);
            requestResource(162);
            requestResource(156);
            requestResource(161);
            requestResource(155);
            last = 157;
        }
        requestResource(last);
        // A budget of -1 makes the call block until every requested sound resource is in memory.
        updateResources(-1);
    }

    /**
     * Mirrors loadSoundResources with the same two sets, then frees at once any of them that are
     * loaded and no longer requested.
     */
    private static void unloadSoundResources(boolean minimal) {
        int last;
        if (minimal) {
            releaseResource(151);
            last = 160;
        } else {
            releaseResource(150);
            releaseResource(152);
            releaseResource(149);
            releaseResource(148);
            releaseResource(163);
            releaseResource(153);
            releaseResource(154);
            releaseResource(160);
            releaseResource(162);
            releaseResource(156);
            releaseResource(161);
            releaseResource(155);
            last = 157;
        }
        releaseResource(last);
        updateResources(-1);
    }

    static int readShortLE(byte[] data, int offset) {
        // Low byte first, giving 0 to 65535; bytes {0x34, 0x12} give 0x1234.
        return ((data[offset] & 0xff) << 0) + ((data[offset + 1] & 0xff) << 8);
    }

    static int readIntBE(byte[] data, int offset) {
        // High byte first. {0x00, 0x00, 0x01, 0x02} gives 258, and a first byte of 0x80 or more
        // makes the result negative.
        return ((data[offset] & 0xff) << 24) + ((data[offset + 1] & 0xff) << 16) + ((data[offset + 2] & 0xff) << 8)
                + ((data[offset + 3] & 0xff) << 0);
    }

    private static int randomInt(int bound) {
        Random generator;
        // A new generator is made on each call and is not the shared random field.
        int value = (generator = new Random()).nextInt();
        if (bound > 0) {
            // With bound 10, a raw value of -37 leaves -7 and becomes 7, so a positive bound gives
            // 0 to bound - 1. A bound of 0 or less skips the reduction and gives the absolute raw
            // value.
            value %= bound;
        }
        int result;
        return result = value < 0 ? -value : value;
    }

    // Scales an RGB color so that its brightest channel becomes the given level
    static int scaleColor(int color, int level) {
        int red = (color & 0xff0000) >> 16;
        int green = (color & 0xff00) >> 8;
        int blue = (color & 0xff) >> 0;
        int redGreenMax;
        // The largest of the three channels is the divisor, so that channel becomes exactly level
        // and the others keep their ratio to it.
        int max = (redGreenMax = red > green ? red : green) > blue ? redGreenMax : blue;
        // Integer division truncates. 0x804020 at level 255 has max 128 and gives 255, 127 and 63,
        // so the result is 0xFF7F3F.
        return red * level / max << 16 | green * level / max << 8 | blue * level / max << 0;
    }

    private static int countBits(int value) {
        int count = 0;
        // The unsigned shift brings in zeros, so negative values also end the loop. For example,
        // 0b1011 gives 3 and -1 gives 32.
        for (; value != 0; value >>>= 1) {
            if ((value & 1) != 0) {
                count++;
            }
        }
        return count;
    }

    // Replaces every occurrence of tokens[n] in text by replacements[n]
    private static String replaceTokens(String text, String[] tokens, String[] replacements) {
        int copied = 0;
        int length = text.length();
        // Token lengths are computed once so each position does not call length again.
        int[] tokenLengths = new int[tokens.length];
        StringBuffer buffer = new StringBuffer(length);
        for (int n = 0; n < tokens.length; n++) {
            tokenLengths[n] = tokens[n].length();
        }
        for (int pos = 0; pos < length; pos++) {
            int n = 0;
            // Tokens are tried in array order, so at any position the earliest listed token that
            // matches wins.
            while (n < tokens.length) {
                // Case-sensitive comparison; a token that would run past the end of the text is
                // not tried.
                if (pos + tokenLengths[n] > length || !text.regionMatches(false, pos, tokens[n], 0, tokenLengths[n])) {
                    n++;
                    continue;
                }
                // Text between the previous match and this one is copied unchanged before the
                // replacement.
                if (copied < pos) {
                    buffer.append(text.substring(copied, pos));
                }
                buffer.append(replacements[n]);
                // Moves past the matched token, and the loop's increment then lands on the first
                // character after it. Replacement text is never scanned again. For example, "%a
                // and %p" with replacements X and Y gives "X and Y".
                pos = (copied = pos + tokenLengths[n]) - 1;
                break;
            }
        }
        // Copies whatever follows the last match, or the whole text if nothing matched.
        if (copied < length) {
            buffer.append(text.substring(copied, length));
        }
        return buffer.toString();
    }

    /*
     * Renders bitmap-font text and keeps the shared key, vector and trigonometry helpers of the game
     * canvas. Text lines are split at hard (124) and soft (127) breaks: wrapText inserts soft breaks,
     * nextToken walks the lines through the shared cursor pair lineEnd/lineStart, and drawStyledText
     * draws each glyph through button with the current font image. Key codes become bit masks that
     * enqueueEvent stores in a 16-slot ring; updateKeyState drains that ring into keyState. Lengths,
     * angles and vectors use 14-bit fixed point and lookup tables that loadMathTables must load first.
     */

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
        lineEnd = 0;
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
            lineEnd = 0;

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
        if (lineEnd == 0) {
            lineStart = 0;
        }

        // Once the last line has been returned, every call gives null until the caller resets
        // lineEnd. An empty text has no line, as countLines counts it.
        if (lineStart == -1 || text.length() == 0) {
            return null;
        } else {
            boolean found = false;
            byte[] bytes = text.getBytes();
            int pos = lineStart;

            while (true) {
                // lineEnd moves forward until it reaches a break byte or the end of the text.
                lineEnd = pos;
                if (lineEnd >= bytes.length) {
                    break;
                }

                if (bytes[lineEnd] == 124 || bytes[lineEnd] == 127) {
                    found = true;
                    break;
                }

                pos = lineEnd + 1;
            }

            String token;
            int next;
            if (found) {
                // Two breaks next to each other give an empty line, and both cursors move past the
                // second break.
                if (lineEnd - lineStart == 0) {
                    token = "";
                    lineStart = lineEnd + 1;
                    ++lineEnd;
                    return token;
                }

                token = text.substring(lineStart, lineEnd);
                next = lineEnd + 1;
            } else {
                // The text after the last break is the final line, and lineStart becomes -1 to
                // end the pass.
                token = text.substring(lineStart, bytes.length);
                next = -1;
            }

            lineStart = next;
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

        for (lineEnd = 0; (token = nextToken(text)) != null; ++lines) {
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
        // cursorX and cursorY are offsets from (x, y).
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

                // The byte after '_' picks the font: '1' selects font 1, and any other byte selects
                // font 0; so does '2', as fontImages holds only two fonts.
                switch (bytes[i]) {
                case 49:
                    selectFont(1);
                    break;
                case 50:
                    selectFont(0);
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
        requestResource(110);
        updateResources(-1);
        charIndexMap = getResourceBytes(110);

        // The base image must be set before setColorScheme, because recolorImage reads it.
        if (fontImages[0] == null) {
            requestResource(14);
            requestResource(52);
            updateResources(-1);
            fontImages[0] = getResourceImage(52);
            button = new ButtonNode(14, -1);
            button.image = fontImages[0];
            releaseResource(52);
            releaseResource(14);
            updateResources(-1);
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
        keyHoldTime = 0;
        // The ring is full when the next write slot would reach the read index.
        if ((eventWriteIndex + 1 & 15) == eventReadIndex) {
            eventReadIndex = eventWriteIndex;
            lastKeys = 0;
            keyHoldTime = 0;
        } else {
            // A mask of 0, which keyToMask returns for unknown keys, or one of 2^23 or more is
            // ignored.
            if (delta <= 0 || delta >= 8388608) {
                return;
            }

            eventQueue[eventWriteIndex] = isPress << 31 | delta;
            eventWriteIndex = eventWriteIndex + 1 & 15;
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
            // While any key is held, time builds up; every 400 units, if keyRepeat is set, a
            // repeat tick makes all held keys look newly pressed.
            keyHoldTime += Math.min(frameTime, 127);
            if (keyHoldTime >= 400 && keyRepeat) {
                keyHoldTime = 0;
                repeat = true;
            }
        }

        // Stops when the ring is empty or a release is held back for a later call.
        while (eventReadIndex != eventWriteIndex && !stalled) {
            int flag = eventQueue[eventReadIndex] >>> 31;
            int mask = eventQueue[eventReadIndex] & Integer.MAX_VALUE;
            // A key already changed in this call is handled with care unless force is set, so a
            // quick press and release inside one frame is not lost.
            if ((toggled & mask) != 0 && !force) {
                if (flag == 1) {
                    // A second press of a key whose pending state is up flips it back down.
                    if (((keyState ^ toggled) & mask) == 0) {
                        toggled ^= mask;
                    }

                    eventReadIndex = eventReadIndex + 1 & 15;
                } else {
                    // Looks ahead, past the current entry, for a later equal one; with none before
                    // the write index the release is held back (stalled) for the next call.
                    int scan = eventReadIndex + 1 & 15;

                    while (scan != eventWriteIndex && eventQueue[scan] != eventQueue[eventReadIndex]) {
                        scan = scan + 1 & 15;
                    }

                    if (scan == eventWriteIndex) {
                        stalled = true;
                        continue;
                    }

                    eventReadIndex = eventReadIndex + 1 & 15;
                }
            } else {
                // Otherwise the pending bit is set to match the event: a press makes it down and a
                // release makes it up.
                if (((keyState ^ toggled) & mask) != (flag == 1 ? mask : 0)) {
                    toggled ^= mask;
                }

                eventReadIndex = eventReadIndex + 1 & 15;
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
        case KEY_POUND:
            return 1024;
        case KEY_STAR:
            return 2048;
        case KEY_NUM0:
            return 1;
        case KEY_NUM1:
            return 2;
        case KEY_NUM2:
            return 4;
        case KEY_NUM3:
            return 8;
        case KEY_NUM4:
            return 16;
        case KEY_NUM5:
            return 32;
        case KEY_NUM6:
            return 64;
        case KEY_NUM7:
            return 128;
        case KEY_NUM8:
            return 256;
        case KEY_NUM9:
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
    static int squareRoot(int value) {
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

                            estimate = sqrtTable[abs >> 24];
                            shift = 8;
                        } else {
                            estimate = sqrtTable[abs >> 22];
                            shift = 7;
                        }
                    } else if (abs >= 67108864) {
                        estimate = sqrtTable[abs >> 20];
                        shift = 6;
                    } else {
                        estimate = sqrtTable[abs >> 18];
                        shift = 5;
                    }
                } else if (abs >= 1048576) {
                    if (abs >= 4194304) {
                        estimate = sqrtTable[abs >> 16];
                        shift = 4;
                    } else {
                        estimate = sqrtTable[abs >> 14];
                        shift = 3;
                    }
                } else if (abs >= 262144) {
                    estimate = sqrtTable[abs >> 12];
                    shift = 2;
                } else {
                    estimate = sqrtTable[abs >> 10];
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
                        estimate = sqrtTable[abs >> 8];
                        shift = 0;
                    } else {
                        estimate = sqrtTable[abs >> 6];
                        shift = 1;
                    }
                } else if (abs >= 1024) {
                    estimate = sqrtTable[abs >> 4];
                    shift = 2;
                } else {
                    estimate = sqrtTable[abs >> 2];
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
                shift = sqrtTable[abs] >> 4 << 7;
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
            return cosineTable[index];
        } else if (index < 128) {
            return cosineTable[128 - index];
        } else {
            return index < 192 ? -cosineTable[index - 128] : -cosineTable[256 - index];
        }
    }

    /**
     * Reads the same quarter table mirrored from the other end: angle 0 reads entry 64 and angle
     * 64 reads the negated entry 0.
     */
    static int sine(int angle) {
        int index;
        if ((index = angle & 255) < 64) {
            return cosineTable[64 - index];
        } else if (index < 128) {
            return -cosineTable[index - 64];
        } else {
            return index < 192 ? -cosineTable[192 - index] : cosineTable[index - 192];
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
     * Loads the two tables from resources 116 and 117 as 4-byte ints using readIntBE. It must run
     * before cosine, sine or squareRoot are used, and it only loads a table that is still null.
     */
    private static void loadMathTables() {
        if (cosineTable == null) {
            requestResource(116);
            requestResource(117);
            updateResources(-1);
            byte[] data;
            int count;
            cosineTable = new int[count = (data = getResourceBytes(116)).length >> 2];
            int offset = 0;

            for (int index = 0; index < count; ++index) {
                cosineTable[index] = readIntBE(data, offset);
                offset += 4;
            }
        }

        if (sqrtTable == null) {
            byte[] data;
            int count;
            sqrtTable = new int[count = (data = getResourceBytes(117)).length >> 2];
            int offset = 0;

            for (int index = 0; index < count; ++index) {
                sqrtTable[index] = readIntBE(data, offset);
                offset += 4;
            }

            // Both resources are released only in the branch that builds sqrtTable.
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
            return squareRoot(xx + yy);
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

    /*
     * Builds a level's objects from packed byte records and then judges each turn from a shared bit
     * set of events, all through static state. loadObject is called once per record with a rising
     * index, keeping its place in recordCursor, and returns -1 after the last record. Its table
     * sprites go into balls, pockets, the sprite pools and a linked list headed by
     * firstObject. resetObjects reads the same layout to put listed objects back in place.
     * checkOutOfBounds, checkBonusFoul and endGame set bits in flags, and updateTurn reads them to
     * pick messages, resets, player switches and bonus points.
     */

  /**
   * Reads the byte at the cursor, which is the count byte when the cursor is 0, then sets the
   * cursor back to 0 so loadObject starts at the header.
   */
  private static int readRecordCount(int slot) {
    byte[] bytes = getResourceBytes(slot);
    int count = bytes[recordCursor++] & 255;
    recordCursor = 0;
    return count;
  }

  // Records are stored column-wise: seven byte columns of slotRecordCount entries each, followed by the extra bytes.
  private static int loadObject(int slot, int index) {
    byte[] bytes = getResourceBytes(slot);
    byte[] extra = null;

    // The first call reads the header; e.g. with a count of 3 the columns take bytes 1 to 21, so
    // the extra bytes start at 1 + 3*7 = 22.
    if (recordCursor == 0) {
      slotRecordCount = bytes[recordCursor] & 255;
      recordCursor++;
      dataPos = recordCursor + slotRecordCount * 7;
    }
    if (index < slotRecordCount) {
      // Record i's entry in column n is at 1 + i + n*count; column 0 holds the extra length, and
      // only the low four bits of column 1 are used as the image id.
      int imageId = bytes[recordCursor + slotRecordCount * 1] & 15;
      byte type = bytes[recordCursor + slotRecordCount * 2];
      // X and y are unsigned 16-bit little-endian values; e.g. bytes 0x10 and 0x02 give 0x0210 =
      // 528.
      int posX = (bytes[recordCursor + slotRecordCount * 3] & 255) | ((bytes[recordCursor + slotRecordCount * 4] & 255) << 8);
      int posY = (bytes[recordCursor + slotRecordCount * 5] & 255) | ((bytes[recordCursor + slotRecordCount * 6] & 255) << 8);
      int length = bytes[recordCursor + slotRecordCount * 0] & 255;

      // Extra bytes are taken in order from dataPos, so each record's extras must follow those of
      // the records before it.
      if (length > 0) {
        extra = new byte[length];
        for (int i = 0; i < length; i++) {
          extra[i] = bytes[dataPos++];
        }
      }

      recordCursor++;
      recordNode = null;
      // Every type except 25 and 26 gets a display node; width, height and layer come from a
      // 9-byte entry at type*9 in buffer: two ints read at offsets 0 and 4 through readInt, and a
      // byte at offset 8.
      if (!(type == 25 || type == 26)) {
        int offset = type * 9;
        int height = readIntBE(buffer, offset + 4);
        int width = readIntBE(buffer, offset + 0);
        byte layer = buffer[offset + 8];
        recordNode = new ButtonNode(width, height, -1, 0, false, layer);
        recordNode.configure(type, posX, posY, -99, imageId, -99, 1, 0, true);
      }
      recordSprite = null;
      // Types 0 to 15 are stored in balls by type, so a later record of the same type
      // replaces the earlier one; coordinates are scaled by 16384 (shift by 14) with y negated.
      if (type >= 0 && type <= 15) {
        recordSprite = new Sprite(1, null);
        recordSprite.setPosition(posX << 14, (-posY) << 14);
        setVectorXY(recordSprite.position, posX << 14, (-posY) << 14);
        balls[type] = recordSprite;
      } else if (type == 25) {
        byte shiftX = extra[0];
        byte shiftY = extra[1];
        byte slotIndex = extra[2];
        recordSprite = new Sprite(2, null);
        recordSprite.setPosition(posX << 14, (-posY) << 14);
        setVectorXY(recordSprite.position, (posX + shiftX) << 14, (-(posY + shiftY)) << 14);
        pockets[slotIndex] = recordSprite;
        index++;
        if (index >= slotRecordCount) {
          index = -1;
          recordCursor = 0;
        }
        return index;
      } else if (type == 26) {
        // Each type-26 record closes an edge segment that starts at the previous one.
        if (edgeStart != null) {
          recordSprite = new Sprite(8, null);
          setVector(recordSprite.position, edgeStart);
          setVectorXY(recordSprite.edgeEnd, posX << 14, (-posY) << 14);
          if ((edgeCounter++) % 4 == 0) {
            Sprite.spritePool[18 + (upperEdgeCount++)] = recordSprite;
          } else {
            Sprite.spritePool[lowerEdgeCount++] = recordSprite;
          }
          // The direction is the normalized edge vector turned by 90 degrees, giving a unit vector
          // at a right angle to the edge.
          setVector(recordSprite.tangent, recordSprite.edgeEnd);
          subtractVector(recordSprite.tangent, edgeStart);
          normalizeVector(recordSprite.tangent);
          setVector(recordSprite.direction, recordSprite.tangent);
          rotateVector90(recordSprite.direction);
        }
        // Bit 1 of the first extra byte being clear also makes a kind-16 point sprite at this
        // position.
        if ((extra[0] & 2) == 0) {
          recordSprite = new Sprite(16, null);
          recordSprite.setPosition(posX << 14, (-posY) << 14);
          Sprite.extraPool[pointCount++] = recordSprite;
        }
        // Bit 0 of the first extra byte ends the chain, so the next type-26 record starts without
        // an edge.
        edgeStart = (extra[0] & 1) != 0 ? null : makeVector(posX << 14, (-posY) << 14);
        recordSprite.type = type;
        index++;
        if (index >= slotRecordCount) {
          index = -1;
          recordCursor = 0;
        }
        return index;
      }
      recordSprite.view = recordNode;
      recordSprite.type = type;
      // lastObject is the list tail; when it is null the new sprite also becomes the head,
      // firstObject.
      if (lastObject == null) {
        firstObject = recordSprite;
        lastObject = firstObject;
        recordSprite.next = null;
      } else {
        lastObject.next = recordSprite;
        recordSprite.next = null;
        lastObject = recordSprite;
      }
      // Type 0 is kept as activeUnit, which isMovableObject leaves out; type 8 is kept as
      // hudSprite.
      switch (type) {
        case 0:
          activeUnit = recordSprite;
          break;
        case 8:
          hudSprite = recordSprite;
          break;
        default:
          break;
      }
    }
    // Returning -1 at the end also sets the cursor back to 0, so loading another slot starts at
    // its header.
    index++;
    if (index >= slotRecordCount) {
      index = -1;
      recordCursor = 0;
    }
    return index;
  }

  /**
   * Hides every listed object first, so only objects named in the slot's records come back into
   * view.
   */
  private static void resetObjects(int slot) {
    Sprite sprite = firstObject;
    while (sprite != null) {
      sprite.removed = true;
      sprite.hidden = true;
      sprite.view.reset();
      sprite = sprite.next;
    }
    int pos = 0;
    requestResource(slot);
    updateResources(-1);
    byte[] bytes = getResourceBytes(slot);
    // Skips the count byte, giving the same column layout as loadObject.
    pos++;
    int count = bytes[0] & 255;
    for (int n = 0; n < count; n++) {
      byte frame = bytes[pos + count * 1];
      byte type = bytes[pos + count * 2];
      int posX = (bytes[pos + count * 3] & 255) | ((bytes[pos + count * 4] & 255) << 8);
      int posY = (bytes[pos + count * 5] & 255) | ((bytes[pos + count * 6] & 255) << 8);
      pos++;
      Sprite object = firstObject;
      // Finds the first listed object with the record's type, so several records of one type all
      // update that same object, and the type must be in the list.
      while (object.type != type) {
        object = object.next;
      }
      object.hidden = false;
      object.target = null;
      object.state = 3;
      if (type != 25 && type != 26) {
        object.view.frame = frame;
        object.view.x = posX;
        object.view.y = posY;
        object.view.animation = 0;
        object.view.tick = 0;
        object.view.nextAnimation = -1;
      }
      // Only types 0 to 15 are marked as not removed, which puts them back into play.
      if (type >= 0 && type <= 15) {
        object.setPosition(posX << 14, (-posY) << 14);
        setVectorXY(object.position, posX << 14, (-posY) << 14);
        object.removed = false;
      }
      object.refresh();
    }
  }

  /**
   * True only for kind-1 objects still in play, other than activeUnit.
   */
  private static boolean isMovableObject(Sprite sprite) {
    if (sprite.kind == 1 && !sprite.removed && sprite != activeUnit) {
      return true;
    }
    return false;
  }

  // Marks every object that has left the table area; object 0 is only marked when flag 0x1000 is clear.
  private static boolean checkOutOfBounds() {
    boolean result = false;
    for (int i = 15; i >= 0; i--) {
      Sprite ball;
      // Coordinates are scaled by 16384 with a margin of 36864; e.g. x = 100000 gives 100000 +
      // 36864 = 136864 < 163840, so the object counts as out. Objects already in finishedMask or
      // with a target are skipped.
      if ((finishedMask >> i & 1) == 0 && balls[i].target == null && ((ball = balls[i]).x + 36864 < 163840 || ball.x - 36864 > 1196032
          || -ball.y + 36864 < 147456 || -ball.y - 36864 > 2179072)) {
        boolean lost;
        if (i == 0) {
          positionLocked = true;
          canControl = false;
          if ((flags & 0x1000) != 0) {
            lost = false;
          } else {
            finishedMask |= 1 << i;
            isGameOver = true;
            lost = true;
          }
        } else {
          finishedMask |= 1 << i;
          isGameOver = true;
          lost = true;
        }
        result = lost;
      }
    }
    return result;
  }

  private static void updateTurn() {
    int player = activeIndex;
    delayTicks--;
    // Leaving the table sets 0x4202, which is bits 0x4000, 0x200 and 0x2: a foul, the primary
    // message and a streak reset.
    if ((flags & 1) == 0 && isClaimed && checkOutOfBounds()) {
      flags |= 0x4202;
      maxLives = 5374000;
    }
    if ((flags & 0x4000) != 0 && gameMode == 2) {
      positionLocked = true;
      canControl = false;
      // The third foul in a row for this player sets 0x608 together with both message bits, which
      // gives outcome 1 below.
      if (++foulStreak[player] == 3) {
        maxLives = 5374001;
        bonusMessageId = 5374007;
        flags |= 0x608;
        flags |= 0x200;
        flags |= 0x400;
      } else if ((flags & 0x40) == 0) {
        maxLives = 5374000;
        flags |= 0x200;
      }
    } else {
      foulStreak[player] = 0;
    }
    if ((flags & 0x10000) != 0) {
      bonusAwarded = false;
    }
    // Later checks overwrite outcome, so bit 0x20 (outcome 3) wins over 0x10 and 8. In appMode 1,
    // turnSwitch is set again only while bannerGrid[saveSlot][3] is below bitMaskA.
    if ((flags & 8) != 0) {
      bonusType = 1;
      if (appMode == 1) {
        turnSwitch = false;
      }
      if (appMode == 1 && bannerGrid[saveSlot][3] < bitMaskA && activeIndex != 0) {
        turnSwitch = true;
      }
    }
    if ((flags & 0x10) != 0) {
      bonusType = 2;
      if (appMode == 1) {
        turnSwitch = false;
      }
      if (appMode == 1 && bannerGrid[saveSlot][3] < bitMaskA && activeIndex == 0) {
        turnSwitch = true;
      }
    }
    if ((flags & 0x20) != 0) {
      bonusType = 3;
    }
    // Restores the start layout while keeping activeUnit where it was: its x and y are saved, slot
    // 124 (modes 0 and 1) or 125 (mode 2) is reloaded, and then the saved position is put back.
    if ((flags & 1) != 0 || !hasPlayerTurn && (flags & 0x10000) != 0) {
      hasPlayerTurn = false;
      if (gameMode == 1) {
        busyFlag = true;
      }
      positionLocked = true;
      canControl = false;
      skipRequested = true;
      int[] saved = new int[2];
      saved[0] = activeUnit.x;
      saved[1] = activeUnit.y;
      if (gameMode == 0) {
        resetScores();
        resetObjects(124);
      } else if (gameMode == 1) {
        resetScores();
        resetObjects(124);
        resetBonus();
      } else if (gameMode == 2) {
        resetObjects(125);
      }
      resetCamera();
      resetCue();
      resetBalls();
      activeUnit.setPosition(saved[0], saved[1]);
      activeUnit.view.reset();
    }
    if ((flags & 0x40) != 0 || (flags & 0x4000) != 0) {
      if (gameMode == 1) {
        busyFlag = true;
      }
      positionLocked = true;
      canControl = false;
      if ((flags & 0x1000) != 0) {
        introPaused = true;
      }
      // The round ends on bit 0x1000, or on 0x40 when 0x10000 is not set.
      if ((flags & 0x40) != 0 && (flags & 0x10000) == 0) {
        introPaused = true;
      }
    }
    if ((flags & 0x80) != 0) {
      int from;
      int to;
      // Bit 0x100 reverses the switch, so it goes from the other player back to the current one.
      if ((flags & 0x100) != 0) {
        from = 1 - activeIndex;
        to = activeIndex;
      } else {
        from = activeIndex;
        to = 1 - activeIndex;
      }
      initChannels(from, to);
    }
    // A player counts as cleared when no live kind-1 object's type bit is set in their word 0;
    // e.g. for player 1, words 4 and 5 both become 256.
    if (isClaimed && hasPlayerTurn && (gameMode == 0 || gameMode == 1)) {
      boolean ownCleared = true;
      boolean otherCleared = true;
      Sprite sprite = firstObject;
      while (sprite != null) {
        if (sprite.kind == 1 && !sprite.removed) {
          if ((channelVolume[(activeIndex << 2) + 0] & 1 << sprite.type) != 0) {
            ownCleared = false;
          }
          if ((channelVolume[((1 - activeIndex) << 2) + 0] & 1 << sprite.type) != 0) {
            otherCleared = false;
          }
        }
        sprite = sprite.next;
      }
      if (ownCleared && (flags & 8) == 0 && (flags & 0x10) == 0) {
        playerCleared[activeIndex] = true;
        channelVolume[(activeIndex << 2) + 1] = 256;
        channelVolume[(activeIndex << 2) + 0] = 256;
        cursorSprites[activeIndex].animation = 8;
      }
      if (otherCleared && (flags & 0x10) == 0 && (flags & 8) == 0) {
        playerCleared[1 - activeIndex] = true;
        channelVolume[((1 - activeIndex) << 2) + 1] = 256;
        channelVolume[((1 - activeIndex) << 2) + 0] = 256;
        cursorSprites[1 - activeIndex].animation = 8;
      }
    }
    if ((flags & 2) != 0) {
      streak = 0;
      // delayTicks was lowered at entry, so the bar is redrawn only when it reaches 0. It is then
      // set to 2 in mode 1 when moves are allowed and 0x40000 is set, and to 1 otherwise.
      if (delayTicks <= 0) {
        barViews[activeIndex].reset();
        updateBar();
        barViews[activeIndex].invalidate();
        delayTicks = gameMode == 1 && isClaimed && (flags & 0x40000) != 0 ? (byte) 2 : (byte) 1;
      }
    } else {
      streak++;
      if (delayTicks <= 0) {
        delayTicks = 1;
      }
    }
    // Bit 0x800 blocks moves on the next turn, and checkOutOfBounds is only called while moves are
    // allowed.
    isClaimed = (flags & 0x800) == 0;
    if ((flags & 0x20000) != 0 && gameMode == 2) {
      gearChanged = true;
      byte previous = fadeState;
      fadeState = minLevel();
      cursorSprites[activeIndex].animation = (short) fadeState;
      cursorSprites[1 - activeIndex].animation = (short) fadeState;
      if (hasPlayerTurn) {
        if (previous != fadeState || fadeState == 1) {
          cursorSprites[0].visible = false;
          cursorSprites[activeIndex].invalidate();
          cursorSprites[1 - activeIndex].invalidate();
          cursorSprites[activeIndex].dirty = true;
          cursorSprites[1 - activeIndex].dirty = true;
          // Both players' word 1 becomes 1 << fadeState; e.g. level 3 gives 8.
          channelVolume[(activeIndex << 2) + 1] = 1 << fadeState;
          channelVolume[((1 - activeIndex) << 2) + 1] = 1 << fadeState;
        }
      } else if (previous != fadeState || fadeState == 1) {
        channelVolume[(activeIndex << 2) + 1] = 1 << fadeState;
        channelVolume[((1 - activeIndex) << 2) + 1] = 1 << fadeState;
      }
    }
    if (unitTarget[player] == -1 && (gameMode == 2 || (flags & 0x2000) != 0) && (flags & 2) == 0 && pocketedCount > 0 && hasPlayerTurn && (flags & 0x10) == 0
        && clipMode != 3 && clipMode != 56 && clipMode != 5) {
      int bonus = 0;
      eventCursor = -1;
      int line = 0;
      // E.g. 3 objects and a streak of 2 add 2 and 1000 in column 3 and 2 and 200 in column 2, for
      // a bonus of 2 + 1 = 3 and two labels in order.
      if (pocketedCount > 1) {
        colorBuckets[0][3] += pocketedCount - 1;
        colorBuckets[1][3] += (pocketedCount - 1) * 500;
        bonus = 0 + (pocketedCount - 1);
        labelTexts[line++] = new StringBuffer().append(getResourceString(5636129)).append(" X").append(pocketedCount).toString();
        bonusVisible = true;
      }
      if (streak > 1) {
        if (streak == 2) {
          colorBuckets[0][2] += 2;
          colorBuckets[1][2] += 200;
        } else {
          colorBuckets[0][2]++;
          colorBuckets[1][2] += 100;
        }
        bonus += streak - 1;
        labelTexts[line++] = new StringBuffer().append(getResourceString(5636128)).append(" x").append(streak).toString();
        bonusVisible = true;
      }
      if (isLocked) {
        colorBuckets[0][0]++;
        colorBuckets[1][0] += 100;
        bonus++;
        labelTexts[line++] = new StringBuffer().append(getResourceString(5636126)).append(" !").toString();
        bonusVisible = true;
      }
      if (isBusy) {
        colorBuckets[0][1]++;
        colorBuckets[1][1] += 200;
        bonus += 2;
        labelTexts[line] = new StringBuffer().append(getResourceString(5636127)).append(" !").toString();
        bonusVisible = true;
      }
      // Any nonzero bonus selects message 0 and starts its display again from timer 0.
      switch (bonus) {
        case 0:
          break;
        default:
          eventCursor = 0;
          break;
      }
      if (eventCursor != -1) {
        bonusVisible = true;
        eventLimit = 0;
        bonusShown = false;
      }
    }
    updateStats();
    // The table settles unless 0x8000 or bit 0 is set, or it is still unsettled while 0x40000 is
    // set; going from unsettled to settled marks ambientOn in mode 2 or shotFinished in mode 1.
    if ((flags & 0x8000) == 0 && (flags & 1) == 0 && (hasPlayerTurn || (flags & 0x40000) == 0)) {
      if (!hasPlayerTurn && isClaimed && gameMode == 2) {
        ambientOn = true;
      }
      if (!hasPlayerTurn && isClaimed && gameMode == 1) {
        shotFinished = true;
      }
      hasPlayerTurn = true;
      if (gameMode == 0 || gameMode == 2) {
        busyFlag = false;
      }
      if (finishFlag && gameMode == 2) {
        finishFlag = false;
        ambientOn = false;
        gamePlaying = (flags & 0x40) == 0;
      }
    } else {
      if (gameMode != 2) {
        hasPlayerTurn = false;
      } else {
        hasPlayerTurn = true;
        busyFlag = false;
      }
      if (gameMode == 1) {
        busyFlag = true;
      }
      positionLocked = true;
      canControl = false;
    }
    // When both message bits are set, the primary message is shown before the secondary.
    if ((flags & 0x200) != 0) {
      addMessage(maxLives, 0);
    }
    if ((flags & 0x400) != 0) {
      addMessage(bonusMessageId, 0);
    }
  }

  /**
   * True only for menu indexes 1 to 5, inclusive.
   */
  private static boolean isSubMenu() {
    if (cursor >= 1 && cursor <= 5) {
      return true;
    }
    return false;
  }

  private static int countFinished() {
    int count = 0;
    // Outside mode 1 it counts the set bits 0 to 16 of activeMask, which is 17 bits. In mode 1 it
    // counts balls entries 0 to 15 whose y is at most that of pockets[2].
    for (int i = 0; i <= 16; i++) {
      if ((activeMask >> i & 1) != 0 && gameMode != 1 || i < 16 && gameMode == 1 && balls[i].y <= pockets[2].y) {
        count++;
      }
    }
    return count;
  }

  private void endGame() {
    // Bit 0 makes the next updateTurn restore the start layout and end the turn.
    flags |= 1;
    flags |= 0x200;
    maxLives = 5373999;
    if (gameMode != 1) {
      flags |= 0x400;
      bonusMessageId = 5374006;
      flags |= 2;
    }
    finishRound(-1);
  }

  private static void checkBonusFoul() {
    if (gameMode == 1 && bonusAwarded) {
      if (delayTicks == 2) {
        delayTicks--;
      }
      // 0x50242 is bits 0x40000, 0x10000, 0x200, 0x40 and 0x2: the next updateTurn clears
      // bonusReady, ends the turn, resets the streak and shows the primary message.
      flags |= 0x50242;
      maxLives = 5374000;
    }
  }

    /*
     * Runs a step-driven selection sequence whose whole state lives in static fields of the canvas.
     * The step number arrives as keyCode. Mode 0 is used when a step starts and clears that step's
     * masks and flags. Mode 1 handles one event, described by highlight (event kind), dragX (index)
     * and altIndex. Each handled event either records bits into activeMask, pressedMask, flashTicks or
     * finishedMask, or moves to another step through setSlot. A null nodeList takes each step's closing
     * branch, which writes its result into flags, maxLives and bonusMessageId before leaving the
     * sequence.
     */
    /*
     * Holds only shared static state besides the step handler, so every step reads and writes the same
     * fields and the order of steps decides what each one sees.
     */

	/**
	 * Runs one step of the selection sequence; mode 1 handles the step,
	 * mode 0 resets its state. setSlot(-1) leaves the sequence.
	 */
	private void handleKey(int keyCode, int mode)
	{
		// Each case is one step number; steps 5, 10 and 16 have no case and reach default.
		switch (keyCode)
		{
			case 0:
				if (mode == 1)
				{
					// Step 0 only chooses the first real step, from clipMode and, for clip mode 4,
					// from gameMode.
					switch (clipMode)
					{
						case 3:
							setSlot(22);
							return;

						case 4:
							switch (gameMode)
							{
								case 0:
								case 1:
									// Order matters: without a player turn step 1 wins even when
									// isReady is set.
									if (!hasPlayerTurn) {
										setSlot(1);
										return;
									}
									if (isReady) {
										setSlot(6);
										return;
									}
									setSlot(11);
									return;

								case 2:
									setSlot(23);
									return;
							}
							// other game modes continue like clip mode 5

						case 5:
							if (handKind == 12) {
								setSlot(19);
								return;
							}
							setSlot(18);
							return;

						case 56:
							setSlot(21);
							return;

						default:
							return;
					}
				}
				else if (mode == 0)
				{
					// Entering step 0 wipes all result flags before a new sequence starts.
					buttonTotal = 0;
					flags = 0;
				}
				return;

			case 1:
				if (mode == 1)
				{
					// Runs on every mode-1 event of this step, before the closing check, so the
					// bonus bits are added even when the step closes on the same event.
					if (gameMode == 1 && bonusAwarded)
					{
						if (delayTicks == 2) {
							--delayTicks;
						}
						flags |= 0x50602;
						maxLives = 5374000;
						bonusMessageId = 5374004;
					}

					if (nodeList == null)
					{
						int lives = countFinished();
						// Game mode 1 uses a threshold of 2 and other modes 4; for example
						// countFinished returning 3 adds 0x600 in mode 0 but nothing beyond bit 2
						// in mode 1.
						if (gameMode == 1)
						{
							if (lives < 2)
							{
								// ambientOn picks which of bit 1 and 0x8000 goes with the
								// low-count result.
								if (ambientOn) {
									flags |= 1;
								} else {
									flags |= 0x8000;
								}
								flags |= 0x40600;
								maxLives = 5373998;
								bonusMessageId = 5374004;
								if (delayTicks == 2) {
									--delayTicks;
								}
							}
						}
						else if (lives < 4)
						{
							if (ambientOn) {
								flags |= 1;
							} else {
								flags |= 0x8000;
							}
							flags |= 0x600;
							maxLives = 5373998;
							bonusMessageId = 5374004;
						}
						// Bit 2 is added on every close of step 1, whatever the count was.
						flags |= 2;
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0)
					{
						if (gameMode == 1)
						{
							// In game mode 1 each event shifts in a one, so three events leave
							// 0b111 whatever dragX was; other modes set bit dragX, and a repeated
							// dragX changes nothing.
							activeMask <<= 1;
							activeMask |= 1;
						}
						else
						{
							activeMask |= (1 << dragX);
						}
					}

					if (highlight == 2)
					{
						if (dragX == 0)
						{
							if (delayTicks == 2) {
								--delayTicks;
							}
							setSlot(3);
							return;
						}
						if (gameMode != 2 && dragX == 8)
						{
							handleBlackPocketed();
							return;
						}
						// 0xfffff sets bits 0 to 19, so every dragX below 20 now reads as seen.
						activeMask |= 0xfffff;
						setSlot(2);
						return;
					}

					if (highlight == 128)
					{
						if (delayTicks == 2) {
							--delayTicks;
						}
						setSlot(4);
						return;
					}

					if (highlight == 1)
					{
						// In game mode 2 only the first highlight-1 event is recorded; dragX 0
						// falls back to altIndex, so dragX 0, altIndex 5 and fadeState 5 give
						// chosenIndex 5 and isClaimed true.
						if (gameMode == 2)
						{
							if (!ambientOn)
							{
								ambientOn = true;
								chosenIndex = dragX;
								if (chosenIndex == 0) {
									chosenIndex = altIndex;
								}
								isClaimed = chosenIndex == fadeState;
								return;
							}
						}
						else
						{
							ambientOn = true;
						}
					}
				}
				else if (mode == 0)
				{
					flags |= 0x2000;
					ambientOn = false;
					activeMask = 0;
				}
				return;

			case 2:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						// countFinished is called first in every game mode; the low-count result
						// applies only outside mode 1, and mode 2 with enough visible gets 0x20000
						// instead.
						if (countFinished() < 4 && gameMode != 1)
						{
							flags |= 0x603;
							maxLives = 5373998;
							bonusMessageId = 5374004;
						}
						else if (gameMode == 2)
						{
							flags |= 0x20000;
						}
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0)
					{
						if (gameMode == 1)
						{
							activeMask <<= 1;
							activeMask |= 1;
						}
						else
						{
							activeMask |= (1 << dragX);
						}
					}

					if (highlight == 2)
					{
						if (dragX == 0)
						{
							if (delayTicks == 2) {
								--delayTicks;
							}
							setSlot(3);
							return;
						}
						if (gameMode != 2 && dragX == 8)
						{
							handleBlackPocketed();
							return;
						}
						// Unlike step 1, the step stays in place after filling the mask.
						activeMask |= 0xfffff;
					}
				}
				return;

			case 3:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						int lives = countFinished();
						// With 1 visible in game mode 1 the result is 0x40643; with 2 or more it
						// is only 0x42.
						if (gameMode == 1)
						{
							if (lives < 2)
							{
								flags |= 0x40643;
								maxLives = 5373998;
								bonusMessageId = 5374004;
							}
							else
							{
								flags |= 0x42;
							}
						}
						else if (lives < 4)
						{
							maxLives = 5373998;
							bonusMessageId = 5374004;
							flags |= 0x643;
						}
						else
						{
							flags |= 0x42;
						}
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0)
					{
						if (gameMode == 1)
						{
							activeMask <<= 1;
							activeMask |= 1;
						}
						else
						{
							activeMask |= (1 << dragX);
						}
					}

					if (highlight == 2)
					{
						if (dragX == 8)
						{
							handleBlackPocketed();
							return;
						}
						// dragX 0 leaves activeMask untouched here and stays in step 3.
						if (dragX != 0) {
							activeMask |= 0xfffff;
						}
					}
				}
				return;

			case 4:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						flags |= 0x9642;
						maxLives = 5373997;
						bonusMessageId = 5374003;
						setSlot(-1);
						return;
					}
					if (highlight == 2 && dragX == 8)
					{
						handleBlackPocketed();
						return;
					}
				}
				return;

			case 6:
				if (mode == 1)
				{
					// checkBonusFoul runs on every mode-1 event of this step, including the closing
					// one.
					checkBonusFoul();

					if (nodeList == null)
					{
						// Game mode 1 adds 0x4000 only when 0x40000 is already present.
						if (gameMode == 1 && (flags & 0x40000) != 0) {
							flags |= 0x44000;
						}
						// activeMask is zero only if no 0x78 event came since entry, because mode
						// 0 cleared it.
						if (activeMask == 0 && delayTicks == 1)
						{
							flags |= 0x44200;
							maxLives = 5374000;
						}
						flags |= 2;
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0) {
						activeMask |= (1 << dragX);
					}

					if (highlight == 2)
					{
						if (dragX == 0)
						{
							if (delayTicks == 2) {
								--delayTicks;
							}
							setSlot(8);
							return;
						}
						if (dragX == 8)
						{
							flags |= 0x10;
							setSlot(-1);
							return;
						}
						// 0xfe00 covers bits 9 to 15, so dragX 10 adds 0x100 while dragX 3 does
						// not.
						if (((1 << dragX) & 0xfe00) != 0) {
							flags |= 0x100;
						}
						flags |= 0x80;
						setSlot(7);
						return;
					}

					if (highlight == 128 && dragX == 0)
					{
						if (delayTicks == 2) {
							--delayTicks;
						}
						setSlot(9);
						return;
					}

					if (highlight == 1)
					{
						// Matches the pair 0 and 8 in either order across dragX and altIndex.
						if ((dragX == 0 && altIndex == 8) || (dragX == 8 && altIndex == 0))
						{
							if (!ambientOn)
							{
								ambientOn = true;
								if (gameMode == 0 || gameMode == 1)
								{
									isClaimed = true;
									flags |= 0x4000;
									setSlot(7);
									return;
								}
							}
						}
						else if (!ambientOn)
						{
							activeMask = 0;
							ambientOn = true;
							chosenIndex = dragX;
							if (chosenIndex == 0) {
								chosenIndex = altIndex;
							}
						}
					}
				}
				else if (mode == 0)
				{
					activeMask = 0;
					flags |= 0x2000;
					isClaimed = false;
					ambientOn = false;
					// Entering step 6 overwrites the first mask word of the current group, which
					// later steps test bit by bit against dragX.
					channelVolume[(activeIndex << 2) + 0] = 65278;
				}
				return;

			case 7:
				if (mode == 1)
				{
					checkBonusFoul();

					if (nodeList == null)
					{
						if (isClaimed && delayTicks == 1)
						{
							// Drops the 0x80 bit that step 6 set on its way here before adding the
							// claimed result.
							flags &= ~0x80;
							flags |= 0x44202;
							maxLives = 5374000;
						}
						setSlot(-1);
						return;
					}

					if (highlight == 2)
					{
						if (dragX == 0)
						{
							flags &= ~0x80;
							flags |= 2;
							if (delayTicks == 2) {
								--delayTicks;
							}
							setSlot(8);
							return;
						}
						if (dragX == 8)
						{
							flags |= 0x10;
							setSlot(-1);
							return;
						}
					}
				}
				return;

			case 8:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						// 0x10000 may have been added by earlier steps; game mode 1 strips it
						// here.
						flags |= 0x40042;
						if (gameMode == 1) {
							flags &= ~0x10000;
						}
						setSlot(-1);
						return;
					}
					if (highlight == 2 && dragX == 8)
					{
						// Assignment, not OR, so only 0x10 survives from this step onward.
						flags = 16;
						setSlot(-1);
						return;
					}
				}
				return;

			case 9:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						flags |= 0x41642;
						maxLives = 5373997;
						bonusMessageId = 5374003;
						setSlot(-1);
						return;
					}
					if (highlight == 2 && dragX == 8)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}
				}
				return;

			case 11:
				if (mode == 1)
				{
					checkBonusFoul();

					if (nodeList == null)
					{
						if (gameMode == 1 && (flags & 0x40000) != 0) {
							flags |= 0x44000;
						}
						// && binds tighter than ||, so this needs delayTicks 1 and either
						// ambientOn false or both activeMask and flashTicks zero.
						if (delayTicks == 1 && (!ambientOn || activeMask == 0 && flashTicks == 0))
						{
							flags |= 0x44200;
							maxLives = 5374000;
						}
						flags |= 2;
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0) {
						activeMask |= (1 << dragX);
					}

					if (highlight == 2)
					{
						// Recorded before branching, so dragX 0 and 8 also land in flashTicks.
						flashTicks |= (1 << dragX);

						if (dragX == 0)
						{
							if (delayTicks == 2) {
								--delayTicks;
							}
							setSlot(14);
							return;
						}
						if (dragX == 8)
						{
							setSlot(13);
							return;
						}
						// Bit dragX of the first word chooses step 12 over step 17; for dragX 3
						// that word needs bit value 8.
						if ((channelVolume[(activeIndex << 2) + 0] & (1 << dragX)) != 0)
						{
							flags |= 0x2000;
							setSlot(12);
							return;
						}
						setSlot(17);
						return;
					}

					if (highlight == 128 && dragX == 0)
					{
						if (delayTicks == 2) {
							--delayTicks;
						}
						setSlot(15);
						return;
					}

					if (highlight == 1 && !ambientOn)
					{
						activeMask = 0;
						ambientOn = true;
						chosenIndex = dragX;
						if (chosenIndex == 0) {
							chosenIndex = altIndex;
						}

						// Uses the second word of the group; isClaimed is true when bit
						// chosenIndex there is clear.
						isClaimed = (channelVolume[(activeIndex << 2) + 1] & (1 << chosenIndex)) == 0;
						// Game mode 0 grants this result without waiting for delayTicks to reach
						// 1.
						if (isClaimed && (delayTicks == 1 || gameMode == 0))
						{
							flags |= 0x44200;
							maxLives = 5374000;
							flags |= 2;
						}
					}
				}
				else if (mode == 0)
				{
					activeMask = 0;
					flashTicks = 0;
					ambientOn = false;
				}
				return;

			case 12:
				if (mode == 1)
				{
					checkBonusFoul();

					if (nodeList == null)
					{
						if (isClaimed)
						{
							if (delayTicks == 1)
							{
								flags |= 0x44200;
								maxLives = 5374000;
							}
							flags |= 2;
						}
						else if (bonusAwarded && gameMode == 1)
						{
							flags |= 0x44200;
							maxLives = 5374000;
						}
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0) {
						activeMask |= (1 << dragX);
					}

					if (highlight == 2)
					{
						flashTicks |= (1 << dragX);

						if (dragX == 0)
						{
							if (delayTicks == 2) {
								--delayTicks;
							}
							setSlot(14);
							return;
						}
						if (dragX == 8)
						{
							flags |= 0x10;
							setSlot(-1);
							return;
						}
					}
				}
				return;

			case 13:
				if (mode == 1)
				{
					checkBonusFoul();

					// Checked before the closing test, so a claimed state ends the step on any
					// event.
					if (isClaimed)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					if (nodeList == null)
					{
						Sprite pp = firstObject;
						// Any active opponent other than hudSprite whose index bit is set in the
						// first word ends with 0x10; an empty list skips straight to the flag
						// test.
						while (pp != null)
						{
							if (isMovableObject(pp) &&
									pp != hudSprite &&
									(channelVolume[(activeIndex << 2) + 0] & (1 << pp.type)) != 0)
							{
								flags |= 0x10;
								setSlot(-1);
								return;
							}
							pp = pp.next;
						}

						// Game mode 1 with 0x10000 clears maxLives and the 0x200 and bit-2 results
						// instead of reporting bit 8.
						if ((flags & 0x10000) != 0 && gameMode == 1)
						{
							maxLives = 0;
							flags &= ~0x200;
							flags &= ~2;
							flags |= 0x10;
						}
						else
						{
							flags |= 8;
						}
						setSlot(-1);
						return;
					}

					if (highlight == 2 && dragX == 0)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}
				}
				else if (mode == 0)
				{
					// Assignment clears every other flag on entry.
					flags = 0x2000;
				}
				return;

			case 14:
				if (mode == 1)
				{
					checkBonusFoul();

					if (nodeList == null)
					{
						flags |= 0x40042;
						if (gameMode == 1) {
							flags &= ~0x10000;
						}
						setSlot(-1);
						return;
					}

					if (highlight == 2)
					{
						// Clears the 0x200, 0x400 and bit-2 results while adding 0x10.
						if (dragX == 8)
						{
							flags |= 0x10;
							flags &= ~0x200;
							flags &= ~0x400;
							flags &= ~2;
							setSlot(-1);
							return;
						}
						if ((channelVolume[(activeIndex << 2) + 0] & (1 << dragX)) != 0) {
							flags |= 0x2000;
						}
					}
				}
				return;

			case 15:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						flags |= 0x41642;
						maxLives = 5373997;
						bonusMessageId = 5374003;
						setSlot(-1);
						return;
					}
					// The mask test comes first, so when bit 8 of the word is set, dragX 8 only
					// adds 0x2000 and does not leave.
					if (highlight == 2 && (channelVolume[(activeIndex << 2) + 0] & (1 << dragX)) != 0)
					{
						flags |= 0x2000;
						return;
					}
					if (highlight == 2 && dragX == 8)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}
				}
				return;

			case 17:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						flags |= 2;
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0) {
						activeMask |= (1 << dragX);
					}

					if (highlight == 2)
					{
						if (dragX == 0)
						{
							if (delayTicks == 2) {
								--delayTicks;
							}
							setSlot(14);
							return;
						}
						if (dragX == 8)
						{
							// dragX is 8 here, so this tests bit 8 of the first word: set gives
							// bit 8 in flags, clear gives 0x10.
							if ((channelVolume[(activeIndex << 2) + 0] & (1 << dragX)) != 0) {
								flags |= 8;
							} else {
								flags |= 0x10;
							}
							setSlot(-1);
							return;
						}
						// Added for every other nonzero dragX, even when the bit test below fails
						// and the step stays.
						flags |= 0x2000;
						if ((channelVolume[(activeIndex << 2) + 0] & (1 << dragX)) != 0)
						{
							setSlot(12);
							return;
						}
					}
				}
				return;

			case 18:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						// Lowered before the checks, so the third close after entry with
						// columnStride 3 reaches the zero branch unless a ball branch wins first.
						--columnOffset;

						// first ball in rowCounter that has not finished yet
						int index;
						// Short-circuit means balls[index] is read only when bit index of
						// rowCounter is set; rowCounter 0b1010 with ball 1 finished and ball 3 not
						// stops at 3, and 16 means none remain.
						for (index = 1; index < 16 && ((rowCounter & (1 << index)) == 0 || balls[index].finished); index++)
						{
						}

						if (index == 16)
						{
							// Bit 8 unless handKind is 14 or 2 with the special state not settled
							// in favour of A alone.
							if (handKind != 14 && handKind != 2 || isSpecialA && !isSpecialB)
							{
								flags |= 8;
							}
							else
							{
								flags |= 0x200;
								maxLives = 5373993;
								flags |= 0x10;
							}
						}
						else if (columnOffset == 0)
						{
							flags |= 0x200;
							switch (handKind)
							{
								case 0:
									maxLives = 5373988;
									break;
								case 10:
									maxLives = 5373989;
									break;
								case 11:
									maxLives = 5373990;
									break;
								case 13:
									maxLives = 5373991;
									break;
								case 14:
									maxLives = 5373992;
									break;
								default:
									maxLives = 5373985;
									break;
							}
							flags |= 0x10;
						}
						else if (handKind == 2 && (!isSpecialA || isSpecialB))
						{
							flags |= 0x200;
							maxLives = isSpecialB ? 5373993 : 5373987;
							flags |= 0x10;
						}
						setSlot(-1);
						return;
					}

					// Each highlight-2 event on a rowCounter bit marks A or B by comparing
					// nodeList[0].owner with pockets.
					if (highlight == 2 && (rowCounter & (1 << dragX)) != 0)
					{
						if (handKind == 14 && nodeList[0].owner == pockets[2]
								|| handKind == 2 && nodeList[0].owner != pockets[0] && nodeList[0].owner != pockets[1])
						{
							isSpecialA = true;
						}
						else
						{
							isSpecialB = true;
						}
					}

					if (highlight == 2 && dragX == 0)
					{
						flags |= 0x200;
						maxLives = menuChoice != 2 ? 5373983 : 5373996;
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					if (highlight == 128 && dragX == 0)
					{
						flags |= 0x1200;
						maxLives = 5373984;
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					// tutorialStep 15 disables this check; otherwise both dragX and altIndex must
					// be allowed, so tutorialStep 5 with altIndex 1 leaves here.
					if (highlight == 1 && tutorialStep != 15
							&& ((tutorialStep & (1 << dragX)) == 0 || (tutorialStep & (1 << altIndex)) == 0))
					{
						flags |= 0x200;
						maxLives = 5373995;
						flags |= 0x10;
						setSlot(-1);
						return;
					}
				}
				else if (mode == 0)
				{
					// Assignment wipes the result bits, and both special marks restart false for
					// each entry.
					isSpecialA = false;
					isSpecialB = false;
					flags = 0;
				}
				return;

			case 19:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						// 0x210 is 0x200 and 0x10 together.
						flags |= 0x210;
						maxLives = 5373987;
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0)
					{
						flags |= 0x200;
						maxLives = 5373994;
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					if (highlight == 2)
					{
						if (dragX == 0)
						{
							flags |= 0x10;
							setSlot(-1);
							return;
						}
						// Any nonzero dragX moves on to step 20.
						setSlot(20);
						return;
					}

					if (highlight == 128 && dragX == 0)
					{
						flags |= 0x1210;
						maxLives = 5373984;
						setSlot(-1);
						return;
					}
				}
				else if (mode == 0)
				{
					flags = 0;
					flags |= 0x2000;
				}
				return;

			case 20:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						// Bit 8 only when this fixed set of balls has all finished; otherwise the
						// step leaves with no new bits.
						if (balls[2].finished && balls[3].finished && balls[4].finished
								&& balls[6].finished && balls[9].finished && balls[10].finished
								&& balls[11].finished)
						{
							flags |= 8;
						}
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0)
					{
						flags |= 0x210;
						maxLives = 5373994;
						setSlot(-1);
						return;
					}

					if (highlight == 2 && dragX == 0)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}
				}
				return;

			case 21:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						// Ball 3 is always required, ball 1 only in phase 1, and tutorialKeys 4 only
						// in phase 4.
						if (balls[3].finished && (tutorialIndex != 1 || balls[1].finished)
								&& (tutorialIndex != 4 || tutorialKeys == 4))
						{
							flags |= 8;
						}
						else
						{
							flags |= 0x10;
						}
						setSlot(-1);
						return;
					}

					if (tutorialIndex != 2 && highlight == 256)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					// Phase 1 lets highlight 1 through only for dragX 1 or 3, phases other than 1
					// and 2 only for dragX 3, and phase 2 never fails here.
					if ((tutorialIndex == 1 && dragX != 1 || tutorialIndex != 2 && tutorialIndex != 1)
							&& highlight == 1 && dragX != 3 && !ambientOn)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					// In phase 2 without the bonus the first non-closing event ends the step.
					if (tutorialIndex == 2 && !bonusAwarded)
					{
						bonusAwarded = false;
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					if (highlight == 2 && dragX == 0)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					if (highlight == 128 && dragX == 0)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					// Once set, later highlight-1 events bypass the dragX check above.
					if (highlight == 1) {
						ambientOn = true;
					}
				}
				else if (mode == 0)
				{
					isClaimed = false;
					ambientOn = false;
					flags = 0;
					flags |= 0x2000;
				}
				return;

			case 22:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						// finishedMask from 1 to 3 compares hudSprite and activeUnit; with
						// gamePlaying and values 7 against 5 the result is 0x60a.
						if (finishedMask >= 1 && finishedMask < 4)
						{
							if (gamePlaying)
							{
								flags &= ~0x800;
								if (hudSprite.stats.value > activeUnit.stats.value)
								{
									flags |= 0x60a;
									maxLives = 5374009;
									bonusMessageId = 5374014;
								}
								else if (hudSprite.stats.value < activeUnit.stats.value)
								{
									flags |= 0x608;
									maxLives = 5374009;
									bonusMessageId = 5374014;
								}
								else
								{
									flags |= 0xe22;
									maxLives = 5374011;
									bonusMessageId = 5374016;
								}
							}
							else
							{
								flags |= 0x802;
							}
							setSlot(-1);
							return;
						}

						flags |= 0x60a;
						maxLives = 5374012;
						bonusMessageId = 5374017;
						flags &= ~0x800;
						setSlot(-1);
						return;
					}

					if ((highlight & 0x78) != 0 && dragX == 0) {
						++finishedMask;
					}
				}
				else if (mode == 0)
				{
					finishedMask = 0;
					flags |= 0x2000;
				}
				return;

			case 23:
				if (mode == 1)
				{
					// Without a player turn every non-null event with dragX 0 and highlight 2 or
					// 128 ends the sequence.
					if (hasPlayerTurn)
					{
						if (nodeList == null)
						{
							if (!finishFlag)
							{
								flags |= 0x4200;
								maxLives = 5374000;
							}
							flags |= 2;
							setSlot(-1);
							return;
						}
						if (highlight == 2 && dragX == 0)
						{
							flags |= 0x40;
							setSlot(25);
							return;
						}
						if (highlight == 128 && dragX == 0)
						{
							maxLives = 5373997;
							flags |= 0x1200;
							setSlot(25);
							return;
						}
					}
					else
					{
						if (nodeList == null)
						{
							flags |= 0xc202;
							maxLives = 5374000;
							setSlot(-1);
							return;
						}
						if (dragX == 0 && (highlight == 2 || highlight == 128))
						{
							maxLives = 5373998;
							flags |= 0x8242;
							setSlot(-1);
							return;
						}
					}

					if (highlight == 1)
					{
						// dragX 0 falls back to altIndex; with finishFlag false, altIndex 4 and
						// fadeState 4 the step goes to 24, and a mismatch goes to 25.
						chosenIndex = dragX == 0 ? altIndex : dragX;
						if (!finishFlag && chosenIndex != fadeState)
						{
							setSlot(25);
							return;
						}
						setSlot(24);
						return;
					}

					// Bit 9 of pressedMask is the mark steps 24 and 25 read as the winning choice.
					if (highlight == 2 && dragX == 9 && finishFlag)
					{
						pressedMask |= (1 << dragX);
						isGameOver = true;
					}
				}
				else if (mode == 0)
				{
					pressedMask = 0;
				}
				return;

			case 24:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						if (pressedMask == 0)
						{
							if (!hasPlayerTurn)
							{
								// number of set bits in activeMask
								int count = 0;
								// Counts bits 0 to 16; activeMask 0b1011 gives 3, which takes the
								// low-count result.
								for (int bit = 0; bit <= 16; bit++) {
									count += activeMask >> bit & 1;
								}
								if (count < 4)
								{
									flags |= 0xc202;
									maxLives = 5374000;
									setSlot(-1);
									return;
								}
								flags &= ~0x4600;
								flags |= 2;
								setSlot(-1);
								return;
							}

							if (activeMask == 0 && !finishFlag)
							{
								flags |= 0x4200;
								maxLives = 5374000;
							}
							else
							{
								flags &= ~0x4600;
							}
							flags |= 2;
							setSlot(-1);
							return;
						}

						// Bit 9 is checked before the fadeState bit, so it wins when both are set.
						if ((pressedMask >> 9 & 1) != 0)
						{
							if (finishFlag)
							{
								isGameOver = true;
							}
							else
							{
								flags |= 8;
								flags &= ~2;
							}
						}
						else
						{
							if ((pressedMask >> fadeState & 1) != 0) {
								flags |= 0x20000;
							}
							pressedMask = 0;
							if (!finishFlag) {
								flags &= ~2;
							}
						}
						// Every close with a nonzero pressedMask drops 0x4000, 0x400 and 0x200.
						flags &= ~0x4600;
						setSlot(-1);
						return;
					}

					if (highlight == 2 && dragX == 0)
					{
						flags |= 0x40;
						setSlot(25);
						return;
					}

					// Highlight 2 with nonzero dragX only records the press and keeps the step.
					if (highlight == 2 && dragX != 0)
					{
						pressedMask |= (1 << dragX);
						return;
					}

					if ((highlight & 0x78) != 0)
					{
						activeMask |= (1 << dragX);
						flags &= ~0x4600;
					}
				}
				else if (mode == 0)
				{
					// Entry presets the 0x4202 result and maxLives, which a later 0x78 event or a
					// successful close clears from flags.
					activeMask = 0;
					maxLives = 5374000;
					flags |= 0x4202;
				}
				return;

			case 25:
				if (mode == 1)
				{
					if (nodeList == null)
					{
						if (pressedMask == 0)
						{
							if (!hasPlayerTurn) {
								flags |= 0x8000;
							}
							flags |= 2;
						}
						else if ((pressedMask >> 9 & 1) != 0)
						{
							isGameOver = true;
							flags |= 2;
							flags &= ~0x400;
						}
						else
						{
							// Without a player turn 0x20000 is added even when the fadeState bit
							// is clear.
							if ((pressedMask >> fadeState & 1) != 0 || !hasPlayerTurn) {
								flags |= 0x20000;
							}
							pressedMask = 0;
							flags |= 2;
						}
						setSlot(-1);
						return;
					}

					if (highlight == 2 && dragX != 0) {
						pressedMask |= (1 << dragX);
					}
				}
				else if (mode == 0)
				{
					flags |= 0x4000;
				}
				return;

			// Unknown step numbers are ignored in both modes.
			default:
				return;
		}
	}

    /*
     * Searches for the active unit's best move on a 14-bit fixed-point playfield (16384 = 1.0) and
     * holds all of that search's state in static fields. loadParamTable fills paramTable with per-row
     * parameters and seeds level 0 of pathEntries with root entries. runTurn then resumes a step machine
     * kept in coinCount. Each phase either builds a new level of chains, in which other units move
     * toward earlier entries in a straight line or off a wall, or runs activeUnit against a level.
     * Every activeUnit chain is scored by evaluateScore, and the best one is kept in bestScore and
     * counter. prepareUnit turns a chosen step slot into cameraPos and cameraAngle.
     */

    /**
     * Must run before any scoring, because evaluateScore, prepareUnit and randomizeDamage all read
     * paramTable. It ends by restarting the path table from the target list.
     */
    private static void loadParamTable() {
        short columnCount = 14;
        short resourceId = 104;
        int offset = 0;
        byte[] data = getResourceBytes(resourceId);
        paramTable = new int[columnCount * 9];

        // Nine rows of fourteen entries: percentages, fixed-point values and raw bytes
        for (int row = 0; row < 9; ++row) {
            for (int column = 0; column < columnCount; ++column) {
                int idx;
                // Columns 0 to 6 and 11 hold percentages: 50 becomes (50 << 14) / 100 = 8192,
                // which is 0.5.
                if (column <= 6) {
                    idx = row * columnCount + column;
                    paramTable[idx] = (readIntBE(data, offset) << 14) / 100;
                    offset += 4;
                } else if (column == 11) {
                    idx = row * columnCount + column;
                    paramTable[idx] = (readIntBE(data, offset) << 14) / 100;
                    offset += 4;
                } else if (column <= 10) {
                    // Columns 7 to 10 are whole numbers shifted into fixed point.
                    idx = row * columnCount + column;
                    paramTable[idx] = readIntBE(data, offset) << 14;
                    offset += 4;
                } else {
                    idx = row * columnCount + column;
                    // Columns 12 and 13 take one unsigned byte each, so every row consumes 50
                    // bytes.
                    paramTable[idx] = data[offset++] & 0xFF;
                }
            }
        }

        computeReachable();
    }

    /**
     * Writes the next pathEntries slot and returns its index. point1 and point2 are written into the
     * slot's own int[2] arrays, which are allocated once and then reused, with null giving (0,0).
     * point3 and parent are stored by reference. There is no bounds check, so callers keep
     * pathSize below 60.
     */
    private static int addPathEntry(Sprite sprite,
                                    int[] point1,
                                    int[] point2,
                                    int[] point3,
                                    Object[] parent) {
        Object[] entry = pathEntries[pathSize];
        entry[0] = sprite;
        if (entry[1] == null) {
            entry[1] = new int[2];
        }

        if (point1 != null) {
            setVector((int[]) entry[1], point1);
        } else {
            setVectorXY((int[]) entry[1], 0, 0);
        }

        if (entry[2] == null) {
            entry[2] = new int[2];
        }

        if (point2 != null) {
            setVector((int[]) entry[2], point2);
        } else {
            setVectorXY((int[]) entry[2], 0, 0);
        }

        entry[4] = point3;
        entry[3] = parent;
        return pathSize++;
    }

    /**
     * Records a chain head in the next candidateSlots slot and returns the slot number; evaluateScore
     * fills the other two ints. Callers must keep candidateCount below 8.
     */
    private static int allocStep(int pathIndex) {
        int base = candidateCount * 3;
        candidateSlots[base + 0] = pathIndex;
        return candidateCount++;
    }

    /**
     * Returns the chain's first cost value by recursing toward the root, whose cost array is the
     * boundary {16384, 0, 1638, 16384}, so a root yields 16384. The result is cached in entry[4]
     * as [result, length summed along the chain, a spread value, unused].
     */
    private static int computeRouteCost(Object[] entry) {
        if (entry[4] != null) {
            return ((int[]) entry[4])[0];
        } else {
            int[] cost = new int[4];
            // The array is stored before recursing, so a path that loops back to this entry reads
            // a first value of 0 and stops.
            entry[4] = cost;
            Object[] parent = (Object[]) entry[3];
            cost[0] = computeRouteCost(parent);
            if (cost[0] == 0) {
                cost[0] = 0;
                return 0;
            } else {
                int[] pCost = (int[]) parent[4];
                Object topRef = null;
                Object botRef = null;
                Object goalRef = null;
                int[] entryVec = copyVector((int[]) entry[2]);
                Sprite parentSprite = (Sprite) parent[0];
                int[] pVecNorm = copyVector((int[]) parent[2]);
                cost[1] = vectorLength(entryVec);
                cost[2] = pCost[2];
                normalizeVector(entryVec);
                normalizeVector(pVecNorm);
                byte SCALE = 14;
                // dot stays 1.0 when the parent's move is the zero vector.
                int dot = 1 << SCALE;
                int value;
                long fp;
                // For a type-8 parent the spread is divided by 9830/16384, about 0.6; for example
                // 1638 becomes about 2730.
                if (parentSprite.kind == 8) {
                    fp = ((long) pCost[2] << 28) / 9830L;
                    value = (int) (fp >> 14);
                    cost[2] = value;
                } else if (parentSprite.kind == 1) {
                    if (pVecNorm[0] != 0 || pVecNorm[1] != 0) {
                        dot = dotProduct(entryVec, pVecNorm);
                    }

                    if (dot <= 0) {
                        cost[0] = 0;
                        return 0;
                    }

                    fp = ((long) cost[2] << 28) / dot;
                    value = (int) (fp >> 14);
                    cost[2] = value;
                    fp = (long) pCost[0] * (long) dot;
                    value = (int) (fp >> 14);
                    cost[0] = value;
                }

                // The spread goes through Sprite.applyFalloff together with this move's length,
                // and only afterwards is the parent's length total added.
                cost[2] = Sprite.applyFalloff(cost[2], cost[1]);
                cost[1] += pCost[1];
                // A spread above 32768 (2.0) zeroes the result but keeps the cached array.
                if (cost[2] > 32768) {
                    cost[0] = 0;
                }

                entry[4] = cost;
                return cost[0];
            }
        }
    }

    /**
     * Scores candidateSlots slot stepIndex by writing the penalised route cost to slot+1 and the flag
     * multiplier to slot+2, then returns their fixed-point product. It returns 0 to mean the
     * caller should pop the step and its entries.
     */
    private int evaluateScore(int stepIndex) {
        int bIndex = stepIndex * 3;
        Object[] entry = pathEntries[candidateSlots[bIndex + 0]];
        Object[] head = (Object[]) entry[3];
        Sprite prev = (Sprite) head[0];
        candidateSlots[bIndex + 1] = computeRouteCost(entry);
        if (candidateSlots[bIndex + 1] == 0) {
            candidateSlots[bIndex + 2] = 0;
            return 0;
        }
        // Route costs below column 6 of the active paramTable row are rejected.
        if (candidateSlots[bIndex + 1] < paramTable[selectedPair[activeIndex] * 14 + 6]) {
            candidateSlots[bIndex + 2] = 0;
            return 0;
        }
        boolean hasInfantry = false;
        // Starting at -1 makes this the number of parent links, for example 2 for unit, then
        // bounce point, then root.
        int moveCount = -1;
        int totalDist = 0;
        Object[] cur = pathEntries[candidateSlots[bIndex + 0]];
        // Cleared before the walk calls addCollisionPair for neighbouring sprites in the chain;
        // the pair order is reversed when the current sprite is type 1.
        maxLives = 0;
        while (cur != null) {
            Sprite curSprite = (Sprite) cur[0];
            totalDist += vectorLength((int[]) cur[2]);
            ++moveCount;
            if (curSprite.kind == 8) {
                hasInfantry = true;
            }
            if (prev != null && curSprite != null) {
                if (curSprite.kind != 1) {
                    addCollisionPair(prev, curSprite);
                    curSprite = prev;
                } else {
                    addCollisionPair(curSprite, prev);
                }
            }
            prev = curSprite;
            cur = (Object[]) cur[3];
        }
        walkNodes();
        // Scale the score by the modifiers set in flags
        candidateSlots[bIndex + 2] = 16384;
        int shift;
        // Flag 8 quadruples the multiplier and ignores every other flag. Otherwise each condition
        // below halves it, flag 32 quarters it, and flag 16 without 32 rejects the step. For
        // example, flags 2, 64 and 8192 give 16384 >> 2 = 4096.
        if ((flags & 8) != 0) {
            shift = bIndex + 2;
            candidateSlots[shift] <<= 2;
        } else {
            if ((flags & 64) != 0) {
                shift = bIndex + 2;
                candidateSlots[shift] >>= 1;
            }
            // Halves when flag 8192 is clear, except that in gameMode 2 flag 131072 also prevents
            // it.
            if ((flags & 8192) == 0 && gameMode != 2
                    || (flags & 8192) == 0 && (flags & 131072) == 0 && gameMode == 2) {
                shift = bIndex + 2;
                candidateSlots[shift] >>= 1;
            }
            if ((flags & 262144) != 0 || (flags & 16384) != 0) {
                shift = bIndex + 2;
                candidateSlots[shift] >>= 1;
            }
            if ((flags & 2) != 0) {
                shift = bIndex + 2;
                candidateSlots[shift] >>= 1;
            }
            if ((flags & 32) != 0) {
                shift = bIndex + 2;
                candidateSlots[shift] >>= 2;
            } else if ((flags & 16) != 0) {
                candidateSlots[bIndex + 2] = 0;
                return 0;
            }
        }
        // A type-8 sprite anywhere in the chain halves the route cost (8192 = 0.5).
        if (hasInfantry) {
            candidateSlots[bIndex + 1] = (int) ((long) candidateSlots[bIndex + 1] * 8192L >> 14);
        }
        if (totalDist > 0) {
            // The penalty is totalDist / 1280 in fixed point: a total of 10485760 (640.0) gives
            // 8192, which halves the cost.
            int distPenalty = (int) (((long) totalDist << 28) / 20971520L >> 14);
            candidateSlots[bIndex + 1] = (int) ((long) candidateSlots[bIndex + 1] * (long) (16384 - distPenalty) >> 14);
        }
        if (moveCount > 1) {
            // Computes 2^42 / ((m - 1) << 14) >> 14 = 16384 / (m - 1), so two links keep the cost
            // and three links halve it.
            int moveFactor = (int) (4398046511104L / (long) ((moveCount - 1) << 14) >> 14);
            candidateSlots[bIndex + 1] = (int) ((long) candidateSlots[bIndex + 1] * (long) moveFactor >> 14);
        }
        int score = candidateSlots[bIndex + 1];

        // Runs once, applying the multiplier stored in slot 2.
        for (int j = 2; j < 3; ++j) {
            score = (int) ((long) score * (long) candidateSlots[bIndex + j] >> 14);
        }

        return score;
    }

    /**
     * Turns candidateSlots slot stepIdx into the unit's action: cameraPos gets the first move vector
     * and cameraAngle a randomized value from the entry's cost spread, and the cursor state is
     * reset. It relies on evaluateScore having filled entry[4].
     */
    private static void prepareUnit(int stepIdx) {
        Object[] entry = pathEntries[candidateSlots[stepIdx * 3 + 0]];
        int[] move = (int[]) entry[4];
        if (positionLocked) {
            Object[] head = (Object[]) entry[3];
            // With dirty set and a parent present, the vector points straight from activeUnit to
            // the parent's sprite instead of using the stored move.
            if (head != null) {
                Sprite target = (Sprite) head[0];
                setVectorXY(cameraPos, target.x - activeUnit.x, target.y - activeUnit.y);
            } else {
                setVector(cameraPos, (int[]) entry[2]);
            }
        } else {
            setVector(cameraPos, (int[]) entry[2]);
        }

        int idx = selectedPair[activeIndex];
        int noise = paramTable[idx * 14 + 11];
        // Column 11 gives a spread n, and the angle is n - r % (2n - 1), where r is a non-negative
        // 24-bit number, so it runs from 2 - n to n. For example, n = 3 gives -1 to 3.
        if (noise != 0) {
            int angle = noise - (random.nextInt() & 16777215) % ((noise << 1) - 1);
            rotateVector(cameraPos, angle);
        }

        cameraAngle = randomizeDamage(move[2]);
        setVectorXY(cursorPos, 0, 0);
        isGameOver = false;
    }

    /**
     * Tests the probe's current position and velocity against Sprite.obstacles in collisionMode 1
     * and passes when checkCollision returns at least 1016. collisionMode is set back to 0 on both
     * paths.
     */
    private static boolean canReach(Sprite sprite) {
        int reach = 1024;
        sprite.probe.collisionMode = 1;
        boolean result = false;
        if (Math.abs(sprite.probe.velocity[1]) > 1769472) {
            // Long moves are tested in two halves
            setVectorXY(sprite.probe.velocity, sprite.probe.velocity[0] >> 1, sprite.probe.velocity[1] >> 1);
            result = Sprite.checkCollision(Sprite.obstacles, reach, false, true, false) >= 1016;
            // The second half starts from the midpoint, and the probe is put back on the sprite
            // afterwards.
            if (result) {
                sprite.probe.setPosition(sprite.probe.x + sprite.probe.velocity[0], sprite.probe.y + sprite.probe.velocity[1]);
                result = Sprite.checkCollision(Sprite.obstacles, reach, false, true, false) >= 1016;
                sprite.probe.setPosition(sprite.x, sprite.y);
            }

            // Doubling restores the velocity, but an odd component loses its lowest bit.
            setVectorXY(sprite.probe.velocity, sprite.probe.velocity[0] << 1, sprite.probe.velocity[1] << 1);
        } else {
            result = Sprite.checkCollision(Sprite.obstacles, reach, false, true, false) >= 1016;
        }

        sprite.probe.collisionMode = 0;
        return result;
    }

    /**
     * Adds one-bounce routes from sprite to entry's point. For each wall of the box x
     * 200704..1159168, y -2142208..-184320, it aims at the target's mirror image, checks both legs
     * with canReach and pushes a bounce entry plus a sprite entry. Velocity is zero on every exit.
     */
    private void expandMoves(Sprite sprite, Object[] entry) {
        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        sprite.probe.velocity[0] = 0;
        sprite.probe.velocity[1] = 0;
        int[] vec1 = (int[]) entry[1];
        int dist;
        if (vec1[0] < 200704 || vec1[0] > 1159168 || vec1[1] < -2142208 || vec1[1] > -184320) {
            return;
        }

        // Try reaching the target by bouncing off each of the four borders
        int[] vec2 = new int[2];
        for (int sideIdx = 0; sideIdx < 4; ++sideIdx) {
            // A success pushes two entries, so 58 leaves room for both in the 60-slot table.
            if (pathSize >= 58) {
                sprite.probe.velocity[0] = 0;
                sprite.probe.velocity[1] = 0;
                return;
            }

            sprite.probe.setPosition(sprite.x, sprite.y);
            long frac;
            int dx;
            int dy;
            switch (sideIdx) {
                case 0:
                    // Left wall: the crossing lies (L - px) / ((L - px) + (L - tx)) of the way
                    // toward the target's y. With the probe 10 units and the target 30 units right
                    // of the wall, that is -10 / -40, a quarter of the way.
                    dx = vec1[1] - sprite.probe.y;
                    dist = 200704 - sprite.probe.x;
                    dy = 200704 - sprite.probe.x + (200704 - vec1[0]);
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = 200704;
                    vec2[1] = sprite.probe.y + (int) (frac >> 14);
                    break;
                case 1:
                    // Top wall y = -184320 with the axes swapped; dist - 184320 - vec1[1] equals
                    // (T - py) + (T - ty).
                    dx = vec1[0] - sprite.probe.x;
                    dist = -184320 - sprite.probe.y;
                    dy = dist - 184320 - vec1[1];
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = sprite.probe.x + (int) (frac >> 14);
                    vec2[1] = -184320;
                    break;
                case 2:
                    dx = vec1[1] - sprite.probe.y;
                    dist = 1159168 - sprite.probe.x;
                    dy = 1159168 - sprite.probe.x + (1159168 - vec1[0]);
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = 1159168;
                    vec2[1] = sprite.probe.y + (int) (frac >> 14);
                    break;
                case 3:
                    dx = vec1[0] - sprite.probe.x;
                    dist = -2142208 - sprite.probe.y;
                    dy = -2142208 - sprite.probe.y + (-2142208 - vec1[1]);
                    frac = ((long) dist << 28) / dy;
                    dist = (int) (frac >> 14);
                    frac = (long) dx * (long) dist;
                    vec2[0] = sprite.probe.x + (int) (frac >> 14);
                    vec2[1] = -2142208;
            }

            // On side walls the crossing's y must lie in -2048000..-1507328 or -1228800..-393216;
            // on the top and bottom walls x must lie in 393216..1392640.
            if ((sideIdx == 0 || sideIdx == 2)
                    && !(vec2[1] <= -393216
                    && (vec2[1] >= -1228800 || vec2[1] <= -1507328)
                    && vec2[1] >= -2048000)) {
                setVectorXY(sprite.probe.velocity, 0, 0);
                continue;
            }

            if ((sideIdx == 1 || sideIdx == 3)
                    && (vec2[0] < 393216 || vec2[0] > 1392640)) {
                setVectorXY(sprite.probe.velocity, 0, 0);
                continue;
            }

            if (vec2[0] >= 200704
                    && vec2[0] <= 1159168
                    && vec2[1] >= -2142208
                    && vec2[1] <= -184320) {
                dx = vec2[0] - sprite.probe.x;
                dy = vec2[1] - sprite.probe.y;
                // First leg runs from the sprite to the wall point; the second leg, tested next,
                // runs from the wall point to the target.
                setVectorXY(sprite.probe.velocity, dx, dy);
                if (vec2[0] > 163840
                        && vec2[0] < 1196032
                        && vec2[1] > -2179072
                        && vec2[1] < -147456
                        && canReach(sprite)) {
                    sprite.probe.setPosition(vec2[0], vec2[1]);
                    dx = vec1[0] - vec2[0];
                    dy = vec1[1] - vec2[1];
                    setVectorXY(sprite.probe.velocity, dx, dy);
                    if (canReach(sprite)) {
                        sprite.probe.setPosition(vec2[0], vec2[1]);
                        dx = vec1[0] - vec2[0];
                        dy = vec1[1] - vec2[1];
                        setVectorXY(sprite.probe.velocity, dx, dy);
                        // The bounce entry hangs under the target entry, and the sprite's entry
                        // hangs under the bounce entry.
                        int idx1 = addPathEntry(Sprite.bouncePoint, vec2, sprite.probe.velocity, null, entry);
                        sprite.probe.setPosition(sprite.x, sprite.y);
                        dx = vec2[0] - sprite.probe.x;
                        dy = vec2[1] - sprite.probe.y;
                        setVectorXY(sprite.probe.velocity, dx, dy);
                        int idx2 = addPathEntry(sprite, null, sprite.probe.velocity, null, pathEntries[idx1]);
                        // activeUnit candidates are scored immediately, and a zero score pops both
                        // entries and the step. Once eight steps are in use, activeUnit takes the
                        // other branch.
                        if (sprite == activeUnit && candidateCount < 8) {
                            int stepIdx = allocStep(idx2);
                            int score;
                            if ((score = evaluateScore(stepIdx)) == 0) {
                                --candidateCount;
                                pathSize -= 2;
                            } else if (bestScore < score) {
                                bestScore = score;
                                counter = stepIdx;
                            }
                        } else {
                            // The new entry's point becomes the sprite position plus the
                            // normalised first-leg direction scaled by -73728; if that point
                            // leaves the box, both entries are popped.
                            int[] dstVec = (int[]) pathEntries[idx2][1];
                            dx = vec2[0] - sprite.probe.x;
                            dy = vec2[1] - sprite.probe.y;
                            setVectorXY(sprite.probe.velocity, dx, dy);
                            sprite.probe.x = sprite.x;
                            sprite.probe.y = sprite.y;
                            setVector(dstVec, sprite.probe.velocity);
                            normalizeVector(dstVec);
                            scaleVector(dstVec, -73728);
                            setVectorXY(dstVec, sprite.probe.x + dstVec[0], sprite.probe.y + dstVec[1]);
                            if (dstVec[0] < 200704
                                    || dstVec[0] > 1159168
                                    || dstVec[1] < -2142208
                                    || dstVec[1] > -184320) {
                                pathSize -= 2;
                            }
                        }
                    }
                }
            } else {
                setVectorXY(sprite.probe.velocity, 0, 0);
            }
        }

        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        setVectorXY(sprite.probe.velocity, 0, 0);
    }

    /**
     * Straight-line counterpart of expandMoves: one canReach test from the sprite to entry's point
     * and one pushed entry whose parent is entry. Scoring and the point check work the same way,
     * but a rejected candidate pops one entry instead of two.
     */
    private void expandMovesDirect(Sprite sprite, Object[] entry) {
        sprite.probe.x = sprite.x;
        sprite.probe.y = sprite.y;
        sprite.probe.velocity[0] = 0;
        sprite.probe.velocity[1] = 0;
        int[] targetPos = (int[]) entry[1];
        setVectorXY(sprite.probe.velocity, targetPos[0] - sprite.probe.x, targetPos[1] - sprite.probe.y);
        if (canReach(sprite)) {
            int idx = addPathEntry(sprite, null, sprite.probe.velocity, null, entry);
            if (sprite == activeUnit) {
                int stepIdx = allocStep(idx);
                int score;
                if ((score = evaluateScore(stepIdx)) == 0) {
                    --candidateCount;
                    --pathSize;
                } else if (bestScore < score) {
                    bestScore = score;
                    counter = stepIdx;
                }
            } else {
                int[] dstVec = (int[]) pathEntries[idx][1];
                dstVec[0] = sprite.probe.velocity[0];
                dstVec[1] = sprite.probe.velocity[1];
                normalizeVector(dstVec);
                scaleVector(dstVec, -73728);
                dstVec[0] = sprite.probe.x + dstVec[0];
                dstVec[1] = sprite.probe.y + dstVec[1];
                if (dstVec[0] < 200704
                        || dstVec[0] > 1159168
                        || dstVec[1] < -2142208
                        || dstVec[1] > -184320) {
                    --pathSize;
                }
            }
        }

        sprite.probe.velocity[0] = 0;
        sprite.probe.velocity[1] = 0;
    }

    /**
     * Returns base times column 2 plus column 5 times a fraction in [0, 16368/16384], capped at
     * 16384; negative results become 819, about 0.05. For example, base 16384, column 2 = 8192,
     * column 5 = 4096 and roll 512 (spread 8192) give 8192 + 2048 = 10240.
     */
    private static int randomizeDamage(int base) {
        byte frac = 10;
        int idx = selectedPair[activeIndex];
        int penalty = paramTable[idx * 14 + 2];
        int roll = random.nextInt() & 1023;
        int spread = roll << 14 >> frac;
        int range = paramTable[idx * 14 + 5];
        int value = (int) ((long) base * (long) penalty >> 14)
                + (int) ((long) range * (long) spread >> 14);
        if (value < 0) {
            value = 819;
        } else if (value > 16384) {
            value = 16384;
        }

        return value;
    }

    /**
     * Restarts the table: each sprite in the firstTarget list becomes a root entry at its
     * targetPos with no move and no parent. All roots share one boundary cost array, whose first
     * value is what computeRouteCost returns for a root. Level 0 then spans index 0 to the last
     * root.
     */
    private static void computeReachable() {
        int lastIdx = 0;
        int[] boundary = new int[]{16384, 0, 1638, 16384};
        pathSize = 0;
        Sprite current = Sprite.firstTarget;

        while (current != null) {
            lastIdx = addPathEntry(current, current.targetPos, null, boundary, null);
            current = current.next;
        }

        pathRanges[0][0] = 0;
        pathRanges[0][1] = lastIdx;
    }

    /**
     * Alternative seeding: the roots are the first unit whose faction equals rangeId, placed at
     * its position and 36864 away along each axis. posOffset is reused because addPathEntry writes
     * each point into the slot's own array, and currentUnit is left on that unit.
     */
    private static void computeAttackRange(int rangeId) {
        int lastIdx = 0;
        int[] boundary = new int[]{16384, 0, 1638, 16384};
        pathSize = 0;

        for (currentUnit = Sprite.firstUnit; currentUnit != null; currentUnit = currentUnit.next) {
            if (currentUnit.type == rangeId) {
                // The unit's own position and four points around it
                int[] posOffset = makeVector(currentUnit.x, currentUnit.y);
                addPathEntry(currentUnit, posOffset, null, boundary, null);
                posOffset[0] = currentUnit.x + 36864;
                posOffset[1] = currentUnit.y;
                addPathEntry(currentUnit, posOffset, null, boundary, null);
                posOffset[0] = currentUnit.x - 36864;
                posOffset[1] = currentUnit.y;
                addPathEntry(currentUnit, posOffset, null, boundary, null);
                posOffset[0] = currentUnit.x;
                posOffset[1] = currentUnit.y + 36864;
                addPathEntry(currentUnit, posOffset, null, boundary, null);
                posOffset[0] = currentUnit.x;
                posOffset[1] = currentUnit.y - 36864;
                lastIdx = addPathEntry(currentUnit, posOffset, null, boundary, null);
                break;
            }
        }

        pathRanges[0][0] = 0;
        pathRanges[0][1] = lastIdx;
    }

    /**
     * Expands activeUnit toward every entry of level moveType while table slots and step slots
     * remain, then advances coinCount and clears accum so the next phase starts at its first
     * entry. An empty level only advances.
     */
    private void runPhase(int moveType, boolean special) {
        int idx;
        if (pathRanges[moveType][0] != 0) {
            for (idx = pathRanges[moveType][0];
                 idx <= pathRanges[moveType][1] && pathSize < 60 && candidateCount < 8;
                 ++idx) {
                Object[] entry = pathEntries[idx];
                Sprite entrySprite = (Sprite) entry[0];
                // Type-1 entries are approached only when their faction's bit is set in mask word
                // +1.
                if (entrySprite.kind == 1
                        && (channelVolume[(activeIndex << 2) + 1] & 1 << entrySprite.type) == 0) {
                    continue;
                }

                // Bounce points are intermediate entries and are never targets.
                if ((Sprite) entry[0] != Sprite.bouncePoint) {
                    if (special) {
                        expandMoves(activeUnit, entry);
                    } else {
                        expandMovesDirect(activeUnit, entry);
                    }
                }
            }
        }

        ++coinCount;
        accum = 0;
    }

    /**
     * Builds level moveType one entry of level baseMove per call, with accum as the cursor; every
     * eligible unit in the firstUnit list is expanded toward that entry. It must be called again
     * with the same arguments until the cursor passes the base level's last index, which closes
     * the level, advances coinCount and resets accum and blockedMask.
     */
    private void buildPhase(int moveType, int baseMove, boolean special) {
        int idx2;
        if (accum == 0) {
            // On the first call for this level, its entries start at the current table top.
            pathRanges[moveType][0] = pathSize;
        }

        idx2 = accum + pathRanges[baseMove][0];
        // Level 0 starts at index 0, so a zero start means empty only for the other levels.
        if (pathRanges[baseMove][0] != 0 || baseMove == 0) {
            Object[] entry = pathEntries[idx2];
            Sprite entrySprite = (Sprite) entry[0];
            Sprite other = (Sprite) entry[0];
            int mask = 1;
            int factionId;

            for (currentUnit = Sprite.firstUnit; currentUnit != null; currentUnit = currentUnit.next) {
                // The mask is shifted before it is tested, so the first unit uses bit value 2.
                mask <<= 1;
                factionId = currentUnit.type;
                // dirtyFlag overrides all four skip reasons.
                if ((currentUnit.inactive
                        || (mask & blockedMask) != 0
                        || currentUnit == entrySprite
                        || baseMove == 0 && factionId == 0)
                        && !dirtyFlag) {
                    continue;
                }

                switch (gameMode) {
                    case 0:
                    case 1:
                        // Modes 0 and 1 block a unit for the rest of the level rather than
                        // skipping only this entry.
                        if (other.kind == 1
                                && factionId == 0
                                && (channelVolume[(activeIndex << 2) + 1] & 1 << entrySprite.type) != 0) {
                            blockedMask |= mask;
                            continue;
                        } else if (baseMove == 0
                                && (channelVolume[(activeIndex << 2) + 0] & 1 << factionId) == 0) {
                            blockedMask |= mask;
                            continue;
                        }
                        break;
                    case 2:
                        // Mode 2 skips faction-0 units, without blocking them, against type-1
                        // entries whose faction differs from fadeState.
                        if (other.kind == 1
                                && factionId == 0
                                && entrySprite.type != fadeState) {
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                // Expansion stops for this entry when the table or the step slots are full, but
                // the cursor still advances.
                if (pathSize >= 60 || candidateCount >= 8) {
                    break;
                }
                if (special) {
                    expandMoves(currentUnit, entry);
                } else {
                    expandMovesDirect(currentUnit, entry);
                }
            }
        }

        if (idx2 >= pathRanges[baseMove][1]) {
            // An empty new level is stored as [0, 0]; otherwise its last index is the last pushed
            // entry.
            if (pathRanges[moveType][0] == pathSize) {
                pathRanges[moveType][0] = 0;
                pathRanges[moveType][1] = 0;
            } else {
                pathRanges[moveType][1] = pathSize - 1;
            }

            ++coinCount;
            accum = 0;
            blockedMask = 0;
        } else {
            ++accum;
        }

    }

    /**
     * Performs up to steps units of search per call, resuming from coinCount. Building and running
     * phases alternate, with fullscreenFlag enabling the bounce variants and hasSpecial the levels
     * built from level 1. A buildPhase that has not finished leaves coinCount unchanged, so it
     * repeats on the next iteration.
     */
    private void runTurn(int steps) {
        int stepsDone = 0;

        while (stepsDone < steps) {
            byte advance = 0;
            boolean special = false;
            switch (coinCount) {
                case 0:
                    buildPhase(1, 0, special);
                    advance += 1;
                    break;
                case 1:
                    runPhase(1, false);
                    advance += 1;
                    break;
                case 2:
                    if (fullscreenFlag) {
                        runPhase(1, true);
                        advance += 1;
                    }
                    break;
                case 3:
                    if (fullscreenFlag) {
                        buildPhase(2, 0, true);
                        advance += 1;
                    }
                    break;
                case 4:
                    if (fullscreenFlag) {
                        runPhase(2, false);
                        advance += 1;
                    }
                    break;
                case 5:
                    if (hasSpecial) {
                        buildPhase(3, 1, false);
                        advance += 1;
                    }
                    break;
                case 6:
                    if (hasSpecial) {
                        runPhase(3, false);
                        advance += 1;
                    }
                    break;
                case 7:
                    if (hasSpecial && fullscreenFlag) {
                        runPhase(3, true);
                        advance += 1;
                    }
                    break;
                case 8:
                    if (hasSpecial && fullscreenFlag) {
                        buildPhase(4, 1, true);
                        advance += 1;
                    }
                    break;
                case 9:
                    if (hasSpecial && fullscreenFlag) {
                        runPhase(4, false);
                        advance += 1;
                    }
            }

            stepsDone += advance;
            // Once coinCount passes 9, after the level-4 run phase, the call ends, and coinCount
            // is pushed further so that later calls only keep incrementing it.
            if (coinCount > 9) {
                stepsDone = steps;
                ++coinCount;
            }

            // A disabled phase costs no step, and coinCount moves on within the same call.
            if (advance == 0) {
                ++coinCount;
            }
        }

    }

    /*
     * A Canvas game screen that keeps nearly all of its state in static fields. It serializes high
     * scores and settings as little-endian byte records and steers the active unit's aim with integer
     * vectors. It also manages the two soft-key label bubbles, draws panels, a four-way mirrored radar
     * frame and a tiled background, and picks a redraw for each dialog step. The methods talk through
     * shared fields: collectTargets fills eventTable for cycleTarget to walk, rotateCamera,
     * cycleTarget and updateTarget set cameraPos for placeSprite, and bannerAlpha records what
     * setLabels shows so clearSlot and rememberSelection can use it.
     */

    /**
     * Resets one bannerGrid row to its starting values: score 150, index 5 set to 3, the other
     * touched entries 0, then clears the row's text.
     */
    private static void resetSlot(int slot) {
        bannerGrid[slot][0] = 0;
        bannerGrid[slot][4] = 0;
        bannerGrid[slot][3] = 150;
        bannerGrid[slot][5] = 3;
        bannerGrid[slot][7] = 0;
        bannerGrid[slot][6] = 0;

        for (int line = 0; line < 1; ++line) {
            clearText(slot, 0);
        }

    }

    /**
     * Reads column 3 of colorRamp at half the active row's level. Kind 2 returns it whole, kind 1
     * halves it and any other kind takes a fifth with integer division, so 100 gives 100, 50 or
     * 20.
     */
    private static int getSlotValue(int kind) {
        int level = bannerGrid[saveSlot][4];
        int value = colorRamp[level >> 1][3];
        return kind == 2 ? value : (kind == 1 ? value / 2 : value / 5);
    }

    /**
     * Writes five records in the layout loadHighScores reads: field 1 and field 2 as 4-byte
     * little-endian ints, field 0 as one byte, then a name-length byte and the name bytes.
     */
    private void saveHighScores() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        Object store = null;

        for (int row = 0; row < 5; ++row) {
            writeIntLE(stream, highScores[row][1]);
            writeIntLE(stream, highScores[row][2]);
            stream.write(highScores[row][0]);
            byte[] nameBytes = labelText[row].getBytes();
            stream.write((byte) nameBytes.length);

            for (int index = 0; index < nameBytes.length; ++index) {
                stream.write(nameBytes[index]);
            }
        }

        stream.toByteArray();
        Object closedStore = null;
    }

    /**
     * Loads lazily: once highScores is set, later calls return at once, so the first source used
     * stays in effect.
     */
    private void loadHighScores() {
        if (highScores != null) {
            return;
        }

        labelText = new String[5];
        highScores = new int[5][3];
        // Without stored data, the five rows come from the bundled default record instead.
        if (!isEnabled()) {
            loadDefaultScores();
        } else {
            int offset = 0;
            byte[] data = loadRawData();

            // Each entry: two little-endian ints, one byte, then a length-prefixed name.
            for (int row = 0; row < 5; ++row) {
                // Each byte is masked with 255 so it is not sign-extended before shifting; bytes
                // 0x10, 0x27, 0, 0 give 10000.
                highScores[row][1] = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
                highScores[row][2] = (data[offset++] & 255) + ((data[offset++] & 255) << 8) + ((data[offset++] & 255) << 16) + ((data[offset++] & 255) << 24);
                // A byte read widens with its sign, so this field holds -128 to 127.
                highScores[row][0] = data[offset++];
                // A length byte of 128 or more reads as negative and leaves the name empty.
                byte nameLength = data[offset++];
                labelText[row] = "";

                for (int index = 0; index < nameLength; ++index) {
                    labelText[row] = (new StringBuffer()).append(labelText[row]).append((char) data[offset++]).toString();
                }
            }
        }
    }

    /**
     * The resource must be requested and updateResources run before getResourceBytes can return it. Each of
     * the five records takes 10 bytes: a 4-byte string id for the name, a 4-byte score, then one
     * byte each for fields 0 and 2.
     */
    private static void loadDefaultScores() {
        requestResource(109);
        updateResources(-1);
        byte[] data = getResourceBytes(109);
        int offset = 0;

        for (int row = 0; row < 5; ++row) {
            int nameId = readIntBE(data, offset);
            offset += 4;
            labelText[row] = getResourceString(nameId);
            highScores[row][1] = readIntBE(data, offset);
            offset += 4;
            highScores[row][0] = data[offset++];
            highScores[row][2] = data[offset++];
        }

    }

    /**
     * Returns false when the active row's score is lower than all five entries; otherwise it
     * inserts the row, saves and returns true.
     */
    private boolean insertHighScore() {
        loadHighScores();
        int rank;
        // Stops at the first entry not greater than the score, so a tie ranks above the old entry.
        // With 500, 400, 300, 200, 100 and a score of 300, rank is 2.
        for (rank = 0; rank < 5 && bannerGrid[saveSlot][3] < highScores[rank][1]; ++rank) {
        }

        if (rank >= 5) {
            return false;
        }

        // Shift lower entries down to make room.
        for (int row = 4; row > rank; --row) {
            // Copying from the bottom up moves each entry before it is overwritten; the old fifth
            // entry is dropped.
            labelText[row] = labelText[row - 1];
            highScores[row][1] = highScores[row - 1][1];
            highScores[row][0] = highScores[row - 1][0];
            highScores[row][2] = highScores[row - 1][2];
        }

        // Percentage from half the level plus the extra-stage count, out of 15: a level of 10 with
        // 1 extra gives (5 + 1) * 100 / 15 = 40.
        int completion = ((bannerGrid[saveSlot][4] >> 1) + countBits(bannerGrid[saveSlot][6])) * 100 / 15;
        labelText[rank] = bannerBuffers[saveSlot][0].toString();
        highScores[rank][1] = bannerGrid[saveSlot][3];
        highScores[rank][0] = selectedPair[0];
        highScores[rank][2] = completion;
        saveHighScores();
        return true;
    }

    /**
     * Layout is one flag byte (bit 0 eventOn, bit 1 invertY) followed by six 4-byte little-endian
     * ints, 25 bytes in all. The second and last ints are written as 0 and loadSettings does not
     * read them.
     */
    private void saveSettings() {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        int options = 0;
        if (eventOn) {
            options = 1;
        }

        if (invertY) {
            options |= 2;
        }

        stream.write((byte) options);
        writeIntLE(stream, unlockedPalettes);
        writeIntLE(stream, 0);
        writeIntLE(stream, maxEnergy);
        writeIntLE(stream, flagMask);
        writeIntLE(stream, messageSizes[0]);
        writeIntLE(stream, 0);
        stream.toByteArray();
    }

    private void loadSettings() {
        // Only the two flags get defaults here; the numeric settings keep their field
        // initializers.
        if (!isEnabled()) {
            eventOn = true;
            invertY = true;
        } else {
            byte[] data = loadRawData();
            byte options = data[0];
            eventOn = (options & 1) != 0;
            invertY = (options & 2) != 0;
            // The offsets follow saveSettings: unlockedPalettes starts at byte 1 and the zero placeholder
            // at bytes 5 to 8 is skipped.
            unlockedPalettes = (data[1] & 255) + ((data[2] & 255) << 8) + ((data[3] & 255) << 16) + ((data[4] & 255) << 24);
            maxEnergy = (data[9] & 255) + ((data[10] & 255) << 8) + ((data[11] & 255) << 16) + ((data[12] & 255) << 24);
            flagMask = (data[13] & 255) + ((data[14] & 255) << 8) + ((data[15] & 255) << 16) + ((data[16] & 255) << 24);
            messageSizes[0] = (data[17] & 255) + ((data[18] & 255) << 8) + ((data[19] & 255) << 16) + ((data[20] & 255) << 24);
        }
    }

    /**
     * Walks the sprite chain from activeUnit and stops at the first sprite whose id exceeds 15.
     * random has no initializer here and must be assigned before this runs.
     */
    private static void scatterSprites() {
        for (Sprite sprite = GameCanvas2.activeUnit; sprite != null && sprite.type <= 15; sprite = sprite.next) {
            // Masking with 0x28 leaves 0, 8, 32 or 40. The shift by 14 each way cancels, so the
            // move is 163 times that: 0, 1304, 5216 or 6520, never negative.
            sprite.moveBy(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            sprite.moveBy((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }

    }

    private static void updateSpriteAnimation() {
        Sprite sprite = GameCanvas2.activeUnit;

        while (true) {
            if (sprite != null && sprite.type <= 15) {
                // Sprites with ids up to 8 always show frame 2; ids 9 to 15 get a random frame
                // from 2 to 5.
                int frame = sprite.type <= 8 ? 2 : (random.nextInt() & 3) + 2;
                sprite.view.setFrame(frame);
                sprite = sprite.next;
                continue;
            }

            return;
        }
    }

    /**
     * Sets up a launch from the aim state. Full power uses 16384, otherwise cameraAngle. The
     * multiply by 16384 and shift by 14 cancel, so shotSpeed is power * 275, which is 4505600 at
     * full power.
     */
    static void placeSprite(Sprite activeSprite, boolean fullPower) {
        int power = fullPower ? 16384 : GameCanvas2.cameraAngle;
        int[] cursor = cursorPos;
        GameCanvas2.normalizeVector(cameraPos);
        GameCanvas2.setVector(activeSprite.position, cameraPos);
        activeSprite.shotSpeed = (int) ((long) power * 275L * 16384L >> 14);
        // The radius branch needs game over, a cursor within 512 of centre (512 squared is 262144)
        // and power at least 15564. At full power the radius is 200 + (300 * 820 >> 14) = 215 and
        // minRadius 71.
        if (isGameOver && GameCanvas2.vectorLengthSquared(cursor) <= 262144 && power >= 15564) {
            int radius = 200 + (300 * (power - 15564) >> 14);
            activeSprite.radius = radius;
            activeSprite.minRadius = radius / 3;
            bonusAwarded = true;
        } else {
            // Maps the cursor's clamped range of ±147456 onto ±16384, with y negated: a cursor y
            // of -73728 gives forward 8192.
            int forward = (int) (((long) -cursor[1] << 28) / 147456L >> 14);
            int side = (int) (((long) cursor[0] << 28) / 147456L >> 14);
            GameCanvas2.setVector(activeSprite.velocity, cameraPos);
            GameCanvas2.scaleVector(activeSprite.velocity, (int) ((long) forward * 200L * 16384L >> 14));
            if (isGameOver) {
                int[] sideVector = new int[2];
                GameCanvas2.setVector(sideVector, cameraPos);
                GameCanvas2.rotateVector90(sideVector);
                GameCanvas2.scaleVector(sideVector, (int) ((long) side * 200L * 16384L >> 14));
                // After game over the sideways part is a perpendicular of cameraPos, passed
                // through scaleVector by the side factor and subtracted from the velocity.
                GameCanvas2.subtractVector(activeSprite.velocity, sideVector);
            } else {
                GameCanvas2.scaleVector(activeSprite.velocity, power);
                // Outside game over the side factor becomes speed scaled by power: full power with
                // side 8192 gives 8192.
                activeSprite.speed = (int) ((long) power * (long) side >> 14);
            }

        }
    }

    /**
     * Resetting eventLimit makes the next cycleTarget pick its start from the new heading rather
     * than from the old index.
     */
    private static void rotateCamera(int angle) {
        GameCanvas2.rotateVector(GameCanvas2.cameraPos, angle);
        eventLimit = -1;
        updateTarget();
    }

    /**
     * Acts only when tutorialKeys names a goal. It places activeUnit's target at full power and sets
     * tutorialKeyHit when pathCost finds a cost below Integer.MAX_VALUE, the bound passed in.
     */
    private static void updateTarget() {
        if (tutorialKeys > 0) {
            Sprite goal = balls[tutorialKeys];
            Sprite.probe.setPosition(activeUnit.x, activeUnit.y);
            placeSprite(Sprite.probe, true);
            tutorialKeyHit = Sprite.pathCost(2147483647, Sprite.probe, goal) < 2147483647;
            if (tutorialKeyHit) {
                // In phase 2 the camera aims at ball 3 instead of the goal.
                Sprite aim = tutorialIndex == 2 ? balls[3] : goal;
                GameCanvas2.setVectorXY(GameCanvas2.cameraPos, aim.x - GameCanvas2.activeUnit.x, aim.y - GameCanvas2.activeUnit.y);
            }
        }

    }

    /**
     * Steps through the sorted headings from collectTargets and points cameraPos at the chosen
     * ball; it does nothing when there are no targets.
     */
    private static void cycleTarget(int step) {
        if (eventCursor > 0) {
            if (eventLimit < 0) {
                int heading = GameCanvas2.atan2Fixed(GameCanvas2.cameraPos[1], GameCanvas2.cameraPos[0]);

                // Finds the first entry whose heading is not below the camera heading, or
                // eventCursor when all are lower. With headings 10, 50, 90 and a camera at 60,
                // this stops at index 2.
                for (eventLimit = -1; heading > eventTable[++eventLimit][0] && eventLimit < eventCursor; ) {
                }

                // From that start, +1 lands on the entry at or past the camera heading and -1 on
                // the one before it: 90 or 50 in the example above.
                eventLimit += step;
                if (step > 0) {
                    --eventLimit;
                }
            } else {
                eventLimit += step;
            }

            // Wraps into range, so -1 becomes the last entry and eventCursor becomes 0; this only
            // holds while the step size is at most eventCursor.
            eventLimit = (eventLimit + eventCursor) % eventCursor;
            Sprite aim = balls[eventTable[eventLimit][1]];
            GameCanvas2.setVectorXY(GameCanvas2.cameraPos, aim.x - GameCanvas2.activeUnit.x, aim.y - GameCanvas2.activeUnit.y);
            if (tutorialKeys > 0) {
                Sprite goal = balls[tutorialIndex == 2 ? 3 : tutorialKeys];
                tutorialKeyHit = goal.type == eventTable[eventLimit][1];
            }

        }
    }

    /**
     * Gathers every visible ball except activeUnit whose id bit is set in the mask for the active
     * player. It records the ball's heading from activeUnit and resets the cycle position.
     */
    private static void collectTargets() {
        eventCursor = 0;
        eventLimit = -1;

        for (int index = 0; index < 16; ++index) {
            Sprite sprite;
            // The mask index is activeIndex * 4 + 1, and channelVolume has 8 entries, so
            // activeIndex must be 0 or 1. Index 1 reads channelVolume[5], and ball id 3 tests bit
            // value 8.
            if (!(sprite = balls[index]).hidden && sprite != GameCanvas2.activeUnit && (channelVolume[(activeIndex << 2) + 1] & 1 << sprite.type) != 0) {
                int heading = GameCanvas2.atan2Fixed(sprite.y - GameCanvas2.activeUnit.y, sprite.x - GameCanvas2.activeUnit.x);
                eventTable[eventCursor][1] = index;
                eventTable[eventCursor][0] = heading;
                ++eventCursor;
            }
        }

        // Selection sort by heading.
        int smallest;
        for (int index = 0; index < eventCursor; ++index) {
            smallest = index;

            int other;
            int[] swap;
            for (other = index + 1; other < eventCursor; ++other) {
                if (eventTable[other][0] < eventTable[smallest][0]) {
                    smallest = other;
                }
            }

            swap = eventTable[index];
            eventTable[index] = eventTable[smallest];
            eventTable[smallest] = swap;
        }

    }

    /**
     * Adds the delta, then pulls the offset back to length 147456 along the same direction:
     * (200000, 0) becomes (147456, 0). The multiply comes before the divide so the integer result
     * keeps its precision.
     */
    private static void panCamera(int deltaX, int deltaY) {
        cursorPos[0] += deltaX;
        cursorPos[1] += deltaY;
        int length = GameCanvas2.vectorLength(cursorPos);
        if (length > 147456) {
            GameCanvas2.scaleVector(cursorPos, 147456);
            GameCanvas2.divideVector(cursorPos, length);
        }

        aboutNode.dirty = true;
    }

    /**
     * Clears the aim state for a new shot. Outside the player's turn the camera points along +y at
     * (0, 16384), and rotateCamera(0) only resets the target cycle and reruns updateTarget.
     */
    private static void resetGame() {
        GameCanvas2.attackCounter = 0;
        GameCanvas2.swingPos = 131072;
        if (!hasPlayerTurn) {
            setVectorXY(GameCanvas2.cameraPos, 0, 16384);
        }

        GameCanvas2.rotateCamera(0);
        GameCanvas2.setVectorXY(GameCanvas2.cursorPos, 0, 0);
        isGameOver = false;
        GameCanvas2.cameraAngle = 0;
        GameCanvas2.fadeAlpha = 0;
        GameCanvas2.cameraFollows = true;
        byte found = 0;
        byte lastFound = 0;
        if (isClaimed && (gameMode == 0 || gameMode == 1)) {
            // Scanning stops once two matching balls are found, so fadeState gets the ball's index
            // only when exactly one ball matches, and 0 otherwise.
            for (int index = 1; index < 16 && found <= 1; ++index) {
                if (!GameCanvas2.balls[index].hidden && (channelVolume[(activeIndex << 2) + 0] & 1 << GameCanvas2.balls[index].type) != 0) {
                    ++found;
                    lastFound = (byte) index;
                }
            }

            fadeState = found == 1 ? lastFound : 0;
        }

    }

    /**
     * True on the frame a key goes down, or while it stays held more than 300 ms after
     * lastFrameTime. With lastFrameTime at 1000, a held key repeats once the clock passes 1300.
     */
    private static boolean isKeyHeld(int mask) {
        return (keyState & ~lastKeys & mask) != 0 || (keyState & mask) != 0 && lastFrameTime + 300L < clockMillis;
    }

    private static boolean isSlotUsed(int slot) {
        return bannerAlpha[slot] != -1;
    }

    /**
     * Takes the right label first. An id of -1 empties that side; otherwise its text is shown on
     * row 152.
     */
    private void setLabels(int rightLabel, int leftLabel) {
        if (leftLabel != -1) {
            bannerAlpha[0] = leftLabel;
            String text = getResourceString(leftLabel);
            setItemText(bubbles[0], text);
            bubbles[0].x = 2;
            bubbles[0].y = 152;
            bubbles[0].offset = 0;
            bubbles[0].invalidate();
        } else {
            clearSlot(0);
        }

        if (rightLabel != -1) {
            bannerAlpha[1] = rightLabel;
            String text = getResourceString(rightLabel);
            setItemText(bubbles[1], text);
            // Right-aligns inside 126 with a 2 px margin: text 30 wide starts at 94.
            bubbles[1].x = 126 - measureWidth(text) - 2;
            bubbles[1].y = 152;
            bubbles[1].offset = 0;
            bubbles[1].invalidate();
        } else {
            clearSlot(1);
        }

    }

    /**
     * Does nothing on an empty slot, so it can be called again without effect.
     */
    private static void clearSlot(int slot) {
        if (isSlotUsed(slot)) {
            bubbles[slot].clear();
            bannerAlpha[slot] = -1;
        }

    }

    /**
     * Saves the shown ids so restoreSelection can pass them back in setLabels' right-then-left
     * order.
     */
    private static void rememberSelection() {
        lastSelected = bannerAlpha[1];
        hoverIndex = bannerAlpha[0];
    }

    private void restoreSelection() {
        setLabels(lastSelected, hoverIndex);
    }

    /**
     * Clips to the box, outlines it in one color, then fills every row except the top and bottom
     * ones, so only those two outline edges stay visible.
     */
    static void drawPanel(Graphics graphics, int x, int y, int width, int height, int fillColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, height - 1);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y + 1, width, height - 2);
    }

    /**
     * The shape is 2 px smaller than the clip box and uses 10 px corners. The border is drawn
     * after the fill so it stays on top.
     */
    static void drawRoundPanel(Graphics graphics, int x, int y, int width, int height, int fillColor, int borderColor) {
        graphics.setClip(x, y, width, height);
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x, y, width - 2, height - 2, 10, 10);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x, y, width - 2, height - 2, 10, 10);
    }

    /**
     * Draws with the color already set on canvasGraphics, shifted right by offsetX. Mode 1 while
     * busy draws only the lower divider line and circle at y 103.
     */
    private static void drawFrame() {
        int top;
        if (gameMode == 1) {
            if (busyFlag) {
                top = 0;
                canvasGraphics.setClip(10 + offsetX, 103, 63, 31);
                canvasGraphics.drawLine(26 + offsetX, 103, 56 + offsetX, 103);
                canvasGraphics.drawArc(26 + offsetX, 90, 30, 30, 180, 360);
                return;
            }

            top = 0;
            canvasGraphics.setClip(10 + offsetX, 9, 63, 125);
            canvasGraphics.drawRect(10 + offsetX, 9, 62, 124);
        } else {
            // In other modes the frame runs from top down to y 134: top 10 normally, or 103 while
            // busy, which gives a height of 31.
            top = busyFlag ? 103 : 10;
            canvasGraphics.setClip(10 + offsetX, top, 63, 133 - top + 2);
            canvasGraphics.drawRect(10 + offsetX, top, 62, 133 - top + 1);
        }

    }

    /**
     * targetColor is the goal and colorTo the color drawn. Once they match, the goal flips between
     * colorStart and backColor, so the frame pulses between the two.
     */
    private void fadeColor() {
        if (targetColor == colorTo) {
            GameCanvas2.targetColor = targetColor == colorStart ? backColor : colorStart;
        } else {
            int[] target = new int[]{(GameCanvas2.targetColor & 16711680) >> 16, (GameCanvas2.targetColor & '\uff00') >> 8, GameCanvas2.targetColor & 255};
            int[] current = new int[]{(colorTo & 16711680) >> 16, (colorTo & '\uff00') >> 8, colorTo & 255};

            // Move each channel halfway toward the target.
            for (int channel = 0; channel < 3; ++channel) {
                if (current[channel] < target[channel]) {
                    // The extra 1 guarantees each step moves, so a channel always reaches its
                    // goal: 0 heading to 255 goes 128, 192, 224, 240, 248, 252, 254, 255.
                    current[channel] += (target[channel] - current[channel] >> 1) + 1;
                } else if (current[channel] > target[channel]) {
                    current[channel] -= (current[channel] - target[channel] >> 1) + 1;
                }
            }

            colorTo = current[0] << 16 | current[1] << 8 | current[2];
        }

        GameCanvas2.canvasGraphics.setColor(colorTo);
        drawFrame();
    }

    /**
     * Draws a small diamond: a 9 px centre column, 5 px columns on each side and single pixels two
     * columns out at the middle row.
     */
    private static void drawTick(Graphics graphics, int x, int y) {
        graphics.drawLine(x, y, x, y + 8);
        graphics.drawLine(x - 1, y + 2, x - 1, y + 6);
        graphics.drawLine(x - 2, y + 4, x - 2, y + 4);
        graphics.drawLine(x + 1, y + 2, x + 1, y + 6);
        graphics.drawLine(x + 2, y + 4, x + 2, y + 4);
    }

    private static void drawLineMarker(Graphics graphics, int x1, int y1, int x2, int y2, int arcX, int arcY, int color) {
        graphics.setColor(color);
        graphics.drawLine(x1, y1, x2, y2);
        // A 180 start with a 360 sweep traces a full 30 px circle.
        graphics.drawArc(arcX, arcY, 30, 30, 180, 360);
    }

    /**
     * Builds a symmetric frame from one quarter image. The Sprite transforms 2, 1 and 3 (mirror,
     * mirror then rotate 180, rotate 180) fill the top-right, bottom-left and bottom-right
     * quarters. Anchor 20 is TOP|LEFT.
     */
    private static void drawRadar(Graphics graphics, Image image) {
        graphics.setClip(offsetX, GameCanvas2.offsetY, 73 + offsetX + 10, 160 + GameCanvas2.offsetY);
        graphics.setColor(7345408);
        graphics.fillRect(offsetX, GameCanvas2.offsetY, 4, 4);
        graphics.setColor(8932246);
        graphics.fillRect(offsetX + 73 + 10 - 4, GameCanvas2.offsetY, 4, 4);
        graphics.setColor(10166528);
        graphics.fillRect(offsetX, GameCanvas2.offsetY + 144 - 4, 4, 4);
        graphics.setColor(3539840);
        graphics.fillRect(offsetX + 73 + 10 - 4, GameCanvas2.offsetY + 144 - 4, 4, 4);
        graphics.drawImage(image, offsetX, GameCanvas2.offsetY, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, offsetX + 41, GameCanvas2.offsetY, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, offsetX, GameCanvas2.offsetY + image.getHeight(), 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, offsetX + 41, GameCanvas2.offsetY + image.getHeight(), 20);
        int footerId = 19;
        // The footer resource is acquired and loaded before getImage fetches it.
        requestResource(footerId);
        updateResources(-1);
        Image footer = getResourceImage(footerId);
        graphics.drawImage(footer, offsetX, 144, 20);
        graphics.drawImage(getResourceImage(59), offsetX + 17, GameCanvas2.offsetY + image.getHeight(), 6);
        // The divider line and circle at y 103 are clipped to the lower section that drawFrame
        // outlines in busy mode.
        graphics.setClip(10 + offsetX, 103, 63, 31);
        drawLineMarker(graphics, 10 + offsetX, 103, 73 + offsetX, 103, 26 + offsetX, 90, 12381900);
        graphics.setClip(offsetX, GameCanvas2.offsetY, 73 + offsetX + 10, 160 + GameCanvas2.offsetY);
        drawTick(graphics, 41 + offsetX, 51);
        drawTick(graphics, 41 + offsetX, 83);
    }

    private static void drawTitle() {
        ButtonNode.resetAll(0);
        // Every node is drawn again, so the whole scene starts from a cleared buffer.
        canvasGraphics.setClip(0, 0, 128, 160);
        canvasGraphics.setColor(0);
        canvasGraphics.fillRect(0, 0, 128, 160);
        drawRadar(canvasGraphics, background);
    }

    /**
     * Resource 165 is acquired and drawn first. A tile is then cut from image 22, dropping its top
     * 16 rows and 2 columns, and one exact pixel value is recolored. Everything is drawn inside
     * the clip the caller set.
     */
    private static void drawBackground(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int backgroundId = 165;
        requestResource(backgroundId);
        updateResources(-1);
        drawImageAt(backgroundId, 0, 0);
        Image source = getResourceImage(22);
        int tileWidth = source.getWidth() - 2;
        int tileHeight = source.getHeight() - 16;
        // Image 22 must be more than 2 px wide and more than 16 px tall for the tile to have a
        // positive size.
        int[] pixels = new int[tileWidth * tileHeight];
        source.getRGB(pixels, 0, tileWidth, 0, 16, tileWidth, tileHeight);

        for (int index = pixels.length - 1; index >= 0; --index) {
            if (pixels[index] == -12566464) {
                pixels[index] = -7692835;
            }
        }

        // True keeps the alpha channel, so transparent pixels let the drawn background show
        // through.
        Image tile = Image.createRGBImage(pixels, tileWidth, tileHeight, true);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawImageAt(backgroundId, 0, 0);
        int tileY = 0;

        // Tiles the 128x160 screen row by row, clipping each tile to its own cell within the
        // caller's clip; a 34x48 source gives 32x32 tiles, four across and five down.
        while (true) {
            if (tileY >= 160) {
                return;
            }

            int tileX = 0;

            while (true) {
                if (tileX >= 128) {
                    tileY += tileHeight;
                    break;
                }

                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                graphics.clipRect(tileX, tileY, tileWidth, tileHeight);
                graphics.drawImage(tile, tileX, tileY, 20);
                tileX += tileWidth;
            }
        }
    }

    /**
     * Sets the started flag before updateDialog reads it.
     */
    private void setDialogFlag(boolean started) {
        GameCanvas2.isStarted = started;
        updateDialog();
    }

    /**
     * dialogDone is cleared first, so only the branches that set it report the current step
     * finished.
     */
    private void updateDialog() {
        GameCanvas2.dialogDone = false;
        int slot = stateStack[stackTop];
        switch (slot) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                // Slot 38 passes only when menuChoice or subMenu is 6; when it fails, the step
                // still ends below with a full-screen background.
                if (menuChoice == 6 || slot != 38 || subMenu == 6) {
                    // The short-circuit means the previous entry is read only when stackTop is
                    // at least 1, and the same holds at the next check.
                    if (stackTop == 0 || stateStack[stackTop - 1] == 53 && (menuChoice == 2 || menuChoice == 3)) {
                        GameCanvas2.dialogDone = true;
                        GameCanvas2.isStarted = false;
                        GameCanvas2.canvasGraphics.setClip(0, 0, 128, 160);
                        drawBackground(canvasGraphics);
                        return;
                    }

                    // A step that is neither skipped nor preceded by step 53 breaks out to the
                    // title redraw.
                    if (!inMainMenu && stateStack[stackTop - 1] != 53) {
                        break;
                    }
                }

                GameCanvas2.dialogDone = true;
                GameCanvas2.isStarted = false;
                GameCanvas2.canvasGraphics.setClip(0, 0, 128, 160);
                drawBackground(canvasGraphics);
                return;
            case 32:
            case 33:
            case 34:
            case 52:
            case 53:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            case 73:
                // These steps end only once they have started. The background is redrawn inside
                // layout when pendingClear is set, otherwise over the whole screen.
                if (isStarted) {
                    GameCanvas2.dialogDone = true;
                    GameCanvas2.isStarted = false;
                    if (pendingClear) {
                        GameCanvas2.canvasGraphics.setClip(layout[0], layout[1], layout[2], layout[3]);
                    } else {
                        GameCanvas2.canvasGraphics.setClip(0, 0, 128, 160);
                    }

                    drawBackground(canvasGraphics);
                }
                return;
            // Ends the started state without setting dialogDone, and redraws only image 165
            // without the tiles.
            case 37:
            case 74:
                isStarted = false;
                if (pendingClear) {
                    canvasGraphics.setClip(layout[0], layout[1], layout[2], layout[3]);
                } else {
                    canvasGraphics.setClip(0, 0, 128, 160);
                }

                drawImageAt(165, 0, 0);
                return;
            default:
                // Other steps fall through to the title redraw only when started, when the view
                // has changed (redrawScene) or a full redraw is asked for (fullRedraw); otherwise
                // nothing changes.
                if (isStarted || redrawScene || fullRedraw) {
                    redrawScene = false;
                    fullRedraw = false;
                    break;
                }
                return;
        }

        GameCanvas2.dialogDone = true;
        GameCanvas2.isStarted = false;
        drawTitle();
    }

    /*
     * Runs the menus, dialogs and object list of a game canvas built on the MIDP lcdui API, with
     * nearly all state held in static fields. setScreen builds each screen: layoutTitle sizes the
     * shared menuBox, then layoutOptions or createButtons claim ButtonNode entries from a fixed
     * 50-entry pool whose label strings sit in the parallel itemTexts array, and hideMenu returns
     * them. moveSelection turns key pairs into a step that moves cursor and menuCursor. Dialog
     * text passes through a four-entry ring of messages. A linked list of Sprite starting at
     * firstObject is updated, shown or hidden as a whole, and applyEffect folds contacts between
     * objects into two bit masks, a hit counter and an optional sound.
     */
    /*
     * Static fields hold the shared screen and game state; only canvasState, stateStack and stackTop
     * belong to an instance.
     */

    /**
     * Fills the 128-pixel width in 10-pixel columns; each column draws the image at y 47 and a
     * 180-degree rotated copy of its top-left 10x35 region just below at y 82, and the clip limits
     * each draw to that one 10x35 cell.
     */
    private static void drawStrip(Graphics graphics) {
        Image image = getResourceImage(22);
        for (int x = 0; x < 128; x += 10) {
            graphics.setClip(x, 47, 10, 35);
            graphics.drawImage(image, x, 47, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, 82, 10, 35);
            graphics.drawRegion(image, 0, 0, 10, 35, javax.microedition.lcdui.game.Sprite.TRANS_ROT180, x, 82, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a 163x72 panel: two outlines, a black interior, the icon iconIds[0] with a cross
     * centred at (x + 81, y + 36), then a dot and the cursor item moved from that centre by
     * cursorPos, and three labels.
     */
    static void drawPanel(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 163, 72);
        graphics.setColor(0x7893F3);
        graphics.drawRect(x + 1, y + 1, 160, 69);
        graphics.setColor(0xFFF9FF);
        graphics.drawRect(x, y, 162, 71);
        graphics.setColor(0x000000);
        // The fill below is larger than this clip, so the clip keeps it inside the two outlines.
        graphics.setClip(x + 2, y + 2, 159, 68);
        graphics.fillRect(x + 2, y + 2, 162, 71);
        graphics.drawImage(getResourceImage(iconIds[0]), 81 + x, 36 + y, Graphics.HCENTER | Graphics.VCENTER);
        drawCross(graphics, 81 + x, 36 + y);
        int offX = cursorPos[0] >> 14;
        int offY = cursorPos[1] >> 14;
        graphics.setColor(0x7C8E);
        graphics.fillArc(81 + x - 2 + offX, 36 + y - 2 + offY, 5, 5, 0, 360);
        // The frame index follows busyFlag, and menuVisible is true only for the duration of
        // drawFrame.
        cursorItem.setFrame(busyFlag ? 1 : 0);
        menuVisible = true;
        // Masking with 0xFF reads the stored byte as an unsigned frame id from 0 to 255.
        int cursorId = ItemData.sprites[cursorItem.type].frames[cursorItem.slot][1 + cursorItem.size] & 0xFF;
        cursorItem.drawFrame(cursorId, 81 + x + offX, 36 + y + offY, graphics);
        menuVisible = false;
        drawStyledText(graphics, GameCanvas2.alertLines[0], x + 8 + 15, y + 10, 0);
        drawStyledText(graphics, busyFlag ? GameCanvas2.alertLines[2] : GameCanvas2.alertLines[1], x + 95, y + 10, 0);
        drawCentered(graphics, GameCanvas2.alertLines[3], x + 81, y + 58, 0);
    }

    /**
     * Shows the view of every object not marked removed; views of type 0 are aligned first.
     */
    private static void updateList() {
        Sprite cur = firstObject;
        while (cur != null) {
            if (!cur.removed) {
                if (cur.view.type == 0) {
                    cur.view.setAlign(1, -1);
                }
                cur.view.show();
            }
            cur = cur.next;
        }
    }

    /**
     * Hides every view, including those of removed objects.
     */
    private static void stopList() {
        Sprite cur = firstObject;
        while (cur != null) {
            cur.view.hide();
            cur = cur.next;
        }
    }

    /**
     * Updates live objects in list order, so an object earlier in the list always runs before
     * later ones in the same pass.
     */
    private static void runList() {
        Sprite cur = firstObject;
        while (cur != null) {
            if (!cur.removed) {
                cur.update();
            }
            cur = cur.next;
        }
    }

    /**
     * Linear scan for the first free entry; the returned node has type -2, state 0 and slot equal
     * to its pool index, which is how setItemText and freeItem later find its text.
     */
    private static ButtonNode allocItem(String text) {
        for (int k = 0; k < 50; k++) {
            if (itemPool[k].type == -1) {
                itemTexts[k] = text;
                itemPool[k].type = -2;
                itemPool[k].slot = k;
                itemPool[k].state = 0;
                return itemPool[k];
            }
        }
        return itemPool[50];
    }

    /**
     * A null item is ignored, so callers may pass button slots that were never filled.
     */
    private static void setItemText(ButtonNode item, String text) {
        if (item != null) {
            itemTexts[item.slot] = text;
        }
    }

    /**
     * Hides the node, drops its text and marks it free again with type -1 so allocItem can reuse
     * it.
     */
    private static void freeItem(ButtonNode item) {
        item.hide();
        itemTexts[item.slot] = null;
        item.type = -1;
        item.state = 0;
        item.size = 0;
    }

    /**
     * Only titleItem goes back to the pool; the scroll and footer items are just hidden and stay
     * in use.
     */
    private static void resetItems() {
        upArrow.hide();
        downArrow.hide();
        freeItem(titleItem);
        aboutNode.hide();
    }

    /**
     * Builds the title text by replacing the format tokens with two option strings and sets up the
     * title, footer and scroll items from the wrapped line count.
     */
    private static void buildMenu(String key) {
        String[] options = new String[2];
        // the confirm text lists the two options the other way round
        if ((gameMode == 0) && (key == getResourceString(5373999))) {
            // The flip is undone after the options are picked, so toggleCount is unchanged when
            // the method returns; key is compared with == on the String reference, not by content.
            activeIndex = 1 - activeIndex;
        }
        // In play mode 2 the player name replaces the option at the toggle position; with
        // toggleCount 0 that gives options[0] as the name and options[1] as optionTexts[1].
        if (activeIndex == 0) {
            options[0] = (menuChoice == 2) ? bannerBuffers[saveSlot][0].toString() : optionTexts[activeIndex];
            options[1] = optionTexts[1 - activeIndex];
        } else {
            options[0] = optionTexts[activeIndex];
            options[1] = (menuChoice == 2) ? bannerBuffers[saveSlot][0].toString() : optionTexts[1 - activeIndex];
        }
        if ((gameMode == 0) && (key == getResourceString(5373999))) {
            activeIndex = 1 - activeIndex;
        }
        // formatTokens and options are passed as parallel arrays of token and replacement.
        key = replaceTokens(key, formatTokens, options);
        String text;
        titleItem = allocItem(text = wrapText(key, 85));
        titleItem.type = 79;
        titleItem.state = 0;
        titleItem.setAlign(6, 2);
        titleItem.visible = true;
        // The line count decides paging: titleItem.state later steps through the text four lines
        // at a time.
        optionCount = countLines(text);
        titleItem.show();
        aboutNode.size = 95;
        aboutNode.slot = 50;
        aboutNode.active = false;
        aboutNode.visible = true;
        aboutNode.show();
        if (optionCount > 4) {
            downArrow.show();
        }
        // With no current message the method returns here and titleItem.size keeps its earlier
        // value.
        if (messageCursor < 0) {
            return;
        }
        // A duration of 0 activates the footer and sets its slot to the visible lines times the
        // line pitch; with 6 lines and a metric of 8 that is 4 * (8 + 8) = 64. Any other duration
        // sets size 1.
        switch (messageSides[messageCursor]) {
            default:
                break;
            case 0:
                titleItem.size = 0;
                aboutNode.active = true;
                aboutNode.slot = ((optionCount < 4) ? optionCount : 4) * ((ItemData.sprites[35].data[2] & 0xFF) + 8) + 0;
                return;
        }
        titleItem.size = 1;
    }

    private static void addMessage(int id, int duration) {
        queueMessage(getResourceString(id), duration);
    }

    /**
     * Writes at the head and wraps it at 4 without checking the tail.
     */
    private static void queueMessage(String text, int duration) {
        messageTexts[messageHead] = text;
        messageSides[messageHead] = duration;
        if (++messageHead >= 4) {
            messageHead = 0;
        }
    }

    /**
     * Returns the ring index of the oldest entry for the caller to read in messageTexts, or -1
     * when empty; a tail of 3 returns 3 and wraps the tail to 0.
     */
    private static int pollMessage() {
        if (isQueueEmpty()) {
            return -1;
        }
        int tail = messageTail;
        if (++messageTail >= 4) {
            messageTail = 0;
        }
        return tail;
    }

    private static boolean isQueueEmpty() {
        return messageHead == messageTail;
    }

    /**
     * Drops unread entries by moving the head onto the tail; the stored strings stay in the
     * arrays.
     */
    private static void clearQueue() {
        messageHead = messageTail;
    }

    /**
     * Moves the title down one page of four lines; with optionCount 10 the first call goes 0 to 4
     * and shows upArrow, the next goes to 8, and since 8 >= 6 it hides downArrow.
     */
    private static void scrollDown() {
        if (titleItem.state < optionCount - 1) {
            titleItem.state += 4;
            if (titleItem.state == 4) {
                upArrow.show();
            }
            if (titleItem.state >= optionCount - 4) {
                downArrow.hide();
            }
        }
        // The layout is redone on every call, even when the page did not change.
        layoutMenuItems();
    }

    /**
     * Mirror of scrollDown: reaching the first page hides upArrow and being at or below
     * optionCount - 4 shows downArrow.
     */
    private static void scrollUp() {
        if (titleItem.state > 0) {
            titleItem.state -= 4;
            if (titleItem.state == 0) {
                upArrow.hide();
            }
            if (titleItem.state <= optionCount - 4) {
                downArrow.show();
            }
        }
        layoutMenuItems();
    }

    private static void layoutTitle(int count, int baseId, boolean withValue, boolean centered) {
        int maxWidth = 0;
        // Height is 8 plus 12 per row. With a value line it grows by (wrapped lines + 1) * 8: 4
        // rows and 2 lines give 8 + 48 + 24 = 80.
        int boxHeight = 8 + count * 12 + 8 - 8;
        if (withValue) {
            String text;
            boxHeight += (countLines(text = wrapText(getResourceString(baseId + count - 1), 122)) + 1) * 8;
        }
        menuBox.x = 0;
        if (maxLives == 3) {
            menuBox.x = 15;
        } else if (maxLives == 0) {
            boxHeight += 12;
            if ((dialogMessage == 5505057) || (dialogMessage == 5505058) || (dialogMessage == 5505069) || (dialogMessage == 5505070)) {
                boxHeight += 12;
            }
        }
        // A centred box is placed around y 75, so a height of 80 gives y 35.
        menuBox.y = (!centered) ? 35 : (75 - (boxHeight >> 1));
        menuBox.size = 128;
        // The box width goes in size and its height in slot.
        menuBox.slot = boxHeight;
        menuBox.active = false;
        menuBox.setAlign(-1, 2);
        menuBox.show();
    }

    /**
     * Places count rows 12 pixels apart, centred on x 64 by the widest of the first count - 1
     * labels; with menuBox.x 0 and a widest label of 40 the left edge is 44.
     */
    private static void layoutOptions(int count, int baseId, boolean withValue, boolean withText, int fixedY) {
        int maxWidth = 0;
        for (int k = 0; k < count - 1; k++) {
            int w;
            if ((w = measureMaxWidth(getResourceString(baseId + k))) > maxWidth) {
                maxWidth = w;
            }
        }
        int left = 64 - menuBox.x - (maxWidth >> 1);
        int top;
        int gap;
        if (fixedY == -1) {
            if (withValue) {
                top = menuBox.y + 8;
                gap = 20;
            } else {
                top = menuBox.y;
                gap = 8;
            }
        } else if (withValue) {
            top = fixedY + 8;
            gap = 20;
        } else {
            top = fixedY;
            gap = 8;
        }
        // The gap is added once, so with a value line the first row sits 28 pixels below the box
        // top.
        top += gap;
        for (int k = 0; k < count; k++) {
            // Labels are wrapped at 222 and only set when withText is true; otherwise callers set
            // them later with setItemText.
            buttons[k] = allocItem((withText) ? wrapText(getResourceString(baseId + k), 222) : null);
            int id = 39;
            if ((baseId + k) == 5505061) {
                id = 93;
            }
            buttons[k].configure(id, left, top + k * 12, -99, -99, 0, 6, 2, true);
            buttons[k].show();
        }
        // With a value line the last row is moved to the top of the box at x 64 and its state bit
        // 0 is set.
        if (withValue) {
            buttons[count - 1].x = 64;
            buttons[count - 1].y = menuBox.y + 8;
            buttons[count - 1].state |= 1;
        }
        bonusMessageId = count;
        // The cursor sits 6 pixels left of and 1 below the first row; for the 5505051 dialog it is
        // not shown, yet visible is still set.
        if (baseId != 5505051) {
            menuCursor.x = buttons[0].x - 4 - 2;
            menuCursor.y = buttons[0].y + 1;
            menuCursor.show();
        }
        menuCursor.visible = true;
        hasMenuBox = true;
    }

    /**
     * Stacks every button at (64, 120) and shows only the first, so moveSelection steps through
     * them one at a time.
     */
    private static void createButtons(int count, int baseId, boolean withText) {
        int maxWidth = 0;
        for (int k = 0; k < count; k++) {
            buttons[k] = allocItem((withText) ? getResourceString(baseId + k) : null);
            int id = ((baseId + k) == 5505031) ? 93 : 39;
            buttons[k].configure(id, 64, 120, -99, -99, 1, 6, 2, false);
            // cacheItem is static and not freed here, so its label, built from a string plus
            // defaultFlag, is only created on the first call while it is null.
            if (cacheItem != null) {
                continue;
            }
            cacheItem = allocItem(getResourceString(5505030) + defaultFlag);
            cacheItem.configure(39, 64, 65, -99, -99, 1, 6, 2, false);
        }
        buttons[0].show();
        bonusMessageId = count;
        hasMenuBox = false;
    }

    static void drawImageAt(int id, int x, int y) {
        canvasGraphics.drawImage(getResourceImage(id), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the selection to 0, then lays out the chosen screen; buttonTotal is the count the
     * selection wraps over and can be smaller than the number of rows made.
     */
    private static void setScreen(int screen) {
        cursor = 0;
        maxLives = screen;
        menuBox.visible = true;
        switch (screen) {
            case 0:
                // Counts the dialog buttons made visible and moved to x 64 after the switch.
                int visible = 1;
                switch (dialogMessage) {
                    case 5505049: {
                        String body = replaceIntPlaceholder(getResourceString(5505049), getSlotValue(tutorialKeys));
                        layoutTitle(1, 5505049, true, true);
                        layoutOptions(1, 5505049, false, false, -1);
                        buttonTotal = 0;
                        setItemText(buttons[0], wrapText(body, 122));
                        // The body text replaces the single button label, and the box grows by 7
                        // to fit it.
                        menuBox.slot += 7;
                    }
                    break;

                    case 5505051:
                        // In play mode 2, outside difficulty 3 and stage types 4 and 5, the dialog
                        // gets three rows, the last showing a player stat.
                        if ((menuChoice == 2) && (clipMode != 3) && (appMode != 4) && (appMode != 5)) {
                            layoutTitle(visible = 3, 5505051, false, true);
                            layoutOptions(visible, 5505051, false, false, -1);
                            setItemText(buttons[0], wrapText(getResourceString(5505051), 122));
                            setItemText(buttons[2], replaceIntPlaceholder(getResourceString(5505052), bannerGrid[saveSlot][5]));
                        } else {
                            layoutTitle(1, 5505051, true, true);
                            layoutOptions(1, 5505051, false, false, -1);
                            buttonTotal = 0;
                            if ((appMode == 4) && (menuChoice == 2)) {
                                String text1;
                                String text;
                                int lineCount;
                                // Text of more than three wrapped lines rebuilds the box with
                                // extra rows; 5 lines give 1 + (5 - 3) = 3 rows.
                                if ((lineCount = countLines(text1 = wrapText((text = replaceIntPlaceholder(getResourceString(5505050), getSlotValue(tutorialKeys - 1))), 122))) > 3) {
                                    hideMenu();
                                    layoutTitle(visible = 1 + (lineCount - 3), 5505051, true, true);
                                    layoutOptions(visible, 5505051, false, false, -1);
                                    buttonTotal = 0;
                                }
                                setItemText(buttons[0], text1);
                                menuBox.slot += 0;
                            } else {
                                setItemText(buttons[0], wrapText(getResourceString(5505051), 122));
                                // With the +15 after the switch this branch adds nothing to the
                                // height, while the stage type 4 branch and the three-row branch
                                // add 15.
                                menuBox.slot += -15;
                            }
                        }
                        menuBox.slot += 15;
                        break;
                    default:
                        layoutTitle(1, dialogMessage, true, true);
                        layoutOptions(1, dialogMessage, false, false, -1);
                        buttonTotal = 0;
                        setItemText(buttons[0], wrapText(getResourceString(dialogMessage), 122));
                        break;
                }
                for (int k = 0; k < visible; k++) {
                    buttons[k].state = 1;
                    buttons[k].x = 64;
                    buttons[k].visible = true;
                }

                menuBox.active = true;
                break;
            case 1:
                layoutTitle(8, 5505060, true, true);
                layoutOptions(8, 5505060, true, true, -1);
                buttonTotal = 7;
                bossDefeated = false;
                for (int k = 0; k < 8; k++) {
                    buttons[k].visible = true;
                }
                break;
            case 3:
                layoutTitle(4, 5505025, true, true);
                layoutOptions(4, 5505025, true, false, -1);
                buttonTotal = 3;

                int spare = 0;
                for (int i = 0; i < 8; i++) {
                    if (i < 3) {
                        setItemText(buttons[i], getResourceString(5505025 + i));
                        measureWidth(getResourceString(5505025 + i));
                    }
                    buttons[i].visible = true;
                }

                // An inactive cameraNode forces eventOn false before its on/off label is
                // chosen.
                if ((cameraNode != null) && (cameraNode.active == false)) {
                    eventOn = false;
                }

                setItemText(buttons[3], getResourceString(introShown ? 5636098 : 5636099));
                setItemText(buttons[4], getResourceString(eventOn ? 5636098 : 5636099));

                // The toggle labels in buttons 3, 4 and 5 take the y of rows 0, 1 and 2; buttons 3
                // and 4 are then moved to x 113.
                for (int k = 0; k < 3; k++) {
                    buttons[3 + k].x = 108;
                    buttons[3 + k].y = buttons[k].y;
                }
                buttons[3].type = 90;
                buttons[4].type = 90;
                buttons[3].x = 113;
                buttons[4].x = 113;
                buttons[3].state |= 1;
                buttons[4].state |= 1;
                buttons[5].type = 81;
                setItemText(buttons[7], getResourceString(5505029));
                menuBox.x = 0;
                menuBox.dirty = true;
                buttons[4].active = false;
                break;
            case 4:
                layoutTitle(4, 5505073, true, true);
                layoutOptions(4, 5505073, true, true, -1);
                buttonTotal = 3;
                menuBox.dirty = true;
                break;
            case 6:
                createButtons(11, 5505031, true);
                buttonTotal = 11;
                // The main menu draws its background image over the full 128x160 area, and the box
                // is hidden while music is on.
                canvasGraphics.setClip(0, 0, 128, 160);
                drawImageAt(165, 0, 0);
                unitPlaced = false;
                if (introShown) {
                    menuBox.visible = false;
                }
                break;
            case 7:
                layoutTitle(4, 5505042, true, true);
                layoutOptions(4, 5505042, true, true, -1);
                buttonTotal = 3;
                break;
            case 8:
                layoutTitle(6, 5505093, true, true);
                layoutOptions(6, 5505093, true, true, -1);
                for (int k = 0; k < 7; k++) {
                    buttons[k].visible = true;
                }
                buttonTotal = 5;
                break;
            case 9:
                layoutTitle(3, 5505046, true, true);
                layoutOptions(3, 5505046, true, true, -1);
                buttonTotal = 2;
                break;
            case 10:
                layoutTitle(7, 5505099, true, true);
                layoutOptions(7, 5505099, true, false, -1);
                // This screen's box is 12 pixels wider and shifted 6 left.
                menuBox.x -= 6;
                menuBox.size += 12;
                for (int k = 0; k < 7; k++) {
                    buttons[k].visible = true;
                    if (k >= 6) {
                        continue;
                    }
                    setItemText(buttons[k], getResourceString(5505099 + k));
                }
                menuCursor.x = buttons[0].x - 4 - 2;
                setItemText(buttons[6], getResourceString(5505114));
                buttonTotal = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Records which menu was hidden so it can be rebuilt, frees all bonusMessageId buttons and keeps
     * the cursor on dialogs.
     */
    private static void hideMenu() {
        if (maxLives == 1) {
            bossDefeated = true;
        } else if (maxLives == 6) {
            unitPlaced = true;
        }
        for (int k = 0; k < bonusMessageId; k++) {
            buttons[k].visible = false;
            freeItem(buttons[k]);
        }
        // Only layoutOptions sets hasMenuBox, so screens made by createButtons leave menuBox as it
        // is.
        if (hasMenuBox) {
            menuBox.hide();
        }
        if (maxLives != 0) {
            menuCursor.hide();
        }
    }

    /**
     * Returns the step, from -2 to 2 when both pairs are held; without a menu box it cycles the
     * stacked buttons, otherwise it moves the cursor between rows.
     */
    private int moveSelection(boolean animated, boolean firstPairOnly) {
        // first key pair always moves the selection, the second only when firstPairOnly is false
        int moveVector = readKeyPair(131076, 1048832);
        if (!firstPairOnly) {
            moveVector += readKeyPair(262160, 524352);
        }
        if ((moveVector != 0) || (redrawFrames > 0)) {
            if ((hasMenuBox == false) && (redrawFrames <= 0)) {
                if (moveVector != 0) {
                    if (!animated) {
                        buttons[cursor].hide();
                        // Adding buttonTotal before % keeps the index non-negative; with 11
                        // buttons, stepping back from 0 gives 10.
                        cursor = (cursor + moveVector + buttonTotal) % buttonTotal;
                        buttons[cursor].show();
                    } else if (moveVector < 0) {
                        bufferLimit = -12;
                        buttons[(cursor - 2 + buttonTotal) % buttonTotal].show();
                        cursor = (cursor - 1 + buttonTotal) % buttonTotal;
                    } else if (moveVector > 0) {
                        bufferLimit = 12;
                        buttons[(cursor + 2 + buttonTotal) % buttonTotal].show();
                        cursor = (cursor + 1 + buttonTotal) % buttonTotal;
                    } else {
                        return moveVector;
                    }
                }
                return moveVector;
            }
            // The cursor is painted at its old place before it moves, except in state 37.
            if (stateStack[stackTop] != 37) {
                menuCursor.paint(canvasGraphics, 0, 0);
            }
            buttons[cursor].dirty = true;
            cursor = (cursor + moveVector + buttonTotal) % buttonTotal;
            menuCursor.x = buttons[cursor].x - 4 - 2;
            menuCursor.y = buttons[cursor].y + 1;
            menuCursor.dirty = true;
            // While redrawFrames is positive every button is marked for redraw and one frame is used
            // up, even when no key was pressed.
            if (redrawFrames > 0) {
                redrawFrames--;
                for (int k = 0; k < buttonTotal; k++) {
                    buttons[k].dirty = true;
                }
            } else {
                buttons[cursor].dirty = true;
            }
        }
        return moveVector;
    }

    /**
     * Moves each label one row up and puts the new string in the last row; only labels move, the
     * nodes stay in place.
     */
    private static void shiftLabelsDown(int id) {
        for (int k = 0; k < buttonTotal - 1; k++) {
            setItemText(buttons[k], itemTexts[buttons[k + 1].slot]);
        }
        setItemText(buttons[buttonTotal - 1], getResourceString(id));
    }

    /**
     * Moves each label one row down and puts the new string in the first row.
     */
    private static void shiftLabelsUp(int id) {
        for (int k = buttonTotal - 1; k > 0; k--) {
            setItemText(buttons[k], itemTexts[buttons[k - 1].slot]);
        }
        setItemText(buttons[0], getResourceString(id));
    }

    /**
     * When both keys are held keyA wins and -1 is returned.
     */
    private static int readKeyPair(int keyA, int keyB) {
        if (isKeyHeld(keyA)) {
            return -1;
        }
        if (isKeyHeld(keyB)) {
            return 1;
        }
        return 0;
    }

    /**
     * Reads the next pair: column and value from the two ids, width from the second entry's kind.
     * Past attackCounter it sets -1, 0 and null as the end marker.
     */
    private static void nextRow() {
        if (buttonTotal >= attackCounter) {
            dragX = -1;
            altIndex = -1;
            highlight = 0;
            nodeList = null;
            return;
        }
        highlight = rowTable[buttonTotal][1].kind;
        dragX = rowTable[buttonTotal][0].type;
        altIndex = rowTable[buttonTotal][1].type;
        nodeList = rowTable[buttonTotal++];
    }

    /**
     * toggleCount only ever takes the values 0 and 1.
     */
    private static void nextToggle() {
        if (++activeIndex > 1) {
            activeIndex = 0;
        }
    }

    private static void prevToggle() {
        if (--activeIndex < 0) {
            activeIndex = 1;
        }
    }

    /**
     * The pair is always recorded; the masks and the sound change only when the source has an
     * owner. Ids are used as shift counts, and Java keeps only the low five bits, so ids should
     * stay below 32.
     */
    static void applyEffect(Sprite source, Sprite target) {
        addCollisionPair(source, target);

        if (source.owner == null) {
            return;
        }
        switch (target.kind) {
            case 1: {
                int idA = source.type;
                int idB = target.type;
                int bit;
                // A set bit for either id spreads to the other; with chosenIndex 0b100, idA 2 and idB
                // 5, bit 5 is set too.
                if ((bit = (chosenIndex >> idA) & 1) != 0) {
                    chosenIndex |= bit << idB;
                } else if ((bit = (chosenIndex >> idB) & 1) != 0) {
                    chosenIndex |= bit << idA;
                }
                // Id 0 never enters bitMaskA.
                if ((idA != 0) && (idB != 0)) {
                    bitMaskA |= (1 << idB);
                    bitMaskA |= (1 << idA);
                }
            }
                break;
            case 2: {
                int idA = source.type;
                // A hit counts in game mode 2, or when the source id is set in the key mask for
                // the current toggle.
                if ((gameMode == 2) || ((channelVolume[(activeIndex << 2) + 0] & (1 << idA)) != 0)) {
                    streak++;
                    if ((idA != 0) && ((chosenIndex & (1 << idA)) != 0)) {
                        hasPlayerTurn = true;
                    }
                    if ((idA != 0) && ((bitMaskA & (1 << idA)) != 0)) {
                        isClaimed = true;
                    }
                }
            }
                break;
            case 8:
            case 16:
            case 32:
            case 64: {
                int idA = source.type;
                chosenIndex |= (1 << idA);
            }
                break;
            default:
                break;
        }
        // Sound plays only while playingEffect is true: kind 2 gives sound 7, kinds 128 and 256
        // give 6, all others stay silent.
        if (!playingEffect) {
            return;
        }
        int soundId;
        switch (target.kind) {
            case 2:
                soundId = 7;
                break;
            case 8:
            case 16:
            case 32:
            case 64:
                return;
            case 128:
                soundId = 6;
                break;
            case 256:
                soundId = 6;
                break;
            default:
                return;
        }
        playSound(soundId);
    }

    /*
     * Holds the shared static state of a game canvas and the routines that reset it between stages,
     * place and show or hide the HUD views, record and replay ball movement, and build the jagged
     * frameGrid tables from resource byte streams. Nearly every method reads or writes static fields,
     * so their effect depends on call order. resumeStage sets ambientOn, which makes the next
     * resetLevel or advanceSlot skip its own layout step once. activeIndex selects which of the two
     * sides setWeaponSlot writes. saveLastPositions seeds replayPositions before encodeFrame measures deltas
     * against it. The loaders cache each frameGrid row and reuse it on later calls.
     */

	/**
	 * Appends one pair. Once all 75 slots are used it prints a warning and drops the pair. Only
	 * the entry just before is compared, so (A,B),(C,D),(A,B) stores all three.
	 */
	private static void addCollisionPair(Sprite first, Sprite second) {
		if (attackCounter >= 75) {
			System.err.println("WARNING: Cannot add to collision list: full.");
		} else {
			// skip a pair that repeats the last one added
			if (attackCounter <= 0 || first != rowTable[attackCounter - 1][0] || second != rowTable[attackCounter - 1][1]) {
				rowTable[attackCounter][0] = first;
				rowTable[attackCounter][1] = second;
				++attackCounter;
			}
		}
	}

	private static void resetState() {
		chosenIndex = 0;
		isLocked = false;
		isBusy = false;
		streak = 0;
		pocketedCount = 0;
		bonusCount = 0;
	}

	/**
	 * Runs the layout step with layoutMode 1 and zero offsets unless resumeStage set ambientOn
	 * first. In that case the flag is only cleared, and the layout chosen there stays. With zero
	 * offsets the left cursor lands at (-44, 123).
	 */
	private static void resetLevel() {
		if (!ambientOn) {
			layoutMode = 1;
			activeIndex = 0;
			offsetX = 0;
			offsetY = 0;
			runList();
		} else {
			ambientOn = false;
		}

		clearQueue();
		bannerFlags[0] = false;
		bannerFlags[1] = false;
		bannerHidden = false;
		foulStreak[0] = 0;
		foulStreak[1] = 0;
		actionPending = false;
		finishFlag = false;
		shotFinished = false;
		// Stage type 56 keeps the ready flags and the pair score and bonus across the reset.
		if (clipMode != 56) {
			mapShown = false;
			playingEffect = false;
			tutorialKeyHit = false;
			tutorialIndex = 0;
			pairBonus = 0;
		}

		for (int i = 0; i < 4; i++) {
			colorBuckets[0][i] = 0;
			colorBuckets[1][i] = 0;
		}

		resetSlots();
		swingPos = 131072;
		setVectorXY(cameraPos, 0, 16384);
		applyMode(0);
		resetEffects();
		fadeState = 0;
		resetState();
		cursorSprites[0].setPosition(offsetX - 46 + 2, offsetY + 123);
		cursorSprites[1].setPosition(offsetX + 114, offsetY + 122);
		barViews[0].setPosition(38, 27);
		barViews[1].setPosition(84, 26);
		cursorSprites[0].frame = 0;
		cursorSprites[1].frame = 0;
		busyFlag = false;
		cameraAngle = 0;
		fadeAlpha = 0;
		// Runs last, after every position and flag above has been set.
		setSpriteFlags(true, true, true, false);
	}

	/**
	 * Picks the right side's slot first while activeIndex is 1, and with setLeftSide sets the left
	 * side to slot 1. It finishes with activeIndex 0 and a 4-tick banner.
	 */
	private static void beginStage(boolean setLeftSide) {
		clearQueue();
		appMode = 0;
		gameMode = 0;
		modeChoice = 0;
		isClaimed = true;
		activeIndex = 1;
		int selected = countBits(maxEnergy);
		int chosen;
		// The shift reads as 1 << (selected + 5). With flagMask at its initial 63, only bits 0 to
		// 5 are set, so for selected values 1 to 9 this takes the else branch and chosen is
		// selected - 1.
		if (selected > 9 || (flagMask & 1 << selected - 1 + 6) != 0) {
			chosen = randomInt(selected - 1);
		} else {
			chosen = selected - 1;
		}

		unitTarget[1] = 0;
		setWeaponSlot(chosen);
		int count = countBits(maxEnergy);
		if (setLeftSide) {
			activeIndex = 0;
			randomInt(count - 1);
			unitTarget[0] = -1;
			setWeaponSlot(1);
		}

		activeIndex = 0;
		eventIndex = 4;
		busyFlag = false;
		cameraAngle = 0;
		fadeAlpha = 0;
	}

	/**
	 * If unitTarget[1] holds -1, it lays out with layoutMode 0 and offsetX 46; otherwise it only
	 * selects side 1. Either way it marks the next reset as a resume.
	 */
	private static void resumeStage() {
		gamePlaying = false;
		if (unitTarget[1] != -1) {
			activeIndex = 1;
		} else {
			layoutMode = 0;
			activeIndex = 0;
			offsetX = 46;
			offsetY = 0;
			runList();
		}

		ambientOn = true;
	}

	/**
	 * Uses bannerGrid[saveSlot][4] to choose the right side's item and whether the round switches
	 * hand or starts a mode.
	 */
	private static void advanceSlot() {
		if (!ambientOn) {
			layoutMode = 1;
			activeIndex = 0;
			offsetX = 0;
			offsetY = 0;
			runList();
		} else {
			ambientOn = false;
		}

		clearQueue();
		// Bit 0 is the toggle and the rest is the item index, so a stored 7 gives toggle true and
		// index 3.
		boolean toggleMode = (bannerGrid[saveSlot][4] & 1) != 0;
		int itemIndex = bannerGrid[saveSlot][4] >> 1;
		if (iconItems[selectedPair[1]] != null) {
			iconItems[selectedPair[1]].hide();
		}

		selectedPair[1] = itemIndex;
		// Shifts the index past the left side's item. With selectedPair[0] at 2, index 2 becomes 3
		// and index 1 stays 1.
		if (itemIndex >= selectedPair[0]) {
			++selectedPair[1];
		}

		// setWeaponSlot writes the side named by activeIndex, so this must come before it.
		activeIndex = 1;
		setWeaponSlot(selectedPair[1]);
		int delay;
		// Toggle mode sets handKind and gameMode 3 with a banner delay of 63. Otherwise appMode 1
		// takes gameMode from column 2 of the row, clears the drag delta and uses 60.
		if (toggleMode) {
			activeIndex = 0;
			handKind = 6 + selectedPair[1];
			gameMode = 3;
			delay = 63;
		} else {
			appMode = 1;
			gameMode = bannerGrid[saveSlot][2];
			foulStreak[0] = 0;
			foulStreak[1] = 0;
			delay = 60;
		}

		eventIndex = delay;
		busyFlag = false;
		cameraAngle = 0;
		fadeAlpha = 0;
	}

	/**
	 * Hides every HUD view that exists. Each is null-checked, so it also works before the views
	 * are built.
	 */
	private static void disposeAll() {
		delayTicks = 1;
		StageThree.instance.reset();
		int i;
		if (cursorSprites != null) {
			if (cursorSprites[0] != null) {
				cursorSprites[0].hide();
			}

			if (cursorSprites[1] != null) {
				cursorSprites[1].hide();
			}
		}

		if (focusNode != null && focusNode.view != null) {
			focusNode.view.hide();
			// bonusVisible is honoured for a single disposal. It also clears the cached flags here
			// and hides aboutNode, and is then reset below.
			if (bonusVisible) {
				focusNode.view.cached = false;
			}
		}

		if (exitButton != null) {
			exitButton.hide();
			if (bonusVisible) {
				exitButton.cached = false;
			}
		}

		stopList();
		if (arrows != null) {
			if (arrows[0] != null) {
				arrows[0].hide();
			}

			if (arrows[1] != null) {
				arrows[1].hide();
			}
		}

		if (iconItems != null) {
			for (i = 0; i < iconItems.length; ++i) {
				if (iconItems[i] != null) {
					iconItems[i].hide();
				}
			}
		}

		if (bonusVisible) {
			if (aboutNode != null) {
				aboutNode.hide();
			}

			bonusVisible = false;
		}

		resetSpriteStates();
		swingPos = 131072;
		needsRedraw = false;
		cameraAngle = 0;
		fadeAlpha = 0;
	}

	/**
	 * Scans Sprite.entries from cursor 50. A negative result wraps the cursor back to 50 and
	 * counts one pass in messageDurations. The loop stops at an entry whose current sprite has
	 * kind 1, or when activeUnit.body.step() returns false.
	 */
	private static void findNextEntry() {
		messageDurations = 0;
		messageCursorValue = 50;

		do {
			messageCursorValue = Sprite.findNext(Sprite.entries, messageCursorValue, false);
			if (messageCursorValue < 0) {
				messageCursorValue = 50;
				++messageDurations;
			} else if (Sprite.current != null && Sprite.current.kind == 1) {
				break;
			}
		} while(activeUnit.body.step());

		// Ending on 50 means no kind-1 entry was found, which is reported as -1.
		if (messageCursorValue == 50) {
			messageDurations = -1;
		}

	}

	/**
	 * Draws each visible sprite's number 2 px above its view, walking from the sprite after
	 * activeUnit. It stops at the first number above 15, so later entries are never reached.
	 */
	private static void drawLabels(Graphics graphics) {
		Sprite sprite = activeUnit;
		while (sprite.next != null && sprite.next.type <= 15) {
			sprite = sprite.next;
			if (!sprite.removed) {
				drawCentered(graphics, Integer.toString(sprite.type), sprite.view.x, sprite.view.y - 2, 0);
			}
		}
	}

	// Records each ball's movement since the previous frame as byte deltas.
	private static void encodeFrame() {
		// The cursor is post-incremented and multiplied by 32, so frame 2 writes from byte 64.
		int index = teamCursor++ << 5;
		int offset = 0;

		for (int i = 0; i < 16; ++i) {
			Sprite sprite = balls[i];
			// Drops the low 14 bits of the body position, and y is negated to match the view's
			// axis.
			short x = (short) (sprite.body.x >> 14);
			short y = (short) -(sprite.body.y >> 14);
			// The byte cast keeps only the low 8 bits, so a frame's move is exact only within
			// -128..127 units.
			deltaBuffer[index++] = (byte) (x - replayPositions[offset]);
			deltaBuffer[index++] = (byte) (y - replayPositions[offset + 1]);
			// Stores the real position, not the delta sum, so the next frame's delta is taken from
			// here.
			replayPositions[offset++] = x;
			replayPositions[offset++] = y;
		}

	}

	// Replays recorded deltas and moves each ball's view accordingly.
	private static void decodeFrame() {
		// This local shadows the static field data. decodeIndex is a separate cursor from
		// teamCursor, and replay adds onto whatever replayPositions holds when it starts.
		int data = decodeIndex++ << 5;
		int offset = 0;

		for (int i = 0; i < 16; ++i) {
			Sprite sprite = balls[i];
			byte dx = deltaBuffer[data++];
			byte dy = deltaBuffer[data++];

			// The compound assignment narrows back to short and yields the new running position.
			short x = replayPositions[offset++] += dx;
			short y = replayPositions[offset++] += dy;
			sprite.view.setPosition(x + offsetX, y + offsetY);
			// A ball that moved plays animation 0. Once the replayed position matches the live
			// body, a still-moving or removed body with a size-0 view gets animation 2, or for
			// numbers above 8 a random one from 2 to 5. A settled body syncs its sprite first if
			// needed, then settles it.
			if ((dx != 0 || dy != 0) && sprite.view.size != 0) {
				sprite.view.setAnimation(0);
			} else if (x == sprite.body.x >> 14 && y == -(sprite.body.y >> 14)) {
				if (!sprite.body.settled || sprite.body.removed) {
					if (sprite.view.size == 0) {
						sprite.view.setAnimation(sprite.type > 8 ? (random.nextInt() & 3) + 2 : 2);
					}
				} else {
					if (!sprite.settled) {
						sprite.syncWith(sprite.body);
					}

					sprite.settle();
				}
			}
		}

	}

	/**
	 * Copies each ball body's current position into both arrays, forming the baseline the first
	 * encoded delta is measured from.
	 */
	private static void saveLastPositions() {
		int offset = 0;

		for (int i = 0; i < 16; ++i) {
			Sprite sprite = balls[i].body;
			short x = (short) (sprite.x >> 14);
			short y = (short) -(sprite.y >> 14);
			startPositions[offset] = x;
			replayPositions[offset++] = x;
			startPositions[offset] = y;
			replayPositions[offset++] = y;
		}

	}

	/**
	 * Unlike drawLabels, this includes the starting node. It hides until the first number above
	 * 15; updateNodes below shows the same range.
	 */
	private static void releaseNodes(Sprite node) {
		for (Sprite sprite = node; sprite != null && sprite.type <= 15; sprite = sprite.next) {
			if (!sprite.removed) {
				sprite.view.hide();
			}
		}

	}

	private static void updateNodes(Sprite node) {
		for (Sprite sprite = node; sprite != null && sprite.type <= 15; sprite = sprite.next) {
			if (!sprite.removed) {
				sprite.view.show();
			}
		}

	}

	/**
	 * Gives numbers 1 to 7 image 25 and numbers 0 and 9 or more image 27, and skips number 8. For
	 * example, number 3 gets 25 and number 12 gets 27.
	 */
	private static void setupFlags() {

		for (Sprite sprite = activeUnit; sprite.next != null && sprite.next.type <= 15; sprite = sprite.next) {
			if (sprite.next.type != 8) {
				sprite.next.view.image = getResourceImage(sprite.next.type < 1 || sprite.next.type >= 8 ? 27 : 25);
			}
		}

		channelVolume[1] = 65278;
		channelVolume[5] = 65278;
		channelVolume[0] = 65278;
		channelVolume[4] = 65278;
		isReady = true;
	}

	/**
	 * Reads each image id from 9-byte records at frame*9+4, starting at frame 1. The first sprite
	 * reads offset 13, the second 22.
	 */
	private static void loadFlagsFromData() {
		int frame = 0 + 1;

		for (Sprite sprite = activeUnit; sprite.next != null && sprite.next.type <= 15; sprite = sprite.next) {
			sprite.next.view.image = getResourceImage(readIntBE(buffer, 0 + frame * 9 + 4));
			++frame;
		}

		channelVolume[1] = 65278;
		channelVolume[5] = 65278;
		channelVolume[0] = 65278;
		channelVolume[4] = 65278;
		isReady = true;
	}

	/**
	 * Handles key 0 with mode 0, then keeps handling the value at instanceBuffer[blinkTimer] with
	 * mode 1. The loop has no bound of its own and ends only when that entry reads -1.
	 */
	private void walkNodes() {
		this.blinkTimer = 0;
		this.instanceBuffer[0] = 0;
		this.handleKey(0, 0);

		while (this.instanceBuffer[this.blinkTimer] != -1) {
			this.handleKey(this.instanceBuffer[this.blinkTimer], 1);
			nextRow();
		}

	}

	/**
	 * Returns the smallest number among non-removed sprites after activeUnit, or 15 when there are
	 * none. With numbers 4 and 9 and 4 removed, the result is 9.
	 */
	private static byte minLevel() {
		byte level = 15;

		for (Sprite sprite = activeUnit; sprite.next != null && sprite.next.type <= 15; sprite = sprite.next) {
			if (sprite.next.type <= level && !sprite.next.removed) {
				level = (byte) sprite.next.type;
			}
		}

		return level;
	}

	/**
	 * Draws, in red, a 3-pixel plus at the centre and four 2-pixel T ticks 6 px out, each pointing
	 * toward the centre.
	 */
	private static void drawCross(Graphics graphics, int x, int y) {
		graphics.setColor(16711680);
		graphics.drawLine(x - 1, y, x + 1, y);
		graphics.drawLine(x, y - 1, x, y + 1);
		graphics.drawLine(x - 1, y - 6, x + 1, y - 6);
		graphics.drawLine(x, y - 6, x, y - 6 + 1);
		graphics.drawLine(x - 1, y + 6, x + 1, y + 6);
		graphics.drawLine(x, y + 6, x, y + 6 - 1);
		graphics.drawLine(x - 6, y, x - 6 + 1, y);
		graphics.drawLine(x - 6, y - 1, x - 6, y + 1);
		graphics.drawLine(x + 6, y, x + 6 - 1, y);
		graphics.drawLine(x + 6, y - 1, x + 6, y + 1);
	}

	/**
	 * The left side subtracts 46, so with offsetX at 46 the left icon sits at x = 2. The bar
	 * views stay at fixed screen positions.
	 */
	private static void drawHud() {
		iconItems[selectedPair[0]].setPosition(offsetX + 2 - 46, offsetY + 121 - 9);
		iconItems[selectedPair[1]].setPosition(offsetX + 127, offsetY + 121 - 9);
		iconItems[selectedPair[0]].setFacing(false, (byte) 1);
		iconItems[selectedPair[1]].setFacing(true, (byte) 1);
		barViews[0].setPosition(38, 27);
		barViews[1].setPosition(84, 26);
		cursorSprites[0].setPosition(offsetX - 46 + 2, offsetY + 123);
		cursorSprites[1].setPosition(offsetX + 114, offsetY + 122);
		arrows[0].setPosition(offsetX + 5 - 46, offsetY + 123 - 9);
		arrows[1].setPosition(offsetX + 95, offsetY + 123 - 9);
		focusNode.draw();
	}

	private static void drawPanels() {
		iconItems[selectedPair[0]].show();
		iconItems[selectedPair[1]].show();
		barViews[activeIndex].show();
		// Cursors appear only while not ready with the banner hidden. In appMode 4 the left cursor
		// keeps its current visibility.
		if (!isReady && bannerHidden) {
			cursorSprites[0].animated = false;
			cursorSprites[1].animated = false;
			cursorSprites[0].show();
			cursorSprites[1].show();
		} else {
			if (appMode != 4) {
				cursorSprites[0].hide();
			}

			cursorSprites[1].hide();
		}

		arrows[0].show();
		arrows[1].show();
		drawHud();
	}

	/**
	 * Hides the HUD. The left cursor stays visible in appMode 4 or when isSubMenu() is true.
	 */
	private static void releasePanels() {
		iconItems[selectedPair[0]].hide();
		iconItems[selectedPair[1]].hide();
		if (barViews != null) {
			barViews[0].hide();
			barViews[1].hide();
		}

		if (cursorSprites != null) {
			if (appMode != 4 && !isSubMenu()) {
				cursorSprites[0].hide();
			}

			cursorSprites[1].hide();
		}

		if (arrows != null) {
			arrows[0].hide();
			arrows[1].hide();
		}

	}

	/**
	 * A negative messageHead skips layout. Otherwise menuCursor is centred in menuBox using the
	 * row width.
	 */
	private static void layoutMenuItems() {
		if (messageHead >= 0) {
			// At most 4 columns, else the remainder. With lives 10 and value 8, that gives 2.
			int columns = menuCursor.value <= bufferLength - 4 ? 4 : bufferLength - menuCursor.value;
			// The item width is the low byte of values[2], plus 4 px gaps. A width of 12 across 2
			// columns gives 28.
			int rowWidth = columns * (ItemData.sprites[35].data[2] & 255) + (columns - 1) * 4;
			switch(messageSides[messageHead]) {
				case 0:
					menuBox.setPosition(16, 55);
					// Layout 0 uses fixed positions, while layouts 1 and 2 follow offsetX and
					// offsetY and differ only by 25 px in x.
					menuCursor.setPosition(64, menuBox.y + (menuBox.size - rowWidth >> 1));
					labelView.setPosition(64, menuBox.y + 1);
					titleItem.setPosition(64, menuBox.y + menuBox.size - 1);
					break;
				case 1:
					menuBox.setPosition(9 + offsetX, 74 + offsetY);
					menuCursor.setPosition(56 + offsetX, menuBox.y + (menuBox.size - rowWidth >> 1) + 0);
					labelView.setPosition(56 + offsetX, menuBox.y + 1);
					titleItem.setPosition(56 + offsetX, menuBox.y + 50 - 1);
					break;
				case 2:
					menuBox.setPosition(-16 + offsetX, 74 + offsetY);
					menuCursor.setPosition(31 + offsetX, menuBox.y + (menuBox.size - rowWidth >> 1) + 0);
					labelView.setPosition(31 + offsetX, menuBox.y + 1);
					titleItem.setPosition(31 + offsetX, menuBox.y + 50 - 1);
			}
		}

	}

	/**
	 * Creates the 9-entry array on first use and fills one entry from string id 5308416 plus the
	 * player.
	 */
	private static void setLabel(int player) {
		if (texts3 == null) {
			texts3 = new String[9];
		}

		texts3[player] = getResourceString(5308416 + player);
	}

	/**
	 * Writes the side chosen by activeIndex, and a weapon of 0 becomes 1. Side 1 sets its palette
	 * size to weapon + 1 (weapon 3 gives 4), while side 0 keeps its stored size.
	 */
	private static void setWeaponSlot(int weapon) {
		if (weapon == 0) {
			weapon = 1;
		}

		selectedPair[activeIndex] = weapon;
		messageSizes[activeIndex] = activeIndex == 0 ? messageSizes[0] : weapon + 1;
		ButtonNode.loadPalette(messageSizes[activeIndex]);
		optionTexts[activeIndex] = getResourceString(5636149 + weapon);
		// When menuChoice is 1, side 0 shows the row's bannerBuffers entry instead of its layer name.
		setItemText(arrows[activeIndex], menuChoice == 1 && activeIndex == 0 ? bannerBuffers[saveSlot][0].toString() : optionTexts[activeIndex]);
	}

	private static void setTimer(long millis) {
		deadline = clockMillis + millis;
	}

	/**
	 * True only once clockMillis has passed the deadline. After clearTimer it is true whenever
	 * clockMillis is positive.
	 */
	private static boolean timerExpired() {
		return deadline < clockMillis;
	}

	private static void clearTimer() {
		deadline = 0L;
	}

	// Data is a list of 4-byte ints in which -1 closes each group.
	private static int countSeparators(byte[] data) {
		// With ints 5, 6, -1, 7, -1 the result is 2.
		int count = 0;

		for (int offset = 0; offset < data.length - 1; offset += 4) {
			if (readIntBE(data, offset) == -1) {
				++count;
			}
		}

		return count;
	}

	/**
	 * Counts the entries of a zero-based group. Each separator before the target resets the count,
	 * and the target's closing -1 ends the loop. For 5, 6, -1, 7, -1, group 0 gives 2 and group 1
	 * gives 1.
	 */
	private static int groupLength(byte[] data, int group) {
		int count = 0;
		int currentGroup = 0;

		for (int offset = 0; offset < data.length - 1 && currentGroup <= group; offset += 4) {
			if (readIntBE(data, offset) == -1) {
				++currentGroup;
				if (currentGroup <= group) {
					count = 0;
				}
			} else {
				++count;
			}
		}

		return count;
	}

	/**
	 * Returns the byte offset of a group's first entry. That is the entries up to the end of the
	 * group, minus the group's own entries, plus one separator per earlier group, times 4. For 5,
	 * 6, -1, 7, -1, group 1 gives (3-1+1)*4 = 12, which points at 7.
	 */
	private static int groupOffset(byte[] data, int group) {
		int currentGroup = 0;
		int total = 0;
		int count = 0;
		boolean past = false;

		for (int offset = 0; offset < data.length - 1 && currentGroup <= group; offset += 4) {
			if (readIntBE(data, offset) == -1) {
				++currentGroup;
				if (currentGroup <= group) {
					count = 0;
				} else {
					past = true;
				}
			} else if (!past) {
				++count;
				++total;
			}
		}

		return (total - count + group) * 4;
	}

	/**
	 * Records list record numbers in -1-closed groups. Record n points to 9 bytes at offset 9n in
	 * index, where the ints at +4 and +0 are optional ids and -1 means absent. Record 2 reads
	 * offsets 22 and 18.
	 */
	private static byte[] loadIndexedMap(int gridType, int fileA, int fileB, boolean release) {
		requestResource(fileA);
		requestResource(fileB);
		// Both files are acquired before the pending load, which comes before either is read.
		updateResources(-1);
		byte[] index = getResourceBytes(fileA);
		byte[] records = getResourceBytes(fileB);
		if (frameGrid[gridType] == null && frameGrid[gridType] == null) {
			frameGrid[gridType] = new int[countSeparators(records)][];
			int groupIndex = 0;
			int recordOffset = 0;
			int offset = 0;
			int start = 0;
			int recordCount = 0;

			// first pass sizes each group, second pass fills it
			for (groupIndex = 0; groupIndex < frameGrid[gridType].length; ++groupIndex) {
				int iconCount = 0;
				recordCount = groupLength(records, groupIndex);
				start = offset = groupOffset(records, groupIndex);

				for (int pos = start; pos < offset + recordCount * 4; pos += 4) {
					recordOffset = 0 + 9 * readIntBE(records, pos);
					int iconB = readIntBE(index, recordOffset + 4);
					int iconA = readIntBE(index, recordOffset + 0);
					if (iconB != -1) {
						++iconCount;
					}

					if (iconA != -1) {
						++iconCount;
					}
				}

				if (frameGrid[gridType][groupIndex] == null && iconCount > 0) {
					frameGrid[gridType][groupIndex] = new int[iconCount];
				}
			}

			for (groupIndex = 0; groupIndex < frameGrid[gridType].length; ++groupIndex) {
				int cursor = 0;
				recordCount = groupLength(records, groupIndex);
				start = offset = groupOffset(records, groupIndex);

				for (int pos = start; pos < offset + recordCount * 4; pos += 4) {
					recordOffset = 0 + 9 * readIntBE(records, pos);
					int iconB = readIntBE(index, recordOffset + 4);
					int iconA = readIntBE(index, recordOffset + 0);
					if (iconB != -1) {
						frameGrid[gridType][groupIndex][cursor++] = iconB;
					}

					if (iconA != -1) {
						frameGrid[gridType][groupIndex][cursor++] = iconA;
					}
				}
			}
		}

		// lastTileIndex keeps the largest group count seen across all grids.
		if (lastTileIndex < frameGrid[gridType].length) {
			lastTileIndex = frameGrid[gridType].length;
		}

		// On release, the method returns null; otherwise it returns the index bytes.
		if (release) {
			releaseResource(fileA);
			releaseResource(fileB);
			updateResources(-1);
			index = null;
		}

		return index;
	}

	/**
	 * Copies each -1-closed group's ints straight into its row, leaving empty groups null. Rows
	 * are built only once per grid type.
	 */
	private static byte[] loadMapTable(int gridType, int headerFile, boolean releaseSource) {
		requestResource(headerFile);
		updateResources(-1);
		byte[] headerBytes = getResourceBytes(headerFile);
		if (frameGrid[gridType] == null) {
			if (frameGrid[gridType] == null) {
				frameGrid[gridType] = new int[countSeparators(headerBytes)][];

				for (int groupIndex = 0; groupIndex < frameGrid[gridType].length; ++groupIndex) {
					if (groupLength(headerBytes, groupIndex) != 0) {
						frameGrid[gridType][groupIndex] = new int[groupLength(headerBytes, groupIndex)];
					}
				}
			}

			int groupIndex = 0;
			int subIndex = 0;

			for (int offset = 0; offset < headerBytes.length - 1; offset += 4) {
				if (readIntBE(headerBytes, offset) == -1) {
					++groupIndex;
					subIndex = 0;
				} else {
					frameGrid[gridType][groupIndex][subIndex] = readIntBE(headerBytes, offset);
					++subIndex;
				}
			}

			if (lastTileIndex < frameGrid[gridType].length) {
				lastTileIndex = frameGrid[gridType].length;
			}
		}

		// Like loadIndexedMap, this returns null when the source is released.
		if (releaseSource) {
			releaseResource(headerFile);
			updateResources(-1);
			headerBytes = null;
		}

		return headerBytes;
	}

	/**
	 * For grid levels 3 and up, it adds each group row's length minus one. Level 3 also loads
	 * every listed record and adds its record count. A row [a, b] at level 3 adds 1 plus both
	 * counts. Missing rows add nothing, and a null frameGrid gives 0.
	 */
	private static int sumLengths(int group) {
		if (frameGrid == null) {
			return 0;
		} else {
			int total = 0;

			for (int level = 3; level < frameGrid.length; ++level) {
				if (frameGrid[level] != null && group < frameGrid[level].length && frameGrid[level][group] != null) {
					total += frameGrid[level][group].length - 1;
					if (level == 3) {
						for (int record = 0; record < frameGrid[level][group].length; ++record) {
							requestResource(frameGrid[level][group][record]);
							updateResources(-1);
							total += readRecordCount(frameGrid[level][group][record]);
						}
					}
				}
			}

			return total;
		}
	}

    /*
     * Static state and routines for a canvas-based game. Resource tables such as frameGrid, musicData,
     * keyTable and colorRamp are filled lazily through the same acquire, updateResources, read, release
     * sequence. Level loading is split into steps that share the loading counters across calls. The
     * menu carousel and the intro panel are per-frame state machines driven by bufferLength and
     * hudIndex, and key masks move the active unit within clamped bounds. Nearly everything is static
     * and shared, so each routine depends on earlier calls. For example, prepareLevel finds nothing
     * until initLevelData has built frameGrid, because isValidIndex rejects a null grid.
     */

/**
 * Resets every loading counter, then queues each frameGrid entry of this level from groups 0 to 2.
 * When loadMode is not enabled, loadProgress becomes the level's sound resource count plus the
 * pending count, which is read only after the acquire loop.
 */
private static void prepareLevel(int level) {
	loadingPhase = 0;
	loadItem = 0;
	loadProgress = 0;
	loadLayer = 0;
	itemIndex = 0;
	itemCount = 0;
	
	if (!isEnabled(loadMode)) {
		loadProgress = sumLengths(level);
	}

	for (int gridType = 0; gridType < 3; gridType++) {
		if (isValidIndex(gridType, level, 0)) {
			for (int entry = 0; entry < frameGrid[gridType][level].length; entry++) {
				requestResource(frameGrid[gridType][level][entry]);
			}
		}
	}
	
	if (!isEnabled(loadMode)) {
		loadProgress += getPendingLoadCount();
	}
}

/**
 * Loads one record per call, so a long item spreads over several frames. currentItem and itemCount
 * are fixed on the call where itemIndex is 0. Each call that leaves records outstanding decrements
 * loadStep. The call that loads the last record adds itemIndex to loadItem and rewinds
 * itemIndex. Example: with itemCount 3, calls one and two each lower loadStep and the third adds
 * 3. If readRecordCount gives 0, record 0 is still requested and loadItem grows by 1.
 */
private static void playSequenceStep(int gridType, int level, int index) {
	if (isValidIndex(gridType, level, index)) {
		if (itemIndex == 0) {
			currentItem = frameGrid[gridType][level][index];
			itemCount = 	readRecordCount(currentItem);
		}
		loadObject(currentItem, itemIndex);
		itemIndex++;

		if( itemIndex >= itemCount ) {
			loadItem += itemIndex;
			itemIndex = 0;
		}
		else {
			loadStep--;
		}
	}
}

/**
 * Queues one entry and, every loadProgress / 4 entries, flushes the pending loads. Index 0 never
 * flushes, and for it the short-circuit skips the division. For any other index, loadProgress must
 * be at least 4 or the integer division by zero throws ArithmeticException.
 */
private static void preloadEntry(int gridType, int level, int index) {
	if (isValidIndex(gridType, level, index)) {
		requestResource(frameGrid[gridType][level][index]);
		if( index != 0 && index % (loadProgress / 4) == 0) {
			updateResources(-1);
		}
	}
}

/**
 * Runs its body only while frameGrid is null, so repeated calls keep the tables already loaded.
 */
private static void initLevelData() {
	if (frameGrid == null) {
		frameGrid = new int[5][][];
		buffer = loadIndexedMap(1, 18, 112, false);
		loadMapTable(0, 113, true);
		loadMapTable(2, 115, true);
		loadMapTable(3, 114, true);
		loadMapTable(4, 112, true);
		// Read after the loaders above because it depends on lastTileIndex, which this method does not
		// set itself.
		levelUnlocked = new boolean[lastTileIndex];
	}
}

/**
 * Checks each of the three frameGrid levels for null and for the upper bound only. A negative
 * index still reaches the array access and throws ArrayIndexOutOfBoundsException.
 */
private static boolean isValidIndex(int gridType, int level, int index) {
	if (frameGrid == null || gridType >= frameGrid.length) {
		return false;
	}
	else if (frameGrid[gridType] == null || level >= frameGrid[gridType].length) {
		return false;
	}
	else { 
		if (frameGrid[gridType][level] == null || index >= frameGrid[gridType][level].length) {
			return false;
		}
		else {
			return true;
		}
	}
}

/**
 * Returns false only when the table exists, the index is within its length and the flag is clear.
 * A missing table or a too-large index counts as enabled, while a negative index throws.
 */
private static boolean isEnabled(int index) {
	if (levelUnlocked != null && index < levelUnlocked.length) {
		if (!levelUnlocked[index]) {
			return false;
		}
	}
	return true;
}

private static void initFont(int theme) {
    background = getResourceImage(58);
    intValue135 = scaleColor(theme, 128);
    colorStart = layoutMode;
    backColor = 0xFFFFFF;
    targetColor = colorStart;
}

/**
 * Places three rows centred on x 64 around y 80, spaced by h, an unsigned byte from ItemData entry
 * 35. Example: with h 10 the rows sit at y 75, 100 and 120. menuCursor must already exist. It
 * is put beside row 1, half that row's text width plus 6 pixels left of its centre.
 */
private static void initMenu() {
    int h = ItemData.sprites[35].data[2] & 0xff;
    buttons[0] = allocItem(getResourceString(5636100));
    buttons[0].x = 64;
    buttons[0].y = 80 - (h >> 1);
    buttons[1] = allocItem(getResourceString(5636114));
    buttons[1].x = 64;
    buttons[1].y = 80 + (h << 1);
    buttons[2] = allocItem(getResourceString(5636115));
    buttons[2].x = 64;
    buttons[2].y = 80 + (h << 2);
    for (int i = 0; i < 3; i++) {
        buttons[i].style = 39;
        buttons[i].align = 1;
        buttons[i].setMargin(6, 2);
        buttons[i].visible = true;
    }
    menuCursor.x = buttons[1].x - (measureWidth(itemTexts[buttons[1].slot]) >> 1) - 4 - 2;
    menuCursor.y = buttons[1].y + 1;
    menuCursor.visible = true;
}

    /**
     * If the active sprite's view is still shown, only that view is hidden. Otherwise the exit
     * button and the focus node's view are hidden instead.
     */
    private static void updateSprites() {
        stopList();
        releasePanels();
        if (GameCanvas2.ballSprite != null) {
            Sprite target;
            if (GameCanvas2.ballSprite.view.isVisible()) {
                target = GameCanvas2.ballSprite;
            }
            else {
                exitButton.hide();
                target = focusNode;
            }
            target.view.hide();
        }
    }

    /**
     * While ending, only the active sprite's view stays up. Otherwise the exit button is reset to
     * text 0 and shown when this side's bonus total is -1. The active unit's view then copies the
     * button's visibility.
     */
    private static void updateGame() {
        updateList();
        drawPanels();
        if (GameCanvas2.canControl) {
            GameCanvas2.ballSprite.view.show();
            GameCanvas2.exitButton.hide();
            focusNode.view.hide();
        }
        else {
            if (unitTarget[GameCanvas2.activeIndex] == -1) {
                GameCanvas2.exitButton.slot = 0;
                GameCanvas2.exitButton.show();
            }
            GameCanvas2.activeUnit.view.visible = GameCanvas2.exitButton.visible;
            focusNode.view.show();
        }
    }

/**
 * Only the first held mask of the four is applied per call, in the order +x, -x, +y, -y. The
 * result tells the caller whether anything moved. Outside the circular mode, each axis is clamped
 * to a fixed range.
 */
private static boolean handleMovement() {
    boolean moved = false;
    if (isKeyHeld(524352)) { 
        moved = true;
        activeUnit.moveBy(halfUnit, 0);
        if (busyFlag && gameMode == 1) { 
            // keep the unit inside a circle around the centre point
            int[] offset = new int[2];
            offset[0] = activeUnit.x - 688128;
            offset[1] = activeUnit.y + 1687552;
            // The circle's centre is (688128, -1687552) and its radius is 245760. The scale factor
            // is 245760 * 16384 / distance, the radius-to-distance ratio with 16384 as one. Example:
            // distance 491520 gives 8192, which pulls the offset back to half its length.
            int distance = vectorLength(offset);
            if (distance > 245760) {
                scaleVector(offset, (int) (65970697666560L / distance >> 14));
                activeUnit.x = offset[0] + 688128;
                activeUnit.y = offset[1] - 1687552;
            }
        } else if (activeUnit.x > 1159168) {
            activeUnit.x = 1159168;
        }
    } else if (isKeyHeld(262160)) {
        moved = true;
        activeUnit.moveBy(-halfUnit, 0);
        if (busyFlag && gameMode == 1) {
            int[] offset = new int[2];
            offset[0] = activeUnit.x - 688128;
            offset[1] = activeUnit.y + 1687552;
            int distance = vectorLength(offset);
            if (distance > 245760) {
                scaleVector(offset, (int) (65970697666560L / distance >> 14));
                activeUnit.x = offset[0] + 688128;
                activeUnit.y = offset[1] - 1687552;
            }
        } else if (activeUnit.x < 200704) {
            activeUnit.x = 200704;
        }
    } else if (isKeyHeld(131076)) {
        moved = true;
        activeUnit.moveBy(0, halfUnit);
        // In this direction the clamp uses busyFlag alone, whatever gameMode is.
        if (busyFlag) {
            if (activeUnit.y > -1703936) {
                activeUnit.y = -1703936;
                return moved;
            }
        }
        else if (activeUnit.y > -184320) {
            activeUnit.y = -184320;
            return moved;
        }
    } else if (isKeyHeld(1048832)) {
        moved = true;
        activeUnit.moveBy(0, -halfUnit);
        if (busyFlag && gameMode == 1) {
            if (gameMode == 1) {
                int[] offset = new int[2];
                offset[0] = activeUnit.x - 688128;
                offset[1] = activeUnit.y + 1687552;
                int distance = vectorLength(offset);
                if (distance > 245760) {
                    scaleVector(offset, (int) (65970697666560L / distance >> 14));
                    activeUnit.x = offset[0] + 688128;
                    activeUnit.y = offset[1] - 1687552;
                }
            }
        } else if (activeUnit.y < -2142208) {
            activeUnit.y = -2142208;
        }
    }
    return moved;
}

/**
 * Only cursor row 0 reacts. Both flags flip together: midi stops when menuToggled turns false, and
 * otherwise the player stops and track 0 is requested. The label of row 3 then follows introShown.
 */
private static void toggleMenuView() {
    switch (cursor) {
        case 0:
            introShown = !introShown;
            menuToggled = !menuToggled;
            if (!menuToggled) {
                stopSound();
            } else {
                closePlayer();
                playIfEnabled(0);
            }
            setItemText(buttons[3], getResourceString(introShown ? 5636098 : 5636099));
            break;
        default:
            break;
    }
}

/**
 * The two arguments select the sides, so each must be 0 or 1 to stay inside channelVolume and
 * cursorSprites. Slot values are 254 for side from and 65024 (254 << 8) for side to. Mode 1 uses
 * frames 1 and 3 in place of 3 and 11.
 */
private static void initChannels(int from, int to) {
    isReady = false;
    bannerHidden = true;
    bannerFlags[0] = true;
    bannerFlags[1] = true;

    channelVolume[(from << 2) + 0] = 254;
    channelVolume[(to << 2) + 0] = 65024;

    channelVolume[(from << 2) + 1] = 254;
    channelVolume[(to << 2) + 1] = 65024;

    cursorSprites[from].frame = 3;

    cursorSprites[to].frame = 11;

    if (gameMode == 1) {
        cursorSprites[from].frame = 1;
        cursorSprites[to].frame = 3;
    }

    cursorSprites[0].animated = false;
    cursorSprites[1].animated = false;

    cursorSprites[0].show();
    cursorSprites[1].show();

}

/**
 * Rebuilds all 50 button nodes with style -1 before the arrow, bubble and coin items are
 * allocated, so items from an earlier call are replaced.
 */
private static void initButtons() {
    int i = 0;
    while (i < 50) {
        itemPool[i] = new ButtonNode();
        itemPool[i].style = -1;
        i++;
    }

    if (arrows == null) {
        arrows = new ButtonNode[2];
    }

    if (arrows == null) {
        arrows = new ButtonNode[2];
    }

    i = 0;

    while (i < 2) {
        arrows[i] = allocItem("");
        arrows[i].configure(39, 0, 0, -99, -99, -99, 1, 1, true);
        i++;
    }

    for (i = 0; i < 2; i++) {
        bubbles[i] = allocItem("");
        bubbles[i].configure(39, 0, 151, -99, -99, 0, 8, 2, false);

        coinSprites[i] = allocItem("");
        coinSprites[i].configure(39, coinSprites[i].x, 151, -99, -99, 0, 8, 2, coinSprites[i].visible);
    }

    coinSprites[2] = allocItem("");
    coinSprites[2].configure(39, 64, 151, -99, -99, 0, 8, 2, coinSprites[0].visible);

}

/**
 * Picks an x spread and a y spread bounded by what is left of 15, so the two together stay under
 * 15. It mirrors x around 42, shifts both by 14 bits and writes them into out. Example: x 5, y
 * value 3 and side 1 give (47 << 14, -106 << 14).
 */
private static void randomizePoints(int[] out) {
    int x = randomInt(15);
    int y = -randomInt(15 - x);
    int side = randomInt(2);
    setVectorXY(out, ((side < 1 ? -x : x) + 41 + 1) << 14, (y - 103) << 14);
}

/**
 * Loads only when the array is null, so a filled array comes back unchanged. The resource is read
 * as consecutive 4-byte ints, and any trailing bytes beyond a multiple of 4 are ignored. It is
 * released right after the copy.
 */
private static int[] loadIntArray(int[] array, int resource) {
    if (array == null) {
        requestResource(resource);
        updateResources(-1);
        byte[] buffer = getResourceBytes(resource);
        array = new int[(buffer.length >> 2)];
        int index = 0;
        for (int i = 0; i < array.length; i++) {
            array[i] = readIntBE(buffer, index);
            index += 4;
        }
        releaseResource(resource);
        updateResources(-1);
    }
    return array;
}

private static void loadTables() {
	// The array is created fresh on every call, so all five music tables are reloaded each time.
	// keyTable and colorRamp below load only once.
	tutorialMessages = new int[5][];
	tutorialMessages[0] = loadIntArray(tutorialMessages[0], 119);
	tutorialMessages[1] = loadIntArray(tutorialMessages[1], 120);
	tutorialMessages[2] = loadIntArray(tutorialMessages[2], 121);
	tutorialMessages[3] = loadIntArray(tutorialMessages[3], 122);
	tutorialMessages[4] = loadIntArray(tutorialMessages[4], 123);
	
	layoutMode = 49216;
	
	keyTable = loadIntArray(keyTable, 106);
	
	if (layerData == null) {
		// Holds one byte per keyTable entry. handleScroll adds these bytes to a label id.
		layerData = new byte[keyTable.length];
	}
	
	if (colorRamp == null) {
		// Reads 8 rows of 4 ints, so resource 105 must hold at least 128 bytes.
		requestResource(105);
		updateResources(-1);
		byte[] buffer = getResourceBytes(105);
		colorRamp = new int[8][4];
		int index = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 4; j++) {
				colorRamp[i][j] = readIntBE(buffer, index);
				index += 4;
			}
		}
		releaseResource(105);
		updateResources(-1);
	}
}

/**
 * Starts the panel only when the intro is enabled, the panel is idle and the playing track is not
 * 0. The panel begins at y 160. Setting hudIndex to 1 hands control to updateIntro.
 */
private void showIntroPanel() {
    if (introShown && hudIndex == 0) {
        if (getActiveSound() != 0) {
            aboutNode.configure(-99, 0, 160, 128, 26, -99, -99, -99, false);
            aboutNode.show();

            hudItems[0] = allocItem(getResourceString(5636101));
            hudItems[0].configure(39, aboutNode.x + 3, aboutNode.y + 3, 0, -99, 0, 8, 2, false);
            hudItems[0].show();

            hudItems[1] = allocItem(getResourceString(5636102));
            hudItems[1].configure(39, aboutNode.x + 3, aboutNode.y + 14, 0, -99, 0, 8, 2, false);
            hudItems[1].show();

            hudIndex = 1;
        }
    }
}

/**
 * Runs the panel states: 1 rises 2 pixels per frame until y is at most 134, 2 waits 4000 ms on the
 * timer, and 3 sinks until y passes 160. Example: from 160 the rise takes 13 frames and the fall
 * 14, ending at 162, after which hideIntroPanel returns the state to 0.
 */
private void updateIntro() {
    if (introShown) {
        switch (hudIndex) {
            case 1:
                hudItems[0].y -= 2;
                hudItems[1].y -= 2;
                aboutNode.y -= 2;

                if (aboutNode.y <= 134) {
                    setTimer(4000L);
                    hudIndex = 2;
                }
                return;
            case 2:
                if (timerExpired()) {
                    hudIndex = 3;
                }
                return;
            case 3:
                hudItems[0].y += 2;
                hudItems[1].y += 2;
                aboutNode.y += 2;
            
                if (aboutNode.y > 160) {
                    hideIntroPanel();
                }
            	return;
            default:
                return; 
       }
   }
   return;
}

private void hideIntroPanel() {
    // The guard makes a second call do nothing, so items are not freed twice.
    if (hudIndex != 0) {
        hudIndex = 0;
        hudItems[0].hide();
        hudItems[1].hide();
        aboutNode.hide();

        freeItem(hudItems[0]);
        freeItem(hudItems[1]);
        clearTimer();
    }
}

/**
 * cursor is the visible row, kept within 0..5, and columnOffset is the absolute row, kept within
 * 0..handKind-1. Example: cursor 5 and offset 7 with handKind 10 become 6 and 8, the labels
 * shift down and cursor drops back to 5. At offset 9, the raised value equals handKind, so
 * nothing shifts and both fall back.
 */
private void handleScroll() {
    lastCursorPos = columnOffset;
    ButtonNode marker;
    if (isKeyHeld(1573184)) {
        cursor++;
        columnOffset++;
        if (columnOffset != lastCursorPos && cursor > 5 && columnOffset >= 6 && columnOffset < handKind) {
            shiftLabelsDown(5505099 + layerData[columnOffset]);
            setDialogFlag(true);
        }

        if (cursor >= 6) {
            cursor--;
        }
        if (columnOffset >= handKind) {
            columnOffset--;
        }
        if (columnOffset >= 6) {
            if (!labelView.isVisible()) {
                labelView.show();
            }
        }
        if (columnOffset >= handKind - 1) {
            if (titleItem.isVisible()) {
                titleItem.hide();
            }
        }
        marker = menuCursor;
    } else {
        // Returns without setting dialogDone when neither scroll mask is held.
        if (!isKeyHeld(393236)) {
            return;
        }
        cursor--;
        columnOffset--;
        if (columnOffset != lastCursorPos && cursor < 0 && columnOffset >= 0) {
            shiftLabelsUp(5505099 + layerData[columnOffset]);
            setDialogFlag(true);
        }

        if (cursor < 0) {
            cursor++;
        }
        if (columnOffset < 0) {
            columnOffset++;
        }

        if (columnOffset <= 0) {
            if (labelView.isVisible()) {
                labelView.hide();
            }
        }

        if (columnOffset < handKind - 6) {
            if (!titleItem.isVisible()) {
                titleItem.show();
            }
        }

        marker = menuCursor;
    }
    // Here the marker is placed 6 pixels left of the row's centre, without the half-width offset
    // that initMenu uses.
    marker.x = buttons[cursor].x - 4 - 2;
    menuCursor.y = buttons[cursor].y + 1; 
    dialogDone = true;
}

/**
 * Drives the menu carousel once per frame. The layout branch runs on the first frame or when
 * keepMenu is set. The three rows around the cursor are always shown, and bufferLimit eases the
 * rows back to rest in steps of 4. bufferLength then plays the selection animation.
 */
private void renderMenu() {
    if (menuVisible || keepMenu) {
        if (menuVisible) {
            playIfEnabled(0);
        }
        setScreen(6);
        cursor = menuChoice;
        buttons[0].hide();
        // Example: with h 10 and five rows, bufferMark is 102. The cursor row goes at 102 and the
        // next at 114. The placement then wraps to 66, 78 and 90, so the remaining rows stack
        // above. hudWidth and hudHeight record the smallest and largest y.
        bufferMark = 89 + ((36 - (ItemData.sprites[35].data[2] & 0xff)) >> 1);
        int i = bufferMark;
        int lastWidth = 0;
        int k = 0;
        int j = cursor;
        while (k < bonusMessageId) {
            if (j >= bonusMessageId) {
                j = 0;
            }
            buttons[j].y = i;
            buttons[j].visible = true;
            if (k == (bonusMessageId >> 1) - 1) {
                i = bufferMark - (bonusMessageId >> 1) * 12;
                if ((bonusMessageId & 1) != 0) {
                    i -= 12;
                }
            } else {
                i += 12;
            }
            int width = measureMaxWidth(itemTexts[buttons[k].slot]);
            if (hudOffset < width) {
                hudOffset = width;
            }
            if (width > lastWidth) {
                lastWidth = width;
            }
            if (buttons[j].y < hudWidth) {
                hudWidth = buttons[j].y;
            }
            if (buttons[j].y > hudHeight) {
                hudHeight = buttons[j].y;
            }
            k++;
            j++;
        }
        // bonus keeps this base x; the wobble below offsets selectSprite from it.
        selectSprite.x = 64 - (lastWidth >> 1) - 7;
        selectSprite.y = 107;
        bonus = selectSprite.x;
    }
    cacheItem.visible = true;
    cacheItem.show();
    buttons[(cursor + 1 + buttonTotal) % buttonTotal].show();
    buttons[cursor].show();
    buttons[((cursor - 1) + buttonTotal) % buttonTotal].show();
    // First-frame setup: resets the animation, sets the 89-to-125 window and puts labelView and
    // titleItem just outside its top and bottom edges.
    if (menuVisible) {
        bufferLength = 0;
        ButtonNode.resetAll(0);
        layout[0] = 0;
        layout[1] = 89;
        layout[2] = 128;
        layout[3] = 36;
        menuVisible = false;
        bufferCursor = 0;
        selectSprite.show();

        labelView.setPosition(64, layout[1] - 2);
        labelView.show();

        titleItem.setPosition(64, (layout[1] + layout[3]) + 0);
        titleItem.show();
        setLabels(-1, 5636113);
    } else {
        pendingClear = true;
    }
    int step = 0;
    boolean confirmPressed = false;
    // Keeps only bits pressed this frame and not held on the last one, so holding the key confirms
    // once.
    if ((keyState & ~lastKeys & 0x208020) != 0) {
        confirmPressed = true;
    }
    // When idle and not confirming, the rows two away are hidden and moveSelection may start a new
    // offset. A nonzero bufferLimit is eased toward zero by 4 each frame, so it lands on zero only
    // when it is a multiple of 4.
    if (bufferLimit == 0 && bufferLength < 2 && !confirmPressed) {
        panelSprite.dirty = true;
        buttons[((cursor + 2) + buttonTotal) % buttonTotal].hide();
        buttons[((cursor - 2) + buttonTotal) % buttonTotal].hide();
        moveSelection(true, false);
    } else if (bufferLimit < 0 && bufferLength < 2) {
        step = 4;
    } else if (bufferLimit > 0 && bufferLength < 2) {
        step = -4;
    }
    bufferLimit += step;
    // Once settled and redrawFrames has run out, rows beyond either end wrap to the opposite end, which
    // keeps the carousel cyclic.
    if (step == 0 && redrawFrames <= 0) {
        for (int k = 0; k < bonusMessageId; k++) {
            if (buttons[k].y > hudHeight) {
                buttons[k].y = hudWidth;
            } else if (buttons[k].y < hudWidth) {
                buttons[k].y = hudHeight;
            }
        }
    } else {
        if (redrawFrames > 0) {
            redrawFrames--;
        }
        bufferLength = 1;
        panelSprite.dirty = true;
        int row = 0;
        while (row < bonusMessageId) {
            buttons[row].y += step;
            buttons[row].dirty = true;
            row++;
        }
        setDialogFlag(true);
    }
    if (bufferLimit == 0 && bufferLength == 1) {
        bufferLength = 0;
    }
    // An idle confirm starts the marker slide (3) except on rows in difficultyRows. A row already
    // pushed right of 64 goes straight to the slide-off (4).
    if (bufferLength == 0) {
        if ((keyState & ~lastKeys & 0x208020) != 0) {
            if (!containsValue(cursor, difficultyRows)) {
                bufferLength = 3;
            }
        } else if (buttons[cursor].x > 64) {
            bufferLength = 4;
        }
    }
    if (bufferLength == 0 || bufferLength == 1) {
        bufferCursor += 6;
    } else if (bufferLength == 2) {
        bufferCursor += 12;
        if (bufferCursor >= 184 && bufferCursor <= 200) {
            bufferLength = 3;
            bufferCursor = selectSprite.x;
        }
        selectSprite.dirty = true;
    } else if (bufferLength == 3) {
        selectSprite.x += 12;
        // Snaps to the row's left text edge so the 12-pixel steps cannot overshoot, then plays
        // midi 5 once as the state moves on.
        if (selectSprite.x >= buttons[cursor].x - (measureMaxWidth(itemTexts[buttons[cursor].slot]) >> 1)) {
            selectSprite.x = buttons[cursor].x - (measureMaxWidth(itemTexts[buttons[cursor].slot]) >> 1);
            bufferLength = 4;
            playSound(5);
        }
        buttons[(cursor + 1 + buttonTotal) % buttonTotal].dirty = true;
        buttons[cursor].dirty = true;
        buttons[((cursor - 1) + buttonTotal) % buttonTotal].dirty = true;
        setDialogFlag(true);
    } else if (bufferLength == 4) {
        buttons[cursor].x += 16;
        // Example: a row at x 64 moves 16 per frame and passes 64 + 128 after 9 frames, at 208.
        if (buttons[cursor].x - 64 > 128) {
            bufferLength = 5;
        }
        buttons[(cursor + 1 + buttonTotal) % buttonTotal].dirty = true;
        buttons[cursor].dirty = true;
        buttons[((cursor - 1) + buttonTotal) % buttonTotal].dirty = true;
        menuCursor.x += 16;
        setDialogFlag(true);
    }
    if (bufferLength <= 2) {
        // bufferCursor wraps at 256. The wobble is the cosine result times 5, shifted down 14
        // bits, so a result of 16384 moves the marker 5 pixels.
        if (bufferCursor > 256) {
            bufferCursor -= 256;
        }
        int wave = cosine(bufferCursor) * 5 >> 14;
        selectSprite.x = bonus + wave;
    }
    if (stateStack[stackTop] == 37) {
        int i = 0;
        while (i < bonusMessageId) {
            if (containsValue(i, difficultyRows)) {
                // Clips to the window between labelView and titleItem so lock icons of rows
                // scrolled outside it are cut off.
                canvasGraphics.setClip(0, labelView.y + 1, 128, (titleItem.y - labelView.y) - 1);
                drawLockIcon(canvasGraphics, 127, buttons[i].y - 4, 24);
            }
            i++;
        }
    }
}

/**
 * gameMode is copied from gammaLevel. Modes 0 and 1 reload objects 124, with mode 1 also setting
 * flags, and mode 2 reloads 125. Any other mode reloads nothing here.
 */
private void startLevel() {
    finishedMask = 0;
    gameMode = gammaLevel;
    clipMode = 4;
    if (gameMode == 0) {
        initChannelsCount();
        resetObjects(124);
    } else if (gameMode == 1) {
        initChannelsCount();
        resetObjects(124);
        setupFlags();
    } else if (gameMode == 2) {
        initChannelsCount();
        resetObjects(125);
    }
    scatterSprites();
    hasPlayerTurn = false;
    positionLocked = false;
    prepareState();
    if (menuChoice == 2) {
        // Decrements the row's column 5 but never below zero; a negative value is reset to 0.
        if (bannerGrid[saveSlot][5] > 0) {
            bannerGrid[saveSlot][5]--;
        } else {
            bannerGrid[saveSlot][5] = 0;
        }
    }
    if (gameMode == 2) {
        bannerHidden = true;
        isReady = false;
        fadeState = 1;

        // With fadeState 1 both sides get 1 << 1 = 2 in slot 1 and cursor frame 1.
        channelVolume[(activeIndex << 2) + 1] = 1 << fadeState;
        channelVolume[((1 - activeIndex) << 2) + 1] = 1 << fadeState;

        cursorSprites[0].frame = fadeState;
        cursorSprites[1].frame = fadeState;
        addMessage(5373982, 0);
    } else {
        fadeState = 0;
    }
    drawPanels();
    bonusAwarded = true;
    setDialogFlag(true);
    if (menuChoice == 1) {
        addMessage(4718592 + angleTable[selectedPair[1]], 1); 
    }
}

    /*
     * Drives the menus, dialogs, text screens and level loading of a small pool game on a 128 by 160
     * pixel canvas. Nearly all state is held in static fields that every method here reads and writes,
     * so the order of calls matters. Screen-setup methods such as initScrollText, initOptionMenu and
     * initPlayerSelect fill the shared label arrays, and per-frame methods such as scrollTextStep,
     * handleOptionInput, slideSelection and loadLevelStep then update those same labels and counters.
     * Key input reaches these methods only through keyState and lastKeys, and leaveState depends on
     * the state stack held by the instance.
     */
    /*
     * Most fields are static, so the instance methods and the static ones all act on the same shared
     * game state.
     */

    /** Splits the scroll text at '|' or 0x7f into lines and places the first visible ones. */
    private static void initScrollText() {
        // The split lines are cached after the first call, so later calls only rebuild and place
        // the visible labels.
        if (scrollLines == null) {
            String s;
            scrollLineCount = countLines(s = wrapText(scrollText, 96));
            scrollLines = new String[scrollLineCount];
            int start = 0;
            int lineIndex = 0;
            for (int line = 0; line < scrollLineCount; line++) {
                // Both '|' and 0x7f end a line, and the nearer one wins.
                int barIndex = s.indexOf(124, start);
                int breakIndex = s.indexOf(127, start);
                int end;
                // With both separators present, min picks the nearer one; with one missing, max
                // picks the one found; with neither, the line runs to the end. For "AB|C" the
                // first line is "AB" and the next search starts at 3, giving "C".
                if ((end = barIndex != -1 && breakIndex != -1 ? Math.min(barIndex, breakIndex) : Math.max(barIndex, breakIndex))
                        == -1) {
                    end = s.length();
                }
                scrollLines[line] = s.substring(start, end);
                start = end + 1;
            }
        }
        // At most nine labels exist at once; scrollTextStep recycles them for the remaining lines.
        visibleScrollLines = Math.min(scrollLineCount, 9);
        nextScrollLine = 0;
        int y = 116;
        for (int line = 0; line < visibleScrollLines; line++) {
            // When this loop ends, nextScrollLine points at the first line not yet shown, which
            // scrollTextStep continues from.
            buttons[line] = allocItem(scrollLines[nextScrollLine]);
            // The lines move every frame, so they are drawn on the screen, not kept in the buffer.
            buttons[line].configure(39, 64, y, -99, -99, 1, 8, 1, true);
            buttons[line].cached = false;
            buttons[line].show();
            y += 10;
            nextScrollLine++;
        }
    }

    /** Moves the scroll text up one step and returns how many lines are still shown. */
    private static int scrollTextStep() {
        int step;
        // This works out to about frameTime / 48 pixels: frameTime 100 gives 34100 >> 14 = 2. The
        // minimum of 1 keeps the text moving on fast frames.
        if ((step = (int) ((frameTime << 14) * 341L >> 14) >> 14) <= 0) {
            step = 1;
        }
        // Tests held keys, not new presses, so the text moves three extra pixels every frame the
        // key stays down.
        if ((keyState & 0x100100) != 0) {
            step += 3;
        }
        int remaining = GameCanvas2.visibleScrollLines;
        for (int line = 0; line < GameCanvas2.visibleScrollLines; line++) {
            buttons[line].y -= step;
            // A label that passes y 34 is either refilled with the next line and moved down 90
            // pixels (nine labels at 10 pixels each), or, once the text has run out, released and
            // no longer counted.
            if (buttons[line].y < 34) {
                if (nextScrollLine < scrollLineCount) {
                    setItemText(buttons[line], scrollLines[nextScrollLine++]);
                    buttons[line].y += 90;
                } else {
                    freeItem(buttons[line]);
                    remaining--;
                }
            }
        }
        // Reaches 0 once every label has passed the top after the last line, which tells the
        // caller the text is done.
        return remaining;
    }

    /**
     * Makes fadeAlpha swing between 0 and 16384, flipping direction at each end. The step grows
     * with alpha: 491 at 0 and 1965 at 16384, so the fade speeds up toward the top.
     */
    private static void animateFade() {
        int delta = (int) (fadeAlpha * 1474L >> 14) + 491;
        boolean rising;
        if (cameraFollows) {
            fadeAlpha += delta;
            if (fadeAlpha <= 16384) {
                return;
            }
            fadeAlpha = 16384;
            rising = false;
        } else {
            fadeAlpha -= delta;
            if (fadeAlpha >= 0) {
                return;
            }
            fadeAlpha = 0;
            rising = true;
        }
        cameraFollows = rising;
    }

    /** Draws a small ring at the ball, its colour easing between two pulse colours. */
    static void drawBallMarker(Graphics graphics, int index) {
        // Once the current colour reaches its target, the target switches to the other pulse
        // colour, so the ring keeps pulsing back and forth.
        if (targetColor == colorTo) {
            targetColor = targetColor == colorStart ? backColor : colorStart;
        } else {
            int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            int[] current = {(colorTo & 0xff0000) >> 16, (colorTo & 0xff00) >> 8, colorTo & 0xff};
            // Each RGB channel moves half its remaining gap plus one and never overshoots. From 0
            // toward 100 a channel goes 51, 76, 89, 95, 98, 100.
            for (int channel = 0; channel < 3; channel++) {
                int[] values;
                int slot;
                int value;
                if (current[channel] < target[channel]) {
                    values = current;
                    slot = channel;
                    value = values[slot] + ((target[channel] - current[channel] >> 1) + 1);
                } else {
                    if (current[channel] <= target[channel]) {
                        continue;
                    }
                    values = current;
                    slot = channel;
                    value = values[slot] - ((current[channel] - target[channel] >> 1) + 1);
                }
                values[slot] = value;
            }
            colorTo = current[0] << 16 | current[1] << 8 | current[2];
        }
        graphics.setColor(colorTo);
        // The clip is reset to the full screen so the ring is never cut off by a clip left over
        // from earlier drawing.
        graphics.setClip(0, 0, 128, 160);
        // Draws a 4 by 4 circle centred on the ball node's position.
        graphics.drawArc(balls[index].view.x - 2, balls[index].view.y - 2 - 0, 4, 4, 0, 360);
    }

    private static void initPlayerSelect() {
        int x;
        // The versus layout starts the selector at 0, and the single-player layout starts it at
        // 46.
        if (unitTarget[1] != -1) {
            layoutMode = 1;
            activeIndex = 0;
            x = 0;
        } else {
            layoutMode = 0;
            activeIndex = 0;
            x = 46;
        }
        offsetX = x;
        offsetY = 0;
        arrows[0].configure(39, 47, 108, -99, -99, -99, -99, 2, false);
        arrows[0].invalidate();
        // Right-aligns the second name: its x is 126 minus the text width, minus a 5-pixel margin
        // and a 40-pixel inset.
        arrows[1].configure(39, 126 - measureWidth(optionTexts[1]) - 5 - 40, 108, -99, -99, -99, -99, 2, false);
        arrows[1].invalidate();
        String leftTitle = getResourceString(5636140);
        buttons[0] = allocItem(leftTitle);
        buttons[0].configure(39, 47, 50, -99, -99, -99, -99, 2, false);
        buttons[0].invalidate();
        String rightTitle = getResourceString(unitTarget[1] == -1 ? 5636141 : 5636142);
        buttons[1] = allocItem(rightTitle);
        buttons[1].configure(39, 126 - measureWidth(rightTitle) - 5 - 40, 50, -99, -99, -99, -99, 2, false);
        buttons[1].invalidate();
        backButton.setFrame(0, 0);
        backButton.invalidate();
        int first = selectedPair[0];
        // The two chosen teams are placed at x -40 and x 168 with opposite flip flags, so they face
        // each other.
        iconItems[first].configure(-99, -40, 97, -99, 0, -99, -99, 2, false);
        iconItems[first].setFacing(false, (byte) 1);
        iconItems[first].invalidate();
        int second = selectedPair[1];
        iconItems[second].configure(-99, 168, 97, -99, 0, -99, -99, 2, false);
        iconItems[second].setFacing(true, (byte) 1);
        iconItems[second].invalidate();
    }

    private static void createPanel() {
        panelSprite = new ButtonNode();
        // layout below is filled by hand alongside the sprite's placement.
        panelSprite.configure(82, 0, 0, -99, -99, -99, 7, 2, true);
        layout[0] = 0;
        layout[1] = 89;
        layout[2] = 128;
        layout[3] = 36;
        panelSprite.invalidate();
    }

    private static void createCursor() {
        selectSprite = new ButtonNode();
        selectSprite.configure(24, 20, 107, -99, -99, 0, 6, 2, false);
    }

    /** Lays out the two or three choices of the current dialog and puts the cursor on the default one. */
    private static void initOptionMenu() {
        // The default is two options with the cursor on the second. The dialog checks below can
        // move the cursor to the first one.
        buttonTotal = 2;
        cursor = 1;
        // Dialog 5505049 always starts on the first option. Dialogs 5505051 and 5505055 start
        // there only in the listed menu choices, game types or clip mode.
        if (dialogMessage != 5505051 && dialogMessage != 5505055) {
            if (dialogMessage == 5505049) {
                cursor = 0;
            }
        } else if (menuChoice == 1 || menuChoice == 10 || menuChoice == 4 || menuChoice == 2 || appMode == 4 || appMode == 5 || clipMode == 3) {
            cursor = 0;
        }
        int lowerTextId;
        int upperTextId;
        if (dialogMessage == 5505069) {
            lowerTextId = 5636122;
            upperTextId = 5636123;
        } else if (dialogMessage == 5505071) {
            lowerTextId = 5636124;
            upperTextId = 5636125;
        } else {
            lowerTextId = 5636115;
            upperTextId = 5636114;
        }
        int extraOffset = 0;
        // These four dialogs get a third option at the bottom, and the other two move up by
        // extraOffset = 14. With menuBox.y 40 and height 60, the options land at y 60, 71 and
        // 85; without a third option, they land at 74 and 85.
        if (dialogMessage == 5505057 || dialogMessage == 5505058 || dialogMessage == 5505069 || dialogMessage == 5505070) {
            buttonTotal = 3;
            setItemText(coinSprites[2], getResourceString(5505072));
            coinSprites[2].configure(39, 64, menuBox.y + menuBox.slot - 9 - 3 - 3, -99, -99, 1, 8, 2, true);
            coinSprites[2].invalidate();
            extraOffset = 14;
        }
        setItemText(coinSprites[1], getResourceString(lowerTextId));
        coinSprites[1].configure(39, 64, menuBox.y + menuBox.slot - 9 - 3 - extraOffset - 3 + 0, -99, -99, 1, 8, 2, true);
        coinSprites[1].invalidate();
        setItemText(coinSprites[0], getResourceString(upperTextId));
        coinSprites[0].configure(39, 64, menuBox.y + menuBox.slot - 18 - 3 - extraOffset - 2 - 3 + 0, -99, -99, 1, 8, 2, true);
        coinSprites[0].invalidate();
        // The cursor sits one pixel below the y of the option it marks.
        menuCursor.y = coinSprites[cursor].y + 1;
        menuCursor.visible = true;
        menuCursor.invalidate();
    }

    private static void handleOptionInput() {
        int step = 0;
        // Only new presses count. The 0x180140 keys move down and the 0x60014 keys move up, and
        // down wins if both are pressed in the same frame.
        if ((keyState & ~lastKeys & 0x180140) != 0) {
            step = 1;
        } else if ((keyState & ~lastKeys & 0x60014) != 0) {
            step = -1;
        }
        if (step != 0) {
            // The cursor is erased at its old place, and both the old and new options are marked
            // dirty so they repaint without it.
            menuCursor.erase(canvasGraphics, 0, 0);
            coinSprites[cursor].dirty = true;
            // Adding optionCount keeps the sum non-negative, so the cursor wraps: from 0 with step
            // -1 and three options it goes to 2.
            cursor = (cursor + step + buttonTotal) % buttonTotal;
            menuCursor.y = coinSprites[cursor].y + 1;
            menuCursor.dirty = true;
            coinSprites[cursor].dirty = true;
        }
    }

    /**
     * Expects all 16 ball slots to be filled, since each entry is used without a null check.
     */
    private static void resetBalls() {
        if (balls != null) {
            for (int i = 0; i < 16; i++) {
                balls[i].lap = 0;
                setVectorXY(balls[i].startPoint, 0, 0);
                setVectorXY(balls[i].endPoint, 0, 0);
                balls[i].speed = 0;
                balls[i].velocity[0] = 0;
                balls[i].velocity[1] = 0;
            }
        }
    }

    private void prepareShot() {
        flightPaused = false;
        ballSprite.view.invalidate();
        ballSprite.view.visible = false;
        setLabels(-1, 5636117);
        focusNode.view.slot = 0;
        activeUnit.active = false;
        activeUnit.path = null;
        activeUnit.visible = false;
        activeUnit.velocity[0] = 0;
        activeUnit.velocity[1] = 0;
        activeUnit.view.setAnimation(2);
        activeUnit.view.setFrame(2, -1);
        activeUnit.view.invalidate();
        activeUnit.state = 3;
        // Outside replays, bonusAwarded starts the shot at once and returns before the default unit
        // speeds are set.
        if (bonusAwarded && !hasPlayerTurn) {
            focusNode.view.reset();
            busyFlag = true;
            setShotActive(true);
            return;
        }
        // The unit gets these default top speed and braking values only while rollPaused is not
        // set.
        if (!rollPaused) {
            activeUnit.topSpeed = 671744;
            activeUnit.braking = -1687552;
        }
    }

    /**
     * Each non-null message line i is put in buttons[i] at y 103 + 14 * i, replacing whatever
     * label was in that slot.
     */
    private static void showMessageLines() {
        for (int i = 0; i < labelTexts.length; i++) {
            if (labelTexts[i] != null) {
                buttons[i] = allocItem(labelTexts[i]);
                buttons[i].configure(39, 64, 103 + i * 14, -99, -99, 1, -99, -99, true);
                buttons[i].invalidate();
            }
        }
    }

    private static void showEvent() {
        // An eventIndex of -1 shows no sprite, but the timer and message lines are still set.
        if (eventIndex != -1) {
            bannerSprite = bonusSprites[eventIndex];
            bannerSprite.setAnimation(eventFrame);
            bannerSprite.marked = bannerLocked;
            bannerSprite.invalidate();
        }
        eventTimer = 1500;
        showMessageLines();
        switch (eventIndex) {
            case 0:
                triggerEffect(10);
                break;
            default:
                break;
        }
    }

    private static void checkEndState() {
        panCamera(0, 0);
        aboutNode.invalidate();
        focusNode.view.visible = true;
        bonusVisible = true;
        isWaiting = true;
        // Messages are added only in clip mode 56, when the game is not over and tutorialKeys is 1.
        // The style is 2 while the alert sprite is active and 1 otherwise.
        if (clipMode == 56 && !isGameOver) {
            if (tutorialIndex == 1) {
                if (tutorialKeys == 1) {
                    addMessage(5373963, aboutNode.isVisible() ? 2 : 1);
                    return;
                }
            } else if (tutorialIndex == 2 && tutorialKeys == 1) {
                addMessage(5373968, aboutNode.isVisible() ? 2 : 1);
            }
        }
    }

    private void beginShot() {
        setLabels(-1, 5636117);
        introPaused = false;
        isStarted = true;
        focusNode.view.slot = 9;
        // Speed rises 92 per level from a base of 49152; cameraAngle 10 gives 50072.
        eventCursor = cameraAngle * 92 + 49152;
        Sprite.resetAll();
        attackCounter = 0;
        playSoundIfEnabled(activeUnit.soundId, false);
        // Replays keep the running timer and elapsed time instead of starting them again.
        if (!hasPlayerTurn) {
            resetTimer();
            messageDurations = 0;
        }
    }

    private static void showLoading() {
        unloadLevel();
        clearSprites();
        focusNode.view.reset();
        setTimer(10000L);
        helpSprite.invalidate();
        helpSprite.setAnimation(2);
    }

    /** Runs one step of level loading and draws the progress bar once the level data is being read. */
    private static void loadLevelStep() {
        // Loading is split into small steps so the caller can redraw between them. The bar below
        // is drawn on every call once the level data is being read.
        switch (loadStep) {
            case 0:
                loadProgress += updateResources(500);
                if (loadProgress == -1) {
                    loadStep++;
                }
                break;
            case 1:
                initLevelData();
                loadStep++;
                break;
            case 2:
                prepareLevel(loadMode);
                loadStep++;
                break;
            case 3:
                {
                    int chunk;
                    // A chunk result of -1 ends the stream. Item loading then starts with layer 3,
                    // item 0.
                    if ((chunk = updateResources(500)) == -1) {
                        loadProgress += finishLoading();
                        loadLayer = 3;
                        loadItem = 0;
                        loadStep++;
                        break;
                    }
                    loadProgress += chunk;
                    break;
                }
            case 4:
                // A cancelled load does nothing here. The check after each item ends the loading
                // early without marking the level loaded.
                if (!isEnabled(loadMode)) {
                    switch (loadLayer) {
                        case 3:
                            for (int r = isValidIndex(loadLayer, loadMode, loadItem) ? 0 : -1; r != -1; r = loadObject(frameGrid[loadLayer][loadMode][loadItem], r));
                            break;
                        case 4:
                            // Layer 4 entries are sound clip ids, and they are loaded only when
                            // the item exists.
                            if (isValidIndex(loadLayer, loadMode, loadItem)) {
                                loadSoundClip(frameGrid[loadLayer][loadMode][loadItem]);
                            }
                            break;
                        default:
                            playSequenceStep(loadLayer, loadMode, loadItem);
                            break;
                    }
                    loadItem++;
                    loadProgress++;
                    // When the next item of a layer is missing, loading moves on to the next
                    // layer. Reaching layer 5 completes the level.
                    if (!isValidIndex(loadLayer, loadMode, loadItem)) {
                        loadLayer++;
                        loadingPhase += loadItem - 1;
                        loadItem = 0;
                    }
                    if (isEnabled(loadMode)) {
                        loadStep++;
                        break;
                    }
                    if (loadLayer == 5) {
                        loadStep++;
                        levelUnlocked[loadMode] = true;
                    }
                }
                break;
            default:
                break;
        }
        if (loadStep >= 3) {
            // loadTotal must not be zero. With progress 50 of 200, the bar is 68 * 50 / 200 = 17
            // pixels wide inside the 70-pixel frame.
            int barWidth = 68 * loadProgress / lastTileIndex;
            canvasGraphics.setClip(0, 0, 128, 160);
            canvasGraphics.setColor(16724787);
            canvasGraphics.drawRect(29, 116, 70, 10);
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(30, 117, barWidth, 9);
        }
    }

    private static void updatePaletteMarks() {
        // Each palette's stats take 24 bytes in buffer, so palette n's value is read starting at n
        // * 24.
        int offset = selectedPalette * 24;
        int stat = readShortLE(buffer, offset);
        buttons[5].state = 0;
        buttons[3].marked = false;
        buttons[4].marked = false;
        // Cursor 0 and 1 mark labels 3 and 4, and cursor 2 sets label 5's state; all three are
        // then marked dirty.
        if (cursor == 0) {
            buttons[3].marked = true;
        } else if (cursor == 1) {
            buttons[4].marked = true;
        } else if (cursor == 2) {
            buttons[5].state = 1;
        }
        buttons[5].dirty = true;
        buttons[4].dirty = true;
        buttons[3].dirty = true;
        buttons[5].value = stat;
        // palettes whose bit is not set in the unlock mask are shown as locked
        buttons[5].marked = (1 << selectedPalette & unlockedPalettes) == 0;
    }

    private static void showItemHint() {
        // Hints are shown for the active player in game type 2, and for player 0 in every mode.
        if (appMode == 2 && bannerFlags[activeIndex] || activeIndex == 0 && bannerFlags[0]) {
            // The flag is cleared before the switch, so an item state with no hint also uses up
            // the pending hint.
            bannerFlags[activeIndex] = false;
            int messageId;
            int style;
            switch (barViews[activeIndex].state) {
                case 1:
                    messageId = 5374019;
                    style = 0;
                    break;
                case 3:
                    messageId = gameMode == 1 ? 5374018 : 5374021;
                    style = 0;
                    break;
                case 11:
                    messageId = 5374020;
                    style = 0;
                    break;
                default:
                    return;
            }
            addMessage(messageId, style);
        }
    }

    private static void initKeyMasks() {
        // The last four masks repeat the first four, so both halves of the table map the same
        // keys.
        keyMasks[0] = 2;
        keyMasks[1] = 512;
        keyMasks[2] = 128;
        keyMasks[3] = 8;
        keyMasks[4] = 2;
        keyMasks[5] = 512;
        keyMasks[6] = 128;
        keyMasks[7] = 8;
    }

    private void confirmMenu() {
        switch (textPageType) {
            // Mode 0 starts a game on level 1 with the first player's team and a raceLength of 60.
            case 0:
                selectTeam(selectedPair[0]);
                prepareShot();
                raceLength = 60;
                loadMode = 1;
                replaceState(2);
                return;
            case 1:
                // Mode 1 goes to state 68 with a message when a save exists, and to state 52 when
                // none does.
                if (isSaveAvailable()) {
                    addMessage(5374025, 0);
                    replaceState(68);
                    return;
                }
                replaceState(52);
                return;
            default:
                leaveState();
                return;
        }
    }

    private void openTextScreen() {
        switch (textPageType) {
            case 0:
                scrollTitle = " ";
                scrollText = wrapText(getResourceString(5373952), 5000);
                bannerGrid[saveSlot][7] = 1;
                showProfile(saveSlot);
                return;
            case 1:
                scrollTitle = " ";
                scrollText = wrapText(getResourceString(5373953), 5000);
                resetProgress();
                playSoundIfEnabled(4, true);
                return;
            case 2:
                {
                    scrollTitle = " ";
                    setMusic(71);
                    updateResources(-1);
                    // Replaces "%s" in the text with the application's MIDlet-Version property.
                    scrollText = replaceFirst(getResourceString(4653056), "%s", ((MIDlet) StageThree.app).getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    /** Returns one "%t" marker for each one found in the text from its last '|' on. */
    private static String tabMarkers(String s) {
        // A null text gives an empty result.
        if (s == null) {
            return "";
        }
        String marker = new StringBuffer().append('%').append('t').toString();
        String result = "";
        int length = s.length();
        // Only markers from the last '|' onward count. With no '|', the start is -1 and
        // String.indexOf searches the whole text, so "a|%tb%t" gives "%t%t".
        int from = s.lastIndexOf(124, length);
        int index;
        while ((index = s.indexOf(marker, from)) != -1 && index <= length) {
            result = new StringBuffer().append(result).append(marker).toString();
            // The search resumes one character past each match, so every marker is counted once.
            from = index + 1;
        }
        return result;
    }

    private static void setSpriteFlags(boolean visible, boolean includeFirst, boolean dirty, boolean reset) {
        // When includeFirst is false, ball slot 0 keeps its flags and only slots 1 to 15 change.
        for (int i = includeFirst ? 0 : 1; i < 16; i++) {
            balls[i].view.visible = visible;
            balls[i].view.dirty = dirty;
            if (reset) {
                balls[i].view.reset();
            }
        }
    }

    private static void playIfEnabled(int sound) {
        // Sound plays only if it is enabled and the sound level is not zero.
        if (hadSave && soundLevel() != 0) {
            playSoundIfEnabled(sound, true);
        }
    }

    /** Slides the player selector toward the active player's side. */
    private static void slideSelection() {
        int x = GameCanvas2.offsetX;
        int offset = GameCanvas2.slideOffset;
        // While frames remain, x moves 3 pixels toward 46 for player 0 or toward 0 for player 1,
        // and the offset moves 3 toward 0.
        if (accuracy > 0) {
            int next;
            if (activeIndex == 0) {
                x += x >= 46 ? -3 : 3;
                next = offset + (offset >= 0 ? -3 : 3);
            } else {
                x += x <= 0 ? 3 : -3;
                next = offset + (offset <= 0 ? 3 : -3);
            }
            offset = next;
            accuracy--;
        } else if (accuracy == 0) {
            accuracy--;
            offset = 0;
            x = activeIndex == 0 ? 46 : 0;
        }
        GameCanvas2.offsetX = x;
        GameCanvas2.slideOffset = offset;
    }

    /** Hides the sprite that belongs to the state on top of the state stack. */
    private void leaveState() {
        ButtonNode target;
        // Each listed state hides its own sprite. State 55 also shows the message lines again, and
        // state 60 rebuilds the two title labels.
        switch (stateStack[stackTop - 1]) {
            case 7:
                target = GameCanvas2.helpSprite;
                break;
            case 55:
                bannerSprite.visible = false;
                showMessageLines();
                return;
            case 57:
                target = sprite28;
                break;
            case 60:
                {
                    arrows[0].visible = false;
                    arrows[1].visible = false;
                    backButton.visible = false;
                    String leftTitle = getResourceString(5636140);
                    buttons[0] = allocItem(leftTitle);
                    // The titles are placed at the stored titleLeft and titleRight positions
                    // rather than the widths measured in initPlayerSelect.
                    buttons[0].configure(39, titleLeft, 50, -99, -99, -99, -99, 2, false);
                    buttons[0].invalidate();
                    String rightTitle = getResourceString(unitTarget[1] == -1 ? 5636141 : 5636142);
                    buttons[1] = allocItem(rightTitle);
                    buttons[1].configure(39, titleRight, 50, -99, -99, -99, -99, 2, false);
                    buttons[1].invalidate();
                    return;
                }
            case 61:
                target = GameCanvas2.helpSprite;
                break;
            case 63:
                target = bonusSprite;
                break;
            case 72:
                target = bannerBack;
                break;
            default:
                return;
        }
        target.visible = false;
    }

    /*
     * Runs a full-screen game canvas whose own thread drives a frame loop. Each pass times the gap
     * since the last pass, may count down a shared millisecond budget, and requests a repaint. The
     * paint callback turns that repaint into one update of the state on top of a small stack. States
     * are entered, updated and left through runState with phases 0, 1 and 2, and the stack helpers
     * keep that order. Paint draws into a 128x160 off-screen image, copies it to the screen, then
     * overlays text and icons chosen by the top state. Visibility callbacks clear key input, stop
     * music and shift the deadline so hidden time is not counted.
     */

    // State phases: 0 enters a state, 1 updates and draws it, 2 leaves it.
    private void popState() {
        // The top state gets its leave phase before its slot is cleared, and the state beneath is
        // not re-entered, so it simply resumes receiving phase 1 updates.
        runState(this.stateStack[this.stackTop], 2, false);
        this.stateStack[this.stackTop--] = -1;
    }

    /**
     * Unwinds pushed states from the top down, each getting phase 2, then leaves the root and
     * enters id as the new root; e.g. stack [0,5,7] with top 2 leaves 7, 5 and 0, enters id, and
     * ends with stackTop 0.
     */
    private void setRootState(int id) {
        while (this.stackTop > 0) {
            runState(this.stateStack[this.stackTop], 2, false);
            this.stateStack[this.stackTop--] = -1;
        }
        runState(this.stateStack[0], 2, false);
        this.stateStack[0] = id;
        runState(id, 0, false);
    }

    private void pushState(int id) {
        // The state below is not left, so it stays on the stack and is updated again once this one
        // is popped.
        this.stateStack[++this.stackTop] = id;
        runState(id, 0, false);
    }

    private void replaceState(int id) {
        // Unlike pushState, the old top is left first and the depth stays the same.
        runState(this.stateStack[this.stackTop], 2, false);
        this.stateStack[this.stackTop] = id;
        runState(id, 0, false);
    }

    private void setSlot(int n) {
        // Stores n at index blinkTimer of instanceBuffer, then forwards n to handleKey with 0 as
        // the second argument.
        this.instanceBuffer[this.blinkTimer] = n;
        this.handleKey(n, 0);
    }

    public GameCanvas2() {
        GameCanvas2.random = new Random();
        running = true;
        this.setFullScreenMode(true);
        // The thread starts at once, but run sleeps in 50 ms steps until showScreen has created
        // canvasGraphics.
        new Thread(this).start();
    }

    public final void showScreen() {
        if (StageThree.hidden) {
            Display.getDisplay(StageThree.midlet).setCurrent(this);
        }
        // Only the first call builds the off-screen buffer and tables and enters root state 0;
        // later calls only show the canvas and repaint.
        if (GameCanvas2.backgroundImage == null) {
            GameCanvas2.backgroundImage = Image.createImage(128, 160);
            GameCanvas2.canvasGraphics = GameCanvas2.backgroundImage.getGraphics();
            GameCanvas2.initResources();
            this.stateStack[this.stackTop = 0] = 0;
            runState(0, 0, false);
        }
        StageThree.hidden = false;
        // Setting hudFrozen lets the next showNotify restore input and timing.
        this.hudFrozen = true;
        this.repaint();
    }

    public final void run() {
        // Computed once, before the loop starts.
        GameCanvas2.defaultFlag = GameCanvas2.getJukeboxState(GameCanvas2.buildIndex);
        while (this.hudEnabled && running && StageThree.midlet != null) {
            if (GameCanvas2.canvasGraphics == null) {
                try {
                    Thread.sleep(50L);
                }
                catch (Exception e) {
                }
                continue;
            }
            this.hudEndTime = System.currentTimeMillis();
            // a long gap between frames means the app was suspended
            if (this.hudEndTime - this.hudStartTime > 2000L) {
                this.hideNotify();
                this.showNotify();
            }
            this.hudStartTime = this.hudEndTime;
            // While a paint is in progress the loop spins without counting time or requesting
            // another repaint.
            if (this.painting) continue;
            if (!StageThree.hidden) {
                // The countdown runs only while the top state is one of these ids and the active
                // side is a player (unitTarget -1).
                if ((this.stateStack[this.stackTop] == 18 || this.stateStack[this.stackTop] == 19 || this.stateStack[this.stackTop] == 21 || this.stateStack[this.stackTop] == 9 || this.stateStack[this.stackTop] == 8 || this.stateStack[this.stackTop] == 17) && GameCanvas2.unitTarget[GameCanvas2.activeIndex] == -1) {
                    if (GameCanvas2.startTime == 0L || GameCanvas2.startTime > System.currentTimeMillis()) {
                        GameCanvas2.startTime = System.currentTimeMillis();
                    }
                    int n;
                    // Elapsed time since the last tick is clamped: a negative gap or one over 300
                    // ms counts as 100 ms, so after a 2000 ms stall only 100 ms is deducted.
                    if ((n = (int)(System.currentTimeMillis() - GameCanvas2.startTime)) < 0 || n > 300) {
                        n = 100;
                    }
                    // On the first tick updateJukebox runs once; the one-millisecond decrement
                    // makes baseX differ from timeLimit, so this branch never repeats.
                    if (GameCanvas2.baseX == GameCanvas2.timeLimit) {
                        GameCanvas2.updateJukebox(GameCanvas2.buildIndex);
                        --GameCanvas2.baseX;
                    }
                    GameCanvas2.baseX -= n;
                    // Reaching zero clamps the budget and ends the loop through hudEnabled.
                    if (GameCanvas2.baseX <= 0) {
                        GameCanvas2.baseX = 0;
                        this.hudEnabled = false;
                    }
                    GameCanvas2.startTime = System.currentTimeMillis();
                }
                this.repaint();
                // serviceRepaints blocks until paint returns, so each pass of the loop yields at
                // most one state update.
                this.serviceRepaints();
            } else if (GameCanvas2.getActiveSound() != -1) {
                GameCanvas2.stopSound();
                GameCanvas2.stopSound();
            }
            Thread.yield();
        }
        // Reached once the budget runs out or the midlet is gone; the buffer is dropped and the
        // app is destroyed.
        GameCanvas2.releaseAssets(true);
        GameCanvas2.backgroundImage = null;
        GameCanvas2.canvasGraphics = null;
        System.gc();
        StageThree.onExit(GameCanvas2.versionUrl);
        if (StageThree.midlet != null) {
            StageThree.midlet.destroyApp(true);
        }
    }

    public final void paint(Graphics g) {
        // Returns at once on re-entry or while hidden, so no state update happens in those cases.
        if (this.painting || StageThree.hidden) {
            return;
        }
        // After a resume, sprites are marked dirty so they redraw over the restored buffer.
        if (StageThree.resumed) {
            if (this.stateStack[this.stackTop] == 26 || this.stateStack[this.stackTop] == 28 || GameCanvas2.subMenu == 6) {
                GameCanvas2.aboutNode.dirty = true;
                for (int i = 0; i < 8; ++i) {
                    GameCanvas2.buttons[i].dirty = true;
                }
                GameCanvas2.menuCursor.dirty = true;
                if (this.stateStack[this.stackTop] == 28) {
                    for (int i = 0; i < GameCanvas2.buttonTotal; ++i) {
                        GameCanvas2.coinSprites[i].dirty = true;
                    }
                    // For these two pulse values the cursor moves to the second coin sprite,
                    // placed one pixel below it.
                    if (GameCanvas2.dialogMessage == 5505056 || GameCanvas2.dialogMessage == 5505053) {
                        GameCanvas2.cursor = 1;
                        GameCanvas2.menuCursor.y = GameCanvas2.coinSprites[GameCanvas2.cursor].y + 1;
                    }
                }
            }
            if (this.stateStack[this.stackTop] == 1) {
                GameCanvas2.menuCursor.dirty = true;
                // State 1 is left and entered again, not merely redrawn.
                this.replaceState(1);
            }
            StageThree.resumed = false;
        }
        // Set before the update so the run loop spins and any nested paint call returns until this
        // frame is finished.
        this.painting = true;
        this.waitFrame();
        GameCanvas2.updateKeyState(true);
        // Key state is sampled first, so the top state's update phase sees this frame's input.
        runState(this.stateStack[this.stackTop], 1, true);
        try {
            ButtonNode.setTarget(null, true);
            ButtonNode.setTarget(GameCanvas2.canvasGraphics, true);
        }
        catch (Exception e) {}
        if (GameCanvas2.bannerLocked) {
            // A locked banner limits the copy to a 75x157 area shifted by offsetX and offsetY.
            g.setClip(4 + GameCanvas2.offsetX, 3 + GameCanvas2.offsetY, 75, 157);
        }
        if (GameCanvas2.fullRepaint || GameCanvas2.clearBackground) {
            // This later setClip replaces the banner clip, so a full or clearing repaint always
            // covers the whole 128x160 screen.
            g.setClip(0, 0, 128, 160);
        }
        if (!GameCanvas2.fullRepaint) {
            // clearBackground lasts a single frame unless fullRepaint stays set.
            GameCanvas2.clearBackground = false;
        }
        // Anchor 20 is Graphics.TOP plus Graphics.LEFT.
        g.drawImage(GameCanvas2.backgroundImage, GameCanvas2.drawX, GameCanvas2.drawY, 20);
        try {
            ButtonNode.setTarget(null, false);
            ButtonNode.setTarget(g, false);
        }
        catch (Exception e) {}
        GameCanvas2.dialogDone = false;
        if (this.stateStack[this.stackTop] == 2) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(0, 0, 8));
            try {
                // Anchor 17 is TOP plus HCENTER, centring the text at x 64 near the bottom edge.
                g.drawString(GameCanvas2.getResourceString(5439488), 64, 136, 17);
            }
            catch (Exception e) {}
        }
        if (this.stateStack[this.stackTop] == 38 && GameCanvas2.subMenu == 6) {
            g.setClip(0, 0, 128, 160);
            for (int i = 0; i < GameCanvas2.buttonTotal; ++i) {
                // A lock icon is drawn beside each row whose index appears in difficultyLevels.
                if (GameCanvas2.containsValue(i, GameCanvas2.difficultyLevels)) {
                    GameCanvas2.drawLockIcon(g, 114, GameCanvas2.buttons[i].y - 3, 1);
                }
            }
        }
        if (this.stateStack[this.stackTop] == 26) {
            g.setClip(0, 0, 128, 160);
            for (int i = 0; i < GameCanvas2.buttonTotal; ++i) {
                if (GameCanvas2.containsValue(i, GameCanvas2.defaultDifficulty)) {
                    GameCanvas2.drawLockIcon(g, 127, GameCanvas2.buttons[i].y - 3, 24);
                }
            }
        }
        if (this.stateStack[this.stackTop] == 65 || this.stateStack[this.stackTop] == 40 || this.stateStack[this.stackTop] == 60 || this.stateStack[this.stackTop] == 4 || this.stateStack[this.stackTop] == 8 || this.stateStack[this.stackTop] == 58 || this.stateStack[this.stackTop] == 43 || this.stateStack[this.stackTop] == 44 || this.stateStack[this.stackTop] == 9 || this.stateStack[this.stackTop] == 55 || this.stateStack[this.stackTop] >= 16 && this.stateStack[this.stackTop] <= 22) {
            // Shows whole seconds left; a budget of 90000 ms prints " 90".
            GameCanvas2.drawStyledText(g, " " + (GameCanvas2.baseX / 1000), 0, 2, 0);
        }
        if (GameCanvas2.isStarted) {
            GameCanvas2.drawLabels(g);
            GameCanvas2.isStarted = false;
        }
        this.painting = false;
        // A release deferred by keyReleased is applied only after this frame has been painted, by
        // clearing all key state; XOR with itself zeroes keyState.
        if (GameCanvas2.deferredRelease != 0) {
            GameCanvas2.eventReadIndex = GameCanvas2.eventWriteIndex;
            GameCanvas2.lastKeys = 0;
            GameCanvas2.keyHoldTime = 0;
            GameCanvas2.keyState ^= GameCanvas2.keyState;
            GameCanvas2.deferredRelease = 0;
        }
    }

    // Waits until at least 50 ms have passed since the previous frame.
    private void waitFrame() {
        // Busy-waits with yields; frameDelta keeps the measured gap, which can exceed 50 ms, and
        // confirmedExit ends the wait early.
        ++tickCount;
        lastFrameMillis = clockMillis;
        while (true) {
            clockMillis = System.currentTimeMillis();
            frameTime = (int)(clockMillis - lastFrameMillis);
            if (frameTime >= 50 || confirmedExit) break;
            Thread.yield();
        }
    }

    public final void hideNotify() {
        StageThree.resumed = false;
        StageThree.hidden = true;
        // Restoring from these screens forces a full-screen, background-clearing repaint.
        if (hadSave || bufferLength == 4 || bufferLength == 3) {
            fullRepaint = true;
            clearBackground = true;
        }
        autoPlay = true;
        GameCanvas2.stopSound();
        GameCanvas2.stopSound();
        GameCanvas2.eventReadIndex = GameCanvas2.eventWriteIndex;
        GameCanvas2.lastKeys = 0;
        GameCanvas2.keyHoldTime = 0;
        // Held keys are dropped so no key seems stuck after the app returns.
        GameCanvas2.keyState ^= GameCanvas2.keyState;
        this.hudFrozen = true;
    }

    public final void showNotify() {
        // Acts only after hideNotify or showScreen has set hudFrozen.
        if (this.hudFrozen) {
            if (GameCanvas2.autoPlay) {
                GameCanvas2.dialogDone = true;
                GameCanvas2.autoPlay = false;
            }
            StageThree.resumed = true;
            StageThree.hidden = false;
            if (this.stateStack[this.stackTop] != 66 && this.stateStack[this.stackTop] != 75) {
                // Every state except 66 and 75 gets a delay value of 2 on resume.
                GameCanvas2.redrawFrames = 2;
            }
            GameCanvas2.eventReadIndex = GameCanvas2.eventWriteIndex;
            GameCanvas2.lastKeys = 0;
            GameCanvas2.keyHoldTime = 0;
            GameCanvas2.keyState ^= GameCanvas2.keyState;
            // shift the deadline by the time spent hidden
            if (GameCanvas2.deadline != 0L) {
                // Example: deadline 13000, last frame at 4000 and now 7000 gives 16000, pushing
                // the deadline out by the 3000 ms since the last frame.
                GameCanvas2.deadline = GameCanvas2.deadline - GameCanvas2.clockMillis + System.currentTimeMillis();
            }
        }
    }

    protected final void keyPressed(int keyCode) {
        enqueueEvent(keyToMask(keyCode), 1);
        // Records the current frame's clock so that keyReleased can detect a press and a release
        // within the same frame.
        GameCanvas2.lastFrameTime = GameCanvas2.clockMillis;
    }

    // A key released in the same frame it was pressed is kept until the frame is painted.
    protected final void keyReleased(int keyCode) {
        // A normal release is queued at once and clears any deferred one.
        if (GameCanvas2.lastFrameTime != GameCanvas2.clockMillis) {
            GameCanvas2.deferredRelease = 0;
            enqueueEvent(keyToMask(keyCode), 0);
        } else {
            GameCanvas2.deferredRelease = keyCode;
        }
    }

    static void stopCurrentSound() {
        GameCanvas2.stopSound();
    }

    static int getCurrentSound() {
        return GameCanvas2.currentSound;
    }

    static int setCurrentSound(int sound) {
        GameCanvas2.currentSound = sound;
        return sound;
    }

    static Player getPlayer() {
        return GameCanvas2.player;
    }

    static void preparePlayer(int sound) {
        // The argument sound is not used; the call only realizes the MIDI player.
        GameCanvas2.prepareSound();
    }

    /*
     * Keeps the game's shared state in static fields and drives one match through a small state
     * machine. onStateEvent receives a state code from subStateStack[subStateIndex] and an event: 0 enters
     * the state, 1 updates it (the flag marks that the current step is finished), 2 leaves it. Most
     * transitions send 2 to the old state, store the new code, then send 0 to the new one. stepPath
     * walks the pathEntries in the range held in pathRanges[1], using pathOffset as the cursor, with -1
     * meaning the walk is over. initComponent builds or reconfigures UI nodes from 9-byte records in
     * buffer, and releaseAssets drops them again.
     */
    /*
     * Nearly all state is static and shared by every static helper; only subStateStack and subStateIndex
     * belong to an instance, so onStateEvent is the one instance-bound step.
     */

  // Moves the active unit along the current path entry until it leaves the field bounds.
  private static void stepPath() {

    // i is the first pathEntries index of the path range. A value of 0 means no range, and the walk
    // ends at once.
    final int i;
    if ((i = pathRanges[1][0]) != 0) {
      final Object[] array;
      Sprite b;

      // In mode 2 the walk stops once the index passes the end, on an empty slot, or on a sprite
      // whose type is not fadeState. For example, start 5 with pathOffset 2 is index 7, and an end
      // of 6 makes pathOffset -1 before entry 7 is read.
      if (gameMode == 2) {
        final int j = i + pathOffset;
        if (j > pathRanges[1][1]) {
        	pathOffset = -1;
        	return;
        }
        b = (Sprite) (array = pathEntries[j])[0];
        if ((b == null) || (b.type != fadeState) || (pathOffset == -1)) {
          return;
        }
      } else {
        final int j;
        // Other modes check the bound the same way, so an index past pathRanges[1][1] never reads
        // an entry.
        if ((j = i + pathOffset) > pathRanges[1][1]) {
          pathOffset = -1;
          return;
        }
        b = (Sprite) (array = pathEntries[j])[0];
      }

      int[] pos;
      // The entry direction is copied before it is normalized, so the stored vector keeps its
      // length. The negative scale makes the unit step against that direction.
      normalizeVector(pos = copyVector((int[]) array[2]));
      scaleVector(pos, -147456);

      // The unit starts on the entry's sprite and moves one scaled step per loop pass.
      activeUnit.setPosition(b.x, b.y);
      while (pos != null) {
        if (pathOffset == -1) {
          return;
        }
        activeUnit.x += pos[0];
        activeUnit.y += pos[1];

        // posY is compared negated, so field coordinates grow downward as negative y. Leaving the
        // box advances pathOffset and starts on the next entry by recursion; setting pos to null
        // ends this loop when control returns.
        if (-activeUnit.y <= 184320 ||
            -activeUnit.y >= 2142208 ||
            activeUnit.x <= 200704 ||
            activeUnit.x >= 1159168) {
          ++pathOffset;
          pos = null;
          stepPath();
        }
        // The loop stops at the first spot where the unit may lie: Sprite.isInside is false once it
        // is within the limits, clear of the cushions and jaws and on no ball.
        if (!Sprite.isInside(activeUnit)) {
          break;
        }
      }
      return;
    } else {
    	pathOffset = -1;
      return;
    }
  }

  /**
   * state is the state code, event is 0 to enter, 1 to update or 2 to leave, and
   * finished marks the update as final. A state with no case ignores all events.
   */
  private void onStateEvent(int state, int event,
                            boolean finished) {
    switch (state) {

      case 0:
        if (event == 1) {
          if (!finished) {
            return;
          }

          // On the final update, state 0 goes to state 1 only when intro play and a player turn
          // are both set; otherwise it goes to -1, which has no case here.
          if (isClaimed && hasPlayerTurn) {
            onStateEvent(subStateStack[this.subStateIndex], 2, false);
            subStateStack[this.subStateIndex] = 1;
            onStateEvent(subStateStack[this.subStateIndex], 0, false);
            return;
          } else {
            onStateEvent(subStateStack[this.subStateIndex], 2, false);
            subStateStack[this.subStateIndex] = -1;
            onStateEvent(subStateStack[this.subStateIndex], 0, false);
            return;
          }
        }

        else if (event == 0) {
          if (!isClaimed) {
            setVectorXY(cameraPos, 0, 16384);
            // With lo = field 3 * 100 >> 14 and hi = field 4 * 100 >> 14 of the table record, the
            // angle is 16384 * (randomInt(hi - lo) + lo) / 100. For field values 8192 and 16384, lo
            // is 50 and hi is 100; a random part of 25 gives 75 * 16384 / 100 = 12288.
            cameraAngle =
                16384 *
                (randomInt( ( (paramTable[ (selectedPair[activeIndex] * 14) +
                                            4] * 100) >> 14) -
                             ( (paramTable[ (selectedPair[activeIndex] * 14) + 3] *
                                100) >> 14)) +
                 ( (paramTable[ (selectedPair[activeIndex] * 14) + 3] *
                    100) >> 14)) / 100;
          }

          else if (!hasPlayerTurn) {
            if (gameMode == 1) {
              final int[] point;
              // Mode 1 places the unit at a point from randomizePoints; other modes take it from
              // fields 9 and 10 of the table record.
              randomizePoints(point = makeVector(0, 0));
              activeUnit.setPosition(point[0], point[1]);
            }

            else {
              activeUnit.x = paramTable[ (selectedPair[activeIndex] * 14) +
                  9];
              activeUnit.y = paramTable[ (selectedPair[activeIndex] * 14) +
                  10];
            }

            // Points the camera along the vector from the unit to the fixed position (679936,
            // -622592).
            int[] direction = makeVector(679936 - activeUnit.x,
                                           -622592 - activeUnit.y);
            setVectorXY(cameraPos, direction[0], direction[1]);
            cameraAngle =
                randomizeDamage(paramTable[ (selectedPair[activeIndex] * 14) +
                                1]);
          }

          else if (hasPlayerTurn && positionLocked && gameMode == 1 &&
                     bossDefeated) {

            final int[] point;
            randomizePoints(point = makeVector(0, 0));
            activeUnit.setPosition(point[0], point[1]);
          }
          // Every path through event 0 ends here, so each entry to state 0 recomputes reach and
          // resets modeCode, the path cursor and the end request.
          computeReachable();
          modeCode = 0;
          dirtyFlag = false;
          pathOffset = 0;
          gamePlaying = false;
          return;
        }
        return;

      case 1:
        if (event == 1) {
          runTurn(2);

          if (finished) {
            if (gameMode != 1 && positionLocked) {

              // Outside mode 1, and while dirty, the turn ends once any limit is hit. The limits
              // are 2 coins, a best score of 8192, 60 path entries or a candidateCount of 8.
              if ( (coinCount >= 2) || (bestScore >= 8192) || (pathSize >= 60) ||
                  (candidateCount >= 8)) {
                // A path that ended (or a score cap) moves to state 5. The check needs pathOffset to
                // be nonzero, so a walk that was never started goes through stepPath first.
                if ((pathOffset == -1 || bestScore >= 8192) && pathOffset != 0) {
                  confirmedExit = false;
                  subStateStack[this.subStateIndex] = 5;
                  onStateEvent(subStateStack[this.subStateIndex], 0, false);
                  return;
                }
                stepPath();

                // stepPath may have set pathOffset to -1; only a live walk advances to the next
                // entry and runs another phase.
                if (pathOffset != -1) {

                  ++pathOffset;
                  runPhase(1, false);
                  return;
                }
              }

            } else if ( (coinCount > 9) || (bestScore >= 8192) || (pathSize >= 60) ||
                       (candidateCount >= 8)) {
              confirmedExit = false;
              subStateStack[this.subStateIndex] = 5;
              onStateEvent(subStateStack[this.subStateIndex], 0, false);
              return;
            }
          }
          return;
        } else if (event == 0) {
          confirmedExit = true;
          flashTicks = 0;

          // modeCode selects where the two flags come from. Mode 1 takes fullscreenFlag from field
          // 12 and forces hasSpecial on, mode 2 forces fullscreenFlag on and takes hasSpecial
          // from field 13, and any other mode reads both fields.
          if (modeCode == 1) {
            fullscreenFlag = (paramTable[ (selectedPair[activeIndex] * 14) +
                                          12] != 0);
            hasSpecial = true;
          } else if (modeCode == 2) {
            fullscreenFlag = true;
            hasSpecial = (paramTable[ (selectedPair[activeIndex] * 14) +
                                       13] != 0);
          }

          else {
            fullscreenFlag = (paramTable[ (selectedPair[activeIndex] * 14) +
                                          12] != 0);
            hasSpecial = (paramTable[ (selectedPair[activeIndex] * 14) +
                                       13] != 0);
          }

          candidateCount = 0;
          // Per-turn counters restart. New path entries will be numbered from pathRanges[0][1] + 1.
          pathSize = pathRanges[0][1] + 1;
          coinCount = 0;
          accum = 0;
          counter = -1;
          bestScore = 0;

          for (int i = 1; i < 5; ++i) {
            pathRanges[i][0] = 0;
            pathRanges[i][1] = 0;
          }
          // The pool is reset before iteration restarts at spriteHead, so currentUnit never
          // points at a stale chain.
          Sprite.resetPool();
          currentUnit = Sprite.spriteHead;
          return;
        }
        return;

      case 3:
        if (event == 1) {
          runPhase(1, false);

          if (finished) {
            subStateStack[this.subStateIndex] = 5;
            onStateEvent(subStateStack[this.subStateIndex], 0, false);
            return;
          }
          return;
        } else if (event == 0) {
          flashTicks = 1;
          candidateCount = 0;
          pathSize = pathRanges[0][1] + 1;
          // Marks where this state's path entries begin, so the code after the loop can tell
          // whether any were added.
          pathRanges[1][0] = pathSize;
          Sprite.resetPool();
          currentUnit = Sprite.spriteHead;

          if (positionLocked) {
            // With dirty set, the unit is reset to a fixed start point before path entries are
            // built from its position.
            activeUnit.x = 671744;
            activeUnit.y = -1687552;
          }

          for (; currentUnit != null;
               currentUnit = currentUnit.next) {
            if (!currentUnit.removed) {
              int i = currentUnit.type;

              // Only live sprites whose type bit is set in mask slot 0 get a path entry.
              if ((channelVolume[ (activeIndex << 2) + 0] & 1 << i) != 0) {

                int[] pos;
                // The entry point lies on the line from the unit to the sprite. Scaling the
                // normalized direction by -73728 places it that far from the sprite, back toward
                // the unit.
                normalizeVector(pos = makeVector(currentUnit.x -
                    activeUnit.x,
                    currentUnit.y -
                    activeUnit.y));

                scaleVector(pos, -73728);
                pos[0] = currentUnit.x + pos[0];
                pos[1] = currentUnit.y + pos[1];

                final int[] boundary = new int[] {
                    16384, 0, 3276, 16384};
                addPathEntry(currentUnit, pos, null, boundary, null);
              }

            }

          }

          // If pathSize never moved past the recorded start, the range is cleared to 0/0 so
          // stepPath treats it as empty; otherwise the end becomes the last index added.
          if (pathRanges[1][0] == pathSize) {
            pathRanges[1][0] = 0;
            pathRanges[1][1] = 0;
          } else {
            pathRanges[1][1] = pathSize - 1;
          }
          bestScore = 0;

          return;

        }
        return;

      case 5:
        if (event == 1) {
          // counter becomes the chosen target; a negative value means no target was found.
          targetIndex = counter;

          if (finished) {
            // With no target during flashTicks 1, state 1 is tried again with modeCode raised by
            // one. State 0 entry sets modeCode to 0, so there are at most three retries (0, 1 and
            // 2) before this branch stops matching.
            if (targetIndex < 0 && modeCode < 3 && flashTicks == 1) {
              if (gameMode == 2) {
                computeAttackRange(fadeState);
                dirtyFlag = (fadeState != 9);
              }
              ++modeCode;
              onStateEvent(subStateStack[this.subStateIndex], 2,
                           false);
              subStateStack[this.subStateIndex] = 1;
              onStateEvent(subStateStack[this.subStateIndex], 0, false);
              return;
            }

            if (targetIndex < 0 && flashTicks != 1) {
              // The relocation runs only once per match in mode 1, because bossDefeated is set
              // before state 1 is re-entered.
              if (gameMode == 1 && !bossDefeated && hasPlayerTurn &&
                  positionLocked && gameMode == 1) {
                bossDefeated = true;
                final int[] point;

                randomizePoints(point = makeVector(0, 0));
                activeUnit.setPosition(point[0], point[1]);

                computeReachable();
                onStateEvent(subStateStack[this.subStateIndex],
                             2, false);
                subStateStack[this.subStateIndex] = 1;
                onStateEvent(subStateStack[this.subStateIndex], 0, false);
                return;
              }

              // This move into state 3 sends no leave event to the current state.
              dirtyFlag = false;
              subStateStack[this.subStateIndex] = 3;
              onStateEvent(subStateStack[this.subStateIndex], 0, false);
              return;
            }

            // With no target and retry allowed, the match ends in state -1 with gamePlaying set;
            // otherwise state 6 follows.
            if (ambientOn && targetIndex < 0) {
              gamePlaying = true;
              onStateEvent(subStateStack[this.subStateIndex],
                           2, false);
              subStateStack[this.subStateIndex] = -1;
              onStateEvent(subStateStack[this.subStateIndex], 0, false);
              return;
            }
            subStateStack[this.subStateIndex] = 6;
            onStateEvent(subStateStack[this.subStateIndex], 0, false);
            return;
          }
          return;
        }
        return;

      case 6:
        if (event == 1) {
          if (finished) {
            onStateEvent(subStateStack[this.subStateIndex],
                         2, false);
            subStateStack[this.subStateIndex] = -1;
            onStateEvent(subStateStack[this.subStateIndex], 0, false);
            return;
          }
          return;
        } else if (event == 0) {
          if (targetIndex < 0) {

            Sprite sprite = Sprite.spriteHead;

            while (true) {
              currentUnit = sprite;

              if (currentUnit == null) {
                break;
              }
              if (!currentUnit.removed) {
                int i = currentUnit.type;

                // Mode 2 reads mask slot 1 and other modes read slot 0. The camera turns toward
                // the first live sprite that matches.
                if (gameMode == 2
                    ? (channelVolume[ (activeIndex << 2) + 1] & 1 << i) != 0
                    : (channelVolume[ (activeIndex << 2) + 0] & 1 << i) != 0) {
                  final int[] direction = makeVector(currentUnit.x -
                                                       activeUnit.x,
                                                       currentUnit.y -
                                                       activeUnit.y);
                  setVectorXY(cameraPos, direction[0], direction[1]);
                  break;
                }
              }
              sprite = currentUnit.next;
            }

            // The angle is fixed only when no target exists; with a target, prepareUnit sets up
            // the unit instead.
            cameraAngle = 12288;
            return;
          }
          prepareUnit(targetIndex);
          return;
        }
        return;

      default:
        return;
    }
  }

  /**
   * Each array is emptied element by element and then dropped. Afterwards initComponent ids that
   * index iconItems or bonusSprites need those arrays reassigned first.
   */
  private static void releaseAssets(boolean full) {
    clearQueue();
    int s = 0;
    if (iconItems != null) {
      s = 0;

      while (s < iconItems.length) {
        iconItems[s] = null;
        ++s;
      }
    }
    iconItems = null;
    if (cursorSprites != null) {
      s = 0;

      while (s < cursorSprites.length) {
        cursorSprites[s] = null;
        ++s;
      }
    }
    cursorSprites = null;
    if (bonusSprites != null) {
      s = 0;

      while (s < bonusSprites.length) {
        bonusSprites[s] = null;
        ++s;
      }
    }
    bonusSprites = null;
    if (balls != null) {
      s = 0;

      while (s < balls.length) {
        balls[s] = null;
        ++s;
      }
    }
    balls = null;
    bannerSprite = null;
    sprite25 = null;
    if (itemPool != null) {
      int i = 0;
      while (i < itemPool.length) {
        itemPool[i] = null;
        ++i;
      }
    }
    itemPool = null;
    // A full release also drops the listed resource ids, cached resources and font images, and
    // detaches the screen's owner before asking for garbage collection.
    if (full) {
      releaseResource(52);
      releaseResource(14);
      releaseResource(20);
      releaseResource(21);
      releaseResource(165);
      updateResources(-1);
      if (resources != null) {
        int i = 0;

        while (i < resources.length) {
          resources[i] = null;
          ++i;
        }
      }

      resources = null;
      if (fontImages != null) {
        int i = 0;

        while (i < fontImages.length) {
          fontImages[i] = null;
          ++i;
        }
      }

      fontImages = null;
      button.owner = null;
      System.gc();
      return;
    }
  }

  private static void drawLockIcon(Graphics graphics, int x,
                                   int y, int anchor) {
    // The icon is loaded on first use. Any exception clears it, so the next call tries to load it
    // again.
    try {
      if (lockIcon == null) {
        lockIcon = Image.createImage("/lock.png");
      }

      // The bits match the MIDP Graphics anchors HCENTER, RIGHT, VCENTER and BOTTOM. They move the
      // point to the top-left corner so the image can be drawn with anchor 0.
      if ((anchor & 0x1) != 0) {
        x -= lockIcon.getWidth() >> 1;
      }
      if ((anchor & 0x8) != 0) {
        x -= lockIcon.getWidth();
      }
      if ((anchor & 0x2) != 0) {
        y -= lockIcon.getHeight() >> 1;
      }
      if ((anchor & 0x20) != 0) {
        y -= lockIcon.getHeight();
      }
      if (lockIcon != null) {
        graphics.drawImage(lockIcon, x, y, 0);
        return;
      }
    } catch (Exception ex) {
      lockIcon = null;
      return;
    }

  }

  /**
   * Linear search; a null array counts as not containing the value.
   */
  private static boolean containsValue(int value, int[] values) {
    if (values == null) {
      return false;
    } else {
      int i = 0;

      while (i < values.length) {
        if (values[i] == value) {
          return true;
        }

        ++i;
      }

      return false;
    }
  }

  /**
   * For buildIndex it returns the current record, for jukeboxSoundId2 the saved index plus one,
   * and 0 for any other id.
   */
  private static byte getJukeboxState(int paramInt) {
    if (paramInt == buildIndex) {
      return (byte) jukebox.JukeboxCanvas.getCredits();
    } else {
      // The jukebox has one language, so the saved language index is always 0.
      return (paramInt == jukeboxSoundId2) ? (byte) 1 :
          (byte) 0;
    }
  }

  private static void updateJukebox(int paramInt) {
    if (paramInt == buildIndex) {
      jukebox.JukeboxCanvas.saveSelectedCredits();
    }
  }

  /**
   * Builds the node for the given id, or reuses it if it already exists, and then reconfigures it.
   * Several ids read a 9-byte record at offset 9 * id: the start int at +0, the length int at +4
   * and the kind byte at +8.
   */
  private static void initComponent(int id) {
    switch (id) {
      case 35:
        loadFonts();

        setCharMetrics( -1, 4, 12, 9);

        break;

      case 58: {
        // 9 * 58 = 522, so length, start and kind come from 526, 522 and 530.
        int length = readIntBE(buffer, 526);
        int start = readIntBE(buffer, 522);
        byte kind = buffer[530];

        if (labelView == null) {
          labelView = new ButtonNode(start, length, -1, 0, false, kind);
        }

        labelView.setState(0);
        labelView.setAlign(6, 2);

        if (titleItem == null) {
          titleItem = new ButtonNode(start, length, -1, 0, false, kind);
        }

        titleItem.setState(1);
        titleItem.setAlign(6, 2);
        upArrow = labelView; downArrow = titleItem;
        break;
      }

      case 41:
        if (menuCursor == null) {
          menuCursor = new ButtonNode();
        }

        menuCursor.configure(41, 0, 0, -99, -99, -99, 5, 2, true);
        break;

      case 16:
        timeBar = new ButtonNode();
        timeBar.type = 16;
        timeBar.setAlign( -1, 1);
        timeBar.visible = true;
        break;

      case 91:
        if (helpSprite == null) {
          helpSprite = new ButtonNode(89, 98);
        }

        helpSprite.setPosition(64, 80);
        helpSprite.setAlign( -1, 1);
        helpSprite.visible = false;
        break;

      case 43:
        if (aboutNode == null) {
          aboutNode = new ButtonNode();
        }

        aboutNode.configure(43, -18, 44, 0, -99, -99, -99, 2, true);
        alertLines = new String[4];
        // The first three alert lines are fitted to widths 54, 50 and 50; the last text is used
        // unfitted.
        alertLines[0] = wrapText(getResourceString(5636136), 54);
        alertLines[1] = wrapText(getResourceString(5636137), 50);
        alertLines[2] = wrapText(getResourceString(5636138), 50);
        alertLines[3] = getResourceString(5636139);
        break;

      case 55:
        if (menuBox == null) {
          menuBox = new ButtonNode();
        }

        menuBox.visible = false;

        menuBox.configure(55, 9, 74, 0, -99, -99, 6, 2, false);
        break;

      case 92:

        selectSprite = new ButtonNode();

        selectSprite.configure(92, 0, 0, -99, -99, -99, 7, 2, false);
        break;

      case 87:

        loadMathTables();

        break;

      case 67: {
        int i = 9 * id;
        int length = readIntBE(buffer, i + 4);
        int start = readIntBE(buffer, i + 0);
        byte kind = buffer[i + 8];

        // Only id 67 reaches here, so j is always 0, which matches the one-slot bonusSprites
        // array.
        int j = id - 67;

        if (bonusSprites[j] == null) {
          bonusSprites[j] = new ButtonNode(start, length, -1, 0, false, kind);
        }

        bonusSprites[j].configure(id, 64, 80, 0, 0, -99, -99, 2,
                                  false);
        break;
      }

      case 59: {
        int length = readIntBE(buffer, 535);
        int start = readIntBE(buffer, 531);
        byte kind = buffer[539];

        if (cursorItem == null) {
          cursorItem = new ButtonNode(start, length, -1, 0, false, kind);
        }

        cursorItem.configure(59, 81, 51, 0, -99, -99, -99, 2, cursorItem.visible);
        break;
      }

      case 24:

        if (focusNode == null) {
          focusNode = new Sprite(512, new ButtonNode());
        }

        focusNode.type = 24;
        focusNode.view.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
        break;

      case 85:

        closePlayer();
        loadSoundResources(true);
        break;

      case 77:

        pageCursor = new ButtonNode();
        pageCursor.type = 77;
        pageCursor.setAlign(2, 1);
        pageCursor.visible = false;
        break;

      case 83:

        exitButton = new ButtonNode();

        exitButton.configure(83, 0, 0, -99, -99, -99, 0, 0, false);
        exitButton.visible = true;
        break;

      case 60:

        if (sprite25 == null) {
          sprite25 = new ButtonNode();
        }

        sprite25.configure(id, 0, 0, 0, 0, 0, 4, 2, true);
        break;

      case 86:

        // Resource 104 is held only while the tile table loads, and pending loads are flushed
        // after both acquire and release.
        requestResource(104);
        updateResources( -1);
        loadParamTable();
        releaseResource(104);
        updateResources( -1);

        break;

      case 27:

        barViews = new ButtonNode[2];

        for (int i = 0; i < 2; i++) {
          barViews[i] = new ButtonNode();
          barViews[i].configure(27, 0, 0, 0, 0, 0, 1, 1, false);
        }
        break;

      case 61:
        cursorSprites = new ButtonNode[2];

        for (int i = 0; i < 2; i++) {
          cursorSprites[i] = new ButtonNode();

          cursorSprites[i].configure(61, 0, 0, 0, -99, -99, 1, 1, true);
        }

        // With offsetX at its initial 46, the two cursors sit at x 2 and 160, one pixel apart
        // vertically.
        cursorSprites[0].setPosition(offsetX - 46 + 2, offsetY + 123);
        cursorSprites[1].setPosition(offsetX + 114, offsetY + 122);
        break;

      case 63: {
        int length = readIntBE(buffer, 571);
        int start = readIntBE(buffer, 567);
        byte kind = buffer[575];

        if (bannerSprite == null) {
          bannerSprite = new ButtonNode(start, length, -1, 0, false, kind);
        }

        bannerSprite.frame = 0;
        bannerSprite.setState(0);
        bannerSprite.setPosition(49, 105);
        bannerSprite.setAlign(-1, 2);
        bannerSprite.visible = false;

        break;
      }

      case 64: {
        int length = readIntBE(buffer, 580);
        int start = readIntBE(buffer, 576);
        byte kind = buffer[584];

        if (bannerBack == null) {
          bannerBack = new ButtonNode(start, length, -1, 0, false, kind);
        }

        bannerBack.frame = 0;
        bannerBack.setState(0);
        bannerBack.setPosition(64, 55);
        bannerBack.setAlign(-1, 2);
        bannerBack.visible = false;

        break;
      }

      case 66: {
        int length = readIntBE(buffer, 598);
        int start = readIntBE(buffer, 594);
        byte kind = buffer[602];

        if (ballSprite == null) {
          ballSprite = new Sprite(512, new ButtonNode(start, length, -1, 0,
                                                         false, kind));
        }

        ballSprite.type = 66;
        ballSprite.view.setAlign(-1, 1);
        ballSprite.view.type = 66;
        ballSprite.view.setPosition(41, 103);

        break;
      }

      case 76:

        if (bonusSprite == null) {
          bonusSprite = new ButtonNode(88, 97);
        }

        bonusSprite.setPosition(64, 80);
        bonusSprite.setAlign(-1, 1);
        bonusSprite.visible = false;
        break;

      case 73:

        if (backButton == null) {
          backButton = new ButtonNode(93, 102);
        }

        backButton.setPosition(64, 97);
        backButton.setAlign(-1, 1);
        backButton.visible = false;

        break;

     case 46:
     case 47:
     case 48:
     case 49:
     case 50:
     case 51:
     case 52:
     case 53:
     case 54:

        // Ids 46 to 54 map to slots 0 to 8 of iconItems.
        initMenuItem(id - 46);
        break;

      case 88:
        loadTables();
        break;

    }
  }

  private static void initMenuItem(int slot) {
    // Slot 0 reads the record at 9 * 46 = 414, the same layout as the records in initComponent.
    int i = 9 * (46 + slot);

    int length = readIntBE(buffer, i + 4);
    int start = readIntBE(buffer, i + 0);
    byte kind = buffer[i + 8];

    if (iconItems[slot] == null) {
      iconItems[slot] = new ButtonNode(start, length, -1, 0, false, kind);
    }

    iconItems[slot].configure(46, 0, 0, -99, -99, -99, 1, 1, true);

    // Each item is configured with node id 46 whatever its slot, and setLabel receives the slot
    // index.
    setLabel(slot);
  }

  private static void drawButtonIcons(Graphics graphics) {
    // Clips to a 22-pixel square at (gap, 69) before both boxes are drawn. The second box is
    // placed 22 pixels left of gravity, that is at x -54 with gravity at -32.
    graphics.setClip(gap, 69, 22, 22);
    ButtonNode.drawBox(graphics, 3, gap, 69, 22);
    ButtonNode.drawBox(graphics, 0, gravity - 22, 69, 22);
  }

  private static void writeIntLE(ByteArrayOutputStream stream, int value) {
    // Writes the low byte first; 0x01020304 becomes 04 03 02 01. The masks keep each byte to 0-255
    // even for negative values.
    stream.write(value & 0xFF);
    stream.write(value >> 8 & 0xFF);
    stream.write(value >> 16 & 0xFF);
    stream.write(value >> 24 & 0xFF);
  }

  // Serializes the column states and banner text of the given slot.
  private void writeRecord(int slot) {
    ByteArrayOutputStream stream = new ByteArrayOutputStream();

    // Record layout: eight little-endian ints from bannerGrid, then a length byte and one byte
    // per banner character.
    for(int j = 0; j < 8; j++) {
      writeIntLE(stream, bannerGrid[slot][j]);
    }

    for(int j = 0; j < 1; j++) {
      byte length;

      char[] chars = new char[length = (byte) bannerBuffers[slot][0].length()];

      bannerBuffers[slot][0].getChars(0, length, chars, 0);

      stream.write(length);
      for(int k = 0; k < length; k++) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of each char.
        stream.write(chars[k]);
      }
    }

    stream.toByteArray();
  }

  private static void clearText(int i, int j) {
    // Empties the buffer in place, so existing references to it stay valid.
    bannerBuffers[i][j].delete(0, bannerBuffers[i][j].length());
  }

    /*
     * Runs every screen and play phase of the canvas through one integer state machine. runState
     * dispatches on a state number, and the states hand control to each other through pushState,
     * popState, replaceState and setRootState around stateStack and stackTop. Many overlay states
     * first run the state below them with ready false, so the scene underneath keeps animating while
     * only the top state reads keys. Nearly all data is static and shared, so what a state's enter
     * step sets up, its leave step must undo. Flags such as aimPaused or rollPaused remember what a
     * state froze when it pushed state 26 or 75.
     */
    /*
     * Nearly all data lives in static fields shared by every state. Only instanceBuffer, blinkTimer,
     * subStateStack and subStateIndex belong to the instance, and of these the sub-state pair drives
     * states 43 and 44.
     */

    /**
     * Runs one step of a game state: action 0 enters the state, 1 updates it
     * and 2 leaves it. Input is only handled when {@code ready} is set.
     */
    private void runState(int state, int action, boolean ready) {
        // The current state is stateStack[stackTop]. Several overlay states read
        // stateStack[stackTop - 1] to run the state beneath them or to adjust their leave step.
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
                        canvasGraphics.setClip(0, 80 - getResourceImage(57).getHeight(), 40 + (toggleCount - 12) * 6 + 11, 80 + getResourceImage(57).getHeight());
                        // Anchor 3 is HCENTER | VCENTER among the MIDP Graphics anchors, so image
                        // 57 is centred on (64, 80).
                        canvasGraphics.drawImage(getResourceImage(57), 64, 80, 3);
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
                    // then calls updateResources(-1) before the first update draws image 57.
                    bannerBackX = 4;
                    obsRand = loadIntArray(obsRand, 107);
                    obsRows = loadIntArray(obsRows, 111);
                    requestResource(57);
                    requestResource(83);
                    updateResources(-1);
                    autoPlay = true;
                } else if (action == 2) {
                    // Builds tables and buttons, drops image 57, which is no longer drawn, and
                    // acquires 112 to 115 and 18. loadStep -1 marks the next loading pass as
                    // the first one.
                    loadMathTables();
                    initKeyMasks();
                    initButtons();
                    releaseResource(57);
                    requestResource(112);
                    requestResource(113);
                    requestResource(114);
                    requestResource(115);
                    requestResource(18);
                    loadStep = -1;
                }
                break;
            case 1:
                if (action == 1) {
                    // Copies the sound setting on every update; the leave step passes the last
                    // value on to menuToggled.
                    introShown = jukebox.JukeboxCanvas.optionChecked;
                    if (ready) {
                        // State 1 moves on to state 74 on its first ready update.
                        replaceState(74);
                    }
                } else if (action == 0) {
                    // Loads the palette of the active side and clears the screen. introShown is
                    // forced true here, and each update then overwrites it from the sound setting.
                    ButtonNode.loadPalette(playerPalettes[activeIndex]);
                    introShown = true;
                    initMenu();
                    stopSound();
                    resumeStage();
                    canvasGraphics.setColor(0);
                    canvasGraphics.setClip(0, 0, 128, 160);
                    canvasGraphics.fillRect(0, 0, 128, 160);
                    keyRepeat = true;
                } else if (action == 2) {
                    menuToggled = introShown;
                    // Clears slot 1 and frees menuItems 0 to 2 so later screens start with those
                    // slots empty.
                    clearSlot(1);
                    freeItem(buttons[0]);
                    freeItem(buttons[1]);
                    freeItem(buttons[2]);
                    menuCursor.hide();
                }
                break;
            case 2:
                if (action == 1) {
                    // Waits until loadLevelStep has brought loadStep to 5 or more;
                    // only then, on a ready update, is nextState entered.
                    loadLevelStep();
                    if (ready && loadStep >= 5) {
                        replaceState(nextState);
                    }
                } else if (action == 0) {
                    // With loadMode 1, entering also stops the player and swaps the sound sets
                    // before colours and font are reset.
                    setLabels(-1, -1);
                    if (loadMode == 1) {
                        closePlayer();
                        unloadSoundResources(true);
                        loadSoundResources(false);
                        setColorScheme(0);
                        initFont(bannerBackY);
                    }
                    // When isEnabled(loadMode) is true and loadMode is not 0, nothing is loaded
                    // and nextState replaces this state at once. Otherwise counting starts at 0
                    // after the intro (loadStep -1) and at 2 on any later pass.
                    if (isEnabled(loadMode) && loadMode != 0) {
                        replaceState(nextState);
                    } else {
                        loadStep = loadStep == -1 ? 0 : 2;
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
                            // Returns finished balls one per update. Each pass takes the highest
                            // set bit between 15 and 1, clears it and returns, so a mask of 0xA0
                            // moves balls[7] first and balls[5] on the next pass.
                            if (isGameOver) {
                                int[] save = new int[2];
                                int vSpeed = 0x12000;
                                // The loop stops at a set bit, or with i at 0, which means no ball
                                // is left.
                                for (i = 15; i > 0; i--) {
                                    if ((finishedMask >> i & 1) != 0) {
                                        break;
                                    }
                                }
                                if (i > 0) {
                                    // move the finished ball to a free spot and animate it there
                                    Sprite spr = balls[i];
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
                                    // The free spot becomes the target and the ball goes back to
                                    // its old coordinates, so state 58 animates the move.
                                    // nextState -1 tells state 58 to pop instead of pushing a
                                    // further state.
                                    spr.removed = false;
                                    spr.inactive = false;
                                    spr.path = null;
                                    spr.state = 3;
                                    spr.view.setAnimation(2);
                                    setVectorXY(spr.targetPos, spr.x, spr.y);
                                    spr.setPosition(save[0], save[1]);
                                    cursorSprite = spr;
                                    nextState = -1;
                                    finishedMask &= ~(1 << i);
                                    pushState(58);
                                    return;
                                }
                                // No ball left: all sprites are reset and the winning pass ends.
                                Sprite.resetAll();
                                isGameOver = false;
                            }
                            // A skip request without hasPlayerTurn becomes a forced re-placement.
                            // A side with unitTarget -1 uses placement state 8; any other side
                            // uses 43.
                            if (skipRequested && !hasPlayerTurn) {
                                cursorSprite = activeUnit;
                                nextState = unitTarget[activeIndex] == -1 ? 8 : 43;
                                positionLocked = true;
                            }
                            // Re-placement. State 43 is pushed by hand: stackTop is raised, 43
                            // stored and its enter step run. State 8 is reached through state 58,
                            // which first slides activeUnit to (0xa4000, -0x19c000) and then
                            // pushes nextState 8.
                            if (positionLocked && !unitPlaced) {
                                resetGame();
                                cursorSprite = activeUnit;
                                nextState = unitTarget[activeIndex] == -1 ? 8 : 43;
                                if (nextState == 43) {
                                    stackTop++;
                                    stateStack[stackTop] = 43;
                                    runState(43, 0, false);
                                } else {
                                    setVectorXY(activeUnit.targetPos, 0xa4000, -0x19c000);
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
                                playSoundIfEnabled(3, true);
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
                                // stackTop lowered. State 61 then takes the lower slot and is
                                // entered. The branches below use the same pattern with 7 or 61.
                                runState(stateStack[stackTop], 2, false);
                                stateStack[stackTop--] = -1;
                                runState(stateStack[stackTop], 2, false);
                                stateStack[stackTop] = 61;
                                runState(61, 0, false);
                            }
                        } else if (winnerSide == 0 && appMode != 2) {
                            // Outside appMode 1, side 0 winning leads to state 7 unless appMode is
                            // 2. In appMode 2, state 7 follows only when winnerSide equals
                            // layoutMode; every other outcome goes to 61.
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop--] = -1;
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop] = 7;
                            runState(7, 0, false);
                        } else if (winnerSide == layoutMode && appMode == 2) {
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop--] = -1;
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop] = 7;
                            runState(7, 0, false);
                        } else {
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop--] = -1;
                            runState(stateStack[stackTop], 2, false);
                            stateStack[stackTop] = 61;
                            runState(61, 0, false);
                        }
                    }
                } else if (action == 0) {
                    focusNode.view.animation = 1;
                    // winnerSide is 0 when side 0 has bonusType 1 or side 1 has bonusType 2, else
                    // 1. For example, activeIndex 1 with bonusType 1 gives 1.
                    winnerSide = activeIndex == 0 && bonusType == 1 || activeIndex == 1 && bonusType == 2 ? 0 : 1;
                    // No outcome message for clipMode 3. The id is a base chosen by winnerSide
                    // plus angleTable[selectedPair[1]], so team 3 adds 196608.
                    if (clipMode != 3 && (appMode == 1 || appMode == 0)) {
                        addMessage((winnerSide == 0 ? 4718594 : 4718593) + angleTable[selectedPair[1]], 1);
                    }
                    if (clipMode != 3 && appMode == 4) {
                        addMessage((winnerSide == 0 ? 4718595 : 4718596) + angleTable[selectedPair[1]], 1);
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
                    playSoundIfEnabled(2, true);
                    showLoading();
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
                                playSound(6);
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
                    // cameraNode is a text item wrapped to width 63 and placed relative to offsetX
                    // and offsetY; it is freed on leaving.
                    cameraNode = allocItem(wrapText(getResourceString(5636097), 63));
                    cameraNode.configure(39, 41 + offsetX, 100 + offsetY, -99, -99, 1, 8, 2, false);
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
                    runState(stateStack[stackTop - 1], 1, false);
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
                            // Returning from a pause or message re-enables the unit's view, which
                            // the branches that set mainPaused froze, and forces a redraw.
                            activeUnit.view.frozen = false;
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
                            // state 58 only plays the placement animation in place, then placement 8.
                            activeUnit.targetPos[0] = activeUnit.x;
                            activeUnit.targetPos[1] = activeUnit.y;
                            cursorSprite = activeUnit;
                            nextState = 8;
                            mainPaused = true;
                            pushState(58);
                            return;
                        } else if (invertY && tutorialHint > 0) {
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
                                    // activeUnit to balls[2]. Hitting the key ends the lesson
                                    // by clearing tutorialKeys and tutorialHint.
                                    tutorialStep += 2;
                                    if (!tutorialKeyHit) {
                                        tutorialStep--;
                                        addMessage(
                                                tutorialMessages[tutorialIndex][1 + tutorialStep], 1);
                                        tutorialStep--;
                                        setVectorXY(cameraPos,
                                                balls[2].x - activeUnit.x,
                                                balls[2].y - activeUnit.y);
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
                            invertY = false;
                            mainPaused = true;
                            activeUnit.view.frozen = true;
                            pushState(40);
                            return;
                        } else if ((keyState & ~lastKeys & 0x200020) != 0) {
                            // Newly set bits 0x200020 replace this state with the metering state
                            // 17 in the same stack slot.
                            replaceState(17);
                            return;
                        } else if ((keyState & ~lastKeys & 1) != 0 && !playingEffect) {
                            // Bit 1 opens map panning in state 10 unless playingEffect is set; state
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
                    // gameMode 2, and only for a nonzero fadeState. It is created once and reused.
                    if ((hasPlayerTurn && (gameMode == 0 || gameMode == 1) || gameMode == 2)
                            && fadeState != 0) {
                        if (hintSprite == null) {
                            hintSprite = new ButtonNode();
                            hintSprite.configure(89, 0, 0, -99, -99, -99, 1, 0, true);
                        }
                        hintSprite.frame = fadeState;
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
                    bonusAwarded = false;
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
                    runState(stateStack[stackTop - 1], 1, false);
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
                    runState(stateStack[stackTop - 1], 1, false);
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
                    // Entering clears fadeAlpha, marks the unit's view dirty and clears keyRepeat.
                    fadeAlpha = 0;
                    activeUnit.view.dirty = true;
                    setDialogFlag(true);
                    keyRepeat = false;
                }
                break;
            case 17:
                if (action == 1) {
                    // Metering stacked over state 4. Both the interruption branch and bits 0x8000
                    // hide the active bar and freeze focusNode, and the powerPaused branch
                    // restores them.
                    runState(stateStack[stackTop - 1], 1, false);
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
                                fadeAlpha = 0;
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
                        // The meter runs only when no branch above has returned; cameraAngle keeps
                        // the latest value so that states 43 and 44 can restore it.
                        focusNode.update();
                        animateFade();
                        cameraAngle = fadeAlpha;
                        keyRepeat = false;
                    }
                } else if (action == 0) {
                    powerPaused = false;
                    setLabels(5636121, 5636117);
                    barViews[activeIndex].frozen = false;
                    barViews[activeIndex].show();
                    // Entering sets animation 5 and restarts the meter from zero, rising.
                    focusNode.view.animation = 5;
                    cameraFollows = true;
                    fadeAlpha = 0;
                    focusNode.update();
                    setDialogFlag(true);
                } else if (action == 2) {
                    // Leaving sets animation 1 back and sets keyRepeat.
                    focusNode.view.animation = 1;
                    keyRepeat = true;
                }
                break;
            case 18:
                if (action == 1) {
                    runState(stateStack[stackTop - 1], 1, false);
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
                        swingPos += 8192;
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
                                // saving attackCounter so state 20 can restore it.
                                if (swingPos > swingThreshold) {
                                    savedTarget = attackCounter;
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
                    runState(stateStack[stackTop - 1], 1, false);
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
                        swingPos -= 16384;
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
                                if (fadeAlpha > 8192) {
                                    if (unitTarget[activeIndex] == -1 && hasPlayerTurn
                                            && fadeAlpha > 15485 && !bonusAwarded) {
                                        accuracy = 8;
                                        effectTime = 0;
                                    }
                                    playSound(12);
                                } else {
                                    accuracy = 0;
                                    playSound(11);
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
                    // cameraAngle of 13108 or more makes this stroke strong.
                    if (cameraAngle >= 13108) {
                        canControl = true;
                    }
                    strokePaused = false;
                    focusNode.view.animation = 4;
                    setLabels(-1, 5636117);
                } else if (action == 2) {
                    // Leaving resets power, sets focusNode animation 10, hides the exit button and
                    // sets idleDelay to 750. The arrows and cursorSprites[1] are frozen and marked
                    // dirty.
                    fadeAlpha = 0;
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
                    canControl = false;
                }
                break;
            case 20:
                if (action == 1) {
                    // Replay state, stacked over state 4.
                    runState(stateStack[stackTop - 1], 1, false);
                    if (interrupted) {
                        pushState(75);
                        break;
                    }
                    if (flightPaused) {
                        redrawScene = true;
                        flightPaused = false;
                        focusNode.view.frozen = false;
                        // Resuming unfreezes focusNode and every balls entry among the 16
                        // that is not inactive.
                        for (int k = 0; k < 16; k++) {
                            if (!balls[k].inactive) {
                                balls[k].view.frozen = false;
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
                                        playSound(5);
                                        shotStartTime = clockMillis;
                                        listenerDone = false;
                                    }
                                    decodeFrame();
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
                                    attackCounter = savedTarget;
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
                    runState(stateStack[stackTop - 1], 1, false);
                    if (interrupted) {
                        rollPaused = true;
                        setSpriteFlags(true, true, false, false);
                        barViews[activeIndex].hide();
                        showGuide = false;
                        pushState(26);
                    } else {
                        updateBalls();
                        // Resuming unfreezes every active ball and shows the bar again; showGuide
                        // comes back only when no accuracy bonus is active.
                        if (rollPaused) {
                            rollPaused = false;
                            for (int k = 0; k < 16; k++) {
                                if (!balls[k].inactive) {
                                    balls[k].view.frozen = false;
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
                        // The index is tickCount & 0xf, so each of the 16 balls is tested once
                        // every 16 ticks. With the 0x9000 margin, the limits are x below -0xd000
                        // or above 0x159000, and y above 0x11000 or below -0x249000.
                        Sprite spr = balls[idx];
                        if (spr.x + 0x9000 < -0x4000 || spr.x + -0x9000 > 0x150000
                                || -spr.y + 0x9000 < -0x8000
                                || -spr.y + -0x9000 > 0x240000) {
                            // The removed flag makes this run once per ball: it is hidden, and its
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
                    // reset attackCounter and flags, and place activeUnit again.
                    if (hasPlayerTurn) {
                        listenerDone = true;
                    }
                    Sprite.resetAll();
                    collided = false;
                    if (hasPlayerTurn) {
                        fullRedraw = true;
                        showGuide = false;
                        attackCounter = 0;
                        flags = 0;
                        placeSprite(activeUnit, false);
                        setSpriteFlags(false, true, false, false);
                    }
                    // Every shot clears bossDefeated and positionLocked before rolling starts.
                    bossDefeated = false;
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
                    runState(stateStack[stackTop - 1], 1, false);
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
                            // has unitTarget -1, dialog 5505069 asks. Otherwise randomInt(2)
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
                                int side = randomInt(2);
                                initChannels(side, 1 - side);
                                addMessage(
                                        side == 1 ? 5374023 : 5374022,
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
                            // The side's held flag is reported once when its first channelVolume
                            // slot has bit 0x100.
                            if (playerCleared[activeIndex]
                                    && (channelVolume[(activeIndex << 2) + 0] & 0x100) != 0) {
                                playerCleared[activeIndex] = false;
                                addMessage(5374005, 0);
                            }
                            // While foulCheck from the enter step holds and the position was
                            // locked, gameMode 1 ordinary play asks dialog 5505070 of a side with
                            // unitTarget -1 on its own turn without a foul. For other sides the
                            // check is just dropped.
                            if (foulCheck && positionLocked && unitTarget[activeIndex] == -1
                                    && gameMode == 1 && !bossDefeated && hasPlayerTurn && bonusType == 0) {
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
                                    requestResource(141);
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
                            // A round the tutorial ends with an outcome queues its closing message
                            // once, for state 6 to show: the last entry of the row, or the one
                            // before it when bonusType is 1. With a row of 6 entries, that is entry
                            // 5 or 4. An ordinary shot queues none.
                            if (appMode == 5 && bonusType != 0) {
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
                    // 1 outside clipMode 3, a first channelVolume slot equal to 0x100 sets the
                    // side's cursor frame to 8.
                    if (!retryTaken) {
                        resetShotState();
                    }
                    if (clipMode != 3 && (gameMode == 0 || gameMode == 1)
                            && channelVolume[(activeIndex << 2) + 0] == 0x100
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
                    // With menuRebuild set, screen 1 and its labels are rebuilt once a screen
                    // this menu opened has returned.
                    if (menuRebuild) {
                        menuRebuild = false;
                        setScreen(1);
                        setLabels(5636112, 5636113);
                        setDialogFlag(true);
                        menuDirty = true;
                    }
                    moveSelection(false, false);
                    if (ready) {
                        // Bits 0x4000 resume. Bits 0x208020 act on menuIndex: 0 resumes, 1 sets
                        // versionUrl and clears running, 2 opens state 38's screen 6, 3 opens
                        // state 29 with subMenu 7, and 4, 5 and 6 open dialogs 5505059, 5505053
                        // and 5505056.
                        if ((keyState & ~lastKeys & 0x4000) != 0) {
                            popState();
                        } else if ((keyState & ~lastKeys & 0x208020) != 0) {
                            menuRebuild = cursor >= 2;
                            if (cursor == 0) {
                                popState();
                            } else if (cursor == 1) {
                                versionUrl = MIDLET_FULLVERSION_URL_KEY;
                                running = false;
                            } else if (cursor == 2) {
                                hideMenu();
                                cursor = 6;
                                subMenu = 6;
                                pushState(38);
                            } else if (cursor == 3) {
                                hideMenu();
                                subMenu = 7;
                                pushState(29);
                            } else if (cursor == 4) {
                                hideMenu();
                                dialogMessage = 5505059;
                                pushState(28);
                            } else if (cursor == 5) {
                                hideMenu();
                                dialogMessage = 5505053;
                                pushState(28);
                            } else if (cursor == 6) {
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
                    // them, so the leave step can bring back the same things. rememberSelection
                    // here pairs with restoreSelection on leaving.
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
                    rememberSelection();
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
                    restoreSelection();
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
                    if (stateStack[stackTop - 1] == 21) {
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
                    // The answer, cursor 0, 1 or 2, together with dialogMessage decides the
                    // action; each handled case returns, so only one action runs per press.
                    handleOptionInput();
                    if (ready) {
                        if (cursor == 0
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
                                    fadeAlpha = 0;
                                    cameraAngle = 0;
                                    resetLevel();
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
                                    busyFlag = false;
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
                                        for (int i = 0; i < buttonTotal; i++) {
                                            coinSprites[i].hide();
                                        }
                                        if (buttons[0] != null) {
                                            hideMenu();
                                            menuCursor.hide();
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
                                    setItemText(cursorItem, getResourceString(5505082));
                                    resetSlot(saveSlot);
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
                                    initChannels(layoutMode, 1 - layoutMode);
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
                        if (cursor == 1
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
                                                int clears = ++bannerGrid[saveSlot][4] >> 1;
                                                if (clears > 7 && !allCleared) {
                                                    bannerGrid[saveSlot][0] = 4;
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
                                                    bannerGrid[saveSlot][5] = 3;
                                                    gameMode = bannerGrid[saveSlot][2];
                                                    advanceSlot();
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
                                                    selectTeam(selectedPair[0]);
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
                                                    for (int i = 0; i < buttonTotal; i++) {
                                                        coinSprites[i].hide();
                                                    }
                                                    if (buttons[0] != null) {
                                                        hideMenu();
                                                        menuCursor.hide();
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
                                    setItemText(cursorItem, getResourceString(5505082));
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
                                    initChannels(1 - layoutMode, layoutMode);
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
                        if (cursor == 2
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
                    menuBox.dirty = true;
                    initOptionMenu();
                    setLabels(-1, 5636113);
                    setDialogFlag(true);
                } else if (action == 2) {
                    // Leaving hides all three option items, regardless of optionCount.
                    for (int i = 0; i < 3; i++) {
                        coinSprites[i].hide();
                    }
                    if (buttons[0] != null) {
                        hideMenu();
                        menuCursor.hide();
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
                    menuCursor.show();
                } else if (action == 2) {
                    hideMenu();
                    menuCursor.hide();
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
                                drawPanels();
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
                            // and the action waits until isSoundPlaying(5) is false.
                            if (menuChoice != 7 && menuChoice != 10) {
                                playSound(5);
                            }
                            selectionMade = true;
                        }
                        if (selectionMade && !isSoundPlaying(5)) {
                            if (menuChoice == 10) {
                                releasePanels();
                            }
                            delayTicks = 1;
                            switch (cursor) {
                                case 0:
                                    modeChoice = 0;
                                    gameMode = 0;
                                    busyFlag = false;
                                    break;
                                case 1:
                                    modeChoice = 1;
                                    gameMode = 1;
                                    busyFlag = true;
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
                                pageTitle = getResourceString(5570560 + (modeChoice << 1));
                                pageText = getResourceString(5570560 + (modeChoice << 1) + 1);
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
                                        bannerGrid[saveSlot][1] = selectedPair[0];
                                        bannerGrid[saveSlot][2] = gameMode;
                                        bannerGrid[saveSlot][0] = 2;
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
                            // Back from the browser: reached from menu 7 it pops to the main
                            // menu, which the leave step left with menuVisible cleared, so it is
                            // set again for the menu to be built anew rather than act on its last
                            // choice; from menu 10 it returns to 29. Otherwise teams are reset
                            // and state 32 replaces this one.
                            if (menuChoice == 7 || menuChoice == 10) {
                                if (menuChoice == 7) {
                                    popState();
                                    menuVisible = true;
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
                    menuBox.dirty = true;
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
                    // renderMenu runs on every update, and actions wait for bufferLength 5.
                    renderMenu();
                    setLabels(-1, 5636113);
                    if (ready) {
                        if (bufferLength == 5 && cursor == 0) {
                            versionUrl = MIDLET_FULLVERSION_URL_KEY;
                            running = false;
                            menuChoice = 0;
                            replaceState(37);
                        } else if (bufferLength == 5) {
                            interrupted = false;
                            menuVisible = true;
                            pendingClear = false;
                            // Commit: the items, cursor, status item and arrows are hidden, the
                            // clip opens to the full screen, and the index becomes both menuChoice
                            // and subMenu.
                            for (int i = 0; i < bonusMessageId; i++) {
                                buttons[i].hide();
                            }
                            selectSprite.hide();
                            cacheItem.hide();
                            upArrow.hide();
                            downArrow.hide();
                            layout[0] = 0;
                            layout[1] = 0;
                            layout[2] = 128;
                            layout[3] = 160;
                            menuChoice = cursor;
                            subMenu = menuChoice;
                            switch (cursor) {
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
                                        closePlayer();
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
                    redrawFrames = 0;
                    setLabels(-1, 5636113);
                    // When getActiveSound() is not 0, the sound sets are swapped before the menu
                    // opens and autoPlay is set.
                    if (introShown && getActiveSound() != 0) {
                        closePlayer();
                        unloadSoundResources(false);
                        loadSoundResources(true);
                        autoPlay = true;
                    }
                    requestResource(165);
                    updateResources(-1);
                    eventReadIndex = eventWriteIndex;
                    // lastKeys and keyState are both zeroed (XOR of keyState with itself gives 0),
                    // so no key held on the previous screen counts as newly set.
                    lastKeys = 0;
                    keyHoldTime = 0;
                    keyState ^= keyState;
                    keyState &= ~0x208020;
                    activeIndex = 0;
                    ButtonNode.loadPalette(playerPalettes[activeIndex]);
                    menuVisible = true;
                    buildMenu();
                    createStatusSprite();
                    selectSprite.show();
                    // The arrows sit 2 above the clip top and at the clip's bottom edge.
                    upArrow.setPosition(64, layout[1] - 2);
                    upArrow.show();
                    downArrow.setPosition(64, layout[1] + layout[3]);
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
                    selectSprite.hide();
                    selectSprite = null;
                    panelSprite.hide();
                    panelSprite = null;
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
                    releaseResource(165);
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
                                updatePaletteMarks();
                                break;
                            case 6: {
                                moveSelection(false, true);
                                int index = 0;
                                if (cursor < buttonTotal && (keyState & ~lastKeys & 0x2c8070) != 0
                                        && !containsValue(cursor, difficultyLevels)) {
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
                        if (selectionMade && !isSoundPlaying(5)) {
                            switch (subMenu) {
                                // Team confirm. Side 1 gets team 4, or handKind - 6 when the
                                // pick is 6 or more. Side 0 gets 4 when the pick is exactly 6,
                                // otherwise 0. A pick of 7 gives side 0 team 0 and side 1 team 1;
                                // a pick of 3 gives side 0 team 0 and side 1 team 4.
                                case 4:
                                    activeIndex = 1;
                                    selectTeam(4);
                                    handKind = teamOrder[teamCursor];
                                    if (handKind >= 6) {
                                        selectTeam(0 + (handKind - 6));
                                    }
                                    activeIndex = 0;
                                    selectTeam(handKind == 6 ? 4 : 0);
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
                                    switch (cursor) {
                                        case 0:
                                            appMode = 3;
                                            cutscenesOn = false;
                                            activeIndex = 0;
                                            playerNames[0] = "";
                                            playerNames[1] = "";
                                            selectedPair[0] = -1;
                                            unitTarget[0] = -1;
                                            unitTarget[1] = 0;
                                            setRootState(32);
                                            return;
                                        case 1:
                                            appMode = 2;
                                            cutscenesOn = false;
                                            activeIndex = 0;
                                            playerNames[0] = getResourceString(5636140);
                                            playerNames[1] = getResourceString(5636141);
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
                                    tutorialIndex = cursor;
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
                            menuCursor.show();
                            break;
                        case 4:
                            handKind = 0;
                            teamCursor = 0;
                            messageDurations = 0;
                            setScreen(10);
                            // Every set bit of flagMask below teamNames.length adds its index
                            // to teamOrder in order; with 63 and at least six names, messageDurations
                            // ends at 6.
                            for (int i = 0; i < teamNames.length; i++) {
                                if ((flagMask & 1 << i) != 0) {
                                    teamOrder[messageDurations++] = (byte) i;
                                }
                            }
                            // The down arrow goes 2 below item 5's top, plus the low byte of
                            // bounds[2] of entry 35.
                            downArrow.setPosition(64, buttons[5].y + 2 + (ItemData.sprites[35].data[2] & 0xff));
                            upArrow.setPosition(64, buttons[0].y - 2);
                            upArrow.setMotion(7, -1);
                            downArrow.setMotion(7, -1);
                            if (messageDurations > 6) {
                                downArrow.show();
                            }
                            break;
                        case 6:
                            setScreen(3);
                            int side = 0;
                            // The palette belongs to the active side when its unitTarget is -1,
                            // otherwise to side 0.
                            if (unitTarget[activeIndex] == -1) {
                                side = activeIndex;
                            }
                            ButtonNode.loadPalette(playerPalettes[side]);
                            selectedPalette = playerPalettes[side];
                            // Item 5 shows colour 3 of the previewed palette and loops while that
                            // palette's bit is clear.
                            buttons[5].value = ButtonNode.paletteData[selectedPalette][3];
                            buttons[5].looping = (1 << selectedPalette & unlockedPalettes) == 0;
                    }
                    setDialogFlag(true);
                    setLabels(5636112, 5636113);
                } else if (action == 2) {
                    switch (subMenu) {
                        case 3:
                            menuCursor.hide();
                            break;
                        case 4:
                            decodeIndex = 3;
                            upArrow.hide();
                            downArrow.hide();
                            upArrow.setMotion(7, -1);
                            downArrow.setMotion(7, -1);
                            break;
                        case 6:
                            int side = 0;
                            if (unitTarget[activeIndex] == -1) {
                                side = activeIndex;
                            }
                            // A preview whose bit is clear is discarded. The side keeps its old
                            // palette, which is reloaded in either case.
                            if ((1 << selectedPalette & unlockedPalettes) != 0) {
                                playerPalettes[side] = selectedPalette;
                            }
                            ButtonNode.loadPalette(playerPalettes[side]);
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
                                buildMenu(messageTexts[messageIndex]);
                                layoutMenuItems();
                            }
                            // Newly set bits 0x20004 go back a page. Any other newly set bit goes
                            // forward, or closes once titleItem.state + 4 reaches optionCount;
                            // for example, value 16 with height 20 closes.
                            if ((keyState & ~lastKeys & 0x20004) != 0) {
                                scrollUp();
                                titleItem.dirty = true;
                                menuBox.dirty = true;
                            } else if ((keyState & ~lastKeys) != 0) {
                                titleItem.dirty = true;
                                menuBox.dirty = true;
                                if (titleItem.state + 4 >= optionCount) {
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
                                    scrollDown();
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
                    resetItems();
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
                        runState(stateStack[stackTop], 2, false);
                        stateStack[stackTop] = -1;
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
                    releaseNodes(activeUnit.next);
                } else if (action == 2) {
                    clearTimer();
                    setDialogFlag(true);
                    updateNodes(activeUnit.next);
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
                                setVectorXY(activeUnit.targetPos, activeUnit.x, activeUnit.y);
                                activeUnit.setPosition(savedPosition[0], savedPosition[1]);
                                pushState(58);
                            } else {
                                ballSprite.view.setAnimation(0);
                                playSound(6);
                                needsRedraw = true;
                                fadeAlpha = cameraAngle;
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
                    // it uses entries 9 and 10 of selectedPair[1]'s 14-entry paramTable row, so
                    // team 2 reads entries 37 and 38.
                    if (hasPlayerTurn) {
                        activeUnit.x = 0xa4000;
                        activeUnit.y = -0x19c000;
                    } else {
                        activeUnit.x = paramTable[selectedPair[1] * 14 + 9];
                        activeUnit.y = paramTable[selectedPair[1] * 14 + 10];
                    }
                    fullRedraw = true;
                    subStateIndex = 0;
                    subStateStack[0] = 0;
                    onStateEvent(0, 0, false);
                    // timeBar sits at offsetX + 120 and offsetY + 69.
                    timeBar.setPosition(offsetX + 120, offsetY + 89 - 20);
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
                    runState(stateStack[stackTop - 1], 1, false);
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
                        // and jumps to result state 22. Otherwise the bar is shown, fadeAlpha is
                        // restored from cameraAngle, and needsRedraw makes state 4 push the swing.
                        if (subStateStack[subStateIndex] == -1 && timerExpired()) {
                            if (retryTaken) {
                                addMessage(5374024, 1);
                                replaceState(22);
                            } else {
                                retryOffered = false;
                                barViews[activeIndex].show();
                                needsRedraw = true;
                                fadeAlpha = cameraAngle;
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
                    timeBar.setPosition(offsetX + 120, offsetY + 89 - 20);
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
                            buttons[i].hide();
                            freeItem(buttons[i]);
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
                    playSound(9);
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
                        // gameMode 2, busyFlag is turned on and fadeColor runs.
                        if (positionLocked && !hasPlayerTurn && gameMode != 2) {
                            busyFlag = true;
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
                    if (stateStack[stackTop - 1] == 9 && appMode != 5) {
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
                        if (iconItems[selectedPair[0]].x < 2) {
                            iconItems[selectedPair[0]].x += 4;
                            iconItems[selectedPair[1]].x -= 4;
                            arrows[0].x -= 4;
                            arrows[1].x += 4;
                            buttons[0].x -= 4;
                            buttons[1].x += 4;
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
                    startLevel();
                    initPlayerSelect();
                    arrows[0].show();
                    arrows[1].show();
                    buttons[0].show();
                    buttons[1].show();
                    backButton.show();
                    iconItems[selectedPair[0]].show();
                    iconItems[selectedPair[1]].show();
                    setDialogFlag(true);
                    drawStrip(canvasGraphics);
                    introPaused = false;
                    stopSound();
                    playSoundIfEnabled(1, true);
                    setTimer(8000L);
                } else if (action == 2) {
                    // Leaving freezes and hides both team sprites, the arrows and the vs sprite,
                    // and frees the two items.
                    iconItems[selectedPair[0]].setMotion(-1, 1);
                    iconItems[selectedPair[1]].setMotion(-1, 1);
                    arrows[0].setMotion(-1, 1);
                    arrows[1].setMotion(-1, 1);
                    freeItem(buttons[0]);
                    freeItem(buttons[1]);
                    arrows[0].frozen = true;
                    arrows[1].frozen = true;
                    arrows[0].hide();
                    arrows[1].hide();
                    backButton.hide();
                    iconItems[selectedPair[0]].frozen = true;
                    iconItems[selectedPair[1]].frozen = true;
                    iconItems[selectedPair[0]].hide();
                    iconItems[selectedPair[1]].hide();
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
                        // or immediately in appMode 4, where helpSprite is never shown or hidden.
                        if (timerExpired() || (keyState & ~lastKeys) != 0 || appMode == 4) {
                            logoDone = true;
                            if (appMode != 4) {
                                helpSprite.hide();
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
                    playSoundIfEnabled(3, true);
                    setDialogFlag(true);
                    loadLogo();
                    stopList();
                    focusNode.view.hide();
                    logoDone = false;
                    setTimer(12000L);
                    if (appMode != 4) {
                        helpSprite.show();
                        helpSprite.setAnimation(0);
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
                    // offsetX moves by 12 per update: toward 46 for layoutMode 0 (0, 12, 24, 36,
                    // then 48 clamped to 46), otherwise toward 0. A full slide takes 4 updates.
                    if (layoutMode == 0) {
                        offsetX += 12;
                        if (offsetX >= 46) {
                            offsetX = 46;
                            done = true;
                        }
                    } else {
                        offsetX -= 12;
                        if (offsetX <= 0) {
                            offsetX = 0;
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
                    // scrollTextStep returns the remaining amount. A result of 0 closes the page in
                    // either mode; otherwise autoAdvance pages close on bits 0x208020 and other
                    // pages on 0x4000.
                    int remaining = scrollTextStep();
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
                    drawPageTitle();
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
                        freeItem(buttons[i]);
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
                        String prefix = "";
                        lineCount = countLines(text);
                        // The page count rounds up, so 23 lines at 11 per page give 3 pages; the
                        // array then gets 15 extra slots, 18 in all.
                        pageCount = lineCount % linesPerPage == 0 ? lineCount / linesPerPage : lineCount / linesPerPage + 1;
                        pageLines = new String[pageCount += 15];
                        pageIndex = 0;
                        // split the text into pages of linesPerPage lines
                        int pageStart = 0;
                        int lineEnd = -1;
                        int linesOnPage = 0;
                        int lastEnd = 0;
                        int runChars = 0;
                        int runLines = 0;
                        int lastBar = 0;
                        for (int line = 0; line < lineCount; line++) {
                            // lineEnd becomes the nearest following '|' or '\177', or -1
                            // when neither is left. That marks the end of the text and forces the
                            // last page to close.
                            int barIndex = text.indexOf('|', lineEnd + 1);
                            int breakIndex = text.indexOf('\177',
                                    lineEnd + 1);
                            lineEnd = barIndex != -1 && breakIndex != -1 ? Math.min(barIndex, breakIndex) : Math.max(barIndex, breakIndex);
                            linesOnPage++;
                            if (lineEnd == -1) {
                                lineEnd = text.length();
                                linesOnPage = linesPerPage;
                            } else if (lineEnd - lastBar == 1
                                    && linesOnPage == 1) {
                                // A separator right after the previous '|', on the first line of a
                                // page, is an empty line at the page top; it is skipped and
                                // pageStart moves past it.
                                prefix = "";
                                linesOnPage = 0;
                                pageStart++;
                                continue;
                            }
                            // runLines and runChars count the lines and characters since the last
                            // '|' that came directly after another '|'; such a pair resets both.
                            if (lastBar < barIndex && barIndex - lastBar != 1) {
                                runChars += lineEnd - lastEnd;
                                runLines++;
                            } else {
                                runChars = 0;
                                runLines = 0;
                            }
                            lastBar = barIndex;
                            lastEnd = lineEnd;
                            // When a page is full, the loop steps back by runLines lines and the end
                            // moves back by runChars characters, so that run of lines starts
                            // the next page. For example, 3 such lines spanning 60 characters
                            // move line back by 3 and end the page 60 characters earlier.
                            if (linesOnPage >= linesPerPage) {
                                line -= runLines;
                                lineEnd -= runChars;
                                // An empty slice makes no page. A page containing '|' passes its
                                // style, through tabMarkers, as the prefix of the next page.
                                if (pageStart < lineEnd) {
                                    pageLines[pageIndex++] = new StringBuffer()
                                            .append(prefix)
                                            .append(text.substring(pageStart,
                                                    lineEnd)).toString();
                                    if (pageLines[pageIndex - 1].indexOf('|', 0) != -1) {
                                        prefix = tabMarkers(text
                                                .substring(pageStart, lineEnd));
                                    }
                                }
                                // The next page starts after the separator that ended this one.
                                pageStart = lineEnd + 1;
                                linesOnPage = 0;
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
                            if (cursor == 1 && (menuChoice == 7 || menuChoice == 10)) {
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
                        releasePanels();
                        if (cursorSprites[activeIndex].isVisible()) {
                            cursorSprites[activeIndex].hide();
                        }
                    }
                    int descIdx;
                    // Indices 0 and 2 use fixed string ids. Index 1 uses the team's ids in appMode
                    // 4 (5505099 + handKind and 5505115 + handKind), otherwise the mode's
                    // pair.
                    switch (cursor) {
                        case 0:
                            pageTitle = getResourceString(5505073);
                            pageText = getResourceString(5505077);
                            releasePanels();
                            break;
                        case 1:
                            if (menuChoice != 7 && menuChoice != 10) {
                                releasePanels();
                                if (appMode == 4) {
                                    pageTitle = getResourceString(5505099 + handKind);
                                    descIdx = 5505115 + handKind;
                                } else {
                                    pageTitle = getResourceString(5570560 + (modeChoice << 1));
                                    descIdx = 5570560 + (modeChoice << 1) + 1;
                                }
                            } else {
                                pageTitle = getResourceString(5570560 + (modeChoice << 1));
                                descIdx = 5570560 + (modeChoice << 1) + 1;
                            }
                            pageText = getResourceString(descIdx);
                            break;
                        case 2:
                            releasePanels();
                            pageTitle = getResourceString(5505146);
                            descIdx = 5505147;
                            pageText = getResourceString(descIdx);
                            break;
                    }
                } else if (action == 2) {
                    // Leaving restores the HUD only outside the main menu. When a play state was
                    // suspended, the exit button and bar stay hidden, and after a suspended state
                    // 17 focusNode also stays frozen.
                    if (!inMainMenu) {
                        drawPanels();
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
                            buttons[0].show();
                        } else {
                            buttons[0].hide();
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
                    pendingClear = false;
                    fullRedraw = true;
                    updateDialog();
                    // The prompt item holds string 5636096 at (64, 120) and is freed on leaving.
                    buttons[0] = allocItem(getResourceString(5636096));
                    buttons[0].configure(39, 64, 120, -99, -99, 1, -99, -99, false);
                    showIntroPanel();
                    startIntro(0);
                } else if (action == 2) {
                    hideIntroPanel();
                    fullRedraw = true;
                    updateDialog();
                    buttons[0].hide();
                    freeItem(buttons[0]);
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
                    rememberSelection();
                    setLabels(-1, 5636116);
                    // The label item is created only when missing, and it is freed and nulled on
                    // leaving, so every entry builds a new one.
                    if (labelView == null) {
                        labelView = allocItem(getResourceString(5439489));
                        labelView.configure(39, 64, 80, -99, -99, 1, 8, 2, false);
                        labelView.show();
                    }
                    titleItem.show();
                } else if (action == 2) {
                    // Leaving hides the panel and restores what rememberSelection stored on entry
                    // before the label item is released.
                    titleItem.hide();
                    interrupted = false;
                    restoreSelection();
                    if (labelView != null) {
                        freeItem(labelView);
                    }
                    labelView = null;
                    if (hadSave && stateStack[stackTop - 1] != 66) {
                        setDialogFlag(true);
                    }
                }
                break;
        }
    }

    /**
     * Re-rack: the table goes back to its start layout, so no ball counts as pocketed or out and
     * the rack's counts start again.
     */
    private static void resetScores() {
        finishedMask = 0;
        activeMask = 0;
        pocketedCount = 0;
        isGameOver = false;
    }

    /**
     * Drops the bonus state of game mode 1 together with the bonus lines that were about to be
     * shown.
     */
    private static void resetBonus() {
        bonusAwarded = false;
        bonusVisible = false;
        bonusShown = false;
    }

    /**
     * Points the camera back along +y and centres the cue-tip offset, as at the start of a turn.
     */
    private static void resetCamera() {
        setVectorXY(cameraPos, 0, 16384);
        setVectorXY(cursorPos, 0, 0);
        cameraAngle = 0;
    }

    /**
     * Puts the cue back at rest: the swing starts again from 131072 with no power.
     */
    private static void resetCue() {
        swingPos = 131072;
        fadeAlpha = 0;
        needsRedraw = false;
    }

    /**
     * Shows in the active side's bar how many of its balls, those whose bit is set in its group
     * word, are still on the table.
     */
    private static void updateBar() {
        int left = 0;
        for (int i = 1; i < 16; i++) {
            if (!balls[i].hidden && (channelVolume[(activeIndex << 2) + 0] & 1 << balls[i].type) != 0) {
                left++;
            }
        }
        barViews[activeIndex].value = left;
        barViews[activeIndex].dirty = true;
    }

    /**
     * Called once the shot's counts have been turned into the bonus: the per-shot counts start
     * again for the next shot, while the streak carries over.
     */
    private static void updateStats() {
        pocketedCount = 0;
        isLocked = false;
        isBusy = false;
    }

    /**
     * Ends the round with side as its winner, -1 for none; the position stays locked until the
     * next turn starts.
     */
    private static void finishRound(int side) {
        winnerSide = side;
        positionLocked = true;
        canControl = false;
    }

    /**
     * The 8-ball went down during the opening steps of the rule sequence: the rack is restored
     * (endGame) and the sequence ends.
     */
    private void handleBlackPocketed() {
        endGame();
        setSlot(-1);
    }

    /**
     * Clears what each side holds for the round: its flag words, its foul count and its cleared
     * mark; each side's group word (word 0) and the balls it may hit first (word 1) open the table,
     * every ball but the cue ball and the black, until the first pocketed ball assigns the groups.
     */
    private static void resetSlots() {
        initChannelsCount();
        foulStreak[0] = 0;
        foulStreak[1] = 0;
        playerCleared[0] = false;
        playerCleared[1] = false;
    }

    /**
     * Sets the speed level both sides' cursors show, and the matching word 1 of each side.
     */
    private static void applyMode(int level) {
        fadeState = (byte) level;
        cursorSprites[0].animation = (short) level;
        cursorSprites[1].animation = (short) level;
        channelVolume[1] = 1 << level;
        channelVolume[5] = 1 << level;
    }

    /**
     * Stops the shot and event effects: accuracy bonus, effect clock and event timer.
     */
    private static void resetEffects() {
        accuracy = 0;
        effectTime = 0;
        eventTimer = 0;
    }

    /**
     * Puts every listed object's view back to its plain state: not frozen, not animating, and
     * redrawn when next shown.
     */
    private static void resetSpriteStates() {
        for (Sprite sprite = firstObject; sprite != null; sprite = sprite.next) {
            sprite.view.frozen = false;
            sprite.view.animated = false;
            sprite.view.dirty = true;
        }
    }

    /**
     * Before the level's objects are reloaded, both sides' words are cleared and their group words
     * and first-hit words (words 0 and 1) open the table (65278: every ball but the cue ball and
     * the black), and isReady is set, as setupFlags sets it, so that rule step 6 gives the groups
     * by the first pocketed ball.
     */
    private static void initChannelsCount() {
        for (int i = 0; i < channelVolume.length; i++) {
            channelVolume[i] = (i & 2) == 0 ? 65278 : 0;
        }
        isReady = true;
    }

    /**
     * After the objects are placed, the first turn goes to side 0 with the cue at rest and nothing
     * queued.
     */
    private static void prepareState() {
        activeIndex = 0;
        layoutMode = 0;
        unitPlaced = false;
        needsRedraw = false;
        swingPos = 131072;
        clearQueue();
    }

    /**
     * Marks whether the shot is running.
     */
    private static void setShotActive(boolean active) {
        isStarted = active;
    }

    /**
     * An event's effect is its sound.
     */
    private static void triggerEffect(int sound) {
        playSound(sound);
    }

    /**
     * Starts the shot clock from this frame.
     */
    private static void resetTimer() {
        shotStartTime = clockMillis;
    }

    /**
     * Releases the resources of groups 0 to 2 of the current level, the ones prepareLevel
     * requests, and marks the level as not loaded.
     */
    private static void unloadLevel() {
        for (int gridType = 0; gridType < 3; gridType++) {
            if (isValidIndex(gridType, loadMode, 0)) {
                for (int entry = 0; entry < frameGrid[gridType][loadMode].length; entry++) {
                    releaseResource(frameGrid[gridType][loadMode][entry]);
                }
            }
        }
        levelUnlocked[loadMode] = false;
        updateResources(-1);
    }

    /**
     * Hides every object's view and empties the object list, so the next level's records start a
     * new one.
     */
    private static void clearSprites() {
        stopList();
        firstObject = null;
        lastObject = null;
    }

    /**
     * Loads whatever is still requested and returns how many resources that was, for the progress
     * count.
     */
    private static int finishLoading() {
        int pending = getPendingLoadCount();
        updateResources(-1);
        return pending;
    }

    /**
     * Builds the level's layer 4 entry, a component id of table 112, as initComponent does.
     */
    private static void loadSoundClip(int resource) {
        initComponent(resource);
    }

    /**
     * True when the selected save row holds a game: resetSlot leaves column 0 at 0.
     */
    private static boolean isSaveAvailable() {
        return bannerGrid[saveSlot][0] != 0;
    }

    /**
     * Shows the name stored in save row slot on the status item.
     */
    private static void showProfile(int slot) {
        setItemText(cursorItem, bannerBuffers[slot][0].toString());
        cursorItem.dirty = true;
    }

    /**
     * The career is finished: its count of beaten opponents starts again.
     */
    private static void resetProgress() {
        bannerGrid[saveSlot][4] = 0;
    }

    /**
     * Stops the playing sound and requests the music resource; the caller's updateResources
     * loads it.
     */
    private static void setMusic(int resource) {
        stopSound();
        requestResource(resource);
    }

    /**
     * 1 while sound can be played and is switched on, 0 otherwise.
     */
    private static int soundLevel() {
        return soundAvailable && introShown ? 1 : 0;
    }

    /**
     * Start of play: the balls and the HUD of both sides are shown and placed.
     */
    private static void prepareTurn() {
        updateGame();
        redrawScene = true;
    }

    /**
     * Ball in hand: the cue ball is back in play and shown, the placement marker is put on it and
     * shown, and moving starts at the lowest speed.
     */
    private static void prepareAim() {
        aimSpeed = 16384;
        unitPlaced = false;
        activeUnit.removed = false;
        activeUnit.inactive = false;
        activeUnit.view.show();
        ballSprite.setPosition(activeUnit.x, activeUnit.y);
        ballSprite.inactive = false;
        ballSprite.removed = false;
        ballSprite.view.setAnimation(1);
        ballSprite.view.show();
        ballSprite.update();
    }

    /**
     * Takes the camera's new heading as the cue ball's direction once the camera has moved.
     */
    private static void commitCamera() {
        normalizeVector(cameraPos);
        setVector(activeUnit.direction, cameraPos);
        redrawScene = true;
    }

    /**
     * Start of the back-swing: the cue is drawn back from where it rests by a length that grows
     * with the chosen power (up to 8 units, 131072, at full power), and the stroke follows once it
     * is past that point. No replay is recorded for the shot.
     */
    private static void startTimeSetup() {
        swingThreshold = swingPos + (cameraAngle << 3);
        replayFrames = -1;
        replayMode = 3;
        replayDelay = 0;
        replayIndex = 0;
    }

    /**
     * While the balls roll, each ball still in play has its view put on its position.
     */
    private static void updateBalls() {
        for (int i = 0; i < 16; i++) {
            if (!balls[i].removed) {
                balls[i].view.visible = trackBalls;
                balls[i].draw();
            }
        }
    }

    /**
     * Puts the view of every ball in the list on its position, under the current table offset.
     */
    private static void updateLayout() {
        for (Sprite sprite = Sprite.first; sprite != null; sprite = sprite.next) {
            if (!sprite.removed) {
                sprite.draw();
            }
        }
    }

    /**
     * Moves the HUD with the table offset after a change of side; the bar whose place the table
     * slides over (the right one for layoutMode 0, else the left) is taken off.
     */
    private static void scrollLayout() {
        barViews[layoutMode == 0 ? 1 : 0].hide();
        drawHud();
    }

    /**
     * Clears what belongs to the shot just played: its power and its accuracy bonus. A shot that
     * ends the turn (flag 2: a miss or a foul) passes it to the other side, unless it also ends the
     * frame (8 or 0x10): state 6 then reads the result for the shooter.
     */
    private static void resetShotState() {
        if ((flags & 2) != 0 && (flags & 0x18) == 0) {
            nextToggle();
        }
        fadeAlpha = 0;
        accuracy = 0;
        effectTime = 0;
        canControl = false;
    }

    /**
     * A bonus count is shown in appMode 4 once it is above zero.
     */
    private static boolean hasBonus() {
        return appMode == 4 && bonusCount > 0;
    }

    /**
     * After the result, the contacts and result flags of the shot are dropped, and the next turn
     * starts with the unit not yet placed.
     */
    private static void endShot() {
        attackCounter = 0;
        flags = 0;
        unitPlaced = false;
    }

    /**
     * Starts the bonus display from its first line.
     */
    private static void startBonus() {
        bonusVisible = true;
        eventLimit = 0;
        bonusShown = false;
    }

    /**
     * The shot is played again: every ball goes back to where it stood when the shot started,
     * with its view there, and the cue is back at rest.
     */
    private static void restartShot() {
        for (Sprite sprite = Sprite.first; sprite != null; sprite = sprite.next) {
            sprite.reset(sprite.home);
        }
        updateLayout();
        swingPos = 131072;
        fadeAlpha = 0;
        needsRedraw = false;
        positionLocked = false;
        attackCounter = 0;
        flags = 0;
    }

    /**
     * After a pause the HUD views are drawn again over the restored picture.
     */
    private static void refreshHud() {
        for (int side = 0; side < 2; side++) {
            iconItems[selectedPair[side]].dirty = true;
            barViews[side].dirty = true;
            cursorSprites[side].dirty = true;
            arrows[side].dirty = true;
        }
        redrawScene = true;
    }

    /**
     * When the balls have stopped, the rule steps judge the contacts recorded during the roll and
     * updateTurn applies their result.
     */
    private void settleShot() {
        walkNodes();
        updateTurn();
    }

    /**
     * Gives side activeIndex the team: its number, its name on the side's name label and its
     * colours.
     */
    private static void selectTeam(int team) {
        selectedPair[activeIndex] = team;
        optionTexts[activeIndex] = getResourceString(5636149 + team);
        setItemText(arrows[activeIndex], optionTexts[activeIndex]);
        ButtonNode.loadPalette(playerPalettes[activeIndex]);
    }

    /**
     * Back to team selection: no team is chosen, and the team names are read for the browser.
     */
    private static void resetTeams() {
        selectedPair[0] = -1;
        selectedPair[1] = -1;
        teamCursor = 0;
        handKind = 0;
        // One name per team icon (components 46 to 54), the same strings selectTeam shows.
        teamNames = new String[9];
        for (int i = 0; i < teamNames.length; i++) {
            teamNames[i] = getResourceString(5636149 + i);
        }
    }

    /**
     * Confirms the option row under the cursor on the options screen: row 0 switches sound, row 1
     * the second toggle while it is active, and row 2 keeps the previewed palette if it is
     * unlocked.
     */
    private static void confirmStage() {
        switch (cursor) {
            case 0:
                introShown = !introShown;
                if (!introShown) {
                    stopSound();
                }
                setItemText(buttons[3], getResourceString(introShown ? 5636098 : 5636099));
                buttons[3].dirty = true;
                break;
            case 1:
                if (buttons[4].active) {
                    eventOn = !eventOn;
                    setItemText(buttons[4], getResourceString(eventOn ? 5636098 : 5636099));
                    buttons[4].dirty = true;
                }
                break;
            case 2:
                if ((1 << selectedPalette & unlockedPalettes) != 0) {
                    playerPalettes[unitTarget[activeIndex] == -1 ? activeIndex : 0] = selectedPalette;
                }
                break;
            default:
                break;
        }
    }

    /**
     * On the palette row, the other key pair steps the previewed palette; item 5 shows its colour
     * 3 and loops while the palette is locked.
     */
    private static void updatePaletteSelect() {
        if (cursor != 2) {
            return;
        }
        int step = readKeyPair(262160, 524352);
        if (step != 0) {
            int count = ButtonNode.paletteData.length;
            selectedPalette = (selectedPalette + step + count) % count;
            ButtonNode.loadPalette(selectedPalette);
            buttons[5].value = ButtonNode.paletteData[selectedPalette][3];
            buttons[5].looping = (1 << selectedPalette & unlockedPalettes) == 0;
            buttons[5].dirty = true;
        }
    }

    /**
     * Builds the main menu's frame, with the clip window the list scrolls in, and its cursor.
     */
    private static void buildMenu() {
        createPanel();
        createCursor();
    }

    /**
     * The status item under the menu shows the string 5505030 and the jukebox state.
     */
    private static void createStatusSprite() {
        cacheItem = allocItem(getResourceString(5505030) + defaultFlag);
        cacheItem.configure(39, 64, 65, -99, -99, 1, 6, 2, false);
    }

    /**
     * A cutscene plays its sprite's animation once and then waits 1500 ms (state 55).
     */
    private static void startCutscene() {
        cutsceneTime = 1500;
        cutsceneImages = new Image[0];
        if (cutsceneSprite != null) {
            cutsceneSprite.setAnimation(0);
            cutsceneSprite.looping = false;
            cutsceneSprite.show();
        }
    }

    /**
     * Loads the logo's resources and builds its node (component 91).
     */
    private static void loadLogo() {
        requestResource(89);
        requestResource(98);
        updateResources(-1);
        initComponent(91);
    }

    /**
     * Opens the text page of textPageType. Types 0 to 2 take their title and text from
     * openTextScreen; type 3 comes with pageTitle and pageText already set. State 66 scrolls the
     * text, so its lines and first labels are made here; state 69 pages pageText itself.
     */
    private void openPage() {
        if (textPageType != 3) {
            openTextScreen();
            pageTitle = scrollTitle;
            pageText = scrollText;
        } else {
            scrollTitle = pageTitle;
            scrollText = pageText;
        }
        if (stateStack[stackTop] == 66) {
            scrollLines = null;
            initScrollText();
            pageLines = scrollLines;
            lineCount = scrollLineCount;
            pageItemCount = visibleScrollLines;
        }
    }

    /**
     * Leaves the page. A page shown on its own way into the game goes on: the story (type 0) to
     * the match introduction, the ending (type 1) to the main menu; any other page returns to the
     * screen it was opened from.
     */
    private void closePage() {
        if (autoAdvance && textPageType == 0) {
            replaceState(60);
        } else if (autoAdvance && textPageType == 1) {
            setRootState(37);
        } else {
            popState();
        }
    }

    /**
     * Draws the page title above the scrolling text, over the background just drawn.
     */
    private static void drawPageTitle() {
        drawLines(canvasGraphics, pageTitle, 64, 10, 0);
    }

    /**
     * Starts the title screen's music track unless it is already playing.
     */
    private static void startIntro(int track) {
        if (getActiveSound() != track) {
            stopSound();
            playSoundIfEnabled(track, true);
        }
    }

    /**
     * Opens the spin panel of state 10 over the table, built like component 43, and freezes the
     * views behind it; the state's exits hide it and unfreeze them.
     */
    private static void startLevelPrep() {
        if (mapView.type != 43) {
            mapView.configure(43, -18, 44, 0, -99, -99, -99, 2, true);
        }
        mapOpen = true;
        mapView.show();
        mapView.dirty = true;
        focusNode.view.frozen = true;
        exitButton.frozen = true;
        activeUnit.view.frozen = true;
    }
}
