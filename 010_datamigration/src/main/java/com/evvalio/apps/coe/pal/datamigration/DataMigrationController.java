/*
 * Maps request commands for data-migration imports, import-log queries and downloads, rich-text
 * storage and file reloads onto helper classes. Most handlers build a fresh web helper from the
 * caller's UserContext and return its string result unchanged. The four batch import handlers
 * instead split the comma-separated file name list and start a background thread that imports each
 * file in turn. They return an OK response at once, so that reply says nothing about whether the
 * imports succeed. The policy file upload handler resolves the workspace from the cached
 * repository model before it imports.
 */
package com.evvalio.apps.coe.pal.datamigration;

import com.evvalio.apps.coe.pal.datamigration.aris.web.ArisXmlImportWeb;
import com.evvalio.apps.coe.pal.datamigration.position.web.PositionExcelImportWeb;
import com.evvalio.apps.coe.pal.datamigration.util.readtable.ReadTable;
import com.evvalio.apps.coe.pal.datamigration.util.readword.ReadWordUtil;
import com.evvalio.apps.coe.pal.datamigration.versionNo.web.VersionNoExcelImportWeb;
import com.evvalio.apps.coe.pal.datamigration.web.DataMigrationWeb;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.bind.annotation.Controller;
import com.evvalio.bpms.server.bind.annotation.Mapping;

/**
 * 数据迁移
 *
 */
@Controller
public class DataMigrationController {
	
	/**
	 * 数据迁移
	 * @param uc
	 * @param wsId
	 * @param groupValue
	 * @param fileValue
	 * @param fileName
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal.datamigration_data_migrate")
	public String dataMigrate(UserContext uc,String wsId,String groupValue,String fileValue,String fileName){
		return new DataMigrationWeb(uc).dataMigrate(wsId, groupValue, fileValue, fileName);
	}
	
	/**
	 * 流程清单导入
	 * @param uc
	 * @param wsId
	 * @param groupValue
	 * @param fileValue
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal.datamigration_process_attribute_import")
	public String processAttributeImport(UserContext uc,String wsId,String groupValue,String fileValue){
		return new DataMigrationWeb(uc).processAttributeImport(wsId, groupValue, fileValue);
	}
	
	/**
	 * 信息化属性导入
	 * @param uc
	 * @param wsId
	 * @param groupValue
	 * @param fileValue
	 * @param fileName
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal.datamigration_IT_attribute_import")
	public String ITAttributeImport(UserContext uc,String wsId,String groupValue,String fileValue,String fileName){
		return new DataMigrationWeb(uc).ITAttributeImport(wsId, groupValue, fileValue, fileName);
	}
	
	// 一体化文档（doc）模型导入
	@Mapping("com.evvalio.apps.coe.pal.systemImport_process_attribute_import")
	public String processattributeimport(UserContext me, String wsId, String groupValue, String fileValue, String fileName) {

		// The Word import runs on its own thread so the request returns before conversion
		// finishes. An exception inside run ends only that thread and is never seen by the caller.
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				// A list such as "a.doc,b.docx" gives two translateDocTDocx calls, one per name,
				// in list order. fileName must not be null, or the split throws inside the thread
				// after the OK response has gone out.
				String[] fileNameArr = fileName.split(",");
				for (String name : fileNameArr) {
					new ReadWordUtil().translateDocTDocx(me, wsId, groupValue, fileValue, name);
				}
			}
		});
		// Priority 8 is above Thread.NORM_PRIORITY (5), and it is only a hint to the thread
		// scheduler.
		thread.setPriority(8);
		thread.start();
		
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	@Mapping("com.evvalio.apps.coe.pal.controlPolicyFile_import")
	public String conrlyFileImport(UserContext me,String wsId,String groupValue,String fileValue,String fileName){
		// Same background pattern as the doc import, but each name goes to ReadTable's control
		// policy import.
		Thread thread = new Thread(new Runnable() {
			public void run()
			{
				String[] fileNameArr = fileName.split(",");
				for (String name : fileNameArr) {
					new ReadTable().controlPolicyFile_import(me, wsId, groupValue, fileValue, name);
				}
			}
		});
		thread.setPriority(8);
		thread.start();
		
		ResponseObject ro = ResponseObject.newOkResponse();
		return ro.toString();
	}
	
	// 批量导入数据对象（xlsx）模型导入
		@Mapping("com.evvalio.apps.coe.pal.batchDataFile_import")
		public String dataFileImport(UserContext me, String wsId, String groupValue, String fileValue, String fileName) {

				// Same background pattern, with each name passed to ReadTable.dataFile_import.
				Thread thread = new Thread(new Runnable() {
					public void run()
					{
						String[] fileNameArr = fileName.split(",");
						for (String name : fileNameArr) {
							new ReadTable().dataFile_import(me, wsId, groupValue, fileValue, name);
						}
					}
				});
				thread.setPriority(8);
				thread.start();
				
				ResponseObject ro = ResponseObject.newOkResponse();
				return ro.toString();
		}
		
		// 批量导入表单（xlsx）模型导入
		@Mapping("com.evvalio.apps.coe.pal.formImport_process_attribute_import")
		public String formattributeimport(UserContext me, String wsId, String groupValue, String fileValue, String fileName) {
				// Same background pattern, with each name passed to ReadTable.formDataFile_import.
				Thread thread = new Thread(new Runnable() {
					public void run()
					{
						String[] fileNameArr = fileName.split(",");
						for (String name : fileNameArr) {
							new ReadTable().formDataFile_import(me, wsId, groupValue, fileValue, name);
						}
					}
				});
				thread.setPriority(8);
				thread.start();
				
				ResponseObject ro = ResponseObject.newOkResponse();
				return ro.toString();	
		}
	
	/**
	 * 数据迁移日志查询
	 * @param uc
	 * @param logId
	 * @param path
	 * @param timer
	 * @return
	 */
	@Mapping("com.evvalio.apps.coe.pal.datamigration_data_migrate_log_query")
	public String queryArisXmlImportLog(UserContext uc,String logId,String path,String timer){
		// Data-migration logs are read through the ARIS XML import helper, so logId and path must
		// match what that import wrote.
		ArisXmlImportWeb web = new ArisXmlImportWeb(uc);
		return web.queryArisXmlImportLog(logId, path, timer);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.datamigration_data_migrate_log_download")
	public String downloadArisXmlImportLog(UserContext uc,String logId,String path){
		ArisXmlImportWeb web = new ArisXmlImportWeb(uc);
		return web.downloadArisXmlImportLog(logId, path);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.saveRichtext")
	public String saveRichtext(UserContext me, String content, String pluuid, String shapId) {
		DataMigrationWeb web = new DataMigrationWeb(me);
		// saveRichText returns a response object that is turned into a string here, while
		// getRichText already returns a string.
		return web.saveRichText(me, content, pluuid, shapId).toString();
	}
	
	@Mapping("com.evvalio.apps.coe.pal.getRichtext")
	public String getRichtext(UserContext me, String pluuid, String shapId) {
		DataMigrationWeb web = new DataMigrationWeb(me);
		return web.getRichText(me, pluuid, shapId);
	}
	
	// 政策文件上传
	@Mapping("com.evvalio.apps.coe.pal.policy_file_upfile_save")
	public String COEPALPROCESSLEVELShapeUpfileSave(UserContext me, String appId, String repositoryName, String groupValue, String ruuid, String fileNames, String type) {
				// The repository id is looked up only in the cache. A model missing from it gets
				// the error response and nothing is imported.
				PALRepositoryModel plModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(ruuid);
				
				if (plModel == null)
					return ResponseObject.newErrResponse("找不到该流程").toString();
				
				String wsId = plModel.getWsId();
				
				// Unlike the batch imports, this runs on the request thread and passes fileNames
				// whole, so the OK response comes only after translateDoc returns.
				new ReadWordUtil().translateDoc(me, wsId, groupValue, ruuid, fileNames);
				ResponseObject ro = ResponseObject.newOkResponse();
				return ro.toString();
	}
	
	// 岗位属性导入
	@Mapping("com.evvalio.apps.coe.pal.datamigration_position_import")
	public String positionImport(UserContext uc,String wsId,String groupValue,String fileValue,String fileName) {
		// Position import goes through DataMigrationWeb, but its logs are read through
		// PositionExcelImportWeb in the two handlers below.
		return new DataMigrationWeb(uc).positionImport(wsId, groupValue, fileValue, fileName);
	}
	
	
	@Mapping("com.evvalio.apps.coe.pal.datamigration_position_import_log_query")
	public String queryPositionExcelImportLog(UserContext uc,String logId, String path, String timer) {
		PositionExcelImportWeb web = new PositionExcelImportWeb(uc);
		return web.queryPositionExcelImportLog(logId, path, timer);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.datamigration_position_import_log_download")
	public String downloadPositionExcelImportLog(UserContext uc, String logId, String path) {
		PositionExcelImportWeb web = new PositionExcelImportWeb(uc);
		return web.downloadPositionExcelImportLog(logId, path);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.datamigration_version_no_import")
	public String versionNoImport(UserContext uc, String wsId, String groupValue, String fileValue, String fileName) {
		// Version-number import, log query and log download all go through
		// VersionNoExcelImportWeb.
		return new VersionNoExcelImportWeb(uc).versionNoImport(wsId, groupValue, fileValue, fileName);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.datamigration_version_no_import_log_query")
	public String queryVersionNoExcelImportLog(UserContext uc, String logId, String path, String timer) {
		return new VersionNoExcelImportWeb(uc).queryVersionNoExcelImportLog(logId, path, timer);
	}
	
	@Mapping("com.evvalio.apps.coe.pal.datamigration_version_no_import_log_download")
	public String downloadVersionNoExcelImportLog(UserContext uc, String logId, String path) {
		return new VersionNoExcelImportWeb(uc).downloadVersionNoExcelImportLog(logId, path);
	}
	@Mapping("com.evvalio.apps.coe.pal.datamigration_reloadFile")
	public String reloadFile(UserContext me, String palId) {
		DataMigrationWeb web = new DataMigrationWeb(me);
		return web.reloadFile(palId);
	}
}
