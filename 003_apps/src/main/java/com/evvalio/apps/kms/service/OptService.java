/*
 * Records and reads user comments and card ratings as OptModel rows that differ by type. Writes go
 * through a new OptDao per call, while every query scans the shared OptCache and filters by type,
 * card or user, so results follow whatever the cache holds. rateCard checks ownership against the
 * cache before it changes an existing rating. getRate, getRates and the comment queries read back
 * what insertComment and rateCard produce. Comment lists come out newest first, and
 * removeCacheByCardIds evicts entries of one type for a set of cards.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.OptCache;
import com.evvalio.apps.kms.dao.OptDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.OptModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * 用户行为相关，评论，评分
 */
public class OptService {
    /**
     * 新增评论
     */
    public String insertComment(UserContext me, String cardId, String commentContent) {
        // 持久化内容
        OptModel optModel = new OptModel();
        // The comment is stamped with the current time and the caller's UID and gets a fresh
        // object id as its key. That id is returned so the caller can refer to the new comment.
        optModel.setCardId(cardId);
        optModel.setOptTime(new Timestamp(System.currentTimeMillis()));
        optModel.setOptUser(me.getUID());
        optModel.setOptContent(commentContent);
        optModel.setOptType(KMSConstant.OPT_TYPE_COMMENT);
        String commentId = UUIDGener.getObjectId();
        optModel.setId(commentId);
        OptDao optDao = new OptDao();
        optDao.insert(optModel);

        return commentId;
    }

    /**
     * 查询评论
     */
    public List<OptModel> queryComments(String cardId) {
        // Matches are collected from the whole cache, so a card with no comments yields an empty
        // list, not null.
        List<OptModel> commentModels = new ArrayList<>();

        OptCache optCache = OptCache.getCache();
        Iterator<OptModel> optIterator = optCache.iterator();
        while (optIterator.hasNext()) {
            OptModel optModel = optIterator.next();
            if (optModel.getOptType() == KMSConstant.OPT_TYPE_COMMENT &&
                    cardId.equals(optModel.getCardId())) {
                commentModels.add(optModel);
            }
        }

        // The arguments are reversed (o2 against o1) so the newest comment comes first; e.g. times
        // 10:00 and 11:00 come out as 11:00, then 10:00.
        Collections.sort(commentModels, new Comparator<OptModel>() {
            @Override
            public int compare(OptModel o1, OptModel o2) {
                return o2.getOptTime().compareTo(o1.getOptTime());
            }
        });

        return commentModels;
    }

    /**
     * 卡片评分
     */
    public String rateCard(UserContext me, String rateId, String cardId, Integer rateLevel) {
        // A non-empty rateId must name a cached rating owned by the caller, or the call fails
        // before any write. A user therefore cannot update or delete another user's rating by its
        // id.
        if (!UtilString.isEmpty(rateId)) {
            OptModel existing = (OptModel) OptCache.getCache().get(rateId);
            if (existing == null || !me.getUID().equals(existing.getOptUser())) {
                throw new AWSException("评分不存在");
            }
        }
        // Stays empty when the rating is deleted, so the caller gets "" back in that case.
        String newRateId = "";

        OptDao rateDao = new OptDao();
        // A null level deletes the rating named by rateId, an empty rateId inserts a new rating,
        // and otherwise the existing rating is updated.
        if (rateLevel == null) {
            rateDao.delete(rateId);
        } else if (UtilString.isEmpty(rateId)) {
            OptModel optModel = new OptModel();
            optModel.setCardId(cardId);
            newRateId = UUIDGener.getObjectId();
            optModel.setId(newRateId);
            // The level is stored as its decimal text, e.g. 4 becomes "4", which is the form
            // getRates counts.
            optModel.setOptContent(rateLevel.toString());
            optModel.setOptTime(new Timestamp(System.currentTimeMillis()));
            optModel.setOptUser(me.getUID());
            optModel.setOptType(KMSConstant.OPT_TYPE_RATE);
            rateDao.insert(optModel);
        } else {
            // The ownership check above has already confirmed that this entry is in the cache.
            OptModel optModel = (OptModel) OptCache.getCache().get(rateId);
            newRateId = rateId;
            // Only the content and the time change; the card, user and id keep their stored
            // values.
            optModel.setOptContent(rateLevel.toString());
            optModel.setOptTime(new Timestamp(System.currentTimeMillis()));
            rateDao.update(optModel);
        }

        return newRateId;
    }

    /**
     * 获取某卡片的评分
     */
    public OptModel getRate(String cardId, String rateUser) {
        // Returns the first rating by this user for this card in cache iteration order, or null
        // when the user has not rated the card.
        OptCache optCache = OptCache.getCache();
        Iterator<OptModel> optIterator = optCache.iterator();
        while (optIterator.hasNext()) {
            OptModel optModel = optIterator.next();
            if (optModel.getOptType() == KMSConstant.OPT_TYPE_RATE &&
                    rateUser.equals(optModel.getOptUser()) &&
                    cardId.equals(optModel.getCardId())) {
                return optModel;
            }
        }
        return null;
    }

    /**
     * 获取卡片的评分情况和对应数量
     */
    public JSONObject getRates(String cardId) {
        // Content "1" to "5" is counted per level; any other content matches no case in the switch
        // and is not counted.
        JSONObject ratesJO = new JSONObject();
        int level1Count = 0;
        int level2Count = 0;
        int level3Count = 0;
        int level4Count = 0;
        int level5Count = 0;
        OptCache optCache = OptCache.getCache();
        Iterator<OptModel> optIterator = optCache.iterator();
        while (optIterator.hasNext()) {
            OptModel optModel = optIterator.next();

            if (optModel.getOptType() == KMSConstant.OPT_TYPE_RATE && cardId.equals(optModel.getCardId())) {
                switch (optModel.getOptContent()) {
                    case "1":
                        level1Count++;
                        break;
                    case "2":
                        level2Count++;
                        break;
                    case "3":
                        level3Count++;
                        break;
                    case "4":
                        level4Count++;
                        break;
                    case "5":
                        level5Count++;
                        break;
                }

            }
        }

        // All five keys are always present, with 0 for a level nobody chose; e.g. ratings "5", "5"
        // and "3" give 3:1, 5:2 and 0 for the rest.
        ratesJO.put("1", level1Count);
        ratesJO.put("2", level2Count);
        ratesJO.put("3", level3Count);
        ratesJO.put("4", level4Count);
        ratesJO.put("5", level5Count);

        return ratesJO;
    }

    /**
     * 移除所有与这些卡片相关的评论或评分的缓存
     *
     * @param optType    1：评论，2：评分
     */
    public void removeCacheByCardIds(List<String> cardIdList, int optType) {
        // Card ids are matched with List.contains, so each cache entry costs one pass over
        // cardIdList.
        OptCache optCache = OptCache.getCache();
        Iterator<OptModel> optIterator = optCache.iterator();
        while (optIterator.hasNext()) {
            OptModel optModel = optIterator.next();
            // Every cached entry of the type for each listed card is removed; the list passed in is not changed.
            if (optModel.getOptType() == optType && cardIdList.contains(optModel.getCardId())) {
                optCache.remove(optModel.getId());
            }
            // Stops scanning when no card ids are given.
            if (cardIdList.size() == 0) {
                break;
            }
        }
    }

    /**
     * 获取一定数量的由UID创建的卡片收到的最新评论
     */
    public List<OptModel> getLatestComment(String uid) {
        List<OptModel> optModels = new ArrayList<>();
        OptCache optCache = OptCache.getCache();
        CardCache cardCache = CardCache.getCache();
        Iterator<OptModel> optIterator = optCache.iterator();
        while (optIterator.hasNext()) {
            OptModel optModel = optIterator.next();
            // The card must still be in CardCache, and comments on cards missing from it are
            // skipped. Only then is the card's creator compared with uid.
            if (optModel.getOptType() == KMSConstant.OPT_TYPE_COMMENT &&
                    cardCache.get(optModel.getCardId()) != null &&
                    uid.equals(((CardModel) cardCache.get(optModel.getCardId())).getCreateUser())) {
                optModels.add(optModel);
            }
        }
        Collections.sort(optModels, new Comparator<OptModel>() {
            @Override
            public int compare(OptModel o1, OptModel o2) {
                return o2.getOptTime().compareTo(o1.getOptTime());
            }
        });

        // Keeps at most the first 10 after the newest-first sort; e.g. 25 matches return the 10
        // newest, and 3 matches return all 3.
        List<OptModel> pageOptModels = new ArrayList<>();
        for (int i = 0; i < optModels.size() && i < 10; i++) {
            pageOptModels.add(optModels.get(i));
        }

        return pageOptModels;
    }

    /**
     * 获取卡片总评论数
     */
    public int getCommentCount(String cardId) {
        // Uses the same comment-and-card filter as queryComments but only counts, so it equals the
        // size of that list.
        int count = 0;
        Iterator<OptModel> optIterator = OptCache.getCache().iterator();
        while (optIterator.hasNext()) {
            OptModel optModel = optIterator.next();
            if (optModel.getOptType() == KMSConstant.OPT_TYPE_COMMENT && cardId.equals(optModel.getCardId())) {
                count++;
            }
        }

        return count;
    }
}
