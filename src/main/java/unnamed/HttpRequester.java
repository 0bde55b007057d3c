/*
 * Sends form-encoded POST requests on one background worker thread and exposes the outcome through
 * static fields that callers poll. request checks the configured ids and password, then builds the
 * query string with the game, channel, password, optional sub-game, API version and method name.
 * It then sets state to 2 and starts the worker if none exists. run polls every 100 ms; in state 2
 * it posts the data, reads the whole reply, and sets state 1 on a non-empty reply or 3 on failure.
 * All fields are static, so every instance shares one connection, one pending request and one
 * result.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequester implements Runnable
{
    /**
     * Holds the reply text after its first four characters; it is set only when the reply is
     * longer than three characters.
     */
    public static String message = "";
    /**
     * Set to 1 by each accepted request and cleared only by reset.
     */
    public static int pending;
    /**
     * request sets 100, 101 or 102 for a missing game id, channel id or password. A value of 2
     * means an empty reply or a connection failure, and -1 means the reply code could not be
     * parsed. Otherwise it holds the number at the start of the reply.
     */
    public static int resultCode;
    /**
     * -99 marks an id that has not been set. Requests are refused while the game or channel id
     * still holds it, and the sub-game id is sent only when it is 0 or greater.
     */
    private static int gameId = -99;
    private static int subGameId = -99;
    private static int channelId = -99;
    private static int spare = 0;
    /**
     * Refreshed around the send and on every byte read; run compares it with the clock for the
     * idle timeout.
     */
    private static long lastActivityTime;
    private static String password = "";
    /**
     * 0 means idle, 2 a request waiting or in progress, 1 a reply received, and 3 a failure or
     * timeout. It is volatile because request writes it on the caller's thread while run reads it
     * on the worker.
     */
    public static volatile int state;
    private static String dump = "";
    private static String apiVersion = "22";
    private static String apiUrl = "http://scores.example/api.php";
    private static String response;
    private static Thread worker;
    private static HttpConnection connection = null;
    private static DataInputStream input = null;
    private static DataOutputStream output = null;
    private static volatile String requestData;
    private static boolean attempting;
    /**
     * Cleared by stopRunning so run leaves its loop on the next pass.
     */
    private static volatile boolean running;
    private static boolean finished;
    
    public HttpRequester() {
        super();
        HttpRequester.worker = null;
        HttpRequester.running = false;
    }
    
    /**
     * Returns to idle and closes any open connection and streams. Each close has its own try, so
     * one failing close does not skip the others; a field whose close threw stays non-null.
     */
    public static void reset() {
    	state = 0;
        HttpRequester.pending = 0;
    	
        try {
            if (HttpRequester.connection != null) {HttpRequester.connection.close();}
            HttpRequester.connection = null;
        }
        catch (IOException e) {}
        try {
            if (HttpRequester.input != null) {HttpRequester.input.close();}
            HttpRequester.input = null;
        }
        catch (IOException e) {}
        try {
            if (HttpRequester.output != null) {HttpRequester.output.close();}
            HttpRequester.output = null;
        }
        catch (IOException e) {}
        HttpRequester.attempting = false;
    }
    
    public static void setGameId(final int id) {
        gameId = id;
    }
    
    public static void setSubGameId(final int id) {
        subGameId = id;
    }
    
    public static void setChannelId(final int id) {
        channelId = id;
    }
    
    public static void setPassword(final String pword) {
        password = pword;
    }

    public final boolean request(final String data, final String method, final int version) {
    
    	// Only one request runs at a time, so a call made while state is 2 is refused without
    	// touching resultCode.
    	if (state == 2) {return false;}
        if (channelId == -99) {HttpRequester.resultCode = 101;return false;}
        if (HttpRequester.password == "") {HttpRequester.resultCode = 102;return false;}
        if (gameId == -99) {HttpRequester.resultCode = 100;return false;}
        
        // For example, data "score=5" with game 7, channel 3, no sub-game, an empty dump and
        // method "scoreadd" becomes "score=5&gid=7&cid=3&cpw=<password>&rxv=22&req=scoreadd".
        requestData = data;
        requestData = requestData + "&gid=" + HttpRequester.gameId;
        requestData = requestData + "&cid=" + HttpRequester.channelId;
        requestData = requestData + "&cpw=" + HttpRequester.password;
        if (subGameId >= 0) {
        	requestData = requestData + "&sgd=" + subGameId;
        }
        requestData = requestData + "&rxv=" + HttpRequester.apiVersion;
        if (HttpRequester.dump != "") {HttpRequester.requestData = requestData + "&dump=" + HttpRequester.dump;}
        requestData = requestData + "&req=" + method;
        
        // A worker is started only when none exists. An existing worker picks up the new request
        // when it next sees state 2.
        if (worker == null) {
            worker = new Thread(this);
            HttpRequester.state = 0;
            worker.start();
        }
        
        // State becomes 2 only after requestData is fully built, so the worker, which acts only on
        // state 2, never reads a partly built query.
        HttpRequester.resultCode = 0;
        HttpRequester.state = 2;
        HttpRequester.finished = false;
        HttpRequester.lastActivityTime = System.currentTimeMillis();
        HttpRequester.pending = 1;
        
        return true;
    }
    
    public static void stopRunning() {
        running = false;
    }
    
    public final void run() {
    	
    	HttpRequester.running = true;
    	
    	while (HttpRequester.running){
    		
		    switch (HttpRequester.state) {
		        case 2:
		        	// A fresh buffer is used for each request, so bytes from an earlier reply
		        	// never carry into this one.
		        	StringBuffer buffer = new StringBuffer();
		                HttpRequester.response = "";
		                HttpRequester.attempting = true;
		                HttpRequester.resultCode = 0;
		                
		                // The finally block always clears attempting, so this loop makes one
		                // attempt per pass of the outer loop.
		                while (HttpRequester.attempting) {
		                    try {
		                        connection = (HttpConnection)Connector.open(HttpRequester.apiUrl);
		                        HttpRequester.connection.setRequestMethod("POST");
		                        HttpRequester.connection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		                        HttpRequester.output = connection.openDataOutputStream();
		                        // The body is encoded with the platform default charset. The
		                        // output stream is closed before the reply stream is opened.
		                        HttpRequester.output.write(HttpRequester.requestData.getBytes());
		                        HttpRequester.output.close();
		                        HttpRequester.lastActivityTime = System.currentTimeMillis();
		                        // Each byte read refreshes lastActivityTime, so a slow but steady
		                        // reply is not cut off. Each byte becomes one char, so multi-byte
		                        // characters are not decoded.
		                        HttpRequester.input = new DataInputStream(connection.openInputStream());
		                        int nextByte;
		                        while ((nextByte = HttpRequester.input.read()) != -1) {
		                            buffer.append((char)nextByte);
		                            HttpRequester.lastActivityTime = System.currentTimeMillis();
		                        }
		                        HttpRequester.response = buffer.toString();
		                        try {
		                            // For "200 OK", message becomes "OK" and resultCode becomes
		                            // 200. A reply of exactly four characters, such as "1000", is
		                            // parsed whole as 1000 and leaves message empty. A reply of
		                            // one or two characters makes substring throw, which gives -1
		                            // while state stays 1.
		                            if (HttpRequester.response.length() > 0) {
		                                HttpRequester.state = 1;
		                                if (HttpRequester.response.length() > 3) {
		                                    HttpRequester.message = HttpRequester.response.substring(4, HttpRequester.response.length());
		                                }
		                                if (HttpRequester.response.length() == 4) {
		                                	HttpRequester.resultCode = Integer.parseInt(HttpRequester.response.substring(0, 4).trim());
		                                }
		                                else {
		                                	HttpRequester.resultCode = Integer.parseInt(HttpRequester.response.substring(0, 3).trim());
		                                }
		                            }
		                            else {
		                                HttpRequester.resultCode = 2;
		                            }
		                        }
		                        catch (Exception e) {
		                        	HttpRequester.resultCode = -1;
		                        }
		                    }
		                    catch (Exception e) {
		                    	// Any failure to connect, send or read ends with state 3 and
		                    	// resultCode 2.
		                    	HttpRequester.resultCode = 2;
		                    	HttpRequester.state = 3;
		                    	HttpRequester.attempting = false;
		                    }
		                    finally {
		                    	// Runs on success and failure alike and closes the connection and
		                    	// streams independently, as reset does.
		                    	HttpRequester.lastActivityTime = System.currentTimeMillis();
		                        try {
		                            if (HttpRequester.connection != null) {HttpRequester.connection.close();}
		                            HttpRequester.connection = null;
		                        }
		                        catch (IOException e) {}
		                        try {
		                            if (HttpRequester.input != null) {HttpRequester.input.close();}
		                            HttpRequester.input = null;
		                        }
		                        catch (IOException e) {}
		                        try {
		                            if (HttpRequester.output != null) {HttpRequester.output.close();}
		                            HttpRequester.output = null;
		                        }
		                        catch (IOException e) {}
		                        HttpRequester.attempting = false;
		                    }
		                    // give up on a request that has been idle for more than 9 seconds
		                    final long currentMilliSeconds = System.currentTimeMillis();
		                    if (currentMilliSeconds - HttpRequester.lastActivityTime > 9000L) {
		                    	HttpRequester.state = 3;
		                    	HttpRequester.attempting = false;
		                    }
		                }
		        
		        break;
		    }
		    // Sleeping 100 ms between passes paces the polling of state while idle.
		    try {
				Thread.sleep(100);
			} catch (InterruptedException e) { }
    	
    	}
    	// Clearing the worker lets the next request start a new thread after stopRunning.
    	HttpRequester.worker = null;
	}
}
