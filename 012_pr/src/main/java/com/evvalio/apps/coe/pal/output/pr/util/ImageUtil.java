/*
 * Cuts one rectangle out of an image file and writes it to another file.
 */
package com.evvalio.apps.coe.pal.output.pr.util;

import com.evvalio.bpms.util.UtilFile;

import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * 图片处理：报告中过长的流程图按页切割
 */
public class ImageUtil {

	/**
	 * 从src图片中切出(x,y)起宽width高height的一块，以type格式（jpg、png）写入dest
	 */
	public static void cut(UtilFile src, UtilFile dest, int x, int y, int width, int height, String type) throws IOException {
		BufferedImage image = ImageIO.read(src);
		// Width and height are clamped to what remains right of x and below y, so the last strip
		// may be smaller than requested. An x or y beyond the image still makes getSubimage throw.
		BufferedImage part = image.getSubimage(x, y, Math.min(width, image.getWidth() - x), Math.min(height, image.getHeight() - y));
		ImageIO.write(part, type, dest);
	}
}
