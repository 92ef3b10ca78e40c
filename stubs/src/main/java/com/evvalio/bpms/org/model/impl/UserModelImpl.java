// Stand-in for the platform: the implementation of a user row.
package com.evvalio.bpms.org.model.impl;

import com.evvalio.bpms.org.model.UserModel;

import java.sql.ResultSet;
import java.sql.SQLException;

public class UserModelImpl extends UserModel {
    private long photoLastModified;

    public UserModelImpl(ResultSet rs) throws SQLException {
        super(rs);
    }

    public void setPhotoLastModified(long photoLastModified) {
        this.photoLastModified = photoLastModified;
    }
}
