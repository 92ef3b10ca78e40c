package com.evvalio.apps.coe.pal.pal.ws.dao.postgresql;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  postgresql适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace {

}
