package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.VersionCache;
import com.evvalio.apps.kms.dao.VersionDao;
import com.evvalio.apps.kms.model.VersionModel;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSException;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 版本更新日志相关
 */
public class VersionService {
    /**
     * 获取所有版本信息
     */
    public List<VersionModel> queryVersions() {
        List<VersionModel> versionModels = new ArrayList<>();

        VersionCache versionCache = VersionCache.getCache();
        Iterator<VersionModel> versionIterator = versionCache.iteratorSorted(new Comparator<VersionModel>() {
            @Override
            public int compare(VersionModel o1, VersionModel o2) {
                // Version numbers must parse as doubles, or sorting throws; "1.10" sorts below
                // "1.9" because it is read as 1.1.
                double result = Double.parseDouble(o1.getVersionNo()) - Double.parseDouble(o2.getVersionNo());
                if (result > 0) {
                    return 1;
                } else if (result < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

        while (versionIterator.hasNext()) {
            VersionModel versionModel = versionIterator.next();
            versionModels.add(versionModel);
        }

        return versionModels;
    }

    /**
     * 添加版本记录
     */
    public boolean addVersion(String versionNo, String memo, String uid) {
        VersionDao versionDao = new VersionDao();
        VersionModel versionModel = new VersionModel();

        versionModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
        String id = UUIDGener.getObjectId();
        versionModel.setId(id);
        versionModel.setMemo(memo);
        versionModel.setVersionNo(versionNo);
        versionModel.setCreateUser(uid);
        // Success is reported only when exactly one row is inserted.
        int result = versionDao.insert(versionModel);
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除相关版本记录
     */
    public boolean deleteVersion(String[] versionIdArr) {
        // An empty or null array is rejected so the IN clause is never built empty.
        if (versionIdArr == null || versionIdArr.length == 0) {
            throw new AWSException("版本号不允许为空");
        } else {
            String sql = "DELETE FROM APP_ACT_KMS_VERSION WHERE ID IN (";
            for (int i = 0; i < versionIdArr.length; i++) {
                sql += "?,";
            }
            // Strips the trailing comma; for three ids this gives "IN (?,?,?)".
            sql = sql.substring(0, sql.length() - 1);
            sql += ")";

            int result = DBSql.update(sql, versionIdArr);
            // The cache is cleared only when every id deleted a row; if any id was missing, rows
            // already deleted stay in the cache and false is returned.
            if (result == versionIdArr.length) {
                VersionCache versionCache = VersionCache.getCache();
                for (String versionId : versionIdArr) {
                    versionCache.remove(versionId);
                }
                return true;
            } else {
                return false;
            }
        }
    }
}
