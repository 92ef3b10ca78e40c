/*
 * Builds a flowchart from a fixed nested JSON of numbered steps and saves it as the elements of a
 * stored designer model. testImport parses the data into a map of top key, then level, then
 * level/branch number, then nodes. It walks each level in ascending order, placing every node at
 * computed coordinates and linking it to shapes already drawn on the level above, which
 * findUpLevelNode and find locate through the shared nodeMap. The order matters because find only
 * sees shapes recorded earlier. The remaining helpers derive level numbers, centred start offsets,
 * x/y positions and connection points.
 */
package com.evvalio.apps.coe.pal.batch.web;

import com.evvalio.apps.coe.pal.batch.web.create.shape.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.CoeDesignerUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.commons.mvc.view.ActionWeb;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Action endpoint whose single public method lays out and stores the chart; it keeps no state
 * between calls beyond the user context.
 */
public class TestWeb extends ActionWeb {
	private UserContext uc;

	public TestWeb(UserContext uc) {
		super(uc);
		this.uc = uc;
	}

	public ResponseObject testImport() {

		// Linker template that is parsed again for every link drawn, so each link gets its own
		// mutable copy of points, from and to.
		String linkerDef = "{\"name\":\"linker\",\"text\":\"\",\"group\":\"\",\"linkerType\":\"broken\",\"points\":[{\"x\":0,\"y\":0},{\"x\":0,\"y\":0}],\"locked\":false,\"dataAttributes\":[{\"name\":\"AWSProperties\",\"type\":\"string\",\"value\":\"\",\"category\":\"default\",\"id\":\"AWSPropertiesID\",\"shapeDesc\":\"\"}],\"orderIndex\":0,\"props\":{\"zindex\":0},\"lineStyle\":{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\",\"beginArrowStyle\":\"none\",\"endArrowStyle\":\"solidArrow\"},\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":12,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\"},\"from\":{\"x\":0,\"y\":0,\"angle\":3.141592653589793,\"id\":\"\"},\"to\":{\"id\":\"\",\"x\":0,\"y\":0,\"angle\":0}}";
		
		// Keys nest as top key, level number, then level or level.branch number (for example "3"
		// holds "3.1" and "3.2"); "-2" is one extra level key beside the numeric ones.
		String dataJson = "{\"A\":{\"0\":{\"0\":[{\"name\":\"流程开始\",\"no\":\"0\"}]},\"1\":{\"1\":[{\"name\":\"提交账户开立申请流程\",\"no\":\"1\"}]},\"2\":{\"2\":[{\"name\":\"逐级审批账户开立流程\",\"no\":\"2\"}]},\"3\":{\"3.1\":[{\"name\":\"审核开户资料的完整性及合规性\",\"no\":\"3.1\"}],\"3.2\":[{\"name\":\"办理银行账户开立\",\"no\":\"3.2\"}]},\"4\":{\"4.1\":[{\"name\":\"完成资料的填写与用印登记\",\"no\":\"4.1\"},{\"name\":\"完成财司系统内业务配置\",\"no\":\"4.1\"},{\"name\":\"完成支付结算渠道的配置同步\",\"no\":\"4.1\"}]},\"5\":{\"5.1\":[{\"name\":\"完成网银证书制作以及邮寄\",\"no\":\"5.1\"}],\"5.2\":[{\"name\":\"登记账户信息\",\"no\":\"5.2\"}]},\"6\":{\"6\":[{\"name\":\"收集并整理境外银行账户明细\",\"no\":\"6\"}]},\"7\":{\"7\":[{\"name\":\"准备账户年检\",\"no\":\"7\"}]},\"-2\":{\"-2\":[{\"name\":\"流程结束\",\"no\":\"-2\"}]}}}";
		
		// Parsed as top key, then level, then number, then the ordered node list; the inner maps
		// are HashMaps, so levels are later fetched by key rather than iterated in order.
		Map<String, Map<String, Map<String, List<Node>>>> dataMap = new HashMap<String, Map<String, Map<String, List<Node>>>>();
		
		JSONObject jsonMap = JSON.parseObject(dataJson);
		for (String branchNo : jsonMap.keySet()) {
			
			JSONObject num = jsonMap.getJSONObject(branchNo);
			Map<String, Map<String, List<Node>>> levelMap = new HashMap<String, Map<String,List<Node>>>();
			for (String s : num.keySet()) {
				
				JSONObject nodeList = num.getJSONObject(s);
				Map<String, List<Node>> numMap = new HashMap<String, List<Node>>();
				for (String s1 : nodeList.keySet()) {
					
					JSONArray numArr = nodeList.getJSONArray(s1);
					List<Node> nodes = new ArrayList<Node>();
					for (int i = 0; i < numArr.size(); i++) {
						
						JSONObject nodeObj = numArr.getJSONObject(i);
						nodes.add(new Node(nodeObj.getString("no"), nodeObj.getString("name"), null));
					}
					numMap.put(s1, nodes);
				}
				levelMap.put(s, numMap);
			}
			dataMap.put(branchNo, levelMap);
		}
		System.out.println(JSON.toJSONString(dataMap));
		
		// Insertion-ordered map from node name to that node's shape followed by its linkers; a
		// repeated name replaces the earlier entry, so both layout lookups and the final write see
		// only the last one.
		Map<String, List<JSONObject>> nodeMap = new LinkedHashMap<String, List<JSONObject>>();
		int rightMaxLine = 0;
		
		int nodeWith = 200;
		int nodeheight = 70;
		int offsetX = 500;
		
		int nodeInterval = 50;  // 节点间隔
		int heightInterval = 100; // 节点纵向间隔
		
		rightMaxLine = offsetX + nodeWith + 50;
		
		dataMap.entrySet().forEach(branch -> {
			
			Map<String, Map<String, List<Node>>> levelMap = branch.getValue();
			// Counts every level key including "-2"; with the shown data there are nine keys, so
			// levels "0" to "7" are visited.
			int maxLevle = levelMap.keySet().size() -1;
			for (int level = 0; level < maxLevle; level++) {
				
				Map<String, List<Node>> numMap = levelMap.get("" + level);
				// 本层已绘制图形的横向序号
				int levelNodeIndex = 0;
				// The loop runs one step past the key count so index 0 covers the plain level key
				// and indexes 1..n cover the branches; level 3 with two keys tries "3", "3.1" and
				// "3.2".
				for (int branchIndex = 0; branchIndex < numMap.keySet().size() + 1; branchIndex++) {

					String levelNo = getLevelNo(level, branchIndex);

					List<Node> nodes = numMap.get(levelNo);
					
					if (null != nodes) {
						
						if (levelNo.equals("5.2")) {
							new Object();
						}
						
						// 找到上一层已绘制的节点
						JSONObject upNodes = findUpLevelNode(levelNo, levelMap, nodeMap);
						// upList stays null when nothing above has been drawn, which is why the
						// next check tests for null before size.
						JSONArray upList = upNodes.getJSONArray("upList");
						
						// 从哪儿开始画
						double levelOffset = offsetX;
						
						// With no upper shapes the group is anchored at the fixed left offset of
						// 500.
						if (null != upList && !upList.isEmpty()) {
							
							if (upList.size() == 1) {
								
								JSONObject upNode = upList.getJSONObject(0);
								
								JSONObject props = (JSONObject) upNode.get("props");
								levelOffset = props.getDouble("x");
							} else {
								
								Double minX = null;
								Double maxX = null;
								for (int upIndex = 0; upIndex < upList.size(); upIndex++) {

									JSONObject upNode = upList.getJSONObject(upIndex);
									JSONObject props = (JSONObject) upNode.get("props");
									if (minX == null && maxX == null) {
										minX = props.getDouble("x");
										maxX = minX;
									}
									maxX  = Math.max(props.getDouble("x"), maxX);
									minX = Math.min(props.getDouble("x"), minX);
								}
								// Several parents anchor the group at the midpoint of their left
								// edges; parents at x 375 and 625 give 500.
								levelOffset = (maxX - minX) * 0.5 + minX;
							}
						}
						
						int size = 1;

						// Level 0 compares against itself, since there is no level -1 to read.
						int prevLevel = (level - 1) > 0 ? (level - 1) : 0;
						Map<String, List<Node>> noMap = levelMap.get("" + prevLevel);
						// Looks up the previous level's list with the same branch index, such as
						// "3.1" for "4.1".
						String no = getLevelNo(prevLevel, branchIndex);
						
						List<Node> nodeList = noMap.get(no);
						
						// 如果上一层，只有一条分支，则此层的起始节点也要相应更改
						if ((noMap.keySet().size() > 1) || (null != nodeList && nodeList.size() > 1)) {
							
							// A branching previous level, or a previous list with several nodes,
							// spreads only this list's nodes; otherwise the spread width is the
							// number of branch keys on this level. For "4.1" the previous level
							// has two keys, so size is 3.
							size = nodes.size();
						}else {
							
							size = numMap.keySet().size();
						}
						
						// 起始值：中点
						double offset = getLevelStartNodeOffset(size, levelOffset, nodeWith, nodeInterval);

						// levelNodeIndex keeps counting across all branches of the level, so "3.2"
						// is placed one slot right of "3.1" instead of restarting at slot 0.
						for (int nodeIndex = 0; nodeIndex < nodes.size(); nodeIndex++) {

							Node node = nodes.get(nodeIndex);
							List<JSONObject> shapes = new ArrayList<JSONObject>();

							// isUp is false only when no upper shape was found, as for level 0,
							// which is drawn as a start/end shape at the top.
							if (upNodes.getBooleanValue("isUp")) {

								JSONObject shape = ShapeUtil.getProcessShapeDefinition("process.flowchart", "流程");
								shape.put("text", node.getName());
								shape.put("id", UUIDGener.getUUID());

								double x = drawShapeX(levelNodeIndex, offset, nodeWith, nodeInterval);

								// Each level steps down by 100 + 70 = 170, so level 3 sits at y
								// 510.
								double y = drawShapeY(level, heightInterval, nodeheight);
								JSONObject props = shape.getJSONObject("props");
								props.put("x", x);
								props.put("y", y);
								props.put("w", nodeWith);
								props.put("h", nodeheight);
								props.put("zindex", branchIndex + 1);

								shape.put("props", props);
								shapes.add(shape);

								// 画连线

								if (nodes.size() <= 1 || upList.size() <= 1) {

									// Links are drawn only when there is a single node or a single
									// parent; otherwise the node is not added to nodeMap, so
									// neither later levels nor the saved elements include it.
									for (Object upObj : upList) {

										JSONObject linker = JSONObject.parseObject(linkerDef);
										linker.put("id", UUIDGener.getUUID());

										JSONObject fromNode = (JSONObject) upObj;
										JSONObject toNode = shape;

										JSONObject from = getShapeBottomPoint(fromNode);
										from.put("id", fromNode.getString("id"));
										from.put("angle", 4.71238898038469);
										JSONObject to = getShapTopPoint(toNode);
										to.put("id", toNode.getString("id"));
										to.put("angle", 1.5707963267948968);

										JSONArray points = new JSONArray();

										JSONObject point1 = new JSONObject();

										point1.put("x", from.getIntValue("x"));
										// Both bend points share the vertical midpoint; from y 410
										// to y 510 gives bends at y 460, the first under the
										// parent and the second above the child.
										point1.put("y", from.getIntValue("y") + (to.getIntValue("y") - from.getIntValue("y")) / 2);

										points.add(point1);

										JSONObject point2 = new JSONObject();

										point2.put("x", to.getIntValue("x"));
										point2.put("y", from.getIntValue("y") + (to.getIntValue("y") - from.getIntValue("y")) / 2);

										points.add(point2);

										linker.put("points", points);

										JSONObject linkProps = new JSONObject();
										// Linker z-order follows the node's position in its list,
										// while shapes use the branch index.
										linkProps.put("zindex", (nodeIndex + 1));
										linker.put("props", linkProps);
										linker.put("from", from);
										linker.put("to", to);
										shapes.add(linker);
									}

									// Recording the shape under its name is what lets find attach
									// the next level to it.
									nodeMap.put(node.getName(), shapes);
								}

							} else {

								JSONObject shape = ShapeUtil.getProcessShapeDefinition("process.flowchart", "开始/结束");
								shape.put("text", node.getName());
								shape.put("id", UUIDGener.getUUID());

								double x = drawShapeX(levelNodeIndex, offset, nodeWith, nodeInterval);
								JSONObject props = shape.getJSONObject("props");
								props.put("x", x);
								// Start/end shapes are always pinned to the top row.
								props.put("y", 0);
								props.put("w", nodeWith);
								props.put("h", nodeheight);
								props.put("zindex", branchIndex + 1);

								shape.put("props", props);
								shapes.add(shape);

								nodeMap.put(node.getName(), shapes);
							}
							levelNodeIndex++;
						}
					}
				}
			}
		});
			
		// 结束符
		Map<String, Map<String, List<Node>>> endMap = dataMap.get("-2");

		PALRepositoryModel palModel = (PALRepositoryModel) PALRepositoryCache.getCache().get("9b8470bf-00b5-4ab0-8e6d-7d39695a606e");
		// Reads definition version 0 of the model and creates an empty one without history when
		// none exists yet.
		BaseModel defineModel = CoeDesignerAPIManager.getInstance().getDefinition(palModel.getId(), 0);
		if (defineModel == null) {
			defineModel = CoeDesignerUtil.createModel(palModel.getId(), 0);
			defineModel.setCreateHistory(false);
		}

		defineModel.setUpdateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		String define = defineModel.getDefinition();
		JSONObject definition = JSON.parseObject(define);

		JSONObject element = new JSONObject();
		// Flattens every recorded shape and linker into one object keyed by its generated id.
		for (List<JSONObject> nodeValue : nodeMap.values()) {

			for (JSONObject node : nodeValue) {

				element.put(node.getString("id"), node);
			}
		}

		// Replaces any elements already in the definition instead of merging with them.
		definition.put("elements", element);

		defineModel.setDefinition(definition.toString());

		CoeDesignerAPIManager.getInstance().storeDefinition(defineModel);
		
		return ResponseObject.newOkResponse();
	}
	
	
	
	
	
	// 起始值：中点
	private double getLevelStartNodeOffset(int size, double originOffset, int width, int interval) {

		// A single node keeps the anchor unchanged as its left edge.
		if (size <= 1) {
			return originOffset;
		}

		double offset = originOffset + 0.5 * width; // 中点
		double r = (size - 1) * 0.5 * interval;
		double q = size * 0.5;
		double w = width * q;
		// Centres the group under the anchor shape's centre: size 3, anchor 500, width 200,
		// interval 50 gives 600 − 50 − 300 = 250, so the x values are 250, 500 and 750 with the
		// middle centre at 600.
		return offset - r - w;
	}

	// 通过 branch index 获取 级别编号
	private String getLevelNo(int level, int index) {

		// Index 0 yields the bare level ("3"); higher indexes yield "3.1", "3.2" and so on.
		if (index < 1) {
			return "" + level;
		}

		return "" + level + "." + index;
	}

	// 拿到上一层已绘制的节点
	private JSONObject findUpLevelNode(String no, Map<String, Map<String, List<Node>>> levelMap, Map<String, List<JSONObject>> nodeMap) {

		JSONObject res = new JSONObject();
		
		res.put("isUp", false);
		res.put("upList", null);

		// Empty results mark the node as a root so the caller draws a start/end shape.
		List<JSONObject> upList = find(no, levelMap, nodeMap);
		if (upList.isEmpty()) {
			return res;
		}
		res.put("isUp", true);
		res.put("upList", upList);
		
		return res;
	}

	// 向上查找画出来了的节点
	private List<JSONObject> find(String no, Map<String, Map<String, List<Node>>> levelMap, Map<String, List<JSONObject>> nodeMap) {

		List<JSONObject> upList = new ArrayList<JSONObject>();
		String level = "";
		String branch = "";
		// "3.1" becomes level "2" with branch "1"; "3" becomes level "2" with no branch.
		if (no.contains(".")) {

			String[] split = no.split("\\.");
			level = "" + (Integer.parseInt(split[0]) - 1);
			branch = split[1];
		} else {
			level = (Integer.parseInt(no) - 1) + "";
		}

		// Level 0 has no level above it, so the search stops with nothing found.
		if (level.equals("-1")) {
			return upList;
		}

		Map<String, List<Node>> numMap = levelMap.get(level);
		if (StringUtils.isEmpty(branch)) {

			// Without a branch, the drawn shapes from every key of the level above are collected,
			// skipping linkers.
			for (String s : numMap.keySet()) {

				List<Node> nodes = numMap.get(s);
				for (Node node : nodes) {

					String key = node.getName();
					List<JSONObject> shapes = nodeMap.get(key);
					if (null != shapes) {
						for (JSONObject shape : shapes) {
							if (!shape.get("name").equals("linker")) {
								upList.add(shape);
							}
						}
					}
				}
			}
		} else {

			// With a branch, both the matching branch list and the level's plain list are
			// searched, so "3.1" attaches to "2" when there is no "2.1".
			List<Node> nodes = numMap.get(level + "." + branch);
			List<Node> nodes1 = numMap.get(level);
			if (nodes != null && !nodes.isEmpty() || (nodes1 != null && !nodes1.isEmpty())) {
				
				if (nodes != null) {
					
					for (Node node : nodes) {

						String key = node.getName();
						List<JSONObject> shapes = nodeMap.get(key);
						if (null != shapes) {
							for (JSONObject shape : shapes) {
								if (!shape.get("name").equals("linker")) {
									upList.add(shape);
								}
							}
						}
					}
				}

				if (nodes1 != null) {
					
					for (Node node : nodes1) {

						String key = node.getName();
						List<JSONObject> shapes = nodeMap.get(key);
						if (null != shapes) {
							for (JSONObject shape : shapes) {
								if (!shape.get("name").equals("linker")) {
									upList.add(shape);
								}
							}
						}
					}
				}
			} else {
				
				// When neither list exists, the search climbs another level with the same branch:
				// "5.2" finds neither "4.2" nor "4", so it retries as "4.2" and reaches "3.2".
				List<JSONObject> list = find(level + "." + branch, levelMap, nodeMap);
				upList.addAll(list);
			}
		}

		return upList;
	}

	// 绘制图形横坐标
	private double drawShapeX(int index, double offset, int width, int interval) {

		// Slots are spaced by width plus interval, 250 here, from the given offset.
		return index * (width + interval) + offset;
	}

	// 绘制图形纵坐标
	private double drawShapeY(int level, int heightInterval, int nodeHeight) {

		// Levels stack by the node height plus the vertical gap, starting at 0.
		return level * (heightInterval + nodeHeight);
	}

	// 获取图形底部中心点坐标
	private JSONObject getShapeBottomPoint(JSONObject shape) {

		JSONObject point = new JSONObject();

		JSONObject props = shape.getJSONObject("props");

		int shapex = props.getInteger("x");
		int shapey = props.getInteger("y");
		int shapew = props.getInteger("w");
		int shapeh = props.getInteger("h");

		// Horizontal centre of the shape, placed at its bottom edge for outgoing links.
		point.put("x", shapex + 0.5 * shapew);
		point.put("y", shapey + shapeh);

		return point;
	}

	// 获取图形顶部中心点坐标
	private JSONObject getShapTopPoint(JSONObject shape) {

		JSONObject point = new JSONObject();

		JSONObject props = shape.getJSONObject("props");

		int shapex = props.getInteger("x");
		int shapey = props.getInteger("y");
		int shapew = props.getInteger("w");
		int shapeh = props.getInteger("h");

		// Same horizontal centre at the top edge, where incoming links end.
		point.put("x", shapex + 0.5 * shapew);
		point.put("y", shapey);

		return point;
	}
	

}
