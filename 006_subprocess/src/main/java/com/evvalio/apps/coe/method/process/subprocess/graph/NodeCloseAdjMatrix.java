/*
 * Builds an adjacency matrix over a list of shape JSON objects, using each shape's position in the
 * list as its vertex index. Edges come from the leadNodeArr and rearNodeArr lists in each shape's
 * extendAttr, and getVertexBounding reads each vertex's x, y, w and h from the diagram elements in
 * the same index order.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractAdjMatrix;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.stream.Collectors;

class NodeCloseAdjMatrix extends AbstractAdjMatrix {

    /**
     * Index i here is vertex i in the matrix and row i in getVertexBounding.
     */
    private List<String> nodeIds;

    private List<JSONObject> nodeList;

    public NodeCloseAdjMatrix(List<JSONObject> nodeList) {
        super(nodeList.size());
        this.nodeList = nodeList;
        this.nodeIds = nodeList.stream().map(o -> o.getString("id")).collect(Collectors.toList());
    }

    public List<String> getNodeIds() {
        return nodeIds;
    }

    @Override
    public void buildAdjMatrix() {
        for (JSONObject node : nodeList) {
            String currentNodeId = node.getString("id");
            // Nodes without extendAttr add no edges themselves, though other nodes may still point
            // at them.
            if (node.containsKey("extendAttr")) {
                JSONObject extendAttr = node.getJSONObject("extendAttr");

                JSONArray leadNodeArr = extendAttr.getJSONArray("leadNodeArr");
                if (leadNodeArr.size() > 0) {
                    for (Object o : leadNodeArr) {
                        String leadNodeId = (String) o;
                        // Ids outside this list are skipped, so edges only join vertices in the
                        // matrix.
                        if (nodeIds.indexOf(leadNodeId) != -1) {
                            this.addEdge(nodeIds.indexOf(leadNodeId), nodeIds.indexOf(currentNodeId));
                        }
                    }
                }

                JSONArray rearNodeArr = extendAttr.getJSONArray("rearNodeArr");
                if (rearNodeArr.size() > 0) {
                    for (Object o : rearNodeArr) {
                        String rearNodeId = (String) o;
                        if (nodeIds.indexOf(rearNodeId) != -1) {
                            // A linker A→B appears in both A's rear list and B's lead list, so
                            // addEdge receives the same edge twice.
                            this.addEdge(nodeIds.indexOf(currentNodeId), nodeIds.indexOf(rearNodeId));
                        }
                    }
                }
            }
        }
    }

    public double[][] getVertexBounding(JSONObject elements) {
        // Each row holds x, y, w and h in that order; a missing prop reads as 0 through
        // getDoubleValue.
        double[][] position = new double[nodeIds.size()][4];
        for (int i = 0; i < nodeIds.size(); i++) {
            JSONObject shape = elements.getJSONObject(nodeIds.get(i));
            JSONObject props = shape.getJSONObject("props");
            double x = props.getDoubleValue("x");
            double y = props.getDoubleValue("y");
            double w = props.getDoubleValue("w");
            double h = props.getDoubleValue("h");

            position[i][0] = x;
            position[i][1] = y;
            position[i][2] = w;
            position[i][3] = h;
        }

        return position;
    }
}
