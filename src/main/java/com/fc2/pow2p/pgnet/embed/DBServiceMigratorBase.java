/*
 * Base for migrations that run as a single transaction on one connection. A subclass supplies
 * upgradeTables and upgradeData; execute turns off auto-commit, runs them in that order, and
 * commits only if both finish and upgradeData returns true, otherwise rolling back. execUpdate and
 * execQuery let subclasses run SQL on the same connection, so that work falls inside the same
 * transaction.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGLog;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * ローカルDB版 マイグレーター基本クラス
 * 
 */
abstract class DBServiceMigratorBase
{
    /**
     * Supplied by the caller and never closed here; every helper uses it, which keeps all
     * migration work in one transaction.
     */
    protected final Connection con;

    /**
     * コンストラクタ
     * 
     * @param con DBコネクション
     */
    protected DBServiceMigratorBase(Connection con)
    {
        this.con = con;
    }

    /**
     * マイグレーター実行
     * 
     * @return 結果
     * @throws SQLException SQLエラー
     */
    protected final boolean execute() throws SQLException
    {
        // Returns true only after a successful commit, and false if setAutoCommit fails,
        // upgradeData returns false, a SQLException occurs or the commit fails; auto-commit is
        // left off in every case.
        try {
            con.setAutoCommit(false);
        }
        catch (SQLException e) {
            e.printStackTrace();
            PGLog.fatal("setAutoCommit faied at migration process:", e);
            System.err.println("setAutoCommit(false) failed!");
            return false;
        }

        try {
            // Tables are upgraded before data, so data updates can rely on the new schema.
            upgradeTables();
            boolean ret = upgradeData();
            if (!ret) {
                // A failed rollback is only printed, and false is returned either way.
                try {
                    con.rollback();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
                System.err.println("migration failed. rollbacked.");
                return false;
            }
        }
        catch (SQLException e) {
            System.err.println("exception at migration process. migration failed.");
            PGLog.fatal("migration failed:", e);
            e.printStackTrace();

            try {
                con.rollback();
            }
            catch (SQLException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        try {
            // Reached only when both steps succeeded without an exception.
            con.commit();
            System.err.println("migration results are successfully commited.");
            return true;
        }
        catch (SQLException e) {
            PGLog.fatal("commit faied at migration process:", e);
            e.printStackTrace();
            // Rolls back after a failed commit so that no partial work remains pending on the
            // connection.
            try {
                con.rollback();
            }
            catch (SQLException e1) {
                e1.printStackTrace();
            }
            System.err.println("commit failed at migration process.");
        }

        return false;
    }

    /**
     * データ更新SQLを実行
     * 
     * @param sql 更新SQL
     * @return int 更新対象となった行数
     * @throws SQLException SQLエラー
     */
    protected int execUpdate(String sql) throws SQLException
    {
        // Returns the row count from executeUpdate; errors are logged and rethrown so that execute
        // rolls back.
        Statement statement = null;
        int ret = 0;

        try {
            statement = con.createStatement();
            ret = statement.executeUpdate(sql);
        }
        catch (SQLException e) {
            PGLog.fatal("executeUpdate faied at migration process:", e);
            e.printStackTrace();
            throw e;
        }
        finally {
            if (statement != null) {
                try {
                    // A failed close is rethrown as well; an exception thrown from finally
                    // replaces any exception already propagating and discards the count from a
                    // successful update.
                    statement.close();
                }
                catch (SQLException e) {
                    PGLog.warn("closing statement/prepared statement faied at migration process:",
                            e);
                    e.printStackTrace();
                    throw e;
                }
            }
        }

        return ret;
    }

    /**
     * データ検索SQLを実行
     * <p>
     * このメソッドは、ArrayList<ArrayList<Object>> の形で結果セットを返します。
     * </p>
     * 
     * @param sql 検索SQL
     * @return結果
     * @throws SQLException SQLエラー
     */
    @SuppressWarnings("resource")
    protected List<List<Object>> execQuery(String sql) throws SQLException
    {
        // The whole result is copied into memory; a query with no rows gives an empty list.
        List<List<Object>> list = new ArrayList<List<Object>>();
        Statement statement = null;
        ResultSet rs = null;

        try {
            statement = con.createStatement();
            rs = statement.executeQuery(sql);

            ResultSetMetaData metaData = rs.getMetaData();
            int colCount = metaData.getColumnCount();
            while (rs.next()) {
                // JDBC columns start at 1, so list index i holds column i + 1.
                List<Object> rowData = new ArrayList<Object>(colCount);
                for (int i = 0; i < colCount; i++) {
                    Object col = rs.getObject(i + 1);
                    rowData.add(col);
                }
                list.add(rowData);
            }
        }
        catch (SQLException e) {
            PGLog.fatal("executeQuery faied at migration process:", e);
            throw e;
        }
        finally {
            if (rs != null) {
                try {
                    // Unlike execUpdate, close failures here are only logged, so rows that were
                    // already read are still returned.
                    rs.close();
                }
                catch (SQLException e) {
                    PGLog.warn("closing result set faied at migration process:", e);
                    e.printStackTrace();
                }
            }

            if (statement != null) {
                try {
                    statement.close();
                }
                catch (SQLException e) {
                    PGLog.warn("closing statement/prepared statement faied at migration process:",
                            e);
                    e.printStackTrace();
                }
            }
        }

        return list;
    }

    /**
     * テーブル更新処理
     * 
     * @throws SQLException SQLエラー
     */
    protected abstract void upgradeTables() throws SQLException;

    /**
     * データ更新処理
     * 
     * @return 実行結果
     * @throws SQLException SQLエラー
     */
    protected abstract boolean upgradeData() throws SQLException;
}
