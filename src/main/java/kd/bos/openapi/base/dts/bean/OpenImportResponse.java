/*
 * The outcome of importing one resource, fed back to the caller as JSON.
 */
package kd.bos.openapi.base.dts.bean;

import kd.bos.isc.service.dts.bean.ImportStatus;

/**
 * Filled in by DtsUtil.importDts. Entity name and title start as "" and number starts as the entry
 * id, and all three are replaced by the parsed resource's values, so a response that fails before
 * parsing still names its entry id.
 */
public class OpenImportResponse {
    private String entityName;
    private String entityTitle;
    private String number;
    /**
     * Copied from the entry. The tests expect result texts to prefix reference resources with
     * （引用资源） and the summary counts to leave them out.
     */
    private boolean ref;
    private ImportStatus status;
    /**
     * On failure this is the exception message and err is its stack trace text from
     * DataUtil.toString; a successful or ignored response leaves both unset.
     */
    private String message;
    private Object err;

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityTitle() {
        return entityTitle;
    }

    public void setEntityTitle(String entityTitle) {
        this.entityTitle = entityTitle;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isRef() {
        return ref;
    }

    public void setRef(boolean ref) {
        this.ref = ref;
    }

    public ImportStatus getStatus() {
        return status;
    }

    public void setStatus(ImportStatus status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getErr() {
        return err;
    }

    public void setErr(Object err) {
        this.err = err;
    }
}
