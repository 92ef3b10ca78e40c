package com.evvalio.apps.coe.pal.datamigration.position.util;

/**
 * Excel读取工具（岗位导入）：与数据迁移的 POIUtil 相同
 */
public class POIUtil extends com.evvalio.apps.coe.pal.datamigration.util.POIUtil {
}
