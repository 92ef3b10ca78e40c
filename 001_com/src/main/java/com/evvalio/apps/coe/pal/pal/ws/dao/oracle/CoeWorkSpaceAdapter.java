package com.evvalio.apps.coe.pal.pal.ws.dao.oracle;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  oracle适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace {
	
}
