/*
 * Builds a level's objects from packed byte records and then judges each turn from a shared bit
 * set of events, all through static state. loadObject is called once per record with a rising
 * index, keeping its place in frameCounter2, and returns -1 after the last record. Its table
 * sprites go into carObjects, fixedTiles, the sprite pools and a linked list headed by
 * firstObject. resetObjects reads the same layout to put listed objects back in place.
 * checkOutOfBounds, checkBonusFoul and endGame set bits in flags, and updateTurn reads them to
 * pick messages, resets, player switches and bonus points.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable {

  private static Object[] resourceCache;
  private static byte[] packData;
  private static int[] dataTable;
  private static DataInputStream dataStream = null;
  private static Player musicPlayer;
  private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];
  static int currentScreen = -1;
  public static byte[] data;
  static StringBuffer textBuffer;
  private static byte state;
  private static byte phase;
  private static byte menuSelect;
  private static byte menuBack;
  static int viewX;
  static int viewY;
  static int viewWidth;
  static int viewHeight;
  static Sprite firstObject = null;
  static ButtonNode cameraNode;
  static Sprite playerSprite;
  static Sprite activeSprite = null;
  /**
   * Read cursor into the current slot's bytes; 0 means the next read starts at the count byte, and
   * every finished or restarted load sets it back to 0.
   */
  static int frameCounter2 = 0;
  static int hitCount2;
  /**
   * Next unread extra byte; it starts right after the seven columns and only moves forward as
   * records are read.
   */
  static int dataPos;
  /**
   * End point of the previous edge record, or null when the next type-26 record starts a new
   * chain.
   */
  static int[] counts = null;
  /**
   * Counts edges so that every fourth one goes to the upper part of Sprite.spritePool.
   */
  static int counterA;
  static int keyState2;
  static int frameCount2;
  /**
   * Next free index in Sprite.extraPool, raised once for each point sprite made.
   */
  static int livesLeft;
  /**
   * Bit set of turn events, filled by the checks and read in one pass by updateTurn.
   */
  static int flags;
  /**
   * One bit per carObjects entry, set once that object has left the table, so it is not checked
   * again.
   */
  static int finishedMask;
  static boolean isReady;
  /**
   * Four words per player at player*4; word 0 holds one bit per object type the player still has
   * to clear, and word 1 is rewritten when the player clears or speedLevel changes.
   */
  static int[] playerMasks = new int[8];
  /**
   * Fouls in a row per player; any turn without bit 0x4000 sets it back to 0.
   */
  static int[] failCounts = new int[2];
  static int passedMask;
  static boolean effectActive;
  static boolean effectPending;
  static int shiftX;
  static int shiftY;
  int[] instanceBuffer = new int[8];
  static int[][] animTable = new int[5][2];
  static int frameTicks;
  static int overlayTicks;
  static boolean[] playerCleared = new boolean[2];
  static int restartDelay;
  static boolean canControl;
  static boolean roundOver;
  static int savedScore;
  static int savedLevel;
  static int[][][] bitmapIndex;
  static byte[] buffer;
  static byte stageId;
  static int turnMode;
  static int gameMode;
  static int statRow;
  static byte stepDelay;
  static boolean holdInput;
  static boolean bonusReady;
  static boolean resetDone;
  static byte speedLevel;
  static byte outcome;
  static boolean turnFinished;
  static boolean ballLost;
  static Sprite activeUnit;
  static Sprite lastTile;
  static ButtonNode[] barViews;
  static ButtonNode[] cursorSprites;
  static int primaryMessage;
  static int secondaryMessage;
  static int menuIndex;
  static int[] pendingMoves = new int[2];
  static int currentPlayer;
  static boolean isStable;
  static boolean allowMove;
  static boolean turnStarted;
  static boolean keepTurn;
  static boolean turnPending;
  static boolean shotFinished;
  static int targetScore;
  /**
   * Row 0 counts bonus events and row 1 adds their points, with one column for each of the four
   * bonus kinds in updateTurn.
   */
  static int[][] colorBuckets = new int[2][4];
  static boolean isLocked;
  static boolean isBusy;
  static int streak;
  static int pocketedCount;
  static int shotCount;
  static Sprite[] fixedTiles = new Sprite[6];
  static Sprite[] carObjects = new Sprite[16];
  static int bonusMessageIndex;
  static int bonusMessageTimer;
  static boolean bonusShown;
  static boolean bonusVisible;
  static String[] labelTexts = new String[5];
  static boolean turnSwitch = true;
  static boolean gearChanged;
  static int[][] columnStates = new int[3][8];

  /**
   * Reads the byte at the cursor, which is the count byte when the cursor is 0, then sets the
   * cursor back to 0 so loadObject starts at the header.
   */
  private static int readRecordCount(int slot) {
    byte[] bytes = getBytes2(slot);
    int count = bytes[frameCounter2++] & 255;
    frameCounter2 = 0;
    return count;
  }

  // Records are stored column-wise: seven byte columns of hitCount2 entries each, followed by the extra bytes.
  private static int loadObject(int slot, int index) {
    byte[] bytes = getBytes2(slot);
    byte[] extra = null;

    // The first call reads the header; e.g. with a count of 3 the columns take bytes 1 to 21, so
    // the extra bytes start at 1 + 3*7 = 22.
    if (frameCounter2 == 0) {
      hitCount2 = bytes[frameCounter2] & 255;
      frameCounter2++;
      dataPos = frameCounter2 + hitCount2 * 7;
    }
    if (index < hitCount2) {
      // Record i's entry in column n is at 1 + i + n*count; column 0 holds the extra length, and
      // only the low four bits of column 1 are used as the image id.
      int imageId = bytes[frameCounter2 + hitCount2 * 1] & 15;
      byte type = bytes[frameCounter2 + hitCount2 * 2];
      // X and y are unsigned 16-bit little-endian values; e.g. bytes 0x10 and 0x02 give 0x0210 =
      // 528.
      int posX = (bytes[frameCounter2 + hitCount2 * 3] & 255) | ((bytes[frameCounter2 + hitCount2 * 4] & 255) << 8);
      int posY = (bytes[frameCounter2 + hitCount2 * 5] & 255) | ((bytes[frameCounter2 + hitCount2 * 6] & 255) << 8);
      int length = bytes[frameCounter2 + hitCount2 * 0] & 255;

      // Extra bytes are taken in order from dataPos, so each record's extras must follow those of
      // the records before it.
      if (length > 0) {
        extra = new byte[length];
        for (int i = 0; i < length; i++) {
          extra[i] = bytes[dataPos++];
        }
      }

      frameCounter2++;
      cameraNode = null;
      // Every type except 25 and 26 gets a display node; width, height and layer come from a
      // 9-byte entry at type*9 in buffer: two ints read at offsets 0 and 4 through readInt, and a
      // byte at offset 8.
      if (!(type == 25 || type == 26)) {
        int offset = type * 9;
        int height = readInt(buffer, offset + 4);
        int width = readInt(buffer, offset + 0);
        byte layer = buffer[offset + 8];
        cameraNode = new ButtonNode(width, height, -1, 0, false, layer);
        cameraNode.configure(type, posX, posY, -99, imageId, -99, 1, 0, true);
      }
      playerSprite = null;
      // Types 0 to 15 are stored in carObjects by type, so a later record of the same type
      // replaces the earlier one; coordinates are scaled by 16384 (shift by 14) with y negated.
      if (type >= 0 && type <= 15) {
        playerSprite = new Sprite(1, null);
        playerSprite.setPosition(posX << 14, (-posY) << 14);
        setVectorXY(playerSprite.position, posX << 14, (-posY) << 14);
        carObjects[type] = playerSprite;
      } else if (type == 25) {
        byte offsetX = extra[0];
        byte offsetY = extra[1];
        byte slotIndex = extra[2];
        playerSprite = new Sprite(2, null);
        playerSprite.setPosition(posX << 14, (-posY) << 14);
        setVectorXY(playerSprite.position, (posX + offsetX) << 14, (-(posY + offsetY)) << 14);
        fixedTiles[slotIndex] = playerSprite;
        index++;
        if (index >= hitCount2) {
          index = -1;
          frameCounter2 = 0;
        }
        return index;
      } else if (type == 26) {
        // Each type-26 record closes an edge segment that starts at the previous one.
        if (counts != null) {
          playerSprite = new Sprite(8, null);
          setVector(playerSprite.position, counts);
          setVectorXY(playerSprite.offsets, posX << 14, (-posY) << 14);
          if ((counterA++) % 4 == 0) {
            Sprite.spritePool[18 + (keyState2++)] = playerSprite;
          } else {
            Sprite.spritePool[frameCount2++] = playerSprite;
          }
          // The direction is the normalized edge vector turned by 90 degrees, giving a unit vector
          // at a right angle to the edge.
          setVector(playerSprite.tempPoints, playerSprite.offsets);
          subtractVector(playerSprite.tempPoints, counts);
          normalizeVector(playerSprite.tempPoints);
          setVector(playerSprite.direction, playerSprite.tempPoints);
          rotateVector90(playerSprite.direction);
        }
        // Bit 1 of the first extra byte being clear also makes a kind-16 point sprite at this
        // position.
        if ((extra[0] & 2) == 0) {
          playerSprite = new Sprite(16, null);
          playerSprite.setPosition(posX << 14, (-posY) << 14);
          Sprite.extraPool[livesLeft++] = playerSprite;
        }
        // Bit 0 of the first extra byte ends the chain, so the next type-26 record starts without
        // an edge.
        counts = (extra[0] & 1) != 0 ? null : makeVector(posX << 14, (-posY) << 14);
        playerSprite.type = type;
        index++;
        if (index >= hitCount2) {
          index = -1;
          frameCounter2 = 0;
        }
        return index;
      }
      playerSprite.node = cameraNode;
      playerSprite.type = type;
      // activeSprite is the list tail; when it is null the new sprite also becomes the head,
      // firstObject.
      if (activeSprite == null) {
        firstObject = playerSprite;
        activeSprite = firstObject;
        playerSprite.nextSprite = null;
      } else {
        activeSprite.nextSprite = playerSprite;
        playerSprite.nextSprite = null;
        activeSprite = playerSprite;
      }
      // Type 0 is kept as activeUnit, which isMovableObject leaves out; type 8 is kept as
      // lastTile.
      switch (type) {
        case 0:
          activeUnit = playerSprite;
          break;
        case 8:
          lastTile = playerSprite;
          break;
        default:
          break;
      }
    }
    // Returning -1 at the end also sets the cursor back to 0, so loading another slot starts at
    // its header.
    index++;
    if (index >= hitCount2) {
      index = -1;
      frameCounter2 = 0;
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
      sprite.node.reset();
      sprite = sprite.nextSprite;
    }
    int pos = 0;
    loadResource(slot);
    unloadResource(-1);
    byte[] bytes = getBytes2(slot);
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
        object = object.nextSprite;
      }
      object.hidden = false;
      object.target = null;
      object.state = 3;
      if (type != 25 && type != 26) {
        object.node.frame = frame;
        object.node.x = posX;
        object.node.y = posY;
        object.node.animation = 0;
        object.node.tick = 0;
        object.node.nextFrame = -1;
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
      Sprite car;
      // Coordinates are scaled by 16384 with a margin of 36864; e.g. x = 100000 gives 100000 +
      // 36864 = 136864 < 163840, so the object counts as out. Objects already in finishedMask or
      // with a target are skipped.
      if ((finishedMask >> i & 1) == 0 && carObjects[i].target == null && ((car = carObjects[i]).x + 36864 < 163840 || car.x - 36864 > 1196032
          || -car.y + 36864 < 147456 || -car.y - 36864 > 2179072)) {
        boolean lost;
        if (i == 0) {
          turnFinished = true;
          canControl = false;
          if ((flags & 0x1000) != 0) {
            lost = false;
          } else {
            finishedMask |= 1 << i;
            ballLost = true;
            lost = true;
          }
        } else {
          finishedMask |= 1 << i;
          ballLost = true;
          lost = true;
        }
        result = lost;
      }
    }
    return result;
  }

  private static void updateTurn() {
    int player = currentPlayer;
    stepDelay--;
    // Leaving the table sets 0x4202, which is bits 0x4000, 0x200 and 0x2: a foul, the primary
    // message and a streak reset.
    if ((flags & 1) == 0 && allowMove && checkOutOfBounds()) {
      flags |= 0x4202;
      primaryMessage = 5374000;
    }
    if ((flags & 0x4000) != 0 && gameMode == 2) {
      turnFinished = true;
      canControl = false;
      // The third foul in a row for this player sets 0x608 together with both message bits, which
      // gives outcome 1 below.
      if (++failCounts[player] == 3) {
        primaryMessage = 5374001;
        secondaryMessage = 5374007;
        flags |= 0x608;
        flags |= 0x200;
        flags |= 0x400;
      } else if ((flags & 0x40) == 0) {
        primaryMessage = 5374000;
        flags |= 0x200;
      }
    } else {
      failCounts[player] = 0;
    }
    if ((flags & 0x10000) != 0) {
      bonusReady = false;
    }
    // Later checks overwrite outcome, so bit 0x20 (outcome 3) wins over 0x10 and 8. In turnMode 1,
    // turnSwitch is set again only while columnStates[statRow][3] is below targetScore.
    if ((flags & 8) != 0) {
      outcome = 1;
      if (turnMode == 1) {
        turnSwitch = false;
      }
      if (turnMode == 1 && columnStates[statRow][3] < targetScore && currentPlayer != 0) {
        turnSwitch = true;
      }
    }
    if ((flags & 0x10) != 0) {
      outcome = 2;
      if (turnMode == 1) {
        turnSwitch = false;
      }
      if (turnMode == 1 && columnStates[statRow][3] < targetScore && currentPlayer == 0) {
        turnSwitch = true;
      }
    }
    if ((flags & 0x20) != 0) {
      outcome = 3;
    }
    // Restores the start layout while keeping activeUnit where it was: its x and y are saved, slot
    // 124 (modes 0 and 1) or 125 (mode 2) is reloaded, and then the saved position is put back.
    if ((flags & 1) != 0 || !isStable && (flags & 0x10000) != 0) {
      isStable = false;
      if (gameMode == 1) {
        holdInput = true;
      }
      turnFinished = true;
      canControl = false;
      resetDone = true;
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
      activeUnit.node.reset();
    }
    if ((flags & 0x40) != 0 || (flags & 0x4000) != 0) {
      if (gameMode == 1) {
        holdInput = true;
      }
      turnFinished = true;
      canControl = false;
      if ((flags & 0x1000) != 0) {
        roundOver = true;
      }
      // The round ends on bit 0x1000, or on 0x40 when 0x10000 is not set.
      if ((flags & 0x40) != 0 && (flags & 0x10000) == 0) {
        roundOver = true;
      }
    }
    if ((flags & 0x80) != 0) {
      int from;
      int to;
      // Bit 0x100 reverses the switch, so it goes from the other player back to the current one.
      if ((flags & 0x100) != 0) {
        from = 1 - currentPlayer;
        to = currentPlayer;
      } else {
        from = currentPlayer;
        to = 1 - currentPlayer;
      }
      switchPlayer(from, to);
    }
    // A player counts as cleared when no live kind-1 object's type bit is set in their word 0;
    // e.g. for player 1, words 4 and 5 both become 256.
    if (allowMove && isStable && (gameMode == 0 || gameMode == 1)) {
      boolean ownCleared = true;
      boolean otherCleared = true;
      Sprite sprite = firstObject;
      while (sprite != null) {
        if (sprite.kind == 1 && !sprite.removed) {
          if ((playerMasks[(currentPlayer << 2) + 0] & 1 << sprite.type) != 0) {
            ownCleared = false;
          }
          if ((playerMasks[((1 - currentPlayer) << 2) + 0] & 1 << sprite.type) != 0) {
            otherCleared = false;
          }
        }
        sprite = sprite.nextSprite;
      }
      if (ownCleared && (flags & 8) == 0 && (flags & 0x10) == 0) {
        playerCleared[currentPlayer] = true;
        playerMasks[(currentPlayer << 2) + 1] = 256;
        playerMasks[(currentPlayer << 2) + 0] = 256;
        cursorSprites[currentPlayer].animation = 8;
      }
      if (otherCleared && (flags & 0x10) == 0 && (flags & 8) == 0) {
        playerCleared[1 - currentPlayer] = true;
        playerMasks[((1 - currentPlayer) << 2) + 1] = 256;
        playerMasks[((1 - currentPlayer) << 2) + 0] = 256;
        cursorSprites[1 - currentPlayer].animation = 8;
      }
    }
    if ((flags & 2) != 0) {
      streak = 0;
      // stepDelay was lowered at entry, so the bar is redrawn only when it reaches 0. It is then
      // set to 2 in mode 1 when moves are allowed and 0x40000 is set, and to 1 otherwise.
      if (stepDelay <= 0) {
        barViews[currentPlayer].reset();
        updateBar();
        barViews[currentPlayer].refresh();
        stepDelay = gameMode == 1 && allowMove && (flags & 0x40000) != 0 ? (byte) 2 : (byte) 1;
      }
    } else {
      streak++;
      if (stepDelay <= 0) {
        stepDelay = 1;
      }
    }
    // Bit 0x800 blocks moves on the next turn, and checkOutOfBounds is only called while moves are
    // allowed.
    allowMove = (flags & 0x800) == 0;
    if ((flags & 0x20000) != 0 && gameMode == 2) {
      gearChanged = true;
      byte previous = speedLevel;
      speedLevel = computeSpeedLevel();
      cursorSprites[currentPlayer].animation = (short) speedLevel;
      cursorSprites[1 - currentPlayer].animation = (short) speedLevel;
      if (isStable) {
        if (previous != speedLevel || speedLevel == 1) {
          cursorSprites[0].visible = false;
          cursorSprites[currentPlayer].refresh();
          cursorSprites[1 - currentPlayer].refresh();
          cursorSprites[currentPlayer].dirty = true;
          cursorSprites[1 - currentPlayer].dirty = true;
          // Both players' word 1 becomes 1 << speedLevel; e.g. level 3 gives 8.
          playerMasks[(currentPlayer << 2) + 1] = 1 << speedLevel;
          playerMasks[((1 - currentPlayer) << 2) + 1] = 1 << speedLevel;
        }
      } else if (previous != speedLevel || speedLevel == 1) {
        playerMasks[(currentPlayer << 2) + 1] = 1 << speedLevel;
        playerMasks[((1 - currentPlayer) << 2) + 1] = 1 << speedLevel;
      }
    }
    if (pendingMoves[player] == -1 && (gameMode == 2 || (flags & 0x2000) != 0) && (flags & 2) == 0 && pocketedCount > 0 && isStable && (flags & 0x10) == 0
        && stageId != 3 && stageId != 56 && stageId != 5) {
      int bonus = 0;
      bonusMessageIndex = -1;
      int line = 0;
      // E.g. 3 objects and a streak of 2 add 2 and 1000 in column 3 and 2 and 200 in column 2, for
      // a bonus of 2 + 1 = 3 and two labels in order.
      if (pocketedCount > 1) {
        colorBuckets[0][3] += pocketedCount - 1;
        colorBuckets[1][3] += (pocketedCount - 1) * 500;
        bonus = 0 + (pocketedCount - 1);
        labelTexts[line++] = new StringBuffer().append(getText(5636129)).append(" X").append(pocketedCount).toString();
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
        labelTexts[line++] = new StringBuffer().append(getText(5636128)).append(" x").append(streak).toString();
        bonusVisible = true;
      }
      if (isLocked) {
        colorBuckets[0][0]++;
        colorBuckets[1][0] += 100;
        bonus++;
        labelTexts[line++] = new StringBuffer().append(getText(5636126)).append(" !").toString();
        bonusVisible = true;
      }
      if (isBusy) {
        colorBuckets[0][1]++;
        colorBuckets[1][1] += 200;
        bonus += 2;
        labelTexts[line] = new StringBuffer().append(getText(5636127)).append(" !").toString();
        bonusVisible = true;
      }
      // Any nonzero bonus selects message 0 and starts its display again from timer 0.
      switch (bonus) {
        case 0:
          break;
        default:
          bonusMessageIndex = 0;
          break;
      }
      if (bonusMessageIndex != -1) {
        bonusVisible = true;
        bonusMessageTimer = 0;
        bonusShown = false;
      }
    }
    updateStats();
    // The table settles unless 0x8000 or bit 0 is set, or it is still unsettled while 0x40000 is
    // set; going from unsettled to settled marks turnStarted in mode 2 or shotFinished in mode 1.
    if ((flags & 0x8000) == 0 && (flags & 1) == 0 && (isStable || (flags & 0x40000) == 0)) {
      if (!isStable && allowMove && gameMode == 2) {
        turnStarted = true;
      }
      if (!isStable && allowMove && gameMode == 1) {
        shotFinished = true;
      }
      isStable = true;
      if (gameMode == 0 || gameMode == 2) {
        holdInput = false;
      }
      if (turnPending && gameMode == 2) {
        turnPending = false;
        turnStarted = false;
        keepTurn = (flags & 0x40) == 0;
      }
    } else {
      if (gameMode != 2) {
        isStable = false;
      } else {
        isStable = true;
        holdInput = false;
      }
      if (gameMode == 1) {
        holdInput = true;
      }
      turnFinished = true;
      canControl = false;
    }
    // When both message bits are set, the primary message is shown before the secondary.
    if ((flags & 0x200) != 0) {
      showMessage(primaryMessage, 0);
    }
    if ((flags & 0x400) != 0) {
      showMessage(secondaryMessage, 0);
    }
  }

  /**
   * True only for menu indexes 1 to 5, inclusive.
   */
  private static boolean isSubMenu() {
    if (menuIndex >= 1 && menuIndex <= 5) {
      return true;
    }
    return false;
  }

  private static int countFinished() {
    int count = 0;
    // Outside mode 1 it counts the set bits 0 to 16 of passedMask, which is 17 bits. In mode 1 it
    // counts carObjects entries 0 to 15 whose y is at most that of fixedTiles[2].
    for (int i = 0; i <= 16; i++) {
      if ((passedMask >> i & 1) != 0 && gameMode != 1 || i < 16 && gameMode == 1 && carObjects[i].y <= fixedTiles[2].y) {
        count++;
      }
    }
    return count;
  }

  private void endGame() {
    // Bit 0 makes the next updateTurn restore the start layout and end the turn.
    flags |= 1;
    flags |= 0x200;
    primaryMessage = 5373999;
    if (gameMode != 1) {
      flags |= 0x400;
      secondaryMessage = 5374006;
      flags |= 2;
    }
    finishRound(-1);
  }

  private static void checkBonusFoul() {
    if (gameMode == 1 && bonusReady) {
      if (stepDelay == 2) {
        stepDelay--;
      }
      // 0x50242 is bits 0x40000, 0x10000, 0x200, 0x40 and 0x2: the next updateTurn clears
      // bonusReady, ends the turn, resets the streak and shows the primary message.
      flags |= 0x50242;
      primaryMessage = 5374000;
    }
  }
}
