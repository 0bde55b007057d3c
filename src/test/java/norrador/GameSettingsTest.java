/*
 * Walks Game Settings (state 18) through its theme (state 19) and language (state 20) submenus and
 * the sound form, each of which returns to state 18. It then quits from the main menu and restarts
 * on the same in-memory record store, so theme id 3, language 1, sound off, volume 20 and the
 * German string 5 can only come from saved settings.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Gauge;

import org.junit.Test;

public class GameSettingsTest {

    /** From the first start's language menu to the main menu, then Game Settings. */
    private static InterPhace openGameSettings() throws Exception {
        InterPhace app = Phone.toMainMenu();
        Phone.choose(3);
        assertEquals(18, app.getState());
        return app;
    }

    @Test
    public void themeLanguageAndSoundChosenAreKeptAfterQuitAndStart() throws Exception {
        InterPhace app = openGameSettings();
        // Themes: "Yellow Vs Green" recolours the menus.
        Phone.choose(0);
        assertEquals(19, app.getState());
        assertEquals(12 + 1, app.GetMenuArray().getSize());
        // Row 3 of the theme menu is the yellow and green theme; its colour 1 then has full red
        // and green.
        Phone.choose(3);
        assertEquals(18, app.getState());
        assertEquals(255, app.getCurrentTheme().colorAt(1).red);
        assertEquals(255, app.getCurrentTheme().colorAt(1).green);
        // Languages: Deutsch.
        Phone.choose(1);
        assertEquals(20, app.getState());
        Phone.choose(1);
        assertEquals(18, app.getState());
        assertEquals("Spiel-Einstellungen", app.getStrings().getString(5));
        // Sounds: off, volume 20.
        Phone.choose(2);
        // Row 0 of the form is the on/off choice and row 1 the volume gauge; index 1 of the choice
        // turns sound off.
        SettingsForm sounds = Phone.screen(SettingsForm.class);
        ((ChoiceGroup) sounds.get(0)).setSelectedIndex(1, true);
        ((Gauge) sounds.get(1)).setValue(20);
        // Calling commandAction directly with an OK command saves the form as its soft key would;
        // the empty label does not matter here.
        sounds.commandAction(new Command("", Command.OK, 1), sounds);
        assertEquals(18, app.getState());
        // Back, then Quit Game from the main menu.
        Phone.choose(3);
        Phone.choose(6);

        // Nothing below reads the first instance, so each value must have been written and read
        // back.
        app = Phone.restart();
        assertEquals(3, app.getSettings().getThemeId());
        assertEquals(255, app.getCurrentTheme().colorAt(1).green);
        assertEquals(0, app.getCurrentTheme().colorAt(0).red);
        assertEquals(1, app.getSettings().getLanguage());
        assertFalse(app.getSettings().isSoundEnabled());
        assertEquals(20, app.getSettings().getSoundVolume());
        assertEquals("Spiel-Einstellungen", app.getStrings().getString(5));
    }
}
