/*
 * Finds models whose designer definition has an empty "elements" object and records them. The job
 * first empties two log tables, then loads a cached model and its definition for every repository
 * id. Each empty model whose method id contains "data", "control.policy" or "process" gets a row
 * with name, parent framework, version, publish state and type. When BO_EU_PAL_FILE1 has rows with
 * the same name, their FILESTATE is set to 0 and a second row is logged. A fixed list of caches is
 * then reloaded and two totals printed.
 */
package com.evvalio.apps.coe.pal.publisher.extend;

import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishHistoryCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupPermCache;
import com.evvalio.apps.coe.pal.pal.manage.publish.cache.PublishUserGroupRoleCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.CoeProcessLevelCorrelateCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryPropertyCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryRemoveCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeAttributeCache;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryShapeConfigCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerImageCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerShapeCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileDragModelCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamMemberPermCache;
import com.evvalio.apps.coe.pal.teamwork.cache.TeamPermCache;
import com.evvalio.bpms.bo.engine.BO;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class CreateOutputReportJob2 implements IJob {
	/*查找没有任何图形元素的空模型并记录
	 * */
	@Override
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		int updateNum=0;
		int createNum=0;
		// Both log tables are emptied first, so each run shows only what this scan finds; a
		// failure mid-scan leaves them partly filled.
		String sqls = "DELETE FROM BO_EU__PAL_NULL_L";
		int update = DBSql.update(sqls);
		
		String sqls2 = "DELETE FROM BO_EU_PAL_FILE_NULL_L";
		int update2 = DBSql.update(sqls2);
		
		String sql = "select ID from App_Act_Coe_Pal_Repository ";
		List<RowMap> maps = DBSql.getMaps(sql);
		for(RowMap rowMap:maps){
			String id =rowMap.getString("ID");
			// Ids with no cached model are skipped.
			PALRepositoryModel model = PALRepositoryCache.getCache().get(id);

			if(model==null){
				continue;
			}else{
				CoeDesignerAPIManager instance = CoeDesignerAPIManager.getInstance();
				if(instance==null){ 
					continue;
				}
				BaseModel defineModel=null;
				try {
					// A load failure only prints the model name; defineModel stays null and the
					// check below skips it.
					defineModel = instance.getDefinition(id,0);
				} catch (Exception e) {
					System.out.println("有问题的模型=====>"+model.getName());
				}
				if(null == defineModel){
					continue;
				}
				String define = defineModel.getDefinition();
				JSONObject definition =JSONObject.parseObject(define);
				// A null parse result is treated like a missing elements object.
				JSONObject elements  =definition==null?null:definition.getJSONObject("elements");
				// A definition lacking an "elements" object is skipped, like an unreadable one.
				if(elements==null){
					continue;
				}
				// Only an elements object with zero entries counts as an empty model.
				if(elements.size()==0){
					BO bo = new BO();
					BO bo2 = new BO();
					bo.set("PLNAME",model.getName());
					bo2.set("PLNAME",model.getName());
					PALRepositoryModel prmodel =PALRepositoryCache.getCache().get(model.getParentId());
					// If the parent is not cached, FRAMEWORK is left unset on both rows.
					if(prmodel!=null){
						bo.set("FRAMEWORK",prmodel.getName());
						bo2.set("FRAMEWORK",prmodel.getName());
					}
			
					bo.set("VERSION",model.getVersion());
					bo2.set("VERSION",model.getVersion());
					if(model.isPublish()){
						bo.set("ISPUBLISH","已发布");
						bo2.set("ISPUBLISH","已发布");
					}else{
						bo.set("ISPUBLISH","未发布");
						bo2.set("ISPUBLISH","未发布");
					}
					String methodId = model.getMethodId();
					// Checks run in this order, so an id containing both "data" and "process" is
					// typed as 表单; ids matching none of the three are neither logged nor counted.
					if(methodId.contains("data")){
						bo.set("TYPE","表单");
						// createNum sums what createDataBO returns for each empty-model row, and
						// updateNum does the same for the second table.
						createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L", bo, UserContext.fromUID("admin"));
						
						String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
						 // Updates every FILE1 row with that name; the second log row is written
						 // only when at least one row matched.
						 int affectedRows = DBSql.update(sqlt, new Object[]{model.getName()});
						 if(affectedRows!=0){
						 	 bo2.set("TYPE","表单");
					 		System.err.println("刷新为设计的模型："+model.getName());
							 updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L", bo2, UserContext.fromUID("admin"));
							}
					}else if(methodId.contains("control.policy")){
						bo.set("TYPE","制度");
						createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L", bo, UserContext.fromUID("admin"));
						
						
						String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
						int affectedRows = DBSql.update(sqlt, new Object[]{model.getName()});
						if(affectedRows!=0){
						 bo2.set("TYPE","制度");
					 	System.err.println("刷新为设计的模型："+model.getName());
						updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L", bo2, UserContext.fromUID("admin"));
						}
						
					}else if(methodId.contains("process")){
						bo.set("TYPE","流程");
						createNum += SDK.getBOAPI().createDataBO("BO_EU__PAL_NULL_L", bo, UserContext.fromUID("admin"));
						String sqlt = "UPDATE BO_EU_PAL_FILE1 SET FILESTATE = 0  WHERE PLNAME = ?";
						int affectedRows = DBSql.update(sqlt, new Object[]{model.getName()});
						if(affectedRows!=0){
						 	bo2.set("TYPE","流程");
					 		System.err.println("刷新为设计的模型："+model.getName());
							updateNum += SDK.getBOAPI().createDataBO("BO_EU_PAL_FILE_NULL_L", bo2, UserContext.fromUID("admin"));
						}
					}
				}
			}
		}

		// Caches are reloaded once after all writes, so the scan itself reads them as they stood
		// at the start.
		SDK.getLogAPI().consoleInfo("更新状态后刷新缓存开始===========>");
		 TeamPermCache.getCache().reload();
	      TeamMemberPermCache.getCache().reload();
	      PublishHistoryCache.getCache().reload();
	      PublishUserGroupCache.getCache().reload();
	      PublishUserGroupPermCache.getCache().reload();
	      PublishUserGroupRoleCache.getCache().reload();
	      PALDesignerFileCache.getCache().reload();
	      PALDesignerFileDragModelCache.getCache().reload();
	      PALRepositoryCache.getCache().reload();
	      PALRepositoryRemoveCache.getCache().reload();
	      CoeDesignerShapeCache.getCache().reload();
	      DesignerShapeRelationCache.getCache().reload();
	      PALRepositoryPropertyCache.getCache().reload();
	      PALRepositoryAttributeCache.getCache().reload();
	      PALRepositoryShapeConfigCache.getCache().reload();
	      PALRepositoryShapeAttributeCache.getCache().reload();
	      CoeProcessLevelCorrelateCache.getCache().reload();
	      CoeDesignerImageCache.getCache().reload();
	      SDK.getLogAPI().consoleInfo("更新状态后刷新缓存结束===========>");
		

		// updateNum and createNum count rows written during this run only, since both tables were
		// cleared first.
		System.err.println("更新文件表数量："+updateNum);
		System.err.println("本次共查询到的模型："+createNum);
	}

}
