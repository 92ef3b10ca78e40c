/*
 * Maps four dictionary web commands, each keyed by its @Mapping string, onto DictWeb and returns
 * DictWeb's string result unchanged. Every handler builds a new DictWeb per request, so no state
 * is kept between calls.
 */
package com.evvalio.apps.dict;

import com.evvalio.apps.dict.web.DictWeb;
import com.evvalio.bpms.bpmn.modeler.util.Base64Util;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class DictController {

    /**
     * 保存字典元数据
     */
    @Mapping("com.evvalio.apps.dict_meta_save")
    public String saveDictMeta(UserContext me, String processInstId, String processDefId, String boId, String dictMeta, String componentSetting) {
        return new DictWeb().saveDictMeta(processInstId, processDefId, boId, dictMeta, componentSetting);
    }

    @Mapping("com.evvalio.apps.dict_item_cascade")
    public String getPNO(UserContext me, String processInstId, String itemNO) {
        return new DictWeb().getPNO(processInstId, itemNO);
    }

    @Mapping("com.evvalio.apps.dict_redirect_url")
    public String redirectUrl(UserContext me, String dictKey) {
        // Only this handler passes the user to the DictWeb constructor; saveDictMeta and getPNO do
        // not forward it.
        return new DictWeb(me).redirectUrl(dictKey);
    }

    /**
     * 组件配置界面，config 为 Base64 编码
     */
    @Mapping("com.evvalio.apps.dict_meta_config_page")
    public String configPage(UserContext me, String uiId, String boItemId, String appId, String fieldName, String boDefId, String config) {
        // The config arrives Base64-encoded and is decoded here, so DictWeb.configPage receives
        // the plain text.
        return new DictWeb().configPage(me, uiId, boItemId, appId, fieldName, boDefId, Base64Util.base64Decoder(config));
    }

}
