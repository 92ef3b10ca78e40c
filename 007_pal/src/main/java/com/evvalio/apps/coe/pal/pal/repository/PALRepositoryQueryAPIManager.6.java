package com.evvalio.apps.coe.pal.pal.repository;
import com.evvalio.apps.coe.pal.pal.manage.publish.dao.PublishFrequencyDao;
import com.evvalio.apps.coe.pal.pal.manage.publish.model.PublishFrequencyModel;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.CoeDesignerShapeAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.cache.CoeDesignerImageCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.io.image.CoeDesignerImage;
import com.evvalio.apps.coe.pal.pal.repository.designer.manage.CoeDesignerAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.designer.model.BaseModel;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.exception.AWSException;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.IteratorUtils;

public class PALRepositoryQueryAPIManager {
	
	/**
	 * 更新发布次数
	 * @param plModel
	 */
	public void UpDatePublishCount(PALRepositoryModel plModel) {
		PublishFrequencyDao dao = new PublishFrequencyDao();
		PublishFrequencyModel model = dao.getDataByVersionId(plModel.getVersionId());
		// The first publish of a version creates a record with count 1.
		if(model == null) { // 新增
			PublishFrequencyModel model2 = new PublishFrequencyModel();
			model2.setId(UUIDGener.getUUID());
			model2.setWsId(plModel.getWsId());
			model2.setPlversionId(plModel.getVersionId());
			model2.setCount(1);
			dao.insert(model2);
		}else { // 修改
			dao.update(model);
		}
	}
	
	/**
	 * 输出预览并更新计数
	 * @param _uc
	 * @param taskId
	 * @param uuid
	 * @return
	 */
	public String outputReportPreviewAndUpdatePublishCount(UserContext _uc,String taskId,String uuid) {
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		// A missing or unpublished process is rejected with an AWSException before any count is
		// touched.
		if (plModel == null) {
			throw new AWSException("该流程未找到，预览失败");
		}
		if (!plModel.isPublish()) {
			throw new AWSException("该流程当前状态为未发布状态，不允许打开");
		}
		
		// The publish count is updated before the preview is produced. If producing the preview
		// fails, the count has already been written.
		UpDatePublishCount(plModel);
		return outputReportPreview(_uc, taskId);
	}
	
	
	/**
	 * 获取发布频率最高的流程
	 * @param wsid
	 * @param category
	 * @param methodId
	 * @param count
	 * @return
	 */
	public List<PALRepositoryModel> getFrequenceProcess(String wsid,String category,String methodId,int count) {
		// 是否有分类id
		boolean hasCategory = false;
		if(!UtilString.isEmpty(category)) {
			hasCategory = true;
		}
		// 是否有方法id
		boolean hasMehtod= false;
		if(!UtilString.isEmpty(methodId)) {
			hasMehtod = true;
		}
		
		// 获取出现频率
		PublishFrequencyDao dao = new PublishFrequencyDao();
		// The list is expected in descending count order, so earlier entries are the most
		// frequently published.
		List<PublishFrequencyModel> list = dao.getDataOrderByCount(wsid);
		int index = 0;
		Set<String> versionIds = new HashSet<String>();
		List<PALRepositoryModel> result = new ArrayList<PALRepositoryModel>();
		if(list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				// A count of -1 means no limit. Any other value stops once that many distinct
				// versions are collected. A count of 0 returns an empty list.
				if(count != -1 && index == count) { // 获取数量满足条件则跳出
					break;
				}
				
				PublishFrequencyModel model = list.get(i);
				// Several repository models can share one versionId. Each published model that
				// matches the filter is checked, but the set keeps only the first of each version.
				List<PALRepositoryModel> plModels = PALRepositoryCache.getByVersionId(wsid,model.getPlversionId());
				if(plModels == null || plModels.size() == 0) {
					continue;
				}
				
				for (int j = 0; j < plModels.size(); j++) {
					PALRepositoryModel plModel = plModels.get(j);
					if(!plModel.isPublish()) { // 未发布的不计入
						continue;
					}
					
					// 验证数据是否符合要求
					boolean flag = false;
					// An empty category or methodId means no filter on that field. With both
					// empty, every published model matches.
					if(hasCategory && hasMehtod) {
						if(category.equals(plModel.getMethodCategory()) && methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else if(hasCategory) {
						if(category.equals(plModel.getMethodCategory())) {
							flag = true;
						}
					}else if(hasMehtod) {
						if(methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else {
						flag = true;
					}
					
					// versionIds is shared by both passes, so each version appears at most once. A
					// version found in the frequency pass is never added again by the workspace
					// pass.
					if(flag && !versionIds.contains(plModel.getVersionId())) {
						index = index +1;
						versionIds.add(plModel.getVersionId());
						result.add(plModel);
					}
				}
			}
		}
		
		// With count == -1 this never runs, because index starts at 0. An unlimited request
		// therefore returns only versions that have a frequency record. A positive count is topped
		// up from the rest of the workspace, in cache order.
		if(index < count) { // 不够则再从工作空间的流程中获取
			List<PALRepositoryModel> list2 = IteratorUtils.toList(PALRepositoryCache.getByWsId(wsid));
			if(list2 != null && list2.size() > 0) {
				for (int j = 0; j < list2.size(); j++) {
					if(count != -1 && index == count) { // 获取数量满足条件则跳出
						break;
					}
					
					PALRepositoryModel plModel = list2.get(j);
					if(!plModel.isPublish()) { // 未发布的不计入
						continue;
					}
					
					// 验证数据是否符合要求
					boolean flag = false;
					if(hasCategory && hasMehtod) {
						if(category.equals(plModel.getMethodCategory()) && methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else if(hasCategory) {
						if(category.equals(plModel.getMethodCategory())) {
							flag = true;
						}
					}else if(hasMehtod) {
						if(methodId.equals(plModel.getMethodId())) {
							flag = true;
						}
					}else {
						flag = true;
					}
					
					if(flag && !versionIds.contains(plModel.getVersionId())) {
						index = index +1;
						versionIds.add(plModel.getVersionId());
						result.add(plModel);
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * 保存图片
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 */
	public void saveImage(String uuid, boolean bigImage, boolean smallImage) {
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		BaseModel model = null;
		if (plModel != null) {

			// Method ids containing "bpmn" are loaded with the BPMN definition reader. All others
			// use the generic reader.
			if (plModel.getMethodId().contains("bpmn")) {
				model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
			} else {
				model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
			}

			if (model != null) {
				String define = CoeDesignerShapeAPIManager.getInstance().updateShapeConfig(uuid, model.getDefinition());
				boolean addEmptyFlag = false;
				String str = "";
				int maxX = 0;
				int maxY = 0;
				int maxW = 0;
				boolean isRight = false;
				JSONObject defineObj = JSON.parseObject(define);
				// Scan every element. The longest non-empty dataShowConfig value decides the blank
				// text width and whether it goes to the right. Separately, the element with the
				// largest x marks the rightmost shape.
				if (defineObj.containsKey("elements")) {
					JSONObject elements = defineObj.getJSONObject("elements");
					for (String key : elements.keySet()) {
						JSONObject shapeObj = elements.getJSONObject(key);

						if(null !=shapeObj && shapeObj.containsKey("dataAttributes")) {
							JSONArray dataAttributes = shapeObj.getJSONArray("dataAttributes");
							for (int i = 0; i < dataAttributes.size(); i++) {
								JSONObject dataAttribute = dataAttributes.getJSONObject(i);
								if(null !=dataAttribute && null!=dataAttribute.getJSONObject("dataShowConfig") && null!=dataAttribute.getJSONObject("dataShowConfig").getJSONArray("value") && dataAttribute.getJSONObject("dataShowConfig").getJSONArray("value").size()>0) {
									// One non-empty dataShowConfig list on any shape is enough to
									// add the blank text shape.
									addEmptyFlag = true;
									JSONArray configs = dataAttribute.getJSONObject("dataShowConfig").getJSONArray("value");
									for (int i1 = 0; i1 < configs.size(); i1++) {
										JSONObject config = configs.getJSONObject(i1);
										if(null!=config) {
											String value = config.getString("value");
											if(value.length()>str.length()) {
												str = value;
												String horizontal = config.getString("horizontal");
												isRight = horizontal.contains("right");
											}
										}
									}
								}
							}
						}

						if(null !=shapeObj && shapeObj.containsKey("props")) {
							JSONObject props = shapeObj.getJSONObject("props");
							if(null==props) {
								continue;
							}
							Integer x = props.getInteger("x");
							// Only a strictly larger x replaces the current rightmost shape, so on
							// ties the first shape seen wins. Its w and y are taken together with
							// x.
							if(null!=x && x.intValue()>maxX) {
								maxX = x;
								maxW = props.getInteger("w");
								maxY = props.getInteger("y");
							}
						}
					}
					if(addEmptyFlag) {
						// 在流程图最右侧图形的左边或右边添加空白文本对象
						String textShapeString = "{\"parent\":\"\",\"textBlockFinal\":{\"w\":91,\"x\":0,\"h\":50,\"y\":0},\"link\":\"\",\"shapeStyle\":{\"alpha\":1},\"anchors\":[],\"textBlock\":{\"w\":\"w\",\"x\":0,\"h\":\"h\",\"y\":0},\"title\":\"\",\"fontStyle\":{\"orientation\":\"vertical\",\"fontFamily\":\"Arial\",\"size\":14,\"color\":\"50,50,50\",\"underline\":false,\"textAlign\":\"center\",\"bold\":false,\"italic\":false,\"vAlign\":\"middle\"},\"dataAttributes\":[{\"relevanceShapes\":[],\"attributesContent\":\"\",\"type\":\"string\",\"attributesJsonArray\":[],\"linksArray\":[],\"shapeDesc\":\"\",\"privateAttributeContent\":[],\"name\":\"AWSProperties\",\"privateShapesName\":[],\"id\":\"obj_c9e885014030000150f7ed506b48d010\",\"category\":\"default\",\"value\":\"\",\"upFilesArray\":[],\"privateAttribute\":[],\"isCopy\":\"\",\"shapeGroupId\":\"\"}],\"props\":{\"zindex\":51,\"w\":91,\"x\":629,\"h\":50,\"y\":250,\"angle\":0},\"path\":[{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"x\":\"0\",\"action\":\"move\",\"y\":\"0\"},{\"x\":\"w\",\"action\":\"line\",\"y\":\"0\"},{\"x\":\"w\",\"action\":\"line\",\"y\":\"h\"},{\"x\":\"0\",\"action\":\"line\",\"y\":\"h\"},{\"action\":\"close\"}]}],\"lineStyle\":{\"lineStyle\":\"solid\",\"lineColor\":\"50,50,50\",\"lineWidth\":1},\"children\":[],\"resizeDir\":[\"tl\",\"tr\",\"br\",\"bl\"],\"name\":\"standardText\",\"orderIndex\":0,\"fillStyle\":{\"color\":\"255,255,255\",\"type\":\"solid\"},\"id\":\"obj_c9e885014020000183f8bc75be204580\",\"text\":\"\",\"attribute\":{\"container\":false,\"rotatable\":false,\"visible\":true,\"editable\":true,\"linkable\":false,\"markerOffset\":5},\"resizeable\":\"1\",\"locked\":false,\"category\":\"standard\",\"group\":\"\"}";
						JSONObject textShape = JSON.parseObject(textShapeString);
						if(textShape !=null && textShape.containsKey("props")) {
							JSONObject props = textShape.getJSONObject("props");
							props.put("w", 100);
							props.put("y", maxY);
							props.put("h", 50);
							if(isRight) {
								// The blank shape is offset by twice the length of the longest
								// value. For example, maxX 600, maxW 100 and a 10-character value
								// give x 720 on the right. On the left the same values give x 580.
								props.put("x", maxX+maxW+str.length()*2);
							}else {
								props.put("x", maxX-str.length()*2);
							}
							// The template carries a fixed id, so the blank shape is stored under
							// that same key each time.
							elements.put(textShape.getString("id"),textShape);
						}
					}
				}
				// The definition is written back even when there are no elements. In that case it
				// is the shape-config result re-serialized.
				model.setDefinition(defineObj.toString());

				CoeDesignerImage.saveImage(model, bigImage, smallImage);
			}
		}

		// The cache entry is dropped only when both sizes were requested. This happens even if the
		// model was not found and nothing was saved.
		if(bigImage && smallImage) {
			CoeDesignerImageCache.getCache().remove(uuid);
		}
	}


	/**
	 * 保存图片
	 *
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 * @param title
	 */
	public void saveImage(String uuid, boolean bigImage, boolean smallImage, String title) {
		PALRepositoryModel plModel = PALRepositoryCache.getCache().get(uuid);
		BaseModel model = null;
		if (plModel != null) {

			if (plModel.getMethodId().contains("bpmn")) {
				model = CoeDesignerAPIManager.getInstance().getDefinitionOfBpmn(uuid, 0);
			} else {
				model = CoeDesignerAPIManager.getInstance().getDefinition(uuid, 0);
			}

			if (model != null) {
				// The small image is rendered from the unmodified model. The title is added only
				// to a copy used for the big image, so the stored model's definition is never
				// changed.
				if (smallImage) {
					CoeDesignerImage.saveImage(model, false, true);
				}
				if (bigImage) {
					// An empty title falls back to the process name.
					if (UtilString.isEmpty(title)) {
						title = plModel.getName();
					}
					BaseModel copyModel = new BaseModel();
					copyModel.setUUID(model.getUUID());
					copyModel.setDefinition(model.getDefinition());
					copyModel.setPath(model.getPath());
					copyModel.setType(model.getType());
					copyModel.setMethodId(model.getMethodId());
					copyModel.setVer(model.getVer());
					copyModel.setDraw(model.getDraw());
					copyModel.setAction(model.getAction());
					copyModel.setCreateHistory(model.isCreateHistory());
					copyModel.setUpdateTime(model.getUpdateTime());
					copyModel.setVersionUuid(model.getVersionUuid());
					copyModel.setFileName(model.getFileName());
					copyModel.setDefinition(createTextTitle(copyModel, title));
					CoeDesignerImage.saveImage(copyModel, true, false);
				}
			}
		}

		// The image cache entry is dropped only when both sizes were regenerated. Regenerating
		// just one size leaves the cached entry in place.
		if (bigImage && smallImage) {
			CoeDesignerImageCache.getCache().remove(uuid);
		}
	}

	/**
	 * 创建标题
	 *
	 * @param model
	 * @param title
	 */

	private String createTextTitle(BaseModel model, String title) {
		JSONObject position = getDefinitionPosition(model);
		if (position == null) {
			return model.getDefinition();
		}
		int minX = Integer.valueOf(position.getInteger("minX"));
		int minY = Integer.valueOf(position.getInteger("minY"));
		int maxX = Integer.valueOf(position.getInteger("maxX"));
		String standardText = "{\"name\":\"standardText\",\"title\":\"\",\"category\":\"standard\",\"group\":\"\",\"groupName\":null,\"locked\":false,\"link\":\"\",\"children\":[],\"parent\":\"\",\"orderIndex\":0,\"resizeDir\":[\"tl\",\"tr\",\"br\",\"bl\"],\"attribute\":{\"container\":false,\"visible\":true,\"rotatable\":false,\"linkable\":false,\"editable\":true,\"markerOffset\":5},\"dataAttributes\":[{\"name\":\"AWSProperties\",\"type\":\"string\",\"value\":\"\",\"category\":\"default\",\"linksArray\":[],\"attributesContent\":\"\",\"attributesJsonArray\":[],\"privateAttribute\":[],\"privateAttributeContent\":[],\"privateShapesName\":[],\"shapeGroupId\":\"\",\"isCopy\":\"\",\"shapeDesc\":\"\",\"upFilesArray\":[],\"relevanceShapes\":[]}],\"props\":{\"x\":117,\"y\":130,\"w\":220,\"h\":32,\"zindex\":1,\"angle\":0},\"shapeStyle\":{\"alpha\":1},\"lineStyle\":{\"lineWidth\":2,\"lineColor\":\"50,50,50\",\"lineStyle\":\"solid\"},\"fillStyle\":{\"type\":\"solid\",\"color\":\"255,255,255\"},\"fontStyle\":{\"fontFamily\":\"Arial\",\"size\":20,\"color\":\"50,50,50\",\"bold\":false,\"italic\":false,\"underline\":false,\"textAlign\":\"center\",\"vAlign\":\"middle\",\"orientation\":\"vertical\"},\"path\":[{\"lineStyle\":{\"lineWidth\":0},\"fillStyle\":{\"type\":\"none\"},\"actions\":[{\"action\":\"move\",\"x\":\"0\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"0\"},{\"action\":\"line\",\"x\":\"w\",\"y\":\"h\"},{\"action\":\"line\",\"x\":\"0\",\"y\":\"h\"},{\"action\":\"close\"}]}],\"textBlock\":{\"x\":0,\"y\":0,\"w\":\"w\",\"h\":\"h\"},\"textBlockFinal\":{\"x\":0,\"y\":0,\"w\":220,\"h\":32},\"anchors\":[],\"resizeable\":\"1\"}";
		JSONObject shape = JSONObject.parseObject(standardText);
		// A fresh object id for the shape and each data attribute keeps the added title from
		// colliding with existing element keys.
		String shapeId = UUIDGener.getObjectId();
		shape.put("id", shapeId);
		shape.put("text", title);
		JSONArray dataAttributes = (JSONArray) shape.getJSONArray("dataAttributes");
		for (int index = 0; index < dataAttributes.size(); index++) {
			dataAttributes.getJSONObject(index).put("id", UUIDGener.getObjectId());
		}
		shape.put("dataAttributes", dataAttributes);
		JSONObject props = shape.getJSONObject("props");
		props.put("x", minX);
		// The title box is 40 high and sits 10 above the topmost element. For example, minY 200
		// gives y 150, so the box spans 150 to 190.
		props.put("y", minY - 40 - 10);
		// The title spans the full diagram width. For example, minX 100 and maxX 700 give w 600.
		props.put("w", maxX - minX);
		props.put("h", 40);
		shape.put("props", props);
		JSONObject textBlockFinal = shape.getJSONObject("textBlockFinal");
		if (textBlockFinal != null) {
			textBlockFinal.put("w", maxX - minX);
			textBlockFinal.put("h", 40);
		}
		shape.put("textBlockFinal", textBlockFinal);
		String define = model.getDefinition();
		JSONObject definition = JSONObject.parseObject(define);
		JSONObject elements = definition.getJSONObject("elements");
		elements.put(shapeId, shape);
		definition.put("elements", elements);
		return definition.toString();

	}

	/**
	 * Returns the bounding box of all elements, or null when there are none. The 99999 and -99999
	 * sentinels survive only if no element was seen. Linkers contribute their points and their
	 * from/to ends. Other shapes contribute x..x+w and y..y+h from props. Point coordinates are
	 * doubles truncated to int.
	 */
	private JSONObject getDefinitionPosition(BaseModel model) {
		int minX = 99999;
		int minY = 99999;
		int maxX = -99999;
		int maxY = -99999;

		String define = model.getDefinition();
		JSONObject definition = JSONObject.parseObject(define);
		JSONObject elements = definition.getJSONObject("elements");
		Iterator it = elements.keySet().iterator();
		while (it.hasNext()) {
			String elementId = (String) it.next();
			JSONObject shape = elements.getJSONObject(elementId);
			String shapeName = shape.getString("name");
			if (shapeName.equals("linker")) {
				JSONArray points = shape.getJSONArray("points");
				if (points != null && points.size() > 0) {
					for (int i = 0; i < points.size(); i++) {
						JSONObject point = points.getJSONObject(i);
						int x = point.getDouble("x").intValue();
						int y = point.getDouble("y").intValue();
						if (minX > x) {
							minX = x;
						}
						if (minY > y) {
							minY = y;
						}
						if (maxX < x) {
							maxX = x;
						}
						if (maxY < y) {
							maxY = y;
						}
					}
				}
				JSONObject from = shape.getJSONObject("from");
				if (from != null && from.size() > 0) {
					int x = from.getInteger("x");
					int y = from.getInteger("y");
					if (minX > x) {
						minX = x;
					}
					if (minY > y) {
						minY = y;
					}
					if (maxX < x) {
						maxX = x;
					}
					if (maxY < y) {
						maxY = y;
					}
				}
				JSONObject to = shape.getJSONObject("to");
				if (to != null && to.size() > 0) {
					int x = to.getInteger("x");
					int y = to.getInteger("y");
					if (minX > x) {
						minX = x;
					}
					if (minY > y) {
						minY = y;
					}
					if (maxX < x) {
						maxX = x;
					}
					if (maxY < y) {
						maxY = y;
					}
				}
			} else {
				JSONObject props = shape.getJSONObject("props");
				int x = props.getInteger("x");
				int y = props.getInteger("y");
				int w = props.getInteger("w");
				int h = props.getInteger("h");
				if (minX > x) {
					minX = x;
				}
				if (minY > y) {
					minY = y;
				}
				if (maxX < (x + w)) {
					maxX = x + w;
				}
				if (maxY < (y + h)) {
					maxY = y + h;
				}
			}
		}
		// Any coordinate still equal to its sentinel means no element was measured. The caller
		// then leaves the definition unchanged.
		if ((minX == 99999) || (minY == 99999) || (maxX == -99999) || (maxY == -99999)) {
			return null;
		} else {
			JSONObject object = new JSONObject();
			object.put("minX", minX);
			object.put("minY", minY);
			object.put("maxX", maxX);
			object.put("maxY", maxY);
			return object;
		}

	}
	
	
	
	/**
	 * 保存图片
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 */
	public void checkImage(String uuid, boolean bigImage, boolean smallImage) {
		// Same behaviour as saveImage with these arguments.
		saveImage(uuid, bigImage, smallImage);
	}

	/**
	 * 保存图片
	 *
	 * @param uuid
	 * @param bigImage
	 * @param smallImage
	 * @param title
	 */
	public void checkImage(String uuid, boolean bigImage, boolean smallImage, String title) {
		// Same behaviour as the titled saveImage with these arguments.
		saveImage(uuid, bigImage, smallImage, title);
	}

	/**
	 * @Title: getPublishPortalHtml
	 * @Description:获取门户发布流程
	 * @param uc        用户信息
	 * @param uuid      流程存储表主键id
	 * @param taskId    文件夹路径
	 * @param checkPublish 检查发布
	 * @return
	 */
	public String getPublishPortalHtml(UserContext uc, String uuid, String taskId, boolean checkPublish) {
		// Delegates with the fifth argument fixed to true.
		return getPublishPortalHtml(uc, uuid, taskId, checkPublish, true);
	}

	
	/**
	 * 
	 * @Title: getPublishPortalHtml
	 * @Description:获取门户发布流程
	 * @param uc        用户信息
	 * @param uuid      流程存储表主键id
	 * @param taskId    文件夹路径
	 * @return
	 */
	public String getPublishPortalHtml(UserContext uc, String uuid, String taskId) {
		// Delegates with both checkPublish and the fifth argument set to true.
		return getPublishPortalHtml(uc, uuid, taskId, true, true);
	}
}
