/*
 * Exposes two mapped actions for designer versions. Each one wraps its request parameters in a
 * DTO, builds a CoeDesignerVersionWeb bound to the caller's UserContext, and returns that object's
 * String result unchanged.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.pal.repository.designer.dto.VersionCompareDTO;
import com.evvalio.apps.coe.pal.pal.repository.designer.dto.VersionListDTO;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerVersionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

@Controller
public class CoEDesignerVersionController {

    /**
     * Lists versions. The values wsId, teamId and id go into VersionListDTO in that constructor
     * order, and a new web object is made on each call.
     */
    @Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_version_list")
    public String designerVersionList(UserContext uc,String wsId,String teamId,String id){
        VersionListDTO versionListDTO = new VersionListDTO(wsId,teamId,id);
        CoeDesignerVersionWeb coeDesignerVersionWeb = new CoeDesignerVersionWeb(uc);
        return coeDesignerVersionWeb.getVersionList(versionListDTO);
    }

    /**
     * Compares compareVerId with curId. The parameter order must match the VersionCompareDTO
     * constructor.
     */
    @Mapping("com.evvalio.apps.coe.pal_pl_repository_designer_version_compare")
    public String designerVersionCompare(UserContext uc,String wsId,String teamId,String compareVerId,String curId) {
        VersionCompareDTO versionCompareDTO = new VersionCompareDTO(wsId, teamId, compareVerId, curId);
        CoeDesignerVersionWeb coeDesignerVersionWeb = new CoeDesignerVersionWeb(uc);
        return coeDesignerVersionWeb.designerVersionCompare(versionCompareDTO);
    }
}
