// Stand-in for the platform: finds an app's handler class by name (as ExecuteHandler does).
package com.evvalio.bpms.bpmn.engine.event.impl;

public class ValueHandler extends ExecuteHandler {
}
