/*
 * Runs a step-driven selection sequence whose whole state lives in static fields of the canvas.
 * The step number arrives as keyCode. Mode 0 is used when a step starts and clears that step's
 * masks and flags. Mode 1 handles one event, described by highlight (event kind), dragX (index)
 * and altIndex. Each handled event either records bits into activeMask, pressedMask, flashTicks or
 * pressCount, or moves to another step through setSlot. A null nodeList takes each step's closing
 * branch, which writes its result into flags, maxLives and bonusMessageId before leaving the
 * sequence.
 */
package game;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

/**
 * Holds only shared static state besides the step handler, so every step reads and writes the same
 * fields and the order of steps decides what each one sees.
 */
public final class GameCanvas2 extends Canvas implements Runnable {

	private static Object[] menuItems;
	private static int[] dataTable;
	private static DataInputStream input = null;
	private static byte menuBack;
	private static byte lineHeight;
	/**
	 * Head of a Sprite list linked through next; step 13 walks it until null.
	 */
	static Sprite firstObject = null;
	static Sprite playerSprite;
	static int[] counts = null;
	/**
	 * Result bitfield built up by OR across steps; a few steps assign it outright and so drop
	 * every bit gathered earlier.
	 */
	static int flags;
	/**
	 * Counts events in step 22 with a 0x78 highlight at dragX 0; the closing branch treats 1 to 3
	 * as one case and 0 or 4 and more as another.
	 */
	static int pressCount;
	/**
	 * Bitmask of dragX values pressed with highlight 2 in steps 23 to 25; bit 9 and bit fadeState
	 * are read specially when those steps close.
	 */
	static int pressedMask;
	static boolean isReady;
	/**
	 * Read as groups of four ints per activeIndex: word (activeIndex << 2) + 0 and word + 1 are
	 * bitmasks indexed by dragX or chosenIndex, so activeIndex 1 uses entries 4 and 5.
	 */
	static int[] channelVolume = new int[8];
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
	public static byte defaultFlag = 0;
	static byte clipMode;
	static int bonusB;
	/**
	 * Compared with 0, 1 and 2; mode 1 uses lower thresholds and a shifting activeMask.
	 */
	static int gameMode;
	/**
	 * Lowered from 2 to 1 in many steps, and each decrement is guarded so it never goes below 1;
	 * several closing branches need it at 1.
	 */
	static byte delayTicks;
	static boolean bonusAwarded;
	/**
	 * Compared with chosenIndex and used as a shift into pressedMask.
	 */
	static byte fadeState;
	static boolean isWinning;
	static Sprite activeUnit;
	static Sprite lastTile;
	static int maxLives;
	static int bonusMessageId;
	static int pendingFlagB;
	static int phaseKind;
	static int playerLevel;
	/**
	 * Bitmask over car indices 1 to 15 used by step 18.
	 */
	static int rowCounter;
	/**
	 * Bitmask of allowed indices for step 18; the value 15 turns its check off.
	 */
	static int allowedMask;
	static int handKind;
	/**
	 * Lowered once each time step 18 closes; reaching 0 selects a result chosen by handKind.
	 */
	static int columnStride;
	/**
	 * Picks which four-word group of channelVolume is read.
	 */
	static int activeIndex;
	static boolean hasPlayerTurn;
	static boolean isClaimed;
	static boolean ambientOn;
	static boolean gamePlaying;
	static boolean finishFlag;
	static int chosenIndex;
	/**
	 * Step 18 compares nodeList[0].owner against entries 0, 1 and 2.
	 */
	static Sprite[] fixedTiles = new Sprite[6];
	/**
	 * Indexed 1 to 15 through rowCounter bits in step 18 and by fixed indices in steps 20 and 21.
	 */
	static Sprite[] carObjects = new Sprite[16];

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
					pendingFlagB = 0;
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
						int lives = countVisible();
						// Game mode 1 uses a threshold of 2 and other modes 4; for example
						// countVisible returning 3 adds 0x600 in mode 0 but nothing beyond bit 2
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
							startRace();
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
						// countVisible is called first in every game mode; the low-count result
						// applies only outside mode 1, and mode 2 with enough visible gets 0x20000
						// instead.
						if (countVisible() < 4 && gameMode != 1)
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
							startRace();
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
						int lives = countVisible();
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
							startRace();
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
						startRace();
						return;
					}
				}
				return;

			case 6:
				if (mode == 1)
				{
					// applyPenalty runs on every mode-1 event of this step, including the closing
					// one.
					applyPenalty();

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
					ambientOn = false;
					// Entering step 6 overwrites the first mask word of the current group, which
					// later steps test bit by bit against dragX.
					channelVolume[(activeIndex << 2) + 0] = 65278;
				}
				return;

			case 7:
				if (mode == 1)
				{
					applyPenalty();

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
					applyPenalty();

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
					applyPenalty();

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
					applyPenalty();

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
						// Any active opponent other than lastTile whose index bit is set in the
						// first word ends with 0x10; an empty list skips straight to the flag
						// test.
						while (pp != null)
						{
							if (isActiveOpponent(pp) &&
									pp != lastTile &&
									(channelVolume[(activeIndex << 2) + 0] & (1 << pp.index)) != 0)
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
					applyPenalty();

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
						// columnStride 3 reaches the zero branch unless a car branch wins first.
						--columnStride;

						// first car in rowCounter that has not finished yet
						int index;
						// Short-circuit means carObjects[index] is read only when bit index of
						// rowCounter is set; rowCounter 0b1010 with car 1 finished and car 3 not
						// stops at 3, and 16 means none remain.
						for (index = 1; index < 16 && ((rowCounter & (1 << index)) == 0 || carObjects[index].finished); index++)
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
						else if (columnStride == 0)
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
					// nodeList[0].owner with fixedTiles.
					if (highlight == 2 && (rowCounter & (1 << dragX)) != 0)
					{
						if (handKind == 14 && nodeList[0].owner == fixedTiles[2]
								|| handKind == 2 && nodeList[0].owner != fixedTiles[0] && nodeList[0].owner != fixedTiles[1])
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
						maxLives = bonusB != 2 ? 5373983 : 5373996;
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

					// allowedMask 15 disables this check; otherwise both dragX and altIndex must
					// be allowed, so allowedMask 5 with altIndex 1 leaves here.
					if (highlight == 1 && allowedMask != 15
							&& ((allowedMask & (1 << dragX)) == 0 || (allowedMask & (1 << altIndex)) == 0))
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
						// Bit 8 only when this fixed set of cars has all finished; otherwise the
						// step leaves with no new bits.
						if (carObjects[2].finished && carObjects[3].finished && carObjects[4].finished
								&& carObjects[6].finished && carObjects[9].finished && carObjects[10].finished
								&& carObjects[11].finished)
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
						// Car 3 is always required, car 1 only in phase 1, and playerLevel 4 only
						// in phase 4.
						if (carObjects[3].finished && (phaseKind != 1 || carObjects[1].finished)
								&& (phaseKind != 4 || playerLevel == 4))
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

					if (phaseKind != 2 && highlight == 256)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					// Phase 1 lets highlight 1 through only for dragX 1 or 3, phases other than 1
					// and 2 only for dragX 3, and phase 2 never fails here.
					if ((phaseKind == 1 && dragX != 1 || phaseKind != 2 && phaseKind != 1)
							&& highlight == 1 && dragX != 3 && !ambientOn)
					{
						flags |= 0x10;
						setSlot(-1);
						return;
					}

					// In phase 2 without the bonus the first non-closing event ends the step.
					if (phaseKind == 2 && !bonusAwarded)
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
						// pressCount from 1 to 3 compares lastTile and activeUnit; with
						// gamePlaying and values 7 against 5 the result is 0x60a.
						if (pressCount >= 1 && pressCount < 4)
						{
							if (gamePlaying)
							{
								flags &= ~0x800;
								if (lastTile.stats.value > activeUnit.stats.value)
								{
									flags |= 0x60a;
									maxLives = 5374009;
									bonusMessageId = 5374014;
								}
								else if (lastTile.stats.value < activeUnit.stats.value)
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
						++pressCount;
					}
				}
				else if (mode == 0)
				{
					pressCount = 0;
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
						isWinning = true;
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
								isWinning = true;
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
							isWinning = true;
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
}
