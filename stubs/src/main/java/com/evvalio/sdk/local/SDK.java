// Stand-in for the platform: the entry to the platform's APIs.
package com.evvalio.sdk.local;

import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.BOAPI;
import com.evvalio.sdk.local.api.CCAPI;
import com.evvalio.sdk.local.api.ConfAPI;
import com.evvalio.sdk.local.api.DictAPI;
import com.evvalio.sdk.local.api.DCAPI;
import com.evvalio.sdk.local.api.FormAPI;
import com.evvalio.sdk.local.api.JobAPI;
import com.evvalio.sdk.local.api.LogAPI;
import com.evvalio.sdk.local.api.NotificationAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PermAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.ProcessAPI;
import com.evvalio.sdk.local.api.RuleAPI;
import com.evvalio.sdk.local.api.TaskAPI;

/**
 * Hands out the API objects: most getters return one shared instance made when the class loads.
 * getDCAPI, getJobAPI, getPlatformAPI, getRepositoryAPI and the task, history task, process and
 * PAL diagram query getters build a new object on each call.
 */
public class SDK {
    private static final AppAPI APP = new AppAPI();
    private static final ORGAPI ORG = new ORGAPI();
    private static final PortalAPI PORTAL = new PortalAPI();
    private static final PermAPI PERM = new PermAPI();
    private static final ConfAPI CONF = new ConfAPI();
    private static final RuleAPI RULE = new RuleAPI();
    private static final BOAPI BO = new BOAPI();
    private static final ProcessAPI PROCESS = new ProcessAPI();
    private static final FormAPI FORM = new FormAPI();
    private static final DictAPI DICT = new DictAPI();
    private static final TaskAPI TASK = new TaskAPI();
    private static final NotificationAPI NOTIFICATION = new NotificationAPI();
    private static final CCAPI CC = new CCAPI();
    private static final LogAPI LOG = new LogAPI();
    private static final com.evvalio.sdk.local.api.DelegationAPI DELEGATION = new com.evvalio.sdk.local.api.DelegationAPI();

    public static AppAPI getAppAPI() {
        return APP;
    }

    public static ORGAPI getORGAPI() {
        return ORG;
    }

    public static PortalAPI getPortalAPI() {
        return PORTAL;
    }

    public static PermAPI getPermAPI() {
        return PERM;
    }

    public static ConfAPI getConfAPI() {
        return CONF;
    }

    public static RuleAPI getRuleAPI() {
        return RULE;
    }

    public static TaskAPI getTaskAPI() {
        return TASK;
    }

    public static NotificationAPI getNotificationAPI() {
        return NOTIFICATION;
    }

    public static BOAPI getBOAPI() {
        return BO;
    }

    public static ProcessAPI getProcessAPI() {
        return PROCESS;
    }

    public static FormAPI getFormAPI() {
        return FORM;
    }

    public static DCAPI getDCAPI() {
        return new DCAPI();
    }

    public static DictAPI getDictAPI() {
        return DICT;
    }

    public static CCAPI getCCAPI() {
        return CC;
    }

    public static LogAPI getLogAPI() {
        return LOG;
    }

    public static com.evvalio.sdk.local.api.TaskQueryAPI getTaskQueryAPI() {
        return new com.evvalio.sdk.local.api.TaskQueryAPI();
    }

    public static com.evvalio.sdk.local.api.HistoryTaskQueryAPI getHistoryTaskQueryAPI() {
        return new com.evvalio.sdk.local.api.HistoryTaskQueryAPI();
    }

    public static com.evvalio.sdk.local.api.ProcessQueryAPI getProcessQueryAPI() {
        return new com.evvalio.sdk.local.api.ProcessQueryAPI();
    }

    public static com.evvalio.sdk.local.api.DelegationAPI getDelegationAPI() {
        return DELEGATION;
    }

    public static JobAPI getJobAPI() {
        return new JobAPI();
    }

    public static com.evvalio.sdk.local.api.PlatformAPI getPlatformAPI() {
        return new com.evvalio.sdk.local.api.PlatformAPI();
    }

    public static com.evvalio.sdk.local.api.RepositoryAPI getRepositoryAPI() {
        return new com.evvalio.sdk.local.api.RepositoryAPI();
    }

    public static com.evvalio.sdk.local.api.PALDiagramQueryAPI getPALDiagramQueryAPI() {
        return new com.evvalio.sdk.local.api.PALDiagramQueryAPI();
    }
}
