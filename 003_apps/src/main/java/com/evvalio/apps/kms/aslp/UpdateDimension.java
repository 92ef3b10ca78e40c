/*
 * Applies a partial update to one existing dimension found in DimensionCache. Each optional
 * parameter that is left out falls back to the value on the cached DimensionModel, so
 * DimensionService.updateDimension always receives a full set of fields. When parentId names a
 * different parent, the dimension is first moved under it with moveDimension and only then
 * updated. Validation failures and thrown exceptions both end as error responses.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.KMSConstant;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

/**
 * 修改维度信息
 */
public class UpdateDimension implements ASLP {

    @Meta(parameter = {
            "name: 'sid', required: true, desc: 'sid'",
            "name: 'dimensionId', required: true, desc: '维度ID'",
            "name: 'dimensionName', required: false, desc: '维度名称'",
            "name: 'parentId', required: false, desc: '父维度Id：\"\"表示根维度'",
            "name: 'showType', required: false, desc: '维度类型，1：允许发布知识 2：不允许发布知识'",
            "name: 'isExamine', required: false, desc: '发布是否需要审批，默认false'",
            "name: 'memo', required: false, desc: '维度描述'",
            "name: 'isEnabled', required: false, desc: '是否启用，默认启用'",
    })
    public ResponseObject call(Map<String, Object> params) {

        // 输出Body
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");

        try {
            // sid
            String sid = (String) params.get("sid");
            if (!SDK.getPortalAPI().checkSession(sid)) {
                ro = ResponseObject.newErrResponse("sid无效");
                return ro;
            }

            // 维度ID
            String dimensionId = (String) params.get("dimensionId");
            // An unknown dimension ID returns 维度不存在 before any other parameter is read.
            DimensionModel dimensionModel = (DimensionModel) DimensionCache.getCache().get(dimensionId);
            if (dimensionId == null || dimensionModel == null) {
                ro = ResponseObject.newErrResponse("维度不存在");
                return ro;
            }

            // 维度名称
            String dimensionName = (String) params.get("dimensionName");
            // Leaving dimensionName out keeps the current name, but a blank string such as '  ' is
            // rejected.
            if (dimensionName == null) {
                dimensionName = dimensionModel.getDimensionName();
            } else if (dimensionName.trim().equals("")) {
                ro = ResponseObject.newErrResponse("维度名称不允许为空");
                return ro;
            }

            // 父维度Id
            String parentId = (String) params.get("parentId");
            // There are three cases. Null keeps the current parent; an empty string means the root
            // and skips the existence check; any other value must be a dimension present in
            // DimensionCache.
            if (parentId == null) {
                parentId = dimensionModel.getParentId();
            } else if (!parentId.equals("")) {
                // 校验父维度是否存在
                DimensionModel parentDimensionModel = (DimensionModel) DimensionCache.getCache().get(parentId);
                if (parentDimensionModel == null) {
                    ro = ResponseObject.newErrResponse("父维度不存在");
                    return ro;
                }

            }

            // 维度类型，1：允许发布知识 2：不允许发布知识
            Integer showTypeI = params.get("showType") == null ? null : Integer.valueOf(params.get("showType").toString());
            // A supplied showType must be 1 or 2. A non-numeric value throws and is reported
            // through the catch block.
            if (showTypeI == null) {
                showTypeI = dimensionModel.getShowType();
            } else {
                int showType = showTypeI;
                if (showType != 2 && showType != 1) {
                    ro = ResponseObject.newErrResponse("维度类型不正确");
                    return ro;
                }
            }

            // 发布是否需要审批
            Boolean isExamine = params.get("isExamine") == null ? null : Boolean.valueOf(params.get("isExamine").toString());
            if (isExamine == null) {
                // The stored flag is an int where 1 means approval is required. When the value is
                // supplied, Boolean.valueOf turns any text other than true (ignoring case) into
                // false.
                isExamine = dimensionModel.getIsExamine() == 1;
            }

            // 维度描述
            String memo = (String) params.get("memo");
            if (memo == null) {
                memo = dimensionModel.getMemo();
            }

            // 是否启用
            Boolean isEnabled = params.get("isEnabled") == null ? null : Boolean.valueOf(params.get("isEnabled").toString());
            if (isEnabled == null) {
                // isEnabled uses the same fallback, compared against KMSConstant.ENABLED rather
                // than a literal.
                isEnabled = dimensionModel.getIsEnabled() == KMSConstant.ENABLED;
            }

            // 修改维度
            DimensionService dimensionService = new DimensionService();
            // The move only runs when the requested parent differs from the stored one, so
            // resending the current parentId does not reposition the dimension among its siblings.
            if (parentId != null && !parentId.equals(dimensionModel.getParentId())) {
                // 移到新的父维度下，排在其子维度最后
                dimensionService.moveDimension(dimensionId, parentId, "append");
            }
            int result = dimensionService.updateDimension(dimensionId, dimensionName, showTypeI, isExamine, memo, "", isEnabled);
            // updateDimension counts as successful only when it returns exactly 1; any other value
            // is reported as a failure.
            if (result == 1) {
                ro = ResponseObject.newOkResponse("修改成功");
            } else {
                ro = ResponseObject.newErrResponse("修改失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getMessage());
        }
        return ro;
    }

}
