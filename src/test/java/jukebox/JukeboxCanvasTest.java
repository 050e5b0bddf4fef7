package jukebox;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JukeboxCanvasTest {

    @Test
    public void introTitleLoadingAndList() throws Exception {
        Emulator e = Emulator.atList();
        assertEquals(0, e.num("selectedIndex"));
        e.press(Emulator.DOWN);
        assertEquals(1, e.num("selectedIndex"));
    }
}
