package BRBO;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import jukebox.CMIDlet;
import jukebox.JukeboxCanvas;

/**
 * Slot 0's host: the jukebox builds it and launches BRBO's GameScreen through it. The game's end
 * calls release() and then CMIDlet.midlet.destroyApp(true), which brings the jukebox back.
 */
public final class StageOne {

    /** The running game screen; null before the first launch and after release(). */
    public static GameScreen gameScreen;
    public static CMIDlet midlet;
    /** The MIDlet whose application properties the game reads. */
    public static MIDlet instance;

    public StageOne() {
        midlet = CMIDlet.midlet;
        instance = midlet;
    }

    /**
     * Shows a new game screen and starts its thread; the game then runs on its own.
     */
    public static void launch() {
        gameScreen = new GameScreen();
        Display.getDisplay(CMIDlet.midlet).setCurrent(gameScreen);
        new Thread(gameScreen).start();
    }

    /**
     * Resets the static state that the game's run leaves behind, so that the next launch starts
     * as the first did: the data read position, the 120 s of timed play, the loop flags, the
     * mini-game step (which would make hiding the ended game queue its in-game menu), the in-game
     * menu flag, the sound, the one-time hint and the mini-game alternation.
     */
    public static void release() {
        GameScreen.readOffset = 0;
        GameScreen.phaseElapsed = 0;
        GameScreen.stateFlags = 0;
        GameScreen.currentState = 0;
        GameScreen.soundOn = true;
        GameScreen.musicEnabled = true;
        Screens.inGameMenuOpen = false;
        Screens.toggleCount = 0;
        gameScreen = null;
    }

    /**
     * Main menu entry 0 and in-game menu entry 1: opens slot 0's buy link, which ends the MIDlet.
     */
    public static void leaveGame() {
        JukeboxCanvas.openStoreScreen();
    }
}
