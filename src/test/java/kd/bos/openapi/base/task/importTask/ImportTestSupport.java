/*
 * Shared fixture for the import task tests. A handler installed on a task keeps what the task
 * feeds back and scripts when it is told to stop. The static sql helper seeds and reads rows
 * through the same route DtsUtil.store uses.
 */
package kd.bos.openapi.base.task.importTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Plays the scheduler for a task: records its progress and custom data and answers isStop true
 * after the given number of checks. Also runs SQL on the test database.
 */
class ImportTestSupport implements MessageHandler {
    /**
     * One entry per feedbackProgress call, in call order, so tests can assert a whole sequence
     * such as 0, 25, 50, 75, 100.
     */
    final List<Integer> progress = new ArrayList<>();
    /**
     * Each feedbackCustomdata call replaces this map, so only the last one is kept.
     */
    Map<String, Object> customdata;
    int checksBeforeStop = Integer.MAX_VALUE;

    static ImportTestSupport handle(AbstractTask task) {
        ImportTestSupport handler = new ImportTestSupport();
        task.setMessageHandle(handler);
        return handler;
    }

    /**
     * Installs the handler, then runs the task on the calling thread, so the handler holds the
     * run's final feedback when this returns.
     */
    static ImportTestSupport run(AbstractTask task, Map<String, Object> params) {
        ImportTestSupport handler = handle(task);
        task.execute(new RequestContext(), params);
        return handler;
    }

    /** Runs one statement; a query gives the values of its first column. */
    static List<Object> sql(String sql, Object... values) throws SQLException {
        // try-with-resources closes the statement and the connection even when the statement
        // fails.
        try (Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true); PreparedStatement ps = cn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameter indexes start at 1.
                ps.setObject(i + 1, values[i]);
            }
            List<Object> column = new ArrayList<>();
            // execute returns true only when the result is a ResultSet, so INSERT and UPDATE give
            // an empty list.
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    while (rs.next()) {
                        column.add(rs.getObject(1));
                    }
                }
            }
            return column;
        }
    }

    List<Map<String, Object>> responses() throws Exception {
        // The responses value is a JSON string. After parsing, each response is a map, and its
        // status is the enum name as text, such as "SUCCESS".
        return new ObjectMapper().readValue((String) customdata.get("responses"), List.class);
    }

    @Override
    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress.add(progress);
    }

    @Override
    public void feedbackCustomdata(Map<String, Object> data) {
        customdata = data;
    }

    @Override
    public boolean isStop() {
        // Post-decrement: with checksBeforeStop 1, the first check sees 1 and answers false and
        // the second sees 0 and answers true, so exactly one entry runs before the stop.
        return checksBeforeStop-- <= 0;
    }
}
