package game.core;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

public final class Launcher {

    public Launcher() {
        // Only set after the CMIDlet constructor has run, so GameEngine receives the running
        // MIDlet.
        GameEngine.midlet = CMIDlet.midlet;

        new GameEngine();
    }

    /**
     * The engine's game is not in the source, so launching hands straight back to the jukebox, as
     * a game that ends does, once the frame that launched it has been painted.
     */
    public static void launch() {
        Display.getDisplay(GameEngine.midlet).callSerially(new Runnable() {
            public void run() {
                CMIDlet.midlet.destroyApp(true);
            }
        });
    }

    public static void dispose() {
        // Skips disposal when no player exists.
        if (GameEngine.player != null)
            GameEngine.player.dispose();
    }
}
