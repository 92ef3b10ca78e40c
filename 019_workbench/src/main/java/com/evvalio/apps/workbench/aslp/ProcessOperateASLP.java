/*
 * Serves one ASLP call that works on an open task of a process instance in one of three ways: it
 * lists the participants of a chosen next user-task node, it works out which node follows the
 * current task, or it completes the task and creates the next node's task for chosen users. The
 * call method first loads the process instance and the task instance, and it stops with an error
 * if either is missing or if the task is already history. It then dispatches on the function
 * parameter. The two private helpers write into the same ResponseObject that call returns:
 * autoCompleteTaskAndBranch completes the task directly, and jumpNextActivity offers jump targets.
 */
package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.ProcessAPIManager;
import com.evvalio.bpms.bpmn.engine.TaskAPIManager;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefUtil;
import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionTrack;
import com.evvalio.bpms.bpmn.engine.core.delegate.SimulationPath;
import com.evvalio.bpms.bpmn.engine.dao.ProcessRuntimeDaoFactory;
import com.evvalio.bpms.bpmn.engine.model.def.ActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.CallActivityModel;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.engine.model.def.ServiceTaskModel;
import com.evvalio.bpms.bpmn.engine.model.def.UserTaskModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.HistoryTaskInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class ProcessOperateASLP implements ASLP {
    @Meta(parameter = { "name:'sid',required:true,desc:'会话ID'", "name:'function',required:true,desc:'API操作命令，<br>@getNextParticipants：获取下一节点办理人；<br>@getNextActivityDefId：获取后续任务节点ID；<br>@completeTaskInstance：关闭流程任务，如果成功，会创建一下节点的任务'", "name:'processInstId',required:true,desc:'流程实例ID'", "name:'taskInstId',required:true,desc:'任务实例ID'", "name:'participants',required:false,desc:'@completeTaskInstance使用，任务接收人'", "name:'title',required:false,desc:'@completeTaskInstance使用，任务标题'", "name:'nextUserTaskDefId',required:false,desc:'@getNextParticipants；@completeTaskInstance，下一节点ID'" })
    public ResponseObject call(Map<String, Object> params) {
        String result;
        UserTaskModel model;
        JSONObject jsonObject;
        ResponseObject responseObject = ResponseObject.newOkResponse();
        // Required parameters are read with toString, so a key that is absent ends the call with a
        // NullPointerException rather than an error response.
        String function = params.get("function").toString();
	    String sid = params.get("sid").toString();
		String processInstId = params.get("processInstId").toString();
	    String taskInstId =  params.get("taskInstId").toString();
		// The resolved user context is passed on to participant lookup, photo lookup, path
		// simulation and task completion in every branch below.
		UserContext me = UserContext.fromSessionId(sid);
		me.getUID();
		ProcessInstance processInst = ProcessRuntimeDaoFactory.createProcessInstance().getInstance(processInstId);
		if (processInst == null) {
		    responseObject = ResponseObject.newErrResponse("流程已经被删除，可能是因为该表单没有填写信息导致认为垃圾数据而删除或该流程实例已经被其他人删除");
		    return responseObject;
		}
		TaskInstance taskInst = ProcessRuntimeDaoFactory.createTaskInstance().getInstance(taskInstId);
		// A HistoryTaskInstance is a task that has already finished, so only a live task goes on
		// to any of the three functions.
		if (taskInst == null || (taskInst instanceof HistoryTaskInstance)) {
		    responseObject = ResponseObject.newErrResponse("该任务已经结束");
		    return responseObject;
		}
		if (function.equals("@getNextParticipants")) {
		    String nextUserTaskDefId = params.get("nextUserTaskDefId").toString();
		    // The lookup is made in the definition of this instance, so an id that is not a
		    // user-task node of that definition gives the error response below.
		    model = ProcessDefUtil.getUserTaskModel(processInst.getProcessDefId(), nextUserTaskDefId);
		    if (model == null) {
                responseObject = ResponseObject.newErrResponse("该任务的节点定义信息不存在");
                return responseObject;
            }
			JSONArray participantsArray = new JSONArray();
			// getParticipants returns one string of space-separated entries. Each entry is turned
			// into a user id and then into a cached UserModel, so a result of "a b" gives two JSON
			// entries with uid, name, photo url and photo timestamp.
			result = SDK.getTaskAPI().getParticipants(me.getUID(), processInstId, taskInstId, nextUserTaskDefId);
			if (!UtilString.isEmpty(result)) {
				for (String tmpUid : result.split(" ")) {
					jsonObject = new JSONObject();
					UserModel userModel = UserCache.getModel(SDK.getORGAPI().getUserId(tmpUid));
					jsonObject.put("uid", userModel.getUID());
					jsonObject.put("UserName", userModel.getUserName());
					jsonObject.put("UserPhotoUrl", SDK.getPortalAPI().getUserPhoto(me, userModel.getUID()));
					jsonObject.put("UserPhotoLastModify", userModel.getPhotoLastModified());
					participantsArray.add(jsonObject);
				}
			}
			// The participants key is always set, and it holds an empty array when the engine
			// returned no participants.
			responseObject.put("participants", participantsArray);
			if (model != null) {
                responseObject.put("name", model.getName());
                // The multi-select flags of the target node are passed on so that the client can
                // decide whether more than one receiver may be picked.
                responseObject.put("multiSelect", model.getMultiSelect());
                responseObject.put("multiSelectDisabledCheckBox", model.getMultiSelectDisabledCheckBox());
            }
		}else if (function.equals("@getNextActivityDefId")) {
		    // This is the node definition of the current task, not of the next one; its
		    // dynamic-jump flag selects the response built below.
		    UserTaskModel userTaskDef = UserTaskDefUtil.getModel(processInst.getProcessDefId(), taskInst.getActivityDefId());
		    if (userTaskDef == null) {
                responseObject = ResponseObject.newErrResponse("该任务的节点定义信息不存在");
                return responseObject;
            }
		    // The simulation forecasts the paths the instance would take from the current task. An
		    // empty or null forecast completes the task at once with isBranch false.
		    List<SimulationPath> simulationPathList = SDK.getTaskAPI().simulationNextPath(me,processInst, taskInst);
		    if (simulationPathList == null || simulationPathList.isEmpty()) {
		    	return autoCompleteTaskAndBranch(responseObject,me,processInst,taskInst,false);
		    }else {
		    	String nextUserTaskActivityDefId = null;
		    	// The loop remembers the last userTask path it has seen. The check fires at the
		    	// second userTask path, which means there is more than one next user task. For
		    	// paths [gateway, userTask A, userTask B], the id is A after the second element,
		    	// and at B a node without dynamic jump returns through autoCompleteTaskAndBranch
		    	// with isBranch true.
		    	for(SimulationPath simulationPath : simulationPathList) {
		    		if (nextUserTaskActivityDefId != null && simulationPath.getType().equals("userTask")) {
						if (!userTaskDef.isDynamicJump()) {
							return autoCompleteTaskAndBranch(responseObject,me,processInst,taskInst,true); 
						}else {
                            jumpNextActivity(responseObject,me,processInst,taskInst);
						}
                    }
		    		if (simulationPath.getType().equals("userTask")) {
		    			nextUserTaskActivityDefId = simulationPath.getId();
		    		}
		    	}
		    	// No userTask appears in the forecast, so a node without dynamic jump is completed
		    	// with isBranch true, and a dynamic-jump node gets a list of jump targets instead.
		    	if (nextUserTaskActivityDefId == null) {
					if (!userTaskDef.isDynamicJump()) {
						return autoCompleteTaskAndBranch(responseObject,me,processInst,taskInst,true); 
					}else {
                        jumpNextActivity(responseObject,me,processInst,taskInst);
					}
		    	}else {
					// Exactly one next user task was found. Its id and its participants are
					// returned in the same shape that @getNextParticipants produces. The node
					// model may be null here, which is why the name and flag fields are guarded.
					if (!userTaskDef.isDynamicJump()) {
						model = UserTaskDefUtil.getModel(processInst.getProcessDefId(),nextUserTaskActivityDefId);
						responseObject.put("nextUserTaskActivityDefId", nextUserTaskActivityDefId);
						JSONArray participantsArray = new JSONArray();
						result = SDK.getTaskAPI().getParticipants(me.getUID(), processInstId, taskInstId, nextUserTaskActivityDefId);
						if (!UtilString.isEmpty(result)) {
							for (String tmpUid : result.split(" ")) {
								jsonObject = new JSONObject();
								UserModel userModel = UserCache.getModel(SDK.getORGAPI().getUserId(tmpUid));
								jsonObject.put("uid", userModel.getUID());
								jsonObject.put("UserName", userModel.getUserName());
								jsonObject.put("UserPhotoUrl", SDK.getPortalAPI().getUserPhoto(me, userModel.getUID()));
								jsonObject.put("UserPhotoLastModify", userModel.getPhotoLastModified());
								participantsArray.add(jsonObject);
							}
						}
						responseObject.put("participants", participantsArray);
						if (model != null) {
			                responseObject.put("name", model.getName());
			                responseObject.put("multiSelect", model.getMultiSelect());
			                responseObject.put("multiSelectDisabledCheckBox", model.getMultiSelectDisabledCheckBox());
			            }
					}else {
                        jumpNextActivity(responseObject,me,processInst,taskInst);
					}
		    	}
		    }
		}else if (function.equals("@completeTaskInstance")) {
			// participants, title and nextUserTaskDefId are required for this function; the client
			// normally takes them from an earlier @getNextActivityDefId or @getNextParticipants
			// response.
			String participants = params.get("participants").toString();
            String title = params.get("title").toString();
            String nextUserTaskDefId = params.get("nextUserTaskDefId").toString();
            boolean isBranch = true;
            // The raw participants string is turned into user ids. An empty result, or any
            // non-empty output from validateUsers, rejects the request before the task is touched.
            participants = SDK.getORGAPI().getUserIds(participants);
            if (participants.length() == 0 || SDK.getORGAPI().validateUsers(participants).length() > 0) {
                return ResponseObject.newErrResponse("存在不合法的用户地址");
            }
            // The node model is taken from the task's own definition, keyed by the id the client
            // sent.
            UserTaskModel userTaskModel = UserTaskDefUtil.getModel(taskInst.getProcessDefId(),nextUserTaskDefId);
            // The transfer restriction is checked only when its type is non-zero and its rule is
            // non-empty. participantRestrict returns the users outside the allowed range, and an
            // empty string means that every receiver passed.
            if (userTaskModel.getTransferRestrictionType() != 0
                    && !userTaskModel.getTransferRestriction().equals("")){
                ProcessInstance processInstance = ProcessAPIManager.getInstance().getInstance(
                		taskInst.getProcessInstId());
                String isLimit = ProcessDefUtil.participantRestrict(
                        processInstance,
                        me, userTaskModel, participants);
                ProcessDefinition processDef = userTaskModel
                        .getProcessDefinition();
                if (!isLimit.equals("")) {
                    if (processDef.getProcessAdministrator().trim()
                            .length() > 0) {
                    }
                    return ResponseObject.newErrResponse("目标用户"
                            + isLimit
                            + "不属于限制范围内,发送被终止");
                }
            }
            try {
                // The task is completed with the four-argument overload, with true as the last
                // argument. autoCompleteTaskAndBranch uses the three-argument form instead.
                List<ProcessExecutionTrack> trackList = TaskAPIManager
                        .getInstance().completeTask(taskInst, me, isBranch,true);
                // 关闭用户当前任务
                if (trackList == null || trackList.isEmpty()) {
                    return ResponseObject.newErrResponse("当前任务不能结束!");
                } else {
                	// The next task is created only after completeTask returned a non-empty track
                	// list. It is created on nextUserTaskDefId for the validated participant ids,
                	// with the given title.
                	List<TaskInstance> taskList = TaskAPIManager.getInstance().createUserTaskInstance(processInst,taskInst, me, nextUserTaskDefId,
                            participants, title, 1, 1, false, null);
                	if (taskList == null || taskList.size() <= 0) {
                        return ResponseObject.newErrResponse("没有成功创建下个节点的任务!");
                    }else {
                		return ResponseObject.newOkResponse("已经发送给下个待办者("+SDK.getORGAPI().getUserAliasNames(participants)+")");
                	}
                }
            } catch (Exception e) {
                // Any exception from completion or task creation becomes an error response that
                // carries the exception message.
                e.printStackTrace(System.err);
                return ResponseObject.newErrResponse(e.getMessage());
            }
		}else {
		    responseObject = ResponseObject.newErrResponse("function未找到");
		    return responseObject;
		}
        // The participant and jump-list branches end here and return the shared ok response with
        // the fields they added.
        return responseObject;
    }
    
    /**
     * Lists the jump targets for the current user-task node: every task node of the definition
     * except the current one. When the node's dynamicJumpNums is non-empty, only the ids listed
     * there are offered. Each entry has an id and a name of the form "(type)--->node name".
     * nextUserTaskActivityDefId is set to an empty string, so the client must choose a target from
     * nextActivityDefIdList.
     */
    private void jumpNextActivity(ResponseObject responseObject,UserContext me,ProcessInstance processInst,TaskInstance taskInst) {
        ProcessDefinition processDef = ProcessDefCache.getInstance().getModel(processInst.getProcessDefId());
        // The cast assumes that the current activity is a user-task node, and the dynamic-jump
        // branches in call are reached only after its user-task model was found.
        UserTaskModel userTaskDefModel = (UserTaskModel) processDef.findProcessNode(taskInst.getActivityDefId());
        List<ActivityModel> tasks = processDef.getTaskList();
        JSONArray list = new JSONArray();
        JSONObject obj = null;
        for (ActivityModel activityModel : tasks) {
            if (!activityModel.equals(userTaskDefModel)) {
                // The label falls back to the element type and is replaced with a fixed label for
                // user, service and call-activity nodes.
                String taskType = "(" + activityModel.getProcessElemenetType() + ")";
                if (activityModel instanceof UserTaskModel) {
                    taskType = "(人工节点)";
                } else if (activityModel instanceof ServiceTaskModel) {
                    taskType = "(服务节点)";
                } else if (activityModel instanceof CallActivityModel) {
                    taskType = "(子流程节点)";
                }
                // a non-empty list of allowed jump targets limits the offered nodes
                String dynamicJumpNums = userTaskDefModel.getDynamicJumpNums();
                if (!dynamicJumpNums.equals("")) {
                    // The ids are split on commas and compared for exact equality. With "t2,t5",
                    // only the nodes t2 and t5 are offered. The break keeps a node from being
                    // added twice when its id is listed more than once.
                    UtilString jumpUtil = new UtilString(dynamicJumpNums);
                    List<String> jumpNodeIds = jumpUtil.split(",");
                    for (int i = 0; i < jumpNodeIds.size(); i++) {
                        String activityId = jumpNodeIds.get(i);
                        if (activityId.equals(activityModel.getId())) {
                            obj = new JSONObject();
                            obj.put("id", activityModel.getId());
                            obj.put("name", taskType + "--->" + activityModel.getName());
                            list.add(obj);
                            break;
                        }
                    }
                } else {
                    obj = new JSONObject();
                    obj.put("id", activityModel.getId());
                    obj.put("name", taskType + "--->" + activityModel.getName());
                    list.add(obj);
                }
            }
        }
        responseObject.put("nextUserTaskActivityDefId", "");
        responseObject.put("nextActivityDefIdList", list);
    }
    
    /**
     * Completes the current task with the three-argument completeTask, passing isBranch through.
     * With a non-empty track list, it adds a readable description of the execution under msg to
     * the given response. An empty list or an exception returns a new error response instead.
     */
    private ResponseObject autoCompleteTaskAndBranch(ResponseObject responseObject,UserContext me,ProcessInstance processInst,TaskInstance taskInst,boolean isBranch) {
        try {
			List<ProcessExecutionTrack> trackList = TaskAPIManager.getInstance().completeTask(taskInst, me, isBranch);
			if (trackList == null || trackList.size() <= 0) {
			    responseObject = ResponseObject.newErrResponse("当前任务不能结束");
			    return responseObject;
			}else {
			    responseObject.put("msg", SDK.getProcessAPI().getExecutionWellDescription(trackList));
			    return responseObject;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			responseObject = ResponseObject.newErrResponse(e.getMessage());
			return responseObject;
		}
    }
}
