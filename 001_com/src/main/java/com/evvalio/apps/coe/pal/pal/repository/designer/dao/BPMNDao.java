/*
 * Reads and writes BPMN designer models through BPMNFile and keeps PALDesignerFileCache in step
 * with each read and write. store writes the files, records a process check log unless an app
 * property turns it off, caches the model and records its UUID in CoeDesignerImageCache; get reads
 * definition and draw files, falls back to a draw template and caches the result. The storer field
 * is replaced on every store, get and restore call, and createHistoryFile works with whichever
 * helper the last of those calls left there.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.dao;

import com.evvalio.apps.coe.pal.pal.repository.dao.CoeProcessLevelDaoFacotory;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerImageCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.PALDesignerFileCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.constant.CoeDesignerConstant;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.BPMNFile;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFileComparator;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.file.helper.CoeFileFilter;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BPMNModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.bpmn.engine.cache.ProcessDefCache;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 
 * bpmn文件操作dao ：需要序列化 可调用基类另一个帮助类 BPMNModel ，JSONOBJECT
 */

public class BPMNDao {

	/**
	 * BPMN文件操作（存储，删除，更新，恢复）帮助类
	 */
	protected BPMNFile storer;

	/**
	 * 更新BPMN模型
	 */
	public int store(BaseModel model) {
		// Only BPMNModel instances are accepted; any other BaseModel throws ClassCastException
		// here.
		BPMNModel bpmnModel = (BPMNModel) model;
		storer = new BPMNFile(bpmnModel);
		BPMNFile bpmnM=storer;
		// The file is written first, so logging and both cache updates happen only after store
		// returns without an exception.
		bpmnM.store();
		//记录任务流程检查日志
		recordBpmnProcessLog(bpmnM);
		// 存入缓存
		PALDesignerFileCache.getCache().put(model);
		//保存流程定义关联表
		CoeDesignerImageCache.getCache().put(model.getUUID(), model.getUUID());
		// Success is returned whenever no exception escapes; this method has no failure return
		// path.
		return CoeDesignerConstant.MESSAGES_SAVE_SUCCESS;
	}
	private void recordBpmnProcessLog(final BPMNFile bpmnM) {
		//是否记录
		String isRecordLog=SDK.getAppAPI().getProperty("com.evvalio.apps.coe.pal", "IS_RECORD_PROCESS_LOG");
		// A missing or empty property counts as "1", so logging is on by default and any other
		// value, e.g. "0", turns it off.
		if(UtilString.isEmpty(isRecordLog)){
			isRecordLog="1";
		}
		if("1".equals(isRecordLog)){
			bpmnM.recordBpmnProcessLog();
		}
	}

	/**
	 * 获取JSONArray数据
	 * 
	 * @param definition
	 *            测试json数据
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	private JSONArray getJsonFile(String definition) {
		// 列出输出JSON
		@SuppressWarnings("unchecked")
		List<JSONObject> list = ShapeUtil.getShapeJsonToJsonObject(definition);
		// Serializing the list and parsing it back yields a fastjson JSONArray of the shape
		// objects.
		return JSONArray.parseArray(JSON.toJSONString(list));
	}

	/**
	 * 单线程创建历史记录文件
	 * 
	 * @param model
	 */
	private void createHistoryFile(BaseModel model) {
		// 判断是否存在
		boolean isExist = storer.isExist("");
		// A history copy is made only when storer reports an existing file, so storer must already
		// have been set by a store, get or restore call.
		if (isExist) {
			// 是否需要缓存其中一份的配置
			BPMNModel runHistoryModel = new BPMNModel();
			runHistoryModel.setDefinition(model.getDefinition());
			runHistoryModel.setUpdateTime(model.getUpdateTime());
			runHistoryModel.setDraw(model.getDraw());
			runHistoryModel.setCreateHistory(false);
			runHistoryModel.setMethodId(model.getMethodId());
			runHistoryModel.setPath(model.getPath());
			runHistoryModel.setType(model.getType());
			runHistoryModel.setUUID(model.getUUID());
			// The new version is the recorded history maximum plus one, e.g. 4 becomes 5, and it
			// is saved back before the file write starts.
			runHistoryModel.setVer(CoeProcessLevelDaoFacotory.createCoeProcessLevel()
					.getHistoryMaxVersion(model.getUUID()) + 1);
			CoeProcessLevelDaoFacotory.createCoeProcessLevel().saveHistoryMaxVersion(runHistoryModel.getUUID(),
					runHistoryModel.getVer());
			final BPMNFile historyStorer = new BPMNFile(runHistoryModel);
			// The model is cached on the calling thread while the file is written on a new one, so
			// the cache can hold the version before its file exists.
			PALDesignerFileCache.getCache().put(runHistoryModel);
			// 创建历史记录
			new Thread(new Runnable() {

				@Override
				public void run() {
					// 创建历史记录
					historyStorer.store();
				}
			}).start();
		}

	}

	/**
	 * 获取BPMN文件
	 * 
	 * @return
	 */
	public BPMNModel get(String uuid, int ver) {
		BPMNModel model = null;
		String define = "";
		String draw = "";
		if (model == null) {
			// Builds the model for this UUID and version, then reads its files through a fresh
			// helper; the cache is not consulted first.
			model = CoeDesignerUtil.createBPMNModel(uuid, ver);
			storer = new BPMNFile(model);
			// 获取定义数据
			define = storer.readDefinition();
			// 获取绘图标识
			draw = storer.readDraw();
			// An empty or missing definition returns null and caches nothing.
			if (define == null || "".equals(define)) {
				return null;
			} else {
				// 赋值
				model.setDefinition(define);
				// A missing draw file falls back to the template for this UUID.
				if (draw == null || "".equals(draw)) {
					model.setDraw(CoeDesignerUtil.getTemplateOfDraw(uuid));
				} else {
					model.setDraw(draw);
				}
				// 缓存起来
				PALDesignerFileCache.getCache().put(model);
			}

		}
		return model;
	}

	/**
	 * 恢复配置,同运行时配置
	 * 
	 * @param model
	 * @return
	 */
	public int restore(BaseModel model) {
		int answer = 0;
		// The cache is updated before the file restore runs, so it changes whatever restore
		// reports; that report is returned as is.
		PALDesignerFileCache.getCache().put(model);
		storer = new BPMNFile((BPMNModel) model);
		answer = storer.restore();
		return answer;
	}

	/**
	 * 删除文件
	 * 
	 * @param uuid
	 * @return
	 */
	public BPMNModel delete(String uuid, int ver) {
		// Removes the version from the cache only; no files are read or deleted here.
		return (BPMNModel) PALDesignerFileCache.getCache().pop(uuid, ver);
	}

	/**
	 * 获取历史版本的最大版本号
	 * 
	 * @param model
	 * @return
	 */
	protected int getHistoryVersionMaxNo(BPMNModel model) {
		BPMNModel runHistoryModel = new BPMNModel();
		// 文件名
		String runHistoryName = "";
		// 最新的运行历史文件
		File runHistoryFile = null;
		int maxVer = 0;
		//得到文件目录路径
		String path = model.getPath();
		UtilFile utilF = new UtilFile(path);
		File[] historyFiles = null;
		// The platform decides which history filter is used and how the version is parsed from the
		// newest file name.
		if(CoeDesignerConstant.DESIGNER_METHOD_PALTFORM_AWS.equals(model.getPlatform())){//读取方法创建的继承文件
			historyFiles = utilF.listFiles((new CoeFileFilter()).new HistoryOfShareFilter());
			List<File> listFiles = null;
			if (historyFiles == null || historyFiles.length == 0) {
				// 没有运行历史的最新版本默认设置为0 ,初始化该版本
				return 0;
			}
			listFiles = Arrays.asList(historyFiles);
			// Sorting with the descending version comparator puts the newest history file at index
			// 0.
			Collections.sort(listFiles, new CoeFileComparator.COEFileVersionDESC());
			runHistoryFile = listFiles.get(0);
			if (runHistoryFile == null) {
				return 0;
			}
			runHistoryName = runHistoryFile.getName();
			String patternStr="link_[a-z0-9]*_[a-z0-9]*_[0-9]+";
			// Only names shaped like link_ab12_cd34_7 (lowercase letters or digits in the middle
			// parts, digits at the end) yield a version, here 7; any other name gives 0.
			if(Pattern.matches(patternStr, runHistoryName)){
				maxVer=Integer.parseInt(runHistoryName.substring(runHistoryName.lastIndexOf("_") + 1));
			}else{
				maxVer=0;
			}
			// The real path comes from the app id of the process definition in ProcessDefCache and
			// the definition id.
			String realPath=CoeDesignerUtil.getBpmnPath(ProcessDefCache.getInstance().getModel(model.getProcessDefId()).getAppId(), model.getProcessDefId());
			runHistoryModel.setRealPath(realPath);
			runHistoryModel.setType(CoeDesignerConstant.DESIGNER_TYPE_BPMN);
			runHistoryModel.setUpdateTime(model.getUpdateTime());
				
		}else{
			historyFiles = utilF.listFiles((new CoeFileFilter()).new HistoryFilter());
			List<File> listFiles = null;
			if (historyFiles == null || historyFiles.length == 0) {
				// 没有运行历史的最新版本默认设置为0 ,初始化该版本
				return 0;
			}
			listFiles = Arrays.asList(historyFiles);
			Collections.sort(listFiles, new CoeFileComparator.COEFileVersionDESC());
			runHistoryFile = listFiles.get(0);
			if (runHistoryFile == null) {
				return 0;
			}
			runHistoryName = runHistoryFile.getName();
			// A name without an underscore gives 0; otherwise the text after the last underscore
			// is parsed, e.g. uuid_12 gives 12, and a non-numeric tail throws
			// NumberFormatException.
			if (runHistoryName.indexOf("_") == -1) {
				maxVer = 0;
			} else {
				// 获取版本号
				maxVer = Integer.parseInt(runHistoryName.substring(runHistoryName.lastIndexOf("_") + 1));
			}
		}
		// 保存历史版本记录到数据库中
		CoeProcessLevelDaoFacotory.createCoeProcessLevel().saveHistoryMaxVersion(model.getUUID(), maxVer);
		// Paths that reach here have persisted maxVer; the early returns of 0 persist nothing.
		return maxVer;
	}

	
	/**
	 * 获取当前运行的文件,DB中获取
	 * @param model
	 * @return
	 */
	protected BaseModel getRunHistoryOfDB(BPMNModel model) {
		// Rebuilds the newest history version from files named after the version recorded in the
		// database, rather than by scanning the folder.
		BPMNModel runHistoryModel = new BPMNModel();
		PALRepositoryModel plModel = CoeProcessLevelDaoFacotory.createCoeProcessLevel()
				.getInstance(model.getUUID());
		String maxHistoryVer;
		// 最新的运行历史文件
		String fileName = "";
		// 版本模型为空,返回空
		if (plModel == null) {
			// With no level record for the UUID, null is returned and nothing is cached.
			return null;
		} else {
			maxHistoryVer = plModel.getHistoryMaxVersion();
			// 最新的文件.定义文件和绘图标识
			fileName = model.getUUID() + "_" + maxHistoryVer;
			// Files are named UUID_version under the model path, with the draw file adding .draw,
			// e.g. abc_3 and abc_3.draw.
			UtilFile defineFile = new UtilFile(model.getPath() + fileName);
			// 绘图标识文件
			UtilFile drawFile = new UtilFile(model.getPath() + fileName + CoeDesignerConstant.FILE_DRAW_POSTFIX);
			// 是否需要缓存其中一份的配置
			runHistoryModel.setCreateHistory(false);
			runHistoryModel.setDefinition(defineFile.readStrUTF8());
			runHistoryModel.setDraw(drawFile.readStrUTF8());
			runHistoryModel.setMethodId(model.getMethodId());
			runHistoryModel.setPath(model.getPath());
			runHistoryModel.setType(CoeDesignerConstant.DESIGNER_TYPE_BPMN);
			runHistoryModel.setUpdateTime(model.getUpdateTime());
			runHistoryModel.setUUID(model.getUUID());
			// 设置版本号
			runHistoryModel.setVer(Integer.parseInt(maxHistoryVer));
		}
		// Cached under the UUID and the database version, so a later PALDesignerFileCache.get for
		// that version finds this model.
		PALDesignerFileCache.getCache().put(runHistoryModel);
		return runHistoryModel;
	}
}
