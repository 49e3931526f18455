/*
 * Counts Geiger clicks from an audio detector, turns them into a rolling count rate and dose rate,
 * and watches averaged dose rates for signs of a low battery. Clicks arrive through geiger and are
 * timestamped into a list that CountMan's thread shares under a static lock. Each second that
 * thread recomputes the rate over a sliding window, reports it, stores a record every 10 minutes
 * and posts one every 30 minutes. AverageManager, seeded once from stored rows, tracks the
 * half-hourly dose rates. Bursts of noise schedule a restart, which the outer thread's 1.2-second
 * loop triggers through the controller.
 */
package com.fc2.pow2p.pgnet.agent;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetAgent;
import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.PGNetData;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.TreeSet;

public class PGNetGCounter extends PGNetAgent{

	/**
	 * Thrown by AverageManager.calculate when the dose rate points to a low battery; CountMan
	 * catches it and reports it to the controller.
	 */
	public static class LowBatteryException extends Exception
	{
		private static final long serialVersionUID = 1L;
	}
	
	private final PGNetController controller;
	private final double cpmDoseCoefficient;

	private boolean mainLoop = true;

	private volatile CountMan countMan = null;

	/**
	 * A click this close to the previous one is treated as noise; CountMan waits twice this long
	 * after the last click before dropping the click that opened a noise burst.
	 */
	private static long NOISE_THRESHOLD_DURATION = 70; // ms
	/**
	 * Noise clicks separated by more than this gap restart the run count in geiger.
	 */
	private static final long NOISE_COUNT_RESET_DURATION = 3000; // ms
	/**
	 * More noise clicks than this in one unbroken run trigger a count error and an automatic
	 * restart.
	 */
	private static final long NOISY_ERROR_THRESHOLD = 20;
	/**
	 * Static, so shared by every instance; Long.MAX_VALUE means no restart is scheduled. The outer
	 * run loop calls controller.startMeasure once the clock passes it, and both startGeiger and
	 * stopGeiger clear it.
	 */
	private static volatile long noiseAutoRestartTime = Long.MAX_VALUE;

	private static void setAutoRestart(long time)
	{
		noiseAutoRestartTime = time;
	}

	private static void clearAutoRestart()
	{
		noiseAutoRestartTime = Long.MAX_VALUE;
	}
	
	private static final int SECOND = 1000;
	private static final int MINUTE = 60 * SECOND;
	/**
	 * Fewest clicks needed before a rate is stored or posted, and the floor below which the
	 * sliding window never sheds old clicks.
	 */
	public static final int MIN_COUNT = 25;
	private static final int LIVE_SCREEN_UPDATE_INTERVAL = 1 * SECOND;
	private static final int DOSE_RATE_RECALC_INTERVAL = 1 * MINUTE;
	/**
	 * The live window is only shortened while it would still span more than this.
	 */
	private static final long LIVE_TIME_MIN_VALUE = 30 * MINUTE;
	private static final long LIVE_TIME_WINDOW_SIZE = 1 * MINUTE;
	
	private AverageManager averageMan = null;
	
	/**
	 * Keeps running sums and queues of the last 6 and 48 half-hourly dose rates, plus a time-keyed
	 * cache of 48-sample averages within the look-back period whose minimum serves as the base
	 * rate.
	 */
	public static class AverageManager
	{
		/**
		 * Keyed by sample time in ms; calculate prunes old entries so the minimum only covers the
		 * look-back period.
		 */
		private TreeMap<Long, Double> ra48CacheMap = new TreeMap<Long, Double>();
		private long latestTime = 0;

		private double sum6 = 0;
		private double sum48 = 0;
		
		private static final int CONT_RA48_DOWN_THRES1 = 6;
		private static final int CONT_RA48_DOWN_THRES2 = 48;
		private LinkedList<Double> ra6Queue = new LinkedList<Double>();
		private LinkedList<Double> ra48Queue = new LinkedList<Double>();
		
		/**
		 * Any single rate below this is reported as low battery at once.
		 */
		private double ABSOLUTELY_LOW_BATTERY_VALUE = 0.0105; 
		/**
		 * A rate below this fraction of the base rate counts toward
		 * LOW_BATTERY_THRESHOLD_CONTINUOUS_COUNT consecutive low readings.
		 */
		private double RELATIVE_LOW_BATTERY_RATE = 0.45;
		private int LOW_BATTERY_THRESHOLD_CONTINUOUS_COUNT = 2;
		
		private int lowBatteryAlertCount = 0;
		
		/**
		 * Minimum cached 48-sample average; null until one exists, and left at its last value if
		 * the cache later empties.
		 */
		private Double temporaryBaseRate = null;
		
		/**
		 * Seeds the state from the database, then closes the given connection in every case, so
		 * the caller must pass one it no longer needs. SQL failures are rethrown unchecked.
		 */
		public void initialize(Connection con, long timeStamp)
		{
			PreparedStatement ra48Stmt = null, doseStmt = null;
			ResultSet ra48Result = null, doseResult = null;
			
			this.latestTime = timeStamp;
			
			try{
				ra48Stmt =
					con.prepareStatement("select timestamp, ra48_rate from my_data where ra48_rate is not null and timestamp > ? and timestamp < ?");
				doseStmt =
					con.prepareStatement("select dose_rate, timestamp from my_data where mask_flag = 0 and timestamp < ? order by timestamp desc fetch first 47 rows only");
				
				final Timestamp earliest = new Timestamp(latestTime - PGNetController.BASE_RATE_LOOK_BACK_PERIOD);
				final Timestamp timestamp = new Timestamp(latestTime);
				// Lowered by 1 ms so that calculate accepts a timestamp equal to the one given
				// here.
				latestTime --;
				
				ra48Stmt.setTimestamp(1, earliest);
				ra48Stmt.setTimestamp(2, timestamp);
				ra48Result = ra48Stmt.executeQuery();
				
				while (ra48Result.next()) {
					long time = ra48Result.getTimestamp(1).getTime();
					double ra48 = ra48Result.getBigDecimal(2).doubleValue();
					this.ra48CacheMap.put(time, ra48);
				}
				
				ra48Result.close();
				ra48Result = null;
				
				if( this.ra48CacheMap.size() > 0 ){
					this.temporaryBaseRate = (new TreeSet<Double>(this.ra48CacheMap.values())).first();
				}
				
				doseStmt.setTimestamp(1, timestamp);
				doseResult = doseStmt.executeQuery();
				
				// Rows come newest first, and addFirst puts each older one in front, leaving the
				// queues ordered oldest to newest. The 5 newest go into the 6-queue and up to 47
				// into the 48-queue, so one more sample from calculate can fill both.
				int i = 0;
				while (doseResult.next()) {
					double rate = doseResult.getBigDecimal(1).doubleValue();
					if( i < 5 ){
						ra6Queue.addFirst(rate);
						sum6 += rate;
					}
					ra48Queue.addFirst(rate);
					sum48 += rate;
					i++;
				}
				
				
			}catch(SQLException e){
				throw new RuntimeException(e);
			}finally{
				if( doseResult != null ){
					try {
						doseResult.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
				if( ra48Result != null ){
					try {
						ra48Result.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
				if( doseStmt != null ){
					try {
						doseStmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
				if( ra48Stmt != null ){
					try {
						ra48Stmt.close();
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
				}
				
				try {
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		
		public static final int RA6 = 0;
		public static final int RA48 = 1;
		public static final int BASE = 2;
		
		/**
		 * Adds one dose rate and returns its 6-sample average, 48-sample average and base rate at
		 * indexes RA6, RA48 and BASE; each is null until enough data exists. Throws
		 * IllegalStateException on a null rate or a timestamp not after latestTime. Throws
		 * LowBatteryException on any of three low-battery tests.
		 */
		public BigDecimal[] calculate(long timestamp, Number rate) throws LowBatteryException
		{
			if (timestamp <= this.latestTime || null == rate) {
				throw new IllegalStateException();
			}

			final BigDecimal Ra6;
			BigDecimal Ra48 = null;
			BigDecimal baseRate = null;
			
			double rateD = rate.doubleValue();

			if(rateD < this.ABSOLUTELY_LOW_BATTERY_VALUE) {
				lowBatteryAlertCount = 0;
				throw new LowBatteryException();
			}
			
			this.sum6 += rateD;
			this.ra6Queue.addLast(rateD);
			// Evicting from the front keeps sum6 equal to the queue's sum; with 5 seeded values,
			// the first call already yields Ra6.
			while( this.ra6Queue.size() > CONT_RA48_DOWN_THRES1 ){
				this.sum6 -= this.ra6Queue.removeFirst();
			}
			if( this.ra6Queue.size() == CONT_RA48_DOWN_THRES1 ){
				Ra6 = new BigDecimal(this.sum6 / CONT_RA48_DOWN_THRES1).setScale(3, BigDecimal.ROUND_HALF_EVEN); 
			}else{
				Ra6 = null;
			}

			this.sum48 += rateD;
			this.ra48Queue.addLast(rateD);
			while( this.ra48Queue.size() > CONT_RA48_DOWN_THRES2 ){
				this.sum48 -= this.ra48Queue.removeFirst();
			}
			if( this.ra48Queue.size() == CONT_RA48_DOWN_THRES2 ){
				Ra48 = new BigDecimal(this.sum48 / CONT_RA48_DOWN_THRES2).setScale(3, BigDecimal.ROUND_HALF_EVEN); 
			}
			
			if( Ra48 != null ){
				this.ra48CacheMap.put(timestamp, Ra48.doubleValue());
			}
			
			boolean continuousDownThreshold = false;
			{
				// Drops cached averages strictly older than timestamp minus the look-back period.
				this.ra48CacheMap.keySet().removeAll((new TreeSet<Long>(this.ra48CacheMap.headMap(timestamp - PGNetController.BASE_RATE_LOOK_BACK_PERIOD).keySet())));

				if( this.ra48CacheMap.size() > 0 ){
					this.temporaryBaseRate = (new TreeSet<Double>(this.ra48CacheMap.values())).first();
					baseRate = new BigDecimal(this.temporaryBaseRate).setScale(3, BigDecimal.ROUND_HALF_EVEN);

					// Equality means the newest average is the lowest in the period.
					if( Ra48 != null && Ra48.compareTo(baseRate) == 0 ){
						continuousDownThreshold = true;
					}
				}
				
				// Walks the cached averages from newest to oldest in hundredths, counting how many
				// steps in a row the value rises going back, which is the length of the current
				// falling run. Example: newest to oldest 1.20, 1.21, 1.22, 1.20 give 120, 121,
				// 122, and then 120 stops the walk, so continuousCount is 2.
				final ArrayList<Double> rates
					= new ArrayList<Double>(this.ra48CacheMap.values());
				
				final ListIterator<Double> li = rates.listIterator(rates.size());
				
				double continuousCount = -1;
				double prev = -Double.MAX_VALUE;
				while (li.hasPrevious()) {
					double e = li.previous();
					
					if( Math.round(e * 100) > prev ){
						continuousCount++;
						prev = Math.round(e * 100);
					}else{
						break;
					}
				}
				
				// Low battery if the falling run is longer than 48 steps, or longer than 6 steps
				// and ending at the base rate.
				if( continuousCount > CONT_RA48_DOWN_THRES2 ||
					( continuousCount > CONT_RA48_DOWN_THRES1 && continuousDownThreshold ) )
				{
					throw new LowBatteryException();
				}
				
			}
			
			if( this.temporaryBaseRate != null ){
				// Example: a base of 0.100 gives a limit of 0.045. Two calls in a row below it
				// throw, and any reading at or above it resets the count.
				boolean low = (this.temporaryBaseRate * RELATIVE_LOW_BATTERY_RATE) > rateD;
				
				if( low ) {
					this.lowBatteryAlertCount++;
					if (this.lowBatteryAlertCount >= LOW_BATTERY_THRESHOLD_CONTINUOUS_COUNT) {
						this.lowBatteryAlertCount = 0;
						throw new LowBatteryException();
					}
				} else {
					this.lowBatteryAlertCount = 0;
				}
			}
			
			return new BigDecimal[] { Ra6, Ra48, baseRate };
			
		}
	}

	/**
	 * Runs the live count. Each second it sheds confirmed noise, slides the window start forward
	 * and converts the click count into cpm and dose rate for the controller. At 10- and 30-minute
	 * boundaries it stores and posts results.
	 */
	private static class CountMan extends Thread {
		
		private int continuousNoiseCount = 0;
		private long noiseCountResetTime = 0;

		private final PGNetGCounter geigerCounter;
		// Set before the thread starts, so a stop that comes before run() is not undone.
		private volatile boolean running = true;
		private final PGNetController controller;
		private final double cpmDoseCoefficient;

		private long noiseGeigerTime = 0;
		private long prevGeigerTime = 0;
		/**
		 * Click times in ms, guarded by MUTEX together with noiseGeigerTime and prevGeigerTime.
		 */
		private final ArrayList<Long> counter = new ArrayList<Long>();

		private CountMan(PGNetController controller, PGNetGCounter geigerCounter, double cpmDoseCoefficient) {
			this.controller = controller;
			this.cpmDoseCoefficient = cpmDoseCoefficient;
			this.geigerCounter = geigerCounter;
		}

		/**
		 * Static, so one lock covers every CountMan; both geiger, on the caller's thread, and run
		 * take it.
		 */
		private static final Object MUTEX = new Object();

		public void run() {

			long now = System.currentTimeMillis();
			long windowLeft = now;
			// Rounds up to the next multiple: now = 1,234,000 ms gives (1,234,000 + 600,000) /
			// 600,000 * 600,000 = 1,800,000. The tweet and window-step times round the same way.
			long nextRecord = (now + 10 * MINUTE) / (10 * MINUTE) * (10 * MINUTE);
			long nextTweet = (now + 30 * MINUTE) / (30 * MINUTE) * (30 * MINUTE);
			long nextWindowLeftStep = (now + LIVE_TIME_WINDOW_SIZE) / LIVE_TIME_WINDOW_SIZE * LIVE_TIME_WINDOW_SIZE;

			while (running) {

				try {
					final long current = System.currentTimeMillis();

					final int count;
					int almostLowBatteryCount = -1;

					synchronized (MUTEX) {
						// Once twice the noise threshold has passed with no click, the burst is
						// over. The click that opened it was counted in geiger, so it is removed
						// here and its second marked NOISE.
						if (noiseGeigerTime != 0
								&& (current - prevGeigerTime) > NOISE_THRESHOLD_DURATION * 2) {
							while (counter.contains(noiseGeigerTime)) {
								counter.remove(noiseGeigerTime);
								controller.setPeakAttribute(noiseGeigerTime / 1000 * 1000, PGNetPeakData.DataAttribute.NOISE);
							}
							noiseGeigerTime = 0;
						}

						// At each minute boundary the window start moves to later whole minutes,
						// dropping clicks before it. It moves only while more than MIN_COUNT
						// clicks remain, the window would still span over 30 minutes, and at least
						// MIN_COUNT clicks survive the cut.
						if (current >= nextWindowLeftStep) {
							long nextWindowLeft = (windowLeft + LIVE_TIME_WINDOW_SIZE) / LIVE_TIME_WINDOW_SIZE * LIVE_TIME_WINDOW_SIZE;

							int size = counter.size();
							long dt = current - nextWindowLeft;
							while (size > MIN_COUNT && dt > LIVE_TIME_MIN_VALUE) {
								final ArrayList<Long> loopRemove = new ArrayList<Long>();
								for (long t : counter) {
									long delta = nextWindowLeft - t;
									if (delta > 0) {
										loopRemove.add(t);
									}
								}

								if (size - loopRemove.size() >= MIN_COUNT) {
									counter.removeAll(loopRemove);
									size = counter.size();
									windowLeft = nextWindowLeft;
									nextWindowLeft += LIVE_TIME_WINDOW_SIZE;
									dt = current - nextWindowLeft;
								} else {
									break;
								}

							}
							nextWindowLeftStep += LIVE_TIME_WINDOW_SIZE;
						}
						count = counter.size();
					}

					final long dt = current - windowLeft;
					if (dt > 0) {

						// Counts per minute over the window: 50 clicks over 1,500,000 ms give 50 /
						// 1,500,000 * 60,000 = 2.0. The error is the dose rate over the square
						// root of the count; with no clicks it is -1 and is passed on as null.
						final double avg = (double) count / dt * MINUTE;
						final double avgu = avg * cpmDoseCoefficient;
						final double uerr = (count == 0 ? -1 : avgu / Math.pow(count, 1d / 2d));
						BigDecimal cpm = new BigDecimal(avg).setScale(2, BigDecimal.ROUND_HALF_EVEN);
						BigDecimal dose = new BigDecimal(avgu).setScale(2, BigDecimal.ROUND_HALF_EVEN);
						BigDecimal error = new BigDecimal(uerr).setScale(2, BigDecimal.ROUND_HALF_EVEN);

						if (uerr < 0) {
							error = null;
						}

						controller.setDoseRate(dose, error, cpm, count, MIN_COUNT);

						// The schedule times advance below even when there are too few clicks, so
						// a missed boundary is skipped, not retried.
						if (current >= nextRecord || current >= nextTweet) {

							if (count >= MIN_COUNT) {

								// Live time in minutes, rounded to the nearest: 1,530,000 ms gives
								// (1,530,000 + 30,000) / 60,000 = 26.
								final int min = (int) ((dt + 30 * SECOND) / MINUTE);

								{
									
									BigDecimal Ra6 = null;
									BigDecimal Ra48 = null;
									BigDecimal baseRate = null;
									
									boolean lowBattery = false;
									
									// The battery averages are fed only at posting times, so each
									// sample is one half-hourly dose rate.
									if (current >= nextTweet) {
										if (! lowBattery) {
											try{
												final BigDecimal[] rateArray
													= geigerCounter.averageMan.calculate(nextTweet, dose);
												Ra6 = rateArray[AverageManager.RA6];
												Ra48 = rateArray[AverageManager.RA48];
												baseRate = rateArray[AverageManager.BASE];
											} catch(LowBatteryException e) {
												controller.notifyBatteryLow();
												lowBattery = true;
											}
										}
									}
									
									final PGNetData data =
										controller.getData(
												nextRecord, // time 
												dose, // doserate 
												error, // error 
												min, // livetime 
												cpm, // cpm
												Ra6, // Ra6
												Ra48, // Ra48
												baseRate, // baserate
												lowBattery, // lowBattery
												30 * MINUTE, // emitTimeQuant
												true, // isRealTime
												null // envCode
												);
		
									// Every record is inserted, but only those with at least
									// MIN_COUNT clicks and a VALID mask flag are saved for posting
									// or posted.
									boolean isValid = (count >= MIN_COUNT && (data.getMaskFlag() == PGNetData.MaskFlag.VALID));
		
									if (current >= nextRecord) {
										controller.insertDoseRate(data);
										if( isValid ){
											final List<PGNetData> list = Arrays.asList(data);
											controller.saveTweetData(list);
										}
									}
		
									if (current >= nextTweet) {
										if( isValid ){
											controller.tweetDoseRate(data);
										}
									}
								}
							}

							
							if (current >= nextRecord) {
								nextRecord += 10 * MINUTE;
							}

							if (current >= nextTweet) {
								nextTweet += 30 * MINUTE;
							}

						}
					}

					// Interrupts come from stopGeiger; the loop then rechecks running and exits.
					sleep(LIVE_SCREEN_UPDATE_INTERVAL);
				} catch (InterruptedException ignore) {
					// ignore
				}
			}

		}

		private void stopGeiger() {
			running = false;
			interrupt();
		}

		/**
		 * Counts a click at the current time unless it follows the previous one within
		 * NOISE_THRESHOLD_DURATION. A click that close is marked NOISE, remembers the click that
		 * opened the burst, and extends a run counter with a 3-second gap limit. Past 20 such
		 * clicks it reports an error, sets the graph's default to ERROR and schedules a restart at
		 * the next 30-minute boundary.
		 */
		private void geiger(long peakValue, int medianValue) {
			if (!running) {
				return;
			}

			synchronized (MUTEX) {
				long current = System.currentTimeMillis();
				if ((current - prevGeigerTime) > NOISE_THRESHOLD_DURATION) {
					counter.add(current);
					controller.setPeakAttribute(current / 1000 * 1000, PGNetPeakData.DataAttribute.PEAK);
				} else {
					if (noiseGeigerTime == 0){
						noiseGeigerTime = prevGeigerTime;
					}
					controller.setPeakAttribute(current / 1000 * 1000, PGNetPeakData.DataAttribute.NOISE);

					if (current > noiseCountResetTime) {
						continuousNoiseCount = 0;
					}
					noiseCountResetTime = current + NOISE_COUNT_RESET_DURATION;
					continuousNoiseCount++;

					if (continuousNoiseCount > NOISY_ERROR_THRESHOLD) {
						geigerCounter.notifyCountError();
						controller.setDefaultAudioAttribute(PGNetPeakData.DataAttribute.ERROR);
						// Example: current = 2,000,000 ms gives (2,000,000 / 1,800,000 + 1) *
						// 1,800,000 = 3,600,000.
						setAutoRestart((current / (30 * MINUTE) + 1) * (30 * MINUTE));
					}
				}
				prevGeigerTime = current;
			}
		}
	}

	public PGNetGCounter(PGNetController controller, double cpmDoseCoefficient) {
		this.controller = controller;
		this.cpmDoseCoefficient = cpmDoseCoefficient;
	}

	/**
	 * Sleeps 1.2 seconds per pass and, once a scheduled noise restart time has passed, asks the
	 * controller to start measuring again; it loops until notifyStop.
	 */
	@Override
	public void run() {
		mainLoop = true;

		while (mainLoop) {

			try {
				sleep(800 + 400);
			} catch (InterruptedException e) {
				// notifyStop clears mainLoop before interrupting, so only unexpected interrupts
				// are logged.
				if (mainLoop) {
					PGLog.error("Unexcpected InterruptedException at GCounter main loop.", e);
				}
			}

			if (System.currentTimeMillis() > noiseAutoRestartTime) {
				controller.startMeasure();
			}

		}
	}

	/**
	 * Stops the counting thread first, then ends and wakes the outer loop.
	 */
	protected synchronized void notifyStop(){
		
		stopGeiger();
		mainLoop = false;
		interrupt();
	}

	public void notifyCountError() {
		controller.notifyGeigerCountError();
	}
	
	public void geiger(long peakValue, int medianValue) {
		// Reads the volatile field once, so a concurrent stopGeiger setting it to null cannot
		// affect this call.
		final CountMan countMan = this.countMan;
		if (countMan == null) {
			return;
		}
		countMan.geiger(peakValue, medianValue);
	}

	/**
	 * Clears any scheduled restart, then starts a new counting thread unless one is already
	 * running. The AverageManager is created and seeded from a fresh connection only the first
	 * time and is kept across stops and restarts.
	 */
	public void startGeiger() {
		synchronized(this){
			clearAutoRestart();
		
			if (countMan != null) {
				return;
			}
			
			if( averageMan == null ){
				averageMan = new AverageManager();
				averageMan.initialize(controller.getConnection(), System.currentTimeMillis());
			}
			
			countMan = new CountMan(controller, this, cpmDoseCoefficient);
			countMan.start();
		}
	}

	/**
	 * Clears any scheduled restart, then stops and forgets the counting thread so a later
	 * startGeiger creates a new one.
	 */
	public synchronized void stopGeiger() {
		synchronized(this){
			clearAutoRestart();
			if (countMan != null) {
				countMan.stopGeiger();
				countMan = null;
			}
		}
	}
}
