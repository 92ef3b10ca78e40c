/*
 * Runs two kinds of knowledge search and supporting lookups. attrSearchCard filters the in-memory
 * publish cache by permission, directory, time, publisher, tag, name, metadata and, when asked,
 * issuing department, then sorts with sortPublishModels and cuts out one page. fullSearchWrap
 * starts a recursive loop (fullSearchRec) that calls either fullSearch (file index) or
 * fullSearchByCard (card index) through an ASLP call to the search add-on, then drops hits the
 * user may not see, fetching further pages until enough rows collect. PassedModel carries the page
 * number and the has-next flag across those calls. getChildDept and queryRepositoryAttributeById
 * supply the department subtree and repository attributes used by the department filter.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.CardPermCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.cache.MetaDataCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.FileModel;
import com.evvalio.apps.kms.model.MetaDataModel;
import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.ac.cache.AccessControlCache;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * 搜索服务类
 *
 */
public class SearchService {
	/**
	 * 记录总数
	 */
	public long totalRecords = 0;

	/**
	 * 属性检索的knowledge
	 *
	 * @param curPage                当前页
	 * @param rowsPerPage            每页多少条
	 * @param sortIndx               排序方式
	 * @param sortDir                排序方向
	 * @param uid                    用户ID
	 * @param dimensionList          目录级别
	 * @param schemaMetaDataJO       新的schema属性
	 * @param cardName               卡片名称
	 * @param publishStartTime       起始时间
	 * @param publishEndTime         结束时间
	 * @param publishUserList        发布用户
	 * @param tagList                标签ID
	 * @param lastPublishId          综合条件最后一条发布ID
	 * @param searchType             综合条件的查询类型
	 * @param departId               部门ID
	 * @return result
	 */
	public List<PublishModel> attrSearchCard(int curPage, int rowsPerPage, String sortIndx, String sortDir, String uid,
			List<String> dimensionList, JSONObject schemaMetaDataJO, String cardName, Timestamp publishStartTime,
			Timestamp publishEndTime, List<String> publishUserList, List<String> tagList, String lastPublishId,
			String searchType, String departId) {
		// Pages are one-based, so a zero or negative page, or a zero or negative page size, is
		// rejected with an AWSException before any cache is read.
		if (curPage <= 0) {
			throw new AWSException("参数错误：" + curPage);
		}
		if (rowsPerPage <= 0) {
			throw new AWSException("参数错误：" + rowsPerPage);
		}
		boolean isKnwlMgr = KMSUtil.isKnwlManager(uid);
		if (publishEndTime != null) {
			// Moves the end bound forward by 86,400,000 − 1 ms so the whole end day counts: an end
			// of 2 at 00:00:00.000 becomes 2 at 23:59:59.999, and records published that evening
			// still pass.
			publishEndTime = new Timestamp(publishEndTime.getTime() + 24 * 3600 * 1000 - 1);
		}
		// Zero-based offset of the first row of the requested page, e.g. page 3 with 10 rows gives
		// 20; it is reset to 0 below when a lastPublishId cursor is used.
		int firstRow = (curPage - 1) * rowsPerPage;
		PublishCache publishCache = PublishCache.getCache();
		// Copies each cached publish record whose card still exists and attaches its CardModel,
		// because the sort comparators and later filters read card fields; records whose card is
		// gone are dropped here. The attached model is set on the cached record object itself.
		Iterator<PublishModel> publishModelIterator = publishCache.iterator();
		List<PublishModel> publishModelList = new ArrayList<>();
		while (publishModelIterator.hasNext()) {
			PublishModel next = publishModelIterator.next();
			CardModel cardModel = (CardModel) CardCache.getCache().get(next.getCardId());
			if (cardModel == null) {
				continue;
			}
			next.setCardModel(cardModel);
			publishModelList.add(next);
		}
		boolean isCommentCountSort = false;
		// Comment counts are not held on the card beforehand, so a comment-count sort must load
		// them for every record before sorting; the flag stops them being loaded a second time
		// after paging.
		if (!UtilString.isEmpty(sortIndx) && !UtilString.isEmpty(sortDir)
				&& (sortDir.equals("up") || sortDir.equals("down")) && sortIndx.equalsIgnoreCase("commentCount")) {
			isCommentCountSort = true;
			OptService optService = new OptService();
			for (PublishModel publishModel : publishModelList) {
				publishModel.getCardModel().setCommentCount(optService.getCommentCount(publishModel.getCardId()));
			}
		}


		List<String> list_new_card = new LinkedList<String>();

		// Department filter: gathers the department and all its descendants, then scans the
		// repository items of one fixed workspace. For each published item whose
		// Issuing_department attribute lists any department in that subtree, its ext4 value is
		// kept; later only publish records whose card ID is in that list survive. A failure on one
		// item is printed and that item is skipped.
		if (UtilString.isNotEmpty(departId)) {

			ArrayList childDept = getChildDept(departId, new ArrayList<String>());
			List<PALRepositoryModel> palRepositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getAllCoeProcessLevelByWsId("7d3ca852-a0bd-42e6-80b1-3dcea6f55083");

			for (PALRepositoryModel palRepositoryModel : palRepositoryModels) {
				String id = palRepositoryModel.getId();
				boolean publish = palRepositoryModel.isPublish();
				if (!publish) {
					continue;
				}

				try {
					Map<String, JSONObject> queryRepositoryAttributeById = queryRepositoryAttributeById(id);
					if (null != queryRepositoryAttributeById && !queryRepositoryAttributeById.isEmpty()) {
						JSONObject Issuing_department = queryRepositoryAttributeById.get("Issuing_department");
						if (null != Issuing_department && !Issuing_department.equals("")) {
							JSONArray PUBDEPTJA = Issuing_department.getJSONArray("value");//已发布部门

							if (null != PUBDEPTJA && !PUBDEPTJA.isEmpty()) {
								for (Object PUBDEPTO : PUBDEPTJA) {
									// Each array entry is turned back into text and reparsed, so
									// entries come out as JSONObject whether they were stored as
									// objects or strings; the id read is matched against the
									// subtree IDs.
									JSONObject PUBDEPTJO = JSONObject.parseObject(String.valueOf(PUBDEPTO));
									String dempId = PUBDEPTJO.getString("id");//已发布部门ID
									if(childDept.contains(dempId)){
										list_new_card.add(palRepositoryModel.getExt4());
									}

								}

							}

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}


		// Sorting happens before filtering and paging, so the page boundaries and the
		// lastPublishId cursor both follow the chosen order.
		sortPublishModels(sortIndx, sortDir, publishModelList);
		List<PublishModel> returnPublishModels = new ArrayList<>();
		// schemaMetaDataJO must not be null: key "01" holds checkbox/radio choices carrying
		// attrId, key "2" holds text choices carrying schemaId and metaValue.
		JSONArray checkboxRadioJA = schemaMetaDataJO.getJSONArray("01");
		JSONArray textJA = schemaMetaDataJO.getJSONArray("2");
		new MetaDataService();
		int countRow = 0;
		boolean isGoon = false;
		// A lastPublishId that is still cached acts as a cursor: scanning skips everything up to
		// and including that record and the page starts at offset 0. An empty or unknown ID falls
		// back to offset paging from the first record.
		if (!UtilString.isEmpty(lastPublishId) && PublishCache.getCache().get(lastPublishId) != null) {
			firstRow = 0;
		} else {
			isGoon = true;
		}
		// Both access-control lists are drained into lists once, so every per-record dimension
		// check reuses them instead of walking the cache again.
		Iterator<AccessControlModel> cardACIterator = AccessControlCache.getACList("kms.card");
		Iterator<AccessControlModel> dimensionACIterator = AccessControlCache.getACList("kms.dimensionmgr");
		List<AccessControlModel> cardACList = new ArrayList<>();
		List<AccessControlModel> dimensionACList = new ArrayList<>();
		while (dimensionACIterator.hasNext()) {
			AccessControlModel ac = dimensionACIterator.next();
			dimensionACList.add(ac);
		}
		while (cardACIterator.hasNext()) {
			AccessControlModel ac = cardACIterator.next();
			cardACList.add(ac);
		}
		// Remembers the dimension access result per dimension ID for this call, so a dimension
		// shared by many records is evaluated once.
		Map<String, Boolean> accessDimensionACMap = new HashMap<>();
		for (PublishModel publishModel : publishModelList) {
			try {
				// While searching for the cursor, every record is skipped; the cursor record
				// itself is skipped too, so the first record kept is the one after it.
				if (!isGoon) {
					if (publishModel.getId().equals(lastPublishId)) {
						isGoon = true;
					}
					continue;
				}
				System.currentTimeMillis();
				// Outside "moreTop", a card is dropped only when the per-user card cache holds an
				// explicit denial; with no cached entry the record is not excluded at this step.
				if (!"moreTop".equals(searchType)) {
					if (CardPermCache.hasCacheByUID(publishModel.getCardId(), uid)) {
						if (!CardPermCache.getPermByUID(publishModel.getCardId(), uid)) {
							continue;
						}
					}
				}
				DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache()
						.get(publishModel.getDimensionId());
				// Drops records whose dimension is disabled or, when dimensionList is non-empty,
				// not among the requested dimensions; an empty list means any dimension. A
				// dimension ID missing from the cache passes this test.
				if (dimensionModel != null && ((dimensionModel.getIsEnabled() != KMSConstant.ENABLED) || ((!dimensionList.isEmpty())
						&& (!dimensionList.contains(publishModel.getDimensionId()))))) {
					continue;
				}
				if (!"moreTop".equals(searchType)) {
					if (!accessDimensionACMap.containsKey(publishModel.getDimensionId())) {
						boolean ac;
						// The per-user dimension cache is preferred; only on a miss is access
						// computed from the dimension access-control list.
						if (DimensionPermCache.hasCacheByUID(publishModel.getDimensionId(), uid)) {
							ac = DimensionPermCache.getPermByUID(publishModel.getDimensionId(), uid);
						} else {
							ac = KMSUtil.canAccessDimension(publishModel.getDimensionId(), uid, dimensionACList);
						}
						accessDimensionACMap.put(publishModel.getDimensionId(), ac);
					}
				}
				// The record continues only if none of these hold: published before the start,
				// after the end, by a user outside a non-empty publishUserList, or, with departId
				// set, for a card not found in the department list. publishUserList, tagList and
				// dimensionList must be non-null.
				if (!(((publishStartTime != null) && (publishModel.getPublishTime().compareTo(publishStartTime) < 0))
						|| ((publishEndTime != null) && (publishModel.getPublishTime().compareTo(publishEndTime) > 0))
						|| ((!publishUserList.isEmpty()) && (!publishUserList.contains(publishModel.getPublishUser())))
						|| (UtilString.isNotEmpty(departId)  && (!list_new_card.contains(publishModel.getCardId()))))) {
					// Only the first tag is tested. Stored tags are wrapped as "@`@tag@`@", so the
					// test matches whole tags: tag "ab" matches "@`@ab@`@x" but tag "a" does not.
					if (!tagList.isEmpty()) {
						String tag = tagList.get(0);
						if (!UtilString.isEmpty(tag)) {
							if (UtilString.isEmpty(publishModel.getTag())
									|| !publishModel.getTag().contains("@`@" + tag + "@`@")) {
								continue;
							}
						}
					}
					// Card name must contain the search text, ignoring case; an empty cardName
					// skips this test.
					if (!UtilString.isEmpty(cardName)) {
						CardModel cardModel = (CardModel) CardCache.getCache().get(publishModel.getCardId());
						if (!StringUtils.containsIgnoreCase(cardModel.getCardName(), cardName)) {
							continue;
						}
					}
					boolean metaFlag = false;
					// Metadata filter runs only when both arrays exist and at least one is
					// non-empty. The record passes if any chosen checkbox/radio attrId is among
					// the card's metadata attribute IDs, or else if any text choice's metaValue is
					// a substring of the card's metaText for the same schemaId.
					if (checkboxRadioJA != null && textJA != null
							&& (checkboxRadioJA.size() != 0 || textJA.size() != 0)) {
						List<MetaDataModel> metaDataModels = MetaDataCache.getCache()
								.getMetaDataListOfCardId(publishModel.getCardId());
						if (checkboxRadioJA.size() != 0) {
							List<String> attrIdList = new ArrayList<>();
							for (MetaDataModel metaDataModel : metaDataModels) {
								if (metaDataModel.getAttrId() != null) {
									attrIdList.add(metaDataModel.getAttrId());
								}
							}
							for (int j = 0; j < checkboxRadioJA.size(); j++) {
								JSONObject checkboxRadioJO = checkboxRadioJA.getJSONObject(j);
								String attrId = checkboxRadioJO.getString("attrId");
								if (attrIdList.contains(attrId)) {
									metaFlag = true;
									break;
								}
							}
						}
						if (!metaFlag) {
							if (textJA.size() != 0) {
								for (int j = 0; j < textJA.size() && !metaFlag; j++) {
									JSONObject textJO = textJA.getJSONObject(j);
									String metaValue = textJO.getString("metaValue");
									String schemaId = textJO.getString("schemaId");
									for (MetaDataModel metaDataModel : metaDataModels) {
										if (metaDataModel.getSchemaId().equals(schemaId)
												&& metaDataModel.getMetaText() != null) {
											if (metaDataModel.getMetaText().contains(metaValue)) {
												metaFlag = true;
												break;
											}
										}
									}
								}
							}
						}
						if (!metaFlag) {
							continue;
						}
					}
					// Because && binds tighter than ||, this reads as (not moreTop and not manager
					// and dimension denied) or (not manager and borrowing needed); the borrow test
					// therefore runs even for "moreTop", while the map lookup runs only outside
					// it, where the map was filled above.
					if (!"moreTop".equals(searchType) && ((!isKnwlMgr) && (!accessDimensionACMap.get(publishModel.getDimensionId()))
							|| ((!isKnwlMgr) && KMSUtil.isNeedBorrow(publishModel.getDimensionId(), uid, dimensionACList)))) {
						continue;
					}
					CardModel cardModel = (CardModel) CardCache.getCache().get(publishModel.getCardId());
					// Skips cards past their valid date plus one day, cards above the user's
					// security clearance per checkSecurity, and records whose non-empty examine
					// info lacks the quoted approval word 同意. A valid date of day D at midnight
					// keeps the card listed until midnight of D+1.
					if (((cardModel.getValidDate() != null) && (cardModel.getValidDate().getTime() + 24 * 3600 * 1000
							- System.currentTimeMillis() < 0))
							|| (!KMSUtil.checkSecurity(uid, cardModel)) || ((!UtilString.isEmpty(publishModel.getExamineInfo()))
									&& (!publishModel.getExamineInfo().contains("\"同意\"")))) {
						continue;
					}
					// A card published into several dimensions is listed once, under its first
					// record in sort order; the check is a linear scan of the rows kept so far.
					boolean hasRepeat = false;
					for (PublishModel returnPublishModel : returnPublishModels) {
						if (returnPublishModel.getCardId().equals(publishModel.getCardId())) {
							hasRepeat = true;
							break;
						}
					}
					if (hasRepeat) {
						continue;
					}
					publishModel.setCardModel((CardModel) CardCache.getCache().get(publishModel.getCardId()));
					// countRow counts accepted rows; the scan stops once it passes firstRow +
					// rowsPerPage + 1, so at most that many rows are kept, e.g. 21 for page 2 of
					// 10.
					countRow++;
					if (countRow > Long.valueOf(firstRow) + rowsPerPage + 1) {
						break;
					} else {
						returnPublishModels.add(publishModel);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				continue;
			}
		}
		List<PublishModel> publishModelPageList = new ArrayList<>();
		// Takes up to rowsPerPage + 1 rows from the offset: offset 10 and size 10 gives indexes 10
		// to 20, eleven rows, or fewer when the kept list ends early.
		for (int i = firstRow; i < (Long.valueOf(firstRow) + rowsPerPage + 1) && i < returnPublishModels.size(); i++) {
			PublishModel publishModel = returnPublishModels.get(i);
			publishModel.setCardModel((CardModel) CardCache.getCache().get(publishModel.getCardId()));
			publishModelPageList.add(publishModel);
		}
		// Without a comment-count sort the counts are loaded now, for every kept row including
		// those before the offset, so the returned cards carry them.
		if (!isCommentCountSort) {
			OptService optService = new OptService();
			for (PublishModel publishModel : returnPublishModels) {
				publishModel.getCardModel().setCommentCount(optService.getCommentCount(publishModel.getCardId()));
			}
		}
		totalRecords = 10000000L;
		return publishModelPageList;
	}

	/**
	 * 发布记录排序
	 *
	 * @param sortIndx      排序方式
	 * @param sortDir 		排序方向
	 * @param publishModels          发布记录集合
	 */
	public void sortPublishModels(String sortIndx, String sortDir, List<PublishModel> publishModels) {
		// Only the exact directions "up" and "down" act, while the sort key is matched ignoring
		// case; any other key or direction leaves the list in its current order. Each record must
		// already have its CardModel attached.
		if (!UtilString.isEmpty(sortIndx) && !UtilString.isEmpty(sortDir)
				&& (sortDir.equals("up") || sortDir.equals("down"))) {
			if (sortIndx.equalsIgnoreCase("READCOUNT")) {
				if (sortDir.equals("up")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							// The long difference is reduced to its sign, so the result is a valid
							// comparator value however large the gap.
							long result = o1.getCardModel().getReadCount() - o2.getCardModel().getReadCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							long result = o2.getCardModel().getReadCount() - o1.getCardModel().getReadCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("CARDNAME")) {
				// The collator compares names by the rules of the China locale instead of raw
				// character codes; one instance is shared by both directions.
				Collator collatorChinese = Collator.getInstance(Locale.CHINA);
				if (sortDir.equals("up")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							return collatorChinese.compare(o1.getCardModel().getCardName(),
									o2.getCardModel().getCardName());
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							return collatorChinese.compare(o2.getCardModel().getCardName(),
									o1.getCardModel().getCardName());
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("PUBLISHTIME")) {
				if (sortDir.equals("up")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							// Timestamp ordering; a record with a null publish time would throw
							// here.
							return o1.getPublishTime().compareTo(o2.getPublishTime());
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							return o2.getPublishTime().compareTo(o1.getPublishTime());
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("commentCount")) {
				// Relies on comment counts having been set on every card before this call, as
				// attrSearchCard does when this key is chosen.
				if (sortDir.equals("up")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							long result = o1.getCardModel().getCommentCount() - o2.getCardModel().getCommentCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							long result = o2.getCardModel().getCommentCount() - o1.getCardModel().getCommentCount();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("rateScore")) {
				if (sortDir.equals("up")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							// Rate scores are doubles, so the difference is mapped to −1, 0 or 1
							// instead of being cast.
							double result = o1.getCardModel().getRateScore() - o2.getCardModel().getRateScore();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							double result = o2.getCardModel().getRateScore() - o1.getCardModel().getRateScore();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				}
			} else if (sortIndx.equalsIgnoreCase("rdoSL")) {
				if (sortDir.equals("up")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							// Security levels are compared through their difference mapped to −1,
							// 0 or 1, in the same way as the other numeric keys.
							double result = o1.getCardModel().getSecurityLevel() - o2.getCardModel().getSecurityLevel();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				} else if (sortDir.equals("down")) {
					Collections.sort(publishModels, new Comparator<PublishModel>() {
						@Override
						public int compare(PublishModel o1, PublishModel o2) {
							double result = o2.getCardModel().getSecurityLevel() - o1.getCardModel().getSecurityLevel();
							if (result > 0) {
								return 1;
							} else if (result < 0) {
								return -1;
							}
							return 0;
						}
					});
				}
			}
		}
	}

	/**
	 * 全文检索
	 *
	 * @param me            用户
	 * @param curPage       当前页
	 * @param rowsPerPage   每页多少条
	 * @param searchText    搜索文本
	 * @param docTypeList   文档类型
	 * @param searchType    搜索类型
	 * @return roResult
	 */
	public String fullSearchWrap(UserContext me, int curPage, int rowsPerPage, String searchText,
								 List<String> docTypeList, String searchType) {
		ResponseObject roResult = ResponseObject.newOkResponse();
		// The incoming page number is advanced by one before use, so a caller's page 0 is sent to
		// the search engine as page 1.
		curPage++;
		JSONArray totalJA = new JSONArray();
		PassedModel passedModel = new PassedModel();
		passedModel.curPage = curPage;
		passedModel.hasNextPage = true;
		CardCache cache = CardCache.getCache();
		Iterator<CardModel> iterator = cache.iterator();
		// Counts published cards; with none the search is not run and the response holds an empty
		// result with hasNextPage still true.
		int existPublishKnowledge = 0;
		while (iterator.hasNext()) {
			CardModel cardModel = iterator.next();
			if (cardModel != null) {
				if (cardModel.getIsPublished() == KMSConstant.PUBLISHED) {
					existPublishKnowledge++;
				}
			}
		}
		if (existPublishKnowledge > 0) {
			fullSearchRec(me, rowsPerPage, searchText, docTypeList, passedModel, totalJA, KMSUtil.isKnwlManager(me.getUID()),
					searchType);
		}
		// curPage in the response is the last page actually fetched, which may be past the
		// requested one when the recursion fetched extra pages.
		roResult.put("result", totalJA);
		roResult.put("hasNextPage", passedModel.hasNextPage);
		roResult.put("curPage", passedModel.curPage);
		return roResult.toString();
	}

	/**
	 * 全文检索methodRec
	 *
	 * @param me            用户
	 * @param rowsPerPage   每页多少条
	 * @param searchText    搜索文本
	 * @param docTypeList   文档类型
	 * @param passedModel   传送model
	 * @param totalJA       总的json
	 * @param isKnwlMgr     是否为知识管理员
	 * @param searchType    搜索类型
	 */
	public void fullSearchRec(UserContext me, int rowsPerPage, String searchText, List<String> docTypeList,
							  PassedModel passedModel, JSONArray totalJA, boolean isKnwlMgr, String searchType) {
		JSONArray pageJA = new JSONArray();
		// Type "2" searches the card index; "1" and every other value, including null, search the
		// file index.
		if ("1".equals(searchType)) {
			// 材料搜索
			pageJA = fullSearch(me, rowsPerPage, searchText, docTypeList, passedModel, isKnwlMgr);
		} else if ("2".equals(searchType)) {
			// 知识搜索
			pageJA = fullSearchByCard(me, rowsPerPage, searchText, passedModel, isKnwlMgr);
		} else {
			pageJA = fullSearch(me, rowsPerPage, searchText, docTypeList, passedModel, isKnwlMgr);
		}
		totalJA.addAll(pageJA);
		// Post-filtering can drop hits, so while the engine reports more pages and fewer than
		// rowsPerPage rows have gathered, the next page is fetched by recursion. Whole pages are
		// appended, so the total can exceed rowsPerPage: with 10 per page, pages yielding 4 then 8
		// give 12 rows.
		if (passedModel.hasNextPage) {
			if (totalJA.size() < rowsPerPage) {
				passedModel.curPage++;
				fullSearchRec(me, rowsPerPage, searchText, docTypeList, passedModel, totalJA, isKnwlMgr, searchType);
			} else {
				return;
			}
		} else {
			return;
		}
	}

	/**
	 * Mutable carrier shared across the recursive calls: the search methods read curPage for the
	 * request and set hasNextPage false when a page comes back empty, short or without results.
	 */
	private class PassedModel {
		/**
		 * 当前页
		 */
		int curPage = 0;
		/**
		 * 是否有下一页
		 */
		boolean hasNextPage = true;
	}

	/**
	 * 全文检索
	 *
	 * @param me            用户
	 * @param rowsPerPage   每页多少条
	 * @param searchText    搜索文本
	 * @param docTypeList   文档类型
	 * @param passedModel   传送model
	 * @param isKnwlMgr     是否为知识管理员
	 * @return newResultJA
	 */
	public JSONArray fullSearch(UserContext me, int rowsPerPage, String searchText, List<String> docTypeList,
								PassedModel passedModel, boolean isKnwlMgr) {
		String sourceAppId = "com.evvalio.apps.kms";
		AppAPI appAPI = SDK.getAppAPI();
		Map<String, Object> paramsResult = new HashMap<>();
		// Names the index and type of the file search; these must match what the search add-on
		// indexed.
		paramsResult.put("index", "com.evvalio.apps.kms_kmsdoc");
		paramsResult.put("type", "kmsdoc");
		JSONObject queryBody = new JSONObject();
		JSONObject query = new JSONObject();
		JSONObject bool = new JSONObject();
		JSONArray mustArray = new JSONArray();
		JSONObject mustContent = new JSONObject();
		JSONObject subBool = new JSONObject();
		// Builds the text clause: a match on content, and phrase matches on title (boost 5),
		// abstract (boost 10) and cardContent (boost 5); minimum_should_match 1 means a hit needs
		// at least one of these.
		JSONArray should1 = new JSONArray();
		JSONObject matchContent = new JSONObject();
		JSONObject content = new JSONObject();
		JSONObject boostContent = new JSONObject();
		boostContent.put("query", boostContent);
		boostContent.put("boost", 1);
		content.put("content", searchText);
		matchContent.put("match", content);
		should1.add(matchContent);
		JSONObject matchTitle = new JSONObject();
		JSONObject title = new JSONObject();
		JSONObject boostTitle = new JSONObject();
		boostTitle.put("query", searchText);
		boostTitle.put("boost", 5);
		title.put("title", boostTitle);
		matchTitle.put("match_phrase", title);
		should1.add(matchTitle);
		JSONObject matchAbstract = new JSONObject();
		JSONObject abst = new JSONObject();
		JSONObject boostAbstract = new JSONObject();
		boostAbstract.put("query", searchText);
		boostAbstract.put("boost", 10);
		abst.put("abstract", boostAbstract);
		matchAbstract.put("match_phrase", abst);
		should1.add(matchAbstract);
		JSONObject matchCardContent = new JSONObject();
		JSONObject cardContent = new JSONObject();
		JSONObject boostCardContent = new JSONObject();
		boostCardContent.put("query", searchText);
		boostCardContent.put("boost", 5);
		cardContent.put("cardContent", boostCardContent);
		matchCardContent.put("match_phrase", cardContent);
		should1.add(matchCardContent);
		subBool.put("should", should1);
		subBool.put("minimum_should_match", 1);
		mustContent.put("bool", subBool);
		mustArray.add(mustContent);
		JSONObject mustDocType = new JSONObject();
		JSONObject subBool1 = new JSONObject();
		JSONArray should = new JSONArray();
		String searchTextDocType = "content:'" + searchText + "' AND (";
		// With no requested types, only the Word family (docx, doc, wps) is searched. Otherwise
		// each key adds its extensions, e.g. ["xls","pdf"] gives xlsx, xls and pdf; unknown keys
		// add nothing.
		if (docTypeList == null || docTypeList.size() == 0) {
			searchTextDocType += "documentType:\"docx\" OR documentType:\"doc\" OR documentType:\"wps\" OR ";
			JSONObject matchDocumentType1 = new JSONObject();
			JSONObject documentType1 = new JSONObject();
			documentType1.put("documentType", "docx");
			matchDocumentType1.put("match", documentType1);
			should.add(matchDocumentType1);
			JSONObject matchDocumentType2 = new JSONObject();
			JSONObject documentType2 = new JSONObject();
			documentType2.put("documentType", "doc");
			matchDocumentType2.put("match", documentType2);
			should.add(matchDocumentType2);
			JSONObject matchDocumentType3 = new JSONObject();
			JSONObject documentType3 = new JSONObject();
			documentType3.put("documentType", "wps");
			matchDocumentType3.put("match", documentType3);
			should.add(matchDocumentType3);
			searchTextDocType += ")";
			subBool1.put("should", should);
			subBool1.put("minimum_should_match", 1);
			mustDocType.put("bool", subBool1);
			mustArray.add(mustDocType);
		} else {
			for (String docType : docTypeList) {
				switch (docType) {
					case "doc":
						searchTextDocType += "documentType:\"docx\" OR documentType:\"doc\" OR documentType:\"wps\" OR ";
						JSONObject matchDocumentType1 = new JSONObject();
						JSONObject documentType1 = new JSONObject();
						documentType1.put("documentType", "docx");
						matchDocumentType1.put("match", documentType1);
						should.add(matchDocumentType1);
						JSONObject matchDocumentType2 = new JSONObject();
						JSONObject documentType2 = new JSONObject();
						documentType2.put("documentType", "doc");
						matchDocumentType2.put("match", documentType2);
						should.add(matchDocumentType2);
						JSONObject matchDocumentType3 = new JSONObject();
						JSONObject documentType3 = new JSONObject();
						documentType3.put("documentType", "wps");
						matchDocumentType3.put("match", documentType3);
						should.add(matchDocumentType3);
						break;
					case "xls":
						searchTextDocType += "documentType:\"xlsx\" OR documentType:\"xls\" OR ";
						JSONObject matchDocumentType6 = new JSONObject();
						JSONObject documentType6 = new JSONObject();
						documentType6.put("documentType", "xlsx");
						matchDocumentType6.put("match", documentType6);
						should.add(matchDocumentType6);
						JSONObject matchDocumentType7 = new JSONObject();
						JSONObject documentType7 = new JSONObject();
						documentType7.put("documentType", "xls");
						matchDocumentType7.put("match", documentType7);
						should.add(matchDocumentType7);
						break;
					case "ppt":
						searchTextDocType += "documentType:\"pptx\" OR documentType:\"ppt\" OR ";
						JSONObject matchDocumentType4 = new JSONObject();
						JSONObject documentType4 = new JSONObject();
						documentType4.put("documentType", "pptx");
						matchDocumentType4.put("match", documentType4);
						should.add(matchDocumentType4);
						JSONObject matchDocumentType5 = new JSONObject();
						JSONObject documentType5 = new JSONObject();
						documentType5.put("documentType", "ppt");
						matchDocumentType5.put("match", documentType5);
						should.add(matchDocumentType5);
						break;
					case "txt":
						searchTextDocType += "documentType:\"txt\" OR ";
						JSONObject matchDocumentType8 = new JSONObject();
						JSONObject documentType8 = new JSONObject();
						documentType8.put("documentType", "txt");
						matchDocumentType8.put("match", documentType8);
						should.add(matchDocumentType8);
						break;
					case "pdf":
						searchTextDocType += "documentType:\"pdf\" OR ";
						JSONObject matchDocumentType9 = new JSONObject();
						JSONObject documentType9 = new JSONObject();
						documentType9.put("documentType", "pdf");
						matchDocumentType9.put("match", documentType9);
						should.add(matchDocumentType9);
						break;
					default:
						break;
				}
			}
			if (searchTextDocType.endsWith("OR ")) {
				searchTextDocType = searchTextDocType.substring(0, searchTextDocType.length() - 4);
			}
			searchTextDocType += ")";
			subBool1.put("should", should);
			subBool1.put("minimum_should_match", 1);
			mustDocType.put("bool", subBool1);
			mustArray.add(mustDocType);
		}
		// Both the text clause and the document-type clause are placed under must, so a hit has to
		// satisfy both.
		bool.put("must", mustArray);
		query.put("bool", bool);
		queryBody.put("query", query);
		// The query body travels as a JSON string, with highlighting on and the page number taken
		// from passedModel.
		paramsResult.put("searchText", queryBody.toString());
		paramsResult.put("highlight", true);
		paramsResult.put("pageNo", passedModel.curPage);
		paramsResult.put("pageSize", rowsPerPage);
		String aslp = "aslp://com.evvalio.apps.addons.es/advancedSearch";
		// Calls the search add-on under the KMS app context; a failed call ends the whole
		// recursive search with an AWSException carrying its message.
		ResponseObject roResult = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, paramsResult);
		if (roResult.isOk()) {
			JSONArray newResultJA = new JSONArray();
			// An empty or literal "null" result marks the end of paging and returns an empty
			// array.
			String results = JSONObject.parseObject(roResult.toDataString()).getString("result");
			if (UtilString.isNotEmpty(results) && !results.equals("null")) {
				JSONArray resultJA = JSONArray.parseArray(results);
				CardCache cardCache = CardCache.getCache();
				FileCache fileCache = FileCache.getCache();
				PublishService publishService = new PublishService();
				if (resultJA.size() == 0) {
					passedModel.hasNextPage = false;
				} else {
					// A page shorter than rowsPerPage is treated as the last one.
					if (resultJA.size() < rowsPerPage) {
						passedModel.hasNextPage = false;
					}
					for (int i = 0; i < resultJA.size(); i++) {
						try {
							JSONObject resultJO = resultJA.getJSONObject(i);
							// 从文档路径中解析知识ID与文件ID
							String documentPath = resultJO.getString("documentPath");
							// The path segment after "com.evvalio.apps.kms/tmp/" is the card ID
							// and the next segment the file ID:
							// ".../com.evvalio.apps.kms/tmp/C1/F9/a.docx" gives "C1" and "F9". A
							// path without a slash after a segment throws, and the catch below
							// skips that hit.
							String groupValueStartStr = "com.evvalio.apps.kms/tmp/";
							int groupValueStartIdx = documentPath.indexOf(groupValueStartStr)
									+ groupValueStartStr.length();
							String groupValue = documentPath.substring(groupValueStartIdx,
									documentPath.indexOf("/", groupValueStartIdx));
							int fileValueStartIdx = groupValueStartIdx + groupValue.length() + 1;
							String fileValue = documentPath.substring(fileValueStartIdx,
									documentPath.indexOf("/", fileValueStartIdx));
							// A cached file with state 0 or negative size is skipped; other cached
							// files fill the display fields from the file, and a hit with no
							// cached file but with cardContent fills them from the card.
							FileModel fileModel = (FileModel) fileCache.get(fileValue);
							if (fileModel != null) {
								if (fileModel.getFileState() == 0 || fileModel.getFileSize() < 0) {
									continue;
								}
								CardModel cardModel = (CardModel) cardCache.get(groupValue);
								// The highlight replace is literal and case-sensitive, so only
								// exact occurrences of the search text are wrapped in the red
								// span.
								resultJO.put("fileName", fileModel.getFileName().replace(searchText,
										"<span style='color:red'>" + searchText + "</span>"));
								UserModel fileCreateUserModel = UserCache.getModel(fileModel.getCreateUser());
								resultJO.put("fileCreateUser", fileCreateUserModel == null ? fileModel.getCreateUser()
										: fileCreateUserModel.getUserName());
								resultJO.put("fileCreateTime",
										UtilDate.datetimeFormat(fileModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
								resultJO.put("fileId", fileModel.getId());
								resultJO.put("createUserPhoto",
										SDK.getPortalAPI().getUserPhoto(me, fileModel.getCreateUser()));
								resultJO.put("createUser", fileModel.getCreateUser());
								resultJO.put("securityName", KMSUtil.getUserSecurityName(cardModel.getSecurityLevel()));
								resultJO.put("isExistAttachment", true);
							} else if (UtilString.isNotEmpty(resultJO.getString("cardContent"))) {
								CardModel cardModel = (CardModel) cardCache.get(groupValue);
								resultJO.put("fileName", cardModel.getCardName().replace(searchText,
										"<span style='color:red'>" + searchText + "</span>"));
								UserModel fileCreateUserModel = UserCache.getModel(cardModel.getCreateUser());
								resultJO.put("fileCreateUser", fileCreateUserModel == null ? cardModel.getCreateUser()
										: fileCreateUserModel.getUserName());
								resultJO.put("fileCreateTime",
										UtilDate.datetimeFormat(cardModel.getCreateTime(), "yyyy-MM-dd HH:mm"));
								resultJO.put("fileId", cardModel.getId());
								resultJO.put("createUserPhoto",
										SDK.getPortalAPI().getUserPhoto(me, cardModel.getCreateUser()));
								resultJO.put("createUser", cardModel.getCreateUser());
								resultJO.put("securityName", KMSUtil.getUserSecurityName(cardModel.getSecurityLevel()));
								resultJO.put("isExistAttachment", false);
							}
							// The hit is kept only if its card exists and some publish record
							// passes card access, an enabled dimension, dimension access without
							// borrowing (unless the user is a knowledge manager), validity,
							// security and approval; the first passing record supplies
							// dimensionPath and cardName.
							CardModel cardModel = (CardModel) cardCache.get(groupValue);
							if (cardModel != null) {
								resultJO.put("knwlId", groupValue);
								resultJO.put("knwlName", cardModel.getCardName());
								resultJO.put("onlineLevel", cardModel.getOnlineLevel());
								resultJO.put("externalUrl", cardModel.getExternalUrl());
								resultJO.put("dimensionPath", "");
								// 去发布中找目录
								List<PublishModel> publishModels = publishService.queryPublishByCardId(cardModel.getId());
								List<DimensionModel> dimensionModels = new ArrayList<>();
								if (publishModels.size() > 0) {
									boolean permFlag = false;
									for (PublishModel publishModel : publishModels) {
										if (KMSUtil.checkCardAC(publishModel.getCardId(), me.getUID())) {
											DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache()
													.get(publishModel.getDimensionId());
											if ((dimensionModel.getIsEnabled() == KMSConstant.ENABLED)
													&& ((isKnwlMgr) || KMSUtil.canAccessDimension(
													publishModel.getDimensionId(), me.getUID()))
													&& ((isKnwlMgr) || (!KMSUtil.isNeedBorrow(
													publishModel.getDimensionId(), me.getUID())))) {
												CardModel cardModel1 = (CardModel) CardCache.getCache()
														.get(publishModel.getCardId());
												if (!(((cardModel1.getValidDate() != null) && (cardModel1
														.getValidDate().getTime() + 24 * 3600 * 1000
														- System.currentTimeMillis() < 0))
														|| (!KMSUtil.checkSecurity(me.getUID(), cardModel1))
														|| ((!UtilString.isEmpty(publishModel.getExamineInfo()))
														&& (!publishModel.getExamineInfo()
														.contains("\"同意\""))))) {
													dimensionModels.add(dimensionModel);
													// Walks parent IDs up to the root, then reverses, so
													// a leaf C under B under root A yields "A > B > C".
													while (!UtilString.isEmpty(dimensionModel.getParentId())) {
														dimensionModel = (DimensionModel) DimensionCache.getCache()
																.get(dimensionModel.getParentId());
														dimensionModels.add(dimensionModel);
													}
													Collections.reverse(dimensionModels);
													String dimensionPath = "";
													for (int j = 0; j < dimensionModels.size(); j++) {
														if (j == dimensionModels.size() - 1) {
															dimensionPath += dimensionModels.get(j).getDimensionName();
														} else {
															dimensionPath += dimensionModels.get(j).getDimensionName()
																	+ " > ";
														}
													}
													resultJO.put("dimensionPath", dimensionPath);
													resultJO.put("cardName",
															cardModel1.getCardName()
																	.replace(searchText,
																			"<span style='color:red'>" + searchText
																					+ "</span>"));
													permFlag = true;
													break;
												}
											}
										}
									}
									if (permFlag) {
										newResultJA.add(resultJO);
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				passedModel.hasNextPage = false;
			}
			return newResultJA;
		} else {
			throw new AWSException(roResult.getMsg());
		}
	}

	/**
	 * 全文检索
	 *
	 * @param me            用户
	 * @param rowsPerPage   每页多少条
	 * @param searchText    搜索文本
	 * @param passedModel   传送model
	 * @param isKnwlMgr     是否为知识管理员
	 * @return newResultJA
	 */
	public JSONArray fullSearchByCard(UserContext me, int rowsPerPage, String searchText, PassedModel passedModel,
									  boolean isKnwlMgr) {
		String sourceAppId = "com.evvalio.apps.kms";
		AppAPI appAPI = SDK.getAppAPI();
		Map<String, Object> paramsResult = new HashMap<>();
		// Card index search: a phrase match on title and a phrase match on abstract with boost 10,
		// at least one required; no highlighting is asked for.
		paramsResult.put("index", "com.evvalio.apps.kms_kmsdoc_card");
		paramsResult.put("type", "kmsdoc_card");
		JSONObject queryBody = new JSONObject();
		JSONObject query = new JSONObject();
		JSONObject subBool = new JSONObject();
		JSONArray should1 = new JSONArray();
		JSONObject matchTitle = new JSONObject();
		JSONObject title = new JSONObject();
		JSONObject boostTitle = new JSONObject();
		boostTitle.put("query", boostTitle);
		boostTitle.put("boost", 1);
		title.put("title", searchText);
		matchTitle.put("match_phrase", title);
		should1.add(matchTitle);
		JSONObject matchAbstract = new JSONObject();
		JSONObject abst = new JSONObject();
		JSONObject boostAbstract = new JSONObject();
		boostAbstract.put("query", searchText);
		boostAbstract.put("boost", 10);
		abst.put("abstract", boostAbstract);
		matchAbstract.put("match_phrase", abst);
		should1.add(matchAbstract);
		subBool.put("should", should1);
		subBool.put("minimum_should_match", 1);
		query.put("bool", subBool);
		queryBody.put("query", query);
		paramsResult.put("searchText", queryBody.toString());
		paramsResult.put("pageNo", passedModel.curPage);
		paramsResult.put("pageSize", rowsPerPage);
		String aslp = "aslp://com.evvalio.apps.addons.es/advancedSearch";
		ResponseObject roResult = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, paramsResult);
		if (roResult.isOk()) {
			JSONArray newResultJA = new JSONArray();
			String results = JSONObject.parseObject(roResult.toDataString()).getString("result");
			if (UtilString.isNotEmpty(results) && !results.equals("null")) {
				JSONArray resultJA = JSONArray.parseArray(results);
				CardCache cardCache = CardCache.getCache();
				FileCache fileCache = FileCache.getCache();
				PublishService publishService = new PublishService();
				if (resultJA.size() == 0) {
					passedModel.hasNextPage = false;
				} else {
					if (resultJA.size() < rowsPerPage) {
						passedModel.hasNextPage = false;
					}
					for (int i = 0; i < resultJA.size(); i++) {
						try {
							JSONObject resultJO = resultJA.getJSONObject(i);
							// In the card index the document ID is the card ID, so the card is
							// looked up directly.
							String documentId = resultJO.getString("documentId");
							CardModel cardModel = (CardModel) cardCache.get(documentId);
							if (cardModel != null) {
								resultJO.put("cardId", documentId);
								resultJO.put("cardCreateUser", cardModel.getCreateUser());
								resultJO.put("cardCreateTime",
										UtilDate.datetimeFormat(cardModel.getCreateTime()));
								resultJO.put("cardId", documentId);
								String cardContent = "";
								// The abstract, with the search text highlighted, becomes
								// cardContent; a hit without an abstract gets an empty string.
								if (resultJO.containsKey("abstract")) {
									cardContent = resultJO.getString("abstract").replace(searchText,
											"<span style='color:red'>" + searchText + "</span>");
								}
								resultJO.put("cardContent", cardContent);
								resultJO.put("dimensionPath", "");
								List<PublishModel> publishModels = publishService.queryPublishByCardId(cardModel.getId());
								List<DimensionModel> dimensionModels = new ArrayList<>();
								if (publishModels.size() > 0) {
									boolean permFlag = false;
									for (PublishModel publishModel : publishModels) {
										if (KMSUtil.checkCardAC(publishModel.getCardId(), me.getUID())) {
											DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache()
													.get(publishModel.getDimensionId());
											// Same acceptance rules as fullSearch: enabled
											// dimension, plus either manager status or dimension
											// access without borrowing.
											if ((dimensionModel.getIsEnabled() == KMSConstant.ENABLED) && (isKnwlMgr
													|| (KMSUtil.canAccessDimension(publishModel.getDimensionId(), me.getUID())
															&& !KMSUtil.isNeedBorrow(publishModel.getDimensionId(),
																	me.getUID())))) {
												CardModel cardModel1 = (CardModel) CardCache.getCache()
														.get(publishModel.getCardId());
												if (!(((cardModel1.getValidDate() != null) && (cardModel1
														.getValidDate().getTime() + 24 * 3600 * 1000
														- System.currentTimeMillis() < 0))
														|| (!KMSUtil.checkSecurity(me.getUID(), cardModel1))
														|| ((!UtilString.isEmpty(publishModel.getExamineInfo()))
																&& (!publishModel.getExamineInfo()
																		.contains("\"同意\""))))) {
													dimensionModels.add(dimensionModel);
													while (!UtilString.isEmpty(dimensionModel.getParentId())) {
														dimensionModel = (DimensionModel) DimensionCache.getCache()
																.get(dimensionModel.getParentId());
														dimensionModels.add(dimensionModel);
													}
													Collections.reverse(dimensionModels);
													String dimensionPath = "";
													for (int j = 0; j < dimensionModels.size(); j++) {
														if (j == dimensionModels.size() - 1) {
															dimensionPath += dimensionModels.get(j).getDimensionName();
														} else {
															dimensionPath += dimensionModels.get(j).getDimensionName()
																	+ " > ";
														}
													}
													resultJO.put("dimensionPath", dimensionPath);
													resultJO.put("dimensionId", publishModel.getDimensionId());
													resultJO.put("cardName",
															cardModel1.getCardName()
																	.replace(searchText,
																			"<span style='color:red'>" + searchText
																					+ "</span>"));
													permFlag = true;
													break;
												}
											}
										}
									}
									// Three outcomes: a fully permitted record lists the card with
									// idNeedBorrow false; otherwise the first record whose
									// dimension needs borrowing (or any record, for a manager)
									// lists it with idNeedBorrow true and that record's path.
									if (permFlag) {
										resultJO.put("idNeedBorrow", false);
										newResultJA.add(resultJO);
									} else {
										boolean borrowFlag = false;
										for (PublishModel publishModel : publishModels) {
											DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache()
													.get(publishModel.getDimensionId());
											if (isKnwlMgr || KMSUtil.isNeedBorrow(publishModel.getDimensionId(),
													me.getUID())) {
												dimensionModels.add(dimensionModel);
												while (!UtilString.isEmpty(dimensionModel.getParentId())) {
													dimensionModel = (DimensionModel) DimensionCache.getCache()
															.get(dimensionModel.getParentId());
													dimensionModels.add(dimensionModel);
												}
												Collections.reverse(dimensionModels);
												String dimensionPath = "";
												for (int j = 0; j < dimensionModels.size(); j++) {
													if (j == dimensionModels.size() - 1) {
														dimensionPath += dimensionModels.get(j).getDimensionName();
													} else {
														dimensionPath += dimensionModels.get(j).getDimensionName()
																+ " > ";
													}
												}
												resultJO.put("dimensionPath", dimensionPath);
												resultJO.put("dimensionId", publishModel.getDimensionId());
												resultJO.put("cardName",
														cardModel.getCardName().replace(searchText,
																"<span style='color:red'>" + searchText + "</span>"));
												borrowFlag = true;
												break;
											}
										}
										if (borrowFlag) {
											resultJO.put("idNeedBorrow", true);
											newResultJA.add(resultJO);
										} else {
											resultJO.put("idNeedBorrow", true);
											// Last resort: the path and dimension come from the
											// first publish record only, because the loop breaks
											// after one pass.
											for (PublishModel publishModel : publishModels) {
												DimensionModel dimensionModel = (DimensionModel) DimensionCache
														.getCache().get(publishModel.getDimensionId());
												dimensionModels.add(dimensionModel);
												while (!UtilString.isEmpty(dimensionModel.getParentId())) {
													dimensionModel = (DimensionModel) DimensionCache.getCache()
															.get(dimensionModel.getParentId());
													dimensionModels.add(dimensionModel);
												}
												Collections.reverse(dimensionModels);
												String dimensionPath = "";
												for (int j = 0; j < dimensionModels.size(); j++) {
													if (j == dimensionModels.size() - 1) {
														dimensionPath += dimensionModels.get(j).getDimensionName();
													} else {
														dimensionPath += dimensionModels.get(j).getDimensionName()
																+ " > ";
													}
												}
												resultJO.put("dimensionPath", dimensionPath);
												resultJO.put("dimensionId", publishModel.getDimensionId());
												resultJO.put("cardName",
														cardModel.getCardName().replace(searchText,
																"<span style='color:red'>" + searchText + "</span>"));
												break;
											}
											// 无知识访问权限、密级不够或不能访问其目录的知识不列出
											if (KMSUtil.canAccessKnwl(cardModel.getId(), me.getUID(), isKnwlMgr)) {
												newResultJA.add(resultJO);
											}
										}
									}
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				passedModel.hasNextPage = false;
			}
			return newResultJA;
		} else {
			throw new AWSException(roResult.getMsg());
		}
	}

	/**
	 * 删除所有索引
	 */
	public ResponseObject deleteAllIndex() {
		// The OK response is returned unchanged when the search add-on is not active, so a caller
		// cannot tell a skipped delete from a done one.
		ResponseObject ro = ResponseObject.newOkResponse();
		AppAPI appAPI = SDK.getAppAPI();
		AppContext workbenchApp = appAPI.getAppContext("com.evvalio.apps.kms");
		// 确保ES智能体可用
		if (chargeAppCanUse("com.evvalio.apps.addons.es")) {
			String aslp = "aslp://com.evvalio.apps.addons.es/deleteAllIndex";
			Map<String, Object> params = new HashMap<>();
			try {
				params.put("index", "com.evvalio.apps.kms_kmsdoc");
				// Only the file index is targeted; the card index used by fullSearchByCard is not
				// named here.
				ro = appAPI.callASLP(workbenchApp, aslp, params);
			} catch (Exception e) {
				e.printStackTrace();
				// A thrown call turns the default OK response into an error holding the exception
				// message.
				ro.err(e.getMessage());
			}
		}
		return ro;
	}


	/**
	 * 递归收集部门及其所有下级部门ID
	 */
	public static ArrayList getChildDept(String deptID,ArrayList<String> deptIDList) {
		// Depth-first: each department is added before its children, one SQL query per department.
		// With D1 having children D2 and D3, and D2 having D4, the list is [D1, D2, D4, D3]; the
		// same list passed in is returned.
		deptIDList.add(deptID);
		Object[] sqlParams = new Object[]{};
		sqlParams = new Object[]{deptID};
		List<RowMap> subDeptMaps = DBSql.getMaps("SELECT ID FROM ORGDEPARTMENT WHERE PARENTDEPARTMENTID=?", sqlParams);
		if (null != subDeptMaps && !subDeptMaps.isEmpty()) {
			for (RowMap subDeptMap : subDeptMaps) {
				deptID =  subDeptMap.getString("ID");
				getChildDept(deptID,deptIDList);
			}
		}
		return deptIDList;
	}

	/**
	 * 确保app可以使用
	 *
	 * @param appId appId
	 * @return boolean
	 */
	public boolean chargeAppCanUse(String appId) {
		// True only when the app is installed (has a context) and is active; any other case gives
		// false.
		AppAPI appAPI = SDK.getAppAPI();
		AppContext appCtx = appAPI.getAppContext(appId);
		if (appCtx != null) {
			if (SDK.getAppAPI().isActive(appCtx)) {
				return true;
			}
		}
		return false;
	}


	/**
	 * 根据ID获取资源库属性
	 */
	public Map<String, JSONObject> queryRepositoryAttributeById(String uuid) {

		Map<String, JSONObject> result = new HashMap<>();
		// uuid must be a cached repository ID; the workspace and method of that item decide which
		// attributes are read.
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);


		List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance()
				.getValidAndUseAttributeModels(plModel.getWsId(), plModel.getMethodId());
		// With no valid, in-use attributes for the method the result is empty, and the department
		// filter in attrSearchCard skips the item.
		if (methodAttrModels == null || methodAttrModels.size() <= 0) {
			return result;
		}

		Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<String, PALMethodAttributeModel>();
		Map<String, Integer> sortAttrMap = new HashMap<String, Integer>();

		// 1. key:属性ID，value:模型
		// 2. key:属性ID，value:排序
		if (methodAttrModels != null) {
			int sort = 0;
			for (PALMethodAttributeModel attr : methodAttrModels) {
				// Attributes keyed by their key; a later attribute with the same key replaces an
				// earlier one.
				attributeModelMap.put(attr.getKey(), attr);
				String key = attr.getKey();
				sortAttrMap.put(key, ++sort);
			}
		}

		// 设置属性值
		List<PALRepositoryPropertyModel> propertys = PALRepositoryPropertyCache.getPropertyByPlId(plModel.getId());
		// Each property whose ID matches an in-use attribute becomes a JSON object with ref, type,
		// attrId, attrTitle, text and value, stored under the attribute key; a later property with
		// the same key overwrites the earlier one.
		for (PALRepositoryPropertyModel property : propertys) {

			String id = property.getPropertyId();
			// 检验property存在的合理性
			if (!attributeModelMap.containsKey(id)) {
				continue;
			}
			// 检验属性状态
			if (!attributeModelMap.get(id).getUse()) {
				continue;
			}

			PALMethodAttributeModel attributeModel = attributeModelMap.get(id);
			JSONObject attrObj = new JSONObject();
			attrObj.put("ref", attributeModel.getRef());
			attrObj.put("type", attributeModel.getType());
			attrObj.put("attrId", attributeModel.getKey());
			attrObj.put("attrTitle", attributeModel.getNewTitle());
			attrObj.put("text", "");
			attrObj.put("value", new JSONArray());

			String inputValue = property.getPropertyValue();

			// 属性关联处理
			if ("relation".equals(attributeModel.getType())) {
				List<String> inputValueList = new ArrayList<String>();
				List<DesignerShapeRelationModel> list = DesignerShapeRelationCache
						.getListByAttrId(plModel.getId(), "", attributeModel.getKey());

				if (list != null && list.size() > 0) {
					Set<String> tempStrs = new HashSet<String>();
					List<DesignerShapeRelationModel> tempList = new ArrayList<DesignerShapeRelationModel>();

					for (int i = 0; i < list.size(); i++) {
						DesignerShapeRelationModel model = list.get(i);
						String str = model.getFileId() + model.getShapeId() + model.getAttrId()
								+ model.getRelationFileId() + model.getRelationShapeId();
						if (!tempStrs.contains(str)) {
							tempList.add(model);
							tempStrs.add(str);
						}
					}

					list = tempList;

					for (int i = 0; i < list.size(); i++) {
						DesignerShapeRelationModel model = list.get(i);

						JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
						// The attribute's ref JSON decides how a relation is shown; without a type
						// it is treated as a shape reference, and a null ref would throw.
						String relationTyp = refObj.containsKey("type") ? refObj.getString("type") : "shape";


						if ("file".equals(relationTyp)) {
							// For file relations, targets with IDs of at least 36 characters are
							// looked up by version, and only the first in-use version adds its
							// name and file entry.
							if (model.getRelationFileId().length() >= 36) {
								List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(plModel.getWsId(),
										model.getRelationFileId());
								for (PALRepositoryModel model2 : list2) {
									if (model2.isUse()) {
										inputValueList.add(model2.getName());

										JSONObject tmp = new JSONObject();
										tmp.put("fileId", model2.getId());
										tmp.put("name", model2.getName());
										tmp.put("isFile", true);

										attrObj.getJSONArray("value").add(tmp);
										break;
									}
								}
							}
						} else {
							inputValueList.add(model.getRelationShapeText());

							JSONObject tmp = new JSONObject();
							tmp.put("fileId", model.getRelationFileId());
							tmp.put("shapeId", model.getRelationShapeId());
							tmp.put("name", model.getRelationShapeText());
							tmp.put("isFile", false);

							attrObj.getJSONArray("value").add(tmp);
						}
					}
				}
				// The text becomes the comma-joined names, e.g. two shapes "Plan" and "Check" give
				// "Plan,Check".
				inputValue = org.apache.tools.ant.util.StringUtils.join(inputValueList, ",");
			}

			if ("awsorg".equals(attributeModel.getType())) {
				List<DesignerShapeRelationModel> list = DesignerShapeRelationCache
						.getListByAttrId(plModel.getId(), "", attributeModel.getKey());

				List<String> deptValList = new ArrayList<String>();
				List<String> positionValList = new ArrayList<String>();
				List<String> roleValList = new ArrayList<String>();
				List<String> userValList = new ArrayList<String>();

				if (list != null && list.size() > 0) {

					Set<String> filter = new HashSet<String>();


					// Sorting by relation ID keeps the output order stable between calls.
					list.sort((m1, m2) -> {
						return m1.getId().compareTo(m2.getId());
					});

					for (DesignerShapeRelationModel model : list) {

						// Only relations whose target file and shape IDs both equal this fixed ID
						// are read; their shape text holds a JSON object with type and id.
						if ("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId())
								&& "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) {
							JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
							boolean flag = false;

							if ("department".equals(object.getString("type"))) {
								DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
								// One filter set covers every type, so an ID already seen is not
								// added again; only resolved, new entries are copied into value,
								// which is the list attrSearchCard reads department IDs from.
								if (dept != null && !filter.contains(dept.getId())) {
									deptValList.add(dept.getName());
									filter.add(dept.getId());
									flag = true;
								}
							}
							if ("position".equals(object.getString("type"))) {
								// Both "position" and "role" entries resolve through getRoleById,
								// but they go to separate name lists.
								RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
								if (role != null && !filter.contains(role.getId())) {
									positionValList.add(role.getName());
									filter.add(role.getId());
									flag = true;
								}
							}
							if ("user".equals(object.getString("type"))) {
								UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
								if (user != null && !filter.contains(user.getUID())) {
									userValList.add(user.getUserName());
									filter.add(user.getUID());
									flag = true;
								}
							}
							if ("role".equals(object.getString("type"))) {
								RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
								if (role != null && !filter.contains(role.getId())) {
									roleValList.add(role.getName());
									filter.add(role.getId());
									flag = true;
								}
							}

							if (flag) {
								attrObj.getJSONArray("value").add(object);
							}
						}
					}

				}

				// The text lists departments first, then positions, roles and users, comma-joined.
				deptValList.addAll(positionValList);
				deptValList.addAll(roleValList);
				deptValList.addAll(userValList);
				inputValue = org.apache.tools.ant.util.StringUtils.join(deptValList, ",");
			}

			if (UtilString.isNotEmpty(inputValue)) {
				// 单引号编码
				inputValue = inputValue.replaceAll("\'", "&apos;");
				inputValue = inputValue.replaceAll("\"", "&quot;");

				attrObj.put("text", inputValue);

				result.put(attributeModel.getKey(), attrObj);
			}else {
				attrObj.put("text", inputValue);
				result.put(attributeModel.getKey(), attrObj);
			}

		}

		return result;
	}

}
