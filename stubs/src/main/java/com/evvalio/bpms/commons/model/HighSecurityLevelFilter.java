// Stand-in for the platform: the base of the address picker's filters under graded security; all pass.
package com.evvalio.bpms.commons.model;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.dict.address.model.AdvancedAddressModel;

public abstract class HighSecurityLevelFilter {

    public boolean addressUIFlexUserFilter(UserContext uc, UserModel user, AdvancedAddressModel aa) {
        return true;
    }

    public boolean addressUIFlexDepartmentFilter(UserContext uc, DepartmentModel dept, AdvancedAddressModel aa) {
        return true;
    }

    public boolean addressUIFlexCompanyFilter(UserContext uc, CompanyModel company, AdvancedAddressModel aa) {
        return true;
    }
}
