package com.evvalio.apps.coe.pal.pal.repository.designer.io.file;

import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFile;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.system.logger.CoeLogger;

import java.io.File;

/**
 * BPMN设计器文件的存储：model.getPath()目录下，文件ID为当前定义（ver为0），文件ID_版本号为历史版本，
 * 各自的绘图标识带.draw后缀
 */
public class BPMNFile {
    private final BPMNModel model;

    public BPMNFile(BPMNModel model) {
        this.model = model;
    }

    private String fileName() {
        return model.getVer() == 0 ? model.getUUID() : model.getUUID() + "_" + model.getVer();
    }

    private File file(String postfix) {
        return new File(model.getPath(), fileName() + postfix);
    }

    public boolean isExist(String postfix) {
        return file(postfix).exists();
    }

    /**
     * 写出定义与绘图标识
     */
    public int store() {
        boolean ok = CoeFile.write(file(""), model.getDefinition());
        if (model.getDraw() != null) {
            ok = CoeFile.write(file(CoeDesignerConstant.FILE_DRAW_POSTFIX), model.getDraw()) && ok;
        }
        return ok ? CoeDesignerConstant.MESSAGES_SAVE_SUCCESS : CoeDesignerConstant.MESSAGES_SAVE_FAIL;
    }

    public String readDefinition() {
        return CoeFile.read(file(""));
    }

    public String readDraw() {
        return CoeFile.read(file(CoeDesignerConstant.FILE_DRAW_POSTFIX));
    }

    /**
     * 流程检查日志：保存后的定义另存一份.check文件
     */
    public void recordBpmnProcessLog() {
        CoeFile.write(file(CoeDesignerConstant.FILE_CHECK_POSTFIX), model.getDefinition());
        CoeLogger.info("BPMN文件[" + model.getUUID() + "]版本[" + model.getVer() + "]已保存");
    }

    /**
     * 以模型中的定义恢复当前版本的文件
     */
    public int restore() {
        BPMNModel current = new BPMNModel();
        current.setUUID(model.getUUID());
        current.setPath(model.getPath());
        current.setVer(0);
        current.setDefinition(model.getDefinition());
        current.setDraw(model.getDraw());
        return new BPMNFile(current).store() == CoeDesignerConstant.MESSAGES_SAVE_SUCCESS ? CoeDesignerConstant.ANSWER_SUCESS
                : CoeDesignerConstant.ANSWER_FAILED;
    }
}
