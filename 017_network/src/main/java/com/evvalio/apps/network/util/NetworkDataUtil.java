/*
 * Converts the network app's stored models (networks, teams, team members, streams, stream
 * comments, topics and app entries) into fastjson objects for pages, and answers who may manage or
 * see them. Each list overload delegates to its single-model overload and keeps list order. Each
 * single overload serializes the bean, then overwrites or adds display fields: formatted dates,
 * logo and photo URLs, names from the org caches, and flags computed for the viewing user. Manager
 * checks read the "networkManage" array of the portal profile schema and the team-member cache.
 * Member search walks the access-control entries of a network down through departments.
 */
package com.evvalio.apps.network.util;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.dc.PictureProcessor;
import com.evvalio.apps.network.extend.TeamAppManager;
import com.evvalio.apps.network.extend.TeamAppProfile;
import com.evvalio.apps.network.helper.AttachementFile;
import com.evvalio.apps.network.helper.StreamContent;
import com.evvalio.apps.network.helper.StreamContentHelper;
import com.evvalio.apps.network.model.NetworkAppAccessModel;
import com.evvalio.apps.network.model.NetworkAppListModel;
import com.evvalio.apps.network.model.NetworkAppToolBarModel;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.model.NetworkTeamMemberDto;
import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.apps.network.onlinedoc.OnlineDocTool;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Html;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilDoc;
import com.evvalio.bpms.util.UtilListSort;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PermAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.RuleAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
* Description:网络数据转换工具类
 */
public class NetworkDataUtil {
	/**
	 * Every catch block in this class logs through this logger under the same message and then
	 * carries on, so callers get partial JSON rather than an exception.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkDataUtil.class);
	
	/**
	 * An empty list yields an empty array; a null element would fail inside the single-model
	 * overload.
	 */
	public static JSONArray network2JSON(List<NetworkModel> list,UserContext context){
		JSONArray array=new JSONArray();
		for(NetworkModel model:list){
			JSONObject json=network2JSON(model,context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * Round-trips the bean through a JSON string so the result is a mutable JSONObject holding the
	 * bean's properties; later puts replace same-named keys with display values. createTime and
	 * createUserId are dereferenced without checks, so both must be set.
	 */
	public static JSONObject network2JSON(NetworkModel model,UserContext context){
		JSONObject json=JSONObject.parseObject(JSON.toJSONString(model));
		json.put("createTime", DateUtils.format(model.getCreateTime().getTime(), "yyyy-MM-dd"));
		if(model.getUpdateTime()!=null)json.put("updateTime", DateUtils.format(model.getUpdateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
		if(model.getLastActive()!=null)json.put("lastActive", DateUtils.format(model.getLastActive().getTime(), "yyyy-MM-dd"));

		//获取临时头像
		DCContext dc=null;
		// If the picture context cannot be built, the defaults are written here and dc stays null,
		// so the null branch below writes the same defaults again.
		try {
			dc=PictureProcessor.getDCContext(context, "com.evvalio.apps.network", "!network-logo", "network", model.getId(), "logo.jpg");
		} catch (Exception e) {
			json.put("networkLogo", "../apps/com.evvalio.apps.network/img/network.png");
			json.put("networkTmpLogo", "../apps/com.evvalio.apps.network/img/network.png");
		}
		// Two logos are resolved from the same context: networkLogo from the file the context
		// starts on ("logo.jpg"), networkTmpLogo from the first file in that folder whose name
		// contains "_big.".
		if(dc==null){
			json.put("networkLogo", "../apps/com.evvalio.apps.network/img/network.png");
			json.put("networkTmpLogo", "../apps/com.evvalio.apps.network/img/network.png");
		} else{
			if(dc.existFile()){
				// The "vt" parameter carries the current time, so the URL differs on every call
				// even when the file is unchanged.
				json.put("networkLogo", dc.getStremURL()+"&vt="+System.currentTimeMillis());
			}else{
				json.put("networkLogo", "../apps/com.evvalio.apps.network/img/network.png");
			}
			// listFiles gives no defined order, so if several "_big." files exist, which one is
			// picked is unspecified. setFileName repoints dc, so existFile and getStremURL below
			// refer to the picked file.
			File folder = new File(dc.getPath());
			if (folder.exists() && folder.isDirectory()) {
				File[] files = folder.listFiles();
				for (File file : files) {
					if (file.getName().contains("_big.")) {
						dc.setFileName(file.getName());
						break;
					}
				}
			}
			// With no "_big." file found, dc still names "logo.jpg"; e.g. a folder holding only
			// logo.jpg gives networkTmpLogo the same file and haveNetworkLogo true.
			if(dc.existFile()){
				json.put("networkTmpLogo", dc.getStremURL() + "&vt=" + System.currentTimeMillis());
				json.put("networkTmpLogoFileName", dc.getFileName());
				json.put("haveNetworkLogo", true);
			} else {
				json.put("networkTmpLogo", "../apps/com.evvalio.apps.network/img/network.png");
				json.put("networkTmpLogoFileName", "");
				json.put("haveNetworkLogo", false);
			}
		}
		json.put("teamManager",loadAllNetworkTeamMembermanagerName(model.getId()));
		//判断是否网络管理员
		boolean flag=isNetworkManager(model.getId(),context.getUID())||model.getCreateUserId().equals(context.getUID())||SDK.getPermAPI().isSystemAdministrator(context.getUID());
		json.put("isManager", flag);

		//读取网络管理员
		json.put("networkManager", getNetworkManagerUserName(model.getId()));
		return json;
	}
	
	/**
	 * 加载小组管理员
	 * @param teamId
	 * @return
	 */
	public static String loadAllNetworkTeamMembermanagerName(String teamId) {
		StringBuffer content = new StringBuffer();
		try {
			List<NetworkTeamMemberModel> networkTeamMemberList = NetworkTeamMemberCache.loadNetworkTeamMemberByTeam(teamId, "1");
			if(networkTeamMemberList.size()>0) {
				for (int i = 0; i < networkTeamMemberList.size(); i++) {
					NetworkTeamMemberModel model = networkTeamMemberList.get(i);
					// The row's team id and member type are checked again here, so only rows of
					// this team with type "1" add a name.
					if(model.getTeamId().equals(teamId) && model.getMemberType().equals("1")){
						UserModel user = UserCache.getModel(model.getUserId());
						if(user != null ){
							if(i<networkTeamMemberList.size()){
								content.append(user.getUserName()+" ");
							}else{
								content.append(user.getUserName());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		return content.toString();
	}
	
	/**
	 * 加载网络管理员
	 * @param networkId
	 * @return
	 */
	public static String getNetworkManagerUserName(String networkId) {
		String result = "";
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			JSONObject json = portalApi.queryUserProfileSchema("com.evvalio.apps.network","admin", "network_range_username");
			// A missing "networkManage" key becomes an empty array; a value of another type makes
			// the cast throw, which the catch turns into an empty result.
			JSONArray networkArray = (JSONArray) (json.get("networkManage")==null?new JSONArray():json.get("networkManage"));
			int len = 0;
			if(networkArray != null){
				len = networkArray.size();
				for (int i = 0; i < len; i++) {
					JSONObject record = networkArray.getJSONObject(i);
					if (!UtilString.isEmpty(networkId) && record.get("networkId") != null && record.getString("networkId").equals(networkId) && !UtilString.isEmpty(record.getString("userId"))) {
						result = record.getString("userId");
						//获取被授权的用户名
						result = SDK.getORGAPI().getUserNames(record.getString("userId"), ",");
					}
					
				}
			}
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		return result;
	}
	
	/**
	 * 判断是否是网络的管理员
	 * @param networkId
	 * @param uid
	 * @return
	 */
	public static boolean isNetworkManager(String networkId,String uid){
		boolean flag = false;
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			JSONObject json = portalApi.queryUserProfileSchema("com.evvalio.apps.network","admin","network_range_username");
			JSONArray teamArray = (JSONArray) (json.get("networkManage")==null?new JSONArray():json.get("networkManage"));
			int len = 0;
			if(teamArray != null){
				len = teamArray.size();
				for (int i = 0; i < len; i++) {
					JSONObject record = teamArray.getJSONObject(i);
					if(record.get("userId")!=null){
						List<String> rangeList = getRangeList(record.get("userId").toString());
						if (networkId.equals(record.getString("networkId"))&&rangeList.contains(uid)) {
							flag=true;
							return flag;
						}
					}
				}
			}
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		return flag;
	}
	
	/**
	 * 判断是否是小组管理员
	 * @param teamId
	 * @param userId
	 * @return
	 */
	public static boolean isTeamManager(String teamId,String userId){
		boolean isManager = false;
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if(team!=null){
			if(userId.equals(team.getCreateUserId())){
				isManager = true;
			} else {
				NetworkTeamMemberModel member = NetworkTeamMemberCache.getModel(teamId, userId);
				if(member!=null){
					isManager="1".equals(member.getMemberType());
				}
			}
		}
		return isManager;
	}
	
	/**
	 * Grants access if any holds: an access-control permission on the network, no access-control
	 * entries at all for the network, system administrator, network manager, or creator. Every
	 * check before the return runs eagerly. The cached network is dereferenced only when all other
	 * terms are false, and must exist then.
	 */
	public static boolean havingNetworkPermission(String networkId, String userId) {
		boolean isAdmin = SDK.getPermAPI().isSystemAdministrator(userId);
		boolean isManager = isNetworkManager(networkId, userId);
		boolean flag = SDK.getPermAPI().havingACPermission(userId, "network.myAcTypeManage", networkId, 0);// 管理员和业务权限判断
		NetworkModel model = NetworkCache.getModel(networkId);
		List<AccessControlModel> list = SDK.getPermAPI().getACListByResource("network.myAcTypeManage", networkId, 0);
		return flag || list.size() < 1 || isAdmin || isManager || model.getCreateUserId().equals(userId);
	}
	
	/**
	 * 将逗号分隔的字符串拆分为列表
	 * @param range
	 * @return
	 */
	public static List<String> getRangeList(String range) {
		String[] principalStr = range.toString().split(",");
		List<String> principalList = new ArrayList<String>();
		if(principalStr.length > 0){
			for(int j = 0; j < principalStr.length; j++){
				principalList.add(principalStr[j]);
				
			}
		}
		return principalList;
	}
	
	/**
	 * With joinStatus set, adds a code per team for the viewer: 1 when no member row exists, 2
	 * when the row's joinStatus is "1", and 3 when joinStatus is "2" and memberStatus is "1". Any
	 * other combination leaves the key out.
	 */
	public static JSONArray team2JSON(List<NetworkTeamModel> list,UserContext context,boolean joinStatus){
		JSONArray array=new JSONArray();
		for(NetworkTeamModel model:list){
			JSONObject json=team2JSON(model,context);
			if(joinStatus){
				NetworkTeamMemberModel member=NetworkTeamMemberCache.getModel(model.getId(), context.getUID());
				if(member==null){
					json.put("joinStatus", 1);
				}else{
					if("1".equals(member.getJoinStatus())){
						json.put("joinStatus", 2);
					}else if("2".equals(member.getJoinStatus())&&"1".equals(member.getMemberStatus())){
						json.put("joinStatus", 3);
					}
				}
			}
			array.add(json);
		}
		return array;
	}
	
	public static JSONArray team2JSON(List<NetworkTeamModel> list,UserContext context){
		JSONArray array=new JSONArray();
		for(NetworkTeamModel model:list){
			JSONObject json=team2JSON(model,context);
			array.add(json);

		}
		return array;
	}
	
	/**
	 * Follows the same logo steps as network2JSON, with two differences. "vt" carries the file's
	 * last-modified time, so the URL only changes when the file does. haveTeamLogo reflects
	 * whether a "_big." file was found, not whether logo.jpg exists. A failing context lookup is
	 * swallowed and handled by the null branch.
	 */
	public static JSONObject team2JSON(NetworkTeamModel model,UserContext context){
		JSONObject json=JSONObject.parseObject(JSONObject.toJSONString(model));
		json.put("createTime", DateUtils.format(model.getCreateTime().getTime(), "yyyy-MM-dd"));
		if(model.getUpdateTime()!=null)json.put("updateTime", DateUtils.format(model.getUpdateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
		if(model.getLastActive()!=null)json.put("lastActive", DateUtils.format(model.getLastActive().getTime(), "yyyy-MM-dd"));

		//获取临时头像
		DCContext dc=null;
		try {
			dc=PictureProcessor.getDCContext(context, "com.evvalio.apps.network", "!network-logo", "team", model.getId(), "logo.jpg");
		} catch (Exception e) {
		}
		if(dc==null){
			json.put("teamLogo", "../apps/com.evvalio.apps.network/img/team.png");
			json.put("teamTmpLogo", "../apps/com.evvalio.apps.network/img/team.png");
			json.put("haveTeamLogo", false);
		} else{
			if(dc.existFile()){
				json.put("teamLogo", dc.getStremURL()+"&vt="+dc.getFileLastModified());
			}else{
				json.put("teamLogo", "../apps/com.evvalio.apps.network/img/team.png");
			}
			boolean existTempLogo = false;
			File folder = new File(dc.getPath());
			if (folder.exists() && folder.isDirectory()) {
				File[] files = folder.listFiles();
				for (File file : files) {
					if (file.getName().contains("_big.")) {
						dc.setFileName(file.getName());
						existTempLogo = true;
						break;
					}
				}
			}
			// teamTmpLogo and its file name are written only when a "_big." file was found;
			// otherwise the keys stay absent, not defaulted.
			if(existTempLogo){
				json.put("teamTmpLogo", dc.getStremURL() + "&vt=" + dc.getFileLastModified());
				json.put("teamTmpLogoFileName", dc.getFileName());
			}
			json.put("haveTeamLogo", existTempLogo);
		}
		json.put("teamManager",loadAllNetworkTeamMembermanagerName(model.getId()));
		//判断是否小组管理员
		boolean isManager=isNetworkManager(model.getNetworkId(),context.getUID());
		if(!isManager)isManager=isTeamManager(model.getId(), context.getUID());
		json.put("isManager", isManager);
		//判断是否是当前登陆人创建的
		json.put("isCreator", model.getCreateUserId().equals(context.getUID()));
		//判断是否为当前登陆人的小组
		List<String> memberUserList=NetworkTeamMemberCache.loadNetworkTeamMemberBy(model.getId(), "1");
		json.put("isMember", memberUserList.contains(context.getUID()));

		json.put("memberAmount", NetworkTeamMemberCache.getNetworkTeamMemberCountsByTeam(model.getId(), "1"));
		
		// The team type is mapped to a resource key by valiTeamType and then looked up in the
		// app's i18n resources.
		if(model.getTeamType()!=null)json.put("typeName", I18nRes.findValue("com.evvalio.apps.network", valiTeamType(model.getTeamType())));

		return json;
	}

	/**
	 * 验证小组类型
	 * @param teamType
	 */
	public static String valiTeamType(String teamType){
		String result = null;
		if(!UtilString.isEmpty(teamType)){
			int number =  Integer.parseInt(teamType);
			switch (number) 
			{
			case 1:
				result = "公共小组";
				break;
			case 2:
				result = "私有小组";
				break;
			case 3:
				result = "秘密小组";
				break;
			default:
				break;
			}
		}
		return result;
	}
	
	public static JSONArray teamMemberDto2JSON(List<NetworkTeamMemberDto> list,UserContext context){
		JSONArray array=new JSONArray();
		for(NetworkTeamMemberDto dto:list){
			JSONObject json=teamMemberDto2JSON(dto, context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * teamCreateUser tells whether the viewer created the dto's team; teamCreateUserName holds the
	 * creator's user id. Both are absent when the team id is empty or the team is not cached.
	 * createTime must be set.
	 */
	public static JSONObject teamMemberDto2JSON(NetworkTeamMemberDto dto,UserContext context){
		JSONObject json=JSONObject.parseObject(JSONObject.toJSONString(dto));
		if(!UtilString.isEmpty(dto.getTeamId())){
			NetworkTeamModel team=NetworkTeamCache.getModel(dto.getTeamId());
			if(team!=null){
				boolean flag= team.getCreateUserId().equals(context.getUID());
				json.put("teamCreateUser", flag);
				json.put("teamCreateUserName", team.getCreateUserId());
			}
		}
		json.put("createTime", DateUtils.format(dto.getCreateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
		if(dto.getLastActive()!=null) json.put("lastActive", DateUtils.format(dto.getLastActive().getTime(), "yyyy-MM-dd HH:mm:ss"));
		return json;
	}
	
	public static JSONArray teamMember2JSON(List<NetworkTeamMemberModel> list,UserContext context){
		JSONArray array=new JSONArray();
		for(NetworkTeamMemberModel model:list){
			JSONObject json=teamMember2JSON(model, context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * Display fields are added only when the member's user is cached. The member's team is then
	 * read without a null check, so it must be cached too. A failing photo lookup is logged and
	 * leaves userPhoto out while the other fields are still filled.
	 */
	public static JSONObject teamMember2JSON(NetworkTeamMemberModel model,UserContext context){
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(model));
		PortalAPI portalApi = SDK.getPortalAPI();
		if(!UtilString.isEmpty(model.getUserId())){
			UserModel userModel = UserCache.getModel(model.getUserId());
			if(userModel != null){
				DepartmentModel dept = DepartmentCache.getModel(userModel.getDepartmentId());
				NetworkTeamModel team = NetworkTeamCache.getModel(model.getTeamId());
				try {
					json.put("userPhoto", portalApi.getUserPhoto(context, model.getUserId()));
				} catch (Exception e) {
					LOGGER.error("异常信息",e);
				}
				json.put("teamName", team.getTeamName());
				json.put("userName", userModel.getUserName());
				json.put("departmentId", userModel.getDepartmentId());
				// The department path is cut to its last two levels, e.g. "A/B/C" becomes "B/C/".
				json.put("departmentName", dept == null ? null : getTwoLevelDeptName(dept.getPathNameOfCache()));
				json.put("email", userModel.getEmail());
			}
		}
		if(!UtilString.isEmpty(model.getTeamId())){
			NetworkTeamModel team=NetworkTeamCache.getModel(model.getTeamId());
			if(team!=null){
				boolean flag= team.getCreateUserId().equals(context.getUID());
				json.put("teamCreateUser", flag);
				json.put("teamCreateUserName", team.getCreateUserId());
			}
		}
		json.put("createTime", DateUtils.format(model.getCreateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
		if(model.getLastActive()!=null) json.put("lastActive", DateUtils.format(model.getLastActive().getTime(), "yyyy-MM-dd HH:mm:ss"));
		return json;
	}
	
	/**
	 * Null entries are skipped here, unlike the other list overloads.
	 */
	public static JSONArray stream2JSON(List<NetworkStreamModel> list,UserContext context){
		JSONArray array=new JSONArray();
		for(NetworkStreamModel model:list){
			if(model==null)continue;
			JSONObject json=stream2JSON(model,context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * Builds the full display form of one stream. It resolves the author (or hides it when
	 * anonymous) and expands links, attachments, mentions, topics and praise inside streamContent.
	 * It also converts any forwarded original recursively, counts favorites, praises, replies and
	 * forwards, attaches vote data for type "5", and decides isDelete for the viewer.
	 */
	public static JSONObject stream2JSON(NetworkStreamModel model,UserContext context){
		JSONObject json=JSONObject.parseObject(JSONObject.toJSONString(model));
		PortalAPI portalApi = SDK.getPortalAPI();
		ORGAPI orgApi =SDK.getORGAPI();
		String isAnonymous = model.getIsAnonymity();
		// With isAnonymity "1", a fixed name and the default photo replace the author's, so no
		// creator lookup happens.
		if(UtilString.isNotEmpty(isAnonymous)&&"1".equals(isAnonymous)){
			json.put("createUserName", "匿名用户");
			json.put("userPhoto", "../commons/img/photo.png");
		}else{
			try {
				json.put("userPhoto", portalApi.getUserPhoto(context, model.getCreateUserId()));
			} catch (AWSException e) {
				LOGGER.error("异常信息",e);
			}
			if(!UtilString.isEmpty(model.getCreateUserId())){
				UserModel userModel = UserCache.getModel(model.getCreateUserId());
				if(userModel != null){
					// The creator's user name is passed to I18nRes.findValue as a resource key.
					// When the user is not cached, the name is set to "".
					json.put("createUserName", I18nRes.findValue("com.evvalio.apps.network", userModel.getUserName()));
				}else{
					json.put("createUserName", "");
				}
			}
		}
		json.put("createTime", DateUtils.format(model.getCreateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));  
		if (!UtilString.isEmpty(model.getTeamId())) {
			NetworkTeamModel teamModel = NetworkTeamCache.getModel(model.getTeamId());
			if (teamModel != null) {
				json.put("teamName", teamModel.getTeamName());
			}
		}
		if(!UtilString.isEmpty(model.getDeviceType())) json.put("deviceType", model.getDeviceType().toUpperCase());

		// Source-app icon and name are added only when that app exists and is active; otherwise
		// the keys are absent.
		if(!UtilString.isEmpty(model.getSourceAppId())){
			AppContext app = SDK.getAppAPI().getAppContext(model.getSourceAppId());
			if (app!=null && SDK.getAppAPI().isActive(app)) {
				json.put("sourceAppIcon", app.getIcon96FilePath());
				json.put("sourceAppName", app.getName());
			} 
		}
		// streamContent is parsed from the serialized model's own field.
		// StreamContentHelper.format separately parses the raw content by stream type to get link
		// and attachment data; the stream type must be a numeric string.
		JSONObject streamContent=JSONObject.parseObject(json.getString("streamContent"));
		StreamContent sc=StreamContentHelper.format(model.getStreamContent(),Integer.parseInt(model.getStreamType()),context);
		
		// An empty link has its title and link run through executeAtScript without the user
		// context. A non-empty link is evaluated with the context, and its title is HTML-escaped.
		// If evaluation throws, the unevaluated link and the escaped title are written instead.
		if(UtilString.isEmpty(sc.getLink())){
			RuleAPI ruleApi = SDK.getRuleAPI();
			streamContent.put("linkTitle", ruleApi.executeAtScript(sc.getLinkTitle()));
			streamContent.put("link", ruleApi.executeAtScript(sc.getLink()));
		}else{
			if(!UtilString.isEmpty(sc.getLink())){
				RuleAPI ruleApi = SDK.getRuleAPI();
				String link=sc.getLink();
				String linkTitle=sc.getLinkTitle();
				try {
					link=ruleApi.executeAtScript(link,context);
					streamContent.put("link", link);
					streamContent.put("linkTitle", Html.htmlEscape(linkTitle));
				} catch (Exception e) {
					LOGGER.error("异常信息",e);
					streamContent.put("linkTitle", Html.htmlEscape(linkTitle));
					streamContent.put("link", link);
				}
			}
		}
		
		List<AttachementFile> attachementList=sc.getAttachement();
		// groupValue is the creation year followed by its month. It is used as the storage group
		// of every attachment and is also sent to the page.
		String groupValue = UtilDate.yearFormat(model.getCreateTime()) + UtilDate.monthFormat(model.getCreateTime());
		json.put("groupValue", groupValue);
		if(attachementList.size()>0){
			List<AttachementFile> afterAttachementList=new ArrayList<AttachementFile>();
			for(AttachementFile file:attachementList){
				// getDownloadURL must be taken before any setFileName call, because setFileName
				// repoints dc from the stored file to its preview images.
				DCContext dc=new DCContext(context,DCProfileManager.getDCProfile("com.evvalio.apps.network", "!stream-file-"), "com.evvalio.apps.network", groupValue, file.getCreateUser(), file.getFileName());
				dc.setFileNameShow(file.getFileActName());
				file.setUrl(dc.getDownloadURL());
				// The type plus "," is searched in a comma-terminated list, e.g. "jpg" becomes
				// "jpg,", which is found. The type is compared as stored, without lower-casing.
				// Images stream themselves as image and use "<uuid>_thum.jpg" as thumbnail if
				// present.
				if("bmp,jpg,jpeg,tiff,gif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,png,".contains(file.getFileType()+",")){			
					file.setImage(dc.getStremURL());
					dc.setFileName(file.getFileUUID()+"_thum.jpg");
					if(dc.existFile()){
						file.setImageThum(dc.getStremURL());
					}else{
						file.setImageThum("");
					}
				}else if("txt,doc,docx,xls,xlsx,ppt,pptx,".contains(file.getFileType()+",")||"pdf".equals(file.getFileType())){
					dc.setFileName(file.getFileUUID()+".jpg");
					if(dc.existFile()){
						file.setImage(dc.getStremURL());
					}else{
						file.setImage("");
					}
					dc.setFileName(file.getFileUUID()+"_thum.jpg");
					if(dc.existFile()){
						file.setImageThum(dc.getStremURL());
					}else{
						file.setImageThum("");
					}
				}else{
					file.setImage("");
					file.setImageThum("");
				}
				afterAttachementList.add(file);
			}
			streamContent.put("attachement", afterAttachementList);
		}
		
		// Order matters. &lt; and &gt; are restored first. formaterAtSomeone then HTML-escapes the
		// whole text and wraps mentions. Only after that are escaped newlines replaced by "</br>",
		// which is why the search string is Html.escape("\n") and not "\n".
		String content = streamContent.getString("content");	//动态内容
		content = content.replaceAll("&lt;","<").replaceAll("&gt;", ">");
		content = formaterAtSomeone(content);
		content = content.replace(Html.escape("\n"), "</br>");
		//正则表达式找出匹配的主题
		List<String> topics = PatternUtil.matcherTopic(streamContent.getString("content"));
		for(String str:topics){
			str=Html.escape(str);
			content = content.replace(str, "<span class=\"network-topic\">"+str+"</span>");

		}
		streamContent.put("content", content);

		//点赞动态参数
		if(streamContent.containsKey("praisePeople")){	 //包含"praisePeople"字段
			String praisePeople = streamContent.getString("praisePeople");
			
			String pariseDefinition=streamContent.getString("pariseDefinition");
			if(!UtilString.isEmpty(pariseDefinition))streamContent.put("pariseDefinition", I18nRes.findValue("com.evvalio.apps.network", pariseDefinition));
			
			if(!UtilString.isEmpty(praisePeople)){
				StringBuffer praisePeopleName = new StringBuffer();	
				List<UserModel> userList = orgApi.getUsersByUIDs(praisePeople.replace(",", " "));
				for(UserModel user:userList){
					praisePeopleName.append("<span class=\"network-at-someone awsui-user-profile\" userId=\"" + user.getUID() + "\">"
							+ I18nRes.findValue("com.evvalio.apps.network", user.getUserName()) + "</span>&nbsp;&nbsp;");
				}
				streamContent.put("praisePeopleName", praisePeopleName.toString());				
			}
			
			String praiseBadge = streamContent.getString("praiseBadge");
			streamContent.put("praiseBadge","/apps/com.evvalio.apps.network/img/praise/" + praiseBadge + ".png");
		}
		json.put("streamContent", streamContent);
		/*****************以下是转发的原动态********************/
		if(!UtilString.isEmpty(model.getStreamId())){
			NetworkStreamModel transpondStream;
			transpondStream =  NetworkStreamCache.getModel(model.getStreamId());
			if(transpondStream==null){
				json.put("originalStream", null);
			}else{
				json.put("originalStream", stream2JSON(transpondStream,context));
			}
		}
		/*********************以下是赞、收藏、回复、转发信息***********************/
		List<NetworkStreamCommentModel> streamList = new ArrayList<NetworkStreamCommentModel>();
		boolean flag = false;
		try {
			streamList = NetworkStreamCommentCache.loadStreamComment(model.getId(), "2");
			json.put("favoritesSize", streamList.size());
			if(streamList.size() > 0){
				for(NetworkStreamCommentModel stream : streamList){
					if(stream.getCreateUserId().equals(context.getUID())){
						flag = true;
						break;
					}
				}
			}
			json.put("isFavoritesPost", flag);
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		
		try {
			streamList = new ArrayList<NetworkStreamCommentModel>();
			streamList = NetworkStreamCommentCache.loadStreamComment(model.getId(), "1");
			json.put("praiseSize", streamList.size());
			flag = false;
			if(streamList.size() > 0){
				for(NetworkStreamCommentModel stream : streamList){
					if(stream.getCreateUserId().equals(context.getUID())){
						flag = true;
						break;
					}
				}
			}
			json.put("isPraisePost", flag);
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		
		try {
			streamList = new ArrayList<NetworkStreamCommentModel>();
			streamList = NetworkStreamCommentCache.loadStreamComment(model.getId(), "3");
			json.put("replysSize", streamList.size());
			
			// Replies are sorted in place by createTime, newest first, before conversion, so
			// commentList is in that order.
			UtilListSort<NetworkStreamCommentModel> sortList=new UtilListSort<NetworkStreamCommentModel>();
			sortList.sort(streamList, "createTime", "DESC");
			json.put("commentList", streamComment2JSON(streamList, context));
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		
		try {
			streamList = new ArrayList<NetworkStreamCommentModel>();
			streamList = NetworkStreamCommentCache.loadStreamComment(model.getId(), "4");
			json.put("transpondSize", streamList.size());
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		// For stream type "5", two aslp calls to the vote app pass the session id and this
		// stream's id as voteId: one fetches the vote model, the other tells whether the viewer
		// has voted. A failed call is reported through err and its key is left out. The whole
		// block is skipped when the vote app is missing or inactive.
		if(model.getStreamType().equals("5") && !UtilString.isEmpty(model.getId())){
			AppContext voteApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.vote");
			if(voteApp!=null&&SDK.getAppAPI().isActive(voteApp.getId())){
				String aslp = "aslp://com.evvalio.apps.vote/queryVote";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("sid", context.getSessionId());
				params.put("voteId", model.getId());
				ResponseObject ro = SDK.getAppAPI().callASLP(voteApp, aslp, params);
				if(!ro.isOk()){
					SDK.getAppAPI().err(voteApp, ro.getMsg());
				}else{
					JSONObject voteModel= (JSONObject) ro.get("model");
					if(voteModel!=null) json.put("voteModel", voteModel);
				}
				
				aslp = "aslp://com.evvalio.apps.vote/checkPostVote";
				params = new HashMap<String, Object>();
				params.put("sid", context.getSessionId());
				params.put("voteId", model.getId());
				ResponseObject re = SDK.getAppAPI().callASLP(voteApp, aslp, params);
				if(!re.isOk()){
					SDK.getAppAPI().err(voteApp, re.getMsg());
				}else{
					boolean isVotePost = (Boolean)re.get("isVote");
					json.put("isVotePost",isVotePost);
				}
			}
		}
		
		// srcObjTitle and srcObjUrl are evaluated as @ scripts only when they contain "@". Both
		// keys must be present, since indexOf is called on them. The result is stored back as a
		// JSON string, not an object.
		String srcObjectContent=model.getSrcObjectContent();
		if(!UtilString.isEmpty(srcObjectContent)){
			JSONObject jsonObject=JSONObject.parseObject(srcObjectContent);
			String srcObjTitle=jsonObject.getString("srcObjTitle");
			if(srcObjTitle.indexOf("@")>-1)srcObjTitle=SDK.getRuleAPI().executeAtScript(srcObjTitle,context);
			jsonObject.put("srcObjTitle", srcObjTitle);
			
			String srcObjUrl=jsonObject.getString("srcObjUrl");
			if(srcObjUrl.indexOf("@")>-1)srcObjUrl=SDK.getRuleAPI().executeAtScript(srcObjUrl,context);
			jsonObject.put("srcObjUrl", srcObjUrl);
			
			json.put("srcObjectContent", jsonObject.toString());
		}
		/*判断当前用户是否有删除权限*/
		boolean isManager = false;
		if(!UtilString.isEmpty(model.getNetworkId())){
			boolean isNetworkManager = isNetworkManager(model.getNetworkId(), context.getUID());	
			if(model.getCreateUserId().equals(context.getUID()) || isNetworkManager || SDK.getPermAPI().isSystemAdministrator(context.getUID())){
				isManager = true;
			}else{
				//判断是否是小组管理员或小组创建人
				if(!UtilString.isEmpty(model.getTeamId())){
					List<String> userManagerList =  loadAllNetworkTeamMemberManagerList(model.getTeamId());
					if(userManagerList.contains(context.getUID()) || model.getCreateUserId().equals(context.getUID()) || SDK.getPermAPI().isSystemAdministrator(context.getUID())){
						isManager = true;
					}
				}else{
					if(model.getCreateUserId().equals(context.getUID())){
						isManager = true;
					}
				}
			}
		}else{
			if(model.getCreateUserId().equals(context.getUID())){
				isManager = true;
			}
		}
		json.put("isDelete", isManager);
		return json;
	}
	
	/**
	 * 查询原动态
	 * @param list
	 * @param context
	 * @return
	 */
	public static JSONArray stream2JSONOfOriginal(List<NetworkStreamModel> list,UserContext context){
		JSONArray array = new JSONArray();
		for(NetworkStreamModel model:list){
			JSONObject json = stream2JSONOfOriginal(model,context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * 查询原动态
	 * @param model
	 * @param context
	 * @return
	 */
	public static JSONObject stream2JSONOfOriginal(NetworkStreamModel model, UserContext context) {
		JSONObject json = JSONObject.parseObject(JSON.toJSON(model).toString());
		ORGAPI orgApi = SDK.getORGAPI();
		String isAnonymous = model.getIsAnonymity();
		if (UtilString.isNotEmpty(isAnonymous) && "1".equals(isAnonymous)) {
			json.put("createUserName", "匿名用户");
			json.put("userPhoto", "../commons/img/photo.png");
			json.put("photoUrl", "../commons/img/photo.png");
		} else {
			try {
				String photoUrl = SDK.getPortalAPI().getUserPhoto(context, model.getCreateUserId());
				json.put("userPhoto", photoUrl);
				// Normalizes the photo path by dropping its first character. E.g. "./df/x" becomes
				// "/df/x" and then mobileUrl + "/r/df/x". "../img/a.png" becomes "./img/a.png",
				// then "/img/a.png", then mobileUrl + "/img/a.png". Any other path stays relative
				// after losing its first character.
				photoUrl = photoUrl.substring(1, photoUrl.length());
				if (photoUrl.startsWith("/df")) {
					photoUrl = SDK.getConfAPI().getMobileUrl() + "/r" + photoUrl;
				} else if (photoUrl.startsWith("./")) {
					photoUrl = photoUrl.substring(1, photoUrl.length());
					photoUrl = SDK.getConfAPI().getMobileUrl() + photoUrl;
				}
				json.put("photoUrl", photoUrl);
			} catch (AWSException e) {
				LOGGER.error("异常信息", e);
			}
		}
		// 设置时间
		json.put("createTime", DateUtils.getAliasDate(model.getCreateTime()));
		json.put("createTimeLong", model.getCreateTime().getTime());
		json.put("friendlyCreateTime", DateUtils.getFriendlytime(model.getCreateTime()));
		// 小组名称
		if (!UtilString.isEmpty(model.getTeamId())) {
			NetworkTeamModel teamModel = NetworkTeamCache.getModel(model.getTeamId());
			if (teamModel != null) {
				json.put("teamName", teamModel.getTeamName());
			}
		}

		// 转换数据到页面【StreamContent：流的基本信息,linkTitle:链接标题,link:链接地址,attachement:附件信息,
		// content:文本内容,praisePeople:点赞人,praisePeopleName:点赞人名称,praiseBadge:点赞图标】
		JSONObject streamContent=JSONObject.parseObject(json.getString("streamContent"));
		StreamContent sc=StreamContentHelper.format(model.getStreamContent(),Integer.parseInt(model.getStreamType()),context);
		
		if(UtilString.isEmpty(sc.getLink())){
			RuleAPI ruleApi = SDK.getRuleAPI();
			streamContent.put("linkTitle", ruleApi.executeAtScript(sc.getLink()));
		}else{
			// Only a link with no stored description is fetched. checkOuterUrl runs first, so a
			// rejected URL goes to the catch. The title comes from the page; the description comes
			// from the first meta name="description" or else the page's normalized body text, and
			// is shortened with HttpUtil.getSubString.
			if(!UtilString.isEmpty(sc.getLink()) && UtilString.isEmpty(sc.getLinkDescription())){
				RuleAPI ruleApi = SDK.getRuleAPI();
				String link=ruleApi.executeAtScript(sc.getLink());
				try {
					checkOuterUrl(link);
					HtmlPage page = HttpUtil.getHtmlPage(link);
					String title = page.getTitleText();
					String description = null;
					DomNodeList<HtmlElement> metas = page.getDocumentElement().getElementsByTagName("meta");
					for (HtmlElement meta : metas) {
						String name = meta.getAttribute("name");
						if (name.toLowerCase().equals("description")) {
							description = meta.getAttribute("content");
							break;
						}
					}
					if (description == null) {
						description = page.getBody().asNormalizedText();
					}
					description = HttpUtil.getSubString(description,300, "...");
					streamContent.put("linkTitle", title);
					streamContent.put("linkDescription",description);
				} catch (Exception e) {
					LOGGER.error("异常信息", e);
					streamContent.put("linkTitle",link);
				}
				// The updated content is written back into the model and the stream cache, so once
				// a description is stored later conversions skip the fetch. This mutates the
				// cached model passed in.
				model.setStreamContent(streamContent.toString());
				NetworkStreamCache.putModel(model);
			}
		}
		//附件处理
		List<AttachementFile> attachementList=sc.getAttachement();
		if(attachementList.size()>0){
			String groupValue = UtilDate.yearFormat(model.getCreateTime()) + UtilDate.monthFormat(model.getCreateTime());
			List<AttachementFile> afterAttachementList=new ArrayList<AttachementFile>();
			for(AttachementFile file:attachementList){
				DCContext dc=new DCContext(context,DCProfileManager.getDCProfile("com.evvalio.apps.network", "!stream-file-"), "com.evvalio.apps.network", groupValue, file.getCreateUser(), file.getFileName());
				dc.setFileNameShow(file.getFileActName());
				file.setGroupValue(groupValue);
				file.setUrl(dc.getDownloadURL());
				// The type is lower-cased here, so "JPG" matches the image list, unlike in
				// stream2JSON; a null type becomes "".
				String fileType=file.getFileType()==null?"":file.getFileType().toLowerCase();
				//在线预览
				OnlineDocTool tool = new OnlineDocTool();
				// The supported-type string is rebuilt for each attachment. preview is set by a
				// plain substring test of the file type against that string.
				String supportType=tool.returnSupportType(context);
				if(supportType.contains(fileType)){
					file.setPreview(true);
				}else{
					file.setPreview(false);
				}
				if("bmp,jpg,jpeg,tiff,gif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,png,".contains(fileType+",")){			
					file.setImage(dc.getStremURL());
					dc.setFileName(file.getFileUUID()+"_thum.jpg");
					if(dc.existFile()){
						file.setImageThum(dc.getStremURL());
					}else{
						file.setImageThum("");
					}
				}else if("txt,doc,docx,xls,xlsx,ppt,pptx,".contains(fileType+",")||"pdf".equals(fileType)){
					dc.setFileName(file.getFileUUID()+".jpg");
					if(dc.existFile()){
						file.setImage(dc.getStremURL());
					}else{
						file.setImage("");
					}
					dc.setFileName(file.getFileUUID()+"_thum.jpg");
					if(dc.existFile()){
						file.setImageThum(dc.getStremURL());
					}else{
						file.setImageThum("");
					}
				}else{
					file.setImage("");
					file.setImageThum("");
				}
				afterAttachementList.add(file);
			}
			streamContent.put("attachement", afterAttachementList);
		}
		
		// 点赞处理
		if (streamContent.containsKey("praisePeople")) { // 包含"praisePeople"字段
			String praisePeople = streamContent.getString("praisePeople");
			if (!UtilString.isEmpty(praisePeople)) {
				String praisePeopleName = orgApi.getUserNames(praisePeople.replace(",", " "));
				streamContent.put("praisePeopleName", praisePeopleName);
			}
			String praiseBadge = streamContent.getString("praiseBadge");
			streamContent.put("praiseBadge","/apps/com.evvalio.apps.network/img/praise/" + praiseBadge + ".png");
		}
		json.put("streamContent", streamContent);

		// 以下是转发的原动态
		if (!UtilString.isEmpty(model.getStreamId())) {
			NetworkStreamModel transpondStream;
			transpondStream = NetworkStreamCache.getModel(model.getStreamId());
			if (transpondStream == null) {
				json.put("originalStream", null);
				json.put("originalStreamDeleted", true);
			} else {
				json.put("originalStreamDeleted", false);
				json.put("originalStream", stream2JSONOfOriginal(transpondStream,context));
			}
		}

		// 以下是赞、收藏、回复、转发信息
		String commentId="";
		try {
			List<NetworkStreamCommentModel> favoriteList = NetworkStreamCommentCache.loadStreamComment(model.getId(),"2");
			json.put("favoritesSize", favoriteList.size());
			if (favoriteList.size() > 0) {
				for (NetworkStreamCommentModel comment : favoriteList) {
					if (comment.getCreateUserId().equals(context.getUID())) {
						commentId =comment.getId();
						break;
					}
				}
			}
			json.put("favoritesId", commentId==null?" ":commentId);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
		}

		// commentId is reset before the praise scan so a favorite id found above cannot leak into
		// praiseId.
		try {
			List<NetworkStreamCommentModel> praiseList = NetworkStreamCommentCache.loadStreamComment(model.getId(), "1");
			JSONArray praises = streamComment2JSONOfOriginal(praiseList,context);
			json.put("praises", praises);
			json.put("praiseSize", praiseList.size());
			commentId="";
			if (praiseList.size() > 0) {
				for (NetworkStreamCommentModel comment : praiseList) {
					if (comment.getCreateUserId().equals(context.getUID())) {
						commentId =comment.getId();
						break;
					}
				}
			}
			json.put("praiseId", commentId==null?" ":commentId);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
		}

		try {
			List<NetworkStreamCommentModel> commentList = NetworkStreamCommentCache.loadStreamComment(model.getId(),"3");
			JSONArray comments = streamComment2JSONOfOriginal(commentList,context);
			json.put("comments", comments);
			json.put("replysSize", commentList.size());
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
		}

		try {
			List<NetworkStreamCommentModel> streamList = NetworkStreamCommentCache.loadStreamComment(model.getId(),"4");
			json.put("transpondSize", streamList.size());
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		// For type "5" only the has-voted check is called. It writes voteId and postVote, keys
		// that differ from stream2JSON's voteModel and isVotePost.
		if (model.getStreamType().equals("5") && !UtilString.isEmpty(model.getId())) {
			AppContext voteApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.vote");
			if(voteApp!=null&&SDK.getAppAPI().isActive(voteApp.getId())){
				json.put("voteId", model.getId());
				String aslp = "aslp://com.evvalio.apps.vote/checkPostVote";
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("sid", context.getSessionId());
				params.put("voteId", model.getId());
				ResponseObject re = SDK.getAppAPI().callASLP(voteApp, aslp, params);
				if (!re.isOk()) {
					SDK.getAppAPI().err(voteApp, re.getMsg());
				} else {
					boolean isVotePost = (Boolean) re.get("isVote");
					json.put("postVote", isVotePost);
				}
			}
		}
		/*判断当前用户是否有删除权限*/
		boolean isManager = false;
		if(!UtilString.isEmpty(model.getNetworkId())){
			boolean isNetworkManager = isNetworkManager(model.getNetworkId(), context.getUID());	
			if(model.getCreateUserId().equals(context.getUID()) || isNetworkManager || SDK.getPermAPI().isSystemAdministrator(context.getUID())){
				isManager = true;
			}else{
				//判断是否是小组管理员或小组创建人
				if(!UtilString.isEmpty(model.getTeamId())){
					List<String> userManagerList =  loadAllNetworkTeamMemberManagerList(model.getTeamId());
					if(userManagerList.contains(context.getUID())){
						isManager = true;
					}
				}
			} 	
		}
		json.put("isDelete", isManager);

		return json;
	}
	
	/**
	 * 加载小组管理员
	 * @param teamId
	 * @return
	 */
	public static List<String> loadAllNetworkTeamMemberManagerList(String teamId) {
		List<String> userList = new ArrayList<String>();
		try {
			List<NetworkTeamMemberModel> networkTeamMemberList = NetworkTeamMemberCache.loadNetworkTeamMemberByTeam(teamId, "1");
			if(networkTeamMemberList.size()>0) {
				for (NetworkTeamMemberModel model : networkTeamMemberList) {
					if ("1".equals(model.getMemberType()) ) {
						userList.add(model.getUserId());
					}
				}
			}
			NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
			if(!userList.contains(team.getCreateUserId()))userList.add(team.getCreateUserId());
			
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		return userList;
	}

	public static JSONArray streamComment2JSON(List<NetworkStreamCommentModel> list,UserContext context){
		JSONArray array = new JSONArray();
		for(NetworkStreamCommentModel model:list){
			JSONObject json = streamComment2JSON(model,context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * createTime and replyTime get the same formatted value. Anonymous comments get a fixed name
	 * and default photo. The content has &lt; and &gt; restored before formaterAtSomeone escapes
	 * it and wraps mentions, and commentContent must be non-null.
	 */
	public static JSONObject streamComment2JSON(NetworkStreamCommentModel model,UserContext context){
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(model));
		json.put("createTime", DateUtils.format(model.getCreateTime().getTime(),"yyyy-MM-dd HH:mm:ss"));
		json.put("replyTime",DateUtils.format(model.getCreateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
		String isAnonymous = model.getIsAnonymity();
		
		if(UtilString.isNotEmpty(isAnonymous)&&"1".equals(isAnonymous)){
			json.put("replyUser", "匿名用户");
			json.put("userPhoto", "../commons/img/photo.png");
		}else{
			json.put("replyUser", model.getCreateUserName());
			try {
				PortalAPI portalApi = SDK.getPortalAPI();
				json.put("userPhoto", portalApi.getUserPhoto(context, model.getCreateUserId()));
			} catch (AWSException e) {
				LOGGER.error("异常信息",e);
			}
		}
		String commentContent=model.getCommentContent();
		commentContent = commentContent.replaceAll("&lt;","<").replaceAll("&gt;", ">"); 
		json.put("commentContent", formaterAtSomeone(commentContent));//回复内容
		return json;
	}
	
	/**
	 * 评论列表转换为JSON
	 */
	public static JSONArray streamComment2JSONOfOriginal(List<NetworkStreamCommentModel> list,UserContext context){
		JSONArray array = new JSONArray();
		for(NetworkStreamCommentModel model:list){
			JSONObject json = streamComment2JSONOfOriginal(model,context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * 评论转换为JSON
	 * @param model
	 * @param context
	 * @return
	 */
	public static JSONObject streamComment2JSONOfOriginal(NetworkStreamCommentModel model,UserContext context){
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(model));
		json.put("createTime", DateUtils.format(model.getCreateTime().getTime(),"yyyy-MM-dd HH:mm:ss"));
		json.put("replyTime",DateUtils.format(model.getCreateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
		json.put("replyTimeLong",model.getCreateTime().getTime());
		json.put("isCreator",context.getUID().equals(model.getCreateUserId()));
		
		String isAnonymous = model.getIsAnonymity();
		
		if(UtilString.isNotEmpty(isAnonymous)&&"1".equals(isAnonymous)){
			json.put("replyUser", "匿名用户");
			json.put("createUserName", "匿名用户");
			json.put("userPhoto", "../commons/img/photo.png");
		}else{
			json.put("replyUser", model.getCreateUserName());
			try {
				String photoUrl = SDK.getPortalAPI().getUserPhoto(context, model.getCreateUserId());
				json.put("userPhoto",photoUrl);
				photoUrl=photoUrl.substring(1, photoUrl.length());
				if(photoUrl.startsWith("/df")){
					photoUrl=SDK.getConfAPI().getMobileUrl()+"/r"+photoUrl;
				}else if(photoUrl.startsWith("./")){
					photoUrl=photoUrl.substring(1, photoUrl.length());
					photoUrl=SDK.getConfAPI().getMobileUrl()+photoUrl;
				}
				json.put("photoUrl",photoUrl);
			} catch (AWSException e) {
				LOGGER.error("异常信息",e);
			}
		}
		return json;
	}
	
	public static JSONArray topic2JSON(List<NetworkTopicModel> list,UserContext context){
		JSONArray array = new JSONArray();
		for(NetworkTopicModel model:list){
			JSONObject json = topic2JSON(model,context);
			array.add(json);
		}
		return array;
	}
	
	/**
	 * networkName falls back to "" when the topic's network is not cached. A failing photo lookup
	 * only leaves userPhoto out.
	 */
	public static JSONObject topic2JSON(NetworkTopicModel model,UserContext context){
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(model));
		json.put("createTime", DateUtils.format(model.getCreateTime().getTime(), "yyyy-MM-dd HH:mm:ss"));
		NetworkModel network = NetworkCache.getModel(model.getNetworkId());
		if(network != null){
			json.put("networkName", network.getNetworkName());
		}else{
			json.put("networkName", "");
		}
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			json.put("userPhoto", portalApi.getUserPhoto(context, model.getCreateUserId()));
		} catch (AWSException e) {
			LOGGER.error("异常信息",e);
		}
		
		return json;
	}
	
public static JSONArray appToolBar2JSON(List<NetworkAppToolBarModel> list){
		
		JSONArray array = new JSONArray();
		for(NetworkAppToolBarModel model:list){
			JSONObject json = appToolBar2JSON(model);
				array.add(json);	
		}
		
		return array;
	}
	
	/**
	 * When a team-app profile exists for the app id, adds its app context id, profile id and
	 * localized title; otherwise the bean's own fields are returned unchanged.
	 */
	public static JSONObject appToolBar2JSON(NetworkAppToolBarModel model){
		
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(model));
		if(!UtilString.isEmpty(model.getAppId())){
			TeamAppProfile appProfile = TeamAppManager.getProfile(model.getAppId());
			if(appProfile != null){
				json.put("appContentId", appProfile.getAppContext().getId());
				json.put("appProfileId", appProfile.getId());
				json.put("appProfileName", I18nRes.findValue("com.evvalio.apps.network", appProfile.getTitle()));
			}
		}
		return json;
	}
	
public static JSONArray appAccess2JSON(List<NetworkAppAccessModel> list){
		
		JSONArray array = new JSONArray();
		for(NetworkAppAccessModel model:list){
			JSONObject json = appAccess2JSON(model);
				array.add(json);	
		}
		
		return array;
	}
	
	/**
	 * A non-empty teamId must refer to a cached team, since the team is read without a null check.
	 */
	public static JSONObject appAccess2JSON(NetworkAppAccessModel model){
		
		JSONObject json = JSONObject.parseObject(JSONObject.toJSONString(model));
			
		if(!UtilString.isEmpty(model.getTeamId())){
			NetworkTeamModel teamModel = NetworkTeamCache.getModel(model.getTeamId());
			json.put("teamId", teamModel.getId());
			json.put("teamName", teamModel.getTeamName());
		}
		
		return json;
	}
	
	public static JSONArray appList2JSONAppList(List<NetworkAppListModel> list){
		
		JSONArray array = new JSONArray();
		for(NetworkAppListModel model:list){
			JSONObject json = appList2JSONAppList(model);
				array.add(json);	
		}
		
		return array;
	}

	/**
	 * A plain bean-to-JSON copy with no added fields.
	 */
	public static JSONObject appList2JSONAppList(NetworkAppListModel model){
		return JSONObject.parseObject(JSONObject.toJSONString(model));
	}
	/**
	* Description:处理艾特某人的显示方式
	 */
	public static String formaterAtSomeone(String content) {
		List<String> atSomeones=PatternUtil.matcherAtUserAliasName(content);
		List<String> someones=PatternUtil.matcherUserAliasName(content);
		content=Html.escape(content);
		if ((atSomeones == null || atSomeones.size() == 0) && (someones == null || someones.size() == 0)) {
			return content;
		} else {
			ORGAPI orgApi = SDK.getORGAPI();
			UserModel userModel = null;
			// "@alias" forms are replaced first, keeping the "@" inside the span; bare aliases
			// follow and get a trailing space after the span.
			for (String str : atSomeones) {
				userModel = orgApi.getUser(orgApi.getUserId(str));
				str=Html.escape(str);
				if(userModel != null){
					content = content.replace("@" + str, "<span class=\"network-at-someone awsui-user-profile\" userId=\"" + userModel.getUID() + "\">"+ "@" + Html.escape(userModel.getUserName()) + "</span>");						
				}
			}
			for (String str : someones) {
				userModel = orgApi.getUser(orgApi.getUserId(str));
				str=Html.escape(str);
				if(userModel != null){
					content = content.replace(str, "<span class=\"network-at-someone awsui-user-profile\" userId=\"" + userModel.getUID() + "\">" + Html.escape(userModel.getUserName()) + "</span> ");
				}
			}
			return content;
		}
	}
	
	/**
	 * Keeps the last two path segments, each followed by "/". E.g. "A/B/C/" splits to ["A", "B",
	 * "C"] (split drops the trailing empty piece) and gives "B/C/"; "A" gives "A/"; empty or null
	 * gives "".
	 */
	public static String getTwoLevelDeptName(String fullDeptName){
		if(UtilString.isEmpty(fullDeptName)) return "";
		String deptName="";
		String[] deptNames=fullDeptName.split("/");
		int len=deptNames.length;
		int start=len-2;
		if(start<0) start=0;
		for(int i=start;i<len;i++){
			deptName+=deptNames[i]+"/";
		}
		return deptName;
	}
	
	/**
	 * 搜索网络中的人员
	 * @param networkId
	 * @param key
	 * @param limit
	 * @param context
	 * @return
	 */
	public static JSONArray searchUsersOfNetwork(String networkId,String key, int limit, UserContext context) {
		if (limit == 0) {
			limit = 10;
		}
		Set<UserModel> users = searchUserListOfNetwork(networkId, key, limit, context);
		JSONArray userArray = new JSONArray();
		for (UserModel user : users) {
			JSONObject json = new JSONObject();
			json.put("id", user.getUniqueId());
			json.put("uid", user.getUID());
			json.put("userName", user.getUserNameAlias());
			userArray.add(json);
		}
		return userArray;
	}

	/**
	 * The key is quoted, so it is matched literally, ignoring case, as a substring of the user
	 * name, uid or preSpell. All three must be non-null, as Pattern.matcher rejects null. Results
	 * keep the network's member order and stop once the limit is reached.
	 */
	public static Set<UserModel> searchUserListOfNetwork(String networkId,String key, int limit, UserContext context){
		Set<UserModel> userList = getUsersByNetwork(networkId, context);
		Set<UserModel> result = new LinkedHashSet<UserModel>();
		Pattern p = Pattern.compile(Pattern.quote(key),Pattern.CASE_INSENSITIVE);
		for (UserModel userModel : userList) {
			String name = userModel.getUserName();
			String uid = userModel.getUID();
			String preSpell = userModel.getPreSpell();
			if(!(p.matcher(name).find() || p.matcher(uid).find() || p.matcher(preSpell).find())){
				continue;
			}
			result.add(userModel);
			if (limit > 0 && result.size() >= limit) {
				break;
			}
		}
		return result;
	}
	
	/**
	 * 网络成员
	 * @param networkId
	 * @param context
	 * @return
	 */
	public static Set<UserModel> getUsersByNetwork(String networkId,UserContext context){
		Set<UserModel> userList = new LinkedHashSet<UserModel>();
		PermAPI permApi = SDK.getPermAPI();
		List<AccessControlModel> acList = permApi.getACListByResource("network.myAcTypeManage", networkId, 0);
		if (acList==null) {
			return userList;
		}
		ORGAPI orgApi = SDK.getORGAPI();
		
		for (AccessControlModel ac : acList) {
			// The whole company branch sits in a try, so a company that cannot be resolved is
			// logged and skipped without stopping the other entries.
			if("company".equals(ac._assignmentType)){
				CompanyModel company = orgApi.getCompanyById(ac._assignmentId);
				CompanyModel curCompany = context.getCompanyModel();
				List<String> companyIds = orgApi.getConcurrentlyCompanyId(context.getUID());

				try {
					if(company.getId().equals(curCompany.getId())||orgApi.hasCompanySec(company.getId(), context.getUID())||companyIds.contains(company.getId())){
						List<DepartmentModel> departments = DepartmentCache.getDepartmentListOfLayer(1,company.getId());
						if(departments.size() > 0){
							userList.addAll(getUsersByDept(departments, context));
						}
					}
					
				} catch (Exception e) {
					LOGGER.error("异常信息",e);
				}
			}else if("department".equals(ac._assignmentType)){
				DepartmentModel department = orgApi.getDepartmentById(ac._assignmentId);
				userList.addAll(getUsersByDept(department, context));
			}else if("user".equals(ac._assignmentType)){
				UserModel user = orgApi.getUser(ac._assignmentId);
				if(!user.isClosed()){
					userList.add(user);
				}
			}
		}
		return userList;
	}
	/**
	 * 递归获取部门及其子部门下未注销的用户
	 * @param departments
	 * @param context
	 * @return
	 */
	private static List<UserModel> getUsersByDept(List<DepartmentModel> departments, UserContext context) {
		List<UserModel> result = new ArrayList<UserModel>();
		try {
			for (DepartmentModel departmentModel : departments) {
				result.addAll(getUsersByDept(departmentModel,context));
			}
		} catch (Exception e) {
			LOGGER.error("异常信息",e);
		}
		return result;
	}

	/**
	 * Adds the department's users that are not closed, then recurses into its sub-departments, so
	 * the recursion depth equals the depth of the department tree.
	 */
	private static List<UserModel> getUsersByDept(DepartmentModel department, UserContext context) {
		List<UserModel> result = new ArrayList<UserModel>();
		ORGAPI orgApi = SDK.getORGAPI();
		List<UserModel> userList = orgApi.getUsersByDepartment(department.getId());
		for (UserModel user : userList) {
			if(!user.isClosed()){
				result.add(user);
			}
		}
		
		List<DepartmentModel> subDepartments = orgApi.getSubDepartments(department.getId());
		if(subDepartments.size() > 0){
			result.addAll(getUsersByDept(subDepartments, context));
		}
		return result;
	}
	
	/**
	 * 转成文本框能处理的数据样式
	 * @param uidStr
	 * @return
	 */
	public static JSONArray getTextBoxData(String uidStr) {
		JSONArray array = new JSONArray();
		if(UtilString.isEmpty(uidStr)){
			return array;
		}
		String[] uids = uidStr.split(",");
		int len = uids.length;
		for (int i = 0; i < len; i++) {
			if (!UtilString.isEmpty(uids[i])) {
				JSONObject obj = new JSONObject();
				obj.put("id", uids[i]);
				obj.put("value", uids[i]);
				UserModel user = UserCache.getModel(uids[i]);
				if (user != null) {
					obj.put("label", user.getUserName());
				} else {
					obj.put("label", uids[i]);
				}
				array.add(obj);
			}
		}
		return array;
	}
	
	/**
	 * 判断一个字符串是否json格式
	 * @param content
	 * @return
	 */
	public static boolean isJson(String content) {
		try {
			JSONObject.parseObject(content);
			return true;
		} catch (Exception e) {
			try {
				JSONArray.parseArray(content);
				return true;
			} catch (Exception e2) {
				return false;
			}
		}
	}
	
	/**
	 * 校验链接可抓取：只抓取http/https，且主机不是本机、内网、链路本地、任意或组播地址
	 * @param url
	 * @throws IOException 不可抓取时
	 */
	public static void checkOuterUrl(String url) throws IOException {
		URL u = new URL(url);
		if (!"http".equalsIgnoreCase(u.getProtocol()) && !"https".equalsIgnoreCase(u.getProtocol())) {
			throw new IOException("不抓取该链接:" + url);
		}
		for (InetAddress address : InetAddress.getAllByName(u.getHost())) {
			if (address.isLoopbackAddress() || address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isAnyLocalAddress()
					|| address.isMulticastAddress()) {
				throw new IOException("不抓取内网链接:" + url);
			}
		}
	}
	
	/**
	 * 获取系统所有支持在线编辑类型
	 * @return
	 */
	public static String getSupportType(UserContext ctx){
		String support=UtilDoc.getOnlinedocSupportType(ctx);
		if(SDK.getAppAPI().isActive("com.evvalio.apps.addons.wpsonline")){
			support+="doc,dot,wps,wpt,docx,dotx,docm,dotm,xls,xlt,et,xlsx,xltx,csv,xlsm,xltm,ppt,pptx,pptm,ppsx,ppsm,pps,potx,potm,dpt,dps,pdf";
		}
		return support;
	}
	
	public static void main(String[] args) {
		// Prints the two-level form of a three-level path, "部门二/部门三/".
		LOGGER.info(getTwoLevelDeptName("部门一/部门二/部门三/"));
	}
	
	/**
	 * 判定动态内容是否为匿名
	 * @param streamId
	 * @return
	 */
	public static boolean isAnonymousByStreamId(String streamId){
		NetworkStreamModel stream =  NetworkStreamCache.getModel(streamId);
		if(stream!=null){
			if(stream.getIsAnonymity()==null){
				return false;
			}else{
				return stream.getIsAnonymity().equals("1");
			}
		}else{
			return false;
		}
	}
	
	/**
	 * 判定回复内容是否为匿名
	 * @param commentId
	 * @return
	 */
	public static boolean isAnonymousByCommentId(String commentId){
		NetworkStreamCommentModel comment =NetworkStreamCommentCache.getModel(commentId);
		if(comment!=null){
			if(comment.getIsAnonymity()==null){
				return false;
			}else{
				return comment.getIsAnonymity().equals("1");
			}
		}else{
			return false;
		}
	}
}
