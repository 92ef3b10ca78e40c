/*
 * Empty CoeIni subclass that the factory loads when the provider is db2.
 */
package com.evvalio.apps.coe.pal.install.dao.db2;

import com.evvalio.apps.coe.pal.install.dao.CoeIni;

public class CoeIniAdapter extends CoeIni {
}
