/*
 * Handles a service call for one process instance by loading its publish header row and three
 * child row lists keyed by BINDID, then building the list of user IDs to send to. When SEND_SCOP
 * is "1", the recipients are every open user except one fixed ID and the members of three
 * role-based lists. Otherwise ProcessEndAfterEvent.getSendList chooses them, with the same pubjson
 * object passed to every such call. The connection opened at the start is shared by the child
 * queries and the open-user query, and is closed in finally. The response stays the initial
 * warning unless an exception replaces it with an error carrying its message.
 */
package com.evvalio.apps.coe.pal.publisher.alsp;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.publisher.pubEvent.ProcessEndAfterEvent;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 接口
 */
public class SendKMSAslp implements ASLP {

   /**
    * Both inputs are read through String.valueOf, so a missing key becomes the text "null" here
    * rather than failing at this point.
    */
   @Meta(parameter = {"name:'processId',required:true,desc:'流程实例ID'", "name:'sid',required:true,desc:'sid'"})
    @Override
    public ResponseObject call(Map<String, Object> inputValues) {
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
        BO bo_act_coe_publish;
        List<BO> bo_act_coe_publish_c;
        List<BO> bo_act_coe_publish_n;
        List<BO> bo_act_coe_publish_s;

        Connection conn = DBSql.open();
        try {
            String processId = String.valueOf(inputValues.get("processId"));
            String sid = String.valueOf(inputValues.get("sid"));
            // Only the row whose OPTIONTYPE is set is taken; getString is later called on it, so a
            // missing row ends in an exception that the outer catch turns into an error response.
            bo_act_coe_publish = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH",true)
                                    .addQuery("BINDID=", processId).addQuery("OPTIONTYPE IS NOT NULL", null)
                                    .detail();
            // The three child lists run on the shared connection; the _s list drives the stop-file
            // loop at the end.
            bo_act_coe_publish_n = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N",true)
                    .connection(conn)
                    .addQuery("BINDID=",processId).list();
            bo_act_coe_publish_c = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C",true)
                    .connection(conn)
                    .addQuery("BINDID=",processId).list();
            bo_act_coe_publish_s = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S",true)
                    .connection(conn)
                    .addQuery("BINDID=",processId).list();
            JSONArray filed = new JSONArray(new LinkedList<>());
            String wsId = "";
            ProcessInstance instanceById1 = SDK.getProcessAPI().getInstanceById(processId);
            ProcessEndAfterEvent wsCia = new ProcessEndAfterEvent();
            JSONObject pubjson = new JSONObject();

            String new_uid = "";
            String o = new_uid;
            ArrayList<String> sendList = new ArrayList<>();
            // SEND_SCOP "1" selects the broad audience; any other value, including null, goes to
            // getSendList.
            if ("1".equals(bo_act_coe_publish.getString("SEND_SCOP"))) {
                //排除这三个角色的用户，向其余在职用户发送
                ArrayList<String> north = new ArrayList<>();
                // Each getUser failure is swallowed, leaving that list empty, so that role's users
                // are simply not excluded.
                try {
                    north = wsCia.getUser(pubjson,"5bc3a2dc-3bd2-4376-bcc3-5612e28e55fe","0",processId);

                } catch (Exception e) {
                }
                ArrayList<String> center = new ArrayList<>();
                try {
                    center = wsCia.getUser(pubjson,"e79281b1-2f81-4895-b30e-9f96e9ad0e2c","0",processId);

                } catch (Exception e) {
                }
                ArrayList<String> south = new ArrayList<>();
                try {
                    south = wsCia.getUser(pubjson,"65048aee-157f-49f2-a2dc-5903dd26f519","0",processId);

                } catch (Exception e) {
                }
                // CLOSED = '0' limits candidates to open accounts; each is then dropped if it
                // equals the fixed ID or appears in any of the three lists, e.g. a user only in
                // center is still skipped.
                List<RowMap> mapsl = DBSql.getMaps(conn,"SELECT USERID FROM ORGUSER WHERE CLOSED = '0'", new Object[0]);

                for (RowMap rowMap : mapsl) {
                    String userId = rowMap.getString("USERID");
                    if ("10033643".equals(userId)) {
                        continue;
                    }
                    if (north.contains(userId) || center.contains(userId) || south.contains(userId)) {
                        continue;
                    }
                    sendList.add(userId);
                }
            } else {
                sendList = wsCia.getSendList(instanceById1,bo_act_coe_publish,pubjson);
            }
            // The IDs are comma-joined, e.g. ["u1","u2"] gives "u1,u2", and an empty list gives
            // "".
            new_uid = String.join(",", sendList);
            int m = 0;
            // Each stop row's STOPFILEID is added to filed and resolved through
            // PALRepositoryCache; if the cache returns null, getExt4 throws NullPointerException,
            // which the outer catch turns into an error response.
            for (BO bo : bo_act_coe_publish_s) {
                String publishfileid_stop = bo.getString("STOPFILEID");
                filed.add(publishfileid_stop);
                PALRepositoryModel plmodel = (PALRepositoryModel) PALRepositoryCache.getCache().get(publishfileid_stop);
                String ext4 = plmodel.getExt4();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getMessage());
        } finally {
            // Closing in finally releases the connection on both success and error.
            DBSql.close(conn);
        }
        return ro;
    }
}
