/*
 * Manual calls against the xpages app. main groups a fixed array into lines by a greedy rule and
 * prints them. The other two methods each fill a parameter map with the user's session id, call
 * one xpages ASLP service and print the ResponseObject.
 */
package com.evvalio.apps.addons.xpages.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.file.ReadDCFile;
import com.evvalio.bpms.util.Base64;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyAslpTest {
	public static void main(String[] args) {
		int[] array = new int[] { 4, 3, 1, 4, 1, 1, 4, 1, 1, 1, 1, 1, 3 };
		// Indices already pulled into an earlier line are recorded here, and the outer loop skips
		// them so each element lands in exactly one line.
		List<Integer> tempIndexs = new ArrayList<Integer>();
		List<List<Integer>> result = new ArrayList<List<Integer>>();

		for (int i = 0; i < array.length; i++) {
			if (!tempIndexs.contains(i)) {
				int lineSum = array[i];
				List<Integer> line = new ArrayList<Integer>();
				line.add(array[i]);
				// Only values under 4 take followers. The next consecutive values are added while
				// the sum stays at most 4 and the line has fewer than three items. The first value
				// that doesn't fit ends the line, and later values are not tried.
				if (lineSum < 4) {
					for (int j = i; j < array.length; j++) {
						if (j + 1 < array.length) {
							if (lineSum + array[j + 1] <= 4 && line.size() < 3) {
								// A line that holds a 2 is closed once it has two items.
								if (line.contains(2)) {
									if (line.size()==2) {
										break;
									}
								}
								lineSum += array[j + 1];
								line.add(array[j + 1]);
								tempIndexs.add(j + 1);
							} else {
								break;
							}
						}
					}
				}
				result.add(line);
			}
		}

		// For the sample array this prints [[4], [3, 1], [4], [1, 1], [4], [1, 1, 1], [1, 1],
		// [3]]. For example, index 10 starts [1, 1] and stops there, because adding the following
		// 3 would make the sum 5.
		System.out.println(result);
		
	}
	public static void createTemplateByContent(UserContext uc) {
		String content = "";
		try {
			String fileoldname = "0a53498d-899f-4ac4-9be0-564b8ba95e66.json";

			DCContext docfile = new DCContext(uc, DCProfileManager.getDCProfile("com.evvalio.apps.mydriver", "-myfile"),
					"com.evvalio.apps.mydriver", uc.getUID(), "201812", fileoldname);
			InputStream is = ReadDCFile.getInstance().read(docfile);
			ByteArrayOutputStream swapStream1 = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];// 缓存
			int rc = 0;
			// Copies the stored file into memory in 1024-byte chunks, then Base64-encodes it for
			// the content parameter.
			while ((rc = is.read(buf, 0, 1024)) > 0) {
				swapStream1.write(buf, 0, rc);
			}
			byte[] bytedata = swapStream1.toByteArray();// 文件转byte流
			content = new String(Base64.encode(bytedata));
			
		} catch (Exception e) {
		}
		// If reading the file throws, the exception is dropped and the service is still called
		// with content left as an empty string.
		AppAPI appAPI = SDK.getAppAPI();
		AppContext cmsApp = appAPI.getAppContext("com.evvalio.apps.addons.xpages");
		String aslp = "aslp://com.evvalio.apps.addons.xpages/createTemplateByContent";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", uc.getSessionId());
		params.put("content", content);
		params.put("overWriteFlag", "0");
		ResponseObject ro = appAPI.callASLP(cmsApp, aslp, params);
		System.out.println(ro);
	}

	public static void deleteTemplate(UserContext uc) {
		// The template is chosen by a fixed id, and only that id plus the session id are sent.
		String templateId = "172ec179-d9e1-4b8b-adfd-a1a53720c500";
		AppAPI appAPI = SDK.getAppAPI();
		AppContext cmsApp = appAPI.getAppContext("com.evvalio.apps.addons.xpages");
		String aslp = "aslp://com.evvalio.apps.addons.xpages/deleteTemplate";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sid", uc.getSessionId());
		params.put("templateId", templateId);
		ResponseObject ro = appAPI.callASLP(cmsApp, aslp, params);
		System.out.println(ro);
	}
}
