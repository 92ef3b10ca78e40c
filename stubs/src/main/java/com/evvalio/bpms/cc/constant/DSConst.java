// Stand-in for the platform: the data service constants that connector constants extend.
package com.evvalio.bpms.cc.constant;

public interface DSConst {
}
