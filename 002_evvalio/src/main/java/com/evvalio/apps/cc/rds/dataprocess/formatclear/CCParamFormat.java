package com.evvalio.apps.cc.rds.dataprocess.formatclear;

import com.evvalio.apps.cc.rds.dataprocess.CCParamProcess;

/**
 * 清洗
 * 参数类型清洗 数字 日期  boolean
 */
public interface CCParamFormat extends CCParamProcess {



}
