/*
 * Runs after the confirm-release task of a publishing process and sends the published files out to
 * OA, EHSQ and KMS. The listener entry writes a task-status row and hands the work to a one-thread
 * executor, which runs ProcessData. ProcessData pushes a file notice, syncs knowledge cards in KMS
 * (create for new files, re-create on revision, cancel on withdrawal), flips repository EXT5
 * flags, sends EHSQ payloads, syncs report data, then pushes OA to-read messages to a computed
 * recipient list and retries failures once. Recipient lists come from walking department trees and
 * filtering by position and rank, and each push writes its own log rows.
 */
package com.evvalio.apps.coe.pal.publisher.pubEvent;

import com.evvalio.apps.coe.pal.datamigration.DownloadUtil;
import com.evvalio.apps.coe.pal.datamigration.Utils.UtilUrl;
import com.evvalio.emm.util.AesUtil;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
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
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * An execute listener bound to a process node; the platform calls execute(ProcessExecutionContext)
 * when the node's task ends. Its only fields are the three push switches, so everything for one
 * run travels through method parameters, a shared JSON payload and database rows.
 */
public class ProcessEndAfterEvent extends ExecuteListener implements ExecuteListenerInterface {
    /**
     * Switches read from the publisher app's properties when the listener is created. A push runs
     * only when its value is exactly the string "true", so a missing or differently spelled value
     * turns it off: isSendEHSQ gates the EHSQ payloads, isSendOA the to-read messages, isSendKMS
     * the knowledge card sync.
     */
    private String isSendEHSQ = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendEHSQ");
    private String isSendOA = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendOA");
    private String isSendKMS = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal.publisher", "isSendKMS");

    @Override
    public String getDescription() {
        return "确认发布节点任务完成后推送OA/EHSQ/KMS";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public void execute(ProcessExecutionContext ext) throws Exception {
        // isChoiceActionMenu tells whether this task was completed with the "确认发布" action; for any
        // other action the listener does nothing at all.
        Boolean isConfirmRelease = SDK.getTaskAPI().isChoiceActionMenu(ext.getTaskInstance(), "确认发布");
        if (isConfirmRelease) {
            // A separate BO process instance owns the status row. TASKSTATUS 1 and ISTASKEND 1 are
            // written now, and ProcessData later sets ISTASKEND to 2 on the row whose TASKID is
            // this publishing process id once the OA step finishes.
            ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_7946c848674f422fbe2817ad5d047337", ext.getUserContext().getUID(), "OA任务状态记录");
            BO executiveTaskBO = new BO();
            executiveTaskBO.set("TASKTITLE", ext.getProcessInstance().getTitle());
            executiveTaskBO.set("TASKID", ext.getProcessInstance().getId());
            executiveTaskBO.set("TASKSTATUS", 1);
            executiveTaskBO.set("ISTASKEND", 1);
            SDK.getBOAPI().create("BO_ACT_EXECUTIVE_TASK", executiveTaskBO, boProcessInstance.getId(), "");

            // The push work runs on a fresh single-thread pool so the task completion returns
            // without waiting for the network calls. shutdown() lets the one submitted job run to
            // its end but accepts no more work, and exceptions thrown in the job are only printed,
            // so the platform never sees them.
            ExecutorService service = Executors.newFixedThreadPool(1);
            service.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        ProcessData(ext);

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }
            });
            service.shutdown();
        }

    }

    /**
     * Does every push for one publishing process in a fixed order: notice, KMS sync, EXT5 flags,
     * EHSQ, report data sync, OA to-read messages. The header row (BO_ACT_COE_PUBLISH with
     * OPTIONTYPE set) and the three detail tables all key on BINDID = process instance id. The
     * outer try means an uncaught failure in an early step skips every later step, while most
     * steps catch their own errors.
     */
    public void ProcessData(ProcessExecutionContext processExecutionContext) throws Exception {
        System.err.println(processExecutionContext.getTaskInstance().getTitle() + "_推送文件开始========>");

        // When the process control state is "terminate" nothing is pushed.
        if (!"terminate".equals(processExecutionContext.getProcessInstance().getControlState())) {

            //获取输出报告下载路径工具类
            DownloadUtil downloadUtil = new DownloadUtil();
            // wsId and filed are filled by the KMS loops and consumed by AttrSynAslp: wsId keeps
            // the workspace id of the last file processed, and filed collects the repository ids
            // of every new file, every revision's new id and every withdrawn file. With isSendKMS
            // off both stay empty.
            String wsId = "";
            JSONArray filed = new JSONArray(new LinkedList());
            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            try {
                // Two links to the process page for this process and confirm task: url uses the
                // portal base for desktop, mobileurl is a fixed mobile entry. Both travel inside
                // the OA payload as pcurl and mobileurl.
                String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
                String mobileurl = "https://bpm.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");//设置日期格式

                Timestamp endTime = new Timestamp(System.currentTimeMillis());
                // The header row supplies applicant, title, dates and the reading scope
                // (SEND_SCOP, SEND_SCOPE_ORG, SEND_SCOPE_POST, SEND_SCOPE_LEVEL). The same query
                // runs again for bo_act_coe_publish1 and bo_act_coe_publish, so all three hold the
                // same row.
                BO boActCoePublish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).addQuery("OPTIONTYPE IS NOT NULL",null).detail();
                String not_url = "/w?cmd=com.yili_process_page&processInstId=" + processExecutionContext.getProcessInstance().getId() + "&taskInstId=" + processExecutionContext.getTaskInstance().getId();
                // Calls the 11-argument execute overload, which posts the file notice to the
                // PushFileToXpage service; not_url is the relative page link and the last argument
                // "1" is sent as fileid. Its boolean result is ignored, so a failed notice does
                // not stop the rest.
                execute(processExecutionContext, boActCoePublish.getString("APPLYUSERNAME"), boActCoePublish.getString("PROCESS_TITLE"), not_url, boActCoePublish.getString("SEND_SCOPE_ORG"), boActCoePublish.getString("SEND_SCOP"), boActCoePublish.getString("APPLYDATE"), processExecutionContext.getProcessInstance().getId(), boActCoePublish.getString("SEND_SCOPE_POST"), boActCoePublish.getString("SEND_SCOPE_LEVEL"), "1");
                //发送oa消息未读json
                JSONObject jsonObject = new JSONObject(new LinkedHashMap());
                // jsonObject is the base OA to-read payload, built once and reused for every
                // recipient. SendOARead overwrites its userList key on each call, so every other
                // key must be set before the sending loop starts. The title is the process title
                // with a leading space.
                jsonObject.put("action", "read");
                jsonObject.put("title", " " + boActCoePublish.getString("PROCESS_TITLE") + "");
                // dept and user both describe the confirm task's target user, not the process
                // creator.
                jsonObject.put("dept", SDK.getORGAPI().getDepartmentByUser(processExecutionContext.getTaskInstance().getTarget()).getNo());
                String target = processExecutionContext.getTaskInstance().getTarget();
                jsonObject.put("user", target = processExecutionContext.getTaskInstance().getTarget());
                jsonObject.put("date", sdf.format(endTime));
                jsonObject.put("remark", boActCoePublish.getString("PROCESS_TITLE"));
                jsonObject.put("status", "0");
                jsonObject.put("dataid", processExecutionContext.getProcessInstance().getId());
                jsonObject.put("pcurl", url);
                jsonObject.put("mobileurl", mobileurl);
                //发布信息查询
                BO bo_act_coe_publish1 = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).addQuery("OPTIONTYPE IS NOT NULL",null).detail();
                // crateUserId, the confirm task target, is what the KMS helpers split on commas to
                // build user access entries when the scope is not department-only.
                String crateUserId = target;
                String new_uid = "";
                BO bo_act_coe_publish = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).addQuery("OPTIONTYPE IS NOT NULL",null).detail();

                //这里a查到的都是需要进行数据转换的文件
                List<BO> bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).list();//新增发布
                List<BO> bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).list();//修订版本
                List<BO> bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", processExecutionContext.getProcessInstance().getId()).list();//下线文件

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                JSONArray jsonArray_pro = new JSONArray();
                // KMS sync. Each file has its own try, so one failing file is printed and the loop
                // goes on; the outer try only catches what escapes the loops. wsId is taken from
                // the file's output task before calling the helper, which looks the task up again.
                if ("true".equals(isSendKMS)) {
                    try {
                        int m = 0;
                        for (BO bo : bo_act_coe_publish_n) {
                            try {
                                wsId = new OutputTask().getTaskReportById(bo.getString("TASKID")).getWsId();
                                createKmsByNew(bo, wsId, filed, processExecutionContext, bo_act_coe_publish, crateUserId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        for (BO bo : bo_act_coe_publish_c) {
                            try {
                                wsId = new OutputTask().getTaskReportById(bo.getString("TASKID")).getWsId();
                                CreateKmsByupdate(bo, wsId, filed, processExecutionContext, bo_act_coe_publish, crateUserId);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                        //下线文件
                        for (BO bo : bo_act_coe_publish_s) {
                            try {
                                // A withdrawn file's knowledge card id is kept in repository
                                // column EXT4. When present, the card's publication is cancelled
                                // in KMS and EXT4 is cleared so the row no longer points at that
                                // card; with no card id there is nothing to cancel.
                                String publishfileid_stop = bo.getString("STOPFILEID");
                                filed.add(publishfileid_stop);
                                String sql_s = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
                                RowMap map1 = DBSql.getMap(sql_s, new Object[]{publishfileid_stop});
                                if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
                                    CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
                                    DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_stop});
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // EXT5 is set to '1' for each newly published file and each revision's new id, and
                // to '0' for each revision's old id and each withdrawn file. These updates run
                // whether or not KMS is enabled, and a failing row is silently skipped.
                if (bo_act_coe_publish_n.size() > 0) {//首次发布
                    for (BO bo : bo_act_coe_publish_n) {
                        try {
                            String fileId = bo.getString("PUBLISHFILEID");
                            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '1' WHERE ID = ?", new Object[]{fileId});
                        } catch (Exception e) {

                        }
                    }
                }
                // For a revision the old id is set to '0' before the new id is set to '1', so if
                // the second update fails the old row is already at '0'.
                if (bo_act_coe_publish_c.size() > 0) {//修订版本
                    for (BO bo : bo_act_coe_publish_c) {
                        try {
                            String changefileId = bo.getString("CHANGEFILEID");
                            String changefileIdNew = bo.getString("CHANGEDFILEIDNEW");
                            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '0' WHERE ID = ?", new Object[]{changefileId});
                            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '1' WHERE ID = ?", new Object[]{changefileIdNew});
                        } catch (Exception e) {

                        }
                    }
                }
                if (bo_act_coe_publish_s.size() > 0) {//下线文件
                    for (BO bo : bo_act_coe_publish_s) {
                        try {
                            String fileId = bo.getString("STOPFILEID");
                            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5 = '0' WHERE ID = ?", new Object[]{fileId});
                        } catch (Exception e) {

                        }
                    }
                }

                boolean sendEhqs = true;
                // depId is the department of the user completing the task; the loop compares it
                // with each department named in BO_ACT_ACT_ESQ_SEND and skips rows whose
                // department no longer resolves.
                String depId = processExecutionContext.getUserContext().getDepartmentModel().getId();
                //获取EHS推送配置表
                String sql = "SELECT * FROM BO_ACT_ACT_ESQ_SEND";
                List<RowMap> maps = DBSql.getMaps(sql);
                for (RowMap rowMap : maps) {
                    String dempet = rowMap.getString("DEMPET");
                    String issend = rowMap.getString("ISSEND");
                    DepartmentModel departmentById = SDK.getORGAPI().getDepartmentById(dempet);
                    if (departmentById == null) continue;
                    String departemenId = departmentById.getId();

                    if (departemenId.equals(depId) && "是".equals(issend)) {
                        sendEhqs = true;
                    }
                }
                if (!sendEhqs) {
                    System.err.println("本次发文不推送EHSQ====>" + processExecutionContext.getProcessInstance().getTitle());
                }
                // EHSQ step: new files go through sendEHSQ and revisions through updateEHSQ;
                // withdrawn files are not sent. An exception from the first call skips the second
                // and is swallowed here.
                if ("true".equals(isSendEHSQ)) {

                    if (sendEhqs) {
                        try {

                            if (bo_act_coe_publish_n.size() > 0) {
                                //新增发布
                                sendEHSQ(processExecutionContext, bo_act_coe_publish_n);
                            }
                            if (bo_act_coe_publish_c.size() > 0) {
                                //版本迭代
                                updateEHSQ(processExecutionContext, bo_act_coe_publish_c);
                            }
                        } catch (Exception e) {

                        }
                    }
                }


                //实时修改
                try {


                    // Sends the collected file ids and the last workspace id to the AttrSynAslp
                    // service; its result and any exception are ignored so the OA step still runs.
                    AttrSynAslp(processExecutionContext, wsId, filed);
                } catch (Exception e) {
                }

                if ("true".equals(isSendOA)) {
                    ProcessInstance instanceById = processExecutionContext.getProcessInstance();
                    // The OA step runs only with a header row and a process instance. startTime
                    // feeds the console timing and later the receipt's duration.
                    if (bo_act_coe_publish1!=null&&instanceById!=null) {
                        System.err.println(instanceById.getTitle() + "推送OA待阅执行开始====>");
                        long startTime = System.currentTimeMillis();
                        ArrayList<String> sendUsers = new ArrayList<>();
                        // SEND_SCOP "1" is whole-company: every open ORGUSER account is a
                        // recipient except the members of three department trees, collected with
                        // sendType "0" so getUser walks each tree, and the single account excluded
                        // by id. Each getUser call has its own try, so a failure there just leaves
                        // that exclusion list empty.
                        if ("1".equals(bo_act_coe_publish1.getString("SEND_SCOP"))) {//send_scop 0.人员组织范围 1.全公司发布
                            ArrayList<String> userList1 = new ArrayList<>();
                            try {
                                userList1 = getUser(jsonObject, "5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe", "0", instanceById.getId());
                            } catch (Exception e) {

                            }
                            ArrayList<String> userList2 = new ArrayList<>();
                            try {
                                userList2 = getUser(jsonObject, "e79281b1-2f81-4895-b30e-9f96e9ad0e2c", "0", instanceById.getId());
                            } catch (Exception e) {

                            }
                            ArrayList<String> userList3 = new ArrayList<>();
                            try {
                                userList3 = getUser(jsonObject, "65048aee-157f-49f2-a2dc-5903dd26f519", "0", instanceById.getId());
                            } catch (Exception e) {

                            }
                            // Recipients come straight from ORGUSER rows with CLOSED = '0';
                            // contains() on the three exclusion lists is a linear scan per row.
                            List<RowMap> mapsl = DBSql.getMaps("SELECT * FROM ORGUSER WHERE CLOSED = '0'");
                            for (RowMap rowMap : mapsl) {
                                String userId = rowMap.getString("USERID");
                                //单独排除该账号
                                if ("10000001".equals(userId)) {
                                    continue;
                                }
                                if (userList1.contains(userId) || userList2.contains(userId) || userList3.contains(userId)) {
                                    continue;
                                }
                                sendUsers.add(userId);
                            }

                        } else {
                            //选择发送人员信息1.获取待阅发送人员
                            sendUsers = getSendList(instanceById, bo_act_coe_publish1, jsonObject);
                        }
                        long countTime = System.currentTimeMillis();
                        System.err.println(instanceById.getTitle() + "待发送人员数量====>" + sendUsers.size() + " 计算用时===>" + (countTime - startTime) + "毫秒");
                        //发送OA待阅
                        for (String user : sendUsers) {
                            try {
                                SendOARead(jsonObject, instanceById, user,"批量推送");
                            } catch (Exception e) {

                            }
                        }
                        //第二次重试推送

                        List<RowMap> List1 = DBSql.getMaps("SELECT NAME FROM BO_EU_READ_COUNT WHERE PROCESSID = ? AND RESULT = '待处理'", new Object[]{instanceById.getId()});
                        if (List1.size()!=0){
                            System.err.println(instanceById.getTitle()+"批量推送失败后执行二次推送=======>"+List1.size());
                            for (RowMap rowMap : List1) {
                                try {
                                    ArrayList<String> u1 = new ArrayList<>();
                                    String userIds = rowMap.getString("NAME");
                                    System.err.println(instanceById.getTitle()+"二次推送账号=======>"+userIds);
                                    SendOARead(jsonObject, instanceById, userIds,"单个账号推送");
                                } catch (Exception e) {

                                }
                            }
                        }


                        long endTimes = System.currentTimeMillis();
                        // The receipt is written after both passes, so its success count includes
                        // users reached by the retry.
                        createReadLog(processExecutionContext, jsonObject, sendUsers, startTime, endTimes);
                        // Integer division truncates: 150000 ms prints 2 minutes, and anything
                        // under 60000 ms prints 0.
                        System.err.println(instanceById.getTitle() + "推送OA待阅执行完毕====>用时：" + (endTimes - startTime) / 1000 / 60 + "分钟");
                        // Any BO_EU_READ_COUNT row for this process, whatever its RESULT, triggers
                        // one notification message to admin.
                        List<BO> readCountBO = SDK.getBOAPI().query("BO_EU_READ_COUNT").addQuery("PROCESSID=", processExecutionContext.getProcessInstance().getId()).list();
                        if (readCountBO.size() > 0) {
                            SDK.getNotificationAPI().sendMessage("admin", "admin", "文件名称:"+ processExecutionContext.getProcessInstance().getTitle()+"文件有失败记录，请及时处理！！！");
                        }
                        // Marks the status row created in execute as finished (ISTASKEND 2); this
                        // line is reached only when the OA step ran without an uncaught exception.
                        DBSql.update("UPDATE BO_ACT_EXECUTIVE_TASK SET ISTASKEND='2' WHERE TASKID = ?", new Object[]{processExecutionContext.getProcessInstance().getId()});

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    //知识文件推送方法
    public void creadteFile(ProcessExecutionContext processExecutionContext, String bo_name, UserContext userContext, String cardId, String fileid) {
        // Uploads one knowledge card's content to KMS through its CreateFile service: first the
        // output report document, then the non-XML attachments, then PublishKnow places the card
        // under its parent categories. bo_name is the detail table (N or C) and fileid is a
        // column-plus-operator fragment such as "PUBLISHFILEID = " that is spliced into the WHERE
        // clause before the placeholder. Nothing happens when cardId is empty.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CreateFile";
        if (StringUtils.isNotEmpty(cardId)) {
            //取文件节点ID

            String sql_ext4 = "select * from APP_ACT_COE_PAL_REPOSITORY where EXT4 = ?";
            // Finds the repository row that holds this card id in EXT4, so it must run after the
            // caller has stored cardId there; the card id is the only link back to the file.
            RowMap map = DBSql.getMap(sql_ext4, new Object[]{cardId});

            System.out.println("maps======>>>>>>>" + map);
            System.out.println("fileid==》》》》" + fileid);
            System.out.println("id==》》》》" + map.getString("ID"));
            //取流程手册代码
            RowMap rowMap = DBSql.getMap("SELECT * FROM " + bo_name + " where " + fileid + " ?", new Object[]{map.getString("ID")});
            if (rowMap != null && StringUtils.isNotEmpty(rowMap.getString("TASKID"))) {

                OutputTaskModel model = new OutputTask().getTaskReportById(rowMap.getString("TASKID"));
                if (model != null) {
                    // The report's output profile and its "output" DC repository are both needed
                    // to locate the generated document; either one missing throws AWSException,
                    // which leaves creadteFile and reaches the per-file catch in ProcessData.
                    OutputAppProfile appProfile = OutputAppManager.getProfile(model.getProfileId());

                    if (appProfile == null) {
                        throw new AWSException("Not Find OutputAppProfile! profileId=" + model.getProfileId());
                    }
                    DCPluginProfile dcProfile = SDK.getDCAPI().getDCProfile(appProfile.getAppContext().getId(), "output");
                    if (dcProfile == null) {
                        throw new AWSException("Not Find DCProfile! repositoryName=output");
                    }

                    String sql_lever = "";
                    String leverId = "";
                    // The version comes from PLVER of the new file: PUBLISHFILEID for N rows,
                    // CHANGEDFILEIDNEW for C rows.
                    if (bo_name.equals("BO_ACT_COE_PUBLISH_N")) {
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                        leverId = rowMap.getString("PUBLISHFILEID");
                    } else if (bo_name.equals("BO_ACT_COE_PUBLISH_C")) {
                        sql_lever = "SELECT PLVER FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
                        leverId = rowMap.getString("CHANGEDFILEIDNEW");
                    }
                    String lever = DBSql.getString(sql_lever, new Object[]{leverId});

                    System.out.println("版本号：：：：：：：：：：：：" + lever);


                    // Version shaping for the file name: a five-character value ending in 0 keeps
                    // its first three characters ("1.000" becomes "1.0"), a single character gets
                    // ".0" appended ("2" becomes "2.0"), and other values are used as they are.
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


                    // The DC context points at the generated report inside the output task's
                    // workspace; the file name is the published name, an underscore, the version
                    // and ".doc", so name "Purchase" with version "1.0" gives "Purchase_1.0.doc".
                    DCContext dcContext = new DCContext(userContext, dcProfile, appProfile.getAppContext().getId(), model.getWsId(), rowMap.getString("TASKID"), filename + "_" + lever + ".doc");
                    Map params = new HashMap();
                    params.put("cardId", cardId);
                    params.put("sid", userContext.getSessionId());
                    params.put("dc", dcContext);


                    AppAPI appAPI = SDK.getAppAPI();
                    // Calls CreateFile in the context of the process's own app; the response is
                    // only printed.
                    ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
                    System.out.println("流程手册的存入=================" + ro);
                }

            }
            // Attachment pass: sql_A yields a row only when the repository entry is not a
            // 'process.framework' model, and for each such row every upfile attached to that entry
            // is sent in file name order. Names containing ".xml" are skipped; the rest get a DC
            // context from UpfileWeb built from type, name, repository id and shape id. params is
            // shared across the inner loop, so only "dc" changes between calls.
            String sql_A = "SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY  where ID = ? AND PLMETHODID != 'process.framework'  AND PLMETHODID IN (select distinct PLMETHODID from  APP_ACT_COE_PAL_REPOSITORY)";
            List<RowMap> rows = DBSql.getMaps(sql_A, new Object[]{map.getString("ID")});

            //取流程节点附件
            for (RowMap bo : rows) {
                Map params = new HashMap();
                params.put("cardId", cardId);
                params.put("sid", userContext.getSessionId());

                UpfileWeb upfileWeb = new UpfileWeb(userContext);
                String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where PLMETHODID != 'process.framework' AND  ID= ?)  ORDER BY FILENAME ASC";
                List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[]{map.getString("ID")});

                for (RowMap row : maps) {

                    if (!row.getString("FILENAME").contains(".xml")) {

                        UpfileModel upfileModel = new UpfileModel();
                        upfileModel.setType(row.getString("FILETYPE"));
                        upfileModel.setFileName(row.getString("FILENAME"));
                        upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
                        upfileModel.setShape_uuid(row.getString("SHAPEID"));

                        DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
                        params.put("dc", dcContexts);

                        AppAPI appAPIs = SDK.getAppAPI();
                        ResponseObject ros = appAPIs.callASLP(appAPIs.getAppContext(sourceAppId), aslp, params);
                    }
                }

            }
            try {
                // Publishing runs after the uploads whatever their responses were; its own
                // exceptions are printed so creadteFile returns normally.
                PublishKnow(processExecutionContext, userContext, cardId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //知识发布方法
    public void PublishKnow(ProcessExecutionContext processExecutionContext, UserContext userContext, String id) {


        // Publishes the card under the knowledge cards of its parent repository entries: the query
        // takes EXT4 of every row that is the PLPARENTID of a row carrying this card. Ids are
        // joined with trailing commas and split again; split drops the trailing empty entry, so
        // "a,b," becomes [a, b], while with no parent rows the empty string splits to one empty
        // entry.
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

        // Appending a comma and splitting turns a non-empty card id into a one-element array, so
        // knwlIDArray always holds just this card.
        id = id + ",";
        String[] deptSplit_das = id.split(",");
        JSONArray jsonArray_das = new JSONArray();
        for (String das : deptSplit_das) {

            jsonArray_das.add(das);
        }

        if (!jsonArray_das.isEmpty() && !jsonArray.isEmpty()) {

            // Both arrays go to PublishKnwl as JSON text together with the session id; the result
            // is only printed.
            String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
            String aslp = "aslp://com.evvalio.apps.kms/PublishKnwl";

            //分类ID编号   知识ID
            Map params = new HashMap();
            params.put("dimensionIDArray", jsonArray.toString());
            params.put("knwlIDArray", jsonArray_das.toString());
            params.put("sid", userContext.getSessionId());

            AppAPI appAPI = SDK.getAppAPI();
            ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
            System.out.println("知识发布============" + ro);

        }
    }

    /**
     * 取消发布知识
     */
    public boolean CancelPublishKnwl(ProcessExecutionContext processExecutionContext, String sid, String knwlId) {
        // Asks KMS to cancel publication of one knowledge card and returns whether the service
        // answered ok; both callers here ignore the return value.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.evvalio.apps.kms/CancelPublishKnwl";
        Map params = new HashMap();
        params.put("sid", sid);
        params.put("knwlId", knwlId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("取消发布的ro=====>>>>" + ro);

        return ro.isOk();
    }

    /**
     * 推送消息方法
     */
    public boolean execute(ProcessExecutionContext processExecutionContext, String fileCreateName, String fileName, String fileurl, String readingScope_org, String isFullCompany, String fileCreateDate, String relationProcessinstId, String readingScope_post, String readingScope_level, String fileid) {
        // Forwards the publish notice to the PushFileToXpage service with each argument as a named
        // parameter and returns the service's ok flag.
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
        System.out.println("ros++++++++=====待阅》》》》》》》》》》" + ro);

        return ro.isOk();
    }

    /**
     * 发布知识分部
     */
    public boolean AddKnwlAC(ProcessExecutionContext processExecutionContext, JSONArray jsonArray, String sid, String knwlId) {
        // Attaches access entries to a knowledge card; each element of jsonArray is an object with
        // assignmentType (department, user or company, as the callers build them) and
        // assignmentId.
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
     * 实时修改底表数据
     */
    public boolean AttrSynAslp(ProcessExecutionContext processExecutionContext, String wsId, JSONArray fileId) {
        System.out.println("");
        // wsId and fileId are passed through unchanged; fileId is the JSONArray accumulated in
        // ProcessData, and the result is printed and returned.
        String sourceAppId = processExecutionContext.getProcessInstance().getAppId();
        String aslp = "aslp://com.jalmevik.user.apps.yili.reportform/AttrSynAslp";
        Map params = new HashMap();
        params.put("wsId", wsId);
        params.put("fileId", fileId);
        AppAPI appAPI = SDK.getAppAPI();
        ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
        System.out.println("同步数据看板底表结果>>>>>>>>>>>>>" + ro);

        return ro.isOk();
    }

    /**
     * 推送文管通OA待阅方法
     */
    public void SendOARead(JSONObject jsonObject, ProcessInstance processInstance, String userIds,String type) throws DocumentException {
        // Sends one to-read message over SOAP and records the outcome. The early return means
        // blank user ids produce neither a request nor a log row.
        String processInstId = processInstance.getId();
        if ("".equals(userIds) || UtilString.isEmpty(userIds)) {
            return;
        }
        // Writes the recipient into the shared payload; because the same object is reused for
        // every user, this overwrite is what makes each request go to exactly one user.
        jsonObject.put("userList", userIds);

        // The payload JSON is embedded as CDATA in the in0 element, so characters such as < and &
        // in titles need no escaping; the endpoint comes from the integration app property
        // readurl.
        String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa.example\">\n" +
                "   <soapenv:Header/>" +
                "   <soapenv:Body>" +
                "      <web:service>" +
                "         <web:in0><![CDATA[" + jsonObject + "]]>" +
                "         </web:in0>" +
                "      </web:service>" +
                "   </soapenv:Body>" +
                "</soapenv:Envelope>";

        String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
        try {
            UtilUrl uc = new UtilUrl();
            String postSoap = uc.doPostSoap(readurl, xmlStr, "");
            // The reply is read as a SOAP envelope whose Body/serviceResponse/out text is JSON
            // with status and data; a missing element throws and lands in the outer catch, which
            // logs the user as pending.
            Document document = DocumentHelper.parseText(postSoap);
            Element rootElement = document.getRootElement();


            Element result = rootElement.element("Body").element("serviceResponse").element("out");
            String resultString = result.getData().toString();


            JSONObject jsonObject1 = JSON.parseObject(resultString);
            String datas = jsonObject1.getString("data");
            String status = jsonObject1.getString("status");
            // status "true" means the service accepted; data is an array with one object per
            // delivered user giving user and dataid, and each becomes a BO_ACT_DATAID row marked
            // unread with SENDTYPE 1.
            if ("true".equals(status)) {
                JSONArray resultArray = JSONObject.parseArray(datas);

                //执行日志写入
                int sucount = 1;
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
                    bo.set("TYPE",type);
                    SDK.getBOAPI().create("BO_ACT_DATAID", bo, processInstance.getId(), processInstance.getCreateUser());
                    BO oa_real_time = SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME").addQuery("PROCESSID=", processInstance.getId()).detail();
                    if (oa_real_time != null) {
                        String sqly = "UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ = ? WHERE PROCESSID = ?";
                        DBSql.update(sqly, new Object[]{String.valueOf(sucount), processInstId});
                    } else {
                        BO realTimeBO = new BO();
                        realTimeBO.set("USREID", user);
                        realTimeBO.set("DEPID", SDK.getORGAPI().getUser(user).getDepartmentId());
                        realTimeBO.set("BUNAME", SDK.getORGAPI().getUser(user).getExt4());
                        realTimeBO.set("TITLE", processInstance.getTitle());
                        realTimeBO.set("PROCESSID", processInstance.getId());
                        realTimeBO.set("SENDNUMSJ", 1);
                        SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME", realTimeBO, processInstance.getId(), processInstance.getCreateUser());
                    }
                    sucount++;
                }
                // A successful single-account retry closes this user's pending row for the
                // process.
                if ("单个账号推送".equals(type)){
                    DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{processInstId, userIds});
                }
            } else {
                // A status other than "true" records the user as '待处理' in BO_EU_READ_COUNT, which
                // drives the retry pass in ProcessData; errors while writing that row are ignored.
                System.out.println(processInstance.getTitle()+"待阅推送失败："+userIds);
            try {
                BO bo = new BO();
                bo.set("TITLE",processInstance.getTitle());
                bo.set("NAME", userIds);
                bo.set("TYPE",type);
                bo.set("RESULT","待处理");
                bo.set("PROCESSID",processInstId);
                bo.set("DEPNAME",SDK.getORGAPI().getUser(userIds).getDepartmentId());
                SDK.getBOAPI().create("BO_EU_READ_COUNT", bo, processInstance.getId(), processInstance.getCreateUser());
            }catch (Exception e){

            }
            }


        } catch (Exception e) {
            // Transport or parse failures record the same '待处理' row, but here a failure to write
            // it propagates to the caller.
            System.out.println(processInstance.getTitle()+"待阅推送失败："+userIds);
            BO bo = new BO();
            bo.set("TITLE",processInstance.getTitle());
            bo.set("NAME", userIds);
            bo.set("TYPE",type);
            bo.set("RESULT","待处理");
            bo.set("PROCESSID",processInstId);
            bo.set("DEPNAME",SDK.getORGAPI().getUser(userIds).getDepartmentId());
            SDK.getBOAPI().create("BO_EU_READ_COUNT", bo, processInstance.getId(), processInstance.getCreateUser());

        }


    }

    public String SendEHSQFile(String plName, JSONArray jsonArray) throws Exception {
        // Builds the EHSQ request body from system name, an AES token and the file info array,
        // posts it through HttpUtil to EHSQUrl and returns the response text for logging. system,
        // the AES key and the URL are integration app properties read on every call.
        AesUtil aesUtil = new AesUtil();
        String system = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "system");
        String AES = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "AES");
        String EHSQUrl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "EHSQUrl");

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String date = sdf.format(new Date());
        // Stripping '-', ' ' and ':' from the yyyy-MM-dd HH:mm:ss timestamp leaves 14 digits in
        // yyyyMMddHHmmss order; the token is the encryption of system + "##" + those digits, so it
        // changes every second.
        String s1 = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
        String data = system + "##" + s1;

        String encrypt = aesUtil.encrypt(data, AES);
        JSONObject jsonObject = new JSONObject(new LinkedHashMap());
        jsonObject.put("system", system);
        jsonObject.put("token", encrypt);
        jsonObject.put("infos", jsonArray);

        //发送post请求
        HttpUtil httpUtil = new HttpUtil();
        return httpUtil.sendPost(jsonObject, EHSQUrl);
    }

    public ArrayList<String> getSendList(ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {

        // Builds OA recipients for a scoped publish from three comma-separated filters. The
        // helpers combine differently: sendOrg returns the open users of the given department
        // trees, sendLevel keeps only list members whose rank (ORGUSER.EXT2) matches, sendLevel2
        // returns every open user with the rank regardless of the list, and sendPost appends open
        // holders of the positions not already listed.
        String sendType = bo_act_coe_publish1.getString("SEND_SCOP");     // send_scop 0.人员组织范围 1.全公司发布
        String org = bo_act_coe_publish1.getString("SEND_SCOPE_ORG");       //组织
        String post = bo_act_coe_publish1.getString("SEND_SCOPE_POST");     //岗位
        String level = bo_act_coe_publish1.getString("SEND_SCOPE_LEVEL");   //职级


        ArrayList<String> userList = new ArrayList<>();
        //方法入参 ：（接收者的部门）
        if ("1".equals(sendType)) {
            userList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
        } else {//部门角色
            // With all three filters the result is the org users with a matching rank plus every
            // open holder of the listed positions. The seven if blocks cover each non-empty
            // combination and exclude each other, and with all filters empty the list stays empty.
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                ArrayList<String> sendLevel = sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
                userList = sendPost(post, sendLevel, instanceById, bo_act_coe_publish1, jsonObject);
            }
            // Org and post without level: org users plus position holders.
            if (UtilString.isNotEmpty(org) && UtilString.isNotEmpty(post) && UtilString.isEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = sendPost(post, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }
            // Org and level without post: org users narrowed to the listed ranks.
            if (UtilString.isNotEmpty(org) && UtilString.isEmpty(post) && UtilString.isNotEmpty(level)) {
                ArrayList<String> sendOrgList = sendOrg(org, userList, instanceById, bo_act_coe_publish1, jsonObject, sendType);
                userList = sendLevel(level, sendOrgList, instanceById, bo_act_coe_publish1, jsonObject);
            }

            // Post and level without org: all open users of the ranks plus position holders.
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

    public ArrayList<String> sendOrg(String org1, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject, String sendType) {
        // Delegates to getUser when departments are given or the scope is whole-company; otherwise
        // the incoming list is returned unchanged.
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(org1) || "1".equals(sendType)) {
            long startTime = System.currentTimeMillis();

            userList = getUser(jsonObject, org1, sendType, processid);
            long endTime = System.currentTimeMillis();
        }

        return userList;
    }

    private static String inPlaceholders(int count) {
        // Returns one "?" per value joined by commas, so 3 gives "?,?,?" and an IN list of any
        // length binds its values as parameters; the count must match the array passed to DBSql.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

    public ArrayList<String> sendPost(String post, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        // Splits post on commas, loads ORGUSER rows with those POSITION_NO values and a non-null
        // userno, and appends each open user not already present; the incoming list is changed in
        // place and returned.
        String processid = instanceById.getId();
        if (StringUtils.isNotEmpty(post)) {
            String[] posts = post.split(",");
            String postss = inPlaceholders(posts.length);
            String sql = "select * from ORGUSER where POSITION_NO in (" + postss + ") and  userno is not null";
            List<RowMap> maps1 = DBSql.getMaps(sql, (Object[]) posts);
            for (RowMap rowMap : maps1) {
                String userId = rowMap.getString("USERID");
                if (!userList.contains(userId)) {//推送排除重复的
                    boolean closed = SDK.getORGAPI().getUser(userId).isClosed();
                    if (!closed) {
                        userList.add(userId);
                    }
                }
            }
        }
        return userList;
    }

    public ArrayList<String> sendLevel(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        // Intersection: only users already in userList whose EXT2 matches one of the ranks and who
        // are still open go into a new list; an empty level returns an empty list, not the input.
        String processid = instanceById.getId();
        ArrayList<String> userList_level = new ArrayList<>();
        if (StringUtils.isNotEmpty(level)) {
            String[] ranks = level.split(",");

            String rankss = inPlaceholders(ranks.length);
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

    public ArrayList<String> sendLevel2(String level, ArrayList<String> userList, ProcessInstance instanceById, BO bo_act_coe_publish1, JSONObject jsonObject) {
        // The same rank query as sendLevel without the membership test, so the result is every
        // open user with a listed rank; an empty level again returns an empty list.
        String processid = instanceById.getId();
        ArrayList<String> userList_level = new ArrayList<>();
        if (StringUtils.isNotEmpty(level)) {
            String[] ranks = level.split(",");

            String rankss = inPlaceholders(ranks.length);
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

    public ArrayList<String> getUser(JSONObject jsonObject, String depIds, String sendType,String processid) {
        // Collects unique open user ids in discovery order. sendType "1" walks every department
        // returned for the fixed company id, skipping closed ones and the three listed ids; any
        // other type walks each comma-separated id in depIds. Duplicates are avoided by contains
        // checks inside the walkers.
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<String> arr_test = new ArrayList<>();
        //先获取所有子部门
        if ("1".equals(sendType)) {
            //全公司

            List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1, "8911e732-b42a-4556-853f-ad32761bcbee");
            for (DepartmentModel departmentModel : departmentsByCompanyId) {
                String id = departmentModel.getId();
                if (departmentModel.isClosed()) {
                    continue;
                }
                if ("5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe".equals(id) || "e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(id) || "65048aee-157f-49f2-a2dc-5903dd26f519".equals(id)) {
                    continue;
                }
                getUserList(jsonObject, arr_test, arr, id, processid);
            }
        } else {
            //部门角色
            if (UtilString.isNotEmpty(depIds)) {
                String[] split = depIds.split(",");
                for (String depId : split) {
                    getUserList(jsonObject, arr_test, arr, depId, processid);
                }
            }
        }
        return arr;
    }


    //递归收集下级部门中未关闭的人员
    public void getSubDepartments(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, DepartmentModel departmentById, String processid) {
        // Depth-first walk below one department: for each open child it adds the child's open
        // users, then recurses when the child has children of its own. A closed child is skipped
        // together with its whole subtree, and the excluded account id is never added.
        if (!departmentById.isClosed()) {
            //所有的下级部门数据
            List<DepartmentModel> subDepartments = SDK.getORGAPI().getSubDepartments(departmentById.getId());
            for (DepartmentModel departmentModel : subDepartments) {
                if (departmentModel.isClosed()) {
                    continue;
                }
                String id = departmentModel.getId();    //获取当前部门id
                //对自己和所有的下级部门下人员去重
                List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(id);
                for (UserModel s : userModelList) {
                    if (s.isClosed()) {
                        continue;
                    }
                    String uid = s.getUID();
                    if (!arr.contains(uid)) {
                        if ("10000001".equals(uid)) {
                            continue;
                        }
                        arr.add(uid);
                    }

                }
                //这个部门是否存在下级部门
                if (SDK.getORGAPI().isExistSubDepartment(id)) {
                    getSubDepartments(jsonObject, arr_test, arr, SDK.getORGAPI().getDepartmentById(id), processid);
                }
            }
        }
    }

    public void getUserList(JSONObject jsonObject, ArrayList<String> arr_test, ArrayList<String> arr, String departmentId, String processid) {
        // Adds the open users of one department, then descends into its subtree through
        // getSubDepartments when the cached model reports children. arr is the shared result, so
        // departments reached twice add no duplicates.
        List<UserModel> userModelList = SDK.getORGAPI().getAllUsersByDepartment(departmentId);
        for (UserModel s : userModelList) {
            if (s.isClosed()) {
                continue;
            }
            String uid = s.getUID();
            if (!arr.contains(uid)) {
                if ("10000001".equals(uid)) {
                    continue;
                }
                arr.add(uid);
            }

        }
        DepartmentModel departmentById3 = SDK.getORGAPI().getDepartmentById(departmentId);
        if (departmentById3.isExistSubModelOfCache()) {
            getSubDepartments(jsonObject, arr_test, arr, departmentById3, processid);
        }
    }


    /**
     * 推送文管通OA待阅记录
     */
    public void createReadLog(ProcessExecutionContext processExecutionContext, JSONObject jsonObject, ArrayList<String> arr, long startTime, long endTimes) {
        // Writes a receipt of the OA push as a BO_EU_PAL_PULBISH_SUCCESS record. SENDNUM is the
        // planned recipient count; SENDNUMSJ counts rows with SENDTYPE '1' for this process in
        // BO_ACT_DATAID plus BO_ACT_ALREADY_DATAID.
        BO bo_Read_log = new BO();
        String processInstId = processExecutionContext.getProcessInstance().getId();
        bo_Read_log.set("USREID", processExecutionContext.getUserContext().getUID());
        bo_Read_log.set("DEPID", processExecutionContext.getUserContext().getDepartmentModel().getId());
        bo_Read_log.set("BUNAME", processExecutionContext.getUserContext().getUserModel().getExt4());
        bo_Read_log.set("TITLE", jsonObject.get("title"));
        bo_Read_log.set("PROCESSID", processInstId);
        bo_Read_log.set("SENDNUM", arr.size());    //待阅发送人数
        String sqly = "SELECT ID FROM BO_ACT_DATAID WHERE PROCESSID = ? AND SENDTYPE = '1'";
        List<RowMap> mapsy = DBSql.getMaps(sqly, new Object[]{processInstId});
        String alsqly = "SELECT ID FROM BO_ACT_ALREADY_DATAID WHERE PROCESSID = ? AND SENDTYPE = '1'";
        List<RowMap> almapsy = DBSql.getMaps(alsqly, new Object[]{processInstId});
        bo_Read_log.set("SENDNUMSJ", mapsy.size() + almapsy.size());    //待阅发送成功人数
        BO bo_act_coe_publishs = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true).addQuery("BINDID=", processInstId).addQuery("OPTIONTYPE IS NOT NULL",null).detail();//发布信息查询
        //人员范围
        String send_scop = bo_act_coe_publishs.getString("SEND_SCOP");
        bo_Read_log.set("SEND_SCOP", send_scop);
        //部门数量
        String SEND_SCOPE_ORG = bo_act_coe_publishs.getString("SEND_SCOPE_ORG");
        // Scope sizes are comma-separated counts: "a,b,c" stores 3, and an empty value leaves the
        // field unset.
        if (UtilString.isNotEmpty(SEND_SCOPE_ORG)) {
            String[] resulr = SEND_SCOPE_ORG.split(",");
            bo_Read_log.set("SEND_SCOPE_ORGNUM", resulr.length);
        }
        //岗位数量
        String SEND_SCOPE_POST = bo_act_coe_publishs.getString("SEND_SCOPE_POST");
        if (UtilString.isNotEmpty(SEND_SCOPE_POST)) {
            String[] resulr = SEND_SCOPE_POST.split(",");
            bo_Read_log.set("SEND_SCOPE_POST_NUM", resulr.length);
        }
        //职级数量
        String SEND_SCOPE_LEVEL = bo_act_coe_publishs.getString("SEND_SCOPE_LEVEL");
        if (UtilString.isNotEmpty(SEND_SCOPE_LEVEL)) {
            String[] resulr = SEND_SCOPE_LEVEL.split(",");
            bo_Read_log.set("SEND_SCOPE_LEVEL_NUM", resulr.length);
        }
        //开始时间
        bo_Read_log.set("STARTTIMES", startTime);
        //结束时间
        bo_Read_log.set("ENDTIMES", endTimes);
        //用时
        long time = endTimes - startTime;
        // Splits the duration into days, hours, minutes and seconds by remainders: 3,725,000 ms
        // gives 0 days, 1 hour, 2 minutes, 5 seconds and the text "1小时2分钟5秒", while 45,000 ms
        // gives "45秒".
        long diffSeconds = (time / 1000) % 60;
        long diffMinutes = (time / (60 * 1000)) % 60;
        long diffHours = (time / (60 * 60 * 1000)) % 24;
        long diffDays = (time / (24 * 60 * 60 * 1000));
        String remainTime = "";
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
        // The receipt lives in its own process instance created for admin: the BO is bound to it,
        // then the process is started and its first active task completed at once, which needs
        // start to yield at least one active task.
        ProcessInstance processInst = SDK.getProcessAPI().createProcessInstance("obj_b4700f89a7a144c086d047de0cfe9531", "admin", jsonObject.get("title") + "成功发布回执单");
        SDK.getBOAPI().create("BO_EU_PAL_PULBISH_SUCCESS", bo_Read_log, processInst, UserContext.fromUID("admin"));
        TaskInstance taskInst = SDK.getProcessAPI().start(processInst).fetchActiveTasks().get(0);
        SDK.getTaskAPI().completeTask(taskInst.getId(), "admin");
    }


    public void createKmsByNew(BO bo, String wsId, JSONArray filed, ProcessExecutionContext processExecutionContext, BO bo_act_coe_publish, String uid) {
        // Creates a KMS knowledge card for a newly published file only when the repository row has
        // no card id in EXT4 yet, so a rerun for the same file does not create a second card. It
        // then sets access, stores the card id in EXT4 and uploads content through creadteFile.
        // The wsId parameter is reassigned locally and never reaches the caller.
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();

        String publishfileid = bo.getString("PUBLISHFILEID");
        // The id joins filed before the EXT4 check, so files that already carry a card are still
        // included in the AttrSynAslp sync.
        filed.add(publishfileid);
        //判断是否执行创建
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
        //判断是否执行存入
        if (StringUtils.isEmpty(map.getString("EXT4"))) {//如果EXT4为空，则执行存入操作

            //创建知识节点
            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            // Fixed card settings: security level 0, comments and rating allowed, a far-off fixed
            // validity date, online level 1, created as admin, with the completing user's session
            // id.
            params_create.put("securityLevel", 0);
            String level = "";
            // Card name is PLNAME + "V" + version. A PLVER containing ".00" has every zero removed
            // from its fraction ("1.005" gives "1.5"); otherwise ".0" is appended ("2" gives
            // "2.0"); an empty PLVER leaves just "V".
            if (map != null) {
                String pver = map.getString("PLVER");
                if (UtilString.isNotEmpty(pver)) {

                    if (pver.contains(".00")) {
                        String plvers = pver;
                        String[] split = plvers.split("\\.");
                        split[1] = split[1].replaceAll("0", "");
                        level = split[0] + "." + split[1];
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
            // 获取返回的cardid
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();

            //添加知识分部
            JSONArray jsonArray1 = new JSONArray();
            // Access for new files: scope "0" with only departments set grants each listed
            // department; scope "0" with post or level set grants the users in uid, split on
            // commas and deduplicated through a HashSet so their order is lost; any other scope
            // grants every open company department except two listed ids.
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("0")) {
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");     //获取接收部门
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    String[] strs = departId.split(",");
                    //对部门进行遍历，添加部门
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);
                        jsonArray1.add(jsonObjecta);
                    }
                } else {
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
            } else {

                List<DepartmentModel> departmentsByCompanyId = SDK.getORGAPI().getDepartmentsByCompanyId(1,"8911e732-b42a-4556-853f-ad32761bcbee");
                for (DepartmentModel departmentModel : departmentsByCompanyId) {
                    String depId = departmentModel.getId();
                    if (departmentModel.isClosed()) {
                        continue;
                    }
                    if ("e79281b1-2f81-4895-b30e-9f96e9ad0e2c".equals(depId) || "65048aee-157f-49f2-a2dc-5903dd26f519".equals(depId)) {
                        continue;
                    }

                    JSONObject jsonObjecta = new JSONObject();
                    jsonObjecta.put("assignmentType", "department");
                    jsonObjecta.put("assignmentId", depId);
                    jsonArray1.add(jsonObjecta);
                }

            }


            boolean add = AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
            //将数据写入备查库
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE " +
                    " PLCATEGORY  = 'process'and PLMETHODID !='process.framework'                 " +
                    "and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                " +
                    ",'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
                    "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                " +
                    "'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',                " +
                    "'36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                " +
                    "'98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                " +
                    "'79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                " +
                    "'42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            int update = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update);
            // The fragment "PUBLISHFILEID = " makes creadteFile read this file's N row.
            creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_N", processExecutionContext.getUserContext(), cardId, "PUBLISHFILEID = ");

        }
    }


    public void CreateKmsByupdate(BO bo, String wsId, JSONArray filed, ProcessExecutionContext processExecutionContext, BO bo_act_coe_publish, String uid) {
        // Handles one revision: creates a fresh card for the new version, grants access, stores
        // its id and uploads content, then cancels and unlinks the old version's card.
        OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
        wsId = model.getWsId();
        String publishfileid = bo.getString("CHANGEDFILEIDNEW");

        filed.add(publishfileid);
        // Clearing EXT4 of the new version first means the check below finds it empty, so each
        // revision run creates a new card for the new file id.
        DBSql.update("update APP_ACT_COE_PAL_REPOSITORY set EXT4 = '' where id = ?", new Object[]{publishfileid});
        //判断是否执行创建
        String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});

        if (StringUtils.isEmpty(map.getString("EXT4"))) {

            String aslps_create = "aslp://com.evvalio.apps.kms/CreateKnwl";
            Map params_create = new HashMap();
            params_create.put("securityLevel", 0);
            String level = "";
            if (map != null) {
                String pver = map.getString("PLVER");
                if (UtilString.isNotEmpty(pver)) {
                    if (pver.contains(".00")) {
                        String plvers = pver;
                        String[] split = plvers.split("\\.");
                        split[1] = split[1].replaceAll("0", "");
                        level = split[0] + "." + split[1];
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
            // 获取返回的cardid
            String cardId = ((LinkedHashMap) ro_create.getData()).get("cardId").toString();
            //添加知识分部
            JSONArray jsonArray1 = new JSONArray();
            // Access for revisions: scope "1" grants a single company-level entry; other scopes
            // grant departments or users by the same rules as createKmsByNew.
            if (bo_act_coe_publish.getString("SEND_SCOP").equals("1")) {
                JSONObject jsonObjecta = new JSONObject();
                jsonObjecta.put("assignmentType", "company");
                jsonObjecta.put("assignmentId", "8911e732-b42a-4556-853f-ad32761bcbee");

                jsonArray1.add(jsonObjecta);
            } else {
                String departId = bo_act_coe_publish.getString("SEND_SCOPE_ORG");     //获取接收部门
                if (StringUtils.isNotEmpty(departId) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_LEVEL")) && StringUtils.isEmpty(bo_act_coe_publish.getString("SEND_SCOPE_POST"))) {
                    String[] strs = departId.split(",");
                    //对部门进行遍历，添加部门
                    for (String departmentid : strs) {
                        JSONObject jsonObjecta = new JSONObject();
                        jsonObjecta.put("assignmentType", "department");
                        jsonObjecta.put("assignmentId", departmentid);

                        jsonArray1.add(jsonObjecta);
                    }
                } else {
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


            boolean add = AddKnwlAC(processExecutionContext, jsonArray1, processExecutionContext.getUserContext().getSessionId(), cardId);
            //将数据写入备查库
            String update_sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = ? WHERE " +
                    " PLCATEGORY  = 'process'and PLMETHODID !='process.framework'                 " +
                    "and PLNAME not  in ('流程架构图','测试用','GMY-截图用','sx批量测试'                " +
                    ",'8.2培训使用','用户练习使用','YX测试分部','yx测试人员','yx测试部','流程架构测试')" +
                    "                 and PLPARENTID not in ('63ff93c6-2f27-4851-a396-6830c428db2e',                " +
                    "'c84f497a-4de3-4404-86e8-cd5af71c3b47','94dabf55-b032-4316-a4c3-00b83763da09',                " +
                    "'36ac7cdd-a361-4bd3-9511-c03c1b3627a4','84e534b4-e51a-4874-9ff1-8a0206d9e0c5',                " +
                    "'98bd5917-7563-4b29-b775-815e91d9864c','f07da63c-3423-4c1e-ae75-b323c6a69093',                " +
                    "'79cb4c35-d2f7-4c43-a7db-44038b557eac','7ad79a73-a497-417a-a5ec-d4c9fd45061c',                " +
                    "'42c09260-c1d3-44b7-ac3d-f8280e04c294') and ID = ?";
            int update1 = DBSql.update(update_sql, new Object[]{cardId, publishfileid});
            System.out.println("更新id为：" + publishfileid + "版本为：的知识对应的资产库的EXT4的影响行数为" + update1);
            // The fragment " CHANGEDFILEIDNEW=" makes creadteFile read the C row by its new file
            // id.
            creadteFile(processExecutionContext, "BO_ACT_COE_PUBLISH_C", processExecutionContext.getUserContext(), cardId, " CHANGEDFILEIDNEW=");
        }

        // Old version: if its repository row still holds a card id, that card's publication is
        // cancelled and EXT4 cleared, so only the new version stays linked in KMS.
        String publishfileid_old = bo.getString("CHANGEFILEID");
        //判断是否执行存入
        String sql_c = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
        RowMap map1 = DBSql.getMap(sql_c, new Object[]{publishfileid_old});
        if (StringUtils.isNotEmpty(map1.getString("EXT4"))) {
            CancelPublishKnwl(processExecutionContext, processExecutionContext.getUserContext().getSessionId(), map1.getString("EXT4"));
            DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT4 = '' WHERE ID = ?", new Object[]{publishfileid_old});
        }

    }

    public void createLog(ProcessInstance instanceById, String uids) {
        // Writes one BO_EU_PAL_SEND_LOG row for user uids with the process creator, title and end
        // time, plus that user's department, position name and EXT2; uids must name a single user
        // for fromUID.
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

    //EHSQ推送方法新增发布 bo_act_coe_publish_n
    public void sendEHSQ(ProcessExecutionContext processExecutionContext, List<BO> bo_act_coe_publish_n) {
        // Sends one EHSQ request per newly published file, each with a one-element infos array,
        // and logs the outcome in BO_EU_PAL_SEND_EHSQ_JOB keyed by file id and the completing
        // user's name.
        for (BO bo : bo_act_coe_publish_n) {
            //获取输出报告下载路径工具类
            DownloadUtil downloadUtil = new DownloadUtil();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());
            OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();          //输出报告工作空间id
            //获取PLID
            String publishfileid = bo.getString("PUBLISHFILEID");
            //获取下载路径

            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getProcessInstance().getCreateUser()), bo.getString("TASKID"), publishfileid);
            //拼接JSON对象
            //文件id
            jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
            //文件名称
            String plName = bo.getString("PUBLISHFILENAME");
            jsonObject_ehsq.put("filename", bo.getString("PUBLISHFILENAME"));
            //编号filecode
            String plNumer = bo.getString("PUBLISH_NUMBER");
            jsonObject_ehsq.put("filecode", bo.getString("PUBLISH_NUMBER"));


            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
            RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
            // The version comes from the cached repository model for the file id, so the file must
            // be present in PALRepositoryCache.
            PALRepositoryModel palRepositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(publishfileid);
            //文件版本信息 version
            jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");

            BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processExecutionContext.getProcessInstance().getId());
            // When CHOICEEFFECTIVEDATE is "1", both release and effective date take EFFECTIVEDATE;
            // otherwise both are today's date as yyyy-MM-dd.
            String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
            if ("1".equals(cdeDate)) {
                jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));    //发布日期
                jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));//生效日期
            } else {
                jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));    //发布日期
                jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));//生效日期
            }

            // All author fields describe the confirm task's target user; companycode and
            // authorcompany come from that user's department number and name.
            jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());       //作者编号
            jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());   //作者姓名
            jsonObject_ehsq.put("companycode", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());       //所属公司编号
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());       //所属公司名称
            // The permission scope row is found by file name. PERMTYPE "1" sends a fixed company
            // label; otherwise the ORGPERM department ids are turned into names joined by ';'.
            // Without a scope row, releasescope is not sent.
            BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("PUBLISHFILENAME")).detail();// 获取权限范围业务对象
            if (bo1 != null) {
                if (bo1.getString("PERMTYPE").equals("1")) {
                    jsonObject_ehsq.put("releasescope", "示例企业");
                } else {
                    String departname = "";
                    String orgperm = bo1.getString("ORGPERM");
                    // ORGPERM is split on commas and bound through inPlaceholders, so each
                    // department id is a separate parameter.
                    String[] deptSplit = orgperm.split(",");
                    String dleass = inPlaceholders(deptSplit.length);

                    List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + dleass + ")", (Object[]) deptSplit);

                    for (RowMap rowmas : maps) {
                        departname = departname + rowmas.getString("DEPARTMENTNAME") + ";";
                    }
                    // Names are capped at 500 characters without cutting a name in half: the first
                    // 500 characters are kept, then cut back to the last ';', so a 520-character
                    // list whose last ';' within the cap sits at index 489 becomes 489 characters.
                    if (UtilString.isNotEmpty(departname) && departname.length() > 500) {
                        String substring = departname.substring(0, 500);
                        departname = substring.substring(0, substring.lastIndexOf(";"));
                    }
                    jsonObject_ehsq.put("releasescope", departname);   //权限范围
                }
            }

            // A password-less session is registered for the task target so the links can carry it;
            // each "&sid=null" in a URL is replaced with this session id.
            String sessionId = new SSOUtil().registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("PUBLISHFILENAME"));
            String recordfiles = "";
            String recordurls = "";
            Set<String> keys = downloadurl.keySet();
            // Each URL is cut from its "/df" part onward and prefixed with the fixed portal base.
            for (String key : keys) {
                //文件名称
                recordfiles = recordfiles + key + ";";        //recordfiles
                //下载路径
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
                recordurls = recordurls + fileDownurl + ";";            //recordurls
            }
            // The first entry is the main document: its URL becomes downloadurl and it is left out
            // of recordfiles and recordurls. Files A, B, C give downloadurl = link of A,
            // recordfiles "B;C;" and recordurls holding the links of B and C; with no files,
            // downloadurl is an empty string and both lists stay empty.
            String new_name = "";
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; i++) {
                    new_name = new_name + split[i] + ";";
                }
            }
            String new_url = "";
            String[] urls = recordurls.split(";");
            //频阅路径
            if (urls.length > 0) {
                //下载路径
                String loadurl = urls[0].replaceAll("&sid=null","&sid="+sessionId);
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + loadurl);
                jsonObject_ehsq.put("downloadurl", loadurl);
                for (int i = 1; i < urls.length; i++) {
                    String data_url = urls[i].replaceAll("&sid=null","&sid="+sessionId);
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

            // The existing log id is looked up before sending, so a resend updates the same row;
            // on failure the exception message is stored as the result instead of the response.
            try {
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
                String id = DBSql.getString(sql, new Object[]{publishfileid, userName});

                String sendEHSQFile = SendEHSQFile(plName, jsonArray_EHSQ);
                System.err.println("EHSQ流程发布推送结果====>" + processExecutionContext.getProcessInstance().getTitle() + "=========>" + sendEHSQFile);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", sendEHSQFile);
                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", sendEHSQFile);


                }
            } catch (Exception e) {

                //写入推送记录
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
                String id = DBSql.getString(sql, new Object[]{publishfileid, userName});

                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", e.getMessage());

                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布推送", e.getMessage());


                }
            }
        }
    }

    public void createSendLog(String username, String userDempet, String plId, String plName, String plNumer, String sendTime, String sendType, String sendResult) {
        // Creates an EHSQ log row outside any process, owned by admin.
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

    public void updateSendLog(BO bo, String username, String userDempet, String plId, String plName, String plNumer, String sendTime, String sendType, String sendResult) {
        //文件编号
        bo.set("PLNUMER", plNumer);
        //发送时间
        bo.set("SENDTIME", sendTime);
        //发送类型
        bo.set("SENDTYPE", sendType);
        //发送结果
        bo.set("SENDRESULT", sendResult);

        // Only PLNUMER, SENDTIME, SENDTYPE and SENDRESULT are set before this update; the name,
        // department, file id and file name arguments are not written, so the row keeps its
        // earlier values for them.
        SDK.getBOAPI().update("BO_EU_PAL_SEND_EHSQ_JOB", bo);
    }

    public void updateEHSQ(ProcessExecutionContext processExecutionContext, List<BO> bo_act_coe_publish_c) {
        // Same flow as sendEHSQ for revisions, with these differences: the file id is
        // CHANGEDFILEIDNEW, name and number come from CHANGEDFILENAMENEW and CHANGE_NUMBER,
        // download links are resolved as the task target instead of the process creator, and logs
        // use the type "流程发布更新". One DownloadUtil and one date format serve all rows.
        DownloadUtil downloadUtil = new DownloadUtil();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        for (BO bo : bo_act_coe_publish_c) {
            JSONArray jsonArray_EHSQ = new JSONArray();
            JSONObject jsonObject_ehsq = new JSONObject(new LinkedHashMap<>());
            OutputTaskModel model = new OutputTask().getTaskReportById(bo.getString("TASKID"));
            String wsId = model.getWsId();          //输出报告工作空间id
            //获取PLID
            String publishfileid = bo.getString("CHANGEDFILEIDNEW");
            //获取下载路径
            LinkedHashMap<String, String> downloadurl = downloadUtil.outputReportDownload(UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()), bo.getString("TASKID"), publishfileid);
            //拼接JSON对象
            //文件id
            jsonObject_ehsq.put("fileid", bo.getString("TASKID"));
            //文件名称
            String plName = bo.getString("CHANGEDFILENAMENEW");
            String plNumer = bo.getString("CHANGE_NUMBER");
            jsonObject_ehsq.put("filename", plName);
            //编号filecode

            jsonObject_ehsq.put("filecode", plNumer);
            String sql_n = "select * from APP_ACT_COE_PAL_REPOSITORY where id = ?";
            RowMap map = DBSql.getMap(sql_n, new Object[]{publishfileid});
            PALRepositoryModel palRepositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(publishfileid);

            //文件版本信息 version
            jsonObject_ehsq.put("version", "V" + palRepositoryModel.getVersion() + "");
            BO byProcess = SDK.getBOAPI().getByProcess("BO_ACT_COE_PUBLISH", processExecutionContext.getProcessInstance().getId());
            String cdeDate = byProcess.getString("CHOICEEFFECTIVEDATE");
            if ("1".equals(cdeDate)) {
                jsonObject_ehsq.put("releasedate", byProcess.getString("EFFECTIVEDATE"));    //发布日期
                jsonObject_ehsq.put("effectivedate", byProcess.getString("EFFECTIVEDATE"));//生效日期
            } else {
                jsonObject_ehsq.put("releasedate", simpleDateFormat.format(new Date()));    //发布日期
                jsonObject_ehsq.put("effectivedate", simpleDateFormat.format(new Date()));//生效日期
            }


            jsonObject_ehsq.put("authorcode", processExecutionContext.getTaskInstance().getTarget());       //作者编号
            jsonObject_ehsq.put("authorname", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getUserName());   //作者姓名
            jsonObject_ehsq.put("companycode", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getNo());       //所属公司编号
            jsonObject_ehsq.put("authorcompany", UserContext.fromUID(processExecutionContext.getTaskInstance().getTarget()).getDepartmentModel().getName());       //所属公司名称
            BO bo1 = SDK.getBOAPI().query("BO_ACT_PUBLISH_PERM_SCOPE", true).addQuery("PALNAME=", bo.getString("CHANGEDFILENAMENEW")).detail();
            if (bo1 != null) {
                if (bo1.getString("PERMTYPE").equals("1")) {
                    jsonObject_ehsq.put("releasescope", "示例企业");
                } else {
                    String departname = "";
                    String orgperm = bo1.getString("ORGPERM");
                    String[] deptSplit = orgperm.split(",");
                    String dleass = inPlaceholders(deptSplit.length);

                    List<RowMap> maps = DBSql.getMaps("select DEPARTMENTNAME from ORGDEPARTMENT where ID in (" + dleass + ")", (Object[]) deptSplit);

                    for (RowMap rowmas : maps) {
                        departname = departname + rowmas.getString("DEPARTMENTNAME") + ";";
                    }
                    if (UtilString.isNotEmpty(departname) && departname.length() > 500) {
                        String substring = departname.substring(0, 500);
                        departname = substring.substring(0, substring.lastIndexOf(";"));
                    }
                    jsonObject_ehsq.put("releasescope", departname);   //权限范围
                }

            }
            String sessionId = new SSOUtil().registerClientSessionNoPassword(processExecutionContext.getTaskInstance().getTarget(), "cn", "localhost", "pc");
            downloadUtil.getzipURL(sessionId, bo.getString("TASKID"), bo.getString("CHANGEDFILENAMENEW"));
            String recordfiles = "";
            String recordurls = "";
            Set<String> keys = downloadurl.keySet();
            for (String key : keys) {
                //文件名称
                recordfiles = recordfiles + key + ";";        //recordfiles
                //下载路径
                String cent_url = downloadurl.get(key).substring(downloadurl.get(key).indexOf("/df"), downloadurl.get(key).length());
                String fileDownurl = "http://bpm.example:8088/portal/r" + cent_url;
                recordurls = recordurls + fileDownurl + ";";            //recordurls
            }
            String new_name = "";
            String[] split = recordfiles.split(";");
            if (split.length > 0) {
                for (int i = 1; i < split.length; i++) {
                    new_name = new_name + split[i] + ";";
                }
            }
            String new_url = "";
            String[] urls = recordurls.split(";");
            //频阅路径
            if (urls.length > 0) {
                //下载路径
                String loadurl = urls[0].replaceAll("&sid=null","&sid="+sessionId);
                System.out.println("下载的地址是<<<<<<<<<<<<<<<<<<" + loadurl);
                jsonObject_ehsq.put("downloadurl", loadurl);
                for (int i = 1; i < urls.length; i++) {
                    String data_url = urls[i].replaceAll("&sid=null","&sid="+sessionId);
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

                String sendEHSQFile = SendEHSQFile(plName, jsonArray_EHSQ);
                System.err.println("EHSQ流程发布更新===>" + processExecutionContext.getProcessInstance().getTitle() + "==========>" + sendEHSQFile);
                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", sendEHSQFile);

                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", sendEHSQFile);


                }
            } catch (Exception e) {
                String sql = "SELECT ID FROM BO_EU_PAL_SEND_EHSQ_JOB WHERE PLID = ? AND USERNAMES = ?";
                String id = DBSql.getString(sql, new Object[]{publishfileid, userName});

                if (UtilString.isNotEmpty(id)) {
                    BO bos = SDK.getBOAPI().get("BO_EU_PAL_SEND_EHSQ_JOB", id);
                    updateSendLog(bos, userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", e.getMessage());

                } else {
                    createSendLog(userName, uc.getDepartmentModel().getName(), publishfileid, plName, plNumer, dateFormat.format(date), "流程发布更新", e.getMessage());


                }
            }
        }
    }

}
