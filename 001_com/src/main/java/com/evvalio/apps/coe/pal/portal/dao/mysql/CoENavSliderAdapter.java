package com.evvalio.apps.coe.pal.portal.dao.mysql;

import com.evvalio.apps.coe.pal.portal.dao.CoENavSliderDao;

/**
 * mysql的门户dao，使用CoENavSliderDao的全部实现
 */
public class CoENavSliderAdapter extends CoENavSliderDao {

}
