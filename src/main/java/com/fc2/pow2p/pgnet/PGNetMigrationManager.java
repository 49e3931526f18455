/*
 * Runs upgrade steps between a previous and a current engine version. initialize records the
 * controller and both versions; migrateEnvironment and migrateDatabase then run their fixed
 * migrator lists in order. A FATAL result stops a run, and any other result that is not GOOD
 * blocks the version update. Only when both steps have finished with none of these results does
 * updateVersionNumber store the new version and clear the migration message three seconds later on
 * a separate thread.
 */
package com.fc2.pow2p.pgnet;

import com.fc2.pow2p.pgnet.embed.DBService;
import com.fc2.pow2p.pgnet.migration.PGNetDbMigrator0985;

public class PGNetMigrationManager {

	/**
	 * Enum constants are singletons, so a message set on one result is shared by every migrator
	 * that returns it and stays until overwritten.
	 */
	public static enum MigrationResult {
		//何事もなかった
		GOOD,
		//なにかあったが続行可能
		WARNING,
		//取り返しがつかない状態
		FATAL;

		private String additionalMessage = null;
		public void setAdditionalMessage(final String message) {
			this.additionalMessage = message;
		}
		public String getAdditionalMessage() {
			return additionalMessage;
		}
	}

	public static abstract class EnvironmentMigrator {
		public abstract MigrationResult migrate(final long beforeVersion, final long afterVersion, final PGNetMigrationManager manager);
	}

	public static abstract class DatabaseMigrator {
		public abstract MigrationResult migrate(final long beforeVersion, final long afterVersion, final PGNetMigrationManager manager, final DBService dbService);
	}

	/**
	 * Has no entries, so migrateEnvironment only marks the environment step as done.
	 */
	private static final EnvironmentMigrator[] envMans = new EnvironmentMigrator[]{
	};

	private static final DatabaseMigrator[] dbMans = new DatabaseMigrator[]{
			new PGNetDbMigrator0985()
	};

	//////////////////////////////////////////////////////////////////////////

	private PGNetController controller = null;

	private long previousVersion = 0;
	private long currentVersion = 0;

	private boolean envDone = false;
	private boolean dbDone = false;
	private boolean versionNumUpdatable = true;

	/**
	 * May be called only once; a second call throws IllegalStateException. It must come before the
	 * migrate methods, which use these fields and the controller.
	 */
	public void initialize(final PGNetController controller, final long previousVersion, final long currentVersion) {
		if (this.controller != null) {
			throw new IllegalStateException();
		}
		this.controller = controller;
		this.previousVersion = previousVersion;
		this.currentVersion = currentVersion;
	}

	public PGNetController getController() {
		return controller;
	}

	/**
	 * A FATAL result logs and throws before envDone is set, so the version is never updated.
	 */
	void migrateEnvironment() throws RuntimeException {
		for (EnvironmentMigrator mig : envMans) {
			final MigrationResult ret = mig.migrate(previousVersion, currentVersion, this);
			if (ret == MigrationResult.FATAL) {
				PGLog.fatal("Environment migration failed. " + previousVersion + "->" + currentVersion);
				throw new RuntimeException("Migration failed");
			} else if (ret != MigrationResult.GOOD) {
				versionNumUpdatable = false;
			}
		}
		envDone = true;
		updateVersionNumber();
	}

	/**
	 * Returns false only after a FATAL result; it stores a message for the controller and skips
	 * the remaining migrators. dbDone is set in every case, but a FATAL or WARNING result leaves
	 * the version number and the message unchanged.
	 */
	public boolean migrateDatabase(final DBService dbService) {
		//前バージョンが負の場合は変換せずに完了扱いとする
		if (previousVersion < 0L) {
			dbDone = true;
			updateVersionNumber();
			return true;
		}
		boolean done = true;
		for (DatabaseMigrator mig : dbMans) {
			final MigrationResult ret = mig.migrate(previousVersion, currentVersion, this, dbService);
			if (ret == MigrationResult.FATAL) {
				PGLog.fatal("Database migration failed. " + previousVersion + "->" + currentVersion);
				final String msg = ret.getAdditionalMessage();
				if (msg == null) {
					controller.setMigrationMessage("旧データの変換がうまくいきませんでした。");
				} else {
					PGLog.fatal(msg);
					controller.setMigrationMessage("データ変換失敗：" + msg);
				}
				done = false;
				versionNumUpdatable = false;
				break;

			} else if (ret != MigrationResult.GOOD) {
				versionNumUpdatable = false;
			}
		}
		dbDone = true;
		updateVersionNumber();
		return done;
	}

	/**
	 * Called at the end of both steps but acts only after the second one, so the two migrate calls
	 * can run in either order.
	 */
	private void updateVersionNumber() {
		if (envDone && dbDone && versionNumUpdatable) {
			// The controller's stored version changes only when the versions differ, but the
			// message is cleared in both cases.
			if (previousVersion != currentVersion) {
				controller.setCurrentEngineVersion();
			}
			//3秒後に移行メッセージを消す
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					controller.setMigrationMessage(null);
				}
			}).start();
		}
	}

}
