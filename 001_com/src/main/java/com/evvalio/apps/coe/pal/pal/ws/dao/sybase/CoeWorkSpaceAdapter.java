package com.evvalio.apps.coe.pal.pal.ws.dao.sybase;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  sybase适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace {

}
