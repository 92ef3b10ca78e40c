/*
 * Keeps attachment records (UpfileModel) in memory keyed by their uuid, with an index that groups
 * them by pl_uuid. The cache instance comes from CacheManager and is filled in bulk by load(),
 * which reads every record through UpFileDao. Static helpers store or remove single entries,
 * remove every entry of a pl_uuid (optionally only those of one type), and read the entries of a
 * pl_uuid, optionally narrowed by type or shape ids. Every reader goes through getByPlUuid, which
 * returns the entries newest first and breaks ties by file name.
 */
package com.evvalio.apps.coe.pal.pal.repository.upfile.cache;

import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PALUpfileCache extends Cache<String, UpfileModel> {

    private final static Logger LOGGER = LoggerFactory.getLogger(PALUpfileCache.class);

    public PALUpfileCache(CachePluginProfile profile) {
        super(profile);
         // Registers the pl_uuid index that every group lookup in this class queries by passing
         // PALUpfileCacheIndex1.class.
         registeIndex(PALUpfileCacheIndex1.class, new PALUpfileCacheIndex1());
    }

    /**
     * The static helpers below fetch the cache through this lookup on each call rather than
     * holding an instance.
     */
    public static PALUpfileCache getCache() {
        return CacheManager.getCache(PALUpfileCache.class);
    }

    /**
     * 插入数据
     *
     * @param model
     */
    public static void putModel(UpfileModel model) {
        // A null model is rejected with an AWSException carrying a localized message; otherwise
        // the model is stored under its own uuid.
        if (model == null) {
            String msg = I18nRes.findValue("com.evvalio.apps.coe.pal", "附件") + "model" + I18nRes.findValue("com.evvalio.apps.coe.pal", "不允许为空");
            throw new AWSException(msg);
        }
        getCache().put(model.getUuid(), model);
    }

    /**
     * 删除数据
     *
     * @param uuid
     */
    public static void removeById(String uuid) {
        // StringUtils.isEmpty treats both null and "" as empty, so both are rejected here.
        if (StringUtils.isEmpty(uuid)) {
            throw new AWSException(I18nRes.findValue("com.evvalio.apps.coe.pal", "附件") + "uuid" + I18nRes.findValue("com.evvalio.apps.coe.pal", "不允许为空"));
        }
        getCache().remove(uuid);
    }

    /**
     * 获取所有数据
     *
     * @param plUuid
     * @return
     */
    public static List<UpfileModel> getByPlUuid(String plUuid) {
        // The indexed entries for this pl_uuid are copied into a list so the result can be sorted
        // in place without touching the cache.
        List<UpfileModel> upfileModels = iteratorToList(getCache().getByIndex(PALUpfileCacheIndex1.class, plUuid));
        // An empty group returns Collections.emptyList(), which is immutable, so callers must not
        // add to the returned list.
        if (upfileModels.isEmpty()) {
            return Collections.emptyList();
        }
        upfileModels.sort(new UpfileComparator());
        return upfileModels;
    }

    /**
     * 从缓存中删除
     *
     * @param plUuid
     * @param type
     */
    public static void removeByPlIdAndType(String plUuid, String type) {
        // Null arguments return quietly, unlike putModel and removeById, which throw.
        if (plUuid == null || type == null) {
            return;
        }
        Iterator<UpfileModel> iter = getCache().getByIndex(PALUpfileCacheIndex1.class, plUuid);
        while (iter.hasNext()) {
            UpfileModel next = iter.next();
            // The type match uses equals, so it is exact and case-sensitive.
            if (next.getType().equals(type)) {
                getCache().remove(next.getUuid());
            }
        }
    }

    /**
     * 从缓存中删除
     *
     * @param plUuid
     */
    public static void removeByPlId(String plUuid) {
        if (plUuid == null) {
            return;
        }
        // Every entry indexed under this pl_uuid is removed by its uuid, whatever its type.
        Iterator<UpfileModel> iter = getCache().getByIndex(PALUpfileCacheIndex1.class, plUuid);
        while (iter.hasNext()) {
            UpfileModel next = iter.next();
            getCache().remove(next.getUuid());
        }
    }

    /**
     * 通过plUuid和fileType获取缓存数据
     *
     * @param plUuid
     * @param type
     * @return
     */
    public static List<UpfileModel> getByPlUuidAndType(String plUuid, String type) {
        // An empty group yields the immutable empty list; otherwise the entries whose type equals
        // the given one are kept and sorted again with the same comparator.
        List<UpfileModel> listByPlUuid = getByPlUuid(plUuid);
        if (listByPlUuid.isEmpty()) {
            return Collections.emptyList();
        }
        listByPlUuid = listByPlUuid.stream()
                .filter(item -> type.equals(item.getType()))
                .sorted(new UpfileComparator())
                .collect(Collectors.toList());
        return listByPlUuid;
    }

    /**
     * 通过plUuid和shapeId获取缓存数据
     *
     * @param plUuid
     * @param shapeIds
     * @return
     */
    public static List<UpfileModel> getByPlUuidAndShapeIds(String plUuid, List<String> shapeIds) {
        // A null or empty pl_uuid, or a null or empty shape id list, returns the empty list
        // without reading the cache.
        if (UtilString.isEmpty(plUuid) || shapeIds == null || shapeIds.isEmpty()) {
            return Collections.emptyList();
        }
        List<UpfileModel> listByPlUuid = getByPlUuid(plUuid);
        if (listByPlUuid.isEmpty()) {
            return Collections.emptyList();
        }
        // Keeps entries whose shape_uuid is in shapeIds; for example, shapeIds [a, b] keeps
        // attachments on shape a or shape b.
        listByPlUuid = listByPlUuid.stream()
                .filter(item -> shapeIds.contains(item.getShape_uuid()))
                .sorted(new UpfileComparator())
                .collect(Collectors.toList());
        return listByPlUuid;
    }

    /**
     * 通过plUuid和shapeId获取缓存数据
     *
     * @param plUuid
     * @param shapeId
     * @return
     */
    public static List<UpfileModel> getByPlUuidAndShapeId(String plUuid, String shapeId) {
        if (UtilString.isEmpty(plUuid) || UtilString.isEmpty(shapeId)) {
            return Collections.emptyList();
        }
        List<UpfileModel> listByPlUuid = getByPlUuid(plUuid);
        if (listByPlUuid.isEmpty()) {
            return Collections.emptyList();
        }
        // No extra sort is applied here, but filtering keeps the newest-first order that
        // getByPlUuid already produced.
        return listByPlUuid.stream()
                .filter(item -> shapeId.equals(item.getShape_uuid()))
                .collect(Collectors.toList());
    }

    @Override
    protected void load() {
        load(this);
    }

    /**
     * Reads all records through UpFileDao and puts each one under its uuid, passing false as the
     * third argument; a null or empty result stores nothing and logs a count of 0.
     */
    protected void load(Cache<String, UpfileModel> cache) {
        UpFileDao upFileDao = new UpFileDao();
        List<UpfileModel> list = upFileDao.queryAll();
        if (list != null && list.size() > 0) {
            for (UpfileModel model : list) {
                cache.put(model.getUuid(), model, false);
            }
        }
        LOGGER.info("[{}]Cache加载CoE流程资产库附件配置 [{}个]",
                SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N(),
                list == null ? 0 : list.size()
        );
    }

    /**
     * Sorts newest first because createTime is compared from o2 to o1; equal times fall back to
     * ascending file name. For example, entries at 10:00 and 09:00 come out 10:00 first, and two
     * entries at 10:00 named b.doc and a.doc come out a.doc, then b.doc.
     */
    static class UpfileComparator implements Comparator<UpfileModel> {

        @Override
        public int compare(UpfileModel o1, UpfileModel o2) {
            int createTimeComparison = o2.getCreateTime().compareTo(o1.getCreateTime());
            if (createTimeComparison != 0) {
                return createTimeComparison;
            }
            return o1.getFileName().compareTo(o2.getFileName());
        }
    }

}
