/*
 * Loaded by ProcessListDaoFactory when the database provider is oscar; inherits all behavior
 * unchanged.
 */
package com.evvalio.apps.coe.pal.processlist.dao.adapter.oscar;

import com.evvalio.apps.coe.pal.processlist.dao.ProcessListExportDao;

public class ExportDaoAdapter extends ProcessListExportDao {
}
