/*
 * Maintains hotspot definitions and the hotspots bound to them. deleteHotspotDef works in one
 * local transaction: it deletes the hotspot rows, each definition's stored file through DCContext,
 * and then the definition rows. After commit it drops the matching hotspots from HotspotCache.
 * deleteHotspotDefCheck is a separate pre-check that returns a message for the first definition
 * still bound to a cached dimension, or null; deleteHotspotDef does not call it itself.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.DimensionCache;
import com.evvalio.apps.kms.cache.HotspotCache;
import com.evvalio.apps.kms.dao.HotspotDefDao;
import com.evvalio.apps.kms.model.DimensionModel;
import com.evvalio.apps.kms.model.HotspotDefModel;
import com.evvalio.apps.kms.model.HotspotModel;
import com.evvalio.bpms.commons.database.LocalTxManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.exception.AWSException;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class HotspotDefService {
	
	public List<HotspotDefModel> queryHotspotDefs() {
		return new HotspotDefDao().query().list();
	}

	/**
	 * Stamps a new object id and the current time. Returns true only when the insert reports
	 * exactly one row.
	 */
	public boolean addHotspotDef(String hotspotName, String hotspotMetaId, String memo, String uid) {
		HotspotDefDao hotspotDefDao = new HotspotDefDao();
		HotspotDefModel hotspotDefModel = new HotspotDefModel();
		hotspotDefModel.setCreateTime(new Timestamp(System.currentTimeMillis()));
        String id = UUIDGener.getObjectId();
        hotspotDefModel.setId(id);
		hotspotDefModel.setMemo(memo);
		hotspotDefModel.setHotspotName(hotspotName);
		hotspotDefModel.setHotspotMetaId(hotspotMetaId);
		hotspotDefModel.setCreateUser(uid);
		int result = hotspotDefDao.insert(hotspotDefModel);
		if (result == 1) {
			return true;
		} else {
			return false;
		}
	}

	public void deleteHotspotDef(String[] hotSpotDefIdArr, UserContext me) {
		if(hotSpotDefIdArr == null || hotSpotDefIdArr.length == 0) {
			throw new AWSException("知识地图ID不允许为空");
		}
		
		// Any exception is printed and the transaction rolled back. Nothing is rethrown, so the
		// method returns normally either way.
		try {
			LocalTxManager.getInstance().begin();
			
			// 删除绑定的热点
			String sql1 = "DELETE FROM APP_ACT_KMS_HOTSPOT WHERE HOTSPOTDEFID IN (";
			// Builds one placeholder per id, so two ids give "IN (?,?)", and binds the id array as
			// the parameters.
			for(int i=0;i<hotSpotDefIdArr.length;i++) {
				sql1 += "?,";
			}
			sql1 = sql1.substring(0,sql1.length()-1);
			sql1 += ")";
			DBSql.update(sql1, hotSpotDefIdArr);
			
			// 删除图片
			HotspotDefDao hotspotDefDao = new HotspotDefDao();
			// Each definition is loaded by id for its name, which identifies the file deleted
			// under the kms app's hotspot profile. This loop must therefore run before the
			// definition rows are deleted below.
			for(int i=0;i<hotSpotDefIdArr.length;i++) {
				HotspotDefModel hotspotDefModel = (HotspotDefModel) hotspotDefDao.queryById(hotSpotDefIdArr[i]);
				DCContext dcContext = new DCContext(me,
						DCProfileManager.getDCProfile("com.evvalio.apps.kms", "hotspot"), "com.evvalio.apps.kms",
						"grouphotspot", "filehotspot", hotspotDefModel.getHotspotName());
				dcContext.delete();
			}
			
			// 删除配置
			String sql = "DELETE FROM APP_ACT_KMS_HOTSPOT_DEF WHERE ID IN (";
			for(int i=0;i<hotSpotDefIdArr.length;i++) {
				sql += "?,";
			}
			sql = sql.substring(0,sql.length()-1);
			sql += ")";
			DBSql.update(sql, hotSpotDefIdArr);
			
			LocalTxManager.getInstance().commit();
			
			// 更新缓存
			HotspotCache hotspotCache = HotspotCache.getCache();
			Iterator<HotspotModel> hotspotIterator = hotspotCache.iterator();
			List<String> hotspotDefIdList = Arrays.asList(hotSpotDefIdArr);
			while(hotspotIterator.hasNext()) {
				HotspotModel hotspotModel = hotspotIterator.next();
				if(hotspotDefIdList.contains(hotspotModel.getHotspotDefId())) {
					HotspotCache.getCache().remove(hotspotModel.getId());
				}
			}
			
		}catch(Exception e) {
			e.printStackTrace();
			LocalTxManager.getInstance().rollback();
		}	
	}

	public String deleteHotspotDefCheck(String[] hotSpotIdArr) {
		if(hotSpotIdArr == null || hotSpotIdArr.length == 0) {
			throw new AWSException("知识地图ID不允许为空");
		}
		
		String result = null;
		
		DimensionCache dimensionCache = DimensionCache.getCache();
		
		// Stops at the first definition bound to a cached dimension. The message names that
		// definition, loaded from the database, and the dimension's name.
		for(String hotspotDefId:hotSpotIdArr) {
			if(result != null) {
				break;
			}
			Iterator<DimensionModel> dimensionIterator = dimensionCache.iterator();
			while(dimensionIterator.hasNext()) {
				DimensionModel dimensionModel = dimensionIterator.next();
				if(hotspotDefId.equals(dimensionModel.getHotspotDefId())) {
					String hotspotName = ((HotspotDefModel)(new HotspotDefDao().queryById(hotspotDefId))).getHotspotName();
					result = "知识地图["+hotspotName+"]和知识分类["+dimensionModel.getDimensionName()+"]绑定，删除前请解除绑定";
					break;
				}
			}
		}
		
		return result;
	}

}
