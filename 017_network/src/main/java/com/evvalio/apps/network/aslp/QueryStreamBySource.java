/*
 * Answers a query for network streams filtered by source type, returning them as JSON along with
 * the channel types they use. The caller's session decides the scope. A system administrator in
 * boss mode gets every stream of the given types and the full channel-type list from the cache.
 * Anyone else gets only one user's streams, and the channel types are gathered from those streams.
 * Results are sorted newest first and can be paged.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilListSort;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryStreamBySource implements ASLP {

	private static final Logger LOGGER = LoggerFactory.getLogger(QueryStreamBySource.class);


	@Meta(parameter = { "name: 'sourceType', required: true, desc: '对象类型，多个以逗号隔开'",
			"name: 'sourceDeptId', required: false, desc: '对象部门所属，多个以逗号隔开'",
			"name: 'userId', required: false, desc: '用户Id'",
			"name: 'isBoss', required: false, desc: '是否Boss账户,默认false'",
			"name: 'start', required: false, desc: '开始记录数'",
			"name: 'limit', required: false, desc: '每次加载记录数'" })

	@SuppressWarnings("unchecked")

	public ResponseObject call(Map<String, Object> params) {
		if (params == null) {
			return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
		}
		ResponseObject ro = ResponseObject.newOkResponse();

		try {
			String sid = (String) params.get("sid");// 注入的参数
			UserContext ctx = UserContext.fromSessionId(sid);
			String sourceType = (String) params.get("sourceType");
			String sourceDeptId = (String) params.get("sourceDeptId");
			String userId = (String) params.get("userId");
			// Being a system administrator is required both for boss mode and for querying another
			// user.
			boolean isAdmin = SDK.getPermAPI().isSystemAdministrator(ctx.getUID());// Boss账户和查询他人须是系统管理员
			// Boss mode needs both admin rights and an isBoss value of true.
			boolean isBoos = isAdmin && params.get("isBoss") != null && (Boolean) params.get("isBoss");
			int start = params.get("start") == null ? 0 : ((Integer) params.get("start")).intValue();
			// A limit of -1 means no paging, because only a positive limit triggers the page step
			// below.
			int limit = params.get("limit") == null ? -1 : ((Integer) params.get("limit")).intValue();
			// A non-admin's userId is always replaced by their own UID, so they can never see
			// another user's streams.
			if(UtilString.isEmpty(userId) || !isAdmin){
				userId = ctx.getUID();
			}
			List<NetworkStreamModel> streamList = new ArrayList<NetworkStreamModel>();
			List<String> channelTypeList = new ArrayList<String>();
			if(isBoos){
				streamList = NetworkStreamCache.getStreamBySourceType(sourceType);
				channelTypeList = NetworkStreamCache.loadStreamChannelType();
			}else{
				streamList = NetworkStreamCache.loadStreamOfSourceType(sourceType,sourceDeptId, userId);
				if(streamList.size()>0){
					for(NetworkStreamModel model : streamList){
						// Skips null models and empty channel types, and keeps each type once in
						// order of first appearance.
						if(model != null && !UtilString.isEmpty(model.getChannelType()) && !channelTypeList.contains(model.getChannelType()) ){
							channelTypeList.add(model.getChannelType());
						}
					}
				}
			}
			
			UtilListSort<NetworkStreamModel> listSort = new UtilListSort<>();
			// Sorting comes before paging, so a page with start 0 and limit 10 holds the ten
			// newest streams.
			listSort.sort(streamList, "createTime", "DESC");
			// With a limit of 0 or less, all streams are returned and the start, limit and
			// pageCount fields are left out.
			if (limit > 0) {
				Page<NetworkStreamModel> page = new Page<NetworkStreamModel>(start, limit, streamList);
				streamList = page.getListModel();
				ro.put("start", page.getStart());
				ro.put("limit", page.getLimit());
				ro.put("pageCount", page.getPageCount());
			}
			JSONArray streams = NetworkDataUtil.stream2JSON(streamList,ctx);

			ro.put("channelTypes", channelTypeList);
			ro.put("streams", streams);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			ro = ResponseObject.newErrResponse();
			ro.err(e.getMessage());
		}
		return ro;
	}

}
