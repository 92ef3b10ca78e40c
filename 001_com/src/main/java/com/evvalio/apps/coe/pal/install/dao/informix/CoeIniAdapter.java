/*
 * Empty CoeIni subclass that the factory loads when the provider is informix.
 */
package com.evvalio.apps.coe.pal.install.dao.informix;

import com.evvalio.apps.coe.pal.install.dao.CoeIni;

public class CoeIniAdapter extends CoeIni {
}
