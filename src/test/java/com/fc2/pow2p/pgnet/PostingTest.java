package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fc2.pow2p.pgnet.agent.PGNetTweetBot;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

import org.junit.Test;

import twitterstub.TwitterStub;

/**
 * Posting. The program's own bot posts one message each 45 seconds; here each restart of
 * the bot, as at the next start, posts the head of the queue kept in TWEET_QUEUE at once.
 */
public class PostingTest {

	@Test
	public void queuedMessagesArePostedAfterARestart() throws Exception {
		TwitterStub stub = new TwitterStub(TwitterStub.DEFAULT_PORT);
		stub.start();
		File home = Ui.newHome();
		Ui.settings(home, Ui.loggedIn(stub, "alice", "autoStart", "0"));
		PGNetController c = Ui.start();
		Ui.waitFor(20, () -> "alice".equals(c.getScreenName()));

		// posting stops while the sharing settings are edited: messages wait in TWEET_QUEUE
		Thread unlock = new Thread(() -> c.toggleSharingSettingsLock(null));
		unlock.start();
		Ui.answer("confirmUnlockSharingSetupTitle", JOptionPane.YES_OPTION);
		unlock.join();

		c.startMeasure();
		// Starting to measure queues one message, the greeting posted first below.
		Ui.waitFor(30, () -> queue(c).size() == 1);
		// stopMeasure also asks first. Its answer is given from this thread, and the stop queues
		// the end-of-measuring message.
		Thread stop = new Thread(() -> c.stopMeasure(null, false));
		stop.start();
		Ui.answer("PGNetController.msg.stop.title", JOptionPane.YES_OPTION);
		stop.join();
		// Rounds the current time down to a multiple of TWEET_QUANTIZER, the half-hour boundary
		// the counter would use.
		long halfHour = System.currentTimeMillis() / PGNetController.TWEET_QUANTIZER * PGNetController.TWEET_QUANTIZER;
		// the half-hourly reading, as the counter hands it on
		PGNetData reading = c.getData(halfHour, new BigDecimal("0.10"), new BigDecimal("0.02"), 30, new BigDecimal("1.35"),
				null, null, new BigDecimal("0.10"), false, PGNetController.TWEET_QUANTIZER, true, null);
		c.tweetDoseRate(reading);
		// the user's own reading far above its base rate raises the alert
		PGNetData high = c.getData(halfHour - PGNetController.TWEET_QUANTIZER, new BigDecimal("1.00"), new BigDecimal("0.20"), 30,
				new BigDecimal("13.5"), null, null, new BigDecimal("0.10"), false, PGNetController.TWEET_QUANTIZER, true, null);
		assertEquals(PGNetData.MaskFlag.VALID, high.getMaskFlag());
		c.insertDoseRate(high);
		assertTrue(c.saveTweetData(List.of(high)));
		// Queued: the greeting, the stop message, the reading and the alert.
		assertEquals(4, queue(c).size());

		PGNetTwitter twitter = new PGNetTwitter(c);
		assertEquals(PGNetTwitter.LoginState.SUCCESS, twitter.login(Ui.settings(home).getProperty("accessKey"),
				Ui.settings(home).getProperty("accessSecret")));
		// This order follows the queue order: immediate messages first, then the oldest.
		String[] expected = {"おはよう！これから計測をはじめます。", "#Radidas_Alert", "計測終了", reading.toString()};
		for (String text : expected) {
			int before = stub.statuses().size();
			// Each bot run posts one message and is then stopped, so the bot is restarted for each
			// expected text.
			runBot(c, twitter, false, () -> stub.statuses().size() > before);
			String posted = last(stub).text;
			assertTrue(posted, posted.contains(text));
		}
		assertTrue(queue(c).isEmpty());

		// when idle, valid readings of the last 3 days are posted again
		int before = stub.statuses().size();
		runBot(c, twitter, false, () -> stub.statuses().size() > before);
		assertEquals(high.toString(), last(stub).text);

		// stealth mode logs instead of posting
		File log = new File(home, "Radidas/log/radidas.log");
		int count = stub.statuses().size();
		// In stealth mode the given message only appears in the log, and the count of statuses
		// stays the same.
		runBot(c, twitter, true, () -> new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8)
				.contains("[captured tweet:ステルス確認]"), "ステルス確認");
		assertEquals(count, stub.statuses().size());

		// a duplicate is not tried again, any other failure is
		try {
			// Posting the same text again is rejected as a duplicate, which is not retried. A
			// connection failure after the server stops is retryable.
			twitter.updateStatus(reading.toString());
			fail();
		} catch (PGNetTwitter.PGTwitterException e) {
			assertFalse(e.isRetryable());
		}
		stub.stop();
		try {
			twitter.updateStatus("stand-in is down");
			fail();
		} catch (PGNetTwitter.PGTwitterException e) {
			assertTrue(e.isRetryable());
		}
	}

	private static TwitterStub.Status last(TwitterStub stub) {
		List<TwitterStub.Status> all = stub.statuses();
		return all.get(all.size() - 1);
	}

	/** Starts a tweet bot as the program does, with the given messages, until done holds; then stops it. */
	private static void runBot(PGNetController c, PGNetTwitter twitter, boolean stealth, Callable<Boolean> done,
			String... messages) throws Exception {
		PGNetTweetBot bot = new PGNetTweetBot(c, stealth);
		bot.setTwitter(twitter);
		bot.setEnabled(true);
		for (String m : messages) {
			bot.tweet(m, false);
		}
		bot.start();
		Ui.waitFor(20, done);
		// CMD_STOP through update ends the bot thread. join waits at most 5 seconds.
		bot.update(null, PGNetController.CMD_STOP);
		bot.join(5000);
	}

	private static List<String> queue(PGNetController c) throws Exception {
		List<String> messages = new ArrayList<String>();
		try (Connection con = c.getConnection();
				ResultSet rs = con.createStatement().executeQuery("select message from tweet_queue order by immed desc, timestamp")) {
			while (rs.next()) {
				messages.add(rs.getString(1));
			}
		}
		return messages;
	}
}
