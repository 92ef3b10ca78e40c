/*
 * Handles a knowledge search request. It checks the session and the calling user, then reads the
 * paging, sorting and filter parameters from the map and passes them all to
 * SearchService.attrSearchCard. Optional list and metadata filters that are absent become empty
 * lists or an empty metadata object, and a missing lastPublishId becomes an empty string; the name
 * and publish dates stay null. The size of the returned list decides how totalRecords is computed
 * and whether its last element is dropped. Each remaining PublishModel is then flattened into a
 * JSON object with card fields, publisher name and dimension path.
 */
package com.evvalio.apps.kms.aslp;

import com.evvalio.apps.kms.model.PublishModel;
import com.evvalio.apps.kms.service.DimensionService;
import com.evvalio.apps.kms.service.SearchService;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  属性检索知识列表
 */
public class SearchKnwlList implements ASLP {

    @Meta(parameter = {
            "name: 'sid', required: true, desc: 'sid'",
            "name: 'curPage', required: true, desc: '当前页码'",
            "name: 'rowsPerPage', required: true, desc: '每页的条数'",
            "name: 'sortIndx', required: true, desc: '排序字段，READCOUNT ： 阅读次数、CARDNAME ： 知识名称、PUBLISHTIME ： 发布时间、COMMENTCOUNT ： 评论次数'",
            "name: 'sortDir', required: true, desc: '顺序，up ： 升序，down ： 降序'",
            "name: 'dimensionIdArray', required: false, desc: '维度ID的JSON数组字符串'",
            "name: 'schemaMetaDataObject', required: false, desc: '元数据，格式：&#x7b;&quot;2&quot;&#x3a;&#x5b;&#x7b;&quot;metaValue&quot;&#x3a;&quot;&#x7c7b;&#x578b;&#x4e3a;&#x6587;&#x672c;&#x6846;&#x7684;&#x503c;&quot;,&quot;schemaId&quot;&#x3a;&quot;&#x5143;&#x6570;&#x636e;ID&quot;&#x7d;&#x5d;,&quot;01&quot;&#x3a;&#x5b;&#x7b;&quot;attrId&quot;&#x3a;&quot;&#x5c5e;&#x6027;ID&quot;,&quot;schemaId&quot;&#x3a;&quot;&#x5143;&#x6570;&#x636e;ID&quot;&#x7d;&#x5d;&#x7d;'",
            "name: 'knwlName', required: false, desc: '知识名称'",
            "name: 'publishStartDate', required: false, desc: '发布开始时间 ： yyyy-MM-dd'",
            "name: 'publishEndDate', required: false, desc: '发布结束时间 ： yyyy-MM-dd'",
            "name: 'publishUsers', required: false, desc: '发布人UID的JSON数组字符串'",
            "name: 'tag', required: false, desc: '标签'",
            "name: 'lastPublishId', required: false, desc: '上一页最后一个publishId，用于增强查询性能'",
    })
    public ResponseObject call(Map<String, Object> params) {

        // 输出Body
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");

        // Any exception below is caught at the end and returned as an error carrying the exception
        // message. This includes a NumberFormatException from a non-numeric curPage or a
        // NullPointerException from a missing required parameter.
        try {
            // sid
            String sid = (String) params.get("sid");
            // The session is verified first, so UserContext.fromSessionId below is only reached
            // for a sid the portal accepts.
            if (!SDK.getPortalAPI().checkSession(sid)) {
                ro = ResponseObject.newErrResponse("sid无效");
                return ro;
            }

            // 获取当前用户
            String uid = UserContext.fromSessionId(sid).getUID();
            // The querying user's UID is passed on to the search, and a user who is missing from
            // the organization or is closed is refused.
            UserModel userModel = SDK.getORGAPI().getUser(uid);
            if (userModel == null || userModel.isClosed()) {
                ro = ResponseObject.newErrResponse("查询者UID不存在或已注销");
                return ro;
            }

            // 当前页码
            Integer curPage = Integer.valueOf(params.get("curPage").toString());

            // 每页的条数
            Integer rowsPerPage = Integer.valueOf(params.get("rowsPerPage").toString());

            // 排序字段
            String sortIndx = (String) params.get("sortIndx");
            // sortIndx must match one of the four names listed in the Meta description exactly,
            // compared case-sensitively, so for example 'publishtime' is rejected.
            if (!sortIndx.equals("READCOUNT") && !sortIndx.equals("CARDNAME") && !sortIndx.equals("PUBLISHTIME") && !sortIndx.equals("COMMENTCOUNT")) {
                ro = ResponseObject.newErrResponse("排序字段值不正确");
                return ro;
            }

            // 顺序
            String sortDir = (String) params.get("sortDir");
            // Only the lowercase strings up and down are accepted.
            if (!sortDir.equals("up") && !sortDir.equals("down")) {
                ro = ResponseObject.newErrResponse("顺序值不正确");
                return ro;
            }

            // 维度范围
            List<String> dimensionIdList = params.get("dimensionIdArray") == null ?
                    new ArrayList<String>() : JSONArray.parseArray(params.get("dimensionIdArray").toString(), String.class);

            // 元数据
            JSONObject schemaMetaDataJO = null;
            // With no metadata filter, an object with empty arrays under both keys 01 and 2 is
            // built, so the search always receives both keys the Meta format describes.
            if (params.get("schemaMetaDataObject") == null) {
                schemaMetaDataJO = new JSONObject();
                schemaMetaDataJO.put("01", new JSONArray());
                schemaMetaDataJO.put("2", new JSONArray());
            } else {
                schemaMetaDataJO = JSONObject.parseObject(params.get("schemaMetaDataObject").toString());
            }

            // 知识名称
            String cardName = (String) params.get("knwlName");

            // 发布开始时间
            Timestamp publishStartDate = params.get("publishStartDate") == null ?
                    null : UtilDate.parseTsFromDate(params.get("publishStartDate").toString());

            // 发布结束时间
            Timestamp publishEndDate = params.get("publishEndDate") == null ?
                    null : UtilDate.parseTsFromDate(params.get("publishEndDate").toString());

            // 发布人UID的JSON数组字符串
            List<String> publishUsers = params.get("publishUsers") == null ?
                    new ArrayList<>() : JSONArray.parseArray(params.get("publishUsers").toString(), String.class);

            // 标签
            List<String> tagList = new ArrayList<>();
            // The single tag value is wrapped in a list because attrSearchCard takes a list of
            // tags.
            if (params.get("tag") != null) {
                tagList.add(params.get("tag").toString());
            }

            // 上一页最后一个publishId
            String lastPublishId = params.get("lastPublishId") == null ? "" : params.get("lastPublishId").toString();

            // 获取维度
            DimensionService dimensionService = new DimensionService();

            // 检索
            SearchService searchService = new SearchService();
            // searchService.totalRecords is read further down from this same instance, so that
            // read must come after this call.
            List<PublishModel> publishModels = searchService.attrSearchCard(curPage, rowsPerPage, sortIndx, sortDir, uid,
                    dimensionIdList, schemaMetaDataJO, cardName, publishStartDate, publishEndDate, publishUsers, tagList, lastPublishId, "", "");
            JSONObject dataJson = new JSONObject();
            // A list shorter than rowsPerPage + 1 is treated as the last page, and the total is
            // computed locally. For example, curPage 3, rowsPerPage 10 and 7 rows give 2 * 10 + 7
            // = 27. The cast makes the comparison long, so rowsPerPage at Integer.MAX_VALUE does
            // not wrap when 1 is added.
            if (publishModels.size() < (long) rowsPerPage + 1) {
                dataJson.put("totalRecords", (curPage - 1) * rowsPerPage + publishModels.size());
            } else {
                // Otherwise the list holds at least rowsPerPage + 1 rows, for example 11 when
                // rowsPerPage is 10. The total comes from the service, and the last row is
                // removed, leaving 10.
                dataJson.put("totalRecords", searchService.totalRecords);
                // 删除最后一个数据，用作翻页检索
                if (publishModels.size() > 0) {
                    publishModels.remove(publishModels.size() - 1);
                }
            }

            // 数据
            JSONArray cardJA = new JSONArray();
            for (PublishModel publishModel : publishModels) {
                JSONObject cardJO = new JSONObject();
                cardJO.put("cardId", publishModel.getCardModel().getId());
                cardJO.put("cardName", publishModel.getCardModel().getCardName());
                cardJO.put("cardType", publishModel.getCardModel().getCardType());

                cardJO.put("onlineLevel", publishModel.getCardModel().getOnlineLevel());
                cardJO.put("securityLevel", publishModel.getCardModel().getSecurityLevel());
                cardJO.put("readCount", publishModel.getCardModel().getReadCount());
                cardJO.put("commentCount", publishModel.getCardModel().getCommentCount());
                cardJO.put("isPublished", publishModel.getCardModel().getIsPublished());
                cardJO.put("validDate", UtilDate.dateFormat(publishModel.getCardModel().getValidDate()));

                // The display name falls back to the raw publisher UID when the user is not found
                // in UserCache.
                UserModel publishUserModel = UserCache.getModel(publishModel.getPublishUser());
                cardJO.put("publishUsername", publishUserModel == null ? publishModel.getPublishUser() : publishUserModel.getUserName());
                cardJO.put("publishTime", UtilDate.datetimeFormat(publishModel.getPublishTime(), "yyyy-MM-dd HH:mm:ss"));
                cardJO.put("dimensionId", publishModel.getDimensionId());
                // The dimension path is built with ' > ' between levels.
                cardJO.put("dimensionPath", dimensionService.getDimensionPath(publishModel.getDimensionId(), " > "));

                // externalUrl and extParams are constant values, identical for every row.
                cardJO.put("externalUrl", "https://www.portal.example");
                cardJO.put("extParams", "{}");
                cardJA.add(cardJO);
            }
            dataJson.put("data", cardJA);
            dataJson.put("curPage", curPage);

            // curPage is echoed back alongside the rows and totalRecords under searchResult.
            ro = ResponseObject.newOkResponse("查询成功").put("searchResult", dataJson);

        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getMessage());
        }
        return ro;
    }

}
