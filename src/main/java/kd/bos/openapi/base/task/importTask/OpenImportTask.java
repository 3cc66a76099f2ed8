/*
 * Runs an asynchronous OpenAPI import as a scheduled task. execute reads the file count, URLs,
 * names and optional externInfo from params. workImport then streams each file from the temp file
 * cache, through a 20971520-byte size limit, into DtsUtil.doImport2, passing this task so the
 * importer can call back refreshProgress, refreshPorcess and listenStop. The collected responses
 * become JSON plus three summary texts sent with feedbackCustomdata; any exception yields a
 * failure result with buildFaild set instead. The run sits inside a trace record labelled source
 * v1, and lastProgress, the only instance state, is reset to zero in finally so a later run starts
 * from zero.
 */
package kd.bos.openapi.base.task.importTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTracePoint;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;

/**
 * open api 异步导入
 * 耗时操作
 */
public class OpenImportTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(OpenImportTask.class);

    /**
     * Highest percentage already reported by refreshProgress; it keeps the bar from moving
     * backwards within one run and is cleared by resetProgress.
     */
    private final AtomicInteger lastProgress = new AtomicInteger(0);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        // Reports 0% first so the job shows as started before any file is fetched.
        feedbackProgress(0, ResManager.loadKDString("OpenAPI开始导入...", "ImportAsync3", "bos-open-base"), null);

        List<OpenImportResponse> openImportResponses = new ArrayList<>();
        HashMap<String, Object> result = new HashMap<>();
        // total drives the loop in workImport and is parsed from its string form, so a missing or
        // non-numeric value throws NumberFormatException here, before the try block and before any
        // trace record is started.
        int total = Integer.parseInt(String.valueOf(params.get("total")));
        List<String> fileUrls = (List<String>) params.get("fileUrls");

        // The trace labels depend only on whether externInfo is present and on the URL list size;
        // a null list counts as zero files.
        String importMode = params.get("externInfo") != null ? "extern" : "standard";
        String fileCount = String.valueOf(fileUrls != null ? fileUrls.size() : 0);
        String resultStatus = "success";
        Map<String, String> labels = new HashMap<>(4);
        labels.put("fileCount", fileCount);
        labels.put("importMode", importMode);
        labels.put("resultStatus", resultStatus);
        labels.put("source", "v1");
        // The record is closed by try-with-resources after the result has been fed back, on both
        // the success and the failure path.
        try (OpenTraceHelper.TraceRecord record = OpenTraceHelper.startRecord(OpenTracePoint.API_IMPORT, "", labels)) {
            record.setDataCount(fileUrls != null ? fileUrls.size() : 0L);
            try {
                List<String> fileNames = (List<String>) params.get("fileNames");
                Map<String, Object> externInfo = (Map<String, Object>) params.get("externInfo");
                openImportResponses = workImport(total, fileUrls, fileNames, externInfo);
                result.put("responses", JacksonUtil.writeValueAsString(openImportResponses));
                result.put("buildResult", buildResult(openImportResponses));
                // 5242880 caps each description at about five million characters; the builders
                // check the length after appending, so the text can pass the cap by one entry.
                result.put("buildJobResultDesc", buildJobResultDesc(openImportResponses, 5242880));
                result.put("buildErrorDesc", buildErrorDesc(openImportResponses, 5242880));
                feedbackCustomdata(result);
            } catch (Exception e) {
                labels.put("resultStatus", "fail");
                log.info("执行异步导入Task失败:", e);
                result.put("responses", null);
                result.put("buildResult", ResManager.loadKDString("导入发生错误", "ImportAsync4", "bos-open-base"));
                result.put("buildFaild", "true");
                result.put("buildJobResultDesc", DataUtil.toString(e));
                feedbackCustomdata(result);
            } finally {
                // Runs after feedbackCustomdata on both paths.
                resetProgress();
            }
        }
    }

    /**
     * Lists only FAILED responses, one per line: an optional reference-resource prefix, the
     * bracketed entity title and the number, then the error object as text. For example, a failed
     * non-reference entry with title T and number 01 gives "[T]01：" followed by the error text.
     */
    public String buildErrorDesc(List<OpenImportResponse> result, int MAX_SIZE) {
        StringBuilder desc = new StringBuilder();
        for (OpenImportResponse it : result) {
            if (it.getStatus() != ImportStatus.FAILED) {
                continue;
            }
            String refPrefix = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7", "bos-open-formplugin");
            String name = it.isRef() ? refPrefix + "[" + it.getEntityTitle() + "]" + it.getNumber() : "[" + it.getEntityTitle() + "]" + it.getNumber();
            String appendStr = name + "：" + DataUtil.toString(it.getErr()) + "\n";
            desc.append(appendStr);
            // The length is checked after appending, so the last entry written is always complete.
            if (desc.length() > MAX_SIZE) {
                break;
            }
        }
        return desc.toString();
    }

    private void resetProgress() {
        lastProgress.set(0);
    }

    /**
     * Fills a localized template with three counts of non-reference responses, for SUCCESS (the
     * openapi_custom_sort entity left out), FAILED and IGNORED; for example, non-reference
     * statuses SUCCESS, SUCCESS, FAILED and IGNORED plus a reference SUCCESS give 2, 1 and 1.
     */
    public static String buildResult(List<OpenImportResponse> result) {
        StringBuilder desc
                = new StringBuilder();
        desc.append(ResManager.loadKDString("成功API：%1$s个，失败API：%2$s个，忽略API：%3$s个 ",
                "JobExecutorFormPlugin_4", "bos-open-formplugin"));
        // 成功
        int failCnt = 0;
        int ignoreCnt = 0;
        int successCnt = (int) result.stream().filter(it -> !it.isRef() && (it.getStatus() == ImportStatus.SUCCESS)
                && !it.getEntityName().equals("openapi_custom_sort")).count();
        // 失败
        failCnt = (int) result.stream().filter(it -> !it.isRef() && (it.getStatus() == ImportStatus.FAILED)).count();
        // 忽略
        ignoreCnt = (int) result.stream().filter(it -> !it.isRef() && (it.getStatus() == ImportStatus.IGNORED)).count();
        return String.format(desc.toString(), successCnt, failCnt, ignoreCnt);
    }

    /**
     * Builds the per-item job log. FAILED responses, reference or not, get the same name form as
     * buildErrorDesc, followed by their message, or a localized unknown-error text when the
     * message is empty. Non-reference IGNORED responses get title_number and a localized ignored
     * note. Every other response appends an empty string.
     */
    public static String buildJobResultDesc(List<OpenImportResponse> result, int MAX_SIZE) {
        StringBuilder desc = new StringBuilder();
        for (OpenImportResponse it : result) {
            String appendStr = "";
            if (it.getStatus() == ImportStatus.FAILED) {
                String refPrefix = ResManager.loadKDString("（引用资源）", "JobExecutorFormPlugin_7", "bos-open-formplugin");
                String name = it.isRef() ? refPrefix + "[" + it.getEntityTitle() + "]" + it.getNumber() : "[" + it.getEntityTitle() + "]" + it.getNumber();
                String message = StringUtil.isEmpty(it.getMessage())
                        ? ResManager.loadKDString("未知错误。", "JobExecutorFormPlugin_8", "bos-open-formplugin")
                        : it.getMessage();
                appendStr = name + "：" + message + "\n";
            }
            // A response has one status, so at most one of the two branches sets appendStr.
            if (!it.isRef() && (it.getStatus() == ImportStatus.IGNORED)) {
                String ignore = ResManager.loadKDString("已忽略", "JobExecutorFormPlugin_6", "bos-open-formplugin");
                appendStr = it.getEntityTitle() + "_" + it.getNumber() + "：" + ignore + "\n";
            }
            desc.append(appendStr);
            if (desc.length() > MAX_SIZE) {
                break;
            }
        }
        return desc.toString();
    }

    /**
     * Processes files strictly in index order up to total, so fileNames and fileUrls must each
     * hold at least total entries. The first file that throws stops the loop, and its message is
     * rethrown prefixed with that file's name.
     */
    public List<OpenImportResponse> workImport(int total, List<String> fileUrls, List<String> fileNames, Map<String, Object> externInfo) throws Exception {
        List<OpenImportResponse> result = new ArrayList<>();
        // Seeded with total and passed unchanged to every import call as the overall size.
        AtomicInteger currentTotalSize = new AtomicInteger(total); // 实时更新进度, 所有文件的size.
        // One counter for the whole run, already at 1 before the importer sees the first file;
        // the importer advances it after each file.
        AtomicInteger totalProcessed = new AtomicInteger(1);
        for (int i = 0; i < total; i++) {
            String fileName = fileNames.get(i);
            // Checked before each file, so a stop request takes effect between files.
            listenStop();
            String url = fileUrls.get(i);
            // try-with-resources closes the cached file stream after each file, even when the
            // import fails.
            try (InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
                List<OpenImportResponse> importResponses = importDts(this, totalProcessed, currentTotalSize, inputStream, externInfo);
                result.addAll(importResponses);
            } catch (Exception ex) {
                log.info("执行异步导出过程失败：", ex);
                throw new Exception(fileName + " " + DataUtil.s(ex.getMessage()));
            }
        }
        return result;
    }

    /**
     * Wraps the raw stream in a 20971520-byte SizeLimitedInputStream and a UTF-8 reader, and
     * closes the reader once the import returns.
     */
    public List<OpenImportResponse> importDts(OpenImportTask openImportTask, AtomicInteger totalProcessed,
                                              AtomicInteger currentTotalSize, InputStream inputStream,
                                              Map<String, Object> externInfo) throws IOException {
        try (Reader reader = new InputStreamReader(new SizeLimitedInputStream(inputStream, 20971520L), StandardCharsets.UTF_8)) {
            return importDts(openImportTask, totalProcessed, currentTotalSize, reader, externInfo);
        }
    }

    /**
     * Hands the reader straight to DtsUtil.doImport2, with the task as the progress and stop
     * callback.
     */
    public static List<OpenImportResponse> importDts(OpenImportTask openImportTask, AtomicInteger totalProcessed, AtomicInteger currentTotalSize, Reader reader, Map<String, Object> externInfo) throws IOException {
        return DtsUtil.INSTANCE.doImport2(openImportTask, totalProcessed, currentTotalSize, reader, externInfo);
    }


    /**
     * Turns a processed/total pair into a percentage truncated toward zero; for example, 3 of 8
     * gives 37. Unlike refreshProgress it ignores lastProgress, so it can report a lower value. A
     * zero total gives an infinite or NaN ratio, which the int cast turns into Integer.MAX_VALUE
     * or 0.
     */
    public void refreshPorcess(int totalProcessed, int currentTotalSize) {

        int progress = (int) ((double) totalProcessed / currentTotalSize * 100);
        String desc = String.format(ResManager.loadKDString("正在处理第 %1$s 个资源。", "ImportAsync1", "bos-open-base"), totalProcessed);
        feedbackProgress(progress, desc, null);
    }

    /**
     * Maps a position in a two-level loop onto 0–100, with outerIndex counted from 1 and
     * innerIndex as items finished in the current outer element. Example: outer 2 of 4 and inner 3
     * of 6 gives outerStep 25, base 25, innerStep about 4.17 and progress 37. Zero totals fall
     * back to a full step instead of dividing by zero.
     */
    public void refreshProgress(int outerIndex, int totalOuter, int innerIndex, int totalInner) {
        // 外层每个元素占用百分比
        double outerStep = totalOuter > 0 ? 100.0 / totalOuter : 100.0;
        double outerBaseProgress = (outerIndex - 1) * outerStep;

        // 内层每个元素占用当前外层元素的百分比
        double innerStep = totalInner > 0 ? outerStep / totalInner : outerStep;
        int progress = (int) Math.min(outerBaseProgress + innerIndex * innerStep, 100.0);
        // 保证导入动画不会回退
        progress = Math.max(progress, lastProgress.get());
        lastProgress.set(progress);

        String formatDesc = String.format(ResManager.loadKDString("正在处理 %1$s/%2$s 资源， %3$s/%4$s 任务。", "ImportAsync5", "bos-open-base"),
                outerIndex, totalOuter, innerIndex, totalInner);
        feedbackProgress(progress, formatDesc, null);
    }

    /**
     * Invokes the scheduler's stop handling whenever isStop reports a stop request; callers choose
     * where in the work this is checked.
     */
    public void listenStop() {
        if (isStop()) {
            stop();
        }
    }

    @Override
    public boolean isSupportReSchedule() {
        return super.isSupportReSchedule();
    }
}
