/*
 * Rebuilds the KMS full-text search indexes from scratch as a scheduled job. It clears the
 * ISFULLSEARCH flag on every card and file row, reloads both caches and deletes all indexes. It
 * then sends published cards' text to the ES addon as one content batch. Next it writes decrypted
 * attachment copies, plus generated .doc files for cards with no files, into a temp directory and
 * sends their paths as one file batch. Flags go back to 1 only when the matching ASLP call reports
 * success, and the temp files are then deleted whatever the outcome.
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
import com.evvalio.apps.kms.service.SearchService;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ReIndexFullsearch implements IJob{

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		AppContext kmsApp = SDK.getAppAPI().getAppContext("com.evvalio.apps.kms");
		// Resetting both tables to 0 makes every row count as not yet indexed, so the whole
		// library is rebuilt rather than only new rows.
		String sql="UPDATE APP_ACT_KMS_FILE SET ISFULLSEARCH = 0 ";
		DBSql.update(sql);
		sql="UPDATE APP_ACT_KMS_CARD SET ISFULLSEARCH = 0 ";
		DBSql.update(sql);
		// The caches are reloaded after the updates so the in-memory models carry the 0 flags that
		// the filters further down test.
		FileCache.getCache().reload();
		CardCache.getCache().reload();
		SearchService searchService=new SearchService();
		System.err.println("删除KMS全部索引");
		// Indexes are dropped before rebuilding, so until the ASLP calls succeed searches return
		// nothing for KMS.
		searchService.deleteAllIndex();
		FileCache fileCache=FileCache.getCache();
		CardCache cardCache=CardCache.getCache();
		CardService cardService=new CardService();
		Iterator<CardModel> cardIterator = cardCache.iterator();
		CardDao cardDao = new CardDao();
		JSONArray contents = new JSONArray();
		List<CardModel> cardModelList=new ArrayList<CardModel>();
		while(cardIterator.hasNext()){
			CardModel cardModel = cardIterator.next();
			// After the reset, this selects every published card; cardModelList tracks the same
			// cards as contents so their flags can be set once the batch call succeeds.
			if(cardModel.getIsPublished() == KMSConstant.PUBLISHED && cardModel.getIsFullSearch() == 0){
				cardModelList.add(cardModel);
				JSONObject json = new JSONObject();
				String cardContext=cardModel.getCardContext();
				// An empty context, or one equal to the card id, means the body is stored in the
				// doc center under the "-doccardcontent-" profile; it is fetched and reduced with
				// getPlainText and replaceText before indexing.
				if(UtilString.isEmpty(cardContext) || cardModel.getId().equals(cardContext)){
					DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
					cardContext = cardService.getCardContent(dc);
					cardContext=KMSUtil.getPlainText(cardContext);
					cardContext=KMSUtil.replaceText(cardContext);
				}
				json.put("documentId", cardModel.getId());
				// The card text is sent as "abstract" while "content" stays empty.
				json.put("content", "");
				json.put("abstract", cardContext);
				json.put("title", cardModel.getCardName());
				json.put("createTime", UtilDate.datetimeFormat(cardModel.getCreateTime()));
				contents.add(json);
			}
		}
		String aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByContent";
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("index", "com.evvalio.apps.kms_kmsdoc_card");
		params.put("type", "kmsdoc_card");
		params.put("contents", contents);
		AppAPI appAPI = SDK.getAppAPI();
		// All cards go in one call, which is made even when contents is empty.
		ResponseObject resultRO = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp, params);
		if(!resultRO.isOk()){
			System.err.println("入库知识卡片时发生错误:"+resultRO.getMsg());
			SDK.getAppAPI().info(kmsApp, "---------入库全文检索时发生错误:"+resultRO.getMsg()+"---------");
		}else{
			// Flags are persisted only on success, so a failed call leaves every card at 0.
			for (CardModel cardModel : cardModelList) {
				cardModel.setIsFullSearch(1);
				cardDao.update(cardModel);
			}
		}
		Iterator<FileModel> fileIterator = fileCache.iterator();
		Map<String,File> targetFileMap=new HashMap<String, File>();
		JSONObject fileNames=new JSONObject();
		while(fileIterator.hasNext()){
			FileModel fileModel = fileIterator.next();
				// Only files in state 1 that are not yet indexed qualify, and only when their card
				// exists in the cache and is published.
				if(fileModel.getIsFullsearch() == 0 && fileModel.getFileState() == 1){
					CardModel cardModel = cardCache.get(fileModel.getCardId());
					if(cardModel != null && cardModel.getIsPublished() == KMSConstant.PUBLISHED){
						File targetFile=null;
				try {
					// The doc-center context uses the admin user, the "-doc-" profile and the
					// versioned file name from getFileNameOfVersion, so the stored copy of that
					// exact version is decrypted.
					DCContext dcContext = new DCContext(UserContext.fromUID("admin"), DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), KMSUtil.getFileNameOfVersion(fileModel.getFileName(), fileModel.getFileVer()));
					// Each file gets its own temp directory,
					// dc.path/com.evvalio.apps.kms/tmp/<cardId>/<fileId>/, so files with the
					// same digest name on different cards do not overwrite each other.
					String targetDir=AWSServerConf.getProperty("dc.path")+File.separator+"com.evvalio.apps.kms"+File.separator+"tmp"+File.separator+cardModel.getId()+File.separator+fileModel.getId()+File.separator;
					File targetFileDir=new File(targetDir);
					if(!targetFileDir.exists()){
						targetFileDir.mkdirs();
					}
					// The temp name is a digest of the original name plus its extension, so
					// "report.pdf" becomes "<digest>.pdf". A name with no dot gives lastIndexOf
					// -1, so substring(0) returns the whole name: "README" becomes
					// "<digest>.README".
					String newFileName = KMSUtil.toDigestUTF8(fileModel.getFileName()) + "." + fileModel.getFileName().substring(fileModel.getFileName().lastIndexOf(".") + 1);
					targetFile = new File(targetDir+newFileName);
					if(!targetFile.exists()){  
						targetFile.createNewFile();  
			        }  
			        OutputStream out= new FileOutputStream(targetFile);
			        InputStream in=DCUtil.decryptFile(dcContext);
			        try{
				          IOUtils.copy(in, out);
				          in.close();
				          out.close();
				        }finally{
				          IOUtils.closeQuietly(in);
				          IOUtils.closeQuietly(out);
				        }
			        // Map keys are file ids. fileNames maps each digest name back to the original
			        // name so the indexer can show the real file name.
			        targetFileMap.put(fileModel.getId(), targetFile);
			        fileNames.put(newFileName, fileModel.getFileName());
				} catch (Exception e) {
					System.err.println("["+fileModel.getCreateUser()+"]的文件["+fileModel.getFileName()+"]入库全文检索时发生错误");
					System.err.println("[知识ID："+cardModel.getId()+"] [文件版本："+fileModel.getFileVer()+"]");
					e.printStackTrace();
				} catch (Error e) {
					System.err.println("["+fileModel.getCreateUser()+"]的文件["+fileModel.getFileName()+"]入库全文检索时发生错误");
					System.err.println("[知识ID："+cardModel.getId()+"] [文件版本："+fileModel.getFileVer()+"]");
					e.printStackTrace();
				}
			}
		}
		}
		// Adds .doc files for cards without attachments to the same map, keyed by card id, so from
		// here the keys mix file ids and card ids.
		creatCardModelContentFile(cardCache, fileCache, targetFileMap, fileNames, cardService);
		try{
			Set<String> fileIdSet = targetFileMap.keySet();
			if(fileIdSet.size()  > 0){
				FileDao fileDao=new FileDao();
				JSONArray docPathJA = new JSONArray();
				for(String fileId : fileIdSet){
					// A key that is not found in the file cache is one of the card ids added
					// above, so it is looked up directly as a card.
					FileModel fileModel = fileCache.get(fileId);
					CardModel cardModel = null;
					if(fileModel != null){
						cardModel = cardCache.get(fileModel.getCardId());
					}else{
						cardModel = cardCache.get(fileId);
					}
					getCardData(cardService, targetFileMap, docPathJA, fileId, cardModel);
				}
				System.err.println("KMS全库初始化开始...");
				SDK.getAppAPI().info(kmsApp, "---------KMS全库初始化开始---------");
				aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByFile";
				Map<String, Object> params1=new HashMap<String, Object>();
				params1.put("index", "com.evvalio.apps.kms_kmsdoc");
				params1.put("type", "kmsdoc");
				// Both the path list and the name mapping are passed as JSON strings rather than
				// as JSON objects.
				params1.put("documentsPath", docPathJA.toString());
				params1.put("fileNames", fileNames.toString());
				resultRO = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp, params1);
				if(!resultRO.isOk()){
					System.err.println("入库全文检索时发生错误:"+resultRO.getMsg());
					SDK.getAppAPI().info(kmsApp, "---------入库全文检索时发生错误:"+resultRO.getMsg()+"---------");
				}else{
					System.err.println("KMS全库初始化完成...");
					SDK.getAppAPI().info(kmsApp, "---------KMS全库初始化完成---------");
					// Card-id keys return null from the file cache and are skipped, so only real
					// file rows are marked as indexed.
					for(String fileId : fileIdSet){
						try {
							FileModel fileModel = FileCache.getCache().get(fileId);
							if(fileModel != null){
								fileModel.setIsFullsearch(1);
								fileDao.update(fileModel);
							}
						}  catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Cleanup runs whether or not indexing succeeded. Each temp file is deleted, and
				// then its per-file directory if that directory is now empty.
				for(String fileId : fileIdSet){
					try {
						File targetFile = targetFileMap.get(fileId);
						if(targetFile != null && targetFile.exists()){
							targetFile.delete();
							File parentFileValueDir = targetFile.getParentFile();
							if(parentFileValueDir.list().length == 0){
								UtilFile.removeFile(parentFileValueDir);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Appends one entry for the file indexer: card name, card text (fetched from the doc center by
	 * the same empty-or-id rule) and the temp file path. A null card gives empty name and content.
	 * fileId must be a key of targetFileMap, because its path is read unconditionally.
	 */
	public void getCardData(CardService cardService, Map<String, File> targetFileMap, JSONArray docPathJA, String fileId,CardModel cardModel) {
		JSONObject docInfo = new JSONObject();
		if(cardModel != null){
			String cardName = cardModel.getCardName();
			docInfo.put("cardName", cardName);
			String cardContext = cardModel.getCardContext();
			if(UtilString.isEmpty(cardContext) || cardModel.getId().equals(cardContext)){
				DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
				cardContext = cardService.getCardContent(dc);
				cardContext=KMSUtil.getPlainText(cardContext);
				cardContext=KMSUtil.replaceText(cardContext);
			}
			docInfo.put("cardContent", cardContext);
		}else{
			docInfo.put("cardName", "");
			docInfo.put("cardContent", "");
		}
		docInfo.put("documentPath", targetFileMap.get(fileId).getPath());
		docPathJA.add(docInfo);
	}
	
	/**
	 * Writes a temp .doc file for each published card that owns no file of any state in the file
	 * cache, so card text is still indexed as a document. Results are added to the caller's
	 * targetFileMap and fileNames.
	 */
	public void creatCardModelContentFile(CardCache cardCache, FileCache fileCache, Map<String, File> targetFileMap, JSONObject fileNames,CardService cardService){
		Iterator<CardModel> cardIterator = cardCache.iterator();
		Iterator<FileModel> fileModelIterator = fileCache.iterator();
		Map<String,CardModel> map = new HashMap<String,CardModel>();
		// card ids that own at least one file
		List<Object> arrayList = new ArrayList<Object>();
		while(fileModelIterator.hasNext()){
			FileModel fileModel = fileModelIterator.next();
			String cardId = fileModel.getCardId();
			arrayList.add(cardId);
		}
		while(cardIterator.hasNext()){
			CardModel cardModel = cardIterator.next();
			if(arrayList.size()>0){
				if(!arrayList.contains(cardModel.getId())){
					map.put(cardModel.getId(), cardModel);
				}
			}else{
				map.put(cardModel.getId(), cardModel);
			}
		}
		if(map.size()>0){
			for (CardModel cardModel : map.values()) {
				File targetFile=null;
				String cardContext = cardModel.getCardContext();
				OutputStream out = null;
				if(cardModel.getIsPublished() == KMSConstant.PUBLISHED){
					if(UtilString.isEmpty(cardContext) || cardModel.getId().equals(cardContext)){
						DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
						cardContext = cardService.getCardContent(dc);
						cardContext=KMSUtil.getPlainText(cardContext);
						cardContext=KMSUtil.replaceText(cardContext);
					}
					// Cards whose text is still empty after the doc-center fallback get no file.
					if(UtilString.isEmpty(cardContext)){
						continue;
					}
					try {
						// The directory is tmp/<cardId>/<cardId>/, mirroring the per-file layout
						// used in execute.
						String targetDir = AWSServerConf.getProperty("dc.path") + File.separator
								+ "com.evvalio.apps.kms" + File.separator + "tmp"
								+ File.separator + cardModel.getId() + File.separator + cardModel.getId()
								+ File.separator;
						File targetFileDir = new File(targetDir);
						if (!targetFileDir.exists()) {
							targetFileDir.mkdirs();
						}
						// The name is a digest of the card name with ".doc". In fileNames it maps
						// to itself, because there is no original file name.
						String newFileName = KMSUtil.toDigestUTF8(cardModel.getCardName()) + ".doc";
						targetFile = new File(targetDir+newFileName);
						if(!targetFile.exists()){  
							targetFile.createNewFile();  
						}  
						byte[] bytes= new byte[512];
						// getBytes() encodes with the platform default charset, so the file's
						// encoding depends on the server settings.
						bytes = cardContext.getBytes();
						out = new FileOutputStream(targetFile);
						out.write(bytes);
						targetFileMap.put(cardModel.getId(), targetFile);
						fileNames.put(newFileName, newFileName);
					} catch (IOException e) {
						System.err.println("["+cardModel.getCreateUser()+"]创建的知识["+cardModel.getCardName()+"],知识简介部分入库全文检索时发生错误");
						e.printStackTrace();
					}finally {
						if(out != null){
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
	/**
	 * Indexes card text without attachments through createIndexesByFile, with an empty
	 * documentPath for every entry. Unpublished cards still add an entry with empty name and
	 * content. The ASLP call sits inside the loop while docPathJA keeps growing, so the nth call
	 * sends n entries.
	 */
	public void notFileFullsearch(AppContext kmsApp) {
		CardCache cardCache = CardCache.getCache();
		CardService cardService=new CardService();
		Iterator<CardModel> iterator = cardCache.iterator();
		JSONArray docPathJA = new JSONArray();
		AppAPI appAPI = SDK.getAppAPI();
		while(iterator.hasNext()){
			CardModel cardModel = iterator.next();
			JSONObject docInfo = new JSONObject();
			if(cardModel != null && cardModel.getIsPublished() == KMSConstant.PUBLISHED){
				String cardName = cardModel.getCardName();
				docInfo.put("cardName", cardName);
				String cardContext = cardModel.getCardContext();
				if(UtilString.isEmpty(cardContext) || cardModel.getId().equals(cardContext)){
					DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
					cardContext = cardService.getCardContent(dc);
					cardContext=KMSUtil.getPlainText(cardContext);
					cardContext=KMSUtil.replaceText(cardContext);
				}
				docInfo.put("cardContent", cardContext);
			}else{
				docInfo.put("cardName", "");
				docInfo.put("cardContent", "");
			}
			docInfo.put("documentPath", "");
			docPathJA.add(docInfo);
			System.err.println("KMS全库初正文始化开始...");
			SDK.getAppAPI().info(kmsApp, "---------KMS全库正文初始化开始---------");
			String aslp = "aslp://com.evvalio.apps.addons.es/createIndexesByFile";
			Map<String, Object> params1=new HashMap<String, Object>();
			params1.put("index", "com.evvalio.apps.kms_kmsdoc");
			params1.put("type", "kmsdoc");
			params1.put("documentsPath", docPathJA.toString());
			params1.put("fileNames", "");
			ResponseObject resultRO = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"), aslp, params1);
			if(!resultRO.isOk()){
				System.err.println("正文入库全文检索时发生错误:"+resultRO.getMsg());
				SDK.getAppAPI().info(kmsApp, "---------正文入库全文检索时发生错误:"+resultRO.getMsg()+"---------");
			}else{
				System.err.println("KMS全库正文初始化完成...");
				SDK.getAppAPI().info(kmsApp, "---------KMS全库正文初始化完成---------");
			}
		}
	}
}
