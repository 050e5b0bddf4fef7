package jukebox;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the jukebox in MicroEmulator with no window, as the README's start does, and drives it
 * by key codes. MicroEmulator loads the MIDlet in a class loader of its own, so the running
 * canvas's static state is read by reflection.
 */
final class Emulator {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    /** The URLs the MIDlet asked the platform to open. */
    static final List<String> urls = new ArrayList<String>();

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                String prefix = "MIDlet requests that the device handle the following URL: ";
                if (text != null && text.startsWith(prefix)) {
                    synchronized (urls) {
                        urls.add(text.substring(prefix.length()));
                    }
                }
            }
        });
    }

    /** The record store of the starts: "memory", new at each start, or "file", kept as the README's start keeps it. */
    static String records = "memory";

    final MIDlet midlet;
    final Class<?> canvas;

    private Emulator() throws Exception {
        Headless.main(new String[] {"--rms", records, "--device", "jukebox/device.xml", "--propertiesjad", "jukebox.jad", "jukebox.CMIDlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        canvas = midlet.getClass().getClassLoader().loadClass("jukebox.JukeboxCanvas");
    }

    /** A fresh MIDlet (its classes and statics new), waiting on the title screen. */
    static Emulator atTitle() throws Exception {
        Emulator e = new Emulator();
        e.waitFor("screenState", 1, 10000);
        return e;
    }

    /** A fresh MIDlet on the list of five games. */
    static Emulator atList() throws Exception {
        Emulator e = atTitle();
        e.press(RIGHT_SOFT);
        e.waitFor("screenState", 3, 10000);
        return e;
    }

    Object get(String name) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A static field of another class of the MIDlet, such as a game's. */
    Field field(String className, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** Presses and releases a key, then lets three frames pass so it is read once. */
    void press(int keyCode) throws Exception {
        hold(keyCode, 0);
    }

    /** Holds a key down for ms milliseconds, then lets it go and lets three frames pass. */
    void hold(int keyCode, long ms) throws Exception {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(ms);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(300);
    }

    void waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + num(name) + ", expected " + value + " sub " + num("subState") + " fc " + num("frameCounter") + " paused " + get("paused"));
            }
            Thread.sleep(20);
        }
    }

    void set(String name, Object value) throws Exception {
        Field f = canvas.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** The colour of a pixel of the jukebox's 240x320 picture. */
    int pixel(int x, int y) throws Exception {
        int[] rgb = new int[1];
        ((Image) get("backBuffer")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The platform's pause, and its resume some frames later. */
    void pause() throws Exception {
        access().pauseApp();
        Thread.sleep(300);
    }

    void resume() throws Exception {
        access().startApp();
        Thread.sleep(300);
    }

    /** Ends this MIDlet's loop, so that a test leaves no jukebox running. */
    void close() throws Exception {
        set("exitRequested", Boolean.TRUE);
        set("paused", Boolean.FALSE);
        // The host then makes its own launcher current. Until it has, the host would look for
        // the next MIDlet's resources through this one's class loader, which no longer finds them.
        for (int i = 0; i < 250 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Thread.sleep(20);
        }
        // ... and shows its list, which would hide a canvas that is shown meanwhile.
        MIDlet launcher = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 150 && launcher != null && launcher != midlet && !launcherShown(launcher); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    private static boolean launcherShown(MIDlet launcher) {
        MIDletAccess a = MIDletBridge.getMIDletAccess(launcher);
        return a != null && a.getDisplayAccess() != null && a.getDisplayAccess().getCurrent() != null;
    }

    MIDletAccess access() {
        return MIDletBridge.getMIDletAccess(midlet);
    }

    /** True once the MIDlet has asked to be ended. */
    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** A static field of another class of the MIDlet, such as MDPL.GameCanvas2. */
    Object getOf(String className, String name) throws Exception {
        Field f = midlet.getClass().getClassLoader().loadClass(className).getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** A fresh MIDlet with slot 2's game launched from the list, its canvas created. */
    static Emulator atSlotTwo() throws Exception {
        Emulator e = atList();
        e.launchSlotTwo();
        return e;
    }

    /** From the list, slot 2's page and its launch row; returns once the game's canvas exists. */
    void launchSlotTwo() throws Exception {
        Emulator e = this;
        e.press(DOWN);
        e.press(DOWN);
        e.press(FIRE);
        e.press(FIRE);
        e.press(DOWN);
        e.press(FIRE);
        for (int i = 0; i < 500 && e.getOf("MDPL.StageThree", "canvas") == null; i++) {
            Thread.sleep(20);
        }
    }

    /** The state on top of slot 2's state stack. */
    int mdplState() throws Exception {
        Object c = getOf("MDPL.StageThree", "canvas");
        Field s = c.getClass().getDeclaredField("stateStack");
        Field t = c.getClass().getDeclaredField("stackTop");
        s.setAccessible(true);
        t.setAccessible(true);
        return ((int[]) s.get(c))[t.getInt(c)];
    }

    /** Waits until slot 2's top state is the given one. */
    void waitForState(int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (mdplState() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MDPL state stayed " + mdplState() + ", expected " + state);
            }
            Thread.sleep(20);
        }
    }

    static String lastUrl() {
        synchronized (urls) {
            return urls.isEmpty() ? null : urls.get(urls.size() - 1);
        }
    }
}
