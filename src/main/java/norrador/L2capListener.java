/*
 * Waits on a background thread for one incoming L2CAP connection at the given URL and hands it to
 * the canvas. start() spawns a thread running run(), which opens the connection notifier and then
 * loops on acceptAndOpen until the stopped flag is set. The first connection passed to
 * acceptConnection ends the loop. Failures are reported through the canvas's error alerts, and
 * close() releases whatever connection and notifier are still held.
 */
package norrador;

import java.io.IOException;

import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.microedition.io.Connector;

public final class L2capListener implements Runnable {
	
	private final BluetoothMenuCanvas canvas;
	private L2CAPConnectionNotifier notifier;
	private L2CAPConnection connection;
	private final String url;
	private volatile Thread thread;
	/**
	 * Volatile because stop() writes it on a caller's thread while run() polls it in its loop.
	 */
	private volatile boolean stopped;
	
	public L2capListener(String url, BluetoothMenuCanvas canvas) {
		this.notifier = null;
		this.connection = null;
		this.url = url;
		this.canvas = canvas;
		this.stopped = false;
		this.thread = null;
	}

	public final synchronized void start() {
		// Reset here so a listener stopped before an earlier run can be started again; a stop()
		// that follows at once stays in force.
		this.stopped = false;
		this.thread = new Thread(this);
		this.thread.start();
	}

	/**
	 * Only sets the flag; an acceptAndOpen already blocking keeps waiting, and the loop exits once
	 * that call returns or throws.
	 */
	public final synchronized void stop() {
		this.stopped = true;
	}

	public final synchronized void detachThread() {
		// Drops the reference only; a thread already running is not affected.
		this.thread = null;
	}

	/**
	 * The connection field still refers to a connection already handed to the canvas, so calling
	 * close() after a successful accept closes that connection too.
	 */
	public final void close() {
		try {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
			}
			if (this.notifier != null) {
				this.notifier.close();
				this.notifier = null;
			}
		} catch (IOException e) {
		}
	}

	public final void run() {
		try {
			this.notifier = (L2CAPConnectionNotifier) Connector.open(this.url);
		} catch (java.io.IOException ioe) {
			this.canvas.showErrorAlert("ClsConnectionService->Run->"+
			"starting ConnectionService", ioe.toString(), null);
			// With the notifier still null after a failed open, setting the flag skips the accept
			// loop entirely.
			this.stopped = true;
		} catch (SecurityException se) {
			this.canvas.showErrorAlert("ClsConnectionService->Run->"+
			"SecurityException while starting ConnectionService",
				se.toString(), null);
			this.stopped = true;
		} catch (IllegalArgumentException iae) {
			this.canvas.showErrorAlert("ClsConnectionService->Run->"+
			"IllegalArgumentException",	iae.toString(), null);
			this.stopped = true;
		} catch (Exception e) {
			this.canvas.showErrorAlert("ClsConnectionService->Run->"+
			"GeneralException", e.toString(), null);
			this.stopped = true;
		}
		while (!this.stopped) {
			try {
				this.connection = this.notifier.acceptAndOpen();
				// stop() may be called while acceptAndOpen blocks; a connection accepted after
				// that is not passed on but closed, with the notifier.
				if (!this.stopped) {
					this.canvas.acceptConnection(this, this.connection);
					// One connection per run: it now belongs to the canvas, and the loop ends.
					this.stopped = true;
				}
				else close();
			} catch (java.io.IOException ioe) {
				// After stop(), IOExceptions from the accept are not shown as alerts.
				if (!this.stopped) {
					this.canvas.showErrorAlert("ConnectionService"+
					"IO1", ioe.getMessage(), null);
				}
			} catch (SecurityException se) {
				if (!this.stopped) {
					this.canvas.showErrorAlert("ConnectionService"+
					"IO2",	se.getMessage(), null);
				}
			} catch (Exception ex) {
				this.canvas.showErrorAlert("ClsConnectionService->Run->"+
				"ExceptionRun.", ex.toString(), null);
			}
		}
	}
	
}
