// Stand-in for the platform: the BPMN process designer's history and version commands, on the files that
// BPMNIO keeps (BPMNFile).
package com.evvalio.bpms.bpmn.modeler.designer;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.helper.BPMNFile;
import com.evvalio.bpms.bpmn.modeler.util.BPMNErrorUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.exception.BPMNDefException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class ProcessBPMNDesignerWeb extends ActionWeb {

    public ProcessBPMNDesignerWeb(UserContext uc) {
        super(uc);
    }

    /** the definition's history versions: data.versions [{ver}] from 1 up to the last saved one */
    public String historyVersions(String appId, String processDefId) {
        JSONArray versions = new JSONArray();
        BPMNFile file = BPMNFile.getInstance(appId, processDefId);
        for (int ver = 1; file.getFile(ver, ".json").isFile(); ver++) {
            JSONObject v = new JSONObject();
            v.put("ver", ver);
            versions.add(v);
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("versions", versions);
        return ro.toString();
    }

    /** the definition (history ver, 0 the current one) in data */
    public String getDefine(String appId, String processDefId, String op, int ver) {
        try {
            JSONObject define = BPMNFile.getInstance(appId, processDefId).parseBPMN(op, ver).getJson();
            ResponseObject ro = ResponseObject.newOkResponse();
            ro.put("data", define);
            return ro.toString();
        } catch (BPMNDefException e) {
            return ResponseObject.newErrResponse(e.getMessage()).toString();
        }
    }

    /** op "restoreversion|versionId|n": history n becomes the current definition */
    public String restoreVersion(String appId, String processDefId, String op) {
        String[] parts = op.split("\\|");
        int ver = Integer.parseInt(parts[parts.length - 1]);
        BPMNFile file = BPMNFile.getInstance(appId, processDefId);
        try {
            file.write(0, ".json", file.parseBPMN(op, ver).getJson().toJSONString());
            ProcessDefinition model = ProcessDefCache.getInstance().get(processDefId);
            if (model != null) {
                model.touch(getContext().getUID());
            }
            return ResponseObject.newOkResponse().toString();
        } catch (BPMNDefException e) {
            return BPMNErrorUtil.getErrorJSON(e);
        }
    }
}
