/*
 * Runs a Derby network server on localhost, opens one JDBC connection with auto-commit off,
 * creates any missing tables, and stores incoming measurement records. start pings first to detect
 * a server already on the port and starts its own otherwise. It then polls until the server
 * answers, checks the tables, runs the migration step and builds four upsert helpers that all
 * share the one connection. insertMyData writes MY_DATA and commits each record. saveTweetData
 * writes ALL_DATA, USER_INFO and LOCATION_INDEX and commits or rolls back each record as one unit.
 * Each ALL_DATA write recomputes 6- and 48-reading averages, a base rate and an alert code for the
 * same user and position.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGAlertInfo;
import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.PGNetData;
import com.fc2.pow2p.pgnet.PGNetMigrationManager;

import java.io.File;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.derby.drda.NetworkServerControl;

public class DBService {

	/**
	 * Default port used by the two-argument constructor; the server control and the JDBC URL are
	 * built from the same port value.
	 */
	protected static final int DATABASE_NETWORKSERVER_PORT = 1527;

	/**
	 * Value written to record_revision by MY_DATA inserts and updates, by ALL_DATA writes whose
	 * data is not direct, and used as the column DEFAULT in the CREATE statements.
	 */
	public static final int CURRENT_RECORD_REVISION = 1;
	/**
	 * Written to ALL_DATA.record_revision when data.isDirect() is true; postprocess only
	 * recalculates rows carrying either this value or revision 1.
	 */
	public static final int CURRENT_RECORD_REVISION_EXPRESS = 2;

	/**
	 * With 10 attempts 2000 ms apart, start waits up to about 20 seconds for the freshly started
	 * server to answer a ping.
	 */
	private static final int START_UP_RETRY_INTERVAL = 2000;
	private static final int START_UP_RETRY_CNT = 10;

	/**
	 * Divisors for the 6-reading and 48-reading averages in calcStatisticalValues.
	 */
	private static final BigDecimal BD6 = new BigDecimal("6");
	private static final BigDecimal BD48 = new BigDecimal("48");

	/**
	 * Note the reordering: baseLevel is passed second to PGAlertInfo.getInstance, ahead of the two
	 * averages; callers store code 0 when the result is null.
	 */
	public static PGAlertInfo getAlertInfo(BigDecimal current, BigDecimal ra6rate, BigDecimal ra48rate, BigDecimal baseLevel) {
		return PGAlertInfo.getInstance(current, baseLevel, ra6rate, ra48rate);
	}

	/**
	 * Template for an insert-or-update of one record over the shared connection, with the
	 * statements prepared once and reused for every record. The managers never commit by
	 * themselves. Because all four share one connection, commit or rollback on any one of them
	 * ends the pending work of all of them, and saveTweetData depends on this.
	 */
	private static abstract class InsertManager {
		private final Connection con;
		private final PreparedStatement psIns;
		private final PreparedStatement psSel4Upd;
		private final PreparedStatement psUpd;

		/**
		 * The SQL getters are called from here, before any subclass constructor body has run, so
		 * they must not rely on subclass fields. A prepare failure is only printed and leaves that
		 * statement null. A null update SQL means an existing row is left unchanged.
		 */
		protected InsertManager(Connection con) {
			PreparedStatement psIns = null;
			try {
				psIns = con.prepareStatement(getInsertSql());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			this.psIns = psIns;

			PreparedStatement psSel4Upd = null;
			try {
				psSel4Upd = con.prepareStatement(getSelectForUpdateSql());
			} catch (SQLException e) {
				e.printStackTrace();
			}
			this.psSel4Upd = psSel4Upd;

			PreparedStatement psUpd = null;
			String updSql = getUpdateSql();
			if (updSql != null) {
				try {
					psUpd = con.prepareStatement(updSql);
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			this.psUpd = psUpd;
			this.con = con;
		}

		protected abstract String getInsertSql();

		protected abstract String getSelectForUpdateSql();

		protected abstract String getUpdateSql();

		/**
		 * Returning false skips the record entirely, yet execute still reports success.
		 */
		protected boolean preprocess(Connection con, PGNetData data) throws SQLException {
			return true;
		}

		/**
		 * Its result becomes the result of execute, so a false here makes the caller roll back.
		 */
		protected boolean postprocess(Connection con, PGNetData data) {
			return true;
		}

		protected abstract void setSelctForUpdateParam(PreparedStatement ps, PGNetData data) throws SQLException;

		protected abstract void setInsertParam(PreparedStatement ps, PGNetData data) throws SQLException;

		/**
		 * Returning false skips the update but still counts as success.
		 */
		protected abstract boolean setUpdateParam(PreparedStatement ps, PGNetData data) throws SQLException;

		/**
		 * Runs preprocess, probes for an existing row by key, then either inserts or updates, then
		 * runs postprocess. Any SQLException returns false; the caller must roll back because
		 * earlier statements in the same transaction may already have run. Example: a MY_DATA
		 * record whose timestamp already exists makes rs.next() true, so isInsert is false and the
		 * update path runs.
		 */
		public final boolean execute(PGNetData data) {
			try {
				if (!preprocess(con, data)) {
					return true;
				}
			} catch (SQLException e1) {
				e1.printStackTrace();
				return false;
			}

			ResultSet rs = null;
			boolean isInsert = true;
			try {
				// The same statement is reused across calls, so old parameters are cleared before
				// the key is bound again.
				psSel4Upd.clearParameters();
				setSelctForUpdateParam(psSel4Upd, data);
				rs = psSel4Upd.executeQuery();
				// Only the presence of a row matters; for the tables whose select says "for
				// update", the matched row stays locked until commit or rollback.
				isInsert = !rs.next();
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (rs != null) {
					try {
						rs.close();
						rs = null;
					} catch (SQLException e) {
						e.printStackTrace();
						rs = null;
					}
				}
			}

			if (isInsert) {
				try {
					psIns.clearParameters();
					setInsertParam(psIns, data);
					psIns.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
					return false;
				}
			} else {
				// Managers without update SQL, such as UserManager, treat an existing row as
				// nothing to do.
				if (psUpd == null) {
					return true;
				}
				try {
					psUpd.clearParameters();
					if (!setUpdateParam(psUpd, data)) {
						return true;
					}
					psUpd.executeUpdate();
				} catch (SQLException e) {
					e.printStackTrace();
					return false;
				}
			}
			return postprocess(con, data);
		}

		/**
		 * Commits everything pending on the shared connection, not only this manager's statements.
		 */
		public final boolean commit() {
			try {
				con.commit();
				return true;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
			}
		}

		public final void rollback() {
			try {
				con.rollback();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Close errors are ignored; the manager must not be used after this.
		 */
		protected void dispose() {
			if (psIns != null) {
				try {
					psIns.close();
				} catch (SQLException e) {
				}
			}
			if (psSel4Upd != null) {
				try {
					psSel4Upd.close();
				} catch (SQLException e) {
				}
			}
			if (psUpd != null) {
				try {
					psUpd.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * Upserts MY_DATA rows keyed by timestamp alone.
	 */
	private static final class MyDataManager extends InsertManager {
		private MyDataManager(Connection connection) {
			super(connection);
		}

		protected final String getInsertSql() {
			return "Insert into MY_DATA(timestamp, x, y, env_code, dose_rate, std_err, cpm, live_time," +
					"screen_name, ra6_rate, ra48_rate, base_rate, mask_flag, record_revision" +
					") values(?, ?, ?, ?, ?, ?, ?, ?," +
					"?, ?, ?, ?, ?, ?)";
		}

		protected final String getSelectForUpdateSql() {
			return "Select timestamp from MY_DATA where timestamp = ? for update";
		}

		protected final String getUpdateSql() {
			return "Update MY_DATA set x = ?, y = ?, env_code = ?, dose_rate = ?, std_err = ?, cpm = ?, live_time = ?, " +
					"screen_name = ?, ra6_rate = ?, ra48_rate = ?, base_rate = ?, mask_flag = ?, record_revision = ? where timestamp = ?";
		}

		protected final void setSelctForUpdateParam(
				PreparedStatement ps, PGNetData data) throws SQLException {
			ps.setTimestamp(1, data.getSqlTimestamp());
		}

		@Override
		protected final void setInsertParam(
				PreparedStatement ps, PGNetData data) throws SQLException {
			ps.setTimestamp(1, data.getSqlTimestamp());
			ps.setLong(2, data.getX());
			ps.setLong(3, data.getY());
			ps.setInt(4, data.getEnvCode());

			ps.setBigDecimal(5, data.getDoseRate());
			ps.setBigDecimal(6, data.getStdErr());
			ps.setBigDecimal(7, data.getCpm());
			ps.setInt(8, data.getLiveTime());
			ps.setString(9, data.getUsername());
			// For any mask flag other than VALID the three rate columns are written as NULL, while
			// the flag's code is still stored; getMaskFlag must not return null, since getCode is
			// called on it.
			PGNetData.MaskFlag mf = data.getMaskFlag();
			if (mf == PGNetData.MaskFlag.VALID) {
				ps.setBigDecimal(10, data.getRa6Rate());
				ps.setBigDecimal(11, data.getRa48Rate());
				ps.setBigDecimal(12, data.getBaseRate());
			} else {
				ps.setNull(10, java.sql.Types.NUMERIC);
				ps.setNull(11, java.sql.Types.NUMERIC);
				ps.setNull(12, java.sql.Types.NUMERIC);
			}
			ps.setInt(13, mf.getCode());
			ps.setInt(14, CURRENT_RECORD_REVISION);
		}

		/**
		 * Parameter positions follow the UPDATE text, so the key timestamp comes last at position
		 * 14 and the method always returns true.
		 */
		@Override
		protected final boolean setUpdateParam(
				PreparedStatement ps, PGNetData data) throws SQLException {
			ps.setLong(1, data.getX());
			ps.setLong(2, data.getY());
			ps.setInt(3, data.getEnvCode());
			ps.setBigDecimal(4, data.getDoseRate());
			ps.setBigDecimal(5, data.getStdErr());
			ps.setBigDecimal(6, data.getCpm());
			ps.setInt(7, data.getLiveTime());
			ps.setString(8, data.getUsername());
			PGNetData.MaskFlag mf = data.getMaskFlag();
			if (mf == PGNetData.MaskFlag.VALID) {
				ps.setBigDecimal(9, data.getRa6Rate());
				ps.setBigDecimal(10, data.getRa48Rate());
				ps.setBigDecimal(11, data.getBaseRate());
			} else {
				ps.setNull(9, java.sql.Types.NUMERIC);
				ps.setNull(10, java.sql.Types.NUMERIC);
				ps.setNull(11, java.sql.Types.NUMERIC);
			}
			ps.setInt(12, mf.getCode());
			ps.setInt(13, CURRENT_RECORD_REVISION);
			ps.setTimestamp(14, data.getSqlTimestamp());
			return true;
		}
	}

	/**
	 * Upserts ALL_DATA rows keyed by (timestamp, screen_name), then refreshes the derived
	 * statistics in postprocess.
	 */
	private static final class AllDataManager extends InsertManager {
		private AllDataManager(Connection connection) {
			super(connection);
		}

		protected final String getInsertSql() {
			return "Insert into ALL_DATA(timestamp, screen_name, x, y, env_code, dose_rate, live_time, " +
					"ra6_rate, ra48_rate, base_rate, alert_flag, record_revision" +
					") values(?, ?, ?, ?, ?, ?, ?, " +
					"?, ?, ?, ?, ?)";
		}

		protected final String getSelectForUpdateSql() {
			return "Select timestamp, screen_name from ALL_DATA where timestamp = ? and screen_name = ? for update";
		}

		protected final String getUpdateSql() {
			return "update ALL_DATA set x=?, y=?, env_code=?, dose_rate=?, live_time=?, " +
					"ra6_rate = ?, ra48_rate = ?, base_rate = ?, alert_flag = ?, record_revision = ?" +
					" where timestamp = ? and screen_name = ?";
		}

		protected final void setSelctForUpdateParam(
				PreparedStatement ps, PGNetData data) throws SQLException {
			ps.setTimestamp(1, data.getSqlTimestamp());
			ps.setString(2, data.getUsername());
		}

		@Override
		protected final void setInsertParam(
				PreparedStatement ps, PGNetData data) throws SQLException {
			ps.setTimestamp(1, data.getSqlTimestamp());
			ps.setString(2, data.getUsername());
			ps.setLong(3, data.getX());
			ps.setLong(4, data.getY());
			ps.setInt(5, data.getEnvCode());
			ps.setBigDecimal(6, data.getDoseRate());
			ps.setInt(7, data.getLiveTime());
			ps.setBigDecimal(8, data.getRa6Rate());
			ps.setBigDecimal(9, data.getRa48Rate());
			ps.setBigDecimal(10, data.getBaseRate());
			ps.setInt(11, data.getAlertFlag());
			// Direct data is marked with revision 2, all other data with revision 1.
			if (data.isDirect()) {
				ps.setInt(12, CURRENT_RECORD_REVISION_EXPRESS);
			} else {
				ps.setInt(12, CURRENT_RECORD_REVISION);
			}
		}

		/**
		 * Parameters are set by index, not in order: timestamp and screen_name fill the WHERE
		 * clause at positions 11 and 12, and the SET columns take 1 to 10.
		 */
		@Override
		protected final boolean setUpdateParam(
				PreparedStatement ps, PGNetData data) throws SQLException {
			ps.setLong(1, data.getX());
			ps.setLong(2, data.getY());
			ps.setInt(3, data.getEnvCode());
			ps.setBigDecimal(4, data.getDoseRate());
			ps.setInt(5, data.getLiveTime());
			ps.setTimestamp(11, data.getSqlTimestamp());
			ps.setString(12, data.getUsername());

			ps.setBigDecimal(6, data.getRa6Rate());
			ps.setBigDecimal(7, data.getRa48Rate());
			ps.setBigDecimal(8, data.getBaseRate());
			ps.setInt(9, data.getAlertFlag());
			if (data.isDirect()) {
				ps.setInt(10, CURRENT_RECORD_REVISION_EXPRESS);
			} else {
				ps.setInt(10, CURRENT_RECORD_REVISION);
			}
			return true;
		}

		/**
		 * Collects the timestamps of this user's non-null readings at the same x and y from the
		 * record's own timestamp onward, newest first, and recalculates each one, because a
		 * reading's 48-reading window can now include the new record. Example: saving 10:00 while
		 * 10:10 and 10:20 already exist gives the list [10:20, 10:10, 10:00].
		 */
		@Override
		protected boolean postprocess(Connection con, PGNetData data) {
			Timestamp ts = data.getSqlTimestamp();
			String username = data.getUsername();
			long x = data.getX();
			long y = data.getY();
			PreparedStatement st = null;
			ResultSet rs = null;
			try {
				List<Timestamp> timestamps = new ArrayList<Timestamp>();
				st = con.prepareStatement(
						"select timestamp from all_data where screen_name = ? and x = ? and y = ? and dose_rate is not null and timestamp >= ? and record_revision in (?, ?) order by timestamp desc");
				st.setString(1, username);
				st.setLong(2, x);
				st.setLong(3, y);
				st.setTimestamp(4, ts);
				st.setInt(5, CURRENT_RECORD_REVISION);
				st.setInt(6, CURRENT_RECORD_REVISION_EXPRESS);
				rs = st.executeQuery();

				while (rs.next()) {
					timestamps.add(rs.getTimestamp(1));
				}
				// Closed here, before calcStatisticalValues opens its own statements on the same
				// connection; setting them to null keeps the finally block from closing them
				// twice.
				rs.close();
				rs = null;
				st.close();
				st = null;

				// An SQLException thrown inside reaches the catch below, so execute returns false
				// and saveTweetData rolls back the record.
				calcStatisticalValues(con, username, x, y, timestamps, data);
				return true;
			} catch (SQLException e) {
				e.printStackTrace();
				return false;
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
			}
		}
	}

	/**
	 * Adds a screen_name to USER_INFO, with granted and blocked set to 0, the first time it is
	 * seen; existing users are never changed.
	 */
	private static final class UserManager extends InsertManager {
		private UserManager(Connection connection) {
			super(connection);
		}

		@Override
		protected final String getInsertSql() {
			return "Insert into USER_INFO(screen_name, granted, blocked) values(?, 0, 0)";
		}

		@Override
		protected final String getSelectForUpdateSql() {
			return "Select screen_name from USER_INFO where screen_name = ?";
		}

		@Override
		protected final String getUpdateSql() {
			return null;
		}

		@Override
		protected final void setSelctForUpdateParam(PreparedStatement ps,
				PGNetData data) throws SQLException {
			ps.setString(1, data.getUsername());
		}

		@Override
		protected final void setInsertParam(PreparedStatement ps,
				PGNetData data) throws SQLException {
			ps.setString(1, data.getUsername());
		}

		@Override
		protected final boolean setUpdateParam(PreparedStatement ps,
				PGNetData data) throws SQLException {
			// Not reached through execute, because getUpdateSql returns null, so psUpd stays null
			// and execute returns before calling this.
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * Records a location name for each (x, y) pair, writing it only when none is stored yet.
	 */
	private static final class LocationManager extends InsertManager {
		private LocationManager(Connection connection) {
			super(connection);
			try {
				// Prepared after super has run; unlike the base statements, a failure here aborts
				// construction with a RuntimeException.
				psPreprocess = connection.prepareStatement("Select location from LOCATION_INDEX where x = ? and y = ?");
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}

		private final PreparedStatement psPreprocess;

		@Override
		protected final boolean preprocess(Connection con, PGNetData data) throws SQLException {
			ResultSet rs = null;
			boolean rc = true;
			try {
				psPreprocess.clearParameters();
				psPreprocess.setInt(1, (int) data.getX());
				psPreprocess.setInt(2, (int) data.getY());
				rs = psPreprocess.executeQuery();
				if (rs.next()) {
					String saved = rs.getString(1);
					String notify = data.getCity();
					if (saved == null || saved.length() == 0) {
						if (notify == null || notify.length() == 0) {
							rc = false;
						} else {
							rc = true;
						}
					} else {
						rc = false;
					}
				} else {
					rc = true;
				}
			} catch (SQLException e) {
				throw e;
			} finally {
				if (rs != null) {
					try {
						rs.close();
						rs = null;
					} catch (SQLException e) {
						e.printStackTrace();
						rs = null;
					}
				}
			}
			return rc;
		}

		@Override
		protected final String getInsertSql() {
			// location_en is always inserted as an empty string; only location comes from the
			// data.
			return "Insert into LOCATION_INDEX(x, y, location, location_en)" +
					" values(?, ?,  ?, '')";
		}

		@Override
		protected final String getSelectForUpdateSql() {
			return "Select x, y from LOCATION_INDEX where x = ? and y = ? for update";
		}

		@Override
		protected final String getUpdateSql() {
			return "update LOCATION_INDEX set location= ? where x = ? and y = ?";
		}

		@Override
		protected final void setSelctForUpdateParam(PreparedStatement ps,
				PGNetData data) throws SQLException {
			ps.setInt(1, (int) data.getX());
			ps.setInt(2, (int) data.getY());
		}

		@Override
		protected final void setInsertParam(PreparedStatement ps,
				PGNetData data) throws SQLException {
			ps.setInt(1, (int) data.getX());
			ps.setInt(2, (int) data.getY());
			ps.setString(3, data.getCity());
		}

		@Override
		protected final boolean setUpdateParam(PreparedStatement ps,
				PGNetData data) throws SQLException {
			ps.setString(1, data.getCity());
			ps.setInt(2, (int) data.getX());
			ps.setInt(3, (int) data.getY());
			return true;
		}

		@Override
		protected final void dispose() {
			super.dispose();
			if (psPreprocess != null) {
				try {
					psPreprocess.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Null when the constructor could not create the control, in which case fatal is set and start
	 * returns false at once.
	 */
	private final NetworkServerControl server;
	/**
	 * True only when this instance started the server and finished setup; stop shuts the server
	 * down only in that case. It is volatile because stop may run on another thread.
	 */
	private volatile boolean runByMe = false;
	private boolean fatal = false;
	/**
	 * Set when the first ping answers, meaning some other process already serves the port.
	 */
	private boolean runByOther = false;
	private final String url;
	/**
	 * Volatile so that stop, on another thread, can wait while start is still running.
	 */
	private volatile boolean starting = false;

	/**
	 * Set only by start and shared by all four managers; null until start succeeds and again after
	 * stop.
	 */
	private Connection connection = null;
	private InsertManager myDataMan = null;
	private InsertManager allDataMan = null;
	private InsertManager usrMan = null;
	private InsertManager locMan = null;

	public DBService(String dbName, PGNetController parent) {
		this(DATABASE_NETWORKSERVER_PORT, dbName, parent);
	}

	public DBService(int port, String dbName, PGNetController parent) {
		File db = new File(dbName);
		System.setProperty("derby.stream.error.file", new File(db.getParent(), "derby.log").getAbsolutePath());
		NetworkServerControl ns = null;
		try {
			ns = new NetworkServerControl(InetAddress.getByName("localhost"), port);
		} catch (Exception e) {
			e.printStackTrace();
			fatal = true;
		}
		server = ns;

		StringBuilder sb = new StringBuilder("jdbc:derby://localhost:");
		sb.append(port).append("/").append(dbName).append(";create=true");
		url = sb.toString();
	}

	/**
	 * Returns true only when this instance started the server and completed connection, table
	 * checks, migration and manager setup. It returns false when another server already answers,
	 * so runByMe stays false and stop leaves that server running.
	 */
	public boolean start(PGNetMigrationManager mp) {
		if (fatal) {
			return false;
		}
		starting = true;
		try {
			server.ping();
			runByOther = true;
		} catch (Exception e) {
		}
		if (runByOther) {
			starting = false;
			return false;
		}

		boolean rc = true;
		try {
			// Server messages go to System.err through an auto-flushing writer.
			server.start(new PrintWriter(System.err, true));
		} catch (Exception e) {
			e.printStackTrace();
			rc = false;
		}
		if (!rc) {
			starting = false;
			return rc;
		}


		int cnt = 0;
		boolean isUp = false;
		// Each round sleeps first and then pings, and the loop ends on the round after a
		// successful ping; an interrupt aborts startup with false.
		while (cnt < START_UP_RETRY_CNT) {
			if (isUp) {
				break;
			}
			try {
				Thread.sleep(START_UP_RETRY_INTERVAL);
			} catch (InterruptedException e2) {
				e2.printStackTrace();
				return false;
			}
			try {
				server.ping();
				isUp = true;
			} catch (Exception e) {
				e.printStackTrace();
				isUp = false;
			}
			++cnt;
		}

		if (isUp) {
			try {
				connection = getConnection();
				if (connection == null) {
					isUp = false;
				} else {
					// With auto-commit off, every write in this class is committed or rolled back
					// explicitly, per record or per DDL statement.
					connection.setAutoCommit(false);
				}
			} catch (SQLException e) {
				e.printStackTrace();
				connection = null;
				isUp = false;
			}
		}
		if (isUp) {
			isUp = checkTables(connection);
		}
		if (isUp) {
			// Runs after the tables exist and before the managers prepare their statements, so any
			// schema change it makes is in place before those statements are prepared.
			if (!mp.migrateDatabase(this)) {
				isUp = false;
			}
		}
		// All four managers share one connection and therefore one transaction.
		if (isUp) {
			myDataMan = new MyDataManager(connection);
			allDataMan = new AllDataManager(connection);
			usrMan = new UserManager(connection);
			locMan = new LocationManager(connection);
		}
		runByMe = isUp;
		starting = false;
		return isUp;
	}

	/**
	 * Disposes the managers and closes the connection first, discarding uncommitted work with
	 * rollback; it then waits for a running start and shuts the server down only if this instance
	 * owns it.
	 */
	public void stop() {
		try {
			if (myDataMan != null) {
				myDataMan.dispose();
				myDataMan = null;
			}
			if (allDataMan != null) {
				allDataMan.dispose();
				allDataMan = null;
			}
			if (usrMan != null) {
				usrMan.dispose();
				usrMan = null;
			}
			if (locMan != null) {
				locMan.dispose();
				locMan = null;
			}
			if (connection != null) {
				try {
					connection.rollback();
					connection.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
				connection = null;
			}

			// starting中ならstart()処理が終わるまで待つ.(最大15秒)
			int cnt = 0;
			while (cnt < 15 && starting) {
				Thread.sleep(1000);
				++cnt;
			}
			if (!runByMe) {
				return;
			}
			server.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the Derby client driver and opens a new connection on each call, returning null on any
	 * failure; the caller owns the connection and must close it.
	 */
	public Connection getConnection() {
		try {
			Class.forName("org.apache.derby.jdbc.ClientDriver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		}

		Connection con = null;
		try {
			con = DriverManager.getConnection(url);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
		return con;
	}

	/**
	 * Does nothing before start has succeeded or after stop. Each record is committed on its own,
	 * and a failed one is rolled back.
	 */
	public void insertMyData(PGNetData data) {
		if (connection == null) {
			return;
		}
		if (myDataMan == null) {
			return;
		}
		if (data == null) {
			return;
		}
		if (myDataMan.execute(data)) {
			myDataMan.commit();
		} else {
			myDataMan.rollback();
		}
	}

	/**
	 * Returns true for a null or empty list. It stops at the first failing record, while the
	 * records before it stay committed. parent.tweetAlertData is called right after the ALL_DATA
	 * step, whether or not that step succeeded, and before the record is committed.
	 */
	public boolean saveTweetData(Collection<PGNetData> tweetList, PGNetController parent) {
		if (connection == null) {
			return false;
		}
		if (allDataMan == null) {
			return false;
		}
		if (tweetList == null || tweetList.isEmpty()) {
			return true;
		}
		boolean rc = true;
		for (PGNetData data : tweetList) {
			rc = allDataMan.execute(data);
			if (data.hasAlertData()) {
				parent.tweetAlertData(data);
			}
			if (rc) {
				rc = usrMan.execute(data);
			}
			if (rc) {
				rc = locMan.execute(data);
			}

			if (!rc) {
				// Because the connection is shared, this also undoes this record's USER_INFO and
				// LOCATION_INDEX writes.
				allDataMan.rollback();
				break;
			} else {
				rc = allDataMan.commit();
				if (!rc) {
					break;
				}
			}
		}

		return rc;
	}

	/**
	 * Stops at the first table that can be neither found nor created; the tables already created
	 * stay in place.
	 */
	private boolean checkTables(Connection con) {
		if (!verifyEnvCodeTable(con)) {
			return false;
		}
		if (!verifyMyDataTable(con)) {
			return false;
		}
		if (!verifyLocationIndexTable(con)) {
			return false;
		}
		if (!verifyAllDataTable(con)) {
			return false;
		}
		if (!verifyPointOfInterestTable(con)) {
			return false;
		}
		if (!verifyUserInfoTable(con)) {
			return false;
		}
		if (!verifyTweetQueue(con)) {
			return false;
		}
		return true;
	}

	/**
	 * Derby stores unquoted names in upper case in SYS.SYSTABLES, so callers pass upper-case
	 * names. Only a count of exactly 1 returns true, and any error reads as absent, so the caller
	 * tries to create the table.
	 */
	private boolean existsTable(Connection con, String tableName) {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("SELECT COUNT(TABLENAME) FROM SYS.SYSTABLES WHERE TABLENAME = ?");
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		ResultSet rs;
		try {
			ps.setString(1, tableName);
			rs = ps.executeQuery();
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				ps.close();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
			return false;
		}
		int cnt = 0;
		try {
			if (rs.next()) {
				cnt = rs.getInt(1);
			}
		} catch (SQLException e) {
			cnt = -1;
			e.printStackTrace();
		}
		try {
			rs.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		if (cnt == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Each statement is committed separately, so on the first failure the abort statements are
	 * what remove the partial result, and their own failures are ignored. Example: MY_DATA is
	 * created but its first index fails, so "Drop table MY_DATA" runs and the method returns
	 * false.
	 */
	private boolean createTable(Connection con, String[] createSql, String[] abortSql) {
		boolean rc = true;
		for (String sql : createSql) {
			rc = execUpd(con, sql);
			if (!rc) {
				break;
			}
		}
		if (rc) {
			return true;
		}
		for (String sql : abortSql) {
			execUpd(con, sql);
		}
		return false;
	}

	/**
	 * Commits on success and rolls back on failure; a failing commit or rollback also counts as
	 * failure.
	 */
	private boolean execUpd(Connection con, String sql) {
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement(sql);
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
		boolean rc;
		try {
			ps.executeUpdate();
			rc = true;
		} catch (SQLException e) {
			e.printStackTrace();
			rc = false;
		}
		try {
			if (rc) {
				con.commit();
			} else {
				con.rollback();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			rc = false;
		}
		try {
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return rc;
	}

	/**
	 * Does nothing when the table does not exist; a failing drop is rolled back and only printed.
	 */
	protected void dropTable(Connection con, String tableName) {
		if (!existsTable(con, tableName)) {
			return;
		}
		PreparedStatement ps = null;
		try {
			ps = con.prepareStatement("DROP TABLE " + tableName);
		} catch (SQLException e) {
			e.printStackTrace();
			return;
		}
		try {
			ps.executeUpdate();
			con.commit();
			System.err.println(tableName + " is now dropped.");
		} catch (SQLException e) {
			e.printStackTrace();
			try {
				con.rollback();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
		try {
			ps.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * MY_DATA allows a single row per timestamp; mask_flag defaults to 0 and record_revision to
	 * revision 1.
	 */
	private boolean verifyMyDataTable(Connection con) {
		if (existsTable(con, "MY_DATA")) {
			return true;
		}
		boolean rc = createTable(con,
				new String[]{
						"Create Table MY_DATA (" +
								"timestamp TIMESTAMP NOT NULL, " +
								"screen_name VARCHAR(18), " +
								"x INTEGER, " +
								"y INTEGER, " +
								"env_code  INTEGER, " +
								"dose_rate NUMERIC(6, 3), " +
								"ra6_rate NUMERIC(6, 3)," +
								"ra48_rate NUMERIC(6, 3)," +
								"base_rate NUMERIC(6, 3)," +
								"std_err   NUMERIC(5, 3), " +
								"cpm       NUMERIC(7, 3), " +
								"live_time NUMERIC(3, 0)," +
								"mask_flag NUMERIC(1, 0) NOT NULL WITH DEFAULT 0," +
								"record_revision NUMERIC(3, 0) NOT NULL WITH DEFAULT " + CURRENT_RECORD_REVISION + "," +
								"primary key (timestamp) " +
								")  ",
						"Create Index MY_DATA_IDX_01 on MY_DATA (x ASC,y ASC,timestamp ASC)",
						"Create Index MY_DATA_IDX_02 on MY_DATA (x ASC,y ASC)"
				},
				new String[]{
						"Drop table MY_DATA"
				}
				);
		if (rc) {
			System.err.println("MY_DATA is now created.");
		}
		return rc;
	}

	/**
	 * The seed rows run in the same createTable batch, so a failed insert drops the whole table
	 * again.
	 */
	private boolean verifyEnvCodeTable(Connection con) {
		if (existsTable(con, "ENV_CODE")) {
			return true;
		}
		boolean rc = createTable(con,
				new String[]{
						"Create Table ENV_CODE (" +
								"env_code INTEGER NOT NULL, " +
								"description VARCHAR(64), " +
								"primary key (env_code) " +
								")  ",
						"Insert into ENV_CODE(env_code, description) values(0, '測定条件非公開')",
						"Insert into ENV_CODE(env_code, description) values(1, '屋外')",
						"Insert into ENV_CODE(env_code, description) values(2, '屋外(地表直近)')",
						"Insert into ENV_CODE(env_code, description) values(3, '屋外(地上50cm位)')",
						"Insert into ENV_CODE(env_code, description) values(4, '屋外(地上1m位)')",
						"Insert into ENV_CODE(env_code, description) values(5, '屋外(地上2-3m位)')",
						"Insert into ENV_CODE(env_code, description) values(6, '屋外(高所)')",
						"Insert into ENV_CODE(env_code, description) values(10, '室内')",
						"Insert into ENV_CODE(env_code, description) values(20, '室内(木造等)')",
						"Insert into ENV_CODE(env_code, description) values(21, '室内(木造等 1階)')",
						"Insert into ENV_CODE(env_code, description) values(22, '室内(木造等 中層)')",
						"Insert into ENV_CODE(env_code, description) values(29, '室内(木造等 最上階)')",
						"Insert into ENV_CODE(env_code, description) values(30, '室内(鉄筋等)')",
						"Insert into ENV_CODE(env_code, description) values(31, '室内(鉄筋等 1階)')",
						"Insert into ENV_CODE(env_code, description) values(32, '室内(鉄筋等 低層)')",
						"Insert into ENV_CODE(env_code, description) values(33, '室内(鉄筋等 中層)')",
						"Insert into ENV_CODE(env_code, description) values(34, '室内(鉄筋等 高層)')",
						"Insert into ENV_CODE(env_code, description) values(39, '室内(鉄筋等 最上階)')",
						"Insert into ENV_CODE(env_code, description) values(40, '地下')",
						"Insert into ENV_CODE(env_code, description) values(99, 'その他')"
				},
				new String[]{
						"Drop table ENV_CODE"
				}
				);
		if (rc) {
			System.err.println("ENV_CODE is now created.");
		}
		return rc;
	}

	/**
	 * ALL_DATA_IDX_03 matches the lookups by screen_name, x, y and descending timestamp used in
	 * postprocess and calcStatisticalValues.
	 */
	private boolean verifyAllDataTable(Connection con) {
		if (existsTable(con, "ALL_DATA")) {
			return true;
		}
		boolean rc = createTable(con,
				new String[]{
						"Create Table ALL_DATA (" +
								"timestamp TIMESTAMP NOT NULL, " +
								"screen_name VARCHAR(18) NOT NULL, " +
								"x INTEGER, " +
								"y INTEGER, " +
								"env_code  INTEGER, " +
								"dose_rate NUMERIC(6, 3), " +
								"live_time NUMERIC(3, 0)," +
								"ra6_rate NUMERIC(6, 3)," +
								"ra48_rate NUMERIC(6, 3)," +
								"base_rate NUMERIC(6, 3)," +
								"alert_flag NUMERIC(3, 0) NOT NULL WITH DEFAULT 0," +
								"record_revision NUMERIC(3, 0) NOT NULL WITH DEFAULT " + CURRENT_RECORD_REVISION + "," +
								"primary key (timestamp, screen_name) " +
								")",
						"Create Index ALL_DATA_IDX_01 on ALL_DATA (timestamp ASC,x ASC,y ASC)",
						"Create Index ALL_DATA_IDX_02 on ALL_DATA (x ASC,y ASC)",
						"Create Index ALL_DATA_IDX_03 on ALL_DATA (screen_name ASC,x ASC,y ASC,timestamp DESC)"
				},
				new String[]{
						"Drop table ALL_DATA"
				}
				);
		if (rc) {
			System.err.println("ALL_DATA is now created.");
		}
		return rc;
	}

	private boolean verifyLocationIndexTable(Connection connection) {
		if (existsTable(connection, "LOCATION_INDEX")) {
			return true;
		}
		boolean rc = createTable(connection,
				new String[]{
						"Create Table LOCATION_INDEX (" +
								"x INTEGER NOT NULL, " +
								"y INTEGER NOT NULL, " +
								"location    VARCHAR(64),  " +
								"location_en VARCHAR(128), " +
								"primary key (x, y)" +
								")  "
				},
				new String[]{
						"Drop table LOCATION_INDEX"
				}
				);
		if (rc) {
			System.err.println("LOCATION_INDEX is now created.");
		}
		return rc;
	}

	private boolean verifyUserInfoTable(Connection connection) {
		if (existsTable(connection, "USER_INFO")) {
			return true;
		}
		boolean rc = createTable(connection,
				new String[]{
						"Create Table USER_INFO (" +
								"screen_name VARCHAR(18) NOT NULL, " +
								"granted  NUMERIC(1, 0) NOT NULL WITH DEFAULT 0, " +
								"blocked  NUMERIC(1, 0) NOT NULL WITH DEFAULT 0, " +
								" primary key (screen_name)" +
								")  "
				},
				new String[]{
						"Drop table USER_INFO"
				}
				);
		if (rc) {
			System.err.println("USER_INFO is now created.");
		}
		return rc;
	}

	private boolean verifyPointOfInterestTable(Connection connection) {
		if (existsTable(connection, "POINT_OF_INTEREST")) {
			return true;
		}
		boolean rc = createTable(connection,
				new String[]{
						"Create Table POINT_OF_INTEREST (" +
								"lat NUMERIC(9, 6) NOT NULL, " +
								"lng NUMERIC(9, 6) NOT NULL, " +
								"name VARCHAR(32), " +
								" name_en VARCHAR(64), " +
								"primary key (lat, lng)" +
								")  "
				},
				new String[]{
						"Drop table POINT_OF_INTEREST"
				}
				);
		if (rc) {
			System.err.println("POINT_OF_INTEREST is now created.");
		}
		return rc;
	}

	private boolean verifyTweetQueue(Connection connection) {
		if (existsTable(connection, "TWEET_QUEUE")) {
			return true;
		}
		boolean rc = createTable(connection,
				new String[]{
						"Create Table TWEET_QUEUE (" +
								"timestamp TIMESTAMP NOT NULL, " +
								"hash_code INTEGER NOT NULL, " +
								"flag INTEGER," +
								"immed SMALLINT," +
								"stub SMALLINT," +
								"message VARCHAR(480), " +
								" primary key (timestamp, hash_code)" +
								")  "
				},
				new String[]{
						"Drop table TWEET_QUEUE"
				}
				);
		if (rc) {
			System.err.println("TWEET_QUEUE is now created.");
		}
		return rc;
	}

	/**
	 * Recomputes alert_flag for every ALL_DATA row from its stored rates, without recomputing the
	 * averages. A null PGAlertInfo stores 0. Any row whose update does not hit exactly one row
	 * aborts the run with false. Nothing is committed here, so the caller decides.
	 */
	public static final boolean updateAllAlertFlags(Connection con) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		PreparedStatement psUpd = null;
		try {
			Timestamp ts;
			String username;
			ps = con.prepareStatement("select timestamp, screen_name, dose_rate, ra6_rate, ra48_rate, base_rate from all_data");
			psUpd = con.prepareStatement("update all_data set alert_flag = ? where timestamp = ? and screen_name = ?");
			rs = ps.executeQuery();
			while (rs.next()) {
				ts = rs.getTimestamp(1);
				username = rs.getString(2);
				BigDecimal dose_rate = rs.getBigDecimal(3);
				BigDecimal ra6_rate = rs.getBigDecimal(4);
				BigDecimal ra48_rate = rs.getBigDecimal(5);
				PGAlertInfo aInfo = PGAlertInfo.getInstance(dose_rate, rs.getBigDecimal(6), ra6_rate, ra48_rate);
				psUpd.clearParameters();
				if (aInfo == null) {
					psUpd.setInt(1, 0);
				} else {
					psUpd.setInt(1, aInfo.getCode());
				}
				psUpd.setTimestamp(2, ts);
				psUpd.setString(3, username);
				if (psUpd.executeUpdate() != 1) {
					throw new SQLException("all data update failed, timestamp = " + ts + ", screen_name = " + username);
				}
			}

			rs.close();
			rs = null;
			ps.close();
			ps = null;
			psUpd.close();
			psUpd = null;
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (psUpd != null) {
				try {
					psUpd.close();
					psUpd = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * For each timestamp, reads up to 48 of the newest non-null readings at or before it and
	 * updates that row. Example: with 10 readings whose newest six sum to 0.665, ra6 is 0.665 / 6
	 * = 0.11083, rounded to 0.111, and with fewer than 48 readings ra48 and base_rate are set to
	 * NULL and alert_flag to 0.
	 */
	private static final void calcStatisticalValues(
			Connection con, String username, long x, long y, List<Timestamp> timestamps, PGNetData data) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			for (Timestamp ts : timestamps) {
				// The base-rate window is the 31 days ending at ts.
				Timestamp from = new Timestamp(ts.getTime() - PGNetController.BASE_RATE_LOOK_BACK_PERIOD);
				int recCnt48 = 0;
				int alertFlag = 0;
				long lastTimestamp = Long.MAX_VALUE;
				BigDecimal latestDoseRate = null;
				BigDecimal ra6Total = BigDecimal.ZERO;
				BigDecimal ra48Total = BigDecimal.ZERO;
				BigDecimal ra6 = null;
				BigDecimal ra48 = null;
				BigDecimal base = null;
				BigDecimal tmp = null;

				// ts以前の直近最大48件の線量率を新しい順に取得する
				ps = con.prepareStatement(
						"select dose_rate, alert_flag, timestamp from all_data where screen_name = ? and x = ? and y = ? and timestamp <= ? and dose_rate is not null order by timestamp desc fetch first 48 rows only");

				ps.setString(1, username);
				ps.setLong(2, x);
				ps.setLong(3, y);
				ps.setTimestamp(4, ts);
				rs = ps.executeQuery();
				while (rs.next()) {
					tmp = rs.getBigDecimal(1);
					// The first row is the newest reading at or before ts; for timestamps from
					// postprocess this is the row at ts itself.
					if (recCnt48 == 0) {
						latestDoseRate = tmp;
						lastTimestamp = rs.getTimestamp(3).getTime();
					}
					// The second-newest row's stored alert_flag, i.e. the previous reading's flag,
					// is handed to setAlertFlags.
					if (recCnt48 == 1) {
						alertFlag = rs.getInt(2);
					}
					if (recCnt48 < 6) {
						ra6Total = ra6Total.add(tmp);
					}
					ra48Total = ra48Total.add(tmp);
					++recCnt48;
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
				// An average is computed only when its window is full; both divisions keep 3
				// decimals with HALF_EVEN rounding.
				if (recCnt48 >= 6) {
					ra6 = ra6Total.divide(BD6, 3, RoundingMode.HALF_EVEN);
				}
				if (recCnt48 == 48) {
					ra48 = ra48Total.divide(BD48, 3, RoundingMode.HALF_EVEN);
				}

				if (ra48 != null) {
					// The range includes ts, so the row's own earlier base_rate takes part. MIN
					// ignores NULLs and returns NULL when none exists, and the smaller of that
					// minimum and ra48 becomes base. Example: a minimum of 0.095 with ra48 0.100
					// gives base 0.095.
					ps = con.prepareStatement("select min(base_rate) from all_data where screen_name = ? and x = ? and y = ? and timestamp between ? and ?");
					ps.setString(1, username);
					ps.setLong(2, x);
					ps.setLong(3, y);
					ps.setTimestamp(4, from);
					ps.setTimestamp(5, ts);
					rs = ps.executeQuery();
					rs.next();
					tmp = rs.getBigDecimal(1);
					rs.close();
					rs = null;
					ps.close();
					ps = null;
					if (tmp == null) {
						base = ra48;
					} else if (tmp.compareTo(ra48) < 0) {
						base = tmp;
					} else {
						base = ra48;
					}
				}

				// With fewer than 6 readings the row is left as written.
				if (ra6 != null) {
					ps = con.prepareStatement("update all_data set ra6_rate = ?, ra48_rate = ?, base_rate = ?, alert_flag = ?" +
							" where timestamp = ? and screen_name = ?");
					ps.setBigDecimal(1, ra6);
					if (ra48 == null) {
						ps.setNull(2, java.sql.Types.NUMERIC);
						ps.setNull(3, java.sql.Types.NUMERIC);
						ps.setInt(4, 0);
					} else {
						PGAlertInfo aInfo = getAlertInfo(latestDoseRate, ra6, ra48, base);
						ps.setBigDecimal(2, ra48);
						ps.setBigDecimal(3, base);
						if (aInfo == null) {
							ps.setInt(4, 0);
						} else {
							ps.setInt(4, aInfo.getCode());
						}
						// Only the record being saved gets its in-memory alert state set; later
						// rows are changed in the database only.
						if (data != null && data.getSqlTimestamp().equals(ts)) {
							data.setAlertFlags(aInfo, alertFlag, lastTimestamp);
						}
					}
					ps.setTimestamp(5, ts);
					ps.setString(6, username);
					ps.executeUpdate();
					ps.close();
					ps = null;
				}
			}
		} catch (SQLException e) {
			// Rethrown so that postprocess returns false and the record is rolled back.
			throw e;
		} finally {
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
			if (ps != null) {
				try {
					ps.close();
					ps = null;
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
