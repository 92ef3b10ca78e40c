// Stand-in for the platform: the look of one grid row.
package com.evvalio.bpms.bpmn.engine.listener;

public class FormGridRowLookAndFeel {
    private boolean remove = true;

    public boolean isRemove() {
        return remove;
    }

    public void setRemove(boolean remove) {
        this.remove = remove;
    }
}
