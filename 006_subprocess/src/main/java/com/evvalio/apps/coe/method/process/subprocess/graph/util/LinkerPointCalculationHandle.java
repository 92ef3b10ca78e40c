/*
 * Builds the JSON linker that joins two shapes in a subprocess diagram, routing it as a
 * right-angled polyline around the other shapes. toAssembleLinker picks horizLayOut or vertLayOut
 * by flow direction. Each layout chooses a route from where the target sits relative to the source
 * and returns the endpoint and bend coordinates; calculationLinkerAngle then derives the
 * attachment angles from the first and last segments. Bend positions come from private lookups
 * that scan definitionHandle's elements for the widest shape in a column, the tallest shape in a
 * row and the nearest neighbour on each side, matching rows and columns by exact x or y equality.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph.util;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;

/**
 * 子流程界面处理 - 连线点位计算处理负责类<br/>
 *
 */
public class LinkerPointCalculationHandle {
    /**
     * Source of the diagram's elements, a JSONObject keyed by element id whose non-linker entries
     * carry props x, y, w and h; every lookup calls getElements() again instead of caching the
     * result.
     */
    private AbstractDefinitionHandle definitionHandle;

    public LinkerPointCalculationHandle(AbstractDefinitionHandle definitionHandle) {
        this.definitionHandle = definitionHandle;
    }

    /**
     * 装配连线
     *
     * @param direction   流程方向 vertical 垂直 horizontal 横向
     * @param fromId      起始节点id
     * @param toId        结束节点id
     * @param fromBounding 起始节点位置
     * @param toBounding   结束节点位置
     * @return JSONObject 连线对象
     */
    public JSONObject toAssembleLinker(String direction, String fromId, String toId, double[] fromBounding, double[] toBounding) {
        // Any direction other than exactly "horizontal", including "vertical" or a misspelling,
        // takes the vertical routing; a null direction throws NullPointerException here.
        double[][] turnPoi = direction.equals("horizontal") ? horizLayOut(fromBounding, toBounding) : vertLayOut(fromBounding, toBounding);
        // Angles depend only on the two end segments: point 0 with point 1, and the last point
        // with the one before it. Every route has at least four points except horizLayOut's
        // two-point fallback, where index 1 is the end and index length-2 is the start.
        double[] angleArr = calculationLinkerAngle(turnPoi[0], turnPoi[turnPoi.length - 1], turnPoi[1], turnPoi[turnPoi.length - 2]);
        //默认的连线对象
        JSONObject linkerObj = JSONObject.parseObject("{\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":13,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false},\"points\":[],\"dataAttributes\":[{\"shapeDesc\":\"\",\"name\":\"AWSProperties\",\"id\":\"AWSPropertiesID\",\"type\":\"string\",\"category\":\"default\",\"value\":\"\"}],\"props\":{\"zindex\":0},\"linkerType\":\"broken\",\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\",\"lineWidth\":1},\"name\":\"linker\",\"orderIndex\":0,\"from\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"id\":\"\",\"text\":\"\",\"to\":{\"x\":0,\"y\":0,\"angle\":0,\"id\":\"\"},\"locked\":false,\"group\":\"\"}");
        // The template holds empty ids and zeroed from/to objects; this id and the from, to and
        // points values set below replace them, while the style, text and dataAttributes stay as
        // the template gives them.
        linkerObj.put("id", UUIDGener.getObjectId());
        //连线点数组
        JSONArray points = new JSONArray();
        // Only the bends between the two endpoints go into "points", because the endpoints are
        // stored in from and to; a four-point route yields two entries and a two-point route an
        // empty array.
        for (int j = 0; j < turnPoi.length; j++) {
            if (j > 0 && j < turnPoi.length - 1) {
                JSONObject pointObj = new JSONObject();
                pointObj.put("x", turnPoi[j][0]);
                pointObj.put("y", turnPoi[j][1]);
                points.add(pointObj);
            }
        }
        linkerObj.put("points", points);
        //起点位置信息
        JSONObject fromObj = new JSONObject();
        fromObj.put("x", turnPoi[0][0]);
        fromObj.put("y", turnPoi[0][1]);
        // angleArr[0] was derived from the first segment and angleArr[1] from the last, in that
        // order.
        fromObj.put("angle", angleArr[0]);
        fromObj.put("id", fromId);
        linkerObj.put("from", fromObj);
        //终点位置信息
        JSONObject toObj = new JSONObject();
        toObj.put("x", turnPoi[turnPoi.length - 1][0]);
        toObj.put("y", turnPoi[turnPoi.length - 1][1]);
        toObj.put("angle", angleArr[1]);
        toObj.put("id", toId);
        linkerObj.put("to", toObj);
        return linkerObj;
    }

    /**
     * 横向布局,不包含箭头点位
     *
     * @param fromBounding 起始节点数组[x, y, w, h]
     * @param toBounding   结束节点数组[x, y, w, h]
     */
    public double[][] horizLayOut(double[] fromBounding, double[] toBounding) {
        // Routes for a left-to-right flow: the source is usually left from its right-edge centre
        // and the target entered at its top or left centre. Cases are tested in this order: same
        // row, same column, then the four diagonal quadrants. Because the equality branches come
        // first, the final return is reached only when a comparison is false both ways, as with a
        // NaN coordinate.
        double fromX = fromBounding[0];
        double fromY = fromBounding[1];
        double fromW = fromBounding[2];
        double fromH = fromBounding[3];
        double toX = toBounding[0];
        double toY = toBounding[1];
        double toW = toBounding[2];
        double toH = toBounding[3];

        if (fromY == toY) {//第一种状态， 起始节点和终点节点在一排
            if (fromX < toX) {
                // The short route applies only when toX lies exactly 80 past the widest shape in
                // the source column, e.g. fromX 100, column max width 160, toX 340. The line then
                // crosses the gap into the target's left side, with bends at half the capped gap
                // on each side. Every other forward target in the row is reached by rising 40
                // above the source row and dropping onto the target's top centre.
                if (fromX + getCurrentColMaxW(fromX) + 80 == toX) {
                    return new double[][]{
                            {fromX + fromW, fromY + fromH / 2},//起始节点右边中央
                            {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2}, //取列最大宽度右边转折点
                            {toX - rowNodeDistanceWrapper(getNearLeftNodeDistance(toBounding)) / 2, toY + toH / 2},//结束节点左边中央的转折点
                            {toX, toY + toH / 2}//结束节点左边中央
                    };
                } else {
                    return new double[][]{
                            {fromX + fromW, fromY + fromH / 2},//起始节点右边中央
                            {fromX + fromW + 40, fromY + fromH / 2}, //节点之间距离40, 所有起始节点从右边中央向右连出40距离
                            {fromX + fromW + 40, fromY - 40},// 从起始点向右上角转弯
                            {toX + toW / 2, toY - 40}, //节点之间距离， 所有终点节点都从顶部中央向上连出40距离
                            {toX + toW / 2, toY} //顶部中央
                    };
                }
            } else {
                // Backward link in the same row: the line goes right by half the source's capped
                // right gap, up by half its capped top gap, then across above the row and down
                // onto the target's top centre.
                return new double[][]{
                        {fromX + fromW, fromY + fromH / 2}, //起始节点右边中央
                        {fromX + fromW + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2},// 起始节点向右边转弯
                        {fromX + fromW + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY - colNodeDistanceWrapper(getNearTopNodeDistance(fromBounding)) / 2},//到达右上角转弯
                        {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2}, //左上角转弯
                        {toX + toW / 2, toY}//终点节点顶部中央
                };
            }
        } else if (fromX == toX) {//第二种状态，起始节点和结束节点列重叠
            // Same column, target above or below: the line leaves the right side and runs past the
            // widest shape in the column. Using the column's maximum width rather than fromW keeps
            // the vertical segment clear of every shape with this x. It then climbs or drops to
            // just above the target and turns back onto its top centre.
            double[] startPoint = {fromX + fromW, fromY + fromH / 2};//起始节点右边中央
            double[] endPoint = {toX + toW / 2, toY};//结束节点顶部中央
            return new double[][]{
                    startPoint,//起始节点点
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2},//取最大列最大宽度转弯点
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//取结束节点顶部转弯点
                    {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//结束节点列顶部
                    endPoint //结束节点顶部中央
            };
        } else if (fromX < toX && fromY > toY) {//第三种状态， 起始节点在结束节点的左下
            //第一个点
            double[] startPoint = {fromX + fromW, fromY + fromH / 2};
            // Shared x of the vertical segment. For example, fromX 100, column max width 160 and
            // right gap 120 (capped to 80, halved to 40) give 300.
            double turnPoint1x = fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2;

            // This test uses the uncapped right gap, which counts as 80 when nothing is to the
            // right. It holds, for example, when the source is the widest in its column and its
            // nearest right neighbour in the row starts exactly at toX. The line then climbs in
            // that gap and enters the target's left centre; otherwise it passes above the target
            // and comes down onto its top centre.
            if ((fromX + getCurrentColMaxW(fromX)) + getNearRightNodeDistance(fromBounding) == toX) {//如果起始节点右转弯点等于左移动边距 [第二个转弯点是 列左边转弯点，第三个是终点左边转弯点]
                double[] endPoint = {toX, toY + toH / 2};//终点左边中央点
                return new double[][]{
                        startPoint,
                        {turnPoint1x, fromY + fromH / 2},
                        {turnPoint1x, toY + toH / 2},
                        endPoint
                };
            }
            double[] endPoint = {toX + toW / 2, toY};//终点顶部中央点
            return new double[][]{
                    startPoint, // 起始节点右边中央
                    {turnPoint1x, fromY + fromH / 2},
                    {turnPoint1x, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},
                    {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2}, // 终点上布局
                    endPoint
            };
        } else if (fromX > toX && fromY > toY) {//第四种状态， 起始节点在结束节点的右下
            // Source below-right of the target: same route as the same-column case, out past the
            // widest shape of the source column, up to above the target, then onto its top centre.
            double[] startPoint = {fromX + fromW, fromY + fromH / 2}; //起始节点右边中央
            double[] endPoint = {toX + toW / 2, toY};//结束节点顶部中央
            return new double[][]{
                    startPoint,
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2},//取最大列最大宽度转弯点
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//取结束节点顶部转弯点
                    {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//结束节点列顶部[left]
                    endPoint //结束节点顶部中央
            };
        } else if (fromX < toX && fromY < toY) {//第五种状态，起始节点在结束节点的左上
            //第一个点
            double[] startPoint = {fromX + fromW, fromY + fromH / 2};//起始节点右边中央
            // Same adjacency test as the lower-left case, with the target now lower. A match
            // descends in the gap into the target's left centre; otherwise the route goes to above
            // the target and down onto its top.
            if ((fromX + getCurrentColMaxW(fromX)) + getNearRightNodeDistance(fromBounding) == toX) {//如果起始节点右转弯点等于左移动边距
                double turnPoint1x = fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2;
                double[] endPoint = {toX, toY + toH / 2};
                return new double[][]{
                        startPoint,
                        {turnPoint1x, fromY + fromH / 2},
                        {turnPoint1x, toY + toH / 2},
                        endPoint
                };
            }
            double[] endPoint = {toX + toW / 2, toY};//终点顶部中央
            return new double[][]{
                    startPoint, // 起始节点右边中央
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2},
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},
                    {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},// 终点上布局
                    endPoint
            };
        } else if (fromX > toX && fromY < toY) {//第六种状态， 起始节点在结束节点的右上， 连线起始都改为底部连线
            // Source above-right: the only horizontal case that leaves from the source's bottom
            // centre. The line drops half the capped bottom gap (rowNodeDistanceWrapper caps it
            // exactly as colNodeDistanceWrapper would), runs left to the target's centre x, then
            // goes down onto its top.
            return new double[][]{
                    {fromX + fromW / 2, fromY + fromH}, //起始节点底部中央
                    {fromX + fromW / 2, fromY + fromH + rowNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2}, // 起始节点向下边转弯
                    {toX + toW / 2, fromY + fromH + rowNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2}, //第二个转弯点
                    {toX + toW / 2, toY}//终点节点顶部中央
            };
        }
        return new double[2][2]; //无状态
    }

    /**
     * 垂直布局, 返回不包含箭头点的数组
     *
     * @param fromBounding 起始节点数组[x, y, w, h]
     * @param toBounding   结束节点数组[x, y, w, h]
     */
    public double[][] vertLayOut(double[] fromBounding, double[] toBounding) {
        // Routes for a top-to-bottom flow, where the target is usually entered at its top centre.
        // Branches are tested as same row, same column, then three quadrants. A source below-left
        // of the target (fromX < toX, fromY > toY) has no branch of its own and falls to the final
        // route, which enters the target from the left.
        double fromX = fromBounding[0];
        double fromY = fromBounding[1];
        double fromW = fromBounding[2];
        double fromH = fromBounding[3];
        double toX = toBounding[0];
        double toY = toBounding[1];
        double toW = toBounding[2];
        double toH = toBounding[3];

        if (fromY == toY) {//节点在同一行， 连线一定是Z型
            // Same row in either direction: the line goes out right by half the source's capped
            // right gap, up to half the target's capped top gap above it, across, then down onto
            // its top centre.
            double[] startPoi = {fromX + fromW, fromY + fromH / 2};//起始节点右边中央
            double[] turnPoi1 = {fromX + fromW + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2}; //起始节点向右边转弯
            double[] turnPoi2 = {fromX + fromW + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2};//到达右上角转弯
            double[] turnPoi3 = {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2}; //左上角转弯
            double[] endPoi = {toX + toW / 2, toY};//终点节点顶部中央
            return new double[][]{
                    startPoi, turnPoi1, turnPoi2, turnPoi3, endPoi
            };
        } else if (fromX == toX) {//列重叠
            // The start side depends only on whether the target is lower: bottom centre when fromY
            // < toY, right-edge centre otherwise.
            double[] startPoi = fromY < toY ? new double[]{fromX + fromW / 2, fromY + fromH} : new double[]{fromX + fromW, fromY + fromH / 2}; //起始节点底部中央或右边中央
            double[] endPoi = {toX + toW / 2, toY};//终点节点顶部中央

            if (fromY < toY) {//在底部连接
                // The direct drop applies only when the gap below the tallest shape in the source
                // row is exactly 80, e.g. fromY 100, row max height 60 and toY 240. With any other
                // gap the line detours 40 to the left of the column and enters the target's left
                // centre.
                if (toY - getCurrentRowMaxH(fromY) - fromY == 80) {//行距等于最大边距
                    return new double[][]{
                            startPoi,//起始点
                            {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + colNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2},//取行最大高度转弯点
                            {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//结束节点顶部转弯点
                            endPoi//结束节点顶部中央
                    };
                }
                return new double[][]{
                        startPoi,//起始点
                        {fromX + fromW / 2, fromY + fromH + 40},// 起始节点向下边转弯
                        {fromX - 40, fromY + fromH + 40},// 第二个转弯点
                        {toX - 40, toY + toH / 2}, //左边第一个转弯点
                        {toX, toY + toH / 2}//左边中央
                };
            } else {// fromY > toY
                // Target above in the same column: the line leaves past the widest shape in the
                // column, climbs to half the target's capped top gap above it, then moves onto its
                // top centre.
                return new double[][]{
                        startPoi, //起始节点右边中央
                        {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2},//取最大列最大宽度转弯点
                        {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//取结束节点顶部转弯点
                        {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//结束节点列顶部[left]
                        endPoi //结束节点顶部中央
                };
            }
        } else if (fromX > toX && fromY > toY) {//第三种状态， 起始节点在结束节点的右下
            // Source below-right: identical to the upward same-column route.
            return new double[][]{
                    {fromX + fromW, fromY + fromH / 2}, //起始节点右边中央
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, fromY + fromH / 2},//取最大列最大宽度转弯点
                    {fromX + getCurrentColMaxW(fromX) + rowNodeDistanceWrapper(getNearRightNodeDistance(fromBounding)) / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//取结束节点顶部转弯点
                    {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//结束节点列顶部[left]
                    {toX + toW / 2, toY} //终点节点顶部中央
            };
        } else if (fromX > toX && fromY < toY) {//第四种状态， 起始节点在结束节点的右上， 连线起始都改为底部连线
            // Vertical gap from the bottom of the tallest shape in the source row to the target's
            // top. It equals the source's uncapped bottom gap (80 when nothing is below) when, for
            // example, the source is the tallest in its row and the nearest shape below it shares
            // the target's y. In that case the line makes a single crossing midway and lands on
            // the target's top.
            double marginHeigth = toY - getCurrentRowMaxH(fromY) - fromY;
            if (marginHeigth == getNearBootomNodeDistance(fromBounding)) {//如果 纵向边距 = 下方节点边距
                return new double[][]{
                        {fromX + fromW / 2, fromY + fromH}, //起始节点底部中央
                        {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + colNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2},// 起始节点向下边转弯
                        {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//右上角转弯
                        {toX + toW / 2, toY},//终点节点顶部中央
                };
            }
            // Otherwise the line drops to midway below the source row, goes left to half the
            // target's capped right gap past its right edge, then runs vertically to above the
            // target and onto its top centre.
            return new double[][]{
                    {fromX + fromW / 2, fromY + fromH}, //起始节点底部中央
                    {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + colNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2},// 起始节点向下边转弯
                    {toX + toW + rowNodeDistanceWrapper(getNearRightNodeDistance(toBounding)) / 2, fromY + getCurrentRowMaxH(fromY) + colNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2},//第二个转弯点
                    {toX + toW + rowNodeDistanceWrapper(getNearRightNodeDistance(toBounding)) / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//与结束节点在一排右侧
                    {toX + toW / 2, toY - colNodeDistanceWrapper(getNearTopNodeDistance(toBounding)) / 2},//终点上[中间]
                    {toX + toW / 2, toY},//终点节点顶部中央
            };
        } else if (fromX < toX && fromY < toY) {//第五种状态，起始节点在结束节点的左上
            // Source above-left: the line drops to midway below the source row, crosses to the
            // target's centre x, then goes down onto its top.
            return new double[][]{
                    {fromX + fromW / 2, fromY + fromH}, //起始节点底部中央
                    {fromX + fromW / 2, fromY + getCurrentRowMaxH(fromY) + colNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2},//右边转弯第二点
                    {toX + toW / 2, fromY + getCurrentRowMaxH(fromY) + colNodeDistanceWrapper(getNearBootomNodeDistance(fromBounding)) / 2},//右上角转弯
                    {toX + toW / 2, toY},//终点节点顶部中央
            };
        }
        // Also handles the unbranched source-below-left case: the line leaves right, crosses to
        // half the target's capped left gap before it, runs vertically to the target's middle,
        // then enters its left centre.
        return new double[][]{ //如果是其他情况，强制变成 水平布局
                {fromX + fromW, fromY + fromH / 2}, //起始节点右边中央
                {toX - rowNodeDistanceWrapper(getNearLeftNodeDistance(toBounding)) / 2, fromY + fromH / 2},//终点节点左侧转弯点
                {toX - rowNodeDistanceWrapper(getNearLeftNodeDistance(toBounding)) / 2, toY + toH / 2},// 转向终点节点所在行
                {toX, toY + toH / 2},//终点节点左边中央
        };
    }

    /**
     * 获取目前点 x 所在 列的最大宽度
     *
     * @param shapeX 图形 x
     */
    private double getCurrentColMaxW(double shapeX) {
        // Widest non-linker shape whose x equals shapeX exactly. Optional.get() throws
        // NoSuchElementException when no element has that x, so callers must pass the x of a shape
        // present in the elements.
        JSONObject elements = definitionHandle.getElements();
        JSONObject props = elements.keySet().stream().
                filter(key -> !"linker".equals(elements.getJSONObject(key).getString("name"))).
                filter(key -> shapeX == elements.getJSONObject(key).getJSONObject("props").getDoubleValue("x")). //获取shape x
                map(x -> elements.getJSONObject(x).getJSONObject("props")). //获取props
                max(Comparator.comparing(o -> o.getDoubleValue("w"))).get(); // 获取w最大值
        return props.getDoubleValue("w"); //宽度
    }

    /**
     * 获取目前点 y 所在 行的最大高度
     *
     * @param shapeY 图形y
     */
    private double getCurrentRowMaxH(double shapeY) {
        // Tallest non-linker shape whose y equals shapeY exactly. As in getCurrentColMaxW, get()
        // throws when no element has that y.
        JSONObject elements = definitionHandle.getElements();
        JSONObject props = elements.keySet().stream().
                filter(key -> !"linker".equals(elements.getJSONObject(key).getString("name"))).
                filter(key -> shapeY == elements.getJSONObject(key).getJSONObject("props").getDoubleValue("y")). //获取shape y
                map(x -> elements.getJSONObject(x).getJSONObject("props")). //获取props
                max(Comparator.comparing(o -> o.getDoubleValue("h"))).get(); // 获取h最大值
        return props.getDoubleValue("h"); //高度
    }

    /**
     * 获取节点左边最近节点, 仅限于 行重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 左边最近的节点
     */
    private JSONObject getNearLeftNode(double[] shapeBounding) {
        // Nearest shape to the left in the same row: exact y match, strictly smaller x, and the
        // largest such x wins. The strict comparison excludes the shape itself, and null is
        // returned when nothing qualifies.
        double shapeX = shapeBounding[0];
        double shapeY = shapeBounding[1];
        JSONObject elements = definitionHandle.getElements();
        return elements.keySet().stream().
                filter(key -> !"linker".equals(elements.getJSONObject(key).getString("name"))).
                filter(key -> shapeY == elements.getJSONObject(key).getJSONObject("props").getDoubleValue("y")). //获取shape y坐标
                filter(key -> shapeX > elements.getJSONObject(key).getJSONObject("props").getDoubleValue("x")). // 获取x左边节点
                map(x -> elements.getJSONObject(x)). //获取左边中距离最近的那个
                max(Comparator.comparing(o -> o.getJSONObject("props").getDoubleValue("x"))).orElse(null);
    }

    /**
     * 获取节点左边最近节点的距离, 仅限于 行重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 左边最近节点的距离
     */
    private double getNearLeftNodeDistance(double[] shapeBounding) {
        // Gap from the left neighbour's right edge to the shape's x, e.g. a neighbour at x 100
        // with width 160 and a shape at 340 give 80. Overlapping shapes give a negative value.
        // With no neighbour the method returns 80, the same value the wrappers cap to.
        JSONObject nearLeftNode = getNearLeftNode(shapeBounding);
        if (nearLeftNode == null) {
            return 80;
        }
        double shapeX = shapeBounding[0];
        JSONObject props = nearLeftNode.getJSONObject("props");
        return shapeX - (props.getDoubleValue("x") + props.getDoubleValue("w"));
    }

    /**
     * 获取节点右边最近节点, 仅限于 行重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 右边最近的节点
     */
    private JSONObject getNearRightNode(double[] shapeBounding) {
        // Mirror of getNearLeftNode: same row, strictly larger x, and the smallest such x wins;
        // null when there is none.
        double shapeX = shapeBounding[0];
        double shapeY = shapeBounding[1];
        JSONObject elements = definitionHandle.getElements();
        return elements.keySet().stream().
                filter(key -> !"linker".equals(elements.getJSONObject(key).getString("name"))).
                filter(key -> shapeY == elements.getJSONObject(key).getJSONObject("props").getDoubleValue("y")). //获取shape y坐标
                filter(key -> shapeX < elements.getJSONObject(key).getJSONObject("props").getDoubleValue("x")). // 获取x右边节点
                map(x -> elements.getJSONObject(x)). //获取右边中距离最近的那个
                min(Comparator.comparing(o -> o.getJSONObject("props").getDoubleValue("x"))).orElse(null);
    }

    /**
     * 获取节点右边最近节点的距离, 仅限于 行重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 右边最近节点的距离
     */
    private double getNearRightNodeDistance(double[] shapeBounding) {
        // Gap from the shape's right edge to the neighbour's x, e.g. a shape at 100 with width 160
        // and a neighbour at 300 give 40; 80 when there is no neighbour.
        JSONObject nearRightNode = getNearRightNode(shapeBounding);
        if (nearRightNode == null) {
            return 80;
        }
        double shapeX = shapeBounding[0];
        double shapeW = shapeBounding[2];
        JSONObject props = nearRightNode.getJSONObject("props");
        return props.getDoubleValue("x") - (shapeX + shapeW);
    }


    /**
     * 获取节点上边最近节点, 仅限于 列重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 上边最近的节点
     */
    private JSONObject getNearTopNode(double[] shapeBounding) {
        // Nearest shape above in the same column: exact x match, strictly smaller y, and the
        // largest such y wins; null when there is none.
        double shapeX = shapeBounding[0];
        double shapeY = shapeBounding[1];
        JSONObject elements = definitionHandle.getElements();
        return elements.keySet().stream().
                filter(key -> !"linker".equals(elements.getJSONObject(key).getString("name"))).
                filter(key -> shapeX == elements.getJSONObject(key).getJSONObject("props").getDoubleValue("x")). //获取shape x坐标
                filter(key -> shapeY > elements.getJSONObject(key).getJSONObject("props").getDoubleValue("y")). // 获取y上边节点
                map(x -> elements.getJSONObject(x)). //获取上边中距离最近的那个
                max(Comparator.comparing(o -> o.getJSONObject("props").getDoubleValue("y"))).orElse(null);
    }

    /**
     * 获取节点上边最近节点的距离, 仅限于 列重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 上边最近节点的距离
     */
    private double getNearTopNodeDistance(double[] shapeBounding) {
        // Gap from the upper neighbour's bottom edge to the shape's top, e.g. a neighbour at y 0
        // with height 60 and a shape at y 140 give 80; 80 also when nothing is above.
        JSONObject nearTopNode = getNearTopNode(shapeBounding);
        if (nearTopNode == null) {
            return 80;
        }
        JSONObject props = nearTopNode.getJSONObject("props");
        double shapeY = shapeBounding[1];
        return shapeY - (props.getDoubleValue("y") + props.getDoubleValue("h"));
    }


    /**
     * 获取节点下边最近节点, 仅限于 列重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 下边最近的节点
     */
    private JSONObject getNearBootomNode(double[] shapeBounding) {
        // Nearest shape below in the same column: exact x match, strictly larger y, and the
        // smallest such y wins; null when there is none.
        double shapeX = shapeBounding[0];
        double shapeY = shapeBounding[1];
        JSONObject elements = definitionHandle.getElements();
        return elements.keySet().stream().
                filter(key -> !"linker".equals(elements.getJSONObject(key).getString("name"))).
                filter(key -> shapeX == elements.getJSONObject(key).getJSONObject("props").getDoubleValue("x")). //获取shape x坐标
                filter(key -> shapeY < elements.getJSONObject(key).getJSONObject("props").getDoubleValue("y")). // 获取y下边节点
                map(x -> elements.getJSONObject(x)). //获取下边中距离最近的那个
                min(Comparator.comparing(o -> o.getJSONObject("props").getDoubleValue("y"))).orElse(null);
    }

    /**
     * 获取节点下边最近节点的距离, 仅限于 列重叠
     *
     * @param shapeBounding 图形位置参数 [x, y, w ,h]
     * @return 下边最近节点的距离
     */
    private double getNearBootomNodeDistance(double[] shapeBounding) {
        // Gap from the shape's bottom edge to the lower neighbour's top, e.g. a shape at y 100
        // with height 60 and a neighbour at y 200 give 40; 80 when nothing is below.
        JSONObject nearBootomNode = getNearBootomNode(shapeBounding);
        if (nearBootomNode == null) {
            return 80;
        }
        JSONObject props = nearBootomNode.getJSONObject("props");
        double shapeY = shapeBounding[1];
        double shapeH = shapeBounding[3];
        return props.getDoubleValue("y") - (shapeY + shapeH);
    }


    /**
     * 横向布局边距包装
     *
     * @param distance 节点之间的距离
     */
    private double rowNodeDistanceWrapper(double distance) {
        // Caps a horizontal gap at 80 and passes smaller values unchanged, including negative ones
        // from overlapping shapes. Callers halve the result, so a bend sits at most 40 from a
        // shape edge: a gap of 120 becomes 80 and then 40, while a gap of 50 gives 25.
        if (distance > 80) {
            return 80;
        }
        return distance;
    }

    /**
     * 纵向布局边距包装
     *
     * @param distance 节点之间的距离
     */
    private double colNodeDistanceWrapper(double distance) {
        // Same cap applied to vertical gaps; it behaves identically to rowNodeDistanceWrapper.
        if (distance > 80) {
            return 80;
        }
        return distance;
    }


    /**
     * 关键点角度计算, 计算连线起点和结束点, 连线角度
     *
     * @param fromPoi      起点
     * @param toPoi        结束点
     * @param firstTurnPoi 第一个转弯点
     * @param lastTurnPoi  最后一个转弯点
     * @return double[] {fromAngle, toAngle}
     */
    private double[] calculationLinkerAngle(double[] fromPoi, double[] toPoi, double[] firstTurnPoi, double[] lastTurnPoi) {
        // Angles follow one encoding: an end on a shape's right side gets π, a left side 0, a
        // bottom 3π/2 and a top the literal 1.5707963267948968. When the two endpoints share a row
        // or column, their relative position decides both angles at once; otherwise each end is
        // judged from its adjacent bend.
        double fromX = fromPoi[0];
        double fromY = fromPoi[1];
        double toX = toPoi[0];
        double toY = toPoi[1];
        double firstTurnX = firstTurnPoi[0];
        double firstTurnY = firstTurnPoi[1];
        double lastTurnX = lastTurnPoi[0];
        double lastTurnY = lastTurnPoi[1];
        //横向布局
        if (fromY == toY) {// 行重叠[横向]
            //同一排，起始节点 x < 结束节点x , 说明起始节点在左边 ， 否则起始节点在右边
            return fromX < toX ? new double[]{Math.PI, 0} : new double[]{0, Math.PI};
        } else if (fromX == toX) {//列重叠[纵向]
            return fromY < toY ? new double[]{Math.PI * 3 / 2, 1.5707963267948968} : new double[]{1.5707963267948968, Math.PI * 3 / 2};
        }

        double fromAngle = 0;//起始节点角度
        // A first segment that is neither horizontal nor vertical leaves fromAngle at 0, and the
        // same holds for toAngle below.
        if (fromY == firstTurnY) {//起始和第一个转弯点处于同一行
            fromAngle = fromX < firstTurnX ? Math.PI : 0;
        } else if (fromX == firstTurnX) {//处于同一列
            fromAngle = fromY < firstTurnY ? Math.PI * 3 / 2 : 1.5707963267948968;
        }
        double toAngle = 0;//结束节点角度
        if (toY == lastTurnY) {//结束节点和最后一个转弯点处于同一行
            toAngle = toX < lastTurnX ? Math.PI : 0;
        } else if (toX == lastTurnX) {//处于同一列
            toAngle = toY < lastTurnY ? Math.PI * 3 / 2 : 1.5707963267948968;
        }
        return new double[]{fromAngle, toAngle};
    }

}
