/*
 * Keeps a registry of extension apps for the collaboration space in one static list of
 * TeamAppProfile entries. register inserts a profile, or replaces an existing one with the same id
 * in place. The id is derived from the app id and title. Lookups scan the list in order. getList
 * and both call paths skip profiles whose owning app is not active. callMainClass builds the
 * extension's main class by reflection with a UserContext and returns its getHome HTML.
 * signalTeamDeleted starts one thread per qualifying extension to run its deleted handler.
 */
package com.evvalio.apps.network.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.htmlframework.AlertWindow;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TeamAppManager {
	private static final Logger LOGGER = LoggerFactory.getLogger(TeamAppManager.class);
	/**
	 * Shared by every static method here. Only register adds to it, and it replaces any entry with
	 * a matching id, so each id appears at most once and keeps its first insertion position.
	 */
	private static List<TeamAppProfile> _list;
	static {
		_list = new ArrayList<TeamAppProfile>();
	}

	private TeamAppManager() {

	}

	/**
	 * 注册一个扩展App
	 * 
	 * @param app
	 *            扩展App的AppContext资源对象
	 * @param title
	 *            扩展的主功能名
	 * @param mainClass
	 *            扩展App中主功能的类(构造方法接收UserContext，并实现方法:public String
	 *            getHome(String teamId))
	 * @param icon
	 *            图标名
	 * @param desc
	 *            说明
	 * @param deletedClass
	 *            团队在被删除后需要执行的事件程序(Class继承于Object，并实现方法:public void execute(String
	 *            teamId))
	 * @param subApps
	 *            子功能项id
	 */
	public static void register(AppContext app, String title, String mainClass, String icon, String desc,
			String deletedClass, String subApps) {
		TeamAppProfile profile = new TeamAppProfile();
		profile.setDeletedClass(deletedClass);
		profile.setMainClass(mainClass);
		profile.setTitle(title);
		profile.setIcon(icon);
		profile.setDesc(desc);
		profile.setSubApps(subApps);
		profile.setAppContext(app);
		// Registering the same app id and title again yields the same digest id, so the new
		// profile overwrites the old one at the same index and is not appended.
		boolean isUpdate = false;
		for (TeamAppProfile p : _list) {
			if (p.getId().equals(profile.getId())) {
				_list.set(_list.indexOf(p), profile);
				isUpdate = true;
				SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"), "扩展App[" + profile.getTitle() + "]重新被注册");
				break;
			}
		}
		if (!isUpdate) {
			_list.add(profile);
			SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.network"), "扩展App[" + profile.getTitle() + "]注册成功");
		}
	}

	/**
	 * 根据扩展ID获取扩展App的简要信息对象
	 */
	public static TeamAppProfile getProfile(String id) {
		for (TeamAppProfile p : _list) {
			// Only the argument is trimmed, so " _abc " matches a stored "_abc". A null argument
			// throws here.
			if (p.getId().equals(id.trim())) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 根据扩展App的AppId和扩展App的功能名获取扩展App的简要信息对象
	 */
	public static TeamAppProfile getProfile(String appId, String title) {
		for (TeamAppProfile p : _list) {
			// getTitle falls back to the app name when no title was set, so searching by the app's
			// name finds a profile registered with an empty title.
			if (p.getAppContext().getId().equals(appId) && p.getTitle().equals(title)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 获取已启用的扩展接口列表
	 */
	public static List<TeamAppProfile> getList() {
		// A fresh list is returned, so callers can change it without touching the registry.
		List<TeamAppProfile> list = new ArrayList<TeamAppProfile>();
		for (TeamAppProfile p : _list) {
			if (SDK.getAppAPI().isActive(p.getAppContext().getId())) {
				list.add(p);
			}
		}
		return list;
	}

	// 获取扩展App在协作空间查看时候的HTML。
	public static String callMainClass(UserContext context, String extendAppProfileId, String teamId) {
		TeamAppProfile profile = getProfile(extendAppProfileId);
		// The checks run in order: missing profile, then inactive app, then reflection. Each
		// failure returns a warning page instead of throwing.
		if (profile == null) {
			return AlertWindow.getWarningMessagePage("警告", "要执行的应用已不存在");
		}
		if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
			return AlertWindow.getWarningMessagePage("警告", "要执行的应用暂停使用");
		}

		Constructor<?> cons = null;
		try {
			Class<?>[] parameterTypes = new Class[1];
			parameterTypes[0] = UserContext.class;
			// The main class must have a constructor that takes exactly one UserContext, resolved
			// through ClassReflect with the extension's own app context.
			cons = ClassReflect.getConstructor(profile.getMainClass(), parameterTypes, profile.getAppContext());
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			SDK.getAppAPI().err(profile.getAppContext(), profile.getMainClass() + "--" + e.toString());
			return AlertWindow.getWarningMessagePage("警告", e.toString());
		}

		try {
			Class<?> mainClass = cons.getDeclaringClass();
			Object obj = (Object) cons.newInstance(new Object[] { context });
			// getMethod finds only public methods, so getHome(String) must be public. A return
			// value that is not a String raises ClassCastException, which is shown as a warning
			// page.
			Method execute = mainClass.getMethod("getHome", new Class[] { String.class });
			return (String) execute.invoke(obj, new Object[] { teamId });
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			SDK.getAppAPI().err(profile.getAppContext(), profile.getMainClass() + "--" + e.toString());
			return AlertWindow.getWarningMessagePage("警告", e.toString());
		}
	}

	/**
	 * 当协作空间被删除后，通知所有扩展主App进行处理
	 */
	public static void signalTeamDeleted(String teamId) {
		for (TeamAppProfile p : _list) {
			// getDeletedClass turns null into "", so profiles registered without a handler are
			// skipped, as are those whose app is inactive.
			if (!UtilString.isEmpty(p.getDeletedClass()) && SDK.getAppAPI().isActive(p.getAppContext().getId())) {
				SignalTeamDeleted signal = new SignalTeamDeleted(p, teamId);
				Thread signalThread = new Thread(signal);
				signalThread.setName("com.evvalio.apps.network Thread(Signal Team Deleted)-" + p.getTitle());
				// The threads are not joined, so this method returns before any handler finishes,
				// and the handlers run concurrently with each other.
				signalThread.start();
			}
		}
	}
}
