package game.core;

import jukebox.CMIDlet;

public final class Launcher {

    public Launcher() {
        // Only set after the CMIDlet constructor has run, so GameEngine receives the running
        // MIDlet.
        GameEngine.midlet = CMIDlet.midlet;

        new GameEngine();
    }

    public static void dispose() {
        // Skips disposal when no player exists.
        if (GameEngine.player != null)
            GameEngine.player.dispose();
    }
}
