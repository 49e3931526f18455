/*
 * Fills gaps between my_data and all_data in a single pass guarded by a static flag. patch builds
 * an instance over the given connection and returns what the base class's execute returns;
 * upgradeData does the work by calling rescue. rescue first re-sends every unmasked my_data row
 * that has no all_data row with the same timestamp and screen_name. It then finds the earliest
 * half-hour row flagged 1 or 3 and, from that point on, recomputes running rates with
 * PGNetGCounter.AverageManager, inserting each row and saving and tweeting only rows with enough
 * counts. The three queries share the ps and rs variables, so each result is closed and nulled
 * before the next one opens.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.PGNetData;
import com.fc2.pow2p.pgnet.agent.PGNetGCounter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

/**
 * my_data を見て、まだ all_data に取り込まれていないデータを all_data に入れる。
 */
public class DBServicePatcher_0973_Deprecated extends DBServiceMigratorBase {
	
	/**
	 * Static, so the rescue runs at most once per loaded class, however many instances or
	 * connections call patch.
	 */
	private static boolean patched = false;

	private DBServicePatcher_0973_Deprecated(Connection con) {
		super(con);
	}
	
	/**
	 * Returns what execute returns, or false when an SQLException is caught; the exception is only
	 * printed and is not passed to the caller.
	 */
	public static boolean patch(Connection con) {
		boolean result = false;
		try {
			DBServicePatcher_0973_Deprecated patcher = new DBServicePatcher_0973_Deprecated(con);
			result = patcher.execute();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void upgradeTables() throws SQLException {
		// テーブルは変更しない。
	}

	@Override
	protected boolean upgradeData() throws SQLException {
		// The flag is set before any work, so a rescue that throws is not retried, and any later
		// call returns false at once.
		if (patched) return false;
		patched = true;
		System.err.println("all_data rescue process starts. (from controller#checkSubsystems)");
		PGNetController controller = PGNetController.getInstance();
		// Without a controller nothing can be rebuilt or sent, so the patch reports false, but the
		// flag stays set.
		if (controller == null) {
			System.err.println("all_data resuce process aborts");
			return false;
		}
		rescue(controller);
		System.err.println("all_data rescue process ends");
		return true;
	}

	private void rescue(PGNetController controller) throws SQLException {

		// my_data まだ取り込んでいない範囲を all_data に取り込む
		String qColumnStrings = "select a.timestamp, a.dose_rate, a.std_err, a.live_time, a.cpm, a.ra6_rate, a.ra48_rate, a.base_rate " +
				"from " +
				"my_data a " +
				"left outer join all_data b " +
				"on " +
				"a.timestamp = b.timestamp and a.screen_name = b.screen_name " +
				"where b.timestamp is null " +
				"and a.mask_flag = 0 " +
				"order by timestamp with ur";
		
		// my_data の最小タイムスタンプを得る
		String qMinString =
				"select min(a.timestamp) from my_data a " +
				" where (minute(a.timestamp) = 0 or minute(a.timestamp) = 30) " + // 30分単位の区切り
				"and a.mask_flag in (1, 3) " +
				" with ur";
		// 特定のタイムスタンプ以後取得
		String qSinceString = "select a.timestamp, a.dose_rate, a.std_err, a.live_time, a.cpm " +
				" from my_data a " +
				" where (minute(a.timestamp) = 0 or minute(a.timestamp) = 30) " + // 30分単位の区切り
				"and a.mask_flag in (0, 1, 3) " +
				"and a.timestamp >= ? " +
				"order by timestamp with ur";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			System.err.println(qColumnStrings);
			// Rows found here already carry their rate columns from my_data, so they are rebuilt
			// as they are and only saved and tweeted, without a call to insertDoseRate.
			ps = con.prepareStatement(qColumnStrings);
			rs = ps.executeQuery();
			while (rs.next()) {
				PGNetData data = controller.getData(rs.getTimestamp(1).getTime(),
						rs.getBigDecimal(2),
						rs.getBigDecimal(3),
						rs.getInt(4),
						rs.getBigDecimal(5), 
						rs.getBigDecimal(6), 
						rs.getBigDecimal(7), 
						rs.getBigDecimal(8),
						false,
						PGNetController.TWEET_QUANTIZER, // 30分
						true,
						null);
				controller.saveTweetData(Arrays.asList(data));
				controller.tweetDoseRate(data);
				System.err.println(data);
			}
			// Nulling after closing keeps the finally block from closing a handle twice and frees
			// ps and rs for the next query.
			rs.close();
			rs = null;
			ps.close();
			ps = null;
			
			System.err.println(qMinString);
			ps = con.prepareStatement(qMinString);
			rs = ps.executeQuery();
			// Stays null when no half-hour row has mask_flag 1 or 3, because min() then yields one
			// row holding null; the recomputation phase is then skipped.
			Timestamp dataStart = null;
			if (rs.next()) {
				dataStart = rs.getTimestamp(1);
			}
			rs.close();
			rs = null;
			ps.close();
			ps = null;
			
			PGNetGCounter.AverageManager averageManager;
			
			if (dataStart != null) {
				averageManager = new PGNetGCounter.AverageManager();
				// The manager is initialized with the controller's connection and dataStart before
				// any calculate call, and it is then fed rows in ascending timestamp order, as the
				// query sorts them.
				averageManager.initialize(controller.getConnection(), dataStart.getTime());
				System.err.println(qSinceString);
				ps = con.prepareStatement(qSinceString);
				ps.clearParameters();
				ps.setTimestamp(1, dataStart);
				rs = ps.executeQuery();
				while (rs.next()) {
					Timestamp t = rs.getTimestamp(1);
					long timestamp = t.getTime();
					BigDecimal doseRate = rs.getBigDecimal(2);
					BigDecimal stdErr = rs.getBigDecimal(3);
					int liveTimeSec = rs.getInt(4);
					BigDecimal cpm = rs.getBigDecimal(5);
					BigDecimal ra6Rate = null;
					BigDecimal ra48Rate = null;
					BigDecimal baseRate = null;
					boolean baseRateOverflow = false;
					try {
						// The returned array is read by position: 0 goes to ra6Rate, 1 to ra48Rate
						// and 2 to baseRate.
						BigDecimal[] lineTraceRates = averageManager.calculate(timestamp, doseRate);
						ra6Rate = lineTraceRates[0];
						ra48Rate = lineTraceRates[1];
						baseRate = lineTraceRates[2];
					} catch (PGNetGCounter.LowBatteryException e) {
						controller.notifyBatteryLow();
						baseRateOverflow = true;
					}
					PGNetData data = controller.getData(timestamp,
							doseRate,
							stdErr,
							liveTimeSec,
							cpm,
							ra6Rate, ra48Rate, baseRate,
							baseRateOverflow,
							PGNetController.TWEET_QUANTIZER, // 30分
							true,
							null);
					boolean commitTweet = false;
					// cpm times the live time, kept in whole minutes, rounded up, gives the raw
					// count; for example 1.2 cpm over 20 minutes gives 24 counts, which is below
					// the threshold of 25. A null cpm would throw here.
					int counts = (int) Math.ceil(cpm.doubleValue() * liveTimeSec);
					// Both conditions must hold: a row with 30 counts whose mask flag is not VALID
					// is inserted but neither saved nor tweeted.
					if (counts >= 25 && data.getMaskFlag() == PGNetData.MaskFlag.VALID) {
						// カウント数が十分な有効データのみ投稿対象
						commitTweet = true;
					}

					controller.insertDoseRate(data);

					// Twitter 投稿記録
					if (commitTweet) {
						controller.saveTweetData(Arrays.asList(data));
					}
					
					// Twitter 投稿
					if (commitTweet) {
						controller.tweetDoseRate(data);
					}
					System.err.println(data);
				}
				rs.close();
				rs = null;
				ps.close();
				ps = null;
			}
		} catch (SQLException e) {
			// Rethrown unchanged so the caller of upgradeData sees the failure, while the finally
			// block still closes whatever is open.
			throw e;
		} finally {
			if (rs != null) try { rs.close(); } catch (SQLException e) {}
	        if (ps != null) try { ps.close(); } catch (SQLException e) {}
		}
	}

}
