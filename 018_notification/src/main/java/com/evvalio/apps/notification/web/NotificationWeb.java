/*
 * Serves the notification center's web actions for the current user: listing registered
 * notification apps, building an organisation tree of companies, departments and users, switching
 * per-app settings in NotificationCfgCache, and paging, counting, opening and reading messages.
 * Unread messages are held in ActiveNotificationMessageCache and read ones in
 * HistoryNotificationMessageCache. Marking a message read moves it from the first cache to the
 * second, and also writes it through NotificationMessageDao when the app's config has store set.
 * The public actions return a ResponseObject as a string, turning caught exceptions into an error
 * response; loadOrgTree instead returns a bare JSON array.
 */
package com.evvalio.apps.notification.web;

import com.evvalio.apps.notification.aslp.ReadAllMessage;
import com.evvalio.apps.notification.cache.ActiveNotificationMessageCache;
import com.evvalio.apps.notification.cache.HistoryNotificationMessageCache;
import com.evvalio.apps.notification.cache.NotificationCfgCache;
import com.evvalio.apps.notification.dao.NotificationMessageDao;
import com.evvalio.apps.notification.extend.NotificationAppManager;
import com.evvalio.apps.notification.extend.NotificationAppProfile;
import com.evvalio.apps.notification.model.NotificationCfgModel;
import com.evvalio.apps.notification.model.NotificationMessageModel;
import com.evvalio.apps.notification.util.NotificationDataUtil;
import com.evvalio.bpms.commons.htmlframework.ReplaceKey;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.cache.UserMapCache;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilListSort;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.commons.DeviceControl;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.evvalio.sdk.local.api.PortalAPI;
import com.evvalio.sdk.local.api.RuleAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * 通知管理Web层.
 *    1. 获取所有注册的应用
 *    2. 获取我的消息列表
 *    3. 阅读某一条消息
 *    4. 获取未阅消息数量
 *
 */
public class NotificationWeb extends ActionWeb {

	/**
	 * Binds the action to the caller's UserContext; getContext() supplies the UID that the
	 * per-user lookups below filter on.
	 */
	public NotificationWeb(UserContext context) {
		super(context);
	}

	/**
	 * 获取已经注册的应用.
	 */
	public String loadRegisterApps() {
		ResponseObject result = ResponseObject.newOkResponse();
		// Every registered profile is returned; the context goes to the converter and is not used
		// to filter the list.
		List<NotificationAppProfile> list = NotificationAppManager.getList();
		result.put("list", NotificationDataUtil.record2JSON(list, getContext()));
		return result.toString();
	}

	/**
	 * 获取组织结构树.
	 */
	public String loadOrgTree() {
		// The tree is sent as a flat array in which child nodes point to their parent through pid;
		// company nodes have no pid and act as roots.
		JSONArray array = new JSONArray();
		JSONObject json = new JSONObject();
		try {
			String uid = getContext().getUID(); // 当前用户
			ORGAPI orgApi = SDK.getORGAPI();
			List<CompanyModel> companys = orgApi.getCompanys();
			CompanyModel curCompany = getContext().getCompanyModel();
			List<String> companyIds = orgApi.getConcurrentlyCompanyId(uid);
			int len = companys.size();
			for (int i = 0; i < len; i++) {
				CompanyModel companyModel = companys.get(i);
				// A company is shown if it is the user's current company, if hasCompanySec is true
				// for it, or if the user holds a concurrent post there; the tests are OR'ed, so a
				// company matching several of them is still added once.
				if ((companyModel.getId().equals(curCompany.getId())) || (orgApi.hasCompanySec(companyModel.getId(), uid))
						|| (companyIds.contains(companyModel.getId()))) {
					json = new JSONObject();
					json.put("id", companyModel.getId());
					json.put("name", companyModel.getName());
					json.put("icon", "../apps/" + "_bpm.platform" + "/img/model/" + "home_nav.gif");
					json.put("open", true);
					array.add(json);

					// Only first-layer departments are fetched here; deeper layers are added by
					// the recursion in getDepartmentJSON.
					List<DepartmentModel> departments = DepartmentCache.getDepartmentListOfLayer(1,
							companyModel.getId());
					if (departments.size() > 0) {
						getDepartmentJSON(departments, companyModel.getId(), array);
					}
				}
			}
		} catch (Exception e) {
			// On failure the nodes added so far are still returned, with no error flag, so the
			// client can get a partial tree.
			e.printStackTrace();
		}
		return array.toString();
	}

	/**
	 * 获取部门结构列表
	 */
	private void getDepartmentJSON(List<DepartmentModel> departments, String parentId, JSONArray array) {
		try {
			// The departments are copied into a new list, so the sort works on that copy rather
			// than on the list handed in from DepartmentCache.
			UtilListSort<DepartmentModel> listSort = new UtilListSort();
			List<DepartmentModel> departmentList = new ArrayList<DepartmentModel>();
			for (DepartmentModel departmentModel : departments) {
				departmentList.add(departmentModel);
			}
			// Sorts by the orderIndex property in ascending order.
			listSort.sort(departmentList, "orderIndex", "asc");
			// Output is depth-first: for department A with child B, the order is A, B, B's users,
			// then A's users.
			for (DepartmentModel departmentModel : departmentList) {
				JSONObject json = new JSONObject();
				json.put("id", departmentModel.getId());
				json.put("pid", parentId);
				json.put("name", departmentModel.getName());
				json.put("icon", "../apps/" + "_bpm.platform" + "/img/model/" + "org-1.gif");
				json.put("open", false);
				array.add(json);

				List<DepartmentModel> subDepartments = DepartmentCache.getSubDepartments(departmentModel.getId());
				if (subDepartments.size() > 0) {
					getDepartmentJSON(subDepartments, departmentModel.getId(), array);
				}

				// Users are appended after all sub-departments, so each department's own members
				// come after its whole subtree.
				getUserJSON(departmentModel.getId(), array);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取用户列表
	 */
	private void getUserJSON(String departmentId, JSONArray array) {
		try {
			// The first pass covers the department's own members; closed accounts are skipped.
			Iterator<UserModel> users = UserCache.getUserListOfDepartment(departmentId);
			while (users.hasNext()) {
				UserModel userModel = users.next();
				if (userModel.isClosed()) {
					continue;
				}
				JSONObject json = new JSONObject();
				// For direct members the node id is the user's unique id, and the login UID is
				// carried separately in uid.
				json.put("id", userModel.getUniqueId());
				json.put("uid", userModel.getUID());
				json.put("pid", departmentId);
				json.put("name", userModel.getUserName());
				json.put("title",
						UtilString.isEmptyByTrim(userModel.getMobile()) ? "无号码" : userModel.getMobile());
				if (userModel.isManager()) {
					json.put("icon", "../apps/_bpm.platform/img/model/online_admin.gif");
				} else {
					json.put("icon", "../apps/_bpm.platform/img/model/online_moderator.gif");
				}
				json.put("type", "user");
				array.add(json);
			}
			// The second pass covers user-map entries; their node id is the map record's id, so
			// the same person can appear under several departments without an id clash.
			List<UserMapModel> userMaps = UserMapCache.getMapListOfDepartment(departmentId);
			for (UserMapModel userMapModel : userMaps) {
				// The map's UID is looked up first as a UID and then as a unique id; if both
				// lookups fail, or the account is closed, the entry is skipped.
				UserModel userModel = UserCache.getModel(userMapModel.getUID());
				if (userModel == null) {
					userModel = UserCache.getModelOfUniqueId(userMapModel.getUID());
				}
				if ((userModel == null) || (userModel.isClosed())) {
					continue;
				}
				JSONObject json = new JSONObject();
				json.put("id", userMapModel.getId());
				json.put("uid", userModel.getUID());
				json.put("pid", departmentId);
				// The suffix on the name sets mapped entries apart from the department's own
				// members.
				json.put("name", userModel.getUserName() + "(兼)");
				json.put("title",
						UtilString.isEmptyByTrim(userModel.getMobile()) ? "无号码" : userModel.getMobile());
				// Here the manager icon follows the map record's own isManager and not the user's,
				// so a person can be a manager in one department only.
				if (userMapModel.isManager()) {
					json.put("icon", "../apps/_bpm.platform/img/model/online_admin.gif");
				} else {
					json.put("icon", "../apps/_bpm.platform/img/model/online_moderator.gif");
				}
				json.put("type", "user");
				array.add(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送通知消息给指定的用户.
	 */
	public String sendNotificationMessage(String targetId, String notifyContent, String notifyLevel) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// Sending is passed to the notification app's sendMessage ASLP service with an empty
			// sender and a fixed system name; targetId is forwarded unchanged as targetIds.
			String aslp = "aslp://com.evvalio.apps.notification/sendMessage";
			Map<String, Object> params = new HashMap();
			AppAPI appAPI = SDK.getAppAPI();
			params.put("sender", "");
			params.put("targetIds", targetId);
			params.put("content", notifyContent);
			params.put("level", notifyLevel);
			params.put("systemName", "通知中心");
			// The service's ResponseObject replaces the local OK response, so its status and data
			// become the result.
			result = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.notification"), aslp, params);
		} catch (Exception e) {
			e.printStackTrace();
			// The response is only reassigned if the call returns, so here the original OK object
			// is switched to an error.
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 开启/关闭服务.
	 */
	public String changeServerStatus(String registerId, boolean isClose) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// If the app has no config yet, one is created with store off; the close flag is then
			// set and the model is written back through the cache.
			NotificationCfgModel model = NotificationCfgCache.getModel(registerId);
			if (model == null) {
				model = new NotificationCfgModel();
				model.setId(registerId);
				model.setStore(false);
			}
			model.setClose(isClose);
			NotificationCfgCache.putModel(model);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 是否状态重要/不重要.
	 */
	public String changeServerImportantStatus(String registerId, boolean isImportant) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// A missing config is created with important on, and that value is then replaced by
			// isImportant.
			NotificationCfgModel model = NotificationCfgCache.getModel(registerId);
			if (model == null) {
				model = new NotificationCfgModel();
				model.setId(registerId);
				model.setImportant(true);
			}
			model.setImportant(isImportant);
			NotificationCfgCache.putModel(model);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 是否状态存档/不存档.
	 */
	public String changeServerStoreStatus(String registerId, boolean isStore) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			NotificationCfgModel model = NotificationCfgCache.getModel(registerId);
			if (model == null) {
				// A new config starts with close off, so enabling storage does not also switch the
				// service off.
				model = new NotificationCfgModel();
				model.setId(registerId);
				model.setClose(false);
			}
			model.setStore(isStore);
			NotificationCfgCache.putModel(model);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 加载通知列表.
	 */
	public String loadUnreadMessage(boolean readed, int start, int limit) {
		ResponseObject result = ResponseObject.newOkResponse();
		List<NotificationMessageModel> list = new ArrayList();
		// readed selects the history cache; otherwise the unread (active) cache is paged.
		if (readed) {
			list = HistoryNotificationMessageCache.loadListOfTarget(getContext().getUID());
		} else {
			list = ActiveNotificationMessageCache.loadListOfTarget(getContext().getUID());
		}
		// counts is the total before paging, so the client can compute the number of pages.
		int counts = list.size();
		result.put("counts", list.size());
		// Both ends are clamped to the list size: with 25 messages, start 20 and limit 10 gives
		// subList(20,25), and start 30 gives subList(25,25), which is empty.
		list = list.subList(start > counts ? counts : start, start + limit > counts ? counts : start + limit);
		result.put("list", NotificationDataUtil.message2JSON(list, getContext()));
		return result.toString();
	}

	/**
	 * 阅读某一条消息.
	 */
	public String readMessage(String id, String registerId) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// Marks the message read and moves it to history; the count that follows already
			// excludes it and gives the remaining unread total.
			readMsg(id, registerId);
			int amount = ActiveNotificationMessageCache.getCountsOfTarget(getContext().getUID());
			result.put("amount", amount);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 阅读消息，id为^^^all时阅读全部消息.
	 */
	public String readAllMessage(String id, String registerId) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// Same as readMessage, except that the ^^^all id goes to ReadAllMessage.callAll
			// instead of call.
			readAllMsg(id, registerId);
			int amount = ActiveNotificationMessageCache.getCountsOfTarget(getContext().getUID());
			result.put("amount", amount);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 阅读某一条消息的详情.
	 */
	public String loadDetailMessage(String id, String registerId, boolean readed) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			NotificationMessageModel message;
			// A read message belonging to another user is treated as not found; an unread one is
			// fetched through readMsg, so opening its detail also marks it read.
			if (readed) {
				message = HistoryNotificationMessageCache.getModel(id);
				if (message != null && !getContext().getUID().equals(message.getTargetId())) {
					message = null;
				}
			} else {
				message = readMsg(id, registerId);
			}
			if (message == null) {
				result.err(I18nRes.findValue("com.evvalio.apps.notification", "未找到通知消息"));
				return result.toString();
			}
			NotificationAppProfile profile = NotificationAppManager.getProfile(registerId);
			if (profile == null) {
				result.err(I18nRes.findValue("com.evvalio.apps.notification", "未找到通知消息注册信息"));
				return result.toString();
			}

			// With no formatter, the stored content is localised through I18N tags, passed through
			// formaterAtSomeone, and CRLF line breaks become HTML breaks.
			if (UtilString.isEmptyByTrim(profile.getFormatter())) {
				String notifyContent = message.getNotifyContent();

				notifyContent = ReplaceKey.replaceI18NTag(profile.getAppContext().getId(), getContext().getLanguage(),
						notifyContent, "<I18N#");

				notifyContent = NotificationDataUtil.formaterAtSomeone(notifyContent);
				result.put("content", notifyContent.replace("\r\n", "</br>"));
			} else if (!UtilString.isEmptyByTrim(profile.getFormatter())) {
				String formatter = profile.getFormatter();
				try {
					// The formatter class is loaded by name in the registering app's context. It
					// must offer a public no-argument constructor and parser(UserContext, String)
					// returning a ResponseObject, and a new instance is created for each call.
					Class mainClass = ClassReflect.forName(formatter, profile.getAppContext().getId());
					Method execute = mainClass.getMethod("parser", new Class[] { UserContext.class, String.class });
					ResponseObject ro = (ResponseObject) execute.invoke(mainClass.newInstance(),
							new Object[] { getContext(), message.getNotifyContent() });
					// A formatter error message is shown as the content, and the overall response
					// stays OK.
					if (ro.isErr()) {
						result.put("content", ro.getMsg());
					} else {
						// Unlike the plain branch, formatter output keeps its line breaks as they
						// are.
						String notifyContent = ro.get("content") == null ? "" : ro.get("content").toString();
						notifyContent = ReplaceKey.replaceI18NTag(profile.getAppContext().getId(),
								getContext().getLanguage(), notifyContent, "<I18N#");

						notifyContent = NotificationDataUtil.formaterAtSomeone(notifyContent);
						result.put("content", notifyContent);
						JSONArray buttons = new JSONArray();
						// Buttons are serialised and parsed again so that any list or array shape
						// becomes a JSONArray; a missing buttons entry gives a length of zero and
						// an empty button list.
						JSONArray btns = JSONArray.parseArray(JSON.toJSONString(ro.get("buttons")));
						int len = btns != null ? btns.size() : 0;
						for (int i = 0; i < len; i++) {
							JSONObject btn = btns.getJSONObject(i);
							if (btn.containsKey("action")) {
								RuleAPI ruleApi = SDK.getRuleAPI();
								// A button action is evaluated as an @-script under the current
								// user's context before it is sent.
								btn.put("action", ruleApi.executeAtScript(btn.getString("action"), getContext()));
							}
							// Missing functionId and functionName become empty strings, and the
							// name is then looked up as an i18n key of the notification app.
							String functionId = btn.get("functionId") == null ? "" : btn.getString("functionId");
							String functionName = btn.get("functionName") == null ? ""
									: btn.getString("functionName");
							btn.put("functionId", functionId);
							btn.put("functionName",
									I18nRes.findValue("com.evvalio.apps.notification", functionName));
							buttons.add(btn);
						}
						result.put("buttons", buttons);
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					result.err(I18nRes.findValue("com.evvalio.apps.notification", "未找到格式化处理类") + "["
							+ formatter + "]");
					return result.toString();
				} catch (Exception e) {
					e.printStackTrace();
					result.err(I18nRes.findValue("com.evvalio.apps.notification", "格式化内容出错") + "["
							+ formatter + "]：" + e.getMessage());
					return result.toString();
				}
			}
			JSONObject msgJson = NotificationDataUtil.message2JSON(message, getContext());
			// Sender details (photo, name, department) are added only when the message has a
			// non-blank owner id.
			if (!UtilString.isEmptyByTrim(message.getOwnerId())) {
				PortalAPI portalApi = SDK.getPortalAPI();
				ORGAPI orgApi = SDK.getORGAPI();
				msgJson.put("photo", portalApi.getUserPhoto(getContext(), message.getOwnerId()));
				UserModel user = UserCache.getModel(message.getOwnerId());
				String userName = "";
				String deptName = "";
				if (user != null) {
					userName = orgApi.getUserNames(message.getOwnerId());
					DepartmentModel dept = orgApi.getDepartmentById(user.getDepartmentId());
					deptName = dept.getName();
				} else {
					// If the owner's account is no longer in the cache, a placeholder name is
					// shown and the department stays empty.
					userName = "用户不存在";
				}
				msgJson.put("userName", userName);
				msgJson.put("departmentName", deptName);
			}
			result.put("message", msgJson);
			// The app profile is returned with the message so the client can show details of the
			// app that sent it.
			result.put("profile", NotificationDataUtil.record2JSON(profile, getContext()));
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	/**
	 * 将消息标记为已读并移入历史；id为^^^all时交由ReadAllMessage处理.
	 */
	private NotificationMessageModel readMsg(String id, String registerId) throws Exception {
		try {
			NotificationMessageModel message = ActiveNotificationMessageCache.getModel(id);
			// The message is only accepted if it targets the current user; otherwise it is handled
			// as not found and nothing is changed.
			if (message != null && !getContext().getUID().equals(message.getTargetId())) {
				message = null;
			}
			// The ^^^all check runs after the lookup, so the returned value is whatever that
			// lookup found for the literal id. The session id comes from DispatcherRequest's user
			// context, not from getContext().
			if (id.equals("^^^all")) {
				ReadAllMessage r = new ReadAllMessage();
				Map<String, Object> params = new HashMap();
				params.put("sid", DispatcherRequest.getUserContext().getSessionId());
				r.call(params);
				return message;
			}
			// Marking read sets the flag and read time, puts the message in history, removes it
			// from the active cache, and then notifies devices.
			if (message != null) {
				message.setReaded(true);
				message.setReadTime(new Timestamp(System.currentTimeMillis()));
				NotificationCfgModel cfg = NotificationCfgCache.getModel(registerId);
				// When the app stores messages, history is updated only if the DAO reports exactly
				// one updated row; the removal from the active cache happens either way.
				if ((cfg != null) && (cfg.isStore())) {
					NotificationMessageDao dao = new NotificationMessageDao();
					int ret = dao.update(message);
					if (ret == 1) {
						HistoryNotificationMessageCache.putModel(message);
					}
				} else {
					HistoryNotificationMessageCache.putModel(message);
				}
				ActiveNotificationMessageCache.removeById(message.getId());

				// The device read notice is sent only when the target user has at least one
				// registered device.
				if (DeviceCache.getDeviceListByUid(message.getTargetId()).size() > 0) {
					DeviceControl.readNotification(message.getTargetId(), message.getId());
				}
			}
			return message;
		} catch (Exception e) {
			// Any failure is rethrown wrapped in a checked Exception, which the public actions
			// turn into an error response.
			throw new Exception(e);
		}
	}

	/**
	 * Same sequence as readMsg(id, registerId), except that the ^^^all id goes to
	 * ReadAllMessage.callAll.
	 */
	private NotificationMessageModel readAllMsg(String id, String registerId) throws Exception {
		try {
			NotificationMessageModel message = ActiveNotificationMessageCache.getModel(id);
			if (message != null && !getContext().getUID().equals(message.getTargetId())) {
				message = null;
			}
			if (id.equals("^^^all")) {
				ReadAllMessage r = new ReadAllMessage();
				Map<String, Object> params = new HashMap();
				params.put("sid", DispatcherRequest.getUserContext().getSessionId());
				r.callAll(params);
				return message;
			}

			if (message != null) {
				message.setReaded(true);
				message.setReadTime(new Timestamp(System.currentTimeMillis()));
				NotificationCfgModel cfg = NotificationCfgCache.getModel(registerId);
				if ((cfg != null) && (cfg.isStore())) {
					NotificationMessageDao dao = new NotificationMessageDao();
					int ret = dao.update(message);
					if (ret == 1) {
						HistoryNotificationMessageCache.putModel(message);
					}
				} else {
					HistoryNotificationMessageCache.putModel(message);
				}
				ActiveNotificationMessageCache.removeById(message.getId());

				if (DeviceCache.getDeviceListByUid(message.getTargetId()).size() > 0) {
					DeviceControl.readNotification(message.getTargetId(), message.getId());
				}
			}
			return message;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	/**
	 * Takes the register id from the message itself and does no target-user check, so it marks any
	 * active message with this id as read.
	 */
	public NotificationMessageModel readMsg(String id) throws Exception {
		try {
			NotificationMessageModel message = ActiveNotificationMessageCache.getModel(id);
			if (message != null) {
				message.setReaded(true);
				message.setReadTime(new Timestamp(System.currentTimeMillis()));
				// The store setting is looked up from the message's own app registration.
				NotificationCfgModel cfg = NotificationCfgCache.getModel(message.getRegisterId());

				if ((cfg != null) && (cfg.isStore())) {
					NotificationMessageDao dao = new NotificationMessageDao();
					int ret = dao.update(message);
					if (ret == 1) {
						HistoryNotificationMessageCache.putModel(message);
					}
				} else {
					HistoryNotificationMessageCache.putModel(message);
				}
				ActiveNotificationMessageCache.removeById(message.getId());

				if (DeviceCache.getDeviceListByUid(message.getTargetId()).size() > 0) {
					DeviceControl.readNotification(message.getTargetId(), message.getId());
				}
			}
			return message;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}

	public String loadUnReadMsgAmount() {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// Returns only the number of unread messages for the current user, without loading
			// them.
			int amount = ActiveNotificationMessageCache.getCountsOfTarget(getContext().getUID());
			result.put("amount", amount);
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}

	public String loadUnReadMsg() {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			PortalAPI portalApi = SDK.getPortalAPI();
			// The session is refreshed before the unread messages are read.
			portalApi.refreshSession(getContext().getSessionId());

			int amount = ActiveNotificationMessageCache.getCountsOfTarget(getContext().getUID());
			result.put("amount", amount);
			List<NotificationMessageModel> unReadList = ActiveNotificationMessageCache
					.loadListOfTarget(getContext().getUID());
			// Unlike the paged list, all unread messages are returned, built with
			// message2JSONDetail.
			result.put("list", NotificationDataUtil.message2JSONDetail(unReadList, getContext()));
		} catch (Exception e) {
			e.printStackTrace();
			result.err(e.getMessage());
		}
		return result.toString();
	}
}
