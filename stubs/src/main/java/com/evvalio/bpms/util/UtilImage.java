// Stand-in for the platform: image helpers through javax.imageio.
package com.evvalio.bpms.util;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

public class UtilImage {
    /** scales the image to cover width x height, cuts the middle and writes it as a jpg */
    public static void zoomCut(String src, String dest, int width, int height) throws IOException {
        BufferedImage in = ImageIO.read(new File(src));
        if (in == null) {
            throw new IOException("不是图片:" + src);
        }
        double scale = Math.max((double) width / in.getWidth(), (double) height / in.getHeight());
        int w = (int) Math.ceil(in.getWidth() * scale), h = (int) Math.ceil(in.getHeight() * scale);
        BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(in, (width - w) / 2, (height - h) / 2, w, h, null);
        g.dispose();
        ImageIO.write(out, "jpg", new File(dest));
    }
}
