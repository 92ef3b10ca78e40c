/*
 * Registers the KMS application's extension points with the host platform by building one list of
 * plugin profiles and returning it from the listener callback. The list mixes caches, remotely
 * callable ASLP services, access-control models, file processors, a full-text search entry, a form
 * UI component, an organisation-sync callback, and app extensions that target other apps'
 * registerApp ASLP endpoints with parameter maps. No state is kept in fields; every profile is
 * created inside register. Apart from building objects, the only work is merging three xPage HTML
 * templates and setting up an icon through reflection.
 */
package com.evvalio.apps.kms;

import com.evvalio.apps.kms.ac.CardACCM;
import com.evvalio.apps.kms.ac.DimensionMgrACCM;
import com.evvalio.apps.kms.ac.KnwlMgrACCM;
import com.evvalio.apps.kms.ac.MetaSchemaACCM;
import com.evvalio.apps.kms.ac.XpageMgrACCM;
import com.evvalio.apps.kms.aslp.CancelPublishKnwl;
import com.evvalio.apps.kms.aslp.CreateDimension;
import com.evvalio.apps.kms.aslp.CreateFile;
import com.evvalio.apps.kms.aslp.CreateFileByInputStream;
import com.evvalio.apps.kms.aslp.CreateFormLink;
import com.evvalio.apps.kms.aslp.CreateKnwl;
import com.evvalio.apps.kms.aslp.FullSearch;
import com.evvalio.apps.kms.aslp.GetDimension;
import com.evvalio.apps.kms.aslp.GetFile;
import com.evvalio.apps.kms.aslp.GetKnwl;
import com.evvalio.apps.kms.aslp.PublishKnwl;
import com.evvalio.apps.kms.aslp.SearchDimensionList;
import com.evvalio.apps.kms.aslp.SearchFileList;
import com.evvalio.apps.kms.aslp.SearchKnwlList;
import com.evvalio.apps.kms.aslp.UpdateDimension;
import com.evvalio.apps.kms.aslp.UpdateKnwl;
import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.cache.CardPermCache;
import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.DimensionPermCache;
import com.evvalio.apps.kms.cache.DimensionTreeCache;
import com.evvalio.apps.kms.cache.FileCache;
import com.evvalio.apps.kms.cache.HotspotCache;
import com.evvalio.apps.kms.cache.MetaAttrCache;
import com.evvalio.apps.kms.cache.MetaDataCache;
import com.evvalio.apps.kms.cache.MetaSchemaCache;
import com.evvalio.apps.kms.cache.OptCache;
import com.evvalio.apps.kms.cache.PublishCache;
import com.evvalio.apps.kms.cache.VersionCache;
import com.evvalio.apps.kms.dc.DocCardContentProcessor;
import com.evvalio.apps.kms.dc.DocFileProcessor;
import com.evvalio.apps.kms.dc.HotspotFileProcessor;
import com.evvalio.apps.kms.dc.TmpFileProcessor;
import com.evvalio.apps.kms.formatter.KMSNotificationFormatter;
import com.evvalio.apps.kms.formatter.KMSReportFormatter;
import com.evvalio.apps.kms.service.PermChangeByOrgSync;
import com.evvalio.apps.kms.ui.FormUIComponentKnwlImpl;
import com.evvalio.apps.kms.web.FavoriteWeb;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FormUIPluginProfile;
import com.evvalio.apps.resource.plugin.profile.FullSearchPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.apps.resource.plugin.profile.OrgSyncPluginProfile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The class has no fields, so repeated calls to register share no state; each call returns a new
 * list holding new profile and ACCM instances.
 */
public class Plugins implements PluginListener {

    /**
     * Profiles are appended strictly in sequence. Exceptions from constructors or template merges
     * are not caught here; only the reflective icon call has a catch block.
     */
    @Override
    public List<AWSPluginProfile> register(AppContext appContext) {
        List<AWSPluginProfile> awsPluginProfiles = new ArrayList<AWSPluginProfile>();

        // The thirteen cache plugins are registered by Class object only; no cache instance is
        // created in this method.
        awsPluginProfiles.add(new CachePluginProfile(DimensionCache.class));
        awsPluginProfiles.add(new CachePluginProfile(CardCache.class));
        awsPluginProfiles.add(new CachePluginProfile(PublishCache.class));
        awsPluginProfiles.add(new CachePluginProfile(FileCache.class));
        awsPluginProfiles.add(new CachePluginProfile(OptCache.class));
        awsPluginProfiles.add(new CachePluginProfile(VersionCache.class));
        awsPluginProfiles.add(new CachePluginProfile(HotspotCache.class));
        awsPluginProfiles.add(new CachePluginProfile(MetaSchemaCache.class));
        awsPluginProfiles.add(new CachePluginProfile(MetaAttrCache.class));
        awsPluginProfiles.add(new CachePluginProfile(MetaDataCache.class));
        awsPluginProfiles.add(new CachePluginProfile(CardPermCache.class));
        awsPluginProfiles.add(new CachePluginProfile(DimensionPermCache.class));
        awsPluginProfiles.add(new CachePluginProfile(DimensionTreeCache.class));

        // Each ASLP profile pairs a service name with the implementing class's fully qualified
        // name and a Chinese description. The first three names start lowercase and the rest start
        // uppercase; they are registered exactly as written. Every ASLP here except
        // CreateFileByInputStream carries an HttpASLP with AUTH_RSA and a null second argument.
        awsPluginProfiles.add(new ASLPPluginProfile("createDimension", CreateDimension.class.getName(), "创建维度", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("updateDimension", UpdateDimension.class.getName(), "修改维度", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("searchDimensionList", SearchDimensionList.class.getName(), "查询维度列表", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("GetDimension", GetDimension.class.getName(), "查询单个维度", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("CreateKnwl", CreateKnwl.class.getName(), "创建知识", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("UpdateKnwl", UpdateKnwl.class.getName(), "修改知识", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        // The description states that multiple query parameters are combined with AND, while
        // values inside one parameter are combined with OR.
        awsPluginProfiles.add(new ASLPPluginProfile("SearchKnwlList", SearchKnwlList.class.getName(), "查询知识（多个参数之间是AND关系，单个参数内部是OR关系）", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("GetKnwl", GetKnwl.class.getName(), "查询单个知识", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("GetFile", GetFile.class.getName(), "查询单个文件", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("CreateFile", CreateFile.class.getName(), "创建文件", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        // This is the only ASLP in the list that passes null instead of an HttpASLP descriptor.
        awsPluginProfiles.add(new ASLPPluginProfile("CreateFileByInputStream", CreateFileByInputStream.class.getName(), "通过流创建文件", null));
        awsPluginProfiles.add(new ASLPPluginProfile("CreateFormLink", CreateFormLink.class.getName(), "创建表单链接类文件", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("SearchFileList", SearchFileList.class.getName(), "查询文件", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        // The description warns that, because of KMS permission limits, a page may hold more than
        // rowsPerPage results.
        awsPluginProfiles.add(new ASLPPluginProfile("FullSearch", FullSearch.class.getName(), "全文检索（由于KMS的权限限制，返回结果可能大于rowsPerPage条）", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("PublishKnwl", PublishKnwl.class.getName(), "发布知识", new HttpASLP(HttpASLP.AUTH_RSA, null)));
        awsPluginProfiles.add(new ASLPPluginProfile("CancelPublishKnwl", CancelPublishKnwl.class.getName(), "取消发布知识", new HttpASLP(HttpASLP.AUTH_RSA, null)));

        // 注册知识管理的访问控制
        KnwlMgrACCM knwlMgrACCM = new KnwlMgrACCM();
        // Four of the five access-control registrations wrap the ACCM instance directly through
        // the single-argument ACPluginProfile constructor.
        awsPluginProfiles.add(new ACPluginProfile(knwlMgrACCM));

        // 注册xPage管理的访问控制
        XpageMgrACCM xpageMgrACCM = new XpageMgrACCM();
        awsPluginProfiles.add(new ACPluginProfile(xpageMgrACCM));

        // 注册维度管理的访问控制
        DimensionMgrACCM dimensionMgrACCM = new DimensionMgrACCM();
        awsPluginProfiles.add(new ACPluginProfile(dimensionMgrACCM));

        // 注册属性授权
        MetaSchemaACCM metaSchemaACCM = new MetaSchemaACCM();
        // The metadata-schema model is registered through explicit values instead: the static
        // resourceType, the instance's resource name and access modes, a null third argument, and
        // the flags false and true. The ACCM instance itself is not passed to the profile.
        awsPluginProfiles.add(new ACPluginProfile(MetaSchemaACCM.resourceType, metaSchemaACCM.getResourceName(), null, metaSchemaACCM.getAccessModes(), false, true));

        // 注册知识的访问控制
        CardACCM cardACCM = new CardACCM();
        awsPluginProfiles.add(new ACPluginProfile(cardACCM));

        // 注册通用站内文件处理器
        awsPluginProfiles.add(new DCPluginProfile("-doc-", DocFileProcessor.class.getName(), "普通文档，文档存放到该应用的doc目录下", false, true));
        // File processors are registered by repository name and processor class name. This
        // card-content processor uses the four-argument constructor, while the other three pass a
        // fifth boolean: true for "-doc-", and false for "tmp" and "hotspot".
        awsPluginProfiles.add(new DCPluginProfile("-doccardcontent-", DocCardContentProcessor.class.getName(), "卡片正文", false));
        awsPluginProfiles.add(new DCPluginProfile("tmp", TmpFileProcessor.class.getName(), "知识地图临时图片", false, false));
        awsPluginProfiles.add(new DCPluginProfile("hotspot", HotspotFileProcessor.class.getName(), "用户上传的知识地图目录", false, false));

        // 注册全文检索
        awsPluginProfiles.add(new FullSearchPluginProfile("kmsDoc", false, "KMS全文检索"));

        // 收藏
        Map<String, Object> favoriteParams = new HashMap<String, Object>();
        favoriteParams.put("categoryName", "KMS");
        favoriteParams.put("mainClass", FavoriteWeb.class.getName());
        // The favorite extension sends a category name and the FavoriteWeb class name to the
        // favorite app's registerApp endpoint.
        awsPluginProfiles.add(new AppExtensionProfile("我的收藏->KMS", "aslp://com.evvalio.apps.favorite/registerApp", favoriteParams));

        // 通知中心
        Map<String, Object> notificationParams = new HashMap<String, Object>();
        notificationParams.put("systemName", "知识阅读邀请");
        notificationParams.put("icon", "");
        notificationParams.put("formatter", KMSNotificationFormatter.class.getName());
        // The invitation and feedback registrations target the same notification registerApp
        // endpoint. They differ only in label, systemName and formatter class name.
        awsPluginProfiles.add(new AppExtensionProfile("通知中心->浏览知识", "aslp://com.evvalio.apps.notification/registerApp", notificationParams));

        Map<String, Object> feedbackParams = new HashMap<String, Object>();
        feedbackParams.put("systemName", "知识反馈");
        feedbackParams.put("icon", "");
        feedbackParams.put("formatter", KMSReportFormatter.class.getName());
        awsPluginProfiles.add(new AppExtensionProfile("通知中心->知识反馈", "aslp://com.evvalio.apps.notification/registerApp", feedbackParams));

        // 高级组件
        FormUIPluginProfile formUIPluginProfile = new FormUIPluginProfile("高级组件", "AWSUI.KnwlPortal", FormUIComponentKnwlImpl.class.getName(), "知识门户", "有访问权限的知识列表", false, true, false, false, false, true, true, false, false);
        // The knowledge-portal component is built with a long run of positional booleans; its icon
        // font is then set through reflection on the profile's runtime class.
        Class clazz = formUIPluginProfile.getClass();
        try {
            // getDeclaredMethod finds only methods declared on that exact class, not inherited
            // ones, and it must match the name and three String parameters. A missing method, an
            // access failure or an invocation failure all reach the catch below.
            Method method = clazz.getDeclaredMethod("setIconFont", String.class, String.class, String.class);
            // Three strings are passed in order: a font name, an HTML character reference and a
            // hex colour.
            method.invoke(formUIPluginProfile, "awsui-iconfont", "&#xe85d;", "#0c6e9f");
        } catch (Exception e) {
            //ignore
        }
        // The component is added whether or not the reflective icon call succeeded.
        awsPluginProfiles.add(formUIPluginProfile);

        // 注册ES搜索
        Map<String, Object> searchParams = new HashMap<String, Object>();
        searchParams.put("name", "知识");
        // The $sid and $q placeholders stay literal here; this method does no substitution.
        searchParams.put("url", "./w?cmd=com.evvalio.apps.kms_es_search&sid=$sid&q=$q");
        searchParams.put("placeholder", "请输入要查询的内容...");
        // orderIndex is stored as an Integer while the other values are Strings, which is why the
        // map's value type is Object.
        searchParams.put("orderIndex", 45);
        awsPluginProfiles.add(new AppExtensionProfile("知识", "aslp://com.evvalio.apps.addons.es/registerApp", searchParams));

        // 注册xPage
        String latestXpageContent = HtmlPageTemplate.merge("com.evvalio.apps.kms", "kms.latest.xPageRegister.htm", null);
        // The merged HTML from the template call above, made with a null third argument, is sent
        // as xpagesContent.
        Map<String, Object> latestParams = new HashMap<String, Object>();
        latestParams.put("systemName", "最新KMS知识");
        // All three xPage registrations use type "3" and the same xpages registerApp endpoint.
        // They differ in systemName, functionPre, urlIdentifier and source template.
        latestParams.put("type", "3");
        latestParams.put("functionPre", "kmslatest");
        latestParams.put("urlIdentifier", "com.evvalio.apps.kms_xpages");
        latestParams.put("xpagesContent", latestXpageContent);
        awsPluginProfiles.add(new AppExtensionProfile("最新KMS知识", "aslp://com.evvalio.apps.addons.xpages/registerApp", latestParams));

        String directoryXpageContent = HtmlPageTemplate.merge("com.evvalio.apps.kms", "kms.directory.xPageRegister.htm", null);
        Map<String, Object> directoryParams = new HashMap<String, Object>();
        directoryParams.put("systemName", "KMS目录");
        directoryParams.put("type", "3");
        directoryParams.put("functionPre", "kmsdirectory");
        directoryParams.put("urlIdentifier", "com.evvalio.apps.kms_xpage_opencardbydirctory");
        directoryParams.put("xpagesContent", directoryXpageContent);
        awsPluginProfiles.add(new AppExtensionProfile("KMS目录", "aslp://com.evvalio.apps.addons.xpages/registerApp", directoryParams));

        String cardXpageContent = HtmlPageTemplate.merge("com.evvalio.apps.kms", "kms.card.xPageRegister.htm", null);
        Map<String, Object> cardParams = new HashMap<String, Object>();
        cardParams.put("systemName", "KMS知识");
        cardParams.put("type", "3");
        cardParams.put("xpagesContent", cardXpageContent);
        cardParams.put("urlIdentifier", "com.evvalio.apps.kms_xpage_openfastcard");
        cardParams.put("functionPre", "kmscard");
        awsPluginProfiles.add(new AppExtensionProfile("KMS知识", "aslp://com.evvalio.apps.addons.xpages/registerApp", cardParams));

        // 注册组织同步回调
        awsPluginProfiles.add(new OrgSyncPluginProfile(PermChangeByOrgSync.class.getName(), "组织结构变化同步维度知识权限"));
        // The caller receives the mutable ArrayList itself, not a copy.
        return awsPluginProfiles;
    }

}
