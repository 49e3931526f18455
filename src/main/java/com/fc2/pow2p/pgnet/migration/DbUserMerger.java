/*
 * Folds one screen name's all_data rows into another name, or deletes them when no target is
 * given, on the caller's connection without committing. The constructor validates and normalizes
 * the names, and execute() chooses the branch. One branch is plain deletion. The other is a
 * delete-then-rename sequence that drops old rows whose timestamp the target already has, and also
 * renames my_data rows. Counts are reported through the controller and PGLog.
 */
package com.fc2.pow2p.pgnet.migration;

import com.fc2.pow2p.pgnet.PGLog;
import com.fc2.pow2p.pgnet.PGNetController;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DbUserMerger
{
	private final Connection con;
	private final String screenNameOld;
	private final String screenNameNew;
	private final PGNetController controller;

	public DbUserMerger(PGNetController controller, Connection con, String screenNameOld, String screenNameNew)
	{
		this.con = con;

		// screenNameOld must be non-empty; an empty screenNameNew is treated like null, which
		// selects plain deletion in execute().
		if (screenNameOld == null || screenNameOld.length() == 0) throw new IllegalArgumentException();
		this.screenNameOld = screenNameOld;

		if (screenNameNew != null && screenNameNew.length() == 0)
		{
			screenNameNew = null;
		}
		this.screenNameNew = screenNameNew;

		this.controller = controller;
	}

	public void execute() throws SQLException
	{
		// Deletion branch: only all_data is touched, and my_data rows of the old name stay as they
		// are.
		if (this.screenNameNew == null)
		{
			PreparedStatement pstmt = null;
	    	try
	    	{
	        	pstmt = this.con.prepareStatement("delete from all_data where screen_name = ?");
	        	pstmt.setString(1, this.screenNameOld);
	        	int cnt = pstmt.executeUpdate();
	        	if (cnt > 0)
	            {
	            	String message = this.screenNameOld + "のデータ " + cnt + "件を削除しました。";
	            	this.controller.setMigrationMessage(message);
	            	PGLog.info(message);
	            }
	    	}
	    	catch (SQLException ex)
	    	{
	        	String message = this.screenNameOld + "のデータを削除できませんでした。";
	        	this.controller.setMigrationMessage(message);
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
		else
		{
			PreparedStatement pstmt = null;
	    	try
	    	{
				int deleteCount = 0;
				int updateCount = 0;

	    		int cnt = 0;

	    		//余計なレコードがあれば削除
	        	pstmt = this.con.prepareStatement("delete from all_data a where a.screen_name = ? and exists(select screen_name from all_data b where a.timestamp = b.timestamp and b.screen_name = ?)");
	        	pstmt.setString(1, this.screenNameOld);
	        	pstmt.setString(2, this.screenNameNew);
	        	// Example: if the old name has timestamps t1 and t2 and the new name already has
	        	// t2, this delete removes the old t2 row (deleteCount 1), and the following update
	        	// renames the old t1 row (updateCount 1).
	        	cnt = pstmt.executeUpdate();
	            deleteCount += cnt;

	            pstmt.close();
	            pstmt = null;

	            //残りのレコードについてはupdateする
	        	pstmt = this.con.prepareStatement("update all_data a set screen_name = ? where a.screen_name = ? and not exists(select screen_name from all_data b where a.timestamp = b.timestamp and b.screen_name = ?)");
	        	// The not-exists guard skips any old row whose timestamp the new name already
	        	// owns, which are the same rows the preceding delete targets.
	        	pstmt.setString(1, this.screenNameNew);
	        	pstmt.setString(2, this.screenNameOld);
	        	pstmt.setString(3, this.screenNameNew);
	            cnt = pstmt.executeUpdate();
	            updateCount += cnt;

	            pstmt.close();
	            pstmt = null;

	            //自局データベースもupdate
	        	pstmt = this.con.prepareStatement("update my_data set screen_name = ? where screen_name = ?");
	        	// my_data rows are renamed without any timestamp check, and their count is added
	        	// to updateCount.
	        	pstmt.setString(1, this.screenNameNew);
	        	pstmt.setString(2, this.screenNameOld);
	            cnt = pstmt.executeUpdate();
	            updateCount += cnt;

	            // Two separate messages report rows removed as duplicates and rows moved to the
	            // new name; each is skipped when its count is zero.
	            if (deleteCount > 0)
	            {
	            	String message = this.screenNameOld + "のデータ " + deleteCount + "件を整理しました。";
	            	this.controller.setMigrationMessage(message);
	            	PGLog.info(message);
	            }

	            if (updateCount > 0)
	            {
	            	String message = this.screenNameOld + "のデータ " + updateCount + "件を" + this.screenNameNew + "に統合しました。";
	            	this.controller.setMigrationMessage(message);
	            	PGLog.info(message);
	            }
	    	}
	    	catch (SQLException ex)
	    	{
	        	// Any failing statement sets a failure message and rethrows; rows already changed
	        	// remain pending in the caller's transaction.
	        	String message = this.screenNameOld + "のデータ統合ができませんでした。";
	        	this.controller.setMigrationMessage(message);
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

}
