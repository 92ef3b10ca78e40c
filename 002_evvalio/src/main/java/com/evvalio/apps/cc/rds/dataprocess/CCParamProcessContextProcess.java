/*
 * Runs a mapped field value through type converters. A static list holds one date, one number and
 * one boolean converter, sorted once by order() so they run in that order. paramProcess offers the
 * map entry to each in turn and stops at the first that reports it handled the field's data type.
 * It changes the map in place and returns it.
 */
package com.evvalio.apps.cc.rds.dataprocess;

import com.evvalio.apps.cc.rds.RDSAdapter;
import com.evvalio.apps.cc.rds.dataprocess.dataclear.CCParamDataClear;
import com.evvalio.apps.cc.rds.dataprocess.formatclear.CCParamFormat;
import com.evvalio.apps.cc.rds.dataprocess.formatclear.proc.CCParamBooleanProcess;
import com.evvalio.apps.cc.rds.dataprocess.formatclear.proc.CCParamDateProcess;
import com.evvalio.apps.cc.rds.dataprocess.formatclear.proc.CCParamNumberProcess;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.util.Assert;

/**
 * 参数处理管理器
 */
public class CCParamProcessContextProcess  {

    private static CCParamProcessContextProcess ccParamProcessContextProcess = null;

    /**
     * getCcParamFormats returns this same list, so anything added through it joins the chain for
     * every caller.
     */
    private static List<CCParamFormat> ccParamFormats = new ArrayList<>();
    private ArrayList<CCParamDataClear> ccParamDataCleaning = new ArrayList<>();

    static {
        ccParamFormats.add(new CCParamDateProcess());
        ccParamFormats.add(new CCParamNumberProcess());
        ccParamFormats.add(new CCParamBooleanProcess());
        ccParamFormats.sort(Comparator.comparingInt(CCParamProcess::order));
    }

    /**
     * Example: for data type "4" and value "12", the date step returns false, the number step
     * stores Integer 12 and returns true, and the boolean step never runs.
     */
    public Map<String, Object> paramProcess(String targetField, RDSAdapter.RDSField RDSField, Map<String, Object> resultMap) {
        for (CCParamFormat ccParamFormat : ccParamFormats) {
            // A null or absent value is left as it is, and the assertions below are not checked
            // for it.
            if (resultMap.get(targetField) == null) {
                continue;
            }
            Assert.notNull(RDSField," 左树源字段为空！");
            Assert.notNull(RDSField.getDataType(),"  当前字段 data type is null  字段为  "+targetField);
            boolean executeFlag =ccParamFormat.executeParamFormat(targetField,RDSField,resultMap);
            if (executeFlag){
                break;
            }
        }
        return resultMap;
    }

    private Map<String, Object> paramProcessFormat() {


        return null;
    }


    private Map<String, Object> paramProcessDataCleaning(){


        return null;
    }

    public static List<CCParamFormat> getCcParamFormats() {
        return ccParamFormats;
    }

    public ArrayList<CCParamDataClear> getCcParamDataCleaning() {
        return ccParamDataCleaning;
    }

    public static final CCParamProcessContextProcess getInstance() {
        if (ccParamProcessContextProcess == null) {
            ccParamProcessContextProcess = new CCParamProcessContextProcess();
        }
        return ccParamProcessContextProcess;
    }
}
