/*
 * A view object naming an element that differs between versions and listing its difference types,
 * filled through the nested Builder.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.vo;

import java.util.List;

/**
 * 版本对比中有差异的元素及差异类型
 */
public class DiffNodeVO {
    private String id;
    private List<String> type;

    public String getId() {
        return id;
    }

    public List<String> getType() {
        return type;
    }

    public static final class Builder {
        private final DiffNodeVO vo = new DiffNodeVO();

        public static Builder create() {
            return new Builder();
        }

        public Builder withId(String id) {
            vo.id = id;
            return this;
        }

        public Builder withType(List<String> type) {
            // The list is stored as given, not copied, so later changes to it show through
            // getType.
            vo.type = type;
            return this;
        }

        public DiffNodeVO build() {
            return vo;
        }
    }
}
