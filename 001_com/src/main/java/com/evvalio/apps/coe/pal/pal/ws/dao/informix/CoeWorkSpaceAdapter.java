package com.evvalio.apps.coe.pal.pal.ws.dao.informix;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;

/**
 *@describe  informix适配器
 */
public class CoeWorkSpaceAdapter extends CoeWorkSpace {

}
