/*
 * Lists workspaces filtered by name, manager accounts and status, loading every workspace and
 * filtering in memory. Parameters are parsed first: nameMatchRule and status must each be empty or
 * one of two fixed words, otherwise an error is returned before anything is loaded. Each workspace
 * must pass the name test, then list every requested manager, then match the status code. The
 * workspaces that pass go to data, and their count goes to size.
 */
package com.evvalio.apps.coe.pal.aslp;

import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 查询include图库信息
 * 
 * 所有筛选条件均在内存中筛选
 * 
 *
 */
public class QueryWorkspaceList implements ASLP {

	@Meta(parameter = {
			"name:'name',required:false,allowEmpty:true,desc:'资产库名称'",
			"name:'nameMatchRule',required:false,allowEmpty:true,desc:'资产库名称匹配方式，like：模糊匹配，equals：完全匹配，无此参数或者为空则默认like'",
			"name:'managerUser',required:false,allowEmpty:true,desc:'资产库管理员，用户登录账号，多个则英文逗号分隔'",
			"name:'status',required:false,allowEmpty:true,desc:'资产库状态范围，stop：停用状态，active：启动状态，无此参数或者为空则查询全部'"
	})
    @Override
	public ResponseObject call(Map<String, Object> params) {
		
		/*
    	 *  校验
    	 */
		// 参数判空
		ResponseObject checkParams = AslpUtil.isParamsEmpty(params);
    	if(checkParams.isErr()) {
    		return checkParams;
    	}
    	// 传入参数检查
    	String name = (params.containsKey("name")) ?  params.get("name").toString() : null;
    	// A null or empty nameMatchRule falls through to like matching, because only the exact
    	// word equals switches to exact comparison.
    	String nameMatchRule = null;
    	if(params.containsKey("nameMatchRule")) {
    		nameMatchRule =  (String) params.get("nameMatchRule");
    		if(!(UtilString.isEmpty(nameMatchRule) || "like".equals(nameMatchRule) || "equals".equals(nameMatchRule))) {
    			return ResponseObject.newErrResponse().err("nameMatchRule参数值错误，值必须是'like'或'equals'!");
    		}
    	}
    	// -1 means no state filter. stop maps to state 1 and active to state 0. An empty status is
    	// treated as "all".
    	int status = -1;
    	if(params.containsKey("status")) {
    		String tmp =  params.get("status").toString();
    		if(!(UtilString.isEmpty(tmp) || "stop".equals(tmp) || "active".equals(tmp))) {
    			return ResponseObject.newErrResponse().err("status参数值错误，值必须是'stop'或'active'!");
    		} else {
    			if("stop".equals(tmp)) {
    				status = 1;
    			}
    			if("active".equals(tmp)) {
    				status = 0;
    			}
    		}
    	}
    	
    	/*
    	 * 处理managerUser多个情况
    	 */
    	Set<String> managerList = new HashSet<String>();
    	// Accounts are split on commas, empty pieces are dropped and duplicates are merged by the
    	// set; for example, "a,,b,a" yields {a, b}.
    	if(params.containsKey("managerUser")) {
    		String managerUser = params.get("managerUser").toString();
    		if(!UtilString.isEmpty(managerUser)) {
    			String[] tmpArr = managerUser.split(",");
    			for(String userId : tmpArr) {
    				if(!UtilString.isEmpty(userId)) {
    					managerList.add(userId);
    				}
    			}
    		}
    	}
    	
    	List<CoeWorkSpaceModel> list = new CoeWorkSpace().getInstanceAll();
    	int size = 0;
    	List<CoeWorkSpaceModel> result = new ArrayList<CoeWorkSpaceModel>();
    	if(!AslpUtil.isEmpty(list)) {
    		// Name test: an empty or absent name matches everything; under like, "Sales" matches
    		// "Sales East" by a case-sensitive contains, and under equals it matches only "Sales".
    		for(CoeWorkSpaceModel model: list) {
    			// 名称过滤
    			if(UtilString.isEmpty(name) || (!"equals".equals(nameMatchRule) && model.getWsName().contains(name))
    							|| ("equals".equals(nameMatchRule) && name.equals(model.getWsName()))) {
    				// 管理员（处理存在一次传入多个场景条件，要全部传入的admin包括）
    				if(managerList.size() > 0) {
    					// The admin field is split on commas, and every requested account must
    					// appear in it; one missing account skips the workspace.
    					String admins = model.getWsAdmin();
    					List<String> adminList = Arrays.asList(admins.split(","));
    					
    					boolean temp = true;
    					for(String userId: managerList) {
    						if(!adminList.contains(userId)) {
    							temp = false;
    							break;
    						}
    					}
    					if(!temp) {
    						continue;
    					}
    				}
    				// 状态
    				if(status == -1 || model.getWsState() == status) {
    					// size always equals the length of result, because both change only here.
    					result.add(model);
    					size++;
    				}
    			}
    		}
    	}
    	
    	ResponseObject ro = ResponseObject.newOkResponse();
    	ro.put("size", size);
    	ro.put("data", JSON.toJSON(result));
		return ro;
		
	}
}
