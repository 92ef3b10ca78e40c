// Stand-in for the platform: the opinion menu of a task as radio buttons on a form page.
package com.evvalio.bpms.client.form;

import com.evvalio.bpms.bpmn.engine.cache.util.UserTaskDefUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;
import com.evvalio.bpms.bpmn.engine.model.run.TaskCommentTempModel;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;

public class UserTaskCommentWeb {

    public String getCommentHtml(UserContext me, TaskInstance task, TaskCommentTempModel temp, String activityDefId, boolean isHiddenMenu,
            int positionOption, int num, boolean isInitTaskOpen) {
        StringBuilder html = new StringBuilder();
        if (isHiddenMenu) {
            return "";
        }
        for (CommentModel c : UserTaskDefUtil.getOpinionList(task.getProcessDefId(), activityDefId)) {
            boolean checked = temp == null ? c.isDefault() : c.getActionName().equals(temp.getActionName());
            html.append("<label><input type='radio' name='commentOption").append(num).append("' value='")
                    .append(Html.encodeForHTMLAttribute(c.getActionName())).append("'").append(checked ? " checked='checked'" : "")
                    .append(">").append(Html.escape(c.getActionName())).append("</label>");
        }
        return html.toString();
    }
}
