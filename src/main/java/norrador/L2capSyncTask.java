/*
 * Runs a two-sided Bluetooth L2CAP handshake and data exchange as a tick-driven state machine on
 * its own thread. The server constructor takes an existing connection and starts at state 2; the
 * client constructor opens a connection from a ServiceRecord and starts at C_START. On each tick
 * run calls stepServer or stepClient, which handles the current state and then copies nextState
 * into state, while the public control methods set nextState from other threads and notify to wake
 * the loop. Every transfer is a length header, an acknowledgement, fixed-size chunks that are each
 * acknowledged, and a final echo of the total, with progress kept in statusCode. The client sends
 * its settings, waits for the server to accept or decline, sends its offensive pushes and then
 * receives the board text, while the server runs the matching steps.
 */
package norrador;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;

/**
 * The control methods are synchronized on this instance, and the run loop waits on the same
 * monitor, so a notify from any of them ends the current tick's wait early.
 */
public final class L2capSyncTask implements Runnable {
    /**
     * Tick length in ms during the handshake; run waits this long minus the time the step itself
     * took.
     */
    private final static int STEP_LOOP_DELAY = 200;
    /**
     * Faster tick in ms, used from client state 20 and server state 18 on. Because each countdown
     * subtracts tickMs per call, it also sets how fast the timers drain.
     */
    private final static int STEP_LOOP_DELAY_FAST = 67;
    /**
     * Budget in ms for one state, drained by tickStateTimeout; at 200 ms ticks it expires on the
     * 101st call.
     */
    private final static int STATE_TIMEOUT = 20000;
    /**
     * Per-packet wait set right after a length header is sent, so the peer's CM_WAIT_ACK must
     * arrive within 1000 ms.
     */
    private final static int SHORT_TIMEOUT = 1000;
    /**
     * Per-packet budget in ms restored by most transfer steps; waitForReply and server state 2
     * also use it as a state budget.
     */
    private final static int TIMEOUT = 4000;
    /**
     * Size of every receive buffer and of each data chunk sendChunk sends; longer payloads are
     * split across several packets.
     */
    private final static int PACKET_SIZE = 512;

    /**
     * Terminal state: both step methods return true on it, which ends the run loop.
     */
    private final static int S_NULL = 0;

    /**
     * First client state, in which it waits for the server's opening CM_SEND_SDATA carrying 1.
     */
    private final static int C_START = S_NULL + 1;

    /**
     * Not a command: tickStateTimeout stores it in state on expiry, where it lasts only until the
     * step copies nextState into state.
     */
    private final static int ERR_STREAM_ERR = -16;
    /**
     * The CM_ codes are both the int sendCommand writes at the head of a command packet and the
     * local transfer step kept in statusCode. CM_WAIT2 marks a finished transfer, reached by
     * sending CM_SEND_SDATA or by receiving one whose count matches sendLength.
     */
    private final static int CM_WAIT2 = -14;
    /**
     * Sender step after the last chunk, waiting for the echo of the total length.
     */
    private final static int CM_PLAYER = -13;
    /**
     * Held by both sides between chunks: the sender waits for CM_SEND_ACK, the receiver for the
     * next data packet.
     */
    private final static int CM_RECEIVE_LENGTH = -12;
    /**
     * Receiver step after it sent CM_WAIT_ACK, reading data packets.
     */
    private final static int CM_RECEIVE_DATA = -11;
    /**
     * Sender step after its length header, waiting for the receiver's CM_WAIT_ACK.
     */
    private final static int CM_RECEIVE_ACK = -10;
    /**
     * Receiver step that waits for the length header.
     */
    private final static int CM_SEND_HEADER = -9;
    /**
     * Set only after a CM_STREAM_ERR command goes out; every statusCode switch falls to its
     * default case on it.
     */
    private final static int CM_SEND_SOP = -8;
    /**
     * On the receiver it requests the next chunk; on the sender it is set when that request
     * arrives and means send the next chunk.
     */
    private final static int CM_SEND_ACK = -7;
    /**
     * Carries a count: the receiver echoes its total with it, and the handshake and game-start
     * signals send 1 or 2.
     */
    private final static int CM_SEND_SDATA = -6;
    /**
     * Sender step, set when the receiver's CM_WAIT_ACK arrives, that sends the first chunk.
     */
    private final static int CM_SEND_EOP = -5;
    /**
     * Receiver's reply accepting a positive length header; receiveLength sets it for any length
     * above 0.
     */
    private final static int CM_WAIT_ACK = -4;
    /**
     * Step that builds pendingData and sends its length header.
     */
    private final static int CM_SEND_EDATA = -3;
    /**
     * Sent to refuse or abort; a receiveStatus that reads it returns false.
     */
    private final static int CM_STREAM_ERR = -2;

    /**
     * Set by the constructor; picks stepServer or stepClient in run and the close callback in
     * finish.
     */
    private boolean isServer = false;
    /**
     * Ends the run loop; set from step results and by stop, abort, finish and closeQuietly on
     * other threads, so it is volatile.
     */
    private volatile boolean done = false;
    /**
     * Set only after run has finished closing up, for isExited callers polling from other threads.
     */
    private volatile boolean exited = false;
    /**
     * Current step. A step that completes ends by copying nextState into state, so a change
     * requested through nextState takes effect on the next tick.
     */
    private int state = S_NULL;
    private int nextState = S_NULL;
    /**
     * Overall budget in ms for the current state, drained by tickStateTimeout.
     */
    private int stateTimeout = 0;
    /**
     * Per-packet budget in ms, drained by tickTimeout and refilled as a transfer moves on.
     */
    private int timeout = 0;
    private int tickMs = 0;
    /**
     * Byte count the receiving side expects, read from the length header and echoed in
     * CM_SEND_SDATA once reached.
     */
    private long targetLength = 0;
    /**
     * Payload bytes counted so far; reset to 0 when CM_WAIT_ACK is sent.
     */
    private long receivedLength = 0;
    /**
     * Count an incoming CM_SEND_SDATA must carry for receiveStatus to accept it, and the value
     * sendHeader writes.
     */
    private long sendLength = 0;
    /**
     * Bytes of pendingData not yet sent; 0 after the last chunk, which makes sendChunk wait for
     * the final echo.
     */
    private long pendingLength = 0;
    private int statusCode = 0;
    /**
     * Every received data packet appended whole, padding included; the decoders read only as far
     * as the writeUTF length prefix says.
     */
    private byte[] receivedData = null;
    /**
     * Copy of the most recently received packet.
     */
    private byte[] lastPacket = new byte[PACKET_SIZE];
    /**
     * Bytes still to send; sendChunk cuts PACKET_SIZE bytes off the front on each call.
     */
    private byte[] pendingData = null;
    private Thread thread = null;
    /**
     * Set by the step that starts the game; run then blocks until resume, stop or abort notifies.
     */
    private boolean paused = false;
    private boolean running = false;
    /**
     * Passed only to the server constructor; closeSocket closes it along with the connection.
     */
    private L2capListener link = null;
    private L2CAPConnection connection;
    private BluetoothMenuCanvas listener;
    private GameMenu handler;
    private GameInterface board = null;
    private ServiceRecord serviceRecord = null;
    /**
     * Client settings that the server loads in state 1 and applies as a profile in state 15.
     */
    private Settings opponent = null;
    private ObjectList replyList = null;
    private ObjectList initList = null;
    /**
     * Reply text the server decodes in state 11 and replaces with the parse result in state 12.
     */
    private String partialText = "";
    /**
     * Board text the client decodes in state 19 and replaces with the parse result in state 20.
     */
    private String text = "";
    /**
     * Picks the exit path of run: when set, the socket is closed without resumeSearch or the close
     * callbacks.
     */
    private boolean failed = false;

    /**
     * Server side: takes an open connection and starts at state 2, which sends the opening
     * CM_SEND_SDATA of 1.
     */
    public L2capSyncTask(BluetoothMenuCanvas listener, L2capListener link, L2CAPConnection connection) {
        isServer = true;
        this.listener = listener;
        board = InterPhace.instance.getBoard();
        this.link = link;
        this.connection = connection;
        opponent = new Settings();
        state = 2;
        nextState = 2;
        tickMs = STEP_LOOP_DELAY;
        stateTimeout = STATE_TIMEOUT;
        done = false;
    }

    /**
     * Client side: opens the connection inside the constructor, on the caller's thread, and starts
     * at C_START.
     */
    public L2capSyncTask(BluetoothMenuCanvas listener, ServiceRecord serviceRecord) {
        isServer = false;
        this.listener = listener;
        board = InterPhace.instance.getBoard();
        this.serviceRecord = serviceRecord;
        opponent = new Settings();
        state = C_START;
        nextState = C_START;
        tickMs = STEP_LOOP_DELAY;
        stateTimeout = STATE_TIMEOUT;
        // connect returns true on failure, after finish has already closed up, so run skips every
        // step and goes straight to its exit path.
        done = connect();
    }

    public final void run() {
        exited = false;
        failed = false;
        running = true;
        while (!done) {
            synchronized (this) {
                try {
                    // A paused task blocks here with no timeout until resume, stop or abort calls
                    // notify.
                    if (paused) {
                        wait();
                    }
                } catch (Exception e) {}
            }
            // Checked again because stop or abort may have set done while the thread was waiting.
            if (!done) {
                // Start of the tick, so the wait below can subtract the step's own running time.
                long nextTick = System.currentTimeMillis();
                if (isServer) {
                    done = stepServer();
                } else {
                    done = stepClient();
                }
                try {
                    synchronized (this) {
                        try {
                            // Example: with tickMs 200, a step that took 50 ms leaves a 150 ms
                            // wait. A step longer than the tick still waits 1 ms, because wait(0)
                            // would block until notified.
                            long diff = nextTick + this.tickMs - System.currentTimeMillis();
                            wait(Math.max(1L, diff));
                        } catch (Exception e) {
                            listener.showErrorAlert("Run->Sleep->Synced", e.getMessage(), null);
                        }
                    }
                } catch (Exception e) {
                    listener.showErrorAlert("Run->Sleep->Synced2", e.getMessage(), null);
                }
            }
        }

        // Normal end: the menu resumes searching, then finish closes the socket and calls the
        // side's close callback. After reportError, abort or closeQuietly, only the socket is
        // closed.
        if (!failed) {
            listener.resumeSearch();
            finish();
        } else {
            try {
                closeSocket();
            } catch (IOException e) {
            }
            synchronized (this) {
                done = true;
            }
        }

        exited = true;
        running = false;

    }

    public final void setHandler(GameMenu handler) {
        this.handler = handler;
    }

    public final synchronized void resume() {
        paused = false;
        notify();
    }

    public final synchronized boolean isPaused() {
        return paused;
    }

    public final synchronized boolean isRunning() {
        return running;
    }

    public final boolean isExited() {
        return exited;
    }

    /**
     * Each call creates a new thread that runs this same task.
     */
    public final synchronized void start() {
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Ends the loop through the normal path, so run still calls resumeSearch and finish.
     */
    public final synchronized void stop() {
        done = true;
        notify();
    }

    /**
     * Ends the loop through the failure path: the socket is closed, but resumeSearch and the close
     * callbacks are not called.
     */
    public final synchronized void abort() {
        done = true;
        failed = true;
        notify();
    }

    /**
     * Starts the game-start exchange: server state 21 sends the CM_SEND_SDATA of 1 that client
     * state 22 waits for, and client state 21 sends the one server state 18 waits for.
     */
    public final synchronized void prepare() {
        // nextState too, as a step that is running ends by setting state to nextState.
        state = nextState = 21;
        notify();
    }

    /**
     * Closes the socket, then calls onConnectionClosed on the server side or onDisconnect on the
     * client side. An IOException while closing skips the callback, but done is still set.
     */
    public final void finish() {
        try {
            closeSocket();
            if (isServer) {
                listener.onConnectionClosed();
            } else {
                listener.onDisconnect();
            }
        } catch (IOException e) {
        }
        synchronized (this) {
            done = true;
        }
    }

    /**
     * Same as finish without the callbacks; it also sets failed, so run takes its quiet exit path.
     */
    public final void closeQuietly() {
        try {
            closeSocket();
        } catch (IOException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            done = true;
            failed = true;
        }
    }

    /**
     * Server accepts the challenge: the CM_SEND_SDATA of 2 matches the sendLength the client set
     * in state 3, which moves the client to state 8.
     */
    public final synchronized void beginTransfer() {
        statusCode = CM_SEND_SDATA;
        sendCommand(2);
        nextState = 7;
        // Replaces the CM_WAIT2 left by sendCommand, so state 7 begins by waiting for the client's
        // length header.
        statusCode = CM_SEND_HEADER;
        listener.showTransfer();
        InterPhace.instance.setState(32);
        notify();
    }

    /**
     * Server declines: the CM_STREAM_ERR command makes the client's receiveStatus in state 3 fail,
     * and the client then shows the decline too. This side waits out STATE_TIMEOUT / 4, 5000 ms,
     * in state 40.
     */
    public final synchronized void cancel() {
        statusCode = CM_STREAM_ERR;
        sendCommand(1);
        listener.showChallengeDeclined();
        nextState = 40;
        timeout = STATE_TIMEOUT / 4;
        stateTimeout = STATE_TIMEOUT / 4;
        notify();
    }

    /**
     * Both step methods treat states 40 to 43 alike, counting stateTimeout down to S_NULL, so
     * these wait methods differ only in their budget; here it is TIMEOUT, 4000 ms.
     */
    public final synchronized void waitForReply() {
        nextState = 40;
        timeout = TIMEOUT * 1;
        stateTimeout = TIMEOUT * 1;
        notify();
    }

    /**
     * Waits 5000 ms in state 41, then ends the loop.
     */
    public final synchronized void waitForAck() {
        nextState = 41;
        timeout = STATE_TIMEOUT / 4;
        stateTimeout = STATE_TIMEOUT / 4;
        notify();
    }

    /**
     * Waits 5000 ms in state 42, then ends the loop.
     */
    public final synchronized void waitForClose() {
        nextState = 42;
        timeout = STATE_TIMEOUT / 4;
        stateTimeout = STATE_TIMEOUT / 4;
        notify();
    }

    /**
     * Returns true once the budget is spent; the call that brings it to 0 still returns false. On
     * expiry it routes to state 40 through nextState, which callers may override, as states 40 to
     * 43 do with S_NULL.
     */
    private boolean tickStateTimeout() {
        if (stateTimeout <= 0) {
            state = ERR_STREAM_ERR;
            nextState = 40;
            return true;
        } else {
            stateTimeout -= tickMs;
        }
        return false;
    }

    /**
     * One client tick. It returns true only in S_NULL, which ends run; failures go through
     * reportError, which sets nextState to S_NULL.
     */
    private boolean stepClient() {
        boolean result = false;
        try {
            switch (this.state) {
                case S_NULL:
                    return true;
                // sendLength 1 is the count receiveStatus requires the server's opening command to
                // carry. If no packet is ready, receiveStatus returns true without reaching
                // CM_WAIT2, and the state repeats on the next tick.
                case C_START:
                    if (!tickStateTimeout()) {
                        targetLength = 1;
                        sendLength = 1;
                        if (result = receiveStatus()) {
                            if (statusCode == CM_WAIT2) {
                                nextState = 2;
                                // CM_SEND_EDATA makes state 2 begin the settings transfer by
                                // building and sending its header.
                                statusCode = CM_SEND_EDATA;
                            }
                        } else {
                            listener.showConnectFailed();
                            nextState = 40;
                        }
                    }
                    break;
                // Sends the client settings through stepSend, which moves to state 3 on CM_WAIT2.
                case 2:
                    result = stepSend();
                    if (!result) {
                        reportError(false, true);
                    }
                    break;
                // Waits for the server's decision: a CM_SEND_SDATA carrying 2 from beginTransfer
                // means accepted, and a CM_STREAM_ERR from cancel makes receiveStatus fail, which
                // means declined.
                case 3:
                    if (tickStateTimeout()) {
                        listener.showChallengeDeclined();
                        stateTimeout = STATE_TIMEOUT / 4;
                        stateTimeout = STATE_TIMEOUT / 4;
                        nextState = 40;
                    } else {
                        // beginTransfer sends 2, so only that count is accepted here.
                        sendLength = 2;
                        if (!receiveStatus()) {
                            listener.showChallengeDeclined();
                            stateTimeout = STATE_TIMEOUT / 4;
                            stateTimeout = STATE_TIMEOUT / 4;
                            nextState = 40;
                            break;
                        }

                        if (statusCode == CM_WAIT2) {
                            // CM_SEND_EDATA makes stepSendString in state 9 start by sending its
                            // header.
                            statusCode = CM_SEND_EDATA;
                            nextState = 8;
                            listener.showTransfer();
                            InterPhace.instance.setState(32);
                        }

                    }
                    break;
                // Builds four default ProcessUnit entries, with indexes 0 to 3, and loads them as
                // offensive pushes before their XML is sent in state 9.
                case 8:
                    initList = new ObjectList();
                    for (int i = 0; i < 4; i++) {
                        ProcessUnit unit = new ProcessUnit(i, 2000, 0, false, 0, 4, 0);
                        initList.add(unit);
                    }
                    board.loadOffensivePushes(initList);
                    nextState = 9;
                    break;
                case 9:
                    if (!stepSendString()) {
                        reportError(false, true);
                    }
                    break;
                // Receives the server's board text with the same receiver steps as server state 7,
                // and also drives the progress display. CM_WAIT2 means the whole text arrived and
                // its length was echoed.
                case 10:
                    if (!tickStateTimeout()) {
                        boolean ok = true;
                        switch (this.statusCode) {
                            case CM_WAIT2:
                                nextState = 19;
                                stateTimeout = STATE_TIMEOUT;
                                statusCode = CM_SEND_HEADER;
                                listener.tick();
                                break;
                            case CM_RECEIVE_LENGTH:
                            case CM_RECEIVE_DATA:
                                if (!tickTimeout()) {
                                    // Progress is updated only when a packet added payload bytes;
                                    // receiveData returns true without reading anything when no
                                    // packet is ready.
                                    long offs = receivedLength;
                                    ok = receiveData();
                                    if (offs != receivedLength) {
                                        listener.updateProgress();
                                    }
                                } else {
                                    ok = false;
                                }
                                break;
                            case CM_SEND_HEADER:
                                if (!tickStateTimeout()) {
                                    ok = receiveLength();
                                    // State 9 cleared targetLength to 0, so progress starts only
                                    // once a header has actually been read.
                                    if (targetLength != 0) {
                                        listener.startProgress(targetLength);
                                    }
                                } else {
                                    ok = false;
                                }
                                break;
                            // CM_SEND_ACK asks for the next chunk and CM_WAIT_ACK accepts the
                            // header, both carrying 0; CM_SEND_SDATA echoes the total so the
                            // server can finish.
                            case CM_SEND_ACK:
                                ok = sendCommand(0);
                                break;
                            case CM_SEND_SDATA:
                                ok = sendCommand(targetLength);
                                break;
                            case CM_WAIT_ACK:
                                ok = sendCommand(0);
                                break;
                            default:
                                break;
                        }
                        if (!ok) {
                            reportError(false, true);
                        }
                    } else {
                        reportError(false, true);
                    }
                    break;
                // receivedData holds whole packets, but readUTF stops at the length its prefix
                // gives, so any padding after the text is ignored.
                case 19:
                    board.reset();
                    if (decodeText(receivedData)) {
                        nextState = 20;
                        receivedData = null;
                        stateTimeout = STATE_TIMEOUT;
                    } else {
                        reportError(false, true);
                    }
                    break;
                // parseXml returns the text to keep; an empty result counts as a failed parse.
                case 20:
                    text = board.parseXml(text);
                    if (text.length() > 0) {
                        board.setPushValues(true, STEP_LOOP_DELAY_FAST);
                        board.updateCursors();
                        nextState = 21;
                        stateTimeout = STATE_TIMEOUT;
                        timeout = STATE_TIMEOUT;
                        tickMs = STEP_LOOP_DELAY_FAST;
                    } else {
                        reportError(false, true);
                    }
                    break;
                // Reached from state 20 or through prepare. It tells the server the client is
                // ready with a CM_SEND_SDATA of 1, which server state 18 waits for.
                case 21: {
                    listener.startNetworkGame(true);
                    statusCode = CM_SEND_SDATA;
                    boolean ok = sendCommand(1);
                    if (ok) {
                        nextState = 22;
                        // Reset because sendCommand left CM_WAIT2, which would let state 22 pass
                        // its check before anything arrived.
                        statusCode = CM_SEND_SDATA;
                        targetLength = 1;
                        sendLength = 1;
                        timeout = STATE_TIMEOUT;
                        stateTimeout = STATE_TIMEOUT;
                    } else {
                        reportError(false, true);
                    }
                    break;
                }
                // Waits for the server's CM_SEND_SDATA of 1 from its state 21, then starts the
                // game, moves to state 34 and pauses; state 34 takes the default branch and does
                // nothing.
                case 22:
                    if (!tickStateTimeout()) {
                        if (receiveStatus() && statusCode == CM_WAIT2) {
                            handler.startGame();
                            tickMs = STEP_LOOP_DELAY_FAST;
                            nextState = 34;
                            paused = true;
                        }
                    } else {
                        reportError(false, true);
                    }

                    break;
                // Reads a length header in the form the server's state 39 sends. Unless statusCode
                // is CM_WAIT_ACK after the read, which a positive length sets, the listener's
                // waitAndReturn runs and the state moves to 40. Once stateTimeout is spent, the
                // state goes straight to S_NULL.
                case 39:
                    if (listener.isSuspended()) {
                        listener.resumeLoop();
                    }
                    if (!tickStateTimeout()) {
                        boolean ok = true;
                        if (!tickStateTimeout()) {
                            targetLength = 1;
                            sendLength = 1;
                            ok = receiveLength();
                            if (ok) {
                                if (statusCode != CM_WAIT_ACK) {
                                    ok = false;
                                    listener.waitAndReturn();
                                    nextState = 40;
                                }
                            } else {
                                listener.waitAndReturn();
                                nextState = 40;
                            }
                        }
                    } else {
                        nextState = S_NULL;
                    }
                    break;
                // Closing wait: keeps the listener's loop running, then ends in S_NULL once
                // stateTimeout runs out.
                case 40:
                case 41:
                case 42:
                case 43:
                    if (listener.isSuspended()) {
                        listener.resumeLoop();
                    }
                    if (tickStateTimeout()) {
                        nextState = S_NULL;
                    }
                    break;
                default:
                    break;
            }
            // Also applied after reportError, so the S_NULL it set becomes the state and ends the
            // loop on the next tick.
            this.state = nextState;
            return false;
        } catch (Exception e) {
            listener.showErrorAlert(new StringBuffer().append("Client").append(Integer.toString(InterPhace.instance.getState())).append(":").append(Integer.toString(this.state)).toString(), e.getMessage(), null);
            reportError(false, false);
            return false;
        }
    }

    /**
     * Builds the URL with requiredSecurity 0, meaning no authentication or encryption, and
     * mustBeMaster false. Any exception calls finish, which calls onDisconnect, then shows an
     * alert and returns true; success returns false.
     */
    private boolean connect() {
        try {
            String url = serviceRecord.getConnectionURL(0, false);
            connection = (L2CAPConnection) Connector.open(url);
            return false;
        } catch (IOException e) {
            finish();
            listener.showErrorAlert(new StringBuffer().append("EstConnToServer:").append(Integer.toString(InterPhace.instance.getState())).append(":").append(Integer.toString(state)).toString(), e.getMessage(), null);
            return true;
        } catch (SecurityException e) {
            finish();
            listener.showErrorAlert(new StringBuffer().append("EstConnToServer:").append(Integer.toString(InterPhace.instance.getState())).append(":").append(Integer.toString(state)).toString(), e.getMessage(), null);
            return true;
        } catch (Exception e) {
            finish();
            listener.showErrorAlert(new StringBuffer().append("EstConnToServer:").append(Integer.toString(InterPhace.instance.getState())).append(":").append(Integer.toString(state)).toString(), e.getMessage(), null);
            return true;
        }
    }

    /**
     * Sender side of the settings transfer, driven by statusCode: CM_SEND_EDATA sends the header,
     * CM_RECEIVE_ACK waits for CM_WAIT_ACK, CM_SEND_EOP and CM_SEND_ACK send a chunk,
     * CM_RECEIVE_LENGTH waits for the next request, CM_PLAYER waits for the echoed total, and
     * CM_WAIT2 moves on to state 3. A false result makes the caller report an error.
     */
    private boolean stepSend() {
        boolean result = true;
        try {
            switch (statusCode) {
                case CM_WAIT2:
                    nextState = 3;
                    stateTimeout = STATE_TIMEOUT;
                    statusCode = CM_PLAYER;
                    break;
                case CM_PLAYER:
                case CM_RECEIVE_LENGTH:
                case CM_RECEIVE_ACK:
                    if (!tickTimeout()) {
                        result = receiveStatus();
                    } else {
                        result = false;
                        listener.setSubtitle("Conn Timeout");
                        listener.showConnectFailed();
                    }
                    break;
                case CM_SEND_EDATA:
                    Settings data;
                    data = InterPhace.instance.getSettings();
                    data.setMode(3L);
                    try {
                        pendingData = data.toBytes();
                        sendLength = pendingData.length;
                        pendingLength = sendLength;
                        // SHORT_TIMEOUT replaces the TIMEOUT that sendHeader set, so the server
                        // has 1000 ms to accept the header.
                        result = sendHeader();
                        timeout = SHORT_TIMEOUT;
                    } catch (Exception e) {
                        listener.setSubtitle(e.toString());
                        listener.showConnectFailed();
                        result = false;
                    }
                    break;
                case CM_SEND_ACK:
                case CM_SEND_EOP:
                    result = sendChunk();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            listener.showErrorAlert("SendPlayer", e.getMessage(), null);
        }
        return result;
    }

    /**
     * Same sender steps as stepSend, but for the offensive pushes XML. On CM_WAIT2 it clears all
     * transfer fields and sets CM_SEND_HEADER, so state 10 starts by waiting for the server's
     * board header.
     */
    private boolean stepSendString() {
        boolean result = true;
        switch (statusCode) {
            case CM_WAIT2:
                nextState = 10;
                stateTimeout = STATE_TIMEOUT;
                receivedData = null;
                pendingData = null;
                targetLength = sendLength = pendingLength = receivedLength = 0;
                statusCode = CM_SEND_HEADER;
                break;
            case CM_PLAYER:
            case CM_RECEIVE_LENGTH:
            case CM_RECEIVE_ACK:
                if (!tickTimeout()) {
                    result = receiveStatus();
                } else {
                    result = false;
                }
                break;
            case CM_SEND_EDATA:
                String message = board.offensivePushesXml();
                try {
                    // A string whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw,
                    // so encodeUtf returns null and the length read below falls into the catch.
                    pendingData = encodeUtf(message);
                    sendLength = pendingData.length;
                    pendingLength = sendLength;
                    result = sendHeader();
                    timeout = SHORT_TIMEOUT;
                } catch (Exception e) {
                    result = false;
                }
                break;
            case CM_SEND_ACK:
            case CM_SEND_EOP:
                result = sendChunk();
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Writes the string with writeUTF, a two-byte length followed by modified UTF-8, so the reader
     * can find its end inside padded packets. Example: "ab" becomes 0, 2, 'a', 'b'. Returns null
     * if writing fails.
     */
    private static byte[] encodeUtf(String s) {
        byte[] out = null;
        try {
            ByteArrayOutputStream bfStream = new ByteArrayOutputStream();
            DataOutputStream dStream = new DataOutputStream(bfStream);
            dStream.writeUTF(s);
            out = bfStream.toByteArray();
            bfStream.close();
            dStream.close();
        } catch (Exception e) {
        }

        return out;
    }

    /**
     * Reads one writeUTF string into text; returns false if the data is too short or is not valid
     * modified UTF-8.
     */
    private boolean decodeText(byte[] data) {
        boolean result = true;

        ByteArrayInputStream bfStream = new ByteArrayInputStream(data);
        DataInputStream dStream = new DataInputStream(bfStream);
        try {
            this.text = dStream.readUTF();

            dStream.close();
            bfStream.close();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * One server tick. Unlike stepClient, an exception here calls onConnectionClosed and returns
     * true at once, so done is set without failed and run still takes its normal exit path.
     */
    private boolean stepServer() {
        try {
            switch (state) {
                case S_NULL:
                    return true;
                // Receives the client settings through stepReceive; if stateTimeout expires, the
                // challenge is closed and the state moves to 40.
                case 1:
                    if (!tickStateTimeout()) {
                        if (!stepReceive()) {
                            reportError(true, true);
                        }
                    } else {
                        listener.closeChallenge();
                        nextState = 40;
                    }
                    break;
                // Opens the handshake with the CM_SEND_SDATA of 1 that the client expects in
                // C_START, then sets CM_SEND_HEADER so state 1 waits for the settings header.
                case 2: {
                    statusCode = CM_SEND_SDATA;
                    boolean ok = sendCommand(1);
                    if (ok) {
                        nextState = 1;
                        statusCode = CM_SEND_HEADER;
                        timeout = TIMEOUT;
                        stateTimeout = TIMEOUT;
                    } else {
                        reportError(true, true);
                    }
                    break;
                }
                // Idle while the user decides: beginTransfer moves on to 7 and cancel to 40;
                // otherwise the challenge closes when stateTimeout runs out.
                case 4:
                    if (tickStateTimeout()) {
                        listener.closeChallenge();
                        nextState = 40;
                    }
                    break;
                // Receiver steps for the client's offensive pushes text, the same set stepReceive
                // uses. A spent state budget here moves to state 40 through tickStateTimeout
                // without reporting an error.
                case 7:
                    if (!tickStateTimeout()) {
                        boolean result = true;
                        switch (statusCode) {
                            case CM_WAIT2:
                                nextState = 11;
                                break;
                            case CM_RECEIVE_LENGTH:
                            case CM_RECEIVE_DATA:
                                if (!tickTimeout()) {
                                    result = receiveData();
                                } else {
                                    result = false;
                                }
                                break;
                            case CM_SEND_HEADER:
                                if (!tickTimeout()) {
                                    result = receiveLength();
                                } else {
                                    result = false;
                                }
                                break;
                            case CM_SEND_ACK:
                                result = sendCommand(0);
                                break;
                            case CM_SEND_SDATA:
                                result = sendCommand(targetLength);
                                break;
                            case CM_WAIT_ACK:
                                result = sendCommand(0);
                                break;
                            default:
                                break;
                        }
                        if (!result) {
                            reportError(true, true);
                        }
                    }
                    break;
                // Text that will not decode is refused with CM_STREAM_ERR before the error is
                // reported.
                case 11:
                    if (!decodeRecvText(receivedData)) {
                        statusCode = CM_STREAM_ERR;
                        sendCommand(0);
                        reportError(true, true);
                        break;
                    }
                    nextState = 12;
                    break;
                // The reply text is parsed with an "<END>" marker appended; an empty input or an
                // empty parse result is refused with CM_STREAM_ERR.
                case 12: {
                    boolean parsed = true;
                    String endMarker = "<END>";
                    if (partialText.length() > 0) {
                        partialText = board.parseReplyXml(new StringBuffer().append(partialText).append(endMarker).toString());
                        if (partialText.length() == 0) {
                            parsed = false;
                        }
                    } else {
                        parsed = false;
                    }
                    if (!parsed) {
                        statusCode = CM_STREAM_ERR;
                        sendCommand(0);
                        reportError(true, true);
                        break;
                    }
                    nextState = 14;
                    break;
                }
                // Builds four default ProcessUnit entries, with indexes 0 to 3, and loads them as
                // defensive pushes.
                case 14:
                    replyList = new ObjectList();
                    for (int i = 0; i < 4; i++) {
                        ProcessUnit unit = new ProcessUnit(i, 2000, 0, false, 0, 4, 0);
                        replyList.add(unit);
                    }
                    nextState = 15;
                    board.loadDefensivePushes(replyList);
                    break;
                // Clears all transfer fields so the board text goes out as a fresh transfer;
                // CM_SEND_EDATA makes stepSendData send its header first.
                case 15:
                    board.applyProfile(opponent.getProfile());
                    nextState = 17;
                    statusCode = CM_SEND_EDATA;
                    receivedData = null;
                    pendingData = null;
                    targetLength = sendLength = pendingLength = receivedLength = 0;
                    break;
                case 17:
                    if (!stepSendData()) {
                        reportError(true, true);
                    }
                    break;
                case 18:
                    if (!tickStateTimeout()) {
                        // Waits for the client's CM_SEND_SDATA echo of 1, which gives CM_WAIT2.
                        if (receiveStatus() && statusCode == CM_WAIT2) {
                            // Both sides have now called startNetworkGame: the client passes true
                            // from state 21 and the server passes false here.
                            listener.startNetworkGame(false);
                            board.setPushValues(false, STEP_LOOP_DELAY_FAST);
                            board.updateCursors();
                            // State 23 only counts down, so prepare must move this side to 21
                            // within 20000 ms or the link is reported as failed.
                            nextState = 23;
                            stateTimeout = STATE_TIMEOUT;
                            timeout = STATE_TIMEOUT;
                            tickMs = STEP_LOOP_DELAY_FAST;
                        }
                    } else {
                        reportError(true, true);
                    }
                    break;
                // Sends the CM_SEND_SDATA of 1 that client state 22 waits for, starts the game and
                // pauses in state 30, which has no case. A failed send leaves nextState at 21, so
                // the send is retried on the next tick.
                case 21: {
                    statusCode = CM_SEND_SDATA;
                    boolean ok = sendCommand(1);
                    if (ok) {
                        nextState = 30;
                        handler.startGame();
                        tickMs = STEP_LOOP_DELAY_FAST;
                        paused = true;
                    }
                    break;
                }
                case 23:
                    if (tickStateTimeout()) {
                        reportError(true, true);
                    }
                    break;
                // Sends the winner id as a length header; the send result only decides whether
                // handleLinkLost is called, since the state moves to 40 either way.
                case 39:
                    sendLength = board.winnerId();
                    if (!sendHeader()) {
                        listener.handleLinkLost();
                    }
                    nextState = 40;
                    break;
                case 40:
                case 41:
                case 42:
                case 43:
                    if (listener.isSuspended()) {
                        listener.resumeLoop();
                    }
                    if (tickStateTimeout()) {
                        nextState = S_NULL;
                    }
                    break;
                default:
                    break;
            }
            this.state = nextState;
        } catch (Exception e) {
            listener.showErrorAlert(new StringBuffer().append("S:").append(Integer.toString(InterPhace.instance.getState())).append(":").append(Integer.toString(this.state)).append(":").append(Integer.toString(statusCode)).toString(), e.getMessage(), null);
            listener.onConnectionClosed();
            return true;
        }
        return false;
    }

    /**
     * Server receive of the client settings. When the transfer completes with CM_WAIT2, the bytes
     * are loaded into opponent and the step moves to idle state 4.
     */
    private boolean stepReceive() {
        boolean result = true;
        try {
            switch (statusCode) {
                case CM_WAIT2:
                    opponent.clear();
                    // A failed settings load returns false, and the caller reports the error.
                    if (opponent.load(receivedData)) {
                        receivedData = null;
                        nextState = 4;
                        stateTimeout = STATE_TIMEOUT;
                        listener.onChallenge(opponent);
                        statusCode = CM_SEND_HEADER;
                    } else {
                        result = false;
                    }
                    break;
                case CM_RECEIVE_LENGTH:
                case CM_RECEIVE_DATA:
                    if (!tickTimeout()) {
                        result = receiveData();
                    } else {
                        result = false;
                        listener.setSubtitle("Server Conn Timeout");
                        listener.showConnectFailed();
                    }
                    break;
                // Waits for the length header that the client's stepSend writes.
                case CM_SEND_HEADER:
                    if (!tickTimeout()) {
                        result = receiveLength();
                    } else {
                        result = false;
                    }
                    break;
                // CM_SEND_ACK asks for the next chunk, CM_SEND_SDATA echoes the total so the
                // sender can finish, and CM_WAIT_ACK accepts the header; sendCommand then moves
                // statusCode to the step that follows.
                case CM_SEND_ACK:
                    result = sendCommand(0);
                    break;
                case CM_SEND_SDATA:
                    result = sendCommand(this.targetLength);
                    break;
                case CM_WAIT_ACK:
                    result = sendCommand(0);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            listener.showErrorAlert("ReadPlayer", e.getMessage(), null);
            result = false;
        }
        return result;
    }

    /**
     * Same decoding as decodeText, but the result goes into partialText for the server.
     */
    private boolean decodeRecvText(byte[] data) {
        boolean result = true;

        ByteArrayInputStream bfStream = new ByteArrayInputStream(data);
        DataInputStream dStream = new DataInputStream(bfStream);
        try {
            this.partialText = dStream.readUTF();

            dStream.close();
            bfStream.close();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Sender steps for the server's board XML, like stepSend but with progress updates. On
     * CM_WAIT2 it sets sendLength to 1 and statusCode to CM_PLAYER, so state 18 waits for the
     * client's CM_SEND_SDATA of 1.
     */
    private boolean stepSendData() {
        boolean result = true;
        switch (statusCode) {
            case CM_WAIT2:
                nextState = 18;
                stateTimeout = STATE_TIMEOUT;
                timeout = STATE_TIMEOUT;
                targetLength = sendLength = 1;
                statusCode = CM_PLAYER;
                listener.tick();
                break;
            case CM_PLAYER:
            case CM_RECEIVE_LENGTH:
            case CM_RECEIVE_ACK:
                if (!tickTimeout()) {
                    result = receiveStatus();
                } else {
                    result = false;
                }
                break;
            case CM_SEND_ACK:
            case CM_SEND_EOP:
                // Progress is updated only when sendChunk actually cut bytes off pendingData.
                long offs = pendingLength;
                result = sendChunk();
                if (offs != pendingLength) {
                    listener.updateProgress();
                }
                break;
            case CM_SEND_EDATA:
                try {
                    pendingData = encodeText(board.toXml());
                    sendLength = pendingData.length;
                    pendingLength = sendLength;
                    result = sendHeader();
                    timeout = SHORT_TIMEOUT;
                    listener.startProgress(pendingLength);
                } catch (Exception e) {
                    result = false;
                }
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Same encoding as encodeUtf: a writeUTF length prefix followed by modified UTF-8, or null on
     * failure.
     */
    private static byte[] encodeText(String s) {
        byte[] out;
        try {
            ByteArrayOutputStream bfStream = new ByteArrayOutputStream();
            DataOutputStream dStream = new DataOutputStream(bfStream);
            dStream.writeUTF(s);
            out = bfStream.toByteArray();
            bfStream.close();
            dStream.close();
        } catch (Exception e) {
            out = null;
        }

        return out;
    }

    /**
     * Reads one packet if one is ready and otherwise returns true with nothing changed. Every
     * packet is added whole to receivedData. receivedLength counts its bytes up to the newline
     * that sendChunk puts after the last byte of the payload; a newline before that is payload.
     * Matching targetLength moves to CM_SEND_SDATA to confirm. Less than targetLength asks for
     * more with CM_SEND_ACK. More than targetLength fails.
     */
    private boolean receiveData() {
        boolean result = false;
        byte[] data = new byte[PACKET_SIZE];
        long count = 0;
        try {

            // Does not block: with nothing ready it returns true, and the caller tries again on
            // the next tick while timeout lasts.
            if (connection.ready()) {
                connection.receive(data);
            } else {
                return true;
            }

            // data is a new array on every call, so every received packet is copied into
            // lastPacket.
            if (data != lastPacket) {
                System.arraycopy(data, 0, lastPacket, 0, PACKET_SIZE);
            }
            // Packets are appended whole, including the zero fill after a short final chunk.
            if (receivedData != null) {
                if (receivedData.length == 0) {
                    System.arraycopy(data, 0, receivedData, 0, data.length);
                } else {
                    byte[] temp = new byte[receivedData.length + data.length];
                    System.arraycopy(receivedData, 0, temp, 0, receivedData.length);
                    System.arraycopy(data, 0, temp, receivedData.length, data.length);
                    receivedData = temp;
                }
            } else {
                receivedData = new byte[data.length];
                System.arraycopy(data, 0, receivedData, 0, data.length);
            }

            // payload bytes count up to the newline terminator after the payload's end
            for (int i = 0; i < data.length; i++) {
                // Example with targetLength 600: the first 512-byte packet counts all 512 bytes,
                // even a newline inside it, since the running total stays below 600. In the second
                // packet, bytes 0 to 87 count and the newline at index 88 stops the loop, giving
                // 600.
                if ((data[i] != '\n') || (receivedLength + count < targetLength)) {
                    count++;
                } else {
                    i = data.length;
                }
            }
            receivedLength += count;

            // Exactly reached: CM_SEND_SDATA will echo targetLength. Below it: CM_SEND_ACK asks
            // for more. Above it: the chunks disagree with the header, and the receive fails.
            if (targetLength == receivedLength) {
                statusCode = CM_SEND_SDATA;
                timeout = TIMEOUT;
                stateTimeout = STATE_TIMEOUT;
                result = true;
            } else if (receivedLength < targetLength) {
                statusCode = CM_SEND_ACK;
                timeout = TIMEOUT;
                stateTimeout = STATE_TIMEOUT;
                result = true;
            } else {
                result = false;
            }
        } catch (IOException e) {
            listener.showErrorAlert("RecieveData", e.getMessage(), null);
            result = false;
        }
        return result;
    }

    /**
     * Sends the next PACKET_SIZE bytes of pendingData, or the remainder followed by a newline in a
     * zero-filled buffer. A remainder of exactly 512 bytes goes without a newline, which
     * receiveData accepts because it counts full packets whole. Example: 1100 bytes go out as 512,
     * 512, then 76 plus a newline.
     */
    private boolean sendChunk() {
        byte[] buffer;
        boolean result = false;
        if (pendingData.length > PACKET_SIZE) {
            buffer = new byte[PACKET_SIZE];
            System.arraycopy(pendingData, 0, buffer, 0, PACKET_SIZE);
            byte[] temp = new byte[pendingData.length - PACKET_SIZE];
            System.arraycopy(pendingData, PACKET_SIZE, temp, 0, pendingData.length - PACKET_SIZE);
            pendingData = temp;
            pendingLength = pendingData.length;
        } else if (pendingData.length == PACKET_SIZE) {
            buffer = new byte[PACKET_SIZE];
            System.arraycopy(pendingData, 0, buffer, 0, PACKET_SIZE);
            pendingData = null;
            pendingLength = 0;
        } else {
            buffer = new byte[PACKET_SIZE];
            System.arraycopy(pendingData, 0, buffer, 0, pendingData.length);
            if (pendingData.length < PACKET_SIZE) {
                buffer[pendingData.length] = '\n';
            }
            pendingData = null;
            pendingLength = 0;
        }
        try {
            connection.send(buffer);
            // If bytes remain, CM_RECEIVE_LENGTH waits for the receiver's CM_SEND_ACK; if none
            // remain, CM_PLAYER waits for the echo of the total.
            if (pendingLength == 0) {
                statusCode = CM_PLAYER;
                timeout = TIMEOUT;
            } else {
                statusCode = CM_RECEIVE_LENGTH;
                timeout = TIMEOUT;
            }
            result = true;
        } catch (IOException e) {
            listener.setSubtitle(e.toString());
        }
        return result;
    }

    /**
     * Reads the peer's length header, a big-endian long in the first eight bytes as sendHeader
     * writes it. A positive value becomes targetLength and sets CM_WAIT_ACK, which the caller then
     * sends; zero or less sets CM_STREAM_ERR and fails. With no packet ready it returns true and
     * changes nothing.
     */
    private boolean receiveLength() {
        boolean result = false;
        byte[] headerbuff = new byte[PACKET_SIZE];
        try {
            if (connection.ready()) {
                connection.receive(headerbuff);
            } else {
                return true;
            }
            if (headerbuff != lastPacket) {
                System.arraycopy(headerbuff, 0, lastPacket, 0, PACKET_SIZE);
            }
            ByteArrayInputStream bfStream = new ByteArrayInputStream(headerbuff);
            DataInputStream dStream = new DataInputStream(bfStream);

            try {
                targetLength = dStream.readLong();
                dStream.close();
                bfStream.close();
                result = true;
            } catch (Exception e) {
                listener.showErrorAlert("RecieveingLength", e.getMessage(), null);
            }
            if (result) {
                result = true;
                if (targetLength > 0) {
                    statusCode = CM_WAIT_ACK;
                    timeout = TIMEOUT;
                    stateTimeout = STATE_TIMEOUT;
                } else {
                    statusCode = CM_STREAM_ERR;
                    result = false;
                }
            }
        } catch (IOException e) {
            listener.showErrorAlert("Recievelength", e.getMessage(), null);
            result = false;
        }
        return result;
    }

    /**
     * Sends sendLength as a big-endian long followed by '0' padding, then waits in CM_RECEIVE_ACK
     * for the receiver's CM_WAIT_ACK. Any failure returns false and leaves statusCode unchanged.
     */
    private boolean sendHeader() {
        try {
            ByteArrayOutputStream bfStream = new ByteArrayOutputStream();
            DataOutputStream dStream = new DataOutputStream(bfStream);
            dStream.writeLong(sendLength);
            // pad the header to a full packet with '0' bytes
            for (int i = 0; i < 508; i++) {
                dStream.writeByte(48);
            }

            byte[] info = bfStream.toByteArray();
            bfStream.close();
            dStream.close();
            connection.send(info);
            statusCode = CM_RECEIVE_ACK;
            timeout = TIMEOUT;
            return true;
        } catch (Exception ioe) {
        }
        return false;
    }

    /**
     * Sends statusCode as an int and param as a long, then padding, and moves statusCode to the
     * step that follows: after CM_SEND_ACK, wait for the next chunk; after CM_SEND_SDATA, the
     * transfer is done; after CM_WAIT_ACK, read data. A failed send returns false and leaves
     * statusCode as it was.
     */
    private boolean sendCommand(long param) {
        try {
            ByteArrayOutputStream bfStream = new ByteArrayOutputStream();
            DataOutputStream dStream = new DataOutputStream(bfStream);
            dStream.writeInt(statusCode);
            dStream.writeLong(param);
            // pad the command to a full packet with '0' bytes
            for (int i = 0; i < 504; i++) {
                dStream.writeByte(48);
            }

            byte[] info = bfStream.toByteArray();
            bfStream.close();
            dStream.close();
            connection.send(info);
            switch (statusCode) {
                case CM_SEND_ACK:
                    statusCode = CM_RECEIVE_LENGTH;
                    timeout = TIMEOUT;
                    break;
                case CM_SEND_SDATA:
                    statusCode = CM_WAIT2;
                    timeout = TIMEOUT;
                    break;
                case CM_WAIT_ACK:
                    statusCode = CM_RECEIVE_DATA;
                    timeout = TIMEOUT;
                    // Counting restarts here, before any data packet of this transfer arrives.
                    receivedLength = 0;
                    break;
                case CM_STREAM_ERR:
                    statusCode = CM_SEND_SOP;
                    break;
                default:
                    break;
            }
            return true;
        } catch (Exception ioe) {
            listener.setSubtitle(ioe.toString());
            return false;
        }
    }

    /**
     * Reads one command packet if one is ready and checks it against the current step: CM_SEND_ACK
     * is accepted only between chunks, CM_WAIT_ACK only right after a header, and CM_SEND_SDATA
     * only when it carries sendLength. A mismatch or a CM_STREAM_ERR sets CM_STREAM_ERR and
     * returns false; an unlisted command, or a packet that fails to decode, is ignored with true.
     */
    private boolean receiveStatus() {
        boolean result = true;
        int command = 0;
        long data = 0;
        byte[] headerbuff = new byte[PACKET_SIZE];
        try {
            if (connection.ready()) {
                connection.receive(headerbuff);
            } else {
                return true;
            }
            // headerbuff is a new array on every call, so this test always holds and every packet
            // is decoded.
            if (headerbuff != lastPacket) {
                System.arraycopy(headerbuff, 0, lastPacket, 0, PACKET_SIZE);
                ByteArrayInputStream bfStream = new ByteArrayInputStream(headerbuff);
                DataInputStream dStream = new DataInputStream(bfStream);

                try {
                    command = dStream.readInt();
                    // Only CM_SEND_SDATA has its count read; the long in other commands is
                    // skipped.
                    if (command == CM_SEND_SDATA) {
                        data = dStream.readLong();
                    }
                    dStream.close();
                    bfStream.close();
                } catch (Exception ex) {
                }

                switch (command) {
                    case CM_SEND_ACK:
                        if (statusCode == CM_RECEIVE_LENGTH) {
                            statusCode = CM_SEND_ACK;
                            timeout = TIMEOUT;
                        } else {
                            statusCode = CM_STREAM_ERR;
                            result = false;
                        }
                        break;
                    case CM_SEND_SDATA:
                        // Example: in client state 3, sendLength is 2, so beginTransfer's 2 is
                        // accepted while a 1 would fail this check.
                        if (data == sendLength) {
                            statusCode = CM_WAIT2;
                            timeout = TIMEOUT;
                        } else {
                            statusCode = CM_STREAM_ERR;
                            result = false;
                        }
                        break;
                    case CM_WAIT_ACK:
                        if (statusCode == CM_RECEIVE_ACK) {
                            statusCode = CM_SEND_EOP;
                            timeout = TIMEOUT;
                        } else {
                            statusCode = CM_STREAM_ERR;
                            result = false;
                        }
                        break;
                    case CM_STREAM_ERR:
                        statusCode = CM_STREAM_ERR;
                        result = false;
                        break;
                    default:
                        break;
                }
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Same countdown as tickStateTimeout, but for the per-packet timeout and with no side effect
     * on expiry. At 67 ms ticks, a 4000 ms budget reaches 0 or below after 60 calls, and the 61st
     * call returns true.
     */
    private boolean tickTimeout() {
        if (timeout <= 0) {
            return true;
        } else {
            timeout -= tickMs;
        }
        return false;
    }

    /**
     * Polls for one packet; if one is ready, it hands a new buffer to the packet and marks it
     * received. With nothing ready the packet comes back unchanged, and an IOException marks it
     * not received.
     */
    public final PacketBuffer receiveInto(PacketBuffer packet) {
        byte[] data = new byte[PACKET_SIZE];
        try {

            if (connection.ready()) {
                connection.receive(data);
                packet.setData(data);
                packet.setReceived(true);
            }
        } catch (IOException e) {
            packet.setReceived(false);
        }
        return packet;
    }

    /**
     * Sends what toPacket builds from PACKET_SIZE and the '0' byte, then clears the outgoing flag.
     * A failed send leaves the flag set, so a later call sends the packet again.
     */
    public final PacketBuffer sendPacket(PacketBuffer packet) {
        if (packet.hasOutgoing()) {
            try {
                connection.send(packet.toPacket(PACKET_SIZE, (byte) 0X30));
                packet.setOutgoing(false);
            } catch (IOException e) {
            }

        }
        return packet;
    }

    /**
     * Marks the task failed, shows a message chosen by side and kind, then sets nextState to
     * S_NULL so the loop stops. host picks showError on the server or showConnectFailed on the
     * client; isTransient false, passed only from stepClient's catch, calls handleLinkLost
     * instead.
     */
    private void reportError(boolean host, boolean isTransient) {
        synchronized (this) {
            failed = true;
        }
        if (host) {
            if (isTransient) {
                listener.showError();
            } else {
                listener.handleLinkLost();
            }
        } else {
            if (isTransient) {
                listener.showConnectFailed();
            } else {
                listener.handleLinkLost();
            }
        }
        synchronized (this) {
            nextState = S_NULL;
        }
    }

    /**
     * Wakes a paused run loop first so it can see done, then closes the server link and the
     * connection and drops the buffers. Each field is set to null after closing, so a second call
     * skips what is already closed.
     */
    private void closeSocket() throws IOException {
        if (paused) {
            resume();
        }
        if (link != null) {
            link.close();
            link = null;
        }
        if (connection != null) {
            connection.close();
            connection = null;
        }
        receivedData = null;
        lastPacket = null;
        pendingData = null;
    }
}
