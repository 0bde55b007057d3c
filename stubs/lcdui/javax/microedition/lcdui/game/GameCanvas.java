// Stand-in for MicroEmulator 2.0.4's javax.microedition.lcdui.game.GameCanvas, put before its jar on
// the class path. Same members and the same hooks into the emulator (MIDletBridge's key access),
// with one fix: MicroEmulator sends a key's release only to the screen shown at that moment, so a
// key pressed on a GameCanvas and released after another screen was shown stayed down on the
// canvas for good (getKeyStates kept reporting it). As MIDP has it, getKeyStates here gives 0
// while the canvas is not shown, and a canvas shown again starts with every key up.
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.GameCanvasKeyAccess;
import org.microemu.MIDletBridge;

public abstract class GameCanvas extends Canvas {

    public static final int UP_PRESSED = 1 << Canvas.UP;
    public static final int DOWN_PRESSED = 1 << Canvas.DOWN;
    public static final int LEFT_PRESSED = 1 << Canvas.LEFT;
    public static final int RIGHT_PRESSED = 1 << Canvas.RIGHT;
    public static final int FIRE_PRESSED = 1 << Canvas.FIRE;
    public static final int GAME_A_PRESSED = 1 << Canvas.GAME_A;
    public static final int GAME_B_PRESSED = 1 << Canvas.GAME_B;
    public static final int GAME_C_PRESSED = 1 << Canvas.GAME_C;
    public static final int GAME_D_PRESSED = 1 << Canvas.GAME_D;

    private boolean suppressKeyEvents;
    private int latchedKeyState;
    private int actualKeyState;
    private boolean wasShown;
    Image offscreenBuffer;

    protected GameCanvas(boolean suppressKeyEvents) {
        MIDletBridge.registerGameCanvasKeyAccess(this, new KeyAccess(this));
        this.suppressKeyEvents = suppressKeyEvents;
        offscreenBuffer = Image.createImage(getWidth(), getHeight());
    }

    protected Graphics getGraphics() {
        return offscreenBuffer.getGraphics();
    }

    public void paint(Graphics g) {
        g.drawImage(offscreenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    public void flushGraphics(int x, int y, int width, int height) {
        repaint(x, y, width, height);
        serviceRepaints();
    }

    public void flushGraphics() {
        repaint();
        serviceRepaints();
    }

    public int getKeyStates() {
        synchronized (this) {
            if (!checkShown()) {
                return 0;
            }
            int states = latchedKeyState;
            latchedKeyState = actualKeyState;
            return states;
        }
    }

    /** Forgets every key when the canvas is shown or hidden; true while it is shown. */
    private synchronized boolean checkShown() {
        boolean shown = isShown();
        if (shown != wasShown) {
            wasShown = shown;
            latchedKeyState = 0;
            actualKeyState = 0;
        }
        return shown;
    }

    private static final class KeyAccess implements GameCanvasKeyAccess {

        private final GameCanvas canvas;

        KeyAccess(GameCanvas canvas) {
            this.canvas = canvas;
        }

        public boolean suppressedKeyEvents(GameCanvas gameCanvas) {
            return gameCanvas.suppressKeyEvents;
        }

        public void recordKeyPressed(GameCanvas gameCanvas, int gameAction) {
            int bit = 1 << gameAction;
            synchronized (gameCanvas) {
                gameCanvas.checkShown();
                gameCanvas.latchedKeyState |= bit;
                gameCanvas.actualKeyState |= bit;
            }
        }

        public void recordKeyReleased(GameCanvas gameCanvas, int gameAction) {
            synchronized (gameCanvas) {
                gameCanvas.actualKeyState &= ~(1 << gameAction);
            }
        }

        public void setActualKeyState(GameCanvas gameCanvas, int states) {
            synchronized (gameCanvas) {
                gameCanvas.actualKeyState = states;
            }
        }

        public void initBuffer() {
            canvas.offscreenBuffer = Image.createImage(canvas.getWidth(), canvas.getHeight());
        }
    }
}
