/*
 * Serves the web actions for a workspace's asset-library backups: rendering the home page,
 * listing, creating, editing, deleting, restoring and exporting backups, each returning a
 * ResponseObject as a string. Backup records are read and written through the CoEPALBackup DAO,
 * while copying, restoring, deleting and exporting the data is handed to CoEPALBackupProcessor.
 * Creation and restore run on a new thread and return at once, so clients learn the outcome by
 * polling the record's state through getBackupState. Most actions write an audit entry only when
 * the app property IS_RECORD_OP_LOG is true.
 */
package com.evvalio.apps.coe.pal.pal.backup.web;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.backup.dao.CoEPALBackup;
import com.evvalio.apps.coe.pal.pal.backup.extend.CoEPALBackupProcessor;
import com.evvalio.apps.coe.pal.pal.backup.model.CoEPALBackupModel;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <pre>
 * title: PAL应用资产库备份
 * </pre>
 */
public class CoEPALBackupWeb extends ActionWeb {

	/**
	 * User context given at construction; it supplies the UID stamped on new backups and is passed
	 * to the processor, including from the background threads started below.
	 */
	private UserContext _uc;

	public CoEPALBackupWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * 功能描述:获取首页
	 * 
	 * @param wsId
	 *            工作空间id
	 * @return 首页页面
	 */
	public String getHomePage(String wsId) {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The session id and workspace id go into the template so the rendered page can call back
		// into these actions for the same workspace.
		macroLibraries.put("sid", super.getContext().getSessionId());
		macroLibraries.put("wsId", wsId);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.backup.home.html", macroLibraries);
	}

	/**
	 * 
	 * 功能描述 :获取指定空间的备份数据
	 * 
	 * @param wsId
	 *            空间id
	 * @return 资产库备份列表
	 */
	public String getBackupData(String wsId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		CoEPALBackup dao = new CoEPALBackup();
		List<CoEPALBackupModel> list = dao.getBackupListByWsId(wsId);
		JSONArray data = new JSONArray();
		// A null or empty list yields an empty JSON array in an ok response rather than an error.
		if (list != null && list.size() > 0) {
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (CoEPALBackupModel model : list) {
				// Starts from the model's full JSON, then overrides three fields: backupTime
				// formatted with the pattern above, userName resolved to alias names (empty when
				// there is no user id), and remark passed through replaceSpecialChart.
				JSONObject object = JSONObject.parseObject(model.toJson());
				object.put("backupTime", df.format(model.getBackupTime()));
				object.put("userName", model.getUserId() == null ? "" : SDK.getORGAPI().getUserAliasNames(model.getUserId()));
				object.put("remark", StringHandleUtil.replaceSpecialChart(model.getRemark()));
				data.add(object);
			}
		}
		ro.setData(data.toString());
		return ro.toString();
	}

	/**
	 * 
	 * 功能描述:保存资产库备份
	 * 
	 * @param wsId
	 *            空间id
	 * @param remark 资产库备份备注
	 * @return 资产库备份信息
	 */
	public String saveBackup(final String wsId, String remark) {
		ResponseObject ro = ResponseObject.newOkResponse();
		CoEPALBackupModel model = new CoEPALBackupModel();
		// The id is generated here so the same value is written to the new record and handed to
		// the background thread that fills that backup.
		String id = UUIDGener.getUUID();
		model.setId(id);
		model.setWsId(wsId);
		model.setRemark(remark);
		model.setUserId(_uc.getUID());
		CoEPALBackup dao = new CoEPALBackup();
		int r = dao.insert(model);
		// Only a positive insert count starts the data copy; it runs on its own thread, so this
		// response returns before the copy ends and does not report its result.
		if (r > 0) {
			
			new Thread(new Runnable() {
			    public void run() {
			    	CoEPALBackupProcessor manager = new CoEPALBackupProcessor();
			    	manager.backupData(_uc ,wsId,id);
				}
			}).start();
		
		} else {
			// The audit check below sits outside this branch, so it runs whether or not the insert
			// succeeded.
			ro.err();
		}
		if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
			CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "create", "新建资产库备份");
		}
		return ro.toString();
	}

	/**
	 * 
	 * 功能描述:删除资产库备份
	 * 
	 * @param wsId
	 *            空间id
	 * @param id 资产库备份id
	 * @return 是否删除成功
	 */
	public String deleteBackup(String wsId,String id) {
		ResponseObject ro = ResponseObject.newOkResponse();
		CoEPALBackupProcessor manager = new CoEPALBackupProcessor();
		// The processor removes the backup's data first; the record is deleted only when that
		// reports success, so a failed removal leaves the record in the list.
		boolean flag = manager.deleteBackup(_uc,wsId, id);
		if (!flag) {
			ro.err("删除失败" );
		} else {
			CoEPALBackup dao = new CoEPALBackup();
			dao.delete(id);
			if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
				CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "delete", "删除资产库备份");
			}
		}
		return ro.toString();
	}

	/**
	 * 
	 * 功能描述:恢复资产库备份
	 * 
	 * @param wsId
	 *            空间id
	 * @param id 资产库备份id
	 * @return 是否恢复成功
	 */
	public String recoverBackup(final String wsId, final String id) {
		ResponseObject ro = ResponseObject.newOkResponse();
		CoEPALBackup backupDao = new CoEPALBackup();
		CoEPALBackupModel backupModel = backupDao.getBackupModel(id);
		// The state is stored before the thread starts, so a client polling getBackupState sees
		// the change as soon as this method returns.
		backupModel.setState(3);
		backupDao.update(backupModel);
		new Thread(new Runnable() {
		    public void run() {
		    	try {
					// One-second pause before the restore starts; if interrupted, the trace is
					// printed and the restore still goes ahead.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
		    	CoEPALBackupProcessor manager = new CoEPALBackupProcessor();
		    	try {
					manager.recoverBackup(_uc,wsId, id);
				} catch (Exception e) {
					e.printStackTrace();
					CoEPALBackup backupDao = new CoEPALBackup();
					CoEPALBackupModel backupModel = backupDao.getBackupModel(id);
					backupModel.setState(5);
					backupDao.update(backupModel);
				}
			}
		}).start();
		// The audit entry is written when the restore is started, not when it finishes.
		if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
			CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "恢复", "恢复资产库备份");
		}
		return ro.toString();
	}

	/**
	 * 
	 * 功能描述:导出资产库备份
	 * 
	 * @param wsId
	 *            空间id
	 * @param id 资产库备份id
	 * @return 导出下载地址
	 * @throws Exception 
	 */
	public String getBackupExport(String wsId, String id) throws Exception {

		ResponseObject ro = ResponseObject.newOkResponse();
		String url = "";
		CoEPALBackupProcessor manager = new CoEPALBackupProcessor();
		// Any exception from the processor propagates out of this method, as it declares throws
		// Exception, so no audit entry is written in that case.
		url = manager.exportBackup(_uc,wsId, id);
		ro.put("downloadUrl", url);
		
		if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
			CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download", "下载资产库备份");
		}
		
		return ro.toString();
	}
	
	/**
	 * 
	 * 功能描述:获取资产库备份导出进度
	 * 
	 * @param wsId
	 *            空间id
	 * @param id 资产库备份id
	 * @return 导出进度
	 * @throws Exception 
	 */
	public String getBackupExportProgress(String wsId, String id) throws Exception {
		
		ResponseObject ro = ResponseObject.newOkResponse();
		String progress = "";
		CoEPALBackupProcessor manager = new CoEPALBackupProcessor();
		// The progress string is returned as the processor reports it; clients poll this with the
		// same workspace and backup ids.
		progress = manager.exportBackupProgress(_uc,wsId, id);
		ro.put("progress", progress);
		return ro.toString();
	}
	
	/**
	 * 
	 * 功能描述:获取资产库备份导出下载地址
	 * 
	 * @param wsId
	 *            空间id
	 * @param id 资产库备份id
	 * @return 下载地址
	 * @throws Exception 
	 */
	public String getBackupExportDownload(String wsId, String id) throws Exception {
		
		ResponseObject ro = ResponseObject.newOkResponse();
		String url = "";
		CoEPALBackupProcessor manager = new CoEPALBackupProcessor();
		// Returns the processor's download address for an export already started through
		// getBackupExport.
		url = manager.exportBackupDownload(_uc,wsId, id);
		ro.put("downloadUrl", url);
		return ro.toString();
	}

	/**
	 * 功能描述:资产库动作状态
	 * 
	 * @param id 资产库备份id
	 * @return 状态
	 */
	public String getBackupState(String wsId, String id) {

		ResponseObject ro = ResponseObject.newOkResponse();
		CoEPALBackup dao = new CoEPALBackup();
		CoEPALBackupModel model = dao.getBackupModel(id);
		// The stored state integer is what clients poll after saveBackup and recoverBackup start
		// their background work.
		ro.put("state", model.getState());
		return ro.toString();
	}

	/**
	 * 功能描述:修改资产库备份备注
	 * 
	 * @param id      资产库备份id
	 * @param remark  资产库备份备注
	 * @return 修改结果
	 */
	public String updateBackup(String id, String remark) {
		// The success message is prepared up front and replaced by an error response when no
		// record exists for the id.
		ResponseObject ro = ResponseObject.newOkResponse("修改成功");
		CoEPALBackup dao = new CoEPALBackup();
		CoEPALBackupModel model = dao.getBackupModel(id);
		if (model != null) {
			model.setRemark(remark);
			dao.update(model);
			if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
				CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "update", "更新资产库备份");
			}
			return ro.toString();
		} else {
			ro = ResponseObject.newErrResponse("修改失败");
			return ro.toString();
		}
		
	}
	
	/**
	 * 
	 * 功能描述 :获取指定空间的备份数据
	 * 
	 * @param wsId
	 *            空间id
	 * @return 资产库备份列表
	 */
	public String getPalPlWsBackupData(String wsId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		CoEPALBackup dao = new CoEPALBackup();
		List<CoEPALBackupModel> list = dao.getBackupListByWsId(wsId);
		JSONArray data = new JSONArray();
		if (list != null && list.size() > 0) {
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			for (CoEPALBackupModel model : list) {
				JSONObject object = new JSONObject();
				object.put("id", model.getId());
				object.put("time", UtilDate.datetimeFormat(model.getBackupTime()));
				String user = "";
				// The user label is empty when the record has no user id, the raw user id when the
				// org API finds no such user, and the user names otherwise.
				if(!UtilString.isEmpty(model.getUserId())){
					UserModel userModel = SDK.getORGAPI().getUser(model.getUserId());
					if(userModel == null){
						user = model.getUserId();
					}else{
						user = SDK.getORGAPI().getUserNames(model.getUserId());
					}
				}
				
				object.put("user",user );
				// Double quotes in the remark become the &quot; entity; unlike getBackupData, each
				// entry carries only id, time, user, remark and state.
				object.put("remark",model.getRemark().replace("\"", "&quot;") );
				object.put("state",model.getState() );
				data.add(object);
			}
		}
		ro.setData(data.toString());
		return ro.toString();
	}

}
