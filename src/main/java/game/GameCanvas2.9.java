/*
 * Static state and routines for a canvas-based game. Resource tables such as frameGrid, musicData,
 * keyTable and colorRamp are filled lazily through the same acquire, loadPending, read, release
 * sequence. Level loading is split into steps that share the loading counters across calls. The
 * menu carousel and the intro panel are per-frame state machines driven by bufferLength and
 * hudIndex, and key masks move the active unit within clamped bounds. Nearly everything is static
 * and shared, so each routine depends on earlier calls. For example, prepareLevel finds nothing
 * until initLevelData has built frameGrid, because isValidIndex rejects a null grid.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable {

private static Object[] resourceCache;
private static byte[] buffer;
private static DataInputStream dataStream = null;

private static Player musicPlayer;
/**
 * Fifteen slots are allocated here; nothing in this code fills or reads them.
 */
private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];

static int currentTrack = -1;

public static byte[] charIndexMap;
private static byte phase;
static int lastKeys;
static int keyState;
static int cursorY;
static int frameCount;
static int[] scores;
static Sprite playerSprite;
static Sprite activeSprite = null;
static int frameCount2;
static int finishedMask ;
static boolean isReady;
/**
 * Indexed as (channel << 2) + slot, so the eight entries hold four slots for each of channels 0
 * and 1; initChannels and startLevel write only slots 0 and 1.
 */
static int[] channelVolume = new int[8];
static int[] dragDelta = new int[2];
static int activeMask;

static int flashTicks;

static Sprite[] nodeList;
static int highlight;
int[] instanceBuffer = new int[8];
int blinkTimer;

static int gameTime;
static int coinCount;
static int gridRows;
static boolean recheck2;
static int gridCols;

/**
 * Menu rows listed here are treated specially by renderMenu: confirming one of them does not start
 * the slide-out, and a lock icon is drawn beside it.
 */
public static int[] difficultyRows = {2, 3, 4, 5, 10};
public static String MIDLET_FULLVERSION_URL_KEY = "MIDLET-FULLVERSION-URL";
public static String exitMessage = null;

public static ButtonNode downloadScreen = null;

static int delay2;
static byte accuracy;
static boolean inMenu;
static boolean isEnding;

static int stopList2;
static int columns;
static int gammaLevel;

/**
 * Indexed [group][level][entry]; each value is a resource id passed to acquire. There are five
 * groups, built once by initLevelData.
 */
static int[][][] frameGrid;
/**
 * Sized from loadCount after the map tables are loaded; isEnabled reads it.
 */
static boolean[] levelUnlocked;
static int lastTileIndex;
static int loadCount;
static int columnHint;
static int loadingDone;

static int loadingPhase;
static int loadingOffset;
static int countdown;
static int currentItem;
static int itemIndex;
static int itemCount;
static int loadingState;
static int animSpeed;

static int gap = 40;

static int gravity = -32;
static boolean onGround;

static byte[] levelMap;
static byte clipMode;
static int appMode;
static int bonusB;
static int gameMode;
static int pulse;
static int reverbLevel;
static int activeRow;

static String[] labelText;

/**
 * Entries step by 65536; startLevel adds the entry picked by fontPadding[1] to a message id, so
 * that index must stay within 0..8.
 */
static int[] angleTable = {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 524288};

static boolean busyFlag;
static boolean flagC;
static byte fadeState;
static boolean canDraw;
static Sprite focusNode;
static Sprite activeUnit;
static String[] buttonLabels = new String[50];
static ButtonNode[] buttons = new ButtonNode[50];
static ButtonNode exitButton;

static ButtonNode[] cursorSprites;
static ButtonNode[] arrows;

    static ButtonNode[] bubbles = new ButtonNode[2];
    static ButtonNode[] coinSprites = new ButtonNode[3];
    static ButtonNode[] enemySprites = new ButtonNode[13];

    static int buttonCount;
    static int optionCount;
    static int cursor;

    static ButtonNode cursorSprite2;
    static ButtonNode selectSprite;
    static ButtonNode backSprite;

    static boolean backEnabled;
    static boolean pendingClear;
    /**
     * Holds x, y, width and height of the menu window; renderMenu sets it to 0, 89, 128, 36 on its
     * first frame.
     */
    static int[] layout = new int[4];
    /**
     * Drives renderMenu: 0 idle, 1 scrolling, 2 wobble run-up, 3 marker sliding to the row, 4 row
     * sliding off to the right, 5 finished.
     */
    static int bufferLength;
    static int bufferCursor;
    static int bufferMark;

    static int bufferLimit;
    static int bonus;

    static ButtonNode bottomBar;

    static ButtonNode labelView;

    static int colorA;
    static int colorStart;
    static int backColor;

static Sprite[][] collisionPairs = new Sprite[75][2];

static int[][] musicData;

static int levelCount;

static int columnOffset;

static int lastCursorPos;
static int[] keyTable;
static byte[] layerData;

static int[] bonusTotals = new int[2];
static int activeIndex;
static boolean hasPlayerTurn;
/**
 * One key-frame step of the active unit. The same 1 << 14 scale appears in randomizePoints and in
 * the cosine and scaling shifts.
 */
static int halfUnit = 16384;
static int[][] colorRamp;
static int[] fontPadding = new int[2];
static int stepCounter;

static Sprite activeSprite3;
static ButtonNode aboutNode;

static int fontHeight;

static int messageIndex;
static boolean dialogDone;
static Image background;
static boolean bannerHidden;
static boolean[] bannerFlags = new boolean[2];
static int[][] columnStates = new int[3][8];
int hudIndex;
ButtonNode[] hudItems = new ButtonNode[2];
static int hudWidth;
static int hudHeight;

int hudOffset = 0;

/**
 * renderMenu compares only the top entry, stateStack[stackTop], against 37.
 */
int[] stateStack = new int[8];
int stackTop;

static boolean introShown;

static boolean menuToggled;

static Graphics canvasGraphics;


/**
 * Resets every loading counter, then queues each frameGrid entry of this level from groups 0 to 2.
 * When lastTileIndex is not enabled, columnHint becomes the level's sound resource count plus the
 * pending count, which is read only after the acquire loop.
 */
private static void prepareLevel(int level) {
	loadingPhase = 0;
	loadingOffset = 0;
	columnHint = 0;
	loadingDone = 0;
	itemIndex = 0;
	itemCount = 0;
	
	if (!isEnabled(lastTileIndex)) {
		columnHint = getSoundResourceCount(level);
	}

	for (int game = 0; game < 3; game++) {
		if (isValidIndex(game, level, 0)) {
			for (int y = 0; y < frameGrid[game][level].length; y++) {
				acquire(frameGrid[game][level][y]);
			}
		}
	}
	
	if (!isEnabled(lastTileIndex)) {
		columnHint += getPendingCount();
	}
}

/**
 * Loads one record per call, so a long item spreads over several frames. currentItem and itemCount
 * are fixed on the call where itemIndex is 0. Each call that leaves records outstanding decrements
 * countdown. The call that loads the last record adds itemIndex to loadingOffset and rewinds
 * itemIndex. Example: with itemCount 3, calls one and two each lower countdown and the third adds
 * 3. If readRecordCount gives 0, record 0 is still requested and loadingOffset grows by 1.
 */
private static void playSequenceStep(int game, int url, int index) {
	if (isValidIndex(game, url, index)) {
		if (itemIndex == 0) {
			currentItem = frameGrid[game][url][index];
			itemCount = 	readRecordCount(currentItem);
		}
		loadRecord(currentItem, itemIndex);
		itemIndex++;

		if( itemIndex >= itemCount ) {
			loadingOffset += itemIndex;
			itemIndex = 0;
		}
		else {
			countdown--;
		}
	}
}

/**
 * Queues one entry and, every columnHint / 4 entries, flushes the pending loads. Index 0 never
 * flushes, and for it the short-circuit skips the division. For any other index, columnHint must
 * be at least 4 or the integer division by zero throws ArithmeticException.
 */
private static void preloadEntry(int game, int url, int index) {
	if (isValidIndex(game, url, index)) {
		acquire(frameGrid[game][url][index]);
		if( index != 0 && index % (columnHint / 4) == 0) {
			loadPending(-1);
		}
	}
}

/**
 * Runs its body only while frameGrid is null, so repeated calls keep the tables already loaded.
 */
private static void initLevelData() {
	if (frameGrid == null) {
		frameGrid = new int[5][][];
		levelMap = loadIndexedMap(1, 18, 112, false);
		loadMapTable(0, 113, true);
		loadMapTable(2, 115, true);
		loadMapTable(3, 114, true);
		loadMapTable(4, 112, true);
		// Read after the loaders above because it depends on loadCount, which this method does not
		// set itself.
		levelUnlocked = new boolean[loadCount];
	}
}

/**
 * Checks each of the three frameGrid levels for null and for the upper bound only. A negative
 * index still reaches the array access and throws ArrayIndexOutOfBoundsException.
 */
private static boolean isValidIndex(int count, int level, int url) {
	if (frameGrid == null || count >= frameGrid.length) {
		return false;
	}
	else if (frameGrid[count] == null || level >= frameGrid[count].length) {
		return false;
	}
	else { 
		if (frameGrid[count][level] == null || url >= frameGrid[count][level].length) {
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
    background = getImage(58);
    messageIndex = scaleValue(theme, 128);
    colorStart = fontHeight;
    backColor = 0xFFFFFF;
    colorA = colorStart;
}

/**
 * Places three rows centred on x 64 around y 80, spaced by h, an unsigned byte from ItemData entry
 * 35. Example: with h 10 the rows sit at y 75, 100 and 120. cursorSprite2 must already exist. It
 * is put beside row 1, half that row's text width plus 6 pixels left of its centre.
 */
private static void initMenu() {
    int h = ItemData.entries[35].data[2] & 0xff;
    enemySprites[0] = allocItem(getString(5636100));
    enemySprites[0].x = 64;
    enemySprites[0].y = 80 - (h >> 1);
    enemySprites[1] = allocItem(getString(5636114));
    enemySprites[1].x = 64;
    enemySprites[1].y = 80 + (h << 1);
    enemySprites[2] = allocItem(getString(5636115));
    enemySprites[2].x = 64;
    enemySprites[2].y = 80 + (h << 2);
    for (int i = 0; i < 3; i++) {
        enemySprites[i].style = 39;
        enemySprites[i].align = 1;
        enemySprites[i].setMargin(6, 2);
        enemySprites[i].visible = true;
    }
    cursorSprite2.x = enemySprites[1].x - (measureText(buttonLabels[enemySprites[1].textIndex]) >> 1) - 4 - 2;
    cursorSprite2.y = enemySprites[1].y + 1;
    cursorSprite2.visible = true;
}

    /**
     * If the active sprite's view is still shown, only that view is hidden. Otherwise the exit
     * button and the focus node's view are hidden instead.
     */
    private static void updateSprites() {
        stopList();
        releasePanels();
        if (GameCanvas2.activeSprite3 != null) {
            Sprite target;
            if (GameCanvas2.activeSprite3.view.isShown()) {
                target = GameCanvas2.activeSprite3;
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
        if (GameCanvas2.isEnding) {
            GameCanvas2.activeSprite3.view.show();
            GameCanvas2.exitButton.hide();
            focusNode.view.hide();
        }
        else {
            if (bonusTotals[GameCanvas2.activeIndex] == -1) {
                GameCanvas2.exitButton.textIndex = 0;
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
        activeUnit.move(halfUnit, 0);
        if ((busyFlag) && (gameMode == 1)) { 
            // keep the unit inside a circle around the centre point
            int[] offset = new int[2];
            offset[0] = activeUnit.posX - 688128;
            offset[1] = activeUnit.posY + 1687552;
            // The circle's centre is (688128, -1687552) and its radius is 245760. The scale factor
            // is 245760 * 16384 / dtime, the radius-to-distance ratio with 16384 as one. Example:
            // dtime 491520 gives 8192, which pulls the offset back to half its length.
            int dtime = vectorLength(offset);
            if (dtime > 245760) {
                scaleVector(offset, (int) (65970697666560L / dtime >> 14));
                activeUnit.posX = offset[0] + 688128;
                activeUnit.posY = offset[1] - 1687552;
            }
        } else if (activeUnit.posX > 1159168) {
            activeUnit.posX = 1159168;
        }
    } else if (isKeyHeld(262160)) {
        moved = true;
        activeUnit.move(-halfUnit, 0);
        if ((busyFlag) && (gameMode == 1)) {
            int[] offset = new int[2];
            offset[0] = activeUnit.posX - 688128;
            offset[1] = activeUnit.posY + 1687552;
            int dtime = vectorLength(offset);
            if (dtime > 245760) {
                scaleVector(offset, (int) (65970697666560L / dtime >> 14));
                activeUnit.posX = offset[0] + 688128;
                activeUnit.posY = offset[1] - 1687552;
            }
        } else if (activeUnit.posX < 200704) {
            activeUnit.posX = 200704;
        }
    } else if (isKeyHeld(131076)) {
        moved = true;
        activeUnit.move(0, halfUnit);
        // In this direction the clamp uses busyFlag alone, whatever gameMode is.
        if (busyFlag) {
            if (activeUnit.posY > -1703936) {
                activeUnit.posY = -1703936;
                return moved;
            }
        }
        else if (activeUnit.posY > -184320) {
            activeUnit.posY = -184320;
            return moved;
        }
    } else if (isKeyHeld(1048832)) {
        moved = true;
        activeUnit.move(0, -halfUnit);
        if ((busyFlag) && (gameMode == 1)) {
            if (gameMode == 1) {
                int[] offset = new int[2];
                offset[0] = activeUnit.posX - 688128;
                offset[1] = activeUnit.posY + 1687552;
                int dtime = vectorLength(offset);
                if (dtime > 245760) {
                    scaleVector(offset, (int) (65970697666560L / dtime >> 14));
                    activeUnit.posX = offset[0] + 688128;
                    activeUnit.posY = offset[1] - 1687552;
                }
            }
        } else if (activeUnit.posY < -2142208) {
            activeUnit.posY = -2142208;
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
                stopMidi();
            } else {
                stopPlayer();
                updateIfEnabled(0);
            }
            setItemText(enemySprites[3], getString(introShown ? 5636098 : 5636099));
            break;
        default:
            break;
    }
}

/**
 * The two arguments select the sides, so each must be 0 or 1 to stay inside channelVolume and
 * cursorSprites. Slot values are 254 for channel2 and 65024 (254 << 8) for channel1. Mode 1 uses
 * frames 1 and 3 in place of 3 and 11.
 */
private static void initChannels(int channel2, int channel1) {
    isReady = false;
    bannerHidden = true;
    bannerFlags[0] = true;
    bannerFlags[1] = true;

    channelVolume[(channel2 << 2) + 0] = 254;
    channelVolume[(channel1 << 2) + 0] = 65024;

    channelVolume[(channel2 << 2) + 1] = 254;
    channelVolume[(channel1 << 2) + 1] = 65024;

    cursorSprites[channel2].frame = 3;

    cursorSprites[channel1].frame = 11;

    if (gameMode == 1) {
        cursorSprites[channel2].frame = 1;
        cursorSprites[channel1].frame = 3;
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
        buttons[i] = new ButtonNode();
        buttons[i].style = -1;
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

        coinSprites[i] = allocItem("");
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
    int x = randomBelow(15);
    int y = -randomBelow(15 - x);
    int side = randomBelow(2);
    setVectorXY(out, ((side < 1 ? -x : x) + 41 + 1) << 14, (y - 103) << 14);
}

/**
 * Loads only when the array is null, so a filled array comes back unchanged. The resource is read
 * as consecutive 4-byte ints, and any trailing bytes beyond a multiple of 4 are ignored. It is
 * released right after the copy.
 */
private static int[] loadIntArray(int[] objArray, int sequence) {
    if (objArray == null) {
        acquire(sequence);
        loadPending(-1);
        byte[] buffer = getBytes2(sequence);
        objArray = new int[(buffer.length >> 2)];
        int index = 0;
        for (int i = 0; i < objArray.length; i++) {
            objArray[i] = readInt(buffer, index);
            index += 4;
        }
        release(sequence);
        loadPending(-1);
    }
    return objArray;
}

private static void loadTables() {
	// The array is created fresh on every call, so all five music tables are reloaded each time.
	// keyTable and colorRamp below load only once.
	musicData = new int[5][];
	musicData[0] = loadIntArray(musicData[0], 119);
	musicData[1] = loadIntArray(musicData[1], 120);
	musicData[2] = loadIntArray(musicData[2], 121);
	musicData[3] = loadIntArray(musicData[3], 122);
	musicData[4] = loadIntArray(musicData[4], 123);
	
	fontHeight = 49216;
	
	keyTable = loadIntArray(keyTable, 106);
	
	if (layerData == null) {
		// Holds one byte per keyTable entry. handleScroll adds these bytes to a label id.
		layerData = new byte[keyTable.length];
	}
	
	if (colorRamp == null) {
		// Reads 8 rows of 4 ints, so resource 105 must hold at least 128 bytes.
		acquire(105);
		loadPending(-1);
		byte[] buffer = getBytes2(105);
		colorRamp = new int[8][4];
		int index = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 4; j++) {
				colorRamp[i][j] = readInt(buffer, index);
				index += 4;
			}
		}
		release(105);
		loadPending(-1);
	}
}

/**
 * Starts the panel only when the intro is enabled, the panel is idle and the playing track is not
 * 0. The panel begins at y 160. Setting hudIndex to 1 hands control to updateIntro.
 */
private void showIntroPanel() {
    if ((introShown) && (hudIndex == 0)) {
        if (getPlayingTrack() != 0) {
            aboutNode.configure(-99, 0, 160, 128, 26, -99, -99, -99, false);
            aboutNode.show();

            hudItems[0] = allocItem(getString(5636101));
            hudItems[0].configure(39, aboutNode.x + 3, aboutNode.y + 3, 0, -99, 0, 8, 2, false);
            hudItems[0].show();

            hudItems[1] = allocItem(getString(5636102));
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
 * 0..levelCount-1. Example: cursor 5 and offset 7 with levelCount 10 become 6 and 8, the labels
 * shift down and cursor drops back to 5. At offset 9, the raised value equals levelCount, so
 * nothing shifts and both fall back.
 */
private void handleScroll() {
    lastCursorPos = columnOffset;
    ButtonNode spriteB;
    if (isKeyHeld(1573184)) {
        cursor++;
        columnOffset++;
        if (columnOffset != lastCursorPos && cursor > 5 && columnOffset >= 6 && columnOffset < levelCount) {
            shiftLabelsDown(5505099 + layerData[columnOffset]);
            setDialogFlag(true);
        }

        if (cursor >= 6) {
            cursor--;
        }
        if (columnOffset >= levelCount) {
            columnOffset--;
        }
        if (columnOffset >= 6) {
            if (!labelView.isShown()) {
                labelView.show();
            }
        }
        if (columnOffset >= levelCount - 1) {
            if (bottomBar.isShown()) {
                bottomBar.hide();
            }
        }
        spriteB = cursorSprite2;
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
            if (labelView.isShown()) {
                labelView.hide();
            }
        }

        if (columnOffset < levelCount - 6) {
            if (!bottomBar.isShown()) {
                bottomBar.show();
            }
        }

        spriteB = cursorSprite2;
    }
    // Here the marker is placed 6 pixels left of the row's centre, without the half-width offset
    // that initMenu uses.
    spriteB.x = enemySprites[cursor].x - 4 - 2;
    cursorSprite2.y = enemySprites[cursor].y + 1; 
    dialogDone = true;
}


/**
 * Drives the menu carousel once per frame. The layout branch runs on the first frame or when
 * onGround is set. The three rows around the cursor are always shown, and bufferLimit eases the
 * rows back to rest in steps of 4. bufferLength then plays the selection animation.
 */
private void renderMenu() {
    if (backEnabled || onGround) {
        if (backEnabled) {
            updateIfEnabled(0);
        }
        setScreen(6);
        cursor = bonusB;
        enemySprites[0].hide();
        // Example: with h 10 and five rows, bufferMark is 102. The cursor row goes at 102 and the
        // next at 114. The placement then wraps to 66, 78 and 90, so the remaining rows stack
        // above. hudWidth and hudHeight record the smallest and largest y.
        bufferMark = 89 + ((36 - (ItemData.entries[35].data[2] & 0xff)) >> 1);
        int i = bufferMark;
        int lastWidth = 0;
        int k = 0;
        int j = cursor;
        while (k < buttonCount) {
            if (j >= buttonCount) {
                j = 0;
            }
            enemySprites[j].y = i;
            enemySprites[j].visible = true;
            if (k == (buttonCount >> 1) - 1) {
                i = bufferMark - (buttonCount >> 1) * 12;
                if ((buttonCount & 1) != 0) {
                    i -= 12;
                }
            } else {
                i += 12;
            }
            int width = measureMaxWidth(buttonLabels[enemySprites[k].textIndex]);
            if (hudOffset < width) {
                hudOffset = width;
            }
            if (width > lastWidth) {
                lastWidth = width;
            }
            if (enemySprites[j].y < hudWidth) {
                hudWidth = enemySprites[j].y;
            }
            if (enemySprites[j].y > hudHeight) {
                hudHeight = enemySprites[j].y;
            }
            k++;
            j++;
        }
        // bonus keeps this base x; the wobble below offsets selectSprite from it.
        selectSprite.x = 64 - (lastWidth >> 1) - 7;
        selectSprite.y = 107;
        bonus = selectSprite.x;
    }
    downloadScreen.visible = true;
    downloadScreen.show();
    enemySprites[(cursor + 1 + optionCount) % optionCount].show();
    enemySprites[cursor].show();
    enemySprites[((cursor - 1) + optionCount) % optionCount].show();
    // First-frame setup: resets the animation, sets the 89-to-125 window and puts labelView and
    // bottomBar just outside its top and bottom edges.
    if (backEnabled) {
        bufferLength = 0;
        ButtonNode.resetAll(0);
        layout[0] = 0;
        layout[1] = 89;
        layout[2] = 128;
        layout[3] = 36;
        backEnabled = false;
        bufferCursor = 0;
        selectSprite.show();

        labelView.setPosition(64, layout[1] - 2);
        labelView.show();

        bottomBar.setPosition(64, (layout[1] + layout[3]) + 0);
        bottomBar.show();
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
        backSprite.dirty = true;
        enemySprites[((cursor + 2) + optionCount) % optionCount].hide();
        enemySprites[((cursor - 2) + optionCount) % optionCount].hide();
        moveSelection(true, false);
    } else if (bufferLimit < 0 && bufferLength < 2) {
        step = 4;
    } else if (bufferLimit > 0 && bufferLength < 2) {
        step = -4;
    }
    bufferLimit += step;
    // Once settled and delay2 has run out, rows beyond either end wrap to the opposite end, which
    // keeps the carousel cyclic.
    if (step == 0 && delay2 <= 0) {
        for (int k = 0; k < buttonCount; k++) {
            if (enemySprites[k].y > hudHeight) {
                enemySprites[k].y = hudWidth;
            } else if (enemySprites[k].y < hudWidth) {
                enemySprites[k].y = hudHeight;
            }
        }
    } else {
        if (delay2 > 0) {
            delay2--;
        }
        bufferLength = 1;
        backSprite.dirty = true;
        int i6 = 0;
        while (i6 < buttonCount) {
            enemySprites[i6].y += step;
            enemySprites[i6].dirty = true;
            i6++;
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
        } else if (enemySprites[cursor].x > 64) {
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
        if (selectSprite.x >= enemySprites[cursor].x - (measureMaxWidth(buttonLabels[enemySprites[cursor].textIndex]) >> 1)) {
            selectSprite.x = enemySprites[cursor].x - (measureMaxWidth(buttonLabels[enemySprites[cursor].textIndex]) >> 1);
            bufferLength = 4;
            playMidi(5);
        }
        enemySprites[(cursor + 1 + optionCount) % optionCount].dirty = true;
        enemySprites[cursor].dirty = true;
        enemySprites[((cursor - 1) + optionCount) % optionCount].dirty = true;
        setDialogFlag(true);
    } else if (bufferLength == 4) {
        enemySprites[cursor].x += 16;
        // Example: a row at x 64 moves 16 per frame and passes 64 + 128 after 9 frames, at 208.
        if (enemySprites[cursor].x - 64 > 128) {
            bufferLength = 5;
        }
        enemySprites[(cursor + 1 + optionCount) % optionCount].dirty = true;
        enemySprites[cursor].dirty = true;
        enemySprites[((cursor - 1) + optionCount) % optionCount].dirty = true;
        cursorSprite2.x += 16;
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
        while (i < buttonCount) {
            if (containsValue(i, difficultyRows)) {
                // Clips to the window between labelView and bottomBar so lock icons of rows
                // scrolled outside it are cut off.
                canvasGraphics.setClip(0, labelView.y + 1, 128, (bottomBar.y - labelView.y) - 1);
                drawLockIcon(canvasGraphics, 127, enemySprites[i].y - 4, 24);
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
        reloadObjects(124);
    } else if (gameMode == 1) {
        initChannelsCount();
        reloadObjects(124);
        setupFlags();
    } else if (gameMode == 2) {
        initChannelsCount();
        reloadObjects(125);
    }
    scatterSprites();
    hasPlayerTurn = false;
    canDraw = false;
    prepareState();
    if (bonusB == 2) {
        // Decrements the row's column 5 but never below zero; a negative value is reset to 0.
        if (columnStates[activeRow][5] > 0) {
            columnStates[activeRow][5]--;
        } else {
            columnStates[activeRow][5] = 0;
        }
    }
    if (gameMode == 2) {
        bannerHidden = true;
        isReady = false;
        fadeState = (byte) 1;

        // With fadeState 1 both sides get 1 << 1 = 2 in slot 1 and cursor frame 1.
        channelVolume[(activeIndex << 2) + 1] = 1 << fadeState;
        channelVolume[((1 - activeIndex) << 2) + 1] = 1 << fadeState;

        cursorSprites[0].frame = (short) fadeState;
        cursorSprites[1].frame = (short) fadeState;
        addMessage(5373982, 0);
    } else {
        fadeState = 0;
    }
    drawPanels();
    flagC = true;
    setDialogFlag(true);
    if (bonusB == 1) {
        addMessage(4718592 + angleTable[fontPadding[1]], 1); 
    }
}

}
