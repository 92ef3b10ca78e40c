/*
 * Manages knowledge cards: paged queries, create, edit, delete, publish into dimensions,
 * validity-date changes, statistics and feedback reports. Reads work over in-memory caches (card,
 * publish, file, metadata); writes go to the database first and the caches are updated only after
 * that. A card's body is kept as a DC file named by the card id; once that file is written, the
 * card's context field is stored as "" and readers treat an empty context, or one equal to the id,
 * as a pointer to the file. Query methods leave their unpaged match count in a field of the
 * instance, so each instance carries state between a query and its caller.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSLogUtil;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.ac.CardACCM;
import com.evvalio.apps.kms.ac.DimensionMgrACCM;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.cache.MetaDataCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.dao.CardDao;
import com.evvalio.apps.kms.dao.OptDao;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.kms.model.LogModel;
import com.evvalio.apps.kms.model.MetaDataModel;
import com.evvalio.apps.kms.model.OptModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.lifecycle.log.AppsLogger;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.database.BatchPreparedStatementSetter;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.server.fs.file.WriteDCFile;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilIO;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.evvalio.sdk.local.api.PermAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

public class CardService{
	/**
	 * Number of matches before paging from the last queryMyCards or queryValidDateCards call on
	 * this instance. Each such call overwrites it, so read it right after the query on the same
	 * instance.
	 */
	public long totalRecords=0;

	/**
	 * 查找我创建的知识
	 * 
	 * @param me
	 * @param curPage
	 * @param rowsPerPage
	 * @param sortIndx
	 * @param sortDir
	 * @param filter
	 * @return
	 */
	public List<CardModel> queryMyCards(UserContext me, int curPage, int rowsPerPage, String sortIndx, String sortDir, String filter) {
		// Pages are 1-based; zero or negative page numbers and page sizes are rejected before any
		// cache work.
		if (curPage <= 0) {
			throw new AWSException("参数错误：" + curPage);
		}
		if (rowsPerPage <= 0) {
			throw new AWSException("参数错误：" + rowsPerPage);
		}
		// Index of the first row of the requested page, e.g. page 3 with 10 rows gives 20.
		int firstRow=(curPage - 1) * rowsPerPage;
		CardCache cardCache=CardCache.getCache();
		Iterator<CardModel> cardIterator=cardCache.iterator();
		List<CardModel> cardModels=new ArrayList<CardModel>();
		FileService fileService=new FileService();
		while (cardIterator.hasNext()) {
			CardModel cardModel=cardIterator.next();
			// Only cards whose creator is the current user are kept.
			if (!me.getUID().equals(cardModel.getCreateUser())) {
				continue;
			}
			// A non-empty filter keeps a card when its name contains the filter ignoring case, or
			// when FileService reports a matching attachment name for the card.
			if(!UtilString.isEmpty(filter)){
				if(!StringUtils.containsIgnoreCase(cardModel.getCardName(), filter)&&!fileService.filterFileName(cardModel.getId(), filter)){
					continue;
				}
			}
			// 复制一份再填正文，缓存中的知识不带当前会话的sid
			cardModel=JSONObject.parseObject(JSONObject.toJSONString(cardModel), CardModel.class);
			String cardContext=cardModel.getCardContext();
			// An empty context, or one equal to the card id, means the body lives in the DC file,
			// so it is read from there.
			if (UtilString.isEmpty(cardContext) || cardModel.getId().equals(cardContext)) {
				DCContext dc=new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
				cardModel.setCardContext(CardService.replaceSessionId(me, this.getCardContent(dc)));
			} else {
				cardModel.setCardContext(CardService.replaceSessionId(me, cardContext));
			}
			cardModels.add(cardModel);
		}
		// Sorting runs only for direction "up" or "down" and a known column; otherwise the list
		// keeps the cache's iteration order.
		if (!UtilString.isEmpty(sortIndx) && !UtilString.isEmpty(sortDir) && (sortDir.equals("up") || sortDir.equals("down"))) {
			if (sortIndx.equalsIgnoreCase("CREATETIME")) {
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							return o1.getCreateTime().compareTo(o2.getCreateTime());
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							return o2.getCreateTime().compareTo(o1.getCreateTime());
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("CARDNAME")) {
				// Names are compared with the China locale collator rather than by raw char
				// values, so Chinese titles follow locale ordering.
				Collator collatorChinese=Collator.getInstance(Locale.CHINA);
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>(){
						@Override
						public int compare(CardModel o1, CardModel o2) {
							return collatorChinese.compare(o1.getCardName(), o2.getCardName());
						}});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>(){
						@Override
						public int compare(CardModel o1, CardModel o2) {
							return collatorChinese.compare(o2.getCardName(), o1.getCardName());
						}});
				}
			} else if (sortIndx.equalsIgnoreCase("READCOUNT")) {
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							// The long difference is reduced to -1, 0 or 1, so a large read-count
							// gap cannot be lost by narrowing it to an int.
							long result=o1.getReadCount() - o2.getReadCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							long result=o2.getReadCount() - o1.getReadCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("ISPUBLISHED")) {
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							// The publish flags are small ints, so their difference gives the sort
							// order directly.
							return o1.getIsPublished() - o2.getIsPublished();
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							return o2.getIsPublished() - o1.getIsPublished();
						}
					});
				}
			}
		}
		List<CardModel> cardModelPageList=new ArrayList<CardModel>();
		// Copies at most rowsPerPage rows from firstRow on. With 25 matches and 10 rows, page 3
		// yields rows 20 to 24 (five cards) and page 4 yields an empty list.
		for (int i=firstRow; i < firstRow + rowsPerPage && i < cardModels.size(); i++) {
			cardModelPageList.add(cardModels.get(i));
		}
		this.totalRecords=cardModels.size();
		return cardModelPageList;
	}

	/**
	 * Returns one page of published cards that have a validity date, that the user may access, and
	 * that are published in at least one requested dimension. The date must fall inside the
	 * optional bounds, and the total count is left in totalRecords.
	 */
	public List<CardModel> queryValidDateCards(UserContext me, int curPage, int rowsPerPage, JSONArray dimensionIdJA, Date startValidDate, Date endValidDate, String sortIndx, String sortDir) {
		if (curPage <= 0) {
			throw new AWSException("参数错误：" + curPage);
		}
		if (rowsPerPage <= 0) {
			throw new AWSException("参数错误：" + rowsPerPage);
		}
		int firstRow=(curPage - 1) * rowsPerPage;
		// An empty dimension list returns at once, before totalRecords is set, so the field keeps
		// whatever the previous query left there.
		if (dimensionIdJA.size() == 0) {
			return new ArrayList<CardModel>();
		}
		CardCache cardCache=CardCache.getCache();
		PublishCache publishCache=PublishCache.getCache();
		Map<String, CardModel> cardMap=new HashMap<String, CardModel>();
		Iterator<CardModel> cardIterator=cardCache.iterator();
		while (cardIterator.hasNext()) {
			CardModel cardModel=cardIterator.next();
			// Cards without a validity date, unpublished cards and cards failing the access check
			// are dropped before the publication scan.
			if (cardModel.getValidDate() == null) {
				continue;
			}
			if(cardModel.getIsPublished() != KMSConstant.PUBLISHED){
				continue;
			}
			if (!KMSUtil.checkCardAC(cardModel.getId(), me.getUID())) {
				continue;
			}
			// Scans every publication for each surviving card. The card qualifies through any
			// publication of it in one of the requested dimensions.
			Iterator<PublishModel> publishIterator=publishCache.iterator();
			while (publishIterator.hasNext()) {
				PublishModel publishModel=publishIterator.next();
				if (UtilString.isEmpty(publishModel.getCardId())) {
					continue;
				}
				if(!publishModel.getCardId().equals(cardModel.getId())) {
					continue;
				}
				if (!dimensionIdJA.contains(publishModel.getDimensionId())) {
					continue;
				}
				// Both bounds are inclusive and a null bound is open; e.g. a start of the 1st
				// admits a card valid until the 1st.
				if (!(startValidDate == null || startValidDate.compareTo(cardModel.getValidDate()) <= 0)) {
					continue;
				}
				if (!(endValidDate == null || endValidDate.compareTo(cardModel.getValidDate()) >= 0)) {
					continue;
				}

				// Cards are keyed by id, so a card published in several requested dimensions
				// appears once.
				if (KMSUtil.checkSecurity(me.getUID(), cardModel)) {
					cardMap.put(cardModel.getId(), cardModel);
				}
			}
		}
		// The map's values come out in no defined order, so without a recognised sort the page
		// contents are not stable between calls.
		List<CardModel> cardModels=new ArrayList<CardModel>(cardMap.values());
		if (!UtilString.isEmpty(sortIndx) && !UtilString.isEmpty(sortDir) && (sortDir.equals("up") || sortDir.equals("down"))) {
			if (sortIndx.equalsIgnoreCase("CARDNAME")) {
				Collator collatorChinese=Collator.getInstance(Locale.CHINA);
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>(){
						@Override
						public int compare(CardModel o1, CardModel o2) {
							return collatorChinese.compare(o1.getCardName(), o2.getCardName());
						}});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>(){
						@Override
						public int compare(CardModel o1, CardModel o2) {
							return collatorChinese.compare(o2.getCardName(), o1.getCardName());
						}});
				}
			} else if (sortIndx.equalsIgnoreCase("CREATETIME")) {
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							return o1.getCreateTime().compareTo(o2.getCreateTime());
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							return o2.getCreateTime().compareTo(o1.getCreateTime());
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("VALIDDATE")) {
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							// getValidDate cannot be null here because cards without one were
							// skipped during filtering.
							return o1.getValidDate().compareTo(o2.getValidDate());
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							return o2.getValidDate().compareTo(o1.getValidDate());
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("READCOUNT")) {
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							long result=o1.getReadCount() - o2.getReadCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>() {
						public int compare(CardModel o1, CardModel o2) {
							long result=o2.getReadCount() - o1.getReadCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				}
			} else if(sortIndx.equalsIgnoreCase("createUsername")){
				Collator collatorChinese=Collator.getInstance(Locale.CHINA);
				if (sortDir.equals("up")) {
					Collections.sort(cardModels, new Comparator<CardModel>(){
						@Override
						public int compare(CardModel o1, CardModel o2) {
							// Creators missing from the user cache sort first ascending and last
							// descending. Otherwise user names are compared with the China
							// collator.
							UserModel userModel1=UserCache.getModel(o1.getCreateUser());
							UserModel userModel2=UserCache.getModel(o2.getCreateUser());
							if(userModel1==null&&userModel2==null){
								return 0;
							}
							if(userModel1==null){
								return -1;
							}
							if(userModel2==null){
								return 1;
							}
							return collatorChinese.compare(userModel1.getUserName(), userModel2.getUserName());
						}});
				} else if (sortDir.equals("down")) {
					Collections.sort(cardModels, new Comparator<CardModel>(){
						@Override
						public int compare(CardModel o1, CardModel o2) {
							UserModel userModel1=UserCache.getModel(o1.getCreateUser());
							UserModel userModel2=UserCache.getModel(o2.getCreateUser());
							if(userModel1==null&&userModel2==null){
								return 0;
							}
							if(userModel1==null){
								return 1;
							}
							if(userModel2==null){
								return -1;
							}
							return collatorChinese.compare(userModel2.getUserName(), userModel1.getUserName());
						}});
				}
			}
		}
		List<CardModel> cardModelPageList=new ArrayList<CardModel>();
		for (int i=firstRow; i < firstRow + rowsPerPage && i < cardModels.size(); i++) {
			cardModelPageList.add(cardModels.get(i));
		}
		this.totalRecords=cardModels.size();
		return cardModelPageList;
	}

	/**
	 * 创建知识
	 * @param uid
	 * @param cardId
	 * @param cardName
	 * @param validDate
	 * @param onlineLevel
	 * @param securityLevel
	 * @param cardType
	 * @param isComment
	 * @param isRate
	 * @param cardContext
	 * @param url
	 * @return
	 */
	public boolean insertCard(String uid, String cardId, String cardName, java.sql.Date validDate, int onlineLevel, int securityLevel, int cardType, int isComment, int isRate, String cardContext, String url, String extParams) {
		// A new card starts unpublished, with zero reads and no last-update time.
		CardModel cardModel=new CardModel();
		cardModel.setCardName(cardName);
		cardModel.setCardType(cardType);
		cardModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
		cardModel.setCreateUser(uid);
		cardModel.setId(cardId);
		cardModel.setIsPublished(0);
		cardModel.setLastUpdate(null);
		cardModel.setOnlineLevel(onlineLevel);
		cardModel.setReadCount(0L);
		cardModel.setSecurityLevel(securityLevel);
		cardModel.setIsComment(isComment);
		cardModel.setIsRate(isRate);
		cardModel.setExternalUrl(url);
		cardModel.setExtParams(extParams);
		cardModel.setValidDate(validDate);
		// The body file is named after the card id, the same name the readers in this class look
		// for.
		String cardContextName=cardId;
		DCContext dc = new DCContext(
				null,
				DCProfileManager
						.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"),
				"com.evvalio.apps.kms", uid, cardId, cardContextName);
		// 将生成的HTML内容存入目录中
		if (!UtilString.isEmpty(cardContext) && this.setCardContent(cardContext, dc)) {
			cardModel.setCardContext("");
		}
		CardDao cardDao=new CardDao();
		int result=cardDao.insert(cardModel);
		// Reports success when the DAO insert returns a non-zero count.
		return result == 0 ? false : true;
	}

	/**
	 * 修改知识
	 * @param uid
	 * @param cardId
	 * @param cardName
	 * @param validDate
	 * @param onlineLevel
	 * @param securityLevel
	 * @param cardType
	 * @param isComment
	 * @param isRate
	 * @param cardContext
	 * @return
	 */
	public boolean updateCard(String uid, String cardId, String cardName, java.sql.Date validDate, int onlineLevel, int securityLevel, int cardType, int isComment, int isRate, String cardContext) {
		// The card is taken from the cache and the setters below change that cached instance
		// itself; a card id missing from the cache fails with a NullPointerException.
		CardModel cardModel=(CardModel) CardCache.getCache().get(cardId);
		// Old values are captured before the setters run so the change log below can compare old
		// against new.
		int oldisComment=cardModel.getIsComment();
		int oldisRate=cardModel.getIsRate();
		int oldSecurityLevel=cardModel.getSecurityLevel();
		int oldonlineLevel = cardModel.getOnlineLevel();
		String oldCardName=cardModel.getCardName();
		java.sql.Date oldvalidDate=cardModel.getValidDate();
		String oldCardContent=cardModel.getCardContext();
		// When the body lives in the DC file, the old body is read from there so the content
		// comparison sees real text.
		if (UtilString.isEmpty(oldCardContent) || cardModel.getId().equals(oldCardContent)) {
			DCContext dc=new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardModel.getId(), cardModel.getId());
			oldCardContent=this.getCardContent(dc);
		}
		cardModel.setCardName(cardName);
		cardModel.setLastUpdate(new Timestamp(System.currentTimeMillis()));
		cardModel.setOnlineLevel(onlineLevel);
		cardModel.setSecurityLevel(securityLevel);
		cardModel.setValidDate(validDate);
		cardModel.setIsComment(isComment);
		cardModel.setIsRate(isRate);
		String cardContextName=cardId;
		DCContext dc = new DCContext(
				null,
				DCProfileManager
						.getDCProfile("com.evvalio.apps.kms", "-doccardcontent-"),
				"com.evvalio.apps.kms", cardModel.getCreateUser(), cardId, cardContextName);
		// 将生成的HTML内容存入目录中
		if (this.setCardContent(cardContext, dc)) {
			cardModel.setCardContext("");
		}
		CardDao cardDao=new CardDao();
		int result=cardDao.update(cardModel);
		String changeTxt="";
		if(!cardName.equals(oldCardName)){
			changeTxt="修改标题["+oldCardName+"]"+"为["+cardName+"] ";
		}
		// Bodies are compared as plain text, so edits that only change markup are not logged as
		// content changes.
		if(!KMSUtil.replaceText(KMSUtil.getPlainText(oldCardContent)).equals(KMSUtil.replaceText(KMSUtil.getPlainText(cardContext)))){
			changeTxt+=",修改简介 ";
		}
		// A null old or new validity date throws inside this try and is swallowed, so no date
		// change is logged in that case.
		try {
			if (oldvalidDate.getTime() != validDate.getTime()) {
				changeTxt+=",有效期由"+oldvalidDate.toString() +" 改为 "+ validDate.toString() +" ";
			}
		} catch (Exception e) {

		}
		// A change of onlineLevel is logged under the label for format conversion.
		if (oldonlineLevel != onlineLevel) {
			changeTxt+=",修改格式转换";
		}
		if (oldisComment != isComment) {
			changeTxt += ","+(oldisComment==1?"允许评论":"禁止评论")+" 改为 "+(isComment==1?"允许评论":"禁止评论")+" ";
		}
		if (oldisRate != isRate) {
			changeTxt += ","+(oldisRate==1?"允许打分":"禁止打分")+" 改为 "+(isRate==1?"允许打分":"禁止打分")+" ";
		}
		// Levels 1 and 2 get their own labels and any other value gets the ordinary label, both
		// for the old level and the new one.
		if (oldSecurityLevel != securityLevel) {
			String oldTxt = "普通";
			String newTxt = "普通";
			if(oldSecurityLevel == 1){
				oldTxt = "秘密";
			}else if(oldSecurityLevel == 2){
				oldTxt = "机密";
			}
			if(securityLevel == 1){
				newTxt = "秘密";
			}else if(securityLevel == 2){
				newTxt = "机密";
			}
			changeTxt += ",保密级别由["+oldTxt+"]修改为["+newTxt+"] ";
		}

		// The index is refreshed only when the title or the plain-text body changed. It runs on a
		// new thread, so the caller does not wait and failures there do not affect the return
		// value.
		if(!cardName.equals(oldCardName) || !KMSUtil.replaceText(KMSUtil.getPlainText(oldCardContent)).equals(KMSUtil.replaceText(KMSUtil.getPlainText(cardContext)))){
			// es索引更新开始
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Nothing is indexed when the index add-on app is absent or inactive.
					AppContext appCtx=SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.es");
					if(appCtx!=null&&SDK.getAppAPI().isActive(appCtx)){
						String aslp="aslp://com.evvalio.apps.addons.es/updateIndex";
						Map<String,Object> params = new HashMap<String,Object>();
						params.put("index","com.evvalio.apps.kms_kmsdoc_card");
						params.put("type","kmsdoc_card");
						// The thread reads the cached card model and the new body captured from
						// the enclosing method.
						params.put("documentId", cardModel.getId());
						params.put("abstract",KMSUtil.replaceText(KMSUtil.getPlainText(cardContext)));
						params.put("title",cardName);
						AppAPI appAPI=SDK.getAppAPI();
						ResponseObject resultRO = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"),aslp,params);
						// The whole file cache is scanned, and each attachment of this card is
						// re-sent with the new title and body text.
						Iterator<FileModel> fileIterator=FileCache.getCache().iterator();
						while (fileIterator.hasNext()) {
							FileModel fileModel=fileIterator.next();
							// Only files with state 1 are re-indexed. Each file's document path is
							// dc.path/com.evvalio.apps.kms/tmp/<cardId>/<fileId>/ plus a digest
							// of the name and the original extension.
							if (fileModel.getFileState() != 1) {
								continue;
							}
							CardModel c = (CardModel)CardCache.getCache().get(fileModel.getCardId());
							if(c!=null) {
								if (cardModel.getId().equals(c.getId())) {
									//附件索引更新开始
									String targetDir = AWSServerConf.getProperty("dc.path")+"com.evvalio.apps.kms"+File.separator+"tmp"+File.separator+cardModel.getId()+File.separator+fileModel.getId() + File.separator;
									// The stored name is a digest of the file name plus the text
									// after its last dot. For "report.pdf" the extension is "pdf";
									// for a name with no dot, lastIndexOf gives -1, so the whole
									// name becomes the extension.
									String newFileName = KMSUtil.toDigestUTF8(fileModel.getFileName())+"."+ fileModel.getFileName().substring(fileModel.getFileName().lastIndexOf(".")+1);
									String documentPath = targetDir + newFileName;
									Map<String, Object> params1 = new HashMap<String, Object>();
									params1.put("index","com.evvalio.apps.kms_kmsdoc");
									params1.put("type","kmsdoc");
									params1.put("documentPath",documentPath);
									params1.put("abstract",cardName);
									JSONArray extendFields = new JSONArray();
									JSONObject extendField = new JSONObject();
									extendField.put("fieldName","cardContent");
									extendField.put("fieldContent",KMSUtil.replaceText(KMSUtil.getPlainText(cardContext)));
									extendFields.add(extendField);
									params1.put("otherFields",extendFields.toString());
									// Uses the same updateIndex service as the card itself, but
									// with the attachment index and a document path instead of an
									// id.
									resultRO = appAPI.callASLP(appAPI.getAppContext("com.evvalio.apps.kms"),aslp,params1);
									//附件索引更新结束
								}
							}
						}
					}
				}
			}).start();
			// es索引更新结束
		}

		// A log entry is written only when the database update changed a row.
		if(result == 0){
			return false;
		}else{
			LogModel logModel = new LogModel();
			logModel.setAccessTime(new Timestamp(System.currentTimeMillis()));
			logModel.setAccessUser(uid);
			logModel.setCardId(cardId);
			// Log type 0 means nothing tracked changed; any recorded change makes it 3.
			int logType = 0;
			if(!UtilString.isEmpty(changeTxt)){
				// Later change fragments start with a comma. When the first recorded change is not
				// the title, the text starts with one, e.g. ",修改简介 ", and that comma is dropped
				// here.
				if(changeTxt.indexOf(",")==0){
					changeTxt = changeTxt.substring(1,changeTxt.length());
				}
				logType = 3;
			}
			logModel.setFileId(null);
			logModel.setLogInfo(changeTxt);
			logModel.setIpAddress(DispatcherRequest.getContext().getIp());
			logModel.setLogType(logType);
			KMSLogUtil.log(logModel);
		}
		return true;
	}

	/**
	 * 删除知识
	 * @param me
	 * @param cardIdArr
	 */
	public void deleteCard(UserContext me, String[] cardIdArr) {
		// An empty id array is rejected before the transaction starts.
		if (cardIdArr.length == 0) {
			throw new AWSException("知识ID不能为空");
		}
		Connection conn=null;
		try {
			LocalTxManager.getInstance().begin();
			conn = DBSql.open();
			// Builds one placeholder per id, e.g. three ids give " ID in (?,?,?)" and " CARDID in
			// (?,?,?)", both bound to the same argument array.
			String[] cardIdArgs=new String[cardIdArr.length];
			String cardSQLWhere=" ID in (";
			String commonSQLWhere=" CARDID in (";
			for (int i=0; i < cardIdArr.length; i++) {
				String cardId=cardIdArr[i];
				cardSQLWhere=cardSQLWhere + "?,";
				cardIdArgs[i]=cardId;
				commonSQLWhere=commonSQLWhere + "?,";
			}
			cardSQLWhere=cardSQLWhere.substring(0, cardSQLWhere.length() - 1);
			cardSQLWhere=cardSQLWhere + ")";
			commonSQLWhere=commonSQLWhere.substring(0, commonSQLWhere.length() - 1);
			commonSQLWhere=commonSQLWhere + ")";
			List<CardModel> cardModels=new ArrayList<CardModel>();
			CardCache cardCache=CardCache.getCache();
			Iterator<CardModel> cardIterator=cardCache.iterator();
			List<String> cardIdArgList=Arrays.asList(cardIdArgs);
			// Collects the cached models of the requested cards. They are needed to check publish
			// state and, after the commit, to find each creator's DC folders.
			while(cardIterator.hasNext()){
				CardModel cardModel=cardIterator.next();
				if(cardIdArgList.contains(cardModel.getId())){
					cardModels.add(cardModel);
				}
			}
			// An id missing from the cache, or an id given twice, makes the count differ and
			// aborts the whole delete.
			if(cardModels.size()!=cardIdArr.length){
				throw new AWSException("知识ID个数不正确");
			}
			if (cardModels == null) {
				throw new AWSException("知识不存在");
			}
			// Published cards cannot be deleted. Their names are gathered, e.g. "[A][B]", and
			// reported in one error.
			String isPublishedStr="";
			for (int i=0; i < cardModels.size(); i++) {
				CardModel cardModel=cardModels.get(i);
				if (cardModel.getIsPublished() == KMSConstant.PUBLISHED) {
					isPublishedStr=isPublishedStr+"[" + cardModel.getCardName()+"]";
				}
			}
			if (!"".equals(isPublishedStr)) {
				throw new AWSException("知识" + isPublishedStr + "处于发布状态，请先取消发布这些知识。");
			}
			OptService optService=new OptService();
			// All rows of the card and its dependent tables (opt rows of types 1, 2 and 3, logs,
			// metadata, files) are deleted on one connection inside the transaction.
			DBSql.update(conn, "DELETE FROM APP_ACT_KMS_CARD WHERE" + cardSQLWhere, cardIdArgs);
			DBSql.update(conn, "DELETE FROM APP_ACT_KMS_OPT WHERE" + commonSQLWhere + " AND " + "OPTTYPE" + " = " + 1, cardIdArgs);
			DBSql.update(conn, "DELETE FROM APP_ACT_KMS_LOG WHERE" + commonSQLWhere, cardIdArgs);
			DBSql.update(conn, "DELETE FROM APP_ACT_KMS_META_DATA WHERE" + commonSQLWhere, cardIdArgs);
			DBSql.update(conn, "DELETE FROM APP_ACT_KMS_OPT WHERE" + commonSQLWhere + " AND " + "OPTTYPE" + " = " + 2, cardIdArgs);
			DBSql.update(conn, "DELETE FROM APP_ACT_KMS_OPT WHERE" + commonSQLWhere + " AND " + "OPTTYPE" + " = " + 3, cardIdArgs);
			DBSql.update(conn, "DELETE FROM APP_ACT_KMS_FILE WHERE" + commonSQLWhere, cardIdArgs);
			// These file deletions act on the DC store, not the database. They run after the
			// commit, so a failed transaction leaves the files in place.
			LocalTxManager.getInstance().commit();
			// The card cache is still intact here because cache removal happens later. That order
			// is needed because each card's creator selects its DC folders.
			for (String cardId : cardIdArr) {
				CardModel cardModel = (CardModel)CardCache.getCache().get(cardId);
				List<FileModel> files = new FileService().queryFiles(cardId);
				for (FileModel fm : files) {
					DCContext dc2 = new DCContext(me, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-doc-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardId);
					// Each attachment's stored file name carries its version, so the versioned
					// name is rebuilt before deleting it.
					dc2.setFileName(KMSUtil.getFileNameOfVersion(fm.getFileName(), fm.getFileVer()));
					dc2.delete();
				}
				// Editor files sit in a per-card folder under names that are encrypted on disk;
				// each is decrypted so the DC delete can resolve it.
				DCContext dc_editor = new DCContext(null, DCProfileManager.getDCProfile("com.evvalio.apps.kms" , "-form-ui-editor-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardId);
				String filePath = dc_editor.getPath();
				String fileName = null;
				File fileDir = new File(filePath);
				if (fileDir.exists()) {
					File[] allFile = fileDir.listFiles();
					for (File file : allFile) {
						fileName = file.getName();
						DCContext dc = new DCContext(me, DCProfileManager.getDCProfile("com.evvalio.apps.kms", "-form-ui-editor-"), "com.evvalio.apps.kms", cardModel.getCreateUser(), cardId);
						dc.setFileName(DCUtil.decryptFileName(fileName));
						dc.delete();
					}
				}
				// The body file is deleted through DC, then any other files left in its folder are
				// removed directly on disk.
				DCContext content_dc = new DCContext(null,
						DCProfileManager.getDCProfile("com.evvalio.apps.kms" , "-doccardcontent-"),
						"com.evvalio.apps.kms", cardModel.getCreateUser(), cardId, cardId);
				content_dc.delete();
				String content_filePath = content_dc.getPath();
				File content_fileDir = new File(content_filePath);
				if (content_fileDir.exists()) {
					File[] allFile = content_fileDir.listFiles();
					for (File file : allFile) {
						if (file.exists()) {
							file.delete();
						}
					}
				}
			}
			// The ids are copied into new ArrayLists because removeCacheByCardIds removes entries
			// from the list it gets; the fixed-size list from Arrays.asList would throw on that
			// removal.
			new CardService().removeCacheByCardIds(new ArrayList<String>(Arrays.asList(cardIdArgs)));
			optService.removeCacheByCardIds(new ArrayList<String>(Arrays.asList(cardIdArgs)), 1);
			new MetaDataService().removeCacheByCardIds(new ArrayList<String>(Arrays.asList(cardIdArgs)));
			optService.removeCacheByCardIds(new ArrayList<String>(Arrays.asList(cardIdArgs)), 2);
			optService.removeCacheByCardIds(new ArrayList<String>(Arrays.asList(cardIdArgs)), 3);
			new FileService().removeCacheByCardIds(new ArrayList<String>(Arrays.asList(cardIdArgs)));
			// Access-control entries for each deleted card are removed last.
			PermAPI permAPI=SDK.getPermAPI();
			for(String cardId:cardIdArgs){
				permAPI.removeAC(CardACCM.resourceType, cardId);
			}
		} catch (Exception e) {
			LocalTxManager.getInstance().rollback();
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * 发布知识
	 * 
	 * @param me
	 * @param publishCardJA
	 * @param publishDimensionJA
	 * @param schemaMetaDataJO
	 * @param tags
	 * @param publishMemo
	 */
	public void publishCard(UserContext me, JSONArray publishCardJA, JSONArray publishDimensionJA, JSONObject schemaMetaDataJO, String tags, String publishMemo,String examineInfo) {
		Connection conn=null;
		try {
			LocalTxManager.getInstance().begin();
			conn = DBSql.open();
			// Validation runs after the transaction has begun, so a rejection also goes through
			// the rollback below.
			if (publishCardJA == null || publishCardJA.size() == 0 || publishDimensionJA == null || publishDimensionJA.size() == 0) {
				throw new AWSException("知识分类和知识不能为空");
			}
			// Every card and dimension pair is checked first. One pair already published aborts
			// the whole request before anything is written.
			for (int i=0; i < publishCardJA.size(); i++) {
				String cardId=publishCardJA.getString(i);
				for (int j=0; j < publishDimensionJA.size(); j++) {
					String dimensionId=publishDimensionJA.getString(j);
					boolean checkResult=this.isPublishedInDimension(cardId, dimensionId);
					if (checkResult) {
						// Builds the error message from the cached dimension and card names.
						String dimensionName=((DimensionModel) DimensionCache.getCache().get(dimensionId)).getDimensionName();
						CardModel cardModel=(CardModel) CardCache.getCache().get(cardId);
						String cardName=cardModel.getCardName();
						throw new AWSException("知识[" + cardName + "]已经发布在知识分类[" + dimensionName + "]下，不能重复发布");
					}
				}
			}
			List<Object> cardParamList=new ArrayList<Object>();
			// Only cards still at 0 are switched to published, so already-published cards are left
			// as they are.
			String updateCardSql="UPDATE APP_ACT_KMS_CARD SET ISPUBLISHED = 1 WHERE ISPUBLISHED = 0 AND ID IN (";
			for (int i=0; i < publishCardJA.size(); i++) {
				String cardId=publishCardJA.getString(i);
				updateCardSql=updateCardSql + "?,";
				cardParamList.add(cardId);
			}
			updateCardSql=updateCardSql.substring(0, updateCardSql.length() - 1);
			updateCardSql=updateCardSql + ")";
			DBSql.update(updateCardSql, cardParamList.toArray());
			final String insertPublishSql="INSERT INTO APP_ACT_KMS_PUBLISH(ID,CARDID,DIMENSIONID,PUBLISHUSER,PUBLISHTIME,TAG,MEMO,EXAMINEINFO) VALUES (?,?,?,?,?,?,?,?)";
			final String insertMetaDataSql="INSERT INTO APP_ACT_KMS_META_DATA(ID,CARDID,SCHEMAID,ATTRID,CREATETIME,CREATEUSER,METATEXT) VALUES (?,?,?,?,?,?,?)";
			final List<PublishModel> publishModels=new ArrayList<PublishModel>();
			final List<MetaDataModel> metaDataModels=new ArrayList<MetaDataModel>();
			// One publication row is created for each card and dimension pair, e.g. 2 cards and 3
			// dimensions give 6 rows, all with the same tag, memo and review info.
			for (int i=0; i < publishCardJA.size(); i++) {
				String cardId=publishCardJA.getString(i);
				// 创建发布模型数据
				for (int j=0; j < publishDimensionJA.size(); j++) {
					String dimensionId=publishDimensionJA.getString(j);
					String publishId=UUIDGener.getObjectId();
					Timestamp publishTime=new Timestamp(System.currentTimeMillis());
					PublishModel publishModel=new PublishModel();
					publishModel.setId(publishId);
					publishModel.setCardId(cardId);
					publishModel.setDimensionId(dimensionId);
					publishModel.setPublishUser(me.getUID());
					publishModel.setPublishTime(publishTime);
					if (UtilString.isEmpty(tags)) {
						publishModel.setTag(null);
					} else {
						publishModel.setTag(tags);
					}
					publishModel.setMemo(publishMemo);
					publishModel.setExamineInfo(examineInfo);
					publishModels.add(publishModel);
				}
				// 创建元数据模型的数据
				JSONArray checkboxRadioJA=schemaMetaDataJO.getJSONArray("01");
				for (int j=0; j < checkboxRadioJA.size(); j++) {
					JSONObject checkboxRadioJO=checkboxRadioJA.getJSONObject(j);
					String attrId=checkboxRadioJO.getString("attrId");
					String schemaId=checkboxRadioJO.getString("schemaId");
					String metaDataId=UUIDGener.getObjectId();
					Timestamp metaDataCreateTime=new Timestamp(System.currentTimeMillis());
					MetaDataModel metaDataModel=new MetaDataModel();
					metaDataModel.setAttrId(attrId);
					metaDataModel.setCardId(cardId);
					metaDataModel.setCreateTime(metaDataCreateTime);
					metaDataModel.setCreateUser(me.getUID());
					metaDataModel.setId(metaDataId);
					metaDataModel.setMetaText(null);
					metaDataModel.setSchemaId(schemaId);
					metaDataModels.add(metaDataModel);
				}
				JSONArray textJA=schemaMetaDataJO.getJSONArray("2");
				for (int j=0; j < textJA.size(); j++) {
					JSONObject textJO=textJA.getJSONObject(j);
					String metaValue=textJO.getString("metaValue");
					String schemaId=textJO.getString("schemaId");
					String metaDataId=UUIDGener.getObjectId();
					Timestamp metaDataCreateTime=new Timestamp(System.currentTimeMillis());
					MetaDataModel metaDataModel=new MetaDataModel();
					metaDataModel.setAttrId(null);
					metaDataModel.setCardId(cardId);
					metaDataModel.setCreateTime(metaDataCreateTime);
					metaDataModel.setCreateUser(me.getUID());
					metaDataModel.setId(metaDataId);
					metaDataModel.setMetaText(metaValue);
					metaDataModel.setSchemaId(schemaId);
					metaDataModels.add(metaDataModel);
				}
			}
			// Rows are inserted in batches on the transaction's connection. An empty tag and a
			// null review info are written as SQL NULL.
			DBSql.batch(conn, insertPublishSql, new BatchPreparedStatementSetter(){
				public void setValues(PreparedStatement pstmt, int index) throws SQLException {
					PublishModel publishModel=publishModels.get(index);
					pstmt.setString(1, publishModel.getId());
					pstmt.setString(2, publishModel.getCardId());
					pstmt.setString(3, publishModel.getDimensionId());
					pstmt.setString(4, publishModel.getPublishUser());
					pstmt.setTimestamp(5, publishModel.getPublishTime());
					if (UtilString.isEmpty(publishModel.getTag())) {
						pstmt.setNull(6, Types.VARCHAR);
					} else {
						pstmt.setString(6, publishModel.getTag());
					}
					pstmt.setString(7, publishModel.getMemo());
					if(publishModel.getExamineInfo()==null){
						pstmt.setNull(8, Types.VARCHAR);
					}else{
						pstmt.setString(8, publishModel.getExamineInfo());
					}

				}

				public int getBatchSize() {
					return publishModels.size();
				}
			});
			DBSql.batch(conn, insertMetaDataSql, new BatchPreparedStatementSetter(){
				public void setValues(PreparedStatement pstmt, int index) throws SQLException {
					MetaDataModel metaDataModel=metaDataModels.get(index);
					pstmt.setString(1, metaDataModel.getId());
					pstmt.setString(2, metaDataModel.getCardId());
					pstmt.setString(3, metaDataModel.getSchemaId());
					pstmt.setString(4, metaDataModel.getAttrId());
					pstmt.setTimestamp(5, metaDataModel.getCreateTime());
					pstmt.setString(6, metaDataModel.getCreateUser());
					if (metaDataModel.getMetaText() == null) {
						pstmt.setNull(7, Types.VARCHAR);
					} else {
						pstmt.setString(7, metaDataModel.getMetaText());
					}

				}

				public int getBatchSize() {
					return metaDataModels.size();
				}
			});
			// Caches are updated only after the commit, so a failed publish leaves them unchanged.
			LocalTxManager.getInstance().commit();
			CardCache cardCache=CardCache.getCache();
			Iterator<CardModel> cardIterator=cardCache.iterator();
			while (cardIterator.hasNext()) {
				CardModel cardModel=cardIterator.next();
				// Marks only cards that were still unpublished in the cache. Each matched id is
				// taken off the list, so one id updates at most one card.
				if (cardParamList.contains(cardModel.getId()) && cardModel.getIsPublished() == KMSConstant.UNPUBLISHED) {
					cardModel.setIsPublished(1);
					cardCache.put(cardModel.getId(), cardModel);
					cardParamList.remove(cardModel.getId());
				}
			}
			PublishCache publishCache=PublishCache.getCache();
			for (PublishModel publishModel : publishModels) {
				publishCache.put(publishModel.getId(), publishModel);
			}
			MetaDataCache metaDataCache=MetaDataCache.getCache();
			for (MetaDataModel metaDataModel : metaDataModels) {
				metaDataCache.put(metaDataModel.getId(), metaDataModel);
			}
		} catch (Exception e) {
			LocalTxManager.getInstance().rollback();
			e.printStackTrace();
			throw new AWSException(e);
		}

	}

	/**
	 * 根据知识ID和知识分类ID判断是否已经发布
	 * 
	 * @param cardId
	 * @param dimensionId
	 * @return 存在的话返回true，不存在的话返回false
	 */
	public boolean isPublishedInDimension(String cardId, String dimensionId) {
		boolean checkResult=false;
		PublishCache publishCache=PublishCache.getCache();
		Iterator<PublishModel> publishIterator=publishCache.iterator();
		while (publishIterator.hasNext()) {
			PublishModel publishModel=publishIterator.next();
			// A publication blocks a repeat only when it has no review info or its review info
			// contains the quoted word "同意"; publications with other review info do not count.
			if (publishModel != null && cardId.equals(publishModel.getCardId()) && publishModel.getDimensionId().equals(dimensionId) && (publishModel.getExamineInfo()==null||publishModel.getExamineInfo().contains("\"同意\""))) {
				checkResult=true;
				break;
			}
		}
		return checkResult;
	}

	/**
	 * @param me
	 * @param publishCardJA
	 * @param publishDimensionJA
	 * @param schemaMetaDataJO
	 * @param tags
	 * @param publishMemo
	 */
	public void publishCard(UserContext me, JSONArray publishCardJA, JSONArray publishDimensionJA, JSONObject schemaMetaDataJO, String tags, String publishMemo){
		// Passes null review info, so the rows it creates count as published in
		// isPublishedInDimension.
		this.publishCard(me, publishCardJA, publishDimensionJA, schemaMetaDataJO, tags, publishMemo,null);
	}

	public Map<String, Map<String, String>> statCardFileByUser() {
		// Keyed by creator id in first-seen order. Each value holds the display name and the card
		// and file counts as strings.
		Map<String, Map<String, String>> statMap=new LinkedHashMap<String, Map<String, String>>();
		Connection conn=DBSql.open();
		try {
			CardCache cardCache=CardCache.getCache();
			Iterator<CardModel> cardIterator=cardCache.iterator();
			while (cardIterator.hasNext()) {
				CardModel cardModel=cardIterator.next();
				String createUser=cardModel.getCreateUser();
				Map<String, String> userMap=statMap.get(createUser);
				if (userMap == null) {
					userMap=new HashMap<String, String>();
					// When the user is not in the user cache, the user id itself is used as the
					// display name.
					userMap.put("createUsername", UserCache.getModel(cardModel.getCreateUser()) == null ? cardModel.getCreateUser() : UserCache.getModel(cardModel.getCreateUser()).getUserName());
					userMap.put("card", String.valueOf(0));
					userMap.put("file", String.valueOf(0));
				}
				// Increments the stored count, e.g. a user with 2 cards and 3 files ends with card
				// "2" and file "3".
				int count=userMap.get("card") == null ? 0 : Integer.valueOf(userMap.get("card"));
				count++;
				userMap.put("card", String.valueOf(count));
				statMap.put(createUser, userMap);
			}
			FileCache fileCache=FileCache.getCache();
			Iterator<FileModel> fileIterator=fileCache.iterator();
			while (fileIterator.hasNext()) {
				FileModel fileModel=fileIterator.next();
				String createUser=fileModel.getCreateUser();
				Map<String, String> userMap=statMap.get(createUser);
				if (userMap == null) {
					userMap=new HashMap<String, String>();
					userMap.put("createUsername", UserCache.getModel(fileModel.getCreateUser()) == null ? fileModel.getCreateUser() : UserCache.getModel(fileModel.getCreateUser()).getUserName());
					userMap.put("card", String.valueOf(0));
					userMap.put("file", String.valueOf(0));
				}
				int count=userMap.get("file") == null ? 0 : Integer.valueOf(userMap.get("file"));
				count++;
				userMap.put("file", String.valueOf(count));
				statMap.put(createUser, userMap);
			}
		} finally {
			DBSql.close(conn);
		}
		return statMap;
	}

	/**
	 * Resets the published flag only when the card has no remaining publications. The update runs
	 * on the caller's connection so it joins that caller's work.
	 */
	public void updateCardIsPublishedStatus(Connection conn,String cardId){
		PublishService publishService=new PublishService();
		int count=publishService.getPublishedCountByCardId(cardId);
		if(count==0){
			// The "<> 0" condition makes the update a no-op for cards already unpublished, and the
			// cache is touched only when a row actually changed.
			int result=DBSql.update(conn,"UPDATE APP_ACT_KMS_CARD SET ISPUBLISHED = 0 WHERE ID = ? AND ISPUBLISHED <> 0", new Object[]{cardId});
			if(result!=0){
				CardCache cardCache=CardCache.getCache();
				CardModel cardModel=(CardModel) cardCache.get(cardId);
				cardModel.setIsPublished(0);
				cardCache.put(cardId, cardModel);
			}
		}
	}
	
	/**
	 * Same reset as the overload above, but run through DBSql without a caller-supplied
	 * connection.
	 */
	public void updateCardIsPublishedStatus(String cardId){
		PublishService publishService=new PublishService();
		int count=publishService.getPublishedCountByCardId(cardId);
		if(count==0){
			int result=DBSql.update("UPDATE APP_ACT_KMS_CARD SET ISPUBLISHED = 0 WHERE ID = ? AND ISPUBLISHED <> 0", new Object[]{cardId});
			if(result!=0){
				CardCache cardCache=CardCache.getCache();
				CardModel cardModel=(CardModel) cardCache.get(cardId);
				cardModel.setIsPublished(0);
				cardCache.put(cardId, cardModel);
			}
		}
	}
	
	/**
	 * Returns published cards that have a publication in the given dimension, in card-cache order.
	 */
	public List<CardModel> queryCardsByDimensionId(String dimensionId) {
		List<CardModel> cardModels=new ArrayList<CardModel>();
		CardCache cardCache=CardCache.getCache();
		Iterator<CardModel> cardIterator=cardCache.iterator();
		PublishCache publishCache=PublishCache.getCache();
		while (cardIterator.hasNext()) {
			CardModel cardModel=cardIterator.next();
			if(cardModel.getIsPublished()!=KMSConstant.PUBLISHED){
				continue;
			}
			Iterator<PublishModel> publishIterator=publishCache.iterator();
			while (publishIterator.hasNext()) {
				PublishModel publishModel=publishIterator.next();
				if (!(publishModel.getCardId().equals(cardModel.getId()) && publishModel.getDimensionId().equals(dimensionId))) {
					continue;
				}
				cardModels.add(cardModel);
				// Stops at the first matching publication so each card is added only once.
				break;
			}
		}
		return cardModels;
	}

	/**
	 * An empty id list returns without touching the database.
	 */
	public void delayValiddate(JSONArray cardIdArr,String validDate){
		if(cardIdArr.size()==0){
			return;
		}
		String sql="UPDATE APP_ACT_KMS_CARD SET VALIDDATE = ? WHERE ID IN (";
		// The date goes in the first parameter and the ids after it, e.g. two ids give "... IN (
		// ?, ?)" with three parameters.
		Object[] params=new Object[cardIdArr.size()+1];
		params[0]=UtilDate.parse(validDate);
		for(int i=0;i<cardIdArr.size();i++){
			sql=sql+" ?,";
			params[i+1]=cardIdArr.getString(i);
		}
		sql=sql.substring(0, sql.length()-1);
		sql=sql+")";
		int result=DBSql.update(sql, params);
		// When any row changed, every listed id is updated in the cache, so each id must be
		// present there.
		if(result!=0){
			CardCache cardCache=CardCache.getCache();
			for(int i=0;i<cardIdArr.size();i++){
				CardModel cardModel=(CardModel) cardCache.get(cardIdArr.getString(i));
				cardModel.setValidDate(new java.sql.Date(UtilDate.parse(validDate).getTime()));
			}
		}
	}

	/**
	 * Removes the listed cards from the cache and deletes each found id from the caller's list, so
	 * the list must be modifiable and is left holding only ids that were not cached.
	 */
	public void removeCacheByCardIds(List<String> cardIdList) {
		CardCache cardCache=CardCache.getCache();
		Iterator<CardModel> cardIterator=cardCache.iterator();
		while(cardIterator.hasNext()){
			CardModel cardModel=cardIterator.next();
			if(cardIdList.contains(cardModel.getId())){
				cardCache.remove(cardModel.getId());
				cardIdList.remove(cardModel.getId());
			}
			// Stops scanning once every requested id has been removed.
			if(cardIdList.size()==0){
				break;
			}
		}
	}

	/**
	 * Stores a feedback entry for a card, then notifies managers by email and by in-app message.
	 * Neither notification failure undoes the stored entry.
	 */
	public void reportCard(String cardId, String dimensionId, String reportContent, final String uid) {
		final CardModel cardModel=(CardModel) CardCache.getCache().get(cardId);
		if (cardModel == null) {
			throw new AWSException("知识不存在，知识ID:" + cardId);
		}
		OptModel optModel=new OptModel();
		optModel.setCardId(cardId);
		final String optId=UUIDGener.getObjectId();
		optModel.setId(optId);
		// The content arrives URL-encoded and is decoded as UTF-8; if decoding reports an
		// unsupported encoding, the raw text is kept.
		try {
			reportContent=URLDecoder.decode(reportContent, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		optModel.setOptContent(reportContent);
		optModel.setOptTime(new Timestamp(System.currentTimeMillis()));
		// Feedback is stored as opt type 3, the same type deleteCard removes.
		optModel.setOptType(3);
		optModel.setOptUser(uid);
		OptDao optDao=new OptDao();
		int result=optDao.insert(optModel);
		// Notifications are sent only when exactly one row was inserted.
		if (result == 1) {
			try {
				String knwlMgrMail="";
				// The string "undefined" is treated like a missing dimension. Dimension managers
				// are tried first, then knowledge managers, then the admin user's email.
				if (!UtilString.isEmpty(dimensionId) && !dimensionId.equals("undefined")) {
					List<UserModel> dimensionMgrUserModels=SDK.getPermAPI().getUserListByAC(dimensionId, "kms.dimensionmgr", DimensionMgrACCM.DIMENSION_MGR.getType());
					for (UserModel userModel : dimensionMgrUserModels) {
						// Only open accounts with an email are included, joined with ";"
						// separators.
						if (userModel != null && !userModel.isClosed() && !UtilString.isEmpty(userModel.getEmail())) {
							knwlMgrMail=knwlMgrMail + userModel.getEmail() + ";";
						}
					}
				}
				if ("".equals(knwlMgrMail)) {
					List<UserModel> knwlMgrUserModels=SDK.getPermAPI().getUserListByAC("kms.knwlmgr.id", "kms.knwlmgr");
					for (int i=0; i < knwlMgrUserModels.size(); i++) {
						UserModel userModel=knwlMgrUserModels.get(i);
						if (userModel != null && !userModel.isClosed() && !UtilString.isEmpty(userModel.getEmail())) {
							knwlMgrMail=knwlMgrMail + userModel.getEmail() + ";";
						}
					}
				}
				if ("".equals(knwlMgrMail)) {
					knwlMgrMail=UserCache.getModel("admin").getEmail();
				}
				// Drops the trailing separator, e.g. "a@x;b@y;" becomes "a@x;b@y".
				if (knwlMgrMail.endsWith(";")) {
					knwlMgrMail=knwlMgrMail.substring(0, knwlMgrMail.length() - 1);
				}
				if ("".equals(knwlMgrMail)) {
					AppsLogger.err(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "KMS知识管理员和admin均未设置外网邮箱，导致用户反馈内容无法发送，OptModel的ID：" + optId);
				} else {
					if (!SDK.getAppAPI().isActive(SDK.getAppAPI().getAppContext("com.evvalio.apps.addons.mail"))) {
						AppsLogger.err(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "邮件通知app不是可用状态，导致用户反馈内容无法发送，OptModel的ID：" + optId);
					} else {
						String title="来自[" + (UserCache.getModel(uid) == null ? uid : UserCache.getModel(uid).getUserName()) + "]关于知识[" + cardModel.getCardName() + "]的反馈";
						// The title and feedback text are HTML-escaped before they are placed in
						// the mail body.
						String reportContent1="<div style='width:100%;background-color: f4f4f4;padding:40px 0 40px 0;'>" + 
						"  <div style='width:635px;margin:auto;border:1px solid #dddddd;background-color: #ffffff;-webkit-box-shadow:4px 2px 6px #c9c9c9; -moz-box-shadow:4px 2px 6px #c9c9c9;box-shadow:4px 2px 6px #c9c9c9;'>" + 
						"  <div id='header-template' style='width:100%;height:4px;background-color: #1e9dee;'></div>" + 
						"  <div id='content-template' style='margin:25px 22px;line-height: 20px;'>" + 
						"  <div style='font-size: 12px;color: #000000;margin:0 0 15px 0;'>" + 
						"  KMS知识管理员，您好" + 
						"  </div>" + 
						"  <p style=''>" + 
						"  <span style='color: rgb(111, 111, 111); font-size: 14px;'>"+StringEscapeUtils.escapeHtml(title)+"，内容如下：</span><span style='color:#b3b3b3'><span style='font-size: 12px;'></span></span>" + 
						"  </p>" + 
						"  <p style=''>" + 
						"  <span style='color:#6f6f6f'><span style='font-size: 14px;'>"+StringEscapeUtils.escapeHtml(reportContent)+"</span></span>" + 
						"  </p>" + 
						"  </div>" + 
						"  </div>" + 
						" </div>";
						SDK.getNotificationAPI().sendEMailAsync("", knwlMgrMail, "", title, reportContent1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// aslp发起

			try{
				// Also sends an in-app message when the notification app is active, with recipient
				// ids joined by spaces and "admin" as the last fallback.
				final AppContext notificationApp=SDK.getAppAPI().getAppContext("com.evvalio.apps.notification");
				if(SDK.getAppAPI().isActive(notificationApp)){
					String knwlMgrIds="";
					if (!UtilString.isEmpty(dimensionId) && !dimensionId.equals("undefined")) {
						List<UserModel> dimensionMgrUserModels=SDK.getPermAPI().getUserListByAC(dimensionId, "kms.dimensionmgr", DimensionMgrACCM.DIMENSION_MGR.getType());
						for (UserModel userModel : dimensionMgrUserModels) {
							if (userModel != null && !userModel.isClosed()) {
								knwlMgrIds=knwlMgrIds + userModel.getUID() + " ";
							}
						}
					}
					if ("".equals(knwlMgrIds)) {
						List<UserModel> knwlMgrUserModels=SDK.getPermAPI().getUserListByAC("kms.knwlmgr.id", "kms.knwlmgr");
						for (int i=0; i < knwlMgrUserModels.size(); i++) {
							UserModel userModel=knwlMgrUserModels.get(i);
							if (userModel != null && !userModel.isClosed()) {
								knwlMgrIds=knwlMgrIds + userModel.getUID() + " ";
							}
						}
					}
					if ("".equals(knwlMgrIds)) {
						knwlMgrIds="admin";
					}
					if (knwlMgrIds.endsWith(" ")) {
						knwlMgrIds=knwlMgrIds.substring(0, knwlMgrIds.length() - 1);
					}
					String aslp="aslp://com.evvalio.apps.notification/sendMessage";
					final Map<String, Object> params=new HashMap<String, Object>();
					try {
						params.put("sender", uid);
						params.put("targetIds", knwlMgrIds);
						params.put("sourceId", cardId);
						JSONObject json = new JSONObject();
						json.put("cardId", cardId);
						// The reporting user must be in the user cache; otherwise this line throws
						// and the message is not sent.
						json.put("reportUser",UserCache.getModel(uid).getUserName());
						json.put("reportContent",reportContent);
						json.put("cardName", cardModel.getCardName());
						params.put("content", json.toString());
						params.put("level", "info");
						params.put("systemName", "知识反馈");
						SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"),aslp,params);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns the id of the first card that has neither an attachment in the file cache nor a
	 * non-empty context, or null when every card has one. A card whose body was moved to its DC
	 * file has context "" and counts as empty unless it has files.
	 */
	public String checkCardHasFile(final List<String> cardIdList){
		if(cardIdList==null||cardIdList.size()==0){
			throw new AWSException("知识不能为空");
		}
		for(String cardId:cardIdList){
			Iterator<FileModel> fileIterator=FileCache.getCache().iterator();
			boolean flag=false;
			while (fileIterator.hasNext()) {
				FileModel fileModel=fileIterator.next();
				if (!(fileModel.getCardId().equals(cardId))) {
					continue;
				}
				flag=true;
				break;
			}
			CardModel cardModel=(CardModel) CardCache.getCache().get(cardId);
			if(cardModel==null){
				throw new AWSException("知识不存在");
			}
			if(UtilString.isNotEmpty(cardModel.getCardContext())){
				flag=true;
			}
			if(!flag){
				return cardId;
			}
		}
		return null;
	}
	/**
	 * 将HTML内容保存到DC文件中
	 * 
	 * @param text
	 * @param dc
	 * @return
	 */
	public boolean setCardContent(String text, DCContext dc) {
		// The old file is deleted first so the write replaces it. A null body becomes an empty
		// file.
		dc.delete();
		if (text == null) {
			text="";
		}
		ByteArrayInputStream bis=null;
		try {
			bis=new ByteArrayInputStream(text.getBytes("UTF-8"));
		} catch (Exception e) {
			// Falls back to the platform default encoding only if UTF-8 encoding throws.
			bis=new ByteArrayInputStream(text.getBytes());
		}
		return WriteDCFile.getInstance().write(bis, dc);
	}

	/**
	 * 读取知识的正文内容
	 * 
	 * @param dc
	 * @return
	 */
	public String getCardContent(DCContext dc) {
		// A missing file reads as an empty body; a copy error is wrapped in an AWSException.
		InputStream is=ReadDCFile.getInstance().read(dc);
		if (is == null) {
			return "";
		}
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try {
			UtilIO.copy(is, bos);
		} catch (Exception e) {
			throw new AWSException("读知识正文内容发生错误", e);
		}
		try {
			return new String(bos.toByteArray(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return new String(bos.toByteArray());
		}
	}

	/**
	 * 将html中的sid参数替换为当前会话的sid
	 * 
	 * @param me
	 * @param html
	 * @return
	 */
	public static String replaceSessionId(UserContext me, String html) {
		// Finds every "sid=" up to the next "&" and replaces it with the current session's sid.
		// For "view?sid=old&id=1" the match is "sid=old". String.replace changes every copy of the
		// matched text, and html must not be null.
		Pattern pattern=Pattern.compile("sid=([^&]*)"); // 使用正则表达式提取出sid值
		Matcher matcher=pattern.matcher(html);
		while (matcher.find()) {
			String tmpFind=matcher.group();
			String tmp="";
			tmp="sid=" + me.getSessionId();
			html=html.replace(tmpFind, tmp);
		}
		// 去掉Wingdings字体属性
		html=html.replaceAll("font-family:Wingdings", "");
		return html;
	}
}
