package com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper;

import java.io.File;
import java.util.Comparator;

/**
 * 设计器历史文件排序
 */
public class CoeFileComparator {

    /**
     * 文件名最后一个“_”之后的版本号，没有时为0
     */
    public static int versionOf(File file) {
        String name = file.getName();
        int i = name.lastIndexOf('_');
        if (i == -1) {
            return 0;
        }
        try {
            return Integer.parseInt(name.substring(i + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 按版本号从大到小
     */
    public static class COEFileVersionDESC implements Comparator<File> {
        @Override
        public int compare(File o1, File o2) {
            return versionOf(o2) - versionOf(o1);
        }
    }
}
