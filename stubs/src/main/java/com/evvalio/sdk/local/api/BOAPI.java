// Stand-in for the platform: reads and writes the records of BO tables with real SQL. When the record
// belongs to a process instance whose form binds listeners (see FormEngine), its before/after save and
// remove listeners run around the write, as the form engine runs them.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class BOAPI {

    public BOQueryAPI<BO> query(String boName) {
        return new BOQueryAPI<>(boName);
    }

    /** the flag (ignore the data permissions) has no effect: the stand-in has none */
    public BOQueryAPI<BO> query(String boName, boolean isAll) {
        return new BOQueryAPI<>(boName);
    }

    public BO get(String boName, String id) {
        return id == null ? null : query(boName).detailById(id);
    }

    /** a new record bound to the process instance bindId; returns its id */
    public String create(String boName, BO bo, String bindId, String uid) {
        return insert(boName, bo, bindId, bindId == null ? null : SDK.getProcessAPI().getInstanceById(bindId), uid);
    }

    public String create(String boName, BO bo, ProcessInstance processInstance, UserContext uc) {
        return insert(boName, bo, processInstance.getId(), processInstance, uc == null ? null : uc.getUID());
    }

    public int create(String boName, List<BO> list, ProcessInstance processInstance, UserContext uc) {
        for (BO bo : list) {
            create(boName, bo, processInstance, uc);
        }
        return list.size();
    }

    /** writes the fields that the BO holds to the record of its id; returns the number of records written */
    public int update(String boName, BO bo) {
        BO old = get(boName, bo.getId());
        if (old == null) {
            return 0;
        }
        ProcessInstance pi = instanceOf(old);
        List<String> set = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        try (Connection conn = DBSql.open()) {
            FormEngine.fire("beforeSave", boName, bo, pi, null, conn);
            for (BOItemModel item : model(boName).getBoItems()) {
                if (bo.containsKey(item.getName())) {
                    set.add(item.getName() + "=?");
                    args.add(bo.get(item.getName()));
                }
            }
            set.add("UPDATEDATE=?");
            args.add(new Timestamp(System.currentTimeMillis()));
            args.add(bo.getId());
            int n = DBSql.update(conn, "UPDATE " + boName + " SET " + String.join(",", set) + " WHERE ID=?", args.toArray());
            FormEngine.fire("afterSave", boName, bo, pi, null, conn);
            return n;
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    /** deletes the record; returns the number of records deleted */
    public int remove(String boName, String id) {
        BO old = get(boName, id);
        if (old == null) {
            return 0;
        }
        ProcessInstance pi = instanceOf(old);
        try (Connection conn = DBSql.open()) {
            FormEngine.fire("beforeRemove", boName, old, pi, null, conn);
            int n = DBSql.update(conn, "DELETE FROM " + boName + " WHERE ID=?", id);
            FormEngine.fire("afterRemove", boName, old, pi, null, conn);
            return n;
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    private String insert(String boName, BO bo, String bindId, ProcessInstance pi, String uid) {
        BOModel model = model(boName);
        String user = uid != null ? uid : pi == null ? null : pi.getCreateUser();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        if (bo.getId() == null) {
            bo.setId(UUIDGener.getUUID());
        }
        bo.setBindId(bindId);
        bo.setProcessDefId(pi == null ? bo.getProcessDefId() : pi.getProcessDefId());
        bo.set("CREATEUSER", user).set("CREATEDATE", now).set("UPDATEUSER", user).set("UPDATEDATE", now);
        try (Connection conn = DBSql.open()) {
            FormEngine.fire("beforeSave", boName, bo, pi, user, conn);
            List<String> columns = new ArrayList<>(BOCache.SYSTEM_COLUMNS);
            columns.removeIf(c -> !bo.containsKey(c));
            for (BOItemModel item : model.getBoItems()) {
                if (bo.containsKey(item.getName())) {
                    columns.add(item.getName());
                }
            }
            List<Object> args = new ArrayList<>();
            for (String c : columns) {
                args.add(bo.get(c));
            }
            DBSql.update(conn, "INSERT INTO " + boName + " (" + String.join(",", columns) + ") VALUES ("
                    + "?,".repeat(columns.size() - 1) + "?)", args.toArray());
            FormEngine.fire("afterSave", boName, bo, pi, user, conn);
            return bo.getId();
        } catch (SQLException e) {
            throw new AWSDataAccessException(e.getMessage(), e);
        }
    }

    private static BOModel model(String boName) {
        BOModel model = BOCache.getInstance().getModelByEntityName(boName);
        if (model == null) {
            throw new AWSObjectNotFindException("BO不存在:" + boName);
        }
        return model;
    }

    private static ProcessInstance instanceOf(BO bo) {
        return bo.getBindId() == null ? null : SDK.getProcessAPI().getInstanceById(bo.getBindId());
    }

    /** new records bound to the process instance bindId; returns how many */
    public int create(String boName, List<BO> list, String bindId, String uid) {
        for (BO bo : list) {
            create(boName, bo, bindId, uid);
        }
        return list.size();
    }

    /** a new record bound to no process instance (a data record); returns its id */
    public String createDataBO(String boName, BO bo, UserContext uc) {
        return insert(boName, bo, null, null, uc == null ? null : uc.getUID());
    }

    /** deletes the records bound to the process instance; returns the number deleted */
    public int removeByBindId(String boName, String bindId) {
        int n = 0;
        for (BO bo : DBSql.query("SELECT ID FROM " + boName + " WHERE BINDID=?", (rs, i) -> new BO().setId(rs.getString(1)), bindId)) {
            n += remove(boName, bo.getId());
        }
        return n;
    }

    /** the files of a file field of a record: the files of its folder in the form files repository (!form-ui-file-) */
    public List<com.evvalio.bpms.commons.formfile.model.delegate.FormFile> getFiles(String boId, String boItemName) {
        List<com.evvalio.bpms.commons.formfile.model.delegate.FormFile> files = new ArrayList<>();
        java.io.File[] list = new java.io.File(getFileDCContext(new com.evvalio.bpms.commons.formfile.model.delegate.FormFile(boId, boItemName, null)).getPath()).listFiles();
        if (list != null) {
            java.util.Arrays.sort(list);
            for (java.io.File f : list) {
                if (f.isFile()) {
                    files.add(new com.evvalio.bpms.commons.formfile.model.delegate.FormFile(boId, boItemName, f.getName()));
                }
            }
        }
        return files;
    }

    public com.evvalio.bpms.server.fs.DCContext getFileDCContext(com.evvalio.bpms.commons.formfile.model.delegate.FormFile file) {
        return getFileDCContext(file, "!form-ui-file-");
    }

    /** the file in the repository of the platform's forms (app _bpm.platform), folder <boId>/<field> */
    public com.evvalio.bpms.server.fs.DCContext getFileDCContext(com.evvalio.bpms.commons.formfile.model.delegate.FormFile file, String repositoryName) {
        return new com.evvalio.bpms.server.fs.DCContext(null, new com.evvalio.apps.resource.plugin.profile.DCPluginProfile(repositoryName, null, "", false),
                "_bpm.platform", file.getBoId(), file.getBoItemName(), file.getFileName());
    }

    /** the record of the process instance */
    public BO getByProcess(String boName, String bindId) {
        return query(boName).detailByBindId(bindId);
    }

    /** creates the record in the caller's transaction */
    public String create(String boName, BO bo, ProcessInstance processInstance, UserContext uc, java.sql.Connection conn) {
        return create(boName, bo, processInstance, uc);
    }

    public int create(String boName, List<BO> list, ProcessInstance processInstance, UserContext uc, java.sql.Connection conn) {
        return create(boName, list, processInstance, uc);
    }

    /** new data records; returns the number created */
    public int createDataBO(String boName, List<BO> list, UserContext uc) {
        for (BO bo : list) {
            createDataBO(boName, bo, uc);
        }
        return list.size();
    }

    /** a field of the process instance's record, or null */
    public Object getByProcess(String boName, String bindId, String fieldName) {
        BO bo = getByProcess(boName, bindId);
        return bo == null ? null : bo.get(fieldName);
    }
}
