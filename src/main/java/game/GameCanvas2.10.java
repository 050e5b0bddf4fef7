/*
 * Drives the menus, dialogs, text screens and level loading of a small racing game on a 128 by 160
 * pixel canvas. Nearly all state is held in static fields that every method here reads and writes,
 * so the order of calls matters. Screen-setup methods such as initScrollText, initOptionMenu and
 * initPlayerSelect fill the shared label arrays, and per-frame methods such as scrollTextStep,
 * handleOptionInput, slideSelection and loadLevelStep then update those same labels and counters.
 * Key input reaches these methods only through keyState and lastKeys, and leaveState depends on
 * the state stack held by the instance.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Most fields are static, so the instance methods and the static ones all act on the same shared
 * game state.
 */
public final class GameCanvas2 extends Canvas implements Runnable {
    private static Object[] resourceCache;
    private static byte[] dataBuffer;
    private static DataInputStream dataStream = null;
    private static Player musicPlayer;
    private static ByteArrayInputStream[] soundStreams = new ByteArrayInputStream[15];
    static StringBuffer textBuffer;
    private static byte flagByte;
    /**
     * Holds the previous frame's keys; keyState & ~lastKeys keeps only keys newly pressed this
     * frame, which is how handleOptionInput reacts once per press.
     */
    static int lastKeys;
    /**
     * Bitmask of keys held this frame; scrollTextStep reads it directly, so holding a key keeps
     * the text scrolling faster.
     */
    static int keyState;
    static int tickCount;
    static int counter = 0;
    static int[] valueTable;
    static Sprite playerCar;
    static int[] pathData = null;
    static int levelSetting;
    static int score;
    static boolean saveLoaded;
    static int worldWidth;
    int posX;
    static int posZ;
    static boolean finished;
    static int countdown;
    static int gearIndex;
    public static String MIDLET_FULLVERSION_URL_KEY = "MIDLET-FULLVERSION-URL";
    static boolean soundEnabled;
    static byte menuMode;
    static byte slideFrames;
    static int carIndex;
    static boolean introShown;
    static boolean countingDown;
    static boolean pendingStart;
    static boolean customSpeed;
    static int trackId;
    static int lapTotal;
    /**
     * Indexed as [layer][level][item] by loadLevelStep, where layer 4 holds sound clip ids.
     */
    static int[][][] levelObjects;
    static boolean[] levelLoaded;
    static int currentLevel;
    static int loadTotal;
    static int loadProgress;
    static int loadLayer;
    static int loadOffset;
    static int loadItem;
    /**
     * Stage of the loading state machine in loadLevelStep; each call moves through at most one
     * stage.
     */
    static int loadStep;
    static byte[] carStats;
    static byte clipMode;
    static int gameType;
    static int raceState;
    static int hintVariant;
    static int dialogId;
    static int profileIndex;
    static boolean introDone;
    static boolean autoStart;
    static boolean isGameOver;
    static int speedLevel;
    static int fadeAlpha;
    /**
     * animateFade uses this as its direction: true while fadeAlpha is rising toward 16384 and
     * false while it falls toward 0.
     */
    static boolean cameraFollows = true;
    static int zoom = 131072;
    static Sprite focusNode;
    static Sprite ghostCar;
    static ButtonNode[] labelPool = new ButtonNode[50];
    static ButtonNode[] itemIcons;
    static ButtonNode[] carSprites = new ButtonNode[9];
    static ButtonNode versusSprite;
    static ButtonNode popupSprite;
    static ButtonNode[] nameLabels;
    /**
     * Two choice slots that start at -1.
     */
    static int lastChoice = -1;
    static int pendingChoice = -1;
    static ButtonNode[] coinSprites = new ButtonNode[3];
    static ButtonNode loadingSprite;
    static ButtonNode[] textLabels = new ButtonNode[13];
    static int menuLeft;
    static int menuTop;
    static int optionCount;
    static int cursor;
    static ButtonNode cursorSprite2;
    static ButtonNode cursorSprite;
    static ButtonNode panelSprite;
    static int[] panelBounds = new int[4];
    static int bestLap;
    static int lastLap;
    static int lapStart;
    static int raceTicks;
    static int finishTicks;
    static int racePosition;
    static int racerCount;
    static int bonusPoints;
    static int targetColor;
    static int currentColor;
    static int pulseColorA;
    static int pulseColorB;
    static int raceFrame;
    static int phaseKind;
    static int playerLevel;
    /**
     * Bitmask of unlocked cars; starting at 1 means only car index 0 is unlocked.
     */
    static int unlockedCars = 1;
    /**
     * A value of -1 in slot 1 makes initPlayerSelect set up a one-player screen instead of versus.
     */
    static int[] playerSlots = new int[2];
    static String[] playerNames = new String[2];
    static int activePlayer;
    static boolean isReplay;
    static int[] selectedCars = new int[2];
    static int elapsedTime;
    static Sprite leadCar;
    static Sprite[] carObjects = new Sprite[16];
    static int raceSpeed;
    static ButtonNode alertSprite;
    static ButtonNode dialogBox;
    static boolean isPlaying;
    static boolean isWaiting;
    static boolean raceActive;
    static int versusMode;
    /**
     * Evaluated during class initialisation, when activePlayer still holds its default 0, so the
     * selector starts at 46.
     */
    static int selectorX = 46 - GameCanvas2.activePlayer * 46;
    static int selectorOffset;
    static ButtonNode[] eventSprites = new ButtonNode[1];
    static ButtonNode eventSprite;
    static int eventIndex;
    static int eventFrame;
    static int eventTimer;
    static boolean eventFlipped;
    static String[] messageLines = new String[5];
    static ButtonNode hintSprite;
    static ButtonNode bonusSprite;
    static int titleLeft;
    static int titleRight;
    static int raceLength;
    static String[] scrollLines;
    static String scrollText;
    static String scrollTitle;
    static int scrollLineCount;
    static int nextScrollLine;
    static int visibleScrollLines;
    /**
     * One flag per player, cleared by showItemHint once the hint has been shown.
     */
    static boolean[] hintPending = new boolean[2];
    static int[] keyMasks = new int[8];
    static int[][] profiles = new int[3][8];
    /**
     * leaveState reads stateStack[stateDepth - 1], so stateDepth must be at least 1 when it is
     * called.
     */
    int[] stateStack = new int[8];
    int stateDepth;
    static int slideOffset;
    static Graphics canvasGraphics;
    static int frameTime;

    /** Splits the scroll text at '|' or 0x7f into lines and places the first visible ones. */
    private static void initScrollText() {
        // The split lines are cached after the first call, so later calls only rebuild and place
        // the visible labels.
        if (scrollLines == null) {
            String s;
            scrollLineCount = countLines(s = wrapText(scrollText, 96));
            scrollLines = new String[scrollLineCount];
            int start = 0;
            int lineIndex = 0;
            for (int line = 0; line < scrollLineCount; line++) {
                // Both '|' and 0x7f end a line, and the nearer one wins.
                int barIndex = s.indexOf(124, start);
                int breakIndex = s.indexOf(127, start);
                int end;
                // With both separators present, min picks the nearer one; with one missing, max
                // picks the one found; with neither, the line runs to the end. For "AB|C" the
                // first line is "AB" and the next search starts at 3, giving "C".
                if ((end = barIndex != -1 && breakIndex != -1 ? Math.min(barIndex, breakIndex) : Math.max(barIndex, breakIndex))
                        == -1) {
                    end = s.length();
                }
                scrollLines[line] = s.substring(start, end);
                start = end + 1;
            }
        }
        // At most nine labels exist at once; scrollTextStep recycles them for the remaining lines.
        visibleScrollLines = Math.min(scrollLineCount, 9);
        nextScrollLine = 0;
        int y = 116;
        for (int line = 0; line < visibleScrollLines; line++) {
            // When this loop ends, nextScrollLine points at the first line not yet shown, which
            // scrollTextStep continues from.
            textLabels[line] = allocItem(scrollLines[nextScrollLine]);
            textLabels[line].place(39, 64, y, -99, -99, 1, 8, 1, false);
            textLabels[line].invalidate();
            y += 10;
            nextScrollLine++;
        }
    }

    /** Moves the scroll text up one step and returns how many lines are still shown. */
    private static int scrollTextStep() {
        int step;
        // This works out to about frameTime / 48 pixels: frameTime 100 gives 34100 >> 14 = 2. The
        // minimum of 1 keeps the text moving on fast frames.
        if ((step = (int) ((frameTime << 14) * 341L >> 14) >> 14) <= 0) {
            step = 1;
        }
        // Tests held keys, not new presses, so the text moves three extra pixels every frame the
        // key stays down.
        if ((keyState & 0x100100) != 0) {
            step += 3;
        }
        int remaining = GameCanvas2.visibleScrollLines;
        for (int line = 0; line < GameCanvas2.visibleScrollLines; line++) {
            textLabels[line].y -= step;
            // A label that passes y 34 is either refilled with the next line and moved down 90
            // pixels (nine labels at 10 pixels each), or, once the text has run out, released and
            // no longer counted.
            if (textLabels[line].y < 34) {
                if (nextScrollLine < scrollLineCount) {
                    setLabelText(textLabels[line], scrollLines[nextScrollLine++]);
                    textLabels[line].y += 90;
                } else {
                    releaseItem(textLabels[line]);
                    remaining--;
                }
            }
        }
        // Reaches 0 once every label has passed the top after the last line, which tells the
        // caller the text is done.
        return remaining;
    }

    /**
     * Makes fadeAlpha swing between 0 and 16384, flipping direction at each end. The step grows
     * with alpha: 491 at 0 and 1965 at 16384, so the fade speeds up toward the top.
     */
    private static void animateFade() {
        int delta = (int) (fadeAlpha * 1474L >> 14) + 491;
        boolean rising;
        if (cameraFollows) {
            fadeAlpha += delta;
            if (fadeAlpha <= 16384) {
                return;
            }
            fadeAlpha = 16384;
            rising = false;
        } else {
            fadeAlpha -= delta;
            if (fadeAlpha >= 0) {
                return;
            }
            fadeAlpha = 0;
            rising = true;
        }
        cameraFollows = rising;
    }

    /** Draws a small ring at the car, its colour easing between two pulse colours. */
    static void drawCarMarker(Graphics graphics, int index) {
        // Once the current colour reaches its target, the target switches to the other pulse
        // colour, so the ring keeps pulsing back and forth.
        if (targetColor == currentColor) {
            targetColor = targetColor == pulseColorA ? pulseColorB : pulseColorA;
        } else {
            int[] target = {(targetColor & 0xff0000) >> 16, (targetColor & 0xff00) >> 8, targetColor & 0xff};
            int[] current = {(currentColor & 0xff0000) >> 16, (currentColor & 0xff00) >> 8, currentColor & 0xff};
            // Each RGB channel moves half its remaining gap plus one and never overshoots. From 0
            // toward 100 a channel goes 51, 76, 89, 95, 98, 100.
            for (int channel = 0; channel < 3; channel++) {
                int[] values;
                int slot;
                int value;
                if (current[channel] < target[channel]) {
                    values = current;
                    slot = channel;
                    value = values[slot] + ((target[channel] - current[channel] >> 1) + 1);
                } else {
                    if (current[channel] <= target[channel]) {
                        continue;
                    }
                    values = current;
                    slot = channel;
                    value = values[slot] - ((current[channel] - target[channel] >> 1) + 1);
                }
                values[slot] = value;
            }
            currentColor = current[0] << 16 | current[1] << 8 | current[2];
        }
        graphics.setColor(currentColor);
        // The clip is reset to the full screen so the ring is never cut off by a clip left over
        // from earlier drawing.
        graphics.setClip(0, 0, 128, 160);
        int offset = 0;
        // Draws a 4 by 4 circle centred on the car node's position.
        graphics.drawArc(carObjects[index].node.x - 2, carObjects[index].node.y - 2 - 0, 4, 4, 0, 360);
    }

    private static void initPlayerSelect() {
        int x;
        // The versus layout starts the selector at 0, and the single-player layout starts it at
        // 46.
        if (playerSlots[1] != -1) {
            versusMode = 1;
            activePlayer = 0;
            x = 0;
        } else {
            versusMode = 0;
            activePlayer = 0;
            x = 46;
        }
        selectorX = x;
        selectorOffset = 0;
        nameLabels[0].place(39, 47, 108, -99, -99, -99, -99, 2, false);
        nameLabels[0].invalidate();
        // Right-aligns the second name: its x is 126 minus the text width, minus a 5-pixel margin
        // and a 40-pixel inset.
        nameLabels[1].place(39, 126 - measureWidth(playerNames[1]) - 5 - 40, 108, -99, -99, -99, -99, 2, false);
        nameLabels[1].invalidate();
        String s = getString(5636140);
        textLabels[0] = allocItem(s);
        textLabels[0].place(39, 47, 50, -99, -99, -99, -99, 2, false);
        textLabels[0].invalidate();
        String s1 = getString(playerSlots[1] == -1 ? 5636141 : 5636142);
        textLabels[1] = allocItem(s1);
        textLabels[1].place(39, 126 - measureWidth(s1) - 5 - 40, 50, -99, -99, -99, -99, 2, false);
        textLabels[1].invalidate();
        versusSprite.setFrame(0, 0);
        versusSprite.invalidate();
        int first = selectedCars[0];
        // The two chosen cars are placed at x -40 and x 168 with opposite flip flags, so they face
        // each other.
        carSprites[first].place(-99, -40, 97, -99, 0, -99, -99, 2, false);
        carSprites[first].setFlip(false, (byte) 1);
        carSprites[first].invalidate();
        int second = selectedCars[1];
        carSprites[second].place(-99, 168, 97, -99, 0, -99, -99, 2, false);
        carSprites[second].setFlip(true, (byte) 1);
        carSprites[second].invalidate();
    }

    private static void createPanel() {
        panelSprite = new ButtonNode();
        // panelBounds below is filled by hand alongside the sprite's placement.
        panelSprite.place(82, 0, 0, -99, -99, -99, 7, 2, true);
        panelBounds[0] = 0;
        panelBounds[1] = 89;
        panelBounds[2] = 128;
        panelBounds[3] = 36;
        panelSprite.invalidate();
    }

    private static void createCursor() {
        cursorSprite = new ButtonNode();
        cursorSprite.place(24, 20, 107, -99, -99, 0, 6, 2, false);
    }

    /** Lays out the two or three choices of the current dialog and puts the cursor on the default one. */
    private static void initOptionMenu() {
        // The default is two options with the cursor on the second. The dialog checks below can
        // move the cursor to the first one.
        optionCount = 2;
        cursor = 1;
        int selection;
        // Dialog 5505049 always starts on the first option. Dialogs 5505051 and 5505055 start
        // there only in the listed race states, game types or clip mode.
        if (dialogId != 5505051 && dialogId != 5505055) {
            if (dialogId == 5505049) {
                selection = 0;
                cursor = selection;
            }
        } else if (raceState == 1 || raceState == 10 || raceState == 4 || raceState == 2 || gameType == 4 || gameType == 5 || clipMode == 3) {
            selection = 0;
            cursor = selection;
        }
        int lowerTextId;
        int upperTextId;
        if (dialogId == 5505069) {
            lowerTextId = 5636122;
            upperTextId = 5636123;
        } else if (dialogId == 5505071) {
            lowerTextId = 5636124;
            upperTextId = 5636125;
        } else {
            lowerTextId = 5636115;
            upperTextId = 5636114;
        }
        int topTextId = upperTextId;
        int extraOffset = 0;
        // These four dialogs get a third option at the bottom, and the other two move up by
        // extraOffset = 14. With dialogBox.y 40 and height 60, the options land at y 60, 71 and
        // 85; without a third option, they land at 74 and 85.
        if (dialogId == 5505057 || dialogId == 5505058 || dialogId == 5505069 || dialogId == 5505070) {
            optionCount = 3;
            setLabelText(coinSprites[2], getString(5505072));
            coinSprites[2].place(39, 64, dialogBox.y + dialogBox.height - 9 - 3 - 3, -99, -99, 1, 8, 2, true);
            coinSprites[2].invalidate();
            extraOffset = 14;
        }
        setLabelText(coinSprites[1], getString(lowerTextId));
        coinSprites[1].place(39, 64, dialogBox.y + dialogBox.height - 9 - 3 - extraOffset - 3 + 0, -99, -99, 1, 8, 2, true);
        coinSprites[1].invalidate();
        setLabelText(coinSprites[0], getString(topTextId));
        coinSprites[0].place(39, 64, dialogBox.y + dialogBox.height - 18 - 3 - extraOffset - 2 - 3 + 0, -99, -99, 1, 8, 2, true);
        coinSprites[0].invalidate();
        // The cursor sits one pixel below the y of the option it marks.
        cursorSprite2.y = coinSprites[cursor].y + 1;
        cursorSprite2.visible = true;
        cursorSprite2.invalidate();
    }

    private static void handleOptionInput() {
        int step = 0;
        int delta;
        // Only new presses count. The 0x180140 keys move down and the 0x60014 keys move up, and
        // down wins if both are pressed in the same frame.
        if ((keyState & ~lastKeys & 0x180140) != 0) {
            delta = 1;
            step = delta;
        } else if ((keyState & ~lastKeys & 0x60014) != 0) {
            delta = -1;
            step = delta;
        }
        if (step != 0) {
            // The cursor is erased at its old place, and both the old and new options are marked
            // dirty so they repaint without it.
            cursorSprite2.erase(canvasGraphics, 0, 0);
            coinSprites[cursor].dirty = true;
            // Adding optionCount keeps the sum non-negative, so the cursor wraps: from 0 with step
            // -1 and three options it goes to 2.
            cursor = (cursor + step + optionCount) % optionCount;
            cursorSprite2.y = coinSprites[cursor].y + 1;
            cursorSprite2.dirty = true;
            coinSprites[cursor].dirty = true;
        }
    }

    /**
     * Expects all 16 car slots to be filled, since each entry is used without a null check.
     */
    private static void resetCars() {
        if (carObjects != null) {
            for (int i = 0; i < 16; i++) {
                carObjects[i].lap = 0;
                setPoint(carObjects[i].startPoint, 0, 0);
                setPoint(carObjects[i].endPoint, 0, 0);
                carObjects[i].speed = 0;
                carObjects[i].velocityX = 0;
                carObjects[i].velocityY = 0;
            }
        }
    }

    private void prepareRace() {
        pendingStart = false;
        leadCar.node.invalidate();
        leadCar.node.visible = false;
        setSoftkeys(-1, 5636117);
        focusNode.node.height = 0;
        ghostCar.active = false;
        ghostCar.path = null;
        ghostCar.visible = false;
        ghostCar.velocityX = 0;
        ghostCar.velocityY = 0;
        ghostCar.node.setAnimation(2);
        ghostCar.node.setFrame(2, -1);
        ghostCar.node.invalidate();
        ghostCar.state = 3;
        // Outside replays, autoStart starts the race at once and returns before the default ghost
        // speeds are set.
        if (autoStart && !isReplay) {
            focusNode.node.reset();
            introDone = true;
            setRaceActive(true);
            return;
        }
        // The ghost gets these default top speed and braking values only when no custom speed was
        // chosen.
        if (!customSpeed) {
            ghostCar.topSpeed = 671744;
            ghostCar.braking = -1687552;
        }
    }

    /**
     * Each non-null message line i is put in textLabels[i] at y 103 + 14 * i, replacing whatever
     * label was in that slot.
     */
    private static void showMessageLines() {
        for (int i = 0; i < messageLines.length; i++) {
            if (messageLines[i] != null) {
                textLabels[i] = allocItem(messageLines[i]);
                textLabels[i].place(39, 64, 103 + i * 14, -99, -99, 1, -99, -99, true);
                textLabels[i].invalidate();
            }
        }
    }

    private static void showEvent() {
        // An eventIndex of -1 shows no sprite, but the timer and message lines are still set.
        if (eventIndex != -1) {
            eventSprite = eventSprites[eventIndex];
            eventSprite.setAnimation(eventFrame);
            eventSprite.marked = eventFlipped;
            eventSprite.invalidate();
        }
        eventTimer = 1500;
        showMessageLines();
        switch (eventIndex) {
            case 0:
                triggerEffect(10);
                break;
            default:
                break;
        }
    }

    private static void checkEndState() {
        panCamera(0, 0);
        alertSprite.invalidate();
        focusNode.node.visible = true;
        isPlaying = true;
        isWaiting = true;
        // Messages are added only in clip mode 56, when the game is not over and playerLevel is 1.
        // The style is 2 while the alert sprite is active and 1 otherwise.
        if (clipMode == 56 && !isGameOver) {
            if (phaseKind == 1) {
                if (playerLevel == 1) {
                    addMessage(5373963, alertSprite.isActive() ? 2 : 1);
                    return;
                }
            } else if (phaseKind == 2 && playerLevel == 1) {
                addMessage(5373968, alertSprite.isActive() ? 2 : 1);
            }
        }
    }

    private void beginRace() {
        setSoftkeys(-1, 5636117);
        countingDown = false;
        raceActive = true;
        focusNode.node.height = 9;
        // Speed rises 92 per level from a base of 49152; speedLevel 10 gives 50072.
        raceSpeed = speedLevel * 92 + 49152;
        Sprite.resetAll();
        raceFrame = 0;
        playSound(ghostCar.soundId, false);
        // Replays keep the running timer and elapsed time instead of starting them again.
        if (!isReplay) {
            resetTimer();
            elapsedTime = 0;
        }
    }

    private static void showLoading() {
        unloadLevel();
        clearSprites();
        focusNode.node.reset();
        setTimer(10000L);
        loadingSprite.invalidate();
        loadingSprite.setAnimation(2);
    }

    /** Runs one step of level loading and draws the progress bar once the level data is being read. */
    private static void loadLevelStep() {
        // Loading is split into small steps so the caller can redraw between them. The bar below
        // is drawn on every call once the level data is being read.
        switch (loadStep) {
            case 0:
                loadProgress += loadChunk(500);
                if (loadProgress == -1) {
                    loadStep++;
                }
                break;
            case 1:
                prepareLevel();
                loadStep++;
                break;
            case 2:
                openLevel(currentLevel);
                loadStep++;
                break;
            case 3:
                {
                    int chunk;
                    // A chunk result of -1 ends the stream. Item loading then starts with layer 3,
                    // item 0.
                    if ((chunk = loadChunk(500)) == -1) {
                        loadProgress += finishLoading();
                        loadLayer = 3;
                        loadItem = 0;
                        loadStep++;
                        break;
                    }
                    loadProgress += chunk;
                    break;
                }
            case 4:
                // A cancelled load does nothing here. The check after each item ends the loading
                // early without marking the level loaded.
                if (!isLoadCancelled(currentLevel)) {
                    switch (loadLayer) {
                        case 3:
                            loadTrackItem(loadLayer, currentLevel, loadItem);
                            break;
                        case 4:
                            // Layer 4 entries are sound clip ids, and they are loaded only when
                            // the item exists.
                            if (hasLevelItem(loadLayer, currentLevel, loadItem)) {
                                loadSoundClip(levelObjects[loadLayer][currentLevel][loadItem]);
                            }
                            break;
                        default:
                            loadObject(loadLayer, currentLevel, loadItem);
                            break;
                    }
                    loadItem++;
                    loadProgress++;
                    // When the next item of a layer is missing, loading moves on to the next
                    // layer. Reaching layer 5 completes the level.
                    if (!hasLevelItem(loadLayer, currentLevel, loadItem)) {
                        loadLayer++;
                        loadOffset += loadItem - 1;
                        loadItem = 0;
                    }
                    if (isLoadCancelled(currentLevel)) {
                        loadStep++;
                        break;
                    }
                    if (loadLayer == 5) {
                        loadStep++;
                        levelLoaded[currentLevel] = true;
                    }
                }
                break;
            default:
                break;
        }
        if (loadStep >= 3) {
            // loadTotal must not be zero. With progress 50 of 200, the bar is 68 * 50 / 200 = 17
            // pixels wide inside the 70-pixel frame.
            int barWidth = 68 * loadProgress / loadTotal;
            canvasGraphics.setClip(0, 0, 128, 160);
            canvasGraphics.setColor(16724787);
            canvasGraphics.drawRect(29, 116, 70, 10);
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(30, 117, barWidth, 9);
        }
    }

    private static void updateCarSelect() {
        // Each car's stats take 24 bytes in carStats, so the value for car n is read starting at n
        // * 24.
        int offset = carIndex * 24;
        int stat = readValue(carStats, offset);
        textLabels[5].state = 0;
        textLabels[3].marked = false;
        textLabels[4].marked = false;
        // Cursor 0 and 1 mark labels 3 and 4, and cursor 2 sets label 5's state; all three are
        // then marked dirty.
        if (cursor == 0) {
            textLabels[3].marked = true;
        } else if (cursor == 1) {
            textLabels[4].marked = true;
        } else if (cursor == 2) {
            textLabels[5].state = 1;
        }
        textLabels[5].dirty = true;
        textLabels[4].dirty = true;
        textLabels[3].dirty = true;
        textLabels[5].value = stat;
        // cars whose bit is not set in the unlock mask are shown as locked
        textLabels[5].marked = (1 << carIndex & unlockedCars) == 0;
    }

    private static void showItemHint() {
        // Hints are shown for the active player in game type 2, and for player 0 in every mode.
        if (gameType == 2 && hintPending[activePlayer] || activePlayer == 0 && hintPending[0]) {
            // The flag is cleared before the switch, so an item state with no hint also uses up
            // the pending hint.
            hintPending[activePlayer] = false;
            int messageId;
            int style;
            switch (itemIcons[activePlayer].state) {
                case 1:
                    messageId = 5374019;
                    style = 0;
                    break;
                case 3:
                    messageId = hintVariant == 1 ? 5374018 : 5374021;
                    style = 0;
                    break;
                case 11:
                    messageId = 5374020;
                    style = 0;
                    break;
                default:
                    return;
            }
            addMessage(messageId, style);
        }
    }

    private static void initKeyMasks() {
        // The last four masks repeat the first four, so both halves of the table map the same
        // keys.
        keyMasks[0] = 2;
        keyMasks[1] = 512;
        keyMasks[2] = 128;
        keyMasks[3] = 8;
        keyMasks[4] = 2;
        keyMasks[5] = 512;
        keyMasks[6] = 128;
        keyMasks[7] = 8;
    }

    private void confirmMenu() {
        switch (menuMode) {
            // Mode 0 starts a race on level 1 with the first player's car and a race length of 60.
            case 0:
                selectCar(selectedCars[0]);
                initRace();
                raceLength = 60;
                currentLevel = 1;
                changeState(2);
                return;
            case 1:
                // Mode 1 goes to state 68 with a message when a save exists, and to state 52 when
                // none does.
                if (isSaveAvailable()) {
                    addMessage(5374025, 0);
                    changeState(68);
                    return;
                }
                changeState(52);
                return;
            default:
                closeMenu();
                return;
        }
    }

    private void openTextScreen() {
        switch (menuMode) {
            case 0:
                scrollTitle = " ";
                scrollText = loadText(getString(5373952), 5000);
                profiles[profileIndex][7] = 1;
                showProfile(profileIndex);
                return;
            case 1:
                scrollTitle = " ";
                scrollText = loadText(getString(5373953), 5000);
                resetProgress();
                playSound(4, true);
                return;
            case 2:
                {
                    scrollTitle = " ";
                    setMusic(71);
                    loadChunk(-1);
                    // Replaces "%s" in the text with the application's MIDlet-Version property.
                    scrollText = replaceToken(getString(4653056), "%s", ((MIDlet) GameResources.app).getAppProperty("MIDlet-Version"));
                    break;
                }
            default:
                break;
        }
    }

    /** Returns one "%t" marker for each one found in the text from its last '|' on. */
    private static String tabMarkers(String s) {
        // A null text gives an empty result.
        if (s == null) {
            return "";
        }
        String marker = new StringBuffer().append('%').append('t').toString();
        String result = "";
        int length = s.length();
        // Only markers from the last '|' onward count. With no '|', the start is -1 and
        // String.indexOf searches the whole text, so "a|%tb%t" gives "%t%t".
        int lastIndexOf = s.lastIndexOf(124, length);
        String source = s;
        String pattern = marker;
        int from = lastIndexOf;
        int indexOf;
        while ((indexOf = source.indexOf(pattern, from)) != -1 && indexOf <= length) {
            result = new StringBuffer().append(result).append(marker).toString();
            source = s;
            pattern = marker;
            // The search resumes one character past each match, so every marker is counted once.
            from = indexOf + 1;
        }
        return result;
    }

    private static void setSpriteFlags(boolean visible, boolean includeFirst, boolean dirty, boolean reset) {
        // When includeFirst is false, car slot 0 keeps its flags and only slots 1 to 15 change.
        for (int i = includeFirst ? 0 : 1; i < 16; i++) {
            carObjects[i].node.visible = visible;
            carObjects[i].node.dirty = dirty;
            if (reset) {
                carObjects[i].node.reset();
            }
        }
    }

    private static void playIfEnabled(int sound) {
        // Sound plays only if it is enabled and the sound level is not zero.
        if (soundEnabled && soundLevel() != 0) {
            playSound(sound, true);
        }
    }

    /** Slides the player selector toward the active player's side. */
    private static void slideSelection() {
        int x = GameCanvas2.selectorX;
        int offset = GameCanvas2.slideOffset;
        // While frames remain, x moves 3 pixels toward 46 for player 0 or toward 0 for player 1,
        // and the offset moves 3 toward 0.
        if (slideFrames > 0) {
            int next;
            if (activePlayer == 0) {
                x += x >= 46 ? -3 : 3;
                next = offset + (offset >= 0 ? -3 : 3);
            } else {
                x += x <= 0 ? 3 : -3;
                next = offset + (offset <= 0 ? 3 : -3);
            }
            offset = next;
            slideFrames--;
        } else if (slideFrames == 0) {
            slideFrames--;
            offset = 0;
            x = activePlayer == 0 ? 46 : 0;
        }
        GameCanvas2.selectorX = x;
        GameCanvas2.slideOffset = offset;
    }

    /** Hides the sprite that belongs to the state on top of the state stack. */
    private void leaveState() {
        ButtonNode target;
        // Each listed state hides its own sprite. State 55 also shows the message lines again, and
        // state 60 rebuilds the two title labels.
        switch (stateStack[stateDepth - 1]) {
            case 7:
                target = GameCanvas2.loadingSprite;
                break;
            case 55:
                eventSprite.visible = false;
                showMessageLines();
                return;
            case 57:
                target = bonusSprite;
                break;
            case 60:
                {
                    nameLabels[0].visible = false;
                    nameLabels[1].visible = false;
                    versusSprite.visible = false;
                    String s = getString(5636140);
                    textLabels[0] = allocItem(s);
                    // The titles are placed at the stored titleLeft and titleRight positions
                    // rather than the widths measured in initPlayerSelect.
                    textLabels[0].place(39, titleLeft, 50, -99, -99, -99, -99, 2, false);
                    textLabels[0].invalidate();
                    String s1 = getString(playerSlots[1] == -1 ? 5636141 : 5636142);
                    textLabels[1] = allocItem(s1);
                    textLabels[1].place(39, titleRight, 50, -99, -99, -99, -99, 2, false);
                    textLabels[1].invalidate();
                    return;
                }
            case 61:
                target = GameCanvas2.loadingSprite;
                break;
            case 63:
                target = popupSprite;
                break;
            case 72:
                target = hintSprite;
                break;
            default:
                return;
        }
        target.visible = false;
    }
}
