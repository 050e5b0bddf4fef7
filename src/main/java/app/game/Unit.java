/*
 * Models one game character and, through its static members, the story and dialog state that all
 * characters share. Each unit keeps a state byte array, a stats array sized from the statistic
 * table, and an 8.8 fixed-point position whose tile bits moveTo copies into the shared tile flags.
 * loadStatTable must run before any unit is built, because the constructor reads statCount and
 * default values through readStat. loadScript and loadMessages must run before evaluate and
 * checkDialogs. changeStat clamps a change and passes it to applyEvent, which queues phrases, sets
 * counters, timers and slots; drawDialog later splits that queue into pages and paints it.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Unit {
    /**
     * Statistic values indexed by statistic id, sized statCount. Ids this class reads directly
     * include 0 (sheet choice, giving unitId 7 + 2 * stats[0]), 1 (phrase id of the name), 22
     * (clamped to 0..1000000000 instead of by the table), 32 (copied from 4 while frames are
     * built) and 33 (the current action, written by setAction).
     */
    int[] stats;
    /**
     * Per-unit byte state with 21 entries. Indices used here: 2 action, 3 reacting flag, 4 saved
     * action (-1 none), 5 actor slot in ItemData.actors, 6 owner written into tile flags, 7 saved
     * facing (-1 none), 8 to 10 action timing, 11 animation kind, 12 leader unit index, 13 script
     * entry id, 14 path id, 15 frame group, 18 current path node (-1 not started), 20 active flag.
     */
    byte[] state;
    /**
     * X and y in 8.8 fixed point, so value >> 8 is the tile column or row. An x of -255 marks a
     * unit that moveTo has taken off the map.
     */
    int[] position;
    /**
     * Sprite bounds in screen pixels. The non-character paint pass refreshes it and uses it for
     * the visibility test.
     */
    int[] screenBox;
    /**
     * Null until resetSavedState runs; isActive and drawDialog check for null before they rely on
     * it.
     */
    byte[] savedState;
    /**
     * Per sprite sheet, the frame group that the next build fills. loadFrames and buildFrames each
     * add one after they finish, so every build writes a new group.
     */
    static byte[] frameCounters;
    /**
     * Ids picked by readTable from the script entry. applyStatEffects averages the player's
     * statistics at these ids, and condition op 10 tests whether an id is in the list.
     */
    byte[] statIds;
    byte[] itemIds;
    /**
     * Drawn by readTable with every id already in itemIds excluded, so when itemIds is non-null
     * the two lists share no value.
     */
    byte[] sortedIds;
    /**
     * Velocity from the last pushPosition call, mapped through ButtonNode.axisX and axisY with a
     * shift of 8 and then rotated.
     */
    int[] moveDelta;
    /**
     * Raw velocity from the last pushPosition call after ButtonNode.rotate has been applied to it.
     */
    int[] lastInput;
    static long dragStartTime;
    /**
     * Countdown per statistic. The player's constructor creates it and fills every entry with -1.
     * updateTimers acts on an entry only when it is exactly 0 and then reloads it.
     */
    static long[] timers;
    byte[] buffer;
    /**
     * Set by the non-character paint pass. The character pass and checkDialogs skip units whose
     * flag is false, so the non-character pass has to run first in a frame.
     */
    boolean visible;
    /**
     * Compared by checkDialogs with the squared reach of a choice entry; the entry counts as in
     * range when this value is at most that limit.
     */
    int experience;
    /**
     * Highest id raised through setPriority, or -1 when no id is held.
     */
    static int priority = -1;
    /**
     * Added to the animation id that pushPosition sets for the player. applyStatEffects sets it to
     * 4 while the player's statistic 15 is at least 50, and to 0 otherwise.
     */
    static int bonus = 0;
    /**
     * paint compares each unit with this one to choose the ready-indicator drawing instead of the
     * overlay drawing.
     */
    static Unit player;
    /**
     * paint creates it lazily when the action's overlay animation byte is not 0xFF and sets it
     * back to null otherwise. overlaySprite is kept once it has been created.
     */
    Actor shadowSprite;
    Actor overlaySprite;
    /**
     * While true, updateActions does nothing for this unit, and units that follow it as leader
     * wait as well.
     */
    boolean finished;
    /**
     * Read cursor into ButtonNode.scriptBytes. loadStats positions it, and each readTable call
     * moves it past one list.
     */
    static int dataOffset;
    static int statCount;
    /**
     * Raw statistic table. Byte 0 holds the count, records follow from byte 1, and offsets[type]
     * holds the start of each record.
     */
    static byte[] tableData;
    static int[] offsets;
    /**
     * Value that statistic 22 had before the most recent changeStat on it.
     */
    static int previousValue = -1;
    static int[] pathBuffer = new int[168];
    static int pathCount;
    static byte stateMode;
    static int pageIndex;
    /**
     * Speech text for the dialog box in drawPanel. drawDialog sets it from wrapText, and wrapLine
     * may cut it.
     */
    static String dialogText;
    /**
     * Queue of message strings, and the first one is drawn. A leading '#' marks a system message
     * and a leading '~' the speech of a unit.
     */
    static Vector messages = new Vector();
    /**
     * Sum of frame times, added only while the status panel is drawn.
     */
    static long animTime;
    boolean moved;
    /**
     * Screen pixels of the last computed position. paint reuses it while moved is false and both
     * parts are nonzero.
     */
    int[] screenPos = new int[2];
    /**
     * Per sprite sheet, the frame slots that buildFrames fills: row 0 serves sheet 0 and row 1
     * serves sheet 1.
     */
    static final int[][] tileIndices = {
            {0, 13, 19, 20, 21, 24, 26, 29, 41, 48},
            {0, 2, 4, 21, 23, 26, 29, 38, 45}};
    static String text;
    static int fontColor;
    static long clock;
    /**
     * Deadlines compared with ButtonNode.clockMillis, where 0 means unset. checkTimers inspects
     * entries 0 to 4.
     */
    static long[] eventTimers = new long[16];
    /**
     * Story flags written by events. resetGame sets entry 0 to 1 and the other entries to 0.
     */
    static byte[] eventFlags = new byte[6];
    static boolean[] eventSeen = new boolean[6];
    // Groups of reactions: a one-element row names the statistic, the following rows are
    // {threshold, previous limit, phrase id}.
    static short[][] eventTable = new short[][]{{10}, {1, 1, 219}, {10, 10, 220}, {25, 25, 221}, {45, 45, 222},
            {60, 60, 223}, {85, 85, 224}, {11}, {1, 1, 225}, {10, 10, 226}, {25, 25, 227}, {35, 35, 228},
            {60, 60, 229}, {80, 80, 230}, {12}, {10, 10, 231}, {25, 25, 232}, {45, 45, 233}, {60, 60, 234},
            {90, 90, 235}, {13}, {10, 10, 236}, {20, 20, 237}, {40, 40, 238}, {61, 61, 239}, {85, 85, 240}, {18},
            {1, 1, 244}, {10, 10, 245}, {20, 20, 246}, {35, 35, 247}, {45, 45, 248}, {70, 70, 249}, {95, 95, 250}};
    /**
     * Last text passed to setStatus.
     */
    static String statusText;
    static byte[] statOrder = new byte[]{14, 7, 17, 7, 10, 11};
    /**
     * Eight records of five bytes each: used flag, id, parameter, a byte that addSlot sets to 1,
     * and the phrase id minus 292.
     */
    byte[] slots;
    /**
     * Condition script. A little-endian offset for each condition starts at byte 2, and readOffset
     * reads it.
     */
    static byte[] scriptData;
    /**
     * Action ids that evaluate collects when filling; recentCount counts them.
     */
    static short[] recentIds = new short[16];
    static byte recentCount;
    /**
     * Message records, located through a word offset table that starts at byte 1.
     */
    static byte[] messageTable;
    /**
     * Choice entries. Byte 0 holds the entry count, and word offsets for each entry start at byte
     * 1.
     */
    static byte[] choiceTable;
    /**
     * drawDialog paints only while this is true and clears it after painting.
     */
    static boolean needsRedraw = true;
    /**
     * Pixel height of one text line. wrapText uses it to add up heights and wrapLine uses it to
     * count lines per page.
     */
    static int lineHeight;
    /**
     * Running height of wrapped text. wrapText builds it up, and wrapLine compares it with its
     * limit and resets it.
     */
    static int lineY;
    /**
     * Prefix type of the message on screen: 0 plain, 1 system ('#'), 2 speech ('~'). wrapLine puts
     * the matching prefix back on both parts of a split message.
     */
    static int textAlign;
    /**
     * Height in pixels that drawPanel and drawDialog use to centre text vertically in their boxes.
     */
    static int textHeight;
    /**
     * Set by event and dialog code. updateScene draws the map only while it is false, and it
     * clears the flag on every call.
     */
    static boolean busy;
    /**
     * Pixel target of the current path node, allocated when the unit first starts walking.
     */
    int[] waypoint;

    // Stores the current player and the unit's path id.
    final void resetSavedState() {
        // Entry 0 records the player id at this moment and entry 1 the path id; entry 2 stays 0.
        savedState = new byte[3];
        savedState[0] = (byte) ButtonNode.playerId;
        savedState[1] = state[14];
    }

    // Indicates whether the unit is currently active.
    final boolean isActive() {
        // Active requires state[20] to be set and then any one of these: no saved state, statistic
        // 32 other than 127, the same player id as when the state was saved, or state[19] set.
        if (state[20] == 1) {
            if ((savedState == null) ||
                    (stats[32] != 127) ||
                    (savedState[0] == ButtonNode.playerId) ||
                    (state[19] == 1)) {
                return true;
            }
        }
        return false;
    }

    // Moves to the specified position and marks the owner on the tile map.
    final void moveTo(int newX, int newY) {
        int tile;

        // The tile index is column + row * mapWidth. For position (0x340, 0x210) and mapWidth 20
        // that is 3 + 2 * 20 = 43. Bits 9 to 13 (mask 0x3E00) hold the owner and are cleared at
        // the old tile first.
        tile = (position[0] >> 8) + ((position[1] >> 8) * ButtonNode.mapWidth);
        ButtonNode.tileFlags[tile] &= ~0x3E00;

        position[0] = newX;
        position[1] = newY;

        // With the -255 sentinel the unit leaves the map and no tile is marked.
        if (newX == -255) {
            return;
        }
        tile = (position[0] >> 8) + ((position[1] >> 8) * ButtonNode.mapWidth);
        // Clearing before the OR keeps another owner's bits on the new tile from mixing with
        // state[6].
        ButtonNode.tileFlags[tile] &= ~0x3E00;
        ButtonNode.tileFlags[tile] |= (state[6] & 0xFF) << 9;
    }

    // Paints the unit and its overlays.
    final void paint(Graphics g, boolean isCharacter) {
        Actor sprite;
        int[] coordinate;
        int index;

        coordinate = new int[]{0, 0};
        sprite = ItemData.actors[state[5]];

        // Reuse the cached screen position while the unit hasn't moved.
        if ((!moved) && (screenPos[0] != 0) && (screenPos[1] != 0) && (!ButtonNode.inputLocked)) {
            coordinate = screenPos;
        } else {
            // toScreen writes pixel coordinates into the fresh array, which then becomes the new
            // cached position.
            ButtonNode.toScreen(position[0], position[1], coordinate);
            screenPos = coordinate;
        }
        // Cleared on every paint; moveToward and pushPosition set it again when the unit moves.
        moved = false;
        // actorDefs holds one leading byte and then five-byte records per action, and byte 4 of a
        // record is the overlay animation. Action 3 gives 1 + 15 = 16, so byte 20 is read.
        index = 1 + ((state[2] & 0xFF) * 5);
        index = ButtonNode.actorDefs[index + 4] & 0xFF;
        if (index != 0xFF) {
            if (shadowSprite == null) {
                shadowSprite = new Actor(ItemData.icons[1], 0, -34, sprite);
            }
            if (overlaySprite == null) {
                overlaySprite = new Actor(ItemData.icons[1], 0, 0, null);
            }
            shadowSprite.setAnim(index);
            overlaySprite.setAnim(index);
        } else {
            shadowSprite = null;
        }

        // Pixel coordinates are turned back into 8.8. The addition binds before the shift, so the
        // sprite sits 10 pixels below the computed point.
        sprite.x = (0 + coordinate[0] << 8);
        sprite.y = (10 + coordinate[1] << 8);

        // paint runs in two passes. With isCharacter false it sizes, tests and draws the body.
        // With isCharacter true it draws indicators only for units the first pass found visible.
        if (!isCharacter) {
            // Bounding box in screen pixels.
            screenBox = sprite.getPosition();
            for (index = 0; index < 4; index++) {
                screenBox[index] = (screenBox[index] >> 8);
            }

            visible = false;

            // The unit is visible when its box meets the area from x 0 to 128 and y 10 to 150.
            if (ButtonNode.isVisible(screenBox[0], screenBox[1], screenBox[2], screenBox[3], 0, 10, 128, 150)) {
                visible = true;

                sprite.sprite.frameNumber = state[15];
                sprite.paint(g);
                ButtonNode.drawUnit(g, this);
                // The shadow is drawn only in map scene 0, and only for the unit whose owner
                // equals currentOwner.
                if ((shadowSprite != null) && (ItemData.sceneType == 0) && (ButtonNode.currentOwner == state[6])) {
                    g.setClip(0, 10, 128, 140);
                    // Below frame 33 the indicator and overlay are drawn instead of the shadow,
                    // and the method returns before the shadow is painted.
                    if (shadowSprite.frame < 33) {
                        ButtonNode.drawSprite(sprite, sprite.facing == 0);
                        Actor indicator = ItemData.hudActors[18];
                        indicator.setAnim(4);
                        indicator.direction = 1;
                        indicator.sprite.draw(g, 4, 1, (indicator.x >> 8), (indicator.y >> 8), indicator.facing, 0, 0);
                        coordinate = indicator.getPosition();
                        overlaySprite.x = coordinate[0];
                        overlaySprite.y = coordinate[1];
                        overlaySprite.paint(g);
                        overlaySprite.step();
                        // Setting the frame to -1 makes the player's character pass restart the
                        // indicator with animation 3.
                        indicator.frame = -1;
                        return;
                    }
                    shadowSprite.paint(g);
                    shadowSprite.step();
                }
            }
            return;
        }

        if (!visible) {
            return;
        }

        g.setClip(0, 10, 128, 140);

        if (this == player) {
            // Ready indicator above the player.
            Actor indicator = ItemData.hudActors[18];
            // index holds the indicator frame. A frame of -1 starts animation 3. Otherwise
            // animation 4 follows once the sprite is done on frame 3, and index becomes 0xFF so
            // the circle below is drawn.
            index = indicator.frame;
            if (index == -1) {
                indicator.setAnim(3);
            } else {
                if (indicator.isDone() && index == 3) {
                    indicator.setAnim(4);
                }
                index = 0xFF;
            }
            indicator.paint(g);
            if (!indicator.isDone()) {
                indicator.step();
            }

            // The circle follows the indicator position and is drawn on every player pass after
            // the one that started the indicator.
            if (index == 0xFF) {
                coordinate = indicator.getPosition();
                Actor circle = ItemData.hudActors[17];
                circle.x = coordinate[0];
                circle.y = coordinate[1];
                circle.paint(g);
                if (!circle.isDone()) {
                    circle.step();
                }
            }
            return;
        }

        boolean imageFlag;
        boolean imageFlag2;
        boolean imageFlag3;

        // The three flags for drawSpriteUnit are set only in map scene 0, and only for the unit
        // whose owner equals the active index.
        if ((ItemData.sceneType == 0) && (ButtonNode.activeIndex == state[6])) {
            imageFlag = true;
            imageFlag2 = false;
            imageFlag3 = true;
        } else {
            imageFlag = false;
            imageFlag2 = false;
            imageFlag3 = false;
        }

        ButtonNode.drawSpriteUnit(g, sprite, imageFlag, imageFlag2, imageFlag3, this);
    }

    // Loads the statistics of a non-player character from the script data.
    private void loadStats(int introductionId) {
        int index;
        int mode;
        int count;
        int location;

        // findEntry(id, 0) locates the entry, and its byte at index + 1 becomes statistic 0.
        index = ButtonNode.findEntry(introductionId, 0);
        this.stats[0] = ButtonNode.scriptBytes[index + 1];

        // Byte 0 of the script gives mode, and the byte at 1 + mode * 2 is the length of the
        // statistic id list that follows it. The loop starts at 1, so the first listed id is not
        // read here.
        mode = ButtonNode.scriptBytes[0] & 0xFF;
        count = ButtonNode.scriptBytes[1 + (mode * 2)] & 0xFF;

        location = ButtonNode.findEntry(introductionId, 1);
        // Each field starts with a byte whose low two bits select its encoding. Kind 3 consumes no
        // further bytes and leaves the statistic unchanged.
        for (index = 1; index < count; index++) {
            int stat = ButtonNode.scriptBytes[1 + (mode * 2) + 1 + index] & 0xFF;
            int bits = ButtonNode.scriptBytes[location++] & 0xFF;
            int kind = bits & 0x03;

            if (kind == 0) {
                // Fixed value.
                stats[stat] = ButtonNode.scriptBytes[location];
                // Kind 0 stores one signed byte as it is.
                location++;
            } else if (kind == 1) {
                // Random value between two bounds.
                stats[stat] = ThirdSongLoader.randomInt(ButtonNode.scriptBytes[location],
                        ButtonNode.scriptBytes[location + 1] + 1);
                // Kind 1 consumes two bound bytes; the upper bound is passed to randomInt as its
                // value plus one.
                location += 2;
            } else if (kind == 2) {
                // One of the listed values.
                int choices = (bits & 0xFC) >> 2;
                // The upper six bits give the number of listed values. All of them are consumed
                // and the one at position pick is stored. Header 0x0E gives kind 2 with 3 choices;
                // pick 1 stores the second byte and location moves on by 3.
                int pick = ThirdSongLoader.randomInt(0, choices);
                while ((choices--) > 0) {
                    if (pick == 0) {
                        stats[stat] = ButtonNode.scriptBytes[location];
                    }
                    location++;
                    pick--;
                }
            }
        }

        // findEntry with -1 gives the start of three lists, which are read in this order.
        // sortedIds leaves out any id that is in itemIds.
        dataOffset = ButtonNode.findEntry(introductionId, -1);
        statIds = readTable(null);
        itemIds = readTable(null);
        sortedIds = readTable(itemIds);

        // Pick the name phrase.
        int slot = ButtonNode.findSlot(introductionId);
        // A found slot gives name phrase 209 + slot. Otherwise statistic 0 chooses between two
        // random phrase ranges.
        if (slot >= 0) {
            stats[1] = 209 + slot;
        } else if (this.stats[0] == 0) {
            stats[1] = ThirdSongLoader.randomInt(187, 192);
        } else {
            stats[1] = ThirdSongLoader.randomInt(192, 197);
        }
    }

    // Creates a new unit.
    Unit(int unitId, int unitType, int statIndex, boolean skipTiles, boolean skipAnim) {
        try {
            // Arrays that every unit needs are created before the branches. state[7] = -1 means no
            // saved facing.
            this.screenBox = new int[4];
            this.buffer = new byte[112];
            this.state = new byte[21];
            this.state[7] = -1;
            this.stats = new int[statCount];
            this.moveDelta = new int[2];
            this.lastInput = new int[2];

            // With skipTiles set, no owner, active flag, script statistics or actor slot are
            // assigned.
            if (!skipTiles) {
                this.state[4] = -1;
                this.state[6] = (byte) unitType;
                this.state[18] = -1;
                this.state[20] = 1;
            }

            // Type 0 is built from the table defaults (field 4), with statistic 22 multiplied by
            // five, and it creates the shared timers array.
            if (unitType == 0) {
                timers = new long[statCount];
                for (int i = 0; i < statCount; i++) {
                    timers[i] = -1L;
                }
                for (int i = 0; i < statCount; i++) {
                    this.stats[i] = readStat(i, 4);
                    if (i == 22) {
                        this.stats[i] *= 5;
                    }
                }
                // These reload values match the ones updateTimers writes back for statistics 14 to
                // 17.
                timers[16] = 180L;
                timers[14] = 80L;
                timers[17] = 140L;
                timers[15] = 240L;

                if (this.slots == null) {
                    this.slots = new byte[8 * 5];
                }
                // Clearing the used flag of each of the eight records empties the slot table.
                for (int i = 0; i < 8; i++) {
                    this.slots[(i * 5) + 0] = 0;
                }
            } else if (!skipTiles) {
                // Other units load their values from the script, and their sheet follows from
                // statistic 0: stats[0] = 1 gives unitId 9.
                this.state[13] = (byte) statIndex;
                loadStats(statIndex);
                unitId = 7 + (this.stats[0] * 2);
            }
            if (!skipTiles) {
                this.state[0] = (byte) unitId;
            }
            this.position = new int[2];
            this.position[0] = 0;
            this.position[1] = 0;

            // statIndex is reused here as the sprite sheet index, so unitId 9 maps to sheet 1.
            statIndex = (unitId - 7) / 2;
            if (!skipTiles) {
                // loadFrames runs only when skipAnim is true.
                if (skipAnim) {
                    this.loadFrames(unitId, unitType, true);
                }

                // Take the first free actor slot.
                for (int slot = 0; slot < ItemData.actors.length; slot++) {
                    // The first null entry is taken, and actor slot 0 also gets an overlay actor.
                    // When no entry is null, state[5] stays 0.
                    if (ItemData.actors[slot] == null) {
                        this.state[5] = (byte) slot;
                        ItemData.actors[slot] = new Actor(ItemData.spriteSheets[statIndex], 0, 0, null);
                        if (slot == 0) {
                            ItemData.overlays[0] = new Actor(ItemData.spriteSheets[statIndex], 0, 0, null);
                            return;
                        }
                        return;
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    // Frees up the system resources for this unit.
    final void release() {
        // The actor slot is freed through state[5] before state is dropped, because that is where
        // the index is stored. Calls that read state or position afterwards fail.
        stats = null;
        ItemData.actors[state[5]] = null;
        state = null;
        position = null;
        moveDelta = null;
        lastInput = null;
        System.gc();
    }

    // Loads the frame images of a new group for the specified unit.
    final void loadFrames(int unitId, int unitType, boolean allGroups) {
        int resourceId;
        int[] frame;
        int[] offset;
        Sprite target;
        byte targetGroup;
        int index;

        // unitId 9 gives sheet (9 - 7) / 2 = 1.
        resourceId = (unitId - 7) / 2;
        target = ItemData.spriteSheets[resourceId];
        // targetGroup is the sheet's next free group. With allGroups set, state[15] points at it
        // so that paint draws this group.
        targetGroup = frameCounters[resourceId];

        if (allGroups) {
            state[15] = targetGroup;
        }

        // frames is indexed [group][slot][2].
        if (target.frames == null) {
            target.frames = new Image[target.frameCount][][];
        }

        frame = new int[4];
        offset = new int[4];
        // frame[g] selects a 1-based variant for each part group, and 0 means the sheet's last
        // group.
        for (index = 0; index < 4; index++) {
            frame[index] = -1;
        }

        // For the player, part 0's variant comes from statistic 4, which is also stored into
        // statistic 32. Part 1 uses offset (stats[7] + 40) modulo the frame count of group 2; for
        // example 30 with 50 frames gives 20.
        if (unitType == 0) {
            frame[2] = stats[6] + 1;
            offset[2] = stats[7] & 0xFF;
            frame[3] = stats[2] + 1;
            offset[3] = stats[3] & 0xFF;
            frame[1] = 1;
            offset[1] = ((stats[7] & 0xFF) + 40) % ItemData.spriteGroups[resourceId][2].frameCount;
            frame[0] = 1 + (stats[32] = stats[4]);
            offset[0] = stats[5] & 0xFF;
        } else if (allGroups) {
            // For other units, part 1 takes its offset from the player's statistic 9.
            Unit playerUnit = ItemData.units[0];
            frame[0] = stats[4] + 1;
            offset[0] = stats[5] & 0xFF;
            frame[2] = stats[6] + 1;
            offset[2] = stats[7] & 0xFF;
            frame[3] = stats[2] + 1;
            offset[3] = stats[3] & 0xFF;
            frame[1] = 1;
            offset[1] = playerUnit.stats[9] & 0xFF;
        }

        int[] location = new int[4];
        Sprite source = ItemData.spriteSheets[0];

        if (target.frames[targetGroup] == null) {
            target.frames[targetGroup] = new Image[target.slotCount][2];
        }

        // sheetMap tells, for each slot, which part group supplies it, or -1 for a shared frame.
        for (index = 0; index < target.slotCount; index++) {
            byte group = ItemData.sheetMap[resourceId][index];
            if (group == -1) {
                // Shared frame, taken from the first sheet or from this sheet's base group.
                int gfx;
                // Sheets other than 0 map a slot to index + 3. Slot 40 on sheet 1 becomes 43,
                // which lies in 41..65, so it is taken from sheet 0's group 0.
                if (resourceId == 0) {
                    gfx = index;
                } else {
                    gfx = (index - 38) + 41;
                }

                // Frames are loaded only when missing, and then the image arrays are assigned by
                // reference, not copied.
                if ((gfx >= 41) && (gfx < 66)) {
                    if ((source.frames == null) || (source.frames[0] == null) ||
                            (source.frames[0][gfx] == null) || (source.frames[0][gfx][0] == null)) {
                        source.loadFrames(0, gfx, gfx, -1, 0, 3);
                    }
                    target.frames[targetGroup][index] = source.frames[0][gfx];
                } else {
                    // Shared indices of 66 or more leave the slot empty.
                    if (gfx >= 66) {
                        continue;
                    }
                    if ((target.frames == null) || (target.frames[0] == null) ||
                            (target.frames[0][index] == null) || (target.frames[0][index][0] == null)) {
                        target.loadFrames(0, index, index, -1, 0, 3);
                    }
                    target.frames[targetGroup][index] = target.frames[0][index];
                }
            } else if (frame[group] == 0) {
                // Frame from the last (generic) group of this sheet.
                int last = target.frameCount - 1;
                // The generic group's frames are loaded only when missing and are then shared by
                // reference into the target group.
                if (!((target.frames != null) && (target.frames[last] != null) &&
                        (target.frames[last][index] != null) &&
                        (target.frames[last][index][0] != null))) {
                    target.loadFrames(0, index, index, -1, last, 3);
                }
                if (target.frames[targetGroup] == null) {
                    target.frames[targetGroup] = new Image[target.slotCount][2];
                }
                target.frames[targetGroup][index] = target.frames[last][index];
            } else {
                Sprite s = ItemData.spriteGroups[resourceId][group];
                // b skips (frame - 1) variants of stepSizes slots each, plus the slots already
                // taken from this group. Frame 3 with step 5 on the second slot gives 1 + 2 * 5 =
                // 11.
                int b = location[group] + ((frame[group] - 1) * ItemData.stepSizes[resourceId][group]);

                // gameMode 17 reloads the frames even when they are cached.
                if ((ItemData.gameMode == 17) || (s.frames == null) || (s.frames[0] == null)
                        || (s.frames[0][b] == null) || (s.frames[0][b][0] == null)) {
                    s.loadFrames(offset[group], b, b, -1, 0, 3);
                }

                if (target.frames[targetGroup] == null) {
                    target.frames[targetGroup] = new Image[target.slotCount][2];
                }
                target.frames[targetGroup][index] = s.frames[0][b];
                location[group]++;
            }
        }

        // The counter is bumped so the next call builds a fresh group instead of overwriting this
        // one.
        frameCounters[resourceId]++;
    }

    // Loads the main sprite sets. If updateOnly is set, only resets the loaded sets.
    static void loadSpriteSets(boolean updateOnly) {
        int resId;
        int set;
        Sprite leaf;

        // Without updateOnly, both sets of four sprites are loaded from resources. With
        // updateOnly, the sprites already loaded are cleared and reset instead.
        if (!updateOnly) {
            ItemData.spriteGroups = new Sprite[2][];
        }

        for (set = 0; set < 2; set++) {
            if (!updateOnly) {
                if (set == 0) {
                    ThirdSongLoader.openResource("/4");
                } else {
                    ThirdSongLoader.openResource("/5");
                }
                ItemData.spriteGroups[set] = new Sprite[4];
            }
            for (resId = 0; resId < 4; resId++) {
                if (!updateOnly) {
                    ItemData.loadSprite(resId, ItemData.spriteGroups[set], resId,
                            false, false, 1, false);

                    // Drop data that is no longer needed.
                    Sprite loaded = ItemData.spriteGroups[set][resId];
                    // Decoding buffers are dropped after loading, leaving only the frames.
                    loaded.pixelData = null;
                    loaded.palette = null;
                    loaded.lookup = null;
                    loaded.rawData = null;
                    loaded.offsetTable = null;
                    loaded.palette = null;
                    loaded.colorTable = null;
                    loaded.indexTable = null;
                    System.gc();
                } else {
                    ItemData.spriteGroups[set][resId].clear();
                    ItemData.spriteGroups[set][resId].reset();
                }
            }

            if (!updateOnly) {
                ThirdSongLoader.close();
            }
        }

        if (!updateOnly) {
            ThirdSongLoader.openResource("/6");
            leaf = ItemData.spriteGroups[0][0];
            // Read the bounding boxes once.
            if (leaf.frameCount == 1) {
                ThirdSongLoader.select(0);
                // Each bounds record is 16 bytes: eight little-endian words, each passed through
                // decodeWord.
                int count = ThirdSongLoader.readCount();
                leaf.frameCount = count;
                leaf.bounds = new int[count][];
                byte[] data = new byte[16];
                for (int i = 0; i < count; i++) {
                    ThirdSongLoader.readBytes(data, 0, 16);
                    leaf.bounds[i] = new int[8];
                    for (int k = 0; k < 8; k++) {
                        leaf.bounds[i][k] = ButtonNode.decodeWord(data[(k * 2) + 0] & 0xFF | (data[(k * 2) + 1] & 0xFF) << 8);
                    }
                }

                // Groups 0 to 2 of both sets share the first table, and group 3 gets the second
                // table below.
                for (int s = 0; s < 2; s++) {
                    for (resId = 0; resId < 4; resId++) {
                        if (resId != 3) {
                            ItemData.spriteGroups[s][resId].bounds = ItemData.spriteGroups[0][0].bounds;
                            ItemData.spriteGroups[s][resId].frameCount = count;
                        }
                    }
                }

                ThirdSongLoader.select(1);
                int genericCount = ThirdSongLoader.readCount();
                leaf = ItemData.spriteGroups[0][3];
                leaf.frameCount = genericCount;
                leaf.bounds = new int[genericCount][];
                for (int i = 0; i < genericCount; i++) {
                    ThirdSongLoader.readBytes(data, 0, 16);
                    leaf.bounds[i] = new int[8];
                    for (int k = 0; k < 8; k++) {
                        leaf.bounds[i][k] = ButtonNode.decodeWord(data[(k * 2) + 0] & 0xFF | (data[(k * 2) + 1] & 0xFF) << 8);
                    }
                }
                for (set = 0; set < 2; set++) {
                    ItemData.spriteGroups[set][3].bounds = ItemData.spriteGroups[0][3].bounds;
                    ItemData.spriteGroups[set][3].frameCount = genericCount;
                }
            }

            ThirdSongLoader.close();
        }
    }

    // Builds the base frame group of the specified sheet from the unit's statistics.
    final void buildFrames(int spriteId) {
        int sheetIndex;
        Sprite spriteResource;

        // Works like loadFrames, but it always fills group 0 with the player-style selection, and
        // only for the slots listed in tileIndices.
        sheetIndex = (spriteId - 7) / 2;
        spriteResource = ItemData.spriteSheets[sheetIndex];

        // state[15] = 0 makes paint draw the group built here.
        state[15] = 0;

        if (spriteResource.frames == null) {
            spriteResource.frames = new Image[spriteResource.frameCount][][];
        }

        int[] frame;
        int[] offset;

        frame = new int[4];
        offset = new int[4];
        frame[2] = stats[6] + 1;
        offset[2] = stats[7] & 0xFF;
        frame[3] = stats[2] + 1;
        offset[3] = stats[3] & 0xFF;
        frame[1] = 1;
        offset[1] = ((stats[7] & 0xFF) + 40) % ItemData.spriteGroups[sheetIndex][2].frameCount;
        // As a side effect, statistic 32 takes the value of statistic 4.
        frame[0] = 1 + (stats[32] = stats[4]);
        offset[0] = stats[5] & 0xFF;

        int[] location = new int[4];

        if (spriteResource.frames[0] == null) {
            spriteResource.frames[0] = new Image[spriteResource.slotCount][2];
        }

        for (int i = 0; i < tileIndices[sheetIndex].length; i++) {
            int frameIndex = tileIndices[sheetIndex][i];
            byte group = ItemData.sheetMap[sheetIndex][frameIndex];

            // Shared slots come from the sheet's own group 0 and are loaded when missing.
            if (group == -1) {
                if ((spriteResource.frames == null) ||
                        (spriteResource.frames[0] == null) ||
                        (spriteResource.frames[0][frameIndex] == null) ||
                        (spriteResource.frames[0][frameIndex][0] == null)) {
                    spriteResource.loadFrames(0, frameIndex, frameIndex, -1, 0, 1);
                }
                spriteResource.frames[0][frameIndex] = spriteResource.frames[0][frameIndex];
            } else {
                Sprite s = ItemData.spriteGroups[sheetIndex][group];
                int b = location[group] + ((frame[group] - 1) * ItemData.stepSizes[sheetIndex][group]);

                if ((ItemData.gameMode == 17) || (s.frames == null) || (s.frames[0] == null)
                        || (s.frames[0][b] == null) || (s.frames[0][b][0] == null)) {
                    s.loadFrames(offset[group], b, b, -1, 0, 1);
                }

                if (spriteResource.frames[0] == null) {
                    spriteResource.frames[0] = new Image[spriteResource.slotCount][2];
                }
                spriteResource.frames[0][frameIndex] = s.frames[0][b];
                location[group]++;
            }
        }

        frameCounters[sheetIndex]++;
    }

    // Changes one of the unit's statistics and runs the resulting events.
    final void changeStat(int type, int value) {
        // Statistic 22 ignores the table limits. It is clamped to 0..1000000000, it always reaches
        // applyEvent, and its old value is kept in previousValue.
        if (type == 22) {
            int oldAmount = stats[22];
            previousValue = oldAmount;
            stats[22] += value;
            if (stats[22] < 0) {
                stats[22] = 0;
            }
            if (stats[22] > 1000000000) {
                stats[22] = 1000000000;
            }
            applyEvent(22, oldAmount, stats[22]);
            return;
        }

        // Other statistics are clamped to table fields 2 and 3. At 95 with a maximum of 100, a
        // change of +10 stores 100 and reports 95 to 100.
        int minValue = readStat(type, 2);
        int maxValue = readStat(type, 3);
        int oldAmount = stats[type];
        stats[type] += value;

        if (stats[type] < minValue) {
            stats[type] = minValue;
        }
        if (stats[type] > maxValue) {
            stats[type] = maxValue;
        }

        // An unchanged value stops here, except for statistic 26, which fires its events even
        // then.
        if (type != 26 && stats[type] == oldAmount) {
            return;
        }
        applyEvent(type, oldAmount, stats[type]);
    }

    // Returns a field of the definition of the specified statistic.
    static int readStat(int type, int field) {
        int value;
        int location;

        // Record layout: bytes 0-1 are a little-endian word (read when field is 0 or less). For field
        // > 0 the byte read is field + 1: 2 min, 3 max, 4 default, 5 range count. Four-byte range
        // entries start at byte 7.
        location = offsets[type];

        // Field 3 reads byte offsets[type] + 4, and field 0 reads the word in bytes 0 and 1.
        if (field > 0) {
            location += (field + 1);

            // Limits are signed except for statistics 23 to 25.
            if ((field == 2) || (field == 3)) {
                // 0x17 to 0x19 are statistics 23 to 25. A limit byte 0xF6 reads -10 for other
                // statistics but 246 for these.
                if ((type == 0x17) || (type == 0x18) || (type == 0x19)) {
                    value = tableData[location] & 0xFF;
                } else {
                    value = tableData[location];
                }
            } else {
                value = tableData[location] & 0xFF;
            }
        } else {
            value = tableData[location + 0] & 0xFF;
            value |= (tableData[location + 1] & 0xFF) << 8;
        }

        return value;
    }

    // Returns the id of the range of the statistic that contains the value, or -1.
    private static int findRange(int type, int value) {
        // Ranges are four-byte records from byte 7: an id word, then signed min and max. The first
        // range holding the value wins; with [0..9 id 126] and [10..19 id 127], value 15 returns
        // 127.
        int count = readStat(type, 5);

        for (int index = 0; index < count; index++) {
            int field = offsets[type] + 7 + (index * 4);
            byte minValue = tableData[field + 2];
            byte maxValue = tableData[field + 3];
            int id = (tableData[field + 0] & 0xFF) | ((tableData[field + 1] & 0xFF) << 8);

            if ((value >= minValue) && (value <= maxValue)) {
                return id;
            }
        }

        return -1;
    }

    // Loads the statistics table.
    static void loadStatTable() {
        // This must run before any Unit is constructed and before any readStat call.
        ThirdSongLoader.openResource("/3");

        tableData = ThirdSongLoader.readBlock(0);
        // statCount is byte 0 read as a signed byte.
        statCount = tableData[0];

        offsets = new int[statCount];

        // A record is 7 + 4 * its range count (byte 6) long. A first record with two ranges puts
        // the second record at 1 + 7 + 8 = 16.
        int location = 1;
        for (int index = 0; index < statCount; index++) {
            offsets[index] = location;
            location += (tableData[location + 6] * 4);
            location += 7;
        }
    }

    // Displays the specified phrase.
    private static void showMessage(int phraseId, int color) {
        // Sets the paged text directly, unlike showText, which only queues the phrase.
        Unit.setText(ThirdSongLoader.getString(phraseId), color);
    }

    // Displays the specified text, split into lines of at most 132 characters.
    static void setText(String message, int color) {
        // The message must be non-empty because its first character is read. A leading '~' is
        // removed.
        Unit.text = message;
        if (Unit.text.charAt(0) == '~') {
            Unit.text = Unit.text.substring(1, Unit.text.length());
        }

        // The low byte of color is kept and 0x100 is added to it.
        fontColor = color & 0xFF | 0x100;
        Unit.clock = ButtonNode.clockMillis;

        ItemData.currentPage = 0;
        ItemData.lineStarts = null;

        int length = Unit.text.length();
        // pageCount starts as an estimate used to size lineStarts with five spare entries. It is
        // replaced by the real count at the end.
        ItemData.pageCount = (length / 132) + 1;
        ItemData.lineStarts = new int[ItemData.pageCount + 5];
        ItemData.lineStarts[0] = 0;

        int index = 0;
        // Each pass sets the next line start: from 132 characters ahead it backs up to a blank and
        // starts just after it. For 200 characters with the last blank in range at 120, the starts
        // are 0, 121, then 200 because 121 + 132 passes the end, so pageCount becomes 2.
        while (ItemData.lineStarts[index] < length) {
            index++;
            int i;

            // Look back for a blank.
            for (i = 132;
                 (ItemData.lineStarts[index - 1] + i < length) &&
                         (Unit.text.charAt(ItemData.lineStarts[index - 1] + i) != ' ');
                 i--) {
            }

            if ((ItemData.lineStarts[index - 1] + i) >= length) {
                ItemData.lineStarts[index] = length;
                continue;
            }
            ItemData.lineStarts[index] = ItemData.lineStarts[index - 1] + i + 1;
        }

        ItemData.pageCount = index;
    }

    // Queues the specified phrase.
    static void showText(int phraseId) {
        // Adds the phrase to the message queue instead of replacing the page text.
        Unit.addMessage(ThirdSongLoader.getString(phraseId));
    }

    // Fires the story timers that have run out.
    static void checkTimers(boolean allTimers) {
        long now = ButtonNode.clockMillis;

        // With allTimers true the method returns before any timer is checked.
        if (allTimers) {
            return;
        }

        // Timers fire only in map scene 0 while no scene change is pending.
        if ((ItemData.sceneType == 0) && (ItemData.nextScene == -1)) {
            for (int i = 0; i < 5; i++) {
                long deadline = eventTimers[i];
                // An entry fires once its nonzero deadline is reached. clear then zeroes it unless
                // the case reschedules the timer.
                if (deadline > 0L && now >= deadline) {
                    boolean clear = true;
                    switch (i) {
                        case 0:
                            // Timer 0 acts only when counter 6 is not 3 and counter 0 is below 40,
                            // and then it re-arms itself 4320000 later. Otherwise it is cleared
                            // with no effect.
                            if ((ButtonNode.counters[6] != 3) && (ButtonNode.counters[0] < 40)) {
                                Unit.showText(217);
                                Unit.showText(218);
                                Unit.setCounter(6, 1);
                                Unit.eventFlags[0] = 0;

                                if (ItemData.stage == 0) {
                                    ItemData.pendingScreen = 3;
                                } else if (ItemData.units[0].stats[22] >= 100) {
                                    ItemData.pendingScreen = 0;
                                }
                                clear = false;
                                eventTimers[0] = ButtonNode.clockMillis + 4320000L;
                            }
                            break;

                        case 1:
                            Unit.setCounter(1, 1);
                            Unit.showText(351);
                            Unit.showText(352);
                            Unit.showText(353);
                            Unit.showText(354);
                            Unit.showText(355);
                            Unit.showText(367);
                            Unit.showText(368);
                            break;

                        case 2:
                            Unit.showText(360);
                            Unit.showText(361);
                            Unit.showText(363);
                            Unit.showText(364);
                            Unit.showMessage(364, 2);
                            Unit.setCounter(0, 40);
                            break;

                        case 3:
                            Unit.setCounter(4, 12);
                            Unit.showText(364);
                            Unit.setText(ThirdSongLoader.getString(274) + " " + ThirdSongLoader.getString(275) + " "
                                    + ThirdSongLoader.getString(276), 2);
                            ButtonNode.counters[31] = 0;
                            ItemData.pendingScreen = 3;
                            break;

                        default:
                            // Entry 4 and any other index without a case are cleared without
                            // action.
                            break;
                    }

                    if (clear) {
                        eventTimers[i] = 0L;
                    }
                }
            }
        }
    }

    // Resets the story state.
    static void resetGame() {
        // All flags are cleared before entry 0 is set to 1.
        for (int i = 0; i < 6; i++) {
            Unit.eventFlags[i] = 0;
        }
        Unit.eventFlags[0] = 1;

        // The deadline is computed before clockMillis is set to 540000, so it is based on the
        // previous clock value.
        eventTimers[1] = ButtonNode.clockMillis + 333L;
        ButtonNode.clockMillis = 540000L;
        ButtonNode.speed = 100L;
        ButtonNode.currentScene = -1;

        // counterValues may be null, in which case nothing is cleared.
        if (ButtonNode.counterValues != null) {
            for (int x = 0; x < ButtonNode.counterValues.length; x++) {
                ButtonNode.counterValues[x] = 0;
            }
        }
        ItemData.units[0].stats[22] = 50;
    }

    // Applies the statistics whose timers have run out and restarts them.
    final void updateTimers() {
        // Only entries that are exactly 0 act. Each case calls changeStat, so events may fire, and
        // then it reloads its timer. Statistics without a case stay at 0.
        for (int index = 0; index < statCount; index++) {
            if (timers[index] == 0L) {
                switch (index) {
                    case 14:
                        changeStat(14, -1);
                        // A value under 40 asks for a refresh.
                        if (stats[14] < 40) {
                            ItemData.refresh = true;
                        }
                        timers[14] = 80L;
                        break;

                    case 15:
                        changeStat(15, -20);
                        timers[15] = 240L;
                        break;

                    case 16:
                        changeStat(16, 4);
                        timers[16] = 180L;
                        break;

                    case 17:
                        // Statistic 17 grows only while the player's actor is not on frame 33, but
                        // its timer is reloaded either way.
                        if (ItemData.actors[0].frame != 33) {
                            changeStat(17, 6);
                        }
                        timers[17] = 140L;
                        break;

                    case 31:
                        changeStat(31, -1);
                        timers[31] = 180L;
                        break;

                    default:
                        break;
                }
            }
        }
    }

    // Runs the events caused by a change of a statistic from oldValue to newValue.
    private void applyEvent(int type, int oldValue, int newValue) {
        Unit player = ItemData.units[0];

        // Show the table reactions of this statistic.
        int event = 0;
        // The loop looks for the one-element header row equal to type, then walks the rows that
        // follow until the next header.
        while (event < eventTable.length) {
            if ((eventTable[event].length != 1) || (eventTable[event][0] != type)) {
                event++;
                continue;
            }
            event++;
            for (; event < eventTable.length && eventTable[event].length != 1; event++) {
                // A row fires when the new value reaches its threshold and the old value was below
                // its limit. Statistic 10 going from 5 to 12 fires {10, 10, 220} but not {1, 1,
                // 219}.
                if ((newValue >= eventTable[event][0]) && (oldValue < eventTable[event][1])) {
                    Unit.showText(eventTable[event][2]);
                }
            }
            break;
        }

        // Returns only when the group ended before the end of the table. For the last group (18),
        // and for types without a group, event equals the length and the checks below run.
        if (event != eventTable.length) {
            return;
        }

        if (type == 14) {
            // A drop below 36 from above 37 shows a phrase and lowers the player's statistic 12 by
            // 2. Any other value below 40 lowers statistic 11 by 2.
            if ((newValue < 36) && (oldValue > 37)) {
                Unit.showText(264);
                player.changeStat(12, -2);
            } else if (newValue < 40) {
                player.changeStat(11, -2);
            }
        }

        if (type == 16) {
            // Reaching 35 adds a slot with id 0, and any value below 35 removes it.
            if ((newValue >= 35) && (oldValue < 35)) {
                player.addSlot((byte) 0, (byte) 0, 292);
            } else if (newValue < 35) {
                player.removeSlot((byte) 0);
            }

            if ((newValue >= 55) && (oldValue < 55)) {
                Unit.showText(268);
                player.changeStat(18, -3);
            }

            // Because of the else, a single change that crosses both 70 and 85 shows only the 70
            // phrase.
            if ((newValue >= 70) && (oldValue < 70)) {
                Unit.showText(241);
            } else if ((newValue >= 85) && (oldValue < 85)) {
                Unit.showText(242);
            }
        }

        if (type == 17) {
            // active is false while the player's actor is on frame 33.
            boolean active = ItemData.actors[0].frame != 33;
            // Crossing 55 adds slot 2 and lowers the player's statistic 11 by 1. Staying at or
            // above 55 without a decrease repeats that penalty. A value below 50 removes slot 2.
            if ((newValue >= 55) && (oldValue < 55) && active) {
                player.addSlot((byte) 2, (byte) 0, 293);
                player.changeStat(11, -1);
                Unit.showText(265);
            } else if ((newValue >= 55) && (newValue >= oldValue) && active) {
                player.changeStat(11, -1);
                Unit.showText(265);
            } else if (newValue < 50) {
                player.removeSlot((byte) 2);
            } else if ((newValue >= 75) && (oldValue < 75) && active) {
                Unit.showText(243);
            }
        }

        // Statistic 22 rising above 100 moves the story to screen 0 when counter 6 is 1 or counter
        // 0 is below 6, and lifts counter 0 to at least 6.
        if ((type == 22) && (newValue > 100) && (newValue > oldValue) &&
                ((ButtonNode.counters[6] == 1) || (ButtonNode.counters[0] < 6))) {
            Unit.showText(251);
            Unit.setCounter(6, 1);
            if (ButtonNode.counters[0] < 6) {
                Unit.setCounter(0, 6);
            }
            ItemData.pendingScreen = 0;
        }

        if (type == 23) {
            if ((newValue == 1) && (oldValue == 0)) {
                Unit.showText(266);
            }

            // Any rise raises priority 51. At stage 5 with counter 8 at 1, it also counts flag 6
            // up.
            if (newValue > oldValue) {
                Unit.setPriority(true, 51);
                if ((ButtonNode.counters[8] == 1) && (ItemData.stage == 5)) {
                    Unit.setValue(6, ButtonNode.flags[6] + 1);
                    if (ButtonNode.flags[6] == 1) {
                        Unit.setCounter(8, 4);
                        Unit.showText(352);
                        busy = true;
                        Unit.setCounter(0, 24);
                    }
                }

                // Phrase 322 is added when the active unit's script entry has no slot.
                if ((ButtonNode.activeIndex > 0) &&
                        (ButtonNode.findSlot(ItemData.units[ButtonNode.activeIndex].state[13]) == -1)) {
                    Unit.showText(322);
                }
            }
        }

        // Any event on statistic 24 adds the same phrase under the same condition.
        if ((type == 24) && (ButtonNode.activeIndex > 0) &&
                (ButtonNode.findSlot(ItemData.units[ButtonNode.activeIndex].state[13]) == -1)) {
            Unit.showText(322);
        }

        if (type == 26) {
            // The tile rows at stepIndex - 2 and stepIndex - 1 are read, so stepIndex must be at
            // least 2.
            int slot = ButtonNode.findSlot(state[13]);

            byte currTileId = ItemData.tileRows[ItemData.stepIndex - 2];
            byte prevTileId = ItemData.tileRows[ItemData.stepIndex - 1];

            int entry = ButtonNode.findAttack(currTileId, -1);
            byte baseValue = ButtonNode.attackTable[entry + 0];

            entry = ButtonNode.findAttack(currTileId, prevTileId);
            byte nextValue = ButtonNode.attackTable[entry + 0];

            // applyStatEffects runs first so that statistic 27 is current for the comparisons
            // below.
            applyStatEffects();

            // A fall while statistic 27 is below 28, with a nonzero 29, for a unit without a slot,
            // adds one to the player's statistic 25. It then sets 29 to zero directly, without
            // events, and the method ends.
            if ((newValue < oldValue) && (stats[27] < stats[28]) && (stats[29] > 0) && (slot == -1)) {
                Unit.showText(285);
                player.changeStat(25, 1);
                stats[29] = 0;
                return;
            }

            if (!evaluate(11, this, false) && (baseValue == 24) && (stats[26] > stats[28])) {
                Unit.showText(255);
            }

            // Sets statistic 29 to the value of 27 through changeStat, so the type 29 events below
            // run as well.
            if ((baseValue == 24) && ((nextValue == 34) || (nextValue == 33)) &&
                    (stats[29] == 0) && (stats[27] >= stats[28]) && (newValue >= oldValue)) {
                changeStat(29, stats[27]);
            }

            // Crossing from a range id below 128 to 128 or more adds 1 to the player's statistic
            // 23. Falling from 128 or more to below 128 removes it.
            int oldRange = findRange(26, oldValue);
            int newRange = findRange(26, newValue);
            // The reactions below happen only when the range id rises.
            if (newRange > oldRange) {
                if ((newRange > oldRange) && (oldRange < 128) && (newRange > 127)) {
                    player.changeStat(23, 1);
                }

                // Entering range 126 produces no message.
                if (newRange != 126) {
                    // The reaction to entering range 127 depends on the unit's slot. Slots 3 and 7
                    // react only while counter 4 is below 2.
                    if (newRange == 127) {
                        if (slot == 0) {
                            Unit.showText(366);
                            Unit.showText(356);
                            Unit.setCounter(5, 1);
                            ItemData.refresh = true;
                            busy = true;
                        } else if ((ButtonNode.counters[4] < 2) && ((slot == 3) || (slot == 7))) {
                            Unit.showText(355);
                            Unit.showText(356);
                            Unit.setCounter(4, 2);
                            Unit.showText(262);
                            Unit.setText(ThirdSongLoader.getString(277), 2);
                            ItemData.pendingScreen = 3;
                        } else if (slot == 5) {
                            Unit.setCounter(0, 26);
                            Unit.showText(358);
                            eventFlags[4] = 1;
                            Unit.setText(ThirdSongLoader.getString(279), 2);
                            busy = true;
                        } else if ((slot == -1) && (ButtonNode.counters[16] == 0)) {
                            Unit.setCounter(16, 1);
                            Unit.showText(286);
                        }
                    } else if (newRange == 128) {
                        // Entering range 128 in slot 6 arms timer 2, which checkTimers handles
                        // 1000 later.
                        if (slot == 6) {
                            Unit.showText(358);
                            Unit.showText(359);
                            eventTimers[2] = ButtonNode.clockMillis + 1000L;
                            busy = true;
                        }
                    } else if (newRange == 129) {
                        // Entering range 129 queues phrase 253 joined with the unit's name phrase.
                        Unit.addMessage(ThirdSongLoader.getString(253) + ThirdSongLoader.getString(stats[1]));
                        if ((ButtonNode.activeIndex > 0) &&
                                (ButtonNode.findSlot(ItemData.units[ButtonNode.activeIndex].state[13]) == -1)) {
                            Unit.showText(322);
                        }
                    }
                }
            } else if ((newRange < oldRange) && (oldRange >= 128) && (newRange < 128)) {
                // The fall below 128 undoes the rise of the player's statistic 23.
                player.changeStat(23, -1);
            }
        }

        if (type == 29) {
            int slot = ButtonNode.findSlot(state[13]);
            // A change of statistic 29 from 0 to a positive value adds one to the player's
            // statistic 24. Slots 3 and 7 also set counter 4 to 7, which setCounter then turns
            // into 8.
            if ((newValue > 0) && (oldValue == 0)) {
                if ((slot == 3) || (slot == 7)) {
                    Unit.setCounter(4, 7);
                }
                player.changeStat(24, 1);
            }
        }
    }

    // Recomputes derived statistics.
    final void applyStatEffects() {
        // state[6] equal to 0 marks the player.
        boolean isPlayer = state[6] == 0;
        Unit player = ItemData.units[0];

        for (int type = 0; type < statCount; type++) {
            int value = stats[type];
            int result = value;

            // Non-player units average the player's statistics listed in statIds with statistic 26.
            if ((type == 27) && !isPlayer) {
                // Needs a non-null, non-empty statIds. With statIds {2, 5}, player values 40 and
                // 60, and stats[26] 30, the result is (50 + 30) / 2 = 40.
                int sum = 0;
                for (int k = 0; k < statIds.length; k++) {
                    sum += player.stats[statIds[k]];
                }
                result = (sum / statIds.length + stats[26]) / 2;
            }

            // For the player, priority 47 is held while statistic 14 is 39 or less, and priority
            // 46 with a bonus of 4 while statistic 15 is 50 or more.
            if (isPlayer) {
                if (type == 14) {
                    setPriority(value <= 39, 47);
                }

                if (type == 15) {
                    if (value >= 50) {
                        Unit.setPriority(true, 46);
                        bonus = 4;
                    } else {
                        Unit.setPriority(false, 46);
                        bonus = 0;
                    }
                }
            }

            // Every other statistic is written back unchanged.
            stats[type] = result;
        }
    }

    // Queues the dialog of the specified unit.
    static void showStatusFor(int unitId) {
        Unit unit = ItemData.units[unitId];
        Unit player = ItemData.units[0];
        // A slot of -1 means the unit's script entry has no slot.
        int slot = ButtonNode.findSlot(unit.state[13]);
        String msg1 = null;
        String msg2 = null;
        String msg3 = null;

        // busy starts as true. Branches clear it where updateScene may redraw the map afterwards.
        busy = true;

        // Units without a slot in actions 57, 53 or 60, or meeting condition 195, get one phrase
        // and return before the story branches.
        if (slot == -1) {
            if ((unit.state[2] == 57) || (unit.state[2] == 53)) {
                Unit.showText(354);
                return;
            }
            if (unit.state[2] == 60) {
                Unit.showText(254);
                busy = false;
                return;
            }
            if (evaluate(195, unit, false)) {
                Unit.showText(257);
                busy = false;
                return;
            }
        }

        // With counter 1 below 10, slot 2 picks phrase 355 + counter 1.
        if ((ButtonNode.counters[1] < 10) && (slot == 2)) {
            msg1 = ThirdSongLoader.getString(356 + ButtonNode.counters[1] - 1);
        }

        if (slot == 1) {
            // For slot 1 once counter 0 is nonzero, the story advances only when counter 6 is 1
            // and the player has at least 100 of statistic 22. That amount is spent and timer 0 is
            // armed.
            if (ButtonNode.counters[0] != 0) {
                if ((ButtonNode.counters[6] == 1) && (player.stats[22] >= 100)) {
                    msg1 = ThirdSongLoader.getString(361);
                    msg2 = ThirdSongLoader.getString(362);
                    eventFlags[2] = 1;
                    player.changeStat(22, -100);
                    eventTimers[0] = ButtonNode.clockMillis + 10080000L;
                    Unit.setCounter(6, 0);
                    if (ButtonNode.counters[0] <= 6) {
                        Unit.setCounter(0, 8);
                        Unit.setText(ThirdSongLoader.getString(271) + " " + ThirdSongLoader.getString(272) + " "
                                + ThirdSongLoader.getString(273), 2);
                    }
                }
            } else {
                // The first visit to slot 1 starts the story: counter 0 becomes 1, counter 1
                // becomes 10, and timer 0 is armed.
                Unit.setCounter(0, 1);
                Unit.setCounter(1, 10);
                msg1 = ThirdSongLoader.getString(359);
                msg2 = ThirdSongLoader.getString(360);
                Unit.setCounter(6, 0);
                eventTimers[0] = ButtonNode.clockMillis + 4320000L;
                Unit.setText(ThirdSongLoader.getString(269) + " " + ThirdSongLoader.getString(270), 2);
                busy = true;
            }
        } else if ((ButtonNode.counters[0] == 3) && (slot == -1)) {
            // Counter 0 at 3 with no slot moves it to 4.
            Unit.setCounter(0, 4);
            msg1 = ThirdSongLoader.getString(281);
        } else if ((slot == 0) && (ButtonNode.counters[0] > 0) && (ButtonNode.counters[0] != 3)
                && (ButtonNode.counters[5] == 0)) {
            msg1 = ThirdSongLoader.getString(351);
            msg2 = ThirdSongLoader.getString(352);
            msg3 = ThirdSongLoader.getString(353);
            busy = false;
        } else if ((slot == 2) && (ButtonNode.counters[1] > 9)) {
            if (ButtonNode.counters[0] < 3) {
                msg1 = ThirdSongLoader.getString(269);
                msg2 = ThirdSongLoader.getString(270);
            } else if ((ButtonNode.counters[0] >= 7) && (ButtonNode.counters[0] < 20)) {
                msg1 = ThirdSongLoader.getString(271);
                msg2 = ThirdSongLoader.getString(272);
                msg3 = ThirdSongLoader.getString(273);
            } else {
                if (ButtonNode.counters[0] == 22) {
                    Unit.showText(353);
                    Unit.setCounter(8, 1);
                    busy = true;
                    return;
                }
                if (ButtonNode.counters[0] == 24) {
                    Unit.showText(351);
                    Unit.showMessage(351, 2);
                    busy = true;
                    return;
                }
            }
        } else if (((slot != 3) && (slot != 7)) || (ItemData.stage != 2)) {
            // This branch covers every case except slots 3 and 7 on stage 2, which go on to the
            // counter tests after it.
            if ((slot == 5) && (ButtonNode.counters[0] == 26) && (ItemData.stage == 4)) {
                msg1 = ThirdSongLoader.getString(351);
                msg2 = ThirdSongLoader.getString(352);
                Unit.setCounter(0, 27);
                busy = true;
            } else if ((slot == 5) && (ButtonNode.counters[0] == 27)) {
                msg1 = ThirdSongLoader.getString(353);
                msg2 = ThirdSongLoader.getString(354);
                Unit.setCounter(0, 28);
                ItemData.pendingScreen = 0;
                busy = true;
            } else if ((slot == 5) && (ButtonNode.counters[0] == 28)) {
                msg1 = ThirdSongLoader.getString(365);
                msg2 = ThirdSongLoader.getString(366);
                Unit.setCounter(0, 29);
                Unit.setText(ThirdSongLoader.getString(280), 2);
            } else if ((slot == 5) && (ButtonNode.counters[0] == 29)) {
                msg1 = ThirdSongLoader.getString(362);
            } else if ((slot == 6) && (ButtonNode.counters[0] == 29)) {
                msg1 = ThirdSongLoader.getString(365);
                busy = false;
            } else if ((slot == 3) || (slot == 7)) {
                // Slots 3 and 7 on other stages choose by counter 0 (below 20, then below 30) and
                // by counter 4 and flag 0.
                if (ButtonNode.counters[0] < 20) {
                    if ((ButtonNode.counters[4] != 2) && (ButtonNode.counters[4] != 3)) {
                        if ((ButtonNode.counters[4] == 4) && (ButtonNode.flags[0] == 0)) {
                            msg1 = ThirdSongLoader.getString(355);
                        } else if ((ButtonNode.counters[4] != 4) || (ButtonNode.flags[0] != 1)) {
                            if (ButtonNode.counters[4] == 5) {
                                msg1 = ThirdSongLoader.getString(evaluate(63, unit, false) ? 252 : 357);
                                busy = false;
                            }
                        } else {
                            msg1 = ThirdSongLoader.getString(357);
                            busy = false;
                        }
                    } else {
                        msg1 = ThirdSongLoader.getString(354);
                        Unit.setCounter(4, 3);
                        busy = false;
                    }
                } else if (ButtonNode.counters[0] < 30) {
                    if (ButtonNode.counters[4] == 8) {
                        Unit.setCounter(4, 9);
                        msg1 = ThirdSongLoader.getString(363);
                        if (evaluate(195, unit, false)) {
                            msg2 = ThirdSongLoader.getString(257);
                        }
                        busy = false;
                    } else if (evaluate(195, unit, false)) {
                        Unit.showText(257);
                        busy = false;
                    }
                }
            }
        } else if ((ButtonNode.counters[0] > 6) && (ButtonNode.counters[0] < 10)) {
            msg1 = ThirdSongLoader.getString(263);
            msg2 = ThirdSongLoader.getString(353);
            Unit.setCounter(0, 9);
        } else if (ButtonNode.counters[0] == 11) {
            msg1 = ThirdSongLoader.getString(355);
        } else if (ButtonNode.flags[0] == 1) {
            if (ButtonNode.counters[4] < 9) {
                msg1 = ThirdSongLoader.getString(351);
                msg2 = ThirdSongLoader.getString(352);
            } else {
                msg1 = ThirdSongLoader.getString(361);
            }
        } else if (ButtonNode.flags[0] != 0) {
            if (ButtonNode.counters[4] == 2) {
                msg1 = ThirdSongLoader.getString(355);
            }
        } else if (ButtonNode.counters[4] >= 9) {
            msg1 = ThirdSongLoader.getString(361);
        } else {
            msg1 = ThirdSongLoader.getString(357);
            busy = false;
        }

        // For units without a slot, conditions 47, 158 with 185, and 200 may queue one extra
        // phrase before msg1. busy is cleared unless condition 47 holds.
        if (slot == -1) {
            if (evaluate(47, unit, false)) {
                Unit.showText(260);
            } else {
                if (evaluate(158, unit, false) && !evaluate(185, unit, false)) {
                    Unit.showText(259);
                } else if (evaluate(200, unit, false)) {
                    Unit.showText(258);
                }
                busy = false;
            }
        }

        // msg2 and msg3 are queued only together with msg1. With no msg1, busy is cleared.
        if (msg1 != null) {
            Unit.addMessage(msg1);
            if (msg2 != null) {
                Unit.addMessage(msg2);
            }
            if (msg3 != null) {
                Unit.addMessage(msg3);
            }
        } else {
            busy = false;
        }
    }

    // Sets a story counter and runs the events of the change.
    static void setCounter(int id, int value) {
        // lastValue is read before the store at the end, so each case sees both the old and the
        // new value.
        byte lastValue = ButtonNode.counters[id];

        switch (id) {
            // Counter 1 reacts to reaching 2 from 1, to reaching 3 from below, and to reaching 10
            // from below.
            case 1:
                if ((lastValue == 1) && (value == 2)) {
                    Unit.showText(369);
                    break;
                }
                if ((lastValue < 3) && (value == 3)) {
                    eventFlags[0] = 1;
                    Unit.showText(358);
                    break;
                }
                if ((lastValue < 10) && (value == 10)) {
                    eventFlags[3] = 1;
                    eventFlags[1] = 1;
                }
                break;

            case 4:
                if ((value == 4) && (ButtonNode.flags[0] == 0)) {
                    Unit.showText(355);
                    busy = true;
                    break;
                }
                // A value of 7 is replaced by 8 before it is stored, after counter 0 has been set
                // to 20.
                if (value == 7) {
                    Unit.setCounter(0, 20);
                    value = 8;
                    Unit.showText(256);
                    ItemData.pendingScreen = 0;
                    Unit.setText(ThirdSongLoader.getString(278), 2);
                    ButtonNode.counters[31] = 1;
                }
                break;

            case 5:
                if (value == 1) {
                    Unit.showText(261);
                }
                break;

            case 6:
                if ((value == 0) && (lastValue == 1)) {
                    eventFlags[0] = 1;
                }
                break;

            case 12:
                // Always shows a phrase: 367 when going from 0 to 1, and 283 otherwise.
                Unit.showText((value == 1) && (lastValue == 0) ? 367 : 283);
                break;

            default:
                break;
        }

        // Stored as a byte, so values above 127 wrap.
        ButtonNode.counters[id] = (byte) value;
    }

    // Sets a story flag.
    static void setValue(int id, int value) {
        // Stored as a byte; id is not range-checked here.
        ButtonNode.flags[id] = (byte) value;
    }

    // Runs the events caused by the unit's last steps.
    static void checkEvents(Unit unit) {
        Unit player = ItemData.units[0];

        // The last three tile ids along the path. Reading them needs stepIndex to be at least 2.
        byte currTileId = ItemData.tileRows[ItemData.stepIndex - 2];
        byte prevTileId = ItemData.tileRows[ItemData.stepIndex - 1];
        byte nextTileId = ItemData.tileRows[ItemData.stepIndex];

        int slot = ButtonNode.findSlot(unit.state[13]);

        // The sequence 1, 1, 0 with items raises statistic 15 by 30. Slots 3 and 7 also move
        // counter 4 from 3 to 4.
        if ((currTileId == 1) && (prevTileId == 1) && (nextTileId == 0) && (ItemData.itemCount > 0)) {
            unit.changeStat(15, 30);
            busy = true;
            if (((slot == 3) || (slot == 7)) && (ButtonNode.counters[4] == 3)) {
                Unit.setCounter(4, 4);
            }
        }

        // busy is set whenever 1 follows 0. The step of counter 4 from 4 to 5 also needs items,
        // flag 0 at 1, and slot 3 or 7.
        if ((currTileId == 1) && (prevTileId == 0)) {
            if ((ItemData.itemCount > 0) && (ButtonNode.counters[4] == 4) && (ButtonNode.flags[0] == 1)
                    && ((slot == 3) || (slot == 7))) {
                Unit.setCounter(4, 5);
                busy = true;
            }
            busy = true;
        }

        // The sequence 2, 2, -1 with items sets event flag 5 and shows 267 each time. For slots 3
        // and 7 at counter 4 = 9 it also sets counter 4 to 11 and counter 0 to 22, arms timer 3,
        // and zeroes statistic 26 directly.
        if ((currTileId == 2) && (prevTileId == 2) && (nextTileId == -1) && (ItemData.itemCount > 0)) {
            if (((slot == 3) || (slot == 7)) && (ButtonNode.counters[4] == 9)) {
                Unit.setCounter(4, 11);
                Unit.setCounter(0, 22);
                eventTimers[3] = ButtonNode.clockMillis + 7000L;
                Unit.setCounter(11, 0);
                unit.stats[26] = 0;
            }
            Unit.eventFlags[5] = 1;
            Unit.showText(267);
            busy = true;
        }

        // With statistic 29 positive, the sequence 2, 3, -1 spends 29 through changeStat and
        // raises the player's statistic 25 by 1.
        if ((currTileId == 2) && (prevTileId == 3) && (nextTileId == -1) && (unit.stats[29] > 0)) {
            if (((slot == 3) || (slot == 7)) && (ButtonNode.counters[4] == 9)) {
                Unit.setCounter(4, 12);
                Unit.showText(364);
                ItemData.pendingScreen = 3;
                Unit.eventFlags[5] = 1;
                Unit.setText(ThirdSongLoader.getString(274) + " " + ThirdSongLoader.getString(275) + " "
                        + ThirdSongLoader.getString(276), 2);
                Unit.setCounter(0, 22);
                ButtonNode.counters[31] = 0;
            }
            Unit.setCounter(11, 0);
            unit.changeStat(29, -unit.stats[29]);
            player.changeStat(25, 1);
        }

        // Condition 185 either empties statistic 26 through changeStat on the 1, 1 sequence with
        // items, or, while counter 13 is 0, shows phrase 282.
        if ((currTileId == 1) && (prevTileId == 1) && (ItemData.itemCount > 0) && evaluate(185, unit, false)) {
            unit.changeStat(26, -unit.stats[26]);
        } else if ((currTileId >= 0) && evaluate(185, unit, false) && (ButtonNode.counters[13] == 0)) {
            Unit.showText(282);
        }

        // The sequence 1, 1, 5 with items uses up counter 12 and lowers statistic 20 by 1.
        if ((currTileId == 1) && (prevTileId == 1) && (nextTileId == 5) && (ItemData.itemCount > 0)
                && (ButtonNode.counters[12] > 0)) {
            Unit.setCounter(12, 0);
            unit.changeStat(20, -1);
            Unit.showText(284);
        }

        // A non-negative tile with no items, condition 46 and slot 5 queues two phrases.
        if ((currTileId >= 0) && (ItemData.itemCount < 1) && evaluate(46, unit, false) && (slot == 5)) {
            Unit.showText(359);
            Unit.showText(360);
            busy = true;
        }
    }

    // Changes the status string.
    static void setStatus(String text, byte id) {
        // id is ignored; only the text is stored.
        statusText = text;
    }

    // Adds an entry to the slot table, reusing a free slot or one with the same id.
    private void addSlot(byte id, byte param, int phraseId) {
        // The scan stops when a record already has the same id and parameter. A used record with
        // the same id and another parameter is preferred over a free record, and is overwritten: a
        // record holding id 2 with parameter 1 gets id 2 with parameter 0. A full table with no
        // matching id adds nothing.
        int offset = 0;
        int space = -1;

        for (int i = 0; i < 8; i++) {
            if (slots[offset + 0] == 1) {
                if (slots[offset + 1] == id) {
                    if (slots[offset + 2] == param) {
                        return;
                    }
                    space = i;
                }
            } else if (space == -1) {
                space = i;
            }
            offset += 5;
        }

        if (space == -1) {
            return;
        }

        space = space * 5;
        slots[space + 0] = 1;
        slots[space + 1] = id;
        slots[space + 2] = param;
        slots[space + 3] = 1;
        // Phrase 293 is stored as 1; checkPendingMessage adds 292 back.
        slots[space + 4] = (byte) (phraseId - 292);
    }

    // Clears the first slot with the specified id.
    private void removeSlot(byte id) {
        // Matches on id whatever the used flag is, and clears only that flag, keeping the other
        // bytes.
        int offset = 0;
        for (int i = 0; i < 8; i++) {
            if (slots[offset + 1] == id) {
                slots[offset + 0] = 0;
                return;
            }
            offset += 5;
        }
    }

    // Shows the message of the last used slot when no other message is pending.
    static void checkPendingMessage() {
        // Scans from the highest record down and stops at the first used one. Its phrase is pushed
        // only when both message queues are empty.
        byte[] slots = ItemData.units[0].slots;

        for (int i = 8 - 1; i >= 0; i--) {
            int offset = i * 5;
            if (slots[offset + 0] > 0) {
                if (ButtonNode.pendingMessages.size() <= 0 && Unit.messages.size() == 0) {
                    ButtonNode.pushMessage(ThirdSongLoader.getString(slots[offset + 4] + 292), 0);
                }
                return;
            }
        }
    }

    // Reads the offset of the specified condition in the script table.
    private static int readOffset(int index) {
        // Little-endian word at 2 + 2 * index.
        int location = 2 + (index * 2);
        int value;

        value = scriptData[location + 0] & 0xFF;
        value |= ((scriptData[location + 1] & 0xFF) << 8);
        return value;
    }

    /**
     * Reads block 4 of the resource that is currently open; this must run before evaluate.
     */
    static void loadScript() {
        scriptData = ThirdSongLoader.readBlock(4);
    }

    // Reads a value referenced by a condition: a statistic of the unit or the player, or a flag or counter.
    private static int readValue(int index, Unit unit) {
        Unit player = ItemData.units[0];
        // The low two bits choose the source and the rest give the statistic: 45 (0x2D) is type 1,
        // the player's statistic 11. For type 3, bit 2 picks counters over flags and the id starts
        // at bit 3, so 31 (0x1F) reads counter 3. Type 2 yields 0.
        int type = index & 0x03;
        int indexStat = index >> 2;

        if (type == 0) {
            return unit.stats[indexStat];
        }
        if (type == 1) {
            return player.stats[indexStat];
        }
        if (type == 3) {
            indexStat = index >> 3;
            int flag = (index & 0x04) >> 2;
            if (flag == 0) {
                return ButtonNode.flags[indexStat];
            }
            return ButtonNode.counters[indexStat];
        }
        return 0;
    }

    // Evaluates the specified condition; when filling, the ids of the matched conditions are collected.
    static boolean evaluate(int index, Unit unit, boolean filling) {
        // Filling clears the 16 recent ids before the run starts.
        if (filling) {
            for (int i = 0; i < 16; i++) {
                Unit.recentIds[i] = -1;
            }
            Unit.recentCount = 0;
        }

        return evaluateCondition(index, unit, filling, false);
    }

    /**
     * Evaluates one condition record and recurses for nested terms. inverse negates the combined
     * result.
     */
    private static boolean evaluateCondition(int id, Unit unit, boolean filling, boolean inverse) {
        // A record holds a header byte, an action word, and then the terms.
        int location = readOffset(id);
        boolean current = false;
        int header = scriptData[location + 0] & 0xFF;

        // Low bits: how terms combine (0 = last, 1 = and, 2 = or); high bits: number of terms.
        int method = header & 0x03;
        // The term count is header >> 3, bit 2 is unused, and a count of 0 means one term. Header
        // 0x11 gives method 1 with 2 terms.
        int amount = header >> 3;
        if (amount == 0) {
            amount = 1;
        }
        int action = scriptData[location + 1 + 0] & 0xFF | (scriptData[location + 1 + 1] & 0xFF) << 8;
        location += 3;

        boolean result = false;
        // And starts from true; or and last start from false.
        if (method == 1) {
            result = true;
        }

        // Terms are not short-circuited. Every term is evaluated, so nested conditions can add
        // actions while filling even after the result is already decided.
        for (int i = 0; i < amount; i++) {
            int op = scriptData[location++] & 0xFF;
            switch (op) {
                case 0: {
                    // Value within a range.
                    int index = scriptData[location++] & 0xFF;
                    // The bounds are signed bytes and both are inclusive.
                    byte min = scriptData[location++];
                    byte max = scriptData[location++];
                    int value = readValue(index, unit);
                    current = value >= min && value <= max;
                    break;
                }
                case 7: {
                    // Nested condition, optionally negated.
                    int negate = scriptData[location++] & 0xFF;
                    int sub = scriptData[location++] & 0xFF | (scriptData[location++] & 0xFF) << 8;
                    current = evaluateCondition(sub, unit, filling, negate == 1);
                    break;
                }
                // Ops 8 and 9 test ButtonNode.mode.
                case 8:
                    current = ButtonNode.mode == 0;
                    break;
                case 9:
                    current = ButtonNode.mode == 1;
                    break;
                case 10:
                    current = false;
                    if (unit != null) {
                        int wanted = scriptData[location++] & 0xFF;
                        for (int k = 0; k < unit.statIds.length; k++) {
                            if (unit.statIds[k] == wanted) {
                                current = true;
                                break;
                            }
                        }
                    }
                    break;
                default: {
                    // Comparison of two values.
                    int first = readValue(scriptData[location++] & 0xFF, unit);
                    // Ops 1 to 6 compare two referenced values; any other op leaves the previous
                    // term's result in current.
                    int second = readValue(scriptData[location++] & 0xFF, unit);
                    if (op == 1) {
                        current = first > second;
                    } else if (op == 2) {
                        current = first >= second;
                    } else if (op == 3) {
                        current = first < second;
                    } else if (op == 4) {
                        current = first <= second;
                    } else if (op == 5) {
                        current = first != second;
                    } else if (op == 6) {
                        current = first == second;
                    }
                    break;
                }
            }

            // Method 0 keeps only the result of the last term.
            if (method == 0) {
                result = current;
            } else if (method == 1) {
                result = result && current;
            } else if (method == 2) {
                result = result || current;
            }
        }

        // Negation is applied before the action is recorded, so a negated nested condition records
        // its action when its own terms are false.
        if (inverse) {
            result = !result;
        }

        // An action of 0xFFFF means no action.
        if (filling && result && (action != 0xFFFF)) {
            Unit.recentIds[Unit.recentCount & 0xFF] = (short) action;
            Unit.recentCount++;
        }

        return result;
    }

    // Reads the offset of the specified entry in the message table.
    static int getMessageOffset(int index) {
        // Little-endian word at 1 + 2 * index.
        int location = 1 + (index * 2);
        int value;

        value = messageTable[location + 0] & 0xFF;
        value |= ((messageTable[location + 1] & 0xFF) << 8);
        return value;
    }

    // Returns the position of the record that follows the specified number of records of an entry.
    static int skipMessages(int index, int amount) {
        // Starts after the entry's first byte, and each skipped record is entered 10 bytes past
        // its start.
        int location = getMessageOffset(index) + 1;

        for (int i = 0; i < amount; i++) {
            location = ButtonNode.skipRecord(null, messageTable, location + 10, true, false);
        }

        return location;
    }

    // Reads the offset of the specified entry in the choice table.
    private static int readChoiceOffset(int index) {
        // Little-endian word at 1 + 2 * index.
        int location = 1 + (index * 2);
        int value;

        value = choiceTable[location + 0] & 0xFF;
        value |= ((choiceTable[location + 1] & 0xFF) << 8);
        return value;
    }

    // Loads the message and choice tables.
    static void loadMessages() {
        // Reads blocks 5 and 6 of the resource that is currently open.
        messageTable = ThirdSongLoader.readBlock(5);
        choiceTable = ThirdSongLoader.readBlock(6);
    }

    /**
     * True only for scene types 0, 1, 6 and 19.
     */
    private static boolean isPlayable() {
        if ((ItemData.sceneType != 0) &&
                (ItemData.sceneType != 1) &&
                (ItemData.sceneType != 19) &&
                (ItemData.sceneType != 6)) {
            return false;
        }
        return true;
    }

    /**
     * True only for scene types 0, 1, 2, 5, 6, 7, 11, 12 and 19.
     */
    static boolean canAct() {
        if ((ItemData.sceneType != 0) &&
                (ItemData.sceneType != 1) &&
                (ItemData.sceneType != 2) &&
                (ItemData.sceneType != 5) &&
                (ItemData.sceneType != 19) &&
                (ItemData.sceneType != 6) &&
                (ItemData.sceneType != 7) &&
                (ItemData.sceneType != 11) &&
                (ItemData.sceneType != 12)) {
            return false;
        }
        return true;
    }

    // Lets visible units react to the player according to the choice table.
    static void checkDialogs() {
        // Runs only in scenes that isPlayable accepts.
        if (!isPlayable()) {
            return;
        }

        // Unit 0 is the player and is skipped.
        for (int unit = 1; unit < ItemData.units.length; unit++) {
            Unit target = ItemData.units[unit];

            if ((target != null) && (target.visible)) {
                int i;
                // Entry layout: reach byte (0xFF for unlimited), level byte, condition word,
                // option count, then three-byte options made of a condition word and an action.
                for (i = 0; i < (choiceTable[0] & 0xFF); i++) {
                    int location = readChoiceOffset(i);
                    boolean inRange = false;
                    // The level is the low three bits of byte 1 of the unit's current action
                    // record.
                    int level = ButtonNode.actorDefs[1 + target.state[2] * 5 + 1] & 0x07;

                    // The reach is checked only when the unit is already reacting or the entry's
                    // level is at least the unit's level.
                    if ((target.state[3] == 1) || (choiceTable[location + 1] >= level)) {
                        int range = choiceTable[location + 0] & 0xFF;
                        if (range == 0xFF) {
                            inRange = true;
                        } else {
                            // range is squared in 8.8: range = 30 gives 7680 / 10 = 768, and 768 * 768 >>
                            // 8 = 2304, compared with target.experience.
                            int scaled = (range << 8) / 10;
                            int limit = scaled * scaled >> 8;
                            inRange = target.experience <= limit;
                        }
                    }

                    // Options are tried in order, and the first one whose condition holds switches
                    // the action.
                    if (inRange && evaluate(choiceTable[location + 2] & 0xFF | (choiceTable[location + 3] & 0xFF) << 8,
                            target, false)) {
                        int optionCount = choiceTable[location + 4] & 0xFF;
                        location += 5;
                        int option = 0;
                        while (option < optionCount) {
                            if (!evaluate(choiceTable[location + 0] & 0xFF | (choiceTable[location + 1] & 0xFF) << 8,
                                    target, false)) {
                                location += 3;
                                option++;
                                continue;
                            }

                            byte current = target.state[2];
                            byte wanted = choiceTable[location + 2];
                            Actor sprite = ItemData.actors[0];
                            Actor source = ItemData.actors[target.state[5]];

                            // The previous action and facing are saved only once, so chained
                            // reactions still restore the original ones.
                            if (wanted != current) {
                                target.state[3] = 1;
                                // Remember the previous action and facing.
                                if (target.state[4] == -1) {
                                    target.state[4] = current;
                                    target.state[7] = (byte) source.facing;
                                }
                                target.setAction(wanted, -1, -1);
                            }

                            // Face the player.
                            if (sprite.x > source.x) {
                                source.facing = 0;
                            } else {
                                source.facing = 1;
                            }
                            break;
                        }

                        // A matched option stops the scan and leaves i below the count, so no
                        // restore happens. An entry whose options all fail lets the scan go on.
                        if (option != optionCount) {
                            break;
                        }
                    }
                }

                // No entry applies any more: restore the previous action.
                if ((i == (choiceTable[0] & 0xFF)) && (target.state[3] == 1)) {
                    // Both saved values are cleared here, so they are taken afresh at the next
                    // reaction.
                    if (target.state[7] != -1) {
                        ItemData.actors[target.state[5]].facing = target.state[7];
                        target.state[7] = -1;
                    }
                    target.setAction(target.state[4], -1, -1);
                    target.state[4] = -1;
                    target.state[3] = 0;
                }
            }
        }
    }

    // Paints a filled box with a border and a shadow.
    static void drawBox(Graphics g, int x, int y, int w, int h, int bgColor, int borderColor, int shadowColor) {
        // The border is drawn inside the box. The shadow is drawn one pixel below and one pixel to
        // the right, offset by one pixel.
        g.setColor(bgColor);
        g.fillRect(x, y, w, h);

        g.setColor(borderColor);
        g.fillRect(x, y, w, 1);
        g.fillRect(x, y + h - 1, w, 1);
        g.fillRect(x, y, 1, h);
        g.fillRect(x + w - 1, y, 1, h);

        g.setColor(shadowColor);
        g.fillRect(x + 1, y + h, w, 1);
        g.fillRect(x + w, y + 1, 1, h);
    }

    // Draws the meter of statistic 26 of the unit.
    private static void drawStatBars(Graphics g, Unit unit, int left, int top) {
        g.setClip(0, 10, 128, 140);

        // Icon 33 is used for negative values, 41 while statistic 29 is positive, and 37
        // otherwise; the fill uses icon + 1.
        int icon = 37;
        if (unit.stats[26] < 0) {
            icon = 33;
        } else if (unit.stats[29] > 0) {
            icon = 41;
        }

        int value = unit.stats[26];
        // base and start are the range ids for 0 and 10; filled cells are counted in range ids
        // from start.
        int base = findRange(26, 0);
        int start = findRange(26, 10);
        int current = findRange(26, value);

        // Background of the meter.
        for (int i = 0; i < 5; i++) {
            // Five 8-pixel cells of background are drawn first.
            ItemData.icons[1].draw(g, icon, 0, left + 8 * i, top, 0, 0, 0);
        }

        // Negative values fill from the left: -50 gives 31 * 50 / 100 + 8 = 23 pixels.
        if (value < 0) {
            int width = 31 * Math.abs(value) / 100;
            width += 8;
            g.setClip(left, 10, width, 140);
            for (int i = 0; i < 5; i++) {
                ItemData.icons[1].draw(g, icon + 1, 0, left + 8 * i, top, 0, 0, 0);
            }
            return;
        }

        // Values from 0 to 9 show only the background.
        if (value >= 10) {
            // Cells 0 to full are filled, and full is capped at 4, so at most all five cells are
            // filled.
            int full = current - start;
            if (full > 4) {
                full = 4;
            }
            int x = 0;
            for (int i = 0; i <= full; i++) {
                x = left + 8 * i;
                ItemData.icons[1].draw(g, icon + 1, 0, x, top, 0, 0, 0);
            }

            // Partially filled last cell.
            if (full < 4) {
                // Reads the range record at position current - base + 1. The width is 21 * (value
                // - min) / (4 * (max - min)); 25 in 20..40 gives 105 / 80 = 1 pixel.
                int location = offsets[26] + 7 + (current - base + 1) * 4;
                byte minValue = tableData[location + 2];
                byte maxValue = tableData[location + 3];
                x += 8;
                int width = 21 * (value - minValue) / (4 * (maxValue - minValue));
                // A negative width is clamped to 0.
                if (width < 0) {
                    width = 0;
                }
                g.setClip(x, 10, width, 140);
                ItemData.icons[1].draw(g, icon + 1, 0, x, top, 0, 0, 0);
            }
        }
    }

    // Draws the status panel of the active unit or its dialog box.
    static void drawPanel(Graphics g, boolean showMessage, int offsetY) {
        g.setClip(0, 10, 128, 140);

        // While the player is above y 120 and counter 0 is at least 1, the panel moves offsetY pixels
        // down. The translation is undone at the end because g is used for the rest of the frame.
        boolean movedSky = (ItemData.actors[0].y >> 8) < 120 && ButtonNode.counters[0] >= 1;
        if (movedSky) {
            g.translate(0, offsetY);
        }

        if (!showMessage) {
            // Layout: face box at (1, 11), name bar at (20, 21), face frame 42 drawn at (11, 21),
            // name at (23, 22), meter at (86, 22).
            drawBox(g, 1, 11, 20, 20, 4891536, 0, 0);
            drawBox(g, 20, 21, 107, 10, 3635849, 0, 0);

            Unit unit = ItemData.units[ButtonNode.activeIndex];
            byte actorSlot = unit.state[5];

            // Face and name of the unit.
            ItemData.actors[actorSlot].sprite.frameNumber = unit.state[15];
            ItemData.actors[actorSlot].sprite.draw(g, 42, 0, 11, 21, 0, 0, 0);
            ItemData.fontRenderer.draw(g, ThirdSongLoader.getString(unit.stats[1]), 23, 22, 20, 0);
            drawStatBars(g, unit, 86, 22);

            animTime += ItemData.frameDelta;
        } else if (dialogText != null) {
            drawBox(g, 1, 30, 126, 44, 16777215, 0, 0);
            // wrapLine cuts at 44 pixels and may requeue the rest. dialogText must already come
            // from wrapText so that lineY is set.
            dialogText = wrapLine(dialogText, 44, textAlign);
            // Text under 41 pixels high is centred: a height of 20 gives an offset of 12.
            ItemData.fontRenderer.draw(g, dialogText, 64, 31 + (textHeight < 41 ? (44 - textHeight) / 2 : 0), 17, 1);

            // Blinking arrow, or steady while more messages are queued.
            if ((ItemData.tick >= 4) && (((ItemData.tick - 4) % 4) < 2)
                    || (messages.size() > 1)) {
                // The arrow shows on ticks 4, 5, 8, 9 and so on, and stays on while more messages
                // are waiting.
                ItemData.hudActors[7].sprite.draw(g, 39, 0, 123, 71, 0, 0, 0);
            }
        }

        if (movedSky) {
            g.translate(0, -offsetY);
        }
    }

    // Draws the first queued message.
    static void drawDialog(Graphics g) {
        // Paints only when other code has set needsRedraw.
        if (!needsRedraw) {
            return;
        }
        g.setClip(0, 10, 128, 140);

        if (messages.size() > 0) {
            String message = (String) messages.elementAt(0);
            String title;
            int borderColor;
            int bgColor;
            int mode;

            if (message.charAt(0) == '#') {
                // System message.
                busy = true;
                // System messages play effect 2 on tick 0 and use title phrase 332 with their own
                // border and background colours.
                if (ItemData.tick == 0) {
                    GameResources.playEffect(2);
                }
                title = ThirdSongLoader.getString(332);
                message = message.substring(1, message.length());
                borderColor = 16711680;
                bgColor = 0;
                mode = 1;
            } else {
                if (message.charAt(0) == '~') {
                    // Speech of a unit, drawn in its status panel.
                    textAlign = 2;
                    Unit source = null;
                    int savedIndex = ButtonNode.activeIndex;

                    // Speaker choice: with no active unit, the first active unit that has a saved
                    // state or a non-negative statistic 32. When counter 0 is 40, the first unit
                    // whose statistic 32 is 5. Otherwise the active unit.
                    if (ButtonNode.activeIndex == -1) {
                        for (int current = 1; current < ItemData.units.length; current++) {
                            if (ItemData.units[current] != null &&
                                    (ItemData.units[current].savedState != null ||
                                            ItemData.units[current].stats[32] >= 0) &&
                                    (ItemData.units[current].state[20] == 1)) {
                                source = ItemData.units[current];
                                ButtonNode.activeIndex = current;
                                break;
                            }
                        }
                    } else if (ButtonNode.counters[0] == 40) {
                        for (int current = 1; current < ItemData.units.length; current++) {
                            if ((ItemData.units[current] != null) && (ItemData.units[current].stats[32] == 5)) {
                                source = ItemData.units[current];
                                ButtonNode.activeIndex = current;
                                break;
                            }
                        }
                    } else {
                        source = ItemData.units[ButtonNode.activeIndex];
                    }

                    // With no speaker, nextScreen becomes 255 and the method returns with
                    // needsRedraw still set.
                    if (source == null) {
                        ItemData.nextScreen = 255;
                        return;
                    }

                    // The full clip lets the translated panel be drawn. activeIndex is borrowed so
                    // that drawPanel shows the speaker, and it is restored afterwards.
                    g.setClip(0, 0, 128, 160);
                    drawPanel(g, false, 65);
                    // dialogText must be set between the two drawPanel calls: the first draws the
                    // status panel, the second the speech box.
                    dialogText = wrapText(message.substring(1, message.length()), 113);
                    drawPanel(g, true, 65);
                    ButtonNode.activeIndex = savedIndex;

                    needsRedraw = false;
                    return;
                }

                title = ThirdSongLoader.getString(329);
                borderColor = 0;
                bgColor = 11632793;
                mode = 0;
            }

            // textAlign records the message type so wrapLine can put the prefix back.
            textAlign = mode;
            drawBox(g, 1, 54, 126, 10, bgColor, borderColor, borderColor);
            ItemData.fontRenderer.draw(g, title, 64, 55, 17, 0);
            drawBox(g, 1, 63, 126, 43, -1, borderColor, borderColor);

            // wrapText must run before wrapLine because it sets lineY.
            String wrapped = wrapLine(wrapText(message, 113), 43, textAlign);
            ItemData.fontRenderer.draw(g, wrapped, 64, 64 + (textHeight < 41 ? (44 - textHeight) / 2 : 0), 17, 1);

            if ((ItemData.tick >= 4) && (((ItemData.tick - 4) % 4) < 2)
                    || (messages.size() > 1)) {
                ItemData.hudActors[7].sprite.draw(g, 39, 0, 123, 103, 0, 0, 0);
            }
        }

        needsRedraw = false;
    }

    // Breaks the text into lines no wider than maxWidth and records the total height.
    static String wrapText(String text, int maxWidth) {
        // end grows by one character at a time and start..end is measured; measure sets
        // Sprite.textWidth.
        int start = 0;
        int end = 1;
        String result = "";

        lineY = 0;
        do {
            ItemData.fontRenderer.measure(text.substring(start, end));

            // At the width limit, end moves back one or more characters until it lands on a blank
            // or line break. The text is cut there and that character is dropped.
            if (Sprite.textWidth >= maxWidth) {
                // Step back to the previous blank or line break.
                boolean searching = text.charAt(end) != ' ' && text.charAt(end) != '\n';
                while (true) {
                    if (searching) {
                        if (end >= 0 && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                            searching = false;
                            continue;
                        }
                        result = result + text.substring(start, end) + "\n";
                        lineY += lineHeight;
                        start = end + 1;
                        end = start + 1;
                        break;
                    }
                    end--;
                    searching = true;
                }
            } else {
                end++;
            }
        } while (end < text.length());

        // The last line is appended, and textHeight becomes the number of lines times lineHeight.
        // The text must be non-empty.
        result = result + text.substring(start, text.length());
        lineY += lineHeight;
        textHeight = lineY;

        return result;
    }

    // Cuts the text at maxHeight and queues the rest as the next message.
    private static String wrapLine(String text, int maxHeight, int type) {
        // Only text taller than maxHeight is cut, keeping maxHeight / lineHeight lines. With 44
        // and 10, four lines are kept, up to and including the fourth newline.
        if (lineY > maxHeight) {
            int line = 0;

            for (int i = 0; i < text.length(); i++) {
                if (text.charAt(i) == '\n') {
                    line++;
                }
                if (line == maxHeight / lineHeight) {
                    textHeight = line * lineHeight;

                    String head = text.substring(0, i + 1);
                    String tail = text.substring(i + 1, text.length());
                    text = head;

                    // Keep the message type prefix on both parts.
                    if (type != 0) {
                        // Both parts get the '~' or '#' prefix again, so they are drawn the same
                        // way when they come back from the queue.
                        if (type == 2) {
                            head = "~" + head;
                            tail = "~" + tail;
                        } else {
                            head = "#" + head;
                            tail = "#" + tail;
                        }
                    }

                    // The first queued message is replaced by head and tail, so the rest is shown
                    // next.
                    if (messages.size() > 0) {
                        messages.removeElementAt(0);
                    }
                    messages.insertElementAt(tail, 0);
                    messages.insertElementAt(head, 0);

                    lineY = 0;
                    // Returns the head without its prefix and resets lineY.
                    return text;
                }
            }

            // With fewer newlines than the limit, the text is returned unchanged and lineY is not
            // reset.
            return text;
        }
        lineY = 0;
        return text;
    }

    // Queues a message.
    static void addMessage(String text) {
        messages.addElement(text);
    }

    // Raises the priority to id, or clears it if it equals id.
    static void setPriority(boolean receive, int id) {
        // Only the highest id is kept. With priority 46, raising 47 sets 47, raising 46 then does
        // nothing, clearing 46 does nothing, and clearing 47 gives -1.
        if (receive) {
            if (id <= priority) {
                return;
            }
            priority = id;
        } else {
            if (Unit.priority != id) {
                return;
            }
            Unit.priority = -1;
        }
    }

    // Restores the facing and restarts the current action.
    final void resetSlot() {
        // The saved facing is restored but not cleared, and then the current action is restarted.
        Actor sprite = ItemData.actors[state[5] & 0xFF];

        if (state[7] != -1) {
            sprite.facing = state[7];
        }
        setAction(state[2], -1, -1);
    }

    // Switches the unit to the specified action.
    final void setAction(int action, int facing, int speed) {
        Actor sprite = ItemData.actors[state[5] & 0xFF];
        // A frame of -1 restarts the sprite's animation.
        sprite.frame = -1;

        // Negative action ids become 0. The action is stored in both state[2] and statistic 33.
        if (action < 0) {
            action = 0;
        }
        state[2] = (byte) action;
        stats[33] = action;

        // Byte 0 of the action record is the animation kind; kinds 2 and 3 walk a path in
        // updateActions.
        int anim = ButtonNode.actorDefs[1 + (action * 5) + 0] & 0xFF;
        state[11] = (byte) anim;

        // A speed of -1 restarts the timing counters and sets the leader byte state[12] back to 0.
        if (speed == -1) {
            sprite.setAnim(anim);
            state[8] = 0;
            state[9] = 0;
            state[10] = (byte) sprite.frameCountFor(anim);
            state[12] = 0;
        }

        // Facing 0 or 1 is applied, and any other value keeps the current facing.
        if (facing == 0) {
            sprite.facing = 0;
        } else if (facing == 1) {
            sprite.facing = 1;
        }
    }

    // Advances the unit's current action.
    final void updateActions() {
        if (!canAct()) {
            return;
        }
        if (finished) {
            return;
        }

        Actor sprite = ItemData.actors[state[5] & 0xFF];

        // A unit that follows a leader waits while the leader is finished, and idles while the
        // leader reacts and this unit does not.
        byte leader = state[12];
        if (leader != 0) {
            Unit leaderUnit = ItemData.units[leader];
            if (leaderUnit.finished) {
                return;
            }
            if ((state[3] != 1) && (leaderUnit.state[3] == 1)) {
                sprite.setAnim(0);
                return;
            }
        }

        int kind = state[11] & 0xFF;
        // Kind 2 stops and interacts with the player when the unit's owner equals the active
        // index; kind 3 always walks.
        if ((kind == 2) || (kind == 3)) {
            if ((kind != 3) && (ButtonNode.activeIndex == state[6])) {
                sprite.setAnim(0);
                ButtonNode.interact(this, ItemData.units[0]);
                return;
            }

            // Walk along the path.
            short[] spec = ButtonNode.spriteSpecs[state[14] & 0xFF];
            // On the first step the start node is taken from spec[8], the tile bits are cleared,
            // and the unit is placed at the path start and its tile marked again.
            if (state[18] == -1) {
                if (waypoint == null) {
                    waypoint = new int[2];
                }
                state[18] = (byte) spec[8];
                ButtonNode.tileFlags[(position[0] >> 8) + (position[1] >> 8) * ButtonNode.mapWidth] &= ~0x3E00;
                ButtonNode.setPath(state[14], position);
                moveTo(position[0], position[1]);
            }

            int target = ButtonNode.getTileRef(31, state[18]);
            // Each call aims at the pixel position of the current node.
            ButtonNode.setPath(target, waypoint);
            int oldX = position[0];
            int oldY = position[1];
            boolean arrived = moveToward(waypoint);
            int newX = position[0];
            int newY = position[1];
            // The old position is restored so that moveTo clears the old tile and marks the new
            // one.
            position[0] = oldX;
            position[1] = oldY;
            moveTo(newX, newY);

            if (arrived) {
                short[] nodeSpec = ButtonNode.spriteSpecs[target];
                // Node byte 4 decides the next step: -3 stops with action 0, -2 deactivates the
                // unit and takes it off the map, and any other value is the next node.
                short next = nodeSpec[4];
                if (next == -3) {
                    setAction(0, -1, -1);
                    return;
                }
                if (next == -2) {
                    state[20] = 0;
                    moveTo(-255, -255);
                    return;
                }
                state[18] = (byte) nodeSpec[4];
            }
            return;
        }

        // Timed actions use state[9] as a call counter, state[8] as the replay point and state[10]
        // as the frame count. With state[8] at 0 and 5 frames, call 0 plays the animation, calls 1
        // to 3 idle once it is done, call 4 resets the counter, and the next call plays it again.
        int index = state[9] & 0xFF;
        int timer = state[8] & 0xFF;

        if ((timer == 0 && index == 0) || (index == timer - 1)) {
            sprite.setAnim(kind);
        } else {
            if (index == (state[10] & 0xFF) - 1) {
                state[9] = 0;
                return;
            }
            if (sprite.isDone()) {
                sprite.setAnim(0);
            }
        }

        state[9]++;
    }

    // Picks a random number of distinct entries from the next list of the script data,
    // leaving out the excluded ones.
    private static byte[] readTable(byte[] excluded) {
        // Reads min, max and size, then size option bytes; at most eight options fit.
        byte[] options = new byte[8];

        int min = ButtonNode.scriptBytes[dataOffset++] & 0xFF;
        int max = ButtonNode.scriptBytes[dataOffset++] & 0xFF;
        int size = ButtonNode.scriptBytes[dataOffset++] & 0xFF;
        for (int i = 0; i < size; i++) {
            options[i] = ButtonNode.scriptBytes[dataOffset++];
        }

        // Excluded matches are counted so that max is capped at the options still available and
        // min is not above max. Options {3, 5, 7} excluding {5} leave 2 available.
        if (excluded != null) {
            int available = size;
            for (int i = 0; i < excluded.length; i++) {
                for (int j = 0; j < size; j++) {
                    if (options[j] == excluded[i]) {
                        available--;
                    }
                }
            }
            if (max > available) {
                max = available;
            }
            if (min > max) {
                min = max;
            }
        }

        // The count is drawn with randomInt(min, max + 1), and a count of 0 returns null.
        int count = ThirdSongLoader.randomInt(min, max + 1);
        if (count > 0) {
            byte[] result = new byte[count];
            int index = 0;
            for (int n = 0; n < result.length; n++) {
                result[n] = -1;
                boolean skip;
                // Repeat until an unused, not excluded entry is drawn.
                do {
                    index = ThirdSongLoader.randomInt(0, size);
                    result[n] = options[index];
                    skip = false;
                    if (excluded != null) {
                        for (int i = 0; i < excluded.length; i++) {
                            if (result[n] == excluded[i]) {
                                skip = true;
                                break;
                            }
                        }
                    }
                } while (result[n] == -1 || skip);
                // The used option is marked -1 so it is not drawn again; the do loop draws again
                // until it lands on a value that is not -1 and not excluded.
                options[index] = -1;
            }
            return result;
        }
        return null;
    }

    // Moves the unit one step towards the coordinate, going around blocked tiles.
    // Returns true once the coordinate has been reached.
    private boolean moveToward(int[] coordinate) {
        // Marks the unit as moved so that paint recomputes its screen position.
        moved = true;

        int dx = coordinate[0] - position[0];
        int dy = coordinate[1] - position[1];
        // The direction becomes a unit vector in 8.8, where 256 means one.
        int distance = ThirdSongLoader.sqrt((long) (dx * dx + dy * dy));
        if (distance > 0) {
            dx = (dx << 8) / distance;
            dy = (dy << 8) / distance;
        }

        // Within 32 units, an eighth of a tile, the unit snaps to the target and reports arrival.
        if (distance <= 32) {
            position[0] = coordinate[0];
            position[1] = coordinate[1];
            return true;
        }

        // Three candidate tiles, five values each: x, y, free, distance from here, distance to target.
        int[] spec = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        // Each step is dx * 120 / 1000, so a straight unit vector of 256 moves 30.
        int nextX = position[0] + dx * 60 * 2 / 1000;
        int nextY = position[1] + dy * 60 * 2 / 1000;
        int tileX = nextX >> 8;
        int tileY = nextY >> 8;
        int fromX = position[0] >> 8;
        int fromY = position[1] >> 8;
        int stepX = tileX - fromX;
        int stepY = tileY - fromY;
        spec[0] = tileX;
        spec[1] = tileY;
        // A diagonal tile change tries the two orthogonal neighbours. A straight change tries both
        // perpendicular neighbours: stepX 1 and stepY 0 give (fromX, fromY + 1) and (fromX, fromY
        // - 1).
        if (stepX != 0 && stepY != 0) {
            spec[5] = fromX + stepX;
            spec[6] = fromY;
            spec[10] = fromX;
            spec[11] = fromY + stepY;
        } else {
            spec[5] = fromX - stepY;
            spec[6] = fromY + stepX;
            spec[10] = fromX + stepY;
            spec[11] = fromY - stepX;
        }

        for (int i = 0; i < 3; i++) {
            int offset = i * 5;
            // Side candidates are tested at the tile centre, and the first candidate at the exact
            // next point.
            int px = (spec[offset + 0] << 8) + 127;
            int py = (spec[offset + 1] << 8) + 127;
            if (i == 0) {
                px = nextX;
                py = nextY;
            }
            int type = ButtonNode.tileType(px, py);
            // A candidate counts as open when tileType is not 1 and isWalkable returns false.
            boolean open = type != 1;
            boolean free = !ButtonNode.isWalkable(type, px, py, state[6], this == ItemData.units[0]);
            spec[offset + 2] = (open && free) ? 1 : 0;
            spec[offset + 3] = ButtonNode.lineDistance(fromX, fromY, spec[offset + 0], spec[offset + 1]);
            spec[offset + 4] = ButtonNode.lineDistance(coordinate[0] >> 8, coordinate[1] >> 8, spec[offset + 0], spec[offset + 1]);
        }

        // When the first candidate is not open, the open candidate nearest the target wins and the
        // direction is recomputed toward its tile. With none open, the direction stays as it was.
        if (spec[2] != 1) {
            int best = -1;
            int min = 100000;
            for (int i = 0; i < 3; i++) {
                int offset = i * 5;
                if (spec[offset + 2] == 1 && spec[offset + 4] < min) {
                    min = spec[offset + 4];
                    best = i;
                }
            }

            if (best != -1) {
                int offset = best * 5;
                int ex = spec[offset + 0] - fromX << 8;
                int ey = spec[offset + 1] - fromY << 8;
                int length = ThirdSongLoader.sqrt((long) (ex * ex + ey * ey));
                dx = (ex << 8) / length;
                dy = (ey << 8) / length;
            }
        }

        // The position moves in this call even when no candidate is open.
        position[0] = position[0] + dx * 60 * 2 / 1000;
        position[1] = position[1] + dy * 60 * 2 / 1000;
        ButtonNode.moveActor(this, dx, dy, 3, 2);
        return false;
    }

    // Moves the unit by the given direction scaled by the frame time, sliding along blocked axes.
    final void pushPosition(int velocityX, int velocityY, int anim, int direction) {
        // velocityX and velocityY are scaled by frameDelta / 1000, anim acts as the
        // animation and direction as the facing. -1 leaves the animation or facing unchanged.
        Actor sprite = ItemData.actors[state[5] & 0xFF];
        // The unit is treated as the player when its actor is the one in slot 0.
        boolean isPlayer = sprite == ItemData.actors[0];

        if (isPlayer && (anim != -1)) {
            anim += bonus;
        }
        if (anim != -1) {
            sprite.setAnim(anim);
        }
        if (direction != -1) {
            sprite.facing = direction;
        }

        // The frame time is capped at 150, so a velocity of 512 with a frame time of 40 moves 20.
        int step = (int) ItemData.frameDelta;
        if (step > 150) {
            step = 150;
        }
        int newX = this.position[0] + velocityX * step / 1000;
        int newY = this.position[1] + velocityY * step / 1000;

        boolean blocked = false;
        if (isPlayer) {
            // The player probes a screen point shifted 7 pixels along the motion, and a checkPath
            // result of -1 cancels the move.
            int[] pos = {0, 0};
            ButtonNode.toScreen(newX, newY, pos);
            if (velocityY < 0 || velocityX > 0) {
                pos[0] += 7;
            }
            if (velocityY > 0 || velocityX < 0) {
                pos[0] -= 7;
            }
            if (ButtonNode.checkPath(pos) == -1) {
                blocked = true;
            }
        }

        if (!blocked) {
            moved = true;
            // Sliding tries the full move, then x only, then y only; otherwise the unit stays
            // where it is.
            if (!ButtonNode.isBlocked(newX, newY, 127)) {
                this.position[0] = newX;
                this.position[1] = newY;
            } else if (!ButtonNode.isBlocked(newX, this.position[1], 127)) {
                this.position[0] = newX;
            } else if (!ButtonNode.isBlocked(this.position[0], newY, 127)) {
                this.position[1] = newY;
            }
        }

        // The velocity is stored even when the move was blocked.
        lastInput[0] = velocityX;
        lastInput[1] = velocityY;
        ButtonNode.rotate(lastInput);

        moveDelta[0] = velocityX * ButtonNode.axisX[0] + velocityY * ButtonNode.axisY[0] >> 8;
        moveDelta[1] = velocityX * ButtonNode.axisX[1] + velocityY * ButtonNode.axisY[1] >> 8;
        ButtonNode.rotate(moveDelta);

        // Any player movement resets dragStartTime.
        if (isPlayer) {
            dragStartTime = 0L;
        }
    }

    // Chooses the next scene after the dialog state has been processed.
    static void updateScene(Graphics g) {
        // While messages are waiting, scene 17 is kept and nothing else is decided.
        if (messages.size() > 0) {
            ItemData.nextScene = 17;
            return;
        }

        // A pending screen becomes the stage of scene 18 and is consumed.
        if (ItemData.pendingScreen >= 0) {
            ItemData.nextScene = 18;
            ItemData.delay = 0;
            ItemData.stage = ItemData.pendingScreen;
            ItemData.pendingScreen = -1;
        } else {
            int slot;
            // The map is drawn only when there is an active unit and busy is false, except when
            // the active unit's slot is 3 or 7 and counter 4 is above 9.
            if (ButtonNode.activeIndex >= 0 && !busy &&
                    ((slot = ButtonNode.findSlot(ItemData.units[ButtonNode.activeIndex].state[13])) != 3
                            && slot != 7 || ButtonNode.counters[4] <= 9)) {
                ButtonNode.drawMap(g, true);
            }
        }

        // busy is cleared on every call, so each dialog pass has to set it again.
        busy = false;
    }

    // Ends the pending animation and returns to the map.
    static void finishAnim() {
        // The current clock value is stored in recentKeys for the slot of the pending animation.
        if (ButtonNode.pendingAnim != -1) {
            int slot = ButtonNode.slotOf(ButtonNode.pendingAnim, 5);
            int index = ButtonNode.indexOf(slot, -1);
            ButtonNode.recentKeys[index] = ButtonNode.clockMillis;
        }

        // The player's actor goes back to animation 0, and scene 0 is selected with scene flag 3
        // cleared.
        ItemData.actors[0].setAnim(0);
        ButtonNode.pendingAnim = -1;
        ButtonNode.reset();
        ItemData.nextScene = 0;
        ItemData.sceneFlags[3] = 0;
    }
}
