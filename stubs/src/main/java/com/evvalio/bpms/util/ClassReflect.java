// Stand-in for the platform: loads an app's classes.
package com.evvalio.bpms.util;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.host.HostRegistry;

import java.lang.reflect.Constructor;

public class ClassReflect {
    public static Class<?> forName(String className, String appId) throws ClassNotFoundException {
        AppContext app = HostRegistry.getApp(appId);
        return Class.forName(className, true, app != null ? app.getBindClassLoader() : ClassReflect.class.getClassLoader());
    }

    public static Constructor<?> getConstructor(String className, Class<?>[] parameterTypes, AppContext app) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(className, true, app.getBindClassLoader()).getConstructor(parameterTypes);
    }

    /** a public constructor of a platform class */
    public static Constructor<?> getConstructor(String className, Class<?>[] parameterTypes) throws ClassNotFoundException, NoSuchMethodException {
        return Class.forName(className).getConstructor(parameterTypes);
    }
}
