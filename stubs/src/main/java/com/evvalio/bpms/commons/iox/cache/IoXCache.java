// Stand-in for the platform: the levels of the IoX add-on, which is not installed here: none.
package com.evvalio.bpms.commons.iox.cache;

import com.evvalio.bpms.commons.iox.model.IoXModel;

import java.util.ArrayList;
import java.util.List;

public class IoXCache {

    public static List<IoXModel> getListOfType(String type) {
        return new ArrayList<>();
    }
}
