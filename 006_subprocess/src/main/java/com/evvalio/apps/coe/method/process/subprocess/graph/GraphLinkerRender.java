/*
 * Turns a laid-out graph into a JSON array of connector ("linker") objects, one for each neighbor
 * index that the adjacency matrix reports for each vertex. toAssembleLinker walks every vertex
 * index i, takes its position from vertexPosition and its neighbor indices from the matrix, and
 * builds an orthogonal route. It picks the horizontal or vertical routing from the direction
 * string, then derives the two end angles from the first and last segments of that route. The node
 * list, the position array and the matrix share one vertex numbering, so they must agree in order
 * and size. isLineIntersectRect is a separate public geometry test that the rest of the class does
 * not call.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph;

import com.evvalio.apps.coe.method.process.subprocess.mode.Node;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class GraphLinkerRender {

    /**
     * Index i holds the node whose id is written into linkers that start or end at vertex i.
     */
    private final List<Node> nodeList;
    /**
     * One row per vertex, with x in [0] and y in [1]; its length decides how many vertices
     * toAssembleLinker visits.
     */
    private final double[][] vertexPosition;
    private final GraphAdjMatrix graphAdjMatrix;

    /**
     * Keeps the references it is given, so later changes to the list or array are seen by later
     * calls.
     */
    public GraphLinkerRender(List<Node> nodeList, double[][] vertexPosition, GraphAdjMatrix graphAdjMatrix) {
        this.nodeList = nodeList;
        this.vertexPosition = vertexPosition;
        this.graphAdjMatrix = graphAdjMatrix;
    }

    /**
     * Only the exact string "horizontal" selects horizontal routing; any other value, null
     * included, falls to the vertical rules. An empty position array or a graph with no edges
     * yields an empty array.
     */
    public JSONArray toAssembleLinker(String direction){

        JSONArray linkers = new JSONArray();

        // 构造连线对象
        for(int i = 0; i < vertexPosition.length; i ++){

            double[] fromPoi = vertexPosition[i];

            // Each returned index is used for both vertexPosition and nodeList, so it must be
            // below both sizes.
            List<Integer> nextNodeIndex = graphAdjMatrix.getNeighbors(i);

            if(nextNodeIndex.size() > 0){
                for(Integer nodeIndex : nextNodeIndex){

                    double[] toPoi = vertexPosition[nodeIndex];

                    double[][] turnPoi;
                    // 计算转折
                    if("horizontal".equals(direction)){
                        turnPoi = calculationLinkerPointInHorizLayOut(fromPoi, toPoi);
                    }else {
                        turnPoi = calculationLinkerPointInVertLayOut(fromPoi, toPoi);
                    }

                    // 计算朝向
                    double[] angleArr = calculationLinkerAngle(turnPoi[0],turnPoi[turnPoi.length - 1],turnPoi[1],turnPoi[turnPoi.length - 2]);

                    // 生成连线对象
                    JSONObject linkerObj = JSONObject.parseObject("{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}");
                    linkerObj.put("id", UUIDGener.getObjectId());
                    //填充连线对象中的points对象
                    JSONArray points = new JSONArray();
                    for(int j = 0; j < turnPoi.length; j ++){
                        // Only interior points are kept, because the end points go into from and
                        // to. A four-point route whose middle points coincide adds both copies,
                        // and a two-point route leaves points empty.
                        if(j > 0 && j< turnPoi.length - 1){
                            JSONObject pointObj = new JSONObject();
                            pointObj.put("x",turnPoi[j][0]);
                            pointObj.put("y",turnPoi[j][1]);
                            points.add(pointObj);
                        }
                    }
                    linkerObj.put("points", points);

                    //填充连线对象中的from对象
                    JSONObject fromObj = new JSONObject();
                    fromObj.put("x",turnPoi[0][0]);
                    fromObj.put("y",turnPoi[0][1]);
                    fromObj.put("angle", angleArr[0]);
                    fromObj.put("id", nodeList.get(i).getId());
                    linkerObj.put("from", fromObj);

                    //填充连线对象中的to对象
                    JSONObject toObj = new JSONObject();
                    toObj.put("x",turnPoi[turnPoi.length -1][0]);
                    toObj.put("y",turnPoi[turnPoi.length -1][1]);
                    toObj.put("angle", angleArr[1]);
                    toObj.put("id", nodeList.get(nodeIndex).getId());
                    linkerObj.put("to", toObj);

                    linkers.add(linkerObj);
                }
            }
        }
        return linkers;
    }

    // 计算连线的方向
    private double[] calculationLinkerAngle(double[] fromPoi, double[] toPoi, double[] firstTurnPoi, double[] lastTurnPoi){

        // Angles are in radians and describe each end as seen from that end. A straight route is
        // judged by its two end points alone; otherwise each end is judged by the segment that
        // touches it.
        double fromX = fromPoi[0];
        double fromY = fromPoi[1];
        double toX = toPoi[0];
        double toY = toPoi[1];
        double firstTurnX = firstTurnPoi[0];
        double firstTurnY = firstTurnPoi[1];
        double lastTurnX = lastTurnPoi[0];
        double lastTurnY = lastTurnPoi[1];

        // Exact double equality is used, which holds here because every route point is its
        // position plus a whole-number offset.
        if(fromY == toY){
            // 与世界坐标系x轴positive一致的情况
            if(fromX < toX){
                return new double[]{Math.PI, 0};
            }else{
                return new double[]{0, Math.PI};
            }
        }else if(fromX == toX){
            // 与世界坐标系y轴positive一致的情况
            if(fromY < toY){
                return new double[]{Math.PI * 3/2, 1.5707963267948968};
            }else{
                return new double[]{ 1.5707963267948968, Math.PI * 3/2};
            }
        }else{

            // 计算开始点的角度
            double fromAngle = 0;
            // When the first segment is neither horizontal nor vertical, fromAngle stays 0; when
            // the first two points coincide, the horizontal test wins.
            if(fromY == firstTurnY){
                if(fromX < firstTurnX){
                    fromAngle = Math.PI;
                }else{
                    fromAngle = 0;
                }
            }else if(fromX == firstTurnX){
                if(fromY < firstTurnY) {
                    fromAngle = Math.PI * 3 / 2;
                }else{
                    fromAngle = 1.5707963267948968;
                }
            }

            // 计算目标点的角度
            double toAngle = 0;
            // Mirrors the start rule using the last segment, so an end entered from above, such as
            // (75,-40) to (75,0), gets the 1.5707963267948968 value.
            if(toY == lastTurnY){
                if(toX < lastTurnX){
                    toAngle = Math.PI;
                }else{
                    toAngle = 0;
                }
            }else if(toX == lastTurnX){
                if(toY < lastTurnY){
                    toAngle = Math.PI * 3 / 2;
                }else{
                    toAngle = 1.5707963267948968;
                }
            }

            return new double[]{fromAngle, toAngle};
        }
    }

    // 计算水平放置时节点的之间的连线
    private double[][] calculationLinkerPointInHorizLayOut(double[] fromPoi, double[] toPoi){

        // Every branch starts at the position plus (150,33) and uses a vertical run at x = fromX +
        // 190; the usual end is the target plus (75,0), while targets exactly 80 beyond fromX +
        // 150 end at the target plus (0,33).
        double fromX = fromPoi[0];
        double fromY = fromPoi[1];
        double toX = toPoi[0];
        double toY = toPoi[1];

        // In the same row, a target with toX == fromX + 230 gets a four-point route at y = fromY +
        // 33 whose two middle points are both (fromX + 190, fromY + 33).
        if(fromY == toY){
            // 处理两个节点处在同一水平线上的情况（右到左、左到右)
            if(fromX < toX){
                // 向右的情况，从左到右
                if(fromX + 150 + 80 == toX){
                    // 处理 两个节点间隔80个像素的情况
                    return new double[][]{
                            {fromX + 150, fromY + 33},
                            {fromX + 150 + 40, fromY + 33},
                            {fromX + 150 + 40, fromY + 33},
                            {toX, toY + 33}
                    };
                }else{
                    // General same-row case, for example (0,0) to (400,0):
                    // (150,33),(190,33),(190,-40),(475,-40),(475,0), passing 40 above both rows.
                    return new double[][]{
                            {fromX + 150, fromY + 33},
                            {fromX + 150 + 40, fromY + 33},
                            {fromX + 150 + 40, fromY - 40},
                            {toX + 75, toY - 40},
                            {toX + 75, toY}
                    };
                }
            }else{
                // 向左的情况
                return new double[][]{
                        {fromX + 150, fromY + 33},
                        {fromX + 150 + 40, fromY + 33},
                        {fromX + 150 + 40, fromY - 40},
                        {toX + 75, toY - 40},
                        {toX + 75, toY}
                };
            }
        }else if(fromX == toX){
            // 处理两个节点竖着的情况
            double[] startPoint = {fromX + 150, fromY + 33};
            double[] endPoint = {toX + 75, toY};
            // A target in the same column is reached the same way whether it is above or below:
            // for (0,300) to (0,0) the route is (150,333),(190,333),(190,-40),(75,-40),(75,0).
            return new double[][]{
                    startPoint,
                    {fromX + 150 + 40, fromY + 33},
                    {fromX + 150 + 40, toY - 40},
                    {toX + 75, toY - 40},
                    endPoint
            };
        }else if(fromX < toX && fromY > toY){
            // 处理第一象限的情况

            double[] startPoint = {fromX + 150, fromY + 33};
            double turnPointX = fromX + 150 + 40;

            // For (0,200) to (230,0) the route is (150,233),(190,233),(190,33),(230,33), ending at
            // the target's position plus (0,33).
            if(fromX + 150 + 80 == toX){
                // 处理横向间隔80个像素的特殊情况
                double[] endPoint = {toX, toY + 33};
                return new double[][]{
                        startPoint,
                        {turnPointX, fromY + 33},
                        {turnPointX, toY + 33},
                        endPoint
                };
            }else{
                // Any other gap climbs to 40 above the target and comes down onto its position
                // plus (75,0).
                double[] endPoint = {toX + 75, toY};
                return new double[][]{
                        startPoint,
                        {turnPointX, fromY + 33},
                        {turnPointX, toY - 40},
                        {toX + 75, toY - 40},
                        endPoint
                };
            }
        }else if(fromX > toX && fromY > toY){
            // 处理第二象限的情况
            double[] startPoint = {fromX + 150, fromY + 33};

            double[] endPoint = {toX + 75, toY};
            // Target to the left and above uses the same five-point shape as the general up-right
            // case.
            return new double[][]{
                    startPoint,
                    {fromX + 150 + 40, fromY + 33},
                    {fromX + 150 + 40, toY - 40},
                    {toX + 75, toY - 40},
                    endPoint
            };
        }else if(fromX < toX && fromY < toY){
            // 处理第四象限的情况

            double[] startPoint = {fromX + 150, fromY + 33};

            // Same 80-gap rule as above, with the vertical run going down instead of up.
            if(fromX + 150 + 80 == toX){
                // 处理第四象限横向像素移动80个像素的情况
                double turnPointX = fromX + 150 + 40;
                double[] endPoint = {toX, toY + 33};
                return new double[][]{
                        startPoint,
                        {turnPointX, fromY + 33},
                        {turnPointX, toY + 33},
                        endPoint
                };
            }else{
                // A farther target below and to the right is entered from 40 above its y, so the
                // run at fromX + 190 goes down to toY - 40.
                double[] endPoint = {toX + 75, toY};
                return new double[][]{
                        startPoint,
                        {fromX + 150 + 40, fromY + 33},
                        {fromX + 150 + 40, toY - 40},
                        {toX + 75, toY - 40},
                        endPoint
                };
            }

        }else if(fromX > toX && fromY < toY){
            // 处理第三象限的情况（环路中的回边），同第二象限从目标节点上方进入
           ConsolePrinter.warn("[端到端功能][总图生成模块]处理连线时目标节点在[横向布局]的情况下出现在了第三象限");
            // After the warning the same five-point route is still returned, so callers get a
            // normal linker.
            return new double[][]{
                    {fromX + 150, fromY + 33},
                    {fromX + 150 + 40, fromY + 33},
                    {fromX + 150 + 40, toY - 40},
                    {toX + 75, toY - 40},
                    {toX + 75, toY}
            };
        }
        // Reached only when no branch returns.
        return new double[2][2];
    }

    // 计算纵向方向布局边的连线
    private double[][] calculationLinkerPointInVertLayOut(double[] fromPoi, double[] toPoi){

        // Downward targets start at the position plus (75,66), the rest at plus (150,33);
        // coordinates never hit the closing fallback unless one is NaN, since the branches cover
        // every other ordering. A target below and to the right always gets (fromX+75, fromY+66),
        // (fromX+75, fromY+106), (toX+75, toY-40), (toX+75, toY).
        double fromX = fromPoi[0];
        double fromY = fromPoi[1];
        double toX = toPoi[0];
        double toY = toPoi[1];

        // 两个节点在水平平行线上的情况
        if(fromY == toY){
            // Same-row targets use the same route as the general same-row case of the horizontal
            // layout.
            double[] startPoi = {fromX + 150, fromY + 33};
            double[] turnPoi1 = {fromX + 150 + 40, fromY + 33};
            double[] turnPoi2 = {fromX + 150 + 40, fromY - 40};
            double[] turnPoi3 = {toX + 75, toY - 40};
            double[] endPoi = {toX + 75, toY};
            return new double[][]{startPoi, turnPoi1, turnPoi2, turnPoi3, endPoi};
        }else if(fromX == toX){
            // 两个节点竖直的情况
            double[] startPoi;
            if(fromY < toY){
                startPoi = new double[]{fromX + 75, fromY + 66};
            }else{
                startPoi = new double[]{fromX + 150, fromY + 33};
            }
            double[] endPoi = {toX + 75, toY};

            if(fromY < toY){
                // The test holds when toY == fromY + 146: (0,0) to (0,146) gives
                // (75,66),(75,106),(75,106),(75,146), a straight drop with a repeated middle
                // point.
                if(toY - fromY - 66 == 80){
                    return new double[][]{
                            startPoi,
                            {fromX + 75, fromY + 66 + 40},
                            {fromX + 75, fromY + 66 +40},
                            endPoi
                    };
                }else{
                    // A farther target in the same column is reached by passing 40 left of the
                    // column and entering at the target's position plus (0,33).
                    return new double[][]{
                            startPoi,
                            {fromX + 75, fromY + 66 + 40},
                            {fromX - 40, fromY + 66 + 40},
                            {toX - 40, toY + 33},
                            {toX, toY + 33}
                    };
                }
            }else{
                // A target above in the same column leaves from plus (150,33), climbs to 40 above
                // the target and enters from plus (75,0).
                return new double[][]{
                        startPoi,
                        {fromX + 150 +40, fromY + 33},
                        {fromX + 150 +40, toY - 40},
                        {toX + 75, toY - 40},
                        endPoi
                };
            }
        }else if(fromY > toY){
            // 第一、二象限的情况
            double[] startPoi = {fromX + 150, fromY + 33};
            // Any target above, on either side, gets this five-point climb via x = fromX + 190 and
            // y = toY - 40.
            double[] turnPoi1 = {fromX + 150 + 40, fromY + 33};
            double[] turnPoi2 = {fromX + 150 + 40, toY - 40};
            double[] turnPoi3 = {toX + 75, toY - 40};
            double[] endPoi = {toX + 75, toY};
            return new double[][]{startPoi, turnPoi1, turnPoi2, turnPoi3, endPoi};
        }else if(fromX > toX && fromY < toY){
            // 第三象限

            if(toY - fromY - 66 == 80){
                // With toY == fromY + 146, toY - 40 equals fromY + 106, so (300,0) to (0,146)
                // gives (375,66),(375,106),(75,106),(75,146).
                return new double[][]{
                        {fromX + 75, fromY + 66},
                        {fromX + 75, fromY + 66 +40},
                        {toX + 75, toY - 40},
                        {toX + 75, toY}
                };
            }else{
                // For a larger drop such as (300,0) to (0,300):
                // (375,66),(375,106),(190,106),(190,260),(75,260),(75,300).
                return new double[][]{
                        {fromX + 75, fromY + 66},
                        {fromX + 75, fromY + 66 +40},
                        {toX + 150 + 40 , fromY + 66 +40},
                        {toX + 150 + 40, toY - 40},
                        {toX + 75, toY - 40},
                        {toX + 75, toY}
                };
            }
        }else if(fromX < toX && fromY < toY){
            // 第四象限

            return new double[][]{
                    {fromX + 75, fromY + 66},
                    {fromX + 75, fromY + 66 +40},
                    {toX + 75, toY - 40},
                    {toX + 75, toY}
            };
        }
        // Any case not caught above gets two (0,0) points.
        return new double[2][2];
    }

    /**
     * 判断直线是否与矩形相交
     *
     * @param x1 直线的开始x
     * @param y1 直线的开始y
     * @param x2 直线的结束x
     * @param y2 直线的结束y
     * @param ax 矩形左上的x
     * @param ay 矩形左上的y
     * @param bx 矩形右下的x
     * @param by 矩形右下的y
     */
    public boolean isLineIntersectRect(
            double x1, double y1,
            double x2, double y2,
            double ax, double ay,
            double bx, double by
    ){

        // 计算直线的斜率(k) 与 直线的截距(b) y = kx + b
        double k = (y2 - y1) / (x2 -x1);
        // Double division by zero does not throw in Java, so k and b become infinite or NaN for a
        // vertical segment; that case returns before they are used.
        double b = y1 - k * x1;

        // This bounding test rejects segments whose extent lies wholly outside the rectangle on
        // either axis, whatever the order of the end points.
        if(Math.max(x1, x2) < ax || Math.min(x1, x2) > bx || Math.max(y1, y2) < ay || Math.min(y1, y2) > by){
            return false;
        }

        // A vertical segment that passes the bounding test lies within the x range and overlaps
        // the y range of the rectangle.
        if(x1 == x2){
            return true;
        }

        // 判断直线的两个点是否在矩形的内部

        double[] xs = {x1, x2};
        double[] ys = {y1, y2};

        // An end point inside or on the edge of the rectangle is enough; the bounds are inclusive.
        for(int i = 0; i < 2; i ++){
            double x = xs[i];
            double y = ys[i];
            if(x >= ax && x <= bx && y >= ay && y <= by){
                return true;
            }
        }

        // Example: segment (0,0) to (10,10) with rectangle (4,-1) to (12,5) gives k = 1, b = 0;
        // the bottom crossing x = 5 lies in [0,10] and [4,12], so the method returns true.
        double[] crossPoints = new double[4];
        crossPoints[0] = getXOnRectTop(k, b, ay);
        crossPoints[1] = getXOnRectBottom(k, b, by);
        crossPoints[2] = getYOnRectLeft(k, b, ax);
        crossPoints[3] = getYOnRectRight(k, b, bx);

        // X crossings are compared against the segment's x range and y crossings against its y
        // range, and each must also lie on the rectangle's edge.
        for(int i = 0; i < crossPoints.length; i ++){
            // For a sloped line the x or y range of the segment picks out the segment itself, so
            // one range check per crossing is enough; for a horizontal segment the top and bottom
            // crossings are infinite or NaN and fail every comparison.
            double crossPoint = crossPoints[i];
            if(i < 2 ? (crossPoint >= Math.min(x1, x2) && crossPoint <= Math.max(x1, x2) && crossPoint >= ax && crossPoint <= bx)
                    : (crossPoint >= Math.min(y1, y2) && crossPoint <= Math.max(y1, y2) && crossPoint >= ay && crossPoint <= by)){
                return true;
            }
        }
        return false;
    }

    /**
     * Solves y = kx + b for x at the given y; with k equal to 0 the result is infinite or NaN.
     */
    private double getXOnRectTop(double k, double b, double y){
        return (y-b)/k;
    }

    private double getXOnRectBottom(double k, double b, double y){
        return (y-b)/k;
    }

    /**
     * Evaluates y = kx + b at the given x, used for the left and right edges.
     */
    private double getYOnRectLeft(double k, double b, double x){
        return k * x + b;
    }

    private double getYOnRectRight(double k, double b, double x){
        return k * x + b;
    }
}
