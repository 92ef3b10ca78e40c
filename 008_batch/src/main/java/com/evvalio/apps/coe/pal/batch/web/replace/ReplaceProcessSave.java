/*
 * Replaces attribute values in bulk, either on whole repository files or on selected shapes inside
 * their process definitions, and writes a readable report to a log file. execute copies the
 * request's workspace, team, operation type and method id into fields and loads the method's
 * attribute definitions into methodAttrMap. It then seeds a progress counter in BatchCache under
 * logId, logs the filter conditions and replacement rules, and calls replaceExecute. In "file"
 * mode each file's property and relation rows are deleted and reinserted in one transaction per
 * file. In "shape" mode the definition JSON is rewritten and saved through CoeProcessLevelUtil,
 * then relation rows are updated in a transaction. Fields are overwritten by every execute call,
 * while processPathMap keeps resolved paths for the life of the instance.
 */
package com.evvalio.apps.coe.pal.batch.web.replace;

import com.evvalio.apps.coe.pal.batch.util.LogUtil;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.yili.log.batch.cache.BatchCache;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReplaceProcessSave {

	private UserContext uc;

	/**
	 * Start time in milliseconds, set in execute and set again in replaceExecute; recordEndLog
	 * reports the time elapsed since then.
	 */
	private long start;

	/**
	 * Every appendLog call writes to this file, and its path is repeated in the audit log and
	 * console messages so a reader can find the details.
	 */
	private File simpleLogFile;

	/**
	 * Key of this run's progress counter in BatchCache; it is decremented per processed file and
	 * removed when replaceExecute ends.
	 */
	private String logId;

	private String wsId;// 工作空间id

	private String teamId;// 团队id

	/**
	 * Selects the branch in replaceExecute: "file" or "shape". Any other value does no
	 * replacement, and only the progress entry is removed.
	 */
	private String type;// 操作类型

	/**
	 * Both attribute lookups (method definitions and workspace extra attributes) are scoped by
	 * this id.
	 */
	private String methodId;// 文件类型

	/**
	 * Memo of file id to display path, so files written to several log lines are resolved through
	 * the repository cache only once.
	 */
	private Map<String, String> processPathMap = new HashMap<String, String>();

	// 方法特性缓存
	Map<String, PALMethodAttributeModel> methodAttrMap = new HashMap<>();

	/**
	 * The user context is used to read definitions, save them, stamp the modifying user and write
	 * audit entries.
	 */
	public ReplaceProcessSave(UserContext uc) {
		this.uc = uc;
	}

	/**
	 * Expects param to carry wsId, teamId, type, methodId, conditionData, data and replaceRule.
	 * The keys of data are file ids in "file" mode and "fileId,shapeId" strings in "shape" mode.
	 * Each replaceRule entry holds propertyKey, propertyName, propertyType and propertyValue.
	 */
	public void execute(JSONObject param, File simpleLogFile, String logId) {

		this.simpleLogFile = simpleLogFile;

		this.logId = logId;

		this.start = System.currentTimeMillis();

		wsId = param.getString("wsId");

		teamId = param.getString("teamId");

		type = param.getString("type");

		methodId = param.getString("methodId");

		// Must run before the two record calls, because getRepositoryRelationResult reads
		// methodAttrMap to resolve relation values into names for the log.
		methodAttrMap = queryAttributeXmlByMethodId(methodId);

		// conditionData is only written to the log; the selection itself comes from data.
		JSONObject conditionData = param.getJSONObject("conditionData");
		JSONObject data = param.getJSONObject("data");
		JSONArray replaceRuleArr = param.getJSONArray("replaceRule");

		// 重置进度数据
		BatchCache.getCache().put(logId, data.keySet().size(), true);

		// 记录筛选条件
		recordCondition(conditionData);

		// 记录替换规则
		recordReplaceRule(data, replaceRuleArr);

		// 开始执行替换
		replaceExecute(data, replaceRuleArr);

	}

	/**
	 * Runs the selected mode and writes the closing summary. The outer finally removes the
	 * progress entry whatever happens, including when an exception other than SQLException escapes
	 * a file's loop.
	 */
	private void replaceExecute(JSONObject data, JSONArray replaceRuleArr) {

		try {
			// Reset here so the reported total time covers only the replacement, not the logging
			// of conditions and rules.
			start = System.currentTimeMillis();

			LogUtil.appendLog("\nPAL Object Replace Begin " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), this.simpleLogFile);

			LogUtil.appendLog("--------------------------------", this.simpleLogFile);

			if ("file".equals(type)) {// 文件

				// Counts applied rule messages, not files: 3 files with 2 matching rules each give
				// 6.
				int succesCount = 0;

				// Extra file attributes for this workspace and method, keyed by attribute id and
				// limited to entries not marked deleted. A rule is applied when its key is here or
				// in methodAttrMap.
				Map<String, PALRepositoryAttributeModel> moreAttrMap = queryAttributeConfigByMethodId(wsId, methodId);

				// 查询选中文件列表并排序
				List<PALRepositoryModel> list = queryRepositoryList(data.keySet());

				// The DAOs hold no per-file state here and are reused for every file.
				PALRepository dao = new PALRepository();
				PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
				DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();

				if (list.size() > 0) {

					for (PALRepositoryModel model : list) {

						String path = getFilePath(model);

						// One connection per file, so an SQL failure rolls back only that file and
						// the loop moves on to the next.
						Connection conn = DBSql.open();
						PreparedStatement prest = null;

						try {

							// With autocommit off, the deletes and inserts below succeed or fail
							// together.
							conn.setAutoCommit(false);

							// 处理数据库数据
							List<PALRepositoryPropertyModel> palPropertyList = new ArrayList<>();
							Set<String> delPropertyIds = new HashSet<>();
							List<DesignerShapeRelationModel> relationList = new ArrayList<>();
							Set<String> delRelationIds = new HashSet<>();
							List<String> replaceLogMsg = new ArrayList<>();

							// Fills the five collections with the rows to insert, the ids to
							// delete and the log messages, without touching the database.
							handleFileProperty(methodAttrMap, propertyDao, relationDao, palPropertyList, relationList, delPropertyIds, delRelationIds, moreAttrMap, model,
									conn, prest, replaceRuleArr, replaceLogMsg);

							// Old rows are deleted before the new ones are inserted. Each replaced
							// property then keeps only its newly generated row, and each replaced
							// relation set is replaced rather than added to.
							if (delPropertyIds.size() > 0) {
								for (String propertyId : delPropertyIds) {
									propertyDao.deletePropertyById(conn, prest, propertyId);
								}
							}

							if (delRelationIds.size() > 0) {
								for (String relationId : delRelationIds) {
									relationDao.deleteById(conn, prest, relationId);
								}
							}

							// 执行批量新增
							propertyDao.batchInsert(conn, prest, palPropertyList);
							relationDao.batchInsert(conn, prest, relationList);

							// Autocommit is restored before the connection is closed.
							conn.commit();
							conn.setAutoCommit(true);

							// 删除缓存
							if (delPropertyIds.size() > 0) {
								propertyDao.removeCacheByIds(new ArrayList<>(delPropertyIds));
							}

							if (delRelationIds.size() > 0) {
								relationDao.removeCacheByIds(new ArrayList<>(delRelationIds));
							}

							// 刷新缓存
							propertyDao.refreshCache(palPropertyList);
							relationDao.refreshCache(relationList);

							// Messages are written only after commit, so the log lists only
							// changes that were stored.
							for (String msg : replaceLogMsg) {// 记录日志

								LogUtil.appendLog(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " 将 " + path + "(v" + model.getVersion() + ".0" + ")" + " 的 "
										+ msg, this.simpleLogFile);

								succesCount++;
							}

							// 修改更新用户
							dao.updateModifyUser(model.getId(), this.uc.getUID());

						} catch (SQLException e) {
							e.printStackTrace(System.err);
							// 记录日志
							LogUtil.appendLog("替换异常:流程[" + model.getName() + "][id=" + model.getId() + "]", this.simpleLogFile);
							LogUtil.appendLog("异常信息:" + LogUtil.getStackTrace(e), this.simpleLogFile);

							// 记录审计日志
							LogUtil.recordAuditLog(this.uc, "update", SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：批量替换",
									"详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath(),
									com.evvalio.bpms.commons.security.logging.model.Level.ERROR);
							// 记录日志
							SDK.getLogAPI().consoleErr(
									SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：批量替换[失败]，详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath());

							try {
								conn.rollback();
								conn.setAutoCommit(true);
								DBSql.close(conn, prest, null);
							} catch (SQLException e1) {
								e1.printStackTrace(System.err);
							}

						} finally {
							// Progress is decremented for each file that reaches this block,
							// success or failure. The null check covers an entry that is no longer
							// present.
							DBSql.close(conn, prest, null);

							if (BatchCache.getCache().get(logId) != null) {
								BatchCache.getCache().put(logId, (int) BatchCache.getCache().get(logId) - 1);
							}
						}

					}
				}
				recordEndLog("更新（" + succesCount + "）条");
			} else if ("shape".equals(type)) {// 形状

				// successCount counts applied attribute messages; skipCount counts rules that
				// could not apply because the shape's type has no such attribute configured.
				int successCount = 0;
				int skipCount = 0;

				// attrIds is an output parameter filled with every configured shape attribute id,
				// so this call has to come before getReplaceAttrData.
				Set<String> attrIds = new HashSet<>();
				Map<String, Map<String, PALRepositoryShapeAttributeModel>> moreAttrMap = queryShapeAttributeConfigByMethodId(wsId, methodId, attrIds);

				// 替换规则
				JSONObject replaceAttrObj = getReplaceAttrData(replaceRuleArr, attrIds);

				// Regroups the "fileId,shapeId" keys into fileId to a list of shape ids.
				JSONObject files = getReplaceFileData(data);

				// 查询选中文件列表并排序
				List<PALRepositoryModel> list = queryRepositoryList(files.keySet());

				if (list.size() > 0) {

					DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
					PALRepository dao = new PALRepository();

					for (PALRepositoryModel model : list) {

						List<String> replaceLogMsg = new ArrayList<>();
						List<String> skipReplaceLogMsg = new ArrayList<>();

						// 处理文件形状定义
						List<DesignerShapeRelationModel> relationList = new ArrayList<>();
						Set<String> delRelationIds = new HashSet<>();
						// Returns the rewritten definition JSON and fills the relation and message
						// collections as side effects.
						String define = updateFileDefinition(model, moreAttrMap, methodAttrMap, replaceAttrObj, files, relationList, delRelationIds, replaceLogMsg,
								skipReplaceLogMsg);

						// 调用保存接口
						String saveRo = CoeProcessLevelUtil.saveDefinition(model.getId(), define, teamId, this.uc);

						JSONObject saveResult = JSONObject.parseObject(saveRo);

						String path = getFilePath(model);

						// A save counts as successful only if the top-level "result" is "ok" and,
						// when a non-empty "data" object is present, its "result" is "success".
						if (!"ok".equals(saveResult.getString("result"))) {

							LogUtil.appendLog(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [error] " + path + "(v" + model.getVersion() + ".0" + ")"
									+ " 流程定义保存失败，错误信息：" + saveResult.toString(), this.simpleLogFile);
							continue;

						} else {

							if (saveResult.containsKey("data")) {

								JSONObject saveData = saveResult.getJSONObject("data");

								if (!(saveData == null || saveData.size() <= 0)) {

									if (!"success".equals(saveData.getString("result"))) {

										LogUtil.appendLog(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [error] " + path + "(v" + model.getVersion()
												+ ".0" + ")" + " 流程定义保存失败，错误信息：" + saveResult.toString(), this.simpleLogFile);
										continue;
									}
								}
							}

						}

						// Same per-file transaction pattern as file mode, but here it covers
						// relation rows only.
						Connection conn = DBSql.open();
						PreparedStatement prest = null;

						try {

							conn.setAutoCommit(false);

							// Existing relations for the updated shape attributes are removed
							// before their replacements are inserted.
							if (delRelationIds.size() > 0) {
								for (String relationId : delRelationIds) {
									relationDao.deleteById(conn, prest, relationId);
								}
							}

							// 执行批量新增
							relationDao.batchInsert(conn, prest, relationList);

							conn.commit();
							conn.setAutoCommit(true);

							// 删除缓存
							if (delRelationIds.size() > 0) {
								relationDao.removeCacheByIds(new ArrayList<>(delRelationIds));
							}

							relationDao.refreshCache(relationList);

							// Applied and skipped messages are written only after the relation
							// changes committed.
							for (String msg : replaceLogMsg) {// 记录日志

								LogUtil.appendLog(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " 将 " + path + "(v" + model.getVersion() + ".0" + ")" + " "
										+ msg, this.simpleLogFile);

								successCount++;
							}

							for (String msg : skipReplaceLogMsg) {// 记录日志

								LogUtil.appendLog(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [忽略更新]" + path + "(v" + model.getVersion() + ".0" + ")"
										+ " " + msg, this.simpleLogFile);

								skipCount++;
							}

							// 修改更新用户
							dao.updateModifyUser(model.getId(), this.uc.getUID());

						} catch (SQLException e) {
							e.printStackTrace(System.err);
							// 记录日志
							LogUtil.appendLog("替换异常:流程[" + model.getName() + "][id=" + model.getId() + "]", this.simpleLogFile);
							LogUtil.appendLog("异常信息:" + LogUtil.getStackTrace(e), this.simpleLogFile);

							// 记录审计日志
							LogUtil.recordAuditLog(this.uc, "update", SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：批量替换",
									"详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath(),
									com.evvalio.bpms.commons.security.logging.model.Level.ERROR);
							// 记录日志
							SDK.getLogAPI().consoleErr(
									SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：批量替换[失败]，详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath());

							try {
								conn.rollback();
								conn.setAutoCommit(true);
								DBSql.close(conn, prest, null);
							} catch (SQLException e1) {
								e1.printStackTrace(System.err);
							}

						} finally {
							DBSql.close(conn, prest, null);

							if (BatchCache.getCache().get(logId) != null) {
								BatchCache.getCache().put(logId, (int) BatchCache.getCache().get(logId) - 1);
							}
						}

					}
				}
				// For example, 4 applied and 1 skipped give "更新（4）条 忽略（1）条"; the skip part is left
				// out when nothing was skipped.
				StringBuilder msg = new StringBuilder();
				msg.append("更新（" + successCount + "）条");

				if (skipCount > 0) {
					msg.append(" 忽略（" + skipCount + "）条");
				}

				recordEndLog(msg.toString());
			}
		} finally {
			if (BatchCache.getCache().get(logId) != null) {
				BatchCache.getCache().remove(logId, true);
			}
		}
	}

	/**
	 * Loads the current definition through the query API and changes only the elements whose keys
	 * were selected for this file. Each such element is updated only if its type name has
	 * configured attributes.
	 */
	private String updateFileDefinition(PALRepositoryModel model, Map<String, Map<String, PALRepositoryShapeAttributeModel>> moreAttrMap,
			Map<String, PALMethodAttributeModel> methodAttrMap, JSONObject replaceAttrObj, JSONObject files, List<DesignerShapeRelationModel> relationList,
			Set<String> delRelationIds, List<String> replaceLogMsg, List<String> skipReplaceLogMsg) {

		String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(this.uc, model.getId());

		JSONObject definition = JSONObject.parseObject(define);

		JSONObject elements = definition.getJSONObject("elements");

		// Element keys are compared with the selected shape ids, and each updated element is
		// written back under its "id" value.
		Iterator<String> ite = elements.keySet().iterator();

		while (ite.hasNext()) {

			String key = ite.next();

			if (files.containsKey(model.getId())) {

				if (files.getJSONArray(model.getId()).contains(key)) {

					JSONObject shape = elements.getJSONObject(key);

					String name = shape.getString("name");
					String shapeId = shape.getString("id");
					String shapeText = shape.getString("text");

					// "name" is the shape's type name, which is how shape attribute configuration
					// is keyed. An unconfigured type produces one skip message per rule.
					if (moreAttrMap.containsKey(name)) {

						Map<String, PALRepositoryShapeAttributeModel> attributeModelMap = moreAttrMap.get(name);

						// 自定义属性
						if (shape.containsKey("dataAttributes")) {

							JSONArray dataAttributes = shape.getJSONArray("dataAttributes");

							for (int i = 0; i < dataAttributes.size(); i++) {

								JSONObject dataAttribute = dataAttributes.getJSONObject(i);

								// Only the first entry holding an attributesJsonArray is edited;
								// the break after the write-back stops the scan.
								if (dataAttribute.containsKey("attributesJsonArray")) {

									JSONArray attributesJsonArray = dataAttribute.getJSONArray("attributesJsonArray");

									// Collects the ids already present on the shape, so that
									// configured attributes can be added only where they are
									// missing.
									Set<String> tmpSet = new HashSet<>();

									// 初始化属性
									for (int j = 0; j < attributesJsonArray.size(); j++) {

										JSONObject attrObj = attributesJsonArray.getJSONObject(j);
										String attrId = attrObj.getString("id");
										tmpSet.add(attrId);
									}
									// Adds each configured attribute the shape lacks, built from
									// the method's attribute definition, so a rule can then set
									// it. Configured ids with no method definition are not added.
									for (Map.Entry<String, PALRepositoryShapeAttributeModel> entry : attributeModelMap.entrySet()) {
										if (!tmpSet.contains(entry.getKey())) {
											PALMethodAttributeModel methodAttributeModel = methodAttrMap.get(entry.getKey());
											if (methodAttributeModel != null) {
												JSONObject object2 = new JSONObject();
												object2.put("ref", methodAttributeModel.getRef());
												object2.put("readonly", methodAttributeModel.getReadonly());
												object2.put("scope", methodAttributeModel.getScope());
												object2.put("name", methodAttributeModel.getTitle());
												object2.put("id", methodAttributeModel.getKey());
												object2.put("type", methodAttributeModel.getType());
												object2.put("groupPath", methodAttributeModel.getGroupPath());
												object2.put("key", methodAttributeModel.getKey());
												tmpSet.add(entry.getKey());
												attributesJsonArray.add(object2);
											}
										}
									}
									// Iterates over the enlarged array, so attributes just added
									// are also given their new values.
									for (int j = 0; j < attributesJsonArray.size(); j++) {

										JSONObject attrObj = attributesJsonArray.getJSONObject(j);
										String attrId = attrObj.getString("id");

										// An attribute changes only if it is configured for this
										// shape type and a rule names it.
										if (attributeModelMap.containsKey(attrId)) {

											if (replaceAttrObj.containsKey(attrId)) {

												JSONObject object = replaceAttrObj.getJSONObject(attrId);

												String propertyKey = object.getString("propertyKey");
												String propertyName = object.getString("propertyName");
												String propertyType = object.getString("propertyType");
												String propertyValue = object.getString("propertyValue");
												propertyValue = UtilString.isEmpty(propertyValue) ? "" : propertyValue.trim();

												String logValue = "";

												// For "relation" rules, all existing relations of
												// this shape and attribute are queued for deletion.
												// New relations are built from the JSON array in
												// propertyValue, and the attribute value becomes the
												// list of relationShapeId values. If no names
												// resolve, the value is an empty array and no new
												// relation is added, which clears the attribute.
												if ("relation".equals(propertyType)) {

													// 移除原关联数据
													List<DesignerShapeRelationModel> delList = DesignerShapeRelationCache.getListByAttrId(model.getId(), shapeId,
															propertyKey);

													if (delList != null && delList.size() > 0) {

														for (DesignerShapeRelationModel relation : delList) {
															delRelationIds.add(relation.getId());
														}
													}

													// 获取关联值
													List<String> conditionValueList = getRepositoryRelationResult(propertyType, propertyKey, propertyValue);

													if (conditionValueList.size() > 0) {
														logValue = String.join(",", conditionValueList);
													}

													JSONArray valueArr = new JSONArray();

													if (!UtilString.isEmpty(logValue)) {

														JSONArray array = JSONArray.parseArray(propertyValue);

														// 记录关联关系
														if (array != null && array.size() > 0) {

															for (int k = 0; k < array.size(); k++) {
																JSONObject object2 = array.getJSONObject(k);

																// 新增关联关系
																DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
																relationModel.setId(UUIDGener.getUUID());
																relationModel.setFileId(model.getId());
																relationModel.setShapeId(shapeId);
																relationModel.setShapeText(shapeText);
																relationModel.setAttrId(propertyKey);
																relationModel.setRelationFileId(object2.getString("relationFileId"));
																relationModel.setRelationShapeId(object2.getString("relationShapeId"));
																relationModel.setRelationShapeText(object2.getString("relationShapeText"));
																relationList.add(relationModel);

																valueArr.add(relationModel.getRelationShapeId());
															}
														}
													}

													attrObj.put("value", valueArr);

												} else if ("awsorg".equals(propertyType)) {

													// 移除原关联数据
													List<DesignerShapeRelationModel> delList = DesignerShapeRelationCache.getListByAttrId(model.getId(), shapeId,
															propertyKey);

													if (delList != null && delList.size() > 0) {

														for (DesignerShapeRelationModel relation : delList) {
															delRelationIds.add(relation.getId());
														}
													}

													// 获取关联值
													List<String> conditionValueList = getRepositoryRelationResult(propertyType, propertyKey, propertyValue);

													if (conditionValueList.size() > 0) {
														logValue = String.join(",", conditionValueList);
													}

													JSONObject object2 = JSONArray.parseObject(propertyValue);

													JSONArray valueArr = new JSONArray();

													// 记录关联关系
													if (!UtilString.isEmpty(logValue)) {

														Set<String> orgIds = object2.keySet();

														for (String orgId : orgIds) {

															DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
															relationModel.setId(UUIDGener.getUUID());
															relationModel.setFileId(model.getId());
															relationModel.setShapeId(shapeId);
															relationModel.setShapeText(shapeText);
															relationModel.setAttrId(propertyKey);
															relationModel.setRelationFileId("00000000-0000-0000-0000-000000000000");
															relationModel.setRelationShapeId("00000000-0000-0000-0000-000000000000");
															relationModel.setRelationShapeText(object2.getString(orgId));
															relationList.add(relationModel);

															valueArr.add(orgId);
														}
													}

													attrObj.put("value", valueArr);
												} else {
													logValue = propertyValue;
													attrObj.put("value", propertyValue);
												}

												// Resolved names, or "空值" when none, are logged
												// rather than the raw JSON.
												replaceLogMsg.add("的形状 " + shapeText + " 的 " + propertyName + " 更新成 "
														+ (UtilString.isEmpty(logValue) ? "空值" : logValue));

											}
										}
									}

									// The edited array and element are put back up the chain into
									// elements, so definition carries the changes when serialized.
									dataAttribute.put("attributesJsonArray", attributesJsonArray);
									shape.put("dataAttributes", dataAttributes);

									elements.put(shapeId, shape);
									break;
								}
							}
						}

						// Rules whose attribute is not configured for this shape type are reported
						// as ignored rather than applied.
						for (String attrId : replaceAttrObj.keySet()) {

							if (!attributeModelMap.containsKey(attrId)) {

								JSONObject attrValueObj = replaceAttrObj.getJSONObject(attrId);
								String propertyName = attrValueObj.getString("propertyName");

								skipReplaceLogMsg.add("的形状 " + shapeText + " 没有配置 " + propertyName + " 属性，忽略更新");
							}
						}
					} else {

						for (String attrId : replaceAttrObj.keySet()) {

							JSONObject attrValueObj = replaceAttrObj.getJSONObject(attrId);
							String propertyName = attrValueObj.getString("propertyName");

							skipReplaceLogMsg.add("的形状 " + shapeText + " 没有配置 " + propertyName + " 属性，忽略更新");
						}

					}

				}
			}
		}

		definition.put("elements", elements);

		return definition.toString();

	}

	/**
	 * Keys with exactly one comma are used; others are ignored. For example, "f1,s1", "f1,s2" and
	 * "f2,s9" give {"f1":["s1","s2"],"f2":["s9"]}.
	 */
	private JSONObject getReplaceFileData(JSONObject data) {

		JSONObject result = new JSONObject();

		Set<String> dataIdSet = data.keySet();

		for (String dataId : dataIdSet) {

			String[] id = dataId.split(",");

			if (id.length == 2) {

				String fileId = id[0];
				String shapeId = id[1];

				if (result.containsKey(fileId)) {
					result.getJSONArray(fileId).add(shapeId);
				} else {
					JSONArray shapes = new JSONArray();
					shapes.add(shapeId);
					result.put(fileId, shapes);
				}
			}
		}

		return result;
	}

	/**
	 * 筛选出需要修改的属性
	 */
	private JSONObject getReplaceAttrData(JSONArray replaceRuleArr, Set<String> attrIds) {

		// When two rules share a propertyKey, the later one replaces the earlier.
		JSONObject result = new JSONObject();

		for (int i = 0; i < replaceRuleArr.size(); i++) {

			JSONObject object = replaceRuleArr.getJSONObject(i);
			String propertyKey = object.getString("propertyKey");

			if (attrIds.contains(propertyKey)) {
				result.put(propertyKey, object);
			}
		}

		return result;
	}

	/**
	 * 通过methodId查询特性列表
	 */
	private Map<String, PALMethodAttributeModel> queryAttributeXmlByMethodId(String methodId) {

		// Keyed by attribute key; a later attribute with the same key overwrites an earlier one.
		Map<String, PALMethodAttributeModel> result = new HashMap<>();

		PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);

		List<PALMethodAttributeModel> attributeModelList = palMethodModel.getAttributes();

		for (PALMethodAttributeModel attributeModel : attributeModelList) {
			result.put(attributeModel.getKey(), attributeModel);
		}

		return result;
	}

	/**
	 * 查询方法中附加特性
	 */
	private Map<String, Map<String, PALRepositoryShapeAttributeModel>> queryShapeAttributeConfigByMethodId(String wsId, String methodId, Set<String> attrIds) {

		// Builds shape type name to attribute id to config. For a duplicate name and id pair, the
		// first config is kept. Every attribute id is also added to attrIds.
		List<PALRepositoryShapeAttributeModel> shapeAttrConfig = PALRepositoryShapeAttributeCache.getAttributeListByMethod(wsId, methodId);

		Map<String, Map<String, PALRepositoryShapeAttributeModel>> result = new HashMap<>();

		for (PALRepositoryShapeAttributeModel attrModel : shapeAttrConfig) {

			String shapeName = attrModel.getShapeName();
			String attrId = attrModel.getAttrId();

			attrIds.add(attrId);

			if (result.containsKey(shapeName)) {

				if (!result.get(shapeName).containsKey(attrId)) {
					result.get(shapeName).put(attrId, attrModel);
				}

			} else {

				Map<String, PALRepositoryShapeAttributeModel> map = new HashMap<>();
				map.put(attrId, attrModel);
				result.put(shapeName, map);
			}
		}

		return result;
	}

	/**
	 * Integer division is used: 2500 ms is logged as "2 秒", while 1000 ms or less stays in
	 * milliseconds, for example "1000 毫秒". Also writes an INFO audit entry and a console message.
	 */
	private void recordEndLog(String msg) {

		long time = System.currentTimeMillis() - start;

		String timeMsg = "";

		if (time > 1000) {
			timeMsg = (time / 1000) + " 秒";
		} else {
			timeMsg = time + " 毫秒";
		}

		LogUtil.appendLog("\nPAL Object Replace End " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg + " 总耗时 " + timeMsg, this.simpleLogFile);

		LogUtil.appendLog("--------------------------------", this.simpleLogFile);

		LogUtil.appendLog("**建议拷贝本次输出日志做备忘", this.simpleLogFile);

		// 记录审计日志
		LogUtil.recordAuditLog(this.uc, "update", SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：批量替换",
				"详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath(), com.evvalio.bpms.commons.security.logging.model.Level.INFO);
		// 记录日志
		SDK.getLogAPI()
				.consoleInfo(SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.batch").getNameI18N() + "：批量替换[成功]，详细日志见服务器以下路径中日志文件：" + this.simpleLogFile.getPath());
	}

	/**
	 * 获取文件路径
	 */
	private String getFilePath(PALRepositoryModel model) {

		// Delegates to the id-based lookup and remembers the result, including an empty path for a
		// file not in the cache.
		String result = "";

		if (processPathMap.containsKey(model.getId())) {
			result = processPathMap.get(model.getId());
		} else {
			result = getFilePath(model.getId());
			processPathMap.put(model.getId(), result);
		}
		return result;
	}

	/**
	 * 获取方法附加特性
	 */
	private Map<String, PALRepositoryAttributeModel> queryAttributeConfigByMethodId(String wsId, String methodId) {

		// Returns an empty map when nothing is configured, and keeps only entries whose isDelete
		// is "0".
		Map<String, PALRepositoryAttributeModel> result = new HashMap<>();

		List<PALRepositoryAttributeModel> fileAttrConfig = PALRepositoryAttributeCache.getAttributeByMethodId(wsId, methodId);

		if (fileAttrConfig != null && fileAttrConfig.size() > 0) {

			for (PALRepositoryAttributeModel model : fileAttrConfig) {

				if ("0".equals(model.getIsDelete())) {

					result.put(model.getAttrId(), model);
				}
			}
		}

		return result;
	}

	/**
	 * 查询选中文件列表并排序
	 */
	private List<PALRepositoryModel> queryRepositoryList(Set<String> uuids) {

		// Ids come straight from the cache; missing ids are skipped rather than reported.
		List<PALRepositoryModel> result = new ArrayList<>();

		for (String uuid : uuids) {

			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);

			if (model != null && !model.isPublish() && !model.isApproval() && !model.isStop()) {
				result.add(model);
			}
		}

		Collections.sort(result, new RepositoryModelComparator());
		return result;
	}

	/**
	 * 处理属性和关联关系
	 */
	private void handleFileProperty(Map<String, PALMethodAttributeModel> methodAttrMap, PALRepositoryPropertyDao propertyDao, DesignerShapeRelationDao relationDao,
			List<PALRepositoryPropertyModel> palPropertyList, List<DesignerShapeRelationModel> relationList, Set<String> delPropertyIds, Set<String> delRelationIds,
			Map<String, PALRepositoryAttributeModel> moreAttrMap, PALRepositoryModel model, Connection conn, PreparedStatement prest, JSONArray replaceRuleArr,
			List<String> replaceLogMsg) {

		// Called once per file. For each rule whose key is known, it queues the old property row
		// for deletion and builds a new property row with a fresh id and order index 0. For
		// relation types it also queues the old file-level relations for deletion and builds new
		// ones.
		for (int i = 0; i < replaceRuleArr.size(); i++) {

			JSONObject object = replaceRuleArr.getJSONObject(i);
			String propertyKey = object.getString("propertyKey");

			if (methodAttrMap.containsKey(propertyKey) || moreAttrMap.containsKey(propertyKey)) {

				String propertyType = object.getString("propertyType");
				String propertyValue = object.getString("propertyValue");
				propertyValue = UtilString.isEmpty(propertyValue) ? "" : propertyValue.trim();

				/**
				 * 处理属性
				 */
				PALRepositoryPropertyModel propertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(model.getId(), propertyKey);

				if (propertyModel != null) {
					delPropertyIds.add(propertyModel.getId());
				}

				PALRepositoryPropertyModel newPropertyModel = new PALRepositoryPropertyModel();
				newPropertyModel.setId(UUIDGener.getUUID());
				newPropertyModel.setPlId(model.getId());
				newPropertyModel.setPropertyId(propertyKey);
				// The extra attribute's name takes precedence over the method definition's title.
				String propertyName = moreAttrMap.containsKey(propertyKey) ? moreAttrMap.get(propertyKey).getAttrName() : methodAttrMap.get(propertyKey).getTitle();
				newPropertyModel.setPropertyName(propertyName);
				newPropertyModel.setOrderIndex(0);

				String logValue = "";

				if ("relation".equals(propertyType)) {

					// 移除原关联数据
					List<DesignerShapeRelationModel> delList = DesignerShapeRelationCache.getListByAttrId(model.getId(), "", propertyKey);

					if (delList != null && delList.size() > 0) {

						for (DesignerShapeRelationModel relation : delList) {
							delRelationIds.add(relation.getId());
						}
					}

					// 获取关联值
					List<String> conditionValueList = getRepositoryRelationResult(propertyType, propertyKey, propertyValue);

					if (conditionValueList.size() > 0) {
						logValue = String.join(",", conditionValueList);
					}

					// For relation types the property row stores a JSON stub with empty relation
					// fields and the attribute's groupPath; the actual targets live in the
					// relation rows.
					JSONObject object1 = new JSONObject();
					object1.put("fileId", model.getId());
					object1.put("shapeId", "");
					object1.put("attrId", propertyKey);
					object1.put("relationFileId", "");
					object1.put("relationShapeId", "");
					object1.put("relationShapeText", "");
					object1.put("groupPath", methodAttrMap.get(propertyKey).getGroupPath());
					newPropertyModel.setPropertyValue(object1.toString());

					// New relations are built only when at least one name resolved. Otherwise the
					// old relations are still deleted, which empties the property.
					if (!UtilString.isEmpty(logValue)) {

						JSONArray array = JSONArray.parseArray(propertyValue);

						// 记录关联关系
						if (array != null && array.size() > 0) {

							for (int j = 0; j < array.size(); j++) {
								JSONObject object2 = array.getJSONObject(j);
								String relationFileId = object2.getString("relationFileId");
								String relationShapeId = object2.getString("relationShapeId");
								String relationShapeText = object2.getString("relationShapeText");

								// 新增关联关系
								DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
								relationModel.setId(UUIDGener.getUUID());
								relationModel.setFileId(model.getId());
								relationModel.setShapeId("");
								relationModel.setShapeText("");
								relationModel.setAttrId(propertyKey);
								relationModel.setRelationFileId(relationFileId);
								relationModel.setRelationShapeId(relationShapeId);
								relationModel.setRelationShapeText(relationShapeText);
								relationList.add(relationModel);
							}
						}
					}
				} else if ("awsorg".equals(propertyType)) {
					// 移除原关联数据
					List<DesignerShapeRelationModel> delList = DesignerShapeRelationCache.getListByAttrId(model.getId(), "", propertyKey);

					if (delList != null && delList.size() > 0) {

						for (DesignerShapeRelationModel relation : delList) {
							delRelationIds.add(relation.getId());
						}
					}

					// 获取关联值
					List<String> conditionValueList = getRepositoryRelationResult(propertyType, propertyKey, propertyValue);

					if (conditionValueList.size() > 0) {
						logValue = String.join(",", conditionValueList);
					}

					JSONObject object1 = new JSONObject();
					object1.put("fileId", model.getId());
					object1.put("shapeId", "");
					object1.put("attrId", propertyKey);
					object1.put("relationFileId", "");
					object1.put("relationShapeId", "");
					object1.put("relationShapeText", "");
					object1.put("groupPath", methodAttrMap.get(propertyKey).getGroupPath());
					newPropertyModel.setPropertyValue(object1.toString());
					
					if (!UtilString.isEmpty(logValue)) {

						// Each key of the organisation object becomes one relation, and that key's
						// value becomes the relation text.
						JSONObject object2 = JSONArray.parseObject(propertyValue);
						
						if (!UtilString.isEmpty(logValue)) {

							Set<String> orgIds = object2.keySet();

							for (String orgId : orgIds) {

								DesignerShapeRelationModel relationModel = new DesignerShapeRelationModel();
								relationModel.setId(UUIDGener.getUUID());
								relationModel.setFileId(model.getId());
								relationModel.setShapeId("");
								relationModel.setShapeText("");
								relationModel.setAttrId(propertyKey);
								relationModel.setRelationFileId("00000000-0000-0000-0000-000000000000");
								relationModel.setRelationShapeId("00000000-0000-0000-0000-000000000000");
								relationModel.setRelationShapeText(object2.getString(orgId));
								relationList.add(relationModel);
								
							}
						}
					}
				} else {
					// Plain types store the trimmed text directly.
					logValue = propertyValue;
					newPropertyModel.setPropertyValue(propertyValue);
				}

				replaceLogMsg.add(
						propertyName + " 更新成 " + (UtilString.isEmpty(logValue) ? "空值" : logValue));

				palPropertyList.add(newPropertyModel);
			}
		}
	}

	/**
	 * 记录替换规则
	 */
	private void recordReplaceRule(JSONObject data, JSONArray replaceRuleArr) {

		// Writes section 2 of the report: the number of selected entries and one line per rule,
		// with relation values shown as resolved names.
		LogUtil.appendLog("\n2.替换规则设置如下", this.simpleLogFile);

		LogUtil.appendLog("--------------------------------", this.simpleLogFile);

		LogUtil.appendLog("在（" + data.size() + "）个选择结果中", this.simpleLogFile);

		for (int i = 0; i < replaceRuleArr.size(); i++) {

			JSONObject object = replaceRuleArr.getJSONObject(i);

			String propertyKey = object.getString("propertyKey");
			String propertyName = object.getString("propertyName");
			String propertyType = object.getString("propertyType");
			String propertyValue = object.getString("propertyValue");
			propertyValue = UtilString.isEmpty(propertyValue) ? "" : propertyValue.trim();

			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("将 ").append(propertyName).append(" 更新成 ");

			String replaceValue = "";

			if (!UtilString.isEmpty(propertyValue)) {

				if ("relation".equals(propertyType) || "awsorg".equals(propertyType)) {

					// 获取关联值
					List<String> conditionValueList = getRepositoryRelationResult(propertyType, propertyKey, propertyValue);

					if (conditionValueList.size() > 0) {
						replaceValue = String.join(",", conditionValueList);
					}

				} else {
					replaceValue = propertyValue;
				}
			}

			if (UtilString.isEmpty(replaceValue)) {

				stringBuilder.append("空值");
			} else {
				stringBuilder.append(replaceValue);
			}

			LogUtil.appendLog(stringBuilder.toString(), this.simpleLogFile);
		}

	}

	/**
	 * 记录筛选条件
	 * */
	private void recordCondition(JSONObject conditionData) {

		// Writes section 1 of the report from the filter the user set. Conditions inside a group
		// go on separate lines, and groups are separated by "--或--".
		LogUtil.appendLog("1.筛选条件设置如下", this.simpleLogFile);

		LogUtil.appendLog("--------------------------------", this.simpleLogFile);

		String rootFileId = conditionData.getString("rootFileId");
		String nameScope = conditionData.getString("nameScope");
		String name = conditionData.getString("name");
		// The value read here is not used.
		conditionData.getString("teamId");
		String methodId = conditionData.getString("methodId");
		String type = conditionData.getString("type");
		JSONArray extAttr = conditionData.getJSONArray("extAttr");

		String typeScope = null;

		if ("file".equals(type)) {
			typeScope = "文件";
		} else if ("shape".equals(type)) {
			typeScope = "文件内形状";
		}

		String nameScopeMsg = null;

		if ("equals".equals(nameScope)) {
			nameScopeMsg = "等于";
		} else if ("contain".equals(nameScope)) {
			nameScopeMsg = "包含";
		}

		String rootFilePath = null;

		// rootFileId goes through the id-based path lookup, so a short id is shown as its
		// localized name.
		if (!UtilString.isEmpty(rootFileId)) {

			rootFilePath = getFilePath(rootFileId);
		}

		String methodName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);

		StringBuilder moreAttrSb = new StringBuilder();

		// Empty conditions are removed first, so they neither appear in the report nor add an
		// empty group.
		JSONArray validExtAttr = deleteInvalidCondition(extAttr);

		if (validExtAttr.size() > 0) {

			for (int i = 0; i < validExtAttr.size(); i++) {

				if (i > 0) {
					moreAttrSb.append("--或--").append("\n");
				}

				JSONArray extAttrGroup = validExtAttr.getJSONArray(i);

				for (int j = 0; j < extAttrGroup.size(); j++) {

					JSONObject condition = extAttrGroup.getJSONObject(j);

					String conditionAttrId = condition.getString("propertyKey");
					String conditionName = condition.getString("propertyName");
					String conditionAttrType = condition.getString("propertyType");
					String conditionScope = condition.getString("propertyCondition");
					String conditionValue = condition.getString("propertyValue");

					StringBuilder conditionStr = new StringBuilder();

					conditionStr.append(conditionName);

					String conditionScopeName = "equals".equals(conditionScope) ? "等于"
							: "notEquals".equals(conditionScope) ? "不等于"
									: "contain".equals(conditionScope) ? "包含" : "notContain".equals(conditionScope) ? "不包含" : "null".equals(conditionScope) ? "为空"
											: "notNull".equals(conditionScope) ? "不为空" : "";

					conditionStr.append(" ").append(conditionScopeName).append(" ");

					conditionValue = UtilString.isEmpty(conditionValue) ? "" : conditionValue.trim();

					// "为空" and "不为空" conditions take no value, so only the operator is printed.
					if (!("null".equals(conditionScope) || "notNull".equals(conditionScope))) {
						if (!UtilString.isEmpty(conditionValue)) {

							if ("relation".equals(conditionAttrType) || "awsorg".equals(conditionAttrType)) {

								// 获取关联值
								List<String> conditionValueList = getRepositoryRelationResult(conditionAttrType, conditionAttrId, conditionValue);

								if (conditionValueList.size() > 0) {
									conditionStr.append(String.join(",", conditionValueList));
								}
							} else {
								conditionStr.append(conditionValue);
							}
						}
					}

					moreAttrSb.append(conditionStr);

					if (j < extAttrGroup.size() - 1) {
						moreAttrSb.append("\n");
					}
				}

			}

		}

		LogUtil.appendLog("对象：" + typeScope, this.simpleLogFile);

		if (!UtilString.isEmpty(name)) {
			LogUtil.appendLog("名称" + nameScopeMsg + "：" + name, this.simpleLogFile);
		}

		if (!UtilString.isEmpty(rootFilePath)) {
			LogUtil.appendLog("根目录：/" + rootFilePath + "/", this.simpleLogFile);
		}

		LogUtil.appendLog("文件类型：" + methodName, this.simpleLogFile);

		if (validExtAttr.size() > 0) {

			if ("file".equals(type)) {
				LogUtil.appendLog("文件特性：", this.simpleLogFile);
			} else if ("shape".equals(type)) {
				LogUtil.appendLog("形状特性：", this.simpleLogFile);
			}

			LogUtil.appendLog(moreAttrSb.toString(), this.simpleLogFile);
		}
	}

	/**
	 * Ids shorter than 36 characters are treated as resource keys and translated. Otherwise the
	 * path is built as category／ancestor/…/name; for example, file C under B under A gives
	 * "<category>／A/B/C". An id not in the cache gives "".
	 */
	private String getFilePath(String uuid) {

		// 不足36位的id按国际化资源取名称
		if (!UtilString.isEmpty(uuid)) {

			if (uuid.length() < 36) {

				return I18nRes.findValue("com.evvalio.apps.coe.pal", uuid);
			}

		}

		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);

		if (model != null) {

			StringBuilder sBuilder = new StringBuilder();
			Set<String> idSets = new HashSet<>();

			sBuilder.append(model.getName());
			idSets.add(model.getId());

			getFilePath(model, sBuilder, idSets);

			sBuilder.insert(0, I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodCategory()) + "／");

			return sBuilder.toString();

		} else {
			return "";
		}
	}

	/**
	 * Prepends ancestor names by recursion. Only parent ids of exactly 36 characters are followed,
	 * and idSets stops the walk at an id already visited. A parent not found by id is looked up by
	 * version id, and its version in use is taken.
	 */
	private void getFilePath(PALRepositoryModel model, StringBuilder sBuilder, Set<String> idSets) {

		if (model.getParentId().length() == 36) {

			if (!idSets.contains(model.getParentId())) {

				String parentId = model.getParentId();

				PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(parentId);

				if (parentModel == null) {
					List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(parentId);
					if (list != null && list.size() > 0) {
						for (PALRepositoryModel m : list) {
							if (m.isUse()) {
								parentModel = m;
								break;
							}
						}
					}
				}

				if (parentModel != null) {
					sBuilder.insert(0, parentModel.getName() + "/");
					idSets.add(parentModel.getId());
					getFilePath(parentModel, sBuilder, idSets);
				}
			}
		}
	}

	/**
	 * 通过元素剔除未设置条件项
	 * */
	private JSONArray deleteInvalidCondition(JSONArray extAttr) {

		// Drops conditions without a type, then drops conditions other than "null" and "notNull"
		// whose value, with spaces removed, is empty, "{}" or "[]". Groups left empty are dropped
		// as well.
		JSONArray result = new JSONArray();

		if (extAttr == null || extAttr.size() == 0) {
			return result;
		}

		for (int i = 0; i < extAttr.size(); i++) {

			JSONArray groupArr = extAttr.getJSONArray(i);

			JSONArray groupResult = new JSONArray();

			for (int j = 0; j < groupArr.size(); j++) {

				JSONObject conditionObj = groupArr.getJSONObject(j);

				String propertyType = conditionObj.getString("propertyType");

				if (!UtilString.isEmpty(propertyType)) {

					String propertyCondition = conditionObj.getString("propertyCondition");

					// 为空和不为空不需要验证
					if (!("null".equals(propertyCondition) || "notNull".equals(propertyCondition))) {

						String propertyValue = conditionObj.getString("propertyValue");
						propertyValue = propertyValue.replace(" ", "");

						// 属性值未设置则忽略
						if (UtilString.isEmpty(propertyValue) || "{}".equals(propertyValue) || "[]".equals(propertyValue)) {
							continue;
						}
					}
					groupResult.add(conditionObj);
				}
			}

			if (groupResult.size() > 0) {
				result.add(groupResult);
			}

		}

		return result;
	}

	/**
	 * Turns a stored relation or "awsorg" value into display names, with duplicates merged and
	 * names sorted. For example, two entries both named "Sales" give ["Sales"]. Other types return
	 * an empty list.
	 */
	private List<String> getRepositoryRelationResult(String conditionAttrType, String conditionAttrId, String attrValue) {

		Set<String> names = new HashSet<>();

		if ("relation".equals(conditionAttrType)) {

			if (!UtilString.isEmpty(attrValue)) {

				JSONArray array = JSONArray.parseArray(attrValue);

				if (array == null || array.isEmpty()) {
					return new ArrayList<>();
				}

				PALMethodAttributeModel methodAttributeModel = methodAttrMap.get(conditionAttrId);

				// The attribute's ref JSON decides the target: "file" resolves each relationFileId
				// to the name of its version in use; anything else uses relationShapeText from
				// entries with a non-empty relationShapeId.
				String relationType = JSONObject.parseObject(methodAttributeModel.getRef()).getString("type");

				if ("file".equals(relationType)) {

					for (int i = 0; i < array.size(); i++) {

						JSONObject object = array.getJSONObject(i);
						String relationFileId = object.getString("relationFileId");

						List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(relationFileId);

						for (PALRepositoryModel model : list) {
							if (model.isUse()) {
								names.add(model.getName());
								break;
							}
						}
					}

				} else {

					for (int i = 0; i < array.size(); i++) {

						JSONObject object = array.getJSONObject(i);
						String relationShapeId = object.getString("relationShapeId");

						if (!UtilString.isEmpty(relationShapeId)) {
							names.add(object.getString("relationShapeText"));
						}
					}
				}
			}
		} else if ("awsorg".equals(conditionAttrType)) {

			if (!UtilString.isEmpty(attrValue)) {

				JSONObject object = JSONObject.parseObject(attrValue);

				// Each entry's value must be a JSON object with a "name" field.
				for (Map.Entry<String, Object> entry : object.entrySet()) {
					JSONObject object1 = (JSONObject) entry.getValue();

					names.add(object1.getString("name"));
				}
			}
		}

		List<String> result = new ArrayList<>(names);

		Collections.sort(result);

		return result;
	}

	/**
	 * Orders files by ascending level and then by ascending order index, which sets the processing
	 * and logging order.
	 */
	private class RepositoryModelComparator implements Comparator<PALRepositoryModel> {

		@Override
		public int compare(PALRepositoryModel model1, PALRepositoryModel model2) {
			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result = level1.compareTo(level2);
			if (result == 0) {
				Integer index1 = model1.getOrderIndex();
				Integer index2 = model2.getOrderIndex();
				result = index1.compareTo(index2);
			}
			return result;
		}

	}
}
