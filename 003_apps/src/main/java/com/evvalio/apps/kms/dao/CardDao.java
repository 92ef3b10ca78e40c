/*
 * Maps cards between CardModel objects and the APP_ACT_KMS_CARD table, and keeps CardCache in step
 * with writes. insert and update each build a map from column name to value out of the model.
 * insert hands the map to DBSql, and update hands it to the inherited keyed update. When exactly
 * one row is affected, either path puts the model into CardCache under its ID. Reads go the other
 * way: rowMapper wraps record2Model, which turns the current ResultSet row into a CardModel or
 * null. Both write paths store a blank CARDCONTEXT instead of the model's content.
 */
package com.evvalio.apps.kms.dao;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.bpms.bo.engine.SQLNullValue;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.exception.AWSException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

public class CardDao extends DaoObject<CardModel> {

    /**
     * Assigns a fresh UUID when the ID is empty, so the caller's model is changed and afterwards
     * carries the key that was written and cached.
     */
    public int insert(CardModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            model.setId(UUIDGener.getUUID());
        }
        // Keys are column names, and DBSql.getInsertStatement builds the INSERT from this same
        // map, so every key put here becomes a column of the statement.
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("ID", model.getId());
        paraMap.put("CARDNAME", model.getCardName());
        paraMap.put("CARDTYPE", model.getCardType());
        paraMap.put("CREATETIME", model.getCreateTime());
        paraMap.put("CREATEUSER", model.getCreateUser());
        paraMap.put("ONLINELEVEL", model.getOnlineLevel());
        paraMap.put("ISPUBLISHED", model.getIsPublished());
        paraMap.put("ISFULLSEARCH", model.getIsFullSearch());
        paraMap.put("READCOUNT", model.getReadCount());
        paraMap.put("SECURITYLEVEL", model.getSecurityLevel());
        // A null date is replaced by an SQLNullValue carrying Types.DATE, so the column type
        // travels with the null; VALIDDATE below follows the same rule.
        if (model.getLastUpdate() == null) {
            SQLNullValue lastUpdateNull = SQLNullValue.newInstance(Types.DATE);
            paraMap.put("LASTUPDATE", lastUpdateNull);
        } else {
            paraMap.put("LASTUPDATE", model.getLastUpdate());
        }
        if (model.getValidDate() == null) {
            SQLNullValue validDateNull = SQLNullValue.newInstance(Types.DATE);
            paraMap.put("VALIDDATE", validDateNull);
        } else {
            paraMap.put("VALIDDATE", model.getValidDate());
        }
        paraMap.put("ISCOMMENT", model.getIsComment());
        paraMap.put("ISRATE", model.getIsRate());
        paraMap.put("CARDCONTEXT", "");// 此处写入空白
        // A null external URL or null extension parameters are stored as an empty string rather
        // than SQL null, so a later read returns an empty string for them.
        if (model.getExternalUrl() == null) {
            paraMap.put("EXTERNALURL", "");
        } else {
            paraMap.put("EXTERNALURL", model.getExternalUrl());
        }
        if (model.getExtParams() == null) {
            paraMap.put("EXTPARAMS", "");
        } else {
            paraMap.put("EXTPARAMS", model.getExtParams());
        }

        // The cache is refreshed only when exactly one row was written; a count of zero, or an
        // exception from DBSql, leaves CardCache unchanged.
        int result = DBSql.update(DBSql.getInsertStatement(entityName(), paraMap), paraMap);
        if (result == 1) {
            CardCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    /**
     * Throws before touching the database when the ID is empty. ID is left out of the map because
     * it is passed separately to the inherited update.
     */
    public int update(CardModel model) throws AWSDataAccessException {
        if (UtilString.isEmpty(model.getId())) {
            throw new AWSDataAccessException("Method getId() Does Not Allow Empty");
        }
        Map<String, Object> paraMap = new HashMap();
        paraMap.put("CARDNAME", model.getCardName());
        paraMap.put("CARDTYPE", model.getCardType());
        paraMap.put("CREATETIME", model.getCreateTime());
        paraMap.put("CREATEUSER", model.getCreateUser());
        paraMap.put("ONLINELEVEL", model.getOnlineLevel());
        paraMap.put("ISPUBLISHED", model.getIsPublished());
        paraMap.put("ISFULLSEARCH", model.getIsFullSearch());
        paraMap.put("READCOUNT", model.getReadCount());
        paraMap.put("SECURITYLEVEL", model.getSecurityLevel());
        if (model.getLastUpdate() == null) {
            SQLNullValue lastUpdateNull = SQLNullValue.newInstance(Types.DATE);
            paraMap.put("LASTUPDATE", lastUpdateNull);
        } else {
            paraMap.put("LASTUPDATE", model.getLastUpdate());
        }
        if (model.getValidDate() == null) {
            SQLNullValue validDateNull = SQLNullValue.newInstance(Types.DATE);
            paraMap.put("VALIDDATE", validDateNull);
        } else {
            paraMap.put("VALIDDATE", model.getValidDate());
        }
        paraMap.put("ISCOMMENT", model.getIsComment());
        paraMap.put("ISRATE", model.getIsRate());
        paraMap.put("CARDCONTEXT", "");// 此处写入空白
        if (model.getExternalUrl() == null) {
            paraMap.put("EXTERNALURL", "");
        } else {
            paraMap.put("EXTERNALURL", model.getExternalUrl());
        }
        if (model.getExtParams() == null) {
            paraMap.put("EXTPARAMS", "");
        } else {
            paraMap.put("EXTPARAMS", model.getExtParams());
        }

        int result = update(model.getId(), paraMap);
        if (result == 1) {
            CardCache.getCache().put(model.getId(), model);
        }
        return result;
    }

    /**
     * Table name used to generate the INSERT statement.
     */
    public String entityName() {
        return "APP_ACT_KMS_CARD";
    }

    public RowMapper<CardModel> rowMapper() {
        return new RowMapper<CardModel>() {
            public CardModel mapRow(ResultSet rs, int rowNum) throws SQLException {
                return record2Model(rs);
            }
        };
    }

    /**
     * Returns null instead of a model when CARDTYPE is null, so the rows produced through
     * rowMapper can be null. Numeric columns read with getInt or getLong give 0 for SQL null, per
     * JDBC. Any failure is printed and rethrown as AWSException, which must be unchecked because
     * this method declares no throws clause.
     */
    public CardModel record2Model(ResultSet rs) {
        CardModel cardModel = null;
        try {
            if (rs.getString("CARDTYPE") == null) {
                return null;
            }
            cardModel = new CardModel();
            cardModel.setId(rs.getString("ID"));
            cardModel.setCardName(rs.getString("CARDNAME"));
            cardModel.setCardType(rs.getInt("CARDTYPE"));
            cardModel.setCreateTime(rs.getTimestamp("CREATETIME"));
            cardModel.setCreateUser(rs.getString("CREATEUSER"));

            cardModel.setIsPublished(rs.getInt("ISPUBLISHED"));
            cardModel.setLastUpdate(rs.getTimestamp("LASTUPDATE"));
            cardModel.setOnlineLevel(rs.getInt("ONLINELEVEL"));
            cardModel.setReadCount(rs.getLong("READCOUNT"));
            cardModel.setSecurityLevel(rs.getInt("SECURITYLEVEL"));
            // VALIDDATE is read with getDate, so any time of day is dropped, while CREATETIME and
            // LASTUPDATE keep it through getTimestamp.
            cardModel.setValidDate(rs.getDate("VALIDDATE"));

            cardModel.setIsComment(rs.getInt("ISCOMMENT"));
            cardModel.setIsRate(rs.getInt("ISRATE"));
            cardModel.setCardContext(rs.getString("CARDCONTEXT"));

            // 是否全文检索
            cardModel.setIsFullSearch(rs.getInt("ISFULLSEARCH"));

            cardModel.setExternalUrl(rs.getString("EXTERNALURL"));
            cardModel.setExtParams(rs.getString("EXTPARAMS"));
        } catch (Exception e) {
            e.printStackTrace();
            throw new AWSException(e);
        }
        return cardModel;
    }
}
