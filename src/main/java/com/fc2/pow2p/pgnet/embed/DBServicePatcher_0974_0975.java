/*
 * Marks rows of all_data for another pass by raising record_revision from 1 to 2 when they are
 * missing from an embedded per-account list. upgradeData decodes the list in messageIds into a map
 * from screen name to a set of timestamps. It takes the smallest timestamp over all accounts as a
 * cutoff. It then walks every revision-1 all_data row later than the cutoff whose my_data
 * counterpart has mask_flag 0 or 3. Rows whose screen name and timestamp appear in the map are
 * left alone, and every other row is updated through a second prepared statement while the first
 * result set is still open; tables are not changed.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGLog;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jetty.util.ajax.JSON;

/**
 * 一覧中の最古のタイムスタンプより後の record_revision 1 の全エントリについて、
 * アカウントごとのタイムスタンプ一覧に含まれなければ record_revision を 2 に更新する。
 */
public class DBServicePatcher_0974_0975 extends DBServiceMigratorBase {

	/**
	 * Private, so the patch is run only through patch.
	 */
	private DBServicePatcher_0974_0975(Connection con) {
		super(con);
	}
	
	/**
	 * Returns the result of the base class's execute, or false when an SQLException was caught and
	 * printed.
	 */
	public static boolean patch(Connection con) {
		boolean result = false;
		try {
			DBServicePatcher_0974_0975 patcher = new DBServicePatcher_0974_0975(con);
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
	
	/**
	 * JSON object keyed by screen_name; each array holds millisecond values that are compared with
	 * all_data timestamps after Timestamp.getTime, so a match needs the very same millisecond.
	 */
	private static final String messageIds = "{\"account_a\":[" +	
		"1336813200000," +
		"1336815000000," +
		"1336816800000," +
		"1336818600000," +
		"1336820400000," +
		"1336822200000," +
		"1336824000000," +
		"1336825800000," +
		"1336827600000," +
		"1336845600000," +
		"1336847400000," +
		"1336968000000," +
		"1336969800000," +
		"1336971600000," +
		"1336973400000," +
		"1336975200000," +
		"1336977000000," +
		"1336978800000," +
		"1336980600000," +
		"1336982400000," +
		"1336984200000," +
		"1336986000000," +
		"1336987800000," +
		"1336989600000," +
		"1336991400000," +
		"1336993200000," +
		"1336995000000," +
		"1336996800000," +
		"1336998600000," +
		"1337000400000," +
		"1337002200000," +
		"1337004000000," +
		"1337005800000," +
		"1337007600000," +
		"1337009400000," +
		"1337011200000," +
		"1337013000000," +
		"1337014800000," +
		"1337016600000," +
		"1337018400000," +
		"1337020200000," +
		"1337022000000," +
		"1337023800000," +
		"1337025600000," +
		"1337027400000," +
		"1337029200000," +
		"1337031000000," +
		"1337032800000," +
		"1337034600000," +
		"1337036400000," +
		"1337038200000," +
		"1337040000000," +
		"1337041800000," +
		"1337043600000," +
		"1337045400000," +
		"1337047200000," +
		"1337049000000," +
		"1337050800000," +
		"1337052600000," +
		"1337054400000," +
		"1337056200000," +
		"1337058000000," +
		"1337059800000," +
		"1337061600000," +
		"1337063400000," +
		"1337065200000," +
		"1337067000000" +
		"]," +
		"\"account_b\":[" +	
		"1336919400000," +
		"1336921200000," +
		"1336923000000," +
		"1336924800000," +
		"1336926600000," +
		"1336928400000," +
		"1336930200000," +
		"1336932000000," +
		"1336933800000," +
		"1336935600000," +
		"1336937400000," +
		"1336939200000," +
		"1336941000000," +
		"1336942800000," +
		"1336944600000," +
		"1336946400000," +
		"1336948200000," +
		"1336950000000," +
		"1336951800000," +
		"1336953600000," +
		"1336955400000," +
		"1336957200000," +
		"1336959000000," +
		"1336960800000," +
		"1336962600000," +
		"1336964400000," +
		"1336966200000," +
		"1336968000000," +
		"1336969800000," +
		"1336971600000," +
		"1336973400000," +
		"1336975200000," +
		"1336977000000," +
		"1336978800000," +
		"1336980600000," +
		"1336982400000," +
		"1336984200000," +
		"1336987800000," +
		"1336989600000," +
		"1336991400000," +
		"1336993200000," +
		"1336995000000," +
		"1336996800000," +
		"1336998600000," +
		"1337000400000," +
		"1337002200000," +
		"1337004000000," +
		"1337005800000," +
		"1337007600000," +
		"1337011200000," +
		"1337013000000," +
		"1337014800000," +
		"1337016600000," +
		"1337018400000," +
		"1337020200000," +
		"1337022000000," +
		"1337023800000," +
		"1337025600000," +
		"1337027400000," +
		"1337029200000," +
		"1337031000000," +
		"1337032800000," +
		"1337034600000," +
		"1337036400000," +
		"1337038200000," +
		"1337040000000," +
		"1337041800000," +
		"1337043600000," +
		"1337045400000," +
		"1337047200000," +
		"1337049000000," +
		"1337050800000," +
		"1337052600000," +
		"1337054400000," +
		"1337056200000," +
		"1337058000000," +
		"1337059800000," +
		"1337061600000," +
		"1337063400000," +
		"1337065200000," +
		"1337067000000" +
		"]," +
		"\"account_c\":[" +	
		"1336797000000," +
		"1336798800000," +
		"1336800600000," +
		"1336802400000," +
		"1336804200000," +
		"1336806000000," +
		"1336807800000," +
		"1336809600000," +
		"1336811400000," +
		"1336813200000," +
		"1336815000000," +
		"1336816800000," +
		"1336818600000," +
		"1336820400000," +
		"1336822200000," +
		"1336824000000," +
		"1336825800000," +
		"1336827600000," +
		"1336829400000," +
		"1336831200000," +
		"1336833000000," +
		"1336834800000," +
		"1336836600000," +
		"1336838400000," +
		"1336840200000," +
		"1336842000000," +
		"1336843800000," +
		"1336845600000," +
		"1336847400000," +
		"1336849200000," +
		"1336851000000," +
		"1336852800000," +
		"1336854600000," +
		"1336856400000," +
		"1336858200000," +
		"1336860000000," +
		"1336861800000," +
		"1336863600000," +
		"1336865400000," +
		"1336867200000," +
		"1336869000000," +
		"1336870800000," +
		"1336872600000," +
		"1336874400000," +
		"1336876200000," +
		"1336878000000," +
		"1336879800000," +
		"1336881600000," +
		"1336883400000," +
		"1336885200000," +
		"1336887000000," +
		"1336888800000," +
		"1336890600000," +
		"1336892400000," +
		"1336894200000," +
		"1336896000000," +
		"1336897800000," +
		"1336899600000," +
		"1336901400000," +
		"1336903200000," +
		"1336905000000," +
		"1336906800000," +
		"1336908600000," +
		"1336910400000," +
		"1336912200000," +
		"1336914000000," +
		"1336915800000," +
		"1336917600000," +
		"1336919400000," +
		"1336921200000," +
		"1336923000000," +
		"1336924800000," +
		"1336926600000," +
		"1336928400000," +
		"1336930200000," +
		"1336932000000," +
		"1336933800000," +
		"1336935600000," +
		"1336937400000," +
		"1336939200000," +
		"1336941000000," +
		"1336942800000," +
		"1336944600000," +
		"1336946400000," +
		"1336948200000," +
		"1336950000000," +
		"1336951800000," +
		"1336953600000," +
		"1336955400000," +
		"1336957200000," +
		"1336959000000," +
		"1336960800000," +
		"1336962600000," +
		"1336964400000," +
		"1336966200000," +
		"1336968000000," +
		"1336969800000," +
		"1336971600000," +
		"1336973400000," +
		"1336975200000," +
		"1336977000000," +
		"1336978800000," +
		"1336980600000," +
		"1336982400000," +
		"1336984200000," +
		"1336986000000," +
		"1336987800000," +
		"1336989600000," +
		"1336991400000," +
		"1336993200000," +
		"1336995000000," +
		"1336996800000," +
		"1336998600000," +
		"1337000400000," +
		"1337002200000," +
		"1337004000000," +
		"1337005800000," +
		"1337007600000," +
		"1337009400000," +
		"1337014800000," +
		"1337016600000," +
		"1337018400000," +
		"1337020200000," +
		"1337022000000," +
		"1337023800000," +
		"1337025600000," +
		"1337027400000," +
		"1337029200000," +
		"1337031000000," +
		"1337032800000," +
		"1337034600000," +
		"1337036400000," +
		"1337038200000," +
		"1337040000000," +
		"1337041800000," +
		"1337043600000," +
		"1337045400000," +
		"1337047200000," +
		"1337049000000," +
		"1337050800000," +
		"1337052600000," +
		"1337054400000," +
		"1337056200000," +
		"1337058000000," +
		"1337059800000," +
		"1337061600000," +
		"1337063400000," +
		"1337065200000," +
		"1337067000000" +
		"]" +
	"}";

	@Override
	protected boolean upgradeData() throws SQLException {
		PGLog.info("clear latest messageId");
		// Stays empty if the JSON cannot be decoded; the cutoff lookup then has nothing to read,
		// and TreeSet.first throws NoSuchElementException out of upgradeData.
		Map<String, Set<Long>> map = new HashMap<String, Set<Long>>();
		try {
			// The casts rely on Jetty's JSON parser returning objects as Map, arrays as Object[]
			// and whole numbers as Long; any other shape throws and lands in the catch below.
			@SuppressWarnings("unchecked")
			Map<String, Object[]> obj = (Map<String, Object[]>) JSON.parse(messageIds);
			for (String screenName: obj.keySet()) {
				// The set is put into the map before it is filled, so a cast failure partway
				// through leaves that account with only the timestamps read so far.
				Set<Long> timestamps = new HashSet<Long>();
				map.put(screenName, timestamps);
				Object[] objTs = obj.get(screenName);
				for (Object objT: objTs) {
					// Boxed Long values, so the contains check below matches the autoboxed long
					// taken from each row.
					timestamps.add((Long) objT);
				}
			}
			PGLog.trace(map);
		} catch (Throwable e) {
			// Throwable is caught, so a bad decode is only logged and the SQL phase still runs
			// with whatever the map holds.
			PGLog.info("Json decode failed", e);
		}
		
		// The inner join limits the walk to rows still present in my_data with mask_flag 0 or 3,
		// and the strict greater-than excludes rows at exactly the cutoff; with cutoff T, a row at
		// T is skipped and a row at T + 1800000 is checked.
		String qTs = "select a.timestamp, a.screen_name from all_data a inner join my_data b on a.timestamp = b.timestamp and a.screen_name = b.screen_name where a.record_revision = 1 and a.timestamp > ? and b.mask_flag in (0, 3) order by a.timestamp";
		// timestamp and screen_name together pick one row, so a normal update changes exactly one
		// row.
		String uTs = "update all_data set record_revision = 2 where timestamp = ? and screen_name = ?";
		PreparedStatement psQts = null;
		PreparedStatement psUTs = null;
		ResultSet rs = null;
		try {
			// 最小のタイムスタンプ取得
			TreeSet<Long> timestamps = new TreeSet<Long>();
			// Merging every account's set into one TreeSet gives a single cutoff, the smallest
			// timestamp over all accounts, not one per account.
			for (Set<Long> ts: map.values()) {
				timestamps.addAll(ts);
			}
			long safeTimestamp = timestamps.first().longValue();
			Timestamp minTimestamp = new Timestamp(safeTimestamp);
			PGLog.info("migrated olderst timestamp = " + minTimestamp);
			
			psQts = con.prepareStatement(qTs);
			// Prepared once and reused for each row; parameters are cleared before each use.
			psUTs = con.prepareStatement(uTs);
			psQts.clearParameters();
			psQts.setTimestamp(1, minTimestamp);
			// Rows arrive in ascending timestamp order, and updates run on the same connection
			// while this cursor is open.
			rs = psQts.executeQuery();
			int updateCount;
			while (rs.next()) {
				Timestamp t = rs.getTimestamp(1);
				String screenName = rs.getString(2);
				long rt = t.getTime();
				boolean contains = false;
				// A screen name absent from the map yields null, so contains stays false and all
				// of that account's rows past the cutoff get revision 2.
				Set<Long> set = map.get(screenName);
				if (set != null) {
					// Compares by value after rt is autoboxed to Long.
					contains = set.contains(rt);
				}
				PGLog.trace(screenName + " " + t + " is " + contains);
				// Only listed pairs keep revision 1; for example, a row at 1336986000000 is
				// updated for account_b, whose list skips that value, but kept for account_a,
				// whose list has it.
				if (!contains) {
					PGLog.info(t + " will be set to retweet.");
					psUTs.clearParameters();
					psUTs.setTimestamp(1, t);
					psUTs.setString(2, screenName);
					updateCount = psUTs.executeUpdate();
					// Logs true only when exactly one row changed; zero or several changed rows
					// log false.
					PGLog.info(t + " is set to retweet - " + (updateCount == 1));
				}
			}
		} catch (SQLException e) {
			// Rethrown as it is; the finally block closes the result set before both statements.
			throw e;
		} finally {
			if (rs != null) try { rs.close(); } catch (SQLException e) {}
			if (psUTs != null) try { psUTs.close(); } catch (SQLException e) {}
			if (psQts != null) try { psQts.close(); } catch (SQLException e) {}
		}
		
		// Returns true whenever no SQLException escaped, even when no row was updated.
		return true;
	}

}
