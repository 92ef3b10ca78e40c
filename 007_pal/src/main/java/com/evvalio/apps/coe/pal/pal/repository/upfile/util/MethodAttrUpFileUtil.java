/*
 * Builds DCContext objects for files uploaded from method attribute fields. The first overload
 * uses the attr_upfile profile and the second uses a profile passed by the caller. In both, the
 * group part is the pl_uuid. The file part is the attribute id, prefixed by the shape uuid and an
 * underscore when the record has a shape.
 */
package com.evvalio.apps.coe.pal.pal.repository.upfile.util;

import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UtilString;

import java.util.HashSet;
import java.util.Set;

/**
 * 方法属性框里的文件上传 属性到硬盘
 *
 */
public class MethodAttrUpFileUtil {

    private static final Set<String> audioAndImageTypes = new HashSet<>();

    static {
        audioAndImageTypes.add("jpg");
        audioAndImageTypes.add("jpeg");
        audioAndImageTypes.add("png");
        audioAndImageTypes.add("gif");
        audioAndImageTypes.add("mp3");
        audioAndImageTypes.add("mp4");
        audioAndImageTypes.add("avi");
    }

    /**
     * 获取DCContext
     *
     * @param upfileModel
     * @param userContext
     * @return
     */
    public static DCContext getDCContext(UpfileModel upfileModel, UserContext userContext) {
        // The profile is looked up on every call, unlike CoeUpFileUtil, which holds its profile in
        // a static field; if the profile is missing, the method returns null.
        DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "attr_upfile");
        DCContext dcContext = null;
        String fileName = upfileModel.getFileName();
        if (dcProfile != null) {
            // Example: shape_uuid s1 and attrId a2 give the file part s1_a2, while an empty
            // shape_uuid gives just a2.
            if (UtilString.isEmpty(upfileModel.getShape_uuid())) {
                dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal", upfileModel.getPl_uuid(), upfileModel.getAttrId(), fileName);
            } else {
                dcContext = new DCContext(userContext, dcProfile, "com.evvalio.apps.coe.pal", upfileModel.getPl_uuid(), upfileModel.getShape_uuid() + "_" + upfileModel.getAttrId(), fileName);
            }
        }
        return dcContext;
    }

    /**
     * 获取DCContext
     *
     * @param dcPluginProfile
     * @param userContext
     * @param upfileModel
     * @return
     */
    public static DCContext getDCContext(DCPluginProfile dcPluginProfile, UserContext userContext, UpfileModel upfileModel) {
        // Follows the same location rule as the overload above but passes no file name, and never
        // returns null itself.
        DCContext dcContext = null;
        if (UtilString.isEmpty(upfileModel.getShape_uuid())) {
            dcContext = new DCContext(userContext, dcPluginProfile, "com.evvalio.apps.coe.pal", upfileModel.getPl_uuid(), upfileModel.getAttrId());
        } else {
            dcContext = new DCContext(userContext, dcPluginProfile, "com.evvalio.apps.coe.pal", upfileModel.getPl_uuid(), upfileModel.getShape_uuid() + "_" + upfileModel.getAttrId());
        }
        return dcContext;
    }

}
