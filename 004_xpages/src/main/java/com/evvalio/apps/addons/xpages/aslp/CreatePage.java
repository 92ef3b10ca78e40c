/*
 * ASLP implementation whose call accepts any parameter map and returns null instead of a
 * ResponseObject.
 */
package com.evvalio.apps.addons.xpages.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;

import java.util.Map;

public class CreatePage implements ASLP {

	@Override
	public ResponseObject call(Map<String, Object> params) {
		
		return null;
	}
}
