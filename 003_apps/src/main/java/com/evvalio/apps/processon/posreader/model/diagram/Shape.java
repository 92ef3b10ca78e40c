/*
 * Bean for one diagram element: its title plus a ShapeProperty holding its position, size, angle
 * and stacking order.
 */
package com.evvalio.apps.processon.posreader.model.diagram;

public class Shape {

	private String title;

	private ShapeProperty props;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ShapeProperty getProps() {
		return props;
	}

	public void setProps(ShapeProperty props) {
		this.props = props;
	}

}
