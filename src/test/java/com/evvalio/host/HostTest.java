package com.evvalio.host;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules of the host's dispatch that every command and ASLP call rests on. */
class HostTest {
    @Test
    void refusesUnknownSessionCommandAndASLP() {
        HostTestSupport.start();
        assertTrue(HostTestSupport.get("/r/w?sid=nosuch&cmd=x").contains("会话已过期或不存在"));
        assertTrue(HostTestSupport.cmd("no.such.command").contains("命令不存在"));
        assertTrue(HostTestSupport.aslp("aslp://no.such/app").contains("ASLP不可通过HTTP访问"));
    }
}
