/*
 * Turns each edge of the collapsed graph's adjacency matrix into one linker JSON object, built
 * from the bounding boxes of the edge's two end vertices. Vertex index i must mean the same node
 * in vertexBounding, in the matrix and in its node id list, because toAssembleLinker uses one
 * index for all three.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.apps.coe.method.process.subprocess.graph.util.LinkerPointCalculationHandle;
import com.alibaba.fastjson.JSONArray;

import java.util.List;

/**
 * 节点收起后总图连线渲染：邻接矩阵中每条边按两端节点的包围盒生成一条连线
 */
class NodeCloseLinkerRender {

    /**
     * Holds one bounding array per vertex, indexed like the matrix. LinkerPointCalculationHandle
     * decides how its elements are read.
     */
    private final double[][] vertexBounding;
    private final NodeCloseAdjMatrix adjMatrix;
    private final LinkerPointCalculationHandle pointCalculationHandle;

    public NodeCloseLinkerRender(double[][] vertexBounding, NodeCloseAdjMatrix adjMatrix, AbstractDefinitionHandle definitionHandle) {
        this.vertexBounding = vertexBounding;
        this.adjMatrix = adjMatrix;
        this.pointCalculationHandle = new LinkerPointCalculationHandle(definitionHandle);
    }

    /**
     * An edge from i to j yields one linker, and a graph with no edges yields an empty array.
     * Output is ordered by source index, then by successor order.
     */
    public JSONArray toAssembleLinker(String direction) {
        JSONArray linkers = new JSONArray();
        List<String> nodeIds = adjMatrix.getNodeIds();
        // Loops over vertexBounding's length, so that length must equal the matrix vertex count
        // for every edge to be visited.
        for (int i = 0; i < vertexBounding.length; i++) {
            for (Integer j : adjMatrix.getNeighbors(i)) {
                linkers.add(pointCalculationHandle.toAssembleLinker(direction, nodeIds.get(i), nodeIds.get(j), vertexBounding[i], vertexBounding[j]));
            }
        }
        return linkers;
    }
}
