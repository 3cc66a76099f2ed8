/*
 * Runs the v2 asynchronous OpenAPI import as a scheduled task, taking its input from database rows
 * instead of uploaded files. execute loads the stored entries for the resource id from
 * t_open_dts_imp_rrs, whose rows are marked as references, and from t_open_dts_imp_mrs. It puts
 * the reference entries first and hands all of them in one call to DtsUtil.doImport, with this
 * task as the progress and stop callback. The responses become JSON plus three summary texts sent
 * by feedbackCustomdata, or a failure result on any exception. The run is traced with source v2,
 * and lastProgress is reset in finally.
 */
package kd.bos.openapi.base.task.importTask;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.dts.ImportMode;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.common.trace.OpenTraceHelper;
import kd.bos.openapi.common.trace.OpenTracePoint;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;

/**
 * open api 异步导入
 * 耗时操作
 */
public class OpenImportTask2 extends AbstractTask {
    private static final Log log = LogFactory.getLog(OpenImportTask2.class);

    /**
     * Highest percentage reported so far by refreshProgress; cleared by resetProgress after each
     * run.
     */
    private final AtomicInteger lastProgress = new AtomicInteger(0);

    @Override
    public MessageHandler getMessageHandle() {
        return super.getMessageHandle();
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        feedbackProgress(0, ResManager.loadKDString("OpenAPI开始导入...", "ImportAsync3", "bos-open-base"), null);

        List<OpenImportResponse> importResponses = new ArrayList<>();
        Map<String, Object> result = new HashMap<>();
        // The label map stays mutable after the record starts; dtsCount is added and resultStatus
        // may be overwritten later in the run.
        Map<String, String> traceLabels = new HashMap<>(8);
        traceLabels.put("source", "v2");
        traceLabels.put("importMode", params.get("externInfo") != null ? "extern" : "standard");
        traceLabels.put("resultStatus", "success");
        try (OpenTraceHelper.TraceRecord record = OpenTraceHelper.startRecord(OpenTracePoint.API_IMPORT, "", traceLabels)) {
            try {
                Map<String, Object> externInfo = (Map<String, Object>) params.get("externInfo");
                // The id is bound as a BIGINT parameter in getDtsModelByDb.
                String openFileResourceId = (String) params.get("id");
                List<OpenApiDtsModel> dtsList = new ArrayList<>();
                Set<OpenApiDtsModel> tOpenDtsImpMrs = getDtsModelByDb(openFileResourceId, "t_open_dts_imp_mrs");
                Set<OpenApiDtsModel> tOpenDtsImpRrs = getDtsModelByDb(openFileResourceId, "t_open_dts_imp_rrs");
                // Reference entries are added before main entries, so the importer receives them
                // first.
                dtsList.addAll(tOpenDtsImpRrs);
                dtsList.addAll(tOpenDtsImpMrs);
                int dtsCount = dtsList.size();
                traceLabels.put("dtsCount", String.valueOf(dtsCount));
                record.setDataCount(dtsCount);

                // The number of loaded entries, passed to the importer as the overall total.
                AtomicInteger currentTotalSize = new AtomicInteger(dtsList.size()); // 实时更新进度, 所有文件api的接口总数.
                // Starts at 1 before the importer runs.
                AtomicInteger totalProcessed = new AtomicInteger(1);

                // With nothing to import the empty JSON list is fed back and the method returns
                // here; the finally reset and the closing of the trace record still run.
                if (CollectionUtil.isEmpty(dtsList)) {
                    result.put("responses", JacksonUtil.writeValueAsString(importResponses));
                    feedbackCustomdata(result);
                    return;
                }

                // A single call imports every entry.
                importResponses = DtsUtil.INSTANCE.doImport(dtsList, this, totalProcessed, currentTotalSize, externInfo);
                result.put("responses", JacksonUtil.writeValueAsString(importResponses));
                result.put("buildResult", buildResult(importResponses));
                result.put("buildJobResultDesc", buildJobResultDesc(importResponses, 5242880));
                result.put("buildErrorDesc", buildErrorDesc(importResponses, 5242880));
                feedbackCustomdata(result);
            } catch (Exception e) {
                traceLabels.put("resultStatus", "fail");
                log.info("执行异步导入Task失败:", e);
                result.put("responses", null);
                result.put("buildResult", ResManager.loadKDString("导入发生错误", "ImportAsync4", "bos-open-base"));
                result.put("buildFaild", "true");
                result.put("buildJobResultDesc", DataUtil.toString(e));
                feedbackCustomdata(result);
            } finally {
                resetProgress();
            }
        }
    }

    /**
     * Reads FENTRYID, FCONTENT and FOPERATION for one FID from the given table, in descending FSEQ
     * order, and builds one model per usable row. Rows with null content or an empty operation are
     * skipped. Exactly UPDATE maps to OVERWRITE and anything else, even lowercase update, to
     * IGNORED. Every table other than t_open_dts_imp_mrs marks its models as references. The
     * connection is closed in finally, including on an empty result.
     */
    private static Set<OpenApiDtsModel> getDtsModelByDb(String openFileResourceId, String table) {
        Set<OpenApiDtsModel> dtsList = new LinkedHashSet<>();
        // Only the id goes through a bound parameter; the table name comes straight from the
        // caller, here one of two constants.
        String sql = "SELECT FENTRYID,FCONTENT,FOPERATION FROM " + table + " WHERE FID = ? ORDER BY FSEQ DESC";
        Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
        try {
            List<DataRow> data = DbUtil.executeList(cn, sql, Collections.singletonList(openFileResourceId), Collections.singletonList(Types.BIGINT));
            if (CollectionUtil.isEmpty(data)) {
                return dtsList;
            }
            // Columns are looked up below under lower-case keys.
            data.forEach(dataRow -> {
                OpenApiDtsModel dtsModel = new OpenApiDtsModel();
                // Returning from the lambda skips only this row; forEach goes on with the next
                // one.
                if (null == dataRow.get("fcontent")) {
                    return;
                }
                String dts = dataRow.get("fcontent");
                dtsModel.setDts(dts);

                String foperation = dataRow.get("foperation");
                if (StringUtil.isEmpty(foperation)) {
                    // 算是异常数据吧
                    return;
                }
                // The entry id is stored in string form; String.valueOf turns a null into the text
                // "null".
                String fentryid = String.valueOf((Object) dataRow.get("fentryid"));
                dtsModel.setEntryId(fentryid);
                ImportMode apiImportMode = foperation.equals("UPDATE") ? ImportMode.OVERWRITE : ImportMode.IGNORED;
                dtsModel.setModel(apiImportMode);
                dtsModel.setRef(!table.equals("t_open_dts_imp_mrs"));

                dtsList.add(dtsModel);
            });
        } finally {
            DbUtil.close(cn);
        }
        return dtsList;
    }

    /**
     * Collects only FAILED responses, each as an optional reference prefix, [title]number, then
     * the error object's text. It stops once the text passes MAX_SIZE after appending, so the last
     * entry written is complete.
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
     * Counts non-reference responses per status into the localized template, leaving the
     * openapi_custom_sort entity out of the successes; for example, statuses
     * SUCCESS, FAILED, FAILED plus a reference SUCCESS give 1, 2 and 0.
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
     * Writes one line per FAILED response, reference or not, with its message or an unknown-error
     * text, and one per non-reference IGNORED response; other statuses add nothing. It stops after
     * the entry that takes the length past MAX_SIZE.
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
     * Spreads 0–100 over outer elements counted from 1 and the inner items finished within the
     * current one; for example, outer 1 of 2 with inner 5 of 5 gives 50. Zero totals use a whole
     * step, and the sum is capped at 100 and truncated to int.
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
     * Lets the importer poll for cancellation; when isStop reports a request, the scheduler's stop
     * is invoked.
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
