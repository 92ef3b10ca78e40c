// Stand-in for the platform: a done task (a row of WFH_TASK).
package com.evvalio.bpms.bpmn.engine.model.run.delegate;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class HistoryTaskInstance extends TaskInstance {
    private Timestamp endTime;

    protected HistoryTaskInstance(ResultSet rs) throws SQLException {
        super(rs);
        endTime = rs.getTimestamp("ENDTIME");
    }

    public static HistoryTaskInstance of(ResultSet rs, int rowNum) throws SQLException {
        return new HistoryTaskInstance(rs);
    }

    public Timestamp getEndTime() {
        return endTime;
    }

    /** taken back by its owner (CONTROLSTATE undo) */
    public boolean isUndo() {
        return "undo".equals(getControlState());
    }

    @Override
    public boolean isHistoryTask() {
        return true;
    }
}
