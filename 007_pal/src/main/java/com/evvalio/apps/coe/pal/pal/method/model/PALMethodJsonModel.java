/*
 * Serializable bean for one tree node: an id, a display name, a url, an icon and two booleans,
 * menu and open.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import java.io.Serializable;

/**
 * 方法分类在文件选择树中的节点
 */
public class PALMethodJsonModel implements Serializable {
    private String id;
    private String name;
    private String url;
    private String icon;
    /**
     * Both flags are primitive booleans read through isMenu and isOpen, so they default to false
     * and bean tools see properties named menu and open.
     */
    private boolean menu;
    private boolean open;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isMenu() {
        return menu;
    }

    public void setMenu(boolean menu) {
        this.menu = menu;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

}
