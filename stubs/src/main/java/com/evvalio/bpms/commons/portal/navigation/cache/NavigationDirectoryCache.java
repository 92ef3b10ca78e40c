// Stand-in for the platform: the portal navigation's directories, read from SYS_NAV_DIRECTORY.
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.portal.navigation.model.NavigationDirectoryModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class NavigationDirectoryCache {
    public static NavigationDirectoryModel getModel(String id) {
        List<NavigationDirectoryModel> l = DBSql.query("SELECT ID, LINKURL, SYSTEMID FROM SYS_NAV_DIRECTORY WHERE ID=?", (rs, n) -> {
            NavigationDirectoryModel m = new NavigationDirectoryModel(rs.getString(1), rs.getString(2));
            m.setSystemId(rs.getString(3));
            return m;
        }, id);
        return l.isEmpty() ? null : l.get(0);
    }
}
