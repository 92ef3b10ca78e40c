// Stand-in for the platform: writes the portal navigation's functions (SYS_NAV_FUNCTION).
package com.evvalio.bpms.commons.portal.navigation.dao;

import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.util.DBSql;

public class NavigationFunctionDao {
    public int update(NavigationFunctionModelImpl model) {
        return DBSql.update("UPDATE SYS_NAV_FUNCTION SET FUNCTIONNAME=?, LINKURL=? WHERE ID=?", model.getFunctionName(), model.getLinkUrl(), model.getId());
    }
}
