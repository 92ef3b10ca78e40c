/*
 * Creates a knowledge card from the request parameters and returns its new id. The handler checks
 * the session only when sid is given, then validates the name and the two level codes. It takes
 * the creator from createUser, or from the sid's session when createUser is null, and requires
 * that user to exist and not be closed. It generates the card id before calling
 * CardService.insertCard, so the id can go back in the OK response. Any exception is turned into
 * an error response carrying its message.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.Date;
import java.util.Map;

/**
 * 创建知识
 *
 */
public class CreateKnwl implements ASLP{

	@Meta(parameter={
			"name: 'sid', required: false, desc: 'sid，如果为空，则需要传createUser参数'",
			"name: 'knwlName', required: true, desc: '知识名称'",
			"name: 'createUser', required: false, desc: '知识创建人，某些特殊场景下，sid和createUser代表的用户并不一样，如果此参数为null，则使用sid代表的用户'",
			"name: 'validDate', required: false, desc: '有效期:yyyy-MM-dd'",
			"name: 'onlineLevel', required: true, desc: '只读控制，1：在线阅读和下载 0：在线阅读'",
			"name: 'securityLevel', required: true, desc: '保密级别， 0: 普通 1：秘密 2：机密'",
			"name: 'isComment', required: true, desc: '是否可以评论'",
			"name: 'isRate', required: true, desc: '是否可以评分'",
			"name:'cardContext',required:false,desc:'知识内容'",
			"name: 'externalUrl',required:false,desc:'外部知识链接，可以展示外部知识的链接'",
			"name: 'extParams',required:false,desc:'扩展信息，JSON字符串'"
	}) 
	@Override
	public ResponseObject call(Map<String, Object> params) {
		
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try
		{
			// sid 不为空的情况下，才检查sid
			String sid = (String)params.get("sid");
			
			// sid is optional, so an empty sid skips the session check and must be made up for by
			// createUser further down.
			if(UtilString.isNotEmpty(sid) && !SDK.getPortalAPI().checkSession(sid)){
				ro  = ResponseObject.newErrResponse("sid无效");
				return ro;
			}
			
			String knwlName = (String)params.get("knwlName");
			// A name of only whitespace is rejected as well, because "   " trims to an empty
			// string.
			if(UtilString.isEmpty(knwlName) || UtilString.isEmpty(knwlName.trim())){
				ro  = ResponseObject.newErrResponse("知识名称不允许为空");
				return ro;
			}
			
			// The value is parsed from its toString form as yyyy-MM-dd. An absent date stays null
			// and is passed on as a SQL null.
			Date validDate = params.get("validDate") == null? null : UtilDate.parse(params.get("validDate").toString());
			
			Integer onlineLevel = (Integer)params.get("onlineLevel");
			// Only 1 (read online and download) or 0 (read online only) is accepted.
			if(onlineLevel != 1 && onlineLevel != 0){
				ro  = ResponseObject.newErrResponse("只读控制值不正确");
				return ro;
			}
			
			Integer securityLevel = (Integer)params.get("securityLevel");
			// Only 0, 1 or 2 is accepted; any other code returns an error before anything is
			// written.
			if(securityLevel != 0 && securityLevel != 1 && securityLevel != 2){
				ro  = ResponseObject.newErrResponse("保密级别值不正确");
				return ro;
			}
			
			Boolean isComment = (Boolean)params.get("isComment");
			
			Boolean isRate = (Boolean)params.get("isRate");
			
			String url = (String)params.get("externalUrl");
			String extParams = (String)params.get("extParams");
			
			String createUserParam = (String)params.get("createUser");
			
			String createUser = null;
			
			// Only a null createUser falls back to the session user, so an explicit createUser
			// wins even when sid is present. An empty createUser string is kept as-is and looked
			// up.
			if(createUserParam == null){
				if(UtilString.isEmpty(sid)){
					ro  = ResponseObject.newErrResponse("sid和createUser不能都为空值");
					return ro;
				}

				createUser = UserContext.fromSessionId(sid).getUID();
			}else {
				createUser = createUserParam;
			}

			// The creator is checked the same way whichever source it came from: it must exist and
			// must not be closed.
			UserModel createUserModel = SDK.getORGAPI().getUser(createUser);
			
			if(createUserModel == null || createUserModel.isClosed()) {
				ro  = ResponseObject.newErrResponse("创建人UID不存在或已注销");
				return ro;
			}
			
			CardService cardService = new CardService();
			
			// The id is generated here rather than by the insert, so the same value can be
			// returned as cardId.
			String cardId = UUIDGener.getObjectId();
			
			// An absent key gives an empty content string. A key present with a null value passes
			// null.
			String cardContext = "";
			if (params.containsKey("cardContext")) {
				cardContext = (String)params.get("cardContext");
			}
			
			// The Boolean flags become 1/0 ints, and the util Date is converted to java.sql.Date
			// for storage.
			boolean result = cardService.insertCard(createUser, cardId, knwlName, 
					validDate == null ? null : new java.sql.Date(validDate.getTime()),
					onlineLevel, securityLevel, 0, isComment==true?1:0, isRate==true?1:0, cardContext,
					url, extParams);
			
			if(result){
				ro  = ResponseObject.newOkResponse("创建成功").put("cardId", cardId);
			}else{
				ro  = ResponseObject.newErrResponse("创建失败");
			}
		}catch(Exception e)
		{
			// Bad casts and date parse failures also end up here and become an error response with
			// the exception message.
			e.printStackTrace();
			ro  = ResponseObject.newErrResponse(e.getMessage());
		}
		
		return ro;
	}

}
