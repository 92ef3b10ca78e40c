/*
 * Registers this module's plugins with the host app when asked through the PluginListener
 * callback. register builds a new list on each call and returns it; nothing is kept between calls.
 * The list holds four file-storage repositories that all use CoeFileProcessor, a document-parsing
 * ASLP service, an @-formula for role lookup and a menu entry that opens DataMigrationWeb.
 */
package com.evvalio.apps.coe.pal.datamigration.plugin;

import com.evvalio.apps.coe.pal.datamigration.aslp.TranslateDocAslp;
import com.evvalio.apps.coe.pal.datamigration.at.getRoleAt;
import com.evvalio.apps.coe.pal.datamigration.web.DataMigrationWeb;
import com.evvalio.apps.coe.pal.pal.repository.upfile.CoeFileProcessor;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener {
    
    public static boolean installed = false;
    
    /**
     * Returns the profiles in a fixed order: the four repositories first, then the ASLP service,
     * the formula and the app extension.
     */
    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
        
        // 数据迁移文件存放组件
        DCPluginProfile migrationFilePlugin = new DCPluginProfile("migration", CoeFileProcessor.class.getName(), "存放数据迁移文件", false, false);
        list.add(migrationFilePlugin);
        // aris XML导入日志存放组件
        DCPluginProfile importArisXmlFilePlugin = new DCPluginProfile("arisXML", CoeFileProcessor.class.getName(), "存放arisXML数据迁移日志", false, false);
        list.add(importArisXmlFilePlugin);
        // 岗位Excel导入日志存放组件
        DCPluginProfile importPositionExcelFilePlugin = new DCPluginProfile("positionExcel", CoeFileProcessor.class.getName(), "存放岗位Excel数据导入日志", false, false);
        list.add(importPositionExcelFilePlugin);
        // 版本号数据导入日志存放组件
        DCPluginProfile importVersionNoExcelFilePlugin = new DCPluginProfile("versionNoExcel", CoeFileProcessor.class.getName(), "存放流程版本号数据导入日志", false, false);
        list.add(importVersionNoExcelFilePlugin);

        // 读取文件结果解析
        ASLPPluginProfile analysisDoc = new ASLPPluginProfile("TranslateDoc", TranslateDocAslp.class.getName(), "解析文档", new HttpASLP(HttpASLP.AUTH_AWS_SID));
        list.add(analysisDoc);
        // 激励加签：按部门经理、流程经理查流程经理配置
        list.add(new AtFormulaPluginProfile("PAL数据迁移", "@getRoleAt(*departmentUser,*processManager)", getRoleAt.class.getName(), "激励加签", "根据部门经理、流程经理查询BO_ACT_PROCESSMANAGER，返回激励加签的值"));
        
        // 入口
        Map<String, Object> keyValues = new HashMap<>();
        keyValues.put("title", "PAL数据迁移");
        keyValues.put("icon", "");
        keyValues.put("desc", "PAL数据迁移");
        keyValues.put("mainClass", DataMigrationWeb.class.getName());
        keyValues.put("deletedClass", "");
        AppExtensionProfile m1 = new AppExtensionProfile("PAL流程资产库->PAL数据迁移", "aslp://com.evvalio.apps.coe.pal/registerExtendsApp", keyValues);
        list.add(m1);

        return list;
    }
}
