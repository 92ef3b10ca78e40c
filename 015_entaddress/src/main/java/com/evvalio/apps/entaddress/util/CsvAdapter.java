/*
 * Writes the unit address book as CSV rows through a CsvWriter. writeHeader emits translated
 * column titles and reads app properties to decide whether the position and fax columns appear.
 * writeLine emits one user's values. Callers must pass writeLine the same two display flags that
 * writeHeader derived from the properties, or the data columns will not line up with the titles.
 */
package com.evvalio.apps.entaddress.util;

import com.evvalio.apps.entaddress.constant.EntAddressConstant;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.csvreader.CsvWriter;

public class CsvAdapter implements EntAddressProductInterface
{
	@Override
	public void writeHeader(UserContext ctx, CsvWriter writer) throws Exception
	{
		AppAPI appApi = SDK.getAppAPI();
		// Titles pass through i18NValue so the header follows the current user's language. These
		// three literal keys mean serial number, name and department.
		writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS, ctx, "序号"));
		writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS, ctx, "姓名"));
		writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS, ctx, "部门"));
		
		//判断是否显示“职务”，是:取配置的“显示职务名称”
		String positionNameDisplay =appApi.getProperty(EntAddressConstant.APP_ENTADDRESS, EntAddressConstant.PRO_POSITION_NAME_DISPLAY);
		// Only the exact string "true" turns the column on; a missing or other value leaves it
		// out. The title text comes from the positionName property, not from a fixed key.
		if("true".equals(positionNameDisplay)){
			String positionName =appApi.getProperty(EntAddressConstant.APP_ENTADDRESS, EntAddressConstant.PRO_POSITION_NAME);
			writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS, ctx, positionName));
		}
		writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS, ctx, "邮箱"));
		writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS, ctx, "电话"));
		
		//判断是否显示"传真"，是:取配置的“显示传真名称”
		String officeFaxDisplay = appApi.getProperty(EntAddressConstant.APP_ENTADDRESS, EntAddressConstant.PRO_OFFICE_FAX_DISPLAY);
		if("true".equals(officeFaxDisplay)){
			String officeFaxName =appApi.getProperty(EntAddressConstant.APP_ENTADDRESS,EntAddressConstant.PRO_OFFICE_FAX_NAME);
			writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS,ctx, officeFaxName));
		}
		writer.write(appApi.i18NValue(EntAddressConstant.APP_ENTADDRESS,ctx, "手机"));
		// endRecord closes the header row, which has six fixed titles plus one for each enabled
		// optional column, so six to eight in all.
		writer.endRecord();
	}

	@Override
	public void writeLine(CsvWriter writer, UserModel model, String orderIdx, boolean positionNameDisplay, boolean officeFaxDisplay)
			throws Exception
	{
		// The user's department must be in the cache with a non-empty path. The path's last
		// character is dropped: a cached path of "Sales/East/" would be written as "Sales/East".
		DepartmentModel dept = DepartmentCache.getModel(model.getDepartmentId());
		String deptparmentName = dept.getPathNameOfCache();
		writer.write(orderIdx);
		writer.write(model.getUserName());
		writer.write(deptparmentName.substring(0, deptparmentName.length() - 1));
		// Optional values are written in the same positions as their header titles, so the flags
		// must match the ones the header used.
		if (positionNameDisplay) {
			writer.write(model.getPositionName());
		}
		writer.write(model.getEmail());
		writer.write(model.getOfficeTel());
		if (officeFaxDisplay) {
			writer.write(model.getOfficeFax());
		}
		writer.write(model.getMobile());
		writer.endRecord();
	}
}
