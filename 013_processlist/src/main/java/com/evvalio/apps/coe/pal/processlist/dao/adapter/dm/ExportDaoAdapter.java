/*
 * Loaded by ProcessListDaoFactory when the database provider is dm; inherits all behavior
 * unchanged.
 */
package com.evvalio.apps.coe.pal.processlist.dao.adapter.dm;

import com.evvalio.apps.coe.pal.processlist.dao.ProcessListExportDao;

public class ExportDaoAdapter extends ProcessListExportDao {
}
