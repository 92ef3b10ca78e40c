package com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper;

import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

/**
 * 设计器文件目录中的历史版本文件过滤
 */
public class CoeFileFilter {

    /**
     * 历史版本定义文件：文件ID_版本号（不含.draw等后缀）
     */
    public class HistoryFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isFile() && Pattern.matches("[^.]+_[0-9]+", file.getName());
        }
    }

    /**
     * 平台流程共享文件的历史版本：link_应用_流程_版本号
     */
    public class HistoryOfShareFilter implements FileFilter {
        @Override
        public boolean accept(File file) {
            return file.isFile() && file.getName().startsWith(CoeDesignerConstant.DESIGNER_FILE_LINK)
                    && Pattern.matches("[^.]+_[0-9]+", file.getName());
        }
    }
}
