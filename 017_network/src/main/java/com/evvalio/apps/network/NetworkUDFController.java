/*
 * Answers a mapped request with one page of the stream entries cached for a source id, optionally
 * kept only for listed source types and sorted by descending createTime. The page's entries are
 * converted to JSON for the calling user, and the response object is returned as a string.
 */
package com.evvalio.apps.network;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.util.UtilListSort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Controller
public class NetworkUDFController {

    @Mapping("com.evvalio.apps.network_load_stream_by_sourceAndType")
    public String getNetworkStreamBySourceType(UserContext me, String sourceTypes, String sourceId, int start,
        int limit) {
        // 获取返回结果
        ResponseObject result = ResponseObject.newOkResponse();
        try {

            // 根据条件筛选动态
            List<NetworkStreamModel> streamList = new ArrayList<>();
            streamList = NetworkStreamCache.getStreamOfSourceId(sourceId);
            if (StringUtils.isNotBlank(sourceTypes)) {
                // The split does not trim, so "a, b" keeps " b", which matches no source type "b".
                List<String> stArr = Arrays.asList(sourceTypes.split(","));
                streamList = streamList.stream().filter(item -> stArr.contains(item.getSourceType()))
                    .collect(Collectors.toList());
            }

            // 排序
            UtilListSort<NetworkStreamModel> listSort = new UtilListSort<>();
            // Sorting runs before paging so that start and limit cut the sorted order.
            listSort.sort(streamList, "createTime", "DESC");

            // 分页
            Page<NetworkStreamModel> page = new Page<NetworkStreamModel>(start, limit, streamList);
            // Only the entries on this page are converted, using the caller's context.
            page.setList(NetworkDataUtil.stream2JSON(page.getListModel(), me));
            result.put("page", page);
        } catch (Exception e) {
            // Any exception turns the response into an error carrying its message instead of a
            // page.
            result.err();
            result.msg(e.getMessage());
        }
        return result.toString();
    }
    
    
}
