package com.evvalio.apps.cc.rds.dataprocess.dataclear;

import com.evvalio.apps.cc.rds.dataprocess.CCParamProcess;

/**
 * 参数 清洗 接口
 */
public interface CCParamDataClear extends CCParamProcess {

}
