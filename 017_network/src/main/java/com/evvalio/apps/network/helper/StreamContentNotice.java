/*
 * A StreamContent that also carries a title, which is set and read like the inherited fields.
 */
package com.evvalio.apps.network.helper;

/**
 * 公告
 */
public class StreamContentNotice extends StreamContent {
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
