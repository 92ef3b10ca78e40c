// Stand-in for the platform: the smart modeller's process icons; none are designed here.
package com.evvalio.bpms.repository.smart.modeller;

public class SmartModellerHelper {

    public static void findIconFontConfigByWorkbenchProModel(String datas, String processDefId) {
    }
}
