/*
 * Stand-in for the host platform's DbUtil: runs SQL over JDBC with the values bound as parameters
 * of the given java.sql.Types.
 */
package kd.bos.isc.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDException;

public class DbUtil {
    public static List<DataRow> executeList(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, params, types); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            List<DataRow> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> values = new HashMap<>();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    values.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
                }
                rows.add(new DataRow(values));
            }
            return rows;
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static int execute(Connection cn, String sql, List<Object> params, List<Integer> types) {
        try (PreparedStatement ps = prepare(cn, sql, params, types)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    public static void close(Connection cn) {
        try {
            cn.close();
        } catch (SQLException e) {
            throw new KDException(e.getMessage());
        }
    }

    private static PreparedStatement prepare(Connection cn, String sql, List<Object> params, List<Integer> types) throws SQLException {
        PreparedStatement ps = cn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i), types.get(i));
        }
        return ps;
    }
}
