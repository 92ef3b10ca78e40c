/*
 * Turns a laid-out node graph into broken-line linker JSON for the designer. toAssembleLinker
 * walks each row index of the expanded adjacency matrix and looks up the source's and each
 * neighbour's bounding box {x, y, w, h} in vertexPosition by that index. It then asks a horizontal
 * or vertical routing method for an ordered list of points from the source edge to the target
 * edge. The routing methods size their detours with getCurrentColMaxW and getCurrentRowMaxH, which
 * scan the shapes held by the definition handle, so those shapes must already carry the same x, y,
 * w and h as vertexPosition. calculationLinkerAngle reads the two end segments to set the attach
 * angles, and the result is one JSON object per matrix edge.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.List;

/**
 * 矩阵扩展法连线渲染，将节点扩展邻接矩阵中每个元素转换为虚拟坐标后，将每两个节点之间添加连线
 *
 */
class NodeExpandLinkerRender {
    /**
     * Node ids in matrix index order; position i names the shape whose box is vertexPosition[i],
     * and it becomes the from or to id of each linker.
     */
    private List<String> nodeIds;
    /**
     * One row per matrix index, read as {x, y, w, h} in real canvas coordinates; every index
     * returned by getNeighbors must have a row here.
     */
    private double[][] vertexPosition;
    private NodeExpandAdjMatrix expandAdjMatrix;
    /**
     * Source of the placed shapes that the column-width and row-height lookups scan on every call.
     */
    private AbstractDefinitionHandle definitionHandle;

    public NodeExpandLinkerRender(double[][] vertexPosition, NodeExpandAdjMatrix expandAdjMatrix,
                                  AbstractDefinitionHandle definitionHandle) {
        // Ids come from the same matrix whose neighbour lists are walked later, which keeps id
        // positions and neighbour indices on one numbering.
        this.nodeIds = expandAdjMatrix.getNodeIds();
        this.vertexPosition = vertexPosition;
        this.expandAdjMatrix = expandAdjMatrix;
        this.definitionHandle = definitionHandle;
    }

    /**
     * Builds one linker per directed neighbour pair. Only the exact string "horizontal" selects
     * horizontal routing; any other value, null included, falls to vertical routing. A row with no
     * neighbours adds nothing, so a matrix with no edges gives an empty array.
     */
    public JSONArray toAssembleLinker(String direction){
        JSONArray linkers = new JSONArray();
        // 遍历邻接矩阵，然后按照row index找到对应的 bounding
        for (int i = 0; i < vertexPosition.length; i++) {
            double[] fromBounding = vertexPosition[i];
            List<Integer> nextNodeIndex = expandAdjMatrix.getNeighbors(i);
            if (nextNodeIndex.size() > 0) {
                for (Integer nodeIndex : nextNodeIndex) {
                    // 计算两个节点之间连线转折点
                    double[] toBounding = vertexPosition[nodeIndex];
                    // Each routing method returns points from the start on the source edge to the
                    // end on the target edge, and every point between them is a bend.
                    double[][] turnPoi = "horizontal".equals(direction) ? calculationLinkerPointInHorizLayOut(fromBounding, toBounding) : calculationLinkerPointInVertLayOut(fromBounding, toBounding);

                    // 计算两个节点端点夹角
                    double[] angleArr = calculationLinkerAngle(turnPoi[0], turnPoi[turnPoi.length - 1], turnPoi[1], turnPoi[turnPoi.length-2]);

                    // 生成连线json
                    JSONObject linkerObj = JSONObject.parseObject("{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}");

                    // 生成唯一标识
                    linkerObj.put("id", UUIDGener.getObjectId());
                    // 生成连线中间的转折点
                    JSONArray points = new JSONArray();
                    // Only interior points go into points; index 0 and the last index are written
                    // to from and to instead. A four-point route yields two bends and a five-point
                    // route three.
                    for (int j = 0; j < turnPoi.length; j++) {
                        if (j > 0 && j < turnPoi.length-1){
                            JSONObject pointObj = new JSONObject();
                            pointObj.put("x", turnPoi[j][0]);
                            pointObj.put("y", turnPoi[j][1]);
                            points.add(pointObj);
                        }
                    }
                    linkerObj.put("points", points);
                    // 生成连线的 from
                    JSONObject fromObj = new JSONObject();
                    fromObj.put("x", turnPoi[0][0]);
                    fromObj.put("y", turnPoi[0][1]);
                    fromObj.put("angle", angleArr[0]);
                    // The from id is the source row's id and the to id is the neighbour's id, so
                    // the linker runs in the direction of the matrix edge from i to nodeIndex.
                    fromObj.put("id", this.nodeIds.get(i));
                    linkerObj.put("from", fromObj);

                    // 生成连线的 to
                    JSONObject toObj = new JSONObject();
                    toObj.put("x", turnPoi[turnPoi.length - 1][0]);
                    toObj.put("y", turnPoi[turnPoi.length - 1][1]);
                    toObj.put("angle", angleArr[1]);
                    toObj.put("id", this.nodeIds.get(nodeIndex));
                    linkerObj.put("to", toObj);

                    linkers.add(linkerObj);
                }
            }
        }
        return linkers;
    }


    /**
     * 垂直布局下生成转折点坐标 这里的坐标是实际坐标不是代码内的虚拟坐标
     * fromShape 源shape坐标数组 firstTurn 第一个转折点和最后一个转折点之前连线
     * @param fromShape
     * @param toShape
     * @return
     */
    private double[][] calculationLinkerPointInVertLayOut(double[] fromShape, double[] toShape) {
        // Vertical routing compares the two top-left corners and tests, in order, same row, same
        // column, then four diagonal quadrants, so a pair sharing both x and y takes the same-row
        // route. Bends sit 40 beyond an edge, and a gap of exactly 80 below the source row marks
        // the target as being in the next row.
        double fromX = fromShape[0];
        double fromY = fromShape[1];
        double fromW = fromShape[2];
        double fromH = fromShape[3];
        double toX = toShape[0];
        double toY = toShape[1];
        double toW = toShape[2];
        double toH = toShape[3];
        /**
         * 如果fromY与toY相等，则由from右侧触发，以5字型连接至to上方
         * 开始坐标(X + W，Y + H / 2) 拐点1(X + W + 40，Y + H / 2) 拐点2(X + W + 40，toY-40) 拐点3(toX + toW/2，toY-40)，结束坐标(toX + toW/2，toY)
         */
        if (fromY == toY) {
            // Same row: the line leaves the right side at mid-height, steps 40 right, climbs to 40
            // above the target, then drops onto its top centre.
            double[] startPoi = {fromX + fromW, fromY + fromH / 2};
            double[] turnPoi1 = {fromX + fromW + 40, fromY + fromH / 2};
            double[] turnPoi2 = {fromX + fromW + 40, toY - 40};
            double[] turnPoi3 = {toX + toW / 2, toY - 40};
            double[] endPoi = {toX + toW / 2, toY};
            return new double[][]{startPoi, turnPoi1, turnPoi2, turnPoi3, endPoi};
        } else if (fromX == toX) {

            /**
             * 如果fromX与toX相等，则由from下方触发，以L字型连接至to顶部
             * 四个点，两个拐点
             */
            double[] startPoi;
            // Same column: a target below is reached from the source's bottom centre, and a target
            // above from its right middle.
            if (fromY < toY) {
                // 从from正下方出发
                startPoi = new double[]{fromX + fromW / 2, fromY + fromH};
            } else {
                // from右方出发
                startPoi = new double[]{fromX + fromW, fromY + fromH / 2};
            }

            double[] endPoi = {toX + toW / 2, toY};
            /**
             * 如果fromY < toY && fromY与toY没有隔行，则以S字型连接，
             * 开始坐标(fromX + fromW / 2, fromY + fromH)，
             * 拐点1(fromX + fromW / 2, fromY + fromH + 40)，
             * 拐点2(fromX-40, fromY + fromH + 40)，
             * 拐点3(toX - 40, toY + toH/2)，
             * 结束坐标(toX，toY + toH/2)
             */
            if (fromY < toY) {
                // The distance from the bottom of the source row (its tallest shape) to the target
                // top is 80 only for the next row. With fromY 0, a row height of 60 and toY 140,
                // the distance is 80 and both bends lie at y 100, halfway through that gap.
                if ((toY - (getCurrentRowMaxH(fromY) + fromY)) == 80) {
                    //以L字型连接，起始坐标 from底部，转折点在from和to中间行的正中间，
                    double[] turnPoi1 = {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + 40};
                    double[] turnPoi2 = {toX + toW / 2, toY - 40};
                    return new double[][]{startPoi, turnPoi1, turnPoi2, endPoi};
                } else {
                    // Farther rows: the line drops 40 below the source, moves 40 left of the
                    // column, runs down to the target's mid-height and ends on its left side.
                    double[] turnPoi1 = {fromX + fromW / 2, fromY + fromH + 40};
                    double[] turnPoi2 = {fromX - 40, fromY + fromH + 40};
                    double[] turnPoi3 = {toX - 40, toY + toH / 2};
                    double[] turnPoi4 = {toX, toY + toH / 2};
                    return new double[][]{startPoi, turnPoi1, turnPoi2, turnPoi3, turnPoi4};
                }
            } else {
                /**
                 * 否则，以S字型连接,5个点，3个拐点
                 */
                double[] turnPoi1 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
                double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, toY - 40};
                double[] turnPoi3 = {toX + toW / 2, toY - 40};
                return new double[][]{startPoi, turnPoi1, turnPoi2, turnPoi3, endPoi};
            }
        } else if (fromX > toX && fromY > toY) {
            /**
             * 情况四：如果fromX > toX && fromY > toY，则以S字型连接，5个点
             *
             * 开始坐标(fromX + fromW, fromY + fromH / 2)
             * 拐点1: (fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2)
             * 拐点2: (fromX + getCurrentColMaxW(fromX) + 40, toY - 40),
             * 拐点3: (toX + toW / 2, toY - 40),
             * 结束坐标: (toX + toW / 2, toY)
             */
            double[] turnPoi1 = {fromX + fromW, fromY + fromH / 2};
            double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
            double[] turnPoi3 = {fromX + getCurrentColMaxW(fromX) + 40, toY - 40};
            double[] turnPoi4 = {toX + toW / 2, toY - 40};
            double[] endPoi = {toX + toW / 2, toY};
            return new double[][]{turnPoi1, turnPoi2, turnPoi3, turnPoi4, endPoi};
        } else if (fromX > toX && fromY < toY) {
            /**
             * 情况五：如果fromX > toX && fromY < toY，则以z字型连接
             *
             * from的底部出发
             * 经过 (fromX + fromW / 2, 下一行最大高度 + 40)
             * 随后判断上下行是否一一对应，如果一一对应则
             * 直接连接到 toX + toW / 2 (toY - 40)
             * 否则需要过渡：
             * 随后连接到 (toX + toW + 40, fromY + getCurrentRowMaxH(fromY) + 40)
             * 随后连接到 (toX + toW + 40, toY - 40)
             */
            if ((toY - (getCurrentRowMaxH(fromY) + fromY)) == 80) {
                // 如果to的y与from的y差 = fromH + leadRowMaxH + toH，则前进到 toX + toW/2 转折点变为 2 个
                double[] startPoi = {fromX + fromW / 2, fromY + fromH};
                double[] turnPoi1 = {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + 40};
                double[] turnPoi2 = {toX + toW / 2, toY - 40};
                double[] endPoi = {toX + toW / 2, toY};
                return new double[][]{startPoi, turnPoi1, turnPoi2, endPoi};
            } else {
                // 如果diff y > fromH + leadRowMaxH + toH 则 需前进到 toX + toW + 40，转折点数变为 4 个
                double[] startPoi = {fromX + fromW / 2, fromY + fromH};
                double[] turnPoi1 = {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + 40};
                // The horizontal run stays in the gap under the source row, then the vertical leg
                // at toX + toW + 40 runs down beside the target to 40 above it.
                double[] turnPoi2 = {toX + toW + 40, fromY + getCurrentRowMaxH(fromY) + 40};
                double[] turnPoi3 = {toX + toW + 40, toY - 40};
                double[] turnPoi4 = {toX + toW / 2, toY - 40};
                double[] endPoi = {toX + toW / 2, toY};
                return new double[][]{startPoi, turnPoi1, turnPoi2, turnPoi3, turnPoi4, endPoi};
            }
        } else if (fromX < toX && fromY < toY) {
            // from底部出发，经过两行之间的间隔，连接至to顶部
            double[] startPoi = {fromX + fromW / 2, fromY + fromH};
            // The first bend is placed from the tallest shape of the source row, so the line
            // clears every shape in that row before turning toward the target.
            double[] turnPoi1 = {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + 40};
            double[] turnPoi2 = {toX + toW / 2, toY - 40};
            double[] endPoi = {toX + toW / 2, toY};
            return new double[][]{startPoi, turnPoi1, turnPoi2, endPoi};
        } else {
            // The remaining case is up and to the right: the line exits the right middle, runs 40
            // past the widest shape of the source column, rises to the target's mid-height and
            // ends on its left side, four points in all.
            double[] turnPoi1 = {fromX + fromW, fromY + fromH / 2};
            double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
            double[] turnPoi3 = {fromX + getCurrentColMaxW(fromX) + 40, toY + toH / 2};
            double[] turnPoi4 = {toX, toY + toH / 2};
            return new double[][]{turnPoi1, turnPoi2, turnPoi3, turnPoi4};
        }
    }

    /**
     * 水平方向下连线转折点计算
     * @param fromShape
     * @param toShape
     * @return
     */
    private double[][] calculationLinkerPointInHorizLayOut(double[] fromShape, double[] toShape) {
        // Horizontal routing tests the cases in the same order. Column adjacency uses the exact
        // double test fromX + widest width in the source column + 80 == toX. With fromX 0, a
        // column width of 100 and toX 180 the test holds, and the vertical leg sits at x 140,
        // midway in the gap.
        double fromX = fromShape[0];
        double fromY = fromShape[1];
        double fromW = fromShape[2];
        double fromH = fromShape[3];
        double toX = toShape[0];
        double toY = toShape[1];
        double toW = toShape[2];
        double toH = toShape[3];
        /**
         * 水平线，直接连接
         * 如果 fromX < toX && fromX + getCurrentColMaxW(fromX) + 80 == toX，
         *
         * 开始坐标
         * 经过(fromX + fromWidth, fromY + fromH / 2)
         * 经过(fromX + getCurrentColMaxW(fromX) + 40，fromY + fromH / 2)
         * 经过(toX - 40，toY + toH / 2)
         * 结束坐标(toX，toY + toH / 2)
         */
        if (fromY == toY) {
            if (fromX < toX) {
                /**
                 * 如果上下两行数量一致，则直接连接
                 */
                if ((fromX + getCurrentColMaxW(fromX) + 80) == toX) {
                    /**
                     * 同一行，上下节点数量相等
                     */
                    double[] turnPoi1 = {fromX + fromW, fromY + fromH / 2};
                    // When the adjacency test holds, turnPoi2 and turnPoi3 share one x, because
                    // toX - 40 then equals fromX + column width + 40.
                    double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
                    double[] turnPoi3 = {toX - 40, toY + toH / 2};
                    double[] turnPoi4 = {toX, toY + toH / 2};
                    return new double[][]{turnPoi1, turnPoi2, turnPoi3, turnPoi4};
                } else {
                    /**
                     * 如果X差不相等，则z字型连接
                     * 开始坐标
                     * 经过(fromX + fromWidth, fromY + fromH / 2)
                     * 经过(fromX + fromWidth + 40，fromY + fromH / 2)
                     * 经过(fromX + fromWidth + 40，fromY - 40)
                     * 经过(toX + toW / 2，toY - 40)
                     * 结束坐标(toX + toW / 2，toY)
                     */
                    double[] turnPoi1 = {fromX + fromW, fromY + fromH / 2};
                    // For a non-adjacent target in the same row, the line climbs to 40 above the
                    // shared row, passes over the shapes between, and drops onto the target's top
                    // centre.
                    double[] turnPoi2 = {fromX + fromW + 40, fromY + fromH / 2};
                    double[] turnPoi3 = {fromX + fromW + 40, fromY - 40};
                    double[] turnPoi4 = {toX + toW / 2, toY - 40};
                    double[] turnPoi5 = {toX + toW / 2, toY};
                    return new double[][]{turnPoi1, turnPoi2, turnPoi3, turnPoi4, turnPoi5};
                }
            } else {
                /**
                 * 型转折连接
                 * 开始坐标
                 * 经过(fromX + fromWidth, fromY + fromH / 2)
                 * 经过(fromX + fromWidth + 40，fromY + fromH / 2)
                 * 经过(fromX + fromWidth + 40，fromY - 40)
                 * 经过(toX + toW / 2，toY - 40)
                 * 结束坐标(toX + toW / 2，toY)
                 */
                double[] turnPoi1 = {fromX + fromW, fromY + fromH / 2};
                // A target left of the source, or at the same x in the same row, takes the same
                // over-the-top route; a pair with equal x and y gets a route from its right side
                // back to its own top.
                double[] turnPoi2 = {fromX + fromW + 40, fromY + fromH / 2};
                double[] turnPoi3 = {fromX + fromW + 40, fromY - 40};
                double[] turnPoi4 = {toX + toW / 2, toY - 40};
                double[] turnPoi5 = {toX + toW / 2, toY};
                return new double[][]{turnPoi1, turnPoi2, turnPoi3, turnPoi4, turnPoi5};
            }
        } else if (fromX == toX) {
            /**
             * 如果fromX == toX，则属于不同行中的上下节点连线
             *
             *  开始坐标
             *  经过(fromX + fromWidth, fromY + fromH / 2)
             *  经过(fromX + getCurrentColMaxW(fromX) + 40，fromY + fromH / 2)
             *  经过(fromX + getCurrentColMaxW(fromX) + 40，toY - 40)
             *  经过(toX + toW / 2，toY - 40)
             *  结束坐标(toX + toW / 2，toY)
             */
            double[] startPoint = {fromX + fromW, fromY + fromH / 2};
            double[] endPoint = {toX + toW / 2, toY};
            // The vertical leg runs 40 past the widest shape of the shared column, whether the
            // target is above or below.
            double[] turnPoi1 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
            double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, toY - 40};
            double[] turnPoi3 = {toX + toW / 2, toY - 40};
            return new double[][]{startPoint, turnPoi1, turnPoi2, turnPoi3, endPoint};
        } else if (fromX < toX && fromY > toY) {
            /**
             * 如果fromX < toX && fromY > toY
             *
             * 开始坐标(fromX + fromW，fromY + fromH / 2)
             * 经过 (fromX + getCurrentColMaxW(fromX) + 40，fromY + fromH / 2)
             */
            double[] startPoint = {fromX + fromW, fromY + fromH / 2};
            double[] turnPoi1 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
            // Up and to the right, adjacent column: the line ends on the target's left middle
            // after two bends; otherwise it passes to 40 above the target and ends on its top
            // centre.
            if ((fromX + getCurrentColMaxW(fromX) + 80) == toX) {
                // 如果fromY > toY ，且满足fromY - toY 在相邻节点的 fromX > toX之间的 显示 及两个转折点，就是 toY <= fromY下一行中最大的Y为虚线
                double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, toY + toH / 2};
                double[] endPoint = {toX, toY + toH / 2};
                return new double[][]{startPoint, turnPoi1, turnPoi2, endPoint};
            } else {
                // 转折点需要为3个，转折点3 需要在 fromX+getCurrentColMaxW(fromX) 和 toX + getCurrentColMaxW(toX)/2中间，暂时采用和转折点1 重合
                double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, toY - 40};
                double[] turnPoi3 = {toX + toW / 2, toY - 40};
                double[] endPoint = {toX + toW / 2, toY};
                return new double[][]{startPoint, turnPoi1, turnPoi2, turnPoi3, endPoint};
            }
        } else if (fromX > toX && fromY > toY) {
            /**
             * 如果 fromX > toX && fromY > toY
             *
             * 开始坐标(fromX + fromW, fromY + fromH / 2)
             * 经过 (fromX + getCurrentColMaxW(fromX)+40, fromY + fromH / 2)
             * 经过 (fromX + getCurrentColMaxW(fromX)+40, toY - 40)
             * 经过 (toX + toW / 2, toY - 40)
             * 结束坐标(toX + toW / 2, toY)
             */
            double[] startPoint = {fromX + fromW, fromY + fromH / 2};
            double[] turnPoi1 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
            double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, toY - 40};
            double[] turnPoi3 = {toX + toW / 2, toY - 40};
            double[] endPoint = {toX + toW / 2, toY};
            return new double[][]{startPoint, turnPoi1, turnPoi2, turnPoi3, endPoint};
        } else if (fromX < toX && fromY < toY) {
            /**
             * 如果fromX < toX && fromY < toY
             * 如果上下两行数量一致，则直接连接
             */
            if ((fromX + getCurrentColMaxW(fromX) + 80) == toX) {
                // 如果相邻行数量一致，则直接连接两个转折点
                double[] startPoint = {fromX + fromW, fromY + fromH / 2};
                double[] turnPoi1 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
                double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, toY + toH / 2};
                double[] endPoint = {toX, toY + toH / 2};
                return new double[][]{startPoint, turnPoi1, turnPoi2, endPoint};
            } else {
                // 如果相邻行数量不一致，转折3个
                double[] startPoint = {fromX + fromW, fromY + fromH / 2};
                double[] turnPoi1 = {fromX + getCurrentColMaxW(fromX) + 40, fromY + fromH / 2};
                double[] turnPoi2 = {fromX + getCurrentColMaxW(fromX) + 40, toY - 40};
                double[] turnPoi3 = {toX + toW / 2, toY - 40};
                double[] endPoint = {toX + toW / 2, toY};
                return new double[][]{startPoint, turnPoi1, turnPoi2, turnPoi3, endPoint};
            }
        } else if (fromX > toX && fromY < toY) {
            /**
             * 如果fromX > toX && fromY < toY
             *
             * 开始坐标(fromX + fromW / 2，fromY + fromH)
             * 经过 (fromX + fromW / 2，fromY + fromH+40)
             * 经过 (toX + toW/2， fromY + fromH + 40)
             * 结束坐标 (toX + toW / 2, toY)
             */
            double[] turnPoi1 = {fromX + fromW / 2, fromY + fromH};
            // Down and to the left: the run along the bottom uses the source's own height, not the
            // row maximum, before dropping straight to the target's top centre.
            double[] turnPoi2 = {fromX + fromW / 2, fromY + fromH + 40};
            double[] turnPoi3 = {toX + toW / 2, fromY + fromH + 40};
            double[] turnPoi4 = {toX + toW / 2, toY};
            return new double[][]{turnPoi1, turnPoi2, turnPoi3, turnPoi4};
        }
        // 不会发生的case
        return new double[2][2];
    }

    /**
     * 根据节点的 from的x寻找所在列最大的width
     *
     * @param fromShapeX
     * @return
     */
    private double getCurrentColMaxW(double fromShapeX) {
        // Every element of the definition is scanned on each call, linkers are left out, and x
        // must match exactly as a double. If no shape has that x, Optional.get throws
        // NoSuchElementException, so the argument must be the x of a placed shape.
        JSONObject shapes = definitionHandle.getElements();
        JSONObject colProps = shapes.keySet().stream().filter(
                key -> {
                    return !"linker".equals(shapes.getJSONObject(key).getString("name")) && fromShapeX == shapes.getJSONObject(key).getJSONObject("props").getDoubleValue("x");
                }
        ).map(key -> shapes.getJSONObject(key).getJSONObject("props")).max(Comparator.comparing(props -> props.getDoubleValue("w"))).get();
        return colProps.getDoubleValue("w");
    }

    /**
     * 获取from所在行的最大高度
     *
     * @param fromShapeY
     * @return
     */
    private double getCurrentRowMaxH(double fromShapeY) {
        // Same scan keyed on an exact props.y match, returning the height of the tallest shape in
        // that row; it throws the same way when no shape sits at that y.
        JSONObject shapes = definitionHandle.getElements();
        JSONObject colProps = shapes.keySet().stream().filter(
                key -> {
                    return !"linker".equals(shapes.getJSONObject(key).getString("name")) && fromShapeY == shapes.getJSONObject(key).getJSONObject("props").getDoubleValue("y");
                }
        ).map(key -> shapes.getJSONObject(key).getJSONObject("props")).max(Comparator.comparing(props -> props.getDoubleValue("h"))).get();
        return colProps.getDoubleValue("h");
    }


    /**
     * Each angle follows from where the neighbouring route point lies relative to the endpoint: to
     * the right gives Math.PI, to the left 0, below 3 * Math.PI / 2 and above the literal
     * 1.5707963267948968. Endpoints that share y, or share x, are decided from their relative
     * order alone.
     */
    private double[] calculationLinkerAngle(double[] fromPoint, double[] toPoint, double[] fromAttachPoi, double[] toAttachPoi) {
        double fromX = fromPoint[0];
        double fromY = fromPoint[1];
        double toX = toPoint[0];
        double toY = toPoint[1];
        double fixFromX = fromAttachPoi[0];
        double fixFromY = fromAttachPoi[1];
        double fixToX = toAttachPoi[0];
        double fixToY = toAttachPoi[1];
        // fromAngle 起始连接角度 toAngle 结束连接角度
        if (fromY == toY) {// 如果节点y值相等，则为横向连线
            // With a start at x 100 and an end at x 180 on one y, the start gets Math.PI and the
            // end 0.
            return fromX < toX ? new double[]{Math.PI, 0} : new double[]{0, Math.PI};
        } else if (fromX == toX) {// 如果节点x值相等，则为纵向连线
            return fromY < toY ? new double[]{3 * Math.PI / 2, 1.5707963267948968} : new double[]{1.5707963267948968, 3 * Math.PI / 2};
        } else {
            // 偏移后的坐标y一致，则角度为横坐标方向，否则纵坐标方向
            double fromAngle = 0;
            if (fromY == fixFromY) {
                fromAngle = fromX < fixFromX ? Math.PI : 0;
            } else if (fromX == fixFromX) {
                fromAngle = fromY < fixFromY ? 3 * Math.PI / 2 : 1.5707963267948968;
            }
            double toAngle = 0;
            if (toY == fixToY) {
                toAngle = toX < fixToX ? Math.PI : 0;
            } else if (toX == fixToX) {
                toAngle = toY < fixToY ? 3 * Math.PI / 2 : 1.5707963267948968;
            }
            return new double[]{fromAngle, toAngle};
        }
    }
}
