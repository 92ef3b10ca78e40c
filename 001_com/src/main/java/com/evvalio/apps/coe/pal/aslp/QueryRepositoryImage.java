/*
 * Answers a request for a PAL model's diagram as PNG data URIs, one full-size and one thumbnail.
 * The call first checks that palId is present and non-empty, then looks the model up in
 * PALRepositoryCache. It then picks where the images come from. A model correlated with a BPM
 * process gets its images from BPMNIO through the linked process definition. Any other model has
 * saveImage write its images to the model's folder, and the PNG files there are read back and
 * Base64-encoded. An image that was not requested or could not be found comes back as an empty
 * string, and any exception turns the whole call into an error response.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * PAL模型 流程图(bpm)
 *
 */
public class QueryRepositoryImage implements ASLP {

    /**
     * Returns an OK response that carries the keys bigImage and smallImage, each holding either a
     * data:image/png;base64 URI or an empty string.
     */
    @Meta(parameter = {
			"name:'palId',required:false,allowEmpty:true,desc:'PAL模型ID'",
			"name:'bigImage',required:false,allowEmpty:true,desc:'是否生成大图（正常图片大小）,true/false，默认true，若不需要大图，请设置为false，可提高查询速度'",
			"name:'smallImage',required:false,allowEmpty:true,desc:'是否生成缩略图,true/false，默认true，若不需要小图，请设置为false，可提高查询速度'"
	})
    @Override
    public ResponseObject call(Map<String, Object> params) {

    	// AslpUtil.isParamsEmpty judges the whole map first, and its error response is returned
    	// unchanged so the caller sees that check's own message.
    	ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
    	if(checkParams.isErr()) {
    		return checkParams;
    	}
    	
		// palId is rejected both when the key is absent and when its text form is empty, so the
		// read below always gets a non-null, non-empty value.
		if (!params.containsKey("palId")) {
			return ResponseObject.newErrResponse().err("palId参数不允许为空!");
		} else {
			String palId = params.get("palId").toString();
			if(UtilString.isEmpty(palId)) {
				return ResponseObject.newErrResponse().err("palId参数不允许为空!");
			}
		}
		String palId = params.get("palId").toString();
		// The model is looked up only in the cache, so a palId with no cached model ends here with
		// an error before any image work starts.
		PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
	    if (model == null) {
	    	return ResponseObject.newErrResponse().err("模型未找到!");
	    }
	    
    	// A missing flag defaults to true; a present value, a Boolean or its text form, is false
    	// only when it reads "false".
    	boolean bigImage = (!params.containsKey("bigImage")) ? true : !"false".equals(String.valueOf(params.get("bigImage")));
    	boolean smallImage = (!params.containsKey("smallImage")) ? true : !"false".equals(String.valueOf(params.get("smallImage")));
    	
    	// Both strings start empty, so a skipped or unavailable image is still present in the
    	// response, as an empty string.
    	String bigImagePhoto = "";
    	String smallImagePhoto = "";
    	try {
    		if(PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(palId, true)) { // 已关联BPM流程
    			//图片根据流程定义生成
    			String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(palId, true);
    			if(bigImage) {
					// The app id comes from the cached model of the linked definition; if getModel
					// returns null, the dereference throws a NullPointerException, and the outer
					// catch turns it into an error response.
					bigImagePhoto = "data:image/png;base64," + BPMNIO.getBPMNImage(ProcessDefCache.getInstance().
							getModel(processDefId).getAppId(), processDefId);
    			}
    			
				if(smallImage) {
					// Generation is called before the fetch on every request where smallImage is
					// true, so the thumbnail is rebuilt each time it is asked for.
					BPMNIO.generateBPMNImageThumbnail(ProcessDefCache.getInstance().getModel(processDefId).getAppId(), processDefId);
					smallImagePhoto = "data:image/png;base64," + BPMNIO.getBPMNImageThumbnail(ProcessDefCache.getInstance()
							.getModel(processDefId).getAppId(), processDefId);
				}
				
    		} else {
    			// 图片保存在文件夹
    			PALRepositoryQueryAPIManager.getInstance().saveImage(palId, bigImage, smallImage);
    			
    			// saveImage above gets the same two flags, and the full-size image is then read
    			// from filePath/id.png; an empty path or a missing file leaves the string empty.
    			if(bigImage) {
    				String path=model.getFilePath();
    				if(!UtilString.isEmpty(path)) {
    					UtilFile utilFile = new UtilFile(path + "/" + model.getId() + ".png");
            			if(utilFile.exists()) {
            				// The bytes are Base64-encoded and then turned into text as UTF-8;
            				// every Java platform supports UTF-8, so the catch below is not
            				// expected to run.
            				byte[] base64Bytes = Base64.encode(utilFile.readBytes());
                			try {
            					bigImagePhoto = "data:image/png;base64," + new String(base64Bytes, "UTF-8");
        					} catch (UnsupportedEncodingException e) {
        						e.printStackTrace();
        					}
            			}
    				}
        		}
    			
        		if(smallImage) {
        			String path=model.getFilePath();
    				if(!UtilString.isEmpty(path)) {
    					// The thumbnail sits in the same folder with a .small.png suffix; for
    					// example, id abc with path /data/pal reads /data/pal/abc.small.png.
    					UtilFile utilFile = new UtilFile(path + "/" + model.getId() + ".small.png");
            			if(utilFile.exists()) {
            				byte[] base64Bytes = Base64.encode(utilFile.readBytes());
                			try {
        						smallImagePhoto = "data:image/png;base64," + new String(base64Bytes, "UTF-8");
        					} catch (UnsupportedEncodingException e) {
        						e.printStackTrace();
        					}
            			}
    				}
        		}
				
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    		// Any failure in either branch returns an error whose message is the prefix followed
    		// by the exception's toString.
    		return ResponseObject.newErrResponse("获取图片错误" + e);
    	}
    	
    	ResponseObject ro = ResponseObject.newOkResponse();
    	ro.put("bigImage", bigImagePhoto);
    	ro.put("smallImage", smallImagePhoto);
    	return ro;

    }
}
