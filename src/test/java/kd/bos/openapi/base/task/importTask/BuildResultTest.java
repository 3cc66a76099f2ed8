/*
 * Checks that both task versions build the same summary texts from one fixed list of responses.
 * The six responses hold each status once as a main resource and once as a reference, so each
 * assertion shows how references, null or empty messages and the size cap are treated.
 */
package kd.bos.openapi.base.task.importTask;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;

class BuildResultTest {
    /**
     * Title "T"+number and err "err"+number let each piece of an expected string be traced back to
     * its response.
     */
    private static OpenImportResponse response(boolean ref, ImportStatus status, String number, String message) {
        OpenImportResponse response = new OpenImportResponse();
        response.setRef(ref);
        response.setStatus(status);
        response.setEntityName("openapi_apilist");
        response.setEntityTitle("T" + number);
        response.setNumber(number);
        response.setMessage(message);
        response.setErr("err" + number);
        return response;
    }

    private static final List<OpenImportResponse> RESPONSES = Arrays.asList(
            response(false, ImportStatus.SUCCESS, "01", null),
            response(true, ImportStatus.SUCCESS, "02", null),
            response(false, ImportStatus.FAILED, "03", ""),
            response(true, ImportStatus.FAILED, "04", "boom"),
            response(false, ImportStatus.IGNORED, "05", null),
            response(true, ImportStatus.IGNORED, "06", null));

    @Test
    void countsLeaveReferencesOut() {
        // Only main responses are counted: 01, 03 and 05 give one of each status, and the
        // references 02, 04 and 06 are left out. The expected text ends with a space.
        assertEquals("成功API：1个，失败API：1个，忽略API：1个 ", OpenImportTask.buildResult(RESPONSES));
        assertEquals("成功API：1个，失败API：1个，忽略API：1个 ", OpenImportTask2.buildResult(RESPONSES));
    }

    @Test
    void jobResultDescListsFailuresAndIgnoredUntilMaxSize() {
        // Successes are not listed. 03's empty message becomes 未知错误。, 04 shows its own message
        // with the reference prefix, and ignored 05 appears as title_number with 已忽略, while
        // ignored reference 06 is absent.
        String desc = "[T03]03：未知错误。\n（引用资源）[T04]04：boom\nT05_05：已忽略\n";
        assertEquals(desc, OpenImportTask.buildJobResultDesc(RESPONSES, 5242880));
        assertEquals(desc, OpenImportTask2.buildJobResultDesc(RESPONSES, 5242880));
        // A cap of 1 still keeps the first line, so the size limit drops only the later lines.
        assertEquals("[T03]03：未知错误。\n", OpenImportTask.buildJobResultDesc(RESPONSES, 1));
        assertEquals("[T03]03：未知错误。\n", OpenImportTask2.buildJobResultDesc(RESPONSES, 1));
    }

    @Test
    void errorDescListsFailuresUntilMaxSize() {
        // Unlike the job result text, this lists failures only and shows err in place of the
        // message.
        String desc = "[T03]03：err03\n（引用资源）[T04]04：err04\n";
        assertEquals(desc, new OpenImportTask().buildErrorDesc(RESPONSES, 5242880));
        assertEquals(desc, new OpenImportTask2().buildErrorDesc(RESPONSES, 5242880));
        assertEquals("[T03]03：err03\n", new OpenImportTask().buildErrorDesc(RESPONSES, 1));
        assertEquals("[T03]03：err03\n", new OpenImportTask2().buildErrorDesc(RESPONSES, 1));
    }
}
