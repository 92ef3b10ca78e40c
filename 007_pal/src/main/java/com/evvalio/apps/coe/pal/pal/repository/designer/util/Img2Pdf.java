/*
 * Builds a PDF directly as bytes, one page per image. createPdf reads the images named by
 * titleMap's keys from imgDir in sorted key order. build emits the catalog, page tree and info
 * objects, then a page, a content stream and a JPEG image object for each image, then the
 * cross-reference table and trailer. Each object's byte offset is added to offsets just before it
 * is written, so list position i holds object i+1's offset, which the xref table depends on.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.util;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * 流程图图片合成PDF：图片文件夹中titleMap列出的图片按文件名顺序各占一页（页面与图片同大），
 * 文档信息写入标题、作者、主题、创建者
 */
public class Img2Pdf {

    public static void createPdf(Map<String, String> titleMap, File pdfFile, File imgDir, String author, String title,
            String subject, String creator) {
        List<BufferedImage> images = new ArrayList<BufferedImage>();
        // The TreeMap copy sorts names in natural string order, so "10.png" comes before "2.png".
        // titleMap's values are never read.
        for (String name : new TreeMap<String, String>(titleMap).keySet()) {
            try {
                BufferedImage img = ImageIO.read(new File(imgDir, name));
                // Files ImageIO cannot decode give null and are skipped. Read errors are printed
                // and skipped too, so the PDF can have fewer pages than titleMap has entries, down
                // to zero.
                if (img != null) {
                    images.add(img);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        pdfFile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(pdfFile)) {
            out.write(build(images, author, title, subject, creator));
        } catch (IOException e) {
            // An I/O failure is rethrown unchecked, with the original exception kept as the cause.
            throw new IllegalStateException("生成PDF失败:" + e.getMessage(), e);
        }
    }

    private static byte[] build(List<BufferedImage> images, String author, String title, String subject, String creator)
            throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        write(pdf, "%PDF-1.4\n");
        int pages = images.size();
        // 对象：1目录 2页树 3文档信息，之后每页3个对象：页、内容、图片
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            // Page objects are every third number from 4. For example, two pages give "4 0 R 7 0 R
            // ".
            kids.append(4 + i * 3).append(" 0 R ");
        }
        // These three objects must come first and in this order: catalog 1, page tree 2, info 3.
        // The trailer's /Root 1 and /Info 3 refer to those numbers.
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>");
        object(pdf, offsets, "<< /Title " + text(title) + " /Author " + text(author) + " /Subject " + text(subject)
                + " /Creator " + text(creator) + " >>");
        for (int i = 0; i < pages; i++) {
            BufferedImage img = images.get(i);
            int w = img.getWidth();
            int h = img.getHeight();
            // n is this page's object number. Page 0 uses 4 (page), 5 (content) and 6 (image);
            // page 1 uses 7, 8 and 9.
            int n = 4 + i * 3;
            // The MediaBox equals the pixel size, so one pixel maps to one PDF unit.
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Contents " + (n + 1)
                    + " 0 R /Resources << /XObject << /Im" + i + " " + (n + 2) + " 0 R >> >> >>");
            // The matrix scales the image's unit square to w by h at the origin, and q/Q save and
            // restore the graphics state.
            String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im" + i + " Do Q";
            // content.length() equals the byte count only because the content is plain ASCII.
            object(pdf, offsets, "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
            // The image is redrawn onto an opaque white RGB canvas. JPEG has no alpha channel, so
            // transparent areas come out white.
            BufferedImage rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(img, 0, 0, null);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // The JPEG bytes are embedded as they are under /DCTDecode, so the PDF needs no other
            // image encoding.
            ImageIO.write(rgb, "jpg", jpeg);
            // Records the offset before the header, as object() does, so this image becomes object
            // n+2.
            offsets.add(pdf.size());
            write(pdf, (offsets.size()) + " 0 obj\n<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>\nstream\n");
            jpeg.writeTo(pdf);
            write(pdf, "\nendstream\nendobj\n");
        }
        // startxref must give the byte position where the xref keyword starts, which is the
        // current size.
        int xref = pdf.size();
        // The count includes the free entry for object 0. For example, one page gives six objects
        // and "0 7". Each entry line is 20 bytes, including the space before the newline.
        StringBuilder sb = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // A 10-digit zero-padded offset with generation 00000, marked in use.
            sb.append(String.format("%010d 00000 n \n", offset));
        }
        sb.append("trailer\n<< /Size " + (offsets.size() + 1) + " /Root 1 0 R /Info 3 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        write(pdf, sb.toString());
        return pdf.toByteArray();
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    /**
     * PDF文本串：UTF-16BE（带BOM）的十六进制形式，中文标题也能显示
     */
    private static String text(String s) {
        // The FEFF byte-order mark starts the string. For example, "A" becomes "<FEFF0041>" and
        // null becomes "<FEFF>".
        StringBuilder hex = new StringBuilder("<FEFF");
        for (byte b : (s == null ? "" : s).getBytes(StandardCharsets.UTF_16BE)) {
            // Masking with 0xff turns negative bytes into the range 00 to FF.
            hex.append(String.format("%02X", b & 0xff));
        }
        return hex.append('>').toString();
    }

    private static void write(ByteArrayOutputStream out, String s) throws IOException {
        // ISO-8859-1 gives one byte per character, so pdf.size() stays an exact byte offset for
        // the xref table.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1));
    }
}
