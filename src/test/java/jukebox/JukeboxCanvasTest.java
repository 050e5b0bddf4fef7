/*
 * Drives the jukebox canvas through an Emulator with key presses, pause and resume, then checks
 * its state by reading fields by name (screenState, selectedIndex, subState, animState) and by
 * reading pixels. Each test starts a fresh emulator at the title or the list and stores it in the
 * shared field, and the @After method closes it. Slides and label scrolling run on their own time,
 * so tests sleep a fixed while before reading state. Tests that end the jukebox check the last URL
 * Emulator recorded and that the canvas was destroyed.
 */
package jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The jukebox's jobs, each by keys from the start, and the rules they rest on.
 */
public class JukeboxCanvasTest {

    /**
     * Written by each test and read by close; it stays null if a test fails before creating it,
     * which is why close checks it.
     */
    private Emulator e;

    /**
     * Runs after every test, passed or failed, so no emulator stays open into the next test.
     */
    @After
    public void close() throws Exception {
        if (e != null) {
            e.close();
        }
    }

    /** The loading bar grows with the pictures loaded, from empty to full. */
    @Test
    public void titleLeadsThroughLoadingToTheList() throws Exception {
        e = Emulator.atTitle();
        e.press(Emulator.LEFT_SOFT);
        assertTrue((Boolean) e.get("optionChecked"));
        // After the emulator reaches screenState 2, this loop polls selectedIndex every 10 ms
        // until it reaches 2 and only then reads the pixel.
        e.waitFor("screenState", 2, 2000);
        while (e.num("selectedIndex") < 2) {
            Thread.sleep(10);
        }
        // Bar: 160 px wide at y 200, centred; its right end is still unfilled.
        assertEquals(0xFFFFFF, e.pixel(120 + 78, 204));
        e.waitFor("screenState", 3, 5000);
    }

    @Test
    public void listMovesAndWraps() throws Exception {
        e = Emulator.atList();
        e.press(Emulator.DOWN);
        assertEquals(1, e.num("selectedIndex"));
        e.press(Emulator.UP);
        e.press(Emulator.UP);
        // From 1, the first UP reaches 0 and the second wraps to 4, so the rows are 0 to 4, and
        // DOWN from 4 wraps back to 0.
        assertEquals(4, e.num("selectedIndex"));
        e.press(Emulator.DOWN);
        assertEquals(0, e.num("selectedIndex"));
    }

    /** Slot 0's name is wider than its box and scrolls; slot 1's fits and stays. */
    @Test
    public void onlyLabelsThatDoNotFitScroll() throws Exception {
        e = Emulator.atList();
        // Two seconds is long enough for the first element of animState to move off 0 when the
        // label scrolls.
        Thread.sleep(2000);
        assertTrue(((int[]) e.get("animState"))[0] > 0);
        e.press(Emulator.DOWN);
        Thread.sleep(2000);
        assertEquals(0, ((int[]) e.get("animState"))[0]);
    }

    @Test
    public void pagesSlideBothWaysAcrossSix() throws Exception {
        e = Emulator.atList();
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(4, e.num("screenState"));
        assertEquals(1, e.num("subState"));
        e.press(Emulator.RIGHT);
        Thread.sleep(700);
        assertEquals(2, e.num("subState"));
        e.press(Emulator.LEFT);
        Thread.sleep(700);
        e.press(Emulator.LEFT);
        Thread.sleep(700);
        e.press(Emulator.LEFT);
        Thread.sleep(700);
        // Starting from page 2, three LEFTs step to 1, then 0, then wrap to 5, and the RIGHT after
        // that wraps from 5 to 0.
        assertEquals(5, e.num("subState"));
        e.press(Emulator.RIGHT);
        Thread.sleep(700);
        assertEquals(0, e.num("subState"));
    }

    @Test
    public void pageFiveOpensItsUrlAndEnds() throws Exception {
        e = Emulator.atList();
        e.press(Emulator.FIRE);
        // Slot 0 opens on page 0, so a single LEFT wraps straight to page 5.
        e.press(Emulator.LEFT);
        Thread.sleep(700);
        e.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals("http://localhost:8080/more", Emulator.lastUrl());
        assertTrue(e.destroyed());
    }

    @Test
    public void rowZeroOpensTheSlotsBuyUrlAndEnds() throws Exception {
        e = Emulator.atList();
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        assertEquals(8, e.num("screenState"));
        e.press(Emulator.FIRE);
        Thread.sleep(500);
        // Slot 2 was chosen, and its URL ends in 3, as slot 1's ends in 2 further down.
        assertEquals("http://localhost:8080/buy/3", Emulator.lastUrl());
        assertTrue(e.destroyed());
    }

    /** Row 1 launches slot 1; its stage hands back and the after-stage screen shows its credits. */
    @Test
    public void rowOneLaunchesTheSlotAndComesBack() throws Exception {
        e = Emulator.atList();
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(9, e.num("screenState"));
        // Allows up to 10 s for the launched stage to hand back before the after-stage screen,
        // state 10, is expected.
        e.waitFor("screenState", 10, 10000);
        assertEquals(1, e.num("selectedSlot"));
        assertEquals(5, e.canvas.getMethod("getCredits").invoke(null));
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(11, e.num("screenState"));
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        Thread.sleep(500);
        assertEquals("http://localhost:8080/buy/2", Emulator.lastUrl());
        assertTrue(e.destroyed());
    }

    @Test
    public void menuResumeAboutAndBackToList() throws Exception {
        e = Emulator.atList();
        e.press(Emulator.FIRE);
        e.press(Emulator.LEFT_SOFT);
        assertEquals(6, e.num("screenState"));
        e.press(Emulator.FIRE);
        assertEquals(4, e.num("screenState"));
        e.press(Emulator.LEFT_SOFT);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(7, e.num("screenState"));
        assertEquals("Version 1.0.0", e.get("versionLabel"));
        e.press(Emulator.RIGHT_SOFT);
        assertEquals(4, e.num("screenState"));
        e.press(Emulator.LEFT_SOFT);
        e.press(Emulator.DOWN);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        assertEquals(3, e.num("screenState"));
    }

    /** Exit asks first: its row 0 is a title the cursor never reaches; cancel, then exit. */
    @Test
    public void exitConfirmsAndCancels() throws Exception {
        e = Emulator.atList();
        e.press(Emulator.LEFT_SOFT);
        e.press(Emulator.UP);
        assertEquals(2, e.num("selectedIndex"));
        e.press(Emulator.FIRE);
        assertEquals(11, e.num("screenState"));
        assertEquals(2, e.num("selectedIndex"));
        e.press(Emulator.DOWN);
        // The confirmation opens with the cursor on row 2, and DOWN wraps to 1 without stopping on
        // row 0. Row 2 cancels back to state 5, and row 1 ends the jukebox.
        assertEquals(1, e.num("selectedIndex"));
        e.press(Emulator.UP);
        assertEquals(2, e.num("selectedIndex"));
        e.press(Emulator.FIRE);
        assertEquals(5, e.num("screenState"));
        e.press(Emulator.FIRE);
        e.press(Emulator.DOWN);
        e.press(Emulator.FIRE);
        Thread.sleep(500);
        assertTrue(e.destroyed());
    }

    /** A pause opens the menu of the screen it came on, and the jukebox runs on after it. */
    @Test
    public void pauseOpensTheScreensMenuAndResumes() throws Exception {
        e = Emulator.atList();
        e.pause();
        e.resume();
        assertEquals(5, e.num("screenState"));
        e.press(Emulator.FIRE);
        assertEquals(3, e.num("screenState"));
        e.press(Emulator.FIRE);
        e.pause();
        e.resume();
        // Paused on a page, the menu (6) resumes to the page (4). Paused on state 8, the same menu
        // resumes to 8.
        assertEquals(6, e.num("screenState"));
        e.press(Emulator.FIRE);
        e.press(Emulator.FIRE);
        e.pause();
        e.resume();
        assertEquals(6, e.num("screenState"));
        e.press(Emulator.FIRE);
        assertEquals(8, e.num("screenState"));
    }
}
