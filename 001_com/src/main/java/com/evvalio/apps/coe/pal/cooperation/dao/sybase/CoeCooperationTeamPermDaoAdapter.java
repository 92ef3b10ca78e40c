/*
 * Subclass of CoeCooperationTeamPermDao that adds no members and inherits all its behavior
 * unchanged.
 */
package com.evvalio.apps.coe.pal.cooperation.dao.sybase;

import com.evvalio.apps.coe.pal.cooperation.dao.CoeCooperationTeamPermDao;

public class CoeCooperationTeamPermDaoAdapter extends CoeCooperationTeamPermDao {


}
