package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * Two phones on BlueCove's emulated radio: this JVM is the challenged phone (the host), a Peer in
 * a second JVM the challenger; the radio is BlueCove's RMI server in a third.
 */
public class BluetoothGameTest {

    private final List<Process> processes = new ArrayList<Process>();
    private BufferedReader guestOut;
    private Writer guestIn;

    /**
     * Starts a JVM on this test's class path; surefire's own path is preferred when the test runs
     * under it.
     */
    private Process java(String... args) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-cp");
        command.add(System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(args));
        // The child's stderr is never read, so it is discarded rather than left to fill its pipe.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        processes.add(process);
        return process;
    }

    @After
    public void stopProcesses() {
        for (Process process : processes) {
            // Runs after every test, pass or fail, so neither the radio server nor the peer
            // outlives it.
            process.destroyForcibly();
        }
    }

    /** Tells the challenger's phone one line (see Peer) and returns its answer. */
    private String guest(String line) throws Exception {
        guestIn.write(line + "\n");
        guestIn.flush();
        return answer();
    }

    private String answer() throws Exception {
        String answer;
        do {
            answer = guestOut.readLine();
        } while (answer != null && !answer.startsWith(">> "));
        return answer == null ? "gone" : answer.substring(3);
    }

    private static String field(Object object, String name) throws Exception {
        return (String) field(object, name, null);
    }

    private static Object field(Object object, String name, Object value) throws Exception {
        java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        // A null value only reads the field, so this cannot set a field to null.
        if (value != null) {
            field.set(object, value);
        }
        return field.get(object);
    }

    /** The scanner is in its searches (state 2), one of which has already ended. */
    private static void searching(BluetoothScanner scanner, int ended) throws Exception {
        field(scanner, "state", 2);
        ((ObjectList) field(scanner, "searchHandles", null)).add(Integer.valueOf(ended));
    }

    private static void waitFor(final InterPhace app, final int state, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Both the state and a BluetoothMenuCanvas on screen must hold, polled every 50 ms until
        // ms runs out.
        while (app.getState() != state || !(Phone.current() instanceof BluetoothMenuCanvas)) {
            assertTrue("state " + app.getState() + " not " + state, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * The guest challenges the host, the first player on its list, and the host is asked. A
     * challenge made before the host's service is up fails back to the list: it is made again.
     */
    private void challenge(InterPhace host) throws Exception {
        guest("choose 0");
        // Gives up after 60 rounds of 500 ms.
        for (int i = 0; host.getState() != 45 || !(Phone.current() instanceof BluetoothMenuCanvas); i++) {
            assertTrue("state " + host.getState() + " not 45", i < 60);
            Thread.sleep(500);
            // State 41 means the guest is back on its list, so the earlier challenge failed and is
            // made again.
            if (host.getState() != 45 && guest("state").equals("41")) {
                guest("choose 0");
            }
        }
    }

    @Test
    public void challengeDeclineAcceptPlayToTheEndThenLoseTheLinkMidTransfer() throws Exception {
        int port;
        // A port that is free now, closed again so the RMI server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        java("-Dbluecove.emulator.properties=" + new File("bluecove.emulator.properties").getAbsolutePath(),
             "com.intel.bluetooth.rmi.Server", "--port", Integer.toString(port));
        // Waits up to 100 tries of 100 ms for the server to accept connections.
        for (int i = 0; ; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                break;
            } catch (java.io.IOException ex) {
                assertTrue(i < 100);
                Thread.sleep(100);
            }
        }
        // Set before Phone.start, so this JVM's BlueCove uses the emulated radio on the same
        // registry.
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryPort", Integer.toString(port));
        // The peer gets a fresh user.home of its own, so nothing from this JVM's home directory is
        // shared.
        Process peer = java("-Dbluecove.stack=emulator", "-Dbluecove.emu.rmiRegistryPort=" + port,
                            "-Djava.awt.headless=true",
                            "-Duser.home=" + Files.createTempDirectory("guest").toString(), "norrador.Peer", "Guest");
        guestOut = new BufferedReader(new InputStreamReader(peer.getInputStream()));
        guestIn = new java.io.OutputStreamWriter(peer.getOutputStream());

        InterPhace host = Phone.start();
        Phone.choose(0);
        Phone.enter(Phone.screen(ChoiceScreen.class), "Host");
        // The guest's phone is up before anything uses Bluetooth.
        assertTrue(answer().startsWith("ready"));

        // A cancel lets go of searches that have ended, and a release cancels those still
        // running, so that they end on nothing.
        BluetoothScanner scanner = new BluetoothScanner(Phone.screen(BluetoothMenuCanvas.class),
                LocalDevice.getLocalDevice(), new UUID(0x1101));
        field(scanner, "discoveryAgent", LocalDevice.getLocalDevice().getDiscoveryAgent());
        // With no inquiry marked as running, cancelAll deals only with the service searches.
        field(scanner, "inquiring", Boolean.FALSE);
        searching(scanner, 99);
        Thread cancel = new Thread(scanner::cancelAll);
        cancel.setDaemon(true);
        cancel.start();
        // cancelAll must return within 5 seconds and not block on the search that has already
        // ended.
        cancel.join(5000);
        assertTrue(!cancel.isAlive());
        searching(scanner, 98);
        scanner.release();
        // The callbacks for a released search arrive afterwards and must not throw.
        scanner.servicesDiscovered(98, new ServiceRecord[0]);
        scanner.serviceSearchCompleted(98, DiscoveryListener.SERVICE_SEARCH_TERMINATED);
        // Multi-player, Bluetooth, Wait for Challenges.
        Phone.choose(1);
        Phone.choose(1);
        Phone.choose(0);
        assertEquals(39, host.getState());
        // The guest: Multi-player, Bluetooth, Search for Players, then the host's name.
        guest("choose 1");
        guest("choose 1");
        guest("choose 1");
        // A search given up at once (Back) can be made again.
        guest("fire");
        guest("choose 1");
        assertEquals("ok", guest("wait 41"));
        challenge(host);
        BluetoothMenuCanvas menus = (BluetoothMenuCanvas) Phone.current();
        assertEquals("Guest", field(menus, "subtitleText"));
        // Declined: the guest is told, and both go back.
        Phone.choose(1);
        assertEquals("ok", guest("wait 42"));
        assertEquals("ok", guest("wait 41"));
        waitFor(host, 39, 20000);
        // Accepted: the board goes over and the game starts on both phones.
        challenge(host);
        Phone.choose(0);
        final GameInterface board = host.getBoard();
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                // The clock counting down below TIME_LIMIT shows the game has started on the host.
                return board.getClock() < GameInterface.TIME_LIMIT;
            }
        });
        assertTrue(Phone.current() instanceof GameMenu);
        // The host fires on port 7, the guest on port 4: each phone plays the other's move.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        guest("left");
        guest("fire");
        Phone.waitFor(() -> board.getCursor(true) == 4);
        assertEquals("7", guest("cursor"));
        for (int i = 0; i < 4; i++) {
            Phone.press(Canvas.FIRE);
            Phone.press(i % 2 == 0 ? Canvas.LEFT : Canvas.RIGHT);
            Phone.press(Canvas.RIGHT);
            guest("fire");
            guest("fire");
            Thread.sleep(1500);
        }
        // Waits out the rest of the clock plus a 500 ms margin, so the game is over on both
        // phones.
        Thread.sleep(board.getClock() + 500);
        String seen = Peer.board(board, false);
        // Both phones must end with the same board.
        assertEquals(seen, guest("board"));
        assertTrue(seen, seen.startsWith("over"));
        // After the winner, both are back on their Bluetooth screens.
        waitFor(host, 39, 15000);
        assertEquals("ok", guest("wait 41"));

        // The phone is paused on the list of players, with no link: "Game Paused!", Back returns.
        assertEquals("44", guest("pause"));
        guest("fire");
        assertEquals("ok", guest("wait 41"));

        // A challenge to a phone that waits for none fails and is back on the list, not paused.
        Phone.choose(0);
        assertEquals(36, host.getState());
        guest("choose 0");
        Thread.sleep(2000);
        assertEquals("41", guest("state"));
        Phone.choose(0);
        assertEquals(39, host.getState());

        // A second game is played, not ended at its start by the first game's link.
        challenge(host);
        Phone.choose(0);
        Phone.screen(GameMenu.class);
        final int start = board.getClock();
        Phone.waitFor(() -> board.getClock() < start);
        assertTrue(Phone.current() instanceof GameMenu);
        assertTrue(guest("board").startsWith("running"));
        // Runs the whole clock out at once to end the second game.
        board.tick(GameInterface.TIME_LIMIT);
        waitFor(host, 39, 20000);
        assertEquals("ok", guest("wait 41"));

        // Again; the guest's phone is gone while the board goes over.
        challenge(host);
        Phone.choose(0);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return host.getState() == 46;
            }
        });
        // The guest is killed while the host is in state 46.
        peer.destroyForcibly();
        waitFor(host, 44, 20000);
        menus = (BluetoothMenuCanvas) Phone.current();
        assertEquals(host.getStrings().getString(80), field(menus, "titleText"));
        assertEquals(host.getStrings().getString(111), field(menus, "subtitleText"));
        Phone.press(Canvas.FIRE);
        waitFor(host, 39, 5000);
        // Losing the link must not end the peer's event thread.
        assertTrue(Peer.eventThreadAlive());
    }
}
