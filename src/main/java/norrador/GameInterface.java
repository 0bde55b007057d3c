package norrador;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The board of a game: its pathways (Pages of TreeNodes), the players' process units and the
 * eleven ports, and the images shown for the winner.
 */
public final class GameInterface
{
    private Image offenseWinImage = null;
    private Image defenseWinImage = null;
    private GameModel theme = null;

    public final void setOffenseWinImage(Image _image)
    {
        offenseWinImage = _image;
    }

    public final void setDefenseWinImage(Image _image)
    {
        defenseWinImage = _image;
    }

    /**
     * The theme the board is drawn with.
     */
    public final void setTheme(GameModel _theme)
    {
        theme = _theme;
    }

    public final void release()
    {
        offenseWinImage = null;
        defenseWinImage = null;
        theme = null;
    }

    // The board.

    /** Ports, and pathways for each player: one pathway leads to each port. */
    static final int PORTS = 11;
    /** TreeNodes of a pathway: item 0 the port end, items 1-4 the rows, item 5 the root. */
    static final int NODES = 6;
    /** Process units of each player. */
    static final int UNITS = 4;
    /** Length of a game in ms. */
    static final int TIME_LIMIT = 60000;
    /** Game modes passed to start. */
    static final long MODE_CPU = 1L;
    static final long MODE_HOT_SEAT = 2L;
    static final long MODE_NETWORK = 3L;

    /** Player one's pathways (0-10) then player two's (11-21), one for each port. */
    private ObjectList pages = new ObjectList(2 * PORTS);
    /**
     * Slot i holds the unit built with number i. A unit's tag is 0 while it is free.
     */
    private ObjectList unitsOne = new ObjectList(UNITS);
    private ObjectList unitsTwo = new ObjectList(UNITS);
    /** For each port: 0 nobody, 1 player one, 2 player two. */
    private int[] portOwners = new int[PORTS];
    /** Whether each pathway's port end was active at the last tick. */
    private boolean[] portsLit = new boolean[2 * PORTS];
    /** For each pathway, the ports its root reaches ({-1} for none). */
    private int[][] summaries = new int[0][];
    /** The remaining game time in ms: the count the process units measure their time against. */
    private int clock = TIME_LIMIT;
    private int cursorOne = PORTS / 2;
    private int cursorTwo = PORTS / 2;
    /** The opponent's player name, from his profile (host) or from the board (client). */
    private String opponentName = "";
    /** True on the challenger's phone in a network game. */
    private boolean client = false;

    public final synchronized void reset()
    {
        pages.clear();
        unitsOne.clear();
        unitsTwo.clear();
        // A single loop covers both players: index i is player one's pathway and PORTS + i is
        // player two's.
        for (int i = 0; i < PORTS; i++)
        {
            portOwners[i] = 0;
            portsLit[i] = false;
            portsLit[PORTS + i] = false;
        }
        summaries = new int[0][];
        clock = TIME_LIMIT;
        cursorOne = PORTS / 2;
        cursorTwo = PORTS / 2;
    }

    /**
     * Generates a board: for each player and port a pathway grown from its root up to its port
     * end, column by column, each piece chosen at random against the piece below it and the piece
     * beside it in the column to the left. The complexity drives that choice: the higher, the
     * more splits and joins. Each player gets his process units and the clock is set.
     * @param _mode MODE_CPU, MODE_HOT_SEAT or MODE_NETWORK; the game canvas keeps it.
     * @param _roundId Mixed into the random seed.
     * @param _complexity 1 (few splits and joins) to 4.
     */
    public final synchronized void start(long _mode, int _roundId, int _complexity)
    {
        reset();
        // The board is never regrown from this seed, because the challenger receives the finished
        // board as XML.
        Random random = new Random(System.currentTimeMillis() + _roundId);
        for (int player = 0; player < 2; player++)
        {
            // Player two's pathways use the second tile set, drawn from the top down.
            boolean second = (player == 1);
            for (int column = 0; column < PORTS; column++)
            {
                int index = player * PORTS + column;
                // The page id is index + 1. fire gives the feeding unit the same number as its
                // tag, and tick looks the unit up by it.
                Page page = new Page(index + 1, 0L, player + 1, second, NODES);
                for (int item = 0; item < NODES; item++)
                {
                    // The ids are 1-based positions in all the pages' items, as connect reads them.
                    int id = index * NODES + item + 1;
                    page.addItem(new TreeNode(id, Integer.toString(id), 0, "", 4));
                }
                // Items run from the root end down to the port end. Item 5 stays as created, and
                // each item is chosen from item + 1, which has already been set.
                for (int item = NODES - 2; item >= 0; item--)
                {
                    TreeNode node = page.getItem(item);
                    TreeNode below = page.getItem(item + 1);
                    // The port end never splits or joins itself.
                    int period = (item == 0) ? 0 : _complexity;
                    // Column 0 has no pathway to its left, so only the piece below is used.
                    if (column == 0)
                    {
                        node.step(below, 1, random, period);
                    }
                    else
                    {
                        // This is the same player's previous column. It is already in pages
                        // because pathways are added in column order.
                        TreeNode left = ((Page) pages.get(index - 1)).getItem(item);
                        if (column == PORTS - 1)
                        {
                            node.propagateShort(below, left, PORTS, second);
                        }
                        else
                        {
                            node.propagate(below, left, column + 1, random, period, second);
                        }
                    }
                    // Only the port end keeps its port number.
                    if (item != 0)
                    {
                        node.clearPort(0);
                    }
                }
                pages.add(page);
            }
        }
        // Every unit starts with tag 0, which marks it free for fire.
        for (int i = 0; i < UNITS; i++)
        {
            unitsOne.add(new ProcessUnit(i, 2000, 0, false, 0, 4, 0));
            unitsTwo.add(new ProcessUnit(i, 2000, 0, false, 0, 4, 0));
        }
    }

    /**
     * Works out, for each pathway, the ports that its root reaches.
     */
    public final synchronized void rebuildSummaries()
    {
        int count = pages.getSize();
        summaries = new int[count][];
        for (int i = 0; i < count; i++)
        {
            // The {-1} passed in is the summary of a root that reaches no port.
            summaries[i] = ((Page) pages.get(i)).getLastItem().collectIds(new int[] {-1});
        }
    }

    /**
     * Gets a pathway: 0-10 player one's, 11-21 player two's.
     */
    public final Page getPage(int _index)
    {
        return (Page) pages.get(_index);
    }

    public final ObjectList getUnits(boolean _second)
    {
        return _second ? unitsTwo : unitsOne;
    }

    /**
     * Gets the ports a pathway reaches ({-1} for none).
     */
    public final int[] getSummary(int _index)
    {
        // Valid only after rebuildSummaries. Until then, including after reset, summaries is
        // empty.
        return summaries[_index];
    }

    /**
     * Gets who holds a port: 0 nobody, 1 player one, 2 player two.
     */
    public final int getPortOwner(int _column)
    {
        return portOwners[_column];
    }

    public final int getPortCount(int _player)
    {
        int count = 0;
        for (int i = 0; i < PORTS; i++)
        {
            if (portOwners[i] == _player)
            {
                count++;
            }
        }
        return count;
    }

    public final int getClock()
    {
        return clock;
    }

    public final boolean isOver()
    {
        return clock <= 0;
    }

    /**
     * Gets the winner: 1 player one, 2 player two, 0 when they hold as many ports.
     */
    public final int getWinner()
    {
        // A tie, including 0 to 0, gives no winner.
        int one = getPortCount(1);
        int two = getPortCount(2);
        if (one == two)
        {
            return 0;
        }
        return (one > two) ? 1 : 2;
    }

    public final int getCursor(boolean _second)
    {
        return _second ? cursorTwo : cursorOne;
    }

    /**
     * Moves a player's cursor by one pathway; it stops at the edges.
     */
    public final void moveCursor(boolean _second, int _step)
    {
        // A step that would leave 0..PORTS-1 is ignored rather than clamped. Callers jump straight
        // to a column by passing (target - cursor).
        int cursor = getCursor(_second) + _step;
        if ((cursor >= 0) && (cursor < PORTS))
        {
            if (_second)
            {
                cursorTwo = cursor;
            }
            else
            {
                cursorOne = cursor;
            }
        }
    }

    /**
     * Fires a free process unit of a player on the pathway to a port.
     * @return False when the pathway is already active, no unit is free or the time is over.
     */
    public final synchronized boolean fire(boolean _second, int _column)
    {
        int index = (_second ? PORTS : 0) + _column;
        Page page = getPage(index);
        // A pathway is fed by only one unit at a time, so a busy pathway is refused before any
        // unit is taken.
        if (page.isBusy() || (clock <= 0))
        {
            return false;
        }
        ObjectList units = getUnits(_second);
        for (int i = 0; i < units.getSize(); i++)
        {
            ProcessUnit unit = (ProcessUnit) units.get(i);
            if (unit.getTag() == 0)
            {
                // A running unit's tag is the id of the pathway it feeds.
                unit.setTag(index + 1);
                unit.activate(page, clock, true);
                // The ports are updated at once, so a port end lit by this shot changes hands
                // before the next tick.
                updatePorts();
                return true;
            }
        }
        return false;
    }

    /**
     * Advances the game time: pathways whose unit has run out go dark and the unit is ready
     * again; ports reached turn to their player.
     * @return The number of ports that changed hands.
     */
    public final synchronized int tick(int _elapsed)
    {
        // The clock never goes below 0, which is what isOver tests against.
        clock -= _elapsed;
        if (clock < 0)
        {
            clock = 0;
        }
        boolean ended = false;
        for (int index = 0; index < pages.getSize(); index++)
        {
            Page page = getPage(index);
            if (page.isBusy())
            {
                ObjectList units = getUnits(index >= PORTS);
                // Only one unit carries a given pathway's id, because fire never feeds a busy
                // pathway.
                int slot = -1;
                for (int i = 0; i < units.getSize(); i++)
                {
                    if (((ProcessUnit) units.get(i)).getTag() == index + 1)
                    {
                        slot = i;
                    }
                }
                page.open(clock, false);
                if (!page.isBusy())
                {
                    ended = true;
                    // Page.detach has cleared the unit; a new one takes its place.
                    if (slot >= 0)
                    {
                        // The new unit keeps the slot number and is built the same way as in
                        // start, with tag 0.
                        units.set(slot, new ProcessUnit(slot, 2000, 0, false, 0, 4, 0));
                    }
                }
            }
        }
        if (ended)
        {
            // Going dark runs on through splits and joins into pathways that are still active;
            // they are lit again from their roots.
            for (int index = 0; index < pages.getSize(); index++)
            {
                Page page = getPage(index);
                if (page.isBusy())
                {
                    page.getLastItem().activate(true);
                }
            }
        }
        return updatePorts();
    }

    /**
     * A port turns to the player whose port end has just become active.
     */
    private int updatePorts()
    {
        int changed = 0;
        for (int index = 0; index < pages.getSize(); index++)
        {
            boolean lit = getPage(index).getItem(0).isActive();
            // A port changes hands only when a port end goes from dark to lit. A port end that
            // stays lit never takes the port back; it must go dark and light again.
            if (lit && !portsLit[index])
            {
                int column = index % PORTS;
                int player = (index < PORTS) ? 1 : 2;
                if (portOwners[column] != player)
                {
                    portOwners[column] = player;
                    changed++;
                }
            }
            portsLit[index] = lit;
        }
        return changed;
    }

    /**
     * Draws the board: player two's units and pathways at the top, the ports in the middle row,
     * player one's pathways and units at the bottom; 13 rows of the theme's tile size.
     * @param _phase The phase running units are drawn with.
     */
    public final synchronized void paintBoard(Graphics _graphics, int _left, int _top, int _phase)
    {
        // Nothing is drawn before start, or after a failed parseXml has left the board empty.
        if ((theme == null) || (pages.getSize() < 2 * PORTS))
        {
            return;
        }
        int size = theme.getTileSize();
        Image port = theme.createPortImage(0);
        for (int column = 0; column < PORTS; column++)
        {
            int x = _left + column * size;
            Page one = getPage(column);
            Page two = getPage(PORTS + column);
            // For example, player two's item 1 is drawn on row 5 and item 5 on row 1. Player one's
            // item 1 is on row 7 and item 5 on row 11. Units sit on rows 0 and 12, and the ports
            // on row 6. Item 0 is never drawn; the port row stands in its place.
            for (int item = 1; item < NODES; item++)
            {
                drawImage(_graphics, two.loadImage(theme, item), x, _top + (NODES - item) * size);
                drawImage(_graphics, one.loadImage(theme, item), x, _top + (NODES + item) * size);
            }
            if (two.isBusy())
            {
                drawImage(_graphics, theme.getProcessUnitImage(false, true, _phase), x, _top);
            }
            if (one.isBusy())
            {
                drawImage(_graphics, theme.getProcessUnitImage(false, false, _phase), x, _top + 2 * NODES * size);
            }
            int y = _top + NODES * size;
            drawImage(_graphics, port, x, y);
            int owner = portOwners[column];
            if (owner != 0)
            {
                _graphics.setColor(GameModel.getColourRgb(theme.getPlayerColour(owner == 2)));
                // The owner's colour is inset by 2 pixels, so the port image still frames it.
                _graphics.fillRect(x + 2, y + 2, size - 4, size - 4);
            }
        }
    }

    private static void drawImage(Graphics _graphics, Image _image, int _x, int _y)
    {
        if (_image != null)
        {
            _graphics.drawImage(_image, _x, _y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final Image getOffenseWinImage()
    {
        return offenseWinImage;
    }

    public final Image getDefenseWinImage()
    {
        return defenseWinImage;
    }

    public final GameModel getTheme()
    {
        return theme;
    }

    // The transfer between two phones. The challenger (the client) sends its process units, the
    // challenged phone (the host) adds its own and the challenger's profile and sends the whole
    // board. Each phone is player one on its own board, so the receiver swaps the players.

    /**
     * The challenger's own process units, before offensivePushesXml sends them.
     */
    public final synchronized void loadOffensivePushes(ObjectList _units)
    {
        // The list is refilled with the same unit objects, not copies.
        copyUnits(_units, unitsOne);
    }

    /**
     * The challenger's process units as sent: their XML one after another.
     */
    public final synchronized String offensivePushesXml()
    {
        return unitsXml(unitsOne);
    }

    /**
     * The challenged phone reads the challenger's process units, its player two.
     * @param _text The units' XML; the transfer ends it in "<END>".
     * @return The text after the units, or "" when they could not be read.
     */
    public final synchronized String parseReplyXml(String _text)
    {
        return parseUnits(_text, unitsTwo);
    }

    /**
     * The challenged phone's own process units.
     */
    public final synchronized void loadDefensivePushes(ObjectList _units)
    {
        copyUnits(_units, unitsOne);
    }

    /**
     * Takes the challenger's profile (Settings.getProfile): his player name.
     */
    public final void applyProfile(String _profile)
    {
        opponentName = _profile;
    }

    public final String getOpponentName()
    {
        return opponentName;
    }

    /**
     * The whole board as sent to the challenger: the host's player name, the 22 pathways and the
     * two players' process units, then "<END>".
     */
    public final synchronized String toXml()
    {
        StringBuffer xml = new StringBuffer();
        xml.append("<B><PR>").append(InterPhace.instance.getSettings().getPlayerName())
           .append("</PR>");
        for (int i = 0; i < pages.getSize(); i++)
        {
            xml.append(((Page) pages.get(i)).toXml());
        }
        // Player one's units come first. The receiver reads them into its unitsTwo, which swaps
        // the players.
        xml.append(unitsXml(unitsOne)).append(unitsXml(unitsTwo)).append("</B><END>");
        return xml.toString();
    }

    /**
     * Builds the board sent by toXml, with the players swapped: the sender's pathways and units
     * become player two's. The links are rebuilt from the node ids; a link to a node that is not
     * there throws (L2capSyncTask.stepClient catches it).
     * @return The text after the board ("<END>"), or "" when the board could not be read.
     */
    public final synchronized String parseXml(String _text)
    {
        String text = _text;
        reset();
        // Anything that is not a board leaves the board reset and returns "".
        if (!text.startsWith("<B><PR>") || (text.indexOf("</PR>") < 0))
        {
            return "";
        }
        opponentName = text.substring("<B><PR>".length(), text.indexOf("</PR>"));
        text = text.substring(text.indexOf("</PR>") + "</PR>".length());
        ObjectList graph = new ObjectList();
        Page[] read = new Page[2 * PORTS];
        // Each parse returns "" when it fails, which stops the loop.
        for (int i = 0; (i < 2 * PORTS) && (text.length() > 0); i++)
        {
            // The sender's player one (pages 0-10) is player two here.
            read[i] = new Page(i + 1, 0L, (i < PORTS) ? 2 : 1, i < PORTS, NODES);
            text = read[i].parse(text, graph);
        }
        // Nodes are linked only once every page has been read, so a link to a node in a later page
        // can still be found.
        for (int i = 0; (i < graph.getSize()) && (text.length() > 0); i++)
        {
            ((TreeNode) graph.get(i)).connect(graph);
        }
        // An empty text here means some page or link failed to read. The reset makes sure no
        // partial board stays behind.
        if (text.length() == 0)
        {
            reset();
            return "";
        }
        for (int i = 0; i < 2 * PORTS; i++)
        {
            // For example, local page 0 is read[11] (the sender's player two) and local page 11 is
            // read[0] (the sender's player one).
            pages.add(read[(i + PORTS) % (2 * PORTS)]);
        }
        // The sender's player-one units are read first, into player two here, matching the order
        // toXml writes.
        text = parseUnits(text, unitsTwo);
        if (text.length() > 0)
        {
            text = parseUnits(text, unitsOne);
        }
        // If the units are not followed by "</B>", the whole board is dropped.
        if (!text.startsWith("</B>"))
        {
            reset();
            return "";
        }
        // The links are newly built, so the summaries must be worked out again before getSummary
        // is used.
        rebuildSummaries();
        return text.substring("</B>".length());
    }

    /**
     * Sets the phone's side of the network game.
     * @param _client True on the challenger's phone.
     * @param _delay The link's step time in ms once the game is on; the game keeps its own frame
     * time.
     */
    public final void setPushValues(boolean _client, int _delay)
    {
        client = _client;
    }

    /**
     * Puts both players' cursors on the middle pathway for the start of the game.
     */
    public final void updateCursors()
    {
        cursorOne = PORTS / 2;
        cursorTwo = PORTS / 2;
    }

    /**
     * The winner as both phones name him: 1 the challenged phone's player, 2 the challenger, 0
     * when they hold as many ports.
     */
    public final int winnerId()
    {
        int winner = getWinner();
        if (client && (winner != 0))
        {
            // Each phone is player one on its own board. A result of 1 on the challenger's phone
            // is therefore 2 in the shared naming, and 2 becomes 1.
            return 3 - winner;
        }
        return winner;
    }

    private static void copyUnits(ObjectList _from, ObjectList _to)
    {
        // The target is emptied first, so it ends up holding exactly the source's units.
        _to.clear();
        for (int i = 0; i < _from.getSize(); i++)
        {
            _to.add(_from.get(i));
        }
    }

    private static String unitsXml(ObjectList _units)
    {
        StringBuffer xml = new StringBuffer();
        for (int i = 0; i < _units.getSize(); i++)
        {
            xml.append(((ProcessUnit) _units.get(i)).toXml());
        }
        return xml.toString();
    }

    /**
     * Reads UNITS process units into _units.
     * @return The text after them, or "" when one could not be read.
     */
    private static String parseUnits(String _text, ObjectList _units)
    {
        String text = _text;
        // Units are read into a separate list, so _units stays as it was when reading fails.
        ObjectList units = new ObjectList(UNITS);
        for (int i = 0; (i < UNITS) && (text.length() > 0); i++)
        {
            ProcessUnit unit = new ProcessUnit();
            text = unit.fromXml(text);
            units.add(unit);
        }
        if (text.length() > 0)
        {
            copyUnits(units, _units);
        }
        return text;
    }
}
