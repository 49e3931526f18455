package com.fc2.pow2p.pgnet;

import com.fc2.pow2p.pgnet.agent.PGNetPeakData;

import java.util.Collection;

/**
 * This supplies MVC interface(View) of Main Window of the PGNet application.
 */
public interface PGNetMonitorView {
	void disposeFrame();
	void setController(PGNetController controller);
	/**
	 * defaultAudioPort is the entry to preselect among portNames.
	 */
	void setComboAudioPortItems(Collection<String> portNames, String defaultAudioPort);
	void setBotStatus(PGNetController.TwitterState state, boolean authActive);
	void setHttpStatus(boolean alive);
	void setDBStatus(boolean alive);
	/**
	 * Overload of the boolean form that takes the finer DBStatus value.
	 */
	void setDBStatus(PGNetController.DBStatus status);
	void setMainUrl(String mainUrl);
	void setAutoStart(boolean autoStart);
	void setScreenName(String screenName);
	void serverSettingsIcon(boolean active);
	void setInputLineStatus(boolean active);
	void setTweetIcon(PGNetController.IconClass iconClass);
	void setWatchIcon(PGNetController.IconClass iconClass);
	void setMeasureIcon(PGNetController.IconClass iconClass);
	void setMessage(PGNetController.Message message);
	void setHttpPort(int httpPortNumber);
	/**
	 * idleMessage is true while the reading is still warming up.
	 */
	void setDoseRate(String doseRate, String err, String cpm, boolean idleMessage);
	int getHttpPortNumber();
	void redrawScreen();
	void lockConfigSettings(boolean lock);
	void lockSharingSettings(boolean lock);
	void lockTwitterAuthSettings(boolean lock);
	void updateAudioGraph(PGNetPeakData peakData, double median, double rms, double snThreshold);
	void lockAll();
	void show();
	void quitJApp();
	void setMeasuring(boolean measuring);
	void setCountVisible(boolean visible);
	/**
	 * count is the number of pulses counted so far; the warm-up ends when it reaches total.
	 */
	void setCount(int count, int total);
	/**
	 * The two flags are independent, so both buttons may be enabled or disabled at once.
	 */
	void setStartStopEnabled(boolean setStartEnabled,
			boolean setStopEnabled);
	void setPgSignalLevel(Number pgSignal);
	void setEngineVersion(String version);
	void setSystemVersion(String systemVersion);
}
