/*
 * Routes the network app's client actions, named by the keys in the Mapping annotations, to
 * NetworkWeb, and returns each reply as a string. Most handlers build a new NetworkWeb for the
 * caller's UserContext and forward their parameters, sometimes calling toString on the result.
 * Some handlers first fill a model object, such as a team member, team, network, app list or app
 * access, and create a UUID when no id is given. Saving a team or a network first looks the id up
 * in its cache and checks admin rights. Deleting stream attachments is done here, directly against
 * DC file storage.
 */
package com.evvalio.apps.network;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.helper.AttachementFile;
import com.evvalio.apps.network.model.NetworkAppAccessModel;
import com.evvalio.apps.network.model.NetworkAppListModel;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.Date;

/**
 * The class has no fields, so handlers share no state and can be called in any order. Requests are
 * routed by the Mapping key, not by the Java method name, which is why several methods share a
 * name (saveTeamMember, saveNetworkTeam, loadAtMe, getUserList and others) while serving different
 * keys.
 */
@Controller
public class NetworkController {

	/*主页*/
	@Mapping("com.evvalio.apps.network_home")
	public String networkHome(UserContext me,String streamId,String streamCommentId,String loc_teamId) throws SQLException{
		// The SQLException declared on this method can only come from getHome, because the
		// constructor call is the only other step.
		NetworkWeb web=new NetworkWeb(me);
		return web.getHome(streamId, streamCommentId,loc_teamId);
	}

	@Mapping("com.evvalio.apps.network_search_networkdata")
	public String searchNetworkData(UserContext me,String networkId,String teamId,String searchValue,int start,int limit,String type){
		NetworkWeb web=new NetworkWeb(me);
		// The false flag is the last argument to searchAllNetworkAndTeamData, and the returned
		// object is turned into the response string with toString.
		return web.searchAllNetworkAndTeamData(networkId,teamId,searchValue, start, limit,type,false).toString();
	}

	@Mapping("com.evvalio.apps.network_load_networkandteamdata")
	public String loadNetworkAndTeamData(UserContext me,String sid){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadAllNetworkAndTeamData();
	}


	@Mapping("com.evvalio.apps.network_load_userlist")
	public String getUserList(UserContext me, String term, String teamId,String limit){
		NetworkWeb web = new NetworkWeb(me);
		// When the client sends no limit, the list is capped at 10 entries; a value such as "25"
		// raises the cap to 25.
		int limitN = 10;
		 // Only emptiness is checked here, so a limit that is not a number makes Integer.parseInt
		 // throw NumberFormatException before NetworkWeb is called.
		 if(!UtilString.isEmpty(limit))
			limitN = Integer.parseInt(limit);
		return  web.getUserList(term,teamId,limitN);
	}
		
	/*team member by teamId*/
	@Mapping("com.evvalio.apps.network_team_loadAll_team_member")
	public String loadAllNetworkTeam(UserContext me,String teamId,String searchValue){
		NetworkWeb web=new NetworkWeb(me);
		return  web.loadAllNetworkTeamMember(teamId,searchValue);
	}
		
	/*team create team member*/
	@Mapping("com.evvalio.apps.network_save_team_member")
	public String saveTeamMember(UserContext me,String teamId,String userId,String joinType,String memberType){
		NetworkWeb web=new NetworkWeb(me);
		NetworkTeamMemberModel model=new NetworkTeamMemberModel();
		// Each new membership row gets a fresh UUID from UUIDGener, so posting the same team and
		// user twice produces two records with different ids.
		model.setId(UUIDGener.getUUID());
		model.setTeamId(teamId);
		// When userId holds a comma after its first character, only the text after the last comma
		// is kept: "u1,u2,u3" becomes "u3". A string that starts with a comma, such as ",u3", has
		// indexOf equal to 0, fails the test and is stored as it is.
		if(userId.indexOf(",")>0)
		{	
			int index=userId.lastIndexOf(",");
			userId=userId.substring(index + 1,userId.length());
		}
		model.setUserId(userId);
		model.setJoinType(joinType);
		model.setMemberType(memberType);
		// Members added through this action start with status "0". The
		// network_save_team_member_data action below sets "1" instead.
		model.setMemberStatus("0");
		model.setCreateUserId(me.getUID());
		model.setCreateUserName(me.getUserName());
		return  web.saveTeamMember(model).toString();
	}
		
	/*team update team member*/
	@Mapping("com.evvalio.apps.network_update_team_member")
	public String saveTeamMember(UserContext me,String memberId,String memberStatus,String deviceType){
		NetworkWeb web=new NetworkWeb(me);
		// Despite sharing its name with the create handler above, this handler only forwards the
		// member id, the new status and the device type to updateTeamMember and builds no model.
		return  web.updateTeamMember(memberId,memberStatus,deviceType);
	}
		

		
	/*team create team member data*/
	@Mapping("com.evvalio.apps.network_save_team_member_data")
	public String saveTeamMemberData(UserContext me,String teamId,String userId,String joinType,String memberType){
		NetworkWeb web=new NetworkWeb(me);
		NetworkTeamMemberModel model=new NetworkTeamMemberModel();
		model.setId(UUIDGener.getUUID());
		model.setTeamId(teamId);
		// Unlike saveTeamMember, userId is stored exactly as received, commas included.
		model.setUserId(userId);
		model.setJoinType(joinType);
		model.setMemberType(memberType);
		// The status is fixed at "1" here. The record is then passed to saveTeamMemberData along
		// with the caller's context.
		model.setMemberStatus("1");
		model.setCreateUserId(me.getUID());
		model.setCreateUserName(me.getUserName());
		return  web.saveTeamMemberData(me,model).toString();
	}
		
		
	@Mapping("com.evvalio.apps.network_apply_team_member")
	public String applyTeamMember(UserContext me,String sid,String teamId){
		NetworkWeb web=new NetworkWeb(me);
		return  web.applyNetworkTeamMember(teamId).toString();
	}
		
	@Mapping("com.evvalio.apps.network_delete_team_member")
	public String cleanTeamMember(UserContext me,String teamId,String userId){
		NetworkWeb web=new NetworkWeb(me);
		// The caller's context is passed again as an argument, next to the one the NetworkWeb was
		// built with, so cleanTeamMember receives it directly.
		return  web.cleanTeamMember(me,teamId,userId).toString();
	}
		
	@Mapping("com.evvalio.apps.network_team_loadAll_team")
	public String loadAllNetworkTeam(UserContext me,String networkId,String searchValue,String order,int start,int limit){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadAllNetworkTeam(networkId,searchValue,order,start,limit);
	}
		
	@Mapping("com.evvalio.apps.network_network_loadAll_network_name")
	public String loadAllNetwork(UserContext me){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadAllNetwork();
	}

	@Mapping("com.evvalio.apps.network_team_loadAll_team_name")
	public String loadAllNetworkTeamBy(UserContext me,String networkId,String appId){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadAllNetworkTeamBy(networkId,appId);
	}

	@Mapping("com.evvalio.apps.network_team_loadAll_team_app")
	public String loadAllNetworkTeamByApp(UserContext me,String appId){
		NetworkWeb web=new NetworkWeb(me);
		// This overload of loadAllNetworkTeamBy takes only the app id, whereas
		// network_team_loadAll_team_name also sends a network id.
		return web.loadAllNetworkTeamBy(appId);
	}
		
	@Mapping("com.evvalio.apps.network_team_delete_team_app")
	public String deleteNetworkTeamByApp(UserContext me,String id){
		NetworkWeb web=new NetworkWeb(me);
		return web.deleteNetworkTeamBy(id);
	}

	@Mapping("com.evvalio.apps.network_save_team")
	public String saveNetworkTeam(UserContext me,String networkId,String teamId,String teamName,String teamLogo,String teamDesc,String teamType){
		NetworkWeb web=new NetworkWeb(me);
		NetworkTeamModel model=new NetworkTeamModel();
		model.setNetworkId(networkId);
		model.setTeamDesc(teamDesc);
		model.setTeamName(teamName);
		model.setTeamType(teamType);

		// A new team's logo is always stored as an empty string, whatever teamLogo holds; teamLogo
		// is only applied in the update branch below.
		model.setTeamLogo("");

		// An empty teamId means a new team, so it gets a generated UUID and status "1" and is
		// saved.
		if(UtilString.isEmpty(teamId)){
			model.setId(UUIDGener.getUUID());
			model.setTeamStatus("1");
			return web.saveNetworkTeam(model);
		}else{
			// A non-empty teamId is looked up in NetworkTeamCache. When nothing is found, the
			// client-supplied id is kept and the team is saved as new, also with status "1".
			NetworkTeamModel teamModel=NetworkTeamCache.getModel(teamId);
			if(teamModel==null){
				model.setId(teamId);
				model.setTeamStatus("1");
				return web.saveNetworkTeam(model);

			}else if(!web.isTeamAdmin(teamModel)){
				return ResponseObject.newErrResponse("无操作权限").toString();
			}else{
				// The update works on the model returned by the cache rather than on the fresh one
				// built above, so fields this action does not send keep their cached values. Name,
				// description, type and logo are overwritten, even with empty strings.
				teamModel.setTeamName(teamName);
				teamModel.setTeamDesc(teamDesc);
				teamModel.setTeamType(teamType);
				teamModel.setTeamLogo(teamLogo);
				return web.updateNetworkTeam(teamModel);

			}
		}
	}

	@Mapping("com.evvalio.apps.network_save_team_toolbar")
	public String saveNetworkTeam(UserContext me,String teamId,String appId){
		NetworkWeb web=new NetworkWeb(me);
		// Shares its Java name with the team save handler but is routed by a different key; it
		// only forwards the team and app ids to saveNetworkAppToolBar.
		return web.saveNetworkAppToolBar(teamId, appId);
	}

	@Mapping("com.evvalio.apps.network_update_team_toolbar")
	public String UpdateNetworkTeam(UserContext me,String teamId,String appId){
		NetworkWeb web=new NetworkWeb(me);
		return web.updateNetworkAppToolBar(teamId,appId);
	}

	@Mapping("com.evvalio.apps.network_load_team_toolbar")
	public String saveNetworkTeamByType(UserContext me,String teamId,String type){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadAllNetworkAppToolBar(teamId,type);
	}

	@Mapping("com.evvalio.apps.network_delete_team_logo")
	public String deleteTeamLogo(UserContext me,String teamId,boolean force){
		NetworkWeb web=new NetworkWeb(me);
		// The force flag is forwarded unchanged; how it affects the deletion is decided in
		// deleteTeamLogo.
		return web.deleteTeamLogo(teamId,force);
	}

	@Mapping("com.evvalio.apps.network_get_team_detail")
	public String getNetworkTeamDetail(UserContext me,String teamId){
		NetworkWeb web=new NetworkWeb(me);
		return web.getNetworkTeamDetail(teamId);
	}

	@Mapping("com.evvalio.apps.network_team_select_team")
	public String getNetworkTeamById(UserContext me,String teamId){
		NetworkWeb web=new NetworkWeb(me);
		return web.getNetworkTeamById(teamId);
	}

	@Mapping("com.evvalio.apps.network_update_team_memo")
	public String updateNetworkTeamMemo(UserContext ctx,String teamId,String teamMemo){
		NetworkWeb web=new NetworkWeb(ctx);
		return web.updateNetworkTeamMemo(teamId,teamMemo);
	}


	@Mapping("com.evvalio.apps.network_team_stop_team")
	public String stopNetworkTeam(UserContext me,String teamId,String teamStatus){
		NetworkWeb web=new NetworkWeb(me);
		// The status value is chosen by the client and forwarded as it is; the result object is
		// then stringified.
		return web.stopNetworkTeam(teamId,teamStatus).toString();
	}

	@Mapping("com.evvalio.apps.network_team_delete_team")
	public String cleanNetworkTeam(UserContext me,String teamId){
		NetworkWeb web=new NetworkWeb(me);
		// As with team member removal, the caller's context is passed to deleteNetworkTeam along
		// with the team id.
		return web.deleteNetworkTeam(me,teamId).toString();
	}
		
	@Mapping("com.evvalio.apps.network_team_loadAll_network")
	public String loadAllNetwork(UserContext me,String searchValue,String order,int start,int limit){
		NetworkWeb web=new NetworkWeb(me);
		// The session id is read from the caller's context rather than sent by the client, and
		// passed first to this overload of loadAllNetwork.
		String sid= me.getSessionId();
		return web.loadAllNetwork(sid,searchValue,order, start,limit);
	}
		
	@Mapping("com.evvalio.apps.network_save_network")
	public String saveNetwork(UserContext me,String networkId,String networkName,String networkLogo,String networkDesc){
		NetworkWeb web=new NetworkWeb(me);
		NetworkModel model=new NetworkModel();
		// The network model carries only a name and a description; no logo is set on it in any of
		// the three branches.
		model.setNetworkDesc(networkDesc);
		model.setNetworkName(networkName);
		
		// The flow matches saveNetworkTeam: an empty id creates a network with a new UUID, and an
		// id missing from NetworkCache is saved as new under that id.
		if(UtilString.isEmpty(networkId)){
			model.setId(UUIDGener.getUUID());
			return web.saveNetwork(model);
		}else{
			NetworkModel networkModel=NetworkCache.getModel(networkId);
			if(networkModel==null){
				model.setId(networkId);
				return web.saveNetwork(model);

			}else if(!web.isNetworkAdmin(networkModel)){
				return ResponseObject.newErrResponse("无操作权限").toString();
			}else{
				// Only the name and description are copied onto the cached model before
				// updateNetwork is called.
				networkModel.setNetworkName(networkName);
				networkModel.setNetworkDesc(networkDesc);
				return web.updateNetwork(networkModel);
			}
		}
	}

	@Mapping("com.evvalio.apps.network_delete_network_logo")
	public String deleteNetworkLogo(UserContext me,String networkId,boolean force){
		NetworkWeb web=new NetworkWeb(me);
		return web.deleteNetworkLogo(networkId,force);
	}
		

	@Mapping("com.evvalio.apps.network_network_save_applist")
	public String createNetworkAppList(UserContext me,String networkId,String appId,String appType){
		NetworkWeb web=new NetworkWeb(me);
		NetworkAppListModel model=new NetworkAppListModel();
		model.setNetworkId(networkId);
		model.setAppId(appId);
		model.setAppType(appType);
		// The model holds the network id, the app id and the app type; no id is generated here,
		// unlike the team member and team paths.
		return web.saveNetworkAppLIst(model);
	}
		
	@Mapping("com.evvalio.apps.network_network_loadall_applist")
	public String loadAllNetworkAppList(UserContext me,String networkId,String appId){
		NetworkWeb web=new NetworkWeb(me);

		return web.loadAllNetworkAppList(networkId);
	}
		
	@Mapping("com.evvalio.apps.network_network_stop_applist")
	public String stopNetworkAppList(UserContext me,String appId,String networkId){
		NetworkWeb web=new NetworkWeb(me);
		return web.stopNetworkAppList(appId,networkId);
	}
		
	@Mapping("com.evvalio.apps.network_team_delete_network")
	public String cleanNetwork(UserContext me,String networkId){
		NetworkWeb web=new NetworkWeb(me);
		return web.deleteNetwork(networkId);
	}

	@Mapping("com.evvalio.apps.network_team_select_network")
	public String getNetworkById(UserContext me,String networkId){
		NetworkWeb web=new NetworkWeb(me);
		return web.getNetworkById(networkId);
	}
		
	@Mapping("com.evvalio.apps.network_get_networkmanager")
	public String getNetworkManager(UserContext me,RequestParams params,String sid,String networkId){
		NetworkWeb web=new NetworkWeb(me);
		return web.getNetworkManagerUser(networkId);
	}
		
	@Mapping("com.evvalio.apps.network_get_teammanagebyteamid")
	public String getTeamMemberByTeamId(UserContext me,RequestParams params,String sid,String teamId){
		NetworkWeb web=new NetworkWeb(me);
		return web.getNetworkTeamMemberDetail(teamId);
	}
		
	@Mapping("com.evvalio.apps.network_get_networkmanagerbyuid")
	public String getNetworkByUid(UserContext me,RequestParams params,String sid,String principal){
		NetworkWeb web=new NetworkWeb(me);
		// The principal is passed to the same getNetworkManagerUser method that
		// network_get_networkmanager calls with a network id.
		return web.getNetworkManagerUser(principal);
	}
		
	@Mapping("com.evvalio.apps.network_team_save_appaccess")
	public String createNetworkAppAccess(UserContext me,String teamId,String appId){
		NetworkWeb web=new NetworkWeb(me);
		NetworkAppAccessModel model=new NetworkAppAccessModel();
		model.setTeamId(teamId);
		model.setAppId(appId);
		// The access model holds only the team id and the app id before it is passed to
		// saveNetworkAppAccess.
		return web.saveNetworkAppAccess(model);
	}
		
	@Mapping("com.evvalio.apps.network_team_loadall_appaccess")
	public String loadAllNetworkAppAccess(UserContext me,String teamId,String appId){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadAllNetworkAppAccess(teamId);
	}

	@Mapping("com.evvalio.apps.network_team_seting_teammanage")
	public String setNetworkTeamManager(UserContext me,RequestParams params,String sid,String memberId,String memberType){
		NetworkWeb web=new NetworkWeb(me);
		return web.setNetworkTeamManager(memberId,memberType);
	}
		
	@Mapping("com.evvalio.apps.network_save_networkmanager")
	public String saveNetworkManager(UserContext me,RequestParams params,String sid,String networkId,String userId){
		NetworkWeb web=new NetworkWeb(me);
		// The caller's context is passed explicitly along with the network and user ids.
		return web.saveNetworkManager(me,networkId,userId);
	}
	
	@Mapping("com.evvalio.apps.network_save_stream")
	public String saveNetworkStream(UserContext me,String networkId,String teamId,String streamType,String content,String attachement,String link,String tags,
			String notifier,String notifierTeam,String title,String praisePeople,String praiseBadge,String pariseDefinition,
			String voteContext,String sourceAppId,String sourceType,String sourceId,String channelType,String configContent,
			String srcObjectContent,String address,String isAnonymous){
		NetworkWeb web = new NetworkWeb(me);
		// All 22 stream fields are passed by position, so their order here must match the
		// parameter order of NetworkWeb.saveNetworkStream. Swapping two String arguments still
		// compiles but stores values in the wrong fields.
		return web.saveNetworkStream(networkId,teamId,  streamType,  content,  attachement,  link,  tags,
				notifier,  notifierTeam,  title,  praisePeople, praiseBadge,  pariseDefinition,  voteContext,  sourceAppId,  sourceType,  sourceId,  channelType,  configContent, srcObjectContent,address,isAnonymous);
	}


	@Mapping("com.evvalio.apps.network_get_stream_byid")
	public String saveNetworkStream(UserContext me,String streamId){
		NetworkWeb web=new NetworkWeb(me);
		// Despite its name, this handler only reads: it loads one stream by id through
		// loadNetworkStream.
		return web.loadNetworkStream(streamId);
	}

	@Mapping("com.evvalio.apps.network_get_stream_sourcetype")
	public String getNetworkStreamSourceType(UserContext me){
		NetworkWeb web=new NetworkWeb(me);
		return web.getStreamSourceType().toString();
	}

	@Mapping("com.evvalio.apps.network_load_stream")
	public String loadNetworkStream(UserContext me,String networkId,String teamId,int start,int limit){
		NetworkWeb web = new NetworkWeb(me);
		return web.loadNetworkStream(networkId, teamId, start, limit);
	}


	@Mapping("com.evvalio.apps.network_load_stream_by_source")
	public String deleteNetworkStream(UserContext me,String sourceType,String sourceId,int start,int limit){
		NetworkWeb web=new NetworkWeb(me);
		// Handles the load-by-source key, although its Java name is deleteNetworkStream; it pages
		// the streams of the given source id by start and limit.
		return web.loadNetworkStreamOfSource(sourceId,start,limit);
	}

	@Mapping("com.evvalio.apps.network_get_stream")
	public String getNetworkStream(UserContext me,String streamId,String streamCommentId){
		NetworkWeb web=new NetworkWeb(me);
		return web.getNetworkStream(streamId, streamCommentId);
	}

	@Mapping("com.evvalio.apps.network_load_my_stream")
	public String loadMyNetworkStream(UserContext me,String userId,String streamType,int start,int limit){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadMyNetworkStream(userId, streamType,start,limit);
	}
	@Mapping("com.evvalio.apps.network_get_stream_detail")
	public String getNetworkStreamDetail(UserContext me,String streamId){
		NetworkWeb web=new NetworkWeb(me);
		return web.getNetworkStreamDetail(streamId);
	}
	
	@Mapping("com.evvalio.apps.network_save_streamcomment")
	public String saveNetworkStreamComment(UserContext me,String streamId,String commentId,String commentContent,String commentType,String teamId,String isAnonymous){
		NetworkWeb web=new NetworkWeb(me);
		// The fixed false is the sixth argument and the caller's isAnonymous is the seventh and
		// last. The result object is returned through toString.
		return web.saveNetworkStreamComment(streamId, commentId, commentContent, commentType,teamId,false,isAnonymous).toString();
	}

	@Mapping("com.evvalio.apps.network_save_streamcomment_source")
	public String saveNetworkStreamCommentSource(UserContext me,String streamId,String commentId,String commentContent,String commentType,String teamId,String sourceAppId,String sourceType,String sourceId){
		NetworkWeb web=new NetworkWeb(me);
		// The source variant calls a longer overload that adds the source app, type and id, passes
		// the same fixed false, and passes a fixed "0" as its last argument where the plain
		// variant passes the caller's isAnonymous.
		return web.saveNetworkStreamComment(streamId, commentId, commentContent, commentType,teamId,false,sourceAppId,sourceType,sourceId,"0").toString();
	}
	
	@Mapping("com.evvalio.apps.network_delete_streamcomment")
	public String deleteNetworkStreamComment(UserContext me,String id){
		NetworkWeb web=new NetworkWeb(me);
		return web.deleteNetworkStreamComment(id);
	}
	
	@Mapping("com.evvalio.apps.network_delete_streamcommentoperate")
	public String deleteNetworkStreamCommentOperate(UserContext me,String id){
		NetworkWeb web=new NetworkWeb(me);
		return web.deleteNetworkStreamCommentOperate(id);
	}
	
	@Mapping("com.evvalio.apps.network_load_streamcommentlist")
	public String loadNetworkStreamComment(UserContext me,String streamId,String commentId,String commentType){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadNetworkStreamComment(streamId, commentId, commentType);
	}
		
		
	@Mapping("com.evvalio.apps.network_load_streampraise")
	public String loadNetworkPraise(UserContext me,String streamId){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadNetworkPraise(streamId);
	}
	
	@Mapping("com.evvalio.apps.network_delete_stream")
	public String deleteNetworkStream(UserContext me,String streamId,String configContent){
		NetworkWeb web=new NetworkWeb(me);
		// The configContent sent by the client is forwarded with the stream id to
		// deleteNetworkStream.
		return web.deleteNetworkStream(streamId, configContent);
	}
	@Mapping("com.evvalio.apps.network_load_notices")
	public String loadNetworkStreamOfNotices(UserContext me,String networkId,String teamId){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadNetworkStreamOfNotices(networkId, teamId);
	}

	@Mapping("com.evvalio.apps.network_load_parises")
	public String loadNetworkStreamOfParises(UserContext me,String networkId,String teamId) {
		// This handler builds NetworkWeb with its no-argument constructor and passes it no
		// UserContext.
		return new NetworkWeb().loadNetworkStreamOfParise(networkId,teamId);
	}
	

	@Mapping("com.evvalio.apps.network.team_get_applist")
	public String getMetroNav(UserContext me,RequestParams params,String networkId,String type) {
		NetworkWeb web=new NetworkWeb(me);
		// The network id and type are forwarded to geNetworktNav, whose result is already a
		// string.
		return web.geNetworktNav(networkId,type);
	}


	@Mapping("com.evvalio.apps.network.team_get_appaccess")
	public String getTeamMetroNav(UserContext me,RequestParams params,String networkId,String teamId){
		NetworkWeb web=new NetworkWeb(me);
		return web.geNetworktTeamNav(networkId,teamId).toString();
	}
	@Mapping("com.evvalio.apps.network.team_open_appAccess")
	public String openTeamMetroNav(UserContext me, RequestParams params, String teamId,
			String id) {
		NetworkWeb web=new NetworkWeb(me);
		// The team id and the access id are forwarded to openAppNav.
		return web.openAppNav(teamId,id);
	}

	/**
	 * 加载当前用户加入的社区信息
	 * @param ctx
	 * @param networkId
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_load_join_team")
	public String loadJoinTeams(UserContext ctx,String networkId){
		NetworkWeb web=new NetworkWeb(ctx);
		return web.loadJoinTeams(networkId);
	}

	/**
	 * 查找话题
	 * @param ctx
	 * @param value
	 * @param limit
	 * @param networkId
	 * @param teamId
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_find_network_topic")
	public String findNetworkTopic(UserContext ctx,String value,int limit,String networkId, String teamId){
		NetworkWeb web=new NetworkWeb(ctx);
		return web.findNetworkTopic(value,limit,networkId, teamId).toString();
	}

	/**
	 * 加载社区话题的动态
	 * @param ctx
	 * @param networkId
	 * @param teamId
	 * @param start
	 * @param limit
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_load_network_topic")
	public String loadNetworkTopic(UserContext ctx,String networkId, String teamId,int start,int limit){
		NetworkWeb web = new NetworkWeb(ctx);
		return web.loadNetworkTopic(networkId, teamId,start,limit);
	}
	@Mapping("com.evvalio.apps.network_load_my_network_topic")
	public String loadNetworkTopicOfMine(UserContext ctx,int start,int limit){
		// The no-argument NetworkWeb constructor is used here as well, and only paging values are
		// passed, so the UserContext received by this handler is not handed on.
		NetworkWeb web = new NetworkWeb();
		return web.loadNetworkTopicOfMine(start,limit);
	}

	/**
	 * 根据主题名称 获取详细主题信息
	 * @param ctx
	 * @param topicName
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_get_topic_byname")
	public String getNetworkTopicByName(UserContext ctx,String topicName){
		NetworkWeb web = new NetworkWeb(ctx);
		return web.getNetworkTopicByName(topicName);
	}

	/**
	 * 根据主题 加载动态
	 * @param me
	 * @param topicId
	 * @param start
	 * @param limit
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_load_topic_stream")
	public String loadNetworkStreamOfTopic(UserContext me,String topicId,int start,int limit){
		NetworkWeb web=new NetworkWeb(me);
		return web.loadNetworkStreamOfTopic(topicId,start,limit);
	}

	/**
	 * 根据名称匹配类型检索@内容
	 * @param ctx
	 * @param value
	 * @param limit
	 * @param networkId
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_search_at_someone")
	public String searchAtSomeone(UserContext ctx,String value, int limit, String networkId){
		NetworkWeb web = new NetworkWeb(ctx);
		// The argument order changes here: the network id is moved to the front when calling
		// searchAtSomeone.
		return web.searchAtSomeone(networkId,value, limit).toString();
	}

	/**
	 * @我的!
	 * @param ctx
	 * @param start
	 * @param limit
	 * @param unRead
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_load_atme_stream")
	public String loadAtMe(UserContext ctx,int start, int limit,boolean unRead){
		NetworkWeb web = new NetworkWeb(ctx);
		// The unRead flag is forwarded with the paging values; the two-argument loadAtMe overload
		// below serves favourites, not mentions.
		return web.loadAtMe(start, limit,unRead);
	}

	/**
	 * 加载未读动态消息
	 * @param ctx
	 * @return
	 * @throws Exception
	 */
	@Mapping("com.evvalio.apps.network_load_unread_stream_message_list")
	public String loadNetworkUnReadMessageList(UserContext ctx) throws Exception {
		NetworkWeb web = new NetworkWeb(ctx);
		// Any exception from queryStreamUnreadMessage propagates out of the handler, as its throws
		// clause allows.
		return web.queryStreamUnreadMessage();
	}
	/************************************动态文件操作*********************************************/

	/**
	 * 动态保存见web层
	 * @param me
	 * @param uid
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 * @param fileName
	 * @param groupValue
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_file_save")
	public String getNetworkFileSave(UserContext me,String uid, int x, int y, int w, int h,String fileName,String groupValue){
		NetworkWeb web=new NetworkWeb(me);
		// The caller's context is passed both to the constructor and to getNetworkFileSave, along
		// with the four integers, the file name and the group value, unchanged.
		return web.getNetworkFileSave(me,uid, x, y, w, h, fileName,groupValue);
	}
	@Mapping("com.evvalio.apps.network_stream_deletefile")
	public String deleteNetworkStreamAttachment(UserContext ctx,RequestParams params,String attachements){
		// The response starts as success and is switched to an error only if an exception is
		// caught, so a null or empty attachments string also returns success.
		ResponseObject result=ResponseObject.newOkResponse();
		try{
			if(attachements != null && !UtilString.isEmpty(attachements)){
				// attachements must be a JSON array of objects, each of which maps onto
				// AttachementFile; malformed JSON throws and is reported through the catch below.
				JSONArray files =JSONArray.parseArray(attachements);
				int len = files.size();
				// The DC group is the current year followed by the current month, as formatted by
				// UtilDate, so every file in the request is addressed under this month's group.
				String groupValue=UtilDate.yearFormat(new Date())+UtilDate.monthFormat(new Date());
				for(int i =0;i<len;i++){
					AttachementFile file = JSONObject.toJavaObject(files.getJSONObject(i ), AttachementFile.class);
					// An entry whose file name or UUID contains a path separator or a NUL
					// character, or is "." or "..", is skipped without error, so one bad entry
					// does not stop the others from being deleted.
					if(!isPlainFileName(file.getFileName()) || !isPlainFileName(file.getFileUUID())){
						continue;
					}
					// The context locates the file in the "!stream-file-" profile of the network
					// app, under the current group and the caller's uid, with the stored file
					// name. Only files filed under the caller's own uid can be reached here.
					DCContext dc = new  DCContext(ctx,DCProfileManager.getDCProfile("com.evvalio.apps.network","!stream-file-"),"com.evvalio.apps.network", groupValue,ctx.getUID(), file.getFileName());
					dc.delete();
					// 同时删除生成的缩略图/预览文件
					if("bmp,jpg,jpeg,tiff,gif,pcx,tga,exif,fpx,svg,psd,cdr,pcd,dxf,ufo,eps,ai,raw,png,".contains(file.getFileType()+",")){
						dc.setFileName(file.getFileUUID()+"_thum.jpg");
						dc.delete();
					}else if("txt,doc,docx,xls,xlsx,ppt,pptx,".contains(file.getFileType()+",")){
						dc.setFileName(file.getFileUUID()+".pdf");
						dc.delete();
						dc.setFileName(file.getFileUUID()+".jpg");
						dc.delete();
						dc.setFileName(file.getFileUUID()+"_thum.jpg");
						dc.delete();
					}else if("pdf".equals(file.getFileType())){
						dc.setFileName(file.getFileUUID()+".jpg");
						dc.delete();
						dc.setFileName(file.getFileUUID()+"_thum.jpg");
						dc.delete();
					}
				}
			}

		}catch(Exception e){
			// The first exception stops the loop, so files deleted before it stay deleted and
			// later entries are not attempted. The exception message becomes the error text in the
			// response.
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * Returns true for a name that holds no path separator or NUL character and is not "." or
	 * "..". A null name counts as plain, so an entry with a missing UUID is not skipped by this
	 * check.
	 */
	private static boolean isPlainFileName(String name){
		if(name == null){
			return true;
		}
		// Both '/' and '\' are rejected, so "../a.txt" and "a\b.txt" fail; a name such as
		// "a..b.txt" passes, because only the exact names "." and ".." are refused.
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0 && !".".equals(name) && !"..".equals(name);
	}

	/**
	 * 加载动态 所在社区 及 社区成员信息
	 * @param ctx
	 * @param streamId
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_load_team_by_stream")
	public String loadTeamByStrem(UserContext ctx, String streamId){
		NetworkWeb web=new NetworkWeb();
		// Built without a context, like the other no-argument NetworkWeb uses; only the stream id
		// reaches loadTeamByStream.
		return web.loadTeamByStream(streamId);
	}

	/**
	 * 根据选择的内容的html  获取到url
	 * @param ctx
	 * @param url
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_resolve_stream_url")
	public String resolveAtURL(UserContext ctx,String url){
		NetworkWeb web = new NetworkWeb(ctx);
		return web.resolveAtURL(url);
	}

	/**
	 * 最外层的文件存档
	 * @param ctx
	 * @param groupValue
	 * @param fileValue
	 * @param fileName
	 * @param fileActName
	 * @param fileSize
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_storage_mydriver")
	public String storageMyDriver(UserContext ctx,String groupValue,String fileValue,String fileName,String fileActName,int fileSize){
		NetworkWeb web = new NetworkWeb();
		// Only the storage values are passed on, and NetworkWeb is created with no context.
		return web.storageMyDriver(groupValue, fileValue, fileName, fileActName, fileSize);
	}

	/**
	 * 加载指定channelType的动态
	 * @param ctx
	 * @param sourceType
	 * @param sourceDeptId
	 * @param channelType
	 * @param searchVal
	 * @param isBoss
	 * @param start
	 * @param limit
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_stream_of_channeltype")
	public String loadNetworkStreamOfChannelType(UserContext ctx,String sourceType,String sourceDeptId,String channelType,String searchVal,boolean isBoss,int start,int limit){
		NetworkWeb web = new NetworkWeb(ctx);
		return web.loadNetworkStreamOfChannelType(sourceType, sourceDeptId, channelType, searchVal, isBoss, start, limit);
	}


	/**
	 * 打开文件
	 * @param me
	 * @param repositoryName  dc存档分类目录
	 * @param groupValue    dc组织表年月
	 * @param fileValue
	 * @param fileName
	 * @param fileNameOriginal
	 * @param isShowDefaultToolbar
	 * @param isCopy
	 * @param isPrint
	 * @param isDownload
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_openfile")
	public String openFile(UserContext me, String repositoryName, String groupValue, String fileValue, String fileName, String fileNameOriginal, String isShowDefaultToolbar, String isCopy, String isPrint, String isDownload){
		NetworkWeb web = new NetworkWeb();
		// NetworkWeb is built without a context, but the caller's context is passed as the first
		// argument to openFile together with the display flags.
		return web.openFile(me, repositoryName, groupValue, fileValue, fileName, fileNameOriginal, isShowDefaultToolbar, isCopy, isPrint, isDownload);
	}

	/**
	 * 获取通讯录
	 * @param me
	 * @param userIds
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_get_userlist")
	public String getUserList(UserContext me,String userIds){
		NetworkWeb web = new NetworkWeb();
		// The same pattern applies: no context in the constructor, the caller's context passed
		// explicitly with the comma-style userIds string.
		return web.getUserAddressList(me,userIds);
	}
	
	/**
	 * 加载我收藏的动态
	 * @param ctx
	 * @param start
	 * @param limit
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_load_myfavorite_stream")
	public String loadAtMe(UserContext ctx,int start,int limit){
		NetworkWeb web = new NetworkWeb(ctx);
		// Shares the loadAtMe name with the mentions handler but serves the favourites key and
		// calls loadMyFavorite.
		return web.loadMyFavorite(start, limit);
	}
	
	/**
	 * 删除动态评论点赞
	 * @param me
	 * @param id
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_delete_streamcomment_favorite")
	public String deleteNetworkStreamCommentFavorite(UserContext me,String id){
		NetworkWeb web=new NetworkWeb(me);
		return web.deleteNetworkStreamCommentFavorite(id);
	}
	
	/**
	 * 修改网络匿名状态
	 * @param ctx
	 * @param networkId
	 * @param isAnonymous
	 * @return
	 */
	@Mapping("com.evvalio.apps.network_isanonymous")
	public String updateNetworkAnonymity(UserContext ctx,String networkId,String isAnonymous){
		NetworkWeb web = new NetworkWeb(ctx);
		// The context is passed both to the constructor and to updateNetworkAnonymity, along with
		// the network id and the isAnonymous value.
		return web.updateNetworkAnonymity(ctx,networkId,isAnonymous);
	}
}
