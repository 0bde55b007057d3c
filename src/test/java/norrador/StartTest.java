package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {

    @Test
    public void firstStartAsksLanguageAndPlayerThenLaterStartsAskForSound() throws Exception {
        // Set before Phone.start, since the first-start language menu follows this locale.
        System.setProperty("microedition.locale", "fr-FR");
        InterPhace app = Phone.start();
        // First start: the start language menu in the phone's language, then the player form.
        assertEquals(52, app.getState());
        assertEquals("Fran\u00e7ais", app.GetMenuArray().get(2));
        // Entry 1 becomes language 1, which the restart below still reports.
        Phone.choose(1);
        assertEquals(15, app.getState());
        ChoiceScreen form = Phone.screen(ChoiceScreen.class);
        TextField name = (TextField) form.get(0);
        // Without Bluetooth the player is called Slice.
        assertEquals("Slice", name.getString());
        name.setString("Anna");
        // The OK command confirms the form and keeps the typed name.
        form.commandAction(new Command("", Command.OK, 1), form);
        assertEquals(1, app.getState());
        assertEquals("Einzelner Spieler", app.GetMenuArray().get(0));

        // Later starts open the start sound menu, in the language and with the name chosen.
        app = Phone.restart();
        assertEquals(53, app.getState());
        assertEquals("Anna", app.getSettings().getPlayerName());
        assertEquals(1, app.getSettings().getLanguage());
        // Entry 1 of the sound menu leaves sound off.
        Phone.choose(1);
        assertEquals(1, app.getState());
        assertTrue(!app.getSettings().isSoundEnabled());
    }
}
