/*
 * Scheduled job that pushes not-yet-indexed knowledge into the full-text search service in two
 * batches. First it sends published cards with isFullSearch 0 as text to the card index and flags
 * them on success. Then it copies unindexed attachments of published cards, plus a generated text
 * file for each published card without attachments, into temp folders under dc.path. targetFileMap
 * (key to temp file) and fileNames (temp name to display name) collect these. The file index is
 * then called with those paths, files are flagged on success, and the temp files are deleted
 * whatever the call returned.
 */
package com.evvalio.apps.kms.job;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.dao.CardDao;
import com.evvalio.apps.kms.dao.FileDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class FullsearchCreatedByFile implements IJob {
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		AppContext kmsApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.kms");
		FileCache fileCache = FileCache.getCache();
		CardCache cardCache = CardCache.getCache();
		CardService cardService = new CardService();
		Iterator<CardModel> cardIterator = cardCache.iterator();
		CardDao cardDao = new CardDao();
		// 入库知识卡片内容
		JSONArray contents = new JSONArray();
		List<CardModel> cardModelList = new ArrayList<CardModel>();
		while (cardIterator.hasNext()) {
			CardModel cardModel = cardIterator.next();
			// Only published cards whose isFullSearch is still 0 are sent; cardModelList keeps
			// them so they can be flagged after a successful call.
			if ((cardModel.getIsPublished() == KMSConstant.PUBLISHED) && (cardModel.getIsFullSearch() == 0)) {
				cardModelList.add(cardModel);
				JSONObject json = new JSONObject();
				String cardContext = cardModel.getCardContext();
				// A stored context that is empty or equal to the card's own id is replaced by the
				// body read from the -doccardcontent- store profile, reduced to plain text.
				if ((UtilString.isEmpty(cardContext)) || (cardModel.getId().equals(cardContext))) {
					DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
					cardContext = cardService.getCardContent(dc);
					cardContext = KMSUtil.getPlainText(cardContext);
					cardContext = KMSUtil.replaceText(cardContext);
				}
				json.put("documentId", cardModel.getId());
				// The card text is sent as abstract, while content is sent empty.
				json.put("content", "");
				json.put("abstract", cardContext);
				json.put("title", cardModel.getCardName());
				json.put("createTime", UtilDate.datetimeFormat(cardModel.getCreateTime()));
				contents.add(json);
			}

		}
		// 调用全文检索ASLP服务
		String aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByContent";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("index", "com.evvalio.apps.kms_kmsdoc_card");
		params.put("type", "kmsdoc_card");
		params.put("contents", contents);
		AppAPI appAPI = SDK.getAppAPI();
		// The call is made even when no card qualified, with an empty contents array.
		ResponseObject resultRO = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp, params);
		// On failure the cards keep isFullSearch 0, so a later run sends them again.
		if (!resultRO.isOk()) {
			System.err.println("入库知识卡片时发生错误:" + resultRO.getMsg());
			SDK.getAppAPI().info(kmsApp, "---------入库全文检索时发生错误:"+resultRO.getMsg()+"---------");
		} else {
			// 成功后更新表索引状态字段
			for(CardModel cardModel: cardModelList) {
				cardModel.setIsFullSearch(1);
				cardDao.update(cardModel);
			}
		}
		Iterator<FileModel> fileIterator = fileCache.iterator();
		Map<String, File> targetFileMap = new HashMap<String, File>();
		JSONObject fileNames = new JSONObject();
		while (fileIterator.hasNext()) {
			FileModel fileModel = fileIterator.next();
			// An attachment qualifies only with isFullsearch 0, a name without processInstId, and
			// a published parent card.
			if ((fileModel != null) && (fileModel.getIsFullsearch() == 0) && (!fileModel.getFileName().contains("processInstId"))) {
				CardModel cardModel = (CardModel) cardCache.get(fileModel.getCardId());
				if ((cardModel != null) && (cardModel.getIsPublished() == KMSConstant.PUBLISHED)) {
					File targetFile = null;
					try {
						// The source is addressed by the admin user context, the -doc- profile,
						// the card's creator and id, and the versioned file name.
						DCContext dcContext = new DCContext(UserContext.fromUID("admin"),
								DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer()));
						// Each attachment is copied to
						// dc.path/com.evvalio.apps.kms/tmp/<cardId>/<fileId>/ so the search
						// service can read it from a file path.
						String targetDir = AWSServerConf.getProperty("dc.path") + File.separator + "com.evvalio.apps.kms" + File.separator + "tmp" + File.separator + cardModel.getId() + File.separator + fileModel.getId() + File.separator;
						File targetFileDir = new File(targetDir);
						if (!targetFileDir.exists()) {
							targetFileDir.mkdirs();
						}
						// The temp name is the digest of the original name plus the text after its
						// last dot. For example, report.pdf becomes digest.pdf, while readme,
						// which has no dot, becomes digest.readme because lastIndexOf returns -1.
						String newFileName = KMSUtil.toDigestUTF8(fileModel.getFileName()) + "." + fileModel.getFileName().substring(fileModel.getFileName().lastIndexOf(".") + 1);
						targetFile = new File(targetDir + newFileName);
						if (!targetFile.exists()) {
							targetFile.createNewFile();
						}
						OutputStream out = new FileOutputStream(targetFile);
						try {
							ReadDCFile.getInstance().read(out, dcContext);
							// The file is registered only after a full read; fileNames lets the
							// search service map the digest name back to the original name.
							targetFileMap.put(fileModel.getId(), targetFile);
							fileNames.put(newFileName, fileModel.getFileName());
						} catch (Exception e) {
							// A missing source file is logged and skipped. Any other failure is
							// rethrown to the outer catch, which logs it and moves on to the next
							// attachment.
							if ((e instanceof FileNotFoundException) || ((e.getMessage() != null) && (e.getMessage().contains("key does not exist")))) {
								System.err.println("[" + fileModel.getCreateUser() + "]的文件[" + fileModel.getCardId() + "][" + fileModel.getFileName() + "]文件不存在");
							} else {
								throw e;
							}
						} finally {
							out.close();
						}
					} catch (Exception e) {
						System.err.println("[" + fileModel.getCreateUser() + "]的文件[" + fileModel.getFileName() + "]入库全文检索时发生错误");
						e.printStackTrace();
					} catch (Error e) {
						System.err.println("[" + fileModel.getCreateUser() + "]的文件[" + fileModel.getFileName() + "]入库全文检索时发生错误");
						e.printStackTrace();
					}
				}
			}
		}
		// 为不含附件的知识生成内容文件
		creatCardModelContentFile(cardCache, fileCache, targetFileMap, fileNames, cardService);
		// 提交文件进行全文检索入库
		try {
			Set<String> fileIdSet = targetFileMap.keySet();
			if (fileIdSet.size() > 0) {
				FileDao fileDao = new FileDao();
				JSONArray docPathJA = new JSONArray();
				for (String fileId : fileIdSet) {
					// Keys added by creatCardModelContentFile are card ids, which find no file
					// model, so the card is looked up by the key itself.
					FileModel fileModel = (FileModel) fileCache.get(fileId);
					CardModel cardModel = null;
					if (fileModel != null) {
						cardModel = (CardModel) cardCache.get(fileModel.getCardId());
					} else {
						cardModel = (CardModel) cardCache.get(fileId);
					}
					getCardData(cardService, targetFileMap, docPathJA, fileId, cardModel);
				}
				aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByFile";
				Map<String, Object> params1 = new HashMap<String, Object>();
				params1.put("index", "com.evvalio.apps.kms_kmsdoc");
				params1.put("type", "kmsdoc");
				// Both values are passed as JSON strings: documentsPath holds one entry per temp
				// file, and fileNames maps temp names back to display names.
				params1.put("documentsPath", docPathJA.toString());
				params1.put("fileNames", fileNames.toString());
				resultRO = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp, params1);
				if (!resultRO.isOk()) {
					System.err.println("入库全文检索时发生错误:" + resultRO.getMsg());
				} else {
					// 成功后更新表索引状态字段
					for (String fileId : fileIdSet) {
						try {
							// Only keys that resolve to a file model are flagged; card-id keys
							// have no file row to update here.
							FileModel fileModel = (FileModel) FileCache.getCache().get(fileId);
							if (fileModel != null) {
								fileModel.setIsFullsearch(1);
								fileDao.update(fileModel);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Each temp file is deleted, and its immediate folder (the file-id or card-id
				// level) is removed once empty; the card folder above it is left in place.
				for (String fileId : fileIdSet) {
					try {
						File targetFile = targetFileMap.get(fileId);
						if ((targetFile != null) && (targetFile.exists())) {
							targetFile.delete();
							File parentFileValueDir = targetFile.getParentFile();
							if (parentFileValueDir.list().length == 0) {
								UtilFile.removeFile(parentFileValueDir);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Appends one entry to docPathJA for a temp file. The entry holds the owning card's name and
	 * plain-text content, resolved as in execute, or empty strings when no card was found, plus
	 * the file's path. fileId must be a key of targetFileMap.
	 */
	public void getCardData(CardService cardService, Map<String, File> targetFileMap, JSONArray docPathJA, String fileId, CardModel cardModel) {
		JSONObject docInfo = new JSONObject();
		if (cardModel != null) {
			String cardName = cardModel.getCardName();
			docInfo.put("cardName", cardName);
			String cardContext = cardModel.getCardContext();
			if ((UtilString.isEmpty(cardContext)) || (cardModel.getId().equals(cardContext))) {
				DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
				cardContext = cardService.getCardContent(dc);
				cardContext = KMSUtil.getPlainText(cardContext);
				cardContext = KMSUtil.replaceText(cardContext);
			}
			docInfo.put("cardContent", cardContext);
		} else {
			docInfo.put("cardName", "");
			docInfo.put("cardContent", "");
		}
		docInfo.put("documentPath", targetFileMap.get(fileId).getPath());
		docPathJA.add(docInfo);
	}

	/**
	 * Writes a temp text file for each published card that has no attachment in fileCache. Each
	 * file is added to targetFileMap under the card id, so such cards still reach the file index
	 * through their content.
	 */
	public void creatCardModelContentFile(CardCache cardCache, FileCache fileCache, Map<String, File> targetFileMap, JSONObject fileNames, CardService cardService) {
		Iterator<CardModel> cardIterator = cardCache.iterator();
		Map<String, CardModel> map = new HashMap<String, CardModel>();
		while (cardIterator.hasNext()) {
			CardModel cardModel = cardIterator.next();
			Iterator<FileModel> fileModelIterator = fileCache.iterator();
			List<Object> arrayList = new ArrayList<Object>();
			if (fileModelIterator.hasNext()) {
				while (fileModelIterator.hasNext()) {
					FileModel fileModel = fileModelIterator.next();
					String cardId = fileModel.getCardId();
					arrayList.add(cardId);
				}
			}
			// A card is kept when its id matches no cached file's card id, or when the file cache
			// is empty.
			if (arrayList.size() > 0) {
				if (!arrayList.contains(cardModel.getId())) {
					map.put(cardModel.getId(), cardModel);
				}
			} else {
				map.put(cardModel.getId(), cardModel);
			}
		}
		if (map.size() > 0) {
			for(CardModel cardModel : map.values()) {
				File targetFile = null;
				String cardContext = cardModel.getCardContext();
				OutputStream out = null;
				// Only publication state is checked here; isFullSearch plays no part.
				if (cardModel.getIsPublished() == KMSConstant.PUBLISHED) {
					if ((UtilString.isEmpty(cardContext)) || (cardModel.getId().equals(cardContext))) {
						DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
						cardContext = cardService.getCardContent(dc);
						cardContext = KMSUtil.getPlainText(cardContext);
						cardContext = KMSUtil.replaceText(cardContext);
					}
					// Cards whose resolved content is empty get no file.
					if (UtilString.isEmpty(cardContext)) {
						continue;
					}
					try {
						// The card id stands in the file-id position, so the path is
						// tmp/cardId/cardId/, which the cleanup in execute empties like any
						// attachment folder.
						String targetDir = AWSServerConf.getProperty("dc.path") + File.separator + "com.evvalio.apps.kms" + File.separator + "tmp" + File.separator + cardModel.getId() + File.separator + cardModel.getId() + File.separator;
						File targetFileDir = new File(targetDir);
						if (!targetFileDir.exists()) {
							targetFileDir.mkdirs();
						}
						String newFileName = KMSUtil.toDigestUTF8(cardModel.getCardName()) + ".doc";
						targetFile = new File(targetDir + newFileName);
						if (!targetFile.exists()) {
							targetFile.createNewFile();
						}
						byte[] bytes = new byte[512];
						// getBytes encodes with the platform default charset.
						bytes = cardContext.getBytes();
						out = new FileOutputStream(targetFile);
						out.write(bytes);
						targetFileMap.put(cardModel.getId(), targetFile);
						// The digest name maps to itself, since there is no original file name to
						// restore.
						fileNames.put(newFileName, newFileName);
					} catch (IOException e) {
						System.err.println("[" + cardModel.getCreateUser() + "]创建的知识[" + cardModel.getCardName() + "],知识简介部分入库全文检索时发生错误");
						e.printStackTrace();
					} finally {
						if (out != null) {
							try {
								out.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	}
}
