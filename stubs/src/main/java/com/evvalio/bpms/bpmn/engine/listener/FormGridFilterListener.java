// Stand-in for the platform: shapes a form's grid (sub-table): header, each row's look, the row order.
package com.evvalio.bpms.bpmn.engine.listener;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.form.design.model.FormItemModel;

import java.util.List;

public abstract class FormGridFilterListener {
    /** the grid's header, null for the default one */
    public abstract String getCustomeTableHeaderHtml(ProcessExecutionContext ctx, FormItemModel formItemModel, List<String> headName);

    /** the look of the row, null for the default one */
    public abstract FormGridRowLookAndFeel acceptRowData(ProcessExecutionContext ctx, List<BOItemModel> list, BO bo);

    /** the ORDER BY of the rows, null for the default one */
    public abstract String orderByStatement(ProcessExecutionContext ctx);
}
