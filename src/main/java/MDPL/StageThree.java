package MDPL;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

/**
 * Stand-in for slot 2's game, whose code is not in this build: launching it hands straight back
 * to the jukebox, as a game that ends does.
 */
public final class StageThree {

    /**
     * The hand-back runs once the jukebox's frame that launched the stage has been painted.
     */
    public static void launch() {
        Display.getDisplay(CMIDlet.midlet).callSerially(new Runnable() {
            public void run() {
                CMIDlet.midlet.destroyApp(true);
            }
        });
    }
}
