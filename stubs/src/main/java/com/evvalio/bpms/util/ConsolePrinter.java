// Stand-in for the platform: prints a line on the server console (the host's stdout).
package com.evvalio.bpms.util;

public class ConsolePrinter {
    public static void info(String msg) {
        System.out.println(msg);
    }
}
