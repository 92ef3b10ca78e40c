/*
 * Wraps the ValidCell given at construction and hands each execute argument to its validTableCell,
 * returning that result.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid;

/**
 * <pre>
 *  
 *    Java文件功能:通用调用执行
 * </pre>
 */
public class Valid {

    //子类中具体实现
    private ValidCell valid;

    public Valid(ValidCell valid){
        this.valid = valid;
    }

    public Object  execute(Object param){
        return this.valid.validTableCell(param);
    }


}
