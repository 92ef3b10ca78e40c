// Stand-in for the platform: a value function of a data service field.
package com.evvalio.bpms.cc.ds;

import com.evvalio.messaging.MessageContext;

public interface ValueFunction {
    Object process(Object obj, MessageContext ctx);
}
