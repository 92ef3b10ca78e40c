// Stand-in for the platform: finds the portal navigation's functions (rows of SYS_NAV_FUNCTION) by id or link URL.
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.portal.navigation.model.NavigationFunctionModel;
import com.evvalio.bpms.commons.portal.navigation.model.impl.NavigationFunctionModelImpl;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NavigationFunctionCache {
    private static final NavigationFunctionCache CACHE = new NavigationFunctionCache();

    public static NavigationFunctionCache getCache() {
        return CACHE;
    }

    private static List<NavigationFunctionModelImpl> list(String where, Object... params) {
        return DBSql.query("SELECT ID, FUNCTIONNAME, LINKURL, DIRECTORYID FROM SYS_NAV_FUNCTION" + where, (rs, n) -> {
            NavigationFunctionModelImpl m = new NavigationFunctionModelImpl(rs.getString(1), rs.getString(2), rs.getString(3));
            m.setDirectoryId(rs.getString(4));
            return m;
        }, params);
    }

    /** the function with that link URL, or null */
    public static NavigationFunctionModelImpl getModelByURL(String linkUrl) {
        List<NavigationFunctionModelImpl> l = list(" WHERE LINKURL=?", linkUrl);
        return l.isEmpty() ? null : l.get(0);
    }

    /** the id of the function with that link URL, or null */
    public static String getNavigationId(String linkUrl) {
        NavigationFunctionModelImpl m = getModelByURL(linkUrl);
        return m == null ? null : m.getId();
    }

    /** the function of that id, or null */
    public static NavigationFunctionModelImpl getModel(String id) {
        List<NavigationFunctionModelImpl> l = list(" WHERE ID=?", id);
        return l.isEmpty() ? null : l.get(0);
    }

    /** all the functions of SYS_NAV_FUNCTION */
    public Iterator<NavigationFunctionModel> iterator() {
        return new ArrayList<NavigationFunctionModel>(list("")).iterator();
    }
}
