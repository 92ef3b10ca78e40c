/*
 * Copies the ORGDEPARTMENT table into a tree of repository nodes inside one fixed workspace, as a
 * scheduled job. execute inserts a new root node, loads every department row into the static list
 * and keeps the root id in parentModelId, then createTree calls creatNode once per row. creatNode
 * and getParentPalOrgId call each other so that a department's ancestors get nodes before it does.
 * A node is found again by querying EXT1 for the department ID. The static fields are shared by
 * every instance, so execute must run before createTree or creatNode.
 */
package com.evvalio.apps.coe.pal.datamigration.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;

import jodd.util.StringUtil;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SynchronousOrgJob implements IJob {
    /**
     * Filled by execute and read by createTree, so it is null until execute has run.
     */
    static List<RowMap> orgdepartmentList;
    /**
     * Counts rows visited, including skipped ones, not nodes inserted; execute resets it because
     * the static value outlives a run.
     */
    static int orgindex = 0;
    /**
     * Id of the root inserted by execute; departments whose PARENTDEPARTMENTID is "0" are placed
     * under it.
     */
    static String parentModelId = "";

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        new HashMap<String, Object>();
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        String parentId ="org";
        String parentVersionId = "";
        int level = 1;
        if (parentId.length() < 36) {
            parentVersionId = parentId;
        } else {
            PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);
            parentVersionId = parentModel.getVersionId();
            level = parentModel.getLevel() + 1;
        }

        String plRid1 = UUIDGener.getUUID();
        String id1 = UUIDGener.getUUID();

        // Every department is read. A parent that comes later in the list is built on demand by
        // getParentPalOrgId and then skipped when its own row is reached.
        orgdepartmentList=DBSql.getMaps("select DEPARTMENTNAME,ID,LAYER,PARENTDEPARTMENTID,ORDERINDEX from ORGDEPARTMENT", new Object[0]);
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id1, plRid1, "6f4e292c-1b90-4dd2-8c20-7da159cb20a5", "示例企业", "", 1, "org", "org", true, 1, id1, false, "org.normal", "0", 1, null, null, "admin", "admin", nowTime, "0", null, null, null, null, null, null, null,null,1);
        coeProcessLevel.insert(model);
        // Must be set before createTree, since creatNode reads it for top-level rows.
        parentModelId = model.getId();
        orgindex=0;
        createTree();
    }
    public void createTree(){
        for(RowMap oneData :orgdepartmentList){
            System.out.println("onedata======"+oneData.toString());

            orgindex++;
            creatNode(oneData);
        }
        System.out.println("同步完成,数据"+orgindex);
    }

    /**
     * Returns the new node's id, or "" when the department already has one. Example with rows A
     * (parent 0), B (parent C) and C (parent A), in that order: A goes under the root. B finds no
     * node for C, so getParentPalOrgId loads C and calls creatNode(C), which puts C under A. B is
     * then inserted under C. When row C comes up, its node exists and it returns "".
     */
    public String creatNode(RowMap org){
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        String modelId = "";
        String plRid1 = UUIDGener.getUUID();
        String id1 = UUIDGener.getUUID();
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        System.out.println("=================当前节点ID："+org.getString("ID"));
        // Only here is the department ID concatenated into the SQL text; the non-top-level branch
        // binds it as a parameter.
        if(org.getString("PARENTDEPARTMENTID").equals("0")){
            String sql1="SELECT ID FROM app_act_coe_pal_repository WHERE WSID='6f4e292c-1b90-4dd2-8c20-7da159cb20a5' and EXT1='"+org.getString("ID")+"'";
            String parentPalOrgId1=DBSql.getString(sql1);
            if(StringUtil.isEmpty(parentPalOrgId1)){
                System.out.println("org========"+org.toString());
                System.out.println("parentID"+org.getString("ORDERINDEX"));
                // ORDERINDEX must be an integer string, or Integer.valueOf throws
                // NumberFormatException and the rest of the walk stops.
                PALRepositoryModelImpl model1 = CoeProcessLevelUtil.createPALRepositoryModel(id1, plRid1, "6f4e292c-1b90-4dd2-8c20-7da159cb20a5", org.getString("DEPARTMENTNAME"), "", 1, parentModelId, "org", true, 1, id1, false, "org.normal", "0", Integer.valueOf(org.getString("ORDERINDEX")), null, null, "admin", "admin", nowTime, org.getString("ID"), null, null, null, null, null, null, null,null,1);
                coeProcessLevel.insert(model1);
                System.out.println("父节点创建"+model1.getId());
                return modelId=model1.getId();
            }
        }else{
            String sql2="SELECT ID FROM app_act_coe_pal_repository WHERE WSID='6f4e292c-1b90-4dd2-8c20-7da159cb20a5' and EXT1=?";
            // A department that already has a node is skipped. When the parent has no node yet,
            // this call creates it and returns its id.
            String parentPalOrgId=StringUtil.isEmpty(DBSql.getString(sql2, org.getString("ID")))?getParentPalOrgId(org):"";
            if(StringUtil.isNotEmpty(parentPalOrgId)){
                System.out.println("xxxxxxxxxxxxxxxxxx"+org.getString("ORDERINDEX"));
                // The second getParentPalOrgId call finds the parent node that the first call
                // found or created, so it inserts nothing more.
                PALRepositoryModelImpl model2 = CoeProcessLevelUtil.createPALRepositoryModel(id1, plRid1, "6f4e292c-1b90-4dd2-8c20-7da159cb20a5", org.getString("DEPARTMENTNAME"), "", 1, getParentPalOrgId(org), "org", true, 1, id1, false, "org.normal", "0", Integer.valueOf(org.getString("ORDERINDEX")), null, null, "admin", "admin", nowTime, org.getString("ID"), null, null, null, null, null, null, null,null,1);
                coeProcessLevel.insert(model2);
                System.out.println("bbbbbbbbbb"+model2.getId());
                return modelId=model2.getId();
            }
        }
        // Reached with "" for any department that already has a node, whether top-level or not.
        return modelId;
    }
    // Looks up the repository node of the parent department; creates the parent node when it does not exist yet
    public String getParentPalOrgId(RowMap org){
        String sql="SELECT ID FROM app_act_coe_pal_repository WHERE WSID='6f4e292c-1b90-4dd2-8c20-7da159cb20a5' and EXT1='"+org.getString("PARENTDEPARTMENTID")+"'";
        String parentPalOrgId=DBSql.getString(sql);
        // null, "0" and "" all mean the parent has no node. The parent's row is then read and
        // passed to creatNode, which climbs further until it reaches an ancestor with a node or a
        // top-level department.
        if(parentPalOrgId==null || parentPalOrgId.equals("0") || parentPalOrgId.equals("")){
            RowMap parentOrg=DBSql.getMap("select DEPARTMENTNAME,ID,LAYER,PARENTDEPARTMENTID,ORDERINDEX from ORGDEPARTMENT where id = ?", new Object[]{org.getString("PARENTDEPARTMENTID")});
            parentPalOrgId=creatNode(parentOrg);
        }
        return parentPalOrgId;
    }
    /**
     * Does the same lookup and on-demand creation as getParentPalOrgId, but returns the value read
     * before any creation and ignores creatNode's result.
     */
    public String getParentPallevel(RowMap org){
        String sql="SELECT ID FROM app_act_coe_pal_repository WHERE WSID='6f4e292c-1b90-4dd2-8c20-7da159cb20a5' and EXT1='"+org.getString("PARENTDEPARTMENTID")+"'";
        String parentPalOrgId=DBSql.getString(sql);
        if(parentPalOrgId==null || parentPalOrgId.equals("0") || parentPalOrgId.equals("")){
            RowMap parentOrg=DBSql.getMap("select DEPARTMENTNAME,ID,LAYER,PARENTDEPARTMENTID from ORGDEPARTMENT where id = ?", new Object[]{org.getString("PARENTDEPARTMENTID")});
            creatNode(parentOrg);
        }
        return parentPalOrgId;
    }

}
