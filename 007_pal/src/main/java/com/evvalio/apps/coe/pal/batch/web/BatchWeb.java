/*
 * Serves the batch-operation pages of the process asset library: it renders the main page,
 * produces Excel templates, validates uploaded xlsx files, starts background create and replace
 * jobs, and serves their logs. An upload lives in the DC repository "tmp", group "upload", keyed
 * by a fileValue that getMainPage generates. It is validated by checkProcessData.
 * saveBatchCreateData or saveBatchReplaceData then creates a log folder in the "logs" repository
 * and starts a thread, returning a logId and a log path. The client polls with that path, which
 * isLogFile must accept, and can download a copy placed in a fresh temporary folder. All work runs
 * under the uc field.
 */
package com.evvalio.apps.coe.pal.batch.web;

import com.evvalio.apps.coe.pal.batch.util.LogUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.CreateProcessExcel;
import com.evvalio.apps.coe.pal.batch.web.create.process.ImportProcessExcel;
import com.evvalio.apps.coe.pal.batch.web.create.process.ValidProcessExcel;
import com.evvalio.apps.coe.pal.batch.web.create.shape.CreateShapeExcel;
import com.evvalio.apps.coe.pal.batch.web.create.shape.ImportShapeExcel;
import com.evvalio.apps.coe.pal.batch.web.create.shape.ValidShapeExcel;
import com.evvalio.apps.coe.pal.batch.web.replace.FilterReplaceProcess;
import com.evvalio.apps.coe.pal.batch.web.replace.ReplaceProcessSave;
import com.evvalio.apps.coe.pal.pal.method.PALMethodManager;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeGroupModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodAttributeModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodModel;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.apps.coe.pal.yili.log.batch.cache.BatchCache;
import com.evvalio.apps.coe.pal.yili.log.datamigration.log.Cache.LogRealTimeCountCache;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.commons.htmlframework.HtmlPageTemplate;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 批量操作
 *
 */
public class BatchWeb extends ActionWeb {

	/**
	 * Session context of the caller; every DC context, repository query and background job in this
	 * class uses it, so the threads started below run with the requesting user's context.
	 */
	private UserContext uc = null;

	/**
	 * 默认初始化
	 * 
	 * @param uc
	 */
	public BatchWeb(UserContext uc) {
		super(uc);
		// The superclass receives uc too, but the methods below read this local copy.
		this.uc = uc;
	}

	/**
	 * Builds the model for the batch app's main.htm. Two fresh UUIDs become the fileValue keys for
	 * the process list and the shape list uploads. Each page load therefore writes its uploads to
	 * new folders in repository "tmp", group "upload", the same address the download, delete and
	 * check methods below resolve.
	 */
	public String getMainPage(String mainPage, String wsId, String teamId, String methodCategory, String palId) {

		Map<String, Object> macroLibraries = new HashMap<String, Object>();
		macroLibraries.put("sessionId", uc.getSessionId());
		macroLibraries.put("mainPage", mainPage);
		macroLibraries.put("wsId", wsId);
		macroLibraries.put("teamId", teamId);
		macroLibraries.put("methodCategory", methodCategory);
		macroLibraries.put("palId", palId);

		macroLibraries.put("appId", "com.evvalio.apps.coe.pal.batch");

		macroLibraries.put("repositoryName", "tmp");
		macroLibraries.put("groupValue", "upload");
		macroLibraries.put("processFileValue", UUIDGener.getUUID());
		macroLibraries.put("shapeFileValue", UUIDGener.getUUID());

		// settingParam is a JSON snapshot of every entry put so far, so the page can read them as
		// one object; entries added after this line would not appear in it.
		macroLibraries.put("settingParam", JSON.toJSON(macroLibraries));
		return HtmlPageTemplate.merge("com.evvalio.apps.coe.pal.batch", "main.htm", macroLibraries);
	}

	/**
	 * 获取模板下载路径，主要包括了流程清单和模型清单两种
	 */
	public String getDownloadTemplateUrl(String type, String wsId, String versionIds, String methodCategory) {
		// An inactive or missing workspace ends here, before any template is generated.
		boolean isActive = PALRepositoryQueryAPIManager.getInstance().isActiveWorkSpace(wsId);
		if (!isActive) {
			return ResponseObject.newErrResponse("资产库不存在或已停用").toString();
		}
		// A type other than processList or shapeList returns this plain OK response, with no
		// template and no error.
		ResponseObject ro = ResponseObject.newOkResponse();
		if ("processList".equals(type)) {
			ro = new CreateProcessExcel().createProcessTemplate(uc, wsId, methodCategory);
		} else if ("shapeList".equals(type)) {
			ro = new CreateShapeExcel().createShapeTemplate(uc, wsId, methodCategory);
		}
		return ro.toString();
	}

	/**
	 * Depth-first walk that appends each node before its children, so result holds parents before
	 * descendants. The walk recurses on currId whenever leaf is false, and a null child array ends
	 * that branch. Example: root A (non-leaf) with children B (leaf) and C (non-leaf, child D)
	 * yields [A, B, C, D].
	 */
	private void getRepositoryAllChildData(String wsId, String teamId, String pid, JSONArray result) {
		JSONArray arr = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPidNew(uc, wsId, teamId,
				pid);
		if (arr != null) {
			for (int i = 0; i < arr.size(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				result.add(obj);
				boolean isLeaf = obj.getBooleanValue("leaf");
				if (!isLeaf) {
					// 当前节点非叶子，则查询所有的子节点
					getRepositoryAllChildData(wsId, teamId, obj.getString("currId"), result);
				}
			}
		}
	}

	/**
	 * 获取资产库所有子节点数据
	 */
	public String getRepositoryAllChildData(String wsId, String teamId, String pid) {
		// Collects the whole subtree below pid, then keeps the "id" of each node that isNocheck
		// allows. The response is a list of selectable ids, while the check itself uses currId.
		JSONArray result = new JSONArray();
		getRepositoryAllChildData(wsId, teamId, pid, result);
		List<String> verIdList = new ArrayList<String>();
		for (int i = 0; i < result.size(); i++) {
			JSONObject obj = result.getJSONObject(i);
			if (!isNocheck(obj.getString("currId")))
				verIdList.add(obj.getString("id"));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.setData(verIdList);
		return ro.toString();
	}

	/**
	 * 获取资产库树结构数据
	 */
	public String getRepositoryTreeData(String wsId, String teamId, String pid, String categorys) {
		ResponseObject ro = ResponseObject.newOkResponse();

		JSONArray result;
		// An empty pid loads the first level with the category filter; otherwise categorys is
		// ignored and the children of pid are returned.
		if (UtilString.isEmpty(pid)) {
			result = PALRepositoryQueryAPIManager.getInstance().getPalRepositoryTreeRoot(uc, wsId, categorys, teamId);
		} else {
			result = PALRepositoryQueryAPIManager.getInstance().getUsedPalRepositoryTreeDataByPidNew(uc, wsId, teamId,
					pid);
		}

		if (result != null) {
			for (int i = 0; i < result.size(); i++) {
				JSONObject obj = result.getJSONObject(i);
				// disabled mirrors isNocheck, so the tree greys out each node the batch operation
				// may not select.
				obj.put("disabled", isNocheck(obj.getString("currId")));
			}
		}

		ro.setData(result);
		return ro.toString();
	}

	private void getAllSubModelsByPid(String wsId, String pid, Set<String> permVersionIds,
			List<PALRepositoryModel> result) {

		// 1. 查询直属子模型
		List<PALRepositoryModel> list = PALRepositoryCache.getAllSubModelsByPid(wsId,pid);

		Set<String> tmp = new HashSet<String>();
		for (PALRepositoryModel model : list) {

			if (permVersionIds.contains(model.getVersionId()) && !tmp.contains(model.getVersionId()) && model.isUse()) {
				// 2. 如果该模型没有被处理过,且在permVersionIds里. 将数据放到结果集中,用于最终查询
				tmp.add(model.getVersionId());
				result.add(model);
			} else {
				// 3. 将该模型作为新的pid,往下再找子模型
				getAllSubModelsByPid(wsId, model.getVersionId(), permVersionIds, result);
			}
		}
	}

	/**
	 * 筛选使用的模型
	 * 
	 * @param list
	 * @return
	 */
	private List<PALRepositoryModel> filter(List<PALRepositoryModel> list) {
		List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
		for (PALRepositoryModel model : list) {
			if (model.isUse()) {
				result.add(model);
			}
		}
		return result;
	}

	/**
	 * 排序, 按照级别 level 和 orderIndex 由小到大进行排序
	 * 
	 * @param list
	 */
	private void sort(List<PALRepositoryModel> list) {

		list.sort((model1, model2) -> {

			Integer level1 = model1.getLevel();
			Integer level2 = model2.getLevel();
			int result = (level1.compareTo(level2));

			if (result == 0) {
				Integer index1 = model1.getOrderIndex();
				Integer index2 = model2.getOrderIndex();
				result = index1.compareTo(index2);
			}

			return result;
		});
	}

	/**
	 * Accepts a client-sent log path only when its canonical parent directory equals the directory
	 * the logs repository gives for this groupValue and that parent's own name. Canonicalising
	 * resolves "..", so ".../x/../y/simpleCreate.log" is judged by folder y. An empty path, a path
	 * with no parent, or an IOException gives false.
	 */
	private boolean isLogFile(String path, String groupValue) {
		if (UtilString.isEmpty(path)) {
			return false;
		}
		try {
			File parent = new File(path).getCanonicalFile().getParentFile();
			if (parent == null) {
				return false;
			}
			DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "logs");
			// The parent folder's name is used as the fileValue key, matching how
			// saveBatchCreateData and saveBatchReplaceData name their log folders.
			DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", groupValue,
					parent.getName());
			return parent.equals(new File(dc.getPath()).getCanonicalFile());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * An id missing from the repository cache counts as not selectable.
	 */
	private boolean isNocheck(String palId) {
		PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
		if (model == null)
			return true;
		return isNocheck(model);
	}

	private boolean isNocheck(PALRepositoryModel model) {
		// A model is checked further only when it is not published, not in approval, not stopped,
		// and its method is not "default"; every other model is not selectable.
		if (!model.isPublish() && !model.isApproval() && !model.isStop() && !"default".equals(model.getMethodId())) {
			// 检查是否含有活动
			String define = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(uc, model.getId());
			// The process definition is fetched by the model's id and parsed with fastjson; its
			// elements decide the result.
			JSONObject definition = JSONObject.parseObject(define);

			// Selectable (false) only when the definition has an "elements" object with zero
			// entries. Example: {"elements":{}} gives false, while {"elements":{"a":{}}} or a
			// definition without "elements" gives true.
			return (definition.containsKey("elements") && definition.getJSONObject("elements").size() == 0) ? false : true;
		} else
			return true;
	}

	/**
	 * 获取下载已上传文件下载路径
	 */
	public String getDownLoadUploadedFileUrl(String fileValue, String fileName) {
		// The DC address (tmp repository, group upload, fileValue, fileName) must match the one
		// used at upload time, or the URL points at no file.
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch",
				"tmp");
		// 获取DC仓库服务
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "upload", fileValue, fileName);
		String downloadURL = dc.getDownloadURL() + "&isInline=false";
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", downloadURL);
		return ro.toString();
	}

	/**
	 * 删除已上传文件
	 * 
	 * @param fileValue
	 * @param fileName
	 * @return
	 */
	public String deleteUploadedFileUrl(String fileValue, String fileName) {
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch",
				"tmp");
		// 获取DC仓库服务
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "upload", fileValue, fileName);
		// Resolves the same DC address as the download method, so the file removed is the one the
		// page uploaded under this fileValue.
		UtilFile file = new UtilFile(dc.getFilePath());
		file.delete();

		return ResponseObject.newOkResponse().toString();
	}

	/***
	 * 根据模板类型验证模板数据
	 * 
	 */
	public String checkProcessData(String wsId, String teamId, String type, String fileValue, String fileName,
			String methodCategory) {

		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch",
				"tmp");
		// 获取DC仓库服务
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "upload", fileValue, fileName);

		// The checks below run in a fixed order: existence, then extension, then content
		// validation for the given type.
		File file = new File(dc.getFilePath());

		ResponseObject ro = null;
		// 1. 是否存在
		if (!file.exists()) {
			ro = ResponseObject.newErrResponse("上传文件不存在");
			return ro.toString();
		}
		// 2. 格式是否正确
		int dotIndex = fileName.lastIndexOf(".");
		// Only the suffix after the last dot counts, and the comparison is case-sensitive.
		// "plan.v2.xlsx" passes, while "plan.XLSX" and "plan" (no dot, dotIndex -1) are rejected.
		if (dotIndex < 0 || !(".xlsx").equals(fileName.substring(dotIndex))) {
			ro = ResponseObject.newErrResponse("上传文件格式不正确，请上传xlsx文件");
			return ro.toString();
		}
		// 检查结果
		if ("processList".equals(type)) {
			// 检查流程模板数据
			return new ValidProcessExcel(uc).checkProcessList(file, wsId, methodCategory).toString();
		} else if ("shapeList".equals(type)) {
			// 检查模型模板数据
			return new ValidShapeExcel().checkShapeList(uc, file, wsId, teamId, methodCategory).toString();
		}
		// Any other type passes with OK after only the existence and extension checks.
		return ResponseObject.newOkResponse().toString();
	}

	/**
	 * 批量新建数据保存
	 * 
	 */
	public String saveBatchCreateData(String param, String methodCategory) {
		// param is the JSON body from the page; its type chooses the importer, and the whole
		// object is handed to it.
		JSONObject object = JSONObject.parseObject(param);
		String type = object.getString("type");
		String simpleLogName = "simpleCreate.log";
		String fullLogName = "fullCreate.log";
		String logId = UUIDGener.getUUID();
		String logPath = "";
		// 生成自定义存储路径
		String fileValue = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + uc.getUID();
		if ("processList".equals(type)) {
			fileValue = "process-" + fileValue;
		}
		if ("shapeList".equals(type)) {
			fileValue = "shape-" + fileValue;
		}
		// Logs go into the logs repository under group "create", the only group whose folders
		// queryBatchCreateLog will read.
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "logs");
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "create", fileValue);
		String dirPath = dc.getPath();
		File dir = new File(dirPath);
		// The folder must exist before the two log files are created inside it.
		dir.mkdirs();

		File simpleLogFile = new File(dirPath, simpleLogName);
		try {
			// createNewFile leaves an existing file untouched, so a folder reused within the same
			// second keeps its earlier content.
			simpleLogFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		File fullLogFile = new File(dirPath, fullLogName);
		try {
			fullLogFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 获得返回的日志地址
		logPath = simpleLogFile.getPath();

		// The import runs on its own thread so this request returns at once. The importer writes
		// to both log files and receives logId, which the poll method uses to look up the job in a
		// cache.
		if ("processList".equals(type)) {
			new Thread(() -> {
				new ImportProcessExcel().execute(uc, object, simpleLogFile, fullLogFile, logId, methodCategory);
			}).start();
		}
		if ("shapeList".equals(type)) {
			new Thread(() -> {
				new ImportShapeExcel().execute(uc, object, simpleLogFile, fullLogFile, logId, methodCategory);
			}).start();

		}

		// The client keeps logId and path and passes them back to queryBatchCreateLog for polling
		// and for the download.
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("type", type);
		ro.put("logId", logId);
		ro.put("path", logPath);
		ro.put("fileValue", "fileValue");
		ro.put("endLog", "**建议拷贝本次输出日志做备忘");

		return ro.toString();
	}

	/**
	 * 查询批量新建日志内容
	 * 
	 * @param type
	 * @param logId
	 * @param path
	 * @return
	 */
	public String queryBatchCreateLog(String type, String logId, String path, String timer) {
		// Content is read only when path passes isLogFile for group "create" and the file exists;
		// otherwise the response carries empty content and the timer unchanged.
		String content = "";
		if (isLogFile(path, "create") && new File(path).exists()) {
			if ("processList".equals(type)) {
				// Timer is cleared when no cache entry exists for logId. Process jobs are looked
				// up in LogRealTimeCountCache and shape jobs in BatchCache.
				if (LogRealTimeCountCache.getCache().get(logId) == null) {
					timer = "";
				}
			} else if ("shapeList".equals(type)) {
				if (BatchCache.getCache().get(logId) == null) {
					timer = "";
				}
			}

			content = LogUtil.getLogContent(new File(path));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("content", content);
		ro.put("timer", timer);
		return ro.toString();
	}

	/**
	 * 查询日志
	 * 
	 */
	public String queryBatchCreateLog(String path, String type) {
		// Copies a create log into a fresh temporary DC folder under a readable name, then returns
		// that file's download URL.
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "logs"); // OS中LOG的自定义仓库
		// 获取导出的仓库服务
		String id = UUIDGener.getUUID(); // DC的key值每次都重新生成
		// Each call gets a new UUID folder, so repeated downloads do not overwrite one another.
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "tmp", id);
		// 获取实际导出的文件对象
		String fileName = "";
		if ("processList".equals(type)) {
			fileName = "批量创建流程清单";
		}

		if ("shapeList".equals(type)) {
			fileName = "批量创建模型结构";
		}

		// For processList the name becomes "批量创建流程清单_<user>_yyyyMMdd.log". An unknown type leaves
		// the prefix empty, giving "_<user>_yyyyMMdd.log".
		fileName = fileName + "_" + uc.getUserName() + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ ".log";
		// The copy happens only for a path inside a create log folder. Otherwise, or if the copy
		// fails, the URL below still names a file that was never written.
		if (isLogFile(path, "create")) {
			try {
				UtilFile.copyFile(new File(path), new File(dc.getPath(), fileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DCContext downloadDc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "tmp", id, fileName);
		// 获得下载地址
		String url = downloadDc.getDownloadURL();
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", url + "&isInline=false");
		return ro.toString();
	}

	/**
	 * 获取批量替换中流程结构树节点数据,直接查询process路径下的数据即可
	 */
	public String getBatchReplaceProcessTree(String wsId, String teamId, String pid) {
		// Children of pid within the "process" category.
		JSONArray result = PALRepositoryQueryAPIManager.getInstance()
				.getSubRepositoryListByPid(uc, "process", wsId, teamId, pid);
		// 展开第一层
		for (int i = 0; i < result.size(); i++) {
			JSONObject object = result.getJSONObject(i);
			// Only the node whose id is "process" is flagged open.
			if ("process".equals(object.getString("id"))) {
				object.put("open", true);
			}
		}
		// 如果是根目录，放入所有的顶层子目录
		if (UtilString.isEmpty(pid)) {
			// At the root, the children of "process" are appended after the root entries, so they
			// appear without a second request.
			result.addAll(PALRepositoryQueryAPIManager.getInstance().getSubRepositoryListByPid(uc,
					"process", wsId, teamId, "process"));
		}

		return result.toString();
	}

	/**
	 * 根据筛选条件查询结果
	 * 
	 * @param conditionData
	 * @return
	 * 
	 */
	public String queryBatchReplaceCodintionResultData(String conditionData) {
		ResponseObject ro = ResponseObject.newOkResponse();
		// 根据筛选条件获取结果集
		JSONArray result = new FilterReplaceProcess(uc).queryReplaceCoditionResult(conditionData);
		// The filtering itself is done by FilterReplaceProcess; this method only wraps its array
		// under "data".
		ro.put("data", result);
		return ro.toString();
	}

	/**
	 * 保存批量替换数据
	 * 
	 * @param param
	 * @return
	 * 
	 */
	public String saveBatchReplaceData(String param) {
		// Same layout as saveBatchCreateData, but with one log file, group "replace", and type
		// values "file" or "shape".
		JSONObject object = JSONObject.parseObject(param);
		String type = object.getString("type");
		String simpleLogName = "simpleReplace.log";
		String logId = UUIDGener.getUUID();
		String logPath = "";

		// 生成自定义存储路径
		String fileValue = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + "-" + uc.getUID();
		if ("file".equals(type)) {
			fileValue = "process-" + fileValue;
		}
		if ("shape".equals(type)) {
			fileValue = "shape-" + fileValue;
		}
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "logs");
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "replace", fileValue);
		String dirPath = dc.getPath();
		File dir = new File(dirPath);
		dir.mkdirs();

		File simpleLogFile = new File(dirPath, simpleLogName);
		try {
			simpleLogFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// 获得返回的日志地址
		logPath = simpleLogFile.getPath();
		// The thread is named with the user id and name, so a running replace job can be
		// identified in thread dumps.
		new Thread(() -> {
			new ReplaceProcessSave(uc).execute(object, simpleLogFile, logId);
		}, "batchReplace-" + uc.getUID() + "-" + uc.getUserName()).start();

		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("type", type);
		ro.put("logId", logId);
		ro.put("path", logPath);
		ro.put("fileValue", "fileValue");
		ro.put("endLog", "**建议拷贝本次输出日志做备忘");

		return ro.toString();
	}

	/**
	 * 批量替换中查询日志
	 * 
	 * @param path
	 * @return
	 */
	public String queryBatchReplaceLog(String path, String type) {
		// Mirrors the create log download, but accepts only paths in a replace log folder and
		// picks the name prefix from "file" or "shape".
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.batch", "logs"); // OS中LOG的自定义仓库
		// 获取导出的仓库服务
		String id = UUIDGener.getUUID(); // DC的key值每次都重新生成
		DCContext dc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "tmp", id);
		// 获取实际导出的文件对象
		String fileName = "";
		if ("file".equals(type)) {
			fileName = "批量替换文件特性";
		}

		if ("shape".equals(type)) {
			fileName = "批量替换文件形状特性";
		}

		fileName = fileName + "_" + uc.getUserName() + "_" + new SimpleDateFormat("yyyyMMdd").format(new Date())
				+ ".log";
		if (isLogFile(path, "replace")) {
			try {
				UtilFile.copyFile(new File(path), new File(dc.getPath(), fileName));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		DCContext downloadDc = new DCContext(uc, dcProfile, "com.evvalio.apps.coe.pal.batch", "tmp", id, fileName);
		// 获得下载地址
		String url = downloadDc.getDownloadURL();
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("url", url + "&isInline=false");
		return ro.toString();
	}

	/**
	 * 批量替换中查询日志内容
	 * 
	 * @param type
	 * @param logId
	 * @param path
	 * @return
	 */
	public String queryBatchReplaceLog(String type, String logId, String path, String timer) {
		// Unlike the create poll, both replace types are looked up in BatchCache, so type is not
		// consulted.
		String content = "";
		if (isLogFile(path, "replace") && new File(path).exists()) {

			if (BatchCache.getCache().get(logId) == null) {
				timer = "";
			}

			content = LogUtil.getLogContent(new File(path));
		}
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("content", content);
		ro.put("timer", timer);
		return ro.toString();
	}

	/**
	 * 获取批量替换中所有的活动的方法选项
	 * 
	 * @param type
	 * @param palId
	 * @return
	 * 
	 */
	public String getBatchReplaceActiveMethod(String type, String palId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		JSONArray result = new JSONArray();
		// With an empty palId, every method of the "process" category is offered, dropping folder
		// methods when type is "shape". Otherwise only the method of the given model is offered.
		if (UtilString.isEmpty(palId)) {
			List<PALMethodModel> list = PALMethodCache.getPALMethodModelListByMethod("process");
			for (PALMethodModel model : list) {
				JSONObject methodObj = new JSONObject();
				methodObj.put("value", model.getId());
				// The label is the i18n text from the pal resource, keyed by method id.
				methodObj.put("label", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getId()));
				JSONObject icon = PALMethodManager.getInstance().getPALMethodIconById(model.getId());
				methodObj.put("icon", icon);
				if ("shape".equals(type)) { // 如果替换的是模型, 则需要去除文件夹
					if (!model.isFolder()) {
						result.add(methodObj);
					}
				} else {
					result.add(methodObj);
				}

			}
		} else {
			PALRepositoryModel model = PALRepositoryCache.getCache().get(palId);
			JSONObject methodObj = new JSONObject();
			methodObj.put("value", model.getMethodId());
			methodObj.put("label", I18nRes.findValue("com.evvalio.apps.coe.pal", model.getMethodId()));
			JSONObject icon = PALMethodManager.getInstance().getPALMethodIconById(model.getMethodId());
			methodObj.put("icon", icon);
			result.add(methodObj);
		}
		ro.put("methodOpts", result);
		return ro.toString();
	}

	/**
	 * 批量替换获取所有属性配置表
	 * 
	 * @param wsId
	 * @param type
	 * @param methodId
	 * @return
	 * 
	 */
	public String getBatchReplaceAttributeTreeData(String wsId, String type, String methodId) {
		ResponseObject ro = ResponseObject.newOkResponse();
		List<PALMethodAttributeModel> list = null;
		// "file" reads file-level attributes; any other type reads shape attributes.
		if ("file".equals(type)) {
			list = PALRepositoryAPIManager.getInstance().getValidAndUseAttributeModels(wsId, methodId);
		} else {
			list = CoeDesignerShapeAPIManager.getInstance().getAllValidAndUseShapeAttributeModels(wsId, methodId);
		}

		PALMethodModel methodModel = PALMethodCache.getPALMethodModelById(methodId);
		// An unknown methodId ends with an error response before any grouping is done.
		if (methodModel == null) {
			return ResponseObject.newErrResponse("查询失败").toString();
		}
		List<PALMethodAttributeGroupModel> groups = methodModel.getGroup();
		JSONArray result = new JSONArray();
		// Builds a two-level tree. Each method group becomes a node holding the used attributes
		// whose groupPath equals the group name, in the method's group order. Example: group
		// "base" with attribute a (used) and attribute b (unused) gives one group node whose only
		// child is a.
		for (PALMethodAttributeGroupModel group : groups) {
			JSONArray attrArr = new JSONArray();
			for (PALMethodAttributeModel attrModel : list) {
				if (attrModel.getGroupPath().equals(group.getName()) && attrModel.getUse()) {
					// 属性节点
					JSONObject attrObj = new JSONObject();
					attrObj.put("label", attrModel.getNewTitle());
					attrObj.put("id", attrModel.getKey());
					attrObj.put("open", false);
					attrObj.put("iconCode", "&#xe705;");
					attrObj.put("iconColor", "8E8E8E");
					attrObj.put("attrType", attrModel.getType());
					attrObj.put("ref", attrModel.getRef());
					// For relation and awsorg attributes, ref is parsed into a JSON object that
					// replaces the raw string; other types keep ref as text.
					if ("relation".equals(attrModel.getType()) || "awsorg".equals(attrModel.getType())) {
						attrObj.put("ref", JSON.parseObject(attrModel.getRef()));
					}
					attrObj.put("type", "attr");
					attrArr.add(attrObj);
				}
			}
			// Groups with no matching attribute are left out of the tree.
			if (attrArr.size() > 0) {
				JSONObject groupObj = new JSONObject();
				groupObj.put("label", group.getDesc());
				groupObj.put("id", group.getName());
				groupObj.put("iconCode", "&#xe621;"); // 文件夹
				groupObj.put("iconColor", "#FFB718"); // 文件夹
				groupObj.put("open", true);
				groupObj.put("type", "group");
				groupObj.put("attrType", "");
				groupObj.put("ref", "");
				groupObj.put("children", attrArr);
				result.add(groupObj);

			}
		}
		ro.setData(result);
		return ro.toString();
	}
}
