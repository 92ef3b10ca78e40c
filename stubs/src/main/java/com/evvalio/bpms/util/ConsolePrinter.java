// Stand-in for the platform: prints a line to the host's (the server's) console.
package com.evvalio.bpms.util;

public class ConsolePrinter {
    public static void info(String msg) {
        System.out.println("[info] " + msg);
    }

    public static void warn(String msg) {
        System.out.println("[warn] " + msg);
    }
}
