// Stand-in for the platform: the base of the audit log's constants (the apps add their own).
package com.evvalio.bpms.commons.log.auditing.constant;

public class AuditConst {
}
