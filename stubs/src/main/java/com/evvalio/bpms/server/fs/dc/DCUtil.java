// Stand-in for the platform: helpers of the file repositories (DC) kept on disk under <host.data>/dc/.
package com.evvalio.bpms.server.fs.dc;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.host.Host;

import java.io.File;

public class DCUtil {
    private static final DCUtil INSTANCE = new DCUtil();

    public static DCUtil getInstance() {
        return INSTANCE;
    }

    /** the root folder of all repositories, ending with a separator */
    public static String getPath() {
        return new File(Host.dataDir(), "dc").getPath() + File.separator;
    }

    /** a temporary file fileValue.ext in the group groupValue of the app's temp repository "tmp" */
    public static DCContext createTempFileContext(String appId, String groupValue, String fileValue, String ext) {
        DCPluginProfile profile = DCProfileManager.getDCProfile(appId, "tmp");
        return new DCContext(null, profile, appId, groupValue, fileValue, fileValue + "." + ext);
    }

    /** copies the file into the target as an upload: the target repository's processor runs (DCAPI.write); a target
     *  without a file name is a folder: the file keeps its name there */
    public static boolean copyDCFile(DCContext source, DCContext target) {
        if (target.getFileName() == null) {
            target.setFileName(source.getFileName());
        }
        try (java.io.InputStream in = new java.io.FileInputStream(source.getFilePath())) {
            return com.evvalio.sdk.local.SDK.getDCAPI().write(in, target);
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** the file's content; the host stores files unencrypted */
    public static java.io.InputStream decryptFile(DCContext dc) throws java.io.IOException {
        return new java.io.FileInputStream(dc.getFilePath());
    }

    /** the file name as stored; the host does not encrypt file names */
    public static String decryptFileName(String fileName) {
        return fileName;
    }
}
