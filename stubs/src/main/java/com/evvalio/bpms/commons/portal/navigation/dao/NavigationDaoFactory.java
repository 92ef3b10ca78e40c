// Stand-in for the platform: the DAOs of the portal navigation.
package com.evvalio.bpms.commons.portal.navigation.dao;

public class NavigationDaoFactory {
    public static NavigationFunctionDao createNavigationFunction() {
        return new NavigationFunctionDao();
    }
}
