// Stand-in for the platform: the request that the host is dispatching (its parameters and the caller's address).
package com.evvalio.bpms.server;

import java.util.Map;

public class RequestContext {
    private final Exchange exchange;
    private final String ip;

    public RequestContext(Map<String, String> parameters, String ip) {
        this.exchange = new Exchange(parameters);
        this.ip = ip;
    }

    public Exchange getExchange() {
        return exchange;
    }

    public String getIp() {
        return ip;
    }

    public String getUserAgent() {
        return "";
    }

    public static class Exchange {
        private final Map<String, String> parameters;

        Exchange(Map<String, String> parameters) {
            this.parameters = parameters;
        }

        public Map<String, String> getParameters() {
            return parameters;
        }

        public String getSid() {
            return parameters.get("sid");
        }
    }

    /** the app whose command is being dispatched (by the cmd parameter), or null */
    public com.evvalio.apps.resource.AppContext getAppContext() {
        return com.evvalio.host.HostRegistry.getAppOfCommand(exchange.getParameters().get("cmd"));
    }
}
