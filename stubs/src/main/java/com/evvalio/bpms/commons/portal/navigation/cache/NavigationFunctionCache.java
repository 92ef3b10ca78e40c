// Stand-in for the platform: finds the portal navigation's functions (rows of SYS_NAV_FUNCTION) by link URL.
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class NavigationFunctionCache {
    /** the function with that link URL, or null */
    public static NavigationFunctionModelImpl getModelByURL(String linkUrl) {
        List<NavigationFunctionModelImpl> l = DBSql.query("SELECT ID, FUNCTIONNAME, LINKURL FROM SYS_NAV_FUNCTION WHERE LINKURL=?",
                (rs, n) -> new NavigationFunctionModelImpl(rs.getString(1), rs.getString(2), rs.getString(3)), linkUrl);
        return l.isEmpty() ? null : l.get(0);
    }

    /** the id of the function with that link URL, or null */
    public static String getNavigationId(String linkUrl) {
        NavigationFunctionModelImpl m = getModelByURL(linkUrl);
        return m == null ? null : m.getId();
    }

    private static final NavigationFunctionCache CACHE = new NavigationFunctionCache();

    public static NavigationFunctionCache getCache() {
        return CACHE;
    }

    /** all the functions of SYS_NAV_FUNCTION */
    public java.util.Iterator<com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel> iterator() {
        return new java.util.ArrayList<com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel>(DBSql.query(
                "SELECT ID, FUNCTIONNAME, LINKURL FROM SYS_NAV_FUNCTION",
                (rs, n) -> new NavigationFunctionModelImpl(rs.getString(1), rs.getString(2), rs.getString(3)))).iterator();
    }

    public static NavigationFunctionModelImpl getModel(String id) {
        List<NavigationFunctionModelImpl> l = DBSql.query("SELECT ID, FUNCTIONNAME, LINKURL FROM SYS_NAV_FUNCTION WHERE ID=?",
                (rs, n) -> new NavigationFunctionModelImpl(rs.getString(1), rs.getString(2), rs.getString(3)), id);
        return l.isEmpty() ? null : l.get(0);
    }
}
