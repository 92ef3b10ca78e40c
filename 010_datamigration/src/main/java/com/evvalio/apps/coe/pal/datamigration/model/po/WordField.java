/*
 * A generic holder whose value is fixed in the constructor and only read back. The value may be
 * null, since nothing checks it.
 */
package com.evvalio.apps.coe.pal.datamigration.model.po;

/**
 * Word文件中解析出的一个字段的值（文本、文本列表或表格）
 */
public class WordField<T> {

	private T data;

	public WordField(T data) {
		this.data = data;
	}

	public T getData() {
		return data;
	}
}
