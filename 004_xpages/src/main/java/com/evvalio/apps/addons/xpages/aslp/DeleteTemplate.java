/*
 * Deletes a template by id: if XPagesTemplateCache holds it, removes the cache entry and deletes
 * its file. The response is OK whether the template existed or an exception occurred. The outcome
 * is written only to the console.
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

/**
* @Description 根据id删除模板
*/ 
public class DeleteTemplate implements ASLP{
	
	@Meta(parameter={"name:'templateId',required:true,desc:'模板id'"})
	@Override
	public ResponseObject call(Map<String,Object> params) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			if(params == null)
				return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
			// A missing templateId becomes the empty string and is looked up like any other id.
			String templateId = params.get("templateId")==null?"":params.get("templateId").toString();
			XPagesTemplateModel model = XPagesTemplateCache.getModel(templateId);
			// Deletion depends on the cache entry, so a template file with no cached model stays
			// on disk.
			if(!UtilString.isEmpty(model)) {
				XPagesTemplateCache.removeById(templateId);
				XPagesFileUtils.deleteFileById(templateId);
				ConsolePrinter.info("模板删除成功");
			}else {
				ConsolePrinter.info("指定的删除模板不存在");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

}
