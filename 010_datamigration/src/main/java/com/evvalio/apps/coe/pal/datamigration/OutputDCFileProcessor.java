/*
 * Static helpers that turn a PR report output folder into something a user can fetch;
 * OutputAPIManager finds the folder from the workspace, output instance id and profile id. Two
 * helpers zip that folder into a temporary DC file and return its download URL, or an empty string
 * when the folder is missing. One zip leaves out the log folder and config.txt files, and the
 * other keeps only the log folder. The preview helper takes the first .doc file in the folder,
 * asks the onlinedoc app over ASLP for a viewer URL, and returns a response string. On each
 * success an audit entry is written, but only when the IS_RECORD_OP_LOG property of the PAL app is
 * true.
 */
package com.evvalio.apps.coe.pal.datamigration;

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

public class OutputDCFileProcessor extends AbstFileProcessor implements FileProcessorListener
{
	/**
	 * 获得PR生成报告的下载路径
	 * @param id output实例id
	 * @param taskName 任务名称
	 */
	public static String getReportDownloadURL(String wsId,String id,String profileId, UserContext _uc,String taskName) throws Exception
	{
		// This is the output folder for the instance; if it does not exist, nothing is zipped.
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
		if(file.exists())
		{
			DCContext dcContext=null;
			DCUtil.getInstance();

			// The temp context is keyed by the output id with a zip suffix, then renamed after the
			// task, so a task called Q1 downloads as Q1.zip.
			dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");//创建时为临时文件
			dcContext.setFileName(taskName+".zip");
			File zipFile = new File(dcContext.getFilePath());
			// 参数1为文件夹路径 参数2为压缩文件 参数3为不需要压缩的文件夹或文件名称，多个之间用逗号分隔
			UtilFile.zipCompressExcludeName(file.getPath(), zipFile, "log,**/config.txt");
			
	        // The user context is attached before the download URL is built from this context.
	        dcContext.setSession(_uc);
	        
	        //是否记录访问操作日志
            boolean IS_RECORD_OP_LOG=SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false);
            // The property defaults to false, so no audit entry is written unless it is set.
            if(IS_RECORD_OP_LOG) {
            	CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download", "下载报告手册文档");
            }
	        
	        return dcContext.getDownloadURL();
		}
		// An empty string tells the caller that no report folder exists for this instance.
		return "";
	}
	
	/**
	 * 预览PR生成报告
	 */
	public static String doPreviewReport(String wsId,String id,String profileId, UserContext _uc) throws Exception 
	{
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
		// The result starts as an OK response; failure branches replace it with an error, and
		// success adds url and filename to it.
		ResponseObject result = ResponseObject.newOkResponse();
		if(file.exists())
    	{
			File[] fileList = file.listFiles();
			// If the folder exists but is empty, every step is skipped and the bare OK response,
			// with no url, is returned.
			if(fileList.length>0)
	    	{
	    		File docFile=null;//只取一个word做预览
	    		for(File listedFile:fileList)
	    		{
	    			// The extension is the text after the last dot and is compared
	    			// case-sensitively, so report.doc matches but report.DOC and report.docx do
	    			// not.
	    			if(listedFile.isFile() && ("doc").equals(listedFile.getName().substring(listedFile.getName().lastIndexOf(".")+1)))
	    			{
	    				docFile=listedFile;
	    				break;
	    			}
	    		}
	    		if(docFile==null){
					return ResponseObject.newErrResponse("没有找到文件").toString();
				}
	    		// Preview needs the onlinedoc app to be active; otherwise the
	    		// conversion-unavailable error is returned.
	    		if(SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc"))
	            {
	    			String sourceAppId="com.evvalio.apps.coe.pal.output.pr";//源文件的应用id
	    			String filename=docFile.getName();
					// The source context points the viewer at the file through the app id, the
					// output DC profile, the workspace, the output id and the file name.
					DCContext sourceDc=new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, wsId, id, filename);
					Map<String,Object> aslpParams=new HashMap<String,Object>();
					aslpParams.put("sid",_uc.getSessionId());
			        aslpParams.put("fileNameOriginal", filename);
			        aslpParams.put("sourceDc",sourceDc);
					// Viewer options: no default toolbar, encryption on, copying allowed, printing
					// and downloading off.
					aslpParams.put("isShowDefaultToolbar", "false");
		        	aslpParams.put("isEncrypt", true);
		        	aslpParams.put("isCopy", "true");
		        	aslpParams.put("isPrint", "false");
		        	aslpParams.put("isDownload", "false");
			        AppAPI appAPI = SDK.getAppAPI();
			        ResponseObject responseObject=appAPI.callASLP(appAPI.getAppContext(sourceAppId),"aslp://com.evvalio.apps.addons.onlinedoc/filePreview",aslpParams);

			        // A null ASLP response leaves the result as the plain OK response, with no
			        // url.
			        if(responseObject!=null)
			        {
			    		if(responseObject.isOk())
			    		{
			    			String url=responseObject.get("url").toString();
			    			result.put("url", url);
			    			result.put("filename", filename);
			    			
			    			//是否记录访问操作日志
                            boolean IS_RECORD_OP_LOG=SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false);
                            if(IS_RECORD_OP_LOG) {
                            	CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "access", "访问报告手册文档");
                            }
			    			
			    		}
			    		else
			    		{
			    			result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
			    		}
			        }
	            } else {
	            	result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
				}
	    	}
		} else {
			result = ResponseObject.newErrResponse("没有可预览文件");
		}
		
		return result.toString();
	}
	
	/**
	 * 获得PR生成日志的下载路径
	 * @param id output实例id
	 * @param taskName 任务名称
	 */
	public static String getReportLogDownloadURL(String wsId,String id,String profileId, UserContext _uc,String taskName) throws Exception
	{
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
		if(file.exists())
		{
			DCContext dcContext=null;
			DCUtil.getInstance();

			// This uses the same temporary zip context as the report download, but names it
			// log.zip and fills it with only the log folder.
			dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");//创建时为临时文件
			dcContext.setFileName("log.zip");
			File zipFile = new File(dcContext.getFilePath());
			// 参数1为文件夹路径 参数2为压缩文件 参数3为需要压缩的文件夹名称，多个之间用逗号分隔
			UtilFile.zipCompress(file.getPath(), zipFile,"log");
			
	        dcContext.setSession(_uc);
	        
	        //是否记录访问操作日志
            boolean IS_RECORD_OP_LOG=SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false);
            if(IS_RECORD_OP_LOG) {
            	CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download", "下载报告手册文档日志");
            }
	        
	        return dcContext.getDownloadURL();
		}
		// An empty string means there is no output folder, so there is no log to offer.
		return "";
	}

}
