/*
 * Inherits all behavior of PALRepository unchanged, adding no members.
 */
package com.evvalio.apps.coe.pal.pal.repository.dao.oracle;

import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;

public class CoeProcessLevelAdapter
  extends PALRepository
{}
