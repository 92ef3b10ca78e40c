/*
 * Manages JSON resource files kept in one install directory under the apps root. getResFileList
 * finds the files, and getResFileInfo reads one of them and maps its fields through
 * getXPagesResModel. The save, delete and read-by-id methods all build their path with
 * getResFilePath, which turns an id into "<id>.json" inside that directory and rejects any path
 * that resolves outside it. The file methods print I/O errors instead of throwing them, but JSON
 * parsing errors in getXPagesResModel reach the caller.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.addons.xpages.model.XPagesResModel;
import com.evvalio.bpms.util.UtilFile;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * 企业信息门户应用 <br>
 * 
 */
public class XPagesResUtils {

	/**
	 * Returns only direct children whose name ends in ".json", ignoring case, so "a.JSON" also
	 * matches. A missing directory yields an empty list, and an exception yields whatever was
	 * collected before it.
	 */
	public static List<File> getResFileList() {
		List<File> resFileList = new ArrayList<File>();

		try {
			String path = AppsConst.APPS_ROOT + "install" + File.separator + "com.evvalio.apps.addons.xpages"
					+ File.separator + "xpages" + File.separator + "res";
			File fileDir = new File(path);
			if (fileDir.exists()) {

				File[] allFile = fileDir.listFiles();
				for (File file : allFile) {
					String fileName = file.getName();
					if (fileName.toLowerCase().endsWith(".json")) {
						resFileList.add(file);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return resFileList;
	}

	public static XPagesResModel getResFileInfo(File resFile) {

		XPagesResModel tModel = new XPagesResModel();
		// The file name is kept as the id only when the file is absent; if the file exists, the
		// model is replaced by one built from its content.
		tModel.setId(resFile.getName());

		UtilFile file = new UtilFile(resFile.getAbsolutePath());
		if (file.exists()) {
			String jsonContent = file.readStrUTF8();
			tModel = getXPagesResModel(jsonContent);
		}

		return tModel;
	}

	public static XPagesResModel getXPagesResModel(String jsonContent) {
		String id, createTime, createUser, updateTime, updateUser, categoryName, name, desc;
		int sort;

		XPagesResModel tModel = new XPagesResModel();

		// Every key read below must be present, because get returns null for a missing key and
		// toString on null throws. "sort" must also parse as an int, and nothing here catches
		// either failure.
		JSONObject obj = JSONObject.parseObject(jsonContent);

		id = obj.get("id").toString();
		createTime = obj.get("createTime").toString();
		createUser = obj.get("createUser").toString();
		updateTime = obj.get("updateTime").toString();
		updateUser = obj.get("updateUser").toString();
		categoryName = obj.get("categoryName").toString();
		name = obj.get("name").toString();
		desc = obj.get("desc").toString();
		sort = Integer.parseInt(obj.get("sort").toString());

		tModel.setId(id);
		tModel.setName(name);
		// Both time strings must follow the "yyyy-MM-dd HH:mm:ss" pattern given here.
		tModel.setCreateTime(DateUtils.strToTimeStamp(createTime, "yyyy-MM-dd HH:mm:ss"));
		tModel.setUpdateTime(DateUtils.strToTimeStamp(updateTime, "yyyy-MM-dd HH:mm:ss"));
		tModel.setUpdateUser(updateUser);
		tModel.setCreateUser(createUser);
		tModel.setCategoryName(categoryName);
		tModel.setDesc(desc);
		tModel.setSort(sort);

		return tModel;
	}

	/**
	 * Returns null when the resolved file would fall outside the res directory. For example, an id
	 * of "../x" canonicalizes to a sibling of res and is rejected, while "x" gives "<res>/x.json".
	 */
	private static String getResFilePath(String id) {
		String fileName = id + ".json";

		String dirPath = AppsConst.APPS_ROOT + "install" + File.separator + "com.evvalio.apps.addons.xpages"
				+ File.separator + "xpages" + File.separator + "res";
		String path = dirPath + File.separator + fileName;
		try {
			// The trailing separator stops a sibling directory whose name merely starts with
			// "res", such as "res2", from passing the prefix check.
			String base = new File(dirPath).getCanonicalPath() + File.separator;
			if (new File(path).getCanonicalPath().startsWith(base)) {
				return path;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates missing parent directories and the file, then overwrites any existing content with
	 * the UTF-8 text. A rejected id does nothing.
	 */
	public static void saveResFileContent(String id, String jsonContent) {
		String path = getResFilePath(id);
		if (path == null) {
			return;
		}

		UtilFile file = new UtilFile(path);

		BufferedWriter out = null;
		OutputStreamWriter writerStream = null;
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			writerStream = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
			out = new BufferedWriter(writerStream);
			out.write(jsonContent, 0, jsonContent.length());
			// These closes cover the normal path. The finally block closes the writers when an
			// exception skipped them, and a second close of an already-closed writer has no
			// effect.
			out.close();
			writerStream.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (writerStream != null) {
					writerStream.close();
				}
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
		}

	}

	public static void deleteFileById(String id) {
		String path = getResFilePath(id);
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Gives an empty string both for a rejected id and for a missing file, so callers cannot tell
	 * the two cases apart.
	 */
	public static String getResFileContentById(String id) {
		String jsonContent = "";
		String path = getResFilePath(id);
		if (path == null) {
			return jsonContent;
		}

		UtilFile resFile = new UtilFile(path);
		if (resFile.exists()) {
			jsonContent = resFile.readStrUTF8();
		}
		return jsonContent;
	}

}
