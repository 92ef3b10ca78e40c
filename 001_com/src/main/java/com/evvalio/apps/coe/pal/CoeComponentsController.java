/*
 * Backs shared UI pickers. The PAL repository tree is served by PALRepositoryTreeWeb, covering
 * child loading, search, shape lists, and file or shape data by id lists. The organization address
 * book tree is served by BPMOrgTreeWeb. Each handler creates its helper for the caller's
 * UserContext and returns the helper's string unchanged, so filtering and permission rules sit in
 * those helpers.
 */
package com.evvalio.apps.coe.pal;

import com.evvalio.apps.coe.pal.components.web.BPMOrgTreeWeb;
import com.evvalio.apps.coe.pal.components.web.PALRepositoryTreeWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * CoE项目中各种组件的控制类，也就是对外的业务方法
 * 
 *
 */
@Controller
public class CoeComponentsController {



	@Mapping("com.evvalio.apps.coe.pal_repository_tree_component_subjson")
	public String getPalRepositoryTreeData(UserContext uc, String wsId, String teamId, String pid, String categorys) {
		PALRepositoryTreeWeb web = new PALRepositoryTreeWeb(uc);
		// pid names the node whose children are loaded, and categorys limits which categories
		// appear. Both are passed unparsed.
		return web.getPalRepositoryTreeData(wsId, teamId, pid, categorys);
	}
	
	@Mapping("com.evvalio.apps.coe.pal_repository_tree_component_search")
	public String searchPalRepositoryTreeData(UserContext uc, String wsId, String teamId,String rootId, String categorys,String name) {
		PALRepositoryTreeWeb web = new PALRepositoryTreeWeb(uc);
		// Search is scoped under rootId rather than a single parent node, and matches by name.
		return web.searchPalRepositoryTreeData(wsId, teamId, rootId,categorys,name);
	}
	@Mapping("com.evvalio.apps.coe.pal_repository_tree_component_shapejson")
	public String getPalRepositoryShapeListById(UserContext uc, String id) {
		PALRepositoryTreeWeb web = new PALRepositoryTreeWeb(uc);
		// id selects the repository file whose shape list is returned.
		return web.getShapeListById(id);
	}
	
	@Mapping("com.evvalio.apps.coe.pal_repository_tree_component_file_query")
	public String getPalRepositoryDataByVersionIds(UserContext uc,String versionIds) {
		PALRepositoryTreeWeb web = new PALRepositoryTreeWeb(uc);
		// versionIds arrives as one string; its list format is set by PALRepositoryTreeWeb.
		return web.getPalRepositoryDataByVersionIds(versionIds);
	}
	@Mapping("com.evvalio.apps.coe.pal_repository_tree_component_file_shape_query")
	public String getPalRepositoryShapeDataByShapeIds(UserContext uc, String fileIds, String shapeIds) {
		PALRepositoryTreeWeb web = new PALRepositoryTreeWeb(uc);
		// fileIds and shapeIds also arrive as single strings and are interpreted by the helper.
		return web.getPalRepositoryShapeDataByShapeIds(fileIds, shapeIds);
	}
	
	/**
	 * 地址本组织树、地址树查询接口
	 * @param uc
	 * @param addressType 地址本类型，ADDRESS_TYPE_ORGANIZATION1：选中人员或者组织单元；ADDRESS_TYPE_ORGANIZATION2：选中人员、职务、角色、管理团队（查看选择的人员）；ADDRESS_TYPE_SCRIPT：地址本脚本；ADDRESS_TYPE_ORGWITHOUTCUSTOMER:只选中自己的上级以及子部门，不查询客户、邮件接收人、常用小组这类分组~
	 * @param pid 父节点ID
	 * @param parentType 父节点类型,ROOT、componet、catalog、role、principal、unit、customers、mailreceive、customersgroup、managementteam、other
	 * @param highSecurityFilter 高密过滤，默认值：unlimited（不排除）
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal_bpm_org_address_component_subjson")
	public String getBpmOrgAddressTreeData(UserContext uc,String addressType,String pid, String parentType,String highSecurityFilter) {
		BPMOrgTreeWeb web=new BPMOrgTreeWeb(uc);
		// The four values are passed as received; per the doc above, highSecurityFilter defaults
		// to unlimited in the helper when not restricted.
		return web.getBpmOrgAddressTreeData(addressType,pid, parentType,highSecurityFilter);
	}
	
}
