/*
 * Builds download links for output reports and their attachments. outputReportDownload finds the
 * generated task folder and picks its first .doc file. It maps that file's name to a portal URL
 * under an output app chosen from the repository's method id, then adds one entry per upload
 * stored for that repository. getzipURL returns a single report download URL, and it regenerates
 * step cross-table tasks first.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 任务输出下载
 */
public class DownloadUtil {
	
	/**
	 * 获取输出报告及流程附件的下载地址（文件名 -> 下载地址）
	 * @param _uc
	 * @param taskId
	 * @param ruuid
	 * @return
	 */
	public LinkedHashMap<String ,String> outputReportDownload(UserContext _uc, String taskId, String ruuid) {

		// Insertion order is kept, so the report entry comes before the attachments. An attachment
		// with the same file name replaces the earlier URL but keeps its position.
		LinkedHashMap<String ,String> map = new LinkedHashMap<>();
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		ResponseObject result = ResponseObject.newOkResponse();
		
		if(model != null) {
			try {
				UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());

				if (file.exists()) {
					File[] fileList = file.listFiles();
					// An empty task folder adds neither the report nor the attachments, and the
					// empty map is returned.
					if (fileList.length > 0) {
						File docFile = null;
						for (File file2 : fileList) {
							// The extension is the text after the last dot. Only a lowercase "doc"
							// matches, so .docx or .DOC files are passed over.
							if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
								docFile = file2;
								break;
							}
						}
						PALRepositoryModel plmodel = (PALRepositoryModel) PALRepositoryCache.getCache().get(ruuid);
						if(plmodel != null && docFile != null) {
							
							String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
							String methodId = plmodel.getMethodId();
							// Method ids containing "control" use the zd output app, those
							// containing "data" use bd, and all others keep pr. "control" is
							// tested first, so an id containing both gets zd.
							if (methodId.contains("control")) {
								sourceAppId = "com.jalmevik.user.apps.coe.pal.output.zd";
							} else if (methodId.contains("data")) {
								sourceAppId = "com.jalmevik.user.apps.coe.pal.output.bd";
							}
							String filename = docFile.getName();
							
							DCContext  sourceDc =  new DCContext(_uc,DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
							// Every "./" in the relative download URL is removed before it is
							// joined to the portal URL and "/r/".
							String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/" + sourceDc.getDownloadURL().replace("./", "");
							map.put(filename, downUrl);
						}
						
						String sql_upfile = "select * from APP_ACT_COE_PAL_UPFILE where palrepositoryid in (select ID from APP_ACT_COE_PAL_REPOSITORY  where ID= ?)";
						// Attachment rows are those whose palrepositoryid equals ruuid, and each
						// row's type, name, repository and shape rebuild the upload's storage
						// context.
						List<RowMap> maps = DBSql.getMaps(sql_upfile, new Object[] {ruuid});
						
						UpfileWeb upfileWeb = new UpfileWeb(_uc);
						for(RowMap row : maps) {
							UpfileModel upfileModel = new UpfileModel();
							upfileModel.setType(row.getString("FILETYPE"));
							upfileModel.setFileName(row.getString("FILENAME"));
							upfileModel.setPl_uuid(row.getString("PALREPOSITORYID"));
							upfileModel.setShape_uuid(row.getString("SHAPEID"));
							DCContext dcContexts = upfileWeb.getDCContext(upfileModel);
							String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/" + dcContexts.getDownloadURL().replace("./", "");
							map.put(row.getString("FILENAME"), downUrl);
						}
						return map;
					}
				} else {
					result = ResponseObject.newErrResponse("没有可预览文件");
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	public String getzipURL(String sid, String taskId, String title) {
		String reportDownloadURL = "";
		UserContext me = UserContext.fromSessionId(sid);
		
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		
		JSONObject stepModel = new JSONObject();
		if(model != null) {
			String taskName = model.getTaskName();
			// For a step cross-table task, the report is regenerated for the current user under a
			// new uuid, and that uuid replaces taskId for the download. The original model's wsId
			// and profileId are still used.
			if("步骤横表".equals(taskName)) {
				String uuid = UUIDGener.getUUID();
				model.setUserId(me.getUID());
				OutputAPIManager.getInstance().reGennerReport(me, model, uuid);
				taskId = uuid;
			}

			try {
				// The downloaded name is title followed by the task name. If building the URL
				// throws, the empty string is returned.
				reportDownloadURL = OutputDCFileProcessor.getReportDownloadURL(model.getWsId(), taskId, model.getProfileId(), me, title+model.getTaskName());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return reportDownloadURL;
	}
}
