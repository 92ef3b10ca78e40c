package com.evvalio.apps.coe.pal.pal.repository.upfile;

import com.evvalio.bpms.server.fs.AbstFileProcessor;

/**
 * 资产库各文件仓库(附件、备份、模板、临时文件等)的DC文件处理器
 */
public class CoeFileProcessor extends AbstFileProcessor {
}
