/*
 * Returns a preview URL for a stored stream file when its type is one the online document tool
 * supports. sid resolves the user, and OnlineDocTool reports the supported types for that user. A
 * supported file is opened through NetworkWeb.openFileMobile, whose response replaces the ok one.
 * Any other type gets an ok response with an empty url.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.onlinedoc.OnlineDocTool;
import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryFilePreviewUrl implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryFilePreviewUrl.class);

	@Meta(parameter = { "name: 'groupValue', required: true, desc: '文件groupValue'",
			"name: 'fileName', required: true, desc: '文件名称'", "name: 'fileActName', required: true, desc: '文件原始名称'",
			"name: 'fileType', required: true, desc: '文件后缀'", "name: 'createUser', required: true, desc: '文件上传者'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {

		ResponseObject ro = ResponseObject.newOkResponse();
		try {

			// A null map is answered with this error before any get is attempted.
			if (params == null) {
				return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
			}

			// Each of these keys is read with toString, so any absent key throws a
			// NullPointerException and ends in an error response.
			String sid = params.get("sid").toString();
			UserContext me = UserContext.fromSessionId(sid);
			NetworkWeb web = new NetworkWeb(me);
			OnlineDocTool tool = new OnlineDocTool();

			String supportType = tool.returnSupportType(me);
			String repositoryName = "!stream-file-";
			String groupValue = params.get("groupValue").toString();
			// The createUser parameter is passed to openFileMobile in the position held by
			// fileValue.
			String fileValue = params.get("createUser").toString();
			String fileName = params.get("fileName").toString();
			String fileNameOriginal = params.get("fileActName").toString();
			String fileType = params.get("fileType").toString();

			// The viewer flags are fixed strings: the default toolbar, printing and downloading
			// are off, and copying is on.
			String isShowDefaultToolbar = "false";
			String isCopy = "true";
			String isPrint = "false";
			String isDownload = "false";
			// contains is a substring test on the string returned by returnSupportType, so a
			// fileType matching any part of that string is accepted.
			if (supportType.contains(fileType)) {
				ro = web.openFileMobile(me, repositoryName, groupValue, fileValue, fileName, fileNameOriginal,
						isShowDefaultToolbar, isCopy, isPrint, isDownload);
			} else {
				ro.put("url", "");
			}
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}
}
