/*
 * Converts the "parameters" map of a test request into Java values. It uses the schema fields of
 * the data service named by "dataServiceDefId", writes the map back into the input, and returns an
 * ok response. Any exception instead gives an error response naming the field being handled when
 * it failed.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.HashMap;
import java.util.Map;

import org.springframework.util.Assert;

public class TestDataConvertASLP implements ASLP{
    @Override
    public ResponseObject call(Map<String, Object> input) {
        // Tracks the field in progress for the error message, and stays empty if failure happens
        // before the loop starts.
        String key = "";
        try {
            ResponseObject ok = ResponseObject.newOkResponse();
            // No parameters means there is nothing to convert, and the input is returned untouched
            // as ok.
            if(input.get("parameters") == null){
                return ok;
            }

            RdsDsUtil util = RdsDsUtil.create(input.get("dataServiceDefId").toString());
            HashMap<String , Object> parameters = (HashMap<String, Object>) input.get("parameters");
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                key = entry.getKey();
                RDSAdapter.RDSField rdsInSchemaViewField = util.getRDSInSchemaViewField(key);
                // Keys without a schema field are left as they are. Fields that are found must
                // declare a data type before conversion.
                if (rdsInSchemaViewField != null) {
                    String dateType = rdsInSchemaViewField.getDataType();
                    Assert.hasText(dateType, "当前字段："+key+" data type is null ");
                    // The whole map is passed along with the key, so the conversion can work on
                    // the entry in place.
                    util.jsonToJava(key, rdsInSchemaViewField, parameters, true);
                }
            }

            input.put("parameters", parameters);
            return ok;
        }catch (Exception e){
            e.printStackTrace();
            ResponseObject responseObject = ResponseObject.newErrResponse();
            responseObject.err("字段："+key+"：数据格式错误："+e);
            return responseObject;
        }
    }
}
