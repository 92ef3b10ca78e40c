/*
 * Converts version numbers held as doubles, such as 14.0, into text, bumps them, and orders them.
 * Each method reads a number through getIntNum and getDecNum or the same steps. Those steps format
 * the number to three decimals and split it at the dot, so the fraction becomes a three-digit
 * integer: 14.5 gives 14 and 500. getVer works the other way and pulls the major number out of a
 * string like v145.0.
 */
package com.evvalio.apps.coe.pal.pal.ws.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 版本处理工具类
 */
public class VersionUtil {

    /**
     * 获取带前缀的版本号（前缀为V，例如：14.0转化为V14.0）
     * 
     * @param versionNo
     * @return
     */
    public static String getVersionStrV(double versionNo) {
        // 14.0 gives V14.0 because the fraction "000" parses to 0, but 14.5 gives V14.500.
        return "V" + getIntNum(versionNo) + "." + getDecNum(versionNo);
    }

    /**
     * 获取不带前缀的版本号（例如：14.0转化为14.0）
     * 
     * @param versionNo
     * @return
     */
    public static String getVersionStr(double versionNo) {
        return getIntNum(versionNo) + "." + getDecNum(versionNo);
    }

    /**
     * 获取版本数字
     * 
     * @param verStr v145.0
     * @return 145
     */
    public static int getVer(String verStr) {
        // The v must be lowercase and the fraction exactly .0, and find() takes the first match
        // anywhere, so V145.0 or v145.1 yields 0.
        String reg = "v(\\d{1,3})\\.0";
        Matcher matcher = Pattern.compile(reg).matcher(verStr);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        }
        return 0;
    }

    /**
     * 显示版本
     * 
     * @param ver
     * @return V145.0
     */
    public static String showVer(double ver) {
        return getVersionStrV(ver);
    }

    /**
     * 版本号递增
     * 
     * @param versionNo
     * @param isLargeIteration 是否大版本自增（大版本自增指整数自增）
     * @return
     */
    public static double increaseVersionNo(double versionNo, boolean isLargeIteration) {
        // 保留3位小数，防止精度丢失
        String numStr = String.format("%.3f", versionNo);
        int index = numStr.indexOf(".");
        String newNum = "";
        if (isLargeIteration) {
            // A large step keeps only the integer part, so 14.7 becomes 15.0.
            newNum = Integer.parseInt(numStr.substring(0, index)) + 1 + ".0";
            return Double.parseDouble(newNum);
        } else {
            // A small step adds one to the three-digit fraction, so 14.000 becomes 14.001 and 14.5
            // becomes 14.501.
            String dNum = numStr.substring(index + 1 > numStr.length() ? index : index + 1);
            int num = Integer.parseInt(dNum) + 1;
            newNum = numStr.substring(0, index) + "." + String.format("%03d", num);
            return Double.parseDouble(newNum);
        }
    }

    /**
     * 排序比较
     * 
     * @param num1
     * @param num2
     * @param isReverse 是否反向
     * @return
     */
    public static int compareVersionNo(double num1, double num2, boolean isReverse) {
        // When the integer parts are equal, the fractions decide; either way the order is ascending,
        // or descending when isReverse is set.
        int intNum1 = getIntNum(num1);
        int decNum1 = getDecNum(num1);
        int intNum2 = getIntNum(num2);
        int decNum2 = getDecNum(num2);
        // 14.2 and 14.1 compare as fractions 200 and 100, so 14.2 sorts after 14.1 in ascending
        // order.
        if (intNum1 == intNum2) {
            return isReverse ? decNum2 - decNum1 : decNum1 - decNum2;
        }
        return isReverse ? intNum2 - intNum1 : intNum1 - intNum2;
    }

    /**
     * Rounding to three decimals before cutting at the dot makes 13.9999 read as 14, not 13.
     */
    public static int getIntNum(double num) {
        // 保留3位小数，防止精度丢失
        String numStr = String.format("%.3f", num);
        int index = numStr.indexOf(".");
        return Integer.parseInt(numStr.substring(0, index));
    }

    public static int getDecNum(double num) {
        // 保留3位小数，防止精度丢失
        String numStr = String.format("%.3f", num);
        int index = numStr.indexOf(".");
        // Three digits always follow the dot here, so the result runs from 0 to 999.
        return Integer.parseInt(numStr.substring(index + 1 > numStr.length() ? index : index + 1));
    }

    /**
     * Prints 145, then V13.0 twice.
     */
    public static void main(String[] args) {
        System.out.println(VersionUtil.getVer("v145.0"));
        System.out.println(VersionUtil.getVersionStrV(13));
        System.out.println(VersionUtil.showVer(13));

    }

}
