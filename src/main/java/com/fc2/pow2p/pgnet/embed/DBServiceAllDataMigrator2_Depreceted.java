/*
 * Recomputes moving averages and alert flags for every row of the all_data table. migrate reads
 * all rows ordered by screen name, x, y and timestamp, and AverageWorker groups the dose rates
 * under one DataKey per (screen name, x, y), so each group's list ends up in time order.
 * DataValue.calcAvg then fills in a 6-point average, a 48-point average and a running minimum base
 * for each group. Each value is finally written back with an UPDATE, together with an alert flag
 * taken from DBService.getAlertInfo. The steps must run in this order because the averages need
 * each group's complete, ordered list.
 */
package com.fc2.pow2p.pgnet.embed;

import com.fc2.pow2p.pgnet.PGAlertInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class DBServiceAllDataMigrator2_Depreceted
{
    /**
     * Only static members are used, and the private constructor stops instances being created.
     */
    private DBServiceAllDataMigrator2_Depreceted()
    {

    }

    /**
     * Maps each key to its values in arrival order; LinkedHashMap keeps groups in first-seen
     * order, so the updates later walk the groups in the query's order.
     */
    static class AverageWorker extends
            LinkedHashMap<DBServiceAllDataMigrator2_Depreceted.DataKey, List<DataValue>>
    {
        private static final long serialVersionUID = 1L;

        /**
         * Appends to the key's list, creating the list the first time the key is seen; calcAvg
         * treats list position as time order, so values for one key must arrive sorted by
         * timestamp.
         */
        public void set(long ts, String screenName, int x, int y, BigDecimal bd)
        {
            DBServiceAllDataMigrator2_Depreceted.DataKey key =
                    new DBServiceAllDataMigrator2_Depreceted.DataKey(screenName, x, y);

            List<DataValue> list = get(key);
            if (list == null) {
                list = new ArrayList<DataValue>();
                put(key, list);
            }
            DataValue dv = new DataValue(ts, bd);
            list.add(dv);
        }

        /**
         * Each group's list is averaged on its own, so no window ever mixes values from two keys.
         */
        public void calcAvg()
        {
            Collection<List<DataValue>> lists = values();

            for (List<DataValue> list : lists) {
                DataValue.calcAvg(list);
            }
        }
    }

    /**
     * Built on ArrayList so that equals and hashCode compare the three elements; two keys with the
     * same screen name, x and y therefore share one group, and the boxed Integer elements are
     * unboxed by the getters.
     */
    static class DataKey extends ArrayList<Object>
    {
        private static final long serialVersionUID = 1L;

        DataKey(String screenName, int x, int y)
        {
            super(3);
            add(screenName);
            add(x);
            add(y);
        }

        String getScreenName()
        {
            return (String) get(0);
        }

        int getX()
        {
            return (int) get(1);
        }

        int getY()
        {
            return (int) get(2);
        }
    }

    /**
     * Fields live in the map under string keys; ra6, ra48 and base stay absent, so their getters
     * return null, until calcAvg sets them, and migrate writes those nulls as SQL NULL.
     */
    static class DataValue extends HashMap<String, Number>
    {
        private static final long serialVersionUID = 1L;

        private final static BigDecimal BD6 = new BigDecimal("6");
        private final static BigDecimal BD48 = new BigDecimal("48");

        DataValue(long ts, BigDecimal dr)
        {
            put("ts", ts);
            put("dr", dr);
            put("flg", BigDecimal.ZERO);
        }

        void setRa6(BigDecimal ra6)
        {
            put("ra6", ra6);
        }

        void setRa48(BigDecimal ra48)
        {
            put("ra48", ra48);
        }

        void setBase(BigDecimal base)
        {
            put("base", base);
        }

        Timestamp getTimestamp()
        {
            // The constructor autoboxes the long into a Long under "ts", so this cast holds.
            Long ts = (Long) get("ts");
            Timestamp t = new Timestamp(ts.longValue());

            return t;
        }

        BigDecimal getDoseRate()
        {
            return (BigDecimal) get("dr");
        }

        BigDecimal getRa6()
        {
            return (BigDecimal) get("ra6");
        }

        BigDecimal getRa48()
        {
            return (BigDecimal) get("ra48");
        }

        BigDecimal getFlg()
        {
            return (BigDecimal) get("flg");
        }

        BigDecimal getBase()
        {
            return (BigDecimal) get("base");
        }

        /**
         * Keeps two running sums and slides them along the list, so each average costs one add and
         * one subtract instead of a full re-sum.
         */
        static void calcAvg(List<DBServiceAllDataMigrator2_Depreceted.DataValue> list)
        {
            BigDecimal sum6 = BigDecimal.ZERO;
            BigDecimal sum48 = BigDecimal.ZERO;
            BigDecimal base = null;

            int size = list.size();
            for (int i = 0; i < size; i++) {
                DBServiceAllDataMigrator2_Depreceted.DataValue dv = list.get(i);
                BigDecimal dr = dv.getDoseRate();
                // Both sums include the current value before the window checks, so the sum at
                // index i covers the window that ends at i.
                sum6 = sum6.add(dr);
                sum48 = sum48.add(dr);

                // 先頭5個
                if (i >= 5) {
                    // At i = 5, sum6 holds items 0 to 5, which is six values; for dose rates 1 to
                    // 6 that gives 21 / 6 = 3.500 at scale 3 with half-even rounding. The oldest
                    // item is then removed, so the next pass adds item 6 to items 1 to 5, while
                    // items 0 to 4 never get an ra6.
                    BigDecimal ra6 = sum6.divide(BD6, 3, RoundingMode.HALF_EVEN);
                    dv.setRa6(ra6);
                    sum6 =
                            sum6.subtract(list.get(i - 5).getDoseRate());
                }
                // 先頭47個
                if (i >= 47) {
                    // At i = 47, sum48 holds items 0 to 47, which is 48 values; items 0 to 46 get
                    // neither ra48 nor base.
                    BigDecimal ra48 =
                            sum48.divide(BD48, 3, RoundingMode.HALF_EVEN);
                    dv.setRa48(ra48);

                    // base is the smallest ra48 seen so far in this group; for ra48 values 2.000,
                    // 1.500 and 1.800 the base goes 2.000, 1.500, 1.500.
                    if (base == null) {
                        base = ra48;
                    }
                    else {
                        if (base.compareTo(ra48) > 0) {
                            base = ra48;
                        }
                    }

                    dv.setBase(base);

                    sum48 =
                            sum48.subtract(list.get(i - 47).getDoseRate());
                }
            }
        }
    }

    /**
     * Returns true once every row has been updated and false after a caught SQLException; it never
     * commits, so the transaction follows the caller's connection.
     */
    public static boolean migrate(Connection con)
    {
        PreparedStatement ps = null;
        PreparedStatement ps2 = null;
        ResultSet rs = null;

        AverageWorker aw = new AverageWorker();
        try {
            // Ordering by timestamp inside each screen name, x and y is what gives calcAvg lists
            // in time order.
            ps =
                    con.prepareStatement("SELECT timestamp, screen_name, x, y, dose_rate"
                            + " FROM all_data order by screen_name,  x, y, timestamp");
            rs = ps.executeQuery();
            while (rs.next()) {
                long ts = rs.getTimestamp(1).getTime();
                String screenName = rs.getString(2);
                int x = rs.getInt(3);
                int y = rs.getInt(4);
                BigDecimal dr = rs.getBigDecimal(5);

                aw.set(ts, screenName, x, y, dr);
            }
            // The whole table is now in memory, so the reader is closed before the updates start;
            // setting it to null keeps finally from closing it twice.
            rs.close();
            rs = null;

            ps.close();
            ps = null;

            aw.calcAvg();

            // The statement runs once per DataValue, and rows are matched by timestamp and screen
            // name.
            ps2 =
                    con.prepareStatement("UPDATE all_data set ra6_rate = ?, ra48_rate = ?, base_rate = ?, alert_flag = ? where timestamp = ? and screen_name = ?");
            for (Map.Entry<DBServiceAllDataMigrator2_Depreceted.DataKey, List<DBServiceAllDataMigrator2_Depreceted.DataValue>> entry : aw.entrySet()) {
                DBServiceAllDataMigrator2_Depreceted.DataKey dk = entry.getKey();
                String screenName = dk.getScreenName();

                List<DBServiceAllDataMigrator2_Depreceted.DataValue> l = entry.getValue();
                for (DBServiceAllDataMigrator2_Depreceted.DataValue dv : l) {
                    // Parameters are cleared so that nothing from the previous row carries over.
                    ps2.clearParameters();

                    BigDecimal ra6 = dv.getRa6();
                    BigDecimal ra48 = dv.getRa48();
                    BigDecimal base = dv.getBase();

                    if (ra6 == null) {
                        ps2.setNull(1, Types.NUMERIC);
                    }
                    else {
                        ps2.setBigDecimal(1, ra6);
                    }
                    if (ra48 == null) {
                        ps2.setNull(2, Types.NUMERIC);
                    }
                    else {
                        ps2.setBigDecimal(2, ra48);
                    }
                    // The flag stays 0 while there is no base or when getAlertInfo returns null; a
                    // base exists only from index 47 on, so ra6 and ra48 are set whenever
                    // getAlertInfo is called.
                    int flag = 0;
                    if (base == null) {
                        ps2.setNull(3, Types.NUMERIC);
                    }
                    else {
                        ps2.setBigDecimal(3, base);

                        PGAlertInfo ai =
                                DBService.getAlertInfo(dv.getDoseRate(), ra6, ra48, base);
                        if (ai != null) {
                            flag = ai.getCode();
                        }
                    }
                    ps2.setInt(4, flag);

                    ps2.setTimestamp(5, dv.getTimestamp());
                    ps2.setString(6, screenName);

                    ps2.executeUpdate();
                }

            }

            return true;
        }
        catch (SQLException e) {
            e.printStackTrace();
        }
        finally {
            // rs and ps are still non-null here only if an exception hit before their explicit
            // close.
            if (rs != null) {
                try {
                    rs.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
                rs = null;
            }
            if (ps != null) {
                try {
                    ps.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
                ps = null;
            }
            if (ps2 != null) {
                try {
                    ps2.close();
                }
                catch (SQLException e) {
                    e.printStackTrace();
                }
                ps2 = null;
            }
        }

        // Reached only after a caught SQLException.
        return false;
    }
}
