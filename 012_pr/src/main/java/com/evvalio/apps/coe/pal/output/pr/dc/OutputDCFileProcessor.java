/*
 * Gives users access to a report task's output directory, which OutputAPIManager.getFilePath
 * locates from the workspace, task and profile ids. The two download methods compress that
 * directory into a temporary zip in the app's "output" repository and return its download URL, or
 * an empty string when the directory is missing. The preview method picks a .doc file from the
 * directory and asks the online document add-on for a viewer URL. Each successful access writes an
 * audit entry when the PAL app property IS_RECORD_OP_LOG is true.
 */
package com.evvalio.apps.coe.pal.output.pr.dc;

import com.evvalio.apps.coe.pal.log.CoEOpLogAPI;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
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

public class OutputDCFileProcessor extends AbstFileProcessor implements FileProcessorListener{
	/**
	 * 获取报告下载地址
	 * @param wsId
	 * @param id
	 * @param profileId
	 * @return
	 */
	public static String getReportDownloadURL(String wsId,String id,String profileId,UserContext _uc,String taskName) throws Exception{
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);

		// 强制将未转换的xml转成word
		OutputWordUtil.xml2Word(null, file.getPath());

		// Existence is checked only after the xml-to-Word conversion call, so the archive contains
		// the converted documents. A missing directory falls through to the empty-string branch,
		// which callers put straight into the url field.
		if(file.exists()){
			DCContext dcContext = null;
			DCUtil.getInstance();
			// The temporary context is keyed by task id and the zip extension, and the log
			// download creates one with the same arguments.
			dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");
			dcContext.setFileName(taskName+".zip");

			File zipFile = new File(dcContext.getFilePath());
			// The exclusion pattern drops the log entry and every config.txt at any depth, so the
			// report archive carries neither.
			UtilFile.zipCompressExcludeName(file.getPath(), zipFile, "log,**/config.txt"); //对于这个包下面所有的config.txt文件都会排除

			dcContext.setSession(_uc);
            if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_RECORD_OP_LOG", false)){
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download", "下载报告手册文档");
            }
			return dcContext.getDownloadURL();
		}else{
			return "";
		}
	}

    /**
     * 预览报告手册
     * @param wsId
     * @param id
     * @param profileId
     * @param _uc
     * @return
     * @throws Exception
     */
    public static String doPreviewReport(String wsId,String id,String profileId,UserContext _uc) throws Exception{
        UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);

		// 强制将未转换的xml转成word
		OutputWordUtil.xml2Word(null, file.getPath());

        ResponseObject result = ResponseObject.newOkResponse();

        if(file.exists()){
            // 文件处理
            File[] fileList = file.listFiles();

            if(fileList.length>0){

                File docFile=null;
                for(File f:fileList){
                    // The extension is the text after the last dot, so report.doc matches while
                    // report.docx gives "docx" and is skipped; a name with no dot is compared as a
                    // whole. Only the first match in listing order is used.
                    if(f.isFile() && "doc".equals(f.getName().substring(f.getName().lastIndexOf(".")+1))){
                        docFile=f;
                        break;
                    }
                }
                if(docFile==null){
                    return ResponseObject.newErrResponse("没有找到文件").toString();
                }

                AppAPI aapi = SDK.getAppAPI();
                // Preview depends on the online document add-on app; when that app is not active,
                // an error is returned without calling it.
                if (aapi.isActive("com.evvalio.apps.addons.onlinedoc")){

                    String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
                    String filename = docFile.getName();
                    // The source context points the add-on at the chosen file inside the "output"
                    // repository under wsId and id.
                    DCContext sourceDc = new DCContext(_uc,	DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, wsId, id, filename);

                    Map<String,Object> aslpParams = new HashMap<String,Object>();
                    aslpParams.put("sid", _uc.getSessionId());//在线文档-sessionId
                    aslpParams.put("fileNameOriginal", filename);//文件名称
                    aslpParams.put("sourceDc", sourceDc);//待转化文件的DC，附件管理FileProcessor对象
                    aslpParams.put("isShowDefaultToolbar", "false");//是否展示工具栏
                    aslpParams.put("isEncrypt", true);//是否启用encrypt
                    aslpParams.put("isCopy", "true");//是否允许复制
                    aslpParams.put("isPrint", "false");//是否允许打印
                    aslpParams.put("isDownload", "false");//是否允许下载

                    AppAPI appAPI = SDK.getAppAPI();
                    // The call runs in the context of this report app. On success, its url value
                    // is read with toString, so that value is expected to be present.
                    ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);

                    if(null!=responseObject){
                        if(responseObject.isOk()){
                            String url = responseObject.get("url").toString();

                            result.put("url", url);
                            result.put("filename", filename);


                            if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal","IS_RECORD_OP_LOG",false)){
                                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "access", "访问报告手册文档");
                            }
                        }else{
                            // A non-OK answer from the add-on is replaced by a generic
                            // service-unavailable error instead of being passed through.
                            result=ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                        }
                    }
                }else{
                    result=ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                }
            }

        }else{
            result=ResponseObject.newErrResponse("没有可预览文件");
        }

        return result.toString();
    }
	
	/**
	 * 获取报告日志下载地址
	 * @param wsId
	 * @param id
	 * @param profileId
	 * @return
	 */
	public static String getReportLogDownloadURL(String wsId,String id,String profileId,UserContext _uc,String taskName) throws Exception{
		// This uses the same directory lookup as the report download, but no xml conversion runs
		// and the archive is always named log.zip.
		UtilFile file = OutputAPIManager.getInstance().getFilePath(wsId, id, profileId);
		if(file.exists()){
			DCContext dcContext = null;
			DCUtil.getInstance();
			dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal.output.pr", "output", id, "zip");
			dcContext.setFileName("log.zip");

			File zipFile = new File(dcContext.getFilePath());
			UtilFile.zipCompress(file.getPath(), zipFile, "log");

			dcContext.setSession(_uc);
            if(SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal","IS_RECORD_OP_LOG",false)){
                CoEOpLogAPI.auditOkOp(_uc, "PAL应用中心", "download", "下载报告手册文档日志");
            }


			return dcContext.getDownloadURL();
		}else{
			return "";
		}
	}
}
