/*
 * Pushes the results of a confirmed release to several places once the confirm-release task
 * completes: the OA read and to-do services, a knowledge base, the repository tables, a document
 * upload service and the EHSQ endpoint. The engine calls execute, which records an OA status row
 * and hands ProcessData to a one-thread executor. Still on the engine thread, execute then marks
 * the task ended and may start a publicity task whose start task is pushed as an OA to-do.
 * ProcessData reads the publish form and its new, changed and stopped file tables, builds the
 * reader list, writes monitor rows and sends the list in 200-ID batches through course and
 * SendOARead. It then creates or withdraws knowledge cards, flips repository flags, refreshes
 * uploaded documents and, if the issuing department is in scope, sends EHSQ records. The OA step
 * must run before the KMS step because the joined recipient IDs it builds are reused for
 * user-level knowledge permissions.
 */
package com.evvalio.apps.coe.pal.publisher.pubEvent;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.coe.pal.publisher.utils.DeleteGptFilesUtils;
import com.evvalio.apps.coe.pal.publisher.utils.UploadGptFileUtils;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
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
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 确认发布节点任务完成推送
 *
 */
public class ProcessEndAfterEvent_new extends ExecuteListener implements ExecuteListenerInterface {

    /**
     * Each switch and endpoint is read from the publisher app's configuration once, when the
     * listener object is built. The isSend flags enable their step only when they equal the string
     * "true".
     */
    private String isSendEHSQ = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendEHSQ");

    private String isSendOA = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendOA");

    private String isSendKMS = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendKMS");

    /**
     * uploadGptUrl, deleteGptUrl, appkey and requestCode are the values handed to
     * UploadGptFileUtils and DeleteGptFilesUtils when repository documents are uploaded or
     * removed.
     */
    private String uploadGptUrl = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "uploadGptUrl");

    private String deleteGptUrl = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "deleteGptUrl");

    private String appkey = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "appkey");

    private String requestCode = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "requestCode");

    /**
     * Written into SENDNUM when SendOARead creates a new real-time monitor row. As an int field it
     * starts at 0, and it is shared by every batch thread using this listener instance.
     */
    private int sendTotal;

    @Override
    public String getDescription() {

        return "确认发布节点任务完成后推送OA/EHSQ/KMS";
    }

    @Override
    public String getVersion() {

        return "1.0";
    }

    /**
     * Entry point for the engine. Only the confirm-release choice queues the asynchronous push.
     * The failure notice, the ISTASKEND update and the optional publicity task run every time
     * execute is called, after the push has merely been queued.
     */
    @Override
    public void execute(final ProcessExecutionContext ext) throws Exception {

        //首先确定当前任务是否是确认发布节点，如果是确认发布才会触发数据推送
        Boolean isConfirmRelease = SDK.getTaskAPI().isChoiceActionMenu(ext.getTaskInstance(), "确认发布");
        // This try covers only the push setup, so a failure here is printed and the checks below
        // still run.
        try {
            if (isConfirmRelease) {
                //OA到阅监控实例创建

                ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_7946c848674f422fbe2817ad5d047337", ext.getUserContext().getUID(),
                        "OA任务状态记录");

                // The status row starts with TASKSTATUS 1 and ISTASKEND 1. ISTASKEND is raised to
                // 2 further down in this method, and course looks for a row of this process with
                // TASKSTATUS 2 to decide how to handle failed readers.
                BO executiveTaskBO = new BO();
                executiveTaskBO.set("TASKTITLE", ext.getProcessInstance().getTitle());
                executiveTaskBO.set("TASKID", ext.getProcessInstance().getId());
                executiveTaskBO.set("TASKSTATUS", 1);
                executiveTaskBO.set("ISTASKEND", 1);

                // Bound to the monitoring BO process created just above, not to the publish
                // process.
                SDK.getBOAPI().create("BO_ACT_EXECUTIVE_TASK", executiveTaskBO, boProcessInstance.getId(), "");

                // 异步推送发布数据
                ExecutorService service = Executors.newFixedThreadPool(1);
                // ProcessData runs on the executor's single worker so the engine thread does not
                // wait for the long OA, KMS and EHSQ work; ext can be captured because it is
                // final.
                service.execute(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            // Exceptions from the whole push are printed here and never reach the
                            // engine, so the task completes even if every push fails.
                            ProcessData(ext);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                });
                // shutdown lets the one queued task finish and then ends the thread; execute does
                // not wait for it.
                service.shutdown();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Because the push runs in the background, this reads whichever pending failure rows exist
        // at this moment, which may be none yet.
        List<BO> readCountBO = SDK.getBOAPI().query("BO_EU_READ_COUNT").addQuery("PROCESSID=", ext.getProcessInstance().getId()).addQuery("RESULT=", "待处理").list();
        if (readCountBO.size() > 0) {
            // Any pending row triggers one notice to admin naming the process title.
            SDK.getNotificationAPI().sendMessage("admin", "admin",
                    "文件名称:" + ext.getProcessInstance().getTitle() + "文件有失败记录，请及时处理！！！");
        }
        // Marks every status row of this process as ended, including the one created above.
        DBSql.update("UPDATE BO_ACT_EXECUTIVE_TASK SET ISTASKEND='2' WHERE TASKID='" + ext.getProcessInstance().getId() + "'");

        // The publish form row must exist and WHETHER_PROPAGANDA_PLAN must be non-null, since
        // equals is called on the value directly.
        BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").addQuery("BINDID=", ext.getProcessInstance().getId()).detail();
        String whether_propaganda_plan = bo_act_coe_publish.getString("WHETHER_PROPAGANDA_PLAN");
        if (whether_propaganda_plan.equals("1")) {
            // A value of "1" starts a separate publicity task process titled after the published
            // file.
            ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_11aeee27b9a54a428aa42a05376ee81d", ext.getUserContext().getUID(),
                    bo_act_coe_publish.getString("PROCESS_TITLE") + "文件的宣贯任务");

            BO boRecordData = new BO();
            boRecordData.set("PROCESS_NAME", bo_act_coe_publish.getString("PROCESS_TITLE"));

            // The form row is created before start, so the started instance already carries
            // PROCESS_NAME, which sendOaPending reads back by BINDID.
            SDK.getBOAPI().create("BO_ACT_DOCUMENT_PUBLICITY_TASK", boRecordData, processInstance.getId(), "");

            SDK.getProcessAPI().start(processInstance);

            // The start task of the new process is the one pushed to OA as a pending item.
            // sendOaPending returns without sending when its target is admin.
            TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(processInstance.getStartTaskInstId());
            sendOaPending(taskInstance, processInstance, ext);

            // Link that opens the new process's start task form using the current user's session;
            // it is saved on the publish form in XGRWLJ.
            String url = "https://bpm.example:8088/portal/r/w?sid=" + ext.getUserContext().getSessionId() + "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInstance.getId() +
                    "&openState=1&taskInstId=" + processInstance.getStartTaskInstId() + "&displayToolbar=true";

            DBSql.update("update BO_ACT_COE_PUBLISH set XGRWLJ='" + url + "' where BINDID='" + ext.getProcessInstance().getId() + "'");

        }
    }

    /**
     * Runs on the background thread started by execute. It opens one connection shared by several
     * reads and returns early for a terminated process. Otherwise it runs the OA, KMS, repository,
     * stopped-file and EHSQ steps in that order. The outer catch prints any escaping exception,
     * and the finally block closes the connection on every path except the early return, which
     * closes it itself.
     */
    public void ProcessData(final ProcessExecutionContext ext) throws Exception {
        Connection open = DBSql.open();
        System.err.println(ext.getTaskInstance().getTitle() + "_推送文件开始========>");
        // A terminated process gets no pushes. The connection is closed here because the finally
        // block below is not yet in force.
        if ("terminate".equals(ext.getProcessInstance().getControlState())) {
            DBSql.close(open);
            return;
        }

        new DownloadUtil();
        // wsId and filed are handed to the KMS helpers; filed collects the IDs of new, changed and
        // stopped files as they are processed.
        String wsId = "";
        JSONArray filed = new JSONArray(new LinkedList());
        String portalUrl = SDK.getPortalAPI().getPortalUrl();

        try {

            // Desktop link into the process page. The same link shape is rebuilt per batch in
            // SendOARead and secondSendOARead.
            String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + ext.getProcessInstance().getId() +
                    "&taskInstId=" + ext.getTaskInstance().getId();

            String mobileurl = "https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + ext.getProcessInstance().getId() +
                    "&taskInstId=" + ext.getTaskInstance().getId();

            //通知OA系统数据准备
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // endTime is the moment of the push, formatted as yyyy-MM-dd for the payload date and
            // the monitor rows.
            Timestamp endTime = new Timestamp(System.currentTimeMillis());
            // The publish form row is the one with a non-null OPTIONTYPE for this process. It is
            // read again below without the shared connection, and that second copy is what the
            // later steps use.
            BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).connection(open)
                    .addQuery("BINDID=", ext.getProcessInstance().getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            // Relative link handed to the PushFileToXpage call together with the reading-scope
            // fields of the form.
            String not_url = "/w?cmd=com.yili_process_page&processInstId=" + ext.getProcessInstance().getId() +
                    "&taskInstId=" + ext.getTaskInstance().getId();
            execute(ext, bo_act_coe_publish.getString("APPLYUSERNAME"), bo_act_coe_publish.getString("PROCESS_TITLE"),
                    not_url, bo_act_coe_publish.getString("SEND_SCOPE_ORG"), bo_act_coe_publish.getString("SEND_SCOP"),
                    bo_act_coe_publish.getString("APPLYDATE"), ext.getProcessInstance().getId(),
                    bo_act_coe_publish.getString("SEND_SCOPE_POST"), bo_act_coe_publish.getString("SEND_SCOPE_LEVEL"), "1");

            // A LinkedHashMap keeps keys in insertion order, so the serialized payload lists
            // action, title, dept and the rest in the order they are put.
            JSONObject jsonObject = new JSONObject(new LinkedHashMap());

            jsonObject.put("action", "read");
            // The title gets a leading space before being sent.
            jsonObject.put("title", " " + bo_act_coe_publish.getString("PROCESS_TITLE") + "");
            // dept is the department number of the task's target user, not of the process creator.
            jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(ext.getTaskInstance().getTarget()).getNo());
            String target = ext.getTaskInstance().getTarget();// 获取用户 提交用户
            target = ext.getTaskInstance().getTarget();// 获取操作用户
            jsonObject.put("user", target);
            jsonObject.put("date", sdf.format(endTime));
            jsonObject.put("remark", bo_act_coe_publish.getString("PROCESS_TITLE"));
            jsonObject.put("status", "0");
            jsonObject.put("dataid", ext.getProcessInstance().getId());
            jsonObject.put("pcurl", url);
            jsonObject.put("mobileurl", mobileurl);

            String crateUserId = target;
            String new_uid = "";
            // Re-reads the form outside the shared connection; this copy replaces the one above
            // for every later step.
            bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", ext.getProcessInstance().getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
            // Child tables of the form: _N rows carry new files (PUBLISHFILEID), _C rows carry
            // changed files (CHANGEFILEID and CHANGEDFILEIDNEW), and _S rows carry stopped files
            // (STOPFILEID).
            List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).connection(open).addQuery("BINDID=", ext.getProcessInstance().getId()).list();
            List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).connection(open).addQuery("BINDID=", ext.getProcessInstance().getId()).list();
            List<BO> bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).connection(open).addQuery("BINDID=", ext.getProcessInstance().getId()).list();
            SimpleDateFormat sdf_uuid = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray datas = new JSONArray();

            // new_uid stays "" unless this branch runs, and the KMS step passes it on as the user
            // list for knowledge permissions.
            if ("true".equals(isSendOA)) {
                ProcessInstance instanceById = ext.getProcessInstance();
                if (bo_act_coe_publish != null && instanceById != null) {
                    long sendUserstartTime = System.currentTimeMillis(); // 开始计算时间
                    ArrayList<String> sendList = new ArrayList<String>();
                    // SEND_SCOP "1" means the whole company. Every open ORGUSER row is taken,
                    // except users found under three fixed departments and one fixed user ID.
                    if ("1".equals(bo_act_coe_publish.getString("SEND_SCOP"))) {
                        ArrayList<String> userList1 = new ArrayList<String>();
                        try {
                            // getUser with type "0" gathers the open users of the given department
                            // and its sub-departments. A failure leaves that exclusion list empty,
                            // so those users are then included.
                            userList1 = getUser(jsonObject, "5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe", "0", instanceById.getId());
                        } catch (Exception e) {

                        }
                        ArrayList<String> userList2 = new ArrayList<String>();
                        try {
                            userList2 = getUser(jsonObject, "e79281b1-2f81-4895-b30e-9f96e9ad0e2c", "0", instanceById.getId());
                        } catch (Exception e) {

                        }
                        ArrayList<String> userList3 = new ArrayList<String>();
                        try {
                            userList3 = getUser(jsonObject, "65048aee-157f-49f2-a2dc-5903dd26f519", "0", instanceById.getId());
                        } catch (Exception e) {

                        }
                        // Runs on the shared connection; CLOSED = '0' limits the scan to open
                        // accounts.
                        List<RowMap> mapsl = DBSql.getMaps(open, "SELECT * FROM ORGUSER WHERE CLOSED = '0'");
                        for (RowMap rowMap : mapsl) {
                            String userId = rowMap.getString("USERID");
                            // Each ID is checked against the three exclusion lists with
                            // ArrayList.contains, a linear scan per check.
                            if (!("10000001".equals(userId)) && !userList1.contains(userId) && !userList2.contains(userId) && !userList3.contains(userId)) {
                                sendList.add(userId);
                            }
                        }
                    } else {
                        // Any other scope is resolved from the form's organization, position and
                        // rank selections by getSendList.
                        sendList = getSendList(instanceById, bo_act_coe_publish, jsonObject);
                    }
                    long countTime = System.currentTimeMillis();
                    System.err.println(instanceById.getTitle() + "待发送人员数量====>" + sendList.size() + " 计算用时===>" + (countTime - sendUserstartTime) + "毫秒");
                    // The task of one fixed activity definition in this process; its target is
                    // recorded as the sender on every monitor row.
                    String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '" + ext.getProcessInstance().getId() + "' AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' ";
                    String taskInd = DBSql.getString(sql);
                    TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
                    String s = new_uid;
                    // new_uid joins the final recipients with commas. An empty list gives "",
                    // which split turns into one empty ID, so one monitor row and a one-element
                    // batch still follow.
                    new_uid = String.join(",", sendList);

                    long beginTime = System.currentTimeMillis();

                    String[] users = new_uid.split(",");
                    // One BO_EU__OA_MONITOR row is written per recipient before any OA call, so
                    // the rows describe who was targeted, not who received the item.
                    for (String uid : users) {
                        BO bo = new BO();
                        bo.set("USER_ID", uid);
                        bo.set("PROCESSID", ext.getProcessInstance().getId());
                        bo.set("USERID", ta.getTarget());
                        // The department comes from the sender's user context, resolved again for
                        // each row.
                        bo.set("DEPARTMENT", UserContext.fromUID(ta.getTarget()).getDepartmentModel().getId());
                        bo.set("PROCESS_TITLE", bo_act_coe_publish.getString("PROCESS_TITLE"));
                        bo.set("PUBLISH_DATE", sdf.format(endTime));
                        SDK.getBOAPI().createDataBO("BO_EU__OA_MONITOR", bo, UserContext.fromUID(ta.getTarget()));
                    }

                    // Start of the batch phase; course passes it on to createReadLog for the
                    // elapsed time.
                    long startTime = System.currentTimeMillis();
                    //待发送推送OA 待阅列表人员进行拆分，200人为一组进行推送操作

                    int length = 200;
                    // Splits the IDs into chunks of 200. With 450 IDs, 450 / 200 gives 2 full
                    // chunks, [0,200) and [200,400), and the remainder of 50 gives [400,450):
                    // three chunks in all. With 400 IDs the remainder is 0 and only the two full
                    // chunks are built.
                    int ys = users.length % length;//取余数 如果为0则拆分后可整除 否则有余数
                    if (ys == 0) {

                        //拿接口进行推送
                        int size = users.length / length;

                        int flag = 0;
                        List<String[]> list = new LinkedList();
                        for (int i = 0; i < size; i++) {
                            //使用copyOfRange  实现数组截取
                            String[] results = Arrays.copyOfRange(users, flag, flag + 200);
                            list.add(results);
                            flag = flag + 200;
                        }
                        // course blocks this background thread until every chunk has been sent and
                        // the retry pass is done.
                        course(list, startTime, jsonObject, ext, sendList);
                    } else {
                        int size = users.length / length; // 只能整除的部分
                        int flag = 0;
                        List<String[]> list = new LinkedList();
                        for (int i = 0; i < size; i++) {
                            //使用copyOfRange  实现数组截取
                            String[] results = Arrays.copyOfRange(users, flag, flag + 200);
                            list.add(results);
                            flag = flag + 200;
                        }
                        //这里就是上面提到的余数
                        String[] redata = Arrays.copyOfRange(users, flag, flag + ys);
                        list.add(redata);
                        course(list, startTime, jsonObject, ext, sendList);
                    }
                }
            }
            // Runs after the OA step so new_uid already holds the recipients. For a whole-company
            // or department-only scope the helpers grant access by company or department instead.
            if ("true".equals(isSendKMS)) {
                try {
                    int m = 0;
                    for (BO bo : bo_act_coe_publish_n) {
                        //创建知识
                        createKmsByNew(bo, wsId, filed, ext, bo_act_coe_publish, new_uid);
                        m++;
                    }

                    for (BO bo : bo_act_coe_publish_c) {
                        //创建知识
                        CreateKmsByupdate(bo, wsId, filed, ext, bo_act_coe_publish, new_uid);
                    }
                    // Stopped files: when the repository row holds a card ID in EXT4, the card is
                    // withdrawn and EXT4 cleared, so createKmsByNew would create a fresh card for
                    // that row later.
                    for (BO bo : bo_act_coe_publish_s) {
                        String publishfileid_stop = bo.getString("STOPFILEID");
                        filed.add(publishfileid_stop);
                        String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = '" + publishfileid_stop + "'";
                        RowMap map1 = DBSql.getMap(open, sql_s);
                        if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
                            CancelPublishKnwl(ext, ext.getUserContext().getSessionId(), map1.getString("EXT4"));
                            DBSql.update(open, "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = '" + publishfileid_stop + "'");
                        }
                    }
                } catch (Exception e) {

                }
            }
            //对新增节点推送添加更新
            //拓展新建的时候更新本地字段
            if (bo_act_coe_publish_n.size() > 0) {
                // Each new file has its own try, so a failure on one file skips only that file's
                // remaining steps.
                for (BO bo : bo_act_coe_publish_n) {
                    try {
                        String fileId = bo.getString("PUBLISHFILEID");
                        // The cache entry is read first and updated only when the UPDATE changed a
                        // row and the file was cached, keeping PALRepositoryCache in step with
                        // EXT5 = '1'.
                        PALRepositoryModelImpl newplModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(fileId);
                        int newplcount = DBSql.update(open, "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5='1' WHERE ID='" + fileId + "'");
                        if (newplcount > 0 && newplModel != null) {
                            newplModel.setExt5("1");
                            PALRepositoryCache.getCache().put(fileId, newplModel);
                        }
                        //拓新建个发文部门字段填充
                        List<RowMap> rlatRowMap = DBSql.getMaps("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = '" + fileId + "' and ATTRID='Issuing_department'");
                        if (rlatRowMap.size() > 0) {
                            String dempId = "";
                            for (RowMap oneRowMap : rlatRowMap) {
                                String relationshapetext = oneRowMap.getString("RELATIONSHAPETEXT");
                                JSONObject js = JSONObject.parseObject(relationshapetext);
                                // IDs are collected with a trailing comma: two rows with ids A and
                                // B give "A,B,", which the substring below trims to "A,B".
                                dempId += js.getString("id") + ",";
                            }

                            dempId = dempId.substring(0, dempId.length() - 1);
                            PALRepositoryModelImpl deplModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(fileId);
                            // EXT6 is written through TO_CLOB on a separate connection, and the
                            // cached copy gets the same joined IDs only if the update hit a row.
                            int count = DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT6=TO_CLOB('" + dempId + "') WHERE ID='" + fileId + "'");
                            if (count > 0 && deplModel != null) {
                                deplModel.setExt6(dempId);
                                PALRepositoryCache.getCache().put(fileId, deplModel);
                            }
                        }

                        // The publish row for this file supplies the output TASKID whose generated
                        // document is uploaded.
                        RowMap rowMap = DBSql.getMap("SELECT * FROM BO_ACT_COE_PUBLISH_N WHERE PUBLISHFILEID='" + fileId + "'");
                        OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));
                        if (null != model) {
                            OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                            if (appProfile == null) {
                                // Thrown exceptions land in this file's catch and skip the upload
                                // for it.
                                throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                            }
                            DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                            if (dcProfile == null) {
                                throw new AWSException("Not Find DCProfile! repositoryName=output");
                            }
                            String sql_lever = "";

                            sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + rowMap.getString("PUBLISHFILEID") + "'";
                            // Normalises the version string. A five-character value ending in "0"
                            // keeps its first three characters, so "1.200" becomes "1.2". A
                            // one-character value such as "3" becomes "3.0". Anything else is used
                            // unchanged.
                            String lever = DBSql.getString(sql_lever);
                            if (lever.length() == 5 && lever.substring(4).equals("0")) {
                                lever = lever.substring(0, 3);
                            } else if (lever.length() == 1) {
                                lever = lever + ".0";
                            }

                            String filename = rowMap.getString("PUBLISHFILENAME");

                            // Points at the generated document in the "output" repository under
                            // the task's workspace and ID, named filename_version.doc, for example
                            // "Plan_1.2.doc".
                            DCContext dcContext = new DCContext(ext.getUserContext(), dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename + "_" + lever + ".doc");
                            String filepath = dcContext.getFilePath();
                            filepath.replace("bin\\..\\", "");
                            // Uploads that file with the configured key and request code; the
                            // reply must be JSON with a msg field.
                            JSONObject result = JSONObject.parseObject(UploadGptFileUtils.uploadGptFile(uploadGptUrl, appkey, requestCode, dcContext.getFilePath()));

                            // On "success" the returned data is saved as DOCID against the file ID
                            // in BO_EU_GPT_DOCFILE, under a new BO process instance. The
                            // changed-file and stopped-file steps later look it up there to delete
                            // it.
                            if (result.getString("msg").equals("success")) {
                                String data = result.getString("data");
                                BO gptBO = new BO();
                                gptBO.set("PLID", fileId);
                                gptBO.set("DOCID", data);
                                ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_08d91b102a514d49b5b42ed439de94c4", ext.getUserContext().getUID(), "GPT文件");
                                SDK.getBOAPI().create("BO_EU_GPT_DOCFILE", gptBO, boProcessInstance.getId(), ext.getProcessInstance().getCreateUser());
                            }

                        }
                    } catch (Exception e) {

                    }


                }
            }

            //对标订版本进行更新
            if (bo_act_coe_publish_c.size() > 0) {
                // For each changed file, the old version's EXT5 goes to '0' and the new version's
                // to '1'. Each change is mirrored into the cache only when the row was updated and
                // cached.
                for (BO bo : bo_act_coe_publish_c) {
                    try {
                        String changefileId = bo.getString("CHANGEFILEID");
                        String changefileIdNew = bo.getString("CHANGEDFILEIDNEW");
                        PALRepositoryModelImpl changeplModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(changefileId);
                        int changeCount = DBSql.update(open, "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '0' WHERE ID = '" + changefileId + "'");
                        if (changeCount > 0 && changeplModel != null) {
                            changeplModel.setExt5("0");
                            PALRepositoryCache.getCache().put(changefileId, changeplModel);
                        }
                        PALRepositoryModelImpl newplModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(changefileIdNew);
                        int newCount = DBSql.update(open, "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '1' WHERE ID = '" + changefileIdNew + "'");
                        if (newCount > 0 && newplModel != null) {
                            newplModel.setExt5("1");
                            PALRepositoryCache.getCache().put(changefileIdNew, newplModel);
                        }
                        //拓新建个发文部门字段填充
                        List<RowMap> rlatRowMap = DBSql.getMaps("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT where FILEID = '" + changefileIdNew + "' and ATTRID='Issuing_department'");
                        // Issuing departments are taken from the new version and joined the same
                        // way as for new files.
                        if (rlatRowMap.size() > 0) {
                            String dempId = "";
                            for (RowMap oneRowMap : rlatRowMap) {
                                String relationshapetext = oneRowMap.getString("RELATIONSHAPETEXT");
                                JSONObject js = JSONObject.parseObject(relationshapetext);
                                dempId += js.getString("id") + ",";
                            }

                            dempId = dempId.substring(0, dempId.length() - 1);
                            PALRepositoryModelImpl depplModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(changefileIdNew);
                            int count = DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT6 = TO_CLOB('" + dempId + "') WHERE ID = '" + changefileIdNew + "'");
                            if (count > 0 && depplModel != null) {
                                depplModel.setExt6(dempId);
                                PALRepositoryCache.getCache().put(changefileIdNew, depplModel);
                            }
                        }

                        // The document record is looked up by the old version's file ID. Only when
                        // one exists is it deleted remotely and locally and the new version
                        // uploaded, so a change whose old version has no record gets no upload
                        // here.
                        BO docfile = SDK.getBOAPI().query("BO_EU_GPT_DOCFILE").addQuery("PLID=", changefileId).detail();
                        if (docfile != null) {
                            String docid = docfile.getString("DOCID");
                            JSONObject jsonRequest = new JSONObject();
                            jsonRequest.put("requestCode", requestCode);
                            jsonRequest.put("docId", docid);
                            DeleteGptFilesUtils.deleteGptFiles(deleteGptUrl, jsonRequest.toJSONString(), appkey);
                            SDK.getBOAPI().remove("BO_EU_GPT_DOCFILE", docfile.getId());
                            // The _C row is found again by the new file ID to reach its TASKID and
                            // new file name.
                            RowMap rowMap = DBSql.getMap("SELECT * FROM BO_ACT_COE_PUBLISH_C WHERE CHANGEDFILEIDNEW='" + changefileIdNew + "'");
                            OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));
                            if (null != model) {
                                OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                                if (appProfile == null) {
                                    throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                                }
                                DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                                if (dcProfile == null) {
                                    throw new AWSException("Not Find DCProfile! repositoryName=output");
                                }
                                String sql_lever = "";

                                sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + rowMap.getString("CHANGEDFILEIDNEW") + "'";
                                String lever = DBSql.getString(sql_lever);
                                if (lever.length() == 5 && lever.substring(4).equals("0")) {
                                    lever = lever.substring(0, 3);
                                } else if (lever.length() == 1) {
                                    lever = lever + ".0";
                                }

                                String filename = rowMap.getString("CHANGEDFILENAMENEW");

                                DCContext dcContext = new DCContext(ext.getUserContext(), dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename + "_" + lever + ".doc");
                                String filepath = dcContext.getFilePath();
                                filepath.replace("bin\\..\\", "");
                                JSONObject result = JSONObject.parseObject(UploadGptFileUtils.uploadGptFile(uploadGptUrl, appkey, requestCode, dcContext.getFilePath()));

                                if (result.getString("msg").equals("success")) {
                                    String data = result.getString("data");
                                    BO gptBO = new BO();
                                    gptBO.set("PLID", changefileIdNew);
                                    gptBO.set("DOCID", data);
                                    ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_08d91b102a514d49b5b42ed439de94c4", ext.getUserContext().getUID(), "GPT文件");
                                    SDK.getBOAPI().create("BO_EU_GPT_DOCFILE", gptBO, boProcessInstance.getId(), ext.getProcessInstance().getCreateUser());
                                }
                            }
                        }

                    } catch (Exception e) {

                    }

                }
            }
            // Stopped files: EXT5 goes to '0', a nullifier relation records who withdrew the file,
            // the obsolescence date is set and any uploaded document is removed.
            if (bo_act_coe_publish_s.size() > 0) {
                for (BO bo : bo_act_coe_publish_s) {
                    try {
                        String fileId = bo.getString("STOPFILEID");
                        PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(fileId);
                        int count = DBSql.update(open, "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5='0' WHERE ID = '" + fileId + "'");
                        if (count > 0 && plModel != null) {
                            plModel.setExt5("0");
                            PALRepositoryCache.getCache().put(fileId, plModel);
                        }

                        // The relation row ties attribute "nullifier" on the file to the acting
                        // user, stored as JSON with name, id and type "user"; the relation file
                        // and shape IDs are fixed values.
                        DesignerShapeRelationModel designerShapeRelationModel = new DesignerShapeRelationModel();
                        designerShapeRelationModel.setId(UUIDGener.getUUID());
                        designerShapeRelationModel.setFileId(fileId);
                        designerShapeRelationModel.setAttrId("nullifier");
                        designerShapeRelationModel.setRelationFileId("00000000-0000-0000-0000-000000000000");
                        designerShapeRelationModel.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                        JSONObject js = new JSONObject();
                        js.put("name", ext.getUserContext().getUserName());
                        js.put("id", ext.getUserContext().getUID());
                        js.put("type", "user");
                        designerShapeRelationModel.setRelationShapeText(js.toString());
                        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
                        dao.insert(designerShapeRelationModel);

                        PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
                        Date date = new Date();
                        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");
                        // Today's date in yyyy-MM-dd becomes the file's obsolescence_time
                        // property.
                        propertyDao.updatePropertyByPropertyId(fileId, "obsolescence_time", sdfs.format(date));
                        // Deletes the remote document by its DOCID first and then the local
                        // record, so the record remains if the remote call throws.
                        BO docfile = SDK.getBOAPI().query("BO_EU_GPT_DOCFILE").addQuery("PLID=", fileId).detail();
                        if (docfile != null) {
                            String docid = docfile.getString("DOCID");
                            JSONObject jsonRequest = new JSONObject();
                            jsonRequest.put("requestCode", requestCode);
                            jsonRequest.put("docId", docid);
                            DeleteGptFilesUtils.deleteGptFiles(deleteGptUrl, jsonRequest.toJSONString(), appkey);
                            SDK.getBOAPI().remove("BO_EU_GPT_DOCFILE", docfile.getId());
                        }
                    } catch (Exception e) {
                        // Errors for one stopped file are dropped and the loop continues with the
                        // next.
                        System.out.println("");
                    }

                }
            }


            /**
             * 判断发文单位是否在EHSQ推送范围内
             */
            boolean sendEhqs = false;
            // The EHSQ scope check uses the department of the user who completed the task.
            String depId = ext.getUserContext().getDepartmentModel().getId();
            String sql = "SELECT * FROM BO_ACT_ACT_ESQ_SEND";

            // Each config row names a department (DEMPET) and a send flag (ISSEND). The user's
            // department matches when it is that department or one returned by getSubDepartments
            // for it, and the flag is "是" (yes).
            List<RowMap> maps = DBSql.getMaps(open, sql);
            for (RowMap rowMap : maps) {
                String dempet = rowMap.getString("DEMPET");
                String issend = rowMap.getString("ISSEND");
                DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(dempet);
                if (departmentById != null) {
                    String departemenId = departmentById.getId();
                    String pathIdOfCache = departmentById.getPathIdOfCache();
                    if (departemenId.equals(depId) && "是".equals(issend)) {
                        sendEhqs = true;
                        // Once a row matches, sendEhqs is never reset, so one matching row is
                        // enough.
                        continue;
                    } else {
                        List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
                        for (DepartmentModel departmentModel : subDepartments) {
                            String subDeartmentId = departmentModel.getId();
                            if (subDeartmentId.equals(depId) && "是".equals(issend)) {
                                sendEhqs = true;
                            }
                        }
                    }


                }
            }
            if (!sendEhqs) {
                System.err.println("本次发文不推送EHSQ====>" + ext.getProcessInstance().getTitle());
            }
            // Both the configuration switch and the department scope must allow the send.
            if ("true".equals(isSendEHSQ) && sendEhqs) {
                try {
                    if (bo_act_coe_publish_n.size() > 0) {
                        // New files are sent as new records and changed files as updates. An
                        // exception in either is swallowed, so a failure in the first also skips
                        // the second.
                        sendEHSQ(ext, bo_act_coe_publish_n);
                    }
                    if (bo_act_coe_publish_c.size() > 0) {
                        updateEHSQ(ext, bo_act_coe_publish_c);
                    }
                } catch (Exception e) {

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBSql.close(open);
        }


    }

    /**
     * Sends index entries to the search add-on's createIndexesByContent service under a fixed
     * index and type, calling it in the context of the process's app; returns whether the call
     * reported OK.
     */
    public boolean createIndexesByContent(ProcessExecutionContext processExecutionContext, JSONArray contents) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByContent";
        Map params = new HashMap();
        params.put("contents", contents);
        params.put("index", "com.evvalio.apps.kms_kmsdoc_card");
        params.put("type", "kmsdoc_card");

        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }

    /**
     * @param list                批量发送接口传入ID集合
     * @param startTime           计算批量发送接口开始毫秒数
     * @param jsonObject          参数列表
     * @param processExecutionContext processExecutionContext
     * @param sendList            待发送列表
     * @throws InterruptedException 闭锁计数为分组数量，每组执行完减1，全部执行完毕后继续执行后续操作
     */
    public void course(List<String[]> list, long startTime, JSONObject jsonObject, final ProcessExecutionContext processExecutionContext, ArrayList<String> sendList) throws InterruptedException {

        // Sends every chunk on a pool of four threads and blocks on the latch until all have
        // counted down. countDown sits in finally, so a chunk whose send throws still releases the
        // latch. Afterwards, pending failures for the process are either re-recorded or resent one
        // user at a time, and a read log and a receipt process are created.
        ProcessInstance instanceById = processExecutionContext.getProcessInstance();
        final CountDownLatch countDownLatch = new CountDownLatch(list.size());

        ExecutorService service = Executors.newFixedThreadPool(4);
        int m = 0;
        for (final String[] resrt : list) {
            final int finalM = m;
            // Up to four chunks are sent concurrently, so SendOARead runs in parallel for one
            // process.
            service.execute(new Runnable() {
                @Override
                public void run() {
                    String userIds = "";
                    // The chunk goes out as one comma-joined string in the payload's userList.
                    userIds = StringUtils.join(resrt, ",");
                    try {
                        SendOARead(processExecutionContext.getProcessInstance(), userIds, "批量推送");
                    } catch (DocumentException e) {
                        e.printStackTrace();
                    } finally {
                        countDownLatch.countDown();// 记录线程已经执行过的数量
                    }
                }
            });
            m++;
        }
        // No new chunks are accepted after this; the already queued ones still run.
        service.shutdown();
        countDownLatch.await();//当前执行线程等待锁
        if (countDownLatch.getCount() == 0) {
            long endTimes = 0;
            try {
                //对发送失败的人员进行再次发送
                List<RowMap> List1 = DBSql.getMaps("SELECT NAME FROM BO_EU_READ_COUNT WHERE PROCESSID = '" + instanceById.getId() + "' AND RESULT = '待处理'");
                if (List1.size() != 0) {
                    for (RowMap rowMap : List1) {
                        try {
                            ArrayList<String> secondUserList = new ArrayList<>();
                            secondUserList.add(rowMap.getString("NAME"));
                            // If a status row of this process has TASKSTATUS 2, every pending name
                            // is copied into new pending rows in one insert and the method returns
                            // at once, skipping the remaining rows and the read log. For example,
                            // three pending names yield three more pending rows.
                            BO executiveTaskBO = SDK.getBOAPI().query("BO_ACT_EXECUTIVE_TASK").addQuery("TASKID=", processExecutionContext.getProcessInstance().getId())
                                    .addQuery("TASKSTATUS=", 2).detail();
                            if (executiveTaskBO != null) {
                                List<BO> recordFailLists = new ArrayList<>();
                                for (RowMap oneuserId : List1) {
                                    BO bo = new BO();
                                    bo.set("TITLE", processExecutionContext.getProcessInstance().getTitle());
                                    bo.set("NAME", oneuserId.getString("NAME"));
                                    bo.set("TYPE", "批量推送");
                                    bo.set("RESULT", "待处理");
                                    bo.set("PROCESSID", processExecutionContext.getProcessInstance().getId());
                                    bo.set("DEPNAME", SDK.getORGAPI().getUser(oneuserId.getString("NAME")).getDepartmentId());
                                    recordFailLists.add(bo);

                                }
                                SDK.getBOAPI().create("BO_EU_READ_COUNT", recordFailLists, processExecutionContext.getProcessInstance().getId(), processExecutionContext.getProcessInstance().getCreateUser());
                                return;
                            }
                            // Otherwise this one user is resent by secondSendOARead, which on
                            // success marks the matching pending row as re-pushed. An exception
                            // only skips this user.
                            secondSendOARead(processExecutionContext.getProcessInstance(), secondUserList, "单个账号推送");
                        } catch (Exception e) {

                        }
                    }
                }
                endTimes = System.currentTimeMillis(); // 结束时间
                // The log compares the planned list size with counts read back from the record
                // tables.
                createReadLog(processExecutionContext, jsonObject, sendList, startTime, endTimes);
                // Minutes use integer division: 150,000 ms / 1000 / 60 gives 2.
                System.err.println(instanceById.getTitle() + "推送OA待阅执行完毕====>用时：" + ((endTimes - startTime) / 1000 / 60) + "分钟");
            } catch (Exception e) {
                System.out.println("等待中断异常");
            }

        } else {
            System.out.println("超过等待时间，部分任务未执行完毕");

        }

    }

    /**
     * Attaches a card's documents to the knowledge base. It finds the repository row whose EXT4
     * holds cardId, then reads the publish child row from bo_name through the column fragment in
     * fileid. It uploads the generated document and each non-XML attachment with CreateFile,
     * indexes each one, and then publishes the card. Nothing happens for an empty cardId.
     */
    public void creadteFile(ProcessExecutionContext processExecutionContext, String bo_name, UserContext userContext, String cardId, String fileid) {
               /*
               创建知识文件摘要
                */
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        if (StringUtils.isNotEmpty(cardId)) {
            String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = '" + cardId + "'";
            RowMap map = DBSql.getMap(sql_ext4);

            // fileid carries the column and its operator, so "PUBLISHFILEID = " yields where
            // PUBLISHFILEID = 'id'. Callers must pass a fragment that ends in an operator.
            RowMap rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where " + fileid + " '" + map.getString("ID") + "'");

            // Without a TASKID there is no generated document, and only the attachments below are
            // handled.
            if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {
                OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));
                if (null != model) {
                    OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                    if (appProfile == null) {
                        throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                    }
                    DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                    if (dcProfile == null) {
                        throw new AWSException("Not Find DCProfile! repositoryName=output");
                    }
                    String sql_lever = "";
                    // The version column depends on the table: new files use PUBLISHFILEID and
                    // changed files use CHANGEDFILEIDNEW. Any other table leaves the query string
                    // empty.
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + rowMap.getString("PUBLISHFILEID") + "'";
                    } else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = '" + rowMap.getString("CHANGEDFILEIDNEW") + "'";
                    }

                    String lever = DBSql.getString(sql_lever);
                    // Same version rule as in ProcessData: a five-character value ending in "0" is
                    // cut to three characters, and a single character gets ".0".
                    if (lever.length() == 5 && lever.substring(4).equals("0")) {
                        lever = lever.substring(0, 3);
                    } else if (lever.length() == 1) {
                        lever = lever + ".0";
                    }

                    String filename = "";
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        filename = rowMap.getString("PUBLISHFILENAME");
                    } else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
                        filename = rowMap.getString("CHANGEDFILENAMENEW");
                    }

                    DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename + "_" + lever + ".doc");
                    Map params = new HashMap();
                    params.put("cardId", cardId);
                    params.put("sid", userContext.getSessionId());
                    // The service receives the card ID, the session and the DCContext of the
                    // generated document.
                    params.put("dc", dcContext);

                    AppAPI appAPI = SDK.getAppAPI();
                    ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                    JSONArray coontest = new JSONArray(new LinkedList());
                    JSONObject jsonObject = new JSONObject(new LinkedHashMap());
                    jsonObject.put("documentId", cardId);
                    jsonObject.put("content", "");
                    jsonObject.put("abstract", dcContext);
                    // The title is the file name up to its first dot, so "Plan_1.2.doc" gives
                    // "Plan_1", cutting the version at its own dot.
                    jsonObject.put("title", dcContext.getFileName().substring(0, dcContext.getFileName().indexOf(".")));
                    coontest.add(jsonObject);
                    createIndexesByContent(processExecutionContext, coontest);
                }
            }
            // Yields the row's name only when its method is not process.framework; the IN subquery
            // only checks that the method ID appears in the table.
            String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY " +
                    " where ID = '" + map.getString("ID") + "' AND PLMETHODID != 'process.framework' " +
                    " AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            List<RowMap> rows = DBSql.getMaps(sql_A);
            for (RowMap bo : rows) {
                // 提交流程附件到知识
                Map paramss = new HashMap();
                paramss.put("cardId", cardId);
                paramss.put("sid", userContext.getSessionId());
                UpfileWeb upfileWeb = new UpfileWeb(userContext);

                // Attachments of file type 'f' on the same repository row, ordered by file name.
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  ID= '" +
                        map.getString("ID") + "') and FILETYPE='f'" + " ORDER BY FILENAME ASC";
                List<RowMap> maps = DBSql.getMaps(sql_upfile);
                for (RowMap row : maps) {
                    // Any name containing ".xml" is skipped.
                    if (!row.getString("FILENAME").contains(".xml")) {

                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        // UpfileWeb builds the DCContext for the stored attachment from its type,
                        // name, repository ID and shape ID.
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        paramss.put("dc", dcContexts);
                        AppAPI appAPIs = SDK.getAppAPI();
                        // Each attachment is added to the same card and indexed separately under
                        // the card's ID.
                        appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
                        JSONArray coontest = new JSONArray(new LinkedList());
                        JSONObject jsonObject = new JSONObject(new LinkedHashMap());
                        jsonObject.put("documentId", cardId);
                        jsonObject.put("content", "");
                        jsonObject.put("abstract", dcContexts);
                        jsonObject.put("title", dcContexts.getFileName().substring(0, dcContexts.getFileName().indexOf(".")));
                        coontest.add(jsonObject);
                        createIndexesByContent(processExecutionContext, coontest);
                    }
                }
            }
            try {
                // Publishing is attempted even if no file was attached; its errors are printed and
                // not rethrown.
                PublishKnow(processExecutionContext, userContext, cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Publishes a knowledge card under the cards of its parent repository rows. It collects EXT4
     * of every parent of the rows whose EXT4 equals id, then sends those as dimensionIDArray and
     * the card as knwlIDArray.
     */
    public void PublishKnow(ProcessExecutionContext processExecutionContext, UserContext userContext, String id) {
        String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = '" + id + "')";
        List<RowMap> maps = DBSql.getMaps(sql);


        String ids = "";
        for (RowMap rowmap : maps) {
            ids += rowmap.getString("EXT4") + ",";
        }
        // With no parent rows, ids is "" and split gives one empty element, so jsonArray still
        // holds one empty string.
        String[] deptSplit_id = ids.split(",");
        JSONArray jsonArray = new JSONArray();
        for (String id_names : deptSplit_id) {
            jsonArray.add(id_names);
        }


        // Appending a comma and then splitting turns a single ID "abc" into ["abc"]. Only an empty
        // id gives an empty array, and creadteFile calls this only with a non-empty card ID.
        id += ",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for (String das : deptSplit_das) {
            jsonArray_das.add(das);
        }
        // The PublishKnwl service is called only when both arrays have elements; its result is not
        // checked.
        if (jsonArray_das.isEmpty() || jsonArray.isEmpty()) {

        } else {
            String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
            String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
            Map params = new HashMap();
            params.put("dimensionIDArray", jsonArray.toString());
            params.put("knwlIDArray", jsonArray_das.toString());
            params.put("sid", userContext.getSessionId());
            AppAPI appAPI = SDK.getAppAPI();
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        }
    }

    /**
     * Withdraws a knowledge card through the CancelPublishKnwl service using the given session;
     * returns whether the call reported OK.
     */
    public boolean CancelPublishKnwl(ProcessExecutionContext processExecutionContext, String sid, String knwlId) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
        Map params = new HashMap();
        params.put("sid", sid);
        params.put("knwlId", knwlId);

        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }

    /**
     * Sends the file name, creator, link, reading scopes and whole-company flag to another app's
     * PushFileToXpage service; ProcessData does not use the returned OK flag.
     */
    public boolean execute(ProcessExecutionContext processExecutionContext, String fileCreateName, String fileName, String fileurl, String readingScope_org, String isFullCompany, String fileCreateDate, String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid) {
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
        return ro.isOk();
    }

    /**
     * Grants access to a card. acList holds entries with an assignmentType of company, department
     * or user and an assignmentId.
     */
    public boolean AddKnwlAC(ProcessExecutionContext processExecutionContext, JSONArray jsonArray, String sid, String knwlId) {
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

    /**
     * Passes a workspace ID and a file ID array to another app's AttrSynAslp service and returns
     * whether it reported OK.
     */
    public boolean AttrSynAslp(ProcessExecutionContext processExecutionContext, String wsId, JSONArray fileId) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
        Map params = new HashMap();
        params.put("wsId", wsId);
        params.put("fileId", fileId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }


    /**
     * Sends one chunk of reader IDs to the OA read service and records the outcome. It rebuilds
     * the payload from the publish form and the fixed-activity task, wraps it in a SOAP envelope
     * and posts it to the configured readurl. The reply's Body/serviceResponse/out text is read as
     * JSON with status and data. A "true" status writes one record per returned user and a timing
     * log; any other status writes one pending failure row per ID for the retry pass in course.
     */
    public void SendOARead(ProcessInstance processInstance, String userIds, String type) throws DocumentException {
        String processInstId = processInstance.getId();
        // Each chunk re-reads the form and the task, so batches on different threads share no
        // objects.
        BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).
                addQuery("BINDID=", processInstance.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
        String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '" + processInstance.getId() + "' AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' ";
        String taskInd = DBSql.getString(sql);
        TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processInstance.getId() +
                "&taskInstId=" + taskInd;
        String mobileurl = "https://bpm.example:8088/" + "portal/r/or?cmd=com.yili_process_page_phone&corpid=" +
                "YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + processInstance.getId() +
                "&taskInstId=" + taskInd;
        //组装Java代码组装xml字符串，直接放在body体传入
        //通知OA系统数据准备
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        JSONObject jsonObjects = new JSONObject(new LinkedHashMap());
        jsonObjects.put("action", "read");
        jsonObjects.put("title", " " + bo_act_coe_publish1.getString("PROCESS_TITLE") + "");
        jsonObjects.put("dept", SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());
        String target = ta.getTarget();// 获取操作用户
        jsonObjects.put("user", target);
        jsonObjects.put("date", sdf.format(endTime));
        jsonObjects.put("remark", bo_act_coe_publish1.getString("PROCESS_TITLE"));
        jsonObjects.put("status", "0");
        jsonObjects.put("dataid", processInstance.getId());
        jsonObjects.put("pcurl", url);
        jsonObjects.put("mobileurl", mobileurl);
        // The split IDs give the chunk size and, on failure, one failure row each.
        String[] resrt = userIds.split(",");
        long start_time = System.currentTimeMillis();
        BO bo_OA_read = new BO();
        // FIR_NUMS and the millisecond timestamps feed the BO_EU_OA_READ_LOG row written on
        // success.
        bo_OA_read.set("FIR_NUMS", resrt.length);
        bo_OA_read.set("START_TIME", start_time);
        jsonObjects.put("userList", userIds);
        // The JSON sits inside CDATA so its quotes and ampersands are not read as XML markup.
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:web=\"webservices.oa.example\">" +
                "\n   <soapenv:Header/>" +
                "   <soapenv:Body>   " +
                "   <web:service>        " +
                " <web:in0><![CDATA[" + jsonObjects + "]]>         " +
                "</web:in0>      </web:service>   " +
                "</soapenv:Body></soapenv:Envelope>";
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        // A reply that is not XML throws DocumentException, which course prints for this chunk.
        Document document = DocumentHelper.parseText(postSoap);
        Element rootElement = document.getRootElement();
        // The reply must contain Body, serviceResponse and out elements with these names; the text
        // of out is itself JSON.
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();

        JSONObject jsonObject1 = JSON.parseObject(resultString);
        String datas = jsonObject1.getString("data");
        long have_time = System.currentTimeMillis();
        bo_OA_read.set("HAVE_TIME", have_time);
        bo_OA_read.set("SUM_TIME", (have_time - start_time));
        String status = jsonObject1.getString("status");
        // Only the string "true" counts as success; any other value, including a missing status,
        // takes the failure branch.
        if ("true".equals(status)) {
            JSONArray resultArray = JSONObject.parseArray(datas);
            long set_start_time = System.currentTimeMillis();
            bo_OA_read.set("SET_TIME", set_start_time);
            if (resultArray.size() > 0) {
                List<BO> recordLists = new ArrayList<>();
                long startTime2 = System.currentTimeMillis();
                // Each returned entry carries a user and the dataid the OA side assigned; these
                // become unread records with SENDTYPE "1".
                for (int j = 0; j < resultArray.size(); j++) {
                    JSONObject jsonObject2 = resultArray.getJSONObject(j);
                    String user = jsonObject2.get("user").toString();
                    String dataid = jsonObject2.get("dataid").toString();
                    BO bo5 = new BO();
                    bo5.set("TITLE", processInstance.getTitle());
                    bo5.set("PROCESSID", processInstance.getId());
                    bo5.set("USER_ID", user);
                    // The department is stored only when the user has one.
                    if (UtilString.isNotEmpty(SDK.getORGAPI().getUser(user).getDepartmentId())) {
                        bo5.set("USERDEP", SDK.getORGAPI().getUser(user).getDepartmentId());
                    }
                    bo5.set("DATAID", dataid);
                    bo5.set("RESULT", status);
                    bo5.set("SENDTYPE", "1");
                    bo5.set("READSTATE", "未读");
                    bo5.set("TYPE", type);
                    recordLists.add(bo5);
                }
                // All records of the chunk are inserted in one call.
                SDK.getBOAPI().create("BO_ACT_DATAID",recordLists,processInstance, UserContext.fromUID(processInstance.getCreateUser()));
                long endTime2 = System.currentTimeMillis();
                System.err.println(processInstance.getTitle() + "批量插入OA待阅数据====>用时：" + (endTime2-startTime2)/1000+"秒");
                BO oa_real_time = SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId()).detail();
                String sqly = "SELECT COUNT(1) FROM BO_ACT_DATAID WHERE PROCESSID=? AND SENDTYPE='1'";
                // Counts every SENDTYPE '1' record of the process, so the value grows as chunks
                // finish and reflects the total so far, not this chunk alone.
                int mapsy = DBSql.getInt(sqly,new Object[]{processInstance.getId()});
                // An existing real-time row gets the running count. Otherwise a row is created
                // with SENDNUMSJ 1 and SENDNUM taken from sendTotal.
                if (oa_real_time != null) {
                    DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ='" + mapsy + "'WHERE PROCESSID ='" + processInstance.getId() + "'");
                }else {
                    //实时监控如果为空则创建
                    BO publishbo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").bindId(processInstance.getId()).detail();
                    String user = publishbo.getString("APPLYUSERNAME");
                    BO realTimeBO = new BO();
                    realTimeBO.set("USREID",user);
                    realTimeBO.set("DEPID","");
                    realTimeBO.set("BUNAME","");
                    realTimeBO.set("TITLE",processInstance.getTitle());
                    realTimeBO.set("PROCESSID",  processInstance.getId());
                    realTimeBO.set("SENDNUMSJ", 1);
                    realTimeBO.set("SENDNUM", sendTotal);
                    SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME",realTimeBO,processInstance, UserContext.fromUID(processInstance.getCreateUser()));

                }
            }
            long set_end_time = System.currentTimeMillis();
            bo_OA_read.set("SET_END_TIME", set_end_time);
            bo_OA_read.set("SET_SUM_TIME", (set_end_time - set_start_time));
            bo_OA_read.set("PROCESS_ID", processInstance.getId());
            SDK.getBOAPI().create("BO_EU_OA_READ_LOG",bo_OA_read,processInstance,UserContext.fromUID(processInstance.getCreateUser()));
            // For a single-account resend, userIds is one ID, so exactly the matching pending row
            // is marked re-pushed.
            if ("单个账号推送".equals(type)) {
                DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
            }
        } else {
            // Failure branch: each ID becomes a pending row carrying its department, and the rows
            // are inserted together.
            List<String> idList = Arrays.asList(resrt);
            BO bo4 = null;
            List<BO> recordFailLists = new ArrayList<>();
            if (idList.size() > 0) {
                for (String userId : idList) {
                    System.out.println(processInstance.getTitle()+ "待阅推送失败：" + userId);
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
                        bo4.set("NAME", userIds);
                        bo4.set("TYPE", type);
                        bo4.set("RESULT", "待处理");
                        bo4.set("PROCESSID", processInstId);
                        bo4.set("DEPNAME", SDK.getORGAPI().getUser(userIds).getDepartmentId());
                        recordFailLists.add(bo4);
                    }

                }
                SDK.getBOAPI().create("BO_EU_READ_COUNT",recordFailLists,processInstance,UserContext.fromUID(processInstance.getCreateUser()));
            }
        }
    }

    /**
     * Resends a list of IDs as one request; course uses it for one user at a time. It mirrors
     * SendOARead, but on success it only updates an existing real-time row and writes no timing
     * log. On any other status it records nothing.
     */
    public void secondSendOARead(ProcessInstance processInstance, List<String> idList, String type) throws DocumentException {
        String processInstId = processInstance.getId();
        // Returns before any lookup; course passes exactly one ID each time.
        if (idList.size() == 0) {
            return;
        }
        BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).
                addQuery("BINDID=", processInstance.getId()).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
        String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '" + processInstance.getId() + "' AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' ";
        String taskInd = DBSql.getString(sql);
        TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processInstance.getId() +
                "&taskInstId=" + taskInd;
        String mobileurl = "https://bpm.example:8088/" + "portal/r/or?cmd=com.yili_process_page_phone&corpid=" +
                "YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + processInstance.getId() +
                "&taskInstId=" + taskInd;
        //组装Java代码组装xml字符串，直接放在body体传入
        //通知OA系统数据准备
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        JSONObject jsonObjects = new JSONObject(new LinkedHashMap());
        jsonObjects.put("action", "read");
        jsonObjects.put("title", " " + bo_act_coe_publish1.getString("PROCESS_TITLE") + "");
        jsonObjects.put("dept", SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());
        String target = ta.getTarget();// 获取操作用户
        jsonObjects.put("user", target);
        jsonObjects.put("date", sdf.format(endTime));
        jsonObjects.put("remark", bo_act_coe_publish1.getString("PROCESS_TITLE"));
        jsonObjects.put("status", "0");
        jsonObjects.put("dataid", processInstance.getId());
        jsonObjects.put("pcurl", url);
        jsonObjects.put("mobileurl", mobileurl);
        // The list is joined the same way SendOARead receives its chunks.
        String userIds = StringUtils.join(idList, ",");
        jsonObjects.put("userList", userIds);
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" " +
                "xmlns:web=\"webservices.oa.example\">" +
                "\n   <soapenv:Header/>" +
                "   <soapenv:Body>   " +
                "   <web:service>        " +
                " <web:in0><![CDATA[" + jsonObjects + "]]>         " +
                "</web:in0>      </web:service>   " +
                "</soapenv:Body></soapenv:Envelope>";
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        Document document = DocumentHelper.parseText(postSoap);
        Element rootElement = document.getRootElement();
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        String datas = jsonObject1.getString("data");
        String status = jsonObject1.getString("status");
        // Success marks the pending row whose NAME equals the joined IDs as re-pushed, which
        // matches only when a single ID is sent.
        if ("true".equals(status)) {
            JSONArray resultArray = JSONObject.parseArray(datas);
            System.out.println(processInstance.getTitle()+ "待阅推送成功：" + idList.size() + "人");
            if (resultArray.size() > 0) {
                List<BO> recordLists = new ArrayList<>(); //初始化批量插入集合
                long startTime2 = System.currentTimeMillis();
                for (int j = 0; j < resultArray.size(); j++) {
                    JSONObject jsonObject2 = resultArray.getJSONObject(j);
                    String user = jsonObject2.get("user").toString();
                    String dataid = jsonObject2.get("dataid").toString();
                    BO bo = new BO();
                    bo.set("TITLE", processInstance.getTitle());
                    bo.set("PROCESSID", processInstance.getId());
                    bo.set("USER_ID", user);
                    bo.set("USERDEP", SDK.getORGAPI().getUser(user).getDepartmentId());
                    bo.set("DATAID", dataid);
                    bo.set("RESULT", status);
                    bo.set("SENDTYPE", "1");
                    bo.set("READSTATE", "未读");
                    bo.set("TYPE", type);
                    recordLists.add(bo);
                    BO oa_real_time = SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId()).detail();
                }
                // Records are inserted with the process ID and creator given as strings.
                SDK.getBOAPI().create("BO_ACT_DATAID",recordLists,processInstance.getId(), processInstance.getCreateUser());
                long endTime2 = System.currentTimeMillis();
                System.err.println(processInstance.getTitle() + "二次批量插入OA待阅数据====>用时：" + (endTime2-startTime2)/1000+"秒");
                BO oa_real_time = SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId()).detail();
                String sqly = "SELECT COUNT(1) FROM BO_ACT_DATAID WHERE PROCESSID=? AND SENDTYPE='1'";
                int mapsy = DBSql.getInt(sqly,new Object[]{processInstance.getId()});
                // Unlike SendOARead, this method does not create a missing real-time row.
                if (oa_real_time != null) {
                    DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ='" + mapsy + "'WHERE PROCESSID ='" + processInstance.getId() + "'");
                }
            }
            if ("单个账号推送".equals(type)) {
                DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
            }
        }
    }


    /**
     * Posts EHSQ records. The token is the configured system code plus "##" plus the current time
     * with dashes, spaces and colons removed, giving the 14-digit yyyyMMddHHmmss form. That string
     * is encrypted by AesUtil with the configured AES value. The body {system, token, infos} is
     * sent by HttpUtil to EHSQUrl, and the reply text is returned.
     */
    public String SendEHSQFile(String plName, JSONArray jsonArray) throws Exception {
        AesUtil aesUtil = new AesUtil();
        String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
        String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
        String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        String s1 = date.replaceAll("-", "");
        String s2 = s1.replaceAll(" ", "");
        String s3 = s2.replaceAll(":", "");
        String data = system + "##" + s3;
        String encrypt = aesUtil.encrypt(data, AES);
        JSONObject jsonObject = new JSONObject(new LinkedHashMap());
        jsonObject.put("system", system);
        jsonObject.put("token", encrypt);
        jsonObject.put("infos", jsonArray);
        HttpUtil httpUtil = new HttpUtil();
        return httpUtil.sendPost(jsonObject, EHSQUrl);
    }


    /**
     * Resolves the recipients for any scope other than the whole company. sendOrg gathers
     * department users, sendLevel keeps only those with a selected rank, sendPost adds users
     * holding a selected position, and sendLevel2 takes all users with a selected rank.
     * Organization plus rank plus position gives (org ∩ rank) ∪ position; organization plus
     * position gives org ∪ position. With nothing selected the list is empty. For org users
     * {a,b,c}, rank users {b,c,d} and position users {e}, the full combination yields b, c and e.
     */
    public ArrayList<String> getSendList(ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String sendType = bo_act_coe_publish1.getString("SEND_SCOP");
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");
        ArrayList<String> userList = new ArrayList<String>();
        // SEND_SCOP "1" takes the whole company through sendOrg.
        if ("1".equals(sendType)) {
            userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
        } else {
            // The seven branches test disjoint combinations of the three selections, so at most
            // one of them runs.
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                //先根据部门，再根据职级，再根据岗位
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                ArrayList<String> sendLevel = sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = sendPost(post, sendLevel, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = sendPost(post, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            // Without an organization, rank selects from all users rather than narrowing an
            // existing list.
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendLevel2 = sendLevel2(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = sendPost(post, sendLevel2, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isEmpty(level)) {
                userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
            }
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                userList = sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            if (UtilString.isEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                userList = sendLevel2(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
        }
        return userList;
    }

    /**
     * Returns getUser's result when an organization is given or the scope is the whole company;
     * otherwise it returns the list it was given unchanged.
     */
    public ArrayList<String> sendOrg(String org1, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject, String sendType) {
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(org1) || "1".equals(sendType)) {
            //根据部门查询人员
            //先判断是否选组织部门还是全公司
            long startTime = System.currentTimeMillis();
            userList = getUser(jsonObject, org1, sendType, processid);
            long endTime = System.currentTimeMillis();
        }
        return userList;
    }

    /**
     * Adds open users whose POSITION_NO is one of the comma-separated codes and who have a user
     * number, skipping IDs already present. The passed list is modified and returned.
     */
    public ArrayList<String> sendPost(String post, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(post)) {
            String[] posts = post.split(",");
            // The IN list uses one bind placeholder per code, so the codes are passed as
            // parameters.
            String sql = "select * from ORGUSER where POSITION_NO in (" + sqlPlaceholders(posts.length) + ") and  userno is not null";

            List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
            for (RowMap rowMap : maps1) {
                String userId = rowMap.getString("USERID");
                if (!userList.contains(userId)) {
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
     * Intersects userList with open users whose EXT2 rank is one of the comma-separated values and
     * who have a user number. The result is a new list in query order, and an empty level returns
     * an empty list.
     */
    public ArrayList<String> sendLevel(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();
        //再根据职级发送
        //在已选人员中取职级匹配的交集

        ArrayList<String> userList_level = new ArrayList<String>();
        if (StringUtils.isNotEmpty(level)) {
            String[] ranks = level.split(",");
            String sql2 = "select * from ORGUSER where EXT2 in (" + sqlPlaceholders(ranks.length) + ") and userno is not null";

            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);

            for (RowMap rowMap : maps2) {
                String userId = rowMap.getString("USERID");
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

    /**
     * Returns every open user whose EXT2 rank matches one of the values and who has a user number,
     * without regard to any earlier selection.
     */
    public ArrayList<String> sendLevel2(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();

        //根据职级发送

        ArrayList<String> userList_level = new ArrayList<String>();
        if (StringUtils.isNotEmpty(level)) {
            String[] ranks = level.split(",");
            String sql2 = "select * from ORGUSER where EXT2 in (" + sqlPlaceholders(ranks.length) + ") and userno is not null";

            List<RowMap> maps2 = DBSql.getMaps(sql2, (Object[]) ranks);
            for (RowMap rowMap : maps2) {
                String userId = rowMap.getString("USERID");
                boolean closed = SDK.getORGAPI().getUser(userId).isClosed();
                if (!closed) {
                    userList_level.add(userId);
                }
            }
        }
        return userList_level;
    }


    /**
     * Builds the placeholder list for an IN clause: 3 gives "?,?,?". 0 gives "NULL", so "IN
     * (NULL)" is still valid SQL and matches no row.
     */
    private static String sqlPlaceholders(int count) {
        if (count == 0) {
            return "NULL";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append('?');
        }
        return sb.toString();
    }

    //根据部门查询部门人员
    public ArrayList<String> getUser(JSONObject jsonObject, String depIds, String sendType, String processid) {
        // Collects open user IDs from departments and all their sub-departments, with no
        // duplicates and without one fixed user ID. Type "1" walks the open departments returned
        // for one fixed company, except three fixed departments. Otherwise it walks each ID in the
        // comma-separated depIds, and an empty depIds gives an empty list.
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<String> arr_test = new ArrayList<>();
        if ("1".equals(sendType)) {
            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");
            for (DepartmentModel departmentModel : departmentsByCompanyId) {
                String id = departmentModel.getId();
                if (!departmentModel.isClosed() && !("5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id)) && !("e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id)) && !("65048aee-157f-49f2-a2dc-5903dd26f519".equals(id))) {
                    getUserList(jsonObject, arr_test, arr, id,processid);
                }
            }
        } else {
            if (UtilString.isNotEmpty(depIds)) {
                String[] split = depIds.split(",");
                for (String depId : split) {
                    getUserList(jsonObject, arr_test, arr, depId,processid);
                }
            }
        }

        return arr;
    }

    /**
     * Adds the open users of one department, skipping IDs already collected and the fixed excluded
     * ID. It then descends into the sub-departments when the cached model reports any.
     */
    public void getUserList(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, String departmentId,String processid) {
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId); // 部门下人员
        for (UserModel userModel : userModelList) { // 便利后存储到集合中
            if (!userModel.isClosed()) { // 排除已删除账号
                String uid = userModel.getUID();
                if (!(arr.contains(uid)) && !("10000001".equals(uid))) {
                    arr.add(uid);
                }
            }
        }
        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        if (departmentById.isExistSubModelOfCache()) {
            getSubDepartments(jsonObject, arr_test, arr, departmentById,processid);
        }
    }

    /**
     * Depth-first walk below a department. Every open child adds its open users and is itself
     * descended into when it has children; closed children and everything beneath them are
     * skipped.
     */
    public void getSubDepartments(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, DepartmentModel departmentById,String processid) {
        if (!departmentById.isClosed()) {
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
            for (DepartmentModel departmentModel : subDepartments) {
                if (!departmentModel.isClosed()) {
                    String id = departmentModel.getId();
                    List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
                    for (UserModel userModel : userModelList) { // 便利后存储到集合中
                        if (!userModel.isClosed()) { // 排除已删除账号
                            String uid = userModel.getUID();
                            if (!(arr.contains(uid)) && !("10000001".equals(uid))) {
                                arr.add(uid);
                            }

                        }
                    }
                    boolean existSubDepartment = SDK.getORGAPI().isExistSubDepartment(id);// 判断是否下级存在部门
                    if (existSubDepartment) {
                        getSubDepartments(jsonObject, arr_test, arr, SDK.getORGAPI().getDepartmentById(id),processid);
                    }
                }
            }
        }
    }


    /**
     * Builds a send summary and files it as a receipt process. SENDNUM is the planned list size,
     * and SENDNUMSJ is the row count of BO_ACT_DATAID plus BO_ACT_ALREADY_DATAID for the process.
     * DISTINCTSUM adds the two tables' distinct user counts, so a user in both tables counts
     * twice. The receipt process is started as admin, its first task completed, and a copy sent to
     * the form's PROCESS_MANAGER.
     */
    public void createReadLog(ProcessExecutionContext processExecutionContext, JSONObject jsonObject, ArrayList<String> arr, long startTime, long endTimes) {
        BO bo_Read_log = new BO();
        String processInstId = processExecutionContext.getProcessInstance().getId();
        bo_Read_log.set("USREID", processExecutionContext.getUserContext().getUID());
        bo_Read_log.set("DEPID", processExecutionContext.getUserContext().getDepartmentModel().getId());
        bo_Read_log.set("BUNAME", processExecutionContext.getUserContext().getUserModel().getExt4());
        bo_Read_log.set("TITLE", jsonObject.get("title"));
        bo_Read_log.set("PROCESSID", processInstId);
        bo_Read_log.set("SENDNUM", arr.size());
        String num = DBSql.getString("select count(user_id) AS NUMBERS from BO_ACT_DATAID where 1=1 " +
                "AND PROCESSID='" + processInstId + "'");
        String read_num = DBSql.getString("select count(user_id) AS NUMBERS from BO_ACT_ALREADY_DATAID where 1=1 " +
                "AND PROCESSID='" + processInstId + "'");
        // The count queries return strings, which are parsed as integers here.
        Integer data = Integer.parseInt(num) + Integer.parseInt(read_num);
        bo_Read_log.set("SENDNUMSJ", data);
        String disnum = DBSql.getString("SELECT COUNT(DISTINCT user_id) AS NUMBERS from BO_ACT_DATAID where 1=1 " +
                "AND PROCESSID='" + processInstId + "'");
        String disread_num = DBSql.getString("SELECT COUNT(DISTINCT user_id) AS NUMBERS from BO_ACT_ALREADY_DATAID where 1=1 " +
                "AND PROCESSID='" + processInstId + "'");
        Integer dis_data = Integer.parseInt(disnum) + Integer.parseInt(disread_num);
        bo_Read_log.set("DISTINCTSUM", dis_data);
        BO bo_act_coe_publishs = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).
                addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL", null).detail();
        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        bo_Read_log.set("SEND_SCOP", send_scop);
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        // Scope sizes are the number of comma-separated entries, so "d1,d2,d3" gives 3; an empty
        // selection leaves the field unset.
        if (UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
            String[] resulr = SEND_SCOPE_ORG.split(",");
            bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
        }
        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if (UtilString.isNotEmpty(SEND_SCOPE_POST)) {
            String[] resulr = SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
        }
        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if (UtilString.isNotEmpty(SEND_SCOPE_LEVEL)) {
            String[] resulr = SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
        }
        bo_Read_log.set("STARTTIMES", startTime);
        bo_Read_log.set("ENDTIMES", endTimes);
        // 消耗时间转为时分秒
        long time = endTimes - startTime;
        long diffSeconds = time / 1000 % 60;
        long diffMinutes = time / (60 * 1000) % 60;
        long diffHours = time / (60 * 60 * 1000) % 24;
        long diffDays = time / (24 * 60 * 60 * 1000);
        String remainTime = "";
        // Cases not covered leave the text empty. Exactly 3,600,000 ms (1 h, 0 min) matches no
        // branch, and neither does a whole number of days with 0 hours.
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

        //创建到阅回执流程
        String titltes = jsonObject.get("title") + "成功发布回执单";
        // The receipt process is created and owned by admin and titled after the payload title.
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531", "admin", titltes);
        BO bo12 = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processInstId);
        SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS", bo_Read_log, processInst, UserContext.fromUID("admin"));
        // The first active task after start is completed by admin at once; the copy task then goes
        // to PROCESS_MANAGER.
        TaskInstance taskInst = (TaskInstance) SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
        SDK.getTaskAPI().completeTask(taskInst.getId(), "admin");
        SDK.getTaskAPI().createUserCCTaskInstance(processInst, taskInst, UserContext.fromUID("admin"), bo12.getString("PROCESS_MANAGER"), titltes);
    }

    /**
     * Creates a knowledge card for a newly published file unless its repository row already holds
     * a card ID in EXT4. The card is named PLNAME + "V" + version and granted access by scope. Its
     * ID is written back to EXT4, and its files are attached through creadteFile.
     */
    public void createKmsByNew(BO bo, String wsId, JSONArray filed, ProcessExecutionContext ext, BO bo_act_coe_publish, String uid) {
        //根据最新版本创建知识提交知识文件，写入表格
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        // wsId is assigned only locally; the caller's value is unchanged.
        wsId = model.getWsId();
        String publishfileid = bo.getString("PUBLISHFILEID");
        // The file ID is added to the caller's filed array, which is shared across all KMS calls
        // of one run.
        filed.add(publishfileid);
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = '" + publishfileid + "'";
        RowMap map = DBSql.getMap(sql_n);

        // 如果暂无缓存知识ID，则创建知识，并记录创建ID
        if (StringUtils.isEmpty(map.getString("EXT4"))) {
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();

            params_create.put("securityLevel", 0);

            String level = "";
            if (map != null) {
                String pver = map.getString("PLVER");
                if (UtilString.isNotEmpty(pver)) {
                    // Versions containing ".00" lose every zero after the dot, so "3.005" becomes
                    // "3.5". Others get ".0" appended, so "3" becomes "3.0".
                    if (pver.contains(".00")) {
                        String levels = pver;
                        String[] plvers = levels.split("\\.");
                        plvers[1] = plvers[1].replaceAll("0", "");
                        level = plvers[0] + "." + plvers[1];
                    } else {
                        level = pver + ".0";
                    }
                }
            }
            params_create.put("knwlName", map.getString("PLNAME") + "V" + level);
            params_create.put("isComment", true);
            params_create.put("isRate", true);
            params_create.put("validDate", "2099-12-31");
            params_create.put("onlineLevel", 1);
            params_create.put("createUser", "admin");
            params_create.put("cardContext", "");
            params_create.put("sid", ext.getUserContext().getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();

            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(ext.getProcessInstance().getAppId()), aslps_create, params_create);
            // The service reply's data must be a LinkedHashMap holding cardId; anything else
            // throws, which ends the caller's KMS step.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();

            //初始化知识的权限

            JSONArray jsonArray1 = new JSONArray();
            // Whole-company scope grants the fixed company, and an organization-only selection
            // grants each department. Any other selection grants each distinct ID in uid. If the
            // OA step did not run, uid is "" and yields one entry with an empty ID.
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("1")) {
                JSONObject jsonObjecta = new JSONObject();
                jsonObjecta.put("assignmentType", "company");
                jsonObjecta.put("assignmentId", "8911e732-b42a-4556-853f-ad32761bcbee");
                jsonArray1.add(jsonObjecta);
            } else {
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    String[] strs = departId.split(",");
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                } else {
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    // The HashSet removes duplicates but loses the original order.
                    HashSet h = new HashSet(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }

                }
            }

            AddKnwlAC(ext, jsonArray1, ext.getUserContext().getSessionId(), cardId);

            //知识创建完成后更新资产库表
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '" + cardId + "' "
                    + "WHERE  PLCATEGORY  = 'process'"
                    + "and PLMETHODID !='process.framework'                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = '" + publishfileid + "'";
            int update = DBSql.update(update_sql);
            System.out.println("更新id为：" + publishfileid + "版本为：" + "的知识对应的资产库的EXT4的影响行数为" + update);
            // creadteFile finds the repository row by EXT4 = cardId, so it depends on the update
            // above having matched.
            creadteFile(ext, "BO_ACT_COE_PUBLISH_N", ext.getUserContext(), cardId, "PUBLISHFILEID = ");
        }

    }


    /**
     * Handles a changed file. It creates a card for the new version, grants access the same way as
     * createKmsByNew and attaches its files. It then withdraws the previous version's card and
     * clears that row's EXT4.
     */
    public void CreateKmsByupdate(BO bo, String wsId, JSONArray filed, ProcessExecutionContext ext, BO bo_act_coe_publish, String uid) {

        // 对最新版本的知识文件进行分析
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();
        String publishfileid = bo.getString("CHANGEDFILEIDNEW");
        filed.add(publishfileid);

        // 缓存字段为 ext4 存储，先将该版本的ext4字段置空，创建成功后更新ID
        DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = '" + publishfileid + "'");
        // 根据最新版本创建知识提交知识文件，写入表格
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = '" + publishfileid + "'";
        // EXT4 was just cleared, so the row is read back empty and the check below always passes;
        // each change creates a fresh card.
        RowMap map = DBSql.getMap(sql_n);

        // 如果暂无缓存知识ID，则创建知识，并记录创建ID
        if (StringUtils.isEmpty(map.getString("EXT4"))) {
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();

            params_create.put("securityLevel", 0);

            String level = "";
            if (map != null) {
                String pver = map.getString("PLVER");
                if (UtilString.isNotEmpty(pver)) {
                    if (pver.contains(".00")) {
                        String levels = pver;
                        String[] plvers = levels.split("\\.");
                        plvers[1] = plvers[1].replaceAll("0", "");
                        level = plvers[0] + "." + plvers[1];
                    } else {
                        level = pver + ".0";
                    }
                }
            }
            params_create.put("knwlName", map.getString("PLNAME") + "V" + level);
            params_create.put("isComment", true);
            params_create.put("isRate", true);
            params_create.put("validDate", "2099-12-31");
            params_create.put("onlineLevel", 1);
            params_create.put("createUser", "admin");
            params_create.put("cardContext", "");
            params_create.put("sid", ext.getUserContext().getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();

            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(ext.getProcessInstance().getAppId()), aslps_create, params_create);
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();

            //初始化知识的权限
            JSONArray jsonArray1 = new JSONArray();
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("1")) {
                JSONObject jsonObjecta = new JSONObject();
                jsonObjecta.put("assignmentType", "company");
                jsonObjecta.put("assignmentId", "8911e732-b42a-4556-853f-ad32761bcbee");
                jsonArray1.add(jsonObjecta);
            } else {
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");
                //只选了部门时按部门授权
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    //按部门来发
                    String[] strs = departId.split(",");
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                } else {
                    // 按人员来发，取本次计算出的待发送人员
                    String[] split = uid.split(",");

                    List<String> list = new ArrayList<>(Arrays.asList(split));
                    HashSet h = new HashSet(list);
                    list.clear();
                    list.addAll(h);
                    for (String user_id : list) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "user");
                        jsonObjecta.put("assignmentId", user_id);
                        jsonArray1.add(jsonObjecta);
                    }

                }
            }

            AddKnwlAC(ext, jsonArray1, ext.getUserContext().getSessionId(), cardId);

            //知识创建完成后更新资产库表
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '" + cardId + "' "
                    + "WHERE  PLCATEGORY  = 'process'"
                    + "and PLMETHODID !='process.framework'                 and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                '42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = '" + publishfileid + "'";
            int update1 = DBSql.update(update_sql);
            System.out.println("更新id为：" + publishfileid + "版本为：" + "的知识对应的资产库的EXT4的影响行数为" + update1);
            // The fragment " CHANGEDFILEIDNEW=" makes creadteFile select the _C row by the new
            // file ID.
            creadteFile(ext, "BO_ACT_COE_PUBLISH_C", ext.getUserContext(), cardId, " CHANGEDFILEIDNEW=");
        }

        //对上一次的版本进行知识下线
        String publishfileid_old = bo.getString("CHANGEFILEID");
        // The old version's card, if any, is withdrawn and its EXT4 cleared, whether or not a new
        // card was created.
        String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = '" + publishfileid_old + "'";
        RowMap map1 = DBSql.getMap(sql_c);
        if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
            CancelPublishKnwl(ext, ext.getUserContext().getSessionId(), map1.getString("EXT4"));
            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = '" + publishfileid_old + "'");
        }
    }

    /**
     * Writes one send-log row as admin. uids is used as a single user ID to look up department,
     * position name and EXT2.
     */
    public void createLog(ProcessInstance instanceById, String uids) {

        BO bo = new BO();
        bo.set("USREID", instanceById.getCreateUser());
        bo.set("TITLE", instanceById.getTitle());
        bo.set("SENDTIME", instanceById.getEndTime());
        bo.set("PROCESSID", instanceById.getId());
        bo.set("USERNAMES", uids);
        bo.set("DEPID", UserContext.fromUID(uids).getDepartmentModel().getId());
        bo.set("POSTNAME", UserContext.fromUID(uids).getUserModel().getPositionName());
        bo.set("BUNAME", UserContext.fromUID(uids).getUserModel().getExt2());
        SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_LOG", bo, UserContext.fromUID("admin"));

    }

    /**
     * Builds and posts one EHSQ record per new file, then upserts a BO_EU_PAL_SEND_EHSQ_JOB row
     * with the reply or the error text.
     */
    public void sendEHSQ(ProcessExecutionContext ext, List<BO> bo_act_coe_publish_n) {
        for (BO bo : bo_act_coe_publish_n) {
            DownloadUtil downloadUtil = new DownloadUtil();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            //处理新增的
            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap());
            OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();
            String publishfileid = bo.getString("PUBLISHFILEID");
            // Download links are keyed by file name in insertion order; the first entry is treated
            // as the main document and the rest as attachments.
            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(ext.getProcessInstance().getCreateUser()), bo.getString("TASKID"), publishfileid);
            jsonObject_ehsq.put("fileid", bo.getString("TASKID")); //输出实例ID
            String plName = bo.getString("PUBLISHFILENAME");
            jsonObject_ehsq.put("filename", bo.getString("PUBLISHFILENAME"));
            String plNumer = bo.getString("PUBLISH_NUMBER");
            jsonObject_ehsq.put("filecode", bo.getString("PUBLISH_NUMBER"));
            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = '" + publishfileid + "'";
            RowMap map = DBSql.getMap(sql_n);

            PALRepositoryModel palRepositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(publishfileid);
            // The version comes from the cached repository model, so the file must be in
            // PALRepositoryCache.
            jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");
            BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", ext.getProcessInstance().getId());
            String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
            // CHOICEEFFECTIVEDATE "1" sends the form's EFFECTIVEDATE as both release and effective
            // date; otherwise both are today.
            if ("1".equals(cdeDate)) {
                jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));
                jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));
            } else {
                jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
                jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
            }

            //创建人员信息等
            jsonObject_ehsq.put("authorcode", ext.getTaskInstance().getTarget());
            jsonObject_ehsq.put("authorname", UserContext.fromUID(ext.getTaskInstance().getTarget()).getUserName());
            jsonObject_ehsq.put("companycode", UserContext.fromUID(ext.getTaskInstance().getTarget()).getDepartmentModel().getNo());
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(ext.getTaskInstance().getTarget()).getDepartmentModel().getName());
            //查询发布范围表
            BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("PUBLISHFILENAME")).detail();
            if (bo1 != null) {
                if (bo1.getString("PERMTYPE").equals("1")) {
                    jsonObject_ehsq.put("releasescope", "示例企业");
                } else {
                    jsonObject_ehsq.put("releasescope", byProcess.getString("IS_THE_UNIT"));
                }
            }
            SSOUtil ss = new SSOUtil();
            // A session is registered for the task target without a password; its ID replaces
            // "&sid=null" in each link.
            String sessionId = ss.registerClientSessionNoPassword(ext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("PUBLISHFILENAME"));
            String recordfiles = "";
            String recordurls = "";
            // 根据名字取出下载地址
            Set<String> keys = downloadurl.keySet();
            for (String key : keys) {
                recordfiles += key + ";";
                // Each link must contain "/df"; the part from there on is appended to a fixed
                // portal base.
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
                recordurls += fileDownurl + ";";
            }

            //第一个文件之外的作为附件
            String new_name = "";
            // Names are joined with ';' and all but the first are kept. A.doc, B.pdf and C.xls
            // give recordfiles "B.pdf;C.xls;", while A.doc travels as downloadurl.
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; i++) {
                    new_name = new_name + split[i] + ";";
                }
            }

            String new_url = "";
            String[] urls = recordurls.split(";");
            // With no links, recordurls is "" and split gives one empty string, so downloadurl is
            // sent empty.
            if (urls.length > 0) {
                // 填充大文件下载地址
                String url1 = urls[0].replaceAll("&sid=null", "&sid=" + sessionId);
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + url1);
                jsonObject_ehsq.put("downloadurl", url1);
                // 替换
                for (int i = 1; i < urls.length; i++) {
                    String data_url = urls[i].replaceAll("&sid=null", "&sid=" + sessionId);
                    new_url = new_url + data_url + ";";
                }
            }
            jsonObject_ehsq.put("recordfiles", new_name);
            jsonObject_ehsq.put("recordurls", new_url);
            jsonArray_EHSQ.add(jsonObject_ehsq);
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            UserContext uc = ext.getUserContext();
            String userName = uc.getUserName();
            try {
                // The job row is found by file ID and user name before sending. The same lookup in
                // the catch lets a failure update or create the row with the exception message.
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = '" + publishfileid + "' AND USERNAMES = '" + userName + "'";
                String id = DBSql.getString(sql);
                String sendEHSQFile = SendEHSQFile(plName, jsonArray_EHSQ);
                System.err.println("EHSQ流程发布推送结果====>" + ext.getProcessInstance().getTitle() + "=========>" + sendEHSQFile);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", sendEHSQFile);
                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", sendEHSQFile);
                }

            } catch (Exception e) {
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = '" + publishfileid + "' AND USERNAMES = '" + userName + "'";
                String id = DBSql.getString(sql);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", e.getMessage());
                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", e.getMessage());
                }
            }

        }
    }

    /**
     * Creates a job row as admin with every field of the send.
     */
    public void createSendLog(String username, String userDempet, String plId, String plName, String plNumer, String sendTime, String sendType, String sendResult) {

        BO bo = new BO();
        bo.set("PLID", plId);
        bo.set("PLNAME", plName);
        bo.set("PLNUMER", plNumer);
        bo.set("SENDTIME", sendTime);
        bo.set("SENDTYPE", sendType);
        bo.set("SENDRESULT", sendResult);
        bo.set("USERNAMES", username);
        bo.set("USERDEMPET", userDempet);
        SDK.getBOAPI().createDataBO("BO_EU_PAL_SEND_EHSQ_JOB", bo, UserContext.fromUID("admin"));
    }

    /**
     * Only the number, time, type and result are overwritten; the row keeps its original file,
     * user and department.
     */
    public void updateSendLog(BO bo, String username, String userDempet, String plId, String plName, String plNumer, String sendTime, String sendType, String sendResult) {
        bo.set("PLNUMER", plNumer);
        bo.set("SENDTIME", sendTime);
        bo.set("SENDTYPE", sendType);
        bo.set("SENDRESULT", sendResult);
        SDK.getBOAPI().update("BO_EU_PAL_SEND_EHSQ_JOB", bo);
    }

    /**
     * Same record as sendEHSQ but for changed files, keyed by the new file ID and CHANGE_NUMBER.
     * Downloads are resolved for the task target, and the scope is built from department names.
     */
    public void updateEHSQ(ProcessExecutionContext ext, List<BO> bo_act_coe_publish_c) {
        DownloadUtil downloadUtil = new DownloadUtil();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        //处理变更的
        for (BO bo : bo_act_coe_publish_c) {

            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap());
            OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();
            String publishfileid = bo.getString("CHANGEDFILEIDNEW");
            // Downloads here use the task target's context, while sendEHSQ uses the process
            // creator's.
            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(ext.getTaskInstance().getTarget()), bo.getString("TASKID"), publishfileid);
            jsonObject_ehsq.put("fileid", bo.getString("TASKID")); //输出实例ID
            String plName = bo.getString("CHANGEDFILENAMENEW");
            String plNumer = bo.getString("CHANGE_NUMBER");
            jsonObject_ehsq.put("filename", plName);
            jsonObject_ehsq.put("filecode", plNumer);
            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = '" + publishfileid + "'";
            RowMap map = DBSql.getMap(sql_n);
            //文件主版本号
            PALRepositoryModel palRepositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(publishfileid);
            jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");
            BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", ext.getProcessInstance().getId());
            String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
            if ("1".equals(cdeDate)) {
                jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));
                jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));
            } else {
                jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
                jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
            }
            jsonObject_ehsq.put("authorcode", ext.getTaskInstance().getTarget());
            jsonObject_ehsq.put("authorname", UserContext.fromUID(ext.getTaskInstance().getTarget()).getUserName());
            jsonObject_ehsq.put("companycode", UserContext.fromUID(ext.getTaskInstance().getTarget()).getDepartmentModel().getNo());
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(ext.getTaskInstance().getTarget()).getDepartmentModel().getName());
            //查询发布范围表
            BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("CHANGEDFILENAMENEW")).detail();
            if (bo1 != null) {
                if (bo1.getString("PERMTYPE").equals("1")) {
                    jsonObject_ehsq.put("releasescope", "示例企业");
                } else {
                    //发送部门目前是 部门id 逗号隔开
                    String departname = "";
                    // ORGPERM holds comma-separated department IDs, which are resolved to names
                    // joined with ';'.
                    String orgperm = bo1.getString("ORGPERM");
                    String[] deptSplit = orgperm.split(",");
                    List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + sqlPlaceholders(deptSplit.length) + ")", (Object[]) deptSplit);
                    for (RowMap rowmas : maps) {
                        departname += rowmas.getString("DEPARTMENTNAME") + ";";

                    }
                    //取值到500个字符间 取分号节点
                    if (UtilString.isNotEmpty(departname) && departname.length() > 500) {
                        String substring = departname.substring(0, 500);
                        departname = substring.substring(0, substring.lastIndexOf(";"));
                    }
                    jsonObject_ehsq.put("releasescope", departname);


                }
            }

            SSOUtil ss = new SSOUtil();
            // Session registration and link rewriting work the same way as in sendEHSQ.
            String sessionId = ss.registerClientSessionNoPassword(ext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("CHANGEDFILENAMENEW"));
            String recordfiles = "";
            String recordurls = "";
            // 根据名字取出下载地址
            Set<String> keys = downloadurl.keySet();
            for (String key : keys) {
                recordfiles += key + ";";
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
                recordurls += fileDownurl + ";";
            }

            //第一个文件之外的作为附件
            String new_name = "";
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; i++) {
                    new_name = new_name + split[i] + ";";
                }
            }

            String new_url = "";
            String[] urls = recordurls.split(";");
            if (urls.length > 0) {
                // 填充大文件下载地址
                String url1 = urls[0].replaceAll("&sid=null", "&sid=" + sessionId);
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + url1);
                jsonObject_ehsq.put("downloadurl", url1);
                // 替换
                for (int i = 1; i < urls.length; i++) {
                    String data_url = urls[i].replaceAll("&sid=null", "&sid=" + sessionId);
                    new_url = new_url + data_url + ";";
                }
            }
            jsonObject_ehsq.put("recordfiles", new_name);
            jsonObject_ehsq.put("recordurls", new_url);
            jsonArray_EHSQ.add(jsonObject_ehsq);
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            UserContext uc = ext.getUserContext();
            String userName = uc.getUserName();
            try {
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = '" + publishfileid + "' AND USERNAMES = '" + userName + "'";
                String id = DBSql.getString(sql);
                String sendEHSQFile = SendEHSQFile(plName, jsonArray_EHSQ);
                System.err.println("EHSQ流程发布更新===>" + ext.getProcessInstance().getTitle() + "==========>" + sendEHSQFile);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", sendEHSQFile);
                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", sendEHSQFile);
                }

            } catch (Exception e) {
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = '" + publishfileid + "' AND USERNAMES = '" + userName + "'";
                String id = DBSql.getString(sql);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", e.getMessage());
                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", e.getMessage());
                }
            }


        }
    }

    /**
     * Pushes a task to the OA to-do service as an XML record and logs it to BO_EU_OA_MOBILEURL;
     * admin targets are skipped. The title, links, login account, times and previous-node info are
     * filled in before the record is sent. A reply without "success" creates at most one
     * failure-record process per task.
     */
    public void sendOaPending(TaskInstance taskInstance, ProcessInstance processInstance, ProcessExecutionContext pe) throws IOException, DocumentException {
        if ("admin".equals(taskInstance.getTarget())) {
            return;
        }
        XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
        xmlDatasUtil.setExternal_system_ID("LCZD");//外部系统流程ID
        xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());//外部系统待办ID
        BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_DOCUMENT_PUBLICITY_TASK", true).addQuery("BINDID=", processInstance.getId()).addQuery("PROCESS_NAME is not null", null).detail();

        // The parent task instance ID is compared with a fixed ID. Other values give a to-do title
        // that uses the publicity form's PROCESS_NAME when present; the equal case gives a
        // draft-saved title.
        if (!(processInstance.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000"))) {
            if (bo_act_coe_publish != null) {
                String title = bo_act_coe_publish.getString("PROCESS_NAME");
                // '&' in titles becomes '-' before sending.
                if (title.contains("&")) {
                    xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title.replace("&", "-") + "】,点击进行处理");//外部系统待办标题
                } else {
                    xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title + "】,点击进行处理");//外部系统待办标题
                }
            } else {
                xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + processInstance.getTitle() + "】,点击进行处理");//外部系统待办标题
            }

        } else {
            xmlDatasUtil.setProcess_title(" 您有一条草稿流程保存成功【" + processInstance.getTitle() + "】");//外部系统待办标题
        }

        String portalUrl = SDK.getPortalAPI().getPortalUrl();

        // One specific portal URL is swapped for a fixed base before the links are built.
        if ((portalUrl).equals("http://portal-test.example:8088/portal")) {
            portalUrl = "https://bpm.example:8088/portal/";
        }
        // Ampersands in both links are written pre-escaped as &amp;, and openState carries the
        // task's state.
        xmlDatasUtil.setPcurl(portalUrl + "/r/or?cmd=com.yili_form_page_open" + "&amp;oauthName=oauthLogin&amp;processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId()+"&amp;openState=" + taskInstance.getState());//表单地址必须跟待办id一致
        xmlDatasUtil.setMobileurl(portalUrl + "/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;" + "appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;casaccount=" + taskInstance.getTarget() + "&amp;processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId()+"&amp;openState=" + taskInstance.getState());
        String target = taskInstance.getTarget();
        // A BO_EU_OA_RESON row keyed by the target's work code supplies the OA login ID. Without
        // one, the target ID is used and no NOOPERATOR is set.
        BO bo_eu_oa_reson = SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target).detail();
        if (bo_eu_oa_reson != null) {
            xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));//应该登录OAid账号
        } else {
            xmlDatasUtil.setTo_do_login_account(target);//应该登录OAid账号
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String str = df.format(taskInstance.getBeginTime());
        // The begin time "yyyy-MM-dd HH:mm:ss" is split at the space. The part from the space
        // onward, with its leading space, is the time, and the part before is the date; both are
        // reused for creation, completion and receipt.
        String substring = str.substring(str.indexOf(" "), str.length());
        xmlDatasUtil.setTo_do_creation_time(substring);//待办创建时间
        xmlDatasUtil.setTo_do_completion_time(substring);//待办完成时间

        xmlDatasUtil.setTo_do_status("0");//待办状态
        xmlDatasUtil.setTo_do_official_type("0");//待办公文类型
        xmlDatasUtil.setViewtype("0");
        xmlDatasUtil.setCreatedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setDonedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setReceivedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setReceivetime(substring);
        xmlDatasUtil.setCurrentnodetype("0");
        xmlDatasUtil.setRequestcode(processInstance.getId());
        xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(processInstance.getProcessDefId(), taskInstance.getActivityDefId()).getName());

        // 上一节点获取
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
        Map params = new HashMap();
        params.put("processInstId", processInstance.getId());
        params.put("sid", pe.getUserContext().getSessionId());

        AppAPI appAPI = SDK.getAppAPI();
        // The node-info service returns processBudgetModelList; each entry's executor and userid2
        // are collected into space- and semicolon-joined strings.
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        String username = "";
        String userid = "";
        if (ro.isOk()) {
            List list = new ArrayList<>();
            Object processBudgetModelList = ro.get("processBudgetModelList");
            JSONArray array = JSON.parseArray(String.valueOf(processBudgetModelList));
            if (!array.isEmpty()) {

                for (int i = 0; i < array.size(); i++) {
                    JSONObject jsonObject = JSONObject.parseObject(array.get(i).toString());
                    String executor = jsonObject.get("executor").toString();
                    String userid2 = jsonObject.get("userid2").toString();
                    username += executor + " ";
                    userid += userid2 + ";";
                }
            }
        }
        if (bo_eu_oa_reson != null) {
            xmlDatasUtil.setNooperator(bo_eu_oa_reson.getString("LOGINID"));
        }
        xmlDatasUtil.setWorkcode("");
        String title = processInstance.getTitle();
        if (title.contains("&")) {
            xmlDatasUtil.setWorkflowname(title.replaceAll("&", "-"));
        } else {
            xmlDatasUtil.setWorkflowname(title);
        }
        if (bo_eu_oa_reson != null) {
            xmlDatasUtil.setCreaterhrcode(bo_eu_oa_reson.getString("LOGINID"));
        } else {
            xmlDatasUtil.setCreaterhrcode(target);
        }
        xmlDatasUtil.setCreaterworkcode("");
        HttpClientUtils httpClientUtil = new HttpClientUtils();
        //发起待办
        String taskurl = "http://oa.example/services/todo";
        // Sends the record and keeps the raw reply, which is stored in OA_RESULT even if it cannot
        // be parsed.
        String s = httpClientUtil.SendPend(taskurl, xmlDatasUtil);
        BO bo = new BO();
        bo.set("OUTSYSID", xmlDatasUtil.getExternal_system_ID());
        bo.set("TODOID", xmlDatasUtil.getOther_system_to_do_ID());
        bo.set("CONTENT", xmlDatasUtil.getProcess_title());
        bo.set("PCURL", xmlDatasUtil.getPcurl());
        bo.set("MOBILEURL", xmlDatasUtil.getMobileurl());
        bo.set("HRCODE", xmlDatasUtil.getTo_do_login_account());
        bo.set("STATUS", xmlDatasUtil.getTo_do_status());
        bo.set("WFTYPE", xmlDatasUtil.getTo_do_official_type());
        bo.set("VIEWTYPE", xmlDatasUtil.getViewtype());
        bo.set("CREATEDATES", xmlDatasUtil.getCreatedate());
        bo.set("NEWCREATETIME", xmlDatasUtil.getTo_do_creation_time());
        bo.set("DONEDATE", xmlDatasUtil.getDonedate());
        bo.set("NEWDONETIME", xmlDatasUtil.getTo_do_status());
        bo.set("RECEIVEDATE", xmlDatasUtil.getReceivedate());
        bo.set("RECEIVETIME", xmlDatasUtil.getReceivetime());
        bo.set("CURRENTNODETYPE", xmlDatasUtil.getCurrentnodetype());
        bo.set("REQUESTCODE", xmlDatasUtil.getRequestcode());
        bo.set("CURRENTNODENAME", xmlDatasUtil.getCurrentnodename());
        bo.set("NOOPERATOR", xmlDatasUtil.getNooperator());
        bo.set("CREATERHRCODE", xmlDatasUtil.getCreaterhrcode());
        bo.set("WORKFLOWNAME", xmlDatasUtil.getWorkflowname());
        bo.set("OA_RESULT", s);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        bo.set("OA_DATE", sdf.format(new Date()));
        // The log row is created under the target's user context before the reply is examined.
        SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
        System.out.println("发送待办===>" + processInstance.getTitle() + "===>状态码============》》》》》》》》》》》》" + s);
        Document document = null;
        // An unparseable reply is printed and skips the status print, but the "success" check
        // below still runs.
        try {
            document = DocumentHelper.parseText(s);
        } catch (DocumentException e) {
            e.printStackTrace();
        }
        if (document != null) {
            Element rootElement = document.getRootElement();
            // The out element's text is itself an XML document with result and message elements.
            Element result = rootElement.element("Body").element("InsertTodoCominfoResponse").element("out");
            String text = result.getText();
            document = DocumentHelper.parseText(text);
            rootElement = document.getRootElement();
            Element statusElement = rootElement.element("result");
            Element messageElement = rootElement.element("message");
            String status = statusElement.getData().toString();
            String message = messageElement.getData().toString();
            if ("success".equals(status)) {
                System.out.println("发送待办成功===>" + processInstance.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);
            } else {
                System.out.println("发送待办失败===>" + processInstance.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);

            }
        }

        // Any reply text lacking "success" counts as failed. A BO_EU_FAID_DATA row with CHANGED
        // "1" is created under a new admin-owned process only if none exists for this task, so
        // repeated failures of one task are recorded once.
        if (!s.contains("success")) {
            BO bo_eu_faid_data = SDK.getBOAPI().query("BO_EU_FAID_DATA", true).addQuery("TASK_ID=", taskInstance.getId()).detail();
            if (bo_eu_faid_data == null) {
                ProcessInstance processInstanceadmin = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", pe.getUserContext().getUserName() + "失败更新待办");
                BO bo_faid = new BO();
                bo_faid.set("CHANGED", "1");//未操作
                bo_faid.set("TASK_ID", taskInstance.getId());
                bo_faid.set("PROCESS_ID", processInstance.getId());
                UserContext userContext = UserContext.fromUID("admin");
                SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstanceadmin, userContext);
                SDK.getProcessAPI().start(processInstanceadmin);
            }

        }

    }

}
