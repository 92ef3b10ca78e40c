// Stand-in for the platform: the level of an audit log entry.
package com.evvalio.bpms.commons.security.logging.model;

public enum Level {
    INFO, WARN, ERROR
}
