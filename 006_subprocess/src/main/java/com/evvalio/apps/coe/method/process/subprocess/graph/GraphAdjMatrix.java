/*
 * Builds a directed adjacency matrix over a list of process nodes. Vertex i is the i-th node, and
 * edge i to j means node j is downstream of node i. Edges come from each node's rear list and,
 * reversed, from its lead list, so a relation recorded on only one side still appears.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractAdjMatrix;
import com.evvalio.apps.coe.method.process.subprocess.mode.Node;

import java.util.List;
import java.util.stream.Collectors;

/**
 * 端到端总图生成时流程节点的邻接矩阵：顶点i为nodeList的第i个节点，边为节点到其范围内下游流程
 */
public class GraphAdjMatrix extends AbstractAdjMatrix {

    private final List<Node> nodeList;

    private final List<String> nodeIds;

    public GraphAdjMatrix(List<Node> nodeList) {
        // The matrix is sized to the node count before any edge exists. Edges are only added by
        // buildAdjMatrix, so call it before reading neighbours.
        super(nodeList.size());
        this.nodeList = nodeList;
        this.nodeIds = nodeList.stream().map(Node::getId).collect(Collectors.toList());
    }

    @Override
    public void buildAdjMatrix() {
        for (int i = 0; i < nodeList.size(); i++) {
            for (Node rearNode : nodeList.get(i).getRearNodeList()) {
                // A neighbour outside the selected nodes gives -1 and is skipped.
                int j = nodeIds.indexOf(rearNode.getId());
                if (j != -1) {
                    addEdge(i, j);
                }
            }
            // 只在下游一侧登记的关系(上游流程指向本节点)同样成边
            for (Node leadNode : nodeList.get(i).getLeadNodeList()) {
                int j = nodeIds.indexOf(leadNode.getId());
                if (j != -1) {
                    addEdge(j, i);
                }
            }
        }
    }
}
