/*
 * Query result bean whose defaults give one page of one row; the fields are independent, and no
 * setter recomputes another field.
 */
package com.evvalio.apps.cc.rds.schema;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询结果：行数、数据行、页码、总数，作为输出 schema 中 result 的样例
 */
public class RDSQueryResult {
    /**
     * rowCount starts at 1 even though rows starts empty, so the two only agree once a caller sets
     * them.
     */
    private int rowCount = 1;
    /**
     * rows starts as an empty ArrayList rather than null; setRows stores the given list itself
     * without copying it.
     */
    private List<Object> rows = new ArrayList<>();
    private int pageIndex = 1;
    private int pageCount = 1;

    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public List<Object> getRows() {
        return rows;
    }

    public void setRows(List<Object> rows) {
        this.rows = rows;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }
}
