/*
 * Web actions for report tasks: download, preview, log download and clone. Each loads the task by
 * id. When high security and its file-security switch are both on, it checks the user's output
 * permission and returns that error JSON if the check fails. Otherwise it hands the work to
 * OutputDCFileProcessor or OutputAPIManager. Each action returns a ResponseObject serialized as a
 * string, with a generic error response when the task is unknown or an exception is caught.
 */
package com.jalmevik.apps.coe.pal.output.zd;

import com.evvalio.apps.coe.pal.pal.output.OutPutReportWeb;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONObject;

@Controller
public class ReportPrController {
    @Mapping("com.jalmevik.user.apps.coe.pal.output.zd_downloadreport")
    public String downloadReport(UserContext me, String id){// 下载报告
    	OutputTaskModel model = new OutputTask().getTaskReportById(id);
        ResponseObject ro = null;
        JSONObject json = new JSONObject();
        if (model != null) {
        	// Regeneration of the "步骤横表" task below happens only while high security is on, even
        	// when the file-security switch is off.
        	if (HighSecurityUtil.isON()) {
        		if(HighSecurityUtil.fileSecuritySwitch()) {//只在下载、预览时进行鉴权
    				ResponseObject securityPermission = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(me,model);
    				if(securityPermission.isErr()) return securityPermission.toString();
        		}
				
				String taskName = model.getTaskName();//任务名称
				if ("步骤横表".equals(taskName)) {
					String uuid = UUIDGener.getUUID();
					model.setUserId(me.getUID());
					OutputAPIManager.getInstance().reGennerReport(me,model,uuid);
					// The report is regenerated for the current user under a new UUID, and the id
					// is swapped so that the download below packs the fresh output folder.
					id = uuid;
				}
			}
            try {
                ro = ResponseObject.newOkResponse();
                // An output folder that does not exist yields an OK response whose url is an empty
                // string.
                json.put("url", OutputDCFileProcessor.getReportDownloadURL(model.getWsId(), id, model.getProfileId(), me,model.getTaskName()));
                ro.setData(json);
            } catch (Exception e) {
                ro = ResponseObject.newErrResponse();
                e.printStackTrace();
            }
        }
        if (ro == null) {
            ro = ResponseObject.newErrResponse();
        }
        return ro.toString();
    }
    
    @Mapping("com.jalmevik.user.apps.coe.pal.output.zd_previewreport")
    public String previewReport(UserContext me, String id){// 预览报告
    	OutputTaskModel model = new OutputTask().getTaskReportById(id);
        ResponseObject rs = ResponseObject.newOkResponse() ;
        // A task id that does not exist returns the initial OK response with no data.
        if (model != null) {
        	if(HighSecurityUtil.isON()&&HighSecurityUtil.fileSecuritySwitch()) {//只在下载、预览时进行鉴权
        		ResponseObject securityPermission = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(me,model);
        		if(securityPermission.isErr()) return securityPermission.toString();
        	}
        	try {
				// The processor already returns serialized JSON, covering its own error cases, so
				// it is passed through unchanged.
				return OutputDCFileProcessor.doPreviewReport(model.getWsId(), id, model.getProfileId(), me);
			} catch (Exception e) {
				rs = ResponseObject.newErrResponse();
				e.printStackTrace();
			}
        }
        return rs.toString();
    }
    
    @Mapping("com.jalmevik.user.apps.coe.pal.output.zd_downloadlog")
    public String downloadLog(UserContext me, String id){// 下载日志
        OutputTaskModel model = new OutputTask().getTaskReportById(id);
        ResponseObject ro = null;
        JSONObject json = new JSONObject();
        if (model != null) {
        	if(HighSecurityUtil.isON()&&HighSecurityUtil.fileSecuritySwitch()) {//只在下载、预览时进行鉴权
        		ResponseObject securityPermission = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(me,model);
        		if(securityPermission.isErr()) return securityPermission.toString();
        	}
            try {
                ro = ResponseObject.newOkResponse();
                json.put("url", OutputDCFileProcessor.getReportLogDownloadURL(model.getWsId(), id, model.getProfileId(), me,model.getTaskName()));
                ro.setData(json);
            } catch (Exception e) {
                ro = ResponseObject.newErrResponse();
                e.printStackTrace();
            }
        }
        if (ro == null) {
            ro = ResponseObject.newErrResponse();
        }
        return ro.toString();
    }
    
    @Mapping("com.jalmevik.user.apps.coe.pal.output.zd_clonetask")
    public String cloneTask(UserContext me, String id,String teamId,String wsid){// 复制任务
    	ResponseObject ro = null;
		// The permission check runs only when the task exists; an unknown id goes straight to
		// cloning.
		if (HighSecurityUtil.isON() && HighSecurityUtil.fileSecuritySwitch()) {// 鉴权
			OutputTaskModel model = new OutputTask().getTaskReportById(id);
			if (null != model) {
				ResponseObject securityPermission = PALRepositoryQueryAPIManager.getInstance()
						.checkOutputSecurityPermission(me, model);
				if (securityPermission.isErr())
					return securityPermission.toString();
			}
		}
        
        try {
        	OutputAPIManager.getInstance().cloneTask(me.getUID(),id);
        	OutPutReportWeb outPutReport = new OutPutReportWeb(me);
        	// After cloning, the task count for the workspace and team is returned as "totalPage"
        	// so the caller can refresh its list.
        	int total = outPutReport.getCountTotal(wsid, teamId);
        	JSONObject json = new JSONObject();
        	json.put("totalPage", total);
            ro = ResponseObject.newOkResponse();
            ro.setData(json);;
        } catch (Exception e) {
            ro = ResponseObject.newErrResponse();
            e.printStackTrace();
        }
        return ro.toString();
    }
    
}
