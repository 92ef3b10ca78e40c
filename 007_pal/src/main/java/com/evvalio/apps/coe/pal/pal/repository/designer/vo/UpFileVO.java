/*
 * A getter-only view of an attachment in a version comparison, holding file ID, name, download URL
 * and a security flag, filled through the nested Builder.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.vo;

/**
 * 版本对比中的附件
 */
public class UpFileVO {
    private String fileId;
    private String fileName;
    private String downloadUrl;
    /**
     * false unless withHasSecurity(true) is called.
     */
    private boolean hasSecurity;

    public String getFileId() {
        return fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isHasSecurity() {
        return hasSecurity;
    }

    public static final class Builder {
        /**
         * build hands back this same instance, not a copy, so each attachment needs its own
         * builder from createBuilder.
         */
        private final UpFileVO vo = new UpFileVO();

        public static Builder createBuilder() {
            return new Builder();
        }

        public Builder withFileId(String fileId) {
            vo.fileId = fileId;
            return this;
        }

        public Builder withFileName(String fileName) {
            vo.fileName = fileName;
            return this;
        }

        public Builder withDownloadUrl(String downloadUrl) {
            vo.downloadUrl = downloadUrl;
            return this;
        }

        public Builder withHasSecurity(boolean hasSecurity) {
            vo.hasSecurity = hasSecurity;
            return this;
        }

        public UpFileVO build() {
            return vo;
        }
    }
}
