/*
 * Turns file-name cells of three publish sub-form grids into clickable links before each row is
 * shown. The $BONAME parameter picks the business object, and that picks which name/id column
 * pairs are rewritten. The HTML-escaped file name becomes the link text. The JavaScript-escaped
 * file id becomes the argument to openModel. Rows of any other business object get null back and
 * are left unchanged. The header and ordering hooks return null.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.form.design.model.FormItemModel;

import java.util.List;

public class SubFormGridFilterListener extends FormGridFilterListener{

	@Override
	public FormGridRowLookAndFeel acceptRowData(ProcessExecutionContext pec,
			List<BOItemModel> itemList, BO data) {
		// The parameter must be present, because equals is called on it directly.
		String boname = pec.getParameterOfString("$BONAME");
		if (boname.equals("BO_ACT_COE_PUBLISH_N")){
			// A default look-and-feel object is returned for every matched row. Only the row data
			// is changed.
			FormGridRowLookAndFeel  diyLookAndFeel = new FormGridRowLookAndFeel();
			String filename = data.getString("PUBLISHFILENAME");
			// A row without a file name keeps its column as it is, so no empty link is made.
			if (filename != null){
				data.set("PUBLISHFILENAME", "<a style=\"cursor: pointer; color: rgb(51, 131, 218);\" onclick=\"openModel('" + escapeJs(data.getString("PUBLISHFILEID")) + "')\">" + escapeHtml(filename) + "</a>");
			}
			
			data.set("字段子表字段名", "|");
			return diyLookAndFeel;
		}
		else if (boname.equals("BO_ACT_COE_PUBLISH_C")){
			FormGridRowLookAndFeel  diyLookAndFeel = new FormGridRowLookAndFeel();
			String filename = data.getString("CHANGEFILENAME");
			if (filename != null){
				data.set("CHANGEFILENAME", "<a style=\"cursor: pointer; color: rgb(51, 131, 218);\" onclick=\"openModel('" + escapeJs(data.getString("CHANGEFILEID")) + "')\">" + escapeHtml(filename) + "</a>");
			}
			
			// Each link is checked and built on its own, so either one can be missing.
			String filename2 = data.getString("CHANGEDFILENAMENEW");
			if (filename2 != null){
				data.set("CHANGEDFILENAMENEW", "<a style=\"cursor: pointer; color: rgb(51, 131, 218);\" onclick=\"openModel('" + escapeJs(data.getString("CHANGEDFILEIDNEW")) + "')\">" + escapeHtml(filename2) + "</a>");
			}
			data.set("字段子表字段名", "|");
			return diyLookAndFeel;
		}
		else if (boname.equals("BO_ACT_COE_PUBLISH_S")){
			FormGridRowLookAndFeel  diyLookAndFeel = new FormGridRowLookAndFeel();
			String filename = data.getString("STOPFILENAME");
			if (filename != null){
				data.set("STOPFILENAME", "<a style=\"cursor: pointer; color: rgb(51, 131, 218);\" onclick=\"openModel('" + escapeJs(data.getString("STOPFILEID")) + "')\">" + escapeHtml(filename) + "</a>");
			}
			
			data.set("字段子表字段名", "|");
			return diyLookAndFeel;
		}
		// Any other business-object name falls through to null.
		return null;
	}

	@Override
	public String getCustomeTableHeaderHtml(ProcessExecutionContext pec,
			FormItemModel defaultItemModel, List<String> gridFormItemIdList) {
		// No custom header HTML is supplied.
		return null;
	}

	@Override
	public String orderByStatement(ProcessExecutionContext pec) {
		// No custom ORDER BY clause is supplied.
		return null;
	}  

	/**
	 * Replaces & < > " and ' with entities and copies every other character as is. For example,
	 * Tom's "A&B" becomes Tom&#39;s &quot;A&amp;B&quot;. Null passes through as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	private static String escapeJs(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.') {
				sb.append(c);
			} else {
				// A char is at most 0xFFFF, so %04x always gives exactly four lowercase hex
				// digits. A character outside the BMP comes out as two escapes, one per surrogate.
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

}
