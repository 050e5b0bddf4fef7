/*
 * Keeps itself and one JukeboxCanvas in static fields, shows the canvas on start and pauses it on
 * pause. destroyApp, which Launcher also calls, exits only outside states 13 and 14.
 */
package jukebox;

import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {

    public static CMIDlet midlet;
    public static JukeboxCanvas player;

    public CMIDlet() {
        // Store self as static reference (used by Launcher without needing to pass midlet)
        midlet = this;

        player = new JukeboxCanvas();
    }

    public void startApp() {
        player.showOnDisplay();
    }

    public void pauseApp() {
        player.pause();
    }

    public void destroyApp(boolean unconditional) {
        switch (JukeboxCanvas.screenState) {
            // Only advances to 14; the MIDlet stays alive.
            case 13:
            {
                JukeboxCanvas.screenState = 14;
                break;
            }
            // Clears the exit flag and reopens credits on a restarted thread instead of exiting.
            case 14:
            {
                JukeboxCanvas.exitRequested = false;
                JukeboxCanvas.openCreditsScreen();
                player.startThread();
                startApp();
                break;
            }
            default:
            {
                // Normal exit
                notifyDestroyed();
                break;
            }
        }
    }
}
