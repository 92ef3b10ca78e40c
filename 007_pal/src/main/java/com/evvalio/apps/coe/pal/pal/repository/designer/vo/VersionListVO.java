/*
 * Read-only value object for one version-list entry, filled only through the nested builder
 * because the outer class has getters but no setters. The builder creates one instance up front.
 * Each with-method writes one field straight into that instance and returns the builder for
 * chaining, and build hands back the same instance. Unset fields keep Java defaults: null for the
 * strings and the Timestamp, false for hasCreatePerm.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.vo;

import java.sql.Timestamp;

/**
 * 设计器版本列表中的一个版本
 */
public class VersionListVO {
    private String plId;
    private String versionId;
    private String versionNo;
    private String versionStatus;
    private String createUser;
    /**
     * Create and update times are kept as already formatted strings, unlike correlateTime, which
     * stays a Timestamp; nothing here checks their format.
     */
    private String createTime;
    private String updateUser;
    private String updateTime;
    /**
     * Stays false unless withHasCreatePerm(true) is called.
     */
    private boolean hasCreatePerm;
    private Timestamp correlateTime;

    public String getPlId() {
        return plId;
    }

    public String getVersionId() {
        return versionId;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public String getVersionStatus() {
        return versionStatus;
    }

    public String getCreateUser() {
        return createUser;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public boolean isHasCreatePerm() {
        return hasCreatePerm;
    }

    public Timestamp getCorrelateTime() {
        return correlateTime;
    }

    public static final class VersionListBuilder {
        /**
         * The single target instance; the nested class may write the outer class's private fields
         * directly.
         */
        private final VersionListVO vo = new VersionListVO();

        public static VersionListBuilder createBuilder() {
            return new VersionListBuilder();
        }

        public VersionListBuilder withPlId(String plId) {
            vo.plId = plId;
            return this;
        }

        public VersionListBuilder withVersionId(String versionId) {
            vo.versionId = versionId;
            return this;
        }

        public VersionListBuilder withVersionNo(String versionNo) {
            vo.versionNo = versionNo;
            return this;
        }

        public VersionListBuilder withVersionStatus(String versionStatus) {
            vo.versionStatus = versionStatus;
            return this;
        }

        public VersionListBuilder withCreateUser(String createUser) {
            vo.createUser = createUser;
            return this;
        }

        public VersionListBuilder withCreateTime(String createTime) {
            vo.createTime = createTime;
            return this;
        }

        public VersionListBuilder withUpdateUser(String updateUser) {
            vo.updateUser = updateUser;
            return this;
        }

        public VersionListBuilder withUpdateTime(String updateTime) {
            vo.updateTime = updateTime;
            return this;
        }

        public VersionListBuilder withHasCreatePerm(boolean hasCreatePerm) {
            vo.hasCreatePerm = hasCreatePerm;
            return this;
        }

        public VersionListBuilder withCorrelateTime(Timestamp correlateTime) {
            vo.correlateTime = correlateTime;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so a with-call made after build still
         * changes the returned object, and calling build twice gives the same object.
         */
        public VersionListVO build() {
            return vo;
        }
    }
}
