// Host stand-in: what the loaded apps registered (apps, ASLPs, commands, formulas, add-ons, access-control types).
package com.evvalio.host;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.bpms.commons.security.ac.model.ACCM;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobExecutionException;
import org.quartz.TriggerBuilder;
import org.quartz.impl.JobExecutionContextImpl;
import org.quartz.spi.OperableTrigger;
import org.quartz.spi.TriggerFiredBundle;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class HostRegistry {
    static final Map<String, AppContext> APPS = new LinkedHashMap<>();
    static final Map<String, ASLPPluginProfile> ASLPS = new LinkedHashMap<>();
    static final Map<String, Method> COMMANDS = new LinkedHashMap<>();
    static final Map<String, AtFormulaPluginProfile> FORMULAS = new LinkedHashMap<>();
    static final Map<String, AddOnsPluginProfile> ADDONS = new LinkedHashMap<>();
    /** the portal skin that each app registers (a PortalSkinsInterface class) */
    static final Map<String, com.evvalio.apps.resource.plugin.profile.SkinsPluginProfile> SKINS = new LinkedHashMap<>();
    static final Map<String, ACCM> AC_TYPES = new LinkedHashMap<>();
    /** the package of each app's classes (the manifest's package, else the app id) */
    static final Map<String, String> PACKAGES = new LinkedHashMap<>();
    static final Map<String, FormUIPluginProfile> FORM_UIS = new LinkedHashMap<>();
    static final Map<String, Job> JOBS = new LinkedHashMap<>();
    /** each job's parameter (the manifest's <job param="..">) */
    static final Map<String, String> JOB_PARAMS = new LinkedHashMap<>();
    static final List<com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile> PROCESS_LISTENERS = new ArrayList<>();

    public static AppContext getApp(String appId) {
        return APPS.get(appId);
    }

    /** the loaded apps, in load order */
    public static List<AppContext> getApps() {
        return new ArrayList<>(APPS.values());
    }

    /** runs a job that an app's manifest names, as the scheduler does */
    public static void runJob(String className) throws JobExecutionException {
        runJob(className, null);
    }

    /** runs the job now with this job parameter (null: the manifest's), as the platform's scheduler console does */
    public static void runJob(String className, String param) throws JobExecutionException {
        Job job = JOBS.get(className);
        if (job == null) {
            throw new JobExecutionException("任务不存在:" + className);
        }
        JobDetail detail = JobBuilder.newJob(job.getClass()).usingJobData("param", param != null ? param : JOB_PARAMS.getOrDefault(className, "")).build();
        job.execute(new JobExecutionContextImpl(null, new TriggerFiredBundle(detail, (OperableTrigger) TriggerBuilder.newTrigger().build(),
                null, false, new java.util.Date(), null, null, null), job));
    }

    /** the display value of a registered form UI component for a record, as the form engine asks it */
    public static Object formUIDisplayValue(String uiId, UserContext me, String boId) throws ReflectiveOperationException {
        FormUIPluginProfile p = FORM_UIS.get(uiId);
        AbstractUIComponent ui = (AbstractUIComponent) Class.forName(p.getClassName()).getConstructor(UIContext.class)
                .newInstance(new UIContext(me, boId));
        return ui.getDisplayVal();
    }

    public static AtFormulaPluginProfile getFormula(String name) {
        return FORMULAS.get(name);
    }

    public static ACCM getACType(String resourceType) {
        return AC_TYPES.get(resourceType);
    }

    /** the profile of "aslp://appId/name", or null */
    public static ASLPPluginProfile getASLP(String aslp) {
        return ASLPS.get(aslp.startsWith("aslp://") ? aslp.substring(7) : aslp);
    }

    /** runs "aslp://appId/name" with the parameters, as the platform does for an app's call */
    public static ResponseObject callASLP(String aslp, Map<String, Object> params) {
        ASLPPluginProfile p = getASLP(aslp);
        if (p == null) {
            return ResponseObject.newErrResponse("ASLP不存在:" + aslp);
        }
        try {
            ASLP service = (ASLP) Class.forName(p.getClassName(), true, p.getAppContext().getBindClassLoader())
                    .getDeclaredConstructor().newInstance();
            return service.call(params);
        } catch (ReflectiveOperationException e) {
            return ResponseObject.newErrResponse("ASLP无法创建:" + p.getClassName() + " " + e);
        }
    }

    /** hands a task event (TASK_CREATE, TASK_COMPLETE, TASK_DELETE, TASK_DELEGATE) to every registered process public event listener */
    public static void fireProcessEvent(String eventName, com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task,
            com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance pi, String uid) {
        com.evvalio.bpms.form.engine.FormContext ctx = new com.evvalio.bpms.form.engine.FormContext(
                com.evvalio.bpms.server.UserContext.fromUID(uid), pi);
        for (com.evvalio.apps.resource.plugin.profile.ProcessPublicEventPluginProfile p : new ArrayList<>(PROCESS_LISTENERS)) {
            try {
                ((com.evvalio.bpms.bpmn.engine.listener.ProcessPubicListener) Class.forName(p.getClassName(), true,
                        p.getAppContext().getBindClassLoader()).getDeclaredConstructor().newInstance()).call(eventName, task, ctx);
            } catch (Exception e) {
                com.evvalio.apps.lifecycle.log.AppsLogger.err(p.getAppContext(), "流程事件" + eventName + "处理失败:" + p.getClassName() + " " + e);
            }
        }
    }

    /** the app of a registered command, or null */
    public static AppContext getAppOfCommand(String cmd) {
        java.lang.reflect.Method m = cmd == null ? null : COMMANDS.get(cmd);
        return m == null ? null : getAppOfClass(m.getDeclaringClass().getName());
    }

    /** the app whose package holds the class, or null */
    public static AppContext getAppOfClass(String className) {
        String found = null;
        for (Map.Entry<String, String> e : PACKAGES.entrySet()) {
            if (className.startsWith(e.getValue() + ".") && (found == null || e.getValue().length() > PACKAGES.get(found).length())) {
                found = e.getKey();
            }
        }
        return found == null ? null : APPS.get(found);
    }
}
