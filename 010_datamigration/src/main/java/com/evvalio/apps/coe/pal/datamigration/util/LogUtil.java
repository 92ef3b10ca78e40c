/*
 * Logging helpers in two forms. The static file methods append lines to and read back text files
 * in UTF-8. The other methods hand log records to a new LogDao on each call. No state is kept
 * between calls.
 */
package com.evvalio.apps.coe.pal.datamigration.util;

import com.evvalio.apps.coe.pal.datamigration.log.dao.LogDao;
import com.evvalio.apps.coe.pal.datamigration.log.model.LogModel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Timestamp;

/**
 * 数据迁移日志：日志文件追加/读取，日志表记录的创建、查询、更新
 */
public class LogUtil {

	/**
	 * 向每个日志文件末尾追加一行
	 */
	public static synchronized void appendLog(String content, File... logFiles) {
		// Null entries in the varargs are skipped, so a caller can pass an optional second log
		// file as null.
		for (File logFile : logFiles) {
			if (logFile == null) {
				continue;
			}
			try {
				if (logFile.getParentFile() != null) {
					// Creates missing parent directories so that the first write to a new log path
					// does not fail.
					logFile.getParentFile().mkdirs();
				}
				// CREATE with APPEND makes the file if it is absent and otherwise adds to the end.
				// Each call writes content plus one newline.
				Files.write(logFile.toPath(), (content + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
				// A failing file is only printed. The loop goes on to the next file and the caller
				// gets no signal.
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取日志文件内容
	 */
	public static String getLogContent(File logFile) {
		try {
			return new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			e.printStackTrace();
			// A read failure returns the same empty string as an empty file, so callers cannot
			// tell the two apart.
			return "";
		}
	}

	/**
	 * Each call builds its own LogDao, so these methods hold no connection or state between calls.
	 */
	public static void createLog(LogModel model) {
		new LogDao().insert(model);
	}

	public static LogModel queryLog(String logId) {
		return new LogDao().getInstance(logId);
	}

	public static void updateLog(String logId, Timestamp endDate, int resultStatus, String mainInfo) {
		new LogDao().update(logId, endDate, resultStatus, mainInfo);
	}
}
