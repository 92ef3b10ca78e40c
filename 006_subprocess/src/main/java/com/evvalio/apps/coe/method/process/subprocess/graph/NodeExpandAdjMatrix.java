/*
 * Adjacency matrix for the expanded graph. It adds nothing to NodeCloseAdjMatrix and is built from
 * the node list the same way.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * 节点展开后总图节点(子流程节点和范围框)的邻接矩阵，边取自节点extendAttr中的上下游节点，同收起时
 */
class NodeExpandAdjMatrix extends NodeCloseAdjMatrix {

    public NodeExpandAdjMatrix(List<JSONObject> nodeList) {
        super(nodeList);
    }
}
