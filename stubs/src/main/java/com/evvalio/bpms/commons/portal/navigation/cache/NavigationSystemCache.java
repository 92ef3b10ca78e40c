// Stand-in for the platform: the portal navigation's systems, read from SYS_NAV_SYSTEM.
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class NavigationSystemCache {
    public static NavigationSystemModel getModel(String id) {
        List<NavigationSystemModel> l = DBSql.query("SELECT ID, LINKURL FROM SYS_NAV_SYSTEM WHERE ID=?",
                (rs, n) -> new NavigationSystemModel(rs.getString(1), rs.getString(2)), id);
        return l.isEmpty() ? null : l.get(0);
    }
}
