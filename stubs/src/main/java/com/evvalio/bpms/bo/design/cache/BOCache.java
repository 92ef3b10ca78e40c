// Stand-in for the platform: the BO models. A BO's fields are the columns of its table (read from the
// database, the system columns left out); its app, title and category come from the forms that the apps
// bind in <appId>/engine.xml (see FormEngine).
package com.evvalio.bpms.bo.design.cache;

import com.evvalio.bpms.bo.design.model.BOItemModel;
import com.evvalio.bpms.bo.design.model.BOModel;
import com.evvalio.bpms.form.engine.FormEngine;
import com.evvalio.bpms.util.DBSql;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BOCache {
    /** the platform's own columns of every BO table */
    public static final List<String> SYSTEM_COLUMNS = Arrays.asList("ID", "ORGID", "BINDID", "PROCESSDEFID", "ISEND",
            "CREATEDATE", "CREATEUSER", "UPDATEDATE", "UPDATEUSER");
    private static final BOCache INSTANCE = new BOCache();
    private final Map<String, BOModel> models = new ConcurrentHashMap<>();

    public static BOCache getInstance() {
        return INSTANCE;
    }

    /** the BO of that table, null when there is no such table */
    public BOModel getModelByEntityName(String boName) {
        if (boName == null || !boName.matches("\\w+")) {
            return null;
        }
        return models.computeIfAbsent(boName.toUpperCase(), this::read);
    }

    public List<BOItemModel> getBOItemList(BOModel model) {
        return model == null ? Collections.emptyList() : model.getBoItems();
    }

    public BOItemModel getBOItemModelByItemName(BOModel model, String itemName) {
        for (BOItemModel item : getBOItemList(model)) {
            if (item.getName().equalsIgnoreCase(itemName)) {
                return item;
            }
        }
        return null;
    }

    public BOItemModel getBOItemModelByBOName(String boName, String itemName) {
        return getBOItemModelByItemName(getModelByEntityName(boName), itemName);
    }

    /** the app's BOs by name */
    public Map<String, BOModel> getListByApp(String appId) {
        Map<String, BOModel> map = new LinkedHashMap<>();
        for (String boName : FormEngine.getBONames(appId)) {
            BOModel m = getModelByEntityName(boName);
            if (m != null) {
                map.put(m.getName(), m);
            }
        }
        return map;
    }

    public List<BOModel> getListByCategoryName(String appId, String categoryName) {
        List<BOModel> list = new ArrayList<>();
        for (BOModel m : getListByApp(appId).values()) {
            if (m.getCategoryName().equals(categoryName)) {
                list.add(m);
            }
        }
        return list;
    }

    private BOModel read(String boName) {
        List<BOItemModel> items = new ArrayList<>();
        try {
            DBSql.query("SELECT * FROM " + boName + " WHERE 1=0", rs -> {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    String name = md.getColumnLabel(i).toUpperCase();
                    if (!SYSTEM_COLUMNS.contains(name)) {
                        items.add(new BOItemModel(boName, name, columnType(md.getColumnType(i)), md.getPrecision(i)));
                    }
                }
            });
        } catch (RuntimeException e) {
            return null;
        }
        String[] owner = FormEngine.getBOOwner(boName);
        return new BOModel(boName, owner == null ? boName : owner[1], owner == null ? "" : owner[0],
                owner == null ? "" : owner[2], items);
    }

    private static String columnType(int sqlType) {
        switch (sqlType) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return "DATE";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return "NUMBER";
            default:
                return "TEXT";
        }
    }

    /** the BO of the table name (as getModelByEntityName) */
    public BOModel getModel(String boName) {
        return getModelByEntityName(boName);
    }
}
