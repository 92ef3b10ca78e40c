/*
 * Two independent Apache POI helpers for Word output: createFile writes a document to a fixed path
 * under the user's home folder, and copyAllRunsToAnotherParagraph rebuilds a paragraph's text
 * runs, with their formatting, in another paragraph.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readword;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;

public class WordCreatFile {

  /**
   * 将内存中的数据写入文件
   */
  public void createFile(XWPFDocument doc) throws IOException {
    String absolutePath = System.getProperty("user.home") + "/Desktop/demo项目/生成测试文件/测试.docx";
    File file = new File(absolutePath);
    File pFile = file.getParentFile();
    // Missing parent folders are created first, because FileOutputStream cannot create
    // directories. An existing file at the path is overwritten.
    if (!pFile.exists()) {
      pFile.mkdirs();
    }
    FileOutputStream out = new FileOutputStream(file);
    doc.write(out);
    out.close();
  }

  /**
   * 使用 copyAllRunsToAnotherParagraph，将 oldPar 中的数据
   * 复制到newPar中
   */
  public static void copyAllRunsToAnotherParagraph(XWPFParagraph oldPar, XWPFParagraph newPar) {
    final int DEFAULT_FONT_SIZE = 10;
    for (XWPFRun oldRun : oldPar.getRuns()) {
      // Only the first text segment of each run is copied, and runs with no text are skipped
      // entirely.
      String textInRun = oldRun.getText(0);
      if (textInRun == null || textInRun.isEmpty()) continue;

      int fontSize = oldRun.getFontSize();
      XWPFRun newRun = newPar.createRun();
      newRun.setText(textInRun);
      // getFontSize returns -1 when the run sets no size, so 10 points is used instead.
      newRun.setFontSize(fontSize==-1?DEFAULT_FONT_SIZE:oldRun.getFontSize());
      newRun.setFontFamily(oldRun.getFontFamily());
      newRun.setBold(oldRun.isBold());
      newRun.setItalic(oldRun.isItalic());
      newRun.setStrike(oldRun.isStrike());
      newRun.setColor(oldRun.getColor());
      newRun.setUnderline(oldRun.getUnderline());
      newRun.setCapitalized(oldRun.isCapitalized());
      newRun.setTextPosition(oldRun.getTextPosition());
      newRun.setItalic(oldRun.isItalic());
      newRun.setShadow(oldRun.isShadowed());
    }
  }
}
