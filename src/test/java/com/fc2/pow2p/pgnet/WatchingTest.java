package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;

import com.fc2.pow2p.pgnet.agent.PGNetWatchBot;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import twitterstub.TwitterStub;

/** Other users' coded posts are found, checked by their hash and saved into ALL_DATA. */
public class WatchingTest {

	private static final long HOUR = 3600000L;
	private final long base = System.currentTimeMillis() / HOUR * HOUR - 48 * HOUR;

	private String coded(String tag, String user, int hour) {
		return new PGNetData(tag, base + hour * HOUR, 60, 30, 0.12, 0.01, 30, "札幌", 1, user, null, 0.1, 0.11, 0.1, true).toString();
	}

	@Test
	public void codedPostsAreCollected() throws Exception {
		TwitterStub stub = new TwitterStub(TwitterStub.DEFAULT_PORT);
		stub.start();
		stub.post("bob", coded("#Radidas", "bob", 1));
		stub.post("bob", coded("#Other", "bob", 2)); // not found by the search, only in bob's timeline
		String forged = coded("#Radidas", "bob", 3);
		stub.post("carol", forged); // bob's hash under carol's name
		stub.post("bob", forged.substring(0, forged.length() - 8) + "0badc0de");
		stub.post("dave", "#Radidas こんにちは");
		File home = Ui.newHome();
		Ui.settings(home, Ui.loggedIn(stub, "alice", "autoStart", "0"));
		PGNetController c = Ui.start();

		Ui.waitFor(60, () -> hours(c, "bob").size() == 2);
		assertEquals(Set.of(1L, 2L), hours(c, "bob"));
		assertEquals(Set.of(), hours(c, "carol"));
		Ui.waitFor(10, () -> Ui.settings(home).getProperty("latestMsgId") != null);

		// a first search that fills its page goes on to read the older pages back
		stub.post("erin", coded("#Radidas", "erin", 4));
		for (int i = 0; i < 100; i++) {
			stub.post("dave", "#Radidas こんにちは " + i);
		}
		PGNetWatchBot watcher = new PGNetWatchBot(c, Long.MIN_VALUE, "#Radidas");
		PGNetTwitter twitter = new PGNetTwitter(c);
		twitter.login(Ui.settings(home).getProperty("accessKey"), Ui.settings(home).getProperty("accessSecret"));
		watcher.setTwitter(twitter);
		watcher.start();
		Ui.waitFor(60, () -> hours(c, "erin").size() == 1);
		watcher.update(null, PGNetController.CMD_STOP);
	}

	private Set<Long> hours(PGNetController c, String user) throws Exception {
		Set<Long> hours = new HashSet<Long>();
		try (Connection con = c.getConnection();
				PreparedStatement ps = con.prepareStatement("select timestamp from all_data where screen_name = ?")) {
			ps.setString(1, user);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					hours.add((rs.getTimestamp(1).getTime() - base) / HOUR);
				}
			}
		}
		return hours;
	}
}
