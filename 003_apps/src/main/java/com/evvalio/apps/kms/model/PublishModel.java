/*
 * Holds one publish record linking a knowledge card to a dimension, with a name constant and a
 * plain getter and setter per column. Two extra fields, not columns, let a caller attach the card
 * and dimension objects. When they are left null, the getters look the ids up in CardCache and
 * DimensionCache on each call. KMSUtil.canAccessKnwl scans these records by cardId and checks
 * access on dimensionId.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 知识的发布记录一行；每个常量是同名字段的列名。
 */
public class PublishModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String CARDID = "CARDID";
	public static final String DIMENSIONID = "DIMENSIONID";
	public static final String PUBLISHUSER = "PUBLISHUSER";
	public static final String PUBLISHTIME = "PUBLISHTIME";
	public static final String MEMO = "MEMO";
	public static final String TAG = "TAG";
	public static final String EXAMINEINFO = "EXAMINEINFO";

	private String id;
	/**
	 * With dimensionId, this is the pair KMSUtil.canAccessKnwl reads, and its scan allows a card
	 * to appear in several records.
	 */
	private String cardId;
	private String dimensionId;
	private String publishUser;
	private Timestamp publishTime;
	private String memo;
	private String tag;
	private String examineInfo;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardId() {
		return cardId;
	}

	public void setCardId(String cardId) {
		this.cardId = cardId;
	}

	public String getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(String dimensionId) {
		this.dimensionId = dimensionId;
	}

	public String getPublishUser() {
		return publishUser;
	}

	public void setPublishUser(String publishUser) {
		this.publishUser = publishUser;
	}

	public Timestamp getPublishTime() {
		return publishTime;
	}

	public void setPublishTime(Timestamp publishTime) {
		this.publishTime = publishTime;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getExamineInfo() {
		return examineInfo;
	}

	public void setExamineInfo(String examineInfo) {
		this.examineInfo = examineInfo;
	}

	/**
	 * 发布的知识（未设置时从知识缓存取）
	 */
	private CardModel cardModel;

	/**
	 * 发布的维度（未设置时从维度缓存取）
	 */
	private DimensionModel dimensionModel;

	public CardModel getCardModel() {
		// The cache result is not stored back, so each call repeats the lookup and may return null
		// if the card is not cached. Setting null restores this fallback.
		return cardModel != null ? cardModel : com.evvalio.apps.kms.cache.CardCache.getCache().get(cardId);
	}

	public void setCardModel(CardModel cardModel) {
		this.cardModel = cardModel;
	}

	public DimensionModel getDimensionModel() {
		// Works like getCardModel, looking up dimensionId in DimensionCache.
		return dimensionModel != null ? dimensionModel : com.evvalio.apps.kms.cache.DimensionCache.getCache().get(dimensionId);
	}

	public void setDimensionModel(DimensionModel dimensionModel) {
		this.dimensionModel = dimensionModel;
	}
}
