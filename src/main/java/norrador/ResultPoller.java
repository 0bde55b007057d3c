package norrador;

import javax.microedition.lcdui.Graphics;
import unnamed.HttpRequester;
import unnamed.ScoreReporter;

/**
 * This class polls the HttpRequester for a response and
 * passes the received text on to the settings view.
 */
public final class ResultPoller implements Runnable
{
    private Settings view = null;
    private BluetoothMenuCanvas owner = null;
    /**
     * running is read by the poll loop without a lock and may also be written by stop().
     */
    private boolean running = false;
    private ScoreReporter sender = null;
    private HttpRequester reader = null;
	private Graphics graphics = null;
    private volatile boolean stopRequested = false;
    /**
     * true means the response goes to showResponse, false means showFailure. Errors and failures
     * set it to false, which sends the poller to waitAndShow() when it stops.
     */
    private boolean forward = false;
	
    /**
     * This constructor initializes the class to a default state.
     */
    public ResultPoller(HttpRequester _reader,
                        ScoreReporter _sender,
                        BluetoothMenuCanvas _owner,
                        Settings _view,
                        Graphics _graphics,
                        boolean _forward)
    {
        reader = _reader;
        sender = _sender;
        owner = _owner;
        view = _view;
		graphics = _graphics;
        forward = _forward;
    }
    
    /**
     * Check whether the polling thread is running.
     */
    public final synchronized boolean isRunning()
    {
        return running;
    }
    
    /**
     * Start the polling thread.
     */
    public final synchronized void start()
    {
        // running is set before the thread starts so that isRunning() returns true at once.
        running = true;
        stopRequested = false;
        Thread thread = new Thread(this);
        thread.start();
    }

    /**
     * Stop the polling thread.
     */
    public final synchronized void stop()
    {
        stopRequested = true;
        running = false;
    }
    
    /**
     * Run.
     */
    public final void run()
    {
        // A stop() that came before the thread began stays in force.
        running = !stopRequested;
	
        while(running)
        {
            // Check the state of the HttpRequester.
            if (HttpRequester.state == 1)
            {
                switch (HttpRequester.pending)
                {
                    case 1:
                        /**
                         * There is a response waiting. First check if the
                         * response is valid.
                         */
                        if(HttpRequester.resultCode == 0)
                        {							
                            if (forward)
                            {
                                view.showResponse(beforeSelect(HttpRequester.message));
                            }
                            else
                            {
                                view.showFailure(beforeSelect(HttpRequester.message));
                            }
                            
                            // Update the loop control. Forcing the loop to stop,
                            // since we got our response.
                            running = false;
                        }
                        else
                        {
                            // Unexpected result code.
                            System.out.println("Error: " + HttpRequester.resultCode);
                            
                            // Update the loop control. Force the loop to stop.
                            running = false;
                            
                            // Change forwarding to false.
                            forward = false;
                        }
                        
                        // regardless of what happens with the response, reset it back to idle.
                        HttpRequester.reset();
                        
                        // Trip the stop flag.
                        HttpRequester.stopRunning();
                        break;
                        
                    default:
                        break;
                }
            }
            else if (HttpRequester.state == 3)
            {
                // The request failed.
                running = false;
                forward = false;
            }
            else
            {
                // Keep the owner's screen updated while waiting.
                owner.render(graphics);
            }
            
            // Pause before polling again.
            try
            {             
                synchronized(this)
                {
                    wait(50);
                }
            }
            catch (Exception e)
            {
                // An interrupted wait sets forward, which sends the poller to showPlayerMenu()
                // instead of waitAndShow().
                forward = true;
            }
        }
        
        // The choice of screen is made only after the loop ends, on this thread.
        if (!forward)
        {
            owner.waitAndShow(this);
        }
        else
        {
            owner.showPlayerMenu(false);
        }
        
        running = false;
    }
	
    /**
     * Release resources held by the ResultPoller class.
     */
    public final void release()
    {
        if(sender != null)
        {
            sender = null;
        }
		
        if (reader != null)
        {
            HttpRequester.stopRunning();
            reader=null;
        }
    }
	
    private static String beforeSelect(String source)
    {
        String target = "";
        int ndx = 0;
        
        // Only text before the first "SELECT" is kept. A message with no "SELECT", or one that
        // starts with it, gives an empty string.
        if ((ndx = source.indexOf("SELECT")) > 0)
        {
            target = source.substring(0, ndx);
        }
        
        return target;
    }
}
