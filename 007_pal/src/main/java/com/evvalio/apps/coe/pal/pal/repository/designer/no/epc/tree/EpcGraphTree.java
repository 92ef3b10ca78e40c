/*
 * Turns an EPC diagram's element JSON into a graph of shape nodes and gives sequential two-digit
 * numbers to the shapes whose type is in a given set. initData must run first: it builds one
 * EpcGraphModel per non-linker shape, with neighbour ids taken from linker elements, picks the
 * start shapes and cuts edges that lead back to an earlier shape. sort numbers depth-first, and a
 * join waits for all its incoming branches; sort5 numbers column by column. Both return a JSON
 * object from shape id to number string. Both record progress in each model's no field, so sort5
 * run after sort keeps sort's numbers.
 */
package com.evvalio.apps.coe.pal.pal.repository.designer.no.epc.tree;

import com.evvalio.apps.coe.pal.pal.repository.designer.no.epc.model.EpcGraphModel;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * EPC图转树形解析
 * 1. 构建树形结构，并且能处理环的情况；
 * 2. 根据树形结构对节点进行编号；
 *
 */
public class EpcGraphTree {

    /**
     * Start shapes: ids with at least one successor and no predecessor, ordered by x. Both
     * numbering passes begin from this list.
     */
    public List<String> headerShapes;

    /**
     * One model per non-linker shape id. removeHoopRelation prunes the models' neighbour lists in
     * place, and the numbering passes write their no and column fields.
     */
    public Map<String, EpcGraphModel> graphShapeMap;
    /**
     * Raw shape JSON by id, kept so that shapes can be ordered by props.x.
     */
    public Map<String, JSONObject> shapeObjMap;

    public EpcGraphTree() {
        headerShapes = new ArrayList<>();
        graphShapeMap = new HashMap<>();
        shapeObjMap = new HashMap<>();
    }

    /**
     * 树形数据初始化
     *
     * @param hasNumShapeNames
     * @param elements
     */
    public void initData(Set<String> hasNumShapeNames, JSONObject elements) {
        // ids also holds linker ids. getNextShapes and getPrevShapes scan every element again for
        // each shape, so the work grows with the square of the element count.
        Set<String> ids = elements.keySet();
        for (String shapeId : ids) {
            JSONObject shape = elements.getJSONObject(shapeId);
            String shapeName = shape.getString("name");
            if ("linker".equals(shapeName))
                continue;
            EpcGraphModel model = new EpcGraphModel();
            model.setId(shapeId);
            // The display name falls back to title when text is empty.
            model.setName(UtilString.isEmpty(shape.getString("text")) ? shape.getString("title") : shape.getString("text"));
            model.setShapeName(shapeName);

            model.setHasNum(hasNumShapeNames.contains(shapeName));

            model.setNextShapes(getNextShapes(shapeId, ids, elements));
            model.setPrevShapes(getPrevShapes(shapeId, ids, elements));
            graphShapeMap.put(shapeId, model);
            shapeObjMap.put(shapeId, shape);
        }
        // The order matters: removeHoopRelation starts from headerShapes, so the headers must be
        // chosen first or no edges would be cut.
        initHeaderData();
        removeHoopRelation(headerShapes);
    }

    public void test() {
        for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
            String shape = entry.getKey();
            EpcGraphModel model = entry.getValue();
            List<String> prevList = model.getPrevShapes();
            for (String id : prevList) {
                System.out.println("【" + model.getName() + "】的上一个形状是【" + graphShapeMap.get(id).getName() + "】");
            }
            List<String> nextList = model.getNextShapes();
            for (String id : nextList) {
                System.out.println("【" + model.getName() + "】的下一个形状是【" + graphShapeMap.get(id).getName() + "】");
            }
        }
    }

    public void testNo() {
        for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
            String shape = entry.getKey();
            EpcGraphModel model = entry.getValue();
            System.out.println("【" + model.getName() + "】的编号是【" + model.getNo() + "】");
        }
    }

    public void testColumn() {
        for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
            String shape = entry.getKey();
            EpcGraphModel model = entry.getValue();
            System.out.println("【" + model.getName() + "】的所属列是【" + model.getColumn() + "】");
        }
    }

    /**
     * 初始化头数据，头数据即：所有开始节点形状。
     */
    private void initHeaderData() {
        // Cleared so that a repeated call does not add duplicate entries. Shapes with no links at
        // all are never headers, so handleShapesNo never reaches them.
        headerShapes.clear();
        for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
            if (entry.getValue().getNextShapes().size() > 0 && entry.getValue().getPrevShapes().size() == 0) {
                headerShapes.add(entry.getKey());
            }
        }
        // 开始节点按开始形状的x坐标升序排列
        headerShapes.sort((s1, s2) -> shapeObjMap.get(s1).getJSONObject("props").getInteger("x") - shapeObjMap.get(s2).getJSONObject("props").getInteger("x"));
    }

    /**
     * 移除回环连接线。
     *
     * @param shapeList
     */
    public void removeHoopRelation(List<String> shapeList) {
        // For each shape in this layer, walks breadth-first over everything reachable from it. Any
        // reached node that links back to currShape loses that edge on both sides. Example: for
        // S→A→B→A, the layer [A] reaches B, whose successors contain A, so B leaves A's
        // predecessors and A leaves B's successors.
        for (String currShape : shapeList) {
            List<String> currPrevShapes = graphShapeMap.get(currShape).getPrevShapes();
            List<String> nextList = graphShapeMap.get(currShape).getNextShapes();
            // Marks visited nodes. A layer made only of visited nodes adds nothing to
            // nextShapeIds, which ends the walk even when a cycle does not pass through currShape.
            Set<String> ids = new HashSet<>();
            List<String> finalNextList = nextList;
            while (finalNextList.size() > 0) {
                Set<String> nextShapeIds = new HashSet<>();
                for (String next : finalNextList) {
                    if (ids.contains(next)) {
                        continue;
                    }
                    ids.add(next);
                    List<String> nextNextList = graphShapeMap.get(next).getNextShapes();
                    boolean remove = false;
                    for (String nextNext : nextNextList) {
                        if (nextNext.equals(currShape)) {
                            remove = true;
                            currPrevShapes.remove(next);
                        }
                    }
                    if (remove) {
                        // The removal waits until the inner loop ends, so nextNextList is not
                        // changed while it is being iterated.
                        nextNextList.remove(currShape);
                    }
                    nextShapeIds.addAll(graphShapeMap.get(next).getNextShapes());
                }
                finalNextList = new ArrayList<>(nextShapeIds);
            }
        }
        // The next layer is the union of this layer's successors, taken after the cuts. Recursion
        // stops at a layer with no successors, and a node reachable at several depths is processed
        // in each of those layers.
        Set<String> ids = new HashSet<>();
        for (String curr : shapeList) {
            ids.addAll(graphShapeMap.get(curr).getNextShapes());
        }
        if (ids.size() > 0) {
            removeHoopRelation(new ArrayList<>(ids));
        }
    }

    /**
     * 根据当前形状id 获取 上级形状
     *
     * @param shapeId
     * @return
     */
    public List<String> getPrevShapes(String shapeId, Set<String> ids, JSONObject elements) {
        // A linker whose to.id equals shapeId adds its from.id, unless that id is not in elements
        // or the linker is a self-loop. Two linkers between the same pair add the id twice.
        List<String> result = new ArrayList<>();
        for (String id : ids) {
            JSONObject shape = elements.getJSONObject(id);
            String shapeName = shape.getString("name");
            if ("linker".equals(shapeName)) {
                JSONObject to = shape.getJSONObject("to");
                String toId = to.getString("id");
                if (shapeId.equals(toId)) {
                    JSONObject from = shape.getJSONObject("from");
                    String fromId = from.getString("id");
                    if (!elements.containsKey(fromId) || shapeId.equals(fromId)) {
                        continue;
                    } else {
                        result.add(fromId);
                    }
                }
            }
        }

        // Predecessors are ordered by their x coordinate, left to right, and the numbering walks
        // rely on this order.
        result.sort((i1, i2) -> elements.getJSONObject(i1).getJSONObject("props").getInteger("x") - elements.getJSONObject(i2).getJSONObject("props").getInteger("x"));
        return result;
    }

    /**
     * 根据当前形状id 获取 下级形状
     *
     * @param shapeId
     * @return
     */
    public List<String> getNextShapes(String shapeId, Set<String> ids, JSONObject elements) {
        // Mirror of getPrevShapes: it follows linkers whose from.id is shapeId, skips missing
        // targets and self-loops, and orders the targets by x.
        List<String> result = new ArrayList<>();
        for (String id : ids) {
            JSONObject shape = elements.getJSONObject(id);
            String shapeName = shape.getString("name");
            if ("linker".equals(shapeName)) {
                JSONObject from = shape.getJSONObject("from");
                String fromId = from.getString("id");
                if (shapeId.equals(fromId)) {
                    JSONObject to = shape.getJSONObject("to");
                    String toId = to.getString("id");
                    if (!elements.containsKey(toId) || shapeId.equals(toId)) {
                        continue;
                    } else {
                        result.add(toId);
                    }
                }
            }
        }
        result.sort((i1, i2) -> elements.getJSONObject(i1).getJSONObject("props").getInteger("x") - elements.getJSONObject(i2).getJSONObject("props").getInteger("x"));
        return result;
    }

    /**
     * 编号排序
     * 1. 从要添加编号的节点中找出需要排序的节点，根据 节点id 返回 节点序号；
     * 2. 根据当前树形结构进行编号。
     *
     * @return
     */
    public JSONObject sort() {
        // Depth-first numbering from the headers, starting at 1. The returned index is the next
        // unused number.
        int index = this.handleShapesNo(headerShapes, 1);
        List<EpcGraphModel> list = new ArrayList<>();
        for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
            EpcGraphModel model = entry.getValue();
            // Shapes the walk never numbered, such as unlinked shapes or joins not all of whose
            // predecessors were visited, get the following numbers in HashMap iteration order,
            // which does not follow the diagram.
            if (model.getNo() == 0) {
                model.setNo(index++);
            }
            if (model.isHasNum()) {
                list.add(model);
            }
        }
        // Only the relative order of no matters. Numbered shapes are then renumbered densely from
        // 1, so internal numbers 2, 5 and 9 become 01, 02 and 03.
        list.sort((e1, e2) -> e1.getNo() - e2.getNo());
        JSONObject result = new JSONObject();
        int no = 1;
        for (EpcGraphModel model : list) {
            result.put(model.getId(), getNoStr(no));
            // Also prints each shape's number to standard output.
            System.out.println("【" + model.getName() + "】的编号是【" + getNoStr(no) + "】");
            no++;
        }
        return result;
    }

    /**
     * 编号从1开始，小于10，需要前面补个0
     *
     * @param no
     * @return
     */
    private String getNoStr(int no) {
        // Example: 1 gives 01, 9 gives 09 and 10 gives 10; 0 or a negative number is returned as
        // plain digits.
        return no <= 0 ? no + "" : no < 10 ? "0" + no : no + "";
    }

    /**
     * 根据列排序
     *
     * @return
     */
    public JSONObject sort5() {
        int columnIndex = 1;
        setShapeColumns(headerShapes, columnIndex);
        for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
            EpcGraphModel temp = entry.getValue();
            // columnIndex ends as the deepest column. Shapes never reached from a header keep
            // column 0, so the column loop below skips them.
            columnIndex = columnIndex > temp.getColumn() ? columnIndex : temp.getColumn();
        }
        int no = 1;
        for (int i = 1; i <= columnIndex; i++) {
            List<EpcGraphModel> list = new ArrayList<>();
            for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
                EpcGraphModel temp = entry.getValue();
                if (temp.getColumn() == i) {
                    list.add(temp);
                }
            }
            // 一列中的按照 x 坐标升序排列
            list.sort((e1, e2) -> shapeObjMap.get(e1.getId()).getJSONObject("props").getInteger("x") - shapeObjMap.get(e2.getId()).getJSONObject("props").getInteger("x"));

            // Each unnumbered shape in the column takes the next number. If it has at most one
            // predecessor and exactly one successor, the run of successors that each have one
            // predecessor, at most one successor and no number yet is numbered straight after it.
            // Example: for S→A→B with single links, S gets 1, A gets 2 and B gets 3 before any
            // other shape in column 2 is visited.
            for (EpcGraphModel temp : list) {
                if (temp.getNo() == 0) {
                    temp.setNo(no++);
                } else {
                    continue;
                }
                if (temp.getPrevShapes().size() > 1 || temp.getNextShapes().size() != 1) {
                    continue;
                }
                EpcGraphModel tmp = graphShapeMap.get(temp.getNextShapes().get(0));
                while (tmp != null &&
                        tmp.getPrevShapes().size() == 1 &&
                        tmp.getNextShapes().size() <= 1 &&
                        tmp.getNo() == 0) {
                    tmp.setNo(no++);
                    if (tmp.getNextShapes().size() > 0) {
                        tmp = graphShapeMap.get(tmp.getNextShapes().get(0));
                    } else {
                        tmp = null;
                    }
                }
            }
        }

        // The column loop gives at most one number per shape, so starting after
        // graphShapeMap.size() puts the leftover shapes after every placed shape.
        no = graphShapeMap.size() + 1;
        List<EpcGraphModel> list = new ArrayList<>();
        for (Map.Entry<String, EpcGraphModel> entry : graphShapeMap.entrySet()) {
            EpcGraphModel model = entry.getValue();
            if (model.getNo() == 0) {
                model.setNo(no++);
            }
            if (model.isHasNum()) {
                list.add(model);
            }
        }
        list.sort((e1, e2) -> e1.getNo() - e2.getNo());
        JSONObject result = new JSONObject();
        int no2 = 1;
        for (EpcGraphModel model : list) {
            result.put(model.getId(), getNoStr(no2));
            no2++;
        }
        return result;
    }

    /**
     * 逐层为节点设置所属列
     *
     * @param headerShapes
     * @param columnIndex
     */
    private void setShapeColumns(List<String> headerShapes, int columnIndex) {
        // Each call sets the given column on one layer and recurses with the union of its
        // successors at the next column. A shape reached at several depths is overwritten and
        // keeps its deepest layer: S→A→B plus S→B gives S column 1, A column 2 and B column 3.
        Set<String> ids = new HashSet<>();
        for (String shape : headerShapes) {
            EpcGraphModel model = graphShapeMap.get(shape);
            model.setColumn(columnIndex);
            List<String> nextList = model.getNextShapes();
            ids.addAll(nextList);
        }
        if (ids.size() > 0) {
            this.setShapeColumns(new ArrayList<>(ids), ++columnIndex);
        }
    }


    /**
     * 递归处理节点的下一个节点
     *
     * @param startShapes
     * @param index
     * @return
     */
    private int handleShapesNo(List<String> startShapes, int index) {
        // The checks on predecessor and successor counts exclude one another, so at most one
        // branch runs per shape; a shape with no links matches none.
        for (String start : startShapes) {
            EpcGraphModel curr = graphShapeMap.get(start);
            List<String> prevList = curr.getPrevShapes();
            List<String> nextList = curr.getNextShapes();
            // 节点处理规则
            if (prevList.size() == 1 && nextList.size() == 1) {
                curr.setNo(index++);
                curr.setVisitPrevCount(curr.getPrevShapes().size());
                index = this.handleShapesNo(nextList, index);
            }
            if (prevList.size() == 1 && nextList.size() > 1) {
                curr.setNo(index++);
                curr.setVisitPrevCount(curr.getPrevShapes().size());
                index = this.handleShapesNo(nextList, index);
            }
            if (prevList.size() == 1 && nextList.size() == 0) {
                curr.setNo(index++);
                curr.setVisitPrevCount(curr.getPrevShapes().size());
            }
            if (prevList.size() > 1 && nextList.size() == 1) {
                // A join is numbered only on the visit that finds its count at one less than its
                // predecessor total; earlier visits just add to the count. Example with
                // predecessors [A, B]: the visit through A finds 0, not 1, and sets the count to
                // 1. The visit through B finds 1, numbers the join and continues into its
                // successors, so the join's number comes after both branches.
                if (curr.getVisitPrevCount() == curr.getPrevShapes().size() - 1) {
                    curr.setNo(index++);
                    // Setting the count to the full predecessor total means a later visit no
                    // longer matches total minus one, so the shape is not numbered twice.
                    curr.setVisitPrevCount(curr.getPrevShapes().size());
                    index = this.handleShapesNo(nextList, index);
                } else {
                    curr.setVisitPrevCount(curr.getVisitPrevCount() + 1);
                }
            }
            if (prevList.size() > 1 && nextList.size() > 1) {
                if (curr.getVisitPrevCount() == curr.getPrevShapes().size() - 1) {
                    curr.setNo(index++);
                    curr.setVisitPrevCount(curr.getPrevShapes().size());
                    index = this.handleShapesNo(nextList, index);
                } else {
                    curr.setVisitPrevCount(curr.getVisitPrevCount() + 1);
                }
            }
            if (prevList.size() > 1 && nextList.size() == 0) {
                if (curr.getVisitPrevCount() == curr.getPrevShapes().size() - 1) {
                    curr.setNo(index++);
                    curr.setVisitPrevCount(curr.getPrevShapes().size());
                } else {
                    curr.setVisitPrevCount(curr.getVisitPrevCount() + 1);
                }
            }
            // Start shapes have no predecessors, so no arrival count is kept for them.
            if (prevList.size() == 0 && nextList.size() == 1) {
                curr.setNo(index++);
                index = this.handleShapesNo(nextList, index);
            }
            if (prevList.size() == 0 && nextList.size() > 1) {
                curr.setNo(index++);
                index = this.handleShapesNo(nextList, index);
            }
        }
        return index;
    }

    /**
     * 连续流程节点处理
     * 处理原则：当节点的上级是一个，并且下级也是一个，继续找下级节点的下级节点
     *
     * @param next
     * @param nextList
     * @param index
     */
    public void handleSerializeShape(String next, List<String> nextList, int index) {
        // Numbers a run of shapes that each have exactly one predecessor and one successor,
        // starting at next. index is a local copy, so the caller's counter does not advance.
        EpcGraphModel model = graphShapeMap.get(next);
        if (model.getPrevShapes().size() == 1 && model.getNextShapes().size() == 1) {
            model.setNo(index++);
            model.setVisitPrevCount(1);
            this.handleSerializeShape(model.getNextShapes().get(0), null, index);
        }
    }


}
