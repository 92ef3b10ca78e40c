/*
 * Keeps a static registry of behavior profiles keyed by application name and calls the registered
 * classes by reflection. register adds a profile or replaces the one with the same name, and
 * getProfile finds a profile by scanning the list in order. callBehaviorClass resolves a profile
 * and checks that its app is active. It then builds the class through its no-arg constructor and
 * invokes getBehaviors(UserContext, List), returning the "behaviors" map of the response or null
 * on any failure.
 */
package com.evvalio.apps.workbench.eai;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.EAITaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class EAIBehaviorProfileManager {
	/**
	 * Shared by all callers. Only register adds to the list, and it replaces an entry rather than
	 * appending when the name already exists, so each application name appears at most once.
	 */
	private static List<EAIBehaviorProfile> _list = new ArrayList<EAIBehaviorProfile>();

	/**
	 * 私有化,防止实例化
	 */
	private EAIBehaviorProfileManager() {
	}


	/**
	 * 注册一个外部应用
	 * 
	 * @param app
	 * @param applicationName
	 * @param behaviorClass
	 */
	public static void register(AppContext app, String applicationName, String behaviorClass) {
		EAIBehaviorProfile profile = new EAIBehaviorProfile();
		profile.setAppContext(app);
		profile.setApplicationName(applicationName);
		profile.setBehaviorClass(behaviorClass);
		boolean isUpdate = false;
		for (EAIBehaviorProfile p : _list) {
			// Names are matched exactly and case-sensitively. The replacement takes the old
			// entry's position in the list.
			if (p.getApplicationName().equals(profile.getApplicationName())) {
				// Breaking right after set ends the scan, so only the first matching entry is
				// replaced.
				_list.set(_list.indexOf(p), profile);
				isUpdate = true;
				SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench"),
						"EAI[" + profile.getApplicationName() + "]行为重新被注册");
				break;
			}
		}
		if (!isUpdate) {
			_list.add(profile);
			SDK.getAppAPI().info(SDK.getAppAPI().getAppContext("com.evvalio.apps.workbench"),
					"EAI[" + profile.getApplicationName() + "]行为注册成功");
		}

	}

	/**
	 * 按名称查找已注册的外部应用
	 * 
	 * @param applicationName
	 * @return
	 */
	public static EAIBehaviorProfile getProfile(String applicationName) {
		for (EAIBehaviorProfile p : _list) {
			// A null name matches no entry here and yields null.
			if (p.getApplicationName().equals(applicationName)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 
	 * @param applicationName
	 *            EAI常量名称
	 * @param instances
	 *            EAI实例数据
	 * @return 行为类返回的behaviors,失败时为null
	 */
	public static Map<String, Map<String, String>> callBehaviorClass(UserContext context, String applicationName,
			List<EAITaskInstance> instances) {
		EAIBehaviorProfile profile = getProfile(applicationName);
		if (profile == null) {
			return null;
		}
		// An inactive owning app returns null just as an unregistered name does, so callers cannot
		// tell the two cases apart.
		if (!SDK.getAppAPI().isActive(profile.getAppContext().getId())) {
			return null;
		}
		// 初始化外部类
        Constructor<?> cons = null;

        try {
            Class[] parameterTypes = new Class[]{};
            // Resolving the constructor first means a missing class or constructor is logged
            // against the owning app and ends the call before anything is invoked.
            cons = ClassReflect.getConstructor(profile.getBehaviorClass(), parameterTypes, profile.getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
            SDK.getAppAPI().err(profile.getAppContext(), profile.getBehaviorClass() + "--" + e.toString());
            return null;

        }

        // 调用外部类
        try {

            Class behaviorClass = profile.getAppContext().getBindClassLoader().loadClass(profile.getBehaviorClass());
            Object obj = cons.newInstance();
            // getBehaviors must be public and must take exactly (UserContext, List). The method is
            // looked up on the class loaded by the app's bound class loader.
            Method execute = behaviorClass.getMethod("getBehaviors", UserContext.class, List.class);
            ResponseObject ro = (ResponseObject) execute.invoke(obj, context, instances);
            // A null response, or one that is not ok, counts as having no behaviors.
            if (ro == null || !ro.isOk()) {
                return null;
            }
            // This cast is unchecked, so a stored value of another type is not rejected here. Any
            // mismatch only shows up where the caller reads the map.
            return (Map<String, Map<String, String>>) ro.get("behaviors");
        } catch (Exception e) {
        	 e.printStackTrace();
             // This catches exceptions from class loading, instantiation and the invoked method
             // itself, which arrive wrapped by reflection. They are logged against the owning app,
             // and the method then returns null.
             SDK.getAppAPI().err(profile.getAppContext(),
                     profile.getBehaviorClass() + "--"+e.toString());
        }

        return null;
}
}
