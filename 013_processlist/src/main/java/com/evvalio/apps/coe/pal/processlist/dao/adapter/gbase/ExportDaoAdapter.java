/*
 * Loaded by ProcessListDaoFactory when the database provider is gbase; inherits all behavior
 * unchanged.
 */
package com.evvalio.apps.coe.pal.processlist.dao.adapter.gbase;

import com.evvalio.apps.coe.pal.processlist.dao.ProcessListExportDao;

public class ExportDaoAdapter extends ProcessListExportDao {
}
