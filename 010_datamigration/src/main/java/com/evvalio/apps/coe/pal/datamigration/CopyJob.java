/*
 * Runs as a scheduled job that pushes to-be-read notices for one published process instance to an
 * external service over SOAP. execute reads the instance's publish row and turns its scope (type,
 * organizations, posts, levels) into a user list through getSendList and its helpers. It drops
 * users already in BO_EU_REQUIRE_DATA and cuts the rest into batches of 20. course hands the
 * batches to a five-thread pool, each task calling SendOARead, then retries pending accounts one
 * by one, alerts admin when BO_EU_READ_COUNT holds rows for the process, and marks the task ended.
 * Results pass between these steps only through database tables and the sendTotal field.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.apps.coe.pal.datamigration.Utils.UtilUrl;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Implements the platform's IJob so the scheduler calls execute; one instance serves the whole
 * run, including the pool threads started by course.
 */
public class CopyJob implements IJob {
    /**
     * Written into SENDNUM when SendOARead or secondSendOARead creates a real-time statistics row;
     * this class never assigns it, so it holds the int default 0 when read, on whichever pool
     * thread reads it.
     */
    private int sendTotal;

    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The job parameter is taken as the process instance id; every later query and every
        // stored row is keyed on it.
        String processInstId = SDK.getJobAPI().getJobParameter(jobExecutionContext);//前台传递参数

        System.err.println("推送OA待阅执行开始====>");
        //程序开始时间
        long startTime = System.currentTimeMillis();

        ArrayList<String> sendList = new ArrayList<>();
        String new_uid = "";
    
        ProcessInstance pc = SDK.getProcessAPI().getInstanceById(processInstId);

        // Same publish-row query that SendOARead repeats for each batch; only a row with
        // OPTIONTYPE set is taken, and getSendList reads its scope fields from it.
        BO bo_act_coe_publish1 = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", pc.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();

        //创建一个json对象用于存储数据及后续请求
        JSONObject jsonObject = new JSONObject(new LinkedHashMap());

        int count = 1;
        int count2 = 1;
        int count3 = 1;

        // getSendList returns the final recipient list; for a scope type other than "1" with no
        // organization, post or level set, it is empty.
        sendList = getSendList(pc, bo_act_coe_publish1, jsonObject);

        //根据人员集合，分组，调用待阅接口，插入数据，并且后台实时统计执行情况
        ArrayList<String> arr = new ArrayList<>();
        //打印数据
        System.out.println("titile==============" + pc.getTitle());
        System.out.println("sendList==============" + sendList.toString());
        System.out.println("sendList.size()==============" + sendList.size());

        ArrayList<String[]> userList_array = new ArrayList<String[]>();
        //存储单个账号
        ArrayList<String> userList_string = new ArrayList<String>();

        ProcessInstance pis = SDK.getProcessAPI().createBOProcessInstance("obj_c14a0187c4d0463baa22752711f65947", "admin", "OA补充发送手动清单");

        //先去-->BO_EU_REQUIRE_DATA表中查询，根据processid去匹配，已存在记录的账号不再发送
        ArrayList<String> list = new ArrayList<>();

        // One lookup per recipient: an account is kept only when BO_EU_REQUIRE_DATA has no row for
        // this process and user, so accounts recorded there are not pushed again by this job.
        for (String user_id : sendList) {
            BO bo_eu_require_data = (BO) SDK.getBOAPI().query("BO_EU_REQUIRE_DATA", true).addQuery("PROCESS_ID = ", processInstId).addQuery("USER_ID=", user_id).detail();

            if (bo_eu_require_data != null) continue;

            list.add(user_id);
        }


        //使用"," 拼接字符串
        String s = new_uid;
        // Joins the kept accounts with commas, e.g. [u1,u2,u3] becomes "u1,u2,u3", which is split
        // back into an array below.
        new_uid = String.join(",", list);

        //计时器开始
        long start_time = System.currentTimeMillis();

        // Splitting an empty string yields one element, so with no kept accounts users is [""] and
        // a single batch holding one empty account string goes to course.
        String[] users = new_uid.split(",");  // 拼接后符号
        System.out.println("new_uid>>>>>>>>>>>>>>" + users.length);
        System.out.println("new_uids>>>>>>>>>>>>>>" + users);

        // Batch size; the copyOfRange calls below use the literal 20, so this value and those
        // literals have to be changed together.
        int length = 20;

        // Remainder that decides whether a trailing partial batch is needed: 45 accounts give ys
        // 5, so batches cover indexes 0-19, 20-39 and then 40-44.
        int ys = users.length % length;

        // Exact multiple, e.g. 40 accounts: size is 2, giving two full batches and no remainder
        // batch.
        if (ys == 0){
            //生成几个人员批次走待阅即按照20划分多少批次
            int size = users.length / length;

            int flag =0;

            List<String[]> lists = new LinkedList<>();

            for (int i=0;i < size;i++){

                // copyOfRange's end index is exclusive, so each slice holds exactly 20 accounts
                // starting at flag, and flag then moves to the next slice.
                String[] redata = Arrays.copyOfRange(users, flag, flag + 20);

                lists.add(redata);
                flag = flag + 20;
            }

            //调用线程并发执行批量推送
            try {
                // course blocks until every batch has been handled; an exception it throws is
                // printed and execute returns normally, so the scheduler sees no job failure.
                course(lists,startTime,jsonObject,pc,list);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }else{
            //生成几个人员批次走待阅即按照20划分多少批次
            int size = users.length / length;
            int flag = 0;
            List<String[]> lists = new LinkedList<>();
            for (int i=0;i < size;i++){

                String[] redata = Arrays.copyOfRange(users, flag, flag + 20);

                lists.add(redata);
                flag = flag + 20;
            }

            // Trailing batch of ys accounts; with fewer than 20 accounts size is 0 and this is the
            // only batch, e.g. 7 accounts give one batch of 7.
            String[] redata2 = Arrays.copyOfRange(users, flag, flag + ys);
            lists.add(redata2);

            //调用线程并发执行批量推送
            try {
                course(lists,startTime,jsonObject,pc,list);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //并发执行线程类
    public void course(List<String[]> list,long startTime,JSONObject jsonObject,ProcessInstance processInstance,ArrayList<String> sendList) throws Exception {
        // Pushes every batch concurrently, then runs the follow-up that must wait for all of them:
        // it reads back the accounts that batches stored as pending in BO_EU_READ_COUNT, retries
        // them one at a time, alerts admin and sets ISTASKEND. startTime is the job's start and
        // only feeds the duration printout.
        boolean[] flag = {false};

        // One count per batch; each task counts down exactly once, so await returns only after all
        // batches have finished, whether they succeeded or threw.
        CountDownLatch countDownLatch = new CountDownLatch(list.size());

        // At most five batches are pushed at the same time; further batches wait in the pool's
        // queue until a thread frees up.
        final ExecutorService service = Executors.newFixedThreadPool(5);

        int m =0;
        for (int i = 0;i<list.size();i++){
            // Effectively final copy of the loop index for the anonymous Runnable, which uses it
            // to pick its own batch from the shared list.
            final int finalI = i;
            service.execute(new Runnable() {
                @Override
                public void run() {
                    System.out.println("最后一个数组是什么>>>>>>>"+Arrays.asList(list.get(finalI)).size());

                    String userIds = "";
                    //将本批次账号拼接成逗号分隔的字符串后推送待阅
                    userIds = StringUtils.join(list.get(finalI), ",");
                    System.out.println("userIDs>>>>>>>>>>>>>>>"+userIds);
                    try {
                        // Each batch is tagged "批量推送", so SendOARead records it as a batch push
                        // and skips the update it performs only for single-account pushes.
                        SendOARead(processInstance,userIds,"批量推送");
                    } catch (DocumentException e) {
                        e.printStackTrace();
                    } finally {
                        // In finally so the latch is released even when SendOARead throws,
                        // unchecked exceptions included; otherwise await below would block
                        // forever.
                        countDownLatch.countDown();
                    }
                }

            });
            m++;
        }
        //等待所有批次执行完毕

        countDownLatch.await();
        // Called after await, when every task has passed its countDown, so it only lets the pool's
        // threads end.
        service.shutdown();

        // await returns only when the count has reached zero; an InterruptedException propagates
        // out of course to execute instead.
        if (countDownLatch.getCount() == 0){

            try {
                //查询推送失败待处理的账号

                String sqls = "SELECT NAME FROM BO_EU_READ_COUNT WHERE PROCESSID = ? AND RESULT = '待处理'";
                // These are the accounts that SendOARead recorded as 待处理 because the batch push
                // did not return status "true" or the process has no task of the approve activity.
                List<RowMap> List1 = DBSql.getMaps(sqls, new Object[]{processInstance.getId()});

                //存在推送失败记录时，对失败账号逐个再推送一次

                if(List1.size() != 0){
                    System.err.println(processInstance.getTitle()+"批量推送失败后执行二次推送=======>"+List1.size());

                    // Each pending account is handled separately; an exception for one account is
                    // swallowed by the catch below so the remaining accounts are still processed.
                    for (RowMap rowMap : List1) {
                        try {
                            ArrayList<String> secondUserList = new ArrayList<String>();

                            // The list holds one account, so the join further down yields just
                            // that NAME, and the single-account update in SendOARead, which
                            // matches NAME against the whole string, finds its row.
                            secondUserList.add(rowMap.getString("NAME"));
                            System.err.println(processInstance.getTitle()+"二次推送账号=======>"+secondUserList);

                            // Checked for every pending account: when a BO_ACT_EXECUTIVE_TASK row
                            // with TASKSTATUS 2 exists for this process, no retry is sent at all.
                            BO executiveTaskBO = (BO) SDK.getBOAPI().query("BO_ACT_EXECUTIVE_TASK").addQuery("TASKID=",processInstance.getId()).addQuery("TASKSTATUS=",2).detail();

                            if(executiveTaskBO != null){
                                //只存储失败记录，不再推送
                                List<BO> recordFailLists = new ArrayList<BO>();

                                // Iterates all pending accounts, not just the current one, and
                                // stores a new pending row of type "批量推送" for each, so every one
                                // of them then appears in the table a second time.
                                for (RowMap oneuserId : List1) {
                                    //存储推送失败记录
                                    BO bo = new BO();
                                    bo.set("TITLE",processInstance.getTitle());
                                    bo.set("NAME",oneuserId.getString("NAME"));
                                    bo.set("TYPE","批量推送");
                                    bo.set("RESULT","待处理");
                                    bo.set("PROCESSID",processInstance.getId());
                                    // An exception in this department lookup is caught below, so
                                    // no rows are stored on this pass and the loop moves on to the
                                    // next pending account.
                                    bo.set("DEPNAME",SDK.getORGAPI().getUser(oneuserId.getString("NAME")).getDepartmentId());

                                    recordFailLists.add(bo);

                                }

                                SDK.getBOAPI().create("BO_EU_READ_COUNT",recordFailLists,processInstance.getId(),processInstance.getCreateUser());

                                // Returns from course, so the duration printout, the admin alert
                                // and the ISTASKEND update are all skipped in this case.
                                return;
                            }

                            //对失败账号单独再推送一次
                            SendOARead(processInstance,StringUtils.join(secondUserList, ","),"单个账号推送");

                        } catch (Exception e) {
                            //二次推送失败时忽略
                        }
                    }
                }


                //程序结束时间
                long endTimes = System.currentTimeMillis();

                // Integer division truncates to whole minutes: a run of 150000 ms prints 2, and
                // anything under 60000 ms prints 0.
                System.err.println(processInstance.getTitle()+"推送OA待阅执行完毕====>用时："+((endTimes - startTime)/1000/60)+"分钟");



                //存储告警信息
                //查询存储有无数据
                List<BO> readCountBO = SDK.getBOAPI().query("BO_EU_READ_COUNT").addQuery("PROCESSID=",processInstance.getId()).list();
                // Any row for the process counts, including ones already marked as re-pushed, so
                // one failure at any point of the run triggers the alert.
                if(readCountBO.size()>0){
                    //进行告警
                    SDK.getNotificationAPI().sendMessage("admin", "admin", "文件名称:" + processInstance.getTitle() + "文件有失败记录，请及时处理！！！");
                }

                //标记任务结束
                DBSql.update("UPDATE BO_ACT_EXECUTIVE_TASK SET ISTASKEND='2' WHERE TASKID = ?", new Object[]{processInstance.getId()});

            } catch (Exception e) {
                // Catches any failure in the follow-up work, not only interruptions; a failure
                // before the final update leaves ISTASKEND unchanged.
                System.out.println("等待中断异常");
            }

        }else{
            System.out.println("超过等待时间，部分任务未执行完毕");
        }

    }

    //批量存储执行数
    public void InsertBO(JSONObject jsonObject,ProcessInstance processInstance,String userIds,String type){

        // Records one BO_EU_JSIS_DATA row per call holding the process id and the comma-joined
        // accounts, created under the process's creator.
        BO bo = new BO();

        bo.set("PROCESSID",processInstance.getId());
        bo.set("USERIDS",userIds);

        SDK.getBOAPI().create("BO_EU_JSIS_DATA",bo,processInstance.getId(),processInstance.getCreateUser());

    }

        //二次推送失败重试工作
        public void secondSendOARead(JSONObject jsonObject,ProcessInstance processInstance,List<String> idList,String type) throws DocumentException {
            // Pushes the given accounts through the same SOAP exchange as SendOARead, but with a
            // payload supplied by the caller and without the task lookup, pending records or
            // timing log; it returns at once for an empty list.
            System.out.println("idList========="+idList.toString());

            String processInstId = processInstance.getId();

            if(idList.size() == 0){
                return;
            }

            String userIds =  StringUtils.join(idList, ",");

            // Overwrites userList on the caller's JSON object, so one object shared by concurrent
            // calls would carry whichever list was set last.
            jsonObject.put("userList", userIds);

            //生成xml样式
            String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.sample-oa.example\">\n" +
                    "   <soapenv:Header/>" +
                    "   <soapenv:Body>" +
                    "      <web:service>" +
                    "         <web:in0><![CDATA["
                    + jsonObject
                    + "]]>" +
                    "         </web:in0>" +
                    "      </web:service>" +
                    "   </soapenv:Body>" +
                    "</soapenv:Envelope>";

            //配置参数
            String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");//待阅应用接口

            //创建url客户端并发请求
            UtilUrl uc=new UtilUrl();

            String url = readurl;
            // The reply is expected to be a SOAP envelope; the steps below walk Envelope, Body,
            // serviceResponse and out, and dom4j's element returns null for a missing child, so an
            // unexpected reply throws on the next call.
            String postSoap=uc.doPostSoap(url, xmlStr, "");//获取请求之后待阅接口的返回值

            //字符串转成xml格式
            Document document = DocumentHelper.parseText(postSoap);
            Element rootElement = document.getRootElement();

            Element body = rootElement.element("Body");

            Element serviceResponse = body.element("serviceResponse");

            Element result = serviceResponse.element("out");

            // The text of out is itself JSON with a status string and a data string holding an
            // array of user/dataid pairs.
            String resultString = result.getData().toString();
            JSONObject jsonObject1 = JSON.parseObject(resultString);

            System.out.println("jsonObject1==============="+jsonObject1);

            String datas = jsonObject1.getString("data");
            System.out.println("data================="+datas);

            String status = jsonObject1.getString("status");
            System.out.println("推送》》》》》》》》》》》》"+status);

            // Only the exact string "true" counts as success; any other status leaves no record at
            // all in this method.
            if("true".equals(status)){
                //将参数转换成JSONArray
                JSONArray resultArray = JSONObject.parseArray(datas);

                // Reports idList.size(), the number of accounts requested, not the number of
                // entries the service returned.
                System.out.println(processInstance.getTitle() +"待阅推送成功："+ idList.size() + "人");
                //判断返回的字符串长度大于0，则说明存在返回值，即代表推送成功  只存储推送成功
                if (resultArray.size() > 0) {

                    List<BO> recordLists = new ArrayList<BO>();
                    BO bo = null;

                    //获取当前时间戳
                    long startTime2 = System.currentTimeMillis();

                    //遍历
                    for (int j = 0; j < resultArray.size(); j++) {
                        // Each returned entry becomes one BO_ACT_DATAID row; unlike SendOARead,
                        // this method also stores the user's department in USERDEP.
                        JSONObject jsonObject2 = resultArray.getJSONObject(j);

                        String user = jsonObject2.get("user").toString();
                        String dataid = jsonObject2.get("dataid").toString();

                        //存储关联数据id
                        bo = new BO();
                        bo.set("TITLE", processInstance.getTitle());
                        bo.set("PROCESSID", processInstance.getId());
                        bo.set("USER_ID",user);
                        bo.set("USERDEP",SDK.getORGAPI().getUser(user).getDepartmentId());

                        bo.set("DATAID", dataid);
                        bo.set("RESULT", status);
                        bo.set("SENDTYPE", "1");
                        bo.set("READSTATE", "未读");
                        bo.set("TYPE",type);//存储属于批量推送的数据还是单账号推送的数据

                        recordLists.add(bo);

                        //更新统计表：存在则修改，不存在则新建

                        BO oa_real_time = (BO) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId()).detail();

                        //查询OA推送总数
                        String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND SENDTYPE = '1'";
                        // Counts BO_ACT_DATAID rows already stored for the process; this batch's
                        // rows are created only after the loop, so with 40 earlier rows and 20 new
                        // ones SENDNUMSJ is set to 40 during this call.
                        List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[]{processInstId});

                        // The statistics row is looked up again for each entry, so once the first
                        // entry has created it, later entries take the update branch.
                        if (oa_real_time != null) {
                            //如果存在则修改字段完成人数量
                            DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ = ? WHERE PROCESSID = ?", new Object[]{String.valueOf(mapsy.size()), processInstance.getId()});
                        } else {
                            //新建一次
                            BO realTimeBO = new BO();
                            realTimeBO.set("USREID", user);//用户id
                            realTimeBO.set("DEPID",SDK.getORGAPI().getUser(user).getDepartmentId());//用户组织
                            realTimeBO.set("BUNAME",SDK.getORGAPI().getUser(user).getExt4());//用户BU
                            realTimeBO.set("TITLE", processInstance.getTitle());//标题
                            realTimeBO.set("PROCESSID", processInstance.getId());//进程id
                            realTimeBO.set("SENDNUMSJ", 1);//发送数量
                            // sendTotal is copied as it stands at creation time; later updates
                            // only change SENDNUMSJ.
                            realTimeBO.set("SENDNUM", sendTotal);//实际推送数量

                            SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME", realTimeBO, processInstance.getId(), processInstance.getCreateUser());

                        }
                    }

                    //存储一次待阅推送成功的数据
                    SDK.getBOAPI().create("BO_ACT_DATAID", recordLists, processInstance.getId(), processInstance.getCreateUser());

                    //程序结束时间
                    long endTime2 = System.currentTimeMillis();

                    System.err.println(processInstance.getTitle()+"二次批量插入OA待阅数据====>用时："+(endTime2 - startTime2) / 1000+"秒");
                }

                //修改推送记录结果
                if("单个账号推送".equals(type)){
                    //修改当前进程存储的待推送信息即可
                    DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
                }
            }
        }

    //推送待阅工作
    public void SendOARead(ProcessInstance processInstance,String userIds,String type) throws DocumentException {

        // Pushes one batch of comma-joined accounts to the to-be-read service and records the
        // outcome: returned ids go to BO_ACT_DATAID along with a BO_EU_OA_READ_LOG timing row,
        // while a status other than "true" or a missing task stores each account as pending in
        // BO_EU_READ_COUNT, which course later reads back. Several pool threads run it at once.
        String processInstId = processInstance.getId();

        // Queried again for every batch; PROCESS_TITLE from this row fills both the title and the
        // remark of the payload.
        BO bo_act_coe_publish1 = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstance.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();

        // Selects the process's tasks at one fixed activity definition; the first row returned
        // supplies the task id used in both links.
        String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = ? AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' ";

        //获取第一个待办也就是表单
        List<RowMap> taskMaps = DBSql.getMaps(sql, new Object[]{processInstance.getId()});
        // When no task of that activity exists, taskInd is null and so is the task instance.
        String taskInd = taskMaps.isEmpty() ? null : taskMaps.get(0).getString("ID");

        TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
        //流程没有该节点的任务（如发布申请尚未审批）时不推送，本批次账号逐个存储失败记录
        if (ta == null) {
            List<BO> noTaskFailLists = new ArrayList<BO>();
            // split keeps every account of the batch, so each gets its own pending row; an account
            // the org API does not resolve gets an empty department.
            for (String userId : userIds.split(",")) {
                BO bo = new BO();
                bo.set("TITLE",processInstance.getTitle());
                bo.set("NAME",userId);
                bo.set("TYPE",type);
                bo.set("RESULT","待处理");
                bo.set("PROCESSID",processInstId);
                UserModel user = SDK.getORGAPI().getUser(userId);
                bo.set("DEPNAME",user == null ? "" : user.getDepartmentId());
                noTaskFailLists.add(bo);
            }
            SDK.getBOAPI().create("BO_EU_READ_COUNT",noTaskFailLists,processInstance,UserContext.fromUID(processInstance.getCreateUser()));
            // Returns before any SOAP request, so no BO_EU_OA_READ_LOG row is written for this
            // batch.
            return;
        }

        String portalUrl  = SDK.getPortalAPI().getPortalUrl();
        // Desktop link that opens this process and task through the portal; both ids come from the
        // lookups above.
        String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processInstance.getId() + "&taskInstId=" + taskInd;
        // Mobile counterpart of url with the same process and task ids; the two go into the
        // payload as pcurl and mobileurl.
        String mobileurl = "https://bpm.sample-corp.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId="+processInstance.getId()+"&taskInstId="+taskInd;
        // Formats the push time as year-month-day for the date field; a new SimpleDateFormat is
        // built per call, so pool threads do not share one.
        SimpleDateFormat sdf =   new SimpleDateFormat( "yyyy-MM-dd" );
        Timestamp endTime = new Timestamp(System.currentTimeMillis());


        //创建一个json对象用于存储数据及后续请求
        JSONObject jsonObjects = new JSONObject(new LinkedHashMap());
        jsonObjects.put("action", "read");//read是待阅
        // The title gets one leading space; remark carries the same PROCESS_TITLE without it.
        jsonObjects.put("title", " "+ bo_act_coe_publish1.getString("PROCESS_TITLE") + "");//待办的标题
        // dept and user describe the task's handler from getTarget, not the recipients; recipients
        // travel only in userList.
        jsonObjects.put("dept",SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());//任务处理人的部门编号
        String target = ta.getTarget();
        jsonObjects.put("user",target);//任务处理人
        jsonObjects.put("date", sdf.format(endTime));//创建日期
        jsonObjects.put("remark", bo_act_coe_publish1.getString("PROCESS_TITLE"));//备注，这里将任务标题转入就可以
        jsonObjects.put("status", "0");//默认传0即可
        jsonObjects.put("dataid", processInstance.getId());//关联数据，流程实例id
        jsonObjects.put("pcurl",url);
        jsonObjects.put("mobileurl",mobileurl);

        long start_time = System.currentTimeMillis();
        System.out.println("待阅推送开始时间>>>>>>>>>>>>"+start_time);


        // Timing row for this request; it is stored only when the service reports success.
        BO bo_OA_read = new BO();
        // resrt is reused on failure to write one pending row per account; for "a,b,c" it holds
        // three accounts and FIR_NUMS is 3.
        String[] resrt = userIds.split(",");
        bo_OA_read.set("FIR_NUMS",resrt.length);//批次人数
        bo_OA_read.set("START_TIME",start_time);//接口开始请求时间

        jsonObjects.put("userList", userIds);

        //生成xml样式
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.sample-oa.example\">\n" +
                "   <soapenv:Header/>" +
                "   <soapenv:Body>" +
                "      <web:service>" +
                "         <web:in0><![CDATA["
                + jsonObjects
                + "]]>" +
                "         </web:in0>" +
                "      </web:service>" +
                "   </soapenv:Body>" +
                "</soapenv:Envelope>";

        //配置参数
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");//待阅应用接口

        // Logs the full request envelope, including every account in the batch, to the platform
        // console.
        SDK.getLogAPI().consoleInfo(xmlStr);

        //创建url客户端并发请求
        UtilUrl uc=new UtilUrl();

        String url2 = readurl;

        // Blocking HTTP call; the pool thread waits here, and this wait is what START_TIME and
        // HAVE_TIME bracket.
        String postSoap=uc.doPostSoap(url2, xmlStr, "");//获取请求之后待阅接口的返回值

        //字符串转成xml格式
        Document document = DocumentHelper.parseText(postSoap);
        Element rootElement = document.getRootElement();

        Element body = rootElement.element("Body");

        Element serviceResponse = body.element("serviceResponse");

        Element result = serviceResponse.element("out");

        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);

        System.out.println("jsonObject1==============="+jsonObject1);

        String datas = jsonObject1.getString("data");

        long have_time = System.currentTimeMillis();
        System.out.println("接收到返回的待阅ID时间>>>>>>>>>>>>>>>>"+have_time);
        bo_OA_read.set("HAVE_TIME",have_time);//接收到返回数据时间

        System.out.println("接收到返回的待阅耗时时间>>>>>>>>>>>>"+(have_time - start_time));
        // Round trip in milliseconds: a request started at 1000 and answered at 3500 stores 2500.
        bo_OA_read.set("SUM_TIME",(have_time - start_time));//待阅总耗时
        System.out.println("data================="+datas);

        String status = jsonObject1.getString("status");
        System.out.println("推送》》》》》》》》》》》》"+status);

        // An exception before this point, from the request or the parsing, propagates to the pool
        // task, which still counts down but leaves neither a log row nor pending rows for the
        // batch.
        if("true".equals(status)){
            //将参数转换成JSONArray
            JSONArray resultArray = JSONObject.parseArray(datas);

            // Local-storage timing starts here and is recorded even when the returned data array
            // is empty.
            long set_start_time = System.currentTimeMillis();
            bo_OA_read.set("SET_TIME",set_start_time);//本地存储开始时间

            //判断返回的字符串长度大于0，则说明存在返回值，即代表推送成功  只存储推送成功
            if (resultArray.size() > 0) {

                List<BO> recordLists = new ArrayList<BO>();

                //获取当前时间戳
                long startTime2 = System.currentTimeMillis();

                //遍历
                for (int j = 0; j < resultArray.size(); j++) {
                    // Same row layout as secondSendOARead except that no USERDEP is stored.
                    JSONObject jsonObject2 = resultArray.getJSONObject(j);

                    String user = jsonObject2.get("user").toString();
                    String dataid = jsonObject2.get("dataid").toString();

                    //存储关联数据id
                    BO bo5 = new BO();
                    bo5.set("TITLE", processInstance.getTitle());
                    bo5.set("PROCESSID", processInstance.getId());
                    bo5.set("USER_ID",user);
                    bo5.set("DATAID", dataid);
                    bo5.set("RESULT", status);
                    bo5.set("SENDTYPE", "1");
                    bo5.set("READSTATE", "未读");
                    bo5.set("TYPE",type);//存储属于批量推送的数据还是单账号推送的数据

                    recordLists.add(bo5);

                    //更新统计表：存在则修改，不存在则新建

                    BO oa_real_time = (BO) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId()).detail();

                    //查询OA推送总数
                    String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND SENDTYPE = '1'";
                    // Same count as in secondSendOARead, taken before this batch's rows are
                    // inserted after the loop.
                    List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[]{processInstId});

                    if (oa_real_time != null) {
                        //如果存在则修改字段完成人数量
                        DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ = ? WHERE PROCESSID = ?", new Object[]{String.valueOf(mapsy.size()), processInstance.getId()});
                    } else {
                        //新建一次
                        BO realTimeBO = new BO();
                        realTimeBO.set("USREID", user);//用户id
                        realTimeBO.set("DEPID",SDK.getORGAPI().getUser(user).getDepartmentId());//用户组织
                        realTimeBO.set("BUNAME",SDK.getORGAPI().getUser(user).getExt4());//用户BU
                        realTimeBO.set("TITLE", processInstance.getTitle());//标题
                        realTimeBO.set("PROCESSID", processInstance.getId());//进程id
                        realTimeBO.set("SENDNUMSJ", 1);//发送数量
                        realTimeBO.set("SENDNUM", sendTotal);//实际推送数量

                        SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME", realTimeBO,processInstance,UserContext.fromUID(processInstance.getCreateUser()));

                    }
                }

                //存储一次待阅推送成功的数据
                SDK.getBOAPI().create("BO_ACT_DATAID", recordLists, processInstance,UserContext.fromUID(processInstance.getCreateUser()));

                //程序结束时间
                long endTime2 = System.currentTimeMillis();

                System.err.println(processInstance.getTitle()+"批量插入OA待阅数据====>用时："+(endTime2 - startTime2) / 1000+"秒");
            }

            // SET_SUM_TIME spans parsing the array, building the rows and the BO_ACT_DATAID
            // insert.
            long set_end_time = System.currentTimeMillis();
            bo_OA_read.set("SET_END_TIME",set_end_time);//本地存储结束时间
            bo_OA_read.set("SET_SUM_TIME",(set_end_time - set_start_time));//本地获取返回ID存储耗时
            bo_OA_read.set("PROCESS_ID",processInstance.getId());

            // Written only on success; afterwards a single-account push marks its pending row as
            // re-pushed, and because that update matches NAME against the whole userIds string, it
            // hits only when exactly one account was sent.
            SDK.getBOAPI().create("BO_EU_OA_READ_LOG",bo_OA_read,processInstance,UserContext.fromUID(processInstance.getCreateUser()));

            //修改推送记录结果
            if("单个账号推送".equals(type)){
                //修改当前进程存储的待推送信息即可
                DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
            }

        }else{
            // Any status other than "true" marks every requested account pending, whatever the
            // service may have accepted.
            List<String> idList = Arrays.asList(resrt);
            //待阅推送失败，逐个账号存储失败记录
            BO bo4 = null;
            List<BO> recordFailLists = new ArrayList<BO>();

            if(idList.size() > 0){

                for (String userId : idList) {
                    System.out.println(processInstance.getTitle() +"待阅推送失败："+userId);

                    // The per-user try keeps one failing department lookup from dropping the other
                    // accounts; both branches store the same fields except DEPNAME.
                    try {
                        //存储推送失败记录
                        bo4 = new BO();
                        bo4.set("TITLE",processInstance.getTitle());
                        bo4.set("NAME",userId);
                        bo4.set("TYPE",type);
                        bo4.set("RESULT","待处理");
                        bo4.set("PROCESSID",processInstId);
                        bo4.set("DEPNAME",SDK.getORGAPI().getUser(userId).getDepartmentId());

                        recordFailLists.add(bo4);

                    } catch (Exception e) {
                        // If the per-user lookup throws, the fallback row keeps the account
                        // without a department.
                        bo4 = new BO();
                        bo4.set("TITLE",processInstance.getTitle());
                        bo4.set("NAME",userId);
                        bo4.set("TYPE",type);
                        bo4.set("RESULT","待处理");
                        bo4.set("PROCESSID",processInstId);
                        bo4.set("DEPNAME","");

                        recordFailLists.add(bo4);
                    }
                }

                System.out.println("recordFailLists========="+recordFailLists.size());

                // One insert for the whole batch; these are the rows course reads back as pending
                // once all batches are done.
                SDK.getBOAPI().create("BO_EU_READ_COUNT",recordFailLists,processInstance,UserContext.fromUID(processInstance.getCreateUser()));
            }
        }

    }

    //获取推送目标
    public ArrayList<String> getSendList(ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject) {

        //推送范围：类型、组织、岗位、等级
        String sendType = bo_act_coe_publish1.getString("SEND_SCOP");
        // SEND_SCOP "1" means every open department of a fixed company; for that type the org,
        // post and level values play no part in the result.
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");

        //用于最后存储符合条件的userlist
        ArrayList<String> userList = new ArrayList<String>();

        if("1".equals(sendType)){
            //全员推送
            userList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
        }else{

            // At most one of the seven branches below runs, since each tests a different
            // empty/non-empty combination; with none of the three set, userList stays empty.
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                //组织人员
                ArrayList<String> sendOrgList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);

                //按等级过滤组织人员，再并入岗位人员
                ArrayList<String> sendLevel = sendLevel(level,sendOrgList,instanceById,bo_act_coe_publish1,jsonObject);
                // Level narrows the organization users (intersection), then post users not yet
                // listed are appended (union): org {a,b,c}, level {b,c,d} and post {d,e} give
                // [b,c,d,e].
                userList = sendPost(post,sendLevel,instanceById,bo_act_coe_publish1,jsonObject);
            }

            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                //组织人员
                ArrayList<String> sendOrgList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
                // Union: post users are appended to the organization list, e.g. org {a,b} and post
                // {b,c} give [a,b,c].
                userList = sendPost(post,sendOrgList,instanceById,bo_act_coe_publish1,jsonObject);

            }

            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                //组织人员
                ArrayList<String> sendOrgList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
                // Intersection only: org {a,b,c} with level {b,d} gives [b].
                userList = sendLevel(level,sendOrgList,instanceById,bo_act_coe_publish1,jsonObject);
            }

            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                // Without an organization, the level set is taken from all users, then post users
                // are added to it.
                ArrayList<String> sendLevel2 = sendLevel2(level,userList,instanceById,bo_act_coe_publish1,jsonObject);
                userList = sendPost(post,sendLevel2,instanceById,bo_act_coe_publish1,jsonObject);
            }

            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isEmpty(level)) {
                userList = sendOrg(org,userList,instanceById,bo_act_coe_publish1,jsonObject,sendType);
            }

            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                userList = sendPost(post,userList,instanceById,bo_act_coe_publish1,jsonObject);
            }

            if (UtilString.isEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                userList = sendLevel2(level,userList,instanceById,bo_act_coe_publish1,jsonObject);
            }

        }


        return userList;
    }

    //按等级获取所有人员，不依赖上一步名单
    public ArrayList<String> sendLevel2(String level,ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject){

        // Returns every open user whose EXT2 matches one of the given levels, in query order; the
        // result starts from an empty list rather than from userList.
        String processid = instanceById.getId();

        ArrayList<String> userList_level = new ArrayList<>();
        //直接从orguser表获取

        if(StringUtils.isNotEmpty(level)){
            String[] ranks = level.split(",");
            String rankss = "";

            if(ranks.length ==1){
                rankss = "?";
            }else{
                // One placeholder per value so the levels are bound as parameters: three values
                // give "?,?,?".
                rankss = StringUtils.repeat("?,", ranks.length - 1) + "?";
            }

            String sql2 = "select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";
            // The split array is the parameter array, one value per placeholder; values keep any
            // spaces around the commas.
            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);

            for (RowMap rowMap : maps2) {
                String userId = rowMap.getString("USERID");

                //未冻结的用户加入名单
                boolean closed = SDK.getORGAPI().getUser(userId).isClosed();
                if(!closed){
                    userList_level.add(userId);
                }
            }
        }

        return userList_level;
    }

    //按岗位获取人员，已有的人不添加，未冻结才添加
    public ArrayList<String> sendPost(String post,ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject){

        // Adds open users holding any of the given position numbers to the list passed in and
        // returns that same list, so the caller's list is modified; users already present are
        // skipped before their closed state is looked up.
        String processid = instanceById.getId();
        //直接从orguser表获取

        if(StringUtils.isNotEmpty(post)){
            String[] posts = post.split(",");
            String postss = "";

            if(posts.length ==1){
                postss = "?";
            }else{
                // Three position numbers give "?,?,?"; a single one gives "?".
                postss = StringUtils.repeat("?,", posts.length - 1) + "?";
            }

            String sql = "select * from ORGUSER where POSITION_NO in ("+postss+") and  userno is not null";
            List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);

            for (RowMap rowMap : maps1) {
                String userId = rowMap.getString("USERID");

                //不在上一步名单中的才加入
                if(!userList.contains(userId)){
                    //未冻结的用户加入名单，最终并集
                    boolean closed = SDK.getORGAPI().getUser(userId).isClosed();

                    if(!closed){
                        userList.add(userId);
                    }
                }
            }
        }

        return userList;
    }

    /**
     * Replaces userList with the users of the given organizations, or of the whole company when
     * sendType is "1"; in any other case it returns userList unchanged.
     */
    public ArrayList<String> sendOrg(String org1,ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject,String sendType){

        String processid = instanceById.getId();
        //按照组织id去搜集处用户的id

        if(StringUtils.isNotEmpty(org1) || "1".equals(sendType)){

            long startTime2 = System.currentTimeMillis();
            userList = getUser(jsonObject,org1,sendType,processid);

            long endTime2 = System.currentTimeMillis();
        }

        return userList;
    }

    //按照等级从上一步名单中筛选人员
    public ArrayList<String> sendLevel(String level,ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject){

        // Intersection: keeps users at the given levels who are also in userList, in query order,
        // and returns them in a new list without changing userList; contains scans the list, so
        // the cost grows with both sizes.
        String processid = instanceById.getId();

        ArrayList<String> userList_level = new ArrayList<>();
        //直接从orguser表获取

        if(StringUtils.isNotEmpty(level)){
            String[] ranks = level.split(",");
            String rankss = "";

            if(ranks.length ==1){
                rankss = "?";
            }else{
                rankss = StringUtils.repeat("?,", ranks.length - 1) + "?";
            }

            String sql2 = "select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";
            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);

            for (RowMap rowMap : maps2) {
                String userId = rowMap.getString("USERID");

                //从上一步的user名单存不存在，存在则加入存储名单
                if(userList.contains(userId)){

                    //未冻结的用户加入名单
                    boolean closed = SDK.getORGAPI().getUser(userId).isClosed();
                    if(!closed){
                        userList_level.add(userId);
                    }
                }
            }
        }

        return userList_level;
    }

    //获取所有的人员
    public ArrayList<String> getUser(JSONObject jsonObject,String depIds,String sendType,String processid){

        // arr collects user ids across every visited department and is the list getUser returns.
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<String> arr_test = new ArrayList<>();

        if("1".equals(sendType)){
            // For type "1" the departments come from one fixed company id; closed departments and
            // three fixed department ids are skipped below.
            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");

            for (DepartmentModel departmentModel : departmentsByCompanyId) {

                String id = departmentModel.getId();//获取部门id

                //排除ID
                if(!departmentModel.isClosed() && !"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id) && !"e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id) && !"65048aee-157f-49f2-a2dc-5903dd26f519".equals(id)){
                    getUserList(jsonObject,arr_test,arr,id,processid);
                }
            }
        }else{
            if (UtilString.isNotEmpty(depIds)) {
                // Explicit organizations: each id is walked together with its sub-departments; arr
                // is shared, so a user under two listed departments is added once.
                String[] split = depIds.split(",");

                for (String depId : split) {
                    //获取当前部门下的人员
                    getUserList(jsonObject, arr_test, arr, depId, processid);
                }

            }
        }

        return arr;

    }

    /**
     * 获取部门人员
     * @param jsonObject
     * @param arr_test
     * @param arr
     * @param departmentId
     */
    public void getUserList(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr,String departmentId,String processid){

        // Adds the open users of one department to arr, skipping ids already there and one fixed
        // uid, then descends into sub-departments; a closed department passed in still contributes
        // its direct users, while getSubDepartments then skips its children.
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);

        // contains on an ArrayList scans it, so collecting n users costs on the order of n squared
        // comparisons.
        for (UserModel userModel : userModelList) {
            //只处理未冻结的用户
            if(!userModel.isClosed()){

                String uid = userModel.getUID();

                //验证是否存在当前用户，如果不存在则加入
                if(!arr.contains(uid)){

                    if(!"10000001".equals(uid)){
                        arr.add(uid);
                    }

                }

            }
        }

        //判断当前组织是否存在子部门 存在子部门则再次调用该函数递归即可
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        //判断本次是否存在子部门
        //上一步已经存储好了所有人员，下面就差子部门即可

        if( departmentById.isExistSubModelOfCache()){

            // isExistSubModelOfCache decides whether to descend at this first level; deeper levels
            // use isExistSubDepartment instead.
            getSubDepartments(jsonObject,arr_test,arr,departmentById,processid);

        }

    }

    /**
     * 如果存在子部门，则使用递归的方式获取下一级组织信息
     * @param jsonObject
     * @param arr_test
     * @param arr
     * @param departmentById
     */
    public void getSubDepartments(JSONObject jsonObject,ArrayList<String> arr_test,ArrayList<String> arr,DepartmentModel departmentById,String processid){

        //获取下一级组织信息
        //判断上一级部门是否冻结中，如果冻结则没必要执行后面的内容
        if(!departmentById.isClosed()){
            // Depth-first walk: the open users of each open child are added to arr without
            // duplicates before that child's own children are visited; closed children and
            // everything below them are skipped.
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());

            for (DepartmentModel departmentModel : subDepartments) {
                //部门处于冻结状态则跳过
                if(!departmentModel.isClosed()){
                    //获取组织id然后调用查询人员信息并且判断组织是否拥有子部门
                    String id = departmentModel.getId();

                    //查询当前组织下的人 再放入arr那个数组中去
                    List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);

                    for (UserModel userModel : userModelList) {
                        //只处理未冻结的用户
                        if(!userModel.isClosed()){

                            String uid = userModel.getUID();

                            //验证是否存在当前用户，如果不存在则加入
                            if(!arr.contains(uid)){
                                if(!"10000001".equals(uid)){
                                    arr.add(uid);
                                }

                            }

                        }
                    }

                    //验证当前组织下是否存在子组织，存在则调用自身即可
                    if(SDK.getORGAPI().isExistSubDepartment(id)){
                        // Recursion depth equals the depth of the department tree below the
                        // starting department.
                        getSubDepartments(jsonObject,arr_test,arr,SDK.getORGAPI().getDepartmentById(id),processid);
                    }
                }
            }

        }

    }

    //创建日志
    public void createReadLog(ProcessInstance pc,JSONObject jsonObject,ArrayList<String> arr,long startTime,long endTimes){

        // Builds a publish receipt with creator, counts, scope sizes and duration, stores it in
        // BO_EU_PAL_PULBISH_SUCCESS under a new process instance, then starts that process and
        // completes its first task as admin.
        BO bo_Read_log = new BO();

        String processInstId = pc.getId();

        //存储日志内容
        bo_Read_log.set("USREID",pc.getCreateUser());//创建人id
        bo_Read_log.set("DEPID",pc.getCreateUserDeptId());//创建人组织
        bo_Read_log.set("BUNAME",UserContext.fromUID(pc.getCreateUser()).getUserModel().getExt4());//创建人BU
        // The title comes from the caller's JSON object and is read again for the receipt
        // process's title, so the object needs a title key.
        bo_Read_log.set("TITLE",jsonObject.get("title"));//标题
        bo_Read_log.set("PROCESSID",processInstId);//进程id

        bo_Read_log.set("SENDNUM",arr.size());//实际推送数量

        //查询OA推送总数
        String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND SENDTYPE = '1'";
        List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[]{processInstId});

        //历史数据
        String alsqly = "SELECT ID FROM BO_ACT_ALREADY_DATAID WHERE PROCESSID = ? AND SENDTYPE = '1'";
        List<RowMap> almapsy = DBSql.getMaps(alsqly, new Object[]{processInstId});

        // Sent count adds current and historical ids: 30 rows in BO_ACT_DATAID plus 12 in
        // BO_ACT_ALREADY_DATAID give 42.
        bo_Read_log.set("SENDNUMSJ",mapsy.size() + almapsy.size());//发送数量

        //推送范围
        BO bo_act_coe_publishs = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL", null).detail();

        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");

        bo_Read_log.set("SEND_SCOP",send_scop);//发送范围类型

        //按照,切割取数组长度
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        if(UtilString.isNotEmpty(SEND_SCOPE_ORG)){
            // Stores how many comma-separated entries the field holds, not how many people they
            // cover: "a,b" gives 2.
            String[] resulr = SEND_SCOPE_ORG.split(",");
            bo_Read_log.set("SEND_SCOPE_ORGNUM",resulr.length);//组织中人群
        }

        //按照,切割取数组长度
        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if(UtilString.isNotEmpty(SEND_SCOPE_POST)){
            String[] resulr = SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM",resulr.length);//岗位中人群
        }

        //按照,切割取数组长度
        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if(UtilString.isNotEmpty(SEND_SCOPE_LEVEL)){
            String[] resulr = SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM",resulr.length);//等级
        }

        bo_Read_log.set("STARTTIMES",startTime);//开始时间
        bo_Read_log.set("ENDTIMES",endTimes);//结束时间
        //进行计算 毫秒转换成时分秒
        long time = endTimes - startTime;

        //计算差多少秒
        long diffSeconds = time / 1000 % 60;
        //计算差多少分钟
        long diffMinutes = time / (60 * 1000) % 60;
        //计算差多少小时
        long diffHours = time / (60 * 60 * 1000) % 24;
        //计算差多少天
        long diffDays = time / (24 * 60 * 60 * 1000);

        String remainTime = "";

        // Example: 3725000 ms gives 0 days, 1 hour, 2 minutes and 5 seconds, so the second branch
        // writes 1小时2分钟5秒.
        if(diffDays != 0 && diffHours != 0){
            //存在天和小时以及分钟
            remainTime = diffDays + "天" + diffHours  + "小时" + diffMinutes + "分钟" + diffSeconds + "秒";
        }else if(diffDays == 0 && diffHours != 0 && diffMinutes != 0){
            //不存在天存在小时和分钟
            remainTime = diffHours  + "小时" + diffMinutes + "分钟" + diffSeconds + "秒";

        }else if(diffDays == 0 && diffHours == 0 && diffMinutes != 0){
            //只存在分钟和秒
            remainTime = diffMinutes + "分钟" + diffSeconds + "秒";

        }else if(diffDays == 0 && diffHours == 0 && diffMinutes == 0){
            //都不存在那就是秒
            remainTime = diffSeconds + "秒";

        }

        bo_Read_log.set("TIMECOUNT",remainTime);//耗时

        // The receipt process is created first so the BO row can be bound to it before the process
        // is started.
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531", "admin", jsonObject.get("title") + "成功发布回执单");

        SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS",bo_Read_log,processInst, UserContext.fromUID("admin"));

        //启动流程并完成第一个任务
        TaskInstance taskInst = SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
        // Only the first active task is completed; get(0) needs the started process to have at
        // least one active task.
        SDK.getTaskAPI().completeTask(taskInst.getId(), "admin");

    }

}
