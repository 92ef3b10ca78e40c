/*
 * Turns a string of decimal digits into Chinese numerals. It reads the digits left to right while
 * tracking each one's place value, inserts 零 where places are skipped, and adds the group words 万
 * and 亿 where they are needed.
 */
package com.evvalio.apps.coe.pal.processlist.util;

public class Number2ChineseNumUtil {
    private static String[] HanDigiStr = new String[]{"零", "一", "二", "三", "四", "五", "六", "七", "八", "九"};
    /**
     * Place words indexed by distance from the units digit: index 0 is empty, 4, 12 and 20 are 万,
     * 8 and 16 are 亿, and the rest cycle through 十百千.
     */
    private static String[] HanDiviStr = new String[]{"", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千", "万", "十", "百", "千", "亿", "十", "百", "千", "万", "十", "百", "千"};

    public static String convertChineseStr(String NumStr) {
        String ChineseStr = "";
        boolean lastZero = false;
        boolean hasValue = false;
        boolean blZero = false;
        int len = NumStr.length();
        // Longer input is refused with an error text instead of a numeral, and so is any non-digit
        // character below.
        if (len > 15) {
            return "数值过大!";
        } else {
            // i is the place of the current character counted from the right, so the loop walks
            // the characters left to right; spaces are skipped.
            for(int i = len - 1; i >= 0; --i) {
                if (NumStr.charAt(len - i - 1) != ' ') {
                    int n = NumStr.charAt(len - i - 1) - 48;
                    if (n < 0 || n > 9) {
                        return "输入含非数字字符!";
                    }

                    if (n != 0) {
                        if (lastZero) {
                            ChineseStr = ChineseStr + HanDigiStr[0];
                        }

                        // A zero at a group's units place followed by a nonzero digit at the next
                        // group's top adds 零, e.g. 50001000 gives 五千万零一千.
                        if (i % 4 == 3 && blZero) {
                            ChineseStr = ChineseStr + HanDigiStr[0];
                        }

                        ChineseStr = ChineseStr + HanDigiStr[n];
                        ChineseStr = ChineseStr + HanDiviStr[i];
                        hasValue = true;
                    } else if (i % 8 == 0 || i % 8 == 4 && hasValue) {
                        ChineseStr = ChineseStr + HanDiviStr[i];
                    }

                    if (i % 8 == 0) {
                        hasValue = false;
                    }

                    // lastZero marks a zero inside a group, so the next nonzero digit gets 零 first
                    // (e.g. 1005 gives 一千零五); blZero marks a zero at a group's units place.
                    lastZero = n == 0 && i % 4 != 0;
                    blZero = n == 0 && i % 4 == 0;
                }
            }

            // Empty input or all zeros leave nothing, which yields 零.
            if (ChineseStr.length() == 0) {
                return HanDigiStr[0];
            } else {
                // A leading 一十 is shortened in three-character results, so 15 becomes 十五 and
                // 100000 becomes 十万.
                if (ChineseStr.length() == 3 && ChineseStr.substring(1, 2).equals("十") && ChineseStr.substring(0, 1).equals("一")) {
                    ChineseStr = ChineseStr.substring(1, 3);
                }

                // The two characters 一十, for 10, become "十".
                if (ChineseStr.length() == 2 && ChineseStr.substring(1, 2).equals("十") && ChineseStr.substring(0, 1).equals("一")) {
                    ChineseStr = ChineseStr.substring(1, 2);
                }

                return ChineseStr;
            }
        }
    }
}
