package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SettingsTest {

    @Test
    public void profileBytesCarryEveryValueButTheEmail() throws Exception {
        Settings mine = new Settings();
        mine.setPlayerName("Anna");
        mine.setLanguage(2);
        mine.setSelection(7);
        mine.setSoundEnabled(false);
        mine.setSoundVolume(30);
        mine.setPlayerOne(false);
        mine.setEmail("anna@example.org");
        Settings copy = new Settings();
        assertTrue(copy.load(mine.toBytes()));
        assertEquals("Anna", copy.getPlayerName());
        assertEquals(2, copy.getLanguage());
        assertEquals(7, copy.getThemeId());
        assertFalse(copy.isSoundEnabled());
        assertEquals(30, copy.getSoundVolume());
        assertFalse(copy.isSliceCharacter());
        assertEquals("", copy.getEmail());
    }

    @Test
    public void cutProfileIsRefusedAndClearGoesBackToDefaults() throws Exception {
        Settings mine = new Settings();
        mine.setPlayerName("Anna");
        byte[] bytes = mine.toBytes();
        byte[] cut = new byte[bytes.length - 3];
        System.arraycopy(bytes, 0, cut, 0, cut.length);
        assertFalse(new Settings().load(cut));
        mine.clear();
        assertEquals("Slice", mine.getPlayerName());
    }
}
