/*
 * Relays collaborative edits by long polling. addRealtimeEvents builds one event from a page's
 * change, queues it on every ListenClient registered for the file, and wakes waiters with
 * notifyAll on the CoeListenCacheManager singleton. listen registers the calling page and drains
 * its queue. If the queue is empty, it waits on that same monitor until it is notified or
 * REALTIME_LISTEN_TIME seconds pass, and rechecks its queue after each wakeup. Both sides must
 * lock the same manager instance for the wakeup to reach the waiting listen calls.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.realtime.web;

import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.realtime.manage.CoeListenCacheManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.realtime.model.ListenClient;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

/**
 * 设计器协作消息：一个页面的修改（addRealtimeEvents）推送给同一文件的其他页面，
 * 各页面以listen轮询取得
 */
public class CoeRealtimeWeb extends ActionWeb {
    private final UserContext _uc;

    public CoeRealtimeWeb(UserContext uc) {
        super(uc);
        this._uc = uc;
    }

    /**
     * params：uuid文件ID、action、messages、clientId来源页面；action为leave时该用户离开文件
     */
    public void addRealtimeEvents(Map<String, String> params) {
        String uuid = params.get("uuid");
        CoeListenCacheManager manager = CoeListenCacheManager.getInstance();
        Map<String, ListenClient> users = manager.getCollaborationUsers(uuid);
        // For "leave", removes the user from the file, using params' userId when present and
        // otherwise the session UID. The event is still broadcast afterwards, so other pages
        // receive the leave action.
        if ("leave".equals(params.get("action"))) {
            manager.remove(uuid, params.get("userId") == null ? _uc.getUID() : params.get("userId"));
        }
        // No registered users for the file means no one is listening, so nothing is queued or
        // notified.
        if (users == null) {
            return;
        }
        JSONObject event = new JSONObject();
        event.put("action", params.get("action"));
        event.put("clientId", params.get("clientId"));
        // The sender's identity comes from the session, not from params.
        event.put("userId", _uc.getUID());
        event.put("userName", _uc.getUserName());
        String messages = params.get("messages");
        // messages is parsed from JSON text, so listeners receive structured data rather than a
        // string. A missing parameter stays null.
        event.put("messages", messages == null ? null : JSON.parse(messages));
        if (params.containsKey("title")) {
            event.put("title", params.get("title"));
        }
        for (ListenClient client : users.values()) {
            // clientId excludes only the page that sent the change; the same user's other pages
            // still receive it.
            client.addEvent(params.get("clientId"), event);
        }
        // notifyAll requires holding the monitor. It wakes every waiting listen call for every
        // file, and each one rechecks only its own queue.
        synchronized (manager) {
            manager.notifyAll();
        }
    }

    /**
     * 页面轮询：登记该页面，等到有消息或至多一个监听周期后返回这期间的消息
     */
    public String listen(String clientId, String userId, String name, String subject, String listenTime) {
        CoeListenCacheManager manager = CoeListenCacheManager.getInstance();
        ListenClient client = manager.getOrCreate(subject, userId, name);
        // Registers the page before draining, so events added from this point on are queued for
        // it.
        client.touch(clientId);
        // The constant is in seconds. For example, a value of 30 gives a deadline 30000 ms from
        // now.
        long deadline = System.currentTimeMillis() + CoeDesignerConstant.REALTIME_LISTEN_TIME * 1000L;
        List<JSONObject> events = client.takeEvents(clientId);
        synchronized (manager) {
            // The loop covers spurious wakeups and notifies meant for other files, re-waiting
            // until this page has events or time runs out.
            while (events.isEmpty() && System.currentTimeMillis() < deadline) {
                try {
                    // The wait time is kept at least 1 ms because wait(0) would block with no
                    // timeout.
                    manager.wait(Math.max(1, deadline - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns whatever was drained, which may be
                    // empty.
                    Thread.currentThread().interrupt();
                    break;
                }
                events = client.takeEvents(clientId);
            }
        }
        // Refreshes the page's time after the wait, so a long poll does not make the page look
        // idle to removeIdle.
        client.touch(clientId);
        JSONArray array = new JSONArray();
        array.addAll(events);
        Map<String, ListenClient> users = manager.getCollaborationUsers(subject);
        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("events", array);
        ro.put("listenTime", System.currentTimeMillis());
        // userNum counts distinct users registered for the file, not pages, and is 0 when the file
        // has no entry.
        ro.put("userNum", users == null ? 0 : users.size());
        return ro.toString();
    }
}
