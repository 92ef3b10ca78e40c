/*
 * Handles completion of the approval step of a cancel-publish process. On "同意" it marks the
 * application approved, deletes the publish record the application names through PublishService,
 * and clears the card's published flag through CardService. It then removes the card's full-text
 * search data. These steps run inside a local transaction that it opens when none is active, and
 * any exception rolls back a transaction it opened and is rethrown. On "不同意" it only records the
 * rejected status. Other actions change nothing.
 */
package com.evvalio.apps.kms.event.cancelpublish;

import com.evvalio.apps.kms.service.CardService;
import com.evvalio.apps.kms.service.PublishService;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListener;
import com.evvalio.bpms.bpmn.engine.listener.InterruptListenerInterface;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

import java.sql.Connection;

/**
 * 审批表单提交事件
 * 如果审批同意， 将 作废申请 状态设置成 同意状态， 并删除发布表中的信息和卡片 已发布 状态
 * 如果审批不同意， 将 作废申请 状态设置成 不同意状态
 *
 */
public class ExaminingBeforeComplete extends InterruptListener implements InterruptListenerInterface {

    @Override
    public boolean execute(ProcessExecutionContext pec) throws Exception {
        // 判断是否是 同意
        if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "同意")) {
            // 是否是事务开
            boolean isInTx = false;
            // 数据库连接
            Connection conn = null;
            try {
                // 获取事务
                if (!LocalTxManager.getInstance().inTransaction()) {
                    LocalTxManager.getInstance().begin();
                    isInTx = true;
                }
                conn = DBSql.open();
                String sql = "UPDATE BO_ACT_KMS_CANCEL_PUBLISH SET STATUS = '同意' WHERE BINDID = ?";
                // This status update runs on the opened connection, the same one passed to the
                // publish delete and the card flag update below.
                DBSql.update(conn, sql,pec.getProcessInstance().getId());

                // 查询出要作废的发布id
                String publishId = (String) SDK.getBOAPI().query( "BO_ACT_KMS_CANCEL_PUBLISH").detailByBindId( pec.getProcessInstance().getId(), "PUBLISHID");

                // 删除发布
                PublishService publishService = new PublishService();
                // A false result aborts the approval by throwing. The catch block then rolls back
                // the status change above when this listener owns the transaction.
                boolean result = publishService.delete(conn, publishId);
                if (!result) {
                    throw new AWSException("删除知识发布信息失败");
                }

                // 设置该知识没有 已发布 状态
                CardService cardService = new CardService();
                // 同意流程中获取卡片id
                String cardId = (String)SDK.getBOAPI().getByProcess("BO_ACT_KMS_CANCEL_PUBLISH", pec.getProcessInstance().getId(), "CARDID");
                // 并删除卡片已发布的状态
                cardService.updateCardIsPublishedStatus(conn, cardId);

                // 将发布的信息清空
                publishService.deleteFullSearch(cardId);

                // 事务提交
                if (isInTx) {
                    LocalTxManager.getInstance().commit();
                }
            } catch (Exception e) {

                // 事务回滚
                if (isInTx) {
                    LocalTxManager.getInstance().rollback();
                }
                e.printStackTrace();
                throw e;
            } finally {
                DBSql.close(conn);
            }
        } else if (SDK.getTaskAPI().isChoiceActionMenu(pec.getTaskInstance(), "不同意")) {
            // 判断是否是 不同意
            String sql = "UPDATE BO_ACT_KMS_CANCEL_PUBLISH SET STATUS = '不同意'  WHERE BINDID = ?";
            DBSql.update(sql, pec.getProcessInstance().getId());
        }
        return true;
    }
}
