// Stand-in for the platform: the form engine is not rebuilt. An app binds its process forms in
// <appId>/engine.xml: <process id title category main grid (its grids' BOs, comma-separated)> with the <listener type> classes
// (beforeLoad, afterLoad, beforeSave, afterSave, beforeRemove, afterRemove, toolbar, gridFilter,
// processAfterRemove, processAfterComplete; a taskAfterComplete listener may name its user task in
// activity) and the toolbar's <button label> classes; and its data windows (<dw>, see DWCache).
// The engine runs those listeners where the platform's engine would: BOAPI's writes run the save and
// remove listeners, ProcessAPI.deleteById the process after-remove listener, openForm the load, toolbar
// and grid listeners while it renders a plain form page, runButton a toolbar button's listener, saveTaskForm
// (a task's form save) the save listeners of the main record.
// A <listener activity="<user task id>"> runs only for that user task: the task events taskAfterCreate (TaskAPI makes
// the task) and taskBeforeComplete (TaskAPIManager completes it; an interrupting one that answers false stops it),
// and the form listeners of the task form (FormAPI.getFormMainPage).
package com.evvalio.bpms.form.engine;

import com.alibaba.fastjson.JSON;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.design.cache.BOCache;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridFilterListener;
import com.evvalio.bpms.bpmn.engine.listener.FormGridRowLookAndFeel;
import com.evvalio.bpms.bpmn.engine.listener.FormToolbarBuilderListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.ValueListenerInterface;
import com.evvalio.bpms.bpmn.engine.model.def.ext.ButtonModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.form.design.model.FormItemModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSException;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.exception.AWSObjectNotFindException;
import com.evvalio.host.HostRegistry;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.BOQueryAPI;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.InputStream;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FormEngine {
    private static final Map<String, Element> BINDINGS = new ConcurrentHashMap<>();
    /** the user task whose event or form is being handled: a <listener activity=".."> runs only for it */
    private static final ThreadLocal<String> ACTIVITY = new ThreadLocal<>();

    private FormContext context;

    public FormEngine() {
    }

    /** the engine of one opened form (process instance, task, open state, page) */
    public FormEngine(UserContext uc, String processInstId, String taskInstId, int openState, int currentPage) {
        this.context = new FormContext(uc, SDK.getProcessAPI().getInstanceById(processInstId));
    }

    public FormContext getContext() {
        return context;
    }

    /** saves one row of a grid of the form: formItemDefId names the grid's BO, formData holds the row's fields (JSON) */
    public void saveCommonGridRowData(FormContext ctx, String formItemDefId, String rowBoId, String formData, boolean isCreate,
                                      String a, String b, String c, boolean d) {
        BO bo = new BO().setAll(com.alibaba.fastjson.JSON.parseObject(formData));
        bo.setId(rowBoId);
        if (isCreate) {
            SDK.getBOAPI().create(formItemDefId, bo, ctx.getProcessInstance(), ctx.getUserContext());
        } else {
            SDK.getBOAPI().update(formItemDefId, bo);
        }
    }

    /** the <tag> elements of the app's engine.xml */
    public static List<Element> elements(String appId, String tag) {
        List<Element> l = new ArrayList<>();
        Element root = BINDINGS.computeIfAbsent(appId, FormEngine::read);
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            l.add((Element) nodes.item(i));
        }
        return l;
    }

    /** the BOs of the app's process forms */
    public static List<String> getBONames(String appId) {
        List<String> l = new ArrayList<>();
        for (Element p : elements(appId, "process")) {
            l.addAll(bos(p));
        }
        return l;
    }

    /** the BOs of the process's form (main first), empty when it binds none */
    public static List<String> getFormBONames(String processDefId) {
        Element p = process(processDefId);
        return p == null ? new ArrayList<>() : bos(p);
    }

    /** {appId, title, category} of the form that holds the BO, or null */
    public static String[] getBOOwner(String boName) {
        for (AppContext app : HostRegistry.getApps()) {
            for (Element p : elements(app.getId(), "process")) {
                if (bos(p).contains(boName)) {
                    return new String[]{app.getId(), p.getAttribute("title"), p.getAttribute("category")};
                }
            }
        }
        return null;
    }

    /** runs the listener of that type of the form that holds the BO, when the record belongs to a process instance */
    public static void fire(String type, String boName, BO bo, ProcessInstance pi, String uid, Connection conn) {
        Element p = pi == null ? null : process(pi.getProcessDefId());
        if (p == null || !bos(p).contains(boName) || listener(p, type) == null) {
            return;
        }
        FormContext ctx = new FormContext(user(uid, pi), pi);
        ctx.setParameter("$BONAME", boName);
        ctx.setParameter("$BOID", bo.getId());
        ctx.setParameter("$FORMDATA", bo);
        ctx.setParameter("$CONNECTION", conn);
        if (type.equals("afterRemove")) {
            ctx.setParameter("$REMOVED_BO", bo);
        }
        run(p, type, ctx);
    }

    /** runs the process listener of that type (processAfterRemove) */
    public static void fireProcess(String type, ProcessInstance pi, String uid) {
        Element p = process(pi.getProcessDefId());
        if (p != null && listener(p, type) != null) {
            run(p, type, new FormContext(user(uid, pi), pi));
        }
    }

    /** the form page of the BO's record (boId null: the main record of the instance, or a new record of a grid) */
    public static String openForm(UserContext uc, ProcessInstance pi, String boName, String boId) {
        Element p = process(pi.getProcessDefId());
        if (p == null) {
            throw new AWSObjectNotFindException("流程未绑定表单:" + pi.getProcessDefId());
        }
        boolean main = boName.equals(p.getAttribute("main"));
        BO bo = boId != null ? SDK.getBOAPI().get(boName, boId)
                : main ? SDK.getBOAPI().query(boName).detailByBindId(pi.getId()) : null;
        FormContext ctx = context(uc, pi, boName, bo != null ? bo.getId() : boId != null ? boId : UUIDGener.getUUID());
        run(p, "beforeLoad", ctx);
        List<BOItemModel> items = BOCache.getInstance().getBOItemList(BOCache.getInstance().getModelByEntityName(boName));
        Map<String, Object> tags = new LinkedHashMap<>();
        for (BOItemModel item : items) {
            if (!ctx.getPolicy("formHidden", boName).contains(item.getName())) {
                tags.put(item.getName(), field(ctx, boName, item.getName(), bo));
            }
        }
        tags.put("Evvalio", "<textarea id=\"formData\" style=\"display:none\">" + Html.escape(JSON.toJSONString(bo == null ? new BO() : bo)) + "</textarea>");
        ctx.setParameter("$TAGS", tags);
        ctx.setParameter("$BODATA", bo);
        run(p, "afterLoad", ctx);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>")
                .append(Html.escape(pi.getTitle())).append("</title></head><body>");
        if (main) {
            html.append("<div class=\"toolbar\">");
            for (ButtonModel b : buttons(p, ctx)) {
                html.append("<button type=\"button\">").append(Html.escape(b.getLabel())).append("</button>");
            }
            html.append("</div>");
        }
        html.append("<table class=\"form\">");
        for (BOItemModel item : items) {
            if (tags.containsKey(item.getName())) {
                html.append("<tr><td>").append(Html.escape(title(ctx, boName, item))).append("</td><td>")
                        .append(tags.get(item.getName())).append("</td></tr>");
            }
        }
        html.append("</table>").append(tags.get("Evvalio"));
        for (String g : main ? bos(p).subList(1, bos(p).size()) : new ArrayList<String>()) {
            html.append(grid(p, ctx, g));
        }
        return html.append("</body></html>").toString();
    }

    /** runs the listener of the toolbar button that the user sees on the instance's form */
    public static String runButton(UserContext uc, ProcessInstance pi, String label) throws Exception {
        Element p = process(pi.getProcessDefId());
        if (p == null) {
            throw new AWSObjectNotFindException("流程未绑定表单:" + pi.getProcessDefId());
        }
        BO bo = SDK.getBOAPI().query(p.getAttribute("main")).detailByBindId(pi.getId());
        FormContext ctx = context(uc, pi, p.getAttribute("main"), bo == null ? null : bo.getId());
        for (ButtonModel b : buttons(p, ctx)) {
            if (b.getLabel().equals(label)) {
                return ((ValueListenerInterface) newInstance(b.getListenerClass())).execute(ctx);
            }
        }
        throw new AWSForbiddenException("按钮不存在或无权使用:" + label);
    }

    private static List<ButtonModel> buttons(Element p, FormContext ctx) {
        List<ButtonModel> list = new ArrayList<>();
        for (Element b : children(p, "button")) {
            list.add(new ButtonModel(b.getAttribute("label"), b.getTextContent().trim()));
        }
        String toolbar = listener(p, "toolbar");
        return toolbar == null ? list : ((FormToolbarBuilderListener) newInstance(toolbar)).buttonFactory(ctx, list);
    }

    private static String grid(Element p, FormContext ctx, String grid) {
        ctx.setParameter("$BONAME", grid);
        List<BOItemModel> items = BOCache.getInstance().getBOItemList(BOCache.getInstance().getModelByEntityName(grid));
        List<String> columns = new ArrayList<>();
        for (BOItemModel item : items) {
            columns.add(item.getName());
        }
        if (ctx.getGridColumns(grid) != null) {
            columns.retainAll(ctx.getGridColumns(grid));
            columns.sort((a, b) -> ctx.getGridColumns(grid).indexOf(a) - ctx.getGridColumns(grid).indexOf(b));
        }
        columns.removeAll(ctx.getPolicy("gridHidden", grid));
        String filterClass = listener(p, "gridFilter");
        FormGridFilterListener filter = filterClass == null ? null : (FormGridFilterListener) newInstance(filterClass);
        List<String> heads = new ArrayList<>();
        for (String c : columns) {
            heads.add(title(ctx, grid, BOCache.getInstance().getBOItemModelByBOName(grid, c)));
        }
        String header = filter == null ? null : filter.getCustomeTableHeaderHtml(ctx, new FormItemModel(grid), heads);
        if (header == null) {
            StringBuilder h = new StringBuilder("<tr>");
            for (String t : heads) {
                h.append("<th>").append(Html.escape(t)).append("</th>");
            }
            header = h.append("<th></th></tr>").toString();
        }
        StringBuilder html = new StringBuilder("<table class=\"grid\" id=\"").append(grid).append("\">").append(header);
        String order = filter == null ? null : filter.orderByStatement(ctx);
        List<BO> rows = DBSql.query("SELECT * FROM " + grid + " WHERE BINDID=?" + (order == null ? "" : " ORDER BY " + order),
                BOQueryAPI::toBO, ctx.getProcessInstance().getId());
        for (BO row : rows) {
            BO read = new BO().setAll(row);
            FormGridRowLookAndFeel look = filter == null ? null : filter.acceptRowData(ctx, items, row);
            html.append("<tr id=\"").append(Html.escape(row.getId())).append("\">");
            for (String c : columns) {
                // a value that the grid filter set is its cell's HTML (e.g. a link), as the platform's grid shows it
                String v = row.getString(c);
                html.append("<td>").append(java.util.Objects.equals(v, read.getString(c)) ? Html.encodeForHTMLAttribute(v) : v).append("</td>");
            }
            html.append("<td>").append(look == null || look.isRemove() ? "删除" : "").append("</td></tr>");
        }
        return html.append("</table>").toString();
    }

    private static String field(FormContext ctx, String boName, String name, BO bo) {
        Object v = bo == null ? null : bo.get(name);
        boolean readOnly = ctx.getPolicy("formReadOnly", boName).contains(name) || ctx.getPolicy("formReadOnly", boName).contains(FormContext.WHOLE_FORM);
        return "<input type=\"text\" id=\"" + name + "\" name=\"" + name + "\" value=\"" + Html.encodeForHTMLAttribute(v == null ? "" : v.toString()) + "\""
                + (readOnly ? " readonly" : "") + (ctx.getPolicy("formNotNull", boName).contains(name) ? " required" : "") + "/>";
    }

    private static String title(FormContext ctx, String boName, BOItemModel item) {
        String t = ctx.getTitle(boName, item.getName());
        return t == null ? item.getTitle() : t;
    }

    private static FormContext context(UserContext uc, ProcessInstance pi, String boName, String boId) {
        FormContext ctx = new FormContext(uc, pi);
        ctx.setParameter("$BONAME", boName);
        ctx.setParameter("$BOID", boId);
        return ctx;
    }

    private static void run(Element p, String type, FormContext ctx) {
        String className = listener(p, type);
        if (className == null) {
            return;
        }
        Object l = newInstance(className);
        try {
            if (l instanceof InterruptListener) {
                if (!((InterruptListener) l).execute(ctx)) {
                    throw new AWSException("[" + type + "] " + className + " 中止了操作");
                }
            } else {
                ((ExecuteListener) l).execute(ctx);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AWSException(e.getMessage(), e);
        }
    }

    /** the user of the event: the request's own context (with its session) when it is that user's */
    private static UserContext user(String uid, ProcessInstance pi) {
        UserContext me = DispatcherRequest.getUserContext();
        if (uid != null) {
            return me != null && uid.equals(me.getUID()) ? me : UserContext.fromUID(uid);
        }
        return me != null ? me : UserContext.fromUID(pi.getCreateUser());
    }

    private static Element process(String processDefId) {
        for (AppContext app : HostRegistry.getApps()) {
            for (Element p : elements(app.getId(), "process")) {
                if (p.getAttribute("id").equals(processDefId)) {
                    return p;
                }
            }
        }
        return null;
    }

    private static List<String> bos(Element p) {
        List<String> l = new ArrayList<>(Arrays.asList(p.getAttribute("main")));
        for (String g : p.getAttribute("grid").split(",")) {
            if (!g.isEmpty()) {
                l.add(g);
            }
        }
        return l;
    }

    private static String listener(Element p, String type) {
        for (Element l : children(p, "listener")) {
            if (l.getAttribute("type").equals(type) && (l.getAttribute("activity").isEmpty() || l.getAttribute("activity").equals(ACTIVITY.get()))) {
                return l.getTextContent().trim();
            }
        }
        return null;
    }

    private static List<Element> children(Element p, String tag) {
        List<Element> l = new ArrayList<>();
        NodeList nodes = p.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++) {
            l.add((Element) nodes.item(i));
        }
        return l;
    }

    /** a listener class of an engine.xml (forms, data windows) */
    public static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AWSException("事件类无法创建:" + className, e);
        }
    }

    private static Element read(String appId) {
        try (InputStream in = FormEngine.class.getClassLoader().getResourceAsStream(appId + "/engine.xml")) {
            if (in == null) {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("engine");
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception e) {
            throw new AWSException("engine.xml无法读取:" + appId, e);
        }
    }

    /** runs the process's task listener of that type (taskAfterComplete) with the event's parameters */
    public static void fireTask(String type, ProcessInstance pi, String uid, Map<String, Object> params) {
        Element p = pi == null ? null : process(pi.getProcessDefId());
        Object task = params.get("$TASKINST");
        ACTIVITY.set(task instanceof com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance
                ? ((com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance) task).getActivityDefId() : null);
        try {
            if (p != null && listener(p, type) != null) {
                FormContext ctx = new FormContext(user(uid, pi), pi);
                params.forEach(ctx::setParameter);
                run(p, type, ctx);
            }
        } finally {
            ACTIVITY.remove();
        }
    }

    /** the form page of a task: the listeners bound to the task's user task (activity) run with the others */
    public static String openTaskForm(UserContext uc, ProcessInstance pi, com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task, String boName) {
        ACTIVITY.set(task == null ? null : task.getActivityDefId());
        try {
            return openForm(uc, pi, boName, null);
        } finally {
            ACTIVITY.remove();
        }
    }

    /** the form save of a task: the fields that its performer (or delegate) posts under the main BO's field names are
     *  written into the instance's main record through the BO API (created when there is none yet), so the save listeners
     *  run as for the task's form; answers the record's id */
    public static String saveTaskForm(UserContext uc, String processInstId, String taskInstId, Map<String, String> posted) {
        ProcessInstance pi = SDK.getProcessAPI().getInstanceById(processInstId);
        com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task = SDK.getTaskAPI().getActiveInstance(taskInstId);
        if (pi == null || task == null || !pi.getId().equals(task.getProcessInstId())) {
            throw new AWSObjectNotFindException("任务不存在或已结束:" + taskInstId);
        }
        if (!isPerformer(task, uc.getUID())) {
            throw new AWSForbiddenException("不是该任务的办理人:" + taskInstId);
        }
        Element p = process(pi.getProcessDefId());
        if (p == null) {
            throw new AWSObjectNotFindException("流程未绑定表单:" + pi.getProcessDefId());
        }
        String boName = p.getAttribute("main");
        BO bo = new BO();
        for (BOItemModel item : BOCache.getInstance().getBOItemList(BOCache.getInstance().getModelByEntityName(boName))) {
            if (posted.containsKey(item.getName())) {
                bo.set(item.getName(), posted.get(item.getName()));
            }
        }
        ACTIVITY.set(task.getActivityDefId());
        try {
            BO old = SDK.getBOAPI().query(boName).detailByBindId(pi.getId());
            if (old == null) {
                return SDK.getBOAPI().create(boName, bo, pi, uc);
            }
            SDK.getBOAPI().update(boName, bo.setId(old.getId()));
            return old.getId();
        } finally {
            ACTIVITY.remove();
        }
    }

    /** the user works the task: its target, or one of its delegates */
    public static boolean isPerformer(com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task, String uid) {
        return uid.equals(task.getTarget()) || (" " + task.getDelegateUser() + " ").contains(" " + uid + " ");
    }

    /** runs the task listener of that type (taskAfterCreate, taskBeforeComplete) bound to the task's user task; an
     *  interrupting one that answers false stops the action (AWSException) */
    public static void fireTaskEvent(String type, com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance task, ProcessInstance pi, String uid) {
        Element p = pi == null ? null : process(pi.getProcessDefId());
        if (p == null) {
            return;
        }
        ACTIVITY.set(task.getActivityDefId());
        try {
            if (listener(p, type) != null) {
                FormContext ctx = new FormContext(user(uid, pi), pi);
                ctx.setTaskInstance(task);
                run(p, type, ctx);
            }
        } finally {
            ACTIVITY.remove();
        }
    }
}
