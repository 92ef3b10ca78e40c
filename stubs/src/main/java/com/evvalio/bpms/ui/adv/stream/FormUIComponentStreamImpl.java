// Stand-in for the platform: the platform's own (older) stream UI component; it shows nothing here.
package com.evvalio.bpms.ui.adv.stream;

import com.evvalio.bpms.ui.base.AbstractUIComponent;
import com.evvalio.bpms.ui.base.UIContext;

public class FormUIComponentStreamImpl extends AbstractUIComponent {
    public FormUIComponentStreamImpl(UIContext context) {
        super(context);
    }

    public Object getDisplayVal() {
        return "";
    }
}
