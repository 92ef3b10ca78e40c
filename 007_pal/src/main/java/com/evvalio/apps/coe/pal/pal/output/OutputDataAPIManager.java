/*
 * Read-only queries over model data for report generators: a file's shapes from CoeDesignerUtil
 * and shape relations from DesignerShapeRelationCache, narrowed by an optional comma-separated
 * list of file IDs. The two relation methods look up the same links from either end, filtering on
 * the related file in one direction and on the source file in the other.
 */
package com.evvalio.apps.coe.pal.pal.output;

import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.bpms.util.UtilString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 报告与ASLP取用的模型数据：文件的图形、图形的关联
 */
public class OutputDataAPIManager {

	/**
	 * 文件的图形（不含连线）
	 */
	public static List<Map<String, Object>> getFileElements(String repositoryId) {
		List<Map<String, Object>> list = CoeDesignerUtil.getShapeMessageJson(repositoryId);
		// A null result becomes an empty list so callers can iterate without a check.
		return list == null ? new ArrayList<Map<String, Object>>() : list;
	}

	/**
	 * 图形关联到的其它文件图形，relationFileIds（逗号分隔）为空时为全部
	 */
	public static List<DesignerShapeRelationModel> getRelationInfoByShapeId(String fileId, String shapeId, String relationFileIds) {
		Set<String> ids = idSet(relationFileIds);
		List<DesignerShapeRelationModel> result = new ArrayList<DesignerShapeRelationModel>();
		for (DesignerShapeRelationModel model : DesignerShapeRelationCache.getListByShapeId(fileId, shapeId)) {
			// An empty filter set means no filtering, so a null or blank ID list returns every
			// relation of the shape.
			if (ids.isEmpty() || ids.contains(model.getRelationFileId())) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * 关联到该图形的文件图形，fileIds（逗号分隔）为空时为全部
	 */
	public static List<DesignerShapeRelationModel> getRelationInfoByRelationShapeId(String relationFileId, String relationShapeId, String fileIds) {
		Set<String> ids = idSet(fileIds);
		List<DesignerShapeRelationModel> result = new ArrayList<DesignerShapeRelationModel>();
		for (DesignerShapeRelationModel model : DesignerShapeRelationCache.getListByRelationShapeId(relationFileId, relationShapeId)) {
			if (ids.isEmpty() || ids.contains(model.getFileId())) {
				result.add(model);
			}
		}
		return result;
	}

	private static Set<String> idSet(String ids) {
		Set<String> set = new HashSet<String>();
		if (!UtilString.isEmpty(ids)) {
			// Example: "a,,b" gives {a, b, ""} and the blank is then removed; IDs are not trimmed,
			// so "a, b" keeps " b" with its space.
			set.addAll(Arrays.asList(ids.split(",")));
			set.remove("");
		}
		return set;
	}
}
