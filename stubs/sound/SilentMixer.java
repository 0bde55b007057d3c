// Stand-in for the phone's audio device: a mixer with no output whose only lines are SilentClips
// for PCM data of any rate, size and channel count.
package sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;

public final class SilentMixer implements Mixer {
    private static final int ANY = AudioSystem.NOT_SPECIFIED;
    private static final Mixer.Info INFO =
        new Mixer.Info("Silent mixer", "stubs", "Stand-in for the phone's audio device", "1.0") {};
    private static final DataLine.Info CLIP_INFO = new DataLine.Info(Clip.class, new AudioFormat[] {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true)}, ANY, ANY);

    /** The clips now open, for getSourceLines. */
    final List<SilentClip> openClips = new CopyOnWriteArrayList<>();
    private volatile boolean open;

    @Override public Mixer.Info getMixerInfo() { return INFO; }
    @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {CLIP_INFO}; }
    @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
    @Override public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }
    @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

    /** A Clip (or any of its super-interfaces) for PCM formats; a format's NOT_SPECIFIED fields match anything. */
    @Override
    public boolean isLineSupported(Line.Info info) {
        if (!info.getLineClass().isAssignableFrom(Clip.class)) {
            return false;
        }
        if (info instanceof DataLine.Info) {
            for (AudioFormat wanted : ((DataLine.Info) info).getFormats()) {
                if (!CLIP_INFO.isFormatSupported(wanted)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public Line getLine(Line.Info info) {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("Line not supported: " + info);
        }
        return new SilentClip(this, CLIP_INFO);
    }

    @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? ANY : 0; }
    @Override public Line[] getSourceLines() { return openClips.toArray(new Line[0]); }
    @Override public Line[] getTargetLines() { return new Line[0]; }
    @Override public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("Synchronization not supported");
    }
    @Override public void unsynchronize(Line[] lines) { }
    @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
    @Override public void open() { open = true; }
    @Override public void close() {
        for (SilentClip clip : openClips) {
            clip.close();
        }
        open = false;
    }
    @Override public boolean isOpen() { return open; }
    @Override public Control[] getControls() { return new Control[0]; }
    @Override public boolean isControlSupported(Control.Type type) { return false; }
    @Override public Control getControl(Control.Type type) {
        throw new IllegalArgumentException("Control not supported: " + type);
    }
    /**
     * Listeners are ignored, so this mixer never sends an OPEN or CLOSE LineEvent when open or
     * close is called, unlike the Java Sound Line contract, under which registered listeners are
     * notified whenever the line opens or closes.
     */
    @Override public void addLineListener(LineListener listener) { }
    @Override public void removeLineListener(LineListener listener) { }
}
