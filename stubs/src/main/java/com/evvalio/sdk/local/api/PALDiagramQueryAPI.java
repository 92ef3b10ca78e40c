// Stand-in for the platform: the labels that report templates may name (%built-in% and $custom$ attributes);
// the host keeps no label registry, so both lists are empty.
package com.evvalio.sdk.local.api;

public class PALDiagramQueryAPI {
    public String getAllIntrinsicLabels() {
        return "";
    }

    public String getExtendLabels() {
        return "";
    }
}
