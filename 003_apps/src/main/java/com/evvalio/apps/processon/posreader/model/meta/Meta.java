/*
 * Bean carrying only the pos file's id string.
 */
package com.evvalio.apps.processon.posreader.model.meta;

public class Meta {

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
