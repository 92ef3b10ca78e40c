/*
 * Holds one node of a process branch structure: a number, a name and a JSON object of extra
 * attributes, all set once in the constructor. Only the name can be read back.
 */
package com.evvalio.apps.coe.pal.batch.web;

import com.alibaba.fastjson.JSONObject;

/**
 * 流程分支结构中的一个节点：编号（如3.1）、名称和扩展属性
 */
public class Node {

	private String no;
	private String name;
	private JSONObject attrs;

	public Node(String no, String name, JSONObject attrs) {
		this.no = no;
		this.name = name;
		this.attrs = attrs;
	}

	public String getName() {
		return name;
	}
}
