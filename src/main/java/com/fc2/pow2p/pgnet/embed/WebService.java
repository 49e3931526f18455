/*
 * Runs an embedded Jetty server on a given port. It serves the main web content at "/" and, when
 * that folder exists, a static user folder at "/user", and it registers a Derby client connection
 * pool under the JNDI name jdbc/radidas. Both content locations are found once, when the instance
 * is built, by checking candidate paths in order. When the main content is a war file,
 * configureServer starts a WarMonitor thread that polls every 10 seconds and calls restart when
 * the war's modification time changes or the daily restart time has passed. start, stop and
 * restart run on different threads and coordinate through the volatile serverStarting and
 * serverStopping flags, each waiting a bounded number of seconds for the other to finish.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGNetController;

import java.io.File;
import java.io.IOException;
import java.net.BindException;

import javax.naming.NamingException;

import org.apache.derby.jdbc.ClientConnectionPoolDataSource;
import org.eclipse.jetty.plus.jndi.Resource;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.webapp.WebAppContext;

public class WebService {
	
	/**
	 * Volatile because the monitor thread uses it during restart while other threads start and
	 * stop the server; stop sets it back to null, so the next start builds a fresh Server.
	 */
	volatile Server server = null;

	private final PGNetController controller;
	
	/**
	 * Added to the current time after each successful start or restart to give the next automatic
	 * restart time.
	 */
	private static final long RESTART_INTERVAL = 1000 * 60 * 60 * 24; // 24時間
	/**
	 * Long.MAX_VALUE until the first successful start, so the monitor never triggers a timed
	 * restart before then.
	 */
	private long nextAutoRestartTime = Long.MAX_VALUE;
	private volatile boolean jettyRunning = false;
	/**
	 * Set when server.start throws BindException, such as when the port is already taken; callers
	 * read it through isBindException.
	 */
	private boolean bindException = false;
	private boolean noMainResource = false;
	private volatile boolean serverStarting = false;
	private volatile boolean serverStopping = false;
	private final String dbHome;
	private WarMonitor warMonitor = null;
	
	private class WarMonitor extends Thread {
		
		private final File warFile;
		/**
		 * Last seen modification time; it stays 0 when the war did not exist at construction.
		 */
		private long timestamp = 0;
		private final WebService service;
		
		public WarMonitor(WebService service, File warFile) {
			this.warFile = warFile;
			this.service = service;
			// Recording the current time here keeps the first poll from restarting a server that
			// was just configured.
			updateWarTimestamp();
		}
		
		volatile boolean running = false;
		
		public void updateWarTimestamp() {
			if (warFile.exists()) {
				timestamp = warFile.lastModified();
			}
		}

		@Override
		public void run() {
			running = true;
			try {
				while (running) {
					// 更新チェック
					boolean restart = false;
					// A missing war file never triggers a restart, so removing it leaves the
					// running server alone.
					if (warFile.exists()) {
						if (warFile.lastModified() != timestamp) {
							restart = true;
						}
					}
					if (restart) {
						// 更新があったので jetty リスタート
						service.restart();
						// Re-read after the restart so the same change does not trigger again on
						// the next poll.
						updateWarTimestamp();
					}
					// 定期リスタート
					if (nextAutoRestartTime < System.currentTimeMillis()) {
						// A successful restart just above moves nextAutoRestartTime a day ahead,
						// so this check then stays false.
						service.restart();
					}
					sleep(1000 * 10);
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * Clearing running alone would let the thread sleep up to 10 more seconds; the interrupt
		 * makes sleep throw so run ends at once. When restart falls back to stop on this same
		 * thread, the thread's own interrupt flag is set and its next sleep ends the loop.
		 */
		public void stopMonitor() {
			running = false;
			interrupt();
		}
		
	}

	private static final String JAR_PARENT_FOLDER = getJarParentFolder();
	
	/**
	 * For a class path starting with lib/app.jar this gives lib, for app.jar with no separator it
	 * gives ".", and for a class folder bin it gives bin unchanged.
	 */
	private static final String getJarParentFolder() {
		// クラスパス先頭が jar の場合はその親フォルダ、そうでなければクラスパス先頭をそのまま返す
		String jarFilePath = System.getProperty("java.class.path").split(System.getProperty("path.separator"))[0];
		if (jarFilePath.toLowerCase().endsWith(".jar")) {
			int separatorIndex = jarFilePath.lastIndexOf(System.getProperty("file.separator"));
			return separatorIndex < 0 ? "." : jarFilePath.substring(0, separatorIndex);
		} else return jarFilePath;
	}

	/**
	 * 以下の順にウェブコンテント、Webアプリケーションアーカイブを検索する。最初に見つかったものを採用する。
	 * $ : jarファイル起動位置
	 * それ以外はカレントディレクトリからの相対パス
	 */
	private static final String [] MAIN_RESOUECE_LOCATION = {
		"$/PGRadidas.war",
		"../PGNetWar/WebContent"
	};
	/**
	 * Resolved with the same "$/" rule as the main list, relative to the folder found by
	 * getJarParentFolder.
	 */
	private static final String [] USER_RESOURCE_LOCATION = {
		"$/user"
	};
	
	/**
	 * Instance initializers run once per WebService, after JAR_PARENT_FOLDER was set at class
	 * loading, so content that appears later is not noticed by this instance.
	 */
	private final SourceDef mainResource = scanSource(MAIN_RESOUECE_LOCATION);
	private final SourceDef userResource = scanSource(USER_RESOURCE_LOCATION);
	/**
	 * Passed to Jetty's setMaxFormContentSize for the main context.
	 */
	protected static final int MAX_FORM_CONTENT_SIZE = 30000000;
	
	public WebService(PGNetController controller, String dbHome) {
		this.dbHome = dbHome;
		this.controller = controller;
	}
	
	public boolean start(final int port) {

		// With no main content found, nothing is configured, and isNoMainResource reports the
		// cause.
		if (mainResource == null) {
			jettyRunning = false;
			noMainResource = true;
			return false;
		}
		serverStarting = true;
		server = new Server();
		bindException = false;
		// configureServer may already start a WarMonitor here, before server.start below has
		// succeeded.
		configureServer(server, port);
		//Start things up!
		
		try {
			int limit = 10;
			int count = 0;
			// Waits up to 10 seconds for a stop in progress; if it is still stopping after that,
			// start gives up and returns false.
			while (count < limit && serverStopping) {
				Thread.sleep(1000);
				count++;
			}
			if (serverStopping) {
				serverStarting = false;
				jettyRunning = false;
				return jettyRunning;
			}
			server.start();
			serverStarting = false;
		} catch (BindException e) {
			serverStarting = false;
			bindException = true;
			jettyRunning = false;
			return jettyRunning;
		} catch (Exception e) {
			serverStarting = false;
			e.printStackTrace();
			jettyRunning = false;
			return jettyRunning;
		} 

		// 次回の定期リスタート時刻
		nextAutoRestartTime = System.currentTimeMillis() + (RESTART_INTERVAL);

		jettyRunning = true;
		return jettyRunning;
	}

	public boolean isBindException() {
		return bindException;
	}

	public boolean isNoMainResource() {
		return noMainResource;
	}

	public void stop() {
		try {
			int limit = 20;
			int count = 0;
			// Waits up to 20 seconds for a start in progress so the server is not stopped halfway
			// through starting.
			while (count < limit && serverStarting) {
				Thread.sleep(1000);
				count++;
			}
			// The monitor is stopped first so it cannot restart the server while it is being
			// stopped.
			if (warMonitor != null) {
				warMonitor.stopMonitor();
				warMonitor = null;
			}
			if (server != null) {
				serverStopping = true;
				server.stop();
				server.join();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs even after a failure, so the flags are always cleared and the next start always
			// builds a new Server.
			serverStopping = false;
			jettyRunning = false;
			server = null;
		}
	}

	/**
	 * メインリソース指定のための内部クラス
	 * 
	 */
	private static class SourceDef {
		
		private static final int TYPE_FOLDER = 1;
		private static final int TYPE_WAR = 2;
		
		private final String path;
		private final int type;

		private SourceDef(String path, int type) {
			super();
			this.path = path;
			this.type = type;
		}
		
		/**
		 * @param location
		 * @return フォルダ、warのではない場合、またはファイルが存在しない場合null
		 */
		private static SourceDef getInstance(String location) {
			String loc = location;
			// For example, "$/user" with a jar folder of lib becomes lib/user.
			if (location.startsWith("$/")) {
				// jarファイルからの相対パス
				loc = new File(JAR_PARENT_FOLDER, location.substring(2)).getPath();
			}
			File f = new File(loc);
			if (!f.exists()) {
				return null;
			}
			String path = null;
			try {
				// The canonical path resolves "..", so "../PGNetWar/WebContent" is kept as an
				// absolute path.
				path = f.getCanonicalPath();
			} catch (IOException e) {
				return null;
			}
			boolean isWar = false;
			int index = path.lastIndexOf('.');
			if (index > 0) {
				String ext = path.substring(index + 1).toLowerCase();
				// A folder whose name ends in .war is not taken as a war; it falls through to the
				// directory check.
				if ("war".equals(ext) && f.isFile()) { // warはファイルであること
					isWar = true;
				}
			}
			if (isWar) {
				return new SourceDef(path, TYPE_WAR); 
			} else if (f.isDirectory()) {
				return new SourceDef(path, TYPE_FOLDER);
			} else {
				return null;
			}
		}

		private boolean isWebArchive() {
			if (type == TYPE_WAR) return true;
			return false;
		}
		
		private String getPath() {
			return path;
		}

		@Override
		public String toString() {
			StringBuilder builder = new StringBuilder(this.path);
			builder.append(", type=");
			builder.append(this.type);
			return builder.toString();
		}
		
	}
	
	/**
	 * 指定された順にリソースを調べる
	 * 最初に発見したSourceDefを返す
	 */
	private SourceDef scanSource(String [] locations) {
		for (String location: locations) {
			SourceDef def = SourceDef.getInstance(location);
			if (def != null) return def;
		}
		return null;
	}

	/**
	 * Jettyのコンフィギュレーション
	 * @param port
	 */
	private void configureServer(final Server server, int port) {
		
	    // Idle connections are dropped after 30000 ms.
	    SelectChannelConnector connector=new SelectChannelConnector();
	    connector.setPort(port);
	    connector.setMaxIdleTime(30000);
	    server.setConnectors(new Connector[]{connector});
	    
	    // メイン Handler
		WebAppContext mainContext = new WebAppContext();
		mainContext.setContextPath("/");
		 // Contentの場合 ウェルカムファイル
		mainContext.setWelcomeFiles(new String[]{"index.html"});
		mainContext.setMaxFormContentSize(MAX_FORM_CONTENT_SIZE);
		if (mainResource.isWebArchive()) {
			// Web アプリケーションアーカイブの場合
			mainContext.setWar(mainResource.getPath());
			// 外部からのおきかえのためにwarの監視が必要、その必要のある状況だけにwar監視しなければならない
			if (warMonitor != null) {
				warMonitor.stopMonitor();
			}
			// Any previous monitor is stopped first, so repeated configuration never leaves two
			// threads polling the same file.
			warMonitor = new WarMonitor(this, new File(mainResource.getPath()));
			warMonitor.start();
		} else {
			// ウェブコンテントフォルダの場合
			mainContext.setResourceBase(mainResource.getPath());
		}
		
		// ハンドラリスト
		HandlerList handlerList = new HandlerList();
		// まずユーザコンテントハンドラを登録
		if (userResource != null) {
			// Added before the main context because HandlerList tries handlers in order, and the
			// main context at "/" would otherwise receive /user requests.
			ContextHandler userContext = new ContextHandler();
	        userContext.setContextPath("/user");
	        ResourceHandler ru = new ResourceHandler();
	        ru.setDirectoriesListed(true);
	        ru.setResourceBase(userResource.getPath());
	        ru.setWelcomeFiles(new String[]{"index.html"});
	        userContext.setHandler(ru);
	        handlerList.addHandler(userContext);
		}
        // 次にメインコンテントハンドラを登録
        handlerList.addHandler(mainContext);
        
       	server.setHandler(handlerList);	    

	    	ClientConnectionPoolDataSource ds = new ClientConnectionPoolDataSource();
	    	// The create=true attribute makes Derby create the database named by dbHome if it does
	    	// not exist yet.
	    	ds.setConnectionAttributes("create=true");
	    	ds.setPortNumber(DBService.DATABASE_NETWORKSERVER_PORT);
	    	ds.setDatabaseName(dbHome);
	    	ds.setServerName("localhost");
	    	try {
				// Constructing a Jetty plus Resource binds the data source in JNDI; a
				// NamingException is only printed, and configuration goes on.
				new Resource("jdbc/radidas", ds);
			} catch (NamingException e) {
				e.printStackTrace();
			}
	}
	
	public boolean isHttpRunning() {
		return jettyRunning;
	}
	
	/**
	 * war 更新時および定期的に WarMonitor から呼ばれ、jetty を停止して再起動する
	 */
	private void restart() {
		// Cleared first so isHttpRunning reports false for the whole restart.
		jettyRunning = false;
		controller.checkSubsystems();
		try {
			int limit = 20;
			int count = 0;
			while (count < limit && serverStarting) {
				Thread.sleep(1000);
				count++;
			}
			// Reuses the same Server object and its handlers; configureServer is not run again, so
			// the monitor keeps running.
			if (server != null) {
				serverStopping = true;
				server.stop();
				server.join();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure falls back to stop, which also stops the WarMonitor, so no further
			// automatic restarts happen until start is called again.
			stop();
			return;
		}
		serverStopping = false;

		serverStarting = true;
		bindException = false;
		
		try {
			int limit = 10;
			int count = 0;
			while (count < limit && serverStopping) {
				Thread.sleep(1000);
				count++;
			}
			if (serverStopping) {
				serverStarting = false;
				jettyRunning = false;
				stop();
				return;
			}
			server.start();
			serverStarting = false;
		} catch (BindException e) {
			serverStarting = false;
			bindException = true;
			jettyRunning = false;
			stop();
			return;
		} catch (Exception e) {
			serverStarting = false;
			e.printStackTrace();
			jettyRunning = false;
			stop();
			return;
		} 

		// 次回の定期リスタート時刻
		nextAutoRestartTime = System.currentTimeMillis() + (RESTART_INTERVAL);
		jettyRunning = true;
		// checkSubsystems is called both before the stop and after a successful start; after a
		// failure only the first call happens.
		controller.checkSubsystems();
	}

}
