/*
 * Tests the board's rules in memory, with no phones or radio. TreeNodes are wired by hand through
 * step and propagate to check that a join needs every input active and a split feeds two ports.
 * GameInterface boards in hot-seat mode check firing, the two-second pathway, port ownership and
 * the winner. Generated boards for complexities 1 to 4 are checked for shape. Settings.addResult
 * and the Page and ObjectList containers are also covered. Each test builds its own objects, and
 * every Random is seeded with 1 so the outcomes repeat.
 */
package norrador;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class BoardRulesTest {

    /**
     * Builds a TreeNode whose name is its id as text; the other constructor arguments are the same
     * for every node in these tests.
     */
    private static TreeNode node(int id) {
        return new TreeNode(id, Integer.toString(id), 0, "", 4);
    }

    @Test
    public void joinPassesOnlyWhenEveryInputIsActive() {
        Random random = new Random(1);
        TreeNode rootA = node(1), join = node(2), port = node(3), rootB = node(4), joiner = node(5);
        join.step(rootA, 1, random, 0);
        join.setState(4);
        // The join is put in state 4 before the second root is linked to it, and the test expects
        // that link to leave the joiner in state 5.
        joiner.propagate(rootB, join, 2, random, 0, false);
        assertEquals(5, joiner.getState());
        port.step(join, 1, random, 0);
        // Trace: rootA alone lights the join but not the port behind it, both roots light the
        // port, and dropping rootA turns the port off again.
        rootA.activate(true);
        assertTrue(join.isActive());
        assertFalse(port.isActive());
        rootB.activate(true);
        assertTrue(port.isActive());
        rootA.deactivate(true);
        assertFalse(port.isActive());
    }

    @Test
    public void splitFeedsTwoPortsFromOneRoot() {
        Random random = new Random(1);
        TreeNode rootA = node(1), split = node(2), portA = node(3), rootB = node(4), fed = node(5), portB = node(6);
        split.step(rootA, 1, random, 0);
        split.setState(1);
        fed.propagate(rootB, split, 2, random, 0, false);
        assertEquals(2, fed.getState());
        portA.step(split, 1, random, 0);
        portB.propagate(fed, portA, 2, random, 0, false);
        // The first port of the split and of the fed node is cleared before collecting, so a walk
        // from rootA reaches only ids 1 and 2; sorting drops any order collectIds uses.
        split.clearPort(0);
        fed.clearPort(0);
        assertArrayEquals(new int[] {1, 2}, sorted(rootA.collectIds(new int[] {-1})));
        // rootB alone does not light portB, which hangs off the split's branch; once rootA is
        // active, both ports light.
        rootB.activate(true);
        assertFalse(portB.isActive());
        rootA.activate(true);
        assertTrue(portA.isActive());
        assertTrue(portB.isActive());
    }

    @Test
    public void unitLightsItsPathwayForTwoSecondsThenIsReadyAgain() {
        GameInterface board = new GameInterface();
        board.start(GameInterface.MODE_HOT_SEAT, 0, 0);
        Page page = board.getPage(3);
        // Firing port 3 makes its page busy and lights its first item, and a second fire on the
        // same port is refused while busy.
        assertTrue(board.fire(false, 3));
        assertTrue(page.isBusy());
        assertTrue(page.getItem(0).isActive());
        assertFalse(board.fire(false, 3));
        assertTrue(board.fire(false, 4));
        assertTrue(board.fire(false, 5));
        assertTrue(board.fire(false, 6));
        // Port 7 is refused while the first pathway is lit, and it is accepted again once the two
        // seconds are up.
        assertFalse(board.fire(false, 7));
        // The boundary is exact: the page is still busy at 1999 ms and free at 2000 ms.
        board.tick(1999);
        assertTrue(page.isBusy());
        board.tick(1);
        assertFalse(page.isBusy());
        assertFalse(page.getLastItem().isActive());
        assertFalse(page.getItem(0).isActive());
        assertEquals(1, board.getPortOwner(3));
        assertTrue(board.fire(false, 7));
    }

    @Test
    public void portsTurnToTheLastPlayerToReachThemAndMostPortsWins() {
        GameInterface board = new GameInterface();
        board.start(GameInterface.MODE_HOT_SEAT, 0, 0);
        assertEquals(0, board.getWinner());
        // Trace: player 1 takes ports 0 and 1 and leads. Player 2 retakes port 1, which ties the
        // score at 1 to 1, so getWinner is 0. The port stays player 2's after the pathway ends,
        // and port 2 puts player 2 ahead 2 to 1.
        board.fire(false, 0);
        board.fire(false, 1);
        assertEquals(1, board.getWinner());
        board.fire(true, 1);
        assertEquals(2, board.getPortOwner(1));
        assertEquals(0, board.getWinner());
        board.tick(2000);
        assertEquals(2, board.getPortOwner(1));
        board.fire(true, 2);
        assertEquals(2, board.getWinner());
        // Once TIME_LIMIT has passed the game is over, further fires are refused, and the port
        // counts stay as they were.
        board.tick(GameInterface.TIME_LIMIT);
        assertTrue(board.isOver());
        assertFalse(board.fire(false, 5));
        assertEquals(2, board.getPortCount(2));
        assertEquals(1, board.getPortCount(1));
    }

    @Test
    public void boardIsGeneratedForEachComplexity() {
        Pattern link = Pattern.compile("[IO](\\d+)/[IO]");
        int previous = -1;
        for (int complexity = 1; complexity <= 4; complexity++) {
            int pieces = 0;
            for (int round = 0; round < 40; round++) {
                GameInterface board = new GameInterface();
                board.start(GameInterface.MODE_CPU, round, complexity);
                // getSummary below is read after rebuildSummaries, so the summaries match the
                // newly generated board.
                board.rebuildSummaries();
                for (int p = 0; p < 2 * GameInterface.PORTS; p++) {
                    Page page = board.getPage(p);
                    assertEquals(GameInterface.NODES, page.getItems().getSize());
                    for (int item = 0; item < GameInterface.NODES; item++) {
                        String xml = page.getItem(item).serialize();
                        // Ids run from 1 across all pages as p * NODES + item + 1.
                        int id = p * GameInterface.NODES + item + 1;
                        assertTrue(xml, xml.startsWith("<N>i" + id + "/i"));
                        // Only a page's first item carries a port, numbered p % PORTS + 1, so
                        // pages p and p + PORTS share port numbers.
                        int port = (item == 0) ? p % GameInterface.PORTS + 1 : 0;
                        assertTrue(xml, xml.contains("/tP" + port + "/P"));
                        if (!xml.contains("t0/t")) {
                            pieces++;
                        }
                        // Links stay on their player's half of the board.
                        Matcher m = link.matcher(xml);
                        while (m.find()) {
                            int other = Integer.parseInt(m.group(1));
                            // Pages below PORTS may link only to ids up to PORTS * NODES, and
                            // pages from PORTS on only to ids above it.
                            assertEquals(xml, p < GameInterface.PORTS, other <= GameInterface.PORTS * GameInterface.NODES);
                        }
                    }
                    for (int port : board.getSummary(p)) {
                        assertTrue(port == -1 || (port >= 1 && port <= GameInterface.PORTS));
                    }
                }
            }
            // Over 40 rounds each, the number of pieces must strictly grow with each step of
            // complexity.
            assertTrue("complexity " + complexity, pieces > previous);
            previous = pieces;
        }
    }

    @Test
    public void finishedGameCountsScoreWinsLossesAndStreak() {
        Settings settings = new Settings();
        // Trace: 7 won gives streak 1, 8 won gives best 8 and streak 2, 3 lost gives losses 1 and
        // streak 0, and 4 drawn only sets the current score to 4.
        settings.addResult(7, 1);
        settings.addResult(8, 1);
        assertEquals(2, settings.getStreak());
        settings.addResult(3, -1);
        settings.addResult(4, 0);
        assertEquals(4, settings.getWins());
        assertEquals(8, settings.getBestWins());
        assertEquals(2, settings.getWinCount());
        assertEquals(1, settings.getLoseCount());
        assertEquals(0, settings.getStreak());
    }

    @Test
    public void nodeLinkedToAPortIsAnInputOfThePort() {
        Random random = new Random(1);
        int linked = 0;
        // The link is random, so 200 tries share one Random. Whenever the node ends in state 6,
        // the port's XML must list it as input I3, and at least one try must do so.
        for (int i = 0; i < 200; i++) {
            TreeNode thread = node(1), port = node(2), node = node(3);
            port.setState(4);
            node.propagateRandom(thread, port, false, random, 4);
            if (node.getState() == 6) {
                linked++;
                assertTrue(port.serialize(), port.serialize().contains("I3/I"));
            }
        }
        assertTrue(linked > 0);
    }

    @Test
    public void pagesAndListsKeepWhatIsPutInThem() {
        // An empty page comes back whole from its XML.
        Page page = new Page(3, 0L, 1, false, GameInterface.NODES);
        Page read = new Page();
        // parse returns the text left after the page's XML, here the marker appended to it.
        assertEquals("<END>", read.parse(page.toXml() + "<END>", new ObjectList()));
        assertEquals(page.toXml(), read.toXml());
        // insertItem puts the item at its place, or at the end.
        page.insertItem(0, node(1));
        page.insertItem(1, node(2));
        page.insertItem(0, node(3));
        assertEquals(2, page.getItems().getSize());
        assertTrue(page.getItem(0).serialize().startsWith("<N>i3/i"));
        assertTrue(page.getItem(1).serialize().startsWith("<N>i2/i"));
        // A copy of an empty list takes items.
        ObjectList copy = new ObjectList().copy();
        copy.add("a");
        assertEquals(0, copy.indexOf("a"));
    }

    /**
     * Sorts a clone so the caller's array is left unchanged.
     */
    private static int[] sorted(int[] values) {
        int[] copy = values.clone();
        java.util.Arrays.sort(copy);
        return copy;
    }
}
