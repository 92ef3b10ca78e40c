/*
 * Runs a force-directed layout over randomly placed nodes, and main prints the final positions.
 * The constructor places nodeCount nodes uniformly on the width-by-height canvas and fills a
 * symmetric random adjacency matrix. executeLayout then runs maxIterations rounds: it first
 * gathers each node's displacement from every other node, then damps, caps and applies all of them
 * together.
 */
package com.evvalio.apps.coe.method.process.subprocess.uitl;

import java.util.ArrayList;
import java.util.Random;

public class UtilTestGraph {
    private final int width; // 画布宽度
    private final int height; // 画布高度
    private final double k; // 摩擦力系数
    private final double k2; // 引力系数
    private final double damping; // 阻尼系数，控制运动的衰减
    private final double maxDisplace; // 节点最大位移量
    private final int maxIterations; // 最大迭代次数
    private ArrayList<Node> nodes; // 节点列表
    private int[][] adjacencyMatrix; // 邻接矩阵，表示节点间的连接关系

    public UtilTestGraph(int width, int height, double k, double k2, double damping, double maxDisplace, int maxIterations, int nodeCount) {
        this.width = width;
        this.height = height;
        this.k = k;
        this.k2 = k2;
        this.damping = damping;
        this.maxDisplace = maxDisplace;
        this.maxIterations = maxIterations;
        this.nodes = new ArrayList<>(nodeCount);

        // 初始化节点
        for (int i = 0; i < nodeCount; i++) {
            Node node = new Node(i);
            // 随机放置节点的初始位置
            node.x = Math.random() * this.width;
            node.y = Math.random() * this.height;
            nodes.add(node);
        }

        // 生成一个示例的邻接矩阵，代表节点间的连接关系
        adjacencyMatrix = new int[nodeCount][nodeCount];
        // Each pair is drawn once and mirrored, so the matrix stays symmetric. Each pair is linked
        // with probability 0.3.
        Random random = new Random();
        for (int i = 0; i < nodeCount; i++) {
            for (int j = i + 1; j < nodeCount; j++) {
                double p = random.nextDouble();
                if (p < 0.3) { // 如果随机数小于0.3，则连接这两个节点
                    adjacencyMatrix[i][j] = 1;
                    adjacencyMatrix[j][i] = 1;
                }
            }
        }
    }

    /**
     * 执行力导向布局算法
     */
    public void executeLayout() {
        // All displacements in a round come from positions as they were at the start of that
        // round, because nodes only move in the separate loop below.
        for (int i = 0; i < maxIterations; i++) { // 迭代指定次数
            for (int j = 0; j < nodes.size(); j++) { // 遍历所有节点
                Node node = nodes.get(j);
                node.displaceX = 0; // 重置X方向位移
                node.displaceY = 0; // 重置Y方向位移

                // 计算摩擦力和引力造成的位移
                for (int k = 0; k < nodes.size(); k++) {
                    if (j != k) { // 排除自身对自身的作用力
                        Node other = nodes.get(k);
                        double dx = other.x - node.x; // 计算X差值
                        double dy = other.y - node.y; // 计算Y差值
                        double distanceSquared = dx * dx + dy * dy; // 计算距离的平方
                        // Coincident nodes get a small random offset so that the division by
                        // distance below never divides by zero.
                        if (distanceSquared == 0) {
                            dx = randomDisplacement(); // 如果距离为0，生成随机位移
                            dy = randomDisplacement();
                            distanceSquared = dx * dx + dy * dy; // 更新距离的平方
                        }
                        double distance = Math.sqrt(distanceSquared); // 计算距离
                        // With k=5 and k2=0.1, the force is 25/d − 0.1·d. At d=5 that gives 4.5, a
                        // push apart. It reaches zero at d = k/√k2 ≈ 15.8, and beyond that it
                        // turns negative and pulls the nodes together.
                        double force = (this.k * this.k) / distance - k2 * distance; // 计算摩擦力和引力
                        // Positive force is applied along the vector away from the other node, so the
                        // sign decides the direction.
                        node.displaceX -= (dx / distance) * force; // 累加X方向位移
                        node.displaceY -= (dy / distance) * force; // 累加Y方向位移
                    }
                }
            }
            // 更新节点位置并限制最大位移量
            for (Node node : nodes) {
                // For example, a displacement of (6, 8) damped by 0.9 becomes (5.4, 7.2), which
                // has length 9. With maxDisplace 5 it is scaled by 5/9 to (3, 4), keeping the
                // direction but capping the step.
                double xDisplace = node.displaceX * damping; // 计算X方向位移乘以阻尼系数
                double yDisplace = node.displaceY * damping; // 计算Y方向位移乘以阻尼系数
                double displace = Math.sqrt(xDisplace * xDisplace + yDisplace * yDisplace); // 计算总位移
                if (displace > maxDisplace) {
                    xDisplace *= maxDisplace / displace; // 限制X方向位移不超过最大值
                    yDisplace *= maxDisplace / displace; // 限制Y方向位移不超过最大值
                }
                node.x += xDisplace; // 更新X坐标
                node.y += yDisplace; // 更新Y坐标
            }
        }
    }

    /**
     * 生成随机位移量，用于解决零距离的情况
     * @return 随机位移量
     */
    private double randomDisplacement() {
        // Returns a value in [-0.05, 0.05).
        return (Math.random() - 0.5) * 0.1;
    }

    /**
     * Lays out 20 nodes on an 800x600 canvas for 100 iterations with k=5, k2=0.1, damping 0.9 and
     * a step cap of 5.
     */
    public static void main(String[] args) {
        // 创建布局实例并执行布局
        UtilTestGraph layout = new UtilTestGraph(800, 600, 5.0, 0.1, 0.9, 5.0, 100, 20);
        layout.executeLayout();

        // 输出最终节点位置
        for (Node node : layout.nodes) {
            System.out.println("Node " + node.id + ": (" + node.x + ", " + node.y + ")");
        }
    }
}
