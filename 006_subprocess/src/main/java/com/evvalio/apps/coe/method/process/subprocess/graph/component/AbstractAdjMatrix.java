/*
 * Stores a directed graph as a square int matrix. Subclasses fill it through addEdge inside
 * buildAdjMatrix, and callers read successors back with getNeighbors.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph.component;

import java.util.ArrayList;
import java.util.List;

/**
 * 有向图的邻接矩阵：顶点i到顶点j有边时matrix[i][j]=1
 */
public abstract class AbstractAdjMatrix {

    protected final int[][] matrix;

    public AbstractAdjMatrix(int vertexCount) {
        this.matrix = new int[vertexCount][vertexCount];
    }

    public abstract void buildAdjMatrix();

    /**
     * Adding the same edge twice still leaves a single 1, so duplicate edges collapse. An index
     * outside 0..vertexCount-1 throws ArrayIndexOutOfBoundsException.
     */
    public void addEdge(int from, int to) {
        matrix[from][to] = 1;
    }

    /**
     * 顶点的后继顶点
     */
    public List<Integer> getNeighbors(int vertex) {
        // Scans the whole row, so successors come out in ascending index order. For example, row
        // [0,1,0,1] gives [1,3].
        List<Integer> neighbors = new ArrayList<>();
        for (int j = 0; j < matrix[vertex].length; j++) {
            if (matrix[vertex][j] == 1) {
                neighbors.add(j);
            }
        }
        return neighbors;
    }
}
