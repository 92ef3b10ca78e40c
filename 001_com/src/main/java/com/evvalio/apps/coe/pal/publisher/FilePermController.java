/*
 * Maps the filePermissionApplication action to a FilePermWeb built for the calling user, passes
 * palVersionId through and returns that object's string result unchanged.
 */
package com.evvalio.apps.coe.pal.publisher;

import com.evvalio.apps.coe.pal.publisher.client.web.FilePermWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class FilePermController {

	@Mapping("com.evvalio.apps.coe.pal.publisher.filePermissionApplication")
	public  String filePermissionApplication(UserContext me,String palVersionId) {
		FilePermWeb web = new FilePermWeb(me);
		return web.filePermissionApplication(palVersionId);
		
	}

}
