/*
 * Builds the export DAO for the configured database by loading a provider-specific adapter class
 * through reflection and handing that class to the base DaoFactory.
 */
package com.evvalio.apps.coe.pal.processlist.dao.factory;

import com.evvalio.apps.coe.pal.processlist.dao.ProcessListExportDao;
import com.evvalio.bpms.commons.database.DaoFactory;
import com.evvalio.bpms.server.conf.server.AWSServerConf;
import com.evvalio.bpms.util.ClassReflect;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessListDaoFactory extends DaoFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessListDaoFactory.class);

    private final static String DAO_ADAPTER_CLASSPATH = "com.evvalio.apps.coe.pal.processlist.dao.adapter.";

    public static String EXPORT_DAO_ADAPTER = "ExportDaoAdapter";

    public static ProcessListExportDao createExportDao() {
        Class<?> adapterClass;
        try {
            // The class name joins the adapter package, the provider name and the adapter name, so
            // a provider value of mysql resolves to
            // com.evvalio.apps.coe.pal.processlist.dao.adapter.mysql.ExportDaoAdapter.
            adapterClass = ClassReflect.forName(DAO_ADAPTER_CLASSPATH + AWSServerConf.getDatabaseProvider() + "." + EXPORT_DAO_ADAPTER, "com.evvalio.apps.coe.pal.processlist");
            return (ProcessListExportDao) DaoFactory.create(adapterClass);
        } catch (ClassNotFoundException e) {
            LOGGER.error(e.getMessage(), e);
            // A provider with no matching adapter package is only logged, and the caller receives
            // null instead of a DAO.
            return null;
        }
    }

}
