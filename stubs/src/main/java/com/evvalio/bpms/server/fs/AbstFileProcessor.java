// Stand-in for the platform: the base of a file repository's processor.
package com.evvalio.bpms.server.fs;

public class AbstFileProcessor {
}
