// Stand-in for the platform: the user DAO; getPassword gives the stored digest of a password.
package com.evvalio.bpms.org.dao;

import com.evvalio.bpms.server.Passwd;

public class User {
    public String getPassword(String uid, String password) {
        return new Passwd().deepMD5(password);
    }
}
