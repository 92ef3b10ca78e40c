/*
 * Publishes the results of a finished publish process, unless the instance was terminated. It
 * reads the main publish form, pushes a to-read notice and collects recipients from the
 * department, position and rank scopes. The read messages go out in batches of 300 on a background
 * thread. It then creates, replaces or withdraws knowledge entries for the new, changed and
 * stopped file lists. Each knowledge card id returned by the platform's ASLP calls is stored in
 * the repository row's EXT4 column, and later steps find the entry through that column. A finally
 * block always runs the search attribute sync with the wsId and file ids gathered so far, then
 * closes the connection.
 */
package com.evvalio.apps.coe.pal.publisher.pubEvent;

import com.evvalio.apps.coe.pal.datamigration.DownloadUtil;
import com.evvalio.apps.coe.pal.datamigration.Utils.UtilUrl;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * 流程结束事件监听
 */
public class ProcessEndAfterEvent2 {
    /**
     * Entry point. Exceptions from the main body are printed and not rethrown, so the process
     * never sees them. Any work already done, such as messages handed to the background sender or
     * knowledge created, stays in place.
     */
    public void ProcessData(ProcessExecutionContext processExecutionContext) throws Exception {
        // This connection is not passed to any call below. It is only closed, either in the
        // terminate branch or in finally.
        Connection open = DBSql.open();
        /**
         * 当流程取消不触发该校验脚本
         */
        if("terminate".equals(processExecutionContext.getProcessInstance().getControlState())){
            // A terminated instance does nothing but close the connection: no notice, no messages,
            // no knowledge steps and no search sync.
            open.close();
        }else{


        // Starts empty. If no new or changed rows exist, or an error occurs before those loops,
        // the finally sync is sent the empty string.
        String wsId="";
        // Collects repository file ids from all three lists (new, changed, stopped) for the search
        // sync. The LinkedList backing keeps the ids in the order they were added.
        JSONArray filed=new JSONArray(new LinkedList());
        try {
            new DownloadUtil();//自定义的读取报表的工具类
            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            System.out.println("portal======>>>>"+portalUrl);
            // PC link to the process page, carrying the ids of the current process instance and
            // task instance. It is sent as "pcurl" in every read message.
            String url=portalUrl +"/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processExecutionContext.getProcessInstance().getId() +
                    "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
            // Mobile link with the same two ids. It is sent as "mobileurl".
            String mobileurl="https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + processExecutionContext.getProcessInstance().getId() +
                    "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
            //获取发布时间
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Despite its name, this holds the instance start time. It is formatted as yyyy-MM-dd
            // into the message's "date".
            Timestamp endTime = processExecutionContext.getProcessInstance().getStartTime();
            //拼接数据
            //查询模型中“名称”的值
            BO boActCoePublish = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
            // Relative link to the same page. It is handed to execute as the file url of the
            // to-read notice.
            String not_url="/w?cmd=com.yili_process_page&processInstId=" + processExecutionContext.getProcessInstance().getId() +
                    "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
            // Pushes the to-read notice from the main form fields, with fileid fixed to "1". The
            // boolean result is ignored. If no form row matched, the NullPointerException lands in
            // the outer catch, the rest is skipped, and finally still runs the sync.
            execute(processExecutionContext,boActCoePublish.getString("APPLYUSERNAME"),boActCoePublish.getString("PROCESS_TITLE"),not_url,boActCoePublish.getString("SEND_SCOPE_ORG"),boActCoePublish.getString("SEND_SCOP"),boActCoePublish.getString("APPLYDATE"),processExecutionContext.getProcessInstance().getId(),boActCoePublish.getString("SEND_SCOPE_POST"),boActCoePublish.getString("SEND_SCOPE_LEVEL"),"1");
            // Template for every read message. The LinkedHashMap keeps the keys in insertion order
            // when serialized. The same object is reused for all batches, and SendOARead adds
            // "userList" to it each time.
            JSONObject jsonObject = new JSONObject(new LinkedHashMap());

            jsonObject.put("action", "read");
            jsonObject.put("title", " "+boActCoePublish.getString("PROCESS_TITLE")+"");          //阅读标题
            System.out.println("部门庄户》》》》》》》"+SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());
            // The department number of the task's target user, looked up again here after the
            // print above.
            jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());        //目标部门ID
            String target = processExecutionContext.getTaskInstance().getTarget();

            target = processExecutionContext.getTaskInstance().getTarget();
            System.out.println("当前账户======》》》》"+target);
            jsonObject.put("user",target );          //阅读人是谁
            jsonObject.put("date", sdf.format(endTime));
            jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
            // Status "0" and dataid set to the process instance id are sent with every batch. The
            // service's reply supplies the per-user dataid stored in BO_ACT_DATAID.
            jsonObject.put("status", "0");
            jsonObject.put("dataid", processExecutionContext.getProcessInstance().getId());
            jsonObject.put("pcurl", url );
            jsonObject.put("mobileurl", mobileurl);

            /**
             * 找到需要阅读的人
             */
            BO bo_act_coe_publish1 = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
            // Built as a comma-terminated list such as "u1,u2,". The trailing comma stays when it
            // is passed to the knowledge methods as uid.
            String uid="";//最终待阅的人
            // Copy of uid with the trailing comma removed. Only this copy is used to split the
            // users into batches.
            String new_uid="";//全公司以及去重复的用户
            // If no form row exists, uid stays empty and the batching below still runs with one
            // empty id.
            if(bo_act_coe_publish1 != null){
                String sendScope = bo_act_coe_publish1.getString("SEND_SCOP");
                ArrayList<String> userList = new ArrayList<>();
                ArrayList<String> userList2 = new ArrayList<>();
                // The department scope is collected when departments are listed or SEND_SCOP is
                // "1" (whole company). getUser already drops users who have a BO_ACT_DATAID row
                // for this process.
                if(StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_ORG")) || "1".equals(sendScope)){
                    long start = System.currentTimeMillis();
                    userList = getUser(bo_act_coe_publish1.getString("SEND_SCOPE_ORG"), sendScope, processExecutionContext.getProcessInstance().getId());
                    long end = System.currentTimeMillis();
                    // The elapsed time is printed in whole seconds because of integer division.
                    // For example, 2,900 ms prints 2.
                    System.out.println(processExecutionContext.getProcessInstance().getTitle() + "_根据部门获取人员用时===>" + (end - start) / 1000);
                }

                // The position scope adds ORGUSER users whose POSITION_NO is in the list. These
                // users are not checked against BO_ACT_DATAID, unlike those from getUser.
                if(StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_POST"))){
                    String[] posts = bo_act_coe_publish1.getString("SEND_SCOPE_POST").split(",");
                    String postss="";
                    // Builds one placeholder per value. "P1" gives "?", and "P1,P2,P3" gives
                    // repeat("?,", 2) + "?" = "?,?,?", matching the three bound parameters.
                    if(posts.length == 1){
                        postss="?";
                    }else{
                        postss=StringUtils.repeat("?,", posts.length - 1)+"?";
                    }
                    // The values are bound as parameters. Only the placeholder string is
                    // concatenated into the statement.
                    String sql="select * from ORGUSER where POSITION_NO in ("+postss+")  and userno is not null";
                    List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
                    for(RowMap rowMap : maps1){
                        String userId = rowMap.getString("USERID");
                        // Linear contains check, so a user found by both department and position
                        // appears only once.
                        if(!userList.contains(userId)){
                            userList.add(userId);
                        }
                    }
                }

                // The rank scope only filters. A user goes into userList2 only if they are already
                // in userList and their EXT2 matches. For example, userList [u1,u2] with rank
                // matches [u2,u3] gives [u2].
                if(StringUtils.isNotEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL"))){
                    String[] ranks = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL").split(",");
                    String rankss="";
                    if(ranks.length == 1){
                        rankss="?";
                    }else{
                        rankss=StringUtils.repeat("?,", ranks.length - 1)+"?";
                    }
                    // Same placeholder scheme as for positions, applied to the EXT2 column.
                    String sql2="select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";
                    List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
                    for(RowMap rowMap : maps2){
                        String userId = rowMap.getString("USERID");
                        if(userList.contains(userId)){
                            userList2.add(userId);
                        }
                    }
                }

                // With no rank scope, uid comes from userList. With one, it comes from userList2,
                // so an empty rank match leaves uid empty even if departments matched.
                if(StringUtils.isEmpty(bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL"))){
                    for(String uids : userList){
                        uid = uid + uids + ",";
                    }
                }else{
                    for(String uids : userList2){
                        uid = uid + uids + ",";
                    }
                }


            }

            // Drops the final comma: "u1,u2," becomes "u1,u2".
            new_uid=uid;
            if(StringUtils.isNotEmpty(new_uid)){
                new_uid=new_uid.substring(0,new_uid.length()-1);
            }
            //发送读取消息
            long startTime = System.currentTimeMillis();
            System.out.println("new_userid ==========>>>>>>>>>"+new_uid);
            // String.split on an empty string returns one empty element. With no recipients, users
            // therefore has length 1 and one batch of one empty id is sent.
            String[] users = new_uid.split(",");
            // course sends the batches on another thread, which finds the log row by process ID.
            // This log row is therefore written before the sending task is handed over.
            createReadLog(processExecutionContext,jsonObject,users,startTime);
            // Batch size. The copy loops below cut batches with the literal 300, which matches
            // this value.
            int length =300;//每次传的长度
            // Remainder after whole batches. For example, 650 users give ys = 50, and 600 users
            // give 0.
            int ys = users.length % length;
            // An exact multiple: 600 users give size 2, with arrays [0,300) and [300,600).
            if(ys == 0){
                //等于0表示执行无余数
                int size = users.length / length;//表示成功次数
                int flag = 0;//起始值
                List<String[]> list = new LinkedList<>();
                for(int i = 0;i < size;i++){
                    String[] results = Arrays.copyOfRange(users,flag,flag+300);
                    list.add(results);
                    flag = flag+300;
                }
                // Returns at once. Sending runs on a pool thread while this method carries on with
                // the knowledge steps below.
                course(list,startTime,jsonObject,processExecutionContext);
            }else{
                //用余数调用接口  所有的成功次数+1次循环
                int size = users.length / length;
                int flag = 0;
                List<String[]> list = new LinkedList<>();
                for(int i = 0;i < size;i++){
                    String[] results = Arrays.copyOfRange(users,flag,flag+300);
                    list.add(results);
                    flag = flag+300;
                }
                String[] redata = Arrays.copyOfRange(users,flag,flag+ys);
                list.add(redata);
                course(list,startTime,jsonObject,processExecutionContext);
            }
            // The form row is read again. It supplies SEND_SCOP and the scope fields that decide
            // the access list for each new knowledge entry.
            BO bo_act_coe_publish = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();


            //查询子表的数据
            List<BO> bo_act_coe_publish_n = ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).list();
            // Changed-file rows of this process instance. Each one replaces an old knowledge entry
            // with a new one.
            List<BO> bo_act_coe_publish_c= ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).list();
            // Stopped-file rows. Each one only withdraws existing knowledge.
            List<BO> bo_act_coe_publish_s= ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).list();


            SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray jsonArray=new JSONArray();
            //新增列表：创建xp知识 这边找到提交BO找到里面的效力人员用途 。参阅场景
            for(BO bo : bo_act_coe_publish_n){

                // New list: create a knowledge entry for each file that has no EXT4 yet. wsId is
                // taken here from the file's manual, as the callee does, for the search sync in
                // finally.
                wsId = new OutputTask().getTaskReportById(bo.getString("TASKID")).getWsId();
                // uid is passed with its trailing comma. createKmsByNew adds the file id to filed
                // itself, and an exception from it ends all remaining loops through the outer
                // catch.
                createKmsByNew(bo,wsId,filed,processExecutionContext,bo_act_coe_publish,uid);

            }
            //变更列表：退役原知识，创建新知识。参阅场景
            for(BO bo : bo_act_coe_publish_c){
             // This wsId overwrites the one from the new list, so the sync gets the wsId of the
             // last changed row when any exist.
             wsId = new OutputTask().getTaskReportById(bo.getString("TASKID")).getWsId();
             CreateKmsByupdate(bo,wsId,filed,processExecutionContext,bo_act_coe_publish,uid);
            }
            //废止列表：退役原知识。参阅场景
            for(BO bo : bo_act_coe_publish_s){
                // The stopped file id goes into the sync list even if it never had knowledge.
                String publishfileid_stop = bo.getString("STOPFILEID");
                filed.add(publishfileid_stop);
                String sql_s="select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                RowMap map1 = DBSql.getMap(sql_s,new Object[]{publishfileid_stop});
                // Only a row with a card id in EXT4 is withdrawn. The cancel result is ignored,
                // and EXT4 is cleared either way. A missing repository row raises
                // NullPointerException, which ends the loop through the outer catch.
                if(StringUtils.isNotEmpty(map1.getString("EXT4"))){
                    //调用取消发布知识
                    CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(),map1.getString("EXT4"));
                    //EXT4重新置空
                    DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
                }
            }

        }
        catch(Exception e)
        {
            // The failure is only printed. finally still runs the sync with whatever wsId and file
            // ids were gathered before it.
            e.printStackTrace();
        }finally {
            //更新云搜时附属性
            AttrSynAslp(processExecutionContext,wsId,filed);
            // Closed after the sync call. If the sync throws, this line is not reached.
            open.close();
        }
        }
    }
    //知识创建辅助方法
    public void creadteFile(ProcessExecutionContext processExecutionContext,String bo_name,UserContext userContext,String cardId,String fileid){
        // The process's app id is the calling context for every ASLP call in this method.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();

        //挂载文件
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        // An empty cardId skips everything, including publishing.
        if(StringUtils.isNotEmpty(cardId)){
            //根据cardID查询生成的数据
            String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
            // The caller's EXT4 update must have matched a row, or no row is found here.
            RowMap map = DBSql.getMap(sql_ext4, new Object[]{cardId});
            System.out.println("maps======>>>>>>>"+map);
            System.out.println("fileid==》》》》"+fileid);
            System.out.println("id==》》》》"+map.getString("ID"));
            //查寻对象
            RowMap rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where "+fileid+" ?", new Object[]{map.getString("ID")});
                if(rowMap !=null){
                    if (StringUtils.isNotEmpty(rowMap.getString("TASKID"))){
                        // The output task report gives the profile, the wsId and the task id used
                        // to build the manual's storage context.
                        OutputTaskModel model = (new OutputTask()).getTaskReportById(rowMap.getString("TASKID"));

                        if (model != null) {
                            System.out.println("，pdel============" + model);
                            System.out.println("123313123123123=========="+model.getProfileId());

                            OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                            System.out.println("dajadfas======"+appProfile);
                            if (appProfile == null) {
                                // This throws out of creadteFile, past the publish try below, up
                                // to ProcessData's catch. Attachments and publishing for this file
                                // are skipped, and so are the remaining list rows.
                                throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                            } else {
                                // The file storage profile named "output" of the output app's
                                // context. Without it, the same early exit as above happens.
                                DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                                if (dcProfile == null) {
                                    throw new AWSException("Not Find DCProfile! repositoryName=output");
                                } else {
                                    // The version is read from the new file's row: PUBLISHFILEID
                                    // for the new list, CHANGEDFILEIDNEW for the changed list.
                                    String sql_lever="";
                                    Object[] lever_params = new Object[0];
                                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")){
                                         sql_lever="SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                                         lever_params = new Object[]{rowMap.getString("PUBLISHFILEID")};
                                    }else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")){
                                         sql_lever="SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                                         lever_params = new Object[]{rowMap.getString("CHANGEDFILEIDNEW")};
                                    }
                                    String lever = DBSql.getString(sql_lever, lever_params);
                                    System.out.println("版本号：：：：：：：：：：：："+lever);
                                    // Shortens the version. A 5-character value ending in "0"
                                    // keeps its first three characters ("1.200" becomes "1.2"),
                                    // and a single character gets ".0" ("3" becomes "3.0").
                                    // Anything else, such as "1.25", is used as is.
                                    if( lever.length()==5  &&  lever.substring(4).equals("0")){
                                        lever = lever.substring(0, 3);
                                    }else if(lever.length()==1){
                                        lever = lever+".0";
                                    }
                                    String filename="";
                                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")){
                                        filename=rowMap.getString("PUBLISHFILENAME");
                                    }else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")){
                                        filename=rowMap.getString("CHANGEDFILENAMENEW");
                                    }
                                    // For example, filename "Sales" with version "1.2" names the
                                    // file "Sales_1.2.doc".
                                    DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename+"_"+lever+".doc");
                                    Map params = new HashMap();
                                    //cardId
                                    params.put("cardId", cardId);
                                    params.put("sid", userContext.getSessionId());
                                    params.put("dc", dcContext);

                                    AppAPI appAPI = SDK.getAppAPI();
                                    // The mounting result is only printed. A failed upload does
                                    // not stop the attachment or publish steps.
                                    ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                                    System.out.println("流程手册的存入================="+ro);
                                }
                            }

                        }
                    }
                }
            //从流程模型去获取调取出来的文件数据
            String sql_A="SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            // Returns the row for this ID only if its method is not process.framework. The IN
            // subquery matches any non-null PLMETHODID, so it filters nothing further.
            List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});
            for(RowMap bo : rows){
                // One parameter map is reused for all attachments, and "dc" is overwritten for
                // each one.
                Map paramss = new HashMap();
                //cardId
                paramss.put("cardId", cardId);
                paramss.put("sid", userContext.getSessionId());

                //拿到对应的cardId处理获取附件数据
                UpfileWeb upfileWeb = new UpfileWeb(userContext);

                // Attachments of the same repository row, with the same process.framework
                // exclusion.
                String sql_upfile="select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  ID= ?)";
                List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{map.getString("ID")});
                for(RowMap row : maps){
                    System.out.println("附件名称>>>>>>"+row.getString("FILENAME"));
                    // Any name containing ".xml" is skipped, so "model.xml" and "model.xml.bak"
                    // both are. Every other file is mounted with its own storage context.
                    if(!row.getString("FILENAME").contains(".xml")){
                      UpfileModel upfileModel=new UpfileModel();
                      upfileModel.setType(row.getString("FILETYPE"));
                      upfileModel.setFileName(row.getString("FILENAME"));
                      upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                      upfileModel.setShape_uuid(row.getString("SHAPEID"));
                      DCContext dcContexts = upfileWeb.getDCContext(upfileModel);

                      paramss.put("dc", dcContexts);

                      AppAPI appAPIs = SDK.getAppAPI();
                      ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
                      System.out.println("流程模型附件的生成============="+ros);
                   }

                }

            }
         // Runs after all mounts. A publishing failure is printed so the caller continues with the
         // next file.
         try {
             //这里是发布知识  下方法体传参中：知识父级UUID和知识的UUID
             PublishKnow(processExecutionContext,userContext,cardId);
         }catch (Exception e){
            e.printStackTrace();
         }
        }
    }

    //知识发布
    public void  PublishKnow(ProcessExecutionContext processExecutionContext,UserContext userContext,String id){
        String sql="select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
        List<RowMap> maps = DBSql.getMaps(sql, new Object[]{id});
        String ids="";
        for(RowMap rowmap : maps){
            ids = ids + rowmap.getString("EXT4") + ",";
        }
        // split drops trailing empty strings: "D1,D2," gives [D1,D2]. With no parent rows, ids is
        // "" and gives [""], one empty element.
        String[] deptSplit_id = ids.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String id_names : deptSplit_id) {
            jsonArray.add(id_names);
        }
        // The appended comma is removed again by split, so "K1" gives ["K1"]. An empty id gives
        // ",", which splits to no elements.
        id = id+",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for (String das : deptSplit_das) {
            jsonArray_das.add(das);
        }

        // jsonArray_das is empty only when id is empty, and then no call is made. jsonArray can
        // hold one empty string and still pass.
        if(!jsonArray_das.isEmpty() && !jsonArray.isEmpty()){
            String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
            String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
            Map params = new HashMap();
            params.put("dimensionIDArray", jsonArray.toString());
            params.put("knwlIDArray", jsonArray_das.toString());
            params.put("sid", userContext.getSessionId());


            AppAPI appAPI = SDK.getAppAPI();
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            System.out.println("知识发布============"+ro);
        }

    }
    //取消发布
    public boolean CancelPublishKnwl( ProcessExecutionContext processExecutionContext,String sid,String knwlId) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
        Map params = new HashMap();
        params.put("sid", sid);
        params.put("knwlId", knwlId);

        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("取消发布的ro=====>>>>"+ro);
        return ro.isOk();
    }
    //待阅
    public boolean execute( ProcessExecutionContext processExecutionContext,String fileCreateName, String fileName ,String fileurl,String readingScope_org,String isFullCompany,String fileCreateDate,String relationProcessinstId,String readingScope_post,String readingScope_level,String fileid) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.docview/PushFileToXpage";
        Map params = new HashMap();
        params.put("fileCreateName", fileCreateName);
        params.put("fileName", fileName);
        params.put("readingScope_org", readingScope_org);
        params.put("isFullCompany", isFullCompany);
        params.put("fileurl", fileurl);
        params.put("fileCreateDate", fileCreateDate);
        params.put("relationProcessinstId", relationProcessinstId);
        params.put("readingScope_post", readingScope_post);
        params.put("readingScope_level", readingScope_level);
        params.put("fileid", fileid);

        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("ros++++++++=====待阅》》》》》》》》》》"+ro);
        return ro.isOk();
    }
    //给知识的生效人员增加阅读权限
    public boolean AddKnwlAC( ProcessExecutionContext processExecutionContext,JSONArray jsonArray,String sid,String knwlId) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";
        Map params = new HashMap();
        params.put("acList", jsonArray);
        params.put("sid", sid);
        params.put("knwlId", knwlId);

        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }
    //生成完所有文件 再执行云搜   文件云搜需要一个参数 wsID ,附件需要一个参数 fileId    工作文件ID，表APP_ACT_COE_PAL_REPOSITORY字段ID
    public boolean AttrSynAslp(ProcessExecutionContext processExecutionContext,String wsId,JSONArray fileId){
        System.out.println();
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
        Map params = new HashMap();
        params.put("wsId", wsId);
        params.put("fileId", fileId);

        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("ro>>>>>>>>>>>>>"+ro);
        return ro.isOk();
    }
    /**
     * 发送读取消息接口
     * @param jsonObject
     * @param results
     * @param processExecutionContext
     */
    public void SendOARead(JSONObject jsonObject, ProcessExecutionContext processExecutionContext, String[] results) throws DocumentException {
        String userId ="";
        // For example, ["u1","u2"] gives "u1,u2". Writing it into the shared jsonObject works
        // because course sends the batches one after another on a single thread.
        userId = StringUtils.join(results, ",");
        jsonObject.put("userList", userId);


        //组装发送报文
        String xmlStr= "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:web=\"webservices.yili.weaver.com.cn\">\n" +
                "   <soapenv:Header/>" +
                "   <soapenv:Body>" +
                "      <web:service>" +
                "         <web:in0>" +
                "<![CDATA["+ jsonObject +"]]>"+
                "         </web:in0>" +
                "      </web:service>" +
                "   </soapenv:Body>" +
                "</soapenv:Envelope>";
        System.out.println("xmlStr>>>>>>>>"+xmlStr);
        // The endpoint comes from an app property, so an unset property leaves the call target to
        // UtilUrl.
        String readurl=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","readurl");
        //调用接口
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        //返回报文解析（禁止DOCTYPE，防止外部实体注入）
        SAXReader reader = new SAXReader();
        try {
            // A failure to set the feature is wrapped as DocumentException, which course catches
            // before going on to the next batch.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            throw new DocumentException(e);
        }
        Document document = reader.read(new StringReader(postSoap));
        Element rootElement = document.getRootElement();
        System.out.println("rootElement>>>>>>"+rootElement);
        // Walks Body, serviceResponse, out by these names. A missing element gives
        // NullPointerException, which course does not catch, and the remaining batches are not
        // sent.
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        // The out text is JSON with "data" and "status". Status is only printed and does not
        // change what is stored.
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        String datas = jsonObject1.getString("data");
        String status = jsonObject1.getString("status");
        System.out.println("状态是什么》》》》》》》》》》》"+status);

        //创建需要新增的表 PROCESSID  USER_ID DATAID
        JSONArray resultArray = JSONObject.parseArray(datas);
        for(int j = 0;j < resultArray.size();j++){
            JSONObject jsonObject2 = resultArray.getJSONObject(j);
            String user = jsonObject2.get("user").toString();
            String dataid = jsonObject2.get("dataid").toString();
            BO bo=new BO();
            bo.set("PROCESSID", processExecutionContext.getProcessInstance().getId());
            bo.set("USER_ID", user);
            bo.set("DATAID", dataid);
            // Each row is bound to the process instance and created under the process user's UID.
            SDK.getBOAPI().create("BO_ACT_DATAID", bo, processExecutionContext.getProcessInstance().getId(), processExecutionContext.getUserContext().getUID());
        }

    }

    /**
     * EHSQ
     * @param jsonArray
     * @throws Exception
     */
    public String SendEHSQFile(JSONArray jsonArray) throws Exception {
        System.out.println("===jsonArray==="+jsonArray);

        com.evvalio.emm.util.AesUtil ao = new com.evvalio.emm.util.AesUtil();
        String system=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","system");
        String AES=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","AES");
        String EHSQUrl=SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration","EHSQUrl");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        // "yyyy-MM-dd HH:mm:ss" with the dashes, space and colons removed becomes a 14-digit
        // string, and the token data is system + "##" + that string.
        String s1 = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
        System.out.println("时间>>>>>>>>>>>>"+s1);
        String data = system + "##" + s1;
        String encrypt = ao.encrypt(data, AES);
        JSONObject jsonObject = new JSONObject(new LinkedHashMap());
        jsonObject.put("system", system);
        jsonObject.put("token", encrypt);
        jsonObject.put("infos", jsonArray);

        HttpUtil httpUtil = new HttpUtil();
        System.out.println("jsonobject>>>>>>>>>>>>>>>>>>>"+jsonObject);

        String s = httpUtil.sendPost(jsonObject, EHSQUrl);
        System.out.println("发送到EHSQ是否是正确的>>>>>>>>>"+s);
        return s;
    }


    /**
     * 根据指定部门获取所有人员（包含子部门）并过滤掉已经按过的人
     *
     * @param depIds
     * @return
     */
    public ArrayList<String> getUser(String depIds, String sendType, String processid) {
        System.err.println("sendType=====>" + sendType);
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<String> arr_test = new ArrayList<>();
        // "1" takes the first-level departments of the company with this fixed id and ignores
        // depIds.
        if ("1".equals(sendType)) {
            //待发全公司
            List<DepartmentModel> departmentsByCompanyId =
                    SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");
            for (DepartmentModel departmentModel : departmentsByCompanyId) {
                String id = departmentModel.getId();
                if (departmentModel.isClosed()) {
                    continue;
                }
                // These two departments are always left out of the whole-company scope.
                if("e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id)||"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id)){
                    continue;
                }
                System.err.println("==depName=====>" + departmentModel.getName());
                getUserList(arr_test, arr, id, processid);
            }
        } else {
            // With sendType other than "1" and empty depIds, the empty list is returned.
            if (UtilString.isNotEmpty(depIds)) {
                String[] split = depIds.split(",");
                for (String depId : split) {
                    getUserList(arr_test, arr, depId, processid);
                }
            }
        }
        System.err.println(SDK.getProcessAPI().getInstanceById(processid) + "_得到的总人数为：" + arr_test.size());
        System.err.println(SDK.getProcessAPI().getInstanceById(processid) + "_得到的过滤后的人数为：" + arr.size());
        return arr;
    }

    /**
     * Adds the department's users, then descends into sub-departments. arr is shared across all
     * departments, so a user in two departments is added once. A user filtered out by
     * BO_ACT_DATAID is not in arr and can be counted again in arr_test.
     */
    public void getUserList(ArrayList<String> arr_test, ArrayList<String> arr, String departmentId, String processid) {
        List<UserModel> userModelList;
        userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
        for (UserModel userModel : userModelList) {
            if (userModel.isClosed()) {
                continue;
            }
            if(arr.contains(userModel.getUID())){
                continue;
            }
            arr_test.add(userModel.getUID());
            // One BO query per user. A user with a row for this process has already been messaged
            // and is not added to arr.
            BO boList = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_DATAID", true).addQuery("PROCESSID=", processid)).addQuery("USER_ID=", userModel.getUID())).detail();
            if (boList == null) {
                arr.add(userModel.getUID());
            }
        }
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        // Descends only when the cached department model reports sub-departments.
        if (departmentById.isExistSubModelOfCache()) {
            getSubDepartments(arr_test, arr, departmentById, processid);
        }
    }

    /**
     * 递归获取指定部门的所有子部门并获取子部门中的人员
     * @param arr
     * @param departmentById
     */
    public void getSubDepartments(ArrayList<String> arr_test, ArrayList<String> arr, DepartmentModel departmentById,  String processid) {
        if (departmentById.isClosed()) {
            return;
        }
        List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
        for (DepartmentModel departmentModel : subDepartments) {
            if (departmentModel.isClosed()) {
                continue;
            }
            String id = departmentModel.getId();
            List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
            for (UserModel userModel : userModelList) {
                if (userModel.isClosed()) {
                    continue;
                }
                if(arr.contains(userModel.getUID())){
                    continue;
                }
                arr_test.add(userModel.getUID());
                // Same BO_ACT_DATAID filter as getUserList, so both levels apply the same rule.
                BO boList = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_DATAID", true).addQuery("PROCESSID=", processid)).addQuery("USER_ID=", userModel.getUID())).detail();
                if (boList == null) {
                    arr.add(userModel.getUID());
                }
            }
            //递归
            boolean subDepartment = SDK.getORGAPI().isExistSubDepartment(id);
            if (subDepartment) {
                getSubDepartments(arr_test, arr, SDK.getORGAPI().getDepartmentById(id),processid);
            }
        }
    }

    //将处理多个数据的方法封装为一个
    public void course(List<String[]> list,long startTime,JSONObject jsonObject,ProcessExecutionContext processExecutionContext){
        ExecutorService service = Executors.newFixedThreadPool(4);
        service.execute(new Runnable() {
            @Override
            public void run() {
                int i = 0;
                for (String[] resrt : list) {
                    // On the last batch, the log row written by createReadLog is updated before
                    // that batch is sent, so ENDTIMES does not include the last send. If the row
                    // is missing, NullPointerException ends the task and the last batch is not
                    // sent.
                    if (list.size()-1 == i) {
                        long endTime = System.currentTimeMillis();
                        long time = (endTime - startTime);
                        // Whole hours from milliseconds: 5,400,000 ms gives 5400 s, then 90 min,
                        // then 1.
                        long itmes=time/1000/60/60;
                        //更新日志记录
                        BO bo_eu_pal_read_log = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_EU_PAL_READ_LOG", true).addQuery("PROCESSID = ", processExecutionContext.getProcessInstance().getId())).detail();
                        bo_eu_pal_read_log.set("ENDTIMES", endTime);
                        bo_eu_pal_read_log.set("TIMECOUNT", itmes);
                        SDK.getBOAPI().update("BO_EU_PAL_READ_LOG", bo_eu_pal_read_log);
                    }

                    try {
                        // Only DocumentException is caught, so a failed batch is printed and the
                        // next one is still sent.
                        SendOARead(jsonObject,processExecutionContext, resrt);
                    } catch (DocumentException e) {
                        e.printStackTrace();
                    }

                    i++;
                }
            }
        });
        service.shutdown();
    }

    //读取日志BO
    public void createReadLog(ProcessExecutionContext processExecutionContext,JSONObject jsonObject,String[] users,long startTime){
        BO bo_Read_log=new BO();
        bo_Read_log.set("USREID",processExecutionContext.getUserContext().getUID());
        bo_Read_log.set("DEPID", processExecutionContext.getUserContext().getDepartmentModel().getId());
        bo_Read_log.set("BUNAME", processExecutionContext.getUserContext().getUserModel().getExt4());
        bo_Read_log.set("TITLE", jsonObject.get("title"));
        bo_Read_log.set("PROCESSID", processExecutionContext.getProcessInstance().getId());
        // This is the split length, so no recipients still counts 1.
        bo_Read_log.set("SENDNUM", users.length);

        //新增参阅部门数，参阅范围名字，参阅范围数量，参阅职位，参阅职位数量，参阅职级，参阅职级数量
        BO bo_act_coe_publishs = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
        //参阅方式
        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        bo_Read_log.set("SEND_SCOP", send_scop);

        //参阅部门数量
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        if(UtilString.isNotEmpty(SEND_SCOPE_ORG)){
            String [] resulr=SEND_SCOPE_ORG.split(",");
            bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
        }
        //参阅职位数量
        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if(UtilString.isNotEmpty(SEND_SCOPE_POST)){
            String [] resulr=SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
        }
        //参阅职级数量
        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if(UtilString.isNotEmpty(SEND_SCOPE_LEVEL)){
            String [] resulr=SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
        }
        // Milliseconds since the epoch. course subtracts this from its end time to get TIMECOUNT.
        bo_Read_log.set("STARTTIMES", startTime);
        SDK.getBOAPI().createDataBO("BO_EU_PAL_READ_LOG", bo_Read_log, processExecutionContext.getUserContext());

    }

    //新增列表：创建知识
    public void createKmsByNew(BO bo,String wsId,JSONArray filed,ProcessExecutionContext processExecutionContext,BO bo_act_coe_publish,String uid){
        OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();
        String publishfileid = bo.getString("PUBLISHFILEID");
        filed.add(publishfileid);
        String sql_n="select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n,new Object[]{publishfileid});
        if(StringUtils.isEmpty(map.getString("EXT4"))){
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0);
            String level="";
            // Removes every zero after the dot when ".00" occurs: "3.001" splits into ["3","001"]
            // and becomes "3.1". Versions without ".00", such as "1.5", are kept.
            if(map.getString("PLVER").contains(".00")){
                String[] plvers = map.getString("PLVER").split("\\.");
                plvers[1] = plvers[1].replaceAll("0","");
                level=plvers[0]+"."+plvers[1];
            }else{
                level=map.getString("PLVER");
            }
            // For example, name "Sales" with level "1.5" gives "SalesV1.5".
            params_create.put("knwlName", map.getString("PLNAME")+"V"+level);
            params_create.put("isComment", true);
            params_create.put("isRate", true);
            // Every entry gets the same fixed far-future valid date, commenting and rating on,
            // online level 1, and createUser "admin".
            params_create.put("validDate", "2099-12-31");
            params_create.put("onlineLevel", 1);
            params_create.put("createUser", "admin");
            params_create.put("cardContext", "");
            params_create.put("sid", processExecutionContext.getUserContext().getSessionId());


            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
            System.out.println("ro_create================"+ro_create);

            // The card id is read from the response data map. A failed call or missing key throws,
            // ending the list loops through ProcessData's catch.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();

            //加权限
            JSONArray jsonArray1 = new JSONArray();

            // SEND_SCOP "0" with only departments set grants the departments. "0" with a position
            // or rank set grants each user in uid. Any other value grants every row of
            // ORGDEPARTMENT.
            if(bo_act_coe_publish.getString("SEND_SCOP").equals("0")){
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                if(StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL"))&&StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))){
                    String[] strs = departId.split(",");
                    for(String departmentid : strs){
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                }else{
                    // split drops uid's trailing comma. The HashSet removes duplicates but loses
                    // order, and an empty uid yields one user entry with an empty id.
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    HashSet h = new HashSet<>(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            }else {
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT",new Object[0]);
                for(RowMap depaid : select_id_from_orgdepartment){
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType", "department");
                    jsonObjecta.put("assignmentId", id);
                    jsonArray1.add(jsonObjecta);
                }
            }

            AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);

            //将knwlID回写到版本管控的列表EXT4-----更新的
            String update_sql="UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'and PLMETHODID !='process.framework'                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            // The update only matches process rows outside process.framework, outside the listed
            // names and outside the listed parent ids. For any other row it updates 0 rows, EXT4
            // stays empty, and creadteFile cannot find the row.
            int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为："+publishfileid+"版本为：的知识对应的资产库的EXT4的影响行数为"+update);

            //创建附件
            creadteFile(processExecutionContext,"BO_ACT_COE_PUBLISH_N",processExecutionContext.getUserContext(),cardId,"PUBLISHFILEID = ");
        }

    }

    //变更列表：创建知识
    public void CreateKmsByupdate(BO bo ,String wsId,JSONArray filed,ProcessExecutionContext processExecutionContext,BO bo_act_coe_publish,String uid){
        /**
         * 变更步骤
         *  1.获取变更列表的变更后文件id
         *  2.更新其EXT4字段
         *  3.创建新知识
         *  4.将知识id 回写到EXT4
         *  5.挂载文件
         */
        //先置空变更后文件的EXT4，为空则创建新知识并将知识id回写到EXT4
        OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
        // Local only. ProcessData reads wsId itself for the sync.
        wsId = model.getWsId();
        String publishfileid = bo.getString("CHANGEDFILEIDNEW");
        filed.add(publishfileid);
        //先将文件的EXT4置空
        DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});
        String sql_n="select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
        if(StringUtils.isEmpty(map.getString("EXT4"))){
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0);
            String level="";
            if(map!=null){
                if(map.getString("PLVER").contains(".00")){
                    String[] plvers = map.getString("PLVER").split("\\.");
                    plvers[1] = plvers[1].replaceAll("0","");
                    level=plvers[0]+"."+plvers[1];
                }else{
                    level=map.getString("PLVER");
                }
            }
            // Same naming rule as for new files: PLNAME + "V" + level.
            params_create.put("knwlName", map.getString("PLNAME")+"V"+level);
            params_create.put("isComment", true);
            params_create.put("isRate", true);
            params_create.put("validDate", "2099-12-31");
            params_create.put("onlineLevel", 1);
            params_create.put("createUser", "admin");
            params_create.put("cardContext", "");
            params_create.put("sid", processExecutionContext.getUserContext().getSessionId());


            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
            System.out.println("ro_create================"+ro_create);

            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();


            //加权限
            JSONArray jsonArray1 = new JSONArray();
            // Same three access cases as createKmsByNew, driven by the same form fields and uid.
            if(bo_act_coe_publish.getString("SEND_SCOP").equals("0")){
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                if(StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL"))&&StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))){
                    String[] strs = departId.split(",");
                    for(String departmentid : strs){
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                }else{
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    HashSet h = new HashSet<>(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }
                }
            }else {
                List<RowMap> select_id_from_orgdepartment = DBSql.getMaps("select ID from ORGDEPARTMENT",new Object[0]);
                for(RowMap depaid : select_id_from_orgdepartment){
                    String id = depaid.getString("ID");
                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType", "department");
                    jsonObjecta.put("assignmentId", id);
                    jsonArray1.add(jsonObjecta);
                }
            }


            AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);

            //将knwlID回写到版本管控的列表EXT4-----更新的
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'and PLMETHODID !='process.framework'                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            // Same row filters as for new files. A row outside them keeps an empty EXT4, and the
            // attachment step finds nothing.
            int update1 = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update1);
            //创建附件
            creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_C", processExecutionContext.getUserContext(), cardId, " CHANGEDFILEIDNEW=");
        }

        /**
         * 此处回写变更前的文件EXT4内容
         */
        String publishfileid_old=bo.getString("CHANGEFILEID");
        String sql_c="select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        // The old file's row. If it is missing, NullPointerException ends the list loops through
        // ProcessData's catch.
        RowMap map1 = DBSql.getMap(sql_c,new Object[]{publishfileid_old});
        // Only an old file that has a card is withdrawn. The cancel result is ignored and EXT4 is
        // cleared either way.
        if(StringUtils.isNotEmpty(map1.getString("EXT4"))){
            //调用取消发布知识
             CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(),map1.getString("EXT4"));
            //EXT4重新置空
            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
        }

    }




}
