/*
 * Listens for the install of the xpages add-on. After install it copies default JSON templates
 * from the add-on's install folder into template storage, skipping any whose id is already cached.
 * It then reloads the template, content-window and operation caches, in that order, from the
 * stored template files. The copy runs first so that newly saved templates are part of the reload.
 * The before hook only logs and returns true.
 */
package com.evvalio.apps.addons.xpages.event;

import com.evvalio.apps.AppsConst;
import com.evvalio.apps.addons.xpages.cache.XPagesContentWindowCache;
import com.evvalio.apps.addons.xpages.cache.XPagesOperationCache;
import com.evvalio.apps.addons.xpages.cache.XPagesTemplateCache;
import com.evvalio.apps.addons.xpages.model.XPagesContentWindowModel;
import com.evvalio.apps.addons.xpages.model.XPagesOperationModel;
import com.evvalio.apps.addons.xpages.model.XPagesTemplateModel;
import com.evvalio.apps.addons.xpages.util.XPagesFileUtils;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 安装插件
 * 刷新缓存
 *
 */
public class XPagesInstallEvent implements AppListener {

	@Override
	public void after(AppContext ctx) {
		System.out.println( "app after install");
		List<File> sourceFileList = new ArrayList<File>();
		// The source folder is APPS_ROOT/install/com.evvalio.apps.addons.xpages/defaulttpl/. When
		// it does not exist, copying is skipped but the caches are still reloaded below.
		String sourcepath = AppsConst.APPS_ROOT +"install"+File.separator+"com.evvalio.apps.addons.xpages"+File.separator+"defaulttpl"+File.separator;
		
		File sourceFileDir = new File(sourcepath);
		if(sourceFileDir.exists()){
			File[] allFile = sourceFileDir.listFiles();
			System.out.println("读取到了"+allFile.length+"个模板");
			for(File file:allFile){
				String fileName = file.getName();
				// Only names ending in .json, in any letter case, count as templates: A.JSON
				// qualifies and a.txt does not.
				if(fileName.toLowerCase().endsWith(".json")){
					sourceFileList.add(file);
					UtilFile fileU = new UtilFile(file.getAbsolutePath());
					if (file.exists()) {
						String jsonContent = fileU.readStrUTF8();
						XPagesTemplateModel tModel = XPagesFileUtils.getXPagesTemplateModel(jsonContent);
						String id = tModel.getId();
						String name = tModel.getName();
						// The cached template list is fetched again for each file and compared by
						// id only. A template whose id is already cached is skipped even if its
						// JSON differs.
						List<XPagesTemplateModel> listT = XPagesTemplateCache.loadAllTemplate();
						boolean existFlagForId = false;
						for (XPagesTemplateModel each : listT) {
							if(each!=null) {
								if(each.getId().equals(id)) {
									existFlagForId = true;
									break;
								}
							}
						}
						
						if (existFlagForId){
							System.out.println("模板"+name +"["+id+"]已存在，无法创建");
							continue;
						} else {
							//生成文件路径
							if(!UtilString.isEmpty(jsonContent)) {
								XPagesFileUtils.saveTemplateFileContent(id, jsonContent);
							}
						}
					}
				}
			}
		}
		// The reload reads the stored template files rather than the source folder, so templates
		// saved earlier are cached as well as those just copied.
		List<File> list = XPagesFileUtils.getTemplateFileList();
		for(File file:list){
			XPagesTemplateModel obj = XPagesFileUtils.getTemplateFileInfo(file);
			obj.getId();
			XPagesTemplateCache.putModel(obj);
		}
		ConsolePrinter.info("[XPages模板重新加载成功]");
		// Content windows from every template file are gathered first and then put into the cache
		// one by one.
		List<XPagesContentWindowModel> allList = new ArrayList<XPagesContentWindowModel>();
		for(File file:list){
			List<XPagesContentWindowModel> tList = XPagesFileUtils.getContentWindowInfo(file);
			allList.addAll(tList);
		}
		for (XPagesContentWindowModel each : allList) {
			XPagesContentWindowCache.putModel(each);
		}
		ConsolePrinter.info("[XPages模板窗体重新加载成功]");
		
		List<XPagesOperationModel> allListOp = new ArrayList<XPagesOperationModel>();
		for(File file:list){
			List<XPagesOperationModel> tList = XPagesFileUtils.getOperationInfo(file);
			allListOp.addAll(tList);
		}
		for (XPagesOperationModel each : allListOp) {
			XPagesOperationCache.putModel(each);
		}
		ConsolePrinter.info("[XPages模板的窗体按钮重新加载成功]");
	}

	@Override
	public boolean before(AppContext ctx) {
		System.out.println( "app before install");
		return true;
	}

}
