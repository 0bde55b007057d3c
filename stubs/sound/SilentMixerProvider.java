// Stand-in for the phone's audio device: Java Sound finds SilentMixer through this provider
// (META-INF/services), so MicroEmulator's MMAPI players get a Clip on a machine without a sound card.
package sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class SilentMixerProvider extends MixerProvider {
    private static final SilentMixer MIXER = new SilentMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {MIXER.getMixerInfo()};
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(MIXER.getMixerInfo())) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported: " + info);
    }
}
