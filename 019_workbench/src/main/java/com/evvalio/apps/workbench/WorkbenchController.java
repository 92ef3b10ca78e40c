/*
 * Maps each workbench command name to a web-layer method and returns the string that method
 * produces. Each handler builds a new web object per call and passes the request values through.
 * Only the delegation, xpages and mobile list commands add defaults for values the link leaves
 * out.
 */
package com.evvalio.apps.workbench;

import com.evvalio.apps.workbench.util.WorkbenchConfUtil;
import com.evvalio.apps.workbench.web.WorkbenchStartupConfigWeb;
import com.evvalio.apps.workbench.web.WorkbenchWeb;
import com.evvalio.apps.workbench.web.mobile.MobileListPageWeb;
import com.evvalio.apps.workbench.web.mobile.MobileWorkListWeb;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.bind.annotation.Param;

import java.util.HashMap;
import java.util.Map;

/**
 * 工作台的命令：通知、工作台导航、全文检索、门户扩展和移动端链接打开的页面
 */
@Controller
public class WorkbenchController {

	@Mapping("com.evvalio.apps.workbench_main_page")
	public String mainPage(UserContext me, String taskInstId, String boxName) {
		return new WorkbenchWeb().showWorkBenchContent(me, taskInstId, boxName);
	}

	@Mapping("com.evvalio.apps.workbench_task")
	public String task(UserContext me, int boxType, String boxName, String menuID, String groupName, int start, String taskInstId) {
		return new WorkbenchWeb().showTaskData(me, boxType, boxName, menuID, groupName, start, taskInstId);
	}

	@Mapping("com.evvalio.apps.workbench_startup_home_page")
	public String startupHomePage(UserContext me) {
		// The user context goes to both the constructor and toStartupPage.
		return new WorkbenchStartupConfigWeb(me).toStartupPage(me);
	}

	// 导航链接不带页码：委托列表从第1条起
	@Mapping("com.evvalio.apps.workbench_delegation_main")
	public String delegationMain(UserContext me, @Param(defaultValue = "1") int start) {
		return new WorkbenchWeb().getDelegationPage(me, start);
	}

	@Mapping("com.evvalio.apps.workbench_es_search")
	public String esSearch(String q) {
		return new WorkbenchWeb().openEsSearchPage(q);
	}

	@Mapping("com.evvalio.apps.workbench_es_search_apps")
	public String esSearchApps(String q) {
		return new WorkbenchWeb().openEsSearchAppsPage(q);
	}

	// 门户的常用分类链接不带类型：显示待办
	@Mapping("com.evvalio.apps.workbench_xpages")
	public String xpages(UserContext me, @Param(defaultValue = "todo") String type) {
		return new WorkbenchWeb().workbenchXPages(me, type);
	}

	@Mapping("com.evvalio.apps.workbench_mobile_apphome_page")
	public String mobileAppHomePage(UserContext me, RequestParams params) {
		return new MobileWorkListWeb(me).homePage(params);
	}

	@Mapping("com.evvalio.apps.workbench_mobile_process_start")
	public String mobileProcessStart(UserContext me, String processDefId) {
		return new WorkbenchWeb().startDelegationProcess(me, processDefId);
	}

	@Mapping("com.evvalio.apps.workbench_mobile_h5_list_page")
	public String mobileH5ListPage(UserContext me, RequestParams params) {
		// Copies the request parameters into a mutable map, so defaults can be added without
		// changing the request.
		Map<String, Object> paramMap = new HashMap<String, Object>(params.asMap());
		// 链接只带列表类型：从第一页开始，每页条数取工作台配置
		paramMap.putIfAbsent("start", 0);
		// Reads the page size from the workbench configuration on each call, and only when limit
		// is missing.
		paramMap.putIfAbsent("limit", new WorkbenchConfUtil().getWorkbenchConf().getPage());
		return new MobileListPageWeb().getMobileH5List(paramMap);
	}

	@Mapping("com.evvalio.apps.workbench_mobile_h5_batch_page")
	public String mobileH5BatchPage(UserContext me, RequestParams params) {
		return new MobileListPageWeb().batchCompletePage(me, params);
	}
}
