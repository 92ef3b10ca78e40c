// Stand-in for the platform: number helpers.
package com.evvalio.bpms.util;

public class UtilNumber {
    /** whether the text is made of digits only */
    public static boolean isNumeric(String s) {
        return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }
}
