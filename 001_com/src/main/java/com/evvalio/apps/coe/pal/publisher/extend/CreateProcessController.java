/*
 * Provides three request handlers that work only from their arguments and the database, and they
 * share no state. One starts a process instance and returns a URL that opens the form of its first
 * active task. One reads rows of a framework tool table, moves each named repository entry under a
 * new parent and rewrites its three architecture-level properties from the new ancestor chain. One
 * turns name lists from a publish-scope import table into department IDs, post numbers and level
 * names, then replaces the permission-scope rows for every repository row with that name.
 */
package com.evvalio.apps.coe.pal.publisher.extend;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Controller
public class CreateProcessController {

    @Mapping("com.jalmevik.user.apps.xitongfankui.createProcess")
    public JSONObject CheckUser(String sid, String processDefId) {
        JSONObject result = new JSONObject();
        UserContext uc = UserContext.fromSessionId(sid);
        // The title timestamp has second resolution, so two calls by one user in the same second
        // get identical titles.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance(processDefId, uc.getUID(), "流程管理平台问题反馈-" + uc.getUserName() + "-" + df.format(new Date()));
        TaskInstance taskInst = (TaskInstance) SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // The URL carries the caller's session id and the new process and task IDs, so the form
        // opens in the caller's session.
        String url = portalUrl + "/r/w?sid=" + uc.getSessionId() + "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInst.getId() + "&taskInstId=" + taskInst.getId() + "&openState=1&reloadedFile=1";
        result.put("url", url);
        return result;
    }

    //开始移动存在的文件数据
    @Mapping("com.jalmevik.user.apps.app.controller.movePalFile")
    public ResponseObject move(String sid, String plname) {
        // Each processed row overwrites "result", so the response reflects only the last row
        // handled; with no rows it carries no "result" key.
        ResponseObject ro = ResponseObject.newOkResponse();
        System.err.println("开始移动文件=======>"+plname);
        // With no name given, every row whose RESULT is NULL or does not contain 成功 is processed.
        String sql = "SELECT * FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE (RESULT IS NULL OR RESULT NOT LIKE '%成功%') ";
        Object[] params = new Object[0];
        if(UtilString.isNotEmpty(plname)){
            // With a name given, the RESULT filter is dropped, so a row already marked successful
            // is processed again.
            sql = "SELECT * FROM BO_EU_PAL_FRAMEWORK_TOOL WHERE PALNAME = ?";
            params = new Object[]{plname};
        }
        List<RowMap> maps = DBSql.getMaps(sql, params);
        System.err.println("maps===>"+maps);
        if(maps.size()>0){
            for (RowMap rowMap : maps) {
                //要移动的流程
                String plName = rowMap.getString("PALNAME");
                //要移动的原架构
                String error = rowMap.getString("ERRORFRAMEWORK");
                //要移动到的目标架构
                String right = rowMap.getString("CORRECTFRAMEWORK");
                String sqlerror = "SELECT ID FROM App_Act_Coe_Pal_Repository WHERE PLNAME = ?";
                DBSql.getString(sqlerror, new Object[]{error});
                String sqlright = "SELECT ID FROM App_Act_Coe_Pal_Repository WHERE PLNAME = ?";
                // Empty when no repository entry has the CORRECTFRAMEWORK name, which sends the
                // row to the failure branch below.
                String maprightId = DBSql.getString(sqlright, new Object[]{right});
                String sqlS = "SELECT ID,PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE PLNAME = ?";
                RowMap map = DBSql.getMap(sqlS, new Object[]{plName});
                // A process name with no repository entry is skipped without touching its tool
                // row, so an unfiltered run selects it again.
                if (map == null) {
                    continue;
                }
                String uuid = map.getString("ID");
                String prId = map.getString("PLPARENTID");
                String sqlT = "SELECT PLNAME FROM App_Act_Coe_Pal_Repository WHERE ID = ?";
                String prName = DBSql.getString(sqlT, new Object[]{prId});
                DBSql.getString(sqlT, new Object[]{prId});
                right.substring(right.lastIndexOf(".")+2);
                System.err.println("当前文件架构名=======>"+prName);
                // A file is moved only when the target framework exists and the name of its current
                // parent matches ERRORFRAMEWORK after trimming. A failed match marks the tool row as
                // failed and leaves the repository untouched.
                if(UtilString.isNotEmpty(maprightId) && error.trim().equals(prName.trim())){//如果当前文件的上级等于原架构则执行移动操作
                    //1、修改父级流程数据
                    String update = "UPDATE App_Act_Coe_Pal_Repository SET PLPARENTID = ? WHERE ID = ?";
                    // The parent is set to the ID found by CORRECTFRAMEWORK name.
                    DBSql.update(update, new Object[]{maprightId, uuid});
                    //2、修改属性扩展表
                    PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
                    // Takes the text two characters past the last '.' and trims it, e.g. "3.1
                    // Billing" gives " Billing", then "Billing". A name with no '.' loses only its
                    // first character.
                    String name1 = right.substring(right.lastIndexOf(".")+2).trim();
                    // L3 first gets the target framework's own name; the branches below may
                    // replace it depending on how deep the target sits.
                    propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L3",name1);
                    //根据移动后的流程获取父级流程信息
                    String sql2 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID = ?";
                    // Looks up the target's parent, which becomes the L2 source.
                    String prd2 = DBSql.getString(sql2, new Object[]{maprightId});
                    String sqlp2 = "SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID = ?";
                    RowMap map2 = DBSql.getMap(sqlp2, new Object[]{prd2});
                    if(map2!=null){
                        String uuid2 = map2.getString("ID");
                        String plName2 = map2.getString("PLNAME");
                        String name2 = plName2.substring(plName2.lastIndexOf(".")+2).trim();
                        // L2 is the target's parent name, cut the same way as name1.
                        propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L2",name2);
                        //获取父级对象
                        String sql1 = "SELECT PLPARENTID FROM App_Act_Coe_Pal_Repository WHERE ID = ?";
                        String prd1 = DBSql.getString(sql1, new Object[]{uuid2});
                        String sqlp1 = "SELECT PLNAME,ID FROM App_Act_Coe_Pal_Repository WHERE ID = ?";
                        RowMap map1 = DBSql.getMap(sqlp1, new Object[]{prd1});
                        if(map1!=null){
                            map1.getString("ID");
                            String plName1 = map1.getString("PLNAME");
                            String name3 = plName1.substring(plName1.lastIndexOf(".")+2).trim();
                            // A full three-level chain gives L1 = grandparent, L2 = parent and L3
                            // = target.
                            propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L1",name3);
                        }else{
                            // The target's parent has no parent, so the levels shift up: L1 =
                            // parent, L2 = target, and L3 becomes "/", overwriting the value
                            // written above.
                            propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L3", "/");
                            propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L1", name2);
                            propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L2",name1);
                        }
                    }else{
                        // The target has no parent, so it becomes L1 and the two lower levels are
                        // set to "/".
                        propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L2", "/");
                        propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L3", "/");
                        propertyDao.updatePropertyByPropertyId(uuid,"Process_Architecture_L1",name1);
                    }
                     ro.put("result","ok");
                    //修改状态
                    String result = "文件从【"+error+"】移动到【"+right+"】成功！";
                    String updateSql = "UPDATE BO_EU_PAL_FRAMEWORK_TOOL SET RESULT = ?,PAID = ? WHERE PALNAME = ?";
                    // PAID records the moved entry's ID. The update matches on PALNAME, so every
                    // tool row with that name gets the same result.
                    DBSql.update(updateSql, new Object[]{result, uuid, plName});
                }else{
                    ro.put("result","error");
                    // Also reached when the target framework was not found. The repository and
                    // properties stay unchanged.
                    String updateSql = "UPDATE BO_EU_PAL_FRAMEWORK_TOOL SET RESULT ='文件移动失败，架构不匹配！' WHERE PALNAME = ?";
                    DBSql.update(updateSql, new Object[]{plName});
                }
            }
        }

        return ro;
    }
    @Mapping("com.jalmevik.user.apps.xitongfankui.createPrem")
    public JSONObject createPrem(String sid, String processDefId) {
        JSONObject result = new JSONObject();
        UserContext uc = UserContext.fromSessionId(sid);
        List<BO> list = SDK.getBOAPI().query("BO_ACT_PUBLISH_SCOPE_IMPORT").list();
        for (BO bos : list) {
            //读取参数
            String palName = bos.getString("PALNAME");
            String orgPerm = bos.getString("ORGPERM");
            String postPerm = bos.getString("POSTPERM");
            String levelPrem = bos.getString("LEVELPERM");
            String sendScope = bos.getString("SEND_SCOP");
            StringBuffer oragfail = new StringBuffer();
            StringBuffer postfail = new StringBuffer();
            StringBuffer levelfail = new StringBuffer();

            //遍历组织权限
            StringBuffer orgPermBuf = new StringBuffer();
            // Splits only on the full-width comma "，", so names joined by an ASCII comma are
            // looked up as one name.
            String[] orgPermArr = orgPerm.split("，");
            for (String str : orgPermArr) {
                String dsql = "SELECT ID FROM ORGDEPARTMENT WHERE DEPARTMENTNAME = ?";
                String depId = DBSql.getString(dsql, new Object[]{str});
                if (UtilString.isNotEmpty(depId)) {
                    // The separator is dropped only when the name equals the last element. For
                    // "A，B" with both found this gives "idA,idB"; with B not found it gives
                    // "idA,".
                    if (str.equals(orgPermArr[orgPermArr.length - 1])) {
                        orgPermBuf.append(depId);
                    } else {
                        orgPermBuf.append(depId).append(",");
                    }
                } else {
                    // Unmatched names collect with a trailing comma each, e.g. "X,Y,".
                    oragfail.append(str).append(",");
                }
            }
            bos.set("ORGFAIL", oragfail);
            StringBuffer postPermBuf = new StringBuffer();
            String[] postPermArr = postPerm.split("，");
            for (String str : postPermArr) {
                //岗位
                String dsql = "SELECT POSITION_NBR FROM BO_EU_ORG_POSTS WHERE DESCR = ?";
                // Posts are matched on their description and stored as POSITION_NBR.
                String depId = DBSql.getString(dsql, new Object[]{str});
                if (UtilString.isNotEmpty(depId)) {
                    if (str.equals(postPermArr[postPermArr.length - 1])) {
                        postPermBuf.append(depId);
                    } else {
                        postPermBuf.append(depId).append(",");
                    }
                } else {
                    postfail.append(str).append(",");
                }
            }
            bos.set("POSTFAIL", postfail);
            StringBuffer levelPremArrBuf = new StringBuffer();
            String[] levelPremArr = levelPrem.split("，");
            for (String str : levelPremArr) {
                //岗位级别
                String dsql = "SELECT RANKSUB_NO FROM BO_ACT_PAL_LEVEL_SUB WHERE RANKSUB_NAME = ?";
                String leveNo = DBSql.getString(dsql, new Object[]{str});
                if (UtilString.isNotEmpty(leveNo)) {
                    if (str.equals(levelPremArr[levelPremArr.length - 1])) {
                        // Levels keep the name itself. The RANKSUB_NO lookup only checks that the
                        // name exists.
                        levelPremArrBuf.append(str);
                    } else {
                        levelPremArrBuf.append(str).append(",");
                    }
                } else {
                    levelfail.append(str).append(",");
                }
            }
            bos.set("LEVELFAIL", levelfail);

            // Unless the send scope is "1", a row where no organisation, post or level name
            // resolved is marked failed, saved with its fail lists, and skipped.
            if (!("1".equals(sendScope)) && orgPermBuf.length() == 0 && postPermBuf.length() == 0 && levelPremArrBuf.length() == 0) {
                bos.set("RESULT", "导入失败！");
                SDK.getBOAPI().update("BO_ACT_PUBLISH_SCOPE_IMPORT", bos);
                continue;
            }
            List<BO> premlist = new ArrayList<>();
            String sqls = "SELECT * FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME = ?";
            // Every repository row with this name is used, so each of its versions gets its own
            // permission scope.
            List<RowMap> maps = DBSql.getMaps(sqls, new Object[]{palName});
            // A set, so a scope row found through more than one repository row is removed only
            // once.
            Set<String> removeIds = new HashSet<>();
            for (RowMap rowMap : maps) {
                List<BO> delList = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE2").addQuery("PALVERSIONID=", rowMap.getString("PLVERSIONID")).list();
                if (delList != null && delList.size() > 0) {
                    for (BO del : delList) {
                        removeIds.add(del.getId());
                    }
                }
            }
            // Old scope rows for these versions are deleted before new ones are built, so a run
            // replaces rather than adds to them.
            for (String removeId : removeIds) {
                SDK.getBOAPI().remove("BO_ACT_PUBLISH_PERM_SCOPE2", removeId);
            }
            for (RowMap rowMap : maps) {
                //数据存储
                BO bo3 = new BO();
                // Each new scope row gets a fresh PERMID, while all rows built for one import row
                // share the same three lists.
                bo3.set("PERMID", UUIDGener.getUUID());
                bo3.set("WSID", rowMap.getString("WSID"));
                bo3.set("PALVERSIONID", rowMap.getString("PLVERSIONID"));
                bo3.set("PALNAME", rowMap.getString("PLNAME"));
                bo3.set("PERMTYPE", sendScope);
                bo3.set("ORGPERM", orgPermBuf);
                bo3.set("POSTPERM", postPermBuf);
                bo3.set("LEVELPERM", levelPremArrBuf);
                premlist.add(bo3);
            }
            // When no repository row has this name, nothing is removed or created. The import row
            // is also not saved, so its RESULT and fail columns keep their previous values.
            if (premlist.size() > 0) {
                //修改状态
                bos.set("RESULT", "导入成功！");
                //更新至权限导入表
                SDK.getBOAPI().update("BO_ACT_PUBLISH_SCOPE_IMPORT", bos);
                // The new rows are created in the caller's user context after the import row is
                // marked successful.
                SDK.getBOAPI().createDataBO("BO_ACT_PUBLISH_PERM_SCOPE2", premlist, uc);
                SDK.getLogAPI().consoleInfo("[发布范围权限信息保存至范围权限表]更新成功");
            }
        }
        // Always returns an empty object.
        return result;
    }
}
