/*
 * Runnable that CooperationAppManager.signalTeamDeleted starts for one profile. It builds the
 * profile's deleted-class through its no-argument constructor and calls the public execute(String)
 * method with the team id. Errors are printed and written to the owning app's error log rather
 * than rethrown, so the thread ends without propagating them.
 */
package com.evvalio.apps.coe.pal.cooperation.extend;

import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.sdk.local.SDK;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * 委派线程通知那个扩展App(执行扩展App中deletedClass,将小组ID传给扩展App)
 */
class SignalTeamDeleted implements Runnable {

    /**
     * 需要删除的小组ID
     */
    private String teamId;

    private CooperationAppProfile profile;
    public SignalTeamDeleted(CooperationAppProfile profile,String teamId) {
        this.profile=profile;
        this.teamId=teamId;
    }

    @Override
    public void run() {

        Constructor<?> cons = null;
        try {
            // The constructor is resolved with no parameter types and the owning app's context; if
            // this fails, the failure is logged and cons stays null.
            cons = ClassReflect.getConstructor(profile.getDeletedClass(), null, profile.getAppContext());
        }catch (Exception e){
            e.printStackTrace();
            SDK.getAppAPI().err(profile.getAppContext(),profile.getDeletedClass()+"--"+e.toString());
        }
        try {
            // The class is loaded through the owning app's bound class loader. getMethod finds
            // only public methods, so execute must be public and take exactly one String.
            Class deletedClass = profile.getAppContext().getBindClassLoader().loadClass(profile.getDeletedClass());
            Object obj = cons.newInstance();
            Method execute = deletedClass.getMethod("execute",String.class);
            execute.invoke(obj,teamId);
        } catch (Exception e) {
            e.printStackTrace();
            SDK.getAppAPI().err(profile.getAppContext(),profile.getDeletedClass()+"--"+e.toString());
        }
    }

}
