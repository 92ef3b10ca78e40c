/*
 * Declares the batch app's file processor, a subclass of AbstFileProcessor that adds no members.
 */
package com.evvalio.apps.coe.pal.batch.dc;

import com.evvalio.bpms.server.fs.AbstFileProcessor;

public class FileProcessor extends AbstFileProcessor {
}
