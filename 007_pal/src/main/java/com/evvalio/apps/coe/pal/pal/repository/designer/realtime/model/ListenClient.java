/*
 * Tracks one user who has a file open in the designer: each listening page (client ID) has a
 * last-listen time and a queue of collaboration messages it has not yet received. touch registers
 * a page, addEvent queues a message for the user's other pages, takeEvents drains one page's
 * queue, and removeIdle drops pages that stopped listening. Every method that reads or changes the
 * two maps is synchronized on the instance, so the maps stay in step across request threads.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.realtime.model;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 正在设计器中打开某文件的一个用户：clientIds为其打开的页面（每页一个监听客户端），
 * events为尚未推送给各页面的协作消息
 */
public class ListenClient {
    private final String userId;
    private final String name;
    // 客户端ID -> 最近一次监听的时间
    private final Map<String, Long> clientTimes = new HashMap<String, Long>();
    // 客户端ID -> 待推送的消息
    private final Map<String, List<JSONObject>> events = new HashMap<String, List<JSONObject>>();

    public ListenClient(String userId, String name) {
        this.userId = userId;
        this.name = name;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    /**
     * 该用户打开此文件的页面数
     */
    public synchronized int getUserNum() {
        return clientTimes.size();
    }

    /**
     * Records the current time for the page and creates an empty queue the first time the page is
     * seen. An existing queue is kept, so messages queued between polls survive. A page that was
     * never touched has no queue, so addEvent skips it.
     */
    public synchronized void touch(String clientId) {
        clientTimes.put(clientId, System.currentTimeMillis());
        if (!events.containsKey(clientId)) {
            events.put(clientId, new ArrayList<JSONObject>());
        }
    }

    /**
     * 消息发给除来源客户端外的所有页面
     */
    public synchronized void addEvent(String fromClientId, JSONObject event) {
        // Only pages already in events receive the message, and every queue gets the same
        // JSONObject instance. For example, with pages A, B and C and fromClientId B, only A and C
        // get it.
        for (Map.Entry<String, List<JSONObject>> entry : events.entrySet()) {
            if (!entry.getKey().equals(fromClientId)) {
                entry.getValue().add(event);
            }
        }
    }

    /**
     * Swaps in a fresh list and hands the old one to the caller, so each queued message is
     * returned at most once. An unknown page or an empty queue gets a new empty list, and its map
     * entry is left as it was.
     */
    public synchronized List<JSONObject> takeEvents(String clientId) {
        List<JSONObject> list = events.get(clientId);
        if (list == null || list.isEmpty()) {
            return new ArrayList<JSONObject>();
        }
        events.put(clientId, new ArrayList<JSONObject>());
        return list;
    }

    /**
     * 去掉lastTime之前没有再监听的页面，返回是否还有页面
     */
    public synchronized boolean removeIdle(long lastTime) {
        // The comparison is strict, so a page whose last time equals lastTime is kept.
        clientTimes.entrySet().removeIf(e -> e.getValue() < lastTime);
        // Drops the queues of removed pages, so addEvent stops filling them.
        events.keySet().retainAll(clientTimes.keySet());
        return !clientTimes.isEmpty();
    }
}
