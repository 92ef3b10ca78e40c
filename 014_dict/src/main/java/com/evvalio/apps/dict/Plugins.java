/*
 * Lists, through register, what the dictionary app contributes to the platform: two caches, eight
 * HTTP-callable ASLP services, an access-control model, the @dictValue formula and a web add-on.
 * Each contribution is a profile object added to one new list, which is returned whole.
 */
package com.evvalio.apps.dict;

import com.evvalio.apps.dict.aslp.ExportDictASLP;
import com.evvalio.apps.dict.aslp.ImportDictASLP;
import com.evvalio.apps.dict.aslp.QueryKVDataASLP;
import com.evvalio.apps.dict.aslp.QueryKVDictASLP;
import com.evvalio.apps.dict.aslp.QueryKVDictByUserASLP;
import com.evvalio.apps.dict.aslp.QueryKVTableFieldASLP;
import com.evvalio.apps.dict.aslp.RemoveKVDictASLP;
import com.evvalio.apps.dict.aslp.ValueOfKVASLP;
import com.evvalio.apps.dict.at.DictValueExpression;
import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.dict.web.DictAddOnWeb;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AddOnsPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AtFormulaPluginProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.commons.security.ac.model.DictFormACCM;

import java.util.ArrayList;
import java.util.List;

/**
 * 插件注册类
 */
public class Plugins implements PluginListener {

    @Override
    public List<AWSPluginProfile> register(AppContext context) {
        List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();

        // 字典缓存
        list.add(new CachePluginProfile(KVDictDataCache.class));
        list.add(new CachePluginProfile(KVDictCache.class));

        // 键值字典接口
        list.add(new ASLPPluginProfile("valueOfKV", ValueOfKVASLP.class.getName(), "根据键值（dictKey和ItemNo）快速获得对应的名称", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
        list.add(new ASLPPluginProfile("queryKVDict", QueryKVDictASLP.class.getName(), "查询键值（Key/Value）字典列表", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
        list.add(new ASLPPluginProfile("queryKVDictByUser", QueryKVDictByUserASLP.class.getName(), "根据用户，查询键值（Key/Value）字典列表", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
        list.add(new ASLPPluginProfile("queryKVData", QueryKVDataASLP.class.getName(), "查询键值（Key/Value）字典数据", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
        list.add(new ASLPPluginProfile("queryKVTableField", QueryKVTableFieldASLP.class.getName(), "查询字典的数据库表字段数据", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
        list.add(new ASLPPluginProfile("removeKVDict", RemoveKVDictASLP.class.getName(), "删除指定appId提供的键值（Key/Value）字典", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
        // exportDict is served by ExportDictASLP, which returns the calling app's dictionaries
        // with their items.
        list.add(new ASLPPluginProfile("exportDict", ExportDictASLP.class.getName(), "导出与该ASLP调用方相关的字典数据(JSON格式)", new HttpASLP(HttpASLP.AUTH_AWS_SID)));
        list.add(new ASLPPluginProfile("importDict", ImportDictASLP.class.getName(), "导入字典数据(JSON格式)", new HttpASLP(HttpASLP.AUTH_AWS_SID)));

        // 访问控制插件
        list.add(new ACPluginProfile(new DictFormACCM()));

        // 注册公式
        list.add(new AtFormulaPluginProfile("基础字典", "@dictValue(*dictKey,*itemNo,fieldName)", DictValueExpression.class.getName(), "字典取值", "<p><strong><em>语法</em></strong></p><p>@dictValue(*dictKey,*itemNo,fieldName)</p><ul><li>获取指定字典的配置值</li></ul><p><strong><em>参数</em></strong></p><ul><li><em>dictKey</em> （必选）字典标识</li><li><em>itemNo</em> （必选）代码</li><li><em>fieldName</em>（可选）字段名称,不填默认取字段名称<code>CNNAME</code>的值</li></ul><p><strong><em>例子</em></strong></p><pre><code>获得指定字典的配置值是@dictValue(TPL.CONT.INV.TYPE,O1)</code></pre><p><strong><em>结果</em></strong></p><pre><code>增值税普通发票</code></pre>"));
        // The add-on is registered by class name, like the ASLP services.
        list.add(new AddOnsPluginProfile(DictAddOnWeb.class.getName()));
        return list;
    }

}
