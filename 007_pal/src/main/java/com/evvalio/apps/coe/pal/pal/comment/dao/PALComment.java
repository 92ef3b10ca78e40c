/*
 * Data access for file comments in table APP_ACT_COE_PAL_COMMENT. insert writes eleven columns,
 * update changes only the text and stream id, and getCommentList reads the comments under one
 * parent, oldest first. rowMapper turns each row back into a PALCommentModel.
 */
package com.evvalio.apps.coe.pal.pal.comment.dao;

import com.evvalio.apps.coe.pal.pal.comment.model.PALCommentModel;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.dao.DaoObject;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * PAL文件评论
 */
public class PALComment extends DaoObject<PALCommentModel> {

    @Override
    public String entityName() {
        return "APP_ACT_COE_PAL_COMMENT";
    }

    @Override
    public int insert(PALCommentModel model) {
        // Eleven columns, eleven placeholders and eleven arguments must stay in the same order.
        return DBSql.update("INSERT INTO " + entityName()
                + " (ID, PID, STREAMID, WSID, TARGETTYPE, TARGETID, TEAMID, USERID, USERCOMMENT, COMMENTDATE, INFOTYPE) VALUES (?,?,?,?,?,?,?,?,?,?,?)",
                model.getId(), model.getPId(), model.getStreamId(), model.getWsId(), model.getTargetType(), model.getTargetId(),
                model.getTeamId(), model.getUserId(), model.getUserComment(), model.getCommentDate(), model.getInfoType());
    }

    @Override
    public int update(PALCommentModel model) {
        // Only USERCOMMENT and STREAMID change; other model fields are ignored, and an id with no
        // row updates nothing.
        return DBSql.update("UPDATE " + entityName() + " SET USERCOMMENT=?, STREAMID=? WHERE ID=?", model.getUserComment(),
                model.getStreamId(), model.getId());
    }

    /**
     * 文件的评论，pId为所回复的评论ID；openAppType为null时不区分来源，为空时只取设计器中的评论（INFOTYPE=0），
     * 否则只取应用中的评论（INFOTYPE=1）
     */
    public List<PALCommentModel> getCommentList(String repositoryId, String pId, String openAppType) {
        String sql = "SELECT * FROM " + entityName() + " WHERE TARGETID=? AND PID=?";
        // The SQL text and the args list grow together, so each ? stays paired with its value in
        // order.
        List<Object> args = new ArrayList<Object>();
        args.add(repositoryId);
        args.add(pId);
        if (openAppType != null) {
            sql += " AND INFOTYPE=?";
            args.add(openAppType.isEmpty() ? 0 : 1);
        }
        // ORDER BY is appended after the optional filter so that it always ends the statement.
        return DBSql.query(sql + " ORDER BY COMMENTDATE", rowMapper(), args.toArray());
    }

    @Override
    public RowMapper<PALCommentModel> rowMapper() {
        return new RowMapper<PALCommentModel>() {
            @Override
            public PALCommentModel mapRow(ResultSet rs, int rowNum) throws SQLException {
                PALCommentModel model = new PALCommentModel();
                model.setId(rs.getString("ID"));
                model.setPId(rs.getString("PID"));
                model.setStreamId(rs.getString("STREAMID"));
                model.setWsId(rs.getString("WSID"));
                // JDBC getInt turns SQL NULL into 0 for TARGETTYPE and INFOTYPE.
                model.setTargetType(rs.getInt("TARGETTYPE"));
                model.setTargetId(rs.getString("TARGETID"));
                model.setTeamId(rs.getString("TEAMID"));
                model.setUserId(rs.getString("USERID"));
                model.setUserComment(rs.getString("USERCOMMENT"));
                // getTimestamp returns null for a NULL COMMENTDATE.
                model.setCommentDate(rs.getTimestamp("COMMENTDATE"));
                model.setInfoType(rs.getInt("INFOTYPE"));
                return model;
            }
        };
    }
}
