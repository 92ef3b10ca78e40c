/*
 * Records a publication from two JSON inputs. After both required parameters pass their presence
 * and emptiness checks, publishInfo is parsed as one JSON object into a single
 * PublishHistoryModel, and publishList is parsed as a JSON array into one PublishListHistoryModel
 * per element. Both are handed to the publish manager in one call, and the string it returns is
 * sent back under "result". Each value is read through toString before parsing, so a JSON string
 * and a fastjson object both reach the parser as JSON text. Any exception raised along the way is
 * printed and turned into an error response.
 */
package com.evvalio.apps.coe.pal.aslp.PublishAPI;

import com.evvalio.apps.coe.pal.aslp.AslpUtil;
import com.evvalio.apps.coe.pal.pal.manage.publish.PublishAPIManager;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishHistoryModel;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishListHistoryModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 发布资产库
 */
public class PublishPALRepository implements ASLP {

    @Override
    @Meta(parameter = {"name:'publishInfo',required:true,allowEmpty:false,desc:'发布描述信息，JSONObject格式，包括id、processInstId、wsId、userId、auditorId、publishDate、publishDesc、teamId、publishNew、publishChange、publishStop'",
                       "name:'publishList',required:true,allowEmpty:false,desc:'发布清单，JSONArray格式，包括id、palRepositoryId、actionType、publishDesc、taskId、publishDate'"})
    public ResponseObject call(Map<String, Object> map) {
        ResponseObject error = AslpUtil.isParamsEmpty(map);
        if (error.isErr()) {
            return error;
        }
        if (!map.containsKey("publishInfo")) {
            return ResponseObject.newErrResponse().err("publishInfo参数不允许为空!");
        }
        String publishInfo = map.get("publishInfo").toString();
        if (UtilString.isEmpty(publishInfo)) {
            return ResponseObject.newErrResponse().err("publishInfo参数不允许为空!");
        }
        if (!map.containsKey("publishList")) {
            return ResponseObject.newErrResponse().err("publishList参数不允许为空!");
        }
        String publishList = map.get("publishList").toString();
        if (UtilString.isEmpty(publishList)) {
            return ResponseObject.newErrResponse().err("publishList参数不允许为空!");
        }
        
        // The OK response is built before parsing but returned only after the manager call
        // succeeds; on any failure a new error response is returned instead.
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            JSONObject publishObj = JSONObject.parseObject(publishInfo);
            PublishHistoryModel historyModel = new PublishHistoryModel();
            // A key missing from publishInfo makes getString or getInteger return null, and that
            // null is set on the model as it is.
            historyModel.setId(publishObj.getString("id"));
            historyModel.setProcessInstId(publishObj.getString("processInstId"));
            historyModel.setWsId(publishObj.getString("wsId"));
            historyModel.setUserId(publishObj.getString("userId"));
            historyModel.setAuditorId(publishObj.getString("auditorId"));
            // getTimestamp converts the stored value, such as a millisecond count, into a
            // timestamp, and the cast matches the type the setter takes.
            historyModel.setPublishDate((java.sql.Timestamp) publishObj.getTimestamp("publishDate"));
            historyModel.setPublishDesc(publishObj.getString("publishDesc"));
            historyModel.setTeamId(publishObj.getString("teamId"));
            historyModel.setPublishNew(publishObj.getInteger("publishNew"));
            historyModel.setPublishChange(publishObj.getInteger("publishChange"));
            historyModel.setPublishStop(publishObj.getInteger("publishStop"));
            // An array with no elements produces an empty list, and that empty list is still
            // handed to the manager together with the history model.
            JSONArray publishArr = JSONArray.parseArray(publishList);
            List<PublishListHistoryModel> list = new ArrayList<>();
            for (int i = 0; i < publishArr.size(); i++) {
                // Each element is read as a JSON object and mapped field by field, so the list
                // keeps the same order as the incoming array.
                JSONObject object = publishArr.getJSONObject(i);
                PublishListHistoryModel model = new PublishListHistoryModel();
                model.setId(object.getString("id"));
                model.setPalRepositoryId(object.getString("palRepositoryId"));
                model.setActionType(object.getString("actionType"));
                model.setPublishDesc(object.getString("publishDesc"));
                model.setTaskId(object.getString("taskId"));
                model.setPublishDate((java.sql.Timestamp) object.getTimestamp("publishDate"));
                list.add(model);
            }
            // The history header and the full list go to the manager together, and the returned
            // identifier becomes the only content of "result".
            String publishId = PublishAPIManager.getInstance().publishPALRepository(historyModel, list);
            ro.put("result", publishId);
            return ro;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseObject.newErrResponse(e + "");
        }
    }

}
