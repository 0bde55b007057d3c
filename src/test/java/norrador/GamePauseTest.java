/*
 * Checks that a host pause during a single-player game freezes the board clock, that Continue (row
 * 0) resumes it, and that row 1 leaves the game with its canvas loop stopped and nothing scored.
 * Each pause shows the menu canvas in state 49, and both rows return to state 47. A last pause
 * taken on the menu with no game running must also return there, and a new game can then start.
 */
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
        final InterPhace app = Phone.toMainMenu();
        Phone.choose(0);
        Phone.choose(2);
        final GameInterface board = app.getBoard();
        Phone.press(Canvas.FIRE);
        MIDletAccess host = MIDletBridge.getMIDletAccess();
        host.pauseApp();
        assertEquals(49, app.getState());
        Phone.screen(BluetoothMenuCanvas.class);
        final int paused = board.getClock();
        // Half a second lets a running clock move, so an unchanged value shows it is frozen.
        Thread.sleep(500);
        assertEquals(paused, board.getClock());
        Phone.choose(0);
        assertEquals(47, app.getState());
        Phone.screen(GameMenu.class);
        // The clock falling below its paused value shows the game runs again.
        Phone.waitFor(() -> board.getClock() < paused);
        host.pauseApp();
        Phone.screen(BluetoothMenuCanvas.class);
        Phone.choose(1);
        assertEquals(47, app.getState());
        assertTrue(Phone.current() instanceof BluetoothMenuCanvas);
        assertFalse(app.getMainCanvas().isRunning());
        int clock = board.getClock();
        Thread.sleep(500);
        // Once the game is left, the clock must stay still too.
        assertEquals(clock, board.getClock());
        assertEquals(0, app.getSettings().getWins());
        assertEquals(0, app.getSettings().getWinCount() + app.getSettings().getLoseCount());

        // Paused on the Single Player menu, with no game on: Continue is back on that menu.
        host.pauseApp();
        assertEquals(49, app.getState());
        Phone.choose(0);
        assertEquals(47, app.getState());
        assertTrue(Phone.current() instanceof BluetoothMenuCanvas);
        Phone.choose(0);
        Phone.screen(GameMenu.class);
        assertTrue(app.getMainCanvas().isRunning());
    }
}
