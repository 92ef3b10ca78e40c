package com.evvalio.apps.coe.pal.publisher.client.web;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.portal.skins.AbstPortalSkins;
import com.evvalio.bpms.commons.portal.skins.PortalSkinsInterface;
import com.evvalio.bpms.org.model.CompanyModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.IteratorUtils;

public class ProcessPublishClientWeb extends AbstPortalSkins implements PortalSkinsInterface {
    private UserContext _uc;

    /**
     * Builds the process map page with the selectable workspaces and companies.
     *
     * @param uc    current user
     * @param wsId  selected workspace id
     * @param orgId selected company id
     * @param type  display type
     * @return the page html
     */
    public String openProcessMapPage(UserContext uc, String wsId, String orgId, String type) {
        Map<String, Object> macroLibraries = getHomePage2(uc);
        macroLibraries.put("wsId", wsId);
        JSONObject param = getXPagesBasicParam(uc, null);
        String roleId = param.getString("roleId");

        // workspaces the role may see
        List<Map<String, String>> wsList = getPalAndAwsPermRepositoryVersionIdByUser(uc, roleId, "process");
        JSONArray ws = new JSONArray();
        if (wsList != null && wsList.size() > 0) {
            for (int i = 0; i < wsList.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("id", wsList.get(i).get("wsId"));
                object.put("text", wsList.get(i).get("wsName"));
                ws.add(object);
            }
        }
        macroLibraries.put("ws", ws);

        // open companies
        macroLibraries.put("orgId", orgId);
        JSONArray org = new JSONArray();
        List<CompanyModel> orgList = SDK.getORGAPI().getCompanys();
        if (orgList != null && orgList.size() > 0) {
            for (int i = 0; i < orgList.size(); i++) {
                if (!orgList.get(i).isClosed()) {
                    JSONObject object = new JSONObject();
                    object.put("id", orgList.get(i).getId());
                    object.put("text", orgList.get(i).getName());
                    org.add(object);
                }
            }
        }
        macroLibraries.put("org", org);

        macroLibraries.put("type", type);

        JSONObject object = getLogoImgPath(uc);
        macroLibraries.put("logoImgPath", object.getString("src"));

        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.html", macroLibraries);
    }

    /**
     * Builds the workspace view of the process map with its first two levels.
     *
     * @param me   current user
     * @param wsId workspace id
     * @return the page html
     */
    public String openProcessMapWsPage(UserContext me, String wsId) {
        JSONObject param = getXPagesBasicParam(me, null);
        String roleId = param.getString("roleId");

        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", me.getSessionId());
        macroLibraries.put("uid", me.getUID());
        macroLibraries.put("wsId", wsId);

        JSONArray firstLevel = new JSONArray();
        JSONObject secendLevel = new JSONObject();

        if (!UtilString.isEmpty(wsId)) {
            List<PALRepositoryModel> list = IteratorUtils.toList(PALRepositoryCache.getByPid(wsId, "process"));
            list = filterPublisherData(list);
            if (list != null && list.size() > 0) {
                // sort by order index
                Collections.sort(list, new Comparator<PALRepositoryModel>() {
                    @Override
                    public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
                        return (o1.getOrderIndex() > o2.getOrderIndex() ? 1 : (o1.getOrderIndex() < o2.getOrderIndex() ? -1 : 0));
                    }
                });
                PALRepository dao = new PALRepository();
                Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, toSqlLiteral(wsId), "process");
                // add the repositories permitted through AWS organisation
                Set<String> relationAwsIdSet = getAwsOrgPermRepositoryByUser(_uc, "process", true);
                if (relationAwsIdSet != null && relationAwsIdSet.size() > 0) {
                    for (String awsId : relationAwsIdSet) {
                        idSet.add(awsId);
                    }
                }

                for (PALRepositoryModel model : list) {
                    boolean flag = false;
                    // shown if itself or any descendant is published and permitted
                    if (model.isPublish() && idSet.contains(model.getVersionId())) {
                        flag = true;
                    } else {
                        Set<String> ids = new HashSet<String>();
                        List<PALRepositoryModel> subList = new ArrayList<PALRepositoryModel>();
                        PALRepositoryCache.getAllChildrenModelsByPid(wsId, model.getId(), subList, ids);
                        if (subList != null && subList.size() > 0) {
                            for (PALRepositoryModel subModel : subList) {
                                if (subModel.isPublish() && idSet.contains(subModel.getVersionId())) {
                                    flag = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (flag) {
                        JSONObject object = new JSONObject();
                        object.put("id", model.getId());
                        object.put("versionId", model.getVersionId());
                        object.put("name", model.getName());
                        object.put("canOpen", idSet.contains(model.getVersionId()));
                        object.put("isPublish", model.isPublish());
                        object.put("method", model.getMethodId());
                        firstLevel.add(object);
                    }
                }

                for (int i = 0; i < firstLevel.size(); i++) {
                    JSONObject firstObject = firstLevel.getJSONObject(i);
                    getPublishAndRoleChildModel(wsId, idSet, firstObject.getString("versionId"), secendLevel);
                }
            }
        }
        macroLibraries.put("firstLevelData", firstLevel);
        macroLibraries.put("secendLevelData", secendLevel);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.ws.html", macroLibraries);
    }

    /**
     * Puts the visible children of the given version id into the result, keyed by that version id.
     *
     * @param wsId      workspace id
     * @param filterSet permitted version ids
     * @param version   parent version id
     * @param result    target json
     */
    private void getPublishAndRoleChildModel(String wsId, Set<String> filterSet, String version, JSONObject result) {
        List<PALRepositoryModel> secendList = PALRepositoryCache.getAllSubModelsByPid(wsId, version);
        // sort by order index
        secendList.sort((o1, o2) -> (o1.getOrderIndex() > o2.getOrderIndex() ? 1 : (o1.getOrderIndex() < o2.getOrderIndex() ? -1 : 0)));
        Set<String> useVersionIds = new HashSet<String>();
        List<String> publishVersionIds = new ArrayList<String>();
        JSONArray secendArr = new JSONArray();
        for (PALRepositoryModel model : secendList) {
            if (model.isUse()) {
                useVersionIds.add(model.getVersionId());
            }
            if (model.isPublish()) {
                publishVersionIds.add(model.getVersionId());
            }
        }

        for (String useVersionId : useVersionIds) {
            if (!publishVersionIds.contains(useVersionId)) {
                publishVersionIds.add(useVersionId);
            }
        }

        for (String versionId : publishVersionIds) {
            boolean flag = false;
            PALRepositoryModel model = null;
            List<PALRepositoryModel> models = PALRepositoryCache.getByVersionId(wsId, versionId);
            // prefer the published version, otherwise the one in use
            if (models != null && models.size() > 0) {
                PALRepositoryModel temp = null;
                for (PALRepositoryModel obj : models) {
                    if (obj.isPublish()) {
                        temp = obj;
                        break;
                    }
                }
                if (temp == null) {
                    for (PALRepositoryModel obj : models) {
                        if (obj.isUse()) {
                            temp = obj;
                        }
                    }
                }
                model = temp;
            }

            if (model != null) {
                flag = checkCanShow(wsId, filterSet, flag, model);
            }

            if (flag) {
                JSONObject object = new JSONObject();
                object.put("id", model.getId());
                object.put("versionId", model.getVersionId());
                object.put("name", model.getName());
                object.put("canOpen", filterSet.contains(model.getVersionId()));
                object.put("child", checkChild(wsId, filterSet, false, model));
                object.put("isPublish", model.isPublish());
                secendArr.add(object);
            }
        }
        result.put(version, secendArr);
    }

    /**
     * Checks whether the model has a published and permitted descendant.
     *
     * @param wsId      workspace id
     * @param filterSet permitted version ids
     * @param flag      value returned when no such descendant exists
     * @param model     the model to check
     * @return true if such a descendant exists, otherwise flag
     */
    private boolean checkChild(String wsId, Set<String> filterSet, boolean flag, PALRepositoryModel model) {
        Set<String> ids = new HashSet<String>();
        List<PALRepositoryModel> subList = new ArrayList<PALRepositoryModel>();
        PALRepositoryCache.getAllChildrenModelsByPid(wsId, model.getId(), subList, ids);
        if (subList != null && subList.size() > 0) {
            for (PALRepositoryModel subModel : subList) {
                if (subModel.isPublish() && filterSet.contains(subModel.getVersionId())) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Checks whether the model is shown: it is published and permitted, or has such a descendant.
     *
     * @param wsId      workspace id
     * @param filterSet permitted version ids
     * @param flag      value returned when neither holds
     * @param model     the model to check
     * @return whether the model is shown
     */
    private boolean checkCanShow(String wsId, Set<String> filterSet, boolean flag, PALRepositoryModel model) {
        if (model.isPublish() && filterSet.contains(model.getVersionId())) {
            flag = true;
        } else {
            flag = checkChild(wsId, filterSet, flag, model);
        }
        return flag;
    }

    /**
     * Builds the organisation view of the process map with the first two department levels.
     *
     * @param me    current user
     * @param orgId company id
     * @return the page html
     */
    public String openProcessMapOrgPage(UserContext me, String orgId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", me.getSessionId());
        macroLibraries.put("uid", me.getUID());
        macroLibraries.put("orgId", orgId);

        JSONArray firstLevel = new JSONArray();
        JSONObject secendLevel = new JSONObject();
        if (!UtilString.isEmpty(orgId)) {
            // first level departments of the company
            List<DepartmentModel> list = SDK.getORGAPI().getDepartmentsByCompanyId(1, orgId);
            if (list != null && list.size() > 0) {
                for (DepartmentModel model : list) {
                    if (model.isClosed()) {
                        continue;
                    }
                    JSONObject object = new JSONObject();
                    object.put("id", model.getId());
                    object.put("name", model.getName());
                    boolean isExistSub = SDK.getORGAPI().isExistSubDepartment(model.getId());
                    object.put("child", isExistSub);
                    firstLevel.add(object);

                    if (isExistSub) {
                        List<DepartmentModel> subList = SDK.getORGAPI().getSubDepartments(model.getId());
                        JSONArray subArray = new JSONArray();
                        if (subList != null && subList.size() > 0) {
                            for (DepartmentModel subModel : subList) {
                                if (subModel.isClosed()) {
                                    continue;
                                }
                                JSONObject subObject = new JSONObject();
                                subObject.put("id", subModel.getId());
                                subObject.put("name", subModel.getName());
                                boolean isExistSubOfSub = SDK.getORGAPI().isExistSubDepartment(subModel.getId());
                                subObject.put("child", isExistSubOfSub);
                                subArray.add(subObject);
                            }
                        }
                        secendLevel.put(model.getId(), subArray);
                    }
                }
            }
        }
        macroLibraries.put("firstLevelData", firstLevel);
        macroLibraries.put("secendLevelData", secendLevel);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.org.html", macroLibraries);
    }

    /**
     * Returns the visible children of a process when a workspace node is expanded.
     *
     * @param me   current user
     * @param id   repository id
     * @param wsId workspace id
     * @return the response json
     */
    public String expendProcessMapWsData(UserContext me, String id, String wsId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
        if (model == null) {
            throw new AWSException("\u8be5\u6d41\u7a0b\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }

        JSONObject param = getXPagesBasicParam(me, null);
        String roleId = param.getString("roleId");

        PALRepository dao = new PALRepository();
        Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, toSqlLiteral(wsId), "process");
        // add the repositories permitted through AWS organisation
        Set<String> relationAwsIdSet = getAwsOrgPermRepositoryByUser(_uc, "process", true);
        if (relationAwsIdSet != null && relationAwsIdSet.size() > 0) {
            for (String awsId : relationAwsIdSet) {
                idSet.add(awsId);
            }
        }

        JSONObject nextLevel = new JSONObject();
        getPublishAndRoleChildModel(wsId, idSet, model.getVersionId(), nextLevel);
        ro.put("data", nextLevel.get(model.getVersionId()));
        return ro.toString();
    }

    /**
     * Checks whether a process can be opened: status is ok, typeError, notPublish or noPerm.
     *
     * @param me   current user
     * @param id   repository id
     * @param wsId workspace id, taken from the model when empty
     * @return the response json
     */
    public String openProcessMapWsDataCheck(UserContext me, String id, String wsId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
        if (model == null) {
            throw new AWSException("\u8be5\u6d41\u7a0b\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }

        if (UtilString.isEmpty(wsId)) {
            wsId = model.getWsId();
        }

        String status = "ok";
        if ("default".equals(model.getMethodId())) {
            status = "typeError";
        }
        if (!model.isPublish()) {
            status = "notPublish";
        }

        if (!("ok".equals(status))) {
            ro.put("status", status);
            return ro.toString();
        }

        JSONObject param = getXPagesBasicParam(me, null);
        String roleId = param.getString("roleId");

        PALRepository dao = new PALRepository();
        Set<String> idSet = dao.getRepositoryVersionIdListByPublishRole(roleId, toSqlLiteral(wsId), "process");
        // add the repositories permitted through AWS organisation
        Set<String> relationAwsIdSet = getAwsOrgPermRepositoryByUser(_uc, "process", true);
        if (relationAwsIdSet != null && relationAwsIdSet.size() > 0) {
            for (String awsId : relationAwsIdSet) {
                idSet.add(awsId);
            }
        }
        if (!idSet.contains(model.getVersionId())) {
            status = "noPerm";
        }
        ro.put("status", status);
        return ro.toString();
    }

    /**
     * Returns the open sub departments when an organisation node is expanded.
     *
     * @param me    current user
     * @param id    department id
     * @param orgId company id
     * @return the response json
     */
    public String expendProcessMapOrgData(UserContext me, String id, String orgId) {
        ResponseObject ro = ResponseObject.newOkResponse();
        DepartmentModel model = SDK.getORGAPI().getDepartmentById(id);
        if (model == null) {
            throw new AWSException("\u8be5\u90e8\u95e8\u4e0d\u5b58\u5728\uff0c\u8bf7\u5237\u65b0\u91cd\u8bd5");
        }

        JSONArray data = new JSONArray();
        List<DepartmentModel> list = SDK.getORGAPI().getSubDepartments(id);
        if (list != null && list.size() > 0) {

            for (DepartmentModel subModel : list) {
                if (subModel.isClosed()) {
                    continue;
                }
                JSONObject object = new JSONObject();
                object.put("id", subModel.getId());
                object.put("name", subModel.getName());
                boolean isExistSub = SDK.getORGAPI().isExistSubDepartment(subModel.getId());
                object.put("child", isExistSub);
                data.add(object);
            }

        }
        ro.put("data", data);

        return ro.toString();
    }

    /**
     * Builds the dialog listing the processes of a department.
     *
     * @param me     current user
     * @param deptId department id
     * @return the page html
     */
    public String openProcessMapOrgDeptDialog(UserContext me, String deptId) {
        Map<String, Object> macroLibraries = new HashMap<String, Object>();
        macroLibraries.put("sid", me.getSessionId());
        macroLibraries.put("uid", me.getUID());
        macroLibraries.put("deptId", deptId);

        DepartmentModel model = SDK.getORGAPI().getDepartmentById(deptId);
        JSONArray data = new JSONArray();
        String deptName = "";
        if (model != null) {
            deptName = model.getName();

            JSONObject param = getXPagesBasicParam(me, null);
            String roleId = param.getString("roleId");

            PALRepository dao = new PALRepository();
            List<PALRepositoryModel> list = dao.getRepositoryListByPublishRole(roleId, null, "process", null, "default");

            Set<String> relationDeptIds = getAwsOrgPermRepositoryByDept(_uc, "process", deptId, true);
            if (!isEmpty(list)) {
                for (PALRepositoryModel pModel : list) {
                    // keep only processes owned by or related to the department
                    if (!deptId.equals(pModel.getDutyDept()) && !relationDeptIds.contains(pModel.getId())) {
                        continue;
                    }

                    JSONObject object = new JSONObject();
                    object.put("id", pModel.getId());
                    object.put("name", pModel.getName());
                    object.put("method", pModel.getMethodId());
                    data.add(object);
                }
            }
        }
        macroLibraries.put("deptName", deptName);
        macroLibraries.put("data", data);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.sso.processmap.org.dialog.html", macroLibraries);
    }

    // quoted sql string literal of the value
    private static String toSqlLiteral(String value) {
        return "'" + String.valueOf(value).replace("\\", "\\\\").replace("'", "''") + "'";
    }

    // first uploaded portal logo, or the default one
    private JSONObject getLogoImgPath(UserContext uc) {
        JSONObject logo = new JSONObject();
        DCContext logoDcContext = null;
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
        if (dcProfile != null) {
            logoDcContext = new DCContext(uc, dcProfile, "portal", "logo");
        }

        boolean hasLogo = false;
        if (logoDcContext != null) {
            File file = new File(logoDcContext.getPath());
            if (file.exists()) {
                File[] files = file.listFiles();

                if (files != null && files.length > 0) {
                    for (File logoFile : files) {
                        String src = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "logo", logoFile.getName()).getDownloadURL();
                        logo.put("src", src);
                        logo.put("name", logoFile.getName());
                        hasLogo = true;
                        break;
                    }
                }
            }
        }

        if (!hasLogo) {
            logo.put("src", "../apps/com.evvalio.apps.coe.pal/img/logo/portal_logo.png");
            logo.put("name", "portal_logo.png");
        }
        return logo;
    }

    /**
     * Builds the banner page from the uploaded banner pictures, or the default one.
     *
     * @param uc current user
     * @return the page html
     */
    public String queryBannerData(UserContext uc) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("sid", uc.getSessionId());
        result.put("uid", uc.getUID());

        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "portalTheme");
        DCContext bannerDcContext = null;
        if (dcProfile != null) {
            bannerDcContext = new DCContext(_uc, dcProfile, "portal", "banner");
        }
        JSONArray pictures = new JSONArray();
        if (bannerDcContext != null) {
            File file = new File(bannerDcContext.getPath());
            if (file.exists()) {
                File[] files = file.listFiles();
                if (files != null) {
                    // sorting the list view also sorts the backing array
                    List<File> fileList = Arrays.asList(files);
                    Collections.sort(fileList, new Comparator<File>() {
                        @Override
                        public int compare(File o1, File o2) {
                            if (o1.isDirectory() && o2.isFile())
                                return -1;
                            if (o1.isFile() && o2.isDirectory())
                                return 1;
                            return o1.getName().compareTo(o2.getName());
                        }
                    });

                    for (int i = 0; i < fileList.size(); i++) {
                        File bannerFile = files[i];
                        String src = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal", "portal", "banner", bannerFile.getName()).getDownloadURL();
                        JSONObject object = new JSONObject();
                        object.put("src", src);
                        object.put("name", bannerFile.getName());
                        pictures.add(object);
                    }
                }
            }
        }
        if (pictures.isEmpty()) {
            JSONObject object = new JSONObject();
            object.put("src", "../apps/com.evvalio.apps.coe.pal/img/portal_banner.jpg");
            object.put("name", "portal_banner");
            pictures.add(object);
        }
        result.put("bannerImgs", pictures);
        return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.publisher", "publish.client.xpages.banner.html", result);
    }
}
