package game.core;

import jukebox.CMIDlet;

/**
 * Stand-in for slot 3's game engine, whose code is not in the source: it holds the members that
 * Launcher uses and runs no game.
 */
public final class GameEngine {

    public static CMIDlet midlet;

    // The engine's running player; the stand-in starts none, so it stays null.
    public static GameEngine player;

    public void dispose() {
    }
}
