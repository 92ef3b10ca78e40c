/*
 * File processor for the report app's document storage, with static helpers used by the report
 * controller. They find a task's output folder through OutputAPIManager by workspace, task id and
 * profile id. Two helpers zip that folder into a temporary "output" context and return its
 * download URL. The third finds the generated .doc file and asks the online-document app for a
 * preview URL. An audit entry is written only when the PAL app's IS_RECORD_OP_LOG property is
 * true.
 */
package com.jalmevik.apps.coe.pal.output.zd;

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

public class OutputDCFileProcessor extends AbstFileProcessor implements FileProcessorListener {
    /**
     * Returns an empty string when the task's output folder does not exist, so callers receive an
     * OK response with an empty url.
     */
    public static String getReportDownloadURL(String wsId, String id, String profileId, UserContext userContext, String taskName) throws Exception {// 打包报告文件并返回下载地址
        UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
        if (file.exists()) {
            DCContext dcContext = null;
            DCUtil.getInstance();
            dcContext = DCUtil.createTempFileContext("com.jalmevik.user.apps.coe.pal.output.zd", "output", id, "zip");
            dcContext.setFileName(taskName + ".zip");//下载的文件名
            File ff = new File(dcContext.getFilePath());
            // The temporary zip is named after the task for the user, but the "log" entry and any
            // config.txt files are left out of it.
            UtilFile.zipCompressExcludeName(file.getPath(), ff, "log,**/config.txt");
            dcContext.setSession(userContext);
			if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {//是否记录操作日志
				CoEOpLogAPI.auditOkOp(userContext,"PAL应用中心","download","下载报告手册文档");//审计日志
			}
			return dcContext.getDownloadURL();
        }
		return "";
    }
    
    /**
     * Returns the JSON text of a ResponseObject. On success it carries "url" and "filename". A
     * missing folder, a missing .doc file or an unavailable or failed conversion service gives an
     * error response.
     */
    public static String doPreviewReport(String wsId, String id, String profileId, UserContext me) throws Exception {
    	UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
    	String appId = "com.jalmevik.user.apps.coe.pal.output.zd";
        ResponseObject result = ResponseObject.newOkResponse();
    	if (file.exists()) {
    		 File[] fileList = file.listFiles();
    		 // An existing but empty folder, or a null reply from the preview call, leaves the OK
    		 // response without a url.
    		 if(fileList.length>0) {
    			 File docFile = null;
    			 for(File tmpFile :fileList) {
    				 // The extension is the text after the last dot and must equal "doc" exactly:
    				 // "report.doc" matches, "report.docx" and "REPORT.DOC" do not. The first
    				 // match in listing order is used.
    				 if(tmpFile.isFile()&&"doc".equals(tmpFile.getName().substring(tmpFile.getName().lastIndexOf(".") + 1))) {
    					 docFile =tmpFile; 
    					 break;
    				 }
    			 }
    			 if(docFile==null) return ResponseObject.newErrResponse("没有找到文件").toString();
    			 // The preview depends on the online-document app; when it is inactive, no
    			 // conversion is attempted.
    			 if(!SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")){
    				 result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员"); //如果aslp://onlinedoc服务不可用，则返回提示
    			 }else{
	    			 String filename = docFile.getName();//文件名称
	    			 //构造aslp的设置参数
	                 DCContext sourceDc = new DCContext(me, DCProfileManager.getDCProfile(appId, "output"),appId, wsId, id, filename);
	                 Map<String,Object> aslpParams = new HashMap<String,Object>();
	                 aslpParams.put("sid", me.getSessionId());//当前操作用户
	                 aslpParams.put("fileNameOriginal", filename);
	                 aslpParams.put("sourceDc", sourceDc);
	                 aslpParams.put("isShowDefaultToolbar", "false");//不显示默认的工具条    
	                 aslpParams.put("isEncrypt", true);//保护模式
	                 aslpParams.put("isCopy", "true");//允许复制
	                 aslpParams.put("isPrint", "false");//禁止|关闭打印
	                 aslpParams.put("isDownload", "false");//禁止|关闭下载
	                 AppAPI appAPI = SDK.getAppAPI();
	                 ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(appId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);//将转换服务调用完成，返回ResponseObject
	                //判断响应结果
	                if (responseObject != null) {
	                    if (responseObject.isOk()) {
	                    	String url = responseObject.get("url").toString();
	                    	result.put("url", url);
	                    	result.put("filename", filename);
	                    	if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {//是否记录操作日志
	                    		CoEOpLogAPI.auditOkOp(me,"PAL应用中心","access","访问报告手册文档");//审计日志
	                    	}
	                    } else {//如果不成功，相应提示
	                        result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员"); 
	                    }
	                } 
    			 }
             }
    	}else {
    		result = ResponseObject.newErrResponse("没有可预览文件"); 
    	}
		return result.toString();
    }
    
    /**
     * Works like getReportDownloadURL, but the download is always named log.zip, taskName is not
     * used, and the folder is packed with zipCompress and the "log" argument.
     */
    public static String getReportLogDownloadURL(String wsId, String id, String profileId, UserContext userContext, String taskName) throws Exception {// 打包日志文件并返回下载地址
        UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
        if (file.exists()) {
            DCContext dcContext = null;
            DCUtil.getInstance();
            dcContext = DCUtil.createTempFileContext("com.jalmevik.user.apps.coe.pal.output.zd", "output", id, "zip");
            dcContext.setFileName("log.zip");//下载的文件名
            File ff = new File(dcContext.getFilePath());
            UtilFile.zipCompress(file.getPath(), ff, "log");
            dcContext.setSession(userContext);
            if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)) {//是否记录操作日志
            	CoEOpLogAPI.auditOkOp(userContext,"PAL应用中心","download","下载报告手册文档日志");//审计日志
            }
            return dcContext.getDownloadURL();
        }
		return "";

    }
}
