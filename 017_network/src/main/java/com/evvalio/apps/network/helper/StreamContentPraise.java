/*
 * Holds a praise entry in a stream: the person praised, the badge earned and the praise text. It
 * adds three plain string fields, each with a getter and setter, to those inherited from
 * StreamContent.
 */
package com.evvalio.apps.network.helper;

/**
 * 点赞
 */

public class StreamContentPraise extends StreamContent {
	/**
	 * 被赞人
	 */
	private String praisePeople;
	
	/**
	 * 获得的勋章
	 */
	private String praiseBadge;

	/**
	 * 点赞的心得
	 */
	private String pariseDefinition;

	public String getPraisePeople() {
		return praisePeople;
	}

	public void setPraisePeople(String praisePeople) {
		this.praisePeople = praisePeople;
	}

	public String getPraiseBadge() {
		return praiseBadge;
	}

	public void setPraiseBadge(String praiseBadge) {
		this.praiseBadge = praiseBadge;
	}

	public String getPariseDefinition() {
		return pariseDefinition;
	}

	public void setPariseDefinition(String pariseDefinition) {
		this.pariseDefinition = pariseDefinition;
	}
	
}
