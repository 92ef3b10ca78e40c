/*
 * Builds download and preview responses for the files an output task has produced. Each method
 * first resolves the task's folder through OutputAPIManager from the workspace, task and profile
 * ids. The two download methods zip that folder into a temporary file-store context and return its
 * download URL. The preview method finds a .doc file and asks the online document app over ASLP
 * for a preview URL. Audit entries are written only when the PAL app's IS_RECORD_OP_LOG property
 * is true.
 */
package com.jalmevik.apps.coe.pal.output.bd;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.FileProcessorListener;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 
 * 类功能说明：自定义扩展一个文件存储处理器DCProcessor
 * 
 */
public class OutputDCFileProcessor extends AbstFileProcessor implements FileProcessorListener {

	/**
	 * @param wsId		对应的工作空间id
	 * @param taskId	对应的任务id
	 * @param profileId	对应的类型
	 * @param _uc		用户上下文
	 * @param taskName	任务名称
	 * @return
	 * @throws Exception
	 */
	public static String getReportDownloadURL(String wsId,String taskId,String profileId,UserContext _uc,String taskName)
		throws Exception {
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, taskId, profileId);
		if(file.exists()){
			DCContext dcContext = null;
			DCUtil.getInstance();
			// The temp context is named by taskId with a zip suffix, and the visible file name
			// comes from the task name, so a task called "Q1" downloads as "Q1.zip".
			dcContext = DCUtil.createTempFileContext("com.jalmevik.user.apps.coe.pal.output.bd", "output", taskId,"zip");
			dcContext.setFileName(taskName+".zip");
			File ff = new File(dcContext.getFilePath());
			UtilFile.zipCompressExcludeName(file.getPath(), ff,"log,**/config.txt");
			// The user context is attached before getDownloadURL is called, which produces the
			// returned link.
			dcContext.setSession(_uc);
			//记录运维日志
			if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
				CoEOpLogAPI.auditOkOp(_uc,"PAL应用中心","download", "下载报告手册文档");
			}
			return dcContext.getDownloadURL();
		}
		// A missing folder yields an empty string rather than an exception. The caller still wraps
		// it as an ok response.
		return "";
	}
	
	/**
	 * 文档预览
	 * @param wsId
	 * @param taskId
	 * @param profileId
	 * @param _uc
	 * @throws Exception
	 */
	public static String doPreviewReport(String wsId,String taskId,String profileId,UserContext _uc)
			throws Exception {
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, taskId, profileId);
		ResponseObject result = ResponseObject.newOkResponse();
		if(file.exists()){
			File[] fileList = file.listFiles();
			// An empty folder skips this block, and the method returns the initial ok response
			// with no url.
			if(fileList.length>0){
				File docFile = null;
				for(File file2:fileList){
					// The text after the last dot must equal "doc" exactly, so ".docx" and ".DOC"
					// files are skipped. A name with no dot is compared whole. The first match in
					// listing order wins.
					if(file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".")+1))){
						docFile = file2;
						break;
					}
				}
				if(docFile == null){
					return ResponseObject.newErrResponse("没有找到文件").toString();	
				}
				
				//在线文档预览
				if(SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")){					
					String sourceAppId = "com.jalmevik.user.apps.coe.pal.output.bd";
					String filename = docFile.getName();
					// Points the preview source at the found file in the "output" repository under
					// wsId/taskId. This ties it to the "output" profile registered in Plugins.
					DCContext sourceDc =  new DCContext(_uc,DCProfileManager.getDCProfile(sourceAppId, "output"),sourceAppId, wsId, taskId, filename);
					Map<String, Object> aslpParams = new HashMap<String, Object>();
					aslpParams.put("sid",_uc.getSessionId());
					aslpParams.put("fileNameOriginal", filename);
					aslpParams.put("sourceDc", sourceDc);
					// The preview hides the default toolbar, allows copying, and blocks printing
					// and download. Every flag is passed as a string except isEncrypt, which is a
					// boolean.
					aslpParams.put("isShowDefaultToolbar", "false");
					aslpParams.put("isEncrypt", true);
					aslpParams.put("isCopy", "true");
					aslpParams.put("isPrint", "false");
					aslpParams.put("isDownload", "false");
					AppAPI appAPI = SDK.getAppAPI();
					ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId),"aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);
					
					// A null ASLP reply leaves result as the plain ok response without a url.
					if (responseObject!=null) {
						if(responseObject.isOk()){
							String url = responseObject.get("url").toString();
							result.put("url", url);
							result.put("filename", filename);
							if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
								CoEOpLogAPI.auditOkOp(_uc,"PAL应用中心","access", "访问报告手册文档");
							}
						}else{
							result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
						}
					}
				}else{
					// An inactive online document app gets the same message as a failed
					// conversion.
					result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
				}
			}
		}else{
			result = ResponseObject.newErrResponse("没有可预览文件");
		}
		return result.toString();
	}
	
	/**
	 * 文档操作日志下载
	 * @param wsId
	 * @param taskId
	 * @param profileId
	 * @param _uc
	 * @param taskName
	 * @return
	 * @throws Exception
	 */
	public static String getReportLogDownloadURL(String wsId,String taskId,String profileId,UserContext _uc,String taskName)
		throws Exception {
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, taskId, profileId);
		if(file.exists()){
			DCContext dcContext = null;
			DCUtil.getInstance();
			dcContext = DCUtil.createTempFileContext("com.jalmevik.user.apps.coe.pal.output.bd", "output", taskId,"zip");
			dcContext.setFileName("log.zip");
			File ff = new File(dcContext.getFilePath());
			// Unlike the report download, this passes "log" to zipCompress and always names the
			// file log.zip, whatever the task is called.
			UtilFile.zipCompress(file.getPath(), ff,"log");
			dcContext.setSession(_uc);
			//记录运维日志
			if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
				CoEOpLogAPI.auditOkOp(_uc,"PAL应用中心","download", "下载报告手册文档日志");
			}
			return dcContext.getDownloadURL();
		}
		return "";
	}
}
