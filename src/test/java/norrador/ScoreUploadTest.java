/*
 * Runs Upload Scores (Player Settings row 3) against a local score service in a child JVM, reached
 * through the HTTP proxy properties, with the JAD password written into the emulator's manifest by
 * reflection. Each upload ends in an alert, whose text is read before the Player Settings canvas
 * is put back. The text is string 94 while no e-mail is set, then a rank message once an address
 * is set and other scores are seeded, and string 97 after the service is stopped.
 */
package norrador;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.app.Common;

public class ScoreUploadTest {

    @Test
    public void uploadTellsTheRankOrWhyItFailed() throws Exception {
        int port = ScoreRequestTest.freePort();
        Process service = ScoreRequestTest.startService(port);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        try {
            final InterPhace app = Phone.toMainMenu();
            jadProperty("RumbleX-Company-Password", ScoreRequestTest.jadPassword());
            // Main menu -> Player Settings -> Upload Scores, no e-mail yet.
            Phone.choose(2);
            // The Player Settings canvas is kept so that alertText can put it back after each
            // alert.
            Displayable canvas = Phone.current();
            Phone.choose(3);
            assertEquals(app.getStrings().getString(94), alertText(canvas));
            // Select on the upload screen returns to Player Settings.
            Phone.press(Canvas.FIRE);
            assertEquals(14, app.getState());

            app.getSettings().setEmail("ann@example.org");
            String name = app.getSettings().getPlayerName();
            ScoreRequestTest.seed(port, "Bob", 7);
            Phone.choose(3);
            // With one seeded score of 7 and this player's 0, the rank is 2 of 2.
            assertEquals(name + ": score 0 is number 2 of 2 scores.", alertText(canvas));
            // Waiting for state 14 lets this upload finish before the next one starts.
            Phone.waitFor(new Phone.Condition() {
                public boolean met() {
                    return app.getState() == 14;
                }
            });
            ScoreRequestTest.seed(port, "Cid", 12);
            Phone.choose(3);
            // The second upload adds another 0, so the service holds 12, 7, 0 and 0, and the
            // player ranks third of four.
            assertEquals(name + ": score 0 is number 3 of 4 scores.", alertText(canvas));

            service.destroy();
            service.waitFor();
            Phone.choose(3);
            assertEquals(app.getStrings().getString(97), alertText(canvas));
        } finally {
            // This stops the service if an assertion failed first; destroying a process that has
            // already exited does nothing.
            service.destroy();
        }
    }

    /** Waits for the alert the upload shows, dismisses it and returns its text. */
    private static String alertText(Displayable canvas) throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return Phone.current() instanceof Alert;
            }
        });
        String text = ((Alert) Phone.current()).getString();
        // Setting the canvas current replaces the alert at once, so the next key press reaches the
        // menu.
        Display.getDisplay(InterPhace.instance).setCurrent(canvas);
        return text;
    }

    /** Sets an attribute of the JAD the headless phone runs without. */
    private static void jadProperty(String name, String value) throws Exception {
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Field jad = Common.class.getDeclaredField("jad");
        jad.setAccessible(true);
        ((Manifest) jad.get(instance.get(null))).getMainAttributes().putValue(name, value);
    }
}
