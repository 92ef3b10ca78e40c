// Stand-in for the platform: base of the factories that create a DAO adapter for the server's database.
package com.evvalio.bpms.commons.database;

import com.evvalio.exception.AWSException;

public class DaoFactory {
    protected static Object create(Class<?> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AWSException(e);
        }
    }
}
