/*
 * Updates the basic fields of one existing knowledge card found in CardCache, on behalf of the
 * user behind the session. Most optional parameters that are left out fall back to the cached
 * CardModel values. Everything is then passed to CardService.updateCard together with the current
 * user's UID. The two boolean flags are converted back to the 1/0 integers the model stores. Any
 * validation failure or exception returns an error response without calling the update.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;

import java.util.Date;
import java.util.Map;

/**
 * 修改知识，只能修改一些基本信息
 */
public class UpdateKnwl implements ASLP {

    @Meta(parameter = {
            "name: 'sid', required: true, desc: 'sid'",
            "name: 'knwlId', required: true, desc: '知识ID'",
            "name: 'knwlName', required: false, desc: '知识名称'",
            "name: 'validDate', required: false, desc: '有效期:yyyy-MM-dd,如果为null则表示长期有效'",
            "name: 'onlineLevel', required: false, desc: '只读控制，1：在线阅读和下载 0：在线阅读'",
            "name: 'securityLevel', required: false, desc: '保密级别， 0: 普通 1：秘密 2：机密'",
            "name: 'isComment', required: false, desc: '是否可以评论'",
            "name: 'isRate', required: false, desc: '是否可以评分'",
            "name:'cardContext',required:false,desc:'知识内容'",
            "name: 'externalUrl',required:false,desc:'外部知识链接，可以展示外部知识的链接'",
            "name: 'extParams',required:false,desc:'扩展信息，JSON字符串'",
    })
    public ResponseObject call(Map<String, Object> params) {

        // 输出Body
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");

        try {
            // sid
            String sid = (String) params.get("sid");
            if (!SDK.getPortalAPI().checkSession(sid)) {
                ro = ResponseObject.newErrResponse("sid无效");
                return ro;
            }

            // 知识ID
            String knwlId = (String) params.get("knwlId");
            // An unknown knwlId ends the call before any other parameter is parsed.
            CardModel cardModel = (CardModel) CardCache.getCache().get(knwlId);
            if (cardModel == null) {
                ro = ResponseObject.newErrResponse("知识不存在");
                return ro;
            }

            // 知识名称
            String knwlName = (String) params.get("knwlName");
            if (knwlName == null) {
                knwlName = cardModel.getCardName();
            }

            // 有效期
            Date validDate = params.get("validDate") == null ? null : UtilDate.parse(params.get("validDate").toString());

            // 在线阅读和下载 1：是 0：否；
            Integer onlineLevel = params.get("onlineLevel") == null ? cardModel.getOnlineLevel() : Integer.parseInt(params.get("onlineLevel").toString());
            // Only a supplied onlineLevel is range-checked, so a stored value is never rejected.
            // For example, 2 fails, and a non-numeric value throws NumberFormatException, which is
            // caught below.
            if (params.get("onlineLevel") != null && onlineLevel != 1 && onlineLevel != 0) {
                ro = ResponseObject.newErrResponse("只读控制值不正确");
                return ro;
            }

            // 保密级别, 0: 普通 1：秘密 2：机密
            Integer securityLevel = params.get("securityLevel") == null ? cardModel.getSecurityLevel() : Integer.parseInt(params.get("securityLevel").toString());
            // A supplied securityLevel must be 0, 1 or 2; the same rule applies, where only
            // supplied values are checked.
            if (params.get("securityLevel") != null && securityLevel != 0 && securityLevel != 1 && securityLevel != 2) {
                ro = ResponseObject.newErrResponse("保密级别值不正确");
                return ro;
            }

            // 是否可以评论
            Boolean isComment = params.get("isComment") == null ? cardModel.getIsComment() == 1 : Boolean.parseBoolean(params.get("isComment").toString());

            // 是否可以评分
            Boolean isRate = params.get("isRate") == null ? cardModel.getIsRate() == 1 : Boolean.parseBoolean(params.get("isRate").toString());

            // 当前操作用户
            String createUser = UserContext.fromSessionId(sid).getUID();
            // The session UID is checked against the organization only after all fields are
            // parsed. That UID is passed as the first argument to updateCard.
            UserModel createUserModel = SDK.getORGAPI().getUser(createUser);
            if (createUserModel == null || createUserModel.isClosed()) {
                ro = ResponseObject.newErrResponse("创建人UID不存在或已注销");
                return ro;
            }

            // 知识内容
            String cardContext = (String) params.get("cardContext");
            // A missing cardContext is sent as an empty string, not as the card's existing
            // content.
            if (cardContext == null) {
                cardContext = "";
            }

            // 修改知识
            CardService cardService = new CardService();
            // validDate is converted to java.sql.Date through its millisecond value. isComment and
            // isRate become 1 or 0, where Boolean.parseBoolean has already turned any supplied
            // text other than true into false.
            boolean result = cardService.updateCard(createUser, knwlId, knwlName, validDate == null ? null : new java.sql.Date(validDate.getTime()),
                    onlineLevel, securityLevel, 0, isComment ? 1 : 0, isRate ? 1 : 0, cardContext);

            // updateCard reports its outcome as a boolean, and false becomes the 修改失败 error.
            if (result) {
                ro = ResponseObject.newOkResponse("修改成功");
            } else {
                ro = ResponseObject.newErrResponse("修改失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getMessage());
        }
        return ro;
    }

}
