/*
 * Looks up hotspots in HotspotCache by shape id or dimension id, and binds a shape to one target:
 * a dimension (bind type 1), a card (type 2) or a link URL with a target (type 0). Each bind
 * method first looks for an existing hotspot by shape id. If one exists it is changed in place and
 * updated; otherwise a new hotspot with a fresh object id and the given definition id is inserted.
 * Fields belonging to the other bind types are set to null, so a hotspot holds only one target.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.HotspotCache;
import com.evvalio.apps.kms.dao.HotspotDao;
import com.evvalio.apps.kms.model.HotspotModel;
import com.evvalio.bpms.util.UUIDGener;

import java.util.Iterator;

public class HotspotService {

    /**
     * Scans the whole cache and returns the first hotspot with this shape id, or null. shapeId
     * must not be null, because equals is called on it.
     */
    public HotspotModel getHotspotByShapeId(String shapeId) {
        HotspotCache hotspotCache = HotspotCache.getCache();

        Iterator<HotspotModel> hotspotIterator = hotspotCache.iterator();
        while (hotspotIterator.hasNext()) {
            HotspotModel hotspotModel = hotspotIterator.next();
            if (shapeId.equals(hotspotModel.getShapeId())) {
                return hotspotModel;
            }
        }

        return null;
    }

    /**
     * Uses the same scan keyed on dimensionId. Card bindings store the card id in that field too,
     * so a card id can also match here.
     */
    public HotspotModel getHotspotByDimensionId(String dimensionId) {
        HotspotCache hotspotCache = HotspotCache.getCache();

        Iterator<HotspotModel> hotspotIterator = hotspotCache.iterator();
        while (hotspotIterator.hasNext()) {
            HotspotModel hotspotModel = hotspotIterator.next();
            if (dimensionId.equals(hotspotModel.getDimensionId())) {
                return hotspotModel;
            }
        }

        return null;
    }

    /**
     * Returns true only when the insert or update reports exactly one row. When the hotspot
     * already exists, the hotspotDefId argument is not used and the hotspot keeps its current
     * definition.
     */
    public boolean bindHotspot(String dimensionId, String shapeId, String hotspotDefId) {
        try {
            int result = 0;
            HotspotDao hotspotDao = new HotspotDao();
            HotspotModel hotspotModel = getHotspotByShapeId(shapeId);
            if (hotspotModel != null) {
                hotspotModel.setDimensionId(dimensionId);
                // 绑定类型 1：知识分类
                hotspotModel.setBindType(1);
                hotspotModel.setLinkURL(null);
                hotspotModel.setTarget(null);
                result = hotspotDao.update(hotspotModel);
            } else {
                hotspotModel = new HotspotModel();
                hotspotModel.setDimensionId(dimensionId);
                hotspotModel.setShapeId(shapeId);
                hotspotModel.setId(UUIDGener.getObjectId());
                hotspotModel.setHotspotDefId(hotspotDefId);
                hotspotModel.setBindType(1);
                hotspotModel.setLinkURL(null);
                hotspotModel.setTarget(null);
                result = hotspotDao.insert(hotspotModel);
            }
            if (result != 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The exception is printed and rethrown unchanged to the caller.
            throw e;
        }
    }

	public boolean bindHotspotCard(String cardId, String shapeId, String hotspotDefId) {
        try {
            int result = 0;
            HotspotDao hotspotDao = new HotspotDao();
            HotspotModel hotspotModel = getHotspotByShapeId(shapeId);
            if (hotspotModel != null) {
                // The card id is stored in the dimensionId field; bindType 2 is what marks it as a
                // card rather than a dimension.
                hotspotModel.setDimensionId(cardId);
                // 绑定类型 2：知识卡片
                hotspotModel.setBindType(2);
                hotspotModel.setLinkURL(null);
                hotspotModel.setTarget(null);
                result = hotspotDao.update(hotspotModel);
            } else {
                hotspotModel = new HotspotModel();
                hotspotModel.setDimensionId(cardId);
                hotspotModel.setShapeId(shapeId);
                hotspotModel.setId(UUIDGener.getObjectId());
                hotspotModel.setHotspotDefId(hotspotDefId);
                hotspotModel.setBindType(2);
                hotspotModel.setLinkURL(null);
                hotspotModel.setTarget(null);
                result = hotspotDao.insert(hotspotModel);
            }
            if (result != 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
	}

	public boolean bindHotspotLinkURL(String linkURL, String target, String shapeId,
			String hotspotDefId) {
        try {
            int result = 0;
            HotspotDao hotspotDao = new HotspotDao();
            HotspotModel hotspotModel = getHotspotByShapeId(shapeId);
            if (hotspotModel != null) {
            	// A link binding sets dimensionId to null, so getHotspotByDimensionId no longer
            	// finds this hotspot.
            	hotspotModel.setLinkURL(linkURL);
            	hotspotModel.setTarget(target);
            	// 绑定类型 0：链接
            	hotspotModel.setBindType(0);
            	hotspotModel.setDimensionId(null);
                result = hotspotDao.update(hotspotModel);
            } else {
                hotspotModel = new HotspotModel();
                hotspotModel.setDimensionId(null);
                hotspotModel.setShapeId(shapeId);
                hotspotModel.setId(UUIDGener.getObjectId());
                hotspotModel.setHotspotDefId(hotspotDefId);
                hotspotModel.setBindType(0);
                hotspotModel.setLinkURL(linkURL);
                hotspotModel.setTarget(target);
                result = hotspotDao.insert(hotspotModel);
            }
            if (result != 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
	}

	/**
	 * Deletes by hotspot id through the DAO and returns true only when exactly one row is removed.
	 */
	public boolean deleteHotspot(String hotspotId) {
		HotspotDao hotspotDao = new HotspotDao();
		int result = hotspotDao.delete(hotspotId);
		if(result == 1) {
			return true;
		}else {
			return false;
		}
	}

}
