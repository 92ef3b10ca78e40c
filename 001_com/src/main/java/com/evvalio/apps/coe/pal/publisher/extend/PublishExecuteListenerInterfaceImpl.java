/*
 * Records the result of a batch publish workflow when its execution listener fires. execute reads
 * the publish header form and its three detail lists (new "N", changed "C", stopped "S"), all
 * bound to the process instance. It writes one history header plus one list row per detail, and
 * sets each model's publish status and date. For new and changed models it also carries that
 * status to the linked role and KPI models. It then queues manual generation for new and changed
 * models on a four-thread pool and rebuilds the permission-scope records for every affected model
 * version. A terminated instance only has its approval status reset. updateProcessNumber is a
 * separate public entry point: it numbers the KPI shapes linked to a process file and writes their
 * attributes into the indicator library tables.
 */
package com.evvalio.apps.coe.pal.publisher.extend;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.publisher.client.util.ProcessStatusAPIManager;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 将发布信息保存至CoE中(用于批量发布流程)
 *
 */
public class PublishExecuteListenerInterfaceImpl extends ExecuteListener implements ExecuteListenerInterface {



    /**
     * Returns a constant description; getProvider and getVersion below also return constants, and
     * none of the three affects what execute does.
     */
    @Override
    public String getDescription() {
        return "将发布信息保存至CoE中(用于批量发布流程)";
    }

    @Override
    public String getProvider() {
        return "aws-coe";
    }

    @Override
    public String getVersion() {
        return "V6.0";
    }

    /**
     * Runs in a fixed order. The header goes in first because every list row uses its generated id
     * as pId. The list rows must exist before the manual tasks run, because updateProcessReport
     * finds them through the header's PROCESSINSTID. The scope records are rebuilt last, once
     * every model's status is set.
     */
    @Override
    public void execute(ProcessExecutionContext param) throws Exception {
        // 保存至本地数据库中

        PublishHistoryModel model = new PublishHistoryModel();
        // The process instance id is the bind id that keys every BO query and DAO lookup below,
        // and in the asynchronous manual tasks.
        String processInstId = param.getProcessInstance().getId();

        // 流程被终止（控制状态为terminate）时，更新审批状态后返回
        if ("terminate".equals(param.getProcessInstance().getControlState())) {
            // Passing false here is the only work done for a terminated instance; the early return
            // skips everything after it.
            ProcessStatusAPIManager.getInstance().batchUpdateApprovalStatus(processInstId,false);
            return;
        }

        // 查找流程信息
        BO bo = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(processInstId);

        // One timestamp is shared by the header, every list row and every status update, so all
        // records of one publish carry the same date; it is also handed to
        // updateEffectiveDateProperty.
        Timestamp nowTime = new Timestamp(System.currentTimeMillis());
        // A fresh id for the header; each list row below stores it as its parent id (pId), and the
        // role/KPI sync uses the same publish date.
        model.setId(UUIDGener.getUUID());
        model.setProcessInstId(processInstId);
        // The header row is expected to exist: WSID, APPLYUSERID and TEAMID are read with
        // toString() and no null check, so a missing header or field throws here before anything
        // is written.
        model.setWsId(bo.get("WSID").toString());
        model.setUserId(bo.get("APPLYUSERID").toString());

        // The auditor is the highest level that holds a non-empty value. For example, AUDITOR3
        // null and AUDITOR2 "u2" gives "u2". If levels 3 and 2 are both empty, AUDITOR1 is used as
        // is, and it must be non-null for toString().
        String auditorId = "";
        if (bo.get("AUDITOR3") != null && !"".equals(bo.get("AUDITOR3").toString()))
            auditorId = bo.get("AUDITOR3").toString();
        else if (bo.get("AUDITOR2") != null && !"".equals(bo.get("AUDITOR2").toString()))
            auditorId = bo.get("AUDITOR2").toString();
        else
            auditorId = bo.get("AUDITOR1").toString();

        model.setAuditorId(auditorId);
        model.setPublishDate(nowTime);
        // A missing publish description is stored as an empty string rather than null.
        model.setPublishDesc((bo.get("PUBLISHDESC") == null ? "" : bo.get("PUBLISHDESC").toString()));
        model.setTeamId(bo.get("TEAMID").toString());

        // Each count is the number of detail rows of that kind; a null list counts as 0. For
        // example, two new rows and no changed rows give publishNew 2 and publishChange 0.
        List<BO> bolistN = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N").bindId(processInstId).list();
        model.setPublishNew(bolistN == null ? 0 : bolistN.size());

        List<BO> bolistC = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C").bindId(processInstId).list();
        model.setPublishChange(bolistC == null ? 0 : bolistC.size());

        List<BO> bolistS = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S").bindId(processInstId).list();
        model.setPublishStop(bolistS == null ? 0 : bolistS.size());

        // The header is inserted before any list row, so each child row's pId points to a stored
        // record.
        PublishHistory dao = new PublishHistory();
        dao.insert(model);

        PublishListHistory listDao = new PublishListHistory();
        // One repository DAO is reused for the status updates of all three loops.
        PALRepository repositoryDao = new PALRepository();


        // Each new-publish row gives one "N" list row, a status and date update for the published
        // model, and a sync of its linked role and KPI models.
        if (bolistN != null) {
            for (BO boN : bolistN) {
                PublishListHistoryModel publishListHistoryModelN = new PublishListHistoryModel();
                publishListHistoryModelN.setId(UUIDGener.getUUID());
                publishListHistoryModelN.setActionType("N");
                publishListHistoryModelN.setpId(model.getId());
                publishListHistoryModelN.setPublishDate(model.getPublishDate());
                // PUBLISHFILEID is the repository id of the model being published; the same value
                // keys the status update and the role/KPI lookup.
                publishListHistoryModelN.setPalRepositoryId(boN.get("PUBLISHFILEID").toString());
                publishListHistoryModelN.setPublishDesc(boN.get("PUBLISHDESC") == null ? "" : boN.get("PUBLISHDESC").toString());
                // A missing or empty TASKID is stored as an empty string. updateProcessReport
                // later overwrites this column once a new manual task is created.
                if(boN.get("TASKID") !=null && !"".equals(boN.get("TASKID"))){
                    publishListHistoryModelN.setTaskId(boN.get("TASKID").toString());
                }else{
                    publishListHistoryModelN.setTaskId("");
                }
                listDao.insert(publishListHistoryModelN);
                // 更新发布时间和状态
                repositoryDao.updatePublishStatusAndDate("N", boN.get("PUBLISHFILEID").toString(), null,model.getPublishDate());

                // 同步更新关联角色和指标模型的发布状态
                this.updateRoleAndPerformance(boN.get("PUBLISHFILEID").toString(), model.getPublishDate(),"N");
            }
        }


        // Each change row records the new version (CHANGEDFILEIDNEW) in history. The old version
        // id (CHANGEFILEID) is used only in the status update, which receives both.
        if (bolistC != null) {
            for (BO boC : bolistC) {
                PublishListHistoryModel publishListHistoryModelC = new PublishListHistoryModel();
                publishListHistoryModelC.setId(UUIDGener.getUUID());
                publishListHistoryModelC.setActionType("C");
                publishListHistoryModelC.setpId(model.getId());
                publishListHistoryModelC.setPublishDate(model.getPublishDate());
                // History for a change points to the new version, not the one it replaces.
                publishListHistoryModelC.setPalRepositoryId(boC.get("CHANGEDFILEIDNEW").toString());
                publishListHistoryModelC.setPublishDesc(boC.get("CHANGEDDESC") == null ? "" : boC.get("CHANGEDDESC").toString());
                if(boC.get("TASKID") !=null && !"".equals(boC.get("TASKID"))){
                    publishListHistoryModelC.setTaskId(boC.get("TASKID").toString());
                }else{
                    publishListHistoryModelC.setTaskId("");
                }
                listDao.insert(publishListHistoryModelC);
                // 更新发布时间和状态
                repositoryDao.updatePublishStatusAndDate("C", boC.get("CHANGEDFILEIDNEW").toString(), boC.get("CHANGEFILEID").toString(),model.getPublishDate());

                // Linked role and KPI models follow the new version's id, with action type "C".
                this.updateRoleAndPerformance(boC.get("CHANGEDFILEIDNEW").toString(), model.getPublishDate(),"C");
            }
        }


        // Stop rows update history and the stopped model's status, but unlike N and C they do not
        // sync linked role or KPI models.
        if (bolistS != null) {
            for (BO boS : bolistS) {
                PublishListHistoryModel publishListHistoryModelS = new PublishListHistoryModel();
                publishListHistoryModelS.setId(UUIDGener.getUUID());
                publishListHistoryModelS.setActionType("S");
                publishListHistoryModelS.setpId(model.getId());
                publishListHistoryModelS.setPublishDate(model.getPublishDate());
                // STOPFILEID names the model being withdrawn; it is also the id that
                // savePublishScope later clears scope records for.
                publishListHistoryModelS.setPalRepositoryId(boS.get("STOPFILEID").toString());
                publishListHistoryModelS.setPublishDesc(boS.get("STOPDESC") == null ? "" : boS.get("STOPDESC").toString());
                if(boS.get("TASKID") !=null && !"".equals(boS.get("TASKID"))){
                    publishListHistoryModelS.setTaskId(boS.get("TASKID").toString());
                }else{
                    publishListHistoryModelS.setTaskId("");
                }
                listDao.insert(publishListHistoryModelS);
                // 更新发布时间和状态
                repositoryDao.updatePublishStatusAndDate("S", boS.get("STOPFILEID").toString(), null,model.getPublishDate());
            }
        }



        // 为新增和变更的模型创建手册
        updateEffectiveDateProperty(processInstId, bo, nowTime, bolistN, bolistC);
        // 保存发布范围权限
        savePublishScope(bo, bolistN, bolistC, bolistS);
    }


    /**
     * 为新增和变更发布的模型异步创建手册
     *
     * @param processInstId
     * @param bo
     * @param publishDate
     * @param bolistN
     * @param bolistC
     */
    private void updateEffectiveDateProperty(String processInstId, BO bo, Timestamp publishDate, List<BO> bolistN,
                                             List<BO> bolistC) {
        // The applicant becomes the user that the manual creator runs as, for every queued model.
        String applyUser = bo.getString("APPLYUSERID");
        String publishTime = UtilDate.datetimeFormat(publishDate);
        PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
        // A new four-thread pool is made on each call. Manual creation runs asynchronously, so
        // execute can return before the manuals are built, and exceptions thrown inside a task do
        // not reach execute.
        ExecutorService service = Executors.newFixedThreadPool(4);
        // 新增发布的模型
        if (bolistN != null) {
            for (BO boN : bolistN) {
                String palId = boN.get("PUBLISHFILEID").toString();
                // The model is taken from the repository cache. An id with no cached model is
                // logged and skipped, so no manual is queued for it.
                final PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
                if (model == null) {
                    SDK.getLogAPI().consoleErr("[更新生效日期和创建手册]更新失败，模型不存在，模型[" + palId + "]");
                    continue;
                }

                // 追加到线程池中
                service.execute(new Runnable() {
                    @Override
                    public void run() {

                        // 创建流程手册
                        updateProcessReport(model.getId(), processInstId, "N", applyUser);

                    }
                });
            }
        }

        // 变更发布的模型
        if (bolistC != null) {
            for (BO boC : bolistC) {
                String palId = boC.get("CHANGEDFILEIDNEW").toString();
                // Changed models are looked up by their new version id, matching the id stored in
                // history and on the change row.
                final PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
                if (model == null) {
                    SDK.getLogAPI().consoleErr("[更新生效日期和创建手册]更新失败，模型不存在，模型[" + palId + "]");
                    continue;
                }

                // 追加到线程池中
                service.execute(new Runnable() {
                    @Override
                    public void run() {

                        // 创建流程手册
                        updateProcessReport(model.getId(), processInstId, "C", applyUser);

                    }
                });


            }
        }

        // 已提交的任务执行完后释放线程
        service.shutdown();
    }

    /**
     * 根据发布文件的uuid，调用流程手册开放api批量生成手册
     *
     * @param uuid
     * @param processInstId
     * @param type
     */
    private void updateProcessReport(String uuid, String processInstId, String type, String appUser) {
        // Re-reads the model from the cache inside the worker thread and routes on its method id;
        // the two type branches below differ only in the table and the column matched.
        PALRepositoryModel model = PALRepositoryCache.getCache().get(uuid);
        String figure = model.getMethodCategory();

        // "default" models get no manual. Process, form and policy models need their output app
        // active, otherwise the failure is logged and nothing is created. Any other method id goes
        // on, and createOutputReport returns an empty id for methods it does not route.
        if ("default".equals(model.getMethodId())) {
            return;
        } else if (model.getMethodId().contains("process.") && !SDK.getAppAPI().isActive("com.evvalio.apps.coe.pal.output.pr")) {
            SDK.getLogAPI().consoleErr("[流程手册未安装]流程手册更新失败");
            return;
        } else if ("data.form".equals(model.getMethodId()) && !SDK.getAppAPI().isActive("com.jalmevik.user.apps.coe.pal.output.bd")) {
            SDK.getLogAPI().consoleErr("[表单手册未安装]流程手册更新失败");
            return;
        } else if ("control.policy".equals(model.getMethodId()) && !SDK.getAppAPI().isActive("com.jalmevik.user.apps.coe.pal.output.zd")) {
            SDK.getLogAPI().consoleErr("[表单手册未安装]流程手册更新失败");
            return;
        }
        //判断是新增发布还是变更发布,修改task对应的字段
        if ("N".equals(type)) {
            // Finds the new-publish row for this model within this process instance; the true flag
            // is passed to the query as given.
            BO nBo = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).bindId(processInstId).addQuery("PUBLISHFILEID=", uuid).detail();
            if (nBo != null) {
                String boId = nBo.getId();
                String oldTaskId = nBo.getString("TASKID");
                // A new manual is created only when the row's current TASKID refers to an existing
                // output task. A row with an empty or unknown task id is left unchanged.
                OutputTaskModel taskModel = (new OutputTask()).getTaskReportById(oldTaskId);
                if (taskModel != null) {
                    // The team id is passed as empty and the model's own id as the target uuid.
                    String taskId = createOutputReport(model, model.getWsId(), appUser, "", model.getId());
                    if (UtilString.isNotEmpty(taskId)) {
                        SDK.getLogAPI().consoleInfo("流程发布[发布]审核完成后创建手册,流程名称:" + model.getName() + "[" + model.getId() + "],taskId:" + taskId + " 成功");
                        //更新实际影响的表记录
                        int r1 = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_N SET TASKID=? WHERE ID =?", new Object[]{taskId, boId});
                        PublishHistory dao = new PublishHistory();
                        // execute inserted this header before queuing the task, so the lookup by
                        // process instance id finds it.
                        PublishHistoryModel history = dao.queryBy("PROCESSINSTID = ?", new Object[]{processInstId});
                        // r2 stays -1 in the log when no history header is found, to tell that
                        // case apart from an update that matched no rows.
                        int r2 = -1;
                        if (history != null) {
                            // The list row is found by parent header id plus repository id, the
                            // same pair execute wrote for this model.
                            r2 = DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PID =? AND PALREPOSITORYID=?", new Object[]{taskId, history.getId(), uuid});
                        }
                        SDK.getLogAPI().consoleInfo("流程发布[发布]审核完成后更新数据库taskId,流程名称:" + model.getName() + "[" + model.getId() + "],影响结果数量:BO_ACT_COE_PUBLISH_N[" + r1 + "],APP_ACT_COE_PAL_PUBLISH_LIST[" + r2 + "]");
                    } else {
                        SDK.getLogAPI().consoleInfo("流程发布[发布]审核完成后创建手册,流程名称:" + model.getName() + "[" + model.getId() + "] 失败");
                    }
                }
            }
        }
        if ("C".equals(type)) {
            // Change rows are matched on the new version id, because that is the uuid queued for
            // changed models.
            BO cBo = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).bindId(processInstId).addQuery("CHANGEDFILEIDNEW=", uuid).detail();
            if (cBo != null) {
                String boId = cBo.getId();
                String oldTaskId = cBo.getString("TASKID");
                // As for new rows, a manual is created only when the existing task id resolves to
                // an output task.
                OutputTaskModel taskModel = (new OutputTask()).getTaskReportById(oldTaskId);
                if (taskModel != null) {
                    String taskId = createOutputReport(model, model.getWsId(), appUser, "", model.getId());
                    if (UtilString.isNotEmpty(taskId)) {
                        SDK.getLogAPI().consoleInfo("流程发布[变更]审核完成后创建手册,流程名称:" + model.getName() + "[" + model.getId() + "],taskId:" + taskId + " 成功");
                        // Replaces the change row's task id with the new one; the list row update
                        // below uses the same parent-plus-repository key as the N branch.
                        int r1 = DBSql.update("UPDATE BO_ACT_COE_PUBLISH_C SET TASKID=? WHERE ID =?", new Object[]{taskId, boId});
                        PublishHistory dao = new PublishHistory();
                        PublishHistoryModel history = dao.queryBy("PROCESSINSTID = ?", new Object[]{processInstId});
                        int r2 = -1;
                        if (history != null) {
                            r2 = DBSql.update("UPDATE APP_ACT_COE_PAL_PUBLISH_LIST SET TASKID=? WHERE PID =? AND PALREPOSITORYID=?", new Object[]{taskId, history.getId(), uuid});
                        }
                        SDK.getLogAPI().consoleInfo("流程发布[变更]审核完成后更新数据库taskId,流程名称:" + model.getName() + "[" + model.getId() + "],影响结果数量:BO_ACT_COE_PUBLISH_C[" + r1 + "],APP_ACT_COE_PAL_PUBLISH_LIST[" + r2 + "]");
                    } else {
                        SDK.getLogAPI().consoleInfo("流程发布[变更]审核完成后创建手册,流程名称:" + model.getName() + "[" + model.getId() + "] 失败");
                    }
                }
            }
        }
    }


    /**
     * 创建手册
     *
     * @param model 资源模型
     * @return taskid
     */
    private String createOutputReport(PALRepositoryModel model, String wsId, String userId, String teamId, String uuid) {
        // Routes by method id. For example, "process.epc" goes to the Pr creator, "data.form" to
        // Bd, and "control.policy", "engineering.standard" or "process.scheme" to Zd. Any other
        // method returns "". Each reply is parsed as JSON, and data.taskId is used when result
        // equals "ok".
        String taskId = "";
        // process.scheme contains "process." yet is sent to the same creator as control.policy and
        // engineering.standard. When the reply is not "ok", an empty task id is returned.
        if (model.getMethodId().contains("process.") && !"process.scheme".equals(model.getMethodId())) {
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportPr(wsId, userId, teamId, uuid);
            // The raw reply string is parsed as a JSON object. Only a result of "ok" yields a task
            // id; any other result makes the method return an empty id, which callers treat as
            // failure.
            JSONObject object = JSONObject.parseObject(taskId);
            if ("ok".equals(object.getString("result"))) {
                taskId = object.getJSONObject("data").getString("taskId");
            } else {
                taskId = "";
            }
        } else if ("data.form".equals(model.getMethodId())) {
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportBd(wsId, userId, teamId, uuid);
            JSONObject object = JSONObject.parseObject(taskId);
            if ("ok".equals(object.getString("result"))) {
                taskId = object.getJSONObject("data").getString("taskId");
            } else {
                taskId = "";
            }
        } else if (("control.policy".equals(model.getMethodId()))||("engineering.standard".equals(model.getMethodId()))||("process.scheme".equals(model.getMethodId()))) {
            taskId = PALRepositoryQueryAPIManager.getInstance().createOutputReportZd(wsId, userId, teamId, uuid);
            JSONObject object = JSONObject.parseObject(taskId);
            if ("ok".equals(object.getString("result"))) {
                taskId = object.getJSONObject("data").getString("taskId");
            } else {
                taskId = "";
            }
        }
        return taskId;
    }

    /**
     * Maps the method id to the property that holds the effective date: "process.epc" and
     * "control.policy" map to effective_date, and "data.form" maps to form_effective_date. Any
     * other method returns false without writing. Otherwise it updates every matching property, or
     * inserts one when none exists, and returns true.
     */
    private boolean updatePropertyEffectiveDate(PALRepositoryModel model, String date, PALRepositoryPropertyDao propertyDao) {

        String method = model.getMethodId();
        String attrId = "";
        // 判断模型的方法论
        if ("process.epc".equals(method)) {
            attrId = "effective_date";
        } else if ("data.form".equals(method)) {
            attrId = "form_effective_date";
        } else if ("control.policy".equals(method)) {
            attrId = "effective_date";
        }
        if (UtilString.isEmpty(attrId)) {
            return false;
        }
        boolean existProp = false;

        // The DAO is asked for this model's properties with the chosen id; the loop still checks
        // each property id before updating.
        List<PALRepositoryPropertyModel> list = propertyDao.getPropertysByPlid(model.getId(), attrId);
        for (PALRepositoryPropertyModel propertyModel : list) {
            if (attrId.equals(propertyModel.getPropertyId())) {
                // Every matching row is updated by model and property id with the same date;
                // existProp then prevents a duplicate insert.
                propertyDao.updatePropertyByPropertyId(model.getId(), attrId, date);
                SDK.getLogAPI()
                        .consoleInfo("[更新模型生效时间]成功，模型[" + model.getName() + "][" + model.getId() + "]，生效时间[" + date + "]");
                // 存在属性
                existProp = true;
            }
        }

        // 不存在属性，增加属性
        if (!existProp) {
            // With no existing property, a new one is inserted at order 0 under a fixed display
            // name, with the date as its value.
            PALRepositoryPropertyModel property = new PALRepositoryPropertyModel();
            property.setId(UUIDGener.getUUID());
            property.setOrderIndex(0);
            property.setPlId(model.getId());
            property.setPropertyId(attrId);
            property.setPropertyName("生效时间");
            property.setPropertyValue(date);
            propertyDao.insert(property);
            SDK.getLogAPI()
                    .consoleInfo("[新增模型生效时间]成功，模型[" + model.getName() + "][" + model.getId() + "]，生效时间[" + date + "]");
        }
        return true;
    }


    /**
     * 流程发布成功，把各自适用的范围保存起来
     *
     * @param publish
     * @param bolistN
     * @param bolistC
     * @param bolistS
     */
    private void savePublishScope(BO publish, List<BO> bolistN, List<BO> bolistC, List<BO> bolistS) {
        // 保存阅览权限监控记录
        ProcessInstance boProcessInstances = SDK.getProcessAPI().createBOProcessInstance("obj_e0ba99c88d4e423a88c00da30700d722", "admin", "阅览权限监控");
        // A viewing-rights monitor record is created first, under a new BO process instance
        // started as "admin". It stores the publish instance id and the PROCESS_TITLE from the
        // header.
        BO viewing = new BO();
        viewing.set("PROCESSID", publish.getBindId());
        viewing.set("PROCESSTITLE", publish.getString("PROCESS_TITLE"));

        // The record is created with an empty user id, bound to the monitor instance just started.
        SDK.getBOAPI().create("BO_ACT_VIEWING_RIGHTS", viewing, boProcessInstances.getId(), "");


        // 根据publish 获取发布的model版本
        String newBoName = "BO_ACT_PUBLISH_PERM_SCOPE";
        // Scope values all come from the header. When SEND_SCOP is "1", ORGPERM becomes the
        // applicant's company id and post and level are blank; otherwise the three SEND_SCOPE_*
        // values are copied as given.
        String bindId = publish.getBindId();
        String wsId = publish.getString("WSID");
        String applyUser = publish.getString("APPLYUSERID");
        String sendScope = publish.getString("SEND_SCOP");
        String sendScopeOrg = publish.getString("SEND_SCOPE_ORG");
        String sendScopePost = publish.getString("SEND_SCOPE_POST");
        String sendScopeLevel = publish.getString("SEND_SCOPE_LEVEL");
        // 存储要插入的model
        Set<String> removeVerIds = new HashSet<>();
        Map<String, String> addVerMap = new HashMap<>();
        if (bolistN != null) {
            for (BO boN : bolistN) {
                String palId = boN.get("PUBLISHFILEID").toString();
                final PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
                if (model == null) {
                    SDK.getLogAPI().consoleErr("[发布范围权限信息保存至范围权限表]更新失败，模型[" + palId + "]");
                    continue;
                }
                // 无论新增，修改还是变更，都是删除后再插入，这里要把model 模型保存起来
                addVerMap.put(model.getVersionId(), model.getName());
                removeVerIds.add(model.getVersionId());
            }
        }
        if (bolistC != null) {
            for (BO boC : bolistC) {
                String palId = boC.get("CHANGEDFILEIDNEW").toString();
                final PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
                if (model == null) {
                    SDK.getLogAPI().consoleErr("[发布范围权限信息保存至范围权限表]更新失败，模型[" + palId + "]");
                    continue;
                }
                addVerMap.put(model.getVersionId(), model.getName());
                removeVerIds.add(model.getVersionId());
            }
        }
        if (bolistS != null) {
            for (BO boS : bolistS) {
                String palId = boS.get("STOPFILEID").toString();
                final PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
                if (model == null) {
                    SDK.getLogAPI().consoleErr("[发布范围权限信息保存至范围权限表]更新失败，模型[" + palId + "]");
                    continue;
                }
                // Stopped models only add to the removal set.
                removeVerIds.add(model.getVersionId());
            }
        }
        // 删除这些model版本已有的范围权限记录
        Set<String> removeIds = new HashSet<>();
        // Every existing scope record of each affected version is collected first; the set keeps
        // an id from being removed twice.
        for (String removeVerId : removeVerIds) {
            List<BO> delList = SDK.getBOAPI().query(newBoName)
                    .addQuery("PALVERSIONID=", removeVerId).list();
            if (delList != null && delList.size() > 0) {
                for (BO del : delList) {
                    removeIds.add(del.getId());
                }

            }
        }
        // All old records are removed before any new one is created, so records created in this
        // call are never deleted by it.
        for (String removeId : removeIds) {
            SDK.getBOAPI().remove(newBoName, removeId);
        }
        // One scope record per version, with a new PERMID and PUBLISHPROCESSID set to the publish
        // instance id.
        for (Map.Entry<String, String> entry : addVerMap.entrySet()) {
            String verId = entry.getKey();
            String name = entry.getValue();
            BO bo = new BO();
            bo.set("PERMID", UUIDGener.getUUID());
            bo.set("WSID", wsId);
            bo.set("PALVERSIONID", verId);
            bo.set("PALNAME", name);
            bo.set("PERMTYPE", sendScope);
            // For SEND_SCOP "1", the applicant's company is looked up through the org API and its
            // id is used; this needs the applicant to belong to a company.
            bo.set("ORGPERM", ("1".equals(sendScope)) ? SDK.getORGAPI().getCompanyByUser(applyUser).getId() : sendScopeOrg);
            bo.set("POSTPERM", ("1".equals(sendScope)) ? "" : sendScopePost);
            bo.set("LEVELPERM", ("1".equals(sendScope)) ? "" : sendScopeLevel);
            bo.set("PUBLISHPROCESSID", bindId);


            // 补充发布部门、版本、架构层级和事业部信息
            RowMap rowMap = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", new Object[]{verId});
            if (rowMap != null) {

                String plid = rowMap.getString("ID");
                // Each architecture level and the "versions" property is read as one property row
                // of the repository entry; a missing property gives a null RowMap.
                RowMap PROCESS_ARCHITECTURE_L1 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID=? and PROPERTYID='Process_Architecture_L1'", new Object[]{plid});
                RowMap PROCESS_ARCHITECTURE_L2 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID=? and PROPERTYID='Process_Architecture_L2'", new Object[]{plid});
                RowMap PROCESS_ARCHITECTURE_L3 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID=? and PROPERTYID='Process_Architecture_L3'", new Object[]{plid});
                RowMap PROCESS_ARCHITECTURE_L4 = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID=? and PROPERTYID='Process_Architecture_L4'", new Object[]{plid});
                RowMap VERSION = DBSql.getMap("SELECT PROPERTYVALUE FROM APP_ACT_COE_PAL_PROP where PLID = ? and PROPERTYID='versions'", new Object[]{plid});
                // Issuing departments come from shape relations with ATTRID Issuing_department.
                // Each RELATIONSHAPETEXT is parsed as JSON, and its id and name are appended with
                // a trailing comma.
                List<RowMap> rlatRowMap = DBSql.getMaps("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT where FILEID=? and ATTRID='Issuing_department'", new Object[]{plid});
                // The publish header is read again for each version to get the applicant's
                // department id and name.
                BO publishBO = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").detailByBindId(bindId);
                String applydepid = publishBO.getString("APPLYDEPTID");
                String applydepname = publishBO.getString("APPLYDEPTNAME");
                String dempId = "";
                String dempname = "";
                for (RowMap oneRowMap : rlatRowMap) {
                    String relationshapetext = oneRowMap.getString("RELATIONSHAPETEXT");
                    JSONObject js = JSONObject.parseObject(relationshapetext);
                    if (js != null) {
                        dempId += js.getString("id") + ",";
                        dempname += js.getString("name") + ",";
                    }
                }
                // The trailing comma is cut off. For example, relations {id:"a",name:"A"} and
                // {id:"b",name:"B"} give "a,b" and "A,B"; with no relations the two fields are not
                // set.
                if (UtilString.isNotEmpty(dempId)) {
                    dempId = dempId.substring(0, dempId.length() - 1);
                    bo.set("PUBLISHDEPTID", dempId);
                }
                if (UtilString.isNotEmpty(dempname)) {
                    dempname = dempname.substring(0, dempname.length() - 1);
                    bo.set("PUBLISHDEPT", dempname);
                }
                PALRepositoryModel palRepositoryModel = PALRepositoryCache.getCache().get(plid);
                // The version text is rebuilt from the part before the first dot plus the last
                // character. "3.0" stays "3.0", while "1.25" becomes "1.5". The text must contain
                // a dot.
                String version = String.valueOf(palRepositoryModel.getVersion());
                if (version != null) {
                    String plver = version.substring(0, version.indexOf(".")) + "." + version.substring(version.length() - 1, version.length());
                    bo.set("VERSION", plver);
                }


                // An architecture value is set only when its lookup returns a row.
                if (PROCESS_ARCHITECTURE_L1 != null) {
                    bo.set("PROCESS_ARCHITECTURE_L1", PROCESS_ARCHITECTURE_L1.getString("PROPERTYVALUE"));
                }
                if (PROCESS_ARCHITECTURE_L2 != null) {
                    bo.set("PROCESS_ARCHITECTURE_L2", PROCESS_ARCHITECTURE_L2.getString("PROPERTYVALUE"));
                }
                if (PROCESS_ARCHITECTURE_L3 != null) {
                    bo.set("PROCESS_ARCHITECTURE_L3", PROCESS_ARCHITECTURE_L3.getString("PROPERTYVALUE"));
                }
                if (PROCESS_ARCHITECTURE_L4 != null) {
                    bo.set("PROCESS_ARCHITECTURE_L4", PROCESS_ARCHITECTURE_L4.getString("PROPERTYVALUE"));
                }
                // The business division comes from the applicant's department, and only when that
                // department exists and is not closed.
                DepartmentModel departmentModel = SDK.getORGAPI().getDepartmentById(applydepid);
                if (departmentModel!=null){
                    boolean isclosed = departmentModel.isClosed();
                    if (!isclosed) {
                        String allpath = SDK.getORGAPI().getDepartmentById(applydepid).getPathNameOfCache();
                        // For a path containing "事业部" that has a "/", the first path segment is
                        // stored. For example, "X事业部/Sales/East" gives "X事业部". A path without "/"
                        // sets nothing; a path naming the headquarters stores that fixed name
                        // instead.
                        if (allpath.contains("事业部")) {
                            String input = allpath;
                            if (input.contains("/")) {
                                String[] parts = input.split("/");
                                if (parts.length > 0) {
                                    String department = parts[0];
                                    bo.set("BUSINESS_DIVISION", department);
                                }
                            }
                        } else if (allpath.contains("示例公司总部")) {
                            bo.set("BUSINESS_DIVISION", "示例公司总部");
                        }}

                }
            }
            // Each scope record is created under its own new BO process instance, started by and
            // owned by the applicant.
            ProcessInstance boProcessInstance = SDK.getProcessAPI().createBOProcessInstance("obj_e076b01bd0d04bc39e5af12e2c8c188c", applyUser, "权限阅览");
            SDK.getBOAPI().create(newBoName, bo, boProcessInstance.getId(), applyUser);
        }

        // Logged after every record is handled, even when some models were skipped because they
        // were missing from the cache.
        SDK.getLogAPI().consoleInfo("[发布范围权限信息保存至范围权限表]更新成功");
    }


    //同步更新关联的角色和指标模型的发布状态
    public void updateRoleAndPerformance(String publishFileId, Timestamp publishDate, String type) {
        // Finds the linked role model by its EXT2 column. The list ["org.role", id] prints as
        // "[org.role, id]", so file "abc" matches EXT2 "[org.role, abc]". Only the first row
        // returned is updated, with the same action type and date as the published model.
        try {
            List roleList = new ArrayList();
            roleList.add(0, "org.role");
            roleList.add(1, publishFileId);
            PALRepository repositoryDao = new PALRepository();
            RowMap rolerowMap = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT2=?", new Object[]{roleList.toString()});
            //关联的角色模型
            if (rolerowMap != null) {
                repositoryDao.updatePublishStatusAndDate(type, rolerowMap.getString("ID"), null, publishDate);
            }

            // The KPI model is matched the same way, with "[control.kpi, id]" as the EXT2 value.
            List performanceList = new ArrayList();
            performanceList.add(0, "control.kpi");
            performanceList.add(1, publishFileId);
            RowMap performrowMap = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT2=?", new Object[]{performanceList.toString()});
            //关联的指标模型
            if (performrowMap != null) {
                //指标与角色同步状态
                repositoryDao.updatePublishStatusAndDate(type, performrowMap.getString("ID"), null, publishDate);
            }
        } catch (AWSDataAccessException e) {
            // A data access failure is printed and swallowed, so execute goes on with the next
            // detail row; other exception types still propagate.
            e.printStackTrace();
        }

    }

    //指标库更新编号
    //为有数据属性的指标图形生成编号，并将指标记录写入指标库
    public void updateProcessNumber(String publishFileId, UserContext uc,String wsId,String processNumber,Timestamp publishDate) {

        // Finds the KPI model linked to the process file through EXT2 "[control.kpi, id]" and
        // loads its definition. When processNumber is non-empty, it numbers each shape that has
        // data attributes and writes one indicator-library record per attribute group. It then
        // saves the changed definition.
        try {
            List performanceList = new ArrayList();
            performanceList.add(0, "control.kpi");
            performanceList.add(1, publishFileId);
            RowMap performrowMap = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT2=?", new Object[]{performanceList.toString()});
            // Both BO process instances are created before the KPI lookup is checked, so they
            // exist even when no linked KPI model is found.
            ProcessInstance processInst = SDK.getProcessAPI().createBOProcessInstance("obj_1ffbc1e73b99427ca64469e466f97dbe", uc.getUID(),"指标绩效数据插入");
            ProcessInstance performNumberProcess = SDK.getProcessAPI().createBOProcessInstance("obj_b92c1343b4914e969ead13db62f360f2", uc.getUID(),"绩效编号插入");
            if (performrowMap != null) {
                PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(performrowMap.getString("ID"));
                String id = performrowMap.getString("ID");
                Map<String, Map<String, JSONObject>> methodAttrsMap = new HashMap<>();
                Map<String, List<RowMap>> palAttrRlatMap = new HashMap<>();
                BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(id, 0);//指标库file
                CoeProcessLevelWeb coeProcessLevelWeb = new CoeProcessLevelWeb(uc);
                String define = defineModel.getDefinition();
                com.alibaba.fastjson.JSONObject definition = com.alibaba.fastjson.JSONObject.parseObject(define);
                com.alibaba.fastjson.JSONObject elements = definition.getJSONObject("elements");
                // Called with the same elements object that is later serialized and stored, so the
                // saved definition reflects whatever this call leaves in it.
                coeProcessLevelWeb.handleShapeDefaultAttr(wsId, parentModel, elements, methodAttrsMap);
                if (UtilString.isNotEmpty(processNumber)) {
                    // 从流程编号中截取前缀和后缀，用于拼接指标编号
                    String before = null;
                    String after = null;
                    try {
                        // The prefix is the text before the first "/", and the suffix runs from
                        // the last "-" to the end. For example, "AB/12-03" gives "AB" and "-03".
                        // If either cut fails, the exception is printed and that part stays null.
                        before = processNumber.substring(0, processNumber.indexOf("/"));
                        after = processNumber.substring(processNumber.lastIndexOf("-"), processNumber.length());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The counter is declared once, outside the shape loop; each shape with data
                    // attributes reloads it from the number row.
                    int currentnumber = 0;

                    for (String key : elements.keySet()) {
                        //查询当前编号记录
                        BO performanceNumberBO = (BO) SDK.getBOAPI().query("BO_EU_PERFORMANCE_NUMBER").addQuery("PERFORMANCE_TYPE=", "control.kpi").addQuery("PROCESS_NUMBER=", processNumber).detail();
                        JSONObject shape1 = elements.getJSONObject(key);
                        // Connector shapes carry no indicator data and are skipped.
                        if ("linker".equals(shape1.getString("name"))) {
                            continue;
                        }
                        //流程图形的名字activity
                        String activity = shape1.getString("text");

                        JSONArray dataAttributes = shape1.getJSONArray("dataAttributes");
                        if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {

                            // With an existing row, numbering continues from its CURRENTNUMBER, so
                            // a stored "4" makes this shape 5. Without one, a row holding 1 is
                            // created and the counter starts from 0, making the first shape 1.
                            if (performanceNumberBO != null) {
                                currentnumber = Integer.valueOf(performanceNumberBO.getString("CURRENTNUMBER"));
                            } else {
                                BO performanceBo = new BO();
                                performanceBo.set("PROCESS_NUMBER",processNumber);
                                performanceBo.set("CURRENTNUMBER", 1);
                                performanceBo.set("PERFORMANCE_TYPE","control.kpi");
                                SDK.getBOAPI().create("BO_EU_PERFORMANCE_NUMBER",performanceBo,performNumberProcess.getId(),"");
                                currentnumber = 0;
                            }

                            //自增
                            currentnumber++;
                            // Each data attribute with an attributesJsonArray becomes one
                            // BO_EU_PER_IND_LIB record, and every entry carrying an id fills the
                            // matching column.
                            for (Object attribute : dataAttributes) {
                                JSONObject obj = (JSONObject) attribute;
                                if (!obj.containsKey("attributesJsonArray")) {
                                    continue;
                                }
                                JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
                                BO recordBO = new BO();

                                if (attributesJsonArray.size() > 0) {
                                    for (int i = 0; i < attributesJsonArray.size(); i++) {
                                        if (attributesJsonArray.getJSONObject(i).containsKey("id")) {
                                            String getid = attributesJsonArray.getJSONObject(i).getString("id");
                                            String value = attributesJsonArray.getJSONObject(i).getString("value");
                                            // The associated flow file number is always
                                            // overwritten with processNumber, both in the
                                            // definition JSON and in the record.
                                            if (getid.equals("Number_of_the_associated_flow_file")) {
                                                attributesJsonArray.getJSONObject(i).put("value", processNumber);
                                                value = processNumber;
                                            }
                                            if (getid.equals("Process_Architecture_L1")) {
                                                recordBO.set("PROCESS_ARCHITECTURE_L1", value);
                                            }
                                            if (getid.equals("Process_Architecture_L2")) {
                                                recordBO.set("PROCESS_ARCHITECTURE_L2", value);
                                            }
                                            if (getid.equals("Process_Architecture_L3")) {
                                                recordBO.set("PROCESS_ARCHITECTURE_L3", value);
                                            }
                                            if (getid.equals("Number_of_the_associated_flow_file")) {
                                                recordBO.set("NUMBER_OF_THE_ASSO_FLOW_FILE", value);
                                            }
                                            if (getid.equals("Associated_process_name")) {
                                                recordBO.set("ASSOCIATED_PROCESS_NAME", value);
                                            }
                                            if (getid.equals("Name_process_performance_indicator")) {
                                                recordBO.set("PERFORMANCE_INDICATOR_NAME", value);
                                            }
                                            if (getid.equals("Index_properties")) {
                                                recordBO.set("INDEX_PROPERTIES", value);
                                            }
                                            if (getid.equals("ndicator_User_defined_label")) {
                                                recordBO.set("NDICATOR_USER_DEFINED_LABEL", value);
                                            }
                                            if (getid.equals("Index_definition")) {
                                                recordBO.set("INDEX_DEFINITION", value);
                                            }
                                            if (getid.equals("unit_measurement")) {
                                                recordBO.set("UNIT_MEASUREMENT", value);
                                            }
                                            if (getid.equals("statistical_period")) {
                                                recordBO.set("STATISTICAL_PERIOD", value);
                                            }
                                            if (getid.equals("computational_formula")) {
                                                recordBO.set("COMPUTATIONAL_FORMULA", value);
                                            }
                                            if (getid.equals("Data_fetch_logic")) {
                                                recordBO.set("DATA_FETCH_LOGIC", value);
                                            }
                                            if (getid.equals("Take_the_number_aperture")) {
                                                recordBO.set("TAKE_THE_NUMBER_APERTURE", value);
                                            }
                                            if (getid.equals("remark")) {
                                                recordBO.set("REMARK", value);
                                            }
                                            if (getid.equals("oa_process")) {
                                                recordBO.set("OA_PROCESS", value);
                                            }
                                            if (getid.equals("The_upstream_indicators") && UtilString.isNotEmpty(value)) {
                                                // The upstream shape id is the text between the
                                                // first and last double quote, so a value of ["s1"]
                                                // gives s1. Its relation text is then looked up by
                                                // KPI file id and shape id.
                                                String The_upstream_indicatorsValue = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
                                                RowMap rowMap = DBSql.getMap("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND RELATIONSHAPEID=?", new Object[]{id, The_upstream_indicatorsValue});
                                                recordBO.set("THE_UPSTREAM_INDICATORS_ID", The_upstream_indicatorsValue);
                                                if (rowMap != null) {
                                                    recordBO.set("THE_UPSTREAM_INDICATORS", rowMap.getString("RELATIONSHAPETEXT"));
                                                }
                                            }
                                            if (getid.equals("Downstream_target") && UtilString.isNotEmpty(value)) {
                                                // The downstream target uses the same quote
                                                // stripping and lookup; the id column is set even
                                                // when no relation row is found.
                                                String Downstream_target = value.substring(value.indexOf("\"") + 1, value.lastIndexOf("\""));
                                                RowMap rowMap = DBSql.getMap("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND RELATIONSHAPEID=?", new Object[]{id, Downstream_target});
                                                recordBO.set("DOWNSTREAM_TARGET_ID", Downstream_target);
                                                if (rowMap != null) {
                                                    recordBO.set("DOWNSTREAM_TARGET", rowMap.getString("RELATIONSHAPETEXT"));
                                                }
                                            }
                                            recordBO.set("PERFORMANCE_TYPE", "末级流程绩效");
                                            if (getid.equals("element")) {
                                                JSONObject getvalue = attributesJsonArray.getJSONObject(i).getJSONObject("value");
                                                if (getvalue != null) {
                                                    JSONArray elejsonArray = attributesJsonArray.getJSONObject(i).getJSONObject("value").getJSONArray("table");
                                                    // The element table is read from index 1, leaving
                                                    // out row 0. Each later row creates one
                                                    // BO_EU_ELEMENT record from its name and desc under
                                                    // the data-insert instance.
                                                    for (int k = 1; k < elejsonArray.size(); k++) {
                                                        String name = elejsonArray.getJSONObject(k).get("name").toString();
                                                        String desc = elejsonArray.getJSONObject(k).get("desc").toString();
                                                        BO eleBO = new BO();
                                                        eleBO.set("ELEMENT",name);
                                                        eleBO.set("DATASOURCES",desc);
                                                        SDK.getBOAPI().create("BO_EU_ELEMENT",eleBO,processInst.getId(),"");
                                                    }
                                                }
                                            }
                                            recordBO.set("PUBDATE", publishDate);
                                            // A number is assigned only when the field is empty,
                                            // as "MA." + prefix + suffix + "." + counter. For
                                            // example, "AB", "-03" and 5 give "MA.AB-03.5". It is
                                            // written into both the definition and the record.
                                            if (getid.equals("Process_performance_indicator_Number") && UtilString.isEmpty(value)) {
                                                attributesJsonArray.getJSONObject(i).put("value", "MA." + before + after + "." + currentnumber);
                                                recordBO.set("PROCESS_PERFORMANCE_IND_NUM", "MA." + before + after + "." + currentnumber);
                                            }
                                        }
                                    }

                                    // The record is stored once per attribute group, after all of
                                    // its entries are read.
                                    SDK.getBOAPI().create("BO_EU_PER_IND_LIB", recordBO, processInst.getId(),"");
                                }
                            }
                        }
                        // 更新编号记录
                        if (performanceNumberBO != null) {
                            // For an existing row, the incremented count is written back when it
                            // is positive. For a row created during this shape, the new row
                            // holding 1 is re-read and written back unchanged. Trace: no row,
                            // shape A creates the row and gets .1; shape B reads 1, gets .2 and
                            // stores 2.
                            if (currentnumber > 0) {
                                performanceNumberBO.set("CURRENTNUMBER", currentnumber);
                            }
                        } else {
                            performanceNumberBO = (BO) SDK.getBOAPI().query("BO_EU_PERFORMANCE_NUMBER").addQuery("PERFORMANCE_TYPE=", "control.kpi").addQuery("PROCESS_NUMBER=", processNumber).detail();
                        }

                        if (performanceNumberBO != null) {
                            SDK.getBOAPI().update("BO_EU_PERFORMANCE_NUMBER", performanceNumberBO);
                        }
                    }
                    // The updated definition, with its filled numbers and flow file numbers, is
                    // stored only when processNumber was non-empty.
                    defineModel.setDefinition(definition.toString());
                    CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
                }

            }

        } catch (AWSDataAccessException e) {
            // Only data access failures are caught and printed; records already created stay in
            // place, and other exceptions reach the caller.
            e.printStackTrace();
        }
    }


}
