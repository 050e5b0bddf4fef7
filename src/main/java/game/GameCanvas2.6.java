/*
 * A Canvas game screen that keeps nearly all of its state in static fields. It serializes high
 * scores and settings as little-endian byte records and steers the active unit's aim with integer
 * vectors. It also manages the two soft-key label bubbles, draws panels, a four-way mirrored radar
 * frame and a tiled background, and picks a redraw for each dialog step. The methods talk through
 * shared fields: collectTargets fills eventTable for cycleTarget to walk, rotateCamera,
 * cycleTarget and updateTarget set cameraPos for placeSprite, and bannerAlpha records what
 * setLabels shows so clearSlot and rememberSelection can use it.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable {
    private static Object[] cachedResources;
    private static byte[] resourceData;
    private static int[] resourceOffsets;
    private static DataInputStream resourceStream = null;
    private static Player player;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];
    static int currentSound = -1;
    private static ButtonNode focusedNode;
    private static byte loadStep;
    static int lastKeys;
    static int keyState;
    static int keyCode;
    static int frameCounter;
    static int tickCounter = 0;
    static Sprite spriteHead = null;
    static Sprite selectedSprite;
    static Sprite spriteTail = null;
    static int viewX;
    static int viewY;
    static int viewDepth;
    static int[] channelVolume = new int[8];
    static int stepCount;
    static int timer;
    static boolean paused;
    static int scrollX;
    static int scrollY;
    static int scrollSpeed;
    int state;
    static int pointerX;
    static int pointerY;
    static int selection;
    static int[][] markers = new int[5][2];
    static int selectionCount;
    static int selectionOffset;
    public static String statusText = null;
    static byte soundMode;
    static boolean repaintNeeded;
    static boolean running;
    static boolean loading;
    static boolean initialized;
    static byte[] levelData;
    static int bonusB;
    static int gameMode;
    static int reverbLevel;
    static int activeRow;
    static String[] labelText;
    static int[][] highScores;
    static boolean busyFlag;
    static boolean bonusAwarded;
    static byte fadeState;
    static boolean isGameOver;
    /**
     * Aim offset moved by panCamera, whose clamp keeps its length at or below 147456; placeSprite
     * maps that range onto its forward and side factors.
     */
    static int[] cursorPos = makeVector(0, 0);
    static int cameraAngle;
    static int fadeAlpha;
    static boolean cameraFollows = true;
    /**
     * Aim direction; placeSprite normalizes it before copying it into a sprite's position.
     */
    static int[] cameraPos = makeVector(0, 0);
    static int fadeMax = 131072;
    static Sprite activeUnit;
    /**
     * Soft-key label bubbles: index 0 is drawn at the left edge, index 1 right-aligned.
     */
    static ButtonNode[] bubbles = new ButtonNode[2];
    static int lastSelected = -1;
    static int hoverIndex = -1;
    static boolean pendingClear;
    /**
     * Clip rectangle as x, y, width, height, used by updateDialog instead of the full 128x160
     * screen when pendingClear is set.
     */
    static int[] layout = new int[4];
    static int colorA;
    static int colorTo;
    static int colorStart;
    static int backColor;
    static int attackCounter;
    static int phaseKind;
    static int lastRepeat;
    static boolean autoRepeat;
    static boolean invertY;
    static int speedStep = 1;
    static int maxEnergy = 7;
    static int flagMask = 63;
    static int activeIndex;
    static boolean hasPlayerTurn;
    static boolean introPlaying;
    static int[][] colorRamp;
    static int[] progress = new int[2];
    static int bonusCount;
    static Sprite[] carObjects = new Sprite[16];
    /**
     * Rows of [heading, carObjects index]; only the first eventCursor rows are valid, and
     * collectTargets sorts them by ascending heading.
     */
    static int[][] eventTable = new int[15][2];
    static int eventCursor;
    /**
     * Index into eventTable of the current target; -1 makes the next cycleTarget start again from
     * the camera heading.
     */
    static int eventLimit;
    static boolean eventOn = true;
    static ButtonNode alertSprite;
    static long lastFrameTime;
    static boolean isStarted;
    static boolean dialogSkipped;
    static int[] messageSizes = new int[2];
    static boolean dialogDone;
    /**
     * activeIndex is declared above and still 0 while statics initialize, so this starts at 46.
     */
    static int offsetX2 = 46 - GameCanvas2.activeIndex * 46;
    static int offsetY;
    static Image background;
    /**
     * Label id shown in each bubble slot, or -1 when the slot is empty, as isSlotUsed reads it.
     */
    static int[] bannerAlpha = new int[2];
    /**
     * Per-row values for up to three rows: index 3 is the score compared against highScores, index
     * 4 the level that getSlotValue and insertHighScore halve, and index 6 feeds extraStageCount.
     */
    static int[][] bannerGrid = new int[3][8];
    static StringBuffer[][] playerNames = new StringBuffer[3][1];
    /**
     * Sequence of dialog step ids; updateDialog reads the entry at slotCursor and sometimes the
     * one before it.
     */
    int[] slotIndexes = new int[8];
    int slotCursor;
    static Graphics canvasGraphics;
    static long clockMillis;
    static Random random;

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
        int level = bannerGrid[activeRow][4];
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
     * The resource must be acquired and loadPending run before getBytes2 can return it. Each of
     * the five records takes 10 bytes: a 4-byte string id for the name, a 4-byte score, then one
     * byte each for fields 0 and 2.
     */
    private static void loadDefaultScores() {
        acquire(109);
        loadPending(-1);
        byte[] data = getBytes2(109);
        int offset = 0;

        for (int row = 0; row < 5; ++row) {
            int nameId = readInt(data, offset);
            offset += 4;
            labelText[row] = getString(nameId);
            highScores[row][1] = readInt(data, offset);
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
        for (rank = 0; rank < 5 && bannerGrid[activeRow][3] < highScores[rank][1]; ++rank) {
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
        int completion = ((bannerGrid[activeRow][4] >> 1) + extraStageCount(bannerGrid[activeRow][6])) * 100 / 15;
        labelText[rank] = playerNames[activeRow][0].toString();
        highScores[rank][1] = bannerGrid[activeRow][3];
        highScores[rank][0] = progress[0];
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
        int flags = 0;
        if (eventOn) {
            flags = 1;
        }

        if (invertY) {
            flags |= 2;
        }

        stream.write((byte) flags);
        writeIntLE(stream, speedStep);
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
            byte flags = data[0];
            eventOn = (flags & 1) != 0;
            invertY = (flags & 2) != 0;
            // The offsets follow saveSettings: speedStep starts at byte 1 and the zero placeholder
            // at bytes 5 to 8 is skipped.
            speedStep = (data[1] & 255) + ((data[2] & 255) << 8) + ((data[3] & 255) << 16) + ((data[4] & 255) << 24);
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
        for (Sprite sprite = GameCanvas2.activeUnit; sprite != null && sprite.id <= 15; sprite = sprite.next) {
            // Masking with 0x28 leaves 0, 8, 32 or 40. The shift by 14 each way cancels, so the
            // move is 163 times that: 0, 1304, 5216 or 6520, never negative.
            sprite.moveBy(0, (int) (163L * ((random.nextInt() & 0x28) << 14) >> 14));
            sprite.moveBy((int) (163L * ((random.nextInt() & 0x28) << 14) >> 14), 0);
        }

    }

    private static void updateSpriteAnimation() {
        Sprite sprite = GameCanvas2.activeUnit;

        while (true) {
            if (sprite != null && sprite.id <= 15) {
                // Sprites with ids up to 8 always show frame 2; ids 9 to 15 get a random frame
                // from 2 to 5.
                int frame = sprite.id <= 8 ? 2 : (random.nextInt() & 3) + 2;
                sprite.animator.setFrame(frame);
                sprite = sprite.next;
                continue;
            }

            return;
        }
    }

    /**
     * Sets up a launch from the aim state. Full power uses 16384, otherwise cameraAngle. The
     * multiply by 16384 and shift by 14 cancel, so the angle is power * 275, which is 4505600 at
     * full power.
     */
    static void placeSprite(Sprite activeSprite, boolean fullPower) {
        int power = fullPower ? 16384 : GameCanvas2.cameraAngle;
        int[] cursor = cursorPos;
        GameCanvas2.normalizeVector(cameraPos);
        GameCanvas2.setVector(activeSprite.position, cameraPos);
        activeSprite.angle = (int) ((long) power * 275L * 16384L >> 14);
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
     * Acts only when lastRepeat names a goal. It places activeUnit's target at full power and sets
     * autoRepeat when pathCost finds a cost below Integer.MAX_VALUE, the bound passed in.
     */
    private static void updateTarget() {
        if (lastRepeat > 0) {
            Sprite goal = carObjects[lastRepeat];
            placeSprite(activeUnit.target, true);
            autoRepeat = Sprite.pathCost(2147483647, carObjects[0].target, goal) < 2147483647;
            if (autoRepeat) {
                // In phase 2 the camera aims at car 3 instead of the goal.
                Sprite aim = phaseKind == 2 ? carObjects[3] : goal;
                GameCanvas2.setVectorXY(GameCanvas2.cameraPos, aim.x - GameCanvas2.activeUnit.x, aim.y - GameCanvas2.activeUnit.y);
            }
        }

    }

    /**
     * Steps through the sorted headings from collectTargets and points cameraPos at the chosen
     * car; it does nothing when there are no targets.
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
            Sprite aim = carObjects[eventTable[eventLimit][1]];
            GameCanvas2.setVectorXY(GameCanvas2.cameraPos, aim.x - GameCanvas2.activeUnit.x, aim.y - GameCanvas2.activeUnit.y);
            if (lastRepeat > 0) {
                Sprite goal = carObjects[phaseKind == 2 ? 3 : lastRepeat];
                autoRepeat = goal.id == eventTable[eventLimit][1];
            }

        }
    }

    /**
     * Gathers every visible car except activeUnit whose id bit is set in the mask for the active
     * player. It records the car's heading from activeUnit and resets the cycle position.
     */
    private static void collectTargets() {
        eventCursor = 0;
        eventLimit = -1;

        for (int index = 0; index < 16; ++index) {
            Sprite sprite;
            // The mask index is activeIndex * 4 + 1, and channelVolume has 8 entries, so
            // activeIndex must be 0 or 1. Index 1 reads channelVolume[5], and car id 3 tests bit
            // value 8.
            if (!(sprite = carObjects[index]).hidden && sprite != GameCanvas2.activeUnit && (channelVolume[(activeIndex << 2) + 1] & 1 << sprite.id) != 0) {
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

        alertSprite.dirty = true;
    }

    /**
     * Clears the aim state for a new shot. Outside the player's turn the camera points along +y at
     * (0, 16384), and rotateCamera(0) only resets the target cycle and reruns updateTarget.
     */
    private static void resetGame() {
        GameCanvas2.attackCounter = 0;
        GameCanvas2.fadeMax = 131072;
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
        if (introPlaying && (gameMode == 0 || gameMode == 1)) {
            // Scanning stops once two matching cars are found, so fadeState gets the car's index
            // only when exactly one car matches, and 0 otherwise.
            for (int index = 1; index < 16 && found <= 1; ++index) {
                if (!GameCanvas2.carObjects[index].hidden && (channelVolume[(activeIndex << 2) + 0] & 1 << GameCanvas2.carObjects[index].id) != 0) {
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
            String text = getString(leftLabel);
            setItemText(bubbles[0], text);
            bubbles[0].posX = 2;
            bubbles[0].posY = 152;
            bubbles[0].offset = 0;
            bubbles[0].refresh();
        } else {
            clearSlot(0);
        }

        if (rightLabel != -1) {
            bannerAlpha[1] = rightLabel;
            String text = getString(rightLabel);
            setItemText(bubbles[1], text);
            // Right-aligns inside 126 with a 2 px margin: text 30 wide starts at 94.
            bubbles[1].posX = 126 - measureWidth(text) - 2;
            bubbles[1].posY = 152;
            bubbles[1].offset = 0;
            bubbles[1].refresh();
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
     * Draws with the color already set on canvasGraphics, shifted right by offsetX2. Mode 1 while
     * busy draws only the lower divider line and circle at y 103.
     */
    private static void drawFrame() {
        int top;
        if (gameMode == 1) {
            if (busyFlag) {
                top = 0;
                canvasGraphics.setClip(10 + offsetX2, 103, 63, 31);
                canvasGraphics.drawLine(26 + offsetX2, 103, 56 + offsetX2, 103);
                canvasGraphics.drawArc(26 + offsetX2, 90, 30, 30, 180, 360);
                return;
            }

            top = 0;
            canvasGraphics.setClip(10 + offsetX2, 9, 63, 125);
            canvasGraphics.drawRect(10 + offsetX2, 9, 62, 124);
        } else {
            // In other modes the frame runs from top down to y 134: top 10 normally, or 103 while
            // busy, which gives a height of 31.
            top = busyFlag ? 103 : 10;
            canvasGraphics.setClip(10 + offsetX2, top, 63, 133 - top + 2);
            canvasGraphics.drawRect(10 + offsetX2, top, 62, 133 - top + 1);
        }

    }

    /**
     * colorA is the goal and colorTo the color drawn. Once they match, the goal flips between
     * colorStart and backColor, so the frame pulses between the two.
     */
    private void fadeColor() {
        if (colorA == colorTo) {
            GameCanvas2.colorA = colorA == colorStart ? backColor : colorStart;
        } else {
            int[] target = new int[]{(GameCanvas2.colorA & 16711680) >> 16, (GameCanvas2.colorA & '\uff00') >> 8, GameCanvas2.colorA & 255};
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
        graphics.setClip(offsetX2, GameCanvas2.offsetY, 73 + offsetX2 + 10, 160 + GameCanvas2.offsetY);
        graphics.setColor(7345408);
        graphics.fillRect(offsetX2, GameCanvas2.offsetY, 4, 4);
        graphics.setColor(8932246);
        graphics.fillRect(offsetX2 + 73 + 10 - 4, GameCanvas2.offsetY, 4, 4);
        graphics.setColor(10166528);
        graphics.fillRect(offsetX2, GameCanvas2.offsetY + 144 - 4, 4, 4);
        graphics.setColor(3539840);
        graphics.fillRect(offsetX2 + 73 + 10 - 4, GameCanvas2.offsetY + 144 - 4, 4, 4);
        graphics.drawImage(image, offsetX2, GameCanvas2.offsetY, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, offsetX2 + 41, GameCanvas2.offsetY, 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 1, offsetX2, GameCanvas2.offsetY + image.getHeight(), 20);
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 3, offsetX2 + 41, GameCanvas2.offsetY + image.getHeight(), 20);
        int footerId = 19;
        // The footer resource is acquired and loaded before getImage fetches it.
        acquire(footerId);
        loadPending(-1);
        Image footer = getImage(footerId);
        graphics.drawImage(footer, offsetX2, 144, 20);
        graphics.drawImage(getImage(59), offsetX2 + 17, GameCanvas2.offsetY + image.getHeight(), 6);
        // The divider line and circle at y 103 are clipped to the lower section that drawFrame
        // outlines in busy mode.
        graphics.setClip(10 + offsetX2, 103, 63, 31);
        drawLineMarker(graphics, 10 + offsetX2, 103, 73 + offsetX2, 103, 26 + offsetX2, 90, 12381900);
        graphics.setClip(offsetX2, GameCanvas2.offsetY, 73 + offsetX2 + 10, 160 + GameCanvas2.offsetY);
        drawTick(graphics, 41 + offsetX2, 51);
        drawTick(graphics, 41 + offsetX2, 83);
    }

    private static void drawTitle() {
        ButtonNode.reset();
        drawRadar(canvasGraphics, background);
    }

    /**
     * Resource 165 is acquired and drawn first. A tile is then cut from image 22, dropping its top
     * 16 rows and 2 columns, and one exact pixel value is recolored.
     */
    private static void drawBackground(Graphics graphics) {
        int backgroundId = 165;
        acquire(backgroundId);
        loadPending(-1);
        drawImageAt(backgroundId, 0, 0);
        Image source = getImage(22);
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
        graphics.setClip(0, 0, 128, 160);
        drawImageAt(backgroundId, 0, 0);
        int tileY = 0;

        // Tiles the 128x160 screen row by row, clipping each tile to its own cell; a 34x48 source
        // gives 32x32 tiles, four across and five down.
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

                graphics.setClip(tileX, tileY, tileWidth, tileHeight);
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
        int slot = slotIndexes[slotCursor];
        switch (slot) {
            case 28:
            case 29:
            case 36:
            case 38:
            case 70:
                // Slot 38 passes only when bonusB or reverbLevel is 6; when it fails, the step
                // still ends below with a full-screen background.
                if (bonusB == 6 || slot != 38 || reverbLevel == 6) {
                    // The short-circuit means the previous entry is read only when slotCursor is
                    // at least 1, and the same holds at the next check.
                    if (slotCursor == 0 || slotIndexes[slotCursor - 1] == 53 && (bonusB == 2 || bonusB == 3)) {
                        GameCanvas2.dialogDone = true;
                        GameCanvas2.isStarted = false;
                        GameCanvas2.canvasGraphics.setClip(0, 0, 128, 160);
                        drawBackground(canvasGraphics);
                        return;
                    }

                    // A step that is neither skipped nor preceded by step 53 breaks out to the
                    // title redraw.
                    if (!dialogSkipped && slotIndexes[slotCursor - 1] != 53) {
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
                // Other steps fall through to the title redraw only when started; otherwise
                // nothing changes.
                if (isStarted) {
                    break;
                }
                return;
        }

        GameCanvas2.dialogDone = true;
        GameCanvas2.isStarted = false;
        drawTitle();
    }
}
