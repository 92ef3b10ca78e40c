/*
 * Stores each uploaded file under a UUID name that keeps the original extension and keeps the
 * original name for display. It fills the reply message to the upload client with the name, URL,
 * path, size and UUID. Image uploads then get a 130 by 90 thumbnail. PDF uploads, and office or
 * text uploads, are turned into preview images through JodTool; office and text files pass through
 * a temporary PDF that is deleted afterwards. Downloads read the stored content back through the
 * same kind of DCContext.
 */
package com.evvalio.apps.network.dc;

import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.network.jod.JodTool;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCStoreUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilImage;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicFileProcessor extends AbstFileProcessor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(DynamicFileProcessor.class);

	/**
	 * The DCContext in param gives the upload folder through getPath(), and the folder is created
	 * when it is missing.
	 */
	public boolean uploadReady(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext) param.get("DCContext");
		
		//创建文件所在目录
		File folder = new File(context.getPath());
		if (!folder.exists()) {
			folder.mkdirs();
		}
		
		//记录文件名称，并新建全球唯一ID做为新文件名称
		String fileName = context.getFileName();
		context.setFileNameShow(fileName);
		String uuid = UUIDGener.getUUID(); //生成新文件名UUID
		String postfix = ""; //文件的后缀
		// The extension is taken from the last dot, so report.v2.DOCX keeps .DOCX and is stored as
		// uuid.DOCX. A name with no dot gets an empty extension and is stored under the bare UUID.
		int postfixIdx = fileName.lastIndexOf(".");
		if(postfixIdx!=-1){
			postfix = fileName.substring(postfixIdx, fileName.length());	
		}
		fileName = uuid + postfix; //新文件名称
		// From here on the context carries the new name, so the write below and every later path
		// built from getPath() plus getFileName() refer to the UUID-named file.
		context.setFileName(fileName); //保存新文件名称
		
		//文件大小
		int fileSize = 0;
		if (context.getExtParams().containsKey("attr.fileLength")) {
			// The size comes from the attr.fileLength extension parameter. A non-numeric value, or
			// one above Integer.MAX_VALUE, throws NumberFormatException out of this method.
			fileSize = Integer.parseInt(context.getExtParams().get("attr.fileLength").toString());
		}
		int readSize = 0;
		
		//保存文件
		File uploadFile = new File(folder, fileName);
		if (param.containsKey("data")) {
			InputStream data = (InputStream) param.get("data");
			DCStoreUtil.write(context, data);
		}
		// A fileSize entry in param must be an Integer, and it overrides the value read from the
		// extension parameters.
		if (param.containsKey("fileSize")) {
			fileSize = (Integer) param.get("fileSize");
		}
		
		//通知COS4文件成功上传
		context.setDCMessage("ok","");
		context.getDCMessage().addAttr("fileName", context.getFileName());
		context.getDCMessage().addAttr("url", context.getDownloadURL());
		context.getDCMessage().addAttr("filePath", context.getPath());
		
		//通知dc客户端,上传返回的信息
		String fileNameShow = "";
		try {
			// The display name is URL-encoded as UTF-8 so non-ASCII characters survive in the
			// message; spaces become plus signs.
			fileNameShow = URLEncoder.encode(context.getFileNameShow(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			LOGGER.error("异常信息",e);
		}
		context.getDCMessage().addAttr("fileNameShow", fileNameShow);
		context.getDCMessage().addAttr("fileUUID", uuid);
		context.getDCMessage().addAttr("fileSize", fileSize);
		
		//对图片作特殊处理
		postfix = postfix.toLowerCase();
		// The lower-cased extension, without its dot, is matched with a trailing comma against a
		// comma-separated list. So jp looks for jp, and is not found inside jpg.
		if(!postfix.isEmpty() && "bmp,jpg,jpeg,tiff,gif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,png,".contains(postfix.substring(1,postfix.length()) +",")){
			String origImgFileName = context.getFileName();
			//生成等比例的缩略图，固定大小为：宽130 - 高90
			String thumImgFileName = uuid + "_thum.jpg";
			try {
				// The thumbnail is cut to 130 by 90 from the stored original. A second DCContext
				// on the same session and group first yields the original's stream URL, then the
				// thumbnail's after setFileName.
				UtilImage.zoomCut(context.getPath() +origImgFileName, context.getPath() + thumImgFileName, 130, 90);
				DCContext dcCtx = new DCContext(context.getSession(),context.getDCProfile(),context.getAppId(),context.getGroupValue(),context.getFileValue(),origImgFileName);
				context.getDCMessage().addAttr("origImgFilePath", dcCtx.getStremURL());
				dcCtx.setFileName(thumImgFileName);
				context.getDCMessage().addAttr("thumImgFilePath", dcCtx.getStremURL());
			} catch (Exception e) {
				LOGGER.error("异常信息",e);
			}
		}else if(!postfix.isEmpty() && "pdf".equals(postfix.substring(1,postfix.length()))){
				//生成等比例的缩略图，固定大小为：宽130 - 高90
				ResponseObject ro = ResponseObject.newOkResponse();
				AppAPI appAPI = SDK.getAppAPI();
				
				JodTool jodTool = new JodTool();
				if(jodTool.isActive()){
					try {
						String pdfFileName = uploadFile.getPath(); //宿主机上完整路径
						String origImgFileName = uuid + ".jpg";
						String thumImgFileName = uuid + "_thum.jpg";
						String sid = context.getSession().getSessionId();
						String pdfFilePath = pdfFileName;
						String origImgFilePath = context.getPath() + origImgFileName;
						String thumImgFilePath = context.getPath() + thumImgFileName;
						int thumWidth = 130;
						int thumHeight = 90;
						//将PDF转换为image
						ro = jodTool.pdf2Image(sid,pdfFilePath,origImgFilePath,thumImgFilePath,thumWidth,thumHeight);
						if(ro.isErr()){
							AppsLogger.err(appAPI.getAppContext("com.evvalio.apps.network"), ro.getMsg());
						}else{
							//通知COS4文件预览
							DCContext dcCtx = new DCContext(context.getSession(),context.getDCProfile(),context.getAppId(),context.getGroupValue(),context.getFileValue(),pdfFileName);
							// After a successful conversion, each preview attribute is set to the
							// file's URL when that file exists and to an empty string otherwise,
							// so all three keys are sent.
							if(dcCtx.existFile()){
								context.getDCMessage().addAttr("pdfFilePath", dcCtx.getDownloadURL());
							}else{
								context.getDCMessage().addAttr("pdfFilePath", "");
							}
							dcCtx.setFileName(origImgFileName);
							if(dcCtx.existFile()){
								context.getDCMessage().addAttr("origImgFilePath", dcCtx.getStremURL());
							}else{
								context.getDCMessage().addAttr("origImgFilePath", "");
							}
							dcCtx.setFileName(thumImgFileName);
							if(dcCtx.existFile()){
								context.getDCMessage().addAttr("thumImgFilePath", dcCtx.getStremURL());
							}else{
								context.getDCMessage().addAttr("thumImgFilePath", "");
							}
						}
					} catch (Exception e) {
						LOGGER.error("异常信息",e);
						// Replacing the message with error turns the whole upload reply into a
						// failure, although the file itself was already stored.
						context.setDCMessage("error", e.getMessage());
					}
				}
		}else if(!postfix.isEmpty() && "txt,doc,docx,xls,xlsx,ppt,pptx,".contains(postfix.substring(1,postfix.length()) +",")){
				//生成等比例的缩略图，固定大小为：宽130 - 高90
				ResponseObject ro = ResponseObject.newOkResponse();
				AppAPI appAPI = SDK.getAppAPI();
				AppContext networkApp = appAPI.getAppContext("com.evvalio.apps.network");
				
				JodTool jodTool = new JodTool();
				if(jodTool.isActive()){
					try {
						String pdfFileName = uuid + ".pdf";
						String origImgFileName = uuid + ".jpg";
						String thumImgFileName = uuid + "_thum.jpg";
						String sid = context.getSession().getSessionId();
						String srcFilePath = context.getPath() + context.getFileName();
						String pdfFilePath = context.getPath() + pdfFileName;
						String origImgFilePath = context.getPath() + origImgFileName;
						String thumImgFilePath = context.getPath() + thumImgFileName;
						int thumWidth = 130;
						int thumHeight = 90;
						//将文件转换为pdf和image
						ro = jodTool.file2PdfImage(sid,srcFilePath, pdfFilePath,origImgFilePath,thumImgFilePath,thumWidth,thumHeight);
						if(ro.isOk()){
							//通知COS4文件预览
							DCContext dcCtx = new DCContext(context.getSession(),context.getDCProfile(),context.getAppId(),context.getGroupValue(),context.getFileValue(),pdfFileName);
							if(dcCtx.existFile()){
								context.getDCMessage().addAttr("pdfFilePath", dcCtx.getDownloadURL());
							}else{
								context.getDCMessage().addAttr("pdfFilePath", "");
							}
							dcCtx.setFileName(origImgFileName);
							if(dcCtx.existFile()){
								context.getDCMessage().addAttr("origImgFilePath", dcCtx.getStremURL());
							}else{
								context.getDCMessage().addAttr("origImgFilePath", "");
							}
							dcCtx.setFileName(thumImgFileName);
							if(dcCtx.existFile()){
								context.getDCMessage().addAttr("thumImgFilePath", dcCtx.getStremURL());
							}else{
								context.getDCMessage().addAttr("thumImgFilePath", "");
							}
							//删除PDF
							File pdfFile = new File(pdfFilePath);
							if(pdfFile.exists()){
								pdfFile.delete();
							}
						}else{
							AppsLogger.err(networkApp, ro.getMsg());
						}
					} catch (Exception e) {
						LOGGER.error("异常信息",e);
						context.setDCMessage("error", e.getMessage());
					}
				}else{
					// With no active JodTool, all three preview keys are still sent, each one
					// empty.
					context.getDCMessage().addAttr("pdfFilePath", "");
					context.getDCMessage().addAttr("origImgFilePath", "");
					context.getDCMessage().addAttr("thumImgFilePath", "");
				}
		}
		return true;
	}

	public InputStream downloadContent(Map<String, Object> param) throws Exception {
		DCContext context = (DCContext) param.get("DCContext");
		return DCStoreUtil.read(context);
	}

	/**
	 * 下载完成
	 * 
	 * @param param
	 */
	@Override
	public void downloadComplete(Map<String, Object> param) {
		super.downloadComplete(param);
	}

	/**
	 * 上传成功
	 * 
	 * @param param
	 */
	public void uploadSuccess(Map<String, Object> param) {
		try {
			//通知COS4文件成功上传
			DCContext dcContext = (DCContext) param.get("DCContext");
			// Sets the url attribute from the context's download URL once the upload has
			// succeeded.
			dcContext.getDCMessage().addAttr("url", dcContext.getDownloadURL());
		} catch (Exception e) {
		}
	}

}
