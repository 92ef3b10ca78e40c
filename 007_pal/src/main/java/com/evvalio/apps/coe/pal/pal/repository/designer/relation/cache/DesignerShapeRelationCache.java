/*
 * Holds every shape-attribute relation row in memory, keyed by row ID. load() fills it in full,
 * and putModel and removeById keep it current. Four list-valued indexes registered in the
 * constructor give lookups by file+attribute, file+shape, file+shape+attribute and target
 * file+target shape. The lookup methods build the same dash-joined strings that the index key
 * methods produce, and either return the index iterator or copy it into a new list. Index keys and
 * query keys must keep the same format, or lookups find nothing.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache;

import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.cache.ListValueIndex;
import com.evvalio.bpms.util.DBSql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 图形属性关联缓存（表APP_ACT_COE_PAL_SHAPE_RLAT），key为关联记录ID
 */
public class DesignerShapeRelationCache extends Cache<String, DesignerShapeRelationModel> {

    public DesignerShapeRelationCache(CachePluginProfile configuration) {
        super(configuration);
        // Each index class also serves as the handle passed to getByIndex, so the class used there
        // must match the one registered here.
        registeIndex(FileAttrIndex.class, new FileAttrIndex());
        registeIndex(FileShapeIndex.class, new FileShapeIndex());
        registeIndex(FileShapeAttrIndex.class, new FileShapeAttrIndex());
        registeIndex(RelationShapeIndex.class, new RelationShapeIndex());
    }

    /**
     * key:文件ID+属性ID
     */
    public static class FileAttrIndex extends ListValueIndex<String, DesignerShapeRelationModel> {
        @Override
        public String key(DesignerShapeRelationModel t) {
            // For example, fileId "f1" and attrId "a2" give "f1-a2". String concatenation writes a
            // null field as the text null.
            return t.getFileId() + "-" + t.getAttrId();
        }
    }

    /**
     * key:文件ID+图形ID
     */
    public static class FileShapeIndex extends ListValueIndex<String, DesignerShapeRelationModel> {
        @Override
        public String key(DesignerShapeRelationModel t) {
            return t.getFileId() + "-" + t.getShapeId();
        }
    }

    /**
     * key:文件ID+图形ID（文件属性为空）+属性ID
     */
    public static class FileShapeAttrIndex extends ListValueIndex<String, DesignerShapeRelationModel> {
        @Override
        public String key(DesignerShapeRelationModel t) {
            // For example, "f1-s3-a2"; the file-level form has an empty shape part.
            return t.getFileId() + "-" + t.getShapeId() + "-" + t.getAttrId();
        }
    }

    /**
     * key:关联文件ID+关联图形ID
     */
    public static class RelationShapeIndex extends ListValueIndex<String, DesignerShapeRelationModel> {
        @Override
        public String key(DesignerShapeRelationModel t) {
            return t.getRelationFileId() + "-" + t.getRelationShapeId();
        }
    }

    @Override
    protected void load() {
        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
        // Reads the whole table with the DAO's own entity name and row mapper.
        List<DesignerShapeRelationModel> list = DBSql.query("SELECT * FROM " + dao.entityName(), dao.rowMapper());
        for (DesignerShapeRelationModel model : list) {
            // Rows are keyed by ID, so a later row with the same ID replaces an earlier one.
            put(model.getId(), model);
        }
    }

    public static DesignerShapeRelationCache getCache() {
        // The cast relies on CacheManager holding this cache under its own class.
        return (DesignerShapeRelationCache) CacheManager.getCache(DesignerShapeRelationCache.class);
    }

    public static void putModel(DesignerShapeRelationModel model) {
        // Keyed by the row ID, so putting a model whose ID is already present replaces that entry.
        getCache().put(model.getId(), model);
    }

    public static void removeById(String id) {
        getCache().remove(id);
    }

    /**
     * Query keys treat a null argument as empty text. For example, getByShapeId("f1", null) looks
     * up "f1-".
     */
    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    /**
     * 文件中某属性的所有关联（不论图形）
     */
    public static List<DesignerShapeRelationModel> getByFileId(String fileId, String attrId) {
        // Returns a fresh list, so the caller can change it without touching the cache's index.
        return toList(getCache().getByIndex(FileAttrIndex.class, fileId + "-" + nvl(attrId)));
    }

    public static Iterator<DesignerShapeRelationModel> getByAttrId(String fileId, String shapeId, String attrId) {
        // Returns the index's iterator directly; the List variants below copy it instead.
        return getCache().getByIndex(FileShapeAttrIndex.class, fileId + "-" + nvl(shapeId) + "-" + nvl(attrId));
    }

    public static List<DesignerShapeRelationModel> getListByAttrId(String fileId, String shapeId, String attrId) {
        return toList(getByAttrId(fileId, shapeId, attrId));
    }

    public static Iterator<DesignerShapeRelationModel> getByShapeId(String fileId, String shapeId) {
        return getCache().getByIndex(FileShapeIndex.class, fileId + "-" + nvl(shapeId));
    }

    public static List<DesignerShapeRelationModel> getListByShapeId(String fileId, String shapeId) {
        return toList(getByShapeId(fileId, shapeId));
    }

    /**
     * 关联到某文件中某图形的所有关联
     */
    public static Iterator<DesignerShapeRelationModel> getByRelationShapeId(String relationFileId, String relationShapeId) {
        // Reverse lookup: finds the relations, in any file, whose target is this shape.
        return getCache().getByIndex(RelationShapeIndex.class, relationFileId + "-" + nvl(relationShapeId));
    }

    public static List<DesignerShapeRelationModel> getListByRelationShapeId(String relationFileId, String relationShapeId) {
        return toList(getByRelationShapeId(relationFileId, relationShapeId));
    }

    /**
     * Drains the iterator fully; no matches give an empty list, not null.
     */
    private static List<DesignerShapeRelationModel> toList(Iterator<DesignerShapeRelationModel> iterator) {
        List<DesignerShapeRelationModel> list = new ArrayList<DesignerShapeRelationModel>();
        while (iterator.hasNext()) {
            list.add(iterator.next());
        }
        return list;
    }
}
