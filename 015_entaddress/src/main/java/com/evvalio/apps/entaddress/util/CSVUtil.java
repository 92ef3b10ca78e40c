/*
 * Writes a list of address-book users to a comma-separated file. It picks the writer for the
 * requested type and reads two display switches from the app settings. It then writes a header and
 * one numbered line per user, and closes the file even when a step fails.
 */
package com.evvalio.apps.entaddress.util;

import com.evvalio.apps.entaddress.constant.EntAddressConstant;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.csvreader.CsvWriter;

import java.nio.charset.Charset;
import java.util.List;

import net.sf.json.JSONObject;

public class CSVUtil
{
	/**
	 * 将通讯录人员写入文件
	 * @param ctx
	 * @param userList 人员列表(含"UID")
	 * @param type 导出类型,如"CSV"
	 * @param charset
	 * @param fileNamePath 文件全路径
	 */
	public static void writer(UserContext ctx, List<JSONObject> userList, String type, Charset charset, String fileNamePath) throws Exception
	{
		EntAddressProductInterface product = null;
		if (EntAddressConstant.PRODUCT_CSV.equals(type)) {
			product = new CsvAdapter();
		} else {
			// Only the CSV type is supported; any other value, including null, fails before any
			// file is opened.
			throw new IllegalArgumentException(type);
		}
		AppAPI appApi = SDK.getAppAPI();
		// Each switch is on only when the property is exactly "true".
		boolean positionNameDisplay = "true".equals(appApi.getProperty(EntAddressConstant.APP_ENTADDRESS, EntAddressConstant.PRO_POSITION_NAME_DISPLAY));
		boolean officeFaxDisplay = "true".equals(appApi.getProperty(EntAddressConstant.APP_ENTADDRESS, EntAddressConstant.PRO_OFFICE_FAX_DISPLAY));
		CsvWriter writer = new CsvWriter(fileNamePath, ',', charset);
		try {
			product.writeHeader(ctx, writer);
			for (int i = 0; i < userList.size(); i++) {
				// Each user model is looked up in the user cache by the entry's "UID" value.
				UserModel model = UserCache.getModel(userList.get(i).getString("UID"));
				// Line numbers are 1-based: the first user is written with "1".
				product.writeLine(writer, model, String.valueOf(i + 1), positionNameDisplay, officeFaxDisplay);
			}
		} finally {
			writer.close();
		}
	}
}
