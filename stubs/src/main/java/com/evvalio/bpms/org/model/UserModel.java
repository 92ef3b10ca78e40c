// Stand-in for the platform: a user (a row of ORGUSER).
package com.evvalio.bpms.org.model;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserModel extends OrgRow {
    public UserModel(ResultSet rs) throws SQLException {
        super(rs);
    }

    /** the unique id of the row */
    public String getId() {
        return str("ID");
    }

    public String getUniqueId() {
        return str("ID");
    }

    /** the account */
    public String getUID() {
        return str("USERID");
    }

    public String getUserName() {
        return str("USERNAME");
    }

    public String getUserNameAlias() {
        return str("USERNAMEALIAS");
    }

    public String getUserNo() {
        return str("USERNO");
    }

    public String getDepartmentId() {
        return str("DEPARTMENTID");
    }

    public String getRoleId() {
        return str("ROLEID");
    }

    public String getEmail() {
        return str("EMAIL");
    }

    public String getMobile() {
        return str("MOBILE");
    }

    public String getOfficeTel() {
        return str("OFFICETEL");
    }

    public String getOfficeFax() {
        return str("OFFICEFAX");
    }

    public String getPositionNo() {
        return str("POSITION_NO");
    }

    public String getPositionName() {
        return str("POSITION_NAME");
    }

    /** the spelling of the name's first letters, for search */
    public String getPreSpell() {
        return str("PRESPELL");
    }

    public long getPhotoLastModified() {
        return num("PHOTOLASTMODIFIED");
    }

    public int getOrderIndex() {
        return num("ORDERINDEX");
    }

    public boolean isManager() {
        return flag("ISMANAGER");
    }

    public boolean isClosed() {
        return flag("CLOSED");
    }

    /** the platform's cache hands out one instance per user: the same user is equal whichever query read him */
    @Override
    public boolean equals(Object o) {
        return o instanceof UserModel && ((UserModel) o).getId().equals(getId());
    }

    @Override
    public int hashCode() {
        return getId().hashCode();
    }

    public String getUserNameI18N() {
        return getUserName();
    }

    /** the user's fourth extension field */
    public String getExt4() {
        return str("EXT4");
    }

    /** the user's security level (column SECURITYLEVEL where the org has one, else 0) */
    public int getSecurityLevel() {
        return num("SECURITYLEVEL");
    }

    public String getExt1() {
        return str("EXT1");
    }

    public String getExt2() {
        return str("EXT2");
    }

    public String getExt3() {
        return str("EXT3");
    }

    /** the stored password digest: the host keeps no passwords (sign-in is a stand-in), so empty */
    public String getPassword() {
        String p = str("PASSWORD");
        return p == null ? "" : p;
    }
}
