/*
 * Runs the menus, dialogs and object list of a game canvas built on the MIDP lcdui API, with
 * nearly all state held in static fields. setScreen builds each screen: layoutTitle sizes the
 * shared menuBox, then layoutOptions or createButtons claim ButtonNode entries from a fixed
 * 50-entry pool whose label strings sit in the parallel itemTexts array, and hideMenu returns
 * them. moveSelection turns key pairs into a step that moves selectedButton and the cursor. Dialog
 * text passes through a four-entry ring of messages. A linked list of GameObject starting at
 * firstSprite is updated, shown or hidden as a whole, and applyEffect folds contacts between
 * objects into two bit masks, a hit counter and an optional sound.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;

/**
 * Static fields hold the shared screen and game state; only canvasState, stateStack and stackTop
 * belong to an instance.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    private static Object[] cache;
    private static byte[] readBuffer;
    private static DataInputStream inputStream = null;
    private static Player player;
    static int currentTrack = -1;
    public static byte[] resourceData;
    static StringBuffer textBuffer;
    private static byte phase;
    static int frameCounter;
    static int tickCount;
    static int elapsedTime;
    static boolean paused;
    static int[] slotPositions;
    /**
     * Head of a singly linked list chained through GameObject.next, walked in order by updateList,
     * stopList and runList.
     */
    static GameObject firstSprite = null;
    static GameObject currentSprite;
    static GameObject lastSprite = null;
    static int scrollStart;
    /**
     * applyEffect reads entry toggleCount * 4 as a mask with one bit per object id, so entries 0
     * and 4 serve the two toggle states.
     */
    static int[] keyStates = new int[8];
    static int scrollEnd;
    static int rowStart;
    static GameObject[] rowData;
    static int rowWidth;
    static int rowColumn;
    static int rowValue;
    static boolean drawEnabled;
    static GameObject playerObject;
    static int viewX;
    static int viewY;
    static int viewShift = 0;
    int canvasState;
    public static int modeIntro = 0;
    /**
     * The mode constants take consecutive values 0, 1 and 2.
     */
    public static int modeMenu = GameCanvas2.modeIntro + 1;
    public static int modePlay = GameCanvas2.modeMenu + 1;
    public static byte playerIndex = 0;
    public static String versionKey = "MIDLET-FULLVERSION-URL";
    public static String versionUrl = null;
    public static ButtonNode cacheItem = null;
    public static long lastTime = 0L;
    public static int timeLimit = 90000;
    public static int timeLeft = GameCanvas2.timeLimit;
    static Image cachedImage = null;
    static int extraMoves;
    static int pendingMoves;
    static int frameIndex;
    static boolean mainMenuHidden;
    static boolean levelMenuHidden;
    static byte difficulty;
    static int stageType;
    static int playMode;
    static int gameMode;
    static int dialogTextId;
    static int playerSlot;
    static boolean alternateMode;
    /**
     * drawPanel shifts both entries right by 14, so they hold fixed-point pixel offsets with 14
     * fraction bits; 32768 gives an offset of 2 pixels.
     */
    static int[] spriteOffsets = makeVector(0, 0);
    static boolean playingEffect;
    /**
     * Parallel to itemPool: the label of pool entry k is itemTexts[k], and a pool entry whose type
     * is -1 is free for allocItem.
     */
    static String[] itemTexts = new String[50];
    static ButtonNode[] itemPool = new ButtonNode[50];
    static ButtonNode cursorItem;
    static ButtonNode focusItem;
    /**
     * Handles to the pool entries of the current screen; buttonCount says how many hideMenu frees,
     * buttonTotal how many the selection wraps over.
     */
    static ButtonNode[] buttons = new ButtonNode[13];
    static int screenId;
    static int buttonCount;
    static int buttonTotal;
    static boolean hasMenuBox;
    static int selectedButton;
    static ButtonNode cursor;
    static boolean drawingFlag;
    static int slideOffset;
    static ButtonNode titleItem;
    static int optionCount;
    static ButtonNode scrollUpItem;
    static ButtonNode scrollDownItem;
    static String[] formatTokens = {"%a", "%p"};
    /**
     * Pairs read in order by nextRow; rowCount is how many are filled and rowIndex is the next to
     * read.
     */
    static GameObject[][] rowTable = new GameObject[75][2];
    static int rowCount;
    static int rowIndex;
    static int levelIndex;
    static String[] optionTexts = new String[2];
    static int toggleCount;
    static boolean bitUsed;
    static boolean bitSet;
    /**
     * Each mask holds one bit per object id, set by applyEffect.
     */
    static int bitMaskA;
    static int bitMaskB;
    static int hitCount;
    static boolean visibleFlag = true;
    static ButtonNode footerItem;
    static ButtonNode menuBox;
    static String[] labels;
    static int[] iconIds;
    static int[][] playerStats = new int[3][8];
    static StringBuffer[][] playerNames = new StringBuffer[3][1];
    /**
     * Ring of four messages: queueMessage writes at messageHead, pollMessage reads at messageTail,
     * and equal indexes mean empty, so only three unread entries can be told apart from none.
     */
    static int messageHead;
    static int messageTail;
    static int messageCursor;
    static String[] messageTexts;
    static int[] messageDurations;
    /**
     * stackTop indexes the current state; moveSelection skips erasing the cursor when that state
     * is 37.
     */
    int[] stateStack = new int[8];
    int stackTop;
    static boolean musicEnabled;
    /**
     * Target of drawImageAt and of the cursor erase in moveSelection, so it must be set before
     * either runs.
     */
    static Graphics screenGraphics;

    /**
     * Fills the 128-pixel width in 10-pixel columns; each column draws the image at y 47 and a
     * 180-degree rotated copy of its top-left 10x35 region just below at y 82, and the clip limits
     * each draw to that one 10x35 cell.
     */
    private static void drawStrip(Graphics graphics) {
        Image image = getImage(22);
        for (int x = 0; x < 128; x += 10) {
            graphics.setClip(x, 47, 10, 35);
            graphics.drawImage(image, x, 47, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(x, 82, 10, 35);
            graphics.drawRegion(image, 0, 0, 10, 35, Sprite.TRANS_ROT180, x, 82, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a 163x72 panel: two outlines, a black interior, the icon iconIds[0] with a cross
     * centred at (x + 81, y + 36), then a dot and the cursor item moved from that centre by
     * spriteOffsets, and three labels.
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
        graphics.drawImage(getImage(iconIds[0]), 81 + x, 36 + y, Graphics.HCENTER | Graphics.VCENTER);
        drawCross(graphics, 81 + x, 36 + y);
        int offX = spriteOffsets[0] >> 14;
        int offY = spriteOffsets[1] >> 14;
        graphics.setColor(0x7C8E);
        graphics.fillArc(81 + x - 2 + offX, 36 + y - 2 + offY, 5, 5, 0, 360);
        // The frame index follows alternateMode, and drawingFlag is true only for the duration of
        // drawFrame.
        cursorItem.setFrame(alternateMode ? 1 : 0);
        drawingFlag = true;
        // Masking with 0xFF reads the stored byte as an unsigned frame id from 0 to 255.
        int cursorId = ItemData.table[cursorItem.type].frames[cursorItem.slot][1 + cursorItem.size] & 0xFF;
        cursorItem.drawFrame(cursorId, 81 + x + offX, 36 + y + offY, graphics);
        drawingFlag = false;
        drawStyledText(graphics, GameCanvas2.labels[0], x + 8 + 15, y + 10, 0);
        drawStyledText(graphics, alternateMode ? GameCanvas2.labels[2] : GameCanvas2.labels[1], x + 95, y + 10, 0);
        drawCentered(graphics, GameCanvas2.labels[3], x + 81, y + 58, 0);
    }

    /**
     * Shows the view of every object not marked removed; views of type 0 are aligned first.
     */
    private static void updateList() {
        GameObject cur = firstSprite;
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
        GameObject cur = firstSprite;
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
        GameObject cur = firstSprite;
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
        scrollDownItem.hide();
        scrollUpItem.hide();
        freeItem(titleItem);
        footerItem.hide();
    }

    /**
     * Builds the title text by replacing the format tokens with two option strings and sets up the
     * title, footer and scroll items from the wrapped line count.
     */
    private static void buildMenu(String key) {
        String[] options = new String[2];
        // the confirm text lists the two options the other way round
        if ((gameMode == 0) && (key == getString(5373999))) {
            // The flip is undone after the options are picked, so toggleCount is unchanged when
            // the method returns; key is compared with == on the String reference, not by content.
            toggleCount = 1 - toggleCount;
        }
        // In play mode 2 the player name replaces the option at the toggle position; with
        // toggleCount 0 that gives options[0] as the name and options[1] as optionTexts[1].
        if (toggleCount == 0) {
            options[0] = (playMode == 2) ? playerNames[playerSlot][0].toString() : optionTexts[toggleCount];
            options[1] = optionTexts[1 - toggleCount];
        } else {
            options[0] = optionTexts[toggleCount];
            options[1] = (playMode == 2) ? playerNames[playerSlot][0].toString() : optionTexts[1 - toggleCount];
        }
        if ((gameMode == 0) && (key == getString(5373999))) {
            toggleCount = 1 - toggleCount;
        }
        // formatTokens and options are passed as parallel arrays of token and replacement.
        key = replaceAll(key, formatTokens, options);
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
        footerItem.size = 95;
        footerItem.slot = 50;
        footerItem.active = false;
        footerItem.visible = true;
        footerItem.show();
        if (optionCount > 4) {
            scrollUpItem.show();
        }
        // With no current message the method returns here and titleItem.size keeps its earlier
        // value.
        if (messageCursor < 0) {
            return;
        }
        // A duration of 0 activates the footer and sets its slot to the visible lines times the
        // line pitch; with 6 lines and a metric of 8 that is 4 * (8 + 8) = 64. Any other duration
        // sets size 1.
        switch (messageDurations[messageCursor]) {
            default:
                break;
            case 0:
                titleItem.size = 0;
                footerItem.active = true;
                footerItem.slot = ((optionCount < 4) ? optionCount : 4) * ((ItemData.table[35].metrics[2] & 0xFF) + 8) + 0;
                return;
        }
        titleItem.size = 1;
    }

    private static void addMessage(int id, int duration) {
        queueMessage(getString(id), duration);
    }

    /**
     * Writes at the head and wraps it at 4 without checking the tail.
     */
    private static void queueMessage(String text, int duration) {
        messageTexts[messageHead] = text;
        messageDurations[messageHead] = duration;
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
     * and shows scrollDownItem, the next goes to 8, and since 8 >= 6 it hides scrollUpItem.
     */
    private static void scrollDown() {
        if (titleItem.state < optionCount - 1) {
            titleItem.state += 4;
            if (titleItem.state == 4) {
                scrollDownItem.show();
            }
            if (titleItem.state >= optionCount - 4) {
                scrollUpItem.hide();
            }
        }
        // The layout is redone on every call, even when the page did not change.
        layoutMenuItems();
    }

    /**
     * Mirror of scrollDown: leaving the first page hides scrollDownItem and being at or above
     * optionCount - 4 shows scrollUpItem.
     */
    private static void scrollUp() {
        if (titleItem.state > 0) {
            titleItem.state -= 4;
            if (titleItem.state == 0) {
                scrollDownItem.hide();
            }
            if (titleItem.state <= optionCount - 4) {
                scrollUpItem.show();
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
            boxHeight += (countLines(text = wrapText(getString(baseId + count - 1), 122)) + 1) * 8;
        }
        menuBox.x = 0;
        if (screenId == 3) {
            menuBox.x = 15;
        } else if (screenId == 0) {
            boxHeight += 12;
            if ((dialogTextId == 5505057) || (dialogTextId == 5505058) || (dialogTextId == 5505069) || (dialogTextId == 5505070)) {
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
            if ((w = measureMaxWidth(getString(baseId + k))) > maxWidth) {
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
            buttons[k] = allocItem((withText) ? wrapText(getString(baseId + k), 222) : null);
            int id = 39;
            if ((baseId + k) == 5505061) {
                id = 93;
            }
            buttons[k].setup(id, left, top + k * 12, -99, -99, 0, 6, 2, true);
            buttons[k].show();
        }
        // With a value line the last row is moved to the top of the box at x 64 and its state bit
        // 0 is set.
        if (withValue) {
            buttons[count - 1].x = 64;
            buttons[count - 1].y = menuBox.y + 8;
            buttons[count - 1].state |= 1;
        }
        buttonCount = count;
        // The cursor sits 6 pixels left of and 1 below the first row; for the 5505051 dialog it is
        // not shown, yet visible is still set.
        if (baseId != 5505051) {
            cursor.x = buttons[0].x - 4 - 2;
            cursor.y = buttons[0].y + 1;
            cursor.show();
        }
        cursor.visible = true;
        hasMenuBox = true;
    }

    /**
     * Stacks every button at (64, 120) and shows only the first, so moveSelection steps through
     * them one at a time.
     */
    private static void createButtons(int count, int baseId, boolean withText) {
        int maxWidth = 0;
        for (int k = 0; k < count; k++) {
            buttons[k] = allocItem((withText) ? getString(baseId + k) : null);
            int id = ((baseId + k) == 5505031) ? 93 : 39;
            buttons[k].setup(id, 64, 120, -99, -99, 1, 6, 2, false);
            // cacheItem is static and not freed here, so its label, built from a string plus
            // playerIndex, is only created on the first call while it is null.
            if (cacheItem != null) {
                continue;
            }
            cacheItem = allocItem(getString(5505030) + playerIndex);
            cacheItem.setup(39, 64, 65, -99, -99, 1, 6, 2, false);
        }
        buttons[0].show();
        buttonCount = count;
        hasMenuBox = false;
    }

    static void drawImageAt(int id, int x, int y) {
        screenGraphics.drawImage(getImage(id), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the selection to 0, then lays out the chosen screen; buttonTotal is the count the
     * selection wraps over and can be smaller than the number of rows made.
     */
    private static void setScreen(int screen) {
        selectedButton = 0;
        screenId = screen;
        menuBox.visible = true;
        switch (screen) {
            case 0:
                // Counts the dialog buttons made visible and moved to x 64 after the switch.
                int visible = 1;
                switch (dialogTextId) {
                    case 5505049: {
                        String body = replaceIntPlaceholder(getString(5505049), getSlotValue(levelIndex));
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
                        if ((playMode == 2) && (difficulty != 3) && (stageType != 4) && (stageType != 5)) {
                            layoutTitle(visible = 3, 5505051, false, true);
                            layoutOptions(visible, 5505051, false, false, -1);
                            setItemText(buttons[0], wrapText(getString(5505051), 122));
                            setItemText(buttons[2], replaceIntPlaceholder(getString(5505052), playerStats[playerSlot][5]));
                        } else {
                            layoutTitle(1, 5505051, true, true);
                            layoutOptions(1, 5505051, false, false, -1);
                            buttonTotal = 0;
                            if ((stageType == 4) && (playMode == 2)) {
                                String text1;
                                String text;
                                int lineCount;
                                // Text of more than three wrapped lines rebuilds the box with
                                // extra rows; 5 lines give 1 + (5 - 3) = 3 rows.
                                if ((lineCount = countLines(text1 = wrapText((text = replaceIntPlaceholder(getString(5505050), getSlotValue(levelIndex - 1))), 122))) > 3) {
                                    hideMenu();
                                    layoutTitle(visible = 1 + (lineCount - 3), 5505051, true, true);
                                    layoutOptions(visible, 5505051, false, false, -1);
                                    buttonTotal = 0;
                                }
                                setItemText(buttons[0], text1);
                                menuBox.slot += 0;
                            } else {
                                setItemText(buttons[0], wrapText(getString(5505051), 122));
                                // With the +15 after the switch this branch adds nothing to the
                                // height, while the stage type 4 branch and the three-row branch
                                // add 15.
                                menuBox.slot += -15;
                            }
                        }
                        menuBox.slot += 15;
                        break;
                    default:
                        layoutTitle(1, dialogTextId, true, true);
                        layoutOptions(1, dialogTextId, false, false, -1);
                        buttonTotal = 0;
                        setItemText(buttons[0], wrapText(getString(dialogTextId), 122));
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
                levelMenuHidden = false;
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
                        setItemText(buttons[i], getString(5505025 + i));
                        measureWidth(getString(5505025 + i));
                    }
                    buttons[i].visible = true;
                }

                // An inactive focusItem forces visibleFlag false before its on/off label is
                // chosen.
                if ((focusItem != null) && (focusItem.active == false)) {
                    visibleFlag = false;
                }

                setItemText(buttons[3], getString(musicEnabled ? 5636098 : 5636099));
                setItemText(buttons[4], getString(visibleFlag ? 5636098 : 5636099));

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
                setItemText(buttons[7], getString(5505029));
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
                screenGraphics.setClip(0, 0, 128, 160);
                drawImageAt(165, 0, 0);
                mainMenuHidden = false;
                if (musicEnabled) {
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
                    setItemText(buttons[k], getString(5505099 + k));
                }
                cursor.x = buttons[0].x - 4 - 2;
                setItemText(buttons[6], getString(5505114));
                buttonTotal = 6;
                break;
            default:
                break;
        }
    }

    /**
     * Records which menu was hidden so it can be rebuilt, frees all buttonCount buttons and keeps
     * the cursor on dialogs.
     */
    private static void hideMenu() {
        if (screenId == 1) {
            levelMenuHidden = true;
        } else if (screenId == 6) {
            mainMenuHidden = true;
        }
        for (int k = 0; k < buttonCount; k++) {
            buttons[k].visible = false;
            freeItem(buttons[k]);
        }
        // Only layoutOptions sets hasMenuBox, so screens made by createButtons leave menuBox as it
        // is.
        if (hasMenuBox) {
            menuBox.hide();
        }
        if (screenId != 0) {
            cursor.hide();
        }
    }

    /**
     * Returns the step, from -2 to 2 when both pairs are held; without a menu box it cycles the
     * stacked buttons, otherwise it moves the cursor between rows.
     */
    private int moveSelection(boolean animated, boolean b2) {
        // first key pair always moves the selection, the second only when b2 is false
        int moveVector = readKeyPair(131076, 1048832);
        if (!b2) {
            moveVector += readKeyPair(262160, 524352);
        }
        if ((moveVector != 0) || (extraMoves > 0)) {
            if ((hasMenuBox == false) && (extraMoves <= 0)) {
                if (moveVector != 0) {
                    if (!animated) {
                        buttons[selectedButton].hide();
                        // Adding buttonTotal before % keeps the index non-negative; with 11
                        // buttons, stepping back from 0 gives 10.
                        selectedButton = (selectedButton + moveVector + buttonTotal) % buttonTotal;
                        buttons[selectedButton].show();
                    } else if (moveVector < 0) {
                        slideOffset = -12;
                        buttons[(selectedButton - 2 + buttonTotal) % buttonTotal].show();
                        selectedButton = (selectedButton - 1 + buttonTotal) % buttonTotal;
                    } else if (moveVector > 0) {
                        slideOffset = 12;
                        buttons[(selectedButton + 2 + buttonTotal) % buttonTotal].show();
                        selectedButton = (selectedButton + 1 + buttonTotal) % buttonTotal;
                    } else {
                        return moveVector;
                    }
                }
                return moveVector;
            }
            // The cursor is painted at its old place before it moves, except in state 37.
            if (stateStack[stackTop] != 37) {
                cursor.paint(screenGraphics, 0, 0);
            }
            buttons[selectedButton].dirty = true;
            selectedButton = (selectedButton + moveVector + buttonTotal) % buttonTotal;
            cursor.x = buttons[selectedButton].x - 4 - 2;
            cursor.y = buttons[selectedButton].y + 1;
            cursor.dirty = true;
            // While extraMoves is positive every button is marked for redraw and one move is used
            // up, even when no key was pressed.
            if (extraMoves > 0) {
                extraMoves--;
                for (int k = 0; k < buttonTotal; k++) {
                    buttons[k].dirty = true;
                }
            } else {
                buttons[selectedButton].dirty = true;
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
        setItemText(buttons[buttonTotal - 1], getString(id));
    }

    /**
     * Moves each label one row down and puts the new string in the first row.
     */
    private static void shiftLabelsUp(int id) {
        for (int k = buttonTotal - 1; k > 0; k--) {
            setItemText(buttons[k], itemTexts[buttons[k - 1].slot]);
        }
        setItemText(buttons[0], getString(id));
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
     * Past rowCount it sets -1, 0 and null as the end marker.
     */
    private static void nextRow() {
        if (rowIndex >= rowCount) {
            rowColumn = -1;
            rowValue = -1;
            rowWidth = 0;
            rowData = null;
            return;
        }
        rowWidth = rowTable[rowIndex][1].kind;
        rowColumn = rowTable[rowIndex][0].id;
        rowValue = rowTable[rowIndex][1].id;
        rowData = rowTable[rowIndex++];
    }

    /**
     * toggleCount only ever takes the values 0 and 1.
     */
    private static void nextToggle() {
        if (++toggleCount > 1) {
            toggleCount = 0;
        }
    }

    private static void prevToggle() {
        if (--toggleCount < 0) {
            toggleCount = 1;
        }
    }

    /**
     * The pair is always recorded; the masks and the sound change only when the source has an
     * owner. Ids are used as shift counts, and Java keeps only the low five bits, so ids should
     * stay below 32.
     */
    static void applyEffect(GameObject source, GameObject target) {
        addCollisionPair(source, target);

        if (source.owner == null) {
            return;
        }
        switch (target.kind) {
            case 1: {
                int idA = source.id;
                int idB = target.id;
                int bit;
                // A set bit for either id spreads to the other; with bitMaskB 0b100, idA 2 and idB
                // 5, bit 5 is set too.
                if ((bit = (bitMaskB >> idA) & 1) != 0) {
                    bitMaskB |= bit << idB;
                } else if ((bit = (bitMaskB >> idB) & 1) != 0) {
                    bitMaskB |= bit << idA;
                }
                // Id 0 never enters bitMaskA.
                if ((idA != 0) && (idB != 0)) {
                    bitMaskA |= (1 << idB);
                    bitMaskA |= (1 << idA);
                }
            }
                break;
            case 2: {
                int idA = source.id;
                // A hit counts in game mode 2, or when the source id is set in the key mask for
                // the current toggle.
                if ((gameMode == 2) || ((keyStates[(toggleCount << 2) + 0] & (1 << idA)) != 0)) {
                    hitCount++;
                    if (((idA != 0) && ((bitMaskB & (1 << idA)) != 0))) {
                        bitUsed = true;
                    }
                    if (((idA != 0) && ((bitMaskA & (1 << idA)) != 0))) {
                        bitSet = true;
                    }
                }
            }
                break;
            case 8:
            case 16:
            case 32:
            case 64: {
                int idA = source.id;
                bitMaskB |= (1 << idA);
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
}
