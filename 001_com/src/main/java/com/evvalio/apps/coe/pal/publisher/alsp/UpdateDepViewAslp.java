/*
 * Updates repository records and their cached models for the publish, change and stop forms bound
 * to one process. It reads three form tables, each filtered by BINDID equal to the given process
 * id: BO_ACT_COE_PUBLISH_N, BO_ACT_COE_PUBLISH_C and BO_ACT_COE_PUBLISH_S. For each published or
 * changed file, the department ids from its Issuing_department shape relations are joined with
 * commas into EXT6, and EXT5 is set to 1. For a change, the file in CHANGEFILEID also gets EXT5
 * set to 0. For a stopped file, EXT5 is set to 0, a nullifier relation naming the current user is
 * inserted, and obsolescence_time is set to today's date. Any exception is caught and turned into
 * an error response carrying its message.
 */
package com.evvalio.apps.coe.pal.publisher.alsp;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryPropertyDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class UpdateDepViewAslp implements ASLP {

	@Meta(parameter = { "name:'processId',required:true,desc:'流程ID'", "name:'sid',required:true,desc:'用户会话ID'" })
	public ResponseObject call(Map<String, Object> map) {
		// Only the catch block replaces this warning response, so a run that throws nothing
		// returns this warning.
		ResponseObject ro = ResponseObject.newWarnResponse("结果未知");
		try {
			// String.valueOf turns a missing key into the text "null", so the queries below then
			// match BINDID against that text.
			String processId = String.valueOf(map.get("processId"));				// 取到传输过来的流程id
			String sid = String.valueOf(map.get("sid"));							// 取到传输过来的用户会话ID
			// The user context is used only in the stop loop, to record who nullified the file.
			UserContext uc = UserContext.fromSessionId(sid);						// 根据用户会话ID取当前用户上下文
			List<BO> bolistN = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_N", true).addQuery("BINDID=", processId).list();
			List<BO> bolistC = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_C", true).addQuery("BINDID=", processId).list();
			List<BO> bolistS = SDK.getBOAPI().query("BO_ACT_COE_PUBLISH_S", true).addQuery("BINDID=", processId).list();
			if (bolistN != null) {
				for (BO boN : bolistN) {
					String fileId = boN.getString("PUBLISHFILEID");
					// Each row holds a JSON object in RELATIONSHAPETEXT, and only its id field is
					// used.
					List<RowMap> rlatRowMap = DBSql.getMaps("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT where FILEID=? and ATTRID='Issuing_department'", new Object[]{fileId});
					if(rlatRowMap.size()>0){
						String dempId = "";
						for (RowMap oneRowMap : rlatRowMap) {
							String relationshapetext = oneRowMap.getString("RELATIONSHAPETEXT");
							JSONObject js = JSONObject.parseObject(relationshapetext);
							// Rows with ids d1 and d2 build "d1,d2,", and the cut below leaves
							// "d1,d2".
							dempId += js.getString("id")+",";
						}
						// The size check above guarantees at least one trailing comma, so this
						// substring never gets a negative end.
						dempId = dempId.substring(0, dempId.length()-1);
						// The model is read before the update and put back afterwards with the new
						// values, so the cache entry is refreshed only when a row actually changed.
						PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(fileId);
						int count = DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT6=TO_CLOB(?),EXT5=1 WHERE ID=?", new Object[]{dempId, fileId});
						// The cache is changed only when the update matched a row and the model
						// was already cached; a file that is not cached stays uncached.
						if(count>0 && plModel != null){
							plModel.setExt6(dempId);
							plModel.setExt5("1");
							PALRepositoryCache.getCache().put(fileId, plModel);
						}
					}
				}
			}
			if (bolistC != null) {
				for (BO boC : bolistC) {
					String changefileId = boC.getString("CHANGEFILEID");
					String changefileIdNew = boC.getString("CHANGEDFILEIDNEW");
					// Departments are read from CHANGEDFILEIDNEW, while CHANGEFILEID below only
					// has EXT5 cleared.
					List<RowMap> rlatRowMap = DBSql.getMaps("SELECT RELATIONSHAPETEXT FROM APP_ACT_COE_PAL_SHAPE_RLAT where FILEID=? and ATTRID='Issuing_department'", new Object[]{changefileIdNew});
					if(rlatRowMap.size()>0){
						String dempId = "";
						for (RowMap oneRowMap : rlatRowMap) {
							String relationshapetext = oneRowMap.getString("RELATIONSHAPETEXT");
							JSONObject js = JSONObject.parseObject(relationshapetext);
							dempId += js.getString("id")+",";
						}
						dempId = dempId.substring(0, dempId.length()-1);
						PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(changefileIdNew);
						int count = DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT6=TO_CLOB(?),EXT5=1 WHERE ID=?", new Object[]{dempId, changefileIdNew});
						// This update runs even when the one above matched no row, and no cached
						// model for CHANGEFILEID is updated.
						DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5='0' WHERE ID=?", new Object[]{changefileId});
						if(count>0 && plModel != null){
							plModel.setExt6(dempId);
							plModel.setExt5("1");
							PALRepositoryCache.getCache().put(changefileIdNew, plModel);
						}
					}
				}
			}
			if (bolistS != null) {
				for (BO boS : bolistS) {
					// Unlike getString, toString throws on a missing STOPFILEID, and the catch
					// turns that into an error response. Earlier updates in this call have already
					// run by then.
					String fileId = boS.get("STOPFILEID").toString();
					PALRepositoryModelImpl plModel = (PALRepositoryModelImpl) PALRepositoryCache.getCache().get(fileId);
					int count = DBSql.update("UPDATE APP_ACT_COE_PAL_REPOSITORY SET EXT5=0 WHERE ID=?", new Object[]{fileId});
					if(count>0 && plModel != null){
						plModel.setExt5("0");
						PALRepositoryCache.getCache().put(fileId, plModel);
					}
					// The new relation gets a fresh UUID, the attribute nullifier, fixed all-zero
					// relation file and shape ids, and JSON text with the current user's name, uid
					// and type user.
					DesignerShapeRelationModel designerShapeRelationModel = new DesignerShapeRelationModel();
					designerShapeRelationModel.setId(UUIDGener.getUUID());
					designerShapeRelationModel.setFileId(fileId);
					designerShapeRelationModel.setAttrId("nullifier");
					designerShapeRelationModel.setRelationFileId("00000000-0000-0000-0000-000000000000");
					designerShapeRelationModel.setRelationShapeId("00000000-0000-0000-0000-000000000000");
					JSONObject js = new JSONObject();
					js.put("name", uc.getUserName());
					js.put("id",  uc.getUID());
					js.put("type",  "user");
					designerShapeRelationModel.setRelationShapeText(js.toString());
					DesignerShapeRelationDao dao = new DesignerShapeRelationDao();
					dao.insert(designerShapeRelationModel);
					PALRepositoryPropertyDao propertyDao = new PALRepositoryPropertyDao();
					Date date = new Date();
					// The property value is the current server date formatted as year-month-day.
					SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd");
					propertyDao.updatePropertyByPropertyId(fileId, "obsolescence_time", sdfs.format(date));
					// This puts the model back whenever it is cached, even when the EXT5 update
					// above matched no row.
					if(plModel != null){
						PALRepositoryCache.getCache().put(fileId, plModel);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ro = ResponseObject.newErrResponse(e.getMessage());
		}
		return ro;
	}
}
