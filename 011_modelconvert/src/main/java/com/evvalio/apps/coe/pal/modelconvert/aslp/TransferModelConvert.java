/*
 * Validates the parameters of a single-model conversion call, then resolves the caller's session
 * and the conversion type for the source and target methods. It then hands the request to the
 * strategy registered for that type and wraps the strategy's String result in an OK response.
 * Checks run in a fixed order and the first failure returns at once, so a caller sees one error
 * message per call.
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

public class TransferModelConvert implements ASLP {
    @Override
    @Meta(parameter = {
            "name:'repositoryId',required:true,allowEmpty:false,desc:'被转换的模型ID'",
            "name:'sourceMethod',required:true,allowEmpty:false,desc:'被转换类型'",
            "name:'targetMethod',required:true,allowEmpty:false,desc:'目标转换类型'",
            "name:'duplicateName',required:true,allowEmpty:false,desc:'如果重名是否生成副本'",
            "name:'sid',required:true,allowEmpty:false,desc:'会话ID'"
    })
    public ResponseObject call(Map<String, Object> map) {
        // The shared parameter check runs first, and its error response is returned as is, before
        // any single key is read.
        ResponseObject checkParams = AslpUtil.isParamsEmpty(map);
        if (checkParams.isErr()) {
            return checkParams;
        }
        // Each value is cast to String, so a value of another type throws ClassCastException here
        // instead of producing an error response.
        String repositoryId = (String) map.get("repositoryId");
        if (UtilString.isEmpty(repositoryId)) {
            return ResponseObject.newErrResponse("被转换的模型ID不能为空");
        }
        String sourceMethod = (String) map.get("sourceMethod");
        if (UtilString.isEmpty(sourceMethod)) {
            return ResponseObject.newErrResponse("被转换类型不能为空");
        }
        String targetMethod = (String) map.get("targetMethod");
        if (UtilString.isEmpty(targetMethod)) {
            return ResponseObject.newErrResponse("目标转换类型不能为空");
        }
        String duplicateName = (String) map.get("duplicateName");
        if (UtilString.isEmpty(duplicateName)) {
            return ResponseObject.newErrResponse("参数[duplicateName]不能为空");
        }
        String sid = (String) map.get("sid");
        if (UtilString.isEmpty(sid)) {
            return ResponseObject.newErrResponse("会话ID不能为空");
        }
        // A sid that is present but matches no session is rejected with its own message, separate
        // from the empty-sid case.
        UserContext uc = UserContext.fromSessionId(sid);
        if (uc == null) {
            return ResponseObject.newErrResponse("sid参数无效");
        }
        // A null result means the source and target method pair has no conversion, and the error
        // text repeats both raw values.
        ConvertType convertType = ConvertUtil.matchConvertType(sourceMethod, targetMethod);
        if (convertType == null) {
            return ResponseObject.newErrResponse("暂不支持" + sourceMethod + "转换" + targetMethod);
        }
        ModelConvertStrategy convertStrategy = ModelConvertContext.getInstance().modelConvertStrategy(convertType);
        // The whole map is passed on, so duplicateName and any other key reach the strategy, while
        // here duplicateName is only checked for emptiness.
        String result = convertStrategy.modelConvert(uc, map);
        return ResponseObject.newOkResponse(result);
    }
}
