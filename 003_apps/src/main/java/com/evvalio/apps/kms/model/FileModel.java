/*
 * Holds one file row of a knowledge card: each column has a name constant and a same-typed field
 * with a plain getter and setter. KMSUtil.getNextFileVersion groups rows by cardId and fileName
 * and reads fileVer to pick the next version.
 */
package com.evvalio.apps.kms.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.sql.Timestamp;

/**
 * 知识文件一行；每个常量是同名字段的列名。
 */
public class FileModel extends ModelBean implements IModelBean {
	private static final long serialVersionUID = 1L;

	public static final String ID = "ID";
	public static final String CARDID = "CARDID";
	public static final String FILENAME = "FILENAME";
	public static final String FILESIZE = "FILESIZE";
	public static final String FILESTATE = "FILESTATE";
	public static final String FILEVER = "FILEVER";
	public static final String CREATEUSER = "CREATEUSER";
	public static final String CREATETIME = "CREATETIME";
	public static final String ISFULLSEARCH = "ISFULLSEARCH";

	private String id;
	private String cardId;
	/**
	 * Compared with String.equals in getNextFileVersion, so names that differ only in case are
	 * versioned apart.
	 */
	private String fileName;
	/**
	 * Held as a long, so sizes beyond the int range fit.
	 */
	private long fileSize;
	private int fileState;
	/**
	 * Kept as text but parsed as a double by getNextFileVersion, which skips an empty value and
	 * throws on a non-numeric one.
	 */
	private String fileVer;
	private String createUser;
	private Timestamp createTime;
	private int isFullsearch;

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

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public int getFileState() {
		return fileState;
	}

	public void setFileState(int fileState) {
		this.fileState = fileState;
	}

	public String getFileVer() {
		return fileVer;
	}

	public void setFileVer(String fileVer) {
		this.fileVer = fileVer;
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

	public int getIsFullsearch() {
		return isFullsearch;
	}

	public void setIsFullsearch(int isFullsearch) {
		this.isFullsearch = isFullsearch;
	}
}
