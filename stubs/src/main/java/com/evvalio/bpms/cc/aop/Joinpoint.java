// Stand-in for the platform: one call of a connector API that an aspect sees (method, arguments, result).
package com.evvalio.bpms.cc.aop;

import java.lang.reflect.Method;

public class Joinpoint {
    private final Method method;
    private final Object[] args;
    private Object result;

    public Joinpoint(Method method, Object[] args) {
        this.method = method;
        this.args = args == null ? new Object[0] : args;
    }

    public Method getMethod() {
        return method;
    }

    public Object[] getArgs() {
        return args;
    }

    public Object getResult() {
        return result;
    }

    public void setResult(Object result) {
        this.result = result;
    }
}
