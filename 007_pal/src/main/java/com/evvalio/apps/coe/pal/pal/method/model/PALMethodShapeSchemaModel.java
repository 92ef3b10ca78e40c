/*
 * Describes one shape entry of a method's schema: its key, type flags, three language titles and a
 * JSON content object that becomes the argument of a Schema.addShape call. getTitleI18N picks a
 * title by the current user language. PALMethodSchemaUtil reads isAvailable, isCustomSchema,
 * getKey and getContent to decide whether the shape is emitted, where its icon is found, where it
 * sorts and what JSON it carries.
 */
package com.evvalio.apps.coe.pal.pal.method.model;

import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

public class PALMethodShapeSchemaModel implements Serializable {

    private String id;

    private String key;

    private String styleType;

    private boolean isDefault;

    private String shapeType;

    private boolean allowOccurrence;

    private boolean isAvailable;

    private String title;

    private String titleEn;

    private String titleBig5;

    private boolean isCustomSchema;

    /**
     * PALMethodSchemaUtil adds schemaPng and isCanvasDraw keys to this object in place before
     * serializing it, so after a schema build it carries those two extra entries.
     */
    private JSONObject content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getStyleType() {
        return styleType;
    }

    public void setStyleType(String styleType) {
        this.styleType = styleType;
    }

    /**
     * The boolean getters and setters use the JavaBean form, so bean-based tools see these
     * properties as default, available and customSchema rather than by the field names.
     */
    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public String getShapeType() {
        return shapeType;
    }

    public void setShapeType(String shapeType) {
        this.shapeType = shapeType;
    }

    public boolean isAllowOccurrence() {
        return allowOccurrence;
    }

    public void setAllowOccurrence(boolean allowOccurrence) {
        this.allowOccurrence = allowOccurrence;
    }

    public boolean isAvailable() {
        return isAvailable;
    }

    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public void setTitleEn(String titleEn) {
        this.titleEn = titleEn;
    }

    public String getTitleBig5() {
        return titleBig5;
    }

    public void setTitleBig5(String titleBig5) {
        this.titleBig5 = titleBig5;
    }

    public boolean isCustomSchema() {
        return isCustomSchema;
    }

    public void setCustomSchema(boolean customSchema) {
        isCustomSchema = customSchema;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content;
    }

    /**
     * Maps cn to title, en to titleEn and big5 to titleBig5; any other language, or null, falls
     * back to title. The chosen field is returned as is, so an en user gets null when titleEn was
     * never set, with no fallback to title.
     */
    public String getTitleI18N() {
        String lang = I18nRes.getUserLanguage();
        if ("cn".equals(lang)) {
            return title;
        } else if ("en".equals(lang)) {
            return titleEn;
        } else if ("big5".equals(lang)) {
            return titleBig5;
        } else {
            return title;
        }
    }
}
