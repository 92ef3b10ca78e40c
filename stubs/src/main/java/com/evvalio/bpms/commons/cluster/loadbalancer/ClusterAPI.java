// Stand-in for the platform: sends an operation to the other nodes of the cluster; the host is one node, so there are none.
package com.evvalio.bpms.commons.cluster.loadbalancer;

public class ClusterAPI {
    public static void sendClusterOp(String[] params) {
    }
}
