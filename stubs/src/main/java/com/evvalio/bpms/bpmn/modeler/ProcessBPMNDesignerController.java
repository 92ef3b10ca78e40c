// Stand-in for the platform: the BPMN modeler's command controller. The modeler is not rebuilt; its
// properties page shows the process definition that the request names (processDefId) from ProcessDefCache.
package com.evvalio.bpms.bpmn.modeler;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;

public class ProcessBPMNDesignerController {

    public String getPropertiesPage(UserContext me, RequestParams params) {
        ProcessDefinition d = ProcessDefCache.getInstance().get(params.get("processDefId"));
        StringBuilder html = new StringBuilder("<html><body><table>");
        if (d != null) {
            html.append("<tr><td>ID</td><td>").append(Html.escape(d.getId())).append("</td></tr>")
                    .append("<tr><td>名称</td><td>").append(Html.escape(d.getName())).append("</td></tr>")
                    .append("<tr><td>应用</td><td>").append(Html.escape(d.getAppId())).append("</td></tr>")
                    .append("<tr><td>版本</td><td>").append(d.getVersionNo()).append("</td></tr>");
        }
        return html.append("</table></body></html>").toString();
    }
}
