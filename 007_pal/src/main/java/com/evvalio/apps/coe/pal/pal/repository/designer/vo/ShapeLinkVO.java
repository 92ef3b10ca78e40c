/*
 * A read-only view of a link on a shape: name, target, type, uuid, value, versionId and url
 * strings, set through the nested Builder. No field is required, and unset ones stay null.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.vo;

/**
 * 图形上的链接（文件链接或自定义链接）
 */
public class ShapeLinkVO {
    private String name;
    private String target;
    private String type;
    private String uuid;
    private String value;
    private String versionId;
    private String url;

    public String getName() {
        return name;
    }

    public String getTarget() {
        return target;
    }

    public String getType() {
        return type;
    }

    public String getUuid() {
        return uuid;
    }

    public String getValue() {
        return value;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getUrl() {
        return url;
    }

    public static final class Builder {
        /**
         * build returns the instance the builder writes into, so with calls made after build still
         * change it.
         */
        private final ShapeLinkVO vo = new ShapeLinkVO();

        /**
         * Each call starts a new, empty object, so one builder per link keeps links apart.
         */
        public static Builder createBuilder() {
            return new Builder();
        }

        public Builder withName(String name) {
            vo.name = name;
            return this;
        }

        public Builder withTarget(String target) {
            vo.target = target;
            return this;
        }

        public Builder withType(String type) {
            vo.type = type;
            return this;
        }

        public Builder withUuid(String uuid) {
            vo.uuid = uuid;
            return this;
        }

        public Builder withValue(String value) {
            vo.value = value;
            return this;
        }

        public Builder withVersionId(String versionId) {
            vo.versionId = versionId;
            return this;
        }

        public Builder withUrl(String url) {
            vo.url = url;
            return this;
        }

        public ShapeLinkVO build() {
            return vo;
        }
    }
}
