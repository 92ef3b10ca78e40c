/*
 * Turns image files into base64 data URLs, read either from a DCContext through CoeDcUtil or from
 * a local File, and exposes a pattern that tests file names for image extensions.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.image.util;

import com.evvalio.apps.coe.pal.util.CoeDcUtil;
import com.evvalio.bpms.server.fs.DCContext;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 流程相关图标 Util
 *
 */
public class CoeDesignerImageUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(CoeDesignerImageUtil.class);


    // 支持图片的正则表达式
    public static final String imgReg = ".*\\.(jpg|jpeg|png|gif|svg|tiff|bmp)$";


    /**
     * 将普通图片转换为base64
     */
    public static String convertCommonImageToBase64(DCContext imageFileDc) throws IOException {
        // The prefix is the MIME type of the file's extension, e.g. image/svg+xml for an svg.
        byte[] bytes = CoeDcUtil.dcContextToByte(imageFileDc);
        return "data:" + URLConnection.guessContentTypeFromName(imageFileDc.getFileName()) + ";base64," + Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Reads the whole file into memory, then prefixes the MIME type guessed from the file name.
     * For example, a.png gives a string starting with data:image/png;base64,.
     */
    public static String convertCommonImageToBase64(File imageFile) throws IOException {
        byte[] imageBytes = Files.readAllBytes(imageFile.toPath());
        return "data:" + URLConnection.guessContentTypeFromName(imageFile.getName()) + ";base64," + Base64.getEncoder().encodeToString(imageBytes);
    }
}
