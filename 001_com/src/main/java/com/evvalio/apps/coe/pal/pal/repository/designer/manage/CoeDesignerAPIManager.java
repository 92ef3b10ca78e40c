package com.evvalio.apps.coe.pal.pal.repository.designer.manage;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.dao.BPMNDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFile;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 设计器文件的读取与保存：定义存于文件的设计器目录（PAL文件的FILEPATH），
 * 文件ID为当前版本，文件ID_版本号为历史版本，读过的模型放入PALDesignerFileCache
 */
public class CoeDesignerAPIManager {
    private static CoeDesignerAPIManager instance = new CoeDesignerAPIManager();

    private CoeDesignerAPIManager() {
    }

    public static CoeDesignerAPIManager getInstance() {
        return instance;
    }

    private static String fileName(BaseModel model) {
        return model.getVer() == 0 ? model.getUUID() : model.getUUID() + "_" + model.getVer();
    }

    /**
     * 读取文件某一版本（0为当前）的定义，没有保存过时返回null
     */
    public BaseModel getDefinition(String uuid, int ver) {
        BaseModel model = PALDesignerFileCache.getCache().get(uuid, ver);
        if (model != null) {
            return model;
        }
        model = CoeDesignerUtil.createModel(uuid, ver);
        if (model.getPath() == null) {
            return null;
        }
        String define = CoeFile.read(new File(model.getPath(), fileName(model)));
        if (define.isEmpty()) {
            return null;
        }
        model.setDefinition(define);
        model.setDraw(CoeFile.read(new File(model.getPath(), fileName(model) + CoeDesignerConstant.FILE_DRAW_POSTFIX)));
        model.setCreateHistory(false);
        PALDesignerFileCache.getCache().put(model);
        return model;
    }

    /**
     * 保存定义；createHistory时另存一份历史版本（最大历史版本号加一）。
     * 文件还没有FILEPATH时记下设计器目录
     */
    public int storeDefinition(BaseModel model) {
        PALRepositoryModel plModel = PALRepositoryCache.getCache().get(model.getUUID());
        if (model.getPath() == null) {
            if (plModel == null) {
                return CoeDesignerConstant.MESSAGES_SAVE_FAIL;
            }
            model.setPath(CoeDesignerUtil.getRepositoryPath(plModel));
        }
        if (!CoeFile.write(new File(model.getPath(), fileName(model)), model.getDefinition())) {
            return CoeDesignerConstant.MESSAGES_SAVE_FAIL;
        }
        if (model.getDraw() != null && !model.getDraw().isEmpty()) {
            CoeFile.write(new File(model.getPath(), fileName(model) + CoeDesignerConstant.FILE_DRAW_POSTFIX), model.getDraw());
        }
        PALRepository dao = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        if (plModel != null && (plModel.getFilePath() == null || plModel.getFilePath().isEmpty())) {
            Map<String, String> map = new HashMap<String, String>();
            map.put(plModel.getId(), model.getPath());
            dao.updateFilePath(map);
            plModel.setFilePath(model.getPath());
        }
        if (model.isCreateHistory() && model.getVer() == 0) {
            int historyVer = dao.getHistoryMaxVersion(model.getUUID()) + 1;
            CoeFile.write(new File(model.getPath(), model.getUUID() + "_" + historyVer), model.getDefinition());
            dao.saveHistoryMaxVersion(model.getUUID(), historyVer);
            if (plModel != null) {
                plModel.setHistoryMaxVersion(String.valueOf(historyVer));
            }
        }
        PALDesignerFileCache.getCache().put(model);
        return CoeDesignerConstant.MESSAGES_SAVE_SUCCESS;
    }

    public BPMNModel getDefinitionOfBpmn(String uuid, int ver) {
        return new BPMNDao().get(uuid, ver);
    }

    public int storeDefinitionOfBpmn(BPMNModel model) {
        return new BPMNDao().store(model);
    }
}
