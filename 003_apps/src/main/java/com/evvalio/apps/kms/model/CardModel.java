/*
 * Holds one card's data as a mutable bean: a string key constant per stored field, plus private
 * fields with plain getters and setters. None of the getters or setters validates, converts or
 * derives a value. Each key's value is its constant name, such as "CARDNAME", so code that reads
 * or writes by key can use CardModel.CARDNAME instead of a literal. Unset fields keep Java
 * defaults: null, 0 or 0.0.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Date;
import java.sql.Timestamp;

public class CardModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String CARDNAME = "CARDNAME";

	public static final String CARDTYPE = "CARDTYPE";

	public static final String CREATEUSER = "CREATEUSER";
	public static final String CREATETIME = "CREATETIME";
	public static final String LASTUPDATE = "LASTUPDATE";

	public static final String READCOUNT = "READCOUNT";
	public static final String ONLINELEVEL = "ONLINELEVEL";
	public static final String SECURITYLEVEL = "SECURITYLEVEL";
	public static final String ISPUBLISHED = "ISPUBLISHED";
	/**
	 * VALIDDATE keys a java.sql.Date, while CREATETIME and LASTUPDATE key java.sql.Timestamp
	 * fields, so the valid date carries the SQL DATE type rather than a full timestamp.
	 */
	public static final String VALIDDATE = "VALIDDATE";
	public static final String ISCOMMENT = "ISCOMMENT";

	public static final String ISRATE = "ISRATE";
	public static final String CARDCONTEXT = "CARDCONTEXT";
	public static final String ISFULLSEARCH = "ISFULLSEARCH";
	public static final String EXTERNALURL = "EXTERNALURL";
	/**
	 * No key constant exists for commentCount or rateScore, so those two fields are reached only
	 * through their getters and setters. cardContext, declared beside them, does have the
	 * CARDCONTEXT key.
	 */
	public static final String EXTPARAMS = "EXTPARAMS";

	private String id;
	private String cardName;
	private int cardType;
	private String createUser;
	private Timestamp createTime;
	private Timestamp lastUpdate;
	/**
	 * readCount is a long, unlike the int commentCount, so it can hold counts past
	 * Integer.MAX_VALUE (2147483647).
	 */
	private long readCount;
	private int onlineLevel;
	private int securityLevel;
	/**
	 * The is-prefixed fields are ints rather than booleans; their setters store whatever int is
	 * passed, and nothing here restricts the range.
	 */
	private int isPublished;
	private int isFullSearch;
	private Date validDate;
	private int isComment;
	private int isRate;
	private String externalUrl;
	private String extParams;

	private int commentCount;
	private double rateScore;
	private String cardContext;

	
	/**
	 * Returns the score exactly as last set; nothing here computes it from individual ratings or
	 * rounds it.
	 */
	public double getRateScore() {
	  return rateScore;
	}

	public void setRateScore(double rateScore) {
	  this.rateScore = rateScore;
	}

	public String getCardContext() {
	  return cardContext;
	}

	public void setCardContext(String cardContext) {
	  this.cardContext = cardContext;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCardName() {
		return cardName;
	}

	public void setCardName(String cardName) {
		this.cardName = cardName;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public Timestamp getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Timestamp createTime) {
		this.createTime = createTime;
	}

	public Timestamp getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Timestamp lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	public long getReadCount() {
		return readCount;
	}

	/**
	 * Overwrites the count rather than adding to it, so recording one more read means get, add
	 * one, then set; for example, 41 becomes 42.
	 */
	public void setReadCount(long readCount) {
		this.readCount = readCount;
	}

	public int getOnlineLevel() {
		return onlineLevel;
	}

	public void setOnlineLevel(int onlineLevel) {
		this.onlineLevel = onlineLevel;
	}

	public int getSecurityLevel() {
		return securityLevel;
	}

	public void setSecurityLevel(int securityLevel) {
		this.securityLevel = securityLevel;
	}

	public int getIsPublished() {
		return isPublished;
	}

	public void setIsPublished(int isPublished) {
		this.isPublished = isPublished;
	}

	public int getIsFullSearch() {
		return isFullSearch;
	}

	public void setIsFullSearch(int isFullSearch) {
		this.isFullSearch = isFullSearch;
	}

	public Date getValidDate() {
		return validDate;
	}

	public void setValidDate(Date validDate) {
		this.validDate = validDate;
	}

	public int getIsComment() {
		return isComment;
	}

	public void setIsComment(int isComment) {
		this.isComment = isComment;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getIsRate() {
		return isRate;
	}

	public void setIsRate(int isRate) {
		this.isRate = isRate;
	}

	public String getExternalUrl() {
		return externalUrl;
	}

	public void setExternalUrl(String externalUrl) {
		this.externalUrl = externalUrl;
	}

	public String getExtParams() {
		return extParams;
	}

	public void setExtParams(String extParams) {
		this.extParams = extParams;
	}

}
