/*
 * Changes the publish state of one repository file. The caller must be a CoE manager or be listed
 * among the admins of the file's workspace. The state is then written to the repository table and
 * to BO_EU_PAL_FILE1. When type is "1", this happens only if the file already has a publish-list
 * record, and the output report is rebuilt so its new task id can be stored in the publish
 * records. If any counted row changed, a fixed set of caches is reloaded and the response carries
 * result "ok"; otherwise it carries "error".
 */
package com.evvalio.apps.coe.pal.publisher.extend;

import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishHistoryCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupPermCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupRoleCache;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryRemoveCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerImageCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerShapeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileDragModelCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamMemberPermCache;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
public class UpateFileStateController {

    private static Logger logger = LoggerFactory.getLogger(UpateFileStateController.class);

    /**
     * Request parameters are the session id, the repository file id, the new ISPUBLISH/FILESTATE
     * value and a type flag. A null or non-"1" type takes the plain update branch.
     */
    @Mapping("com.jalmevik.user.apps.app.controller.updatePalFileState")
    public ResponseObject checkIsSend(String sid, String plId , String state , String type) {
        ResponseObject ro = ResponseObject.newOkResponse();
        //PAL管理员或文件所在资产库的管理员才能修改文件的发布状态
        String uid = UserContext.fromSessionId(sid).getUID();
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(plId);
        // If the file is not in the repository cache, wsModel stays null, so only a CoE manager
        // passes the check below.
        CoeWorkSpaceModel wsModel = plModel == null ? null : CoeWorkSpaceDaoFactory.createCoeWorkSpace().getAllModel(plModel.getWsId());
        // The workspace admin field is trimmed and split on runs of commas, semicolons or
        // whitespace. For example, " u1, u2;u3" gives [u1, u2, u3]. Matching is exact and
        // case-sensitive.
        if(!new CoeUser().isCoEManager(uid) && (wsModel == null || wsModel.getWsAdmin() == null
                || !Arrays.asList(wsModel.getWsAdmin().trim().split("[,;\\s]+")).contains(uid))){
            return ResponseObject.newErrResponse("无权限修改该文件的发布状态");
        }
        // Counts only rows changed in APP_ACT_COE_PAL_REPOSITORY and APP_ACT_COE_PAL_PUBLISH_LIST.
        // Updates to BO_EU_PAL_FILE1 and BO_ACT_COE_PUBLISH_N do not add to it.
        int count = 0;
        if("1".equals(type)){
            //检查是否是已发布过的文件
            String id = DBSql.getString("SELECT ID FROM APP_ACT_COE_PAL_PUBLISH_LIST WHERE PALREPOSITORYID=?", new Object[]{plId});
            // With no publish-list row, nothing is written, count stays 0 and the response is
            // "error".
            if(UtilString.isNotEmpty(id)){
                String updataSql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH = ? WHERE ID = ?";
                count+=DBSql.update(updataSql, new Object[]{state, plId});
                String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = ?  WHERE FILEID = ?";
                DBSql.update(sqlt, new Object[]{state, plId});
                //重新生成报告，再把新的taskId写回发布记录
                PALRepositoryModel model = PALRepositoryCache.getCache().get(plId);
                // The file id is passed as the guid, together with fixed workspace, user and team
                // arguments.
                String taskId = createOutputReport(model,  "7d3ca852-a0bd-42e6-80b1-3dcea6f55083", "admin", "", plId);
                System.err.println("重新生成手册:"+model.getName()+"--->taskId"+taskId);
                // An empty task id means the method id matched no report type or the report call
                // did not answer "ok". In that case the publish records keep their old TASKID.
                if(UtilString.isNotEmpty(taskId)){
                    DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE PUBLISHFILEID =?", new Object[]{taskId, plId});
                    // When this runs as well, count can reach 2: the repository row plus the
                    // publish-list row.
                    count+=DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PALREPOSITORYID=?", new Object[]{taskId, plId});
                }
            }
        }else{
            String updataSql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET ISPUBLISH = ? WHERE ID = ?";
            count+=DBSql.update(updataSql, new Object[]{state, plId});
            String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = ?  WHERE FILEID = ?";
            DBSql.update(sqlt, new Object[]{state, plId});

        }
        // Caches are reloaded only after a counted write, so cached reads reflect the new state.
        if(count>0){
            SDK.getLogAPI().consoleInfo("更新状态后刷新缓存开始===========>");
            TeamPermCache.getCache().reload(); //个人资源权限
            TeamMemberPermCache.getCache().reload(); //个人资源管理员
            PublishHistoryCache.getCache().reload(); //发布历史
            PublishUserGroupCache.getCache().reload(); //发布用户组成员
            PublishUserGroupPermCache.getCache().reload(); //发布用户组权限
            PublishUserGroupRoleCache.getCache().reload(); //发布用户组角色
            PALDesignerFileCache.getCache().reload(); //流程框架图
            PALDesignerFileDragModelCache.getCache().reload(); //流程框架图-拖拽的独立图形
            PALRepositoryCache.getCache().reload(); //资源
            PALRepositoryRemoveCache.getCache().reload(); //删除的资产库
            CoeDesignerShapeCache.getCache().reload(); //图形
            DesignerShapeRelationCache.getCache().reload(); // 关联关系
            PALRepositoryPropertyCache.getCache().reload(); // 自定义属性
            PALRepositoryAttributeCache.getCache().reload(); //系统属性
            PALRepositoryShapeConfigCache.getCache().reload(); //流程框架配置
            PALRepositoryShapeAttributeCache.getCache().reload(); //流程框架属性
            CoeProcessLevelCorrelateCache.getCache().reload(); // 框架/目录关联
            CoeDesignerImageCache.getCache().reload();
            SDK.getLogAPI().consoleInfo("更新状态后刷新缓存结束===========>");
            ro.put("result","ok");
        }else{
            ro.put("result","error");
        }
        return ro;
    }

    /**
     * Picks the report API by the file's method id: any id containing "process." uses the Pr call,
     * "data.form" uses Bd and "control.policy" uses Zd. The JSON reply is parsed, and its
     * data.taskId is returned only when result is "ok".
     */
    private String createOutputReport(PALRepositoryModel model, String wsId, String userId, String teamId, String guid) {
        String taskId = "";
        // This branch matches on a substring, so any method id containing "process." takes it
        // before the exact matches below are checked.
        if(model.getMethodId().contains("process.")){
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, teamId, guid);
            // At this point taskId holds the raw JSON reply, not an id.
            JSONObject object = JSONObject.parseObject(taskId);
            if("ok".equals(object.getString("result"))) {
                taskId=object.getJSONObject("data").getString("taskId");
            } else {
                taskId = "";
            }
        }
        else if("data.form".equals(model.getMethodId())){
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, teamId, guid);
            JSONObject object = JSONObject.parseObject(taskId);
            if("ok".equals(object.getString("result"))) {
                taskId=object.getJSONObject("data").getString("taskId");
            } else {
                taskId = "";
            }
        }
        else if("control.policy".equals(model.getMethodId())){
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, teamId, guid);
            JSONObject object = JSONObject.parseObject(taskId);
            if("ok".equals(object.getString("result"))) {
                taskId=object.getJSONObject("data").getString("taskId");
            } else {
                taskId = "";
            }
        }
        // Returns an empty string for an unmatched method id or a failed report request.
        return taskId;

    }

}
