/*
 * Resolves a sub-process node of an end-to-end map to its linked process. It first finds the
 * relation row with attribute child_process for that shape, then loads that file's model
 * definition. Both steps throw AWSException instead of returning null when nothing is found.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph.util;

import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.exception.AWSException;

import java.util.Optional;

/**
 * 端到端总图中子流程节点所代表的流程(节点的子流程关系child_process)及其数据定义
 */
public class SubProcessNodeDefineUtil {

    /**
     * 子流程节点关联的流程id
     *
     * @param repositoryId 端到端总图id
     * @param shapeId      子流程节点id
     */
    public static String getSubProcessNodeRelationFileId(String repositoryId, String shapeId) throws AWSException {
        // Loads every shape relation of the map and keeps the first one whose shape id matches and
        // whose attribute is child_process. Any later matches are ignored.
        Optional<DesignerShapeRelationModel> relation = new DesignerShapeRelationDao().getModelListByFileId(repositoryId).stream()
                .filter(model -> shapeId.equals(model.getShapeId()) && "child_process".equals(model.getAttrId())).findFirst();
        if (!relation.isPresent()) {
            throw new AWSException("节点【" + shapeId + "】没有关联的子流程");
        }
        return relation.get().getRelationFileId();
    }

    /**
     * 子流程节点关联的流程的数据定义
     *
     * @param repositoryId 端到端总图id
     * @param shapeId      子流程节点id
     */
    public static String readSubProcessNodeDefine(String repositoryId, String shapeId) throws AWSException {
        String relationFileId = getSubProcessNodeRelationFileId(repositoryId, shapeId);
        // A null model becomes an AWSException naming the shape. Otherwise the definition string
        // is returned as stored.
        BaseModel model = CoeDesignerAPIManager.getInstance().getDefinition(relationFileId, 0);
        if (model == null) {
            throw new AWSException("节点【" + shapeId + "】关联的子流程没有模型定义");
        }
        return model.getDefinition();
    }
}
