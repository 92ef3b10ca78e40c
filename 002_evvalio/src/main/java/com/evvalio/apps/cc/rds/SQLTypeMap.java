/*
 * Maps java.sql.Types codes to the Java class a column value is expected to have, and makes a
 * sample value for a type code. Codes with no case fall through. toClass then returns Object.class
 * and sample returns a plain new Object(). TIME has a class mapping but no sample case.
 */
package com.evvalio.apps.cc.rds;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public class SQLTypeMap {

  /**
   * 根据SQL类型转换成JAVA类型
   */
  public static Class<?> toClass(int sqlType) {
    // Object.class is the result for any code not listed below, including OTHER and CLOB.
    Class<?> result = Object.class;
    switch (sqlType) {
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
      result = String.class;
      break;
    case Types.NUMERIC:
    case Types.DECIMAL:
      result = BigDecimal.class;
      break;
    // BIT is treated as a single boolean flag.
    case Types.BIT:
      result = Boolean.class;
      break;
    case Types.TINYINT:
      result = Byte.class;
      break;
    case Types.SMALLINT:
      result = Short.class;
      break;
    case Types.INTEGER:
      result = Integer.class;
      break;
    case Types.BIGINT:
      result = Long.class;
      break;
    case Types.DOUBLE:
      result = Double.class;
      break;
    case Types.REAL:
    case Types.FLOAT:
      result = Float.class;
      break;
    case Types.VARBINARY:
    case Types.BINARY:
    case Types.LONGVARBINARY:
      // This is the primitive byte[], which is what JDBC returns for binary columns.
      result = byte[].class;
      break;
    case Types.DATE:
      result = Date.class;
      break;
    case Types.TIME:
      result = Time.class;
      break;
    case Types.TIMESTAMP:
      result = Timestamp.class;
      break;
    }
    return result;
  }
  /**
   * Prints "class java.lang.Integer" for Types.INTEGER.
   */
  public static void main(String[] args){
    String value = "21";
    Class<?> resultClass = SQLTypeMap.toClass(Types.INTEGER);
    System.out.println(resultClass);
  }
  /**
   * 根据SQL类型生成测试数据
   */
  public static Object sample(int sqlType) {
    // Samples come from boxed literals. NUMERIC, DECIMAL, BIT and DOUBLE give Double 1.0, TINYINT
    // and SMALLINT give Short 1, and REAL and FLOAT give Float 0.1.
    Object result = new Object();
    switch (sqlType) {
    case Types.LONGVARCHAR:
    case Types.CHAR:
    case Types.VARCHAR:
      result = "abc";
      break;
    case Types.NUMERIC:
    case Types.DECIMAL:
      result = 1.00;
      break;
    case Types.BIT:
      result = 1.00;
      break;
    case Types.TINYINT:
      result = (short) 1;
      break;
    case Types.SMALLINT:
      result = (short) 1;
      break;
    case Types.INTEGER:
      result = 1;
      break;
    case Types.BIGINT:
      result = 1L;
      break;
    case Types.DOUBLE:
      result = 1.00;
      break;
    case Types.REAL:
    case Types.FLOAT:
      result = 0.1f;
      break;
    case Types.VARBINARY:
    case Types.BINARY:
    case Types.LONGVARBINARY:
      // The bytes come from the platform default charset.
      result = "abc".getBytes();
      break;
    case Types.DATE:
      result = new java.util.Date();
      break;
    case Types.TIMESTAMP:
      // DATE and TIMESTAMP samples take the current time when called, so they differ from call to
      // call.
      result = new Timestamp(System.currentTimeMillis());
      break;
    }
    return result;
  }

}
