package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Slot 2's game, launched from the jukebox's list by keys, as a player reaches it. States are the
 * top of MDPL.GameCanvas2's state stack: 74 title, 37 main menu, 38 options, 29 help topics,
 * 69 help page, 66 about, 28 question, 2 loading, 60 match introduction, 4 turns, 21 balls
 * rolling, 22 result of a shot.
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
        key(Emulator.FIRE);
        e.waitForState(37, 5000);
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
        key(Emulator.FIRE);
        e.waitForState(38, 5000);
        // Sound row: fire switches it.
        boolean sound = (Boolean) e.getOf("MDPL.GameCanvas2", "introShown");
        key(Emulator.FIRE);
        assertEquals(!sound, e.getOf("MDPL.GameCanvas2", "introShown"));
        key(Emulator.RIGHT_SOFT);
        e.waitForState(37, 5000);
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        e.waitForState(29, 5000);
        key(Emulator.FIRE);
        e.waitForState(69, 5000);
        // Back goes to the topics, and back again to the menu.
        key(Emulator.RIGHT_SOFT);
        e.waitForState(29, 5000);
        key(Emulator.RIGHT_SOFT);
        e.waitForState(37, 5000);
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        e.waitForState(66, 5000);
        key(Emulator.RIGHT_SOFT);
        e.waitForState(37, 5000);
    }

    /** Exit asks first; "No" stays, "Yes" ends the game and the jukebox's after-stage screen follows. */
    @Test
    public void exitAsksThenHandsBackToTheJukebox() throws Exception {
        toMainMenu();
        key(Emulator.UP);
        key(Emulator.UP);
        key(Emulator.FIRE);
        e.waitForState(28, 5000);
        key(Emulator.FIRE);
        e.waitForState(37, 5000);
        key(Emulator.FIRE);
        e.waitForState(28, 5000);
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
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        e.waitForState(60, 10000);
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
        key(Emulator.DOWN);
        key(Emulator.FIRE);
        e.waitForState(60, 10000);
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
        Object c = e.getOf("MDPL.StageThree", "canvas");
        java.lang.reflect.Field s = c.getClass().getDeclaredField("stateStack");
        s.setAccessible(true);
        assertEquals(22, ((int[]) s.get(c))[1]);
    }
}
