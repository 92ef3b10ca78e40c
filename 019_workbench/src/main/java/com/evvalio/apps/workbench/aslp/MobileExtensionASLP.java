package com.evvalio.apps.workbench.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

/**
 * Builds the mobile top and bottom button bars from app properties, turning relative commands and
 * icons into full mobile URLs.
 */
public class MobileExtensionASLP implements ASLP 
{

	@Override
	@Meta(parameter = {
	})
	public ResponseObject call(Map<String, Object> params) 
	{
		ResponseObject responseObject = ResponseObject.newOkResponse();
		
		String topButtons = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "topButtons");
		String bottomButtons = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "bottomButtons");
		
		JSONArray topButtonArray = null;
		JSONArray bottomButtonArray = null;
		
		String sid = (String)params.get("sid");
		// A single try covers both arrays, so an error in the top buttons also skips the bottom
		// buttons. Anything built before the error is still returned.
		try {
			if(!UtilString.isEmpty(topButtons))
			{
				topButtonArray = JSON.parseArray(topButtons);
				for(int i=0;i<topButtonArray.size();i++)
				{
					JSONObject json = topButtonArray.getJSONObject(i);
					// Only "cmd=" URLs are rewritten. The action picks the "/r/w?" or "/r/jd?"
					// path, and other actions get no path prefix.
					if (json.containsKey("url")&&json.getString("url").startsWith("cmd="))
					{
						String filter = "";
						// A button with a cmd URL but no action throws here, which ends the rest
						// of the processing.
						if(json.getString("action").equals("openUrl"))
							filter = "/r/w?";
						else if(json.getString("action").equals("refreshTodoTask"))
							filter = "/r/jd?";
						// The sid is appended so the generated link runs in the caller's session.
						json.put("url",SDK.getConfAPI().getMobileUrl()+filter+json.getString("url")+"&sid="+sid);
					}
					
					if (json.containsKey("buttonIcon")&&json.getString("buttonIcon").startsWith("/"))
					{
						String buttonIcon = SDK.getConfAPI().getMobileUrl()+json.getString("buttonIcon");
						json.put("buttonIcon", buttonIcon);
					}
				}
			}
			
			if(!UtilString.isEmpty(bottomButtons))
			{
				bottomButtonArray = JSON.parseArray(bottomButtons); 
				for(int i=0;i<bottomButtonArray.size();i++)
				{
					JSONObject json = bottomButtonArray.getJSONObject(i);
					if (json.containsKey("url")&&json.getString("url").startsWith("cmd="))
					{
						String filter = "";
						if(json.getString("action").equals("openUrl"))
							filter = "/r/w?";
						else if(json.getString("action").equals("refreshTodoTask"))
							filter = "/r/jd?";
						json.put("url",SDK.getConfAPI().getMobileUrl()+filter+json.getString("url")+"&sid="+sid);
					}
					if (json.containsKey("buttonIcon")&&json.getString("buttonIcon").startsWith("/"))
					{
						String buttonIcon = SDK.getConfAPI().getMobileUrl()+json.getString("buttonIcon");
						json.put("buttonIcon", buttonIcon);
					}
				}
			}
			
		}
		catch (Exception e)
		{
			e.printStackTrace(System.err);
		}
		
		String debug = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "debug");
		
	    // Empty arrays stand in for missing or failed configs, so the client always receives both
	    // keys.
	    if(topButtonArray==null)
	    	topButtonArray = new JSONArray();
	    if(bottomButtonArray==null)
	    	bottomButtonArray = new JSONArray();
	    
	    responseObject.put("topButtons", topButtonArray);
	    responseObject.put("bottomButtons", bottomButtonArray);
	    
	    try {
	    	// Boolean.valueOf gives false for null or any value other than "true" ignoring case,
	    	// so debug is false unless set.
	    	boolean isDebug = Boolean.valueOf(debug);
		    responseObject.put("debug",isDebug);
	    }catch(Exception e)
	    {
	    	e.printStackTrace(System.err);
	    }
	    
	 
		
		return responseObject;
	}
}
