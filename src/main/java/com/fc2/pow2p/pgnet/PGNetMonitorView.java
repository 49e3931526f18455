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
	void setBotStatus(PGNetController.TwitterState state, boolean alive);
	void setHttpStatus(boolean alive);
	void setDBStatus(boolean alive);
	/**
	 * Overload of the boolean form that takes the finer DBStatus value.
	 */
	void setDBStatus(PGNetController.DBStatus status);
	void setMainUrl(String mainUrl);
	void setAutoStart(boolean autoStart);
	void setScreenName(String twitterId);
	void serverSettingsIcon(boolean mustQuiesce);
	void setInputLineStatus(boolean signalDetected);
	void setTweetIcon(PGNetController.IconClass iconClass);
	void setWatchIcon(PGNetController.IconClass iconClass);
	void setMeasureIcon(PGNetController.IconClass iconClass);
	void setMessage(PGNetController.Message message);
	void setHttpPort(int httpPortNumber);
	/**
	 * change tells the view whether the value differs from the one shown before.
	 */
	void setDoseRate(String value, String hashTagName, String untermBaseRate, boolean change);
	int getHttpPortNumber();
	void redrawScreen();
	void lockConfigSettings(boolean lock);
	void lockSharingSettings(boolean lock);
	void lockTwitterAuthSettings(boolean lock);
	void updateAudioGraph(PGNetPeakData summary, double beta, double rate, double pgSignal);
	void lockAll();
	void show();
	void quitJApp();
	void setMeasuring(boolean measuring);
	void setCountVisible(boolean visible);
	/**
	 * countdown and measureSec are seconds; countdown counts down towards the end of a
	 * measureSec-long measurement.
	 */
	void setCount(int countdown, int measureSec);
	/**
	 * The two flags are independent, so both buttons may be enabled or disabled at once.
	 */
	void setStartStopEnabled(boolean setStartEnabled,
			boolean setStopEnabled);
	void setPgSignalLevel(Number pgSignal);
	void setEngineVersion(String version);
	void setSystemVersion(String systemVersion);
}
