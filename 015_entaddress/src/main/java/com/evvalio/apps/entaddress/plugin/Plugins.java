/*
 * Registers the address-book app's extensions with the platform when the plugin listener's
 * register callback runs. The single returned list holds a temporary-file processor, an
 * access-control profile, seven HTTP-reachable ASLP services each backed by a class in the aslp
 * package, and an app-extension profile sent to the network app. Entries appear in the order they
 * are added. The class keeps no fields, so each call builds a new list.
 */
package com.evvalio.apps.entaddress.plugin;

import com.evvalio.apps.entaddress.aslp.BatchQueryUserInfo;
import com.evvalio.apps.entaddress.aslp.QueryHistoryRecords;
import com.evvalio.apps.entaddress.aslp.QueryMyCompanysAndDepartment;
import com.evvalio.apps.entaddress.aslp.QuerySubDepartmentAndContacts;
import com.evvalio.apps.entaddress.aslp.QueryUserInfo;
import com.evvalio.apps.entaddress.aslp.SearchDepartmentsAndContacts;
import com.evvalio.apps.entaddress.aslp.SettingHistoryRecords;
import com.evvalio.apps.entaddress.constant.EntAddressConstant;
import com.evvalio.apps.entaddress.web.EntAddressWeb;
import com.evvalio.apps.listener.PluginListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.plugin.profile.ACPluginProfile;
import com.evvalio.apps.resource.plugin.profile.ASLPPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AWSPluginProfile;
import com.evvalio.apps.resource.plugin.profile.AppExtensionProfile;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.apps.resource.plugin.profile.HttpASLP;
import com.evvalio.bpms.commons.security.ac.model.ACAccessMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugins implements PluginListener
{
	@Override
	public List<AWSPluginProfile> register(AppContext context)
	{
		List<AWSPluginProfile> list = new ArrayList<AWSPluginProfile>();
		// Binds the tmp product key to EntAddressFileProcessor. Its description says it handles
		// temporary files for exporting the unit address book.
		DCPluginProfile dc = new DCPluginProfile(EntAddressConstant.PRODUCT_TMP,EntAddressFileProcessor.class.getName(),"临时文件处理单位通讯录的导出",false);
		list.add(dc);
		// A single access mode, labelled "set unit administrator" with value 0, is handed to the
		// access-control profile on the next line.
		ACAccessMode[] companyAccessModesResult={new ACAccessMode("设置单位管理员",0)};
		list.add(new ACPluginProfile("entaddress.myAcTypeUtnitManager","设置单位管理员",null,companyAccessModesResult,false,true));
		
		// Each of the seven services is built the same way: the service name, the implementing
		// class name, a description, and an HttpASLP created with AWS_SID.
		list.add(new ASLPPluginProfile("searchDepartmentsAndContacts",SearchDepartmentsAndContacts.class.getName(),"查询单位通讯录联系人",new HttpASLP("AWS_SID")));
		list.add(new ASLPPluginProfile("querySubDepartmentAndContacts",QuerySubDepartmentAndContacts.class.getName(),"获取下级部门列表和联系人列表",new HttpASLP("AWS_SID")));
		list.add(new ASLPPluginProfile("queryMyCompanysAndDepartment",QueryMyCompanysAndDepartment.class.getName(),"获取我的单位列表及直属部门",new HttpASLP("AWS_SID")));
		list.add(new ASLPPluginProfile("queryHistoryRecords",QueryHistoryRecords.class.getName(),"获取查看历史",new HttpASLP("AWS_SID")));
		list.add(new ASLPPluginProfile("settingHistoryRecords",SettingHistoryRecords.class.getName(),"记录查看历史",new HttpASLP("AWS_SID")));		
		list.add(new ASLPPluginProfile("queryUserInfo",QueryUserInfo.class.getName(),"获取用户信息",new HttpASLP("AWS_SID")));	
		list.add(new ASLPPluginProfile("batchQueryUserInfo",BatchQueryUserInfo.class.getName(),"批量获取用户信息",new HttpASLP("AWS_SID")));	
		// These parameters describe the app to the network app. They give the title, an icon path
		// relative to the apps folder, a description and EntAddressWeb as the main class;
		// deletedClass and subApps are passed as empty strings.
		Map<String,Object> params= new HashMap<String,Object>();
		params.put("title","单位通讯录");
		params.put("icon", "../apps/com.evvalio.apps.entaddress/img/icon64.png");
		params.put("desc","快速、方便的查找单位同事联系信息");
		params.put("mainClass", EntAddressWeb.class.getName());
		params.put("deletedClass","");
		params.put("subApps", "");
		// The extension is addressed to the network app's registerApp service and carries the
		// params map. The first argument is the menu path "work network -> unit address book".
		AppExtensionProfile as=new AppExtensionProfile("工作网络->单位通讯录","aslp://com.evvalio.apps.network/registerApp",params);
    	list.add(as);
		return list;
	}
}
