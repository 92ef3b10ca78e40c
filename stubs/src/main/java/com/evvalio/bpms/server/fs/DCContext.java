// Stand-in for the platform: one file of a file repository (DC), kept on disk under
// <host.data>/dc/<appId>/<repositoryName>/<groupValue>/<fileValue>/<fileName>.
package com.evvalio.bpms.server.fs;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.dc.DCMessage;
import com.evvalio.host.Host;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class DCContext {
    private UserContext session;
    private final DCPluginProfile profile;
    private final String appId;
    private final String groupValue;
    private final String fileValue;
    private String fileName;
    private String fileNameShow;
    private final Map<String, Object> extParams = new HashMap<>();
    private DCMessage dcMessage;

    /** a folder of the repository of the profile's own app */
    public DCContext(UserContext session, DCPluginProfile profile, String groupValue, String fileValue) {
        this(session, profile, profile.getAppContext().getId(), groupValue, fileValue, null);
    }

    public DCContext(UserContext session, DCPluginProfile profile, String appId, String groupValue, String fileValue) {
        this(session, profile, appId, groupValue, fileValue, null);
    }

    public DCContext(UserContext session, DCPluginProfile profile, String appId, String groupValue, String fileValue, String fileName) {
        this.session = session;
        this.profile = profile;
        this.appId = appId;
        this.groupValue = groupValue;
        this.fileValue = fileValue;
        this.fileName = fileName;
    }

    /** the folder of the file, made when missing, ending with a separator; an empty group or file value keeps its separator */
    public String getPath() {
        String path = new File(Host.dataDir(), "dc" + File.separator + appId + File.separator + profile.getRepositoryName()).getPath()
                + File.separator + groupValue + File.separator + fileValue + File.separator;
        new File(path).mkdirs();
        return path;
    }

    public String getFilePath() {
        return getPath() + fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public UserContext getSession() {
        return session;
    }

    public void setSession(UserContext session) {
        this.session = session;
    }

    public String getDownloadURL() {
        return "./df?appId=" + enc(appId) + "&repositoryName=" + enc(profile.getRepositoryName()) + "&groupValue=" + enc(groupValue)
                + "&fileValue=" + enc(fileValue) + "&fileName=" + enc(fileName) + (session == null ? "" : "&sid=" + enc(session.getSessionId()));
    }

    /** deletes the file, or the whole folder when no file name is given */
    public boolean delete() {
        File f = fileName == null ? new File(getPath()) : new File(getFilePath());
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                c.delete();
            }
        }
        return f.delete();
    }

    public String getStremURL() {
        return getDownloadURL();
    }

    public long getFileLastModified() {
        return new File(getFilePath()).lastModified();
    }

    public boolean existFile() {
        return fileName != null && new File(getFilePath()).isFile();
    }

    public String getFileNameShow() {
        return fileNameShow;
    }

    public void setFileNameShow(String fileNameShow) {
        this.fileNameShow = fileNameShow;
    }

    public Map<String, Object> getExtParams() {
        return extParams;
    }

    /** the processor's answer to an upload: result "ok" or "error" and a message */
    public void setDCMessage(String result, String msg) {
        this.dcMessage = new DCMessage(result, msg);
    }

    public DCMessage getDCMessage() {
        return dcMessage;
    }

    public DCPluginProfile getDCProfile() {
        return profile;
    }

    public String getAppId() {
        return appId;
    }

    public String getGroupValue() {
        return groupValue;
    }

    public String getFileValue() {
        return fileValue;
    }

    public String getRepositoryName() {
        return profile.getRepositoryName();
    }

    private static String enc(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** the file's size in bytes, as text */
    public String getFileLength() {
        return String.valueOf(new java.io.File(getFilePath()).length());
    }

    /** the file's name on disk; the host stores it under its own name */
    public String getSecurityFileName() {
        return getFileName();
    }

    /** the host keeps every file on its own disk */
    public boolean isCloud() {
        return false;
    }

    public void setExtParams(Map<String, Object> params) {
        extParams.clear();
        if (params != null) {
            extParams.putAll(params);
        }
    }

    /** the context's coordinates as JSON */
    public String toJson() {
        com.alibaba.fastjson.JSONObject jo = new com.alibaba.fastjson.JSONObject();
        jo.put("appId", appId);
        jo.put("repositoryName", profile == null ? null : profile.getRepositoryName());
        jo.put("groupValue", groupValue);
        jo.put("fileValue", fileValue);
        jo.put("fileName", fileName);
        return jo.toString();
    }
}
