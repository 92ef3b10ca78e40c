/*
 * Decides whether the PAL or BPM side of a linked process may have its structure edited, by
 * looking up the link in CoeProcessLevelCorrelateCache and reading the flags of its control mode
 * enum. It is a lazily created singleton with no fields of its own, so results depend only on the
 * cache contents.
 */
package com.evvalio.apps.coe.pal.pal.processexec;

import com.evvalio.apps.coe.pal.pal.processexec.constant.B2PControlModeEnum;
import com.evvalio.apps.coe.pal.pal.processexec.constant.P2BControlModeEnum;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessExecAPIManager {

    private static final Logger log = LoggerFactory.getLogger(ProcessExecAPIManager.class);

    /**
     * The JVM initializes this holder once, on the first getInstance call, which creates the
     * single instance without locking.
     */
    private static class SingletonHolder {
        private static final ProcessExecAPIManager INSTANCE = new ProcessExecAPIManager();
    }

    private ProcessExecAPIManager() {

    }

    public static ProcessExecAPIManager getInstance() {
        return ProcessExecAPIManager.SingletonHolder.INSTANCE;
    }

    /**
     * Checks the PAL side by default.
     */
    public boolean hasProcessControlPerm(String plId) {
        return hasProcessControlPerm(plId, true);
    }

    /**
     * 判断以pal为中心还是以bpm为中心，以及pal和bpm的结构是只读还是可编辑的权限；
     * @param plId p2bId or b2pId
     * @param isPal true:判断pal流程结构是否有编辑权限; false:判断bpm流程结构是否有编辑权限
     * @return true:可编辑; false:只读
     */
    public boolean hasProcessControlPerm(String plId, boolean isPal) {
        // Stays true, meaning editable, when no link is cached for plId or its control mode has no
        // enum constant.
        boolean hasPerm = true;
        // 根据plId,查询PAL2BPM 或 BPM2PAL的实例
        CoeProcessLevelCorrelateModel correlateModel = (CoeProcessLevelCorrelateModel) CoeProcessLevelCorrelateCache.getCache().get(plId);
        if (correlateModel != null) {
            int correlateType = correlateModel.getCorrelateType();
            int controlMode = correlateModel.getControlMode();
            // Type 1 is read as pal-to-bpm and any other value falls to the bpm-to-pal enum; both
            // enums hold the same flags per value, e.g. mode 3 with isPal true gives false either
            // way.
            if (correlateType == 1) {
                // pal to bpm
                P2BControlModeEnum controlModeEnum = P2BControlModeEnum.getByValue(controlMode);
                if (controlModeEnum != null) {
                    return isPal ? controlModeEnum.getPalProcessHasPerm() : controlModeEnum.getBpmProcessHasPerm();
                }
            } else {
                // bpm to pal
                B2PControlModeEnum controlModeEnum = B2PControlModeEnum.getByValue(controlMode);
                if (controlModeEnum != null) {
                    return isPal ? controlModeEnum.getPalProcessHasPerm() : controlModeEnum.getBpmProcessHasPerm();
                }
            }
        }
        return hasPerm;
    }

}
