/*
 * Walks an ARIS XML export with dom4j and fills public lookup maps with groups, object
 * definitions, models, object occurrences and connections. handleXmlDoc drives it in a fixed
 * order: getNodes recurses from the root and records entries by element name. calculateModelPath
 * then builds each model's group path from groupMap. calculateObjDefLinker then turns
 * occurrence-level connections into definition-to-definition links. Both post-passes read maps
 * that must already be complete, so they only work after the traversal. Nothing here clears the
 * maps, so parsing a second document with the same instance merges into the first one's data.
 */
package com.evvalio.apps.coe.pal.datamigration.aris.web;

import com.evvalio.apps.coe.pal.datamigration.aris.mapping.ModelMappingAPIManager;
import com.evvalio.apps.coe.pal.datamigration.aris.model.CxnOccModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.GroupModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.ModelModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.ObjDefModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.ObjOccModel;
import com.evvalio.apps.coe.pal.datamigration.aris.model.PositionModel;
import com.evvalio.apps.coe.pal.datamigration.util.StrUtil;
import com.evvalio.bpms.util.UtilString;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public class ArisXmlHandleWeb {
	/**
	 * Keyed by Group.ID; calculateModelPath walks parent ids through it.
	 */
	public Map<String, GroupModel> groupMap = new HashMap<>();
	/**
	 * Keyed by Model.ID; each model's path is set only after traversal.
	 */
	public Map<String, ModelModel> modelMap = new HashMap<>();;
	public Map<String, ObjDefModel> objDefMap = new HashMap<>();;
	/**
	 * Model.ID to the occurrences found directly under that model element, in document order.
	 */
	public Map<String, List<ObjOccModel>> modelObjOccMap = new HashMap<>();;
	/**
	 * ObjOcc.ID to occurrence, used to map both ends of a connection back to their definitions.
	 */
	public Map<String, ObjOccModel> objOccMap = new HashMap<>();;
	/**
	 * Keyed by the source occurrence id; holds only connections that have at least one Position
	 * child.
	 */
	public Map<String, List<CxnOccModel>> cxnOccMap = new HashMap<>();;
	/**
	 * ObjDef.ID to the ids of definitions reached by outgoing connections; every known definition
	 * gets a set, possibly empty.
	 */
	public Map<String, Set<String>> objDefLinkerMap = new HashMap<>();;

	/**
	 * Any exception from the three steps is printed and not rethrown. A failure midway leaves the
	 * maps partly filled and the caller sees no error.
	 */
	public void handleXmlDoc(Document doc) throws Exception {

		try {
			Element root = doc.getRootElement();
			String groupPath = "/";
			getNodes(root, groupPath);
			calculateModelPath();
			calculateObjDefLinker();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * First gives every definition an empty set, so definitions with no outgoing connection still
	 * appear. Then, for each connection, adds the target occurrence's definition id to the source
	 * occurrence's definition set. A source or target id missing from objOccMap, or a source
	 * definition missing from objDefMap, throws NullPointerException.
	 */
	private void calculateObjDefLinker() {
		// 循环初始化
		for (Map.Entry<String, ObjDefModel> entry : objDefMap.entrySet()) {
			if (!objDefLinkerMap.containsKey(entry.getKey())) {
				objDefLinkerMap.put(entry.getKey(), new HashSet<>());
			}
		}
		// 循环重新赋值objDefLinkerMap
		for (Map.Entry<String, List<CxnOccModel>> entry : cxnOccMap.entrySet()) {
			String fromOccId = entry.getKey();
			ObjOccModel fromObjOccModel = objOccMap.get(fromOccId);
			List<CxnOccModel> list = entry.getValue();
			if (list != null) {
				for (CxnOccModel c : list) {
					String toObjOccId = c.getToId();
					ObjOccModel toObjOccModel = objOccMap.get(toObjOccId);
					// Sets drop duplicates: if two occurrences of definition A each link to
					// occurrences of definition B, A's set holds B once.
					objDefLinkerMap.get(fromObjOccModel.getDefId()).add(toObjOccModel.getDefId());
				}
			}
		}
	}

	/**
	 * A model whose parent id is not a group id gets an empty path. Example: groups Root > Sales >
	 * Orders holding a model give [Root, Sales, Orders], joined as Root\Sales\Orders before
	 * removeAllBlack is applied.
	 */
	private void calculateModelPath() {
		for (Map.Entry<String, ModelModel> entry : modelMap.entrySet()) {
			ModelModel modelModel = entry.getValue();
			String modelParent = modelModel.getPid();
			List<String> path = new ArrayList<>();
			if (groupMap.containsKey(modelParent)) {
				// The direct parent goes in first; getPath inserts each ancestor at index 0, so
				// the list runs from the outermost group inward.
				path.add(groupMap.get(modelParent).getName());
				getPath(path, groupMap.get(modelParent).getPid());
			}
			modelModel.setModelPath(StrUtil.removeAllBlack(StringUtils.join(path, "\\")));
		}
	}

	/**
	 * Stops at the first pid that is not a group id, such as null for a top-level group; a cycle
	 * of parent ids would recurse until the stack overflows.
	 */
	private void getPath(List<String> path, String pid) {
		if (groupMap.containsKey(pid)) {
			path.add(0, groupMap.get(pid).getName());
			getPath(path, groupMap.get(pid).getPid());
		}
	}

	/**
	 * Recursive walk over child elements, dispatching on element name. Elements named
	 * FontStyleSheet, Header-Info, Language, FFTextDef or OLEDef are skipped along with their
	 * whole subtree. Group and Model entries are recorded and then recursed into, while ObjDef and
	 * ObjOcc entries are recorded without visiting their children.
	 */
	@SuppressWarnings("unchecked")
	public void getNodes(Element node, String groupPath) {
		if ("FontStyleSheet".equalsIgnoreCase(node.getName()) || "Header-Info".equalsIgnoreCase(node.getName())
				|| "Language".equalsIgnoreCase(node.getName()) || "FFTextDef".equalsIgnoreCase(node.getName())
				|| "OLEDef".equalsIgnoreCase(node.getName())) {
			return;
		}

		List<Element> listElement = node.elements();// 所有一级子节点的list
		for (Element e : listElement) {// 遍历所有一级子节点
			if ("Group".equals(e.getParent().getName())) {

				List<Element> attrDefList = e.elements("AttrDef");
				for (Element attrDef : attrDefList) {
					if ("AT_NAME".equals(attrDef.attributeValue("AttrDef.Type"))) {
						String groupName = getAttrValue(attrDef);
						groupPath = groupPath + groupName + "/";
					}
				}
			}
			// AT_NAME becomes the name; every other AttrDef is stored under its AttrDef.Type, so a
			// repeated type keeps its last value.
			if ("Group".equals(e.getName())) {
				List<Element> attrDefList = e.elements("AttrDef");
				String name = "";
				JSONObject groupAttr = new JSONObject();
				for (Element attrDef : attrDefList) {
					if ("AT_NAME".equals(attrDef.attributeValue("AttrDef.Type"))) {
						name = getAttrValue(attrDef);
						continue;
					}
					groupAttr.put(attrDef.attributeValue("AttrDef.Type"), getAttrValue(attrDef));
				}
				String id = e.attributeValue("Group.ID");
				// Null when the parent element has no Group.ID attribute, as for a group directly
				// under the document root.
				String pid = e.getParent().attributeValue("Group.ID");
				String type = e.attributeValue("TypeNum");
				String modelPath = "";

				String createTime = e.attributeValue("CreationTimeStamp");
				String createUser = e.attributeValue("Creator");
				String modifyTime = e.attributeValue("LastModificationTimeStamp");
				String modifyUser = e.attributeValue("LastModifier");

				GroupModel groupModel = new GroupModel();
				groupModel.setId(id);
				groupModel.setName(name);
				groupModel.setPid(pid);
				groupModel.setType(type);
				groupModel.setModelPath(modelPath);
				groupModel.setCreateTime(createTime);
				groupModel.setCreateUser(createUser);
				groupModel.setModifyTime(modifyTime);
				groupModel.setModifyUser(modifyUser);
				groupModel.setAttrData(groupAttr);
				groupMap.put(id, groupModel);
			}
			// The continue at the end skips recursion into the definition's children.
			if ("ObjDef".equals(e.getName())) {
				List<Element> attrDefList = e.elements("AttrDef");
				String name = "";
				JSONObject objDefAttr = new JSONObject();
				for (Element attrDef : attrDefList) {
					if ("AT_NAME".equals(attrDef.attributeValue("AttrDef.Type"))) {
						name = getAttrValue(attrDef);
						continue;
					}
					objDefAttr.put(attrDef.attributeValue("AttrDef.Type"), getAttrValue(attrDef));
				}
				String id = e.attributeValue("ObjDef.ID");
				String typeNum = e.attributeValue("TypeNum");
				String symbolNum = e.attributeValue("SymbolNum");
				// Kept as the raw attribute string; nothing here splits it into ids.
				String linkedModelIds = e.attributeValue("LinkedModels.IdRefs");

				ObjDefModel objDefModel = new ObjDefModel();
				objDefModel.setId(id);
				objDefModel.setName(name);
				objDefModel.setTypeNum(typeNum);
				objDefModel.setSymbolNum(symbolNum);
				objDefModel.setLinkedModelIds(linkedModelIds);
				objDefModel.setAttrData(objDefAttr);

				objDefMap.put(id, objDefModel);
				continue;
			}
			// No continue here, so the walk recurses into the model and reaches its ObjOcc
			// children with this model as their parent.
			if ("Model".equals(e.getName())) {
				List<Element> attrDefList = e.elements("AttrDef");
				String name = "";
				JSONObject modelAttr = new JSONObject();
				for (Element attrDef : attrDefList) {
					if ("AT_NAME".equals(attrDef.attributeValue("AttrDef.Type"))) {
						name = getAttrValue(attrDef);
						continue;
					}
					modelAttr.put(attrDef.attributeValue("AttrDef.Type"), getAttrValue(attrDef));
				}

				String id = e.attributeValue("Model.ID");
				String type = e.attributeValue("Model.Type");
				String pid = e.getParent().attributeValue("Group.ID");// 父节点ID
				String createTime = e.attributeValue("CreationTimeStamp");
				String createUser = e.attributeValue("Creator");
				String modifyTime = e.attributeValue("LastModificationTimeStamp");
				String modifyUser = e.attributeValue("LastModifier");

				ModelModel modelModel = new ModelModel();
				modelModel.setId(id);
				// Model names go through removeAllBlack, while group and definition names are
				// stored as read.
				modelModel.setName(StrUtil.removeAllBlack(name));
				modelModel.setPid(pid);
				modelModel.setType(type);
				modelModel.setCreateTime(createTime);
				modelModel.setCreateUser(createUser);
				modelModel.setModifyTime(modifyTime);
				modelModel.setModifyUser(modifyUser);
				modelModel.setAttrData(modelAttr);
				modelMap.put(id, modelModel);
			}

			if ("ObjOcc".equals(e.getName())) {
				String id = e.attributeValue("ObjOcc.ID");
				String defId = e.attributeValue("ObjDef.IdRef");
				// Coordinates and sizes use truncating integer division by 3, so Pos.X 1000
				// becomes 333. A missing Position or Size child, or a non-integer value, throws.
				int x = Integer.parseInt(e.element("Position").attributeValue("Pos.X")) / 3;
				int y = Integer.parseInt(e.element("Position").attributeValue("Pos.Y")) / 3;
				int w = Integer.parseInt(e.element("Size").attributeValue("Size.dX")) / 3;
				int h = Integer.parseInt(e.element("Size").attributeValue("Size.dY")) / 3;
				// Taken from the parent element, so an occurrence only gets a model id when it
				// sits directly under a Model element.
				String modelId = e.getParent().attributeValue("Model.ID");

				ObjOccModel objOccModel = new ObjOccModel();
				objOccModel.setId(id);
				objOccModel.setDefId(defId);
				objOccModel.setModelId(modelId);
				objOccModel.setX(x);
				objOccModel.setY(y);
				objOccModel.setW(w);
				objOccModel.setH(h);
				objOccModel.setSymbolNum(e.attributeValue("SymbolNum"));
				objOccMap.put(id, objOccModel);
				// Reads the occurrence's own CxnOcc children and files them under this occurrence
				// id.
				getCxnOccModel(id, e, modelId);
				if (!modelObjOccMap.containsKey(modelId)) {
					modelObjOccMap.put(modelId, new ArrayList<>());
				}
				modelObjOccMap.get(modelId).add(objOccModel);
				continue;
			}
			// Reached for elements not handled above with a continue, including Group and Model.
			getNodes(e, groupPath);// 递归遍历当前节点所有的子节点
		}
	}

	/**
	 * Drops connections with no Position child. Each kept connection stores the source occurrence
	 * id as its id, the ToObjOcc.IdRef as its target, and its bend points divided by 3 like
	 * occurrence positions.
	 */
	@SuppressWarnings("unchecked")
	private void getCxnOccModel(String id, Element e, String modelId) {
		List<Element> list = e.elements("CxnOcc");
		if (list != null && list.size() > 0) {
			for (Element cxnEle : list) {
				String toId = cxnEle.attributeValue("ToObjOcc.IdRef");
				List<Element> posList = cxnEle.elements("Position");
				if (posList != null && posList.size() > 0) {
					CxnOccModel cxnOccModel = new CxnOccModel();
					cxnOccModel.setId(id);
					cxnOccModel.setToId(toId);
					cxnOccModel.setModelId(modelId);
					cxnOccModel.setPositionList(new ArrayList<>());
					for (Element posEle : posList) {
						int x = Integer.parseInt(posEle.attributeValue("Pos.X")) / 3;
						int y = Integer.parseInt(posEle.attributeValue("Pos.Y")) / 3;
						PositionModel pos = new PositionModel(x, y);
						cxnOccModel.getPositionList().add(pos);
					}
					if (!cxnOccMap.containsKey(id)) {
						cxnOccMap.put(id, new ArrayList<>());
					}
					cxnOccMap.get(id).add(cxnOccModel);
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private void test() {
		for (Map.Entry<String, ModelModel> entry : modelMap.entrySet()) {
			ModelModel modelModel = entry.getValue();
			System.out.println("模型信息：" + (modelModel.getModelPath() + "/" + modelModel.getName()));
			List<ObjOccModel> list = modelObjOccMap.get(modelModel.getId());
			if (list != null) {
				System.out.println("模型内形状信息：");
				for (ObjOccModel objOccModel : list) {
					ObjDefModel o = objDefMap.get(objOccModel.getDefId());
					if (o.getName().equals("物流系统各单位计划专员") || o.getName().equals("物流计划专员")) {
						System.out.println("xxxxx");
					}
					String type1 = o.getTypeNum().equals("OT_PERS_TYPE") && o.getSymbolNum().equals("ST_EMPL_TYPE")
							? "角色"
							: o.getTypeNum().equals("OT_POS") && o.getSymbolNum().equals("ST_POS") ? "岗位" : "无";
					System.out.println("模型内的形状信息：【" + type1 + "】" + objDefMap.get(objOccModel.getDefId()).getName());
					System.out.println("该形状定义信息的下一个连线定义形状：");
					Set<String> set = objDefLinkerMap.get(objOccModel.getDefId());
					if (set.size() == 0) {
						System.out.println("无");
					}
					for (String defId : set) {
						ModelMappingAPIManager.getInstance().getObjDefMappingMap()
								.get(this.objDefMap.get(defId).getSymbolNum() + "-"
										+ this.objDefMap.get(defId).getTypeNum());
						ObjDefModel def = this.objDefMap.get(defId);
						String type = def.getTypeNum().equals("OT_PERS_TYPE")
								&& def.getSymbolNum().equals("ST_EMPL_TYPE") ? "角色"
										: def.getTypeNum().equals("OT_POS") && def.getSymbolNum().equals("ST_POS")
												? "岗位" : "无";
						System.out.println("【" + type + "】" + this.objDefMap.get(defId).getName());
					}
					System.out.println("-------------");
				}

			} else {
				System.out.println("当前流程【" + modelModel.getName() + "】下没有图形 流程的ARIS路径为   " + modelModel.getModelPath());

			}
		}
		System.out.println("================");
	}

	/**
	 * A text-only AttrValue returns its trimmed text. Otherwise it collects the non-empty
	 * TextValue of every PlainText element anywhere below the AttrDef, in document order, and
	 * joins them with newlines; PlainText values A and B give "A\nB". A missing AttrValue child
	 * throws NullPointerException.
	 */
	@SuppressWarnings("unchecked")
	private String getAttrValue(Element e) {
		if (e.element("AttrValue").isTextOnly()) {
			return e.element("AttrValue").getTextTrim();
		} else {
			List<Element> elements = new ArrayList<>();
			getAllChildElements(e, elements);
			List<String> textList = new ArrayList<>();
			for (Element ele : elements) {
				if ("PlainText".equals(ele.getName()) && UtilString.isNotEmpty(ele.attributeValue("TextValue"))) {
					textList.add(ele.attributeValue("TextValue"));
				}
			}
			return StringUtils.join(textList, "\n");
		}
	}

	/**
	 * Depth-first pre-order: each child is added before its own descendants, which keeps the
	 * PlainText text in document order.
	 */
	@SuppressWarnings("unchecked")
	private void getAllChildElements(Element e, List<Element> elements) {
		List<Element> childList = e.elements();
		for (Element child : childList) {
			elements.add(child);
			getAllChildElements(child, elements);
		}
	}

}
