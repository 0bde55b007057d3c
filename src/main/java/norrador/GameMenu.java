package norrador;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The game canvas. On start it is the loading screen shown while InterPhace builds the themes and
 * menus; afterwards it runs the games that the menu canvas starts on it.
 */
public final class GameMenu extends GameCanvas implements Runnable
{
    private static final int FRAME_DELAY = 100;

    private Thread thread = null;
    /**
     * These flags are written and read by the canvas thread and by the threads that call start and
     * requestStop.
     */
    private volatile boolean stopRequested = false;
    private volatile boolean stopped = true;
    private boolean paused = false;
    private Image splash = null;
    private Graphics graphics = null;

    /** How long the winner is shown, in ms, before the menu comes back. */
    private static final int WINNER_TIME = 6000;
    /** The CPU's time between moves for each level step, in ms. */
    private static final int CPU_DELAY = 700;

    private BluetoothMenuCanvas owner = null;
    private GameInterface board = null;
    /** True from a game's start until the display is handed back. */
    private volatile boolean playing = false;
    /** True while the winner is shown. */
    private boolean finished = false;
    /** True in a network game: player two plays on the other phone and his moves come from the link. */
    private boolean remote = false;
    private long gameMode = GameInterface.MODE_CPU;
    /** The CPU's level: 3 easy, 2 medium, 1 hard. */
    private int cpuLevel = 3;
    private int cpuWait = 0;
    private int winner = 0;
    private int winnerWait = 0;
    private int frame = 0;
    private long lastFrame = 0L;
    private int lastKeys = 0;
    /** Player two's keys in a hot seat game (1 left, 3 right, 2 fire), gathered by keyPressed. */
    private int pendingKeys = 0;
    private Random random = new Random();

    // Network play.
    /** The link to the other phone, from the board's transfer to the end of the game. */
    private L2capSyncTask connection = null;
    /** True on the challenger's phone; the host's phone runs the game time and sends it. */
    private boolean client = false;
    /** True once the start command has been exchanged. */
    private volatile boolean started = false;
    /** Time in ms the host has waited to send the start command (again). */
    private int startWait = 0;
    /** Set by onChallenge: the challenger is "User_One". */
    private boolean firstPlayer = false;
    /** Set by reset: the board's transfer has failed. */
    private boolean linkFailed = false;
    private PacketBuffer incoming = new PacketBuffer();
    private PacketBuffer outgoing = new PacketBuffer();

    public GameMenu()
    {
        // With key events not suppressed, keyPressed still receives keys, and hot seat player
        // two's keys come in that way.
        super(false);
        try
        {
            splash = Image.createImage("/norrador/res/logomobile.png");
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the canvas thread, unless it is already running.
     */
    public final synchronized void start()
    {
        // A second call while the loop thread is alive does nothing, so only one loop ever runs.
        if ((thread == null) || !thread.isAlive())
        {
            stopRequested = false;
            stopped = false;
            thread = new Thread(this);
            thread.start();
        }
    }

    public final void prepareDisplay()
    {
        graphics = getGraphics();
    }

    /**
     * Paints the loading screen: the logo and the wait message.
     */
    public final void paintMenu()
    {
        int w = getWidth();
        int h = getHeight();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, w, h);
        graphics.drawImage(splash, w / 2, h / 3, Graphics.HCENTER | Graphics.VCENTER);
        graphics.setColor(255, 255, 255);
        graphics.setFont(Font.getDefaultFont());
        graphics.drawString(InterPhace.instance.getStrings().getString(48), w / 2, (h * 2) / 3,
                            Graphics.HCENTER | Graphics.TOP);
        flushGraphics();
    }

    public final void releaseSplash()
    {
        splash = null;
    }

    /**
     * Told whether the screen is a small one; the game lays itself out from getWidth() and
     * getHeight(), so nothing is kept.
     */
    public final void setSmallScreen(boolean _small)
    {
    }

    public final void run()
    {
        lastFrame = System.currentTimeMillis();
        while (!stopRequested)
        {
            if (playing && !paused)
            {
                long now = System.currentTimeMillis();
                // Time is measured between frames, so the game clock follows real time whatever
                // the wait and frame cost.
                int elapsed = (int) (now - lastFrame);
                lastFrame = now;
                playFrame(elapsed);
            }
            else
            {
                // Time spent outside a game is never counted, so the first frame of a game starts
                // from a fresh timestamp.
                lastFrame = System.currentTimeMillis();
            }
            synchronized (this)
            {
                try
                {
                    if (paused)
                    {
                        // Waits until resume, requestStop or abortGame calls notifyAll.
                        wait();
                        // The time spent paused is no game time.
                        lastFrame = System.currentTimeMillis();
                    }
                    else
                    {
                        // At most about ten frames a second; notifyAll can also end the wait
                        // early.
                        wait(FRAME_DELAY);
                    }
                }
                catch (InterruptedException ex)
                {
                    // Go round again.
                }
            }
        }
        // Set only once the loop has left, so isStopped reports a thread that has finished its
        // last frame.
        stopped = true;
    }

    /**
     * Holds the canvas loop while a game is paused by the phone.
     */
    public final synchronized void suspend()
    {
        paused = true;
    }

    /**
     * Holds the canvas loop while the menus are paused.
     */
    public final synchronized void pause()
    {
        paused = true;
    }

    /**
     * Holds the canvas loop while a Bluetooth link is paused.
     */
    public final synchronized void pauseLink()
    {
        paused = true;
    }

    public final synchronized void resume()
    {
        paused = false;
        notifyAll();
    }

    public final synchronized void requestStop()
    {
        stopRequested = true;
        // Clearing paused lets a loop held in wait() wake up and see the stop request.
        paused = false;
        notifyAll();
    }

    public final boolean isStopped()
    {
        return stopped;
    }

    public final void dispose()
    {
        requestStop();
        splash = null;
        graphics = null;
    }

    // Games.
    /**
     * True while a game is on and the canvas loop runs it.
     */
    public final boolean isRunning()
    {
        return playing && !stopped;
    }

    /**
     * The board's transfer has failed on the challenged phone (BluetoothMenuCanvas.showError,
     * which shows this canvas next): it hands back at once through waitAndReturn, which tells
     * the player (Connection Lost) and takes the menus back.
     */
    public final void reset()
    {
        finished = false;
        pendingKeys = 0;
        owner = InterPhace.instance.getGameScreen();
        // playing is set so the loop calls playFrame, which checks linkFailed before anything else
        // and never touches the board.
        linkFailed = true;
        playing = true;
    }

    /**
     * The pause screen's Abandon: the game ends and no result is counted; the menu canvas has
     * already taken the display back.
     */
    public final synchronized void abortGame()
    {
        playing = false;
        finished = false;
        paused = false;
        // Wakes a loop held in wait() so it goes on without a game.
        notifyAll();
    }

    /**
     * Ends a game without a result, when the menu canvas takes the display back.
     */
    public final void endGame()
    {
        playing = false;
        finished = false;
    }

    /**
     * The link has closed (L2capSyncTask.finish on the challenged phone): after a network game
     * the menu canvas, back on its Bluetooth screens, takes the display back.
     */
    public final void connectionClosed()
    {
        // Only a network game is handed back here. Other games ignore a closed link.
        if (remote)
        {
            playing = false;
            remote = false;
            owner.markShown();
            Display.getDisplay(InterPhace.instance).setCurrent(owner);
        }
    }

    /**
     * Hot seat: two players on this phone on a board of the given complexity.
     */
    public final void startHotSeatGame(BluetoothMenuCanvas _owner, int _complexity)
    {
        // Hot seat passes level 3, but playSecond never reads cpuLevel.
        newGame(_owner, GameInterface.MODE_HOT_SEAT, _complexity, 3);
    }

    /**
     * Single player: one player against the CPU at the given level (3 easy .. 1 hard).
     */
    public final void startCpuGame(BluetoothMenuCanvas _owner, int _complexity, int _level)
    {
        newGame(_owner, GameInterface.MODE_CPU, _complexity, _level);
    }

    /**
     * Single player with both the complexity and the CPU's level chosen.
     */
    public final void startHostGame(BluetoothMenuCanvas _owner, int _complexity, int _level)
    {
        newGame(_owner, GameInterface.MODE_CPU, _complexity, _level);
    }

    private void newGame(BluetoothMenuCanvas _owner, long _mode, int _complexity, int _level)
    {
        owner = _owner;
        board = InterPhace.instance.getBoard();
        board.start(_mode, InterPhace.instance.getSettings().getRoundId(), _complexity);
        board.rebuildSummaries();
        gameMode = _mode;
        cpuLevel = _level;
        // The CPU's first move waits a full period, for example 2100 ms at level 3 and 700 ms at
        // level 1.
        cpuWait = _level * CPU_DELAY;
        remote = false;
        finished = false;
        pendingKeys = 0;
        // Drops keys pressed before the game.
        getKeyStates();
        lastKeys = 0;
        playing = true;
    }

    /**
     * A network game on the board just exchanged (BluetoothMenuCanvas.startNetworkGame), over the link
     * setConnection has just handed over: the board is shown at once and played once the start
     * command has been exchanged (startGame()).
     * @param _client True on the challenger's phone.
     */
    public final void startNetworkGame(BluetoothMenuCanvas _owner, int _complexity, int _level,
                                       boolean _client)
    {
        owner = _owner;
        board = InterPhace.instance.getBoard();
        gameMode = GameInterface.MODE_NETWORK;
        remote = true;
        client = _client;
        started = false;
        startWait = 0;
        linkFailed = false;
        finished = false;
        pendingKeys = 0;
        outgoing.setOutgoing(false);
        getKeyStates();
        lastKeys = 0;
        playing = true;
        _owner.markShown();
        // The board is shown before the start command, and waitForStart paints it while the two
        // phones agree to start.
        Display.getDisplay(InterPhace.instance).setCurrent(this);
        startLoop();
    }

    public final void setConnection(L2capSyncTask _connection)
    {
        connection = _connection;
    }

    public final void setFirstPlayer(boolean _first)
    {
        firstPlayer = _first;
    }

    /**
     * The start command has been exchanged (L2capSyncTask steps 21 and 22): the game time runs.
     */
    public final void startGame()
    {
        started = true;
    }

    /**
     * Before the start: the board is shown. The host sends the start command (prepare) once the
     * transfer's last step is over, and again each second until the game starts. When the link
     * ends first, or there is none (the transfer was left), the menu canvas takes the display back.
     */
    private void waitForStart(int _elapsed)
    {
        if ((connection == null) || connection.isExited())
        {
            playing = false;
            owner.markShown();
            Display.getDisplay(InterPhace.instance).setCurrent(owner);
            return;
        }
        if (!client)
        {
            // The first start command goes out after 500 ms. Subtracting 1000 then leaves -500, so
            // each later one follows 1000 ms after the previous.
            startWait += _elapsed;
            if (startWait >= 500)
            {
                startWait -= 1000;
                connection.prepare();
            }
        }
        paintGame();
    }

    /**
     * A frame of a network game. The host's phone runs the game: it plays the challenger's moves
     * that have come, then the time, and sends the moves of both players in that order and its
     * clock. The challenger's phone plays what the host sends, so both boards go the same way,
     * and sends its own moves to the host. Both send every frame, so a lost link shows at once.
     * @return False when the link is lost.
     */
    private boolean playLink(int _elapsed)
    {
        incoming.setReceived(false);
        connection.receiveInto(incoming);
        // Every packet that has arrived is played in this frame, not just one.
        while (incoming.isReceived())
        {
            for (int i = 0; i < incoming.getCount(); i++)
            {
                // The sender's player one is player two here.
                boolean second = (incoming.getPlayer(i) == 1);
                int column = incoming.getColumn(i);
                // Moves refused by fire, such as a busy pathway, are neither shown nor echoed.
                if (board.fire(second, column))
                {
                    if (second)
                    {
                        board.moveCursor(true, column - board.getCursor(true));
                    }
                    // The host echoes the challenger's move as player 2, which the challenger
                    // reads back as its own player one.
                    if (!client)
                    {
                        outgoing.addMove(2, column);
                    }
                }
            }
            // The challenger advances its clock by the difference to the host's clock. For
            // example, 42000 locally and 41800 from the host gives tick(200).
            if (client && (incoming.getClock() >= 0))
            {
                board.tick(board.getClock() - incoming.getClock());
            }
            incoming.setReceived(false);
            connection.receiveInto(incoming);
        }
        // Only the host runs game time from its own elapsed time.
        if (!client)
        {
            board.tick(_elapsed);
        }
        outgoing.setClock(board.getClock());
        outgoing.setOutgoing(true);
        connection.sendPacket(outgoing);
        // The outgoing flag still being set after sendPacket is taken to mean the link is lost.
        if (outgoing.hasOutgoing())
        {
            outgoing.setOutgoing(false);
            playing = false;
            // Ended as failed first, so the task closes the link without its close callbacks.
            connection.abort();
            owner.handleLinkLost();
            return false;
        }
        return true;
    }

    /**
     * Fires a unit of this phone's player. In a network game the host plays it and sends it on;
     * the challenger sends it to the host, whose answer plays it.
     */
    private boolean fireOwn(int _column)
    {
        // The challenger does not fire locally. Its move is played when the host echoes it back,
        // so both boards apply it in the same order.
        if (remote && client)
        {
            outgoing.addMove(1, _column);
            return true;
        }
        boolean fired = board.fire(false, _column);
        if (fired && remote)
        {
            outgoing.addMove(1, _column);
        }
        return fired;
    }

    /**
     * Runs the game started on this canvas, which the menu canvas has just put on the display.
     */
    public final void startLoop()
    {
        start();
        // A pause in the menus holds this loop until a game starts.
        resume();
    }

    /**
     * One frame of play: the players' keys, the CPU, the game time, the board; then the winner.
     */
    private void playFrame(int _elapsed)
    {
        frame++;
        // A key counts when it goes down, not for each frame it is held.
        int held = getKeyStates();
        // For example, with held 0b0110 and lastKeys 0b0100, only bit 0b0010 counts as pressed.
        int keys = held & ~lastKeys;
        lastKeys = held;
        // Checked first, because after reset the board may not be set up for play.
        if (linkFailed)
        {
            // The board's transfer failed (reset): back through the link's own teardown.
            linkFailed = false;
            playing = false;
            owner.waitAndReturn();
            return;
        }
        if (remote && !started)
        {
            waitForStart(_elapsed);
            return;
        }
        if (finished)
        {
            winnerWait -= _elapsed;
            if (winnerWait <= 0)
            {
                handBack();
            }
            else
            {
                paintWinner();
            }
            return;
        }
        // When left and right go down in the same frame, only left moves the cursor.
        if ((keys & LEFT_PRESSED) != 0)
        {
            board.moveCursor(false, -1);
        }
        else if ((keys & RIGHT_PRESSED) != 0)
        {
            board.moveCursor(false, 1);
        }
        if ((keys & FIRE_PRESSED) != 0)
        {
            if (fireOwn(board.getCursor(false)))
            {
                InterPhace.instance.playSelectSound();
            }
        }
        if (!remote)
        {
            if (gameMode == GameInterface.MODE_CPU)
            {
                playCpu(_elapsed);
            }
            else
            {
                playSecond();
            }
        }
        if (remote)
        {
            if (!playLink(_elapsed))
            {
                return;
            }
        }
        else
        {
            board.tick(_elapsed);
        }
        // The winner is decided in the same frame the clock reaches 0.
        if (board.isOver())
        {
            finishGame();
            paintWinner();
        }
        else
        {
            paintGame();
        }
    }

    /**
     * The CPU moves every level * CPU_DELAY ms. Hard (1) fires on the pathway that reaches the
     * most ports it does not hold; medium (2) does so every other move; easy (3) fires on any
     * pathway that reaches a port.
     */
    private void playCpu(int _elapsed)
    {
        // The CPU plays player two: pathways PORTS..2*PORTS-1 and the top cursor.
        cpuWait -= _elapsed;
        if (cpuWait > 0)
        {
            return;
        }
        cpuWait = cpuLevel * CPU_DELAY;
        boolean best = (cpuLevel == 1) || ((cpuLevel == 2) && random.nextInt(2) == 0);
        int chosen = -1;
        int chosenGain = 0;
        // Starting at a random column means that between equal gains, a random column wins.
        int start = random.nextInt(GameInterface.PORTS);
        for (int i = 0; i < GameInterface.PORTS; i++)
        {
            int column = (start + i) % GameInterface.PORTS;
            if (board.getPage(GameInterface.PORTS + column).isBusy())
            {
                continue;
            }
            int gain = 0;
            int[] ports = board.getSummary(GameInterface.PORTS + column);
            for (int j = 0; j < ports.length; j++)
            {
                // A summary of {-1} adds no gain, so a pathway that reaches no port is never
                // chosen.
                if ((ports[j] > 0) && (board.getPortOwner(ports[j] - 1) != 2))
                {
                    gain++;
                }
                else if (!best && (ports[j] > 0))
                {
                    gain++;
                }
            }
            // A strict comparison keeps the first of equal gains. When not playing best, the first
            // pathway with any gain is taken.
            if (gain > chosenGain)
            {
                chosen = column;
                chosenGain = gain;
                if (!best)
                {
                    break;
                }
            }
        }
        if (chosen >= 0)
        {
            // The cursor is moved first so that the CPU's shot shows on its column.
            board.moveCursor(true, chosen - board.getCursor(true));
            board.fire(true, chosen);
        }
    }

    /**
     * Hot seat: player two's keys, 1 and 3 to move, 2 to fire.
     */
    private void playSecond()
    {
        int keys;
        synchronized (this)
        {
            // keyPressed runs on the event thread, so keys are read and cleared together under the
            // lock and none are lost between frames.
            keys = pendingKeys;
            pendingKeys = 0;
        }
        if ((keys & LEFT_PRESSED) != 0)
        {
            board.moveCursor(true, -1);
        }
        if ((keys & RIGHT_PRESSED) != 0)
        {
            board.moveCursor(true, 1);
        }
        if ((keys & FIRE_PRESSED) != 0)
        {
            if (board.fire(true, board.getCursor(true)))
            {
                InterPhace.instance.playSelectSound();
            }
        }
    }

    protected final void keyPressed(int _keyCode)
    {
        int key = 0;
        switch (_keyCode)
        {
            case KEY_NUM1:
                key = LEFT_PRESSED;
                break;
            case KEY_NUM3:
                key = RIGHT_PRESSED;
                break;
            case KEY_NUM2:
                key = FIRE_PRESSED;
                break;
            default:
                break;
        }
        synchronized (this)
        {
            // Keys gather here in every game type, but only playSecond reads them. newGame clears
            // them.
            pendingKeys |= key;
        }
    }

    /**
     * The time is over: the winner is shown and the player's scores are counted and stored.
     */
    private void finishGame()
    {
        finished = true;
        winnerWait = WINNER_TIME;
        winner = board.getWinner();
        InterPhace.instance.playBeep();
        InterPhace.instance.vibrate2();
        Settings settings = InterPhace.instance.getSettings();
        int result = 0;
        if (winner == 1)
        {
            result = 1;
        }
        else if (winner == 2)
        {
            result = -1;
        }
        // The single player rating counts games against the CPU only.
        settings.addResult(board.getPortCount(1), (gameMode == GameInterface.MODE_CPU) ? result : 0);
        settings.save();
    }

    /**
     * Gives the display back to the menu canvas, on the menu the game was started from.
     */
    private void handBack()
    {
        playing = false;
        finished = false;
        if (remote)
        {
            // The link closes through the task's own steps (finish), which bring back the
            // Bluetooth screens (onConnectionClosed, onDisconnect).
            connection.stop();
            return;
        }
        int state = InterPhace.instance.getState();
        // The menu to return to is chosen by InterPhace's state, and any other state returns to
        // the CPU game menu.
        if (state == 22)
        {
            owner.showHotSeatMenu();
        }
        else if (state == 48)
        {
            owner.showHostMenu();
        }
        else
        {
            owner.showCpuGameMenu();
        }
        // The menu canvas's loop is resumed before it takes the display.
        owner.resumeLoop();
        Display.getDisplay(InterPhace.instance).setCurrent(owner);
    }

    /**
     * Another screen has taken the display during a game: the game is paused as when the phone
     * pauses the MIDlet.
     */
    protected final void hideNotify()
    {
        // The paused check keeps repeated hide notices from pausing the MIDlet again.
        if (playing && !paused)
        {
            InterPhace.instance.pauseApp();
        }
    }

    private void paintGame()
    {
        GameModel theme = board.getTheme();
        int w = getWidth();
        int h = getHeight();
        int size = theme.getTileSize();
        Color background = theme.getBackground();
        graphics.setColor(background.red, background.green, background.blue);
        graphics.fillRect(0, 0, w, h);
        // The 11 columns are centred and the 13 rows sit at the bottom. For example, w 176, h 208
        // and size 16 give left 0 and top 0.
        int left = (w - GameInterface.PORTS * size) / 2;
        int top = h - (2 * GameInterface.NODES + 1) * size;
        int phase = (frame % 4) + 1;
        board.paintBoard(graphics, left, top, phase);
        // The cursors, on the players' unit rows; a free unit shows in the cursor.
        paintCursor(false, left + board.getCursor(false) * size, top + 2 * GameInterface.NODES * size, size);
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(font);
        if (remote || (gameMode != GameInterface.MODE_CPU))
        {
            paintCursor(true, left + board.getCursor(true) * size, top, size);
        }
        // The time left, and each player's ports on his side.
        int y = (top > font.getHeight()) ? top - font.getHeight() : 0;
        graphics.setColor(255, 255, 255);
        // Seconds are rounded up: 59001 ms shows 60, 1 ms shows 1, and only 0 shows 0.
        int seconds = (board.getClock() + 999) / 1000;
        graphics.drawString(Integer.toString(seconds), w / 2, y, Graphics.HCENTER | Graphics.TOP);
        graphics.setColor(GameModel.getColourRgb(theme.getPlayerColour(true)));
        // Player two's count goes on the left, near his side at the top, and player one's on the
        // right.
        graphics.drawString(Integer.toString(board.getPortCount(2)), 2, y, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(GameModel.getColourRgb(theme.getPlayerColour(false)));
        graphics.drawString(Integer.toString(board.getPortCount(1)), w - 2, y, Graphics.RIGHT | Graphics.TOP);
        flushGraphics();
    }

    private void paintCursor(boolean _second, int _x, int _y, int _size)
    {
        GameModel theme = board.getTheme();
        ObjectList units = board.getUnits(_second);
        boolean free = false;
        for (int i = 0; i < units.getSize(); i++)
        {
            if (((ProcessUnit) units.get(i)).getTag() == 0)
            {
                free = true;
            }
        }
        // The unit image shows only when fire would find a free unit and an idle pathway under the
        // cursor.
        if (free && !board.getPage((_second ? GameInterface.PORTS : 0) + board.getCursor(_second)).isBusy())
        {
            Image unit = theme.getProcessUnitImage(true, _second, 0);
            if (unit != null)
            {
                graphics.drawImage(unit, _x, _y, Graphics.TOP | Graphics.LEFT);
            }
        }
        graphics.setColor(GameModel.getColourRgb(theme.getPlayerColour(_second)));
        // The outline is size - 1 wide, so it stays inside the tile.
        graphics.drawRect(_x, _y, _size - 1, _size - 1);
    }

    /**
     * The winner: the win image, "THE WINNER IS" and who, and the final score.
     */
    private void paintWinner()
    {
        Localizer strings = InterPhace.instance.getStrings();
        GameModel theme = board.getTheme();
        int w = getWidth();
        int h = getHeight();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, w, h);
        // A tie (winner 0) shows the defence image.
        Image image = (winner == 1) ? board.getOffenseWinImage() : board.getDefenseWinImage();
        if (image != null)
        {
            graphics.drawImage(image, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        graphics.setFont(font);
        int line = font.getHeight() + 2;
        // Five lines are centred vertically around the middle of the screen.
        int y = h / 2 - (5 * line) / 2;
        graphics.setColor(255, 255, 255);
        int one = board.getPortCount(1);
        int two = board.getPortCount(2);
        if (winner != 0)
        {
            graphics.drawString(strings.getString(43), w / 2, y, Graphics.HCENTER | Graphics.TOP);
            String name = strings.getString(44);
            if (winner == 2)
            {
                name = (gameMode == GameInterface.MODE_CPU) ? strings.getString(46) : strings.getString(45);
            }
            if (remote)
            {
                // Both phones name the same winner.
                name = (winner == 1) ? InterPhace.instance.getSettings().getPlayerName()
                                     : board.getOpponentName();
            }
            graphics.setColor(GameModel.getColourRgb(theme.getPlayerColour(winner == 2)));
            graphics.drawString(name, w / 2, y + line, Graphics.HCENTER | Graphics.TOP);
            graphics.setColor(255, 255, 255);
            graphics.drawString(strings.getString(89), w / 2, y + 2 * line, Graphics.HCENTER | Graphics.TOP);
            // The winner's port count is shown first, then the loser's.
            graphics.drawString(strings.getString(90) + " : " + Integer.toString(Math.max(one, two)),
                                w / 2, y + 3 * line, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(strings.getString(91) + " : " + Integer.toString(Math.min(one, two)),
                                w / 2, y + 4 * line, Graphics.HCENTER | Graphics.TOP);
        }
        else
        {
            graphics.drawString(strings.getString(89), w / 2, y + 2 * line, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(Integer.toString(one) + " : " + Integer.toString(two),
                                w / 2, y + 3 * line, Graphics.HCENTER | Graphics.TOP);
        }
        flushGraphics();
    }
}
