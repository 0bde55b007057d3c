/*
 * Opens the e-mail form from Player Settings row 2 (state 58) and checks that its title is string
 * 92. Saving an address returns to state 14, and a restart must read the same address back from
 * the record store.
 */
package norrador;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RumbleXEmailTest {

    @Test
    public void emailIsEditedFromPlayerSettingsAndKept() throws Exception {
        InterPhace app = Phone.toMainMenu();
        // Main menu -> Player Settings -> RumbleX Email.
        Phone.choose(2);
        Phone.choose(2);
        assertEquals(58, app.getState());
        ChoiceScreen form = Phone.screen(ChoiceScreen.class);
        assertEquals(app.getStrings().getString(92), form.getTitle());
        Phone.enter(form, "ann@example.org");
        assertEquals(14, app.getState());
        assertEquals("ann@example.org", Phone.restart().getSettings().getEmail());
    }
}
