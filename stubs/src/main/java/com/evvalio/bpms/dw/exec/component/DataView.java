// Stand-in for the platform: a data window (a list view of BO records) that is being loaded.
package com.evvalio.bpms.dw.exec.component;

public class DataView {
}
