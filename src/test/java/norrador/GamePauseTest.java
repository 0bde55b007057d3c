package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GamePauseTest {

    @Test
    public void pausedGameStandsStillContinuesAndAbandonedCountsNothing() throws Exception {
        InterPhace app = Phone.toMainMenu();
        Phone.choose(0);
        Phone.choose(2);
        GameInterface board = app.getCharacterImages();
        Phone.press(Canvas.FIRE);
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertEquals(49, app.getState());
        Phone.waitFor(shown(BluetoothMenuCanvas.class));
        int clock = board.getClock();
        Thread.sleep(500);
        assertEquals(clock, board.getClock());
        Phone.choose(0);
        assertEquals(47, app.getState());
        Phone.waitFor(shown(GameMenu.class));
        assertTrue(board.getClock() < clock);
        host.pauseApp();
        Phone.waitFor(shown(BluetoothMenuCanvas.class));
        Phone.choose(1);
        assertEquals(47, app.getState());
        assertTrue(Phone.current() instanceof BluetoothMenuCanvas);
        assertFalse(app.getMainCanvas().isRunning());
        clock = board.getClock();
        Thread.sleep(500);
        assertEquals(clock, board.getClock());
        assertEquals(0, app.getSettings().getWins());
        assertEquals(0, app.getSettings().getWinCount() + app.getSettings().getLoseCount());
    }

    private static Phone.Condition shown(final Class<?> screen) {
        return new Phone.Condition() {
            public boolean met() {
                return screen.isInstance(Phone.current());
            }
        };
    }
}
