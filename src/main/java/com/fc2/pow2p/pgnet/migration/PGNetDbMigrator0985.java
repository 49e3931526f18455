/*
 * Upgrades a database whose version is 90803 or later but below 90805 by running a fixed sequence
 * of user merges, data removals and a stats recalculation. The steps run inside one transaction.
 * migrate returns FATAL with a message for versions below 90803. It returns GOOD without changes
 * when toVersion is not above fromVersion, or when fromVersion is already 90805 or more. Every
 * step shares one connection with auto-commit off, so they commit together, or any SQLException
 * rolls all of them back and yields FATAL.
 */
package com.fc2.pow2p.pgnet.migration;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetController;
import com.fc2.pow2p.pgnet.PGNetMigrationManager;
import com.fc2.pow2p.pgnet.embed.DBService;

import java.sql.Connection;
import java.sql.SQLException;

public class PGNetDbMigrator0985 extends PGNetMigrationManager.DatabaseMigrator {
    /**
     * Set from the manager at the start of each migrate call and passed to every step.
     */
    private PGNetController controller;

    @Override
    public PGNetMigrationManager.MigrationResult migrate(long fromVersion, long toVersion, PGNetMigrationManager controller, DBService dbService) {
        this.controller = controller.getController();
        // Example: fromVersion 90802 stops here, while 90803 or 90804 with a higher toVersion goes
        // on to run the steps.
        if (fromVersion < 90803) {
            // まずバージョン0.9.8.3にアップしてから、お試しください
            PGNetMigrationManager.MigrationResult result = PGNetMigrationManager.MigrationResult.FATAL;
            result.setAdditionalMessage("まずバージョン0.9.8.3にアップしてから、お試しください。");
            return result;
        }
        if (toVersion <= fromVersion) {
            return PGNetMigrationManager.MigrationResult.GOOD;
        }
        if (90805 <= fromVersion) {
            return PGNetMigrationManager.MigrationResult.GOOD;
        }
        PGLog.info("database migration starts (" + fromVersion + " to " + toVersion + ")");
        Connection con = null;
        try {
            // The status is set before the connection is requested, so it is already set even if
            // getConnection fails.
            this.controller.setDbStatusMigrating();
            con = dbService.getConnection();
            // With auto-commit off, no step's changes are visible until the single commit below.
            con.setAutoCommit(false);

            new DbUserMerger(this.controller, con, "sample_user_a", "sample_user_b").execute();
            new DbUserMerger(this.controller, con, "sample_user_c", "sample_user_b").execute();
            new DbUserMerger(this.controller, con, "sample_user_d", "sample_user_b").execute();
            new DbDataRemover(this.controller, con, "sample_bot_a", "2012/05/27 18:30", "2012/05/29 17:00").execute();
            new DbDataRemover(this.controller, con, "sample_bot_b", "2012/05/21 17:30", "2012/05/22 18:00").execute();
            new DbDataRemover(this.controller, con, "sample_bot_c", "2012/05/25 09:00", "2012/05/26 17:00").execute();
            new DbDataRemover(this.controller, con, "sample_bot_d", "2000/05/25 09:00", "2012/05/29 00:00").execute();
            new DbDataRemover(this.controller, con, "screen_name='sample_bot_d' and timestamp < '2012-05-25 00:00:00'").execute();
            new DbDataRemover(this.controller, con, "screen_name='sample_bot_c' and dose_rate > 0.16 and timestamp < '2012-05-25 00:00:00'").execute();
            new DbDataRemover(this.controller, con, "screen_name='sample_bot_b' and timestamp between '2012-05-21 17:30:00' and '2012-05-22 12:00:00' and timestamp < '2012-05-25 00:00:00'").execute();
            new DbUserMerger(this.controller, con, "sample_user_e", null).execute();
            new DbDataRemover(this.controller, con, "screen_name='sample_bot_d' and dose_rate > 0.10 and timestamp < '2012-06-10 00:00:00'").execute();
            new DbDataRemover(this.controller, con, "screen_name='sample_user_f' and dose_rate > 0.12 and timestamp < '2012-06-10 00:00:00'").execute();

            // Runs last on the same connection, so it sees every earlier step's uncommitted
            // changes.
            new DbStatsRecalculator(this.controller, con).execute();
            con.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            return PGNetMigrationManager.MigrationResult.FATAL;
        } finally {
            if (con != null) {
                try {
                    con.rollback();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    con.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                con = null;
            }
        }
        PGLog.info("database migration ends (" + fromVersion + " to " + toVersion + ")");
        return PGNetMigrationManager.MigrationResult.GOOD;
    }
}
