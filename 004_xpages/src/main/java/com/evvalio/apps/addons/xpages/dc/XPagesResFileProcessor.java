/*
 * Declares a file processor that overrides nothing and takes all of its behavior from
 * AbstFileProcessor.
 */
package com.evvalio.apps.addons.xpages.dc;

import com.evvalio.bpms.server.fs.AbstFileProcessor;

public class XPagesResFileProcessor extends AbstFileProcessor {

}
