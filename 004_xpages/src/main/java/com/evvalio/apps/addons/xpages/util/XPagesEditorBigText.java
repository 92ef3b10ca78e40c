/*
 * Keeps one large text value as a file in the xpages app's "!myfile" document store, located by
 * group value, file value and file name. setBigText writes the text as UTF-8 and returns the write
 * result, and getBigText reads and decodes it back.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.bpms.commons.bigtext.BigText;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.exception.AWSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class XPagesEditorBigText implements BigText {
	public DCContext getDc() {
		return dc;
	}

	private DCContext dc;

	public XPagesEditorBigText(UserContext me, String groupValue, String fileValue, String fileName) {
		String appId = "com.evvalio.apps.addons.xpages";
		this.dc = new DCContext(me, DCProfileManager.getDCProfile(appId, "!myfile"), appId, groupValue, fileValue,
				fileName);
	}

	public boolean setBigText(String text) {
		// Null is stored as empty text.
		if (text == null) {
			text = "";
		}
		ByteArrayInputStream bis = null;
		try {
			bis = new ByteArrayInputStream(text.getBytes("UTF-8"));
		} catch (Exception e) {
			// Falls back to the platform default charset only if UTF-8 encoding throws.
			bis = new ByteArrayInputStream(text.getBytes());
		}
		return WriteDCFile.getInstance().write(bis, this.dc);
	}

	public String getBigText() {
		InputStream is = ReadDCFile.getInstance().read(this.dc);
		// A missing file reads as an empty string rather than null.
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			UtilIO.copy(is, bos);
		} catch (Exception e) {
			// Copy failures surface as an AWSException with the original cause attached.
			throw new AWSException("读取大文本字段发生错误", e);
		}
		try {
			// Decodes as UTF-8 to match setBigText. The default-charset return below runs only if
			// UTF-8 is reported unsupported.
			return new String(bos.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return new String(bos.toByteArray());
	}
}
