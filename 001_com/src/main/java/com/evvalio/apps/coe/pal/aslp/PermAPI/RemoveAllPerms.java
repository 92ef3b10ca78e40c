/*
 * Calls TeamPermAPIManager.removeAllPerms without reading params. An AWSDataAccessException
 * becomes an error response carrying the exception's toString text, and any other exception
 * escapes call.
 */
package com.evvalio.apps.coe.pal.aslp.PermAPI;

import com.evvalio.apps.coe.pal.teamwork.TeamPermAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.exception.AWSDataAccessException;

import java.util.Map;

public class RemoveAllPerms implements ASLP
{

    public ResponseObject call(Map<String, Object> params)
    {
        try
        {
            TeamPermAPIManager.getInstance().removeAllPerms();
        }
        catch (AWSDataAccessException e)
        {
            e.printStackTrace();
            return ResponseObject.newErrResponse(e + "");
        }
        return ResponseObject.newOkResponse();
    }
}
