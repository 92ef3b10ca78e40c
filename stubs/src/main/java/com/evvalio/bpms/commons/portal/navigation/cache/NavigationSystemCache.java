// Stand-in for the platform: the portal navigation's systems; none are kept here.
package com.evvalio.bpms.commons.portal.navigation.cache;

import com.evvalio.bpms.commons.portal.navigation.model.NavigationSystemModel;

import java.util.Comparator;

public class NavigationSystemCache {
    public static final Comparator<NavigationSystemModel> SORT_ORDERINDEX = Comparator.comparingInt(NavigationSystemModel::getOrderIndex);

    public static NavigationSystemModel getModel(String id) {
        return null;
    }
}
