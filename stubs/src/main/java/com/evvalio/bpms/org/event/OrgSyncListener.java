// Stand-in for the platform: a listener of org changes (company, department, role, team, user; action 0 add,
// 1 update, 2 remove), registered by an OrgSyncPluginProfile. The host's org is not edited through the platform's
// org management, so the host does not call these listeners.
package com.evvalio.bpms.org.event;

import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.TeamModel;
import com.evvalio.bpms.org.model.UserModel;

public interface OrgSyncListener {
    void beforeCompanyChanged(CompanyModel model, int action);

    void beforeDepartmentChanged(DepartmentModel model, int action);

    void beforeRoleChanged(RoleModel model, int action);

    void beforeTeamChanged(TeamModel model, int action);

    void beforeUserChanged(UserModel model, int action);

    void afterCompanyChanged(CompanyModel oldModel, CompanyModel newModel, int action);

    void afterDepartmentChanged(DepartmentModel oldModel, DepartmentModel newModel, int action);

    void afterRoleChanged(RoleModel oldModel, RoleModel newModel, int action);

    void afterTeamChanged(TeamModel oldModel, TeamModel newModel, int action);

    void afterUserChanged(UserModel oldModel, UserModel newModel, int action);
}
