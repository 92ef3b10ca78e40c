// Stand-in for the platform: a user task of a process definition (ACTIVITYTYPE userTask in WFC_ACTIVITYDEF):
// its participants (uids, space-separated), its opinion menu (comma-separated names, the first the default).
package com.evvalio.bpms.bpmn.engine.model.def;

import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ext.CommentModel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class UserTaskModel extends ActivityModel {
    private final String participants;
    private final String opinions;
    private final boolean batchComplete;

    UserTaskModel(ResultSet rs) throws SQLException {
        participants = rs.getString("PARTICIPANTS");
        opinions = rs.getString("OPINIONS");
        batchComplete = rs.getInt("ISBATCHCOMPLETE") == 1;
    }

    public String getParticipants() {
        return participants == null ? "" : participants;
    }

    public List<CommentModel> getOpinionList() {
        List<CommentModel> l = new ArrayList<>();
        if (opinions != null && !opinions.trim().isEmpty()) {
            String[] names = opinions.split(",");
            for (int i = 0; i < names.length; i++) {
                l.add(new CommentModel(id + "-" + i, names[i].trim(), i == 0));
            }
        }
        return l;
    }

    public ProcessDefinition getProcessDefinition() {
        return ProcessDefCache.getInstance().getModel(processDefId);
    }

    public boolean isBatchComplete() {
        return batchComplete;
    }

    /** 0: the opinion is optional */
    public int getOpinionOption() {
        return 0;
    }

    public boolean isDynamicJump() {
        return false;
    }

    /** the activities that a dynamic jump may go to (comma-separated), "" for all */
    public String getDynamicJumpNums() {
        return "";
    }

    /** 0: no mail on a new task */
    public int getEmailNotifyType() {
        return 0;
    }

    public String getNotifyConfig() {
        return "";
    }

    public boolean getMultiSelect() {
        return true;
    }

    public boolean getMultiSelectDisabledCheckBox() {
        return false;
    }

    public String getTransferRestriction() {
        return "";
    }

    /** 0: no restriction of the next participants */
    public int getTransferRestrictionType() {
        return 0;
    }
}
