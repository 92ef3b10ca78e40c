/*
 * Connects this portal to the platform's login framework. Sign-in is checked by the inherited
 * validation, home pages are built by NavigationWeb for the signed-in user, and logout goes
 * through UserInfoController.
 */
package com.evvalio.apps.coe.pal.portal.web;

import com.evvalio.bpms.client.UserInfoController;
import com.evvalio.bpms.commons.login.LoginAbst;
import com.evvalio.bpms.commons.login.LoginInterface;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.userprofile.UserProfileAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class CoEPortalSkins extends LoginAbst implements LoginInterface {
    public CoEPortalSkins() {
    }

    @Override
    public ResponseObject validateIdentity(String account, String password, String imei, String ip, Map<String, Object> formdata) {
        // Delegates to the inherited overload, adding the fixed values "C", "pc" and false around
        // the caller's arguments.
        return this.validateIdentity("C", account, password, imei, ip, "pc", false, formdata);
    }

    @Override
    public String getHomePage(UserContext me) {
        // A new NavigationWeb is built on each call; the Vue variant differs only in the header
        // method and the requestType it passes on.
        NavigationWeb web = new NavigationWeb(me);
        return web.getNavHeader();
    }

    @Override
    public String getVueHomePage(UserContext uc, String requestType) {
        NavigationWeb web = new NavigationWeb(uc);
        return web.getVueNavHeader(requestType);
    }

    public static String getCoESkinsName(UserContext me) {
        // Reads the user's "portal.skins" item from the common profile of
        // com.evvalio.apps.coe.pal, and falls back to "default" when UtilString.isEmpty reports it
        // empty.
        String name = UserProfileAPIManager.getInstance().getProfileItem("com.evvalio.apps.coe.pal", me.getUID(), UserProfileAPIManager.PROFILE_KEY_COMMONS, "portal.skins");
        if (UtilString.isEmpty(name)) {
            name = "default";
        }

        return name;
    }

    @Override
    public String getLogoutPage(UserContext me) {
        UserInfoController controller = new UserInfoController();
        return controller.logout(me, me.getSessionId());
    }
}
