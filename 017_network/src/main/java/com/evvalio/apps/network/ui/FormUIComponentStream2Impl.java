/*
 * Builds the display value of a form component as a JSON string holding the newest streams linked
 * to the current business object. getDisplayVal looks up the streams in NetworkStreamCache by the
 * context id, sorts them by createTime newest first, wraps them in a Page, converts that page's
 * models to JSON for the current user and puts the page under "page". getConfigJson adds the
 * current user's id to the parent's config.
 */
package com.evvalio.apps.network.ui;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.util.Page;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;
import com.evvalio.bpms.util.UtilListSort;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormUIComponentStream2Impl extends AbstractUIComponent {
  private static final Logger LOGGER = LoggerFactory.getLogger(FormUIComponentStream2Impl.class);
  public FormUIComponentStream2Impl(UIContext context) {
    super(context);
  }

  public boolean isSupportedVUE() {
    return true;
  }

  @SuppressWarnings("unchecked")
  public Object getDisplayVal() {
    JSONObject json = new JSONObject();
    UIContext uiContext = this.getContext();
    String boId = uiContext.getId();
    try {
      List<NetworkStreamModel> streamList = new ArrayList<NetworkStreamModel>();
      // The UIContext id is used as the source id for the cache lookup.
      streamList = NetworkStreamCache.getStreamOfSourceId(boId);
      UtilListSort<NetworkStreamModel> sort = new UtilListSort<NetworkStreamModel>();
      // Sorting must come before the Page is built so that the page holds the newest streams.
      sort.sort(streamList, "createTime", "DESC");
      //只取最近100条
      Page<NetworkStreamModel> streamListPage = new Page<NetworkStreamModel>(0, 100, streamList) ;
      // The page's list is replaced with the JSON form of its models, built with the viewer's user
      // context.
      streamListPage.setList(NetworkDataUtil.stream2JSON(streamListPage.getListModel() ,uiContext.getUserContext()));
      json.put("page", streamListPage);
    } catch (Exception e) {
      // On any failure the error is only logged and the method still returns the JSON, which then
      // has no "page" key and serializes as "{}".
      LOGGER.error("异常信息", e);
    }
    return json.toJSONString();
  }

  @Override
  public Object getUIExtends() {
    return super.getUIExtends();
  }

  @Override
  public JSONObject getUIDesignerJSON(UIContext context) {
    return super.getUIDesignerJSON(context);
  }

  @Override
  public JSONObject getConfigJson(BOItemModel boItemModel, UIContext context) {
    JSONObject json = super.getConfigJson(boItemModel, context);
    // The current user's UID is added under "userId" on top of whatever the parent config holds.
    json.put("userId", context.getUserContext().getUID());
    return json;
  }
}
