/*
 * Serves version data for a process file to the designer page. getVersionList returns the versions
 * of a repository entry as JSON, and designerVersionCompare renders an HTML comparison of two
 * versions. The list is built from the repository cache. It keeps only sibling versions whose
 * correlation record points at a process definition present in the definition cache, and the
 * collected pl-to-process mappings are then passed to the utility to build a second list. The
 * comparison loads the data of both versions for the given team, throws if either is missing, and
 * merges the utility's map into the versionCompare template.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.web;

import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.dto.VersionCompareDTO;
import com.evvalio.apps.coe.pal.pal.repository.designer.dto.VersionListDTO;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.DesignerVersionUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.vo.VersionListVO;
import com.evvalio.apps.coe.pal.pal.repository.model.CoeProcessLevelCorrelateModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.bpmn.engine.model.def.ProcessDefinition;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CoeDesignerVersionWeb extends ActionWeb {

	private static final Logger LOGGER = LoggerFactory.getLogger(CoeDesignerVersionWeb.class);

	private final UserContext uc;

	public CoeDesignerVersionWeb(UserContext uc) {
		super(uc);
		this.uc = uc;
	}

	/**
	 * 返回版本列表
	 *
	 */
	public String getVersionList(VersionListDTO versionListDTO) {

		ResponseObject ro = ResponseObject.newOkResponse();

		String id = versionListDTO.getId();

		List<VersionListVO> versionListVoList = new ArrayList<>();

		List<VersionListVO> historyVersionListVoList = new ArrayList<>();

		// An id that is not in the cache yields an OK response with both lists empty.
		PALRepositoryModel palModel = PALRepositoryCache.getCache().get(id);
		if (palModel != null) {
			Map<String, String> mapOfProcessDefId = new HashMap<>();
			// Every entry sharing this entry's version id is scanned, one per version of the same
			// file; each is listed only if it has a correlation record, a non-empty process id and
			// a cached process definition.
			List<PALRepositoryModel> plVersionModels = PALRepositoryCache.getByVersionId(palModel.getVersionId());
			for (PALRepositoryModel model : plVersionModels) {
				CoeProcessLevelCorrelateModel correlateModel = CoeProcessLevelCorrelateCache.getCache()
						.get(model.getId());
				if (correlateModel == null) {
					continue;
				}

				// .pl的关联或未关联流程ID
				String processDefId = correlateModel.isCorrelate() ? correlateModel.getPlAwsId()
						: correlateModel.getSourceAwsId();

				if (UtilString.isEmpty(processDefId)) {
					continue;
				}

				// 当前流程的流程定义
				ProcessDefinition processDefinition = ProcessDefCache.getInstance().get(processDefId);
				if (processDefinition == null) {
					continue;
				}

				// 将plId与流程ID放入map
				mapOfProcessDefId.put(model.getId(), processDefId);

				// 组装VO
				VersionListVO versionListVo = DesignerVersionUtil.getVersionListVo(model, processDefinition,
						correlateModel.getCreateDate());
				// Only versions that passed all three checks reach this point, so
				// versionListVoList and mapOfProcessDefId always hold the same entries.
				versionListVoList.add(versionListVo);
			}

			// When at least one version qualified, the list is sorted newest correlation time
			// first and the utility result becomes the history list. Otherwise the utility result,
			// built from an empty map, becomes the version list and historyList stays empty.
			if (!versionListVoList.isEmpty()) {
				versionListVoList.sort(Comparator.comparing(VersionListVO::getCorrelateTime).reversed());
				historyVersionListVoList = DesignerVersionUtil.getVersionListVoList(id, mapOfProcessDefId);
			} else {
				versionListVoList = DesignerVersionUtil.getVersionListVoList(id, mapOfProcessDefId);
			}
		}

		ro.put("versionList", versionListVoList);
		ro.put("historyList", historyVersionListVoList);

		return ro.toString();
	}

	/**
	 * 版本对比
	 *
	 */
	public String designerVersionCompare(VersionCompareDTO versionCompareDTO) {

		Map<String, Object> macroLibraries = queryDesignerVersionCompareMap(versionCompareDTO);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
				"pal.pl.repository.designer.graph.versionCompare.htm", macroLibraries);
	}

	private Map<String, Object> queryDesignerVersionCompareMap(VersionCompareDTO versionCompareDTO) {

		// The compared version's entry supplies the workspace, method and name shown on the page;
		// the current version's entry is never looked up.
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(versionCompareDTO.getCompareVerId());

		// Both loads are scoped by the team id, and a null from either stops the request with a
		// localized AWSException before any comparison is built.
		JSONObject versionData = DesignerVersionUtil.getVersionData(uc, versionCompareDTO.getCompareVerId(),
				versionCompareDTO.getTeamId());

		if (versionData == null) {
			throw new AWSException(I18nRes.findValue("com.evvalio.apps.coe.pal", "获取待比对的版本数据失败"));
		}

		JSONObject curData = DesignerVersionUtil.getVersionData(uc, versionCompareDTO.getCurId(),
				versionCompareDTO.getTeamId());

		if (curData == null) {
			throw new AWSException(I18nRes.findValue("com.evvalio.apps.coe.pal", "获取当前使用的版本数据失败"));
		}

		// Arguments run as compared id and data, then current id and data, followed by two false
		// flags passed through unchanged.
		return DesignerVersionUtil.queryDesignerVersionCompareMap(plModel.getWsId(), plModel.getMethodId(),
				plModel.getName(), versionCompareDTO.getCompareVerId(), versionData, versionCompareDTO.getCurId(),
				curData, false, false);
	}
}
