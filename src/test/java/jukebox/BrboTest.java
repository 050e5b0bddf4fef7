package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Slot 0's game, launched as the jukebox launches it and driven by keys. MicroEmulator runs one
 * MIDlet per JVM reliably, so the tests share one jukebox and run in name order: the first
 * launches slot 0 from the list; once a game has ended, the next launch goes the way of the two
 * rows' play row (the after-stage screen offers no way back to the list). The game's state is
 * read from BRBO.GameScreen: the head of its event queue is the screen shown (3 splash, 4 title,
 * 5 main menu, 9 help, 10 about, 11 options, 14 and 25 the timed test's mini-games, 26 the in-game
 * menu, 27 a confirm), currentState the step of the screen or mini-game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BrboTest {

    static final String GAME = "BRBO.GameScreen";

    static Emulator e;

    interface Check {
        boolean ok() throws Exception;
    }

    @BeforeClass
    public static void start() throws Exception {
        // A file store, as the README's start keeps, in a home of its own.
        System.setProperty("user.home", java.nio.file.Files.createTempDirectory("jukebox").toString());
        Emulator.records = "file";
        e = Emulator.atList();
    }

    static int game(String name) throws Exception {
        return ((Number) e.field(GAME, name).get(null)).intValue();
    }

    static void set(String name, int value) throws Exception {
        e.field(GAME, name).setInt(null, value);
    }

    static int head() throws Exception {
        int[] queue = (int[]) e.field(GAME, "eventQueue").get(null);
        return queue == null ? -1 : queue[game("queueHead")];
    }

    static int levelData(int i) throws Exception {
        return ((int[]) e.field(GAME, "levelData").get(null))[i];
    }

    static String text(int i) throws Exception {
        String[] texts = (String[]) e.field(GAME, "stringCache").get(null);
        return texts == null ? null : texts[i];
    }

    static int credits() throws Exception {
        return ((byte[]) e.get("credits"))[0];
    }

    static void waitUntil(String what, long ms, Check c) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what + " (screen " + head() + ", step " + game("currentState") + ")");
            }
            Thread.sleep(20);
        }
    }

    static void waitHead(final int screen) throws Exception {
        waitUntil("screen " + screen, 15000, () -> head() == screen);
    }

    static void waitStep(final int step) throws Exception {
        waitUntil("step " + step, 15000, () -> game("currentState") == step);
    }

    /**
     * Slot 0 on its main menu: launched from the list the first time (fire opens its page, fire
     * its two rows, down and fire play), from the after-stage screen later, the way the two rows'
     * play row does it (pushState(9, 0, 0)); past the title and the menu's hint.
     */
    static void atMainMenu() throws Exception {
        if (e.num("screenState") == 3) {
            e.press(Emulator.FIRE);
            e.press(Emulator.FIRE);
            e.press(Emulator.DOWN);
            e.press(Emulator.FIRE);
            assertEquals(9, e.num("screenState"));
        } else if (e.num("screenState") == 10) {
            Method push = e.canvas.getDeclaredMethod("pushState", int.class, int.class, int.class);
            push.setAccessible(true);
            push.invoke(null, 9, 0, 0);
        } else {
            // The game is running (the jukebox waits in state 14) on its main menu.
            assertEquals(14, e.num("screenState"));
            assertEquals(5, head());
            for (int i = 0; i < 9 && game("navCursor") > 0; i++) {
                e.press(Emulator.UP);
            }
            assertEquals(0, game("navCursor"));
            return;
        }
        waitHead(3);
        waitHead(4);
        e.press(Emulator.FIRE);
        waitHead(5);
        waitStep(8);
        e.press(Emulator.UP);
        waitStep(1);
    }

    /** Moves the main menu's cursor down to the entry and opens it. */
    static void choose(int entry) throws Exception {
        while (game("navCursor") < entry) {
            e.press(Emulator.DOWN);
        }
        assertEquals(entry, game("navCursor"));
        e.press(Emulator.FIRE);
    }

    /** Main menu entry 1, and the mini-game's first question after its intro and countdown. */
    static void startTimedTest(int miniGame) throws Exception {
        choose(1);
        waitHead(miniGame);
        waitStep(0);
        e.press(Emulator.FIRE);
        waitStep(4);
    }

    /** In the mini-game's question, past its intro if it has just begun; else a new timed test. */
    static void inMiniGame(int miniGame) throws Exception {
        if (head() != miniGame) {
            atMainMenu();
            e.field("BRBO.Screens", "toggleCount").setInt(null, miniGame == 14 ? 0 : 1);
            startTimedTest(miniGame);
            return;
        }
        waitUntil("the intro or a question", 15000, () -> game("currentState") == 0 || game("currentState") == 4);
        if (game("currentState") == 0) {
            e.press(Emulator.FIRE);
        }
        waitStep(4);
    }

    /** The in-game menu's exit, confirmed: the game ends and the jukebox comes back. */
    static void exitFromInGameMenu() throws Exception {
        e.press(Emulator.LEFT_SOFT);
        waitHead(26);
        for (int i = 0; i < 6; i++) {
            e.press(Emulator.DOWN);
        }
        e.press(Emulator.FIRE);
        waitHead(27);
        e.press(Emulator.LEFT_SOFT);
        waitForJukebox();
    }

    static void waitForJukebox() throws Exception {
        e.waitFor("screenState", 10, 15000);
    }

    @Test
    public void t01_slot0LaunchesSplashTitleAndMainMenu() throws Exception {
        atMainMenu();
        assertEquals("BRBO.GameScreen", e.access().getDisplayAccess().getCurrent().getClass().getName());
        assertEquals("Credits: 5", text(0));
    }

    @Test
    public void t02_optionsTurnTheSoundOnAndOff() throws Exception {
        atMainMenu();
        choose(5);
        waitHead(11);
        waitStep(1);
        // The jukebox's title was left with the right soft key: sound off.
        assertFalse(((Boolean) e.field(GAME, "soundOn").get(null)).booleanValue());
        e.press(Emulator.FIRE);
        assertEquals("Sound: on", text(4));
        e.press(Emulator.FIRE);
        assertEquals("Sound: off", text(4));
        e.press(Emulator.RIGHT_SOFT);
        waitHead(5);
    }

    @Test
    public void t03_aboutShowsTheVersion() throws Exception {
        atMainMenu();
        choose(6);
        waitHead(10);
        assertTrue(text(0), text(0).contains("Version 1.0.0|"));
        e.press(Emulator.RIGHT_SOFT);
        waitHead(5);
    }

    @Test
    public void t04_helpShowsCategoriesAndGames() throws Exception {
        atMainMenu();
        choose(7);
        waitHead(9);
        int[] cursor = (int[]) e.field("BRBO.Screens", "cursor").get(null);
        String[] labels = (String[]) e.field("BRBO.Screens", "labels").get(null);
        assertEquals("Logic", labels[cursor[0]]);
        e.press(Emulator.RIGHT);
        assertEquals("Numbers", labels[cursor[0]]);
        e.press(Emulator.DOWN);
        e.press(Emulator.RIGHT);
        assertEquals("Sums", labels[4 + 3 * cursor[0] + cursor[1]]);
        e.press(Emulator.RIGHT_SOFT);
        waitHead(5);
    }

    @Test
    public void t05_balanceRightAndWrongAnswers() throws Exception {
        inMiniGame(14);
        int right = game("correctCount");
        int wrong = game("wrongCount");
        // [5] is the position of the answer, [17] the cursor's.
        while (levelData(17) != levelData(5)) {
            e.press(Emulator.RIGHT);
        }
        e.press(Emulator.FIRE);
        waitStep(5);
        assertEquals(right + 1, game("correctCount"));
        waitStep(4);
        if (levelData(17) == levelData(5)) {
            e.press(Emulator.RIGHT);
        }
        e.press(Emulator.FIRE);
        waitStep(6);
        assertEquals(wrong + 1, game("wrongCount"));
    }

    @Test
    public void t06_inGameMenuResumesTogglesSoundHelpsAndQuitsToTheMenu() throws Exception {
        inMiniGame(14);
        e.press(Emulator.LEFT_SOFT);
        waitHead(26);
        e.press(Emulator.FIRE);
        waitHead(14);
        e.press(Emulator.LEFT_SOFT);
        waitHead(26);
        for (int i = 0; i < 4; i++) {
            e.press(Emulator.DOWN);
        }
        e.press(Emulator.FIRE);
        assertTrue(((Boolean) e.field(GAME, "soundOn").get(null)).booleanValue());
        e.press(Emulator.FIRE);
        assertFalse(((Boolean) e.field(GAME, "soundOn").get(null)).booleanValue());
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        waitHead(9);
        e.press(Emulator.RIGHT_SOFT);
        waitHead(26);
        e.press(Emulator.UP);
        e.press(Emulator.UP);
        e.press(Emulator.FIRE);
        waitHead(27);
        e.press(Emulator.LEFT_SOFT);
        waitHead(5);
        waitStep(1);
    }

    @Test
    public void t07_shapeReflectionRightAndWrongAnswers() throws Exception {
        // The timed test alternates its two mini-games; this one is the second.
        inMiniGame(25);
        int right = game("correctCount");
        int wrong = game("wrongCount");
        // [122] is the column of the answer, selection the cursor's.
        while (game("selection") != levelData(122)) {
            e.press(Emulator.RIGHT);
        }
        e.press(Emulator.FIRE);
        waitStep(5);
        assertEquals(right + 1, game("correctCount"));
        waitStep(4);
        if (game("selection") == levelData(122)) {
            e.press(Emulator.RIGHT);
        }
        e.press(Emulator.FIRE);
        waitStep(6);
        assertEquals(wrong + 1, game("wrongCount"));
    }

    @Test
    public void t08_timeUpMovesToTheNextMiniGame() throws Exception {
        inMiniGame(25);
        // The mini-game's 60 s, not the 120 s of timed play, are nearly up.
        set("elapsedMs", 58000);
        waitStep(1);
        waitHead(14);
    }

    @Test
    public void t09_inGameMenuExitHandsBack() throws Exception {
        inMiniGame(14);
        exitFromInGameMenu();
    }

    @Test
    public void t10_exitAsksFirstThenHandsBack() throws Exception {
        atMainMenu();
        int before = credits();
        choose(8);
        waitHead(27);
        e.press(Emulator.RIGHT_SOFT);
        waitHead(5);
        e.press(Emulator.FIRE);
        waitHead(27);
        e.press(Emulator.LEFT_SOFT);
        waitForJukebox();
        assertEquals(before, credits());
    }

    @Test
    public void t11_theTimedTestSpendsACreditAndItsCapHandsBack() throws Exception {
        atMainMenu();
        final int before = credits();
        assertEquals("Credits: " + before, text(0));
        startTimedTest(14);
        waitUntil("the credit spent", 5000, () -> credits() == before - 1);
        // Near the end of the 120 s of timed play that a launch allows.
        set("phaseElapsed", 118000);
        waitForJukebox();
        assertEquals(before - 1, ((Number) e.canvas.getMethod("getCredits").invoke(null)).intValue());
        // A second launch starts clean: its timed play counts from 0 again.
        atMainMenu();
        startTimedTest(14);
        assertTrue(game("phaseElapsed") < 60000);
        exitFromInGameMenu();
    }

    /** A new start reads the credits that the last one left in its store. */
    @Test
    public void t12_aNewStartKeepsTheCreditsSpent() throws Exception {
        int left = credits();
        assertTrue(left < 5);
        e.close();
        e = Emulator.atList();
        assertEquals(left, ((Number) e.canvas.getMethod("getCredits").invoke(null)).intValue());
    }

    @Test
    public void t13_noCreditNoTimedTest() throws Exception {
        ((byte[]) e.get("credits"))[0] = 0;
        atMainMenu();
        assertEquals("Credits: 0", text(0));
        set("gameMode", 0);
        choose(1);
        waitForJukebox();
        assertEquals(0, game("gameMode"));
        assertEquals(0, credits());
    }

    @Test
    public void t14_mainMenuEntry0OpensTheBuyLink() throws Exception {
        atMainMenu();
        choose(0);
        waitUntil("the MIDlet's end", 5000, () -> e.destroyed());
        assertEquals("http://localhost:8080/buy/1", Emulator.lastUrl());
    }
}
