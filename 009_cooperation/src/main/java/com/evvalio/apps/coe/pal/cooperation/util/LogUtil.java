/*
 * Appends one line to a log file, creating any missing parent folders and the file itself. The
 * method is synchronized on the class, so threads in one JVM do not interleave their lines.
 */
package com.evvalio.apps.coe.pal.cooperation.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * 流程团队升级日志：向日志文件追加一行
 */
public class LogUtil {

	public static synchronized void appendLog(String content, File logFile) {
		try {
			// The parent is null for a bare file name, which then resolves against the working
			// directory.
			if (logFile.getParentFile() != null) {
				logFile.getParentFile().mkdirs();
			}
			// CREATE together with APPEND writes at the end of the file, or creates it if it is
			// missing. Each call adds exactly one trailing newline.
			Files.write(logFile.toPath(), (content + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
