/*
 * A mutable bean for one version-number import row: the process type, the process name and the
 * version number. All three are kept as unparsed strings and start null.
 */
package com.evvalio.apps.coe.pal.datamigration.versionNo.model;

/**
 * 版本号导入Excel中的一行：流程类型、流程名称、版本号
 */
public class VersionNoExcelModel {

	private String processType;
	private String processName;
	private String processVersionNo;

	public String getProcessType() {
		return processType;
	}

	public void setProcessType(String processType) {
		this.processType = processType;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getProcessVersionNo() {
		return processVersionNo;
	}

	public void setProcessVersionNo(String processVersionNo) {
		this.processVersionNo = processVersionNo;
	}
}
