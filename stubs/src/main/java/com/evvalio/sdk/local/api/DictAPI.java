// Stand-in for the platform: reads a field of a key-value dictionary's item from its table.
package com.evvalio.sdk.local.api;

import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSIllegalArgumentException;

public class DictAPI {
    /** the field (e.g. CNNAME) of the item itemNo of the dictionary dictKey, "" when there is no such item */
    public String getValue(String appId, String dictKey, String itemNo, String fieldName) {
        if (fieldName == null || !fieldName.matches("\\w+")) {
            throw new AWSIllegalArgumentException("字段名称不正确:" + fieldName);
        }
        String v = DBSql.getString("SELECT " + fieldName + " FROM BO_ACT_DICT_KV_ITEM WHERE DICTKEY=? AND ITEMNO=?", dictKey, itemNo);
        return v == null ? "" : v;
    }
}
