package com.evvalio.apps.kms.dc;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.FileProcessorListener;

/**
 * 临时文件（知识地图图片、打包下载的文件）：按仓库的默认方式存取
 */
public class TmpFileProcessor extends AbstFileProcessor implements FileProcessorListener {
}
