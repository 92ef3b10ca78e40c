/*
 * Builds a version-history table for one repository file. Each row is a JSON object holding a
 * number, name, version, modifier, date and a change cell made of WordprocessingML paragraphs.
 * getModifyVersionHistory sorts all versions and diffs each one against the next in sorted order:
 * file-level properties and attachments go through compareRepositoryProperty, and diagram shapes
 * go through compareRepositoryShape. The diff helpers return null when nothing changed. Otherwise
 * they return a phrase from transferCommonStr typed add, delete or update. The instance field
 * defineMap caches process definitions by version id for as long as the instance lives.
 */
package com.evvalio.apps.coe.pal.output.pr.util;

import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class ReportRepositoryCompare {

	/**
	 * Keys of each row object returned by getModifyVersionHistory. FIRST_VERSION is the cell text
	 * for the final row, and the two *_MODIFY strings are headers placed before the file-level and
	 * shape-level change lines.
	 */
	public static final String NO = "history_no";
	public static final String REPOSITORY_NAME = "history_reposiotryName";
	public static final String VERSION = "history_version";
	public static final String MODIFY_USER = "history_modifyUser";
	public static final String MODIFY_DATE = "history_modifyDate";
	public static final String MODIFY_CONTENT = "history_modifyContent";
	public static final String FIRST_VERSION = "起始版本";
	public static final String FILE_MODIFY = "文件修改：";
	public static final String SHAPE_MODIFY = "节点修改：";

	/**
	 * Process definition text keyed by version id, filled by compareRepositoryShape. Each pass of
	 * the history loop reads both neighbours, so every middle version is needed twice; the second
	 * read is served from here instead of the query API.
	 */
	private Map<String, String> defineMap = new HashMap<String, String>();

	/**
	 * Emits one paragraph per string, in list order, so each change line lands on its own line in
	 * the table cell. An empty list gives an empty string.
	 */
	private String complateColumn(List<String> list) {
		StringBuilder sBuilder = new StringBuilder();
		for (String str : list) {
			sBuilder.append(complateColumn(str));
		}
		return sBuilder.toString();
	}

	/**
	 * Wraps the text in one paragraph with a fixed table-item style and font run. The text is
	 * inserted without escaping here. Values inside change phrases have already gone through
	 * specialCharTransfer in transferCommonStr and assembleShapeName, while headers and bracketed
	 * property names are inserted as they are.
	 */
	private String complateColumn(String str) {
		StringBuilder sBuilder = new StringBuilder();
		sBuilder.append("<w:p wsp:rsidR=\"00FA11D6\" wsp:rsidRDefault=\"00FA11D6\" wsp:rsidP=\"0047121D\">");
		sBuilder.append("<w:pPr>");
		sBuilder.append("<w:pStyle w:val=\"ARISTABLEITEM\"/>");
		sBuilder.append("<w:rPr>");
		sBuilder.append("<wx:font wx:val=\"宋体\"/>");
		sBuilder.append("<w:lang w:val=\"EN-US\"/>");
		sBuilder.append("</w:rPr>");
		sBuilder.append("</w:pPr>");
		sBuilder.append("<w:r>");
		sBuilder.append("<w:rPr>");
		sBuilder.append("<wx:font wx:val=\"宋体\"/>");
		sBuilder.append("<w:lang w:val=\"EN-US\"/>");
		sBuilder.append("</w:rPr>");
		sBuilder.append("<w:t>");
		sBuilder.append(str);
		sBuilder.append("</w:t>");
		sBuilder.append("</w:r>");
		sBuilder.append("</w:p>");
		return sBuilder.toString();
	}

	/**
	 * Rows come out in the order produced by VersionUtil.compareVersionNo with its flag set to
	 * true. With three sorted versions A, B, C the rows are: A diffed against B (NO "1"), B diffed
	 * against C (NO "2"), and C alone with FIRST_VERSION (NO "3").
	 */
	public JSONArray getModifyVersionHistory(String repositoryId) {
		JSONArray result = new JSONArray();
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(repositoryId);

		// Every version stored under the same pal id as the requested repository.
		List<PALRepositoryModel> versions = PALRepositoryQueryAPIManager.getInstance().queryPalRepositoryModelsByPalId(repositoryId);
		Collections.sort(versions, new Comparator<PALRepositoryModel>() {
			@Override
			public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
				return VersionUtil.compareVersionNo(o1.getVersion(), o2.getVersion(), true);
			}
		});
		// A null result is reported as an AWSException carrying the requested id.
		if (versions == null) {
			throw new AWSException("查询文件失败[ruuid=" + repositoryId + "]");
		}
		// With only one version there is nothing to diff against, so the single row is numbered
		// "1" and marked as the first version.
		if (versions.size() == 1) {
			JSONObject object = getRepositoryMainData(versions.get(0));
			splitName(object, versions.get(0), repositoryId);
			object.put(NO, "" + versions.size());
			object.put(MODIFY_CONTENT, complateColumn(FIRST_VERSION));
			result.add(object);
		} else {
			// The loop stops one short of the end so that i + 1 always indexes a valid neighbour.
			// The last version is handled after the loop.
			for (int i = 0; i < versions.size() - 1; i++) {
				PALRepositoryModel currModel = versions.get(i);
				PALRepositoryModel prevModel = versions.get(i + 1);
				JSONObject object = getRepositoryMainData(currModel);
				// Numbering is 1-based, which is why the row written after the loop uses
				// versions.size().
				object.put(NO, "" + (i + 1));
				// This must run after getRepositoryMainData, because it overwrites the plain name
				// with the suffixed one for the requested version.
				splitName(object, currModel, repositoryId);
				List<String> list = new LinkedList<String>();
				// The header is inserted only when there are change lines. A version with no
				// property or shape changes therefore gets an empty cell rather than bare headers.
				List<String> repositorylList = compareRepositoryProperty(currModel, prevModel);
				if (repositorylList.size() > 0) {
					repositorylList.add(0, FILE_MODIFY);
				}

				list.addAll(repositorylList);
				List<String> shapeList = compareRepositoryShape(currModel, prevModel);
				if (shapeList.size() > 0) {
					shapeList.add(0, SHAPE_MODIFY);
				}
				list.addAll(shapeList);
				String modifyContent = complateColumn(list);
				object.put(MODIFY_CONTENT, modifyContent);
				result.add(object);
			}
			// The last version in sorted order has no neighbour after it, so it is reported as the
			// first version instead of being diffed.
			JSONObject object = getRepositoryMainData(versions.get(versions.size() - 1));
			splitName(object, versions.get(versions.size() - 1), repositoryId);
			object.put(NO, "" + versions.size());
			object.put(MODIFY_CONTENT, complateColumn(FIRST_VERSION));
			result.add(object);
		}
		return result;
	}

	private void splitName(JSONObject object, PALRepositoryModel model, String repositoryId) {
		// Only the version whose id equals the requested repositoryId gets the suffix. Every other
		// row keeps the name set by getRepositoryMainData.
		if (model.getId().equals(repositoryId)) {
			object.put(REPOSITORY_NAME, model.getName() + "(当前)");
		}
	}

	private JSONObject getRepositoryMainData(PALRepositoryModel model) {
		JSONObject object = new JSONObject();
		// The date is built from separate year, month and day parts joined by CJK unit characters.
		// The org API is asked for the modifier; if no user comes back the cell is an empty
		// string.
		Timestamp date = model.getModifyDate();
		StringBuilder sb = new StringBuilder();
		sb.append(UtilDate.yearFormat(date)).append("年").append(UtilDate.monthFormat(date)).append("月").append(UtilDate.dayFormat(date)).append("日");
		object.put(REPOSITORY_NAME, model.getName());
		object.put(VERSION, VersionUtil.getVersionStrV(model.getVersion()));
		object.put(MODIFY_USER, SDK.getORGAPI().getUser(model.getModifyUser()) == null ? "" : SDK.getORGAPI().getUser(model.getModifyUser()).getUserName());
		object.put(MODIFY_DATE, sb.toString());
		return object;
	}

	/**
	 * Compares the attachments of one shape between two versions.
	 */
	private String compareRepositoryUpfileFile(PALRepositoryModel currModel, PALRepositoryModel prevModel, String currShapeId) {
		// Builds a condition fragment starting with " AND " for UpFileDao.search. Single quotes in
		// the shape id are doubled. The same shape id is used for both versions, because
		// compareRepositoryShape matches shapes across versions by id. FILETYPE 's' is used here,
		// while the file-level overload uses 'f'.
		String currSql = (new StringBuilder()).append(" AND ").append("PALREPOSITORYID").append("='").append(currModel.getId()).append("' AND ").append("SHAPEID").append("='").append(currShapeId.replace("'", "''")).append("' AND ").append("FILETYPE").append("='s'").toString();
		String prevSql = (new StringBuilder()).append(" AND ").append("PALREPOSITORYID").append("='").append(prevModel.getId()).append("' AND ").append("SHAPEID").append("='").append(currShapeId.replace("'", "''")).append("' AND ").append("FILETYPE").append("='s'").toString();
		UpFileDao dao = new UpFileDao();
		List<UpfileModel> currList = dao.search(currSql);
		List<UpfileModel> prevList = dao.search(prevSql);
		return compareUpfileModels(currList, prevList);
	}

	/**
	 * Compares the file-level attachments between two versions.
	 */
	private String compareRepositoryUpfileFile(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
		// Same query as the shape overload, but without the shape filter and with FILETYPE 'f'.
		String currSql = (new StringBuilder()).append(" AND ").append("PALREPOSITORYID").append("='").append(currModel.getId()).append("' AND ").append("FILETYPE").append("='f'").toString();
		String prevSql = (new StringBuilder()).append(" AND ").append("PALREPOSITORYID").append("='").append(prevModel.getId()).append("' AND ").append("FILETYPE").append("='f'").toString();
		UpFileDao dao = new UpFileDao();
		List<UpfileModel> currList = dao.search(currSql);
		List<UpfileModel> prevList = dao.search(prevSql);
		return compareUpfileModels(currList, prevList);
	}

	private String compareUpfileModels(List<UpfileModel> currList, List<UpfileModel> prevList) {
		// Returns null when both sides are null or empty. Every add, delete and update phrase here
		// passes a null keyword, so no extra word is added after the verb.
		if ((currList == null || currList.size() == 0) && (prevList == null || prevList.size() == 0)) {
			return null;
		} else {
			// Reaching this branch means the both-empty case was ruled out, so prevList is
			// non-empty. The mirror holds for currList in the next branch.
			if ((currList == null || currList.size() == 0) && prevList.size() > 0) {
				return transferCommonStr("delete", null, getUpfileModelsText(prevList), null);
			} else if ((prevList == null || prevList.size() == 0) && currList.size() > 0) {
				return transferCommonStr("add", getUpfileModelsText(currList), null, null);
			} else {
				List<String> currNames = new ArrayList<String>();
				List<String> prevNames = new ArrayList<String>();
				for (UpfileModel model : currList) {
					currNames.add(model.getFileName());
				}
				for (UpfileModel model : prevList) {
					prevNames.add(model.getFileName());
				}
				// Compares by file name only. Lists of equal size where every previous name
				// appears in the current list count as unchanged. For example, [a, b] against [b,
				// a] gives null, while [a, b] against [a, c] gives an update listing both sides.
				if (currNames.size() == prevNames.size()) {
					for (String prev : prevNames) {
						if (!currNames.contains(prev)) {
							return transferCommonStr("update", getUpfileModelsText(currList), getUpfileModelsText(prevList), null);
						}
					}
					return null;
				} else {
					return transferCommonStr("update", getUpfileModelsText(currList), getUpfileModelsText(prevList), null);
				}
			}
		}
	}

	private String getUpfileModelsText(List<UpfileModel> list) {
		if (list == null || list.size() == 0) {
			return null;
		} else {
			List<String> result = new ArrayList<String>();
			for (UpfileModel model : list) {
				result.add(model.getFileName());
			}
			// Names are sorted before joining, so the same set of attachments prints identically
			// whatever order the DAO returned them in.
			Collections.sort(result);
			return StringUtils.join(result, ",");
		}
	}

	/**
	 * Lists added, deleted and changed shapes between two versions.
	 */
	private List<String> compareRepositoryShape(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
		String prevDefinition = null;
		// Definitions are read through defineMap, so a version already fetched for an earlier pair
		// is not queried again.
		if (defineMap.containsKey(prevModel.getId())) {
			prevDefinition = defineMap.get(prevModel.getId());
		} else {
			prevDefinition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, prevModel.getId());
			defineMap.put(prevModel.getId(), prevDefinition);
		}
		List<JSONObject> prevList = ShapeUtil.getShapeJsonToJsonObject(prevDefinition);
		String currDefinition = null;
		if (defineMap.containsKey(currModel.getId())) {
			currDefinition = defineMap.get(currModel.getId());
		} else {
			currDefinition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, currModel.getId());
			defineMap.put(currModel.getId(), currDefinition);
		}
		List<JSONObject> currList = ShapeUtil.getShapeJsonToJsonObject(currDefinition);

		// Shapes are indexed by their "id". If two shapes share an id, the later one in the list
		// replaces the earlier one.
		Map<String, JSONObject> prevMap = new HashMap<String, JSONObject>();
		Map<String, JSONObject> currMap = new HashMap<String, JSONObject>();
		for (JSONObject obj : prevList) {
			String id = obj.getString("id");
			prevMap.put(id, obj);
		}
		for (JSONObject obj : currList) {
			String id = obj.getString("id");
			currMap.put(id, obj);
		}

		// Shape ids split into three groups: found only in the current version (added), in both
		// (same), or only in the previous version (deleted).
		Set<String> sameSet = new HashSet<String>();
		Set<String> addSet = new HashSet<String>();
		Set<String> currSet = currMap.keySet();
		for (String str : currSet) {
			if (!prevMap.containsKey(str)) {
				addSet.add(str);
			} else {
				sameSet.add(str);
			}
		}
		Set<String> deleteSet = new HashSet<String>();
		Set<String> prevSet = prevMap.keySet();
		for (String str : prevSet) {
			if (!currMap.containsKey(str)) {
				deleteSet.add(str);
			}
		}

		// Output order is one combined added line, then one combined deleted line, each with
		// sorted names. Per-shape lines for shared ids follow in HashSet iteration order, which is
		// unspecified.
		List<String> result = new LinkedList<String>();
		List<String> addList = new ArrayList<String>();
		for (String shapeId : addSet) {
			JSONObject object = currMap.get(shapeId);
			String text = assembleShapeName(object.getString("text"));
			addList.add(text);
		}
		if (addList.size() > 0) {
			Collections.sort(addList);
			result.add("增加节点 " + StringUtils.join(addList, ","));
		}
		List<String> deleteList = new ArrayList<String>();
		for (String shapeId : deleteSet) {
			JSONObject object = prevMap.get(shapeId);
			String text = assembleShapeName(object.getString("text"));
			deleteList.add(text);
		}
		if (deleteList.size() > 0) {
			Collections.sort(deleteList);
			result.add("删除节点 " + StringUtils.join(deleteList, ","));
		}
		for (String id : sameSet) {
			JSONObject currShape = currMap.get(id);
			JSONObject prevShape = prevMap.get(id);
			String currText = currShape.getString("text");
			String prevText = prevShape.getString("text");
			// Newlines and spaces are removed before comparing, so a label that was only
			// re-wrapped is not reported as renamed. The rename line shows the stripped texts.
			String curr = (currText == null) ? "" : currText.replace("\n", "").replace(" ", "");
			String prev = (prevText == null) ? "" : prevText.replace("\n", "").replace(" ", "");
			if (!curr.equals(prev)) {
				result.add(assembleShapeName(prev) + "名称修改为" + assembleShapeName(curr));
			}
			String currName = currShape.getString("name");
			String prevName = prevShape.getString("name");
			String currTitle = currShape.getString("title");
			String prevTitle = prevShape.getString("title");
			// A change of the shape's "name" is reported with the titles of both sides and a null
			// keyword. It then turns off the attribute and attachment comparison for that shape.
			String nameCompareResult = compareIdContent(currName, prevName);
			boolean compareAttrContent = true;
			if (nameCompareResult != null) {
				result.add(assembleShapeName(curr) + "节点类型" + transferCommonStr(nameCompareResult, currTitle, prevTitle, null));
				compareAttrContent = false;
			}
			// A shape without dataAttributes is treated as having an empty set of attributes, so
			// its values read as empty strings.
			JSONObject currAttributes = currShape.containsKey("dataAttributes") ? currShape.getJSONObject("dataAttributes") : new JSONObject();
			JSONObject prevAttributes = prevShape.containsKey("dataAttributes") ? prevShape.getJSONObject("dataAttributes") : new JSONObject();
			if (compareAttrContent) {
				String shapeName = currShape.getString("name");
				// Attribute definitions are looked up by the current shape's name within the
				// current version's ws and method ids. Definitions with an empty type are skipped.
				List<PALRepositoryShapeAttributeModel> shapeAttributeModels = PALRepositoryShapeAttributeCache.getAttributeListByShapeName(currModel.getWsId(), currModel.getMethodId(), shapeName);
				JSONArray currAttributesJsonArray = currAttributes.containsKey("attributesJsonArray") ? currAttributes.getJSONArray("attributesJsonArray") : new JSONArray();
				JSONArray prevAttributesJsonArray = prevAttributes.containsKey("attributesJsonArray") ? prevAttributes.getJSONArray("attributesJsonArray") : new JSONArray();
				for (PALRepositoryShapeAttributeModel shapeAttrModel : shapeAttributeModels) {
					if (UtilString.isEmpty(shapeAttrModel.getType())) {
						continue;
					}
					String compareResult = compareShapeAttribute(shapeAttrModel, currModel, prevModel, id, currAttributesJsonArray, prevAttributesJsonArray);
					if (compareResult != null) {
						result.add(assembleShapeName(curr) + assemblePropertyName(shapeAttrModel.getAttrName()) + compareResult);
					}
				}
				// Attachments are compared only for shapes present in both versions whose type did
				// not change.
				String compareResult = compareRepositoryUpfileFile(currModel, prevModel, id);
				if (compareResult != null) {
					result.add(assembleShapeName(curr) + assemblePropertyName("附件") + compareResult);
				}
			}
		}
		return result;
	}

	private String compareShapeAttribute(PALRepositoryShapeAttributeModel model, PALRepositoryModel currModel, PALRepositoryModel prevModel, String shapeId, JSONArray currAttributesJsonArray, JSONArray prevAttributesJsonArray) {
		String attrId = model.getAttrId();
		// The relation and awsorg types are compared through stored relation records keyed by
		// version id, shape id and attribute id, not through the shape's attribute array.
		if (model.getType().equalsIgnoreCase("relation")) {
			List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), shapeId, attrId);
			List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), shapeId, attrId);
			return compareRelationShapeContent(currRelationModels, prevRelationModels);
		} else if (model.getType().equalsIgnoreCase("awsorg")) {
			List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), shapeId, attrId);
			List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), shapeId, attrId);
			return compareRelationOrgShapeContent(currRelationModels, prevRelationModels);
		}

		String currValue = "";
		String prevValue = "";

		// The value is taken from the array entry whose "key" equals the attribute id. If several
		// entries match, the last one wins, and no match leaves an empty string.
		for (Object object : currAttributesJsonArray) {
			JSONObject obj = (JSONObject) object;
			if (obj != null && obj.containsKey("key") && attrId.equals(obj.getString("key"))) {
				currValue = obj.containsKey("value") ? obj.getString("value") : "";
			}
		}
		for (Object object : prevAttributesJsonArray) {
			JSONObject obj = (JSONObject) object;
			if (obj != null && obj.containsKey("key") && attrId.equals(obj.getString("key"))) {
				prevValue = obj.containsKey("value") ? obj.getString("value") : "";
			}
		}
		// The select_m type holds comma-separated values compared as lists. For example, "b,a"
		// against "a,b" returns null, and "a,b" against "a" is an update. Only the delete case
		// sorts the values; add and update print them in stored order.
		if (model.getType().equals("select_m")) {
			if (currValue.equals(prevValue)) {
				return null;
			}
			if ("".equals(currValue)&&!"".equals(prevValue)) {
				List<String> prevList = new ArrayList<String>();
				CollectionUtils.addAll(prevList, prevValue.split(","));
				Collections.sort(prevList);
				return transferCommonStr("delete", null, StringUtils.join(prevList, ","));
			} else if (!"".equals(currValue)&&"".equals(prevValue)) {
				List<String> currList = new ArrayList<String>();
				CollectionUtils.addAll(currList, currValue.split(","));
				return transferCommonStr("add", StringUtils.join(currList, ","), null);
			} else {
				List<String> currList = new ArrayList<String>();
				CollectionUtils.addAll(currList, currValue.split(","));
				List<String> prevList = new ArrayList<String>();
				CollectionUtils.addAll(prevList, prevValue.split(","));
				if (currList.size() == prevList.size()) {
					boolean isSame = true;
					for (String prev : prevList) {
						if (!currList.contains(prev)) {
							isSame = false;
							break;
						}
					}
					if (!isSame) {
						return transferCommonStr("update", StringUtils.join(currList, ","), StringUtils.join(prevList, ","));
					}
					return null;
				} else {
					return transferCommonStr("update", StringUtils.join(currList, ","), StringUtils.join(prevList, ","));
				}
			}
		}
		// All other attribute types are compared as whitespace-insensitive text.
		return compareTextContent(currValue, prevValue);
	}

	private String compareRelationOrgShapeContent(List<DesignerShapeRelationModel> currRelationModels, List<DesignerShapeRelationModel> prevRelationModels) {
		// Only relation records whose file id and shape id both equal this constant take part in
		// the comparison and in the printed names.
		String commonStr = "00000000-0000-0000-0000-000000000000";
		// The emptiness checks look at the raw lists. A side holding only non-matching records
		// still reaches the set comparison, where two empty sets give null.
		if ((currRelationModels == null || currRelationModels.size() == 0) && (prevRelationModels == null || prevRelationModels.size() == 0)) {
			return null;
		} else {
			if ((currRelationModels == null || currRelationModels.size() == 0) && prevRelationModels.size() > 0) {
				return transferCommonStr("delete", null, getRelationOrgModelsText(prevRelationModels, commonStr));
			} else if ((prevRelationModels == null || prevRelationModels.size() == 0) && currRelationModels.size() > 0) {
				return transferCommonStr("add", getRelationOrgModelsText(currRelationModels, commonStr), null);
			} else {
				Set<String> currSets = new HashSet<String>();
				Set<String> prevSets = new HashSet<String>();
				for (DesignerShapeRelationModel model : currRelationModels) {
					if (commonStr.equals(model.getRelationFileId()) && commonStr.equals(model.getRelationShapeId())) {
						// Each relation's shape text is parsed as JSON, and its "id" is the value
						// compared between versions.
						JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
						currSets.add(object.getString("id"));
					}
				}
				for (DesignerShapeRelationModel model : prevRelationModels) {
					if (commonStr.equals(model.getRelationFileId()) && commonStr.equals(model.getRelationShapeId())) {
						JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
						prevSets.add(object.getString("id"));
					}
				}
				// Unchanged only when both id sets have the same size and every previous id is
				// present in the current set.
				if (currSets.size() == prevSets.size()) {
					for (String prev : prevSets) {
						if (!currSets.contains(prev)) {
							return transferCommonStr("update", getRelationOrgModelsText(currRelationModels, commonStr), getRelationOrgModelsText(prevRelationModels, commonStr));
						}
					}
					return null;
				} else {
					return transferCommonStr("update", getRelationOrgModelsText(currRelationModels, commonStr), getRelationOrgModelsText(prevRelationModels, commonStr));
				}
			}
		}
	}

	private String getRelationOrgModelsText(List<DesignerShapeRelationModel> list, String commonStr) {
		// Resolves each org entry to its current name through the org API, according to its
		// "type". Entries that are not found, or whose id was already added, are dropped. Both
		// "role" and "position" entries are looked up with getRoleById.
		if (list == null || list.size() == 0) {
			return null;
		} else {
			List<JSONObject> resultList = new ArrayList<JSONObject>();
			Set<String> filter = new HashSet<String>();
			for (DesignerShapeRelationModel model : list) {
				if (commonStr.equals(model.getRelationFileId()) && commonStr.equals(model.getRelationShapeId())) {
					JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
					boolean flag = false;
					if ("department".equals(object.getString("type"))) {
						DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
						if (dept != null && !filter.contains(dept.getId())) {
							flag = true;
							object.put("name", dept.getName());
							filter.add(dept.getId());
						}
					}
					if ("user".equals(object.getString("type"))) {
						UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
						if (user != null && !filter.contains(user.getUID())) {
							flag = true;
							object.put("name", user.getUserName());
							filter.add(user.getUID());
						}
					}
					if ("role".equals(object.getString("type"))) {
						RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
						if (roleModel != null && !filter.contains(roleModel.getId())) {
							flag = true;
							object.put("name", roleModel.getName());
							filter.add(roleModel.getId());
						}
					}
					if ("position".equals(object.getString("type"))) {
						RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
						if (roleModel != null && !filter.contains(roleModel.getId())) {
							flag = true;
							object.put("name", roleModel.getName());
							filter.add(roleModel.getId());
						}
					}
					// Only entries resolved in one of the four type branches are kept, so every
					// sorted object has one of those four types and a "name".
					if (flag) {
						resultList.add(object);
					}
				}
			}
			List<String> result = new ArrayList<String>();
			if (resultList.size() > 0) {
				Collections.sort(resultList, new Comparator<JSONObject>() {
					@Override
					public int compare(JSONObject o1, JSONObject o2) {
						if (o1.getString("type").equals(o2.getString("type"))) {
							return (o1.containsKey("name") ? o1.getString("name") : "").compareTo(o2.containsKey("name") ? o2.getString("name") : "");
						}
						JSONObject object = new JSONObject();
						object.put("department", 1);
						object.put("user", 2);
						object.put("role", 3);
						object.put("position", 4);
						return object.getIntValue(o1.getString("type")) - object.getIntValue(o2.getString("type"));
					}
				});
				for (JSONObject object : resultList) {
					result.add(object.getString("name"));
				}
			}
			// If no entry could be resolved, this joins an empty list, giving an empty string
			// rather than null.
			return StringUtils.join(result, ",");
		}
	}

	/**
	 * Lists changed file-level properties and attachments between two versions.
	 */
	private List<String> compareRepositoryProperty(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
		List<String> result = new LinkedList<String>();
		// Attribute definitions come from the current version's ws and method ids. Only
		// definitions whose isDelete is "0" are compared.
		List<PALRepositoryAttributeModel> extendList = PALRepositoryAttributeCache.getAttributeByMethodId(currModel.getWsId(), currModel.getMethodId());
		if (extendList != null && extendList.size() > 0) {
			for (PALRepositoryAttributeModel model : extendList) {
				if ("0".equals(model.getIsDelete())) {
					if (model.getType().equalsIgnoreCase("string") || model.getType().equalsIgnoreCase("textarea")) {
						// A property is compared only when both versions have a property record.
						// If either record is missing, no line is produced for that attribute.
						PALRepositoryPropertyModel currPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(currModel.getId(), model.getAttrId());
						PALRepositoryPropertyModel prevPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(prevModel.getId(), model.getAttrId());
						if (currPropertyModel != null && prevPropertyModel != null) {
							String compareResult = compareTextContent(currPropertyModel.getPropertyValue(), prevPropertyModel.getPropertyValue());
							if (compareResult != null) {
								result.add(assemblePropertyName(model.getAttrName()) + compareResult);
							}
						}
					} else if (model.getType().equalsIgnoreCase("relation")) {
						// File-level relation records are looked up with an empty shape id. This
						// separates them from the shape-level records read in
						// compareShapeAttribute.
						List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), "", model.getAttrId());
						List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), "", model.getAttrId());
						String compareResult = compareRelationShapeContent(currRelationModels, prevRelationModels);
						if (compareResult != null) {
							result.add(assemblePropertyName(model.getAttrName()) + compareResult);
						}
					} else if (model.getType().equalsIgnoreCase("awsorg")) {
						List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), "", model.getAttrId());
						List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), "", model.getAttrId());
						String compareResult = compareRelationOrgShapeContent(currRelationModels, prevRelationModels);
						if (compareResult != null) {
							result.add(assemblePropertyName(model.getAttrName()) + compareResult);
						}
					} else {
						PALRepositoryPropertyModel currPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(currModel.getId(), model.getAttrId());
						PALRepositoryPropertyModel prevPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(prevModel.getId(), model.getAttrId());
						if (currPropertyModel != null && prevPropertyModel != null) {
							String compareResult = compareTextContent(currPropertyModel.getPropertyValue(), prevPropertyModel.getPropertyValue());
							if (compareResult != null) {
								result.add(assemblePropertyName(model.getAttrName()) + compareResult);
							}
						}
					}
				}
			}
		}
		// The file-level attachment line always comes after all property lines.
		String compareResult = compareRepositoryUpfileFile(currModel, prevModel);
		if (compareResult != null) {
			result.add(assemblePropertyName("附件") + compareResult);
		}
		return result;
	}

	private String compareRelationShapeContent(List<DesignerShapeRelationModel> currRelationModels, List<DesignerShapeRelationModel> prevRelationModels) {
		// Relations are compared by a key built from the target file id and shape id joined with
		// "_". The null and empty handling matches compareUpfileModels, but the phrases here use
		// the default keyword.
		if ((currRelationModels == null || currRelationModels.size() == 0) && (prevRelationModels == null || prevRelationModels.size() == 0)) {
			return null;
		} else {
			if ((currRelationModels == null || currRelationModels.size() == 0) && prevRelationModels.size() > 0) {
				return transferCommonStr("delete", null, getRelationModelsText(prevRelationModels));
			} else if ((prevRelationModels == null || prevRelationModels.size() == 0) && currRelationModels.size() > 0) {
				return transferCommonStr("add", getRelationModelsText(currRelationModels), null);
			} else {
				Set<String> currSets = new HashSet<String>();
				Set<String> prevSets = new HashSet<String>();
				for (DesignerShapeRelationModel model : currRelationModels) {
					currSets.add(model.getRelationFileId() + "_" + model.getRelationShapeId());
				}
				for (DesignerShapeRelationModel model : prevRelationModels) {
					prevSets.add(model.getRelationFileId() + "_" + model.getRelationShapeId());
				}
				// Unchanged only when both key sets have the same size and every previous key is
				// present in the current set.
				if (currSets.size() == prevSets.size()) {
					for (String prev : prevSets) {
						if (!currSets.contains(prev)) {
							return transferCommonStr("update", getRelationModelsText(currRelationModels), getRelationModelsText(prevRelationModels));
						}
					}
					return null;
				} else {
					return transferCommonStr("update", getRelationModelsText(currRelationModels), getRelationModelsText(prevRelationModels));
				}
			}
		}
	}

	private String getRelationModelsText(List<DesignerShapeRelationModel> list) {
		// Duplicate file-id/shape-id pairs are printed once. The printed names are sorted, so
		// output does not depend on record order.
		if (list == null || list.size() == 0) {
			return null;
		} else {
			Set<String> set = new HashSet<String>();
			List<String> result = new ArrayList<String>();
			for (DesignerShapeRelationModel model : list) {
				if (set.contains(model.getRelationFileId() + "_" + model.getRelationShapeId())) {
					continue;
				} else {
					set.add(model.getRelationFileId() + "_" + model.getRelationShapeId());
					// A relation with no shape id points at a whole file. Its name is taken from
					// the first version, among those under that version id, that reports isUse; if
					// none does, nothing is printed for it.
					if (UtilString.isEmpty(model.getRelationShapeId())) {
						String versionId = model.getRelationFileId();
						List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(versionId);
						for (PALRepositoryModel pModel : list2) {
							if (pModel.isUse()) {
								result.add(pModel.getName());
								break;
							}
						}
					} else {
						// A relation to a shape prints the stored relation shape text as it is.
						result.add(model.getRelationShapeText());
					}
				}
			}
			Collections.sort(result);
			return StringUtils.join(result, ",");
		}
	}

	/**
	 * Newlines and spaces are removed and null is treated as empty before comparing. For example,
	 * "a b" against "ab" returns null, "" to "x" is an add, and "x" to "y" is an update.
	 */
	private String compareTextContent(String currStr, String prevStr) {
		String curr = currStr == null ? "" : currStr.replace("\n", "").replace(" ", "");
		String prev = prevStr == null ? "" : prevStr.replace("\n", "").replace(" ", "");
		if (curr.equals(prev)) {
			return null;
		}
		if ("".equals(prev)&&!"".equals(curr)) {
			return transferCommonStr("add", curr, prev);
		} else if ("".equals(curr)&&!"".equals(prev)) {
			return transferCommonStr("delete", curr, prev);
		} else {
			return transferCommonStr("update", curr, prev);
		}
	}

	/**
	 * Uses the same stripping and classification as compareTextContent, but returns only the type
	 * word "add", "delete" or "update", or null when equal.
	 */
	private String compareIdContent(String currStr, String prevStr) {
		String curr = currStr == null ? "" : currStr.replace("\n", "").replace(" ", "");
		String prev = prevStr == null ? "" : prevStr.replace("\n", "").replace(" ", "");
		if (curr.equals(prev)) {
			return null;
		}
		if ("".equals(prev)&&!"".equals(curr)) {
			return "add";
		} else if ("".equals(curr)&&!"".equals(prev)) {
			return "delete";
		} else {
			return "update";
		}
	}

	/**
	 * Supplies the default keyword used for attribute and property diffs. Attachment and
	 * shape-type diffs call the four-argument form with null instead.
	 */
	private String transferCommonStr(String type, String curr, String prev) {
		return transferCommonStr(type, curr, prev, "内容");
	}

	/**
	 * Every value is escaped through specialCharTransfer. Any type other than add, delete or
	 * update yields null. For example, ("update", "B", "A", null) yields the update phrase with A
	 * before the verb and B after it, each preceded by a space.
	 */
	private String transferCommonStr(String type, String curr, String prev, String keyword) {
		String prefix = " ";
		String suffix = " ";
		keyword = keyword == null ? "" : keyword;
		if ("add".equals(type)) {
			return "增加了" + keyword + prefix + specialCharTransfer(curr);
		} else if ("delete".equals(type)) {
			return "删除了" + keyword + prefix + specialCharTransfer(prev);
		} else if ("update".equals(type)) {
			return keyword + "由" + prefix + specialCharTransfer(prev) + suffix + "修改为" + prefix + specialCharTransfer(curr);
		} else {
			return null;
		}
	}

	private String specialCharTransfer(String str) {
		return OutputWordUtil.specialCharTransfer(str);
	}

	private String assemblePropertyName(String propertyName) {
		// Wraps a property name in square brackets. The name itself is not escaped.
		return "[" + propertyName + "]";
	}

	private String assembleShapeName(String text) {
		// String.valueOf turns a null text into the word "null" before escaping. The result is
		// wrapped in full-width brackets.
		return "【" + specialCharTransfer(String.valueOf(text)) + "】";
	}
}
