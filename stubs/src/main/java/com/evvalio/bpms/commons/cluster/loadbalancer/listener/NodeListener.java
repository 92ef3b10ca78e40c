// Stand-in for the platform: the cluster node's operation types.
package com.evvalio.bpms.commons.cluster.loadbalancer.listener;

public class NodeListener {
    public static final String TYPE_SID_SCOPE = "sidScope";
}
