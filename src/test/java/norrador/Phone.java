package norrador;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts InterPhace in MicroEmulator's headless host, in this JVM, with an in-memory RecordStore,
 * and presses the phone's keys. Surefire gives every test class a JVM of its own.
 */
final class Phone {

    private Phone() {
    }

    /** Starts the MIDlet and waits until the menu canvas has a menu up. */
    static InterPhace start() throws Exception {
        if (InterPhace.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "norrador.InterPhace" });
        }
        waitFor(new Condition() {
            public boolean met() {
                return InterPhace.instance != null && current() instanceof BluetoothMenuCanvas
                        && InterPhace.instance.getState() != 0;
            }
        });
        return InterPhace.instance;
    }

    /** First start through the start language menu (English) and the player form to the main menu. */
    static InterPhace toMainMenu() throws Exception {
        InterPhace app = start();
        choose(0);
        enter((ChoiceScreen) current(), app.getSettings().getPlayerName());
        return app;
    }

    /** Types text into the player form and chooses its OK command. */
    static void enter(ChoiceScreen form, String text) {
        ((TextField) form.get(0)).setString(text);
        form.commandAction(new Command("", Command.OK, 1), form);
    }

    /** Closes the MIDlet as the phone does, and starts a new one on the same RecordStore. */
    static InterPhace restart() throws Exception {
        InterPhace.quitApp();
        InterPhace.instance = null;
        Thread.sleep(500);
        Field common = Common.class.getDeclaredField("instance");
        common.setAccessible(true);
        ((Common) common.get(null)).initMIDlet(true);
        return start();
    }

    static Displayable current() {
        return Display.getDisplay(InterPhace.instance).getCurrent();
    }

    /** Presses and releases the key of a game action (Canvas.UP, DOWN, FIRE, ...). */
    static void press(int gameAction) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor(new Condition() {
            public boolean met() {
                return current() instanceof Canvas;
            }
        });
        Canvas canvas = (Canvas) current();
        int key = canvas.getKeyCode(gameAction);
        display.keyPressed(key);
        Thread.sleep(60);
        display.keyReleased(key);
        // The menu loop reads the keys once a frame (250 ms) and skips the frame after a key.
        Thread.sleep(600);
    }

    /** Moves the menu highlight down n rows and selects the row. */
    static void choose(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            press(Canvas.DOWN);
        }
        press(Canvas.FIRE);
    }

    interface Condition {
        boolean met();
    }

    static void waitFor(Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on " + current() + " in state " + InterPhace.instance.getState());
            }
            Thread.sleep(50);
        }
    }
}
