// Stand-in for the platform: the design side of the portal navigation.
package com.evvalio.bpms.commons.portal.navigation.web;

import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;

public class DesignNavigationWeb extends ActionWeb {
    public DesignNavigationWeb(UserContext me) {
        super(me);
    }

    /** deletes a function of the navigation tree by its id (as the tree names it, "f_" + id, or bare); returns the rows deleted */
    public int deleteNavigationObject(String navId) {
        if (navId == null) {
            return 0;
        }
        return DBSql.update("DELETE FROM SYS_NAV_FUNCTION WHERE ID=?", navId.startsWith("f_") ? navId.substring(2) : navId);
    }
}
