// Stand-in for the platform: a long text kept outside the database.
package com.evvalio.bpms.commons.bigtext;

public interface BigText {
    boolean setBigText(String text);

    String getBigText();
}
