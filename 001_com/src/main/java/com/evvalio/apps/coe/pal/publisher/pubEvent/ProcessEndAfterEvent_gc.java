/*
 * After the publish confirmation task ends, execute records a task-status row and, when the
 * confirm action was chosen, hands ProcessData to one background thread that owns the shared JDBC
 * connection and closes it when done. ProcessData works out recipients through getSendList and the
 * getUser/getSubDepartments recursion. It sends OA read notices in 200-user batches through course
 * and SendOARead, retries failures with secondSendOARead and ends with createReadLog. It then
 * creates, recreates or withdraws knowledge cards, marks stopped files obsolete and, when
 * configured, pushes new and changed files to EHSQ. Meanwhile execute alerts admin about pending
 * failures, closes the status row and may start a publicity task announced through sendOaPending.
 */
package com.evvalio.apps.coe.pal.publisher.pubEvent;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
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
import java.sql.SQLException;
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
 * Listener run for the publish task; the engine calls execute with the task's context. The three
 * channel flags below are read once when an instance is built, so a property change only affects
 * instances created afterwards.
 */
public class ProcessEndAfterEvent_gc extends ExecuteListener implements ExecuteListenerInterface {
    /**
     * Each channel flag is later compared with the exact string "true", so a missing property
     * (null) or any other value such as "TRUE" or "1" turns that channel off.
     */
    private String isSendEHSQ = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendEHSQ");
    private String isSendOA = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendOA");
    private String isSendKMS = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendKMS");
    /**
     * Written as SENDNUM when SendOARead creates the real-time count record for a process.
     */
    private int sendTotal;

    /**
     * Text the engine shows for this listener; it names the three target systems pushed after
     * confirmation.
     */
    public String getDescription() {
        return "确认发布节点任务完成后推送OA/EHSQ/KMS";
    }

    public String getVersion() {
        return "1.0";
    }

    /**
     * Order matters: the task-status row is created before the background push starts. The failure
     * alert, the end marker and the publicity task below run on the calling thread right after
     * submission, without waiting for the push to finish. They also run when the confirm action
     * was not chosen.
     */
    public void execute(ProcessExecutionContext ext) throws Exception {
        // True only when the user finished the task with the confirm action; it is unboxed at the
        // if below, so the whole push is skipped for any other action.
        Boolean isConfirmRelease = SDK.getTaskAPI().isChoiceActionMenu(ext.getTaskInstance(), "确认发布");
        // One connection is shared with the background push; whichever side ends up owning it
        // closes it, which is what the handedOff flag tracks.
        Connection open = DBSql.open();
        // Stays false unless the Runnable was accepted by the executor, so an exception before
        // that point, for example while creating the status BO, still lets the finally block close
        // the connection here.
        boolean handedOff = false;
        try {
            if (isConfirmRelease) {
                // A BO process instance serves only as the owner of the status record created
                // below.
                ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_7946c848674f422fbe2817ad5d047337", ext.getUserContext().getUID(), "OA任务状态记录");
                BO executiveTaskBO = new BO();
                executiveTaskBO.set("TASKTITLE", ext.getProcessInstance().getTitle());
                executiveTaskBO.set("TASKID", ext.getProcessInstance().getId());
                // TASKSTATUS starts at 1; course later looks for a row of this process with
                // TASKSTATUS 2 to decide whether failed users are retried. ISTASKEND 1 is turned
                // into 2 by the update after the push is submitted.
                executiveTaskBO.set("TASKSTATUS", 1);
                executiveTaskBO.set("ISTASKEND", 1);
                SDK.getBOAPI().create("BO_ACT_EXECUTIVE_TASK", executiveTaskBO, boProcessInstance.getId(), "");
                // push to OA/KMS/EHSQ asynchronously
                ExecutorService service = Executors.newFixedThreadPool(1);
                service.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on the pool thread with the connection opened above; exceptions
                            // are only printed, so the engine does not learn that the push failed.
                            ProcessEndAfterEvent_gc.this.ProcessData(ext, open);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing in the worker's finally makes the background thread the
                            // owner of the connection once handed off, whether ProcessData returns
                            // or throws.
                            ProcessEndAfterEvent_gc.this.closeConnection(open);
                        }

                    }
                });
                // shutdown lets the submitted task run to completion and releases the thread
                // afterwards; it does not block, so execute continues at once.
                service.shutdown();
                // Set only after the task was accepted, which moves the duty of closing the
                // connection to the worker.
                handedOff = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the connection here when the confirm action was not chosen or when setup
            // failed before the hand-off.
            if (!handedOff) {
                this.closeConnection(open);
            }
        }

        // Reads this process's failure rows still marked 待处理. Because the push runs in the
        // background, the query sees only rows already written when it runs, which may not include
        // failures of the push just started.
        List<BO> readCountBO = ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_EU_READ_COUNT").addQuery("PROCESSID=", ext.getProcessInstance().getId())).addQuery("RESULT=", "待处理")).list();
        if (readCountBO.size() > 0) {
            // One message to admin, whatever the number of pending rows.
            SDK.getNotificationAPI().sendMessage("admin", "admin", "文件名称:" + ext.getProcessInstance().getTitle() + "文件有失败记录，请及时处理！！！");
        }

        // Marks the task-status row of this process as ended (ISTASKEND 2); when no row exists,
        // for instance because the confirm action was not chosen, the update changes nothing.
        DBSql.update("UPDATE BO_ACT_EXECUTIVE_TASK SET ISTASKEND='2' WHERE TASKID='" + ext.getProcessInstance().getId() + "'");
        // Publish form bound to this process; its WHETHER_PROPAGANDA_PLAN field decides whether a
        // publicity task is started.
        BO bo_act_coe_publish = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").addQuery("BINDID=", ext.getProcessInstance().getId())).detail();
        String whether_propaganda_plan = bo_act_coe_publish.getString("WHETHER_PROPAGANDA_PLAN");
        // Value "1" starts a separate publicity process named after PROCESS_TITLE; any other value
        // skips it.
        if (whether_propaganda_plan.equals("1")) {
            ProcessInstance processInstance = SDK.getProcessAPI().createProcessInstance("obj_11aeee27b9a54a428aa42a05376ee81d", ext.getUserContext().getUID(), bo_act_coe_publish.getString("PROCESS_TITLE") + "文件的宣贯任务");
            BO boRecordData = new BO();
            boRecordData.set("PROCESS_NAME", bo_act_coe_publish.getString("PROCESS_TITLE"));
            // The publicity BO is created before the start, so the first task already has
            // PROCESS_NAME, which sendOaPending reads for the to-do title.
            SDK.getBOAPI().create("BO_ACT_DOCUMENT_PUBLICITY_TASK", boRecordData, processInstance.getId(), "");
            SDK.getProcessAPI().start(processInstance);
            // The start task of the new process is the one announced to OA as a to-do.
            TaskInstance taskInstance = SDK.getTaskAPI().getInstanceById(processInstance.getStartTaskInstId());
            this.sendOaPending(taskInstance, processInstance, ext);
            // Link that opens the start task's form in the portal with the current user's session;
            // it is stored on the publish form in XGRWLJ.
            String url = "https://bpm.example:8088/portal/r/w?sid=" + ext.getUserContext().getSessionId() + "&cmd=CLIENT_BPM_FORM_MAIN_PAGE_OPEN&processInstId=" + processInstance.getId() + "&openState=1&taskInstId=" + processInstance.getStartTaskInstId() + "&displayToolbar=true";
            DBSql.update("update BO_ACT_COE_PUBLISH set XGRWLJ = '" + url + "' where BINDID = '" + ext.getProcessInstance().getId() + "'");
        }

    }

    /**
     * Closes quietly: a null connection is ignored and a SQLException on close is only printed, so
     * callers in finally blocks are not interrupted.
     */
    private void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole push for one publish: hands the file to PushFileToXpage, computes OA
     * recipients and sends read notices, manages knowledge cards, marks stopped files obsolete,
     * decides on and sends EHSQ pushes, and syncs attributes at the end. The KMS, EHSQ and
     * attribute-sync stages catch their own errors. An exception in the earlier steps, including
     * the OA stage, jumps to the outer catch and skips every later stage.
     */
    public void ProcessData(ProcessExecutionContext processExecutionContext, Connection open) throws Exception {
        System.err.println(processExecutionContext.getTaskInstance().getTitle() + "_推送文件开始========>");
        // A terminated process publishes nothing: the method returns before any external call.
        if ("terminate".equals(processExecutionContext.getProcessInstance().getControlState())) {
            return;
        }
        new DownloadUtil();
        // Overwritten in the KMS loops; the value left by the last processed row is what
        // AttrSynAslp receives. It stays empty when KMS is off or there are no new or changed
        // rows.
        String wsId = "";
        // Collects the repository ids of new, changed and stopped files; it is filled only inside
        // the KMS stage, so with KMS off AttrSynAslp gets an empty array.
        JSONArray filed = new JSONArray(new LinkedList());
        String portalUrl = SDK.getPortalAPI().getPortalUrl();

        try {
            // PC and mobile links to this process's page, placed in the OA read message template
            // below.
            String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
            String mobileurl = "https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Timestamp endTime = new Timestamp(System.currentTimeMillis());
            // Publish form read through the shared connection; OPTIONTYPE IS NOT NULL picks the
            // row that carries the publish options.
            BO boActCoePublish = (BO) ((BOQueryAPI) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).connection(open)).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
            String not_url = "/w?cmd=com.yili_process_page&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
            // Calls the eleven-argument execute overload, not the listener method: it passes file
            // name, creator, scope fields and the relative form link to the PushFileToXpage
            // service, and its boolean result is not used.
            this.execute(processExecutionContext, boActCoePublish.getString("APPLYUSERNAME"), boActCoePublish.getString("PROCESS_TITLE"), not_url, boActCoePublish.getString("SEND_SCOPE_ORG"), boActCoePublish.getString("SEND_SCOP"), boActCoePublish.getString("APPLYDATE"), processExecutionContext.getProcessInstance().getId(), boActCoePublish.getString("SEND_SCOPE_POST"), boActCoePublish.getString("SEND_SCOPE_LEVEL"), "1");
            // Template of the OA read message; the LinkedHashMap keeps keys in insertion order
            // when serialized. It is passed on to the recipient helpers and to createReadLog,
            // which reads its title.
            JSONObject jsonObject = new JSONObject(new LinkedHashMap());
            jsonObject.put("action", "read");
            // The title starts with one space, e.g. PROCESS_TITLE "Sales rules" becomes " Sales
            // rules".
            jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
            // dept carries the department number of the task's current target user.
            jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());
            System.out.println("processExecutionContext.getTaskInstance().getTarget()).getNo()===========" + SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());
            String target = processExecutionContext.getTaskInstance().getTarget();
            target = processExecutionContext.getTaskInstance().getTarget();
            jsonObject.put("user", target);
            jsonObject.put("date", sdf.format(endTime));
            jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
            jsonObject.put("status", "0");
            jsonObject.put("dataid", processExecutionContext.getProcessInstance().getId());
            jsonObject.put("pcurl", url);
            jsonObject.put("mobileurl", mobileurl);
            // The same publish row, read again. The copy from the shared connection drives the OA
            // stage. The next one, read without the shared connection, drives the KMS stage and
            // its access-list choices.
            BO bo_act_coe_publish1 = (BO) ((BOQueryAPI) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).connection(open)).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
            String crateUserId = target;
            String new_uid = "";
            BO bo_act_coe_publish = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
            // Three detail tables of the publish form: _N rows carry PUBLISHFILEID of newly
            // published files, _C rows carry CHANGEFILEID and CHANGEDFILEIDNEW of replaced
            // versions, and _S rows carry STOPFILEID of files being stopped.
            List<BO> bo_act_coe_publish_n = ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).connection(open)).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).list();
            List<BO> bo_act_coe_publish_c = ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).connection(open)).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).list();
            List<BO> bo_act_coe_publish_s = ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).connection(open)).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId())).list();
            SimpleDateFormat formats = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray userList = new JSONArray();
            // OA read notices go out only when the flag is "true" and both the publish row and the
            // process instance are present.
            if ("true".equals(this.isSendOA)) {
                ProcessInstance instanceById = processExecutionContext.getProcessInstance();
                if (bo_act_coe_publish1 != null && instanceById != null) {
                    System.err.println(instanceById.getTitle() + "推送OA待阅执行开始====>");
                    long sendUserstartTime = System.currentTimeMillis();
                    ArrayList<String> sendList = new ArrayList<>();
                    // SEND_SCOP "1" means the whole company; any other value goes through
                    // getSendList and its org, post and level filters.
                    if ("1".equals(bo_act_coe_publish1.getString("SEND_SCOP"))) {
                        // whole company: all open users except those of the three excluded departments
                        ArrayList<String> userList1 = new ArrayList<>();

                        // getUser with sendType "0" expands one department and all its open
                        // sub-departments into open user ids. If the call throws, the list stays
                        // empty and that department's users are not excluded below.
                        try {
                            userList1 = this.getUser(jsonObject, "5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe", "0", instanceById.getId());
                        } catch (Exception e) {
                        }

                        ArrayList<String> userList2 = new ArrayList<>();

                        try {
                            userList2 = this.getUser(jsonObject, "e79281b1-2f81-4895-b30e-9f96e9ad0e2c", "0", instanceById.getId());
                        } catch (Exception e) {
                        }

                        ArrayList<String> userList3 = new ArrayList<>();

                        try {
                            userList3 = this.getUser(jsonObject, "65048aee-157f-49f2-a2dc-5903dd26f519", "0", instanceById.getId());
                        } catch (Exception e) {
                        }

                        // All open accounts are read in one query on the shared connection. Each
                        // is then checked against the three exclusion lists with linear contains,
                        // so the cost grows with users times excluded users.
                        List<RowMap> mapsl = DBSql.getMaps(open, "SELECT * FROM ORGUSER WHERE CLOSED = '0'", new Object[0]);

                        for (RowMap rowMap : mapsl) {
                            String userId = rowMap.getString("USERID");
                            // The fixed account 90000000 is dropped here, as it is in getUserList.
                            if (!"90000000".equals(userId) && !userList1.contains(userId) && !userList2.contains(userId) && !userList3.contains(userId)) {
                                sendList.add(userId);
                            }
                        }
                    } else {
                        // Recipients for restricted scopes; getSendList shows how org, post and
                        // level combine.
                        sendList = this.getSendList(instanceById, bo_act_coe_publish1, jsonObject);
                    }

                    long countTime = System.currentTimeMillis();
                    System.err.println(instanceById.getTitle() + "待发送人员数量====>" + sendList.size() + " 计算用时===>" + (countTime - sendUserstartTime) + "毫秒");
                    // Finds the task of one fixed activity in this process; its target becomes the
                    // sender (USERID) and the sender department of every monitor row.
                    String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '" + processExecutionContext.getProcessInstance().getId() + "' AND ACTIVITYDEFID = 'obj_f84fb9833d754c5f8703477dfc6b1a33' ";
                    String taskInd = DBSql.getString(sql);
                    TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
                    String s = new_uid;
                    // The joined list also serves the KMS stage as the user access list. An empty
                    // sendList joins to "" and splits to one empty id, so one monitor row and one
                    // batch with an empty id are produced.
                    new_uid = String.join(",", sendList);
                    long time1 = System.currentTimeMillis();
                    String[] users = new_uid.split(",");

                    // One BO_EU__OA_MONITOR row per intended recipient, written before any send,
                    // so the table lists who should receive the notice even if sending later
                    // fails.
                    for (String uid : users) {
                        BO bo = new BO();
                        bo.set("USER_ID", uid);
                        bo.set("PROCESSID", processExecutionContext.getProcessInstance().getId());
                        bo.set("USERID", ta.getTarget());
                        bo.set("DEPARTMENT", UserContext.fromUID(ta.getTarget()).getDepartmentModel().getId());
                        bo.set("PROCESS_TITLE", bo_act_coe_publish1.getString("PROCESS_TITLE"));
                        bo.set("PUBLISH_DATE", sdf.format(endTime));
                        SDK.getBOAPI().createDataBO("BO_EU__OA_MONITOR", bo, UserContext.fromUID(ta.getTarget()));
                    }

                    System.out.println("new_uid>>>>>>>>>>>>>>" + users.length);
                    long startTime = System.currentTimeMillis();
                    // send in batches of 200 users
                    int length = 200;
                    // Worked example: 450 users give ys = 50 and size = 2, so batches cover
                    // indexes 0-199 and 200-399, and a last batch 400-449 is appended. 400 users
                    // give ys = 0 and exactly two batches. The literal 200 in copyOfRange must
                    // stay equal to length.
                    int ys = users.length % length;
                    if (ys == 0) {
                        int size = users.length / length;
                        int flag = 0;
                        List<String[]> list = new LinkedList<>();

                        for (int i = 0; i < size; ++i) {
                            String[] results = Arrays.copyOfRange(users, flag, flag + 200);
                            list.add(results);
                            flag += 200;
                        }

                        // course blocks until every batch has been sent, then retries failures and
                        // writes the read log, so the KMS stage starts only after OA is done.
                        this.course(list, startTime, jsonObject, processExecutionContext, sendList);
                    } else {
                        int size = users.length / length;
                        int flag = 0;
                        List<String[]> list = new LinkedList<>();

                        for (int i = 0; i < size; ++i) {
                            String[] results = Arrays.copyOfRange(users, flag, flag + 200);
                            list.add(results);
                            flag += 200;
                        }

                        // The remainder batch starts at flag, which equals size * 200 after the
                        // loop.
                        String[] redata = Arrays.copyOfRange(users, flag, flag + ys);
                        list.add(redata);
                        this.course(list, startTime, jsonObject, processExecutionContext, sendList);
                    }
                }
            }

            // KMS stage: creates cards for new files, recreates cards for changed files and
            // withdraws cards of stopped files. Each row has its own try, so one failure does not
            // stop the others.
            if ("true".equals(this.isSendKMS)) {
                try {
                    int m = 0;

                    for (BO bo : bo_act_coe_publish_n) {
                        try {
                            // The output report of the row's TASKID supplies the workspace id kept
                            // for AttrSynAslp; createKmsByNew looks the report up again itself.
                            wsId = new OutputTask().getTaskReportById(bo.getString("TASKID")).getWsId();
                            // new_uid is the OA recipient list, used as the user access list when
                            // the scope is neither company-wide nor org only; it is empty when OA
                            // is off.
                            this.createKmsByNew(bo, wsId, filed, processExecutionContext, bo_act_coe_publish, new_uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    for (BO bo : bo_act_coe_publish_c) {
                        try {
                            wsId = new OutputTask().getTaskReportById(bo.getString("TASKID")).getWsId();
                            this.CreateKmsByupdate(bo, wsId, filed, processExecutionContext, bo_act_coe_publish, new_uid);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Stopped files: the id joins filed, and a card id stored in EXT4 is withdrawn
                    // first and cleared second. If the withdrawal call throws, EXT4 keeps the id;
                    // the call's result is not examined before clearing.
                    for (BO bo : bo_act_coe_publish_s) {
                        try {
                            String publishfileid_stop = bo.getString("STOPFILEID");
                            filed.add(publishfileid_stop);
                            String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                            RowMap map1 = DBSql.getMap(open, sql_s, new Object[]{publishfileid_stop});
                            if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
                                this.CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
                                DBSql.update(open, "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bo_act_coe_publish_n.size() > 0) {
                for (BO bo : bo_act_coe_publish_n) {
                    try {
                        String new_publish_id = bo.getString("PUBLISHFILEID");
                    } catch (Exception e) {
                    }
                }
            }

            if (bo_act_coe_publish_c.size() > 0) {
                for (BO bo : bo_act_coe_publish_c) {
                    try {
                        String changeFileId = bo.getString("CHANGEFILEID");
                        String changeedFileIdNew = bo.getString("CHANGEDFILEIDNEW");
                    } catch (Exception e) {
                    }
                }
            }

            // Marks each stopped file obsolete. A designer relation row with attribute "nullifier"
            // records the current user as JSON text (name, id, type user), and the
            // obsolescence_time property gets today's date as yyyy-MM-dd. The repository cache
            // entry is then replaced with the model read before these writes. Errors are swallowed
            // per row.
            if (bo_act_coe_publish_s.size() > 0) {
                for (BO bo : bo_act_coe_publish_s) {
                    try {
                        String fileId = bo.getString("STOPFILEID");
                        PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(fileId);
                        DesignerShapeRelationModel designerShapeRelationModel = new DesignerShapeRelationModel();
                        designerShapeRelationModel.setId(UUIDGener.getUUID());
                        designerShapeRelationModel.setFileId(fileId);
                        designerShapeRelationModel.setAttrId("nullifier");
                        designerShapeRelationModel.setRelationFileId("00000000-0000-0000-0000-000000000000");
                        designerShapeRelationModel.setRelationShapeId("00000000-0000-0000-0000-000000000000");
                        JSONObject js = new JSONObject();
                        js.put("name", processExecutionContext.getUserContext().getUserName());
                        js.put("id", processExecutionContext.getUserContext().getUID());
                        js.put("type", "user");
                        designerShapeRelationModel.setRelationShapeText(js.toString());
                        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
                        dao.insert(designerShapeRelationModel);
                        PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
                        Date date = new Date();
                        SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");
                        propertyDao.updatePropertyByPropertyId(fileId, "obsolescence_time", sdfs.format(date));
                        // Skipped when the file id has no repository model, so no null is put into
                        // the cache.
                        if (plModel != null) {
                            PALRepositoryCache.getCache().put(fileId, plModel);
                        }
                    } catch (Exception e) {
                    }
                }
            }

            // EHSQ is only pushed for departments (or their direct sub departments) configured with ISSEND = 是
            boolean sendEhqs = false;
            // Department of the user who finished the task; EHSQ is sent only if a config row
            // covers it.
            String depId = processExecutionContext.getUserContext().getDepartmentModel().getId();
            String sql = "SELECT * FROM BO_ACT_ACT_ESQ_SEND";
            List<RowMap> maps = DBSql.getMaps(open, sql, new Object[0]);

            // Each config row names a department (DEMPET) and a flag (ISSEND). Once one row
            // matches, sendEhqs stays true and later rows cannot reset it. Example: a user in
            // department D matches a row for D's parent P with ISSEND 是 through P's sub-department
            // list.
            for (RowMap rowMap : maps) {
                String dempet = rowMap.getString("DEMPET");
                String issend = rowMap.getString("ISSEND");
                DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(dempet);
                // Config rows whose department id no longer resolves are skipped.
                if (departmentById != null) {
                    String departemenId = departmentById.getId();
                    String idPath = departmentById.getPathIdOfCache();
                    if (departemenId.equals(depId) && "是".equals(issend)) {
                        sendEhqs = true;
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
                System.err.println("本次发文不推送EHSQ====>" + processExecutionContext.getProcessInstance().getTitle());
            }

            // Both the global flag and the department match are required. Stopped files are not
            // sent to EHSQ, and any error here is swallowed without output.
            if ("true".equals(this.isSendEHSQ) && sendEhqs) {
                try {
                    if (bo_act_coe_publish_n.size() > 0) {
                        this.sendEHSQ(processExecutionContext, bo_act_coe_publish_n);
                    }

                    if (bo_act_coe_publish_c.size() > 0) {
                        this.updateEHSQ(processExecutionContext, bo_act_coe_publish_c);
                    }
                } catch (Exception e) {
                }
            }

            try {
                // Reports the collected file ids and the last workspace id through AttrSynAslp;
                // its result and errors are ignored.
                this.AttrSynAslp(processExecutionContext, wsId, filed);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls the createIndexesByContent ASLP to index the given documents into the fixed knowledge
     * card index and type, with the calling process's app as source context; returns whether the
     * call reported success.
     */
    public boolean createIndexesByContent(ProcessExecutionContext processExecutionContext, JSONArray contents) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByContent";
        Map<String, Object> params = new HashMap();
        params.put("contents", contents);
        params.put("index", "com.evvalio.apps.kms_kmsdoc_card");
        params.put("type", "kmsdoc_card");
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }

    /**
     * Sends all batches at once on four threads and waits for all of them. It then handles users
     * left in BO_EU_READ_COUNT as 待处理 and finally writes the read log. sendList is used only for
     * the planned count in that log.
     */
    public void course(List<String[]> list, long startTime, JSONObject jsonObject, ProcessExecutionContext processExecutionContext, ArrayList<String> sendList) throws InterruptedException {
        ProcessInstance instanceById = processExecutionContext.getProcessInstance();
        // One count per batch; each worker counts down in finally, so a batch that throws still
        // releases the wait.
        CountDownLatch countDownLatch = new CountDownLatch(list.size());
        ExecutorService service = Executors.newFixedThreadPool(4);
        int m = 0;

        for (String[] resrt : list) {
            int finalM = m;
            service.execute(new Runnable() {
                @Override
                public void run() {
                    String userIds = "";
                    // The batch array goes back to a comma string, the form SendOARead splits
                    // again.
                    userIds = StringUtils.join(resrt, ",");
                    System.out.println("userIDs>>>>>>>>>>>>>>>" + userIds);

                    try {
                        // Only DocumentException is caught here; it arises when the OA reply is
                        // not XML. Because SendOARead parses before writing failure rows, the
                        // users of such a batch get no 待处理 row and are not retried.
                        ProcessEndAfterEvent_gc.this.SendOARead(processExecutionContext.getProcessInstance(), userIds, "批量推送");
                    } catch (DocumentException e) {
                        e.printStackTrace();
                    } finally {
                        countDownLatch.countDown();
                    }

                }
            });
            ++m;
        }

        service.shutdown();
        // await has no timeout: it returns only after every batch counted down, and an interrupt
        // leaves course as InterruptedException.
        countDownLatch.await();
        if (countDownLatch.getCount() == 0L) {
            try {
                // retry failed users one by one
                List<RowMap> List1 = DBSql.getMaps("SELECT NAME FROM BO_EU_READ_COUNT WHERE PROCESSID = '" + instanceById.getId() + "' AND RESULT = '待处理'", new Object[0]);
                if (List1.size() != 0) {
                    for (RowMap rowMap : List1) {
                        try {
                            ArrayList<String> secondUserList = new ArrayList<>();
                            secondUserList.add(rowMap.getString("NAME"));
                            // If the task-status row of this process has TASKSTATUS 2, no retry
                            // happens. One new 待处理 row is written for every pending name, not just
                            // the current one, and course returns without writing the read log.
                            BO executiveTaskBO = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_EXECUTIVE_TASK").addQuery("TASKID=", processExecutionContext.getProcessInstance().getId())).addQuery("TASKSTATUS=", 2)).detail();
                            if (executiveTaskBO != null) {
                                List<BO> recordFailLists = new ArrayList<>();

                                for (RowMap oneuserId : List1) {
                                    BO bo = new BO();
                                    bo.set("TITLE", processExecutionContext.getProcessInstance().getTitle());
                                    bo.set("NAME", oneuserId.getString("NAME"));
                                    bo.set("TYPE", "批量推送");
                                    bo.set("RESULT", "待处理");
                                    bo.set("PROCESSID", processExecutionContext.getProcessInstance().getId());
                                    // DEPNAME stores the user's department id rather than a name;
                                    // any exception here is swallowed by the catch around the
                                    // iteration.
                                    bo.set("DEPNAME", SDK.getORGAPI().getUser(oneuserId.getString("NAME")).getDepartmentId());
                                    recordFailLists.add(bo);
                                }

                                SDK.getBOAPI().create("BO_EU_READ_COUNT", recordFailLists, processExecutionContext.getProcessInstance().getId(), processExecutionContext.getProcessInstance().getCreateUser());
                                return;
                            }

                            // Resends to this single user; on success secondSendOARead marks the
                            // matching pending row 已重新推送, and on failure the row stays 待处理.
                            this.secondSendOARead(processExecutionContext.getProcessInstance(), secondUserList, "单个账号推送");
                        } catch (Exception e1) {
                        }
                    }
                }

                long endTimes = System.currentTimeMillis();
                // The log is written after the retries, so its counts include users reached on the
                // second attempt.
                this.createReadLog(processExecutionContext, jsonObject, sendList, startTime, endTimes);
                // Minutes by integer division, e.g. 125000 ms gives 125 s and prints 2.
                System.err.println(instanceById.getTitle() + "推送OA待阅执行完毕====>用时：" + (endTimes - startTime) / 1000L / 60L + "分钟");
                return;
            } catch (Exception e1) {
                System.out.println("等待中断异常");
                return;
            }
        }
        System.out.println("超过等待时间，部分任务未执行完毕");
    }

    /**
     * Attaches files to a knowledge card and indexes them. The card id leads through EXT4 to a
     * repository row, whose ID finds the detail row in bo_name using fileid, an SQL fragment
     * ending in the comparison. For example "PUBLISHFILEID = " gives "where PUBLISHFILEID =  ?".
     * The output report becomes name_version.doc on the card, uploaded non-xml files follow, and
     * PublishKnow publishes the card.
     */
    public void creadteFile(ProcessExecutionContext processExecutionContext, String bo_name, UserContext userContext, String cardId, String fileid) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        // An empty card id makes the method do nothing.
        if (StringUtils.isNotEmpty(cardId)) {
            String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
            RowMap map = DBSql.getMap(sql_ext4, new Object[]{cardId});
            String sql_bo = "SELECT * FROM " + bo_name + " where " + fileid + " ?";
            RowMap rowMap = DBSql.getMap(sql_bo, new Object[]{map.getString("ID")});
            if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {
                OutputTaskModel model = (new OutputTask()).getTaskReportById(rowMap.getString("TASKID"));
                if (model != null) {
                    OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());
                    if (appProfile == null) {
                        // A missing output profile or DC profile throws out of creadteFile;
                        // createKmsByNew lets it through and the KMS loop in ProcessData prints
                        // it, after EXT4 has already been set.
                        throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                    }

                    DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                    if (dcProfile == null) {
                        throw new AWSException("Not Find DCProfile! repositoryName=output");
                    }

                    String sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                    String leverFileId = "";
                    // The version source depends on the table: PUBLISHFILEID for new files,
                    // CHANGEDFILEIDNEW for changed ones; any other table leaves the id empty.
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        leverFileId = rowMap.getString("PUBLISHFILEID");
                    } else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
                        leverFileId = rowMap.getString("CHANGEDFILEIDNEW");
                    }

                    String lever = DBSql.getString(sql_lever, new Object[]{leverFileId});
                    System.out.println("版本号：：：：：：：：：：：：" + lever);
                    // Normalizes PLVER: a five-character value ending in 0 keeps its first three
                    // characters, so "1.000" becomes "1.0" and "2.500" becomes "2.5". A single
                    // character gets ".0", so "3" becomes "3.0". Other values such as "1.5" stay
                    // as they are.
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

                    // Points the DC context at the output task's generated document in the output
                    // repository, named e.g. "Sales rules_1.0.doc".
                    DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename + "_" + lever + ".doc");
                    Map<String, Object> params = new HashMap();
                    params.put("cardId", cardId);
                    params.put("sid", userContext.getSessionId());
                    params.put("dc", dcContext);
                    AppAPI appAPI = SDK.getAppAPI();
                    appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                    JSONArray coontest = new JSONArray(new LinkedList());
                    JSONObject jsonObject = new JSONObject(new LinkedHashMap());
                    jsonObject.put("documentId", cardId);
                    jsonObject.put("content", "");
                    jsonObject.put("abstract", dcContext);
                    // The title is the file name up to its first dot, so "Sales rules_1.0.doc" is
                    // indexed as "Sales rules_1".
                    jsonObject.put("title", dcContext.getFileName().substring(0, dcContext.getFileName().indexOf(".")));
                    coontest.add(jsonObject);
                    this.createIndexesByContent(processExecutionContext, coontest);
                }
            }

            // Returns the name only when the repository row's method is not process.framework. The
            // loop body does not read the row, so the query acts as a guard that runs the
            // attachment pass once per returned row.
            String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});

            for (RowMap bo : rows) {
                Map<String, Object> paramss = new HashMap();
                paramss.put("cardId", cardId);
                paramss.put("sid", userContext.getSessionId());
                UpfileWeb upfileWeb = new UpfileWeb(userContext);
                // Uploaded files of type f for the same repository id, in file-name order; names
                // containing .xml are skipped below.
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  ID= ?) and FILETYPE='f' ORDER BY FILENAME ASC";
                List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{map.getString("ID")});

                for (RowMap row : maps) {
                    if (!row.getString("FILENAME").contains(".xml")) {
                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));
                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        // paramss is reused, so each call carries the current attachment's DC
                        // context under "dc" with the same card id and session.
                        paramss.put("dc", dcContexts);
                        AppAPI appAPIs = SDK.getAppAPI();
                        appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, paramss);
                        JSONArray coontest = new JSONArray(new LinkedList());
                        JSONObject jsonObject = new JSONObject(new LinkedHashMap());
                        jsonObject.put("documentId", cardId);
                        jsonObject.put("content", "");
                        jsonObject.put("abstract", dcContexts);
                        jsonObject.put("title", dcContexts.getFileName().substring(0, dcContexts.getFileName().indexOf(".")));
                        coontest.add(jsonObject);
                        this.createIndexesByContent(processExecutionContext, coontest);
                    }
                }
            }

            try {
                // Publishing happens after all attachments; its errors are printed and do not
                // reach the caller.
                this.PublishKnow(processExecutionContext, userContext, cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Publishes a card under dimensions: the EXT4 card ids of the parent repositories of each row
     * whose EXT4 equals id. Example: parents with cards a and b give ids "a,b,", which splits to
     * [a, b]. With no parents, ids is "" and split yields one empty string, so the array is not
     * empty and the call is still made with [""].
     */
    public void PublishKnow(ProcessExecutionContext processExecutionContext, UserContext userContext, String id) {
        String sql = "select EXT4 from APP_ACT_COE_PAL_REPOSITORY where id in (select PLPARENTID from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?)";
        List<RowMap> maps = DBSql.getMaps(sql, new Object[]{id});
        String ids = "";

        for (RowMap rowmap : maps) {
            ids = ids + rowmap.getString("EXT4") + ",";
        }

        String[] deptSplit_id = ids.split(",");
        JSONArray jsonArray = new JSONArray();

        for (String id_names : deptSplit_id) {
            jsonArray.add(id_names);
        }

        // split drops the trailing comma again, so card "c1" becomes ["c1"]; an empty id splits to
        // nothing, and the empty array then prevents the call.
        id = id + ",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();

        for (String das : deptSplit_das) {
            jsonArray_das.add(das);
        }

        if (!jsonArray_das.isEmpty() && !jsonArray.isEmpty()) {
            String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
            String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";
            Map<String, Object> params = new HashMap();
            params.put("dimensionIDArray", jsonArray.toString());
            params.put("knwlIDArray", jsonArray_das.toString());
            params.put("sid", userContext.getSessionId());
            AppAPI appAPI = SDK.getAppAPI();
            appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        }

    }

    /**
     * Withdraws one knowledge card through the KMS app with the given session, prints the raw
     * response and returns whether it reported success.
     */
    public boolean CancelPublishKnwl(ProcessExecutionContext processExecutionContext, String sid, String knwlId) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
        Map<String, Object> params = new HashMap();
        params.put("sid", sid);
        params.put("knwlId", knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("取消发布的ro=====>>>>" + ro);
        return ro.isOk();
    }

    /**
     * Overload told apart from the listener's execute by its parameter list. It forwards file
     * metadata, reading scope and the relative form link to the PushFileToXpage service and
     * returns whether the call succeeded; isFullCompany carries the SEND_SCOP value.
     */
    public boolean execute(ProcessExecutionContext processExecutionContext, String fileCreateName, String fileName, String fileurl, String readingScope_org, String isFullCompany, String fileCreateDate, String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.docview/PushFileToXpage";
        Map<String, Object> params = new HashMap();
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
        System.out.println("ros++++++++=====待阅》》》》》》》》》》" + ro);
        return ro.isOk();
    }

    /**
     * Sets the access list of a card; each entry carries assignmentType (company, department or
     * user) and assignmentId, as built by the two card creators.
     */
    public boolean AddKnwlAC(ProcessExecutionContext processExecutionContext, JSONArray jsonArray, String sid, String knwlId) {
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/AddKnwlAC";
        Map<String, Object> params = new HashMap();
        params.put("acList", jsonArray);
        params.put("sid", sid);
        params.put("knwlId", knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        return ro.isOk();
    }

    /**
     * Sends the workspace id and the array of file ids to the AttrSynAslp service, prints the
     * response and returns its success.
     */
    public boolean AttrSynAslp(ProcessExecutionContext processExecutionContext, String wsId, JSONArray fileId) {
        System.out.println("");
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
        Map<String, Object> params = new HashMap();
        params.put("wsId", wsId);
        params.put("fileId", fileId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("同步数据看板底表结果>>>>>>>>>>>>>" + ro);
        return ro.isOk();
    }

    /**
     * Sends one batch of OA read notices. The message carries the comma-joined ids in userList, is
     * wrapped in a SOAP envelope and is posted to the configured readurl. The reply's out element
     * holds JSON with status and data. On status "true" each returned user/dataid pair becomes a
     * BO_ACT_DATAID row and a timing row goes to BO_EU_OA_READ_LOG; otherwise each id of the batch
     * gets a 待处理 row in BO_EU_READ_COUNT.
     */
    public void SendOARead(ProcessInstance processInstance, String userIds, String type) throws DocumentException {
        String processInstId = processInstance.getId();
        BO bo_act_coe_publish1 = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstance.getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
        // The task of the fixed activity supplies the sender, its department number and the task
        // id used in both links.
        String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '" + processInstance.getId() + "' AND ACTIVITYDEFID = 'obj_f84fb9833d754c5f8703477dfc6b1a33' ";
        String taskInd = DBSql.getString(sql);
        TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processInstance.getId() + "&taskInstId=" + taskInd;
        String mobileurl = "https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + processInstance.getId() + "&taskInstId=" + taskInd;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        JSONObject jsonObjects = new JSONObject(new LinkedHashMap());
        jsonObjects.put("action", "read");
        jsonObjects.put("title", " " + bo_act_coe_publish1.getString("PROCESS_TITLE") + "");
        jsonObjects.put("dept", SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());
        String target = ta.getTarget();
        jsonObjects.put("user", target);
        jsonObjects.put("date", sdf.format(endTime));
        jsonObjects.put("remark", bo_act_coe_publish1.getString("PROCESS_TITLE"));
        jsonObjects.put("status", "0");
        jsonObjects.put("dataid", processInstance.getId());
        jsonObjects.put("pcurl", url);
        jsonObjects.put("mobileurl", mobileurl);
        String[] resrt = userIds.split(",");
        long start_time = System.currentTimeMillis();
        System.out.println("待阅推送开始时间>>>>>>>>>>>>" + start_time);
        BO bo_OA_read = new BO();
        // FIR_NUMS is the batch size and START_TIME the send start in epoch milliseconds; this
        // timing BO is persisted only on the success path.
        bo_OA_read.set("FIR_NUMS", resrt.length);
        bo_OA_read.set("START_TIME", start_time);
        jsonObjects.put("userList", userIds);
        // The JSON sits inside CDATA so its quotes and ampersands need no XML escaping.
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.yili.weaver.com.cn\">\n   <soapenv:Header/>   <soapenv:Body>      <web:service>         <web:in0><![CDATA[" + jsonObjects + "]]>         </web:in0>      </web:service>   </soapenv:Body></soapenv:Envelope>";
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        Document document = DocumentHelper.parseText(postSoap);
        Element rootElement = document.getRootElement();
        // dom4j returns null for a missing child element, so a reply without Body, serviceResponse
        // or out ends the method with a NullPointerException before any row is written.
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        String datas = jsonObject1.getString("data");
        long have_time = System.currentTimeMillis();
        bo_OA_read.set("HAVE_TIME", have_time);
        // SUM_TIME is the SOAP round trip in milliseconds.
        bo_OA_read.set("SUM_TIME", have_time - start_time);
        String status = jsonObject1.getString("status");
        if ("true".equals(status)) {
            // data is a JSON array of objects with user and dataid; an empty array writes no rows,
            // but the timing log is still saved.
            JSONArray resultArray = JSONObject.parseArray(datas);
            long set_start_time = System.currentTimeMillis();
            bo_OA_read.set("SET_TIME", set_start_time);
            if (resultArray.size() > 0) {
                List<BO> recordLists = new ArrayList<>();
                long startTime2 = System.currentTimeMillis();

                for (int j = 0; j < resultArray.size(); ++j) {
                    JSONObject jsonObject2 = resultArray.getJSONObject(j);
                    String user = jsonObject2.get("user").toString();
                    String dataid = jsonObject2.get("dataid").toString();
                    BO bo5 = new BO();
                    bo5.set("TITLE", processInstance.getTitle());
                    bo5.set("PROCESSID", processInstance.getId());
                    bo5.set("USER_ID", user);
                    // USERDEP is left unset when the user has no department id.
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

                // All rows of the batch are inserted in one call under the publishing process and
                // its creator.
                SDK.getBOAPI().create("BO_ACT_DATAID", recordLists, processInstance, UserContext.fromUID(processInstance.getCreateUser()));
                long endTime2 = System.currentTimeMillis();
                System.err.println(processInstance.getTitle() + "批量插入OA待阅数据====>用时：" + (endTime2 - startTime2) / 1000L + "秒");
                BO oa_real_time = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId())).detail();
                String sqly = "SELECT COUNT(1) FROM BO_ACT_DATAID WHERE PROCESSID=? AND SENDTYPE='1'";
                // Counts all SENDTYPE 1 rows of the process, so with batches running at once the
                // figure grows as each batch commits. An existing real-time row gets this count in
                // SENDNUMSJ; otherwise one is created with SENDNUMSJ 1 and the applicant from the
                // publish form.
                int mapsy = DBSql.getInt(sqly, new Object[]{processInstance.getId()});
                if (oa_real_time != null) {
                    DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ='" + mapsy + "'WHERE PROCESSID ='" + processInstance.getId() + "'");
                } else {
                    BO publishbo = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").bindId(processInstance.getId()).detail();
                    String applyUserName = publishbo.getString("APPLYUSERNAME");
                    BO realTimeBO = new BO();
                    realTimeBO.set("USREID", applyUserName);
                    realTimeBO.set("DEPID", "");
                    realTimeBO.set("BUNAME", "");
                    realTimeBO.set("TITLE", processInstance.getTitle());
                    realTimeBO.set("PROCESSID", processInstance.getId());
                    realTimeBO.set("SENDNUMSJ", 1);
                    realTimeBO.set("SENDNUM", this.sendTotal);
                    SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME", realTimeBO, processInstance, UserContext.fromUID(processInstance.getCreateUser()));
                }
            }

            long set_end_time = System.currentTimeMillis();
            bo_OA_read.set("SET_END_TIME", set_end_time);
            // SET_SUM_TIME is the time spent writing the result rows.
            bo_OA_read.set("SET_SUM_TIME", set_end_time - set_start_time);
            bo_OA_read.set("PROCESS_ID", processInstance.getId());
            SDK.getBOAPI().create("BO_EU_OA_READ_LOG", bo_OA_read, processInstance, UserContext.fromUID(processInstance.getCreateUser()));
            if ("单个账号推送".equals(type)) {
                // For a single-account push userIds is one id, which matches the NAME of that
                // user's pending row.
                DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
            }
        } else {
            // Failure path for any status other than "true": every id of the batch, as split
            // above, gets a pending row.
            List<String> idList = Arrays.asList(resrt);
            BO bo4 = null;
            List<BO> recordFailLists = new ArrayList<>();
            if (idList.size() > 0) {
                for (String userId : idList) {
                    System.out.println(processInstance.getTitle() + "待阅推送失败：" + userId);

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
                        // If a user lookup throws, the fallback row is keyed by the single id
                        // and leaves the department empty.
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

                // These 待处理 rows are what course retries one user at a time.
                SDK.getBOAPI().create("BO_EU_READ_COUNT", recordFailLists, processInstance, UserContext.fromUID(processInstance.getCreateUser()));
            }
        }

    }

    /**
     * Single-user retry used by course. It sends the same message and SOAP call as SendOARead, but
     * writes no timing log and does not create the real-time row. When the reply status is not
     * "true" nothing is written, so the pending row stays 待处理. An empty list returns at once.
     */
    public void secondSendOARead(ProcessInstance processInstance, List<String> idList, String type) throws DocumentException {
        String processInstId = processInstance.getId();
        if (idList.size() == 0) {
            return;
        }

        BO bo_act_coe_publish1 = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstance.getId())).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
        String sql = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '" + processInstance.getId() + "' AND ACTIVITYDEFID = 'obj_f84fb9833d754c5f8703477dfc6b1a33' ";
        String taskInd = DBSql.getString(sql);
        TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processInstance.getId() + "&taskInstId=" + taskInd;
        String mobileurl = "https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + processInstance.getId() + "&taskInstId=" + taskInd;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Timestamp endTime = new Timestamp(System.currentTimeMillis());
        JSONObject jsonObjects = new JSONObject(new LinkedHashMap());
        jsonObjects.put("action", "read");
        jsonObjects.put("title", " " + bo_act_coe_publish1.getString("PROCESS_TITLE") + "");
        jsonObjects.put("dept", SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());
        String target = ta.getTarget();
        jsonObjects.put("user", target);
        jsonObjects.put("date", sdf.format(endTime));
        jsonObjects.put("remark", bo_act_coe_publish1.getString("PROCESS_TITLE"));
        jsonObjects.put("status", "0");
        jsonObjects.put("dataid", processInstance.getId());
        jsonObjects.put("pcurl", url);
        jsonObjects.put("mobileurl", mobileurl);
        // With the one-element list from course this is just the user id, e.g. [u1] gives "u1".
        String userIds = StringUtils.join(idList, ",");
        jsonObjects.put("userList", userIds);
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.yili.weaver.com.cn\">\n   <soapenv:Header/>   <soapenv:Body>      <web:service>         <web:in0><![CDATA[" + jsonObjects + "]]>         </web:in0>      </web:service>   </soapenv:Body></soapenv:Envelope>";
        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        UtilUrl uc = new UtilUrl();
        String postSoap = uc.doPostSoap(readurl, xmlStr, "");
        Document document = DocumentHelper.parseText(postSoap);
        Element rootElement = document.getRootElement();
        Element result = rootElement.element("Body").element("serviceResponse").element("out");
        String resultString = result.getData().toString();
        JSONObject jsonObject1 = JSON.parseObject(resultString);
        System.out.println("jsonObject1===============" + jsonObject1);
        String datas = jsonObject1.getString("data");
        System.out.println("data=================" + datas);
        String status = jsonObject1.getString("status");
        System.out.println("推送》》》》》》》》》》》" + status);
        if ("true".equals(status)) {
            JSONArray resultArray = JSONObject.parseArray(datas);
            System.out.println(processInstance.getTitle() + "待阅推送成功：" + idList.size() + "人");
            if (resultArray.size() > 0) {
                List<BO> recordLists = new ArrayList<>();
                long startTime2 = System.currentTimeMillis();

                for (int j = 0; j < resultArray.size(); ++j) {
                    JSONObject jsonObject2 = resultArray.getJSONObject(j);
                    String user = jsonObject2.get("user").toString();
                    String dataid = jsonObject2.get("dataid").toString();
                    BO bo = new BO();
                    bo.set("TITLE", processInstance.getTitle());
                    bo.set("PROCESSID", processInstance.getId());
                    bo.set("USER_ID", user);
                    // Unlike SendOARead, USERDEP is set even when the department id is empty.
                    bo.set("USERDEP", SDK.getORGAPI().getUser(user).getDepartmentId());
                    bo.set("DATAID", dataid);
                    bo.set("RESULT", status);
                    bo.set("SENDTYPE", "1");
                    bo.set("READSTATE", "未读");
                    bo.set("TYPE", type);
                    recordLists.add(bo);
                    BO realTimeBO = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId())).detail();
                }

                // Inserted with process id and creator id instead of the instance and a user
                // context.
                SDK.getBOAPI().create("BO_ACT_DATAID", recordLists, processInstance.getId(), processInstance.getCreateUser());
                long endTime2 = System.currentTimeMillis();
                System.err.println(processInstance.getTitle() + "二次批量插入OA待阅数据====>用时：" + (endTime2 - startTime2) / 1000L + "秒");
                BO oa_real_time = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId())).detail();
                String sqly = "SELECT COUNT(1) FROM BO_ACT_DATAID WHERE PROCESSID=? AND SENDTYPE='1'";
                int mapsy = DBSql.getInt(sqly, new Object[]{processInstance.getId()});
                // Only an existing real-time row is refreshed with the current count.
                if (oa_real_time != null) {
                    DBSql.update("UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ='" + mapsy + "'WHERE PROCESSID ='" + processInstance.getId() + "'");
                }
            }

            if ("单个账号推送".equals(type)) {
                // Marks this user's pending row as re-pushed; reached only when the reply status
                // is "true".
                DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
            }
        }

    }

    /**
     * Posts file infos to the EHSQ endpoint with a time-based token. The current time, formatted
     * yyyy-MM-dd HH:mm:ss, loses its dashes, space and colons and becomes a 14-digit
     * yyyyMMddHHmmss string. That string is appended to the configured system name after "##" and
     * encrypted with the configured AES key by AesUtil. Returns the response body from HttpUtil;
     * failures propagate to the caller.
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
     * Combines three optional scope fields. SEND_SCOP "1" expands the whole company. Otherwise
     * exactly one of the if blocks below matches the filled fields. Level narrows org users
     * (sendLevel keeps only org users with a listed rank), while post adds holders of the listed
     * positions (sendPost unions). Example: org D and post P give D's users plus P's holders. With
     * none filled the list stays empty.
     */
    public ArrayList<String> getSendList(ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String sendType = bo_act_coe_publish1.getString("SEND_SCOP");
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");
        ArrayList<String> userList = new ArrayList();
        if ("1".equals(sendType)) {
            userList = this.sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
        } else {
            // Org, level and post together: org users are cut to the listed ranks, then extended
            // with the holders of the listed positions.
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendOrgList = this.sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                ArrayList<String> sendLevel = this.sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = this.sendPost(post, sendLevel, instanceById, bo_act_coe_publish1, jsonObject);
            }

            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                ArrayList<String> sendOrgList = this.sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = this.sendPost(post, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }

            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendOrgList = this.sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = this.sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }

            // Without org, level starts from all open users of the listed ranks (sendLevel2)
            // before positions are added.
            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendLevel2 = this.sendLevel2(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = this.sendPost(post, sendLevel2, instanceById, bo_act_coe_publish1, jsonObject);
            }

            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isEmpty(level)) {
                userList = this.sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
            }

            if (UtilString.isEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                userList = this.sendPost(post, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }

            if (UtilString.isEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                userList = this.sendLevel2(level, userList, instanceById, bo_act_coe_publish1, jsonObject);
            }
        }

        return userList;
    }

    /**
     * Expands the org scope into users via getUser. When org is empty and the scope is not
     * company-wide, the incoming list is returned unchanged. Otherwise the result replaces the
     * incoming list rather than merging with it.
     */
    public ArrayList<String> sendOrg(String org1, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject, String sendType) {
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(org1) || "1".equals(sendType)) {
            long uidstart = System.currentTimeMillis();
            userList = this.getUser(jsonObject, org1, sendType, processid);
            long uidend = System.currentTimeMillis();
        }

        return userList;
    }

    /**
     * Appends open users whose POSITION_NO is in the comma list and who have a user number,
     * skipping ids already present. It changes and returns the list it was given, which makes it a
     * union with the earlier filters.
     */
    public ArrayList<String> sendPost(String post, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(post)) {
            String[] posts = post.split(",");
            // One placeholder per position, e.g. "P1,P2" gives "?,?" and binds P1 and P2.
            String postss = this.inPlaceholders(posts.length);
            String sql = "select * from ORGUSER where POSITION_NO in (" + postss + ") and  userno is not null";
            List<RowMap> maps = DBSql.getMaps(sql, (Object[]) posts);

            for (RowMap rowMap : maps) {
                String userId = rowMap.getString("USERID");
                if (!userList.contains(userId)) {
                    // Each candidate costs one org lookup to check the closed flag.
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
     * Intersection: builds a new list and keeps only users that are in the given list, have a
     * listed EXT2 rank and are open; the order follows the query result.
     */
    public ArrayList<String> sendLevel(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();
        ArrayList<String> userList_level = new ArrayList();
        if (StringUtils.isNotEmpty(level)) {
            String[] ranks = level.split(",");
            String rankss = this.inPlaceholders(ranks.length);
            String sql2 = "select * from ORGUSER where EXT2 in (" + rankss + ") and userno is not null";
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
     * Same rank query as sendLevel, but takes every open user of the listed ranks and does not
     * look at the given list.
     */
    public ArrayList<String> sendLevel2(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        String processid = instanceById.getId();
        ArrayList<String> userList_level = new ArrayList();
        if (StringUtils.isNotEmpty(level)) {
            String[] ranks = level.split(",");
            String rankss = this.inPlaceholders(ranks.length);
            String sql2 = "select * from ORGUSER where EXT2 in (" + rankss + ") and userno is not null";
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
     * Builds a comma-separated run of ? for an SQL IN list, e.g. 3 gives "?,?,?" and 1 gives "?".
     */
    private String inPlaceholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; ++i) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    /**
     * Collects open user ids without duplicates into arr, in first-seen order. Company-wide
     * (sendType "1") walks the open departments returned for the fixed company id, leaving out the
     * same three department ids ProcessData excludes. Otherwise each id of the comma list is
     * expanded. An empty list with another send type gives an empty result.
     */
    public ArrayList<String> getUser(JSONObject jsonObject, String depIds, String sendType, String processid) {
        ArrayList<String> arr = new ArrayList();
        ArrayList<String> arr_test = new ArrayList();
        if ("1".equals(sendType)) {
            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");

            for (DepartmentModel departmentModel : departmentsByCompanyId) {
                String id = departmentModel.getId();
                if (!departmentModel.isClosed() && !"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id) && !"e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id) && !"65048aee-157f-49f2-a2dc-5903dd26f519".equals(id)) {
                    this.getUserList(jsonObject, arr_test, arr, id, processid);
                }
            }
        } else if (UtilString.isNotEmpty(depIds)) {
            String[] split = depIds.split(",");

            for (String depId : split) {
                this.getUserList(jsonObject, arr_test, arr, depId, processid);
            }
        }

        return arr;
    }

    /**
     * Adds the department's own open users, skipping duplicates and the fixed 90000000 account,
     * then descends into sub-departments when the cached model reports any. contains on an
     * ArrayList makes each addition linear in the collected size.
     */
    public void getUserList(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, String departmentId, String processid) {
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);

        for (UserModel userModel : userModelList) {
            if (!userModel.isClosed()) {
                String uid = userModel.getUID();
                if (!arr.contains(uid) && !"90000000".equals(uid)) {
                    arr.add(uid);
                }
            }
        }

        DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(departmentId);
        if (departmentById.isExistSubModelOfCache()) {
            this.getSubDepartments(jsonObject, arr_test, arr, departmentById, processid);
        }

    }

    /**
     * Depth-first walk: a closed department stops its whole subtree, and each open child adds its
     * open users and recurses when the org API reports children of its own.
     */
    public void getSubDepartments(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, DepartmentModel departmentById, String processid) {
        if (!departmentById.isClosed()) {
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());

            for (DepartmentModel departmentModel : subDepartments) {
                if (!departmentModel.isClosed()) {
                    String id = departmentModel.getId();
                    List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);

                    for (UserModel userModel : userModelList) {
                        if (!userModel.isClosed()) {
                            String uid = userModel.getUID();
                            if (!arr.contains(uid) && !"90000000".equals(uid)) {
                                arr.add(uid);
                            }
                        }
                    }

                    if (SDK.getORGAPI().isExistSubDepartment(id)) {
                        this.getSubDepartments(jsonObject, arr_test, arr, SDK.getORGAPI().getDepartmentById(id), processid);
                    }
                }
            }

        }
    }

    /**
     * Builds the publish success receipt: sender, department, the sender's ext4 value, planned
     * count (size of the recipient list), actual count (rows in BO_ACT_DATAID plus
     * BO_ACT_ALREADY_DATAID), distinct counts, scope sizes and elapsed time. It then starts a
     * receipt process as admin, completes its first task and copies it to the publish form's
     * PROCESS_MANAGER.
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
        String sql4 = "select count(user_id) AS NUMBERS from BO_ACT_DATAID where 1=1 AND PROCESSID='" + processInstId + "'";
        String num = DBSql.getString(sql4);
        String sql5 = "select count(user_id) AS NUMBERS from BO_ACT_ALREADY_DATAID where 1=1 AND PROCESSID='" + processInstId + "'";
        String read_num = DBSql.getString(sql5);
        // The COUNT results come back as strings and are parsed; e.g. 120 sent rows and 30
        // already-read rows give SENDNUMSJ 150.
        Integer data = Integer.parseInt(num) + Integer.parseInt(read_num);
        bo_Read_log.set("SENDNUMSJ", data);
        String sql6 = "SELECT COUNT(DISTINCT user_id) AS NUMBERS from BO_ACT_DATAID where 1=1 AND PROCESSID='" + processInstId + "'";
        String disnum = DBSql.getString(sql6);
        String sql7 = "SELECT COUNT(DISTINCT user_id) AS NUMBERS from BO_ACT_ALREADY_DATAID where 1=1 AND PROCESSID='" + processInstId + "'";
        String disread_num = DBSql.getString(sql7);
        // Distinct counts are taken per table and added, so a user present in both tables counts
        // twice.
        Integer dis_data = Integer.parseInt(disnum) + Integer.parseInt(disread_num);
        bo_Read_log.set("DISTINCTSUM", dis_data);
        BO bo_act_coe_publishs = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId)).addQuery("OPTIONTYPE IS NOT NULL", null)).detail();
        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        bo_Read_log.set("SEND_SCOP", send_scop);
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        String[] resulr;
        if (UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
            resulr = SEND_SCOPE_ORG.split(",");
            // Scope sizes are the number of comma-separated entries, e.g. "D1,D2,D3" gives 3;
            // empty fields leave the count unset.
            bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
        }

        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if (UtilString.isNotEmpty(SEND_SCOPE_POST)) {
            resulr = SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
        }

        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if (UtilString.isNotEmpty(SEND_SCOPE_LEVEL)) {
            resulr = SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
        }

        bo_Read_log.set("STARTTIMES", startTime);
        bo_Read_log.set("ENDTIMES", endTimes);
        long time = endTimes - startTime;
        // Splits elapsed milliseconds into units; e.g. 3,725,000 ms gives 1 h, 2 min and 5 s and
        // the text 1小时2分钟5秒. Combinations no branch covers, such as 3,605,000 ms (1 h, 0 min, 5 s)
        // or a full day with zero hours, leave TIMECOUNT empty.
        long diffSeconds = time / 1000L % 60L;
        long diffMinutes = time / 60000L % 60L;
        long diffHours = time / 3600000L % 24L;
        long diffDays = time / 86400000L;
        String remainTime = "";
        if (diffDays != 0L && diffHours != 0L) {
            remainTime = diffDays + "天" + diffHours + "小时" + diffMinutes + "分钟" + diffSeconds + "秒";
        } else if (diffDays == 0L && diffHours != 0L && diffMinutes != 0L) {
            remainTime = diffHours + "小时" + diffMinutes + "分钟" + diffSeconds + "秒";
        } else if (diffDays == 0L && diffHours == 0L && diffMinutes != 0L) {
            remainTime = diffMinutes + "分钟" + diffSeconds + "秒";
        } else if (diffDays == 0L && diffHours == 0L && diffMinutes == 0L) {
            remainTime = diffSeconds + "秒";
        }

        bo_Read_log.set("TIMECOUNT", remainTime);
        String titltes = jsonObject.get("title") + "成功发布回执单";
        // The receipt process is created under admin and titled with the message title plus
        // 成功发布回执单.
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531", "admin", titltes);
        BO bo12 = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processInstId);
        SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS", bo_Read_log, processInst, UserContext.fromUID("admin"));
        // Starting the process and completing its first active task as admin moves the receipt on
        // before it is copied to the process manager.
        TaskInstance taskInst = (TaskInstance) SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
        SDK.getTaskAPI().completeTask(taskInst.getId(), "admin");
        // The PROCESS_MANAGER of the original publish form receives the CC task.
        SDK.getTaskAPI().createUserCCTaskInstance(processInst, taskInst, UserContext.fromUID("admin"), bo12.getString("PROCESS_MANAGER"), titltes);
    }

    /**
     * For a newly published file: adds its id to filed and, if its repository row has no card id
     * in EXT4, creates a card named PLNAME + "V" + version. It then sets the card's access list,
     * stores the card id in EXT4 and attaches documents through creadteFile. A file that already
     * has a card is left as it is.
     */
    public void createKmsByNew(BO bo, String wsId, JSONArray filed, ProcessExecutionContext processExecutionContext, BO bo_act_coe_publish, String uid) {
        OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
        // Reassigning the parameter only changes the local copy; the caller's wsId is unaffected.
        wsId = model.getWsId();
        String publishfileid = bo.getString("PUBLISHFILEID");
        filed.add(publishfileid);
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
        if (StringUtils.isEmpty(map.getString("EXT4"))) {
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map<String, Object> params_create = new HashMap();
            params_create.put("securityLevel", 0);
            // version such as "1.00" becomes "1.", otherwise ".0" is appended
            String level = "";
            if (map != null) {
                String pver = map.getString("PLVER");
                if (UtilString.isNotEmpty(pver)) {
                    // Beyond the "1.00" case: "2.005" splits into "2" and "005", drops the zeros
                    // and yields "2.5"; a version without ".00", such as "1.5", becomes "1.5.0".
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
            params_create.put("sid", processExecutionContext.getUserContext().getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
            // The card id is read from the response data map; a response without data or without
            // cardId throws and skips this file's access list, EXT4 and attachments.
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            JSONArray jsonArray1 = new JSONArray();
            // Access list choice: a company-wide scope grants the fixed company, an org-only scope
            // grants each listed department, and every other combination grants each OA recipient
            // individually.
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
                    // uid is the comma list of OA recipients; the HashSet removes duplicates but
                    // loses their order. When OA was off, uid is "" and one entry with an empty
                    // user id results.
                    String[] split = uid.split(",");
                    List<String> list = new ArrayList(Arrays.asList(split));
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

            boolean b = this.AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
            // EXT4 is set only for process-category rows that are not frameworks, not in the
            // listed names and not under the listed parents. For any other row the update touches
            // 0 rows, EXT4 stays empty and the card created above stays unlinked.
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'" + "and PLMETHODID !='process.framework' " + "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') " + "                and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," + "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                '42c09260-c1d3-44b7-ac3d-f8280e04c294') " + "and ID = ?";
            int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为：" + publishfileid + "版本为：" + "的知识对应的资产库的EXT4的影响行数为" + update);
            // The fragment "PUBLISHFILEID = " completes creadteFile's lookup query.
            this.creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_N", processExecutionContext.getUserContext(), cardId, "PUBLISHFILEID = ");
        }

    }

    /**
     * For a changed file: the new version's card id is cleared first, so the check below finds
     * EXT4 empty and a fresh card is created with the same naming and access rules as
     * createKmsByNew. Afterwards the old version's card is withdrawn and its EXT4 cleared.
     */
    public void CreateKmsByupdate(BO bo, String wsId, JSONArray filed, ProcessExecutionContext processExecutionContext, BO bo_act_coe_publish, String uid) {
        OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();
        String publishfileid = bo.getString("CHANGEDFILEIDNEW");
        filed.add(publishfileid);
        DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
        if (StringUtils.isEmpty(map.getString("EXT4"))) {
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map<String, Object> params_create = new HashMap();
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
            params_create.put("sid", processExecutionContext.getUserContext().getSessionId());
            AppAPI appAPI_create = SDK.getAppAPI();
            ResponseObject ro_create = appAPI_create.callASLP(appAPI_create.getAppContext(processExecutionContext.getProcessInstance().getAppId()), aslps_create, params_create);
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            JSONArray jsonArray1 = new JSONArray();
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
                    List<String> list = new ArrayList(Arrays.asList(split));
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

            boolean b = this.AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE  PLCATEGORY  = 'process'" + "and PLMETHODID !='process.framework' " + "                and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                ,'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试') " + "                and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09'," + "                '36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                '98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                '79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                '42c09260-c1d3-44b7-ac3d-f8280e04c294') " + "and ID = ?";
            int update1 = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为：" + publishfileid + "版本为：" + "的知识对应的资产库的EXT4的影响行数为" + update1);
            // The fragment " CHANGEDFILEIDNEW=" yields "where  CHANGEDFILEIDNEW= ?" in
            // creadteFile.
            this.creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_C", processExecutionContext.getUserContext(), cardId, " CHANGEDFILEIDNEW=");
        }

        // withdraw the knowledge of the replaced version
        String publishfileid_old = bo.getString("CHANGEFILEID");
        String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map1 = DBSql.getMap(sql_c, new Object[]{publishfileid_old});
        // Withdrawal comes before clearing, so a throw in the call keeps the old card id in EXT4.
        if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
            this.CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
        }

    }

    /**
     * Writes one BO_EU_PAL_SEND_LOG row, created as admin; uids is resolved as a single user id
     * for department, position name and ext2.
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
     * For each newly published file, builds one EHSQ info object and posts it alone through
     * SendEHSQFile. The outcome is recorded in BO_EU_PAL_SEND_EHSQ_JOB by updating the row for the
     * same file and user name or creating one; a thrown exception is recorded as the result
     * message instead. An exception outside that try ends the loop and reaches ProcessData's EHSQ
     * catch.
     */
    public void sendEHSQ(ProcessExecutionContext processExecutionContext, List<BO> bo_act_coe_publish_n) {
        for (BO bo : bo_act_coe_publish_n) {
            DownloadUtil downloadUtil = new DownloadUtil();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap());
            OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();
            String publishfileid = bo.getString("PUBLISHFILEID");
            // Download links keyed by file name, in the order the map was filled, produced for the
            // process creator.
            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getProcessInstance().getCreateUser()), bo.getString("TASKID"), publishfileid);
            jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
            String plName = bo.getString("PUBLISHFILENAME");
            jsonObject_ehsq.put("filename", bo.getString("PUBLISHFILENAME"));
            String plNumer = bo.getString("PUBLISH_NUMBER");
            jsonObject_ehsq.put("filecode", bo.getString("PUBLISH_NUMBER"));
            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
            DBSql.getMap(sql_n, new Object[]{publishfileid});
            PALRepositoryModel palRepositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(publishfileid);
            // The version comes from the repository cache model, prefixed with V.
            jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");
            BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processExecutionContext.getProcessInstance().getId());
            String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
            // CHOICEEFFECTIVEDATE "1" sends the chosen EFFECTIVEDATE as both release and effective
            // date; otherwise both are today's date.
            if ("1".equals(cdeDate)) {
                jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));
                jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));
            } else {
                jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
                jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
            }

            // Author fields come from the current target of the finished task: its id, name and
            // its department's number and name.
            jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());
            jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());
            jsonObject_ehsq.put("companycode", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());
            BO bo1 = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("PUBLISHFILENAME"))).detail();
            // Without a permission-scope row for this file name, releasescope is not sent;
            // PERMTYPE "1" sends the fixed company-wide label, any other value the IS_THE_UNIT
            // value of the publish form.
            if (bo1 != null) {
                if (bo1.getString("PERMTYPE").equals("1")) {
                    jsonObject_ehsq.put("releasescope", "示例企业");
                } else {
                    jsonObject_ehsq.put("releasescope", byProcess.getString("IS_THE_UNIT"));
                }
            }

            SSOUtil ssoUtil = new SSOUtil();
            // A password-less session is registered for the task target; its id replaces the
            // placeholder sid in every link below.
            String sessionId = ssoUtil.registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("PUBLISHFILENAME"));
            String recordfiles = "";
            String recordurls = "";
            Set<String> keys = downloadurl.keySet();

            for (String key : keys) {
                recordfiles = recordfiles + key + ";";
                // Keeps each link from "/df" onward and prefixes the fixed portal base, so a link
                // ending in "/df?a=1" becomes base + "/df?a=1".
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
                recordurls = recordurls + fileDownurl + ";";
            }

            // the first entry is the main document, the rest are record files
            String new_name = "";
            // Names after the first go to recordfiles: keys a, b, c produce "a;b;c;", which splits
            // to [a, b, c] and gives "b;c;". With one key the field is empty.
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; ++i) {
                    new_name = new_name + split[i] + ";";
                }
            }

            String new_url = "";
            String[] urls = recordurls.split(";");
            if (urls.length > 0) {
                // The first URL goes out as downloadurl with the session id filled in; the rest
                // follow as recordurls in the same order as recordfiles. With no links, urls holds
                // one empty string and downloadurl is sent empty.
                String loadurl = urls[0].replaceAll("&sid=null", "&sid=" + sessionId);
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + loadurl);
                jsonObject_ehsq.put("downloadurl", loadurl);

                for (int i = 1; i < urls.length; ++i) {
                    String data_url = urls[i].replaceAll("&sid=null", "&sid=" + sessionId);
                    new_url = new_url + data_url + ";";
                }
            }

            jsonObject_ehsq.put("recordfiles", new_name);
            jsonObject_ehsq.put("recordurls", new_url);
            jsonArray_EHSQ.add(jsonObject_ehsq);
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            UserContext uc = processExecutionContext.getUserContext();
            String userName = uc.getUserName();

            try {
                // The record is keyed on file id plus the current user's name.
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
                String id = DBSql.getString(sql, new Object[]{publishfileid, userName});
                // plName is passed along, but the request body carries only the info array.
                String sendEHSQFile = this.SendEHSQFile(plName, jsonArray_EHSQ);
                System.err.println("EHSQ流程发布推送结果====>" + processExecutionContext.getProcessInstance().getTitle() + "=========>" + sendEHSQFile);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    this.updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", sendEHSQFile);
                } else {
                    this.createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", sendEHSQFile);
                }
            } catch (Exception e) {
                // The failure path mirrors the success path but stores the exception message as
                // the result.
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
                String id = DBSql.getString(sql, new Object[]{publishfileid, userName});
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    this.updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", e.getMessage());
                } else {
                    this.createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", e.getMessage());
                }
            }
        }
    }

    /**
     * Creates a new EHSQ send record as admin with all fields of the attempt.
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
     * Updates only number, time, type and result of an existing record; the user, department, file
     * id and name arguments are not written.
     */
    public void updateSendLog(BO bo, String username, String userDempet, String plId, String plName, String plNumer, String sendTime, String sendType, String sendResult) {
        bo.set("PLNUMER", plNumer);
        bo.set("SENDTIME", sendTime);
        bo.set("SENDTYPE", sendType);
        bo.set("SENDRESULT", sendResult);
        SDK.getBOAPI().update("BO_EU_PAL_SEND_EHSQ_JOB", bo);
    }

    /**
     * Same EHSQ push as sendEHSQ, for changed files. It uses the new version's id, name and number
     * and builds links for the task target instead of the process creator. For a non-company
     * permission scope it sends the names of the ORGPERM departments.
     */
    public void updateEHSQ(ProcessExecutionContext processExecutionContext, List<BO> bo_act_coe_publish_c) {
        DownloadUtil downloadUtil = new DownloadUtil();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");

        for (BO bo : bo_act_coe_publish_c) {
            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap());
            OutputTaskModel model = (new OutputTask()).getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();
            String publishfileid = bo.getString("CHANGEDFILEIDNEW");
            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()), bo.getString("TASKID"), publishfileid);
            jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
            String plName = bo.getString("CHANGEDFILENAMENEW");
            String plNumer = bo.getString("CHANGE_NUMBER");
            jsonObject_ehsq.put("filename", plName);
            jsonObject_ehsq.put("filecode", plNumer);
            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
            DBSql.getMap(sql_n, new Object[]{publishfileid});
            PALRepositoryModel palRepositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(publishfileid);
            jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");
            BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processExecutionContext.getProcessInstance().getId());
            String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
            if ("1".equals(cdeDate)) {
                jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));
                jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));
            } else {
                jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));
                jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));
            }

            jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());
            jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());
            jsonObject_ehsq.put("companycode", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());
            BO bo1 = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("CHANGEDFILENAMENEW"))).detail();
            if (bo1 != null) {
                if (bo1.getString("PERMTYPE").equals("1")) {
                    jsonObject_ehsq.put("releasescope", "示例企业");
                } else {
                    String departname = "";
                    String orgperm = bo1.getString("ORGPERM");
                    String dleass = "";
                    String[] deptSplit = orgperm.split(",");
                    dleass = this.inPlaceholders(deptSplit.length);
                    // ORGPERM is a comma list of department ids; each becomes a placeholder, and
                    // the returned names are joined with ";".
                    List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + dleass + ")", (Object[]) deptSplit);

                    for (RowMap rowmas : maps) {
                        departname = departname + rowmas.getString("DEPARTMENTNAME") + ";";
                    }

                    // cut to at most 500 characters at a name boundary
                    if (UtilString.isNotEmpty(departname) && departname.length() > 500) {
                        // If the 500-character prefix ends inside a name, cutting at its last ";"
                        // drops that partial name and the separator before it, so "...;Dept A;Dep"
                        // becomes "...;Dept A".
                        String substring = departname.substring(0, 500);
                        departname = substring.substring(0, substring.lastIndexOf(";"));
                    }

                    jsonObject_ehsq.put("releasescope", departname);
                }
            }

            SSOUtil ssoUtil = new SSOUtil();
            String sessionId = ssoUtil.registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("CHANGEDFILENAMENEW"));
            String recordfiles = "";
            String recordurls = "";
            Set<String> keys = downloadurl.keySet();

            for (String key : keys) {
                recordfiles = recordfiles + key + ";";
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
                recordurls = recordurls + fileDownurl + ";";
            }

            String new_name = "";
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; ++i) {
                    new_name = new_name + split[i] + ";";
                }
            }

            String new_url = "";
            String[] urls = recordurls.split(";");
            if (urls.length > 0) {
                String loadurl = urls[0].replaceAll("&sid=null", "&sid=" + sessionId);
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + loadurl);
                jsonObject_ehsq.put("downloadurl", loadurl);

                for (int i = 1; i < urls.length; ++i) {
                    String data_url = urls[i].replaceAll("&sid=null", "&sid=" + sessionId);
                    new_url = new_url + data_url + ";";
                }
            }

            jsonObject_ehsq.put("recordfiles", new_name);
            jsonObject_ehsq.put("recordurls", new_url);
            jsonArray_EHSQ.add(jsonObject_ehsq);
            Date date = new Date();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            UserContext uc = processExecutionContext.getUserContext();
            String userName = uc.getUserName();

            try {
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
                String id = DBSql.getString(sql, new Object[]{publishfileid, userName});
                String sendEHSQFile = this.SendEHSQFile(plName, jsonArray_EHSQ);
                System.err.println("EHSQ流程发布更新===>" + processExecutionContext.getProcessInstance().getTitle() + "==========>" + sendEHSQFile);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    this.updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", sendEHSQFile);
                } else {
                    this.createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", sendEHSQFile);
                }
            } catch (Exception e) {
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
                String id = DBSql.getString(sql, new Object[]{publishfileid, userName});
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    this.updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", e.getMessage());
                } else {
                    this.createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", e.getMessage());
                }
            }
        }
    }

    /**
     * Creates an OA to-do for one task. It fills XmlDatasUtil with title, PC and mobile links,
     * account, times and node name and posts it to the to-do service. The request fields and raw
     * reply are stored in BO_EU_OA_MOBILEURL and the parsed result is printed. A reply without
     * "success" opens a failure-tracking process, at most once per task.
     */
    public void sendOaPending(TaskInstance taskInstance, ProcessInstance processInstance, ProcessExecutionContext pe) throws IOException, DocumentException {
        // Tasks assigned to admin get no to-do.
        if ("admin".equals(taskInstance.getTarget())) {
            return;
        }

        XmlDatasUtil xmlDatasUtil = new XmlDatasUtil();
        xmlDatasUtil.setExternal_system_ID("LCZD");
        xmlDatasUtil.setOther_system_to_do_ID(taskInstance.getId());
        BO bo_act_coe_publish = (BO) ((BOQueryAPI) ((BOQueryAPI) SDK.getBOAPI().query("BO_ACT_DOCUMENT_PUBLICITY_TASK", true).addQuery("BINDID=", processInstance.getId())).addQuery("PROCESS_NAME is not null", null)).detail();
        // Compares the parent task id with the fixed value. When it differs, the title asks the
        // user to handle the task and uses the publicity BO's PROCESS_NAME if present, else the
        // process title. Otherwise the text reports a saved draft with the process title.
        if (!processInstance.getParentTaskInstId().equals("00000000-0000-0000-0000-000000000000")) {
            if (bo_act_coe_publish != null) {
                String title = bo_act_coe_publish.getString("PROCESS_NAME");
                // & is replaced by - because the title travels inside XML.
                if (title.contains("&")) {
                    xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title.replace("&", "-") + "】,点击进行处理");
                } else {
                    xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + title + "】,点击进行处理");
                }
            } else {
                xmlDatasUtil.setProcess_title(" 您有一条待办流程【" + processInstance.getTitle() + "】,点击进行处理");
            }
        } else {
            xmlDatasUtil.setProcess_title(" 您有一条草稿流程保存成功【" + processInstance.getTitle() + "】");
        }

        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // One configured portal base is replaced by a fixed base before the links are built; any
        // other value is used as returned.
        if (portalUrl.equals("http://203.0.113.135:8088/portal")) {
            portalUrl = "https://bpm.example:8088/portal/";
        }

        // Query separators are written as &amp; because the URL is embedded in XML.
        xmlDatasUtil.setPcurl(portalUrl + "/r/or?cmd=com.yili_form_page_open&amp;oauthName=oauthLogin&amp;processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());
        xmlDatasUtil.setMobileurl(portalUrl + "/r/or?cmd=com.yili_form_page_open&amp;corpid=YOUR_CORP_ID&amp;appAgentId=YOUR_AGENT_ID&amp;oauthName=wechat&amp;casaccount=" + taskInstance.getTarget() + "&amp;processInstId=" + processInstance.getId() + "&amp;taskInstId=" + taskInstance.getId() + "&amp;openState=" + taskInstance.getState());
        String target = taskInstance.getTarget();
        // BO_EU_OA_RESON maps a work code to an OA LOGINID. When a mapping exists it serves as
        // to-do account, no-operator and creator code; otherwise the task target id is used for
        // account and creator code.
        BO bo_eu_oa_reson = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_EU_OA_RESON", true).addQuery("WORKCODE=", target)).detail();
        if (bo_eu_oa_reson != null) {
            xmlDatasUtil.setTo_do_login_account(bo_eu_oa_reson.getString("LOGINID"));
        } else {
            xmlDatasUtil.setTo_do_login_account(target);
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The begin time, formatted yyyy-MM-dd HH:mm:ss, is split at the space: the date part
        // fills the date fields and the remainder, which keeps its leading space (e.g. "
        // 09:30:00"), fills the time fields.
        String str = df.format(taskInstance.getBeginTime());
        String substring = str.substring(str.indexOf(" "), str.length());
        xmlDatasUtil.setTo_do_creation_time(substring);
        xmlDatasUtil.setTo_do_completion_time(substring);
        xmlDatasUtil.setTo_do_status("0");
        xmlDatasUtil.setTo_do_official_type("0");
        xmlDatasUtil.setViewtype("0");
        xmlDatasUtil.setCreatedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setDonedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setReceivedate(str.substring(0, str.indexOf(" ")));
        xmlDatasUtil.setReceivetime(substring);
        xmlDatasUtil.setCurrentnodetype("0");
        xmlDatasUtil.setRequestcode(processInstance.getId());
        xmlDatasUtil.setCurrentnodename(SDK.getRepositoryAPI().getProcessNode(processInstance.getProcessDefId(), taskInstance.getActivityDefId()).getName());
        String sourceAppId = processInstance.getAppId();
        String aslp = "aslp://com.evvalio.apps.processtrends/processNodeInfoASLP";
        Map<String, Object> params = new HashMap();
        params.put("processInstId", processInstance.getId());
        params.put("sid", pe.getUserContext().getSessionId());
        AppAPI appAPI = SDK.getAppAPI();
        // Asks the processNodeInfoASLP service for node info of this process; each entry's
        // executor is appended to a space-separated string.
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        String username = "";
        String userid = "";
        if (ro.isOk()) {
            new ArrayList<>();
            Object processBudgetModelList = ro.get("processBudgetModelList");
            JSONArray array = JSON.parseArray(String.valueOf(processBudgetModelList));
            if (!array.isEmpty()) {
                for (int i = 0; i < array.size(); ++i) {
                    JSONObject jsonObject = JSONObject.parseObject(array.get(i).toString());
                    String executor = jsonObject.get("executor").toString();
                    jsonObject.get("userid2").toString();
                    username = username + executor + " ";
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
        String taskurl = "http://203.0.113.59/services/todo";
        // SendPend returns the raw reply, which is stored below and then parsed.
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
        SDK.getBOAPI().createDataBO("BO_EU_OA_MOBILEURL", bo, UserContext.fromUID(taskInstance.getTarget()));
        System.out.println("发送待办===>" + processInstance.getTitle() + "===>状态码============》》》》》》》》》》》" + s);

        Document document = null;
        try {
            // A reply that is not XML is printed and leaves document null, so parsing below is
            // skipped, but the success check at the end still runs on the raw text.
            document = DocumentHelper.parseText(s);
        } catch (DocumentException e) {
            e.printStackTrace();
        }

        if (document != null) {
            Element rootElement = document.getRootElement();
            // The out element holds a second XML document as text; it is parsed again to read
            // result and message.
            Element result = rootElement.element("Body").element("InsertTodoCominfoResponse").element("out");
            String text = result.getText();
            document = DocumentHelper.parseText(text);
            Element rootElement2 = document.getRootElement();
            Element statusElement = rootElement2.element("result");
            Element messageElement = rootElement2.element("message");
            String status = statusElement.getData().toString();
            String message = messageElement.getData().toString();
            if ("success".equals(status)) {
                System.out.println("发送待办成功===>" + processInstance.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);
            } else {
                System.out.println("发送待办失败===>" + processInstance.getTitle() + "===>" + taskInstance.getTarget() + "====>" + status + "===>" + message);
            }
        }

        // The decision uses whether the raw reply text contains "success" anywhere. An existing
        // BO_EU_FAID_DATA row for this task id prevents a second tracking process; otherwise one
        // is created and started as admin with CHANGED "1".
        if (!s.contains("success")) {
            BO bo_eu_faid_data = (BO) ((BOQueryAPI) SDK.getBOAPI().query("BO_EU_FAID_DATA", true).addQuery("TASK_ID=", taskInstance.getId())).detail();
            if (bo_eu_faid_data == null) {
                ProcessInstance processInstanceadmin = SDK.getProcessAPI().createProcessInstance("obj_ef1918ca1f9c46948f56bd5f77f4e646", "admin", pe.getUserContext().getUserName() + "失败更新待办");
                BO bo_faid = new BO();
                bo_faid.set("CHANGED", "1");
                bo_faid.set("TASK_ID", taskInstance.getId());
                bo_faid.set("PROCESS_ID", processInstance.getId());
                UserContext userContext = UserContext.fromUID("admin");
                SDK.getBOAPI().create("BO_EU_FAID_DATA", bo_faid, processInstanceadmin, userContext);
                SDK.getProcessAPI().start(processInstanceadmin);
            }
        }

    }
}
