/*
 * Process node of an end-to-end model that holds its upstream and downstream nodes and an integer
 * score, points. Natural order compares only points, ascending, so sorting puts the lowest score
 * first. Equal points compare as 0 even when the ids differ.
 */
package com.evvalio.apps.coe.method.process.subprocess.mode;

import java.util.List;

/**
 * 端到端模型中的流程节点：范围内的上游、下游流程及入度(points)，按入度排序
 */
public class Node implements Comparable<Node> {

    private String id;
    private String name;
    /**
     * Stays null until setLeadNodeList is called, because the constructor sets only id and name;
     * the same holds for rearNodeList.
     */
    private List<Node> leadNodeList;
    private List<Node> rearNodeList;
    private int points;

    public Node(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Node> getLeadNodeList() {
        return leadNodeList;
    }

    public void setLeadNodeList(List<Node> leadNodeList) {
        this.leadNodeList = leadNodeList;
    }

    public List<Node> getRearNodeList() {
        return rearNodeList;
    }

    public void setRearNodeList(List<Node> rearNodeList) {
        this.rearNodeList = rearNodeList;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    @Override
    public int compareTo(Node o) {
        // Integer.compare avoids the overflow a subtraction could hit. For example, points 2
        // against 5 gives a negative result.
        return Integer.compare(points, o.points);
    }
}
