// Stand-in for the platform: a big-text field of a BO record. The platform keeps a big text in a file of
// its big-text repository; the stand-in keeps it in the record's column, and getDc() answers that file's
// place only while the column holds a text.
package com.evvalio.bpms.commons.bigtext;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.DBSql;

public class WorkFlowBigText {
    private final String processDefId;
    private final String bindId;
    private final String boId;
    private final BOItemModel item;

    public WorkFlowBigText(String processDefId, String bindId, String boId, BOItemModel item) {
        this.processDefId = processDefId;
        this.bindId = bindId;
        this.boId = boId;
        this.item = item;
    }

    public String getBigText() {
        return DBSql.getString("SELECT " + item.getName() + " FROM " + item.getBoModelId() + " WHERE ID=?", boId);
    }

    public DCContext getDc() {
        if (getBigText() == null) {
            return null;
        }
        return new DCContext(null, new DCPluginProfile("!bigtext", null, "大文本", false), "_bpm.platform",
                processDefId, bindId, boId + "_" + item.getName());
    }
}
