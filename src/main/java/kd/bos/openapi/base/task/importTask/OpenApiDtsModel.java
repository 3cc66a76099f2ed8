/*
 * One stored entry of a v2 import: its DTS text, entry id, import mode and whether it is a
 * reference resource.
 */
package kd.bos.openapi.base.task.importTask;

import kd.bos.openapi.base.dts.ImportMode;

public class OpenApiDtsModel {
    private String dts;
    private String entryId;
    private ImportMode model;
    private boolean ref;

    public String getDts() {
        return dts;
    }

    public void setDts(String dts) {
        this.dts = dts;
    }

    public String getEntryId() {
        return entryId;
    }

    public void setEntryId(String entryId) {
        this.entryId = entryId;
    }

    public ImportMode getModel() {
        return model;
    }

    public void setModel(ImportMode model) {
        this.model = model;
    }

    public boolean isRef() {
        return ref;
    }

    public void setRef(boolean ref) {
        this.ref = ref;
    }
}
