/*
 * Value function that ignores its input and context and always returns the string "CC".
 */
package com.evvalio.apps.cc.rds.demo;

import com.evvalio.bpms.cc.ds.ValueFunction;
import com.evvalio.messaging.MessageContext;

public class ValueFunctionDemo implements ValueFunction {
    @Override
    public Object process(Object obj, MessageContext ctx) {
        return "CC";
    }
}
