/*
 * Holds a parsed diagram's image and its element container. PosReader sets both fields while
 * building a Document.
 */
package com.evvalio.apps.processon.posreader.model.diagram;

public class Diagram {

	private DiagramImage image;

	private Elements elements;

	public DiagramImage getImage() {
		return image;
	}

	public void setImage(DiagramImage image) {
		this.image = image;
	}

	public Elements getElements() {
		return elements;
	}

	public void setElements(Elements elements) {
		this.elements = elements;
	}

}
