/*
 * Serves publish records, which link a card to a dimension, mostly from in-memory caches. Queries
 * scan PublishCache, attach the matching CardCache and DimensionCache entries, then filter, sort
 * and page the results. The paged queries also store the full match count in public counters on
 * the instance, so callers read a counter after the call, and when one instance is reused the
 * counter holds the last call's total. Move and copy write APP_ACT_KMS_PUBLISH inside a
 * LocalTxManager transaction and touch PublishCache only after commit. Card hand-over moves each
 * card's latest files to the new user before changing the card's creator.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.dao.CardDao;
import com.evvalio.apps.kms.dao.PublishDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class PublishService {
    // 记录我的发布知识总记录数
    public long totalRecordsPublish = 0;
    // 记录待审批的我的发布知识总记录数
    public long totalRecordsPublishExamine = 0;

    /**
     * @param uid         用户编号
     * @param curPage     当前页，从1开始
     * @param rowsPerPage 每页行数
     * @param sortIndx    排序字段
     * @param sortDir     排序方向
     * @param filter      查询条件
     * @return 我的发布记录
     */
    public List<PublishModel> queryMyPublish(String uid, int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
        // 检查参数
        if (curPage <= 0) {
            // Pages are 1-based; zero or a negative page would produce a negative first row, so it
            // is rejected before any cache scan.
            throw new AWSException("参数错误：" + curPage);
        }
        if (rowsPerPage <= 0) {
            throw new AWSException("参数错误：" + rowsPerPage);
        }

        // 分页时，查询的起始行
        int firstRow = (curPage - 1) * rowsPerPage;

        // 记录符合条件的发布
        List<PublishModel> publishModels = new ArrayList<PublishModel>();

        // 缓存
        PublishCache publishCache = PublishCache.getCache();
        // The result comes from a scan of every cached publish record, not from a database query.
        Iterator<PublishModel> publishIterator = publishCache.iterator();
        CardCache cardCache = CardCache.getCache();
        DimensionCache dimensionCache = DimensionCache.getCache();

        // Used only for the file-name half of the text filter.
        FileService fileService = new FileService();

        // 将符合条件的发布记录放入publishModels中
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();

            // Keeps only records published by the caller; uid must be non-null because equals is
            // called on it.
            if (uid.equals(publishModel.getPublishUser())) {
                // 查找对应知识
                publishModel.setCardModel((CardModel) cardCache.get(publishModel.getCardId()));
                // 查找对应知识分类
                publishModel.setDimensionModel((DimensionModel) dimensionCache.get(publishModel.getDimensionId()));
                // A record whose card is missing from CardCache is dropped, whatever the filter.
                if (publishModel.getCardModel() != null) {
                    // Skips a record only when a filter is given, the card has a non-empty id, its
                    // name does not contain the filter ignoring case, and filterFileName reports
                    // no match; a card with an empty id passes any filter.
                    if (!UtilString.isEmpty(filter)
                            && !UtilString.isEmpty(publishModel.getCardModel().getId())
                            && !StringUtils.containsIgnoreCase(publishModel.getCardModel().getCardName(), filter)
                            && !fileService.filterFileName(publishModel.getCardModel().getId(), filter)) {
                        continue;
                    }

                    // The dimension model is attached even when DimensionCache has no entry, which
                    // leaves it null.
                    publishModels.add(publishModel);
                }
            }
        }

        // 排序
        if (UtilString.isEmpty(sortIndx) || UtilString.isEmpty(sortDir) ||
                !(sortDir.equals("up") || sortDir.equals("down")))
            ;
            // 按信息属性排序
        else if (sortIndx.equalsIgnoreCase("READCOUNT")) {    // 按阅读量排序
            // Sorting runs only when sortIndx and sortDir are both set and sortDir is exactly up
            // or down; any other key or direction keeps cache iteration order.
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        // The long difference is reduced to -1, 0 or 1 because compare must return
                        // an int; e.g. read counts 7 and 3 give 4, so o1 sorts after o2.
                        long result = o1.getCardModel().getReadCount() - o2.getCardModel().getReadCount();
                        if (result > 0L)
                            return 1;
                        else if (result < 0L)
                            return -1;
                        else
                            return 0;
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        // Operands are swapped so that higher read counts come first.
                        long result = o2.getCardModel().getReadCount() - o1.getCardModel().getReadCount();
                        if (result > 0L)
                            return 1;
                        else if (result < 0L)
                            return -1;
                        else
                            return 0;
                    }
                });
            }
        } else if (sortIndx.equalsIgnoreCase("CARDNAME")) {    // 按知识名排序
            // A Chinese-locale Collator orders names by that locale's collation rules rather than
            // by raw character codes.
            final Collator collatorChinese = Collator.getInstance(Locale.CHINA);
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        return collatorChinese.compare(o1.getCardModel().getCardName(), o2.getCardModel().getCardName());
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        // Arguments are reversed to give descending collation order.
                        return collatorChinese.compare(o2.getCardModel().getCardName(), o1.getCardModel().getCardName());
                    }
                });
            }
        } else if (sortIndx.equalsIgnoreCase("DIMENSIONNAME")) {    // 按知识分类排序
            // Sorts by the attached dimension's name with the same collation as card names.
            final Collator collatorChinese = Collator.getInstance(Locale.CHINA);
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        return collatorChinese.compare(o1.getDimensionModel().getDimensionName(), o2.getDimensionModel().getDimensionName());
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        // Arguments are reversed to give descending dimension-name order.
                        return collatorChinese.compare(o2.getDimensionModel().getDimensionName(), o1.getDimensionModel().getDimensionName());
                    }
                });
            }
        } else if (sortIndx.equalsIgnoreCase("PUBLISHTIME")) {    // 按发布时间排序
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        // Ascending order by publish time puts the oldest records first.
                        return o1.getPublishTime().compareTo(o2.getPublishTime());
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        // Descending order by publish time puts the newest records first.
                        return o2.getPublishTime().compareTo(o1.getPublishTime());
                    }
                });
            }
        }

        // 记录本页记录
        List<PublishModel> publishModelPageList = new ArrayList<PublishModel>();
        // The loop stops at both the page end and the list size, so a page past the end returns an
        // empty list; e.g. 23 matches on page 3 of 10 yields indices 20–22.
        for (int i = firstRow; i < firstRow + rowsPerPage && i < publishModels.size(); i++) {
            publishModelPageList.add(publishModels.get(i));
        }

        // Stores the total before paging so the caller can work out the number of pages.
        totalRecordsPublish = publishModels.size();
        return publishModelPageList;
    }

    /**
     * 查询我的待审批知识
     *
     * @param conn        数据库连接
     * @param uid         用户编号
     * @param curPage     当前页，从1开始
     * @param rowsPerPage 每页行数
     * @return 我的发布记录
     */
    public List<BO> queryMyPublishExamine(Connection conn, String uid, int curPage, int rowsPerPage) {
        // 检查参数
        if (curPage <= 0) {
            throw new AWSException("参数错误：" + curPage);
        }
        if (rowsPerPage <= 0) {
            throw new AWSException("参数错误：" + rowsPerPage);
        }

        // 分页时，查询的起始行
        int firstRow = (curPage - 1) * rowsPerPage;

        // Pending submissions come from the BO table through the SDK, not from PublishCache,
        // filtered on APPLYUSER, with the same offset and page size as the cached queries.
        List<BO> boList = SDK.getBOAPI().query("BO_ACT_KMS_PUBLISH")
                .addQuery("APPLYUSER=", uid)
                .listPage(firstRow, rowsPerPage);

        // A second query with the same condition gives the full count for paging.
        totalRecordsPublishExamine = SDK.getBOAPI().query("BO_ACT_KMS_PUBLISH").addQuery("APPLYUSER=", uid).count();
        return boList;
    }

    /**
     * @param uid         用户编号
     * @param dimensionId 知识分类编号
     * @param curPage     当前页，从1开始
     * @param rowsPerPage 每页行数
     * @param sortIndx    排序字段
     * @param sortDir     排序方向
     * @param filter      查询条件
     * @return 知识分类下该用户的发布记录
     */
    public List<PublishModel> queryPublishByDimensionId(String uid, String dimensionId, int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
        // 检查参数
        if (curPage <= 0) {
            throw new AWSException("参数错误：" + curPage);
        }
        if (rowsPerPage <= 0) {
            throw new AWSException("参数错误：" + rowsPerPage);
        }

        // 分页时，查询的起始行
        int firstRow = (curPage - 1) * rowsPerPage;

        // 记录符合条件的发布
        List<PublishModel> publishModels = new ArrayList<PublishModel>();

        // 缓存
        PublishCache publishCache = PublishCache.getCache();
        // Scans every cached publish record, so records from any publisher can match, unlike
        // queryMyPublish.
        Iterator<PublishModel> publishIterator = publishCache.iterator();
        CardCache cardCache = CardCache.getCache();
        DimensionCache dimensionCache = DimensionCache.getCache();

        FileService fileService = new FileService();

        // 将符合条件的发布记录放入publishModels中
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();

            // Keeps only records in this dimension; every cached record is expected to carry a
            // dimension id.
            if (publishModel.getDimensionId().equals(dimensionId)) {
                // The per-card access check runs for the caller before the card model is attached.
                if (KMSUtil.checkCardAC(publishModel.getCardId(), uid)) {
                    // 查找对应知识
                    publishModel.setCardModel((CardModel) cardCache.get(publishModel.getCardId()));

                    // 过滤
                    if (!(publishModel.getCardModel() != null && publishModel.getCardModel().getValidDate() != null && ((publishModel.getCardModel().getValidDate().getTime()) + 1000 * 60 * 60 * 24 - System.currentTimeMillis()) < 0)) {    // 有效期检查
                        // The caller must clear the card's security level as judged by
                        // KMSUtil.checkSecurity.
                        if (KMSUtil.checkSecurity(uid, publishModel.getCardModel())) {    // 密级检查
                            // Keeps records with no examination info or whose info contains the
                            // quoted word 同意, which marks approval.
                            if (UtilString.isEmpty(publishModel.getExamineInfo()) || publishModel.getExamineInfo().contains("\"同意\"")) {    // 审批信息检查
                                // An empty filter keeps every record; otherwise a case-insensitive
                                // card-name match or a filterFileName match keeps it.
                                if (UtilString.isEmpty(filter) || StringUtils.containsIgnoreCase(publishModel.getCardModel().getCardName(), filter) || fileService.filterFileName(publishModel.getCardId(), filter)) {

                                    // 查找对应知识分类
                                    publishModel.setDimensionModel((DimensionModel) dimensionCache.get(publishModel.getDimensionId()));

                                    publishModels.add(publishModel);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 排序
        if (UtilString.isEmpty(sortIndx) || UtilString.isEmpty(sortDir) ||
                !(sortDir.equals("up") || sortDir.equals("down")))
            ;
        else if (sortIndx.equalsIgnoreCase("READCOUNT")) {    // 按阅读量排序
            // Same sort rules as queryMyPublish, except that PUBLISHUSER replaces DIMENSIONNAME.
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        long result = o1.getCardModel().getReadCount() - o2.getCardModel().getReadCount();
                        if (result > 0L)
                            return 1;
                        else if (result < 0L)
                            return -1;
                        else
                            return 0;
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        long result = o2.getCardModel().getReadCount() - o1.getCardModel().getReadCount();
                        if (result > 0L)
                            return 1;
                        else if (result < 0L)
                            return -1;
                        else
                            return 0;
                    }
                });
            }
        } else if (sortIndx.equalsIgnoreCase("CARDNAME")) {    // 按知识名排序
            final Collator collatorChinese = Collator.getInstance(Locale.CHINA);
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        return collatorChinese.compare(o1.getCardModel().getCardName(), o2.getCardModel().getCardName());
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        return collatorChinese.compare(o2.getCardModel().getCardName(), o1.getCardModel().getCardName());
                    }
                });
            }
        } else if (sortIndx.equalsIgnoreCase("PUBLISHUSER")) {    // 按发布用户名排序
            final Collator collatorChinese = Collator.getInstance(Locale.CHINA);
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        // Publisher names are resolved through UserCache on each comparison; in
                        // ascending order, publishers with no cached user sort first.
                        UserModel userModel1 = UserCache.getModel(o1.getPublishUser());
                        UserModel userModel2 = UserCache.getModel(o2.getPublishUser());

                        if (userModel1 == null && userModel2 == null) {
                            return 0;
                        } else if (userModel1 == null) {
                            return -1;
                        } else if (userModel2 == null) {
                            return 1;
                        }

                        // Collates the two user names with the Chinese-locale Collator created
                        // above.
                        return collatorChinese.compare(userModel1.getUserName(), userModel2.getUserName());
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        UserModel userModel1 = UserCache.getModel(o1.getPublishUser());
                        UserModel userModel2 = UserCache.getModel(o2.getPublishUser());

                        if (userModel1 == null && userModel2 == null) {
                            return 0;
                        } else if (userModel1 == null) {
                            // In descending order, publishers with no cached user sort last.
                            return 1;
                        } else if (userModel2 == null) {
                            return -1;
                        }

                        return collatorChinese.compare(userModel2.getUserName(), userModel1.getUserName());
                    }
                });
            }
        } else if (sortIndx.equalsIgnoreCase("PUBLISHTIME")) {    // 按发布时间排序
            if (sortDir.equals("up")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        return o1.getPublishTime().compareTo(o2.getPublishTime());
                    }
                });
            } else if (sortDir.equals("down")) {
                Collections.sort(publishModels, new Comparator<PublishModel>() {
                    public int compare(PublishModel o1, PublishModel o2) {
                        return o2.getPublishTime().compareTo(o1.getPublishTime());
                    }
                });
            }
        }

        // 记录本页记录
        List<PublishModel> publishModelPageList = new ArrayList<PublishModel>();
        // Paging follows the same bounds as queryMyPublish.
        for (int i = firstRow; i < firstRow + rowsPerPage && i < publishModels.size(); i++) {
            publishModelPageList.add(publishModels.get(i));
        }

        // Writes the same counter as queryMyPublish, so whichever of the two ran last decides its
        // value.
        totalRecordsPublish = publishModels.size();
        return publishModelPageList;
    }

    /**
     * @param uid         用户编号
     * @param dimensionId 知识分类编号
     * @return 知识分类下该用户的发布记录
     */
    public List<PublishModel> queryPublishAllByDimensionId(String uid, String dimensionId) {
        // 记录符合条件的发布
        List<PublishModel> publishModels = new ArrayList<PublishModel>();

        // 缓存
        PublishCache publishCache = PublishCache.getCache();
        Iterator<PublishModel> publishIterator = publishCache.iterator();
        CardCache cardCache = CardCache.getCache();
        DimensionCache dimensionCache = DimensionCache.getCache();

        // 将符合条件的发布记录放入publishModels中
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();

            // Uses the same dimension, access, validity, security and approval checks as the paged
            // version, but has no text filter, sorting or paging.
            if (publishModel.getDimensionId().equals(dimensionId)) {
                if (KMSUtil.checkCardAC(publishModel.getCardId(), uid)) {
                    // 查找对应知识
                    publishModel.setCardModel((CardModel) cardCache.get(publishModel.getCardId()));

                    // 过滤
                    if (publishModel.getCardModel() != null && !(publishModel.getCardModel().getValidDate() != null && ((publishModel.getCardModel().getValidDate().getTime()) + 1000 * 60 * 60 * 24 - System.currentTimeMillis()) < 0)) {    // 有效期检查
                        if (KMSUtil.checkSecurity(uid, publishModel.getCardModel())) {    // 密级检查
                            if (UtilString.isEmpty(publishModel.getExamineInfo()) || publishModel.getExamineInfo().contains("\"同意\"")) {    // 审批信息检查
                                // 查找对应知识分类
                                publishModel.setDimensionModel((DimensionModel) dimensionCache.get(publishModel.getDimensionId()));

                                publishModels.add(publishModel);
                            }
                        }
                    }
                }
            }
        }

        // Returns the full list and leaves totalRecordsPublish unchanged.
        return publishModels;
    }


    /**
     * @param dimensionId 知识分类编号
     * @return 知识分类下未审批或审批同意的发布数量
     */
    public int getCountByDimensionId(String dimensionId) {

        int count = 0;

        // 缓存
        PublishCache publishCache = PublishCache.getCache();
        Iterator<PublishModel> publishIterator = publishCache.iterator();

        // 统计符合条件的发布记录
        while (publishIterator.hasNext()) {
            PublishModel next = publishIterator.next();
            // Counts from cached records only, with no card, access, validity or security check. A
            // record counts when its dimension matches and its examination info is empty or
            // approving, so the count can exceed what a given user sees.
            if (next.getDimensionId().equals(dimensionId)
                    && (UtilString.isEmpty(next.getExamineInfo()) || next.getExamineInfo().contains("\"同意\""))) {
                count++;
            }
        }

        return count;
    }


    /**
     * 获取某知识分类下所有发布记录
     *
     * @param dimensionId 知识分类编号
     */
    public List<PublishModel> queryPublishByDimensionId(String dimensionId) {
        // 记录符合条件的发布
        List<PublishModel> publishModels = new ArrayList<PublishModel>();

        // 缓存
        PublishCache publishCache = PublishCache.getCache();
        Iterator<PublishModel> publishIterator = publishCache.iterator();

        // 将符合条件的发布记录放入publishModels中
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();

            // Matches on dimension only; no card or dimension models are attached.
            if (publishModel.getDimensionId().equals(dimensionId)) {
                publishModels.add(publishModel);
            }
        }

        return publishModels;

    }

    /**
     * 查询指定发布记录
     *
     * @param publishId 发布编号
     * @return 指定发布记录，含知识与分类信息
     */
    public PublishModel queryPublishById(String publishId) {
        // publishId must be in PublishCache. The cached record is returned with its card and
        // dimension models attached.
        PublishModel publishModel = (PublishModel) PublishCache.getCache().get(publishId);

        // 设置知识
        publishModel.setCardModel((CardModel) CardCache.getCache().get(publishModel.getCardId()));

        // 设置分类
        publishModel.setDimensionModel((DimensionModel) DimensionCache.getCache().get(publishModel.getDimensionId()));

        return publishModel;
    }

    /**
     * 根据Id删除发布记录
     */
    public boolean delete(String publishId) {
        PublishDao publishDao = new PublishDao();
        // Success means exactly one affected row; zero rows, for example from an unknown id,
        // returns false.
        int result = publishDao.delete(publishId);
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据Id删除发布记录
     */
    public boolean delete(Connection conn, String publishId) {
        PublishDao publishDao = new PublishDao();
        // Same one-row rule, but the delete runs on the caller's connection.
        int result = publishDao.delete(conn, publishId);
        if (result == 1) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 根据知识编号获取该知识的发布数量
     *
     * @param cardId 知识编号
     * @return 该知识的发布数量
     */
    public int getPublishedCountByCardId(String cardId) {
        Iterator<PublishModel> publishIterator = PublishCache.getCache().iterator();
        int count = 0;
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();
            // Counts every cached record of the card across all dimensions and examination states;
            // cardId must be non-null.
            if (cardId.equals(publishModel.getCardId())) {
                count++;
            }
        }

        return count;
    }

    /**
     * 根据知识编号获取发布记录
     *
     * @param cardId 知识编号
     * @return 发布记录列表
     */
    public List<PublishModel> queryPublishByCardId(String cardId) {
        // 记录符合条件的发布
        List<PublishModel> publishModels = new ArrayList<PublishModel>();

        // 缓存
        PublishCache publishCache = PublishCache.getCache();
        Iterator<PublishModel> publishIterator = publishCache.iterator();

        // 将符合条件的发布记录放入publishModels中
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();

            // Returns the cached records for the card as stored, with no card or dimension models
            // attached.
            if (cardId.equals(publishModel.getCardId())) {
                publishModels.add(publishModel);
            }
        }

        return publishModels;
    }

    /**
     * 删除知识全文检索相关信息
     *
     * @param cardId 知识编号
     */
    public void deleteFullSearch(String cardId) {
        CardModel cardModel = (CardModel) CardCache.getCache().get(cardId);

        // 未发布的知识才可以删除
        if (cardModel == null || cardModel.getIsPublished() != KMSConstant.UNPUBLISHED) {
            return;
        }

        // 删除相关索引
        List<FileModel> fileModels = new FileService().queryFiles(cardId);

        // Sends one asynchronous deleteIndex call per file. An exception while building or sending
        // one call is printed, and the loop moves on to the next file.
        for (FileModel fileModel : fileModels) {
            try {
                String aslp = "aslp://com.evvalio.apps.addons.es/deleteIndex";
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("index", "com.evvalio.apps.kms_kmsdoc");
                params.put("type", "kmsdoc");

                // The document path is rebuilt as dc.path/com.evvalio.apps.kms/tmp/cardId/fileId/
                // followed by the file name, and passed as documentPath.
                String targetDir = AWSServerConf.getProperty("dc.path")
                        + File.separator + "com.evvalio.apps.kms"
                        + File.separator + "tmp/" + cardModel.getId() + "/" + fileModel.getId() + "/";

                File targetFile = new File(targetDir + fileModel.getFileName());
                String documentPath = targetFile.getPath();
                params.put("documentPath", documentPath);
                SDK.getAppAPI().asynCallASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), aslp, params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 修改全文检索表
        if (fileModels.size() > 0) {
            // 数据库修改
            String sql = "UPDATE APP_ACT_KMS_FILE SET ISFULLSEARCH = 0 WHERE ISFULLSEARCH = 1 AND ID IN (";
            // Adds one placeholder per file; e.g. three files give "ID IN (?,?,?," before the
            // trailing comma is cut.
            List<String> paramList = new ArrayList<String>();
            for (FileModel fileModel : fileModels) {
                sql += "?,";
                paramList.add(fileModel.getId());
            }
            // The file list is non-empty inside this block, so there is always a trailing comma to
            // remove.
            sql = sql.substring(0, sql.length() - 1);
            sql += ")";
            // Only rows still flagged 1 are changed.
            DBSql.update(sql, paramList.toArray());

            // 缓存设置
            FileCache fileCache = FileCache.getCache();
            for (FileModel fileModel : fileModels) {
                // Cache entries are brought in line with the update, and every file is written
                // back to FileCache whether it was flagged or not.
                if (fileModel.getIsFullsearch() == 1) {
                    fileModel.setIsFullsearch(0);
                }

                fileCache.put(fileModel.getId(), fileModel);
            }

        }
    }

    /**
     * 转移知识功能
     *
     * @param cardArr           知识编号[]
     * @param dimensionArr      知识分类编号[]
     * @param currDimensionId   当前知识分类编号
     * @param uid               用户编号
     */
    public void moveCard(List<String> cardArr, List<String> dimensionArr, String currDimensionId, String uid) {

        try {
            // Empty lists are rejected here, but the catch below rethrows these errors wrapped in
            // another AWSException.
            if (cardArr.size() == 0)
                throw new AWSException("知识不允许为空");
            if (dimensionArr.size() == 0)
                throw new AWSException("知识分类不允许为空");

            // 检查待发布知识是否可以发布（判重）
            CardService cardService = new CardService();
            // Every card × dimension pair is checked before any write. The first pair that
            // isPublishedInDimension reports stops the move, and the message names the card and
            // the dimension.
            for (int i = 0; i < cardArr.size(); i++) {
                String cardId = cardArr.get(i);
                for (int j = 0; j < dimensionArr.size(); j++) {
                    String dimensionId = dimensionArr.get(j);
                    boolean checkResult = cardService.isPublishedInDimension(cardId, dimensionId);
                    if (checkResult) {
                        // The error message assumes both the dimension and the card are present in
                        // their caches.
                        String dimensionName = ((DimensionModel) DimensionCache.getCache().get(dimensionId)).getDimensionName();
                        CardModel cardModel = (CardModel) CardCache.getCache().get(cardId);
                        String cardName = cardModel.getCardName();
                        throw new AWSException("知识[" + cardName + "]已经发布在知识分类[" + dimensionName + "]下，不能重复发布");
                    }
                }
            }

            // 开启事务
            LocalTxManager.getInstance().begin();

            // 发布到分类中的信息
            List<String> paramList = new ArrayList<String>();
            // Holds each card's record in the current dimension at the card's index in cardArr, or
            // null when none is cached; the new rows reuse its publisher and time.
            List<PublishModel> oldPublishModels = new ArrayList<PublishModel>();

            // 删除关联
            String deleteSql = "DELETE FROM APP_ACT_KMS_PUBLISH WHERE DIMENSIONID = ? AND CARDID IN (";

            // currDimensionId is added first because it binds to the first placeholder of the
            // DELETE.
            paramList.add(currDimensionId);
            for (int i = 0; i < cardArr.size(); i++) {
                String cardId = cardArr.get(i);
                deleteSql += "?,";
                paramList.add(cardId);

                // 查找发布记录
                PublishModel publishModel = findPublish(currDimensionId, cardId);
                // The old record is read from the cache before the DELETE runs, so its values are
                // still available for the inserts.
                oldPublishModels.add(publishModel);
            }

            // Trims the trailing comma; e.g. two cards give "CARDID IN (?,?)" with parameters
            // [currDimensionId, card1, card2].
            deleteSql = deleteSql.substring(0, deleteSql.length() - 1);
            deleteSql += ")";
            // Removes only the links in the current dimension; the same cards' links in other
            // dimensions remain.
            DBSql.update(deleteSql, paramList.toArray());

            // 创建关联
            String insertPublishSql = "INSERT INTO APP_ACT_KMS_PUBLISH(ID,CARDID,DIMENSIONID,PUBLISHUSER,PUBLISHTIME,TAG,MEMO,EXAMINEINFO) VALUES (?,?,?,?,?,?,?,?)";

            final List<PublishModel> publishModels = new ArrayList<PublishModel>();

            // Creates one record per card × dimension pair; e.g. 2 cards and 3 dimensions insert 6
            // rows.
            for (int i = 0; i < cardArr.size(); i++) {
                String cardId = cardArr.get(i);
                for (int j = 0; j < dimensionArr.size(); j++) {
                    String dimensionId = dimensionArr.get(j);

                    String publishId = UUIDGener.getObjectId();
                    Timestamp publishTime = new Timestamp(System.currentTimeMillis());

                    PublishModel publishModel = new PublishModel();
                    publishModel.setId(publishId);
                    publishModel.setCardId(cardId);
                    publishModel.setDimensionId(dimensionId);

                    // 沿用原发布记录的发布人和发布时间
                    PublishModel oldPublishModel = oldPublishModels.get(i);
                    // A card with no record in the current dimension gets the caller as publisher
                    // and the current time.
                    if (oldPublishModel != null) {
                        publishModel.setPublishUser(oldPublishModel.getPublishUser());
                        publishModel.setPublishTime(oldPublishModel.getPublishTime());
                    } else {
                        publishModel.setPublishUser(uid);
                        publishModel.setPublishTime(publishTime);
                    }

                    // Tag, memo and examination info start empty, which the approval checks above
                    // treat as approved.
                    publishModel.setTag(null);
                    publishModel.setMemo(null);
                    publishModel.setExamineInfo(null);

                    publishModels.add(publishModel);
                }
            }

            // 执行插入
            DBSql.batch(insertPublishSql, new BatchPreparedStatementSetter() {
                public void setValues(PreparedStatement pstmt, int index) throws SQLException {
                    // index runs from 0 to getBatchSize() minus 1 over publishModels; the list is
                    // declared final so this anonymous class can read it.
                    PublishModel publishModel = publishModels.get(index);

                    pstmt.setString(1, publishModel.getId());
                    pstmt.setString(2, publishModel.getCardId());
                    pstmt.setString(3, publishModel.getDimensionId());
                    pstmt.setString(4, publishModel.getPublishUser());
                    pstmt.setTimestamp(5, publishModel.getPublishTime());
                    // Columns 6 to 8 are bound as SQL NULL to match the null tag, memo and
                    // examination info.
                    pstmt.setNull(6, Types.VARCHAR);
                    pstmt.setNull(7, Types.VARCHAR);
                    pstmt.setNull(8, Types.VARCHAR);
                }

                public int getBatchSize() {
                    return publishModels.size();
                }
            });

            // 提交事务
            LocalTxManager.getInstance().commit();

            // 删除原来的分类缓存信息
            PublishCache publishCache = PublishCache.getCache();
            // The cache changes only after commit, so a rollback never leaves it ahead of the
            // database.
            Iterator<PublishModel> publishIterator = publishCache.iterator();
            while (publishIterator.hasNext()) {
                PublishModel publishModel = publishIterator.next();
                // Removes each cached record of the moved cards in the current dimension, matching
                // the DELETE.
                if (publishModel.getDimensionId().equals(currDimensionId) && cardArr.contains(publishModel.getCardId())) {
                    publishCache.remove(publishModel.getId());
                }
            }

            // 新增分类缓存信息
            for (PublishModel publishModel : publishModels) {
                // Adds the newly inserted records so the cache-backed queries see them right away.
                publishCache.put(publishModel.getId(), publishModel);
            }
        } catch (Exception e) {
            // Rolls back only when the failure came after begin; validation failures happen before
            // any transaction is open.
            if (LocalTxManager.getInstance().inTransaction()) {
                LocalTxManager.getInstance().rollback();
            }

            // Every failure, validation messages included, leaves the method as an AWSException
            // that wraps the original.
            throw new AWSException(e);
        }
    }

    /**
     * 查找知识在指定分类下的发布记录
     *
     * @param dimensionId 知识分类编号
     * @param cardId      知识编号
     * @return 发布记录，不存在时返回null
     */
    private PublishModel findPublish(String dimensionId, String cardId) {
        Iterator<PublishModel> publishIterator = PublishCache.getCache().iterator();
        while (publishIterator.hasNext()) {
            PublishModel publishModel = publishIterator.next();
            // Returns the first match in cache iteration order; records without a card id are
            // skipped.
            if (publishModel.getDimensionId().equals(dimensionId) && publishModel.getCardId() != null && publishModel.getCardId().equals(cardId)) {
                return publishModel;
            }
        }
        // Returns null when the card has no cached record in that dimension, and moveCard then
        // falls back to the caller and the current time.
        return null;
    }

    /**
     * 复制知识功能
     *
     * @param cardArr           知识编号[]
     * @param dimensionArr      知识分类编号[]
     * @param currDimensionId   当前知识分类编号
     * @param uid               用户编号
     */
    public void copyCard(List<String> cardArr, List<String> dimensionArr, String currDimensionId, String uid) {

        try {
            if (cardArr.size() == 0)
                throw new AWSException("知识不允许为空");
            if (dimensionArr.size() == 0)
                throw new AWSException("知识分类不允许为空");

            // 检查待发布知识是否可以发布（判重）
            CardService cardService = new CardService();

            // Applies the same pairwise duplicate check as moveCard before the transaction opens.
            for (int i = 0; i < cardArr.size(); i++) {
                String cardId = cardArr.get(i);
                for (int j = 0; j < dimensionArr.size(); j++) {
                    String dimensionId = dimensionArr.get(j);
                    boolean checkResult = cardService.isPublishedInDimension(cardId, dimensionId);
                    if (checkResult) {
                        String dimensionName = ((DimensionModel) DimensionCache.getCache().get(dimensionId)).getDimensionName();
                        CardModel cardModel = (CardModel) CardCache.getCache().get(cardId);
                        String cardName = cardModel.getCardName();
                        throw new AWSException("知识[" + cardName + "]已经发布在知识分类[" + dimensionName + "]下，不能重复发布");
                    }
                }
            }

            // 开启事务
            LocalTxManager.getInstance().begin();

            // 创建关联
            String insertPublishSql = "INSERT INTO APP_ACT_KMS_PUBLISH(ID,CARDID,DIMENSIONID,PUBLISHUSER,PUBLISHTIME,TAG,MEMO,EXAMINEINFO) VALUES (?,?,?,?,?,?,?,?)";

            final List<PublishModel> publishModels = new ArrayList<PublishModel>();

            // Unlike moveCard, nothing is deleted and every new record gets the caller as
            // publisher; e.g. copying 1 card into 2 dimensions adds 2 rows and keeps the original
            // link.
            for (int i = 0; i < cardArr.size(); i++) {
                String cardId = cardArr.get(i);
                for (int j = 0; j < dimensionArr.size(); j++) {
                    String dimensionId = dimensionArr.get(j);

                    String publishId = UUIDGener.getObjectId();
                    // Each record gets its own timestamp taken inside the loop, so records created
                    // in one call can differ slightly in time.
                    Timestamp publishTime = new Timestamp(System.currentTimeMillis());

                    PublishModel publishModel = new PublishModel();
                    publishModel.setId(publishId);
                    publishModel.setCardId(cardId);
                    publishModel.setDimensionId(dimensionId);
                    publishModel.setPublishUser(uid);
                    publishModel.setPublishTime(publishTime);
                    publishModel.setTag(null);
                    publishModel.setMemo(null);
                    publishModel.setExamineInfo(null);

                    publishModels.add(publishModel);
                }
            }

            // 执行插入
            DBSql.batch(insertPublishSql, new BatchPreparedStatementSetter() {
                public void setValues(PreparedStatement pstmt, int index) throws SQLException {
                    PublishModel publishModel = publishModels.get(index);

                    pstmt.setString(1, publishModel.getId());
                    pstmt.setString(2, publishModel.getCardId());
                    pstmt.setString(3, publishModel.getDimensionId());
                    pstmt.setString(4, publishModel.getPublishUser());
                    pstmt.setTimestamp(5, publishModel.getPublishTime());
                    pstmt.setNull(6, Types.VARCHAR);
                    pstmt.setNull(7, Types.VARCHAR);
                    pstmt.setNull(8, Types.VARCHAR);
                }

                public int getBatchSize() {
                    return publishModels.size();
                }
            });

            // 提交事务
            LocalTxManager.getInstance().commit();

            // 新增分类缓存信息
            PublishCache publishCache = PublishCache.getCache();
            // Runs only after a successful commit; a failed batch leaves the cache unchanged.
            for (PublishModel publishModel : publishModels) {
                publishCache.put(publishModel.getId(), publishModel);
            }
        } catch (Exception e) {
            // As in moveCard, rolls back only when begin had already run, then rethrows the
            // failure wrapped.
            if (LocalTxManager.getInstance().inTransaction()) {
                LocalTxManager.getInstance().rollback();
            }

            throw new AWSException(e);
        }
    }


    /**
     * 知识交接人
     *
     * @param cardArr           知识编号[]
     * @param handoverCardUser  交接人id
     */
    public void changeCardUser(List<String> cardArr, String handoverCardUser) {
        if (cardArr.size() == 0) {
            throw new AWSException("知识不允许为空");
        }

        if (UtilString.isEmpty(handoverCardUser)) {
            throw new AWSException("交接人不许为空");
        }
        CardService cardService = new CardService();
        // Cards are processed one at a time with no transaction. For each card its files move
        // before its row changes, and a failure throws after earlier cards have already been
        // handed over.
        for (int i = 0; i < cardArr.size(); i++) {
            String cardId = cardArr.get(i);
            // Must run before createUser changes, because it reads the card's current creator as
            // the owner of the source files.
            Boolean handedOver = handOverAttachments(cardId, handoverCardUser);
            if (!handedOver) {
                throw new AWSException("知识移交失败，请检查");
            }

            CardModel cardModel = (CardModel) CardCache.getCache().get(cardId);
            // Updates the cached card model and then persists it through CardDao.
            cardModel.setCreateUser(handoverCardUser);
            CardDao cardDao = new CardDao();
            cardDao.update(cardModel);
        }
    }

    /**
     * 将知识下最新版本附件移交给交接人
     *
     * @param cardId            知识id
     * @param handoverCardUser  交接人id
     * @return 最后处理的附件是否移交成功
     */
    public Boolean handOverAttachments(String cardId, String handoverCardUser) {
        //根据知识获取知识下最新版本附件列表
        List<FileModel> modelList = new FileService().queryLatestFiles(cardId);
        // The card's current creator is the owner of the source files.
        CardModel cardModel = (CardModel) CardCache.getCache().get(cardId);
        String user = cardModel.getCreateUser();
        // Stays false when the card has no latest files, and changeCardUser then rejects that
        // card.
        boolean handedOver = false;
        for (FileModel fileModel : modelList) {
            String createUser = fileModel.getCreateUser();
            String fileVer = fileModel.getFileVer();
            // Files already created by the new user are not moved and count as a success.
            if (!createUser.equals(handoverCardUser)) {

                // The document contexts are built without a user context.
                UserContext userContext = null;
                DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-");

                // The source is the versioned file name under the old owner. The target is the
                // plain file name under the new owner, with the version passed as the
                // transferFileVersion extra parameter.
                DCContext sourceContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.kms", user, cardModel.getId(), KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileVer));
                DCContext targetContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.kms", handoverCardUser, cardModel.getId(), fileModel.getFileName());
                Map<String, Object> hashMap = new LinkedHashMap<String, Object>();
                hashMap.put("transferFileVersion", fileVer);
                targetContext.setExtParams(hashMap);

                // 读取文件
                InputStream in = ReadDCFile.getInstance().read(sourceContext);

                // 写入文件
                handedOver = WriteDCFile.getInstance().write(in, targetContext);
                if (handedOver) {
                    // After a successful write, the source copy is deleted, then its folder, then
                    // the folder above it, each only when left empty.
                    String securityFileName = sourceContext.getSecurityFileName();
                    String path = sourceContext.getPath() + securityFileName;
                    File file = new File(path);
                    UtilFile.removeFile(file);

                    File parentFile = file.getParentFile();
                    // list() returns null when the path is not a readable directory, and such a
                    // folder is left in place.
                    if (parentFile.list() != null && parentFile.list().length <= 0) {
                        UtilFile.removeFile(parentFile);
                        File fileParentFile = parentFile.getParentFile();
                        if (fileParentFile.list() != null && fileParentFile.list().length <= 0) {
                            UtilFile.removeFile(fileParentFile);
                        }
                    }
                } else {
                    // After a failed write the source file is kept and the store's message is
                    // printed.
                    System.err.println(sourceContext.getDCMessage());
                }

                // The stream is closed whether or not the write succeeded; a close error is only
                // printed.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                // A file the new user already owns counts as a success, so it can set the result
                // to true after an earlier failure.
                handedOver = true;
            }
        }

        return handedOver;
    }
}
