/*
 * Contract for checking one table cell's input and returning a result object.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid;

/**
 * <pre>
 *  
 *    Java文件功能:表格单元格校验接口
 * </pre>
 */
public interface ValidCell {
    public Object validTableCell(Object tableCell);
}
