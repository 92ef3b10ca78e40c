package com.evvalio.apps.coe.pal.pal.ws.dao.sqlserver;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  sqlserver适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace {

}
