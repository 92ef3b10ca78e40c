/*
 * A serializable bean holding two strings, uuid and fileUUID, each with a getter and setter and no
 * checks.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.model;

import java.io.Serializable;

/**
 * 图形所在文件的记录，表APP_ACT_COE_PAL_SHAPE_FILE
 */
public class DesignerShapeFileRelationModel implements Serializable {
    private String uuid;
    private String fileUUID;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getFileUUID() {
        return fileUUID;
    }

    public void setFileUUID(String fileUUID) {
        this.fileUUID = fileUUID;
    }

}
