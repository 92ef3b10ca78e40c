/*
 * Creates a new team or updates an existing one, depending on whether teamId is empty, and can
 * also store an uploaded Base64 logo. A new team gets a fresh UUID and status "1" and is saved
 * through NetworkWeb.saveTeam. An existing team is loaded from NetworkTeamCache, has only its
 * name, description and type changed, and is saved with updateTeam. The logo is written through
 * the DC API after the save because its storage path uses the team ID, and the saved team is
 * returned as JSON under the key "stream".
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.model.NetworkTeamModel;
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
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SaveTeam implements ASLP {
    private static final Logger LOGGER = LoggerFactory.getLogger(SaveTeam.class);

    @Meta(parameter = {"name: 'teamId', required: false, desc: '小组ID  可选，如果未给定，则新建小组。反之，修改小组；'",
            "name: 'teamName', required: true, desc: '小组名'",
            "name: 'teamType', required: true, desc: '小组类型 1-公共，2-私有，3-秘密'",
            "name: 'teamLogo', required: false, desc: '小组Logo，文件流，可选'",
            "name: 'networkId', required: true, desc: '工作网络ID'",
            "name: 'teamDesc', required: false, desc: '小组简介'"})
    @Override
    public ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            String sid = params.get("sid").toString();
            UserContext ctx = UserContext.fromSessionId(sid);
            // Only teamId, teamLogo and teamDesc default to empty strings. sid, teamName, teamType
            // and networkId throw here if missing.
            String teamId = params.get("teamId") == null ? "" : params.get("teamId").toString();
            String teamName = params.get("teamName").toString();
            String teamType = params.get("teamType").toString();
            String teamLogo = params.get("teamLogo") == null ? "" : params.get("teamLogo").toString();
            String networkId = params.get("networkId").toString();
            String teamDesc = params.get("teamDesc") == null ? "" : params.get("teamDesc").toString();
            NetworkWeb web = new NetworkWeb(ctx);
            // 网络id
            if (UtilString.isEmpty(networkId)) {
                networkId = NetworkCache.loadFirstNetworkId();
            }
            if (UtilString.isEmpty(networkId)) {
                return ResponseObject.newErrResponse("请先创建工作网络");
            }
            // 小组信息
            NetworkTeamModel model = new NetworkTeamModel();
            model.setId(teamId);
            model.setNetworkId(networkId);
            model.setTeamDesc(teamDesc);
            model.setTeamName(teamName);
            model.setTeamType(teamType);
            // The model's logo field stays empty. The uploaded image is written to files under the
            // team's ID further down.
            model.setTeamLogo("");
            if (UtilString.isEmpty(teamId)) {
                model.setId(UUIDGener.getUUID());
                model.setTeamStatus("1");
                model = web.saveTeam(model);
            } else {
                // On update only the cached team is changed and saved, so its networkId stays as
                // it was. A team missing from the cache ends the call with an error.
                NetworkTeamModel teamModel = NetworkTeamCache.getModel(teamId);
                if (teamModel == null) {
                    ro.err("小组不存在");
                    return ro;
                }
                teamModel.setTeamName(teamName);
                teamModel.setTeamDesc(teamDesc);
                teamModel.setTeamType(teamType);
                model = web.updateTeam(teamModel);
            }
            if (!UtilString.isEmpty(teamLogo)) {
                //保存图片
                DCAPI dcApi = SDK.getDCAPI();
                // teamLogo is Base64 text. It is decoded into bytes in memory and streamed into
                // the DC profile for network logos.
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(teamLogo.getBytes()));
                DataInputStream dataInputStream = new DataInputStream(bais);
                // The file is stored as logo_big.jpg under the app's "team" category, keyed by the
                // team ID. That is why this step must run after saveTeam or updateTeam has fixed
                // the ID.
                DCContext dc = new DCContext(ctx, DCProfileManager.getDCProfile("com.evvalio.apps.network", "!network-logo"),
                        "com.evvalio.apps.network", "team", model.getId(), "logo_big.jpg");
                dcApi.write(dataInputStream, dc);
                // 裁剪Logo
                UtilImage.zoomCut(dc.getFilePath(), dc.getPath() + "logo.jpg", 120, 120);
            }
            ro.put("stream", NetworkDataUtil.team2JSON(model, ctx));
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            ro.err(e.getMessage());
        }
        return ro;
    }
}
