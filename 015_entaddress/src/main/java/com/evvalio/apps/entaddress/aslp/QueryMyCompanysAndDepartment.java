/*
 * Returns the companies visible to the session's user together with that user's own department. A
 * company from the full list is included when it is the user's own company, when hasCompanySec
 * holds for it and the user, or when its id is among the user's concurrent company ids. Each
 * included company carries a contact count summed over its first-layer departments. The department
 * entry is counted with getUserCountsByDepartment using the flag true, the same call used for
 * company counts.
 */
package com.evvalio.apps.entaddress.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;

import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * 查询自己的所属公司列表和自己所在部门信息
 * 
 */
public class QueryMyCompanysAndDepartment implements ASLP {

	@Meta(parameter = "name: 'sid', required: true, desc:'会话ID'")
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String sid = (String) params.get("sid");
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			JSONObject json = null;
			JSONArray companys = new JSONArray();
			JSONObject myDepartment = new JSONObject();
			UserContext ctx = UserContext.fromSessionId(sid);
			if (ctx == null) {
				ro.err("会话无效");
				return ro;
			}
			UserModel user = ctx.getUserModel();
			if (user == null) {
				ro.err("用户不存在");
				return ro;
			}
			List<CompanyModel> allCompany = orgApi.getCompanys();
			CompanyModel curCompany = orgApi.getCompanyByUser(user.getUID());
			List<String> companyIds = orgApi.getConcurrentlyCompanyId(user
					.getUID());
			int len = allCompany.size();
			for (int i = 0; i < len; i++) {
				CompanyModel companyModel = allCompany.get(i);
				// The three conditions are alternatives checked on one pass over the full list, so
				// a company matching several of them is still added only once.
				if (companyModel.getId().equals(curCompany.getId())
						|| orgApi.hasCompanySec(companyModel.getId(),
								user.getUID())
						|| companyIds.contains(companyModel.getId())) {
					json = new JSONObject();
					json.put("id", companyModel.getId());
					json.put("name", companyModel.getName());
					// Stays 0 for a company without first-layer departments, which skips the count
					// lookups.
					int counts = 0;
					List<DepartmentModel> departments = DepartmentCache
							.getDepartmentListOfLayer(1, companyModel.getId());
					if (departments.size() > 0) {
						counts = getContactCount(departments);
					}
					json.put("counts", counts);
					companys.add(json);
				}
			}

			DepartmentModel department = orgApi.getDepartmentByUser(user
					.getUID());
			myDepartment.put("id", department.getId());
			myDepartment.put("name", department.getName());
			myDepartment.put("counts", orgApi.getUserCountsByDepartment(
					department.getId(), true));

			ro.put("companys", companys);
			ro.put("myDepartment", myDepartment);
		} catch (Exception e) {
			e.printStackTrace();
			// On any failure, a new error response carrying the exception message is returned in
			// place of the ok response.
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

	/**
	 * 获取部门联系人数
	 * 
	 * @param departments
	 * @return
	 */
	private int getContactCount(List<DepartmentModel> departments) {
		int count = 0;
		try {
			ORGAPI orgApi = SDK.getORGAPI();
			// Adds up the per-department counts. For example, departments with 3 and 5 users give
			// 8. An exception stops the loop and is only printed, so the count gathered so far is
			// returned, for example 3 if the second lookup throws.
			for (DepartmentModel departmentModel : departments) {
				count = count
						+ orgApi.getUserCountsByDepartment(
								departmentModel.getId(), true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return count;
	}
}
