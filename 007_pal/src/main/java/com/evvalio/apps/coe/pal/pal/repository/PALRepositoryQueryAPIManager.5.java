package com.evvalio.apps.coe.pal.pal.repository;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.output.OutPutReportWeb;
import com.evvalio.apps.coe.pal.pal.output.OutputAPIManager;
import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.util.StringHandleUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.cache.DepartmentCache;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 获取流程手册相关数据API
 *
 */
public class PALRepositoryQueryAPIManager {

    private JSONArray searchList2Json(UserContext context, List<PALRepositoryModel> list, boolean isUsed, boolean isPublished, String removeIds) {
        JSONArray jsonArray = new JSONArray();
        for (PALRepositoryModel model : list) {
            JSONObject object = new JSONObject();

            object.put("id", model.getId().trim());
            object.put("pid", model.getNewParentId().trim());
            // This is a substring test on the whole removeIds string, not a match against separate
            // ids. Any id that appears inside it marks the node as non-checkable.
            if (removeIds != null && removeIds.contains(model.getId().trim())) {
                object.put("nocheck", true);
            } else {
                object.put("nocheck", false);
            }

            object.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()).trim());
            object.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", context.getLanguage(), model.getName()).trim());
            object.put("wsId", model.getWsId());
            // A method that is not a folder gets a version suffix in the title and its own app
            // icon. A missing or folder method gets the plain name and the default icon.
            PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(model.getMethodId());
            if (methodModel != null && !methodModel.isFolder()) {
                object.put("title", object.get("name") + " " + VersionUtil.getVersionStrV(model.getVersion()).trim());
            } else {
                object.put("title", object.get("name"));
            }
            object.put("drop", false);
            object.put("isSystemFile", model.isSystemFile());
            //setting zTree icon
            object.put("plMethodId", model.getMethodId().trim());
            if (methodModel != null && !methodModel.isFolder()) {
                object.put("icon", "../apps/" + PALMethodCache.getPALMethodModelById(model.getMethodId()).getApp().getId() + "/img/method/" + model.getMethodId() + "/16.png");
            } else {
                object.put("icon", "../apps/com.evvalio.apps.coe.pal/img/method/default/16.png");
            }
            //isParent
            List<PALRepositoryModel> children = null;
            // Children are looked up only when isUsed or isPublished is set. With both false,
            // children stays null and every node is rendered as a leaf.
            if (isUsed) {
                children = this.getUsedPalRepositoryModelsByPid(model.getWsId(), model.getId());
            } else if (isPublished) {
                children = this.getPublishedPalRepositoryModelsByPid(model.getWsId(), model.getId());
            }
            if ((children == null) || (children.size() == 0)) {
                object.put("isParent", false);
                String icon = object.getString("icon");
                // Leaf nodes switch to the "16.leaf.png" variant of whichever icon was chosen
                // above. This applies to the default folder icon as well as method icons.
                object.put("icon", icon.replace("16.png", "16.leaf.png"));
            } else {
                object.put("isParent", true);
                object.put("open", false);
            }

            object.put("plLevel", model.getLevel());
            object.put("plOrdexIndex", model.getOrderIndex());
            object.put("plDiagramUrl", model.getDiagramUrl());
            object.put("isDrops", model.isSystemFile());
            object.put("isPublish", model.isPublish());
            object.put("isUse", model.isUse());
            object.put("url", "./w?sid=" + context.getSessionId() + "&cmd=com.evvalio.apps.coe.pal_pl_repository_portal_page&ruuid=" + model.getId() + "&type=1&wsid=" + model.getWsId());

            //鼠标滑过提示
            object.put("plCategory", model.getMethodCategory());
            object.put("versionId", model.getVersionId());
            object.put("orderIndex", model.getOrderIndex());
            object.put("isBottomLevel", model.isBottomLevel());
            String dutyDeptId = model.getDutyDept();
            object.put("dutyDeptId", dutyDeptId == null ? "" : dutyDeptId);
            String plDutyDeptName = dutyDeptId;
            // If the department id is set but no department is found, the raw id is shown as the
            // name.
            if (!UtilString.isEmpty(dutyDeptId)) {
                if (SDK.getORGAPI().getDepartmentById(dutyDeptId) != null)
                    plDutyDeptName = SDK.getORGAPI().getDepartmentById(dutyDeptId).getName();
            }
            object.put("dutyDeptName", UtilString.isEmpty(dutyDeptId) ? "" : plDutyDeptName);
            String plDutyPerson = model.getDutyUser();
            object.put("dutyPersonId", model.getDutyUser() == null ? "" : model.getDutyUser());
            object.put("dutyPersionName", UtilString.isEmpty(plDutyPerson) ? "" : SDK.getORGAPI().getUserAliasNames(plDutyPerson));
            //当前路径
            List<PALRepositoryModel> models = new ArrayList<>();
            models.add(model);
            String parentId = model.getParentId();
            // This climbs parent ids through PALRepositoryCache, collecting ancestors from the
            // model itself upward. It stops at the first id that has no cached model. The list
            // therefore ends with the topmost known ancestor.
            while (true) {
                PALRepositoryModel tempModel = PALRepositoryCache.getCache().get(parentId);
                if (tempModel == null) {
                    break;
                } else {
                    models.add(tempModel);
                    parentId = tempModel.getParentId();
                }
            }

            // When the upward walk stops, parentId is the first id not found in the repository
            // cache. An id shorter than 36 characters is not a repository UUID, so it is shown as
            // a pseudo node named by the id itself. That way the path starts from this top-level
            // entry.
            if (parentId.length() < 36) {
                PALRepositoryModelImpl cplm = new PALRepositoryModelImpl();
                cplm.setId(parentId);
                cplm.setName(parentId);
                models.add(cplm);
            }
            StringBuffer sb = new StringBuffer();
            // The models are appended in reverse, so the path reads from the root down to the
            // model. Names are joined by the HTML entity for '>'; for example, a root, a folder
            // and the model become "root&gt;folder&gt;model".
            for (int ii = models.size() - 1; ii >= 0; ii--) {
                PALRepositoryModel plModel = models.get(ii);
                sb.append(I18nRes.findValue("com.evvalio.apps.coe.pal", plModel.getName()));
                if (ii != 0) {
                    sb.append("&gt;");
                }
            }
            object.put("currentPath", sb.toString());

            jsonArray.add(object);
        }
        return jsonArray;
    }

    /**
     * 根据部门ID,工作空间ID获取指定流程手册根节点
     *
     * @param deptIds
     * @param wsId
     * @param methodId
     * @param category
     * @param isUsed
     * @param isPublish
     * @return
     */
    public List<PALRepositoryModel> getRootPALRepositoryModelsByBP(String deptIds, String wsId, String methodId, String category, boolean isUsed, boolean isPublish) {
        PALRepository dao = new PALRepository();
        List<PALRepositoryModel> list = dao.getRootPALRepositoryModelsByDeptId(deptIds, wsId, methodId, category, isUsed, isPublish);
        List<PALRepositoryModel> rootList = new ArrayList<PALRepositoryModel>();

        if ((list != null) && (list.size() > 0)) {
            Set<String> versionIds = new HashSet<String>();
            for (PALRepositoryModel model : list) {
                versionIds.add(model.getVersionId());
            }

            // A model is kept as a root only if none of its ancestors is also in the result.
            // Ancestors are followed by version id, because the parent id refers to a version id.
            for (PALRepositoryModel model : list) {
                boolean flag = true;
                String pid = model.getParentId();

                while (true) {
                    // A parent id that is not 36 characters long is treated as the top of the
                    // tree. Reaching it means no ancestor in the list was found, so the model
                    // counts as a root.
                    if (pid.length() != 36) {
                        break;
                    }

                    // Some ancestor is itself in the result list, so this model sits under another
                    // root and is dropped.
                    if (versionIds.contains(pid)) {
                        flag = false;
                        break;
                    }

                    List<PALRepositoryModel> pList = PALRepositoryCache.getByVersionId(model.getWsId(), pid);

                    // If an ancestor version is missing from the cache, the chain cannot be
                    // verified and the model is excluded rather than treated as a root.
                    if ((pList == null) || (pList.size() == 0)) {
                        flag = false;
                        break;
                    } else {
                        pid = pList.get(0).getParentId();
                    }
                }

                if (flag == true) {
                    rootList.add(model);
                }
            }
        }

        return rootList;
    }


    /**
     * 获取指定层级数据
     *
     * @param _uc        用户上下文
     * @param wsId       工作空间ID
     * @param methodId   模型类型ID
     * @param category   类别
     * @param isUsed     是否使用
     * @param isPublish  是否发布
     * @param level      层级
     * @return
     */
    public JSONArray getSpecityLevelRepository(UserContext _uc, String wsId, String methodId, String category, boolean isUsed, boolean isPublish, int level) {
        JSONArray array = new JSONArray();
        PALRepository dao = new PALRepository();

        // The department filter is a quoted, comma-separated list meant for an SQL IN clause.
        String deptId = getDeptIdsInSql(_uc);
        List<PALRepositoryModel> list = dao.getSpecityLevelByDeptId(deptId, wsId, methodId, category, isUsed, isPublish, level);
        if ((list != null) && (list.size() > 0)) {

            // Every id in the result is joined with a trailing comma, for example "a,b,c,". Every
            // openUrl carries this same full list.
            StringBuilder filePerms = new StringBuilder();
            for (PALRepositoryModel model : list) {
                filePerms.append(model.getId()).append(",");
            }

            for (int i = 0; i < list.size(); i++) {
                PALRepositoryModel model = list.get(i);
                JSONObject obj = JSONObject.parseObject(model.toJson());
                String openUrl = "./w?sid=" + _uc.getSessionId()
                        + "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_viewer"
                        + "&uuid=" + model.getId()
                        + "&openType=0&processDefId=" + model.getVersionId()
                        + "&collaboration=1&teamId=&perms=v"
                        + "&filePerms=" + filePerms;
                obj.put("openUrl", openUrl);

                array.add(obj);
            }
        }

        return array;
    }

    //获取本次查询的部门返回值wherer in的形式
    public String getDeptIdsInSql(UserContext uc) {
        // PLDEPT_LAYER must be an integer, because parseInt runs before the "-1" check. A value of
        // -1 means the user's own department is used without any layer adjustment.
        String plDeptLayerS = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "PLDEPT_LAYER");
        int plDeptLayer = Integer.parseInt(plDeptLayerS);
        String deptId = "";
        String deptIds = "";
        DepartmentModel dept = SDK.getORGAPI().getDepartmentByUser(uc.getUID());
        if ("-1".equals(plDeptLayerS)) {
            deptId = dept.getId();
        } else {
            int deptLayer = dept.getLayer();
            if (deptLayer == plDeptLayer) {
                deptId = dept.getId();
            } else if (deptLayer > plDeptLayer) {
                while (deptLayer > plDeptLayer) {
                    String pDeptId = dept.getParentDepartmentId();
                    dept = SDK.getORGAPI().getDepartmentById(pDeptId);
                    if(dept==null){
                        break;
                    }
                    deptLayer = dept.getLayer();

                }
                if (deptLayer == plDeptLayer) {
                    deptId = dept.getId();
                }
            } else if (deptLayer < plDeptLayer) {
                //指定的层数低于用户的层数, 放大用户层数到指定层数
                deptId = dept.getId();
            }
        }
        List<DepartmentModel> departmentList = new ArrayList<DepartmentModel>();
        DepartmentCache.getAllDepartmentList(deptId, departmentList);
        // The chosen department comes first, followed by all its sub-departments from
        // DepartmentCache. For example: 'd1','d2','d3'.
        StringBuilder ids = new StringBuilder("'" + deptId + "'");
        for (DepartmentModel model : departmentList) {
            ids.append(",'").append(model.getId()).append("'");
        }
        deptIds = ids.toString();
        return deptIds;
    }

    public String getPalRepositoryModelPicture(UserContext _uc, String uuid) {
        PALRepositoryModel cplm = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
        // The return values differ by case: null when the model is missing, "" when it has no file
        // path or no PNG, and a portal download URL otherwise.
        if (cplm == null) return null;
        String p = cplm.getFilePath();
        String url = "";
        if (!"".equals(p)) {
            UtilFile file = new UtilFile(p + "/" + cplm.getId() + ".png");
            if (file.exists()) {
                DCContext dcContext = null;
                DCUtil.getInstance();
                dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "Designer", "PNG", "png"); //文件缓存目录
                // Newlines are stripped and unsafe filename characters replaced with "-" before
                // the name is used for the download file.
                String cplmName = cplm.getName().replace("\n", "");
                cplmName = StringHandleUtil.filenameFilter(cplmName, "-");
                dcContext.setFileName(cplmName + ".png"); //设置下载文件名称(含后缀）

                File ff = new File(dcContext.getFilePath());
                FileOutputStream fos = null;
                // The stored PNG is copied into a temp DC file so that it can be served through a
                // download URL. An IOException is only printed, and the URL is still built
                // afterwards.
                try {
                    fos = new FileOutputStream(ff);
                    fos.write(file.readBytes());
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                dcContext.setSession(_uc);
                // The relative "./" prefix of the DC URL is removed so it can be appended after
                // the portal URL and "/r/".
                url = SDK.getConfAPI().getPortalUrl() + "/r/" + dcContext.getDownloadURL().replace("./", "");
            }
        }
        return url;
    }

    public String createOutputReportPr(String wsId, String userId, String teamId, String fileId) {
        UserContext _uc = UserContext.fromUID(userId);
        OutPutReportWeb web = new OutPutReportWeb(_uc);
        //判断模版是否已经创建
        String appId = "com.evvalio.apps.coe.pal.output.pr";
        //config
        boolean shapeNumberSort = SDK.getAppAPI().getPropertyBooleanValue(appId, "SHAPE_NUMBER_SORT", true);
        // The config string uses single-quoted JSON. The report name pattern is the file name
        // followed by the file version.
        String config = "{'isItReport':true,'orderNuberFirst':" + shapeNumberSort + ",'orderNametwo':false,'reportNameIsItName':'%fileName%_%fileVersion%'}";

        //获取默认的模版
        String defaultReportPr = SDK.getAppAPI().getProperty(appId, "DEFAULT_REPORT_PR");
        String title = "";
        // An unset or empty DEFAULT_REPORT_PR falls back to the cross (horizontal) step table.
        if ("cross".equals(defaultReportPr) || (defaultReportPr == null) || "".equals(defaultReportPr)) {
            title = "步骤横表";
        }

        if ("vertical".equals(defaultReportPr)) {
            title = "步骤竖表";
        }

        List<OutputAppProfile> list = web.getOutputAppByAppId(appId);
        OutputAppProfile outputAppProfile = null;
        for (OutputAppProfile profile : list) {
            // When the property holds a value other than cross or vertical, title stays empty. The
            // first template whose title is neither of the two built-in step tables is then
            // chosen.
            if (("".equals(title)) && (!"步骤横表".equals(profile.getTitle())) && (!"步骤竖表".equals(profile.getTitle()))) {
                outputAppProfile = profile;
                break;
            } else if (!"".equals(title) && (title.equals(profile.getTitle()))) {
                outputAppProfile = profile;
                break;
            }
        }
        if (outputAppProfile == null) {
            throw new AWSException("创建流程手册失败,未找到报告模版");
        }
        String profileId = outputAppProfile.getId();
        String taskName = outputAppProfile.getTitle();
        // A template with an empty language defaults to "cn".
        String language = "".equals(outputAppProfile.getLang())?"cn":outputAppProfile.getLang();
        String isExecute = "Y";
        String targetShape = "";
        String relationFileId = "";
        String isModify = "false";
        String taskId = "";
        String result = web.reportSaveByCallable(language, taskName, userId, teamId, profileId, wsId,
                isExecute, config, fileId, targetShape, relationFileId, isModify, taskId);
        //创建成功,标记状态
        ResponseObject ro = ResponseObject.parse(result);
        // The display status is updated only when the save reported success. The taskId is read
        // from the response data.
        if (ro.isOk()) {
            JSONObject object = (JSONObject) ro.getData();
            String id = object.getString("taskId");
            OutputTask outputTask = new OutputTask();
            outputTask.updateIsDisplayStatus(id);
        }

        return result;
    }

    public String outputReportPreview(UserContext _uc, String taskId) {
        OutputTaskModel model = new OutputTask().getTaskReportById(taskId);

        ResponseObject result = ResponseObject.newOkResponse();
        // An unknown taskId returns an OK response with no url.
        if (model != null) {
            try {
                UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
                if (file.exists()) {
                    File[] fileList = file.listFiles();
                    // An existing but empty output directory also returns an OK response with no
                    // url.
                    if (fileList.length > 0) {
                        //获取doc后缀的文件
                        File docFile = null;
                        for (File file2 : fileList) {
                            // Only the first file whose text after the last '.' is exactly "doc"
                            // is used. A name without a dot is compared as a whole.
                            if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
                                docFile = file2;
                                break;
                            }
                        }
                        if (docFile == null) {
                            return ResponseObject.newErrResponse("没有找到文件").toString();
                        }

                        // Preview depends on the onlinedoc app being active. When it is not, an
                        // error response is returned.
                        if (SDK.getAppAPI().isActive("com.evvalio.apps.addons.onlinedoc")) {
                            //预览doc文件
                            DCContext sourceDc = null;
                            String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
                            String filename = docFile.getName();
                            sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);
                            Map<String, Object> aslpParams = new HashMap<String, Object>();
                            aslpParams.put("sid", _uc.getSessionId());
                            aslpParams.put("fileNameOriginal", filename);//原始文件名
                            aslpParams.put("sourceDc", sourceDc);        //原始文件所在的DCContext实例
                            aslpParams.put("isShowDefaultToolbar", true);//显示文件预览工具栏
                            aslpParams.put("isShowBackbtn", false);      //不显示文件预览的返回按钮
                            // These flags are passed to the onlinedoc filePreview ASLP call and
                            // control what the generated online document allows.
                            aslpParams.put("isEncrypt", true);           //加密生成的在线文档
                            aslpParams.put("isCopy", true);              //允许复制转换后的在线文档
                            aslpParams.put("isPrint", true);             //允许打印转换后的在线文档
                            aslpParams.put("isDownload", true);             //允许下载转换后的在线文档

                            // 由其它应用发起文档预览
                            AppAPI appAPI = SDK.getAppAPI();

                            ResponseObject responseObject = appAPI.callASLP(appAPI.getAppContext(sourceAppId), "aslp://com.evvalio.apps.addons.onlinedoc/filePreview", aslpParams);
                            // A null ASLP response leaves the OK result in place, without a url.
                            if (responseObject != null) {
                                if (responseObject.isOk()) {
                                    String url = responseObject.get("url").toString();
                                    result.put("url", url);
                                    result.put("filename", filename);
                                } else {
                                    result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                                }
                            }
                        } else {
                            result = ResponseObject.newErrResponse("文档转换服务不可用，请联系管理员");
                        }

                    }
                } else {
                    result = ResponseObject.newErrResponse("没有可预览文件");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResponseObject.newErrResponse().toString();
            }
        }

        return result.toString();
    }

    public String outputReportDownload(UserContext _uc, String taskId) {

        OutputTaskModel model = new OutputTask().getTaskReportById(taskId);

        ResponseObject result = ResponseObject.newOkResponse();
        if (model != null) {
            try {
                UtilFile file = OutputAPIManager.getInstance().getFilePath(model.getWsId(), taskId, model.getProfileId());
                if (file.exists()) {
                    File[] fileList = file.listFiles();
                    if (fileList.length > 0) {
                        //获取doc后缀的文件
                        File docFile = null;
                        // The same first-".doc" selection as preview is used, so the downloaded
                        // file matches the previewed one.
                        for (File file2 : fileList) {
                            if (file2.isFile() && "doc".equals(file2.getName().substring(file2.getName().lastIndexOf(".") + 1))) {
                                docFile = file2;
                                break;
                            }
                        }
                        if (docFile == null) {
                            return ResponseObject.newErrResponse("没有找到文件").toString();
                        }

                        //生成doc文件下载地址
                        DCContext sourceDc = null;
                        String sourceAppId = "com.evvalio.apps.coe.pal.output.pr";
                        String filename = docFile.getName();
                        sourceDc = new DCContext(_uc, DCProfileManager.getDCProfile(sourceAppId, "output"), sourceAppId, model.getWsId(), taskId, filename);

                        // The download URL is built the same way as the picture URL: the portal
                        // URL, then "/r/", then the DC path without "./".
                        String downUrl = SDK.getConfAPI().getPortalUrl() + "/r/" + sourceDc.getDownloadURL().replace("./", "");

                        result.put("url", downUrl);
                    }
                } else {
                    result = ResponseObject.newErrResponse("没有可预览文件");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return ResponseObject.newErrResponse().toString();
            }
        }
        return result.toString();
    }
}
