/*
 * A process-wide singleton holds shared state for relation-change notices in the designer. That
 * state is concurrent maps of changed shapes per file, copied shape info per user, and watched
 * file IDs with their start times. The getters expose these maps directly, so callers change them
 * in place. A volatile flag and the instance's monitor form a simple signal: awaitRes blocks up to
 * a timeout until setFlag(true) wakes it.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.manager;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 设计器中图形关联修改的实时通知：eventMap按文件记下被修改的图形，listen请求在awaitRes中等待，
 * setFlag(true)时唤醒
 */
public class DesignerRelationShapeCacheManager {
    /**
     * Created when the class loads, so getInstance needs no locking.
     */
    private static DesignerRelationShapeCacheManager instance = new DesignerRelationShapeCacheManager();

    // 文件ID -> 修改过的图形
    private final Map<String, Set<JSONObject>> eventMap = new ConcurrentHashMap<String, Set<JSONObject>>();
    // 用户 -> 复制的图形信息
    private final Map<String, Map<String, Object>> shapemap = new ConcurrentHashMap<String, Map<String, Object>>();
    // 被监听的文件ID -> 开始监听的时间
    private final Map<String, Long> uuidSet = new ConcurrentHashMap<String, Long>();
    /**
     * volatile lets isFlag see the latest value without taking the lock. The flag stays true until
     * setFlag(false), so awaitRes returns at once while it is set.
     */
    private volatile boolean flag = false;
    private final String shapeGroupId = "";

    private DesignerRelationShapeCacheManager() {
    }

    public static DesignerRelationShapeCacheManager getInstance() {
        return instance;
    }

    public Map<String, Set<JSONObject>> getEventMap() {
        return eventMap;
    }

    public Map<String, Map<String, Object>> getShapemap() {
        return shapemap;
    }

    public Map<String, Long> getUuidSet() {
        return uuidSet;
    }

    public boolean isFlag() {
        return flag;
    }

    /**
     * 置为true时唤醒所有在awaitRes中等待的监听
     */
    public synchronized void setFlag(boolean flag) {
        this.flag = flag;
        // Only a true value notifies; setting false wakes no one.
        if (flag) {
            notifyAll();
        }
    }

    public String getShapeGroupId() {
        return shapeGroupId;
    }

    /**
     * 最多等待millis毫秒，期间setFlag(true)即返回
     */
    public synchronized void awaitRes(long millis) {
        // Tracks the remaining time after each wakeup, so early or spurious wakeups cannot stretch
        // the total wait. For example, with millis 5000 and a wakeup at 2000 ms, it waits 3000 ms
        // more.
        long deadline = System.currentTimeMillis() + millis;
        long left = millis;
        // With millis zero or negative the loop never runs. The left > 0 check also stops wait(0),
        // which would block indefinitely.
        while (!flag && left > 0) {
            try {
                wait(left);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting further.
                Thread.currentThread().interrupt();
                return;
            }
            left = deadline - System.currentTimeMillis();
        }
    }
}
