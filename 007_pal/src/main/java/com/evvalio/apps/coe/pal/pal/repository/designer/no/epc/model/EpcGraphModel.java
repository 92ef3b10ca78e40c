/*
 * Mutable node record for one EPC diagram shape: its id, display name, shape type and whether it
 * gets a number, plus predecessor and successor id lists. It also holds the working state that
 * EpcGraphTree writes while numbering: an arrival count, the assigned number and a column.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.no.epc.model;

import java.util.List;

/**
 * EPC图节点对象
 *
 */
public class EpcGraphModel {
    /**
     * 节点id
     */
    private String id;
    /**
     * 节点名称
     */
    private String name;
    /**
     * 节点形状名称
     */
    private String shapeName;
    /**
     * 是否需要编号
     */
    private boolean hasNum;
    /**
     * 节点已遍历上级个数
     */
    private int visitPrevCount;

    /**
     * 当前节点编号
     */
    private int no;
    // 上级形状列表
    private List<String> prevShapes;
    // 下级形状列表
    private List<String> nextShapes;

    // 所属列
    private int column;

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

    public int getVisitPrevCount() {
        return visitPrevCount;
    }

    /**
     * EpcGraphTree counts arrivals from predecessors here. A shape with several predecessors is
     * numbered when a visit finds the count at one less than the predecessor total.
     */
    public void setVisitPrevCount(int visitPrevCount) {
        this.visitPrevCount = visitPrevCount;
    }

    public List<String> getPrevShapes() {
        return prevShapes;
    }

    /**
     * The list is stored as given, not copied, so removeHoopRelation in EpcGraphTree edits it in
     * place.
     */
    public void setPrevShapes(List<String> prevShapes) {
        this.prevShapes = prevShapes;
    }

    public List<String> getNextShapes() {
        return nextShapes;
    }

    public void setNextShapes(List<String> nextShapes) {
        this.nextShapes = nextShapes;
    }

    public int getNo() {
        return no;
    }

    /**
     * 0 means not yet numbered; both numbering passes in EpcGraphTree test for 0 before assigning.
     */
    public void setNo(int no) {
        this.no = no;
    }

    public String getShapeName() {
        return shapeName;
    }

    public void setShapeName(String shapeName) {
        this.shapeName = shapeName;
    }

    public boolean isHasNum() {
        return hasNum;
    }

    public void setHasNum(boolean hasNum) {
        this.hasNum = hasNum;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Layer depth counted from the start shapes, beginning at 1; 0 means setShapeColumns never
     * reached this shape.
     */
    public void setColumn(int column) {
        this.column = column;
    }
}
