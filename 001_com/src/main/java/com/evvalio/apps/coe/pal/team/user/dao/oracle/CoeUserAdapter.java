/*
 * Empty subclass of CoeUser for the oracle package, inheriting everything unchanged.
 */
package com.evvalio.apps.coe.pal.team.user.dao.oracle;

import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;

public class CoeUserAdapter extends CoeUser {

}
