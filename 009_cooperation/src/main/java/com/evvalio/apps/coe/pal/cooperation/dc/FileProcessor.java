package com.evvalio.apps.coe.pal.cooperation.dc;

import com.evvalio.bpms.server.fs.AbstFileProcessor;

/**
 * DC文件的处理器
 */
public class FileProcessor extends AbstFileProcessor {

}
