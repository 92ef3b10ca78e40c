package com.evvalio.apps.coe.pal.portal.dao.mysql;

import com.evvalio.apps.coe.pal.portal.dao.CoENavButtonDao;

/**
 * mysql的门户dao，使用CoENavButtonDao的全部实现
 */
public class CoENavButtonAdapter extends CoENavButtonDao {

}
