package norrador;

import java.io.IOException;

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
    private volatile boolean stopRequested = false;
    private volatile boolean stopped = true;
    private boolean paused = false;
    private boolean smallScreen = false;
    private Image splash = null;
    private Graphics graphics = null;

    public GameMenu()
    {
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
        if (graphics == null)
        {
            prepareDisplay();
        }
        int w = getWidth();
        int h = getHeight();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, w, h);
        if (splash != null)
        {
            graphics.drawImage(splash, w / 2, h / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        String text = "PLEASE WAIT";
        Localizer strings = InterPhace.instance.getStrings();
        if (strings != null)
        {
            strings.ensureLoaded();
            text = strings.getString(48);
        }
        Font font = Font.getDefaultFont();
        graphics.setColor(255, 255, 255);
        graphics.setFont(font);
        graphics.drawString(text, w / 2, (h * 2) / 3, Graphics.HCENTER | Graphics.TOP);
        flushGraphics();
    }

    public final void releaseSplash()
    {
        splash = null;
    }

    public final void setSmallScreen(boolean _small)
    {
        smallScreen = _small;
    }

    public final boolean isSmallScreen()
    {
        return smallScreen;
    }

    public final void run()
    {
        while (!stopRequested)
        {
            synchronized (this)
            {
                try
                {
                    if (paused)
                    {
                        wait();
                    }
                    else
                    {
                        wait(FRAME_DELAY);
                    }
                }
                catch (InterruptedException ex)
                {
                    // Go round again.
                }
            }
        }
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

    // Games: filled by the game issues.
    public final boolean isRunning()
    {
        return false;
    }

    public final void reset()
    {
    }

    public final void abortGame()
    {
    }

    public final void endGame()
    {
    }

    public final void connectionClosed()
    {
    }

    public final void startGame(BluetoothMenuCanvas _owner, int _complexity)
    {
    }

    public final void startJoinGame(BluetoothMenuCanvas _owner, int _complexity, int _level)
    {
    }

    public final void startHostGame(BluetoothMenuCanvas _owner, int _complexity, int _level)
    {
    }

    public final void startNetworkGame(BluetoothMenuCanvas _owner, int _complexity, int _level,
                                       boolean _client)
    {
    }

    public final void setConnection(L2capSyncTask _connection)
    {
    }

    public final void setFirstPlayer(boolean _first)
    {
    }

    public final void startGame()
    {
    }

    public final void startLoop()
    {
        start();
    }
}
