/*
 * Indexes method template models in two static maps: one by template id, and one grouping the
 * templates under their method id. put fills both maps, and the getters read them directly.
 */
package com.evvalio.apps.coe.pal.pal.method.cache;

import com.evvalio.apps.coe.pal.pal.method.model.PALMethodTemplateModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PALMethodTemplateCache {


    private static Map<String,PALMethodTemplateModel> templateMap = new HashMap<>();
    private static Map<String,List<PALMethodTemplateModel>> methodTemplateMap = new HashMap<>();

    public static void put(List<PALMethodTemplateModel> models){
        if(models!=null){
            for (PALMethodTemplateModel model :models ) {
                getCache().put(model.getId(),model);
                String methodId = model.getMethodId();
                List<PALMethodTemplateModel> list = methodTemplateMap.get(methodId);
                if(list == null){
                    list = new ArrayList<>();
                }
                // Duplicate detection relies on the equals method of the model. Re-putting an
                // equal model leaves the list unchanged but still replaces the entry in the id
                // map.
                if(!list.contains(model)){
                    list.add(model);
                }
                methodTemplateMap.put(methodId,list);
            }
        }
    }

    /**
     * Returns null, not an empty list, for a method id that has never been put.
     */
    public static List<PALMethodTemplateModel> getByMethodId(String methodId){
        return methodTemplateMap.get(methodId);
    }

    public static Map<String,PALMethodTemplateModel> getCache(){
        return templateMap;
    }
}
