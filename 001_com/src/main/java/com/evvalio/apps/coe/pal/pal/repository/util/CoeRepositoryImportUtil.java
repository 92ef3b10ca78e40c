/*
 * Imports organisation charts from an uploaded Excel workbook into the repository, and also lays
 * out element lists as designer diagram JSON. importOrgModel reads every sheet and creates one
 * repository model per sheet with getRepositoryModel. It turns each sheet's rows into a diagram
 * definition through getMethodJSONObject and the private getMethodElementsJSONArray, then inserts
 * the models and stores their definitions. Row layout runs through getElementWidth for depth and
 * subtree width, setElementOrder for breadth-first numbering, Comparator1 for ordering and
 * addLinker for parent-to-child connectors, while shape expressions such as w/2 are evaluated as
 * JavaScript by runJs. The public getMethodElementsJSONArray overload applies the same layout to
 * rows that already carry ids, without row validation or breadth-first renumbering.
 */
package com.evvalio.apps.coe.pal.pal.repository.util;

import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.dao.PALRepository;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.pal.repository.model.impl.PALRepositoryModelImpl;
import com.evvalio.apps.coe.pal.util.HighSecurityUtil;
import com.evvalio.apps.coe.pal.util.ReadExcelUtil;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.commons.security.high.HighSecurity;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCUtil;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Holds no instance state: the import methods keep their working data in locals and pass it
 * between the helpers as arguments.
 */
public class CoeRepositoryImportUtil {
	/**
	 * Directory segment under resource/ that ORG_TEMPLATE_PATH is built from.
	 */
	public static final String IMPORT_TEMPLATE = "import";
	//ORG模型导入模板文件
	public static final String ORG_TEMPLATE = "ORG model import template.xls";
	/**
	 * Resolved once when the class loads, as the app's installed path followed by
	 * resource/import/org/ and the template file name.
	 */
	public static final String ORG_TEMPLATE_PATH = SDK.getAppAPI().getAppContext("com.evvalio.apps.coe.pal").getPath() + "resource/" +IMPORT_TEMPLATE+"/org/" +ORG_TEMPLATE;
	/**
	 * Column titles handed to readExcel; the rows are then read in this class under the lowercase
	 * keys number, type, name and parent number.
	 */
	public static final String[] ORG_TITLES  = {"Number","Type","Name","Parent Number"};
	//下级模型名称分隔符
	public static final String MODEL_NAME_SPLIT = "#";
	/**
	 * Each sheet of the workbook becomes one repository model plus one stored designer definition,
	 * and the response carries securityBindList only when both security switches are on. Every
	 * sheet is converted before the first insert, so a row error in any sheet throws before
	 * anything is written.
	 */
	public ResponseObject importOrgModel(UserContext uc,String wsId,String pId,String fileName,String teamId) throws Exception{
		ResponseObject ro = ResponseObject.newOkResponse();
		// Every imported model gets this method id, and its method definition supplies the shape
		// templates that the rows' Type values must name.
		String methodId = "org.normal";
		//获取上传的文件到临时目录
		DCContext dcContext = DCUtil.createTempFileContext("com.evvalio.apps.coe.pal", "_import",
				null, "xls");
		// The temp file context is named after the uploaded file and bound to the user's session,
		// and its file path is what readExcel reads.
		dcContext.setFileName(fileName);
		dcContext.setSession(uc);
		//读取上传文件里的数据
		ReadExcelUtil readUtil = new ReadExcelUtil();
		JSONArray excelSheetArray = null;
		try {
			excelSheetArray = readUtil.readExcel(dcContext.getFilePath(), ORG_TITLES);
		} catch (IOException e) {
			e.printStackTrace();
			// An IO failure ends the import with an error response built from the cause's message
			// instead of an exception.
			ro = ResponseObject.newErrResponse(e.getCause().getMessage());
			return ro;
		}
		// An unreadable or empty workbook also ends early, before any model is created.
		if(excelSheetArray == null || excelSheetArray.size() == 0 ){
			ro = ResponseObject.newErrResponse("Excel格式错误或内容为空");
			return ro;
		}
		// level is the cached parent's level plus one, or 1 when pId is not in the cache; only
		// models whose sheet parent cannot be resolved use it.
		PALRepositoryModel parentModel = (PALRepositoryModel)PALRepositoryCache.getCache().get(pId);
		int level = 1;
		if(parentModel != null){
			level = parentModel.getLevel() + 1;
		}
		Map<String,PALRepositoryModelImpl> repositoryMap = new LinkedHashMap<String,PALRepositoryModelImpl>();
		JSONObject repositoryFiles = new JSONObject();
		JSONArray securityBindList = new JSONArray();
		for(int i = 0;i < excelSheetArray.size();i++){
			JSONObject sheet = excelSheetArray.getJSONObject(i);
			String sheetName = sheet.getString("sheetName");
			// Text after the last #, or the whole sheet name when it has no #, e.g. Company#Sales
			// gives Sales and Company gives Company.
			String name = sheetName.substring(sheetName.lastIndexOf(MODEL_NAME_SPLIT)+1);//获得模型名称
			// Text before the last # is a parent key, not an id, e.g. A#B#C gives A#B; sheets
			// without # hang directly under pId.
			String parentId = sheetName.contains(MODEL_NAME_SPLIT)?sheetName.substring(0,sheetName.lastIndexOf(MODEL_NAME_SPLIT)):pId;//获得父级id
			PALRepositoryModelImpl  model = getRepositoryModel(uc,wsId,parentId,name,"org",methodId);
			// Keyed by the short name, so two sheets ending in the same name share one entry: the
			// later model replaces the earlier one, only it is inserted, and the entry keeps the
			// position of the first.
			repositoryMap.put(name, model);
			//如果开启高密，且开启文件敏感标记则获取文件id和文件名称
			if(HighSecurity.isON() && HighSecurityUtil.fileSecuritySwitch()){
				JSONObject securityObject = new JSONObject();
				securityObject.put("uuid", model.getId());
				securityObject.put("name", model.getName());
				securityBindList.add(securityObject);
			}
			JSONObject repositoryFile = getMethodJSONObject(model);
			JSONArray data = sheet.getJSONArray("data");
			// Builds the element JSON for this sheet's rows; a row error is thrown from here with
			// the sheet name in its message.
			JSONObject repositoryFileElements = getMethodElementsJSONArray(data,methodId,sheetName);
			repositoryFile.put("elements", repositoryFileElements);
			// repositoryFiles uses the same short-name key as repositoryMap, so each definition
			// pairs with the model built from the same sheet.
			repositoryFiles.put(name,repositoryFile);
		}
		if(HighSecurity.isON() && HighSecurityUtil.fileSecuritySwitch()){
			ro.put("securityBindList", securityBindList);
		}
		PALRepository dao = new PALRepository();
		for(Map.Entry<String,PALRepositoryModelImpl> entry:repositoryMap.entrySet()){
			PALRepositoryModelImpl model = entry.getValue();
			String parentId = model.getParentId();
			if(!parentId.equals(pId)){
				// The text after the last "#" of the parent key must equal the model name of another
				// imported sheet. The model is then
				// re-pointed to that sheet's generated id and placed one level below it, using
				// that sibling's level as it stands at this point in the loop.
				String parentName = parentId.substring(parentId.lastIndexOf(MODEL_NAME_SPLIT)+1);
				// Example: sheets Company and Company#Sales give Sales the parent key Company,
				// which is found here, so Sales is placed under Company's new id at Company's
				// level plus one.
				if(repositoryMap.containsKey(parentName)){
					model.setParentId(repositoryMap.get(parentName).getId());
					model.setLevel(repositoryMap.get(parentName).getLevel()+1);
				}else{
					// No sheet has that name, so the full sheet name is restored as the model
					// name, e.g. sheet Missing#Sales becomes a model named Missing#Sales directly
					// under pId at the level taken from the cached parent.
					model.setName(model.getParentId() + MODEL_NAME_SPLIT + model.getName());
					model.setParentId(pId);
					model.setLevel(level);
				}
			}
			// The insert comes after the parent resolution so the stored row holds the resolved
			// parent id and level.
			dao.insert(model);
		}
		// Definitions are stored only after all models are inserted, and the short-name key still
		// finds the definition built for the sheet even when the model was renamed above.
		for(Map.Entry<String,PALRepositoryModelImpl> entry:repositoryMap.entrySet()){
			String id = entry.getValue().getId();
			// A designer model is created for the new repository id, and its definition is then
			// replaced by the JSON assembled from getMethodJSONObject plus the sheet's elements.
			BaseModel defineModel = CoeDesignerUtil.createModel(id,0);
			String name = entry.getKey();
			JSONObject definition = repositoryFiles.getJSONObject(name);
			defineModel.setDefinition(definition.toString());
			CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
		}
		if(!UtilString.isEmpty(teamId)){
		}
		return ro;
	}
	/**
	 * Builds an unsaved model with a fresh UUID and fixed defaults; nothing is written here,
	 * though the parent's record and its children's order indexes are read.
	 */
	private PALRepositoryModelImpl getRepositoryModel(UserContext uc,String wsId,String pId,String name,String category,String methodId){
		PALRepository coeProcessLevel = CoeProcessLevelDaoFacotory.createCoeProcessLevel();
		PALRepositoryModelImpl model = new PALRepositoryModelImpl();
		String id = UUIDGener.getUUID();
		model.setId(id);
		model.setWsId(wsId);
		model.setName(name);
		model.setNo("");
		PALRepositoryModel coeProcessLevelModel = coeProcessLevel.getInstance(pId);
		// A parent key shorter than 36 characters, such as a sheet prefix like Company, always
		// gets level 1 here; only a longer key whose record is found yields the parent's level
		// plus one.
		if(pId.length() >=36 &&coeProcessLevelModel != null){
			model.setLevel(coeProcessLevelModel.getLevel() +1);
		}else{
			model.setLevel(1);
		}
		// One past the largest order index currently stored among that parent's children in this
		// workspace, e.g. a stored maximum of 4 gives 5.
		int orderIndex = coeProcessLevel.getChildrenMaxOrderIndexByPidAndWsId(pId, wsId)+1;
		model.setParentId(pId);
		model.setOrderIndex(orderIndex);
		model.setDesc("");
		model.setBottomLevel(0);//默认非最底层
		model.setOwnerDept("");
		model.setOwnerUser("");
		model.setMilestone("");
		model.setExecType(0);
		model.setSystemName("-1");
		model.setAWSProcessId("");
		model.setDiagramUrl("");
		model.setColor("#FFF");
		model.setMethodCategory(category);
		model.setMethodId(methodId);
		model.setVersion(1.0);
		// getMethodJSONObject copies this value into both versionId and versionUuid of the
		// definition's coe properties.
		model.setVersionId(id);
		model.setHistoryMaxVersion("0");
		model.setSystemFile(false);
		model.setUse(true);
		model.setPublish(false);
		model.setPlRid(UUIDGener.getUUID());
		model.setCreateUser(uc.getUID());
		model.setModifyUser(uc.getUID());
		Timestamp nowTime = new Timestamp(System.currentTimeMillis());
		model.setCreateDate(nowTime);
		model.setModifyDate(nowTime);
		model.setViewCount(0L);
		return model;
	}
	
	/**
	 * Builds the definition shell that importOrgModel fills with elements: a fixed page size and
	 * grid, empty process properties, and coe properties mirrored from the model's id, name,
	 * version and version id.
	 */
	private JSONObject getMethodJSONObject(PALRepositoryModel model){
		JSONObject object = new JSONObject();
		object.put("uuid", model.getId());
		JSONObject page = new JSONObject();
		page.put("height", 2500);
		page.put("width", 1600);
		page.put("padding", 60);
		page.put("showGrid", true);
		page.put("gridSize", 15);
		page.put("backgroundColor", "255,255,255");
		object.put("page", page);
		JSONObject processProperties = new JSONObject();
		processProperties.put("categoryName", "");
		processProperties.put("processGroupName", "");
		processProperties.put("versionId", "");
		processProperties.put("uuid", "");
		object.put("processProperties", processProperties);
		JSONObject coeProperties = new JSONObject();
		coeProperties.put("ver", model.getVersion());
		coeProperties.put("fileName", model.getName());
		coeProperties.put("uuid", model.getId());
		coeProperties.put("versionId", model.getVersionId());
		coeProperties.put("update", false);
		coeProperties.put("versionUuid", model.getVersionId());
		object.put("coeProperties", coeProperties);
		object.put("processDocument", "");
		SimpleDateFormat  df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Formats the modify timestamp set in getRepositoryModel, so for a fresh import updateTime
		// is the moment the model was built.
		object.put("updateTime", df.format(model.getModifyDate()));
		return object;
	}
	/**
	 * 处理EXCEL里的内容，返回对应json
	 * @param elements
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unused")
	private JSONObject getMethodElementsJSONArray(JSONArray elements,String methodId,String sheetName) throws Exception{
		// The result maps each generated element id to its shape JSON, plus one linker entry per
		// row whose parent number names another row. The steps are: validate the rows, group them
		// by parent, compute level and subtree width, renumber breadth-first, sort, then lay out
		// and emit.
		JSONObject object = new JSONObject();
		JSONObject elementNumberMap = new JSONObject();//以number为关键字的Map，便于通过number找到对应model
		JSONObject elementPNumberMap = new JSONObject();
		// The first pass only validates and indexes by number; a repeated number keeps the later
		// row in the map.
		for(int i = 0;i < elements.size();i++){
			JSONObject element = JSONObject.parseObject(elements.getString(i));
			// The number is read as a double and truncated, so a missing, non-positive or
			// fractional value below 1 such as 0.5 fails; the row is reported as i+2, so the first
			// data row is reported as row 2.
			if(!element.containsKey("number") || (int)element.getDoubleValue("number")<1){
				throw new Exception("Sheet ["+ sheetName +"] 的第" + (i+2)+"行的'Number'不允许为空");
			}
			if(!element.containsKey("type") || element.getString("type") == null || "".equals(element.getString("type"))){
				throw new Exception("Sheet ["+ sheetName +"] 的第" + (i+2)+"行的'Type'不允许为空");
			}
			// Compared as strings, so a self-parent row is rejected only when both cells give
			// identical text.
			if(element.containsKey("parent number") && element.getString("number").equals(element.getString("parent number"))){
				throw new Exception("Sheet ["+ sheetName +"] 的第" + (i+2)+"行的'Number'与'Parent Number'不允许相同");
			}
			elementNumberMap.put(element.getString("number"), element);
		}
		// The second pass builds the children lists. Each row is parsed again into a fresh object,
		// and that same object goes into both elementNumberMap and its parent's list, so the
		// level, width and index written later through either map are seen through the other.
		for(int i = 0;i < elements.size();i++){
			JSONObject element = JSONObject.parseObject(elements.getString(i));
			JSONArray pNumberArray = new JSONArray();
			String pNumber = element.containsKey("parent number")?element.getString("parent number"):"-1";
			// A parent number that names no row in the sheet, or an absent parent cell, makes the
			// row a root under the key -1.
			pNumber = elementNumberMap.containsKey(pNumber)?pNumber:"-1";
			if(elementPNumberMap.containsKey(pNumber)){
				pNumberArray = elementPNumberMap.getJSONArray(pNumber);
			}
			// index starts as the 1-based position of the row among its siblings, in sheet order.
			// It is later renumbered level by level, so the sort keeps each parent's children together.
			element.put("index", pNumberArray.size() +1);
			elementNumberMap.put(element.getString("number"), element);
			pNumberArray.add(element);
			elementPNumberMap.put(pNumber, pNumberArray);
		}
		//设置Level和Width
		getElementWidth(elementNumberMap,elementPNumberMap,"-1");
		//设置模型排序
		List<JSONObject> list = new ArrayList<JSONObject>();
		// Collects one node per distinct number before the indexes are final; the objects are
		// shared, so setElementOrder's renumbering still reaches them.
		Set<String> names =elementNumberMap.keySet();
		for(String name : names){
			list.add(elementNumberMap.getJSONObject(name));
		}
		setElementOrder(elementPNumberMap);
		// Sorts by ascending level, then breadth-first index, so every parent comes before its
		// children. Example: roots A and B, with A having A1 and A2 and B having B1, get indexes 1
		// to 5 in the order A, B, A1, A2, B1.
		Collections.sort(list,new Comparator1());
		// Shape templates and category attributes come from the method definition for methodId;
		// each row's type is looked up as a key of methodShapes.
		JSONObject methodDefine = CoeDesignerUtil.getMethodDefine(methodId);
		JSONObject methodCategory = methodDefine.getJSONObject("methodCategory");
		JSONObject methodShapes = methodDefine.getJSONObject("methodShapes");
		// zindex steps so each linker lands just below its child: a root takes 1 and moves it to
		// 2; its child bumps it to 3, the linker gets 2, the child gets 3, and the next value is
		// 4.
		int zindex = 1;
		Map<String,String> numberIdMap = new HashMap<String,String>();
		//记录每行的宽
		Map<Integer,Integer> levelWidth = new HashMap<Integer,Integer>();
		//起始横坐标
		int pageEdge = 100;
		JSONArray emptyJSONArray = new JSONArray();
		for(JSONObject jsonObject : list){
			String number = jsonObject.getString("number");
			String parentNumber = jsonObject.containsKey("parent number") ? jsonObject.getString("parent number"):"";

			// Uses the raw parent cell; an orphan parent number fails this test just as it fell
			// back to -1 above, so orphans get no bump and no linker.
			if(elementNumberMap.containsKey(parentNumber)){
				zindex ++;
			}
			// Element ids are an underscore plus a dashless UUID, recorded in numberIdMap so that
			// children can find their parent's id.
			String id = "_" + (new UtilString(UUIDGener.getUUID())).replace("-", "");
			numberIdMap.put(number, id);
			JSONObject excelData = elementNumberMap.getJSONObject(number);//获取Excel所传数据
			JSONObject shape = JSONObject.parseObject(methodShapes.getString(excelData.getString("type")));//获取模板数据
			JSONObject element = new JSONObject();
			element.put("id", id);
			element.put("name", shape.getString("name"));
			element.put("title", shape.getString("title"));
			element.put("text", excelData.containsKey("name")?validateJson(excelData.getString("name")):"");
			element.put("category", shape.getString("category"));
			element.put("group", "");
			element.put("groupName", "");
			element.put("locked", false);
			element.put("link", "");
			element.put("children", emptyJSONArray);
			element.put("parent", "");
			element.put("orderIndex", 0);
			element.put("resizeDir", new String[]{"tl","tr","br","bl"});
			JSONObject attribute = new JSONObject();
			attribute.put("container", false);
			attribute.put("visible", true);
			attribute.put("rotatable", false);
			attribute.put("linkable", true);
			attribute.put("editable", true);
			attribute.put("markerOffset", 5);
			element.put("attribute", attribute);
			//模型属性
			JSONArray dataAttributes = JSONArray.parseArray(methodCategory.getString("dataAttributes"));
			JSONObject AWSProperties = new JSONObject();
			AWSProperties.put("name", "AWSProperties");
			AWSProperties.put("type", "string");
			AWSProperties.put("value", "");
			AWSProperties.put("category", "default");
			AWSProperties.put("id", "_" + (new UtilString(UUIDGener.getUUID())).replace("-", ""));
			AWSProperties.put("linksArray", emptyJSONArray);
			AWSProperties.put("attributesContent", "");
			AWSProperties.put("attributesJsonArray", emptyJSONArray);
			AWSProperties.put("privateAttribute", emptyJSONArray);
			AWSProperties.put("privateAttributeContent", emptyJSONArray);
			AWSProperties.put("privateShapesName", emptyJSONArray);
			AWSProperties.put("shapeGroupId", "");
			AWSProperties.put("isCopy", "");
			AWSProperties.put("shapeDesc", "");
			AWSProperties.put("upFilesArray", emptyJSONArray);
			AWSProperties.put("relevanceShapes", emptyJSONArray);
			for(int index = 0;index < dataAttributes.size();index++){
				String attributeId = "_" + (new UtilString(UUIDGener.getUUID())).replace("-", "");
				dataAttributes.getJSONObject(index).put("id", attributeId);
			}
			dataAttributes.add(AWSProperties);
			element.put("dataAttributes",dataAttributes);
			// width is the subtree band from getElementWidth and level is the row's depth; both
			// read as 0 when absent.
			int width = validateJson(excelData.getInteger("width"));
			int level = validateJson(excelData.getInteger("level"));
			int x = 0;
			int y = 0;
			int w = validateJson(shape.getJSONObject("props").getInteger("w"));
			int h = validateJson(shape.getJSONObject("props").getInteger("h"));
			//起始横坐标
			int currentWidth = 50;
			// levelWidth holds the right edge used so far on each level: the first node on a level
			// starts at 50, and each later node starts 50 past the previous band.
			if(levelWidth.containsKey(level)){
				currentWidth = levelWidth.get(level)+50;
			}
			// Centres the shape in its band. Example with w=100: a root with three leaf children
			// has width 460, so x = 50+230-50+100 = 330 and the level-1 edge becomes 510; the
			// children get x 160, 330 and 500, with centres 210, 380 and 550 under the parent's
			// centre of 380.
			x = currentWidth + width/2 - w/2 + pageEdge;
			// The row top uses this shape's own h, e.g. level 2 with h=70 gives y = 1*120+100 =
			// 220.
			y = (level-1)*( h+50) + pageEdge;
			// Only a level of 0, from a missing level, combined with h above 50 can make y
			// negative; y is then set to 100.
			if(y<0){
				y = 100;
			}
			levelWidth.put(level, currentWidth+width);
			JSONObject props = new JSONObject();
			props.put("w", w);
			props.put("h", h);
			props.put("x", x);
			props.put("y", y);
			props.put("zindex", zindex);
			props.put("angle", 0);
			element.put("props", props);
			JSONObject shapeStyle = new JSONObject();
			shapeStyle.put("alpha", 1);
			element.put("shapeStyle", shapeStyle);
			JSONObject lineStyle =JSONObject.parseObject(shape.getString("lineStyle"));
			lineStyle.put("lineStyle", "solid");
			element.put("lineStyle", lineStyle);
			JSONObject fillStyle =JSONObject.parseObject(shape.getString("fillStyle"));
			// The template's angle is an expression string; runJs evaluates it and the result is
			// stored as a number.
			fillStyle.put("angle", Double.parseDouble(runJs(fillStyle.getString("angle"))));
			if(!fillStyle.containsKey("color")){
				fillStyle.put("color", "255,255,255");
			}
			element.put("fillStyle", fillStyle);
			JSONObject fontStyle = new JSONObject();
			fontStyle.put("fontFamily", "Arial");
			fontStyle.put("size", 13);
			fontStyle.put("color", "50,50,50");
			fontStyle.put("bold", false);
			fontStyle.put("italic", false);
			fontStyle.put("underline", false);
			fontStyle.put("textAlign", "center");
			fontStyle.put("vAlign", "middle");
			fontStyle.put("orientation", "vertical");
			element.put("fontStyle", fontStyle);
			JSONArray path = JSONArray.parseArray(shape.getString("path"));
			JSONArray newPath = new JSONArray();
			// Copies each path step; a step whose actions reference rectangle is replaced by
			// explicit move, line and close actions around the box 0..w by 0..h, still written
			// with the symbols w and h.
			for(int j = 0;j < path.size();j++){
				JSONObject actions = path.getJSONObject(j);
				if(actions.containsKey("actions") && actions.get("actions").toString().contains("ref")){
					String ref  = actions.getJSONObject("actions").getString("ref");
					if(ref.equals("rectangle")){
						JSONArray newActions = new JSONArray();
						newActions.add(JSONObject.parseObject("{\"action\": \"move\", \"x\": \"0\", \"y\": \"0\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"0\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"h\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"0\", \"y\": \"h\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"close\"}"));
						actions.put("actions", newActions);
					}
				}
				newPath.add(actions);
			}
			element.put("path", newPath);
			JSONObject textBlock = JSONObject.parseObject(shape.getString("textBlock"));
			element.put("textBlock", textBlock);
			JSONObject textBlockFinal = new JSONObject();
			// Every letter w and then every h in the template expression is replaced by the
			// numeric size before evaluation, e.g. with w=100 the text w/2 becomes 100/2, which
			// runJs turns into 50.
			String textBlockX = (textBlock.getString("x")).replace("w", w+"").replace("h", h+"");
			String textBlockY = (textBlock.getString("y")).replace("w", w+"").replace("h", h+"");
			String textBlockW = (textBlock.getString("w")).replace("w", w+"").replace("h", h+"");
			String textBlockH = (textBlock.getString("h")).replace("w", w+"").replace("h", h+"");
			if(textBlockX.equals("0")){
				textBlockX = "0.0";
			}
			if(textBlockY.equals("0")){
				textBlockY = "0.0";
			}
			if(textBlockW.equals("0")){
				textBlockW = "0.0";
			}
			if(textBlockH.equals("0")){
				textBlockH = "0.0";
			}
			
			// runJs returns the script result as text, which has to parse as a double.
			textBlockFinal.put("x", Double.parseDouble(runJs(textBlockX).toString()));
			textBlockFinal.put("y", Double.parseDouble(runJs(textBlockY).toString()));
			textBlockFinal.put("w", Double.parseDouble(runJs(textBlockW).toString()));
			textBlockFinal.put("h", Double.parseDouble(runJs(textBlockH).toString()));
			element.put("textBlockFinal", textBlockFinal);
			JSONArray anchors = new JSONArray();
			// Without template anchors, four defaults are added at the middle of the top, bottom,
			// left and right edges, written as w and h expressions.
			if(shape.containsKey("anchors")){
				anchors = shape.getJSONArray("anchors");
			}else{
				JSONObject anchors1= new JSONObject();
				anchors1.put("x", "w/2");
				anchors1.put("y", "0");
				anchors.add(anchors1);
				JSONObject anchors2 = new JSONObject();
				anchors2.put("x", "w/2");
				anchors2.put("y", "h");
				anchors.add(anchors2);
				JSONObject anchors3 = new JSONObject();
				anchors3.put("x", "0");
				anchors3.put("y", "h/2");
				anchors.add(anchors3);
				JSONObject anchors4 = new JSONObject();
				anchors4.put("x", "w");
				anchors4.put("y", "h/2");
				anchors.add(anchors4);
			}
			element.put("anchors", anchors);
			element.put("resizeable", "1");
			
			//增加Linker
			if(elementNumberMap.containsKey(parentNumber)){
				// The parent's element is in object only if it was emitted earlier; sorting by
				// level ensures that for every row reached from a root.
				String mapId = numberIdMap.get(parentNumber);
				if(object.containsKey(mapId)){
					JSONObject linker = addLinker(object.getJSONObject(mapId), element,zindex - 1);
					object.put(linker.getString("id"), linker);
				}
			}
			// Moves past this element's z value so the next shape stacks above it.
			zindex ++;
			object.put(id, element);
		}
		return object;
	}
	//计算每个元素的宽度减50是因为中间空50宽度
	private int getElementWidth(JSONObject elementNumberMap,JSONObject elementPNumberMap,String pNumber){
		// Walks recursively from pNumber. It sets the level of each child (1 under the -1 root,
		// the parent's level plus one otherwise) and returns the subtree width; the parent loop
		// sets a child's level just before recursing into it, so the child's own call can read it.
		int width = 0;
		int level = 1;
		if(elementNumberMap.containsKey(pNumber)){
			level = validateJson(elementNumberMap.getJSONObject(pNumber).getInteger("level"))+1;
		}
		if(elementPNumberMap.containsKey(pNumber)){
			JSONArray subElements = elementPNumberMap.getJSONArray(pNumber);
			for(int i = 0;i < subElements.size();i++){
				String number = subElements.getJSONObject(i).getString("number");
				elementNumberMap.getJSONObject(number).put("level", level);
				width += getElementWidth(elementNumberMap,elementPNumberMap,subElements.getJSONObject(i).getString("number"));
			}
			//最左侧和最右侧没有间隔
			width += (subElements.size()-1)*50;
		}else{
			// A leaf reserves 120, and a parent reserves its children's widths plus 50 between
			// each pair. Example: three leaves give 3*120+2*50 = 460, and a single leaf child
			// gives 120.
			width = 120;//默认宽度
		}
		// The -1 root is not a row, so width is stored only on real rows.
		if(elementNumberMap.containsKey(pNumber)){
			elementNumberMap.getJSONObject(pNumber).put("width", width);
		}
		return width;
	}
	//按层级逐层编号，使同层元素按父元素顺序排列
	private void setElementOrder(JSONObject elementPNumberMap){
		// The list doubles as the queue and grows while it is read, so the loop ends once every
		// row reachable from -1 has been numbered; unreachable rows keep their sibling index.
		List<String> queue = new ArrayList<String>();
		queue.add("-1");
		int order = 0;
		for(int q = 0;q < queue.size();q++){
			if(elementPNumberMap.containsKey(queue.get(q))){
				JSONArray subElements = elementPNumberMap.getJSONArray(queue.get(q));
				for(int i = 0;i < subElements.size();i++){
					JSONObject sub = subElements.getJSONObject(i);
					// The counter is global rather than per parent, so an index is unique across
					// the whole sheet.
					sub.put("index", ++order);
					queue.add(sub.getString("number"));
				}
			}
		}
	}
	/**
	 * Builds a broken-line connector from the bottom centre of pElement to the top centre of
	 * element, with two bends at the midpoint height. Example: a parent at x=330, y=100, w=100,
	 * h=70 and a child at x=160, y=220, w=100 give from (380,170), to (210,220) and points
	 * (380,195) and (210,195).
	 */
	private JSONObject addLinker(JSONObject pElement,JSONObject element,int zindex){
		JSONObject linker = new JSONObject();
		linker.put("id", "_"+(new UtilString(UUIDGener.getUUID())).replace("-", ""));
		linker.put("name", "linker");
		linker.put("text", "");
		linker.put("group", "");
		linker.put("linkerType", "broken");
		JSONObject fromProps = pElement.getJSONObject("props");
		JSONObject toProps = element.getJSONObject("props");
		int fromX = validateJson(fromProps.getInteger("x"));
		int fromY = validateJson(fromProps.getInteger("y"));
		int fromW = validateJson(fromProps.getInteger("w"));
		int fromH = validateJson(fromProps.getInteger("h"));
		int toX = validateJson(toProps.getInteger("x"));
		int toY = validateJson(toProps.getInteger("y"));
		int toW = validateJson(toProps.getInteger("w"));
		JSONObject from = new JSONObject();
		from.put("x", fromX+fromW/2);
		from.put("y", fromY+fromH);
		from.put("angle", 4.712389);
		from.put("id", pElement.getString("id"));
		JSONObject to = new JSONObject();
		to.put("x", toX+toW/2);
		to.put("y", toY);
		to.put("angle", 1.5707963267948966);
		to.put("id", element.getString("id"));
		//配置Linker中间的折线
		JSONArray points = new JSONArray(); 
		JSONObject point1 = new JSONObject();
		point1.put("x", validateJson(from.getInteger("x")));
		point1.put("y", (validateJson(from.getInteger("y")) + validateJson(to.getInteger("y")))/2);
		points.add(point1);
		JSONObject point2 = new JSONObject();
		point2.put("x", validateJson(to.getInteger("x")));
		point2.put("y", (validateJson(from.getInteger("y")) + validateJson(to.getInteger("y")))/2);
		points.add(point2);
		linker.put("points", points);
		linker.put("locked", false);
		//设置Linker属性
		JSONArray dataAttributes = new JSONArray();
		JSONObject dataAttribute1 = new JSONObject();
		dataAttribute1.put("name", "AWSProperties");
		dataAttribute1.put("type", "string");
		dataAttribute1.put("value", "");
		dataAttribute1.put("category", "default");
		dataAttribute1.put("id", "AWSPropertiesID");
		linker.put("dataAttributes", dataAttributes);
		linker.put("orderIndex", 0);
		JSONObject props = new JSONObject();
		// The linker takes the z value passed in, which both callers set one below the child's.
		props.put("zindex", zindex);
		linker.put("props", props);
		JSONObject lineStyle = new JSONObject();
		lineStyle.put("lineWidth", 2);
		lineStyle.put("lineColor", "50,50,50");
		lineStyle.put("lineStyle", "solid");
		lineStyle.put("beginArrowStyle", "none");
		lineStyle.put("endArrowStyle", "solidArrow");
		linker.put("lineStyle", lineStyle);
		JSONObject fontStyle = new JSONObject();
		fontStyle.put("fontFamily", "Arial");
		fontStyle.put("size", 13);
		fontStyle.put("color", "50,50,50");
		fontStyle.put("bold", false);
		fontStyle.put("italic", false);
		fontStyle.put("underline", false);
		fontStyle.put("textAlign", "centers");
		linker.put("fontStyle", fontStyle);
		linker.put("from", from);
		linker.put("to", to);
		return linker;
	}
	/**
	 * 比较两个节点，先按level排列，再按index排列
	 */
	private static class Comparator1 implements Comparator<JSONObject>{
		/**
		 * Orders by ascending level, then ascending index; both have to be set on every node, as
		 * getElementWidth and the index passes do for rows reached from the root.
		 */
		@Override
		public int compare(JSONObject model1, JSONObject model2) {
			Integer level1 = model1.getInteger("level");
			Integer level2 = model2.getInteger("level");
			int result = level1.compareTo(level2);
			if(result == 0){
				Integer index1 = model1.getInteger("index");
				Integer index2 = model2.getInteger("index");
				result = index1.compareTo(index2);
			}
			return result;
		}
	}
	
	/**
	 * 处理EXCEL里的内容，返回对应json
	 * @param elements
	 * @return
	 * @throws Exception 
	 */
	@SuppressWarnings("unused")
	public JSONObject getMethodElementsJSONArray(JSONArray elements,String methodId,double initX,double initY,
			double zindex) throws Exception{
		// Layout for rows that already carry an id: rows are not validated, initY shifts every
		// shape down, and zindex continues from the value given. index, level and width are
		// written onto the objects returned by elements.getJSONObject.
		JSONObject object = new JSONObject();
		JSONObject elementNumberMap = new JSONObject();//以number为关键字的Map，便于通过number找到对应model
		JSONObject elementPNumberMap = new JSONObject();
		for(int i = 0;i < elements.size();i++){
			JSONObject element = elements.getJSONObject(i);
			elementNumberMap.put(element.getString("number"), element);
		}
		for(int i = 0;i < elements.size();i++){
			JSONObject element = elements.getJSONObject(i);
			JSONArray pNumberArray = new JSONArray();
			String pNumber = element.containsKey("parent number")?element.getString("parent number"):"-1";
			pNumber = elementNumberMap.containsKey(pNumber)?pNumber:"-1";
			if(elementPNumberMap.containsKey(pNumber)){
				pNumberArray = elementPNumberMap.getJSONArray(pNumber);
			}
			element.put("index", pNumberArray.size() +1);
			elementNumberMap.put(element.getString("number"), element);
			pNumberArray.add(element);
			elementPNumberMap.put(pNumber, pNumberArray);
		}
		//设置Level和Width
		getElementWidth(elementNumberMap,elementPNumberMap,"-1");
		//设置模型排序
		List<JSONObject> list = new ArrayList<JSONObject>();
		Set<String> names =elementNumberMap.keySet();
		for(String name : names){
			list.add(elementNumberMap.getJSONObject(name));
		}
		// There is no breadth-first renumbering here, so index stays the sibling position and a
		// level interleaves families: all first children, then all second children, with the sort
		// keeping list order between equal keys.
		Collections.sort(list,new Comparator1());
		JSONObject methodDefine = CoeDesignerUtil.getMethodDefine(methodId);
		JSONObject methodCategory = methodDefine.getJSONObject("methodCategory");
		JSONObject methodShapes = methodDefine.getJSONObject("methodShapes");
		Map<String,String> numberIdMap = new HashMap<String,String>();
		//记录每行的宽
		Map<Integer,Integer> levelWidth = new HashMap<Integer,Integer>();
		//起始横坐标
		int pageEdge = 100;
		JSONArray emptyJSONArray = new JSONArray();
		int count = 0;
		for(JSONObject jsonObject : list){
			++count;
			// Every ninth element (9th, 18th, ...) moves the base y down another 100 and clears
			// levelWidth, so the shapes that follow restart at the left edge.
			if(count%9 == 0){//多行
				initY = initY + 100;
				levelWidth = new HashMap<Integer,Integer>();
			}
			String number = jsonObject.getString("number");
			String parentNumber = jsonObject.containsKey("parent number") ? jsonObject.getString("parent number"):"";

			if(elementNumberMap.containsKey(parentNumber)){
				zindex++;
			}
			// Element ids come from the rows themselves, so each row has to supply an id.
			String id = jsonObject.getString("id");
			numberIdMap.put(number, id);
			JSONObject excelData = elementNumberMap.getJSONObject(number);//获取Excel所传数据
			JSONObject shape = methodShapes.getJSONObject(excelData.getString("type"));//获取模板数据
			JSONObject element = new JSONObject();
			element.put("id", id);
			element.put("name", shape.getString("name"));
			element.put("title", shape.getString("title"));
			element.put("text", excelData.containsKey("name")?validateJson(excelData.getString("name")):"");
			element.put("category", shape.getString("category"));
			element.put("group", "");
			element.put("groupName", "");
			element.put("locked", false);
			element.put("link", "");
			element.put("children", emptyJSONArray);
			element.put("parent", "");
			element.put("orderIndex", 0);
			element.put("resizeDir", new String[]{"tl","tr","br","bl"});
			JSONObject attribute = new JSONObject();
			attribute.put("container", false);
			attribute.put("visible", true);
			attribute.put("rotatable", false);
			attribute.put("linkable", true);
			attribute.put("editable", true);
			attribute.put("markerOffset", 5);
			element.put("attribute", attribute);
			//模型属性
			JSONArray dataAttributes = JSONArray.parseArray(methodCategory.getString("dataAttributes"));
			JSONObject AWSProperties = new JSONObject();
			AWSProperties.put("name", "AWSProperties");
			AWSProperties.put("type", "string");
			AWSProperties.put("value", "");
			AWSProperties.put("category", "default");
			AWSProperties.put("id", "_" + (new UtilString(UUIDGener.getUUID())).replace("-", ""));
			AWSProperties.put("linksArray", emptyJSONArray);
			AWSProperties.put("attributesContent", "");
			AWSProperties.put("attributesJsonArray", emptyJSONArray);
			AWSProperties.put("privateAttribute", emptyJSONArray);
			AWSProperties.put("privateAttributeContent", emptyJSONArray);
			// 数据表单
			if ("data.form".equals(methodId)) {
				// For the data.form method, the property entry carries these fixed type strings
				// instead of empty arrays.
				AWSProperties.put("privateAttribute", "{'type':'类型'}");
				AWSProperties.put("privateAttributeContent", "电子表单");
			}
			AWSProperties.put("privateShapesName", emptyJSONArray);
			AWSProperties.put("shapeGroupId", "");
			AWSProperties.put("isCopy", "");
			AWSProperties.put("shapeDesc", "");
			AWSProperties.put("upFilesArray", emptyJSONArray);
			AWSProperties.put("relevanceShapes", emptyJSONArray);
			for(int index = 0;index < dataAttributes.size();index++){
				String attributeId = "_" + (new UtilString(UUIDGener.getUUID())).replace("-", "");
				dataAttributes.getJSONObject(index).put("id", attributeId);
			}
			dataAttributes.add(AWSProperties);
			element.put("dataAttributes",dataAttributes);
			int width = validateJson(excelData.getInteger("width"));
			int level = validateJson(excelData.getInteger("level"));
			int x = 0;
			int y = 0;
			int w = validateJson(shape.getJSONObject("props").getInteger("w"));
			int h = validateJson(shape.getJSONObject("props").getInteger("h"));
			//起始横坐标
			int currentWidth = 50;
			if(levelWidth.containsKey(level)){
				currentWidth = levelWidth.get(level)+50;
			}
			x = currentWidth + width/2 - w/2 + pageEdge;
			// The same row formula as the import path, offset by the accumulated initY.
			y = (level-1)*( h+50) + pageEdge + (int)initY;
			if(y<0){
				y = 100;
			}
			levelWidth.put(level, currentWidth+width);
			JSONObject props = new JSONObject();
			props.put("w", w);
			props.put("h", h);
			props.put("x", x);
			props.put("y", y);
			props.put("zindex", zindex);
			props.put("angle", 0);
			element.put("props", props);
			JSONObject shapeStyle = new JSONObject();
			shapeStyle.put("alpha", 1);
			element.put("shapeStyle", shapeStyle);
			JSONObject lineStyle =shape.getJSONObject("lineStyle");
			// A missing or empty template line style falls back to a 2-wide solid line in
			// 50,50,50.
			if(lineStyle==null||lineStyle.isEmpty()){
				
				lineStyle = new JSONObject();
				lineStyle.put("lineWidth", 2);
				lineStyle.put("lineColor", "50,50,50");
				lineStyle.put("lineStyle", "solid");
				element.put("lineStyle", lineStyle);
			}else{
				lineStyle.put("lineStyle", "solid");
				element.put("lineStyle", lineStyle);
			}
			JSONObject fillStyle =shape.getJSONObject("fillStyle");
			// A missing or empty fill falls back to solid white; only a present fill has its angle
			// evaluated and gets a default colour.
			if(fillStyle==null||fillStyle.isEmpty()){
				fillStyle = new JSONObject();
				fillStyle.put("type", "solid");
				fillStyle.put("color", "255,255,255");
				element.put("fillStyle", fillStyle);
			}else{
				fillStyle.put("angle", Double.parseDouble(runJs(fillStyle.getString("angle"))));
				if(!fillStyle.containsKey("color")){
					fillStyle.put("color", "255,255,255");
				}
				element.put("fillStyle", fillStyle);
			}
			JSONObject fontStyle = new JSONObject();
			fontStyle.put("fontFamily", "Arial");
			fontStyle.put("size", 13);
			fontStyle.put("color", "50,50,50");
			fontStyle.put("bold", false);
			fontStyle.put("italic", false);
			fontStyle.put("underline", false);
			fontStyle.put("textAlign", "center");
			fontStyle.put("vAlign", "middle");
			fontStyle.put("orientation", "vertical");
			element.put("fontStyle", fontStyle);
			JSONArray path = JSONArray.parseArray(shape.getString("path"));
			JSONArray newPath = new JSONArray();
			for(int j = 0;j < path.size();j++){
				JSONObject actions = path.getJSONObject(j);
				if(actions.containsKey("actions") && actions.get("actions").toString().contains("ref")){
					String ref  = actions.getJSONObject("actions").getString("ref");
					if(ref.equals("rectangle")){
						JSONArray newActions = new JSONArray();
						newActions.add(JSONObject.parseObject("{\"action\": \"move\", \"x\": \"0\", \"y\": \"0\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"0\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"w\", \"y\": \"h\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"line\", \"x\": \"0\", \"y\": \"h\"}"));
						newActions.add(JSONObject.parseObject("{\"action\": \"close\"}"));
						actions.put("actions", newActions);
					}
				}
				newPath.add(actions);
			}
			element.put("path", newPath);
			JSONObject textBlock = JSONObject.parseObject(shape.getString("textBlock"));
			element.put("textBlock", textBlock);
			JSONObject textBlockFinal = new JSONObject();
			String textBlockX = (textBlock.getString("x")).replace("w", w+"").replace("h", h+"");
			String textBlockY = (textBlock.getString("y")).replace("w", w+"").replace("h", h+"");
			String textBlockW = (textBlock.getString("w")).replace("w", w+"").replace("h", h+"");
			String textBlockH = (textBlock.getString("h")).replace("w", w+"").replace("h", h+"");
			if(textBlockX.equals("0")){
				textBlockX = "0.0";
			}
			if(textBlockY.equals("0")){
				textBlockY = "0.0";
			}
			if(textBlockW.equals("0")){
				textBlockW = "0.0";
			}
			if(textBlockH.equals("0")){
				textBlockH = "0.0";
			}
			
			textBlockFinal.put("x", Double.parseDouble(runJs(textBlockX).toString()));
			textBlockFinal.put("y", Double.parseDouble(runJs(textBlockY).toString()));
			textBlockFinal.put("w", Double.parseDouble(runJs(textBlockW).toString()));
			textBlockFinal.put("h", Double.parseDouble(runJs(textBlockH).toString()));
			element.put("textBlockFinal", textBlockFinal);
			JSONArray anchors = new JSONArray();
			if(shape.containsKey("anchors")){
				// Parsed from the template's string, so the element gets its own anchor objects
				// rather than the template's array.
				anchors = JSONArray.parseArray(shape.getString("anchors"));
			}else{
				JSONObject anchors1= new JSONObject();
				anchors1.put("x", "w/2");
				anchors1.put("y", "0");
				anchors.add(anchors1);
				JSONObject anchors2 = new JSONObject();
				anchors2.put("x", "w/2");
				anchors2.put("y", "h");
				anchors.add(anchors2);
				JSONObject anchors3 = new JSONObject();
				anchors3.put("x", "0");
				anchors3.put("y", "h/2");
				anchors.add(anchors3);
				JSONObject anchors4 = new JSONObject();
				anchors4.put("x", "w");
				anchors4.put("y", "h/2");
				anchors.add(anchors4);
			}
			element.put("anchors", anchors);
			element.put("resizeable", "1");
			
			//增加Linker
			if(elementNumberMap.containsKey(parentNumber)){
				String mapId = numberIdMap.get(parentNumber);
				if(object.containsKey(mapId)){
					// zindex is a double here and is truncated to an int for the linker.
					JSONObject linker = addLinker(object.getJSONObject(mapId), element,(int) zindex - 1);
					object.put(linker.getString("id"), linker);
				}
			}
			zindex ++;
			object.put(id, element);
		}
		return object;
	}
	
	//验证字符串防空
	private String validateJson(String name){
		// A null string becomes an empty string.
		return name == null?"":name;
	}
	//验证整型数防空
	private int validateJson(Integer index){
		// A null Integer becomes 0, which is why a missing width, level or size lays out as 0.
		return index == null?0:index;
	}
	/**
	 * Evaluates val as JavaScript with a fresh Rhino context and standard scope on each call and
	 * returns the result as a string, e.g. 100/2 gives 50; script errors propagate to the caller.
	 */
	private String runJs(String val){
		String jsVal="";
		try {
			Context cx = Context.enter();
			Scriptable scope = cx.initStandardObjects();
			Object result = cx.evaluateString(scope, val, null, 1, null);
			jsVal =  Context.toString(result);
		} finally{
			// The exit pairs with the enter on the current thread, even when evaluation throws.
			Context.exit();
		}
		return jsVal;
	}
}
