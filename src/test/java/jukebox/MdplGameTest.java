package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/**
 * Slot 2's game, launched from the jukebox's list by keys, as a player reaches it. States are the
 * top of MDPL.GameCanvas2's state stack: 74 title, 37 main menu, 38 options, 29 help topics,
 * 69 help page, 66 about, 28 question, 2 loading, 60 match introduction, 4 turns, 9 the player's
 * aim, 10 hit point, 17 power meter, 8 ball in hand, 44 the computer's aim, 21 balls rolling, 22
 * result of a shot, 40 message, 26 pause menu.
 */
public class MdplGameTest {

    private Emulator e;

    @After
    public void close() throws Exception {
        if (e != null) {
            e.close();
        }
    }

    /** A key, then time for the menu's slide to settle. */
    private void key(int code) throws Exception {
        e.press(code);
        Thread.sleep(400);
    }

    /** From the launch through the logo and the loading to the title, then its prompt to the menu. */
    private void toMainMenu() throws Exception {
        e = Emulator.atSlotTwo();
        e.waitForState(74, 20000);
        keyTo(Emulator.FIRE, 37);
    }

    private Object game(String name) throws Exception {
        return e.getOf("MDPL.GameCanvas2", name);
    }

    private int gameNum(String name) throws Exception {
        return ((Number) game(name)).intValue();
    }

    /** Play, from the main menu's first row, up to the match introduction. */
    private void startMatch() throws Exception {
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        e.waitForState(60, 10000);
    }

    /** Play, then the opening messages and the computer's break, up to the player's aim. */
    private void toPlayersTurn() throws Exception {
        startMatch();
        playTo(9);
    }

    /**
     * Waits for the state, answering the introduction (60) and each message (40) with fire, and
     * setting the ball down where it is when the player has it in hand (8).
     */
    private void playTo(int state) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        while (e.mdplState() != state) {
            assertTrue("state " + e.mdplState() + ", expected " + state, System.currentTimeMillis() < end);
            if (e.mdplState() == 60 || e.mdplState() == 40 || e.mdplState() == 8) {
                key(Emulator.FIRE);
            }
            Thread.sleep(50);
        }
    }

    /**
     * On the player's turn, the other balls are racked again and the cue ball and the black (8) are
     * put in a line with the left middle pocket; a weak shot is played along it.
     */
    private void potTheBlack() throws Exception {
        // The rack is broken, whether or not the computer's break was good.
        e.field("MDPL.GameCanvas2", "hasPlayerTurn").set(null, true);
        rackAgain();
        place(((Object[]) game("balls"))[8], 16, 71);
        place(game("activeUnit"), 26, 71);
        weakShotToTheLeft();
    }

    /** Puts the fifteen balls back in the rack, away from the middle of the table, whatever the break left. */
    private void rackAgain() throws Exception {
        Object[] balls = (Object[]) game("balls");
        int n = 1;
        for (int row = 0; row < 5; row++) {
            for (int i = 0; i <= row; i++) {
                place(balls[n++], 41 - row * 5 / 2 + i * 5, 40 - row * 4);
            }
        }
    }

    /** Puts a ball at a point of the table (pixels, y down). */
    private void place(Object ball, int px, int py) throws Exception {
        java.lang.reflect.Field x = ball.getClass().getDeclaredField("x");
        java.lang.reflect.Field y = ball.getClass().getDeclaredField("y");
        x.setAccessible(true);
        y.setAccessible(true);
        x.setInt(ball, px << 14);
        y.setInt(ball, -(py << 14));
    }

    /** While the table runs, puts the ball on the left middle pocket until it has dropped. */
    private void dropIntoTheLeftMiddlePocket(Object ball) throws Exception {
        for (int t = 0; t < 400 && !(Boolean) fieldOf(ball, "removed"); t++) {
            place(ball, 12, 71);
            Thread.sleep(5);
        }
    }

    /** Aims to the left and shoots at the power meter's start. */
    private void weakShotToTheLeft() throws Exception {
        weakShot(-16384, 0);
    }

    /** Aims along the direction (y up) and shoots at the power meter's start. */
    private void weakShot(int x, int y) throws Exception {
        int[] aim = (int[]) game("cameraPos");
        aim[0] = x;
        aim[1] = y;
        e.press(Emulator.FIRE);
        e.waitForState(17, 3000);
        e.press(Emulator.FIRE);
    }

    private int credits() throws Exception {
        return ((byte[]) e.get("credits"))[2];
    }

    @Test
    public void launchShowsLogoLoadingAndTitle() throws Exception {
        e = Emulator.atSlotTwo();
        e.waitForState(2, 10000);
        e.waitForState(74, 20000);
        // The jukebox waits for the game to hand back.
        assertEquals(14, e.num("screenState"));
    }

    @Test
    public void optionsHelpAndAboutOpenAndGoBack() throws Exception {
        toMainMenu();
        for (int i = 0; i < 6; i++) {
            key(Emulator.DOWN);
        }
        assertEquals(6, ((Number) e.getOf("MDPL.GameCanvas2", "cursor")).intValue());
        keyTo(Emulator.FIRE, 38);
        // Sound row: fire switches it.
        boolean sound = (Boolean) e.getOf("MDPL.GameCanvas2", "introShown");
        key(Emulator.FIRE);
        assertEquals(!sound, e.getOf("MDPL.GameCanvas2", "introShown"));
        keyTo(Emulator.RIGHT_SOFT, 37);
        key(Emulator.DOWN);
        keyTo(Emulator.FIRE, 29);
        keyTo(Emulator.FIRE, 69);
        // Back goes to the topics, and back again to the menu.
        keyTo(Emulator.RIGHT_SOFT, 29);
        keyTo(Emulator.RIGHT_SOFT, 37);
        key(Emulator.DOWN);
        keyTo(Emulator.FIRE, 66);
        keyTo(Emulator.RIGHT_SOFT, 37);
        // The menu shows the credits left above its band: the status item's text stands on the felt.
        Thread.sleep(1000);
        Object status = game("cacheItem");
        int left = nodeInt(status, "drawnX");
        int top = nodeInt(status, "drawnY");
        int felt = pixel(left - 1, top);
        int ink = 0;
        for (int x = left; x < left + nodeInt(status, "drawnWidth"); x++) {
            for (int y = top; y < top + nodeInt(status, "drawnHeight"); y++) {
                ink += pixel(x, y) != felt ? 1 : 0;
            }
        }
        assertTrue(ink > 0);
    }

    /** Back from help's game list goes back to the main menu, which carries out no row. */
    @Test
    public void backFromHelpsGameListReturnsToTheMenu() throws Exception {
        toMainMenu();
        chooseTo(7, 29);
        chooseTo(1, 36);
        key(Emulator.DOWN);
        keyTo(Emulator.RIGHT_SOFT, 37);
        Thread.sleep(1000);
        assertEquals(37, e.mdplState());
        assertFalse(e.destroyed());
    }

    /** Exit asks first; "No" stays, "Yes" ends the game and the jukebox's after-stage screen follows. */
    @Test
    public void exitAsksThenHandsBackToTheJukebox() throws Exception {
        toMainMenu();
        key(Emulator.UP);
        key(Emulator.UP);
        keyTo(Emulator.FIRE, 28);
        keyTo(Emulator.FIRE, 37);
        keyTo(Emulator.FIRE, 28);
        key(Emulator.UP);
        key(Emulator.FIRE);
        e.waitFor("screenState", 10, 10000);
    }

    @Test
    public void buyOpensTheBuyUrl() throws Exception {
        toMainMenu();
        key(Emulator.FIRE);
        for (int i = 0; i < 50 && !e.destroyed(); i++) {
            Thread.sleep(100);
        }
        assertEquals("http://localhost:8080/buy/3", Emulator.lastUrl());
        assertTrue(e.destroyed());
    }

    /** Play loads the table and opens the match; the credit is not spent before the clock runs. */
    @Test
    public void playLoadsTheMatch() throws Exception {
        toMainMenu();
        startMatch();
        assertEquals(5, e.canvas.getMethod("getCredits").invoke(null));
        assertEquals(90000, ((Number) e.getOf("MDPL.GameCanvas2", "baseX")).intValue());
    }

    /**
     * After the introduction and its message the computer opens: it aims (44), swings (18), the balls roll (21)
     * until every one has stopped, and the result state (22) follows.
     */
    @Test
    public void computerShotRollsAndStops() throws Exception {
        toMainMenu();
        startMatch();
        key(Emulator.FIRE);
        // The opening message waits for a key.
        e.waitForState(40, 5000);
        key(Emulator.FIRE);
        e.waitForState(21, 20000);
        assertEquals(1, ((Number) e.getOf("MDPL.GameCanvas2", "activeIndex")).intValue());
        long end = System.currentTimeMillis() + 20000;
        while (e.mdplState() == 21 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, ((Number) e.getOf("MDPL.Sprite", "movingCount")).intValue());
        Object canvas = e.getOf("MDPL.StageThree", "canvas");
        java.lang.reflect.Field stack = canvas.getClass().getDeclaredField("stateStack");
        stack.setAccessible(true);
        assertEquals(22, ((int[]) stack.get(canvas))[1]);
    }

    /**
     * While the break rolls, a ball that has moved on leaves no picture of itself where it stood,
     * unless another ball stands there now.
     */
    @Test
    public void rollingBallsLeaveTheTableClean() throws Exception {
        toMainMenu();
        startMatch();
        key(Emulator.FIRE);
        e.waitForState(40, 5000);
        Object[] balls = (Object[]) game("balls");
        int[][] before = new int[16][];
        for (int i = 1; i < 16; i++) {
            Object view = fieldOf(balls[i], "view");
            before[i] = new int[] {nodeInt(view, "x"), nodeInt(view, "y"), pixel(nodeInt(view, "drawnX") + 2, nodeInt(view, "drawnY") + 2)};
        }
        int felt = pixel(before[1][0], before[1][1] + 30);
        key(Emulator.FIRE);
        e.waitForState(21, 20000);
        int moved = 0;
        for (int tries = 0; moved == 0 && tries < 500; tries++) {
            Thread.sleep(20);
            for (int i = 1; i < 16 && moved == 0; i++) {
                Object view = fieldOf(balls[i], "view");
                moved = Math.abs(nodeInt(view, "x") - before[i][0]) + Math.abs(nodeInt(view, "y") - before[i][1]) >= 8 ? i : 0;
            }
        }
        assertTrue(moved > 0);
        // The middle of its old place, where its colour was read.
        int x = before[moved][0] + 2;
        int y = before[moved][1] + 2;
        boolean covered = false;
        for (Object other : balls) {
            Object at = fieldOf(other, "view");
            int dx = x - nodeInt(at, "x");
            int dy = y - nodeInt(at, "y");
            covered |= other != balls[moved] && dx >= 0 && dx <= 4 && dy >= 0 && dy <= 4;
        }
        assertTrue(felt != before[moved][2]);
        assertTrue(covered || pixel(x, y) != before[moved][2]);
    }

    /** Held down, Left turns the aim: the cue drawn on the table goes round the cue ball. */
    @Test
    public void holdingLeftTurnsTheCue() throws Exception {
        toMainMenu();
        toPlayersTurn();
        Object cue = fieldOf(game("focusNode"), "view");
        int x = nodeInt(cue, "x");
        int y = nodeInt(cue, "y");
        int colour = pixel(x, y);
        e.hold(Emulator.LEFT, 1500);
        assertTrue(Math.abs(nodeInt(cue, "x") - x) + Math.abs(nodeInt(cue, "y") - y) > 3);
        assertEquals(colour, pixel(nodeInt(cue, "x"), nodeInt(cue, "y")));
        assertTrue(colour != pixel(x, y));
    }

    /**
     * The player turns the aim, moves the hit point and back, and plays a weak shot that hits no
     * ball: the foul is told and the computer plays the next shot.
     */
    @Test
    public void playerShotFoulPassesTheTurnToTheComputer() throws Exception {
        toMainMenu();
        toPlayersTurn();
        assertEquals(0, gameNum("activeIndex"));
        int[] aim = ((int[]) game("cameraPos")).clone();
        key(Emulator.LEFT);
        int[] dir = (int[]) game("cameraPos");
        assertFalse(Arrays.equals(aim, dir));
        // The cue stands behind the cue ball, against the aim (screen y runs down).
        Object cue = fieldOf(game("focusNode"), "view");
        Object ball = fieldOf(game("activeUnit"), "view");
        int dx = nodeInt(cue, "x") - nodeInt(ball, "x");
        int dy = nodeInt(cue, "y") - nodeInt(ball, "y");
        assertTrue((long) dx * dir[0] - (long) dy * dir[1] < 0);
        key(Emulator.RIGHT);
        key('0');
        e.waitForState(10, 3000);
        key(Emulator.UP);
        assertTrue(((int[]) game("cursorPos"))[1] != 0);
        key(Emulator.DOWN);
        key('0');
        e.waitForState(9, 3000);
        // The cue ball far below the rack: the shot up the table stops short of the balls and the cushions.
        rackAgain();
        place(game("activeUnit"), 41, 120);
        weakShot(0, 16384);
        e.waitForState(22, 20000);
        assertTrue((gameNum("flags") & 0x4000) != 0);
        // The table stays open: neither side is down to the black (256) while its balls stand.
        int[] words = (int[]) game("channelVolume");
        assertTrue(words[0] != 256 && words[4] != 256);
        e.waitForState(40, 5000);
        assertEquals(1, gameNum("activeIndex"));
        playTo(21);
        assertEquals(1, gameNum("activeIndex"));
    }

    /**
     * On the open table the first ball potted decides the groups: the player pots the solid 1 with
     * no foul and keeps the table, with the solids (254) in both words and the computer the stripes.
     */
    @Test
    public void theFirstBallPottedOnTheOpenTableDecidesTheGroups() throws Exception {
        toMainMenu();
        startMatch();
        // The computer's break loses the cue ball before it reaches the rack: no ball is potted.
        playTo(21);
        dropIntoTheLeftMiddlePocket(game("activeUnit"));
        playTo(9);
        // As after a break that pots nothing and is no foul: the rack is broken.
        e.field("MDPL.GameCanvas2", "hasPlayerTurn").set(null, true);
        rackAgain();
        place(((Object[]) game("balls"))[1], 16, 71);
        place(game("activeUnit"), 26, 71);
        weakShotToTheLeft();
        e.waitForState(22, 20000);
        // No foul (0x4000), and the turn stays (2).
        assertEquals(0, gameNum("flags") & 0x4002);
        int[] words = (int[]) game("channelVolume");
        assertEquals("[254, 254, 65024, 65024]", Arrays.toString(new int[] {words[0], words[1], words[4], words[5]}));
    }

    /** With the position open after a foul, the right soft key takes the ball in hand; arrows move it, fire sets it. */
    @Test
    public void ballInHandIsPlacedByKeys() throws Exception {
        toMainMenu();
        toPlayersTurn();
        // As after the computer's foul.
        e.field("MDPL.GameCanvas2", "positionLocked").set(null, true);
        keyTo(Emulator.RIGHT_SOFT, 8);
        Object unit = game("activeUnit");
        int before = nodeInt(unit, "x");
        key(Emulator.LEFT);
        assertTrue(nodeInt(unit, "x") < before);
        keyTo(Emulator.FIRE, 9);
        assertTrue((Boolean) game("unitPlaced"));
    }

    /**
     * The cue ball comes back with every ball in hand: after the player's second scratch the
     * computer has it in hand again, and after the computer's scratch the player's ball in hand
     * shows it where it is set, and the next shot moves it.
     */
    @Test
    public void everyBallInHandBringsTheCueBallBack() throws Exception {
        toMainMenu();
        toPlayersTurn();
        Object unit = game("activeUnit");
        Object view = fieldOf(unit, "view");
        int felt = 0;
        for (int scratch = 0; scratch < 2; scratch++) {
            if (scratch > 0) {
                playTo(9);
            }
            rackAgain();
            place(unit, 18, 71);
            weakShotToTheLeft();
            e.waitForState(22, 20000);
            // The cue ball has dropped: the felt shows where it stood.
            felt = pixel(nodeInt(view, "x") + 2, nodeInt(view, "y") + 2);
        }
        for (int t = 0; t < 4000 && (e.mdplState() != 21 || gameNum("activeIndex") != 1); t++) {
            Thread.sleep(5);
        }
        assertFalse((Boolean) fieldOf(unit, "removed"));
        // The computer's cue ball is sent into the left middle pocket while it rolls.
        dropIntoTheLeftMiddlePocket(unit);
        playTo(9);
        // The ball in hand again, set on a bare spot below the baulk line.
        place(unit, 60, 120);
        keyTo(Emulator.RIGHT_SOFT, 8);
        keyTo(Emulator.FIRE, 9);
        assertTrue(pixel(nodeInt(view, "x") + 2, nodeInt(view, "y") + 2) != felt);
        int x = nodeInt(unit, "x");
        weakShotToTheLeft();
        e.waitForState(21, 3000);
        Thread.sleep(500);
        assertTrue(nodeInt(unit, "x") != x);
    }

    /**
     * After the player's scratch on an open table the computer takes the ball in hand: the spot
     * its cue ball slides to lies within the table's limits and on no other ball.
     */
    @Test
    public void theComputersBallInHandLiesOnTheTable() throws Exception {
        toMainMenu();
        toPlayersTurn();
        // Late in an open frame: five balls set apart, the left middle pocket's way left free, the others potted.
        Object[] balls = (Object[]) game("balls");
        int[] spread = {1, 29, 27, 2, 30, 74, 8, 61, 103, 9, 31, 97, 10, 36, 39};
        for (int n = 1; n < 16; n++) {
            int at = 0;
            while (at < spread.length && spread[at] != n) {
                at += 3;
            }
            for (String flag : new String[] {"removed", "hidden", "inactive"}) {
                java.lang.reflect.Field potted = balls[n].getClass().getDeclaredField(flag);
                potted.setAccessible(true);
                potted.setBoolean(balls[n], at == spread.length);
            }
            if (at < spread.length) {
                place(balls[n], spread[at + 1], spread[at + 2]);
            }
        }
        Object unit = game("activeUnit");
        place(unit, 18, 71);
        weakShotToTheLeft();
        e.waitForState(22, 20000);
        playTo(58);
        assertEquals(1, gameNum("activeIndex"));
        int[] spot = (int[]) fieldOf(unit, "targetPos");
        assertTrue(spot[0] >= 200704 && spot[0] <= 1159168 && spot[1] >= -2142208 && spot[1] <= -184320);
        for (int i = 0; i < spread.length; i += 3) {
            long dx = spot[0] - nodeInt(balls[spread[i]], "x");
            long dy = spot[1] - nodeInt(balls[spread[i]], "y");
            assertTrue(dx * dx + dy * dy >= 73728L * 73728L);
        }
    }

    /** Moves the menu's cursor down to the row and chooses it. */
    private void choose(int row) throws Exception {
        while (gameNum("cursor") != row) {
            key(Emulator.DOWN);
        }
        key(Emulator.FIRE);
    }

    /** A key, then the state it leads to. */
    private void keyTo(int code, int state) throws Exception {
        key(code);
        e.waitForState(state, 5000);
    }

    /** A menu row, then the state it leads to. */
    private void chooseTo(int row, int state) throws Exception {
        choose(row);
        e.waitForState(state, 5000);
    }

    /** The pause menu resumes, opens options and help and comes back, and quits to the menu after asking. */
    @Test
    public void pauseMenuResumesOpensOptionsAndHelpAndQuitsAfterAsking() throws Exception {
        toMainMenu();
        toPlayersTurn();
        keyTo(Emulator.LEFT_SOFT, 26);
        keyTo(Emulator.FIRE, 9);
        keyTo(Emulator.LEFT_SOFT, 26);
        chooseTo(2, 38);
        keyTo(Emulator.RIGHT_SOFT, 26);
        chooseTo(3, 29);
        keyTo(Emulator.RIGHT_SOFT, 26);
        chooseTo(5, 28);
        // "No" comes back to the pause menu, "Yes" goes to the main menu.
        keyTo(Emulator.FIRE, 26);
        chooseTo(5, 28);
        key(Emulator.UP);
        keyTo(Emulator.FIRE, 37);
    }

    /** Restart in the pause menu asks first: "No" comes back to the pause menu, "Yes" plays the match again. */
    @Test
    public void pauseMenuRestartAsksThenPlaysTheMatchAgain() throws Exception {
        toMainMenu();
        toPlayersTurn();
        keyTo(Emulator.LEFT_SOFT, 26);
        chooseTo(4, 28);
        assertEquals(5505059, gameNum("dialogMessage"));
        keyTo(Emulator.FIRE, 26);
        chooseTo(4, 28);
        key(Emulator.UP);
        keyTo(Emulator.FIRE, 60);
        playTo(9);
    }

    /** Buy from the pause menu opens the slot's buy URL and ends. */
    @Test
    public void pauseMenuBuyOpensTheBuyUrl() throws Exception {
        toMainMenu();
        toPlayersTurn();
        keyTo(Emulator.LEFT_SOFT, 26);
        choose(1);
        for (int i = 0; i < 50 && !e.destroyed(); i++) {
            Thread.sleep(100);
        }
        assertEquals("http://localhost:8080/buy/3", Emulator.lastUrl());
    }

    /**
     * The pause menu's cursor stands over its box, beside the row it marks, which is drawn from its
     * left edge; moving on leaves no mark behind. Exit's "Yes" ends the game and hands back.
     */
    @Test
    public void pauseMenuMarksTheChosenRowAndExitYesHandsBack() throws Exception {
        toMainMenu();
        toPlayersTurn();
        keyTo(Emulator.LEFT_SOFT, 26);
        Object cursor = game("menuCursor");
        int x = nodeInt(cursor, "x");
        int y = nodeInt(cursor, "y") + 2;
        assertTrue(pixel(x, y) != 0);
        key(Emulator.DOWN);
        assertEquals(0, pixel(x, y));
        y = nodeInt(cursor, "y") + 2;
        assertTrue(pixel(x, y) != 0);
        // "Buy full game", the widest row: the box is bare left of the cursor.
        for (int left = nodeInt(game("menuBox"), "x") + 1; left < x - 3; left++) {
            assertEquals(0, pixel(left, y));
        }
        chooseTo(6, 28);
        key(Emulator.UP);
        key(Emulator.FIRE);
        e.waitFor("screenState", 10, 10000);
    }

    /** A field of one of slot 2's objects (a sprite, a view node). */
    private Object fieldOf(Object object, String name) throws Exception {
        java.lang.reflect.Field f = object.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(object);
    }

    /** An int field of one of slot 2's objects. */
    private int nodeInt(Object node, String name) throws Exception {
        return ((Number) fieldOf(node, name)).intValue();
    }

    /** The colour of a pixel of slot 2's off-screen buffer, the 128x160 picture on its screen. */
    private int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((javax.microedition.lcdui.Image) game("backgroundImage")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * The player's seconds run on the player's turn only; the credit goes on the first one, and at 0
     * the game hands back to the jukebox with one credit less.
     */
    @Test
    public void theBudgetEndsTheGameWithOneCreditLess() throws Exception {
        toMainMenu();
        int before = credits();
        toPlayersTurn();
        Thread.sleep(1000);
        assertTrue(gameNum("baseX") < 90000);
        assertEquals(before - 1, credits());
        // Near the end of the 90 s a launch allows.
        e.field("MDPL.GameCanvas2", "baseX").set(null, 500);
        e.waitFor("screenState", 10, 10000);
        assertEquals(before - 1, credits());
    }

    /** Without a credit, Play starts no match and the game hands back. */
    @Test
    public void noCreditNoPlay() throws Exception {
        e = Emulator.atList();
        ((byte[]) e.get("credits"))[2] = 0;
        e.launchSlotTwo();
        e.waitForState(74, 20000);
        keyTo(Emulator.FIRE, 37);
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        e.waitFor("screenState", 10, 10000);
        assertEquals(0, credits());
    }

    /** The black potted while the player's own balls are still on the table loses the match (61). */
    @Test
    public void theBlackTooEarlyLosesTheMatch() throws Exception {
        toMainMenu();
        toPlayersTurn();
        potTheBlack();
        playTo(61);
        assertEquals(1, gameNum("winnerSide"));
        e.waitFor("screenState", 10, 20000);
    }

    /**
     * A foul that pots the black loses the match for the shooter: the player, on the solids, hits
     * a stripe first, then the own 1 and the black drop into the left middle pocket.
     */
    @Test
    public void theBlackPottedOnAFoulLosesTheMatch() throws Exception {
        toMainMenu();
        toPlayersTurn();
        e.field("MDPL.GameCanvas2", "hasPlayerTurn").set(null, true);
        // The groups as initChannels gives them: the player's words hold the solids, the computer's the stripes.
        e.field("MDPL.GameCanvas2", "isReady").set(null, false);
        int[] words = (int[]) game("channelVolume");
        words[0] = 254;
        words[1] = 254;
        words[4] = 65024;
        words[5] = 65024;
        rackAgain();
        Object[] balls = (Object[]) game("balls");
        place(balls[9], 34, 71);
        place(balls[1], 60, 120);
        place(balls[8], 50, 120);
        place(game("activeUnit"), 40, 71);
        weakShotToTheLeft();
        // Once the stripe has been hit, the own ball, then the black, are put into the pocket.
        Object nine = fieldOf(balls[9], "velocity");
        for (int t = 0; t < 400 && ((int[]) nine)[0] == 0; t++) {
            Thread.sleep(5);
        }
        dropIntoTheLeftMiddlePocket(balls[1]);
        dropIntoTheLeftMiddlePocket(balls[8]);
        playTo(61);
        assertEquals(1, gameNum("winnerSide"));
    }

    /** The black potted once the player's group is cleared wins the match (7). */
    @Test
    public void theBlackAfterTheGroupWinsTheMatch() throws Exception {
        toMainMenu();
        toPlayersTurn();
        // As once the player's group has gone down: the groups are given, and both of the side's
        // words hold the black only.
        e.field("MDPL.GameCanvas2", "isReady").set(null, false);
        int[] words = (int[]) game("channelVolume");
        words[0] = 256;
        words[1] = 256;
        potTheBlack();
        playTo(7);
        assertEquals(0, gameNum("winnerSide"));
        key(Emulator.FIRE);
        e.waitFor("screenState", 10, 20000);
    }
}
