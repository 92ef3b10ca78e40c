/*
 * Runs the app's startup steps and a batch tool for publish dates. before() gates startup on
 * initHighSecurityUser, which either removes "admin" and adds the listed security admins or does
 * the reverse, depending on HighSecurityUtil.isON(). after() first runs a default-to-custom
 * attribute upgrade, but only when no defaultAttrUpgrade file exists under the DC path. It then
 * registers the modeling methods, rewrites old repository file paths and resyncs file relation
 * data. getPublishData builds objects whose id/type/date keys are the keys updatesPublishData
 * reads.
 */
package com.evvalio.apps.coe.pal.plugin;

import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishListHistory;
import com.evvalio.apps.coe.pal.pal.method.extend.MethodAppManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepositoryRemove;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryRemoveModel;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.ws.dao.CoeWorkSpaceDaoFactory;
import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.system.util.XMLUtil;
import com.evvalio.apps.coe.pal.team.user.dao.CoeUser;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.listener.AppListener;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.commons.session.SessionImpl;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSDataAccessException;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Lifecycle listener: the result of before() reports whether user setup succeeded, and after()
 * runs the upgrade and registration steps in a fixed order.
 */
public class StartListener implements AppListener {

	@Override
	public void after(AppContext appContext) {

		// Marker path is DCUtil.getPath() plus the app folder plus "defaultAttrUpgrade"; while it
		// is absent the upgrade block below runs on every start.
		String updateDefaultAttrPath = DCUtil.getPath() + "com.evvalio.apps.coe.pal" + File.separator
				+ "defaultAttrUpgrade";

		if (!new File(updateDefaultAttrPath).exists()) {
			// ----默认值属性升级为自定义属性开始//
			SDK.getAppAPI().setProperty(appContext.getId(), "UPGRADE_DEFAULT_ATTRIBUTE", "false");
			// Registers an "admin" session from the IPv6 loopback address so that the conversion
			// has a UserContext to act as.
			String sid = new SessionImpl().registerSession("C", "admin", "0:0:0:0:0:0:0:1", "cn", "pc", true, null)
					.getSessionId();
			UserContext uc = UserContext.fromSessionId(sid);

			//备份修改自定义属性文件为用户自定义
			updateAttirbuteCustomXml();

			CoeProcessLevelUtil.updateDefaultAttr2CustomAttr(uc, null, true);

			// ----默认值属性升级为自定义属性结束//
		}
		// Method registration runs before the file-path fix and the relation sync, and on every
		// start, not only during the upgrade.
		initMethod(appContext);// 注册方法应用
		initPalRepositoryTableFilePath(appContext);//修正流程资产对象文件存储目录。

		//PAL流程资产自定义属性AMOEBAJSONATTRIBUTE，同步文件对象资产图谱所引用的文件集合
		CoeProcessLevelUtil.correctFileRelationPropData(null);//应用启动时，不传操作用户。
	}

	/**
	 * 批量修改流程资产的发布、变更、停用日期
	 *
	 * @param publishDatas
	 * @return
	 */
	public boolean updatesPublishData(JSONArray publishDatas) {
		// An empty array returns false without opening a connection; a null array throws
		// NullPointerException here.
		if (publishDatas.size() == 0) {
			return false;
		}
		boolean flag = true;
		String sql = null;
		String id = null;
		Timestamp date = null;
		Timestamp changeDate = null;
		String type = null;
		Timestamp stopDate = null;
		Connection conn = DBSql.open();
		try {
			// With autocommit off, all rows commit together, and an AWSDataAccessException rolls
			// back the whole batch.
			conn.setAutoCommit(false);
			for (int i = 0; i < publishDatas.size(); i++) {
				JSONObject data = publishDatas.getJSONObject(i);
				id = data.getString("id");
				date = (Timestamp) data.getTimestamp("publishDate");
				changeDate = (Timestamp) data.getTimestamp("changeDate");
				stopDate = (Timestamp) data.getTimestamp("stopDate");
				type = data.getString("type");
				// "N" sets only PUBLISHDATE, and "C" sets PUBLISHDATE and CHANGEDATE; any other
				// type, such as "S", sets only STOPDATE. A missing type throws
				// NullPointerException from the switch, and it propagates after the finally block
				// has closed the connection.
				switch (type) {
				case "N":
					sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set PUBLISHDATE=?  where ID=?";
					Object[] args = { date, id };
					DBSql.update(conn, sql, args);
					break;
				case "C":
					sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set PUBLISHDATE=?, CHANGEDATE=?  where ID=?";
					Object[] args2 = { date, changeDate, id };
					DBSql.update(conn, sql, args2);
					break;
				default:
					sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY set STOPDATE=?  where ID=?";
					Object[] args3 = { stopDate, id };
					DBSql.update(conn, sql, args3);
					break;
				}
			}
			conn.commit();
			// The cache is reloaded after the commit so that the cached models show the new dates.
			PALRepositoryCache.getCache().reload();
		} catch (AWSDataAccessException e) {
			flag = false;
			// On a data-access failure the method returns false, reloads the cache and rolls back
			// the batch.
			PALRepositoryCache.getCache().reload();
			try {
				conn.rollback();
			} catch (SQLException e1) {
				e1.printStackTrace();
			}
		} catch (SQLException e) {
			// SQLException from setAutoCommit or commit also makes the method return false after a
			// cache reload.
			e.printStackTrace();
			PALRepositoryCache.getCache().reload();
			flag = false;
		} finally {
			try {
				// Autocommit is restored before DBSql.close releases the connection.
				conn.setAutoCommit(true);
			} catch (SQLException e) {
				e.printStackTrace();
			}
			DBSql.close(conn);
		}
		return flag;
	}

	/**
	 * 获取发布数据
	 *
	 * @return
	 */
	private JSONArray getPublishData() {
		// Visits every workspace and every cached repository model in it, and reads each model's
		// last publish record.
		List<CoeWorkSpaceModel> wsList = CoeWorkSpaceDaoFactory.createCoeWorkSpace().getCoeWorkSpaceModelRecodesNoPage();
		String wsId = null;
		Iterator<PALRepositoryModel> iterator = null;
		PublishListHistory dao = new PublishListHistory();
		JSONArray datas = new JSONArray();
		for (CoeWorkSpaceModel model : wsList) {
			wsId = model.getUUId();
			iterator = PALRepositoryCache.getByWsId(wsId);
			while (iterator.hasNext()) {
				PALRepositoryModel plModel = iterator.next();
				if (plModel != null) {
					JSONObject publishObject = dao.getLastPublishDataByModelId(plModel.getId());
					// Models with no publish record, or an empty one, add nothing.
					if (publishObject == null || publishObject.isEmpty()) {
					} else {
						String type = publishObject.getString("type");
						Timestamp date = (Timestamp) publishObject.getTimestamp("date");
						// A published model adds an entry only for an "N" or "C" record, and a "C"
						// entry uses the same record date for publishDate and changeDate. For
						// example, a last record {type:"C", date:t} gives {id, type:"C",
						// publishDate:t, changeDate:t}.
						if (plModel.isPublish()) {
							if ("N".equals(type)) {
								JSONObject object = new JSONObject();
								object.put("id", plModel.getId());
								object.put("type", type);
								object.put("publishDate", date);
								datas.add(object);
							} else if ("C".equals(type)) {
								JSONObject object = new JSONObject();
								object.put("id", plModel.getId());
								object.put("type", type);
								object.put("publishDate", date);
								object.put("changeDate", date);
								datas.add(object);
							}
						} else {
							// 停止发布
							if ("S".equals(type)) {
								JSONObject object = new JSONObject();
								object.put("id", plModel.getId());
								object.put("type", type);
								object.put("stopDate", date);
								datas.add(object);
							}
						}
					}
				}
			}
		}
		return datas;
	}

	/**
	 * Rewrites FILEPATH values in both the repository table and the removed-repository table,
	 * replacing the two install-relative prefixes with DCUtil.getPath() + app id + "/".
	 */
	private void initPalRepositoryTableFilePath(AppContext appContext){
		PALRepository dao = new PALRepository();
		List<PALRepositoryModel> models = dao.getAllInstance();
		if(models != null){
			Map<String,String> map = new HashMap<String,String>();
			for(PALRepositoryModel model : models){
				String filePath = model.getFilePath();
				if(UtilString.isEmpty(filePath)){
					continue;
				}
				boolean changed = false;
				// Both prefixes are checked in turn, and String.replace swaps every occurrence.
				// For example, with DCUtil.getPath() = P and app id A,
				// "../apps/install/_bpm.coe/x.json" becomes "P" + "A/x.json".
				String path = "../apps/install/_bpm.coe/";
				if(filePath.contains(path)){
					String newPath = DCUtil.getPath()+appContext.getId()+"/";
					filePath = filePath.replace(path, newPath);
					changed = true;
				}
				path = "../apps/install/com.evvalio.apps.coe.pal/";
				if(filePath.contains(path)){
					String newPath = DCUtil.getPath()+appContext.getId()+"/";
					filePath = filePath.replace(path, newPath);
					changed = true;
				}
				// Only changed paths are collected, keyed by model id, so rows without either
				// prefix are not updated.
				if(changed){
					map.put(model.getId(), filePath);
				}
			}
			boolean isSuccess = false;
			// The batch update runs only when something changed, and the count is logged only when
			// updateFilePath reports success.
			if(map.size() > 0){
				isSuccess = dao.updateFilePath(map);
				if(isSuccess){
					SDK.getLogAPI().consoleInfo("["+appContext.getNameI18N()+"]批量调整PAL流程资产库APP_ACT_COE_PAL_REPOSITORY数据库表FILEPATH字段["+map.size()+"]条");
				}
			}

		}

		// The same prefix rewrite is applied to the removed-repository records.
		PALRepositoryRemove removeDao = new PALRepositoryRemove();
		List<PALRepositoryRemoveModel> removeModels = removeDao.getAllInstance();
		if(removeModels != null){
			Map<String,String> map = new HashMap<String,String>();
			for(PALRepositoryRemoveModel model : removeModels){
				String filePath = model.getFilePath();
				if(UtilString.isEmpty(filePath)){
					continue;
				}
				boolean changed = false;
				String path = "../apps/install/_bpm.coe/";
				if(filePath.contains(path)){
					String newPath = DCUtil.getPath()+appContext.getId()+"/";
					filePath = filePath.replace(path, newPath);
					changed = true;
				}
				path = "../apps/install/com.evvalio.apps.coe.pal/";
				if(filePath.contains(path)){
					String newPath = DCUtil.getPath()+appContext.getId()+"/";
					filePath = filePath.replace(path, newPath);
					changed = true;
				}
				if(changed){
					map.put(model.getId(), filePath);
				}
			}
			boolean isSuccess = false;
			if(map.size() > 0){
				isSuccess = removeDao.updateFilePath(map);
				if(isSuccess){
					SDK.getLogAPI().consoleInfo("["+appContext.getNameI18N()+"]批量调整PAL流程资产库APP_ACT_COE_PAL_REPO_R数据库表FILEPATH字段["+map.size()+"]条");
				}
			}
		}
	}

	/**
	 * 注册方法
	 *
	 * @param appContext
	 */
	private void initMethod(AppContext appContext) {
		// Each method id is registered under this app context along with its display label.
		MethodAppManager.register("process.bpmn2", appContext, "process.bpmn2", "bpmn2建模方法");
		MethodAppManager.register("process.evc", appContext, "process.evc", "evc建模方法");
		MethodAppManager.register("data.form", appContext, "data.form", "data建模方法");
		// SHOW_ORG_METHOD_CATEGORY defaults to true; when it is false, org.normal is removed
		// through destory instead of being registered.
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "SHOW_ORG_METHOD_CATEGORY", true)) {
			MethodAppManager.register("org.normal", appContext, "org.normal", "org建模方法");
		} else {
			MethodAppManager.destory("org.normal");
		}
		MethodAppManager.register("org.role", appContext, "org.role", "角色图");
		MethodAppManager.register("itsystem.normal", appContext, "itsystem.normal", "itsystem建模方法");
		MethodAppManager.register("control.policy", appContext, "control.policy", "policy建模方法");
		MethodAppManager.register("control.risk", appContext, "control.risk", "risk建模方法");
		MethodAppManager.register("control.kpi", appContext, "control.kpi", "kpi建模方法");
		// OPEN_BUSINESS_METHOD defaults to false; when it is on, the three business methods are
		// registered with the extra true argument, and otherwise all three are destroyed.
		if (SDK.getAppAPI().getPropertyBooleanValue("com.evvalio.apps.coe.pal", "OPEN_BUSINESS_METHOD", false)) {
			MethodAppManager.register("process.businessLevel", appContext, "process.businessLevel", "业务层级建模方法", true);
			MethodAppManager.register("process.businessArea", appContext, "process.businessArea", "业务域建模方法", true);
			MethodAppManager.register("process.processGroup", appContext, "process.processGroup", "流程组建模方法", true);
		} else {
			MethodAppManager.destory("process.businessLevel");
			MethodAppManager.destory("process.businessArea");
			MethodAppManager.destory("process.processGroup");
		}
	}

	@Override
	public boolean before(AppContext app) {
		// A false result from user initialization becomes before()'s result.
		if (!initHighSecurityUser(app)) {
			return false;
		}
		return true;

	}

	/**
	 * 安全保密员系统初始化
	 *
	 * @param app
	 * @return
	 */
	private boolean initHighSecurityUser(AppContext app) {
		CoeUser dao = new CoeUser();
		// Security mode on: delete "admin" if it exists, then create any listed security admins
		// that are missing, passing "1" to createUser.
		if (HighSecurityUtil.isON()) {
			SDK.getLogAPI().consoleInfo("[" + app.getNameI18N() + "]三员安全保密控制模式[开启]");
			List<String> adminList = new ArrayList<String>();
			adminList.add("admin");
			try {
				List<CoeUserModel> adminUserList = dao.getCoeUsers(adminList);
				if (adminUserList != null && adminUserList.size() > 0) {
					// 清理用户
					dao.delete(adminList);
					SDK.getLogAPI()
							.consoleInfo("[" + app.getNameI18N() + "]三员安全开启，删除默认的ADMIN用户[成功]");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SDK.getLogAPI()
						.consoleErr("[" + app.getNameI18N() + "]三员安全用户初始化错误：" + e.getMessage());
				// Each SQLException is printed and logged, and false is returned, which skips the
				// remaining steps.
				return false;
			}
			try {
				List<String> secAdminList = HighSecurityUtil.getSecAdminList();
				List<CoeUserModel> secAdminUserList = dao.getCoeUsers(secAdminList);
				// Existing user ids are collected so that only the absent ones are inserted. For
				// example, list [a, b] with existing [a] inserts [b], and if both exist nothing is
				// created.
				Set<String> userIdSet = new HashSet<String>();
				if (secAdminUserList != null && secAdminUserList.size() > 0) {
					for (CoeUserModel user : secAdminUserList) {
						userIdSet.add(user.getUserId());
					}
				}
				List<String> insertUserList = new ArrayList<String>();
				for (String userId : secAdminList) {
					if (!userIdSet.contains(userId)) {
						insertUserList.add(userId);
					}
				}
				if (insertUserList.size() > 0) {
					dao.createUser(insertUserList, "1");
					SDK.getLogAPI()
							.consoleInfo("[" + app.getNameI18N() + "]三员安全开启，添加默认的安全保密员用户[成功]");
				}

			} catch (SQLException e) {
				e.printStackTrace();
				SDK.getLogAPI()
						.consoleErr("[" + app.getNameI18N() + "]三员安全用户初始化错误：" + e.getMessage());
				return false;
			}
		} else {
			// Security mode off mirrors the on case: create "admin" if absent, then delete the
			// whole security-admin list if any of those users exist.
			List<String> adminList = new ArrayList<String>();
			adminList.add("admin");
			// 不启用三员安全，添加默认的admin
			try {
				List<CoeUserModel> adminUserList = dao.getCoeUsers(adminList);
				if (adminUserList == null || adminUserList.size() == 0) {
					dao.createUser(adminList, "1");
					SDK.getLogAPI()
							.consoleInfo("[" + app.getNameI18N() + "]三员安全关闭，添加默认的ADMIN用户[成功]");
				}
			} catch (SQLException e) {
				e.printStackTrace();
				SDK.getLogAPI()
						.consoleErr("[" + app.getNameI18N() + "]三员安全用户初始化错误：" + e.getMessage());
				return false;
			}
			try {
				List<String> secAdminList = HighSecurityUtil.getSecAdminList();
				List<CoeUserModel> secAdminUserList = dao.getCoeUsers(secAdminList);
				if (secAdminUserList != null && secAdminUserList.size() > 0) {
					dao.delete(secAdminList);
					SDK.getLogAPI()
							.consoleInfo("[" + app.getNameI18N() + "]三员安全关闭，删除默认的安全保密员用户[成功]");
				}

			} catch (SQLException e) {
				e.printStackTrace();
				SDK.getLogAPI()
						.consoleErr("[" + app.getNameI18N() + "]三员安全用户初始化错误：" + e.getMessage());
				return false;
			}
		}
		return true;
	}

	/**
	 * Runs handleCustomXml on a fixed set of method folders; a path with no file is skipped by
	 * handleCustomXml.
	 */
	public void updateAttirbuteCustomXml(){
		String methodPath = "../apps/install/com.evvalio.apps.coe.pal/method/";
		String customXmlName = "diagram.attribute.custom.xml";
		handleCustomXml(methodPath+"control.framework/"+customXmlName);
		handleCustomXml(methodPath+"control.kpi/"+customXmlName);
		handleCustomXml(methodPath+"control.policy/"+customXmlName);
		handleCustomXml(methodPath+"control.risk/"+customXmlName);
		handleCustomXml(methodPath+"data.form/"+customXmlName);
		handleCustomXml(methodPath+"itsystem.normal/"+customXmlName);
		handleCustomXml(methodPath+"org.normal/"+customXmlName);
		handleCustomXml(methodPath+"process.bpmn2/"+customXmlName);
		handleCustomXml(methodPath+"process.evc/"+customXmlName);

		// methodPath is reassigned, so the paths that follow are built on the new install base.
		methodPath = "../apps/install/com.evvalio.apps.coe.method.process.epc/method/";
		handleCustomXml(methodPath+"process.epc/"+customXmlName);

		methodPath = "../apps/install/com.evvalio.apps.coe.method.process.flowchart/method/";
		handleCustomXml(methodPath+"process.flowchart/"+customXmlName);

		handleCustomXml(methodPath+"org.role/"+customXmlName);
	}

	private void handleCustomXml(String customXmlPath){
		File customFile = new File(customXmlPath);
		// A method folder without a custom attribute file is left untouched.
		if(!customFile.exists()){
			return;
		}
		SDK.getLogAPI().consoleInfo("["+SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getNameI18N()+"[升级固定属性]备份并调整"+customXmlPath+"建模方法自定义属性配置文件");
		File defaultFile = new File(customFile.getParentFile().getPath()+File.separator+"diagram.attribute.xml");
		try {
			// Copies the file to diagram.attribute.custom.xml_bak next to the original; a copy
			// failure is only printed, and the rewrite still goes ahead.
			UtilFile.copyFile(customFile, new File(customFile.getParentFile().getPath()+File.separator+"diagram.attribute.custom.xml_bak"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The method's own diagram.attribute.xml, in the same folder, supplies the ref values for
		// keys it also defines.
		Document defaultDocument = XMLUtil.readXML(defaultFile.getPath());
		List<Element> defaultElements = defaultDocument.getRootElement().elements("attribute");
		Document customDocument = XMLUtil.readXML(customXmlPath);
		List<Element> customElements = customDocument.getRootElement().elements("attribute");

		// First pass: the four keys duty_r, approval_a, counselor_c and notify_i get a "bpm_"
		// prefix, but only when their type is "awsorg". For example, key duty_r with type awsorg
		// becomes bpm_duty_r, and the second pass then matches it under that new key.
		for (Element e : customElements){
			if("duty_r".equals(e.attributeValue("key"))){
				if("awsorg".equals(e.attributeValue("type"))){
					e.attribute("key").setValue("bpm_duty_r");
				}
			}else if("approval_a".equals(e.attributeValue("key"))){
				if("awsorg".equals(e.attributeValue("type"))){
					e.attribute("key").setValue("bpm_approval_a");
				}
			}else if("counselor_c".equals(e.attributeValue("key"))){
				if("awsorg".equals(e.attributeValue("type"))){
					e.attribute("key").setValue("bpm_counselor_c");
				}
			}else if("notify_i".equals(e.attributeValue("key"))){
				if("awsorg".equals(e.attributeValue("type"))){
					e.attribute("key").setValue("bpm_notify_i");
				}
			}
		}

		// Second pass, for relation and awsorg entries only: when the default file has the same
		// key, its ref is copied over, and if several defaults match, the last one wins.
		for (Element e : customElements){
			String key = e.attributeValue("key");
			String type = e.attributeValue("type");
			if("relation".equals(type) || "awsorg".equals(type)){
				boolean isDefault = false;
				for (Element ee : defaultElements){
					if(ee.attributeValue("key").equals(key)){
						isDefault = true;
						e.attribute("ref").setValue(ee.attributeValue("ref"));
					}
				}
				if(!isDefault){
					// When there is no default, an awsorg entry gets a fixed scope ref, and a
					// relation entry gets a ref picked by its groupPath; an unknown groupPath
					// keeps method ''.
					if("awsorg".equals(type)){
						e.attribute("ref").setValue("{'scope':['department','position','role','user'],'multiple':true}");
					}else{
						String groupPath = e.attributeValue("groupPath");
						String ref = "{method:'',multiple:true,type:'shape'}";
						if("data_form".equals(groupPath)){
							ref = "{method:'data',multiple:true,type:'shape'}";
						}else if("itsystem_normal".equals(groupPath)){
							ref = "{method:'itsystem',multiple:true,type:'shape'}";
						}else if("control".equals(groupPath)){
							ref = "{method:'control',multiple:true,type:'shape'}";
						}else if("organization".equals(groupPath)){
							ref = "{method:'org',multiple:true,type:'shape'}";
						}else if("process_model".equals(groupPath)){
							ref = "{method:'process',multiple:true,type:'file'}";
						}
						e.attribute("ref").setValue(ref);
					}
				}
			}
		}

		// The edited document overwrites the custom file in place; the original content remains in
		// the backup copy.
		XMLUtil.writeXml(customDocument, customXmlPath);
	}
}
