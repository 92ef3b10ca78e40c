/*
 * Security-level filter for the address picker. With high security on, a user is listed only when
 * the current user's security level is at most theirs. Departments and companies are always
 * listed, and with high security off every candidate passes.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.bpms.commons.model.HighSecurityLevelFilter;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;

public class FilterSecurityLevel extends HighSecurityLevelFilter {

	
	/**
	 * 控制用户选择框的数据过滤，开启高安全时，仅当当前用户的安全级别不大于被检查用户的安全级别才能添加到列表中
	 */
	@Override
	public boolean addressUIFlexUserFilter(UserContext uc, UserModel userModel,
			AdvancedAddressModel aa) {
		if (HighSecurity.isON()) {
			int currSecurityLevel = uc.getUserModel().getSecurityLevel();
			// Example: a current level of 2 with a candidate at 3 passes, equal levels pass, and a
			// current level of 3 with a candidate at 2 is excluded.
			if (currSecurityLevel <= userModel.getSecurityLevel()) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	public boolean addressUIFlexDepartmentFilter(UserContext uc,
			DepartmentModel departmentModel, AdvancedAddressModel aa) {
		return true;
	}

	@Override
	public boolean addressUIFlexCompanyFilter(UserContext uc,
			CompanyModel companyModel, AdvancedAddressModel aa) {
		return true;
	}

	
}
