// Host stand-in: the program's start. Starts the host, then prints the URL, the admin session and the apps it loaded.
package com.evvalio.host;

import com.evvalio.apps.resource.AppContext;

import java.lang.reflect.Method;
import java.util.Properties;

public class HostMain {
    public static void main(String[] args) throws Exception {
        Host host = Host.start(new Properties());
        System.out.println("URL: " + Host.baseUrl() + "w?sid=" + host.getAdminSessionId() + "&cmd=...");
        System.out.println("admin session: " + host.getAdminSessionId());
        for (AppContext app : HostRegistry.APPS.values()) {
            int commands = 0;
            for (Method m : HostRegistry.COMMANDS.values()) {
                commands += m.getDeclaringClass().getName().startsWith(HostRegistry.PACKAGES.get(app.getId()) + ".") ? 1 : 0;
            }
            long aslps = HostRegistry.ASLPS.keySet().stream().filter(k -> k.startsWith(app.getId() + "/")).count();
            System.out.println("app " + app.getId() + " (" + app.getName() + "): " + commands + " commands, " + aslps + " ASLPs");
        }
        Thread.currentThread().join();
    }
}
