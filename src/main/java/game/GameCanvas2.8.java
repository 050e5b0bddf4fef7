/*
 * Holds the shared static state of a game canvas and the routines that reset it between stages,
 * place and show or hide the HUD views, record and replay car movement, and build the jagged
 * frameGrid tables from resource byte streams. Nearly every method reads or writes static fields,
 * so their effect depends on call order. resumeStage sets isResuming, which makes the next
 * resetLevel or advanceSlot skip its own layout step once. activeIndex selects which of the two
 * sides setWeaponSlot writes. saveLastPositions seeds keyTimes before encodeFrame measures deltas
 * against it. The loaders cache each frameGrid row and reuse it on later calls.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable
{
	private static Object[] resourceCache;
	private static byte[] data;
	private static DataInputStream dataStream = null;
	private static Player musicPlayer;
	private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];
	static int currentScreen = -1;
	private static byte phase;
	static int keyState;
	static int cursorY;
	static int focusIndex = 0;
	static int[] scores;
	static Sprite playerSprite;
	static int frameCount2;
	static boolean isReady;
	static int[] channelVolume = new int[8];
	static int[] dragDelta = new int[2];
	static int activeMask;
	static boolean isSpecialA;
	static int dragX;
	static int altIndex;
	int[] instanceBuffer = new int[8];
	int blinkTimer;
	static int frameBudget;
	static int gridCols;
	static int blockedMask = 0;
	public static int globalCounter = 0;
	public static byte globalMode = 0;
	public static ButtonNode sharedView = null;
	public static int startValue = GameCanvas2.baseValue;
	static boolean[] pairFlags = new boolean[2];
	static boolean toggleFlag;
	static boolean stateFlag;
	static int originX;
	static int originY;
	static int extentX;
	static int extentY;
	static int scrollX;
	static int scrollY;
	static int targetX;
	static int targetY;
	static int limitX;
	static int limitY;
	static int stageCounter;
	static int[][][] frameGrid;
	static int tileCount;
	static int lastTileIndex;
	static int tileOffsetX;
	static int tileOffsetY;
	static int tileStride;
	static int tileLimit;
	static byte[] buffer;
	static byte stageType;
	static int appMode;
	static int bonusB;
	static int gameMode;
	static int activeRow;
	static String[] textLines;
	static byte delayTicks;
	static boolean inputLocked;
	static byte subPhase;
	static boolean needsRedraw;
	static boolean leftReady;
	static boolean rightReady;
	static int cameraAngle;
	static int fadeAlpha;
	/**
	 * Reset to (0, 16384) by resetLevel.
	 */
	static int[] direction = newVector(0, 0);
	/**
	 * Starting value that both resetLevel and disposeAll restore.
	 */
	static int fadeMax = 131072;
	static Sprite focusNode;
	static Sprite activeUnit;
	static ButtonNode exitButton;
	static ButtonNode[] barViews;
	static ButtonNode[] cursorSprites;
	static ButtonNode[] iconItems = new ButtonNode[9];
	static String[] labelText;
	static ButtonNode[] arrows;
	static int spriteCount;
	static ButtonNode scoreView;
	static int lives;
	static ButtonNode bottomBar;
	static ButtonNode labelView;
	/**
	 * Up to 75 (first, second) pairs; attackCounter is the number of filled entries.
	 */
	static Sprite[][] collisionPairs = new Sprite[75][2];
	static int attackCounter;
	static int pairScore;
	static boolean pairCleared;
	static int maxEnergy = 7;
	static int flagMask = 63;
	static int handKind;
	static int[] bonusTotals = new int[2];
	static String[] layerNames = new String[2];
	static int activeIndex;
	static boolean introPlaying;
	static boolean isResuming;
	static boolean gamePlaying;
	static boolean moveLeft;
	static boolean moveRight;
	static boolean actionPending;
	/**
	 * Two sides by four slots; resetLevel zeroes all eight.
	 */
	static int[][] slotTotals = new int[2][4];
	static int chosenIndex;
	static boolean isLocked;
	static boolean isBusy;
	static int fontSize;
	static int fontHeight2;
	static int pairBonus;
	static int bonusCount;
	static int[] selectedPair = new int[2];
	/**
	 * Sixteen cars times an (x, y) pair gives 32 shorts. keyTimes is the running position that the
	 * deltas are measured against, and saveLastPositions fills both arrays.
	 */
	static short[] keyTimesPrev = new short[32];
	static short[] keyTimes = new short[32];
	/**
	 * Each frame takes 32 bytes, two per car for 16 cars, so 160 bytes hold five frames.
	 */
	static byte[] deltaBuffer = new byte[160];
	static int messageDurations;
	static int frameCursor;
	static int decodeIndex;
	static int messageCursorValue;
	static Sprite[] carObjects = new Sprite[16];
	static ButtonNode alertSprite;
	static ButtonNode headerView;
	static boolean releaseCache;
	static int[] messageSizes = new int[2];
	static int layoutMode;
	/**
	 * activeIndex has no initializer and is declared earlier, so it is still 0 here and this
	 * starts at 46.
	 */
	static int offsetX2 = 46 - GameCanvas2.activeIndex * 46;
	static int offsetY;
	static int bannerTicks;
	static boolean bannerHidden;
	static boolean[] sideFlags = new boolean[2];
	/**
	 * Indexed by activeRow. Column 4 packs a flag and an item index, and column 2 supplies
	 * gameMode; advanceSlot reads both.
	 */
	static int[][] modeTable = new int[3][8];
	static StringBuffer[][] labelText2 = new StringBuffer[3][1];
	static int layoutIndex;
	static int[] layoutModes;
	/**
	 * A deadline in the same units as clockMillis. None of the methods here advance clockMillis.
	 */
	static long deadline;
	static long clockMillis;
	static Random random;

	/**
	 * Appends one pair. Once all 75 slots are used it prints a warning and drops the pair. Only
	 * the entry just before is compared, so (A,B),(C,D),(A,B) stores all three.
	 */
	private static void addCollisionPair(Sprite first, Sprite second) {
		if (attackCounter >= 75) {
			System.err.println("WARNING: Cannot add to collision list: full.");
		} else {
			// skip a pair that repeats the last one added
			if (attackCounter <= 0 || first != collisionPairs[attackCounter - 1][0] || second != collisionPairs[attackCounter - 1][1]) {
				collisionPairs[attackCounter][0] = first;
				collisionPairs[attackCounter][1] = second;
				++attackCounter;
			}
		}
	}

	private static void resetState() {
		chosenIndex = 0;
		isLocked = false;
		isBusy = false;
		fontSize = 0;
		fontHeight2 = 0;
		bonusCount = 0;
	}

	/**
	 * Runs the layout step with layoutMode 1 and zero offsets unless resumeStage set isResuming
	 * first. In that case the flag is only cleared, and the layout chosen there stays. With zero
	 * offsets the left cursor lands at (-44, 123).
	 */
	private static void resetLevel() {
		if (!isResuming) {
			layoutMode = 1;
			activeIndex = 0;
			offsetX2 = 0;
			offsetY = 0;
			runList();
		} else {
			isResuming = false;
		}

		clearQueue();
		sideFlags[0] = false;
		sideFlags[1] = false;
		bannerHidden = false;
		dragDelta[0] = 0;
		dragDelta[1] = 0;
		actionPending = false;
		moveLeft = false;
		moveRight = false;
		// Stage type 56 keeps the ready flags and the pair score and bonus across the reset.
		if (stageType != 56) {
			leftReady = false;
			rightReady = false;
			pairCleared = false;
			pairScore = 0;
			pairBonus = 0;
		}

		for (int i = 0; i < 4; i++) {
			slotTotals[0][i] = 0;
			slotTotals[1][i] = 0;
		}

		resetSlots();
		fadeMax = 131072;
		setVector(direction, 0, 16384);
		applyMode(0);
		resetEffects();
		subPhase = 0;
		resetState();
		cursorSprites[0].setPosition(offsetX2 - 46 + 2, offsetY + 123);
		cursorSprites[1].setPosition(offsetX2 + 114, offsetY + 122);
		barViews[0].setPosition(38, 27);
		barViews[1].setPosition(84, 26);
		cursorSprites[0].frame = 0;
		cursorSprites[1].frame = 0;
		inputLocked = false;
		cameraAngle = 0;
		fadeAlpha = 0;
		// Runs last, after every position and flag above has been set.
		refreshDisplay(true, true, true, false);
	}

	/**
	 * Picks the right side's slot first while activeIndex is 1, and on a first lap sets the left
	 * side to slot 1. It finishes with activeIndex 0 and a 4-tick banner.
	 */
	private static void beginStage(boolean firstLap) {
		clearQueue();
		appMode = 0;
		gameMode = 0;
		stageCounter = 0;
		introPlaying = true;
		activeIndex = 1;
		int selected = countBits(maxEnergy);
		int chosen;
		// The shift reads as 1 << (selected + 5). With flagMask at its initial 63, only bits 0 to
		// 5 are set, so for selected values 1 to 9 this takes the else branch and chosen is
		// selected - 1.
		if (selected > 9 || (flagMask & 1 << selected - 1 + 6) != 0) {
			chosen = randomBelow(selected - 1);
		} else {
			chosen = selected - 1;
		}

		bonusTotals[1] = 0;
		setWeaponSlot(chosen);
		int count = countBits(maxEnergy);
		if (firstLap) {
			activeIndex = 0;
			randomBelow(count - 1);
			bonusTotals[0] = -1;
			setWeaponSlot(1);
		}

		activeIndex = 0;
		bannerTicks = 4;
		inputLocked = false;
		cameraAngle = 0;
		fadeAlpha = 0;
	}

	/**
	 * If bonusTotals[1] holds -1, it lays out with layoutMode 0 and offsetX2 46; otherwise it only
	 * selects side 1. Either way it marks the next reset as a resume.
	 */
	private static void resumeStage() {
		gamePlaying = false;
		if (bonusTotals[1] != -1) {
			activeIndex = 1;
		} else {
			layoutMode = 0;
			activeIndex = 0;
			offsetX2 = 46;
			offsetY = 0;
			runList();
		}

		isResuming = true;
	}

	/**
	 * Uses modeTable[activeRow][4] to choose the right side's item and whether the round switches
	 * hand or starts a mode.
	 */
	private static void advanceSlot() {
		if (!isResuming) {
			layoutMode = 1;
			activeIndex = 0;
			offsetX2 = 0;
			offsetY = 0;
			runList();
		} else {
			isResuming = false;
		}

		clearQueue();
		// Bit 0 is the toggle and the rest is the item index, so a stored 7 gives toggle true and
		// index 3.
		boolean toggleMode = (modeTable[activeRow][4] & 1) != 0;
		int itemIndex = modeTable[activeRow][4] >> 1;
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
			gameMode = modeTable[activeRow][2];
			dragDelta[0] = 0;
			dragDelta[1] = 0;
			delay = 60;
		}

		bannerTicks = delay;
		inputLocked = false;
		cameraAngle = 0;
		fadeAlpha = 0;
	}

	/**
	 * Hides every HUD view that exists. Each is null-checked, so it also works before the views
	 * are built.
	 */
	private static void disposeAll() {
		delayTicks = 1;
		GameResources.instance.reset();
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
			// releaseCache is honoured for a single disposal. It also clears the cached flags here
			// and hides alertSprite, and is then reset below.
			if (releaseCache) {
				focusNode.view.cached = false;
			}
		}

		if (exitButton != null) {
			exitButton.hide();
			if (releaseCache) {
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

		if (releaseCache) {
			if (alertSprite != null) {
				alertSprite.hide();
			}

			releaseCache = false;
		}

		resetSpriteStates();
		fadeMax = 131072;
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
		while (sprite.next != null && sprite.next.number <= 15) {
			sprite = sprite.next;
			if (!sprite.removed) {
				drawCentered(graphics, Integer.toString(sprite.number), sprite.view.x, sprite.view.y - 2, 0);
			}
		}
	}

	// Records each car's movement since the previous frame as byte deltas.
	private static void encodeFrame() {
		// The cursor is post-incremented and multiplied by 32, so frame 2 writes from byte 64.
		int index = frameCursor++ << 5;
		int offset = 0;

		for (int i = 0; i < 16; ++i) {
			Sprite sprite = carObjects[i];
			// Drops the low 14 bits of the body position, and y is negated to match the view's
			// axis.
			short x = (short) (sprite.body.posX >> 14);
			short y = (short) -(sprite.body.posY >> 14);
			// The byte cast keeps only the low 8 bits, so a frame's move is exact only within
			// -128..127 units.
			deltaBuffer[index++] = (byte) (x - keyTimes[offset]);
			deltaBuffer[index++] = (byte) (y - keyTimes[offset + 1]);
			// Stores the real position, not the delta sum, so the next frame's delta is taken from
			// here.
			keyTimes[offset++] = x;
			keyTimes[offset++] = y;
		}

	}

	// Replays recorded deltas and moves each car's view accordingly.
	private static void decodeFrame() {
		// This local shadows the static field data. decodeIndex is a separate cursor from
		// frameCursor, and replay adds onto whatever keyTimes holds when it starts.
		int data = decodeIndex++ << 5;
		int offset = 0;

		for (int i = 0; i < 16; ++i) {
			Sprite sprite = carObjects[i];
			byte dx = deltaBuffer[data++];
			byte dy = deltaBuffer[data++];

			// The compound assignment narrows back to short and yields the new running position.
			short x = keyTimes[offset++] += dx;
			short y = keyTimes[offset++] += dy;
			sprite.view.setPosition(x + offsetX2, y + offsetY);
			// A car that moved plays animation 0. Once the replayed position matches the live
			// body, a still-moving or removed body with a size-0 view gets animation 2, or for
			// numbers above 8 a random one from 2 to 5. A settled body syncs its sprite first if
			// needed, then settles it.
			if ((dx != 0 || dy != 0) && sprite.view.size != 0) {
				sprite.view.setAnimation(0);
			} else if (x == sprite.body.posX >> 14 && y == -(sprite.body.posY >> 14)) {
				if (!sprite.body.settled || sprite.body.removed) {
					if (sprite.view.size == 0) {
						sprite.view.setAnimation(sprite.number > 8 ? (random.nextInt() & 3) + 2 : 2);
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
	 * Copies each car body's current position into both arrays, forming the baseline the first
	 * encoded delta is measured from.
	 */
	private static void saveLastPositions() {
		int offset = 0;

		for (int i = 0; i < 16; ++i) {
			Sprite sprite = carObjects[i].body;
			short x = (short) (sprite.posX >> 14);
			short y = (short) -(sprite.posY >> 14);
			keyTimesPrev[offset] = x;
			keyTimes[offset++] = x;
			keyTimesPrev[offset] = y;
			keyTimes[offset++] = y;
		}

	}

	/**
	 * Unlike drawLabels, this includes the starting node. It hides until the first number above
	 * 15; updateNodes below shows the same range.
	 */
	private static void releaseNodes(Sprite node) {
		for (Sprite sprite = node; sprite != null && sprite.number <= 15; sprite = sprite.next) {
			if (!sprite.removed) {
				sprite.view.hide();
			}
		}

	}

	private static void updateNodes(Sprite node) {
		for (Sprite sprite = node; sprite != null && sprite.number <= 15; sprite = sprite.next) {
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

		for (Sprite sprite = activeUnit; sprite.next != null && sprite.next.number <= 15; sprite = sprite.next) {
			if (sprite.next.number != 8) {
				sprite.next.view.image = getImage(sprite.next.number < 1 || sprite.next.number >= 8 ? 27 : 25);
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

		for (Sprite sprite = activeUnit; sprite.next != null && sprite.next.number <= 15; sprite = sprite.next) {
			sprite.next.view.image = getImage(readInt(buffer, 0 + frame * 9 + 4));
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
			advanceNode();
		}

	}

	/**
	 * Returns the smallest number among non-removed sprites after activeUnit, or 15 when there are
	 * none. With numbers 4 and 9 and 4 removed, the result is 9.
	 */
	private static byte minLevel() {
		byte level = 15;

		for (Sprite sprite = activeUnit; sprite.next != null && sprite.next.number <= 15; sprite = sprite.next) {
			if (sprite.next.number <= level && !sprite.next.removed) {
				level = (byte) sprite.next.number;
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
	 * The left side subtracts 46, so with offsetX2 at 46 the left icon sits at x = 2. The bar
	 * views stay at fixed screen positions.
	 */
	private static void drawHud() {
		iconItems[selectedPair[0]].setPosition(offsetX2 + 2 - 46, offsetY + 121 - 9);
		iconItems[selectedPair[1]].setPosition(offsetX2 + 127, offsetY + 121 - 9);
		iconItems[selectedPair[0]].setFacing(false, (byte) 1);
		iconItems[selectedPair[1]].setFacing(true, (byte) 1);
		barViews[0].setPosition(38, 27);
		barViews[1].setPosition(84, 26);
		cursorSprites[0].setPosition(offsetX2 - 46 + 2, offsetY + 123);
		cursorSprites[1].setPosition(offsetX2 + 114, offsetY + 122);
		arrows[0].setPosition(offsetX2 + 5 - 46, offsetY + 123 - 9);
		arrows[1].setPosition(offsetX2 + 95, offsetY + 123 - 9);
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
	 * Hides the HUD. The left cursor stays visible in appMode 4 or when isSpecialState() is true.
	 */
	private static void releasePanels() {
		iconItems[selectedPair[0]].hide();
		iconItems[selectedPair[1]].hide();
		if (barViews != null) {
			barViews[0].hide();
			barViews[1].hide();
		}

		if (cursorSprites != null) {
			if (appMode != 4 && !isSpecialState()) {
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
	 * A negative layoutIndex skips layout. Otherwise scoreView is centred in headerView using the
	 * row width.
	 */
	private static void layoutMenuItems() {
		if (layoutIndex >= 0) {
			// At most 4 columns, else the remainder. With lives 10 and value 8, that gives 2.
			int columns = scoreView.value <= lives - 4 ? 4 : lives - scoreView.value;
			// The item width is the low byte of values[2], plus 4 px gaps. A width of 12 across 2
			// columns gives 28.
			int rowWidth = columns * (ItemData.entries[35].values[2] & 255) + (columns - 1) * 4;
			switch(layoutModes[layoutIndex]) {
				case 0:
					headerView.setPosition(16, 55);
					// Layout 0 uses fixed positions, while layouts 1 and 2 follow offsetX2 and
					// offsetY and differ only by 25 px in x.
					scoreView.setPosition(64, headerView.y + (headerView.size - rowWidth >> 1));
					labelView.setPosition(64, headerView.y + 1);
					bottomBar.setPosition(64, headerView.y + headerView.size - 1);
					break;
				case 1:
					headerView.setPosition(9 + offsetX2, 74 + offsetY);
					scoreView.setPosition(56 + offsetX2, headerView.y + (headerView.size - rowWidth >> 1) + 0);
					labelView.setPosition(56 + offsetX2, headerView.y + 1);
					bottomBar.setPosition(56 + offsetX2, headerView.y + 50 - 1);
					break;
				case 2:
					headerView.setPosition(-16 + offsetX2, 74 + offsetY);
					scoreView.setPosition(31 + offsetX2, headerView.y + (headerView.size - rowWidth >> 1) + 0);
					labelView.setPosition(31 + offsetX2, headerView.y + 1);
					bottomBar.setPosition(31 + offsetX2, headerView.y + 50 - 1);
			}
		}

	}

	/**
	 * Creates the 9-entry array on first use and fills one entry from string id 5308416 plus the
	 * player.
	 */
	private static void setLabel(int player) {
		if (labelText == null) {
			labelText = new String[9];
		}

		labelText[player] = getString(5308416 + player);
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
		ButtonNode.setPalette(messageSizes[activeIndex]);
		layerNames[activeIndex] = getString(5636149 + weapon);
		// When bonusB is 1, side 0 shows the row's labelText2 entry instead of its layer name.
		setItemText(arrows[activeIndex], bonusB == 1 && activeIndex == 0 ? labelText2[activeRow][0].toString() : layerNames[activeIndex]);
	}

	private static void setTimer(long timerId) {
		deadline = clockMillis + timerId;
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
			if (readInt(data, offset) == -1) {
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
		int group2 = 0;

		for (int offset = 0; offset < data.length - 1 && group2 <= group; offset += 4) {
			if (readInt(data, offset) == -1) {
				++group2;
				if (group2 <= group) {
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
		int group2 = 0;
		int total = 0;
		int count = 0;
		boolean past = false;

		for (int offset = 0; offset < data.length - 1 && group2 <= group; offset += 4) {
			if (readInt(data, offset) == -1) {
				++group2;
				if (group2 <= group) {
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
		acquire(fileA);
		acquire(fileB);
		// Both files are acquired before the pending load, which comes before either is read.
		loadPending(-1);
		byte[] index = getBytes2(fileA);
		byte[] records = getBytes2(fileB);
		if (frameGrid[gridType] == null && frameGrid[gridType] == null) {
			frameGrid[gridType] = new int[countSeparators(records)][];
			int groupCount = 0;
			int groupCount2 = 0;
			int offset = 0;
			int group = 0;
			int recordCount = 0;

			// first pass sizes each group, second pass fills it
			for (groupCount = 0; groupCount < frameGrid[gridType].length; ++groupCount) {
				int slot = 0;
				recordCount = groupLength(records, groupCount);
				group = offset = groupOffset(records, groupCount);

				for (int pos = group; pos < offset + recordCount * 4; pos += 4) {
					groupCount2 = 0 + 9 * readInt(records, pos);
					int slotB = readInt(index, groupCount2 + 4);
					int slotA = readInt(index, groupCount2 + 0);
					if (slotB != -1) {
						++slot;
					}

					if (slotA != -1) {
						++slot;
					}
				}

				if (frameGrid[gridType][groupCount] == null && slot > 0) {
					frameGrid[gridType][groupCount] = new int[slot];
				}
			}

			for (groupCount = 0; groupCount < frameGrid[gridType].length; ++groupCount) {
				int cursor = 0;
				recordCount = groupLength(records, groupCount);
				group = offset = groupOffset(records, groupCount);

				for (int pos = group; pos < offset + recordCount * 4; pos += 4) {
					groupCount2 = 0 + 9 * readInt(records, pos);
					int iconB = readInt(index, groupCount2 + 4);
					int iconA = readInt(index, groupCount2 + 0);
					if (iconB != -1) {
						frameGrid[gridType][groupCount][cursor++] = iconB;
					}

					if (iconA != -1) {
						frameGrid[gridType][groupCount][cursor++] = iconA;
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
			release(fileA);
			loadPending(-1);
			index = null;
		}

		return index;
	}

	/**
	 * Copies each -1-closed group's ints straight into its row, leaving empty groups null. Rows
	 * are built only once per grid type.
	 */
	private static byte[] loadMapTable(int gridType, int headerFile, boolean releaseSource) {
		acquire(headerFile);
		loadPending(-1);
		byte[] headerBytes = getBytes2(headerFile);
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
				if (readInt(headerBytes, offset) == -1) {
					++groupIndex;
					subIndex = 0;
				} else {
					frameGrid[gridType][groupIndex][subIndex] = readInt(headerBytes, offset);
					++subIndex;
				}
			}

			if (lastTileIndex < frameGrid[gridType].length) {
				lastTileIndex = frameGrid[gridType].length;
			}
		}

		// Like loadIndexedMap, this returns null when the source is released.
		if (releaseSource) {
			release(headerFile);
			loadPending(-1);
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
							acquire(frameGrid[level][group][record]);
							loadPending(-1);
							total += readRecordCount(frameGrid[level][group][record]);
						}
					}
				}
			}

			return total;
		}
	}
}
