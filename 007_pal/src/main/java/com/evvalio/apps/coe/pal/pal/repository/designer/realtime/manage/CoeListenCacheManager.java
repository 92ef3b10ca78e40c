/*
 * Tracks which users have each designer file open and, when run as a timer task, drops users whose
 * pages stopped listening. The map has two concurrent levels: file ID to user ID to ListenClient.
 * getOrCreate builds both levels on demand. remove and run delete a file's entry once it has no
 * users left.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.realtime.manage;

import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.realtime.model.ListenClient;

import java.util.Iterator;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设计器协作：按文件记下正在打开它的用户（ListenClient）；作为定时任务清除不再监听的页面
 */
public class CoeListenCacheManager extends TimerTask {
    /**
     * Eagerly created singleton; the private constructor prevents other instances.
     */
    private static CoeListenCacheManager instance = new CoeListenCacheManager();

    // 文件ID -> (用户ID -> 用户)
    private final Map<String, Map<String, ListenClient>> clients = new ConcurrentHashMap<String, Map<String, ListenClient>>();

    private CoeListenCacheManager() {
    }

    public static CoeListenCacheManager getInstance() {
        return instance;
    }

    /**
     * 正在打开文件的用户，没有时为null
     */
    public Map<String, ListenClient> getCollaborationUsers(String uuid) {
        return clients.get(uuid);
    }

    public ListenClient getOrCreate(String uuid, String userId, String name) {
        // computeIfAbsent at both levels makes concurrent first calls share one map and one
        // client. The name is used only when the client is first created.
        Map<String, ListenClient> users = clients.computeIfAbsent(uuid, k -> new ConcurrentHashMap<String, ListenClient>());
        return users.computeIfAbsent(userId, k -> new ListenClient(userId, name));
    }

    public void remove(String uuid, String userId) {
        Map<String, ListenClient> users = clients.get(uuid);
        if (users != null) {
            users.remove(userId);
            // Dropping empty inner maps means a file whose last user left reads as null in
            // getCollaborationUsers.
            if (users.isEmpty()) {
                clients.remove(uuid);
            }
        }
    }

    /**
     * 两个监听周期内没有再监听的页面视为已离开
     */
    @Override
    public void run() {
        // The cutoff is two listen periods back, converted from seconds to milliseconds. With a
        // REALTIME_LISTEN_TIME of 5, lastTime is now minus 10000 ms.
        long lastTime = System.currentTimeMillis() - 2L * CoeDesignerConstant.REALTIME_LISTEN_TIME * 1000;
        for (Iterator<Map.Entry<String, Map<String, ListenClient>>> it = clients.entrySet().iterator(); it.hasNext();) {
            Map<String, ListenClient> users = it.next().getValue();
            users.values().removeIf(client -> !client.removeIdle(lastTime));
            if (users.isEmpty()) {
                // Removing through the iterator is allowed on a ConcurrentHashMap while other
                // threads keep adding entries.
                it.remove();
            }
        }
    }
}
