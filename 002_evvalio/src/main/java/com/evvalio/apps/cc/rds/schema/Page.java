/*
 * Paging bean that starts at page 1 with size 10 until a setter overrides them; the setters accept
 * any int, including zero or negative values.
 */
package com.evvalio.apps.cc.rds.schema;

/**
 * 分页请求：页码（从 1 开始）和每页的数量，作为输入 schema 中 page 的样例
 */
public class Page {
    private int index = 1;
    private int size = 10;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
