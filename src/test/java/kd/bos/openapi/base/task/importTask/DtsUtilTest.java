/*
 * Calls DtsUtil.doImport directly against the test database with two entries in IGNORED mode. It
 * checks that a bad entry fails without stopping the next one and that externInfo values replace
 * keys of the parsed text.
 */
package kd.bos.openapi.base.task.importTask;

import static kd.bos.openapi.base.task.importTask.ImportTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.dts.ImportMode;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;

class DtsUtilTest {
    /**
     * IGNORED mode matters only when a row already exists, so the absent dts_new is still
     * inserted.
     */
    private static OpenApiDtsModel model(String dts, String entryId) {
        OpenApiDtsModel model = new OpenApiDtsModel();
        model.setDts(dts);
        model.setEntryId(entryId);
        model.setModel(ImportMode.IGNORED);
        return model;
    }

    @Test
    void failsEntryWithoutNumberAndInsertsAbsentOneWithExternInfo() throws Exception {
        OpenImportTask2 task = new OpenImportTask2();
        // Installs the test handler so listenStop and refreshProgress have a scheduler to call;
        // its stop count is left at Integer.MAX_VALUE, so no stop happens.
        ImportTestSupport.handle(task);
        // The counters go only to refreshProgress; they start at 1 of 2, so the two entries report
        // 1 of 2 and then 2 of 2.
        List<OpenImportResponse> responses = DtsUtil.INSTANCE.doImport(Arrays.asList(
                        model("{\"entityName\": \"openapi_apilist\", \"title\": \"T\"}", "7"),
                        model("{\"entityName\": \"openapi_apilist\", \"number\": \"dts_new\", \"title\": \"T\"}", "8")),
                task, new AtomicInteger(1), new AtomicInteger(2), Map.of("title", "extern title"));

        assertEquals(ImportStatus.FAILED, responses.get(0).getStatus());
        assertEquals("资源缺少 entityName 或 number。", responses.get(0).getMessage());
        // err holds the exception's stack trace text, which starts with the exception class name.
        assertTrue(((String) responses.get(0).getErr()).startsWith("java.lang.IllegalArgumentException"));
        assertEquals(ImportStatus.SUCCESS, responses.get(1).getStatus());
        // The stored title is extern title, not T, because putAll runs after parsing and the
        // stored values come from the merged map.
        assertEquals("extern title", sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'dts_new'").get(0));
    }
}
