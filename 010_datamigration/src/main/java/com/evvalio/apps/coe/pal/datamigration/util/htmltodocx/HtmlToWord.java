/*
 * Turns an HTML fragment into docx bytes. The Swing HTML parser calls back into a Builder, which
 * holds the current paragraph, a bold depth and table buffers as it goes. Plain text becomes runs
 * in lazily created paragraphs. Table content is gathered as strings and written as one table when
 * the closing tag arrives. resolveHtml then serializes the document.
 */
package com.evvalio.apps.coe.pal.datamigration.util.htmltodocx;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 富文本(HTML)转Word(docx)：块级元素（p、div、h1~h6、li、br）各为一个段落，b/strong为粗体，表格按行列写入
 */
public class HtmlToWord {

    /**
     * @return docx内容；HTML为空时为一个空文档
     */
    public static byte[] resolveHtml(String html) {
        XWPFDocument doc = new XWPFDocument();
        try {
            Builder builder = new Builder(doc);
            // Null input is parsed as an empty string, so the result is an empty document. The
            // final true tells the parser to ignore any charset declaration in the HTML.
            new ParserDelegator().parse(new StringReader(html == null ? "" : html), builder, true);
            // Only resets the current paragraph. Nothing is buffered outside the document, so no
            // text is lost if this is left out.
            builder.flushText();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            doc.write(out);
            doc.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Every failure, from parsing or writing, is rethrown unchecked with the cause
            // attached.
            throw new IllegalStateException("HTML转Word失败：" + e.getMessage(), e);
        }
    }

    /**
     * Its state is valid for one parse only. A new Builder is created for each document.
     */
    private static class Builder extends HTMLEditorKit.ParserCallback {
        private final XWPFDocument doc;
        /**
         * A null value here means the next text starts a new paragraph. Block tags and BR set it
         * back to null.
         */
        private XWPFParagraph paragraph;
        /**
         * A depth counter rather than a flag, so nested bold tags work. For example,
         * "<b><strong>x</strong></b>" rises to 2 and returns to 0, and text is bold while it is
         * above 0.
         */
        private int bold;
        private XWPFTable table;
        /**
         * Non-null only between a TABLE start and end tag. While it is set, TR tags open rows.
         */
        private List<List<String>> rows;
        private List<String> row;
        /**
         * Non-null only inside a TD or TH. While it is set, handleText appends here instead of
         * writing runs.
         */
        private StringBuilder cell;

        Builder(XWPFDocument doc) {
            this.doc = doc;
        }

        private boolean isBlock(HTML.Tag t) {
            return t == HTML.Tag.P || t == HTML.Tag.DIV || t == HTML.Tag.LI || t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3
                    || t == HTML.Tag.H4 || t == HTML.Tag.H5 || t == HTML.Tag.H6;
        }

        @Override
        public void handleStartTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            // Ends the current paragraph before the table, so text after the table starts a fresh
            // paragraph.
            if (t == HTML.Tag.TABLE) {
                flushText();
                rows = new ArrayList<>();
            } else if (rows != null && t == HTML.Tag.TR) {
                row = new ArrayList<>();
                rows.add(row);
            } else if (row != null && (t == HTML.Tag.TD || t == HTML.Tag.TH)) {
                cell = new StringBuilder();
            } else if (isBlock(t)) {
                flushText();
            } else if (t == HTML.Tag.B || t == HTML.Tag.STRONG) {
                bold++;
            }
            // This is checked separately from the chain above, because H1 to H3 are also block
            // tags that have already flushed. For example, "<h1><b>x</b></h1>" gives a depth of 2.
            if (t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3) {
                bold++;
            }
        }

        @Override
        public void handleEndTag(HTML.Tag t, int pos) {
            // Writes the buffered table, then clears both buffers so that later TR and TD tags are
            // ignored.
            if (t == HTML.Tag.TABLE && rows != null) {
                writeTable();
                rows = null;
                row = null;
            } else if ((t == HTML.Tag.TD || t == HTML.Tag.TH) && cell != null) {
                // Cell text is trimmed, so whitespace around the text in the source HTML does not
                // reach the document.
                row.add(cell.toString().trim());
                cell = null;
            } else if (isBlock(t)) {
                flushText();
            } else if (t == HTML.Tag.B || t == HTML.Tag.STRONG) {
                bold--;
            }
            if (t == HTML.Tag.H1 || t == HTML.Tag.H2 || t == HTML.Tag.H3) {
                bold--;
            }
        }

        @Override
        public void handleSimpleTag(HTML.Tag t, MutableAttributeSet a, int pos) {
            // Ends the paragraph without creating one. Paragraphs are created only when text
            // arrives, so several BRs in a row leave no blank lines.
            if (t == HTML.Tag.BR) {
                flushText();
            }
        }

        @Override
        public void handleText(char[] data, int pos) {
            String text = new String(data);
            // Text inside a cell ignores bold: the cell becomes plain text with no runs.
            if (cell != null) {
                cell.append(text);
                return;
            }
            if (paragraph == null) {
                // The paragraph is created lazily here, which keeps empty block elements from
                // producing empty paragraphs.
                paragraph = doc.createParagraph();
            }
            XWPFRun run = paragraph.createRun();
            run.setText(text);
            run.setBold(bold > 0);
        }

        /**
         * Writes nothing. It only detaches the current paragraph.
         */
        void flushText() {
            paragraph = null;
        }

        private void writeTable() {
            // The table width is the widest row. For example, rows of 2 and 3 cells give a 2×3
            // table, and the first row's third cell stays empty.
            int cols = 0;
            for (List<String> r : rows) {
                cols = Math.max(cols, r.size());
            }
            // A table with no rows, or with only empty rows, adds nothing to the document.
            if (rows.isEmpty() || cols == 0) {
                return;
            }
            table = doc.createTable(rows.size(), cols);
            for (int i = 0; i < rows.size(); i++) {
                XWPFTableRow tableRow = table.getRow(i);
                for (int j = 0; j < rows.get(i).size(); j++) {
                    tableRow.getCell(j).setText(rows.get(i).get(j));
                }
            }
        }
    }
}
