/*
 * Tests how PGAlertInfo picks an alert definition from a reading and its averages. It also tests
 * how PGNetData's coded text round-trips, how decoding holds up under parallel threads, how alert
 * messages read and what PGAlertInfo.main prints. The helpers turn strings into BigDecimal and
 * pass null through to stand for a missing value.
 */
package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

/** The alert rules and the coded post format. */
public class AlertFormatTest {

	private static BigDecimal bd(String s) {
		return s == null ? null : new BigDecimal(s);
	}

	/**
	 * The arguments run in getInstance's order: raw value, base, 6-reading average, 48-reading
	 * average.
	 */
	private static PGAlertInfo alert(String value, String base, String ra6, String ra48) {
		return PGAlertInfo.getInstance(bd(value), bd(base), bd(ra6), bd(ra48));
	}

	@Test
	public void mostSeriousDefinitionWhoseThresholdsAreBothPassed() {
		// 2.2 times the base and 0.07 above it: the alert on the raw reading
		assertEquals("警報", alert("2.3", "1.0", null, null).getCategoryShortName());
		// 1.7 times but not 2.2 times: the warning
		assertEquals("注意報", alert("1.8", "1.0", null, null).getCategoryShortName());
		// ratio passed, margin not: a small base needs the absolute margin too
		assertNull(alert("0.030", "0.004", null, null));
		// a short-term average alert outranks a raw warning
		PGAlertInfo both = alert("1.8", "1.0", "1.5", null);
		assertEquals("警報", both.getCategoryShortName());
		assertEquals("短時間線量増加", PGAlertInfo.getAlertShortName(both.getCode()));
		// With no base rate even a high value raises nothing, and with no raw value high averages
		// raise nothing either.
		assertNull(alert("5.0", null, null, null));
		assertNull(alert(null, "1.0", "5.0", "5.0"));
	}

	private static PGNetData data(String user, String dose, String base) {
		// The fixed time, coordinates 57 and 25, location 港 and condition 1 are what the expected
		// prefix below shows.
		return new PGNetData("#Radidas", 1338000000000L, 57, 25, bd(dose), bd("0.02"), 30, "港", 1, user, bd("13.5"),
				bd(base), bd("0.11"), bd("0.10"), true);
	}

	@Test
	public void codedFormatRoundTripsAndIsChecked() {
		String text = data("alice", "0.12", "0.1").toString();
		// The 0.10 passed as an average appears as 0.1, so trailing zeros are dropped in the text.
		assertTrue(text, text.startsWith("#Radidas 2012/05/26 11:40(JST),0.12±0.02μSv/h,in30min,港,57,25,1,0.1,0.11,0.1 "));
		PGNetData back = PGNetData.decode("alice", text);
		assertEquals(text, back.toString());
		assertEquals(new BigDecimal("0.12"), back.getDoseRate());
		// The reading was built with true, but the decoded copy reports false, so this flag does
		// not travel in the text.
		assertEquals(false, back.isDirect());
		// The hash ties the text to its user name, so decoding as another user yields null, and so
		// does changing the last character.
		assertNull("other user", PGNetData.decode("bob", text));
		assertNull("wrong hash", PGNetData.decode("alice", text.substring(0, text.length() - 1) + "x"));
		String noRates = new PGNetData("#Radidas", 1338000000000L, 57, 25, 0.5, null, 30, "港", 1, "alice", null, null, null,
				null, true).toString();
		assertNull(PGNetData.decode("alice", noRates).getBaseRate());
		// Text without a hash yields null rather than an exception.
		assertNull(PGNetData.decode("alice", "no hash"));
	}

	@Test
	public void codedFormatHoldsUnderConcurrentUse() throws Exception {
		// Four tasks each decode and print the same text 3000 times and return the first result
		// that differs, so a failing assert shows the wrong string.
		String text = data("alice", "0.12", "0.1").toString();
		List<Future<String>> results = new ArrayList<Future<String>>();
		ExecutorService pool = Executors.newFixedThreadPool(4);
		for (int t = 0; t < 4; t++) {
			results.add(pool.submit(() -> {
				for (int i = 0; i < 3000; i++) {
					String back = PGNetData.decode("alice", text).toString();
					if (!text.equals(back)) {
						return back;
					}
				}
				return text;
			}));
		}
		for (Future<String> result : results) {
			assertEquals(text, result.get());
		}
		pool.shutdown();
	}

	@Test
	public void alertMessagesReadAsTheyAreBuilt() {
		PGNetData plain = data("alice", "0.12", "0.1");
		assertNull(plain.getAlertMessage());

		PGNetData high = data("alice", "1.0", "0.1");
		PGAlertInfo info = alert("1.00", "0.100", "0.110", "0.100");
		assertTrue(high.getAlertMessage(), high.getAlertMessage().startsWith("#Radidas_Alert 2012/05/26 11:40(JST) 【警報(新規)】 "));
		// The arguments are the alert, the previous code and the last alert time: the same code
		// reads as continuing, an earlier warning code reads as an update, and a time 30 minutes
		// after the reading reads as a past alert.
		high.setAlertFlags(info, info.getCode(), 1000L);
		assertTrue(high.getAlertMessage(), high.getAlertMessage().contains("【警報(継続)】"));
		int warning = alert("1.8", "1.0", null, null).getCode();
		high.setAlertFlags(info, warning, 2000L);
		assertTrue(high.getAlertMessage(), high.getAlertMessage().contains("【警報(更新)】"));
		// the last alert came after this reading
		high.setAlertFlags(info, warning, 1338000000000L + 1800000L);
		assertTrue(high.getAlertMessage(), high.getAlertMessage().contains("【警報(過去分)】"));

		// A null alert with a previous warning produces the message that the warning is cleared.
		plain.setAlertFlags(null, warning, 1000L);
		assertEquals("#Radidas_Alert 2012/05/26 11:40(JST) 【注意報解除】 瞬間線量注意が解消されました。", plain.getAlertMessage());
	}

	@Test
	public void mainPrintsTheDefinitions() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream err = System.err;
		// System.err is restored in finally, so later tests print normally even if main throws.
		System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			PGAlertInfo.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		String printed = out.toString(StandardCharsets.UTF_8);
		assertEquals(6, PGAlertInfo.CODE_NAME_MAP.size());
		for (String name : PGAlertInfo.CODE_NAME_MAP.values()) {
			assertTrue(name, printed.contains(name + ":{"));
		}
		// then the seven sample checks
		assertEquals(printed, 7, printed.split("\nout:", -1).length - 1);
	}
}
