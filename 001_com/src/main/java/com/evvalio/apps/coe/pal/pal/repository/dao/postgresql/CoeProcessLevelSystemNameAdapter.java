/*
 * Inherits all behavior of CoeProcessLevelSystemName unchanged, adding no members.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao.postgresql;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelSystemName;

public class CoeProcessLevelSystemNameAdapter
  extends CoeProcessLevelSystemName
{}
