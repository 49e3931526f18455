/*
 * Keeps the application's preferences in a Properties table that is backed by a file and layered
 * over a static table of defaults. Call setPreferenceFile before initialize, because initialize
 * reads prefFile directly. initialize fills the defaults, loads the file, and then forces the hash
 * tag names, signal multiplier and dose coefficient to the controller's constants. Each setter
 * changes one value and then calls save, which rewrites the whole file. After any I/O failure
 * prefFile becomes null, so later changes are kept only in memory.
 */
package com.fc2.pow2p.pgnet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * PGNetModel supplies data and preferences.
 */
public class PGNetModel {
	/**
	 * These are the key names written to the preferences file, so renaming one leaves any value
	 * saved under the old name unread.
	 */
	private final static class PropKey {
		private static final String AUTO_START = "autoStart";
		private static final String AUDIO_PORT = "audioPort";
		private static final String HTTP_PORT = "httpPort";
		private static final String ACCESS_KEY = "accessKey";
		private static final String ACCESS_SECRET = "accessSecret";
		private static final String KEEP_ACCESS_TOKEN = "keepAccessToken";
		private static final String SIGNAL_MULTIPLIER = "signalMultiplier";
		private static final String CPM_DOSE_COEFFICIENT = "cpmDoseCoefficient";
		private static final String HASH_TAG_NAME = "hashTagName";
		private static final String HASH_ALERT_NAME = "hashAlertName";
		private static final String LATEST_MSG_ID = "latestMsgId";
		private static final String ALERT_DEF_VERSION = "alertDefVersion";
		private static final String ENGINE_VERSION = "engineVersion";
		private static final String CONDITION = "condition";
		private static final String STEALTH = "stealth";
		private static final String BASE_RATE_REF_DATE = "baseRateRefDt";
		private static final String LOCATION = "location";
		private static final String LOCATION_X = "locationX";
		private static final String LOCATION_Y = "locationY";
		private static final String LOCATION_Z = "locationZ";
	}
	
	/**
	 * Flags are stored as "1" or "0" text, and the readers compare with equals, so any other
	 * stored text reads as false.
	 */
	private final static class PropValue {
		private static final String KEEP_ACCESS_TOKEN = "1";
		private static final String NOT_KEEP_ACCESS_TOKEN = "0";
		private static final String AUTO_START = "1";
		private static final String NOT_AUTO_START = "0";
		private static final String CONDITION_CLOSED = "0";
	}
	
	/**
	 * The defaults table is static and shared by every instance, and prefs falls back to it for
	 * absent keys. Properties.store writes only prefs' own entries, so default values never reach
	 * the file.
	 */
	private final static Properties DEFAULT_PREFS = new Properties();
	private Properties prefs = new Properties(DEFAULT_PREFS);
	private final static int MIN_PORT_NO = 8000;
	private final static int MAX_PORT_NO = 9000;
	
	/**
	 * A null value here turns save into a no-op.
	 */
	private File prefFile;

	protected PGNetModel() {
	}

	protected void setPreferenceFile(File f) {
		prefFile = f;
	}
	
	/**
	 * Called on every initialize. An engine version of -1 makes getPrevEngineVersion return -1
	 * until setCurrentEngineVersion has stored a real one.
	 */
	private void buildDefaultPreferences(Properties staticMember) {
		// Settings
		staticMember.setProperty(PropKey.KEEP_ACCESS_TOKEN, PropValue.NOT_KEEP_ACCESS_TOKEN);
		staticMember.setProperty(PropKey.AUTO_START, PropValue.AUTO_START);
		staticMember.setProperty(PropKey.HTTP_PORT, String.valueOf(PGNetController.DEFAULT_HTTP_PORT_NUM));
		staticMember.setProperty(PropKey.CONDITION, PropValue.CONDITION_CLOSED);
		staticMember.setProperty(PropKey.ENGINE_VERSION, String.valueOf(-1));
	}
	
	/**
	 * These values go into prefs itself, not the defaults, so they replace whatever the file held
	 * and are saved back on the next save.
	 */
	private void overridePreferences(Properties staticMember) {
		staticMember.setProperty(PropKey.HASH_TAG_NAME, PGNetController.HASH_TAG_NAME);
		staticMember.setProperty(PropKey.HASH_ALERT_NAME, PGNetController.HASH_ALERT_NAME);
		staticMember.setProperty(PropKey.SIGNAL_MULTIPLIER,
				String.valueOf(PGNetController.SIGNAL_MULTIPLIER_VALUE));
		staticMember.setProperty(PropKey.CPM_DOSE_COEFFICIENT,
				String.valueOf(PGNetController.CPM_DOSE_COEFFICIENT));
	}
	
	/**
	 * This needs initialize to have run first; otherwise the key is absent and Long.parseLong
	 * throws NumberFormatException.
	 */
	public long getPrevEngineVersion() {
		return Long.parseLong(prefs.getProperty(PropKey.ENGINE_VERSION));
	}
	
	public void setCurrentEngineVersion() {
		prefs.setProperty(PropKey.ENGINE_VERSION,
				String.valueOf(PGNetController.RADIDAS_ENGINE_VERSION_NUM));
		save();
	}
	
	/**
	 * Falls back to the default "0" (closed) when the file holds no condition.
	 */
	public int getCondition() {
		return Integer.parseInt(prefs.getProperty(PropKey.CONDITION));
	}
	
	public void setCondition(int condition) {
		prefs.setProperty(PropKey.CONDITION, String.valueOf(condition));
		save();
	}
	
	public String getAccessKey() {
		return prefs.getProperty(PropKey.ACCESS_KEY);
	}

	public String getAccessSecret() {
		return prefs.getProperty(PropKey.ACCESS_SECRET);
	}
	
	/**
	 * Properties.setProperty rejects a null value with NullPointerException, so both arguments
	 * must be non-null.
	 */
	public void setAccessToken(String accessKey, String accessSecret) {
		prefs.setProperty(PropKey.ACCESS_KEY, accessKey);
		prefs.setProperty(PropKey.ACCESS_SECRET, accessSecret);
		save();
	}

	public void clearAccessKeyAndSecret() {
		prefs.remove(PropKey.ACCESS_KEY);
		prefs.remove(PropKey.ACCESS_SECRET);
		save();
	}

	public void setKeepAccessToken(boolean keep) {
		prefs.setProperty(PropKey.KEEP_ACCESS_TOKEN,
				keep ? PropValue.KEEP_ACCESS_TOKEN : PropValue.NOT_KEEP_ACCESS_TOKEN);
		save();
	}

	/**
	 * Absent or any text other than "1" reads as false, which matches the "0" default.
	 */
	public boolean isKeepAccessToken() {
		return PropValue.KEEP_ACCESS_TOKEN.equals
			(prefs.getProperty(PropKey.KEEP_ACCESS_TOKEN));
	}
	
	public boolean isAutoStart() {
		return PropValue.AUTO_START.equals(prefs.getProperty(PropKey.AUTO_START));
	}

	public void setAutoStart(boolean start) {
		prefs.setProperty(PropKey.AUTO_START, 
				start ? PropValue.AUTO_START : PropValue.NOT_AUTO_START);
		save();
	}

	/**
	 * Long.MIN_VALUE means no message id has been stored, for example after clearLatestMessageId.
	 */
	public long getLatestMessageId() {
		String latestMsgId = prefs.getProperty(PropKey.LATEST_MSG_ID);
		return latestMsgId == null ? Long.MIN_VALUE : Long.parseLong(latestMsgId);
	}
	
	public void setLatestMessageId(long latestMessageId) {
		prefs.setProperty(PropKey.LATEST_MSG_ID, 
				String.valueOf(latestMessageId));
		save();
	}

	public void clearLatestMessageId() {
		prefs.remove(PropKey.LATEST_MSG_ID);
		save();
	}
	
	/**
	 * Returns false only when the stored text parses to exactly the current version; absent or
	 * unparsable text counts as changed. Stored "3" with current version 3 gives false, and stored
	 * "2" gives true.
	 */
	public boolean checkAlertDefVersionChanged() {
		String alertDefVer = prefs.getProperty(PropKey.ALERT_DEF_VERSION);
		
		if (alertDefVer == null) {
			return true;
		}
		
		try {
			if (Integer.parseInt(alertDefVer) == PGAlertInfo.ALERT_INFO_VERSION) {
				return false;
			}
		} catch (NumberFormatException e) {
			return true;
		}
		
		return true;
	}
	
	public void setAlertDefVersion() {
		prefs.setProperty(PropKey.ALERT_DEF_VERSION, 
				String.valueOf(PGAlertInfo.ALERT_INFO_VERSION));
		save();
	}

	/**
	 * After initialize the key is always present, so the fallback only applies to calls made
	 * before initialize.
	 */
	public double getSignalMultiplier() {
		String signalMultiplier = prefs.getProperty(PropKey.SIGNAL_MULTIPLIER);
		
		if (signalMultiplier == null) {
			return PGNetController.SIGNAL_MULTIPLIER_VALUE;
		} else {
			return Double.parseDouble(signalMultiplier);
		}
	}
	
	public double getCpmDoseCoefficient() {
		String cpmDoseCoefficient = prefs.getProperty(PropKey.CPM_DOSE_COEFFICIENT);
		
		if (cpmDoseCoefficient == null) {
			return PGNetController.CPM_DOSE_COEFFICIENT;
		} else {
			return Double.parseDouble(cpmDoseCoefficient);
		}
	}
	
	public String getAudioPort() {
		return prefs.getProperty(PropKey.AUDIO_PORT);
	}
	
	public void setAudioPort(String audioPort) {
		prefs.setProperty(PropKey.AUDIO_PORT, audioPort);
		save();
	}

	/**
	 * The value is always stored through setHttpPort or the default, so it parses as an int once
	 * initialize has run.
	 */
	public int getHttpPort() {
		return Integer.parseInt(prefs.getProperty(PropKey.HTTP_PORT));
	}

	/**
	 * Out-of-range ports are clamped rather than rejected: 80 is stored as 8000, 65535 as 9000,
	 * and 8080 is kept.
	 */
	public void setHttpPort(int port) {
		int actualPort = port;
		if (actualPort < MIN_PORT_NO) actualPort = MIN_PORT_NO;
		if (actualPort > MAX_PORT_NO) actualPort = MAX_PORT_NO;
		prefs.setProperty(PropKey.HTTP_PORT, String.valueOf(actualPort));
		save();
	}

	public String getHashTagName() {
		return prefs.getProperty(PropKey.HASH_TAG_NAME);
	}

	public String getHashAlertName() {
		return prefs.getProperty(PropKey.HASH_ALERT_NAME);
	}
	
	protected void initialize() {
		buildDefaultPreferences(DEFAULT_PREFS);
		
		// A fresh table drops anything set before initialize, so only file values and defaults
		// remain.
		prefs = new Properties(DEFAULT_PREFS);
		
		InputStream in = null;
		// When the file does not exist yet, prefs starts from the defaults only, and the first
		// save creates the file.
		if (prefFile.exists()) {
			try {
				in = new BufferedInputStream(new FileInputStream(prefFile));
				prefs.load(in);
			} catch (FileNotFoundException e) {
				// This never occurs
			} catch (IOException e) {
				// A read failure disables saving, so the file is left as it is, and everything
				// loaded up to the failure stays in memory.
				prefFile = null;
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		// This must come after load so that these constants override any stored values.
		overridePreferences(prefs);
	}

	/**
	 * Writes every value currently in prefs with an empty header comment. Any failure, including
	 * one on close, disables further saves without reporting an error.
	 */
	protected void save() {
		if (prefFile == null) return;
		
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(new FileOutputStream(prefFile));
			prefs.store(out, "");
		} catch (FileNotFoundException e) {
			prefFile = null;
		} catch (IOException e) {
			prefFile = null;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					prefFile = null;
				}
			}
		}
	}

	protected void clearLocation() {
		prefs.remove(PropKey.LOCATION);
		prefs.remove(PropKey.LOCATION_X);
		prefs.remove(PropKey.LOCATION_Y);
		prefs.remove(PropKey.LOCATION_Z);
		save();
	}
	
	/**
	 * The name and the three coordinates are stored as separate keys and read back one by one,
	 * each with its own absent sentinel.
	 */
	protected void setLocation(String locationName, long x, long y, int zoom) {
		prefs.setProperty(PropKey.LOCATION, locationName);
		prefs.setProperty(PropKey.LOCATION_X, String.valueOf(x));
		prefs.setProperty(PropKey.LOCATION_Y, String.valueOf(y));
		prefs.setProperty(PropKey.LOCATION_Z, String.valueOf(zoom));
		save();
	}
	
	protected String getLocation() {
		return prefs.getProperty(PropKey.LOCATION);
	}
	
	/**
	 * Long.MIN_VALUE marks that no location is stored. getLocationY and getLocationZoom use
	 * Long.MIN_VALUE and Integer.MIN_VALUE in the same way.
	 */
	protected long getLocationX() {
		String val = prefs.getProperty(PropKey.LOCATION_X);
		return val == null ? Long.MIN_VALUE : Long.parseLong(val);
	}
	
	protected long getLocationY() {
		String val = prefs.getProperty(PropKey.LOCATION_Y);
		return val == null ? Long.MIN_VALUE : Long.parseLong(val);
	}
	
	protected int getLocationZoom() {
		String val = prefs.getProperty(PropKey.LOCATION_Z);
		return val == null ? Integer.MIN_VALUE : Integer.parseInt(val);
	}

	/**
	 * Boolean.parseBoolean returns true only for "true" in any letter case, so the stored text "1"
	 * reads as false.
	 */
	public boolean isStealth() {
		String stealthStr = prefs.getProperty(PropKey.STEALTH);
		return stealthStr == null ? false : Boolean.parseBoolean(stealthStr);
	}
	
	public void setStealth(boolean stealth) {
		prefs.setProperty(PropKey.STEALTH, String.valueOf(stealth));
		save();
	}
	
	/**
	 * Long.MIN_VALUE means no reference date has been stored yet.
	 */
	public long getBaseRateReferenceDate() {
		String val = prefs.getProperty(PropKey.BASE_RATE_REF_DATE);
		return val == null ? Long.MIN_VALUE : Long.parseLong(val);
	}
	
	public void setBaseRateReferenceDate(long baseRateReferenceDate) {
		prefs.setProperty(PropKey.BASE_RATE_REF_DATE, 
				String.valueOf(baseRateReferenceDate));
		save();
	}
}
