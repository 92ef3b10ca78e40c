// Stand-in for the platform: the labels that report templates may name (%built-in% and $custom$ attributes).
// The built-in ones are the PAL's file and shape labels; the host keeps no custom attribute labels, so that list is empty.
package com.evvalio.sdk.local.api;

public class PALDiagramQueryAPI {
    public String getAllIntrinsicLabels() {
        return "fileId,fileNo,fileName,fileVersion,fileType,fileDesc,fileInput,fileOutput,fileOwnerUser,fileOwnerDept,fileAuthor,"
                + "filePublishDate,fileModifyUser,fileModifyDate,shapeId,shapeName,shapeType,shapeDesc";
    }

    public String getExtendLabels() {
        return "";
    }
}
