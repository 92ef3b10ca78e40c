/*
 * Builds a user's workbench process lists from two sources. One is the "common" (favourite) list,
 * stored as a JSON array in the user's portal profile. The other is every process the user may
 * start, drawn from the process definition cache of installed apps. getProcessDefList groups
 * definitions by version id, getHavingStartProcessDefList filters those groups by level, status,
 * display setting and start permission, and list2JsonArray or processDefinition2JSONObject render
 * the survivors as JSON with launch URLs. setUserFavorite and removeFavorite rewrite the stored
 * favourites and return them rendered, while getWfDocUrl picks a documentation URL through
 * fallbacks.
 */
package com.evvalio.apps.workbench.profile;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.workbench.cache.UserProfileCache;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.cache.util.ProcessDefVersionUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.bpmn.modeler.io.BPMNIO;
import com.evvalio.bpms.bpmn.modeler.util.pal.PalAslpUtil;
import com.evvalio.bpms.bpmn.modeler.util.pal.PalUtil;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static methods only and no fields; every profile read and write below uses the same app id
 * string with item group and item key both "commonProcess", so they all share one stored
 * favourites array.
 */
public class UserProfileUtils {

  /**
   * 从缓存获取用户偏好设置信息
   * 
   * @param userId
   *            用户ID
   * @return String
   */
  public static String getUserProfileFromCache(String userId) {
    return UserProfileCache.getModel(userId);
  }

  /**
   * 推荐流程 - common
   * 
   * @param userId
   * @return
   */
  public static String getCommonProcessFromCacheByUser(String userId) {
    return UserProfileCache.getCommonProcessByUser(userId);
  }

  /**
   * 推荐流程 - all
   * 
   * @param userId
   * @return
   */
  public static String getAllProcessFromCacheByUser(String userId) {
    return UserProfileCache.getAllProcessByUser(userId);
  }

  /**
   * 缓存个性化数据
   * 
   * @param me
   */
  public static void setUserProfileCache(UserContext me) {
    // The cached value is computed once here from getUserProfileConfig, so favourites and
    // permissions are as of this call; the last argument is 60 * 60 * 24 = 86400.
    UserProfileCache.putModel(me.getUID(), getUserProfileConfig(me), 60 * 60 * 24l);
  }

  /**
   * 个性化数据
   * 
   * @param me
   * @return
   */
  public static String getUserProfileConfig(UserContext me) {

    JSONObject jsonObject = new JSONObject();

    // "common" holds a JSON array of rendered favourites.
    jsonObject.put("common", getCommonProcessByUser(me));
    // getAllProcessByUser returns already serialized JSON, so "all" is stored as a string value,
    // not a nested array; "pc" means the mobile-start flag is not checked.
    jsonObject.put("all", getAllProcessByUser(me, "pc"));

    return jsonObject.toJSONString();
  }

  /**
   * 获取常用列表
   * 
   * @param me
   * @return
   */
  public static List<String> getCommonProcessList(UserContext me) {

    // The stored value is a JSON array of objects, each expected to carry a processDefId key.
    String oldStr = SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.workbench", me.getUID(), "commonProcess", "commonProcess");

    List<String> commonProcessList = new ArrayList<String>();

    // A null or empty profile value yields an empty list, never null.
    if (!UtilString.isEmpty(oldStr)) {

      JSONArray commonProcessArr = JSONArray.parseArray(oldStr);

      if (commonProcessArr != null && commonProcessArr.size() > 0) {

        for (int i = 0; i < commonProcessArr.size(); i++) {

          JSONObject json = commonProcessArr.getJSONObject(i);

          String processDefId = json.getString("processDefId");

          // Entries without a processDefId are skipped; order follows the stored array.
          if (processDefId != null) {

            commonProcessList.add(processDefId);
          }
        }
      }
    }

    return commonProcessList;
  }

  /**
   * 获取常用列表
   * 
   * @param me
   * @param processArray
   * @return
   */
  public static Map<String, JSONObject> getProcessMap(UserContext me, JSONArray processArray) {

    // Maps processDefId to its JSON entry, keeping only ids that the process definition cache
    // still resolves; a repeated id keeps its last entry because put overwrites.
    Map<String, JSONObject> pmap = new HashMap<String, JSONObject>();

    if (processArray != null && processArray.size() > 0) {

      for (int j = 0; j < processArray.size(); j++) {

        JSONObject jsonObject = processArray.getJSONObject(j);

        String processDefId = jsonObject.getString("processDefId");

        ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);

        if (definition != null) {

          pmap.put(processDefId, jsonObject);
        }
      }
    }

    return pmap;
  }

  /**
   * 获取常用流程数据
   * 
   * @param me
   * @return
   */
  public static JSONArray getCommonProcessByUser(UserContext me) {

    String userId = me.getUID();

    JSONArray result = new JSONArray();

    List<String> commonProcessList = new ArrayList<String>();

    // Reads the same favourites array that setUserFavorite and removeFavorite write.
    String commonProcessStr = SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.workbench", userId, "commonProcess", "commonProcess");

    if (!UtilString.isEmpty(commonProcessStr)) {

      JSONArray commonProcessArr = JSONArray.parseArray(commonProcessStr);

      if (commonProcessArr.size() > 0) {

        for (int i = 0; i < commonProcessArr.size(); i++) {

          JSONObject json = commonProcessArr.getJSONObject(i);

          String processDefId = json.getString("processDefId");

          commonProcessList.add(processDefId);

          // Ids the cache no longer resolves are dropped silently from the result.
          ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);

          if (definition != null) {

            int versionStatus = definition.getVersionStatus();

            boolean isPer = SDK.getPermAPI().havingStartProcessPermission(userId, definition.getVersionId());

            // A definition is excluded when its version status is -1 or the user lacks start
            // permission on its version id.
            if (versionStatus == -1 || !isPer) {

              continue;

            } else {

              // Always flagged favourite "1" since it comes from the stored list; the result keeps
              // the stored order.
              result.add(processDefinition2JSONObject(me, definition, "1"));
            }
          }
        }
      }
    }

    return result;
  }

  /**
   * 获取所有流程数据
   * 
   * @param me
   * @param startType
   * @return
   */
  public static String getAllProcessByUser(UserContext me, String startType) {

    // Runs in order: group all open definitions by version id, filter to those the user may start,
    // then render with favourite flags.
    List<List<ProcessDefinition>> processDefList = getProcessDefList();

    List<ProcessDefinition> havingStartProcessDefList = getHavingStartProcessDefList(me, startType, processDefList);

    JSONArray array = list2JsonArray(me, havingStartProcessDefList);

    return array.toJSONString();
  }

  /**
   * 获取流程 - 当月数据
   * 
   * @param userId
   * @return
   */
  public static String getProcessListOfMonth(String userId) {

    return null;
  }

  /**
   * 获取流程 - 启动次数
   * 
   * @param userId
   * @return
   */
  public static String getProcessListOfStartup(String userId) {

    return null;
  }

  /**
   * 获取流程 - 最新发布
   * 
   * @param userId
   * @return
   */
  public static String getProcessListOfNewPublish(String userId) {

    return null;
  }

  /**
   * 获取流程ID List
   * 
   * @return
   */
  public static List<List<ProcessDefinition>> getProcessDefList() {

    // sortNo maps a version id to its group's index in processDefList, and no is the index the
    // next new group will get.
    List<List<ProcessDefinition>> processDefList = new ArrayList<List<ProcessDefinition>>();

    Map<String, Integer> sortNo = new HashMap<String, Integer>();

    int no = 0;

    Iterator<AppContext> Allapps = AppsAPIManager.getInstance().getInstalledApps().iterator();

    while (Allapps.hasNext()) {

      AppContext ctx = Allapps.next();

      String appId = ctx.getId();

      Map<String, ProcessDefinition> appProcessDefs = ProcessDefCache.getInstance().getListByApp(appId);

      Iterator<ProcessDefinition> appProcesses = appProcessDefs.values().iterator();

      while (appProcesses.hasNext()) {

        ProcessDefinition processDef = appProcesses.next();

        // Closed definitions and those with an engine type other than 0 never enter any group.
        if (processDef.isClosed() || processDef.getEngineType() != 0) {

          continue;
        }

        // Example: A (version id X), B (X), C (Y) in iteration order give sortNo {X=0, Y=1} and
        // groups [[A, B], [C]]; group order follows installed app order, then each app's map
        // order.
        if (sortNo.containsKey(processDef.getVersionId())) {

          processDefList.get(sortNo.get(processDef.getVersionId()).intValue()).add(processDef);

        } else {

          sortNo.put(processDef.getVersionId(), no);

          List<ProcessDefinition> oneProcesses = new ArrayList<ProcessDefinition>();

          oneProcesses.add(processDef);

          processDefList.add(oneProcesses);

          no++;
        }
      }
    }

    return processDefList;
  }

  /**
   * 获取有权限的流程
   * 
   * @param me
   * @param startType
   * @param list
   * @return
   */
  public static List<ProcessDefinition> getHavingStartProcessDefList(UserContext me, String startType, List<List<ProcessDefinition>> list) {

    List<ProcessDefinition> pList = new ArrayList<ProcessDefinition>();

    // The design-version display defaults to true; a non-empty property value is parsed with
    // Boolean.parseBoolean, so anything but "true" (any case) turns it off.
    boolean isDEV = Quota.getEnvType().equals("DEV");
    boolean displayDesignVersionProcess = true;
    String str = SDK.getAppAPI().getProperty("_bpm.portal", "displayDesignVersionProcess");
    if (!UtilString.isEmpty(str)) {
      displayDesignVersionProcess = Boolean.parseBoolean(str);
    }

    for (int i = 0; i < list.size(); i++) {

      List<ProcessDefinition> processDefList = list.get(i);

      Iterator<ProcessDefinition> defList = processDefList.iterator();

      while (defList.hasNext()) {

        ProcessDefinition processDef = defList.next();

        // Level type 2 and version status -1 are skipped for the definition at hand.
        if (processDef.getProcessLevelType() == 2) {

          continue;
        }

        if (processDef.getVersionStatus() == -1) {

          continue;
        }

        // In DEV or with the display setting on, each definition of the group is checked on its
        // own, so several versions of one process can appear.
        if (displayDesignVersionProcess || isDEV) {

          getHavingStartProcessDefList(startType, processDef, me, pList);

        } else {

          /** 获取设计版流程，没有则取最新版本流程 */
          ProcessDefinition designPD = null;

          ProcessDefinition maxVersionPD = null;

          // Otherwise one representative per group is chosen: the definition with version status
          // 1, or failing that the highest version number.
          Iterator<ProcessDefinition> pIt = processDefList.iterator();

          while (pIt.hasNext()) {

            ProcessDefinition pD = pIt.next();

            if (pD.getVersionStatus() == 1) {

              designPD = pD;
            }

            // Example: version numbers 1, 3, 3 with no status 1 select the first 3, since an equal
            // number does not replace the current maximum.
            if ((null != maxVersionPD) && (maxVersionPD.getVersionNo() >= pD.getVersionNo())) {

              continue;
            }

            maxVersionPD = pD;
          }

          // If several definitions have status 1, the last one in the group wins.
          processDef = designPD != null ? designPD : maxVersionPD;

          getHavingStartProcessDefList(startType, processDef, me, pList);

          // Leaves the group after one pick, so at most one definition per group is added; the
          // checks above have looked only at the definition reached before this point.
          break;
        }
      }
    }

    return pList;
  }

  /**
   * 获取有权限的流程
   * 
   * @param startType
   * @param processDef
   * @param me
   * @param pList
   */
  public static void getHavingStartProcessDefList(String startType, ProcessDefinition processDef, UserContext me, List<ProcessDefinition> pList) {

    boolean isMobile = true;

    // For "pc" isMobile stays true and only permission matters; any other start type, null
    // included, also requires isMobileStart().
    if (!"pc".equals(startType)) {

      isMobile = processDef.isMobileStart();
    }

    // Permission is checked against the version id, and passing definitions are appended to the
    // caller's list in place.
    if (SDK.getPermAPI().havingStartProcessPermission(me.getUID(), processDef.getVersionId()) && isMobile) {

      pList.add(processDef);
    }
  }

  /**
   * 桌面门户
   * 
   * @param sid
   * @return
   */
  public static JSONArray getProcessDefListShow(String sid, String startType, List<List<ProcessDefinition>> list) {

    // The user is resolved from the session id before filtering.
    UserContext me = UserContext.fromSessionId(sid);

    List<ProcessDefinition> havingStartProcessDefList = getHavingStartProcessDefList(me, startType, list);

    return list2JsonArray_old(me, havingStartProcessDefList);
  }
  
  /**
   * Renders like processDefinition2JSONObject but without icon, description, versionNo or
   * favourite flag, and its URL always uses the mobile base URL and the real session id.
   */
  public static JSONArray list2JsonArray_old(UserContext me, List<ProcessDefinition> processDefList) {

    JSONArray listArray = new JSONArray();

    Iterator<ProcessDefinition> iter = processDefList.iterator();

    while (iter.hasNext()) {

      ProcessDefinition processDef = iter.next();

      if (processDef != null) {

        JSONObject object = new JSONObject();

        object.put("appId", processDef.getAppId());

        object.put("appName", SDK.getAppAPI().getAppContext(processDef.getAppId()).getName());

        String version = "v" + processDef.getVersionNo() + ".0";

        object.put("processGroupName", processDef.getProcessGroupNameI18N());

        object.put("version", version);

        object.put("processVersionName", processDef.getNameI18N());

        object.put("processDefId", processDef.getId());

        object.put("versionId", processDef.getVersionId());

        object.put("groupId", processDef.getProcessGroupId());
        
        // The display name comes from ProcessDefVersionUtil using the user's language.
        object.put("processNameOfVersion", ProcessDefVersionUtil.getProcessNameOfVersion(me.getLanguage(), processDef));

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder
            .append(SDK.getConfAPI().getMobileUrl())
            .append("/r/w?")
            .append("cmd=com.evvalio.apps.workbench_mobile_process_start&groupId=")
            .append(processDef.getProcessGroupId())
            .append("&processDefId=")
            .append(processDef.getId())
            .append("&sid=")
            .append(me.getSessionId());

        object.put("url", urlBuilder.toString());

        listArray.add(object);
      }
    }

    return listArray;
  }

  /**
   * 列表转Json
   * 
   * @param me
   * @param processDefList
   * @return
   */
  public static JSONArray list2JsonArray(UserContext me, List<ProcessDefinition> processDefList) {

    JSONArray listArray = new JSONArray();

    // Favourite ids are read from the profile once for the whole list.
    List<String> commonProcessList = getCommonProcessList(me);

    Iterator<ProcessDefinition> iter = processDefList.iterator();

    while (iter.hasNext()) {

      ProcessDefinition processDef = iter.next();

      if (processDef != null) {

        String isFavorite = "0";

        // isFavorite is "1" when the definition's id appears in the stored favourites, otherwise
        // "0".
        if (commonProcessList != null && commonProcessList.contains(processDef.getId())) {

          isFavorite = "1";
        }

        if (processDef != null) {

          listArray.add(processDefinition2JSONObject(me, processDef, isFavorite));
        }
      }
    }

    return listArray;
  }

  /**
   * ProcessDefinition转JSONObject
   * 
   * @param processDef
   * @return
   */
  public static JSONObject processDefinition2JSONObject(UserContext me, ProcessDefinition processDef, String isFavorite) {

    JSONObject object = new JSONObject();

    object.put("appId", processDef.getAppId());

    object.put("appName", SDK.getAppAPI().getAppContext(processDef.getAppId()).getName());

    // Example: version number 3 gives "v3.0".
    String version = "v" + processDef.getVersionNo() + ".0";

    object.put("processGroupName", processDef.getProcessGroupNameI18N());

    object.put("version", version);
    
    object.put("versionNo", processDef.getVersionNo());

    object.put("processDefId", processDef.getId());

    object.put("versionId", processDef.getVersionId());

    object.put("groupId", processDef.getProcessGroupId());

    List<ProcessDefinition> pVersionList = ProcessDefCache.getInstance().getListOfProcessVersion(processDef.getAppId(), processDef.getVersionId());

    // The version suffix is added only when the cache holds more than one version of this process,
    // e.g. "Name v3.0"; with one version the plain name is used.
    if (pVersionList != null && pVersionList.size() > 1) {

      object.put("processNameOfVersion", processDef.getNameI18N() + " " + version);

    } else {

      object.put("processNameOfVersion", processDef.getNameI18N());
    }

    object.put("processVersionName", processDef.getNameI18N());

    object.put("desc", processDef.getDescription());

    JSONObject iconJs = new JSONObject();

    String iconFontCode = processDef.getIconFontCode();

    String iconFontColor = processDef.getIconFontColor();

    // Empty icon code or color fall back to the fixed defaults shown.
    iconJs.put("iconFont", UtilString.isEmpty(iconFontCode) ? "&#xe665;" : iconFontCode);

    iconJs.put("bgcolor", UtilString.isEmpty(iconFontColor) ? "#4A90E2" : iconFontColor);

    object.put("icon", iconJs);

    object.put("isFavorite", isFavorite);

    String sid = me.getSessionId();
    
    /** 开启隐藏会话时URL中使用ck代替会话ID */
    if(SDK.getAppAPI().getPropertyBooleanValue("_bpm.platform", "isHideSession", false)){
      
      sid = "ck";
    }
    
    StringBuilder urlBuilder = new StringBuilder();

    // Mobile clients get an absolute link from the configured mobile URL; PC clients get a
    // relative "./w?" link with the same command and parameters.
    if (me.isMobileClient()) {

      /** 手机端 */
      urlBuilder
          .append(SDK.getConfAPI().getMobileUrl())
          .append("/r/w?")
          .append("cmd=com.evvalio.apps.workbench_mobile_process_start&groupId=")
          .append(processDef.getProcessGroupId())
          .append("&processDefId=")
          .append(processDef.getId())
          .append("&sid=")
          .append(sid);

    } else {

      /** PC端 */
      urlBuilder
          .append("./w?")
          .append("cmd=com.evvalio.apps.workbench_mobile_process_start&groupId=")
          .append(processDef.getProcessGroupId())
          .append("&processDefId=")
          .append(processDef.getId())
          .append("&sid=")
          .append(sid);
    }

    object.put("url", urlBuilder.toString());

    // helpUrl is always an empty string here.
    object.put("helpUrl", "");

    return object;
  }

  /**
   * 获取流程文档
   * 
   * @param me
   * @param process
   * @param isIE8
   * @return
   */
  public static JSONObject getWfDocUrl(UserContext me, ProcessDefinition process, String isIE8) {

    // Only "true", in any case, sets isIE; null or any other text means false.
    boolean isIE = Boolean.parseBoolean(isIE8);

    JSONObject json = new JSONObject();

    String processDocUrl = "";

    String palProcessDocUrl = "";

    // 先从pal组件中加载流程
    if ((!isIE) && (PalUtil.isInstallPal())) {

      // The PAL route is tried only when not IE and PAL is installed, and needs a PAL id linked to
      // this process id.
      String palId = PalAslpUtil.queryPalIdByAwsId(process.getId());

      if (!UtilString.isEmpty(palId)) {

        palProcessDocUrl = PalAslpUtil.openRepositoryPortalHtml(me.getSessionId(), palId);

        json.put("type", "pal");
      }
    }

    // 如果pal组件中没有配置，则加载文档说明
    if ((UtilString.isEmpty(processDocUrl)) && (UtilString.isEmpty(palProcessDocUrl))) {

      // processDocUrl is still empty here, so this step runs exactly when no PAL URL was found.
      String document = SDK.getRepositoryAPI().getProcessDocument(process.getId());

      if (document.length() > 0) {

        // Session ids in the document text are rewritten to the current session before the text is
        // run as a script.
        document = replaceSessionId(me, document);

        // The script result is used as the URL and "type" becomes "desc"; an empty document leaves
        // both unset.
        processDocUrl = SDK.getRuleAPI().executeAtScript(document, me);

        json.put("type", "desc");
      }
    }

    // 如果文档说明为空，则加载流程图
    if ((UtilString.isEmpty(processDocUrl)) && (UtilString.isEmpty(palProcessDocUrl))) {

      try {

        // Last fallback is the BPMN diagram URL; if it throws, the trace is printed, "type" stays
        // unset and "url" stays empty.
        processDocUrl = BPMNIO.getBPMNDiagramUrl(process.getAppId(), process.getId(), 1, me.getSessionId(), 0);

        json.put("type", "wfimg");

      } catch (AWSException e) {

        e.printStackTrace();

      } catch (Exception e) {

        e.printStackTrace();
      }
    }

    // Both "url" and "palUrl" are always present, each possibly empty.
    json.put("url", processDocUrl);

    json.put("palUrl", palProcessDocUrl);

    return json;
  }

  /**
   * 替换sessionID
   * 
   * @param me
   * @param html
   * @return
   */
  private static String replaceSessionId(UserContext me, String html) {

    // Matches "sid=" plus everything up to the next "&" or the end of the text.
    Pattern pattern = Pattern.compile("sid=([^&]*)");

    Matcher matcher = pattern.matcher(html);

    if (matcher != null) {

      while (matcher.find()) {

        // Example: with session S, "a?sid=old&b=1" becomes "a?sid=S&b=1"; String.replace swaps
        // every occurrence of the matched text, while matching continues over the original text.
        String tmpFind = matcher.group();

        String tmp = "";

        String sid = "";

        // Without a user, the session id comes from the current dispatcher request's exchange when
        // one exists.
        if (me == null) {

          if ((DispatcherRequest.getContext() != null) && (DispatcherRequest.getContext().getExchange() != null)) {

            sid = DispatcherRequest.getContext().getExchange().getSid();
          }

        } else {

          sid = me.getSessionId();
        }
        // When no session id is found the text is left unchanged.
        if (UtilString.isNotEmpty(sid)) {

          tmp = "sid=" + sid;

          html = html.replace(tmpFind, tmp);
        }
      }
    }

    return html;
  }

  /**
   * 设置常用和取消常用
   * 
   * @param me
   * @param data
   * @return
   */
  public static JSONArray setUserFavorite(UserContext me, String data) {

    // Toggles one favourite: an id already stored is removed, a new one is put first. Example:
    // stored [B, C] plus A gives [A, B, C]; stored [B, C] plus B gives [C].
    JSONArray result = new JSONArray();

    JSONArray array = new JSONArray();

    String oldStr = SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.workbench", me.getUID(), "commonProcess", "commonProcess");

    if (!UtilString.isEmpty(oldStr)) {

      array = JSONArray.parseArray(oldStr);
    }

    if (!UtilString.isEmpty(data)) {

      // data must be a JSON object with processDefId; the whole object, not just the id, is what
      // gets stored.
      JSONObject json = JSONObject.parseObject(data);

      String currentId = json.getString("processDefId");

      boolean isExist = false;

      for (int i = 0; i < array.size(); i++) {

        JSONObject j = array.getJSONObject(i);

        String id = j.getString("processDefId");

        // Only the first matching entry is removed before the loop stops.
        if (id.equals(currentId)) {

          isExist = true;

          /** 移除 */
          array.remove(j);

          break;
        }
      }

      // A new entry goes into result before the old entries are appended below, which puts it at
      // the front.
      if (!isExist) {

        result.add(json);
      }
    }

    result.addAll(array);

    // When data is empty, result is the stored common list, which is saved unchanged.
    SDK.getPortalAPI().setUserProfileItem("com.evvalio.apps.workbench", me.getUID(), "commonProcess", "commonProcess", result.toJSONString());

    JSONArray commonProcessArr = new JSONArray();

    if (result.size() > 0) {

      for (int i = 0; i < result.size(); i++) {

        JSONObject jsonObject = result.getJSONObject(i);

        /** processDefId */
        String processDefId = jsonObject.getString("processDefId");

        // getModel's result is used as a ProcessDefinition; ids it cannot resolve stay stored but
        // are left out of the returned array.
        ProcessDefinition definition = (ProcessDefinition) (Object) ProcessDefCache.getInstance().getModel(processDefId);

        if (definition != null) {

          // Each stored entry is replaced by a fully rendered object flagged "1".
          jsonObject = processDefinition2JSONObject(me, definition, "1");

          commonProcessArr.add(jsonObject);
        }
      }
    }

    return commonProcessArr;
  }

  /**
   * 移除常用
   * 
   * @param me
   * @param data
   * @return
   */
  public static JSONArray removeFavorite(UserContext me, String data) {

    // With no data, cancelId stays "", so only entries whose processDefId is empty can match.
    String cancelId = "";

    if (!UtilString.isEmpty(data)) {

      JSONObject json = JSONObject.parseObject(data);

      cancelId = json.getString("processDefId");
    }

    String commonProcessStr = SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.workbench", me.getUID(), "commonProcess", "commonProcess");

    JSONArray commonProcessArr = new JSONArray();

    if (!UtilString.isEmpty(commonProcessStr)) {

      commonProcessArr = JSONArray.parseArray(commonProcessStr);

      for (int i = 0; i < commonProcessArr.size(); i++) {

        JSONObject jsonObject = commonProcessArr.getJSONObject(i);

        /** processDefId */
        String processDefId = jsonObject.getString("processDefId");

        if (processDefId.equals(cancelId)) {

          commonProcessArr.remove(jsonObject);
        }
      }
    }

    // The list is written back even when nothing was removed.
    SDK.getPortalAPI().setUserProfileItem("com.evvalio.apps.workbench", me.getUID(), "commonProcess", "commonProcess", commonProcessArr.toJSONString());

    JSONArray result = new JSONArray();

    if (commonProcessArr.size() > 0) {

      for (int i = 0; i < commonProcessArr.size(); i++) {

        JSONObject jsonObject = commonProcessArr.getJSONObject(i);

        /** processDefId */
        String processDefId = jsonObject.getString("processDefId");

        // As in setUserFavorite, entries the cache cannot resolve are kept in storage but omitted
        // from the returned, rendered list.
        ProcessDefinition definition = (ProcessDefinition) (Object) ProcessDefCache.getInstance().getModel(processDefId);

        if (definition != null) {

          result.add(processDefinition2JSONObject(me, definition, "1"));
        }
      }
    }

    return result;
  }
}
