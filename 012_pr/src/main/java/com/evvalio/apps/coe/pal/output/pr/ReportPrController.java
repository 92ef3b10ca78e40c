/*
 * Serves the HTTP actions for finished report tasks: downloading the report archive, previewing it
 * online, downloading the task log and cloning a task. Each action loads the task by id. When high
 * security and its file switch are both on, it first runs the repository permission check and
 * returns that check's error response unchanged on refusal. File work is delegated to
 * OutputDCFileProcessor, and its URL or preview response is wrapped into a JSON response string.
 */
package com.evvalio.apps.coe.pal.output.pr;

import com.evvalio.apps.coe.pal.output.pr.dc.OutputDCFileProcessor;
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
	
	/**
	 * 下载报告
	 * @param me
	 * @param id
	 * @return
	 */
	@com.evvalio.bpms.server.bind.annotation.Mapping("com.evvalio.apps.coe.pal.output.pr_downloadreport")
    public String downloadReport(UserContext me,String id){
		// The method starts from an error response, so an unknown id returns an error without
		// touching the file store.
		OutputTaskModel model=new OutputTask().getTaskReportById(id);
		ResponseObject ro=ResponseObject.newErrResponse();
		JSONObject json=new JSONObject();
		if(model!=null) {
            if (HighSecurityUtil.isON() ) {
                if(HighSecurityUtil.fileSecuritySwitch()) {
                    ResponseObject result = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(me, model);
                    if(result.isErr()){
                        return result.toString();
                    }
                }

                // Only under high security, a task with this name is regenerated for the current
                // user under a fresh UUID. id is then replaced, so the archive built below comes
                // from the new copy and not from the requested task.
                String taskName = model.getTaskName();
                if ("步骤横表".equals(taskName)) {
                    String uuid = UUIDGener.getUUID();
                    model.setUserId(me.getUID());
                    OutputAPIManager.getInstance().reGennerReport(me, model, uuid);
                    id = uuid;
                }
            }
			try {
				ro=ResponseObject.newOkResponse();
				// The URL is an empty string when the task's output directory does not exist, so a
				// missing directory still yields an OK response with an empty url.
				json.put("url", OutputDCFileProcessor.getReportDownloadURL(model.getWsId(),id,model.getProfileId(),me,model.getTaskName()));
				ro.setData(json);
			} catch (Exception e) {
				ro=ResponseObject.newErrResponse();
				e.printStackTrace();
			}
		}

		return ro.toString();
	}
	
	@com.evvalio.bpms.server.bind.annotation.Mapping("com.evvalio.apps.coe.pal.output.pr_previewreport")
    public String previewReport(UserContext me,String id){
		OutputTaskModel model=new OutputTask().getTaskReportById(id);
		ResponseObject rs=ResponseObject.newOkResponse();
		if(model!=null) {
            if (HighSecurityUtil.isON()) {
                if(HighSecurityUtil.fileSecuritySwitch()) {
                    ResponseObject result = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(me, model);
                    if(result.isErr()){
                        return result.toString();
                    }
                }

            }

			try {
				// On success the preview response from OutputDCFileProcessor is returned as is,
				// carrying either the viewer url and filename or its own error message. rs is used
				// only when this call throws or when no task matches id.
				return OutputDCFileProcessor.doPreviewReport(model.getWsId(),id,model.getProfileId(),me);
			} catch (Exception e) {
				rs=ResponseObject.newErrResponse();
				e.printStackTrace();
			}
		}
				
		return rs.toString();
	}

	@Mapping("com.evvalio.apps.coe.pal.output.pr_downloadlog")
	public String downloadLog(UserContext me,String id){
		OutputTaskModel model=new OutputTask().getTaskReportById(id);
		ResponseObject ro=ResponseObject.newErrResponse();
		JSONObject json=new JSONObject();
		if(model!=null) {
            if (HighSecurityUtil.isON()) {
                if(HighSecurityUtil.fileSecuritySwitch()) {
                    ResponseObject result = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(me, model);
                    if(result.isErr()){
                        return result.toString();
                    }
                }
            }
			try {
				ro=ResponseObject.newOkResponse();
				json.put("url", OutputDCFileProcessor.getReportLogDownloadURL(model.getWsId(),id,model.getProfileId(),me,model.getTaskName()));
				ro.setData(json);
			} catch (Exception e) {
				ro=ResponseObject.newErrResponse();
				e.printStackTrace();
			}
		}

		return ro.toString();
	}


    /**
     * 克隆篇清单
     * @param id
     * @return
     */
    @com.evvalio.bpms.server.bind.annotation.Mapping("com.evvalio.apps.coe.pal.output.pr_clonetask")
    public String cloneTask(UserContext me,String id,String teamId,String wsid){
        ResponseObject ro=null;

        if (HighSecurityUtil.isON() ) {
            if(HighSecurityUtil.fileSecuritySwitch()) {
                // The permission check needs the stored task, so the model is loaded only when
                // both security switches are on.
                OutputTaskModel model = new OutputTask().getTaskReportById(id);

                if (null != model) {
                    ResponseObject result = PALRepositoryQueryAPIManager.getInstance().checkOutputSecurityPermission(me, model);
                    if (result.isErr()) {
                        return result.toString();
                    }
                }
            }
        }
        try {
            OutputAPIManager.getInstance().cloneTask(me.getUID(),id);
            OutPutReportWeb outPutReport=new OutPutReportWeb(me);
            // The total from getCountTotal for the given workspace and team is sent back under the
            // key totalPage.
            int total = outPutReport.getCountTotal(wsid, teamId);
            JSONObject json=new JSONObject();
            json.put("totalPage",total);
            ro=ResponseObject.newOkResponse();

            ro.setData(json);
        } catch (Exception e) {
            // Any failure while cloning or counting yields a plain error response; the exception
            // is only printed.
            ro=ResponseObject.newErrResponse();
            e.printStackTrace();
        }

        return ro.toString();
    }
	
}
