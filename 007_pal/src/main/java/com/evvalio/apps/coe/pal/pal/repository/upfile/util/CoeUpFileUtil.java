/*
 * Builds DCContext objects that locate an attachment's stored file under the COE_Upfile profile;
 * the upload itself is left to the caller. The model-based overload takes the group and file parts
 * from the record's type and passes any type other than "f" or "s" to MethodAttrUpFileUtil. The
 * second overload takes the group, file and name parts directly from the caller.
 */
package com.evvalio.apps.coe.pal.pal.repository.upfile.util;

import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoeUpFileUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CoeUpFileUtil.class);

    /**
     * The profile is looked up once, when the class loads. If it is null then, both overloads
     * return null on every call, including the method attribute path.
     */
    private static final DCPluginProfile DC_UPFILE_PROFILE = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal", "COE_Upfile");

    /**
     * 只准备DCContext，文件上传放到外面
     *
     * @param uc
     * @param model
     * @return
     */
    public static DCContext getUpFileDCContext(UserContext uc, UpfileModel model) {
        DCContext dcContext = null;
        if (DC_UPFILE_PROFILE != null) {
            // Type "f" uses the literal group "file" with pl_uuid as the file part. Type "s" uses
            // pl_uuid as the group and shape_uuid as the file part. Both use the record's file
            // name.
            if ("f".equals(model.getType())) {
                dcContext = new DCContext(uc, DC_UPFILE_PROFILE, "com.evvalio.apps.coe.pal", "file", model.getPl_uuid(), model.getFileName());
            } else if ("s".equals(model.getType())) {
                dcContext = new DCContext(uc, DC_UPFILE_PROFILE, "com.evvalio.apps.coe.pal", model.getPl_uuid(), model.getShape_uuid(), model.getFileName());
            } else {
                // 方法属性框的附件
                dcContext = MethodAttrUpFileUtil.getDCContext(model, uc);
            }
        }
        return dcContext;
    }

    /**
     * 准备DCContext
     *
     * @param uc
     * @param groupValue
     * @param fileValue
     * @param fileName
     * @return
     */
    public static DCContext getUpFileDCContext(UserContext uc,String groupValue, String fileValue, String fileName) {
        DCContext dcContext = null;
        if (DC_UPFILE_PROFILE != null) {
            dcContext = new DCContext(uc, DC_UPFILE_PROFILE, "com.evvalio.apps.coe.pal", groupValue, fileValue, fileName);
        }
        return dcContext;
    }

}
