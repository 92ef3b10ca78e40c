// Stand-in for the platform: the position and size of a diagram's image.
package com.evvalio.bpms.bpmn.modeler.util.draw;

public class ChartImagePropertity {
    private double imageX;
    private double imageY;
    private double imageWidth;
    private double imageHeight;

    public double getImageX() {
        return imageX;
    }

    public void setImageX(double imageX) {
        this.imageX = imageX;
    }

    public double getImageY() {
        return imageY;
    }

    public void setImageY(double imageY) {
        this.imageY = imageY;
    }

    public double getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(double imageWidth) {
        this.imageWidth = imageWidth;
    }

    public double getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(double imageHeight) {
        this.imageHeight = imageHeight;
    }
}
