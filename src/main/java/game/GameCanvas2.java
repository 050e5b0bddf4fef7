/*
 * Manages the game's packed resources and its sounds, and supplies small number and text helpers,
 * all through static state. Resources are numbered globally from 0 to 166 across nine files, read
 * as /MDPL/0 to /MDPL/8. requestResource and releaseResource only mark entries and adjust per-file
 * counters. updateResources later frees and reads them, either in one go or in time-limited slices
 * that resume where the previous call stopped. initResources must run before any of these.
 * Playback builds one shared MMAPI Player from a loaded resource's bytes, so a sound's resource
 * has to be loaded before the sound is played.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Nearly every field is static, so all instances and threads share one loader, one player and one
 * set of game values; only a few arrays and counters belong to an instance.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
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
     */
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];
    private static int currentSound;
    /**
     * Written by playSound and read later by the playback thread, so it always holds the most
     * recent request.
     */
    static int requestedSound = -1;
    public static byte[] byteData;
    static StringBuffer textBuffer;
    private static Sprite sprite1;
    private static Image[] images = {null, null};
    private static int intValue1 = -1;
    private static byte byteValue1;
    private static byte byteValue2;
    private static byte byteValue3;
    private static byte byteValue4;
    private static int intValue2 = 0;
    private static int intValue3 = 0;
    private static int intValue4 = -1;
    static int intValue5;
    static int intValue6;
    static int intValue7;
    static int intValue8;
    static int intValue9;
    static int intValue10 = 0;
    static boolean flag1;
    static int[] intArray1 = new int[16];
    static int[] intArray2;
    static int[] intArray3;
    static GameObject object1 = null;
    static Sprite sprite2;
    static GameObject object2;
    static GameObject object3 = null;
    static int intValue11 = 0;
    static int intValue12;
    static int intValue13;
    static int[] intArray4 = null;
    static int intValue14;
    static int intValue15;
    static int intValue16;
    static int intValue17;
    static int intValue18;
    static int intValue19;
    static int intValue20;
    static boolean flag2;
    static int[] intArray5 = new int[8];
    static int[] intArray6 = new int[2];
    static int intValue21;
    static int intValue22;
    static boolean flag3;
    static boolean flag4;
    static GameObject[] objects1;
    static int intValue23;
    static int intValue24;
    static int intValue25;
    int[] intArray7 = new int[8];
    int intValue26;
    static int intValue27;
    static int intValue28;
    static int intValue29;
    static int[] intArray8;
    static int[][] intGrid1 = new int[5][2];
    static boolean flag5;
    static boolean flag6;
    static GameObject object4;
    static int intValue30;
    static int intValue31;
    static Object[][] objectTable = new Object[60][5];
    static int intValue32;
    static int[] intArray9 = new int[24];
    static int intValue33;
    static int intValue34;
    static byte byteValue5;
    static boolean flag7;
    static int intValue35;
    static int intValue36 = 0;
    int[] intArray10 = new int[8];
    int intValue37;
    public static int[] intArray11 = {2, 3, 4, 5, 10};
    public static int[] intArray12 = {1, 2};
    public static int[] intArray13 = {4};
    public static int intValue38 = 0;
    /**
     * Static initializers run in textual order, so intValue38 is already 0 here and this gives 1,
     * and intValue40 gives 2.
     */
    public static int intValue39 = GameCanvas2.intValue38 + 1;
    public static int intValue40 = GameCanvas2.intValue39 + 1;
    public static byte byteValue6 = 0;
    public static String fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
    public static String text1 = null;
    public static Sprite sprite3 = null;
    public static long longValue1 = 0L;
    public static int intValue41 = 90000;
    /**
     * Copies intValue41 once at class load; later changes to intValue41 do not reach it.
     */
    public static int intValue42 = GameCanvas2.intValue41;
    static Image image1 = null;
    static int intValue43;
    static boolean flag8;
    static boolean flag9;
    static boolean flag10;
    static boolean flag11;
    static byte byteValue7;
    static byte byteValue8;
    static boolean[] flags1 = new boolean[2];
    static boolean flag12;
    static int intValue44;
    static boolean flag13;
    static boolean flag14;
    static boolean flag15;
    static boolean flag16;
    static boolean flag17;
    static boolean flag18;
    static boolean flag19;
    static boolean flag20;
    static boolean flag21;
    static boolean flag22;
    static boolean flag23;
    static boolean flag24;
    static boolean flag25;
    static boolean flag26;
    static boolean flag27 = true;
    static boolean flag28 = false;
    static int intValue45;
    static int intValue46;
    static int intValue47;
    static int intValue48;
    static int intValue49;
    static int intValue50;
    static GameObject object5;
    static int intValue51;
    static int[] intArray14 = createPoint(0, 0);
    static boolean flag29;
    static boolean flag30;
    static int intValue52;
    static int intValue53;
    static int intValue54;
    static int intValue55;
    static int[][][] intCube1;
    static boolean[] flags2;
    static int intValue56;
    static int intValue57;
    static int intValue58;
    static int intValue59;
    static int intValue60;
    static int intValue61;
    static int intValue62;
    static int intValue63;
    static int intValue64;
    static int intValue65;
    static int intValue66;
    static boolean flag31;
    static int intValue67;
    static int intValue68 = 40;
    static int intValue69 = -32;
    static boolean flag32;
    static boolean flag33;
    static byte[] bytes1;
    static byte[] bytes2;
    static byte byteValue9;
    static int intValue70;
    static int intValue71;
    static int intValue72;
    static int intValue73;
    static int intValue74;
    static boolean flag34;
    static int intValue75;
    static String[] texts1;
    static int[][] intGrid2;
    /**
     * Each entry n equals n << 16, so the table holds 0 to 8 as 16.16 fixed-point values; 65536 is
     * 1.0.
     */
    static int[] fixedPointSteps = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};
    static byte byteValue10;
    static boolean flag35;
    static boolean flag36;
    static boolean flag37;
    static byte byteValue11;
    static byte byteValue12;
    static boolean flag38;
    static boolean flag39;
    static boolean flag40;
    static boolean flag41;
    static int[] intArray15 = createPoint(0, 0);
    static boolean flag42;
    static boolean flag43;
    static int intValue76;
    static int intValue77;
    static boolean flag44 = true;
    static boolean flag45;
    static boolean flag46;
    static long longValue2;
    static int[] intArray16 = createPoint(0, 0);
    static int intValue78 = 131072;
    static GameObject object6;
    static GameObject object7;
    static GameObject object8;
    static GameObject object9;
    static String[] texts2 = new String[50];
    static Sprite[] sprites1 = new Sprite[50];
    static Sprite sprite4;
    static Sprite sprite5;
    static Sprite sprite6;
    static Sprite sprite7;
    static Sprite[] sprites2;
    static Sprite[] sprites3;
    static Sprite[] sprites4 = new Sprite[9];
    static Sprite sprite8;
    static Sprite sprite9;
    static String[] texts3;
    static Sprite[] sprites5;
    static Sprite[] sprites6 = new Sprite[2];
    static int intValue79 = -1;
    static int intValue80 = -1;
    static Sprite[] sprites7 = new Sprite[3];
    static Sprite sprite10;
    static Sprite sprite11;
    static Sprite sprite12;
    static Sprite sprite13;
    static Sprite sprite14;
    static boolean flag47;
    static Sprite[] sprites8 = new Sprite[13];
    static int intValue81;
    static int intValue82;
    static int intValue83;
    static boolean flag48;
    static int intValue84;
    static Sprite sprite15;
    static Sprite sprite16;
    static Sprite sprite17;
    static boolean flag49;
    static boolean flag50;
    static boolean flag51;
    static int[] intArray17 = new int[4];
    static int[] intArray18 = new int[4];
    static int intValue85;
    static int intValue86;
    static int intValue87;
    static int intValue88;
    static int intValue89;
    static Sprite sprite18;
    static Sprite sprite19;
    static Sprite sprite20;
    static int intValue90;
    static int intValue91;
    static int intValue92;
    static Sprite sprite21;
    static Sprite sprite22;
    static String[] placeholderTokens = {"%a", "%p"};
    static int intValue93;
    static int intValue94;
    static int intValue95;
    static int intValue96;
    static GameObject[][] objectGrid = new GameObject[75][2];
    static int intValue97;
    static int intValue98;
    static int intValue99;
    static int intValue100;
    static boolean flag52;
    static int intValue101;
    static int intValue102;
    static boolean flag53;
    static boolean flag54;
    static boolean flag55;
    static boolean flag56;
    static int[][] intGrid3;
    static int intValue103 = 1;
    static int intValue104 = 7;
    static int intValue105 = 63;
    static int intValue106;
    static int intValue107;
    static int intValue108;
    static int intValue109;
    static int intValue110;
    static int intValue111;
    static int intValue112;
    static int[] intArray19;
    static byte[] bytes3;
    static int intValue113;
    static int[] intArray20 = new int[2];
    static String[] texts4 = new String[2];
    static int intValue114;
    static int intValue115;
    static int intValue116;
    static boolean flag57;
    static boolean flag58;
    static boolean flag59;
    static boolean flag60;
    static boolean flag61;
    static boolean flag62;
    static boolean flag63;
    static boolean flag64;
    static boolean flag65;
    static boolean flag66;
    static boolean flag67;
    static boolean flag68;
    static int intValue117 = 4096;
    static int intValue118 = 16384;
    static int intValue119;
    static int[][] intGrid4 = new int[2][4];
    static int[][] intGrid5;
    static int intValue120;
    static boolean flag69;
    static boolean flag70;
    static int intValue121;
    static int intValue122;
    static int intValue123;
    static int intValue124;
    static int[] intArray21 = new int[2];
    static short[] shorts1 = new short[32];
    static short[] shorts2 = new short[32];
    static byte[] bytes4 = new byte[160];
    static int intValue125;
    static int intValue126;
    static int intValue127;
    static int intValue128;
    static int intValue129;
    static GameObject object10;
    static GameObject[] objects2 = new GameObject[6];
    static GameObject[] objects3 = new GameObject[16];
    static int[][] intGrid6 = new int[15][2];
    static int intValue130;
    static int intValue131;
    static int intValue132;
    static boolean flag71 = true;
    static int intValue133;
    static boolean flag72;
    static Sprite sprite23;
    static Sprite sprite24;
    static Sprite sprite25;
    static String[] texts5;
    static boolean flag73;
    static boolean flag74;
    static long longValue3;
    static boolean flag75;
    static boolean flag76;
    static boolean flag77;
    static int[] intArray22 = new int[2];
    static int intValue134;
    static int intValue135;
    static int[] intArray23;
    static int[] intArray24;
    static boolean flag78;
    static int intValue136 = 750;
    static boolean flag79;
    static boolean flag80;
    static boolean flag81;
    static boolean flag82;
    static boolean flag83;
    static int intValue137;
    /**
     * intValue114 is declared above but has no initializer, so it is still 0 when this runs, and
     * the value starts as 46.
     */
    static int intValue138 = 46 - GameCanvas2.intValue114 * 46;
    static int intValue139;
    static Sprite[] sprites9 = new Sprite[1];
    static Sprite sprite26;
    static int intValue140;
    static int intValue141;
    static int intValue142;
    static boolean flag84;
    static boolean flag85;
    static String[] texts6 = new String[5];
    static Sprite sprite27;
    static boolean flag86 = true;
    static Sprite sprite28;
    static int intValue143;
    static int intValue144;
    static int intValue145;
    static int intValue146;
    static boolean flag87;
    static int intValue147;
    static Image image2;
    static String[] texts7;
    static String text2;
    static String text3;
    static int intValue148;
    static int intValue149;
    static int intValue150;
    static boolean flag88;
    static boolean[] flags3 = new boolean[2];
    static boolean flag89;
    static int[] intArray25 = new int[8];
    static int[] intArray26 = new int[2];
    static int[][] intGrid7 = new int[3][8];
    static StringBuffer[][] textBuffers = new StringBuffer[3][1];
    static int intValue151;
    static int intValue152;
    static int intValue153;
    static String[] texts8;
    static int[] intArray27;
    static long longValue4;
    int intValue154;
    Sprite[] sprites10 = new Sprite[2];
    static int intValue155;
    static int intValue156;
    int intValue157 = 0;
    int[] intArray28 = new int[8];
    int intValue158;
    static int intValue159;
    static int intValue160;
    long longValue5 = 0L;
    long longValue6;
    static boolean flag90;
    boolean flag91 = true;
    boolean flag92 = false;
    static boolean flag93;
    static boolean flag94;
    static boolean soundAvailable;
    static boolean soundEnabled;
    static boolean flag95;
    static Image image3;
    static Graphics graphics;
    /**
     * Declared volatile so a write made on one thread is seen by another without extra
     * synchronization.
     */
    volatile boolean flag96;
    static long startTime;
    long longValue7;
    static int intValue161;
    static int intValue162;
    static Random random;

    static {
        // Fills every cell of the 3 by 1 table with its own buffer of initial capacity 5, so
        // callers can append without null checks.
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 1; column++) {
                textBuffers[row][column] = new StringBuffer(5);
            }
        }
        texts8 = new String[4];
        intArray27 = new int[4];
        intValue155 = 160;
        intValue156 = 0;
        soundAvailable = true;
        soundEnabled = true;
        image3 = null;
        // Taken when the class is loaded, so time measured from it includes everything done since
        // then.
        startTime = System.currentTimeMillis();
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
            Object o = null;
            if (requestedSound >= 4) {}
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
                    GameCanvas2.stopPlayback();
                    try {
                        if (GameCanvas2.getPlayingSound() != -1) {
                            GameCanvas2.setCurrentSound(-1);
                        }
                        if (GameCanvas2.getPlayer() == null) {
                            GameCanvas2.loadSound(GameCanvas2.requestedSound);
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
        if (soundEnabled && sound != -1) {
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
}
