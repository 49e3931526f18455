/*
 * Deletes rows from both all_data and my_data on the supplied Connection. It works either for one
 * screen name within an inclusive time window or for a caller-supplied SQL condition. The
 * constructor chosen fixes runType, and execute() dispatches on it to one of two methods. Each
 * method issues the two deletes in turn, sums their counts, and reports through the controller's
 * migration message and PGLog. Neither method commits, so the deletes stay in whatever transaction
 * the caller holds on the connection.
 */
package com.fc2.pow2p.pgnet.migration;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DbDataRemover
{
	private final RunType runType;
	private final Connection con;
	private final String screenName;
	private final String delString;
	private final PGNetController controller;
	private final Timestamp tsFrom;
	private final Timestamp tsTo;
    private final static DateFormat DATE_FORMAT;
    private final String whereClause;

    static
    {
        DATE_FORMAT = getDateFormat();
    }

    private enum RunType
	{
		DELETE_BY_TIME_WINDOW,
        DELETE_BY_WHERE_CLAUSE,
	}

    private final static DateFormat getDateFormat()
    {
        DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        // Pins a fixed +9 hour offset, so a string ending in 09:00 means 00:00 UTC on that day
        // whatever the JVM's default zone is.
        df.setTimeZone(TimeZone.getTimeZone("GMT+9:00"));
        return df;
    }

    /**
     * Builds a time-window remover. An empty or null screenName throws IllegalArgumentException.
     * Both strings must match the yyyy/MM/dd HH:mm pattern, otherwise the ParseException is
     * rethrown wrapped in a RuntimeException.
     */
    public DbDataRemover(PGNetController controller, Connection con, String screenName, String dateTimeFrom, String dateTimeTo)
	{
        //screenName: screen name to remove
        //dateTimeFrom, dateTimeTo: remove condition

		this.con = con;

		if (screenName == null || screenName.length() == 0) throw new IllegalArgumentException();
		this.screenName = screenName;

		this.controller = controller;

		this.runType = RunType.DELETE_BY_TIME_WINDOW;

        try
        {
            // dateTimeFrom becomes tsFrom, the lower bound of the later between, and dateTimeTo
            // becomes tsTo, the upper bound; if the lower bound is later than the upper, between
            // matches no rows.
            Date until = DATE_FORMAT.parse(dateTimeFrom);
            this.tsFrom = new Timestamp(until.getTime());
            Date sinceDate = DATE_FORMAT.parse(dateTimeTo);
            this.tsTo = new Timestamp(sinceDate.getTime());
        }
        catch (ParseException ex)
        {
            throw new RuntimeException(ex);
        }

        // Label used in every message, e.g. name "x" with bounds A and B gives "x (A-B)".
        this.delString = screenName + " (" + dateTimeFrom + "-" + dateTimeTo + ")";
        this.whereClause = null;
	}

    /**
     * Builds a condition-based remover. whereClause is later appended verbatim after "where" in
     * deletes on both tables, so it must only use columns that all_data and my_data both have. The
     * clause also serves as the message label, while screenName and both timestamps stay null.
     */
    public DbDataRemover(PGNetController controller, Connection con, String whereClause)
    {
        this.con = con;

        this.screenName = null;

        this.controller = controller;

        this.runType = RunType.DELETE_BY_WHERE_CLAUSE;

        this.tsFrom = null;
        this.tsTo = null;

        this.delString = whereClause;
        this.whereClause = whereClause;
    }

    public void execute() throws SQLException
	{
		// runType is set once by the constructor, so exactly one branch runs per call.
		switch (runType)
		{
			case DELETE_BY_TIME_WINDOW:
				executeByTimeWindow();
				break;
            case DELETE_BY_WHERE_CLAUSE:
                executeByWhereClause();
                break;
		}
	}

	public void executeByTimeWindow() throws SQLException
	{
        PreparedStatement pstmt = null;
		int total = 0;
    	try
    	{
    		int cnt = 0;

        	// between includes both ends, so rows stamped exactly at tsFrom or tsTo are removed
        	// too.
        	pstmt = this.con.prepareStatement("delete from all_data a where a.screen_name = ? and timestamp between ? and ?");
        	pstmt.setString(1, this.screenName);
        	pstmt.setTimestamp(2, this.tsFrom);
        	pstmt.setTimestamp(3, this.tsTo);
            cnt = pstmt.executeUpdate();
            total += cnt;

            // The first statement is closed and nulled here, so the finally block only has to
            // close the statement still open: the second one, or the first if its executeUpdate
            // threw.
            pstmt.close();
            pstmt = null;

        	pstmt = this.con.prepareStatement("delete from my_data a where a.screen_name = ? and timestamp between ? and ?");
        	pstmt.setString(1, this.screenName);
        	pstmt.setTimestamp(2, this.tsFrom);
        	pstmt.setTimestamp(3, this.tsTo);
            cnt = pstmt.executeUpdate();
            total += cnt;

        	// Example: 3 rows deleted from all_data and 2 from my_data give total 5 in the
        	// message; when nothing matched, no message is set or logged.
        	if (total > 0)
            {
            	String message = this.delString + "のデータ " + total + "件を削除しました。";
            	controller.setMigrationMessage(message);
            	PGLog.info(message);
            }
    	}
    	catch (SQLException ex)
    	{
        	// On failure the controller and the log get a failure message and the exception is
        	// rethrown, leaving any rollback to whoever owns the transaction.
        	String message = this.delString + "のデータが削除できませんでした。";
        	controller.setMigrationMessage(message);
        	PGLog.error(message, ex);
    		throw ex;
		}
		finally
		{
			if (pstmt != null)
			{
				try
				{
					pstmt.close();
					pstmt = null;
				}
				catch (SQLException ex)
				{
					// A failure to close is only printed, so it never replaces the normal result
					// or an exception already propagating.
					ex.printStackTrace();
				}
			}
		}

	}

    public void executeByWhereClause() throws SQLException
    {
        PreparedStatement pstmt = null;
        int total = 0;
        try
        {
            int cnt = 0;

            // Same two-table sequence as executeByTimeWindow but with no bound parameters; the
            // clause text carries every condition.
            pstmt = this.con.prepareStatement("delete from all_data where " + whereClause);
            cnt = pstmt.executeUpdate();
            total += cnt;

            pstmt.close();
            pstmt = null;

            pstmt = this.con.prepareStatement("delete from my_data where " + whereClause);
            cnt = pstmt.executeUpdate();
            total += cnt;

            if (total > 0)
            {
                String message = this.delString + "のデータ " + total + "件を削除しました。";
                controller.setMigrationMessage(message);
                PGLog.info(message);
            }
        }
        catch (SQLException ex)
        {
            String message = this.delString + "のデータが削除できませんでした。";
            controller.setMigrationMessage(message);
            PGLog.error(message, ex);
            throw ex;
        }
        finally
        {
            if (pstmt != null)
            {
                try
                {
                    pstmt.close();
                    pstmt = null;
                }
                catch (SQLException ex)
                {
                    ex.printStackTrace();
                }
            }
        }

    }

}
