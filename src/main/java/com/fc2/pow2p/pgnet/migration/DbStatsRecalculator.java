/*
 * Recomputes the stored moving averages and base rate for my_data and then for every screen name
 * in all_data, walking each series in timestamp order. execute() first gathers the distinct screen
 * names and closes that query. It then runs a fresh AverageManager for my_data (screenName null)
 * and for each name. AverageManager keeps running sums and queues over the last 6 and 48 doses
 * plus a cache of recent 48-point averages, and writes ra6_rate, ra48_rate and base_rate back row
 * by row. Any SQLException aborts the whole run and is rethrown.
 */
package com.fc2.pow2p.pgnet.migration;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

public class DbStatsRecalculator
{
	private final Connection con;
    private final PGNetController controller;

	/**
	 * Inner (non-static) class so it can reach the outer controller. Its fields accumulate across
	 * rows, so one instance must serve exactly one series, which is why execute() creates a new
	 * one per series.
	 */
	public class AverageManager
	{
    	/**
    	 * Maps each row's epoch milliseconds to its ra48 value, pruned to the look-back period so
    	 * that its smallest value gives base_rate.
    	 */
    	private TreeMap<Long, Double> ra48CacheMap = new TreeMap<Long, Double>();
    	/**
    	 * Running sums of the doses currently held in ra6Queue and ra48Queue, adjusted
    	 * incrementally rather than resummed on each row.
    	 */
    	private double sum6 = 0d;
    	private double sum48 = 0d;
    	private LinkedList<Double> ra6Queue = new LinkedList<Double>();
    	private LinkedList<Double> ra48Queue = new LinkedList<Double>();

       	private void execute(Connection con, String screenName) throws SQLException
       	{
       		if (screenName == null)
       		{
       			controller.setMigrationMessage("自局データベースの平均などを再計算ちう");
       		}
       		else
       		{
       			controller.setMigrationMessage(screenName + "の平均などを再計算ちう");
       		}
       		PreparedStatement spstmt = null;
       		PreparedStatement upstmt = null;
           	ResultSet rset = null;
           	try
           	{
           		if (screenName == null)
           		{
           			// For my_data only rows whose mask_flag is 0 or 3 and whose dose_rate is set
           			// feed the averages; other rows are neither read nor updated here.
           			spstmt = con.prepareStatement("select timestamp, dose_rate from my_data where mask_flag in (0, 3) and dose_rate is not null order by timestamp");
           			upstmt = con.prepareStatement("update my_data set ra6_rate = ?, ra48_rate = ?, base_rate = ? where timestamp = ?");
           		}
           		else
           		{
           			spstmt = con.prepareStatement("select timestamp, dose_rate from all_data where screen_name = ? and dose_rate is not null order by timestamp");
           			// all_data holds many screen names, so the update must match both timestamp
           			// and screen_name.
           			upstmt = con.prepareStatement("update all_data set ra6_rate = ?, ra48_rate = ?, base_rate = ? where timestamp = ? and screen_name = ?");
               		spstmt.setString(1, screenName);
           		}

           		rset = spstmt.executeQuery();
           		while (rset.next())
           		{
               		BigDecimal ra6Bd = null;
               		BigDecimal ra48Bd = null;
               		BigDecimal baseBd = null;

               		Timestamp ts = rset.getTimestamp(1);
               		long tick = ts.getTime();
               		// The query excludes null dose_rate, so getBigDecimal yields a value here.
               		double dose = rset.getBigDecimal(2).doubleValue();

               		sum6 += dose;
               		ra6Queue.addLast(dose);
               		// Sliding window: doses 1 to 6 give sum6 21 and ra6 3.500; adding 7 pushes the
               		// size to 7, drops the 1, and gives sum6 27 and ra6 4.500.
               		while (ra6Queue.size() > 6)
               		{
               			sum6 -= ra6Queue.removeFirst().doubleValue();
               		}

               		// Until six rows have been seen ra6Bd stays null, so the first five rows get
               		// no ra6 value; the 48-point average likewise first appears on the 48th row.
               		if (ra6Queue.size() == 6)
               		{
               			ra6Bd = new BigDecimal(sum6 / 6d).setScale(3, RoundingMode.HALF_EVEN);
               		}

               		sum48 += dose;
               		ra48Queue.addLast(dose);
               		while (ra48Queue.size() > 48)
               		{
               			sum48 -= ra48Queue.removeFirst().doubleValue();
               		}
               		if (ra48Queue.size() == 48)
               		{
               			ra48Bd = new BigDecimal(sum48 / 48d).setScale(3, RoundingMode.HALF_EVEN);
               		}

               		// base_rate is only computed on rows that have a 48-point average.
               		if (ra48Bd != null)
               		{
	               		this.ra48CacheMap.put(tick, ra48Bd.doubleValue());

	               		long from = tick - PGNetController.BASE_RATE_LOOK_BACK_PERIOD;
	               		// Keys strictly earlier than tick minus the look-back period are copied
	               		// out first and then removed, so the map is not changed while its own
	               		// headMap view is being read.
	               		TreeSet<Long> ts2 = new TreeSet<Long>(ra48CacheMap.headMap(from).keySet());
	               		ra48CacheMap.keySet().removeAll(ts2);

		       			if (ra48CacheMap.size() > 0)
		       			{
		       				// base_rate is the smallest ra48 value still cached, taken as the
		       				// first element of a sorted set of the values.
		       				baseBd = new BigDecimal(new TreeSet<Double>(ra48CacheMap.values()).first().doubleValue()).setScale(3, RoundingMode.HALF_EVEN);
		       			}
               		}

               		// Null BigDecimal parameters stand for averages not yet available for this
               		// row.
               		upstmt.clearParameters();
               		upstmt.setBigDecimal(1, ra6Bd);
               		upstmt.setBigDecimal(2, ra48Bd);
               		upstmt.setBigDecimal(3, baseBd);
               		upstmt.setTimestamp(4, ts);
               		if (screenName != null)
               		{
                   		upstmt.setString(5, screenName);
               		}
               		upstmt.executeUpdate();
           		}
           		if (screenName == null)
           		{
               		PGLog.info("自局データベースの平均などを再計算しました。");
           		}
           		else
           		{
               		PGLog.info(screenName + "の平均などを再計算しました。");
           		}
           	}
           	catch (SQLException ex)
           	{
           		if (screenName == null)
           		{
        			controller.setMigrationMessage("自局データベースの平均などを再計算に失敗しちゃいました。");
               		PGLog.error("自局データベースの平均などを再計算に失敗しちゃいました。", ex);
           		}
           		else
           		{
        			controller.setMigrationMessage(screenName + "の平均などを再計算に失敗しちゃいました。");
               		PGLog.error(screenName + "の平均などを再計算に失敗しちゃいました。", ex);
           		}
           		throw ex;
           	}
           	finally
           	{
           		if (rset != null)
           		{
           			try
           			{
           				rset.close();
           			}
           			catch (SQLException ex)
           			{
           				ex.printStackTrace();
           			}
           		}
           		if (upstmt != null)
           		{
           			try
           			{
           				upstmt.close();
           			}
           			catch (SQLException ex)
           			{
           				ex.printStackTrace();
           			}
           		}
           		if (spstmt != null)
           		{
           			try
           			{
           				spstmt.close();
           			}
           			catch (SQLException ex)
           			{
           				ex.printStackTrace();
           			}
           		}
           	}
       	}
	}

    public DbStatsRecalculator(PGNetController controller, Connection con)
	{
		this.controller = controller;
		this.con = con;
	}

    public void execute() throws SQLException
	{
		PreparedStatement pstmt = null;
    	ResultSet rset = null;

    	List<String> screenNameList = new ArrayList<String>();
		try
        {
			// Names are gathered and this query is closed before any recalculation, so only one
			// result set is open while the per-series updates run.
			pstmt = this.con.prepareStatement("select distinct screen_name from all_data order by screen_name");
			rset = pstmt.executeQuery();
			while (rset.next())
			{
				screenNameList.add(rset.getString(1));
			}
        }
        catch (SQLException ex)
        {
			controller.setMigrationMessage("移動平均算出ユーザーが取得できません。おかしい。");
        	throw ex;
        }
        finally
        {
            if (rset != null)
            {
                try
                {
                	rset.close();
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
            if (pstmt != null)
            {
                try
                {
                	pstmt.close();
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
        }
        try
        {
			AverageManager avm;
			avm = new AverageManager();
        	// my_data is recalculated first, then each screen name in alphabetical order; a
        	// failure in any series stops the loop and the exception propagates.
        	avm.execute(con, null);
			for (String screenName: screenNameList)
			{
				avm = new AverageManager();
            	avm.execute(con, screenName);
			}
        }
        catch (SQLException ex)
        {
        	throw ex;
        }
	}
}
