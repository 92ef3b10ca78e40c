/*
 * Serializable bean for one comment row: the commented target, the parent comment it replies to,
 * author, team, workspace, stream, text, time and info type. It has no logic of its own;
 * PALComment fills it from the table and reads it for inserts and updates.
 */
package com.evvalio.apps.coe.pal.pal.comment.model;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * PAL文件的评论（pId为所回复的评论），表APP_ACT_COE_PAL_COMMENT
 */
public class PALCommentModel implements Serializable {
    /**
     * No field is checked here, so insert writes whatever has been set, nulls included.
     */
    private String id;
    private String pId;
    private String streamId;
    private String wsId;
    /**
     * Primitive ints default to 0, so an unset targetType or infoType is stored as 0.
     */
    private int targetType;
    private String targetId;
    private String teamId;
    private String userId;
    private String userComment;
    private Timestamp commentDate;
    /**
     * PALComment.getCommentList filters this column by 0 or 1.
     */
    private int infoType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPId() {
        return pId;
    }

    public void setPId(String pId) {
        this.pId = pId;
    }

    public String getStreamId() {
        return streamId;
    }

    public void setStreamId(String streamId) {
        this.streamId = streamId;
    }

    public String getWsId() {
        return wsId;
    }

    public void setWsId(String wsId) {
        this.wsId = wsId;
    }

    public int getTargetType() {
        return targetType;
    }

    public void setTargetType(int targetType) {
        this.targetType = targetType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTeamId() {
        return teamId;
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public Timestamp getCommentDate() {
        return commentDate;
    }

    public void setCommentDate(Timestamp commentDate) {
        this.commentDate = commentDate;
    }

    public int getInfoType() {
        return infoType;
    }

    public void setInfoType(int infoType) {
        this.infoType = infoType;
    }

}
