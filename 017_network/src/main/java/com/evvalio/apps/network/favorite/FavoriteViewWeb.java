/*
 * Web actions for a favorited stream comment. getHome renders the favorite view page, and cancel
 * removes the comment from the comment cache. getHome looks up the comment by the favorite id,
 * then the stream it belongs to, and passes that stream as JSON to the template.
 */
package com.evvalio.apps.network.favorite;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkStreamCommentCache;
import com.evvalio.apps.network.model.NetworkStreamCommentModel;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 显示收藏夹类
 */
public class FavoriteViewWeb extends ActionWeb {
	private static final Logger LOGGER = LoggerFactory.getLogger(FavoriteViewWeb.class);

	public FavoriteViewWeb() {

	}

	public FavoriteViewWeb(UserContext uc) {
		super(uc);
	}

	public String getHome(String title, String favoriteId) {
		// The template always receives sid, userId and dynamicStream.
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sid", getContext().getSessionId());
		result.put("userId", getContext().getUID());
		// The favorite id is used directly as the comment id.
		NetworkStreamCommentModel comment = NetworkStreamCommentCache.getModel(favoriteId);
		if (comment != null) {
			NetworkStreamModel stream = NetworkStreamCache.getModel(comment.getStreamId());
			if (stream != null) {
				result.put("dynamicStream", NetworkDataUtil.stream2JSON(stream, getContext()));
			} else {
				// The string "false" stands in for the stream whenever either the comment or its
				// stream is missing from the cache, so the page gets a value in both miss cases.
				result.put("dynamicStream", "false");
			}
		} else {
			result.put("dynamicStream", "false");
		}
		return HtmlPageTemplate.merge("com.evvalio.apps.network", "network.favorite.view.html", result);
	}

	public String cancel(String title, String favoriteId) {
		ResponseObject result = ResponseObject.newOkResponse();
		try {
			// Only the cached entry is removed by id. Any exception turns the OK response into an
			// error with the exception's message, and the response is returned as its string form.
			NetworkStreamCommentCache.removeById(favoriteId);
		} catch (Exception e) {
			LOGGER.error("异常信息", e);
			result.err(e.getMessage());
		}

		return result.toString();
	}

}
