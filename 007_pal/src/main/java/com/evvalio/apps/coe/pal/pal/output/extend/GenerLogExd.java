/*
 * Collects timestamped generator log lines in memory; OutputAPIManager writes them to the task log
 * when they are returned under "logs".
 */
package com.evvalio.apps.coe.pal.pal.output.extend;

import com.alibaba.fastjson.JSONArray;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 报告生成器的执行日志，logs()为按时间顺序的日志行
 */
public class GenerLogExd {

	private final JSONArray logs = new JSONArray();

	public void info(String msg) {
		logs.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + msg);
	}

	public JSONArray logs() {
		return logs;
	}
}
