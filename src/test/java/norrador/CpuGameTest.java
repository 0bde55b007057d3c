/*
 * Plays a whole single-player game against the CPU through emulated key presses and checks the
 * score bookkeeping. Player one fires until he owns a port, the test waits for the CPU to take
 * one, then ticks the full time limit to end the game. Once the single-player menu (state 47) is
 * back, the settings, and after a restart the same record store, must show player one's port count
 * as wins and exactly one win or loss.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class CpuGameTest {

    @Test
    public void singlePlayerGameIsPlayedToItsEndAndCounted() throws Exception {
        final InterPhace app = Phone.toMainMenu();
        Phone.choose(0);
        Phone.choose(0);
        assertTrue(Phone.current() instanceof GameMenu);
        final GameInterface board = app.getBoard();
        // Player one fires along the row of pathways until one turns a port his colour.
        for (int i = 0; (i < GameInterface.PORTS) && (board.getPortCount(1) == 0); i++) {
            int column = board.getCursor(false);
            Phone.press(Canvas.FIRE);
            // Right after a shot, either the fired column's pathway is busy or a port has already
            // turned.
            assertTrue(board.getPage(column).isBusy() || board.getPortCount(1) > 0);
            Phone.press(Canvas.RIGHT);
        }
        assertTrue(board.getPortCount(1) > 0);
        // The CPU plays back.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return board.getPortCount(2) > 0;
            }
        });
        // Advancing by the whole time limit ends the game without waiting out the real clock.
        board.tick(GameInterface.TIME_LIMIT);
        // The winner is shown, then the single player menu comes back.
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return Phone.current() instanceof BluetoothMenuCanvas && app.getState() == 47;
            }
        });
        int winner = board.getWinner();
        Settings settings = app.getSettings();
        assertEquals(board.getPortCount(1), settings.getWins());
        // A winner other than 1 or 2 leaves both counts at zero.
        assertEquals(winner == 1 ? 1 : 0, settings.getWinCount());
        assertEquals(winner == 2 ? 1 : 0, settings.getLoseCount());
        // View Player shows the same after a restart.
        InterPhace again = Phone.restart();
        assertEquals(board.getPortCount(1), again.getSettings().getWins());
        assertEquals(board.getPortCount(1), again.getSettings().getBestWins());
        assertEquals(winner == 1 ? 1 : 0, again.getSettings().getWinCount());
        assertEquals(winner == 2 ? 1 : 0, again.getSettings().getLoseCount());
    }
}
