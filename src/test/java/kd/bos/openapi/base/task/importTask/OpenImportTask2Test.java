/*
 * Runs OpenImportTask2 end to end. Entries are seeded into the reference table t_open_dts_imp_rrs
 * and the main table t_open_dts_imp_mrs under a run id, and the task runs with that id. The test
 * then reads back the responses, progress and resource rows, and checks stop handling with its
 * trace line and how progress moves.
 */
package kd.bos.openapi.base.task.importTask;

import static kd.bos.openapi.base.task.importTask.ImportTestSupport.run;
import static kd.bos.openapi.base.task.importTask.ImportTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.trace.OpenTraceHelper;

class OpenImportTask2Test {
    /**
     * Five-column rows. The tests pass the run id first, the DTS text fourth and an action name
     * last.
     */
    private static final String MRS = "INSERT INTO t_open_dts_imp_mrs VALUES (?, ?, ?, ?, ?)";
    private static final String RRS = "INSERT INTO t_open_dts_imp_rrs VALUES (?, ?, ?, ?, ?)";

    private static String dts(String number, String title) {
        return "{\"entityName\": \"openapi_apilist\", \"number\": \"" + number + "\", \"title\": \"" + title + "\"}";
    }

    @Test
    void importsStoredEntriesReferencesFirst() throws Exception {
        // Seeds two existing resources titled old, so the tests can tell an overwritten row from a
        // kept one.
        sql("INSERT INTO t_open_dts_resource VALUES ('openapi_apilist', 'v2_update', 'old', '{}'), ('openapi_apilist', 'v2_ignore', 'old', '{}')");
        sql(RRS, 21, 1, 1, dts("v2_ref", "ref"), "UPDATE");
        // UPDATE against an existing row is expected to overwrite it, so its title becomes new.
        sql(MRS, 21, 2, 1, dts("v2_update", "new"), "UPDATE");
        // ADD against an existing row is expected to leave it as it is and report IGNORED.
        sql(MRS, 21, 3, 2, dts("v2_ignore", "new"), "ADD");
        // Text that is not JSON makes JacksonUtil.readValue throw, so this entry reports FAILED.
        sql(MRS, 21, 4, 3, "not json", "UPDATE");
        // An empty action is expected to be skipped entirely: four responses from five rows, and
        // no stored row.
        sql(MRS, 21, 5, 4, dts("v2_skip", "new"), "");

        ImportTestSupport handler = run(new OpenImportTask2(), Map.of("id", "21"));

        List<Map<String, Object>> responses = handler.responses();
        assertEquals(4, responses.size());
        // The reference entry is expected first, at index 0.
        assertEquals(true, responses.get(0).get("ref"));
        assertEquals("SUCCESS", responses.get(0).get("status"));
        // The main entries are compared as a set, so their order is not fixed by this test.
        assertEquals(new HashSet<>(Arrays.asList("SUCCESS", "IGNORED", "FAILED")),
                new HashSet<>(Arrays.asList(responses.get(1).get("status"), responses.get(2).get("status"), responses.get(3).get("status"))));
        // One success (v2_update), one failure (not json) and one ignored (v2_ignore); the
        // reference v2_ref is left out of the counts.
        assertEquals("成功API：1个，失败API：1个，忽略API：1个 ", handler.customdata.get("buildResult"));
        // An initial 0, then n of 4 processed gives n*100/4 for each of the four entries.
        assertEquals(Arrays.asList(0, 25, 50, 75, 100), handler.progress);
        assertEquals(Arrays.asList("ref", "new", "old"), Arrays.asList(
                sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'v2_ref'").get(0),
                sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'v2_update'").get(0),
                sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'v2_ignore'").get(0)));
        assertTrue(sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'v2_skip'").isEmpty());
    }

    @Test
    void idWithoutRowsFeedsBackEmptyResponses() {
        ImportTestSupport handler = run(new OpenImportTask2(), Map.of("id", "29"));
        // Map equality means responses is the only key fed back, with no summary texts, and
        // progress gets only the initial 0.
        assertEquals(Map.of("responses", "[]"), handler.customdata);
        assertEquals(Arrays.asList(0), handler.progress);
    }

    @Test
    void stopRequestEndsRunBetweenEntriesAndTracesFailure() throws Exception {
        sql(RRS, 23, 1, 1, dts("v2_stop_ref", "ref"), "UPDATE");
        sql(MRS, 23, 2, 1, dts("v2_stop_main", "main"), "UPDATE");
        List<String> traces = new ArrayList<>();
        // Collects every message logged under OpenTraceHelper's logger name. The filter returns
        // the result of add, which is true, so records are still logged.
        Logger.getLogger(OpenTraceHelper.class.getName()).setFilter(record -> traces.add(record.getMessage()));
        OpenImportTask2 task = new OpenImportTask2();
        ImportTestSupport handler = ImportTestSupport.handle(task);
        // One check passes and the next stops, so the reference entry is stored and the main entry
        // is not.
        handler.checksBeforeStop = 1;

        task.execute(new RequestContext(), Map.of("id", "23"));

        // buildFaild is the key as the task writes it, and its value is the string "true".
        assertEquals("true", handler.customdata.get("buildFaild"));
        assertEquals(1, sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'v2_stop_ref'").size());
        assertTrue(sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'v2_stop_main'").isEmpty());
        // TraceRecord logs its labels as they are at close, so the last trace line is expected to
        // carry resultStatus=fail.
        assertTrue(traces.get(traces.size() - 1).contains("resultStatus=fail"), traces.toString());
    }

    @Test
    void refreshProgressNeverMovesBackAndRestartsAfterRun() {
        OpenImportTask2 task = new OpenImportTask2();
        ImportTestSupport handler = ImportTestSupport.handle(task);
        task.refreshProgress(3, 4, 1, 1);
        task.refreshProgress(1, 4, 1, 1);
        task.execute(new RequestContext(), Map.of("id", "29"));
        task.refreshProgress(1, 4, 1, 1);
        // 3 of 4 gives 75, and a later 1 of 4 is held at 75 but still fed back. After a run, which
        // feeds 0, the same call gives 25 again.
        assertEquals(Arrays.asList(75, 75, 0, 25), handler.progress);
    }
}
