/*
 * Manages the logs of one import run, made up of four log files on disk and a database log record.
 * The constructor creates a fresh log id and a per-run directory named with the current time and
 * user UID, and creates the info, full, warning and error files. The append methods then write a
 * message to one or several of these files through LogUtil. createLogModel inserts the database
 * record as running, and getLogResultStatus, updateErrLog and updateLog then read or change the
 * record whose id is this instance's logId.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import com.evvalio.apps.coe.pal.datamigration.constant.Constant;
import com.evvalio.apps.coe.pal.datamigration.log.dao.LogDao;
import com.evvalio.apps.coe.pal.datamigration.log.model.LogModel;
import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.UUIDGener;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WordLogUtil {	
	
	/**
	 * 用户上下文
	 */
	private UserContext uc;
	/**
	 * 日志ID
	 */
	private String logId;
	
	/**
	 * 日志文件地址
	 */
	private String logPath;
	
	private File infoLogFile;
		
	private File warnLogFile;
	
	private File errorLogFile;
	
	private File fullLogFile;
	/**
	 * 导入文件地址
	 */
	private String filePath;
	/**
	 * 导入文件名称
	 */
	private String fileName;
	
	public WordLogUtil(UserContext userContext) {
		uc = userContext;
		logId = UUIDGener.getUUID();
		// The timestamp has second resolution, so two runs by the same user within one second
		// resolve to the same directory and append to the same files.
		String fileValue = "AttrtibuteImported-" + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + "--" + userContext.getUID();
		/**创建或者获取服务器目录*/
		DCPluginProfile dcProfile = DCProfileManager.getDCProfile("com.evvalio.apps.coe.pal.datamigration", "migration");
		DCContext dc = new DCContext(userContext,dcProfile,"com.evvalio.apps.coe.pal.datamigration","log",fileValue);
		String dirPath = dc.getPath();
		File file = new File(dirPath);
		if(!file.exists()) {
			file.mkdirs();
		}
		// Files that already exist are kept, not truncated; if a creation fails, the exception is
		// only printed and the files after it in this block remain null.
		try {
			infoLogFile = new File(dirPath, "simpleImport.log");
			if (!infoLogFile.exists())
				infoLogFile.createNewFile();
			fullLogFile = new File(dirPath, "fullImport.log");
			if (!fullLogFile.exists())
				fullLogFile.createNewFile();
			warnLogFile = new File(dirPath, "warningImport.log");
			if (!warnLogFile.exists())
				warnLogFile.createNewFile();
			errorLogFile = new File(dirPath, "errorImport.log");
			if (!errorLogFile.exists())
				errorLogFile.createNewFile();
				
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The database record points at the full log, which also receives info, warning and error
		// messages from the combined append methods.
		logPath = fullLogFile.getPath();
	}
	
	/**基础日志-只输出info信息*/
	public void appendInfoLog(String content) {
		LogUtil.appendLog(content, infoLogFile);
	}
		
	/**所有日志，包括info、warn、error*/
	public void appendFullLog(String content) {
		LogUtil.appendLog(content, fullLogFile);
	}

	/**error日志*/
	public void appendErrorLog(String content) {
		LogUtil.appendLog(content, errorLogFile);
	}

	/**warn日志*/
	public void appendWarnLog(String content) {
		LogUtil.appendLog(content, warnLogFile);
	}
	/**
	 * @param content 向simpleImport和fullImport输出info日志
	 */
	public void appendAllAndInfoLog(String content) {
		LogUtil.appendLog(content, fullLogFile, infoLogFile);
	}

	/**
	 * @param content 记录fullImport和warningImport的warn日志
	 */
	public void appendAllAndWarnLog(String content) {
		LogUtil.appendLog(content, fullLogFile, warnLogFile);
	}
		
	/**
	 * @param content 记录fullImport和errorImport的error日志
	 */
	public void appendAllAndErrorLog(String content) {
		LogUtil.appendLog(content, fullLogFile, errorLogFile);
	}
	
	/**
	 * @param content 记录所有日志
	 */
	public void appendAllLog(String content) {
		LogUtil.appendLog(content, infoLogFile, fullLogFile, warnLogFile, errorLogFile);
	}
	
	/**
	 * createLogModel：创建并记录日志
	 * @param id 日志ID
	 * @param fileName 文件名称
	 * @param filePath 文件路径
	 * @param createDate 创建时间
	 */
	public void createLogModel(String id, String wsId, String fileName, String filePath, Timestamp createDate) {
		// The record's id comes from the id parameter, not from logId, while the status and update
		// methods below address logId, so they only reach this record when id equals getLogId() or
		// setLogId is called with it; start date equals creation date and the status starts as
		// running.
		LogModel model = new LogModel();
		model.setId(id);
		model.setWsId(wsId);
		model.setFileName(fileName);
		model.setFilePath(filePath);
		model.setLogPath(logPath);
		model.setCreateUser(uc.getUID());
		model.setCreateUserName(uc.getUserName());
		model.setCreateDate(createDate);
		model.setStartDate(createDate);
		model.setResultStatus(Constant.LOG_RESULT_StATUS_RUN);
		model.setMainInfo("导入进行中");
		LogUtil.createLog(model);
	}
	
	/**
	 * Reads the status back from the stored record, so it reflects changes made through
	 * updateErrLog or updateLog.
	 */
	public int getLogResultStatus() {
		return LogUtil.queryLog(logId).getResultStatus();
	}
	
	/**
	 * updateErrLog：记录错误并更新日志
	 */
	public void updateErrLog(String logFileMsg, String logDbMsg) {
		// Writes the file message to the full and error logs, then marks the record as error with
		// the current time as its end time; the file message and the database message can differ.
		appendAllAndErrorLog(logFileMsg);
		LogUtil.updateLog(logId, new Timestamp(System.currentTimeMillis()), Constant.LOG_RESULT_StATUS_ERROR, logDbMsg);
	}
	
	/**
	 * updateLog：更新日志
	 * @param endDate 结束时间
	 * @param mainInfo 描述信息
	 * @param resultType 日志结果类型
	 */
	public int updateLog(Timestamp endDate, int resultType, String mainInfo) {
		// Updates the record through LogDao directly and returns the int that update reports.
		return new LogDao().update(logId, endDate, resultType, mainInfo);
	}
	
	/**
	 * takeTime：获取时间差
	 */
	public String takeTime(long startTime, long endTime) {
		// Durations above 60000 ms are shown in whole minutes and those above 1000 ms in whole
		// seconds, truncated by integer division: 125000 ms gives "[2]分钟", exactly 60000 ms gives
		// "[60]秒", and exactly 1000 ms gives "[1000]毫秒"; a negative difference falls to the
		// millisecond branch.
		long time = endTime - startTime;
		String timeMsg = "";
		if (time > 60000) {
			timeMsg = "[" + time / 1000 / 60 + "]分钟";
		} else if (time > 1000) {
			timeMsg = "[" + time / 1000 + "]秒";
		} else {
			timeMsg = "[" + time + "]毫秒";
		}
		return timeMsg;
	}
	
	public String getLogId() {
		return logId;
	}

	public void setLogId(String logId) {
		this.logId = logId;
	}

	public String getLogPath() {
		return logPath;
	}

	public void setLogPath(String logPath) {
		this.logPath = logPath;
	}
	
	public File getInfoLogFile() {
		return infoLogFile;
	}

	public void setInfoLogFile(File infoLogFile) {
		this.infoLogFile = infoLogFile;
	}

	public File getWarnLogFile() {
		return warnLogFile;
	}

	public void setWarnLogFile(File warnLogFile) {
		this.warnLogFile = warnLogFile;
	}

	public File getErrorLogFile() {
		return errorLogFile;
	}

	public void setErrorLogFile(File errorLogFile) {
		this.errorLogFile = errorLogFile;
	}

	public File getFullLogFile() {
		return fullLogFile;
	}

	public void setFullLogFile(File fullLogFile) {
		this.fullLogFile = fullLogFile;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}
