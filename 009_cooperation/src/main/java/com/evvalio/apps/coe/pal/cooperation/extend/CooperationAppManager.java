/*
 * Keeps a static in-memory registry of extension app profiles that other apps fill through
 * register, where a later entry with the same id replaces the earlier one. getProfile looks up one
 * entry, and getList returns the active ones sorted by title for ListApps. signalTeamDeleted
 * starts one SignalTeamDeleted thread for each active profile that names a deleted-class.
 */
package com.evvalio.apps.coe.pal.cooperation.extend;

import com.evvalio.apps.coe.pal.cooperation.constant.Constant;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

/**
 * 流程组App扩展管理器
 */
public final class CooperationAppManager {

    private CooperationAppManager() {
    }

    /**
     * Keeps registration order; entries are only added or replaced, never removed, so inactive
     * apps stay here and are filtered out when read.
     */
    private static List<CooperationAppProfile> _list = new ArrayList<CooperationAppProfile>();

    /**
     * 流程组扩展App注册方法
     *
     * @param app  App上下文
     * @param id   标识
     * @param title App标题(用在展现在标签上显示),为空自动取app名称
     * @param desc App简介
     * @param deletedClass 流程组的小组被删除,系统将反射调用deletedClass的execute方法,传递小组ID.
     */
    public static void register(AppContext app, String id, String title, String desc, String deletedClass) {
        CooperationAppProfile profile = new CooperationAppProfile();
        //deletedClass不设置就默认为空.
        profile.setDeletedClass(deletedClass);
        profile.setId(id);
        profile.setTitle(title);
        profile.setDesc(desc);
        profile.setAppContext(app);
        boolean isUpdate = false;
        for (int i = 0; i < _list.size(); i++) {
            CooperationAppProfile p = _list.get(i);
            // Ids are compared through getId, which falls back to the app id when id is empty, so
            // two registrations from one app with no id replace each other.
            if (p.getId().equals(profile.getId())) {
                _list.set(i, profile);
                isUpdate = true;
                SDK.getAppAPI().info(SDK.getAppAPI().getAppContext(Constant.APP_ID),"扩展App["+profile.getTitle()+"]重新被注册");
                break;
            }
        }
        if(!isUpdate) {
            _list.add(profile);
            SDK.getAppAPI().info(SDK.getAppAPI().getAppContext(Constant.APP_ID),"扩展App["+profile.getTitle()+"]注册成功");
        }
    }

    /**
     * 获取App Profile
     */
    public static CooperationAppProfile getProfile(String id) {
        for (CooperationAppProfile p : _list) {
            if (p.getId().equals(id)) {
                return p;
            }
        }
        // Null when no profile has this id; unlike getList, this returns profiles of inactive apps
        // too.
        return null;
    }

    /**
     * 列出已注册且已激活的扩展App,按标题排序
     */
    public static List<CooperationAppProfile> getList() {
        List<CooperationAppProfile> list = new ArrayList<CooperationAppProfile>();
        for (CooperationAppProfile p : _list) {
            if (SDK.getAppAPI().isActive(p.getAppContext().getId())) {
                list.add(p);
            }
        }

        // Sorts a copy, so _list keeps registration order. compareTo is case-sensitive, so for
        // example "Zeta" sorts before "alpha", and a missing title sorts by the app name.
        list.sort((c1, c2) ->  c1.getTitle().compareTo(c2.getTitle()));

        return list;
    }


    /**
     * 反射调用 类全名 中的 execute 方法,将小组的ID传递给execute方法
     */
    public static void signalTeamDeleted(String teamId){
        for (CooperationAppProfile p : _list){
            if (!UtilString.isEmpty(p.getDeletedClass()) && SDK.getAppAPI().isActive(p.getAppContext().getId())) {
                SignalTeamDeleted signal = new SignalTeamDeleted(p,teamId);
                // Each notification runs on its own thread and this method returns without
                // waiting, so failures show up only in the app log written by SignalTeamDeleted.
                Thread signalThread = new Thread(signal);
                signalThread.setName("com.evvalio.apps.coe.cooperation Thread(Signal Team Deleted)-" + p.getTitle());
                signalThread.start();
            }
        }
    }

}
