/*
 * Holds one extension app's registration. Its getters supply defaults so that callers get no empty
 * id or title and no null description: id and title fall back to the owning app's id and name, and
 * desc falls back to an empty string.
 */
package com.evvalio.apps.coe.pal.cooperation.extend;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.UtilString;

/**
 * App的配置
 */
public final class CooperationAppProfile {

    private AppContext appContext;
    private String id;
    private String title;
    private String desc;
    private String deletedClass;

    public String getId() {
        if (UtilString.isEmpty(id)) {
            return getAppContext().getId();
        }
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDesc() {
        if (desc == null) {
            desc = "";
        }
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public AppContext getAppContext() {
        return appContext;
    }

    public void setAppContext(AppContext appContext) {
        this.appContext = appContext;
    }

    /**
     * Reads appContext directly, so when no title was given, appContext must be set before the
     * title is read.
     */
    public String getTitle() {
        if (UtilString.isEmpty(title)) {
            return appContext.getName();
        }
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Normalises the stored value in place: null becomes empty and whitespace is trimmed.
     * signalTeamDeleted's emptiness check therefore treats a blank name as unset, and the class
     * loader gets the trimmed name.
     */
    public String getDeletedClass() {
        if(deletedClass == null){
            deletedClass = "";
        }
        deletedClass = deletedClass.trim();
        return deletedClass;
    }

    public void setDeletedClass(String deletedClass) {
        this.deletedClass = deletedClass;
    }
}
