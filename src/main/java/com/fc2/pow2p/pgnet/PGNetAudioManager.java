package com.fc2.pow2p.pgnet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.Port;
import javax.sound.sampled.TargetDataLine;

/**
 * corresponding audio port manager.
 */
public class PGNetAudioManager {

	/**
	 * AvailableTargetDataLineCollection
	 *
	 * Interface to manage target data lines enumerated.
	 *
	 * @access private
	 */
	private static class AvailableTargetDataLineCollection {

		private final List<String> names = new ArrayList<String>();
		private final List<TargetDataLine> targetDataLines = new ArrayList<TargetDataLine>();
		private final List<AudioFormat> audioFormats = new ArrayList<AudioFormat>();

		/**
		 * holding flags to have same name as other port's. (same names).
		 */
		private final Map<String, Integer> nameChecker = new HashMap<String, Integer>();
		/**
		 * holding flags to have continuous same names.
		 */
		private final Map<String, Integer> dupNames = new HashMap<String, Integer>();

		/**
		 * current index of port enumerated.
		 */
		int idx = -1;
		/**
		 * append a port data line on list.
		 *
		 * @param line a TargetDataLine class object
		 */
		private void add(String lineName, TargetDataLine line) {

			/* check availablity */
			Line.Info info = line.getLineInfo();
			// Each line is test-opened, then closed again before it is recorded. Lines that cannot
			// open in either format are left out and do not use up an index.
			if (!AudioSystem.isLineSupported(info)) {
				System.err.println(info + " is not supported.");
				return;
			}

			/* Use DEFAULT Format .. */
			AudioFormat format = PGNetAudioManager.AUDIO_FORMAT;
			int bufferSize = line.getBufferSize();

			try {
				line.open(format, bufferSize);

			} catch (LineUnavailableException ex) {

				/* try little endian. */
				try {
					format = PGNetAudioManager.AUDIO_FORMAT_LE;
					line.open(format, bufferSize);

				} catch (LineUnavailableException ex1) {
					return;
				}

			}
			line.close();

			// idx is incremented only after a successful open, so it stays equal to the position
			// in names of the entry added below.
			idx++;

			/* fix duplicated names to easily identify her. */
			String name = null;

			/* duplicated and continuous port. (ABA) */
			if (dupNames.containsKey(lineName)) {

				int dup_cnt = dupNames.get(lineName) + 1;
				dupNames.put(lineName, dup_cnt);
				name = lineName + " #" + dup_cnt;
				names.add(name);

			/* only duplicated port. (AA) */
			} else if (nameChecker.containsKey(lineName)) {

				int firstIndex = nameChecker.get(lineName);

				names.set(firstIndex, lineName + " #1");
				nameChecker.remove(lineName);
				names.add(lineName + " #2");
				dupNames.put(lineName, 2);

			} else {

				name = lineName;
				names.add(name);
				nameChecker.put(name, idx);

			}

			/* append data line */
			targetDataLines.add(line);
			audioFormats.add(format);

		}

		/**
		 * create HashMap converting AvailableTargetDataLineCollection object.
		 *
		 * @return HashMap object created by this method.
		 */
		private Map<String, TargetDataLine> getMap() {

			// LinkedHashMap keeps the enumeration order, so the default port, added first, stays
			// at index 0. All names are unique here, so no entry overwrites another.
			Map<String, TargetDataLine> tdMap = new LinkedHashMap<String, TargetDataLine>();
			final int size = names.size();

			for (int i = 0; i < size; i++) {
				tdMap.put(names.get(i), targetDataLines.get(i));
			}

			return tdMap;

		}

		/**
		 * Returns null for an unknown name.
		 */
		private AudioFormat getAudioFormat(String lineName) {

			final int index = names.indexOf(lineName);
			if (index < 0) { return null; }

			return audioFormats.get(index);

		}

	}

	/**
	 * @access private
	 */
	private AvailableTargetDataLineCollection atdc = null;

	/**
	 * audio format standard.
	 * use PCM 16bit mono, big endian audio data.
	 */
	public static final AudioFormat AUDIO_FORMAT = new AudioFormat(44100, 16, 1, true, true);
	/**
	 * sub audio format standard.
	 * use PCM 16bit mono, little endian audio data.
	 */
	public static final AudioFormat AUDIO_FORMAT_LE = new AudioFormat(44100, 16, 1, true, false);
	/**
	 * get default port name
	 * this value should be set from resource.
	 */
	private String defaultPortName = null;

	/**
	 * to enable to check capability of audio format of respective port.
	 */
	private static final boolean CHECK_AUDIO_FORMAT_FOR_LINE = true;

	/**
	 * target line map.
	 * @access private
	 */
	private final Map<String, TargetDataLine> targetLineMap = new LinkedHashMap<String, TargetDataLine>();

	/**
	 * target line names.
	 * @access private
	 */
	private final List<String> targetLineNames = new ArrayList<String>();

	/**
	 * port name of device currently selected.
	 */
	private String portName = null;
	/**
	 * selected index of device. (-1 for NOT selected.)
	 */
	private int selIndex = -1;

	/**
	 * initialize this instance.
	 * @param controller
	 * @param requestedPortName
	 */
	public void initialize(PGNetController controller, String requestedPortName) {

		// The default port name must be loaded before enumeration, because getTargetDataLines uses
		// it as the first entry's name.
		this.defaultPortName = controller.getText("default_audio_port_name");

		/* get port data. */
		targetLineMap.putAll(this.getTargetDataLines());

		/* getting for port names. */
		targetLineNames.addAll(this.targetLineMap.keySet());

		/* search target. */
		int index = this.targetLineNames.indexOf(requestedPortName);
		// Falls back to the first port when the requested name is absent. If no port is available,
		// selIndex is -1 and portName is null.
		if (index > -1) {
			portName = requestedPortName;
			selIndex = index;
		} else if (!this.targetLineMap.isEmpty()){
			portName = this.targetLineNames.get(0);
			selIndex = 0;
		} else {
			portName = null;
			selIndex = -1;
		}

	}

	/**
	 * get TargetDataLine for named in argument.
	 *
	 * @param name a name of port.
	 * @return a TargetDataLine object corresponding port name.
	 */
	public TargetDataLine getLine(String name) {

		return this.targetLineMap.get(name);

	}

	/**
	 * get AudioFormat for named in argument.
	 *
	 * @param name a name of port.
	 * @return a AudioFormat object corresponding port name.
	 */
	public AudioFormat getAudioFormat(String name) {

		// Valid only after initialize; before that atdc is null.
		return this.atdc.getAudioFormat(name);

	}

	/**
	 * get currently selected port's name.
	 */
	public String getPortName() {
		return this.portName;

	}

	/**
	 * get index of currently selected port's.
	 */
	public int getSelectedIndex() {
		return this.selIndex;
	}

	/**
	 * get all avalilable ports.
	 *
	 * @return a List object containing port names of all port that are available.
	 */
	public List<String> getPortNameList() {
		return Collections.unmodifiableList(targetLineNames);
	}

	/**
	 * enumerate whole TargetDataLines valid.
	 *
	 * @access private
	 * @return a HashMap of target data lines enumerated.
	 */
	private Map<String, TargetDataLine> getTargetDataLines() {

		// Enumeration runs only once per instance. A second call throws rather than adding
		// duplicate lines.
		if (atdc != null) { throw new IllegalStateException(); }

		this.atdc = new AvailableTargetDataLineCollection();

		/* default record port. */
		DataLine.Info dlInfo = new DataLine.Info(TargetDataLine.class, AUDIO_FORMAT);
		// The system default capture line is tried first, so it comes first in the list.
		if (AudioSystem.isLineSupported(dlInfo)) {
			try {
				TargetDataLine targetLine = (TargetDataLine) AudioSystem.getLine(dlInfo);
				atdc.add(this.defaultPortName, targetLine);
			} catch (LineUnavailableException ex) { }
		}

		/* enumerate mixer info. to get recordable lines. */
		for (Mixer.Info mixerInfo : AudioSystem.getMixerInfo()) {

			String mName = mixerInfo.getName();
			Mixer mixer = AudioSystem.getMixer(mixerInfo);
			for (Line.Info lInfo : mixer.getTargetLineInfo()) {

				TargetDataLine tdl = null;
				try {
					tdl = (TargetDataLine) AudioSystem.getLine(lInfo);
				} catch (LineUnavailableException | ClassCastException ex) { }

				/* if has target data line ...*/
				if (tdl != null) {

					if (tdl instanceof Port) {

						/* get port name from TargetDataLine object. */
						Port port = (Port) tdl;
						// Only Port lines that are not sources are kept, since those are the
						// recording inputs. For these the port name replaces the mixer name.
						boolean is_source = ((Port.Info) port.getLineInfo()).isSource();

						/* it isn't source in our case, cause to record. */
						if (!is_source) {
							// mName is reassigned here and carries over to later lines of the same
							// mixer.
							mName = ((Port.Info) port.getLineInfo()).getName();
							atdc.add(mName, tdl);
						}

					} else if (tdl instanceof TargetDataLine) {

						TargetDataLine targetLine = (TargetDataLine) tdl;
						atdc.add(mName, targetLine);

					}

				}

			}

		}

		return atdc.getMap();

	}

}
