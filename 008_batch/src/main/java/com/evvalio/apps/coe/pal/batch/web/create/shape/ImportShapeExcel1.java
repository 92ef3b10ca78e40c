/*
 * Imports spreadsheet rows that describe flowchart shapes into stored process models. execute
 * groups the valid rows by repository id, then branch, then level and number ("3" or "3.2"), and
 * for each model draws the branches side by side, followed by one column of shapes whose numbers
 * fit neither form. Drawing fills nodeMap with each row's shape and its incoming linkers; overlap
 * correction then shifts sibling branches away from the middle one, carrying their same-branch
 * ancestors and descendants along. saveDefine replaces the model's elements, fills in missing
 * attribute entries, stores the definition and raises the success count kept in
 * LogRealTimeCountCache under logId; relation rows gathered from extended attributes are batch
 * inserted afterwards.
 */
package com.evvalio.apps.coe.pal.batch.web.create.shape;

import com.evvalio.apps.coe.pal.batch.util.LogUtil;
import com.evvalio.apps.coe.pal.batch.web.create.shape.model.CellObject;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.cache.DesignerShapeRelationCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.dao.DesignerShapeRelationDao;
import com.evvalio.apps.coe.pal.pal.repository.designer.relation.model.DesignerShapeRelationModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.bpms.org.model.DepartmentModel;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Per-run state lives in fields that execute overwrites on every call, so the private helpers only
 * make sense while an execute call is running.
 */
public class ImportShapeExcel1 {

	private Map<String, Map<String, String>> processShapeDefinitionMap = new HashMap<>();
	/**
	 * Attribute definitions cached by method id, then shape name. handleShapeDefaultAttr fills it
	 * lazily, and it lives as long as the instance, so later models and runs see entries added for
	 * earlier ones.
	 */
	private Map<String, Map<String, JSONObject>> methodAttrsMap = new HashMap<>();
	/**
	 * Linker template. drawLinker parses it again for every linker, so each linker gets its own
	 * JSON tree and editing one linker's points never changes another's.
	 */
	private String linkerDef = "{\"name\":\"linker\",\"text\":\"\",\"group\":\"\",\"linkerType\":\"broken\",\"points\":[{\"x\":0,\"y\":0},{\"x\":0,\"y\":0}],\"locked\":false,\"dataAttributes\":[{\"name\":\"AWSProperties\",\"type\":\"string\",\"value\":\"\",\"category\":\"default\",\"id\":\"AWSPropertiesID\",\"shapeDesc\":\"\"}],\"orderIndex\":0,\"props\":{\"zindex\":0},\"lineStyle\":{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\"},\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":12,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\"},\"from\":{\"x\":0,\"y\":0,\"angle\":3.141592653589793,\"id\":\"\"},\"to\":{\"id\":\"\",\"x\":0,\"y\":0,\"angle\":0}}";

	/**
	 * Run start and end in epoch milliseconds; their difference goes through takeTime into the
	 * closing summary.
	 */
	private long startTime , endTime;
	/**
	 * The simple log gets stage and summary lines; the full log gets the same lines plus per-shape
	 * detail. checkTableFile is created in the full log's directory.
	 */
	private File simpleLogFile , fullLogFile , checkTableFile;
	/**
	 * logId keys the progress entry in LogRealTimeCountCache, and wsId is the workspace
	 * handleExpandAttr passes to its method attribute lookup.
	 */
	private String logId , wsId , teamId;
	private UserContext uc;

	/**
	 * Entry point. object must carry wsId, teamId and data.okData, an array of rows that each hold
	 * isRowOk, repositoryId and a row array of named cells. Each model runs inside its own try
	 * block, so an exception is logged and the loop moves on to the next model. That model then
	 * counts as failed, because only saveDefine raises the success count.
	 */
	public void execute(UserContext uc,JSONObject object,File simpleLogFile , File fullLogFile , String logId , String methodCategory){
		this.fullLogFile = fullLogFile;
		this.simpleLogFile = simpleLogFile;
		// If creating the file fails, the error is only printed and the run continues.
		this.checkTableFile = new File(fullLogFile.getParentFile().getPath() + File.separator +"checkTableData.log");
		try {
			checkTableFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.logId = logId;
		this.startTime = System.currentTimeMillis();
		this.wsId = object.getString("wsId");
		this.teamId = object.getString("teamId");
		this.uc = uc;
		Timestamp startDate = new Timestamp(startTime);

		LogUtil.appendLog("注：该日志文件存储简要日志信息" ,simpleLogFile);
		LogUtil.appendLog("注：该日志文件存储详细日志信息" ,fullLogFile);

		LogUtil.appendLog("\n[信息]" +"操作人：" + uc.getUserName() + "<" + uc.getUID() +">" ,simpleLogFile , fullLogFile);
		LogUtil.appendLog("[信息]" +"操作时间：" + UtilDate.datetimeFormat(startDate) , simpleLogFile , fullLogFile);
		LogUtil.appendLog("PAL 泳道图Excel批量导入模型 Begin " + UtilDate.datetimeFormat(startDate) ,simpleLogFile , fullLogFile);
		LogUtil.appendLog("--------------------------------" , simpleLogFile , fullLogFile); 
		LogUtil.appendLog("若模型存在多版本，只与模型使用中版本进行匹配，过往版本忽略不进行任何处理，若使用中版本模型非可编辑状态（已发布、已停用、审批中），直接跳过该模型，不做任何调整" , simpleLogFile , fullLogFile);
		
		JSONObject data = object.getJSONObject("data");
		JSONArray importData = data.getJSONArray("okData"); 

		// 收集合法的表格行，按模型、分支归类
		Map<String, Map<String, List<CellObject>>> fileData = new LinkedHashMap<>();
		// Rows whose isRowOk is false or whose branch cell is empty never reach fileData, so they
		// are neither drawn nor counted.
		collectTableCellBranch(importData,fileData);
		// 按层级、编号重新组织，并分离特殊编号的形状
		Map<String, Map<String, Map<String, Map<String, List<CellObject>>>>> fileDataMap = new LinkedHashMap<>();
		Map<String, List<CellObject>> specialMap = new LinkedHashMap<>();
		// fileDataMap becomes repositoryId -> branch -> level -> number -> cells. Shapes whose
		// numbers are neither "n" nor "n.m" go to specialMap, keyed by repositoryId, and end
		// shapes numbered 0 are moved below the last level.
		transformCollectBranchToCellMap(fileData , fileDataMap , specialMap);
		// 按模型数量统计
		int totalCount = fileDataMap.size();
		// The total counts models, not rows. The entry must be in the cache before the loop,
		// because saveDefine reads it by logId to raise the success count.
		LogRealTimeCountModel countModel = new LogRealTimeCountModel();
		countModel.setTotalCount(totalCount);
		countModel.setSuccessCount(0);
		LogRealTimeCountCache.getCache().put(logId , countModel , true);
		// Models are handled in the order their first valid row appeared, since every map built
		// above is a LinkedHashMap.
		for (String repositoryId : fileDataMap.keySet()) {
			try {
				// Regular branches start one branch interval from the left edge. nodeMap and
				// relationList are created fresh for each model, so no shape or relation carries
				// over between models.
				double offsetX = ShapeConst.SHAPE_BRANCH_INTERVAL;
				double rightMaxLine =  0;
				LogUtil.appendLog("准备导入" + I18nRes.findValue("com.evvalio.apps.coe.pal",methodCategory) + "数据[开始]" ,fullLogFile);
				Map<String , List<JSONObject>> nodeMap = new LinkedHashMap<>();
				List<DesignerShapeRelationModel> relationList = new ArrayList<>();
				// 常规分支位置计算
				LogUtil.appendLog("[说明][执行阶段][绘制常规分支图形]",simpleLogFile , fullLogFile);
				Map<String, Map<String, Map<String, List<CellObject>>>> branchData = fileDataMap.get(repositoryId);
				JSONObject drawBranchShape = this.drawBranchShape(repositoryId , branchData , offsetX , nodeMap , relationList);
				// maxLevel is the deepest level over all branches of this model; saveDefine uses
				// it for the page height.
				double maxRight =  drawBranchShape.getDouble("rightMaxLine");
				int maxLevel = drawBranchShape.getInteger("maxLevel");
				rightMaxLine  = Math.max(rightMaxLine ,maxRight);
				// The special column starts 150 to the right of the widest regular branch. With no
				// regular branches, drawBranchShape returns 0 and the column starts at 150.
				offsetX = rightMaxLine + 150;
				// 特殊分支绘制
				rightMaxLine = offsetX;
				LogUtil.appendLog("[说明][执行阶段][绘制特殊分支图形]",simpleLogFile , fullLogFile);
				List<CellObject> specicalCell = specialMap.get(repositoryId);
				// drawSpecialShape returns at least offsetX, and that value becomes the page-width
				// bound passed to saveDefine.
				rightMaxLine = this.drawSpecialShape(offsetX , rightMaxLine , specicalCell , nodeMap);
				// The definition is saved before any relation insert, so a model with no relations
				// still counts as a success, and a failed batch insert does not undo the stored
				// definition.
				LogUtil.appendLog("[完成][执行阶段][保存模型阶段]",simpleLogFile , fullLogFile);
				// 保存泳道图
				this.saveDefine(repositoryId , nodeMap , rightMaxLine , maxLevel);
				
				// 扩展属性配置
				DesignerShapeRelationDao relationDao = new DesignerShapeRelationDao();
				// continue skips only the relation insert for this model; its definition is
				// already stored and counted.
				if(relationList.size() == 0) {
					LogUtil.appendLog("[警告]新增形状属性关联属性内容忽略" ,simpleLogFile , fullLogFile);
					continue;
				}
				LogUtil.appendLog("[开始]新增形状属性关联属性内容" ,simpleLogFile , fullLogFile);
				// barchInsert reports its outcome as a boolean. On false only a warning is logged:
				// nothing is retried and the loop moves on.
				boolean insertProps = relationDao.barchInsert(relationList);
				if(insertProps) {
					for (int i = 0; i < relationList.size(); i++) {
						String name = relationList.get(i).getAttrId();
						String value =relationList.get(i).getRelationShapeText();
						LogUtil.appendLog("[说明]形状属性关联属性内容[" + name + "]，属性内容值为[" +value+"]" ,simpleLogFile , fullLogFile);
					}
					LogUtil.appendLog("[完成]新增形状属性关联属性内容，总共新增[" + relationList.size() +"]条" ,simpleLogFile , fullLogFile);
				}else {
					LogUtil.appendLog("[警告]新增形状属性关联属性内容失败，详情查看BPM平台运行日志" , simpleLogFile , fullLogFile);
				}
			}catch (Exception e) {
				LogUtil.appendLog("[错误][执行异常]文件id:"+repositoryId+";异常原因:"+e.getMessage() ,simpleLogFile , fullLogFile);
				e.printStackTrace();
			}
		}
		// Summary figures come from the cache entry, not local counters, so they reflect every
		// saveDefine that finished.
		this.endTime = System.currentTimeMillis();
		Timestamp endDate = new Timestamp(endTime);
		LogRealTimeCountModel model = LogRealTimeCountCache.getCache().get(logId);
		String takeTimeText = takeTime(endTime, startTime);
		// Failures are derived as total minus successes, so they include models that threw before
		// saveDefine finished storing.
		String resultMsg = "导入完成，总耗时" + takeTimeText + "，模型清单总共["+ model.getTotalCount()+"],导入成功["+model.getSuccessCount()+"]条，导入失败["+(model.getTotalCount() - model.getSuccessCount())+"]条）";
		LogUtil.appendLog("\n[完成]"+ resultMsg , simpleLogFile , fullLogFile);
		LogUtil.appendLog("\nPAL批量导入模型 End " + UtilDate.datetimeFormat(endDate), simpleLogFile , fullLogFile);
		LogUtil.appendLog("--------------------------------" , simpleLogFile , fullLogFile);
		LogUtil.appendLog("**建议拷贝本次输出日志做备忘",simpleLogFile , fullLogFile);
		LogUtil.appendLog("[完成][执行结束][Excel导入完成]",simpleLogFile , fullLogFile);
		// The progress entry is removed only after the summary has read it. Reloading the relation
		// cache afterwards lets readers see the rows inserted in this run.
		LogRealTimeCountCache.getCache().remove(logId);
		DesignerShapeRelationCache.getCache().reload();
	}

	/**
	 * Lays out each branch of one model from left to right: draw shapes and linkers, correct
	 * sibling overlaps, and shift the whole branch right if the correction pushed shapes past the
	 * branch's left bound. The next branch starts one branch interval past the running right edge.
	 * Returns rightMaxLine and the deepest level over all branches; both are 0 when branchData is
	 * null or empty.
	 */
	private JSONObject drawBranchShape(String repositoryId , Map<String, Map<String, Map<String, List<CellObject>>>> branchData , double originOffsetX , Map<String , List<JSONObject>> nodeMap , List<DesignerShapeRelationModel> relationList) {
		JSONObject res = new JSONObject();
		res.put("rightMaxLine", 0);
		res.put("maxLevel", 0);

		// The zeros put into res above are the results for this early return.
		if (null == branchData || branchData.isEmpty()) {
			return res;
		}
		// 常规分支处理
		double rightMaxLine = 0d;
		double offsetX = originOffsetX;
		int maxLevelNum = 0;
		// The model must be in PALRepositoryCache, or the log line below fails. Its name is used
		// only for logging here.
		PALRepositoryModel palModel = PALRepositoryCache.getCache().get(repositoryId);
		for (Map.Entry<String, Map<String, Map<String, List<CellObject>>>> branch : branchData.entrySet()) {
			LogUtil.appendLog("[说明][执行阶段] 绘制["+ palModel.getName() +"] " + branch.getKey() + "分支图形",simpleLogFile , fullLogFile);
			Map<String, Map<String, List<CellObject>>> levelMap = branch.getValue();
			JSONObject maxObj = getMaxLevelNo(levelMap);
			int maxLevel = maxObj.getInteger("maxLevel");
			int maxBranch = maxObj.getInteger("maxBranch");
			// rightMaxLine carries over from earlier branches and only grows, so a later branch
			// can never pull the model's right edge back in.
			maxLevelNum = Math.max(maxLevel, maxLevelNum);
			// 常规形状/连接绘制
			rightMaxLine = this.drawShapeAndLinker(repositoryId  , maxLevel, maxBranch, offsetX, rightMaxLine, levelMap , nodeMap , relationList);
			// 形状位置调整
			double leftMinLine = offsetX - ShapeConst.SHAPE_BRANCH_INTERVAL;
			// leftMinLine is offsetX minus one branch interval, which is the previous branch's
			// right edge, or 0 for the first branch. A corrected minimum at or below it means this
			// branch now overlaps its left neighbour.
			JSONObject object = changeShapePosition(levelMap , nodeMap , offsetX , maxLevel , maxBranch , rightMaxLine , leftMinLine);
			Double changeLeftMinLine = object.getDouble("leftMinLine"); // 调整左偏移后最小X值
			Double changeRightMaxLine = object.getDouble("rightMaxLine"); // 调整后最大X值
			rightMaxLine = Math.max(changeRightMaxLine, rightMaxLine);
			// Worked case: a bound of 200 and a corrected minimum of 150 give an offset of 200 -
			// 150 + 100 = 150, moving the leftmost shape to 300, 100 clear of the bound. Equality
			// also triggers the shift.
			if(changeLeftMinLine <= leftMinLine) {
				// 左边越界，整个分支右移
				double offset = leftMinLine - changeLeftMinLine + 100;
				// The shift can push shapes further right, so the right edge is taken as the
				// larger of the two values.
				double moveToRightOffset = branchMoveToRight(levelMap , nodeMap , offset , maxLevel , rightMaxLine);
				rightMaxLine = Math.max(moveToRightOffset, rightMaxLine);
			}
			// This start position is also what changeShapePosition receives as offsetX, the centre
			// line for even branch counts.
			offsetX = rightMaxLine + ShapeConst.SHAPE_BRANCH_INTERVAL;
		}
		res.put("rightMaxLine", rightMaxLine);
		res.put("maxLevel", maxLevelNum);
		return res;
	}

	/**
	 * maxLevel is the largest level key parsed as an int. maxBranch is the largest number of keys
	 * any level keeps after filterLevelNum. A null map gives zeros, and a non-numeric level key
	 * makes parseInt throw.
	 */
	private JSONObject getMaxLevelNo(Map<String, Map<String, List<CellObject>>> levelMap) {
		JSONObject res = new JSONObject();
		res.put("maxLevel", 0);
		res.put("maxBranch", 0);
		if (null == levelMap) {
			return res;
		}
		int maxLevel = 0;
		int maxBranch = 0;

		// Example: a level whose keys are "4", then "4.1" and "4.2", counts as one branch, because
		// filterLevelNum drops dotted keys after the integer one.
		for (String s : levelMap.keySet()) {
			maxLevel = Math.max(maxLevel, Integer.parseInt(s));
			Map<String, List<CellObject>> numMap = levelMap.get(s);
			numMap = this.filterLevelNum(numMap);
			maxBranch = Math.max(maxBranch, numMap.keySet().size());
		}

		res.put("maxLevel", maxLevel);
		res.put("maxBranch", maxBranch);
		return res;
	}

	/**
	 * Stacks the special shapes in one column at offsetX. The loop index serves as the level, so
	 * shape i sits in row i with zindex i + 1. These shapes get no linkers and no extended
	 * attributes. A null list returns rightMaxLine unchanged.
	 */
	private double drawSpecialShape(double offsetX , double rightMaxLine, List<CellObject> specicalCell, Map<String, List<JSONObject>> nodeMap) {
		if (null == specicalCell) {
			return rightMaxLine;
		}
		for (int i = 0; i < specicalCell.size(); i++) {
			CellObject node = specicalCell.get(i);
			List<JSONObject> shapes = new ArrayList<>();
			// An unknown shape type returns null and is skipped, but i still advances, so it
			// leaves an empty row in the column.
			JSONObject shape = this.drawShape(node, 0, offsetX, i, i);
			if (null == shape) {
				continue;
			}
			rightMaxLine = this.getRightMaxLine(shape, rightMaxLine);
			shapes.add(shape);
			// The key is the same name|type|branch|number form used for regular shapes, so an
			// identical earlier entry is replaced.
			nodeMap.put(this.getCellObjectUUID(node), shapes);
		}

		return rightMaxLine;
	}

	/**
	 * Draws the levels from top to bottom, so every parent is already in nodeMap when find looks
	 * it up. On each level it visits level, level.1 … level.N, where N is that level's unfiltered
	 * key count. A number such as 3.5 on a level with only two keys is therefore never visited.
	 * Returns the updated right edge.
	 */
	private double drawShapeAndLinker(String repositoryId , int maxLevel , int maxBranch, double offsetX , double rightMaxLine,
			Map<String, Map<String, List<CellObject>>> levelMap, Map<String, List<JSONObject>> nodeMap,
			List<DesignerShapeRelationModel> relationList) {
		// Levels missing from levelMap are skipped, and find climbs past them when looking for
		// parents.
		for (int level = 0; level < maxLevel + 1; level++) {
			Map<String, List<CellObject>> numMap = levelMap.get(level + "");
			if (null == numMap) {
				continue;
			}
			// The filtered map is used only to size the start offset; the lookups below use the
			// unfiltered numMap.
			Map<String, List<CellObject>> newNumMap = this.filterLevelNum(numMap);
			// levelNodeIndex runs across every number group on the level, so groups hanging from
			// several parents share one row of slots. It restarts at 0 when a group has exactly
			// one dotted parent, so each branch lines up under its own parent.
			int levelNodeIndex = 0;
			for (int i = 0; i < numMap.keySet().size() + 1; i++) {
				String levelNo = this.getLevelNo(level, i);
				List<CellObject> nodes = numMap.get(levelNo);
				if (null == nodes) {
					continue;
				}
				// Parents are read from shapes already drawn, so their x positions are the ones
				// set before any correction pass.
				JSONObject upNodes = this.findUpLevelNode(levelNo, levelMap, nodeMap);
				JSONArray upList = upNodes.getJSONArray("upList");
				// The start x centres the group under its parent or parents; see
				// getLevelStartNodeOffset for the arithmetic.
				double offset = this.getLevelStartNodeOffset(levelNo, offsetX, upList, nodes, newNumMap);
				if(null != upList && !upList.isEmpty() && upList.size() == 1 && upList.getJSONObject(0).getString("shapeNum").contains(".")) {
					levelNodeIndex = 0;
				}
				for (int nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {
					CellObject node = nodes.get(nodeIndex);
					List<JSONObject> shapes = new ArrayList<>();
					// A null shape means the shape type is unknown. The slot index still advances,
					// so later siblings keep their positions, and the row gets no entry in
					// nodeMap.
					JSONObject shape = this.drawShape(node, levelNodeIndex, offset, level, i);
					if (null == shape) {
						levelNodeIndex++;
						continue;
					}
					LogUtil.appendLog("[开始][新增][" + node.getShapeName() + "]形状" , simpleLogFile , fullLogFile);
					LogUtil.appendLog("[开始][新增][" + node.getShapeName() + "]形状，形状类型[" + node.getShapeType()+"]" , fullLogFile);
					rightMaxLine = this.getRightMaxLine(shape, rightMaxLine);
					JSONArray expandArr = node.getExpandArr();
					// Extended attribute values are written onto the shape before it is stored,
					// and relation rows go to relationList for the batch insert that follows
					// saveDefine.
					this.handleExpandAttr(repositoryId , shape , expandArr , relationList);
					shapes.add(shape);
					// 连接绘制
					if (isDrawLinker(upNodes, nodes)) {
						// Each parent in upList gets one linker into this shape. Nodes whose
						// number filterLevelNum drops get none, and the isDrawLinker check above
						// suppresses linkers when both parents and siblings number more than one.
						for (Object o : upList) {
							if (!isDrawLinker(node, numMap)) {
								continue;
							}
							// The linker goes after the shape in the list, so element 0 is always
							// the shape, which getNumListLeftShape and getNumListRightShape rely
							// on. The zindex is nodeIndex + 1.
							JSONObject linker = this.drawLinker((JSONObject) o, shape, nodeIndex);
							shapes.add(linker);
						}
					}
					// Each list holds the shape and then its incoming linkers; every later helper
					// tells them apart by the name "linker".
					nodeMap.put(this.getCellObjectUUID(node), shapes);
					levelNodeIndex++;
				}
			}
		}
		return rightMaxLine;
	}
	
	// 将当前分支所有节点全部右移
	private double branchMoveToRight(Map<String, Map<String, List<CellObject>>> levelMap , Map<String , List<JSONObject>> nodeMap , double offset, int maxLevel , double rightMaxLine) {
		// Adds offset to every shape x and to both ends and every bend point of each stored
		// linker, using the same level.index walk as drawing. Returns the right edge including the
		// moved shapes, never less than rightMaxLine.
		double rightLine = rightMaxLine;
		for (int level = 0; level < maxLevel + 1; level++) {
			Map<String, List<CellObject>> numMap = levelMap.get(level + "");
			if (null == numMap) {
				continue;
			}
			for (int i = 0; i < numMap.keySet().size() + 1; i++) {
				String levelNo = this.getLevelNo(level, i);
				List<CellObject> nodes = numMap.get(levelNo);
				if (null == nodes) {
					continue;
				}
				for (CellObject node : nodes) {
					List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(node));
					if (null == shapes) {
						continue;
					}
					for (JSONObject shape : shapes) {
						if(shape.getString("name").equals("linker")) {
							// 连接处理
							JSONObject from = shape.getJSONObject("from");
							Double fromx = from.getDouble("x");
							from.put("x", fromx + offset);
							JSONObject to = shape.getJSONObject("to");
							Double tox = to.getDouble("x");
							to.put("x", tox + offset);
							JSONArray points = shape.getJSONArray("points");
							for (int i1 = 0; i1 < points.size(); i1++) {
								JSONObject point = points.getJSONObject(i1);
								Double x = point.getDouble("x");
								point.put("x", x + offset);
							}
						}else {
							// 形状处理
							JSONObject props = shape.getJSONObject("props");
							Double x = props.getDouble("x");
							props.put("x", x + offset);
							rightLine = this.getRightMaxLine(shape, rightLine);
						}
					}
				}
			}
		}
		return Math.max(rightLine, rightMaxLine);
	}

	/**
	 * Centres the sibling branches around the middle one. medianBranch is (maxBranch + 1) / 2:
	 * three branches give 2.0, so branch 2 stays fixed; four give 2.5, so the centre line falls
	 * between branches 2 and 3 at offsetX. Returns the new extremes, and returns the inputs
	 * unchanged when maxBranch is 0.
	 */
	private JSONObject changeShapePosition(Map<String, Map<String, List<CellObject>>> levelMap , Map<String , List<JSONObject>> nodeMap, double offsetX , int maxLevel, int maxBranch, double rightMaxLine, double leftMinLine) {
		JSONObject res = new JSONObject();
		res.put("rightMaxLine", rightMaxLine);
		res.put("leftMinLine", leftMinLine);
		int branchMax = maxBranch;
		int startLevel = 0;
		if(branchMax == 0) {
			return res;
		}
		// startLevel 0 means every level down to the top is examined.
		double medianBranch = (branchMax + 1) * 0.5;
		if(branchMax % 2 ==1) {
			// 分支数量为奇数
			JSONObject object = this.oddBranchChange(levelMap , nodeMap , maxLevel , startLevel , medianBranch , rightMaxLine , leftMinLine);
			res.put("rightMaxLine", object.getDouble("rightMaxLine"));
			res.put("leftMinLine", object.getDouble("leftMinLine"));
		}else { 
			// 分支数量为偶数
			JSONObject object = this.evenBranchChange(levelMap , nodeMap , maxLevel , startLevel , medianBranch , offsetX ,  rightMaxLine , leftMinLine);
			res.put("rightMaxLine", object.getDouble("rightMaxLine"));
			res.put("leftMinLine", object.getDouble("leftMinLine"));
		}
		return res;
	}
	/**
	 * Walks the levels from the bottom up. On each level the left pass moves outward from the
	 * median, comparing branch i with branch i + 1 and pulling i left when they are too close. The
	 * right pass compares i with i + 1 and pushes i + 1 right. Because each pass moves outward,
	 * every comparison uses the already corrected inner neighbour.
	 */
	private JSONObject oddBranchChange(Map<String, Map<String, List<CellObject>>> levelMap , Map<String , List<JSONObject>> nodeMap ,  int maxLevel , int startLevel ,double medianBranch , double rightMaxLine , double leftMinLine){
		JSONObject res = new JSONObject();
		res.put("rightMaxLine", rightMaxLine);
		res.put("leftMinLine", leftMinLine);
		for (int level = maxLevel; level >= startLevel; level--) {
			Map<String, List<CellObject>> numMap = levelMap.get(level + "");
			if(null == numMap) {
				continue;
			}
			numMap = this.filterLevelNum(numMap);
			// For an odd count the median is a whole number, e.g. five branches give 3, so branch
			// 3 is never moved.
			int branchMedian = (int) medianBranch;
			// The loop covers i = median - 1 down to 1, so with median 3 it checks 2 against 3 and
			// then 1 against 2.
			for (int i = branchMedian - 1; i >= 1; i--) {
				String leftLevelNo = getLevelNo(level, i);
				String rightLevelNo = getLevelNo(level, i + 1);
				if(leftLevelNo.equals("4.1")){
					new Object();
				}
				List<CellObject> leftNodes = numMap.get(leftLevelNo);
				List<CellObject> rightNodes = numMap.get(rightLevelNo);
				if(null == leftNodes || leftNodes.isEmpty()) {
					continue;
				}
				// When branch i + 1 has no group on this level, the nearest same-branch group
				// above stands in, so the comparison still uses that branch's position.
				if (rightNodes == null || rightNodes.isEmpty()) {
					rightNodes = this.findUpBranchNode(levelMap, rightLevelNo);
					if (rightNodes.isEmpty()) {
						continue;
					}
				}
				// The left value comes from the last node of the left group and the right value
				// from the first node of the right group, so the two facing edges are compared.
				double leftShapeX = this.getNumListLeftShapeX(leftNodes, nodeMap);
				double rightShapeX = getNumListRightShapeX(rightNodes, nodeMap);
				// Shapes count as clear when the left x is at least 15 below the right x.
				// Otherwise the left group moves by leftX - (rightX - SHAPE_NODE_INTERVAL -
				// SHAPE_NODE_WIDTH); e.g. leftX 420 and rightX 400 fail (435 > 400), and the group
				// lands at 400 - SHAPE_NODE_INTERVAL - SHAPE_NODE_WIDTH.
				if (leftShapeX + 15 <= rightShapeX) {
					continue;
				}
				// 开始调整
				double offset = leftShapeX - (rightShapeX - ShapeConst.SHAPE_NODE_INTERVAL - ShapeConst.SHAPE_NODE_WIDTH);
				double leftOffset = leftOffsetNode(leftNodes, levelMap, nodeMap, maxLevel, offset , leftMinLine);
				res.put("leftMinLine", Math.min(leftOffset, res.getDouble("leftMinLine")));
			}
			// The upper bound is the filtered key count, so with three branches this pass runs
			// once and checks 2 against 3.
			for(int i = branchMedian;i<numMap.keySet().size();i++) {
				String leftLevelNo = getLevelNo(level, i);
				String rightLevelNo = getLevelNo(level, i + 1);
				List<CellObject> leftNodes = numMap.get(leftLevelNo);
				List<CellObject> rightNodes = numMap.get(rightLevelNo);
				if (rightNodes == null || rightNodes.isEmpty()) {
					continue;
				}
				// Mirror of the left pass: a missing left group is replaced by the nearest
				// same-branch group above.
				if (null == leftNodes || leftNodes.isEmpty()) {
					leftNodes = this.findUpBranchNode(levelMap, leftLevelNo);
					if (leftNodes.isEmpty()) {
						continue;
					}
				}
				double leftShapeX = this.getNumListLeftShapeX(leftNodes, nodeMap);
				double rightShapeX = this.getNumListRightShapeX(rightNodes, nodeMap);
				// Same 15-unit test as the left pass. When it fails, the right group and its
				// same-branch chain are shifted right by leftShapeX + SHAPE_NODE_INTERVAL +
				// SHAPE_NODE_WIDTH.
				if (leftShapeX + 15 <= rightShapeX) {
					continue;
				}
				// 开始调整
				double offset = leftShapeX + ShapeConst.SHAPE_NODE_INTERVAL + ShapeConst.SHAPE_NODE_WIDTH;
				double rightOffset = rightOffsetNode(rightNodes, levelMap, nodeMap, maxLevel, offset,rightMaxLine);
				res.put("rightMaxLine", Math.max(rightOffset, res.getDouble("rightMaxLine")));
			}
			
		}
		return res;
	}
	
	
	/**
	 * Same bottom-up, outward scheme for an even branch count, with two differences. Each
	 * comparison between the two middle branches uses offsetX in place of the missing partner:
	 * with four branches the left pass checks 2 against offsetX, then 1 against 2, and the right
	 * pass checks offsetX against 3, then 3 against 4. A missing neighbour is not looked up above;
	 * its x reads as 0 and is replaced by offsetX.
	 */
	private JSONObject evenBranchChange(Map<String, Map<String, List<CellObject>>> levelMap , Map<String , List<JSONObject>> nodeMap ,  int maxLevel , int startLevel ,double medianBranch , double offsetX , double rightMaxLine , double leftMinLine){
		JSONObject res = new JSONObject();
		res.put("rightMaxLine", rightMaxLine);
		res.put("leftMinLine", leftMinLine);
		// The walk starts one level above the deepest one, so shapes on maxLevel are moved only as
		// descendants of a corrected group.
		for (int level = maxLevel - 1; level >= startLevel; level--) {
			Map<String, List<CellObject>> numMap = levelMap.get(level + "");
			if(null == numMap) {
				continue;
			}
			numMap = this.filterLevelNum(numMap);
			int branchMedian = (int) Math.ceil(medianBranch);
			for (int i = branchMedian - 1; i >= 1; i--) {
				String leftLevelNo = getLevelNo(level, i);
				// "-1" is never a key in numMap, so for i = 2 with four branches the right side is
				// empty and falls back to offsetX below.
				String rightLevelNo = "-1";
				if (i + 1 < medianBranch) {
					rightLevelNo = getLevelNo(level, i + 1);
				}
				List<CellObject> leftNodes = numMap.get(leftLevelNo);
				List<CellObject> rightNodes = numMap.get(rightLevelNo);
				if(null == leftNodes || leftNodes.isEmpty()) {
					continue;
				}
				double leftShapeX = this.getNumListLeftShapeX(leftNodes, nodeMap);
				double rightShapeX = this.getNumListRightShapeX(rightNodes, nodeMap);
				// 0 is the value getNumListRightShapeX returns for an absent or undrawn group, not
				// a real position.
				if (rightShapeX == 0) {
					rightShapeX = offsetX;
				}
				if (leftShapeX + 15 <= rightShapeX) {
					continue;
				}
				// 开始调整
				double offset = leftShapeX - (rightShapeX - ShapeConst.SHAPE_NODE_INTERVAL - ShapeConst.SHAPE_NODE_WIDTH);
				double leftOffset = this.leftOffsetNode(leftNodes, levelMap, nodeMap, maxLevel, offset , leftMinLine);
				res.put("leftMinLine", Math.min(leftOffset, res.getDouble("leftMinLine")));
			}
			
			// floor of 2.5 is 2, so the right pass starts at i = 2, whose left side is offsetX
			// because 2 is not greater than 2.5.
			branchMedian = (int) Math.floor(medianBranch);
			for(int i = branchMedian;i<numMap.keySet().size();i++) {
				String leftLevelNo = "-1";
				String rightLevelNo = getLevelNo(level, i + 1);
				if (i > medianBranch) {
					leftLevelNo = getLevelNo(level, i);
				}
				List<CellObject> leftNodes = numMap.get(leftLevelNo);
				List<CellObject> rightNodes = numMap.get(rightLevelNo);
				// Nothing moves when the right branch has no group on this level.
				if (rightNodes == null || rightNodes.isEmpty()) {
					continue;
				}
				double leftShapeX = this.getNumListLeftShapeX(leftNodes, nodeMap);
				double rightShapeX = this.getNumListRightShapeX(rightNodes, nodeMap);
				if (leftShapeX == 0) {
					leftShapeX = offsetX;
				}
				if (leftShapeX + 15 <= rightShapeX) {
					continue;
				}
				// 开始调整
				double offset = leftShapeX + ShapeConst.SHAPE_NODE_INTERVAL + ShapeConst.SHAPE_NODE_WIDTH;
				double rightOffset = this.rightOffsetNode(rightNodes, levelMap, nodeMap, maxLevel, offset, rightMaxLine);
				res.put("rightMaxLine", Math.max(rightOffset, res.getDouble("rightMaxLine")));
			}
		}
		return res;
	}


	/**
	 * Moves a group left by offset together with its same-branch chain above and below, in that
	 * order. Returns the smallest x reached, never more than leftMinLine. nodes must not be empty;
	 * the first node's number selects the branch to follow.
	 */
	private double leftOffsetNode(List<CellObject> nodes , Map<String, Map<String, List<CellObject>>> levelMap ,  Map<String, List<JSONObject>> nodeMap , int maxLevel , double offset , double leftMinLine) {
		double leftLine = leftMinLine;
		// 调整上一级平移
		double upLeftLine = changeUpLeftOffset(nodes.get(0).getShapeNum(), levelMap , nodeMap , offset , leftLine);
		leftLine =Math.min(leftLine, upLeftLine);
		// 调整当前级平移
		double moveLeftLine = moveLeftNode(nodes , nodeMap , offset , leftLine , true , true);
		leftLine = Math.min(leftLine, moveLeftLine);
		// 调整下一级平移
		double subLeftLine = changeSubLeftOffset(nodes.get(0).getShapeNum() , levelMap , nodeMap , maxLevel , offset,leftLine);
		leftLine = Math.min(leftLine, subLeftLine);
		return Math.min(leftLine, leftMinLine);
	}
	
	
	
	/**
	 * Walks upward along one branch. From a.b it looks at level a - 1, skipping absent levels and
	 * levels without an (a-1).b group, until it finds the nearest same-branch group. It moves that
	 * group's own ancestors first, by recursion, and then the group. Integer numbers and level -1
	 * stop the walk. Returns the minimum x seen.
	 */
	private double changeUpLeftOffset(String shapeNum, Map<String, Map<String, List<CellObject>>> levelMap,
			Map<String, List<JSONObject>> nodeMap, double offset , double leftMinLine) {
		
		double leftLine = leftMinLine;
		// An integer number has no branch part to follow, so nothing above it moves.
		if (!shapeNum.contains(".")) {
			return leftLine;
		}
		String[] split = shapeNum.split("\\.");
		String level = (Integer.parseInt(split[0]) - 1) + "";
		String branch = split[1];
		if (Integer.parseInt(level) < 0) {
			return leftLine;
		}

		Map<String, List<CellObject>> numMap = levelMap.get(level);
		if (null == numMap) {
			// 上一级是空 如果有处理递归
			double upLeftLine = this.changeUpLeftOffset(level + "." + branch, levelMap , nodeMap , offset , leftLine);
			leftLine = Math.min(leftLine, upLeftLine);
			return Math.min(leftLine, leftMinLine);
		} 
		numMap = this.filterLevelNum(numMap);
		List<CellObject> upList = numMap.get(level + "." + branch);
		if (upList == null || upList.isEmpty()) {
			// 同分支上一级是空
			double upLeftLine = this.changeUpLeftOffset(level + "." +branch, levelMap , nodeMap , offset , leftLine);
			leftLine = Math.min(leftLine, upLeftLine);
			return Math.min(leftLine, leftMinLine);
		} 
		double upLeftLine = this.changeUpLeftOffset(upList.get(0).getShapeNum(), levelMap , nodeMap , offset , leftLine);
		leftLine = Math.min(leftLine, upLeftLine);
		// isSub controls whether the from end of the group's incoming linkers moves. It stays
		// false when there is no same-branch group further up, because the parent at that end is
		// not moved.
		boolean isSub = true;
		// 处理平移
		List<CellObject> upBranchNode = this.findUpBranchNode(levelMap, upList.get(0).getShapeNum());
		if(upBranchNode.isEmpty()) {
			isSub = false;
		}
		// The to end of the group's incoming linkers always moves (isUp true), because the group
		// itself moves.
		double moveLeftLine = this.moveLeftNode(upList,nodeMap,offset ,leftLine, true, isSub);
		leftLine = Math.min(leftLine, moveLeftLine);
		return Math.min(leftLine, leftMinLine);
	}



	/**
	 * Subtracts offset from each shape's x. For the linkers stored with a node, which end at that
	 * node's top, it shifts the to end and the last bend point when isUp, and the from end and the
	 * first bend point when isSub. Rows with no entry in nodeMap are skipped. Returns the smallest
	 * shape x, starting from leftMinLine.
	 */
	private double moveLeftNode(List<CellObject> nodes , Map<String, List<JSONObject>> nodeMap, double offset,double leftMinLine, boolean isUp, boolean isSub) {
		double leftLine = leftMinLine;
		if (null == nodes || nodes.isEmpty()) {
			return leftLine;
		}
		// For a null or empty list, leftMinLine is returned before this loop.
		for (CellObject node : nodes) {
			List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(node));
			if (null == shapes) {
				continue;
			}
			for (JSONObject shape : shapes) {
				if (shape.getString("name").equals("linker")) {
					// 连接处理
					if (isUp) {
						JSONObject to = shape.getJSONObject("to");
						Double x = to.getDouble("x");
						to.put("x", x - offset);
						JSONArray points = shape.getJSONArray("points");
						JSONObject point = points.getJSONObject(points.size() - 1);
						Double x1 = point.getDouble("x");
						point.put("x", x1 - offset);
					}
					if (isSub) {
						JSONObject from = shape.getJSONObject("from");
						Double x = from.getDouble("x");
						from.put("x", x - offset);
						JSONArray points = shape.getJSONArray("points");
						JSONObject point = points.getJSONObject(0);
						Double x1 = point.getDouble("x");
						point.put("x", x1 - offset);
					}
				} else {
					// 形状处理
					JSONObject props = shape.getJSONObject("props");
					Double x = props.getDouble("x");
					props.put("x", x - offset);
					leftLine = getLeftMinLine(shape,leftLine);
				}
			}
		}
		return leftLine;
	}
	
	/**
	 * Downward mirror of changeUpLeftOffset. It finds the nearest (a+n).b group below, moves that
	 * group's descendants first and then the group with both linker ends, and stops past maxLevel.
	 */
	private double changeSubLeftOffset(String shapeNum, Map<String, Map<String, List<CellObject>>> levelMap,
			Map<String, List<JSONObject>> nodeMap, int maxLevel, double offset , double leftMinLine) {
		double leftLine = leftMinLine;
		if (!shapeNum.contains(".")) {
			return leftLine;
		}
		String[] split = shapeNum.split("\\.");
		String level = (Integer.parseInt(split[0]) + 1) + "";
		String branch = split[1];
		if (Integer.parseInt(level) > maxLevel) {
			return leftLine;
		}

		// An absent next level is skipped by recursing with the same branch one level lower.
		Map<String, List<CellObject>> numMap = levelMap.get(level);
		if (null == numMap) {
			// 下一级是空 如果有处理递归
			double subLeftOffset = this.changeSubLeftOffset(level + "." + branch, levelMap, nodeMap, maxLevel, offset , leftLine);
			leftLine = Math.min(leftLine, subLeftOffset);
			return Math.min(leftLine, leftMinLine);
		} 

		numMap = this.filterLevelNum(numMap);
		List<CellObject> subList = numMap.get(level + "." + branch);
		// No (a+1).b group exists here, so the shape below may be an integer-numbered merge.
		if (subList == null || subList.isEmpty()) {

			// If an integer group exists, the walk stops. Only the from end and first bend point
			// of that group's linkers whose source has branch b move, so the merge shape stays put
			// while the line from the shifted branch follows it.
			subList = numMap.get(level);
			if (subList != null) {
				for (CellObject cellObject : subList) {
					List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(cellObject));
					if (null == shapes) {
						continue;
					}
					for (JSONObject shape : shapes) {
						if (shape.getString("name").equals("linker")) {
							// 连接处理
							JSONObject from = shape.getJSONObject("from");
							if (getBranchNo(from.getString("shapeNum")).equals(branch)) {
								Double x = from.getDouble("x");
								from.put("x", x - offset);
								JSONArray points = shape.getJSONArray("points");
								JSONObject point = points.getJSONObject(0);
								Double x1 = point.getDouble("x");
								point.put("x", x1 - offset);
							}
						}
					}
				}
			} else {
				// 同分支下一级是空
				double subLeftOffset = this.changeSubLeftOffset(level + "." + branch, levelMap, nodeMap, maxLevel, offset,leftLine);
				leftLine = Math.min(leftLine, subLeftOffset);
			}

			return Math.min(leftLine, leftMinLine);
		}
		double subLeftOffset = this.changeSubLeftOffset(subList.get(0).getShapeNum(), levelMap, nodeMap, maxLevel, offset,leftLine);
		leftLine = Math.min(leftLine, subLeftOffset);
		// 处理平移
		double moveLeftLine = this.moveLeftNode(subList, nodeMap, offset,leftLine, true, true);
		leftLine = Math.min(leftLine, moveLeftLine);
		return Math.min(leftLine, leftMinLine);
	}
	
	/**
	 * Right-hand mirror of leftOffsetNode: it moves the same-branch chain above, the group itself,
	 * then the chain below, and returns the largest right edge, never less than rightMaxLine.
	 * nodes must not be empty.
	 */
	private double rightOffsetNode(List<CellObject> nodes , Map<String, Map<String, List<CellObject>>> levelMap ,  Map<String, List<JSONObject>> nodeMap , int maxLevel , double offset , double rightMaxLine) {

		double rightLine = rightMaxLine;
		// 调整上一级平移
		double upRightOffset = this.changeUpRightOffset(nodes.get(0).getShapeNum(), levelMap , nodeMap , offset,rightLine);
		rightLine = Math.max(rightLine, upRightOffset);
		// 调整当前级平移
		double moveRightOffset = this.moveRightNode(nodes ,  nodeMap , offset , rightLine , true , true);
		rightLine = Math.max(rightLine, moveRightOffset);
		// 调整下一级平移
		double subRightOffset = this.changeSubRightOffset(nodes.get(0).getShapeNum() , levelMap , nodeMap , maxLevel , offset,rightLine);
		rightLine = Math.max(rightLine, subRightOffset);
		return Math.max(rightLine, rightMaxLine);
		
	}

	/**
	 * Upward walk for right shifts, mirroring changeUpLeftOffset: same skipping of absent levels
	 * and missing groups, ancestors moved before the found group, and integer numbers and level -1
	 * ending the walk.
	 */
	private double changeUpRightOffset(String shapeNum, Map<String, Map<String, List<CellObject>>> levelMap, Map<String, List<JSONObject>> nodeMap, double offset, double rightMaxLine) {
		double rightLine = rightMaxLine;
		if (!shapeNum.contains(".")) {
			return rightLine;
		}
		String[] split = shapeNum.split("\\.");
		String level = (Integer.parseInt(split[0]) - 1) + "";
		String branch = split[1];
		if (Integer.parseInt(level) < 0) {
			return rightLine;
		}

		Map<String, List<CellObject>> numMap = levelMap.get(level);
		if (null == numMap) {
			// 上一级是空 如果有处理递归
			double upRightOffset = this.changeUpRightOffset(level + "." + branch, levelMap, nodeMap, offset, rightLine);
			rightLine =Math.max(rightLine, upRightOffset);
			return Math.max(rightLine, rightMaxLine);
		}
		numMap = this.filterLevelNum(numMap);
		List<CellObject> upList = numMap.get(level + "." + branch);
		if (upList == null || upList.isEmpty()) {
			// 同分支上一级是空
			double upRightOffset = this.changeUpRightOffset(level + "." + branch, levelMap, nodeMap, offset, rightLine);
			rightLine = Math.max(rightLine, upRightOffset);
			return Math.max(rightLine, rightMaxLine);
		} 
		double upRightOffset = this.changeUpRightOffset(upList.get(0).getShapeNum(), levelMap, nodeMap, offset, rightLine);
		rightLine = Math.max(rightLine, upRightOffset);
		boolean isSub = true;
		// 处理平移
		List<CellObject> upBranchNode = this.findUpBranchNode(levelMap, upList.get(0).getShapeNum());
		// As on the left side, a group with no same-branch group above keeps its linkers' from
		// ends fixed.
		if (upBranchNode.isEmpty()) {
			isSub = false;
		}
		double moveRightOffset = this.moveRightNode(upList, nodeMap, offset, rightLine, true, isSub);
		rightLine = Math.max(moveRightOffset, rightLine);
		return Math.max(rightLine, rightMaxLine);
	}

	/**
	 * Adds offset to shape x values and to the linker ends selected by isUp and isSub, exactly
	 * mirroring moveLeftNode. Returns the right edge as x + SHAPE_NODE_WIDTH of the furthest
	 * shape, starting from rightMaxLine.
	 */
	private double moveRightNode(List<CellObject> nodes , Map<String, List<JSONObject>> nodeMap , double offset , double rightMaxLine , boolean isUp , boolean isSub) {
		double rightLine = rightMaxLine;
		if (null == nodes || nodes.isEmpty()) {
			return rightLine;
		}
		for (CellObject node : nodes) {
			List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(node));
			if (null == shapes) {
				continue;
			}
			for (JSONObject shape : shapes) {
				if(shape.getString("name").equals("linker")) {
					// 连接处理
					if(isUp) {
						JSONObject to = shape.getJSONObject("to");
						Double x = to.getDouble("x");
						to.put("x", x + offset);
						JSONArray points = shape.getJSONArray("points");
						JSONObject point = points.getJSONObject(points.size() - 1);
						Double x1 = point.getDouble("x");
						point.put("x", x1 + offset);
					}
					if(isSub) {
						JSONObject from = shape.getJSONObject("from");
						Double x = from.getDouble("x");
						from.put("x", x + offset);
						JSONArray points = shape.getJSONArray("points");
						JSONObject point = points.getJSONObject(0);
						Double x1 = point.getDouble("x");
						point.put("x", x1 + offset);
					}
				}else {
					// 形状处理
					JSONObject props = shape.getJSONObject("props");
					Double x = props.getDouble("x");
					props.put("x", x + offset);
					rightLine = this.getRightMaxLine(shape, rightLine);
				}
			}
		}
		return rightLine;
	}
	
	/**
	 * Downward walk for right shifts, mirroring changeSubLeftOffset, including the stop at an
	 * integer merge group where only the matching linkers' from ends move.
	 */
	private double changeSubRightOffset(String shapeNum, Map<String, Map<String, List<CellObject>>> levelMap,
			Map<String, List<JSONObject>> nodeMap, int maxLevel, double offset , double rightMaxLine) {
		double rightLine = rightMaxLine;
		if (!shapeNum.contains(".")) {
			return rightLine;
		}
		String[] split = shapeNum.split("\\.");
		String level = (Integer.parseInt(split[0]) + 1) + "";
		String branch = split[1];
		if (Integer.parseInt(level) > maxLevel) {
			return rightLine;
		}

		Map<String, List<CellObject>> numMap = levelMap.get(level);
		if (null == numMap) {
			// 下一级是空 如果有处理递归
			double subRightOffset = this.changeSubRightOffset(level + "." + branch, levelMap, nodeMap, maxLevel, offset,rightLine);
			rightLine = Math.max(rightLine, subRightOffset);
			return Math.max(rightLine, rightMaxLine);
		}

		numMap = this.filterLevelNum(numMap);
		List<CellObject> subList = numMap.get(level + "." + branch);
		// Same merge handling as the left-side walk: an integer group below ends the walk, and
		// only linkers coming from branch b are adjusted.
		if (subList == null || subList.isEmpty()) {
			subList = numMap.get(level);
			if (subList != null) {
				for (CellObject cellObject : subList) {
					List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(cellObject));
					if (null == shapes) {
						continue;
					}
					for (JSONObject shape : shapes) {
						if (shape.getString("name").equals("linker")) {
							// 连接处理
							JSONObject from = shape.getJSONObject("from");
							if (getBranchNo(from.getString("shapeNum")).equals(branch)) {
								Double x = from.getDouble("x");
								from.put("x", x + offset);
								JSONArray points = shape.getJSONArray("points");
								JSONObject point = points.getJSONObject(0);
								Double x1 = point.getDouble("x");
								point.put("x", x1 + offset);
							}
						}
					}
				}
			} else {
				// 同分支下一级是空
				double subRightOffset = this.changeSubRightOffset(level + "." + branch, levelMap, nodeMap, maxLevel,offset, rightLine);
				rightLine = Math.max(rightLine, subRightOffset);
			}
			return rightLine;
		}
		
		double subRightOffset = this.changeSubRightOffset(subList.get(0).getShapeNum(), levelMap, nodeMap, maxLevel, offset,rightLine);
		rightLine =Math.max(rightLine, subRightOffset);
		// 处理平移
		double moveRightOffset = this.moveRightNode(subList, nodeMap, offset,rightLine, true, true);
		rightLine = Math.max(rightLine, moveRightOffset);
		return Math.max(rightLine, rightMaxLine);
	}
	
	
	
	
	/**
	 * Returns the x of the shape for the last node in the group, or 0 when the group is empty or
	 * not drawn. evenBranchChange treats that 0 as absent and substitutes offsetX.
	 */
	private double getNumListLeftShapeX(List<CellObject> leftNodes , Map<String , List<JSONObject>> nodeMap) {
		JSONObject shape = this.getNumListLeftShape(leftNodes , nodeMap);
		if(shape == null) {
			return 0;
		}
		JSONObject props = shape.getJSONObject("props");
		return props.getDouble("x");
	}
	
	
	/**
	 * Returns the x of the shape for the first node in the group, with the same 0 result for an
	 * empty or undrawn group.
	 */
	private double getNumListRightShapeX(List<CellObject> rightNodes , Map<String , List<JSONObject>> nodeMap) {
		JSONObject shape = this.getNumListRightShape(rightNodes , nodeMap);
		if(shape == null) {
			return 0;
		}
		JSONObject props = shape.getJSONObject("props");
		return props.getDouble("x");
	}
	
	/**
	 * Element 0 of a node's list is its shape, because drawShapeAndLinker adds the shape before
	 * any linker.
	 */
	private JSONObject getNumListLeftShape(List<CellObject> leftNodes , Map<String, List<JSONObject>> nodeMap) {
		if (null == leftNodes || leftNodes.isEmpty()) {
			return null;
		}
		CellObject cellObject = leftNodes.get(leftNodes.size() - 1);
		List<JSONObject> jsonObjects = nodeMap.get(this.getCellObjectUUID(cellObject));
		return (jsonObjects != null && !jsonObjects.isEmpty()) ? jsonObjects.get(0) : null;
	}
	
	private JSONObject getNumListRightShape(List<CellObject> rightNodes , Map<String, List<JSONObject>> nodeMap) {
		if (null == rightNodes || rightNodes.isEmpty()) {
			return null;
		}
		CellObject cellObject = rightNodes.get(0);
		List<JSONObject> jsonObjects = nodeMap.get(this.getCellObjectUUID(cellObject));
		return (jsonObjects != null && !jsonObjects.isEmpty()) ? jsonObjects.get(0) : null;
	}
	
	

	/**
	 * Right edge is x + SHAPE_NODE_WIDTH, which holds because drawShape gives every shape that
	 * width. A null shape returns 0, not the running value.
	 */
	private double getRightMaxLine(JSONObject shape, double rightMaxLine) {
		if (null == shape) {
			return 0d;
		}
		JSONObject props = shape.getJSONObject("props");
		Double x = props.getDouble("x");
		double shapeRight = x.doubleValue() + ShapeConst.SHAPE_NODE_WIDTH;
		return Math.max(shapeRight, rightMaxLine);
	}

	/**
	 * Returns the smaller of the shape's x and the running value, or 0 for a null shape.
	 */
	private double getLeftMinLine(JSONObject shape, double leftMaxLine) {
		if (null == shape) {
			return 0d;
		}
		JSONObject props = shape.getJSONObject("props");
		Double x = props.getDouble("x");
		return Math.min(x.doubleValue(), leftMaxLine);
	}
	
	
	/**
	 * Turns a row's extra cells into attribute entries on the shape. Each cell name is looked up
	 * among the flowchart method attributes for the shape's title, and the value is shaped by the
	 * attribute type. Relation and org types also add one DesignerShapeRelationModel per linked
	 * item to relationList. The built array replaces the attributesJsonArray of the first
	 * dataAttributes entry that has that key; if no entry has it, nothing is written.
	 */
	private void handleExpandAttr(String repositoryId , JSONObject shape, JSONArray expandArr, List<DesignerShapeRelationModel> relationList) {
		JSONArray attributesJsonArray = new JSONArray();
		String shapeTitle = shape.getString("title");
		String shapeId = shape.getString("id");
		String shapeText = shape.getString("text");
		//  先获取取方法扩展属性
		JSONObject methodAttr = ShapeUtil.getProcessShapeMethodAttr(wsId, "process.flowchart", shapeTitle);
		for (int i1 = 0; i1 < expandArr.size(); i1++) {
			JSONObject cellData = expandArr.getJSONObject(i1);
			// 获取扩展属性自定义属性值部分content内容 
			JSONObject attr = methodAttr.getJSONObject(cellData.getString("name"));
			// An unknown cell name ends the whole method: no attribute built for this row reaches
			// the shape, while relation rows already added to relationList stay there.
			if(null == attr) {
				return;
			}
			String ref = attr.getString("ref");
			boolean readonly = attr.getBooleanValue("readonly");
			String scope = attr.getString("scope");
			String attrName = attr.getString("title");
			String attrId = attr.getString("id");
			String type = attr.getString("type");
			String groupPath = attr.getString("groupPath");
			String attrKey =attr.getString("key");
			String attrValue ="";
			JSONObject object2 = new JSONObject();
			object2.put("ref", ref);
			object2.put("readonly", readonly);
			object2.put("scope", scope);
			object2.put("name", attrName);
			object2.put("id", attrId);
			object2.put("type", type);
			object2.put("groupPath", groupPath);
			object2.put("key", attrKey);
			object2.put("value", "");
			if ("string".equals(type) || "textarea".equals(type)) {
				attrValue = cellData.getString("value");
				attrValue = UtilString.isEmpty(attrValue)?"":attrValue;
				object2.put("value", attrValue);
				attributesJsonArray.add(object2);
			}else if ("relation".equals(type)) {
				// ref is parsed as JSON. Its type "file" selects relations keyed by versionId; any
				// other type uses relations keyed by fileId and shapeId.
				JSONObject refObj = JSONObject.parseObject(ref);
				String relationType = refObj.getString("type");
				JSONArray relations = cellData.getJSONObject("attr").getJSONArray("relations"); // 关联数据
				if("file".equals(relationType)) {
					JSONArray versionIds = new JSONArray();
					for (Object relation : relations) {
						JSONObject obj = JSONObject.parseObject(relation.toString());
						DesignerShapeRelationModel model = new DesignerShapeRelationModel();
						model.setFileId(repositoryId);
						model.setAttrId(attrId);
						model.setId(UUIDGener.getUUID());
						model.setShapeId(shapeId);
						model.setShapeText(shapeText);
						model.setRelationFileId(obj.getString("versionId"));
						model.setRelationShapeId("");
						model.setRelationShapeText(obj.getString("name"));
						relationList.add(model);
						versionIds.add(obj.getString("versionId"));
					}
					// With no relations the value remains the empty string set above, not an empty
					// array.
					if(versionIds.size() > 0) {
						object2.put("value", versionIds);
					}
					attributesJsonArray.add(object2);
				}else {
					JSONArray shapeIds = new JSONArray();
					for (Object relation : relations) {
						JSONObject obj = JSONObject.parseObject(relation.toString());
						DesignerShapeRelationModel model = new DesignerShapeRelationModel();
						model.setFileId(repositoryId);
						model.setAttrId(attrId);
						model.setId(UUIDGener.getUUID());
						model.setShapeId(shapeId);
						model.setShapeText(shapeText);
						model.setRelationFileId(obj.getString("fileId"));
						model.setRelationShapeId(obj.getString("shapeId"));
						model.setRelationShapeText(obj.getString("shapeText"));
						relationList.add(model);
						shapeIds.add(obj.getString("shapeId"));
					}
					if(shapeIds.size() > 0) {
						object2.put("value", shapeIds);
					}
					attributesJsonArray.add(object2);
				}
			}else if ("awsorg".equals(type)) {
				JSONObject object3 = cellData.getJSONObject("data");
				JSONArray deptArr = object3.getJSONArray("department");
				JSONArray roleArr = object3.getJSONArray("role");
				JSONArray positionArr = object3.getJSONArray("position");
				JSONArray userArr = object3.getJSONArray("user");
				for (int l = 0; l < deptArr.size(); l++) {
					String deptId = deptArr.getString(l);
					DepartmentModel deptModel =SDK.getORGAPI().getDepartmentById(deptId);
					if(deptModel != null) {
						JSONObject deptObj = new JSONObject();
						deptObj.put("name", deptModel.getName());
						deptObj.put("id", deptId);
						deptObj.put("type", "department");
						DesignerShapeRelationModel model = new DesignerShapeRelationModel();
						model.setFileId(repositoryId);
						model.setAttrId(attrId);
						model.setId(UUIDGener.getUUID());
						model.setShapeId(shapeId);
						model.setShapeText(shapeText);
						model.setRelationFileId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeText(deptObj.toString());
						relationList.add(model);
					}
				}
				for (int l = 0; l < roleArr.size(); l++) {
					String roleId = roleArr.getString(l);
					RoleModel roleModel =SDK.getORGAPI().getRoleById(roleId);
					if(roleModel != null) {
						JSONObject roleObj = new JSONObject();
						roleObj.put("name", roleModel.getName());
						roleObj.put("id", roleId);
						roleObj.put("type", "role");
						DesignerShapeRelationModel model = new DesignerShapeRelationModel();
						model.setFileId(repositoryId);
						model.setAttrId(attrId);
						model.setId(UUIDGener.getUUID());
						model.setShapeId(shapeId);
						model.setShapeText(shapeText);
						model.setRelationFileId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeText(roleObj.toString());
						relationList.add(model);
					}
				}
				for (int l = 0; l < positionArr.size(); l++) {
					String positionId = positionArr.getString(l);
					RoleModel positionModel =SDK.getORGAPI().getRoleById(positionId);
					if(positionModel != null) {
						JSONObject positionObj = new JSONObject();
						positionObj.put("name", positionModel.getName());
						positionObj.put("id", positionId);
						positionObj.put("type", "position");
						DesignerShapeRelationModel model = new DesignerShapeRelationModel();
						model.setFileId(repositoryId);
						model.setAttrId(attrId);
						model.setId(UUIDGener.getUUID());
						model.setShapeId(shapeId);
						model.setShapeText(shapeText);
						model.setRelationFileId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeText(positionObj.toString());
						relationList.add(model);
					}
				}
				for (int l = 0; l < userArr.size(); l++) {
					String userId = userArr.getString(l);
					UserModel userModel =SDK.getORGAPI().getUser(userId);
					if(userModel != null) {
						JSONObject roleObj = new JSONObject();
						roleObj.put("name", userModel.getUserName());
						roleObj.put("id", userId);
						roleObj.put("type", "user");
						DesignerShapeRelationModel model = new DesignerShapeRelationModel();
						model.setFileId(repositoryId);
						model.setAttrId(attrId);
						model.setId(UUIDGener.getUUID());
						model.setShapeId(shapeId);
						model.setShapeText(shapeText);
						model.setRelationFileId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeId("00000000-0000-0000-0000-000000000000");
						model.setRelationShapeText(roleObj.toString());
						relationList.add(model);
					}
				}
				attributesJsonArray.add(object2);
			}else if("table".equals(type)) {
				// A table attribute takes the cell's tableValue object as its value.
				object2.put("value", cellData.getJSONObject("tableValue"));
				attributesJsonArray.add(object2);
			}else {
				attrValue = cellData.getString("value");
				attrValue = UtilString.isEmpty(attrValue)?"":attrValue;
				object2.put("value", attrValue);
				attributesJsonArray.add(object2);
			}
			LogUtil.appendLog("[完成]形状[" +shape.getString("text")+"]扩展属性<"+attrName+">的属性内容设置为： " + cellData.getString("value") , simpleLogFile , fullLogFile);
		}
		// An empty result leaves the shape's dataAttributes untouched.
		if (attributesJsonArray.size() > 0) {
			JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
			if (!dataAttributes.isEmpty() && dataAttributes.size() > 0) {
				// 写入第一个带有attributesJsonArray的属性节点
				for (Object attribute : dataAttributes) {
					JSONObject obj = (JSONObject) attribute;
					if (obj.containsKey("attributesJsonArray")) {
						obj.put("attributesJsonArray", attributesJsonArray);
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Loads version 0 of the model's definition, or creates it with history turned off. It
	 * replaces the elements with the drawn shapes and linkers keyed by id, so elements already in
	 * the definition are not kept. Page size only grows. The success count rises once the store
	 * call returns.
	 */
	private void saveDefine(String repositoryId , Map<String , List<JSONObject>> nodeMap , double rightMaxLine , int maxLevel) {

		PALRepositoryModel palModel = PALRepositoryCache.getCache().get(repositoryId);
		BaseModel defineModel  = CoeDesignerAPIManager.getInstance().getDefinition(palModel.getId(), 0);
		if (defineModel == null) {
			defineModel = CoeDesignerUtil.createModel(palModel.getId(), 0);
			defineModel.setCreateHistory(false);
		}

		// The update time is formatted with the local default time zone.
		defineModel.setUpdateTime(new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss").format(new Date()));
		String define = defineModel.getDefinition();
		JSONObject definition = JSON.parseObject(define);

		JSONObject page = definition.getJSONObject("page");
		Double width = page.getDouble("width");
		Double height = page.getDouble("height");
		// Bottom edge spans maxLevel rows of node height plus gap, e.g. 5 levels give 5 ×
		// (SHAPE_NODE_HEIGHT + SHAPE_HEIGHT_INTERVAL). Width grows to rightMaxLine + 500 only when
		// it is narrower than rightMaxLine; height grows to bottomMaxLine + 500 only when it is
		// under bottomMaxLine + 150.
		int bottomMaxLine = (ShapeConst.SHAPE_NODE_HEIGHT + ShapeConst.SHAPE_HEIGHT_INTERVAL) * (maxLevel);
		if (width < rightMaxLine) {
			page.put("width", rightMaxLine + 500);
		}
		if (height < bottomMaxLine + 150) {
			page.put("height", bottomMaxLine + 500);
		}
		JSONObject element =new JSONObject();
		// Every shape and linker received a UUID when it was drawn, so flattening the lists into
		// one map keyed by id loses none of them.
		for (List<JSONObject> nodeValue : nodeMap.values()) {
			for (JSONObject node : nodeValue) {
				element.put(node.getString("id"), node);
			}
		}
		
		LogUtil.appendLog("[开始]完善模型内形状自定义属性配置" ,simpleLogFile , fullLogFile);
		// Runs on the assembled elements before storing, because it adds default attribute entries
		// to their arrays in place.
		handleShapeDefaultAttr(wsId , palModel , element , methodAttrsMap);
		LogUtil.appendLog("[完成]完善模型内形状自定义属性配置" ,simpleLogFile , fullLogFile);
		definition.put("elements", element);
		defineModel.setDefinition(definition.toString());
		LogUtil.appendLog("[开始][执行阶段][保存处理模型内容]模型"+I18nRes.findValue("com.evvalio.apps.coe.pal",palModel.getMethodId()) + "[" +palModel.getName() + "]模型，模型ID[" + palModel.getId() +"]" ,simpleLogFile , fullLogFile);
		CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
		LogUtil.appendLog("[完成][执行阶段][处理模型内容]",simpleLogFile , fullLogFile);
		// 更新进度
		LogRealTimeCountCache.getCache().get(logId).setSuccessCount(LogRealTimeCountCache.getCache().get(logId).getSuccessCount() + 1);
	}
	/**
	 * nodeMap key in the form name|type|branch|number. Rows identical in all four parts share a
	 * key, so the later row's shapes replace the earlier row's and only the later ones are saved.
	 */
	private String getCellObjectUUID(CellObject node) {
		return node.getShapeName() + "|" + node.getShapeType() + "|" + node.getShapeBranch() + "|" + node.getShapeNum();
	}
	
	/**
	 * Takes the flowchart definition for the row's shape type, gives it a new id, the row's name
	 * as text and its number as shapeNum, and places it at x = index × (SHAPE_NODE_WIDTH +
	 * SHAPE_NODE_INTERVAL) + offset and y = level × (SHAPE_HEIGHT_INTERVAL + SHAPE_NODE_HEIGHT) +
	 * SHAPE_HEIGHT_INTERVAL. Returns null for an unknown type.
	 */
	private JSONObject drawShape(CellObject node, int levelNodeIndex, double offset, int level, int zIndex) {
		JSONObject shape = ShapeUtil.getProcessShapeDefinition("process.flowchart", node.getShapeType());
		if(null == shape) {
			return shape;
		}
		shape.put("text", node.getShapeName());
		shape.put("id", UUIDGener.getUUID());
		// shapeNum on the drawn JSON lets find and the linker adjustment read numbers back from
		// shapes and linker ends.
		shape.put("shapeNum", node.getShapeNum());
		// 位置处理
		double x = drawShapeX(levelNodeIndex, offset);
		double y = drawShapeY(level);
		JSONObject props = shape.getJSONObject("props");
		props.put("x", x);
		props.put("y", y);
		props.put("w", ShapeConst.SHAPE_NODE_WIDTH);
		props.put("h", ShapeConst.SHAPE_NODE_HEIGHT);
		props.put("zindex", zIndex + 1);
		shape.put("props", props);
		return shape;
	}
	
	/**
	 * Returns false when there are no parents, or when parents were found and both the parent
	 * count and the sibling count exceed one. Two parents over two nodes therefore get no linkers,
	 * while one parent over three nodes, or three parents over one node, do.
	 */
	private boolean isDrawLinker(JSONObject upNodes, List<CellObject> nodes) {
		if(null == upNodes) {
			return false;
		}
		JSONArray upList = upNodes.getJSONArray("upList");
		if(upList == null || upList.isEmpty()) {
			return false;
		}
		if(upNodes.getBooleanValue("isUp") && nodes.size() > 1 && upList.size() > 1) {
			return false;
		}
		return true;
	}
	
	/**
	 * Only nodes whose number survives filterLevelNum on their own level receive incoming linkers.
	 */
	private boolean isDrawLinker(CellObject node , Map<String,List<CellObject>> numMap) {
		Map<String, List<CellObject>> newNumMap = this.filterLevelNum(numMap);
		return newNumMap.keySet().contains(node.getShapeNum());
	}
	
	/**
	 * Connects the bottom centre of fromNode to the top centre of toNode through two bend points
	 * at mid height: the first directly below the source, the second directly above the target.
	 * Both ends record the shape id and shapeNum, which the sub-offset helpers read back. zindex
	 * is zIndex + 1.
	 */
	private JSONObject drawLinker(JSONObject fromNode , JSONObject toNode ,int zIndex) {
		JSONObject linker = JSONObject.parseObject(linkerDef);
		linker.put("id", UUIDGener.getUUID());
		JSONObject from = getShapeBottomPoint(fromNode);
		from.put("id", fromNode.getString("id"));
		from.put("shapeNum", fromNode.getString("shapeNum"));
		from.put("angle", 4.71238898038469);
		JSONObject to = getShapTopPoint(toNode);
		to.put("id", toNode.getString("id"));
		to.put("shapeNum", toNode.getString("shapeNum"));
		to.put("angle", 1.5707963267948968);
		JSONArray points = new JSONArray();
		JSONObject point1 = new JSONObject();
		point1.put("x", from.getIntValue("x"));
		// Mid height uses integer division, e.g. from y 140 and to y 200 give 140 + 60 / 2 = 170;
		// a gap of 61 also gives 170.
		point1.put("y", from.getIntValue("y") + (to.getIntValue("y") - from.getIntValue("y")) / 2);
		points.add(point1);
		JSONObject point2 = new JSONObject();
		point2.put("x", to.getIntValue("x"));
		point2.put("y", from.getIntValue("y") + (to.getIntValue("y") - from.getIntValue("y")) / 2);
		points.add(point2);
		linker.put("points", points);
		JSONObject linkProps = new JSONObject();
		linkProps.put("zindex", zIndex + 1);
		linker.put("props", linkProps);
		linker.put("from", from);
		linker.put("to", to);
		return linker;
	}
	


	/**
	 * Builds a CellObject from each row by matching cell names; cells with any other name become
	 * extended attributes. Rows are appended under repositoryId and branch in input order, and
	 * that order later fixes the order of the level and number keys.
	 */
	private void collectTableCellBranch(JSONArray importData , Map<String, Map<String, List<CellObject>>> fileData) {
		for (int i = 0; i < importData.size(); i++) {
			JSONObject rowData = importData.getJSONObject(i);
			if(!rowData.getBoolean("isRowOk")) {
				continue;
			}
			String repositoryId = rowData.getString("repositoryId");
			Map<String, List<CellObject>> branchMap = fileData.get(repositoryId);
			// A new branch map is stored only when a row is kept, so a model whose rows are all
			// dropped never appears in fileData.
			if(branchMap == null) {
				branchMap = new LinkedHashMap<>();
			}
			String branch = "";
			JSONArray row = rowData.getJSONArray("row");
			
			CellObject cellObject = new CellObject();
			for (int rowIndex = 0; rowIndex < row.size(); rowIndex++) {
				JSONObject cell = row.getJSONObject(rowIndex);
				if(cell.getString("name").equals("流程分支")) {
					branch = cell.getString("value");
					cellObject.setShapeBranch(branch);
				}else if(cell.getString("name").equals("模型名称")) {
					cellObject.setModelName(cell.getString("value"));
				}else if(cell.getString("name").equals("模型类型")) {
					cellObject.setModelType(cell.getString("value"));
				}else if(cell.getString("name").equals("形状名称")) {
					cellObject.setShapeName(cell.getString("value"));
				}else if(cell.getString("name").equals("形状类型")) {
					cellObject.setShapeType(cell.getString("value"));
				}else if(cell.getString("name").equals("流程分支")) {
					cellObject.setShapeBranch(cell.getString("value"));
				}else if(cell.getString("name").equals("形状编号")) {
					cellObject.setShapeNum(cell.getString("value"));
				}else {
					cellObject.addExpandArr(cell);
				}
			}
			// A row with no branch value is dropped after its cells have been read, so its
			// extended attributes are discarded too.
			if(StringUtils.isEmpty(branch)) {
				continue;
			}
			
			List<CellObject> cellObjects = branchMap.get(branch);
			if(null == cellObjects) {
				cellObjects = new ArrayList<>();
			}
			cellObjects.add(cellObject);
			branchMap.put(branch, cellObjects);
			fileData.put(repositoryId ,branchMap );
		}
	}
	
	/**
	 * Regroups each branch's cells into level -> number -> cells, where the level is the part
	 * before the dot. Cells with special numbers go to specialMap, one list per model collected
	 * across all its branches. After grouping, each shape numbered "0" whose name contains 流程结束 is
	 * renumbered to one past the current maximum level and moved there.
	 */
	private void transformCollectBranchToCellMap(Map<String, Map<String, List<CellObject>>> fileData ,  Map<String, Map<String, Map<String, Map<String, List<CellObject>>>>> fileDataMap , Map<String, List<CellObject>> specialMap ) {
		for (String repositoryId : fileData.keySet()) {
			Map<String, Map<String, Map<String, List<CellObject>>>> branchMap = fileDataMap.get(repositoryId);
			if(null == branchMap) {
				branchMap = new LinkedHashMap<>();
			}
			Map<String, List<CellObject>> cellBranchMap = fileData.get(repositoryId);
			for (String branch : cellBranchMap.keySet()) {
				Map<String, Map<String, List<CellObject>>> levelMap = branchMap.get(branch);
				if(null == levelMap) {
					levelMap = new LinkedHashMap<>();
				}
				List<CellObject> cellList = cellBranchMap.get(branch);
				for (CellObject cellObject : cellList) {
					String shapeNum = cellObject.getShapeNum();
					if(this.isSpecialShape(shapeNum)) {
						List<CellObject> cellObjectList = specialMap.get(repositoryId);
						if(null == cellObjectList) {
							cellObjectList = new ArrayList<>();
						}
						cellObjectList.add(cellObject);
						specialMap.put(repositoryId, cellObjectList);
						continue;
					}
					String shapeLevel = this.getCellObjectLevel(shapeNum);
					Map<String, List<CellObject>> numMap = levelMap.get(shapeLevel);
					if(null == numMap) {
						numMap = new LinkedHashMap<>(); 
					}
					List<CellObject> cells = numMap.get(shapeNum);
					if(null == cells) {
						cells = new ArrayList<>();
					}
					cells.add(cellObject);
					numMap.put(shapeNum, cells);
 					levelMap.put(shapeLevel, numMap);
 				}
				
				// 将结束节点移动到流程最后
				Map<String, List<CellObject>> specialNumMap = levelMap.get("0");
				if(specialNumMap != null) {
					List<CellObject> zoreCells = specialNumMap.get("0");
					if(zoreCells != null) {
						Iterator<CellObject> iterator = zoreCells.iterator();
						while (iterator.hasNext()) {
							CellObject cellObject = iterator.next();
							if(cellObject.getShapeName().contains("流程结束")) {
								// The maximum is recomputed for each end shape, so two end shapes
								// in one branch land on successive new levels, e.g. a maximum of 5
								// gives 6 and then 7.
								JSONObject maxObj = this.getMaxLevelNo(levelMap);
								String shapeNum = (maxObj.getInteger("maxLevel") + 1) + "";
								cellObject.setShapeNum(shapeNum);
								String shapeLevel = this.getCellObjectLevel(shapeNum);
								Map<String, List<CellObject>> numMap = levelMap.get(shapeLevel);
								if(null == numMap) {
									numMap = new LinkedHashMap<>();
								}
								List<CellObject> cells = numMap.get(shapeNum);
								if(null == cells) {
									cells = new ArrayList<>();
								}
								cells.add(cellObject);
								numMap.put(shapeNum, cells);
			 					levelMap.put(shapeLevel, numMap);
			 					// Only the list entry is removed; the key "0" stays at level 0
			 					// even when its list becomes empty.
			 					iterator.remove();
							}
						}
					}
						
				}
				branchMap.put(branch, levelMap);
			}
			fileDataMap.put(repositoryId, branchMap);
		}
	}
	
	// 编号不是“层级”或“层级.分支”格式的形状视为特殊形状
	private boolean isSpecialShape(String shapeNum) {
		// matches requires the whole string to fit, so "3" and "3.2" are regular, while "3.2.1" or
		// "S1" are special.
		return !shapeNum.matches("^\\d{1,}\\.\\d{1,}|\\d{1,}");
	}
	
	/**
	 * "3.2" yields "3"; an integer number is its own level.
	 */
	private String getCellObjectLevel(String shapeNum){
		if(shapeNum.contains(".")) {
			String[] split = shapeNum.split("\\.");
			return split[0];
		}else {
			return shapeNum;
		}
	}
	
	/**
	 * Builds the key for a level and index: index 0 gives the integer number, e.g. (3, 0) -> "3"
	 * and (3, 2) -> "3.2".
	 */
	private String getLevelNo(int level , int index) {
		if(index < 1) {
			return level + "";
		}
		return level + "." + index;
	}
	
	/**
	 * Finds the nearest group above in the same branch. For "4.2" it tries "3.2", then "2.2", and
	 * so on, skipping absent levels and levels whose filtered keys lack that number. Integer
	 * numbers, and a walk past level 0, give an empty list. The result is always a new list.
	 */
	private List<CellObject> findUpBranchNode(Map<String, Map<String, List<CellObject>>> levelMap, String levelNo) {
		List<CellObject> list =new ArrayList<>();
		if(!levelNo.contains(".")) {
			return list;
		}
		
		String[] split = levelNo.split("\\.");
		String level = (Integer.parseInt(split[0]) - 1) + "";
		String branch = split[1];
		if (Integer.parseInt(level) < 0) {
			return list;
		}
		
		Map<String, List<CellObject>> numMap = levelMap.get(level);
		if(null == numMap) {
			List<CellObject> upBranchNode = this.findUpBranchNode(levelMap, level + "." + branch);
			list.addAll(upBranchNode);
			return list;
		}
		numMap = this.filterLevelNum(numMap);
		List<CellObject> cellObjects = numMap.get(level + "." + branch);
		if(cellObjects != null) {
			list.addAll(cellObjects);
		}
		if(cellObjects == null || cellObjects.isEmpty()) {
			List<CellObject> upBranchNode = this.findUpBranchNode(levelMap, level + "." + branch);
			list.addAll(upBranchNode);
		}
		return list;
	}
	
	/**
	 * Wraps find. When parents were found, isUp is true and upList holds their shapes; otherwise
	 * isUp is false and upList is null, which callers check for.
	 */
	private JSONObject findUpLevelNode(String no , Map<String, Map<String, List<CellObject>>> levelMap , Map<String, List<JSONObject>> nodeMap) {
		JSONObject res = new JSONObject();
		res.put("isUp", false);
		res.put("upList", null);
		List<JSONObject> upList = this.find(no , levelMap , nodeMap);
		if(upList.isEmpty()) {
			return res;
		}
		res.put("isUp", true);
		res.put("upList", upList);
		return res;
	}
	
	/**
	 * Returns the drawn parent shapes of number no, without linkers. For a.b it takes the (a-1).b
	 * group plus any integer group on level a-1, climbing further while neither exists. For an
	 * integer number it takes every group on the nearest present level above. If the last
	 * non-empty group there is dotted, it climbs once more and adds shapes from branches not yet
	 * represented. Example: "4" under "3.1" and "3.2", with branch 3 ending at "2.3", collects
	 * 3.1, 3.2 and 2.3.
	 */
	private List<JSONObject> find(String no, Map<String, Map<String, List<CellObject>>> levelMap,
			Map<String, List<JSONObject>> nodeMap) {

		// 循环获取上一层记录
		List<JSONObject> upList = new ArrayList<>();
		String level = "";
		String branch = "";

		if (no.contains(".")) {
			String[] split = no.split("\\.");
			level = (Integer.parseInt(split[0]) - 1) + "";
			branch = split[1];
		} else {
			level = (Integer.parseInt(no) - 1) + "";
		}

		// "-1" means the number is already on level 0, so there is nothing above it.
		if (level.equals("-1")) {
			return upList;
		}
		Map<String, List<CellObject>> numMap = levelMap.get(level);
		if(null == numMap) {
			// 上一级是空 如果有处理递归
			List<JSONObject> list = find(StringUtils.isNotEmpty(branch)?(level + "." +branch):level, levelMap, nodeMap);
			upList.addAll(list);
			
		}else {
			numMap = this.filterLevelNum(numMap);
			if(StringUtils.isEmpty(branch)) {
				boolean flag = false;
				for (String s : numMap.keySet()) {
					List<CellObject> nodes = numMap.get(s);
					if(null != nodes && !nodes.isEmpty()) {
						for (CellObject node : nodes) {
							List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(node));
							if(null != shapes) {
								for (JSONObject shape : shapes) {
									if(!shape.get("name").equals("linker")) {
										upList.add(shape);
									}
								}
							}
						}
						// flag ends up reflecting only the last non-empty key in iteration order,
						// not whether any dotted key was seen.
						if(!s.contains(".")) {
							flag = false; 
						}else {
							flag = true;
						}
					}
				}
				// The deeper lookup is filtered by branch numbers, so a branch already present at
				// the nearer level is not linked twice.
				if(flag) {
					List<JSONObject> list = find(level, levelMap, nodeMap);
					List<String> upBranchNo = this.getUpBranchNo(upList);
					if(!upBranchNo.isEmpty()) {
						for (JSONObject object : list) {
							String shapeNum = object.getString("shapeNum");
							if(shapeNum.contains(".")) {
								String branchNo = this.getBranchNo(shapeNum);
								if(!upBranchNo.contains(branchNo)) {
									upList.add(object);
								}
							}
						}
					}
				}
			}else{
				List<CellObject> nodes = numMap.get(level + "." +branch);
				List<CellObject> integerNodes =numMap.get(level);
				// 同池同分支节点处理
				if( (nodes != null && !nodes.isEmpty()) || (integerNodes != null && !integerNodes.isEmpty())) {
					if(nodes != null) {
						for (CellObject node : nodes) {
							List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(node));
							if(null != shapes) {
								for (JSONObject shape : shapes) {
									if(!shape.get("name").equals("linker")) {
										upList.add(shape);
									}
								}
							}
						}
					}
					if(integerNodes != null) {
						for (CellObject node : integerNodes) {
							List<JSONObject> shapes = nodeMap.get(this.getCellObjectUUID(node));
							if(null != shapes) {
								for (JSONObject shape : shapes) {
									if(!shape.get("name").equals("linker")) {
										upList.add(shape);
									}
								}
							}
						}
					}
				}else {
					List<JSONObject> list = find(level + "." + branch, levelMap, nodeMap);
					upList.addAll(list);
				}
			}
			
			
		}
		return upList;
	}
	
	
	/**
	 * Keeps keys in order up to the first integer key, keeps that key and any later integer keys,
	 * and drops dotted keys after it. Example: "2.1", "2", "2.2" yields "2.1", "2"; "2", "2.1"
	 * yields only "2". A null or empty map gives an empty map.
	 */
	private Map<String,List<CellObject>> filterLevelNum(Map<String,List<CellObject>> numMap){
		Map<String,List<CellObject>> newNumMap =new LinkedHashMap<>();
		if(numMap == null || numMap.isEmpty()) {
			return newNumMap;
		}
		int integerNum = 0;
		for (String num : numMap.keySet()) {
			if(!num.contains(".")) {
				integerNum++;
			}
			if(integerNum > 0) {
				if(num.contains(".")) {
					continue;
				}
			}
			newNumMap.put(num, numMap.get(num));
		}
		return newNumMap;
	}
	
	/**
	 * Collects the distinct branch parts of the dotted shapeNums in upList, in first-seen order;
	 * integer numbers add nothing.
	 */
	private List<String> getUpBranchNo(List<JSONObject> upList){
		List<String> list = new ArrayList<>();
		for (JSONObject jsonObject : upList) {
			String shapeNum = jsonObject.getString("shapeNum");
			if(shapeNum.contains(".")) {
				String branchNo = this.getBranchNo(shapeNum);
				if(StringUtils.isNotEmpty(branchNo)) {
					if(!list.contains(branchNo)) {
						list.add(branchNo);
					}
				}
			}
		}
		return list;
	}
	
	/**
	 * Returns the part after the first dot, e.g. "3.2" -> "2", or an empty string for an integer
	 * number.
	 */
	private String getBranchNo(String no) {
		String branch ="";
		if(no.contains(".")) {
			String[] split = no.split("\\.");
			branch = split[1];
		}
		return branch;
	}
	
	/**
	 * Chooses the centre x and the slot count for a group. One parent gives the parent's x, with
	 * the group's node count as size when the parent is dotted and the level's filtered key count
	 * when it is not. Several parents under a dotted number give their midpoint with size 1.
	 * Otherwise offsetX is used with size 1.
	 */
	private double getLevelStartNodeOffset(String levelNo , double offsetX , JSONArray upList , List<CellObject> nodes , Map<String,List<CellObject>> numMap) {
		double levelOffset = offsetX;
		int size = 1 ;
		if(null != upList && !upList.isEmpty()) {
			if(upList.size() == 1) {
				JSONObject upNode = upList.getJSONObject(0);
				levelOffset = upNode.getJSONObject("props").getDouble("x");
				if(upNode.getString("shapeNum").contains(".")) {
					size = nodes.size();
				}else {
					size = numMap.keySet().size();
				}
			}else {
				if(levelNo.contains(".")) {
					Double minX=null ,  maxX = null ;
					for (int upIndex = 0; upIndex < upList.size(); upIndex++) {
						JSONObject upNode = upList.getJSONObject(upIndex);
						JSONObject props = (JSONObject) upNode.get("props");
						if(minX == null && maxX == null) {
							minX = props.getDouble("x");
							maxX = minX;
						}
						
						maxX = Math.max(props.getDouble("x"), maxX);
						minX = Math.min(props.getDouble("x"), minX);
					}
					// Midpoint of the leftmost and rightmost parent x, e.g. parents at 100 and 500
					// give 300.
					levelOffset = (maxX - minX) * 0.5 + minX;
				}
			}
		}
		return this.getLevelStartNodeOffset(size,levelOffset);
	}
	
	private double getLevelStartNodeOffset(int size , double originOffset) {
		
		if(size <=1 ) {
			return originOffset;
		}
		
		int width = ShapeConst.SHAPE_NODE_WIDTH;
		int interval = ShapeConst.SHAPE_NODE_INTERVAL;
		
		double offset = originOffset + 0.5 * width;
		double r = (size - 1) * 0.5 * interval ;
		double q = size * 0.5; 
		double w = width * q;
		return offset - r - w;
	}

	/**
	 * Slot index times one node width plus gap, added to the group's start x.
	 */
	private double drawShapeX(int index, double offset) {
		return index * (ShapeConst.SHAPE_NODE_WIDTH + ShapeConst.SHAPE_NODE_INTERVAL) + offset;
	}

	/**
	 * Row index times one node height plus gap, plus one more gap, so level 0 sits one gap below
	 * the top.
	 */
	private double drawShapeY(int level) {
		return level * (ShapeConst.SHAPE_HEIGHT_INTERVAL + ShapeConst.SHAPE_NODE_HEIGHT) + ShapeConst.SHAPE_HEIGHT_INTERVAL;
	}

	/**
	 * Bottom centre of the shape, (x + w/2, y + h), with x, y, w and h read through getInteger.
	 */
	private JSONObject getShapeBottomPoint(JSONObject shape) {
		JSONObject point = new JSONObject();
		JSONObject props = shape.getJSONObject("props");
		int shapex = props.getInteger("x");
		int shapey = props.getInteger("y");
		int shapew = props.getInteger("w");
		int shapeh = props.getInteger("h");
		point.put("x", shapex + 0.5 * shapew);
		point.put("y", shapey + shapeh);
		return point;
	}

	/**
	 * Top centre of the shape, (x + w/2, y), read the same way as the bottom point.
	 */
	private JSONObject getShapTopPoint(JSONObject shape) {
		JSONObject point = new JSONObject();
		JSONObject props = shape.getJSONObject("props");
		int shapex = props.getInteger("x");
		int shapey = props.getInteger("y");
		int shapew = props.getInteger("w");
		int shapeh = props.getInteger("h");
		point.put("x", shapex + 0.5 * shapew);
		point.put("y", shapey);
		return point;
	}
	
	/**
	 * For every non-linker element, looks up the attribute definitions for its shape name under
	 * the model's method. It then appends a default entry with an empty value for each attribute
	 * id missing from the element's attributesJsonArray, in every dataAttributes entry that
	 * carries that key. Entries set from the spreadsheet are left as they are.
	 */
	private void handleShapeDefaultAttr(String wsId, PALRepositoryModel palModel , JSONObject elements  , Map<String, Map<String, JSONObject>> methodAttrsMap) {

		LogUtil.appendLog("[开始]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal",palModel.getMethodId()) + "[" +palModel.getName() + "]中形状属性按照属性配置进行属性完善" ,simpleLogFile , fullLogFile);
		for (String key : elements.keySet()) {
			JSONObject shape = elements.getJSONObject(key);
			if("linker".equals(shape.getString("name"))) {
				continue;
			}
			// The element's category, with underscores turned into dots, is passed as the shape's
			// method id to the lookup.
			String shapeMehtodId = shape.getString("category").replace("_", ".");
			String shapeName = shape.getString("name");
			
			// When this condition holds, the lookup result is stored under the method id and shape
			// name. A null result is not stored, and a shape with no definitions is skipped below.
			if(!methodAttrsMap.containsKey(palModel.getMethodId()) || !methodAttrsMap.containsKey(shapeName)) {
				if(!methodAttrsMap.containsKey(palModel.getMethodId())) {
					methodAttrsMap.put(palModel.getMethodId(), new HashMap<>());
				}
				JSONObject attrs = ShapeUtil.getProcessUseShapeMethodAttrByShapeName(palModel.getWsId(), shapeMehtodId, palModel.getMethodId(), shapeName);
				if(attrs != null) {
					methodAttrsMap.get(palModel.getMethodId()).put(shapeName , attrs);
				}
			}
			JSONObject attrs = methodAttrsMap.get(palModel.getMethodId()).get(shapeName);
			if(attrs == null) {
				continue;
			}
			// Works on a reparsed copy, so nothing done with these definitions reaches the cached
			// object.
			attrs = JSONObject.parseObject(attrs.toString());
			JSONArray dataAttributes = shape.getJSONArray("dataAttributes");
			if(dataAttributes.isEmpty() || dataAttributes.size() <=0) {
				continue;
			}
			for (Object attribute : dataAttributes) {
				JSONObject obj = (JSONObject)attribute;
				if(!obj.containsKey("attributesJsonArray")) {
					continue;
				}
				JSONArray attributesJsonArray = obj.getJSONArray("attributesJsonArray");
				Set<String> attrIds = new HashSet<>();
				for (int i = 0; i < attributesJsonArray.size(); i++) {
					if(attributesJsonArray.getJSONObject(i).containsKey("id")) {
						attrIds.add(attributesJsonArray.getJSONObject(i).getString("id"));
					}
				}
				
				for (String attrId : attrs.keySet()) {
					if(!attrIds.contains(attrId)) {
						JSONObject eleAttrObj = getDefaultAttrObj(attrs.getJSONObject(attrId));
						LogUtil.appendLog("[完成]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal",palModel.getMethodId()) + "[" +palModel.getName() + "]中形状[" + shape.getString("title") + "][" + shape.getString("text") + "]完善[" +eleAttrObj.getString("name") + "]属性配置" ,fullLogFile);
						attributesJsonArray.add(eleAttrObj);
					}
				}
			}
		}
		LogUtil.appendLog("[完成]PAL" + I18nRes.findValue("com.evvalio.apps.coe.pal",palModel.getMethodId()) + "[" +palModel.getName() + "]中形状属性按照属性配置进行属性完善" ,simpleLogFile , fullLogFile);
	}
	
	/**
	 * Builds the same fields handleExpandAttr builds, with title stored as name and value always
	 * empty.
	 */
	private JSONObject getDefaultAttrObj(JSONObject attr) {
		String ref = attr.getString("ref");
		boolean readonly = attr.getBooleanValue("readonly");
		String scope = attr.getString("scope");
		String attrName = attr.getString("title");
		String attrId = attr.getString("id");
		String type = attr.getString("type");
		String groupPath = attr.getString("groupPath");
		String attrKey =attr.getString("key");
		String attrValue ="";
		JSONObject object2 = new JSONObject();
		object2.put("ref", ref);
		object2.put("readonly", readonly);
		object2.put("scope", scope);
		object2.put("name", attrName);
		object2.put("id", attrId);
		object2.put("type", type);
		object2.put("groupPath", groupPath);
		object2.put("key", attrKey);
		object2.put("value", "");
		return object2;
	}
	
	/**
	 * Picks one unit and truncates: 125000 ms gives "[2]" minutes, 60000 ms gives "[60]" seconds,
	 * and 800 ms gives "[800]" milliseconds.
	 */
	private String takeTime(long endTime , long startTime) {
		long time = endTime - startTime;
		String timeMsg = "";
		if(time > 60 * 1000) {
			timeMsg = "[" + (time / 1000 / 60) + "]分钟";
		}else if(time > 1000) {
			timeMsg = "[" + (time / 1000) + "]秒";
		} else {
			timeMsg = "[" + time + "]毫秒";
		}
		return timeMsg;
	}
}
