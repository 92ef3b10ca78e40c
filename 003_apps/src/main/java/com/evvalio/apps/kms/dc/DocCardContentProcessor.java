/*
 * Adds no members, so every file hook uses the inherited behaviour.
 */
package com.evvalio.apps.kms.dc;

import com.evvalio.bpms.server.fs.AbstFileProcessor;
import com.evvalio.bpms.server.fs.FileProcessorListener;

public class DocCardContentProcessor extends AbstFileProcessor implements FileProcessorListener {

}
