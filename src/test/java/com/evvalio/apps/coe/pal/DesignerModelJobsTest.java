/*
 * Drives the process designer through its commands and checks their JSON replies, rendered pages
 * or repository tables. Helpers build fixtures in order: ws() makes a workspace, process() makes
 * an EPC model in it and saves two shapes through DesignerJobsTest.message, relationAttribute()
 * adds a relation-typed attribute to EPC functions, and relate() links a shape of one process to a
 * shape of another through that attribute. The tests then cover how relations are shown, renamed
 * and removed, copy and paste with relations, model versions and diffs, history saves and
 * restores, locks, titles, replies, organisation attributes and file links.
 */
package com.evvalio.apps.coe.pal;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import org.junit.jupiter.api.Test;

import static com.evvalio.apps.coe.pal.DesignerJobsTest.APP;
import static com.evvalio.apps.coe.pal.DesignerJobsTest.message;
import static com.evvalio.apps.coe.pal.DesignerJobsTest.shape;
import static com.evvalio.host.HostTestSupport.cmd;
import static com.evvalio.host.HostTestSupport.get;
import static com.evvalio.host.HostTestSupport.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The designer's saving, locks, histories, model versions, relations between shapes of two processes and shape copy and paste, through its commands. */
class DesignerModelJobsTest {
    /**
     * The same ref is sent when the attribute is defined and when a relation is saved; it lets EPC
     * shapes be chosen, several at once.
     */
    static final String REF = "{\"type\":\"shape\",\"method\":\"process.epc\",\"multiple\":true}";

    static String ws() {
        // An empty id makes the save create a workspace, and its data.id is returned, so each call
        // yields another workspace.
        return JSONObject.parseObject(cmd(APP + "_ws_save", "id", "", "state", "0", "tctype", "0", "orderIndex", "1", "wsOrgType", "0",
                "wsName", "关联空间", "wsDm", "", "wsAdmin", "admin", "wsDsc", "", "wsBgUrl", "")).getJSONObject("data").getString("id");
    }

    /** an EPC process of the workspace with two shapes saved in the designer */
    static String process(String ws, String name, String id1, String text1, String id2, String text2) {
        // The create answer's data.id is the new model's id, used afterwards as both the
        // repository id and the target of designer messages.
        String id = JSONObject.parseObject(cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "", "name", name)).getJSONObject("data").getString("id");
        // One create message carries both shapes, the first as an event and the second as a
        // function.
        message(id, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create")
                .fluentPut("content", new JSONArray().fluentAdd(shape(id1, "event", text1)).fluentAdd(shape(id2, "function", text2)))));
        return id;
    }

    /** the relation attribute of the EPC functions (made once: the method's custom attributes are kept in its folder) */
    static String relationAttribute() {
        // The attribute lives in the method's folder, so adding it again answers with a
        // duplicate-code message; either answer is accepted, and tests may call this in any order.
        String saved = cmd(APP + "_pl_manage_method_attr_add_or_update_save", "methodId", "process.epc", "isCreate", "true", "key", "nextActivity",
                "title", "后续活动", "type", "relation", "ref", REF, "value", "", "readonly", "false", "groupPath", "基本属性", "isValid", "true",
                "scope", "function", "bpmFileShow", "false", "bpmShapeShow", "false", "desc", "", "isRequired", "false");
        assertTrue(saved.contains("\"result\":\"ok\"") || saved.contains("属性代码[nextActivity]重复"), saved);
        return "nextActivity";
    }

    static String relate(String from, String shapeId, String attr, String to, String toShapeId, String toText) {
        // Builds one relation row; the source shape's text is fixed to the text process() gives
        // the second shape, whatever shapeId is passed.
        String shapes = new JSONArray().fluentAdd(new JSONObject().fluentPut("fileId", from).fluentPut("shapeId", shapeId).fluentPut("shapeText", "审批申请")
                .fluentPut("attrId", attr).fluentPut("relationFileId", to).fluentPut("relationShapeId", toShapeId).fluentPut("relationShapeText", toText)).toJSONString();
        // The attribute and REF are sent at top level as well as on the row; the raw reply echoes
        // the saved relation.
        return cmd(APP + "_pl_repository_designer_relation_shape_relevance_save", "relationShapes", shapes, "shapeId", shapeId, "fileUUID", from,
                "shapeGroupId", "", "attrId", attr, "ref", REF);
    }

    static String show(String file, String shapeId) {
        // Once a relation is removed, this answers with result error.
        return cmd(APP + "_pl_repository_designer_relation_shape_relevance_show", "shapeId", shapeId, "fileId", file);
    }

    @Test
    void relationFromAShapeOfOneProcessToTheOtherIsShownFromBothEnds() {
        String ws = ws();
        String buy = process(ws, "采购流程", "s1", "收到申请", "s2", "审批申请");
        String pay = process(ws, "付款流程", "t1", "收到发票", "t2", "付款");
        String attr = relationAttribute();
        // The saved relation echoes the target shape's text.
        assertTrue(relate(buy, "s2", attr, pay, "t2", "付款").contains("\"relationShapeText\":\"付款\""));

        // the relation dialog offers the other process's shapes
        String shapes = cmd(APP + "_pl_repository_designer_shapes_info", "uuid", pay, "shapeId", "s2", "attrId", attr);
        // shapes_info is asked about pay while shapeId names the source shape s2; it must list t2
        // and pay's name.
        assertTrue(shapes.contains("\"id\":\"t2\"") && shapes.contains("付款流程"), shapes);
        String out = show(buy, "s2");
        // Seen from the source end, the relation lists the target file's name and shape text and a
        // link whose uuid is followed by another parameter.
        assertTrue(out.contains("\"fileName\":\"付款流程\"") && out.contains("\"shapeText\":\"付款\"") && out.contains("uuid=" + pay + "&"), out);
        String in = show(pay, "t2");
        // Seen from the target end, the same relation shows the source process and its shape.
        assertTrue(in.contains("\"fileName\":\"采购流程\"") && in.contains("\"shapeText\":\"审批申请\""), in);
        // relation_search over t1 and t2 reports the text of their related shape.
        assertTrue(cmd(APP + "_pl_repository_designer_relation_search", "fileId", pay, "shapeIds", "t1,t2").contains("\"relationShapes\":\"付款\""));
        String names = cmd(APP + "_pl_repository_designer_relation_shape_relevance_name", "fileId", buy, "shapeId", "s2", "shapeName", "function",
                "shapeCategory", "process_epc");
        // The names reply is keyed by attribute id, and each entry names the related shape.
        assertTrue(names.contains("\"" + attr + "\":{") && names.contains("\"relationShapeId\":\"t2\""), names);

        // Removal takes the attribute id as uuid; afterwards show errors and no relation row is
        // left for buy.
        cmd(APP + "_pl_repository_designer_relation_shape_relevance_remove", "uuid", attr, "fileId", buy, "shapeId", "s2");
        assertTrue(show(buy, "s2").contains("\"result\":\"error\""));
        assertEquals("0", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=?", buy));
    }

    @Test
    void renamingOrDeletingARelatedShapeFollowsInItsRelations() {
        String ws = ws();
        String buy = process(ws, "采购流程", "s1", "收到申请", "s2", "审批申请");
        String pay = process(ws, "付款流程", "t1", "收到发票", "t2", "付款");
        String attr = relationAttribute();
        relate(buy, "s2", attr, pay, "t2", "付款");
        // A new shapeText with type 1 renames t2, and the search then reports the new text, so
        // relations follow the target's rename.
        cmd(APP + "_repository_designer_shape_update_text_or_delete", "uuid", pay, "shapeId", "t2", "shapeText", "支付", "type", "1");
        assertTrue(cmd(APP + "_pl_repository_designer_relation_search", "fileId", pay, "shapeIds", "t2").contains("\"relationShapes\":\"支付\""));
        // a relation check with the attribute no longer listed drops it
        cmd(APP + "_pl_repository_designer_relation_shape_relevance_check", "fileId", buy, "shapeId", "s2", "attrIds", "other");
        // Since the check left s2's relation out, the target end now has none and answers error.
        assertTrue(show(pay, "t2").contains("\"result\":\"error\""));
    }

    @Test
    void shapeCopiedFromOneProcessIsPastedIntoTheOtherWithItsRelations() throws Exception {
        String ws = ws();
        // shape ids are unique in the designer: the paste looks the copied shape's relations up by its id alone
        String s2 = "s" + System.nanoTime();
        // Only the second shape gets the unique id; the others keep fixed ids.
        String buy = process(ws, "采购流程", "s1", "收到申请", s2, "审批申请");
        String pay = process(ws, "付款流程", "t1", "收到发票", "t2", "付款");
        String attr = relationAttribute();
        relate(buy, s2, attr, pay, "t2", "付款");
        // The copy carries a shapeGroupId g-<buy> in its data attributes, matching the
        // shapeGroupId sent with the copy command.
        JSONObject copied = shape(s2, "function", "审批申请").fluentPut("dataAttributes", new JSONArray().fluentAdd(new JSONObject().fluentPut("shapeGroupId", "g-" + buy)));
        // The copy is recorded for this user and client, with type and subject both set to buy;
        // success is the literal answer true.
        assertEquals("true", cmd(APP + "_pl_repository_designer_relation_shape_copy", "userId", "admin", "clientId", "c1", "type", buy, "subject", buy,
                "ver", "0", "shapeId", s2, "messageJson", new JSONArray().fluentAdd(copied).toJSONString(), "shapeGroupId", "g-" + buy));
        // Answers true for the same user whose copy was just recorded.
        assertEquals("true", cmd(APP + "_pl_repository_designer_relation_shape_used_paste", "userId", "admin"));
        String ajax = cmd(APP + "_pl_repository_designer_relation_shape_paste_ajax", "userId", "admin", "clientId", "c1", "subject", pay,
                "action", "paste", "type", buy, "ver", "0");
        // The preview of a paste into pay finds the copied shape by user, client, source type and
        // version, and returns ok with its text.
        assertTrue(ajax.contains("\"result\":\"ok\"") && ajax.contains("审批申请"), ajax);

        // The pasted shape is the copy under the new id t3; clone keeps the copied object itself
        // unchanged.
        JSONObject pasted = copied.clone().fluentPut("id", "t3");
        assertEquals("true", cmd(APP + "_pl_repository_designer_relation_shape_paste", "subject", pay, "messageJson", new JSONArray().fluentAdd(pasted).toJSONString()));
        // The paste is recorded in the paste table against the receiving process.
        assertEquals(pay, sql("SELECT PALREPOSITORYID FROM APP_ACT_COE_PAL_SHAPE_PASTE WHERE ID='t3'"));
        // the pasted shape takes the copied shape's relation (written by the paste's own thread)
        String copiedRelation = "SELECT COUNT(*) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND SHAPEID='t3' AND ATTRID=? AND RELATIONSHAPEID='t2'";
        // Polls up to 50 times, 100 ms apart, so for about five seconds; if the row never appears,
        // the assert below fails.
        for (int i = 0; i < 50 && "0".equals(sql(copiedRelation, pay, attr)); i++) {
            Thread.sleep(100);
        }
        assertEquals("1", sql(copiedRelation, pay, attr));
    }

    @Test
    void shapeCopiedWithItsIncomingRelationsIsPastedAndTheRelationsFollowIt() {
        String ws = ws();
        String buy = process(ws, "采购流程", "s1", "收到申请", "s2", "审批申请");
        String pay = process(ws, "付款流程", "t1", "收到发票", "t2", "付款");
        String other = process(ws, "结算流程", "u1", "收到结算", "u2", "结算");
        String attr = relationAttribute();
        relate(buy, "s2", attr, pay, "t2", "付款");
        // Only t2 is copied, with pay as both source and subject and no group id.
        String t2 = new JSONArray().fluentAdd(shape("t2", "function", "付款")).toJSONString();
        assertEquals("true", cmd(APP + "_pl_repository_designer_relation_shape_custom_copy", "userId", "admin", "clientId", "c1", "type", pay,
                "subject", pay, "ver", "0", "shapeId", "t2", "messageJson", t2, "shapeGroupId", ""));
        JSONObject ajax = JSONObject.parseObject(cmd(APP + "_pl_repository_designer_relation_shape_custom_paste_ajax", "userId", "admin",
                "clientId", "c1", "subject", other, "action", "paste", "type", pay, "ver", "0")).getJSONObject("data");
        // The custom paste preview into the third process states its copy-content kind and lists
        // the relations from other files that point at t2, here buy's s2.
        assertEquals("shapeCustomCopyContent", ajax.getString("copyContent"), ajax.toJSONString());
        JSONArray incoming = ajax.getJSONArray("relationShape");
        assertTrue(incoming.toJSONString().contains("\"fileId\":\"" + buy + "\""), incoming.toJSONString());

        // Maps the copied t2 to its pasted id u3 in other; with pasteRelation true, the save
        // points each incoming relation at the pasted shape.
        String shapeMap = new JSONArray().fluentAdd(new JSONObject().fluentPut("copyShapeId", "t2").fluentPut("pasteShapeId", "u3").fluentPut("pasteFileId", other)).toJSONString();
        cmd(APP + "_pl_repository_custom_paste_shape_relation_save", "shapeMap", shapeMap, "relationShape", incoming.toJSONString(), "pasteRelation", "true");
        // buy's s2 now relates to u3 in other, not only to t2.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND SHAPEID='s2' AND RELATIONFILEID=? AND RELATIONSHAPEID='u3'", buy, other));
    }

    @Test
    void pasteIntoAProcessOfAnotherWorkspaceFindsNoShape() {
        String buy = process(ws(), "采购流程", "s1", "收到申请", "s2", "审批申请");
        // Each ws() call makes its own workspace, so the two processes sit in different
        // workspaces.
        String other = process(ws(), "付款流程", "t1", "收到发票", "t2", "付款");
        JSONObject copied = shape("s1", "event", "收到申请").fluentPut("dataAttributes", new JSONArray().fluentAdd(new JSONObject().fluentPut("shapeGroupId", "g-" + buy)));
        cmd(APP + "_pl_repository_designer_relation_shape_copy", "userId", "admin", "clientId", "c1", "type", buy, "subject", buy,
                "ver", "0", "shapeId", "s1", "messageJson", new JSONArray().fluentAdd(copied).toJSONString(), "shapeGroupId", "g-" + buy);
        // A paste into a process of another workspace answers noShape instead of ok.
        assertTrue(cmd(APP + "_pl_repository_designer_relation_shape_paste_ajax", "userId", "admin", "clientId", "c1", "subject", other,
                "action", "paste", "type", buy, "ver", "0").contains("\"result\":\"noShape\""));
    }

    @Test
    void newVersionCarriesTheModelAndItsRelationsAndTheVersionDiffListsBoth() {
        String ws = ws();
        String buy = process(ws, "采购流程", "s1", "收到申请", "s2", "审批申请");
        String pay = process(ws, "付款流程", "t1", "收到发票", "t2", "付款");
        relate(buy, "s2", relationAttribute(), pay, "t2", "付款");
        // Creating a version of buy answers with the new model's uuid in data.
        String v2 = JSONObject.parseObject(cmd(APP + "_pl_repository_designer_version_manager_create", "wsId", ws, "teamId", "", "id", buy))
                .getJSONObject("data").getString("uuid");
        String page = cmd(APP + "_pl_repository_designer", "uuid", v2, "openType", "1");
        // The new version opens with buy's shapes and the V2.0 label.
        assertTrue(page.contains("收到申请") && page.contains("审批申请") && page.contains("V2.0"), page);
        // s2's relation to pay is carried over to the new version.
        assertTrue(show(v2, "s2").contains("\"fileName\":\"付款流程\""));

        JSONArray diff = JSONObject.parseObject(cmd(APP + "_repository_model_version_diff_query", "id", v2)).getJSONObject("data").getJSONArray("data");
        // The diff for v2 has exactly two entries, versions 1.0 and 2.0.
        assertEquals(2, diff.size());
        assertTrue(diff.toJSONString().contains("\"version\":1.0") && diff.toJSONString().contains("\"version\":2.0"));

        assertTrue(cmd(APP + "_pl_repository_designer_version_manager_use", "wsId", ws, "teamId", "", "id", v2).contains("\"result\":\"ok\""));
        // Using v2 sets its ISUSE to 1 and clears the flag on buy.
        assertEquals("1", sql("SELECT ISUSE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", v2));
        assertEquals("0", sql("SELECT ISUSE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", buy));
        // Deleting the old version answers that it went to the recycle bin.
        assertTrue(cmd(APP + "_pl_repository_designer_version_manager_delete", "wsId", ws, "teamId", "", "id", buy).contains("已放入回收站"));
        String versions = cmd(APP + "_pl_repository_designer_version_manager_data", "wsId", ws, "teamId", "", "id", v2);
        // After the deletion only V2.0 is listed for the model.
        assertTrue(versions.contains("V2.0") && !versions.contains("V1.0"), versions);
    }

    @Test
    void versionDiffOfAnUnknownFileAnswersNotFound() {
        // An unknown id is answered with a file-not-found message, not an empty diff.
        assertTrue(cmd(APP + "_repository_model_version_diff_query", "id", "no-such-file").contains("文件不存在"));
    }

    @Test
    void plainModelIsSavedWholeByTheDefineSaveWithAHistoryVersion() {
        String pay = process(ws(), "付款流程", "t1", "收到发票", "t2", "付款");
        // The define replaces the elements whole; it holds only t9, so t1 and t2 must disappear
        // from the page.
        String define = new JSONObject().fluentPut("title", "付款流程").fluentPut("elements", new JSONObject().fluentPut("t9", shape("t9", "event", "收到账单"))).toJSONString();
        assertTrue(cmd(APP + "_repository_process_define_save", "uuid", pay, "define", define, "teamId", "", "messages", "{}").contains("保存成功"));
        String page = cmd(APP + "_pl_repository_designer", "uuid", pay, "openType", "1");
        assertTrue(page.contains("收到账单") && !page.contains("收到发票"), page);
        String history = cmd(APP + "_pl_repository_designer_history_version_json_data", "type", "default", "chartId", pay);
        // The save leaves a history of versions 1 and 2, and version 1 still holds the earlier
        // text.
        assertTrue(history.contains("\"ver\":2") && history.contains("\"ver\":1"), history);
        assertTrue(cmd(APP + "_pl_repository_designer_history_define_json_data", "type", "default", "chartId", pay, "ver", "1").contains("收到发票"));
    }

    @Test
    void processLockedByAnotherUserIsShownLockedAndIsNotCheckedOut() {
        String pay = process(ws(), "付款流程", "t1", "收到发票", "t2", "付款");
        // admin takes the lock and is then reported as the current user.
        assertTrue(cmd(APP + "_repository_process_define_edit_getlock", "uuid", pay).contains("\"result\":\"ok\""));
        assertTrue(cmd(APP + "_repository_process_define_get_lock_info", "uuid", pay).contains("\"currentUserId\":\"admin\""));
        cmd(APP + "_repository_process_define_edit_releaselock", "uuid", pay);
        // After the release, a designer message with lockUser set to another user and client c2
        // hands the lock to that user.
        cmd(APP + "_pl_repository_designer_message", "action", "command", "type", "default", "uuid", pay, "ver", "0", "messages", "[]",
                "teamId", "", "lockUser", "zhangsan", "clientId", "c2");
        cmd(APP + "_repository_process_define_edit_getlock", "uuid", pay);
        String info = cmd(APP + "_repository_process_define_get_lock_info", "uuid", pay);
        // admin's second getlock does not take the lock over: the info shows it locked with an
        // empty currentUserId.
        assertTrue(info.contains("\"isLocked\":true") && info.contains("\"currentUserId\":\"\""), info);
    }

    @Test
    void titleChangedInTheDesignerRenamesTheModelAndTheNameCheckFindsIt() {
        String buy = process(ws(), "采购流程", "s1", "收到申请", "s2", "审批申请");
        // nanoTime makes the title unique, so an older model with the same name cannot satisfy the
        // name check.
        String title = "采购申请流程" + System.nanoTime();
        assertTrue(cmd(APP + "_pl_repository_designer_updatetitle", "uuid", buy, "title", title).contains("保存成功"));
        // The new title is stored in PLNAME of the repository row.
        assertEquals(title, sql("SELECT PLNAME FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID=?", buy));
        String check = cmd(APP + "_pl_repository_designer_checkname", "title", title, "method", "process.epc");
        // The check on a taken title answers that the name exists, together with the id of the
        // model using it.
        assertTrue(check.contains("名称已存在") && check.contains(buy), check);
        // A title no model uses passes the check with ok.
        assertTrue(cmd(APP + "_pl_repository_designer_checkname", "title", title + "2", "method", "process.epc").contains("\"result\":\"ok\""));
    }

    @Test
    void replyToAModelIsListedWithItsAuthor() {
        String buy = process(ws(), "采购流程", "s1", "收到申请", "s2", "审批申请");
        // The answer carries the new reply's id.
        assertTrue(cmd(APP + "_pl_repository_designer_add_reply", "ruuid", buy, "replyContent", "审批环节缺少时限").contains("\"id\""));
        String replies = cmd(APP + "_pl_repository_designer_GetReply", "start", "1", "size", "10", "ruuid", buy);
        // The first page (start 1, size 10) lists the reply with its author admin and a total of
        // 1.
        assertTrue(replies.contains("审批环节缺少时限") && replies.contains("\"userId\":\"admin\"") && replies.contains("\"total\":1"), replies);
    }

    @Test
    void historyOfAProcessLinkedToAPlatformProcessIsListedAndRestored() {
        // This model uses process.bpmn2, so its history is kept with a platform process
        // definition.
        String id = JSONObject.parseObject(cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", ws(), "teamId", "", "category", "process",
                "method", "process.bpmn2", "parentId", "process", "container", "", "name", "报销流程")).getJSONObject("data").getString("id");
        // The definition id is obj_ followed by the model id with its hyphens removed; for
        // example, id a-b-c gives obj_abc.
        String defId = "obj_" + id.replace("-", "");
        // Two edits with different texts for s1 produce history versions 1 and 2.
        for (String text : new String[] { "提交报销", "审核报销" }) {
            String define = new JSONObject().fluentPut("title", "报销流程").fluentPut("elements", new JSONObject().fluentPut("s1", shape("s1", "event", text))).toJSONString();
            cmd(APP + "_pl_repository_designer_save", "ruuid", id, "processDefId", defId, "op", "edit", "define", define);
        }
        String history = cmd(APP + "_pl_repository_designer_history_version_json_data", "type", "bpmn", "chartId", id, "processDefId", defId);
        assertTrue(history.contains("\"ver\":1") && history.contains("\"ver\":2"), history);
        assertTrue(cmd(APP + "_pl_repository_designer_history_define_json_data", "type", "bpmn", "chartId", id, "appId", "_bpm.platform",
                "processDefId", defId, "ver", "1").contains("提交报销"));
        // Restores version 1, and version 0 is then read as the current define.
        cmd(APP + "_pl_repository_designer_history_restore_version", "type", "bpmn", "appId", "_bpm.platform", "chartId", id, "processDefId", defId, "ver", "1");
        String current = cmd(APP + "_pl_repository_designer_history_define_json_data", "type", "bpmn", "chartId", id, "appId", "_bpm.platform",
                "processDefId", defId, "ver", "0");
        // After the restore the current define holds the first text again and not the second.
        assertTrue(current.contains("提交报销") && !current.contains("审核报销"), current);
    }

    @Test
    void usersAndOrgChosenForAShapeAreKeptAndNamed() {
        String buy = process(ws(), "采购流程", "s1", "收到申请", "s2", "审批申请");
        cmd(APP + "_pl_repository_designer_address_shape_data_save", "data", new JSONObject().fluentPut("uuid", buy).fluentPut("shapeId", "s2")
                .fluentPut("attrId", "handler").fluentPut("addressType", "userAddress").fluentPut("value", "admin").fluentPut("shapeText", "审批申请").toJSONString());
        assertTrue(cmd(APP + "_pl_repository_designer_address_shape_query", "objIds", "[\"handler\"]", "shapeId", "s2", "uuid", buy).contains("\"handler\":\"admin\""));
        // The names query renders the user's display name, matched here with the trailing space it
        // is returned with.
        assertTrue(cmd(APP + "_pl_repository_designer_address_names_shape_query", "objIds", "[\"handler\"]", "shapeId", "s2", "uuid", buy,
                "type", "userAddress").contains("\"handler\":\"管理员 \""));
        cmd(APP + "_pl_repository_designer_aws_org_relevance_save", "relationAwsOrg", "[{\"id\":\"admin\",\"name\":\"管理员\",\"type\":\"user\"}]",
                "shapeId", "s2", "fileId", buy, "shapeGroupId", "", "attrId", "owner", "shapeText", "审批申请");
        // The organisation choice is kept as one relation row with ATTRID owner.
        assertEquals("1", sql("SELECT COUNT(*) FROM APP_ACT_COE_PAL_SHAPE_RLAT WHERE FILEID=? AND ATTRID='owner'", buy));
        // The organisation page for that attribute must answer without error.
        assertFalse(cmd(APP + "_pl_repository_designer_aws_org_page", "wsId", "", "fileId", buy, "shapeId", "s2", "attrId", "owner",
                "ref", "{\"scope\":\"user\",\"multiple\":true}").contains("\"result\":\"error\""));
    }

    /** a shape's file link, as the version compare lists it (DesignerVersionUtil), opens the linked file in the designer */
    @Test
    void shapeFileLinkOpensTheLinkedFile() {
        String ws = ws();
        String pay = process(ws, "付款流程", "t1", "收到发票", "t2", "付款");
        // A second EPC model, made empty, that will hold the linking shape.
        String claim = JSONObject.parseObject(cmd(APP + "_processlevel_repository_create_save_Designer", "wsId", ws, "teamId", "", "category", "process",
                "method", "process.epc", "parentId", "process", "container", "", "name", "报销流程")).getJSONObject("data").getString("id");
        // A file link to pay, with the designer url that opens pay.
        JSONObject link = new JSONObject().fluentPut("type", "file").fluentPut("name", "付款流程").fluentPut("uuid", pay)
                .fluentPut("url", "./w?cmd=" + APP + "_pl_repository_designer&uuid=" + pay);
        // The shape has a position and size in props and carries the link in its data attributes.
        JSONObject linking = shape("r1", "function", "提交报销").fluentPut("props", new JSONObject().fluentPut("x", 100).fluentPut("y", 100).fluentPut("w", 110)
                .fluentPut("h", 50)).fluentPut("dataAttributes", new JSONArray().fluentAdd(new JSONObject().fluentPut("linksArray", new JSONArray().fluentAdd(link))));
        message(claim, new JSONArray().fluentAdd(new JSONObject().fluentPut("action", "create").fluentPut("content", new JSONArray().fluentAdd(linking))));
        // Versioning the linking model gives v2 to compare against.
        String v2 = JSONObject.parseObject(cmd(APP + "_pl_repository_designer_version_manager_create", "wsId", ws, "id", claim)).getJSONObject("data").getString("uuid");
        String page = cmd(APP + "_pl_repository_designer_version_compare", "wsId", ws, "teamId", "", "compareVerId", claim, "curId", v2);
        // Takes the query of a ./w? url in the compare page whose command contains
        // pl_repository_designer_main.
        java.util.regex.Matcher url = java.util.regex.Pattern.compile("\"url\":\"\\./w\\?([^\"]*pl_repository_designer_main[^\"]*)\"").matcher(page);
        assertTrue(url.find(), page);
        // Opening that query through /r/w must render pay's designer, whose page title is pay's
        // name.
        assertTrue(get("/r/w?" + url.group(1)).contains("<title>付款流程</title>"));
    }
}
