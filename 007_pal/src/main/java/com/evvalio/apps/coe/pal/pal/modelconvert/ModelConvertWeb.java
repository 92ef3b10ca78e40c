/*
 * Forwards requests to convert one model, or a batch of models, from a source modeling method to a
 * target method to the com.evvalio.apps.coe.pal.modelconvert app through an ASLP call, and returns
 * that app's response as text. Two check methods answer locally whether a model with the same name
 * already exists under the target method in the source model's workspace. All four methods return
 * ResponseObject text, and the only state they share is the session kept from construction.
 */
package com.evvalio.apps.coe.pal.pal.modelconvert;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ModelConvertWeb extends ActionWeb {

	/**
	 * Session of the requesting user; its session id is sent as the "sid" parameter on each ASLP
	 * call.
	 */
	private UserContext uc;

	public ModelConvertWeb(UserContext session) {
		super(session);
		uc = session;
	}

	/**
	 * 转换epc模型为流程图
	 * 
	 * @param repositoryId
	 *            被转换的模型ID
	 */
	public String handleEpcToFlowChart(String repositoryId, String sourceMethod, String targetMethod,
			String duplicateName) {
		// Each argument is forwarded as given, without validation, under these keys.
		Map<String, Object> params = new HashMap();
		params.put("sid", uc.getSessionId());
		params.put("repositoryId", repositoryId);
		params.put("sourceMethod", sourceMethod);
		params.put("targetMethod", targetMethod);
		params.put("duplicateName", duplicateName);
		ResponseObject ro = SDK.getAppAPI().callASLP(
				SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.modelconvert"),
				"aslp://com.evvalio.apps.coe.pal.modelconvert/modelConvert", params);
		return ro.toString();
	}

	/**
	 * 批量转换epc模型为流程图
	 * 
	 * @param repositoryIds
	 *            被转换的模型ID（JSON数组）
	 */
	public String handleEpcToFlowChartBatch(String repositoryIds, String sourceMethod, String targetMethod,
			String duplicateName) {
		JSONArray array = JSONArray.parseArray(repositoryIds);
		// Each array element is cast to String, so a numeric or object element throws
		// ClassCastException instead of being converted.
		List<String> repositoryIdList = array.stream().map(id -> (String) id).collect(Collectors.toList());
		Map<String, Object> params = new HashMap();
		params.put("sid", uc.getSessionId());
		// The ids travel as one "#"-joined string, e.g. ["r1","r2"] becomes "r1#r2", not as a
		// list.
		params.put("repositoryIdList", String.join("#", repositoryIdList));
		params.put("sourceMethod", sourceMethod);
		params.put("targetMethod", targetMethod);
		params.put("duplicateName", duplicateName);
		ResponseObject ro = SDK.getAppAPI().callASLP(
				SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal.modelconvert"),
				"aslp://com.evvalio.apps.coe.pal.modelconvert/modelConvertBatch", params);
		return ro.toString();
	}

	/**
	 * 检查同一资产库中目标建模方法下是否已存在同名模型，返回是否重名及模型名称
	 */
	public String checkRepositoryNameExist(String repositoryId, String targetMethod) {
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("duplicateName", false);
		PALRepositoryModelImpl repositoryModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory
				.createCoeProcessLevel().getInstance(repositoryId);
		if (repositoryModel == null) {
			// An unknown id ends the check with an error response instead of reporting no clash.
			return ResponseObject.newErrResponse("未找到被转换的模型信息").toString();
		}
		// Candidates are every model in the source model's workspace; a match needs both the
		// target method id and the exact, case-sensitive name.
		List<PALRepositoryModel> repositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getAllCoeProcessLevelByWsId(repositoryModel.getWsId());
		// If the source model already uses targetMethod, it matches itself here and duplicateName
		// becomes true.
		repositoryModels = repositoryModels.stream()
				.filter(model -> model.getMethodId().equals(targetMethod)
						&& model.getName().equals(repositoryModel.getName()))
				.collect(Collectors.toList());
		if (repositoryModels != null
				&& repositoryModels.size() > 0) {
			ro.put("duplicateName", true);
		}
		// repositoryName is set whether or not a clash was found.
		ro.put("repositoryName", repositoryModel.getName());
		return ro.toString();
	}

	/**
	 * 批量检查目标建模方法下是否已存在同名模型，返回所有重名的名称
	 */
	public String checkRepositoryNameExistBatch(String repositoryIds, String targetMethod) {
		ResponseObject ro = ResponseObject.newOkResponse();
		boolean isNameExist = false;
		JSONArray ids = JSONArray.parseArray(repositoryIds);
		List<String> repositoryNames = new ArrayList<>();
		for (int i = 0; i < ids.size(); i++) {
			String id = ids.getString(i);
			PALRepositoryModelImpl repositoryModel = (PALRepositoryModelImpl) CoeProcessLevelDaoFacotory
					.createCoeProcessLevel().getInstance(id);
			if (repositoryModel == null) {
				// The first id with no model returns an error at once, dropping any names already
				// collected.
				return ResponseObject.newErrResponse("未找到被转换的模型信息").toString();
			}
			List<PALRepositoryModel> repositoryModels = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
					.getAllCoeProcessLevelByWsId(repositoryModel.getWsId());
			repositoryModels = repositoryModels.stream()
					.filter(model -> model.getMethodId().equals(targetMethod)
							&& model.getName().equals(repositoryModel.getName()))
					.collect(Collectors.toList());
			if (repositoryModels != null
					&& repositoryModels.size() > 0) {
				// Names are collected per input id, so with ids [a, b] where only b clashes the
				// list holds only b's name; a repeated id adds its name twice.
				isNameExist = true;
				repositoryNames.add(repositoryModel.getName());
			}
		}
		// repositoryNames is only put when at least one clash exists, so a batch with no clash
		// returns just duplicateName=false.
		if (isNameExist) {
			ro.put("repositoryNames", repositoryNames);
		}
		ro.put("duplicateName", isNameExist);
		return ro.toString();
	}

}
