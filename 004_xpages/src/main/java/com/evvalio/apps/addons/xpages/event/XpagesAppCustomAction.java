/*
 * Custom lifecycle action for the add-on. Its install step does the same work as the install
 * listener: it saves default JSON templates from the defaulttpl install folder when their id is
 * not yet cached. It then refills the template cache, next the content-window cache, then the
 * operation cache, all from the stored template files. In this class dist, upgrade and uninstall
 * are empty, so only install touches templates or caches.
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
import com.evvalio.apps.lifecycle.dist.DistContext;
import com.evvalio.apps.lifecycle.event.AppCustomActionInterface;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class XpagesAppCustomAction implements AppCustomActionInterface {

	@Override
	public void dist(AppContext app, DistContext distCtx) {
	}

	@Override
	public void install(AppContext app) {
		ConsolePrinter.info("app custom install");
		System.out.print( "app custom install");
		List<File> sourceFileList = new ArrayList<File>();
		// Same source folder as the install listener:
		// APPS_ROOT/install/com.evvalio.apps.addons.xpages/defaulttpl/. A missing folder skips the
		// copy but not the reload.
		String sourcepath = AppsConst.APPS_ROOT +"install"+File.separator+"com.evvalio.apps.addons.xpages"+File.separator+"defaulttpl"+File.separator;
		
		File sourceFileDir = new File(sourcepath);
		if(sourceFileDir.exists()){
			File[] allFile = sourceFileDir.listFiles();
			System.out.println("读取到了"+allFile.length+"个模板");
			for(File file:allFile){
				String fileName = file.getName();
				// The extension check ignores case, e.g. X.Json is read and x.xml is ignored.
				if(fileName.toLowerCase().endsWith(".json")){
					sourceFileList.add(file);
					UtilFile fileU = new UtilFile(file.getAbsolutePath());
					if (file.exists()) {
						String jsonContent = fileU.readStrUTF8();
						XPagesTemplateModel tModel = XPagesFileUtils.getXPagesTemplateModel(jsonContent);
						String id = tModel.getId();
						String name = tModel.getName();
						// Existence is judged by template id against the cache as it stands for
						// this file. Entries that are null are passed over.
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
						
						// An id that is already cached is logged and left untouched, so installing
						// again does not overwrite stored templates.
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
		// Caches are refilled from every stored template file, including ones that were not in the
		// source folder.
		List<File> list = XPagesFileUtils.getTemplateFileList();
		for(File file:list){
			XPagesTemplateModel obj = XPagesFileUtils.getTemplateFileInfo(file);
			obj.getId();
			XPagesTemplateCache.putModel(obj);
		}
		ConsolePrinter.info("[XPages模板重新加载成功]");
		// Windows are gathered from all files before any is cached.
		List<XPagesContentWindowModel> allList = new ArrayList<XPagesContentWindowModel>();
		for(File file:list){
			List<XPagesContentWindowModel> tList = XPagesFileUtils.getContentWindowInfo(file);
			allList.addAll(tList);
		}
		for (XPagesContentWindowModel each : allList) {
			XPagesContentWindowCache.putModel(each);
		}
		ConsolePrinter.info("[XPages模板窗体重新加载成功]");
		
		// Operations are loaded last, after templates and windows, with one read per file in this
		// pass.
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
	public void upgrade(AppContext arg0) {
	}
	
	@Override
	public void uninstall(AppContext app) {
	}

}
