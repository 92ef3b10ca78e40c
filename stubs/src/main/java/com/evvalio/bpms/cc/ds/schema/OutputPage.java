// Stand-in for the platform: the page part of a data service's answer.
package com.evvalio.bpms.cc.ds.schema;

public class OutputPage {
    private int total;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }
}
