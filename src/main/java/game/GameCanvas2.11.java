/*
 * Runs a full-screen game canvas whose own thread drives a frame loop. Each pass times the gap
 * since the last pass, may count down a shared millisecond budget, and requests a repaint. The
 * paint callback turns that repaint into one update of the state on top of a small stack. States
 * are entered, updated and left through runState with phases 0, 1 and 2, and the stack helpers
 * keep that order. Paint draws into a 128x160 off-screen image, copies it to the screen, then
 * overlays text and icons chosen by the top state. Visibility callbacks clear key input, stop
 * music and shift the deadline so hidden time is not counted.
 */
package game;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas2 extends Canvas implements Runnable {
    private static byte[] dataBytes;
    private static int[] intTable;
    private static DataInputStream resourceStream = null;
    private static Player musicPlayer;
    private static int level;
    private static ButtonNode selectedNode;
    private static byte menuSelect;
    private static byte menuOption;
    static int lastKeys;
    static int keyState;
    static int cursorY;
    static int frameCounter;
    static int frameCount;
    static int focusIndex = 0;
    static boolean paused;
    static int[] keyBuffer = new int[16];
    static int[] valueTable;
    static int stateCounter;
    int[] instanceBuffer = new int[8];
    int blinkTimer;
    static int selectedItem;
    static int itemCount;
    static byte lastMode;
    public static int[] difficultyLevels = {1, 2};
    public static int[] defaultDifficulty = {4};
    public static int buildIndex = 0;
    public static byte modeCode = 0;
    public static String exitMessage = null;
    public static long startTime = 0L;
    /**
     * Countdown budget in milliseconds; 90000 gives 90 seconds.
     */
    public static int timeLimit = 90000;
    /**
     * Starts equal to timeLimit, and run relies on that equality to spot the first countdown tick.
     */
    public static int baseX = GameCanvas2.timeLimit;
    static int delay2;
    static boolean hadSave;
    static boolean menuOpen;
    static GameData gameData;
    static byte[] saveData;
    static int pulse;
    static int reverbLevel;
    static ButtonNode titleNode;
    static ButtonNode[] coinSprites = new ButtonNode[3];
    static ButtonNode[] enemySprites = new ButtonNode[13];
    static int optionCount;
    static int cursor;
    static ButtonNode cursorSprite2;
    static int screenMode;
    static int targetX;
    static int targetY;
    static int[] bonusTotals = new int[2];
    static int activeIndex;
    static short[] shortBuffer = new short[32];
    static ButtonNode aboutNode;
    static long lastFrameTime;
    static boolean messageCenter;
    static boolean dialogDone;
    /**
     * Evaluated once at class load, while activeIndex is still 0, so it starts at 46.
     */
    static int offsetX2 = 46 - GameCanvas2.activeIndex * 46;
    static int offsetY;
    static boolean bannerLocked;
    static StringBuffer[][] bannerBuffers = new StringBuffer[3][1];
    static long deadline;
    /**
     * Slot 0 holds the root state and stackTop indexes the current top; callers must keep the
     * depth within these 8 slots.
     */
    int[] stateStack = new int[8];
    int stackTop;
    long hudStartTime = 0L;
    long hudEndTime;
    static boolean confirmedExit;
    boolean hudEnabled = true;
    boolean hudFrozen = false;
    static boolean fullRepaint;
    static boolean clearBackground;
    static Image backgroundImage;
    static Graphics canvasGraphics;
    /**
     * Volatile because paint writes it on the UI thread while the run loop thread reads it.
     */
    volatile boolean painting;
    static long clockMillis;
    long lastFrameMillis;
    static int frameDelta;
    static int frameCounterMax;
    static Random random;

    // State phases: 0 enters a state, 1 updates and draws it, 2 leaves it.
    private void popState() {
        // The top state gets its leave phase before its slot is cleared, and the state beneath is
        // not re-entered, so it simply resumes receiving phase 1 updates.
        runState(this.stateStack[this.stackTop], 2, false);
        this.stateStack[this.stackTop--] = -1;
    }

    /**
     * Unwinds pushed states from the top down, each getting phase 2, then leaves the root and
     * enters id as the new root; e.g. stack [0,5,7] with top 2 leaves 7, 5 and 0, enters id, and
     * ends with stackTop 0.
     */
    private void setRootState(int id) {
        while (this.stackTop > 0) {
            runState(this.stateStack[this.stackTop], 2, false);
            this.stateStack[this.stackTop--] = -1;
        }
        runState(this.stateStack[0], 2, false);
        this.stateStack[0] = id;
        runState(id, 0, false);
    }

    private void pushState(int id) {
        // The state below is not left, so it stays on the stack and is updated again once this one
        // is popped.
        this.stateStack[++this.stackTop] = id;
        runState(id, 0, false);
    }

    private void replaceState(int id) {
        // Unlike pushState, the old top is left first and the depth stays the same.
        runState(this.stateStack[this.stackTop], 2, false);
        this.stateStack[this.stackTop] = id;
        runState(id, 0, false);
    }

    private void setSlot(int n) {
        // Stores n at index blinkTimer of instanceBuffer, then forwards n to handleKey with 0 as
        // the second argument.
        this.instanceBuffer[this.blinkTimer] = n;
        this.handleKey(n, 0);
    }

    public GameCanvas2() {
        GameCanvas2.random = new Random();
        this.setFullScreenMode(true);
        // The thread starts at once, but run sleeps in 50 ms steps until showScreen has created
        // canvasGraphics.
        new Thread(this).start();
    }

    public final void showScreen() {
        if (AppHolder.hidden) {
            Display.getDisplay(AppHolder.midlet).setCurrent(this);
        }
        // Only the first call builds the off-screen buffer and tables and enters root state 0;
        // later calls only show the canvas and repaint.
        if (GameCanvas2.backgroundImage == null) {
            GameCanvas2.backgroundImage = Image.createImage(128, 160);
            GameCanvas2.canvasGraphics = GameCanvas2.backgroundImage.getGraphics();
            GameCanvas2.initTables();
            this.stateStack[this.stackTop = 0] = 0;
            runState(0, 0, false);
        }
        AppHolder.hidden = false;
        // Setting hudFrozen lets the next showNotify restore input and timing.
        this.hudFrozen = true;
        this.repaint();
    }

    public final void run() {
        // Computed once, before the loop starts.
        GameCanvas2.modeCode = GameCanvas2.getJukeboxState(GameCanvas2.buildIndex);
        while (this.hudEnabled && AppHolder.midlet != null) {
            if (GameCanvas2.canvasGraphics == null) {
                try {
                    Thread.sleep(50L);
                }
                catch (Exception e) {
                }
                continue;
            }
            this.hudEndTime = System.currentTimeMillis();
            // a long gap between frames means the app was suspended
            if (this.hudEndTime - this.hudStartTime > 2000L) {
                this.hideNotify();
                this.showNotify();
            }
            this.hudStartTime = this.hudEndTime;
            // While a paint is in progress the loop spins without counting time or requesting
            // another repaint.
            if (this.painting) continue;
            if (!AppHolder.hidden) {
                // The countdown runs only while the top state is one of these ids and the bonus
                // total for the active index is still -1.
                if ((this.stateStack[this.stackTop] == 18 || this.stateStack[this.stackTop] == 19 || this.stateStack[this.stackTop] == 21 || this.stateStack[this.stackTop] == 9 || this.stateStack[this.stackTop] == 8 || this.stateStack[this.stackTop] == 17) && GameCanvas2.bonusTotals[GameCanvas2.activeIndex] == -1) {
                    if (GameCanvas2.startTime == 0L || GameCanvas2.startTime > System.currentTimeMillis()) {
                        GameCanvas2.startTime = System.currentTimeMillis();
                    }
                    int n;
                    // Elapsed time since the last tick is clamped: a negative gap or one over 300
                    // ms counts as 100 ms, so after a 2000 ms stall only 100 ms is deducted.
                    if ((n = (int)(System.currentTimeMillis() - GameCanvas2.startTime)) < 0 || n > 300) {
                        n = 100;
                    }
                    // On the first tick updateJukebox runs once; the one-millisecond decrement
                    // makes baseX differ from timeLimit, so this branch never repeats.
                    if (GameCanvas2.baseX == GameCanvas2.timeLimit) {
                        GameCanvas2.updateJukebox(GameCanvas2.buildIndex);
                        --GameCanvas2.baseX;
                    }
                    GameCanvas2.baseX -= n;
                    // Reaching zero clamps the budget and ends the loop through hudEnabled.
                    if (GameCanvas2.baseX <= 0) {
                        GameCanvas2.baseX = 0;
                        this.hudEnabled = false;
                    }
                    GameCanvas2.startTime = System.currentTimeMillis();
                }
                this.repaint();
                // serviceRepaints blocks until paint returns, so each pass of the loop yields at
                // most one state update.
                this.serviceRepaints();
            } else if (GameCanvas2.getPlayingTrack() != -1) {
                GameCanvas2.stopMidi();
                GameCanvas2.stopMidi();
            }
            Thread.yield();
        }
        // Reached once the budget runs out or the midlet is gone; the buffer is dropped and the
        // app is destroyed.
        GameCanvas2.releaseAssets(true);
        GameCanvas2.backgroundImage = null;
        GameCanvas2.canvasGraphics = null;
        System.gc();
        AppHolder.onExit(GameCanvas2.exitMessage);
        if (AppHolder.midlet != null) {
            AppHolder.midlet.destroyApp(true);
        }
    }

    public final void paint(Graphics g) {
        // Returns at once on re-entry or while hidden, so no state update happens in those cases.
        if (this.painting || AppHolder.hidden) {
            return;
        }
        // After a resume, sprites are marked dirty so they redraw over the restored buffer.
        if (AppHolder.resumed) {
            if (this.stateStack[this.stackTop] == 26 || this.stateStack[this.stackTop] == 28 || GameCanvas2.reverbLevel == 6) {
                GameCanvas2.aboutNode.dirty = true;
                for (int i = 0; i < 8; ++i) {
                    GameCanvas2.enemySprites[i].dirty = true;
                }
                GameCanvas2.cursorSprite2.dirty = true;
                if (this.stateStack[this.stackTop] == 28) {
                    for (int i = 0; i < GameCanvas2.optionCount; ++i) {
                        GameCanvas2.coinSprites[i].dirty = true;
                    }
                    // For these two pulse values the cursor moves to the second coin sprite,
                    // placed one pixel below it.
                    if (GameCanvas2.pulse == 5505056 || GameCanvas2.pulse == 5505053) {
                        GameCanvas2.cursor = 1;
                        GameCanvas2.cursorSprite2.y = GameCanvas2.coinSprites[GameCanvas2.cursor].y + 1;
                    }
                }
            }
            if (this.stateStack[this.stackTop] == 1) {
                GameCanvas2.cursorSprite2.dirty = true;
                // State 1 is left and entered again, not merely redrawn.
                this.replaceState(1);
            }
            AppHolder.resumed = false;
        }
        // Set before the update so the run loop spins and any nested paint call returns until this
        // frame is finished.
        this.painting = true;
        this.waitFrame();
        GameCanvas2.updateKeyState(true);
        // Key state is sampled first, so the top state's update phase sees this frame's input.
        runState(this.stateStack[this.stackTop], 1, true);
        try {
            ButtonNode.setTarget(null, true);
            ButtonNode.setTarget(GameCanvas2.canvasGraphics, true);
        }
        catch (Exception e) {}
        if (GameCanvas2.bannerLocked) {
            // A locked banner limits the copy to a 75x157 area shifted by offsetX2 and offsetY.
            g.setClip(4 + GameCanvas2.offsetX2, 3 + GameCanvas2.offsetY, 75, 157);
        }
        if (GameCanvas2.fullRepaint || GameCanvas2.clearBackground) {
            // This later setClip replaces the banner clip, so a full or clearing repaint always
            // covers the whole 128x160 screen.
            g.setClip(0, 0, 128, 160);
        }
        if (!GameCanvas2.fullRepaint) {
            // clearBackground lasts a single frame unless fullRepaint stays set.
            GameCanvas2.clearBackground = false;
        }
        // Anchor 20 is Graphics.TOP plus Graphics.LEFT.
        g.drawImage(GameCanvas2.backgroundImage, GameCanvas2.drawX, GameCanvas2.drawY, 20);
        try {
            ButtonNode.setTarget(null, false);
            ButtonNode.setTarget(g, false);
        }
        catch (Exception e) {}
        GameCanvas2.dialogDone = false;
        if (this.stateStack[this.stackTop] == 2) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0xFFFFFF);
            g.setFont(Font.getFont(0, 0, 8));
            try {
                // Anchor 17 is TOP plus HCENTER, centring the text at x 64 near the bottom edge.
                g.drawString(GameCanvas2.getString(5439488), 64, 136, 17);
            }
            catch (Exception e) {}
        }
        if (this.stateStack[this.stackTop] == 38 && GameCanvas2.reverbLevel == 6) {
            g.setClip(0, 0, 128, 160);
            for (int i = 0; i < GameCanvas2.optionCount; ++i) {
                // A lock icon is drawn beside each row whose index appears in difficultyLevels.
                if (GameCanvas2.containsValue(i, GameCanvas2.difficultyLevels)) {
                    GameCanvas2.drawLockIcon(g, 114, GameCanvas2.enemySprites[i].y - 3, 1);
                }
            }
        }
        if (this.stateStack[this.stackTop] == 26) {
            g.setClip(0, 0, 128, 160);
            for (int i = 0; i < GameCanvas2.optionCount; ++i) {
                if (GameCanvas2.containsValue(i, GameCanvas2.defaultDifficulty)) {
                    GameCanvas2.drawLockIcon(g, 127, GameCanvas2.enemySprites[i].y - 3, 24);
                }
            }
        }
        if (this.stateStack[this.stackTop] == 65 || this.stateStack[this.stackTop] == 40 || this.stateStack[this.stackTop] == 60 || this.stateStack[this.stackTop] == 4 || this.stateStack[this.stackTop] == 8 || this.stateStack[this.stackTop] == 58 || this.stateStack[this.stackTop] == 43 || this.stateStack[this.stackTop] == 44 || this.stateStack[this.stackTop] == 9 || this.stateStack[this.stackTop] == 55 || this.stateStack[this.stackTop] >= 16 && this.stateStack[this.stackTop] <= 22) {
            // Shows whole seconds left; a budget of 90000 ms prints " 90".
            GameCanvas2.drawStyledText(g, " " + (GameCanvas2.baseX / 1000), 0, 2, 0);
        }
        if (GameCanvas2.messageCenter) {
            GameCanvas2.drawLabels(g);
            GameCanvas2.messageCenter = false;
        }
        this.painting = false;
        // A release deferred by keyReleased is applied only after this frame has been painted, by
        // clearing all key state; XOR with itself zeroes keyState.
        if (GameCanvas2.focusIndex != 0) {
            GameCanvas2.cursorY = GameCanvas2.frameCounter;
            GameCanvas2.lastKeys = 0;
            GameCanvas2.frameCount = 0;
            GameCanvas2.keyState ^= GameCanvas2.keyState;
            GameCanvas2.focusIndex = 0;
        }
    }

    // Waits until at least 50 ms have passed since the previous frame.
    private void waitFrame() {
        // Busy-waits with yields; frameDelta keeps the measured gap, which can exceed 50 ms, and
        // confirmedExit ends the wait early.
        ++frameCounterMax;
        lastFrameMillis = clockMillis;
        while (true) {
            clockMillis = System.currentTimeMillis();
            frameDelta = (int)(clockMillis - lastFrameMillis);
            if (frameDelta >= 50 || confirmedExit) break;
            Thread.yield();
        }
    }

    public final void hideNotify() {
        AppHolder.resumed = false;
        AppHolder.hidden = true;
        // Restoring from these screens forces a full-screen, background-clearing repaint.
        if (hadSave || screenMode == 4 || screenMode == 3) {
            fullRepaint = true;
            clearBackground = true;
        }
        menuOpen = true;
        GameCanvas2.stopMidi();
        GameCanvas2.stopMidi();
        GameCanvas2.cursorY = GameCanvas2.frameCounter;
        GameCanvas2.lastKeys = 0;
        GameCanvas2.frameCount = 0;
        // Held keys are dropped so no key seems stuck after the app returns.
        GameCanvas2.keyState ^= GameCanvas2.keyState;
        this.hudFrozen = true;
    }

    public final void showNotify() {
        // Acts only after hideNotify or showScreen has set hudFrozen.
        if (this.hudFrozen) {
            if (GameCanvas2.menuOpen) {
                GameCanvas2.dialogDone = true;
                GameCanvas2.menuOpen = false;
            }
            AppHolder.resumed = true;
            AppHolder.hidden = false;
            if (this.stateStack[this.stackTop] != 66 && this.stateStack[this.stackTop] != 75) {
                // Every state except 66 and 75 gets a delay value of 2 on resume.
                GameCanvas2.delay2 = 2;
            }
            GameCanvas2.cursorY = GameCanvas2.frameCounter;
            GameCanvas2.lastKeys = 0;
            GameCanvas2.frameCount = 0;
            GameCanvas2.keyState ^= GameCanvas2.keyState;
            // shift the deadline by the time spent hidden
            if (GameCanvas2.deadline != 0L) {
                // Example: deadline 13000, last frame at 4000 and now 7000 gives 16000, pushing
                // the deadline out by the 3000 ms since the last frame.
                GameCanvas2.deadline = GameCanvas2.deadline - GameCanvas2.clockMillis + System.currentTimeMillis();
            }
        }
    }

    protected final void keyPressed(int n) {
        enqueueEvent(keyToMask(n), 1);
        // Records the current frame's clock so that keyReleased can detect a press and a release
        // within the same frame.
        GameCanvas2.lastFrameTime = GameCanvas2.clockMillis;
    }

    // A key released in the same frame it was pressed is kept until the frame is painted.
    protected final void keyReleased(int n) {
        // A normal release is queued at once and clears any deferred one.
        if (GameCanvas2.lastFrameTime != GameCanvas2.clockMillis) {
            GameCanvas2.focusIndex = 0;
            enqueueEvent(keyToMask(n), 0);
        } else {
            GameCanvas2.focusIndex = n;
        }
    }

    static void resetFrame() {
        GameCanvas2.stopMidi();
    }

    static int getLevel() {
        return GameCanvas2.level;
    }

    static int setLevel(int n) {
        GameCanvas2.level = n;
        return n;
    }

    static Player getPlayer() {
        return GameCanvas2.musicPlayer;
    }

    static void restartLevel(int n) {
        // The argument n is not used; the call only realizes the MIDI player.
        GameCanvas2.realizeMidi();
    }
}
