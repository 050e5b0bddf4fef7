/*
 * Keeps the game's shared state in static fields and drives one match through a small state
 * machine. onStateEvent receives a state code from stateStack2[stateIndex] and an event: 0 enters
 * the state, 1 updates it (the flag marks that the current step is finished), 2 leaves it. Most
 * transitions send 2 to the old state, store the new code, then send 0 to the new one. stepPath
 * walks menuTable entries in the range held in animTable[1], using gridCols as the cursor, with -1
 * meaning the walk is over. initComponent builds or reconfigures UI nodes from 9-byte records in
 * buffer, and releaseAssets drops them again.
 */
package MDPL;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Nearly all state is static and shared by every static helper; only stateStack2 and stateIndex
 * belong to an instance, so onStateEvent is the one instance-bound step.
 */
public final class GameCanvas2
    extends Canvas
    implements Runnable {

  private static Object[] resourceCache;
  private static byte[] data;
  private static Player musicPlayer;
  /**
   * Fifteen fixed slots. Nothing here fills them.
   */
  private static ByteArrayInputStream[] soundStreams = new
      ByteArrayInputStream[15];
  private static ButtonNode screen;
  /**
   * Holds two entries; a full releaseAssets clears both and then drops the array.
   */
  private static Image[] fontImages = {null, null};
  private static byte pendingByte;
  static int scrollValue;
  static int frameCounter = 0;
  static int[] scratchTable;
  static ButtonNode overlayNode;
  static Sprite spareSprite;
  static int levelIndex = 0;
  static int turnPhase;
  static int lastKeyCode;
  static int heldKey;
  static int menuIndex;
  static int reachCount;
  static int orderIndex;
  static int queueSize;
  /**
   * Read as bit masks tested with 1 << sprite type, four ints per activeIndex at (activeIndex <<
   * 2) + k: slot 0 selects targets in normal modes, slot 1 in mode 2.
   */
  static int[] channelVolume = new int[8];
  static int labelIndex;
  static int gameTime;
  static int coinCount;
  static int accum;
  /**
   * Holds records of 14 ints, addressed as fontPadding[activeIndex] * 14 + field; fields 1, 3, 4,
   * 9, 10, 12 and 13 are read here.
   */
  static int[] colorTable;
  /**
   * Row 0 column 1 is the base that pathSize restarts from. Row 1 holds the first and last
   * menuTable index of the current path range (0 means no range), and rows 1 to 4 are zeroed when
   * state 1 is entered.
   */
  static int[][] animTable = new int[5][2];
  static boolean fullscreenFlag;
  static boolean losePlaying;
  static Sprite activeSprite2;
  static int bestScore;
  static int counter;
  /**
   * Element 0 of a path entry is read as a Sprite and element 2 as an int[] direction. The 60 rows
   * match the pathSize >= 60 stop rule in onStateEvent.
   */
  static Object[][] menuTable = new Object[60][5];
  static int pathSize;
  static int delay;
  static int targetIndex;
  static byte modeCode;
  static boolean dirtyFlag;
  /**
   * Offset of the current path entry from animTable[1][0]. State 0 entry resets it to 0, and
   * stepPath sets it to -1 once the range is used up.
   */
  static int gridCols;
  /**
   * Stack of state codes; only the slot at stateIndex is read or written by onStateEvent.
   */
  int[] stateStack2 = new int[8];
  int stateIndex;

  public static int[] defaultDifficulty = new int[] {
      4};
  public static int buildIndex = 0;
  /**
   * getJukeboxState reports the jukebox saved index plus one for this id, so 0 stays free for ids
   * that match neither.
   */
  public static int jukeboxSoundId2 = GameCanvas2.jukeboxSoundId + 1;
  static Image lockIcon = null;
  static byte cursorByte;
  static boolean saveDirty;
  static boolean bossDefeated;
  static int gap = 40;
  static int gravity = -32;
  static byte[] buffer;
  static int gameMode;
  static byte fadeState;
  static boolean dirty;
  static int cameraAngle;
  static int[] cameraPos = makeVector(0, 0);
  static Sprite focusNode;
  static Sprite activeUnit;
  static ButtonNode[] nodePool = new ButtonNode[50];
  static ButtonNode exitItem;
  static ButtonNode exitButton;
  static ButtonNode[] barViews;
  static ButtonNode[] cursorSprites;
  static ButtonNode[] iconItems = new ButtonNode[9];
  static ButtonNode backButton;
  static ButtonNode backButton2;
  static ButtonNode helpSprite;
  static ButtonNode creditsNode;
  static ButtonNode loadingNode;
  static ButtonNode cursorSprite2;
  static ButtonNode helpSprite2;
  static ButtonNode bottomBar;
  static ButtonNode labelView;
  static int activeIndex;
  static boolean hasPlayerTurn;
  static boolean introPlaying;
  static boolean canRetry;
  static boolean endRequested;
  static int[] fontPadding = new int[2];
  static Sprite activeSprite3;
  static Sprite[] carObjects = new Sprite[16];
  static ButtonNode alertSprite;
  static ButtonNode headerView;
  static ButtonNode aboutNode;
  static String[] alertLines;
  /**
   * Computed once at class load, while activeIndex still holds its default 0, so it starts at 46.
   */
  static int offsetX = 46 - GameCanvas2.activeIndex * 46;
  static int logoPos;
  static ButtonNode[] bonusSprites = new ButtonNode[1];
  static ButtonNode bannerSprite;
  static ButtonNode bannerBack;
  /**
   * Three slots of eight ints; writeRecord writes one slot.
   */
  static int[][] columnStates = new int[3][8];
  /**
   * One text buffer per slot, written by writeRecord and emptied in place by clearText.
   */
  static StringBuffer[][] bannerBuffers = new StringBuffer[3][1];
  static boolean confirmedExit;

  // Moves the active unit along the current path entry until it leaves the field bounds.
  private static void stepPath() {

    // i is the first menuTable index of the path range. A value of 0 means no range, and the walk
    // ends at once.
    final int i;
    if ((i = animTable[1][0]) != 0) {
      final Object[] array;
      Sprite b;

      // In mode 2 the entry is read before the bound check. The walk stops on an empty slot, on a
      // sprite whose type is not fadeState, or once the index passes the end. For example, start 5
      // with gridCols 2 reads entry 7, and an end of 6 makes gridCols -1.
      if (gameMode == 2) {
        final int j = i + gridCols;
        b = (Sprite) (array = menuTable[j])[0];
        if (j > animTable[1][1]) {
        	gridCols = -1;
        }
        if ((b == null) || (b.type != fadeState) || (gridCols == -1)) {
          return;
        }
      } else {
        final int j;
        // Other modes check the bound before touching menuTable, so an index past animTable[1][1]
        // never reads an entry.
        if ((j = i + gridCols) > animTable[1][1]) {
          gridCols = -1;
          return;
        }
        b = (Sprite) (array = menuTable[j])[0];
      }

      int[] pos;
      // The entry direction is copied before it is normalized, so the stored vector keeps its
      // length. The negative scale makes the unit step against that direction.
      normalizeVector(pos = copyVector((int[]) array[2]));
      scaleVector(pos, -147456);

      // The unit starts on the entry's sprite and moves one scaled step per loop pass.
      activeUnit.setPos(b.posX, b.posY);
      while (pos != null) {
        if (gridCols == -1) {
          return;
        }
        activeUnit.posX += pos[0];
        activeUnit.posY += pos[1];

        // posY is compared negated, so field coordinates grow downward as negative y. Leaving the
        // box advances gridCols and starts on the next entry by recursion; setting pos to null
        // ends this loop when control returns.
        if (-activeUnit.posY <= 184320 ||
            -activeUnit.posY >= 2142208 ||
            activeUnit.posX <= 200704 ||
            activeUnit.posX >= 1159168) {
          ++gridCols;
          pos = null;
          stepPath();
        }
        // The loop also stops as soon as Sprite.isInside rejects the unit, even while it is still
        // within the box.
        if (!Sprite.isInside(activeUnit)) {
          break;
        }
      }
      return;
    } else {
    	gridCols = -1;
      return;
    }
  }

  /**
   * paramInt1 is the state code, paramInt2 the event (0 enter, 1 update, 2 leave), and
   * paramBoolean marks the update as final. A state with no case ignores all events.
   */
  private void onStateEvent(int paramInt1, int paramInt2,
                            boolean paramBoolean) {
    switch (paramInt1) {

      case 0:
        if (paramInt2 == 1) {
          if (!paramBoolean) {
            return;
          }

          // On the final update, state 0 goes to state 1 only when intro play and a player turn
          // are both set; otherwise it goes to -1, which has no case here.
          if ( ( (introPlaying) && (hasPlayerTurn))) {
            onStateEvent(stateStack2[this.stateIndex], 2, false);
            stateStack2[this.stateIndex] = 1;
            onStateEvent(stateStack2[this.stateIndex], 0, false);
            return;
          } else {
            onStateEvent(stateStack2[this.stateIndex], 2, false);
            stateStack2[this.stateIndex] = -1;
            onStateEvent(stateStack2[this.stateIndex], 0, false);
            return;
          }
        }

        else if (paramInt2 == 0) {
          if (!introPlaying) {
            setVectorXY(cameraPos, 0, 16384);
            // With lo = field3 * 100 >> 14 and hi = field4 * 100 >> 14, the angle is 16384 *
            // (randomBelow(hi - lo) + lo) / 100. For fields 8192 and 16384, lo is 50 and hi is
            // 100; a random part of 25 gives 75 * 16384 / 100 = 12288.
            cameraAngle =
                16384 *
                (randomBelow( ( (colorTable[ (fontPadding[activeIndex] * 14) +
                                            4] * 100) >> 14) -
                             ( (colorTable[ (fontPadding[activeIndex] * 14) + 3] *
                                100) >> 14)) +
                 ( (colorTable[ (fontPadding[activeIndex] * 14) + 3] *
                    100) >> 14)) / 100;
          }

          else if (!hasPlayerTurn) {
            if (gameMode == 1) {
              final int[] arrayOfInt1;
              // Mode 1 places the unit at a point from randomizePoints; other modes take it from
              // fields 9 and 10 of the table record.
              randomizePoints(arrayOfInt1 = makeVector(0, 0));
              activeUnit.setPos(arrayOfInt1[0], arrayOfInt1[1]);
            }

            else {
              activeUnit.posX = colorTable[ (fontPadding[activeIndex] * 14) +
                  9];
              activeUnit.posY = colorTable[ (fontPadding[activeIndex] * 14) +
                  10];
            }

            // Points the camera along the vector from the unit to the fixed position (679936,
            // -622592).
            int[] arrayOfInt2 = makeVector(679936 - activeUnit.posX,
                                           -622592 - activeUnit.posY);
            setVectorXY(cameraPos, arrayOfInt2[0], arrayOfInt2[1]);
            cameraAngle =
                randomizeDamage(colorTable[ (fontPadding[activeIndex] * 14) +
                                1]);
          }

          else if ( ( (hasPlayerTurn) && (dirty) && (gameMode == 1) &&
                     (bossDefeated))) {

            final int[] arrayOfInt1;
            randomizePoints(arrayOfInt1 = makeVector(0, 0));
            activeUnit.setPos(arrayOfInt1[0], arrayOfInt1[1]);
          }
          // Every path through event 0 ends here, so each entry to state 0 recomputes reach and
          // resets modeCode, the path cursor and the end request.
          computeReachable();
          modeCode = 0;
          dirtyFlag = false;
          gridCols = 0;
          endRequested = false;
          return;
        }
        return;

      case 1:
        if (paramInt2 == 1) {
          runTurn(2);

          if (paramBoolean) {
            if ( (gameMode != 1) && (dirty)) {

              // Outside mode 1, and while dirty, the turn ends once any limit is hit. The limits
              // are 2 coins, a best score of 8192, 60 path entries or a delay of 8.
              if ( (coinCount >= 2) || (bestScore >= 8192) || (pathSize >= 60) ||
                  (delay >= 8)) {
                // A path that ended (or a score cap) moves to state 5. The check needs gridCols to
                // be nonzero, so a walk that was never started goes through stepPath first.
                if ( ( (gridCols == -1) || (bestScore >= 8192)) && (gridCols != 0)) {
                  confirmedExit = false;
                  stateStack2[this.stateIndex] = 5;
                  onStateEvent(stateStack2[this.stateIndex], 0, false);
                  return;
                }
                stepPath();

                // stepPath may have set gridCols to -1; only a live walk advances to the next
                // entry and runs another phase.
                if (gridCols != -1) {

                  ++gridCols;
                  runPhase(1, false);
                  return;
                }
              }

            } else if ( (coinCount >= 9) || (bestScore >= 8192) || (pathSize >= 60) ||
                       (delay >= 8)) {
              confirmedExit = false;
              stateStack2[this.stateIndex] = 5;
              onStateEvent(stateStack2[this.stateIndex], 0, false);
              return;
            }
          }
          return;
        } else if (paramInt2 == 0) {
          confirmedExit = true;
          gameTime = 0;

          // modeCode selects where the two flags come from. Mode 1 takes fullscreenFlag from field
          // 12 and forces losePlaying on, mode 2 forces fullscreenFlag on and takes losePlaying
          // from field 13, and any other mode reads both fields.
          if (modeCode == 1) {
            fullscreenFlag = (colorTable[ (fontPadding[activeIndex] * 14) +
                                          12] != 0);
            losePlaying = true;
          } else if (modeCode == 2) {
            fullscreenFlag = true;
            losePlaying = (colorTable[ (fontPadding[activeIndex] * 14) +
                                       13] != 0);
          }

          else {
            fullscreenFlag = (colorTable[ (fontPadding[activeIndex] * 14) +
                                          12] != 0);
            losePlaying = (colorTable[ (fontPadding[activeIndex] * 14) +
                                       13] != 0);
          }

          delay = 0;
          // Per-turn counters restart. New path entries will be numbered from animTable[0][1] + 1.
          pathSize = animTable[0][1] + 1;
          coinCount = 0;
          accum = 0;
          counter = -1;
          bestScore = 0;

          for (int i = 1; i < 5; ++i) {
            animTable[i][0] = 0;
            animTable[i][1] = 0;
          }
          // The pool is reset before iteration restarts at spriteHead, so activeSprite2 never
          // points at a stale chain.
          Sprite.resetPool();
          activeSprite2 = Sprite.spriteHead;
          return;
        }
        return;

      case 3:
        if (paramInt2 == 1) {
          runPhase(1, false);

          if (paramBoolean) {
            stateStack2[this.stateIndex] = 5;
            onStateEvent(stateStack2[this.stateIndex], 0, false);
            return;
          }
          return;
        } else if (paramInt2 == 0) {
          gameTime = 1;
          delay = 0;
          pathSize = animTable[0][1] + 1;
          // Marks where this state's path entries begin, so the code after the loop can tell
          // whether any were added.
          animTable[1][0] = pathSize;
          Sprite.resetPool();
          activeSprite2 = Sprite.spriteHead;

          if (dirty) {
            // With dirty set, the unit is reset to a fixed start point before path entries are
            // built from its position.
            activeUnit.posX = 671744;
            activeUnit.posY = -1687552;
          }

          for (; activeSprite2 != null;
               activeSprite2 = activeSprite2.next) {
            if (! (activeSprite2.removed)) {
              int i = activeSprite2.type;

              // Only live sprites whose type bit is set in mask slot 0 get a path entry.
              if ( ( (channelVolume[ (activeIndex << 2) + 0] & 1 << i) != 0)) {

                int[] pos;
                // The entry point lies on the line from the unit to the sprite. Scaling the
                // normalized direction by -73728 places it that far from the sprite, back toward
                // the unit.
                normalizeVector(pos = makeVector(activeSprite2.posX -
                    activeUnit.posX,
                    activeSprite2.posY -
                    activeUnit.posY));

                scaleVector(pos, -73728);
                pos[0] = activeSprite2.posX + pos[0];
                pos[1] = activeSprite2.posY + pos[1];

                final int[] i1 = new int[] {
                    16384, 0, 3276, 16384};
                addPathEntry(activeSprite2, pos, null, i1, null);
              }

            }

          }

          // If pathSize never moved past the recorded start, the range is cleared to 0/0 so
          // stepPath treats it as empty; otherwise the end becomes the last index added.
          if (animTable[1][0] == pathSize) {
            animTable[1][0] = 0;
            animTable[1][1] = 0;
          } else {
            animTable[1][1] = pathSize - 1;
          }
          bestScore = 0;

          return;

        }
        return;

      case 5:
        if (paramInt2 == 1) {
          // counter becomes the chosen target; a negative value means no target was found.
          targetIndex = counter;

          if (paramBoolean) {
            // With no target during gameTime 1, state 1 is tried again with modeCode raised by
            // one. State 0 entry sets modeCode to 0, so there are at most three retries (0, 1 and
            // 2) before this branch stops matching.
            if (targetIndex < 0 && modeCode < 3 && gameTime == 1) {
              if (gameMode == 2) {
                computeAttackRange(fadeState);
                dirtyFlag = (fadeState != 9);
              }
              ++modeCode;
              onStateEvent(stateStack2[this.stateIndex], 2,
                           false);
              stateStack2[this.stateIndex] = 1;
              onStateEvent(stateStack2[this.stateIndex], 0, false);
              return;
            }

            if (targetIndex < 0 && gameTime != 1) {
              // The relocation runs only once per match in mode 1, because bossDefeated is set
              // before state 1 is re-entered.
              if ( (gameMode == 1) && (!bossDefeated) && (hasPlayerTurn) &&
                  (dirty) && (gameMode == 1)) {
                bossDefeated = true;
                final int[] arrayOfInt1;

                randomizePoints(arrayOfInt1 = makeVector(0, 0));
                activeUnit.setPos(arrayOfInt1[0], arrayOfInt1[1]);

                computeReachable();
                onStateEvent(stateStack2[this.stateIndex],
                             2, false);
                stateStack2[this.stateIndex] = 1;
                onStateEvent(stateStack2[this.stateIndex], 0, false);
                return;
              }

              // This move into state 3 sends no leave event to the current state.
              dirtyFlag = false;
              stateStack2[this.stateIndex] = 3;
              onStateEvent(stateStack2[this.stateIndex], 0, false);
              return;
            }

            // With no target and retry allowed, the match ends in state -1 with endRequested set;
            // otherwise state 6 follows.
            if (canRetry && targetIndex < 0) {
              endRequested = true;
              onStateEvent(stateStack2[this.stateIndex],
                           2, false);
              stateStack2[this.stateIndex] = -1;
              onStateEvent(stateStack2[this.stateIndex], 0, false);
              return;
            }
            stateStack2[this.stateIndex] = 6;
            onStateEvent(stateStack2[this.stateIndex], 0, false);
            return;
          }
          return;
        }
        return;

      case 6:
        if (paramInt2 == 1) {
          if (paramBoolean) {
            onStateEvent(stateStack2[this.stateIndex],
                         2, false);
            stateStack2[this.stateIndex] = -1;
            onStateEvent(stateStack2[this.stateIndex], 0, false);
            return;
          }
          return;
        } else if (paramInt2 == 0) {
          if (targetIndex < 0) {

            Sprite sprite = Sprite.spriteHead;

            while (true) {
              activeSprite2 = sprite;

              if (activeSprite2 == null) {
                break;
              }
              if (! (activeSprite2.removed)) {
                int i = activeSprite2.type;

                // Mode 2 reads mask slot 1 and other modes read slot 0. The camera turns toward
                // the first live sprite that matches.
                if (gameMode == 2
                    ? (channelVolume[ (activeIndex << 2) + 1] & 1 << i) != 0
                    : (channelVolume[ (activeIndex << 2) + 0] & 1 << i) != 0) {
                  final int[] arrayOfInt2 = makeVector(activeSprite2.posX -
                                                       activeUnit.posX,
                                                       activeSprite2.posY -
                                                       activeUnit.posY);
                  setVectorXY(cameraPos, arrayOfInt2[0], arrayOfInt2[1]);
                  break;
                }
              }
              sprite = activeSprite2.next;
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
  private static void releaseAssets(boolean paramBoolean) {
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
    if (carObjects != null) {
      s = 0;

      while (s < carObjects.length) {
        carObjects[s] = null;
        ++s;
      }
    }
    carObjects = null;
    bannerSprite = null;
    aboutNode = null;
    if (nodePool != null) {
      int i = 0;
      while (i < nodePool.length) {
        nodePool[i] = null;
        ++i;
      }
    }
    nodePool = null;
    // A full release also drops the listed resource ids, cached resources and font images, and
    // detaches the screen's owner before asking for garbage collection.
    if (paramBoolean) {
      release(52);
      release(14);
      release(20);
      release(21);
      release(165);
      loadPending(-1);
      if (resourceCache != null) {
        int i = 0;

        while (i < resourceCache.length) {
          resourceCache[i] = null;
          ++i;
        }
      }

      resourceCache = null;
      if (fontImages != null) {
        int i = 0;

        while (i < fontImages.length) {
          fontImages[i] = null;
          ++i;
        }
      }

      fontImages = null;
      screen.owner = null;
      System.gc();
      return;
    }
  }

  private static void drawLockIcon(Graphics paramGraphics, int paramInt1,
                                   int paramInt2, int paramInt3) {
    // The icon is loaded on first use. Any exception clears it, so the next call tries to load it
    // again.
    try {
      if (lockIcon == null) {
        lockIcon = Image.createImage("/lock.png");
      }

      // The bits match the MIDP Graphics anchors HCENTER, RIGHT, VCENTER and BOTTOM. They move the
      // point to the top-left corner so the image can be drawn with anchor 0.
      if ( ( (paramInt3 & 0x1) != 0)) {
        paramInt1 -= lockIcon.getWidth() >> 1;
      }
      if ( ( (paramInt3 & 0x8) != 0)) {
        paramInt1 -= lockIcon.getWidth();
      }
      if ( ( (paramInt3 & 0x2) != 0)) {
        paramInt2 -= lockIcon.getHeight() >> 1;
      }
      if ( ( (paramInt3 & 0x20) != 0)) {
        paramInt2 -= lockIcon.getHeight();
      }
      if (lockIcon != null) {
        paramGraphics.drawImage(lockIcon, paramInt1, paramInt2, 0);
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
  private static boolean containsValue(int paramInt, int[] paramArrayOfInt) {
    if (paramArrayOfInt == null) {
      return false;
    } else {
      int i = 0;

      while (i < paramArrayOfInt.length) {
        if (paramArrayOfInt[i] == paramInt) {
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
      return (byte) jukebox.Jukebox.getCurrentRecord();
    } else {
      return (paramInt == jukeboxSoundId2) ? (byte) (1 + jukebox.Jukebox.savedIndex) :
          (byte) 0;
    }
  }

  private static void updateJukebox(int paramInt) {
    if (paramInt == buildIndex) {
      jukebox.Jukebox.saveCurrentRecord();
    }
  }

  /**
   * Builds the node for the given id, or reuses it if it already exists, and then reconfigures it.
   * Several ids read a 9-byte record at offset 9 * id: the start int at +0, the length int at +4
   * and the kind byte at +8.
   */
  private static void initComponent(int paramInt) {
    switch (paramInt) {
      case 35:
        loadFonts();

        setCharMetrics( -1, 4, 12, 9);

        break;

      case 58: {
        // 9 * 58 = 522, so length, start and kind come from 526, 522 and 530.
        int length = readInt(buffer, 526);
        int start = readInt(buffer, 522);
        byte kind = buffer[530];

        if (labelView == null) {
          labelView = new ButtonNode(start, length, -1, 0, false, kind);
        }

        labelView.setState(0);
        labelView.setAlign(6, 2);

        if (bottomBar == null) {
          bottomBar = new ButtonNode(start, length, -1, 0, false, kind);
        }

        bottomBar.setState(1);
        bottomBar.setAlign(6, 2);
        break;
      }

      case 41:
        if (cursorSprite2 == null) {
          cursorSprite2 = new ButtonNode();
        }

        cursorSprite2.configure(41, 0, 0, -99, -99, -99, 5, 2, true);
        break;

      case 16:
        loadingNode = new ButtonNode();
        loadingNode.nodeId = 16;
        loadingNode.setAlign( -1, 1);
        loadingNode.enabled = true;
        break;

      case 91:
        if (helpSprite == null) {
          helpSprite = new ButtonNode(89, 98);
        }

        helpSprite.setLocation(64, 80);
        helpSprite.setAlign( -1, 1);
        helpSprite.visible = false;
        break;

      case 43:
        if (alertSprite == null) {
          alertSprite = new ButtonNode();
        }

        alertSprite.configure(43, -18, 44, 0, -99, -99, -99, 2, true);
        alertLines = new String[4];
        // The first three alert lines are fitted to widths 54, 50 and 50; the last text is used
        // unfitted.
        alertLines[0] = fitText(getText(5636136), 54);
        alertLines[1] = fitText(getText(5636137), 50);
        alertLines[2] = fitText(getText(5636138), 50);
        alertLines[3] = getText(5636139);
        break;

      case 55:
        if (headerView == null) {
          headerView = new ButtonNode();
        }

        headerView.visible = false;

        headerView.configure(55, 9, 74, 0, -99, -99, 6, 2, false);
        break;

      case 92:

        helpSprite2 = new ButtonNode();

        helpSprite2.configure(92, 0, 0, -99, -99, -99, 7, 2, false);
        break;

      case 87:

        loadTables2();

        break;

      case 67: {
        int i = 9 * paramInt;
        int length = readInt(buffer, i + 4);
        int start = readInt(buffer, i + 0);
        byte kind = buffer[i + 8];

        // Only id 67 reaches here, so j is always 0, which matches the one-slot bonusSprites
        // array.
        int j = paramInt - 67;

        if (bonusSprites[j] == null) {
          bonusSprites[j] = new ButtonNode(start, length, -1, 0, false, kind);
        }

        bonusSprites[j].configure(paramInt, 64, 80, 0, 0, -99, -99, 2,
                                  false);
        break;
      }

      case 59: {
        int length = readInt(buffer, 535);
        int start = readInt(buffer, 531);
        byte kind = buffer[539];

        if (exitItem == null) {
          exitItem = new ButtonNode(start, length, -1, 0, false, kind);
        }

        exitItem.configure(59, 81, 51, 0, -99, -99, -99, 2, exitItem.enabled);
        break;
      }

      case 24:

        if (focusNode == null) {
          focusNode = new Sprite(512, new ButtonNode());
        }

        focusNode.type = 24;
        focusNode.node.configure(24, 0, 0, -99, 0, 0, 3, 1, false);
        break;

      case 85:

        stopPlayer();
        loadSoundSet(true);
        break;

      case 77:

        creditsNode = new ButtonNode();
        creditsNode.nodeId = 77;
        creditsNode.setAlign(2, 1);
        creditsNode.enabled = false;
        break;

      case 83:

        exitButton = new ButtonNode();

        exitButton.configure(83, 0, 0, -99, -99, -99, 0, 0, false);
        exitButton.visible = true;
        break;

      case 60:

        if (aboutNode == null) {
          aboutNode = new ButtonNode();
        }

        aboutNode.configure(paramInt, 0, 0, 0, 0, 0, 4, 2, true);
        break;

      case 86:

        // Resource 104 is held only while the tile table loads, and pending loads are flushed
        // after both acquire and release.
        acquire(104);
        loadPending( -1);
        loadTileTable();
        release(104);
        loadPending( -1);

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
        cursorSprites[0].setLocation(offsetX - 46 + 2, logoPos + 123);
        cursorSprites[1].setLocation(offsetX + 114, logoPos + 122);
        break;

      case 63: {
        int length = readInt(buffer, 571);
        int start = readInt(buffer, 567);
        byte kind = buffer[575];

        if (bannerSprite == null) {
          bannerSprite = new ButtonNode(start, length, -1, 0, false, kind);
        }

        bannerSprite.animFrame = 0;
        bannerSprite.setState(0);
        bannerSprite.setLocation(49, 105);
        bannerSprite.setAlign(-1, 2);
        bannerSprite.visible = false;

        break;
      }

      case 64: {
        int length = readInt(buffer, 580);
        int start = readInt(buffer, 576);
        byte kind = buffer[584];

        if (bannerBack == null) {
          bannerBack = new ButtonNode(start, length, -1, 0, false, kind);
        }

        bannerBack.animFrame = 0;
        bannerBack.setState(0);
        bannerBack.setLocation(64, 55);
        bannerBack.setAlign(-1, 2);
        bannerBack.visible = false;

        break;
      }

      case 66: {
        int length = readInt(buffer, 598);
        int start = readInt(buffer, 594);
        byte kind = buffer[602];

        if (activeSprite3 == null) {
          activeSprite3 = new Sprite(512, new ButtonNode(start, length, -1, 0,
                                                         false, kind));
        }

        activeSprite3.type = 66;
        activeSprite3.node.setAlign(-1, 1);
        activeSprite3.node.nodeId = 66;
        activeSprite3.node.setLocation(41, 103);

        break;
      }

      case 76:

        if (backButton2 == null) {
          backButton2 = new ButtonNode(88, 97);
        }

        backButton2.setLocation(64, 80);
        backButton2.setAlign(-1, 1);
        backButton2.visible = false;
        break;

      case 73:

        if (backButton == null) {
          backButton = new ButtonNode(93, 102);
        }

        backButton.setLocation(64, 97);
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
        initMenuItem(paramInt - 46);
        break;

      case 88:
        loadTables();
        break;

    }
  }

  private static void initMenuItem(int paramInt) {
    // Slot 0 reads the record at 9 * 46 = 414, the same layout as the records in initComponent.
    int i = 9 * (46 + paramInt);

    int length = readInt(buffer, i + 4);
    int start = readInt(buffer, i + 0);
    byte kind = buffer[i + 8];

    if (iconItems[paramInt] == null) {
      iconItems[paramInt] = new ButtonNode(start, length, -1, 0, false, kind);
    }

    iconItems[paramInt].configure(46, 0, 0, -99, -99, -99, 1, 1, true);

    // Each item is configured with node id 46 whatever its slot, and setLabel receives the slot
    // index.
    setLabel(paramInt);
  }

  private static void drawButtonIcons(Graphics paramGraphics) {
    // Clips to a 22-pixel square at (gap, 69) before both boxes are drawn. The second box is
    // placed 22 pixels left of gravity, that is at x -54 with gravity at -32.
    paramGraphics.setClip(gap, 69, 22, 22);
    ButtonNode.drawBox(paramGraphics, 3, gap, 69, 22);
    ButtonNode.drawBox(paramGraphics, 0, gravity - 22, 69, 22);
  }

  private static void writeIntLE(ByteArrayOutputStream paramByteArrayOutputStream, int paramInt) {
    // Writes the low byte first; 0x01020304 becomes 04 03 02 01. The masks keep each byte to 0-255
    // even for negative values.
    paramByteArrayOutputStream.write(paramInt & 0xFF);
    paramByteArrayOutputStream.write(paramInt >> 8 & 0xFF);
    paramByteArrayOutputStream.write(paramInt >> 16 & 0xFF);
    paramByteArrayOutputStream.write(paramInt >> 24 & 0xFF);
  }

  // Serializes the column states and banner text of the given slot.
  private void writeRecord(int paramInt) {
    ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();

    // Record layout: eight little-endian ints from columnStates, then a length byte and one byte
    // per banner character.
    for(int j = 0; j < 8; j++) {
      writeIntLE(localByteArrayOutputStream, columnStates[paramInt][j]);
    }

    for(int j = 0; j < 1; j++) {
      byte i;

      char[] arrayOfChar = new char[i = (byte) bannerBuffers[paramInt][0].length()];

      bannerBuffers[paramInt][0].getChars(0, i, arrayOfChar, 0);

      localByteArrayOutputStream.write(i);
      for(int k = 0; k < i; k++) {
        // ByteArrayOutputStream.write keeps only the low 8 bits of each char.
        localByteArrayOutputStream.write(arrayOfChar[k]);
      }
    }

    localByteArrayOutputStream.toByteArray();
  }

  private static void clearText(int i, int j) {
    // Empties the buffer in place, so existing references to it stay valid.
    bannerBuffers[i][j].delete(0, bannerBuffers[i][j].length());
  }

}
