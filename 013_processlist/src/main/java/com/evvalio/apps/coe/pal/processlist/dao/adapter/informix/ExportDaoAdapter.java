/*
 * Loaded by ProcessListDaoFactory when the database provider is informix; inherits all behavior
 * unchanged.
 */
package com.evvalio.apps.coe.pal.processlist.dao.adapter.informix;

import com.evvalio.apps.coe.pal.processlist.dao.ProcessListExportDao;

public class ExportDaoAdapter extends ProcessListExportDao {
}
