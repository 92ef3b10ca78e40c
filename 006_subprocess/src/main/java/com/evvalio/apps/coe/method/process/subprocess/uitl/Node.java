/*
 * Holds one mutable layout node: an integer id, a position, and the displacement accumulated for
 * it in the current iteration.
 */
package com.evvalio.apps.coe.method.process.subprocess.uitl;

public class Node {
    public int id; // 节点ID
    public double x; // X坐标
    public double y; // Y坐标
    public double displaceX; // X方向位移
    public double displaceY; // Y方向位移

    /**
     * Position and displacement start at zero; callers set the position themselves.
     */
    public Node(int id) {
        this.id = id;
        this.x = 0;
        this.y = 0;
        this.displaceX = 0;
        this.displaceY = 0;
    }
}
