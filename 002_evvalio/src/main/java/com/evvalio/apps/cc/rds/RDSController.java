/*
 * Routes RDS connector actions to a new RDSAdapter built from the calling user's context: home
 * page, connection info, tables, fields and SQL refresh. Each request gets its own adapter, so no
 * adapter state is shared between requests. The first four return the adapter's string unchanged
 * and let exceptions propagate. Refresh instead catches them and returns an error response holding
 * the exception message.
 */
package com.evvalio.apps.cc.rds;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.exception.CCException;

@Controller
public class RDSController {

    @Mapping("com.evvalio.apps.cc.connector.rds_home_page")
    public String rdsHomePage(UserContext me, RequestParams params) {
        RDSAdapter web = new RDSAdapter(me);
        return web.homePage(params);
    }

    @Mapping("com.evvalio.apps.cc.connector.rds_get_info")
    public String getRdsInfo(UserContext me, RequestParams params) {
        RDSAdapter web = new RDSAdapter(me);
        return web.getRdsInfo(params);
    }

    @Mapping("com.evvalio.apps.cc.connector.rds_get_tables")
    public String getRdsTables(UserContext me, RequestParams params) {
        RDSAdapter web = new RDSAdapter(me);
        return web.getRdsTables(params);
    }

    @Mapping("com.evvalio.apps.cc.connector.rds_get_fields")
    public String getTableFields(UserContext me, RequestParams params) {
        RDSAdapter web = new RDSAdapter(me);
        return web.getTableFields(params);
    }

    @Mapping("com.evvalio.apps.cc.connector.rds_refresh")
    public String refreshSQL(UserContext me, RequestParams params) {
        // Starts as an ok response and is returned only after err() has set the failure message.
        ResponseObject errorObject = ResponseObject.newOkResponse();
        try {
            RDSAdapter web = new RDSAdapter(me);
            return web.refreshSQL(params);
        } catch (CCException | IllegalArgumentException ee) {
            ee.printStackTrace();
            errorObject.err(ee.getMessage());
            return errorObject.toString();
        }catch (Exception e){
            e.printStackTrace();
            errorObject.err(e.getMessage());
            return errorObject.toString();
        }

    }

}
