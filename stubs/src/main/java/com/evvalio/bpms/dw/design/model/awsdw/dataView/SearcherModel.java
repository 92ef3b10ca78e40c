// Stand-in for the platform: the search conditions of a DW data view, its <condition>s.
package com.evvalio.bpms.dw.design.model.awsdw.dataView;

import com.evvalio.bpms.dw.design.model.awsdw.dataView.searcher.LikeconditionModel;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

public class SearcherModel {
    private final List<LikeconditionModel> likecondition = new ArrayList<>();

    public SearcherModel(Element dataView) {
        NodeList nodes = dataView.getElementsByTagName("condition");
        for (int i = 0; i < nodes.getLength(); i++) {
            likecondition.add(new LikeconditionModel((Element) nodes.item(i)));
        }
    }

    public List<LikeconditionModel> getLikecondition() {
        return likecondition;
    }
}
