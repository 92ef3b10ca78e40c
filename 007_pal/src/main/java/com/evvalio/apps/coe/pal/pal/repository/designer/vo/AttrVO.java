/*
 * A view object for one attribute in a version comparison. It has only getters; values are set
 * through the nested Builder, whose with methods write fields directly and return the builder for
 * chaining. Fields left unset keep Java defaults: null, false and 0.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.vo;

/**
 * 版本对比中的一个属性（文件属性或图形属性）
 */
public class AttrVO {
    private String id;
    private String name;
    private String type;
    private Object value;
    /**
     * value and compareAccord are typed Object, so any value type can be carried; no comparison
     * happens here.
     */
    private Object compareAccord;
    private boolean isDiff;
    private int orderIndex;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public Object getCompareAccord() {
        return compareAccord;
    }

    public boolean isIsDiff() {
        return isDiff;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public static final class Builder {
        /**
         * build returns this same instance, so a with call made after build still changes the
         * returned object, and repeated build calls return one object.
         */
        private final AttrVO vo = new AttrVO();

        /**
         * Each call starts a new, empty object.
         */
        public static Builder createBuilder() {
            return new Builder();
        }

        public Builder withId(String id) {
            vo.id = id;
            return this;
        }

        public Builder withName(String name) {
            vo.name = name;
            return this;
        }

        public Builder withType(String type) {
            vo.type = type;
            return this;
        }

        public Builder withValue(Object value) {
            vo.value = value;
            return this;
        }

        public Builder withCompareAccord(Object compareAccord) {
            vo.compareAccord = compareAccord;
            return this;
        }

        public Builder withIsDiff(boolean isDiff) {
            vo.isDiff = isDiff;
            return this;
        }

        public Builder withOrderIndex(int orderIndex) {
            vo.orderIndex = orderIndex;
            return this;
        }

        public AttrVO build() {
            return vo;
        }
    }
}
