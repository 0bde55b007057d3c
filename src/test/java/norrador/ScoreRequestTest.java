/*
 * Tests the HTTP score request in two parts. The first calls ScoreReporter.reportScore and reads
 * HttpRequester's static fields: with no channel id, an empty password or no game id the request
 * is refused at once with 101, 102 or 100. A local score service then runs in a child JVM reached
 * through the proxy properties; it answers with code 0 and a rank message, or with 102 for a wrong
 * password. Once it is stopped, the request fails in state 3 with code 2. The second part maps
 * result code and state pairs to failure string indices.
 */
package norrador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import unnamed.HttpRequester;
import unnamed.ScoreReporter;

/**
 * HttpRequester against the score service's stand-in (stubs/ScoreService.java, run through its
 * main in a JVM of its own), and the failure strings its result codes lead to.
 */
public class ScoreRequestTest {

    @Test
    public void requestRefusesWhatItLacksThenReadsTheServiceAnswers() throws Exception {
        // The instance is not kept; every call below goes through the static reportScore.
        new ScoreReporter(new HttpRequester());
        // Nothing set up yet: refused, and the code names what is missing.
        ScoreReporter.reportScore("Ann", 5, "ann@example.org");
        // No service runs yet, so this code is set by the checks made before any request, and it
        // can be read at once.
        assertEquals(101, HttpRequester.resultCode);
        HttpRequester.setChannelId(8);
        HttpRequester.setPassword("");
        ScoreReporter.reportScore("Ann", 5, "ann@example.org");
        assertEquals(102, HttpRequester.resultCode);
        HttpRequester.setPassword(jadPassword());
        ScoreReporter.reportScore("Ann", 5, "ann@example.org");
        assertEquals(100, HttpRequester.resultCode);
        // With the game id set, the next report passes the local checks and goes out over the
        // network.
        HttpRequester.setGameId(31);

        int port = freePort();
        Process service = startService(port);
        // The standard http.proxyHost and proxyPort properties send java.net HTTP connections to
        // this local port, whatever host their URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
        try {
            ScoreReporter.reportScore("Ann", 5, "ann@example.org");
            awaitAnswer();
            assertEquals(1, HttpRequester.state);
            assertEquals(0, HttpRequester.resultCode);
            // Only the start of the message is fixed; the assertion prints the whole text if it
            // fails.
            assertTrue(HttpRequester.message, HttpRequester.message.startsWith("Ann: score 5 is number 1 of 1 scores.SELECT"));
            HttpRequester.reset();

            HttpRequester.setPassword("wrong");
            ScoreReporter.reportScore("Ann", 5, "ann@example.org");
            awaitAnswer();
            assertEquals(1, HttpRequester.state);
            // A wrong password does get an answer (state 1), with the same code 102 as the local
            // empty-password refusal.
            assertEquals(102, HttpRequester.resultCode);
            HttpRequester.reset();
        } finally {
            // Waiting for the process to exit makes sure the port is closed before the unreachable
            // case below.
            service.destroy();
            service.waitFor();
        }
        // The service cannot be reached: the request ends failed (state 3) with no result (2).
        HttpRequester.setPassword(jadPassword());
        ScoreReporter.reportScore("Ann", 5, "ann@example.org");
        awaitAnswer();
        assertEquals(3, HttpRequester.state);
        assertEquals(2, HttpRequester.resultCode);
        HttpRequester.stopRunning();
    }

    @Test
    public void failureStringsFollowTheResultCodeAndState() {
        // Pairs are (resultCode, state): code 0 with state 3 maps to 95, while codes 0, -1 and 105
        // with state 0 all map to 96.
        assertEquals(95, Settings.failureString(0, 3));
        assertEquals(96, Settings.failureString(0, 0));
        assertEquals(96, Settings.failureString(-1, 0));
        assertEquals(96, Settings.failureString(105, 0));
        // Code 2 in state 3 is the unreachable-service outcome above; ScoreUploadTest expects
        // string 97 in that case too.
        assertEquals(97, Settings.failureString(2, 3));
        // Codes 100 to 104 in state 0 map to 98 to 102 in a shuffled order: 101 to 98, 102 to 99,
        // 100 to 100, 103 to 101, 104 to 102.
        assertEquals(98, Settings.failureString(101, 0));
        assertEquals(99, Settings.failureString(102, 0));
        assertEquals(100, Settings.failureString(100, 0));
        assertEquals(101, Settings.failureString(103, 0));
        assertEquals(102, Settings.failureString(104, 0));
    }

    /** Waits until the request is answered (state 1) or failed (state 3). */
    private static void awaitAnswer() throws InterruptedException {
        // Fails with "no answer" once fifteen seconds pass without state 1 or 3.
        long end = System.currentTimeMillis() + 15000;
        while (HttpRequester.state != 1 && HttpRequester.state != 3) {
            assertFalse("no answer", System.currentTimeMillis() > end);
            Thread.sleep(20);
        }
        // HttpRequester sets state 1 just before it parses the result code.
        Thread.sleep(100);
    }

    /** The company password the build writes into the JAD. */
    static String jadPassword() throws Exception {
        // pom.xml is read relative to the working directory, so the tests must run from the
        // project root.
        String pom = new String(Files.readAllBytes(Paths.get("pom.xml")), StandardCharsets.UTF_8);
        // \S+ takes the value after the label up to the first whitespace.
        Matcher m = Pattern.compile("RumbleX-Company-Password: (\\S+)").matcher(pom);
        assertTrue(m.find());
        return m.group(1);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick an unused port; the socket is closed on return so the
        // service can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Runs java stubs/ScoreService.java PORT and waits until it listens. */
    static Process startService(int port) throws Exception {
        // Uses the launcher of the JVM running the tests, which can run a single source file
        // directly.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "stubs/ScoreService.java", Integer.toString(port))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // A successful connect shows that the service listens; the probe socket is closed at
            // once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (java.io.IOException notYet) {
                // Gives up after 30 seconds, or at once if the child process has exited.
                assertTrue("score service did not start", System.currentTimeMillis() < end && process.isAlive());
                Thread.sleep(100);
            }
        }
    }

    /** Sends another player's score straight to the service. */
    static void seed(int port, String player, int score) throws Exception {
        // NO_PROXY bypasses the proxy properties the tests set, so the service is called directly.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api.php")
                .openConnection(Proxy.NO_PROXY);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // A form-encoded body in which %40 is the encoded at sign of the address built from
            // the player name; gid=31 and cid=8 match the ids the first test sets.
            out.write(("pid=" + player + "&score=" + score + "&scp=" + player + "%40example.org&gid=31&cid=8&cpw="
                    + jadPassword() + "&rxv=22&req=scoreadd").getBytes(StandardCharsets.ISO_8859_1));
        }
        // The seed fails the test unless the reply starts with "000 ".
        assertTrue(new String(c.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1).startsWith("000 "));
    }
}
