// Stand-in for the platform: runs work on the platform's background threads.
package com.evvalio.bpms.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadMgr {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "ThreadMgr");
        t.setDaemon(true);
        return t;
    });

    public static void execute(Runnable r) {
        POOL.execute(r);
    }
}
