package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Starts the built jar in MicroEmulator's Headless (record stores in memory) and reaches into the
 * running MIDlet, whose classes the emulator loads from the jar, by reflection.
 */
final class Emulator {
    static final int INIT = 0, MENU = 1, GAME = 3, PAUSED = 4;
    final MIDlet midlet;

    private Emulator(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts the MIDlet with the device language given; a fresh start has no stored data. */
    static Emulator start(String language, boolean fresh) throws Exception {
        Locale.setDefault(new Locale(language));
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] { "target/game.jar" });
        } else {
            if (fresh) {
                ((MemoryRecordStoreManager) MIDletBridge.getRecordStoreManager()).deleteStores();
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        Emulator emulator = new Emulator(MIDletBridge.getCurrentMIDlet());
        emulator.waitUntil(() -> emulator.get("sceneManager") != null);
        return emulator;
    }

    /** Starts the MIDlet and waits past the splash, which shows for a second, for the main menu. */
    static Emulator menu(String language, boolean fresh) throws Exception {
        Emulator emulator = start(language, fresh);
        emulator.waitUntil(() -> emulator.get("gameScreen.sceneManager") != null);
        Thread.sleep(1200);
        emulator.waitForState(MENU);
        return emulator;
    }

    Object get(String path) {
        Object target = midlet;
        for (String name : path.split("\\.")) {
            target = field(target, name);
        }
        return target;
    }

    void set(String path, Object value) {
        int dot = path.lastIndexOf('.');
        field(dot < 0 ? midlet : get(path.substring(0, dot)), path.substring(dot + 1), value, true);
    }

    static Object field(Object target, String name) {
        return field(target, name, null, false);
    }

    private static Object field(Object target, String name, Object value, boolean write) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (write) {
                    f.set(target, value);
                }
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls a method of the MIDlet, or of the object a path leads to, by name and argument count. */
    Object call(String path, Object... args) throws Exception {
        int dot = path.lastIndexOf('.');
        Object target = dot < 0 ? midlet : get(path.substring(0, dot));
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(path.substring(dot + 1)) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new IllegalArgumentException(path);
    }

    int state() {
        return (Integer) get("state");
    }

    void waitForState(int state) throws Exception {
        waitUntil(() -> state() == state);
    }

    /** Waits for the level to be loaded and for the game to have seen the key that started it let go. */
    void waitForPlay() throws Exception {
        waitUntil(() -> state() == GAME && (Boolean) get("gameScreen.running") && (Integer) get("gameScreen.lastKeys") == 0);
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
        }
    }

    Display display() {
        return Display.getDisplay(midlet);
    }

    /** Holds a game action's key for the time given, then lets it go. */
    void hold(int gameAction, long ms) throws Exception {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        int keyCode = ((Canvas) get("gameScreen")).getKeyCode(gameAction);
        access.keyPressed(keyCode);
        Thread.sleep(ms);
        access.keyReleased(keyCode);
        Thread.sleep(100);
    }

    void press(int gameAction) throws Exception {
        hold(gameAction, 50);
    }

    /**
     * Walks down the current menu to the item with the action given and chooses it. Each key waits
     * for the menu to have ticked since it was shown, and for the last step to have been taken.
     */
    void choose(int action) throws Exception {
        waitUntil(() -> (Integer) get("sceneManager.lastKeys") != -1);
        for (int i = 0; i < 16 && ((int[]) get("sceneManager.actions"))[selected()] != action; i++) {
            int before = selected();
            press(Canvas.DOWN);
            waitUntil(() -> selected() != before);
        }
        press(Canvas.FIRE);
    }

    private int selected() {
        return (Integer) get("sceneManager.selected");
    }
}
