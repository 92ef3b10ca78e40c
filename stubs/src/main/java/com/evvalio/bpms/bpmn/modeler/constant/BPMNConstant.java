// Stand-in for the platform: the BPMN modeler's shape type constants (each NAME with its NAME_TITLE).
// The modeler is not rebuilt, so no shape type is defined here and lookups by type name find none.
package com.evvalio.bpms.bpmn.modeler.constant;

public class BPMNConstant {
}
