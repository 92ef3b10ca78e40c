package com.evvalio.apps.coe.pal.portal.dao.mysql;

import com.evvalio.apps.coe.pal.portal.dao.CoENavChannelDao;

/**
 * mysql的门户dao，使用CoENavChannelDao的全部实现
 */
public class CoENavChannelAdapter extends CoENavChannelDao {

}
