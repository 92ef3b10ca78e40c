/*
 * Draws a designer model's definition with ChartGraphics and writes the PNG bytes into the model's
 * path. Depending on the two flags, it writes a full-size image, a 200x150 thumbnail, or both,
 * each named by the model UUID.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.io.image;

import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.system.logger.CoeLogger;
import com.evvalio.apps.coe.pal.util.ChartGraphics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * 设计器文件的图片：由定义绘制，大图存为 文件ID.png，小图存为 文件ID.small.png（设计器目录下）
 */
public class CoeDesignerImage {
    // 小图的宽、高
    private static final int SMALL_WIDTH = 200;
    private static final int SMALL_HEIGHT = 150;

    public static void saveImage(BaseModel model, boolean bigImage, boolean smallImage) {
        // Without a model or a path there is nowhere to write, so the method returns silently.
        if (model == null || model.getPath() == null) {
            return;
        }
        try {
            if (bigImage) {
                write(new File(model.getPath(), model.getUUID() + ".png"), new ChartGraphics().draw(model.getDefinition(), null, null));
            }
            if (smallImage) {
                write(new File(model.getPath(), model.getUUID() + ".small.png"),
                        new ChartGraphics().draw(model.getDefinition(), SMALL_WIDTH, SMALL_HEIGHT));
            }
        } catch (Exception e) {
            // Any drawing or writing failure is logged and swallowed, so the big image may exist
            // without the small one.
            CoeLogger.err("生成设计器图片失败[" + model.getUUID() + "]:" + e.getMessage());
        }
    }

    private static void write(File file, byte[] png) throws Exception {
        // An empty drawing result creates no file and leaves any earlier image in place.
        if (png == null || png.length == 0) {
            return;
        }
        // Creates the directory if it is missing; FileOutputStream overwrites an existing image.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(png);
        }
    }
}
