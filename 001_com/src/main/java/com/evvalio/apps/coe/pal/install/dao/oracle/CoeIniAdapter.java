/*
 * Empty CoeIni subclass that the factory loads when the provider is oracle.
 */
package com.evvalio.apps.coe.pal.install.dao.oracle;

import com.evvalio.apps.coe.pal.install.dao.CoeIni;

public class CoeIniAdapter extends CoeIni {
}
