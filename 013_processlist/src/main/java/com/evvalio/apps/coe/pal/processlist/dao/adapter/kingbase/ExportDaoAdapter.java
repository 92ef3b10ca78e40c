/*
 * Loaded by ProcessListDaoFactory when the database provider is kingbase; inherits all behavior
 * unchanged.
 */
package com.evvalio.apps.coe.pal.processlist.dao.adapter.kingbase;

import com.evvalio.apps.coe.pal.processlist.dao.ProcessListExportDao;

public class ExportDaoAdapter extends ProcessListExportDao {
}
