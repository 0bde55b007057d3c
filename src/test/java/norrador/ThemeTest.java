/*
 * Checks the theme list loaded at start: twelve entries, each with an index equal to its position
 * and a name and code unlike those of every earlier entry. It also checks that
 * DataRecordList.select, filling a new GameModel from entry i, gives the same code, the same first
 * two colours and the same player colour for true as the stored entry.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ThemeTest {

    @Test
    public void selectMakesEachThemeWholeAgainFromItsRecord() throws Exception {
        InterPhace app = Phone.start();
        DataRecordList themes = app.getThemes();
        assertEquals(12, themes.getSize());
        for (int i = 0; i < themes.getSize(); i++) {
            GameModel stored = (GameModel) themes.get(i);
            // Each theme has its own id, its place in the list, and its own name and icon.
            assertEquals(i, stored.getIndex());
            // Comparing each entry only with the ones before it covers every pair exactly once.
            for (int j = 0; j < i; j++) {
                assertNotEquals(((GameModel) themes.get(j)).getName(), stored.getName());
                assertNotEquals(((GameModel) themes.get(j)).getCode(), stored.getCode());
            }
            GameModel theme = themes.select(new GameModel(), i);
            assertEquals(stored.getCode(), theme.getCode());
            for (int c = 0; c < 2; c++) {
                assertEquals(stored.colorAt(c).red, theme.colorAt(c).red);
                assertEquals(stored.colorAt(c).green, theme.colorAt(c).green);
                assertEquals(stored.colorAt(c).blue, theme.colorAt(c).blue);
            }
            assertEquals(stored.getPlayerColour(true), theme.getPlayerColour(true));
        }
    }
}
