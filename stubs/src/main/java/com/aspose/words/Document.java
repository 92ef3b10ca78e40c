// Stand-in for the com.aspose.words library (not served), on Apache POI: reads a .doc or .docx file and
// saves it as .docx (its paragraphs and tables, as text). POI writes no .doc, so saving as DOC is refused.
package com.aspose.words;

import org.apache.poi.hwpf.HWPFDocument;
import org.apache.poi.hwpf.usermodel.Paragraph;
import org.apache.poi.hwpf.usermodel.Range;
import org.apache.poi.hwpf.usermodel.Table;
import org.apache.poi.hwpf.usermodel.TableCell;
import org.apache.poi.hwpf.usermodel.TableRow;
import org.apache.poi.poifs.filesystem.FileMagic;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Document {
    private XWPFDocument docx;
    private HWPFDocument doc;

    public Document(String fileName) throws Exception {
        try (InputStream in = FileMagic.prepareToCheckMagic(new BufferedInputStream(new FileInputStream(fileName)))) {
            if (FileMagic.valueOf(in) == FileMagic.OOXML) {
                docx = new XWPFDocument(in);
            } else {
                doc = new HWPFDocument(in);
            }
        }
    }

    public void save(OutputStream out, int saveFormat) throws Exception {
        if (saveFormat != SaveFormat.DOCX) {
            throw new UnsupportedOperationException("保存为doc格式不可用（文档组件替代实现只能保存为docx）");
        }
        if (docx == null) {
            docx = toDocx(doc);
        }
        docx.write(out);
    }

    /** the paragraphs and tables of a .doc, in order, as a new .docx */
    private static XWPFDocument toDocx(HWPFDocument doc) throws IOException {
        XWPFDocument x = new XWPFDocument();
        Range range = doc.getRange();
        for (int i = 0; i < range.numParagraphs(); i++) {
            Paragraph p = range.getParagraph(i);
            if (p.isInTable()) {
                Table table = range.getTable(p);
                XWPFTable t = x.createTable();
                for (int r = 0; r < table.numRows(); r++) {
                    TableRow row = table.getRow(r);
                    XWPFTableRow xr = r == 0 ? t.getRow(0) : t.createRow();
                    for (int c = 0; c < row.numCells(); c++) {
                        TableCell cell = row.getCell(c);
                        while (xr.getTableCells().size() <= c) {
                            xr.addNewTableCell();
                        }
                        xr.getCell(c).setText(cell.text().replace("\u0007", "").trim());
                    }
                }
                i += table.numParagraphs() - 1;
            } else {
                x.createParagraph().createRun().setText(p.text().replace("\r", "").replace("\u0007", ""));
            }
        }
        return x;
    }
}
