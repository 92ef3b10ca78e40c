/*
 * Pushes a "read" item for a process instance to an external OA SOAP service and records the
 * outcome. It loads the publish row and one fixed task of the instance and builds a JSON payload
 * from the title, the task target's department and two links. It wraps that payload in a SOAP
 * envelope, posts it to the URL in the app property readurl, and parses the JSON held in the
 * reply's out element. A status of "true" stores one BO_ACT_DATAID row per returned entry, keeps a
 * per-instance counter row in BO_ACT_OA_REAL_TIME and writes a timing row to BO_EU_OA_READ_LOG.
 * Any other status writes one BO_EU_READ_COUNT failure row per requested user. Every insert uses
 * the one connection that finally closes.
 */
package com.evvalio.apps.coe.pal.publisher.alsp;

import com.evvalio.apps.coe.pal.datamigration.Utils.UtilUrl;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.ProcessInstance;
import com.evvalio.bpms.bpmn.engine.model.run.delegate.TaskInstance;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 接口
 */
public class SendOAReadAslp implements ASLP {

    /**
     * Never assigned in this class; SENDNUM takes the number of requested users instead.
     */
    private int sendTotal;

   /**
    * userIds is a comma-separated list of user IDs; type is copied into every record row, and the
    * value "单个账号推送" also marks earlier failure rows as pushed again.
    */
   @Meta(parameter = {"name:'processId',required:true,desc:'流程实例ID'", "name:'userIds',required:true,desc:'用户数据'", "name:'type',required:true,desc:'类型'"})
    @Override
    public ResponseObject call(Map<String, Object> inputValues) {
        // The connection is opened only after the inputs are read, and the finally block closes it
        // on every exit path.
        Connection conn = null;
        ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
        try {
            //获取参数
            String processId = String.valueOf(inputValues.get("processId"));//流程id
            String userIds = String.valueOf(inputValues.get("userIds"));//用户id
            String type = String.valueOf(inputValues.get("type"));//类型
            conn = DBSql.open();
            //根据流程id获取流程实例
            ProcessInstance instanceById = SDK.getProcessAPI().getInstanceById(processId);
            //查询流程发布数据
            BO bo_act_coe_publish = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH", true)
                    .addQuery("BINDID=", instanceById.getId()).addQuery("OPTIONTYPE IS NOT NULL", null)
                    .detail();
            //查询流程待办id
            String rs = "SELECT ID FROM WFH_TASK WHERE PROCESSINSTID = '" + instanceById.getId() + "' AND ACTIVITYDEFID = 'obj_c9e5a3144b200001b68cffa01ed0153e' ";
            // This is the task of this instance at one fixed activity definition; its target fills
            // the dept and user fields, and its ID goes into both links.
            String taskInd = DBSql.getString(rs);
            TaskInstance ta = SDK.getTaskAPI().getInstanceById(taskInd);
            String portalUrl = SDK.getPortalAPI().getPortalUrl();
            // Both links carry processInstId and taskInstId so that the receiving page can open
            // this exact task.
            String url = portalUrl + "/r/or?cmd=com.yili_process_page&oauthName=oauthLogin&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInd;
            String mobileurl = "https://bpm.oa.example:8088/portal/r/or?cmd=com.yili_process_page_phone&corpid=YOUR_CORP_ID&appAgentId=YOUR_AGENT_ID&oauthName=wechat&processInstId=" + instanceById.getId() + "&taskInstId=" + taskInd;

            // The date field is the current day in yyyy-MM-dd, taken at the moment of sending.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Timestamp endTime = new Timestamp(System.currentTimeMillis());
            // The LinkedHashMap keeps insertion order, so the serialized payload lists action
            // first and userList last.
            JSONObject jsonObjects = new JSONObject(new LinkedHashMap<>());
            jsonObjects.put("action", "read");
            jsonObjects.put("title", " " + bo_act_coe_publish.getString("PROCESS_TITLE") + "");
            jsonObjects.put("dept", SDK.getORGAPI().getDepartmentByUser(ta.getTarget()).getNo());
            jsonObjects.put("user", ta.getTarget());
            jsonObjects.put("date", sdf.format(endTime));//当前日期yyyy-MM-dd
            jsonObjects.put("remark", bo_act_coe_publish.getString("PROCESS_TITLE"));
            jsonObjects.put("status", "0");
            jsonObjects.put("dataid", instanceById.getId());
            jsonObjects.put("pcurl", url);
            jsonObjects.put("mobileurl", mobileurl);
            // The split gives the requested count, e.g. "a,b,c" gives 3, stored as FIR_NUMS and
            // later SENDNUM; an empty userIds still yields one element, the empty string.
            String[] resrt = userIds.split(",");
            long start_time = System.currentTimeMillis();
            BO bo_OA_read = new BO();
            bo_OA_read.set("FIR_NUMS", resrt.length);
            // START_TIME and the later timestamps are epoch milliseconds, so each *_TIME
            // difference is a duration in ms.
            bo_OA_read.set("START_TIME", start_time);
            jsonObjects.put("userList", userIds);
            // The JSON goes inside CDATA, so its quotes and braces are carried without XML
            // escaping.
            String xmlStr = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:web=\"webservices.oa.example\">\n" +
                    "   <soapenv:Header/>" +
                    "   <soapenv:Body>" +
                    "      <web:service>" +
                    "         <web:in0><![CDATA[" + jsonObjects + "]]>" +
                    "         </web:in0>" +
                    "      </web:service>" +
                    "   </soapenv:Body>" +
                    "</soapenv:Envelope>";

            String readurl = SDK.getAppAPI().getProperty("com.jalmevik.user.apps.yili.integration", "readurl");
            // 发送请求
            UtilUrl uc = new UtilUrl();
            // The reply is returned as raw text and parsed as XML below; a parse failure ends the
            // call early with an error response.
            String postSoap = uc.doPostSoap(readurl, xmlStr, "");
            //解析xml格式的数据
            Document document = null;
            // A parse failure is printed and returned to the caller as an error response.
            try {
                document = DocumentHelper.parseText(postSoap);
            } catch (DocumentException e) {
                e.printStackTrace();
                return ResponseObject.newErrResponse(e.getMessage());
            }
            // Each step descends one level of the expected Envelope/Body/serviceResponse/out path;
            // a missing element yields null, and the next call on it throws.
            Element rootElement = document.getRootElement();
            Element body = rootElement.element("Body");
            Element response = body.element("serviceResponse");
            Element out = response.element("out");
            // The text of out is itself a JSON object whose status and data fields decide the
            // branch below.
            String data = out.getData().toString();//<out>下的内容

            //将得到的字符串转换为json格式
            JSONObject jsonObject = JSON.parseObject(data);
            String datas = jsonObject.getString("data");
            // SUM_TIME is the round trip of the SOAP call, e.g. start 1000 and reply 1450 give
            // 450.
            long have_time = System.currentTimeMillis();
            bo_OA_read.set("HAVE_TIME", have_time);
            bo_OA_read.set("SUM_TIME", have_time - start_time);
            String status = jsonObject.getString("status");

            // Only the exact string "true" counts as success; a missing status or any other value
            // takes the failure branch.
            if ("true".equals(status)) {
                System.out.println("发送接口方法");
                JSONArray resultArray = JSONObject.parseArray(datas);
                long set_start_time = System.currentTimeMillis();
                bo_OA_read.set("SET_TIME", set_start_time);
                // An empty data array skips both the record rows and the counter row, but the
                // timing log below is still written.
                if (resultArray.size() > 0) {
                    System.out.println("resultArray=============" + resultArray);
                    List<BO> recordLists = new ArrayList<>();
                    long startTime2 = System.currentTimeMillis();//开始时间
                    for (int j = 0; j < resultArray.size(); j++) {
                        System.out.println("==============================");
                        JSONObject jsonObject2 = resultArray.getJSONObject(j);
                        // Each entry needs user and dataid; if either is absent, get returns null
                        // and toString throws.
                        String user = jsonObject2.get("user").toString();//收件人
                        String dataid = jsonObject2.get("dataid").toString();//数据 id
                        BO bo = new BO();
                        bo.set("TITLE", instanceById.getTitle());//标题
                        bo.set("PROCESSID", instanceById.getId());//流程实例ID
                        bo.set("USER_ID", user);//用户userid
                        // The department is fetched twice and stored only when it is non-empty, so
                        // USERDEP stays unset otherwise.
                        if (UtilString.isNotEmpty(SDK.getORGAPI().getUser(user).getDepartmentId())) {
                            bo.set("USERDEP", SDK.getORGAPI().getUser(user).getDepartmentId());//用户部门
                        }
                        bo.set("DATAID", dataid);//OA数据id
                        bo.set("RESULT", status);//发送结果
                        bo.set("SENDTYPE", "1");
                        bo.set("READSTATE", "未读");
                        bo.set("TYPE", type);
                        recordLists.add(bo);
                    }
                    // All rows are inserted in one batch on conn, under the user context of the
                    // instance's creator.
                    SDK.getBOAPI().create("BO_ACT_DATAID", recordLists, instanceById, UserContext.fromUID(instanceById.getCreateUser()), conn);
                    long endTime2 = System.currentTimeMillis();//结束时间
                    // Integer division truncates, e.g. 1999 ms prints as 1 second.
                    System.err.println(instanceById.getTitle() + "批量插入OA待阅数据====>用时：" + (endTime2 - startTime2) / 1000 + "秒");//单位s秒
                    //新增中间表数据
                    BO oa_real_time = (BO) SDK.getBOAPI().query("BO_ACT_OA_REAL_TIME")
                            .addQuery("PROCESSID=", instanceById.getId())
                            .detail();
                    // The count covers every SENDTYPE '1' row of this instance, including rows
                    // from earlier calls, so it is a running total for the instance.
                    String sqly = "SELECT COUNT(1) FROM BO_ACT_DATAID WHERE PROCESSID=? AND SENDTYPE='1'";
                    int mapsy = DBSql.getInt(sqly, new Object[]{instanceById.getId()});
                    // An existing counter row only gets SENDNUMSJ refreshed; otherwise a new row
                    // is created with the applicant, the title and both counts.
                    if (oa_real_time != null) {
                        String sqly1 = "UPDATE BO_ACT_OA_REAL_TIME SET SENDNUMSJ='" + mapsy + "'" + "WHERE PROCESSID ='" + instanceById.getId() + "'";
                        DBSql.update(sqly1);
                    } else {
                        //查询流程主表的申请人
                        BO publishbo = (BO) SDK.getBOAPI().query("BO_ACT_COE_PUBLISH").bindId(instanceById.getId()).detail();
                        // APPLYUSERNAME from the publish row is stored unchanged in USREID.
                        String user = publishbo.getString("APPLYUSERNAME");//申请人UserId
                        BO realTimeBO = new BO();
                        realTimeBO.set("USREID", user);
                        realTimeBO.set("DEPID", "");
                        realTimeBO.set("BUNAME", "");
                        realTimeBO.set("TITLE", instanceById.getTitle());
                        realTimeBO.set("PROCESSID", instanceById.getId());
                        // A new row starts SENDNUMSJ at mapsy, the count of inserted rows.
                        realTimeBO.set("SENDNUMSJ", mapsy);
                        // SENDNUM is the number of users the read item was sent to.
                        realTimeBO.set("SENDNUM", resrt.length);
                        SDK.getBOAPI().create("BO_ACT_OA_REAL_TIME", realTimeBO, instanceById, UserContext.fromUID(instanceById.getCreateUser()), conn);
                    }
                }
                // SET_SUM_TIME spans from the start of record handling to this point, so it
                // includes the inserts and the counter update.
                long set_end_time = System.currentTimeMillis();
                bo_OA_read.set("SET_END_TIME", set_end_time);
                bo_OA_read.set("SET_SUM_TIME", set_end_time - set_start_time);
                bo_OA_read.set("PROCESS_ID", instanceById.getId());
                // This log row is written once per successful call, even when no record rows were
                // created.
                SDK.getBOAPI().create("BO_EU_OA_READ_LOG", bo_OA_read, instanceById, UserContext.fromUID(instanceById.getCreateUser()), conn);
                if ("单个账号推送".equals(type)) {
                    // NAME is compared with the whole userIds string, so only failure rows
                    // recorded with exactly that value, such as a single ID, are updated.
                    DBSql.update("UPDATE BO_EU_READ_COUNT SET RESULT = '已重新推送' WHERE PROCESSID = ? AND NAME = ?", new Object[]{instanceById.getId(), userIds});
                }
            } else {
                // In the failure branch each requested ID gets one row with RESULT "待处理"; in the
                // catch path NAME takes the whole userIds string instead of the single ID.
                List<String> idList = Arrays.asList(resrt);
                BO bo = null;
                List<BO> recordFailLists = new ArrayList<>();
                // The size is zero only when userIds consists solely of commas, e.g. ",,", because
                // split drops trailing empty strings.
                if (idList.size() > 0) {
                    for (String userId : idList) {
                        System.out.println(instanceById.getTitle() + "待阅推送失败：" + userId);
                        //统一记录推送失败数据
                        try {
                            bo = new BO();
                            bo.set("TITLE", instanceById.getTitle());//标题
                            bo.set("NAME", userId);//用户userid
                            bo.set("TYPE", type);//类型
                            bo.set("RESULT", "待处理");
                            bo.set("PROCESSID", instanceById.getId());//流程实例ID
                            bo.set("DEPNAME", "");//部门名称
                            recordFailLists.add(bo);
                        } catch (Exception e) {
                            bo = new BO();
                            bo.set("TITLE", instanceById.getTitle());//标题
                            bo.set("NAME", userIds);//传入的用户
                            bo.set("TYPE", type);//类型
                            bo.set("RESULT", "待处理");
                            bo.set("PROCESSID", instanceById.getId());//流程实例ID
                            bo.set("DEPNAME", "");//部门名称
                            recordFailLists.add(bo);
                        }
                    }
                    // The failure rows are inserted in one batch on the shared connection under
                    // the creator's context.
                    SDK.getBOAPI().create("BO_EU_READ_COUNT", recordFailLists, instanceById, UserContext.fromUID(instanceById.getCreateUser()), conn);
                }
            }
        } catch (AWSDataAccessException e) {
            // Only AWSDataAccessException becomes an error response; any other exception, such as
            // a JSON parse failure, leaves the method once finally has closed conn.
            e.printStackTrace();
            ro = ResponseObject.newErrResponse(e.getMessage());
        } finally {
            DBSql.close(conn);
        }
        // This line prints only on a normal finish or after a caught data-access error.
        System.out.println("调用结束===============================");
        return ro;
    }

}
