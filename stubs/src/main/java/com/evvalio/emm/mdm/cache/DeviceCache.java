// Stand-in for the platform: the mobile devices bound to users, read from table EMM_DEVICE.
package com.evvalio.emm.mdm.cache;

import com.evvalio.bpms.util.DBSql;

import java.util.List;

public class DeviceCache {
    /** the ids of the user's devices */
    public static List<String> getDeviceListByUid(String uid) {
        return DBSql.query("SELECT ID FROM EMM_DEVICE WHERE USERID=?", (rs, n) -> rs.getString(1), uid);
    }
}
