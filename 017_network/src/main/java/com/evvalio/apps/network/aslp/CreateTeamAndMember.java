/*
 * Creates or updates a team and then syncs its member list to a comma-separated set of user ids.
 * Call resolves the acting user and picks a network id. It saves a new team model or updates the
 * cached one, then optionally stores a Base64 logo in document storage. It then calls
 * saveTeamMember, which compares current members with the requested ids. The differing ids go to
 * addMember or removeMember, and both write straight to the member cache. The team is returned as
 * JSON under the key "stream".
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.util.CollectionUtil;
import com.evvalio.apps.network.util.NetworkDataUtil;
import com.evvalio.apps.network.web.NetworkWeb;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilImage;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.DCAPI;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建或更新小组，并同步小组成员
 */
public class CreateTeamAndMember implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreateTeamAndMember.class);

    /**
     * 创建或更新小组，并同步小组成员
     */
    @Meta(parameter = {
            "name: 'teamId', required: false, desc: '小组ID'",
            "name: 'teamName', required: true, desc: '小组名'",
            "name: 'teamType', required: true, desc: '小组类型 （1-公共,2-私有,3-秘密）'",
            "name: 'teamLogo', required: false, desc: '小组Logo'",
            "name: 'networkId', required: false, desc: '工作网络ID'",
            "name: 'teamDesc', required: false, desc: '小组简介'",
            "name: 'teamUserIds', required: false, desc: '小组成员UIDS,多个时使用英文逗号隔开'",
            "name: 'createUser', required: false, desc: '创建人uid'",
    })

    public ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            UserContext me = null;
            // When both createUser and sid are given, the sid is applied second and wins; with
            // neither, me stays null.
            if (params.containsKey("createUser")) {
                String uid = params.get("createUser").toString();
                me = UserContext.fromUID(uid);
            }
            if (params.containsKey("sid")) {
                String sid = params.get("sid").toString();
                me = UserContext.fromSessionId(sid);
            }
            String teamId = params.get("teamId") == null ? "" : params.get("teamId").toString();
            String teamName = params.get("teamName").toString();
            String teamType = params.get("teamType").toString();
            String teamLogo = params.get("teamLogo") == null ? "" : params.get("teamLogo").toString();
            // The first network id is the default, and a supplied networkId replaces it.
            String networkId = NetworkCache.loadFirstNetworkId();
            if (params.containsKey("networkId")) {
                networkId = params.get("networkId").toString();
            }
            String teamDesc = params.get("teamDesc") == null ? "" : params.get("teamDesc").toString();
            String teamUserIds = params.get("teamUserIds") == null ? "" : params.get("teamUserIds").toString();
            NetworkWeb web = new NetworkWeb(me);
            // A supplied but empty networkId falls back to the first network again, and only if
            // none exists does the call fail.
            if (UtilString.isEmpty(networkId)) {
                networkId = NetworkCache.loadFirstNetworkId();
            }
            if (UtilString.isEmpty(networkId)) {
                return ResponseObject.newErrResponse("请先创建工作网络");
            }
            // Without a teamId a fresh UUID is used, so the cache lookup below misses and a new
            // team is created.
            if (UtilString.isEmpty(teamId)) {
                teamId = UUIDGener.getUUID();
            }
            NetworkTeamModel model = NetworkTeamCache.getModel(teamId);
            if (model == null) {
                model = new NetworkTeamModel();
                model.setId(teamId);
                model.setNetworkId(networkId);
                model.setTeamDesc(teamDesc);
                model.setTeamName(teamName);
                model.setTeamType(teamType);
                // New teams start with an empty logo field; an uploaded logo is kept as a file
                // keyed by the team id instead.
                model.setTeamLogo("");
                model.setTeamStatus("1");
                // The saved model returned by the web layer replaces the local one, and the same
                // holds for updateTeam below.
                model = web.saveTeam(model);
            } else {
                model.setNetworkId(networkId);
                model.setTeamDesc(teamDesc);
                model.setTeamName(teamName);
                model.setTeamType(teamType);
                model = web.updateTeam(model);
            }
            // The logo arrives Base64-encoded. It is decoded, written as logo_big.jpg under the
            // team id, and then cut to a 120 by 120 logo.jpg in the same folder.
            if(!UtilString.isEmpty(teamLogo)){
                //上传图片
                DCAPI dcApi = SDK.getDCAPI();
                //BASE64转换
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(teamLogo.getBytes()));
                DataInputStream dataInputStream = new DataInputStream(bais);
                //新建DCContext对象,并写入该资源
                DCContext dc = new DCContext(me, DCProfileManager.getDCProfile("com.evvalio.apps.network", "!network-logo"), "com.evvalio.apps.network", "team",model.getId(), "logo_big.jpg");
                dcApi.write(dataInputStream, dc);
                UtilImage.zoomCut(dc.getFilePath(),dc.getPath()+"logo.jpg",120,120);
            }
            //保存小组成员
            if (model != null) {
                String id = model.getId();
                // The member sync's response is discarded, so an empty or failing member list
                // still returns the team as a success.
                saveTeamMember(me, id, teamUserIds);
            }
            ro.put("stream", NetworkDataUtil.team2JSON(model, me));
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }

        return ro;
    }


    /**
     * 保存小组用户关系
     */
    public ResponseObject saveTeamMember(UserContext ctx, String teamId, String userIds) {
        // Brings the stored members of teamId in line with userIds, adding missing ids and
        // removing ids no longer listed. Failures are reported in the returned response rather
        // than thrown.
        ResponseObject result = ResponseObject.newOkResponse();
        StringBuffer errMsg = new StringBuffer();

        try {
            // An empty id list only reports an error and leaves existing members untouched; it
            // does not clear the team.
            if (UtilString.isEmpty(userIds)) {
                result.err("成员不存在");
                return result;
            }

            // 已经存在的成员列表
            List<String> teamUserIds = NetworkTeamMemberCache.loadNetworkTeamMemberBy(teamId, "1");

            // 目标小组成员
            String[] uids = userIds.split(",");
            // Ids are split on commas as-is, with no trimming.
            List<String> addUids = Arrays.asList(uids);

            // 求需要增删的成员列表
            List<String> diffentUids = (List) CollectionUtil.getDiffent(teamUserIds, addUids);

            if (diffentUids.size() > 0) {
                for (int i = 0; i < diffentUids.size(); i++) {
                    String uid = diffentUids.get(i);
                    if (addUids.contains(uid)) {
                        addMember(ctx, teamId, uid);
                    } else if (teamUserIds.contains(uid)) {
                        removeMember(teamId, uid);
                    }
                }
            }

        } catch (Exception e) {
            result.err(e.getMessage());
            LOGGER.error("异常信息", e);
        }
        if (!UtilString.isEmpty(errMsg.toString())) {
            result.err(errMsg.toString());
        }
        return result;
    }

    /**
     * 增加成员
     */
    public void addMember(UserContext ctx, String teamId, String userId) {
        // Builds a member record with a new id and the acting user as creator, and stores it
        // directly in the member cache.
        NetworkTeamMemberModel model = new NetworkTeamMemberModel();
        model.setId(UUIDGener.getUUID());
        model.setTeamId(teamId);
        model.setUserId(userId);
        model.setJoinType("1");
        model.setMemberType("2");
        model.setMemberStatus("1");
        model.setCreateUserId(ctx.getUID());
        model.setCreateUserName(ctx.getUserName());
        // The last-active time is set to the moment of joining.
        model.setLastActive(new Timestamp(System.currentTimeMillis()));
        model.setJoinStatus("2");  //默认同意
        NetworkTeamMemberCache.putModel(model);
    }

    /**
     * 移除成员
     */
    public void removeMember(String teamId, String userId) {
        // Members are looked up by team and user, but deleted by their record id; a user who is
        // not a member is ignored.
        NetworkTeamMemberModel model = NetworkTeamMemberCache.getModel(teamId, userId);
        if (model != null) {
            NetworkTeamMemberCache.removeById(model.getId());
        }
    }
}
