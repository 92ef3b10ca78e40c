/*
 * Cleans up related data after a record is removed from a dictionary form. Removing the main
 * record deletes the navigation entry whose URL carries the old dictionary key, then refreshes the
 * dictionary cache. Removing an item from a tree dictionary deletes every descendant, found by
 * following PNO links on the event's connection, then refreshes that dictionary's data cache. The
 * formAfterRemove hooks run last in every case.
 */
package com.evvalio.apps.dict.event;

import com.evvalio.apps.dict.cache.KVDictCache;
import com.evvalio.apps.dict.cache.KVDictDataCache;
import com.evvalio.apps.dict.dao.DictDao;
import com.evvalio.apps.dict.model.KVDictModel;
import com.evvalio.apps.dict.util.KVFormEventUtil;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.bpmn.engine.core.delegate.ProcessExecutionContext;
import com.evvalio.bpms.bpmn.engine.listener.ExecuteListener;
import com.evvalio.bpms.commons.portal.navigation.cache.NavigationFunctionCache;
import com.evvalio.bpms.commons.portal.navigation.web.DesignNavigationWeb;
import com.evvalio.bpms.util.DBSql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KVFormAfterRemoveEvent extends ExecuteListener {

	@Override
	public void execute(ProcessExecutionContext ctx) throws Exception {
		String processInstanceId = ctx.getProcessInstance().getId();
		String boName = ctx.getParameterOfString("$BONAME");
		ctx.getParameterOfString("$BOID");
		
		BO bo = (BO)ctx.getParameter("$REMOVED_BO");
		// Read before any refresh, so the removed main record's dictionary key is still available.
		KVDictModel oldModel = KVDictCache.getModelByBindId(processInstanceId);
		
		
		//删除主表
		if(boName.equals(DictDao.KVDictDataEntityName_MAIN)){
			if(oldModel != null){
				// Same URL as KVFormDeployEvent.linkURL plus the key, which is how the menu entry
				// created at deploy is found.
				String linkUrl = "./w?sid=@sid&cmd=com.evvalio.apps.dict_redirect_url&dictKey="+oldModel.getDictKey();
				String navId = NavigationFunctionCache.getNavigationId(linkUrl);
				new DesignNavigationWeb(ctx.getUserContext()).deleteNavigationObject(navId);
			}
			KVDictCache.refreshByBindId(processInstanceId);
		}else if(boName.equalsIgnoreCase("BO_ACT_DICT_KV_ITEM") && bo != null && oldModel != null && oldModel.isTree()){
			//如果是树结构，则删除该节点下所有的子节点
			
			String dickKey = bo.get("DICTKEY").toString();
			
			//递归删除子节点并刷新字典数据缓存
			Connection conn = (Connection)ctx.getParameter("$CONNECTION");
			// All collected DELETE statements run as one batch on the connection passed in with
			// the event.
			DBSql.batch(conn, getDelSql(conn,bo.get("ITEMNO").toString(),dickKey));
			KVDictDataCache.refreshByDict(bo.get("DICTKEY").toString());
		}
		
		KVFormEventUtil.executeExecuteLisEvent(ctx,"formAfterRemove");
	}

	private String[] getDelSql(Connection conn,String itemNO, String dictKey) {
		List<String> sqlList = new ArrayList<String>();
		
		buildSql(sqlList,conn,itemNO,dictKey);
		return sqlList.toArray(new String[sqlList.size()]);
	}

	/**
	 * Depth-first walk over the children of itemNO (rows whose PNO is itemNO in the same
	 * dictionary). It recurses into each child first, then adds one DELETE covering all children
	 * of itemNO. Example: if A has child B and B has child C, C adds nothing, then a DELETE for
	 * PNO=B is added, then one for PNO=A, so the deepest level is deleted first.
	 */
	private void buildSql(List<String> sqlList,Connection conn,String itemNO, String dictKey) {
		ResultSet rest = null;
		PreparedStatement stat = null;
		try {
			stat = conn.prepareStatement("SELECT ITEMNO FROM "+DictDao.KVDictDataEntityName_ITEM+" WHERE PNO=? AND DICTKEY=?");
			stat.setString(1, itemNO);
			stat.setString(2, dictKey);
			rest = stat.executeQuery();
			int i = 0;
			while (rest.next()) {
				buildSql(sqlList, conn, rest.getString("ITEMNO"), dictKey); 
				i++;
			}
			if (i > 0) {
				// 批量执行只接受SQL文本，单引号需转义
				sqlList.add("DELETE FROM "+DictDao.KVDictDataEntityName_ITEM+" WHERE PNO='" + String.valueOf(itemNO).replace("'", "''") + "' AND DICTKEY='" + String.valueOf(dictKey).replace("'", "''") + "'");
			}
		} catch (SQLException e) {
		} finally{
			DBSql.close(stat, rest);
		}
	}

}
