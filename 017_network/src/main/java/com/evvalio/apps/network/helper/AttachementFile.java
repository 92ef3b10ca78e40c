/*
 * Mutable bean for one attachment of a stream post. It holds fileName and fileActName, a UUID, a
 * type and a size, the creating user, a group value, a URL, two image strings and a preview flag.
 * It has no logic; each field has its own getter and setter.
 */
package com.evvalio.apps.network.helper;

/**
 * 动态附件
 */
public class AttachementFile {
	private String fileName;
	private String fileActName;
	private String fileUUID;
	private String fileType;
	/**
	 * An int, so values above 2147483647 cannot be held.
	 */
	private int fileSize;
	private String createUser;
	private String groupValue;
	private String url;
	private String image;
	private String imageThum;
	/**
	 * Stays false until setPreview is called.
	 */
	private boolean preview;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileActName() {
		return fileActName;
	}

	public void setFileActName(String fileActName) {
		this.fileActName = fileActName;
	}

	public String getFileUUID() {
		return fileUUID;
	}

	public void setFileUUID(String fileUUID) {
		this.fileUUID = fileUUID;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getGroupValue() {
		return groupValue;
	}

	public void setGroupValue(String groupValue) {
		this.groupValue = groupValue;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getImageThum() {
		return imageThum;
	}

	public void setImageThum(String imageThum) {
		this.imageThum = imageThum;
	}

	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}
}
