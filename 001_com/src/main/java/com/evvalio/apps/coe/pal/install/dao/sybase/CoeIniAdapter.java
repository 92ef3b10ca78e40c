/*
 * Subclasses CoeIni with no added members, so it behaves exactly as CoeIni.
 */
package com.evvalio.apps.coe.pal.install.dao.sybase;

import com.evvalio.apps.coe.pal.install.dao.CoeIni;

public class CoeIniAdapter extends CoeIni {
}
