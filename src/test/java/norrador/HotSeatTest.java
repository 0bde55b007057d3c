/*
 * Reaches the two-player game through rows 1 and 0 (state 4) and row 2, fires one shot for each
 * player, and ends the game by ticking the full time limit. Player two's pathways are numbered
 * from PORTS up, so his shot lands on page PORTS + cursor. The game's end must bring back the
 * state 4 menu, credit player one's ports as wins and leave the single-player win and loss counts
 * untouched.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class HotSeatTest {

    @Test
    public void twoPlayersShareTheKeypadToTheEnd() throws Exception {
        final InterPhace app = Phone.toMainMenu();
        Phone.choose(1);
        Phone.choose(0);
        assertEquals(4, app.getState());
        Phone.choose(2);
        assertTrue(Phone.current() instanceof GameMenu);
        final GameInterface board = app.getBoard();
        // Player one: the joystick; player two: 1 and 3 move, 2 fires.
        Phone.press(Canvas.LEFT);
        Phone.press(Canvas.FIRE);
        assertTrue(board.getPage(board.getCursor(false)).isBusy());
        final int second = board.getCursor(true);
        // Digit keys are sent as raw key codes, because press() only maps game actions.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM3);
        Phone.waitFor(() -> board.getCursor(true) == second + 1);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Canvas.KEY_NUM2);
        // Player two's cursor moved one to the right, and his page at PORTS plus that column is
        // now busy.
        Phone.waitFor(() -> board.getPage(GameInterface.PORTS + second + 1).isBusy());
        // Player one's cursor is still at column 4, so the digit keys moved only the second
        // cursor.
        assertEquals(4, board.getCursor(false));
        board.tick(GameInterface.TIME_LIMIT);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return Phone.current() instanceof BluetoothMenuCanvas && app.getState() == 4;
            }
        });
        // The phone's owner is player one; the single player rating is left alone.
        assertEquals(board.getPortCount(1), app.getSettings().getWins());
        assertEquals(0, app.getSettings().getWinCount() + app.getSettings().getLoseCount());
        assertFalse(app.getMainCanvas().isRunning());
    }
}
