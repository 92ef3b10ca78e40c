package com.evvalio.apps.coe.pal.pal.repository.util;

public class Number2ChineseNumUtil {
}
