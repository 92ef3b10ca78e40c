/*
 * Turns stream message bodies between JSON and typed content objects, in both directions. The
 * first format parses a JSON string into a StreamContent type picked by streamType. The other two
 * build a typed object from separate fields and return it as a JSON string. When a link is given,
 * both paths normalize its scheme, resolve it through RuleAPI, pass it to
 * NetworkDataUtil.checkOuterUrl, and fetch the page with HtmlUnit to fill in its title and a
 * description of at most 300 characters.
 */
package com.evvalio.apps.network.helper;

import com.evvalio.apps.network.util.HttpUtil;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilJson;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.RuleAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gargoylesoftware.htmlunit.html.DomNodeList;
import com.gargoylesoftware.htmlunit.html.HtmlElement;
import com.gargoylesoftware.htmlunit.html.HtmlPage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 消息体格式化
 */

public class StreamContentHelper {
	private static final Logger LOGGER = LoggerFactory.getLogger(StreamContentHelper.class);
	
	/**
	 * Returns null when NetworkDataUtil.isJson rejects the input. The attachement list is taken
	 * out of the JSON before binding and set afterwards with setAttachement, so the returned
	 * object carries the list built here.
	 */
	public static StreamContent format(String streamContent,int streamType,UserContext ctx ){
		boolean isJson = NetworkDataUtil.isJson(streamContent);
		if(!isJson) return null;
		StreamContent sc = null;
		JSONObject json = JSONObject.parseObject(streamContent);
		List<AttachementFile> fileList = new ArrayList<AttachementFile>();
		// The value must be both non-null and a non-empty string. Each array element is converted
		// to an AttachementFile in order.
		if(json.get("attachement") != null && !UtilString.isEmpty(json.getString("attachement"))){
			JSONArray files = JSONArray.parseArray(UtilJson.optString(json, "attachement"));
			int len=files.size();
	    	for(int i=0;i<len;i++){
	    		AttachementFile file = JSONObject.toJavaObject(files.getJSONObject(i), AttachementFile.class);
				fileList.add(file);
	    	}
		}
		json.remove("attachement");
		//解析链接地址
		String link=UtilJson.optString(json, "link");
		String linkTitle=UtilJson.optString(json,"linkTitle");
		String linkDescription = "";
		if(!UtilString.isEmpty(link)){
			if(!link.startsWith("http://")&&!link.startsWith("https://")&&!link.startsWith("@portal")){
				link="http://"+link;
			}
			
			try {
				RuleAPI ruleApi = SDK.getRuleAPI();
				//支持表达式形式
				String actLink=ruleApi.executeAtScript(link, ctx);
				// Runs before the fetch. Any exception from here through the truncation jumps to
				// the catch block.
				NetworkDataUtil.checkOuterUrl(actLink);
				HtmlPage page=HttpUtil.getHtmlPage(actLink);
				
				//通过htmlunit 解析页面
				linkTitle = page.getTitleText();
				if(UtilString.isEmpty(linkTitle)){
					// This is the fallback title when the fetched page has no title text.
					linkTitle="查看详情";
				}
				//解析页面的简介信息
				//<meta name="description" content="您想要的土豆网~~~"/>
				DomNodeList<HtmlElement> metas = page.getDocumentElement().getElementsByTagName("meta");
				// The first meta tag whose name equals "description", ignoring case, supplies the
				// description. Any later matches are ignored.
				for(HtmlElement meta: metas){
					String name=meta.getAttribute("name");
					if(name.toLowerCase().equals("description")){
						linkDescription=meta.getAttribute("content");
						break;
					}
				}
				if(linkDescription==null){
					linkDescription=page.getBody().asNormalizedText();
				}
				// Shortens the description to 300 characters with a "..." suffix using
				// HttpUtil.getSubString.
				linkDescription=HttpUtil.getSubString(linkDescription, 300, "...");
				}catch(Exception e){
					LOGGER.error("异常信息", e);
					// On failure the title becomes the normalized link. The description keeps
					// whatever value it had before the exception.
					linkTitle=link;
			}
			json.put("link", link);
			json.put("linkTitle", linkTitle);
			json.put("linkDescription", linkDescription);
		}
		// Types 1, 2 and any unknown type bind to StreamContent, 3 binds to StreamContentNotice,
		// and 4 binds to StreamContentPraise.
		switch(streamType){
			case 1:
			case 2: sc = JSONObject.toJavaObject(json, StreamContent.class); break;
			case 3: sc = JSONObject.toJavaObject(json, StreamContentNotice.class); break;
			case 4: sc = JSONObject.toJavaObject(json, StreamContentPraise.class); break;
			default: sc = JSONObject.toJavaObject(json, StreamContent.class); break;
		}
		sc.setAttachement(fileList);
		return sc;
	}
	
	
	/**
	 * 数据内容格式化
	 */
	public static String format(int streamType, String content) {
		// Every optional field is empty and ctx is null. Because link is empty, no page is fetched
		// and ctx is never used.
		return format(streamType, content,"","","","","","","","","",null);
	}

	
	
	
	/**
	 * 数据内容格式化
	 */
	public static String format(int streamType, String content, String attachement, String link, String tags,
			String notifier, String notifierTeam , String title, String praisePeople, String praiseBadge, String pariseDefinition, UserContext ctx ) {
		// Starts from an empty object, but every switch branch replaces it with the serialized
		// content object.
		JSONObject json = new JSONObject();
		List<AttachementFile> fileList = new ArrayList<AttachementFile>();
		//校验文件格式
		if(NetworkDataUtil.isJson(attachement)){
			JSONArray fileArray = JSONArray.parseArray(attachement);
			if(fileArray != null){
				int len=fileArray.size();
				for(int i=0;i<len;i++){
					JSONObject obj = fileArray.getJSONObject(i);
					AttachementFile file = JSONObject.toJavaObject(obj, AttachementFile.class);
					// fileUUID is the file name without its last extension: "report.v2.pdf" gives
					// "report.v2", and a name with no dot is kept whole.
					String fileUUID = file.getFileName().lastIndexOf(".") < 0 ? file.getFileName() : file.getFileName().substring(0,file.getFileName().lastIndexOf("."));
					file.setFileUUID(fileUUID);
					// The file type is stored in lower case, so "PDF" becomes "pdf".
					file.setFileType(file.getFileType().toLowerCase());
					fileList.add(file);
				}
			}
		}
		
		//解析链接地址
		String linkTitle="";
		String linkDescription="";
		// Uses the same link resolution as the parsing format, but here linkTitle starts empty
		// instead of being read from the input.
		if(!UtilString.isEmpty(link)){
			if(!link.startsWith("http://")&&!link.startsWith("https://")&&!link.startsWith("@portal")){
				link="http://"+link;
			}
			
			try {
				RuleAPI ruleApi = SDK.getRuleAPI();
				//支持表达式形式
				String actLink=ruleApi.executeAtScript(link, ctx);
				NetworkDataUtil.checkOuterUrl(actLink);
				HtmlPage page=HttpUtil.getHtmlPage(actLink);
				
				//通过htmlunit 解析页面
				linkTitle = page.getTitleText();
				if(UtilString.isEmpty(linkTitle)){
					linkTitle="查看详情";
				}
				//解析页面的简介信息
				//<meta name="description" content="您想要的土豆网~~~"/>
				DomNodeList<HtmlElement> metas = page.getDocumentElement().getElementsByTagName("meta");
				for(HtmlElement meta: metas){
					String name=meta.getAttribute("name");
					if(name.toLowerCase().equals("description")){
						linkDescription=meta.getAttribute("content");
						break;
					}
				}
				if(linkDescription==null){
					linkDescription=page.getBody().asNormalizedText();
				}
				linkDescription=HttpUtil.getSubString(linkDescription, 300, "...");
				}catch(Exception e){
					LOGGER.error("异常信息", e);
					linkTitle=link;
			}
		}
		
		
		// Each branch fills a type-specific object, serializes it with fastjson and parses it
		// back, so the returned string holds the fields that type exposes. Types 1 and 2 use
		// StreamContentQuestion, 3 and 5 use a notice with a title, and 4 uses praise with its
		// people, badge and definition.
		switch (streamType) {
		//question
		case 1:
		case 2: StreamContent sc = new StreamContentQuestion();
				sc.setContent(content);
				// contentSize is the character count of content, so content must be non-null in
				// this branch.
				sc.setContentSize(content.length());
				sc.setLink(link);
				sc.setLinkTitle(linkTitle);
				sc.setLinkDescription(linkDescription);
				sc.setTags(tags);
				sc.setNotifier(notifier);
				sc.setNotifierTeam(notifierTeam);
				sc.setAttachement(fileList);
				json = JSONObject.parseObject(JSONObject.toJSONString(sc));
				break;
		//notice
		case 3: StreamContentNotice scn = new StreamContentNotice();
				scn.setContent(content);
				scn.setContentSize(content.length());
				scn.setLink(link);
				scn.setLinkTitle(linkTitle);
				scn.setLinkDescription(linkDescription);
				scn.setTags(tags);
				scn.setNotifier(notifier);
				scn.setNotifierTeam(notifierTeam);
				scn.setAttachement(fileList);
				scn.setTitle(title);
				json = JSONObject.parseObject(JSONObject.toJSONString(scn));
		        break;
		//praise
		case 4: StreamContentPraise scp = new StreamContentPraise();
				scp.setContent(content);
				scp.setContentSize(content.length());
				scp.setLink(link);
				scp.setLinkTitle(linkTitle);
				scp.setLinkDescription(linkDescription);
				scp.setTags(tags);
				scp.setNotifier(notifier);
				scp.setNotifierTeam(notifierTeam);
				scp.setAttachement(fileList);
				scp.setPraisePeople(praisePeople);
				scp.setPraiseBadge(praiseBadge);
				scp.setPariseDefinition(pariseDefinition);
				json = JSONObject.parseObject(JSONObject.toJSONString(scp));
				break;
		//notice
		case 5: StreamContentNotice snn = new StreamContentNotice();
				snn.setContent(content);
				snn.setContentSize(content.length());
				snn.setLink(link);
				snn.setLinkTitle(linkTitle);
				snn.setLinkDescription(linkDescription);
				snn.setTags(tags);
				snn.setNotifier(notifier);
				snn.setNotifierTeam(notifierTeam);
				snn.setAttachement(fileList);
				snn.setTitle(title);
				json = JSONObject.parseObject(JSONObject.toJSONString(snn));
				break;
		// Unlike the numbered types, this branch leaves contentSize unset.
		default: StreamContent sd = new StreamContent();
				 sd.setContent(content);
				 sd.setLink(link);
				 sd.setLinkTitle(linkTitle);
				 sd.setLinkDescription(linkDescription);
				 sd.setTags(tags);
				 sd.setNotifier(notifier);
				 sd.setNotifierTeam(notifierTeam);
				 sd.setAttachement(fileList);
				 json  = JSONObject.parseObject(JSONObject.toJSONString(sd));
			break;
		}

		return json.toString();
	}
	
	public static void main(String[] args) {
		
	}

}
