// Stand-in for the platform: the engine's task actions on the rows of WFC_TASK/WFH_TASK (see TaskAPI). Completing
// a task runs the taskAfterComplete listener that the app's engine.xml binds to the process, with the opinion
// chosen on the task ($CHOICE_ACTION); the end of the process runs its processAfterComplete listener.
package com.evvalio.bpms.bpmn.engine;

import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.host.HostRegistry;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ProcessQueryAPI;
import com.evvalio.sdk.local.api.TaskAPI;

import java.util.ArrayList;
import java.util.List;

public class TaskAPIManager {
    private static final TaskAPIManager INSTANCE = new TaskAPIManager();

    public static TaskAPIManager getInstance() {
        return INSTANCE;
    }

    public TaskInstance getInstance(String taskInstId) {
        return SDK.getTaskAPI().getInstanceById(taskInstId);
    }

    /** completes the task and, when isBranch, makes the tasks of the next user task (its participants); the process ends after the last */
    public List<ProcessExecutionTrack> completeTask(TaskInstance task, UserContext uc, boolean isBranch) {
        return completeTask(task, uc, isBranch, false);
    }

    /** with breakUserTask the task is only completed: the caller makes the next tasks */
    public List<ProcessExecutionTrack> completeTask(TaskInstance task, UserContext uc, boolean isBranch, boolean breakUserTask) {
        if (task == null || SDK.getTaskAPI().getActiveInstance(task.getId()) == null) {
            throw new AWSObjectNotFindException("任务不存在或已结束");
        }
        List<ProcessExecutionTrack> tracks = new ArrayList<>();
        List<Object> done = new ArrayList<>();
        String choice = DBSql.getString("SELECT ACTIONNAME FROM WFC_COMMENT WHERE TASKINSTID=?", task.getId());
        FormEngine.fireTaskEvent("taskBeforeComplete", task, new ProcessQueryAPI().detailById(task.getProcessInstId()), uc.getUID());
        done.add(SDK.getTaskAPI().closeTask(task, "complete", uc.getUID()));
        tracks.add(new ProcessExecutionTrack(task.getActivityDefId(), done));
        ProcessInstance pi = new ProcessQueryAPI().detailById(task.getProcessInstId());
        java.util.Map<String, Object> event = new java.util.HashMap<>();
        event.put("$CHOICE_ACTION", choice);
        event.put("$TASKINST", done.get(0));
        FormEngine.fireTask("taskAfterComplete", pi, uc.getUID(), event);
        if (breakUserTask || task.getState() != TaskAPI.STATE_TODO) {
            return tracks;
        }
        List<SimulationPath> next = isBranch ? SDK.getTaskAPI().simulationNextPath(uc, pi, task) : new ArrayList<>();
        for (SimulationPath p : next) {
            if ("userTask".equals(p.getType())) {
                String participants = SDK.getTaskAPI().getParticipants(uc.getUID(), pi.getId(), task.getId(), p.getId());
                tracks.add(new ProcessExecutionTrack(p.getId(), new ArrayList<>(
                        SDK.getTaskAPI().createUserTaskInstance(pi, task.getId(), p.getId(), uc.getUID(), participants, pi.getTitle(), TaskAPI.STATE_TODO))));
                return tracks;
            }
        }
        if (new com.evvalio.sdk.local.api.TaskQueryAPI().processInstId(pi.getId()).addQuery("TASKSTATE <> 2", null).count() == 0) {
            DBSql.update("UPDATE WFC_PROCESS SET PROCESSSTATE=1, ENDTIME=CURRENT_TIMESTAMP WHERE ID=?", pi.getId());
            FormEngine.fireProcess("processAfterComplete", pi, uc.getUID());
        }
        return tracks;
    }

    /** tasks of the next user task for the participants */
    public List<TaskInstance> createUserTaskInstance(ProcessInstance pi, TaskInstance parent, UserContext uc, String activityDefId,
            String participants, String title, int priority, int state, boolean isShortProcess, Object extend) {
        return SDK.getTaskAPI().createUserTaskInstance(pi, parent == null ? null : parent.getId(), activityDefId, uc.getUID(),
                participants, title, TaskAPI.STATE_TODO);
    }

    /** circulate (CC): notice tasks for the participants */
    public List<TaskInstance> createUserCCTaskInstance(ProcessInstance pi, TaskInstance task, UserContext owner, String participants,
            String title, boolean isSendMail) {
        if (pi == null || task == null) {
            throw new AWSObjectNotFindException("流程实例或任务不存在");
        }
        return SDK.getTaskAPI().createUserTaskInstance(pi, task.getId(), task.getActivityDefId(), owner.getUID(),
                SDK.getORGAPI().getUserIds(participants), title, TaskAPI.STATE_NOTICE);
    }

    /** hands the task over to another user: the task is closed (delegate) and made again for that user */
    public TaskInstance delegateTask(TaskInstance task, UserContext uc, String uid, String opinion, String ext) {
        if (task == null) {
            throw new AWSObjectNotFindException("任务不存在或已结束");
        }
        if (SDK.getORGAPI().getUserId(uid) == null || SDK.getORGAPI().getUserId(uid).isEmpty()) {
            throw new AWSObjectNotFindException("用户不存在:" + uid);
        }
        SDK.getTaskAPI().closeTask(task, "delegate", uc.getUID());
        ProcessInstance pi = new ProcessQueryAPI().detailById(task.getProcessInstId());
        TaskInstance t = SDK.getTaskAPI().createUserTaskInstance(pi, task.getId(), task.getActivityDefId(), uc.getUID(), uid,
                task.getTitle(), task.getState()).get(0);
        HostRegistry.fireProcessEvent("TASK_DELEGATE", t, pi, uc.getUID());
        return t;
    }

    /** a task has one target here: none is a claim task */
    public boolean isClaimTask(TaskInstance task) {
        return false;
    }
}
