/*
 * Web actions for the installation screens and the BI data connection, all bound to the
 * UserContext given at construction. It renders an HTML report of the analysis tables, with their
 * fields and row counts from the CoeIni DAO. It returns a cached connection model as JSON. It
 * changes that model only while the caller's id still matches the id stored in the CoeDBConnection
 * property. It also merges the session id and install progress into the step page templates.
 */
package com.evvalio.apps.coe.pal.install.web;

import com.evvalio.apps.coe.pal.install.dao.CoeIni;
import com.evvalio.apps.coe.pal.install.dao.CoeIniDaoFactory;
import com.evvalio.apps.coe.pal.system.property.CoePropertyUtil;
import com.evvalio.apps.coe.pal.team.user.web.UserWeb;
import com.evvalio.bpms.cc.cache.CCCache;
import com.evvalio.bpms.cc.dao.CCDaoFactory;
import com.evvalio.bpms.cc.model.CCModel;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CoEInitWeb extends ActionWeb {

	/**
	 * Kept to put the session id into the step templates.
	 */
	private UserContext _uc;

	public CoEInitWeb(UserContext uc) {
		super(uc);
		this._uc = uc;
	}
	
	/**
	 * Builds one table row per analysis dimension table: the name with its localized label, its
	 * KPI fields, and its row count.
	 */
	public String getCoE_structure_table() {
		StringBuffer sb = new StringBuffer();
		sb.append("<html>");
		sb.append("<head>");
		sb.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"../aws_js/jquery/bootstrap/css/bootstrap.css\"  />");
		sb.append("</head>");
		sb.append("<body>");
		CoeIni coeIni = CoeIniDaoFactory.createCoeIni();
		Map<String, String> coe_analysis_dimension = null;
		// If the dimension query fails, an error message is appended and the map stays null, so
		// the row loop below is skipped.
		try {
			coe_analysis_dimension = coeIni.getCoe_analysis_dimension();
			sb.append("<table class='table table-bordered table-striped'>");
			sb.append("<tr><th style='width:200px'>"
					+ I18nRes.findValue("com.evvalio.apps.coe.pal", "表名")
					+ "</th><th>"
					+ I18nRes.findValue("com.evvalio.apps.coe.pal", "字段名")
					+ "</th><th>"
					+ I18nRes.findValue("com.evvalio.apps.coe.pal", "数据量")
					+ "</th></tr>");
		} catch (SQLException e1) {
			e1.printStackTrace();
			sb.append(I18nRes.findValue("com.evvalio.apps.coe.pal", "连接异常")
					+ ":" + e1.getMessage());
			sb.append("</body>");
			sb.append("</html>");
		}
		Map<String, String> coe_analysis_kpi = null;
		Iterator kpiIt = null;
		Map.Entry e = null;
		if (coe_analysis_dimension != null) {
			Iterator it = coe_analysis_dimension.entrySet().iterator();
			
			String tableName=null;
			while (it.hasNext()) {
				// The entry variable is reused for the inner KPI loop, so the table name is copied
				// out before that loop overwrites it.
				e = (Map.Entry) it.next();
				tableName=e.getKey().toString();

				sb.append("<tr>");
				sb.append("<td>").append(tableName)
						.append("(")
						.append(I18nRes.findValue("com.evvalio.apps.coe.pal", e.getValue().toString()))
						.append(")</td>");

				// Each table's fields are fetched separately, inside the loop.
				coe_analysis_kpi = coeIni.getCoe_analysis_kpi(tableName);
				kpiIt = coe_analysis_kpi.entrySet().iterator();
				sb.append("<td>");
				while (kpiIt.hasNext()) {
					e = (Map.Entry) kpiIt.next();
					sb.append(e.getKey())
							.append("(")
							.append(I18nRes.findValue("com.evvalio.apps.coe.pal", e.getValue()
									.toString())).append(")<br/>");
				}
				// The non-breaking space keeps the cell from being empty when a table has no KPI
				// fields.
				sb.append("&nbsp;</td>");
				// The row count is followed by a localized unit word.
				sb.append("<td>")
						.append(
								coeIni.getCoe_analysis_count(tableName))
						.append(
								I18nRes.findValue("com.evvalio.apps.coe.pal", "条") + "</td>");
				sb.append("</tr>");
			}
		}

		sb.append("</table>");
		sb.append("</body>");
		sb.append("</html>");
		return sb.toString();
	}
	
	/***
	 * 获取BI安装 JSON
	 */
	public String getSys_cc_profileJson(String uuid) {
		// Reads the model from the CC cache, not from the database.
		CCModel model = CCCache.getInstance().getModel(uuid);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("ID", model.getId());
		map.put("NAME", model.getName());
		map.put("PROPERTIES", model.getProperties());
		// The boolean log flag is encoded as "1" or "0", the same form that updateBIData expects
		// back.
		map.put("LOGENABLE", model.isLog() ? "1" : "0");
		// Round-trips through a JSON string to get a JSONObject, then serializes it again for the
		// response.
		JSONObject j = JSONObject.parseObject(JSON.toJSONString(map));
		return j.toString();
	}

	/**
	 * BI数据修改
	 */
	public String updateBIData(String uuid, String name, String logenable,
			String profile) {
		// Precondition: the CoeDBConnection property must be set. A uuid that is stale or
		// different returns a localized notice and changes nothing.
		String cuuid = CoePropertyUtil.getPropertyValue("CoeDBConnection");
		if(!cuuid.equals(uuid)){
			return I18nRes.findValue("com.evvalio.apps.coe.pal", "您当前的数据不是最新数据，请点击更新数据按钮，再进行操作");
		}
		CCModel model = CCCache.getInstance().getModel(cuuid);
		model.setName(name);
		// Only "1" turns logging on; any other value turns it off.
		model.setLog(logenable.equals("1"));
		model.setProperties(profile);
		// Stamps the change time before the model is stored to the DAO.
		model.setUpdateTime(UtilDate.datetimeFormat(new Date()));
		CCDaoFactory.createCC().store(model);
		return I18nRes.findValue("com.evvalio.apps.coe.pal", "保存成功");
	}

	/**
	 * 获取第一步安装部署页面
	 */
	public String getStep1Html(int step) {
		String initStep = null;
		UserWeb userWeb=new UserWeb();
		// InitStep is only read once the tables exist; a fresh install, or a missing property,
		// starts the page at step "0".
		boolean tableExists=userWeb.isExistTable();
		if(tableExists){
			initStep = CoePropertyUtil
					.getPropertyValue("InitStep");
		}
		if (initStep == null) {
			initStep = "0";
		}
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		// The template gets the session id so its follow-up requests run in this user's session.
		macroLibraries.put("sid", _uc.getSessionId());
		macroLibraries.put("initStep", initStep);
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
				"install.step1.html", macroLibraries);
	}

	/**
	 * 获取第二步安装部署页面
	 */
	public String getStep2Html() {
		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sid", _uc.getSessionId());
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal",
				"install.step2.html", macroLibraries);
	}

}
