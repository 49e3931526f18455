/*
 * Central controller for a measuring monitor: it owns the settings model, the monitor view,
 * embedded web and database services, a Twitter connection and six agent threads, and routes
 * events among them. main builds the single instance. Its constructor wires the parts and
 * registers each agent with one Observable; execute then runs data migration, starts the agents,
 * shows the window and starts the web and database services on two background threads. Each of
 * those threads ends in checkSubsystems, which starts the tweet and watch bots once the database
 * is up and refreshes icons, URL and screen name. Measurement begins only after both a start
 * request and database readiness, in either order, and status messages are kept by priority level
 * so the view shows the highest one. quit broadcasts a stop to the agents, waits with timeouts,
 * stops both services in parallel and exits the JVM.
 */
package com.fc2.pow2p.pgnet;

import com.fc2.pow2p.pgnet.agent.PGNetAudioGraphData;
import com.fc2.pow2p.pgnet.agent.PGNetGCounter;
import com.fc2.pow2p.pgnet.agent.PGNetPGProxy;
import com.fc2.pow2p.pgnet.agent.PGNetPGTwitterLoginHelper;
import com.fc2.pow2p.pgnet.agent.PGNetPeakData;
import com.fc2.pow2p.pgnet.agent.PGNetTweetBot;
import com.fc2.pow2p.pgnet.agent.PGNetWatchBot;
import com.fc2.pow2p.pgnet.embed.DBService;
import com.fc2.pow2p.pgnet.embed.WebService;
import com.fc2.pow2p.pgnet.util.PGNetFolderOpener;

import java.awt.Component;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.ResourceBundle;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.TargetDataLine;
import javax.sql.DataSource;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import twitter4j.auth.AccessToken;

/**
 * Radidas Monitor, controller.
 */
public class PGNetController {

	/** エンジンバージョン */
	private static final String RADIDAS_ENGINE_VERSION = "0.9.9.0";

	/** エンジンバージョンを比較可能な形にした値. */
	public static final long RADIDAS_ENGINE_VERSION_NUM = 90900;

	/**
	 * このエンジンを動作させるのに必要なサーバーシステムのバージョン.
	 */
	private static final long REQUIRED_SYSTEM_VERSION_NUM = 90900;

	/**
	 * デフォルトのサンプリング間隔(msec)<br>
	 * 10分間隔とする.
	 */
	public static final long DB_INSERT_QUANTIZER = 10 * 60 * 1000;

	/**
	 * tweet の送信間隔(msec)<br>
	 * 30分間隔とする.<br>
	 */
	public static final long TWEET_QUANTIZER = 30 * 60 * 1000;

	/** DBの状態 */
	public enum DBStatus {
		/**
		 * CLEAN_UP is what setDbStatusMigrating hands to the view while data migration runs.
		 */
		INACTIVE, ACTIVE, CLEAN_UP
	}

	/** アイコンの種類 */
	enum IconClass {
		/**
		 * STEALTH is only chosen for the tweet icon, when posting is possible and the stealth flag
		 * read from the model is set.
		 */
		INACT, READY, WARN, BUSY, ERR, STEALTH
	}

	/**
	 * Immutable text and severity pair; instances are stored in msgMap under a priority level, and
	 * updateMessage passes the one with the highest level to the view.
	 */
	public static class Message {
		public final SeverityCode severity;
		public final String message;

		/**
		 * Chosen by each caller of setMessage; the view receives it with the text.
		 */
		enum SeverityCode {
			INFO, WARN, ERR,
		}

		public Message(String message, SeverityCode severity) {
			this.message = message;
			this.severity = severity;
		}
	}

	/**
	 * NO_LOCATION and NO_CONDITION are rejected by setServerStatusCode, and UNKNOWN is only the
	 * initial value, so the getter produces these three itself; TWITTER_NO_LOGIN and both
	 * OUT_OF_DATE codes are also derived there while the stored code is OPERATING.
	 */
	public static enum ServerStatusCode {
		OPERATING, STOPPING, TERMINATED, TOO_NOISY, BATTERY_LOW, NO_LOCATION, NO_CONDITION, TWITTER_NO_LOGIN, ENGINE_OUT_OF_DATE, SYSTEM_OUT_OF_DATE, WARMING_UP, GUEST_MODE, UNKNOWN
	};

	public static enum TwitterState {
		LOGGED_IN, LOGGED_OUT, ERROR,
	};

	/**
	 * サーバーシステムとエンジンのバージョンの整合性.<br>
	 * サーバーが古いか、エンジンが古いかを表す.
	 */
	private static enum VersionConsistency {
		/**
		 * Set only by setSystemVersion and read by getServerStatusCode, which turns a mismatch
		 * into a server status.
		 */
		GOOD, SYSTEM_OUT_OF_DATE, ENGINE_OUT_OF_DATE
	}

	/** データ移行マネージャ */
	private final PGNetMigrationManager migrationMan = new PGNetMigrationManager();

	/**
	 * Starts as GOOD so no version status is reported before setSystemVersion has run.
	 */
	private VersionConsistency versionConsistency = VersionConsistency.GOOD;

	/**
	 * 現在のレートを決定する基本的なウインドウ(31日)
	 */
	public static final long BASE_RATE_LOOK_BACK_PERIOD = 31 * 24 * 60 * 60 * 1000L;

	/**
	 * Priority keys for msgMap; the display shows the entry with the largest key, so GEIGER_ERR
	 * (9999) hides every other message and GEIGER_WAIT_COUNT (100) shows only when nothing else is
	 * set. With DB_INACTIVE (999) and HTTP_STATUS (500) both set, the DB message shows; clearing
	 * 999 brings the HTTP one back.
	 */
	private static class MsgLvl {
		private static final int GEIGER_WAIT_COUNT = 100;
		private static final int VERSION_UNMATCH = 300;
		private static final int HTTP_STATUS = 500;
		private static final int SHARING_SETTINGS_EDITTING = 800;
		private static final int MIGRATION_MESSAGE = 890;
		private static final int AUDIO_LINE_FAILURE = 990;
		private static final int DB_INACTIVE = 999;
		private static final int GEIGER_ERR = 9999;
	}

	/**
	 * Raw stored status; getServerStatusCode may report a more specific code while this one is
	 * OPERATING.
	 */
	private ServerStatusCode serverStatusCode = ServerStatusCode.UNKNOWN;

	/**
	 * Twitter投稿及び監視に使用するハッシュタグ
	 */
	protected static final String HASH_TAG_NAME = "#Radidas";

	/**
	 * Twitter投稿及び監視に使用するハッシュタグ(Alert用)
	 */
	protected static final String HASH_ALERT_NAME = "#Radidas_Alert";

	/**
	 * Refines the stored code only when it is OPERATING, checking in a fixed order: no bot or
	 * empty screen name, then missing location, then a condition of zero or less, then version
	 * mismatch; the first failing check wins. Example: OPERATING, logged in, but the model's X is
	 * Long.MIN_VALUE, so NO_LOCATION is returned and the condition is never checked. Any other
	 * stored code is returned unchanged.
	 */
	public final ServerStatusCode getServerStatusCode() {
		if (serverStatusCode == ServerStatusCode.OPERATING) {
			if (bot == null) {
				return ServerStatusCode.TWITTER_NO_LOGIN;
			}
			String screenName = bot.getScreenName();
			if (screenName == null || screenName.length() == 0) {
				return ServerStatusCode.TWITTER_NO_LOGIN;
			}
			try {
				// Long.MIN_VALUE is the model's marker for an unset location; a RuntimeException
				// thrown while reading it is also treated as no location.
				if (model.getLocationX() == Long.MIN_VALUE) {
					return ServerStatusCode.NO_LOCATION;
				}
			} catch (RuntimeException ex) {
				return ServerStatusCode.NO_LOCATION;
			}
			if (model.getCondition() <= 0) {
				return ServerStatusCode.NO_CONDITION;
			}
			if (versionConsistency == VersionConsistency.SYSTEM_OUT_OF_DATE) {
				return ServerStatusCode.SYSTEM_OUT_OF_DATE;
			}
			if (versionConsistency == VersionConsistency.ENGINE_OUT_OF_DATE) {
				return ServerStatusCode.ENGINE_OUT_OF_DATE;
			}
		}
		return serverStatusCode;
	}

	/**
	 * Guards the transitions. After TERMINATED, WARMING_UP and OPERATING reports from
	 * still-running agents are dropped and any other code throws IllegalStateException, so quit
	 * must set TERMINATED only once. UNKNOWN, NO_CONDITION and NO_LOCATION throw
	 * IllegalArgumentException because they are never stored.
	 */
	public final void setServerStatusCode(ServerStatusCode serverStatusCode) {
		if (this.serverStatusCode == ServerStatusCode.TERMINATED) {
			if (serverStatusCode == ServerStatusCode.WARMING_UP || serverStatusCode == ServerStatusCode.OPERATING) {
				// 終了状態ではWarmingUp/Operatingの通知は無視する
				return ;
			} else {
				throw new IllegalStateException();
			}
		} else if (serverStatusCode == ServerStatusCode.UNKNOWN) {
			throw new IllegalArgumentException();
		} else if (serverStatusCode == ServerStatusCode.NO_CONDITION || serverStatusCode == ServerStatusCode.NO_LOCATION) {
			throw new IllegalArgumentException();
		} else if (serverStatusCode == ServerStatusCode.STOPPING
				&& (this.serverStatusCode == ServerStatusCode.BATTERY_LOW || this.serverStatusCode == ServerStatusCode.TOO_NOISY )) {
			// stop要求の場合、エラー状態をそのまま保持する
			return ;
		}
		// Example of the STOPPING rule above: notifyBatteryLow sets BATTERY_LOW, then stopMeasure
		// sets STOPPING, which returns early here so BATTERY_LOW stays visible.
		this.serverStatusCode = serverStatusCode;
	}

	/**
	 * アラートハッシュタグを返す.
	 */
	public static final String getAlertHashTag() {
		return HASH_ALERT_NAME;
	}

	/**
	 * 現在のユーザーに対するハッシュタグを取得する.
	 */
	private String getHashTagName() {
		return model.getHashTagName();
	}

	/**
	 * 現在の場所に対するcityフィールドの値を取得する.
	 */
	private String getCity() {
		return model.getLocation();
	}

	/** 状況コードと名前のマップ(DBから構築する) */
	private static final Map<Integer, String> conditionMap = new HashMap<Integer, String>();

	/**
	 * Returns null for a code that is not in the map, which is the case for every code until
	 * updateConditionMap has loaded the table from the database.
	 */
	private String getConditionName(int condition) {
		return conditionMap.get(condition);
	}

	/** 現在の送信状態 */
	private int condition = 0;

	/** 現在の送信状態の名前 */
	private String conditionName = "測定条件非公開";

	/** メインURL */
	private String mainUrl = null;

	/** ユーザーホーム */
	private final String userHome;

	/** Radidas管理用のベースディレクトリ名 */
	public static final String RADIDAS_DIR = "Radidas";

	/** データベースの格納ディレクトリ */
	public static final String DB_DIR = "database";

	/** Radidas管理用のベースディレクトリ */
	private final File baseDirectory;

	/** データベースの格納ディレクトリのパス */
	private final String databaseHome;

	/** メッセージレベルをキーとしたメッセージ(最大レベルのものを表示する) */
	private final SortedMap<Integer, Message> msgMap = Collections.synchronizedSortedMap(new TreeMap<Integer, Message>());

	/** WebServerのデフォルトポート番号 */
	public static final int DEFAULT_HTTP_PORT_NUM = 8391;

	/**
	 * 入力信号の倍率
	 */
	public static final double SIGNAL_MULTIPLIER_VALUE = 9.2 /* 調整値 */;

	/**
	 * CPMから線量に変換する係数
	 */
	public static final double CPM_DOSE_COEFFICIENT = 0.074 /* 調整値 */;

	/**
	 * HTML-wrapped link text built by setHttpPort and shown by dispMainUrl only while the web
	 * service runs.
	 */
	private String dispUrlStr = null;

	/** URLのプロトコル名部分 */
	private static final String PROTOCOL_NAME = "http://";

	/** ホスト名 */
	private static final String HOST_NAME = "localhost";

	/** メッシュコードの粒度 */
	private static final int MESH_ZOOM_LEVEL = 6;

	/** インスタンス(Application Singleton) */
	private static PGNetController _instance = null;

	/** ブラウザの自動オープンを行ったかどうか */
	private boolean browserAutoOpened = false;

	/** ステルスモードかどうかのフラグ */
	private boolean stealth = true;

	/** 現在監視可能かどうか */
	private boolean watchable = false;

	/** 現在投稿が可能かどうか */
	private boolean tweetable = false;

	/** インスタンスを取得 */
	public static final PGNetController getInstance() {
		// Throws NullPointerException if no controller has been constructed yet; the constructor
		// stores only the first instance.
		if (_instance == null) {
			throw new NullPointerException();
		}
		return _instance;
	}

	/** 線量表示のフォーマッタ */
	private final NumberFormat doseRateFormat;

	/** 標準誤差表示のフォーマッタ */
	private final NumberFormat stdErrFormat;

	/** CPMの表示フォーマッタ */
	private final NumberFormat cpmFormat;

	/** 全エージェントを停止するときのマジックナンバー */
	protected static final Object CMD_STOP = new Object();

	/** 全エージェントへの停止通知を行うObservable */
	private class PGNetObservable extends Observable {

		/** 全エージェントに対する終了指示 */
		private void stopAgents() {
			// Observable.notifyObservers does nothing unless the changed flag is set, so
			// setChanged must come first; every registered agent then receives CMD_STOP.
			setChanged();
			notifyObservers(CMD_STOP);
		}
	}

	/** Observable */
	private final PGNetObservable observable;

	/** 計測開始を要求されているかどうかのフラグ(立ち上げ直後や停止後はfalse) */
	private boolean wantToStart = false;

	/** 計測準備がととのったかどうかのフラグ */
	private boolean measuringReady = false;

	/** 計測動作中かどうかのフラグ */
	private boolean measuring = false;

	/** Audio Manager */
	private final PGNetAudioManager audioMan;

	/** Pulse Gate Proxy */
	private final PGNetPGProxy pgProxy;

	/** Tweet sender bot */
	private final PGNetTweetBot tweetBot;

	/** Twitter search bot */
	private final PGNetWatchBot watchBot;

	/** Twitter login helper */
	private final PGNetPGTwitterLoginHelper twitterLoginHelper;

	/** Audio input level graph data */
	private final PGNetAudioGraphData audioData;

	/** Geiger Counter Agent */
	private final PGNetGCounter geigerCounter;

	/** 画面表示用のリソースバンドル */
	private static final ResourceBundle resourceBundle = getResourceBundle();

	/** プリファレンスのファイル名 */
	public static final String PREF_FILE_NAME = "radidas.ini";

	/** ResourceBundleを取得する */
	private static ResourceBundle getResourceBundle() {
		// Loads the bundle with base name viewBundle; on any failure it prints the stack trace and
		// returns null, and getText then falls back to returning the key itself.
		ResourceBundle rb = null;
		try {
			rb = ResourceBundle.getBundle("viewBundle");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rb;
	}

	/** OAuth用の認証ダイアログ */
	PGNetAuthDlog twitterAuthDlog = null;

	/** モデル */
	private final PGNetModel model;

	/** ビュー */
	private final PGNetMonitorView view;

	/** Web http サービス */
	private final WebService webService;

	/** WebServiceが稼働しているかどうか */
	private boolean webRunning = false;

	/** DB サービス */
	private final DBService dbService;

	/** DBService が稼働しているかどうか */
	private boolean dbRunning = false;

	/** WebServerのポート番号 */
	private int httpPortNumber;

	/** 有効な入力ライン名 */
	private String audioPortName = null;

	/** デバイス設定のロック状態 */
	private boolean deviceSettingsLock = true;

	/** 共有設定のロック状態 */
	private boolean sharingSettingsLock = true;

	/** Twitter認証設定のロック状態 */
	private boolean twitterAuthSettingsLock = true;

	/** 投稿系の起動状態 */
	private boolean tweetAndWatchBotStarted = false;

	/** Twitter接続 */
	private final PGNetTwitter bot;

	/** Twitter認証用インスタンス(認証操作が発生した場合) */
	private PGNetTwitter.AuthManager authMan = null;

	/** 終了中フラグ */
	private boolean quitInProgress = false;

	/**
	 * 測定条件状態を更新する.<br>
	 * 測定条件が変化した場合、モデルも変更する.
	 */
	public void setCondition(int condition) {
		// The model is written only when the code actually changes, but the name is looked up on
		// every call, so calling again with the same code after the condition table has loaded
		// refreshes the name, as the DB startup thread does.
		if (this.condition != condition) {
			model.setCondition(condition);
			this.condition = condition;
		}
		// May set null before the table loads; updateScreenName then omits the "/condition" part.
		this.conditionName = getConditionName(this.condition);
		updateScreenName();
	}

	public String getConditionName() {
		return this.conditionName;
	}

	/** 現在の状況(計測条件) */
	public int getCondition() {
		return this.condition;
	}

	/**
	 * コンストラクタ
	 */
	protected PGNetController() {
		// Builds parts in dependency order: model and directories first, since the preference file
		// must be set before model.initialize, then audio manager, view, services, Twitter
		// connection and agents. During construction bot is still null, so the setCondition call
		// below returns from updateScreenName without touching the view.
		if (_instance == null) {
			_instance = this;
		}

		// 初期化
		model = new PGNetModel();

		/** ユーザーホーム */
		userHome = System.getProperty("user.home");

		// radidas folder
		baseDirectory = new File(userHome, RADIDAS_DIR);
		// Creates the base folder under the user's home directory if it is missing, including
		// parents.
		if (!baseDirectory.exists()) {
			baseDirectory.mkdirs();
		}

		// database folder
		String db = null;
		try {
			db = new File(baseDirectory, DB_DIR).getCanonicalPath();
		} catch (IOException ex) {
			// ignore
		}
		// Stays null when the canonical path cannot be resolved; the null is passed on to both
		// services.
		databaseHome = db;
		model.setPreferenceFile(new File(baseDirectory, PREF_FILE_NAME));
		model.initialize();

		// Stealth is read once here and passed to the tweet agent; later changes to the setting
		// are not seen by this instance.
		this.stealth = model.isStealth(); // 設定を取得

		// Audio入力の管理
		audioMan = new PGNetAudioManager();

		// 状況コード
		setCondition(model.getCondition());

		// GUI部分の構築
		view = new PGNetMonitor(this);

		// The view exists only from this point on, so nothing above may call view methods.
		view.setEngineVersion(RADIDAS_ENGINE_VERSION);

		// embed web serverインスタンスを一旦構築
		webService = new WebService(this, databaseHome);

		// embed DBインスタンスを一旦構築
		dbService = new DBService(databaseHome, this);

		// Twitter接続
		bot = new PGNetTwitter(this);

		// 通知先を登録するObservableを構築
		observable = new PGNetObservable();

		// 入力信号の処理
		pgProxy = new PGNetPGProxy(this, this.model.getSignalMultiplier());
		// Every agent is registered with the same Observable so a single stopAgents call in quit
		// reaches all of them.
		observable.addObserver(pgProxy);

		// Twitterログイン補助
		twitterLoginHelper = new PGNetPGTwitterLoginHelper();
		observable.addObserver(twitterLoginHelper);

		// 入力ライングラフ
		audioData = new PGNetAudioGraphData(this, this.model.getSignalMultiplier());
		observable.addObserver(audioData);

		// Geiger Counter
		geigerCounter = new PGNetGCounter(this, model.getCpmDoseCoefficient());
		observable.addObserver(geigerCounter);

		// Patterns come from the resource bundle; they are used by setDoseRate to format rate,
		// standard error and CPM.
		this.doseRateFormat = new DecimalFormat(getText("PGNetController.NumberFormat.DoseRate"));
		this.stdErrFormat = new DecimalFormat(getText("PGNetController.NumberFormat.StdErr"));
		this.cpmFormat = new DecimalFormat(getText("PGNetController.NumberFormat.CPM"));

		// tweetを送信するエージェントの構築
		tweetBot = new PGNetTweetBot(this, this.stealth);
		// Posting starts enabled; toggleSharingSettingsLock disables it while sharing settings are
		// being edited.
		tweetBot.setEnabled(true);
		observable.addObserver(tweetBot);

		// tweetを監視するエージェント
		watchBot = new PGNetWatchBot(this, this.model.getLatestMessageId(),
				getHashTagName());
		observable.addObserver(watchBot);

		// Case-insensitive check of os.name; only used to decide whether checkSubsystems forces a
		// redraw.
		runningUnderWindows = System.getProperty("os.name").toLowerCase().indexOf("windows") != -1;
	}

	/** サブシステムの状態を確認し、表示を更新する */
	public synchronized void checkSubsystems() {
		// Synchronized because both startup threads and UI actions call it. The started flag
		// ensures the tweet and watch bots are started once, and only after the database is
		// running, since a thread cannot be started twice.
		if (dbRunning && !tweetAndWatchBotStarted) {
			tweetBot.start();
			watchBot.start();
			tweetAndWatchBotStarted = true;
		}

		if (webService != null) {
			// Refreshes the flag from the service itself, since the web service may have stopped
			// or started since the last check.
			webRunning = webService.isHttpRunning();
		}

		// メインURLをデフォルトブラウザで開く
		if (webRunning && !browserAutoOpened && dbRunning) {
			// Opens the browser only once per run, and only when web and database are both up,
			// because the page needs both.
			OpenUrlHelper.openUrl(mainUrl);
			browserAutoOpened = true;
		}

		dispMainUrl();

		// screen nameの状態を更新
		updateScreenName();

		// 投稿可否のアイコン表示
		tweetable = tweetAndWatchBotStarted && tweetBot.isTweetable();
		// Tweet icon: STEALTH or READY only when posting is possible, the DB runs and measurement
		// is active; otherwise INACT. Example: logged in and DB up but not measuring gives INACT.
		view.setTweetIcon(tweetable && dbRunning && measuring ? stealth ? IconClass.STEALTH : IconClass.READY : IconClass.INACT);

		// 監視可否のアイコン表示
		watchable = tweetAndWatchBotStarted && watchBot.isWatchable();
		// The watch icon does not depend on measuring, only on the watcher and the DB.
		view.setWatchIcon(watchable && dbRunning ? IconClass.READY : IconClass.INACT);

		// サーバー設定アイコンの更新
		view.serverSettingsIcon(webRunning && dbRunning && !quitInProgress);

		// Only under Windows is a full redraw requested after the icon updates.
		if(runningUnderWindows) {
			// Windowsでは画面を再描画する
			view.redrawScreen();
		}
	}

	/** Windowsの場合は真 */
	private final boolean runningUnderWindows;

	/**
	 * Constructing the controller sets the singleton; execute then starts everything.
	 */
	public static void main(String[] args) {
		new PGNetController().execute();
	}

	/**
	 * 実行本体
	 */
	private void execute() {
		// データ移行
		migrationMan.initialize(this, model.getPrevEngineVersion(),
				REQUIRED_SYSTEM_VERSION_NUM);
		// Migration runs before any service or agent starts, so they see the migrated environment.
		migrationMan.migrateEnvironment();

		// ツイートキューエージェント、ツイート監視エージェントの立ち上げは
		// DB初期化完了後に必ず checkSubsystems()を通って行う.

		PGLog.info("========== radidas " + RADIDAS_ENGINE_VERSION + " starts ==========");
		// Starts the Twitter connection before login is attempted at the end of execute.
		bot.start();

		// 音声入力のコンボボックスを設定する
		String portName = model.getAudioPort();
		// The manager may settle on a different port than the saved one; the actual name is read
		// back and saved if it differs, and the combo box is filled with it.
		audioMan.initialize(this, portName); // サービスの利用を先行して開始
		audioPortName = audioMan.getPortName(); // 実際の名前を取得
		if (!audioPortName.equals(portName)) { // 名前が違う場合は更新する
			model.setAudioPort(audioPortName);
		}
		view.setComboAudioPortItems(audioMan.getPortNameList(), audioPortName);

		// HTTPポート
		setHttpPort(model.getHttpPort());

		// 自動起動状態にセットする
		final boolean autoStart = model.isAutoStart();
		// The view only mirrors the saved flag here; setAutoStart writes it back when the user
		// changes it.
		view.setAutoStart(autoStart);

		// 自動起動状態の場合、計測開始状態とする
		if (autoStart) {
			// At this point the DB is not running, so startMeasure only records the request and
			// shows the wait text; measuringReady starts the measurement once the DB thread
			// succeeds.
			startMeasure();
		}

		// 計測エージェントの起動
		pgProxy.start();
		// Agents start after the measurement request is recorded and before the window is shown.
		twitterLoginHelper.start();
		audioData.start();

		// ge計測エージェントの起動
		geigerCounter.start();

		// 画面を表示する
		view.show();

		// 非同期で,http/dbサービスを立ち上げる
		Thread tWeb = new Thread(new Runnable() {
			public void run() {
				// Runs on its own thread so a slow or failing port bind does not block startup;
				// the result drives both the status light and the HTTP message.
				webRunning = webService.start(httpPortNumber);
				view.setHttpStatus(webRunning);
				setHttpRunningMessage();

				checkSubsystems();
			}
		});

		Thread tDb = new Thread(new Runnable() {
			public void run() {
				// The migration manager is passed so the DB service can do its migration work on
				// start.
				dbRunning = dbService.start(migrationMan);
				if(dbRunning) {
					// 計測準備完了を通知する
					measuringReady();
				} else {
					// On failure the DB_INACTIVE message (level 999) is shown and measurement
					// never becomes ready.
					setMessage("msg.databaseInactive", MsgLvl.DB_INACTIVE, Message.SeverityCode.ERR);
				}

				// 状況コード一覧を取り込む
				if (dbRunning) {
					// The condition table can only be read once the DB runs; re-applying the
					// current condition then resolves its name for display.
					updateConditionMap();
					// 状況コード取得済みなので選択表示に反映させる
					setCondition(condition);
				}
				// Both startup threads end in checkSubsystems so whichever finishes last can start
				// the bots and open the browser.
				view.setDBStatus(dbRunning);
				checkSubsystems();
			}
		});
		// The two threads run concurrently; neither is joined, so execute returns while they are
		// still running.
		tWeb.start();
		tDb.start();

		// 現在のキーで認証を試みる
		bot.login(model.getAccessKey(), model.getAccessSecret());
	}

	/**
	 * クライアントアプリ認証キー自体の削除.
	 */
	protected void clearAccessKeyAndSecret() {
		// Delegates to the model, which holds the stored key and secret.
		model.clearAccessKeyAndSecret();
	}

	/**
	 * HTTPステータスを元に、メッセージを設定する.
	 */
	private void setHttpRunningMessage() {
		// On success clears the HTTP message; on failure a port-bind failure is shown as a warning
		// and any other failure as an error, both at level 500.
		if (webRunning) {
			clearMessage(MsgLvl.HTTP_STATUS);
		} else {
			if (webService.isBindException()) {
				setMessage("msg.httpBindException", MsgLvl.HTTP_STATUS, Message.SeverityCode.WARN);
			} else {
				setMessage("msg.httpCannotStart", MsgLvl.HTTP_STATUS, Message.SeverityCode.ERR);
			}
		}
	}

	/*
	 * エージェントからの情報取得
	 */

	/**
	 * Twitterのエラーを通知する(bot)
	 */
	public void notifyTwitterError() {
		// Forwards an agent's error report to the Twitter connection.
		bot.twitterErrorReported();
	}

	/**
	 * Twitter接続状態
	 */
	protected void twitterStateChanged(TwitterState state, PGNetTwitter bot, boolean unLocked) {
		// Called when the Twitter connection changes state; both bots are handed the current
		// connection so later posts and searches use it, then icons are refreshed.
		view.setBotStatus(state, unLocked);
		view.lockTwitterAuthSettings(twitterAuthSettingsLock);

		// 現在の接続を登録しなおす
		tweetBot.setTwitter(bot);
		watchBot.setTwitter(bot);

		checkSubsystems();
	}

	/**
	 * 終了処理. <br>
	 */
	public void quit() {
		// The flag makes repeated calls return at once, which also keeps setServerStatusCode from
		// seeing TERMINATED twice and throwing.
		if (quitInProgress) {
			return ;
		}
		quitInProgress = true;
		// Locks the whole view before anything is stopped so no further settings can be changed
		// during shutdown.
		view.lockAll(); // 一度ロックをかける

		// つぶやく
		tweetAuxualyMessage("サーバーを停止します。おやすみなさいzzz", true);

		// サーバー終了ステータスに変更
		setServerStatusCode(ServerStatusCode.TERMINATED);

		// つぶやきを送信完了するのを少し待つ
		try {
			// The farewell message was queued with priority just above; this short pause gives it
			// a chance to be sent before the agents are told to stop.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// ignore
		}

		// (通常の)終了イベントを投げる
		observable.stopAgents();

		// Waits for each agent with its own timeout, up to 12 seconds in total (1+2+2+3+2+2); an
		// interrupt here skips the remaining joins.
		try {
			// 通常終了待ち
			twitterLoginHelper.join(1000);
			if(tweetBot != null) {
				tweetBot.join(2000);
			}
			pgProxy.join(2000);
			if (watchBot != null) {
				watchBot.join(3000);
			}
			audioData.join(2000);
			geigerCounter.join(2000);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		// エージェントの停止を確認
		if (tweetBot != null && tweetBot.isAlive()) {
			// Agents still alive after their timeout are interrupted; only the tweet sender,
			// watcher and count engine are checked this way.
			tweetBot.interrupt();
			PGLog.info("========== tweet sender force ends ==========");
		} else {
			PGLog.debug("========== tweet sender normal ends ==========");
		}

		if (watchBot != null && watchBot.isAlive()) {
			watchBot.interrupt();
			PGLog.info("========== tweet watcher force ends ==========");
		} else {
			PGLog.debug("========== tweet watcher normal ends ==========");
		}

		// PGProxy終了チェック
		if (pgProxy.isAlive()) {
			pgProxy.interrupt();
			PGLog.info("========== count engine force ends ==========");
		} else {
			PGLog.debug("========== count engine normal ends ==========");
		}

		// The Twitter connection is quiesced only after the agents that use it have stopped.
		bot.quiesce();

		PGLog.info("========== twitter engine quiiesced ==========");

		// 少し待つ
		try {
			Thread.sleep(200);
		} catch(InterruptedException e) {
			// ignore
		}

		// 非同期で同時並行にhttp/db-shutdownする
		Thread tWeb = new Thread(new Runnable(){
			// Web and DB are stopped on two threads in parallel and both are joined, so the frame
			// is disposed only after both have finished.
			public void run() {
				webService.stop();
				webRunning = false;
				view.setHttpStatus(webRunning);
			}
		});

		Thread tDb = new Thread(new Runnable(){
			public void run() {
				dbService.stop();
				dbRunning = false;
				view.setDBStatus(dbRunning);
			}
		});

		tWeb.start();
		tDb.start();

		try {
			tWeb.join();
			tDb.join();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}

		PGLog.debug("========== http and db end ==========");

		view.disposeFrame();

		PGLog.info("========== radidas " + RADIDAS_ENGINE_VERSION + " ends ==========");

		// Ends the JVM, so nothing after quit runs.
		System.exit(0);
	}

	/**
	 * 設定をロックする
	 */
	protected void toggleDeviceSettingsLock(Component parent) {
		// Flips the lock; unlocking is allowed even while measuring, and the view is told the new
		// state either way.
		if (deviceSettingsLock) {
			// 計測中でもロック解除できる
			deviceSettingsLock = false;

			view.lockConfigSettings(deviceSettingsLock);
		} else {
			deviceSettingsLock = true;

			view.lockConfigSettings(deviceSettingsLock);
		}
	}

	/**
	 * 共有設定のロック解除及びサーバー停止、
	 * または共有設定の適用及びサーバーの再起動を行う
	 */
	protected void toggleSharingSettingsLock(Component parent) {
		// Unlock path: after confirmation the web service is stopped, posting is disabled and a
		// warning is shown at level 800 until the settings are applied. Declining the dialog
		// leaves everything unchanged.
		if (sharingSettingsLock) {
			// confirm
			int ret = showConfirmDialog(parent, "confirmUnlockSharingSetupTitle",
					new String[] {
						"confirmUnlockSharingSetupMsg1",
						"confirmUnlockSharingSetupMsg2",
						"confirmUnlockSharingSetupMsg3"},
					JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ret != JOptionPane.YES_OPTION) {
				return ;
			}

			// Web stop
			webService.stop();
			// The flag is set by hand here because the service was stopped outside
			// checkSubsystems.
			webRunning = false;
			view.setHttpStatus(webRunning);

			// tweet stop
			tweetBot.setEnabled(false);

			// message add
			setMessage("msg.sharingEditing", MsgLvl.SHARING_SETTINGS_EDITTING, Message.SeverityCode.WARN);

			// 許可
			view.lockSharingSettings(false);
			sharingSettingsLock = false;
		} else {
			// Apply
			setHttpPort(view.getHttpPortNumber());
			// Apply path: the port typed into the view is stored, rebuilds the URL, and is saved
			// before the web service is restarted on it.
			model.setHttpPort(httpPortNumber);

			// Web start
			webRunning = webService.start(httpPortNumber);
			// A failed restart is reported by setHttpRunningMessage, but the settings are still
			// locked and posting re-enabled.
			view.setHttpStatus(webRunning);
			setHttpRunningMessage();

			// tweet start
			tweetBot.setEnabled(true);

			// lock
			view.lockSharingSettings(true);
			// Either path ends in checkSubsystems so icons and URL reflect the new service state.
			sharingSettingsLock = true;

			// meassage clear
			clearMessage(MsgLvl.SHARING_SETTINGS_EDITTING);
		}
		// 状態を確認する
		checkSubsystems();
	}

	/**
	 * Twitter認証設定のロック解除
	 */
	protected void toggleTwitterAuthSettingsLock(Component parent) {
		// Flips the Twitter auth settings lock; twitterStateChanged re-applies the current lock to
		// the view.
		if (twitterAuthSettingsLock) {
			view.lockTwitterAuthSettings(false);
			twitterAuthSettingsLock = false;
		} else {
			view.lockTwitterAuthSettings(true);
			twitterAuthSettingsLock = true;
		}
	}

	/**
	 * 状況コードと名前のマップを取得する.
	 */
	private void updateConditionMap() {

		// Returns without change when the DB service gives no connection. Otherwise it reads the
		// table through the JNDI data source and merges the rows into the static map, so existing
		// entries stay unless overwritten; a lookup failure leaves the map as it was.
		Connection localCon = dbService.getConnection();
		if (localCon == null) {
			return ;
		}

		PreparedStatement st = null;
		ResultSet rs = null;
		Map<Integer, String> tempMap = new HashMap<Integer, String>();
		try {
			InitialContext cxt = new InitialContext();
			DataSource ds = (DataSource) cxt.lookup("jdbc/radidas");
			// 以降はJNDIから取得した接続を用いる
			localCon = ds.getConnection();
			// Auto-commit is off and the finally block rolls back, so this read-only query commits
			// nothing.
			localCon.setAutoCommit(false);
			st = localCon.prepareStatement("SELECT env_code, description FROM ENV_CODE order by env_code");
			rs = st.executeQuery();

			while (rs.next()) {
				// Column 1 is the integer code, column 2 its description; a duplicate code keeps
				// the last row read.
				tempMap.put(rs.getInt(1), rs.getString(2));
			}
		} catch (NamingException ex) {
			// dbなし
		} catch (SQLException ex) {
			ex.printStackTrace();
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (localCon != null) {
				try {
						// Rollback runs before close, and the nested finally closes the connection
						// even when the rollback fails.
						localCon.rollback();
				} catch (SQLException e) {
					e.printStackTrace();
				} finally {
					try {
						localCon.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// The new rows are merged only after the connection is released, so a query failure adds
		// whatever rows were read before it.
		conditionMap.putAll(tempMap);
	}

	/**
	 * ユーザー認証を実行する<br>
	 * @param frame 親フレーム
	 */
	protected void execAuthorize(JFrame frame) {

		// A non-null dialog means an authorization dialog is already open, so a second request is
		// ignored.
		if (twitterAuthDlog != null) {
			// 処理中
			return;
		}

		// アプリケーションの認証を行い、ログイン先のWebページのURLを
		// 作成する.
		this.authMan = bot.new AuthManager(httpPortNumber);
		// Null means no authorization URL could be obtained; an error dialog is shown and no auth
		// dialog is opened.
		String url = authMan.getAuthorizationUrl();
		if (url == null) {
			showErrorDialog(frame, "autherr_001_title", new String[] {
					"autherr_001_msg",
			});
			return;
		}

		// 認証ダイアログ表示(モーダル)
		twitterAuthDlog = new PGNetAuthDlog(this, frame, url, model.isKeepAccessToken());
		twitterAuthDlog.setModal(true);
		// The dialog is modal, so this call blocks until it is closed; the OAuth callback is
		// meanwhile handled on the login helper thread by processOauthToken, which needs authMan
		// and the dialog to be non-null.
		twitterAuthDlog.setVisible(true);
		// ダイアログが閉じたらクリアしておく.
		this.authMan = null;
		twitterAuthDlog = null;
	}

	/**
	 * 認証をはずす.<br>
	 * bot.logout()に処理を委譲する.
	 */
	protected void execDeauthorize(Component parent) {
		// Only an explicit Yes leads to logout; closing the dialog counts as No.
		int ret = showConfirmDialog(parent, "deauthdlg_title", new Object[] {
				getStyledText("deauthdlg_txt1", Font.PLAIN, 18),
				getStyledText("deauthdlg_txt2", Font.BOLD, 14),
				getStyledText("deauthdlg_txt3"),
		}, JOptionPane.YES_NO_OPTION,
		JOptionPane.WARNING_MESSAGE);
		if (ret != JOptionPane.YES_OPTION) {
			return;
		}
		// ログアウト作業に入る.
		bot.logout();
	}

	/**
	 * 指定した書式で文字列をレンダリングする.
	 */
	private Component getStyledText(String key) {
		// Defaults to 14 point; the overload chain fills in plain style and the monitor font.
		return getStyledText(key, 14);
	}

	/**
	 * 指定した書式で文字列をレンダリングする.
	 */
	private Component getStyledText(String key, int fontSize) {
		return getStyledText(key, Font.PLAIN, fontSize);
	}

	/**
	 * 指定した書式で文字列をレンダリングする.
	 */
	private Component getStyledText(String key, int fontStyle, int fontSize) {
		return getStyledText(key, PGNetMonitor.FONT_NAME, fontStyle, fontSize);
	}

	/**
	 * 指定した書式で文字列をレンダリングする.
	 */
	private Component getStyledText(String key, String fontName, int fontStyle, int fontSize) {
		// The key is resolved through getText, so a missing bundle shows the key itself.
		JLabel l = new JLabel(getText(key));
		l.setFont(new Font(fontName, fontStyle, fontSize));
		return l;
	}

	/**
	 * Get text in resource bundle.
	 *
	 * @param key key to get text
	 * @return text for key
	 */
	protected String getText(String key) {
		// With no bundle loaded, the key is returned as the display text.
		if (resourceBundle == null) {
			return key;
		}
		String text = resourceBundle.getString(key);
		if (text == null) {
			return key;
		}
		return text;
	}

	/**
	 * Builds the message array for JOptionPane: Components pass through as they are, anything else
	 * is treated as a resource key and rendered as a 14-point plain label. The result has the same
	 * length and order as the input.
	 */
	private Object[] packMessages(Object[] messages) {
		Object[] components = new Object[messages.length];
		for (int i=0, l=messages.length; i<l; i++) {
			Object message = messages[i];
			if (message instanceof Component) {
				components[i] = message;
			} else {
				components[i] = getStyledText(message.toString());
			}
		}
		return components;
	}

	private void showInformationDialog(Component parent, String title, Object[] messages) {
		// The title is also a resource key resolved through getText.
		JOptionPane.showMessageDialog(parent, packMessages(messages), getText(title), JOptionPane.INFORMATION_MESSAGE);
	}

	private void showErrorDialog(Component parent, String title, Object[] messages) {
		JOptionPane.showMessageDialog(parent, packMessages(messages), getText(title), JOptionPane.ERROR_MESSAGE);
	}

	private int showConfirmDialog(Component parent, String title, Object[] messages, int optionType, int messageType) {
		return JOptionPane.showConfirmDialog(parent, packMessages(messages), getText(title), optionType, messageType);
	}

	/**
	 * 認証処理の受け口となるメソッド
	 */
	public void oauthTokenRecieved(String token, String verifier) {
		// 他のスレッドに切り替えて処理させる.
		twitterLoginHelper.doExecute(this, token, verifier);
	}

	/**
	 * oauth リクエストからコールバック経由で得られたトークンと確認コードから、<br>
	 * ログイン処理を開始する.<br>
	 * @param token リクエストトークン
	 * @param verifier 確認コード
	 */
	public void processOauthToken(String token, String verifier) {
		// Runs on the login helper thread; a callback arriving when no auth dialog is open is
		// ignored.
		if (twitterAuthDlog == null) {
			return;
		}
		// ダイアログをロックする
		twitterAuthDlog.lockScreen();

		// 認証情報を取得してみる
		// 失敗した場合、再度ログインしなおすかどうか確認する.
		AccessToken accessToken = null;
		// authMan is null once execAuthorize has returned, in which case no token is fetched and
		// the failure path runs.
		if (authMan != null) {
			accessToken = authMan.getAccessToken(verifier);
		}
		if (accessToken == null) {
			int ret = showConfirmDialog(twitterAuthDlog, "authfailed_title", new Object[] {
					getStyledText("authfailed_msg1", Font.PLAIN, 18),
					getStyledText("authfailed_msg2", Font.PLAIN, 14),
					getStyledText("authfailed_msg3", Font.PLAIN, 9),
					getStyledText("authfailed_msg4", Font.BOLD, 14),
					getStyledText("authfailed_msg5", Font.PLAIN, 11),
			}, JOptionPane.YES_NO_OPTION,
			JOptionPane.ERROR_MESSAGE);
			// Yes starts over with a fresh AuthManager and a new authorization URL in the same
			// dialog; No hides the dialog, which ends the modal wait in execAuthorize.
			if (ret == JOptionPane.YES_OPTION) {
				// 新しくリクエストトークンを発行してリトライ
				authMan = bot.new AuthManager(httpPortNumber);
				twitterAuthDlog.retry(authMan.getAuthorizationUrl());
			} else {
				// 終了(ダイアログについてはキャンセル扱い.)
				twitterAuthDlog.setVisible(false);
			}
			return;
		}

		// 認証情報からトークンをとり、ログイン処理を開始する.
		this.linkToTwitter(accessToken, false);
	}

	/**
	 * 取得したアクセストークンでTwitterにログインする.<br>
	 */
	public void linkToTwitter() {
		// Retries the login with the token kept by the first, declined confirmation; requires
		// authMan to still be set, that is, the auth dialog to be open.
		this.linkToTwitter(this.authMan.getTemporaryAccessToken(), true);
	}

	/**
	 * 既に取得済みのアクセストークンを用いてTwitterにログインする.<br>
	 * @param accessToken アクセストークン
	 */
	private void linkToTwitter(AccessToken accessToken, boolean retry) {
		// Two confirmation texts are shown depending on whether the user asked to save the token.
		// If the user declines on the first pass, the token is kept in authMan and the dialog only
		// partly unlocked, so linkToTwitter() can try again; a declined retry just returns.
		boolean saveSetting = twitterAuthDlog.isSave();
		if (saveSetting) {
			int ret = showConfirmDialog(twitterAuthDlog, "authconf_title", new Object[] {
					getStyledText("authconf_save1", Font.PLAIN, 18),
					getStyledText("authconf_save2", Font.BOLD, 14),
					getStyledText("authconf_save3"),
			}, JOptionPane.YES_NO_OPTION,
			JOptionPane.INFORMATION_MESSAGE);

			if (ret != JOptionPane.YES_OPTION) {
				if (!retry) {
					this.authMan.setTemporaryAccessToken(accessToken);
					// リトライ用にキャンセルにはせずに、ダイアログの解除のみ行う.
					twitterAuthDlog.partialUnlockScreen();
				}
				return;
			}
		} else {
			int ret = showConfirmDialog(twitterAuthDlog, "authconf_title", new Object[] {
					getStyledText("authconf_nosave1", Font.PLAIN, 18),
					getStyledText("authconf_nosave2", Font.BOLD, 14),
					getStyledText("authconf_nosave3"),
			}, JOptionPane.YES_NO_OPTION,
			JOptionPane.INFORMATION_MESSAGE);

			if (ret != JOptionPane.YES_OPTION) {
				if (!retry) {
					this.authMan.setTemporaryAccessToken(accessToken);
					// リトライ用にキャンセルにはせずに、ダイアログの解除のみ行う.
					twitterAuthDlog.partialUnlockScreen();
				}
				return;
			}
		}

		// ログイン完了の前にアクセスキーを暗号化する
		String encodedToken =  bot.encrypt(accessToken.getToken());
		// Both token parts are encrypted by the connection before being stored or handed to login.
		String encodedTokenSecret =  bot.encrypt(accessToken.getTokenSecret());

		// 設定に書き込み
		if (saveSetting) {
			// Only the encrypted forms are written to the settings, and only when saving was
			// chosen.
			model.setAccessToken(encodedToken, encodedTokenSecret);
		}

		// Twitterに接続
		bot.login(accessToken, encodedToken, encodedTokenSecret);

		// ダイアログを完了状態にして閉じる
		twitterAuthDlog.setComplete();
		// Hiding the modal dialog lets execAuthorize continue and clear authMan and the dialog
		// reference.
		twitterAuthDlog.setVisible(false);
	}

	/**
	 * ログイン完了メッセージを表示する.
	 */
	protected void showAuthLinkOkDialog() {
		// Uses the auth dialog as parent, so it is centered over it while that dialog is still
		// open.
		showInformationDialog(twitterAuthDlog, "authok_title", new String[] {
				"authok_msg1",
				"authok_msg2",
		});
	}

	/**
	 * WebServerのポート番号を設定して稼働中のURLを構築もする
	 * @param portNumber ポート番号
	 */
	private void setHttpPort(int portNumber) {
		view.setHttpPort(portNumber);

		httpPortNumber = portNumber;

		this.mainUrl = PROTOCOL_NAME + HOST_NAME + ':' + portNumber + "/index.htm";
		this.dispUrlStr = "<html><body><font color='blue'><u>" + mainUrl + "</u></font></body></html>";
		dispMainUrl();
	}

	private void dispMainUrl() {
		// While the web service is down the link is replaced by italic text from the bundle.
		if (webRunning) {
			// リンク表示する
			view.setMainUrl(dispUrlStr);
		} else {
			// エラーメッセージを表示する
			String altUrlStr = getText("msg_altUrlStr_nohttp");
			if (altUrlStr == null) {
				altUrlStr = "http server unavailable";
			}
			view.setMainUrl("<html><i>" + altUrlStr + "</i></html>");
		}
	}

	/**
	 * メインURLを開く
	 */
	public void openMainUrl(Component parent) {
		openUrl(parent, mainUrl);
	}

	/**
	 * URLを開く.
	 */
	protected void openUrl(Component parent, String url) {
		// Does nothing while the web service is down. If the browser cannot be opened, the user
		// may choose Yes to have the URL copied to the system clipboard instead.
		if (!webRunning) {
			return;
		}
		if (OpenUrlHelper.openUrl(url)) {
			return;
		}
		int ret = showConfirmDialog(parent, "browser_linkFail_title", new String[] {
				"browser_linkFail_msg1",
				"browser_linkFail_msg2a",
				"browser_linkFail_msg3a",
		}, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);
		if (ret != JOptionPane.YES_OPTION) {
			return ;
		}
		// クリップボードにコピーする.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(url), null);
	}

	/**
	 * アクセストークンキーを覚えるかどうかの設定を決定する.<br>
	 * @param keep trueの場合、アクセストークンを保存する
	 */
	public void setKeepAccessToken(boolean keep) {
		model.setKeepAccessToken(keep);
	}

	/**
	 * 位置情報
	 */
	public static class LocationInfo {
		/**
		 * Immutable snapshot of the mesh position; zoom is MESH_ZOOM_LEVEL when built by
		 * getLocation.
		 */
		private final int zoom;
		private final long x;
		private final long y;
		private final String location;

		public LocationInfo(String location, long x, long y, int zoom) {
			this.location = location;
			this.x = x;
			this.y = y;
			this.zoom = zoom;
		}

		public String getLocation() {
			return location;
		}

		public int getZoom() {
			return zoom;
		}

		public long getX() {
			return x;
		}

		public long getY() {
			return y;
		}

		@Override
		public String toString() {
			// Example: location "A", x=10, y=20, zoom 6 gives "A (x=10, y=20, z=6)".
			StringBuilder s = new StringBuilder(location);
			s.append(" (x=").append(x).append(
			", y=").append(y).append(", z=").append(zoom).append(')');
			return s.toString();
		}
	}

	/**
	 * A stored zoom other than MESH_ZOOM_LEVEL (6) is treated as invalid: the model's location is
	 * cleared and null returned. Either coordinate equal to Long.MIN_VALUE, the unset marker, also
	 * yields null.
	 */
	public LocationInfo getLocation() {
		int z = model.getLocationZoom();
		if (z != MESH_ZOOM_LEVEL) {
			model.clearLocation();
			return null;
		}
		long x = model.getLocationX();
		if (x == Long.MIN_VALUE) {
			return null;
		}
		long y = model.getLocationY();
		if (y == Long.MIN_VALUE) {
			return null;
		}
		return new LocationInfo(model.getLocation(), x, y, z);
	}

	/** 位置情報のZoomLevel */
	public int getLocationZ() {
		// Constant zoom level used for every location stored by setLocation.
		return MESH_ZOOM_LEVEL;
	}

	/**
	 * 観測位置を設定する.<br>
	 * @param x x-mesh
	 * @param y y-mesh
	 * @param location 地名
	 */
	public void setLocation(long x, long y, String location) {
		// Always stored at MESH_ZOOM_LEVEL so getLocation accepts it; the status line is refreshed
		// afterwards.
		model.setLocation(location, x, y, MESH_ZOOM_LEVEL);
		updateScreenName();
	}

	/**
	 * 位置情報を破棄する.<br>
	 */
	public void clearLocation() {
		// Refreshes the status line so it shows the no-location text.
		model.clearLocation();
		updateScreenName();
	}

	/**
	 * 認証済みTwitterスクリーン名の取得.<br>
	 */
	public String getScreenName() {
		// Null when there is no connection object; otherwise whatever the connection reports,
		// which may also be null.
		if (this.bot == null) {
			return null;
		}
		return bot.getScreenName();
	}

	/**
	 * ログイン情報からのスクリーン名の取得.<br>
	 * @return ログインしたアカウントのユーザー名
	 */
	public String getLoginScreenName() {
		// Used by getData, so records are only tagged with a name taken from the login
		// information.
		if (this.bot == null) {
			return null;
		}
		return bot.getLoginScreenName();
	}

	/**
	 * ステータス表示のユーザー部分を更新する.<br>
	 * ログイン状態、位置情報、測定状況を表示する.
	 */
	private void updateScreenName() {
		// Builds "name - location/condition". Example: not logged in, location "A", condition name
		// null gives the not-logged-on text, " - A" and no slash part. Returns without updating
		// the view while bot is unset, as during construction.
		StringBuilder buff = new StringBuilder();
		if (this.bot == null) {
			return;
		}
		String scrName = bot.getScreenName();
		if (scrName == null) {
			buff.append(getText("screenname_notlogon"));
		} else {
			buff.append(scrName);
		}
		// A null location is replaced by the no-location text from the bundle.
		String location = model.getLocation(); // まず場所の設定
		buff.append(" - ");
		if (location == null) {
			buff.append(getText("screenname_nolocation"));
		} else {
			buff.append(location);
		}
		if (conditionName != null) { // 次に状況
			buff.append('/');
			buff.append(conditionName);
		}
		view.setScreenName(buff.toString());
	}

	/*
	 * 設定関連
	 */

	/**
	 * 音声入力を変更する.
	 */
	public void changeInput(String portName) {

		// 一度close
		pgProxy.close();

		// The old line is closed before the new one is looked up, so a failed open leaves no input
		// line active.
		TargetDataLine line = audioMan.getLine(portName);
		AudioFormat fmt = audioMan.getAudioFormat(portName);
		boolean opened = pgProxy.open(line, fmt);

		view.setInputLineStatus(opened);
		// Only a successful open saves the port; failure shows an error at level 990 and keeps the
		// saved port.
		if (opened) {
			// 正常にオープンした
			clearMessage(MsgLvl.AUDIO_LINE_FAILURE);
			model.setAudioPort(portName);
		} else {
			// 入力ラインの変更に失敗した
			setMessage("msg.audioPortFailure", MsgLvl.AUDIO_LINE_FAILURE, Message.SeverityCode.ERR);
		}
	}

	/**
	 * 自動起動設定を保存する.
	 */
	public void setAutoStart(boolean flg) {
		// Saved for the next start, where execute reads it.
		model.setAutoStart(flg);
	}

	/*
	 * メッセージパネル表示関連
	 */

	/**
	 * 移行メッセージを表示する.
	 */
	public void setMigrationMessage(String message) {
		// Unlike setMessage, the text is shown as given, not looked up in the bundle; null or
		// empty clears the level 890 entry.
		if (message == null || message.length() == 0) {
			clearMessage(MsgLvl.MIGRATION_MESSAGE);
		} else {
			Message m = new Message(message, Message.SeverityCode.INFO);
			msgMap.put(MsgLvl.MIGRATION_MESSAGE, m);
			updateMessage();
		}
	}

	/**
	 * メッセージを設定する.
	 */
	public void setMessage(String messageKey, int lvl, Message.SeverityCode severity) {
		// Null or empty key clears the level instead of adding an entry; a level that is already
		// set is replaced.
		if (messageKey == null || messageKey.length() == 0) {
			clearMessage(lvl);
		} else {
			Message m = new Message(getText(messageKey), severity);
			msgMap.put(lvl, m);
			updateMessage();
		}
	}

	/**
	 * メッセージを表示する.
	 * @param messageKey 表示メッセージのキー
	 * @param lvl メッセージレベル
	 * @param severity 深刻度
	 * @param args メッセージ引数
	 */
	private void setMessage(String messageKey, int lvl, Message.SeverityCode severity, Object[] args) {
		// With arguments the bundle text is a MessageFormat pattern. Example: gcWait.Wait receives
		// {"75", "20"} as its {0} and {1}; with no arguments this falls back to the plain
		// overload.
		if (messageKey == null || messageKey.length() == 0) {
			clearMessage(lvl);
		} else if (args == null || args.length == 0) {
			setMessage(messageKey, lvl, severity);
		} else {
			String fmt = getText(messageKey);
			Message m = new Message(MessageFormat.format(fmt, args), severity);
			msgMap.put(lvl, m);
			updateMessage();
		}
	}

	/**
	 * 指定したキーのメッセージを解除する.
	 * @param lvl メッセージレベル
	 */
	private void clearMessage(int lvl) {
		// Removing an absent level is harmless; the display is refreshed either way.
		msgMap.remove(lvl);
		updateMessage();
	}

	/** 再描画する */
	private void updateMessage() {
		// Locks the synchronized map so the empty check and lastKey cannot be split by another
		// thread's removal; an empty map clears the message panel.
		synchronized (msgMap) {
			if (msgMap.isEmpty()) {
				view.setMessage(null);
			} else {
				view.setMessage(msgMap.get(msgMap.lastKey()));
			}
		}
	}

	/**
	 * 入力ライングラフのための入力値を受け取る.
	 */
	public void setAudioData(long millis, double median, double rms, double maxAmp) {
		// Forwards the sample to the graph agent, which owns the data.
		audioData.setData(millis, median, rms, maxAmp);
	}

	/**
	 * 入力ライングラフを更新する
	 * @param audioData グラフデータ
	 * @param median 中央値
	 * @param rms 実効値
	 * @param snThreshold 信号のしきい値(中央値に対する倍率)
	 */
	public void updateAudioGraph(PGNetPeakData audioData, double median, double rms, double snThreshold) {
		// Passes the agent's prepared graph data straight to the view.
		view.updateAudioGraph(audioData, median, rms, snThreshold);
	}

	/**
	 * ガイガーカウントを通知する.
	 */
	public void notifyGeiger(long peakValue, int medianValue) {
		// Hands the detected pulse to the counter agent.
		geigerCounter.geiger(peakValue, medianValue);
	}

	/**
	 * 計測の準備ができたことを通知する.
	 */
	public synchronized void measuringReady() {
		// Synchronized with startMeasure, so a start request and DB readiness arriving on
		// different threads start measurement exactly once: whichever comes second calls
		// startGeiger. Does nothing while the DB is not running, leaving readiness unset.
		if(!dbRunning) {
			return ;
		}

		// Starts only if a start was requested and measurement is not already running.
		if (!measuring && wantToStart) {
			// 指定された場合は、即計測開始させる
			startGeiger();
		}
		measuringReady = true;
	}

	/**
	 * DBコネクションを取得する.
	 */
	public Connection getConnection() {
		// Null while the DB service is not running, so callers must check for null.
		if (dbService != null && dbRunning) {
			return dbService.getConnection();
		} else {
			return null;
		}
	}

	/**
	 * 計測を開始する.
	 */
	public void startGeiger() {

		// New graph samples are marked active from now on; the dose display is reset and the count
		// is shown.
		this.audioData.setDefaultAttribute(PGNetPeakData.DataAttribute.ACTIVE);
		this.geigerCounter.startGeiger();
		this.view.setMeasuring(true);
		this.view.setMeasureIcon(IconClass.WARN);
		this.view.setDoseRate(null, null, null, true);
		this.view.setCountVisible(true);
		this.measuring = true;

		// Shows the waiting message at the lowest level (100); setDoseRate later replaces it with
		// progress or running text.
		setMessage("gcWait.WaitCount", MsgLvl.GEIGER_WAIT_COUNT, Message.SeverityCode.WARN);

		// つぶやく
		tweetAuxualyMessage("おはよう！これから計測をはじめます。(バージョン" + RADIDAS_ENGINE_VERSION + ')', true);
		// Refreshed so the tweet icon, which needs measuring to be true, can turn on.
		checkSubsystems();
	}

	/**
	 * 計測を停止する.<br>
	 * @param cancel trueの場合は強制停止であり、アイコン変更とつぶやきを行わない.
	 */
	public void stopGeiger(boolean cancel) {
		// With cancel set, the measure icon is left for the caller to set (ERR after a fault) and
		// no farewell is posted.
		this.audioData.setDefaultAttribute(PGNetPeakData.DataAttribute.INACTIVE);
		this.geigerCounter.stopGeiger();
		this.view.setMeasuring(false);
		if (!cancel) {
			this.view.setMeasureIcon(IconClass.INACT);
		}
		this.view.setCountVisible(false);
		clearMessage(MsgLvl.GEIGER_WAIT_COUNT);
		// Blank strings replace the error and CPM fields while stopped.
		this.view.setDoseRate(getText("PGNetController.notMeasuring"), " ", " ", false);
		this.measuring = false;

		if (!cancel) {
			// つぶやく
			tweetAuxualyMessage("計測終了、おやすみなさいzzz", false);
		}
		checkSubsystems();
	}

	/**
	 * 指定時刻のグラフデータの属性を変更する.
	 */
	public void setPeakAttribute(long millis, PGNetPeakData.DataAttribute attribute) {
		// Re-marks the graph sample stored at that time.
		audioData.setPeakAttribute(millis, attribute);
	}

	/**
	 * 計測グラフ中にこれから格納する計測データすべての属性のデフォルト値を設定する
	 * @param atr デフォルト値
	 */
	public void setDefaultAudioAttribute(PGNetPeakData.DataAttribute atr) {
		// Affects only samples stored after this call.
		this.audioData.setDefaultAttribute(atr);
	}

	/**
	 * 計測に失敗したことを通知する.<br>
	 * 正常にパルスを検出できなかったため、計測を停止する.<br>
	 */
	public void notifyGeigerCountError() {
		// The error goes in at level 9999, so it hides every other message until startMeasure
		// clears it.
		setMessage("PGNetController.Geiger.CountErr.Msg", MsgLvl.GEIGER_ERR, Message.SeverityCode.ERR);
		// Set before stopMeasure so the STOPPING status stopMeasure sets is dropped and TOO_NOISY
		// stays.
		setServerStatusCode(ServerStatusCode.TOO_NOISY);
		// Forced stop: no confirmation dialog, no icon change and no farewell from stopGeiger.
		stopMeasure(null, true);
		// Set after stopping so the error icon is the last one applied.
		view.setMeasureIcon(IconClass.ERR);

		tweetAuxualyMessage("うまくはかれないみたいなので、もうねちゃいます...zzz", true);
	}

	/**
	 * バッテリーが切れかけたことを通知する.<br>
	 * 計測を停止する.<br>
	 */
	public void notifyBatteryLow() {
		// Same sequence as notifyGeigerCountError, with BATTERY_LOW kept over STOPPING.
		setMessage("PGNetController.Geiger.BatteryLow.Msg", MsgLvl.GEIGER_ERR, Message.SeverityCode.ERR);
		setServerStatusCode(ServerStatusCode.BATTERY_LOW);
		stopMeasure(null, true);
		view.setMeasureIcon(IconClass.ERR);

		tweetAuxualyMessage("おなかがすいてうごけません...zzz", true);
	}

	/**
	 * 線量を設定する.
	 */
	public void setDoseRate(BigDecimal rate, BigDecimal stdErr, BigDecimal cpm, int warmUpCount, int sampleNum) {
		// Null values stay null and are passed to the view unformatted.
		String rateStr = null;
		String stdErrStr = null;
		String cpmStr = null;

		if(rate!=null) {
			rateStr = doseRateFormat.format(rate);
		}
		if(stdErr!=null) {
			stdErrStr = stdErrFormat.format(stdErr);
		}
		if(cpm!=null) {
			cpmStr = cpmFormat.format(cpm);
		}
		// While fewer than sampleNum samples are in, a warning shows the samples left and a
		// relative error of 100/sqrt(count) percent. Example: warmUpCount 25, sampleNum 100 gives
		// remain "75" and rPercent 100*25^-0.5 = 20, so "20"; with count 0 the text is "∞".
		if(warmUpCount<sampleNum) {
			String remain = String.valueOf(sampleNum - warmUpCount);
			String rPercent = "∞";
			if(warmUpCount>0) {
				rPercent = String.valueOf((int)(100*Math.pow(warmUpCount, -0.5)));
			}
			setMessage("gcWait.Wait", MsgLvl.GEIGER_WAIT_COUNT, Message.SeverityCode.WARN, new String[] {remain, rPercent});
		} else {
			setMessage("gcWait.Running", MsgLvl.GEIGER_WAIT_COUNT, Message.SeverityCode.INFO);
		}
		this.view.setDoseRate(rateStr, stdErrStr, cpmStr, warmUpCount<sampleNum);
		this.view.setCount(warmUpCount, sampleNum);
		// The status follows the same test; after quit has set TERMINATED, both of these reports
		// are ignored by setServerStatusCode.
		if (warmUpCount<sampleNum) {
			view.setMeasureIcon(IconClass.WARN);
			setServerStatusCode(ServerStatusCode.WARMING_UP);
		} else {
			view.setMeasureIcon(IconClass.READY);
			setServerStatusCode(ServerStatusCode.OPERATING);
		}
	}

	/**
	 * 計測開始ボタンを押下した場合に呼び出される.<br>
	 * 計測準備ができていれば計測を開始し、そうでなければ待機表示にする.
	 */
	public synchronized void startMeasure() {
		// Records the request and clears any earlier fault message (level 9999) before deciding;
		// the start button is disabled and the stop button enabled.
		wantToStart = true;
		clearMessage(MsgLvl.GEIGER_ERR);

		this.view.setStartStopEnabled(false, true);

		// If the DB is not ready yet, only the wait text is shown and measuringReady starts
		// measurement later.
		if (!measuring && measuringReady) {
			startGeiger();
		} else {
			this.view.setDoseRate(getText("PGNetController.startMeasureWait"), " ", " ", false);
		}
	}

	/**
	 * 計測中断ボタンを押下した場合に呼び出される.<br>
	 * 計測中に押下された場合は確認を出す.
	 */
	public void stopMeasure(Component parent, boolean force) {
		// Asks for confirmation only when actually measuring and not forced; a declined dialog
		// leaves everything running.
		if(measuring && !force) {
			int ret = showConfirmDialog(parent, "PGNetController.msg.stop.title", new String[] {
					"PGNetController.msg.stop.line1",
					"PGNetController.msg.stop.line2",
			}, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
			if (ret != JOptionPane.YES_OPTION) {
				return ;
			}
		}
		wantToStart = false;
		this.stopGeiger(force);
		// STOPPING is stored unless a BATTERY_LOW or TOO_NOISY status is present, which
		// setServerStatusCode keeps.
		setServerStatusCode(ServerStatusCode.STOPPING);
		this.view.setStartStopEnabled(true, false);
	}

	/**
	 * DB格納要求を行う.
	 */
	public void insertDoseRate(PGNetData rec) {
		// Hands the record to the DB service to insert.
		dbService.insertMyData(rec);
	}

	/**
	 * データレコードを構築するためのファクトリメソッド.
	 * @param countTime 計測終了時刻
	 * @param rate 平均線量
	 * @param stdErr 標準誤差
	 * @param liveTime 測定時間(分)
	 * @param masked trueの場合、ログイン済みでも無効(INVALID)として扱う
	 * @param emitTimeQuant ツイート時刻の間隔
	 * @return レコード
	 */
	public PGNetData getData(long countTime, BigDecimal rate,
			BigDecimal stdErr, int liveTime, BigDecimal cpm, BigDecimal ra6Rate,
			BigDecimal ra48Rate, BigDecimal baseRate,
			boolean masked, long emitTimeQuant, boolean isRealTime,
			Integer envCode) {

		// Only records whose time is an exact multiple of emitTimeQuant get a screen name and a
		// real mask flag; others stay INTERNAL with no name. Example: quant 1,800,000 ms:
		// countTime 3,600,000 leaves remainder 0 and is tagged; 4,200,000 leaves 600,000 and stays
		// INTERNAL. A zero quant makes the modulo throw ArithmeticException.
		String screenName = null;
		PGNetData.MaskFlag maskFlag = PGNetData.MaskFlag.INTERNAL;

		// 送信時刻のデータについてTwitter用のユーザー名を付加
		if (countTime % emitTimeQuant == 0) {
			// No login name gives NOT_LOGGED_IN, which takes precedence over masked; masked with a
			// name gives INVALID, otherwise VALID.
			screenName = getLoginScreenName();
			if (screenName == null || screenName.length() == 0) {
				maskFlag = PGNetData.MaskFlag.NOT_LOGGED_IN;
			} else if (masked) {
				maskFlag = PGNetData.MaskFlag.INVALID;
			} else {
				maskFlag = PGNetData.MaskFlag.VALID;
			}
		}

		// A non-null envCode overrides the current condition; location, city and hashtag are read
		// from the model at this moment.
		PGNetData rec = new PGNetData(getHashTagName(),
				countTime,
				model.getLocationX(),
				model.getLocationY(),
				rate,
				stdErr,
				liveTime,
				getCity(),
				envCode != null ? envCode : condition,
				screenName,
				cpm,
				baseRate,
				ra6Rate,
				ra48Rate,
				isRealTime);
		rec.setMaskFlag(maskFlag);
		return rec;
	}

	/**
	 * 測定値をツイートする.<br>
	 */
	public void tweetDoseRate(PGNetData rec) {
		// Posted with normal priority; the record's text form is the message.
		tweetBot.tweet(rec.toString(), false);
	}

	/**
	 * その他のメッセージをTwitterに投稿する.
	 * 本メソッドはプロセス終了時にも利用される.
	 */
	public void tweetAuxualyMessage(String message, boolean putPrior) {
		StringBuilder s = new StringBuilder();
		// Prefixes the current time formatted by PGNetData and "(JST) "; putPrior asks the tweet
		// agent to queue it ahead of normal posts.
		s.append(PGNetData.formatDate(System.currentTimeMillis())).append("(JST) ").append(message);
		tweetBot.tweet(s.toString(), putPrior);
	}

	/**
	 * ツイートデータを保存する.
	 * @return 保存結果
	 */
	public boolean saveTweetData(Collection<PGNetData> users) {
		// Passes the records and this controller to the DB service and returns its result.
		return dbService.saveTweetData(users, this);
	}

	/**
	 * アラート用のツイートを生成して投稿キューに詰める.
	 * @param record 対象データ
	 */
	public void tweetAlertData(PGNetData record) {
		// Queues an alert only for the logged-in user's own records that are direct; with no
		// connection or no screen name nothing is queued.
		if (bot == null) {
			return ;
		}
		String name = bot.getScreenName();
		if (name == null) {
			return ;
		}
		// Compared by exact string equality with the record's user name.
		if (!name.equals(record.getUsername())) {
			// 自分のデータでなければ処理対象としない
			return ;
		}
		if (!record.isDirect()) {
			// 間接的なデータにはアラートを生成しない
			PGLog.trace("indirect data, alert data surpressed.");
			return ;
		}
		tweetBot.tweetAlertData(record);
	}

	/**
	 * 自身のMessage IDを保存する.
	 */
	public void setLatestMessageId(long messageId) {
		model.setLatestMessageId(messageId);
	}


	/** 自身のMessageIdをクリアする. */
	public void clearLatestMessageId() {
		model.clearLatestMessageId();
	}

	/**
	 * システムバージョン情報をセットする.
	 * @param systemVersionString システムバージョン情報
	 * @param minimumSystemVersion サーバーのシステムバージョン
	 * @param minimumEngineVersion 必要なエンジンバージョン
	 */
	public void setSystemVersion(String systemVersionString,
			long minimumSystemVersion, long minimumEngineVersion) {
		// The engine check comes first and wins. Example: a required engine version of 91000
		// exceeds 90900, so ENGINE_OUT_OF_DATE; otherwise a server version of 90800 below the
		// required 90900 gives SYSTEM_OUT_OF_DATE; equal values are GOOD and clear the level 300
		// message.
		if (minimumEngineVersion > RADIDAS_ENGINE_VERSION_NUM) {
			// エンジンのバージョンが古い
			versionConsistency = VersionConsistency.ENGINE_OUT_OF_DATE;
			setMessage("msg.EngineVersionOutOfDate", MsgLvl.VERSION_UNMATCH, Message.SeverityCode.ERR);
		} else if (REQUIRED_SYSTEM_VERSION_NUM > minimumSystemVersion) {
			// サーバーのバージョンが古い
			versionConsistency = VersionConsistency.SYSTEM_OUT_OF_DATE;
			setMessage("msg.ServerVersionOutOfDate", MsgLvl.VERSION_UNMATCH, Message.SeverityCode.ERR);
		} else {
			// バージョン一貫性あり
			versionConsistency = VersionConsistency.GOOD;
			clearMessage(MsgLvl.VERSION_UNMATCH);
		}
		// The server's version text is displayed in every case.
		view.setSystemVersion(systemVersionString);
	}

	/** ツイートの検索中であることを表示する */
	public void tweetSearching() {
		// checkSubsystems sets the watch icon back to READY or INACT on its next run.
		view.setWatchIcon(IconClass.BUSY);
	}

	/** アラート定義のバージョンが変わったかどうかを確認する */
	public boolean checkAlertDefVersionChanged() {
		// The model tracks the stored version; this only forwards the check.
		return model.checkAlertDefVersionChanged();
	}

	/** アラート定義のバージョンを記録する */
	public void setAlertDefVersion() {
		// Records the current alert definition version in the model.
		model.setAlertDefVersion();
	}

	/** 前回の使用バージョンをしらべる */
	public long getPrevEngineVersion() {
		// The same value execute passes to the migration manager.
		return model.getPrevEngineVersion();
	}

	/** 使用バージョンを記録する */
	public void setCurrentEngineVersion() {
		// Records this engine version in the model as the one last used.
		model.setCurrentEngineVersion();
	}

	/** DB Migrating */
	public void setDbStatusMigrating() {
		// Shows CLEAN_UP on the DB status while migration runs; the DB thread later sets the final
		// state.
		view.setDBStatus(DBStatus.CLEAN_UP);
	}

	/** PG Signal表示 */
	public void setPgSignalLevel(Number v) {
		// Forwards the signal level to the view for display.
		view.setPgSignalLevel(v);
	}

	/** データディレクトリを開く */
	public void openDataFolder() {
		// Opens the base folder under the user's home directory.
		PGNetFolderOpener.openFolder(baseDirectory.getAbsolutePath());
	}

	/** ログディレクトリを開く */
	public void openLogFolder() {
		// The log folder is the "log" subfolder of the base folder.
		PGNetFolderOpener.openFolder(new File(baseDirectory, "log").getAbsolutePath());
	}
}
