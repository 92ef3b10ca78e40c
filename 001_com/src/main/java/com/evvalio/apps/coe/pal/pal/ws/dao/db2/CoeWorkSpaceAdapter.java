package com.evvalio.apps.coe.pal.pal.ws.dao.db2;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  db2适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace
{

}
