/*
 * fastjson pre-filter that removes a fixed blacklist of task properties during serialization and
 * writes every other property.
 */
package com.evvalio.apps.workbench.util;

import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.PropertyPreFilter;

import java.util.Arrays;
import java.util.List;

//序列化任务对象时过滤掉列表中的属性
public class TaskJsonPropPreFilter implements PropertyPreFilter {

	/**
	 * Adding a name here hides that property from all task JSON built with this filter. Matching
	 * is exact and case-sensitive.
	 */
	String[] noPropArr = { "claimResourceId", "root", "scopeId", "dispatchId", "taskInfo", "monitor", "async",
			"targetRoleId", "targetDepartmentId", "ext2", "ext3", "activityType", "beginEngineNode", "historyTask",
			"targetCompanyId" };
	List<String> noPropList = Arrays.asList(noPropArr);

	@Override
	public boolean apply(JSONSerializer serializer, Object object, String name) {
		//使用黑名单的方式过滤
		if (noPropList.contains(name)) {
			return false;
		}
		return true;
	}
}
