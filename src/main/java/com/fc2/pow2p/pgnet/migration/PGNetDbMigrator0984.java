/*
 * Runs one fixed data cleanup as a DatabaseMigrator step. It merges several screen names, removes
 * rows of several feeds within fixed time windows, and recalculates averages, all inside a single
 * transaction on a connection from DBService. The version checks at the top decide whether the
 * work runs, and the returned result tells the manager whether migration may continue.
 */
package com.fc2.pow2p.pgnet.migration;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.PGNetMigrationManager;
import com.fc2.pow2p.pgnet.PGNetMigrationManager.DatabaseMigrator;
import com.fc2.pow2p.pgnet.PGNetMigrationManager.MigrationResult;
import com.fc2.pow2p.pgnet.embed.DBService;

import java.sql.Connection;
import java.sql.SQLException;

public class PGNetDbMigrator0984
	extends DatabaseMigrator
{
	private PGNetController controller;

	public PGNetDbMigrator0984()
	{
		super();
	}

	@Override
	public MigrationResult migrate(long versionFrom, long versionTo, PGNetMigrationManager manager, DBService service)
	{
		// Target versions above 90804 skip this migrator with a warning but still report GOOD.
		if (90804 < versionTo)
		{
			PGLog.warn("<Warning> This migrator (" + this.getClass().getSimpleName() + ") is out of date.");
			return MigrationResult.GOOD;
		}

		// Source versions below 90803 are reported as FATAL without touching the database.
		if (versionFrom < 90803)
		{
			return MigrationResult.FATAL;
		}

		// No work is done when the target is not newer than the source.
		if (versionTo <= versionFrom)
		{
			return MigrationResult.GOOD;
		}

		this.controller = manager.getController();
		PGLog.info("database migration starts (" + versionFrom + " to " + versionTo + ")");

		Connection con = null;
		try
		{
			this.controller.setDbStatusMigrating();
			con = service.getConnection();
			// With autocommit off, all merges, removals and the recalculation form one
			// transaction, committed only after every step succeeds.
			con.setAutoCommit(false); //start transaction

			//ユーザーまとめ
			new DbUserMerger(controller, con, "sample_user_a", "sample_user_merged").execute();
			new DbUserMerger(controller, con, "sample_user_b", "sample_user_merged").execute();
			new DbUserMerger(controller, con, "sample_user_c", "sample_user_merged").execute();

			//bot除去
			new DbDataRemover(controller, con, "sample_feed_a", "2012/05/27 18:30", "2012/05/29 17:00").execute();
			new DbDataRemover(controller, con, "sample_feed_b", "2012/05/21 17:30", "2012/05/22 18:00").execute();
			new DbDataRemover(controller, con, "sample_feed_c", "2012/05/25 09:00", "2012/05/26 17:00").execute();
			new DbDataRemover(controller, con, "sample_feed_d", "2000/05/25 09:00", "2012/05/29 00:00").execute();

			//平均再計算
			new DbStatsRecalculator(controller, con).execute();

			// Recalculation ran last on the same uncommitted connection, so its averages reflect
			// the merged and pruned rows; commit makes all of them durable together.
			con.commit(); //commit
		}
		catch (SQLException ex)
		{
			// An SQLException from any step yields FATAL; the finally block still rolls back and
			// closes the connection before that return completes.
			ex.printStackTrace();
			return MigrationResult.FATAL;
		}
		finally
		{
			if (con != null)
			{
				try
				{
					// After a successful commit this rollback has nothing left to undo; after a
					// failure or an unchecked exception it discards every partial change.
					con.rollback(); //in any case
				}
				catch (SQLException ex)
				{
					ex.printStackTrace();
				}

				try
				{
					con.close();
					con = null;
				}
				catch (SQLException ex)
				{
					ex.printStackTrace();
				}
			}
		}

		PGLog.info("database migration ends (" + versionFrom + " to " + versionTo + ")");
		return MigrationResult.GOOD;
	}
}
