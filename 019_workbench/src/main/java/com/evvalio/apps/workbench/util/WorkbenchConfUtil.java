/*
 * Builds the workbench configuration from the workbench app's properties: five task tabs, each
 * with a fixed column list, plus custom panels parsed from the JSON "panel" property, all merged
 * into one map keyed by display position. Page size, refresh interval, open target and delegation
 * process are added alongside. getWorkbenchConf calls getTaskoptionModel for each tab and
 * getPanelModels for the panels, then does the merge. The static helpers return a script tag and
 * check or list access rights on the "workbench.customMenu" resource.
 */
package com.evvalio.apps.workbench.util;

import com.evvalio.apps.workbench.model.ColumnModel;
import com.evvalio.apps.workbench.model.PanelModel;
import com.evvalio.apps.workbench.model.TaskoptionModel;
import com.evvalio.apps.workbench.model.WorkbenchConfModel;
import com.evvalio.bpms.commons.security.ac.AccessControlAPI;
import com.evvalio.bpms.org.util.SecurityUtil;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WorkbenchConfUtil
{
	/**
	 * Used as the page size when the "page" property is empty.
	 */
	private final int PAGELIMIT_DEFAULT = 50;
	// 定时刷新时间默认为5分钟
	private final int REFRASHTIME_DEFAULT = 5 * 60 * 1000;
	//打开方式默认为：tab，打开
	private final String TARGET_DEFAULT = "tab";
	//委托流程默认为：空
	private final String DELEGATIONPROCESS_DEFAULT = "";

	/* 获取工作台配置信息 */
	public WorkbenchConfModel getWorkbenchConf()
	{
		WorkbenchConfModel WbConfModel = new WorkbenchConfModel();
		Map<Integer, Object> optionModels = new HashMap();
		String[] todoColumn = { "NUMBER", "CHECK", "OWNER", "TITLE", "TYPE", "DATE", "DEADLINE" };
		String[] unreadNoticeColumn = { "NUMBER", "OWNER", "TITLE", "TYPE", "DATE" };
		String[] historyColumn = { "NUMBER", "OWNER", "TITLE", "TYPE", "DATE", "COSTTIME", "STATE", "TRACK", "REVOKE" };
		String[] noticeColumn = { "NUMBER", "OWNER", "TITLE", "TYPE", "DATE", "READTIME" };
		String[] trackColumn = { "NUMBER", "TITLE", "TYPE", "DATE", "TRACK", "REMINDERS", "REVOCATION" };
		
		String page = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "page");
		String refreshTime = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "refreshTime");
		String openTarget = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "openTarget");
		String delegationProcess = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "delegationProcess");
		
		// 各任务页签序号有重复时，改用默认顺序
		Set index = new HashSet<Integer>();
		TaskoptionModel todoModel = getTaskoptionModel("todo", todoColumn);
		index.add(todoModel.getIndex());
		TaskoptionModel unreadNoticeModel = getTaskoptionModel("unreadNotice", unreadNoticeColumn);
		index.add(unreadNoticeModel.getIndex());
		TaskoptionModel historyModel = getTaskoptionModel("history", historyColumn);
		index.add(historyModel.getIndex());
		TaskoptionModel noticeModel = getTaskoptionModel("notice", noticeColumn);
		index.add(noticeModel.getIndex());
		TaskoptionModel trackModel = getTaskoptionModel("track", trackColumn);
		index.add(trackModel.getIndex());
		if (index.size() < 5)
		{
			todoModel.setIndex(1);
			unreadNoticeModel.setIndex(2);
			historyModel.setIndex(3);
			noticeModel.setIndex(4);
			trackModel.setIndex(5);
		}
		
		// Panels go into the map first, so a task tab with the same index replaces that panel, and
		// of two panels sharing an index only the later one stays.
		List<PanelModel> panelModels = getPanelModels();
		for (PanelModel model : panelModels)
		{
			optionModels.put(model.getIndex(), model);
		}
		optionModels.put(todoModel.getIndex(), todoModel);
		optionModels.put(unreadNoticeModel.getIndex(), unreadNoticeModel);
		optionModels.put(historyModel.getIndex(), historyModel);
		optionModels.put(noticeModel.getIndex(), noticeModel);
		optionModels.put(trackModel.getIndex(), trackModel);
		// Empty properties fall back to the defaults, e.g. refreshTime becomes 5*60*1000 = 300000
		// ms; a non-numeric page or refreshTime makes Integer.valueOf throw NumberFormatException.
		WbConfModel.setPage(page.equals("") ? PAGELIMIT_DEFAULT : Integer.valueOf(page));
		WbConfModel.setRefreshTime(refreshTime.equals("") ? REFRASHTIME_DEFAULT : Integer.valueOf(refreshTime));
		WbConfModel.setOpenTarget(openTarget.equals("") ? TARGET_DEFAULT : openTarget);
		WbConfModel.setDelegationProcess(delegationProcess);
		WbConfModel.setOptionModels(optionModels);
		return WbConfModel;
	}

	// 获取panel面板配置
	public List<PanelModel> getPanelModels()
	{
		List<PanelModel> panelModels = new ArrayList();
		String panelStr = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", "panel");
		// The "panel" property must be a JSON array; an empty or unset value gives no
		// panels.
		JSONArray panelArray = JSONArray.parseArray(panelStr);
		int size = panelArray == null ? 0 : panelArray.size();
		for (int i = 0; i < size; i++)
		{
			PanelModel panelModel = new PanelModel();
			JSONObject jo = panelArray.getJSONObject(i);
			panelModel.setTitle(jo.getString("title"));
			// An empty index becomes 0, so every panel without a position competes for key 0 in
			// the option map.
			panelModel.setIndex("".equals(jo.getString("index")) ? 0 : Integer.valueOf(jo.getString("index")));
			panelModel.setUrl(jo.getString("url"));
			panelModel.setBoxName(jo.getString("boxName"));
			panelModel.setTarget(jo.getString("target"));
			// Boolean.valueOf is true only for "true" in any letter case, so any other text, or a
			// missing key, leaves the panel visible.
			panelModel.setHidden("".equals(jo.getString("hidden")) ? false : Boolean.valueOf(jo.getString("hidden")));
			panelModel.setIcon(jo.getString("icon"));
			panelModel.setSimpleIcon(jo.getString("simpleIcon"));
			// A missing cmd is stored as an empty string, while the other string fields keep null
			// when their key is absent.
			panelModel.setCmd(jo.getString("cmd") == null ? "" : jo.getString("cmd"));
			panelModel.setCondition(jo.getJSONArray("condition") == null ? null : jo.getJSONArray("condition"));
			panelModel.setNaturalCondition(jo.getJSONArray("naturalCondition"));
			panelModel.setMenuID(jo.getString("menuID"));
			panelModel.setExtendType(jo.getString("extendType"));
			panelModels.add(panelModel);
		}
		return panelModels;
	}

	public TaskoptionModel getTaskoptionModel(String type, String[] typeColumn)
	{
		TaskoptionModel taskoptionModel = new TaskoptionModel();
		Map<Integer, ColumnModel> columnModels = new HashMap();
		String[] typeProperties = { "index", "hidden", "extColumn" };
		String[] columnProperties = { "index", "title", "width", "hidden", "desc" };
		taskoptionModel.setType(type);
		taskoptionModel.setTypeName(getOptionTypename(type));
		// The loop position picks the setter, so the order of typeProperties and columnProperties
		// must match the branches below.
		for (int i = 0; i < typeProperties.length; i++)
		{
			String propertyName = type + "-" + typeProperties[i];
			String property = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", propertyName);
			if(i == 0)
			{
				// An unset tab index becomes 0, which with two or more unset tabs triggers the
				// renumbering in getWorkbenchConf.
				int index = "".equals(property) ? 0 : Integer.valueOf(property);
				taskoptionModel.setIndex(index);
			}
			else if(i == 1)
			{
				boolean hidden = "".equals(property) ? false : Boolean.valueOf(property);
				taskoptionModel.setHidden(hidden);
			}
			else if(i == 2)
			{
				taskoptionModel.setExtColumn(property);
			}
		}
		for (int i = 0; i < typeColumn.length; i++)
		{
			ColumnModel columnModel = new ColumnModel();
			columnModel.setName(typeColumn[i]);
			for (int j = 0; j < columnProperties.length; j++)
			{
				String propertyName = type + "-" + typeColumn[i] + "-" + columnProperties[j];
				String property = SDK.getAppAPI().getProperty("com.evvalio.apps.workbench", propertyName);
				if(j == 0)
				{
					int index = "".equals(property) ? 0 : Integer.valueOf(property);
					columnModel.setIndex(index);
				}
				else if(j == 1)
				{
					columnModel.setTitle(property);
				}
				else if(j == 2)
				{
					columnModel.setWidth(property);
				}
				else if(j == 3)
				{
					boolean hidden = "".equals(property) ? false : Boolean.valueOf(property);
					columnModel.setHidden(hidden);
				}
				else if(j == 4)
				{
					columnModel.setDescription(property);
				}
			}
			columnModels.put(columnModel.getIndex(), columnModel);
		}
		taskoptionModel.setColumns(columnModels);
		return taskoptionModel;
	}

	/**
	 * Maps a tab type to its display name; any type not listed gives null.
	 */
	private String getOptionTypename(String type)
	{
		Map<String, String> typeNameMap = new HashMap();
		typeNameMap.put("todo", "待办任务");
		typeNameMap.put("history", "已办任务");
		typeNameMap.put("unreadNotice", "待阅任务");
		typeNameMap.put("notice", "已阅任务");
		typeNameMap.put("track", "发起跟踪");
		return typeNameMap.get(type);
	}

	/**
	 * Returns a fixed script tag whose relative path loads the workbench xpages script from one
	 * directory up.
	 */
	public static String getXpagesContent()
	{
		StringBuffer content = new StringBuffer();
		content.append("<script src='../apps/com.evvalio.apps.workbench/js/com.evvalio.apps.workbench.xpages.js'></script>");
		return content.toString();
	}

	/**
	 * Lists access models for the "workbench.customMenu" resource with this id, using the same
	 * resource type and 0 argument as checkWorkbenchAC.
	 */
	public static List getWorkbenchACList(String id)
	{
		return AccessControlAPI.getInstance().getAccessModelListByResource("workbench.customMenu", id, 0);
	}

	public static boolean checkWorkbenchAC(UserContext me, String id)
	{
		return SecurityUtil.hasNotRestrictAC(me, "workbench.customMenu", id, 0);
	}
}
