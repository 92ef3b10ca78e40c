/*
 * Wraps calls from the network app to the task-management app's ASLP endpoints for project
 * membership, status and existence. Each method checks isActive first; when the app is missing or
 * inactive, no call is made and the default result is returned. That default is an ok response, or
 * true for isExistsProject. Calls are made under the network app's context with the caller's sid,
 * and error responses are written to the app log. Thrown exceptions are logged and turned into an
 * error response carrying the exception message.
 */
package com.evvalio.apps.network.taskutil;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 操盘手工具类<br>
 */
public class TaskmgtTool {
    private static final Logger LOGGER = LoggerFactory.getLogger(TaskmgtTool.class);

    /**
     * True only when the app context exists and is active; it is checked on every call, so a
     * change in install state is seen by the next call.
     */
    public static boolean isActive() {
        AppAPI appAPI = SDK.getAppAPI();
        AppContext jodApp = appAPI.getAppContext("com.evvalio.apps.taskmgt");
        return (jodApp != null) && SDK.getAppAPI().isActive(jodApp.getId());
    }

    /**
     * 追加普通成员
     */
    public ResponseObject addProjectMember(String sid, String projectId, String userIds) {
        // This ok response is returned unchanged when the task app is inactive.
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();
        if (isActive()) {
            String aslp = "aslp://com.evvalio.apps.taskmgt/addProjectNormalMembers";
            Map<String, Object> params = new HashMap<>();
            try {
                //接口参数：
                params.put("sid", sid);
                params.put("projectId", projectId);
                params.put("userIds", userIds);
                // The caller context is the network app, not the task app; userIds is forwarded as
                // given, so its format is up to the endpoint.
                ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, params);
                if (ro.isErr()) {
                    AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.network"), ro.getMsg());
                }
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                // If callASLP throws, ro is still the ok response created above, and err marks it
                // failed with the exception message.
                ro.err(e.getMessage());
            }
        }
        return ro;
    }

    /**
     * 追加负责人
     */
    public ResponseObject addProjectMemberLeader(String sid, String projectId, String userIds) {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();
        if (isActive()) {
            String aslp = "aslp://com.evvalio.apps.taskmgt/addProjectLeaderMember";
            Map<String, Object> params = new HashMap<>();
            try {
                //接口参数：
                params.put("sid", sid);
                params.put("projectId", projectId);
                params.put("userIds", userIds);
                ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, params);
                if (ro.isErr()) {
                    AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.network"), ro.getMsg());
                }
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                ro.err(e.getMessage());
            }
        }
        return ro;
    }

    /**
     * 退出团队
     *
     * @param userId
     */
    public ResponseObject deleteProjectMember(String sid, String projectId, String userId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();

        if (isActive()) {
            String aslp = "aslp://com.evvalio.apps.taskmgt/deleteProjectMember";
            Map<String, Object> params = new HashMap<>();
            try {
                //接口参数：
                params.put("sid", sid);
                params.put("projectId", projectId);
                params.put("userId", userId);
                ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, params);
                if (ro.isErr()) {
                    AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.network"), ro.getMsg());
                }
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                ro.err(e.getMessage());
            }
        }
        return ro;
    }

    /**
     * 修改项目状态
     */
    public ResponseObject updateProjectStatus(String sid, String projectId, String status) {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();
        if (isActive()) {
            String aslp = "aslp://com.evvalio.apps.taskmgt/updateProjectStatus";
            Map<String, Object> params = new HashMap<>();
            try {
                //接口参数：
                params.put("sid", sid);
                params.put("projectId", projectId);
                params.put("status", status);
                ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, params);
                if (ro.isErr()) {
                    AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.network"), ro.getMsg());
                }
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                ro.err(e.getMessage());
            }

        }
        return ro;
    }

    /**
     * 判断项目是否已存在
     *
     * @param sid
     * @param projectId
     * @return true 已存在  false 不存在
     */
    public boolean isExistsProject(String sid, String projectId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        AppAPI appAPI = SDK.getAppAPI();
        // Starts as true: only an error response from getProjectInfo makes it false. An exception
        // or an inactive task app leaves it true. Example: an unknown projectId that yields an
        // error returns false.
        boolean isExists = true;
        if (isActive()) {
            String aslp = "aslp://com.evvalio.apps.taskmgt/getProjectInfo";
            Map<String, Object> params = new HashMap<>();
            try {
                //接口参数：
                params.put("sid", sid);
                params.put("projectId", projectId);
                ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, params);
                if (ro.isErr()) {
                    isExists = false;
                    AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.network"), ro.getMsg());
                }
            } catch (Exception e) {
                LOGGER.error("异常信息", e);
                // ro is marked failed here, but only isExists is returned, so the caller sees
                // true.
                ro.err(e.getMessage());
            }
        }
        return isExists;
    }
}
