// Stand-in for the platform: a sub-process call of a process definition.
package com.evvalio.bpms.bpmn.engine.model.def;

public class CallActivityModel extends ActivityModel {
}
