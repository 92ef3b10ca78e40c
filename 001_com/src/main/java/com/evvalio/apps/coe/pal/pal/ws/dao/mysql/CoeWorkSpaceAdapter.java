package com.evvalio.apps.coe.pal.pal.ws.dao.mysql;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  mysql适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace {

}
