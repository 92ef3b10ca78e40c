/*
 * Bean wrapping the map of shapes keyed by element id, which Document.getShapes reads.
 */
package com.evvalio.apps.processon.posreader.model.diagram;

import java.util.Map;

public class InnerElements {

	private Map<String, Shape> shapes;

	public Map<String, Shape> getShapes() {
		return shapes;
	}

	public void setShapes(Map<String, Shape> shapes) {
		this.shapes = shapes;
	}

}
