/*
 * Runs as a thread that polls Twitter search for the configured condition, decodes each hit into
 * PGNetData and passes the batch to controller.saveTweetData. Each cycle runs up to three rounds
 * five seconds apart. The first search ever fetches the newest page, later ones ask only for ids
 * after latestMessageId, and once such a search returns less than a full page the remaining rounds
 * page backward from backMessageId. After a normal search it also rereads one recovery account's
 * timeline. The id marks move only when saveTweetData returns true.
 */
package com.fc2.pow2p.pgnet.agent;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetAgent;
import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.PGNetData;
import com.fc2.pow2p.pgnet.PGNetTwitter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import twitter4j.Paging;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Status;
import twitter4j.Tweet;

public class PGNetWatchBot extends PGNetAgent {
	private PGNetTwitter twitter = null;

	private boolean running;
	
	private static final long BASE_INTERVAL = 60L * 1000L; // 1 min.
	private static final long TWITTER_READY_WATCH_INTERVAL = 30L * 1000L;
	
	/**
	 * Results per page; a page of exactly 100 results is taken as a sign that older results
	 * remain.
	 */
	private static final int RPP = 100; 

	private final PGNetController controller;
	
	/**
	 * Highest tweet id already saved; Long.MIN_VALUE means none yet, which selects the initial
	 * search.
	 */
	private transient long latestMessageId;
	/**
	 * Upper id bound for the next backward page; Long.MIN_VALUE means no older page is pending.
	 */
	private transient long backMessageId = Long.MIN_VALUE;
	
	private final String searchCondition;
	
	public PGNetWatchBot(PGNetController controller, long latestMessageId, String searchCondition) {
		this.controller = controller;
		this.latestMessageId = latestMessageId;
		this.searchCondition = searchCondition;
	}
	
	private LinkedRecoveryList recoveryList = new LinkedRecoveryList(); 
	
	/**
	 * list used for recovery accounts.
	 */
	public static final class LinkedRecoveryList {
		// minimum interval between two timeline reads of the same account
		private static final long MIN_INTERVAL = 18L * 3600L * 1000L;
		
		/**
		 * linkedList holds the rotation order and nameMap holds the time at which each account may
		 * next be read; addFirst and remove keep the two in step.
		 */
		private final LinkedList<String> linkedList = new LinkedList<String>();
		private final Map<String, Long> nameMap = new HashMap<String, Long>();
		/**
		 * A new account goes to the head stamped with the current time, so it is due at once; an
		 * account already present stays where it is and false is returned.
		 */
		public boolean addFirst(String id) {
			if (nameMap.containsKey(id)) return false;
			linkedList.addFirst(id);
			nameMap.put(id, System.currentTimeMillis());
			return true;
		}
		public boolean remove(String id) {
			nameMap.remove(id);
			return linkedList.remove(id);
		}
		public int size() {
			return linkedList.size();
		}
		public boolean isEmpty() {
			return linkedList.isEmpty();
		}
		/**
		 * Only the head is checked, so null is returned when it is not due even if later accounts
		 * are. Example: an account added at time T and rotated a minute later gets T plus 18 hours
		 * as its next time and moves to the tail.
		 */
		public String rotate() {
			if (linkedList.isEmpty()) return null;
			final String top = linkedList.getFirst();
			if (!nameMap.containsKey(top)) return null;
			final Long lastTime = nameMap.get(top);
			if (lastTime > System.currentTimeMillis()) return null;
			nameMap.put(top, lastTime + MIN_INTERVAL);
			linkedList.removeFirst();
			linkedList.addLast(top);
			return top;
		}
		public void clear() {
			linkedList.clear();
			nameMap.clear();
		}
		@Override
		public String toString() {
			return linkedList.toString();
		}
	}

	public void run() {
		running = true;
		try {
			while (running) {
				if (isWatchable()) {
					// number of rounds, also used as the wait factor
					int round = 0;
					try {
						// Once set it stays set for the rest of this cycle, and it is cleared at
						// the start of the next one.
						boolean doBackdate = false;
						while (round < 3) {
							++round;
							sleep(5000L);
							if (!isWatchable()) break;
							// 最初の1回の起動では、latest message以前の
							// メッセージも検索可能なので、バックデートを試行。
							PGLog.trace("search conditions: latestMessaeID=" + latestMessageId + ", backMessageId=" + backMessageId);
							// With no hits maxId stays Long.MIN_VALUE, so the next round repeats
							// this initial search.
							if (latestMessageId == Long.MIN_VALUE) {
								final Query query = new Query(searchCondition);
								query.page(1);
								query.setRpp(RPP);
								controller.tweetSearching();
								QueryResult result = twitter.search(query);
								long maxId = Long.MIN_VALUE;
								long minId = Long.MAX_VALUE;
								PGLog.trace("Initial search request");
								List<PGNetData> objectList = new ArrayList<PGNetData>();
								final List<Tweet> tweets = result.getTweets();
								for (Tweet entry: tweets) {
									long tail = entry.getId();
									if (tail > maxId) maxId = tail;
									if (tail < minId) minId = tail;
									String userId = entry.getFromUser();
									String message = entry.getText();
									PGNetData data = PGNetData.decode(userId, message);
									PGLog.trace("searched message: " + message);
									PGLog.trace("searched data: " + data);
									if (data != null) {
										objectList.add(data);
										recoveryList.addFirst(userId);
									}
								}
								if (controller.saveTweetData(objectList)) {
									// A full page means older hits may remain, so the smallest id
									// seen becomes the start of the backward search.
									if (tweets.size() == RPP) backMessageId = minId;
									else backMessageId = Long.MIN_VALUE;
									latestMessageId = maxId; 
									controller.setLatestMessageId(maxId);
								}
							} else if (doBackdate) {
								// With nothing left to page back to, the round is not counted and
								// the cycle ends early. Example: a normal search in round 1
								// returns 40 hits, round 2 finds backMessageId unset, round drops
								// back to 1, and the thread sleeps one minute.
								if (backMessageId == Long.MIN_VALUE) {
									round--;
									break;
								}
								final Query query = new Query(searchCondition);
								query.page(1);
								query.setRpp(RPP);
								query.setMaxId(backMessageId);
								PGLog.trace("Backdate search request");
								controller.tweetSearching();
								QueryResult result = twitter.search(query);
								long minId = Long.MAX_VALUE;
								List<PGNetData> objectList = new ArrayList<PGNetData>();
								final List<Tweet> tweets = result.getTweets();
								for (Tweet entry: tweets) {
									long tail = entry.getId();
									if (tail < minId) minId = tail;
									String userId = entry.getFromUser();
									String message = entry.getText();
									PGNetData data = PGNetData.decode(userId, message);
									PGLog.trace("searched message: " + message);
									PGLog.trace("searched data: " + data);
									if (data != null) {
										recoveryList.addFirst(userId);
										objectList.add(data);
									}
								}
								if (controller.saveTweetData(objectList)) {
									if (tweets.size() == RPP) backMessageId = minId;
									else backMessageId = Long.MIN_VALUE;
								}
							} else {
								final Query query = new Query(searchCondition);
								query.page(1);
								query.setRpp(RPP);
								query.setSinceId(latestMessageId);
								controller.tweetSearching();
								PGLog.trace("Normal search request");
								QueryResult result = twitter.search(query);
								long maxId = Long.MIN_VALUE;
								List<PGNetData> objectList = new ArrayList<PGNetData>();
								final List<Tweet> tweets = result.getTweets();
								for (Tweet entry: tweets) {
									long tail = entry.getId();
									if (tail > maxId) maxId = tail;
									String userId = entry.getFromUser();
									String message = entry.getText();
									PGNetData data = PGNetData.decode(userId, message);
									PGLog.trace("searched message: " + message);
									PGLog.trace("searched data: " + data);
									if (data != null) {
										recoveryList.addFirst(userId);
										objectList.add(data);
									}
								}
								if (controller.saveTweetData(objectList)) {
									final int count = tweets.size();
									// A short page means the newest hits are caught up, so later
									// rounds of this cycle page backward instead.
									doBackdate = (count < RPP);
									// With no hits the mark stays put, since maxId would still be
									// Long.MIN_VALUE.
									if (count > 0) {
										latestMessageId = maxId;
										controller.setLatestMessageId(maxId);
									}
								}
								objectList.clear();
								// recovery accounts
								String userId = recoveryList.rotate();
								if (userId != null) {
									// Reads page 1 of the chosen account's timeline, up to 99
									// statuses; the result of saving them does not move any id
									// mark.
									Paging rpt = new Paging(1, RPP - 1);
									for (Status status: twitter.getUserTimeline(userId, rpt)) {
										String fromUser = status.getUser().getScreenName();
										String text = status.getText();
										PGNetData data = PGNetData.decode(fromUser, text);
										PGLog.trace("searched message: " + text);
										PGLog.trace("searched data: " + data);
										if (data != null) objectList.add(data);
									}
									// A timeline read counts as an extra round, which lengthens
									// the sleep and uses up the three-round budget. Example: a
									// normal search plus a timeline read in round 1 leaves round
									// at 2; if round 3 does both as well, round ends at 4 and the
									// cycle sleeps four minutes.
									round++;
									controller.saveTweetData(objectList);
								}
							}
						}
					} catch (PGNetTwitter.PGTwitterException e) {
						// A client error ends the remaining rounds, and the sleep below still uses
						// the rounds counted so far.
						controller.notifyTwitterError();
					}
					sleep(BASE_INTERVAL * round);
				} else {
					// Not ready yet, so it checks again every 30 seconds.
					sleep(TWITTER_READY_WATCH_INTERVAL);
				}
			}
		} catch (InterruptedException e) {
			PGLog.trace(this + " is interrupted.");
		}
	}

	/**
	 * Clearing running also makes isWatchable false, so the inner loop stops at its next check;
	 * the interrupt ends any sleep and the thread exits.
	 */
	protected void notifyStop() {
		this.running = false;
		this.interrupt();
	}

	public void setTwitter(PGNetTwitter twitter) {
		this.twitter = twitter;
	}
	
	/**
	 * False before run() starts and after notifyStop, as well as when no client is set.
	 */
	public boolean isWatchable() {
		if ((twitter == null) || (!running)) return false;
		return true;
	}

}
