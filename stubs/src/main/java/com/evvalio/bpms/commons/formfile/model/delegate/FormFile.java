// Stand-in for the platform: a file uploaded to a file field of a BO record.
package com.evvalio.bpms.commons.formfile.model.delegate;

public class FormFile {
    private final String boId;
    private final String boItemName;
    private final String fileName;

    public FormFile(String boId, String boItemName, String fileName) {
        this.boId = boId;
        this.boItemName = boItemName;
        this.fileName = fileName;
    }

    public String getBoId() {
        return boId;
    }

    public String getBoItemName() {
        return boItemName;
    }

    public String getFileName() {
        return fileName;
    }
}
