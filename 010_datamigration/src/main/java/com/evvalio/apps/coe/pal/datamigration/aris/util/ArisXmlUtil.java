/*
 * Picks the models whose type is MT_EEPC out of a map of parsed models. It returns them in map
 * iteration order, or sorted by model path when asked.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.util;

import com.evvalio.apps.coe.pal.datamigration.aris.model.ModelModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArisXmlUtil {

	public static List<ModelModel> getArisEpcModelList(Map<String, ModelModel> modelMap, boolean sortByPath){

		List<ModelModel> result = new ArrayList<>();
		for(Map.Entry<String, ModelModel> entry : modelMap.entrySet()) {
			ModelModel arisModel = entry.getValue();
			if("MT_EEPC".equals(arisModel.getType())) {
				result.add(arisModel);
			}
		}
		if(sortByPath) {
			// Uses String.compareTo, so any collected model with a null path throws
			// NullPointerException here.
			result.sort((first, second) -> first.getModelPath().compareTo(second.getModelPath()));
		}
		return result;
	}
	
}
