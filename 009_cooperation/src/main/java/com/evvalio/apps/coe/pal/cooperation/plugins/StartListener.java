/*
 * Moves team data from the older process-team permission tables into PAL cooperation teams each
 * time the app starts. after() builds the inner helper. Its constructor registers an admin session
 * and captures one timestamp, and every record it creates shares both. autoUpgradeRun checks that
 * the network app is active and that legacy rows exist, then walks every workspace. For each
 * distinct team id it fetches members and team details from the network app through ASLP calls,
 * then creates the team, its model permissions, default roles, per-member roles and role
 * permissions. Progress goes to upgrade.log, and the legacy permission data is removed at the end
 * only if no member query failed.
 */
package com.evvalio.apps.coe.pal.cooperation.plugins;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationMemberModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRoleModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationRolePermModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamModel;
import com.evvalio.apps.coe.pal.cooperation.model.CoeCooperationTeamPermModel;
import com.evvalio.apps.coe.pal.cooperation.util.LogUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.teamwork.TeamPermAPIManager;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamMemberPermCache;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache;
import com.evvalio.apps.coe.pal.teamwork.dao.TeamPerm;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermExtendModel;
import com.evvalio.apps.coe.pal.teamwork.model.TeamMemberPermModel;
import com.evvalio.apps.coe.pal.teamwork.model.TeamPermModel;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StartListener implements AppListener {
	@Override
	public boolean before(AppContext appContext) {
		// Returning true lets the app start continue; all migration work happens in after().
		return true;
	}

	@Override
	public void after(AppContext appContext) {
		// Runs on every start. It returns early when the network app is inactive or no legacy rows
		// remain, so repeated starts do nothing once migration has finished.
		new upgradeTeamworkData().autoUpgradeRun();
	}

	/**
	 * 自动升级流程团队数据至PAL小组
	 * 1.同事圈应用处于激活状态且数据库存在流程团队相关数据时执行
	 * 2.扫描流程团队相关数据，创建对应的PAL小组、角色、成员及权限，完成后删除流程团队权限数据
	 */
	class upgradeTeamworkData {
		//升级操作所用会话的用户
		private final String CREATE_USERID = "admin";
		/**
		 * Sent as the "sid" parameter of every ASLP call, so the network app sees the registered
		 * admin session.
		 */
		private String sid;
		/**
		 * Supplies the UID written as creator and updater of every new record, and the user for
		 * the log file's DC context.
		 */
		private UserContext uc;
		/**
		 * Captured once in the constructor, so all records from one run carry the same create and
		 * update time.
		 */
		private Timestamp time;
		//小组成员查询是否失败
		private boolean memberQueryFailed;

		public upgradeTeamworkData() {
			this.sid = new SessionImpl().registerSession("C", CREATE_USERID, "0:0:0:0:0:0:0:1", "cn", "pc", true, null).getSessionId();
			this.uc = UserContext.fromSessionId(sid);
			this.time = new Timestamp(System.currentTimeMillis());

		}

		/**
		 * Builds the new records per team, inserts them through CoeCooperationAPIManager, and
		 * writes a log line after each batch.
		 */
		private void autoUpgradeRun() {
			//1.判断同事圈应用是否处于激活状态
			boolean isActive = AppsAPIManager.getInstance().isActive("com.evvalio.apps.network");
			if (!isActive) {
				return;
			}
			//2.判断流程团队小组数据是否存在
			List<TeamPermModel> list = new TeamPerm().query().list();
			// This check comes before the log file is created, so a start with no legacy data
			// writes no log.
			if (list == null || list.size() == 0) {
				return;
			}
			File logFile = createTeamworkUpgradeLogFile();
			LogUtil.appendLog("[开始]PAL流程团队 小组-成员-权限 数据自动更新至 PAL小组 "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), logFile);
			LogUtil.appendLog("-------------------------------------------------------------------------------", logFile);
			//3.pal logic api
			CoeCooperationAPIManager api = CoeCooperationAPIManager.getInstance();
			//4.查询资产库列表
			List<CoeWorkSpaceModel> wsList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
			//4.查询网络
			Map<String, String> networkMap = queryAllNetwork();
			//已迁移的小组id，同一小组只迁移一次
			Set<String> migratedTeamIds = new HashSet<>();
			//5.循环新建PAL协作,遍历资产库
			for (CoeWorkSpaceModel ws : wsList) {
				String wsId = ws.getUUId();
				List<TeamPermModel> teamPermModelList = TeamPermCache.getTeamListByWsId(wsId);
				// A workspace with no legacy team rows is skipped.
				if (teamPermModelList != null && teamPermModelList.size() > 0) {
					//5-1：同一个coeWorkSpace获取含有小组的信息list按小组id去重，遍历小组
					teamPermModelList.sort((t1, t2) -> t1.getTeamId().compareTo(t2.getTeamId()));
					List<String> teamIds = new ArrayList<>();
					for (TeamPermModel teamPerm : teamPermModelList) {
						if (!teamIds.contains(teamPerm.getTeamId())) {
							teamIds.add(teamPerm.getTeamId());
						}
					}
					for (String teamId : teamIds) {
						//上次启动已创建的小组不再创建
						if (!migratedTeamIds.add(teamId) || api.queryCooperationTeamById(teamId) != null) {
							continue;
						}
						//成员查询失败的小组本次不迁移，保留流程团队数据，下次启动再迁移
						JSONArray members = queryTeamMember(teamId);
						// Null means the ASLP call failed. An empty array is a successful call
						// with no members, and that team is still created, without members.
						if (members == null) {
							memberQueryFailed = true;
							LogUtil.appendLog("[失败][查询小组成员][" + teamId + "]", logFile);
							continue;
						}
						//5-2：查询teamId的团队
						JSONObject team = queryTeamById(teamId);
						//5-3：创建PAL小组(cooperationTeam)
						String teamName = team.getString("teamName");
						// Example: a 40-character name keeps only its first 36 characters.
						if(teamName != null && teamName.length() > 36) {//截断至36个字符
							teamName = teamName.substring(0,36);
						}
						String teamDesc = team.getString("teamDesc");
						if(teamDesc != null && teamDesc.length() > 255) {//截断至255个字符
							teamDesc = teamDesc.substring(0,255);
						}
						// The new team keeps the legacy teamId, which is what the existence check
						// above relies on. The network name is null when networkId is missing from
						// networkMap.
						CoeCooperationTeamModel newTeam = new CoeCooperationTeamModel(teamId, wsId,
								networkMap.get(team.getString("networkId")), teamName, null,
								teamDesc, 0, uc.getUID(), time, uc.getUID(), time);
						api.createCooperationTeam(newTeam);
						LogUtil.appendLog("[成功][创建小组][" + newTeam.getTeamName() + "]", logFile);//小组名
						//5-4：依次查询团队协作中存在的PAL，也即团队协作权限中对应小组的PAL(cooperationTeamPerm)
						Set<String> teamPermVerIds = new HashSet<>();//用于存放team perm中存在的pal version id
						List<String> palNames = new ArrayList<>();
						// Only versions still present in PALRepositoryCache are carried over. The
						// set removes repeated version ids, while palNames is used only for the
						// log line.
						List<TeamPermModel> teamPermList = TeamPermCache.getPALListOfTeam(teamId);
						if (teamPermList != null && teamPermList.size() > 0) {
							for(TeamPermModel model : teamPermList){
								List<PALRepositoryModel> palList = PALRepositoryCache.getByVersionId(model.getResourceId());
								if(palList != null && palList.size()>0){
									//仅保留仍能查到的模型版本
									teamPermVerIds.add(model.getResourceId());
									palNames.add(palList.get(0).getName());
								}
							}
						}
						List<CoeCooperationTeamPermModel> newTeamPermList = new ArrayList<>();
						// One cooperation team permission is created per distinct version id, each
						// with a fresh UUID.
						for (String verId : teamPermVerIds) {
							CoeCooperationTeamPermModel teamPerm = new CoeCooperationTeamPermModel(UUIDGener.getUUID(), teamId, verId);
							newTeamPermList.add(teamPerm);

						}
						if (newTeamPermList.size() > 0) {
							api.createCooperationTeamPerms(newTeamPermList);//创建小组模型数据权限
							LogUtil.appendLog("[成功][创建小组模型数据权限][" + StringUtils.join(palNames, ",") + "]", logFile);
						}
						//5-5：创建默认三个角色(cooperationRole)
						api.createCooperationDefaultRole(teamId, uc.getUID());
						LogUtil.appendLog("[成功][创建小组默认角色列表][管理员、设计人员、浏览人员]", logFile);
						CoeCooperationRoleModel manageRole = api.queryCooperationManageRole(teamId);
						// Without a manage role, this team keeps its model permissions and default
						// roles, but none of its members or per-member roles are created.
						if (manageRole == null) {
							continue;
						}
						String manageRoleId = manageRole.getId();
						//5-6：循环创建角色-权限-成员(cooperationRolePerm,cooperationMember)
						List<CoeCooperationRoleModel> newRoleList = new ArrayList<>();
						List<String> newRoleNameList = new ArrayList<>();
						List<CoeCooperationRolePermModel> newRolePermList = new ArrayList<>();
						Map<String, List<String>> newRolePermNameMap = new HashMap<>();
						List<CoeCooperationMemberModel> newMemberList = new ArrayList<>();
						List<String> newMemberNameList = new ArrayList<>();
						// Managers are attached to the manage role. Other members get a role of
						// their own only when a TeamMemberPermModel exists for them; members
						// without one are not migrated.
						for (int i = 0; i < members.size(); i++) {
							JSONObject member = members.getJSONObject(i);
							String userId = member.getString("userId");
							boolean isManage = member.getBooleanValue("isManage");
							if (isManage) {
								CoeCooperationMemberModel newMember = new CoeCooperationMemberModel(UUIDGener.getUUID(),
										teamId, userId, manageRoleId, uc.getUID(), time, uc.getUID(), time);
								newMemberList.add(newMember);
								newMemberNameList.add(userId);
							} else {
								//根据小组id、用户id查询小组成员权限
								TeamMemberPermModel permModel = TeamMemberPermCache.getByTeamAndUser(teamId, userId);
								if (permModel != null) {
									String actionType = permModel.getActionType();
									//根据权限类型查询小组成员APP权限 appPerm[publisher,output,relationsearch,recycle,processon,voc.ctq]
									String appPerm = queryRoleAppPerm(actionType);
									//根据权限类型查询小组成员操作权限  [w,d,v] 权限类型：只含有r即为[空]
									String actionPerm = queryRoleActionPerm(actionType);
									//创建角色 角色名称取自用户名 附加说明 创建人为升级会话用户
									String newRoleId = UUIDGener.getUUID();
									UserModel user = SDK.getORGAPI().getUser(userId);
									// Falls back to the raw userId when the org lookup finds no
									// user.
									String roleName = (user == null ? userId : user.getUserName()) + "（角色）";
									String roleDesc = "系统根据[流程团队]小组成员权限自动创建的角色";
									CoeCooperationRoleModel newRoleModel = new CoeCooperationRoleModel(newRoleId, teamId, roleName, roleDesc, 3, appPerm, actionPerm, null, uc.getUID(), time, uc.getUID(), time);
									newRoleList.add(newRoleModel);
									newRoleNameList.add(newRoleModel.getRoleName());
									//创建角色权限
									Set<String> rolePermVerIds = queryRoleDataPerm(teamPermVerIds, permModel.getTeamMemberPermExtendModel());
									// Keying the log map by name plus userId keeps entries apart
									// when two users share a display name.
									newRolePermNameMap.put(roleName + "[" + userId + "]", new ArrayList<String>());
									for (String verId : rolePermVerIds) {
										CoeCooperationRolePermModel rolePerm = new CoeCooperationRolePermModel(UUIDGener.getUUID(), teamId, newRoleId, verId);
										newRolePermList.add(rolePerm);
										// The name lookup only feeds the log map; each verId here
										// already came through teamPermVerIds, which only holds
										// versions found in the cache.
										newRolePermNameMap.get(roleName + "[" + userId + "]").add(PALRepositoryCache.getByVersionId(rolePerm.getPalVersionId()).get(0).getName());
									}
									//创建成员关联
									CoeCooperationMemberModel newMember = new CoeCooperationMemberModel(UUIDGener.getUUID(),
											teamId, userId, newRoleId, uc.getUID(), time, uc.getUID(), time);
									newMemberList.add(newMember);
									newMemberNameList.add(userId);
								}
							}
						}
						// Roles are inserted before the members and role permissions that refer to
						// their ids.
						if (newRoleList.size() > 0) {
							api.createCooperationRoles(newRoleList);
							LogUtil.appendLog("[成功][创建角色列表][" + StringUtils.join(newRoleNameList, ",") + "]", logFile);
						}
						if (newMemberList.size() > 0) {
							api.createCooperationMemebers(newMemberList);
							LogUtil.appendLog("[成功][创建小组成员][" + StringUtils.join(newMemberNameList, ",") + "]", logFile);
						}
						if (newRolePermList.size() > 0) {
							api.createCooperationRolePerms(newRolePermList);
							LogUtil.appendLog("[成功][创建角色模型数据权限][" + JSON.toJSON(newRolePermNameMap) + "]", logFile);
						}
						LogUtil.appendLog("-------------------------------------------------------------------------------", logFile);
					}
				}
			}
			LogUtil.appendLog("[完成]PAL流程团队 小组-成员-权限 数据自动更新至 PAL小组 "+new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), logFile);
			// Legacy data is kept so the next start can retry the failed teams, while teams
			// already created are skipped by the existence check.
			if (memberQueryFailed) {
				LogUtil.appendLog("[失败][查询小组成员]部分小组成员查询失败，保留PAL流程团队 小组-成员-权限 相关数据", logFile);
				return;
			}
			LogUtil.appendLog("[开始][删除]PAL流程团队 小组-成员-权限 相关数据（不包括同事圈所有内容）", logFile);
			// Runs only after every team was either migrated or skipped.
			TeamPermAPIManager.getInstance().removeAllPerms();
			LogUtil.appendLog("[完成][删除]PAL流程团队 小组-成员-权限 相关数据（不包括同事圈所有内容）", logFile);
			LogUtil.appendLog("[结束]PAL流程团队数据自动处理完成", logFile);
			LogUtil.appendLog("---end---", logFile);
		}

		/**
		 * Matches by substring, so one actionType can grant several apps. Example: "rp报告生成器"
		 * yields the publisher and output app ids joined by a comma. When nothing matches, the
		 * result is an empty string.
		 */
		private String queryRoleAppPerm(String actionType) {
			List<String> appPerm = new ArrayList<>();
			if (actionType.contains("p")) {
				appPerm.add("com.evvalio.apps.coe.pal.publisher");
			}
			if (actionType.contains("报告生成器")) {
				appPerm.add("com.evvalio.apps.coe.pal.output");
			}
			if (actionType.contains("关联查询")) {
				appPerm.add("com.evvalio.apps.coe.pal.relationsearch");
			}
			if (actionType.contains("回收站")) {
				appPerm.add("recycle");
			}
			if (actionType.contains("ProcessOn")) {
				appPerm.add("com.evvalio.apps.coe.pal.processon");
			}
			if (actionType.contains("VOC-CTQ")) {
				appPerm.add("com.evvalio.apps.coe.pal.voc.ctq");
			}
			return StringUtils.join(appPerm, ",");
		}

		/**
		 * Keeps a fixed w, d, v order whatever the input order. Example: "rvdw" gives "w,d,v", and
		 * "r" alone gives an empty string.
		 */
		private String queryRoleActionPerm(String actionType) {
			List<String> actionPerm = new ArrayList<>();
			if (actionType.contains("w")) {
				actionPerm.add("w");
			}
			if (actionType.contains("d")) {
				actionPerm.add("d");
			}
			if (actionType.contains("v")) {
				actionPerm.add("v");
			}
			return StringUtils.join(actionPerm, ",");
		}

		/**
		 * Returns the intersection of the member's resource ids with the team's surviving
		 * versions. A null or empty extension list gives an empty set, so that role gets no model
		 * permissions.
		 */
		private Set<String> queryRoleDataPerm(Set<String> teamPermVerIds, List<TeamMemberPermExtendModel> extendModelList) {
			Set<String> rolePermVerIds = new HashSet<>();
			if (extendModelList != null && extendModelList.size() > 0) {
				for (TeamMemberPermExtendModel extend : extendModelList) {
					if (teamPermVerIds.contains(extend.getResourceId())) {
						rolePermVerIds.add(extend.getResourceId());
					}
				}
			}
			return rolePermVerIds;
		}

		/**
		 * @return 返回小组成员信息 userId/createUser/createTime/isManage
		 */
		private JSONArray queryTeamMember(String teamId) {
			// Each member returned by the network app is reduced to the four fields read by
			// autoUpgradeRun.
			JSONArray result = new JSONArray();
			String sourceAppId = "com.evvalio.apps.coe.pal.cooperation";
			String aslp = "aslp://com.evvalio.apps.network/queryTeamMemberByTeamId";
			Map params = new HashMap<>();
			params.put("sid", sid);
			params.put("teamId", teamId);
			AppAPI appAPI = SDK.getAppAPI();
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
			// If the call fails, null is returned.
			if (ro.isOk()) {
				Map map = (Map) ro.getData();
				JSONArray teamMembers = (JSONArray) map.get("teamMembers");
				for (int i = 0; i < teamMembers.size(); i++) {
					JSONObject member = teamMembers.getJSONObject(i);
					JSONObject obj = new JSONObject();
					obj.put("userId", member.getString("userId"));
					obj.put("createUser", member.getString("createUserId"));
					obj.put("createTime", member.getString("createTime"));
					// A memberType of "1" marks a manager. Any other value, including a missing
					// one, gives false.
					obj.put("isManage", "1".equals(member.getString("memberType")));
					result.add(obj);
				}
			} else {
				return null;
			}
			return result;
		}

		/**
		 * Returns the "team" object from the call data, or an empty object when the call fails.
		 */
		private JSONObject queryTeamById(String teamId) {
			String sourceAppId = "com.evvalio.apps.coe.pal.cooperation";
			String aslp = "aslp://com.evvalio.apps.network/queryTeamById";
			Map params = new HashMap<>();
			params.put("teamId", teamId);
			params.put("sid", sid);
			AppAPI appAPI = SDK.getAppAPI();
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
			if (ro.isOk()) {
				Map map = (Map) ro.getData();
				return (JSONObject) (map).get("team");
			}
			return new JSONObject();
		}

		/**
		 * 查询所有网络
		 *
		 * @return 网络id与网络名称的映射
		 */
		private Map<String, String> queryAllNetwork() {
			// On a failed call the map stays empty, so every team is created with a null network
			// name.
			Map<String, String> result = new HashMap<>();
			String sourceAppId = "com.evvalio.apps.coe.pal.cooperation";
			String aslp = "aslp://com.evvalio.apps.network/queryAllNetwork";
			Map params = new HashMap<>();
			params.put("sid", sid);
			AppAPI appAPI = SDK.getAppAPI();
			ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
			if (ro.isOk()) {
				JSONArray arr = (JSONArray) (((Map) ro.getData()).get("networks"));
				for (int i = 0; i < arr.size(); i++) {
					JSONObject network = arr.getJSONObject(i);
					result.put(network.getString("id"), network.getString("networkName"));
				}
			}
			return result;
		}

		/**
		 * Creates the DC directory if needed. createNewFile leaves an existing upgrade.log
		 * untouched, so entries from several runs accumulate in one file. An IOException is
		 * printed and the File is still returned.
		 */
		private File createTeamworkUpgradeLogFile() {
			DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.cooperation", "teamworkUpgradeLog");
			DCContext dc = new DCContext(this.uc, dcProfile, "com.evvalio.apps.coe.pal.cooperation", "logs", "upgrade");
			String dirPath = dc.getPath();
			File dir = new File(dirPath);
			dir.mkdirs();
			File logFile = new File(dirPath, "upgrade.log");
			try {
				logFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return logFile;
		}
	}

}
