/*
 * Gathers the topics of every network that NetworkCache returns for the session user into one
 * list, sorts it, optionally cuts out one page, and returns it as JSON under "topics". Paging
 * fields are added to the response only when a positive limit is given. Any exception, including a
 * null params map, is logged, and the whole response is replaced by an error response, so keys
 * already filled in are dropped.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkTopicCache;
import com.evvalio.apps.network.model.NetworkModel;
import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilListSort;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryTopics implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(QueryTopics.class);

    @Meta(parameter = {"name: 'start', required: false, desc: '开始记录数'",
            "name: 'limit', required: false, desc: '每次加载记录数'"})
    @Override
    public ResponseObject call(Map<String, Object> params) {
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = (String) params.get("sid");
            UserContext ctx = UserContext.fromSessionId(sid);
            // The (int) casts need Integer values. A String or Long here throws ClassCastException
            // and ends in the error response. A missing limit becomes -1, which later skips
            // paging.
            int start = params.get("start") == null ? 0 : (int) params.get("start");
            int limit = params.get("limit") == null ? -1 : (int) params.get("limit");
            List<NetworkTopicModel> topicList = new ArrayList<NetworkTopicModel>();
            List<NetworkTopicModel> tempList = new ArrayList<NetworkTopicModel>();
            List<NetworkModel> networkList = NetworkCache.loadNetwork(ctx.getUID());
            for (NetworkModel netowrk : networkList) {
                tempList = NetworkTopicCache.loadTopicOfNetwork(netowrk.getId());
                // A network whose topic list is null or empty adds nothing.
                if (tempList != null && tempList.size() > 0) {
                    topicList.addAll(tempList);
                }
            }
            //话题排序
            UtilListSort<NetworkTopicModel> sortList = new UtilListSort<>();
            // The sort on topicCount runs last, so it sets the main order. Names only decide among
            // topics with equal counts if UtilListSort keeps equal items in their existing order.
            sortList.sort(topicList, "topicName", "asc");
            sortList.sort(topicList, "topicCount", "desc");
            // A limit of zero or less returns the full sorted list. For example, limit -1 gives
            // every topic and no start, limit or pageCount keys.
            if (limit > 0) {
                Page<NetworkTopicModel> page = new Page<NetworkTopicModel>(start, limit, topicList);
                topicList = page.getListModel();
                ro.put("start", page.getStart());
                ro.put("limit", page.getLimit());
                ro.put("pageCount", page.getPageCount());
            }
            JSONArray topics = NetworkDataUtil.topic2JSON(topicList, ctx);
            ro.put("topics", topics);
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro = ResponseObject.newErrResponse();
            ro.err(e.getMessage());
        }
        return ro;
	}
}
