// Stand-in for the platform: a service task of a process definition.
package com.evvalio.bpms.bpmn.engine.model.def;

public class ServiceTaskModel extends ActivityModel {
}
