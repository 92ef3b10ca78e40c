/*
 * Subclass of CoeCooperationRoleDao that adds no members and inherits all its behavior unchanged.
 */
package com.evvalio.apps.coe.pal.cooperation.dao.sybase;

import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationRoleDao;

public class CoeCooperationRoleAdapter extends CoeCooperationRoleDao {


}
