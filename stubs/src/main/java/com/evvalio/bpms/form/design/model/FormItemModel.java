// Stand-in for the platform: an item of a form's layout (here: a grid, by its BO).
package com.evvalio.bpms.form.design.model;

public class FormItemModel {
    private final String boName;

    public FormItemModel(String boName) {
        this.boName = boName;
    }

    public String getBoName() {
        return boName;
    }
}
