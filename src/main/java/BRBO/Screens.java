/*
 * Runs each screen of the game as a step function, called with a step number. Step 0 sets the
 * screen up, step 1 reads input and updates state, step 2 draws to GameScreen.canvasGraphics, and
 * step 3, where a screen handles it, finishes up or drops its state. Screens move on by pushing or
 * queueing event ids on GameScreen and then calling hasEvents or requestPop. loadScreen reads the
 * id of the next event and fills GameScreen's image, track, palette and parameter fields for it,
 * and releaseScreen frees them again. All state is static and shared. The main menu, in-game menu
 * and options screens open the help, records and confirm screens, and these report back through
 * inGameMenuOpen, confirmResult, selectedSlot and lastChoice. Overlay screens draw what lies
 * beneath them by reading the event queue one or two entries past its head.
 */
package BRBO;

import jukebox.JukeboxCanvas;

public final class Screens {

	/* Event id of the screen being loaded */
	public static int loadingEvent;

	/* Slot whose graphics are currently loaded */
	public static int loadedSlot;

	/** Bar color pairs for each selected slot: [barColor, secondColor, ...] */
	public static int[] palette = {
			18293, 6858447,
			10303048, 16619433, 10653704, 13221218, 1079149, 6145210 };

	/**
	 * Frame counter for releaseScreen. Its step 0 resets it and its step 1 advances it, moving on
	 * once the old value has reached 5, which happens on the sixth step-1 call.
	 */
	public static int tickCount;
	public static int spareCount = 0;
	/**
	 * Rows of the in-game menu that get a drawLock icon. The draw loop walks this array with its
	 * own index while walking the rows in order, so entries must be ascending row numbers from 0
	 * to 6.
	 */
	public static int[] highlightRows = {2};
	/**
	 * inGameMenu sets this in step 0 and clears it in step 3. In between, it clears the flag
	 * briefly around some playTrack calls and sets it again straight after.
	 */
	public static boolean inGameMenuOpen;
	/**
	 * The seven in-game menu labels, filled in step 0 and dropped in step 3. Entry 4 is drawn with
	 * the current sound state appended.
	 */
	public static String[] menuLabels;
	/**
	 * Flips between 0 and 1 on each timedTestScreen setup, so successive runs use its two battle
	 * setups in turn.
	 */
	public static int toggleCount = 0;
	/**
	 * Offset passed to drawTextBox by aboutScreen. It grows while the box reports more text and
	 * goes back to 0 when it does not.
	 */
	public static int scrollOffset;
	/**
	 * Set by the constructor to the MIDlet-Version property plus a trailing bar. aboutScreen
	 * splices it into its text, so a Screens instance must exist first; otherwise string
	 * concatenation inserts the word null.
	 */
	public static String versionText = null;

	/* Question screen state */
	public static int noticeTimer;
	/**
	 * 0 while the notice text is shown, 1 once the question and its two options are shown and can
	 * be picked.
	 */
	public static int noticePhase;
	/**
	 * Shared choice value. startupScreen sets it from JukeboxCanvas.optionChecked (0 when checked,
	 * 1 otherwise), questionScreen sets it to the picked option, and titleScreen turns sound off
	 * when it is 1.
	 */
	public static int choice;
	/**
	 * Indices into GameScreen.strings for the question and its two options, drawn by
	 * questionScreen in step 2.
	 */
	public static int questionText;
	public static int firstOptionText;
	public static int secondOptionText;

	/**
	 * helpScreen state: [0] category 0..3, [1] item 0..2, [2] description scroll, [3] focused row,
	 * [4] label width.
	 */
	public static int[] cursor;
	/**
	 * Help text table of 28 entries: 0 to 3 are category names, 4 to 15 item names, and 16 to 27
	 * descriptions, three items per category. Category c, item i has its name at 4 + 3c + i and
	 * its description at 16 + 3c + i.
	 */
	public static String[] labels;
	/**
	 * recordsScreen state. It uses the same slots as cursor, with [4] padded by 14.
	 */
	public static int[] cursorState;
	/**
	 * Records labels, laid out like the first 16 entries of labels. Category c, item i sits at 4 +
	 * 3c + i, so category 2, item 1 is entry 11.
	 */
	public static String[] menuItems;

	/* 1 = confirm screen was cancelled, 2 = confirmed */
	public static int confirmResult;
	/**
	 * Index into GameScreen.strings for the confirm dialog text. It is set to 177 each time the
	 * dialog opens.
	 */
	public static int confirmText;

	/**
	 * The only instance member of the class. Building an instance captures the version text that
	 * aboutScreen needs.
	 */
	public Screens()
	{
		versionText = StageOne.instance.getAppProperty("MIDlet-Version") + "|";
	}

	/* ---------------------------- SCREEN: Loading ---------------------------------*/

	public static void loadScreen(int step)
	{
		// Step 0 only fills parameter fields. Step 1 then loads the assets and step 3 styles the
		// slot sprites, so these fields must be set before step 1 runs.
		if (step == 0)
		{
			// The id is kept in loadingEvent because step 3 of this method and releaseScreen test
			// it again later.
			loadingEvent = GameScreen.peekEvent();

			// Palette work is needed for event 5, for events 7 to 11, or when the selected slot
			// differs from the slot whose graphics are loaded. Any other event with an unchanged
			// slot keeps the current palette and parameters.
			if (loadingEvent == 5 || loadedSlot != GameScreen.selectedSlot || loadingEvent >= 7 && loadingEvent <= 11)
			{
				// Reaching here with any other event means only the slot changed, so the colors
				// come from the slot. Events 5 and 7 to 11 use fixed colors instead.
				if (loadingEvent != 5 && (loadingEvent < 7 || loadingEvent > 11))
				{
					// Only slots below 5 get palette colors. The main menu sets slot 5 when it
					// opens, and that slot leaves the previous colors in place.
					if (GameScreen.selectedSlot < 5)
					{
						// Shift binds looser than addition, so this is 1 << (slot + 1): slot 0
						// gives 2 and slot 2 gives 8. The same mask goes into all three
						// index/value pairs.
						int mask = 1 << GameScreen.selectedSlot + 1;
						GameScreen.secondaryCount = 3;
						// Three (index, value) pairs, which matches secondaryCount.
						GameScreen.secondaryParams = new int[] {12, mask, 13, mask, 14, mask};
						// Each slot owns two adjacent palette entries: slot s reads palette[2s]
						// and palette[2s + 1]. For example, slot 1 gets entries 2 and 3.
						GameScreen.barColor = palette[GameScreen.selectedSlot << 1];
						GameScreen.secondColor = palette[(GameScreen.selectedSlot << 1) + 1];
					}
				}
				else
				{
					// Event 7 differs from events 5 and 8 to 11 only in the value paired with 13
					// and in barColor.
					if (loadingEvent == 7)
					{
						GameScreen.secondaryCount = 3;
						GameScreen.secondaryParams = new int[] {12, 2, 13, 1, 14, 1};
						GameScreen.barColor = 5328205;
						GameScreen.secondColor = 6858447;
					}
					else
					{
						GameScreen.secondaryCount = 3;
						GameScreen.secondaryParams = new int[] {12, 2, 13, 31, 14, 1};
						GameScreen.barColor = 16089387;
						GameScreen.secondColor = 6858447;
					}
				}
			}

			/* Resources required by each screen */
			switch (loadingEvent)
			{
				// Event 2 also loads a resource whose id depends on save byte 20: 34 plus that
				// byte, so a byte of 2 gives 36. splashScreen writes bonusCount, set to 0 there,
				// into that byte.
				case 2:
					GameScreen.imageCount = 7;
					GameScreen.imageParams = new int[] {1, 1, 2, 15, 3, 3, 4, 1, 5, 1, 8, 1, 9, 1, -1, 0};
					GameScreen.resourceCount = 3;
					GameScreen.resourceParams = new int[] {34 + GameScreen.getSaveByte(20), 10, 39};
					break;
				case 3:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {0, 1};
					// Events 3, 4 and 50, and any id without a case, turn off the loading
					// indicator. The other cases leave showLoading as it was.
					GameScreen.showLoading = false;
					break;
				case 4:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {35, 1};
					// Track lists pair each id with a priority at the same index. Both arrays are
					// sized from trackCount before they are filled, so trackCount must be set
					// first.
					GameScreen.trackCount = 1;
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds[0] = 18;
					GameScreen.trackPriority[0] = 0;
					GameScreen.showLoading = false;
					break;
				case 5:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {15, 1, 16, 31};
					GameScreen.trackCount = 4;
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds[0] = 18;
					GameScreen.trackPriority[0] = 3;
					GameScreen.trackIds[1] = 19;
					GameScreen.trackPriority[1] = 0;
					GameScreen.trackIds[2] = 20;
					GameScreen.trackPriority[2] = 1;
					GameScreen.trackIds[3] = 21;
					GameScreen.trackPriority[3] = 2;
					break;
				// Events 7, 8 and 9 load the same tertiary parameters and the same two tracks with
				// the same priorities.
				case 7:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {15, 1, 16, 31};
					GameScreen.trackCount = 2;
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds[0] = 19;
					GameScreen.trackPriority[0] = 0;
					GameScreen.trackIds[1] = 20;
					GameScreen.trackPriority[1] = 1;
					break;
				case 8:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {15, 1, 16, 31};
					GameScreen.trackCount = 2;
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds[0] = 19;
					GameScreen.trackPriority[0] = 0;
					GameScreen.trackIds[1] = 20;
					GameScreen.trackPriority[1] = 1;
					break;
				case 9:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {15, 1, 16, 31};
					GameScreen.trackCount = 2;
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds[0] = 19;
					GameScreen.trackPriority[0] = 0;
					GameScreen.trackIds[1] = 20;
					GameScreen.trackPriority[1] = 1;
					break;
				case 12:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {36, 1, 37, 3};
					GameScreen.trackCount = 5;
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds[0] = 48;
					GameScreen.trackPriority[0] = 1;
					GameScreen.trackIds[1] = 49;
					GameScreen.trackPriority[1] = 2;
					GameScreen.trackIds[2] = 50;
					GameScreen.trackPriority[2] = 3;
					GameScreen.trackIds[3] = 51;
					GameScreen.trackPriority[3] = 4;
					GameScreen.trackIds[4] = 52;
					GameScreen.trackPriority[4] = 5;
					break;
				case 13:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {15, 1, 7, 1};
					GameScreen.trackCount = 8;
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds = new int[GameScreen.trackCount];
					GameScreen.trackPriority = new int[GameScreen.trackCount];
					GameScreen.trackIds[0] = 19;
					GameScreen.trackPriority[0] = 0;
					GameScreen.trackIds[1] = 20;
					GameScreen.trackPriority[1] = 1;
					GameScreen.trackIds[2] = 48;
					GameScreen.trackPriority[2] = 1;
					GameScreen.trackIds[3] = 58;
					GameScreen.trackPriority[3] = 4;
					GameScreen.trackIds[4] = 59;
					GameScreen.trackPriority[4] = 4;
					GameScreen.trackIds[5] = 60;
					GameScreen.trackPriority[5] = 4;
					GameScreen.trackIds[6] = 61;
					GameScreen.trackPriority[6] = 4;
					GameScreen.trackIds[7] = 62;
					GameScreen.trackPriority[7] = 4;
					break;
				case 14:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {28, 1};
					break;
				case 15:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {30, 31};
					break;
				case 16:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {33, 3};
					break;
				// Events 17 and 18 set no tertiary parameters in this switch. Like the other ids
				// from 14 to 25, they get their tracks from the shared block below.
				case 17:
				case 18:
					break;
				case 19:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {22, 1};
					break;
				case 20:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {29, 3};
					break;
				case 21:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {26, 1, 27, 31};
					break;
				case 22:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {32, 15};
					break;
				case 23:
					GameScreen.tertiaryCount = 2;
					GameScreen.tertiaryParams = new int[] {24, 255, 25, 15};
					break;
				case 24:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {23, 1};
					break;
				case 25:
					GameScreen.tertiaryCount = 1;
					GameScreen.tertiaryParams = new int[] {31, 31};
					break;
				case 50:
					GameScreen.showLoading = false;
					break;
				default:
					GameScreen.showLoading = false;
					break;
			}

			/* Battle screens share the same parts */
			if (loadingEvent >= 14 && loadingEvent <= 25)
			{
				// This block runs after the switch, so for ids 14 to 25 it replaces any track list
				// set above. These are the ids built as 14 + slot * 3 + choice by the main menu
				// and timedTestScreen.
				GameScreen.trackCount = 14;
				GameScreen.trackIds = new int[GameScreen.trackCount];
				GameScreen.trackPriority = new int[GameScreen.trackCount];
				GameScreen.trackIds[0] = 40;
				GameScreen.trackPriority[0] = 7;
				GameScreen.trackIds[1] = 41;
				GameScreen.trackPriority[1] = 6;
				GameScreen.trackIds[2] = 42;
				GameScreen.trackPriority[2] = 8;
				GameScreen.trackIds[3] = 43;
				GameScreen.trackPriority[3] = 4;
				GameScreen.trackIds[4] = 44;
				GameScreen.trackPriority[4] = 5;
				GameScreen.trackIds[5] = 45;
				GameScreen.trackPriority[5] = 2;
				GameScreen.trackIds[6] = 46;
				GameScreen.trackPriority[6] = 2;
				GameScreen.trackIds[7] = 47;
				GameScreen.trackPriority[7] = 1;
				GameScreen.trackIds[8] = 53;
				GameScreen.trackPriority[8] = 1;
				GameScreen.trackIds[9] = 54;
				GameScreen.trackPriority[9] = 1;
				GameScreen.trackIds[10] = 55;
				GameScreen.trackPriority[10] = 1;
				GameScreen.trackIds[11] = 56;
				GameScreen.trackPriority[11] = 0;
				GameScreen.trackIds[12] = 57;
				GameScreen.trackPriority[12] = 0;
				GameScreen.trackIds[13] = 63;
				GameScreen.trackPriority[13] = 1;
			}
		}

		// The screen moves on only once loadNextAsset reports true.
		if (step == 1 && GameScreen.loadNextAsset())
		{
			GameScreen.hasEvents();
		}

		if (step == 2)
		{
			GameScreen.setPendingKeys(-5, -5);
			GameScreen.drawLoading(GameScreen.canvasGraphics);
		}

		if (step == 3)
		{
			// This test must match the one in step 0 exactly. Step 0 chose the palette swaps and
			// step 3 applies the matching sprite styles. loadedSlot is changed only below, so both
			// tests see the same value.
			if (loadingEvent == 5 || loadedSlot != GameScreen.selectedSlot || loadingEvent >= 7 && loadingEvent <= 11)
			{
				if (loadingEvent != 5 && (loadingEvent < 7 || loadingEvent > 11))
				{
					if (GameScreen.selectedSlot < 5)
					{
						// Slot sprites use style slot + 1, so slot 0 uses style 1 and slot 3 uses
						// style 4. Style 0 appears only in the fixed-color branch below.
						GameScreen.secondarySprites[0].style = GameScreen.selectedSlot + 1;
						GameScreen.secondarySprites[2].style = GameScreen.selectedSlot + 1;
						GameScreen.secondarySprites[1].style = GameScreen.selectedSlot + 1;
					}
				}
				else
				{
					// In the fixed-color branch the first sprite gets style 1 and the second style
					// 0. Only event 7 also sets the third sprite to 0; events 5 and 8 to 11 leave
					// it as it was.
					GameScreen.secondarySprites[0].style = 1;
					GameScreen.secondarySprites[1].style = 0;

					if (loadingEvent == 7)
					{
						GameScreen.secondarySprites[2].style = 0;
					}
				}

				// loadedSlot is recorded only after the styles are applied. The next load and
				// releaseScreen compare the selected slot against it to decide whether the slot
				// graphics must change.
				loadedSlot = GameScreen.selectedSlot;
			}

			// Asks the VM to collect garbage once loading has finished.
			System.gc();
		}
	}

	/* ---------------------------- SCREEN: Unloading ---------------------------------*/

	public static void releaseScreen(int step)
	{
		if (step == 0)
		{
			// The assets from this screen's load are released first. The slot sprites are handled
			// separately below and are kept unless the test decides otherwise.
			GameScreen.releaseAssets();

			// Sprite images are dropped only for state 5 or when the slot differs from loadedSlot.
			// Otherwise they stay for the next load, which restyles them in its step 3.
			if (loadingEvent == 5 || loadedSlot != GameScreen.selectedSlot)
			{
				// Each sprite's image is cleared before the array itself is dropped. Any sprite
				// object still referenced elsewhere then no longer holds its image.
				for (int i = 0; GameScreen.secondarySprites != null && i < GameScreen.secondarySprites.length; i++)
				{
					if (GameScreen.secondarySprites[i] != null)
					{
						GameScreen.secondarySprites[i].image = null;
					}
				}

				GameScreen.secondarySprites = null;
				GameScreen.secondaryParams = null;
			}

			System.gc();
			// tickCount restarts here, so the wait in step 1 lasts the same number of calls every
			// time.
			tickCount = 0;
		}

		/* Wait a few frames before moving on */
		if (step == 1 && tickCount++ >= 5)
		{
			GameScreen.hasEvents();
		}
	}

	/* ---------------------------- SCREEN: Startup ---------------------------------*/

	public static void startupScreen(int step)
	{
		if (step == 0)
		{
			// A checked JukeboxCanvas option gives choice 0 and an unchecked one gives 1.
			// titleScreen later turns sound off when choice is 1.
			choice = JukeboxCanvas.optionChecked ? 0 : 1;
			// Queues event 4 and moves on at once, so this screen does all its work in step 0.
			GameScreen.pushEvent(4, true);
			GameScreen.hasEvents();
		}
	}

	/* ---------------------------- SCREEN: Splash ---------------------------------*/

	public static void splashScreen(int step)
	{
		if (step == 0)
		{
			// levelData[0] counts the splash's update steps.
			GameScreen.levelData = new int[1];
			GameScreen.levelData[0] = 0;

			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);
		}

		if (step == 1)
		{
			GameScreen.levelData[0]++;

			// The counter passes 67 on the 68th update, and only then is event 2 pushed.
			if (GameScreen.levelData[0] > 67)
			{
				GameScreen.pushEvent(2, true);

				/* Handle stack management now */
				GameScreen.hasEvents();

				/* Reset temporary */
				GameScreen.bonusCount = 0;
				// bonusCount is zeroed and written to save byte 20, the byte that loadScreen adds
				// to resource id 34 for event 2.
				GameScreen.setSaveByte(20, GameScreen.bonusCount);
			}
		}

		if (step == 2)
		{
			GameScreen.canvasGraphics.setColor(0);
			GameScreen.canvasGraphics.fillRect(0, 0, 128, 160);
			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);

			GameScreen.tertiarySprites[0].drawFrame(GameScreen.canvasGraphics, 0, 64, 80, 0, 0, 0);
		}
	}

	/* ---------------------------- SCREEN: Title ---------------------------------*/

	public static void titleScreen(int step)
	{
		if (step == 0)
		{
			if (choice == 1)
			{
				GameScreen.soundOn = false;
			}

			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);

			GameScreen.imageSprites[1].style = 3;

			/* Start the theme song */
			GameScreen.playTrack(0);

			if (GameScreen.soundOn)
			{
				System.currentTimeMillis();
			}
		}

		if (step == 1)
		{
			// A bit in either key field ends the title: the theme stops and event 5 is pushed.
			if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0)
			{
				GameScreen.stopTrack();
				GameScreen.pushEvent(5, true);
				GameScreen.hasEvents();
			}
		}

		if (step == 2)
		{
			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);
			GameScreen.tertiarySprites[0].paint(GameScreen.canvasGraphics, 0, 64, 80, 0, 0, 0);

			/* Blink the start prompt */
			if (System.currentTimeMillis() % 800L > 400L)
			{
				// The prompt is drawn only while the time modulo 800 is above 400, which is 399 of
				// every 800 milliseconds.
				GameScreen.imageSprites[1].drawTextBox(GameScreen.canvasGraphics, GameScreen.strings[152], 64, 152, 128, 40, 0, true);
			}
		}
	}

	/* ---------------------------- SCREEN: Main Menu ---------------------------------*/

	public static void mainMenu(int step)
	{
		if (step == 0)
		{
			// levelData here holds three values. [0] is the first visible row of the scrolling
			// list. [1] records whether the hint scene has started. [2] is 1 when slot and choice
			// were picked at random, and that decides where Back leads from state 7.
			GameScreen.levelData = new int[3];
			// stringCache layout: [0] heading, [1] subheading in states 6 and 7, [2] placeholder
			// for locked entries, [3] hint text, and [4] onward the labels of the list in use.
			GameScreen.stringCache = new String[13];
			GameScreen.nextState = 0;
			// Slot 5 has no palette pair. Setting loadedSlot to match means the next load does not
			// treat the slot as changed.
			GameScreen.selectedSlot = 5;
			loadedSlot = GameScreen.selectedSlot;

			GameScreen.setPendingKeys(-5, -3);

			GameScreen.refreshDate();

			GameScreen.playTrack(0);

			if (GameScreen.soundOn)
			{
				System.currentTimeMillis();
			}
		}

		if (step == 1)
		{
			// The draw step switches on currentState, so it shows the scene handled this frame even
			// after nextState has moved on.
			GameScreen.currentState = GameScreen.nextState;

			/* Check if we're fading */
			GameScreen.updateFade();

			GameScreen.checkAcceptPressed();

			switch (GameScreen.currentState)
			{
				case 0:
				{
					/* Make sure nothing press is pressed */
					GameScreen.setPendingKeys(-5, -3);

					// battleRank comes from a five-entry record chosen by saveData[436]. A value
					// of 2 reads index 391 + 10 + 4 = 405.
					GameScreen.battleRank = GameScreen.saveData[391 + GameScreen.saveData[436] * 5 + 4];

					GameScreen.setNavInput(0, 9, 0, 2047);

					GameScreen.stringCache[5] = GameScreen.strings[13];
					GameScreen.stringCache[6] = GameScreen.strings[14];
					GameScreen.stringCache[7] = GameScreen.strings[15];
					// The heading is string 283 followed by the battery level.
					GameScreen.stringCache[0] = GameScreen.strings[283] + GameScreen.batteryLevel;
					GameScreen.stringCache[4] = GameScreen.strings[12];

					GameScreen.stringCache[8] = GameScreen.strings[22];
					GameScreen.stringCache[9] = GameScreen.strings[16];
					GameScreen.stringCache[10] = GameScreen.strings[17];
					GameScreen.stringCache[11] = GameScreen.strings[21];
					GameScreen.stringCache[12] = GameScreen.strings[176];

					GameScreen.stringCache[2] = GameScreen.strings[202];

					// The scrolling list starts with row 3 as the first of its two visible rows.
					GameScreen.levelData[0] = 3;

					/* Start the transition */
					GameScreen.resetFade();

					/* Should hint be displayed? */
					if (GameScreen.musicEnabled && GameScreen.saveData[443] == 0)
					{
						/* Go to hint screen */
						GameScreen.nextState = 8;

						// The hint runs once through state 8. Clearing musicEnabled stops this
						// branch from being taken on later visits to state 0.
						GameScreen.stringCache[3] = GameScreen.getHintText();
						GameScreen.levelData[1] = 0;
						GameScreen.musicEnabled = false;
						break;
					}

					/* Default: Load the main menu */
					GameScreen.nextState = 1;
					break;
				}

				case 1:
				{
					int index = GameScreen.navCursor;

					// A positive confirmResult is the result left by confirmScreen: 1 means cancelled,
					// 2 means confirmed. It is consumed here, and input is skipped for that frame.
					if (confirmResult > 0)
					{
						if (confirmResult == 2 && index == 8)
						{
							// Only entry 8 acts on a confirmed result, by clearing bit 0 of
							// stateFlags. Any other entry just consumes the result.
							GameScreen.stateFlags &= ~1;
						}

						/* Reset the result */
						confirmResult = 0;

						GameScreen.setPendingKeys(-5, -3);

						break;
					}

					// Nothing is selected this frame unless updateNavigation reports an event or
					// pressKind is 2.
					if (!GameScreen.updateNavigation() && GameScreen.pressKind != 2)
					{
						break;
					}

					// Entries 2, 3 and 4 have no action below and play no selection sound. The
					// other entries play track 3.
					if (index != 2 && index != 3 && index != 4)
					{
						GameScreen.playTrack(3);
					}

					if (index == 1)
					{
						// With a battery level of 0 or less, entry 1 does not start. It clears bit
						// 0 of stateFlags and returns from the method instead of breaking.
						if (GameScreen.batteryLevel <= 0)
						{
							GameScreen.stateFlags &= ~1;
							return;
						}

						GameScreen.gameType = 0;
						GameScreen.selectedSlot = -1;
						GameScreen.startTimedMode(1, 60);
						GameScreen.pushEvent(6, false);
						GameScreen.hasEvents();
					}
					else if (index == 5)
					{
						// Entries 5 to 8 each queue their own event id ahead of the rest. Entry 8
						// queues 27, the id the in-game menu queues for its entries 3 and 6, whose
						// confirmed results it handles.
						GameScreen.queueEventFirst(11);
					}
					else if (index == 6)
					{
						GameScreen.queueEventFirst(10);
					}
					else if (index == 7)
					{
						GameScreen.queueEventFirst(9);
					}
					else if (index == 8)
					{
						GameScreen.queueEventFirst(27);
					}
					else if (index == 0)
					{
						StageOne.leaveGame();
						GameScreen.stateFlags &= ~1;
					}

					break;
				}

				case 2:
				{
					// State 2 fills labels for the four slots plus the random entry at
					// stringCache[8]. State 3 then handles the pick.
					GameScreen.setNavInput(2, 5, 0, 255);

					/* Rating strings */
					GameScreen.stringCache[4] = GameScreen.strings[48];
					GameScreen.stringCache[5] = GameScreen.strings[49];
					GameScreen.stringCache[6] = GameScreen.strings[50];
					GameScreen.stringCache[7] = GameScreen.strings[51];
					GameScreen.stringCache[8] = GameScreen.strings[60];

					GameScreen.startScene(0, GameScreen.strings[59]);

					GameScreen.setPendingKeys(-2, -3);

					GameScreen.nextState = 3;
					break;
				}

				case 3: /* Determine if a sub-section is selected */
				{
					if (!GameScreen.updateNavigation() && GameScreen.pressKind != 2)
					{
						if (GameScreen.pressKind == 1)
						{
							GameScreen.nextState = 0;
						}
						break;
					}

					GameScreen.playTrack(3);

					int index = GameScreen.navCursor;

					// Index 4 is the entry after the four slots. It picks both slot and choice at
					// random and skips the choice list, going straight to state 6.
					if (index == 4)
					{
						/* Random slot */
						GameScreen.selectedSlot = (GameScreen.random.nextInt() & 0xffff) % 4;

						/* Get status bits */
						int status = GameScreen.getSaveShort(441) >> GameScreen.selectedSlot * 3 & 7;

						// Masking to 16 bits keeps the value non-negative before the modulo, so
						// the slot is 0 to 3 and the choice 0 to 2. The loop repeats until the
						// choice's bit is set in the slot's status, so it ends only when at least
						// one of the three bits is set.
						do
						{
							GameScreen.lastChoice = (GameScreen.random.nextInt() & 0xffff) % 3;
						} while ((status & 1 << GameScreen.lastChoice) == 0);

						GameScreen.stringCache[1] = GameScreen.strings[60];

						GameScreen.levelData[2] = 1;
						GameScreen.nextState = 6;
					}
					else
					{
						GameScreen.selectedSlot = index;
						GameScreen.levelData[2] = 0;
						GameScreen.nextState = 4;
					}

					// The heading is copied from the slot label while state 2's labels are still
					// in stringCache[4..8]. State 4 overwrites entries 4 to 6 next, so this copy
					// must come first.
					GameScreen.stringCache[0] = GameScreen.stringCache[4 + GameScreen.selectedSlot];
					break;
				}

				case 4: /* Choose quadrant */
				{
					// Each slot has three status bits in save short 441, starting at bit 3 * slot,
					// so slot 2 reads bits 6 to 8. When bit k is set, choice k shows its name;
					// otherwise it shows the placeholder from stringCache[2].
					int status = GameScreen.getSaveShort(441) >> GameScreen.selectedSlot * 3 & 7;

					GameScreen.setNavInput(0, 3, 0, status);

					GameScreen.stringCache[4] = GameScreen.stringCache[2];
					GameScreen.stringCache[5] = GameScreen.stringCache[2];
					GameScreen.stringCache[6] = GameScreen.stringCache[2];

					if ((status & 1) != 0)
					{
						GameScreen.stringCache[4] = GameScreen.strings[GameScreen.selectedSlot * 3 + 0];
					}

					if ((status & 2) != 0)
					{
						GameScreen.stringCache[5] = GameScreen.strings[GameScreen.selectedSlot * 3 + 0 + 1];
					}

					if ((status & 4) != 0)
					{
						GameScreen.stringCache[6] = GameScreen.strings[GameScreen.selectedSlot * 3 + 0 + 2];
					}

					// Scene text 58 is used when all three bits are set, and text 142 for any
					// other mix.
					GameScreen.startScene(0, GameScreen.strings[(status & 7) == 7 ? 58 : 142]);
					GameScreen.setPendingKeys(-2, -3);

					GameScreen.nextState = 5;
					break;
				}

				case 5: /* Determine quadrant selected */
				{
					if (!GameScreen.updateNavigation() && GameScreen.pressKind != 2)
					{
						if (GameScreen.pressKind == 1)
						{
							GameScreen.nextState = 2;
						}
						break;
					}

					GameScreen.playTrack(3);
					GameScreen.lastChoice = GameScreen.navCursor;
					// The subheading takes the chosen label now, before state 6 overwrites
					// stringCache[4..6] with its own labels.
					GameScreen.stringCache[1] = GameScreen.stringCache[4 + GameScreen.lastChoice];
					GameScreen.nextState = 6;
					break;
				}

				case 6:
				{
					// State 6 lists strings 61 to 63. In state 7 the focused entry becomes
					// GameScreen.stage.
					GameScreen.setNavInput(0, 3, 0, 255);

					GameScreen.stringCache[4] = GameScreen.strings[61];
					GameScreen.stringCache[5] = GameScreen.strings[62];
					GameScreen.stringCache[6] = GameScreen.strings[63];

					GameScreen.resetFade();
					GameScreen.setPendingKeys(-2, -3);
					GameScreen.nextState = 7;
					break;
				}

				case 7:
				{
					if (!GameScreen.updateNavigation() && GameScreen.pressKind != 2)
					{
						/* Go back to the previous page */
						if (GameScreen.pressKind == 1)
						{
							// Back leads to the slot list after a random pick, and to the choice
							// list otherwise.
							GameScreen.nextState = (GameScreen.levelData[2] == 1) ? 2 : 4;
						}
						break;
					}

					// Three events are pushed in this order: the battle id 14 + slot * 3 + choice,
					// then 12, then 5. Slot 2 with choice 1 gives 21, inside the range 14 to 25
					// that loadScreen loads with the shared track list.
					GameScreen.startTimedMode(1, 90);

					/* Stage is the selected move */
					GameScreen.stage = GameScreen.navCursor;

					/* Push the gameplay to the stack */
					GameScreen.pushEvent(14 + GameScreen.selectedSlot * 3 + GameScreen.lastChoice, true);
					GameScreen.pushEvent(12, true);
					GameScreen.pushEvent(5, true);
					GameScreen.hasEvents();
					break;
				}

				case 8:
				{
					// levelData[1] ensures the hint scene is started only once. Any key afterwards
					// skips it.
					if (GameScreen.levelData[1] == 0)
					{
						GameScreen.startScene(0, GameScreen.stringCache[3]);
						GameScreen.levelData[1]++;
					}

					/* Check if any button is being pressed */
					if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0)
					{
						/* Skip the hint */
						GameScreen.resetFade();
						GameScreen.nextState = 1;
					}
					break;
				}

				default:
					break;
			}
		}

		if (step == 2)
		{
			// Drawing is skipped entirely while busyFrames is positive.
			if (GameScreen.busyFrames > 0)
			{
				return;
			}

			int navCount = GameScreen.navCount;
			int navPos = GameScreen.navCursor;

			// Every state draws the same backdrop and the heading from stringCache[0]. The switch
			// then draws that state's own list.
			GameScreen.tertiarySprites[0].paint(GameScreen.canvasGraphics, 0, 0, 0, 0, 0, 0);
			GameScreen.canvasGraphics.setClip(0, 23, 128, 137);
			GameScreen.secondarySprites[0].paint(GameScreen.canvasGraphics, 0, 64, 80, 0, 0, 0);
			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);

			/* Heading */
			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[0], 64, 16, 17);

			switch (GameScreen.currentState)
			{
				case 0:
				case 1:
				case 8:
				{
					GameScreen.imageSprites[1].style = 2;
					GameScreen.imageSprites[4].style = 0;

					// offY keeps a running layout total, but the first three boxes use fixed
					// coordinates. After the additions 27 + 6 + 15 + 38 + 38 it reaches 124, the y
					// of the first scrolling row.
					int offY = 33;
					offY -= 6;

					// The focused entry gets a blended fill and an outline two pixels wider on
					// each side. An unfocused entry is painted from a sprite clipped to its box
					// and given a plain outline.
					if (navPos == 0)
					{
						GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
						GameScreen.canvasGraphics.fillRect(5, 27, 118, 10);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(3, 25, 121, 13);
						GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 64, 38, 0, 1, 8);
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4], 64, 29, 17);
					}
					else
					{
						GameScreen.secondarySprites[1].style = 0;
						GameScreen.canvasGraphics.setClip(5, 27, 118, 10);
						GameScreen.secondarySprites[1].paint(GameScreen.canvasGraphics, 0, 64, 27, 0, 0, 0);
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4], 64, 29, 17);
						GameScreen.canvasGraphics.setClip(0, 0, 500, 500);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(5, 27, 118, 10);
					}

					GameScreen.imageSprites[1].style = 1;

					offY += 6;
					offY += 15;

					/* Battle box */
					if (navPos == 1)
					{
						GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
						GameScreen.canvasGraphics.fillRect(5, 48, 118, 23);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(3, 46, 121, 26);
						GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 64, 72, 0, 1, 8);
						GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 64, 46, 0, -1, 8);
					}
					else
					{
						GameScreen.tertiarySprites[1].style = 0;
						GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 0, 64, 48, 0, 0, 0);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(5, 48, 118, 23);
					}

					// The label position shifts with bonusCount: 5 places it at x 52, y 56; 1 at x
					// 50, y 52; any other value at x 52, y 52.
					if (GameScreen.bonusCount == 5)
					{
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[5], 52, 56, 0);
					}
					else if (GameScreen.bonusCount == 1)
					{
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[5], 50, 52, 0);
					}
					else
					{
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[5], 52, 52, 0);
					}

					offY += 38;

					/* Map box */
					if (navPos == 2)
					{
						GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
						GameScreen.canvasGraphics.fillRect(5, 86, 118, 23);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(3, 84, 121, 26);
						GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 64, 84, 0, -1, 8);
						GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 64, 110, 0, 1, 8);
					}
					else
					{
						GameScreen.tertiarySprites[1].style = 0;
						GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 0, 64, 86, 0, 0, 0);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(5, 86, 118, 23);
					}

					// The x base is 64 + 32 - 20 + 1 = 77 plus shift. bonusCount 2 adds 4, giving
					// 81, and bonusCount 4 moves the text 16 to the left, to 61 at y 94.
					int shift = 0;

					if (GameScreen.bonusCount == 2)
					{
						shift = 4;
					}

					if (GameScreen.bonusCount == 5)
					{
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[6], shift + 64 + 32 - 20 + 1, 90, 24);
					}
					else if (GameScreen.bonusCount == 4)
					{
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[6], shift + 64 + 32 - 20 + 1 - 16, 94, 24);
					}
					else
					{
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[6], shift + 64 + 32 - 20 + 1, 94, 24);
					}

					GameScreen.drawLock(GameScreen.canvasGraphics, -1, 92, 0);
					GameScreen.tertiarySprites[0].paint(GameScreen.canvasGraphics, 4, 97, 97, 0, 0, 0);
					GameScreen.drawScoreBox(32, 58, GameScreen.battleRank);

					/* Keep list focused on current position */
					if (navPos >= 3)
					{
						// Two rows are visible, starting at levelData[0]. Moving past the bottom
						// makes the focused row the lower one (top 3 with cursor 5 gives top 4),
						// and moving above the top makes it the upper one. Since the top starts at
						// 3 and is only set from cursors of 3 or more, it never drops below 3.
						if (navPos >= GameScreen.levelData[0] + 2)
						{
							GameScreen.levelData[0] = navPos - 2 + 1;
						}
						else if (navPos < GameScreen.levelData[0])
						{
							GameScreen.levelData[0] = navPos;
						}
					}

					offY += 38;

					int max = GameScreen.levelData[0] + 2;

					// Exactly two rows are drawn, from levelData[0] to levelData[0] + 1.
					for (int i = GameScreen.levelData[0]; i < max; i++)
					{
						if (navPos >= 3 && i == navPos)
						{
							GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
							GameScreen.canvasGraphics.fillRect(5, offY, 118, 10);
							GameScreen.canvasGraphics.setColor(0);
							GameScreen.canvasGraphics.drawRect(3, offY - 2, 121, 13);
						}
						else
						{
							GameScreen.canvasGraphics.setClip(5, offY, 118, 10);
							GameScreen.secondarySprites[1].style = 0;
							GameScreen.secondarySprites[1].paint(GameScreen.canvasGraphics, 0, 64, offY, 0, 0, 0);
							GameScreen.canvasGraphics.setClip(0, 0, 128, 160);
							GameScreen.canvasGraphics.setColor(0);
							GameScreen.canvasGraphics.drawRect(5, offY, 118, 10);
						}

						GameScreen.imageSprites[1].style = 1;
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4 + i], 64, offY + 1 + 1 + 0, 17);

						// Rows 3 and 4 always carry a lock icon, whichever rows are scrolled into
						// view.
						if (i == 3 || i == 4)
						{
							GameScreen.drawLock(GameScreen.canvasGraphics, -1, offY + 5, 2);
						}

						offY += 15;
					}

					// Arrows appear only when the cursor is on one of the scrolling rows. After
					// the loop offY is 154, so the up arrow sits at y 122 above the pair and the
					// down arrow at 150 below it, drawn only while entries remain after the
					// cursor. Cursors 0 to 2 are below the top row and get no arrows here.
					if (navPos == GameScreen.levelData[0])
					{
						GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 64, offY - 30 - 1 - 1, 0, -1, 8);

						if (navPos < navCount - 1)
						{
							GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 64, offY - 5 + 1, 0, 1, 8);
						}
						break;
					}

					if (navPos > GameScreen.levelData[0])
					{
						GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 64, offY - 30 - 1 - 1, 0, -1, 8);

						if (navPos < navCount - 1)
						{
							GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 64, offY - 5 + 1, 0, 1, 8);
						}
					}

					break;
				}

				case 2:
				case 3:
				{
					GameScreen.imageSprites[1].style = 1;
					GameScreen.imageSprites[4].style = 0;

					int offY = 26;

					// The first navCount - 1 entries form a two-column grid, even indices at x 30
					// and odd ones at x 98, moving down 35 after each right-hand cell. The last
					// entry is a full-width bar beneath them. With five entries the grid has two
					// rows and the bar sits at y 26 + 70 = 96.
					for (int i = 0; i < navCount - 1; i++)
					{
						/* Odd entries go in the right column */
						int rightColumn = (i & 1) != 0 ? 1 : 0;

						int offX = (rightColumn != 0) ? 98 : 30;

						if (i == navPos)
						{
							GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
							GameScreen.canvasGraphics.fillRect(offX - 24, offY, 48, 23);
							GameScreen.canvasGraphics.setColor(0);
							GameScreen.canvasGraphics.drawRect(offX - 24 - 2, offY - 2, 51, 26);

							/* Lower arrow indicator */
							GameScreen.drawSprite(GameScreen.imageSprites[4], 1, offX, offY + 23 + 1, 0, 1, 8);

							// Only cells from the second grid row on get an up arrow.
							if (i >= 2)
							{
								GameScreen.drawSprite(GameScreen.imageSprites[4], 0, offX, offY - 1 - 1, 0, -1, 8);
							}

							// The side arrow points toward the other column.
							if (rightColumn != 0)
							{
								GameScreen.drawSprite(GameScreen.imageSprites[4], 3, offX - 24 - 1 - 2, offY + 11, -1, 0, 8);
							}
							else
							{
								GameScreen.drawSprite(GameScreen.imageSprites[4], 2, offX + 24 + 1 + 2, offY + 11, 1, 0, 8);
							}
						}
						else
						{
							/* Background Icons */
							GameScreen.tertiarySprites[1].style = i + 1;
							GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 2, offX, offY, 0, 0, 0);
							GameScreen.canvasGraphics.setColor(0);
							GameScreen.canvasGraphics.drawRect(offX - 24, offY, 47, 22);
						}

						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4 + i], offX, offY + 8 + 1, 17);

						if (rightColumn != 0)
						{
							offY += 35;
						}
					}

					/* Display the last option */
					if (navPos == navCount - 1)
					{
						GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
						GameScreen.canvasGraphics.fillRect(25, offY, 78, 11);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(23, offY - 2, 81, 14);

						/* Arrows */
						GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 64, offY - 1 - 1, 0, -1, 8);
					}
					else
					{
						GameScreen.tertiarySprites[1].style = 0;
						GameScreen.canvasGraphics.setClip(0, offY, 128, 11);
						GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 1, 64, offY, 0, 0, 0);
						GameScreen.canvasGraphics.setClip(0, 0, 128, 160);
						GameScreen.canvasGraphics.setColor(0);
						GameScreen.canvasGraphics.drawRect(24, offY - 1, 78, 12);
					}

					GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4 + navCount - 1], 64, offY + 2, 17);

					break;
				}

				case 4:
				case 5:
				{
					// These are the same three status bits as in state 4. Here they hide the down
					// arrow when the next choice is locked.
					int mask = GameScreen.getSaveShort(441) >> GameScreen.selectedSlot * 3 & 7;

					GameScreen.imageSprites[1].style = 1;
					GameScreen.imageSprites[4].style = 0;

					int offY = 59;

					GameScreen.tertiarySprites[1].style = 1 + GameScreen.selectedSlot;
					GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 2, 21, 59, 0, 0, 0);
					GameScreen.canvasGraphics.setColor(0);
					GameScreen.canvasGraphics.drawRect(-3, 59, 48, 23);

					GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[0], 21, 67, 17);

					offY -= 24;

					GameScreen.secondarySprites[1].style = 1 + GameScreen.selectedSlot;

					// Choices are spaced 30 apart from y 35, so three rows sit at 35, 65 and 95.
					for (int i = 0; i < navCount; i++)
					{
						if (i == navPos)
						{
							GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
							GameScreen.canvasGraphics.fillRect(50, offY, 79, 10);
							GameScreen.canvasGraphics.setColor(0);
							GameScreen.canvasGraphics.drawRect(48, offY - 2, 81, 13);
						}
						else
						{
							GameScreen.canvasGraphics.setClip(50, offY, 79, 10);
							GameScreen.secondarySprites[1].paint(GameScreen.canvasGraphics, 0, 91, offY, 0, 0, 0);
							GameScreen.canvasGraphics.setClip(0, 0, 128, 160);
							GameScreen.canvasGraphics.setColor(0);
							GameScreen.canvasGraphics.drawRect(50, offY, 81, 10);
						}

						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4 + i], 51, offY + 1 + 1, 20);

						offY += 30;
					}

					if (navPos > 0)
					{
						GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 91, 32, 0, -1, 8);
					}

					/* Only show the down arrow when the next entry is unlocked */
					if (navPos < navCount - 1 && (mask & 1 << navPos + 1) != 0)
					{
						GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 91, 108, 0, 1, 8);
					}

					break;
				}

				case 6:
				case 7:
				{
					GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[1], 64, 33, 17);

					GameScreen.imageSprites[1].style = 1;
					GameScreen.imageSprites[1].style = 1;
					// The offY below centers the rows: each is 23 high with 5-pixel gaps, within
					// the 120 pixels below y 40. Subtraction binds tighter than the shift, so
					// three rows give 40 + (41 >> 1) = 60.
					GameScreen.imageSprites[4].style = 0;

					/* Center the entries vertically */
					int offY = 40 + (120 - navCount * 23 - (navCount - 1) * 5 >> 1);

					/* Draw any arrows */
					if (navPos > 0)
					{
						GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 64, offY - 5, 0, -1, 8);
					}

					if (navPos < navCount - 1)
					{
						// The down arrow sits 5 below the last box. For three rows starting at 60
						// that is 60 + 69 + 10 + 5 = 144.
						GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 64, offY + navCount * 23 + (navCount - 1) * 5 + 5, 0, 1, 8);
					}

					for (int i = 0; i < navCount; i++)
					{
						if (i == navPos)
						{
							GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
							GameScreen.canvasGraphics.fillRect(5, offY, 48, 23);
						}
						else
						{
							GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 2, 29, offY, 0, 0, 0);
						}

						/* Draw in boxes */
						GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 3, 64, offY, 0, 0, 0);
						GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 2, 99, offY, 0, 0, 0);

						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4 + i], 10, offY + 8, 20);

						// Each slot, choice and entry has its own save record: a 4-byte score at
						// 247 + 4n and a byte at 452 + n, where n = slot * 9 + choice * 3 + entry.
						// Slot 1, choice 2, entry 0 gives n = 15, a score at offset 307 and a byte
						// at 467.
						int score = GameScreen.getSaveInt(247 + (GameScreen.selectedSlot * 3 * 3 + GameScreen.lastChoice * 3 + i) * 4);

						byte frcount = GameScreen.getSaveByte(452 + (GameScreen.selectedSlot * 3 * 3 + GameScreen.lastChoice * 3 + i));

						GameScreen.imageSprites[1].drawNumber(GameScreen.canvasGraphics, score, 118, offY + 8, 24);

						// The rating sprite, frame 5 plus ratingForScore, appears only once the
						// record has a positive score or a positive byte.
						if (score > 0 || frcount > 0)
						{
							GameScreen.tertiarySprites[0].paint(GameScreen.canvasGraphics, 5 + GameScreen.ratingForScore(score), 60, offY + 11 - 3, 0, 0, 0);
						}

						GameScreen.canvasGraphics.setColor(0);

						if (i == navPos)
						{
							GameScreen.canvasGraphics.drawRect(3, offY - 2, 121, 26);
						}
						else
						{
							GameScreen.canvasGraphics.drawRect(5, offY, 118, 23);
						}

						offY += 28;
					}

					break;
				}

				default:
				{
					// Fallback layout for any other state: rows are 14 apart around y 80, and 7 *
					// navPos << 1 equals 14 * navPos, so the bar sits one pixel above the focused
					// row. With 4 entries the rows start at 52, and entry 2 is lit at y 79.
					int offset = 80 - 7 * navCount;

					GameScreen.canvasGraphics.setColor(65280);
					GameScreen.canvasGraphics.fillRect(0, offset + (7 * navPos << 1) - 1, 128, 10);

					/* Draw options, and highlight selected option */
					for (int i = 0; i < navCount; i++)
					{
						GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4 + i], 64, offset, 17);
						offset += 14;
					}

					break;
				}
			}

			// secondarySprites[1] is left at style 1 after each draw. The list code above sets
			// style 0 or a slot style before it paints with it.
			GameScreen.secondarySprites[1].style = 1;
			GameScreen.drawFade();

			GameScreen.drawPendingKeys();
		}
	}

	/* ---------------------------- SCREEN: In-game Menu ---------------------------------*/

	public static void inGameMenu(int step)
	{
		if (step == 0)
		{
			// The track stops when the menu opens. Entries 0 and 3 to 6 may play track 13 later.
			GameScreen.stopTrack();

			GameScreen.setNavInput(0, 7, 0, 255);

			menuLabels = new String[7];

			menuLabels[0] = GameScreen.strings[18];
			menuLabels[1] = GameScreen.strings[12];
			menuLabels[2] = GameScreen.strings[20];
			menuLabels[3] = GameScreen.strings[19];
			menuLabels[4] = GameScreen.strings[27];
			menuLabels[5] = GameScreen.strings[21];
			menuLabels[6] = GameScreen.strings[176];

			// Stays true while this menu is up. The help and records screens opened from it test
			// this flag to draw over the game and to seed their selection.
			inGameMenuOpen = true;
		}

		if (step == 1)
		{
			GameScreen.setPendingKeys(-2, -3);
			GameScreen.checkAcceptPressed();

			boolean pop = false;

			// pressKind 1 closes the menu at the end of this step, through the same pop as entry
			// 0.
			if (GameScreen.pressKind == 1)
			{
				pop = true;
			}

			int navPos = GameScreen.navCursor;

			// A positive confirmResult comes from confirmScreen closing. It is acted on only when
			// it is 2, according to the entry still focused, and it is always reset to 0 here.
			if (confirmResult > 0)
			{
				if (confirmResult == 2)
				{
					// On a confirm, entry 2 calls hasEvents, entry 6 clears bit 0 of stateFlags,
					// and entry 3 calls resetQueue and then pushes event 5.
					if (navPos == 2)
					{
						GameScreen.hasEvents();
					}
					else if (navPos == 6)
					{
						GameScreen.stateFlags &= ~1;
					}
					else if (navPos == 3)
					{
						GameScreen.resetQueue();
						GameScreen.pushEvent(5, true);
						GameScreen.hasEvents();
					}

					GameScreen.setPendingKeys(-5, -5);
				}

				confirmResult = 0;
			}
			else if (GameScreen.updateNavigation() || GameScreen.pressKind == 2)
			{
				if (navPos == 0)
				{
					// The sound is played with inGameMenuOpen cleared only while more than 15 remain
					// on the timer. Entry 0 always closes the menu.
					if (GameScreen.timeLimit - GameScreen.elapsedMs / 1000 > 15)
					{
						inGameMenuOpen = false;
						GameScreen.playTrack(13);
					}

					pop = true;
				}
				else if (navPos == 3)
				{
					// Entries 3, 5 and 6 clear inGameMenuOpen only for the playTrack call and set
					// it again before the queued screen runs, so that screen sees the flag on.
					inGameMenuOpen = false;
					GameScreen.playTrack(13);
					inGameMenuOpen = true;

					GameScreen.queueEventFirst(27);
				}
				else if (navPos == 1)
				{
					// Entry 1 leaves the game, clears bit 0 of stateFlags and returns before the
					// pop check.
					StageOne.leaveGame();
					GameScreen.stateFlags &= ~1;
					return;
				}
				else if (navPos == 4)
				{
					// Entry 4 flips sound. Switching it on stops the track and plays track 13 with
					// inGameMenuOpen cleared for the call; switching it off only stops the track.
					GameScreen.soundOn = !GameScreen.soundOn;

					if (!GameScreen.soundOn)
					{
						GameScreen.stopTrack();
					}
					else
					{
						inGameMenuOpen = false;
						GameScreen.stopTrack();
						GameScreen.playTrack(13);
						inGameMenuOpen = true;
					}
				}
				else if (navPos == 5)
				{
					inGameMenuOpen = false;
					GameScreen.playTrack(13);
					inGameMenuOpen = true;

					GameScreen.queueEventFirst(9);
				}
				else if (navPos == 6)
				{
					inGameMenuOpen = false;
					GameScreen.playTrack(13);
					inGameMenuOpen = true;

					GameScreen.queueEventFirst(27);
				}
			}

			if (pop)
			{
				// Both Back (pressKind 1) and entry 0 reach this pop.
				GameScreen.setPendingKeys(-5, -1);
				GameScreen.requestPop();
			}
		}

		if (step == 2)
		{
			// Nothing is drawn while peekEvent reports event 5.
			if (GameScreen.peekEvent() == 5)
			{
				return;
			}

			/* Draw the screen underneath the menu */
			GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[0 + GameScreen.eventQueue[(GameScreen.queueHead + 1) % 32] - 14]);
			// The message above reads the queue entry one past the head as an event id and maps
			// ids 14 to 25 onto strings 0 to 11, so id 21 shows strings[7].
			GameScreen.drawTimer();
			GameScreen.drawValue();

			GameScreen.drawButton(8, 16, 112, 128);

			if (!GameScreen.skipPending)
			{
				GameScreen.drawPendingKeys();
			}

			int navPos = GameScreen.navCursor;

			if (navPos > 0)
			{
				GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 64, 26, 0, -1, 8);
			}

			// The down arrow shows until the cursor reaches the last entry, index 6.
			if (navPos < 6)
			{
				GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 64, 132, 0, 1, 8);
			}

			GameScreen.imageSprites[1].style = 1;

			int pos = 0;

			// Rows are 15 apart from y 28, and the focused row gets a black outline two pixels
			// outside its fill. Entry 1 uses text style 2 and the others style 1.
			for (int i = 0; i < 7; i++)
			{
				/* Draw button background */
				if (i == navPos)
				{
					GameScreen.canvasGraphics.setColor(0);
					GameScreen.canvasGraphics.drawRect(13, 26 + 15 * i, 101, 14);

					GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
				}
				else
				{
					GameScreen.canvasGraphics.setColor(12632256);
				}

				GameScreen.canvasGraphics.fillRect(15, 15 * i + 28, 98, 11);

				if (i == 4)
				{
					/* Sound entry shows its current state */
					GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, menuLabels[0 + i] + GameScreen.strings[GameScreen.soundOn ? 28 : 29], 64, 15 * i + 30 - 0, 17);
				}
				else
				{
					if (i == 1)
					{
						GameScreen.imageSprites[1].style = 2;
					}
					else
					{
						GameScreen.imageSprites[1].style = 1;
					}

					GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, menuLabels[0 + i], 64, 15 * i + 30 - 0, 17);
				}

				// pos walks highlightRows alongside i, so with the array {2} only row 2 gets the
				// lock icon.
				if (pos < highlightRows.length && i == highlightRows[pos])
				{
					GameScreen.drawLock(GameScreen.canvasGraphics, 18, 15 * i + 30 - 0 - 3, 0);
					pos++;
				}
			}
		}

		if (step == 3)
		{
			menuLabels = null;
			inGameMenuOpen = false;
		}
	}

	/* ---------------------------- SCREEN: Timed Test ---------------------------------*/

	public static void timedTestScreen(int step)
	{
		if (step == 0)
		{
			// toggleCount 0 picks slot 0 with choice 0, which is event 14. Toggle 1 picks slot 3
			// with choice 2, which is event 25. These are the two ends of the battle id range.
			if (toggleCount == 0)
			{
				GameScreen.selectedSlot = 0;
				GameScreen.lastChoice = 0;
			}
			else
			{
				GameScreen.selectedSlot = 3;
				GameScreen.lastChoice = 2;
			}

			/* Alternate between the two battles */
			toggleCount++;
			toggleCount %= 2;

			// The battle event is pushed before event 6, and step 1 then moves on.
			GameScreen.pushEvent(14 + GameScreen.selectedSlot * 3 + GameScreen.lastChoice, true);
			GameScreen.pushEvent(6, true);
		}

		if (step == 1)
		{
			GameScreen.hasEvents();
		}
	}

	/* ---------------------------- SCREEN: About ---------------------------------*/

	public static void aboutScreen(int step)
	{
		if (step == 0)
		{
			GameScreen.setPendingKeys(-2, -5);
			GameScreen.stringCache[0] = GameScreen.strings[146];

			/* Insert the version number */
			int loc = GameScreen.stringCache[0].indexOf("x.x.x");
			scrollOffset = 0;
			// String 146 must contain the marker x.x.x. If it does not, indexOf returns -1 and
			// substring(0, -1) throws. The five marker characters are replaced with versionText.
			GameScreen.stringCache[0] = GameScreen.stringCache[0].substring(0, loc) + versionText + GameScreen.stringCache[0].substring(loc + "x.x.x".length(), GameScreen.stringCache[0].length());
		}

		if (step == 1)
		{
			GameScreen.checkAcceptPressed();

			// Only pressKind 1 leaves. Setting nextState to 0 makes the main menu run its state 0
			// setup again on its next update.
			if (GameScreen.pressKind == 1)
			{
				GameScreen.nextState = 0;
				GameScreen.requestPop();
			}
		}

		if (step == 2)
		{
			GameScreen.tertiarySprites[0].paint(GameScreen.canvasGraphics, 0, 0, 0, 0, 0, 0);
			GameScreen.canvasGraphics.setClip(0, 23, 128, 137);
			GameScreen.secondarySprites[0].paint(GameScreen.canvasGraphics, 0, 64, 80, 0, 0, 0);
			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);

			/* Draw in the date */
			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.dateText, 126, 16, 24);

			// Draw in the text box and scroll down each time
			GameScreen.imageSprites[1].style = 1;

			// While drawTextBox returns a positive value, the text scrolls one step per frame, or
			// five while a key in mask 0x40020 is down. Any other result puts the text back at the
			// top.
			if (GameScreen.imageSprites[1].drawTextBox(GameScreen.canvasGraphics, GameScreen.stringCache[0], 64, 88, 128, 116, scrollOffset, true) > 0)
			{
				scrollOffset++;

				/* Check if any key is pressed, and if so then expedite the scrolling */
				if (((GameScreen.keysPressed | GameScreen.keysHeld) & 0x40020) != 0)
				{
					scrollOffset += 4;
				}
			}
			else
			{
				scrollOffset = 0;
			}

			GameScreen.drawPendingKeys();
		}
	}

	/* ---------------------------- SCREEN: Options ---------------------------------*/

	public static void optionsMenu(int step)
	{
		if (step == 0)
		{
			GameScreen.levelData = new int[3];
			GameScreen.stringCache = new String[13];
			GameScreen.nextState = 0;
		}

		if (step == 1)
		{
			GameScreen.currentState = GameScreen.nextState;

			/* Check if we're fading */
			GameScreen.updateFade();

			GameScreen.checkAcceptPressed();

			switch (GameScreen.currentState)
			{
				case 0:
				{
					// Two entries: the sound toggle with its current state appended, and string
					// 41, whose confirmed result resets the save data.
					GameScreen.setNavInput(0, 2, 0, 255);

					GameScreen.stringCache[4] = GameScreen.strings[27] + GameScreen.strings[GameScreen.soundOn ? 28 : 29];
					GameScreen.stringCache[5] = GameScreen.strings[41];
					GameScreen.stringCache[0] = GameScreen.strings[16];

					/* Create a new scene */
					GameScreen.startScene(0, GameScreen.strings[147]);
					GameScreen.setPendingKeys(-2, -3);

					GameScreen.nextState = 1;

					break;
				}

				case 1:
				{
					// pressKind 1 requests the pop, but the rest of this state still runs during
					// this step.
					if (GameScreen.pressKind == 1)
					{
						GameScreen.nextState = 0;
						GameScreen.requestPop();
					}

					int navPos = GameScreen.navCursor;

					// A result from confirmScreen. Only a confirm (2) while entry 1 is focused
					// calls resetSaveData(false), and the result is cleared either way.
					if (confirmResult > 0)
					{
						GameScreen.setPendingKeys(-2, -3);

						if (confirmResult == 2 && navPos == 1)
						{
							GameScreen.resetSaveData(false);
						}

						/* Reset the result */
						confirmResult = 0;
					}

					// Only entry 0 is acted on here: selecting it toggles sound, starts or stops
					// the track, and rebuilds its label.
					if ((GameScreen.updateNavigation() || GameScreen.pressKind == 2) && navPos == 0)
					{
						GameScreen.soundOn = !GameScreen.soundOn;

						if (GameScreen.soundOn)
						{
							GameScreen.playTrack(0);
						}
						else
						{
							GameScreen.stopTrack();
						}

						GameScreen.stringCache[4] = GameScreen.strings[27] + GameScreen.strings[GameScreen.soundOn ? 28 : 29];
					}

					/* Show the description of the focused option */
					if (navPos == 0)
					{
						// startScene is called only when pendingText differs from the wanted
						// description, so keeping focus on one entry does not call it again each
						// step.
						if (GameScreen.pendingText.equals(GameScreen.strings[147]))
						{
							break;
						}
						GameScreen.startScene(0, GameScreen.strings[147]);
					}
					else if (navPos == 1)
					{
						if (GameScreen.pendingText.equals(GameScreen.strings[46]))
						{
							break;
						}
						GameScreen.startScene(0, GameScreen.strings[46]);
					}

					break;
				}

				default:
					break;
			}
		}

		if (step == 2)
		{
			// On the frame a scene changes, currentState and nextState differ, and drawing is
			// skipped until the new scene has set up its strings.
			if (GameScreen.currentState != GameScreen.nextState)
			{
				return;
			}

			GameScreen.tertiarySprites[0].paint(GameScreen.canvasGraphics, 0, 0, 0, 0, 0, 0);
			GameScreen.canvasGraphics.setClip(0, 23, 128, 137);
			GameScreen.secondarySprites[0].paint(GameScreen.canvasGraphics, 0, 64, 80, 0, 0, 0);
			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);

			/* Draw in the date */
			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.dateText, 126, 16, 24);

			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[4].style = 0;

			int offY = 53;

			GameScreen.tertiarySprites[1].style = 0;
			GameScreen.tertiarySprites[1].paint(GameScreen.canvasGraphics, 2, 21, 53, 0, 0, 0);
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[0], 22, 64, 3);

			GameScreen.canvasGraphics.setColor(0);
			GameScreen.canvasGraphics.drawRect(-3, 53, 48, 23);

			offY -= 16;

			if (GameScreen.navCursor > 0)
			{
				GameScreen.drawSprite(GameScreen.imageSprites[4], 0, 91, 37, 0, -1, 8);
			}

			GameScreen.secondarySprites[1].style = 0;

			// Rows are 14 apart from y 37. Every entry after the first gets a lock icon at the
			// right edge.
			for (int i = 0; i < GameScreen.navCount; i++)
			{
				if (i == GameScreen.navCursor)
				{
					GameScreen.canvasGraphics.setColor(GameScreen.blendColor(16089387, 16777215));
					GameScreen.canvasGraphics.fillRect(49, offY, 4736, 10);
					GameScreen.canvasGraphics.setColor(0);
					GameScreen.canvasGraphics.drawRect(47, offY - 2, 83, 13);
				}
				else
				{
					GameScreen.canvasGraphics.setClip(49, offY, 80, 10);
					GameScreen.secondarySprites[1].paint(GameScreen.canvasGraphics, 0, 86, offY, 0, 0, 0);
					GameScreen.canvasGraphics.setClip(0, 0, 128, 160);
					GameScreen.canvasGraphics.setColor(0);

					GameScreen.canvasGraphics.drawRect(48, offY, 80, 10);
				}

				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.stringCache[4 + i], 50, offY + 1 + 1, 20);

				if (i != 0)
				{
					GameScreen.drawLock(GameScreen.canvasGraphics, 126, offY - 2, 8);
				}

				offY += 14;
			}

			if (GameScreen.navCursor < GameScreen.navCount - 1)
			{
				// With two rows the loop ends at offY 65, so the down arrow goes at 65 - 5 + 1 =
				// 61.
				offY -= 5;

				GameScreen.drawSprite(GameScreen.imageSprites[4], 1, 91, offY + 1, 0, 1, 8);
			}

			GameScreen.secondarySprites[1].style = 1;

			GameScreen.drawFade();
			GameScreen.drawPendingKeys();
		}
	}

	/* ---------------------------- SCREEN: Question ---------------------------------*/

	public static void questionScreen(int step)
	{
		if (step == 0)
		{
			// levelData[0] is the highlighted option, 0 or 1. choice stays 0 until a pick is made.
			GameScreen.levelData = new int[1];
			choice = 0;
			GameScreen.levelData[0] = 0;
			noticeTimer = 0;
			noticePhase = 0;
		}

		if (step == 1)
		{
			if (noticePhase == 0)
			{
				/* Show the notice for a few seconds first */
				noticeTimer = (int) (noticeTimer + GameScreen.frameDelta);

				// Once the summed frameDelta passes 4000, the question appears, SpriteFont.busy is
				// cleared and the pending keys are reset.
				if (noticeTimer > 4000)
				{
					noticePhase = 1;
					SpriteFont.busy = false;
					GameScreen.setPendingKeys(-5, -3);
				}
			}
			else if ((GameScreen.keysPressed & 0x2000) == 0 && (GameScreen.keysPressed & 0x40020) == 0)
			{
				// If no key in 0x2000 or 0x40020 is pressed, a key in 0x20100 or 0x4004 toggles
				// the highlight: (0 + 1) % 2 = 1 and (1 + 1) % 2 = 0.
				if ((GameScreen.keysPressed & 0x20100) != 0 || (GameScreen.keysPressed & 0x4004) != 0)
				{
					GameScreen.levelData[0] = (GameScreen.levelData[0] + 1) % 2;
				}
			}
			else
			{
				// A key in 0x2000 or 0x40020 takes the highlighted option as choice and moves on.
				choice = GameScreen.levelData[0] == 1 ? 1 : 0;
				GameScreen.hasEvents();
			}
		}

		if (step == 2)
		{
			GameScreen.canvasGraphics.setClip(0, 0, 128, 160);
			GameScreen.canvasGraphics.setColor(0);
			GameScreen.canvasGraphics.fillRect(0, 0, 128, 160);

			if (noticePhase == 0)
			{
				GameScreen.canvasGraphics.setColor(16750848);
				GameScreen.canvasGraphics.fillRect(0, 28, 128, 104);
				GameScreen.canvasGraphics.setColor(0);
				GameScreen.canvasGraphics.drawLine(0, 29, 128, 29);
				GameScreen.canvasGraphics.drawLine(0, 130, 128, 130);
				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawTextBox(GameScreen.canvasGraphics, GameScreen.strings[145], 64, 80, 112, 104, 0, true);
			}
			else
			{
				GameScreen.canvasGraphics.setColor(16750848);
				GameScreen.canvasGraphics.fillRect(0, 52, 128, 55);
				GameScreen.canvasGraphics.setColor(0);
				GameScreen.canvasGraphics.drawLine(0, 53, 128, 53);
				GameScreen.canvasGraphics.drawLine(0, 105, 128, 105);
				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawTextBox(GameScreen.canvasGraphics, GameScreen.strings[questionText], 64, 65, 128, 100, 0, true);

				/* Highlight the selected option */
				GameScreen.canvasGraphics.setColor(6710886);

				// The highlight bar starts one pixel above its option: y 79 for the first line at
				// 80, and y 89 for the second at 90.
				int highlightY = -1;

				if (GameScreen.levelData[0] == 1)
				{
					highlightY = 9;
				}

				GameScreen.canvasGraphics.fillRect(0, 80 + highlightY, 128, 9);
				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[firstOptionText], 64, 80, 17);
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[secondOptionText], 64, 90, 17);
				GameScreen.drawPendingKeys();
			}
		}

		if (step == 3)
		{
			GameScreen.setPendingKeys(-5, -5);
		}
	}

	/* ---------------------------- SCREEN: Help ---------------------------------*/

	public static void helpScreen(int step)
	{
		if (step == 0)
		{
			labels = new String[28];
			cursor = new int[5];

			GameScreen.setPendingKeys(-2, -5);

			// Opened outside the game, help starts at the first category and item. Opened from the
			// in-game menu, it starts on the current slot and choice.
			if (!inGameMenuOpen)
			{
				cursor[0] = cursor[1] = 0;
			}
			else
			{
				cursor[0] = GameScreen.selectedSlot;
				cursor[1] = GameScreen.lastChoice;
			}

			labels[0] = GameScreen.strings[48];
			labels[1] = GameScreen.strings[49];
			labels[2] = GameScreen.strings[50];
			labels[3] = GameScreen.strings[51];

			// Item names come from strings 0 to 11 and descriptions from strings 129 to 140, in
			// the same order.
			for (int idx = 0; idx < 12; idx++)
			{
				labels[4 + idx] = GameScreen.strings[0 + idx];
			}

			for (int idx = 0; idx < 12; idx++)
			{
				labels[16 + idx] = GameScreen.strings[129 + idx];
			}

			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].setText(labels[0 + cursor[0]]);
			// cursor[4] keeps the width SpriteFont reports after setText for the focused label.
			// The draw step uses it to place the left arrow.
			cursor[4] = SpriteFont.labelWidth;
		}

		if (step == 1)
		{
			GameScreen.checkAcceptPressed();

			// Keys change the selection only outside the in-game menu. In game, the screen shows
			// the one description it was opened on.
			if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0 && !inGameMenuOpen)
			{
				SpriteFont.busy = false;
				int sound = 2;

				// Keys in 0x8010 step back and keys in 0x10040 step forward. They move through
				// categories (wrapping over 0 to 3) when row 0 is focused, or through items
				// (wrapping over 0 to 2) when row 1 is. A category change resets the item, and
				// either change resets the description scroll.
				if ((GameScreen.keysPressed & 0x8010) != 0)
				{
					sound = 1;
					if (cursor[3] == 0)
					{
						cursor[1] = 0;

						if (--cursor[0] < 0)
						{
							cursor[0] = 3;
						}
					}
					else if (--cursor[1] < 0)
					{
						cursor[1] = 2;
					}
					cursor[2] = 0;
				}
				else if ((GameScreen.keysPressed & 0x10040) != 0)
				{
					sound = 1;
					if (cursor[3] == 0)
					{
						cursor[1] = 0;

						if (++cursor[0] >= 4)
						{
							cursor[0] = 0;
						}
					}
					else if (++cursor[1] >= 3)
					{
						cursor[1] = 0;
					}
					cursor[2] = 0;
				}
				else if ((GameScreen.keysPressed & 0x4004) != 0)
				{
					// Keys in 0x4004 and 0x20100 move focus between the two rows, wrapping in both
					// directions.
					sound = 1;

					if (--cursor[3] < 0)
					{
						cursor[3] = 1;
					}
				}
				else if ((GameScreen.keysPressed & 0x20100) != 0)
				{
					sound = 1;
					if (++cursor[3] >= 2)
					{
						cursor[3] = 0;
					}
				}

				// The sound plays only when pressKind is 0. It is track 2 unless one of the keys
				// above set it to 1.
				if (GameScreen.pressKind == 0)
				{
					GameScreen.playTrack(sound);
				}

				GameScreen.imageSprites[1].style = 1;

				if (cursor[3] == 0)
				{
					GameScreen.imageSprites[1].setText(labels[0 + cursor[0]]);
				}
				else
				{
					GameScreen.imageSprites[1].setText(labels[4 + 3 * cursor[0] + cursor[1]]);
				}

				cursor[4] = SpriteFont.labelWidth;
			}

			// Back always pops. nextState is set to 0 only outside the game, so that the main menu
			// runs its setup again.
			if (GameScreen.pressKind == 1)
			{
				if (!inGameMenuOpen)
				{
					GameScreen.nextState = 0;
				}

				GameScreen.requestPop();
				GameScreen.setPendingKeys(-5, -3);
			}
		}

		if (step == 2)
		{
			if (inGameMenuOpen)
			{
				// Two entries below the head, because this screen sits one level above the in-game
				// menu, which itself reads head + 1.
				GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[0 + GameScreen.eventQueue[(GameScreen.queueHead + 2) % 32] - 14]);
				GameScreen.drawTimer();
				GameScreen.drawValue();

				GameScreen.drawButton(8, 16, 112, 128);
			}
			else
			{
				// Outside the game, the header message is drawn with one bar color pair, and the
				// pair is changed to another before the description is drawn. The in-game branch
				// leaves the colors unchanged.
				GameScreen.barColor = 5328205;
				GameScreen.secondColor = 6858447;

				GameScreen.drawMessage(GameScreen.canvasGraphics, GameScreen.strings[21]);
			}

			int offY;

			if (!inGameMenuOpen)
			{
				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, labels[0 + cursor[0]], 114, 13, 24);
				GameScreen.imageSprites[4].style = 0;

				if (cursor[3] == 0)
				{
					// The labels are drawn at x 114, so the left arrow goes at 113 - width and the
					// right arrow at 115 or 116.
					GameScreen.drawSprite(GameScreen.imageSprites[4], 3, 112 - cursor[4] - 1 + 2, 16, -1, 0, 8);
					GameScreen.drawSprite(GameScreen.imageSprites[4], 2, 115, 16, 1, 0, 8);
				}

				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[57], 1, 13, 20);

				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, labels[4 + 3 * cursor[0] + cursor[1]], 114, 23, 24);

				if (cursor[3] == 1)
				{
					GameScreen.drawSprite(GameScreen.imageSprites[4], 3, 112 - cursor[4] - 1 + 2, 26, -1, 0, 8);
					GameScreen.drawSprite(GameScreen.imageSprites[4], 2, 116, 26, 1, 0, 8);
				}

				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[56], 1, 23, 20);

				offY = 0;

				GameScreen.barColor = 16089387;
				GameScreen.secondColor = 6858447;
			}
			else
			{
				offY = 34;
			}

			// Outside the game offY is 0, so the box is centered at y 80 + 33 / 2 = 96 and is 127
			// tall. In game it sits at y 80, 108 wide and 124 tall.
			GameScreen.imageSprites[1].style = 1;

			/* Scroll the description slowly */
			if (GameScreen.imageSprites[1].drawTextBox(GameScreen.canvasGraphics, labels[16 + 3 * cursor[0] + cursor[1]], 64, 80 + (inGameMenuOpen ? 0 : (33 - offY) / 2),
				inGameMenuOpen ? 108 : 115, inGameMenuOpen ? 124 : 160 - offY - 33, cursor[2], true) > 0)
			{
				// While the box reports more text, the scroll advances one step every third frame.
				// Otherwise it resets to 0.
				if (GameScreen.frameCounter % 3 == 0)
				{
					cursor[2] = cursor[2] + 1;
				}
			}
			else
			{
				cursor[2] = 0;
			}

			GameScreen.drawPendingKeys();
		}

		if (step == 3)
		{
			labels = null;
			cursor = null;
		}
	}

	/* ---------------------------- SCREEN: Records ---------------------------------*/

	public static void recordsScreen(int step)
	{
		if (step == 0)
		{
			menuItems = new String[16];
			cursorState = new int[13];

			GameScreen.setPendingKeys(-2, -5);
			GameScreen.startScene(0, GameScreen.strings[59]);

			// Unlike helpScreen, the selection always starts at category 0, item 0, even when
			// opened in game.
			cursorState[0] = cursorState[1] = 0;

			menuItems[0] = GameScreen.strings[48];
			menuItems[1] = GameScreen.strings[49];
			menuItems[2] = GameScreen.strings[50];
			menuItems[3] = GameScreen.strings[51];

			for (int i = 0; i < 12; i++)
			{
				menuItems[4 + i] = GameScreen.strings[0 + i];
			}

			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].setText(menuItems[0 + cursorState[0]]);
			// 14 is added to the label width. The arrows sit at half this width, plus 2, either
			// side of the centered label.
			cursorState[4] = SpriteFont.labelWidth + 14;
		}

		if (step == 1)
		{
			// Fades are updated and drawn only outside the in-game menu.
			if (!inGameMenuOpen)
			{
				GameScreen.updateFade();
			}

			GameScreen.checkAcceptPressed();

			if (GameScreen.pressKind == 1)
			{
				if (!inGameMenuOpen)
				{
					GameScreen.nextState = 0;
				}

				GameScreen.requestPop();
			}

			// Unlike helpScreen, keys act here in game too, and a selection change resets no
			// scroll.
			if ((GameScreen.keysPressed | GameScreen.keysHeld) != 0)
			{
				int sound = 2;

				if ((GameScreen.keysPressed & 0x8010) != 0)
				{
					sound = 1;
					if (cursorState[3] == 0)
					{
						cursorState[1] = 0;

						if (--cursorState[0] < 0)
						{
							cursorState[0] = 3;
						}
					}
					else if (--cursorState[1] < 0)
					{
						cursorState[1] = 2;
					}
				}
				else if ((GameScreen.keysPressed & 0x10040) != 0)
				{
					sound = 1;
					if (cursorState[3] == 0)
					{
						cursorState[1] = 0;

						if (++cursorState[0] >= 4)
						{
							cursorState[0] = 0;
						}
					}
					else if (++cursorState[1] >= 3)
					{
						cursorState[1] = 0;
					}
				}
				else if ((GameScreen.keysPressed & 0x4004) != 0)
				{
					sound = 1;
					/* Category */
					if (--cursorState[3] < 0)
					{
						cursorState[3] = 1;
					}
				}
				else if ((GameScreen.keysPressed & 0x20100) != 0)
				{
					sound = 1;
					if (++cursorState[3] >= 2)
					{
						cursorState[3] = 0;
					}
				}

				if (sound != -1 && GameScreen.pressKind == 0)
				{
					GameScreen.playTrack(sound);
				}

				// With row 0 focused the scene text is 59, and with row 1 it is 58. The scene is
				// started again on every key event, including ones that change nothing.
				if (cursorState[3] == 0)
				{
					GameScreen.imageSprites[1].setText(menuItems[0 + cursorState[0]]);
					GameScreen.startScene(0, GameScreen.strings[59]);
				}
				else
				{
					GameScreen.imageSprites[1].setText(menuItems[4 + 3 * cursorState[0] + cursorState[1]]);
					GameScreen.startScene(0, GameScreen.strings[58]);
				}

				cursorState[4] = SpriteFont.labelWidth + 14;
			}
		}

		if (step == 2)
		{
			if (inGameMenuOpen)
			{
				GameScreen.drawButton(8, 16, 112, 128);
			}
			else
			{
				GameScreen.tertiarySprites[0].paint(GameScreen.canvasGraphics, 0, 0, 0, 0, 0, 0);
				GameScreen.canvasGraphics.setClip(0, 23, 128, 137);
				GameScreen.secondarySprites[0].paint(GameScreen.canvasGraphics, 0, 64, 80, 0, 0, 0);
				GameScreen.canvasGraphics.setClip(0, 0, 128, 160);

				/* Draw in the date */
				GameScreen.imageSprites[1].style = 1;
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.dateText, 126, 16, 24);
			}

			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, menuItems[0 + cursorState[0]], 64, 30, 17);

			GameScreen.imageSprites[4].style = 0;

			if (cursorState[3] == 0)
			{
				// For a stored width of 60, the arrows sit at 64 - 30 - 2 = 32 and 64 + 30 + 2 =
				// 96.
				GameScreen.drawSprite(GameScreen.imageSprites[4], 3, 64 - cursorState[4] / 2 - 2, 33, -1, 0, 8);
				GameScreen.drawSprite(GameScreen.imageSprites[4], 2, 64 + cursorState[4] / 2 + 2, 33, 1, 0, 8);
			}

			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, menuItems[4 + 3 * cursorState[0] + cursorState[1]], 64, 40, 17);

			if (cursorState[3] == 1)
			{
				GameScreen.drawSprite(GameScreen.imageSprites[4], 3, 64 - cursorState[4] / 2 - 2, 43, -1, 0, 8);
				GameScreen.drawSprite(GameScreen.imageSprites[4], 2, 64 + cursorState[4] / 2 + 2, 43, 1, 0, 8);
			}

			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[22], 64, 54, 17);

			GameScreen.imageSprites[1].style = 1;

			// i * 7 * 3 / 2 is evaluated left to right with integer division, so the three rows
			// sit at y 74, 84 and 95.
			for (int i = 0; i < 3; i++)
			{
				GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[61 + i], 21, 74 + i * 7 * 3 / 2, 20);
			}

			GameScreen.imageSprites[1].style = 1;

			/* Best scores for the selected level */
			for (int i = 0; i < 3; i++)
			{
				// Best scores use the same 4-byte records as the main menu's state 7: 247 + 4 *
				// ((category * 3 + item) * 3 + i). Category 1, item 2, row 0 reads 247 + 60 = 307.
				GameScreen.imageSprites[1].drawNumber(GameScreen.canvasGraphics, GameScreen.getSaveInt(247 + ((cursorState[0] * 3 + cursorState[1]) * 3 + i) * 4), 107, 74 + i * 7 * 3 / 2, 24);
			}

			if (!inGameMenuOpen)
			{
				GameScreen.secondarySprites[1].style = 1;
				GameScreen.drawFade();
			}

			GameScreen.drawPendingKeys();
		}

		if (step == 3)
		{
			menuItems = null;
			cursorState = null;
		}
	}

	/* ---------------------------- SCREEN: Confirm ---------------------------------*/

	public static void confirmScreen(int step)
	{
		if (step == 0)
		{
			// The result starts at 0, so the screen that opened the dialog sees nothing until it
			// closes.
			confirmResult = 0;
			confirmText = 177;

			GameScreen.setPendingKeys(-2, -3);
		}

		if (step == 1)
		{
			GameScreen.checkAcceptPressed();

			// Any non-zero press ends the dialog. confirmResult is set to 2 for a confirm and 1
			// otherwise, and the screen that opened it reads and clears it.
			if (GameScreen.pressKind != 0)
			{
				confirmResult = 1;

				if (GameScreen.pressKind == 2)
				{
					confirmResult = 2;
				}

				GameScreen.requestPop();
			}
		}

		if (step == 2)
		{
			/* Draw the screen underneath this one */
			int savedHead = GameScreen.queueHead;

			// Advancing the head one slot, modulo the 32-entry queue, makes dispatchEvent(2) draw
			// the screen beneath this one. The head is restored right after, so the queue is left
			// as it was.
			GameScreen.queueHead = (GameScreen.queueHead + 1) % 32;

			GameScreen.dispatchEvent(2);

			GameScreen.queueHead = savedHead;

			GameScreen.drawButton(8, 16, 112, 128);

			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawTextBox(GameScreen.canvasGraphics, GameScreen.strings[confirmText], 64, 66, 98, 112, 0, true);
			GameScreen.imageSprites[1].style = 1;
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[148], 11, 134, 20);
			GameScreen.imageSprites[1].drawText(GameScreen.canvasGraphics, GameScreen.strings[149], 117, 134, 24);

			GameScreen.drawPendingKeys();
		}
	}
}
