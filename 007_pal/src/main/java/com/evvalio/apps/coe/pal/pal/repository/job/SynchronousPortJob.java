/*
 * Scheduled job that mirrors the open departments of ORGDEPARTMENT into a tree of org.normal
 * repository nodes and draws each department's active positions from BO_EU_ORG_POSTS as shapes on
 * that node's diagram. execute picks the workspace, makes sure a folder node and a root company
 * node exist, deletes nodes of closed departments, then walks the open departments through
 * createTree, creatNode and createPostData. These methods share state through static fields (wsId,
 * orgdepartmentList, parentModelId, orgindex), and execute sets all of them before the walk
 * starts. creatNode and getParentPalOrgId call each other, so a department's parent node is
 * created before the department's own node is inserted. The repository cache is reloaded at the
 * end so readers see the new tree.
 */
package com.evvalio.apps.coe.pal.pal.repository.job;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeProcessLevelUtil;
import com.evvalio.apps.coe.pal.pal.repository.util.CoeRepositoryImportUtil;
import com.evvalio.apps.coe.pal.pal.repository.util.DiagramsUtil;
import com.evvalio.apps.coe.pal.pal.repository.util.ShapeUtil;
import com.evvalio.bpms.commons.database.RowMap;
import com.evvalio.bpms.schedule.IJob;
import com.evvalio.bpms.server.Quota;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jodd.util.StringUtil;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class SynchronousPortJob implements IJob {
	/**
	 * Department rows loaded by execute and iterated by createTree. The field is static, so every
	 * instance of the job shares it.
	 */
	static List<RowMap> orgdepartmentList;
	/**
	 * Counts the departments handled in one run; execute resets it to 0 and createTree prints it
	 * at the end.
	 */
	static int orgindex = 0; //所有岗位数据
	/**
	 * ID of the root company node. creatNode uses it as the parent of every department whose
	 * PARENTDEPARTMENTID is "0".
	 */
	static String parentModelId = "";

	/**
	 * Workspace ID set at the start of execute; every insert and the parent lookup in
	 * getParentPalOrgId use it.
	 */
	static String wsId;
	private UserContext _uc;

	public SynchronousPortJob() {
	}

	/**
	 * 岗位同步定时器  同步到库里
	 * 组织机构的业务模型 和岗位数据的业务模型层级关系
	 */
	public void execute(JobExecutionContext jobExecutionContext) throws JobExecutionException {
		SDK.getJobAPI().getJobParameter(jobExecutionContext);
		wsId = queryMaPublishGetWsId();
		PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		String parentId = "process"; //父id
		String id1;//业务模型id
		String plRid1;//元类型
		int orderIndex;
		//获取目录排序index
		orderIndex=getChildrenMaxOrderIndexByPidAndWsId(parentId,wsId)+1;
		plRid1 = UUIDGener.getUUID();
		id1 = UUIDGener.getUUID();

		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		 // This lookup matches category org and method org.normal. When it finds nothing,
		 // Createfolder does its own lookup by method 'default' and creates that node if it is
		 // missing.
		 RowMap rowMaprole = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME='岗位模型' and PLCATEGORY='org' AND PLMETHODID='org.normal' ");

		//		大目录
		 String modeldefaultId = "";
		if (rowMaprole == null) {
			 //添加岗位模型大目录
			 modeldefaultId=Createfolder(orderIndex);
		}else{
			 modeldefaultId=rowMaprole.getString("id");
		}


//		 重新冻结的部门数据
		List<RowMap> orgRowMap = DBSql.getMaps("SELECT * FROM orgdepartment where Closed=1 ");
		for (RowMap oneMap : orgRowMap) {
			System.out.println("oneMap============="+oneMap.getString("DEPARTMENTNAME"));
			RowMap closedModel = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLMETHODID='org.normal' and EXT1=?", oneMap.getString("ID"));
			if(closedModel !=null){
				String sqlG = "DELETE FROM APP_ACT_COE_PAL_REPOSITORY WHERE ID = ?";
				DBSql.update(sqlG, closedModel.get("ID"));
			}
		}

		// This connection is passed down through createTree, creatNode, getParentPalOrgId and
		// createPostData for reads, and it is closed in finally. Calls without a connection
		// argument use their own connection.
		Connection open = DBSql.open();
		try {
			//查询未冻结的部门数据
			orgdepartmentList = DBSql.getMaps(open,"SELECT DEPARTMENTNAME,ID,LAYER,PARENTDEPARTMENTID,ORDERINDEX from ORGDEPARTMENT where Closed=0 ");
			//添加顶层公司
			RowMap parentModel = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME='内蒙古伊利实业集团股份有限公司' and PLMETHODID='org.normal'");
			String parentModelIds = null;
			// The root company node is created once, with the folder node as its parent; later
			// runs find it by its fixed name and method.
			if (parentModel == null) {
				PALRepositoryModelImpl model = CoeProcessLevelUtil
						.createPALRepositoryModel(id1, plRid1, wsId, "内蒙古伊利实业集团股份有限公司", "", orderIndex,
								modeldefaultId, "org", true, 1, id1, false, "org.normal", "0", 1,
								null, null, "admin", "admin", nowTime, "0", null, null, null, null,null, null, null, null, 1);
				coeProcessLevel.insert(model);
				parentModelIds = model.getId();
			}else{
				parentModelIds = parentModel.getString("ID");
			}

			// This must be set before createTree, because creatNode reads it for top-level
			// departments.
			parentModelId = parentModelIds;
			// The counter is static and keeps its value between runs, so it is reset here.
			orgindex=0;
			//添加下级管理员组织结构
			createTree( open);


		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			DBSql.close(open);
		}

		PALRepositoryCache.getCache().reload();

	}
	/**
	 * 创建文件夹
	 */
	public  String Createfolder(int orderIndex) {
		PALRepository  coeProcessLevel=CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		String id1;//业务模型id
		String plRid1;//元类型
		plRid1 = UUIDGener.getUUID();
		id1 = UUIDGener.getUUID();
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		// Finds the folder by name and method 'default'. When it is missing, the folder is created
		// under the parent ID "org" with the given order index. Either way the folder's ID is
		// returned.
		RowMap rowMapdefalut = DBSql.getMap("SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE PLNAME='岗位模型' AND PLMETHODID='default' ");
		String rowMapdefalutId = "";
		if (rowMapdefalut == null) {
			// 创建文件夹 表 方法
			PALRepositoryModelImpl modeldefault = CoeProcessLevelUtil
					.createPALRepositoryModel(id1, plRid1, wsId, "岗位模型", "", orderIndex,
							"org", "org", true, 1, id1, false, "default", "0", 1,
							null, null, "admin", "admin", nowTime,null, null, null, null, null,null, null, null,null, 1);
			coeProcessLevel.insert(modeldefault);
			rowMapdefalutId = modeldefault.getId();//父级

		}else{
			rowMapdefalutId = rowMapdefalut.getString("ID");//父级ID
		}
		return rowMapdefalutId;
	}

	/**
	 * 遍历部门数据  创建节点
	 *
	 */
	public  void createTree(Connection open){
		// Departments are handled in query order. The order does not need to be parent-first,
		// because creatNode creates any missing parent on demand.
		for (RowMap oneData:orgdepartmentList){
			orgindex++;
			creatNode(oneData,open);
		}
		System.out.println("同步完成,数据"+ orgindex);

	}

	/**
	 * 部门节点插入
	 *
	 * @param org
	 * @return
	 */
	public String creatNode(RowMap org, Connection conn) {
		PALRepository  coeProcessLevel=CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		String modelId = "";
		String plRid1;//元类型
		String id1;//业务模型id
		plRid1 = UUIDGener.getUUID();
		id1 = UUIDGener.getUUID();
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		// A PARENTDEPARTMENTID of "0" marks a top-level department; its node is placed under
		// parentModelId.
		if(org.getString("PARENTDEPARTMENTID").equals("0")){//顶级  就是父节点
			// An existing node is renamed and its positions are synced; a missing one is created.
				RowMap orgrowMap = DBSql.getMap("SELECT PLNAME,ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT1=? AND PLMETHODID='org.normal'",
						org.getString("ID"));
				// EXT1 links a node to its department's ID. Looking it up first means a rerun
				// updates the node instead of inserting a second one.
				if (orgrowMap == null) {
					PALRepositoryModelImpl model1 = CoeProcessLevelUtil
							.createPALRepositoryModel(id1, plRid1, wsId, org.getString("DEPARTMENTNAME"), "", 1,
									parentModelId, "org", true, 1, id1, false, "org.normal", "0", Integer.valueOf(org.getString("ORDERINDEX")),
									null, null, "admin", "admin", nowTime, org.getString("ID"), null, null, null, null,null,
									null, null,null, 1);
					coeProcessLevel.insert(model1);
					//插入岗位数据
					createPostData( model1.getId(), org.getString("ID"),model1,conn);
					return modelId = model1.getId();
				} else {
					PALRepositoryModelImpl model=(PALRepositoryModelImpl)coeProcessLevel.getInstance(orgrowMap.getString("ID"));
					String plname = orgrowMap.getString("PLNAME");
					// The name is written only when it differs, and the cache is reloaded only
					// when exactly one row changed. Position shapes are synced in both cases.
					if (!plname.equals(org.getString("DEPARTMENTNAME"))) {
						if(StringUtil.isNotEmpty(orgrowMap.getString("ID"))){
							String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLNAME=? where ID=? AND PLMETHODID='org.normal' ";
							int count = DBSql.update(sql,org.getString("DEPARTMENTNAME"),orgrowMap.getString("ID"));
							if(count==1)
							{
								PALRepositoryCache.getCache().reload();
								System.out.println(org.getString("DEPARTMENTNAME")+"修改成功！！！！！！！！！！！");

							}
						}
					}
					createPostData(model.getId(), org.getString("ID"),model,conn);
				}

		}else{//非顶层
			// 1.先通过部门查询出当前部门业务坐标的名称存不存在  不存在 获取父级id在创建
			String parentPalOrgId = getParentPalOrgId(org, conn);
			CoeProcessLevelDaoFacotory.createCoeProcessLevel();
			// A child is inserted only when its parent node exists or could be created.
			// getParentPalOrgId is called again for the insert so the parent ID is re-read over
			// the same connection.
			if (StringUtil.isNotEmpty(parentPalOrgId)) {
				RowMap orgrowMap = DBSql.getMap("SELECT PLNAME,ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE EXT1=? AND PLMETHODID='org.normal'",
						org.getString("ID"));
				if (orgrowMap == null) {
					PALRepositoryModelImpl model2 = CoeProcessLevelUtil
							.createPALRepositoryModel(id1, plRid1, wsId, org.getString("DEPARTMENTNAME"), "", 1, getParentPalOrgId(org, conn), "org",
									true, 1, id1, false, "org.normal", "0",Integer.valueOf(org.getString("ORDERINDEX")), null, null, "admin", "admin", nowTime, org.getString("ID"), null,
									null,null, null,null, null, null,null, 1);
					coeProcessLevel.insert(model2);
					createPostData( model2.getId(), org.getString("ID"),model2,conn);
					return modelId = model2.getId();
				} else {
					PALRepositoryModelImpl model=(PALRepositoryModelImpl)coeProcessLevel.getInstance(orgrowMap.getString("ID"));
					String plname = orgrowMap.getString("PLNAME");
					if (!plname.equals(org.getString("DEPARTMENTNAME"))) {
						if(StringUtil.isNotEmpty(orgrowMap.getString("ID"))){
							String sql = "UPDATE APP_ACT_COE_PAL_REPOSITORY SET PLNAME=? where ID=? AND  PLMETHODID='org.normal' ";
							int count = DBSql.update(sql,org.getString("DEPARTMENTNAME"),orgrowMap.getString("ID"));
							if(count==1)
							{
								PALRepositoryCache.getCache().reload();
								System.out.println(org.getString("DEPARTMENTNAME")+"修改成功！！！！！！！！！！！");

							}
						}
					}
					createPostData( orgrowMap.getString("ID"), org.getString("ID"),model,conn);

				}
			}

		}
		// Only the insert paths return an ID. Update paths and skipped departments return "", and
		// none of the shown callers use the returned value.
		return  modelId;
	}

	/**
	 * Looks up the repository node mapped to this department's parent (EXT1 holds the department
	 * ID). If none exists, the parent is created recursively, walking up until an existing
	 * ancestor or a top-level department is reached. The ID is read again after that creation.
	 */
	public String getParentPalOrgId(RowMap org, Connection conn){
		// The lookup is by workspace and EXT1 only, without a method filter. A result of null, "0"
		// or "" counts as "no parent node yet".
		String sql = "SELECT ID FROM APP_ACT_COE_PAL_REPOSITORY WHERE wsId='" + wsId + "' and EXT1='" + org.getString("PARENTDEPARTMENTID") + "'";
		String parentPalOrgId = DBSql.getString(conn,sql);
		if(parentPalOrgId == null || parentPalOrgId.equals("0") || parentPalOrgId.equals("")){
			//父节点不存在，需要先创建
			RowMap parentOrg = DBSql.getMap(conn,"select DEPARTMENTNAME,ID,LAYER,PARENTDEPARTMENTID,ORDERINDEX from ORGDEPARTMENT where id = ?", org.getString("PARENTDEPARTMENTID"));
			if(parentOrg != null) {
				// The call may recurse further up for the grandparent. It stops at a top-level
				// department or at an ancestor that already has a node.
				creatNode(parentOrg, conn);
				parentPalOrgId = DBSql.getString(conn,sql);
			}
		}
		return  parentPalOrgId;
	}
	/**
	 * 插入数据
	 * @param uuid  业务模型id
	 * @param departmentId 部门id
	 * @param model 父级岗位模型对象
	 */
	public  void createPostData(String uuid,String departmentId,PALRepositoryModelImpl model,Connection conn) {
		Map<String, Object> fileelemtapes = new HashMap<String, Object>();
		List<RowMap> orgdepartmentList;
		// Only positions with STATUS 'A' and a non-null DESCR are drawn. This local list hides the
		// static field of the same name.
		orgdepartmentList=DBSql.getMaps(conn,"select DESCR,DEPTNAME from BO_EU_ORG_POSTS WHERE DEPTID=? AND DESCR IS NOT NULL AND STATUS='A'",departmentId);
		JSONArray shapes = new JSONArray();
		// A department with no matching positions leaves its diagram unchanged.
		if(orgdepartmentList.size()>0){
			for (int i = 0; i < orgdepartmentList.size(); i++) {//遍历岗位数据
				boolean flag = true;
				String positionName = orgdepartmentList.get(i).getString("DESCR");
				String departName = orgdepartmentList.get(i).getString("DEPTNAME");
				String shapeId = UUIDGener.getObjectId();
				// 获取shape定义
				JSONObject shape = ShapeUtil.getProcessShapeDefinitionByName("org.normal", "position");
				PALRepositoryModel parentModel = PALRepositoryCache.getCache().get(uuid);
				try
				{
					List<Map<String, Object>> fileElements = null;
					// A position is skipped when its DESCR equals the trimmed name of any shape
					// already on the diagram, so a rerun does not draw the same position twice.
					fileElements = CoeDesignerUtil.getShapeMessageJson4(uuid);
					if(fileElements.size()>0){
						//判断是否存在
						for (Map<String, Object> shape2 : fileElements) {
							if (positionName.equals(shape2.get("name").toString().trim())) {
								flag = false;
							}
						}
						//不存在的话
						if (flag) {
							// Round-tripping through JSON gives each position its own copy, so the
							// template object is never modified. Each copy gets a fresh ID and the
							// position name as its text.
							JSONObject newShape = JSONObject.parseObject(shape.toString());
							newShape.put("id", shapeId); // 为了导入流程，进行JSON中ID的更换
							newShape.put("text",positionName);
							shapes.add(newShape);
						}
					}else{
						JSONObject newShape = JSONObject.parseObject(shape.toString());
						newShape.put("id", shapeId); // 为了导入流程，进行JSON中ID的更换
						newShape.put("text",positionName);
						shapes.add(newShape);
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}

			}
			try
			{
				if (shapes.size() > 0) {//有岗位添加画布内
					CoeRepositoryImportUtil importUtil = new CoeRepositoryImportUtil();
					// The definition at index 0 is loaded. When there is none, a new model is
					// created with history turned off before the shapes are added.
					BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
					if(defineModel==null){
						defineModel = CoeDesignerUtil.createModel(uuid, 0);
						defineModel.setCreateHistory(false);
					}
					String  define = defineModel.getDefinition();

					JSONObject definition = JSONObject.parseObject(define);
					JSONObject elements = definition.getJSONObject("elements");

					//添加
					int maxZIndex = getMaxPropsZIndex(elements);
					int initY = getMaxPositionY(elements);
					// Six shapes per row.
					JSONArray newShapes = getMethodElementsJSONArray(shapes, 6,maxZIndex,initY);
					JSONObject elementsJson = JSONObject.parseObject(definition.getString("elements"));
					for (int k = 0; k < newShapes.size(); k++) {
						JSONObject shapeObj = newShapes.getJSONObject(k);
						// New shapes are keyed by their ID in a freshly parsed copy of elements,
						// and that copy then replaces the definition's elements.
						elementsJson.put(shapeObj.getString("id"), shapeObj);
					}
					definition.put("elements", elementsJson);

					DiagramsUtil.setDiagramHeightWidth(definition,elements);

					defineModel.setDefinition(definition.toString());
					CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * 将新建的岗位形状添加进workspace
	 * @param elements 新建的形状
	 * @param shapeRowCount 每行个数
	 * @return
	 */
	private JSONArray getMethodElementsJSONArray(JSONArray elements,int shapeRowCount) {
		JSONArray result = new JSONArray();
		int zindex = 0;
		int initX = 0;
		int initY = 0;
		int pageEdge = 100;
		int count = 0;
		initX += pageEdge;
		initY += pageEdge;
		for(int i=0;i<elements.size();i++) {
			JSONObject shape = elements.getJSONObject(i);
			count++;
			if(count % (shapeRowCount+1) == 0) {
				count = 1;
				initY += 130;
				initX = 0;
				initX += pageEdge;
			}
			zindex++;
			//处理形状的属性信息的ID不能相同，否则屏幕上只能加载出第一个形状
			if(shape.containsKey("dataAttributes")){
				JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));
				for(int index = 0;index<dataAttributes.size();index++){
					dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
				}
				shape.put("dataAttributes",dataAttributes);
			}
			/**
			 * 每个角色的节点一样大:采用总宽度 - 形状宽度 平分 左右
			 */
			int totalWidth = 240;
			int totalHeight = 200;
			int x=0;
			int y=0;
			int w = validateJson(shape.getJSONObject("props").getInteger("w"));
			int h = validateJson(shape.getJSONObject("props").getInteger("h"));
			int leftBlankWidth = (totalWidth - w) / 2;
			int topBlankHeight = (totalHeight - h) / 2;
			x = (initX + leftBlankWidth);
			initX = x + w + leftBlankWidth;
			y = (initY + topBlankHeight);
			JSONObject props = shape.getJSONObject("props");
			props.put("x", x );
			props.put("y", y);
			props.put("zindex", zindex);
			shape.put("props", props);
			result.add(shape);
		}
		return result;
	}

	/**
	 * 将新建的岗位形状添加进workspace
	 * @param elements 新建的形状
	 * @param shapeRowCount 每行个数
	 * @param maxZIndex 当前画布中最大的ZIndex属性
	 * @param initY 当前画布中最大的Y坐标
	 * @return
	 */
	private JSONArray getMethodElementsJSONArray(JSONArray elements,int shapeRowCount,int maxZIndex,int initY) {
		JSONArray result = new JSONArray();
		int zindex = maxZIndex;
		int initX = 0;
		int pageEdge = 100;
		int count = 0;
		initX += pageEdge;
		//空画布时留出上边距
		initY += pageEdge;
		// A canvas whose largest z-index is 0 gets a top margin of 100. Otherwise the new rows
		// start exactly at the existing bottom edge.
		if(maxZIndex > 0)
			initY -= pageEdge;
		for(int i=0;i<elements.size();i++) {
			JSONObject shape = elements.getJSONObject(i);
			count++;
			// The count reaches shapeRowCount+1 on the 7th shape (with 6 per row). That shape then
			// starts a new row 90 lower, at x=100, and the count restarts at 1.
			if(count % (shapeRowCount+1) == 0) {
				count = 1;
				initY += 90;
				initX = 0;
				initX += pageEdge;
			}
			zindex++;
			//处理形状的属性信息的ID不能相同，否则屏幕上只能加载出第一个形状
			if(shape.containsKey("dataAttributes")){
				JSONArray dataAttributes = JSONArray.parseArray(shape.getString("dataAttributes"));
				for(int index = 0;index<dataAttributes.size();index++){
					dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
				}
				shape.put("dataAttributes",dataAttributes);
			}
			/**
			 * 每个角色的节点一样大:采用总宽度 - 形状宽度 平分 左右
			 */
			int totalWidth = 160;
			int totalHeight = 200;
			int x=0;
			int y=0;
			// A missing width or height counts as 0, which gives a side blank of 80 and a top
			// blank of 100.
			int w = validateJson(shape.getJSONObject("props").getInteger("w"));
			int h = validateJson(shape.getJSONObject("props").getInteger("h"));
			int leftBlankWidth = (totalWidth - w) / 2;
			int topBlankHeight = (totalHeight - h) / 2;
			x = (initX + leftBlankWidth);
			initX = x + w + leftBlankWidth;
			// For example, h=70 gives a top blank of (200-70)/2=65, so with initY=100 the shape
			// gets y=165.
			y = (initY + topBlankHeight);
			JSONObject props = shape.getJSONObject("props");
			props.put("x", x );
			props.put("y", y);
			props.put("zindex", zindex);
			shape.put("props", props);
			result.add(shape);
		}
		return result;
	}

	/**
	 * 判断字符串是否为null
	 * @param name 字符串
	 * @return
	 */
	private String validateJson(String name) {
		return name == null ? "" : name;
	}

	/**
	 * 判断Integer是否为null
	 * @param index 数字
	 * @return
	 */
	private int validateJson(Integer index) {
		// Used for the shape's props w and h, so a missing size becomes 0 instead of failing on
		// unboxing.
		return index == null ? 0 : index;
	}

	/**
	 * 获取目录排序index
	 * @param palId
	 * @param wsId
	 * @return
	 */
	public int getChildrenMaxOrderIndexByPidAndWsId(String palId, String wsId) {
		// Largest PLORDERINDEX within wsId among children of palId, including children of any node
		// that shares palId's PLVERSIONID.
		String sql = "SELECT MAX(PLORDERINDEX) AS orderIndex FROM APP_ACT_COE_PAL_REPOSITORY WHERE (PLPARENTID IN (SELECT r1.id FROM APP_ACT_COE_PAL_REPOSITORY r1, APP_ACT_COE_PAL_REPOSITORY r2 WHERE r1.PLVERSIONID = r2.PLVERSIONID AND r2.id='"+palId+"') OR PLPARENTID = '"+palId+"') AND wsid='"+wsId+"'";
		return DBSql.getInt(sql, "orderIndex");
	}
	/**
	 * 按当前运行环境获取资产库wsId
	 * @return
	 */

	public String queryMaPublishGetWsId() {
		// Each environment flag maps to a fixed workspace ID. The checks run in order, so a later
		// true flag overrides an earlier one. Null is returned when no flag is set.
		String wsId=null;
		boolean dev = Quota.isDEV();
		if(dev){//开发环境
			wsId="0285ff6a-e418-4d8b-a5b1-22240296f769";
		}
		boolean prd = Quota.isPRD();
		if(prd){//生产环境
			wsId="7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		}
		boolean qas = Quota.isQAS();
		if(qas){//测试环境
			wsId="7d3ca852-a0bd-42e6-80b1-3dcea6f55083";
		}

		return wsId;
	}
	/**
	 * 获取属性elements最大的ZIndex.
	 */
	private int getMaxPropsZIndex(JSONObject elements) {
		// Starts at 0, so an empty canvas returns 0; a shape without a zindex also counts as 0.
		int max=0;
		Iterator<String> it = elements.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			JSONObject shape = elements.getJSONObject(key);
			JSONObject props = shape.getJSONObject("props");
			int zindex = props.getIntValue("zindex");
			max = max>zindex ? max:zindex;
		}
		return max;
	}
	/**
	 * 获取最大的Y坐标.
	 */
	private int getMaxPositionY(JSONObject elements) {
		int max=0;
		Iterator<String> it = elements.keySet().iterator();
		while(it.hasNext()){
			String key = it.next();
			JSONObject shape = elements.getJSONObject(key);
			String shapeName = shape.getString("name");
			// Linkers are left out; a shape's bottom edge is y+h (for example, y=300 and h=70 give
			// 370).
			if(!"linker".equals(shapeName)){
				JSONObject props = shape.getJSONObject("props");
				int y = props.getIntValue("y") + props.getIntValue("h");
				max = max>y ? max:y;
			}
		}
		return max;
	}

	public void cleanClosedDep(){

	}

}
