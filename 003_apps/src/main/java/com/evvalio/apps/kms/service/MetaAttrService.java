/*
 * Serves metadata attributes from the in-memory attribute cache and deletes them by schema id,
 * first from the APP_ACT_KMS_META_ATTR table and then from the cache. Reads use only the cache,
 * and deletion touches the cache only after the database reports deleted rows.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.MetaAttrCache;
import com.evvalio.apps.kms.model.MetaAttrModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class MetaAttrService {

    /**
     * Returns the cached attributes whose schema id equals schemaId, oldest create time first; a
     * null schemaId throws NullPointerException, and no match gives an empty list.
     */
    public List<MetaAttrModel> queryMetaAttrs(String schemaId) {
        MetaAttrCache metaAttrCache = MetaAttrCache.getCache();
        Iterator<MetaAttrModel> metaAttrIterator = metaAttrCache.iterator();
        List<MetaAttrModel> metaAttrModels = new ArrayList<>();
        while (metaAttrIterator.hasNext()) {
            MetaAttrModel metaAttrModel = metaAttrIterator.next();
            if (schemaId.equals(metaAttrModel.getSchemaId())) {
                metaAttrModels.add(metaAttrModel);
            }
        }
        Collections.sort(metaAttrModels, new Comparator<MetaAttrModel>() {
            @Override
            public int compare(MetaAttrModel o1, MetaAttrModel o2) {
                return o1.getCreateTime().compareTo(o2.getCreateTime());
            }
        });
        return metaAttrModels;
    }

    public int deleteBySchemaIds(String... schemaIds) {
        // A null or empty array is rejected with AWSException before any SQL runs.
        if (schemaIds == null || schemaIds.length == 0) {
            throw new AWSException("元数据属性ID不能为空");
        }
        // One placeholder per id, e.g. three ids give " SCHEMAID in (?,?,?)" once the trailing
        // comma is cut off below; ids go in as bound parameters, not into the SQL text.
        String sqlWhere = " SCHEMAID in (";
        String[] params = new String[schemaIds.length];
        for (int i = 0; i < schemaIds.length; i++) {
            sqlWhere = sqlWhere + "?" + ",";
            params[i] = schemaIds[i];
        }
        sqlWhere = sqlWhere.substring(0, sqlWhere.length() - 1);
        sqlWhere = sqlWhere + ")";
        //删除数据库数据
        int result = DBSql.update("DELETE FROM APP_ACT_KMS_META_ATTR WHERE " + sqlWhere, params);
        // Cache entries are dropped only when the delete removed at least one row, matching any
        // attribute whose schema id is in the given array.
        if (result > 0) {
            List<String> schemaIdList = new ArrayList<>(Arrays.asList(schemaIds));
            //删除缓存对象
            MetaAttrCache metaAttrCache = MetaAttrCache.getCache();
            Iterator<MetaAttrModel> metaAttrIterator = metaAttrCache.iterator();
            while (metaAttrIterator.hasNext()) {
                MetaAttrModel metaAttrModel = metaAttrIterator.next();
                if (schemaIdList.contains(metaAttrModel.getSchemaId())) {
                    metaAttrCache.remove(metaAttrModel.getId());
                }
            }
        }
        return result;
    }
}
