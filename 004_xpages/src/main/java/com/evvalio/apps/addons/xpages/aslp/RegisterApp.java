/*
 * Registers an entry for the calling app with XPagesAppManager, passing the caller's AppContext
 * plus five string parameters. Per the @Meta description, type "1" is a plain URL, "2" a code
 * block and "3" a page, and xpagesContent holds the URL or code.
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.addons.xpages.extend.XPagesAppManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class RegisterApp implements ASLP {

    @Meta(parameter = { "name:'systemName',required:true,desc:'系统名称'",
    					"name:'functionPre',required:false,desc:'作为方法前缀使用，不可重复，请不要使用特殊符号,'",
    					"name:'urlIdentifier',required:false,desc:'url标识符，定位使用'",
    					"name:'type',required:true,desc:'注册类型 1 普通url 2 代码块 3 页面'",
    					"name:'xpagesContent',required:true,desc:'url或者代码块'",
    					})
    public ResponseObject call(Map<String, Object> params) {
     
    	if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
    	// The "caller" entry is cast to AppContext, so it must be an AppContext or absent.
    	AppContext app = (AppContext)params.get("caller");
    	// Every absent parameter becomes an empty string, so register never gets null strings,
    	// even for parameters marked required.
    	String systemName = params.get("systemName")==null?"":params.get("systemName").toString();
    	String functionPre = params.get("functionPre")==null?"":params.get("functionPre").toString();
    	String type = params.get("type")==null?"":params.get("type").toString();
    	String xpagesContent = params.get("xpagesContent")==null?"":params.get("xpagesContent").toString();
    	String urlIdentifier = params.get("urlIdentifier")==null?"":params.get("urlIdentifier").toString();
    	
    	XPagesAppManager.register(app,systemName, functionPre,urlIdentifier, type , xpagesContent );
		// Ok is returned whatever register did, unless it threw.
		return ResponseObject.newOkResponse();
    }
}
