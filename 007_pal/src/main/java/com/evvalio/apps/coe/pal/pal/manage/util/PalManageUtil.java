package com.evvalio.apps.coe.pal.pal.manage.util;

public class PalManageUtil {
}
