/*
 * Scans a docx body for paragraphs whose text contains a match for the title pattern. Each match
 * opens a section that runs until the next heading-style paragraph or the next matching paragraph.
 * The title, the plain paragraph text and the table cell text of each section are copied into a
 * new document. That document is saved as an attachment through ReadWordUtil. The return value
 * counts only the saves that succeeded.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readtable;

import com.evvalio.apps.coe.pal.datamigration.util.readword.ReadWordUtil;
import com.evvalio.bpms.server.UserContext;
import org.apache.poi.xwpf.usermodel.IBodyElement;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 从Word(docx)中拆出标题符合规则的章节（如评估表、检查表），每个章节存为一个Word附件，关联到模型的形状
 */
public class WordTableAttrFile {

	/**
	 * @param shapeId 附件关联的形状ID
	 * @param docx Word内容
	 * @param plid 模型ID
	 * @param titleRegex 章节标题规则（在标题文本中查找）
	 * @param type 附件类型（s：形状附件，f：文件附件）
	 * @return 存入的附件个数
	 */
	public int copyWord(UserContext uc, String shapeId, InputStream docx, String plid, String titleRegex, String type) throws Exception {
		if (docx == null) {
			return 0;
		}
		// The pattern is compiled before the document is read, so an invalid regex throws before
		// any input is consumed.
		Pattern pattern = Pattern.compile(titleRegex);
		int count = 0;
		try (XWPFDocument doc = new XWPFDocument(docx)) {
			List<IBodyElement> elements = doc.getBodyElements();
			for (int i = 0; i < elements.size(); i++) {
				if (!(elements.get(i) instanceof XWPFParagraph)) {
					continue;
				}
				String title = ((XWPFParagraph) elements.get(i)).getText().trim();
				// Uses find rather than matches, so the pattern may match anywhere in the trimmed
				// paragraph text.
				if (title.isEmpty() || !pattern.matcher(title).find()) {
					continue;
				}
				XWPFDocument section = new XWPFDocument();
				// Only the title text is copied, not its style, so the new section has no
				// formatting.
				section.createParagraph().createRun().setText(title);
				int j = i + 1;
				for (; j < elements.size(); j++) {
					IBodyElement element = elements.get(j);
					if (element instanceof XWPFParagraph) {
						XWPFParagraph p = (XWPFParagraph) element;
						// A matching paragraph also ends the section, so two matching titles in a
						// row give two sections.
						if (isHeading(p) || pattern.matcher(p.getText().trim()).find()) {
							break;
						}
						// Keeps the untrimmed text but drops its runs' formatting. Blank
						// paragraphs are copied as empty ones.
						section.createParagraph().createRun().setText(p.getText());
					} else if (element instanceof XWPFTable) {
						copyTable((XWPFTable) element, section);
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				section.write(out);
				section.close();
				// Characters not allowed in file names become underscores. For example, "检查表: A/B"
				// becomes "检查表_ A_B.docx".
				String fileName = title.replaceAll("[\\\\/:*?\"<>|]", "_") + ".docx";
				if (new ReadWordUtil().writeFileTodisk(uc, shapeId, fileName, new ByteArrayInputStream(out.toByteArray()), plid, type)) {
					count++;
				}
				// Setting i to j - 1 lets the loop's i++ land on the paragraph that stopped the
				// section. If that paragraph is itself a matching title, it starts the next
				// section.
				i = j - 1;
			}
		}
		return count;
	}

	private boolean isHeading(XWPFParagraph p) {
		String style = p.getStyle();
		// A paragraph counts as a heading if its style ID starts with "heading" in any case, or is
		// exactly one digit.
		return style != null && (style.toLowerCase().startsWith("heading") || style.matches("\\d"));
	}

	private void copyTable(XWPFTable from, XWPFDocument to) {
		List<XWPFTableRow> rows = from.getRows();
		int cols = 0;
		for (XWPFTableRow row : rows) {
			cols = Math.max(cols, row.getTableCells().size());
		}
		if (rows.isEmpty() || cols == 0) {
			return;
		}
		// Sized to the widest source row, with each cell filled by text only, so merges, widths
		// and styles are not carried over.
		XWPFTable table = to.createTable(rows.size(), cols);
		for (int r = 0; r < rows.size(); r++) {
			for (int c = 0; c < rows.get(r).getTableCells().size(); c++) {
				table.getRow(r).getCell(c).setText(rows.get(r).getCell(c).getText());
			}
		}
	}
}
