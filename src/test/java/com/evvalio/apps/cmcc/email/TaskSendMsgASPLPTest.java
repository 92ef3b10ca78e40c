/*
 * Calls the TaskSendMsgASPLP service over ASLP from the notification app's context and checks what
 * it leaves in SYS_MESSAGE_OUTBOX. For a known task it must queue a mail and an SMS to the task's
 * target user, and for an unknown task an error with no new message. Test rows are inserted
 * straight into ORGUSER and WFC_TASK before the call.
 */
package com.evvalio.apps.cmcc.email;

import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.host.HostTestSupport;
import com.evvalio.sdk.local.SDK;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The TaskSendMsgASPLP service, called as another app calls it. */
class TaskSendMsgASPLPTest {
    private static final String ASLP = "aslp://com.evvalio.apps.cmcc.email/TaskSendMsgASPLP";

    private static ResponseObject call(String taskInstId) {
        // The host is started here as well, so the SDK can be used from whichever test calls this
        // first.
        HostTestSupport.start();
        Map<String, Object> params = new HashMap<>();
        params.put("taskInstId", taskInstId);
        // Only taskInstId is passed; the service looks the task and its target user up from it.
        return SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.notification"), ASLP, params);
    }

    @Test
    void sendsMailAndSmsToTheTaskTarget() {
        HostTestSupport.start();
        HostTestSupport.update("INSERT INTO ORGUSER (ID, USERID, USERNAME, DEPARTMENTID, EMAIL, MOBILE) VALUES (?,?,?,?,?,?)",
                "email-u1", "email-u1", "邮件用户", "d1", "email-u1@mail.test", "13800000001");
        HostTestSupport.update("INSERT INTO WFC_TASK (ID, TITLE, TARGET) VALUES (?,?,?)", "email-t1", "请假申请", "email-u1");

        ResponseObject ro = call("email-t1");

        assertTrue(ro.isOk(), ro.toString());
        // The mail goes to the user's EMAIL with the task title as its subject, and the SMS goes
        // to MOBILE with the title inside its content.
        assertEquals("请假申请", HostTestSupport.sql("SELECT TITLE FROM SYS_MESSAGE_OUTBOX WHERE MSGTYPE='mail' AND MSGTO=?", "email-u1@mail.test"));
        assertTrue(HostTestSupport.sql("SELECT CONTENT FROM SYS_MESSAGE_OUTBOX WHERE MSGTYPE='sms' AND MSGTO=?", "13800000001").contains("请假申请"));
    }

    @Test
    void unknownTaskSendsNothing() {
        // The outbox count is taken before the call and compared after it, so the error for an
        // unknown task must add no message at all.
        String before = HostTestSupport.sql("SELECT COUNT(*) FROM SYS_MESSAGE_OUTBOX");

        ResponseObject ro = call("email-nosuch");

        assertTrue(ro.isErr(), ro.toString());
        assertEquals(before, HostTestSupport.sql("SELECT COUNT(*) FROM SYS_MESSAGE_OUTBOX"));
    }
}
