package MDPL;

import javax.microedition.midlet.MIDlet;

import jukebox.CMIDlet;
import jukebox.JukeboxCanvas;

/**
 * Host of slot 2's game. The jukebox constructs it in its paint() and calls launch() about three
 * seconds later; launch only creates the canvas and shows it, and the game then runs on the
 * canvas's own thread until it hands back through onExit and destroyApp.
 */
public final class StageThree {

    /**
     * The jukebox's MIDlet. The game shows its canvas on this MIDlet's display, keeps running while
     * it is set and ends by calling its destroyApp(true), which hands back to the jukebox.
     */
    public static CMIDlet midlet;
    /**
     * The same MIDlet, read by the game for its application properties.
     */
    public static MIDlet app;
    /**
     * The host constructed last; the game calls its reset() when it disposes its views.
     */
    public static StageThree instance;
    /**
     * True while the game's canvas is not on screen: before the first showScreen and between
     * hideNotify and showNotify. The game neither paints nor counts time while it is set.
     */
    public static boolean hidden;
    /**
     * Set by showNotify when the canvas comes back; the next paint redraws the views of the
     * screen in front and clears it.
     */
    public static boolean resumed;
    /**
     * The game's canvas, created by launch.
     */
    static GameCanvas2 canvas;

    public StageThree() {
        midlet = CMIDlet.midlet;
        app = midlet;
        instance = this;
        // Not shown yet, so the first showScreen makes the canvas current.
        hidden = true;
        resumed = false;
    }

    /**
     * Creates the canvas, whose constructor starts the game thread, and shows it. The thread waits
     * until showScreen has built the off-screen buffer, so this returns as soon as the first
     * state has been entered.
     */
    public static void launch() {
        canvas = new GameCanvas2();
        canvas.showScreen();
    }

    /**
     * Called by the game thread when the game ends, with the name of the buy URL's application
     * property when the player chose to buy the game and null otherwise. A buy goes to the
     * jukebox's store screen, which opens the URL and ends the MIDlet itself; midlet is then
     * cleared so the game does not end it a second time. Without a URL the game goes on to
     * midlet.destroyApp(true).
     */
    static void onExit(String urlKey) {
        if (urlKey != null) {
            midlet = null;
            JukeboxCanvas.openStoreScreen();
        }
    }

    /**
     * Drops a pending resume: the game calls this when it disposes its views, so a resume
     * redraw left over from before must not mark them for drawing again.
     */
    void reset() {
        resumed = false;
    }
}
