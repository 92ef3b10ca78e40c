/*
 * Maps each integer control mode of a bpm-to-pal link to four edit flags, for the BPM structure
 * and diagram and the PAL structure and diagram. getByValue turns a stored mode number into a
 * constant, and ProcessExecAPIManager reads the structure flags from it.
 */
package com.evvalio.apps.coe.pal.pal.processexec.constant;

/**
 * bpm to pal (b2p) 关联的控制模式，以及bpm和pal的编辑权限
 */
public enum B2PControlModeEnum {

    /**
     * Flag order is bpm structure, bpm diagram, pal structure, pal diagram, so here BPM is fully
     * read-only and PAL fully editable.
     */
    PAL_BPM_READ_ONLY(1, "以PAL为中心+BPM图结构只读", false, false, true, true),

    PAL_BPM_EDIT(2, "以PAL为中心+BPM图可编辑", false, true, true, true),

    BPM_PAL_READ_ONLY(3, "以BPM为中心+PAL图结构只读", true, true, false, false),

    /**
     * Only the PAL diagram stays editable on the PAL side, unlike mode 3 where both PAL flags are
     * false.
     */
    BPM_PAL_EDIT(4, "以BPM为中心+PAL图结构可编辑", true, true, false, true),

    NONE(5, "不限制", true, true, true, true);

    private final Integer value;
    private final String desc;
    // bpm流程结构是否有编辑权限
    private final Boolean bpmProcessHasPerm;
    // bpm流程图结构是否有编辑权限
    private final Boolean bpmProcessDiagramHasPerm;
    // pal流程结构是否有编辑权限
    private final Boolean palProcessHasPerm;
    // pal流程图结构是否有编辑权限
    private final Boolean palProcessDiagramHasPerm;
    
    B2PControlModeEnum(Integer value, String desc, Boolean bpmProcessHasPerm, Boolean bpmProcessDiagramHasPerm,
    		Boolean palProcessHasPerm, Boolean palProcessDiagramHasPerm) {
        this.value = value;
        this.desc = desc;
        this.bpmProcessHasPerm = bpmProcessHasPerm;
        this.bpmProcessDiagramHasPerm = bpmProcessDiagramHasPerm;
        this.palProcessHasPerm = palProcessHasPerm;
        this.palProcessDiagramHasPerm = palProcessDiagramHasPerm;
    }

    /**
     * Linear scan matching with Integer.equals; a value such as 6 or null finds nothing and
     * returns null.
     */
    public static B2PControlModeEnum getByValue(Integer value) {
        for (B2PControlModeEnum mode : B2PControlModeEnum.values()) {
            if (mode.getValue().equals(value)) {
                return mode;
            }
        }
        return null;
    }

	public Integer getValue() {
		return value;
	}

	public String getDesc() {
		return desc;
	}

	public Boolean getBpmProcessHasPerm() {
		return bpmProcessHasPerm;
	}

	public Boolean getBpmProcessDiagramHasPerm() {
		return bpmProcessDiagramHasPerm;
	}

	public Boolean getPalProcessHasPerm() {
		return palProcessHasPerm;
	}

	public Boolean getPalProcessDiagramHasPerm() {
		return palProcessDiagramHasPerm;
	}

}
