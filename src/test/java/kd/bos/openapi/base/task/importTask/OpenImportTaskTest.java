/*
 * Runs OpenImportTask over files. Each test writes JSON files into a temporary folder and passes
 * their paths as fileUrls, which the TempFileCache stub opens as local paths. It checks progress,
 * externInfo merging, UTF-8 reading, failure on a missing or oversized file, and stopping between
 * files.
 */
package kd.bos.openapi.base.task.importTask;

import static kd.bos.openapi.base.task.importTask.ImportTestSupport.run;
import static kd.bos.openapi.base.task.importTask.ImportTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;

class OpenImportTaskTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @TempDir
    Path dir;

    private Map<String, Object> params(String... numbers) throws Exception {
        List<String> urls = new ArrayList<>();
        for (String number : numbers) {
            Path file = dir.resolve(number + ".json");
            // Names starting with missing get no file, so their path points nowhere. A file that
            // already exists is not rewritten, so the prepared v1_big keeps its size.
            if (!number.startsWith("missing") && !Files.exists(file)) {
                Files.writeString(file, "{\"entityName\": \"openapi_apilist\", \"number\": \"" + number + "\", \"title\": \"查询\"}");
            }
            urls.add(file.toString());
        }
        Map<String, Object> params = new HashMap<>();
        // total matches the number of files, and progress is computed against it.
        params.put("total", numbers.length);
        params.put("fileUrls", urls);
        params.put("fileNames", Arrays.asList(numbers));
        return params;
    }

    @Test
    void importsEachFileWithRisingProgress() throws Exception {
        Map<String, Object> params = params("v1_a", "v1_b", "v1_c");
        // externInfo is merged into every resource. Jackson writes compact JSON, so the stored
        // content holds "app":"sales" with no spaces.
        params.put("externInfo", Map.of("app", "sales"));

        ImportTestSupport handler = run(new OpenImportTask(), params);

        // Integer division: 1 of 3 gives 33 and 2 of 3 gives 66, then 100 at the end.
        assertEquals(Arrays.asList(0, 33, 66, 100), handler.progress);
        assertEquals(3, handler.responses().stream().filter(it -> "SUCCESS".equals(it.get("status"))).count());
        assertEquals("成功API：3个，失败API：0个，忽略API：0个 ", handler.customdata.get("buildResult"));
        // With no failure, the error text is "" rather than absent.
        assertEquals("", handler.customdata.get("buildErrorDesc"));
        assertTrue(((String) sql("SELECT FCONTENT FROM t_open_dts_resource WHERE FNUMBER = 'v1_b'").get(0)).contains("\"app\":\"sales\""));
        // The file is UTF-8 and the tests run with another default charset (see pom.xml).
        assertEquals("查询", sql("SELECT FTITLE FROM t_open_dts_resource WHERE FNUMBER = 'v1_b'").get(0));
    }

    @Test
    void missingOrOversizedFileFailsNamingIt() throws Exception {
        Map<String, Object> missing = run(new OpenImportTask(), params("v1_d", "missing")).customdata;
        assertEquals("true", missing.get("buildFaild"));
        assertTrue(((String) missing.get("buildJobResultDesc")).contains("missing"));

        try (RandomAccessFile big = new RandomAccessFile(dir.resolve("v1_big.json").toFile(), "rw")) {
            // One byte over the 20971520-byte limit, so SizeLimitedInputStream throws on the read
            // that crosses it.
            big.setLength(20971521L);
        }
        Map<String, Object> oversized = run(new OpenImportTask(), params("v1_big")).customdata;
        assertEquals("true", oversized.get("buildFaild"));
        // The job text names the file and then the stream's message with the limit.
        assertTrue(((String) oversized.get("buildJobResultDesc")).contains("v1_big 文件大小超过限制 20971520 字节。"));
    }

    @Test
    void stopRequestEndsRunBetweenFiles() throws Exception {
        OpenImportTask task = new OpenImportTask();
        ImportTestSupport handler = ImportTestSupport.handle(task);
        // One check passes and the second stops, so the first file is imported and the second is
        // not.
        handler.checksBeforeStop = 1;

        task.execute(new RequestContext(), params("v1_stop_a", "v1_stop_b"));

        assertEquals("true", handler.customdata.get("buildFaild"));
        assertEquals(1, sql("SELECT FNUMBER FROM t_open_dts_resource WHERE FNUMBER = 'v1_stop_a'").size());
        assertTrue(sql("SELECT FNUMBER FROM t_open_dts_resource WHERE FNUMBER = 'v1_stop_b'").isEmpty());
    }
}
