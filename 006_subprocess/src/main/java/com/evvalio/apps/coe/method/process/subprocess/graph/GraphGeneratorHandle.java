/*
 * Generates and stores an end-to-end model from the selected process ids, minus any excluded ones.
 * The process-level path builds Node objects and an adjacency matrix, gives each node a
 * longest-path layer and a grid position, and sizes the page to fit. It then creates a repository
 * entry under the save location and hands the positions and linkers to GraphRender. The
 * activity-level path runs the process-level path first, then expands every subprocess node in the
 * stored definition and saves it again. repositoryModel is set only after
 * processLevelGraphGenerator runs.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.mode.Node;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 端到端模型生成：所选流程按上下游关系分层排布为子流程节点，节点间按关系连线，
 * 模型(process.subprocess)保存在指定位置下
 */
public class GraphGeneratorHandle {

    /**
     * 子流程节点宽高及节点间距，与连线渲染(GraphLinkerRender)的偏移一致
     */
    private static final double NODE_W = 150;
    private static final double NODE_H = 66;
    /**
     * The same gap is used between nodes in one layer and between layers.
     */
    private static final double NODE_SPACE = 80;
    /**
     * Margin before the first node and after the farthest node when sizing the page.
     */
    private static final double PAGE_PADDING = 100;

    private final List<String> processIdList;
    private final String direction;
    private final String locationId;
    private final String modelName;
    private final UserContext uc;

    /**
     * Null until processLevelGraphGenerator creates the model; activityLevelGraphGenerator and
     * getRepositoryModel rely on it being set.
     */
    private PALRepositoryModel repositoryModel;

    public GraphGeneratorHandle(String processIdJsonArr, String excludeProcessIdArr, String direction, String locationId, String modelName, UserContext uc) {
        // removeAll drops every occurrence of each excluded id. Excluded ids that were never
        // selected are ignored.
        this.processIdList = JSONArray.parseArray(processIdJsonArr, String.class);
        if (UtilString.isNotEmpty(excludeProcessIdArr)) {
            this.processIdList.removeAll(JSONArray.parseArray(excludeProcessIdArr, String.class));
        }
        this.direction = direction;
        this.locationId = locationId;
        this.modelName = modelName;
        this.uc = uc;
    }

    /**
     * 流程级：每个流程一个子流程节点
     */
    public void processLevelGraphGenerator() throws AWSException {
        // Node construction is delegated to VertexPreHandle, with a new empty map for this run.
        List<Node> nodeList = new VertexPreHandle().excludeLearAndRearNode(processIdList, new HashMap<>());
        GraphAdjMatrix adjMatrix = new GraphAdjMatrix(nodeList);
        adjMatrix.buildAdjMatrix();
        // Positions are indexed like nodeList: position[i] is the x, y pair of node i.
        double[][] position = layout(adjMatrix, nodeList.size());
        // Page size starts at the padding and grows to the farthest node edge plus padding. For
        // example, a node at x=330 gives width max(100, 330+150+100)=580.
        double width = PAGE_PADDING;
        double height = PAGE_PADDING;
        for (double[] p : position) {
            width = Math.max(width, p[0] + NODE_W + PAGE_PADDING);
            height = Math.max(height, p[1] + NODE_H + PAGE_PADDING);
        }
        // The model is inserted into the repository before rendering begins. GraphRender then
        // receives it with the computed width and height.
        this.repositoryModel = createRepositoryModel();
        GraphRender render = new GraphRender(repositoryModel, nodeList, width, height);
        render.handleShapeNodeRender(position);
        // Linkers are derived from the same positions and matrix for the chosen direction. The
        // direction is also written to the process properties, where the expand handler reads a
        // direction.
        render.handShapeLinkerRender(new GraphLinkerRender(nodeList, position, adjMatrix).toAssembleLinker(direction));
        render.addDirectionToProcessProperties(direction);
        render.addLeadAndRearInfoToElements();
    }

    /**
     * 活动级：生成流程级总图后，展开每个有模型定义的子流程节点，显示流程内的活动
     */
    public void activityLevelGraphGenerator() throws AWSException {
        processLevelGraphGenerator();
        // Reloads the stored definition so that expansion starts from what the process-level step
        // saved.
        BaseModel baseModel = CoeDesignerAPIManager.getInstance().getDefinition(repositoryModel.getId(), 0);
        String define = baseModel.getDefinition();
        JSONObject elements = JSONObject.parseObject(define).getJSONObject("elements");
        // Keys are collected up front. Each expansion returns a new definition string, which feeds
        // the next one, so the expansions accumulate.
        List<String> nodeKeys = elements.keySet().stream()
                .filter(key -> "subProcess".equals(elements.getJSONObject(key).getString("name"))).collect(Collectors.toList());
        for (String key : nodeKeys) {
            // If a node fails, define keeps its previous value because the assignment never runs;
            // the loop continues with the next key.
            try {
                define = new GraphNodeExpandHandle(repositoryModel.getId(), key, define).handleNodeExpand();
            } catch (AWSException ignored) {
                // 没有模型定义的流程保持为子流程节点
            }
        }
        // Saved once, after every expansion, back into the BaseModel that was loaded.
        baseModel.setDefinition(define);
        CoeDesignerAPIManager.getInstance().storeDefinition(baseModel);
    }

    public PALRepositoryModel getRepositoryModel() {
        return repositoryModel;
    }

    /**
     * 分层：节点的层为从无上游的节点起的最长路径长度；vertical时层自上而下、同层自左而右，horizontal时层自左而右
     */
    private double[][] layout(GraphAdjMatrix adjMatrix, int size) {
        int[] layer = new int[size];
        // Longest-path layering by repeated relaxation, for at most size rounds. For example,
        // edges 0→1, 1→2 and 0→2 end with layers 0, 1, 2, because node 2 takes the longer route.
        // The cap layer[i]+1<size keeps any node in a cycle at or below layer size-1.
        for (int round = 0; round < size; round++) {
            boolean changed = false;
            for (int i = 0; i < size; i++) {
                for (Integer j : adjMatrix.getNeighbors(i)) {
                    if (layer[j] < layer[i] + 1 && layer[i] + 1 < size) {
                        layer[j] = layer[i] + 1;
                        changed = true;
                    }
                }
            }
            if (!changed) {
                break;
            }
        }
        Map<Integer, Integer> countInLayer = new HashMap<>();
        double[][] position = new double[size][2];
        for (int i = 0; i < size; i++) {
            // merge returns the updated count, so the first node of a layer gets index 0, the next
            // 1, and so on, in nodeList order.
            int index = countInLayer.merge(layer[i], 1, Integer::sum) - 1;
            // Vertical layout steps x by 150+80=230 per index and y by 66+80=146 per layer, so
            // layer 2, index 1 sits at (330, 392). Horizontal swaps the axes: x steps 230 per
            // layer and y steps 146 per index. Any direction other than "horizontal" is laid out
            // vertically.
            double along = PAGE_PADDING + index * ("horizontal".equals(direction) ? NODE_H + NODE_SPACE : NODE_W + NODE_SPACE);
            double across = PAGE_PADDING + layer[i] * ("horizontal".equals(direction) ? NODE_W + NODE_SPACE : NODE_H + NODE_SPACE);
            position[i][0] = "horizontal".equals(direction) ? across : along;
            position[i][1] = "horizontal".equals(direction) ? along : across;
        }
        return position;
    }

    /**
     * 端到端模型：保存位置下的一个process.subprocess模型
     */
    private PALRepositoryModel createRepositoryModel() throws AWSException {
        // The save location must be present in the repository cache; otherwise nothing is created
        // and the generation stops.
        PALRepositoryModel location = PALRepositoryCache.getCache().get(locationId);
        if (location == null) {
            throw new AWSException("端到端模型保存位置不存在");
        }
        PALRepository repositoryDao = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        String id = UUIDGener.getUUID();
        // The new entry goes after the location's existing children, taking their highest
        // orderIndex plus one.
        int orderIndex = repositoryDao.getChildrenMaxOrderIndexByPidAndWsId(locationId, location.getWsId()) + 1;
        // The same id fills two argument slots, and a separate fresh UUID fills the second slot.
        // The arguments also carry the method id process.subprocess, the location's level plus
        // one, and the current user's UID in two user slots.
        PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id, UUIDGener.getUUID(), location.getWsId(), modelName, "",
                orderIndex, locationId, "process", true, 1, id, false, "process.subprocess", "0", location.getLevel() + 1, null, null,
                uc.getUID(), uc.getUID(), new Timestamp(System.currentTimeMillis()), null, null, null, null, null, null, null, null, null, null);
        // The entry is written immediately, so it exists before any rendering step runs.
        repositoryDao.insert(model);
        return model;
    }
}
