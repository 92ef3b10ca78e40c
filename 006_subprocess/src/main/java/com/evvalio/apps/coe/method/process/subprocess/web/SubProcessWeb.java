/*
 * Backs the end-to-end overview model screens. It reads the SUB_PROCESS_MODEL_LOCATION app
 * property to find where models are saved, and filters process repository trees for the pickers.
 * It collects the leaf models under the nodes a user selects and passes generation, node expand
 * and node close to the graph handle classes. Expand and close take the current definition JSON
 * string and return a rewritten one, so batch operations feed each result into the next call. The
 * only state shared across calls is the user context passed to the constructor.
 */
package com.evvalio.apps.coe.method.process.subprocess.web;

import com.evvalio.apps.coe.method.process.subprocess.graph.GraphGeneratorHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.GraphNodeCloseHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.GraphNodeExpandHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.VertexPreHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.util.DefinitionThreadUnSafe;
import com.evvalio.apps.coe.method.process.subprocess.graph.util.SubProcessNodeDefineUtil;
import com.evvalio.apps.coe.method.process.subprocess.mode.vo.SubProcessTagVo;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.IteratorUtils;

/**
 * 端到端总图模式 业务处理类
 *
 */
public class SubProcessWeb extends ActionWeb {
    /**
     * Kept so the methods can pass the same user context to CoeProcessLevelWeb, the repository
     * tree queries and GraphGeneratorHandle.
     */
    private UserContext uc;

    public SubProcessWeb(UserContext uc) {
        super(uc);
        this.uc = uc;
    }

    /**
     * 获取保存端到端模型的文件夹数据
     *
     * @return 响应报文
     */
    public String initData() throws AWSException {
        // 获取 应用参数 SUB_PROCESS_MODEL_LOCATION  的值
        String property = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.method.process.subprocess",
                "SUB_PROCESS_MODEL_LOCATION");
        if (UtilString.isEmpty(property)) {
            throw new AWSException("应用参数【SUB_PROCESS_MODEL_LOCATION】异常");
        }
        // The property must split into exactly three segments: workspace name, a display-only
        // middle name, and a first-level directory name; for "WS/Processes/E2E" the check passes,
        // while "WS/E2E" fails. Trailing empty segments are dropped by split, so
        // "WS/Processes/E2E/" also passes.
        String[] locationPathNames = property.split("/");
        if (locationPathNames.length != 3) {
            throw new AWSException("应用参数【SUB_PROCESS_MODEL_LOCATION】异常");
        }
        CoeWorkSpace workSpace = CoeWorkSpaceDaoFactory.createCoeWorkSpace();
        List<CoeWorkSpaceModel> workSpaceModels = workSpace.getInstanceAll();
        // Workspaces are matched by name, so if two share a name the first returned by
        // getInstanceAll wins.
        Optional<CoeWorkSpaceModel> o1 = workSpaceModels.stream()
                .filter(coeWorkSpaceModel -> locationPathNames[0].equals(coeWorkSpaceModel.getWsName())).findFirst();
        if (!o1.isPresent()) {
            throw new AWSException("应用参数【SUB_PROCESS_MODEL_LOCATION】中配置的资产库【" + locationPathNames[0] + "】不存在");
        }
        String workSpaceId = o1.get().getUUId();

        // Only direct children of the workspace's "process" root are searched, so the third
        // segment must name a top-level process directory, not a deeper one.
        List<PALRepositoryModel> modelList = IteratorUtils.toList(PALRepositoryCache.getByPid(workSpaceId, "process"));
        Optional<PALRepositoryModel> o2 = modelList.stream()
                .filter(repositoryModel1 -> locationPathNames[2].equals(repositoryModel1.getName())).findFirst();
        if (!o2.isPresent()) {
            throw new AWSException("应用参数【SUB_PROCESS_MODEL_LOCATION】中配置的一级目录【" + locationPathNames[2] + "】不存在");
        }
        PALRepositoryModel repositoryModel = o2.get();
        ResponseObject ro = ResponseObject.newOkResponse();
        // For "WS/Processes/E2E", dirRootName becomes "Processes/E2E" and dirRootPath becomes the
        // workspace id, "/process/" and then the directory id; the workspace name itself is not
        // shown.
        ro.put("dirRootName", locationPathNames[1] + "/" + locationPathNames[2]);
        ro.put("dirRootPath", workSpaceId + "/process/" + repositoryModel.getId());
        ro.put("locationId", repositoryModel.getId());
        return ro.toString();
    }


    /**
     * 根据父节点查询子节点，根据parentId是否存在，若不存在则查询树的根节点，否则查询父节点对应子节点
     *
     * @param wsId        资产库id
     * @param teamId      团队id，用于过滤模型权限
     * @param pid         父节点id
     * @param createUsers 创建人
     * @param orgIds      部门id
     * @param methodIds   模型类型
     * @return 响应报文
     */
    public String findSubProcessTreeNode(String wsId, String teamId, String pid, String createUsers, String orgIds, String methodIds) throws AWSException {
        CoeProcessLevelWeb processLevelWeb = new CoeProcessLevelWeb(uc);
        // Reuses the generic process-level tree query with all its filters, then narrows its
        // result below; the response envelope is kept and only its data array is replaced.
        String result = processLevelWeb.getPalProcesslevelTreeData(wsId, teamId, pid, createUsers, orgIds, methodIds);
        ResponseObject ro = ResponseObject.parse(result);
        JSONArray data = ro.getData(JSONArray.class);
        // With no parent id the call is listing roots, and only the root entry whose plCategory is
        // "process" is kept.
        if (UtilString.isEmpty(pid)) {
            data = data.stream().filter(item -> "process".equals(((JSONObject) item).getString("plCategory"))).collect(Collectors.toCollection(JSONArray::new));
        } else {
            // Below the root, an entry survives only if it is an EPC or flowchart model, or a
            // framework/default folder that has one somewhere beneath it; every other method type
            // is dropped.
            data = data.stream().filter(item -> {
                JSONObject model = (JSONObject) item;
                boolean flag = false;
                if ("process.framework".equals(model.getString("plMethodId")) || "default".equals(model.getString("plMethodId"))) {
                    // A folder's versionId is passed as the parent id, because children are looked
                    // up by their parent's versionId in PALRepositoryCache.getByPid.
                    flag = isContainEpcOrFlowChart(model.getString("wsId"), model.getString("versionId"));
                } else if ("process.epc".equals(model.getString("plMethodId")) || "process.flowchart".equals(model.getString("plMethodId"))) {
                    flag = true;
                }
                return flag;
            }).collect(Collectors.toCollection(JSONArray::new));
        }
        ro.setData(data);
        return ro.toString();
    }

    /**
     * 递归方法，查找文件中是否包括epc或者流程图文件
     *
     * @param wsId 资产库id
     * @param pid  父节点id
     * @return 是否包含
     */
    private boolean isContainEpcOrFlowChart(String wsId, String pid) {
        boolean flag = false;
        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByPid(wsId, pid);
        if (!iterator.hasNext()) {
            return flag;
        }
        // Depth-first search over the children of pid. Framework and default folders are searched
        // recursively, and EPC or flowchart children match directly.
        while (iterator.hasNext()) {
            PALRepositoryModel currentModel = iterator.next();
            if ("process.framework".equals(currentModel.getMethodId()) || "default".equals(currentModel.getMethodId())) {
                // The flag is overwritten for each child, but the break below fires as soon as it
                // turns true, so a match is never lost and the walk stops at the first hit.
                flag = isContainEpcOrFlowChart(wsId, currentModel.getVersionId());
            } else if ("process.epc".equals(currentModel.getMethodId()) || "process.flowchart".equals(currentModel.getMethodId())) {
                flag = true;
            }
            if (flag) {
                break;
            }
        }
        return flag;
    }

    /**
     * 模型树型选择框节点查询所有的后代节点
     *
     * @param nodeKeyJsonArr 节点id的JSON数组
     * @return 标签列表
     */
    public JSONArray findModeTreeChildNodeAll(String nodeKeyJsonArr) throws AWSException {
        // An empty argument is rejected before parsing; a non-empty string that is not a JSON
        // array of strings fails inside parseArray instead.
        if (UtilString.isEmpty(nodeKeyJsonArr)) {
            throw new AWSException("参数异常");
        }
        List<SubProcessTagVo> tagVoList = new ArrayList<>();
        Set<String> filterKeySet = new HashSet<>();
        List<String> nodeKeys = JSONArray.parseArray(nodeKeyJsonArr, String.class);
        List<PALRepositoryModel> modelList = new ArrayList<>();
        for (String nodeKey : nodeKeys) {
            // Each selected key is looked up by model id in the repository cache.
            PALRepositoryModel repositoryModel = PALRepositoryCache.getCache().get(nodeKey);
            modelList.add(repositoryModel);
        }
        // One dedupe set is shared across all selected nodes. If a user picks a folder and also a
        // model inside it, that model appears once, in the position where it is first reached.
        handleModelTreeChildNode(modelList, tagVoList, filterKeySet);
        return (JSONArray) JSONArray.toJSON(tagVoList);
    }

    /**
     * 处理模型树型选择框，递归查询节点的子模型
     *
     * @param modelList    待筛选模型
     * @param tagVoList    输出的 标签实体类列表
     * @param filterKeySet 已加入列表的节点Id
     */
    private void handleModelTreeChildNode(List<PALRepositoryModel> modelList, List<SubProcessTagVo> tagVoList, Set<String> filterKeySet) {
        for (PALRepositoryModel model : modelList) {
            // Folders are not emitted as tags; they are expanded into their children by versionId
            // and handled by the same method.
            if ("process.framework".equals(model.getMethodId()) || "default".equals(model.getMethodId())) {
                Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByPid(model.getWsId(), model.getVersionId());
                List<PALRepositoryModel> list = IteratorUtils.toList(iterator);
                handleModelTreeChildNode(list, tagVoList, filterKeySet);
            } else {
                if (!filterKeySet.contains(model.getId())) {
                    SubProcessTagVo tagVo = new SubProcessTagVo(model.getName(), model.getId());
                    tagVoList.add(tagVo);
                    filterKeySet.add(model.getId());
                }
            }
        }
    }

    /**
     * 构建节点树
     *
     * @param wsId   资产库id
     * @param teamId 团队id
     * @param pid    节点父id
     * @return 精简后的树节点
     */
    public JSONArray constructPositionTree(String wsId, String teamId, String pid) throws AWSException {
        // 获取 应用参数 SUB_PROCESS_MODEL_LOCATION  的值
        String property = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.method.process.subprocess",
                "SUB_PROCESS_MODEL_LOCATION");
        if (UtilString.isEmpty(property)) {
            throw new AWSException("应用参数【SUB_PROCESS_MODEL_LOCATION】异常");
        }
        // Here the segment count is not checked. Segment 2 is read later, but only when pid is
        // "process".
        String[] locationIdPathNames = property.split("/");

        // Root level: keep only the entry whose id is "process", so the picker cannot leave the
        // process area.
        if (UtilString.isEmpty(pid)) {
            JSONArray result = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRoot(uc, wsId, null, teamId);
            result = result.stream().filter(item -> {
                JSONObject model = (JSONObject) item;
                return "process".equals(model.getString("id"));
            }).collect(Collectors.toCollection(JSONArray::new));

            return result;

        }

        JSONArray result = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPidNew(uc, wsId, teamId, pid);

        // Directly under the process root, only the directory named by the third property segment
        // is offered, matching the location initData resolves.
        if ("process".equals(pid)) {
            result = result.stream().filter(item -> {
                JSONObject model = (JSONObject) item;
                return locationIdPathNames[2].equals(model.getString("name"));
            }).collect(Collectors.toCollection(JSONArray::new));
            return result;
        }

        // Deeper levels show only framework and default folders, so the user can only pick a
        // folder as the save position, never a model.
        result = result.stream().filter(item -> {
            boolean flag = false;
            JSONObject model = (JSONObject) item;
            flag = "default".equals(model.getString("plMethodId"))
                    || "process.framework".equals(model.getString("plMethodId"));
            return flag;
        }).collect(Collectors.toCollection(JSONArray::new));
        return result;
    }


    /**
     * 端到端模型生成之前，进行独立节点信息搜集
     *
     * @param processIdJsonArr 待生成连接的节点id列表
     * @return 独立节点信息
     */
    public JSONObject vertexPreHandleIndependentNode(String processIdJsonArr) throws AWSException {
        List<String> processIdList = JSONArray.parseArray(processIdJsonArr, String.class);
        VertexPreHandle vertexPreHandle = new VertexPreHandle();
        // The result of collectIndependentNode is converted by fastjson into a JSON object for the
        // caller.
        return (JSONObject) JSON.toJSON(vertexPreHandle.collectIndependentNode(processIdList));
    }

    /**
     * 端到端模型生成
     *
     * @param processIdJsonArr    待生成连接的节点id列表
     * @param locationId          端到端模型保存位置id
     * @param direction           图形方向
     * @param level               图形层级 process为流程级，其他为活动级
     * @param modelName           端到端模型名称
     * @param excludeProcessIdArr 独立节点列表
     */
    public void generatorEndToEndModel(String processIdJsonArr, String locationId, String direction, String level, String modelName, String excludeProcessIdArr) throws AWSException {
        GraphGeneratorHandle generatorHandle = new GraphGeneratorHandle(processIdJsonArr, excludeProcessIdArr, direction, locationId, modelName, uc);
        // Only the exact value "process" selects the process-level graph; any other level,
        // including null, produces the activity-level graph.
        if ("process".equals(level)) {
            generatorHandle.processLevelGraphGenerator();
        } else {
            generatorHandle.activityLevelGraphGenerator();
        }
    }

    /**
     * 收缩节点展开事件
     *
     * @param repositoryId             端到端总图id
     * @param shapeId                  shapeId
     * @param endToEndProcessDefineStr 当前总图数据定义
     * @return 响应报文
     */
    public String shapeNodeExpand(String repositoryId, String shapeId, String endToEndProcessDefineStr) {
        // Only AWSException becomes an error response, with its message; runtime exceptions from
        // the handler propagate to the caller.
        try {
            GraphNodeExpandHandle nodeExpandHandle = new GraphNodeExpandHandle(repositoryId, shapeId, endToEndProcessDefineStr);
            String define = nodeExpandHandle.handleNodeExpand();
            ResponseObject ro = ResponseObject.newOkResponse("节点展开成功");
            ro.setData(define);
            return ro.toString();
        } catch (AWSException e) {
            e.printStackTrace();
            return ResponseObject.newErrResponse(e.getMessage()).toString();
        }
    }

    /**
     * 流程群、流程节点收缩事件
     *
     * @param repositoryId             端到端总图id
     * @param shapeId                  shapeId
     * @param endToEndProcessDefineStr 当前总图数据定义
     * @return 响应报文
     */
    public String shapeNodeClose(String repositoryId, String shapeId, String endToEndProcessDefineStr) {
        // Mirrors shapeNodeExpand: the handler returns the rewritten definition string, which is
        // sent back as the response data.
        try {
            GraphNodeCloseHandle closeHandle = new GraphNodeCloseHandle(repositoryId, shapeId, endToEndProcessDefineStr);
            String define = closeHandle.handleNodeClose();
            ResponseObject ro = ResponseObject.newOkResponse("节点关闭成功");
            ro.setData(define);
            return ro.toString();
        } catch (AWSException e) {
            e.printStackTrace();
            return ResponseObject.newErrResponse(e.getMessage()).toString();
        }
    }


    /**
     * 一键展开或收起操作
     *
     * @param action       操作类型：expand 展开 其他为收起
     * @param repositoryId 端到端总图id
     * @param define       当前总图数据定义
     * @return 处理后的数据定义
     */
    public String shapeOneClick(String action, String repositoryId, String define) {
        // The shape keys are taken once from the definition as it was passed in. The define string
        // itself is reassigned after each handler call below.
        AbstractDefinitionHandle definitionHandle = new DefinitionThreadUnSafe(define);
        JSONObject elements = definitionHandle.getElements();
        if ("expand".equals(action)) {
            // Expandable candidates are shapes named "subProcess".
            Set<String> shapeKey = elements.keySet().stream()
                    .filter(key -> "subProcess".equals(elements.getJSONObject(key).getString("name")))
                    .collect(Collectors.toSet());
            // 仅保留存在子流程节点定义的图元
            Set<String> filterKey = new HashSet<>();
            for (String key : shapeKey) {
                // readSubProcessNodeDefine is used here only as an existence check: a shape whose
                // stored sub-process definition cannot be read throws and is skipped, so it is
                // never expanded.
                try {
                    SubProcessNodeDefineUtil.readSubProcessNodeDefine(repositoryId, key);
                    filterKey.add(key);
                } catch (AWSException ignored) {
                }
            }
            // Each expand receives the definition returned by the previous one, so the results
            // build up; passing the original define each time would keep only the last expansion.
            for (String key : filterKey) {
                GraphNodeExpandHandle expandHandle = new GraphNodeExpandHandle(repositoryId, key, define);
                define = expandHandle.handleNodeExpand();
            }
        } else {
            // Any action other than "expand" collapses. It targets shapes named "scopeLimitation",
            // again feeding each result into the next close.
            Set<String> keySet = elements.keySet().stream()
                    .filter(key -> "scopeLimitation".equals(elements.getJSONObject(key).getString("name")))
                    .collect(Collectors.toSet());
            for (String key : keySet) {
                GraphNodeCloseHandle closeHandle = new GraphNodeCloseHandle(repositoryId, key, define);
                define = closeHandle.handleNodeClose();
            }
        }
        ResponseObject ro = ResponseObject.newOkResponse("操作成功");
        ro.setData(define);
        return ro.toString();
    }


    /**
     * 判断当前模型是否包含可展开和可关闭的图元
     *
     * @param repositoryId 端到端总图id
     * @param elements     图元定义
     * @return 响应报文
     */
    public String shapeExpandAndCloseIconShow(String repositoryId, String elements) {
        boolean showExpandFlag = false;
        boolean showCloseFlag = false;
        // When elements is null or empty, both flags stay false and the response hides both icons.
        if (UtilString.isNotEmpty(elements)) {
            JSONObject elementsObj = JSONObject.parseObject(elements);
            Set<String> filterKeySet = elementsObj.keySet().stream()
                    .filter(key -> {
                        JSONObject ele = elementsObj.getJSONObject(key);
                        // Connection lines are never expandable or closable, so they are excluded
                        // before the costlier definition lookup.
                        if ("linker".equals(ele.getString("name"))) {
                            return false;
                        }
                        try {
                            // A shape counts only if its stored sub-process definition can be
                            // read. For example, a subProcess shape with no stored definition does
                            // not turn on the expand icon.
                            SubProcessNodeDefineUtil.readSubProcessNodeDefine(repositoryId, key);
                            return true;
                        } catch (AWSException e) {
                            return false;
                        }
                    }).collect(Collectors.toSet());
            for (String key : filterKeySet) {
                JSONObject shape = elementsObj.getJSONObject(key);
                // Only the names subProcess and scopeLimitation set a flag; other readable shapes
                // are ignored. Both flags can be true at once.
                if ("subProcess".equals(shape.getString("name"))) {
                    showExpandFlag = true;
                } else if ("scopeLimitation".equals(shape.getString("name"))) {
                    showCloseFlag = true;
                }
            }
        }

        ResponseObject ro = ResponseObject.newOkResponse();
        ro.put("showExpandFlag", showExpandFlag);
        ro.put("showCloseFlag", showCloseFlag);
        return ro.toString();
    }

    /**
     * 清除数据定义中的 sourceNodeDiffMsg
     *
     * @param repositoryId 模型id
     * @return 响应报文
     */
    public String sourceNodeDiffMsgClear(String repositoryId) {
        // Loads the stored designer definition, removes the sourceNodeDiffMsg key and writes it
        // back.
        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(repositoryId, 0);
        String definition = baseModel.getDefinition();
        JSONObject defineObj = JSONObject.parseObject(definition);
        if (defineObj.containsKey("sourceNodeDiffMsg")) {
            defineObj.remove("sourceNodeDiffMsg");
        }
        // The definition is stored even when the key was absent, so every call performs a write.
        baseModel.setDefinition(defineObj.toJSONString());
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);

        return ResponseObject.newOkResponse().toString();
    }

}
