/*
 * Publishes a stream post. It resolves the author from userId or sid, stores Base64 attachments in
 * the document store, builds JSON content with StreamContentHelper and puts the resulting
 * NetworkStreamModel into NetworkStreamCache. Topics found in the message are then created, or
 * have their count raised, in NetworkTopicCache, scoped by network and team. It then sends one
 * notification to @-mentioned users, listed notifiers and, when asked, team members, plus a
 * separate praise notification, and returns the new streamId.
 */
package com.evvalio.apps.network.aslp;

import com.evvalio.apps.network.cache.NetworkStreamCache;
import com.evvalio.apps.network.cache.NetworkTeamCache;
import com.evvalio.apps.network.cache.NetworkTeamMemberCache;
import com.evvalio.apps.network.cache.NetworkTopicCache;
import com.evvalio.apps.network.helper.AttachementFile;
import com.evvalio.apps.network.helper.StreamContentHelper;
import com.evvalio.apps.network.model.NetworkStreamModel;
import com.evvalio.apps.network.model.NetworkTeamMemberModel;
import com.evvalio.apps.network.model.NetworkTeamModel;
import com.evvalio.apps.network.model.NetworkTopicModel;
import com.evvalio.apps.network.notification.NetworkNotification;
import com.evvalio.apps.network.util.HttpUtil;
import com.evvalio.apps.network.util.PatternUtil;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCMessage;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.Base64;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSForbiddenException;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.DCAPI;
import com.evvalio.sdk.local.api.ORGAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.URLDecoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 创建动态
 *
 */
public class CreateStream implements ASLP {

    private static final Logger LOGGER = LoggerFactory.getLogger(CreateStream.class);

    /**
     * Parameters are read from the map by name. Besides those in the Meta list, sid is used to
     * resolve the caller when userId is absent, and each optional string defaults to empty unless
     * noted otherwise.
     */
    @Override
    @Meta(parameter = {"name: 'message', required: true, desc: '消息内容'",
            "name: 'streamType', required: false, desc: '动态类型'", "name: 'attachement', required: false, desc: '附件'",
            "name: 'link', required: false, desc: '链接'", "name: 'tags', required: false, desc: '标签'",
            "name: 'notifier', required: false, desc: '通知人'",
            "name: 'notifierTeam', required: false, desc: '是否通知小组成员'",
            "name: 'title', required: false, desc: '公告标题'",
            "name: 'praisePeople', required: false, desc: '表扬人'",
            "name: 'praiseBadge', required: false, desc: '表扬徽章'",
            "name: 'pariseDefinition', required: false, desc: '表扬定义'",
            "name: 'createTime', required: false, desc:'创建时间,字符串格式，如 2011-05-09 11:49:45'",
            "name: 'teamId', required: false, desc:'小组ID'", "name: 'networkId', required: false, desc:'工作网络ID'",
            "name: 'sourceAppId', required: false, desc:'信息流来自，如com.evvalio.apps.coe.pal'",
            "name: 'sourceType', required: false, desc:'信息流来源，如CoE.PAL.Designer、CoE.BPA'",
            "name: 'sourceId', required: false, desc:'来源ID，如流程图Id并支持@公式'",
            "name: 'ipAddress', required: false, desc:'IP地址'",
            "name: 'deviceType', required: false, desc:'设备名称'",
            "name: 'userId', required: false, desc:'创建人'",
            "name: 'channelType', required: false, desc:' 频道类型，如电话 拜访'",
            "name: 'parentSourceId', required: false, desc:'父级对象,对象可以有父子关系（一级），子对象的信息流可以被合并到父对象并且支持@公式'",
            "name: 'sourceDeptId', required: false, desc:'对象部门所属，指的是对该业务对象所在的部门ID，一些部门主管身份的人可以浏览该部门的全部动态并且支持@公式'",
            "name: 'srcObjectContent', required: false, desc:'关联对象，一个独立的业务对象，JSON格式主要包括：1.SrcObjIcon-24*24显示图标、2.SrcObjType-业务对象类型、3.SrcObjTitle-显示标题、4.SrcObjUrl-指定URL链接地址；其中标题和链接地址支持@公式'"})
    public ResponseObject call(Map<String, Object> params) {
        if (params == null) {
            return ResponseObject.newErrResponse().err("不接受参数为空的调用!");
        }
        ResponseObject ro = ResponseObject.newOkResponse();
        try {
            // Defaults to now. A createTime parameter replaces it, and that value also picks the
            // year-month key used for the attachments.
            Timestamp createTime = new Timestamp(System.currentTimeMillis());
            // The cast throws a ClassCastException if userId is passed as anything other than a
            // String.
            String userId = (String) params.get("userId");
            String sid = params.get("sid") == null ? "" : params.get("sid").toString();
            UserContext ctx = null;
            // At least one identity is required, and userId wins when both are present. A userId
            // that cannot be resolved is reported as forbidden instead of with the original
            // exception.
            if (UtilString.isEmpty(userId) && UtilString.isEmpty(sid)) {
                throw new AWSForbiddenException("参数uid和sid必须给定一个");
            }
            if (!UtilString.isEmpty(userId)) {
                try {
                    ctx = UserContext.fromUID(userId);
                } catch (Exception e) {
                    throw new AWSForbiddenException("参数userId无效");
                }
            } else {
                ctx = UserContext.fromSessionId(sid);
                // Filling userId from the session lets the later code use it the same way in both
                // branches.
                userId = ctx.getUID();
            }
            String message = params.get("message").toString();
            /** 传入的message经过了encode，需要按UTF-8解码 */
            message = URLDecoder.decode(message, "UTF-8");
            String streamType = params.get("streamType") == null ? "1" : params.get("streamType").toString();
            DCAPI dcApi = SDK.getDCAPI();
            // Each entry is expected to be a map holding fileName and Base64 data. The unchecked
            // cast assumes a list of such maps.
            List<Map<String, Object>> attachementList = params.get("attachement") == null ? new ArrayList<Map<String, Object>>()
                    : (List<Map<String, Object>>) params.get("attachement");
            String createTimeStr = (params.containsKey("createTime")) ? params.get("createTime").toString() : "";
            if (!UtilString.isEmpty(createTimeStr)) {
                // Timestamp.valueOf needs the yyyy-mm-dd hh:mm:ss form and throws
                // IllegalArgumentException otherwise, which ends the call with an error.
                createTime = Timestamp.valueOf(createTimeStr);
            }
            // Joins the year and month strings of createTime, and each attachment is stored under
            // this key.
            String yearMonth = UtilDate.yearFormat(createTime) + UtilDate.monthFormat(createTime);
            JSONArray array = new JSONArray();
            for (int i = 0; i < attachementList.size(); i++) {
                Map<String, Object> attachment = attachementList.get(i);
                String fileName = (String) attachment.get("fileName");
                String fileType = null;
                // The extension is the text after the last dot, lower-cased. For "Report.PDF" the
                // index is 6 and fileType becomes "pdf". A name without a dot leaves fileType
                // null.
                int index = fileName.lastIndexOf(".");
                if (index > -1) {
                    fileType = fileName.substring(index + 1, fileName.length());
                }
                if (fileType != null) {
                    fileType = fileType.toLowerCase();
                }
                String data = (String) attachment.get("data");
                ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(data.getBytes()));
                DataInputStream dataInputStream = new DataInputStream(bais);
                // Each file is keyed by the network app, the year-month value, the caller's UID
                // and the name as uploaded.
                DCContext dc = new DCContext(
                        ctx, DCProfileManager.getDCProfile("com.evvalio.apps.network", "!stream-file-"),
                        "com.evvalio.apps.network", yearMonth, ctx.getUID(), fileName);
                dcApi.write(dataInputStream, dc);
                DCMessage dcMessage = dc.getDCMessage();
                // An attachment goes into the post only when the store reports a DCMessage for it.
                // The stored name, size and UUID come from that message, while the uploaded name
                // is kept as fileActName.
                if (dcMessage != null) {
                    AttachementFile file = new AttachementFile();
                    file.setCreateUser(userId);
                    file.setFileActName(fileName);
                    file.setFileName((String) dcMessage.getAttrs().get("fileName"));
                    file.setFileSize((Integer) dcMessage.getAttrs().get("fileSize"));
                    file.setFileType(fileType);
                    file.setFileUUID((String) dcMessage.getAttrs().get("fileUUID"));
                    // Round-trips the bean through JSON, so the array holds plain JSONObjects
                    // carrying its properties.
                    JSONObject json = JSONObject.parseObject(JSON.toJSONString(file));
                    array.add(json);
                }
            }
            /**获取链接*/
            String link = params.get("link") == null ? "" : params.get("link").toString();
            /**获取标签*/
            String tags = params.get("tags") == null ? "" : params.get("tags").toString();
            /**获取被通知人*/
            String notifier = params.get("notifier") == null ? "" : params.get("notifier").toString();
            /**获取是否通知小组成员*/
            String notifierTeam = params.get("notifierTeam") == null ? "0" : params.get("notifierTeam").toString();

            /** 公告、表扬、活动相关 */
            String title = params.get("title") == null ? "" : params.get("title").toString();
            String praisePeople = params.get("praisePeople") == null ? "" : params.get("praisePeople").toString();
            String praiseBadge = params.get("praiseBadge") == null ? "" : params.get("praiseBadge").toString();
            String pariseDefinition = params.get("pariseDefinition") == null ? ""
                    : params.get("pariseDefinition").toString();

            /** 信息流来源应用，默认_bpm.platform.stream.ui */
            String sourceAppId = params.get("sourceAppId") == null ? "_bpm.platform.stream.ui" : params.get("sourceAppId").toString();
            String sourceType = params.get("sourceType") == null ? "" : params.get("sourceType").toString();
            String sourceId = params.get("sourceId") == null ? "" : params.get("sourceId").toString();
            /** 频道类型，如电话 拜访 */
            String channelType = params.get("channelType") == null ? "" : params.get("channelType").toString();
            /** 子对象的信息流可以合并到父级对象 */
            String parentSourceId = params.get("parentSourceId") == null ? "" : params.get("parentSourceId").toString();
            /** 业务对象所在的部门 */
            String sourceDeptId = params.get("sourceDeptId") == null ? "" : params.get("sourceDeptId").toString();
            String srcObjectContent = params.get("srcObjectContent") == null ? ""
                    : params.get("srcObjectContent").toString();
            // ipAddress and deviceType fall back to the values held by the caller's context.
            String ipAddress = params.get("ipAddress") == null ? ctx.getClientIP()
                    : params.get("ipAddress").toString();
            String deviceType = params
                    .get("deviceType") == null ? ctx.getDeviceType() : params.get("deviceType").toString();
            String teamId = params.get("teamId") == null ? "" : params.get("teamId").toString();
            String networkId = params.get("networkId") == null ? "" : params.get("networkId").toString();
            // When only a team is given, the network is taken from that team. An unknown team ends
            // the call with an error after the attachments are already written but before the post
            // is cached.
            if (!UtilString.isEmpty(teamId) && UtilString.isEmpty(networkId)) {
                // 小组ID存在，网络ID为空的情况
                NetworkTeamModel teamModel = NetworkTeamCache.getModel(teamId);
                if (teamModel == null) {
                    ro.err("小组不存在");
                    return ro;
                } else {
                    networkId = teamModel.getNetworkId();
                }
            }
            NetworkStreamModel model = new NetworkStreamModel();
            model.setId(UUIDGener.getUUID());
            /** 生成JSON格式的动态内容 */
            String StreamContent = StreamContentHelper
                    .format(Integer.parseInt(streamType), message, array.toString(), link, tags, notifier,
                            notifierTeam, title, praisePeople, praiseBadge, pariseDefinition, ctx);
            model.setStreamContent(StreamContent);
            // The flag follows the number of attachments supplied, not how many of them produced a
            // DCMessage.
            if (attachementList.size() > 0) {
                model.setAttached("1");
            } else {
                model.setAttached("0");
            }
            model.setStreamType(streamType);
            model.setIpAddress(ipAddress);
            model.setDeviceType(deviceType);
            model.setCreateUserId(userId);
            ORGAPI orgApi = SDK.getORGAPI();
            model.setCreateUserName(orgApi.getUserNames(userId));
            model.setOrgId(ctx.getCompanyModel().getId());
            model.setCreateTime(createTime);
            model.setSourceAppId(sourceAppId);
            model.setSourceType(sourceType);
            model.setSourceId(sourceId);
            model.setChannelType(channelType);
            model.setParentSourceId(parentSourceId);
            model.setSourceDeptId(sourceDeptId);
            model.setTeamId(teamId);
            model.setNetworkId(networkId);

            /** 关联对象须为JSON格式且包含srcObjType */
            if (!UtilString.isEmpty(srcObjectContent)) {
                try {
                    // Valid JSON without srcObjType is dropped without notice. Text that cannot be
                    // parsed returns an error before the post is cached.
                    JSONObject srcJson = JSONObject.parseObject(srcObjectContent);
                    if (srcJson != null && srcJson.containsKey("srcObjType")) {
                        model.setSrcObjectContent(srcObjectContent);
                    }
                } catch (Exception e) {
                    ro.err("参数srcObjectContent的数据格式不正确");
                    return ro;
                }
            }

            model.setCacheed("1");
            // The post is stored here, before topic counting and notifications. A later failure
            // still returns an error, but the post stays in the cache.
            NetworkStreamCache.putModel(model);
            /**提取message中的话题集合*/
            List<String> topics = PatternUtil.matcherTopic(message);
            // The loop below treats a null value for a topic name as no existing topic in this
            // network and team. It creates one with count 1; otherwise it raises the count by one
            // and refreshes lastActive.
            Map<String, NetworkTopicModel> topicMaps = NetworkTopicCache.vailModelByName(topics, networkId, teamId);
            Set<String> keySet = topicMaps.keySet();
            Iterator<String> iter = keySet.iterator();
            while (iter.hasNext()) {
                String topicName = iter.next();
                NetworkTopicModel topic = topicMaps.get(topicName);
                if (topic == null) {
                    topic = new NetworkTopicModel();
                    topic.setId(UUIDGener.getUUID());
                    topic.setTopicName(topicName);
                    /** 话题数 默认1*/
                    topic.setTopicCount(1);
                    topic.setNetworkId(networkId);
                    topic.setTeamId(teamId);
                    topic.setCreateUserId(userId);
                    topic.setCreateUserName(ctx.getUserName());
                    topic.setCreateTime(new Timestamp(System.currentTimeMillis()));
                    topic.setLastActive(new Timestamp(System.currentTimeMillis()));
                } else {
                    topic.setTopicCount(topic.getTopicCount() + 1);
                    topic.setLastActive(new Timestamp(System.currentTimeMillis()));
                }
                NetworkTopicCache.putModel(topic);
            }
            /** 如果包含@人员,动态发送通知 */
            String userAlisName = PatternUtil.matcherAtUserAliasNameStr(message);
            // userIds is a space-separated list ending in a space, so contains(uid + " ") checks
            // for the ID followed by a space. For example, with "u12 " and notifier "u1,u12", "u1
            // " is not found and is appended, while "u12 " is found and skipped, giving "u12 u1 ".
            String userIds = orgApi.getUserIds(userAlisName) + " ";
            // 追加包含通知人
            if (!UtilString.isEmpty(notifier)) {
                String[] uids = notifier.split(",");
                for (String uid : uids) {
                    // Notifiers are skipped when already present or when they are the author. The
                    // @-mentioned IDs taken from the message are not filtered this way.
                    if (!userIds.contains(uid + " ") && !ctx.getUID().equals(uid)) {
                        userIds += uid + " ";
                    }
                }
            }
            // 追加包含小组成员
            if ("1".equals(notifierTeam)) {
                // Team members are added under the same duplicate and author rules as the
                // notifiers.
                List<NetworkTeamMemberModel> memberList = NetworkTeamMemberCache.loadNetworkTeamMemberByTeam(teamId);
                for (NetworkTeamMemberModel member : memberList) {
                    if (!userIds.contains(member.getUserId() + " ") && !ctx.getUID().equals(member.getUserId())) {
                        userIds += member.getUserId() + " ";
                    }
                }
            }
            if (!UtilString.isEmpty(userIds)) {
                NetworkNotification networkNotification = new NetworkNotification();
                // 提到我
                String _content = HttpUtil.getSubString(message, 150, "...");
                String notificationContent = orgApi.getUserAliasNames(ctx.getUID()) + "提到我：   " + _content;
                JSONObject contentJson = new JSONObject();
                contentJson.put("data", notificationContent);
                contentJson.put("streamId", model.getId());
                ResponseObject execResult = networkNotification.dynamicNotification(ctx.getUID(), userIds,
                        contentJson, "info", model.getId());
                // A failed notification is only logged at info level and does not turn the
                // response into an error.
                if (execResult.isErr()) {
                    LOGGER.info(execResult.getMsg());
                }
            }
            if (!UtilString.isEmpty(praisePeople)) {
                NetworkNotification networkNotification = new NetworkNotification();
                // 表扬我
                String _content = HttpUtil.getSubString(message, 150, "...");
                // Commas become spaces to fit the space-separated recipient form. Unlike the
                // mention list, praised users are not checked for duplicates or for being the
                // author.
                praisePeople = praisePeople.replace(",", " ");
                String notificationContent = ctx.getUserModel().getUserNameAlias() + "表扬了我：   " + _content;
                JSONObject contentJson = new JSONObject();
                contentJson.put("data", notificationContent);
                contentJson.put("streamId", model.getId());
                ResponseObject execResult = networkNotification.dynamicNotification(ctx.getUID(), praisePeople,
                        contentJson, "info", model.getId());
                if (execResult.isErr()) {
                    LOGGER.info(execResult.getMsg());
                }
            }
            // streamId is the UUID set on the model before it was cached, the same ID passed to
            // both notifications.
            ro.put("streamId", model.getId());
        } catch (Exception e) {
            LOGGER.error("异常信息", e);
            // Any failure, including a missing message parameter, is logged and returned as an
            // error. Work already done, such as stored files, cached topics or the cached post,
            // stays in place.
            ro.err(e.getMessage());
        }
        return ro;
    }
}
