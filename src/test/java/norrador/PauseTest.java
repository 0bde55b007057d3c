/*
 * Pauses the host from Player Settings (state 14) and checks for pause state 49, a saved state of
 * 14 and string 113 as the first menu row. Continue (row 0) goes back to state 14, and a second
 * pause works again on the same MIDlet instance.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {

    @Test
    public void hostPauseShowsThePauseScreenAndContinueGoesBack() throws Exception {
        InterPhace app = Phone.toMainMenu();
        Phone.choose(2);
        assertEquals(14, app.getState());
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertEquals(49, app.getState());
        assertEquals(14, app.getSavedState());
        assertEquals(app.getStrings().getString(113), app.GetMenuArray().get(0));
        // startApp alone does not leave the pause state; the Continue row does that.
        host.startApp();
        Phone.choose(0);
        assertEquals(14, app.getState());
        // A second pause is taken again once the first has been continued.
        host.pauseApp();
        assertEquals(49, app.getState());
        assertSame(app, InterPhace.instance);
    }
}
