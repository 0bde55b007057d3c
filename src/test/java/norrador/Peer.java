package norrador;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;

/**
 * The other phone of a Bluetooth test, in a JVM of its own (one MIDlet a JVM): it starts the game
 * with a player name and then does what the lines on its standard input say, answering each on
 * its standard output:
 * "choose N" (select row N), "fire", "left", "right", "wait S" (until the game is in state S,
 * "ok" or "timeout"), "state", "pause" (the phone pauses and resumes the game), "board" (clock,
 * winner id and port owners of the board), "cursor" (where the other phone's player fired last),
 * "exit".
 */
public final class Peer {

    private Peer() {
    }

    public static void main(String[] args) throws Exception {
        InterPhace app = Phone.start();
        // Row 0 of the first-start language menu, then the player form gets the name passed as the
        // first argument.
        Phone.choose(0);
        Phone.enter(Phone.screen(ChoiceScreen.class), args[0]);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // The ">> " prefix sets the answers apart from anything else the phone prints.
        System.out.println(">> ready " + app.getState());
        String line;
        while ((line = in.readLine()) != null) {
            // Words are split on single spaces; an unknown command still answers "ok".
            String[] word = line.trim().split(" ");
            String answer = "ok";
            if (word[0].equals("choose")) {
                Phone.choose(Integer.parseInt(word[1]));
            } else if (word[0].equals("fire")) {
                Phone.press(Canvas.FIRE);
            } else if (word[0].equals("left")) {
                Phone.press(Canvas.LEFT);
            } else if (word[0].equals("right")) {
                Phone.press(Canvas.RIGHT);
            } else if (word[0].equals("cursor")) {
                answer = Integer.toString(app.getBoard().getCursor(true));
            } else if (word[0].equals("wait")) {
                final int state = Integer.parseInt(word[1]);
                // Waits at most 60 s, polling every 50 ms; a miss answers "timeout" followed by
                // the state reached.
                long end = System.currentTimeMillis() + 60000;
                while (app.getState() != state && System.currentTimeMillis() < end) {
                    Thread.sleep(50);
                }
                answer = app.getState() == state ? "ok" : "timeout " + app.getState();
            } else if (word[0].equals("state")) {
                answer = Integer.toString(app.getState());
                // A shown alert is added with its title and text, so a failure on this phone
                // reaches the driving test.
                if (Phone.current() instanceof javax.microedition.lcdui.Alert) {
                    javax.microedition.lcdui.Alert alert = (javax.microedition.lcdui.Alert) Phone.current();
                    answer += " alert " + alert.getTitle() + ": " + alert.getString();
                }
            } else if (word[0].equals("pause")) {
                // The host's pause and resume, as when the phone's window is minimised and restored.
                try {
                    MIDletBridge.getMIDletAccess().pauseApp();
                    MIDletBridge.getMIDletAccess().startApp();
                    answer = Integer.toString(app.getState());
                } catch (RuntimeException ex) {
                    // A failure of the host's pause or resume becomes the answer instead of ending
                    // the loop.
                    answer = ex.toString();
                }
            } else if (word[0].equals("board")) {
                answer = board(app.getBoard(), true);
            } else if (word[0].equals("exit")) {
                System.exit(0);
            }
            // Checked after every command, whatever the command was.
            if (!eventThreadAlive()) {
                // An exception on MicroEmulator's event thread: the phone no longer answers.
                answer += " (event thread dead)";
            }
            System.out.println(">> " + answer);
        }
        // The end of standard input ends the JVM, just as "exit" does.
        System.exit(0);
    }

    static boolean eventThreadAlive() {
        // Liveness is judged by name only: any thread called "event-thread" counts.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("event-thread")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The clock, the winner id and the owners of the ports, as both phones should see them.
     * @param client True on the challenger's phone, whose board has the players swapped.
     */
    static String board(GameInterface board, boolean client) {
        StringBuffer text = new StringBuffer();
        // A clock at zero or below counts as over.
        text.append(board.getClock() <= 0 ? "over" : "running").append(' ').append(board.winnerId());
        for (int i = 0; i < 11; i++) {
            int owner = board.getPortOwner(i);
            // On the challenger's phone owners 1 and 2 swap (3 - owner, so 2 becomes 1), and 0 for
            // no owner stays 0.
            text.append(' ').append(owner != 0 && client ? 3 - owner : owner);
        }
        // The pathways in the host's order.
        StringBuffer pages = new StringBuffer();
        for (int i = 0; i < 2 * GameInterface.PORTS; i++) {
            // Host pathway i is read from the client's (i + 11) % 22: host 0 is client 11, host 12
            // is client 1.
            pages.append(board.getPage(client ? (i + 11) % 22 : i).toXml());
        }
        // Only the hash of the pathways' XML is sent, so one short line compares both boards.
        return text.append(" pages ").append(pages.toString().hashCode()).toString();
    }
}
