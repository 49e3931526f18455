/*
 * Stand-in for the Geiger counter device wired to the audio input: a Java Sound MixerProvider
 * whose one mixer holds one capture line (GeigerLine). Not the device; see README.md.
 */
package geigerstub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class GeigerMixerProvider extends MixerProvider {

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { GeigerMixer.INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info == null || GeigerMixer.INFO.equals(info)) {
			return GeigerMixer.INSTANCE;
		}
		throw new IllegalArgumentException("unknown mixer: " + info);
	}
}
