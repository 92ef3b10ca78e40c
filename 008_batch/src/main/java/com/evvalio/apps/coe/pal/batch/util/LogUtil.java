/*
 * Logging helpers for batch jobs. appendLog adds one UTF-8 line to each given file. getLogContent
 * reads a whole file back as UTF-8. getStackTrace renders a throwable as text for such lines.
 * recordAuditLog forwards an entry to the SDK audit log with the user's id and client IP.
 */
package com.evvalio.apps.coe.pal.batch.util;

import com.evvalio.bpms.commons.security.logging.model.Level;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * 批量处理日志：日志文件追加/读取，审计日志
 */
public class LogUtil {

	/**
	 * 向每个日志文件末尾追加一行
	 */
	public static synchronized void appendLog(String content, File... logFiles) {
		// The method is synchronized on the class, so appends from different threads in this JVM
		// cannot interleave. Null files are skipped, and an IOException on one file is printed
		// while the loop goes on to the next.
		for (File logFile : logFiles) {
			if (logFile == null) {
				continue;
			}
			try {
				if (logFile.getParentFile() != null) {
					// Parent directories are created first, because Files.write with CREATE makes
					// the file but not missing directories.
					logFile.getParentFile().mkdirs();
				}
				// CREATE plus APPEND makes a missing file and keeps any existing content; the line
				// ends with "\n" whatever the platform.
				Files.write(logFile.toPath(), (content + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			} catch (IOException e) {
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
			// A missing or unreadable file yields "", which callers cannot tell apart from an
			// empty log.
			return "";
		}
	}

	/**
	 * 异常的堆栈文本
	 */
	public static String getStackTrace(Throwable e) {
		java.io.StringWriter sw = new java.io.StringWriter();
		e.printStackTrace(new java.io.PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * 记录审计日志
	 */
	public static void recordAuditLog(UserContext uc, String op, String title, String info, Level level) {
		// The user id and client IP are taken from the given context, so uc must not be null.
		SDK.getLogAPI().audit("CLIENT", "client", uc.getUID(), op, title, info, uc.getClientIP(), level);
	}
}
