/*
 * Wraps a line of text in an HTML paragraph or heading whose tag and left margin grow with the
 * level. Every level uses a 16px font and 24px line height.
 */
package com.evvalio.apps.coe.pal.datamigration.util.readword;

public class DocToHtml {
	/**
	 * htmlLeval - 0  全部无格式
	 */
	public static String getHtml(int htmlLeval,String text) {
		// Level 0 is plain body text: a p element with a 28px left margin and a 4px first-line
		// indent.
		if(htmlLeval == 0) {
			return String.format("<p style=\"margin: 0 0 0 28px;"
					+ "font-size: 16px;"
					+ "white-space: normal;"
					+ "text-indent: 4px;"
					+ "line-height: 24px\">%s</p>", text);
		}else if(htmlLeval == 1) {
			return String.format("<h1 style=\"margin: 0px 0px 0px 38px; "
					+ "font-size: 16px; "
					+ "white-space: normal; "
					+ "line-height: 24px;\">%s</h1>", text);
		}else if(htmlLeval == 2) {
			return String.format("<h2 style=\"margin: 0px 0px 0px 47px; "
					+ "font-size: 16px; "
					+ "white-space: normal; "
					+ "line-height: 24px;\">%s</h2>", text);
		}else if(htmlLeval == 3) {
			return String.format("<h3 style=\"margin: 0px 0px 0px 57px;"
					+ "font-size: 16px; "
					+ "white-space: normal; "
					+ "line-height: 24px;\">%s</h3>", text);
		}else if(htmlLeval >= 4) {
			// All levels of 4 and up render as h4, with the same 57px margin as h3.
			return String.format("<h4 style=\"margin: 0px 0px 0px 57px; "
					+ "font-size: 16px; "
					+ "white-space: normal; "
					+ "line-height: 24px;\">%s</h4>", text);
		}else {
			// Reached only for negative levels.
			return "";
		}
	}
}
