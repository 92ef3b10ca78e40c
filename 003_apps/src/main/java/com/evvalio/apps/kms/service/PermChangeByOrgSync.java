/*
 * Clears cached per-user permission data when the organisation structure changes, acting as a
 * listener on org sync events. For a changed department, role or team it looks up the members of
 * the old model and handles each of them; for a changed user it handles that user alone. Handling
 * a user means removing their DimensionTreeCache entry and dropping the key for their UID from
 * every map in CardPermCache and DimensionPermCache. The before-change hooks and
 * afterCompanyChanged do nothing. The department, role, team and user handlers return without work
 * when oldModel is null.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.CardPermCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.bpms.org.cache.TeamMemberCache;
import com.evvalio.bpms.org.event.OrgSyncListener;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamMemberModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class PermChangeByOrgSync implements OrgSyncListener {
    @Override
    public void beforeCompanyChanged(CompanyModel cModel, int action) {

    }

    @Override
    public void beforeDepartmentChanged(DepartmentModel dModel, int action) {

    }

    @Override
    public void beforeRoleChanged(RoleModel rModel, int action) {

    }

    @Override
    public void beforeTeamChanged(TeamModel tModel, int action) {

    }

    @Override
    public void beforeUserChanged(UserModel uModel, int action) {

    }

    @Override
    public void afterCompanyChanged(CompanyModel oldModel, CompanyModel newModel, int action) {

    }

    @Override
    public void afterDepartmentChanged(DepartmentModel oldModel, DepartmentModel newModel, int action) {
        // Members are read through the SDK by the old department's id; with a null oldModel
        // nothing is cleared.
        if (oldModel != null) {
            List<UserModel> userModels = SDK.getORGAPI().getUsersByDepartment(oldModel.getId());

            // Each user triggers a full scan of both permission caches, so a department of n users
            // means n passes over each cache.
            for (UserModel userModel : userModels) {
                String uid = userModel.getUID();

                // The user's dimension tree entry is dropped outright, keyed by UID.
                DimensionTreeCache.getCache().remove(uid);

                // Each CardPermCache value is a map keyed by UID. The user's key is removed from
                // every one of them, and other users' entries stay in place.
                Iterator<HashMap<String, Boolean>> cardPermIterator = CardPermCache.getCache().iterator();
                while (cardPermIterator.hasNext()) {
                    HashMap<String, Boolean> map = cardPermIterator.next();
                    if (map.containsKey(uid)) {
                        map.remove(uid);
                    }
                }

                // The same removal runs over DimensionPermCache, so no cached Boolean for this
                // user remains in either permission cache.
                Iterator<HashMap<String, Boolean>> dimensionPermIterator = DimensionPermCache.getCache().iterator();
                while (dimensionPermIterator.hasNext()) {
                    HashMap<String, Boolean> map = dimensionPermIterator.next();
                    if (map.containsKey(uid)) {
                        map.remove(uid);
                    }
                }
            }
        }
    }

    @Override
    public void afterRoleChanged(RoleModel oldModel, RoleModel newModel, int action) {
        if (oldModel == null) {
            return;
        }

        // The affected users are those holding the old role, fetched through the SDK. Each goes
        // through the same three-cache clearing as in afterDepartmentChanged.
        List<UserModel> userModels = SDK.getORGAPI().getUsersByRole(oldModel.getId());

        for (UserModel userModel : userModels) {
            String uid = userModel.getUID();

            DimensionTreeCache.getCache().remove(uid);

            Iterator<HashMap<String, Boolean>> cardPermIterator = CardPermCache.getCache().iterator();
            while (cardPermIterator.hasNext()) {
                HashMap<String, Boolean> map = cardPermIterator.next();
                if (map.containsKey(uid)) {
                    map.remove(uid);
                }
            }

            Iterator<HashMap<String, Boolean>> dimensionPermIterator = DimensionPermCache.getCache().iterator();
            while (dimensionPermIterator.hasNext()) {
                HashMap<String, Boolean> map = dimensionPermIterator.next();
                if (map.containsKey(uid)) {
                    map.remove(uid);
                }
            }
        }
    }

    @Override
    public void afterTeamChanged(TeamModel oldModel, TeamModel newModel, int action) {
        if (oldModel == null) {
            return;
        }

        // Team members come from TeamMemberCache rather than the SDK. Their getUserId value is the
        // key removed from the caches.
        Iterator<TeamMemberModel> userModels = TeamMemberCache.getListOfMember(oldModel.getId());

        while (userModels.hasNext()) {
            TeamMemberModel userModel = userModels.next();
            String uid = userModel.getUserId();

            DimensionTreeCache.getCache().remove(uid);

            Iterator<HashMap<String, Boolean>> cardPermIterator = CardPermCache.getCache().iterator();
            while (cardPermIterator.hasNext()) {
                HashMap<String, Boolean> map = cardPermIterator.next();
                if (map.containsKey(uid)) {
                    map.remove(uid);
                }
            }

            Iterator<HashMap<String, Boolean>> dimensionPermIterator = DimensionPermCache.getCache().iterator();
            while (dimensionPermIterator.hasNext()) {
                HashMap<String, Boolean> map = dimensionPermIterator.next();
                if (map.containsKey(uid)) {
                    map.remove(uid);
                }
            }
        }
    }

    @Override
    public void afterUserChanged(UserModel oldModel, UserModel newModel, int action) {
        if (oldModel == null) {
            return;
        }

        // Only the changed user is cleared, using the UID from the old model.
        String uid = oldModel.getUID();

        DimensionTreeCache.getCache().remove(uid);

        Iterator<HashMap<String, Boolean>> cardPermIterator = CardPermCache.getCache().iterator();
        while (cardPermIterator.hasNext()) {
            HashMap<String, Boolean> map = cardPermIterator.next();
            if (map.containsKey(uid)) {
                map.remove(uid);
            }
        }

        Iterator<HashMap<String, Boolean>> dimensionPermIterator = DimensionPermCache.getCache().iterator();
        while (dimensionPermIterator.hasNext()) {
            HashMap<String, Boolean> map = dimensionPermIterator.next();
            if (map.containsKey(uid)) {
                map.remove(uid);
            }
        }
    }
}
