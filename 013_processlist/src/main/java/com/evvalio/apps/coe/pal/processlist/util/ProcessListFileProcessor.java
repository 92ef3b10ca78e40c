/*
 * Registered in Plugins as the file processor of the process storage area; it inherits all
 * behavior.
 */
package com.evvalio.apps.coe.pal.processlist.util;

import com.evvalio.bpms.server.fs.AbstFileProcessor;

public class ProcessListFileProcessor extends AbstFileProcessor {
}
