// Stand-in for the platform: the users' settings (SYS_USER_PROFILE).
package com.evvalio.bpms.commons.userprofile.dao;

import com.evvalio.bpms.commons.userprofile.model.UserProfileModel;
import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class UserProfile {

    public List<UserProfileModel> getList() {
        return DBSql.query("SELECT USERID, PROFILEKEY, PROFILEVALUE FROM SYS_USER_PROFILE",
                (rs, n) -> new UserProfileModel(rs.getString(1), rs.getString(2), rs.getString(3)));
    }
}
