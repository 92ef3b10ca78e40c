/*
 * Hands document conversion to the separate com.evvalio.apps.jod app through ASLP calls. One call
 * turns an office file into a PDF and page images; the other turns a PDF into images. Each
 * conversion method first checks isActive, packs its paths and optional thumbnail sizes into a
 * parameter map, and returns the called service's response. If the jod app is missing or inactive,
 * the method returns the default OK response and no conversion runs. Any exception is logged and
 * returned as an error response instead of being thrown.
 */
package com.evvalio.apps.network.jod;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 微动网络文件转换工具
 */

public class JodTool {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(JodTool.class);

	/**
	 * A null context means the jod app is not installed, so the && stops before asking the SDK
	 * whether its id is active.
	 */
	public boolean isActive(){
		AppAPI appAPI = SDK.getAppAPI();
		AppContext jodApp = appAPI.getAppContext("com.evvalio.apps.jod");
		return jodApp != null && SDK.getAppAPI().isActive(jodApp.getId());
	}
	
	/**
	 * office文件转换pdf和pdf转图片
	 * @param sid  流ID
	 * @param srcFilePath 原始格式文件路径
	 * @param pdfFilePath pdf文件生成路径
	 * @param origImgFilePath 正常的页面图片生成路径
	 * @param thumImgFilePath 缩略图生成路径
	 * @param thumWidth 缩略图宽度
	 * @param thumHeight 缩略图高度
	 * @return ResponseObject
	 */
	public ResponseObject file2PdfImage(String sid,String srcFilePath,String pdfFilePath,String origImgFilePath,String thumImgFilePath,Integer thumWidth,Integer thumHeight){
		// Starts as OK, so when isActive is false the caller gets a success response even though
		// nothing was converted.
		ResponseObject ro =  ResponseObject.newOkResponse();
		AppAPI appAPI = SDK.getAppAPI();
		if(isActive()){
			String aslp="aslp://com.evvalio.apps.jod/file2PdfImage";
			Map<String,Object> params=new HashMap<String, Object>();
			try {
				params.put("sid",sid);
				params.put("srcFilePath",srcFilePath);
				params.put("pdfFilePath",pdfFilePath);
				params.put("origImgFilePath",origImgFilePath);
				params.put("thumImgFilePath",thumImgFilePath);
				// The width and height keys are added only when a size was supplied, so a null
				// size leaves its key out of the map.
				if(thumWidth!=null){
					params.put("thumWidth",thumWidth);
				}
				if(thumHeight!=null){
					params.put("thumHeight",thumHeight);
				}
				// The call runs under the network app's own context, while the target operation is
				// named by the aslp address.
				ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, params);
			} catch (Exception e) {
				// A failure while building or making the call becomes an error response carrying
				// the exception message.
				LOGGER.error("异常信息", e);
				ro = ResponseObject.newErrResponse(e.getMessage());
			}
		}
		return ro;
	}
	/**
	 * Passes null for both sizes, so the call sends no thumbnail width or height keys.
	 */
	public ResponseObject file2PdfImage(String sid,String srcFilePath,String pdfFilePath,String origImgFilePath,String thumImgFilePath){
		return file2PdfImage(sid,srcFilePath,pdfFilePath,origImgFilePath,thumImgFilePath,null,null);
	}
	
	/**
	 * pdf转图片
	 * @param sid 流ID
	 * @param pdfFilePath pdf文件路径
	 * @param origImgFilePath 正常的页面图片生成路径
	 * @param thumImgFilePath 缩略图生成路径
	 * @param thumWidth 缩略图宽度
	 * @param thumHeight 缩略图高度
	 * @return ResponseObject
	 */
	public ResponseObject pdf2Image(String sid,String pdfFilePath,String origImgFilePath,String thumImgFilePath,Integer thumWidth,Integer thumHeight){
		ResponseObject ro =  ResponseObject.newOkResponse();
		AppAPI appAPI = SDK.getAppAPI();
		// This follows the same flow as file2PdfImage, but there is no source file: the PDF itself
		// is the input.
		if(isActive()){
			String aslp="aslp://com.evvalio.apps.jod/pdf2Image";
			Map<String,Object> params=new HashMap<String, Object>();
			try {
				params.put("sid",sid);
				params.put("pdfFilePath",pdfFilePath);
				params.put("origImgFilePath",origImgFilePath);
				params.put("thumImgFilePath",thumImgFilePath);
				if(thumWidth!=null){
					params.put("thumWidth",thumWidth);
				}
				if(thumHeight!=null){
					params.put("thumHeight",thumHeight);
				}
				ro = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.network"), aslp, params);
			} catch (Exception e) {
				LOGGER.error("异常信息", e);
				ro = ResponseObject.newErrResponse(e.getMessage());
			}
		}
		return ro;
	}
	/**
	 * Passes null for both sizes, so no thumbnail width or height keys are sent.
	 */
	public ResponseObject pdf2Image(String sid,String pdfFilePath,String origImgFilePath,String thumImgFilePath){
		return pdf2Image(sid,pdfFilePath,origImgFilePath,thumImgFilePath,null,null);
	}
}
