/*
 * Serves the process list screen. Page methods fill template macros with the session id and
 * request values, then merge a pal template. Data methods read process records through a
 * PALRepository from the factory and return JSON strings. Edits to the diagram URL, the colour or
 * the order fetch the model from PALRepositoryCache, change it, and write it back with the DAO's
 * update. The grid and the Excel export run the same query method, and both derive each row's
 * displayed number from the record id and workspace id.
 */
package com.evvalio.apps.coe.pal.pal.repository.web;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UUIDGener;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 流程清单:列表页面与数据、流程图地址、标记颜色、上移、导出
 */
public class CoeProcessListWeb extends ActionWeb {
	/**
	 * The session context supplies the session id for every template, and the export attaches it
	 * to the temporary file context.
	 */
	private UserContext _uc;

	public CoeProcessListWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}

	/**
	 * A new DAO comes from the factory on every call, so a method that needs it twice, such as the
	 * grid, keeps the returned instance.
	 */
	private PALRepository dao() {
		return CoeProcessLevelDaoFacotory.createCoeProcessLevel();
	}

	public String getCoeProcessListHtml(String wsId, String condition) {
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("wsId", wsId);
		// A null condition becomes an empty string, so the template always receives a value.
		macroLibraries.put("condition", condition == null ? "" : condition);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.list.htm", macroLibraries);
	}

	/**
	 * 按条件分页的流程清单
	 */
	public String getCoeProcessListGridData(int start, int pageSize, String wsId, String conditions) {
		// One DAO instance serves both the page query and the total count below.
		PALRepository dao = dao();
		List<PALRepositoryModel> list = dao.getCoeProcessLevelModelRecodes(start, pageSize, wsId, conditions);
		JSONArray array = new JSONArray();
		for (PALRepositoryModel model : list) {
			// Each row starts as the model's own JSON, and the display fields plNo, plColor,
			// plExecType and plIsBottom are added on top.
			JSONObject obj = JSONObject.parseObject(model.toJson());
			obj.put("plNo", CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()));
			obj.put("plColor", CoeProcessLevelUtil.getPlColor(model.getColor()));
			obj.put("plExecType", CoeProcessLevelUtil.getPlExecType(model.getExecType()));
			obj.put("plIsBottom", CoeProcessLevelUtil.getPlIsBottom(model.isBottomLevel()));
			array.add(obj);
		}
		JSONObject result = new JSONObject();
		// The total comes from a count query that takes only wsId and conditions, so it does not
		// depend on start or pageSize.
		result.put("totalRecords", dao.getSumRecodes(wsId, conditions));
		result.put("data", array);
		return result.toString();
	}

	public String flowChartHtml(String id, String type) {
		// An id that is not in the cache still renders the page, with an empty diagram URL.
		PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("id", id);
		macroLibraries.put("type", type == null ? "" : type);
		macroLibraries.put("plDiagramUrl", model == null ? "" : model.getDiagramUrl());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.flowchart.htm", macroLibraries);
	}

	/**
	 * 保存流程图地址
	 */
	public String saveflowChart(String id, String plDiagramUrl) {
		// The cast to the implementation class gives access to the setter. An update result above
		// 0 counts as success, and 0 or less gives a plain error response.
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(id);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		model.setDiagramUrl(plDiagramUrl);
		return (dao().update(model) > 0 ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse()).toString();
	}

	public String signColorHtml(String id) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
		Map<String, Object> macroLibraries = new HashMap<>();
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("id", id);
		macroLibraries.put("plColor", model == null ? "" : model.getColor());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal", "pal.pl.sign.htm", macroLibraries);
	}

	/**
	 * 保存标记颜色
	 */
	public String saveSignColor(String id, String plColor) {
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(id);
		if (model == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		model.setColor(plColor);
		return (dao().update(model) > 0 ? ResponseObject.newOkResponse() : ResponseObject.newErrResponse()).toString();
	}

	/**
	 * 与上一个同级节点交换排序号
	 */
	public String uP(String id, int orderIndex, String upId, int upOrderIndex) {
		// Swaps the two order indexes supplied by the caller. For example, id at 3 and upId at 2
		// become 2 and 3. The two update results are not checked: once both models exist, the
		// response is ok.
		PALRepositoryModelImpl model = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(id);
		PALRepositoryModelImpl upModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(upId);
		if (model == null || upModel == null) {
			return ResponseObject.newErrResponse("文件不存在").toString();
		}
		model.setOrderIndex(upOrderIndex);
		upModel.setOrderIndex(orderIndex);
		dao().update(model);
		dao().update(upModel);
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 按条件导出流程清单为Excel(临时文件仓库),返回下载地址
	 */
	public String expExcel(String wsId, String conditions) {
		// The same query as the grid, called with start 0 and page size 0.
		List<PALRepositoryModel> list = dao().getCoeProcessLevelModelRecodes(0, 0, wsId, conditions);
		HSSFWorkbook workbook = new HSSFWorkbook();
		HSSFSheet sheet = workbook.createSheet("流程清单");
		String[] titles = { "编号", "名称", "层级", "责任部门", "责任人" };
		// Row 0 holds the headers, so data row r is written at sheet row r + 1.
		HSSFRow title = sheet.createRow(0);
		for (int i = 0; i < titles.length; i++) {
			title.createCell(i).setCellValue(titles[i]);
		}
		for (int r = 0; r < list.size(); r++) {
			PALRepositoryModel model = list.get(r);
			HSSFRow row = sheet.createRow(r + 1);
			row.createCell(0).setCellValue(CoeProcessLevelUtil.getProcessLevelNoByUUId(model.getId(), model.getWsId()));
			row.createCell(1).setCellValue(model.getName());
			row.createCell(2).setCellValue(model.getLevel());
			row.createCell(3).setCellValue(model.getDutyDept() == null ? "" : model.getDutyDept());
			row.createCell(4).setCellValue(model.getDutyUser() == null ? "" : model.getDutyUser());
		}
		// A fresh UUID names each temporary file, so separate exports do not share a file, while
		// the download name is always 流程清单.xls.
		DCContext dc = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "processlist", UUIDGener.getUUID(), "xls");
		dc.setFileName("流程清单.xls");
		dc.setSession(_uc);
		// The workbook is written and closed inside the try. An IOException returns its message as
		// an error response, without a URL.
		try (FileOutputStream out = new FileOutputStream(dc.getFilePath())) {
			workbook.write(out);
			workbook.close();
		} catch (IOException e) {
			return ResponseObject.newErrResponse(e.getMessage()).toString();
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", dc.getDownloadURL());
		return ro.toString();
	}
}
