/*
 * Serves the system-management screen of the com.evvalio.apps.kms app: it renders the page, lists
 * versions and hotspot definitions as JSON, stores and reads system parameters, and adds or
 * deletes versions and hotspot definitions. Each JSON handler builds a ResponseObject, fills or
 * replaces it, and returns its string form. The list and add handlers call VersionService or
 * HotspotDefService. System parameters are kept as one JSON string under the app property
 * "systemParam". The page, saveSystemParam, deleteVersions and deleteHotspotDefs first check the
 * caller's nav-menu permission on the same menu object id.
 */
package com.evvalio.apps.kms.web;

import com.evvalio.apps.kms.model.HotspotDefModel;
import com.evvalio.apps.kms.model.VersionModel;
import com.evvalio.apps.kms.service.HotspotDefService;
import com.evvalio.apps.kms.service.VersionService;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SystemMgrWeb extends ActionWeb {
    public SystemMgrWeb(UserContext me) {
        super(me);
    }

    /**
     * 获取系统管理主页面
     */
    public String getSystemMgrHome() {
      // The permission is tied to one navigation menu object. The same id is checked again in
      // saveSystemParam, deleteVersions and deleteHotspotDefs.
      boolean hasNavPerm =
          SDK.getPermAPI().havingNavMenuPermission(this.getContext().getUID(), "obj_50e47d2f2cac4738b4b819bf68dc1f81");
      if (!hasNavPerm) {
        // Without permission the caller gets an alert page in place of the template, and no
        // template values are built.
        return AlertWindow.getPage("无权限", "对不起，您无权限访问该页面",
            "../commons/js/jquery/themes/default/ui/images/messagePage/error.png");
      }
      Map<String, Object> macroLibraries = new HashMap<String, Object>();
      // The session id is handed to the template as "sid".
      macroLibraries.put("sid", this.getContext().getSessionId());

      return HtmlPageTemplate.merge("com.evvalio.apps.kms", "com.evvalio.apps.kms.system_mgr.htm", macroLibraries);
    }

    /**
     * 获取知识地图版本列表
     */
    public String getVersionListJson() {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        VersionService versionService = new VersionService();
        List<VersionModel> models = versionService.queryVersions();

        JSONArray versionJA = new JSONArray();
        // Each VersionModel becomes one JSON object with five fields. An empty query result yields
        // an empty array inside an OK response.
        for(VersionModel model : models) {
            JSONObject versionJO = new JSONObject();
            versionJO.put("id", model.getId());
            versionJO.put("versionNo", model.getVersionNo());
            // Creation time is formatted to minute precision with the pattern yyyy-MM-dd HH:mm.
            versionJO.put("createTime", UtilDate.datetimeFormat(model.getCreateTime(), "yyyy-MM-dd HH:mm"));
            // The stored creator id is shown as the user's name when UserCache knows it. Otherwise
            // the raw id is shown.
            versionJO.put("createUsername", UserCache.getModel(model.getCreateUser()) == null ? model.getCreateUser() : UserCache.getModel(model.getCreateUser()).getUserName());
            // Only the memo is HTML-escaped before it goes into the JSON. The version number and
            // other strings are sent as stored.
            versionJO.put("memo", Html.htmlEscape(model.getMemo()));

            versionJA.add(versionJO);
        }

        responseObject.setData(versionJA);

        return responseObject.toString();
    }

    /**
     * 获取知识地图定义表列表
     */
    public String getHotspotDefListJson() {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        HotspotDefService hotspotDefService = new HotspotDefService();
        List<HotspotDefModel> models = hotspotDefService.queryHotspotDefs();

        JSONArray hotspotJA = new JSONArray();
        for(HotspotDefModel model : models) {
            JSONObject hotspotDefJO = new JSONObject();
            hotspotDefJO.put("id", model.getId());
            hotspotDefJO.put("hotspotName", model.getHotspotName());
            hotspotDefJO.put("createTime", UtilDate.datetimeFormat(model.getCreateTime(), "yyyy-MM-dd HH:mm"));
            // The creator name uses the same UserCache fallback as the version list: the name if
            // cached, else the raw id.
            hotspotDefJO.put("createUsername", UserCache.getModel(model.getCreateUser()) == null ? model.getCreateUser() : UserCache.getModel(model.getCreateUser()).getUserName());
            hotspotDefJO.put("memo", Html.htmlEscape(model.getMemo()));

            hotspotJA.add(hotspotDefJO);
        }

        responseObject.setData(hotspotJA);

        return responseObject.toString();
    }

    /**
     * 保存系统参数
     */
    public String saveSystemParam(String maxFileSize, String blackFileList,String gridRowPP,String browserPreview) {
        // A failed check throws AWSException instead of returning the alert page used by
        // getSystemMgrHome.
        if (!SDK.getPermAPI().havingNavMenuPermission(this.getContext().getUID(), "obj_50e47d2f2cac4738b4b819bf68dc1f81")) {
            throw new AWSException("对不起，您无权限访问该页面");
        }
        ResponseObject responseObject = ResponseObject.newOkResponse("保存成功");

        try {
            // blackFileList and browserPreview arrive URL-encoded and are decoded here.
            // maxFileSize and gridRowPP are stored exactly as received. UTF-8 is a charset every
            // Java runtime must support, so the catch below is not reached in practice.
            blackFileList = URLDecoder.decode(blackFileList, StandardCharsets.UTF_8.name());
            browserPreview = URLDecoder.decode(browserPreview, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // All four values go into one JSON object as strings. That object replaces the whole
        // "systemParam" property each time it is saved.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("maxFileSize", maxFileSize);
        jsonObject.put("blackFileList", blackFileList);
        jsonObject.put("gridRowPP",gridRowPP);
        jsonObject.put("browserPreview", browserPreview);

        SDK.getAppAPI().setProperty("com.evvalio.apps.kms", "systemParam", jsonObject.toString());

        return responseObject.toString();
    }

    /**
     * 获取系统参数
     */
    public String getSystemParam() {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        String systemParam = SDK.getAppAPI().getProperty("com.evvalio.apps.kms", "systemParam");
        // The stored string is parsed back into a JSON object, so the client receives a nested
        // object rather than a quoted string.
        responseObject.put("systemParam", JSONObject.parseObject(systemParam));

        return responseObject.toString();
    }

    /**
     * 新增版本
     */
    public String addVersion(String versionNo, String memo) {
        try {
            // Only memo is URL-decoded. versionNo is passed through unchanged.
            memo = URLDecoder.decode(memo, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ResponseObject responseObject = ResponseObject.newOkResponse();
        VersionService versionService = new VersionService();
        // The current user's UID is recorded as the version's creator.
        versionService.addVersion(versionNo, memo, this.getContext().getUID());

        return responseObject.toString();
    }

    /**
     * 添加知识地图
     */
    public String addHotspotDef(String hotspotName, String hotspotMetaId, String memo) {
        try {
            // hotspotName and memo are URL-decoded. hotspotMetaId is passed through as received.
            hotspotName = URLDecoder.decode(hotspotName, StandardCharsets.UTF_8.name());
            memo = URLDecoder.decode(memo, StandardCharsets.UTF_8.name());
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        ResponseObject responseObject = ResponseObject.newOkResponse();
        HotspotDefService hotspotDefService = new HotspotDefService();
        hotspotDefService.addHotspotDef(hotspotName, hotspotMetaId, memo, this.getContext().getUID());

        return responseObject.toString();
    }

    /**
     * 删除版本
     */
    public String deleteVersions(String versionIds) {
        if (!SDK.getPermAPI().havingNavMenuPermission(this.getContext().getUID(), "obj_50e47d2f2cac4738b4b819bf68dc1f81")) {
            throw new AWSException("对不起，您无权限访问该页面");
        }
        ResponseObject responseObject = ResponseObject.newOkResponse();
        VersionService versionService = new VersionService();
        // The ids arrive as one comma-separated string, so "a,b" becomes ["a","b"] before
        // deletion.
        boolean result = versionService.deleteVersion(versionIds.split(","));

        if (!result) {
            // When the service reports failure, the OK response is replaced by an error response.
            responseObject = ResponseObject.newErrResponse();
        }

        return responseObject.toString();
    }

    /**
     * 删除知识地图
     */
    public String deleteHotspotDefs(String hotspotDefIds) {
        if (!SDK.getPermAPI().havingNavMenuPermission(this.getContext().getUID(), "obj_50e47d2f2cac4738b4b819bf68dc1f81")) {
            throw new AWSException("对不起，您无权限访问该页面");
        }
        // Blank or whitespace-only input is rejected here, because "".split(",") would otherwise
        // pass a single empty id to the service.
        if (hotspotDefIds.trim().equals("")) {
            throw new AWSException("知识地图ID不允许为空");
        }

        ResponseObject responseObject = ResponseObject.newOkResponse();
        HotspotDefService hotspotDefService = new HotspotDefService();
        // The full user context goes to the service here, while the add methods pass only the UID.
        hotspotDefService.deleteHotspotDef(hotspotDefIds.split(","), this.getContext());

        return responseObject.toString();
    }

    /**
     * 删除知识地图前检查，有问题时返回警告信息
     */
    public String deleteHotspotDefsCheck(String hotspotDefIds) {
        ResponseObject responseObject = ResponseObject.newOkResponse();
        HotspotDefService hotspotDefService = new HotspotDefService();

        // The service returns null when it has nothing to report. Any text it returns is attached
        // as a warning, and the response stays OK.
        String result = hotspotDefService.deleteHotspotDefCheck(hotspotDefIds.split(","));
        if (result != null) {
            responseObject.warn(result);
        }

        return responseObject.toString();
    }
}
