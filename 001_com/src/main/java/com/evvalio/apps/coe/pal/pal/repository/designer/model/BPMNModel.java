package com.evvalio.apps.coe.pal.pal.repository.designer.model;

/**
 * BPMN设计器文件模型：关联BPM平台流程（appId、processDefId）时的设计器文件
 */
public class BPMNModel extends BaseModel {
    private String appId;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

}
