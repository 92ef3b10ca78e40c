/*
 * Value object for a process node gathered before the end-to-end model is built. It links to
 * upstream and downstream nodes of the same type and carries a flag for whether another process
 * references it.
 */
package com.evvalio.apps.coe.method.process.subprocess.mode.vo;

import java.util.List;

/**
 * 生成端到端模型前搜集的流程节点：上游、下游流程及是否被其他流程引用
 */
public class IndependentNodeVo {

    private String id;
    private String name;
    /**
     * False unless it is set by the three-argument constructor or by setBeReference.
     */
    private boolean beReference;
    /**
     * Both neighbour lists start null because neither constructor creates them, so callers must
     * set them before reading.
     */
    private List<IndependentNodeVo> leadNodeVo;
    private List<IndependentNodeVo> rearNodeVo;

    public IndependentNodeVo(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public IndependentNodeVo(String id, String name, boolean beReference) {
        this.id = id;
        this.name = name;
        this.beReference = beReference;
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

    public boolean isBeReference() {
        return beReference;
    }

    public void setBeReference(boolean beReference) {
        this.beReference = beReference;
    }

    public List<IndependentNodeVo> getLeadNodeVo() {
        return leadNodeVo;
    }

    public void setLeadNodeVo(List<IndependentNodeVo> leadNodeVo) {
        this.leadNodeVo = leadNodeVo;
    }

    public List<IndependentNodeVo> getRearNodeVo() {
        return rearNodeVo;
    }

    public void setRearNodeVo(List<IndependentNodeVo> rearNodeVo) {
        this.rearNodeVo = rearNodeVo;
    }
}
