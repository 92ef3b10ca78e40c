/*
 * Runs the web side of importing an ARIS XML process export into a PAL workspace, and serves the
 * log monitoring and log download calls that follow it. dataMigrate creates a per-import log
 * folder with three log files and a database log record. It then checks the workspace, the
 * attribute configuration, the uploaded file, the parsed XML and the uniqueness of the ARIS path
 * and name in PAL, stopping at the first failure through updateErrLog. When every check passes, it
 * seeds a real-time count cache entry under logId and hands the parsed document to
 * ArisXmlImportRun on a new thread. queryArisXmlImportLog and downloadArisXmlImportLog then read
 * that log folder back.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.web;

import com.evvalio.apps.coe.pal.datamigration.aris.model.ModelModel;
import com.evvalio.apps.coe.pal.datamigration.aris.util.ArisXmlUtil;
import com.evvalio.apps.coe.pal.datamigration.aris.util.XMLUtil;
import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.log.model.LogModel;
import com.evvalio.apps.coe.pal.datamigration.util.LogUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ProcessUtil;
import com.evvalio.apps.coe.pal.datamigration.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Model.LogRealTimeCountModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilDate;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;

public class ArisXmlImportWeb extends ActionWeb{

	/**
	 * Import state for one run: initParams fills the log id and files, dataMigrate fills the file
	 * name and path, and all of them are passed on to the background worker.
	 */
	UserContext _uc;
    private String logId;//日志id
    private String logPath;//日志路径
    private File simpleLogFile;//简要日志
    private File fullLogFile;//详细日志
    private File warnLogFile;//警告日志
    private String filePath;//流程文件路径
    private String fileName;//流程文件名称
    
    public ArisXmlImportWeb(UserContext uc) {
        this._uc = uc;
    }
    
    /**
     * Set when the object is built, not when dataMigrate is called, so both the logged start time
     * and the database start date come from construction.
     */
    private final long startTime = System.currentTimeMillis();
    
    /**
     * Each call makes a new UUID log id and a new folder in the DC "log" group, named "arisXML-",
     * then the time to the second, a dash and the user UID. So two imports by one user in the same
     * second would share a folder.
     */
    public void initParams() {
    	// 初始化日志管理参数信息
        this.logId = UUIDGener.getUUID();
        //日志目录名带入当前时间与用户
        String fileValue=("arisXML-" + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date())+"-" + this._uc.getUID());
    	DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "arisXML");
		DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "log", fileValue);		
		String dirPath = dc.getPath(); // 获取该目录的物理路径
		File dir = new File(dirPath);
	    dir.mkdirs(); // 创建目录
	    simpleLogFile=new File(dirPath,"simpleImport.log");
	    // A failed createNewFile is only printed, and the import still goes on with that File
	    // object.
	    try	{
	    	simpleLogFile.createNewFile();//创建文件
		}catch(IOException e){
			e.printStackTrace();
		}
	    fullLogFile=new File(dirPath,"fullImport.log");
	    try	{
	    	fullLogFile.createNewFile();//创建文件
		}catch(IOException e){
			e.printStackTrace();
		}
	    warnLogFile=new File(dirPath,"warnErrImport.log");
	    try	{
	    	warnLogFile.createNewFile();//创建文件
		}catch(IOException e){
			e.printStackTrace();
		}
	    // The simple log path is what the client gets back and later sends to
	    // queryArisXmlImportLog and downloadArisXmlImportLog, which take its parent as the log
	    // folder.
	    logPath = simpleLogFile.getPath();
    }

	// 创建日志对象
	private void createLogModel(String id, String wsId, String fileName, String filePath, Timestamp createDate) {
		// Start and create dates are the same value, and the status starts as running;
		// updateErrLog or the worker later overwrite it through LogUtil.updateLog.
		LogModel model = new LogModel();
		model.setId(id);
		model.setWsId(wsId);
		model.setFileName(fileName);
		model.setFilePath(filePath);
		model.setLogPath(logPath);
		model.setCreateUser(_uc.getUID());
		model.setCreateUserName(_uc.getUserName());
		model.setCreateDate(createDate);
		model.setStartDate(createDate);
		model.setResultStatus(Constant.LOG_RESULT_StATUS_RUN);
		model.setMainInfo("导入进行中");
        LogUtil.createLog(model);
	}
	
	//向文件、数据库写入错误日志
	private void updateErrLog(String logFileMsg,String logDbMsg) {
		// Every failure goes into all three log files, including the warning/error log. It then
		// ends the database record with the current time and error status. Removing the count
		// cache entry makes queryArisXmlImportLog read the final status from the database.
		LogUtil.appendLog(logFileMsg, simpleLogFile,fullLogFile,warnLogFile);
		//更新日志状态为导入失败
		LogUtil.updateLog(logId, new Timestamp(System.currentTimeMillis()), Constant.LOG_RESULT_StATUS_ERROR, logDbMsg);
		//删除实时计数缓存记录
		LogRealTimeCountCache.getCache().remove(logId);
	}
	
    /**
     * Returns a JSON response string. On success it holds logId, path, resultStatus, totalCount
     * and importingCount; on a failed check it holds the error message, and the logs and database
     * record are already marked as failed.
     */
    public String dataMigrate(String wsId, String groupValue, String fileValue,  String fileName) {
    	ResponseObject ro = ResponseObject.newOkResponse();

    	//初始化参数
    	this.initParams();
    	DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "arisXML");
		// Unlike the log folder, this context points at the uploaded file itself, through the
		// upload group, folder and file name given by the caller.
		DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", groupValue, fileValue, fileName);
		this.fileName=fileName;
		this.filePath=dc.getFilePath();
		Timestamp startDate=new Timestamp(startTime);
		//创建日志对象
    	this.createLogModel(logId, wsId, fileName, filePath, startDate);
    	
    	ro.put("logId", logId);
        ro.put("path", this.logPath);
        // Read back right after createLogModel, so on every path this is the running status set
        // there.
        ro.put("resultStatus", LogUtil.queryLog(logId).getResultStatus());
        
        LogUtil.appendLog("注：该日志文件存储简要日志信息", simpleLogFile);
        LogUtil.appendLog("注：该日志文件存储详细日志信息", fullLogFile);
        LogUtil.appendLog("注：该日志文件记录警告、出错日志信息", warnLogFile);
        LogUtil.appendLog("\n[信息]操作人："+_uc.getUserName()+"<"+_uc.getUID()+">",simpleLogFile,fullLogFile,warnLogFile);
        LogUtil.appendLog("[信息]操作时间："+UtilDate.datetimeFormat(startDate),simpleLogFile,fullLogFile,warnLogFile);
        LogUtil.appendLog("[信息]ARIS流程文件："+fileName,simpleLogFile,fullLogFile,warnLogFile);
        LogUtil.appendLog("[信息]ARIS流程文件路径："+this.filePath,simpleLogFile,fullLogFile,warnLogFile);
        LogUtil.appendLog("\nAris XML流程导入 Begin " + UtilDate.datetimeFormat(startDate),simpleLogFile,fullLogFile,warnLogFile);
        LogUtil.appendLog("\n[开始]************[执行阶段][校验阶段]校验导入文件、属性配置等基础事项************",simpleLogFile,fullLogFile);
        
        //1、判断资产库是否存在
    	boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId);
    	// The workspace must exist and be active; otherwise nothing else is checked.
    	if (!isActive) {
    		String msg="[错误]资产库不存在或已停用，导入停止";
    		this.updateErrLog(msg, msg);
    		ro.err("资产库不存在或已停用");
    		return ro.toString();
    	}
    	LogUtil.appendLog("[完成]校验资产库存在并可用",simpleLogFile,fullLogFile);
    	
    	//2、校验相关属性配置/形状是否存在
    	ResponseObject checkRo = this.checkMethodConfig(wsId);
    	if(checkRo.isErr()) {
    		ro.err(checkRo.getMsg());
    		return ro.toString();
    	}
		
    	//3、判断上传的xml文件是否存在
    	File file=new File(dc.getFilePath());
    	if (!file.exists()) {
    		String msg="[错误]上传文件不存在，导入停止";
    		this.updateErrLog(msg, msg);
    		ro.err("上传文件不存在");
    		return ro.toString();
    	}
    	LogUtil.appendLog("[完成]校验上传文件是否存在",simpleLogFile,fullLogFile);
    	
    	//4、判断上传的文件是否为XML格式
    	if(!fileName.endsWith(".xml")) {
    		String msg="[错误]上传文件名称格式不正确，导入停止";
    		this.updateErrLog(msg, msg);
    		ro.err("上传文件名称格式不正确，请上传XML文件");
    		return ro.toString();
    	}
    	LogUtil.appendLog("[完成]校验上传文件是否为XML格式",simpleLogFile,fullLogFile);
    	
    	//5、解析XML文件
    	Document doc=this.analysisXMLFile(file.getPath(), true);
    	if (doc==null) {
    		String msg="[错误]解析XML文件结构，导入停止";
    		this.updateErrLog(msg, msg);
    		ro.err("解析XML文件错误，详情见日志");
    		return ro.toString();
    	}
    	LogUtil.appendLog("[完成]解析XML文件结构",simpleLogFile,fullLogFile);
    	
    	//6、循环解析XML数据内容
    	ArisXmlHandleWeb handleWeb = new ArisXmlHandleWeb();
		try {
			// Fills handleWeb.modelMap, which both the EPC count below and the background worker
			// use. Any exception stops the import with its message in the log.
			handleWeb.handleXmlDoc(doc);
		} catch (Exception e) {
    		e.printStackTrace();
    		String msg="[错误]解析XML文件内容异常，异常信息："+e.getMessage()+"，"+"导入停止";
    		this.updateErrLog(msg, msg);
    		ro.err("解析XML文件内容异常");
    		return ro.toString();
		}
    	LogUtil.appendLog("[完成]解析XML文件内容",simpleLogFile,fullLogFile);
    	
    	//7、校验XML中流程数量（总数）
    	List<ModelModel> arisEpcModelList = ArisXmlUtil.getArisEpcModelList(handleWeb.modelMap, true);
        int totalCount = arisEpcModelList.size();
        // Zero EPC models is treated as an error, not as an empty successful import.
        if (totalCount == 0) {
        	String msg="[错误]上传文件不包含任何"+I18nRes.findValue("com.evvalio.apps.coe.pal","process.epc")+"，"+"导入停止";
    		this.updateErrLog(msg, msg);
    		ro.err("上传文件不包含任何"+I18nRes.findValue("com.evvalio.apps.coe.pal","process.epc"));
    		return ro.toString();
        }
        
        //8、处理ARIS文档，ARIS文档地址+流程名称Map
        Map<String, Set<String>> arisEpcPathMap = new HashMap<String,Set<String>>();
        for(ModelModel model:arisEpcModelList) {
        	if(!arisEpcPathMap.containsKey(model.getModelPath())) {
        		arisEpcPathMap.put(model.getModelPath(), new HashSet<String>());
        	}
        	arisEpcPathMap.get(model.getModelPath()).add(model.getId());
        }
        
        //9、校验PAL EPC文件属性ARIS地址+名称唯一性
        boolean flag=false;//判断为是否存在重复
        //获取PAL中ARIS地址
        Map<String,String> palArisPropValMap = ProcessUtil.getPalRepositoryArisPathMap(wsId);
        Map<String,Set<String>> palEpcArisPathMap = new HashMap<String,Set<String>>();
        for(Map.Entry<String, String> entry:palArisPropValMap.entrySet()) {
        	//ARIS地址+流程名称为键值，对应pal流程id为value装配map
        	if(!palEpcArisPathMap.containsKey(entry.getValue())) {
        		palEpcArisPathMap.put(entry.getValue(), new HashSet<String>());
        	}
        	palEpcArisPathMap.get(entry.getValue()).add(entry.getKey());
        }
        
    	LogUtil.appendLog("\n[开始]************[执行阶段][校验PAL EPC文件属性ARIS地址+名称唯一性]PAL EPC流程文件属性ARIS地址+名称唯一性************",simpleLogFile,fullLogFile);
		flag=false;
		for(Map.Entry<String, Set<String>> entry:palEpcArisPathMap.entrySet()) {
			if(entry.getValue().size()>1) {
				Set<String> ids=entry.getValue();
				for(String id:ids) {
					// The process model is taken from the repository cache by id to get its name
					// and version for the error line.
					PALRepositoryModel plModel =(PALRepositoryModel)PALRepositoryCache.getCache().get(id);
					String name= plModel.getName();
					String path = ProcessUtil.getRepositoryPath(id);
					LogUtil.appendLog("[错误]PAL中流程["+name+"][V"+plModel.getVersion()+"]文件属性ARIS地址+名称属性内容重复，属性内容["+path+"]",simpleLogFile,fullLogFile,warnLogFile);
				}
				flag=true;//只要有一个存在重复的，即为存在重复
			}
		}
		if(flag) {
			String msg="PAL 文件属性ARIS地址+名称内容存在重复，详情查看日志";
			this.updateErrLog(msg, msg);
			ro.err(msg);
			return ro.toString();
		}
		LogUtil.appendLog("[完成][执行阶段][校验PAL EPC文件属性ARIS地址+名称唯一性]",simpleLogFile,fullLogFile);
        
        //10、初始化实时计数缓存
        // 初始化实时更新count值
        LogRealTimeCountModel countModel = new LogRealTimeCountModel();
        countModel.setTotalCount(totalCount);
        countModel.setSuccessCount(0);
        countModel.setArisBlankCount(0);
        countModel.setPalExistsCount(0);
        countModel.setImportingCount(0);
        countModel.setMatchFieldCount(0);
        // The count entry must be in the cache before the worker thread starts, because
        // queryArisXmlImportLog looks it up by logId.
        LogRealTimeCountCache.getCache().put(this.logId, countModel, true);
        
        LogUtil.appendLog("[完成][执行阶段][校验阶段]",this.simpleLogFile,this.fullLogFile,simpleLogFile,fullLogFile);
    	LogUtil.appendLog("\n[开始]预计导入[" + fileName + "]" + I18nRes.findValue("com.evvalio.apps.coe.pal", "process.epc，共["+totalCount+"]条流程"));
    
    	//11、异步执行流程导入信息
    	new Thread(() -> new ArisXmlImportRun(this._uc, wsId, logId, this.logPath, this.simpleLogFile,this.fullLogFile,this.warnLogFile,this.filePath,this.fileName,this.startTime).execute(handleWeb)).start();
    	
        ro.put("totalCount", totalCount);
        // Read from the count model put above, which the worker may already have removed from the cache.
        ro.put("importingCount", countModel.getImportingCount());
    	return ro.toString();
    }
    
    /**	获取xml文件中操作流程节点数	*/
    @SuppressWarnings("unused")
	private int countProcessMainInfo(Map<String, ModelModel> modelMap) {
    	int count = 0;
    	for(Map.Entry<String, ModelModel> entry:modelMap.entrySet()) {
    		ModelModel model = entry.getValue();
    		if("MT_EEPC".equals(model.getType())) {
    			count++;
    		}
    	}
    	return count;
    }
    
    //解析xml源文件
    private Document analysisXMLFile(String path,boolean b){
    	Document d=null;
    	try {
    		d = XMLUtil.readXML(path, true);
		} catch (DocumentException e) {
			e.printStackTrace();
			String msg = "[错误]解析XML文件结构出错，错误信息：" + e.getMessage()+"导入停止";
			this.updateErrLog(msg, msg);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			String msg = "[错误]解析XML文件结构出错，错误信息：" + e.getMessage()+"导入停止";
			this.updateErrLog(msg, msg);
		}
    	return d;
    }
    
    /** 校验属性相关配置是否存在 */
    private ResponseObject checkMethodConfig(String wsId) {
    	//校验文件属性是否存在
    	ResponseObject checkRo = checkMethodAttrExist(wsId, "process.epc",null,"lead_process","rear_process","ARIS","ARIS_process_name");
    	if(checkRo.isErr()) {
    		return checkRo;
    	}
    	
    	//校验活动相关属性是否存在：流程活动序号、输入、输出、活动描述、角色、信息系统
    	checkRo = checkMethodAttrExist(wsId, "process.epc","method_approval_node","activity_number","input","output","activity_description","role","information_systems");
    	if(checkRo.isErr()) {
    		return checkRo;
    	}
    	checkRo = checkMethodAttrExist(wsId, "process.epc","method_service_node","activity_number","input","output","activity_description","role","information_systems");
    	if(checkRo.isErr()) {
    		return checkRo;
    	}
    	checkRo = checkMethodAttrExist(wsId, "process.epc","method_approval_node3","activity_number","input","output","activity_description","role","information_systems");
    	if(checkRo.isErr()) {
    		return checkRo;
    	}
    	checkRo = checkMethodAttrExist(wsId, "process.epc","method_service_node4","activity_number","input","output","activity_description","role","information_systems");
    	if(checkRo.isErr()) {
    		return checkRo;
    	}
    	
    	//校验角色相关属性是否存在：角色岗位
    	checkRo = checkMethodAttrExist(wsId, "org.role", "role", "post_text");
    	if(checkRo.isErr()) {
    		return checkRo;
    	}
    	
    	return ResponseObject.newOkResponse();
    }
    
    /** 校验模型（或其中形状）的属性是否已配置，shapeName为空时校验文件属性 */
    private ResponseObject checkMethodAttrExist(String wsId, String methodId, String shapeName, String...attrs) {
    	// The localized model name is only used in log and error texts.
    	String methodName = I18nRes.findValue("com.evvalio.apps.coe.pal", methodId);
    
    	// A non-empty shape name checks attributes on that shape; an empty or null one checks the
    	// model's file-level attributes.
    	if(UtilString.isNotEmpty(shapeName)) {
    		// 判断形状是否存在
    		JSONObject shape = ShapeUtil.getProcessShapeDefinitionByName(methodId, shapeName);
    		// A null or empty shape definition counts as a missing shape.
    		if(isEmptyJsonOject(shape)) {
    			String msg="[错误]模型["+methodName+"]中的形状["+shapeName+"]不存在，"+"导入停止";
    			this.updateErrLog(msg, msg);
    			return ResponseObject.newErrResponse("模型["+methodName+"]中的形状["+shapeName+"]不存在");
    		}
    		String shapeText = shape.getString("text");
    		
    		//判断形状中属性是否存在
    		//已配置使用的属性
    		List<PALMethodAttributeModel> list = CoeDesignerShapeAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId, shapeName, methodId);
			Map<String,PALMethodAttributeModel> attrMap = new HashMap<String, PALMethodAttributeModel>();
			for (PALMethodAttributeModel attrModel : list) {
				attrMap.put(attrModel.getKey(), attrModel);//已配置属性KEY与属性对象为键值
			}
			//有效属性，用于获取属性名称
			List<PALMethodAttributeModel> list2 = CoeDesignerShapeAPIManager.getInstance().getValidAttributeModels(wsId, methodId, shapeName, methodId);
			Map<String,PALMethodAttributeModel> attrMap2 = new HashMap<String, PALMethodAttributeModel>();
			for (PALMethodAttributeModel attrModel : list2) {
				attrMap2.put(attrModel.getKey(), attrModel);//有效属性KEY与属性对象为键值
			}
    		
    		for(String attrId:attrs) {
    			// Falls back to the raw attribute key when no valid attribute gives a title, e.g.
    			// "role" is shown as "role".
    			String text= attrMap2.containsKey(attrId)?attrMap2.get(attrId).getNewTitle():attrId;//属性名称
				// Returns at the first missing attribute, so later attributes are not checked or
				// logged.
				if(!attrMap.containsKey(attrId)) {
					String msg = "[错误]["+methodName+"]中"+"的形状["+shapeText+"]属性["+text+"]不存在，请检查相应属性配置，导入停止";
					this.updateErrLog(msg, msg);
					return ResponseObject.newErrResponse("["+methodName+"]中"+"的形状["+shapeText+"]属性["+text+"]不存在");
				}
				LogUtil.appendLog("[完成]校验["+methodName+"]中"+"的形状["+shapeText+"]属性["+text+"]", simpleLogFile,fullLogFile);
    		}
    	}else {
    		// Same two-list check as for shapes, but against the model's file attributes from the
    		// repository API.
    		List<PALMethodAttributeModel> list = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId);
    		Map<String,PALMethodAttributeModel> attrMap = new HashMap<String, PALMethodAttributeModel>();
			for (PALMethodAttributeModel attrModel : list) {
				attrMap.put(attrModel.getKey(), attrModel);//已配置属性KEY与属性对象为键值
			}
			List<PALMethodAttributeModel> list2 = PALRepositoryAPIManager.getInstance().getValidAttributeModels(wsId, methodId);
			Map<String,PALMethodAttributeModel> attrMap2 = new HashMap<String, PALMethodAttributeModel>();
			for (PALMethodAttributeModel attrModel : list2) {
				attrMap2.put(attrModel.getKey(), attrModel);//有效属性KEY与属性对象为键值
			}
    		for(String attrId:attrs) {
    			String text= attrMap2.containsKey(attrId)?attrMap2.get(attrId).getNewTitle():attrId;//属性名称
				if(!attrMap.containsKey(attrId)) {
					String msg = "[错误]["+methodName+"]"+"的文件属性["+text+"]不存在，请检查相应属性配置，导入停止";
					this.updateErrLog(msg, msg);
					return ResponseObject.newErrResponse("["+methodName+"]"+"的文件属性["+text+"]不存在");
				}
				LogUtil.appendLog("[完成]校验["+methodName+"]"+"的文件属性["+text+"]", simpleLogFile,fullLogFile);
    		}
    	}
    	return ResponseObject.newOkResponse();
    }
    
    private boolean isEmptyJsonOject(JSONObject o) {
    	return o == null || o.isEmpty();
    }
    
    /** 获取日志目录中的日志文件，不在日志目录中时返回null */
    private File getLogFile(String path) {
    	if (path == null) {
    		return null;
    	}
    	try {
    		File file = new File(path).getCanonicalFile();
    		File parent = file.getParentFile();
    		if (parent == null) {
    			return null;
    		}
    		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "arisXML");
    		DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "log", parent.getName());
    		if (!new File(dc.getPath()).getCanonicalFile().equals(parent)) {
    			return null;
    		}
    		return file;
    	} catch (IOException e) {
    		return null;
    	}
    }
    
    /** 日志监控查询方法
     * @param logId 日志ID
     * @param path 日志路径
     * @param timer 界面轮询计时器ID
     */
    public String queryArisXmlImportLog(String logId,String path, String timer) {
    	// Content stays empty when the path is rejected or the file is missing, and the timer id
    	// is echoed back unchanged for the polling UI.
    	String content = "";
    	File logFile = getLogFile(path);
    	if (logFile != null && logFile.exists()) {
    		content = LogUtil.getLogContent(logFile);
    	}
    	ResponseObject ro = ResponseObject.newOkResponse();
    	ro.put("content", content);
    	ro.put("timer", timer);
    	LogRealTimeCountModel countCache= (LogRealTimeCountModel) LogRealTimeCountCache.getCache().get(logId);
    	int importingCount = 0, resultStatus = 0;
        // While the count entry exists, the import is treated as running: the importing count
        // comes from it and resultStatus stays 0. Once the entry is gone, the status is read from
        // the database record.
        if (countCache != null) {
        	importingCount = countCache.getImportingCount();
        }else {
        	resultStatus = LogUtil.queryLog(logId).getResultStatus();
        }
        ro.put("resultStatus", resultStatus);
        ro.put("importingCount", importingCount);
        return ro.toString();
    }
    
    //下载日志文件压缩包
    public String downloadArisXmlImportLog(String logId, String path) {
		File file = getLogFile(path);
    	if (file == null || !file.exists()) {
    		return ResponseObject.newErrResponse("日志文件不存在").toString();
    	}
    	// The zip is named after the uploaded file from the database record: "orders.xml" becomes
    	// "orders导入日志.zip".
    	LogModel model = LogUtil.queryLog(logId);
    	String fileName = model.getFileName();
    	//生成压缩包
    	DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "arisXML");
    	// The zip goes into the DC "download" group, in a folder with the same name as the log
    	// folder, so each import gets its own download folder.
    	DCContext dc = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "download", file.getParentFile().getName());
    	String dirPath = dc.getPath(); // 获取该目录的物理路径
		File dir = new File(dirPath);
    	if (!dir.exists()) {
    		dir.mkdirs();
    	}
    	String targetFileName = fileName.substring(0, fileName.lastIndexOf("."))+"导入日志.zip";
    	File targetFile = new File(dir.getPath() + File.separator + targetFileName);
    	try {
    		// Compresses the whole log folder, so the archive holds all three log files and not
    		// only the one named by path.
    		UtilFile.zipCompress(file.getParentFile().getPath(), targetFile);
    	} catch (Exception e) {
    		e.printStackTrace();
    		return ResponseObject.newErrResponse("压缩日志文件失败，详细信息:"+e.getMessage()).toString();
    	}
    	//获取下载链接
    	DCContext dc2 = new DCContext(_uc, dcProfile, "com.evvalio.apps.coe.pal.datamigration", "download", file.getParentFile().getName(), targetFileName);
    	String url = dc2.getDownloadURL();
    	//传回url
    	ResponseObject ro = ResponseObject.newOkResponse();
    	// The "isInline=false" parameter is appended to the download URL, which already contains a
    	// query string, since it is added with "&".
    	ro.put("url", url + "&isInline=false");
    	return ro.toString();
    }
}
