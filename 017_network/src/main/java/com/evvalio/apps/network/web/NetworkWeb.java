/*
 * Serves the web actions of the work network: networks, their teams and members, posted streams
 * with their comments, praises and favorites, topics taken from stream text, extension apps
 * enabled per network or team, and logo and attachment files. Most methods read or write models
 * through the static caches and convert them with the NetworkDataUtil helpers. Most results are a
 * ResponseObject, often serialized to a JSON string. Write paths guard with isNetworkAdmin or
 * isTeamAdmin, which read the current user through uid(). Deleting a network cascades through
 * removeTeam and removeStream, and list results pass through page() so counts and the sliced list
 * come from the same Page arguments.
 */
package com.evvalio.apps.network.web;

import com.evvalio.apps.network.cache.NetworkAppAccessCache;
import com.evvalio.apps.network.cache.NetworkAppListCache;
import com.evvalio.apps.network.cache.NetworkAppToolBarCache;
import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.cache.NetworkTopicCache;
import com.evvalio.apps.network.extend.TeamAppManager;
import com.evvalio.apps.network.extend.TeamAppProfile;
import com.evvalio.apps.network.favorite.FavoriteTool;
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
import com.evvalio.apps.network.mydriver.MydriverTool;
import com.evvalio.apps.network.notification.NetworkNotification;
import com.evvalio.apps.network.util.HttpUtil;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
import com.evvalio.apps.network.util.PatternUtil;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilImage;
import com.evvalio.bpms.util.UtilListSort;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作网络的Web层：网络、小组、成员、动态、评论、话题和文件
 */
public class NetworkWeb extends ActionWeb {
	private static final Logger LOGGER = LoggerFactory.getLogger(NetworkWeb.class);
	/**
	 * Application id used for page templates, user profile schemas, file repository profiles and
	 * as the calling app in ASLP calls, so changing it moves all of these at once.
	 */
	private static final String APPID = "com.evvalio.apps.network";

	/** 当前请求的用户 */
	public NetworkWeb() {
		// Binds the instance to the user of the request being dispatched, so an instance must not
		// be reused across requests or users.
		super(DispatcherRequest.getUserContext());
	}

	public NetworkWeb(UserContext me) {
		super(me);
	}

	/**
	 * Read from the context on every call rather than cached, so all permission checks follow
	 * whatever context the instance was built with.
	 */
	private String uid() {
		return getContext().getUID();
	}

	/**
	 * Each call makes a fresh timestamp, so a createTime and lastActive set by two calls in a row
	 * can differ by a millisecond.
	 */
	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/** 网络管理员、创建人或系统管理员 */
	public boolean isNetworkAdmin(NetworkModel network) {
		// A null network short-circuits to false before any check, so even a system administrator
		// gets no rights on a network that is not in the cache; otherwise a listed manager, the
		// creator or a system administrator passes.
		return network != null && (NetworkDataUtil.isNetworkManager(network.getId(), uid()) || uid().equals(network.getCreateUserId())
				|| SDK.getPermAPI().isSystemAdministrator(uid()));
	}

	/** 小组管理员、或其网络的管理员 */
	public boolean isTeamAdmin(NetworkTeamModel team) {
		// Falls back to the rights on the owning network, so network managers, network creators
		// and system administrators count as admins of every team in that network; a null team is
		// refused outright.
		return team != null && (NetworkDataUtil.isTeamManager(team.getId(), uid()) || isNetworkAdmin(NetworkCache.getModel(team.getNetworkId())));
	}

	/**
	 * Writes only the paging metadata into ro and returns the same object for chaining; callers
	 * build a second Page with identical start, limit and list to get the slice, so the totals and
	 * the slice always describe the same list.
	 */
	private static <T> ResponseObject page(ResponseObject ro, List<T> list, int start, int limit) {
		Page<T> page = new Page<T>(start, limit, list);
		ro.put("start", page.getStart());
		ro.put("limit", page.getLimit());
		ro.put("pageCount", page.getPageCount());
		ro.put("total", page.getTotal());
		return ro;
	}

	/**
	 * Shared tail for stream lists: the caller filters and sorts first, and only the current page
	 * of streams is converted to JSON.
	 */
	private String streams(List<NetworkStreamModel> list, int start, int limit) {
		ResponseObject ro = page(ResponseObject.newOkResponse(), list, start, limit);
		ro.put("streams", NetworkDataUtil.stream2JSON(new Page<NetworkStreamModel>(start, limit, list).getListModel(), getContext()));
		return ro.toString();
	}

	/*************************************** 主页 ***************************************/

	public String getHome(String streamId, String streamCommentId, String teamId) {
		// Null ids become empty strings so the template always receives a defined value for each
		// macro.
		Map<String, Object> macros = new HashMap<String, Object>();
		macros.put("sid", getContext().getSessionId());
		macros.put("uid", uid());
		macros.put("userName", getContext().getUserName());
		macros.put("streamId", streamId == null ? "" : streamId);
		macros.put("streamCommentId", streamCommentId == null ? "" : streamCommentId);
		macros.put("teamId", teamId == null ? "" : teamId);
		// The networks macro holds the whole serialized response of loadAllNetworkAndTeamData,
		// including its status, not a bare array.
		macros.put("networks", loadAllNetworkAndTeamData());
		return HtmlPageTemplate.merge(APPID, "network.home.htm", macros);
	}

	/*************************************** 网络 ***************************************/

	public String saveNetwork(NetworkModel model) {
		// Creator, times, a status of "1" and a non-anonymous flag are forced here, overriding
		// whatever the client sent in those fields.
		UserContext me = getContext();
		model.setCreateUserId(me.getUID());
		model.setCreateUserName(me.getUserName());
		model.setCreateTime(now());
		model.setLastActive(now());
		model.setNetworkStatus("1");
		model.setIsAnonymity("0");
		NetworkCache.putModel(model);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("networkModel", NetworkDataUtil.network2JSON(model, me));
		return ro.toString();
	}

	public String updateNetwork(NetworkModel model) {
		// The check runs against the stored network, not the incoming model, so a client cannot
		// gain rights by sending a different creator id.
		if (!isNetworkAdmin(NetworkCache.getModel(model.getId()))) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		// The incoming model is written whole, so fields such as the creator come from what the
		// caller sends, while the update stamps are always overwritten here.
		model.setUpdateUserId(uid());
		model.setUpdateUserName(getContext().getUserName());
		model.setUpdateTime(now());
		model.setLastActive(now());
		NetworkCache.putModel(model);
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("networkModel", NetworkDataUtil.network2JSON(model, getContext()));
		return ro.toString();
	}

	public String updateNetworkAnonymity(UserContext ctx, String networkId, String isAnonymous) {
		// Edits the cached model in place and hands it to updateNetwork, which repeats the admin
		// check, stamps the update fields and writes it back; the check here only lets a missing
		// network report its own message first.
		NetworkModel model = NetworkCache.getModel(networkId);
		if (model == null) {
			return ResponseObject.newErrResponse("工作网络不存在").toString();
		}
		if (!isNetworkAdmin(model)) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		model.setIsAnonymity(isAnonymous);
		return updateNetwork(model);
	}

	public String getNetworkById(String networkId) {
		NetworkModel model = NetworkCache.getModel(networkId);
		if (model == null) {
			return ResponseObject.newErrResponse("工作网络不存在").toString();
		}
		return ResponseObject.newOkResponse().put("networkModel", NetworkDataUtil.network2JSON(model, getContext())).toString();
	}

	public String deleteNetwork(String networkId) {
		NetworkModel model = NetworkCache.getModel(networkId);
		if (model == null) {
			return ResponseObject.newErrResponse("工作网络不存在").toString();
		}
		if (!isNetworkAdmin(model)) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		// Teams go first so their streams and comments are removed by removeTeam; the loop that
		// follows catches streams posted to the network directly.
		for (NetworkTeamModel team : NetworkTeamCache.loadNetworkTeamBy(networkId)) {
			removeTeam(team.getId());
		}
		for (NetworkStreamModel stream : NetworkStreamCache.loadStreamOfNetwork(networkId)) {
			removeStream(stream);
		}
		// Topics and the network's app list records are dropped by id, and the network itself is
		// removed last so the loops above can still resolve it.
		for (NetworkTopicModel topic : NetworkTopicCache.loadTopicOfNetwork(networkId)) {
			NetworkTopicCache.removeById(topic.getId());
		}
		for (NetworkAppListModel app : NetworkAppListCache.loadAllNetwork(networkId)) {
			NetworkAppListCache.removeById(app.getId());
		}
		NetworkCache.removeById(networkId);
		return ResponseObject.newOkResponse().toString();
	}

	/** 用户可见的网络 */
	public String loadAllNetwork() {
		// An empty search value asks the cache for every network the user may see.
		List<NetworkModel> list = NetworkCache.loadNetworkBy(uid(), "");
		return ResponseObject.newOkResponse().put("networks", NetworkDataUtil.network2JSON(list, getContext())).toString();
	}

	public String loadAllNetwork(String sid, String searchValue, String order, int start, int limit) {
		// A null search value becomes empty, so it lists everything rather than failing.
		List<NetworkModel> list = NetworkCache.loadNetworkBy(uid(), searchValue == null ? "" : searchValue);
		if (!UtilString.isEmpty(order)) {
			// The order value names the field to sort by, always descending; sorting happens
			// before paging so every page comes from the same order, and an empty order keeps the
			// cache order.
			new UtilListSort<NetworkModel>().sort(list, order, "DESC");
		}
		ResponseObject ro = page(ResponseObject.newOkResponse(), list, start, limit);
		ro.put("networks", NetworkDataUtil.network2JSON(new Page<NetworkModel>(start, limit, list).getListModel(), getContext()));
		return ro.toString();
	}

	/** 用户可见的网络，及每个网络下用户所在的小组 */
	public String loadAllNetworkAndTeamData() {
		JSONArray networks = new JSONArray();
		// The user's team ids are read once and matched against each network's teams, so only
		// teams the user belongs to appear under each network.
		List<String> teamIds = NetworkTeamMemberCache.getTeamIdListByUser(uid());
		for (NetworkModel network : NetworkCache.loadNetworkBy(uid(), "")) {
			JSONObject json = NetworkDataUtil.network2JSON(network, getContext());
			List<NetworkTeamModel> teams = new ArrayList<NetworkTeamModel>();
			for (NetworkTeamModel team : NetworkTeamCache.loadNetworkTeamBy(network.getId())) {
				if (teamIds.contains(team.getId())) {
					teams.add(team);
				}
			}
			json.put("teams", NetworkDataUtil.team2JSON(teams, getContext()));
			networks.add(json);
		}
		return ResponseObject.newOkResponse().put("networks", networks).toString();
	}

	/** 按名称检索网络、小组和动态；type为network、team或stream时只检索该类 */
	public ResponseObject searchAllNetworkAndTeamData(String networkId, String teamId, String searchValue, int start, int limit, String type,
			boolean isOriginal) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// A null search value becomes empty, and an empty key matches every network, every team
		// and every stream whose content is not null.
		String key = searchValue == null ? "" : searchValue;
		// An empty type searches all three kinds; teams and streams are searched only when a
		// network id is given, so without one only networks come back.
		if (UtilString.isEmpty(type) || "network".equals(type)) {
			ro.put("networks", NetworkDataUtil.network2JSON(NetworkCache.loadNetworkBy(uid(), key), getContext()));
		}
		if (!UtilString.isEmpty(networkId) && (UtilString.isEmpty(type) || "team".equals(type))) {
			// Secret teams are filtered through visibleTeams, so search never reveals a secret
			// team to a non-member who is not a network admin.
			List<NetworkTeamModel> teams = visibleTeams(NetworkTeamCache.loadNetworkTeam(networkId, key));
			ro.put("teams", NetworkDataUtil.team2JSON(teams, getContext(), true));
		}
		if (!UtilString.isEmpty(networkId) && (UtilString.isEmpty(type) || "stream".equals(type))) {
			List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
			// Without a team the cache returns the network's streams as seen by this user; with a
			// team, all streams of that team.
			List<NetworkStreamModel> all = UtilString.isEmpty(teamId) ? NetworkStreamCache.loadStreamOfNetwork(networkId, uid())
					: NetworkStreamCache.loadStreamOfTeam(teamId);
			for (NetworkStreamModel stream : all) {
				// Matching is a plain substring test on the stored stream content, case-sensitive,
				// and streams with null content never match.
				if (stream.getStreamContent() != null && stream.getStreamContent().contains(key)) {
					list.add(stream);
				}
			}
			// Paging keys are added to the same response that may already hold networks and teams,
			// and they describe only the stream list.
			page(ro, list, start, limit);
			List<NetworkStreamModel> pageList = new Page<NetworkStreamModel>(start, limit, list).getListModel();
			// isOriginal selects the original-format stream converter for the page slice instead
			// of the regular one.
			ro.put("streams", isOriginal ? NetworkDataUtil.stream2JSONOfOriginal(pageList, getContext())
					: NetworkDataUtil.stream2JSON(pageList, getContext()));
		}
		return ro;
	}

	public String deleteNetworkLogo(String networkId, boolean force) {
		return deleteLogo("network", networkId, force);
	}

	public String deleteTeamLogo(String teamId, boolean force) {
		return deleteLogo("team", teamId, force);
	}

	/** 删除上传的临时Logo(_big)，force时连同裁剪后的Logo */
	private String deleteLogo(String groupValue, String id, boolean force) {
		// Only a forced delete needs admin rights; a non-forced call removes just the temporary
		// upload files. A group value other than "network" is checked as a team.
		if (force && !("network".equals(groupValue) ? isNetworkAdmin(NetworkCache.getModel(id)) : isTeamAdmin(NetworkTeamCache.getModel(id)))) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		DCContext dc = new DCContext(getContext(), DCProfileManager.getDCProfile(APPID, "!network-logo"), APPID, groupValue, id);
		// listFiles returns null when the directory does not exist, which is mapped to an empty
		// array so the call still answers ok.
		File[] files = new File(dc.getPath()).listFiles();
		for (File file : files == null ? new File[0] : files) {
			// Without force only names containing "_big." are removed, leaving the cropped logo in
			// place; with force every file in the directory goes.
			if (force || file.getName().contains("_big.")) {
				file.delete();
			}
		}
		return ResponseObject.newOkResponse().toString();
	}

	/** 网络管理员(存于admin的个人配置network_range_username) */
	public String getNetworkManagerUser(String networkId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// All managers of all networks live in one array in the profile of user "admin", so this
		// reads the whole array and picks the record for the network.
		JSONArray managers = networkManagers();
		for (int i = 0; i < managers.size(); i++) {
			JSONObject record = managers.getJSONObject(i);
			// The loop does not stop at the first match, so if several records carry the network
			// id the last one wins; a null id matches nothing and the response carries no user
			// keys.
			if (networkId != null && networkId.equals(record.getString("networkId"))) {
				ro.put("userId", record.getString("userId"));
				ro.put("userName", NetworkDataUtil.getNetworkManagerUserName(networkId));
				ro.put("users", NetworkDataUtil.getTextBoxData(record.getString("userId")));
			}
		}
		return ro.toString();
	}

	public String saveNetworkManager(UserContext me, String networkId, String userId) {
		if (!isNetworkAdmin(NetworkCache.getModel(networkId))) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		// Rebuilds the array without the network's old records and appends one new record, so
		// after any save each network has at most one manager record.
		JSONArray managers = networkManagers();
		JSONArray result = new JSONArray();
		for (int i = 0; i < managers.size(); i++) {
			if (!networkId.equals(managers.getJSONObject(i).getString("networkId"))) {
				result.add(managers.getJSONObject(i));
			}
		}
		JSONObject record = new JSONObject();
		record.put("networkId", networkId);
		record.put("userId", userId);
		result.add(record);
		JSONObject json = new JSONObject();
		json.put("networkManage", result);
		// The whole array is written back under the same admin profile key, replacing the stored
		// value for every network at once.
		SDK.getPortalAPI().setUserProfileSchema(APPID, "admin", "network_range_username", json);
		return ResponseObject.newOkResponse().toString();
	}

	private static JSONArray networkManagers() {
		PortalAPI portalApi = SDK.getPortalAPI();
		// A missing profile or a missing networkManage key both yield an empty array, so callers
		// can loop without null checks.
		JSONObject json = portalApi.queryUserProfileSchema(APPID, "admin", "network_range_username");
		JSONArray array = json == null ? null : json.getJSONArray("networkManage");
		return array == null ? new JSONArray() : array;
	}

	/*************************************** 网络的应用 ***************************************/

	public String saveNetworkAppLIst(NetworkAppListModel model) {
		// Upsert keyed by app id and network id: an existing record lends its id so putModel
		// overwrites it instead of adding a second record.
		List<NetworkAppListModel> olds = NetworkAppListCache.loadAllNetwork(model.getAppId(), model.getNetworkId());
		if (olds.size() > 0) {
			model.setId(olds.get(0).getId());
		} else {
			model.setId(UUIDGener.getUUID());
		}
		model.setLastActive(now());
		NetworkAppListCache.putModel(model);
		return ResponseObject.newOkResponse().put("app", NetworkDataUtil.appList2JSONAppList(model)).toString();
	}

	public String loadAllNetworkAppList(String networkId) {
		return ResponseObject.newOkResponse().put("list", NetworkDataUtil.appList2JSONAppList(NetworkAppListCache.loadAllNetwork(networkId)))
				.toString();
	}

	public String stopNetworkAppList(String appId, String networkId) {
		// Every record for the pair is set to app type "0", the value the nav methods treat as not
		// enabled.
		for (NetworkAppListModel model : NetworkAppListCache.loadAllNetwork(appId, networkId)) {
			model.setAppType("0");
			model.setLastActive(now());
			NetworkAppListCache.putModel(model);
		}
		return ResponseObject.newOkResponse().toString();
	}

	/** 注册到工作网络的扩展App，及其在该网络的启用状态(appType)；type给定时只列该状态 */
	public String geNetworktNav(String networkId, String type) {
		JSONArray list = new JSONArray();
		// Walks every registered extension app, not only the ones with records for this network.
		for (TeamAppProfile profile : TeamAppManager.getList()) {
			List<NetworkAppListModel> apps = NetworkAppListCache.loadAllNetwork(profile.getId(), networkId);
			// An app with no record counts as type "0", so a type filter of "0" also lists apps
			// never configured for the network; for type "1" only apps whose first record has type
			// "1" remain.
			String appType = apps.size() > 0 ? apps.get(0).getAppType() : "0";
			if (!UtilString.isEmpty(type) && !type.equals(appType)) {
				continue;
			}
			list.add(profile2JSON(profile, appType));
		}
		return ResponseObject.newOkResponse().put("list", list).toString();
	}

	/** 网络中启用的扩展App，及小组是否已开通 */
	public JSONArray geNetworktTeamNav(String networkId, String teamId) {
		JSONArray list = new JSONArray();
		for (TeamAppProfile profile : TeamAppManager.getList()) {
			List<NetworkAppListModel> apps = NetworkAppListCache.loadAllNetwork(profile.getId(), networkId);
			// Apps never configured, or whose first record has type "0", are left out of the
			// team's list.
			if (apps.size() == 0 || "0".equals(apps.get(0).getAppType())) {
				continue;
			}
			JSONObject json = profile2JSON(profile, apps.get(0).getAppType());
			// isAccess is true when the team has at least one access record for this extension's
			// profile id.
			json.put("isAccess", NetworkAppAccessCache.loadAllNetworkAppAccessBy(profile.getId(), teamId).size() > 0);
			list.add(json);
		}
		return list;
	}

	/**
	 * Exposes both the profile id and the id of the app context behind it; list, access and
	 * toolbar records are looked up by the profile id.
	 */
	private static JSONObject profile2JSON(TeamAppProfile profile, String appType) {
		JSONObject json = new JSONObject();
		json.put("id", profile.getId());
		json.put("appId", profile.getAppContext().getId());
		json.put("appName", profile.getAppContext().getName());
		json.put("title", profile.getTitle());
		json.put("icon", profile.getIcon());
		json.put("desc", profile.getDesc());
		json.put("appType", appType);
		return json;
	}

	public String openAppNav(String teamId, String id) {
		// The extension's main class produces the result string, which is returned unchanged.
		return TeamAppManager.callMainClass(getContext(), id, teamId);
	}

	public String saveNetworkAppAccess(NetworkAppAccessModel model) {
		// Inserts only when the team has no record for the app, so repeated calls leave one record
		// and still answer ok.
		if (NetworkAppAccessCache.loadAllNetworkAppAccessBy(model.getAppId(), model.getTeamId()).size() == 0) {
			model.setId(UUIDGener.getUUID());
			NetworkAppAccessCache.putModel(model);
		}
		return ResponseObject.newOkResponse().toString();
	}

	public String loadAllNetworkAppAccess(String teamId) {
		return ResponseObject.newOkResponse().put("list", NetworkDataUtil.appAccess2JSON(NetworkAppAccessCache.loadAllNetworkAppAccessByTeam(teamId)))
				.toString();
	}

	/** 删除小组的应用开通记录 */
	public String deleteNetworkTeamBy(String id) {
		// The id is that of an access record, such as the accessId returned by
		// loadAllNetworkAppAccess or loadAllNetworkTeamBy(appId), not a team id.
		NetworkAppAccessCache.removeById(id);
		return ResponseObject.newOkResponse().toString();
	}

	/*************************************** 小组 ***************************************/

	/** 保存小组，创建人作为管理员加入 */
	public NetworkTeamModel saveTeam(NetworkTeamModel model) {
		UserContext me = getContext();
		// Creator and time fields are forced from the current user, whatever the client sent.
		model.setCreateUserId(me.getUID());
		model.setCreateUserName(me.getUserName());
		model.setCreateTime(now());
		model.setLastActive(now());
		NetworkTeamCache.putModel(model);
		// The creator's member record gets member type "1", member status "1" and join status "2",
		// the same values an accepted join ends with, and it links to the team id read after
		// putModel.
		NetworkTeamMemberModel member = new NetworkTeamMemberModel();
		member.setId(UUIDGener.getUUID());
		member.setTeamId(model.getId());
		member.setUserId(me.getUID());
		member.setJoinType("1");
		member.setMemberType("1");
		member.setMemberStatus("1");
		member.setJoinStatus("2");
		member.setCreateUserId(me.getUID());
		member.setCreateUserName(me.getUserName());
		member.setCreateTime(now());
		member.setLastActive(now());
		NetworkTeamMemberCache.putModel(member);
		return model;
	}

	public NetworkTeamModel updateTeam(NetworkTeamModel model) {
		// Stamps and stores with no permission check; callers such as updateNetworkTeam,
		// updateNetworkTeamMemo and stopNetworkTeam perform the check before calling it.
		model.setUpdateUserId(uid());
		model.setUpdateUserName(getContext().getUserName());
		model.setUpdateTime(now());
		model.setLastActive(now());
		NetworkTeamCache.putModel(model);
		return model;
	}

	public String saveNetworkTeam(NetworkTeamModel model) {
		// A team cannot be created under a network that is not in the cache.
		if (NetworkCache.getModel(model.getNetworkId()) == null) {
			return ResponseObject.newErrResponse("请先创建工作网络").toString();
		}
		return ResponseObject.newOkResponse().put("team", NetworkDataUtil.team2JSON(saveTeam(model), getContext())).toString();
	}

	public String updateNetworkTeam(NetworkTeamModel model) {
		// Rights are checked against the stored team, so the network used for the check is the
		// stored one, not one named in the incoming model.
		if (!isTeamAdmin(NetworkTeamCache.getModel(model.getId()))) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		return ResponseObject.newOkResponse().put("team", NetworkDataUtil.team2JSON(updateTeam(model), getContext())).toString();
	}

	public String getNetworkTeamById(String teamId) {
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在").toString();
		}
		return ResponseObject.newOkResponse().put("team", NetworkDataUtil.team2JSON(team, getContext())).toString();
	}

	public String getNetworkTeamDetail(String teamId) {
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("team", NetworkDataUtil.team2JSON(team, getContext()));
		// Only members with status "1" are listed, so pending, refused or ignored records do not
		// appear.
		ro.put("members", NetworkDataUtil.teamMemberDto2JSON(NetworkTeamMemberCache.loadNetworkTeamMemberDtoByTeam(teamId, "1", getContext()), getContext()));
		// The app list returns only extensions enabled in the team's network, each flagged with
		// whether this team has opened it.
		ro.put("apps", geNetworktTeamNav(team.getNetworkId(), teamId));
		return ro.toString();
	}

	public String updateNetworkTeamMemo(String teamId, String teamMemo) {
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在").toString();
		}
		if (!isTeamAdmin(team)) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		team.setTeamMemo(teamMemo);
		updateTeam(team);
		return ResponseObject.newOkResponse().toString();
	}

	/** 停用(2)或启用(1)小组 */
	public ResponseObject stopNetworkTeam(String teamId, String teamStatus) {
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在");
		}
		if (!isTeamAdmin(team)) {
			return ResponseObject.newErrResponse("无操作权限");
		}
		// The status value is stored as given, without checking it against the start and stop
		// codes.
		team.setTeamStatus(teamStatus);
		updateTeam(team);
		return ResponseObject.newOkResponse();
	}

	public ResponseObject deleteNetworkTeam(UserContext ctx, String teamId) {
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在");
		}
		if (!isTeamAdmin(team)) {
			return ResponseObject.newErrResponse("无操作权限");
		}
		removeTeam(teamId);
		return ResponseObject.newOkResponse();
	}

	/** 删除小组及其成员、动态、应用，并通知扩展App */
	private void removeTeam(String teamId) {
		// Members go first, then streams with their comments, then app access and toolbar records;
		// the team record is removed before extension apps are signalled, so they no longer find
		// it in the cache.
		for (NetworkTeamMemberModel member : NetworkTeamMemberCache.loadNetworkTeamMemberByTeam(teamId)) {
			NetworkTeamMemberCache.removeById(member.getId());
		}
		for (NetworkStreamModel stream : NetworkStreamCache.loadStreamOfTeam(teamId)) {
			removeStream(stream);
		}
		for (NetworkAppAccessModel access : NetworkAppAccessCache.loadAllNetworkAppAccessByTeam(teamId)) {
			NetworkAppAccessCache.removeById(access.getId());
		}
		for (NetworkAppToolBarModel toolBar : NetworkAppToolBarCache.loadAllNetworkAppToolBarBy(teamId)) {
			NetworkAppToolBarCache.removeById(toolBar.getId());
		}
		NetworkTeamCache.removeById(teamId);
		TeamAppManager.signalTeamDeleted(teamId);
	}

	/** 秘密小组只对其成员可见 */
	private List<NetworkTeamModel> visibleTeams(List<NetworkTeamModel> teams) {
		// Memberships are read once; a secret team stays visible to its members and to admins of
		// its network, and every other team type is always visible.
		List<String> teamIds = NetworkTeamMemberCache.getTeamIdListByUser(uid());
		List<NetworkTeamModel> list = new ArrayList<NetworkTeamModel>();
		for (NetworkTeamModel team : teams) {
			if (!"3".equals(team.getTeamType()) || teamIds.contains(team.getId()) || isNetworkAdmin(NetworkCache.getModel(team.getNetworkId()))) {
				list.add(team);
			}
		}
		return list;
	}

	public String loadAllNetworkTeam(String networkId, String searchValue, String order, int start, int limit) {
		// Same flow as the network list: null search becomes empty, the optional sort is
		// descending, and secret teams are filtered out before paging so totals count only visible
		// teams.
		List<NetworkTeamModel> list = visibleTeams(NetworkTeamCache.loadNetworkTeam(networkId, searchValue == null ? "" : searchValue));
		if (!UtilString.isEmpty(order)) {
			new UtilListSort<NetworkTeamModel>().sort(list, order, "DESC");
		}
		ResponseObject ro = page(ResponseObject.newOkResponse(), list, start, limit);
		ro.put("teams", NetworkDataUtil.team2JSON(new Page<NetworkTeamModel>(start, limit, list).getListModel(), getContext(), true));
		return ro.toString();
	}

	/** 网络下小组的名称；appId给定时只列开通了该应用的小组 */
	public String loadAllNetworkTeamBy(String networkId, String appId) {
		// A null id list means no filter; when an app is given but opened by no team, the empty
		// list filters out every team.
		List<String> teamIds = UtilString.isEmpty(appId) ? null : NetworkAppAccessCache.loadTeamIdsBy(appId, networkId);
		JSONArray list = new JSONArray();
		for (NetworkTeamModel team : NetworkTeamCache.loadNetworkTeamBy(networkId)) {
			if (teamIds == null || teamIds.contains(team.getId())) {
				list.add(teamName2JSON(team));
			}
		}
		return ResponseObject.newOkResponse().put("teams", list).toString();
	}

	/** 开通了该应用的小组 */
	public String loadAllNetworkTeamBy(String appId) {
		JSONArray list = new JSONArray();
		// Works across all networks; access records whose team no longer exists in the cache are
		// skipped.
		for (NetworkAppAccessModel access : NetworkAppAccessCache.loadAllNetworkAppAccessByApp(appId)) {
			NetworkTeamModel team = NetworkTeamCache.getModel(access.getTeamId());
			if (team != null) {
				JSONObject json = teamName2JSON(team);
				json.put("accessId", access.getId());
				list.add(json);
			}
		}
		return ResponseObject.newOkResponse().put("teams", list).toString();
	}

	/**
	 * Minimal team JSON with id, name and network id, used for pickers that do not need the full
	 * team conversion.
	 */
	private static JSONObject teamName2JSON(NetworkTeamModel team) {
		JSONObject json = new JSONObject();
		json.put("id", team.getId());
		json.put("teamName", team.getTeamName());
		json.put("networkId", team.getNetworkId());
		return json;
	}

	/** 当前用户加入的小组 */
	public String loadJoinTeams(String networkId) {
		// Intersects the network's teams with the ids the member cache reports for the current
		// user.
		List<String> teamIds = NetworkTeamMemberCache.getTeamIdListByUser(uid());
		List<NetworkTeamModel> list = new ArrayList<NetworkTeamModel>();
		for (NetworkTeamModel team : NetworkTeamCache.loadNetworkTeamBy(networkId)) {
			if (teamIds.contains(team.getId())) {
				list.add(team);
			}
		}
		return ResponseObject.newOkResponse().put("teams", NetworkDataUtil.team2JSON(list, getContext())).toString();
	}

	public String loadTeamByStream(String streamId) {
		NetworkStreamModel stream = NetworkStreamCache.getModel(streamId);
		if (stream == null) {
			return ResponseObject.newErrResponse("该动态已被删除!").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		NetworkModel network = NetworkCache.getModel(stream.getNetworkId());
		// A stream posted to a network without a team returns only the network; network and team
		// keys are each added only when that model is found.
		if (network != null) {
			ro.put("network", NetworkDataUtil.network2JSON(network, getContext()));
		}
		NetworkTeamModel team = NetworkTeamCache.getModel(stream.getTeamId());
		if (team != null) {
			ro.put("team", NetworkDataUtil.team2JSON(team, getContext()));
			// Only members with status "1" are listed alongside the team.
			ro.put("members", NetworkDataUtil.teamMember2JSON(NetworkTeamMemberCache.loadNetworkTeamMemberByTeam(team.getId(), "1"), getContext()));
		}
		return ro.toString();
	}

	/*************************************** 小组工具栏 ***************************************/

	public String saveNetworkAppToolBar(String teamId, String appId) {
		// Inserts only when the team has no entry for the app, so a repeated call changes nothing.
		if (NetworkAppToolBarCache.getModel(teamId, appId) == null) {
			NetworkAppToolBarModel model = new NetworkAppToolBarModel();
			model.setId(UUIDGener.getUUID());
			model.setTeamId(teamId);
			model.setAppId(appId);
			model.setIsShow("1");
			// The new entry goes to the end: a team with 3 toolbar entries gives the new one order
			// "4".
			model.setOrderNo(String.valueOf(NetworkAppToolBarCache.loadAllNetworkAppToolBarBy(teamId).size() + 1));
			model.setCreateUserId(uid());
			model.setCreateUserName(getContext().getUserName());
			model.setCreateTime(now());
			NetworkAppToolBarCache.putModel(model);
		}
		return ResponseObject.newOkResponse().toString();
	}

	/** 切换工具栏上应用的显示 */
	public String updateNetworkAppToolBar(String teamId, String appId) {
		NetworkAppToolBarModel model = NetworkAppToolBarCache.getModel(teamId, appId);
		if (model == null) {
			// A missing entry is created as shown rather than toggled.
			return saveNetworkAppToolBar(teamId, appId);
		}
		// Flips "1" to "0" and anything else to "1", so an unexpected stored value ends up shown.
		model.setIsShow("1".equals(model.getIsShow()) ? "0" : "1");
		NetworkAppToolBarCache.putModel(model);
		return ResponseObject.newOkResponse().toString();
	}

	public String loadAllNetworkAppToolBar(String teamId, String type) {
		// An empty type lists all of the team's entries; otherwise the cache filters by the
		// current user and type.
		List<NetworkAppToolBarModel> list = UtilString.isEmpty(type) ? NetworkAppToolBarCache.loadAllNetworkAppToolBarBy(teamId)
				: NetworkAppToolBarCache.loadAllNetworkAppToolBar(teamId, uid(), type);
		return ResponseObject.newOkResponse().put("list", NetworkDataUtil.appToolBar2JSON(list)).toString();
	}

	/*************************************** 小组成员 ***************************************/

	public String loadAllNetworkTeamMember(String teamId, String searchValue) {
		List<NetworkTeamMemberDto> list = new ArrayList<NetworkTeamMemberDto>();
		for (NetworkTeamMemberDto dto : NetworkTeamMemberCache.loadNetworkTeamMemberDtoByTeam(teamId, "1", getContext())) {
			// Substring match on name or account; an empty search keeps every active member.
			if (UtilString.isEmpty(searchValue) || dto.getUserName().contains(searchValue) || dto.getUserId().contains(searchValue)) {
				list.add(dto);
			}
		}
		return ResponseObject.newOkResponse().put("members", NetworkDataUtil.teamMemberDto2JSON(list, getContext())).toString();
	}

	public String getNetworkTeamMemberDetail(String teamId) {
		List<NetworkTeamMemberDto> list = new ArrayList<NetworkTeamMemberDto>();
		for (NetworkTeamMemberDto dto : NetworkTeamMemberCache.loadNetworkTeamMemberDtoByTeam(teamId, "1", getContext())) {
			// Member type "1" marks managers, so only the team's managers are returned, under the
			// key managers.
			if ("1".equals(dto.getMemberType())) {
				list.add(dto);
			}
		}
		return ResponseObject.newOkResponse().put("managers", NetworkDataUtil.teamMemberDto2JSON(list, getContext())).toString();
	}

	public ResponseObject saveTeamMember(NetworkTeamMemberModel model) {
		// Uses the device type of the current request for the invitation notice.
		return saveTeamMember(model, getContext().getDeviceType());
	}

	/** 邀请成员：成员同意后加入，通知被邀请人 */
	public ResponseObject saveTeamMember(NetworkTeamMemberModel model, String deviceType) {
		NetworkTeamModel team = NetworkTeamCache.getModel(model.getTeamId());
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在");
		}
		NetworkTeamMemberModel old = NetworkTeamMemberCache.getModel(model.getTeamId(), model.getUserId());
		// A record that exists but is not active, such as one refused earlier, is not an error:
		// its id is reused so the invitation overwrites it instead of adding a duplicate.
		if (old != null && "1".equals(old.getMemberStatus())) {
			return ResponseObject.newErrResponse("该用户已是小组成员");
		}
		if (old != null) {
			model.setId(old.getId());
		}
		// Join status "1" marks the invitation as waiting; the member status is left as the caller
		// supplied it until updateTeamMember records the answer.
		model.setJoinStatus("1");
		model.setCreateTime(now());
		model.setLastActive(now());
		NetworkTeamMemberCache.putModel(model);
		// The invitee is notified with a text naming the inviting user and the team.
		teamNotification(model.getUserId(), model, getContext().getUserName() + "邀请你加入小组：" + team.getTeamName(), deviceType);
		return ResponseObject.newOkResponse().put("member", NetworkDataUtil.teamMember2JSON(model, getContext()));
	}

	public ResponseObject saveTeamMemberData(UserContext me, NetworkTeamMemberModel model) {
		return saveTeamMemberData(me, model, me.getDeviceType());
	}

	/** 直接加入小组 */
	public ResponseObject saveTeamMemberData(UserContext ctx, NetworkTeamMemberModel model, String deviceType) {
		NetworkTeamModel team = NetworkTeamCache.getModel(model.getTeamId());
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在");
		}
		NetworkTeamMemberModel old = NetworkTeamMemberCache.getModel(model.getTeamId(), model.getUserId());
		if (old != null) {
			model.setId(old.getId());
		}
		// Forces an accepted, active membership whatever the old record held, and sends no
		// notification.
		model.setJoinStatus("2");
		model.setMemberStatus("1");
		model.setCreateTime(now());
		model.setLastActive(now());
		NetworkTeamMemberCache.putModel(model);
		return ResponseObject.newOkResponse().put("member", NetworkDataUtil.teamMember2JSON(model, ctx));
	}

	/** 同意(1)、拒绝(2)或忽略(3)邀请或申请 */
	public String updateTeamMember(String memberId, String memberStatus, String deviceType) {
		NetworkTeamMemberModel member = NetworkTeamMemberCache.getModel(memberId);
		if (member == null) {
			return ResponseObject.newErrResponse("数据未找到.").toString();
		}
		// The member may answer for themselves only when the record did not come from their own
		// application (join type "2"), so an applicant cannot approve themselves; team admins may
		// answer any record.
		boolean isInvitee = uid().equals(member.getUserId()) && !"2".equals(member.getJoinType());
		if (!isInvitee && !isTeamAdmin(NetworkTeamCache.getModel(member.getTeamId()))) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		member.setMemberStatus(memberStatus);
		// Only acceptance moves join status to "2"; refusing or ignoring changes the member status
		// and leaves the join status as it was.
		if ("1".equals(memberStatus)) {
			member.setJoinStatus("2");
		}
		member.setLastActive(now());
		NetworkTeamMemberCache.putModel(member);
		return ResponseObject.newOkResponse().toString();
	}

	public ResponseObject applyNetworkTeamMember(String teamId) {
		return applyNetworkTeamMember(teamId, getContext().getDeviceType());
	}

	/** 申请加入：公开小组直接加入，其他小组待管理员同意 */
	public ResponseObject applyNetworkTeamMember(String teamId, String deviceType) {
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在");
		}
		// An inactive earlier record for this user is reused, so applying again after a refusal
		// updates that record instead of creating a second one.
		NetworkTeamMemberModel model = NetworkTeamMemberCache.getModel(teamId, uid());
		if (model != null && "1".equals(model.getMemberStatus())) {
			return ResponseObject.newErrResponse("已是小组成员");
		}
		if (model == null) {
			model = new NetworkTeamMemberModel();
			model.setId(UUIDGener.getUUID());
			model.setTeamId(teamId);
			model.setUserId(uid());
		}
		// Applications always create ordinary members (type "2") with the applicant as creator,
		// overwriting these fields on a reused record.
		model.setJoinType("2");
		model.setMemberType("2");
		model.setCreateUserId(uid());
		model.setCreateUserName(getContext().getUserName());
		model.setCreateTime(now());
		model.setLastActive(now());
		// For a public team the user becomes active and joined at once; for any other type, such
		// as a secret team ("3"), the status is "0" with join status "1" until a manager accepts.
		boolean isPublic = "1".equals(team.getTeamType());
		model.setMemberStatus(isPublic ? "1" : "0");
		model.setJoinStatus(isPublic ? "2" : "1");
		NetworkTeamMemberCache.putModel(model);
		if (!isPublic) {
			// Each manager of the team gets a notice, and only when approval is needed.
			for (String manager : NetworkDataUtil.loadAllNetworkTeamMemberManagerList(teamId)) {
				teamNotification(manager, model, getContext().getUserName() + "申请加入小组：" + team.getTeamName(), deviceType);
			}
		}
		return ResponseObject.newOkResponse().put("memberStatus", model.getMemberStatus());
	}

	/**
	 * The sender is always the current user; the member id goes into the payload and is also
	 * passed as the notification's last argument.
	 */
	private void teamNotification(String targetId, NetworkTeamMemberModel member, String data, String deviceType) {
		JSONObject json = new JSONObject();
		json.put("memberId", member.getId());
		json.put("data", data);
		json.put("deviceType", deviceType);
		new NetworkNotification().complexNotificationMessage(uid(), targetId, json, "info", member.getId());
	}

	/** 退出小组或移除成员 */
	public ResponseObject cleanTeamMember(UserContext me, String teamId, String userId) {
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
		if (team == null) {
			return ResponseObject.newErrResponse("小组不存在");
		}
		// Anyone may remove themselves; removing another user requires team admin rights.
		if (!me.getUID().equals(userId) && !isTeamAdmin(team)) {
			return ResponseObject.newErrResponse("无操作权限");
		}
		NetworkTeamMemberModel member = NetworkTeamMemberCache.getModel(teamId, userId);
		if (member == null) {
			return ResponseObject.newErrResponse("成员不存在");
		}
		// The record is deleted rather than marked, so a later application or invitation starts
		// from a fresh record.
		NetworkTeamMemberCache.removeById(member.getId());
		return ResponseObject.newOkResponse();
	}

	/** 设为管理员(1)或普通成员(2) */
	public String setNetworkTeamManager(String memberId, String memberType) {
		NetworkTeamMemberModel member = NetworkTeamMemberCache.getModel(memberId);
		if (member == null) {
			return ResponseObject.newErrResponse("成员不存在").toString();
		}
		if (!isTeamAdmin(NetworkTeamCache.getModel(member.getTeamId()))) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		// The member type is stored as given; the caller must pass a valid type code.
		member.setMemberType(memberType);
		NetworkTeamMemberCache.putModel(member);
		return ResponseObject.newOkResponse().toString();
	}

	/*************************************** 人员 ***************************************/

	/** 按姓名、账户或拼音检索人员；给定小组时在其网络的人员中检索 */
	public String getUserList(String term, String teamId, int limit) {
		// A null team id is looked up as empty; when no team is found the network id is null and
		// the search covers all users.
		NetworkTeamModel team = NetworkTeamCache.getModel(teamId == null ? "" : teamId);
		return searchAtSomeone(team == null ? null : team.getNetworkId(), term, limit).toString();
	}

	public String getUserAddressList(UserContext me, String userIds) {
		return ResponseObject.newOkResponse().put("users", NetworkDataUtil.getTextBoxData(userIds)).toString();
	}

	/** 网络授权了访问范围时在其人员中检索，未授权的网络对所有人可见，在全部人员中检索 */
	public JSONArray searchAtSomeone(String networkId, String value, int limit) {
		String key = value == null ? "" : value;
		// A network with at least one access-control entry limits the search to its users;
		// otherwise everyone is searchable through the org API.
		if (networkId != null && SDK.getPermAPI().getACListByResource("network.myAcTypeManage", networkId, 0).size() > 0) {
			return NetworkDataUtil.searchUsersOfNetwork(networkId, key, limit, getContext());
		}
		JSONArray users = new JSONArray();
		// A limit of 0 means 10 here, while the network-scoped search above receives the limit
		// unchanged.
		for (UserModel user : SDK.getORGAPI().liveSearchUser(uid(), key, limit == 0 ? 10 : limit)) {
			JSONObject json = new JSONObject();
			json.put("id", user.getUniqueId());
			json.put("uid", user.getUID());
			json.put("userName", user.getUserNameAlias());
			users.add(json);
		}
		return users;
	}

	/*************************************** 动态 ***************************************/

	public String saveNetworkStream(String networkId, String teamId, String streamType, String content, String attachement, String link,
			String tags, String notifier, String notifierTeam, String title, String praisePeople, String praiseBadge, String pariseDefinition,
			String voteContext, String sourceAppId, String sourceType, String sourceId, String channelType, String configContent,
			String srcObjectContent, String address, String isAnonymous) {
		UserContext me = getContext();
		JSONArray files;
		try {
			// The attachment parameter must be a JSON array; a parse failure is returned as an
			// error before anything is stored.
			files = UtilString.isEmpty(attachement) ? new JSONArray() : JSONArray.parseArray(attachement);
		} catch (Exception e) {
			return ResponseObject.newErrResponse("附件格式不正确").toString();
		}
		// A stream needs text or at least one attachment; an empty text with one file is accepted.
		if (UtilString.isEmpty(content) && files.size() == 0) {
			return ResponseObject.newErrResponse("动态内容不能为空").toString();
		}
		// When only a team is given the network is taken from the team, so team streams always
		// carry their network id.
		if (!UtilString.isEmpty(teamId) && UtilString.isEmpty(networkId)) {
			NetworkTeamModel team = NetworkTeamCache.getModel(teamId);
			if (team == null) {
				return ResponseObject.newErrResponse("小组不存在").toString();
			}
			networkId = team.getNetworkId();
		}
		// An empty stream type becomes "1"; the type is parsed as an int for the content helper,
		// so a non-numeric type throws out of this method.
		String type = UtilString.isEmpty(streamType) ? "1" : streamType;
		String text = content == null ? "" : content;
		NetworkStreamModel model = new NetworkStreamModel();
		model.setId(UUIDGener.getUUID());
		// The stored content is the helper's formatted result built from the text, files, link,
		// tags, notifiers and praise fields, not the raw text.
		model.setStreamContent(StreamContentHelper.format(Integer.parseInt(type), text, files.toString(), link, tags, notifier,
				UtilString.isEmpty(notifierTeam) ? "0" : notifierTeam, title, praisePeople, praiseBadge, pariseDefinition, me));
		model.setAttached(files.size() > 0 ? "1" : "0");
		model.setStreamType(type);
		model.setIpAddress(me.getClientIP());
		model.setDeviceType(me.getDeviceType());
		model.setCreateUserId(me.getUID());
		model.setCreateUserName(me.getUserName());
		model.setOrgId(me.getCompanyModel() == null ? "" : me.getCompanyModel().getId());
		model.setCreateTime(now());
		model.setSourceAppId(UtilString.isEmpty(sourceAppId) ? "_bpm.platform.stream.ui" : sourceAppId);
		model.setSourceType(sourceType == null ? "" : sourceType);
		model.setSourceId(sourceId == null ? "" : sourceId);
		model.setChannelType(channelType == null ? "" : channelType);
		model.setParentSourceId("");
		model.setSourceDeptId("");
		model.setTeamId(teamId == null ? "" : teamId);
		model.setNetworkId(networkId == null ? "" : networkId);
		model.setAddress(address);
		model.setIsAnonymity(UtilString.isEmpty(isAnonymous) ? "0" : isAnonymous);
		// Source object content is kept only when it parses as a JSON object with a srcObjType
		// key; any other value is dropped without an error.
		if (!UtilString.isEmpty(srcObjectContent) && NetworkDataUtil.isJson(srcObjectContent)
				&& JSONObject.parseObject(srcObjectContent).containsKey("srcObjType")) {
			model.setSrcObjectContent(srcObjectContent);
		}
		model.setCacheed("1");
		// The stream is stored before topics and notifications, so both refer to a stream that can
		// already be loaded.
		NetworkStreamCache.putModel(model);
		saveTopics(text, model);
		// @人员、通知人、小组成员和被表扬人收到提醒
		StringBuilder targets = new StringBuilder();
		List<String> uids = new ArrayList<String>();
		// Mentions in the text are resolved from alias names to user ids, returned space-separated
		// and split here.
		for (String userId : SDK.getORGAPI().getUserIds(PatternUtil.matcherAtUserAliasNameStr(text)).split(" ")) {
			uids.add(userId);
		}
		for (String userId : (notifier == null ? "" : notifier).split(",")) {
			uids.add(userId);
		}
		// With notifierTeam "1" every active member of the stream's team is added.
		if ("1".equals(notifierTeam)) {
			for (NetworkTeamMemberModel member : NetworkTeamMemberCache.loadNetworkTeamMemberByTeam(model.getTeamId(), "1")) {
				uids.add(member.getUserId());
			}
		}
		for (String userId : (praisePeople == null ? "" : praisePeople).split(",")) {
			uids.add(userId);
		}
		for (String userId : uids) {
			// Empty ids and the author are skipped, and a search for the id followed by a space
			// keeps duplicates out: notifier "u1,u2" with praise people "u2" gives targets "u1
			// u2".
			if (!UtilString.isEmpty(userId) && !userId.equals(me.getUID()) && targets.indexOf(userId + " ") < 0) {
				targets.append(userId).append(" ");
			}
		}
		if (targets.length() > 0) {
			JSONObject json = new JSONObject();
			// The notice shows the author's alias and the text cut to 150 characters with "..."
			// appended.
			json.put("data", SDK.getORGAPI().getUserAliasNames(me.getUID()) + "提到我：   " + HttpUtil.getSubString(text, 150, "..."));
			json.put("streamId", model.getId());
			new NetworkNotification().dynamicNotification(me.getUID(), targets.toString().trim(), json, "info", model.getId());
		}
		return ResponseObject.newOkResponse().put("stream", NetworkDataUtil.stream2JSON(model, me)).toString();
	}

	/** 动态中的话题计入话题榜 */
	private void saveTopics(String content, NetworkStreamModel stream) {
		// Topics are scoped to the stream's network and team; the cache maps each found name to
		// its existing topic or to null.
		List<String> topics = PatternUtil.matcherTopic(content);
		Map<String, NetworkTopicModel> topicMaps = NetworkTopicCache.vailModelByName(topics, stream.getNetworkId(), stream.getTeamId());
		// Map keys are unique, so a topic named several times in one stream counts once.
		for (String topicName : topicMaps.keySet()) {
			NetworkTopicModel topic = topicMaps.get(topicName);
			// A new topic starts at count 1; an existing one is incremented, e.g. 4 becomes 5.
			if (topic == null) {
				topic = new NetworkTopicModel();
				topic.setId(UUIDGener.getUUID());
				topic.setTopicName(topicName);
				topic.setTopicCount(1);
				topic.setNetworkId(stream.getNetworkId());
				topic.setTeamId(stream.getTeamId());
				topic.setCreateUserId(stream.getCreateUserId());
				topic.setCreateUserName(stream.getCreateUserName());
				topic.setCreateTime(now());
			} else {
				topic.setTopicCount(topic.getTopicCount() + 1);
			}
			topic.setLastActive(now());
			NetworkTopicCache.putModel(topic);
		}
	}

	public String loadNetworkStream(String streamId) {
		NetworkStreamModel model = NetworkStreamCache.getModel(streamId);
		if (model == null) {
			return ResponseObject.newErrResponse("该动态已被删除!").toString();
		}
		return ResponseObject.newOkResponse().put("stream", NetworkDataUtil.stream2JSON(model, getContext())).toString();
	}

	/** 动态的来源类型 */
	public JSONArray getStreamSourceType() {
		JSONArray list = new JSONArray();
		// Scans every cached stream and keeps distinct non-empty source types in first-seen order.
		for (NetworkStreamModel model : NetworkStreamCache.loadNetworkStream()) {
			if (!UtilString.isEmpty(model.getSourceType()) && !list.contains(model.getSourceType())) {
				list.add(model.getSourceType());
			}
		}
		return list;
	}

	/** 小组的动态，或用户在网络中可见的动态 */
	public String loadNetworkStream(String networkId, String teamId, int start, int limit) {
		// Without a team the cache returns the network's streams as seen by this user.
		List<NetworkStreamModel> list = UtilString.isEmpty(teamId) ? NetworkStreamCache.loadStreamOfNetwork(networkId, uid())
				: NetworkStreamCache.loadStreamOfTeam(teamId);
		return streams(list, start, limit);
	}

	public String loadNetworkStreamOfSource(String sourceId, int start, int limit) {
		List<NetworkStreamModel> list = NetworkStreamCache.getStreamOfSourceId(sourceId);
		// Sorted newest first by createTime before paging.
		new UtilListSort<NetworkStreamModel>().sort(list, "createTime", "DESC");
		return streams(list, start, limit);
	}

	public String getNetworkStream(String streamId, String streamCommentId) {
		NetworkStreamModel model = NetworkStreamCache.getModel(streamId);
		if (model == null) {
			return ResponseObject.newErrResponse("该动态已被删除!").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse().put("stream", NetworkDataUtil.stream2JSON(model, getContext()));
		NetworkStreamCommentModel comment = NetworkStreamCommentCache.getModel(streamCommentId == null ? "" : streamCommentId);
		if (comment != null) {
			ro.put("comment", NetworkDataUtil.streamComment2JSON(comment, getContext()));
		}
		return ro.toString();
	}

	/** 用户发布的动态，匿名动态只对本人列出 */
	public List<NetworkStreamModel> loadMyNetworkStream(String userId, String streamType) {
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		for (NetworkStreamModel model : NetworkStreamCache.loadStreamOfCreateUser(userId)) {
			// A null or empty type keeps every type; anonymous streams are dropped unless the
			// viewer is the author.
			if ((UtilString.isEmpty(streamType) || streamType.equals(model.getStreamType()))
					&& (!"1".equals(model.getIsAnonymity()) || uid().equals(userId))) {
				list.add(model);
			}
		}
		return list;
	}

	public String loadMyNetworkStream(String userId, String streamType, int start, int limit) {
		// An empty user id lists the current user's own streams, anonymous ones included.
		return streams(loadMyNetworkStream(UtilString.isEmpty(userId) ? uid() : userId, streamType), start, limit);
	}

	/** 动态详情：动态(含评论数、赞数)、评论和赞 */
	public String getNetworkStreamDetail(String streamId) {
		NetworkStreamModel model = NetworkStreamCache.getModel(streamId);
		if (model == null) {
			return ResponseObject.newErrResponse("该动态已被删除!").toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("stream", NetworkDataUtil.stream2JSON(model, getContext()));
		// Replies are comment type "3" and praises type "1"; favorites and forwards are not part
		// of the detail.
		ro.put("comments", NetworkDataUtil.streamComment2JSON(NetworkStreamCommentCache.loadStreamComment(streamId, "3"), getContext()));
		ro.put("praises", NetworkDataUtil.streamComment2JSON(NetworkStreamCommentCache.loadStreamComment(streamId, "1"), getContext()));
		return ro.toString();
	}

	/** 删除动态：创建人、小组或网络的管理员 */
	public String deleteNetworkStream(String streamId, String configContent) {
		NetworkStreamModel model = NetworkStreamCache.getModel(streamId);
		if (model == null) {
			return ResponseObject.newErrResponse("该动态已被删除!").toString();
		}
		// The author, an admin of the stream's network, or a manager of its team may delete; a
		// stream with no team falls back to the first two.
		boolean canDelete = uid().equals(model.getCreateUserId()) || isNetworkAdmin(NetworkCache.getModel(model.getNetworkId()))
				|| (!UtilString.isEmpty(model.getTeamId()) && NetworkDataUtil.isTeamManager(model.getTeamId(), uid()));
		if (!canDelete) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		removeStream(model);
		return ResponseObject.newOkResponse().toString();
	}

	private static void removeStream(NetworkStreamModel model) {
		// Comments are removed before the stream so none remain pointing at a removed stream.
		for (NetworkStreamCommentModel comment : NetworkStreamCommentCache.loadStreamComment(model.getId())) {
			NetworkStreamCommentCache.removeById(comment.getId());
		}
		NetworkStreamCache.removeById(model.getId());
	}

	public String loadNetworkStreamOfNotices(String networkId, String teamId) {
		// Notice streams are returned whole, without paging.
		List<NetworkStreamModel> list = UtilString.isEmpty(teamId) ? NetworkStreamCache.loadNoticeStreamOfNetwork(networkId, uid())
				: NetworkStreamCache.loadNoticeStreamOfTeam(teamId);
		return ResponseObject.newOkResponse().put("streams", NetworkDataUtil.stream2JSON(list, getContext())).toString();
	}

	public String loadNetworkStreamOfParise(String networkId, String teamId) {
		// Praise streams are also returned whole, without paging.
		List<NetworkStreamModel> list = UtilString.isEmpty(teamId) ? NetworkStreamCache.loadPraiseStreamOfNetwork(networkId, uid())
				: NetworkStreamCache.loadPraiseStreamOfTeam(teamId);
		return ResponseObject.newOkResponse().put("streams", NetworkDataUtil.stream2JSON(list, getContext())).toString();
	}

	/** 某来源类型(逗号分隔)的动态；系统管理员isBoss时含其他人的，否则只含自己的及所给部门的 */
	public String loadNetworkStreamOfChannelType(String sourceType, String sourceDeptId, String channelType, String searchVal, boolean isBoss,
			int start, int limit) {
		// isBoss has effect only for system administrators; everyone else gets the cache's own
		// view for the source type, department and user.
		List<NetworkStreamModel> all = isBoss && SDK.getPermAPI().isSystemAdministrator(uid()) ? NetworkStreamCache.getStreamBySourceType(sourceType)
				: NetworkStreamCache.loadStreamOfSourceType(sourceType, sourceDeptId, uid());
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		for (NetworkStreamModel model : all) {
			// Channel type and search text each apply only when given, the search being a
			// substring test on stored content; contains drops repeats the cache may return.
			if ((UtilString.isEmpty(channelType) || channelType.equals(model.getChannelType()))
					&& (UtilString.isEmpty(searchVal) || (model.getStreamContent() != null && model.getStreamContent().contains(searchVal)))
					&& !list.contains(model)) {
				list.add(model);
			}
		}
		// Newest first by createTime before paging.
		new UtilListSort<NetworkStreamModel>().sort(list, "createTime", "DESC");
		return streams(list, start, limit);
	}

	/** @我的动态；unRead时只列未读提醒对应的动态 */
	public String loadAtMe(int start, int limit, boolean unRead) {
		List<NetworkStreamModel> list = NetworkStreamCache.loadStreamOfAtUser(uid());
		// Keeps only streams whose id appears as the sourceId of an unread notice; when the
		// notification app is inactive nothing is unread, so the list is empty.
		if (unRead) {
			List<String> streamIds = new ArrayList<String>();
			JSONArray messages = unreadMessages();
			for (int i = 0; i < messages.size(); i++) {
				streamIds.add(messages.getJSONObject(i).getString("sourceId"));
			}
			List<NetworkStreamModel> unReadList = new ArrayList<NetworkStreamModel>();
			for (NetworkStreamModel model : list) {
				if (streamIds.contains(model.getId())) {
					unReadList.add(model);
				}
			}
			list = unReadList;
		}
		return streams(list, start, limit);
	}

	/** 通知中心里未读的动态提醒 */
	public String queryStreamUnreadMessage() throws Exception {
		return ResponseObject.newOkResponse().put("list", unreadMessages()).toString();
	}

	private JSONArray unreadMessages() {
		AppAPI appApi = SDK.getAppAPI();
		AppContext notification = appApi.getAppContext("com.evvalio.apps.notification");
		// A missing or inactive notification app yields an empty array instead of an error.
		if (notification == null || !appApi.isActive(notification.getId())) {
			return new JSONArray();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", getContext().getSessionId());
		params.put("systemName", "工作网络动态提醒");
		params.put("appId", APPID);
		// Calls the notification app as this app with the user's session, asking for unread
		// messages of the named system.
		ResponseObject ro = appApi.callASLP(appApi.getAppContext(APPID), "aslp://com.evvalio.apps.notification/queryUnreadMessageBySysName", params);
		Object list = ro.isOk() ? ro.get("list") : null;
		// A failed call or a missing list gives an empty array; otherwise the list is re-parsed
		// from JSON text so the result is always a fastjson JSONArray.
		return list == null ? new JSONArray() : JSONArray.parseArray(JSONArray.toJSONString(list));
	}

	/** 我收藏的动态 */
	public String loadMyFavorite(int start, int limit) {
		List<NetworkStreamModel> list = new ArrayList<NetworkStreamModel>();
		for (NetworkStreamCommentModel comment : NetworkStreamCommentCache.loadStreamCommentByCreateUserDesc(uid())) {
			NetworkStreamModel stream = NetworkStreamCache.getModel(comment.getStreamId());
			// Only favorite records (type "2") count; favorites of deleted streams are skipped and
			// each stream is listed once, in the order the cache returns them.
			if ("2".equals(comment.getCommentType()) && stream != null && !list.contains(stream)) {
				list.add(stream);
			}
		}
		return streams(list, start, limit);
	}

	/** 读取链接页面的标题和简介 */
	public String resolveAtURL(String url) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// The URL check runs before any fetch; if it throws, the catch below turns it into an
			// error response.
			NetworkDataUtil.checkOuterUrl(url);
			HtmlPage page = HttpUtil.getHtmlPage(url);
			String description = "";
			DomNodeList<HtmlElement> metas = page.getDocumentElement().getElementsByTagName("meta");
			for (HtmlElement meta : metas) {
				// The first meta tag named description, in any case, wins; otherwise the
				// normalized body text is used.
				if ("description".equalsIgnoreCase(meta.getAttribute("name"))) {
					description = meta.getAttribute("content");
					break;
				}
			}
			if (UtilString.isEmpty(description) && page.getBody() != null) {
				description = page.getBody().asNormalizedText();
			}
			ro.put("url", url);
			// A page without a title gets a fixed placeholder title.
			ro.put("title", UtilString.isEmpty(page.getTitleText()) ? "查看详情" : page.getTitleText());
			// The description is cut to 300 characters with "..." appended.
			ro.put("description", HttpUtil.getSubString(description, 300, "..."));
		} catch (Exception e) {
			// Any failure is logged and returned as an error carrying the exception message; the
			// url, title and description keys are set only after every step before them succeeded.
			LOGGER.error("异常信息", e);
			ro.err(e.getMessage());
		}
		return ro.toString();
	}

	public boolean checkPostVote(String voteId) {
		AppAPI appApi = SDK.getAppAPI();
		AppContext voteApp = appApi.getAppContext("com.evvalio.apps.vote");
		// Without an active vote app the answer is false rather than an error.
		if (voteApp == null || !appApi.isActive(voteApp.getId())) {
			return false;
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", getContext().getSessionId());
		params.put("voteId", voteId);
		ResponseObject ro = appApi.callASLP(appApi.getAppContext(APPID), "aslp://com.evvalio.apps.vote/checkPostVote", params);
		// True only when the call succeeds and isVote is the Boolean true; a missing or
		// non-Boolean value gives false.
		return ro.isOk() && Boolean.TRUE.equals(ro.get("isVote"));
	}

	/*************************************** 话题 ***************************************/

	public JSONArray findNetworkTopic(String value, int limit, String networkId, String teamId) {
		List<NetworkTopicModel> topics = UtilString.isEmpty(teamId) ? NetworkTopicCache.loadTopicOfNetwork(networkId)
				: NetworkTopicCache.loadTopicOfTeam(teamId);
		List<NetworkTopicModel> list = new ArrayList<NetworkTopicModel>();
		for (NetworkTopicModel topic : topics) {
			// A limit of 0 or less means no cap; once the cap is reached the loop continues but
			// adds nothing, so the first matches in cache order are kept.
			if ((UtilString.isEmpty(value) || topic.getTopicName().contains(value)) && (limit <= 0 || list.size() < limit)) {
				list.add(topic);
			}
		}
		return NetworkDataUtil.topic2JSON(list, getContext());
	}

	/** 话题榜：按话题数排序 */
	public String loadNetworkTopic(String networkId, String teamId, int start, int limit) {
		List<NetworkTopicModel> list = UtilString.isEmpty(teamId) ? NetworkTopicCache.loadTopicOfNetwork(networkId)
				: NetworkTopicCache.loadTopicOfTeam(teamId);
		// Sorts by count descending: counts 5, 9 and 2 come out as 9, 5, 2.
		list.sort((a, b) -> b.getTopicCount() - a.getTopicCount());
		ResponseObject ro = page(ResponseObject.newOkResponse(), list, start, limit);
		ro.put("topics", NetworkDataUtil.topic2JSON(new Page<NetworkTopicModel>(start, limit, list).getListModel(), getContext()));
		return ro.toString();
	}

	public String loadNetworkTopicOfMine(int start, int limit) {
		// Topics are listed in the cache's order for the user, without sorting.
		List<NetworkTopicModel> list = NetworkTopicCache.loadTopicOfUser(uid());
		ResponseObject ro = page(ResponseObject.newOkResponse(), list, start, limit);
		ro.put("topics", NetworkDataUtil.topic2JSON(new Page<NetworkTopicModel>(start, limit, list).getListModel(), getContext()));
		return ro.toString();
	}

	public String getNetworkTopicByName(String topicName) {
		// The lookup uses the name alone, without a network or team.
		NetworkTopicModel topic = NetworkTopicCache.getModelByName(topicName);
		if (topic == null) {
			return ResponseObject.newErrResponse("话题不存在").toString();
		}
		return ResponseObject.newOkResponse().put("topic", NetworkDataUtil.topic2JSON(topic, getContext())).toString();
	}

	public String loadNetworkStreamOfTopic(String topicId, int start, int limit) {
		NetworkTopicModel topic = NetworkTopicCache.getModel(topicId);
		if (topic == null) {
			return ResponseObject.newErrResponse("话题不存在").toString();
		}
		// Streams are found by network id and topic name joined with "_", e.g. network n1 and
		// topic x give "n1_x"; the topic's team is not part of the key.
		return streams(NetworkStreamCache.loadStreamOfTopic(topic.getNetworkId() + "_" + topic.getTopicName()), start, limit);
	}

	/*************************************** 评论 ***************************************/

	public ResponseObject saveNetworkStreamComment(String streamId, String commentId, String commentContent, String commentType, String teamId,
			boolean isOriginal, String isAnonymous) {
		// Shortcut without source data: source app, type and id pass as empty strings.
		return saveNetworkStreamComment(streamId, commentId, commentContent, commentType, teamId, isOriginal, "", "", "", isAnonymous);
	}

	public ResponseObject saveNetworkStreamComment(String streamId, String commentId, String commentContent, String commentType, String teamId,
			boolean isOriginal, String sourceAppId, String sourceType, String sourceId, String isAnonymous) {
		// Client IP and device type are taken from the current request context.
		return saveNetworkStreamComment(streamId, commentId, commentContent, commentType, teamId, sourceAppId, sourceType, sourceId,
				getContext().getClientIP(), getContext().getDeviceType(), isOriginal, isAnonymous);
	}

	/**
	 * 保存评论：类型1赞、2收藏(同一人对同一动态只一条)、3回复、4转发；通知动态的创建人。isOriginal时返回原始格式的动态
	 */
	public ResponseObject saveNetworkStreamComment(String streamId, String commentId, String commentContent, String commentType, String teamId,
			String sourceAppId, String sourceType, String sourceId, String ipAddress, String deviceType, boolean isOriginal, String isAnonymous) {
		UserContext me = getContext();
		NetworkStreamModel stream = NetworkStreamCache.getModel(streamId);
		if (stream == null) {
			return ResponseObject.newErrResponse("该动态已被删除!");
		}
		// Content is required for every comment type, praises and favorites included.
		if (UtilString.isEmpty(commentContent)) {
			return ResponseObject.newErrResponse("评论内容不能为空");
		}
		NetworkStreamCommentModel model = null;
		// A user has at most one praise and one favorite per stream: an existing record is
		// returned as is, with nothing stored and no notice sent.
		if ("1".equals(commentType) || "2".equals(commentType)) {
			List<NetworkStreamCommentModel> olds = NetworkStreamCommentCache.loadStreamComment(streamId, me.getUID(), commentType);
			model = olds.size() > 0 ? olds.get(0) : null;
		}
		if (model == null) {
			model = new NetworkStreamCommentModel();
			model.setId(UUIDGener.getUUID());
			model.setStreamId(streamId);
			model.setCommentId(commentId == null ? "" : commentId);
			model.setCommentContent(commentContent);
			model.setCommentType(commentType);
			model.setAttached("0");
			model.setTransStreamId("");
			model.setIpAddress(ipAddress);
			model.setDeviceType(deviceType);
			model.setIsAnonymity(UtilString.isEmpty(isAnonymous) ? "0" : isAnonymous);
			model.setCreateUserId(me.getUID());
			model.setCreateUserName(me.getUserName());
			model.setCreateTime(now());
			NetworkStreamCommentCache.putModel(model);
			if ("2".equals(commentType)) {
				// A new favorite is also registered with the favorite tool under the comment id,
				// labelled with the content cut to 50 characters.
				new FavoriteTool().favorite(me.getSessionId(), HttpUtil.getSubString(commentContent, 50, "..."), model.getId());
			}
			// Acting on one's own stream sends no notice.
			if (!me.getUID().equals(stream.getCreateUserId())) {
				// Praise and favorite have fixed texts; any other type, forwards included, uses
				// the reply text with the comment content.
				String action = "1".equals(commentType) ? "赞了你的动态" : "2".equals(commentType) ? "收藏了你的动态" : "回复了你的动态：" + commentContent;
				JSONObject json = new JSONObject();
				json.put("data", SDK.getORGAPI().getUserAliasNames(me.getUID()) + action);
				json.put("streamId", streamId);
				json.put("streamCommentId", model.getId());
				new NetworkNotification().dynamicNotification(me.getUID(), stream.getCreateUserId(), json, "info", model.getId());
			}
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("streamCommentId", model.getId());
		ro.put("comment", NetworkDataUtil.streamComment2JSON(model, me));
		// isOriginal selects the original-format stream converter.
		ro.put("stream", isOriginal ? NetworkDataUtil.stream2JSONOfOriginal(stream, me) : NetworkDataUtil.stream2JSON(stream, me));
		return ro;
	}

	/** 删除评论：评论人、小组或网络的管理员 */
	public String deleteNetworkStreamComment(String id) {
		NetworkStreamCommentModel comment = NetworkStreamCommentCache.getModel(id);
		if (comment == null) {
			return ResponseObject.newErrResponse("信息未找到").toString();
		}
		NetworkStreamModel stream = NetworkStreamCache.getModel(comment.getStreamId());
		// The commenter may always delete; otherwise the stream must still exist and the user must
		// admin its network or manage its team, so only the commenter can delete a comment whose
		// stream is gone.
		boolean canDelete = uid().equals(comment.getCreateUserId())
				|| (stream != null && (isNetworkAdmin(NetworkCache.getModel(stream.getNetworkId()))
						|| (!UtilString.isEmpty(stream.getTeamId()) && NetworkDataUtil.isTeamManager(stream.getTeamId(), uid()))));
		if (!canDelete) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		NetworkStreamCommentCache.removeById(id);
		return ResponseObject.newOkResponse().toString();
	}

	/** 取消自己的操作(赞、收藏) */
	public String deleteNetworkStreamCommentOperate(String id) {
		NetworkStreamCommentModel comment = NetworkStreamCommentCache.getModel(id);
		if (comment == null) {
			return ResponseObject.newErrResponse("信息未找到").toString();
		}
		// Only the user who made the praise or favorite can withdraw it, with no admin override.
		if (!uid().equals(comment.getCreateUserId())) {
			return ResponseObject.newErrResponse("无操作权限").toString();
		}
		NetworkStreamCommentCache.removeById(id);
		return ResponseObject.newOkResponse().toString();
	}

	public String deleteNetworkStreamCommentFavorite(String id) {
		String result = deleteNetworkStreamCommentOperate(id);
		// The result string is parsed back, and the favorite tool entry is removed only after the
		// comment was actually deleted.
		if (ResponseObject.parse(result).isOk()) {
			new FavoriteTool().unfavorite(id);
		}
		return result;
	}

	/** 动态下某类评论；commentId给定时只列对该评论的回复 */
	public String loadNetworkStreamComment(String streamId, String commentId, String commentType) {
		List<NetworkStreamCommentModel> list = new ArrayList<NetworkStreamCommentModel>();
		for (NetworkStreamCommentModel comment : NetworkStreamCommentCache.loadStreamComment(streamId)) {
			// Type and parent comment filters each apply only when given; both empty lists every
			// comment of the stream.
			if ((UtilString.isEmpty(commentType) || commentType.equals(comment.getCommentType()))
					&& (UtilString.isEmpty(commentId) || commentId.equals(comment.getCommentId()))) {
				list.add(comment);
			}
		}
		return ResponseObject.newOkResponse().put("comments", NetworkDataUtil.streamComment2JSON(list, getContext())).toString();
	}

	public String loadNetworkPraise(String streamId) {
		List<NetworkStreamCommentModel> list = NetworkStreamCommentCache.loadStreamComment(streamId, "1");
		// praiseSize is the number of praise records on the stream.
		return ResponseObject.newOkResponse().put("praises", NetworkDataUtil.streamComment2JSON(list, getContext())).put("praiseSize", list.size())
				.toString();
	}

	/*************************************** 文件 ***************************************/

	/** 裁剪上传的Logo(logo_big.*)为120x120的logo.jpg */
	public String getNetworkFileSave(UserContext me, String uid, int x, int y, int w, int h, String fileName, String groupValue) {
		ResponseObject ro = ResponseObject.newOkResponse();
		try {
			// Only the last name component of fileName is used, so directory parts in the argument
			// are ignored.
			DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(APPID, "!network-logo"), APPID, groupValue, uid, new File(fileName).getName());
			if (!dc.existFile()) {
				return ResponseObject.newErrResponse("文件不存在").toString();
			}
			// An unreadable image format makes ImageIO return null, which fails below and is
			// returned by the catch as an error.
			BufferedImage image = ImageIO.read(new File(dc.getFilePath()));
			if (w > 0 && h > 0) {
				// Width and height are clamped to the image's edge: in a 500 pixel wide image, x
				// 400 with w 200 crops 100; x and y themselves are not clamped, so an origin
				// outside the image throws and becomes an error. A w or h of 0 or less keeps the
				// whole image.
				image = image.getSubimage(x, y, Math.min(w, image.getWidth() - x), Math.min(h, image.getHeight() - y));
			}
			File cut = new File(dc.getPath() + "logo_cut.png");
			// The crop goes through a temporary PNG that zoomCut scales into a 120x120 logo.jpg;
			// the temporary file is then deleted.
			ImageIO.write(image, "png", cut);
			UtilImage.zoomCut(cut.getPath(), dc.getPath() + "logo.jpg", 120, 120);
			cut.delete();
			// The file name is switched so the download URL points at the new logo.jpg.
			dc.setFileName("logo.jpg");
			ro.put("url", dc.getDownloadURL());
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro.err(e.getMessage());
		}
		return ro.toString();
	}

	/** 动态附件存入网盘 */
	public String storageMyDriver(String groupValue, String fileValue, String fileName, String fileActName, int fileSize) {
		// Delegates to the personal drive tool with the user's session, the display file name, the
		// file context and the size.
		DCContext dc = new DCContext(getContext(), DCProfileManager.getDCProfile(APPID, "!stream-file-"), APPID, groupValue, fileValue, fileName);
		return new MydriverTool().storage(getContext().getSessionId(), fileActName, dc, fileSize).toString();
	}

	public String openFile(UserContext me, String repositoryName, String groupValue, String fileValue, String fileName, String fileNameOriginal,
			String isShowDefaultToolbar, String isCopy, String isPrint, String isDownload) {
		// Returns the mobile variant's response as a string.
		return openFileMobile(me, repositoryName, groupValue, fileValue, fileName, fileNameOriginal, isShowDefaultToolbar, isCopy, isPrint,
				isDownload).toString();
	}

	/** 打开文件：给出文件的下载地址 */
	public ResponseObject openFileMobile(UserContext me, String repositoryName, String groupValue, String fileValue, String fileName,
			String fileNameOriginal, String isShowDefaultToolbar, String isCopy, String isPrint, String isDownload) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// A missing name, or one containing a path separator or "..", is refused with the same
		// not-found message before any path is built.
		if (fileName == null || fileName.contains("/") || fileName.contains("\\") || fileName.contains("..")) {
			return ResponseObject.newErrResponse("文件不存在");
		}
		DCContext dc = new DCContext(me, DCProfileManager.getDCProfile(APPID, repositoryName), APPID, groupValue, fileValue, fileName);
		// An unknown repository name gives no profile, which is reported as a missing file like an
		// absent file.
		if (dc.getDCProfile() == null || !dc.existFile()) {
			return ResponseObject.newErrResponse("文件不存在");
		}
		// The original name is used as the shown file name in the download link.
		dc.setFileNameShow(fileNameOriginal);
		ro.put("url", dc.getDownloadURL());
		return ro;
	}
}
