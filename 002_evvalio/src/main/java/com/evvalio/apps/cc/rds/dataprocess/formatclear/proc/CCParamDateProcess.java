/*
 * Turns a text value into a java.sql Date, Timestamp or Time when the field's data type is 91, 93
 * or 92 respectively, using fixed patterns. With order 1 it runs first in the chain, and any
 * failure is logged and rethrown as CCException.
 */
package com.evvalio.apps.cc.rds.dataprocess.formatclear.proc;

import com.evvalio.apps.cc.rds.RDSAdapter;
import com.evvalio.apps.cc.rds.dataprocess.formatclear.CCParamFormat;
import com.evvalio.exception.CCException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * 日期格式清洗
 */
public class CCParamDateProcess implements CCParamFormat {

    /**
     * Each pattern needs exact two-digit fields, so "9:05:00" fails HH:mm:ss.
     */
    public static  DateTimeFormatter TIME_YY_MM_DD = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    public static  DateTimeFormatter TIME_HH_MM_SS = DateTimeFormatter.ofPattern("HH:mm:ss");

    public static  DateTimeFormatter TIME_YY_MM_DD_HH_MM__SS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    @Override
    public boolean executeParamFormat(String targetField, RDSAdapter.RDSField ccOutPutField, Map<String, Object> resultMap) {
        // 日期 yyyy-MM-dd，时间戳 yyyy-MM-dd HH:mm:ss，时间 HH:mm:ss
        try {
            Object valueParam = resultMap.get(targetField);
            String value =valueParam.toString();
            if (Integer.valueOf(ccOutPutField.getDataType()).equals(91)) {
                // The parsed date is taken at midnight in the JVM's default zone, and those epoch
                // millis become the java.sql.Date.
                resultMap.put(targetField, new Date(Date.from(LocalDate.parse(value, TIME_YY_MM_DD).atStartOfDay(ZoneId.systemDefault()).toInstant()).getTime()));
                return true;

            } else if (Integer.valueOf(ccOutPutField.getDataType()).equals(93)) {
                // A value with a 'T' separator or fractional seconds makes the parse throw.
                resultMap.put(targetField, Timestamp.valueOf(LocalDateTime.parse(value, TIME_YY_MM_DD_HH_MM__SS)));
                return true;

            } else if (Integer.valueOf(ccOutPutField.getDataType()).equals(92)) {
                resultMap.put(targetField, new Time(Time.valueOf(LocalTime.parse(value, TIME_HH_MM_SS)).getTime()));
                return true;
            }
            // Other types return false so the next converter can try.
            return false;
        }catch (Exception e){
            SDK.getLogAPI().consoleErr("格式清洗-日期格式清洗出现失败，执行字段为"+targetField+"result 内容"+ JSONObject.toJSONString(resultMap)+"RDSField"+JSONObject.toJSONString(ccOutPutField));
            e.printStackTrace();
            // This also catches a non-numeric data type or a null value, after logging the field
            // name, the whole map and the field as JSON.
            throw new CCException(e);
        }
    }

    @Override
    public Integer order() {
        return 1;
    }

    @Override
    public String name() {
        return "dateProcess";
    }
}
