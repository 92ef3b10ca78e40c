/*
 * Returns the files attached to one knowledge card as JSON, each with a download URL. It checks
 * the session, the user behind it and that the card ID is cached. It then asks FileService for
 * either only the latest versions or all files, and maps each FileModel to a JSON object.
 * Exceptions are printed and turned into an error response carrying their message.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.kms.service.FileService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SearchFileList implements ASLP {

	@Meta(parameter = { "name: 'sid', required: true, desc: 'sid'", "name: 'knwlId', required: true, desc: '知识ID'",
			"name: 'isLatestVersion', required: false, desc: '是否只返回最新版的文件，默认false'" })
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			String sid = (String) params.get("sid");
			if (!SDK.getPortalAPI().checkSession(sid)) {
				ro = ResponseObject.newErrResponse("sid无效");
				return ro;
			}

			String uid = UserContext.fromSessionId(sid).getUID();
			UserModel userModel = SDK.getORGAPI().getUser(uid);
			if (userModel == null || userModel.isClosed()) {
				ro = ResponseObject.newErrResponse("查询者UID不存在或已注销");
				return ro;
			}

			// 校验知识ID有效性
			String knwlId = (String) params.get("knwlId");
			if (CardCache.getCache().get(knwlId) == null) {
				ro = ResponseObject.newErrResponse("知识不存在");
				return ro;
			}

			// The value is cast directly, so it must arrive as a Boolean; any other type throws
			// ClassCastException, which the catch block reports as an error.
			Boolean isLatestVersion = (Boolean) params.get("isLatestVersion");

			List<FileModel> fileModels = new ArrayList<FileModel>();
			// Null and false both fall through to the full file list.
			if (isLatestVersion != null && isLatestVersion == true) {
				fileModels = new FileService().queryLatestFiles(knwlId);
			} else {
				fileModels = new FileService().queryFiles(knwlId);
			}

			JSONArray dataJson = new JSONArray();
			CardCache cardCache = CardCache.getCache();
			for (FileModel fileModel : fileModels) {
				JSONObject fileJO = new JSONObject();

				String fileName = fileModel.getFileName();
				// The card is looked up by the file's own cardId, and that card's creator is
				// passed to DCContext.
				CardModel cardModel = (CardModel) cardCache.get(fileModel.getCardId());
				// The stored name is the versioned name from KMSUtil.getFileNameOfVersion, while
				// setFileNameShow sets the plain file name as the name to show.
				DCContext dcContext = new DCContext(UserContext.fromSessionId(sid),
						DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms",
						cardModel.getCreateUser(), knwlId,
						KMSUtil.getFileNameOfVersion(fileName, fileModel.getFileVer()));
				dcContext.setFileNameShow(fileName);
				fileJO.put("fileDownloadURL", dcContext.getDownloadURL());

				fileJO.put("id", fileModel.getId());
				fileJO.put("fileName", fileName);
				// versionFileName repeats the versioned name used for the download context, so
				// callers can see both forms.
				fileJO.put("versionFileName", KMSUtil.getFileNameOfVersion(fileName, fileModel.getFileVer()));
				fileJO.put("fileVer", fileModel.getFileVer());
				fileJO.put("fileSize", fileModel.getFileSize());
				fileJO.put("createTime", UtilDate.datetimeFormat(fileModel.getCreateTime(), "yyyy-MM-dd HH:mm:ss"));
				fileJO.put("createUser", fileModel.getCreateUser());
				fileJO.put("fileState", fileModel.getFileState());
				// extParams is always the literal string "{}", not a nested JSON object.
				fileJO.put("extParams", "{}");

				dataJson.add(fileJO);
			}

			ro = ResponseObject.newOkResponse("查询成功").put("searchResult", dataJson);
		} catch (Exception e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
