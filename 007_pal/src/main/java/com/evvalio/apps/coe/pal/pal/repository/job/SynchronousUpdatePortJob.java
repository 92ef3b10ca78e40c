/*
 * Mirrors open departments from ORGDEPARTMENT into org.normal repository models in one workspace,
 * and keeps each model's position shapes in line with the department's active posts. execute picks
 * the workspace, makes sure a folder and a fixed-name root model exist, loads the departments and
 * hands off to createTree, which calls creatNode for each one. creatNode links a department to its
 * model through EXT1, which holds the department id. It first climbs through getParentPalOrgId to
 * create missing ancestors, then calls createPostData to prune, rebuild and lay out the shapes.
 * The static fields carry the workspace, root model id and department list between these calls, so
 * they hold this run's values only after execute has set them.
 */
package com.evvalio.apps.coe.pal.pal.repository.job;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.web.CoeProcessLevelWeb;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SynchronousUpdatePortJob implements IJob
{

	/**
	 * Departments loaded by execute; being static, one run's list is shared by every instance
	 * until the next run replaces it.
	 */
	static List<RowMap> orgdepartmentList;
	/**
	 * Counts departments visited by createTree, not models created; ancestors created through
	 * recursion add nothing. execute resets it to 0 before each run.
	 */
	static int orgindex = 0;
	/**
	 * Id of the root model; departments whose parent id is "0" are created under it.
	 */
	static String parentModelId="";
	/**
	 * Workspace id chosen per environment by queryMaPublishGetWsId; every workspace-scoped lookup
	 * and every new model uses it.
	 */
	static String wsId=null;

	/**
	 * Passed to CoeProcessLevelWeb when a department with no active posts has its tree node
	 * removed.
	 */
	private UserContext _uc;


	
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException{
		SDK.getJobAPI().getJobParameter(jobExecutionContext);
		//同步组织关系
		wsId=queryMaPublishGetWsId();	
		PALRepository coeProcessLevel  = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		String parentId="process";
		// New root-level records go after the highest order index already under "process" in this
		// workspace; a maximum of 4 gives 5.
		int orderIndex = getChildrenMaxOrderIndexByPidAndWsId(parentId, wsId) + 1;

		String rid = UUIDGener.getUUID();
		String id = UUIDGener.getUUID();
		Timestamp createDate = new Timestamp(System.currentTimeMillis());

		String modeldefaultId="";
		// Createfolder creates its record with method "default", so this org.normal query does not
		// find that record, and later runs reach Createfolder again, which then reuses it by name.
		RowMap rowMaprole = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME='岗位模型' and PLCATEGORY='org' AND PLMETHODID='org.normal' ");
		if(rowMaprole==null){
			modeldefaultId = Createfolder(orderIndex);
		}else{
			modeldefaultId = rowMaprole.getString("id");
		}
		
		
		String parentModelIds="";
		Connection conn = DBSql.open();
		try {
			// Only departments with Closed=0 are iterated, though getParentPalOrgId can still
			// create a closed one as an ancestor, since its lookup has no Closed filter.
			orgdepartmentList=DBSql.getMaps(conn, "select DEPARTMENTNAME,ID,LAYER,PARENTDEPARTMENTID,ORDERINDEX from ORGDEPARTMENT where Closed=0 ");
			// The root model is found by its fixed name; if missing, it is created under the
			// folder with the next order index and its own id as version id.
			RowMap parentModel = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME='内蒙古伊利实业集团股份有限公司' and PLMETHODID='org.normal'");
			if(parentModel==null){
				PALRepositoryModelImpl model = CoeProcessLevelUtil.createPALRepositoryModel(id, rid, wsId, "内蒙古伊利实业集团股份有限公司", "", orderIndex, modeldefaultId,"org", true,
						1, id, false, "org.normal", "0", 1, null, null, "admin", "admin",
						createDate, "0", null, null, null, null, null, null, null, null, 1);
				coeProcessLevel.insert(model);
				parentModelIds = model.getId();
			}else{
				parentModelIds = parentModel.getString("ID");
			}
			// Published through the static field so creatNode can parent top-level departments
			// under it.
			parentModelId=parentModelIds;
			orgindex =0;
			// Must follow the assignments above, because createTree and creatNode read the
			// department list and parentModelId from the static fields.
			createTree(conn);

		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// The one connection serves the whole tree, including recursive ancestor creation, and
			// is closed only after all of it.
			DBSql.close(conn);
		}

	}
	

	
	/**
	 * Returns the id of the record with the fixed post-model name and method "default", creating
	 * it under parent "org" at the given order index when none exists.
	 */
	public  String Createfolder(int orderIndex) {
		// 获取接口
		PALRepository coeProcessLevel  = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		String rid = UUIDGener.getUUID();
		String id = UUIDGener.getUUID();
		Timestamp createDate = new Timestamp(System.currentTimeMillis());
		RowMap rowMapdefalut = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME='岗位模型' AND PLMETHODID='default' ");
		String rowMapdefalutId="";
		if(rowMapdefalut==null){
			PALRepositoryModelImpl modeldefault = CoeProcessLevelUtil.createPALRepositoryModel(id, rid, wsId, "岗位模型", "",orderIndex,"org", "org", true,
					1, id, false, "default", "0", 1, null, null, "admin", "admin", createDate, null, null, null, null, null,
					null, null, null, null, 1);
			coeProcessLevel.insert(modeldefault);
			rowMapdefalutId = modeldefault.getId();
		}else {
			rowMapdefalutId =rowMapdefalut.getString("ID");
		}


		return rowMapdefalutId;

	}


	public void createTree(Connection conn) {
		for (RowMap oneData:orgdepartmentList) {
			orgindex++;
			creatNode(oneData,conn);
		}
		// The printed count is the number of departments iterated, not the number of models
		// inserted.
		System.out.println("同步完成,数据" + orgindex);
	}


	/**
	 * Creates or reuses the model for one department and syncs its posts. It returns the new model
	 * id only when a model was inserted here, and an empty string when an existing model was
	 * reused or nothing was done.
	 */
	public String creatNode(RowMap org,Connection conn ) {
		// 获取接口
		PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		String modelId = "";
		String rid = UUIDGener.getUUID();
		String id = UUIDGener.getUUID();
		Timestamp createDate = new Timestamp(System.currentTimeMillis());
		
		// A top-level department is skipped entirely when this workspace already has a model whose
		// EXT1 is its id, so its posts are not resynced.
		if(org.getString("PARENTDEPARTMENTID").equals("0")) {
			//通过部门ID查找是否已存在对应模型
			String sql1="SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE wsId='"+wsId+"' and EXT1='"+org.getString("ID")+"'";
			String parentPalOrgId1 =DBSql.getString(conn,sql1);
			if(StringUtil.isEmpty(parentPalOrgId1)) {
				// This fallback ignores the workspace: a model for the department in any workspace
				// is reused, and only its posts are synced.
				RowMap orgrowMap = DBSql.getMap("SELECT PLNAME,ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT1=? AND PLMETHODID='org.normal'",org.getString("ID"));
				if (orgrowMap == null) {
					// EXT1 stores the department id that later lookups match on; ORDERINDEX must
					// be numeric or Integer.valueOf throws.
					PALRepositoryModelImpl newModel = CoeProcessLevelUtil.createPALRepositoryModel(id, rid, wsId, org.getString("DEPARTMENTNAME"), "",1,parentModelId, "org", true, 1, id, false, "org.normal", "0",
							Integer.valueOf(org.getString("ORDERINDEX")), null, null, "admin", "admin", createDate,org.getString("ID"),null, null, null, null, null,
							null, null, null, 1);
					coeProcessLevel.insert(newModel);
					modelId = newModel.getId();
					createPostData(newModel.getId(), org.getString("ID"), newModel,conn);
				}else {
					PALRepositoryModelImpl model = (PALRepositoryModelImpl) coeProcessLevel.getInstance(orgrowMap.getString("ID"));
					createPostData(model.getId(), org.getString("ID"), model,conn);
				}

			}
		}else {
			//通过父部门ID查找排程里是否存在父级
			String parentPalOrgId =getParentPalOrgId(org,conn);
			// An empty parent id, which means no parent model could be found or created in this
			// workspace, skips the department.
			if(StringUtil.isNotEmpty(parentPalOrgId)) {
				// Unlike the top-level branch there is no workspace-scoped check, so a department
				// whose model already exists has its posts synced again on every visit. This
				// includes a model just created as an ancestor.
				RowMap orgrowMap = DBSql.getMap("SELECT PLNAME,ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT1=? AND PLMETHODID='org.normal'",org.getString("ID"));
				if (orgrowMap == null) {
					// getParentPalOrgId runs a second time here; the ancestor now exists, so this
					// call only rereads its id.
					PALRepositoryModelImpl newModel = CoeProcessLevelUtil.createPALRepositoryModel(id, rid, wsId, org.getString("DEPARTMENTNAME"), "",1,getParentPalOrgId(org,conn), "org", true, 1, id, false, "org.normal", "0",
							Integer.valueOf(org.getString("ORDERINDEX")), null, null, "admin", "admin", createDate,org.getString("ID"),null, null, null, null, null,
							null, null, null, 1);
					coeProcessLevel.insert(newModel);
					modelId = newModel.getId();
					createPostData(newModel.getId(), org.getString("ID"), newModel,conn);
				}else {
					PALRepositoryModelImpl model = (PALRepositoryModelImpl) coeProcessLevel.getInstance(orgrowMap.getString("ID"));
					createPostData(orgrowMap.getString("ID"), org.getString("ID"), model,conn);
				}
			}
		}

		return modelId;
	}

	

	/**
	 * Returns the parent's model id. When the parent had no model yet, it creates the parent
	 * through creatNode and reads the id again; it stays empty when the parent cannot be created.
	 */
	public String getParentPalOrgId(RowMap org,Connection conn) {

		// Scoped to wsId, so a parent model that exists only in another workspace is not found.
		String sql="SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE wsId='"+wsId+"' and EXT1='"+org.getString("PARENTDEPARTMENTID")+"'";
		String parentPalOrgId =DBSql.getString(conn,sql);
		// Null, empty and "0" all count as having no parent model yet.
		if(parentPalOrgId==null||parentPalOrgId.equals("0")||parentPalOrgId.equals("")) {
			//父级就是0的到本地查找
			RowMap parentOrg = DBSql.getMap(conn,"select DEPARTMENTNAME,ID,LAYER,PARENTDEPARTMENTID,ORDERINDEX from ORGDEPARTMENT where id = '"+org.getString("PARENTDEPARTMENTID") + "'");
			// Recursion climbs one level per missing ancestor. A parent id with no ORGDEPARTMENT
			// row gives null here and is not created.
			if(parentOrg != null) {
				creatNode(parentOrg,conn);
				// Reread with the same workspace filter; if creatNode only reused a parent model
				// from another workspace, this stays empty and the child is skipped.
				parentPalOrgId =DBSql.getString(conn,sql);
			}


		}

		return parentPalOrgId;
	}

	/**
	 * Brings the model's diagram in line with the department's active posts. Shapes whose names
	 * are not posts and have no shape relation are deleted, and shapes named after posts are
	 * rebuilt from the position template and laid out again. A department with no posts loses its
	 * tree node. Post names that have no shape are not added.
	 */
	public void createPostData(String uuid,String departmentId,PALRepositoryModelImpl model,Connection conn) {
		Map<String, String> staffNamesMap = new HashMap<String, String>();
		// Only posts with STATUS 'A' and a DESCR count; DESCR is the name matched against shape
		// names. This local list hides the static field of the same name.
		List<RowMap> orgdepartmentList=DBSql.getMaps(conn, "select DESCR,DEPTNAME from BO_EU_ORG_POSTS WHERE DEPTID=? AND DESCR IS NOT NULL AND STATUS='A' ",departmentId);
		//更新流程图内的岗位
		JSONArray shapes = new JSONArray();
		if(orgdepartmentList.size()>0){
			//查询出所有的岗位
			JSONObject shape = null;			
			shape = ShapeUtil.getProcessShapeDefinitionByName("org.normal", "position");
			List<String> positionNames=new ArrayList<String>();
            // positionNames collects each post's DESCR; only membership is tested, so repeated
            // entries do not change the result.
            for (int i = 0; i < orgdepartmentList.size(); i++) {
            	String descr= orgdepartmentList.get(i).getString("DESCR");
            	String deptname= orgdepartmentList.get(i).getString("DEPTNAME");
            	for (int l = 0; l < orgdepartmentList.size(); l++) {
                	positionNames.add(orgdepartmentList.get(l).getString("DESCR").toString());
				}
			}


			List<Map<String, Object>> fileElements = new ArrayList<>();
			//读取模型内已有的图形
			fileElements = CoeDesignerUtil.getShapeMessageJson4(uuid);
			if(fileElements.size()>0){
				for (Map<String, Object> element : fileElements) {
					// Names are trimmed before matching, but the relation lookup below uses the
					// untrimmed name.
					if(!positionNames.contains(element.get("name").toString().trim())){
						//在岗位里面没有找到shape，判断此模型是否有关联项目
						RowMap rowMap = DBSql.getMap("SELECT * FROM APP_ACT_COE_PAL_SHAPE_RLAT t WHERE  t.FILEID=? and t.RELATIONSHAPETEXT=?",uuid,element.get("name").toString());
						if(rowMap==null){
							System.out.println("没有关联项为模型id为======"+uuid+"shapid======="+element.get("id")+"名称为==========="+element.get("name"));
							// Each deletion loads, edits and stores the definition on its own, so
							// removals are saved one shape at a time before the rebuild below
							// reads the definition again.
							BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
							String define = defineModel.getDefinition();
							JSONObject definition = JSONObject.parseObject(define);
							JSONObject elements = definition.getJSONObject("elements");
							elements.remove(element.get("id"));
							definition.put("elements", elements);
							defineModel.setDefinition(definition.toString());
							CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
						}else{
							System.out.println("存在关联项为模型id为======"+uuid+"shapid======="+element.get("id")+"名称为==========="+element.get("name"));
						}
					}else{
						// Each match gets a fresh copy of the template that keeps the shape's id
						// and name, so it replaces the same element.
						JSONObject	newShape = JSONObject.parseObject(shape.toString());
						newShape.put("id", element.get("id"));
						newShape.put("text", element.get("name"));
						shapes.add(newShape);
					}
				}
				if(shapes.size()>0){
					BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
					String define = defineModel.getDefinition();
					JSONObject definition = JSONObject.parseObject(define);
					JSONObject elements = definition.getJSONObject("elements");
					// Lays the rebuilt shapes out six per row.
					JSONArray newShapes = getMethodElementsJSONArray(shapes, 6);
					JSONObject elementsJson = JSONObject.parseObject(definition.getString("elements"));
					for (int z = 0; z < newShapes.size(); z++) {
						JSONObject shapeObj = newShapes.getJSONObject(z);
						// Putting by id overwrites the old element, so each matched shape is
						// replaced by its template-based copy at the new position.
						elementsJson.put(shapeObj.getString("id"), shapeObj);
					}
					definition.put("elements", elementsJson);
					defineModel.setDefinition(definition.toString());
					CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
				}
			}
		}else{
			CoeProcessLevelWeb c=new CoeProcessLevelWeb(_uc);
			// No active posts, so the department's model is removed from the tree of its
			// workspace.
			c.removeTreeNode(uuid, model.getWsId());
		}
	}


	/**
	 * Lays shapes out in rows of shapeRowCount, each centred in a 160 by 200 cell from (100,100),
	 * with rows 130 apart and z-index counting from 1. It changes and returns the same shape
	 * objects, and every shape needs a props object. With w=100 and h=70, the left blank is 30, so
	 * x=130 and the next cell starts at 260; the top blank is 65, so y=165.
	 */
	private JSONArray getMethodElementsJSONArray(JSONArray elements, int shapeRowCount)
	{
		JSONArray result = new JSONArray();

		int initX = 0;
		int initY = 0;
		int pageEdge = 100;
		int maxZIndex = 0;

		int count = 0;

		initX += pageEdge;
		initY += pageEdge;
		
		for (int i = 0; i < elements.size(); i++)
		{
			JSONObject shape = elements.getJSONObject(i);
			// count reaches shapeRowCount+1 on the first shape that would overflow a row and is
			// set back to 1 for it, so with 6 the 7th and 13th shapes start the second and third
			// rows.
			count++;

			// 每行排满后换行
			if (count % (shapeRowCount + 1) == 0)
			{
				count = 1;
				initY += 130;
				initX = 0;
				initX += pageEdge;
			}

			maxZIndex++;
			if (shape.containsKey("dataAttributes"))
			{
				// Every data attribute in the shape gets a newly generated object id.
				JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));

				for (int index = 0; index < dataAttributes.size(); index++)
				{
					dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
				}
				shape.put("dataAttributes", dataAttributes);
			}

			int totalWidth = 160;
			int totalHeight = 200;
			int x = 0, y = 0;
			// A missing w or h counts as 0, which leaves a blank of 80 on each side.
			int w = validateJson(shape.getJSONObject("props").getInteger("w"));
			int h = validateJson(shape.getJSONObject("props").getInteger("h"));
			// Integer division drops the odd pixel, so for w=99 the blank is 30 and the next cell
			// starts 159 further on.
			int leftBlankWidth = (totalWidth - w) / 2;
			int topBlankHeight = (totalHeight - h) / 2;

			x = initX + leftBlankWidth;
			initX = x + w + leftBlankWidth;

			y = initY + topBlankHeight;

			JSONObject props = shape.getJSONObject("props");
			props.put("x", x);
			props.put("y", y);
			props.put("zindex", maxZIndex);
			shape.put("props", props);

			result.add(shape);
		}
		return result;
	}

	/**
	 * Same layout, but z-index continues from maxZIndex and rows start at the given initY, 90
	 * apart. When maxZIndex is above 0 the 100 page edge is taken off again, so initY=500 with
	 * maxZIndex 3 starts at y base 500 and z-index 4.
	 */
	private JSONArray getMethodElementsJSONArray(JSONArray elements, int shapeRowCount, int maxZIndex, int initY)
	{
		JSONArray result = new JSONArray();

		int initX = 0;
		int pageEdge = 100;

		int count = 0;

		initX += pageEdge;
		initY += pageEdge;
		if (maxZIndex > 0)
		{
			initY += -pageEdge;
		}
		for (int i = 0; i < elements.size(); i++)
		{
			JSONObject shape = elements.getJSONObject(i);
			count++;

			// 每行排满后换行
			if (count % (shapeRowCount + 1) == 0)
			{
				count = 1;
				initY += 90;
				initX = 0;
				initX += pageEdge;
			}
			maxZIndex++;
			if (shape.containsKey("dataAttributes"))
			{
				JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));

				for (int index = 0; index < dataAttributes.size(); index++)
				{
					dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
				}
				shape.put("dataAttributes", dataAttributes);
			}

			int totalWidth = 160;
			int totalHeight = 200;
			int x = 0, y = 0;
			int w = validateJson(shape.getJSONObject("props").getInteger("w"));
			int h = validateJson(shape.getJSONObject("props").getInteger("h"));
			int leftBlankWidth = (totalWidth - w) / 2;
			int topBlankHeight = (totalHeight - h) / 2;

			x = initX + leftBlankWidth;
			initX = x + w + leftBlankWidth;

			y = initY + topBlankHeight;

			JSONObject props = shape.getJSONObject("props");
			props.put("x", x);
			props.put("y", y);
			props.put("zindex", maxZIndex);
			shape.put("props", props);

			result.add(shape);
		}

		return result;
	}

	private String validateJson(String name) {
		if (name == null) {
			return "";
		}
		return name;
	}

	private int validateJson(Integer index) {
		if (index == null) {
			return 0;
		}
		return index;
	}

	/**
	 * Returns the highest PLORDERINDEX among records in wsId whose parent is palId or any record
	 * sharing palId's PLVERSIONID, so children filed under other versions of the same node count
	 * too.
	 */
	public int getChildrenMaxOrderIndexByPidAndWsId(String palId, String wsId) {
		String sql = "SELECT MAX(PLORDERINDEX) AS orderIndex FROM APP_ACT_COE_PAL_REPOSITORY WHERE (PLPARENTID IN (SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id='"+palId+"') OR PLPARENTID = '"+palId+"') AND wsid='"+wsId+"'";
		return DBSql.getInt(sql, "orderIndex");
	}
	
	/**
	 * Picks a fixed workspace id from the environment flags. The checks run in order, so a later
	 * match overrides an earlier one; test and production share one id, and the result is null
	 * when no flag is set.
	 */
	public String queryMaPublishGetWsId() {
		String wsId=null;
		boolean dev = com.evvalio.bpms.server.Quota.isDEV();
		//开发环境
		if(dev) {
        	wsId="0285ff6a-e418-4d8b-a5b1-22240296f769";
        }
		//生产环境
		boolean prd = com.evvalio.bpms.server.Quota.isPRD();		
		if(prd) {
			wsId="7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		}
		//测试环境
		boolean qas = com.evvalio.bpms.server.Quota.isQAS();	
		if(qas) {
			wsId="7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		}	
		return wsId;
		
	}

	  /**
	   * Highest props.zindex over all elements, or 0 when there are none; getIntValue turns a
	   * missing zindex into 0, but each element needs a props object.
	   */
	  private int getMaxPropsZIndex(JSONObject elements)
	    {
	        int max = 0;
	        for (Iterator it = elements.keySet().iterator(); it.hasNext();)
	        {
	            String key = (String)it.next();

	            JSONObject shape = elements.getJSONObject(key);
	            JSONObject props = shape.getJSONObject("props");

	            int zindex = props.getIntValue("zindex");
	            max = max > zindex ? max : zindex;
	        }

	        return max;
	    }

	    /**
	     * Largest bottom edge, y plus h, among shapes not named "linker", or 0 when there are
	     * none; linkers are left out of the measure.
	     */
	    private int getMaxPositionY(JSONObject elements)
	    {
	        int max = 0;

	        for (Iterator it = elements.keySet().iterator(); it.hasNext();)
	        {
	            String key = (String)it.next();

	            JSONObject shape = elements.getJSONObject(key);
	            String shapeName = shape.getString("name");

	            if (!"linker".equals(shapeName))
	            {
	                JSONObject props = shape.getJSONObject("props");

	                int y = props.getIntValue("y") + props.getIntValue("h");
	                max = max > y ? max : y;
	            }
	        }

	        return max;
	    }

}
