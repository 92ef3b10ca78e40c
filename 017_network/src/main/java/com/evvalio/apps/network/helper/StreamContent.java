/*
 * Mutable body of a stream post: text with a separate size value, an optional link with its title
 * and description, tags, notifier strings, and a list of AttachementFile entries.
 * StreamContentNotice extends it with a title.
 */
package com.evvalio.apps.network.helper;

import java.util.List;

/**
 * 动态内容数据体
 */
public class StreamContent {
	private String content;
	/**
	 * Set separately from content; nothing here keeps it equal to the content's length.
	 */
	private int contentSize;
	private String link;
	private String linkTitle;
	private String linkDescription;
	private String tags;
	private String notifier;
	private String notifierTeam;
	/**
	 * Stored and returned as the same list reference, so changes made through the getter affect
	 * this object. The field is null until it is set.
	 */
	private List<AttachementFile> attachement;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getContentSize() {
		return contentSize;
	}

	public void setContentSize(int contentSize) {
		this.contentSize = contentSize;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getLinkTitle() {
		return linkTitle;
	}

	public void setLinkTitle(String linkTitle) {
		this.linkTitle = linkTitle;
	}

	public String getLinkDescription() {
		return linkDescription;
	}

	public void setLinkDescription(String linkDescription) {
		this.linkDescription = linkDescription;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public String getNotifier() {
		return notifier;
	}

	public void setNotifier(String notifier) {
		this.notifier = notifier;
	}

	public String getNotifierTeam() {
		return notifierTeam;
	}

	public void setNotifierTeam(String notifierTeam) {
		this.notifierTeam = notifierTeam;
	}

	public List<AttachementFile> getAttachement() {
		return attachement;
	}

	public void setAttachement(List<AttachementFile> attachement) {
		this.attachement = attachement;
	}
}
