/*
 * Static helpers for a process-file repository. They turn stored codes into localized labels, and
 * they read and maintain correlation records that link repository models to engine process
 * definitions. They also copy one model's relations, properties, special attributes and
 * attachments onto a new model, move legacy key-value properties into correlation records, compare
 * two versions of a model into readable change lines, and build attribute, path, permission and
 * category data for the UI. Most methods read shared caches keyed by model id or by versionId, and
 * models that share a versionId are treated as versions of one file, with isUse marking the one in
 * use. Correlation state is read from CoeProcessLevelCorrelateCache and ProcessDefCache, while
 * inserts and deletes go through CoeProcessLevelCorrelateDao. The longer workflows live in nested
 * helper classes created per call, so PlRepositoryVersionCompare's definition cache lasts for a
 * single comparison.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.cooperation.CoeCooperationAPIManager;
import com.evvalio.apps.coe.pal.cooperation.cache.CooperationCache;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeGroupModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.output.util.OutputWordUtil;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelNoCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelCorrelateDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelSystemNameDaoFactory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositorySpecialPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.web.CoeDesignerWeb;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelSystemNameModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryShapeAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositorySpecialPropertyModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.upfile.dao.UpFileDao;
import com.evvalio.apps.coe.pal.pal.repository.upfile.model.UpfileModel;
import com.evvalio.apps.coe.pal.pal.repository.upfile.web.UpfileWeb;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpace;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.pal.ws.web.VersionUtil;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.database.RowMapper;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.SSOUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.ExceptionUtil;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.evvalio.sdk.local.api.AppAPI;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Raw Map values read from CoeProcessLevelNoCache are cast per entry, which is why unchecked and
 * rawtypes warnings are suppressed for the class.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CoeProcessLevelUtil {
	/**
	 * 流程文件基础默认的属性（名称，分类）
	 */
	public static JSONArray getAllDefaultAttrData(){
		// Each call builds a fresh array of two descriptors: PLNAME, which is editable, and
		// PLMETHODID, which is readonly. Both have an empty value and default and attrSource
		// "default", so a caller can fill in values without affecting other callers.
		JSONArray attrData = new JSONArray();
		JSONObject nameObj = new JSONObject();
		nameObj.put("type", "string");
		nameObj.put("readonly", false);
		nameObj.put("id", "PLNAME");
		nameObj.put("label", "名称");
		nameObj.put("value", "");
		nameObj.put("default", "");
		nameObj.put("attrSource", "default");
		attrData.add(nameObj);
		JSONObject methodObj = new JSONObject();
		methodObj.put("type", "string");
		methodObj.put("readonly", true);
		methodObj.put("id", "PLMETHODID");
		methodObj.put("label", "分类");
		methodObj.put("value", "");
		methodObj.put("default", "");
		methodObj.put("attrSource", "default");
		attrData.add(methodObj);
		return attrData;
	}
	// Maps a lifecycle code from 0 to 6 to a label from the module's i18n resources, and any other
	// number yields "". Null or "" is replaced by "-1", which matches no branch, so it also yields
	// "".
	public static String getPlM(String plMId) {
		String plMName = "";
		if (plMId == null || plMId.equals(""))
			plMId = "-1";
		// Only this parse trims, so " 2 " resolves to code 2. A blank string such as "  " passes
		// the empty check, trims to "" and makes parseInt throw NumberFormatException, and so does
		// any non-numeric text.
		int tplMId = Integer.parseInt(plMId.trim());
		if (tplMId == 0) {
			plMName = I18nRes.findValue("com.evvalio.apps.coe.pal", "规划");
		} else if (tplMId == 1) {
			plMName = I18nRes.findValue("com.evvalio.apps.coe.pal", "梳理");
		} else if (tplMId == 2) {
			plMName = I18nRes.findValue("com.evvalio.apps.coe.pal", "设计");
		} else if (tplMId == 3) {
			plMName = I18nRes.findValue("com.evvalio.apps.coe.pal", "实施");
		} else if (tplMId == 4) {
			plMName = I18nRes.findValue("com.evvalio.apps.coe.pal", "测试");
		} else if (tplMId == 5) {
			plMName = I18nRes.findValue("com.evvalio.apps.coe.pal", "运行");
		} else if (tplMId == 6) {
			plMName = I18nRes.findValue("com.evvalio.apps.coe.pal", "暂停");
		}
		return plMName;
	}
	// Codes 0 to 3 map to execution-type labels and other values return "", so callers can show
	// the result directly without a null check.
	public static String getPlExecType(int plExecType) {
		String plExecTypeName = "";
		if (plExecType == 0) {
			plExecTypeName = I18nRes.findValue("com.evvalio.apps.coe.pal", "未执行");
		} else if (plExecType == 1) {
			plExecTypeName = I18nRes.findValue("com.evvalio.apps.coe.pal", "制度执行");
		} else if (plExecType == 2) {
			plExecTypeName = I18nRes.findValue("com.evvalio.apps.coe.pal", "部分系统执行");
		} else if (plExecType == 3) {
			plExecTypeName = I18nRes.findValue("com.evvalio.apps.coe.pal", "完全系统执行");
		}
		return plExecTypeName;
	}

	// 0 and 1 select the two process-level labels, and anything else gives "".
	public static String getPlIsBottom(int plType) {
		String PlIsBottomName = "";
		if (plType == 0) {
			PlIsBottomName = I18nRes.findValue("com.evvalio.apps.coe.pal", "高层流程");
		} else if (plType == 1) {
			PlIsBottomName = I18nRes.findValue("com.evvalio.apps.coe.pal", "底层流程");
		}
		return PlIsBottomName;
	}

	// Reads the complete system-name list through the DAO on every call. The overload below takes
	// a list the caller has already loaded, which suits resolving many ids in a loop. Returns the
	// localized fallback label when no entry's UUId matches.
	public static String getSystemName(String sysId) {
		List<CoeProcessLevelSystemNameModel> list = CoeProcessLevelSystemNameDaoFactory.createCoeProcessLevelSystemName().getCoeProcessLevelSystemName();
		String sysName = I18nRes.findValue("com.evvalio.apps.coe.pal", "无系统支撑");
		// "" is replaced by "-1", so it matches only an entry whose UUId is literally "-1". A null
		// sysId fails on equals here.
		if (sysId.equals(""))
			sysId = "-1";
		for (CoeProcessLevelSystemNameModel coeProcessLevelSystemNameModel : list) {
			if (coeProcessLevelSystemNameModel.getUUId().equals(sysId)) {
				sysName = coeProcessLevelSystemNameModel.getName();
				break;
			}
		}
		return sysName;
	}

	// Matching is exact and case-sensitive on the hex text, so "#fff" or "#FFFFFF" return "" even
	// though "#FFF" is recognised.
	public static String getPlColor(String color) {
		String PlColorName = "";
		if ("#FFF".equals(color)) {
			PlColorName = I18nRes.findValue("com.evvalio.apps.coe.pal", "白色");
		} else if ("#FF99CC".equals(color)) {
			PlColorName = I18nRes.findValue("com.evvalio.apps.coe.pal", "粉红色");
		} else if ("#FBEC89".equals(color)) {
			PlColorName = I18nRes.findValue("com.evvalio.apps.coe.pal", "黄色");
		} else if ("#5BC0DE".equals(color)) {
			PlColorName = I18nRes.findValue("com.evvalio.apps.coe.pal", "浅蓝色");
		} else if ("#BEBEC5".equals(color)) {
			PlColorName = I18nRes.findValue("com.evvalio.apps.coe.pal", "浅灰色");
		} else if ("#999".equals(color)) {
			PlColorName = I18nRes.findValue("com.evvalio.apps.coe.pal", "灰色");
		}
		return PlColorName;
	}

	// Same lookup as the one-argument version, but over the supplied list. The first matching UUId
	// wins because the loop breaks.
	public static String getSystemName(String sysId, List<CoeProcessLevelSystemNameModel> list) {
		String sysName = I18nRes.findValue("com.evvalio.apps.coe.pal", "无系统支撑");
		if (sysId.equals(""))
			sysId = "-1";
		for (CoeProcessLevelSystemNameModel coeProcessLevelSystemNameModel : list) {
			if (coeProcessLevelSystemNameModel.getUUId().equals(sysId)) {
				sysName = coeProcessLevelSystemNameModel.getName();
				break;
			}
		}
		return sysName;
	}

	// Looks up the per-workspace map of model uuid to number string in CoeProcessLevelNoCache.
	// Returns "0" when the workspace has no map or the uuid has no entry.
	@SuppressWarnings("static-access")
	public static String getProcessLevelNoByUUId(String uuid, String wsId) {
		String plNo = "0";
		Map map = CoeProcessLevelNoCache.getInstance()
				.getCoeProcessModelListByWsUUid(wsId);
		if (map != null) {
			plNo = map.get(uuid) == null ? "0" : (String) map.get(uuid);
		}
		return plNo;
	}

	// Reorders models into the key order of their workspace's number map, taking the workspace
	// from the first element. Keys are compared with versionId, only the first matching model per
	// key is taken, and a model whose versionId is not a key is dropped. With keys [v2, v1] and
	// models with versionIds v1, v2 and v3, the result holds the v2 model and then the v1 model.
	// Empty input or a missing map gives an empty list, not the input.
	public static List<PALRepositoryModel> getListByProcessLevelPlNo(List<PALRepositoryModel> list) {
		List<PALRepositoryModel> newList = new ArrayList<PALRepositoryModel>();
		if(list.size() > 0) {
			String wsUUId = list.get(0).getWsId();
			@SuppressWarnings("static-access")
			Map map = CoeProcessLevelNoCache.getInstance().getCoeProcessModelListByWsUUid(wsUUId);
			if(map != null) {
				// 遍历流程编号，使流程编号的排序在list中的排序与list的排序一致
				Iterator it = map.keySet().iterator();
				while(it.hasNext()) {
					String uuid = (String) it.next();
					for(PALRepositoryModel coe : list) {
						if(uuid.equals(coe.getVersionId())) {
							newList.add(coe);
							break;
						}
					}
				}
			}
		}
		return newList;
	}

	// Loads the model from the DAO rather than the cache. Models whose method is not
	// "process.bpmn2" return false without a file check. For the rest, the result is whether
	// filePath + id + ".png" exists. The path is built before the method check, so the model must
	// exist.
	public static boolean hasImg(String uuid) {
		PALRepositoryModel model = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		String pathname = model.getFilePath() + model.getId() + ".png";
		if (!"process.bpmn2".equals(model.getMethodId())) {
			return false;
		}
		UtilFile utilF = new UtilFile(pathname);
		return utilF.exists();
	}
	
	// True for correlation states 0 and 1 of queryCorrelateType, meaning a record exists and is
	// either not of type 1, or of type 1 and correlated. No record (-1) and assigned-but-unlinked
	// (2) both give false.
	public static boolean hasAssigned(String uuid) {
		int result = queryCorrelateType(uuid);
		return result==0 || result==1;
	}
	
	// Looks at every version sharing the model's versionId. Returns true as soon as one has a
	// type-1 correlation record that is not correlated, the same state queryCorrelateType reports
	// as 2. An empty uuid, or a uuid missing from the cache, gives false.
	public static boolean hasMarked(String uuid){
		if(UtilString.isEmpty(uuid)){
			return false;
		}
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if(plModel==null){
			return false;
		}
		List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(plModel.getVersionId());
		for(PALRepositoryModel p:list){
			CoeProcessLevelCorrelateModel model = CoeProcessLevelCorrelateCache.getCache().get(p.getId());
			if(model==null){
				continue;
			}else if(model.getCorrelateType()==1 && !model.isCorrelate()){
				return true;
			}
		}		
		return false;
	}

	// For an assigned model, loads the correlation rows of the whole versionId from the DAO.
	// Returns the id of the first cached definition whose version number equals ver, skipping rows
	// whose definition is no longer cached. Returns "" when nothing matches or the model is not
	// assigned.
	public static String getProcessDefIdByVer(String appId, String uuid, int ver) {
		if (hasAssigned(uuid)) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
			List<CoeProcessLevelCorrelateModel> list = new CoeProcessLevelCorrelateDao()
					.getModelListByPlVersionId(model.getVersionId());
			for (CoeProcessLevelCorrelateModel cModel : list) {
				ProcessDefinition definition = ProcessDefCache.getInstance().get(cModel.getPlAwsId());
				if (definition == null) {
					continue;
				} else if (definition.getVersionNo() == ver) {
					return definition.getId();
				}
			}
		}
		return "";
	}

	// The existence check is requested, so a non-empty id means the definition was in
	// ProcessDefCache during the query, and its appId is read from there. Unlinked models give "".
	public static String getAppId(String uuid) {
		String result = "";
		String processDefId = PALRepositoryQueryAPIManager.getInstance().queryBpmsProcessDefIdByPalId(uuid,true);
		if(!UtilString.isEmpty(processDefId)){
			result = ProcessDefCache.getInstance().get(processDefId).getAppId();
		}
		return result;
	}
	
	// Same search as getProcessDefIdByVer, but returns the matching definition itself, or null,
	// instead of an id.
	public static ProcessDefinition getProcessDefinition(String appId, String uuid, int ver) {
		if (hasAssigned(uuid)) {
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
			List<CoeProcessLevelCorrelateModel> list = new CoeProcessLevelCorrelateDao()
					.getModelListByPlVersionId(model.getVersionId());
			for (CoeProcessLevelCorrelateModel cModel : list) {
				ProcessDefinition definition = ProcessDefCache.getInstance().get(cModel.getPlAwsId());
				if (definition == null) {
					continue;
				} else if (definition.getVersionNo() == ver) {
					return definition;
				}
			}
		}
		return null;
	}
	/**
	 * 根据bpms的processDefId记录关联关系的PL流程对象
	 */
	public static CoeProcessLevelCorrelateModel queryCorrelateModelyPlAwsId(String plAwsId){
		return new CoeProcessLevelCorrelateDao().queryCorrelateModelyPlAwsId(plAwsId);
	}
	// Returns the rows the DAO finds for a definition version id, as opposed to the single-row
	// lookup by definition id above.
	public static List<CoeProcessLevelCorrelateModel> queryCorrelateModelsyPlAwsId(String plAwsVersionId){
		return new CoeProcessLevelCorrelateDao().queryCorrelateModelsyPlAwsId(plAwsVersionId);
	}
	// The checks run from cheapest to most specific: the model must be cached, must use method
	// "process.bpmn2", must have a cached correlation record, and that record must be correlated.
	// With checkBpmsExist the linked definition must also still be in ProcessDefCache; without it,
	// a stale link still counts as correlated.
	public static boolean isCorrelateBpms(String uuid,boolean checkBpmsExist) {
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if(plModel==null){
			return false;
		}
		if (!"process.bpmn2".equals(plModel.getMethodId())) {
			return false;
		}
		CoeProcessLevelCorrelateModel model = CoeProcessLevelCorrelateCache.getCache().get(uuid);
		if (model == null) {
			return false;
		}
		if(model.isCorrelate()){
			if(checkBpmsExist){
				if(ProcessDefCache.getInstance().get(model.getPlAwsId())!=null){
					return true;
				}else{
					return false;
				}
			}else{
				return true;
			}
		}
		return false;
	}
	// Applies the same gates as isCorrelateBpms in the same order. Returns the linked definition
	// id (plAwsId) instead of true, and "" for each failing case, so a change to one method's
	// rules belongs in the other as well.
	public static String queryBpmsProcessDefIdByPalId(String uuid,boolean checkBpmsExist) {
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if(plModel==null){
			return "";
		}
		if (!"process.bpmn2".equals(plModel.getMethodId())) {
			return "";
		}
		CoeProcessLevelCorrelateModel model = CoeProcessLevelCorrelateCache.getCache().get(uuid);
		if (model == null) {
			return "";
		}
		if(model.isCorrelate()){
			if(checkBpmsExist){
				if(ProcessDefCache.getInstance().get(model.getPlAwsId())!=null){
					return model.getPlAwsId();
				}else{
					return "";
				}
			}else{
				return model.getPlAwsId();
			}
		}
		return "";
	}

	// Reads plId, processDefId and processDefVersionId from the JSON. Deletes the correlation rows
	// stored for the model's versionId, then inserts one type-1 correlated row for this version.
	// Returns the DAO insert result, or 0 when plId is not cached, in which case nothing is
	// deleted.
	public static int coePalNoDistributionInsert(JSONObject object) {
		String plId = object.getString("plId");
		String processDefId = object.getString("processDefId");
		String processDefVersionId = object.getString("processDefVersionId");
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);
		int result = 0;
		if (plModel != null) {
			CoeProcessLevelCorrelateDao dao = new CoeProcessLevelCorrelateDao();
			dao.deleteByPlVersionId(plModel.getVersionId());
			CoeProcessLevelCorrelateModel correlateModel = new CoeProcessLevelCorrelateModel();
			correlateModel.setPlId(plModel.getId());
			correlateModel.setWsId(plModel.getWsId());
			correlateModel.setPlVersionId(plModel.getVersionId());
			correlateModel.setPlAwsId(processDefId);
			correlateModel.setPlAwsVersionid(processDefVersionId);
			correlateModel.setCorrelateType(1);
			correlateModel.setCorrelate(true);
			correlateModel.setExt1("");
			correlateModel.setExt1("");
			correlateModel.setExt1("");
			correlateModel.setExt1("");
			// ext1 becomes "show" only when the folder-management switch isPalManage is on, and
			// otherwise stays "".
			if (isPalManage()) {
				correlateModel.setExt1("show");
			}
			result = dao.insert(correlateModel);
		}
		return result;
	}

	// An empty versionId selects the rows of getCoePalNoDistributionList; otherwise only those of
	// that versionId are selected. The list is turned into a JSONArray by serializing and
	// reparsing with fastjson, which yields plain JSON objects. A null or empty list gives an
	// empty array.
	public static JSONArray getCoePalNoDistributionJSONByVersionId(String versionId) {
		List<CoeProcessLevelCorrelateModel> list;
		if(UtilString.isEmpty(versionId)){
			list = new CoeProcessLevelCorrelateDao().getCoePalNoDistributionList();
		}else{
			list = new CoeProcessLevelCorrelateDao().getCoePalNoDistributionListByVersionId(versionId);
		}
		
		JSONArray result = new JSONArray();
		if (list != null && list.size() > 0) {
			result = JSONArray.parseArray(JSON.toJSONString(list));
		}
		return result;
	}
	
	// Wraps the single cached model in a list. If uuid is not cached the list holds null, which
	// deleteInvalidCorrelate skips, returning "".
	public static String correlateResourceCheck(String uuid) {
		List<PALRepositoryModel> models = new ArrayList<>();
		models.add((PALRepositoryModel) PALRepositoryCache.getCache().get(uuid));
		return deleteInvalidCorrelate(models);
	}
	// Checks each non-null "process.bpmn2" model and collects the names of those whose stale
	// correlations were removed. Names are comma-joined with the trailing comma cut: models A and
	// B give "A,B", and none gives "".
	public static String deleteInvalidCorrelate(List<PALRepositoryModel> models) {
		StringBuffer invalidCorrelate = new StringBuffer();
		for (int i = 0; i < models.size(); i++) {
			PALRepositoryModel model = models.get(i);
			if(model!=null){
				if (!"process.bpmn2".equals(model.getMethodId())) {
					continue;
				} else {
					boolean delInvalidCorrelate = deleteInvalidCorrelate(model.getId());
					if(delInvalidCorrelate){
						invalidCorrelate.append(model.getName()+",");
					}
				}
			}
		}
		return invalidCorrelate.length()>0?invalidCorrelate.substring(0,invalidCorrelate.length()-1):"";
	}
	
	// Walks every version sharing the model's versionId. If any correlated record points at a
	// definition missing from ProcessDefCache, the correlation rows of that whole versionId are
	// deleted, including rows of other versions that were still valid, and the deleted count is
	// logged. Returns whether a stale link was found, and false for an uncached uuid.
	public static boolean deleteInvalidCorrelate(String uuid) {
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		boolean flag = false;
		if(plModel!=null){
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(plModel.getVersionId());
			for(PALRepositoryModel m:list){
				CoeProcessLevelCorrelateModel model = CoeProcessLevelCorrelateCache.getCache().get(m.getId());
				if(model==null){
					continue;
				}else if (model.isCorrelate()) {
					if (ProcessDefCache.getInstance().get(model.getPlAwsId()) == null) {
						flag = true;
					}
				}
			}
			if(flag){
				int r = new CoeProcessLevelCorrelateDao().deleteByPlVersionId(plModel.getVersionId());
				SDK.getLogAPI().consoleInfo("[删除]BPMS关联到PAL的流程在BPMS端被删除，关联关系自动删除，删除数据条数["+r+"]条，流程versionId：" + plModel.getVersionId());
			}
		}
		return flag;
	}
	// Result codes: -1 means no record for this uuid, 0 a record whose type is not 1, 1 a type-1
	// correlated record, and 2 a type-1 record that is not correlated. Only the record of this
	// exact version is consulted, unlike hasMarked, which scans all versions.
	public static int queryCorrelateType(String uuid) {
		int result = -1;
		CoeProcessLevelCorrelateModel model = CoeProcessLevelCorrelateCache.getCache().get(uuid);
		if (model != null) {
			if (model.getCorrelateType() == 1) {
				if (!model.isCorrelate()) {
					return 2;// 已分配未关联
				} else {
					result = 1;// 已关联
				}
			} else {
				result = 0;// 未分配
			}
		}
		return result;
	}

	// Returns null for an uncached uuid. For a model correlated with an existing definition, the
	// list is built from the versionId's correlation rows. Each row's model is loaded through the
	// DAO and its version is set to the linked definition's version number, and rows lacking a
	// model or a cached definition are skipped. Otherwise the cached versions of the versionId are
	// returned as they are.
	public static List<PALRepositoryModel> queryPalRepositoryModelsByPalId(String uuid){
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if(model==null){
			return null;
		}
		if(isCorrelateBpms(uuid,true)){
			List<PALRepositoryModel> palModels = new ArrayList<PALRepositoryModel>();
			List<CoeProcessLevelCorrelateModel> list = new CoeProcessLevelCorrelateDao().getModelListByPlVersionId(model.getVersionId());
			PALRepository palDao = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
			for(CoeProcessLevelCorrelateModel cModel:list){
				// The cast is needed because setVersion is called on PALRepositoryModelImpl.
				PALRepositoryModelImpl palModel = (PALRepositoryModelImpl) palDao.getInstance(cModel.getPlId());
				ProcessDefinition definition = ProcessDefCache.getInstance().get(cModel.getPlAwsId());
				if ((palModel == null)||(definition == null)) {
					continue;
				} else {
					palModel.setVersion(definition.getVersionNo());
					palModels.add(palModel);
				}
			}
			return palModels;
		}else{
			return PALRepositoryCache.getByVersionId(model.getVersionId());
		}
	}
	// Single-model form. When the model is correlated with an existing definition, the DAO model
	// gets the definition's version number, or null is returned if either is missing; otherwise
	// the cached model is returned, possibly null.
	public static PALRepositoryModel queryPalRepositoryModelByPalId(String uuid){
		if(isCorrelateBpms(uuid,true)){
			PALRepository palDao = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
			PALRepositoryModelImpl palModel = (PALRepositoryModelImpl) palDao.getInstance(uuid);
			// The cached correlation record is non-null here, because isCorrelateBpms returned
			// true only after finding it.
			ProcessDefinition definition = ProcessDefCache.getInstance().get(CoeProcessLevelCorrelateCache.getCache().get(uuid).getPlAwsId());
			if ((palModel == null)||(definition == null)) {
				return null;
			} else {
				palModel.setVersion(definition.getVersionNo());
				return palModel;
			}
		}else{
			return (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		}
	}
	// mapNewUUID maps shape ids in the old model's diagram to the matching new shape ids. It
	// decides which shape-level relations and attachments follow the copy.
	public static void copyRepositoryProperty(PALRepositoryModel oldModel,PALRepositoryModel newModel,Map<String,String> mapNewUUID, UserContext _uc) {
		new CopyRepositoryProperty().copyRepositoryProperty(oldModel, newModel, mapNewUUID, _uc);
	}
	
// Copies data attached to a model onto its copy in four steps: relations, file properties, special
// attributes, then attachments. Each step reads the rows of the old id and inserts new rows with
// fresh ids under the new id.
private static class CopyRepositoryProperty{	
	public void copyRepositoryProperty(PALRepositoryModel oldModel,PALRepositoryModel newModel,Map<String,String> mapNewUUID, UserContext _uc) {
		//关系
		updateRelation(oldModel.getId(), newModel.getId(), mapNewUUID);
		//文件属性
		updateFileProperty(oldModel.getId(), newModel.getId());
		//特殊属性
		updateSpecialAttr(newModel.getWsId(),oldModel.getId(), newModel.getId());
		//附件
		updateFile(oldModel.getId(), newModel.getId(), mapNewUUID, _uc);
	}

	/**
	 * Finds the old model's attachment rows and rewrites each one in place into a copy, with a new
	 * uuid, the new model id, a remapped shape id and the current time, then copies its stored
	 * file. The rows are inserted in one batch; if that fails, the copied files are deleted again
	 * so storage matches the table.
	 */
	private void updateFile(String oldUUID, String newUUID, Map<String, String> mapNewUUID, UserContext _uc) {
		UpfileWeb upfileWeb = new UpfileWeb(_uc);
		UpFileDao upFileDao = new UpFileDao();
		StringBuffer sqlWhere = new StringBuffer();
		List<DCContext> dcContexts = new ArrayList<DCContext>();
		
		sqlWhere.append(" and PALREPOSITORYID = '").append(oldUUID).append("'");
		List<UpfileModel> search = upFileDao.search(sqlWhere.toString());
		if(search!=null && search.size()>0)
		{
			for(int i=0;i<search.size();i++)
			{
				//复制dc文件
				DCContext oldDcContext = upfileWeb.getDCContext(search.get(i));
				// The old context was taken just above, before these mutations, because the same
				// row object is then rewritten to describe the copy. Shape ids not in the map are
				// kept, which covers file-level attachments.
				if(mapNewUUID.containsKey(search.get(i).getShape_uuid()))
				{
					search.get(i).setShape_uuid(mapNewUUID.get(search.get(i).getShape_uuid()));
				}
				search.get(i).setUuid(UUIDGener.getUUID());
				search.get(i).setPl_uuid(newUUID);
				search.get(i).setCreateTime(new Timestamp(System.currentTimeMillis()));
				// Built from the rewritten row, so it describes the copy rather than the source.
				DCContext newDcContext = upfileWeb.getDCContext(search.get(i));
				dcContexts.add(newDcContext);
				DCUtil.copyDCFile(oldDcContext, newDcContext);
			}
			boolean result = upFileDao.batchInsert(search);
			// On a failed batch insert the files copied above are removed, skipping any null
			// context.
			if(!result && dcContexts!=null && dcContexts.size()>0)
			{
				for(int i=0;i<dcContexts.size();i++)
				{
					if(dcContexts.get(i) != null)
					{
						dcContexts.get(i).delete();
					}
				}
			}
		} 
	}

	/**
	 * Re-inserts each special property of the old model in the workspace under the new model id
	 * with a fresh record id, one insert per row.
	 */
	private void updateSpecialAttr(String wsId,String oldUUID, String newUUID) {
		PALRepositorySpecialPropertyDao dao = new PALRepositorySpecialPropertyDao();
		List<PALRepositorySpecialPropertyModel> list =  dao.getSpecialPropertysByPlid(wsId, oldUUID);
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				PALRepositorySpecialPropertyModel model = list.get(i);
				model.setId(UUIDGener.getUUID());
				model.setPlId(newUUID);
				dao.insert(model);
			}
		}
	}

	/**
	 * Loads the old model's properties, passing "" as the second argument, then retargets each
	 * loaded object to the new model with a fresh id and inserts them in one batch. The batch call
	 * is made even when the list is empty.
	 */
	private void updateFileProperty(String oldUuid, String newUuid) {
		PALRepositoryPropertyDao repositoryPropertyDao = new PALRepositoryPropertyDao();
		List<PALRepositoryPropertyModel> oldPropertyList = repositoryPropertyDao.getPropertysByPlid(oldUuid, "");
		List<PALRepositoryPropertyModel> newPropertyList = new ArrayList<PALRepositoryPropertyModel>();
		if(oldPropertyList != null && oldPropertyList.size() > 0)
		{
			for(PALRepositoryPropertyModel propertyModel : oldPropertyList)
			{
				propertyModel.setPlId(newUuid);
				propertyModel.setId(UUIDGener.getUUID());
				newPropertyList.add(propertyModel);
			}
		}
		repositoryPropertyDao.batchInsert(newPropertyList);
	}

	/**
	 * Handles each relation row of the old file. For process methods, rows with an excluded attrId
	 * are skipped. Rows on a shape present in mapNewUUID are copied onto the new shape id.
	 * File-level rows, which have an empty shapeId, are copied only when they name a
	 * relationFileId. Shape-level rows whose shape is not in the map are dropped.
	 */
	private void updateRelation(String olduuid,String uuId,Map<String, String> mapNewUUID) {
		DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
		List<DesignerShapeRelationModel> oldModelList = dao.getModelListByFileId(olduuid);
		for (DesignerShapeRelationModel oldModel : oldModelList) {
			// The new model is read from the cache for every row, so it must already be cached
			// before copying starts, or getMethodId fails.
			PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuId);
			String methodId = model.getMethodId();
			// Both tests are substring checks on comma-joined literals. For example, methodId
			// "process.epc" with attrId "role" is skipped, as is any methodId and attrId pair that
			// each occur inside those strings.
			if ("process.bpmn2,process.epc".contains(methodId) && "Process_performance_metrics,role".contains(oldModel.getAttrId())) {
				continue;
			}
			if(mapNewUUID.containsKey(oldModel.getShapeId()))
			{
				DesignerShapeRelationModel newModel = new DesignerShapeRelationModel();
				newModel.setId(UUIDGener.getUUID());
				newModel.setFileId(uuId);
				newModel.setShapeId(mapNewUUID.get(oldModel.getShapeId()));
				newModel.setShapeText(oldModel.getShapeText());
				newModel.setAttrId(oldModel.getAttrId());
				newModel.setRelationFileId(oldModel.getRelationFileId());
				newModel.setRelationShapeId(oldModel.getRelationShapeId());
				newModel.setRelationShapeText(oldModel.getRelationShapeText());
				dao.insert(newModel);
			}else if(UtilString.isEmpty(oldModel.getShapeId()))
			{
				if(!UtilString.isEmpty(oldModel.getRelationFileId()))
				{
					DesignerShapeRelationModel newModel = new DesignerShapeRelationModel();
					newModel.setId(UUIDGener.getUUID());
					newModel.setFileId(uuId);
					newModel.setShapeId("");
					newModel.setShapeText("");
					newModel.setAttrId(oldModel.getAttrId());
					newModel.setRelationFileId(oldModel.getRelationFileId());
					newModel.setRelationShapeId(oldModel.getRelationShapeId());
					newModel.setRelationShapeText(oldModel.getRelationShapeText());
					dao.insert(newModel);
				} 
			}
		}
	}
}
	
	// Runs the correlation data repair and the legacy property transfer in a fresh
	// UpdateCorrelateData instance.
	public static void updateCorrelateData() {
		new UpdateCorrelateData().updateCorrelateData();
	}

// Migrates in two phases. First, updateCorrelate fills in plVersionId on existing rows, or deletes
// rows whose model is gone. Then the property transfer turns legacy "mark_" and "link_" properties
// into correlation rows and deletes those properties. Each phase logs how many rows it handled.
private static class UpdateCorrelateData{
    private void updateCorrelateData() {
        updateCorrelate();
        transferPropertyToCorrelate();
    }

    private void transferPropertyToCorrelate() {
        transferCoeMarkDistributionData();
        transferCoeMarkDistributedData();
    }

    /**
     * Handles "link_<rid>" properties whose value is a definition id, and a link whose definition
     * is gone creates nothing. If the definition's app and versionId have a single version, one
     * correlated row is inserted for the in-use model of rid. With several versions, the lowest is
     * linked directly and each higher one gets a new repository version linked to it. After that,
     * updateStateOfVersionUuid and updateUseStateOfVersionUuid are applied. Every visited rid is
     * queued for deletion.
     */
    private void transferCoeMarkDistributedData() {
        CoeProcessLevelCorrelateDao dao = new CoeProcessLevelCorrelateDao();
        Set<String> deletePlRids = new HashSet<String>();
        Map<String, String> map = CoePropertyUtil.getPropertysValue2("PROPERTYKEY like 'link_%'", null);
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        int count = 0;
        StringBuilder sbBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            String key = entry.getKey();
            // "link_app_" keys share the "link_" prefix but are skipped here. Their rid is still
            // cleaned up by deleteCoePropertyData when the matching "link_" key is handled.
            if (key.contains("link_app_")) {
                continue;
            }
            // Strips the five-character "link_" prefix, so "link_r1" gives rid "r1".
            String plRid = key.substring(5, key.length());
            String processDefId = entry.getValue();
            ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);
            if (definition == null) {
                // 关联数据建立后，BPMS数据删除了，则数据也删除，不转移数据
            } else {
                List<ProcessDefinition> processDeflist = ProcessDefCache.getInstance().getListOfProcessVersion(
                        definition.getAppId(), definition.getVersionId());
                if (processDeflist != null) {
                    // With one version, count is not incremented; only the extra versions created
                    // below are counted.
                    if (processDeflist.size() == 1) {
                        PALRepositoryModel plModel = getCoeProcessLevelModelByRid(plRid);
                        if(plModel!=null){
                            insert(dao,plModel,definition);
                        }
                    } else {
                        PALRepositoryModel plModel = getCoeProcessLevelModelByRid(plRid);
                        if (plModel != null) {
                            // Sorts ascending by version number, so index 0 is the lowest version
                            // and receives the direct row.
                            Collections.sort(processDeflist, new Comparator<ProcessDefinition>() {

                                @Override
                                public int compare(ProcessDefinition o1, ProcessDefinition o2) {
                                    return o1.getVersionNo() - o2.getVersionNo();
                                }
                            });
                            CoeDesignerWeb web = null;
                            for (int i = 0; i < processDeflist.size(); i++) {
                                ProcessDefinition pDefinition = processDeflist.get(i);
                                if (i == 0) {
                                    insert(dao, plModel, pDefinition);
                                } else {
                                    if (web == null) {
                                        // Created lazily, once, with the "admin" user context, and
                                        // reused for the remaining versions.
                                        web = new CoeDesignerWeb(UserContext.fromUID("admin"));
                                    }
                                    // Each later definition version gets its own new repository
                                    // version correlated with it. The new model's name and version
                                    // string are then looked up through the definition id for the
                                    // log.
                                    web.createNewCorrelateProcessVersion(plModel.getId(), pDefinition.getId(), 1);
                                    count++;
                                    String plId = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(pDefinition.getId());
                                    sbBuilder.append(
                                            PALRepositoryCache.getCache().get(plId).getName() + VersionUtil.getVersionStrV(((PALRepositoryModel) PALRepositoryCache.getCache().get(plId)).getVersion())).append(",");
                                }
                            }
                            PALRepository repository = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
                            String versionId = plModel.getVersionId();
                            String uuid = plModel.getId();
                            // A "use_<rid>" property naming a definition still in the cache moves
                            // the in-use marker to the model linked to that definition. Otherwise
                            // the base model of rid is used.
                            String useProcessDefId = CoePropertyUtil.getPropertyValue("use_" + plRid);
                            if (!UtilString.isEmpty(useProcessDefId) && (ProcessDefCache.getInstance().get(useProcessDefId) != null)) {
                                uuid = PALRepositoryQueryAPIManager.getInstance().queryPlIdByPlAwsId(useProcessDefId);
                            }
                            repository.updateStateOfVersionUuid(versionId);
                            repository.updateUseStateOfVersionUuid(uuid);

                        }
                    }
                }
            }
            // Reached whether or not a row was created, so links to deleted definitions are
            // cleaned up too.
            deletePlRids.add(plRid);

        }
        deleteCoePropertyData(deletePlRids);
        SDK.getLogAPI().consoleInfo("PAL与BPMS关联流程[已分配]数据转移[" + count + "]条");
        if(count>0)
        SDK.getLogAPI().consoleInfo("PAL与BPMS关联流程[已分配]数据转移流程详情[" + (sbBuilder.length() > 0?sbBuilder.substring(0, sbBuilder.length() - 1):"") + "]");
    }

    /**
     * Handles "mark_<rid>" properties, read with default "0". For each rid that still has an
     * in-use model in an in-use workspace, one type-1 row that is not correlated is inserted,
     * which is the assigned-but-unlinked state. Every visited rid is queued for deletion.
     */
    private void transferCoeMarkDistributionData() {
        Set<String> deletePlRids = new HashSet<String>();
        Map<String, String> map = CoePropertyUtil.getPropertysValue2("PROPERTYKEY like 'mark_%'", "0");
        Iterator<String> iterator = map.keySet().iterator();
        CoeProcessLevelCorrelateDao dao = new CoeProcessLevelCorrelateDao();
        int count = 0;
        StringBuilder sbBuilder = new StringBuilder();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Same five-character prefix strip as for "link_", so "mark_r1" gives "r1".
            String plRid = key.substring(5, key.length());
            PALRepositoryModel plModel = getCoeProcessLevelModelByRid(plRid);
            if (plModel != null) {
                insert(dao,plModel,null);
                count++;
                sbBuilder.append(plModel.getName()+VersionUtil.getVersionStrV(plModel.getVersion())).append(",");
            }
            deletePlRids.add(plRid);
        }
        deleteCoePropertyData(deletePlRids);
        SDK.getLogAPI().consoleInfo("PAL与BPMS关联流程[未分配]数据转移[" + count + "]条");
        if(count>0)
        SDK.getLogAPI().consoleInfo("PAL与BPMS关联流程[未分配]数据转移详情[" + (sbBuilder.length() > 0?sbBuilder.substring(0, sbBuilder.length() - 1):"") + "]");

    }

    /**
     * Removes all four legacy keys of each rid, whichever of them exist.
     */
    private void deleteCoePropertyData(Set<String> deletePlRids) {
        if(deletePlRids!=null && deletePlRids.size()>0){
            for (String plRid : deletePlRids) {
                CoePropertyUtil.deleteProperty("mark_"+plRid);
                CoePropertyUtil.deleteProperty("link_" + plRid);
                CoePropertyUtil.deleteProperty("link_app_" + plRid);
                CoePropertyUtil.deleteProperty("use_" + plRid);
            }
        }
    }

    /**
     * A null definition makes the row assigned but not correlated and leaves both definition ids
     * unset. Otherwise both ids are copied from the definition and the row is marked correlated.
     */
    private void insert(CoeProcessLevelCorrelateDao dao,PALRepositoryModel plModel,ProcessDefinition definition){
        CoeProcessLevelCorrelateModel model = new CoeProcessLevelCorrelateModel();
        model.setWsId(plModel.getWsId());
        model.setPlId(plModel.getId());
        model.setPlVersionId(plModel.getVersionId());
        model.setCorrelateType(1);
        if(definition==null){
            model.setCorrelate(false);
        }else{
            model.setPlAwsId(definition.getId());
            model.setPlAwsVersionid(definition.getVersionId());
            model.setCorrelate(true);
        }
        dao.insert(model);
    }
    /**
     * Returns the first model of the rid that is in use and whose workspace has isUse 1, or null.
     * The workspace must exist, because its model is dereferenced.
     */
    private PALRepositoryModel getCoeProcessLevelModelByRid(String rid) {
        PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
        CoeWorkSpace coeWorkSpace = CoeWorkSpaceDaoFactory.createCoeWorkSpace();
        List<PALRepositoryModel> list = coeProcessLevel.getCoeUseProcessLevelByRid(rid);
        PALRepositoryModel plModel = null;
        for (int i = 0; i < list.size(); i++) {
            plModel = list.get(i);
            CoeWorkSpaceModel model = coeWorkSpace.getInstance(plModel.getWsId());
            if (model.getIsUse() == 1 && plModel.isUse()) {
                return plModel;
            }
        }
        return  null;
    }

    /**
     * Repairs the rows returned by getEmptyPlVersionIdList. If the model of plId is no longer
     * cached, its rows are deleted and logged; otherwise repairCorrelateData receives the model's
     * id and versionId with 0 and 1. Only repaired rows are counted.
     */
    private void updateCorrelate() {
        CoeProcessLevelCorrelateDao dao = new CoeProcessLevelCorrelateDao();
        List<CoeProcessLevelCorrelateModel> list = dao.getEmptyPlVersionIdList();
        int count = 0;
        if (list != null && list.size() > 0) {
            for (CoeProcessLevelCorrelateModel model : list) {
                String plId = model.getPlId();
                PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(plId);
                if (plModel == null) {
                    dao.deleteCorrlate(plId);
                    SDK.getLogAPI().consoleInfo("PAL与BPMS关联流程数据转移时PAL流程未找到[id:"+plId+"],无效关联数据删除,删除数据"+JSON.toJSONString(model));
                } else {
                    dao.repairCorrelateData(plModel.getId(), plModel.getVersionId(), 0, 1);
                    count++;
                }
            }
        }
        SDK.getLogAPI().consoleInfo("PAL与BPMS关联流程数据补全[" + count + "]条");
    }
}


	/**
	 * 获取PLRepositoryModel对象
	 */
	public static PALRepositoryModelImpl createPALRepositoryModel(
			String id, String plRid, String wsId, String name, String no, int orderIndex,String parentId, String category, boolean isUse, int version, String versionId,
			boolean isSystemFile, String methodId, String maxVersion, int level, String dutyDept, String dutyUser, String createUser, String modifyUser,
			Timestamp timestamp, String ext1, String ext2, String ext3, String ext4, String input, String output, String desc, String plRd, String plRp, Integer securityLevel) {
		// Only builds the model and does not store it. parentId fills both parentId and
		// newParentId, and the single timestamp serves as both create and modify date. maxVersion
		// becomes historyMaxVersion, plRd becomes ownerDept and plRp becomes ownerUser.
		PALRepositoryModelImpl model = new PALRepositoryModelImpl();
		model.setId(id);
		model.setPlRid(plRid);
		model.setVersionId(versionId);
		model.setWsId(wsId);
		model.setName(name);
		model.setNo(no);
		model.setOrderIndex(orderIndex);
		model.setParentId(parentId);
		model.setNewParentId(parentId);
		model.setMethodCategory(category);
		model.setUse(isUse);
		model.setVersion(version);
		model.setSystemFile(isSystemFile);
		model.setMethodId(methodId);
		model.setHistoryMaxVersion(maxVersion);
		model.setLevel(level);
		model.setDutyDept(dutyDept);
		model.setDutyUser(dutyUser);
		model.setCreateDate(timestamp);
		model.setModifyDate(timestamp);
		model.setCreateUser(createUser);
		model.setModifyUser(modifyUser);
		model.setExt1(ext1);
		model.setExt2(ext2);
		model.setExt3(ext3);
		model.setExt4(ext4);
		model.setInput(input);
		model.setOutput(output);
		model.setDesc(desc);
		model.setOwnerDept(plRd);
		model.setOwnerUser(plRp);
		model.setSecurityLevel(securityLevel);
		return model;
	}
	
	
	/**
	 * 获取文件夹管理切换
	 */
	public static boolean isPalManage() {
		// Defaults to false when the app property IS_PAL_MANAGE is not set.
		return SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "IS_PAL_MANAGE", false);
	}
	/**
	 * 是否允许编辑BPM流程PAL流程图
	 */
	public static boolean isBpmProcessEdit(){
		// Defaults to true when BPM_PROCESS_EDIT is not set, so editing is allowed unless it is
		// turned off.
		return SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "BPM_PROCESS_EDIT", true);
	}

	// PAL_TO_BPM_BUTTON holds tokens tested by substring, and "all" shows the button for any
	// non-null model. Otherwise the model's state is checked in the order approval, publish, stop,
	// designer, and only the first matching state's token counts. With value "publish" and a model
	// that is both in approval and published, the result is false.
	public static boolean showBpmRunButton(PALRepositoryModel model) {
		String value = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "PAL_TO_BPM_BUTTON");
		if(UtilString.isEmpty(value)){
			return false;
		}
		if(model==null){
			return false;
		}
		if(value.contains("all")){
			return true;
		}else if(model.isApproval()){
			if(value.contains("approval")){
				return true;
			}else{
				return false;
			}
		}else if(model.isPublish()){
			if(value.contains("publish")){
				return true;
			}else{
				return false;
			}
		}else if(model.isStop()){
			if(value.contains("stop")){
				return true;
			}else{
				return false;
			}
		}else{
			if(value.contains("designer")){
				return true;
			}else{
				return false;
			}
		}
	}
	// A new comparer per call confines its definition cache to this one comparison. The result
	// holds fileAttrCompare and shapeAttrCompare, each a list of readable change lines.
	public static JSONObject getPlRepositoryCompareMessage(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
		PlRepositoryVersionCompare compare = new PlRepositoryVersionCompare();
		List<String> fileAttrCompare = compare.compareRepositoryProperty(currModel,prevModel);
		List<String> shapeAttrCompare = compare.compareRepositoryShape(currModel,prevModel);
		JSONObject object = new JSONObject();
		object.put("fileAttrCompare", fileAttrCompare);
		object.put("shapeAttrCompare", shapeAttrCompare);
		return object;
	}

private static class PlRepositoryVersionCompare{
    /**
     * Caches definition text by model id, so each model's definition is fetched at most once per
     * comparer.
     */
    private Map<String,String> defineMap = new HashMap<String,String>();
    /**
     * Walks the attribute configuration of the current model's workspace and method, skipping
     * entries whose isDelete is not "0". String and textarea attributes compare stored property
     * values, relation and awsorg attributes compare file-level relation rows (shapeId ""), and
     * other types fall back to text comparison. File attachments are compared last, and each
     * difference becomes "[name]" followed by the change text.
     */
    private List<String> compareRepositoryProperty(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
        List<String> result = new LinkedList<String>();
        List<PALRepositoryAttributeModel> extendList = PALRepositoryAttributeCache.getAttributeByMethodId(currModel.getWsId(),currModel.getMethodId());
        if (extendList != null && extendList.size() > 0) {
            for (PALRepositoryAttributeModel model : extendList) {
                if ("0".equals(model.getIsDelete())) {
                    if (model.getType().equalsIgnoreCase("string") || model.getType().equalsIgnoreCase("textarea")) {
                        PALRepositoryPropertyModel currPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(currModel.getId(), model.getAttrId());
                        PALRepositoryPropertyModel prevPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(prevModel.getId(), model.getAttrId());
                        String compareResult = compareTextContent(currPropertyModel == null ? null : currPropertyModel.getPropertyValue(), prevPropertyModel == null ? null : prevPropertyModel.getPropertyValue());
                        if (compareResult != null) {
                            result.add(assemblePropertyName(model.getAttrName())+compareResult);
                        }
                    }else if(model.getType().equalsIgnoreCase("relation")){
                        List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), "", model.getAttrId());
                        List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), "", model.getAttrId());
                        String compareResult = compareRelationShapeContent(currRelationModels,prevRelationModels);
                        if (compareResult != null) {
                            result.add(assemblePropertyName(model.getAttrName())+compareResult);
                        }
                    }else if(model.getType().equalsIgnoreCase("awsorg")){
                        List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), "", model.getAttrId());
                        List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), "", model.getAttrId());
                        String compareResult = compareRelationOrgShapeContent(currRelationModels,prevRelationModels);
                        if (compareResult != null) {
                            result.add(assemblePropertyName(model.getAttrName())+compareResult);
                        }
                    }else{
                        PALRepositoryPropertyModel currPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(currModel.getId(), model.getAttrId());
                        PALRepositoryPropertyModel prevPropertyModel = PALRepositoryPropertyCache.getPropertyByPropertyId(prevModel.getId(), model.getAttrId());
                        String compareResult = compareTextContent(currPropertyModel == null ? null : currPropertyModel.getPropertyValue(), prevPropertyModel == null ? null : prevPropertyModel.getPropertyValue());
                        if (compareResult != null) {
                            result.add(assemblePropertyName(model.getAttrName())+compareResult);
                        }
                    }
                }
            }
        }

        String compareResult = compareRepositoryUpfileFile(currModel, prevModel);
        if (compareResult != null) {
            result.add(assemblePropertyName("附件")+compareResult);
        }
        return result;
    }
    /**
     * Parses both definitions into shape lists and indexes them by id. Ids only in the current
     * version are added, ids only in the previous one are deleted, and shared ids are compared for
     * text, type and, when the type is unchanged, attributes and attachments. Added shapes and
     * deleted shapes are each reported as one sorted line of shape texts.
     */
    private List<String> compareRepositoryShape(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
        String prevDefinition = null;
        if(defineMap.containsKey(prevModel.getId())){
            prevDefinition = defineMap.get(prevModel.getId());
        }else{
            prevDefinition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, prevModel.getId());
            defineMap.put(prevModel.getId(), prevDefinition);
        }
        List<JSONObject> prevList = ShapeUtil.getShapeJsonToJsonObject(prevDefinition);
        String currDefinition = null;
        if(defineMap.containsKey(currModel.getId())){
            currDefinition = defineMap.get(currModel.getId());
        }else{
            currDefinition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, currModel.getId());
            defineMap.put(currModel.getId(), currDefinition);
        }
        List<JSONObject> currList = ShapeUtil.getShapeJsonToJsonObject(currDefinition);
        Map<String,JSONObject> prevMap = new HashMap<String, JSONObject>();
        Map<String,JSONObject> currMap = new HashMap<String, JSONObject>();
        for(JSONObject obj:prevList){
            String id = obj.getString("id");
            prevMap.put(id, obj);
        }
        for(JSONObject obj:currList){
            String id = obj.getString("id");
            currMap.put(id, obj);
        }
        Set<String> sameSet = new HashSet<String>();
        Set<String> addSet = new HashSet<String>();
        Set<String> currSet = currMap.keySet();
        for(String str:currSet){
            if(!prevMap.containsKey(str)){
                addSet.add(str);
            }else{
                sameSet.add(str);
            }
        }
        Set<String> deleteSet = new HashSet<String>();
        Set<String> prevSet = prevMap.keySet();
        for(String str:prevSet){
            if(!currMap.containsKey(str)){
                deleteSet.add(str);
            }
        }
        List<String> result = new LinkedList<String>();
        List<String> addList = new ArrayList<String>();
        for(String shapeId:addSet){
            JSONObject object = currMap.get(shapeId);
            String text = assembleShapeName(object.getString("text"));
            addList.add(text);
        }
        if(addList.size()>0){
            Collections.sort(addList);
            result.add("增加节点 "+StringUtils.join(addList,","));
        }
        List<String> deleteList = new ArrayList<String>();
        for(String shapeId: deleteSet){
            JSONObject object = prevMap.get(shapeId);
            String text = assembleShapeName(object.getString("text"));
            deleteList.add(text);
        }
        if(deleteList.size()>0){
            Collections.sort(deleteList);
            result.add("删除节点 "+StringUtils.join(deleteList,","));
        }
        for (String id : sameSet) {
            JSONObject currShape = currMap.get(id);
            JSONObject prevShape = prevMap.get(id);
            String currText = currShape.getString("text");
            String prevText = prevShape.getString("text");
            // Spaces and newlines are removed before comparing, so "Start\n Task" equals
            // "StartTask" and is not reported.
            String curr = currText == null ? "" : currText.replace("\n", "").replace(" ", "");
            String prev = prevText == null ? "" : prevText.replace("\n", "").replace(" ", "");
            if (!curr.equals(prev)) {
                result.add(assembleShapeName(prev) + "名称修改为" + assembleShapeName(curr));
            }
            String currName = currShape.getString("name");
            String prevName = prevShape.getString("name");
            String currTitle = currShape.getString("title");
            String prevTitle = prevShape.getString("title");
            // A changed type name is reported using both shapes' titles and a null keyword, and it
            // clears compareAttrContent for this shape.
            String nameCompareResult = compareIdContent(currName, prevName);
            boolean compareAttrContent = true;
            if (nameCompareResult != null) {
                result.add(assembleShapeName(curr) + "节点类型" + transferCommonStr(nameCompareResult, currTitle, prevTitle, null));
                compareAttrContent = false;
            }

            JSONObject currAttributes = currShape.containsKey("dataAttributes")?currShape.getJSONObject("dataAttributes"):new JSONObject() ;
            JSONObject prevAttributes = prevShape.containsKey("dataAttributes")?prevShape.getJSONObject("dataAttributes"):new JSONObject() ;
            //节点类型未变化时才对比节点内容
            if (compareAttrContent) {
                // The attribute configuration is looked up by the current shape's type name, and
                // entries with an empty type are not compared.
                String shapeName = currShape.getString("name");
                List<PALRepositoryShapeAttributeModel> shapeAttributeModels = PALRepositoryShapeAttributeCache.getAttributeListByShapeName(currModel.getWsId(),currModel.getMethodId(), shapeName);
                JSONArray currAttributesJsonArray = currAttributes.containsKey("attributesJsonArray")?currAttributes.getJSONArray("attributesJsonArray"):new JSONArray();
                JSONArray prevAttributesJsonArray = prevAttributes.containsKey("attributesJsonArray")?prevAttributes.getJSONArray("attributesJsonArray"):new JSONArray();
                //逐个对比节点属性
                for (PALRepositoryShapeAttributeModel shapeAttrModel : shapeAttributeModels) {
                    if(!UtilString.isEmpty(shapeAttrModel.getType())){
                        String compareResult = compareShapeAttribute(shapeAttrModel, currModel, prevModel, id, currAttributesJsonArray, prevAttributesJsonArray);
                        if (compareResult != null) {
                            result.add(assembleShapeName(curr) + assemblePropertyName(shapeAttrModel.getAttrName()) + compareResult);
                        }
                    }
                }
                //节点附件对比
                String compareResult = compareRepositoryUpfileFile(currModel, prevModel, id);
                if (compareResult != null) {
                    result.add(assembleShapeName(curr) + assemblePropertyName("附件") + compareResult);
                }
            }
        }
        return result;
    }

    /**
     * Relation and awsorg attributes compare this shape's relation rows. Other types read the
     * value from the attributesJsonArray entry whose "key" equals attrId, taking the last match,
     * or "" when there is none. "select_m" values are compared as comma lists regardless of order,
     * and any other type is compared as text.
     */
    private String compareShapeAttribute(PALRepositoryShapeAttributeModel model, PALRepositoryModel currModel, PALRepositoryModel prevModel, String shapeId, JSONArray currAttributesJsonArray, JSONArray prevAttributesJsonArray) {
        String attrId = model.getAttrId();
        if(model.getType().equalsIgnoreCase("relation")){
            List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), shapeId, attrId);
            List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), shapeId, attrId);
            return compareRelationShapeContent(currRelationModels,prevRelationModels);
        }
        if(model.getType().equalsIgnoreCase("awsorg")){
            List<DesignerShapeRelationModel> currRelationModels = DesignerShapeRelationCache.getListByAttrId(currModel.getId(), shapeId, attrId);
            List<DesignerShapeRelationModel> prevRelationModels = DesignerShapeRelationCache.getListByAttrId(prevModel.getId(), shapeId, attrId);
            return compareRelationOrgShapeContent(currRelationModels,prevRelationModels);
        }
        String currValue = "";
        String prevValue = "";
        for(Object object:currAttributesJsonArray){
            JSONObject obj = (JSONObject) object;
            if(obj!=null && obj.containsKey("key")){
                if(attrId.equals(obj.getString("key"))){
                    currValue = obj.containsKey("value")?obj.getString("value"):"";
                }
            }
        }
        for(Object object:prevAttributesJsonArray){
            JSONObject obj = (JSONObject) object;
            if(obj!=null && obj.containsKey("key")){
                if(attrId.equals(obj.getString("key"))){
                    prevValue = obj.containsKey("value")?obj.getString("value"):"";
                }
            }
        }
        // "a,b" against "b,a" has equal size with every previous item present, so it yields null.
        // "a,b" against "a" differs in size and is an update. A cleared value lists the previous
        // items sorted, while a value added to an empty one is listed as entered.
        if(model.getType().equals("select_m")){
            if(currValue.equals(prevValue)){
                return null;
            }
            if("".equals(currValue) & !"".equals(prevValue)){
                List<String> prevList = new ArrayList<String>();
                CollectionUtils.addAll(prevList, prevValue.split(","));
                Collections.sort(prevList);
                return transferCommonStr("delete", null, StringUtils.join(prevList, ","));
            }
            if(!"".equals(currValue) & "".equals(prevValue)){
                List<String> currList = new ArrayList<String>();
                CollectionUtils.addAll(currList, currValue.split(","));
                return transferCommonStr("add", StringUtils.join(currList, ","), null);
            }
            List<String> currList = new ArrayList<String>();
            CollectionUtils.addAll(currList, currValue.split(","));
            List<String> prevList = new ArrayList<String>();
            CollectionUtils.addAll(prevList, prevValue.split(","));
            if(currList.size()==prevList.size()){
                boolean isSame = true;
                for(String prev:prevList){
                    if(!currList.contains(prev)){
                        isSame = false;
                        break;
                    }
                }
                if(!isSame){
                    return  transferCommonStr("update", StringUtils.join(currList,","), StringUtils.join(prevList,","));
                }
                return null;
            }else{
                return transferCommonStr("update", StringUtils.join(currList,","), StringUtils.join(prevList,","));
            }
        }
        return compareTextContent(currValue, prevValue);
    }

    /**
     * Wraps a shape text in the full-width brackets used in the change lines.
     */
    private String assembleShapeName(String text) {
        return "【"+text+"】";
    }

    /**
     * With RELATION_TYPE "org", compares the first plRD relation of each version by related shape
     * id and reports its text. With "address", compares dutyDept ids and reports department names,
     * falling back to the raw id when no department is found. Any other setting, or no change,
     * returns null.
     */
    private String compareDutyDept(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
        String relationType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE");
        if("org".equals(relationType)){
            String currPlRd = "";
            String currPlRdId = "";
            Iterator<DesignerShapeRelationModel> currPlRDs = DesignerShapeRelationCache.getByAttrId(currModel.getId(), "", "plRD");
            if(currPlRDs.hasNext()){
                DesignerShapeRelationModel relationModel = currPlRDs.next();
                currPlRd = relationModel.getRelationShapeText();
                currPlRdId = relationModel.getRelationShapeId();
            }
            String prevPlRd = "";
            String prevPlRdId = "";
            Iterator<DesignerShapeRelationModel> prevPlRDs = DesignerShapeRelationCache.getByAttrId(prevModel.getId(), "", "plRD");
            if(prevPlRDs.hasNext()){
                DesignerShapeRelationModel relationModel = prevPlRDs.next();
                prevPlRd = relationModel.getRelationShapeText();
                prevPlRdId = relationModel.getRelationShapeId();
            }
            String compareResult = compareIdContent(currPlRdId, prevPlRdId);
            return transferCommonStr(compareResult, currPlRd, prevPlRd);
        }else if("address".equals(relationType)){
            String currPlDutyDept = "";
            currPlDutyDept = currModel.getDutyDept();
            String currPlDutyDeptName = currPlDutyDept;
            if(!UtilString.isEmpty(currPlDutyDept) && SDK.getORGAPI().getDepartmentById(currPlDutyDept)!=null){
                currPlDutyDeptName = SDK.getORGAPI().getDepartmentById(currPlDutyDept).getName();
            }
            currPlDutyDeptName = UtilString.isEmpty(currPlDutyDeptName)?"":currPlDutyDeptName;
            String prevPlDutyDept = "";
            prevPlDutyDept = prevModel.getDutyDept();
            String prevplDutyDeptName = prevPlDutyDept;
            if(!UtilString.isEmpty(prevPlDutyDept) && SDK.getORGAPI().getDepartmentById(prevPlDutyDept)!=null){
                prevplDutyDeptName = SDK.getORGAPI().getDepartmentById(prevPlDutyDept).getName();
            }
            prevplDutyDeptName = UtilString.isEmpty(prevplDutyDeptName)?"":prevplDutyDeptName;
            String compareResult = compareIdContent(currPlDutyDept, prevPlDutyDept);
            return transferCommonStr(compareResult, currPlDutyDeptName, prevplDutyDeptName);
        }
        return null;
    }

    /**
     * Returns only the kind of change. It is null when the values are equal after removing spaces
     * and newlines, "add" when the previous value is empty, "delete" when the current one is, and
     * "update" otherwise. For prev "" and curr "d1" the result is "add".
     */
    private String compareIdContent(String currStr, String prevStr) {
        String curr = currStr == null ? "" : currStr.replace("\n", "").replace(" ", "");
        String prev = prevStr == null ? "" : prevStr.replace("\n", "").replace(" ", "");
        if (curr.equals(prev)) {
            return null;
        }
        if ("".equals(prev) & !"".equals(curr)) {
            return "add";
        }
        if ("".equals(curr) & !"".equals(prev)) {
            return "delete";
        }
        return "update";
    }

    /**
     * Relation targets are keyed as relationFileId + "_" + relationShapeId. Both sides empty gives
     * null, and one side empty gives an add or delete of the other side's text. Equal key sets
     * give null, and anything else is an update listing both sides. {f1_s1, f2_} and {f2_, f1_s1}
     * are equal, while {f1_s1} against {f1_s2} is an update.
     */
    private String compareRelationShapeContent(List<DesignerShapeRelationModel> currRelationModels, List<DesignerShapeRelationModel> prevRelationModels) {
        if((currRelationModels==null || currRelationModels.size()==0) && (prevRelationModels==null || prevRelationModels.size()==0)){
            return null;
        }
        if((currRelationModels==null || currRelationModels.size()==0) && (prevRelationModels.size()>0)){
            return transferCommonStr("delete", null, getRelationModelsText(prevRelationModels));
        }
        if((prevRelationModels==null || prevRelationModels.size()==0) && (currRelationModels.size()>0)){
            return transferCommonStr("add", getRelationModelsText(currRelationModels), null);
        }
        Set<String> currSets = new HashSet<String>();
        Set<String> prevSets = new HashSet<String>();
        for(DesignerShapeRelationModel model:currRelationModels){
            currSets.add(model.getRelationFileId()+"_"+model.getRelationShapeId());
        }
        for(DesignerShapeRelationModel model:prevRelationModels){
            prevSets.add(model.getRelationFileId()+"_"+model.getRelationShapeId());
        }
        if(currSets.size()==prevSets.size()){
            for(String prev:prevSets){
                if(!currSets.contains(prev)){
                    return  transferCommonStr("update", getRelationModelsText(currRelationModels),getRelationModelsText(prevRelationModels));
                }
            }
            return null;
        }else{
            return transferCommonStr("update", getRelationModelsText(currRelationModels),getRelationModelsText(prevRelationModels));
        }
    }

    /**
     * Dedups rows by the same file_shape key. A row without a shape id is named after the in-use
     * version of the file whose versionId is relationFileId; other rows use their stored shape
     * text. Names are sorted and comma-joined, and an empty list gives null.
     */
    private String getRelationModelsText(List<DesignerShapeRelationModel> list) {
        if(list==null || list.size()==0){
            return null;
        }
        Set<String> set = new HashSet<String>();
        List<String> result = new ArrayList<String>();
        for(DesignerShapeRelationModel model:list){
            if(set.contains(model.getRelationFileId()+"_"+model.getRelationShapeId())){
                continue;
            }else{
                set.add(model.getRelationFileId()+"_"+model.getRelationShapeId());
                if(UtilString.isEmpty(model.getRelationShapeId())){
                    String versionId = model.getRelationFileId();
                    List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(versionId);
                    for(PALRepositoryModel pModel:list2){
                        if(pModel.isUse()){
                            result.add(pModel.getName());
                            break;
                        }
                    }
                }else{
                    result.add(model.getRelationShapeText());
                }
            }
        }
        Collections.sort(result);
        return StringUtils.join(result,",");
    }

    /**
     * Only rows whose relationFileId and relationShapeId both equal commonStr count as org
     * entries. Their relationShapeText is parsed as JSON and its "id" collected. The id sets are
     * compared as in compareRelationShapeContent, with the texts built by
     * getRelationOrgModelsText.
     */
    private String compareRelationOrgShapeContent(List<DesignerShapeRelationModel> currRelationModels, List<DesignerShapeRelationModel> prevRelationModels) {
        String commonStr = "00000000-0000-0000-0000-000000000000";
        if((currRelationModels==null || currRelationModels.size()==0) && (prevRelationModels==null || prevRelationModels.size()==0)){
            return null;
        }
        if((currRelationModels==null || currRelationModels.size()==0) && (prevRelationModels.size()>0)){
            return transferCommonStr("delete", null, getRelationOrgModelsText(prevRelationModels,commonStr));
        }
        if((prevRelationModels==null || prevRelationModels.size()==0) && (currRelationModels.size()>0)){
            return transferCommonStr("add", getRelationOrgModelsText(currRelationModels,commonStr), null);
        }
        Set<String> currSets = new HashSet<String>();
        Set<String> prevSets = new HashSet<String>();
        for(DesignerShapeRelationModel model:currRelationModels){
            if(commonStr.equals(model.getRelationFileId()) && commonStr.equals(model.getRelationShapeId())){
                JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
                currSets.add(object.getString("id"));//部门、人员
            }
        }
        for(DesignerShapeRelationModel model:prevRelationModels){
            if(commonStr.equals(model.getRelationFileId()) && commonStr.equals(model.getRelationShapeId())){
                JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
                prevSets.add(object.getString("id"));//部门、人员
            }
        }
        if(currSets.size()==prevSets.size()){
            for(String prev:prevSets){
                if(!currSets.contains(prev)){
                    return  transferCommonStr("update", getRelationOrgModelsText(currRelationModels,commonStr),getRelationOrgModelsText(prevRelationModels,commonStr));
                }
            }
            return null;
        }else{
            return transferCommonStr("update", getRelationOrgModelsText(currRelationModels,commonStr),getRelationOrgModelsText(prevRelationModels,commonStr));
        }
    }

    /**
     * Resolves each org entry to its current name through the org API by type: department, user,
     * role, or position, which is also looked up as a role. Entries whose object no longer exists,
     * or whose id was already seen, are dropped, so the text can list fewer names than there are
     * rows. Names are sorted by type, then by name.
     */
    private String getRelationOrgModelsText(List<DesignerShapeRelationModel> list, String commonStr) {
        if(list==null || list.size()==0){
            return null;
        }
        List<JSONObject> resultList = new ArrayList<JSONObject>();
        Set<String> filter = new HashSet<String>();
        for(DesignerShapeRelationModel model:list){
            if(!(commonStr.equals(model.getRelationFileId()) && commonStr.equals(model.getRelationShapeId()))){
                continue;
            }
            JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
            boolean flag = false;
            if("department".equals(object.getString("type"))){
                DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
                if(dept!=null && !filter.contains(dept.getId())){
                    flag = true;
                    object.put("name", dept.getName());
                    filter.add(dept.getId());
                }
            }
            if("user".equals(object.getString("type"))){
                UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
                if(user!=null && !filter.contains(user.getUID())){
                    flag = true;
                    object.put("name", user.getUserName());
                    filter.add(user.getUID());
                }
            }
            if("role".equals(object.getString("type"))){
                RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
                if(roleModel!=null && !filter.contains(roleModel.getId())){
                    flag = true;
                    object.put("name", roleModel.getName());
                    filter.add(roleModel.getId());
                }
            }
            if("position".equals(object.getString("type"))){
                RoleModel roleModel = SDK.getORGAPI().getRoleById(object.getString("id"));
                if(roleModel!=null && !filter.contains(roleModel.getId())){
                    flag = true;
                    object.put("name", roleModel.getName());
                    filter.add(roleModel.getId());
                }
            }
            if(flag){
                resultList.add(object);
            }
        }
        List<String> result = new ArrayList<String>();
        if(resultList.size()>0){
            Collections.sort(resultList,new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    // Entries of the same type are ordered by name. Different types are ordered by
                    // rank: department 1, user 2, role 3, position 4. A type outside the map ranks
                    // 0 through fastjson's getIntValue, which places it first.
                    if(o1.getString("type").equals(o2.getString("type"))){
                        return (o1.containsKey("name")?o1.getString("name"):"").compareTo((o2.containsKey("name")?o2.getString("name"):""));
                    }
                    JSONObject object = new JSONObject();
                    object.put("department",1);
                    object.put("user",2);
                    object.put("role",3);
                    object.put("position",4);
                    return object.getIntValue(o1.getString("type")) - object.getIntValue(o2.getString("type"));
                }
            });
            for(JSONObject object:resultList){
                result.add(object.getString("name"));
            }
        }
        return StringUtils.join(result,",");
    }

    /**
     * The whitespace-stripped strings are both compared and quoted in the message, so a reported
     * value appears without its spaces and newlines.
     */
    private String compareTextContent(String currStr, String prevStr) {
        String curr = currStr == null ? "" : currStr.replace("\n", "").replace(" ", "");
        String prev = prevStr == null ? "" : prevStr.replace("\n", "").replace(" ", "");
        if (curr.equals(prev)) {
            return null;
        }
        if ("".equals(prev) & !"".equals(curr)) {
            return transferCommonStr("add", curr, prev);
        }
        if ("".equals(curr) & !"".equals(prev)) {
            return transferCommonStr("delete", curr, prev);
        }
        return transferCommonStr("update", curr, prev);
    }

    private String assemblePropertyName(String propertyName) {
        return "["+propertyName+"]";
    }

    /**
     * Supplies the fixed keyword label; the four-argument form takes a caller's keyword, or null
     * for none.
     */
    private String transferCommonStr(String type, String curr, String prev) {
        return transferCommonStr(type, curr, prev, "内容");
    }
    /**
     * In the templates, add quotes curr, delete quotes prev, and update quotes prev then curr,
     * each passed through specialCharTransfer. Any other type, including null, gives null, so a
     * no-change result from compareIdContent passes straight through.
     */
    private String transferCommonStr(String type, String curr, String prev, String keyword) {
        String prefix = " ";
        String suffix = " ";
        keyword = keyword==null?"":keyword;
        if ("add".equals(type)) {
            return "增加了" + keyword + prefix + specialCharTransfer(curr);
        }
        if ("delete".equals(type)) {
            return "删除了" + keyword + prefix + specialCharTransfer(prev);
        }
        if ("update".equals(type)) {
            return keyword + "由" + prefix + specialCharTransfer(prev) + suffix + "修改为" + prefix + specialCharTransfer(curr);
        }
        return  null;
    }

    /**
     * Passes quoted values through OutputWordUtil.specialCharTransfer before they are placed in a
     * message.
     */
    private String specialCharTransfer(String str) {
        return OutputWordUtil.specialCharTransfer(str);
    }

    /**
     * Handles shape-level attachments. Rows of file type 's' are loaded for both models, then kept
     * only where shape_uuid equals the shape id from the current diagram, so both sides are
     * filtered by the same id.
     */
    private String compareRepositoryUpfileFile(PALRepositoryModel currModel, PALRepositoryModel prevModel, String currShapeId) {
        String currSql = new StringBuilder().append(" AND PALREPOSITORYID='").append(currModel.getId()).append("' AND ").append("FILETYPE").append("='s'").toString();
        String prevSql = new StringBuilder().append(" AND PALREPOSITORYID='").append(prevModel.getId()).append("' AND ").append("FILETYPE").append("='s'").toString();
        UpFileDao dao = new UpFileDao();
        List<UpfileModel> currList = filterUpfileModelsByShapeId(dao.search(currSql), currShapeId);
        List<UpfileModel> prevList = filterUpfileModelsByShapeId(dao.search(prevSql), currShapeId);
        return compareUpfileModels(currList, prevList);
    }

    /**
     * A null list stays null, which compareUpfileModels treats as empty. A null shapeId matches
     * nothing and gives an empty list.
     */
    private List<UpfileModel> filterUpfileModelsByShapeId(List<UpfileModel> list, String shapeId) {
        if (list == null) {
            return null;
        }
        List<UpfileModel> result = new ArrayList<UpfileModel>();
        for (UpfileModel model : list) {
            if (shapeId != null && shapeId.equals(model.getShape_uuid())) {
                result.add(model);
            }
        }
        return result;
    }

    /**
     * File-level attachments use file type 'f' and are not filtered by shape.
     */
    private String compareRepositoryUpfileFile(PALRepositoryModel currModel, PALRepositoryModel prevModel) {
        String currSql = new StringBuilder().append(" AND PALREPOSITORYID='").append(currModel.getId()).append("' AND ").append("FILETYPE").append("='f'").toString();
        String prevSql = new StringBuilder().append(" AND PALREPOSITORYID='").append(prevModel.getId()).append("' AND ").append("FILETYPE").append("='f'").toString();
        UpFileDao dao = new UpFileDao();
        List<UpfileModel> currList = dao.search(currSql);
        List<UpfileModel> prevList = dao.search(prevSql);
        return compareUpfileModels(currList, prevList);
    }

    /**
     * Attachments are compared by file name only: equal counts with every previous name present
     * means no change. So renaming one file is an update, but replacing a file with another of the
     * same name is not reported. The keyword is null, so the messages carry no keyword.
     */
    private String compareUpfileModels(List<UpfileModel> currList, List<UpfileModel> prevList) {
        if((currList==null || currList.size()==0) && (prevList==null || prevList.size()==0)){
            return null;
        }
        if((currList==null || currList.size()==0) && (prevList.size()>0)){
            return transferCommonStr("delete", null, getUpfileModelsText(prevList), null);
        }
        if((prevList==null || prevList.size()==0) && (currList.size()>0)){
            return transferCommonStr("add", getUpfileModelsText(currList), null, null);
        }
        List<String> currNames = new ArrayList<String>();
        List<String> prevNames = new ArrayList<String>();
        for(UpfileModel model:currList){
            currNames.add(model.getFileName());
        }
        for(UpfileModel model:prevList){
            prevNames.add(model.getFileName());
        }
        if(currNames.size()==prevNames.size()){
            for(String prev:prevNames){
                if(!currNames.contains(prev)){
                    return  transferCommonStr("update", getUpfileModelsText(currList),getUpfileModelsText(prevList), null);
                }
            }
            return null;
        }else{
            return transferCommonStr("update", getUpfileModelsText(currList),getUpfileModelsText(prevList), null);
        }
    }

    /**
     * Returns the file names sorted and joined with commas, or null for an empty list.
     */
    private String getUpfileModelsText(List<UpfileModel> list) {
        if(list==null || list.size()==0){
            return null;
        }
        List<String> result = new ArrayList<String>();
        for(UpfileModel model:list){
            result.add(model.getFileName());
        }
        Collections.sort(result);
        return StringUtils.join(result,",");
    }
}


	// Builds a flat node list for a tree: group nodes first, then attribute nodes whose "pid" is
	// their group's name. type must be "file", which selects valid attributes in use, or "shape",
	// which selects valid shape attributes. A group is listed only if some attribute with getUse
	// true names it as groupPath. An empty methodId, or a method without groups, gives no nodes.
	public static JSONArray getPalRepositoryMoreAttrConfig(String wsId, String methodId, String type, String shapeName) {
		JSONArray result = new JSONArray();
		if(!UtilString.isEmpty(methodId)){
			List<PALMethodAttributeModel> attrLists = null;
			Set<String> attrIds = new HashSet<String>();
			Set<String> groupIds = new HashSet<String>();
			if("file".equals(type)){
				attrLists = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId);
			}else if("shape".equals(type)){
				attrLists = CoeDesignerShapeAPIManager.getInstance().getAllValidShapeAttributeModels(wsId, methodId);
			}
			// Only attributes with getUse true contribute ids and group paths. The loop below
			// still walks the whole list but adds nodes only for those ids.
			for(PALMethodAttributeModel attr:attrLists){
				if(attr.getUse()){
					attrIds.add(attr.getKey());
					groupIds.add(attr.getGroupPath());
				}
			}
			
			PALMethodModel palMethodModel = PALMethodCache.getPALMethodModelById(methodId);
			List<PALMethodAttributeGroupModel> group = palMethodModel.getGroup();
			Map<String,PALMethodAttributeGroupModel> groupMap = new HashMap<String,PALMethodAttributeGroupModel>();
			
			List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
			List<Map<String,Object>> listParent = new ArrayList<Map<String,Object>>();
			List<Map<String,Object>> listChildren = new ArrayList<Map<String,Object>>();
			Map<String,String> childAndParentMap = new HashMap<String,String>();
			if(group != null){
				for(PALMethodAttributeGroupModel groupModel : group){
					if(groupIds.contains(groupModel.getName())){
						groupMap.put(groupModel.getName(), groupModel);
		
						Map<String,Object> map = new HashMap<String, Object>();
						map.put("id", groupModel.getName());
						map.put("name", groupModel.getDesc());
						map.put("open", false);
						map.put("iconFont", "&#59208;");
						String parentName = groupModel.getParentName();
						// A non-blank parentName nests this group under another group node through
						// "pid".
						if(parentName != null && !"".equals(parentName.trim())){
							map.put("pid", parentName);
						}
						listParent.add(map);
						
					}
				}
				//循环属性，把新的属性名称参与计算	
					for(PALMethodAttributeModel attrModel : attrLists){
						String title = attrModel.getNewTitle();
						String groupPath = attrModel.getGroupPath();
						PALMethodAttributeGroupModel gm = groupMap.get(groupPath);
						
						Map<String,Object> map = new HashMap<String, Object>();
	
						if (attrIds.contains(attrModel.getKey())){
							map.put("id", attrModel.getKey());
							map.put("name", title);
							map.put("iconFont", "&#59101;");
							// gm is the group registered above for this attribute's groupPath, and
							// the attribute's key becomes its node id.
							map.put("pid", gm.getName());
						
							map.put("key", attrModel.getKey());
							map.put("value", attrModel.getValue());
							map.put("type", attrModel.getType());
							map.put("ref", attrModel.getRef());
							map.put("readonly", attrModel.getReadonly());
							map.put("groupPath", attrModel.getGroupPath());
							map.put("scope", attrModel.getScope());
							childAndParentMap.put(attrModel.getKey(), gm.getName());
							
							listChildren.add(map);
						}
					}
			}
			
			for(Map<String,Object> map1 : listParent){
				list.add(map1);
			}
			for(Map<String,Object> map : listChildren){
				list.add(map);		
			}
			// The fastjson serialize-and-reparse turns the list of maps into a JSONArray.
			return JSONArray.parseArray(JSON.toJSONString(list));
		}
		return result;
	}
	// Returns current values keyed for the editor, or an empty object for an unknown uuid. For
	// "file", each non-deleted attribute maps to one of three things: a JSON array string of
	// related targets (relation), an object of org entries keyed by id (awsorg), or the stored
	// property value. For "shape", each shape id maps to an object holding the attributes
	// configured for that shape's type.
	public static JSONObject queryRepositoryMoreAttrData(String wsId, String uuid,String type){
		JSONObject result = new JSONObject();
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		if(model==null){
			return result;
		}
		if("file".equals(type)){
			List<PALRepositoryAttributeModel> fileAttrConfig = PALRepositoryAttributeCache.getAttributeByMethodId(wsId,model.getMethodId());
			//移除删除属性
			List<PALRepositoryAttributeModel> fileAttrConfigTmp = new ArrayList<PALRepositoryAttributeModel>();
			if(fileAttrConfig != null && fileAttrConfig.size()>0){
				for(PALRepositoryAttributeModel attrModel : fileAttrConfig){
					if ("0".equals(attrModel.getIsDelete())) {
						fileAttrConfigTmp.add(attrModel);
					}
				}
			}
			fileAttrConfig=fileAttrConfigTmp;
			PALRepositoryPropertyCache.getPropertyByPlId(uuid);
			for(PALRepositoryAttributeModel attrModel : fileAttrConfig){
				String attrId = attrModel.getAttrId();
				String attrType = attrModel.getType();
				if(!UtilString.isEmpty(attrType)){
					if("relation".equals(attrType)){
						List<DesignerShapeRelationModel> relationList = DesignerShapeRelationCache.getListByAttrId(uuid, "", attrId);
			    		JSONArray tmpArr = new JSONArray();
			    		if(relationList != null && relationList.size()>0){
			    			Set<String> tempStrs = new HashSet<String>();
			    			for(DesignerShapeRelationModel rModel : relationList){
			    				// Duplicates are detected by concatenating five fields without a
			    				// separator, and the first occurrence is kept.
			    				String str = rModel.getFileId() + rModel.getShapeId() + rModel.getAttrId() + rModel.getRelationFileId() + rModel.getRelationShapeId();
								if(!tempStrs.contains(str)) {
									JSONObject object = new JSONObject();
									object.put("relationFileId", rModel.getRelationFileId());
									object.put("relationShapeId", rModel.getRelationShapeId());
									object.put("relationShapeText", rModel.getRelationShapeText());
									tmpArr.add(object);
									tempStrs.add(str);
								}
			    			}
			    		}
						// Stored as a string here, while the shape branch below stores the array
						// itself.
						result.put(attrId, tmpArr.toString());
					}else if("awsorg".equals(attrType)){
						List<DesignerShapeRelationModel> relationList = DesignerShapeRelationCache.getListByAttrId(uuid, "", attrId);
			    		JSONObject tmpObj = new JSONObject();
			    		if(relationList != null && relationList.size()>0){
			    			for(DesignerShapeRelationModel rModel : relationList){
			    				JSONObject object = JSONObject.parseObject(rModel.getRelationShapeText());
			    				// Entries with the same org id overwrite each other, so the last
			    				// one wins.
			    				tmpObj.put(object.getString("id"), object);
			    			}
			    		}
						result.put(attrId, tmpObj);
					}else{
						PALRepositoryPropertyModel pModel = PALRepositoryPropertyCache.getPropertyByPropertyId(uuid, attrId);
						result.put(attrId, pModel==null?"":pModel.getPropertyValue());
					}
				}
			}
		}
		if("shape".equals(type)){
			List<PALRepositoryShapeAttributeModel> shapeAttrConfig = PALRepositoryShapeAttributeCache.getAttributeListByMethod(wsId,model.getMethodId());
			Map<String,Set<String>> map = new HashMap<String,Set<String>>();
			// Groups the configured attribute ids by shape type name, ignoring entries with an
			// empty type.
			for(PALRepositoryShapeAttributeModel shapeAttrModel : shapeAttrConfig){
				String attrId = shapeAttrModel.getAttrId();
				String attrType = shapeAttrModel.getType();
				if(!UtilString.isEmpty(attrType)){
					if(map.containsKey(shapeAttrModel.getShapeName())){
						map.get(shapeAttrModel.getShapeName()).add(attrId);
					}else{
						Set<String> tmp = new HashSet<String>();
						tmp.add(attrId);
						map.put(shapeAttrModel.getShapeName(), tmp);
					}
				}
			}
			
			// Each element is read for "id", "type" and an "attributes" object. Shapes without
			// "attributesJsonArray" are left out of the result.
			List<Map<String,Object>> repositoryFileElements = CoeDesignerUtil.getShapeMessageJson(uuid);
			JSONObject shapes = new JSONObject();
			Map<String,String> shapeTypeMap = new HashMap<String, String>();
			if (repositoryFileElements != null) {
				for (Map<String, Object> shape : repositoryFileElements) {
					JSONObject dataAttributes = (JSONObject) shape.get("attributes");
					if (dataAttributes != null && dataAttributes.containsKey("attributesJsonArray")) {
						JSONArray dataAttributesJsonArray = dataAttributes.getJSONArray("attributesJsonArray");
						JSONObject tmpShapeObj = new JSONObject();
						for (int i = 0; i < dataAttributesJsonArray.size(); i++) {
							JSONObject dataAttribute = dataAttributesJsonArray.getJSONObject(i);
							// Entries lacking "type" are ignored, and "id" names the attribute.
							if (dataAttribute.containsKey("type")) {
								String attrId = dataAttribute.getString("id");
								String relationType = dataAttribute.getString("type");
								if("relation".equals(relationType)){
									List<DesignerShapeRelationModel> relationList = DesignerShapeRelationCache.getListByAttrId(uuid, shape.get("id").toString(), attrId);
						    		JSONArray tmpArr = new JSONArray();
						    		if(relationList != null && relationList.size()>0){
						    			Set<String> tempStrs = new HashSet<String>();
						    			for(DesignerShapeRelationModel rModel : relationList){
						    				String str = rModel.getFileId() + rModel.getShapeId() + rModel.getAttrId() + rModel.getRelationFileId() + rModel.getRelationShapeId();
											if(!tempStrs.contains(str)) {
												JSONObject object = new JSONObject();
												object.put("relationFileId", rModel.getRelationFileId());
												object.put("relationShapeId", rModel.getRelationShapeId());
												object.put("relationShapeText", rModel.getRelationShapeText());
												tmpArr.add(object);
												tempStrs.add(str);
											}
						    			}
						    		}
									tmpShapeObj.put(attrId, tmpArr);
								}else if("awsorg".equals(relationType)){
									List<DesignerShapeRelationModel> relationList = DesignerShapeRelationCache.getListByAttrId(uuid, shape.get("id").toString(), attrId);
						    		JSONObject tmpObj = new JSONObject();
						    		if(relationList != null && relationList.size()>0){
						    			for(DesignerShapeRelationModel rModel : relationList){
						    				JSONObject object = JSONObject.parseObject(rModel.getRelationShapeText());
						    				tmpObj.put(object.getString("id"), object);
						    			}
						    		}
									tmpShapeObj.put(attrId, tmpObj);
								}else{
									tmpShapeObj.put(attrId, dataAttribute.containsKey("value")?dataAttribute.getString("value"):"");
								}
							}
						}
						shapes.put(shape.get("id").toString(), tmpShapeObj);
						shapeTypeMap.put(shape.get("id").toString(),shape.get("type").toString());
					}
				}
			}
			// Shapes whose type has no configured attributes get an empty object. Otherwise each
			// configured id is filled from the collected values, or "" when the shape has none.
			for(Map.Entry<String, Object> entry : shapes.entrySet()){
				String shapeId = entry.getKey();
				JSONObject shape = shapes.getJSONObject(shapeId);
				String shapeType = shapeTypeMap.get(shapeId);
				Set<String> attrIds = map.get(shapeType);
				if(attrIds == null || attrIds.size()==0){
					result.put(shapeId, new JSONObject());
				}else{
					JSONObject object = new JSONObject();
					for(String attrId : attrIds){
						object.put(attrId, shape.containsKey(attrId)?shape.get(attrId):"");
					}
					result.put(shapeId, object);
				}
			}
		}
		return result;
	}
	// A model linked to an existing definition is saved through
	// CoeDesignerWeb.definitionOfBpmnSave, using the definition's app and "edit|" + versionId as
	// an argument. Otherwise the definition is saved through CoeProcessLevelWeb.saveProcessDefine
	// with teamId. An IOException on that second path is returned as an error response string.
	public static String saveDefinition(String uuid, String define, String teamId, UserContext uc) {
		  String ro = null;
		  String processDefId = queryBpmsProcessDefIdByPalId(uuid,true);
		  if (!UtilString.isEmpty(processDefId)) {
		   // 保存bpmn2.0
			  CoeDesignerWeb designerWeb = new CoeDesignerWeb(uc);
		   ProcessDefinition definition = ProcessDefCache.getInstance().get(processDefId);
		   String appId = definition.getAppId();
		   ro = designerWeb.definitionOfBpmnSave(uuid, 0, appId, processDefId, "edit|" + definition.getVersionId(), define, "");
		  } else {
			  // 保存PAL流程定义
			  CoeProcessLevelWeb web = new CoeProcessLevelWeb(uc);
			  try {
			   ro = web.saveProcessDefine(uc, uuid, define,teamId,"{}");
			  } catch (IOException e) {
			   e.printStackTrace();
			   ro=ResponseObject.newErrResponse(ExceptionUtil.getMessage(e)).toString();
			  }
		}
		return ro;
	}
	// Parses each entry's "value" as an array of attributes. Collects those whose attribute
	// configuration is missing or marked deleted ("1"), and logs an error line naming the app when
	// any are found. Each entry's id must be cached, because its model is dereferenced.
	public static void saveAttrConfig(String appId, UserContext uc, JSONArray attrConfig) throws SQLException {
		new CoeProcessLevelWeb(uc);
		for(int i=0;i<attrConfig.size();i++){
			JSONObject obj = attrConfig.getJSONObject(i);
			String uuid = obj.getString("id");
			PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
			JSONArray tmpArr = new JSONArray();
			JSONArray attrValue = JSONArray.parseArray(obj.getString("value"));
			for(int j=0;j<attrValue.size();j++){
				JSONObject attr = attrValue.getJSONObject(j);
				String attrId = attr.getString("id");
				if(!UtilString.isEmpty(attrId)){
					PALRepositoryAttributeModel attributeModel = PALRepositoryAttributeCache.getAttributeByMethodIdAndAttrId(palModel.getWsId(), palModel.getMethodId(), attrId);
					if(attributeModel==null || (attributeModel!=null && "1".equals(attributeModel.getIsDelete()))){
						tmpArr.add(attr);
					}
				}
			}
			if(tmpArr.size()>0){
				SDK.getLogAPI().consoleErr(SDK.getAppAPI().getAppContext(appId).getNameI18N()+"：流程[文件属性]资产库全局配置存储[后台执行][失败]，待调整");
			}
			
		}
		
	}
	// Rewrites either legacy relative install prefix to DCUtil.getPath() plus the app's folder,
	// and returns other paths, including empty ones, unchanged. For
	// "../apps/install/_bpm.coe/a/b.png" the result is DCUtil.getPath() + the app folder +
	// "/a/b.png".
	public static String replaceRepositoryFilePath(String filePath) {
		if(!UtilString.isEmpty(filePath) && (filePath.contains("../apps/install/_bpm.coe/") || filePath.contains("../apps/install/com.evvalio.apps.coe.pal/"))){
			filePath = filePath.replace("../apps/install/_bpm.coe/",DCUtil.getPath()+"com.evvalio.apps.coe.pal"+"/")
					.replace("../apps/install/com.evvalio.apps.coe.pal/",DCUtil.getPath()+"com.evvalio.apps.coe.pal"+"/");
		}
		return filePath;
	}
	// RELATION_TYPE must be set, since equals is called on it. "address" resolves the dutyUser ids
	// to names through getUserNames. Any other setting starts from ownerUser and replaces it with
	// the text of the first file-level plRP relation when one exists.
	public static String getDutyPersonByPalId(String id) {
		PALRepositoryModel repositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
		String relationType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE");
		String relationPerson = "";
		if(relationType.equals("address")){
			String plDutyPerson = repositoryModel.getDutyUser();
			plDutyPerson = plDutyPerson==null?"":plDutyPerson;
			if(!UtilString.isEmpty(plDutyPerson)){
				plDutyPerson = SDK.getORGAPI().getUserNames(plDutyPerson);
			}
			relationPerson = plDutyPerson;
		}else{
			String plRP = repositoryModel.getOwnerUser();
			plRP = plRP ==null?"":plRP;
			if(plRP!=null){
				List<DesignerShapeRelationModel> plRPList = DesignerShapeRelationCache.getListByAttrId(repositoryModel.getId(), "", "plRP");
				if(plRPList!=null && plRPList.size()>0){
					plRP = plRPList.get(0).getRelationShapeText();
				}
			}
			relationPerson = plRP;
		}
		return relationPerson;
	}
	// Same selection as getDutyPersonByPalId, for departments. "address" turns dutyDept into the
	// department name when it resolves; otherwise ownerDept is replaced by the first plRD
	// relation's text.
	public static String getDutyDeptByPalId(String id) {
		PALRepositoryModel repositoryModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
		String relationType = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "RELATION_TYPE");
		String relationDept = "";
		if(relationType.equals("address")){
			String plDutyDept = repositoryModel.getDutyDept();
			plDutyDept = plDutyDept==null?"":plDutyDept;
			if(!UtilString.isEmpty(plDutyDept)){
				if(SDK.getORGAPI().getDepartmentById(plDutyDept)!=null){
					plDutyDept = SDK.getORGAPI().getDepartmentById(plDutyDept).getName();
				}
			}
			relationDept = plDutyDept;
		}else{
			String plRD = repositoryModel.getOwnerDept();
			plRD = plRD ==null?"":plRD;
			if(plRD!=null){
				List<DesignerShapeRelationModel> plRDList = DesignerShapeRelationCache.getListByAttrId(repositoryModel.getId(), "", "plRD");
				if(plRDList!=null && plRDList.size()>0){
					plRD = plRDList.get(0).getRelationShapeText();
				}
			}
			relationDept = plRD;
		}
		return relationDept;
	}
	// Collects the values of getProcessLevelPropertyVal in the object's key iteration order.
	public static JSONArray getProcessLevelPropertyArr(String uuid) {
    	JSONArray result = new JSONArray();
    	JSONObject propertyValObj = getProcessLevelPropertyVal(uuid);
    	for(String index : propertyValObj.keySet()){
    		result.add(propertyValObj.getJSONObject(index));
    	}
    	return result;
    }

    // Builds display values for the model's properties, keyed "1", "2" and so on in attribute
    // configuration order, skipping properties whose attribute was removed or is not in use.
    // Relation values become names of related files or shapes wrapped in a link. Awsorg values
    // become org names grouped as departments, positions, roles, users, and other types keep the
    // stored value. Quotes are replaced with HTML entities.
    public static JSONObject getProcessLevelPropertyVal(String uuid) {
    	int index = 1;
		JSONObject result = new JSONObject();
		PALRepositoryModel plModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
		PALRepositoryModel m = CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(plModel.getId());
		List<PALMethodAttributeModel> methodAttrModels = PALRepositoryAPIManager.getInstance().getValidAttributeModels(m.getWsId(), m.getMethodId());
		if(methodAttrModels!=null && methodAttrModels.size()>0){
			Map<String, PALMethodAttributeModel> attributeModelMap = new HashMap<>();
			Map<String, Integer> sortAttrMap = new HashMap<>();
			if(methodAttrModels!=null){
				int sort = 0;
				// Position numbers start at 1, so a property missing from the map sorts as 0,
				// ahead of configured ones.
				for(PALMethodAttributeModel attr:methodAttrModels){
					attributeModelMap.put(attr.getKey(), attr);
					String key1 = attr.getKey();
					sort++;
					sortAttrMap.put(key1, sort);
				}
			}
			// 属性值列表按属性配置的顺序排序
			PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(m.getMethodId());
			methodModel.getGroup();
			PALRepositoryPropertyDao dao = new PALRepositoryPropertyDao();
			List<PALRepositoryPropertyModel> propertys = dao.getPropertysByPlid(plModel.getId(),null);
			propertys.sort((p1,p2)->{
                return  (sortAttrMap.containsKey(p1.getPropertyId())?sortAttrMap.get(p1.getPropertyId()):0)-
                        (sortAttrMap.containsKey(p2.getPropertyId())?sortAttrMap.get(p2.getPropertyId()):0);
            });
            for(PALRepositoryPropertyModel property : propertys){
            	String id = property.getPropertyId();
        		if(!attributeModelMap.containsKey(id)){//当前属性已经删除了
        			continue;
        		}
				//判断这个属性是否启用
				if(!attributeModelMap.get(id).getUse()) {
					continue;
				}
				PALMethodAttributeModel attributeModel = attributeModelMap.get(id);
            	String inputValue = property.getPropertyValue();
				if ("relation".equals(attributeModel.getType())) {
					// 相关文件/流程
					List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
					if (list != null && list.size() > 0) {
						Set<String> tempStrs = new HashSet<String>();
						List<DesignerShapeRelationModel> tempList = new ArrayList<DesignerShapeRelationModel>();
						for (int i = 0; i < list.size(); i++) {
							DesignerShapeRelationModel model = list.get(i);
							// Uses the same five-field dedup key as queryRepositoryMoreAttrData.
							String str = model.getFileId() + model.getShapeId() + model.getAttrId() + model.getRelationFileId() + model.getRelationShapeId();
							if (!tempStrs.contains(str)) {
								tempList.add(model);
								tempStrs.add(str);
							}
						}
						list = tempList;
						List<String> inputValueList = new ArrayList<String>();
						for (int i = 0; i < list.size(); i++) {
							DesignerShapeRelationModel model = list.get(i);
							JSONObject refObj = JSONObject.parseObject(attributeModel.getRef());
							// The attribute's ref JSON decides what the relation points at;
							// without a "type" key it is treated as "shape".
							String relationTyp = refObj.containsKey("type") ? refObj.getString("type") : "shape";// shape类型
							if ("file".equals(relationTyp)) {
								// A relationFileId of at least 36 characters is treated as a
								// versionId and shown as the name of its in-use version in this
								// workspace. Shorter ids add nothing.
								if (model.getRelationFileId().length() >= 36) {// 流程
									List<PALRepositoryModel> list2 = PALRepositoryCache.getByVersionId(m.getWsId(), model.getRelationFileId());
									for (PALRepositoryModel model2 : list2) {
										if (model2.isUse()) {
											inputValueList.add(model2.getName());
											break;
										}
									}
								}
							} else {
								inputValueList.add(model.getRelationShapeText());
							}

						}
						inputValue = StringUtils.join(inputValueList, ",");
					} else {
						inputValue = "";
					}
				}
				if ("awsorg".equals(attributeModel.getType())) {
					// 岗位、部门、用户、角色
					List<DesignerShapeRelationModel> list = DesignerShapeRelationCache.getListByAttrId(plModel.getId(), "", attributeModel.getKey());
					List<String> deptValList = new ArrayList<String>();
					List<String> positionValList = new ArrayList<String>();
					List<String> roleValList = new ArrayList<String>();
					List<String> userValList = new ArrayList<String>();
					if (list != null && list.size() > 0) {
						Set<String> filter = new HashSet<String>();
						// Sorting by row id fixes the order of names within each org type.
						list.sort((m1, m2) -> m1.getId().compareTo(m2.getId()));
						for (DesignerShapeRelationModel model : list) {
							if ("00000000-0000-0000-0000-000000000000".equals(model.getRelationFileId()) && "00000000-0000-0000-0000-000000000000".equals(model.getRelationShapeId())) {
								JSONObject object = JSONObject.parseObject(model.getRelationShapeText());
								if ("department".equals(object.getString("type"))) {
									DepartmentModel dept = SDK.getORGAPI().getDepartmentById(object.getString("id"));
									if (dept != null && !filter.contains(dept.getId())) {
										deptValList.add(dept.getName());
										filter.add(dept.getId());
									}
								}
								if ("position".equals(object.getString("type"))) {
									RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
									if (role != null && !filter.contains(role.getId())) {
										positionValList.add(role.getName());
										filter.add(role.getId());
									}
								}
								if ("user".equals(object.getString("type"))) {
									UserModel user = SDK.getORGAPI().getUser(object.getString("id"));
									if (user != null && !filter.contains(user.getUID())) {
										userValList.add(user.getUserName());
										filter.add(user.getUID());
									}
								}
								if ("role".equals(object.getString("type"))) {
									RoleModel role = SDK.getORGAPI().getRoleById(object.getString("id"));
									if (role != null && !filter.contains(role.getId())) {
										roleValList.add(role.getName());
										filter.add(role.getId());
									}
								}
							}
						}
					}
					// Sets the final order: departments, then positions, roles and users.
					deptValList.addAll(positionValList);
					deptValList.addAll(roleValList);
					deptValList.addAll(userValList);
					inputValue = StringUtils.join(deptValList, ",");
				}
				// Single and double quotes are replaced with &apos; and &quot; before the value is
				// placed in the result or in the link markup below.
				inputValue=inputValue.replaceAll("'", "&apos;");  
				inputValue=inputValue.replaceAll("\"", "&quot;");  
            	JSONObject attribute = new JSONObject();
            	attribute.put("name", property.getPropertyName());
            	attribute.put("key", property.getPropertyId());
				if (attributeModel.getType().equals("relation")) {
					// A link is built only when the model's creator exists and is not closed;
					// otherwise an anchor to "#" is used. When the creator is open but the stored
					// value does not parse to a JSON object, no "value" key is set.
					UserModel userModel=SDK.getORGAPI().getUser(plModel.getCreateUser());
					boolean isclosed = userModel == null || userModel.isClosed();
					if (!isclosed) {
						UserContext viewerContext = DispatcherRequest.getUserContext();
						String sessionId = viewerContext == null ? "" : viewerContext.getSessionId();
						if (JSONObject.parseObject(property.getPropertyValue()) != null) {
							// Only the first id of a comma-separated relationFileId is used in the
							// link.
							String relationFileId = JSONObject.parseObject(property.getPropertyValue()).get("relationFileId").toString();
							if (relationFileId.contains(",")) {
								String[] spiltRelationFileId = relationFileId.split(",");
								relationFileId = spiltRelationFileId[0];
							}
							PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(uuid);
							String taskId = "";
							// A published or stopped model passes its latest publish task id;
							// otherwise taskId stays "".
							if (model != null && (model.isPublish() || model.isStop())) {
								taskId = getLastPublishTaskIdByModelId(model.getId());
							}
							String url = SDK.getPortalAPI().getPortalUrl() + "/r/w?cmd=com.evvalio.apps.coe.pal.publisher_publish_file_open&uuid=" + relationFileId + "" + "&sid=" + sessionId + "&taskId=" + taskId;
							// For key "post", three or more names are cut after the second.
							// "a,b,c,d" has 3 commas, so index2 is 3 and the text becomes
							// "a,b..."; "a,b,c" also becomes "a,b...".
							if (attributeModel.getKey().equals("post")) {
								int lenth = inputValue.split(",").length - 1;
								if (lenth >= 2) {
									int index1 = inputValue.indexOf(",");
									int index2 = inputValue.indexOf(",", index1 + 1);
									inputValue = inputValue.substring(0, index2) + "...";
								}
							}
							// Angle brackets in the visible text are escaped after the quote
							// replacement above.
							String appUrl = "<a href='" + url + "' style='color:blue' target='_blank'>" + inputValue.replace("<", "&lt;").replace(">", "&gt;") + "</a>";
							attribute.put("value", appUrl);
						}
					} else {
						String appUrl = "<a href='#' style='color:blue' target='_blank'>" + inputValue.replace("<", "&lt;").replace(">", "&gt;") + "</a>";
						attribute.put("value", appUrl);
					}

				} else {
					attribute.put("value", inputValue);
				}

				// 将属性类型返回页面
				attribute.put("type", attributeModel.getType());
				// The counter starts at 1 and advances only for emitted properties.
				result.put(String.valueOf(index++), attribute);
				

        	}
        }
		return result;
	}
	// Runs a parameterised query over publish records joined to their list entries for this model,
	// newest publishdate first. The row mapper reads TASKID from the first column.
	public static String getLastPublishTaskIdByModelId(String repositoryId) {
		String sql = "SELECT pl.TASKID FROM APP_ACT_COE_PAL_PUBLISH p, APP_ACT_COE_PAL_PUBLISH_LIST pl WHERE pl.pid = p.id AND pl.palrepositoryid = ? ORDER BY publishdate DESC";
		return (String) DBSql.getObject(sql, new RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int arg1) throws SQLException {
				return rs.getString(1);
			}
		}, new Object[] { repositoryId });
	}
	// Builds category nodes with their method entries. Without teamId, every category and method
	// of PALMethodCache is listed, plus the "default" folder entry under "process". With teamId,
	// only categories and methods of versions the user may see are listed, and the folder entry
	// appears only if such a version uses method "default".
	public static List<JSONObject> getRepositoryCategoryAndMethods(String wsId, String teamId, String userId) {
		List<JSONObject> result = new ArrayList<JSONObject>();
		List<String> palMethodCategoryList = PALMethodCache.getPALMethodList(true);
		Set<String> categorys = new HashSet<String>();
		Set<String> methods = new HashSet<String>();
		if(UtilString.isNotEmpty(teamId)){
			// Only the first cached version of each permitted versionId supplies its category and
			// method.
			Set<String> versionIds = getPermRepositoryVersionIds(wsId, teamId, userId, null, null);
			for(String versionId:versionIds){
				List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
				if(list!=null && list.size()>0){
					PALRepositoryModel model = list.get(0);
					categorys.add(model.getMethodCategory());
					methods.add(model.getMethodId());
				}
			}
		}else{
			methods.add("default");
		}
		for (String category : palMethodCategoryList) {
			if(UtilString.isNotEmpty(teamId) && !categorys.contains(category)){
				continue;
			}
			JSONObject categoryObj = new JSONObject();
			String name = I18nRes.findValue("com.evvalio.apps.coe.pal", category);
			categoryObj.put("category", category);
			categoryObj.put("id", category);
			categoryObj.put("name", name);
			categoryObj.put("method", new JSONArray());
			if ("process".equals(category) && methods.contains("default")) {
				JSONObject methodObj = new JSONObject();
				methodObj.put("app", "com.evvalio.apps.coe.pal");
				methodObj.put("category", category);
				methodObj.put("categoryName", I18nRes.findValue("com.evvalio.apps.coe.pal", category));
				methodObj.put("method", "default");
				methodObj.put("id", "default");
				methodObj.put("name", "文件夹");
				JSONObject icon = PALMethodManager.getInstance().getPALMethodIconById("default");
				methodObj.put("icon", icon);
				categoryObj.getJSONArray("method").add(methodObj);
			}
			List<PALMethodModel> list = PALMethodCache.getPALMethodModelListByMethod(category);
			for (PALMethodModel model : list) {
				if(UtilString.isNotEmpty(teamId) && !methods.contains(model.getId())){
					continue;
				}
				JSONObject methodObj = new JSONObject();
				methodObj.put("app", model.getApp().getId());
				methodObj.put("category", category);
				methodObj.put("categoryName", I18nRes.findValue("com.evvalio.apps.coe.pal", category));
				methodObj.put("method", model.getId());
				methodObj.put("id", model.getId());
				methodObj.put("name", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getId()));
				JSONObject icon = PALMethodManager.getInstance().getPALMethodIconById(model.getId());
				methodObj.put("icon", icon);
				categoryObj.getJSONArray("method").add(methodObj);
			}
			result.add(categoryObj);
		}
		return result;
	}
	// Collects the versionIds of the workspace's cached models, filtered by method when one is
	// given, else by category when one is given, else unfiltered. A non-empty teamId then keeps
	// only the versionIds the user may visit in that team.
	public static Set<String> getPermRepositoryVersionIds(String wsId, String teamId, String userId, String category, String method) {
		Set<String> result = new HashSet<String>();
		Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
		while (iterator.hasNext()) {
			PALRepositoryModel model = iterator.next();
			// Several versions share a versionId, so each id is added once.
			if (!result.contains(model.getVersionId())) {
				if (UtilString.isNotEmpty(method)) {
					if (model.getMethodId().equals(method)) {
						result.add(model.getVersionId());
					}
				} else if (UtilString.isNotEmpty(category)) {
					if (model.getMethodCategory().equals(category)) {
						result.add(model.getVersionId());
					}
				} else {
					result.add(model.getVersionId());
				}
			}
		}
		if(!UtilString.isEmpty(teamId)){
			Set<String> permVerList = CooperationCache.getUserDataVisitablePermission(teamId, userId, false);
			Set<String> versionIds = new HashSet<String>();
			if(result.size()>0){
				for(String verId:result){
					if(permVerList.contains(verId)){
						versionIds.add(verId);
					}
				}
			}
			result = versionIds;
		}
		return result;
	}
	// A version is included when isUse is requested and it is in use, or when isPublish is
	// requested and it is published. With both flags false the result is empty.
	public static List<PALRepositoryModel> getPermRepositoryList(String wsId, String teamId, String userId, String category, String method, boolean isUse, boolean isPublish){
		List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
		Set<String> versionIds = getPermRepositoryVersionIds(wsId, teamId, userId, category, method);
		for(String versionId:versionIds){
			List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
			if(list!=null){
				for(PALRepositoryModel model:list){
					if((isUse && model.isUse()) || (isPublish && model.isPublish())){
						result.add(model);
					}
				}
			}
		}
		return result;
	}
	// Keeps in-use versions only, newest modification first. A positive count keeps the first
	// count of them, and zero or less returns all. A trimmed result is a subList view of the
	// sorted list.
	public static List<PALRepositoryModel> getRecentUpdateRepositoryList(String wsId, String teamId, String userId, String category, String method, int count){
		List<PALRepositoryModel> permRepositoryList = getPermRepositoryList(wsId, teamId, userId, category, method, true, false);
		Collections.sort(permRepositoryList, new ComparatorUpdateDateDesc());
		if(count>0){
			if(permRepositoryList.size()<count){
				return permRepositoryList;
			}else{
				return permRepositoryList.subList(0, count);
			}
		}
		return permRepositoryList;
	}
	// The user profile item holds JSON of the form {wsId: [versionId, ...]}. Returns the permitted
	// in-use models whose versionId is listed for this workspace, newest first, or an empty list
	// when nothing is stored.
	public static List<PALRepositoryModel> getCommonRepositoryList(UserContext uc, String wsId, String teamId, String userId) {
		List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
		String oldStr = SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.coe.pal",uc.getUID(), "commonRepositoryVersionId", "commonRepositoryVersionId");
		if(UtilString.isNotEmpty(oldStr)){
			JSONObject object = JSONObject.parseObject(oldStr);
			if(object.containsKey(wsId)){
				JSONArray versionIds = object.getJSONArray(wsId);
				List<PALRepositoryModel> list = getPermRepositoryList(wsId, teamId, userId, null, null, true, false);
				for(PALRepositoryModel model:list){
					if(versionIds.contains(model.getVersionId())){
						result.add(model);
					}
				}
			}
		}
		Collections.sort(result, new ComparatorUpdateDateDesc());
		return result;
	}
	
	// Same profile lookup as getCommonRepositoryList; true when plVersionId is listed for the
	// workspace.
	public static boolean isCommonRepository(UserContext uc, String wsId, String plVersionId) {
		String oldStr = SDK.getPortalAPI().getUserProfileItem("com.evvalio.apps.coe.pal",uc.getUID(), "commonRepositoryVersionId", "commonRepositoryVersionId");
		if(UtilString.isNotEmpty(oldStr)){
			JSONObject object = JSONObject.parseObject(oldStr);
			if(object.containsKey(wsId)){
				JSONArray versionIds = object.getJSONArray(wsId);
				if(versionIds.contains(plVersionId)){
					return true;
				}
			}
		}
		return false;
	}
	// Orders newest modifyDate first by comparing o2 to o1.
	static class ComparatorUpdateDateDesc implements Comparator<PALRepositoryModel> {
		@Override
		public int compare(PALRepositoryModel o1, PALRepositoryModel o2) {
			return o2.getModifyDate()
					.compareTo(o1.getModifyDate());
		}
	}
	// Builds the breadcrumb from the model up to its root, inserting each node at index 0 so the
	// result reads root first. An id shorter than 36 characters is taken as a category key and
	// ends the walk with a localized name.
	public static JSONArray getRepositoryPath(String id) {
		JSONArray result =new JSONArray();
		Set<String> versionIds = new HashSet<String>();
		class GetRepositoryPath{
			/**
			 * Each step shows the in-use version of the parent, found directly or through its
			 * versionId. The walk stops when no version is in use or the versionId was already
			 * added, which also ends cycles.
			 */
			void getRepositoryPath(Set<String> versionIds,String pid,JSONArray result){
				if(pid.length()<36){
					JSONObject obj = new JSONObject();
					obj.put("name",I18nRes.findValue("com.evvalio.apps.coe.pal", pid));
					obj.put("id",pid);
					obj.put("versionId",pid);
					result.add(0, obj);
				}else{
					PALRepositoryModel tempModel = null; 
					PALRepositoryModel parentModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(pid);
					if(parentModel!=null){
						if(parentModel.isUse()){
							tempModel = parentModel;
						}else{
							String versionId = parentModel.getVersionId();
							List<PALRepositoryModel> versionList = PALRepositoryCache.getByVersionId(versionId);
							// There is no break, so if several versions are in use the last one
							// wins.
							for(PALRepositoryModel model:versionList){
								if(model.isUse()){
									tempModel = model;
								}
							}
						}
					}else{
						List<PALRepositoryModel> versionList = PALRepositoryCache.getByVersionId(pid);
						for(PALRepositoryModel model:versionList){
							if(model.isUse()){
								tempModel = model;
							}
						}
					}
					if(tempModel!=null && !versionIds.contains(tempModel.getVersionId())){
						JSONObject obj = new JSONObject();
						obj.put("name",tempModel.getName());
						obj.put("id",tempModel.getId());
						obj.put("versionId",tempModel.getVersionId());
						result.add(0, obj);
						versionIds.add(tempModel.getVersionId());
						getRepositoryPath(versionIds,tempModel.getParentId(),result);
					}
				}
			}
		}
		new GetRepositoryPath().getRepositoryPath(versionIds,id,result);
		return result;
	}
	// Rewrites lead_process and rear_process relations that point at a specific relationShapeId
	// into file-level form. relationFileId becomes the target's versionId, and the shape id and
	// text are cleared. The target id may be a model id, whose versionId is used, or already a
	// versionId. Rows keep their ids and are updated in one batch, each new row logged first.
	public static void correctFileRelationPropData(String wsId) {
		class T{
			public void updateRelationInfoDataByWsId(String wsId){
				CoeWorkSpaceModel ws = new CoeWorkSpace().getInstance(wsId);
				if(ws==null){
					return;
				}
				List<DesignerShapeRelationModel> result = new ArrayList<DesignerShapeRelationModel>();
				Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
				while(iterator.hasNext()){
					PALRepositoryModel model = iterator.next();
					String id = model.getId();
					List<DesignerShapeRelationModel> list1 = DesignerShapeRelationCache.getByFileId(id,"lead_process");
					for(DesignerShapeRelationModel model1:list1){
						if(UtilString.isNotEmpty(model1.getRelationShapeId())){
							result.add(model1);
						}
					}
					List<DesignerShapeRelationModel> list2 = DesignerShapeRelationCache.getByFileId(id,"rear_process");
					for(DesignerShapeRelationModel model2:list2){
						if(UtilString.isNotEmpty(model2.getRelationShapeId())){
							result.add(model2);
						}
					}
				}
				if(result.size()>0){
					List<DesignerShapeRelationModel> list = new ArrayList<DesignerShapeRelationModel>();
					for(DesignerShapeRelationModel model:result){
						String id = model.getRelationShapeId();
						String versionId = "";
						PALRepositoryModel pModel = (PALRepositoryModel) PALRepositoryCache.getCache().get(id);
						if(pModel==null){
							List<PALRepositoryModel> vers = PALRepositoryCache.getByVersionId(id);
							if(vers!=null && vers.size()>0){
								versionId = id;
							}
						}else{
							versionId = pModel.getVersionId();
						}
						if(UtilString.isNotEmpty(versionId)){
							DesignerShapeRelationModel newModel = new DesignerShapeRelationModel();
							newModel.setId(model.getId());
							newModel.setAttrId(model.getAttrId());
							newModel.setFileId(model.getFileId());
							newModel.setShapeId(model.getShapeId());
							newModel.setShapeText(model.getShapeText());
							newModel.setRelationFileId(versionId);
							newModel.setRelationShapeId("");
							newModel.setRelationShapeText("");
							list.add(newModel);
						}
					}
					if(list.size()>0){
						DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
						SDK.getLogAPI().consoleInfo("[开始]PAL 资产库["+ws.getWsName()+"]属性关联数据库表[APP_ACT_COE_PAL_SHAPE_RLAT]数据格式调整更新");
						int count=0;
						for(DesignerShapeRelationModel model:list){
							count++;
							SDK.getLogAPI().consoleInfo("["+count+"]数据库表ID["+model.getId()+"]更新为 "+JSON.toJSON(model));
						}
						boolean isSuccess = dao.batchUpdateRelationInfoById(list);
						if(isSuccess){
							SDK.getLogAPI().consoleInfo("[完成]PAL 资产库["+ws.getWsName()+"]属性关联数据库表[APP_ACT_COE_PAL_SHAPE_RLAT]数据格式调整更新，更新["+count+"]条数据");
						}else{
							SDK.getLogAPI().consoleErr("[失败]PAL 资产库["+ws.getWsName()+"]属性关联数据库表[APP_ACT_COE_PAL_SHAPE_RLAT]数据格式调整更新");
						}
					}
				}
			}
		}
		// An empty wsId processes every workspace returned by getInstanceAll.
		if(UtilString.isNotEmpty(wsId)){
			new T().updateRelationInfoDataByWsId(wsId);
		}else{
			List<CoeWorkSpaceModel> wss = new CoeWorkSpace().getInstanceAll();
			if(wss!=null){
				T t = new T();
				for(CoeWorkSpaceModel model:wss){
					t.updateRelationInfoDataByWsId(model.getUUId());
				}
			}
		}
		
	}
	// Returns the first in-use version of the versionId, or null when the id is empty or no
	// version is in use.
	public static PALRepositoryModel getUseRepositoryByVersionId(String versionId) {
		if(UtilString.isEmpty(versionId)){
			return null;
		}
		List<PALRepositoryModel> list = PALRepositoryCache.getByVersionId(versionId);
		if(list==null || list.size()==0){
			return null;
		}
		for(PALRepositoryModel model:list){
			if(model.isUse()){
				return model;
			}
		}
		return null;
	}
	
	// Returns false for missing arguments or an uncached palId. The grant is made for the model's
	// versionId, not its id.
	public static boolean addRepositoryToTeamAndRolePerm(UserContext uc,String teamId,String palId,boolean addToTeamPerm,boolean addToRolePerm){
		if(UtilString.isEmpty(uc) || UtilString.isEmpty(teamId) || UtilString.isEmpty(palId)){
			return false;
		}
		PALRepositoryModel model = (PALRepositoryModel) PALRepositoryCache.getCache().get(palId);
		if(model==null){
			return false;
		}
		return CoeCooperationAPIManager.getInstance().addRepositoryToTeamAndRolePerm(uc, teamId, model.getVersionId(), addToTeamPerm, addToRolePerm);
	}
	// Checks in order: an unknown model gives false, user "admin" gives true, then workspace
	// administrators, then team role data permissions on the model's versionId. An admin list "u1;
	// u2,u3" splits into u1, u2 and u3, and trimming first keeps a leading space from producing an
	// empty first token.
	public static boolean havingOpenDesignerPerm(String userId, String uuid, String teamId) {
		PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory.createCoeProcessLevel().getInstance(uuid);
		if(plModel==null){
			return false;
		}else if("admin".equals(userId)){
			return true;
		}else{
			String wsId = plModel.getWsId();
			CoeWorkSpaceModel wsModel = new CoeWorkSpace().getInstance(wsId);
			String adminIds = wsModel.getWsAdmin();
			// 管理员以逗号、分号或空白分隔，须与用户ID完全相同
			if(Arrays.asList(adminIds.trim().split("[,;\\s]+")).contains(userId)){
				return true;
			}
			if(UtilString.isNotEmpty(teamId)){
				List<String> verIds = CoeCooperationAPIManager.getInstance().queryCooperationRoleDataPermByTeamUser(teamId, userId);
				if(verIds.contains(plModel.getVersionId())){
					return true;
				}
			}
		}
		return false;
	}
	public static void updateDefaultAttr2CustomAttr(UserContext uc,String wsId, boolean newThread) {
		if(newThread){
			// With newThread, the work runs on a new thread named after the user and the call
			// returns at once; otherwise it runs on the caller's thread.
			new Thread(()->new updateDefaultAttr2CustomAttrT(wsId,uc).run(),"batchReplace-"+uc.getUID()+"-"+uc.getUserName()).start();
		}else{
			new updateDefaultAttr2CustomAttrT(wsId,uc).run();
		}
	}
	// Holds the workspace and user for a batch rename of stored file properties; an empty wsId
	// means all workspaces.
	private static class updateDefaultAttr2CustomAttrT{
		private String wsId = "";
		private UserContext uc  = null;
		public updateDefaultAttr2CustomAttrT(String wsId,UserContext _uc) {
			this.wsId=wsId;
			this.uc=_uc;
		}
		public void run() {
			if(UtilString.isEmpty(wsId)){
				List<CoeWorkSpaceModel> list = new CoeWorkSpace().getInstanceAll();
				for(CoeWorkSpaceModel model:list){
					updateDefaultData(model.getUUId());
				}
			}else{
				updateDefaultData(wsId);
			}
		}
		/**
		 * For each valid attribute configuration with key PLNAME, property rows with ATTRID
		 * "name", then "methodCategory", are renamed to that configuration's key within this
		 * workspace. Start and end are logged.
		 */
		private void updateDefaultData(String wsId){
			CoeWorkSpaceModel wsModel = new CoeWorkSpace().getInstance(wsId);
			if(wsModel==null)return;
			String logTitle = "文件默认属性自定义属性[批量替换]";
			SDK.getLogAPI().consoleInfo("[开始]"+logTitle+"["+wsModel.getWsName()+"]...");
			List<PALMethodAttributeModel> attrConfig = PALRepositoryAPIManager.getInstance().queryValidAttributeModelsByKey(wsId, "PLNAME");
			if(attrConfig!=null && attrConfig.size()>0){
				for(PALMethodAttributeModel model:attrConfig){
					updateFileProperty("name",model);
					updateFileProperty("methodCategory",model);
				}
			}
			SDK.getLogAPI().consoleInfo("[完成]"+logTitle+"["+wsModel.getWsName()+"]");
		}

		//文件属性表处理
		private void updateFileProperty(String propertyId, PALMethodAttributeModel model) {
			// Counts the matching rows first and runs the UPDATE only when there is at least one.
			// The UPDATE writes ATTRID as a backtick-quoted identifier.
			String sql = "";
			
			sql = "SELECT count(*) FROM APP_ACT_COE_PAL_PROP ec, APP_ACT_COE_PAL_REPOSITORY ei WHERE ec.ATTRID='"+propertyId+"' AND ec.PLID=ei.UUID AND ei.WSUUID='"+wsId+"'";
			String sql2 = "UPDATE APP_ACT_COE_PAL_PROP ec SET ec.`ATTRID`='"+model.getKey()+"' WHERE ec.ATTRID='"+propertyId+"' AND EXISTS (select ei.UUID from APP_ACT_COE_PAL_REPOSITORY ei where ei.WSUUID='"+wsId+"' AND ec.PLID=ei.UUID)";

			int count = DBSql.getInt(sql);
			
			if(count > 0)
			{
				DBSql.update(sql2);
			}
		}
	}
	// Runs only when the app checked above is installed and active, the model is linked to an
	// existing definition, and attrId equals the PROCESS_OWNER_ATTR setting. User entries of
	// awsorgArr form a comma-joined owner list, other org types are ignored, and the list is sent
	// with the definition's version id.
	public static void syncBPAProcessOwner(String palId,String attrId,JSONArray awsorgArr) {
		if(!SDK.getAppAPI().isInstalled("com.evvalio.apps.coe.bpa") || !SDK.getAppAPI().isActive("com.evvalio.apps.coe.bpa")){
			return;
		}
		String processDefId = queryBpmsProcessDefIdByPalId(palId, true);
		if(UtilString.isNotEmpty(processDefId)){
			String processOwnerAttr = SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "PROCESS_OWNER_ATTR");
			if(attrId.equals(processOwnerAttr)){
				List<String> bpaProcessOwnerList = new ArrayList<String>();
				for(int i=0;i<awsorgArr.size();i++){
					JSONObject obj = awsorgArr.getJSONObject(i);
					if("user".equals(obj.getString("type"))){
						bpaProcessOwnerList.add(obj.getString("id"));
					}
				}
				String processDefVerId = ProcessDefCache.getInstance().get(processDefId).getVersionId();
				syncBPAProcessOwnerAslp(StringUtils.join(bpaProcessOwnerList,","), processDefVerId);
			}
		}
	}
	// Sends the owner list through an ASLP call from this app's context, using the current
	// request's session id, so a request user context must be present. Logs either success or the
	// returned failure message.
	private static void syncBPAProcessOwnerAslp(String userIds, String processDefVerId) {
		String sourceAppId = "com.evvalio.apps.coe.pal";
		String aslp = "aslp://com.evvalio.apps.coe.bpa/saveProcessOwner";
		Map params = new HashMap();
		params.put("processDefVerId", processDefVerId);
		params.put("processOwner", userIds);
		params.put("sid", DispatcherRequest.getUserContext().getSessionId());
		AppAPI appAPI = SDK.getAppAPI();
		ResponseObject ro = appAPI.callASLP(appAPI.getAppContext(sourceAppId), aslp, params);
		if(ro.isOk()){
			SDK.getLogAPI().consoleInfo("[成功]"+"["+ SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"] PAL流程权限同步至BPA");
		}else{
			SDK.getLogAPI().consoleErr("[失败]"+"["+ SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"] PAL流程权限同步至BPA，"+ro.getMsg());
		}
	}
}
