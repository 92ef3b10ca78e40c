/*
 * ASLP endpoint that records a form link on a knowledge card as a file row rather than as stored
 * file content. After the session, card and creator checks, it parses formJSON and requires the
 * processInstId, taskInstId and formName keys; the raw JSON text itself is saved as the file name.
 * The row gets a fresh object id and fixed marker values for size, version, state and full-text
 * flag, and FileDao inserts it. Exactly one affected row counts as success.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.dao.FileDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.Map;

public class CreateFormLink implements ASLP {

	@Override
	@Meta(parameter={
			"name: 'sid', required: true, desc: 'sid'",
			"name: 'cardId', required: true, desc: '知识ID'",
			"name: 'formJSON', required: true, desc: '表单链接所需的JSON信息，格式：&#x7b;&quot;processInstId&quot;&#x3a;&quot;xxx&quot;,&quot;taskInstId&quot;&#x3a;&quot;xxx&quot;,&quot;formName&quot;&#x3a;&quot;xxx&quot;&#x7d;'",
			"name: 'createUser', required: false, desc: '表单链接创建人，某些特殊场景下，sid和createUser代表的用户并不一样，如果此参数为null，则使用sid代表的用户'"
	})
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			String sid = (String) params.get("sid");
			if(!SDK.getPortalAPI().checkSession(sid)) {
				ro=ResponseObject.newErrResponse("sid无效");
				return ro;
			}
			
			String cardId = (String) params.get("cardId");
			CardModel cardModel = CardCache.getCache().get(cardId);
			if(cardModel == null) {
				ro=ResponseObject.newErrResponse("知识不存在");
				return ro;
			}
			
			String createUserParam = (String) params.get("createUser");
			String createUser;
			// A createUser key that is absent or maps to null both fall back to the session user.
			if(createUserParam == null) {
				createUser = UserContext.fromSessionId(sid).getUID();
			}else {
				createUser = createUserParam;
			}
			
			UserModel createUserModel = SDK.getORGAPI().getUser(createUser);
			if(createUserModel==null||createUserModel.isClosed()) {
				ro=ResponseObject.newErrResponse("创建人UID不存在或已注销");
				return ro;
			}
			
			String formJSON = (String) params.get("formJSON");
			// Malformed JSON makes the parser throw, which ends in the catch block with the
			// parser's message.
			JSONObject formJO = JSONObject.parseObject(formJSON);
			// Only the presence of each key is checked, not its value, so
			// {"processInstId":"","taskInstId":"","formName":""} passes.
			if(formJO.containsKey("processInstId")&&formJO.containsKey("taskInstId")&&formJO.containsKey("formName")) {
				FileModel fileModel=new FileModel();
				fileModel.setCardId(cardId);
				fileModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
				fileModel.setCreateUser(createUser);
				// The whole JSON string is stored in the file name column, so the form details are
				// kept in that column.
				fileModel.setFileName(formJSON);
				// No file content is written, so the size is set to -1 and the version to "-1".
				fileModel.setFileSize(-1L);
				fileModel.setFileVer("-1");
				String fileId=UUIDGener.getObjectId();
				fileModel.setId(fileId);
				fileModel.setFileState(2);//添加为表单链接附件，不相关附件
				fileModel.setIsFullsearch(2);//全文搜索字段为2
				
				FileDao fileDao = new FileDao();
				int result = fileDao.insert(fileModel);
				// Any count other than 1, including 0, becomes an error response without an
				// exception.
				if(result == 1) {
					ro=ResponseObject.newOkResponse("创建成功").put("fileId", fileId);
				}else {
					ro=ResponseObject.newErrResponse("创建失败");
				}
			}else {
				ro=ResponseObject.newErrResponse("[表单链接所需的JSON信息]格式错误");
				return ro;
			}
		}catch(Exception e) {
			e.printStackTrace();
			ro=ResponseObject.newErrResponse(e.getMessage());
		}
		
		return ro;
	}

}
