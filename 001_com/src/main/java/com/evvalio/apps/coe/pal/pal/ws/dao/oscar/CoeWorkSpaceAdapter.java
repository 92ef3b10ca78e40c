package com.evvalio.apps.coe.pal.pal.ws.dao.oscar;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  oscar适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace {
	
}
