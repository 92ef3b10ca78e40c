// Stand-in for the platform: the level of a log or audit entry.
package com.evvalio.bpms.commons.security.logging.model;

public enum Level {
    INFO, WARN, ERROR
}
