/*
 * Reads PCM samples of up to 16 bits from an audio input line on a background thread and turns
 * them into level statistics and threshold-crossing reports for a PGNetController. open starts the
 * line and an AudioListener. The listener decodes each sample's magnitude, and every 22050 samples
 * it pushes the median, RMS and maximum to the controller. Meanwhile a two-state detector reports
 * the largest value seen in a short window after each threshold crossing. close stops the
 * listener, which then stops and closes the line, while the agent's run only blocks until
 * notifyStop wakes it.
 */
package com.fc2.pow2p.pgnet.agent;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetAgent;
import com.fc2.pow2p.pgnet.PGNetAudioManager;
import com.fc2.pow2p.pgnet.PGNetController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

public class PGNetPGProxy extends PGNetAgent {
	
	private static class AudioListener extends Thread {
		private static final int
		WAKE_UP_INTERVAL = 5;
		private static final double PEAK_DURATION = 7;         // default: 7
		/**
		 * Samples per statistics block; the median, RMS and maximum are all computed over this
		 * many samples.
		 */
		private static final int MEDIAN_COUNT = 22050;
		
		private final boolean isRecording;
		private final TargetDataLine line;
		private final PGNetController controller;
		private ByteArrayOutputStream outputStream = null;
		private final float sampleRate;
		private final int sampleBitDepth;
		private final int sampleByteSize;
		private final boolean isBigEndian;
		
		/**
		 * Count of samples processed since run began; drives both the warm-up check and the
		 * masking window.
		 */
		private long timestamp = 0;
		private final long wakeUpStamp;
		private final long maskingStamp;
		private volatile boolean running;
		
		private final List<Integer> medianList;
		private int medianValue = 100;
		private final int maxVal;
		private double noiseCoefficient;
		private int threshold;
		private long rmsAccumulator = 0;
		private double rms = 0;
		
		private AudioListener(
				PGNetController controller,
				TargetDataLine line,
				double multiplier,
				boolean isRecording,
				AudioFormat audioFormat
				) {
			this.controller = controller;
			this.isRecording = isRecording;
			this.line = line;
			
			this.sampleRate = audioFormat.getSampleRate();
			this.isBigEndian = audioFormat.isBigEndian();
			
			// Warm-up length in samples, e.g. 5 s at 44100 Hz is 220500 samples, during which no
			// crossing is reported and no audio data is sent.
			this.wakeUpStamp = (long) (WAKE_UP_INTERVAL * sampleRate);
			
			this.sampleBitDepth = audioFormat.getSampleSizeInBits();
			// Full-scale magnitude used to normalise values sent to the controller, 32768 for
			// 16-bit samples.
			this.maxVal = (int) Math.pow(2, sampleBitDepth - 1);
			
			if (sampleBitDepth > 16) {
				throw new IllegalArgumentException();
			}
			this.sampleByteSize = (int) Math.ceil( ((double) sampleBitDepth) / 8 );
			
			medianList = new ArrayList<Integer>();
			
			// Masking window in samples from PEAK_DURATION scaled by sampleRate/1000, e.g. at
			// 44100 Hz ceil(308.7) gives 309.
			this.maskingStamp = (long) Math.ceil(  (PEAK_DURATION * sampleRate / 1000)  );
			
			this.noiseCoefficient = multiplier;
			// Starting threshold from the initial median of 100; it is replaced after the first
			// full block.
			this.threshold = (int) (medianValue * noiseCoefficient);
		}
		
		public void run() {
			running = true;
			if (isRecording) {
				outputStream = new ByteArrayOutputStream();
			}
			
			// Reads half the line buffer at a time, rounded down to whole samples, e.g. 8820 bytes
			// gives 4410.
			int bufSize = line.getBufferSize()/2/sampleByteSize*sampleByteSize;
			byte[] buffer = new byte[bufSize];
			
			// Starts in the masking state with its window ending at wakeUpStamp, so warm-up
			// samples are ignored and measuringReady fires when it ends; maxValue of -1 means no
			// crossing has happened yet.
			boolean isAboveThreshold = true;
			long localCounter = wakeUpStamp;
			long maxValue = -1;
			long maxValueTemporaryStore = -1;
			
			int sig = 0;
			
			int rmsCnt = MEDIAN_COUNT;
			
			while (running) {
				int size = line.read(buffer, 0, bufSize);
				
				for (int i=0; i<size; i+=sampleByteSize)
				{
					int currentValue;
					if (isBigEndian) {
						// Joins two bytes into a signed 16-bit value and keeps its magnitude; the
						// low byte is masked so its sign is not extended, e.g. 0xFF,0x38 gives
						// -200, then 200.
						currentValue = Math.abs(buffer[i] << 8 | buffer[i + 1] & 0xFF);
					} else {
						currentValue = Math.abs(buffer[i + 1] << 8 | buffer[i] & 0xFF);
					}
					rmsCnt--;
					medianList.add(currentValue);
					rmsAccumulator += (currentValue* currentValue);
					// Block complete: after sorting, index 11025 gives the median and the last
					// index the maximum, and the threshold is reset to median times the
					// multiplier.
					if (rmsCnt == 0){
						Collections.sort(medianList);
						medianValue = medianList.get(MEDIAN_COUNT / 2);
						threshold = (int) (medianValue * noiseCoefficient);
						
						rms = Math.pow(rmsAccumulator / MEDIAN_COUNT, 0.5);
						sig++;
						// Logs the RMS once every 59 blocks rather than on every block.
						if (sig >= 59) {
							PGLog.pgSignal(rms);
							sig = 0;
						}
						
						controller.setPgSignalLevel(rms);

						int noise = medianList.get(MEDIAN_COUNT - 1);
						if(this.timestamp > this.wakeUpStamp){
							// Time truncated to whole seconds, e.g. 1234567 ms becomes 1234000.
							final long t = (System.currentTimeMillis() / 1000) * 1000;
							controller.setAudioData(
									t,
									(double) medianValue / maxVal,
									rms / maxVal,
									(double) noise / maxVal
							);
						}
						
						medianList.clear();
						
						rmsAccumulator = 0;
						rmsCnt = MEDIAN_COUNT;
					}
					// Masking state: track the peak until the window ends, then report it once and
					// go back to watching the threshold.
					if (isAboveThreshold){
						if (maxValue != -1) {
							if (currentValue > maxValueTemporaryStore) {
								maxValueTemporaryStore = currentValue;
							}
						}
						if (timestamp >= localCounter){
							if(maxValue != -1){
								controller.notifyGeiger(maxValueTemporaryStore, medianValue);
							}
							// Holds only at the end of the warm-up window, since timestamp grows
							// by one per sample and is checked on every sample while masking.
							if(this.timestamp == this.wakeUpStamp){
								controller.measuringReady();
							}
							isAboveThreshold = false;
						}
					} else {
						// A sample above the threshold opens a new window of maskingStamp samples
						// starting at this sample.
						if (currentValue > threshold) {
							maxValue = maxValueTemporaryStore = currentValue;
							isAboveThreshold = true;
							localCounter = this.timestamp + maskingStamp;
						}
					}
					timestamp++;
				}
				if (isRecording){
					outputStream.write(buffer, 0, size);
				}
			}
			// Reached once close clears running and the last read returns.
			controller.stopGeiger(false);
			line.stop();
			if(outputStream != null){
				byte[] audioBytes = outputStream.toByteArray();
				
				AudioInputStream audioInputStream = new AudioInputStream(
						new ByteArrayInputStream(audioBytes),
						PGNetAudioManager.AUDIO_FORMAT,
						audioBytes.length / PGNetAudioManager.AUDIO_FORMAT.getFrameSize());
				
				// Saves the recording to the home directory in the first supported type among
				// AIFF, WAVE and AU; if none is supported nothing is written.
				AudioFileFormat.Type fileType = AudioFileFormat.Type.AIFF;
				if(AudioSystem.isFileTypeSupported(fileType, audioInputStream)){
					File audioFile = new File(System.getProperty("user.home"), "pg-sig.aiff");
					try {
						AudioSystem.write(audioInputStream, fileType, audioFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					fileType = AudioFileFormat.Type.WAVE;
					if(AudioSystem.isFileTypeSupported(fileType, audioInputStream)){
						File audioFile = new File(System.getProperty("user.home"), "pg-sig.wav");
						try {
							AudioSystem.write(audioInputStream, fileType, audioFile);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						fileType = AudioFileFormat.Type.AU;
						if(AudioSystem.isFileTypeSupported(fileType, audioInputStream)){
							File audioFile = new File(System.getProperty("user.home"), "pg-sig.au");
							try {
								AudioSystem.write(audioInputStream, fileType, audioFile);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		
		/**
		 * Clears the loop flag, waits up to 100 polls of 100 ms for the thread to end, then closes
		 * the line whether or not it has.
		 */
		public void close(){
			running = false;
			try{
				for (int i=0; i<100 && this.isAlive(); i++){
					sleep(100);
				}
			} catch(InterruptedException e) { }
			
			try {
				line.close();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}
	
	/**
	 * Non-null exactly while open; isOpen tests only this field.
	 */
	AudioListener listener = null;
	private final PGNetController controller;
	private final double multiplier;
	
	public PGNetPGProxy(PGNetController controller, double multiplier) {
		this.controller = controller;
		this.multiplier = multiplier;
	}
	
	/**
	 * Blocks the agent thread until notifyStop calls notifyAll.
	 */
	@Override
	public synchronized void run() {
		try {
			wait();
		} catch (InterruptedException e) {}
	}
	
	/**
	 * Closes the listener on a helper thread and waits at most 20 polls of 500 ms for it, so a
	 * slow close holds this monitor for bounded time; then wakes run.
	 */
	@Override
	protected synchronized void notifyStop() {
		if(this.isOpen()){
			Thread t = new Thread(new Runnable(){
				@Override
				public void run() {
					PGNetPGProxy.this.close();
				}
			});
			t.start();
			try {
				for (int i=0; i<20; i++){
					if(!t.isAlive()) break;
					sleep(500);
				}
			} catch (InterruptedException e) { }
		}
		notifyAll();
	}
	
	public boolean isOpen(){
		if (listener == null){
			return false;
		}
		return true;
	}
	
	/**
	 * Fails if already open, if the line is null or cannot be opened; an unopened line is opened
	 * with the given format at its current buffer size, then started and read by a new listener
	 * that does not record.
	 */
	public boolean open(TargetDataLine inputLine, AudioFormat audioFormat){
		if(this.isOpen()){
			return false;
		}
		
		if (inputLine == null){
			return false;
		}
		
		boolean success = true;
		
		if (!inputLine.isOpen()) {
			try {
				inputLine.open(audioFormat, inputLine.getBufferSize());
			} catch (LineUnavailableException e) {
				e.printStackTrace();
				success = false;
			}
		}
		
		if (!success) {
			return false;
		}
		inputLine.start();
		
		this.listener = new AudioListener(controller, inputLine, multiplier, false, audioFormat);
		listener.start();
		return true;
	}
	
	public void close(){
		if(!this.isOpen()){
			return;
		}
		this.listener.close();
		this.listener = null;
	}
}
