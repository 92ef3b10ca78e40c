/*
 * Runs report-generation tasks: it resolves a registered generator profile, keeps each task's
 * wizard JSON in config.txt under the task's folder in the generator app's output file store, and
 * invokes the generator class by reflection. The task row moves to state 1 while running and then
 * to 2 on success or 3 on error, with begin and end times written through OutputTask.update.
 * startTask runs this on a daemon thread, while startTaskAndReturnResult and reGennerReport run it
 * on the caller's thread. Wizard data must be saved before a run, since execute reads it back from
 * the task folder.
 */
package com.evvalio.apps.coe.pal.pal.output;

import com.evvalio.apps.coe.pal.pal.output.dao.OutputTask;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppManager;
import com.evvalio.apps.coe.pal.pal.output.extend.OutputAppProfile;
import com.evvalio.apps.coe.pal.pal.output.model.OutputTaskModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.DispatcherRequest;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.ClassReflect;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilFile;
import com.evvalio.exception.AWSException;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

/**
 * 报告生成任务的执行：任务目录为报告App的output文件库下 wsId/taskId，向导数据存config.txt，日志存log/log.txt；
 * 生成器类（generClass）的execute(OutputTaskModel, String wizardJsonData, DCContext)在任务目录中生成文档
 */
public class OutputAPIManager {

	private static final String CONFIG_FILE = "config.txt";

	/**
	 * Eager singleton; the class keeps no per-call state in fields, so all callers share one
	 * instance.
	 */
	private static final OutputAPIManager INSTANCE = new OutputAPIManager();

	public static OutputAPIManager getInstance() {
		return INSTANCE;
	}

	/**
	 * An unregistered profile ID fails fast with an AWSException instead of returning null.
	 */
	private OutputAppProfile profile(String profileId) {
		OutputAppProfile profile = OutputAppManager.getProfile(profileId);
		if (profile == null) {
			throw new AWSException("报告生成器未注册[" + profileId + "]");
		}
		return profile;
	}

	/**
	 * The file context is the generator app's "output" store with wsId and taskId as the levels
	 * below it, so each task gets its own folder.
	 */
	private DCContext taskContext(UserContext uc, String wsId, String taskId, String profileId) {
		String appId = profile(profileId).getAppContext().getId();
		return new DCContext(uc, DCProfileManager.getDCProfile(appId, "output"), appId, wsId, taskId);
	}

	/**
	 * 任务目录
	 */
	public UtilFile getFilePath(String wsId, String taskId, String profileId) {
		// Computing the path needs no user, so null is passed as the user context.
		return new UtilFile(taskContext(null, wsId, taskId, profileId).getPath());
	}

	public void saveWizardJsonData(String wsId, String taskId, String profileId, String wizardJsonData) {
		// Overwrites any existing config.txt; the JSON is stored as UTF-8 bytes and read back with
		// readStrUTF8.
		new UtilFile(getFilePath(wsId, taskId, profileId).getPath() + File.separator + CONFIG_FILE).write(wizardJsonData.getBytes(StandardCharsets.UTF_8));
	}

	public String getWizardJsonData(String wsId, String taskId, String profileId) {
		UtilFile file = new UtilFile(getFilePath(wsId, taskId, profileId).getPath() + File.separator + CONFIG_FILE);
		// A missing config is an error rather than an empty string, so clone, rerun and execute
		// all stop here when no wizard data was saved.
		if (!file.exists()) {
			throw new AWSException("报告配置不存在[" + taskId + "]");
		}
		return file.readStrUTF8();
	}

	public void delFile(String wsId, String taskId, String profileId) {
		UtilFile.removeFile(getFilePath(wsId, taskId, profileId));
	}

	/**
	 * 在后台执行任务，页面刷新任务状态
	 */
	public void startTask(final String taskId, final UserContext uc) {
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		if (model == null) {
			throw new AWSException("报告任务不存在[" + taskId + "]");
		}
		// The lookup above runs on the calling thread so a missing task is reported to the caller;
		// the run itself happens on a daemon thread named after the task, whose outcome is visible
		// only through the stored task state and log.
		Thread t = new Thread(() -> execute(model, uc), "output-" + taskId);
		t.setDaemon(true);
		t.start();
	}

	public ResponseObject startTaskAndReturnResult(String taskId, UserContext uc) {
		OutputTaskModel model = new OutputTask().getTaskReportById(taskId);
		if (model == null) {
			return ResponseObject.newErrResponse("报告任务不存在[" + taskId + "]");
		}
		return execute(model, uc);
	}

	/**
	 * 以新id复制任务及其向导数据，归uid所有
	 */
	public String cloneTask(String uid, String taskId) {
		OutputTask dao = new OutputTask();
		OutputTaskModel model = dao.getTaskReportById(taskId);
		if (model == null) {
			throw new AWSException("报告任务不存在[" + taskId + "]");
		}
		// Wizard data must be read under the old ID, before the model is given its new one.
		String wizardJsonData = getWizardJsonData(model.getWsId(), taskId, model.getProfileId());
		// The copy starts fresh with a new ID, new owner, state 0 and no run times, while
		// workspace, team, profile, name, language and display flag carry over.
		model.setId(UUIDGener.getUUID());
		model.setUserId(uid);
		model.setTaskState(0);
		model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		model.setBeginTime(null);
		model.setEndTime(null);
		dao.insert(model);
		saveWizardJsonData(model.getWsId(), model.getId(), model.getProfileId(), wizardJsonData);
		return model.getId();
	}

	/**
	 * 以新id（不在报告列表中显示）按原任务的向导数据重新生成
	 */
	public ResponseObject reGennerReport(UserContext uc, OutputTaskModel model, String newTaskId) {
		// Read before the ID is replaced, because the config lives in the old task's folder.
		String wizardJsonData = getWizardJsonData(model.getWsId(), model.getId(), model.getProfileId());
		model.setId(newTaskId);
		model.setTaskState(0);
		// The rerun copy is hidden from task listings, whose query requires ISDISPLAY=1.
		model.setIsDisplay(0);
		model.setCreateTime(new Timestamp(System.currentTimeMillis()));
		new OutputTask().insert(model);
		saveWizardJsonData(model.getWsId(), newTaskId, model.getProfileId(), wizardJsonData);
		// The passed model now carries the new ID, so the caller's object is changed as well.
		return execute(model, uc);
	}

	private ResponseObject execute(OutputTaskModel model, UserContext uc) {
		OutputTask dao = new OutputTask();
		OutputAppProfile profile = profile(model.getProfileId());
		// State 1 is stored before the generator runs so a page polling the task sees it running.
		model.setTaskState(1);
		model.setBeginTime(new Timestamp(System.currentTimeMillis()));
		model.setEndTime(null);
		dao.update(model);
		ResponseObject ro;
		// uc is installed as the dispatcher's current user for the call, and the previous context
		// is restored in finally so the thread is left as it was, even on failure.
		UserContext before = DispatcherRequest.getUserContext();
		DispatcherRequest.setUserContext(uc);
		try {
			String wizardJsonData = getWizardJsonData(model.getWsId(), model.getId(), model.getProfileId());
			// The generator class is loaded through the registering app's ID and created with its
			// public no-argument constructor; its execute must take exactly (OutputTaskModel,
			// String, DCContext) and return a ResponseObject.
			Class<?> c = ClassReflect.forName(profile.getGenerClass(), profile.getAppContext().getId());
			Object gener = c.getDeclaredConstructor().newInstance();
			Method execute = c.getMethod("execute", OutputTaskModel.class, String.class, DCContext.class);
			ro = (ResponseObject) execute.invoke(gener, model, wizardJsonData, taskContext(uc, model.getWsId(), model.getId(), model.getProfileId()));
			if (ro == null) {
				ro = ResponseObject.newErrResponse("报告生成器无返回");
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Method.invoke wraps exceptions thrown by the generator in InvocationTargetException,
			// so the cause, when present, supplies the error message.
			Throwable cause = e.getCause() != null ? e.getCause() : e;
			ro = ResponseObject.newErrResponse(String.valueOf(cause));
		} finally {
			DispatcherRequest.setUserContext(before);
		}
		// The log is written before the final state, so a task seen in state 2 or 3 already has
		// its log file.
		writeLog(model, ro);
		// Any error response, including the null-result case, ends in state 3.
		model.setTaskState(ro.isErr() ? 3 : 2);
		model.setEndTime(new Timestamp(System.currentTimeMillis()));
		dao.update(model);
		return ro;
	}

	private void writeLog(OutputTaskModel model, ResponseObject ro) {
		StringBuilder log = new StringBuilder();
		// Generators return their log lines under "logs"; a GenerLogExd array qualifies because
		// fastjson's JSONArray is a List, and anything else is ignored.
		Object logs = ro.get("logs");
		if (logs instanceof List) {
			for (Object line : (List<?>) logs) {
				log.append(line).append("\n");
			}
		}
		if (ro.isErr()) {
			// On error the message is appended as the last line.
			log.append(ro.getMsg()).append("\n");
		}
		// The log goes to log/log.txt inside the task folder, replacing the log of any earlier
		// run.
		File dir = new File(getFilePath(model.getWsId(), model.getId(), model.getProfileId()), "log");
		new UtilFile(new File(dir, "log.txt").getPath()).write(log.toString().getBytes(StandardCharsets.UTF_8));
	}
}
