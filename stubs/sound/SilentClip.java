// Stand-in for the phone's audio device: a Clip that takes PCM data and "plays" it without output,
// for the real duration given by the data length and the format's frame rate, with loops,
// positions, a master gain control and OPEN/START/STOP/CLOSE events like a sound card's clip.
package sound;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Imitates a javax.sound Clip that plays nothing. open checks the format against the DataLine.Info
 * and registers the clip with the SilentMixer. start and loop plan a run whose position is worked
 * out from System.nanoTime. One daemon timer per run ends it and fires STOP once the data and its
 * loops would have played. Each start, stop or re-plan bumps the run counter, so an older timer
 * finds its id stale and returns without firing.
 */
final class SilentClip implements Clip {
    private final SilentMixer mixer;
    private final DataLine.Info info;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<>();
    private final FloatControl gain =
        new FloatControl(FloatControl.Type.MASTER_GAIN, -80f, 6.0206f, 0.01f, -1, 0f, "dB") {};

    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
    private boolean open;
    private int bytes;
    private int frames;
    private float frameRate;
    private int loopStart;
    private int loopEnd = -1;

    /** Position while stopped; while running the position follows the clock from startPos. */
    private int position;
    private boolean running;
    private long startNanos;
    private int startPos;
    private int loops;
    /** Bumped on every start, stop and re-plan, so a run's timer knows when it is stale. */
    private long run;

    SilentClip(SilentMixer mixer, DataLine.Info info) {
        this.mixer = mixer;
        this.info = info;
    }

    @Override
    public void open(AudioFormat format, byte[] data, int offset, int bufferSize) {
        synchronized (this) {
            if (open) {
                throw new IllegalStateException("Clip is already open");
            }
            if (!info.isFormatSupported(format) || bufferSize % format.getFrameSize() != 0) {
                throw new IllegalArgumentException("Format or data not supported: " + format);
            }
            this.format = format;
            bytes = bufferSize;
            frames = bufferSize / format.getFrameSize();
            frameRate = format.getFrameRate() > 0 ? format.getFrameRate() : format.getSampleRate();
            position = 0;
            loopStart = 0;
            loopEnd = -1;
            open = true;
        }
        mixer.openClips.add(this);
        fire(LineEvent.Type.OPEN, 0);
    }

    @Override
    public void open(AudioInputStream stream) throws IOException {
        byte[] data = stream.readAllBytes();
        open(stream.getFormat(), data, 0, data.length - data.length % stream.getFormat().getFrameSize());
    }

    @Override
    public void open() {
        throw new IllegalArgumentException("A Clip is opened with its data");
    }

    @Override
    public void close() {
        stop();
        synchronized (this) {
            if (!open) {
                return;
            }
            open = false;
        }
        mixer.openClips.remove(this);
        fire(LineEvent.Type.CLOSE, position);
    }

    @Override public void start() { loop(0); }

    @Override
    public void loop(int count) {
        boolean started;
        synchronized (this) {
            if (!open) {
                return;
            }
            started = !running;
            position = currentPosition();
            loops = count;
            plan();
        }
        if (started) {
            fire(LineEvent.Type.START, position);
        }
    }

    @Override
    public void stop() {
        int at;
        synchronized (this) {
            if (!running) {
                return;
            }
            at = position = currentPosition();
            running = false;
            run++;
            notifyAll();
        }
        fire(LineEvent.Type.STOP, at);
    }

    @Override
    public synchronized void drain() {
        while (running) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** The data of a clip is its whole queue and a silent device buffers nothing more: nothing to discard. */
    @Override public void flush() { }

    @Override
    public synchronized void setFramePosition(int frame) {
        position = Math.max(0, Math.min(frame, frames));
        if (running) {
            plan();
        }
    }

    @Override public void setMicrosecondPosition(long micros) { setFramePosition((int) (micros * frameRate / 1e6)); }

    @Override
    public synchronized void setLoopPoints(int start, int end) {
        if (start < 0 || start >= Math.max(frames, 1) || end >= frames || (end != -1 && end < start)) {
            throw new IllegalArgumentException("Bad loop points " + start + ", " + end);
        }
        loopStart = start;
        loopEnd = end;
        if (running) {
            position = currentPosition();
            plan();
        }
    }

    /** Starts a run from position with the current loops, and a timer that stops it when its data is played. */
    private void plan() {
        running = true;
        startPos = position;
        startNanos = System.nanoTime();
        final long id = ++run;
        notifyAll();
        long playFrames = frames - startPos;
        if (loops != 0 && startPos < loopEndExclusive()) {
            playFrames = loops == LOOP_CONTINUOUSLY ? Long.MAX_VALUE
                : playFrames + (long) loops * (loopEndExclusive() - loopStart);
        }
        final long endNanos = playFrames == Long.MAX_VALUE ? Long.MAX_VALUE
            : startNanos + (long) (playFrames * 1e9 / frameRate);
        Thread timer = new Thread(() -> finish(id, endNanos), "silent clip");
        timer.setDaemon(true);
        timer.start();
    }

    private void finish(long id, long endNanos) {
        synchronized (this) {
            try {
                for (long left; run == id && (left = endNanos - System.nanoTime()) > 0; ) {
                    wait(endNanos == Long.MAX_VALUE ? 0 : Math.max(1, left / 1_000_000));
                }
            } catch (InterruptedException e) {
                return;
            }
            if (run != id) {
                return;
            }
            position = frames;
            running = false;
            run++;
            notifyAll();
        }
        fire(LineEvent.Type.STOP, frames);
    }

    private int loopEndExclusive() { return loopEnd < 0 ? frames : loopEnd + 1; }

    /** Where the data is now: startPos plus the frames the clock says were played, through the loops. */
    private synchronized int currentPosition() {
        if (!running) {
            return position;
        }
        long pos = startPos + (long) ((System.nanoTime() - startNanos) * (double) frameRate / 1e9);
        int end = loopEndExclusive();
        if (loops != 0 && startPos < end && pos >= end) {
            long span = end - loopStart;
            long beyond = pos - end;
            if (loops == LOOP_CONTINUOUSLY || beyond < loops * span) {
                return (int) (loopStart + beyond % span);
            }
            pos = end + beyond - loops * span;
        }
        return (int) Math.min(pos, frames);
    }

    private void fire(LineEvent.Type type, long at) {
        LineEvent event = new LineEvent(this, type, at);
        for (LineListener listener : listeners) {
            listener.update(event);
        }
    }

    @Override public synchronized boolean isRunning() { return running; }
    @Override public boolean isActive() { return isRunning(); }
    @Override public synchronized boolean isOpen() { return open; }
    @Override public synchronized AudioFormat getFormat() { return format; }
    @Override public synchronized int getBufferSize() { return bytes; }
    @Override public int available() { return 0; }
    @Override public int getFramePosition() { return currentPosition(); }
    @Override public long getLongFramePosition() { return currentPosition(); }
    @Override public long getMicrosecondPosition() { return (long) (currentPosition() * 1e6 / frameRate); }
    @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
    @Override public synchronized int getFrameLength() { return open ? frames : AudioSystem.NOT_SPECIFIED; }
    @Override public synchronized long getMicrosecondLength() {
        return open ? (long) (frames * 1e6 / frameRate) : AudioSystem.NOT_SPECIFIED;
    }

    @Override public Line.Info getLineInfo() { return info; }
    /**
     * Master gain is the only control offered, and its value is never read. Setting it changes
     * nothing here, unlike a sound card's clip, where it sets the loudness.
     */
    @Override public Control[] getControls() { return new Control[] {gain}; }
    @Override public boolean isControlSupported(Control.Type type) { return type == FloatControl.Type.MASTER_GAIN; }
    @Override public Control getControl(Control.Type type) {
        if (!isControlSupported(type)) {
            throw new IllegalArgumentException("Control not supported: " + type);
        }
        return gain;
    }
    @Override public void addLineListener(LineListener listener) { listeners.add(listener); }
    @Override public void removeLineListener(LineListener listener) { listeners.remove(listener); }
}
