/*
 * Wraps InnerElements, matching the nested elements.elements layer of the diagram JSON.
 */
package com.evvalio.apps.processon.posreader.model.diagram;

public class Elements {

	private InnerElements elements;

	public InnerElements getElements() {
		return elements;
	}

	public void setElements(InnerElements elements) {
		this.elements = elements;
	}

}
