/*
 * Runs as a scheduled job for the process instance passed as the job parameter. It works out which
 * users a publication should reach and writes one pending-read row for each of them. execute reads
 * the publish form row and a fixed activity's task, builds a shared JSON payload, and calls
 * getSendList to gather user IDs by organization, position and rank scope. It drops users who
 * already have a BO_EU_REQUIRE_DATA row, cuts the rest into batches of 20 and hands the batches to
 * course, which runs InsertBO on a thread pool. SendOARead and secondSendOARead post the payload
 * as a SOAP envelope and record the returned data IDs or failures, and createReadLog files a
 * completion receipt; execute calls none of these three.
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

import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.xml.sax.SAXException;

/**
 * The job's only instance state is sendTotal; everything else is passed through method arguments,
 * so the batch threads started by course share just the payload, instance and task objects that
 * execute hands them.
 */
public class InsertOAJob implements IJob {

    /**
     * Copied into the SENDNUM column whenever SendOARead or secondSendOARead creates a new
     * BO_ACT_OA_REAL_TIME row; no method here assigns it, so those rows get the int default of 0.
     */
    private int sendTotal;
    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        // The job parameter is the process instance ID, used both to load the instance and as
        // PROCESS_ID when checking BO_EU_REQUIRE_DATA per user.
        String processInstId = SDK.getJobAPI().getJobParameter(jobExecutionContext);

        System.err.println("推送OA待阅执行开始====>");
        long startTime = System.currentTimeMillis();
        ArrayList<String> sendList = new ArrayList<>();
        String new_uid = "";
        ProcessInstance pc = SDK.getProcessAPI().getInstanceById(processInstId);
        // Loads the publish form row bound to this instance whose OPTIONTYPE is set; its
        // PROCESS_TITLE fills the payload and its SEND_SCOP and SEND_SCOPE_* fields drive
        // getSendList. A null result would make the getString calls below throw.
        BO bo_act_coe_publish1 = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                .addQuery("BINDID=", pc.getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();

        // Takes the task of one fixed activity definition in this instance; its ID goes into both
        // links and is later copied into every per-user row written by InsertBO.
        String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = ?"
                + " AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' ";
        String taskInd = DBSql.getString(sql, new Object[] { pc.getId() });
        TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(taskInd);//根据当前任务节点ID查询任务实例
        /*
         * 获取流程实例中指定节点的最后办理时间
         */
        String sql_date = "SELECT ENDTIME FROM WFH_TASK WHERE PROCESSINSTID = ?"
                + " AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' ";
        // Reads the end time of the same activity row, so the payload date reflects when that step
        // was handled rather than when this job runs.
        String end_date = DBSql.getString(sql_date, new Object[] { pc.getId() });//获取最后办理时间
        // Keeps only the text before the first space, turning a "yyyy-MM-dd HH:mm" value into its
        // date part; a value with no space makes indexOf return -1 and substring throw
        // StringIndexOutOfBoundsException.
        end_date=end_date.substring(0,end_date.indexOf(" "));
    
        // Fetches the same task again; its target user supplies the sender's department name and
        // number and the user field of the payload.
        TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // The PC link ends with an empty usercode, unlike the per-user links built in InsertBO,
        // which append each recipient's code.
        String url=portalUrl+"/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId="+pc.getId()+"&taskInstId="+taskInd+"&usercode=";//pc端URl
        String mobileurl="https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId="+pc.getId()+"&taskInstId="+taskInd;//移动端URL
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Backing the object with a LinkedHashMap keeps keys in insertion order, so when the
        // payload is serialized into a SOAP body its fields appear in the order they are put here.
        JSONObject jsonObject = new JSONObject(new LinkedHashMap<>());
        jsonObject.put("action", "read");
        // The title gets a leading space, while remark carries the same PROCESS_TITLE unpadded.
        jsonObject.put("title", " "+ bo_act_coe_publish1.getString("PROCESS_TITLE") + "");
        jsonObject.put("deptname",SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getName());
        jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());
        String target = ta.getTarget();
        jsonObject.put("user",target );
        jsonObject.put("date",end_date);
        jsonObject.put("remark", bo_act_coe_publish1.getString("PROCESS_TITLE"));
        jsonObject.put("status", "0");
        jsonObject.put("dataid",pc.getId());
        jsonObject.put("pcurl",url);
        jsonObject.put("mobileurl",mobileurl);

        int count = 1;
        int count2 = 1;
        int count3 = 1;
        // Replaces the empty list from above with the scope-resolved user IDs; the list may hold
        // zero entries when no scope field is set.
        sendList = getSendList(pc, bo_act_coe_publish1, jsonObject);
        ArrayList<String> list_depts = new ArrayList<>();
        System.out.println("titile==============" + pc.getTitle());
        System.out.println("sendList==============" + sendList.toString());
        System.out.println("sendList.size()==============" + sendList.size());
        ArrayList<String> list_depids = new ArrayList<>();
        // Starts a separate process instance of a fixed definition as admin; the returned instance
        // is not kept and nothing below is bound to it.
        SDK.getProcessAPI().createBOProcessInstance("obj_c14a0187c4d0463baa22752711f65947", "admin", "OA补充发送手动清单");

        ArrayList<String> list = new ArrayList<String>();
        // A user goes into this list only when BO_EU_REQUIRE_DATA has no row for the job parameter
        // and that user. course receives the list, and batching uses the same list.
        for (String user_id : sendList) {// 收集尚无需求数据记录的用户
            // One BO query per user, keyed by the job parameter and the user ID, so N candidates
            // cost N lookups before any batching starts.
            BO bo_eu_require_data = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI()
                    .query("BO_EU_REQUIRE_DATA",true).addQuery("PROCESS_ID = ", processInstId))
                    .addQuery("USER_ID=", user_id)).detail();
            // A found row means this user was already handled for the process, so the empty branch
            // leaves them out of list.
            if (bo_eu_require_data != null) {

            }else {
                list.add(user_id);
            }
        }

        String s = new_uid;
        // Joining and splitting again yields the String[] that Arrays.copyOfRange needs; for an
        // empty list, split returns a one-element array holding an empty string, so users.length
        // is at least 1 here.
        new_uid = String.join(",", list);
        long eTime = System.currentTimeMillis();

        String[] users = new_uid.split(",");

        System.out.println("new_uid>>>>>>>>>>>>>>" + users.length);

        System.out.println("new_uids>>>>>>>>>>>>>>" + users);

        // Batch width; the slicing loops below use the literal 20, which matches this value.
        int length = 20;//每组数据量
        // Example: 45 users gives ys = 5 and size = 2, so slices [0,20) and [20,40) are followed
        // by a remainder slice [40,45).
        int ys = users.length % length;//余数
        // An exact multiple such as 40 users gives two full slices and no remainder slice, so no
        // empty batch is ever added.
        if (ys == 0) {
            //没有余数
            int size = users.length / length;//整数
            int flag = 0;
            List<String[]> lists = new LinkedList<>();
            for (int i = 0; i < size; i++) {
                String[] results = Arrays.copyOfRange(users, flag, flag + 20);
                lists.add(results);
                flag = flag + 20;
            }
            try {
                // Any exception from course, including an interrupted await, is printed and
                // swallowed, so the job itself finishes without reporting failure.
                course(lists, startTime, jsonObject, pc, taskInstance,list);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            int size = users.length / length;//整数
            int flag = 0;
            List<String[]> lists = new LinkedList<>();
            for (int i = 0; i < size; i++) {
                String[] results = Arrays.copyOfRange(users, flag, flag + 20);
                lists.add(results);
                flag = flag + 20;
            }

            // The remainder slice starts where the full slices stopped and is ys long, so every
            // user lands in exactly one batch.
            String[] redata = Arrays.copyOfRange(users, flag, flag + ys);
            lists.add(redata);

            try {
                course(lists, startTime, jsonObject, pc, taskInstance, list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * Runs one InsertBO per batch on a pool of 5 threads and waits until every batch has counted
     * down. countDown is in a finally block, so a batch that throws still counts down, and the
     * pool is shut down after await.
     */
    public void course(List<String[]> list, long startTime, JSONObject jsonObject, ProcessInstance processInstance, TaskInstance taskInstance, ArrayList<String> sendList) throws Exception {
        boolean [] flag = {false};
        // The latch starts at the number of batches, and each runnable counts down once, so await
        // returns only after every batch has run.
        CountDownLatch countDownLatch = new CountDownLatch(list.size());//设置倒数器为结果数量大小
        // At most five batches run at once; further batches wait in the pool's queue.
        ExecutorService service = Executors.newFixedThreadPool(5);//设置最大线程数量
        int m = 0;
        for (int i = 0; i < list.size(); i++) {
            // The anonymous Runnable can only capture effectively final locals, so the loop index
            // is copied before use.
            int finalI = i;
            service.execute(new Runnable() {
                @Override
                public void run() {
                    System.out.println("最后一个数组是什么>>>>>>>" + Arrays.asList(list.get(finalI)).size());
                    String userIDs = "";
                    // A batch of one user joins to a string with no comma, which sends InsertBO
                    // down its single-account branch; both branches write the same kind of row.
                    userIDs = StringUtils.join(list.get(finalI), ",");
                    System.out.println("userIDs>>>>>>>>>>>>>>>" + userIDs);
                    try {
                        InsertBO(jsonObject, processInstance, taskInstance, userIDs, "批量推送");
                    } finally {
                        countDownLatch.countDown();//倒数一次。
                    }
                }
            });
            m++;
        }
        countDownLatch.await();
        service.shutdown();
    }

    /**
     * Writes one BO_EU_JSIS_DATA row holding the whole comma list, then one BO_ACT_OA_SUPP_SENDING
     * row per user with title, recipient, sender department, sender, date, unread status and two
     * links. Example: "u1,u2" yields one JSIS row and two sending rows. It runs on up to five pool
     * threads at once with the same payload and instance, and only reads from them.
     */
    public void InsertBO( JSONObject jsonObject, ProcessInstance processInstance, TaskInstance taskInstance, String userIds,String type) {
        // --------将推送信息行数放入BO中------------------
        BO bo = new BO();
        bo.set("PROCESSID", processInstance.getId());
        bo.set("USERIDS", userIds);
        // Rows are created under the process instance and attributed to its creator, not to the
        // job or the task target.
        SDK.getBOAPI().create("BO_EU_JSIS_DATA", bo, processInstance.getId(), processInstance.getCreateUser());
        // Splitting on comma covers every batch of two or more; the else branch builds the
        // identical row from the unsplit string.
        if (userIds.contains(",")) {// 批量推送
            String[] split = userIds.split(",");
            for (String user_id : split) {
                // --------存入待阅表数据------------------
                BO bos = new BO();
                bos.set("PROCESSTITLE", processInstance.getTitle());
                bos.set("JSRCODE", user_id);
                bos.set("FBJG", jsonObject.getString("deptname"));
                bos.set("FFRCODE", jsonObject.getString("user"));
                bos.set("FBRQ", jsonObject.getString("date"));
                bos.set("ZT", "未读");
                // The PC link embeds this recipient's code, so each row opens the form for that
                // user; the mobile link below carries no user code.
                String pcurl="https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId="+processInstance.getId()+"&taskInstId="+taskInstance.getId()+"&usercode="+user_id;
                bos.set("PCURL", pcurl);
                String wqurl="https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId="+processInstance.getId()+"&taskInstId="+taskInstance.getId()+"";
                bos.set("QWURL", wqurl);
                SDK.getBOAPI().create("BO_ACT_OA_SUPP_SENDING", bos, processInstance.getId(), processInstance.getCreateUser());
            }
        } else {// 单个账号推送
            // --------存入待阅表数据------------------
            BO bos = new BO();
            bos.set("PROCESSTITLE", processInstance.getTitle());
            bos.set("JSRCODE", userIds);
            bos.set("FBJG", jsonObject.getString("deptname"));
            bos.set("FFRCODE", jsonObject.getString("user"));
            bos.set("FBRQ", jsonObject.getString("date"));
            bos.set("ZT", "未读");
            String pcurl="https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId="+processInstance.getId()+"&taskInstId="+taskInstance.getId()+"&usercode="+userIds;
            bos.set("PCURL", pcurl);
            String wqurl="https://bpm.portal.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId="+processInstance.getId()+"&taskInstId="+taskInstance.getId()+"";
            bos.set("QWURL", wqurl);
            SDK.getBOAPI().create("BO_ACT_OA_SUPP_SENDING", bos, processInstance.getId(), processInstance.getCreateUser());
        }

    }

    // 解析返回报文，禁止DOCTYPE声明以防外部实体注入
    private Document parseResponse(String xml) throws DocumentException {
        // A new reader is built on every call, so the feature set below applies to each parse.
        SAXReader reader = new SAXReader();
        try {
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException e) {
            // Wrapping the SAXException keeps DocumentException as the only checked exception
            // callers must handle.
            throw new DocumentException(e);
        }
        return reader.read(new StringReader(xml));
    }

    /**
     * 判断是否推送成功，调整推送次数
     * @param jsonObject
     * @param processInstance
     * @param idList
     * @param type
     * @throws DocumentException
     */
    public  void  secondSendOARead(JSONObject jsonObject, ProcessInstance processInstance, List<String> idList,String type) throws DocumentException {

        System.out.println("idList=========" + idList.toString());
        // 推送数据
        String processInstId = processInstance.getId();
        // With no IDs the method returns before building the envelope, so no request is sent and
        // no rows are written.
        if (idList.size() == 0) {
            return;
        }
        String userIds = StringUtils.join(idList, ",");
        // Overwrites userList on the caller's payload object, so the same JSONObject carries the
        // last list sent after this call.
        jsonObject.put("userList", userIds);
        // The JSON is embedded inside a CDATA section, so its quotes and angle brackets need no
        // XML escaping as long as the text contains no "]]>".
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa.example\">\n"
                + "   <soapenv:Header/>" + "   <soapenv:Body>" + "      <web:service>" + "         <web:in0><![CDATA["
                + jsonObject + "]]>" + "         </web:in0>" + "      </web:service>" + "   </soapenv:Body>"
                + "</soapenv:Envelope>";
        // The endpoint comes from an app property, so it can change without touching this code.
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        // 解析XML格式的返回字符串
        Document document = parseResponse(postSoap);
        Element rootElement = document.getRootElement();
        // Walks Body, serviceResponse and out; the text of out is parsed as a JSON object holding
        // status and data, and a missing element would make the next call throw.
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        System.out.println("jsonObject1===============" + jsonObject1);
        String datas = jsonObject1.getString("data");
        System.out.println("data=================" + datas);
        String status = jsonObject1.getString("status");
        System.out.println("推送》》》》》》》》》》》"+status);

        // Only the literal string "true" counts as success; any other status leaves this method
        // without writing anything, unlike SendOARead, which records failures.
        if ("true".equals(status)) {
            JSONArray resultArray = JSONObject.parseArray(datas);

            System.out.println(processInstance.getTitle() + "待阅推送成功：" + idList.size() + "人");
            if (resultArray.size() > 0) {
                List<BO> recordLists = new ArrayList<BO>();
                long startTime2 = System.currentTimeMillis();
                // Each returned item must carry user and dataid; a missing key makes get return
                // null and toString throw.
                for (int j = 0; j < resultArray.size(); j++) {
                    JSONObject jsonObject2 = resultArray.getJSONObject(j);
                    String user = jsonObject2.get("user").toString();
                    String dataid = jsonObject2.get("dataid").toString();
                    // --------将已经推送的待阅人员放在表单记录表中----------
                    BO bo = new BO();
                    bo.set("TITLE", processInstance.getTitle());
                    bo.set("PROCESSID", processInstance.getId());
                    bo.set("USER_ID", user);
                    // One organization lookup per returned user fills USERDEP.
                    bo.set("USERDEP", SDK.getORGAPI().getUser(user).getDepartmentId());
                    bo.set("DATAID", dataid);
                    bo.set("RESULT", status);
                    bo.set("SENDTYPE", "1");
                    bo.set("READSTATE", "未读");
                    bo.set("TYPE", type);
                    recordLists.add(bo);
                    // --------------待阅日志业务对象的数据增加--------------------
                    BO oa_real_time = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME")
                            .addQuery("PROCESSID=", processInstance.getId())).detail();

                    String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ?"
                            + " AND SENDTYPE = '1'";
                    List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[] { processInstId });
                    // The first item with no real-time row creates one with SENDNUMSJ 1; later
                    // items find that row and overwrite SENDNUMSJ with the pre-insert count as a
                    // string.
                    if (oa_real_time != null) {
                        DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ = ? WHERE PROCESSID = ?",
                                new Object[] { String.valueOf(mapsy.size()), processInstance.getId() });
                    } else {
                        BO realTimeBO = new BO();
                        realTimeBO.set("USREID", user);
                        realTimeBO.set("DEPID", SDK.getORGAPI().getUser(user).getDepartmentId());
                        realTimeBO.set("BUNAME", SDK.getORGAPI().getUser(user).getExt4());
                        realTimeBO.set("TITLE", processInstance.getTitle());
                        realTimeBO.set("PROCESSID", processInstance.getId());
                        realTimeBO.set("SENDNUMSJ", 1);
                        realTimeBO.set("SENDNUM", sendTotal);
                        SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME", realTimeBO, processInstance.getId(),
                                processInstance.getCreateUser());
                    }
                }

                // All DATAID rows for this response are inserted in one call after the loop.
                SDK.getBOAPI().create("BO_ACT_DATAID", recordLists, processInstance.getId(),
                        processInstance.getCreateUser()); // 数据批量插入
                long endTime2 = System.currentTimeMillis(); // 结束时间
                // Integer division reports whole seconds, so a run under 1000 ms prints 0.
                System.err.println(processInstance.getTitle() + "二次批量插入OA待阅数据====>用时：" + (endTime2 - startTime2) / 1000 + "秒");

            }
            // In single-account mode userIds is one user ID, which is matched against NAME to mark
            // that failure row as resent.
            if ("单个账号推送".equals(type)) {
                // 修改推送状态
                DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ?"
                        + " AND NAME = ?", new Object[] { processInstId, userIds });
            }

        } 
    }
    /**
     *
     * @param jsonObject 推送参数
     * @param processInstance 当前流程实例
     * @param userIds 待阅人员
     * @param type 批量推送或者单个账号推送
     * @throws DocumentException
     */
    public  void  SendOARead(JSONObject jsonObject, ProcessInstance processInstance, String userIds,String type) throws DocumentException {

        // 推送数据
        String processInstId = processInstance.getId();
        // Millisecond timestamps are collected into bo_OA_read, which is saved as a log row only
        // when the push succeeds.
        long start_time = System.currentTimeMillis();
        System.out.println("待阅推送开始时间>>>>>>>>>>>>" + start_time);
        BO bo_OA_read = new BO();
        // The split gives the recipient count, for example "a,b,c" sets FIR_NUMS to 3, and the
        // same array becomes the failure list when the push does not succeed.
        String[] resrt = userIds.split(",");
        bo_OA_read.set("FIR_NUMS", resrt.length);
        bo_OA_read.set("START_TIME", start_time);
        jsonObject.put("userList", userIds);
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa.example\">\n"
                + "   <soapenv:Header/>" + "   <soapenv:Body>" + "      <web:service>" + "         <web:in0><![CDATA["
                + jsonObject + "]]>" + "         </web:in0>" + "      </web:service>" + "   </soapenv:Body>"
                + "</soapenv:Envelope>";
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        // Logs the full envelope, including the user list, before posting.
        SDK.getLogAPI().consoleInfo(xmlStr);
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        // 解析XML格式的返回字符串
        Document document = parseResponse(postSoap);
        Element rootElement = document.getRootElement();
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        System.out.println("jsonObject1===============" + jsonObject1);
        String datas = jsonObject1.getString("data");
        long have_time = System.currentTimeMillis();
        System.out.println("接收到返回的待阅ID时间>>>>>>>>>>>>>>>>" + have_time);
        bo_OA_read.set("HAVE_TIME", have_time);

        System.out.println("接收到返回的待阅耗时时间>>>>>>>>>>>>" + (have_time - start_time));
        // SUM_TIME is the request round trip in milliseconds, from just before building the
        // envelope to after parsing the reply.
        bo_OA_read.set("SUM_TIME", (have_time - start_time));
        System.out.println("data=================" + datas);
        String status = jsonObject1.getString("status");
        System.out.println("推送》》》》》》》》》》》"+status);

        // Any status other than "true", including a missing one, takes the failure branch and
        // records every requested user.
        if ("true".equals(status)) {
            JSONArray resultArray = JSONObject.parseArray(datas);

            long set_start_time = System.currentTimeMillis();
            // SET_TIME marks the start of recording, so SET_SUM_TIME below measures only database
            // work, not the remote call.
            bo_OA_read.set("SET_TIME", set_start_time);
            if (resultArray.size() > 0) {
                List<BO> recordLists = new ArrayList<BO>();
                long startTime2 = System.currentTimeMillis();
                for (int j = 0; j < resultArray.size(); j++) {
                    JSONObject jsonObject2 = resultArray.getJSONObject(j);
                    String user = jsonObject2.get("user").toString();
                    String dataid = jsonObject2.get("dataid").toString();
                    // --------将已经推送的待阅人员放在表单记录表中----------
                    BO bo5 = new BO();
                    bo5.set("TITLE", processInstance.getTitle());
                    bo5.set("PROCESSID", processInstance.getId());
                    bo5.set("USER_ID", user);
                    bo5.set("DATAID", dataid);
                    bo5.set("RESULT", status);
                    bo5.set("SENDTYPE", "1");
                    bo5.set("READSTATE", "未读");
                    bo5.set("TYPE", type);
                    recordLists.add(bo5);


                    // ---------------待阅日志业务对象的数据增加--------------------
                    BO oa_real_time = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME")
                            .addQuery("PROCESSID=", processInstance.getId())).detail();
                    String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ?"
                            + " AND SENDTYPE = '1'";
                    List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[] { processInstId });
                    if (oa_real_time != null) {
                        DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ = ? WHERE PROCESSID = ?",
                                new Object[] { String.valueOf(mapsy.size()), processInstance.getId() });
                    } else {
                        BO realTimeBO = new BO();
                        realTimeBO.set("USREID", user);
                        realTimeBO.set("DEPID", SDK.getORGAPI().getUser(user).getDepartmentId());
                        realTimeBO.set("BUNAME", SDK.getORGAPI().getUser(user).getExt4());
                        realTimeBO.set("TITLE", processInstance.getTitle());
                        realTimeBO.set("PROCESSID", processInstance.getId());
                        realTimeBO.set("SENDNUMSJ", 1);
                        realTimeBO.set("SENDNUM", sendTotal);
                        // Unlike secondSendOARead, this overload binds the row to the instance
                        // object and an explicit user context built from the creator's UID.
                        SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME", realTimeBO, processInstance, UserContext.fromUID(processInstance.getCreateUser()));
                    }
                }


                // One bulk insert for all returned rows after the loop finishes.
                SDK.getBOAPI().create("BO_ACT_DATAID", recordLists, processInstance, UserContext.fromUID(processInstance.getCreateUser())); // 数据批量插入
                long endTime2 = System.currentTimeMillis(); // 结束时间
                System.err.println(processInstance.getTitle() + "批量插入OA待阅数据====>用时：" + (endTime2 - startTime2) / 1000 + "秒");

            }

            long set_end_time = System.currentTimeMillis();

            bo_OA_read.set("SET_END_TIME", set_end_time);
            bo_OA_read.set("SET_SUM_TIME", (set_end_time - set_start_time));
            bo_OA_read.set("PROCESS_ID", processInstance.getId());
            // The timing log is written only on success, so a failed push leaves no
            // BO_EU_OA_READ_LOG row.
            SDK.getBOAPI().create("BO_EU_OA_READ_LOG", bo_OA_read, processInstance, UserContext.fromUID(processInstance.getCreateUser()));
            // Marks the earlier failure row for this single user as resent; batch pushes leave
            // BO_EU_READ_COUNT untouched.
            if ("单个账号推送".equals(type)) {
                //    修改推送状态
                DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ?"
                        + " AND NAME = ?", new Object[] { processInstId, userIds });
            }
        } else {
            // --------将未推送成功的待阅人员放在表单记录表中----------
            List<String> idList = Arrays.asList(resrt);
            BO bo4 = null;
            List<BO> recordFailLists = new ArrayList<BO>();
            if (idList.size() > 0) {
                for (String userId : idList) {
                    System.out.println(processInstance.getTitle() + "待阅推送失败：" + userId);
                    // If the department lookup throws, the same row is built with an empty
                    // DEPNAME, so one unresolvable ID does not stop the rest of the list.
                    try {
                        bo4 = new BO();
                        bo4.set("TITLE", processInstance.getTitle());
                        bo4.set("NAME", userId);
                        bo4.set("TYPE", type);
                        bo4.set("RESULT", "待处理");
                        bo4.set("PROCESSID", processInstId);
                        bo4.set("DEPNAME", SDK.getORGAPI().getUser(userId).getDepartmentId());
                        recordFailLists.add(bo4);
                    } catch (Exception e) {
                        bo4 = new BO();
                        bo4.set("TITLE", processInstance.getTitle());
                        bo4.set("NAME", userId);
                        bo4.set("TYPE", type);
                        bo4.set("RESULT", "待处理");
                        bo4.set("PROCESSID", processInstId);
                        bo4.set("DEPNAME", "");
                        recordFailLists.add(bo4);
                    }
                }
                System.out.println("recordFailLists=========" + recordFailLists.size());
                // All failure rows are inserted together after the loop.
                SDK.getBOAPI().create("BO_EU_READ_COUNT", recordFailLists, processInstance, UserContext.fromUID(processInstance.getCreateUser()));
            }

        }
    }

    /**
     * SEND_SCOP "1" means the whole company through sendOrg and ignores the three scope fields.
     * Otherwise each of org, post and level is either empty or not, and the seven blocks cover
     * every combination except all three empty, in which case the empty list is returned. sendOrg
     * replaces the list, sendLevel narrows it and sendPost widens it. For org+post+level: the org
     * tree users are first cut to matching ranks, and then every user holding a listed position is
     * appended.
     */
    public ArrayList<String> getSendList(ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String  sendType = bo_act_coe_publish1.getString("SEND_SCOP");
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");
        ArrayList<String> userList = new ArrayList<String>();
        if ("1".equals(sendType)) {
            userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject,sendType);
        } else {
            //第一：判断org,post,ranks都有值的情况
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject,sendType);
                ArrayList<String> sendLevel = sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = sendPost(post, sendLevel, instanceById, bo_act_coe_publish1, jsonObject);
            }
            //第二：判断org,post有值的情况
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject,sendType);
                userList = sendPost(post, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            //第三：判断org,ranks有值的情况
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject,sendType);
                userList = sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            //第四：判断post,ranks有值的情况
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                // Without org, ranks are resolved from the whole user table through sendLevel2
                // rather than filtered through sendLevel.
                ArrayList<String> sendLevel2 = sendLevel2(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = sendPost(post, sendLevel2, instanceById, bo_act_coe_publish1, jsonObject);
            }
            //第五：判断org有值，post,ranks无值的情况
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isEmpty(level)) {
                userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject,sendType);
            }
            //第六：判断post有值，org,ranks无值的情况
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                userList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            //第七：判断ranks有值，org,post无值的情况
            if (UtilString.isEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                userList = sendLevel2(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
        }
        return userList;
    }

    /**

     * 职级匹配人员

     *
     * @param userList           先前人员
     * @param instanceById
     * @param bo_act_coe_publish1
     * @param jsonObject
     * @return
     */

    public ArrayList<String> sendLevel2(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        // Ignores the incoming userList and returns a new list of every open user whose EXT2
        // matches one of the comma-separated ranks.
        String processid = instanceById.getId();

        ArrayList<String> userList_level=new ArrayList<String>();

        if (StringUtils.isNotEmpty(level)) {

            String[] ranks = level.split(",");

            // A value made only of commas, such as ",,", splits to an empty array; one
            // empty-string value is substituted so the IN list below is never empty.
            if (ranks.length==0) {

                ranks = new String[] {""};

            }

            // Builds one placeholder per rank, for example "A,B" becomes "?,?", and the ranks are
            // bound as parameters rather than written into the SQL.
            String rankss = StringUtils.join(Collections.nCopies(ranks.length, "?"), ",");

            String sql2="select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";

            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);

            for (RowMap rowMap : maps2) {

                String userId = rowMap.getString("USERID");



                // One organization lookup per matching row, so large rank groups cost one call per
                // user.
                boolean closed = SDK.getORGAPI().getUser(userId).isClosed();

                if (!closed) {

                    userList_level.add(userId);

                }


            }

        }

        return userList_level;

    }


    /**

     * 岗位匹配人员

     *

     * @param userList           先前人员

     * @param instanceById

     * @param bo_act_coe_publish1

     * @param jsonObject

     * @return

     */

    public ArrayList<String> sendPost(String post,ArrayList<String> userList,ProcessInstance instanceById,BO bo_act_coe_publish1,JSONObject jsonObject) {
        // Appends to and returns the same list object it was given, so the caller's list is
        // changed in place.
        String processid = instanceById.getId();

        if (StringUtils.isNotEmpty(post)) {

            String[] posts = post.split(",");

            if (posts.length==0) {

                posts = new String[] {""};

            }

            String postss = StringUtils.join(Collections.nCopies(posts.length, "?"), ",");

            // Same placeholder scheme as the rank query, here matched against POSITION_NO.
            String sql = "select * from ORGUSER where POSITION_NO in ("+postss+") and  userno is not null";

            List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);

            for (RowMap rowMap : maps1) {

                String userId = rowMap.getString("USERID");

                // The contains check keeps IDs unique, at a linear scan per row.
                if(!userList.contains(userId)) {
                    boolean closed = SDK.getORGAPI().getUser(userId).isClosed();

                    if (!closed) {
                        userList.add(userId);
                    }
                }

            }

        }

        return userList;

    }


    /**

     * 具体组织推送

     *

     * @param userList           先前人员

     * @param instanceById

     * @param bo_act_coe_publish1

     * @param jsonObject

     * @return

     */

    public ArrayList<String> sendOrg(String org1,ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject,String sendType) {

        // When org is set or the scope is company-wide, the passed list is discarded and replaced
        // by getUser's result; otherwise it is returned unchanged.
        String processid = instanceById.getId();

        if (StringUtils.isNotEmpty(org1) || "1".equals(sendType)) {

            long startTime = System.currentTimeMillis();

            userList = getUser(jsonObject, org1,sendType,processid);


            long eTime = System.currentTimeMillis();

        }

        return userList;

    }








    /**

     * 职级匹配人员

     *

     * @param userList           先前人员

     * @param instanceById

     * @param bo_act_coe_publish1

     * @param jsonObject

     * @return

     */

    public ArrayList<String> sendLevel(String level, ArrayList<String> userList, ProcessInstance instanceById,BO bo_act_coe_publish1, JSONObject jsonObject) {

        // Keeps only users already in userList whose EXT2 matches a listed rank and who are open,
        // so it narrows the organization result; order follows the query rows, not userList.
        String processid = instanceById.getId();



        ArrayList<String> userList_level=new ArrayList<String>();



        if (StringUtils.isNotEmpty(level)) {

            String[] ranks = level.split(",");

            if (ranks.length==0) {

                ranks = new String[] {""};

            }

            String rankss = StringUtils.join(Collections.nCopies(ranks.length, "?"), ",");

            String sql2="select * from ORGUSER where EXT2 in ("+rankss+") and userno is not null";

            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);

            for (RowMap rowMap : maps2) {

                String userId = rowMap.getString("USERID");

                // Users outside the incoming list are skipped before any organization lookup, so
                // only candidates cost a getUser call.
                if (userList.contains(userId)) {

                    boolean closed = SDK.getORGAPI().getUser(userId).isClosed();

                    if (!closed) {

                        userList_level.add(userId);

                    }


                }

            }

        }

        return userList_level;

    }

    //    接入：获取选中组织中的所有用户组织
    public ArrayList<String> getUser(JSONObject jsonObject, String depIds,String sendType,String processid) {

        // arr collects the unique user IDs across every department walked and is the only result
        // returned.
        ArrayList<String> arr = new ArrayList<>();

        ArrayList<String> arr_test = new ArrayList<>();
//获取通知公告发布的主体人员
        if ("1".equals(sendType)) {

            // 获取公司
            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1,"8911e732-b42a-4556-853f-ad32761bcbee");
            // Company-wide scope walks each open department returned for one fixed company ID,
            // except three fixed department IDs, and collects each one's tree into the shared
            // list.
            for (DepartmentModel departmentModel : departmentsByCompanyId) {
                String id = departmentModel.getId();

                if (!departmentModel.isClosed()) {
                    if (!"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id) && !"e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id)
                            && !"65048aee-157f-49f2-a2dc-5903dd26f519".equals(id)) {
                        getUserList(jsonObject, arr_test, arr, id,processid);
                    }
                }


            }

        } else {
            // Otherwise each comma-separated department ID is walked in turn; an empty depIds
            // returns an empty list.
            if (UtilString.isNotEmpty(depIds)) {
                String[] split = depIds.split(",");
                for (String depId : split) {
                    getUserList(jsonObject, arr_test, arr, depId,processid);
                }
            }

        }
        return arr;
    }

    //   多选传入部门ID获取所有子部门下的所有员工
    public void getUserList(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr,
                            String departmentId, String processid) {

        // Adds the department's open users, skipping IDs already present and one fixed UID.
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
        for (UserModel userModel : userModelList) {
            if (!userModel.isClosed()) {
                String uid = userModel.getUID();
                if (!arr.contains(uid)) {
                    if (!"10033643".equals(uid)) {
                        arr.add(uid);
                    }
                }
            }
        }

        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);

        // Descends only when the cached model reports sub-departments; the starting department's
        // own users are added whether or not it is closed.
        if (departmentById.isExistSubModelOfCache()) {// 是否存在子模型(并且是未删除的)
            getSubDepartments(jsonObject, arr_test, arr, departmentById, processid);
        }
    }

    //    递归获取子部门下的所有员工
    public void getSubDepartments(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr,
                                  DepartmentModel departmentById, String processid) {

        // A closed department contributes no sub-departments, and the loop skips closed children
        // along with their whole subtree.
        if (!departmentById.isClosed()) {// 部门未关闭
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
            for (DepartmentModel departmentModel : subDepartments) {

                if (!departmentModel.isClosed()) {

                    String id = departmentModel.getId();
                    // Each child's users are added under the same rules as getUserList: open, not
                    // yet present, and not the fixed excluded UID.
                    List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
                    for (UserModel userModel : userModelList) {
                        if (!userModel.isClosed()) {
                            String uid = userModel.getUID();

                            if (!arr.contains(uid)) {

                                if (!"10033643".equals(uid)) {

                                    arr.add(uid);
                                }

                            }


                        }
                    }

                    // Depth-first recursion; the check is the organization API's sub-department
                    // test, not the cached flag used in getUserList.
                    if (SDK.getORGAPI().isExistSubDepartment(id)) {
                        getSubDepartments(jsonObject, arr_test, arr, SDK.getORGAPI().getDepartmentById(id), processid);
                    }

                }
            }
        }
    }

    /**

     * 创建发布完成日志

     *

     * @param pc

     * @param jsonObject

     * @param arr

     * @param startTime

     * @param endTimes

     */

    public void createReadLog(ProcessInstance pc, JSONObject jsonObject, ArrayList<String> arr, long startTime,
                              long endTimes) {
        // Builds a completion receipt row attributed to the instance creator, files it under a new
        // process instance, and completes that instance's first task as admin.
        BO bo_Read_log = new BO();

        String processInstId = pc.getId();

        bo_Read_log.set("USREID", pc.getCreateUser());

        bo_Read_log.set("DEPID", pc.getCreateUserDeptId());

        bo_Read_log.set("BUNAME",UserContext.fromUID(pc.getCreateUser()).getUserModel().getExt4());

        bo_Read_log.set("TITLE", jsonObject.get("title"));

        bo_Read_log.set("PROCESSID", processInstId);

        // SENDNUM is the intended recipient count taken from the list passed in.
        bo_Read_log.set("SENDNUM", arr.size());



        String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ?"
                + " AND SENDTYPE = '1'";
        List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[] { processInstId });

        String alsqly = "SELECT ID FROM BO_ACT_ALREADY_DATAID WHERE PROCESSID = ?"
                + " AND SENDTYPE = '1'";
        List<RowMap> almapsy = DBSql.getMaps(alsqly, new Object[] { processInstId });

        // SENDNUMSJ adds the rows in BO_ACT_DATAID and BO_ACT_ALREADY_DATAID for this process with
        // SENDTYPE '1'.
        bo_Read_log.set("SENDNUMSJ", mapsy.size()+almapsy.size());


        // Re-reads the publish row under the same conditions as execute to copy its scope settings
        // onto the receipt.
        BO bo_act_coe_publishs = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI()
                .query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId))
                .addQuery("OPTIONTYPE IS NOT NULL", null)).detail();

        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        bo_Read_log.set("SEND_SCOP", send_scop);

        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        // Stores how many entries the field lists, for example "d1,d2,d3" gives 3; an empty field
        // leaves the count column unset.
        if(UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
            String[] resulr = SEND_SCOPE_ORG.split(",");
            bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
        }

        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if(UtilString.isNotEmpty(SEND_SCOPE_POST)) {
            String[] resulr = SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
        }

        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if(UtilString.isNotEmpty(SEND_SCOPE_LEVEL)) {
            String[] resulr = SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
        }


        bo_Read_log.set("STARTTIMES", startTime);

        bo_Read_log.set("ENDTIMES", endTimes);

        // Breaks the elapsed milliseconds into day, hour, minute and second parts; for example
        // 3,725,000 ms gives 1 hour, 2 minutes and 5 seconds.
        long time = endTimes - startTime;
        long diffSeconds = time / 1000 % 60;
        long diffMinutes = time / (60 * 1000) % 60;
        long diffHours = time / (60 * 60 * 1000) % 24;
        long diffDays = time / (24 * 60 * 60 * 1000);
        String remainTime = "";
        // Combinations not covered below, such as nonzero days with zero hours, or nonzero hours
        // with zero minutes, leave TIMECOUNT empty.
        if (diffDays != 0 && diffHours != 0) {
            remainTime = diffDays + "天" + diffHours + "小时" + diffMinutes + "分钟" + diffSeconds + "秒";
        } else if (diffDays == 0 && diffHours != 0 && diffMinutes != 0) {
            remainTime = diffHours + "小时" + diffMinutes + "分钟" + diffSeconds + "秒";
        } else if (diffDays == 0 && diffHours == 0 && diffMinutes != 0) {
            remainTime = diffMinutes + "分钟" + diffSeconds + "秒";
        } else if (diffDays == 0 && diffHours == 0 && diffMinutes == 0) {
            remainTime = diffSeconds + "秒";
        }
        bo_Read_log.set("TIMECOUNT", remainTime);

        // The receipt is bound to a new instance of a fixed definition, created as admin and
        // titled from the payload title.
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531", "admin", jsonObject.get("title") + "成功发布回执单");

        SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS", bo_Read_log, processInst, UserContext.fromUID("admin"));

        // 自动办理开始
        TaskInstance taskInst = (TaskInstance) SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);;
        SDK.getTaskAPI().completeTask(taskInst.getId(), "admin");

    }

    /**
     * Standalone check of the trimming used in execute: a "yyyy-MM-dd HH:mm" string prints with
     * its time part cut off.
     */
    public static void main(String[] args) {

        String  end_date="2023-08-25 16:31";
        end_date=end_date.substring(0,end_date.indexOf(" "));
        System.out.println("data>>>>>>>>"+end_date);
    }
}
