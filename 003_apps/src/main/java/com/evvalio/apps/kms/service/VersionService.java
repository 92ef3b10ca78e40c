/*
 * Lists, adds and deletes version log records. queryVersions reads from VersionCache sorted by
 * version number, with compareVersionPart ranking each dotted part. addVersion writes one record
 * through VersionDao. deleteVersion removes a batch of ids with one SQL statement and then evicts
 * the same ids from the cache.
 */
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
        // The cache's sorted iterator supplies the order, which is ascending by version number,
        // and the returned list keeps that order.
        Iterator<VersionModel> versionIterator = versionCache.iteratorSorted(new Comparator<VersionModel>() {
            @Override
            public int compare(VersionModel o1, VersionModel o2) {
                // Version numbers are compared part by part, so "1.10" sorts above "1.9" and
                // "1.2.3" is accepted; missing parts count as 0.
                String[] a = o1.getVersionNo().split("\\.");
                String[] b = o2.getVersionNo().split("\\.");
                for (int i = 0; i < Math.max(a.length, b.length); i++) {
                    int c = compareVersionPart(i < a.length ? a[i] : "0", i < b.length ? b[i] : "0");
                    if (c != 0) {
                        return c;
                    }
                }
                return 0;
            }
        });

        while (versionIterator.hasNext()) {
            VersionModel versionModel = versionIterator.next();
            versionModels.add(versionModel);
        }

        return versionModels;
    }

    /**
     * Each part is trimmed, stripped of leading zeros and cut to its leading digits. A longer
     * digit string counts as larger, and strings of equal length compare character by character.
     * E.g. "010" against "9" becomes "10" against "9", lengths 2 and 1, result 1; "3b" equals "3".
     * The result is always -1, 0 or 1.
     */
    private static int compareVersionPart(String p1, String p2) {
        String d1 = p1.trim().replaceFirst("^0*(\\d*).*$", "$1");
        String d2 = p2.trim().replaceFirst("^0*(\\d*).*$", "$1");
        if (d1.length() != d2.length()) {
            return d1.length() < d2.length() ? -1 : 1;
        }
        return Integer.signum(d1.compareTo(d2));
    }

    /**
     * 添加版本记录
     */
    public boolean addVersion(String versionNo, String memo, String uid) {
        // Returns true only when the DAO reports exactly one inserted row; any other count gives
        // false.
        VersionDao versionDao = new VersionDao();
        VersionModel versionModel = new VersionModel();

        versionModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
        String id = UUIDGener.getObjectId();
        versionModel.setId(id);
        versionModel.setMemo(memo);
        versionModel.setVersionNo(versionNo);
        versionModel.setCreateUser(uid);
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
        // A null or empty array is rejected before any SQL is built, so no statement with an empty
        // IN list is formed.
        if (versionIdArr == null || versionIdArr.length == 0) {
            throw new AWSException("版本号不允许为空");
        } else {
            String sql = "DELETE FROM APP_ACT_KMS_VERSION WHERE ID IN (";
            // One placeholder is added per id, then the trailing comma is cut. E.g. three ids give
            // "ID IN (?,?,?)", and the ids are passed to DBSql.update as the parameter values.
            for (int i = 0; i < versionIdArr.length; i++) {
                sql += "?,";
            }
            sql = sql.substring(0, sql.length() - 1);
            sql += ")";

            int result = DBSql.update(sql, versionIdArr);
            // The given ids are removed from the cache in every case; false is returned when
            // any id did not delete a row.
            VersionCache versionCache = VersionCache.getCache();
            for (String versionId : versionIdArr) {
                versionCache.remove(versionId);
            }
            if (result == versionIdArr.length) {
                return true;
            } else {
                return false;
            }
        }
    }
}
