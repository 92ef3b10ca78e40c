/*
 * Holds one parsed pos file as its meta block and its diagram. getShapes is a null-tolerant
 * shortcut from the diagram down to the id-keyed shape map nested two levels inside it.
 */
package com.evvalio.apps.processon.posreader.model;

import com.evvalio.apps.processon.posreader.model.diagram.Diagram;
import com.evvalio.apps.processon.posreader.model.diagram.Shape;
import com.evvalio.apps.processon.posreader.model.meta.Meta;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个pos文件：元信息和图（图片及其各个图形元素）
 */
public class Document {

	private Meta meta;

	private Diagram diagram;

	public Meta getMeta() {
		return meta;
	}

	public void setMeta(Meta meta) {
		this.meta = meta;
	}

	public Diagram getDiagram() {
		return diagram;
	}

	public void setDiagram(Diagram diagram) {
		this.diagram = diagram;
	}

	/**
	 * 图中各个图形元素，键为元素id
	 */
	public Map<String, Shape> getShapes() {
		// When the diagram or either nested elements level is null, a new empty HashMap is
		// returned. Otherwise the nested map itself is returned, not a copy.
		if (diagram == null || diagram.getElements() == null || diagram.getElements().getElements() == null) {
			return new HashMap<String, Shape>();
		}
		return diagram.getElements().getElements().getShapes();
	}

}
