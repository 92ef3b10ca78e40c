/*
 * Maps command names to methods that each build a new SubProcessWeb for the calling user and
 * delegate a single call to it. No state is kept in the controller between requests. Some commands
 * return the web layer's string as is, while others wrap the returned object as data in an OK
 * ResponseObject. generatorEndToEndModel discards any result and answers OK unless an exception
 * escapes.
 */
package com.evvalio.apps.coe.method.process.subprocess;

import com.evvalio.apps.coe.method.process.subprocess.web.SubProcessWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * 端到端总图：每个命令调用SubProcessWeb的一个方法
 */
@Controller
public class SubProcessController {

    /**
     * Returns the web layer's initial data string unchanged.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_init_data")
    public String initData(UserContext uc) {
        return new SubProcessWeb(uc).initData();
    }

    /**
     * Filter arguments arrive as raw request strings and pass through in the same order. The
     * result string is returned without wrapping.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_subprocess_tree_node")
    public String findSubProcessTreeNode(UserContext uc, String wsId, String teamId, String pid, String createUsers, String orgIds, String methodIds) {
        return new SubProcessWeb(uc).findSubProcessTreeNode(wsId, teamId, pid, createUsers, orgIds, methodIds);
    }

    /**
     * The node keys arrive as one JSON array string. The result goes into the data field of an OK
     * response, unlike the tree-node command above.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_mode_tree_child_node_all")
    public String findModeTreeChildNodeAll(UserContext uc, String nodeKeyJsonArr) {
        return ResponseObject.newOkResponse().setData(new SubProcessWeb(uc).findModeTreeChildNodeAll(nodeKeyJsonArr)).toString();
    }

    /**
     * Same wrapping as above, for the position tree under the given workspace, team and parent.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_position_tree")
    public String constructPositionTree(UserContext uc, String wsId, String teamId, String pid) {
        return ResponseObject.newOkResponse().setData(new SubProcessWeb(uc).constructPositionTree(wsId, teamId, pid)).toString();
    }

    /**
     * The process ids come as a JSON array string; the web result is wrapped as data.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_independent_node")
    public String vertexPreHandleIndependentNode(UserContext uc, String processIdJsonArr) {
        return ResponseObject.newOkResponse().setData(new SubProcessWeb(uc).vertexPreHandleIndependentNode(processIdJsonArr)).toString();
    }

    /**
     * Only success is reported; the generated model is not sent back to the caller. level is
     * forwarded to the web layer along with the save location, direction and model name.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_generator_end_to_end_model")
    public String generatorEndToEndModel(UserContext uc, String processIdJsonArr, String locationId, String direction, String level, String modelName, String excludeProcessIdArr) {
        new SubProcessWeb(uc).generatorEndToEndModel(processIdJsonArr, locationId, direction, level, modelName, excludeProcessIdArr);
        return ResponseObject.newOkResponse().toString();
    }

    /**
     * Receives the whole current end-to-end definition from the client and returns the web layer's
     * string unchanged.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_shape_node_expand")
    public String shapeNodeExpand(UserContext uc, String repositoryId, String shapeId, String endToEndProcessDefineStr) {
        return new SubProcessWeb(uc).shapeNodeExpand(repositoryId, shapeId, endToEndProcessDefineStr);
    }

    /**
     * Mirrors expand: same arguments and an unwrapped string result.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_shape_node_close")
    public String shapeNodeClose(UserContext uc, String repositoryId, String shapeId, String endToEndProcessDefineStr) {
        return new SubProcessWeb(uc).shapeNodeClose(repositoryId, shapeId, endToEndProcessDefineStr);
    }

    /**
     * action is passed to SubProcessWeb with no checking here.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_shape_one_click")
    public String shapeOneClick(UserContext uc, String action, String repositoryId, String define) {
        return new SubProcessWeb(uc).shapeOneClick(action, repositoryId, define);
    }

    /**
     * elements is forwarded as received together with the repository id.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_shape_expand_and_close_icon_show")
    public String shapeExpandAndCloseIconShow(UserContext uc, String repositoryId, String elements) {
        return new SubProcessWeb(uc).shapeExpandAndCloseIconShow(repositoryId, elements);
    }

    /**
     * Takes only the repository id and returns the web layer's string.
     */
    @Mapping("com.evvalio.apps.coe.method.process.subprocess_source_node_diff_msg_clear")
    public String sourceNodeDiffMsgClear(UserContext uc, String repositoryId) {
        return new SubProcessWeb(uc).sourceNodeDiffMsgClear(repositoryId);
    }
}
