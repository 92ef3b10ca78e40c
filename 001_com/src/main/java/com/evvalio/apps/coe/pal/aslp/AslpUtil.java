/*
 * Holds helpers shared by the ASLP handlers: a null check on the parameter map, an empty check on
 * lists, and one common error text.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.List;
import java.util.Map;

public class AslpUtil
{
    /**
     * 判断参数是否为空
     * @param params
     * @return
     */
    public static ResponseObject isParamsEmpty(Map<String, Object> params)
    {
        // Only a null map is rejected. An empty map passes, so each handler must still check for
        // its own required keys.
        if (params == null)
        {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        return ResponseObject.newOkResponse();
    }

    /**
     * 判断集合是否为空
     * @param list
     * @return
     */
    public static boolean isEmpty(List<?> list)
    {
        // A null list and a list of size zero are both treated as empty.
        if (list == null || list.size() == 0)
        {
            return true;
        }
        return false;
    }

    /**
     * 统一的错误信息文本
     * @return
     */
    public static String errMsg(){
        return "出现错误";
    }

}
