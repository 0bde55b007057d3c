/*
 * Opens Help from main-menu row 4 (state 31), leaves its form with a Back command for the main
 * menu (state 1), then checks that row 5 shows an alert whose text starts with the credits
 * wording.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;

import org.junit.Test;

public class HelpAboutTest {

    @Test
    public void helpShowsTheBoardPartsAndAboutTheCredits() throws Exception {
        InterPhace app = Phone.toMainMenu();
        Phone.choose(4);
        assertEquals(31, app.getState());
        PortInfoForm help = Phone.screen(PortInfoForm.class);
        help.commandAction(new Command("", Command.BACK, 1), help);
        assertEquals(1, app.getState());
        Phone.choose(5);
        assertTrue(Phone.screen(Alert.class).getString().startsWith("This game"));
    }
}
