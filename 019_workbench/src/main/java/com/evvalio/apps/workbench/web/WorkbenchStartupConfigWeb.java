/*
 * Serves the workbench's process-start pages and the JSON actions behind them. Each page method
 * fills a macro map with the session id, user id and computed data, then merges it into an HTML
 * template of the workbench app. Process groups live in a single app property,
 * mobile_processCenter_sortRule. getPropertyDatas reads that property, converts it from an older
 * object format through parseDataToNew when needed, filters it by start permission, and passes it
 * to getResultGroupData, which appends an ungrouped group and rebuilds each entry from the process
 * definition cache. saveGroup, deleteGroup and saveIcon rewrite the same property, and the guess
 * pages draw on getResultGuessList, which merges most-common, recent and newly published process
 * lists.
 */
package com.evvalio.apps.workbench.web;

import com.evvalio.apps.AppPlatformConfig;
import com.evvalio.apps.workbench.cache.WorkbenchProcessCache;
import com.evvalio.apps.workbench.profile.ProcessDataUtil;
import com.evvalio.apps.workbench.profile.UserProfileUtils;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.amc.AMCAPIManager;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.repository.smart.modeller.SmartModellerHelper;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Declares no fields of its own; every method works only from its UserContext argument, app
 * properties and the process caches, so calls need no particular order.
 */
public class WorkbenchStartupConfigWeb extends ActionWeb {

	public WorkbenchStartupConfigWeb(UserContext ux) {
		super(ux);
	}

	/**
	 * Renders the home page. isShowDraftTab defaults to true and is overridden only when the
	 * property is non-empty, so any non-empty value other than "true" (case-insensitive, per
	 * Boolean.parseBoolean) hides the tab.
	 */
	public String toStartupPage(UserContext me) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());
		boolean isManager = SDK.getPermAPI().isSystemAdministrator(me.getUID());
		macroLibraries.put("isManager", isManager);
		String isShowDraftTabStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "isShowDraftTab");
		boolean isShowDraftTab = true;
		if (!UtilString.isEmpty(isShowDraftTabStr)) {
			isShowDraftTab = Boolean.parseBoolean(isShowDraftTabStr);
		}
		macroLibraries.put("isShowDraftTab", isShowDraftTab);
		
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench",
				"com.evvalio.apps.workbench.startup.home.htm", macroLibraries);
	}

	public String startProcessPage(UserContext me) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();

		// Unlike toStartupPage, manager status here also counts management rights on the workbench
		// app, not only system administrators.
		boolean isManager = SDK.getPermAPI().isSystemAdministrator(me.getUID())
				|| AMCAPIManager.isManagementApp("com.evvalio.apps.workbench", me.getUID());
		macroLibraries.put("isManager", isManager);

		macroLibraries.put("favoriteData", getFavoriteData(me));
		macroLibraries.put("data", getPropertyDatas(me, "pc"));

		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());
		// isYijingCloud is true only when the platform apps filter equals this fixed string.
		macroLibraries.put("isYijingCloud", "dingtalk".equals(AppPlatformConfig.getAppsFilter()));
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench",
				"com.evvalio.apps.workbench.startup.start.tab.htm", macroLibraries);
	}

	/**
	 * Renders the guess page for the mode given in num. The list passed to getResultGuessList
	 * starts empty, so a mode other than 0, 1 or 2 yields an empty guess list.
	 */
	public String toGuessPage(UserContext me, String num, String startType) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		List<ProcessDefinition> result = new ArrayList<ProcessDefinition>();

		// A null or empty num selects mode 0; a non-numeric num makes Integer.parseInt throw
		// NumberFormatException.
		int number = UtilString.isEmpty(num) ? 0 : Integer.parseInt(num);

		result = getResultGuessList(me, number, result, startType);

		macroLibraries.put("guessData", UserProfileUtils.list2JsonArray(me, result));
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());

		return HtmlPageTemplate.merge("com.evvalio.apps.workbench",
				"com.evvalio.apps.workbench.startup.guess.page.htm", macroLibraries);
	}

	// 智能推荐，千人千面算法。
	public List<ProcessDefinition> getResultGuessList(UserContext me, int number, List<ProcessDefinition> result, String startType) {
		// Each mode starts from its own primary source and tops up from the other two in a fixed
		// rotation: 0 is most common, then recent, then newly published; 1 is recent, new, common;
		// 2 is new, common, recent. A fallback source is fetched only while the merged list has
		// fewer than 10 entries, and the result is capped at 10. Any other number leaves result as
		// the caller passed it.
		if (number == 0) {
			List<ProcessDefinition> list = ProcessDataUtil.getProcessDataTheMostCommon(me, startType);
			// Example: 4 common and 5 recent entries, two of them equal objects, merge into 7
			// after the LinkedHashSet step; that is still under 10, so newly published processes
			// are fetched next.
			if (list.size() < 10) {
				List<ProcessDefinition> list1 = ProcessDataUtil.getProcessDataRecently(me, startType);
				list.addAll(list1);
				// LinkedHashSet drops entries equal to an earlier one and keeps first-seen order,
				// so items from the primary source stay ahead of the fallbacks.
				LinkedHashSet<ProcessDefinition> hashSet = new LinkedHashSet<>(list);
				list = new ArrayList<>(hashSet);

				if (list.size() < 10) {
					List<ProcessDefinition> list2 = ProcessDataUtil.getProcessDataNewPublish(me, startType);
					list.addAll(list2);
					LinkedHashSet<ProcessDefinition> hashSet2 = new LinkedHashSet<>(list);
					list = new ArrayList<>(hashSet2);

					// This is the only branch where fewer than 10 entries can come back, in which
					// case the merged list is returned whole.
					if (list.size() > 10) {
						result = list.subList(0, 10);
					} else {
						result = list;
					}
				} else {
					result = list.subList(0, 10);
				}
			} else {
				// The primary list alone has at least 10 entries here, so subList(0, 10) stays in
				// range; subList returns a view backed by list, not a copy.
				result = list.subList(0, 10);
			}
		} else if (number == 1) {
			List<ProcessDefinition> list = ProcessDataUtil.getProcessDataRecently(me, startType);
			if (list.size() < 10) {
				List<ProcessDefinition> list1 = ProcessDataUtil.getProcessDataNewPublish(me, startType);
				list.addAll(list1);
				LinkedHashSet<ProcessDefinition> hashSet = new LinkedHashSet<>(list);
				list = new ArrayList<>(hashSet);

				if (list.size() < 10) {
					List<ProcessDefinition> list2 = ProcessDataUtil.getProcessDataTheMostCommon(me, startType);
					list.addAll(list2);
					LinkedHashSet<ProcessDefinition> hashSet2 = new LinkedHashSet<>(list);
					list = new ArrayList<>(hashSet2);

					if (list.size() > 10) {
						result = list.subList(0, 10);
					} else {
						result = list;
					}
				} else {
					result = list.subList(0, 10);
				}
			} else {
				result = list.subList(0, 10);
			}
		} else if (number == 2) {
			List<ProcessDefinition> list = ProcessDataUtil.getProcessDataNewPublish(me, startType);
			if (list.size() < 10) {
				List<ProcessDefinition> list1 = ProcessDataUtil.getProcessDataTheMostCommon(me, startType);
				list.addAll(list1);
				LinkedHashSet<ProcessDefinition> hashSet = new LinkedHashSet<>(list);
				list = new ArrayList<>(hashSet);

				if (list.size() < 10) {
					List<ProcessDefinition> list2 = ProcessDataUtil.getProcessDataRecently(me, startType);
					list.addAll(list2);
					LinkedHashSet<ProcessDefinition> hashSet2 = new LinkedHashSet<>(list);
					list = new ArrayList<>(hashSet2);

					if (list.size() > 10) {
						result = list.subList(0, 10);
					} else {
						result = list;
					}
				} else {
					result = list.subList(0, 10);
				}
			} else {
				result = list.subList(0, 10);
			}
		}

		// 去除重复的流程数据
		LinkedHashSet<ProcessDefinition> hashSet = new LinkedHashSet<>(result);
		// Deduplicates once more, which covers the unmerged branches and a caller-supplied list,
		// and copies into a fresh ArrayList so callers never hold a subList view.
		ArrayList<ProcessDefinition> listWithoutDuplicates = new ArrayList<>(hashSet);
		return listWithoutDuplicates;
	}

	/**
	 * Returns mode-0 guesses for PC starts as JSON, or null rather than an empty array when there
	 * are none.
	 */
	private JSONArray getGuessData(UserContext me) {
		List<ProcessDefinition> result = new ArrayList<ProcessDefinition>();
		result = getResultGuessList(me, 0, result, "pc");

		if (result != null && result.size() > 0) {
			return UserProfileUtils.list2JsonArray(me, result);
		}

		return null;

	}

	private JSONArray getFavoriteData(UserContext me) {
		return UserProfileUtils.getCommonProcessByUser(me);
	}

	/**
	 * Renders the group management tab with PC group data and the configured default group name,
	 * which getResultGroupData also uses for the ungrouped group.
	 */
	public String processGroupManagePage(UserContext me) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		macroLibraries.put("data", getPropertyDatas(me, "pc"));
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());

		macroLibraries.put("defaultGroupName",
				SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "defaultGroupName"));
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.startup.manage.tab.htm",
				macroLibraries);
	}

	/**
	 * Returns the stored groups for this user followed by the ungrouped group. A value starting
	 * with "{" is the older object format and is converted and written back before use; anything
	 * else is parsed as an array. An empty property yields only the ungrouped group.
	 */
	public JSONArray getPropertyDatas(UserContext me, String startType) {

		String sortsDatasStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule");

		JSONArray newData = new JSONArray();

		if (!UtilString.isEmpty(sortsDatasStr)) {

			JSONArray data = new JSONArray();
			if (sortsDatasStr.startsWith("{")) {
				data = parseDataToNew(me, data, sortsDatasStr);
			} else {
				data = JSONArray.parseArray(sortsDatasStr);
			}

			if (data != null && data.size() > 0) {
				for (int i = 0; i < data.size(); i++) {
					JSONObject jsonObject = data.getJSONObject(i);
					JSONArray newArray = new JSONArray();
					// Each group's datas is replaced by newArray, so processes missing from the
					// cache, nested (level type 2), with version status -1, without start
					// permission, or not startable on mobile are left out of the returned group
					// but stay in the stored property.
					JSONArray array = jsonObject.getJSONArray("datas");
					if (array != null && array.size() > 0) {
						for (int p = 0; p < array.size(); p++) {
							JSONObject pjs = array.getJSONObject(p);

							String processDefId = "";

							// Converted entries carry processDefId, while entries with a value key
							// use the older entry shape; both are read here.
							if (pjs != null && pjs.containsKey("value")) {
								processDefId = pjs.getString("value");
							} else {
								processDefId = pjs.getString("processDefId");
							}

							ProcessDefinition definition = ProcessDefCache.getInstance()
									.getModel(processDefId);
							if (definition != null && definition.getProcessLevelType() != 2
									&& definition.getVersionStatus() != -1) { // 非嵌套的流程数据

								// 流程是否可以在手机端启动
								boolean isMobile = true;
								// For PC the mobile flag is ignored; any other start type also
								// requires definition.isMobileStart().
								if (!"pc".equals(startType)) {
									isMobile = definition.isMobileStart();
								}
								// 获取有权限的最后流程版本并可在手机端启动的流程作为常用流程推荐。
								if (SDK.getPermAPI().havingStartProcessPermission(me.getUID(),
										definition.getVersionId()) && isMobile) {
									// 表示普通流程
									newArray.add(UserProfileUtils.processDefinition2JSONObject(me, definition, "0"));
								}

							}
						}
					}

					// A group is kept even when none of its processes pass the checks, so empty
					// groups still appear.
					jsonObject.put("datas", newArray);
					newData.add(jsonObject);
				}
			}

		}

		return this.getResultGroupData(me, newData, startType);
	}

	/**
	 * Converts the object shape {groups:[{title, datas:[{value}]}]} into the array shape used
	 * elsewhere: each group gets groupName from title, a newly generated groupId and a fixed icon,
	 * and its datas become {processDefId, customGroupId} entries. Results are appended to the data
	 * argument, which is also returned. A group without a title is still added, with no groupName,
	 * groupId or icon.
	 */
	public JSONArray parseDataToNew(UserContext me, JSONArray data, String sortsDatasStr) {
		JSONObject jsonObject = JSONObject.parseObject(sortsDatasStr);
		if (jsonObject.containsKey("groups")) {
			JSONArray groups = jsonObject.getJSONArray("groups");
			if (groups != null && groups.size() > 0) {
				for (int d = 0; d < groups.size(); d++) {
					JSONObject newGroup = new JSONObject();

					JSONObject group = groups.getJSONObject(d);
					if (group != null && group.containsKey("title")) {
						newGroup.put("groupName", group.getString("title"));
						newGroup.put("groupId", UUIDGener.getUUID());

						JSONObject iconJS = new JSONObject();
						iconJS.put("iconFont", "&#xe614;");
						iconJS.put("bgcolor", "#3CA772");
						newGroup.put("icon", iconJS);
					}

					if (group != null && group.containsKey("datas")) {
						JSONArray datas = group.getJSONArray("datas");

						JSONArray newPDatas = new JSONArray();

						if (datas != null && datas.size() > 0) {
							for (int i = 0; i < datas.size(); i++) {
								JSONObject newProcessData = new JSONObject();
								JSONObject djson = datas.getJSONObject(i);

								// Processes failing the nested, status or permission check are
								// dropped from the saved data for good, not just from the returned
								// view as in getPropertyDatas; no mobile check is made here.
								ProcessDefinition definition = ProcessDefCache.getInstance().get(djson.getString("value"));
								if (definition != null
										&& definition.getProcessLevelType() != 2
										&& definition.getVersionStatus() != -1) { // 非嵌套的流程数据
									if (SDK.getPermAPI().havingStartProcessPermission(me.getUID(),
											definition.getVersionId())) {
										newProcessData.put("processDefId", djson.getString("value"));
										newProcessData.put("customGroupId", newGroup.getString("groupId"));
										newPDatas.add(newProcessData);
									}
								}
							}
						}

						newGroup.put("datas", newPDatas);
					}
					data.add(newGroup);
				}
			}
		}

		// 更新新格式的配置数据
		SDK.getAppAPI().setProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule", data.toString());
		return data;
	}

	/**
	 * Collects every processDefId already placed in a group, removes those from the user's
	 * startable processes, and appends the remainder as a group with id ungrouped. Then every
	 * entry is replaced by full JSON built from the cached definition, and each group is sorted.
	 * The data array passed in is mutated and returned.
	 */
	public JSONArray getResultGroupData(UserContext me, JSONArray data, String startType) {
		List<String> sortedProcess = new ArrayList<String>();
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				JSONObject json = data.getJSONObject(i);
				JSONArray process = json.getJSONArray("datas");
				if (process != null && process.size() > 0) {
					for (int p = 0; p < process.size(); p++) {
						JSONObject pjson = process.getJSONObject(p);
						sortedProcess.add(pjson.getString("processDefId"));
					}
				}
			}
		}

		// 获取含有多版本的流程数据
		List<List<ProcessDefinition>> processDefList = UserProfileUtils.getProcessDefList();
		List<ProcessDefinition> havingStartProcessDefList = UserProfileUtils
				.getHavingStartProcessDefList(me, startType, processDefList);

		Iterator<ProcessDefinition> iter = havingStartProcessDefList.iterator();
		while (iter.hasNext()) {
			ProcessDefinition process = iter.next();
			// Membership is tested on process.getId(), which must match the processDefId strings
			// gathered from the groups above.
			if (sortedProcess.contains(process.getId()))
				iter.remove();
		}

		// 默认分组
		String defaultGroupName = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "defaultGroupName");

		JSONArray processArray = UserProfileUtils.list2JsonArray(me, havingStartProcessDefList);
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("groupId", "ungrouped");
		jsonObject.put("groupName", defaultGroupName);
		JSONObject iconJS = new JSONObject();
		iconJS.put("iconFont", "&#xe614;");
		iconJS.put("bgcolor", "#3CA772");
		jsonObject.put("icon", iconJS);
		jsonObject.put("datas", processArray);

		data.add(jsonObject);

		// An entry gets isFavorite "1" when its id is in the user's common process list, otherwise
		// "0".
		List<String> commonProcessList = UserProfileUtils.getCommonProcessList(me);

		// 组装数据
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				JSONObject jsonObject1 = data.getJSONObject(i);
				JSONArray process = jsonObject1.getJSONArray("datas");
				if (process != null && process.size() > 0) {
					for (int p = 0; p < process.size(); p++) {
						JSONObject ps = process.getJSONObject(p);
						String processDefId = ps.getString("processDefId");

						String isFavorite = "0";
						if (commonProcessList.contains(processDefId)) {
							isFavorite = "1";
						}

						// Entries whose id is not in the definition cache keep their stored
						// two-key shape (processDefId, customGroupId); the size() > 2 checks in
						// both comparators treat such entries as equal to everything.
						ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);
						if (definition != null) {
							ps = UserProfileUtils.processDefinition2JSONObject(me, definition, isFavorite);
							process.set(p, ps);
						}

					}

					// A Collator for the China locale orders names by Chinese collation rules
					// rather than by raw char values.
					Comparator cp = Collator.getInstance(Locale.CHINA);

					if (process != null && process.size() > 0) {
						// 同一 versionId 的流程按 versionNo 升序排列
						Collections.sort(process, new Comparator<Object>() {
							@Override
							public int compare(Object o1, Object o2) {
								JSONObject a = (JSONObject) o1;
								JSONObject b = (JSONObject) o2;
								// Only a pair with the same versionId gets a nonzero result, lower
								// versionNo first; every other pair compares as equal.
								if (a.size() > 2 && b.size() > 2) {
									if (a.getString("versionId").equals(b.getString("versionId"))) {
										return a.getIntValue("versionNo") - b.getIntValue("versionNo");
									} else {
										return 0;
									}
								}

								return 0;
							}
						});

						// 按照中文拼音首字母排序
						Collections.sort(process, new Comparator<Object>() {
							@Override
							public int compare(Object o1, Object o2) {
								JSONObject a = (JSONObject) o1;
								JSONObject b = (JSONObject) o2;
								// Collections.sort is stable, so among entries whose names compare
								// equal this sort keeps the versionNo order set by the previous
								// sort.
								if (a.size() > 2 && b.size() > 2) {
									return cp.compare(a.getString("processVersionName"),
											b.getString("processVersionName"));
								}

								return 0;
							}
						});
					}

				}
			}
		}

		return data;
	}


	/**
	 * Renders the processes of the group whose groupId matches. If no group matches, the page gets
	 * an empty array; if several match, the last one wins.
	 */
	public String openGroupTabByGroupId(UserContext me, String groupId) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		JSONArray process = new JSONArray();

		// 默认 PC端操作
		JSONArray data = this.getPropertyDatas(me, "pc");
		if (data != null && data.size() > 0) {
			for (int i = 0; i < data.size(); i++) {
				JSONObject jsonObject = data.getJSONObject(i);
				String gId = jsonObject.getString("groupId");
				if (gId.equals(groupId)) {
					process = jsonObject.getJSONArray("datas");
				}
			}
		}
		macroLibraries.put("data", process);
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.startup.open.group.htm",
				macroLibraries);
	}

	// 设置常用
	public String setUserFavorite(UserContext me, String data) {

		// guessData is computed before UserProfileUtils.setUserFavorite runs, so it reflects the
		// state before this save; favoriteData is whatever setUserFavorite returns.
		ResponseObject result = ResponseObject.newOkResponse();
		result.put("guessData", getGuessData(me));
		result.put("favoriteData", UserProfileUtils.setUserFavorite(me, data));
		return result.toString();
	}

	// 取消常用
	public String cancelFavorite(UserContext me, String data) {
		// Unlike setUserFavorite, only the favorite list is returned, with no refreshed guesses.
		ResponseObject result = ResponseObject.newOkResponse();
		result.put("favoriteData", UserProfileUtils.removeFavorite(me, data));
		return result.toString();
	}

	/**
	 * Expects datas as {groupArr, selectedGroup, selectedProcessArr}. It moves the selected
	 * processes into selectedGroup, removes them from the groups named by their customGroupId,
	 * restores stored processes for other known groups, drops the ungrouped group, saves, and
	 * returns the data regrouped. An empty datas returns only the success message.
	 */
	@SuppressWarnings("rawtypes")
	public String saveGroup(UserContext me, String datas) {
		ResponseObject result = ResponseObject.newOkResponse("保存成功");

		if (!UtilString.isEmpty(datas)) {
			JSONObject json = JSONObject.parseObject(datas);
			JSONArray groupArr = json.getJSONArray("groupArr");
			String selectedGroup = json.getString("selectedGroup");
			JSONArray selectedProcessArr = json.getJSONArray("selectedProcessArr");

			String sortsDatasStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule");
			// oldMap maps each stored groupId to its processes as built by
			// UserProfileUtils.getProcessMap, and accepts both the object and the array format.
			Map<String, Map<String, JSONObject>> oldMap = getGroupMap(me, sortsDatasStr);// 老数据

			List<String> removeGroupList = new ArrayList<>();
			// removeGroupList records the group each selected process came from, so those groups
			// lose the process below.
			if (selectedProcessArr != null && selectedProcessArr.size() > 0) {
				for (int i = 0; i < selectedProcessArr.size(); i++) {
					JSONObject jsonObject = selectedProcessArr.getJSONObject(i);
					removeGroupList.add(jsonObject.getString("customGroupId"));
				}
			}

			List<JSONObject> list = JSONObject.parseArray(groupArr.toJSONString(), JSONObject.class);
			// 分组保存
			for (int i = 0; i < list.size(); i++) {
				JSONObject newGroup = list.get(i);

				String newGroupId = newGroup.getString("groupId");
				String newGroupName = newGroup.getString("groupName");

				// Groups without id or name, and the ungrouped group, pass through unchanged and
				// keep whatever datas the client sent.
				if (!UtilString.isEmpty(newGroupId) && !UtilString.isEmpty(newGroupName) && !newGroupId.equals("ungrouped")) { // 默认流程分组不做处理

					if (oldMap != null && oldMap.size() > 0) {
						if (oldMap.containsKey(newGroupId)) {
							Map<String, JSONObject> oldProcessMap = oldMap.get(newGroupId);

							if (newGroupId.equals(selectedGroup)) {
								// 添加已有分组
								if (oldProcessMap == null) {
									oldProcessMap = new HashMap<String, JSONObject>();
								}

								// Each selected process is re-tagged with selectedGroup and put
								// under its processDefId, so adding one that is already present
								// replaces it instead of duplicating it.
								for (int ii = 0; ii < selectedProcessArr.size(); ii++) {
									JSONObject j = selectedProcessArr.getJSONObject(ii);
									String processDefId = j.getString("processDefId");
									j.put("customGroupId", selectedGroup);
									oldProcessMap.put(processDefId, j);
								}
								newGroup.put("datas", map2JsonArray(oldProcessMap));
							} else {
								// 移除自定义分组
								if (removeGroupList != null && removeGroupList.size() > 0
										&& removeGroupList.contains(newGroupId)) {
									for (String removeGroupId : removeGroupList) {
										if (newGroupId.equals(removeGroupId) && !UtilString.isEmpty(removeGroupId)) {
											for (int ii = 0; ii < selectedProcessArr.size(); ii++) {
												JSONObject j = selectedProcessArr.getJSONObject(ii);
												String processDefId = j.getString("processDefId");
												// Removes each selected process from the source
												// group by processDefId; Map.remove simply ignores
												// ids that are not present.
												oldProcessMap.remove(processDefId);
											}
											newGroup.put("datas", map2JsonArray(oldProcessMap));
										}
									}
								} else {
									// Groups not involved in the move get their stored processes
									// back, replacing any datas the client sent for them.
									newGroup.put("datas", map2JsonArray(oldProcessMap));
								}
							}
						} else {
							// 新增加的自定义分组
							if (newGroupId.equals(selectedGroup)) {
								// For a group not yet stored, selectedProcessArr is saved as sent,
								// so its entries keep the customGroupId of the group they came
								// from.
								newGroup.put("datas", selectedProcessArr);
							}
						}
					} else {
						// 新增加的自定义分组
						if (newGroupId.equals(selectedGroup)) {
							newGroup.put("datas", selectedProcessArr);
						}
					}
				}
				list.set(i, newGroup);
			}

			// The ungrouped group is never stored, because getResultGroupData rebuilds it on every
			// read.
			Iterator<JSONObject> iter = list.iterator();
			while (iter.hasNext()) {
				JSONObject group = iter.next();

				if (!UtilString.isEmpty(group.getString("groupId")) && group.getString("groupId").equals("ungrouped"))
					iter.remove();
			}
			groupArr = JSONArray.parseArray(JSON.toJSONString(list));
			// 最终保存结果
			SDK.getAppAPI().setProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule", groupArr.toString());

			// 分组需要保持存在或不存在数据
			result.put("groupDatas", getResultGroupData(me, groupArr, "pc"));
		}
		return result.toString();
	}

	/**
	 * Order follows the map's own iteration order, and a null map gives an empty array.
	 */
	private JSONArray map2JsonArray(Map<String, JSONObject> map) {
		JSONArray jsonArray = new JSONArray();

		if (map != null) {
			for (Map.Entry<String, JSONObject> m : map.entrySet()) {
				jsonArray.add(m.getValue());
			}
		}

		return jsonArray;
	}

	/**
	 * Indexes stored groups by groupId, reading either format. An empty value, or an object
	 * without groups, gives an empty map, and for a repeated groupId the last group wins.
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, JSONObject>> getGroupMap(UserContext me, String datas) {
		Map<String, Map<String, JSONObject>> map = new HashMap<String, Map<String, JSONObject>>();
		if (!UtilString.isEmpty(datas)) {
			JSONArray groups = new JSONArray();
			if (datas.startsWith("{")) {
				JSONObject jsonObject = JSONObject.parseObject(datas);
				if (jsonObject.containsKey("groups")) {
					groups = jsonObject.getJSONArray("groups");
				}
			} else {
				groups = JSONArray.parseArray(datas);
			}

			if (groups != null && groups.size() > 0) {
				for (int i = 0; i < groups.size(); i++) {
					JSONObject oldGroup = groups.getJSONObject(i);
					String oldGroupId = oldGroup.getString("groupId");
					JSONArray processArray = oldGroup.getJSONArray("datas");

					Map<String, JSONObject> pmap = UserProfileUtils.getProcessMap(me, processArray);

					map.put(oldGroupId, pmap);
				}
			}
		}
		return map;
	}

	/**
	 * Removes the group whose id equals deleteGroupId from the stored array and saves it. The
	 * returned regrouped data shows the deleted group's startable processes in the ungrouped
	 * group. Only the array format is parsed here.
	 */
	public String deleteGroup(UserContext me, String deleteGroupId) {
		ResponseObject result = ResponseObject.newOkResponse("删除成功");

		String sortsDatasStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule");

		List<JSONObject> list = new ArrayList<JSONObject>();
		if (!UtilString.isEmpty(sortsDatasStr)) {
			JSONArray groups = JSONArray.parseArray(sortsDatasStr);

			if (groups.size() > 0) {

				list = JSONObject.parseArray(groups.toJSONString(), JSONObject.class);

				// Indices come from groups, a separate array in the same order as list.
				for (int i = 0; i < groups.size(); i++) {
					JSONObject oldGroup = groups.getJSONObject(i);
					String oldGroupId = oldGroup.getString("groupId");
					if (oldGroupId.equals(deleteGroupId)) {
						list.remove(i);
					}
				}

			}
		}
		// Saved even when the property was empty, in which case it becomes an empty array.
		SDK.getAppAPI().setProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule",
				JSON.toJSONString(list));

		result.put("groupDatas",
				this.getResultGroupData(me, JSONArray.parseArray(JSON.toJSONString(list)), "pc"));
		return result.toString();
	}

	/**
	 * Without processDefId, sets the icon of the group whose id equals customGroupId to the JSON
	 * in datas and saves the property. With a processDefId, it passes datas and the id to
	 * SmartModellerHelper and leaves the property untouched. Nothing happens when the property is
	 * empty.
	 */
	public String saveIcon(UserContext me, String customGroupId, String processDefId, String datas) {
		ResponseObject result = ResponseObject.newOkResponse("保存成功");
		String sortsDatasStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule");
		if (!UtilString.isEmpty(sortsDatasStr)) {
			JSONArray groupArr = JSONArray.parseArray(sortsDatasStr);
			List<JSONObject> list = JSONObject.parseArray(groupArr.toJSONString(), JSONObject.class);

			Iterator<JSONObject> iter = list.iterator();
			while (iter.hasNext()) {
				JSONObject group = iter.next();

				// Nameless groups and the ungrouped group are dropped before the icon branch
				// saves, so a group-icon save also removes nameless groups from storage.
				if (UtilString.isEmpty(group.getString("groupName"))
						|| (!UtilString.isEmpty(group.getString("groupId"))
								&& group.getString("groupId").equals("ungrouped")))
					iter.remove();
			}

			groupArr = JSONArray.parseArray(JSON.toJSONString(list));

			if (UtilString.isEmpty(processDefId)) {
				if (groupArr != null && groupArr.size() > 0) {
					for (int i = 0; i < groupArr.size(); i++) {
						JSONObject group = groupArr.getJSONObject(i);
						String groupId = group.getString("groupId");
						if (groupId.equals(customGroupId)) {
							group.put("icon", JSONObject.parseObject(datas));
							// Only the first group with a matching id is updated.
							break;
						}
					}
				}

				SDK.getAppAPI().setProperty("com.evvalio.apps.workbench", "mobile_processCenter_sortRule",
						groupArr.toString());
			} else {
				//新模型的流程图标配置
				SmartModellerHelper.findIconFontConfigByWorkbenchProModel(datas, processDefId);
			}
		}
		return result.toString();
	}

	public String openSearchTab(UserContext me, String searchkey) {
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		// searchkey arrives URL-encoded; the one-argument URLDecoder.decode uses the platform
		// default charset.
		searchkey = URLDecoder.decode(searchkey);
		macroLibraries.put("searchResult", search(me, searchkey));
		macroLibraries.put("searchkey", searchkey);
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("uid", me.getUID());
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench",
				"com.evvalio.apps.workbench.startup.search.result.htm", macroLibraries);
	}

	/**
	 * Matches searchkey as a case-sensitive substring of group names and of processVersionName
	 * across all PC groups, including ungrouped. A matching group is returned whole, and a process
	 * inside it is also listed under processData when its own name matches.
	 */
	public JSONObject search(UserContext me, String searchkey) {
		JSONObject searchResult = new JSONObject();

		JSONArray searchGroupData = new JSONArray();
		JSONArray searchProcessData = new JSONArray();

		// 默认pc端过滤条件
		JSONArray groups = this.getPropertyDatas(me, "pc");
		if (groups != null && groups.size() > 0) {
			for (int i = 0; i < groups.size(); i++) {
				JSONObject groupJs = groups.getJSONObject(i);

				String groupName = groupJs.getString("groupName");
				if (!UtilString.isEmpty(groupName) && groupName.contains(searchkey)) {
					searchGroupData.add(groupJs);
				}

				JSONArray processArr = groupJs.getJSONArray("datas");
				if (processArr != null && processArr.size() > 0) {
					for (int p = 0; p < processArr.size(); p++) {
						JSONObject processJs = processArr.getJSONObject(p);
						String processName = processJs.getString("processVersionName");
						// An empty searchkey matches every process, since every string contains
						// the empty string.
						if (processName.contains(searchkey))
							searchProcessData.add(processJs);
					}
				}
			}

		}

		searchResult.put("groupData", searchGroupData);
		searchResult.put("processData", searchProcessData);

		return searchResult;
	}

	/**
	 * Loads the user's PC-startable processes into WorkbenchProcessCache keyed by versionId. This
	 * method only adds or replaces entries and never clears any, and a later process with the same
	 * versionId overwrites an earlier one.
	 */
	public String refreshCache(UserContext me) {
		ResponseObject result = ResponseObject.newOkResponse("刷新成功");
		// 获取含有多版本的流程数据
		List<List<ProcessDefinition>> processDefList = UserProfileUtils.getProcessDefList();
		List<ProcessDefinition> havingStartProcessDefList = UserProfileUtils
				.getHavingStartProcessDefList(me, "pc", processDefList);

		Iterator<ProcessDefinition> iter = havingStartProcessDefList.iterator();
		while (iter.hasNext()) {
			ProcessDefinition process = iter.next();
			if (process != null) {
				WorkbenchProcessCache.putModel(process.getVersionId(), process);
			}
		}
		return result.toString();
	}
	
	/**
	 * Renders the process document page. When the definition is not cached, the type and both URLs
	 * stay empty strings; isIE8 goes to UserProfileUtils.getWfDocUrl unchanged.
	 */
	public String getProcessDocUrl(UserContext me,String processDefId, String isIE8){
		String url="";
		String palUrl = "";
		String processVersionName = "";
		String type = "";
		ProcessDefinition model = ProcessDefCache.getInstance().getModel(processDefId);
		if(model != null){
			processVersionName = model.getNameI18N();
			JSONObject json = UserProfileUtils.getWfDocUrl(me, model, isIE8);
			type = json.getString("type");
			url = json.getString("url");
			palUrl = json.getString("palUrl");
		}
		Map<String, Object> macroLibraries = new LinkedHashMap<String, Object>();
		
		macroLibraries.put("type", type);
		macroLibraries.put("docurl", url);
		macroLibraries.put("paldocurl", palUrl);
		macroLibraries.put("sid", me.getSessionId());
		macroLibraries.put("processVersionName", processVersionName);
		
		
		return HtmlPageTemplate.merge("com.evvalio.apps.workbench", "com.evvalio.apps.workbench.startup.wfdocurl.htm", macroLibraries);
	}

}
