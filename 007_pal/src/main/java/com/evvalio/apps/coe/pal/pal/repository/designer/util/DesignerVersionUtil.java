/*
 * Builds and compares the data behind a side-by-side view of two versions of a process model.
 * getVersionData turns one version's repository model and JSON definition into a JSONObject with
 * shape attributes, shape uploads, shape relation uploads, shape links, file-level attributes and
 * file-level uploads, most of them carrying an isDiff flag that starts as false. The compare
 * methods read two such objects, the reference version and the current one, under the same keys,
 * mark differing entries on the current side and return the ids of the shapes that changed.
 * queryDesignerVersionCompareMap runs those comparisons first and feeds the union of changed shape
 * ids into the node and linker comparison, so that order matters. Separate helpers turn repository
 * models into version list rows with a status, user names and formatted dates.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.util;

import com.evvalio.apps.coe.pal.components.model.PALSecurityLevelModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.util.PALMethodUtil;
import com.evvalio.apps.coe.pal.pal.processexec.ProcessExecAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.constant.DiffNodeTypeEnum;
import com.evvalio.apps.coe.pal.pal.repository.designer.constant.VersionStatusEnum;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.vo.AttrVO;
import com.evvalio.apps.coe.pal.pal.repository.designer.vo.DiffNodeVO;
import com.evvalio.apps.coe.pal.pal.repository.designer.vo.ShapeLinkVO;
import com.evvalio.apps.coe.pal.pal.repository.designer.vo.UpFileVO;
import com.evvalio.apps.coe.pal.pal.repository.designer.vo.VersionListVO;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.cache.PALUpfileCache;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.util.CoeUpFileUtil;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.IteratorUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 版本对比相关工具类
 */
public class DesignerVersionUtil {

    /**
     * Shared logger used when a version number cannot be formatted or a definition string fails to
     * parse; both failures are logged and the work goes on.
     */
    private final static Logger log = LoggerFactory.getLogger(DesignerVersionUtil.class);

    /**
     * 获取版本状态
     *
     * @param model
     * @return
     */
    public static VersionStatusEnum getVersionStatus(PALRepositoryModel model) {
        // The checks run in a fixed order of precedence, so a model with several flags set gets
        // the first matching status: a model that is both published and in use returns PUBLISH,
        // and one under approval returns APPROVAL whatever else is set. DESIGNER is returned only
        // when none of the four flags is set.
        if (model.isApproval()) {
            return VersionStatusEnum.APPROVAL;
        }
        if (model.isStop()) {
            return VersionStatusEnum.STOP;
        }
        if (model.isPublish()) {
            return VersionStatusEnum.PUBLISH;
        }
        if (model.isUse()) {
            return VersionStatusEnum.USE;
        }
        return VersionStatusEnum.DESIGNER;
    }

    /**
     * 获取版本列表
     *
     * @param id
     * @param mapOfProcessDefId
     * @return
     */
    public static List<VersionListVO> getVersionListVoList(String id, Map<String, String> mapOfProcessDefId) {
        // Rows are built for every model that shares the given model's versionId, so the id must
        // exist in the repository cache or the next line fails on a null model. Versions whose id
        // is a key of mapOfProcessDefId are skipped; the map's values are not read here.
        List<VersionListVO> result = new ArrayList<>();
        PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
        // The list is sorted in place with VersionUtil.compareVersionNo before the loop, so the
        // rows come out in that comparator's order and not in cache order.
        List<PALRepositoryModel> versions = PALRepositoryCache.getByVersionId(model.getVersionId());
        // 版本号排序
        versions.sort((o1, o2) -> VersionUtil.compareVersionNo(o1.getVersion(), o2.getVersion(), true));
        for (PALRepositoryModel palModel : versions) {
            if (mapOfProcessDefId.containsKey(palModel.getId())) {
                continue;
            }
            VersionListVO versionListVo = getVersionListVo(palModel);
            result.add(versionListVo);
        }
        return result;
    }

    /**
     * Builds one version list row from the repository model alone: users and dates come from the
     * model's create and modify fields, and the version number is formatted through VersionUtil.
     * The second overload below takes these values from a process definition instead.
     */
    public static VersionListVO getVersionListVo(PALRepositoryModel palModel) {
        String plId = palModel.getId();
        String verAndVerD = String.valueOf(palModel.getVersion());
        // The version is turned into a string, parsed back as a double and handed to
        // VersionUtil.getVersionStr. If any step throws, the error is logged and the raw
        // String.valueOf form is kept, so the row still gets a version number.
        try {
            verAndVerD = VersionUtil.getVersionStr(Double.parseDouble(verAndVerD));
        } catch (Exception e) {
            log.error("版本号转换异常：{}", verAndVerD);
        }

        VersionStatusEnum versionStatus = getVersionStatus(palModel);
        String createUser = getUserName(palModel.getCreateUser());
        String createTime = getDate(palModel.getCreateDate());
        String updateUser = getUserName(palModel.getModifyUser());
        String updateTime = getModifyDate(palModel.getModifyDate());
        // 绑定流程，需要判绑定流程的权限
        boolean hasProcessControlPerm = !PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(plId, true)
                || ProcessExecAPIManager.getInstance().hasProcessControlPerm(plId);
        // The create permission is true when the model is not bound to a BPMS process, and
        // otherwise only when ProcessExecAPIManager grants process control on it. Creation time
        // goes through UtilDate.dateFormat while update time uses the minute-precision pattern of
        // getModifyDate, so the two columns may be formatted differently.
        return VersionListVO.VersionListBuilder
                .createBuilder()
                .withPlId(plId)
                .withVersionId(palModel.getVersionId())
                .withVersionNo(verAndVerD)
                .withVersionStatus(versionStatus.getCode())
                .withCreateUser(createUser)
                .withCreateTime(createTime)
                .withUpdateUser(updateUser)
                .withUpdateTime(updateTime)
                .withHasCreatePerm(hasProcessControlPerm)
                .build();
    }

    /**
     * Same row shape as the overload above, but users and times come from the bound
     * ProcessDefinition, and correlateTime is added. The version number here is the plain
     * String.valueOf of the model's version and is not passed through VersionUtil, so it can read
     * differently from rows built by the other overload.
     */
    public static VersionListVO getVersionListVo(PALRepositoryModel palModel, ProcessDefinition processDefinition, Timestamp correlateTime) {
        String plId = palModel.getId();
        String versionId = palModel.getVersionId();
        // Left unformatted on purpose of this overload's flow: there is no try block here, so no
        // VersionUtil conversion can fail.
        String palVersionNo = String.valueOf(palModel.getVersion());
        VersionStatusEnum versionStatus = getVersionStatus(palModel);
        String createUser = getUserName(processDefinition.getCreateUser());
        String createTime = getDate(processDefinition.getCreateTime());
        String updateUser = getUserName(processDefinition.getUpdateUser());
        String updateTime = getModifyDate(processDefinition.getUpdateTime());
        // 绑定流程，需要判绑定流程的权限
        boolean hasProcessControlPerm = !PALRepositoryQueryAPIManager.getInstance().isCorrelateBpms(plId, true)
                || ProcessExecAPIManager.getInstance().hasProcessControlPerm(plId);
        return VersionListVO.VersionListBuilder
                .createBuilder()
                .withPlId(plId)
                .withVersionId(versionId)
                .withVersionNo(palVersionNo)
                .withVersionStatus(versionStatus.getCode())
                .withCreateUser(createUser)
                .withCreateTime(createTime)
                .withUpdateUser(updateUser)
                .withUpdateTime(updateTime)
                .withHasCreatePerm(hasProcessControlPerm)
                .withCorrelateTime(correlateTime)
                .build();
    }

    /**
     * Falls back to the raw user id when the org API finds no user, so a deleted or unknown
     * account still shows something. When the user exists, the localized name is returned.
     */
    private static String getUserName(String userId) {
        return SDK.getORGAPI().getUser(userId) == null ? userId : SDK.getORGAPI().getUser(userId).getUserNameI18N();
    }

    /**
     * Formatting and null handling are left entirely to UtilDate.dateFormat.
     */
    private static String getDate(Timestamp date) {
        return UtilDate.dateFormat(date);
    }

    /**
     * A null timestamp gives null rather than an empty string. Otherwise the output has minute
     * precision, for example 2020-01-02 03:04 for a time of 03:04:59. A new SimpleDateFormat is
     * built on each call because that class is not thread-safe.
     */
    private static String getModifyDate(Timestamp date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return sdf.format(date);
    }

    /**
     * 获取模型定义以及附件的信息
     *
     * @param uc
     * @param plId
     * @param teamId
     * @return
     */
    public static JSONObject getVersionData(UserContext uc, String plId, String teamId) {
        // 模型基本信息
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(plId);
        // Returns null when the id is not in the repository cache, before the definition is
        // loaded; callers must handle a null result.
        if (plModel == null) {
            return null;
        }
        // 历史版本定义信息
        String definition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(uc, plId);
        // Delegates with the freshly loaded definition, so the stored definition of this model is
        // what gets compared.
        return getVersionData(uc, plModel, teamId, definition);
    }

    /**
     * 获取模型定义以及附件的信息
     *
     * @param uc
     * @param plModel
     * @param teamId
     * @param definition
     * @return
     */
    public static JSONObject getVersionData(UserContext uc, PALRepositoryModel plModel, String teamId, String definition) {
        // Builds one side of a comparison. The keys written here (definition, shapeAttr,
        // shapeUpFile, shapeRelationUpFile, shapeLink, fileAttr, fileUpFile, fileRelationUpFile)
        // are the same keys the compare methods read, so renaming one here breaks the matching
        // compare method. The definition is passed in rather than loaded, so a caller can pair a
        // model with any definition text.
        if (plModel == null) {
            return null;
        }
        // The model id keys the lookups of uploads, properties and relations below, while the
        // definition supplies the shape ids; both must belong to the same version for the shape
        // data to line up.
        String plId = plModel.getId();
        // Returned as a JSONObject so it can be serialized for the page and read back by key in
        // the compare methods.
        JSONObject result = new JSONObject();
        // 版本号
        String versionNo = String.valueOf(plModel.getVersion());
        // Unlike the list row, the double is passed straight to VersionUtil.getVersionStr; on
        // failure the String.valueOf form set just above is kept and the error is logged.
        try {
            versionNo = VersionUtil.getVersionStr(plModel.getVersion());
        } catch (Exception e) {
            log.error("版本号转换异常：{}", versionNo);
        }
        // Version number, model id, update time and raw definition are stored before the derived
        // parts; compareNodeAndLinkInfo later re-parses the definition from this object.
        result.put("versionNo", versionNo);
        // 模型ID
        result.put("plId", plId);
        // 修改时间
        result.put("updateTime", getModifyDate(plModel.getModifyDate()));
        // 历史版本定义信息
        result.put("definition", definition);

        // 属性key和model：已经用过的属性，已经生效、未被删除的属性
        final Map<String, PALMethodAttributeModel> attrKeyAndModelMap = CoeDesignerShapeAPIManager.getInstance()
                .getAllValidAndUseShapeAttributeModelsMap(plModel.getWsId(), plModel.getMethodId());

        // shape属性信息
        Map<String, List<AttrVO>> shapeAttr = getShapeAttrForCompare(uc, plId, definition, attrKeyAndModelMap);
        // The attribute map is built once from the model's workspace and method and shared with
        // getShapeAttrForCompare, so only attributes that are valid and in use are kept and their
        // index drives the sort order. The value is null when the definition is empty, unparseable
        // or has no shapes.
        result.put("shapeAttr", shapeAttr);
        // shape上传文件信息
        Map<String, JSONObject> shapeFile = getShapeFileList(uc, plId, definition);
        result.put("shapeUpFile", shapeFile);
        // shape关联上传文件
        Map<String, JSONObject> relationShapeFileList = getRelationShapeFileList(uc, plId, definition);
        result.put("shapeRelationUpFile", relationShapeFileList);
        // shape节点链接信息
        Map<String, JSONObject> shapeLink = getShapeLinkList(uc, definition, teamId);
        result.put("shapeLink", shapeLink);
        // 文件属性信息
        List<AttrVO> fileAttrForCompare = getFileAttrForCompare(uc, plId);
        result.put("fileAttr", fileAttrForCompare);
        // 属性的上传文件信息
        JSONObject fileUpFileList = getFileUpFileList(uc, plId);
        result.put("fileUpFile", fileUpFileList);
        // 属性的关联上传文件
        JSONObject fileRelationUpFileList = getFileRelationUpFileList(uc, plId);
        result.put("fileRelationUpFile", fileRelationUpFileList);
        return result;
    }

    /**
     * 获取definition中的所有shapeId
     *
     * @param definition
     * @return
     */
    public static List<String> getShapeIdsByDefinition(String definition) {
        // Returns null for an empty or unparseable definition so callers can stop early without
        // parsing again.
        JSONObject definitionObj = validateDefinition(definition);
        if (definitionObj == null) {
            return null;
        }
        // shape图形信息
        JSONObject elements = definitionObj.getJSONObject("elements");
        // Keeps every element except those named linker, so connection lines are left out and only
        // shapes are returned. The id field is read from inside each element, and the result may
        // be empty when the diagram has only linkers, which callers treat like null.
        return elements.values().stream()
                .map(o -> (JSONObject) o)
                .filter(o -> !"linker".equals(o.getString("name")))
                .map(o -> o.getString("id"))
                .collect(Collectors.toList());
    }

    /**
     * Produces a map from shape id to that shape's attribute rows for comparison. Each row holds
     * the attribute key, its title and type from the method model, a display value and a
     * compareAccord that the compare step matches on; isDiff starts false. Attribute keys absent
     * from attrKeyAndModelMap are dropped, so stale or disabled attributes in old definitions do
     * not show up as differences.
     */
    public static Map<String, List<AttrVO>> getShapeAttrForCompare(UserContext uc, String plId, String definition, Map<String, PALMethodAttributeModel> attrKeyAndModelMap) {
        JSONObject definitionObj = validateDefinition(definition);
        if (definitionObj == null) {
            return null;
        }
        // shape图形信息
        JSONObject elements = definitionObj.getJSONObject("elements");
        // The definition is parsed a second time inside getShapeIdsByDefinition; both parses must
        // succeed, and null is returned when there are no shapes at all.
        List<String> listOfShapeId = getShapeIdsByDefinition(definition);
        if (CollectionUtils.isEmpty(listOfShapeId)) {
            return null;
        }
        Map<String, List<AttrVO>> mapOfShapeAttr = new HashMap<>();
        // Every shape id gets an entry, even when it has no matching attributes, so the compare
        // step can tell a shape with no attributes from a shape that does not exist.
        listOfShapeId.forEach(shapeId -> {
            List<AttrVO> listOfShapeAttr = new ArrayList<>();
            JSONObject shape = elements.getJSONObject(shapeId);
            // A shape without dataAttributes, or with an empty array, keeps an empty list.
            if (shape.containsKey("dataAttributes")) {
                JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                if (CollectionUtils.isNotEmpty(dataAttributes)) {
                    dataAttributes.stream()
                            .map(o1 -> (JSONObject) o1)
                            .forEach(o1 -> {
                                // 这里遍历，包含key的
                                if (o1.containsKey("attributesJsonArray")) {
                                    // Only dataAttributes entries that carry attributesJsonArray
                                    // are read; other entries such as link or display-config
                                    // entries are passed over here.
                                    JSONArray attributesJsonArray = o1.getJSONArray("attributesJsonArray");
                                    attributesJsonArray.stream()
                                            .map(item -> (JSONObject) item)
                                            .forEach(item -> {
                                                String key = item.getString("key");
                                                // The key must be a current, in-use method
                                                // attribute; this filter is what makes both versions
                                                // compare against the same attribute set.
                                                if (attrKeyAndModelMap.containsKey(key)) {
                                                    PALMethodAttributeModel attrModel = attrKeyAndModelMap.get(key);
                                                    String name = attrModel.getNewTitle();
                                                    String type = attrModel.getType();

                                                    // The raw value is read as a string; for relation,
                                                    // awsorg and file types it is replaced below by data
                                                    // looked up from caches, and for other types it must
                                                    // be non-null because it is converted with toString.
                                                    Object value = item.getString("value");
                                                    String ref = attrModel.getRef();
                                                    // 根据属性类型，获取不同的属性值，比对的标识
                                                    Map<String, Object> shapeAttrValue = getShapeAttrValue(uc, plId, shapeId, type, key, value, ref);
                                                    // The helper returns a map with value for display
                                                    // and compareAccord for matching; both replace the
                                                    // raw string.
                                                    value = shapeAttrValue.get("value");
                                                    Object compareAccord = shapeAttrValue.get("compareAccord");

                                                    AttrVO shapeAttrVO = AttrVO.Builder.createBuilder()
                                                            .withId(key)
                                                            .withName(name)
                                                            .withType(type)
                                                            .withValue(value)
                                                            .withCompareAccord(compareAccord)
                                                            .withIsDiff(false)
                                                            .build();
                                                    listOfShapeAttr.add(shapeAttrVO);
                                                }
                                            });
                                }
                            });
                }
            }
            // Sorted by the method model's index, so both versions list attributes in the same
            // order whatever order the definition stored them in.
            sortAttrVO(listOfShapeAttr, attrKeyAndModelMap);
            mapOfShapeAttr.put(shapeId, listOfShapeAttr);
        });
        return mapOfShapeAttr;
    }

    /**
     * Chooses how to read an attribute by its type. The switch on a String throws a
     * NullPointerException for a null type, so type must be set. Relation, awsorg and file types
     * ignore the raw value and read stored relation or upload records instead.
     */
    private static Map<String, Object> getShapeAttrValue(UserContext uc, String plId, String shapeId,
                                                         String type, String attrId, Object value, String ref) {
        Map<String, Object> result = null;
        // Each branch returns a map with exactly two keys, value and compareAccord, which the
        // caller reads.
        switch (type) {
            case "relation":
                result = getShapeAttrOfRelation(plId, shapeId, attrId, ref);
                break;
            case "awsorg":
                result = getShapeAttrOfAwsOrg(plId, shapeId, attrId);
                break;
            case "file":
                result = getShapeAttrUpFileList(uc, plId, shapeId, attrId);
                break;
            // For plain text values the compare key has comma-separated parts sorted, so reordered
            // multi-choice values compare equal: "b,a" and "a,b" both give "a,b".
            default:
                result = new HashMap<>();
                result.put("value", value);
                result.put("compareAccord", sortStringContent(value.toString()));
                break;
        }
        return result;
    }

    /**
     * Collects the uploads attached to one attribute of one shape: type "a" uploads whose shape
     * uuid and attribute id both match. Each file adds a fileName and downloadUrl pair to value
     * and a string to compareAccord, so the two arrays have the same length and order. An empty
     * result still returns both keys with empty arrays.
     */
    public static Map<String, Object> getShapeAttrUpFileList(UserContext uc, String plId, String shapeId, String attrId) {
        JSONArray listOfFileAttrValue = new JSONArray();
        JSONArray listOfCompareAccord = new JSONArray();
        List<UpfileModel> upfileModelList = PALUpfileCache.getByPlUuid(plId);
        // The type filter calls equals on getType, so every cached upload must have a non-null
        // type.
        upfileModelList = upfileModelList.stream()
                .filter(upfileModel -> upfileModel.getType().equals("a"))
                .filter(upfileModel -> shapeId.equals(upfileModel.getShape_uuid()))
                .filter(upfileModel -> attrId.equals(upfileModel.getAttrId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(upfileModelList)) {
            upfileModelList.forEach(upfileModel -> {
                JSONObject valueObj = new JSONObject();
                String fileName = upfileModel.getFileName();
                String downloadUrl = getDownloadUrl(uc, upfileModel);
                valueObj.put("fileName", fileName);
                valueObj.put("downloadUrl", downloadUrl);
                listOfFileAttrValue.add(valueObj);

                // 比对标识
                String compareAccord = upfileModel.getShape_uuid() + "_" + upfileModel.getAttrId() + "_" + upfileModel.getFileName();
                // The compare key joins shape id, attribute id and file name with underscores, for
                // example shape s1, attribute a1 and file plan.pdf give s1_a1_plan.pdf, so a
                // renamed file counts as a change while a new download link does not.
                listOfCompareAccord.add(compareAccord);
            });
        }
        Map<String, Object> mapOfFileAttrValue = new HashMap<>();
        mapOfFileAttrValue.put("value", listOfFileAttrValue);
        mapOfFileAttrValue.put("compareAccord", listOfCompareAccord);
        return mapOfFileAttrValue;
    }

    /**
     * Reads the relation records stored for one attribute of one shape. The attribute's ref JSON
     * decides what the records point to: a type of "file" means other models, anything else or no
     * type means shapes. The result holds display names in value and match keys in compareAccord.
     */
    private static Map<String, Object> getShapeAttrOfRelation(String plId, String shapeId, String attrId, String ref) {
        JSONArray fileAttrValueArray = new JSONArray();
        JSONArray compareAccordArray = new JSONArray();
        List<DesignerShapeRelationModel> relationModelList = DesignerShapeRelationCache.getListByAttrId(plId, shapeId, attrId);
        if (CollectionUtils.isNotEmpty(relationModelList)) {
            relationModelList.forEach((relationModel) -> {
                // 0.ref里面的type确认关联的对象
                JSONObject refObj = JSONObject.parseObject(ref);
                // When ref has no type the relation is treated as a shape relation. The ref string
                // is parsed once per record, and it must be valid JSON for the loop to run.
                String relationTyp = refObj.containsKey("type") ? refObj.getString("type") : "shape";
                // 实际可关联的对象，记录在关联表里面，要判断的是关联的对象是文件还是节点
                String relationFileId = relationModel.getRelationFileId();
                // A file relation whose target model is missing from the cache adds nothing to
                // either array, so a deleted target simply vanishes from the comparison.
                if ("file".equals(relationTyp)) {
                    PALRepositoryModel model = PALRepositoryCache.getCache().get(relationFileId);
                    if (model != null) {
                        fileAttrValueArray.add(model.getName());
                        // 比对
                        compareAccordArray.add(relationFileId);
                    }
                } else { // 节点
                    // For shape relations the stored shape text is shown and the key is
                    // relationFileId_relationShapeId, for example m1_s9, so the same text on a
                    // different shape still counts as a difference.
                    fileAttrValueArray.add(relationModel.getRelationShapeText());
                    // 比对
                    compareAccordArray.add(relationFileId + "_" + relationModel.getRelationShapeId());
                }
            });
        }
        Map<String, Object> fileAttrValueMap = new HashMap<>();
        fileAttrValueMap.put("value", fileAttrValueArray);
        fileAttrValueMap.put("compareAccord", compareAccordArray);
        return fileAttrValueMap;
    }

    /**
     * Reads organization entries stored as relation records for one attribute of one shape. The
     * text of each matching record is parsed as JSON with type and id, and names are looked up
     * through the org API by type.
     */
    private static Map<String, Object> getShapeAttrOfAwsOrg(String plId, String shapeId, String attrId) {
        JSONArray listOfFileAttrValue = new JSONArray();
        JSONArray listOfCompareAccord = new JSONArray();
        List<DesignerShapeRelationModel> listOfRelationModel = DesignerShapeRelationCache.getListByAttrId(plId, shapeId, attrId);
        if (CollectionUtils.isNotEmpty(listOfRelationModel)) {
            listOfRelationModel.forEach(relationModel -> {
                // Only records whose relation file id and relation shape id both equal the fixed
                // identifier written here are read; others are ignored.
                if ("00000000-0000-0000-0000-000000000000".equals(relationModel.getRelationFileId()) && "00000000-0000-0000-0000-000000000000".equals(relationModel.getRelationShapeId())) {
                    JSONObject object = JSONObject.parseObject(relationModel.getRelationShapeText());
                    // The compare key shapeId_type_id is added before the name lookup, so it is
                    // recorded even when the department, role or user no longer exists. In that
                    // case value has fewer entries than compareAccord, and the comparison still
                    // works because it uses compareAccord alone.
                    listOfCompareAccord.add(shapeId + "_" + object.getString("type") + "_" + object.getString("id"));
                    // department looks up departments; position and role both look up roles by id;
                    // user adds the plain user name rather than the localized one. Any other type
                    // adds a compare key but no display name.
                    if ("department".equals(object.getString("type"))) {
                        DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
                        if (dept != null) {
                            String name = dept.getName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                    if ("position".equals(object.getString("type"))) {
                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                        if (role != null) {
                            String name = role.getName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                    if ("user".equals(object.getString("type"))) {
                        UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
                        if (user != null) {
                            String name = user.getUserName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                    if ("role".equals(object.getString("type"))) {
                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                        if (role != null) {
                            String name = role.getName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                }
            });
        }
        Map<String, Object> mapOfFileAttrValue = new HashMap<>();
        mapOfFileAttrValue.put("value", listOfFileAttrValue);
        mapOfFileAttrValue.put("compareAccord", listOfCompareAccord);
        return mapOfFileAttrValue;
    }

    /**
     * 获取shape上传文件信息
     *
     * @param uc
     * @param plId
     * @param definition
     * @return
     */
    public static Map<String, JSONObject> getShapeFileList(UserContext uc, String plId, String definition) {
        // Returns null when the definition has no shapes; otherwise each shape gets an object with
        // isDiff false and a value list of its type "s" uploads, possibly empty.
        List<String> listOfShapeId = getShapeIdsByDefinition(definition);
        if (CollectionUtils.isEmpty(listOfShapeId)) {
            return null;
        }
        Map<String, JSONObject> mapOfShapeFile = new HashMap<>();
        listOfShapeId.forEach(shapeId -> {
            JSONObject shapeFileObj = new JSONObject();
            // 是否比对不一致，默认没有不一致
            shapeFileObj.put("isDiff", false);
            List<JSONObject> listOfShapeFile = new ArrayList<>();
            // The upload list for the model is fetched again for every shape; each pass filters it
            // down to one shape.
            List<UpfileModel> listOfUpFile = PALUpfileCache.getByPlUuid(plId);
            if (CollectionUtils.isNotEmpty(listOfUpFile)) {
                // Both the type and the shape uuid are compared with equals on the cached value,
                // so type "s" uploads need a non-null shape uuid.
                listOfUpFile.stream()
                        .filter(item -> item.getType().equals("s"))
                        .filter(item -> item.getShape_uuid().equals(shapeId))
                        .forEach(item -> {
                            UpFileVO upFileVO = getUpFileVO(uc, item);
                            listOfShapeFile.add((JSONObject) JSONObject.toJSON(upFileVO));
                        });
            }
            shapeFileObj.put("value", listOfShapeFile);
            mapOfShapeFile.put(shapeId, shapeFileObj);
        });
        return mapOfShapeFile;
    }

    /**
     * 获取shape关联上传文件信息
     *
     * @param uc
     * @param plId
     * @param definition
     * @return
     */
    public static Map<String, JSONObject> getRelationShapeFileList(UserContext uc, String plId, String definition) {
        List<String> listOfShapeId = getShapeIdsByDefinition(definition);
        if (CollectionUtils.isEmpty(listOfShapeId)) {
            return null;
        }
        Map<String, JSONObject> mapOfRelationShapeFile = new HashMap<>();
        listOfShapeId.forEach(shapeId -> {
            JSONObject shapeFileObj = new JSONObject();
            // 是否比对不一致，默认没有不一致
            shapeFileObj.put("isDiff", false);
            List<JSONObject> listOfShapeFile = new ArrayList<>();
            // For each shape, walks its relation records and gathers the uploads of whatever each
            // relation points to. The shape's entry holds isDiff false and a value list of upload
            // views in record order.
            List<DesignerShapeRelationModel> listOfShapeRelation = IteratorUtils.toList(DesignerShapeRelationCache.getByShapeId(plId, shapeId));
            if (CollectionUtils.isNotEmpty(listOfShapeRelation)) {
                listOfShapeRelation.forEach(item -> {
                    String relationFileId = item.getRelationFileId();
                    String relationShapeId = item.getRelationShapeId();
                    List<UpfileModel> listOfUpFile = PALUpfileCache.getByPlUuid(relationFileId);
                    // An empty relation shape id means the relation targets a whole model, so that
                    // model's file-level type "f" uploads are used; otherwise only type "s"
                    // uploads on the related shape are used.
                    if (UtilString.isEmpty(relationShapeId)) { // 关联的是文件
                        listOfUpFile = listOfUpFile.stream()
                                .filter(u -> u.getType().equals("f"))
                                .collect(Collectors.toList());
                    } else {
                        listOfUpFile = listOfUpFile.stream()
                                .filter(u -> u.getType().equals("s"))
                                .filter(u -> u.getShape_uuid().equals(item.getRelationShapeId()))
                                .collect(Collectors.toList());
                    }
                    if (CollectionUtils.isNotEmpty(listOfUpFile)) {
                        listOfUpFile.forEach(u -> {
                            UpFileVO upFileVO = getUpFileVO(uc, u);
                            listOfShapeFile.add((JSONObject) JSONObject.toJSON(upFileVO));
                        });
                    }
                });
            }
            shapeFileObj.put("value", listOfShapeFile);
            mapOfRelationShapeFile.put(shapeId, shapeFileObj);
        });
        return mapOfRelationShapeFile;
    }

    /**
     * Builds the view of one upload with its id, name, download link and a hasSecurity flag that
     * the page can use to hide the link.
     */
    private static UpFileVO getUpFileVO(UserContext uc, UpfileModel model) {
        String downloadUrl = getDownloadUrl(uc, model);

        // 是否有密级，默认有
        boolean hasSecurity = true;
        // hasSecurity stays true unless both the high-security mode and the file-security switch
        // are on.
        if (HighSecurityUtil.isON()) {
            // 开启文件密级时，比较用户密级和文件密级
            if (HighSecurityUtil.fileSecuritySwitch()) {
                int userSecurityLevel = uc.getUserModel().getSecurityLevel();

                PALSecurityLevelModel upFileSecurityLevelInfo = HighSecurityUtil.getUpFileSecurityLevelInfo(model.getUuid());
                // The file's level code is parsed as an integer, so a non-numeric code throws
                // NumberFormatException and stops building the whole side.
                int upFileSecurityLevel = Integer.parseInt(upFileSecurityLevelInfo.getCode());
                // A user below the file's level loses access: user level 2 against file level 3
                // gives false, while equal levels such as 3 and 3 keep true.
                if (userSecurityLevel < upFileSecurityLevel) {
                    // 用户密级小于文件密级，没有文件下载权限
                    hasSecurity = false;
                }
            }
        }
        return UpFileVO.Builder.createBuilder()
                .withFileId(model.getUuid())
                .withFileName(model.getFileName())
                .withDownloadUrl(downloadUrl)
                .withHasSecurity(hasSecurity)
                .build();
    }

    /**
     * Returns an empty string when no download context can be built for the upload, so callers
     * never put a null URL into the view.
     */
    private static String getDownloadUrl(UserContext uc, UpfileModel model) {
        DCContext dcContext = CoeUpFileUtil.getUpFileDCContext(uc, model);
        return dcContext != null ? dcContext.getDownloadURL() : "";
    }

    /**
     * Maps each shape id to an object with two parts, file and custom, each holding isDiff false
     * and a list of link views. Links of type "file" get a rebuilt URL; any other type keeps its
     * stored URL. Returns null when the definition is empty, unparseable or has no shapes.
     */
    public static Map<String, JSONObject> getShapeLinkList(UserContext uc, String definition, String teamId) {
        JSONObject definitionObj = validateDefinition(definition);
        if (definitionObj == null) {
            return null;
        }
        // shape图形信息
        JSONObject elements = definitionObj.getJSONObject("elements");
        List<String> listOfShapeId = getShapeIdsByDefinition(definition);
        if (CollectionUtils.isEmpty(listOfShapeId)) {
            return null;
        }
        Map<String, JSONObject> mapOfShapeLink = new HashMap<>();
        listOfShapeId.forEach(shapeId -> {
            JSONObject shapeLinkObj = new JSONObject();

            JSONObject fileLink = new JSONObject();
            // 是否比对不一致，默认没有不一致
            fileLink.put("isDiff", false);
            JSONObject customLink = new JSONObject();
            // 是否比对不一致，默认没有不一致
            customLink.put("isDiff", false);

            List<JSONObject> listOfShapeCustomLink = new ArrayList<>();
            List<JSONObject> listOfShapeFileLink = new ArrayList<>();
            JSONObject shape = elements.getJSONObject(shapeId);
            // Shapes with no dataAttributes still get both parts with empty lists.
            if (shape.containsKey("dataAttributes")) {
                JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
                if (CollectionUtils.isNotEmpty(dataAttributes)) {
                    dataAttributes.stream()
                            .map(o1 -> (JSONObject) o1)
                            .forEach(o1 -> {
                                // Only dataAttributes entries carrying linksArray are read here;
                                // attribute entries are handled by getShapeAttrForCompare.
                                if (o1.containsKey("linksArray")) {
                                    JSONArray linksArray = o1.getJSONArray("linksArray");
                                    linksArray.stream()
                                            .map(item -> (JSONObject) item)
                                            .forEach(item -> {
                                                // The builder is shared by both branches so name,
                                                // target, type, uuid, value and versionId are set
                                                // the same way and only the URL differs.
                                                String url = item.getString("url");
                                                ShapeLinkVO.Builder builder = ShapeLinkVO.Builder.createBuilder()
                                                        .withName(item.getString("name"))
                                                        .withTarget(item.getString("target"))
                                                        .withType(item.getString("type"))
                                                        .withUuid(item.getString("uuid"))
                                                        .withValue(item.getString("value"))
                                                        .withVersionId(item.getString("versionId"));
                                                // File links are rebuilt so they open the designer
                                                // page in the current session with the given team
                                                // id.
                                                if ("file".equals(item.getString("type"))) {
                                                    // 文件链接，需要修改链接中加上sid
                                                    String[] split = url.split("&");
                                                    // Only the uuid=... part of the stored URL is kept.
                                                    // For a stored url of a=1&uuid=X&b=2 the part is
                                                    // uuid=X; when no part starts with uuid= the empty
                                                    // string is used, giving ./w?&teamId=.... The url
                                                    // must be non-null for split to work.
                                                    String uuidStr = Arrays.stream(split)
                                                            .filter(s -> s.startsWith("uuid="))
                                                            .findAny().orElse("");
                                                    // The session id is written into the URL, so the
                                                    // link text depends on the session in which the data
                                                    // was built.
                                                    String newUrl = "./w?" + uuidStr + "&teamId=" + teamId + "&cmd=com.evvalio.apps.coe.pal_pl_repository_designer_main&sid=" + uc.getSessionId();
                                                    ShapeLinkVO shapeLinkVO = builder.withUrl(newUrl).build();
                                                    listOfShapeFileLink.add((JSONObject) JSONObject.toJSON(shapeLinkVO));
                                                } else {
                                                    // 自定义链接，不修改链接
                                                    ShapeLinkVO shapeLinkVO = builder.withUrl(url).build();
                                                    listOfShapeCustomLink.add((JSONObject) JSONObject.toJSON(shapeLinkVO));
                                                }
                                            });
                                }
                            });
                }
            }
            fileLink.put("value", listOfShapeFileLink);
            customLink.put("value", listOfShapeCustomLink);

            shapeLinkObj.put("file", fileLink);
            shapeLinkObj.put("custom", customLink);
            mapOfShapeLink.put(shapeId, shapeLinkObj);
        });
        return mapOfShapeLink;
    }

    /**
     * Returns null for an empty string or a parse failure, logging the failure, so callers can use
     * a null check as their only guard.
     */
    private static JSONObject validateDefinition(String definition) {
        if (UtilString.isEmpty(definition)) {
            return null;
        }
        JSONObject definitionObj = null;
        try {
            definitionObj = JSONObject.parseObject(definition);
        } catch (Exception e) {
            e.printStackTrace();
            log.error("设计器版本信息对比时，模型定义信息解析失败", e);
        }
        return definitionObj;
    }

    /**
     * Builds the file-level attribute rows from the model's stored property values, using the same
     * AttrVO fields as the shape attributes so the same compare code can match them. Returns null
     * when the model is not cached or has no properties.
     */
    public static List<AttrVO> getFileAttrForCompare(UserContext uc, String plId) {
        PALRepositoryModel repositoryModel = PALRepositoryCache.getCache().get(plId);
        if (repositoryModel == null) {
            return null;
        }
        // Collectors.toMap throws IllegalStateException on duplicate keys, so the valid attribute
        // models must have unique keys.
        List<PALMethodAttributeModel> listOfMethodAttrModel = PALRepositoryAPIManager.getInstance().getValidAttributeModels(repositoryModel.getWsId(), repositoryModel.getMethodId());
        // 保证数据为有效数据，方法属性model
        Map<String, PALMethodAttributeModel> mapOfMethodAttrModel = listOfMethodAttrModel.stream().collect(Collectors.toMap(PALMethodAttributeModel::getKey, item -> item));

        // Property values are read from the property cache for this model id.
        List<PALRepositoryPropertyModel> listOfPropertyModel = PALRepositoryPropertyCache.getPropertyByPlId(plId);
        if (CollectionUtils.isNotEmpty(listOfPropertyModel)) {
            List<AttrVO> listOfAttrVO = new ArrayList<>();
            listOfPropertyModel.forEach(propertyModel -> {
                // 保证数据为有效数据
                if (!mapOfMethodAttrModel.containsKey(propertyModel.getPropertyId())) {
                    // Properties whose attribute is no longer a valid method attribute are
                    // skipped, so old data for removed attributes does not show up.
                    return;
                }
                // 未启用
                if (!mapOfMethodAttrModel.get(propertyModel.getPropertyId()).getUse()) {
                    // Attributes that exist but are switched off are skipped as well.
                    return;
                }
                String id = propertyModel.getPropertyId();
                PALMethodAttributeModel mehodAttributeModel = mapOfMethodAttrModel.get(id);
                String name = mehodAttributeModel.getNewTitle();
                Object value = propertyModel.getPropertyValue();
                String type = mehodAttributeModel.getType();

                // 根据属性类型，获取不同的属性值，比对的标识
                Map<String, Object> mapOfFileAttrValue = getFileAttrValue(uc, plId, mehodAttributeModel, propertyModel);
                // The display value and compare key from the type-specific helper replace the raw
                // property value; orderIndex is copied from the method model for sorting.
                value = mapOfFileAttrValue.get("value");
                Object compareAccord = mapOfFileAttrValue.get("compareAccord");

                AttrVO attrVO = AttrVO.Builder.createBuilder()
                        .withId(id)
                        .withName(name)
                        .withType(type)
                        .withValue(value)
                        .withIsDiff(false)
                        .withCompareAccord(compareAccord)
                        .withOrderIndex(mehodAttributeModel.getIndex())
                        .build();
                listOfAttrVO.add(attrVO);
            });
            // 属性排序
            sortAttrVO(listOfAttrVO);
            // Sorted by the copied orderIndex, so both versions list file attributes in the
            // method's order.
            return listOfAttrVO;
        }
        return null;
    }

    /**
     * Sorts by the orderIndex held in each row, used for file-level attributes that carry their
     * index.
     */
    private static void sortAttrVO(List<AttrVO> listOfAttrVO) {
        if (CollectionUtils.isNotEmpty(listOfAttrVO)) {
            listOfAttrVO.sort(Comparator.comparing(AttrVO::getOrderIndex));
        }
    }

    /**
     * Sorts shape attributes by the method model's index looked up by attribute id. Ids missing
     * from the map sort as 0, together with any attribute whose index is 0.
     */
    private static void sortAttrVO(List<AttrVO> listOfAttrVO, Map<String, PALMethodAttributeModel> attrKeyAndModelMap) {
        if (CollectionUtils.isNotEmpty(listOfAttrVO)) {
            listOfAttrVO.sort(Comparator.comparing(o -> {
                // The sort is stable, so rows sharing an index keep their order from the
                // definition.
                if (!attrKeyAndModelMap.containsKey(o.getId())) {
                    return 0;
                }
                PALMethodAttributeModel attrModel = attrKeyAndModelMap.get(o.getId());
                return attrModel.getIndex();
            }));
        }
    }

    /**
     * Same dispatch as getShapeAttrValue but at file level: relation and awsorg records are looked
     * up with an empty shape id and uploads with no shape uuid. The switch needs a non-null type.
     */
    public static Map<String, Object> getFileAttrValue(UserContext uc, String plId, PALMethodAttributeModel methodAttributeModel, PALRepositoryPropertyModel propertyModel) {
        Map<String, Object> result = null;
        switch (methodAttributeModel.getType()) {
            case "relation":
                result = getFileAttrOfRelation(plId, methodAttributeModel);
                break;
            case "awsorg":
                result = getFileAttrOfAwsOrg(plId, methodAttributeModel);
                break;
            case "file":
                result = getFileAttrUpFileList(uc, plId, methodAttributeModel);
                break;
            // Plain values use the stored property string for display and its comma-sorted form as
            // the compare key; the property value must be non-null.
            default:
                result = new HashMap<>();
                result.put("value", propertyModel.getPropertyValue());
                result.put("compareAccord", sortStringContent(propertyModel.getPropertyValue()));
                break;
        }
        return result;
    }

    /**
     * Makes the compare key independent of the order of comma-separated parts. Input must be
     * non-null.
     */
    private static String sortStringContent(String input) {
        // A value with no comma is returned as is, for example "draft" stays "draft".
        if (!input.contains(",")) { // 不包含逗号的情况下，不拆分
            return input;
        }
        // Parts are sorted as strings and joined back: "c,a,b" becomes "a,b,c". Spaces are kept,
        // so "a, b" and "b,a" give different keys.
        String[] items = input.split(",");
        Arrays.sort(items);
        return String.join(",", items);
    }

    /**
     * Collects file-level uploads for one attribute: type "a" uploads with no shape uuid whose
     * attribute id equals the attribute key. value holds fileName and downloadUrl pairs;
     * compareAccord holds matching keys in the same order.
     */
    public static Map<String, Object> getFileAttrUpFileList(UserContext uc, String plId, PALMethodAttributeModel methodAttributeModel) {
        JSONArray listOfFileAttrValue = new JSONArray();
        JSONArray listOfCompareAccord = new JSONArray();
        List<UpfileModel> upfileModelList = PALUpfileCache.getByPlUuid(plId);
        // The empty shape uuid check keeps uploads made for the same attribute on a shape out of
        // the file-level list.
        upfileModelList = upfileModelList.stream()
                .filter(upfileModel -> upfileModel.getType().equals("a"))
                .filter(upfileModel -> UtilString.isEmpty(upfileModel.getShape_uuid()))
                .filter(upfileModel -> methodAttributeModel.getKey().equals(upfileModel.getAttrId()))
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(upfileModelList)) {
            upfileModelList.forEach(upfileModel -> {
                JSONObject valueObj = new JSONObject();
                String fileName = upfileModel.getFileName();
                String downloadUrl = getDownloadUrl(uc, upfileModel);
                valueObj.put("fileName", fileName);
                valueObj.put("downloadUrl", downloadUrl);
                listOfFileAttrValue.add(valueObj);

                // 比对标识
                String compareAccord = upfileModel.getAttrId() + "_" + upfileModel.getFileName();
                // The key is attrId_fileName, for example a1_plan.pdf, without a shape part
                // because there is no shape here.
                listOfCompareAccord.add(compareAccord);
            });
        }
        Map<String, Object> mapOfFileAttrValue = new HashMap<>();
        mapOfFileAttrValue.put("value", listOfFileAttrValue);
        mapOfFileAttrValue.put("compareAccord", listOfCompareAccord);
        return mapOfFileAttrValue;
    }

    /**
     * File-level version of getShapeAttrOfRelation: same ref-type rule and compare keys, but
     * records are read with an empty shape id.
     */
    private static Map<String, Object> getFileAttrOfRelation(String plId, PALMethodAttributeModel mehodAttributeModel) {
        JSONArray listOfFileAttrValue = new JSONArray();
        JSONArray listOfCompareAccord = new JSONArray();
        // The empty shape id selects relation records stored against the model itself rather than
        // one of its shapes.
        List<DesignerShapeRelationModel> listOfRelationModel = DesignerShapeRelationCache.getListByAttrId(plId, "", mehodAttributeModel.getKey());
        if (CollectionUtils.isNotEmpty(listOfRelationModel)) {
            listOfRelationModel.forEach(relationModel -> {
                // 0.ref里面的type确认关联的对象
                JSONObject refObj = JSONObject.parseObject(mehodAttributeModel.getRef());
                // Without a type in the ref JSON the records are treated as shape relations; the
                // ref must be valid JSON.
                String relationTyp = refObj.containsKey("type") ? refObj.getString("type") : "shape";
                // 实际可关联的对象，记录在关联表里面，要判断的是关联的对象是文件还是节点
                String relationFileId = relationModel.getRelationFileId();
                if ("file".equals(relationTyp)) {
                    PALRepositoryModel model = PALRepositoryCache.getCache().get(relationFileId);
                    if (model != null) {
                        listOfFileAttrValue.add(model.getName());
                        listOfCompareAccord.add(relationFileId);
                    }
                } else { // 节点
                    listOfFileAttrValue.add(relationModel.getRelationShapeText());
                    listOfCompareAccord.add(relationFileId + "_" + relationModel.getRelationShapeId());
                }
            });
        }
        Map<String, Object> mapOfFileAttrValue = new HashMap<>();
        mapOfFileAttrValue.put("value", listOfFileAttrValue);
        mapOfFileAttrValue.put("compareAccord", listOfCompareAccord);
        return mapOfFileAttrValue;
    }

    /**
     * File-level version of getShapeAttrOfAwsOrg, reading records stored with an empty shape id.
     */
    private static Map<String, Object> getFileAttrOfAwsOrg(String plId, PALMethodAttributeModel mehodAttributeModel) {
        JSONArray listOfFileAttrValue = new JSONArray();
        JSONArray listOfCompareAccord = new JSONArray();
        // Records for this attribute at model level; only those matching the fixed identifier on
        // both relation ids are read below.
        List<DesignerShapeRelationModel> listOfRelationModel = DesignerShapeRelationCache.getListByAttrId(plId, "", mehodAttributeModel.getKey());
        if (CollectionUtils.isNotEmpty(listOfRelationModel)) {
            listOfRelationModel.forEach(relationModel -> {
                // The relation shape text of a matching record must be JSON with type and id
                // fields.
                if ("00000000-0000-0000-0000-000000000000".equals(relationModel.getRelationFileId()) && "00000000-0000-0000-0000-000000000000".equals(relationModel.getRelationShapeId())) {
                    JSONObject object = JSONObject.parseObject(relationModel.getRelationShapeText());
                    // The key is type_id with no shape prefix, for example user_u1, and it is
                    // added even when the lookup below finds nothing.
                    listOfCompareAccord.add(object.getString("type") + "_" + object.getString("id"));
                    if ("department".equals(object.getString("type"))) {
                        DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
                        if (dept != null) {
                            String name = dept.getName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                    if ("position".equals(object.getString("type"))) {
                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                        if (role != null) {
                            String name = role.getName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                    if ("user".equals(object.getString("type"))) {
                        UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
                        if (user != null) {
                            String name = user.getUserName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                    if ("role".equals(object.getString("type"))) {
                        RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
                        if (role != null) {
                            String name = role.getName();
                            listOfFileAttrValue.add(name);
                        }
                    }
                }
            });
        }
        Map<String, Object> mapOfFileAttrValue = new HashMap<>();
        mapOfFileAttrValue.put("value", listOfFileAttrValue);
        mapOfFileAttrValue.put("compareAccord", listOfCompareAccord);
        return mapOfFileAttrValue;
    }

    /**
     * 获取属性的上传文件信息
     *
     * @param uc
     * @param plId
     * @return
     */
    public static JSONObject getFileUpFileList(UserContext uc, String plId) {
        // isDiff starts false and is set by compareFileUpFileList; value lists the model's
        // file-level type "f" uploads.
        JSONObject result = new JSONObject();
        // 是否比对不一致，默认没有不一致
        result.put("isDiff", false);
        List<JSONObject> listOfShapeFile = new ArrayList<>();
        List<UpfileModel> listOfUpFile = PALUpfileCache.getByPlUuid(plId);
        if (CollectionUtils.isNotEmpty(listOfUpFile)) {
            // Every cached upload needs a non-null type for the equals call in the filter.
            listOfUpFile.stream()
                    .filter(item -> item.getType().equals("f"))
                    .forEach(item -> {
                        UpFileVO upFileVO = getUpFileVO(uc, item);
                        listOfShapeFile.add((JSONObject) JSONObject.toJSON(upFileVO));
                    });
        }
        result.put("value", listOfShapeFile);
        return result;
    }

    /**
     * 获取属性的关联上传文件信息
     *
     * @param uc
     * @param plId
     * @return
     */
    public static JSONObject getFileRelationUpFileList(UserContext uc, String plId) {
        JSONObject result = new JSONObject();
        // 是否比对不一致，默认没有不一致
        result.put("isDiff", false);
        List<JSONObject> listOfShapeFile = new ArrayList<>();
        DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
        // Relation records are read through a new DAO by model id, not through the relation cache
        // used elsewhere in this class.
        List<DesignerShapeRelationModel> listOfShapeRelation = dao.getModelListByFileId(plId);
        if (CollectionUtils.isNotEmpty(listOfShapeRelation)) {
            // Only relations with an empty relation shape id pass this filter, so each record that
            // reaches the loop targets a whole model.
            listOfShapeRelation.stream()
                    .filter(item -> UtilString.isEmpty(item.getRelationShapeId()))
                    .forEach(item -> {
                        String relationFileId = item.getRelationFileId();
                        String relationShapeId = item.getRelationShapeId();
                        List<UpfileModel> listOfUpFile = PALUpfileCache.getByPlUuid(relationFileId);
                        // For the records that pass the filter, the related model's type "f"
                        // uploads are gathered; all uploads from all related models go into one
                        // list.
                        if (UtilString.isEmpty(relationShapeId)) { // 关联的是文件
                            listOfUpFile = listOfUpFile.stream()
                                    .filter(u -> u.getType().equals("f"))
                                    .collect(Collectors.toList());
                        } else {
                            listOfUpFile = listOfUpFile.stream()
                                    .filter(u -> u.getType().equals("s"))
                                    .filter(u -> u.getShape_uuid().equals(item.getRelationShapeId()))
                                    .collect(Collectors.toList());
                        }
                        if (CollectionUtils.isNotEmpty(listOfUpFile)) {
                            listOfUpFile.forEach(u -> {
                                UpFileVO upFileVO = getUpFileVO(uc, u);
                                listOfShapeFile.add((JSONObject) JSONObject.toJSON(upFileVO));
                            });
                        }
                    });
        }
        result.put("value", listOfShapeFile);
        return result;
    }

    /**
     * 设置文件属性的比对结果
     *
     * @param versionData
     * @param curData
     */
    public static void compareFileAttr(JSONObject versionData, JSONObject curData) {
        // Reads the fileAttr arrays of both sides and flags current rows whose compare key
        // differs; file-level results add nothing to the set of changed shapes.
        JSONArray hisShapeAttr = versionData.getJSONArray("fileAttr");
        JSONArray curShapeAttr = curData.getJSONArray("fileAttr");
        compareAttr(hisShapeAttr, curShapeAttr);
    }

    /**
     * 设置shape属性的比对结果
     *
     * @param versionData
     * @param curData
     */
    public static Set<String> compareShapeAttr(JSONObject versionData, JSONObject curData) {
        // Returns the ids of shapes with at least one differing attribute; the caller merges them
        // into the INFO marks on nodes.
        JSONObject hisShapeAttr = versionData.getJSONObject("shapeAttr");
        JSONObject curShapeAttr = curData.getJSONObject("shapeAttr");
        return compareAttr(hisShapeAttr, curShapeAttr);
    }

    /**
     * Matches attributes by shape id, then by type_id inside that shape. A shape or attribute that
     * exists only on the current side is never flagged here; new shapes are reported as ADD by the
     * node comparison instead. Either side being null yields an empty set.
     */
    private static Set<String> compareAttr(JSONObject hisShapeAttr, JSONObject curShapeAttr) {
        Set<String> setOfShapeId = new HashSet<>();
        if (hisShapeAttr == null || curShapeAttr == null) {
            return setOfShapeId;
        }
        // Each current shape's rows are checked in turn; rows get isDiff true in place and the
        // shape id is added to the result.
        curShapeAttr.keySet().forEach(curShapeId -> {
            JSONArray curShapeAttrs = curShapeAttr.getJSONArray(curShapeId);
            if (curShapeAttrs.size() > 0) {
                for (int i = 0; i < curShapeAttrs.size(); i++) {
                    JSONObject curShapeAttrItem = curShapeAttrs.getJSONObject(i);
                    String curType = curShapeAttrItem.getString("type");
                    Object compareAccord = curShapeAttrItem.get("compareAccord");
                    String attrId = curShapeAttrItem.getString("id");

                    // Shapes missing from the historical side are skipped without marking
                    // anything.
                    if (hisShapeAttr.containsKey(curShapeId)) {
                        JSONArray hisShapeAttrItem = hisShapeAttr.getJSONArray(curShapeId);
                        // key和属性item map
                        Map<String, Object> mapOfShapeAttrItem = new HashMap<>();
                        // The historical lookup map is rebuilt for each current attribute. Keys
                        // are type_id, so an attribute whose type changed between versions is not
                        // matched and not flagged.
                        for (int j = 0; j < hisShapeAttrItem.size(); j++) {
                            JSONObject hisItem = hisShapeAttrItem.getJSONObject(j);
                            String hisType = hisItem.getString("type");
                            String hisAttrId = hisItem.getString("id");
                            Object hisCompareAccord = hisItem.get("compareAccord");
                            mapOfShapeAttrItem.put(hisType + "_" + hisAttrId, hisCompareAccord);
                        }
                        if (mapOfShapeAttrItem.containsKey(curType + "_" + attrId)) {
                            Object hisCompareAccord = mapOfShapeAttrItem.get(curType + "_" + attrId);
                            // For example shape s1 with attribute a1 of type text holding "a,b"
                            // against "a,c" yields isDiff true and adds s1 to the result.
                            boolean isDiff = checkDiffCompareAccord(curType, hisCompareAccord, compareAccord);
                            if (isDiff) {
                                curShapeAttrItem.put("isDiff", true);
                                curShapeAttrs.set(i, curShapeAttrItem);
                                setOfShapeId.add(curShapeId);
                            }
                        }
                    }
                }
            }
        });
        return setOfShapeId;
    }

    /**
     * File-level twin of the map-based compareAttr: one flat list per side, keys type_id, and no
     * return value. Either side being null does nothing.
     */
    private static void compareAttr(JSONArray hisShapeAttr, JSONArray curShapeAttr) {
        if (hisShapeAttr == null || curShapeAttr == null) {
            return;
        }
        // key和属性map
        Map<String, Object> mapOfAttrItem = new HashMap<>();
        // Each historical entry is converted with toJSON so rows that are still AttrVO objects
        // rather than JSONObjects can be read by key.
        for (Object hisO : hisShapeAttr) {
            JSONObject hisItem = (JSONObject) JSONObject.toJSON(hisO);
            String hisType = hisItem.getString("type");
            String hisAttrId = hisItem.getString("id");
            Object hisCompareAccord = hisItem.get("compareAccord");
            mapOfAttrItem.put(hisType + "_" + hisAttrId, hisCompareAccord);
        }
        // Current rows with no historical match stay unflagged; only matched rows with differing
        // keys get isDiff true.
        for (int i = 0; i < curShapeAttr.size(); i++) {
            JSONObject curShapeAttrItem = curShapeAttr.getJSONObject(i);
            String curType = curShapeAttrItem.getString("type");
            Object compareAccord = curShapeAttrItem.get("compareAccord");
            String attrId = curShapeAttrItem.getString("id");
            if (mapOfAttrItem.containsKey(curType + "_" + attrId)) {
                Object hisCompareAccord = mapOfAttrItem.get(curType + "_" + attrId);
                boolean isDiff = checkDiffCompareAccord(curType, hisCompareAccord, compareAccord);
                if (isDiff) {
                    curShapeAttrItem.put("isDiff", true);
                    curShapeAttr.set(i, curShapeAttrItem);
                }
            }
        }
    }

    /**
     * 比较对应的记录是否存在差异
     *
     * @param type
     * @param hisCompareAccord
     * @param curCompareAccord
     * @return
     */
    private static boolean checkDiffCompareAccord(String type, Object hisCompareAccord, Object curCompareAccord) {
        // Returns false by default, so a pair that does not fit either rule below counts as
        // unchanged.
        boolean isDiff = false;
        // Relation, awsorg and file keys are arrays of strings and are compared as unordered
        // collections; other types use equals on the stored value.
        if ("relation".equals(type) || "awsorg".equals(type) || "file".equals(type)) { // 关联和文件，先确定类型，再判断内容
            // Both keys must be JSONArrays; if either is not, for example one side was stored
            // differently, no difference is reported.
            if (hisCompareAccord instanceof JSONArray && curCompareAccord instanceof JSONArray) {
                // 首先判断数据结构
                if (((JSONArray) hisCompareAccord).size() != ((JSONArray) curCompareAccord).size()) {
                    // Different counts mean a difference without looking at content: ["a"] against
                    // ["a","b"] gives true.
                    isDiff = true;
                } else {
                    // 排序后再比较元素
                    hisCompareAccord = sortJSONArrayOfCompareAccord(((JSONArray) hisCompareAccord));
                    // Both arrays are sorted as strings first, so ["b","a"] and ["a","b"] compare
                    // equal.
                    curCompareAccord = sortJSONArrayOfCompareAccord(((JSONArray) curCompareAccord));
                    // The first unequal position stops the loop with true.
                    for (int i = 0; i < ((JSONArray) hisCompareAccord).size(); i++) {
                        if (!((JSONArray) hisCompareAccord).get(i).equals(((JSONArray) curCompareAccord).get(i))) {
                            isDiff = true;
                            break;
                        }
                    }
                }
            }
        } else {
            // The historical key must be non-null here; a null current key against a non-null
            // historical one gives true.
            isDiff = !hisCompareAccord.equals(curCompareAccord);
        }
        return isDiff;
    }

    /**
     * Copies the elements as strings into an array, sorts them lexicographically and returns a new
     * JSONArray; the input array is left as it was.
     */
    private static JSONArray sortJSONArrayOfCompareAccord(JSONArray compareAccord) {
        String[] array = new String[compareAccord.size()];
        for (int i = 0; i < compareAccord.size(); i++) {
            array[i] = compareAccord.getString(i);
        }
        Arrays.sort(array);
        JSONArray result = new JSONArray();
        Collections.addAll(result, array);
        return result;
    }

    /**
     * 节点和链线的信息对比
     *
     * @param versionData
     * @param curDate
     * @param setOfShapeIdInfoDiff
     * @return
     */
    public static List<DiffNodeVO> compareNodeAndLinkInfo(JSONObject versionData, JSONObject curDate, Set<String> setOfShapeIdInfoDiff) {
        // Both definitions are parsed without validateDefinition, so an empty or invalid
        // definition on either side makes this method fail.
        String compareDefinition = versionData.getString("definition");
        JSONObject compareDefineObj = JSONObject.parseObject(compareDefinition);
        String curDefinition = curDate.getString("definition");
        JSONObject curDefineObj = JSONObject.parseObject(curDefinition);

        // 获取元素节点
        JSONObject compareElements = compareDefineObj.getJSONObject("elements");
        JSONObject elements = curDefineObj.getJSONObject("elements");
        List<DiffNodeVO> diffNodeVOList = new ArrayList<>();
        // If either side has no elements object, an empty list is returned and no node is marked.
        if (compareElements == null || elements == null) {
            return diffNodeVOList;
        }
        // 判断当前版本的元素和节点相对于参照版本的元素和节点的差异
        elements.keySet().forEach(key -> {
            // 当前节点
            JSONObject curElement = elements.getJSONObject(key);
            // Every current element gets an entry, even when its type list is empty, so the page
            // receives one entry per current element plus deleted ones.
            List<String> types = predicateEleDiffType(compareElements, curElement, setOfShapeIdInfoDiff);
            DiffNodeVO diffNodeVO = DiffNodeVO.Builder.create().withId(key).withType(types).build();
            diffNodeVOList.add(diffNodeVO);
        });
        // 判断参照版本的元素和节点相对于当前版本的元素和节点是否存在删除的节点
        compareElements.keySet().forEach(key -> {
            // Elements only on the reference side are reported as DELETE. For reference {A,B} and
            // current {B,C}, B gets its change types, C gets ADD and A gets DELETE.
            if (!elements.containsKey(key)) {
                List<String> types = new ArrayList<>();
                types.add(DiffNodeTypeEnum.DELETE.getCode());
                DiffNodeVO diffNodeVO = DiffNodeVO.Builder.create().withId(key).withType(types).build();
                diffNodeVOList.add(diffNodeVO);
            }
        });
        return diffNodeVOList;
    }

    /**
     * 获取差异具体类型
     *
     * @param compareElements
     * @param curElement
     * @param setOfShapeIdInfoDiff
     * @return
     */
    public static List<String> predicateEleDiffType(JSONObject compareElements, JSONObject curElement, Set<String> setOfShapeIdInfoDiff) {
        // Linkers and shapes use different rules: linkers are judged only by their end points,
        // shapes by position, text, display config and the INFO set.
        List<String> types = null;
        String curEleName = curElement.getString("name");
        // Elements are told apart by their name field, the same marker getShapeIdsByDefinition
        // uses to drop linkers.
        if ("linker".equals(curEleName)) {
            types = predicateLinkerDiffType(compareElements, curElement);
        } else {
            types = predicateNodeDiffType(compareElements, curElement, setOfShapeIdInfoDiff);
        }
        return types;
    }

    /**
     * A linker missing on the reference side is ADD. An existing linker whose end points changed
     * is also reported as ADD, so the page shows a moved link the same way as a new one.
     */
    private static List<String> predicateLinkerDiffType(JSONObject compareElements, JSONObject curElement) {
        List<String> types = new ArrayList<>();
        String curEleId = curElement.getString("id");
        // Matching is by element id, so a linker deleted and redrawn with a new id shows as ADD
        // here and DELETE for the old id.
        if (!compareElements.containsKey(curEleId)) {
            types.add(DiffNodeTypeEnum.ADD.getCode());
            return types;
        }
        // 当前链线的起止节点
        JSONObject fromObj = curElement.getJSONObject("from");
        // Both sides need from and to objects. Missing end ids become "", so two unattached ends
        // count as equal.
        String fromShapeId = fromObj.getString("id");
        fromShapeId = UtilString.isEmpty(fromShapeId) ? "" : fromShapeId;

        JSONObject toObj = curElement.getJSONObject("to");
        String toShapeId = toObj.getString("id");
        toShapeId = UtilString.isEmpty(toShapeId) ? "" : toShapeId;

        // 参照版本元素节点
        JSONObject compareLinker = compareElements.getJSONObject(curEleId);
        JSONObject compareFromObj = compareLinker.getJSONObject("from");
        String compareFromShapeId = compareFromObj.getString("id");
        compareFromShapeId = UtilString.isEmpty(compareFromShapeId) ? "" : compareFromShapeId;

        JSONObject compareToObj = compareLinker.getJSONObject("to");
        String compareToShapeId = compareToObj.getString("id");
        compareToShapeId = UtilString.isEmpty(compareToShapeId) ? "" : compareToShapeId;

        // Only the from and to shape ids are compared; a changed route or label between the same
        // two shapes is not reported.
        if (!(fromShapeId.equals(compareFromShapeId) && toShapeId.equals(compareToShapeId))) {
            types.add(DiffNodeTypeEnum.ADD.getCode());
        }
        return types;
    }

    /**
     * A shape missing on the reference side returns only ADD. Otherwise several types can be
     * collected: POSITION, STYLE once at most, and INFO.
     */
    private static List<String> predicateNodeDiffType(JSONObject compareElements, JSONObject curElement, Set<String> setOfShapeIdInfoDiff) {
        List<String> types = new ArrayList<>();
        String curEleId = curElement.getString("id");
        // Matching is by element id, the same key compareNodeAndLinkInfo used.
        if (!compareElements.containsKey(curEleId)) {
            types.add(DiffNodeTypeEnum.ADD.getCode());
            return types;
        }
        // 当前节点的位置
        JSONObject curProps = curElement.getJSONObject("props");
        // Missing x or y read as 0, so a shape without coordinates matches another at the origin.
        double curX = curProps.getDoubleValue("x");
        double curY = curProps.getDoubleValue("y");

        // 参照版本的节点
        JSONObject compareEle = compareElements.getJSONObject(curEleId);
        JSONObject compareProps = compareEle.getJSONObject("props");
        double compareX = compareProps.getDoubleValue("x");
        double compareY = compareProps.getDoubleValue("y");
        // Exact double comparison: moving a shape from x 100.0 to 100.5 counts as a position
        // change.
        if (!(curX == compareX && curY == compareY)) {
            types.add(DiffNodeTypeEnum.POSITION.getCode());
        }

        // 当前文本样式
        String text = curElement.getString("text");
        String compareText = compareEle.getString("text");
        // The current text must be non-null; a text change, including a label edit, is reported as
        // STYLE.
        if (!text.equals(compareText)) {
            types.add(DiffNodeTypeEnum.STYLE.getCode());
        }

        // 当前特殊配置
        String curShowConfig = "";
        // When several dataAttributes entries carry dataShowConfig, the last one wins because each
        // overwrites the previous string.
        if (curElement.containsKey("dataAttributes")) {
            JSONArray dataAttributes = curElement.getJSONArray("dataAttributes");
            for (int i = 0; i < dataAttributes.size(); i++) {
                JSONObject dataAttribute = dataAttributes.getJSONObject(i);
                // The config is compared as serialized JSON text, so the same settings serialized
                // in a different key order count as different.
                if (dataAttribute.containsKey("dataShowConfig")) {
                    curShowConfig = dataAttribute.getJSONObject("dataShowConfig").toJSONString();
                }
            }
        }
        // 参照版本特殊配置
        String compareShowConfig = "";
        if (compareEle.containsKey("dataAttributes")) {
            JSONArray compareDataAttributes = compareEle.getJSONArray("dataAttributes");
            for (int i = 0; i < compareDataAttributes.size(); i++) {
                JSONObject compareDataAttribute = compareDataAttributes.getJSONObject(i);
                if (compareDataAttribute.containsKey("dataShowConfig")) {
                    compareShowConfig = compareDataAttribute.getJSONObject("dataShowConfig").toJSONString();
                }
            }
        }
        // A display config change adds STYLE only if the text check has not added it already, so
        // STYLE appears once.
        if (!curShowConfig.equals(compareShowConfig)) {
            if (!types.contains(DiffNodeTypeEnum.STYLE.getCode())) {
                types.add(DiffNodeTypeEnum.STYLE.getCode());
            }
        }
        // shape的属性、文件、链接
        if (setOfShapeIdInfoDiff.contains(curEleId)) {
            // INFO comes from the attribute, upload, relation upload and link comparisons run
            // before this method; when the UI part is hidden the set is empty and INFO is never
            // added.
            types.add(DiffNodeTypeEnum.INFO.getCode());
        }

        return types;
    }

    /**
     * 设置比对结果：Shape上传文件变更
     *
     * @param versionData
     * @param curData
     */
    public static Set<String> compareShapeFile(JSONObject versionData, JSONObject curData) {
        // Per-shape upload comparison; the returned ids are the shapes whose upload list changed.
        JSONObject hisShapeUpFile = versionData.getJSONObject("shapeUpFile");
        JSONObject curShapeUpFile = curData.getJSONObject("shapeUpFile");
        return compareFileIsDiff(hisShapeUpFile, curShapeUpFile);
    }

    /**
     * 设置比对结果：Shape关联文件变更
     *
     * @param versionData
     * @param curData
     */
    public static Set<String> compareShapeRelationFile(JSONObject versionData, JSONObject curData) {
        // Same comparison as compareShapeFile, applied to the uploads reached through shape
        // relations.
        JSONObject hisShapeRelationFile = versionData.getJSONObject("shapeRelationUpFile");
        JSONObject curShapeRelationFile = curData.getJSONObject("shapeRelationUpFile");
        return compareFileIsDiff(hisShapeRelationFile, curShapeRelationFile);
    }

    /**
     * Compares per-shape upload lists by file name. Shapes missing on the reference side are
     * skipped, and either side being null returns an empty set.
     */
    private static Set<String> compareFileIsDiff(JSONObject hisShapeUpFile, JSONObject curShapeUpFile) {
        Set<String> setOfShapeId = new HashSet<>();
        if (hisShapeUpFile == null || curShapeUpFile == null) {
            return setOfShapeId;
        }
        // Each current shape's object is flagged in place with isDiff true when its list differs.
        curShapeUpFile.keySet().forEach(key -> {
            JSONObject curShapeUpFileObj = curShapeUpFile.getJSONObject(key);
            JSONArray curValue = curShapeUpFileObj.getJSONArray("value");
            // A shape present only on the current side is left unflagged here; the node comparison
            // reports it as ADD.
            if (hisShapeUpFile.containsKey(key)) {
                JSONObject hisShapeUpFileObj = hisShapeUpFile.getJSONObject(key);
                JSONArray hisValue = hisShapeUpFileObj.getJSONArray("value");
                // Both objects must hold a value array; a missing one fails in the size check.
                if (predicateUpFileISDiff(hisValue, curValue)) {
                    curShapeUpFileObj.put("isDiff", true);
                    setOfShapeId.add(key);
                }
            }
        });
        return setOfShapeId;
    }

    /**
     * Compares two upload lists by size and by file name only, so a re-uploaded file with the same
     * name counts as unchanged.
     */
    private static boolean predicateUpFileISDiff(JSONArray hisValue, JSONArray curValue) {
        // 初始状态是，不等则不同
        boolean isDiff = hisValue.size() != curValue.size();

        // 纯文件，不需要再比对标识
        Map<String, JSONObject> mapOfHisValue = new HashMap<>();
        // The names of the reference list are collected as map keys for lookups.
        for (int i = 0; i < hisValue.size(); i++) {
            JSONObject hisValItem = hisValue.getJSONObject(i);
            mapOfHisValue.put(hisValItem.getString("fileName"), hisValItem);
        }
        // Any current name missing on the reference side marks a difference: [a.doc, b.doc]
        // against [b.doc, a.doc] is unchanged, while [a.doc, c.doc] against [a.doc, b.doc]
        // differs.
        for (int i = 0; i < curValue.size(); i++) {
            JSONObject curValItem = curValue.getJSONObject(i);
            if (!mapOfHisValue.containsKey(curValItem.getString("fileName"))) {
                isDiff = true;
                break;
            }
        }
        return isDiff;
    }

    /**
     * 设置比对结果：shape链接变更
     *
     * @param versionData
     * @param curData
     */
    public static Set<String> compareShapeLink(JSONObject versionData, JSONObject curData) {
        // Returns the ids of shapes whose file links or custom links changed; the file and custom
        // parts are flagged separately.
        Set<String> setOfShapeId = new HashSet<>();
        JSONObject hisShapeLink = versionData.getJSONObject("shapeLink");
        JSONObject curShapeLink = curData.getJSONObject("shapeLink");
        if (hisShapeLink == null || curShapeLink == null) {
            return setOfShapeId;
        }
        // Every current shape must have both file and custom parts, which getShapeLinkList always
        // writes.
        curShapeLink.keySet().forEach(key -> {
            JSONObject curShapeLinkObj = curShapeLink.getJSONObject(key);
            JSONObject fileLinkObj = curShapeLinkObj.getJSONObject("file");
            JSONArray fileLinkValue = fileLinkObj.getJSONArray("value");
            JSONObject customLinkObj = curShapeLinkObj.getJSONObject("custom");
            JSONArray customLinkValue = customLinkObj.getJSONArray("value");

            // Shapes missing on the reference side are skipped.
            if (hisShapeLink.containsKey(key)) { // 比较文件和自定义链接
                JSONObject hisShapeLinkObj = hisShapeLink.getJSONObject(key);
                JSONObject hisFileLinkObj = hisShapeLinkObj.getJSONObject("file");
                JSONArray hisFileLinkValue = hisFileLinkObj.getJSONArray("value");
                JSONObject hisCustomLinkObj = hisShapeLinkObj.getJSONObject("custom");
                JSONArray hisCustomLinkValue = hisCustomLinkObj.getJSONArray("value");
                // 比较文件型链接的值
                if (!fileLinkValue.toJSONString().equals(hisFileLinkValue.toJSONString())) {
                    // The lists are compared as serialized JSON text, so order matters and any
                    // field difference, including the session id in rebuilt file URLs, counts as a
                    // change.
                    fileLinkObj.put("isDiff", true);
                    setOfShapeId.add(key);
                }
                // 比较自定义链接的值
                if (!customLinkValue.toJSONString().equals(hisCustomLinkValue.toJSONString())) {
                    customLinkObj.put("isDiff", true);
                    setOfShapeId.add(key);
                }
            }
        });
        return setOfShapeId;
    }

    /**
     * 设置比对结果：流程的上传文件
     *
     * @param versionData
     * @param curData
     */
    public static void compareFileUpFileList(JSONObject versionData, JSONObject curData) {
        // Both sides must contain fileUpFile with a value array; there is no null check, unlike
        // the shape-level comparisons.
        JSONObject hisFileUpFileObj = versionData.getJSONObject("fileUpFile");
        JSONArray hisValue = hisFileUpFileObj.getJSONArray("value");
        JSONObject curFileUpFileObj = curData.getJSONObject("fileUpFile");
        JSONArray curValue = curFileUpFileObj.getJSONArray("value");
        // Uses the same name-based rule as the shape uploads and sets isDiff on the current object
        // only.
        if (predicateUpFileISDiff(hisValue, curValue)) {
            curFileUpFileObj.put("isDiff", true);
        }
    }

    /**
     * 设置比对结果：流程的关联上传文件
     *
     * @param versionData
     * @param curData
     */
    public static void compareFileRelationUpFileList(JSONObject versionData, JSONObject curData) {
        // Same rule as compareFileUpFileList for the model-level relation uploads; both sides must
        // have the key.
        JSONObject hisFileUpFileObj = versionData.getJSONObject("fileRelationUpFile");
        JSONArray hisValue = hisFileUpFileObj.getJSONArray("value");
        JSONObject curFileUpFileObj = curData.getJSONObject("fileRelationUpFile");
        JSONArray curValue = curFileUpFileObj.getJSONArray("value");
        if (predicateUpFileISDiff(hisValue, curValue)) {
            curFileUpFileObj.put("isDiff", true);
        }
    }

    /**
     * 获取模型版本对比数据
     *
     * @param wsId
     * @param methodId
     * @param fileName
     * @param compareVerId
     * @param versionData
     * @param curId
     * @param curData
     * @param isProcessExec
     * @param ifHideUI
     * @return
     */
    public static Map<String, Object> queryDesignerVersionCompareMap(String wsId, String methodId, String fileName, String compareVerId, JSONObject versionData, String curId, JSONObject curData, boolean isProcessExec, boolean ifHideUI) {
        // Collects everything the compare page needs into one map: both data objects, node
        // differences, relation data for each side, and display settings such as method icon,
        // method id and file name.
        Map<String, Object> macroLibraries = new HashMap<>();

        // 差异shapeId
        Set<String> setOfShapeIdInfoDiff = new HashSet<>();
        // When ifHideUI is true none of the attribute, upload or link comparisons run, so no
        // isDiff flags are set and the node comparison receives an empty set.
        if (!ifHideUI) { // 不显示UI时，不比对属性、文件、链接差异
            // 对比属性，并标识
            Set<String> setOfShapeIdAttrDiff = compareShapeAttr(versionData, curData);
            // File-level comparisons mark the data but add no shape ids, because they concern the
            // whole model.
            compareFileAttr(versionData, curData);

            // 对比shape文件，并标识
            Set<String> setOfShapeIdFileDiff = compareShapeFile(versionData, curData);

            // 对比shape关联文件，并标识
            Set<String> setOfShapeIdRelationFileDiff = compareShapeRelationFile(versionData, curData);

            // 对比shape链接，并标识
            Set<String> setOfShapeIdLinkDiff = compareShapeLink(versionData, curData);

            // 对比流程文件上传信息
            compareFileUpFileList(versionData, curData);

            // 对比流程关联文件上传信息
            compareFileRelationUpFileList(versionData, curData);

            // UI差异合并
            setOfShapeIdInfoDiff.addAll(setOfShapeIdAttrDiff);
            // A shape counts as changed in INFO if any one comparison reported it; the union is
            // built before compareNodeAndLinkInfo, which needs it.
            setOfShapeIdInfoDiff.addAll(setOfShapeIdFileDiff);
            setOfShapeIdInfoDiff.addAll(setOfShapeIdRelationFileDiff);
            setOfShapeIdInfoDiff.addAll(setOfShapeIdLinkDiff);
        }

        // 版本数据
        macroLibraries.put("versionData", versionData);
        // 当前版本数据
        macroLibraries.put("curData", curData);

        // 对比节点和链线信息，并进行标识
        List<DiffNodeVO> listOfDiffNodeVO = compareNodeAndLinkInfo(versionData, curData, setOfShapeIdInfoDiff);
        // Node differences are converted with JSON.toJSON so the page receives plain JSON.
        macroLibraries.put("diffNode", JSON.toJSON(listOfDiffNodeVO));
        // 比较左边的关联版本数据情况
        PALRepositoryModel compareModel = PALRepositoryCache.getCache().get(compareVerId);
        // The left side uses the reference model by compareVerId together with the definition
        // stored in versionData, so versionData must have been built for that id.
        Map<String, JSONObject> mapOfLeft = getRelationShapeInfo(compareModel, versionData.getString("definition"));
        macroLibraries.put("leftOfRelationShapes", mapOfLeft.get("relationShapes"));
        // 比较右边的关联版本数据
        PALRepositoryModel curModel = PALRepositoryCache.getCache().get(curId);
        // The right side uses the current model by curId with the definition in curData; only the
        // relationShapes part of each result is put into the page data.
        Map<String, JSONObject> mapOfRight = getRelationShapeInfo(curModel, curData.getString("definition"));
        macroLibraries.put("rightOfRelationShapes", mapOfRight.get("relationShapes"));
        // 流程控制条件
        macroLibraries.put("isProcessExec", isProcessExec);
        // 不显示UI
        macroLibraries.put("ifHideUI", ifHideUI);
        // 获取模型对应的模板ICON标识
        JSONObject methodIcon = PALMethodUtil.getPALMethodIconById(methodId, wsId);
        // The icon is looked up by method and workspace.
        macroLibraries.put("methodIcon", methodIcon);
        // 模型对应的模板ID
        macroLibraries.put("methodId", methodId);
        // 模型名称
        macroLibraries.put("fileName", fileName);
        // The map holds keys for both data sides, diffNode, left and right relation shapes,
        // isProcessExec, ifHideUI, methodIcon, methodId and fileName.
        return macroLibraries;
    }

    /**
     * Loads the model and its definition by id, then uses the two-argument form below.
     */
    public static Map<String, JSONObject> getRelationShapeInfo(String plId) {
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(plId);
        // The definition is loaded with a null user context.
        String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, plId);
        return getRelationShapeInfo(plModel, define);
    }

    /**
     * 获取关联的版本信息
     *
     * @param plModel
     * @param define
     * @return
     */
    public static Map<String, JSONObject> getRelationShapeInfo(PALRepositoryModel plModel, String define) {
        // Returns relationShapes, relation shape id to relation record, and relationShapeModels,
        // shapeId_attrId to related texts joined by "|". Both keys are present even when the model
        // is null or the definition empty, with empty objects then.
        Map<String, JSONObject> mapOfResult = new HashMap<>();
        JSONObject relationShapeIds = new JSONObject();
        JSONObject relationShapeModels = new JSONObject();
        // 1、获取关联的shape，和原始的shape一一对应的列表
        if (plModel != null && !UtilString.isEmpty(define)) {
            // Shape elements come from ShapeUtil.getShapeJson for this definition, model id and
            // model name; an element without an id is skipped.
            List<Map<String, Object>> elements = ShapeUtil.getShapeJson(define, plModel.getId(), plModel.getName());
            if (!elements.isEmpty()) {
                for (Map<String, Object> element : elements) {
                    // 获取shape的id
                    String elementId = element.containsKey("id") ? element.get("id").toString() : "";
                    if (!UtilString.isEmpty(elementId)) {
                        // Relation records are read per shape from the relation cache for this
                        // model.
                        List<DesignerShapeRelationModel> modelList = DesignerShapeRelationCache.getListByShapeId(plModel.getId(), elementId);
                        List<DesignerShapeRelationModel> tempList = new ArrayList<>();
                        Set<String> ids = new HashSet<>();
                        for (DesignerShapeRelationModel model : modelList) {
                            // Records matching the fixed identifier on both relation ids are kept
                            // without deduplication.
                            if ("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId())
                                    && "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) { // 组织类关联，不去重
                                tempList.add(model);
                                continue;
                            }
                            // Other records are kept once per combination of file id, shape id,
                            // attribute id, relation file id and relation shape id, joined into
                            // one string.
                            String id = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId() + model.getRelationShapeId();
                            if (!ids.contains(id)) {
                                tempList.add(model);
                                ids.add(id);
                            }
                        }
                        modelList = tempList;
                        for (DesignerShapeRelationModel shapeRelationModel : modelList) {
                            // 判断关联的模型是否存在，不存在，则作为数据问题忽略
                            PALRepositoryModel relationPalModel = PALRepositoryCache.getCache().get(shapeRelationModel.getRelationFileId());
                            // Records whose related model is not in the repository cache are left
                            // out of both results.
                            if (relationPalModel != null) {
                                // Keyed by the related shape id, so a later record pointing at the
                                // same shape replaces an earlier one.
                                relationShapeIds.put(shapeRelationModel.getRelationShapeId(), shapeRelationModel);
                                String key = shapeRelationModel.getShapeId() + "_" + shapeRelationModel.getAttrId();
                                // Texts for the same shape and attribute are joined in record
                                // order: texts A then B give "A|B".
                                if (relationShapeModels.containsKey(key)) {
                                    String value = relationShapeModels.getString(key) + "|" + shapeRelationModel.getRelationShapeText();
                                    relationShapeModels.put(key, value);
                                } else {
                                    relationShapeModels.put(key, shapeRelationModel.getRelationShapeText());
                                }
                            }
                        }
                    }
                }
            }
            // Both keys are filled when the model and definition are present, even if no relation
            // record matched.
            mapOfResult.put("relationShapes", relationShapeIds);
            mapOfResult.put("relationShapeModels", relationShapeModels);
            return mapOfResult;
        } else {

            // Without a model or a definition, both parts are empty objects, so callers can read
            // the keys without a null check.
            mapOfResult.put("relationShapes", relationShapeIds);
            mapOfResult.put("relationShapeModels", relationShapeModels);
            return mapOfResult;
        }
    }
}
