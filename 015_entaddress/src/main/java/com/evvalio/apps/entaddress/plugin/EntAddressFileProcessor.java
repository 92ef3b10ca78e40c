package com.evvalio.apps.entaddress.plugin;

import com.evvalio.bpms.server.fs.AbstFileProcessor;

/**
 * 单位通讯录导出的临时文件(DC "tmp")使用平台默认的文件处理
 */
public class EntAddressFileProcessor extends AbstFileProcessor {
}
