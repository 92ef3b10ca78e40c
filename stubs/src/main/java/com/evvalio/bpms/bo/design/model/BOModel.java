// Stand-in for the platform: a BO (a business table) with its fields.
package com.evvalio.bpms.bo.design.model;

import java.util.List;

public class BOModel {
    private final String name;
    private final String title;
    private final String appId;
    private final String categoryName;
    private final List<BOItemModel> boItems;

    public BOModel(String name, String title, String appId, String categoryName, List<BOItemModel> boItems) {
        this.name = name;
        this.title = title;
        this.appId = appId;
        this.categoryName = categoryName;
        this.boItems = boItems;
    }

    public String getId() {
        return name;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getAppId() {
        return appId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<BOItemModel> getBoItems() {
        return boItems;
    }
}
