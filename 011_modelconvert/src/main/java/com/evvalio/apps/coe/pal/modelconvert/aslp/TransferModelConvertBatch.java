/*
 * Handles the batch form of the conversion call. It checks repositoryIdList, the source and target
 * methods and the session, resolves the conversion type, and calls the strategy's batch method
 * with the whole parameter map. Unlike the single call, it does not check duplicateName. The first
 * failing check returns immediately with its own error.
 */
package com.evvalio.apps.coe.pal.modelconvert.aslp;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.modelconvert.constant.ConvertType;
import com.evvalio.apps.coe.pal.modelconvert.strategy.ModelConvertContext;
import com.evvalio.apps.coe.pal.modelconvert.strategy.ModelConvertStrategy;
import com.evvalio.apps.coe.pal.modelconvert.util.ConvertUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;

import java.util.Map;

public class TransferModelConvertBatch implements ASLP {
    @Override
    @Meta(parameter = {
            "name:'repositoryIdList',required:true,allowEmpty:false,desc:'被转换的模型ID的集合'",
            "name:'sourceMethod',required:true,allowEmpty:false,desc:'被转换类型'",
            "name:'targetMethod',required:true,allowEmpty:false,desc:'目标转换类型'",
            "name:'sid',required:true,allowEmpty:false,desc:'会话ID'"
    })
    public ResponseObject call(Map<String, Object> map) {
        ResponseObject checkParams = AslpUtil.isParamsEmpty(map);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // repositoryIdList is read as one String, not a List, so a value of another type fails the
        // cast with ClassCastException. Only emptiness is checked here, not its contents.
        String repositoryIdList = (String) map.get("repositoryIdList");
        if (UtilString.isEmpty(repositoryIdList)) {
            return ResponseObject.newErrResponse("被转换的模型ID的集合不允许为空");
        }
        String sourceMethod = (String) map.get("sourceMethod");
        if (UtilString.isEmpty(sourceMethod)) {
            return ResponseObject.newErrResponse("被转换类型不能为空");
        }
        String targetMethod = (String) map.get("targetMethod");
        if (UtilString.isEmpty(targetMethod)) {
            return ResponseObject.newErrResponse("目标转换类型不能为空");
        }
        String sid = (String) map.get("sid");
        if (UtilString.isEmpty(sid)) {
            return ResponseObject.newErrResponse("会话ID不能为空");
        }
        // A non-empty sid still fails here when no session matches it.
        UserContext uc = UserContext.fromSessionId(sid);
        if (uc == null) {
            return ResponseObject.newErrResponse("sid参数无效");
        }
        // This is the same pair lookup as in the single call, and a null type ends the request
        // with an unsupported-conversion error before any strategy is fetched.
        ConvertType convertType = ConvertUtil.matchConvertType(sourceMethod, targetMethod);
        if (convertType == null) {
            return ResponseObject.newErrResponse("暂不支持" + sourceMethod + "转换" + targetMethod);
        }
        ModelConvertStrategy convertStrategy = ModelConvertContext.getInstance().modelConvertStrategy(convertType);
        // The strategy receives the full map and returns a String, which becomes the OK payload.
        String result = convertStrategy.modelConvertBatch(uc, map);
        return ResponseObject.newOkResponse(result);
    }
}
