package com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper;

import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.system.logger.CoeLogger;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * 设计器文件目录的读写：一个PAL文件的目录中，文件ID为当前定义，文件ID.draw为绘图标识，
 * 文件ID_版本号为历史版本
 */
public class CoeFile {

    public static String read(File file) {
        if (!file.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            CoeLogger.err("读取设计器文件失败:" + file.getPath() + "," + e.getMessage());
            return "";
        }
    }

    public static boolean write(File file, String content) {
        try {
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            CoeLogger.err("写入设计器文件失败:" + file.getPath() + "," + e.getMessage());
            return false;
        }
    }

    /**
     * 复制文件的当前定义（及绘图标识、图片）到新文件的目录，以新文件ID命名
     */
    public boolean copyDefaultVersion(String srcPath, String uuid, String targetPath, String newUUID) {
        boolean copied = false;
        String[] postfixes = new String[] { "", CoeDesignerConstant.FILE_DRAW_POSTFIX, ".png" };
        for (String postfix : postfixes) {
            File src = new File(srcPath, uuid + postfix);
            if (src.isFile()) {
                try {
                    File target = new File(targetPath, newUUID + postfix);
                    target.getParentFile().mkdirs();
                    Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    copied = true;
                } catch (IOException e) {
                    CoeLogger.err("复制设计器文件失败:" + src.getPath() + "," + e.getMessage());
                }
            }
        }
        return copied;
    }

    /**
     * 目录中的历史版本，版本号从大到小：ver、updateTime（文件修改时间）、fileName
     */
    public JSONArray getHistoryJsonData(String filePath) {
        JSONArray result = new JSONArray();
        File[] files = new File(filePath).listFiles(new CoeFileFilter().new HistoryFilter());
        if (files == null) {
            return result;
        }
        List<File> list = Arrays.asList(files);
        Collections.sort(list, new CoeFileComparator.COEFileVersionDESC());
        SimpleDateFormat format = new SimpleDateFormat(CoeDesignerConstant.DATE_TIME_STYLE_YYYY_MM_DD_HH_MM_SS);
        for (File file : list) {
            JSONObject version = new JSONObject();
            version.put("ver", CoeFileComparator.versionOf(file));
            version.put("updateTime", format.format(new Date(file.lastModified())));
            version.put("fileName", file.getName());
            result.add(version);
        }
        return result;
    }

    /**
     * 删除文件或目录（含其中所有文件）
     */
    public boolean removeFileOfPath(String pathname) {
        if (pathname == null || pathname.trim().isEmpty()) {
            return false;
        }
        return remove(new File(pathname));
    }

    private boolean remove(File file) {
        if (!file.exists()) {
            return false;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                remove(child);
            }
        }
        return file.delete();
    }
}
