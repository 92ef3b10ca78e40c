// Stand-in for the platform: runs an app's custom interrupt event; a listener that returns false stops the action.
package com.evvalio.bpms.bpmn.engine.event.impl;

import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.exception.AWSException;

public class InterruptHandler {
    private final String eventName;

    private InterruptHandler(String eventName) {
        this.eventName = eventName;
    }

    public static InterruptHandler create(String eventName) {
        return new InterruptHandler(eventName);
    }

    public void handlerEvent(TaskBehaviorContext ctx, String className) throws Exception {
        InterruptListener l = (InterruptListener) Class.forName(className).getDeclaredConstructor().newInstance();
        if (!l.execute(ctx)) {
            throw new AWSException("[" + eventName + "] " + className + " 中止了操作");
        }
    }
}
