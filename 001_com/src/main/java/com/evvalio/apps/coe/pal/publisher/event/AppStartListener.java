/*
 * At app start, this copies the portalVersion property into PublisherConf.PUBLISH_PORTAL_VERSION.
 * Only for version "v3" does it also load the xpages template ID and the portal tabs into
 * PublisherConf's static fields; any other version leaves those fields unchanged.
 */
package com.evvalio.apps.coe.pal.publisher.event;

import com.evvalio.apps.coe.pal.publisher.conf.PublisherConf;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

public class AppStartListener implements AppListener {

	@Override
	public boolean before(AppContext app) {
		return true;
	}

	@Override
	public void after(AppContext app) {
		
		String atv = SDK.getAppAPI().getProperty(PublisherConf.APPID, "portalVersion");
		
		PublisherConf.PUBLISH_PORTAL_VERSION = atv;
		
		if(atv.equals("v3")) {
			
			/**读取发布portal使用xpages id**/
			String xtv = SDK.getAppAPI().getProperty(PublisherConf.APPID, "portalTemplateId_xpages");
			/**是否配置参数为空**/
			if("".equals(xtv.trim())) {
				// A blank template ID stops start-up with an AWSException, so version "v3"
				// requires this property.
				throw new AWSException("PAL门户默认xpages模版配置参数不允许为空");
			} else {
				PublisherConf.XPAGES_ID = xtv;
			}
			
			/**读取发布portal 页签**/
			String ptv = SDK.getAppAPI().getProperty(PublisherConf.APPID, "portalTabs");
			// A blank tabs value becomes an empty array. Otherwise the trimmed text must parse as
			// a JSON array, or start-up fails with an AWSException.
			if(!"".equals(ptv.trim())) {
				/**
				 * 如果配置标签为空则为容错，用户可以只有一个配置的首页。
				 */
				try {					
			        JSONArray array = JSON.parseArray(ptv.trim()); 
			        PublisherConf.PORTAL_TABS = array;
				} catch(Exception e) {					
					throw new AWSException("PAL门户Tab标签配置参数解析出错，请检查参数格式是否正确");
				}								
			} else {
				PublisherConf.PORTAL_TABS = new JSONArray();				
			}					
		}
		
	}

}
