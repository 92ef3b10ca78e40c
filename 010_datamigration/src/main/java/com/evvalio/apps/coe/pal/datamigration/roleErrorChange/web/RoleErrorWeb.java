/*
 * Runs consistency checks between process models and the role diagrams bound to them, and offers a
 * matching update for each check that writes corrections through RolePALRepository. Every check
 * loads all models from workspaces in state 0. It groups the seven process method types by
 * versionId, keeping only groups with two or more entries, and indexes org.role models by their
 * ext2 text. Each process finds its roles by looking up the key "[org.role, <processId>]" in that
 * index. The get methods return sorted, numbered rows with a summary, and the update methods
 * repeat the same scan and send the collected changes to the DAO in one call.
 */
package com.evvalio.apps.coe.pal.datamigration.roleErrorChange.web;

import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dao.RolePALRepository;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto.RoleUseUpdateDTO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto.RoleVerUpdateDTO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.dto.RoleVersionIdUpdateDTO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo.RoleRelatedModelVO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo.RoleUseErrorVO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo.RoleVerErrorVO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo.RoleVersionIdErrorChildVO;
import com.evvalio.apps.coe.pal.datamigration.roleErrorChange.vo.RoleVersionIdErrorVO;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Each public method rescans the repository from scratch and shares no state with the others, so
 * an update sees the data as it is when called, not as an earlier report showed it.
 */
public class RoleErrorWeb extends ActionWeb{
	
	/**
	 * Kept so updateRoleMultiError can build a CoeDesignerWeb for the same user.
	 */
	UserContext _uc;
	
	public RoleErrorWeb(UserContext uc) {
		super(uc);
		_uc = uc;
	}
	
	/**
	 * Reports version groups whose bound roles carry more than one versionId. In such a group
	 * every process version becomes at least one row: one row per bound role, or a single row with
	 * blank role fields when the process has none. Example: a group of three processes, two of
	 * which each bind one role, where those roles have different versionIds, yields three rows,
	 * two of which count as needing a fix.
	 */
	public String getRoleVersionIdError() {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<RoleVersionIdErrorVO> errorList = new ArrayList<RoleVersionIdErrorVO>();
		
		List<PALRepositoryModel> allModelList = getAllModelList();
		Map<String,List<PALRepositoryModel>> versionIdModelMap = getProcessModelListMap(allModelList);
		// Only org.role models with a non-empty ext2 are indexed, grouped by the exact ext2 text;
		// a role whose ext2 is blank can never be matched to a process.
		Map<String,List<PALRepositoryModel>> roleExt2ModelMap = getRoleModelListMap(allModelList);
		
		// Reusable two-element key. List.toString renders it as "[org.role, <id>]", so a role
		// matches only when its ext2 is exactly that text, including the comma and space.
		List data = new ArrayList();
		data.add(0,"org.role");
		data.add(1,"");
		
		// 遍历每个版本组，找出versionID不一致的行，并保存到列表
		for(Entry<String, List<PALRepositoryModel>> entry : versionIdModelMap.entrySet()) {
			String versionId = entry.getKey(); // 版本号
			List<PALRepositoryModel> modelList = entry.getValue(); // 版本组下流程实体列表
			
			List<PALRepositoryModel> roleModelList = new ArrayList<PALRepositoryModel>(); // 流程版本组下所有角色
			Map<String,List<PALRepositoryModel>> processIdRoleModelMap = new HashMap<String,List<PALRepositoryModel>>(); // 流程版本组下每个流程包含的角色
			// One pass fills both the flat role list used for the group check and the per-process
			// map that the row-building loop reads later.
			for(PALRepositoryModel processModel : modelList) {
				// 根据 流程ID 在 扩展属性二 获取角色列表
				data.set(1, processModel.getId());
				String roleKey = data.toString(); // 该条流程会用到的角色的ext2，和roleExt2ModelMap的key对应
				
				if(roleExt2ModelMap.containsKey(roleKey)) {
					// 当前流程有用到角色
					roleModelList.addAll(roleExt2ModelMap.get(roleKey)); // 将绑定的角色添加到列表中（跟着流程版本走的过程中会出现重复引用）
					// The map stores the same list object held in the role index, not a copy;
					// afterwards it is only read.
					processIdRoleModelMap.put(processModel.getId(), roleExt2ModelMap.get(roleKey)); // 记录每个流程和角色的列表
				}
			}
			// 检查版本组下用到的角色versionID是否只有一个值
			Set<String> roleVerIdSet = roleModelList.stream().map(PALRepositoryModel::getVersionId).collect(Collectors.toSet());
			// Duplicate versionIds collapse in the set, so a group is flagged only when at least
			// two distinct values occur. A group with no bound roles gives an empty set and is
			// skipped.
			if(roleVerIdSet.size()>1) {
				// 存在versionID不是同一个值
				for(PALRepositoryModel processModel : modelList) {
					String processName = processModel.getName();
					String processId = processModel.getId();
					String processVerId = processModel.getVersionId();
					String processVer = VersionUtil.getVersionStrV(processModel.getVersion());
					
					// Rows are emitted for every member of a flagged group, including processes
					// whose own roles agree with each other.
					if(processIdRoleModelMap.containsKey(processId)) {
						// 当前流程有用到角色
						// 获取当前流程用到的角色列表
						List<PALRepositoryModel> roleModelList2 = processIdRoleModelMap.get(processId);
						// 遍历本条流程用到的角色
						for(PALRepositoryModel roleModel : roleModelList2) {
							String roleId = roleModel.getId();
							String roleName = roleModel.getName();
							String roleVerId = roleModel.getVersionId();
							String roleVer = VersionUtil.getVersionStrV(roleModel.getVersion());
							errorList.add(new RoleVersionIdErrorVO(processId, processName, processVerId, processVer, 
									roleId, roleName, roleVerId, roleVer));
						}
					}else {
						// 当前流程没有用到角色，依旧记录
						errorList.add(new RoleVersionIdErrorVO(processId, processName, processVerId, processVer, 
								"", "", "", ""));
					}
				}
			}
			
		}
		
		// 对数据排序
		int updateDataCount = 0;
		if(errorList.size()>0) {
			// 排序
			errorList.sort((a,b)->{
				// Orders rows by process versionId, then process id, then role versionId, so each
				// group's rows and each process's rows stay together before numbering.
				if(a.getProcessVersionId().equals(b.getProcessVersionId())) {
					if(a.getProcessId().equals(b.getProcessId())) {
						return a.getRoleVersionId().compareTo(b.getRoleVersionId());
					}else {
						return a.getProcessId().compareTo(b.getProcessId()); 
					}
				}else {
					return a.getProcessVersionId().compareTo(b.getProcessVersionId());
				}
			});
			
			// 填充序号
			for(int i=0; i<errorList.size(); i++) {
				// Numbers start at 1 and follow the sorted order.
				errorList.get(i).setNo(i+1);
				// 计数需要修改的数据量
				if(UtilString.isNotEmpty(errorList.get(i).getRoleId())) {
					// Only rows that carry a role count toward the fix total; rows for processes
					// without roles are reported, but the update only changes roles.
					updateDataCount++;
				}
			}
		}
		
		ro.put("list", errorList);
		ro.put("desc", "共有 "+errorList.size()+" 条错误数据，其中" + updateDataCount + "条数据需要修正（其他流程不存在角色图，不需要修正）");
		return ro.toString();
	}
	
	/**
	 * Fixes what getRoleVersionIdError flags by giving every role in a flagged group one shared
	 * versionId, then writes all changes in a single DAO call.
	 */
	public String updateRoleVersionIdError() {
		List<RoleVersionIdUpdateDTO> updateList = new ArrayList<RoleVersionIdUpdateDTO>();
		List<PALRepositoryModel> modifyList = new ArrayList<PALRepositoryModel>();
		
		List<PALRepositoryModel> allModelList = getAllModelList();
		Map<String,List<PALRepositoryModel>> versionIdModelMap = getProcessModelListMap(allModelList);
		Map<String,List<PALRepositoryModel>> roleExt2ModelMap = getRoleModelListMap(allModelList);
		
		List data = new ArrayList();
		data.add(0,"org.role");
		data.add(1,"");
		
		// 遍历每个版本组，找出versionID不一致的行，并保存到列表
		for(Entry<String, List<PALRepositoryModel>> entry : versionIdModelMap.entrySet()) {
			String versionId = entry.getKey(); // 版本号
			List<PALRepositoryModel> modelList = entry.getValue(); // 版本组下流程实体列表
			
			List<PALRepositoryModel> roleModelList = new ArrayList<PALRepositoryModel>(); // 流程版本组下所有角色
			Map<String,List<PALRepositoryModel>> processIdRoleModelMap = new HashMap<String,List<PALRepositoryModel>>(); // 流程版本组下每个流程包含的角色
			// This is the same matching pass as in getRoleVersionIdError; both must use the same
			// rule so that the update changes exactly what the report flagged.
			for(PALRepositoryModel processModel : modelList) {
				// 根据 流程ID 在 扩展属性二 获取角色列表
				data.set(1, processModel.getId());
				String roleKey = data.toString(); // 该条流程会用到的角色的ext2，和roleExt2ModelMap的key对应
				
				if(roleExt2ModelMap.containsKey(roleKey)) {
					// 当前流程有用到角色
					roleModelList.addAll(roleExt2ModelMap.get(roleKey)); // 将绑定的角色添加到列表中（跟着流程版本走的过程中会出现重复引用）
					processIdRoleModelMap.put(processModel.getId(), roleExt2ModelMap.get(roleKey)); // 记录每个流程和角色的列表
				}
			}
			// 检查版本组下用到的角色versionID是否只有一个值
			Set<String> roleVerIdSet = roleModelList.stream().map(PALRepositoryModel::getVersionId).collect(Collectors.toSet());
			// Uses the same flag rule as the report; a group whose roles share a single versionId
			// is left alone.
			if(roleVerIdSet.size()>1) {
				// 存在versionID不是同一个值
				
				// 选取此版本组的正确角色versionID
				List<PALRepositoryModel> roleList = new ArrayList<PALRepositoryModel>(); // 用于此版本组所有角色versionID统一修改
				// Target versionId for the whole group; it stays null until a process picks it or
				// the creation-date fallback does.
				String roleVerId = null; // 固定，此版本组所有角色versionID统一修改
				
				for(PALRepositoryModel processModel : modelList) {
					String processName = processModel.getName();
					String processId = processModel.getId();
					String processVerId = processModel.getVersionId();
					String processVer = VersionUtil.getVersionStrV(processModel.getVersion());
					
					if(processIdRoleModelMap.containsKey(processId)) {
						// 当前流程有用到角色
						// 获取当前流程用到的角色列表
						List<PALRepositoryModel> roleModelList2 = processIdRoleModelMap.get(processId);

						// roleList ends up holding the same roles as roleModelList, so it is
						// non-empty whenever the group was flagged.
						roleList.addAll(roleModelList2);
						
						// 如果当前流程ID与其versionID相同，则选用该流程第一个角色的versionID
						if(processId.equals(processVerId) && roleModelList2.size()>0) {
							// A process whose id equals its versionId supplies the target by
							// taking its first role's versionId. The loop does not stop there, so
							// if several processes qualify, the last one in list order wins. Lists
							// from the role index are never empty, so the size check always
							// passes.
							roleVerId = roleModelList2.get(0).getVersionId();
						}
					}
				}
				
				// 如果遍历完每个流程都没有选出角色versionID，则选取创建时间最早的角色versionID
				if(roleVerId==null) {
					// Fallback: sorts the group's roles by creation date, ascending, and takes the
					// earliest role's versionId. The sort reorders roleList in place, which only
					// changes the order of the update entries added below.
					roleList.sort((a,b)->{
						return a.getCreateDate().compareTo(b.getCreateDate());
					});
					// 默认使用创建时间最早	
					roleVerId = roleList.get(0).getVersionId();
				}
				
				// Every role in the group gets an update entry, including roles that already hold
				// the target versionId.
				if(roleVerId!=null) {
					for(PALRepositoryModel roleModel : roleList) {
						updateList.add(new RoleVersionIdUpdateDTO(roleModel.getId(),roleVerId));
					}
				}
			}
		}
		
		System.out.println("[开始]开始更新角色图VersionID");
		String msg = "没有角色需要更新";
		if(updateList.size()>0) {
			// The DAO is created only when there is something to write.
			RolePALRepository dao = new RolePALRepository();
			// All groups' changes go out together; the message reports the entry count only when
			// the DAO returns true.
			boolean result = dao.updateRoleVersionId(updateList);
			if(result) {
				msg = "已更新" + updateList.size() + "条角色版本ID";
			}else {
				msg = "更新角色版本ID失败";
			}
		}
		System.out.println("[提示]"+msg);
		
		System.out.println("[完成]完成更新角色图VersionID");
		// The reply is an ok response in both outcomes; success or failure shows only in the
		// message text.
		ResponseObject ro = ResponseObject.newOkResponse(msg);
		return ro.toString();
	}
	
	/**
	 * 获取所有正式工作空间下的所有模型实体
	 * @return 所有模型实体列表
	 */
	private List<PALRepositoryModel> getAllModelList(){
		List<PALRepositoryModel> allModelList = new ArrayList<PALRepositoryModel>();
		
		// 获取所有正式工作空间
		List<CoeWorkSpaceModel> wsList = new CoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
		// Keeps only workspaces whose state is 0; models in any other workspace never take part in
		// a check.
		wsList = wsList.stream().filter(e->e.getWsState()==0).collect(Collectors.toList());

		// 遍历每个工作空间获取模型列表并添加该列表到总体列表中
		for (CoeWorkSpaceModel ws : wsList) {
			// Each workspace is queried by its UUID. The combined list mixes process, role and
			// other models, and the two grouping helpers split it by method id.
			allModelList.addAll(PALRepositoryQueryAPIManager.getInstance().getPalRepositoryModelsByWsId(ws.getUUId()));
		}
		
		return allModelList;
	}
	
	/**
	 * 对所有流程实体按versionId分组，只返回包含多个实体的分组
	 * @param allModelList 所有实体列表
	 * @return versionId作为key, 流程版本实体列表作为value的Map
	 */
	private Map<String,List<PALRepositoryModel>> getProcessModelListMap(List<PALRepositoryModel> allModelList){
		// 由模型列表得到流程列表
		List<PALRepositoryModel> processList = allModelList.stream().filter(e ->{
			// Only these seven method ids count as processes; roles and every other model type are
			// dropped before grouping.
			return "process.bpmn2".equals(e.getMethodId()) || "process.epc".equals(e.getMethodId())
					||"process.evc".equals(e.getMethodId()) || "process.flowchart".equals(e.getMethodId())
					||"process.framework".equals(e.getMethodId()) || "process.scheme".equals(e.getMethodId())
					||"process.subprocess".equals(e.getMethodId());
		}).collect(Collectors.toList());
		// 流程列表按versionID成组
		Map<String,List<PALRepositoryModel>> versionIdModelMap = processList.stream().collect(Collectors.groupingBy(PALRepositoryModel::getVersionId));
		// 剔除只有一个流程实体的versionID分组
		versionIdModelMap.entrySet().removeIf(e->{
			List<PALRepositoryModel> list = e.getValue();
			// Single-version groups are dropped because a lone version has nothing to disagree
			// with, so every remaining group has at least two entries.
			return (list==null || list.isEmpty() || list.size()==1);
		});
		return versionIdModelMap;
	}
	
	/**
	 * 得到的列表只有角色类型，且包含关联流程
	 * @param allModelList 所有实体列表
	 * @return 以ext2作为key，以角色实体列表作为value
	 */
	private Map<String,List<PALRepositoryModel>> getRoleModelListMap(List<PALRepositoryModel> allModelList){
		// 获取所有角色模型
		List<PALRepositoryModel> roleList = allModelList.stream().filter(e -> "org.role".equals(e.getMethodId())).collect(Collectors.toList());
		// 角色按ext2分类，key为[org.role,流程id]，value为角色列表（包含所有版本）
		return roleList.stream().filter(e -> UtilString.isNotEmpty(e.getExt2())).collect(Collectors.groupingBy(PALRepositoryModel::getExt2));
	}
	
	
	
	
	/**
	 * 获取使用状态异常数据
	 * @return
	 */
	public String getRoleUseError() {
		// Reports pairs where a process version and one of its bound roles disagree on the in-use
		// flag, across every multi-version group. Unlike the versionId check there is no
		// group-level filter; a row is added only for each mismatching role.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<RoleUseErrorVO> errorList = new ArrayList<RoleUseErrorVO>();
		
		List<PALRepositoryModel> allModelList = getAllModelList();
		Map<String,List<PALRepositoryModel>> versionIdModelMap = getProcessModelListMap(allModelList);
		Map<String,List<PALRepositoryModel>> roleExt2ModelMap = getRoleModelListMap(allModelList);
		
		List data = new ArrayList();
		data.add(0,"org.role");
		data.add(1,"");
		
		// 遍历每个版本组，找出使用状态不一致的行，并保存到列表
		for(Entry<String, List<PALRepositoryModel>> entry : versionIdModelMap.entrySet()) {
			String versionId = entry.getKey(); // 版本号
			List<PALRepositoryModel> modelList = entry.getValue(); // 版本组下流程实体列表
			
			List<PALRepositoryModel> roleModelList = new ArrayList<PALRepositoryModel>(); // 流程版本组下所有角色
			Map<String,List<PALRepositoryModel>> processIdRoleModelMap = new HashMap<String,List<PALRepositoryModel>>(); // 流程版本组下每个流程包含的角色
			for(PALRepositoryModel processModel : modelList) {
				// 根据 流程ID 在 扩展属性二 获取角色列表
				data.set(1, processModel.getId());
				String roleKey = data.toString(); // 该条流程会用到的角色的ext2，和roleExt2ModelMap的key对应
				
				if(roleExt2ModelMap.containsKey(roleKey)) {
					// 当前流程有用到角色
					roleModelList.addAll(roleExt2ModelMap.get(roleKey)); // 将绑定的角色添加到列表中（跟着流程版本走的过程中会出现重复引用）
					processIdRoleModelMap.put(processModel.getId(), roleExt2ModelMap.get(roleKey)); // 记录每个流程和角色的列表
				}
			}
			// Every process of every remaining group is checked, not only groups with differing
			// role versionIds.
			for(PALRepositoryModel processModel : modelList) {
				String processName = processModel.getName();
				String processId = processModel.getId();
				String processVerId = processModel.getVersionId();
				String processVer = VersionUtil.getVersionStrV(processModel.getVersion());
				// The flag is turned into 是/否 text for display; the comparison below uses the
				// booleans themselves.
				String processUse = processModel.isUse()?"是":"否";
				
				if(processIdRoleModelMap.containsKey(processId)) {
					// 当前流程有用到角色
					// 获取当前流程用到的角色列表
					List<PALRepositoryModel> roleModelList2 = processIdRoleModelMap.get(processId);
					// 遍历本条流程用到的角色
					for(PALRepositoryModel roleModel : roleModelList2) {
						String roleId = roleModel.getId();
						String roleName = roleModel.getName();
						String roleVerId = roleModel.getVersionId();
						String roleVer = VersionUtil.getVersionStrV(roleModel.getVersion());
						String roleUse = roleModel.isUse()?"是":"否";
						
						// Only mismatching pairs become rows, so processes without roles, or whose
						// roles all match, do not appear.
						if(processModel.isUse() != roleModel.isUse()) {
							errorList.add(new RoleUseErrorVO(processId, processName, processVerId, processVer, processUse,
									roleId, roleName, roleVerId, roleVer, roleUse));
						}
					}
				}
			}
			
		}
		
		// 对数据排序
		if(errorList.size()>0) {
			// 排序
			errorList.sort((a,b)->{
				if(a.getProcessVersionId().equals(b.getProcessVersionId())) {
					if(a.getProcessId().equals(b.getProcessId())) {
						return a.getRoleVersionId().compareTo(b.getRoleVersionId());
					}else {
						return a.getProcessId().compareTo(b.getProcessId()); 
					}
				}else {
					return a.getProcessVersionId().compareTo(b.getProcessVersionId());
				}
			});
			
			// 填充序号
			for(int i=0; i<errorList.size(); i++) {
				errorList.get(i).setNo(i+1);;
			}
		}
		
		ro.put("list", errorList);
		ro.put("desc", "共有 "+errorList.size()+" 条错误数据");
		return ro.toString();
	}

	
	
	/**
	 * Repeats the getRoleUseError scan and sets each mismatching role's in-use flag to the
	 * process's value, sent as 1 for true and 0 for false.
	 */
	public String updateRoleUseError() {
		List<RoleUseUpdateDTO> updateList = new ArrayList<RoleUseUpdateDTO>();
		
		List<PALRepositoryModel> allModelList = getAllModelList();
		Map<String,List<PALRepositoryModel>> versionIdModelMap = getProcessModelListMap(allModelList);
		Map<String,List<PALRepositoryModel>> roleExt2ModelMap = getRoleModelListMap(allModelList);
		
		List data = new ArrayList();
		data.add(0,"org.role");
		data.add(1,"");
		
		// 遍历每个版本组，找出使用状态不一致的行，并保存到列表
		for(Entry<String, List<PALRepositoryModel>> entry : versionIdModelMap.entrySet()) {
			String versionId = entry.getKey(); // 版本号
			List<PALRepositoryModel> modelList = entry.getValue(); // 版本组下流程实体列表
			
			List<PALRepositoryModel> roleModelList = new ArrayList<PALRepositoryModel>(); // 流程版本组下所有角色
			Map<String,List<PALRepositoryModel>> processIdRoleModelMap = new HashMap<String,List<PALRepositoryModel>>(); // 流程版本组下每个流程包含的角色
			for(PALRepositoryModel processModel : modelList) {
				// 根据 流程ID 在 扩展属性二 获取角色列表
				data.set(1, processModel.getId());
				String roleKey = data.toString(); // 该条流程会用到的角色的ext2，和roleExt2ModelMap的key对应
				
				if(roleExt2ModelMap.containsKey(roleKey)) {
					// 当前流程有用到角色
					roleModelList.addAll(roleExt2ModelMap.get(roleKey)); // 将绑定的角色添加到列表中（跟着流程版本走的过程中会出现重复引用）
					processIdRoleModelMap.put(processModel.getId(), roleExt2ModelMap.get(roleKey)); // 记录每个流程和角色的列表
				}
			}
			for(PALRepositoryModel processModel : modelList) {
				String processName = processModel.getName();
				String processId = processModel.getId();
				String processVerId = processModel.getVersionId();
				String processVer = VersionUtil.getVersionStrV(processModel.getVersion());
				boolean processUse = processModel.isUse();
				
				if(processIdRoleModelMap.containsKey(processId)) {
					// 当前流程有用到角色
					// 获取当前流程用到的角色列表
					List<PALRepositoryModel> roleModelList2 = processIdRoleModelMap.get(processId);
					// 遍历本条流程用到的角色
					for(PALRepositoryModel roleModel : roleModelList2) {
						String roleId = roleModel.getId();
						String roleName = roleModel.getName();
						String roleVerId = roleModel.getVersionId();
						String roleVer = VersionUtil.getVersionStrV(roleModel.getVersion());
						boolean roleUse = roleModel.isUse();
						
						if(processUse != roleUse) {
							// The process side is the reference: the role is changed, never the
							// process.
							updateList.add(new RoleUseUpdateDTO(roleId,processUse?1:0));
						}
						
					}
				}
			}
			
		}
		
		System.out.println("[开始]开始更新角色图使用状态");
		String msg = "没有角色需要更新";
		if(updateList.size()>0) {
			RolePALRepository dao = new RolePALRepository();
			// One DAO call carries every change; the message gives the entry count on true and a
			// failure text otherwise.
			boolean result = dao.updateRoleUse(updateList);
			if(result) {
				msg = "已更新" + updateList.size() + "条角色使用状态";
			}else {
				msg = "更新角色使用状态失败";
			}
		}
		System.out.println("[提示]"+msg);
		System.out.println("[完成]完成更新角色图使用状态");
		ResponseObject ro = ResponseObject.newOkResponse(msg);
		return ro.toString();
	}
	
	
	/**
	 * 获取 流程和角色的版本一致性异常数据
	 * @return
	 */
	public String getRoleVerError() {
		// Reports process/role pairs whose version strings differ. Both sides go through
		// VersionUtil.getVersionStrV, so raw versions that format to the same text count as equal.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<RoleVerErrorVO> errorList = new ArrayList<RoleVerErrorVO>();
		
		List<PALRepositoryModel> allModelList = getAllModelList();
		Map<String,List<PALRepositoryModel>> versionIdModelMap = getProcessModelListMap(allModelList);
		Map<String,List<PALRepositoryModel>> roleExt2ModelMap = getRoleModelListMap(allModelList);
		
		List data = new ArrayList();
		data.add(0,"org.role");
		data.add(1,"");
		
		// 遍历每个版本组，找出version不一致的行，并保存到列表
		for(Entry<String, List<PALRepositoryModel>> entry : versionIdModelMap.entrySet()) {
			String versionId = entry.getKey(); // 版本号
			List<PALRepositoryModel> modelList = entry.getValue(); // 版本组下流程实体列表
			
			List<PALRepositoryModel> roleModelList = new ArrayList<PALRepositoryModel>(); // 流程版本组下所有角色
			Map<String,List<PALRepositoryModel>> processIdRoleModelMap = new HashMap<String,List<PALRepositoryModel>>(); // 流程版本组下每个流程包含的角色
			for(PALRepositoryModel processModel : modelList) {
				// 根据 流程ID 在 扩展属性二 获取角色列表
				data.set(1, processModel.getId());
				String roleKey = data.toString(); // 该条流程会用到的角色的ext2，和roleExt2ModelMap的key对应
				
				if(roleExt2ModelMap.containsKey(roleKey)) {
					// 当前流程有用到角色
					roleModelList.addAll(roleExt2ModelMap.get(roleKey)); // 将绑定的角色添加到列表中（跟着流程版本走的过程中会出现重复引用）
					processIdRoleModelMap.put(processModel.getId(), roleExt2ModelMap.get(roleKey)); // 记录每个流程和角色的列表
				}
			}
			// Every bound role of every process in each group is compared; nothing is filtered at
			// group level.
			for(PALRepositoryModel processModel : modelList) {
				String processName = processModel.getName();
				String processId = processModel.getId();
				String processVerId = processModel.getVersionId();
				String processVer = VersionUtil.getVersionStrV(processModel.getVersion());
				
				if(processIdRoleModelMap.containsKey(processId)) {
					// 当前流程有用到角色
					// 获取当前流程用到的角色列表
					List<PALRepositoryModel> roleModelList2 = processIdRoleModelMap.get(processId);
					// 遍历本条流程用到的角色
					for(PALRepositoryModel roleModel : roleModelList2) {
						String roleId = roleModel.getId();
						String roleName = roleModel.getName();
						String roleVerId = roleModel.getVersionId();
						String roleVer = VersionUtil.getVersionStrV(roleModel.getVersion());
						
						
						// The comparison is on the formatted strings, not on the raw version
						// values.
						if(!processVer.equals(roleVer)) {
							errorList.add(new RoleVerErrorVO(processId, processName, processVerId, processVer,
									roleId, roleName, roleVerId, roleVer));
						}
					}
				}
			}
			
		}
		
		// 对数据排序
		if(errorList.size()>0) {
			// 排序
			errorList.sort((a,b)->{
				if(a.getProcessVersionId().equals(b.getProcessVersionId())) {
					if(a.getProcessId().equals(b.getProcessId())) {
						return a.getRoleVersionId().compareTo(b.getRoleVersionId());
					}else {
						return a.getProcessId().compareTo(b.getProcessId()); 
					}
				}else {
					return a.getProcessVersionId().compareTo(b.getProcessVersionId());
				}
			});
			
			// 填充序号
			for(int i=0; i<errorList.size(); i++) {
				errorList.get(i).setNo(i+1);;
			}
		}
		
		ro.put("list", errorList);
		ro.put("desc", "共有 "+errorList.size()+" 条错误数据");
		return ro.toString();
	}
	
	/**
	 * Repeats the getRoleVerError scan and, for each mismatching role, queues the process's
	 * version as the role's new version, then writes all entries in one DAO call.
	 */
	public String updateRoleVerError() {
		List<RoleVerUpdateDTO> updateList = new ArrayList<RoleVerUpdateDTO>();
		
		List<PALRepositoryModel> allModelList = getAllModelList();
		Map<String,List<PALRepositoryModel>> versionIdModelMap = getProcessModelListMap(allModelList);
		Map<String,List<PALRepositoryModel>> roleExt2ModelMap = getRoleModelListMap(allModelList);
		
		List data = new ArrayList();
		data.add(0,"org.role");
		data.add(1,"");
		
		// 遍历每个版本组，找出version不一致的行，并保存到列表
		for(Entry<String, List<PALRepositoryModel>> entry : versionIdModelMap.entrySet()) {
			String versionId = entry.getKey(); // 版本号
			List<PALRepositoryModel> modelList = entry.getValue(); // 版本组下流程实体列表
			
			List<PALRepositoryModel> roleModelList = new ArrayList<PALRepositoryModel>(); // 流程版本组下所有角色
			Map<String,List<PALRepositoryModel>> processIdRoleModelMap = new HashMap<String,List<PALRepositoryModel>>(); // 流程版本组下每个流程包含的角色
			for(PALRepositoryModel processModel : modelList) {
				// 根据 流程ID 在 扩展属性二 获取角色列表
				data.set(1, processModel.getId());
				String roleKey = data.toString(); // 该条流程会用到的角色的ext2，和roleExt2ModelMap的key对应
				
				if(roleExt2ModelMap.containsKey(roleKey)) {
					// 当前流程有用到角色
					roleModelList.addAll(roleExt2ModelMap.get(roleKey)); // 将绑定的角色添加到列表中（跟着流程版本走的过程中会出现重复引用）
					processIdRoleModelMap.put(processModel.getId(), roleExt2ModelMap.get(roleKey)); // 记录每个流程和角色的列表
				}
			}
			
			for(PALRepositoryModel processModel : modelList) {
				String processName = processModel.getName();
				String processId = processModel.getId();
				String processVerId = processModel.getVersionId();
				String processVer = VersionUtil.getVersionStrV(processModel.getVersion());
				
				if(processIdRoleModelMap.containsKey(processId)) {
					// 当前流程有用到角色
					// 获取当前流程用到的角色列表
					List<PALRepositoryModel> roleModelList2 = processIdRoleModelMap.get(processId);
					// 遍历本条流程用到的角色
					for(PALRepositoryModel roleModel : roleModelList2) {
						String roleId = roleModel.getId();
						String roleName = roleModel.getName();
						String roleVerId = roleModel.getVersionId();
						String roleVer = VersionUtil.getVersionStrV(roleModel.getVersion());
						
						
						if(!processVer.equals(roleVer)) {
							// The raw getVersion() value is queued, not the formatted string that
							// the comparison used.
							updateList.add(new RoleVerUpdateDTO(roleId, processModel.getVersion()));
						}
					}
				}
			}
			
		}
		
		System.out.println("[开始]开始更新角色图使用状态");
		String msg = "没有角色需要更新";
		if(updateList.size()>0) {
			RolePALRepository dao = new RolePALRepository();
			// On true the message gives the number of queued entries; otherwise it reports a
			// failure.
			boolean result = dao.updateRoleVer(updateList);
			if(result) {
				msg = "已更新" + updateList.size() + "条角色使用状态";
			}else {
				msg = "更新角色使用状态失败";
			}
		}
		System.out.println("[提示]"+msg);
		System.out.println("[完成]完成更新角色图版本号");
		ResponseObject ro = ResponseObject.newOkResponse(msg);
		return ro.toString();
	}
	
	
	
	/**
	 * 获取 流程下有多个角色的流程数据
	 * @return
	 */
	public String getRoleMultiError() {
		// Lists processes whose ext2 key matches more than one role model, one row per role. Each
		// row is enriched with the role's relation lists, creator, modifier and formatted times.
		// updateRoleMultiError accepts role ids like those shown here.
		ResponseObject ro = ResponseObject.newOkResponse();
		List<RoleVersionIdErrorChildVO> errorList = new ArrayList<RoleVersionIdErrorChildVO>();
		
		List<PALRepositoryModel> allModelList = getAllModelList();
		Map<String,List<PALRepositoryModel>> versionIdModelMap = getProcessModelListMap(allModelList);
		Map<String,List<PALRepositoryModel>> roleExt2ModelMap = getRoleModelListMap(allModelList);
		
		List data = new ArrayList();
		data.add(0,"org.role");
		data.add(1,"");
		
		// 遍历每个版本组，找出用到多个角色的流程，并保存到列表
		for(Entry<String, List<PALRepositoryModel>> entry : versionIdModelMap.entrySet()) {
			String versionId = entry.getKey(); // 版本号
			List<PALRepositoryModel> modelList = entry.getValue(); // 版本组下流程实体列表
			
			List<PALRepositoryModel> roleModelList = new ArrayList<PALRepositoryModel>(); // 流程版本组下所有角色
			Map<String,List<PALRepositoryModel>> processIdRoleModelMap = new HashMap<String,List<PALRepositoryModel>>(); // 流程版本组下每个流程包含的角色
			for(PALRepositoryModel processModel : modelList) {
				// 根据 流程ID 在 扩展属性二 获取角色列表
				data.set(1, processModel.getId());
				String roleKey = data.toString(); // 该条流程会用到的角色的ext2，和roleExt2ModelMap的key对应
				
				if(roleExt2ModelMap.containsKey(roleKey)) {
					// 当前流程有用到角色
					roleModelList.addAll(roleExt2ModelMap.get(roleKey)); // 将绑定的角色添加到列表中（跟着流程版本走的过程中会出现重复引用）
					processIdRoleModelMap.put(processModel.getId(), roleExt2ModelMap.get(roleKey)); // 记录每个流程和角色的列表
				}
			}
			for(PALRepositoryModel processModel : modelList) {
				String processName = processModel.getName();
				String processId = processModel.getId();
				String processVerId = processModel.getVersionId();
				String processVer = VersionUtil.getVersionStrV(processModel.getVersion());
				
				if(processIdRoleModelMap.containsKey(processId)) {
					// 当前流程有用到角色
					// 获取当前流程用到的角色列表
					List<PALRepositoryModel> roleModelList2 = processIdRoleModelMap.get(processId);
					// A process bound to exactly one role is not reported; only two or more roles
					// under the same key produce rows.
					if(roleModelList2.size()>1) {
						// 遍历本条流程用到的角色
						for(PALRepositoryModel roleModel : roleModelList2) {
							String roleId = roleModel.getId();
							String roleName = roleModel.getName();
							String roleVerId = roleModel.getVersionId();
							String roleVer = VersionUtil.getVersionStrV(roleModel.getVersion());
							// Two relation queries run for each listed role, so the cost grows
							// with the number of duplicated roles.
							List<RoleRelatedModelVO> activeRelationList = getActiveRelationListByRole(roleId); // 主动关联
							List<RoleRelatedModelVO> passiveRelationList = getPassiveRelationListByRole(roleId); // 被动关联
							
							
							RoleVersionIdErrorChildVO vo = new RoleVersionIdErrorChildVO(processId, processName, processVerId, processVer,
									roleId, roleName, roleVerId, roleVer);
							vo.setActiveRelationCount(activeRelationList.size());
							vo.setPassiveRelationCount(passiveRelationList.size());
							vo.setActiveRelationList(activeRelationList);
							vo.setPassiveRelationList(passiveRelationList);
							vo.setCreateUser(roleModel.getCreateUser());
							vo.setUpdateUser(roleModel.getModifyUser());
							vo.setCreateTime(UtilDate.datetimeFormat24(roleModel.getCreateDate()));
							vo.setUpdateTime(UtilDate.datetimeFormat24(roleModel.getModifyDate()));
							errorList.add(vo);
						}
					}
				}
			}
			
		}
		
		// 对数据排序
		if(errorList.size()>0) {
			// 排序
			errorList.sort((a,b)->{
				if(a.getProcessVersionId().equals(b.getProcessVersionId())) {
					if(a.getProcessId().equals(b.getProcessId())) {
						return a.getRoleVersionId().compareTo(b.getRoleVersionId());
					}else {
						return a.getProcessId().compareTo(b.getProcessId()); 
					}
				}else {
					return a.getProcessVersionId().compareTo(b.getProcessVersionId());
				}
			});
			
			// 填充序号
			for(int i=0; i<errorList.size(); i++) {
				// Colouring runs after sorting because it relies on each process's rows being
				// adjacent.
				errorList.get(i).setNo(i+1);;
			}
			// 填充颜色
			setTableRowColor(errorList);
		}
		
		ro.put("list", errorList);
		ro.put("desc", "共有 "+errorList.size()+" 条错误数据");
		return ro.toString();
	}
	
	/**
	 * Gives every row of one process the same background and moves to the next of ten colours
	 * whenever the process id changes. Rows must already be sorted so that one process's rows are
	 * contiguous; otherwise a process split across the list would get more than one colour.
	 */
	private void setTableRowColor(List<RoleVersionIdErrorChildVO> errorList) {
		final List<String> BG_COLORS = Arrays.asList(
      "#FFEBEE", // 浅红
      "#F1F8E9", // 浅绿
      "#E3F2FD", // 浅蓝
      "#EDE7F6", // 浅紫
      "#E8F5E9", // 浅青
      "#FFF3E0", // 浅橙
      "#E0F7FA", // 浅蓝绿
      "#FCE4EC", // 浅粉
      "#E8EAF6", // 浅靛蓝
      "#F9FBE7"  // 浅黄绿
    );
		
		String prevGroup = null;
    // Starts at -1 so the first group lands on index 0.
    int colorIndex = -1;
    
    for (RoleVersionIdErrorChildVO item : errorList) {
      String currentGroup = item.getProcessId();
      
      if (!currentGroup.equals(prevGroup)) {
          // Wraps with modulo: processes A, A, B, C get colours 0, 0, 1, 2, and the eleventh
          // distinct process reuses colour 0. prevGroup starts as null, so the first row always
          // advances.
          colorIndex = (colorIndex + 1) % BG_COLORS.size(); // 循环使用颜色
          prevGroup = currentGroup;
      }
      
      item.setColor(BG_COLORS.get(colorIndex));
    }
	}
	
	/**
	 * Builds rows for the relation records found by passing the role id as the fourth query
	 * argument, with every other filter null. Each row names the file that holds the relation.
	 */
	private List<RoleRelatedModelVO> getPassiveRelationListByRole(String roleId){
		List<DesignerShapeRelationModel> list = new DesignerShapeRelationDao().query(null, null, null, roleId, null);
		
		List<RoleRelatedModelVO> result = new ArrayList<RoleRelatedModelVO>();
		for(DesignerShapeRelationModel model : list) {
			String fileId = model.getFileId();
			String fileName = model.getFileId();
			// The display name falls back to the raw file id when the cache has no model for it.
			PALRepositoryModel m = PALRepositoryCache.getCache().get(fileId);
			if(m!=null) {
				fileName = m.getName();
			}
			
			// A shape text is shown only when its matching shape id is non-empty, and is blank
			// otherwise.
			RoleRelatedModelVO vo = new RoleRelatedModelVO(UtilString.isNotEmpty(model.getRelationShapeId())?model.getRelationShapeText():"", model.getRelationShapeId(),
					fileName,UtilString.isNotEmpty(model.getShapeId())?model.getShapeText():"", model.getFileId(), model.getRelationShapeId());
			
			result.add(vo);
		}
		return result;
	}
	/**
	 * Builds rows for the relation records stored on the role itself, looked up with the role id
	 * as the file id, and names the model each relation points to.
	 */
	private List<RoleRelatedModelVO> getActiveRelationListByRole(String roleId){
		List<DesignerShapeRelationModel> list = new DesignerShapeRelationDao().getModelListByFileId(roleId);
		
		List<RoleRelatedModelVO> result = new ArrayList<RoleRelatedModelVO>();
		for(DesignerShapeRelationModel model : list) {
			String relationFileId = model.getRelationFileId();
			String relationShapeId = model.getRelationShapeId();
			String fileName = model.getRelationFileId();
			
			// An empty relation shape id means the whole model is linked, so the related id is
			// looked up as a versionId rather than as a model id.
			if(UtilString.isEmpty(relationShapeId)) {
				// 全图关联
				List<PALRepositoryModel> mList = PALRepositoryCache.getByVersionId(relationFileId);
				for(PALRepositoryModel m : mList) {
					// Takes the name of an in-use version from that group. If several versions are
					// in use, the last in list order wins; if none is, the raw id stays as the
					// name.
					if(m.isUse()) {
						fileName = m.getName();
					}
				}
			}else {
				// A shape-level link points at one model id, which is read straight from the
				// cache, with the raw id as the fallback name.
				PALRepositoryModel m = PALRepositoryCache.getCache().get(relationFileId);
				if(m!=null) {
					fileName = m.getName();
				}
			}
			
			// Texts are blank when their shape id is empty; the last field is the relation shape
			// id, as in the passive list.
			RoleRelatedModelVO vo = new RoleRelatedModelVO(UtilString.isNotEmpty(model.getShapeId())?model.getShapeText():"", model.getShapeId(),
					fileName,UtilString.isNotEmpty(model.getRelationShapeId())?model.getRelationShapeText():"", model.getRelationFileId(), model.getRelationShapeId());
			result.add(vo);
		}
		return result;
	}
	
	/**
	 * Deletes the role models whose ids arrive as a JSON array of strings. Every non-blank id is
	 * checked against the cache before anything is deleted, so one unknown id aborts the whole
	 * request with nothing removed.
	 */
	public String updateRoleMultiError(String delRoleData) {
		JSONArray array = JSONArray.parseArray(delRoleData);
		// Error replies are serialized through toJSONObject().toJSONString(), while the success
		// reply uses toString().
		if(array==null) {
			return ResponseObject.newErrResponse("删除数据格式错误").toJSONObject().toJSONString();
		}
		
		if(array.size()==0) {
			return ResponseObject.newErrResponse("删除数据为空").toJSONObject().toJSONString();
		}
		
		List<PALRepositoryModel> list = new ArrayList<PALRepositoryModel>();
		
		for(int i=0; i<array.size(); i++) {
			String roleId = array.getString(i);
			// Blank entries are skipped rather than rejected, so an array of only blank strings
			// passes validation and deletes nothing.
			if(UtilString.isNotEmpty(roleId)) {
				PALRepositoryModel model = PALRepositoryCache.getCache().get(roleId);
				if(model==null) {
					return ResponseObject.newErrResponse("删除数据不存在，角色ID："+roleId).toJSONObject().toJSONString();
				}else {
					list.add(model);
				}
			}
		}
		
		// The designer web is built with the user context kept in _uc.
		CoeDesignerWeb web = new CoeDesignerWeb(_uc);
		for(PALRepositoryModel model : list) {
			String fileId = model.getId();
			String name = model.getName();
			// Each role is deleted through the designer's version delete, with its workspace id
			// and a null second argument. The returned text is only printed, so a failed delete
			// does not stop the remaining ones.
			String result = web.deletePalDesignerVersion(model.getWsId(), null, model.getId());
			System.out.println("删除角色数据："+name+"，角色ID："+fileId+"，删除结果："+ result);
		}
		
		// Returned once the loop finishes, whatever the individual delete results were.
		return ResponseObject.newOkResponse("删除成功").toString();
	}
}
