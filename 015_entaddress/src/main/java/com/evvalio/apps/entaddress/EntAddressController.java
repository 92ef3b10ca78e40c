package com.evvalio.apps.entaddress;

import com.evvalio.apps.entaddress.web.EntAddressWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.RequestParams;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.PortalAPI;

import net.sf.json.JSONObject;

/**
 * Every action builds a new EntAddressWeb from the caller's context, so no state is carried
 * between requests; the string it returns is the response body.
 */
@Controller
public class EntAddressController {
	
	/**
	 * 初始化页面
	 * @param me
	 * @param params
	 * @param sid
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_home")
	public String initContacts(UserContext me, RequestParams params,String sid) {
		EntAddressWeb web = new EntAddressWeb(me);
		return web.getEntAddressHome();
	}
	
	/**
	 * 加载组织家构树
	 * @param me
	 * @param params
	 * @param sid
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_loadtreedata")
	public String getOrgTreeData(UserContext me, RequestParams params,String sid){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.getOrgCompanyList().toString();
	}
	
	/**
	 * 根据组件id加载人员信息
	 * @param me
	 * @param companyId
	 * @param departmentId
	 * @param searchValue
	 * @param pyIndex
	 * @param containSubDept
	 * @param start
	 * @param limit
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_loaddata")
	public String findUserListBy(UserContext me,String companyId,String departmentId,
			String searchValue,String pyIndex,boolean containSubDept,int start,int limit){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.findUserListBy(companyId,departmentId,searchValue,pyIndex,containSubDept,start,limit);
	}
	
	/**
	 * load用户列表
	 * @param me
	 * @param companyId
	 * @param departmentId
	 * @param searchValue
	 * @param pyIndex
	 * @param containSubDept
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_loaddatauserlist")
	public String getEntAddressUserList(UserContext me,String companyId,String departmentId,
			String searchValue,String pyIndex,boolean containSubDept){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.getEntAddressListUser(companyId,departmentId,searchValue,pyIndex,containSubDept);
	}
	
	/** 
	 * 导出企业通讯录
	 * @param me
	 * @param companyId
	 * @param departmentId
	 * @param searchValue
	 * @param pyIndex
	 * @param containSubDept
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_exp")
	public String expEntAddress(UserContext me,String companyId,String departmentId,
			String searchValue,String pyIndex,boolean containSubDept){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.expEntAddress(companyId,departmentId,searchValue,pyIndex,containSubDept);
	}
	@Mapping("com.evvalio.apps.entaddress_print")//打印
	public String pointAddress(UserContext me,String companyId,String departmentId,
			String searchValue,String pyIndex,boolean containSubDept){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.pointEntAddress(companyId,departmentId,searchValue,pyIndex,containSubDept);
	}
	
	/**
	 * 更新信息
	 * @param me
	 * @param params
	 * @param userId
	 * @param mobile
	 * @param email
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_update")
	public String updateEntAddress(UserContext me,RequestParams params,String userId,String mobile,String email,String officeTel,String officeFax){
		// The edit check runs before anything is written, so a refused caller gets an error
		// response and no portal data is changed.
		if (!new EntAddressWeb(me).isEditable(userId)) {
			return ResponseObject.newErrResponse("无权修改其他用户信息").toString();
		}
		PortalAPI portalApi = SDK.getPortalAPI();
		// All four fields are sent as received, with none skipped, so a field left out of the
		// request is passed on as null.
		JSONObject data = new JSONObject();
		data.put("email", email); 
		data.put("mobile", mobile);
		data.put("officeFax", officeFax);
		data.put("officeTel", officeTel);
		// The update is applied to the context built from userId, not to the caller's own context
		// me.
		return portalApi.setUserInfo(UserContext.fromUID(userId),data);
	}
	
	/**
	 * 获取用户信息
	 * @param me
	 * @param params
	 * @param sid
	 * @param id
	 * @param userMapId
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_get")
	public String getEntAddressById(UserContext me,RequestParams params,String sid,String id,String userMapId){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.getUserModelById(id,userMapId);
	}
	/*******************企业人群管理者start*************************************/
	
	/**
	 * 获取企通管理者
	 * @param me
	 * @param params
	 * @param sid
	 * @param rangeId
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_get_entaddressmanager")
	public String getEntAddressManager(UserContext me,RequestParams params,String sid,String rangeId){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.getEntAddressManagerUser(rangeId);
	}
	
	/**
	 * 根据人员uid获取企通管理者
	 * @param me
	 * @param params
	 * @param sid
	 * @param principal
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_get_entaddressmanagerbyuid")
	public String getEntAddressByUid(UserContext me,RequestParams params,String sid,String principal){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.getEntAddressManagerUser(principal);
	}
	
	/**
	 * 保存企通管理者
	 * @param me
	 * @param params
	 * @param sid
	 * @param rangeId
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_save_entaddressmanager")
	public String saveEntAddressManager(UserContext me,RequestParams params,String sid,String rangeId,String rangeName,String rangeType,String principal){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.saveEntAddressManager(me,rangeId,rangeName,rangeType,principal);
	}
	
	/**
	 * 删除企通管理者
	 * @param me
	 * @param params
	 * @param sid
	 * @param rangeId
	 * @return
	 */
	@Mapping("com.evvalio.apps.entaddress_del_entaddressmanager")
	public String delEntAddressManager(UserContext me,RequestParams params,String sid,String rangeId,String rangeName,String rangeType,String principal){
		EntAddressWeb web = new EntAddressWeb(me);
		return web.delEntAddressManager(me,rangeId,principal);
	}
	/*******************企业人群管理者end*************************************/
	
	/**
	 * 删除文件
	 */
	@Mapping("com.actionisoft.apps.entaddress_comment_deletefile")
	public String getCommentAttachment(UserContext ctx,RequestParams params,String fileName){
		ResponseObject result = ResponseObject.newOkResponse();
        try {
			// The folder part of the path is always the caller's own UID under the app's "tmp"
			// profile and "imp" group, so fileName only selects the file name within that folder.
			DCContext dcc = new DCContext(ctx, DCProfileManager.getDCProfile("com.evvalio.apps.entaddress", "tmp"), 
					"com.evvalio.apps.entaddress", "imp", ctx.getUID(),fileName.toString());
			dcc.delete();
        } catch (Exception e) {
            // Any failure is returned as an error response carrying the exception message instead
            // of propagating.
            result.err(e.getMessage());
        }
        return result.toString();
	}
	
	/**
	 * 搜索按钮
	 */
	@Mapping("com.evvalio.apps.entaddress_load_userlist")
	public String getUserList(UserContext ctx, String term){
		EntAddressWeb web = new EntAddressWeb(ctx);
		return web.getUserList(term);
	}
}
