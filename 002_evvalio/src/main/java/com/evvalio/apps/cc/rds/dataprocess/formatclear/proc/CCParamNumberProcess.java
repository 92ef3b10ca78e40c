/*
 * Converts a value's string form into a Java number or byte array chosen by the field's data type,
 * writing it back under the same key. With order 2 it runs after the date step, and a false result
 * lets the boolean step try. Parse errors propagate as NumberFormatException.
 */
package com.evvalio.apps.cc.rds.dataprocess.formatclear.proc;

import com.evvalio.apps.cc.rds.RDSAdapter;
import com.evvalio.apps.cc.rds.dataprocess.formatclear.CCParamFormat;

import java.math.BigDecimal;
import java.util.Map;

/**
 * 数字格式清洗
 */
public class CCParamNumberProcess implements CCParamFormat {
    @Override
    public boolean executeParamFormat(String targetField, RDSAdapter.RDSField rdsField, Map<String, Object> resultMap) {
        Object valueParam = resultMap.get(targetField);
        String value =valueParam.toString();
        // Every branch parses the same string: new BigDecimal("0.10") keeps scale 2, and the
        // binary branch stores the string's bytes in the platform default charset.
        Integer columnDataType = Integer.valueOf(rdsField.getDataType());
        // For example, type 5 with "300" becomes Integer 300, while "12.5" throws because parseInt
        // accepts no fraction.
        if (columnDataType.equals(4) || columnDataType.equals(5) || columnDataType.equals(-6)) {
            // INTEGER  Integer
            resultMap.put(targetField, Integer.parseInt(value));
            return true;
        } else if (Integer.valueOf(rdsField.getDataType()).equals(-5)) {
            // BIGINT  Long
            resultMap.put(targetField, Long.valueOf(value));
            return true;

        } else if (columnDataType.equals(3) || columnDataType.equals(2)) {
            // DECIMAL  BigDecimal
            resultMap.put(targetField, new BigDecimal(value));
            return true;
        } else if (columnDataType.equals(6) || columnDataType.equals(7)) {
            // FLOAT  Float
            resultMap.put(targetField, new Float(value));
            return true;
        } else if (Integer.valueOf(rdsField.getDataType()).equals(8)) {
            // DOUBLE   Double
            resultMap.put(targetField,  new Double(value));
            return true;
        } else if (columnDataType.equals(-2) || columnDataType.equals(-3) || columnDataType.equals(-4)) {
            // BINARY   Byte[]
            resultMap.put(targetField,  value.getBytes());
            return true;
        }
        return false;
    }

    @Override
    public Integer order() {
        return 2;
    }

    @Override
    public String name() {
        return "number";
    }
}
