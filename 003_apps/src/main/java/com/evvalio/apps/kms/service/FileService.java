/*
 * Manages the attachment files of knowledge cards, mostly through the in-memory FileCache, with
 * FileDao and direct SQL for database changes. deleteFile removes one file row inside a local
 * transaction. When the deleted file had state 1, it passes that state to the newest state-0 file
 * with the same name on the same card, then drops the deleted file from the cache. The query
 * methods scan the whole cache and filter by card id, and getFileDownloadCount counts log rows
 * with a parameterized IN query.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.dao.FileDao;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.database.ResultSetHandler;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class FileService {
    /**
     * Returns false when the delete does not affect exactly one row or when any step throws. In
     * the throwing case the transaction is rolled back only if one is still open.
     */
    public boolean deleteFile(String cardId, String fileId) {
        try {

            // 开启事务
            LocalTxManager.getInstance().begin();

            FileDao fileDao = new FileDao();

            int result = fileDao.delete(fileId);
            if (result != 1) {
                // Nothing was deleted, so the transaction begun above is rolled back.
                LocalTxManager.getInstance().rollback();
                return false;
            }

            // 更新缓存
            FileModel fileModel = (FileModel) FileCache.getCache().get(fileId);

            // Candidates for state 1 are the state-0 files with the same card and file name. The
            // newest wins by fileVer parsed as a double, with createTime breaking ties. For
            // example, "1.2" beats "1.10", because 1.2 is greater than 1.1 once parsed.
            if (fileModel.getFileState() == 1) {
                Iterator<FileModel> fileIterator = FileCache.getCache().iterator();
                FileModel lastFileModel = null;
                while (fileIterator.hasNext()) {
                    FileModel tmpFileModel = fileIterator.next();
                    if (tmpFileModel.getCardId().equals(cardId) && tmpFileModel.getFileName().equals(fileModel.getFileName())
                            && tmpFileModel.getFileState() == 0) {
                        if (lastFileModel == null) {
                            lastFileModel = tmpFileModel;
                        } else {
                            if (Double.parseDouble(tmpFileModel.getFileVer()) - Double.parseDouble(lastFileModel.getFileVer()) > 0) {
                                lastFileModel = tmpFileModel;
                            } else if (Double.parseDouble(tmpFileModel.getFileVer())
                                    - Double.parseDouble(lastFileModel.getFileVer()) == 0
                                    && tmpFileModel.getCreateTime().compareTo(lastFileModel.getCreateTime()) > 0) {
                                lastFileModel = tmpFileModel;
                            }
                        }
                    }
                }
                // When no state-0 sibling exists, no file takes over state 1. The chosen cached
                // model is changed in place and written with fileDao.update inside the same
                // transaction.
                if (lastFileModel != null) {
                    lastFileModel.setFileState(1);
                    fileDao.update(lastFileModel);
                }
            }

            FileCache.getCache().remove(fileId);

            // 提交事务
            LocalTxManager.getInstance().commit();

            return true;
        } catch (Exception e) {
            // 回滚事务
            if (LocalTxManager.getInstance().inTransaction()) {
                LocalTxManager.getInstance().rollback();
            }
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns every cached file of the card, oldest createTime first. A null cardId throws
     * NullPointerException, because equals is called on it.
     */
    public List<FileModel> queryFiles(String cardId) {
        List<FileModel> fileModels = new ArrayList<FileModel>();

        FileCache fileCache = FileCache.getCache();

        Iterator<FileModel> fileIterator = fileCache.iterator();
        while (fileIterator.hasNext()) {
            FileModel fileModel = fileIterator.next();
            if (cardId.equals(fileModel.getCardId())) {
                fileModels.add(fileModel);
            }
        }

        Collections.sort(fileModels, new Comparator<FileModel>() {
            public int compare(FileModel o1, FileModel o2) {
                return o1.getCreateTime().compareTo(o2.getCreateTime());
            }
        });

        return fileModels;
    }

    /**
     * Works like queryFiles but keeps only files in state 1 or 2.
     */
    public List<FileModel> queryLatestFiles(String cardId) {
        List<FileModel> fileModels = new ArrayList<FileModel>();

        FileCache fileCache = FileCache.getCache();

        Iterator<FileModel> fileIterator = fileCache.iterator();
        while (fileIterator.hasNext()) {
            FileModel fileModel = fileIterator.next();
            if (cardId.equals(fileModel.getCardId()) && (fileModel.getFileState() == 1 || fileModel.getFileState() == 2)) {
                fileModels.add(fileModel);
            }
        }

        Collections.sort(fileModels, new Comparator<FileModel>() {
            public int compare(FileModel o1, FileModel o2) {
                return o1.getCreateTime().compareTo(o2.getCreateTime());
            }
        });

        return fileModels;
    }

    public void removeCacheByCardIds(List<String> cardIdList) {
        FileCache fileCache = FileCache.getCache();

        Iterator<FileModel> fileIterator = fileCache.iterator();
        while (fileIterator.hasNext()) {
            FileModel fileModel = fileIterator.next();
            // Every cached file of each listed card is removed; the list passed in is not changed.
            if (cardIdList.contains(fileModel.getCardId())) {
                fileCache.remove(fileModel.getId());
            }
            // Stops scanning when no card ids are given.
            if (cardIdList.size() == 0) {
                break;
            }
        }
    }

    /**
     * Counts log rows of type 1 or 2 for each file id. A null or empty list returns an empty map
     * without querying, and file ids with no matching rows are left out of the map rather than
     * mapped to 0.
     */
    public Map<String, Integer> getFileDownloadCount(List<String> fileIdList) {
        Map<String, Integer> map = new HashMap<String, Integer>();

        if (fileIdList == null || fileIdList.size() == 0) {
            return map;
        }

        String sql = "SELECT FILEID, COUNT(*) AS C FROM APP_ACT_KMS_LOG WHERE LOGTYPE IN (1,2) AND FILEID IN (";
        List<String> paramList = new ArrayList<String>();
        Iterator<String> it = fileIdList.iterator();
        while (it.hasNext()) {
            String fileId = it.next();
            // Adds one placeholder per id, and the trailing comma is cut below. Three ids
            // therefore give "IN (?,?,?)", with the ids bound in list order.
            sql += "?,";
            paramList.add(fileId);
        }
        sql = sql.substring(0, sql.length() - 1);
        sql += ") GROUP BY FILEID";

        DBSql.query(sql, new ResultSetHandler() {
            public void handle(ResultSet rs) throws SQLException {
                while (rs.next()) {
                    map.put(rs.getString("FILEID"), rs.getInt("C"));
                }
            }
        }, paramList.toArray());

        return map;
    }

    /**
     * Returns true as soon as any cached file of the card has a name containing the filter,
     * ignoring case; otherwise false after a full scan.
     */
    public boolean filterFileName(String cardId, String fileNameFilter) {
        FileCache fileCache = FileCache.getCache();
        Iterator<FileModel> fileIterator = fileCache.iterator();
        while (fileIterator.hasNext()) {
            FileModel fileModel = fileIterator.next();
            if (fileModel.getCardId().equals(cardId) && StringUtils.containsIgnoreCase(fileModel.getFileName(), fileNameFilter)) {
                return true;
            }
        }
        return false;
    }
}
