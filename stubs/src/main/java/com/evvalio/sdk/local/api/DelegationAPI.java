// Stand-in for the platform: delegations of a user's tasks to other users (rows of WFC_DELEGATION and
// WFC_DELEGATION_SCOPE). A task made for the applicant while one is in force carries the delegate in
// DELEGATEUSER (see TaskAPI).
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.commons.security.delegation.model.DelegationModel;
import com.evvalio.bpms.commons.security.delegation.model.DelegationScopeModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

public class DelegationAPI {

    private static DelegationModel of(ResultSet rs, int n) throws SQLException {
        DelegationModel m = new DelegationModel();
        m.setId(rs.getString("ID"));
        m.setApplicantUser(rs.getString("APPLICANTUSER"));
        m.setApplicantCompanyId(rs.getString("APPLICANTCOMPANYID"));
        m.setApplicantDeptId(rs.getString("APPLICANTDEPTID"));
        m.setApplicantRoleId(rs.getString("APPLICANTROLEID"));
        m.setDelegateUser(rs.getString("DELEGATEUSER"));
        m.setDelegateCompanyId(rs.getString("DELEGATECOMPANYID"));
        m.setDelegateDeptId(rs.getString("DELEGATEDEPTID"));
        m.setDelegateRoleId(rs.getString("DELEGATEROLEID"));
        m.setDelegateReason(rs.getString("DELEGATEREASON"));
        m.setScopeType(rs.getString("SCOPETYPE"));
        m.setBeginTime(rs.getTimestamp("BEGINTIME"));
        m.setEndTime(rs.getTimestamp("ENDTIME"));
        m.setCreateTime(rs.getTimestamp("CREATETIME"));
        m.setClientIP(rs.getString("CLIENTIP"));
        m.setScope(DBSql.query("SELECT * FROM WFC_DELEGATION_SCOPE WHERE DELEGATIONID=?", (r, i) -> {
            DelegationScopeModel s = new DelegationScopeModel();
            s.setId(r.getString("ID"));
            s.setDelegationId(r.getString("DELEGATIONID"));
            s.setResourceType(r.getString("RESOURCETYPE"));
            s.setResourceId(r.getString("RESOURCEID"));
            return s;
        }, m.getId()));
        return m;
    }

    public DelegationModel getModel(String id) {
        List<DelegationModel> l = DBSql.query("SELECT * FROM WFC_DELEGATION WHERE ID=?", DelegationAPI::of, id);
        return l.isEmpty() ? null : l.get(0);
    }

    public List<DelegationModel> getListByApplicantUser(String uid) {
        return DBSql.query("SELECT * FROM WFC_DELEGATION WHERE APPLICANTUSER=? ORDER BY CREATETIME DESC", DelegationAPI::of, uid);
    }

    public String create(DelegationModel m) {
        if (m.getId() == null || m.getId().isEmpty()) {
            m.setId(UUIDGener.getUUID());
        }
        DBSql.update("INSERT INTO WFC_DELEGATION (ID, APPLICANTUSER, APPLICANTCOMPANYID, APPLICANTDEPTID, APPLICANTROLEID, DELEGATEUSER, "
                + "DELEGATECOMPANYID, DELEGATEDEPTID, DELEGATEROLEID, DELEGATEREASON, SCOPETYPE, BEGINTIME, ENDTIME, CREATETIME, CLIENTIP) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", m.getId(), m.getApplicantUser(), m.getApplicantCompanyId(), m.getApplicantDeptId(),
                m.getApplicantRoleId(), m.getDelegateUser(), m.getDelegateCompanyId(), m.getDelegateDeptId(), m.getDelegateRoleId(),
                m.getDelegateReason(), m.getScopeType(), m.getBeginTime(), m.getEndTime(),
                m.getCreateTime() == null ? new Timestamp(System.currentTimeMillis()) : m.getCreateTime(), m.getClientIP());
        if (m.getScope() != null) {
            for (DelegationScopeModel s : m.getScope()) {
                s.setId(UUIDGener.getUUID());
                DBSql.update("INSERT INTO WFC_DELEGATION_SCOPE (ID, DELEGATIONID, RESOURCETYPE, RESOURCEID) VALUES (?,?,?,?)", s.getId(),
                        m.getId(), s.getResourceType(), s.getResourceId());
            }
        }
        return m.getId();
    }

    public boolean remove(String id) {
        DBSql.update("DELETE FROM WFC_DELEGATION_SCOPE WHERE DELEGATIONID=?", id);
        return DBSql.update("DELETE FROM WFC_DELEGATION WHERE ID=?", id) > 0;
    }

    public boolean changeEndtime(String id, Date endTime) {
        return DBSql.update("UPDATE WFC_DELEGATION SET ENDTIME=? WHERE ID=?", new Timestamp(endTime.getTime()), id) > 0;
    }

    public boolean changeDelegateUser(String id, String delegateUser, String applicantCompanyId, String applicantDeptId,
            String applicantRoleId, String delegateCompanyId, String delegateDeptId, String delegateRoleId) {
        return DBSql.update("UPDATE WFC_DELEGATION SET DELEGATEUSER=?, APPLICANTCOMPANYID=?, APPLICANTDEPTID=?, APPLICANTROLEID=?, "
                + "DELEGATECOMPANYID=?, DELEGATEDEPTID=?, DELEGATEROLEID=? WHERE ID=?", delegateUser, applicantCompanyId, applicantDeptId,
                applicantRoleId, delegateCompanyId, delegateDeptId, delegateRoleId, id) > 0;
    }
}
