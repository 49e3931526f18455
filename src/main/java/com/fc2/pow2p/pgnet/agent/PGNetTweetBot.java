/*
 * Runs as a thread that posts queued status messages to Twitter and mirrors each queued entry in
 * the tweet_queue table, so pending messages survive a restart. run() opens the connection and
 * reloads stored rows. It then moves entries that tweet() buffered before the table was ready into
 * the live high- and low-priority lists, and sets persistable. After that it wakes every 45
 * seconds and sends one entry, high priority first, deleting its row once sent; with both lists
 * empty it reposts recent own measurements through UnsolvedMessageManager. In stealth mode
 * messages are logged instead of posted, and on stop the statements and connection are closed.
 */
package com.fc2.pow2p.pgnet.agent;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetAgent;
import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.PGNetData;
import com.fc2.pow2p.pgnet.PGNetTwitter;
import com.fc2.pow2p.pgnet.embed.DBService;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.LinkedList;

public class PGNetTweetBot extends PGNetAgent {
	/**
	 * When true, messages are logged instead of posted, new entries are marked as stubs, and
	 * stored stub rows are kept on startup instead of deleted.
	 */
	public final boolean stealth;

	private PGNetTwitter twitter = null;
	private boolean twittable = false;
	private boolean runnable = false;

	private final PGNetController controller;

	/**
	 * Pause in milliseconds between send attempts, so at most one message goes out every 45
	 * seconds.
	 */
	private static final int TWEET_INTERVAL = 45000;
	
	/**
	 * Opened in run() and shared by enqueue, doExecute and UnsolvedMessageManager; it is null if
	 * the controller gave no connection, and again after shutdown.
	 */
	private Connection con = null;
	
	private PreparedStatement psInit = null;
	private PreparedStatement psEnQ = null;
	private PreparedStatement psDeQ = null;
	
	/**
	 * Decides where tweet() puts a new entry: true sends it to the live lists and the table, false
	 * sends it to the out-of-service buffers. It is set only under this object's lock after the
	 * buffers are drained, and cleared when the send loop ends.
	 */
	private boolean persistable = false;
	
	public PGNetTweetBot(PGNetController controller, boolean stealth) {
		super();
		this.controller = controller;
		this.stealth = stealth;
		if (stealth) PGLog.info("[Notice] PGNetTweetBot starts under stealth mode.");
	}
	
	/**
	 * One pending message plus the columns of its tweet_queue row; timestamp and hashCode together
	 * form the key that psDeQ deletes by.
	 */
	private static class TweetQueueEntry {
		private static final short ON = 1;
		private static final short OFF = 0;
		
		private final Timestamp timestamp;
		private final int hashCode;
		/**
		 * Written to the flag column and always OFF here.
		 */
		private final int flag;
		private final short immed;
		private final short stub;
		private final String message;
		
		private TweetQueueEntry(Timestamp timestamp, int hashCode, Object message, boolean immediately, boolean stub) {
			super();
			this.timestamp = timestamp;
			this.message = message.toString();
			this.hashCode = hashCode;
			this.flag = OFF;
			this.immed = immediately ? ON : OFF;
			this.stub = stub ? ON : OFF;
		}

		/**
		 * Stamps the entry with the current time and the hash of the message text, which together
		 * become its row key.
		 */
		private TweetQueueEntry(Object message, boolean immediately, boolean stub) {
			this(new Timestamp(System.currentTimeMillis()), message.toString().hashCode(), message, immediately, stub);
		}
		
		boolean isImmediately() {
			return this.immed == ON;
		}
		
		Timestamp getTimestamp() {
			return timestamp;
		}

		int getHashCode() {
			return hashCode;
		}

		int getFlag() {
			return flag;
		}

		short getImmed() {
			return immed;
		}

		short getStub() {
			return stub;
		}

		String getMessage() {
			return message;
		}
	}
	
	/**
	 * Buffers for entries that tweet() creates while persistable is false; run() moves them into
	 * the live lists before it enables persistence.
	 */
	private final LinkedList<TweetQueueEntry> outOfServiceQueueLP = new LinkedList<TweetQueueEntry>();
	private final LinkedList<TweetQueueEntry> outOfServiceQueueHP = new LinkedList<TweetQueueEntry>();
	
	/**
	 * Live send lists, read from the head by doExecute; the high-priority list is always served
	 * before the low one.
	 */
	private final LinkedList<TweetQueueEntry> messageQueueLP = new LinkedList<TweetQueueEntry>();
	private final LinkedList<TweetQueueEntry> messageQueueHP = new LinkedList<TweetQueueEntry>();
	
	/**
	 * Locks on the list itself, the same monitor doExecute holds while taking the head, so adds
	 * and removals from different threads do not interleave.
	 */
	private void addFirst(LinkedList<TweetQueueEntry> queue, TweetQueueEntry e) {
		synchronized (queue) {
			queue.addFirst(e);
		}
	}

	private void addLast(LinkedList<TweetQueueEntry> queue, TweetQueueEntry e) {
		synchronized (queue) {
			queue.addLast(e);
		}
	}

	public void run() {
		con = controller.getConnection();
		if (con != null) {
			try {
				con.setAutoCommit(false);
				// Ordering by immed desc brings high-priority rows first; because each row is
				// appended to its own list, both lists keep timestamp order.
				psInit = con.prepareStatement("select timestamp, hash_code, flag, immed, stub, message from tweet_queue order by immed desc, timestamp asc, hash_code asc");
				psEnQ = con.prepareStatement("insert into tweet_queue(timestamp, hash_code, flag, immed, stub, message) values(?, ?, ?, ?, ?, ?)");
				psDeQ = con.prepareStatement("delete from tweet_queue where timestamp = ? and hash_code = ?");
				ResultSet rs = psInit.executeQuery();
				while (rs.next()) {
					Timestamp timestamp = rs.getTimestamp(1);
					int hash = rs.getInt(2);
					
					// Column 5 is stub; outside stealth mode stub rows are deleted and committed
					// one by one instead of being loaded.
					boolean isDummy = (rs.getShort(5) == TweetQueueEntry.ON);
					if (isDummy && !stealth) {
						// remove dummy message
						psDeQ.clearParameters();
						psDeQ.setTimestamp(1, timestamp);
						psDeQ.setInt(2, hash);
						psDeQ.executeUpdate();
						con.commit();
					} else {
						boolean isHP = (rs.getShort(4) == TweetQueueEntry.ON);
						// Reloaded rows are appended without being persisted again, because their
						// rows already exist.
						enqueue(new TweetQueueEntry(timestamp, hash, rs.getString(6), isHP, isDummy), false, false, false);
					}
				}
				// tweet() holds this lock too, so no entry lands in a buffer after it is drained.
				synchronized (this) {
					synchronized (outOfServiceQueueHP) {
						while (outOfServiceQueueHP.size() > 0) {
							// Each buffered entry is pushed to the head and written to the table,
							// so buffered entries go ahead of reloaded ones, with the last
							// buffered first.
							enqueue(outOfServiceQueueHP.removeFirst(), true, true, true);
						}
					}
					synchronized (outOfServiceQueueLP) {
						while (outOfServiceQueueLP.size() > 0) {
							enqueue(outOfServiceQueueLP.removeFirst(), false, true, true);
						}
					}
					this.persistable = true;
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		// Set even when the connection or the reload failed, so the send loop still runs.
		this.runnable = true;
		try {
			while (runnable) {
				if (isTweetable()) {
					// At most one message is handled per wake-up; the rescue path is reached only
					// when both live lists are empty.
					if (messageQueueHP.size() > 0) {
						doExecute(messageQueueHP);
					} else if (messageQueueLP.size() > 0) {
						doExecute(messageQueueLP);
					} else {
						rescueUnsolvedMessage();
					}
				}
				sleep(TWEET_INTERVAL);
			}
		} catch (InterruptedException e) {
			// nop
		}
		// Cleared first so that a tweet() running after the loop ends buffers its entry instead of
		// using the statements being closed.
		this.persistable = false;
		if (psInit != null) {
			try {
				psInit.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				psInit = null;
			}
		}
		if (psEnQ != null) {
			try {
				psEnQ.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				psEnQ = null;
			}
		}
		if (psDeQ != null) {
			try {
				psDeQ.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				psDeQ = null;
			}
		}
		if (con != null) {
			try {
				// Rolls back anything uncommitted before closing, since run() turned auto-commit
				// off.
				con.rollback();
				con.close();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				con = null;
			}
		}
	}

	/**
	 * Synchronized on this, so it waits for any tweet() in progress. The interrupt breaks the
	 * 45-second sleep, which ends the loop and runs the cleanup in run().
	 */
	protected synchronized void notifyStop() {
		runnable = false;
		interrupt();
	}

	public void setTwitter(PGNetTwitter twitter) {
		this.twitter = twitter;
	}

	public void setEnabled(boolean b) {
		this.twittable = b;
	}

	/**
	 * True only when a client is set, the client reports it can post, and setEnabled(true) was
	 * called.
	 */
	public boolean isTweetable() {
		if ((twitter == null) || (!twitter.isTwittable()) || (!twittable)) return false;
		return true;
	}
	
	/**
	 * Holds this object's lock so that run() cannot drain the buffers between the persistable
	 * check and the add, and so that doExecute's delete waits for the insert.
	 */
	public synchronized void tweet(Object message, boolean isHighPriority) {
		final TweetQueueEntry entry = new TweetQueueEntry(message, isHighPriority, this.stealth);
		if (persistable) {
			enqueue(entry, entry.isImmediately(), false, true);
		} else {
			if (entry.isImmediately()) {
				addLast(outOfServiceQueueHP, entry);
			} else {
				addLast(outOfServiceQueueLP, entry);
			}
		}
	}

	/**
	 * isHighPriority picks the list, isFirst picks head or tail, and persist also writes the row;
	 * an insert failure is only logged, and the entry stays queued in memory.
	 */
	private void enqueue(final TweetQueueEntry entry, final boolean isHighPriority, final boolean isFirst, boolean persist) {
		if (isHighPriority) {
			if (isFirst) {
				addFirst(messageQueueHP, entry);
			} else {
				addLast(messageQueueHP, entry);
			}
		} else {
			if (isFirst) {
				addFirst(messageQueueLP, entry);
			} else {
				addLast(messageQueueLP, entry);
			}
		}
		if (persist) {
			try {
				psEnQ.clearParameters();
				psEnQ.setTimestamp(1, entry.getTimestamp());
				psEnQ.setInt(2, entry.getHashCode());
				psEnQ.setInt(3, entry.getFlag());
				psEnQ.setShort(4, entry.getImmed());
				psEnQ.setShort(5, entry.getStub());
				psEnQ.setString(6, entry.getMessage());
				psEnQ.executeUpdate();
				con.commit();
			} catch (SQLException e) {
				PGLog.debug("twitter message enq (to db) failed:", e);
			}
		}
	}
	
	/**
	 * Takes the head under the list lock and returns if another thread emptied the list; the send
	 * and the delete happen outside that lock.
	 */
	private void doExecute(LinkedList<TweetQueueEntry> queue) {
		final TweetQueueEntry entry;
		synchronized (queue) {
			if (queue.size() == 0) return;
			entry = queue.removeFirst();
		}
		final String message = entry.getMessage();
		boolean doDbUpdate = true;
		if (stealth) {
			PGLog.info("[captured tweet:" + message + "]");
		} else {
			try {
				twitter.updateStatus(message);
			} catch (PGNetTwitter.PGTwitterException e) {
				// A retryable failure puts the entry back at the head of the same list, so it is
				// tried again 45 seconds later, ahead of later entries.
				if (e.isRetryable()) {
					PGLog.info("tweet failed, recued:" + message);
					addFirst(queue, entry);
				} else {
					// permanent error: the message is not requeued
					PGLog.info("tweet failed, but unrecueable:" + message);
				}
				controller.notifyTwitterError();
				// On any failure the row is kept, so even a message that is not requeued reappears
				// when run() next reloads the table.
				doDbUpdate = false;
			}
		}
		if (doDbUpdate) {
			// tweet() inserts the row while holding this lock, so the delete waits for it.
			synchronized (this) {
				try {
					psDeQ.clearParameters();
					psDeQ.setTimestamp(1, entry.getTimestamp());
					psDeQ.setInt(2, entry.getHashCode());
					psDeQ.executeUpdate();
					con.commit();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Reposts the user's own recent half-hourly measurements when there is nothing else to send.
	 * Rows are reread from the database at most every 8 hours, and each execute() posts at most
	 * one of them.
	 */
	private class UnsolvedMessageManager {
		/**
		 * 8 hours in milliseconds, 28,800,000.
		 */
		private static final long RESCUE_INTERVAL = 8L * 3600L * 1000L;
		/**
		 * 3 days in milliseconds, 259,200,000: how far back the query looks.
		 */
		private static final long READ_BACK_PERIOD = 3L * 24L * 3600L * 1000L;
		
		/**
		 * Next time a database read is due; it starts at construction time, so the first execute()
		 * reads right away.
		 */
		private long dbReadingTime;
		
		private final LinkedList<PGNetData> rescueQueue = new LinkedList<PGNetData>();
		
		private UnsolvedMessageManager() {
			dbReadingTime = System.currentTimeMillis();
		}
		
		private void execute() {
			long now = System.currentTimeMillis();
			// The due time is advanced from its previous value, not from now, by 8 hours per
			// attempted read. The two early returns below leave it unchanged, so the read is
			// retried on the next call.
			if (now >= dbReadingTime) {
				// read time to deal with DB
				String loginSN = controller.getLoginScreenName();
				if (loginSN == null) {
					// tweetable, but non-loggedin.
					return;
				}
				if (con == null) {
					// the database was not reachable when run() started
					return;
				}
				// The old list is discarded before rereading, so items not yet posted are replaced
				// by the fresh result.
				rescueQueue.clear();
				PreparedStatement ps = null;
				ResultSet rs = null;
				try {
					ps = con.prepareStatement("select a.timestamp, a.dose_rate, a.live_time, a.ra6_rate, a.ra48_rate, a.base_rate, a.env_code, b.cpm, b.std_err " +
							" from all_data a inner join my_data b on a.timestamp = b.timestamp and a.screen_name = b.screen_name where a.timestamp >= ? and a.record_revision = ? and b.mask_flag in (0, 3) and minute(a.timestamp) in (0, 30) and a.screen_name = ? order by a.timestamp");
					// Only rows from the last 72 hours are read, taken at minute 0 or 30, for the
					// logged-in screen name and the express record revision, oldest first.
					ps.setTimestamp(1, new Timestamp(now - READ_BACK_PERIOD));
					ps.setInt(2, DBService.CURRENT_RECORD_REVISION_EXPRESS);
					ps.setString(3, loginSN);
					rs = ps.executeQuery();
					while (rs.next()) {
						long updateTimestamp = rs.getTimestamp(1).getTime();
						BigDecimal doseRate = rs.getBigDecimal(2);
						int liveTime = rs.getInt(3);
						BigDecimal baseRate = rs.getBigDecimal(6);
						BigDecimal ra6Rate = rs.getBigDecimal(4);
						BigDecimal ra48Rate = rs.getBigDecimal(5);
						BigDecimal cpm = rs.getBigDecimal(8);
						// Read as an object so that SQL NULL gives a null envCode; getInt would
						// turn NULL into 0.
						Object envCodeValue = rs.getObject(7);
						Integer envCode = null;
						if (envCodeValue instanceof Number) {
							envCode = ((Number) envCodeValue).intValue();
						}
						BigDecimal stdErr = rs.getBigDecimal(9);
						// TWEET_QUANTIZER is 30 minutes, which matches the minute(...) in (0, 30)
						// filter.
						PGNetData data = controller.getData(updateTimestamp, doseRate, stdErr, liveTime, cpm, ra6Rate, ra48Rate, baseRate, false, PGNetController.TWEET_QUANTIZER, false, envCode);
						// Only data that the controller marks VALID is queued for reposting.
						boolean isValid = (data.getMaskFlag() == PGNetData.MaskFlag.VALID);
						if (isValid) {
							rescueQueue.add(data);
							PGLog.debug("Unsolved message add to queue: " + data);
						} else {
							// data non-tweetable
							PGLog.debug("Following is unsolved, but untwittable: " + data);
						}
					}
				} catch (SQLException e) {
					PGLog.warn("SQLException raised at UnsolvedManager:", e);
				} finally {
					if (rs != null) {
						try {
							rs.close();
						} catch (SQLException ex) {
							PGLog.warn("ResultSet close failed:", ex);
						}
					}
					if (ps != null) {
						try {
							ps.close();
						} catch (SQLException ex) {
							PGLog.warn("PreparedStatement close failed:", ex);
						}
					}
				}
				// reset next reading time, whether or not db reading failed.
				dbReadingTime += RESCUE_INTERVAL;
			}
			// Posts the oldest queued item; a failed post is only logged and reported, and the
			// item is not put back.
			if (rescueQueue.size() > 0) {
				PGNetData rescue = rescueQueue.removeFirst();
				PGLog.info("Unsolved message will now rescue:" + rescue);
				if (stealth) {
					PGLog.info("[captured tweet:" + rescue + "]");
				} else {
					try {
						twitter.updateStatus(rescue.toString());
					} catch (PGNetTwitter.PGTwitterException e) {
						PGLog.info("tweet failed, retry (if needed) later:" + rescue);
						controller.notifyTwitterError();
					}
				}
			}
		}
	}
	
	private UnsolvedMessageManager unsolvedMan = null;
	
	/**
	 * Created on first use, which happens the first time both live lists are empty.
	 */
	private void rescueUnsolvedMessage() {
		if (unsolvedMan == null) {
			unsolvedMan = new UnsolvedMessageManager();
		}
		unsolvedMan.execute();
	}

	/**
	 * Alerts go out as high-priority messages; data with no alert message sends nothing.
	 */
	public void tweetAlertData(PGNetData data) {
		String message = data.getAlertMessage();
		if (message == null) return;
		tweet(message, true);
	}
}
