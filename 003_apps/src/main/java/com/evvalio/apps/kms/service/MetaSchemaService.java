/*
 * Manages metadata schemas and the attribute lists that belong to them. Reads come from
 * MetaSchemaCache and MetaAttrCache, and writes go through MetaSchemaDao and MetaAttrDao inside
 * LocalTxManager transactions. querySchemas returns one sorted page and records the unpaged total
 * in totalRecordsSchema. insertSchema, updateSchema and deleteSchema change a schema and its
 * attributes together. The two querySchemaAttr methods build per-user views filtered by
 * permission, and getNextOrderIndex and saveMetaSchemaOrderIndex keep the orderIndex sequence that
 * all of these methods sort by.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.KMSUtil;
import com.evvalio.apps.kms.ac.MetaSchemaACCM;
import com.evvalio.apps.kms.cache.MetaAttrCache;
import com.evvalio.apps.kms.cache.MetaSchemaCache;
import com.evvalio.apps.kms.dao.MetaAttrDao;
import com.evvalio.apps.kms.dao.MetaSchemaDao;
import com.evvalio.apps.kms.model.MetaAttrModel;
import com.evvalio.apps.kms.model.MetaSchemaModel;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.JavascriptEscape;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PermAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MetaSchemaService {

	/**
	 * Total number of schemas seen by the last querySchemas call, before paging; it is instance
	 * state, so read it from the same instance right after the query.
	 */
	public long totalRecordsSchema = 0;

	/**
	 * 查询元数据集合
	 * 
	 * 
	 * @param cp
	 *            当前页的序号
	 * @param rp
	 *            每页显示的行数
	 * @param sortname
	 *            排序字段
	 * @param sortorder
	 *            排序方式
	 * @return 返回当前页的元数据列表
	 */
	public List<MetaSchemaModel> querySchemas(int cp, int rp, String sortname, String sortorder) {
		// Pages are numbered from 1, and the page size must be at least 1.
		if (cp <= 0)
			throw new AWSException("参数错误：" + cp);
		if (rp <= 0)
			throw new AWSException("参数错误：" + rp);
		// Zero-based index of the first row on the page, e.g. cp=3, rp=10 gives 20, so rows 20 to
		// 29 are returned.
		int firstRow = (cp - 1) * rp;
		MetaSchemaCache metaSchemaCache = MetaSchemaCache.getCache();
		Iterator<MetaSchemaModel> metaSchemaIterator = metaSchemaCache.iterator();

		List<MetaSchemaModel> schemaModels = new ArrayList<MetaSchemaModel>();
		// Copies the cache into a list so it can be sorted without touching the cache.
		while (metaSchemaIterator.hasNext()) {
			schemaModels.add(metaSchemaIterator.next());
		}

		// A missing sort field, a missing direction, or a direction other than "up" or "down"
		// falls back to the stored display order (orderIndex ascending).
		if (UtilString.isEmpty(sortname) || UtilString.isEmpty(sortorder) || (!sortorder.equals("up") && !sortorder.equals("down"))) {
			Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
				@Override
				public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
					return o1.getOrderIndex() - o2.getOrderIndex();
				}
			});
		} else {
			if (sortname.equalsIgnoreCase("SCHEMATITLE")) {
				// Locale-aware collation for Chinese, so titles are ordered by that locale's rules
				// rather than by raw char codes.
				final Collator collatorChinese = Collator.getInstance(Locale.CHINA);
				if (sortorder.equals("up")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return collatorChinese.compare(o1.getSchemaTitle(), o2.getSchemaTitle());
						}
					});
				} else if (sortorder.equals("down")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return collatorChinese.compare(o2.getSchemaTitle(), o1.getSchemaTitle());
						}
					});
				}
			} else if (sortname.equalsIgnoreCase("SCHEMASHOWTYPE")) {
				if (sortorder.equals("up")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o1.getSchemaShowtype() - o2.getSchemaShowtype();
						}
					});
				} else if (sortorder.equals("down")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o2.getSchemaShowtype() - o1.getSchemaShowtype();
						}
					});
				}
			} else if (sortname.equalsIgnoreCase("SCHEMASHOWTYPE")) {
				if (sortorder.equals("up")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o1.getSchemaShowtype() - o2.getSchemaShowtype();
						}
					});
				} else if (sortorder.equals("down")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o2.getSchemaShowtype() - o1.getSchemaShowtype();
						}
					});
				}
			} else if (sortname.equalsIgnoreCase("ISNULLABLE")) {
				if (sortorder.equals("up")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o1.getIsNullable() - o2.getIsNullable();
						}
					});
				} else if (sortorder.equals("down")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o2.getIsNullable() - o1.getIsNullable();
						}
					});
				}
			} else if (sortname.equalsIgnoreCase("ISSEARCH")) {
				if (sortorder.equals("up")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o1.getIsSearch() - o2.getIsSearch();
						}
					});
				} else if (sortorder.equals("down")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o2.getIsSearch() - o1.getIsSearch();
						}
					});
				}
			} else if (sortname.equalsIgnoreCase("CREATEUSER")) {
				// Sorts by the creator's user name, looked up in UserCache for each comparison.
				final Collator collatorChinese = Collator.getInstance(Locale.CHINA);
				if (sortorder.equals("up")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							UserModel userModel1 = UserCache.getModel(o1.getCreateUser());
							UserModel userModel2 = UserCache.getModel(o2.getCreateUser());
							// Creators missing from UserCache sort before named users when
							// ascending; the "down" comparator puts them last.
							if (userModel1 == null && userModel2 == null) { return 0; }
							if (userModel1 == null) { return -1; }
							if (userModel2 == null) { return 1; }
							return collatorChinese.compare(userModel1.getUserName(), userModel2.getUserName());
						}
					});
				} else if (sortorder.equals("down")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							UserModel userModel1 = UserCache.getModel(o1.getCreateUser());
							UserModel userModel2 = UserCache.getModel(o2.getCreateUser());
							if (userModel1 == null && userModel2 == null) { return 0; }
							if (userModel1 == null) { return 1; }
							if (userModel2 == null) { return -1; }
							return collatorChinese.compare(userModel2.getUserName(), userModel1.getUserName());
						}
					});
				}
			} else if (sortname.equalsIgnoreCase("CREATETIME")) {
				if (sortorder.equals("up")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o1.getCreateTime().compareTo(o2.getCreateTime());
						}
					});
				} else if (sortorder.equals("down")) {
					Collections.sort(schemaModels, new Comparator<MetaSchemaModel>() {
						@Override
						public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
							return o2.getCreateTime().compareTo(o1.getCreateTime());
						}
					});
				}
			}
		}

		// An unknown sort field leaves the list in cache iteration order before paging.
		List<MetaSchemaModel> schemaModelPageList = new ArrayList<MetaSchemaModel>();

		// Stops at the end of the list, so a page past the end returns an empty list rather than
		// failing.
		for (int i = firstRow; i < firstRow + rp && i < schemaModels.size(); i++) {
			schemaModelPageList.add(schemaModels.get(i));
		}
		// Holds the full count, not the page size, so callers can compute the number of pages.
		this.totalRecordsSchema = schemaModels.size();

		return schemaModelPageList;
	}

	/**
	 * 新建元数据
	 * 
	 * @param schemaTitle
	 *            元数据标题
	 * @param schemaShowtype
	 *            隐藏：0 可见：1 必需：2
	 * @param isNullable
	 *            是：0 否：1
	 * @param isSearch
	 *            是：1 否：0
	 * @param metaAttr
	 *            元数据属性
	 */
	public void insertSchema(UserContext me, String schemaTitle, int schemaShowtype, boolean isNullable, boolean isSearch, String schemaDesc, String metaAttr) {
		// Opens the transaction first, so the schema row and all its attribute rows are committed
		// or rolled back together.
		try {
			LocalTxManager.getInstance().begin();
			MetaSchemaModel schemaModel = new MetaSchemaModel();

			schemaModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
			schemaModel.setCreateUser(me.getUID());
			// Stored flags use opposite encodings: nullable true is stored as 0, while search true
			// is stored as 1.
			if (isNullable) {
				schemaModel.setIsNullable(0);
			} else {
				schemaModel.setIsNullable(1);
			}
			if (isSearch) {
				schemaModel.setIsSearch(1);
			} else {
				schemaModel.setIsSearch(0);
			}
			String schemaId = UUIDGener.getObjectId();
			schemaModel.setId(schemaId);
			schemaModel.setLastUpdate(null);
			schemaModel.setSchemaDesc(schemaDesc);
			schemaModel.setSchemaShowtype(schemaShowtype);
			schemaModel.setSchemaTitle(schemaTitle);
			// Appends the new schema after every existing one in display order.
			schemaModel.setOrderIndex(getNextOrderIndex());

			MetaSchemaDao schemaDao = new MetaSchemaDao();
			schemaDao.insert(schemaModel);

			// metaAttr is an escaped JSON array of objects; only each object's attrTitle is read
			// here.
			List<JSONObject> metaAttrJA = JSONArray.parseArray(JavascriptEscape.unescape(metaAttr), JSONObject.class);
			MetaAttrDao metaAttrDao = new MetaAttrDao();
			long currMills = System.currentTimeMillis();
			for (JSONObject metaAttrJO : metaAttrJA) {
				MetaAttrModel metaAttrModel = new MetaAttrModel();
				metaAttrModel.setAttrTitle(metaAttrJO.getString("attrTitle"));
				metaAttrModel.setCreateTime(new Timestamp(currMills));
				metaAttrModel.setCreateUser(me.getUID());
				metaAttrModel.setSchemaId(schemaId);
				metaAttrDao.insert(metaAttrModel);
				// Each attribute gets a creation time one second later than the previous one. The
				// query methods sort attributes by creation time, so this keeps them in the order
				// they were submitted.
				currMills += 1000;
			}
			LocalTxManager.getInstance().commit();
		} catch (Exception e) {
			// Undoes the partial insert, then rethrows so the caller still sees the failure.
			LocalTxManager.getInstance().rollback();
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Updates a schema's fields and applies a batch of attribute changes in one transaction.
	 * createUser, createTime and orderIndex are left as they are.
	 */
	public void updateSchema(UserContext me, String schemaId, String schemaTitle, int schemaShowtype, boolean isNullable, boolean isSearch, String schemaDesc, String metaAttr) {
		try {
			LocalTxManager.getInstance().begin();
			// Takes the model from the cache and edits it in place before writing it back through
			// the DAO.
			MetaSchemaModel schemaModel = MetaSchemaCache.getCache().get(schemaId);

			if (isNullable) {
				schemaModel.setIsNullable(0);
			} else {
				schemaModel.setIsNullable(1);
			}
			if (isSearch) {
				schemaModel.setIsSearch(1);
			} else {
				schemaModel.setIsSearch(0);
			}
			schemaModel.setId(schemaId);
			schemaModel.setLastUpdate(new Timestamp(System.currentTimeMillis()));
			schemaModel.setSchemaDesc(schemaDesc);
			schemaModel.setSchemaShowtype(schemaShowtype);
			schemaModel.setSchemaTitle(schemaTitle);

			MetaSchemaDao schemaDao = new MetaSchemaDao();
			schemaDao.update(schemaModel);

			List<JSONObject> metaAttrJA = JSONArray.parseArray(JavascriptEscape.unescape(metaAttr), JSONObject.class);
			MetaAttrDao metaAttrDao = new MetaAttrDao();
			long currMills = System.currentTimeMillis();
			for (JSONObject metaAttrJO : metaAttrJA) {
				// Each attribute entry is handled by its keys: id plus remove deletes the
				// attribute, id alone renames it, and no id inserts a new attribute under this
				// schema.
				if (metaAttrJO.get("id") != null) {
					if (metaAttrJO.get("remove") != null) {
						metaAttrDao.delete((String) metaAttrJO.get("id"));
					} else {
						MetaAttrModel metaAttrModel = new MetaAttrModel();
						metaAttrModel.setId(metaAttrJO.getString("id"));
						metaAttrModel.setAttrTitle(metaAttrJO.getString("attrTitle"));
						metaAttrDao.update(metaAttrModel);
					}
				} else {
					MetaAttrModel metaAttrModel = new MetaAttrModel();
					metaAttrModel.setAttrTitle(metaAttrJO.getString("attrTitle"));
					metaAttrModel.setCreateTime(new Timestamp(currMills));
					metaAttrModel.setCreateUser(me.getUID());
					metaAttrModel.setSchemaId(schemaId);
					metaAttrDao.insert(metaAttrModel);
					// Spaces new attributes one second apart, as in insertSchema, so their
					// creation-time order matches their input order.
					currMills += 1000;
				}

			}

			LocalTxManager.getInstance().commit();
		} catch (Exception e) {
			LocalTxManager.getInstance().rollback();
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Deletes the given schemas and all their attributes in one transaction, then removes each
	 * schema's access-control entries.
	 */
	public void deleteSchema(String[] schemaIdArr) {
		try {
			LocalTxManager.getInstance().begin();
			// The check sits inside the try, so an empty or null array still rolls back the
			// transaction that was just begun.
			if (schemaIdArr == null || schemaIdArr.length == 0) { throw new AWSException("元数据ID不能为空"); }

			MetaSchemaDao schemaDao = new MetaSchemaDao();
			MetaAttrService metaAttrService = new MetaAttrService();
			for (String schemaId : schemaIdArr) {
				schemaDao.delete(schemaId);
			}
			// Attributes are removed by schema id in one call after all schema rows are deleted.
			metaAttrService.deleteBySchemaIds(schemaIdArr);

			LocalTxManager.getInstance().commit();

			// Access-control entries are removed through the permission API after the commit, so
			// they are not part of the database transaction.
			PermAPI permAPI = SDK.getPermAPI();
			for (String schemaId : schemaIdArr) {
				permAPI.removeAC(MetaSchemaACCM.resourceType, schemaId);
			}

		} catch (Exception e) {
			LocalTxManager.getInstance().rollback();
			e.printStackTrace();
			throw e;
		}

	}

	/**
	 * Builds, for one user, the schemas they may use when publishing. The result maps schema id to
	 * its title, show type, nullable flag and attribute list, in orderIndex order.
	 */
	public Map<String, Map<String, Object>> querySchemaAttrPublished(String uid) {
		// LinkedHashMap keeps the orderIndex order produced by the sorted iterator.
		Map<String, Map<String, Object>> schemaAttrMap = new LinkedHashMap<String, Map<String, Object>>();

		MetaSchemaCache metaSchemaCache = MetaSchemaCache.getCache();
		Iterator<MetaSchemaModel> metaSchemaIterator = metaSchemaCache.iteratorSorted(new Comparator<MetaSchemaModel>() {
			@Override
			public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		MetaAttrCache metaAttrCache = MetaAttrCache.getCache();
		// All attributes are loaded once, and each schema then scans this list for its own
		// attributes.
		List<MetaAttrModel> metaAttrModels = MetaAttrCache.iteratorToList(metaAttrCache.iterator());

		// Knowledge managers see every schema; everyone else needs the PUBLISH permission on each
		// schema.
		boolean isKnwlMgr = KMSUtil.isKnwlManager(uid);

		while (metaSchemaIterator.hasNext()) {
			MetaSchemaModel metaSchemaModel = metaSchemaIterator.next();

			if (!isKnwlMgr) {
				boolean hasSchemaPublishPerm = SDK.getPermAPI().havingACPermission(uid, "kms.metaSchema", metaSchemaModel.getId(), MetaSchemaACCM.PUBLISH
						.getType(), false);
				if (!hasSchemaPublishPerm) {
					continue;
				}
			}

			Map<String, Object> schemaMap = new HashMap<String, Object>();
			schemaMap.put("schemaTitle", metaSchemaModel.getSchemaTitle());
			schemaMap.put("showType", metaSchemaModel.getSchemaShowtype());
			schemaMap.put("isNullable", metaSchemaModel.getIsNullable());

			List<MetaAttrModel> attrList = new ArrayList<MetaAttrModel>();
			for (MetaAttrModel metaAttrModel : metaAttrModels) {
				if (metaAttrModel.getSchemaId().equals(metaSchemaModel.getId())) {
					attrList.add(metaAttrModel);
				}
			}
			// Attributes are ordered by creation time, which follows the one-second spacing used
			// when they were inserted.
			Collections.sort(attrList, new Comparator<MetaAttrModel>() {
				@Override
				public int compare(MetaAttrModel o1, MetaAttrModel o2) {
					return o1.getCreateTime().compareTo(o2.getCreateTime());
				}
			});
			schemaMap.put("attrList", attrList);
			// A schema with no attributes is left out unless its show type is 2 (required in the
			// insertSchema docs).
			if (attrList.size() == 0 && metaSchemaModel.getSchemaShowtype() != 2) {
				continue;
			}
			schemaAttrMap.put(metaSchemaModel.getId(), schemaMap);

		}
		return schemaAttrMap;
	}

	/**
	 * Same shape as querySchemaAttrPublished, but for search forms: it keeps only schemas marked
	 * searchable and checks READ instead of PUBLISH.
	 */
	public Map<String, Map<String, Object>> querySchemaAttrSearched(String uid) {
		Map<String, Map<String, Object>> schemaAttrMap = new LinkedHashMap<String, Map<String, Object>>();

		MetaSchemaCache metaSchemaCache = MetaSchemaCache.getCache();
		Iterator<MetaSchemaModel> metaSchemaIterator = metaSchemaCache.iteratorSorted(new Comparator<MetaSchemaModel>() {
			@Override
			public int compare(MetaSchemaModel o1, MetaSchemaModel o2) {
				return o1.getOrderIndex() - o2.getOrderIndex();
			}
		});
		MetaAttrCache metaAttrCache = MetaAttrCache.getCache();
		List<MetaAttrModel> metaAttrModels = MetaAttrCache.iteratorToList(metaAttrCache.iterator());
		boolean isKnwlMgr = KMSUtil.isKnwlManager(uid);
		while (metaSchemaIterator.hasNext()) {
			MetaSchemaModel metaSchemaModel = metaSchemaIterator.next();
			// Only schemas stored with isSearch 1 can appear in search.
			if (metaSchemaModel.getIsSearch() != 1) {
				continue;
			}
			if (!isKnwlMgr) {
				// Search needs READ permission on the schema, not PUBLISH.
				boolean hasSchemaPublishPerm = SDK.getPermAPI().havingACPermission(uid, "kms.metaSchema", metaSchemaModel.getId(), MetaSchemaACCM.READ.getType(), false);
				if (!hasSchemaPublishPerm) {
					continue;
				}
			}

			Map<String, Object> schemaMap = new HashMap<String, Object>();
			schemaMap.put("schemaTitle", metaSchemaModel.getSchemaTitle());
			schemaMap.put("showType", metaSchemaModel.getSchemaShowtype());
			schemaMap.put("isNullable", metaSchemaModel.getIsNullable());

			List<MetaAttrModel> attrList = new ArrayList<MetaAttrModel>();
			for (MetaAttrModel metaAttrModel : metaAttrModels) {
				if (metaAttrModel.getSchemaId().equals(metaSchemaModel.getId())) {
					attrList.add(metaAttrModel);
				}
			}
			Collections.sort(attrList, new Comparator<MetaAttrModel>() {
				@Override
				public int compare(MetaAttrModel o1, MetaAttrModel o2) {
					return o1.getCreateTime().compareTo(o2.getCreateTime());
				}
			});
			schemaMap.put("attrList", attrList);
			// As in the publish view, a schema with no attributes is kept only when its show type
			// is 2.
			if (attrList.size() == 0 && metaSchemaModel.getSchemaShowtype() != 2) {
				continue;
			}
			schemaAttrMap.put(metaSchemaModel.getId(), schemaMap);
		}
		return schemaAttrMap;
	}

	/**
	 * Returns one more than the highest orderIndex in the cache, e.g. indexes 0, 4 and 2 give 5,
	 * and an empty cache gives 0. Gaps are not reused.
	 */
	public int getNextOrderIndex() {
		Iterator<MetaSchemaModel> iterator = MetaSchemaCache.getCache().iterator();
		int nextOrderIndex = 0;
		while (iterator.hasNext()) {
			MetaSchemaModel metaSchemaModel = iterator.next();
			if (metaSchemaModel.getOrderIndex() >= nextOrderIndex) {
				nextOrderIndex = metaSchemaModel.getOrderIndex() + 1;
			}
		}

		return nextOrderIndex;
	}

	/**
	 * Moves the source schema next to the target in display order. It updates the source row,
	 * shifts the other rows in the database with one SQL statement, and applies the same shift to
	 * the cached models.
	 */
	public void saveMetaSchemaOrderIndex(String sourceId, String targetId) {
		MetaSchemaCache metaSchemaCache = MetaSchemaCache.getCache();

		MetaSchemaModel sourceMetaSchemaModel = metaSchemaCache.get(sourceId);
		MetaSchemaModel targetMetaSchemaModel = metaSchemaCache.get(targetId);

		MetaSchemaDao metaSchemaDao = new MetaSchemaDao();

		// Moving up: the source takes the target's index and everything at or after it shifts
		// down. E.g. source 5, target 2: the source becomes 2, and the old 2, 3 and 4 become 3, 4
		// and 5.
		if (sourceMetaSchemaModel.getOrderIndex() > targetMetaSchemaModel.getOrderIndex()) {
			sourceMetaSchemaModel.setOrderIndex(targetMetaSchemaModel.getOrderIndex());
			metaSchemaDao.update(sourceMetaSchemaModel);

			// Excludes the source row, because it was already set to the target index just above.
			String sql = "UPDATE APP_ACT_KMS_META_SCHEMA SET ORDERINDEX = ORDERINDEX+1 WHERE ORDERINDEX >= " + targetMetaSchemaModel.getOrderIndex() + " AND " + "ID"
					+ " <> ?";
			DBSql.update(sql, new Object[] { sourceId });
			// Repeats the database shift on the cached models, so the cache agrees with the table
			// without a reload.
			Iterator<MetaSchemaModel> iterator = metaSchemaCache.iterator();
			List<MetaSchemaModel> metaSchemaModels = new ArrayList<MetaSchemaModel>();
			while (iterator.hasNext()) {
				MetaSchemaModel metaSchemaModel = iterator.next();
				if (metaSchemaModel.getOrderIndex() >= targetMetaSchemaModel.getOrderIndex() && !metaSchemaModel.getId().equals(sourceId)) {
					metaSchemaModel.setOrderIndex(metaSchemaModel.getOrderIndex() + 1);
					metaSchemaModels.add(metaSchemaModel);
				}
			}
			// The shifted models are written back to the cache in a second pass, after the
			// iteration.
			for (MetaSchemaModel metaSchemaModel : metaSchemaModels) {
				metaSchemaCache.put(metaSchemaModel.getId(), metaSchemaModel);
			}
		} else if (sourceMetaSchemaModel.getOrderIndex() < targetMetaSchemaModel.getOrderIndex()) {
			sourceMetaSchemaModel.setOrderIndex(targetMetaSchemaModel.getOrderIndex() + 1);
			metaSchemaDao.update(sourceMetaSchemaModel);

			String sql = "UPDATE APP_ACT_KMS_META_SCHEMA SET ORDERINDEX = ORDERINDEX+1 WHERE ORDERINDEX > " + targetMetaSchemaModel.getOrderIndex() + " AND " + "ID"
					+ " <> ?";
			DBSql.update(sql, new Object[] { sourceId });
			Iterator<MetaSchemaModel> iterator = metaSchemaCache.iterator();
			List<MetaSchemaModel> metaSchemaModels = new ArrayList<MetaSchemaModel>();
			while (iterator.hasNext()) {
				MetaSchemaModel metaSchemaModel = iterator.next();
				if (metaSchemaModel.getOrderIndex() > targetMetaSchemaModel.getOrderIndex() && !metaSchemaModel.getId().equals(sourceId)) {
					metaSchemaModel.setOrderIndex(metaSchemaModel.getOrderIndex() + 1);
					metaSchemaModels.add(metaSchemaModel);
				}
			}
			for (MetaSchemaModel metaSchemaModel : metaSchemaModels) {
				metaSchemaCache.put(metaSchemaModel.getId(), metaSchemaModel);
			}
		} else {
			// Equal indexes give no position to move to, so the request is rejected.
			throw new AWSException("位置无效");
		}

	}

}
