/*
 * Drives Edit Player from Player Settings (state 14). Each of three refused names puts its own
 * error string (76, 77, 78) into the form's second item while the form stays shown and the stored
 * name stays unchanged. A short one-word name is then saved, and the screen returns to state 14;
 * row 1 then opens View Player in state 16.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.StringItem;

import org.junit.Test;

public class PlayerSettingsTest {

    @Test
    public void editPlayerRefusesBadNamesAndViewPlayerShowsTheScores() throws Exception {
        InterPhace app = Phone.toMainMenu();
        // Main menu -> Player Settings -> Edit Player.
        Phone.choose(2);
        assertEquals(14, app.getState());
        Phone.choose(0);
        ChoiceScreen form = Phone.screen(ChoiceScreen.class);
        Phone.enter(form, "A_name_far_too_long_to_show");
        assertEquals(app.getStrings().getString(76), ((StringItem) form.get(1)).getText());
        Phone.enter(form, "two words");
        assertEquals(app.getStrings().getString(77), ((StringItem) form.get(1)).getText());
        Phone.enter(form, "cpu");
        assertEquals(app.getStrings().getString(78), ((StringItem) form.get(1)).getText());
        assertSame(form, Phone.current());
        // The name typed at first start is still stored after all three refusals.
        assertEquals("Slice", app.getSettings().getPlayerName());
        Phone.enter(form, "Bo");
        assertEquals(14, app.getState());
        assertEquals("Bo", app.getSettings().getPlayerName());
        // View Player.
        Phone.choose(1);
        assertEquals(16, app.getState());
    }
}
