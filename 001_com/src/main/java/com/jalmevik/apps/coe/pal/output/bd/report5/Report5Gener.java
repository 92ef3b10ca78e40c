/*
 * Report generator whose execute returns an OK response holding only the entries of its own
 * GenerLogExd log; the task model, wizard data and file context it receives are not read.
 */
package com.jalmevik.apps.coe.pal.output.bd.report5;

import com.evvalio.apps.coe.pal.pal.output.extend.GenerLogExd;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.fs.DCContext;

public class Report5Gener {
	
	public static boolean isRunning = false;
	public static final Object _lock = new Object();
	
	GenerLogExd log = new GenerLogExd();

	public ResponseObject execute(OutputTaskModel model, String wizardJsonData, DCContext dcContext) {
		return ResponseObject.newOkResponse().put("logs", log.logs()); 
	}

}
