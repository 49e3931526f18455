/*
 * Stand-in for the Geiger counter device: its capture line. It delivers 44.1 kHz, 16-bit,
 * mono, signed, big-endian samples paced in real time: low random background noise, and short
 * pulses at random (Poisson) times at a rate in counts per minute set by the system property
 * "geiger.cpm" (default 60), read when the line opens.
 */
package geigerstub;

import java.util.Random;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class GeigerLine extends NoControlLine implements TargetDataLine {

	static final AudioFormat FORMAT = new AudioFormat(44100, 16, 1, true, true);
	/** a tenth of a second */
	static final int BUFFER_SIZE = 8820;

	private static final double NOISE_SIGMA = 100;
	private static final double PULSE_HEIGHT = 20000;
	private static final double PULSE_DECAY_SAMPLES = 44;

	private final Random random = new Random();
	private AudioFormat format = FORMAT;
	private int bufferSize = BUFFER_SIZE;
	private volatile boolean running = false;
	private double samplesPerCount;
	private long framesRead = 0;
	private long startNanos = 0;
	private double nextPulse = 0;
	private double lastPulse = Double.NEGATIVE_INFINITY;

	@Override
	public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
		if (!FORMAT.matches(format)) {
			throw new LineUnavailableException("format not supported: " + format);
		}
		this.format = format;
		this.bufferSize = bufferSize > 0 ? bufferSize : BUFFER_SIZE;
		this.samplesPerCount = FORMAT.getSampleRate() * 60 / Double.parseDouble(System.getProperty("geiger.cpm", "60"));
		this.framesRead = 0;
		this.nextPulse = nextInterval();
		this.open = true;
	}

	@Override
	public void open(AudioFormat format) throws LineUnavailableException {
		open(format, BUFFER_SIZE);
	}

	@Override
	public void open() throws LineUnavailableException {
		open(FORMAT, BUFFER_SIZE);
	}

	private double nextInterval() {
		return -Math.log(1 - random.nextDouble()) * samplesPerCount;
	}

	@Override
	public int read(byte[] b, int off, int len) {
		if (!open) {
			return 0;
		}
		int frames = len / 2;
		long due = startNanos + (long) ((framesRead + frames) * 1e9 / FORMAT.getSampleRate());
		long wait = due - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		for (int i = 0; i < frames; i++, framesRead++) {
			while (framesRead >= nextPulse) {
				lastPulse = nextPulse;
				nextPulse += nextInterval();
			}
			double v = random.nextGaussian() * NOISE_SIGMA
					+ PULSE_HEIGHT * Math.exp(-(framesRead - lastPulse) / PULSE_DECAY_SAMPLES);
			int s = (int) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
			b[off + 2 * i] = (byte) (s >> 8);
			b[off + 2 * i + 1] = (byte) s;
		}
		return frames * 2;
	}

	@Override
	public void start() {
		startNanos = System.nanoTime() - (long) (framesRead * 1e9 / FORMAT.getSampleRate());
		running = true;
	}

	@Override
	public void stop() {
		running = false;
	}

	@Override
	public void close() {
		running = false;
		super.close();
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public boolean isActive() {
		return running;
	}

	@Override
	public void drain() {
	}

	@Override
	public void flush() {
	}

	@Override
	public AudioFormat getFormat() {
		return format;
	}

	@Override
	public int getBufferSize() {
		return bufferSize;
	}

	@Override
	public int available() {
		return 0;
	}

	@Override
	public int getFramePosition() {
		return (int) framesRead;
	}

	@Override
	public long getLongFramePosition() {
		return framesRead;
	}

	@Override
	public long getMicrosecondPosition() {
		return (long) (framesRead * 1e6 / FORMAT.getSampleRate());
	}

	@Override
	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	@Override
	public Line.Info getLineInfo() {
		return GeigerMixer.LINE_INFO;
	}
}
