/*
 * Adds statistics, mask and revision columns to MY_DATA and ALL_DATA, then fills them in from the
 * readings already stored. upgradeData picks the key x of the own station from MY_DATA and
 * resolves it against four static lookup tables that share the same three keys. It then rebuilds
 * LOCATION_INDEX and stamps every MY_DATA row with that station's attributes. Next it recomputes
 * rolling averages, base rates and alert codes for the own station and for every other station
 * whose ALL_DATA rows still carry record_revision 0. All SQL runs on the inherited connection con,
 * and every SQLException is passed up to migrate.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGAlertInfo;
import com.fc2.pow2p.pgnet.PGNetController;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * One-shot migrator: its only entry point is the static migrate method, because the constructor is
 * private.
 */
public class DBServiceMigrator_0968_0970_Deprecated extends DBServiceMigratorBase {

    /**
     * The four maps below must hold exactly the same key set, because adjustData unboxes lookups
     * from them without checking and adjustLocationIndex walks X_2_Y's keys to read X_2_CITY.
     */
    private static final Map<Long, String> X_2_SCREEN_NAME = new HashMap<Long, String>(3);
    private static final Map<Long, String> X_2_CITY = new HashMap<Long, String>(3);
    private static final Map<Long, Long> X_2_Y = new HashMap<Long, Long>(3);
    private static final Map<Long, Integer> X_2_ENV_CODE = new HashMap<Long, Integer>(3);

    static {
        X_2_SCREEN_NAME.put(0x38d8L, "alpha_monitor");
        X_2_SCREEN_NAME.put(0x38d9L, "beta_monitor");
        X_2_SCREEN_NAME.put(0x38e6L, "gamma_monitor");

        X_2_CITY.put(0x38d8L, "東京都文京区");
        X_2_CITY.put(0x38d9L, "東京都台東区");
        X_2_CITY.put(0x38e6L, "千葉県習志野市");

        // Numeric y partner stored with each key; it is written into MY_DATA, LOCATION_INDEX and
        // inserted ALL_DATA rows.
        X_2_Y.put(0x38d8L, 6449L);
        X_2_Y.put(0x38d9L, 6450L);
        X_2_Y.put(0x38e6L, 6451L);

        // Integer env_code copied into every row that adjustData inserts for the key.
        X_2_ENV_CODE.put(0x38d8L, 21);
        X_2_ENV_CODE.put(0x38d9L, 32);
        X_2_ENV_CODE.put(0x38e6L, 21);
    }

    private DBServiceMigrator_0968_0970_Deprecated(Connection con) {
        super(con);
    }

    /**
     * Returns the result of the inherited execute; a SQLException is printed and reported as false
     * rather than thrown.
     */
    public static boolean migrate(Connection con) {
        try {
            return new DBServiceMigrator_0968_0970_Deprecated(con).execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The new columns are added without defaults except for the two NOT NULL ones, so existing
     * rows keep null rates until adjustData fills them.
     */
    @Override
    protected void upgradeTables() throws SQLException {
        /*
         *  MY_DATA テーブル
         *     screen_name varchar(18)        ・・・ 追加
         *     ra6_rate numeric(6, 3)         ・・・ 追加
         *     ra48_rate numeric(6, 3)        ・・・ 追加
         *     base_rate numeric(6, 3)        ・・・ 追加
         *     mask_flag numeric(1, 0)        ・・・ 追加 (0:通常, 1:メンテ, 2:電源低下)
         *     record_revision numeric(3, 0)  ・・・ 追加
         */
        execUpdate("ALTER TABLE MY_DATA ADD COLUMN screen_name VARCHAR(18)");
        execUpdate("ALTER TABLE MY_DATA ADD COLUMN ra6_rate NUMERIC(6, 3)");
        execUpdate("ALTER TABLE MY_DATA ADD COLUMN ra48_rate NUMERIC(6, 3)");
        execUpdate("ALTER TABLE MY_DATA ADD COLUMN base_rate NUMERIC(6, 3)");
        execUpdate("ALTER TABLE MY_DATA ADD COLUMN mask_flag NUMERIC(1, 0) NOT NULL WITH DEFAULT 0");
        // Existing MY_DATA rows start at revision 1, but existing ALL_DATA rows below start at 0;
        // adjustRadidasData later relies on that 0 to find stations still to be processed.
        execUpdate("ALTER TABLE MY_DATA ADD COLUMN record_revision NUMERIC(3, 0) NOT NULL WITH DEFAULT 1");

        /*
         *  ALL_DATA テーブル
         *     record_revision numeric(3, 0)  ・・・ 追加
         */
        execUpdate("ALTER TABLE ALL_DATA ADD COLUMN record_revision NUMERIC(3, 0) NOT NULL WITH DEFAULT 0");
    }

    /**
     * Returns false, leaving data untouched, when the own station cannot be identified; otherwise
     * runs the adjustment steps in a fixed order and returns true.
     */
    @Override
    protected boolean upgradeData() throws SQLException {
        System.err.println("tempoaray...");

        // 最新の自局データから x を取得する
        List<List<Object>> latestX = execQuery("select x from my_data group by x order by max(timestamp) desc fetch first 1 rows only");
        // The query groups MY_DATA by x and sorts the groups by their newest timestamp, so the
        // single row is the x with the most recent reading; an empty table yields null.
        Object x = latestX.isEmpty() ? null : latestX.get(0).get(0);
        if(x == null || !(x instanceof Number)) {
            System.err.println("移行元データの自局座標が取得できませんでした。");
            return false;
        }

        // The key must be present in all three maps; for example, an x outside the three static
        // keys makes every lookup null and the method stops here.
        long xl = ((Number)x).longValue();
        Long y = X_2_Y.get(xl);
        String screenName = X_2_SCREEN_NAME.get(xl);
        String city = X_2_CITY.get(xl);
        if(y == null || screenName == null || city == null) {
            System.err.println("移行元データの自局座標が取得できませんでした。");
            return false;
        }

        // The location index is rebuilt before the stats step, independently of which station was
        // found.
        adjustLocationIndex();

        // 自局データに座標とボット名を設定
        adjustMyDataAttrib(xl, y, screenName);

        // The own station is processed before the others, so the revision-0 scan that follows can
        // recognise and skip it.
        adjustMyData(xl);

        adjustRadidasData(xl);

        return true;
    }

    /**
     * Replaces the whole LOCATION_INDEX table with one row per key of X_2_Y, three rows in all;
     * HashMap order decides the insertion order.
     */
    private void adjustLocationIndex() throws SQLException {
        execUpdate("delete from LOCATION_INDEX");

        PreparedStatement ps = null;
        try {
            ps = con.prepareStatement("insert into LOCATION_INDEX(x, y, location) values(?, ?, ?)");

            for(Long x : X_2_Y.keySet()) {
                Long y = X_2_Y.get(x);
                String city = X_2_CITY.get(x);

                ps.clearParameters();
                ps.setLong(1, x);
                ps.setLong(2, y);
                ps.setString(3, city);
                ps.executeUpdate();
            }

            System.err.println("location_indeces are clean up");

        } catch(SQLException e) {
            throw e;
        } finally {
            if(ps != null) {
                try {
                    ps.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
            ps = null;
        }
    }

    /**
     * The update has no WHERE clause, so every MY_DATA row receives the same x, y and screen_name;
     * n is the count of rows touched.
     */
    private void adjustMyDataAttrib(long x, long y, String screenName) throws SQLException {
        int n = execUpdate("update MY_DATA set x=" + x + ", y=" + y + ", screen_name='" + screenName + "'");

        System.err.println("自局データベースにボット名を追記しました。" + n + "レコード");
    }

    /**
     * True only for the key 0x38e6 with a dose rate below 0.021; for example, 0.020 gives true for
     * that key and false for either other key.
     */
    private boolean isLowBattery(Number doseRate, long x) {

        if(doseRate.doubleValue() < 0.021 && x == 0x38e6) {
            return true;
        }
        return false;
    }

    /**
     * Rows must hold a Timestamp in column 0 and a Number in column 1; a later put for the same
     * timestamp replaces the earlier value.
     */
    private void mergeToLowBatteryWorkMap(TreeMap<Timestamp, Number> workMap, List<List<Object>> rows) {

        for(List<Object> row : rows) {
            workMap.put((Timestamp)row.get(0), (Number)row.get(1));
        }
    }

    /**
     * For one station, it collects its readings and sorts them into low-battery, maintenance and
     * usable sets. It then flags or deletes the unusable rows and computes rolling statistics over
     * the usable ones in time order. Finally it writes them back to MY_DATA (own station only) and
     * ALL_DATA, updating existing rows or inserting missing ones.
     */
    private void adjustData(long x, boolean isMyDaata) throws SQLException {

        long y = X_2_Y.get(x);
        String screenName = X_2_SCREEN_NAME.get(x);
        int envCode = X_2_ENV_CODE.get(x);

        if(screenName == null) {
            throw new NullPointerException();
        }

        PreparedStatement ps0 = null;
        PreparedStatement ps1 = null;
        Number doseRate;

        // TreeMap keeps the merged readings in timestamp order, which the rolling windows below
        // depend on.
        TreeMap<Timestamp, Number> workMap = new TreeMap<Timestamp, Number>();
        List<List<Object>> rows = null;

        rows = execQuery("select timestamp, dose_rate from all_data where x =" + x + " order by timestamp");
        mergeToLowBatteryWorkMap(workMap, rows);

        // MY_DATA is merged after ALL_DATA, so when both hold the same timestamp the own-station
        // value wins.
        if(isMyDaata) {
            rows = execQuery("select timestamp, dose_rate from my_data order by timestamp");
            mergeToLowBatteryWorkMap(workMap, rows);
        }

        TreeSet<Timestamp> lowBatteryTimestamps = new TreeSet<Timestamp>();
        TreeSet<Timestamp> mainteTimestamps = new TreeSet<Timestamp>();
        TreeMap<Timestamp, Number[]> workRadidasRecords = new TreeMap<Timestamp, Number[]>();

        for(Timestamp ts : workMap.keySet()) {

            doseRate = workMap.get(ts);

            // Only readings on an exact 30-minute boundary (TWEET_QUANTIZER) feed the rolling
            // statistics; any other timestamp is counted as maintenance and later gets mask_flag 1
            // in MY_DATA only.
            if(ts.getTime() % PGNetController.TWEET_QUANTIZER == 0) {
                // Low-battery readings are left out of the rolling windows entirely, so they shift
                // neither ra6 nor ra48.
                if(isLowBattery(doseRate, x)) {
                    lowBatteryTimestamps.add(ts);
                    continue;
                }
                // Slots: 0 dose rate, 1 ra6, 2 ra48, 3 base rate, 4 alert code; slots 1 to 3 stay
                // null until enough readings have passed.
                Number[] record = new Number[5];
                record[0] = doseRate;
                workRadidasRecords.put(ts, record);

            } else {
                // メンテナンス(30分境界にないレコード)
                mainteTimestamps.add(ts);
            }
        }

        System.err.println(screenName + "のデータのうち電源低下データの件数：" + lowBatteryTimestamps.size());

        // 本人データはフラグを立てる
        if(isMyDaata) {
            // Maintenance rows get mask_flag 1 and low-battery rows mask_flag 2 in MY_DATA;
            // ALL_DATA receives no mask.
            try {
                ps0 = con.prepareStatement("update my_data set mask_flag = 1 where timestamp = ?");

                for(Timestamp ts : mainteTimestamps) {
                    ps0.clearParameters();
                    ps0.setTimestamp(1, ts);
                    ps0.executeUpdate();
                }
            } catch(SQLException e) {
                throw e;
            } finally {
                if(ps0 != null) {
                    try {
                        ps0.close();
                    } catch(SQLException e) {
                        e.printStackTrace();
                    }
                }
                ps0 = null;
            }

            try {
                ps0 = con.prepareStatement("update my_data set mask_flag = 2 where timestamp = ?");

                for(Timestamp ts : lowBatteryTimestamps) {
                    ps0.clearParameters();
                    ps0.setTimestamp(1, ts);

                    ps0.executeUpdate();
                }
            } catch(SQLException e) {
                throw e;
            } finally {
                if(ps0 != null) {
                    try {
                        ps0.close();
                    } catch(SQLException e) {
                        e.printStackTrace();
                    }
                }
                ps0 = null;
            }
        }

        // 電源低下のレコードを消す
        try {
            int count = 0;
            ps0 = con.prepareStatement("delete from all_data where timestamp = ? and x = ?");

            // Low-battery readings are removed from ALL_DATA for this station only, whether or not
            // it is the own station.
            for(Timestamp ts : lowBatteryTimestamps) {
                ps0.clearParameters();
                ps0.setTimestamp(1, ts);
                ps0.setLong(2, x);

                count += ps0.executeUpdate();
            }
            if(count > 0) {
                System.err.println("らじだすDBから" + screenName + "の電源低下レコードを削除：" + count + "件");
            } else {
                System.err.println("らじだすDBに" + screenName + "の電源低下レコードはありませんでした。");
            }
        } catch(SQLException e) {
            throw e;
        } finally {
            if(ps0 != null) {
                try {
                    ps0.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
            ps0 = null;
        }

        // 直近48件の合計
        double ra48Sum = 0;
        // 直近6件の合計
        double ra6Sum = 0;

        // Each queue holds the last N usable values, with a running sum kept alongside, so each
        // average costs constant time per reading.
        LinkedList<Double> ra6Queue = new LinkedList<Double>();
        LinkedList<Double> ra48Queue = new LinkedList<Double>();

        // 基準時間
        long time;
        // 参照期間の開始時刻
        long prevPeriod;
        // 基準値(参照期間内の ra48 の最小値)算出用
        TreeMap<Long, Number> ra48WorkMap = new TreeMap<Long, Number>();
        for(Timestamp ts : workRadidasRecords.keySet()) {
            Number[] record = workRadidasRecords.get(ts);
            time = ts.getTime();
            // Readings whose ra48 time is older than this point are dropped from ra48WorkMap
            // before the base rate is taken.
            prevPeriod = time - PGNetController.BASE_RATE_LOOK_BACK_PERIOD;

            double sv = record[0].doubleValue();

            // 直近6件の平均
            ra6Queue.add(sv);
            ra6Sum += sv;

            // ra6 is set only once six values are queued, including the current one; for example,
            // 1 to 6 sum to 21, so ra6 is 3.500, and a next value 7 drops 1, giving 27 / 6 =
            // 4.500.
            if(ra6Queue.size() == 6) {
                record[1] = new BigDecimal(ra6Sum / 6.0D).setScale(3, RoundingMode.HALF_EVEN);
                ra6Sum -= ra6Queue.poll();
            }

            // 直近48件の平均
            ra48Queue.add(sv);
            ra48Sum += sv;

            // The same sliding scheme with 48 values; the first 47 usable readings keep null ra48
            // and base rate.
            if(ra48Queue.size() == 48) {
                BigDecimal ra48 = new BigDecimal(ra48Sum / 48.0D).setScale(3, RoundingMode.HALF_EVEN);
                record[2] = ra48;
                ra48Sum -= ra48Queue.poll();

                ra48WorkMap.put(time, ra48);
                // 参照期間より古いものを除く
                SortedMap<Long, Number> ra48PrevSubMap = ra48WorkMap.headMap(prevPeriod);
                // headMap keeps keys strictly below prevPeriod, so a time exactly at the boundary
                // stays; the keys are copied first because removing through keySet while walking a
                // view of the same map would throw a ConcurrentModificationException.
                ra48WorkMap.keySet().removeAll(new TreeSet<Long>(ra48PrevSubMap.keySet()));
                // 最小値を代入する
                record[3] = new TreeSet<Number>(ra48WorkMap.values()).first();
            }

            // アラートフラグの計算
            PGAlertInfo alertInfo = PGAlertInfo.getInstance((BigDecimal) record[0], (BigDecimal) record[3], (BigDecimal) record[1],
                    (BigDecimal) record[2]);

            // A null result from getInstance is stored as alert code 0; otherwise the code is
            // converted through its string form.
            if(alertInfo == null) {
                record[4] = BigDecimal.ZERO;

            } else {
                record[4] = new BigDecimal(String.valueOf(alertInfo.getCode()));
            }
        }

        if(isMyDaata) {

            try {
                // Usable readings get mask_flag 0 here; these timestamps never overlap the
                // maintenance and low-battery sets flagged earlier.
                ps0 = con.prepareStatement("update my_data set ra6_rate=?, ra48_rate=?,base_rate=?,mask_flag=0 where timestamp=?");
                ps1 = con.prepareStatement("insert into my_data(timestamp, screen_name, x, y, env_code, dose_rate,ra6_rate, ra48_rate, base_rate, mask_flag, " +
                        "record_revision, live_time) values(?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 1, 30)");

                int updated = 0;
                int inserted = 0;

                int n;

                for(Timestamp ts : workRadidasRecords.keySet()) {
                    Number[] record = workRadidasRecords.get(ts);

                    ps0.clearParameters();
                    ps0.setObject(1, record[1]);
                    ps0.setObject(2, record[2]);
                    ps0.setObject(3, record[3]);
                    ps0.setTimestamp(4, ts);

                    n = ps0.executeUpdate();

                    // Update by timestamp first; zero rows means MY_DATA lacks the reading, so it
                    // is inserted with mask_flag 0, revision 1 and live_time 30.
                    if(n == 1) {
                        updated++;
                    } else if(n == 0) {
                        // 該当レコードがなければ追加
                        ps1.clearParameters();
                        ps1.setTimestamp(1, ts);
                        ps1.setString(2, screenName);
                        ps1.setLong(3, x);
                        ps1.setLong(4, y);
                        ps1.setInt(5, envCode);
                        ps1.setObject(6, record[0]);
                        ps1.setObject(7, record[1]);
                        ps1.setObject(8, record[2]);
                        ps1.setObject(9, record[3]);

                        ps1.executeUpdate();
                        inserted++;
                    } else {
                        // More than one matching row is still counted as updated.
                        System.err.println("???");
                        updated += n;
                    }
                }

                System.err.println(screenName + "の自局データに統計情報を設定:" + updated);
                System.err.println(screenName + "の自局データを追加(ツイートから):" + inserted);
                System.err.println("自局データのメンテナンスに成功しました。");

            } catch(SQLException e) {
                throw e;
            } finally {
                if(ps0 != null) {
                    try {
                        ps0.close();
                    } catch(SQLException e) {
                        e.printStackTrace();
                    }
                }
                ps0 = null;

                if(ps1 != null) {
                    try {
                        ps1.close();
                    } catch(SQLException e) {
                        e.printStackTrace();
                    }
                }
                ps1 = null;
            }
        }

        // ALL_DATA rows are matched on both timestamp and x, since the table holds several
        // stations.
        try {
            ps0 = con.prepareStatement(
                    "update all_data set ra6_rate=?, ra48_rate=?,base_rate=?,alert_flag=?,record_revision=? " +
                                "where timestamp=? and x=?");
            ps1 = con.prepareStatement(
                    "insert into all_data(timestamp, screen_name, x, y, env_code, dose_rate,live_time, " +
                                "ra6_rate, ra48_rate, base_rate, alert_flag, record_revision) " +
                                "values(?, ?, ?, ?, ?, ?, 30, ?, ?, ?, ?, ?)" );

            int updated = 0;
            int inserted = 0;

            int n;

            for(Timestamp ts : workRadidasRecords.keySet()) {
                Number[] record = workRadidasRecords.get(ts);

                ps0.clearParameters();
                ps0.setObject(1, record[1]);
                ps0.setObject(2, record[2]);
                ps0.setObject(3, record[3]);
                ps0.setObject(4, record[4]);
                // The own station is marked revision 1 and other stations keep revision 0, in both
                // the update and the insert.
                ps0.setInt(5, isMyDaata ? 1 : 0);
                ps0.setTimestamp(6, ts);
                ps0.setLong(7, x);

                n = ps0.executeUpdate();
                if(n == 1) {
                    // ok
                    updated++;
                    continue;
                }
                // A reading missing from ALL_DATA, which can happen for the own station's MY_DATA
                // readings, is inserted with live_time 30.
                if(n == 0) {
                    // 該当レコードがなければ追加
                    ps1.clearParameters();
                    ps1.setTimestamp(1, ts);
                    ps1.setString(2, screenName);
                    ps1.setLong(3, x);
                    ps1.setLong(4, y);
                    ps1.setInt(5, envCode);
                    ps1.setObject(6, record[0]);
                    ps1.setObject(7, record[1]);
                    ps1.setObject(8, record[2]);
                    ps1.setObject(9, record[3]);
                    ps1.setObject(10, record[4]);
                    ps1.setInt(11, isMyDaata ? 1 : 0);
                    ps1.executeUpdate();
                    inserted++;
                    continue;
                }
                System.err.println("???");
                updated += n;
            }

            System.err.println(screenName + "のらじだすデータの統計情報を更新:" + updated);
            System.err.print(screenName + "のらじだすデータを追加");
            if(!isMyDaata) {
                System.err.print("(他局の場合、通常は0)");
            }
            System.err.println(":" + inserted);

        } catch(SQLException e) {
            throw e;
        } finally {
            if(ps0 != null) {
                try {
                    ps0.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
            ps0 = null;

            if(ps1 != null) {
                try {
                    ps1.close();
                } catch(SQLException e) {
                    e.printStackTrace();
                }
            }
            ps1 = null;
        }

    }

    /**
     * Runs adjustData in own-station mode, which also touches MY_DATA.
     */
    private void adjustMyData(long x) throws SQLException {
        this.adjustData(x, true);
    }

    /**
     * Finds every station key in ALL_DATA that has at least one row with record_revision 0, in
     * ascending order, and adjusts each one except the own station.
     */
    private void adjustRadidasData(long x) throws SQLException {

        // record_revision が 0 のままの局を抽出して調整する (自局は除く)
        List<List<Object>> allDataErrors = execQuery("select distinct x from all_data where record_revision = 0 order by x");


        for(List<Object> errorRecord : allDataErrors) {
            long eX = ((Number)errorRecord.get(0)).longValue();

            // The own station was already processed with revision 1, so rows still at 0 for it are
            // only reported, not reprocessed.
            if(eX == x) {
                System.err.println("自局データに未処理分があるのかもしれません。");
                continue;
            }

            // The key comes from ALL_DATA, so it must also be one of the three static keys for
            // adjustData's lookups to succeed.
            this.adjustData(eX, false);

        }

        System.err.println("他局データの仮棚卸しに成功しました。");
    }

}
