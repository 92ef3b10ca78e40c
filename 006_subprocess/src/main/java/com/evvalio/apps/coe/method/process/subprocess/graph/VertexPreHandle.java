/*
 * Reads each process's upstream and downstream relations from the relation cache and builds graph
 * input from them. collectIndependentNode sorts the selected processes into those with no
 * relations and a list of relations that point outside the selection, skipping processes that
 * another process names as upstream or downstream. excludeLearAndRearNode keeps only relations
 * inside the selection, counts in-degree per process, records each node's position in the caller's
 * map and returns the nodes in Node's own order. The two methods share no state, so they can be
 * called in any order.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.mode.Node;
import com.evvalio.apps.coe.method.process.subprocess.mode.vo.IndependentNodeVo;
import com.evvalio.apps.coe.method.process.subprocess.mode.vo.LeadAndRearNotInRangeNodeVo;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.exception.AWSException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * <p>将流程id数组转换为入度和出度的邻接表</p>
 *
 */
public class VertexPreHandle {

    /**
     * Returns a map with the keys independentNodeVos and leadAndRearNotInRange; an empty id list
     * gives two empty lists.
     */
    public Map<String, Object> collectIndependentNode(List<String> processIdList) throws AWSException {
        List<IndependentNodeVo> nodeVoList = new ArrayList<>();
        List<String> attrIdList = new ArrayList<>();
        attrIdList.add("lead_process");
        attrIdList.add("rear_process");
        for (String processId : processIdList) {
            PALRepositoryModel repositoryModel = PALRepositoryCache.getCache().get(processId);
            // The third argument starts the referenced flag at false; it is set only when the
            // reverse lookup below finds a row.
            IndependentNodeVo independentNodeVo = new IndependentNodeVo(processId, repositoryModel.getName(), false);
            // 拿上游
            List<DesignerShapeRelationModel> leadProcessList = DesignerShapeRelationCache.getByFileId(processId, "lead_process");
            // Lead and rear lists are set only when non-empty, so a process without relations
            // keeps them null, and the null test further down relies on that to mark it
            // independent.
            if (leadProcessList != null && leadProcessList.size() > 0) {
                List<IndependentNodeVo> nodeVos = leadProcessList.stream().map(relationModel -> {
                    PALRepositoryModel model = PALRepositoryCache.getCache().get(relationModel.getRelationFileId());
                    return new IndependentNodeVo(relationModel.getRelationFileId(), model.getName());
                }).collect(Collectors.toList());
                independentNodeVo.setLeadNodeVo(nodeVos);
            }

            // 拿下游
            List<DesignerShapeRelationModel> rearProcessList = DesignerShapeRelationCache.getByFileId(processId, "rear_process");
            if (rearProcessList != null && rearProcessList.size() > 0) {
                List<IndependentNodeVo> nodeVos = rearProcessList.stream().map(relationModel -> {
                    PALRepositoryModel model = PALRepositoryCache.getCache().get(relationModel.getRelationFileId());
                    return new IndependentNodeVo(relationModel.getRelationFileId(), model.getName());
                }).collect(Collectors.toList());
                independentNodeVo.setRearNodeVo(nodeVos);
            }
            // 查出被引用的数据
            DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
            // Reverse lookup: rows whose related file is this process under either attribute,
            // meaning other processes list it as upstream or downstream.
            List<DesignerShapeRelationModel> relationModels = relationDao.getModelListByRelationFileIdAndAttrIds(processId, attrIdList);
            if (relationModels != null && relationModels.size() > 0) {
                independentNodeVo.setBeReference(true);
            }
            nodeVoList.add(independentNodeVo);
        }

        // 分离出独立，在范围内和在范围外的流程

        Map<String, Object> map = new HashMap<>();
        List<IndependentNodeVo> independentNodeVos = new ArrayList<>();
        List<LeadAndRearNotInRangeNodeVo> leadAndRearNotInRange = new ArrayList<>();
        for (IndependentNodeVo nodeVo : nodeVoList) {
            // A referenced process adds nothing to either list, even when its own upstream or
            // downstream lies outside the selection.
            if (nodeVo.isBeReference()) {
                // 被其他流程引用的节点跳过
                continue;
            } else {
                // 独立的
                if ((nodeVo.getLeadNodeVo() == null ) && (nodeVo.getRearNodeVo() == null) && !nodeVo.isBeReference()) {
                    independentNodeVos.add(nodeVo);
                } else {
                    List<IndependentNodeVo> leadNodeVos = nodeVo.getLeadNodeVo();
                    // Each upstream or downstream id missing from the selection yields one entry
                    // carrying that id and name, the current process's name, the attribute id and
                    // a label. Relations inside the selection yield nothing, so a process whose
                    // relations all lie inside appears in neither list.
                    if (leadNodeVos != null && leadNodeVos.size() > 0) {
                        leadNodeVos.stream().forEach(leadNodeVo -> {
                            // 不在当前范围内的
                            if (!processIdList.contains(leadNodeVo.getId())) {
                                LeadAndRearNotInRangeNodeVo notInRangeNodeVo = new LeadAndRearNotInRangeNodeVo(leadNodeVo.getId(), leadNodeVo.getName(), nodeVo.getName(), "lead_process", "上游流程");
                                leadAndRearNotInRange.add(notInRangeNodeVo);
                            }
                        });
                    }
                    List<IndependentNodeVo> rearNodeVos = nodeVo.getRearNodeVo();
                    if (rearNodeVos != null && rearNodeVos.size() > 0) {
                        rearNodeVos.stream().forEach(rearNodeVo -> {
                            // 不在当前范围内的
                            if (!processIdList.contains(rearNodeVo.getId())) {
                                LeadAndRearNotInRangeNodeVo notInRangeNodeVo = new LeadAndRearNotInRangeNodeVo(rearNodeVo.getId(), rearNodeVo.getName(),nodeVo.getName(), "rear_process", "下游流程");
                                leadAndRearNotInRange.add(notInRangeNodeVo);
                            }
                        });
                    }
                }
            }
        }
        map.put("independentNodeVos", independentNodeVos);
        map.put("leadAndRearNotInRange", leadAndRearNotInRange);
        return map;
    }

    /**
     * Each process becomes a Node whose lead and rear lists hold only processes in processIdList,
     * and in-degree is tallied in pointsMap.
     */
    public List<Node> excludeLearAndRearNode(List<String> processIdList, Map<String, Integer> nodeIndexMap) throws AWSException {
        List<Node> nodeList = new ArrayList<>();
        Map<String, Integer> pointsMap = new HashMap<>();
        for (int i = 0; i < processIdList.size(); i++) {
            Node node = new Node(processIdList.get(i), PALRepositoryCache.getCache().get(processIdList.get(i)).getName());
            List<DesignerShapeRelationModel> leadProcessList = DesignerShapeRelationCache.getByFileId(processIdList.get(i), "lead_process");
            List<Node> leadNodeList = new ArrayList<>();
            // Each in-range upstream raises this process's own in-degree by one.
            leadProcessList.stream().forEach(model -> {
                if (processIdList.contains(model.getRelationFileId())) {
                    Node leadNode = new Node(model.getRelationFileId(), PALRepositoryCache.getCache().get(model.getRelationFileId()).getName());
                    leadNodeList.add(leadNode);
                    // 自身入度++
                    if (pointsMap.containsKey(node.getId())) {
                        pointsMap.put(node.getId(), pointsMap.get(node.getId()) + 1);
                    } else {
                        pointsMap.put(node.getId(), 1);
                    }
                }
            });
            node.setLeadNodeList(leadNodeList);

            List<DesignerShapeRelationModel> rearProcessList = DesignerShapeRelationCache.getByFileId(processIdList.get(i), "rear_process");
            List<Node> rearNodeList = new ArrayList<>();
            // Each in-range downstream raises the downstream process's in-degree. If A lists B as
            // downstream and B lists A as upstream, B's count reaches 2, one from each side.
            rearProcessList.stream().forEach(model -> {
                if (processIdList.contains(model.getRelationFileId())) {
                    Node rearNode = new Node(model.getRelationFileId(), PALRepositoryCache.getCache().get(model.getRelationFileId()).getName());
                    rearNodeList.add(rearNode);
                    // 下游入度++
                    if (pointsMap.containsKey(model.getRelationFileId())) {
                        pointsMap.put(model.getRelationFileId(), pointsMap.get(model.getRelationFileId()) + 1);
                    } else {
                        pointsMap.put(model.getRelationFileId(), 1);
                    }
                }
            });
            node.setRearNodeList(rearNodeList);
            nodeList.add(node);
            // The put happens before the final sort, so the value is the index in processIdList
            // order; a repeated id is overwritten with its later index.
            nodeIndexMap.put(node.getId(), nodeList.size() - 1);
        }

        // Processes that no in-range relation points to are absent from pointsMap and keep the
        // points value Node was built with.
        for (Node node : nodeList) {
            if (pointsMap.containsKey(node.getId())) {
                node.setPoints(pointsMap.get(node.getId()));
            }
        }

        // Ordering comes from Node's compareTo.
        Collections.sort(nodeList);
        return nodeList;
    }
}
