/*
 * Checks that readings built by the controller's getData get the right mask flags and reach the
 * my_data and all_data tables. It also checks that older readings saved later recompute the
 * averages of later rows, and it tests AverageManager's low-battery rules. Both tests share one
 * controller and one TwitterStub, set up once before any test. The server is not started at that
 * point, so the first reading is made before login.
 */
package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fc2.pow2p.pgnet.agent.PGNetGCounter;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import twitterstub.TwitterStub;

/**
 * The readings that the counter hands on every 10 minutes (through the calls it makes),
 * and the low-battery rules of the average manager.
 */
public class RecordingTest {

	private static final long MIN10 = PGNetController.DB_INSERT_QUANTIZER;
	private static final long MIN30 = PGNetController.TWEET_QUANTIZER;

	/**
	 * Error 0.02, interval 10, count 13.5 and the half-hour span are fixed; a null string leaves
	 * that average or the base as null.
	 */
	private static PGNetData reading(PGNetController c, long time, String dose, String ra6, String ra48, String base, boolean lowBattery) {
		return c.getData(time, new BigDecimal(dose), new BigDecimal("0.02"), 10, new BigDecimal("13.5"),
				ra6 == null ? null : new BigDecimal(ra6), ra48 == null ? null : new BigDecimal(ra48),
				base == null ? null : new BigDecimal(base), lowBattery, MIN30, true, null);
	}

	private static TwitterStub stub;
	private static PGNetController c;

	@BeforeClass
	public static void startWithTheStandInDown() throws Exception {
		// the stand-in is down at start: the saved token cannot log in yet
		stub = new TwitterStub(TwitterStub.DEFAULT_PORT);
		Ui.settings(Ui.newHome(), Ui.loggedIn(stub, "alice", "autoStart", "0"));
		c = Ui.start();
	}

	@Test
	public void readingsReachTheTablesWithTheirMaskFlags() throws Exception {
		// This is the current time floored to the half hour, then moved back four half hours, so
		// the valid reading at h plus two half hours is still in the past.
		long h = System.currentTimeMillis() / MIN30 * MIN30 - 4 * MIN30;
		PGNetData notLoggedIn = reading(c, h, "0.10", null, null, null, false);
		assertEquals(PGNetData.MaskFlag.NOT_LOGGED_IN, notLoggedIn.getMaskFlag());
		c.insertDoseRate(notLoggedIn);

		stub.start();
		Ui.waitFor(45, () -> "alice".equals(c.getScreenName()));
		// These three readings differ only in time offset, averages and low-battery flag, and they
		// get the three flags asserted below.
		PGNetData internal = reading(c, h + MIN10, "0.11", null, null, null, false);
		PGNetData invalid = reading(c, h + MIN30, "0.12", "0.11", "0.10", "0.10", true);
		PGNetData valid = reading(c, h + 2 * MIN30, "0.50", "0.45", "0.40", "0.10", false);
		assertEquals(PGNetData.MaskFlag.INTERNAL, internal.getMaskFlag());
		assertEquals(PGNetData.MaskFlag.INVALID, invalid.getMaskFlag());
		assertEquals(PGNetData.MaskFlag.VALID, valid.getMaskFlag());
		for (PGNetData d : List.of(internal, invalid, valid)) {
			c.insertDoseRate(d);
		}
		// Only the valid reading is saved for posting, so it is the only row in all_data until the
		// loop below.
		assertTrue(c.saveTweetData(List.of(valid)));

		try (Connection con = c.getConnection()) {
			ResultSet rs = con.createStatement().executeQuery(
					"select mask_flag, screen_name, ra48_rate from my_data where timestamp > '2020-01-01 00:00:00' order by timestamp");
			// The rows come in time order: not logged in (3), internal (1), invalid (2), valid
			// (0); only flags 0 and 2 keep the user name, and only the valid row keeps its
			// 48-reading average, stored with three decimals.
			int[] flags = {3, 1, 2, 0};
			for (int flag : flags) {
				assertTrue(rs.next());
				assertEquals(flag, rs.getInt(1));
				assertEquals(flag == 1 || flag == 3 ? null : "alice", rs.getString(2));
				assertEquals(flag == 0 ? new BigDecimal("0.400") : null, rs.getBigDecimal(3));
			}
			rs = con.createStatement().executeQuery("select screen_name, x, y, dose_rate, ra6_rate, ra48_rate, base_rate, alert_flag from all_data");
			assertTrue(rs.next());
			assertEquals("alice", rs.getString(1));
			assertEquals(57, rs.getInt(2));
			assertEquals(new BigDecimal("0.500"), rs.getBigDecimal(4));
			assertEquals(new BigDecimal("0.450"), rs.getBigDecimal(5));
			assertEquals(new BigDecimal("0.100"), rs.getBigDecimal(7));
			// The stored alert flag must equal the code that PGAlertInfo gives for the same
			// values.
			assertEquals(PGAlertInfo.getInstance(new BigDecimal("0.50"), new BigDecimal("0.1"), new BigDecimal("0.45"),
					new BigDecimal("0.4")).getCode(), rs.getInt(8));
			rs = con.createStatement().executeQuery("select u.screen_name, l.location from user_info u, location_index l where l.x = 57 and l.y = 25");
			assertTrue(rs.next());
			assertEquals("alice", rs.getString(1));
			assertEquals("港", rs.getString(2));
		}

		// older readings saved later recompute the later ones: with six, the 6-reading average
		for (int i = 1; i <= 5; i++) {
			// Five readings of 0.10 at one to five half hours before h join all_data; together
			// with the valid 0.50 they make six, and the average for the valid row becomes (5 ×
			// 0.10 + 0.50) / 6 = 0.1667, stored as 0.167.
			assertTrue(c.saveTweetData(List.of(reading(c, h - i * MIN30, "0.10", null, null, null, false))));
		}
		try (Connection con = c.getConnection();
				PreparedStatement ps = con.prepareStatement("select ra6_rate from all_data where timestamp = ?")) {
			ps.setTimestamp(1, new Timestamp(h + 2 * MIN30));
			ResultSet rs = ps.executeQuery();
			assertTrue(rs.next());
			assertEquals(new BigDecimal("0.167"), rs.getBigDecimal(1));
		}
	}

	@Test
	public void lowBatteryRulesStopMeasuring() throws Exception {
		long y2000 = Timestamp.valueOf("2000-06-01 00:00:00").getTime();
		long y2001 = Timestamp.valueOf("2001-06-01 00:00:00").getTime();
		try (Connection con = c.getConnection();
				PreparedStatement ps = con.prepareStatement("insert into my_data(timestamp, dose_rate, ra48_rate, mask_flag) values(?, ?, ?, 0)")) {
			// a base rate of 0.2 a month before mid-2000
			ps.setTimestamp(1, new Timestamp(y2000 - 10 * MIN30));
			ps.setBigDecimal(2, new BigDecimal("0.2"));
			ps.setBigDecimal(3, new BigDecimal("0.2"));
			ps.executeUpdate();
			// 47 readings before mid-2001 whose daily average fell for 8 half hours in a row
			for (int i = 1; i <= 47; i++) {
				ps.setTimestamp(1, new Timestamp(y2001 - i * MIN30));
				ps.setBigDecimal(2, new BigDecimal("0.10"));
				// For i from 1 to 8 the average is 0.12 + i/100, so moving forward in time it
				// falls from 0.20 to 0.13; older rows have none.
				ps.setBigDecimal(3, i <= 8 ? new BigDecimal("0.12").add(new BigDecimal(i).movePointLeft(2)) : null);
				ps.executeUpdate();
			}
		}

		// below the absolute floor at once
		PGNetGCounter.AverageManager am = new PGNetGCounter.AverageManager();
		// Each check uses a new manager, so state left by one calculate call cannot affect the
		// next check.
		am.initialize(c.getConnection(), y2000);
		assertLowBattery(am, y2000 + MIN30, "0.01");
		// below 45 % of the base rate twice in a row
		am = new PGNetGCounter.AverageManager();
		am.initialize(c.getConnection(), y2000);
		// The first 0.08, which is 40 % of the 0.200 base, returns normally; only a second such
		// value half an hour later throws.
		assertEquals(new BigDecimal("0.200"), am.calculate(y2000 + MIN30, new BigDecimal("0.08"))[PGNetGCounter.AverageManager.BASE]);
		assertLowBattery(am, y2000 + 2 * MIN30, "0.08");
		// the daily average at its lowest after falling more than 6 times in a row
		am = new PGNetGCounter.AverageManager();
		am.initialize(c.getConnection(), y2001);
		// A value of 0.10 at the reference time continues the fall that started at 0.13.
		assertLowBattery(am, y2001, "0.10");

		// what the counter does then
		c.notifyBatteryLow();
		// The controller is told directly here; the counter would make this call when the
		// exception is raised.
		assertNotNull(Ui.label(c.getText("PGNetController.Geiger.BatteryLow.Msg")));
		assertEquals(PGNetController.ServerStatusCode.BATTERY_LOW, c.getServerStatusCode());
	}

	private static void assertLowBattery(PGNetGCounter.AverageManager am, long time, String rate) throws Exception {
		// Returning normally fails the test; the caught exception is the passing case.
		try {
			am.calculate(time, new BigDecimal(rate));
			fail("no low battery at " + rate);
		} catch (PGNetGCounter.LowBatteryException expected) {
			// the counter stops measuring on this
		}
	}
}
