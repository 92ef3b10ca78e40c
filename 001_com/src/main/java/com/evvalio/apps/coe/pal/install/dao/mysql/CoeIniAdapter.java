/*
 * Empty CoeIni subclass that the factory loads when the provider is mysql.
 */
package com.evvalio.apps.coe.pal.install.dao.mysql;

import com.evvalio.apps.coe.pal.install.dao.CoeIni;

public class CoeIniAdapter extends CoeIni {
}
