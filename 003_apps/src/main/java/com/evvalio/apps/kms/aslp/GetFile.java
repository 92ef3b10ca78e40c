/*
 * Returns a file's metadata together with where and how to download it. The FileModel comes from
 * FileCache, and its cardId then leads to the owning CardModel in CardCache. A DCContext is built
 * in the app's "-doc-" repository, with the card creator as the group and the card id as the file
 * value. The stored name is the file name with its version attached. The download URL and these
 * repository coordinates are returned under "file".
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * 根据文件ID，获取文件详细信息
 *
 */
public class GetFile implements ASLP{

	@Meta(parameter={
			"name: 'sid', required: true, desc: 'sid'",
			"name: 'fileId', required: true, desc: '文件ID'"
	}) 
	@Override
	public ResponseObject call(Map<String, Object> params) {
		
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		
		try
		{
			String sid = (String)params.get("sid");
			if(!SDK.getPortalAPI().checkSession(sid)){
				ro  = ResponseObject.newErrResponse("sid无效");
				return ro;
			}
			
			String fileId = (String)params.get("fileId");
			
			// An unknown id yields null and the "file not found" error.
			FileModel fileModel = (FileModel)FileCache.getCache().get(fileId);
		
			if(fileModel == null) {
				ro  = ResponseObject.newErrResponse("文件不存在");
				return ro;
			}
			
			JSONObject fileJO = new JSONObject();
			fileJO.put("fileId", fileModel.getId());
			fileJO.put("cardId", fileModel.getCardId());
			fileJO.put("fileName", fileModel.getFileName());
			fileJO.put("fileVer", fileModel.getFileVer());
			fileJO.put("fileSize", fileModel.getFileSize());
			fileJO.put("fileState", fileModel.getFileState());
			fileJO.put("createTime", UtilDate.datetimeFormat24(fileModel.getCreateTime()));
			fileJO.put("createUser", fileModel.getCreateUser());
			
			// The file's card id doubles as the knowledge id and as the file-level value in the
			// storage path.
			String knwlId = fileModel.getCardId();
			fileJO.put("isFullsearch", fileModel.getIsFullsearch());
			
			String fileName = fileModel.getFileName();
			
			CardCache cardCache = CardCache.getCache();
			// The owning card is needed because its creator, not the file's creator, forms the
			// group part of the storage location.
			CardModel cardModel = (CardModel)cardCache.get(fileModel.getCardId());
				
			// The stored name comes from KMSUtil.getFileNameOfVersion, so each version of the file
			// has its own stored name under the same group and card id.
			DCContext dcContext = new DCContext(UserContext.fromSessionId(sid), 
						DCProfileManager.getDCProfile("com.evvalio.apps.kms","-doc-"), "com.evvalio.apps.kms", 
						cardModel.getCreateUser(), knwlId, KMSUtil.getFileNameOfVersion(fileName, fileModel.getFileVer()));
			
			// The download then presents the plain file name rather than the versioned stored
			// name.
			dcContext.setFileNameShow(fileName);// 设置下载时显示的文件名
			
			fileJO.put("fileDownloadURL", dcContext.getDownloadURL());
			fileJO.put("repositoryName", "-doc-");
			fileJO.put("groupValue", cardModel.getCreateUser());
			fileJO.put("fileValue", knwlId);
			// This replaces the plain name put earlier, so the response's fileName is the
			// versioned stored name, while the download shows the plain name.
			fileJO.put("fileName", KMSUtil.getFileNameOfVersion(fileName, fileModel.getFileVer()));
			// extParams is always the literal "{}" for files.
			fileJO.put("extParams","{}");
			
			ro  = ResponseObject.newOkResponse("查询成功").put("file", fileJO);
			
		}catch(Exception e)
		{
			e.printStackTrace();
			ro  = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}

}
