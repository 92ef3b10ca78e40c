/*
 * A scheduled job that turns the manual (.doc) of each published repository entry's newest publish
 * task into an online document and records the outcome per entry in BO_EU_PAL_OUTPUTREPORT.
 * execute opens an admin session through SSO, reads every published entry, finds the newest
 * publish task for each, and hands entry id, task id and session to outputReportPreview.
 * outputReportPreview skips entries that already have a success row. Otherwise it finds the task's
 * .doc file, calls the onlinedoc convert and preview ASLP services, and builds one BO whose RESULT
 * and FILEURL reflect whichever branch was taken. Its finally block then updates the entry's
 * report row or creates one.
 */
package com.evvalio.apps.coe.pal.publisher.extend;

import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class PAlOnlinedocFileConvertJob implements IJob {
    private UserContext _uc;

    @Override
    public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
        System.err.println("文件转换开始====>");
        // Only entries flagged ISPUBLISH = '1' are read here; outputReportPreview checks the same
        // flag again from its own query.
        String sql = "select ID,PLNAME from App_Act_Coe_Pal_Repository where ISPUBLISH ='1'";
        SSOUtil ssoUtil = new SSOUtil();
        String portalUrl = SDK.getPortalAPI().getPortalUrl();
        // The admin session id is used twice: it is passed as the sid of the convert call, and the
        // UserContext built from it supplies the DC context and the preview sid.
        String session = ssoUtil.registerClientSessionNoPassword("admin", "cn", portalUrl, "pc");
        UserContext _uc = UserContext.fromSessionId(session);

        List<RowMap> maps = DBSql.getMaps(sql, new Object[]{});
        for (RowMap rowMap : maps) {
            String plId = rowMap.getString("ID");
            String PLNAME = rowMap.getString("PLNAME");
            // The inner query sorts this entry's publish rows by CREATEDATE descending, and rownum
            // = 1 keeps only the newest, so only the latest publish task of each entry is
            // converted.
            String sqls = "select taskId from (select * from BO_ACT_COE_PUBLISH_N where PUBLISHFILEID = '" + plId + "' order by CREATEDATE desc) where rownum = 1";
            String taskId = DBSql.getString(sqls);
            // The bind id of that newest task is read only so it can be compared with the fixed
            // instance id below.
            String sqld = "SELECT BINDID FROM BO_ACT_COE_PUBLISH_N WHERE TASKID = '" + taskId + "'";
            String bindid = DBSql.getString(sqld);
            // tasks bound to this particular instance are not converted
            if("7964be16-dc8b-41b1-a10a-bc8a84885074".equals(bindid)){
                continue;
            }
            // An exception from one entry is swallowed here, so the loop still goes on to the
            // remaining entries.
            try {
                outputReportPreview(_uc,session,taskId,plId);
            }catch (Exception e){

            }
        }
        System.err.println("文件转换结束====>");
    }


    public void outputReportPreview(UserContext _uc, String session, String taskId, String palId) {
        // A report row for this PLID whose RESULT already holds the success text ends the method
        // with nothing written, so later runs do not convert it again. Rows holding any failure
        // text do not match, so those entries are retried on each run.
        String sqlt = "SELECT * FROM BO_EU_PAL_OUTPUTREPORT WHERE PLID = '" + palId + "' AND RESULT = '手册转换成功！'";
        RowMap maps = DBSql.getMap(sqlt, new Object[]{});
        if (null != maps){
            return;
        }
        BO bo=new BO();
        String sql = "select * from App_Act_Coe_Pal_Repository where id = '" + palId + "' ";
        RowMap map = DBSql.getMap(sql, new Object[]{});
        if (null != map) {
            String ispulish = map.getString("ISPUBLISH");
            String PLNAME = map.getString("PLNAME");
            String methodid = map.getString("PLMETHODID");
            String plparid = map.getString("PLPARENTID");
            // Only published entries of these four method ids go on; for any other entry no report
            // row is written, because the finally block sits inside this branch.
            if ("1".equals(ispulish) && ("control.policy".equals(methodid) || "data.form".equals(methodid) || "process.epc".equals(methodid) || "process.flowchart".equals(methodid))) {
                try {
                    bo.set("PLNAME", map.getString("PLNAME"));
                    bo.set("PLID", palId);
                    bo.set("TASKID", taskId);
                    // The parent name comes from the repository cache; when the parent is not
                    // cached, FRNAME stays unset.
                    PALRepositoryModel prmodel = PALRepositoryCache.getCache().get(plparid);
                    if (prmodel != null) {
                        bo.set("FRNAME", prmodel.getName());
                    }
                    bo.set("PLVERSION", map.getString("PLVER"));
                    bo.set("PLMETHODID", map.getString("PLMETHODID"));
                    OutputTask outputTask = new OutputTask();
                    OutputTaskModel taskReportById = outputTask.getTaskReportById(taskId);
                    ResponseObject result = ResponseObject.newOkResponse();
                    if (taskReportById != null) {
                        // The output folder of the task is located by its workspace id, task id
                        // and output profile id.
                        UtilFile filePath = OutputAPIManager.getInstance().getFilePath(taskReportById.getWsId(), taskId, taskReportById.getProfileId());
                        if (filePath.exists()) {
                            File[] fileList = filePath.listFiles();
                            // An existing but empty folder matches no branch below, so the finally
                            // block saves the BO without any RESULT.
                            if (fileList.length > 0) {

                                File docFile = null;
                                // Picks the first regular file whose text after the last dot is
                                // exactly "doc". For example "a.doc" matches, but "a.docx" and
                                // "a.DOC" do not. A name with no dot is compared whole, because
                                // lastIndexOf gives -1 and the substring then starts at 0.
                                for (File temp : fileList) {
                                    if (temp.isFile()) {
                                        String name2 = temp.getName();
                                        String name = name2.substring(name2.lastIndexOf(".") + 1);
                                        if ("doc".equals(name)) {
                                            docFile = temp;
                                            break;
                                        }
                                    }
                                }

                                if (docFile == null) {
                                    bo.set("RESULT", "模型没有手册文件_1！");
                                    result = ResponseObject.newErrResponse("没有手册文件！");
                                } else if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {

                                    OutputAppProfile appFile = OutputAppManager.getProfile(taskReportById.getProfileId());
                                    String sourceAppId = appFile.getAppContext().getId();
                                    String filename = docFile.getName();
                                    System.err.println("开始转换===>" + filename + "===>" + sourceAppId);
                                    // The DC context points at the .doc file inside the "output"
                                    // area of the profile's app, keyed by workspace id and task
                                    // id. The same context object is passed to both the convert
                                    // call and the preview call.
                                    DCContext sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, taskReportById.getWsId(), taskId, filename);
                                    String aslp = "aslp://com.evvalio.apps.addons.onlinedoc/fileConvert";
                                    HashMap<String, Object> addrParams = new HashMap<String, Object>();
                                    addrParams.put("isPDFCovertPNG", "0");//PDF是否转换成图片：1转换，0不转换
                                    addrParams.put("sourceDc", sourceDc);
                                    addrParams.put("isCopy", true);
                                    addrParams.put("sid", session);//获取SID
                                    AppAPI appAPI = SDK.getAppAPI();
                                    String sourceId = "com.evvalio.apps.coe.pal.publisher";
                                    AppContext appContext = appAPI.getAppContext(sourceId);
                                    // The convert call is made under the publisher app's context,
                                    // not the app that owns the output profile.
                                    ResponseObject responseObject = appAPI.callASLP(appContext, aslp, addrParams);
                                    System.err.println("转换结果=======>" + responseObject);
                                    if (responseObject != null) {
                                        String results = responseObject.toString();
                                        if (UtilString.isNotEmpty(results)) {
                                            // Success is judged only by whether the response's
                                            // string form contains "200" anywhere in it.
                                            if (results.contains("200")) {
                                                bo.set("RESULT", "手册转换成功！");
                                                Map<String, Object> aslpParams = new HashMap<String, Object>();
                                                // The preview uses the session id from the
                                                // UserContext, which came from the same admin
                                                // session registered in execute.
                                                aslpParams.put("sid", _uc.getSessionId());
                                                aslpParams.put("fileNameOriginal", filename);
                                                aslpParams.put("sourceDc", sourceDc);
                                                aslpParams.put("isShowDefaultToolbar", true);
                                                aslpParams.put("isShowBackbtn", false);
                                                aslpParams.put("isEncrypt", true);
                                                aslpParams.put("isCopy", true);
                                                aslpParams.put("isPrint", true);
                                                aslpParams.put("isDownload", true);
                                                // The preview call, unlike the convert call, is made
                                                // under the context of the app that owns the output
                                                // profile.
                                                ResponseObject responseObjects = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);
                                                if (null != responseObjects) {
                                                    if (responseObjects.isOk()) {
                                                        String url = responseObjects.get("url").toString();
                                                        // Only the part of the URL from "&cmd" onward is
                                                        // stored; for example "./w?sid=abc&cmd=open" becomes
                                                        // "&cmd=open". A URL without "&cmd" makes substring
                                                        // throw, and the catch below then overwrites RESULT
                                                        // with failure _4.
                                                        bo.set("FILEURL", url.substring(url.indexOf("&cmd")));
                                                        result = ResponseObject.newErrResponse("模型转换成功！");
                                                    } else {
                                                        bo.set("FILEURL", "链接获取失败！");
                                                        result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                                                    }
                                                }
                                            } else {
                                                bo.set("RESULT", "文件转换失败_1！");
                                                result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                                            }
                                        } else {
                                            bo.set("RESULT", "文件转换失败_2！");
                                        }
                                    } else {
                                        bo.set("RESULT", "文件转换失败_3！");
                                    }
                                } else {
                                    bo.set("RESULT", "文档转换服务不可用！");
                                    result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                                }
                            }
                        } else {
                            bo.set("RESULT", "模型没有手册文件_2！");
                            result = ResponseObject.newErrResponse("没有手册文件！");
                        }
                    } else {
                        bo.set("RESULT", "模型没有手册文件_3！");
                    }
                } catch (Exception e) {
                    // Any exception replaces the RESULT set so far, and the finally block still
                    // saves the BO.
                    bo.set("RESULT", "文件转换失败_4！");
                } finally {
                    // Runs for every path inside the four-method branch, so the report row shows
                    // the latest attempt. If a row for this PLID exists, it is updated by its ID;
                    // otherwise a new row is created as admin.
                    String sqlT = "SELECT ID FROM BO_EU_PAL_OUTPUTREPORT WHERE PLID = '" + palId + "'";
                    String Id = DBSql.getString(sqlT);
                    if (UtilString.isNotEmpty(Id)) {
                        bo.setId(Id);
                        SDK.getBOAPI().update("BO_EU_PAL_OUTPUTREPORT", bo);
                    } else {
                        SDK.getBOAPI().createDataBO("BO_EU_PAL_OUTPUTREPORT", bo, UserContext.fromUID("admin"));
                    }

                }
            }
        }
    }
}
