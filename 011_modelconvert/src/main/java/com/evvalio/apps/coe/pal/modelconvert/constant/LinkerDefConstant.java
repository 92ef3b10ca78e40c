package com.evvalio.apps.coe.pal.modelconvert.constant;

/**
 * Linker定义常量
 */
public class LinkerDefConstant {
    /**
     * 右
     */
    public static final double ANGLE_RIGHT = 0d;
    /**
     * 下
     */
    public static final double ANGLE_DOWN = 1.5707963267948968;
    /**
     * 左
     */
    public static final double ANGLE_LEFT = Math.PI;
    /**
     * 上
     */
    public static final double ANGLE_UP = 3 * Math.PI / 2d;

    /**
     * LinkerDef json
     */
    public static final String linker = "{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}";
}
