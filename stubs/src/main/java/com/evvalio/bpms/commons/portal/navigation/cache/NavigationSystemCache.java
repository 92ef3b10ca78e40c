// Stand-in for the platform: the portal navigation's systems, read from SYS_NAV_SYSTEM.
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;
import com.evvalio.bpms.util.DBSql;

import java.util.Comparator;
import java.util.List;

public class NavigationSystemCache {
    public static final Comparator<NavigationSystemModel> SORT_ORDERINDEX = Comparator.comparingInt(NavigationSystemModel::getOrderIndex);

    public static NavigationSystemModel getModel(String id) {
        List<NavigationSystemModel> l = DBSql.query("SELECT ID, LINKURL, ORDERINDEX FROM SYS_NAV_SYSTEM WHERE ID=?", (rs, n) -> {
            NavigationSystemModel m = new NavigationSystemModel(rs.getString(1), rs.getString(2));
            m.setOrderIndex(rs.getInt(3));
            return m;
        }, id);
        return l.isEmpty() ? null : l.get(0);
    }
}
