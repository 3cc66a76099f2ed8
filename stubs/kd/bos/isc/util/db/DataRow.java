/*
 * Stand-in for the host platform's DataRow: one result row, keyed by lower-case column label.
 */
package kd.bos.isc.util.db;

import java.util.Map;

public class DataRow {
    private final Map<String, Object> values;

    DataRow(Map<String, Object> values) {
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String column) {
        return (T) values.get(column);
    }
}
