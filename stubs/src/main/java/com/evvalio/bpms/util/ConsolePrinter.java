// Stand-in for the platform: the server console.
package com.evvalio.bpms.util;

public class ConsolePrinter {

    public static void info(String msg) {
        System.out.println(msg);
    }
}
