// Stand-in for the platform: runs an app's event beans; a bean is an instance of a class of that app.
package com.evvalio.bpms.bpmn.engine.event.impl;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.bpmn.engine.core.delegate.TaskBehaviorContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.exception.AWSException;

public class ExecuteHandler {
    private String eventName;

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    /** a new instance of the class (public no-argument constructor), loaded by the app; null when it can't be made */
    public Object getBeans(String className, AppContext app) {
        try {
            return Class.forName(className, true, app.getBindClassLoader()).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            System.err.println("[" + eventName + "] " + className + ": " + e);
            return null;
        }
    }

    public static ExecuteHandler create(String eventName) {
        ExecuteHandler h = new ExecuteHandler();
        h.setEventName(eventName);
        return h;
    }

    /** runs the ExecuteListener class (an app's custom event) on the context */
    public void handlerEvent(TaskBehaviorContext ctx, String className) {
        try {
            ((ExecuteListener) Class.forName(className).getDeclaredConstructor().newInstance()).execute(ctx);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AWSException("[" + eventName + "] " + className + ": " + e.getMessage(), e);
        }
    }
}
