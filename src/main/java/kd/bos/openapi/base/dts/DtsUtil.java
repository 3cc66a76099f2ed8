/*
 * Imports DTS texts into the store of resources, t_open_dts_resource. Each text is a JSON object
 * naming its entityName, number and title; externInfo entries are put into it, then it is inserted
 * when absent, overwritten in OVERWRITE mode, or left and reported IGNORED in IGNORED mode. An
 * entry that fails is reported FAILED and the next one goes on; a stop request ends the run.
 */
package kd.bos.openapi.base.dts;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.openapi.base.dts.bean.OpenImportResponse;
import kd.bos.openapi.base.task.importTask.OpenApiDtsModel;
import kd.bos.openapi.base.task.importTask.OpenImportTask;
import kd.bos.openapi.base.task.importTask.OpenImportTask2;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;

public enum DtsUtil {
    INSTANCE;

    /**
     * v2: imports the entries in list order, checking for a stop before each and reporting
     * progress after each.
     */
    public List<OpenImportResponse> doImport(List<OpenApiDtsModel> dtsList, OpenImportTask2 task, AtomicInteger totalProcessed,
                                             AtomicInteger currentTotalSize, Map<String, Object> externInfo) {
        List<OpenImportResponse> responses = new ArrayList<>();
        for (OpenApiDtsModel dts : dtsList) {
            task.listenStop();
            responses.add(importDts(dts, externInfo));
            task.refreshProgress(totalProcessed.get(), currentTotalSize.get(), 1, 1);
            totalProcessed.incrementAndGet();
        }
        return responses;
    }

    /**
     * v1: the whole reader is one DTS text, imported as a non-reference resource in OVERWRITE
     * mode. An IOException while reading propagates.
     */
    public List<OpenImportResponse> doImport2(OpenImportTask task, AtomicInteger totalProcessed, AtomicInteger currentTotalSize,
                                              Reader reader, Map<String, Object> externInfo) throws IOException {
        StringWriter text = new StringWriter();
        reader.transferTo(text);
        OpenApiDtsModel dts = new OpenApiDtsModel();
        dts.setDts(text.toString());
        dts.setEntryId(String.valueOf(totalProcessed.get()));
        dts.setModel(ImportMode.OVERWRITE);
        List<OpenImportResponse> responses = Collections.singletonList(importDts(dts, externInfo));
        task.refreshPorcess(totalProcessed.get(), currentTotalSize.get());
        totalProcessed.incrementAndGet();
        return responses;
    }

    private OpenImportResponse importDts(OpenApiDtsModel dts, Map<String, Object> externInfo) {
        OpenImportResponse response = new OpenImportResponse();
        response.setRef(dts.isRef());
        response.setNumber(dts.getEntryId());
        response.setEntityName("");
        response.setEntityTitle("");
        try {
            Map<String, Object> resource = JacksonUtil.readValue(dts.getDts(), Map.class);
            if (externInfo != null) {
                resource.putAll(externInfo);
            }
            response.setEntityName(DataUtil.toString(resource.get("entityName")));
            response.setNumber(DataUtil.toString(resource.get("number")));
            response.setEntityTitle(DataUtil.toString(resource.get("title")));
            if (StringUtil.isEmpty(response.getEntityName()) || StringUtil.isEmpty(response.getNumber())) {
                throw new IllegalArgumentException(ResManager.loadKDString("资源缺少 entityName 或 number。", "DtsUtil_0", "bos-open-base"));
            }
            response.setStatus(store(response, JacksonUtil.writeValueAsString(resource), dts.getModel()));
        } catch (Exception e) {
            response.setStatus(ImportStatus.FAILED);
            response.setMessage(e.getMessage());
            response.setErr(DataUtil.toString(e));
        }
        return response;
    }

    private ImportStatus store(OpenImportResponse response, String content, ImportMode mode) {
        List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
        Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
        try {
            boolean exists = !DbUtil.executeList(cn, "SELECT FNUMBER FROM t_open_dts_resource WHERE FENTITYNAME = ? AND FNUMBER = ?",
                    Arrays.asList(response.getEntityName(), response.getNumber()), types).isEmpty();
            if (exists && mode == ImportMode.IGNORED) {
                return ImportStatus.IGNORED;
            }
            String sql = exists
                    ? "UPDATE t_open_dts_resource SET FTITLE = ?, FCONTENT = ? WHERE FENTITYNAME = ? AND FNUMBER = ?"
                    : "INSERT INTO t_open_dts_resource (FTITLE, FCONTENT, FENTITYNAME, FNUMBER) VALUES (?, ?, ?, ?)";
            DbUtil.execute(cn, sql, Arrays.asList(response.getEntityTitle(), content, response.getEntityName(), response.getNumber()), types);
            return ImportStatus.SUCCESS;
        } finally {
            DbUtil.close(cn);
        }
    }
}
