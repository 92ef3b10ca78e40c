/*
 * Empty subclass of CoeUser for the db2 package, inheriting everything unchanged.
 */
package com.evvalio.apps.coe.pal.team.user.dao.db2;

import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;

public class CoeUserAdapter extends CoeUser {
	
	
}
