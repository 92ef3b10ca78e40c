/*
 * Checks one relation-type cell of a batch import and resolves its text into references to
 * repository models, or to shapes inside them, in one workspace. The parsed param supplies the
 * cell text ("value"), the column title, the workspace id and an "attr" object whose "ref" says
 * whether files or shapes are expected and whether several are allowed. Names are matched against
 * the in-use models of that workspace taken from PALRepositoryCache. For shapes, the matched
 * model's process definition is read and its shapes are searched by text. The resolved references
 * are written back into attr as "relations", and attr is returned together with the status fields.
 */
package com.evvalio.apps.coe.pal.batch.web.create.process.valid.impl.type;

import com.evvalio.apps.coe.pal.batch.util.BatchUtil;
import com.evvalio.apps.coe.pal.batch.web.create.process.valid.ValidCell;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodCache;
import com.evvalio.apps.coe.pal.pal.repository.PALRepositoryQueryAPIManager;
import com.evvalio.apps.coe.pal.pal.repository.cache.PALRepositoryCache;
import com.evvalio.apps.coe.pal.pal.repository.designer.util.ShapeUtil;
import com.evvalio.apps.coe.pal.pal.repository.model.PALRepositoryModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ValidRelation implements ValidCell {

    private String getCategoryId(String categoryName) {
        Map<String, String> result = new HashMap<>();
        String[] methodArray = PALMethodCache.getPALMethodList(true).toArray(new String[] {});
        for (String method : methodArray) {
            result.put(I18nRes.findValue("com.evvalio.apps.coe.pal", method), method);
        }
        if (result.containsKey(categoryName)) return result.get(categoryName);
        return null;
    }

    /**
     * 参数说明
     * 示例：{"attr":{"den":false,"eb":false,"key":"排他网关","name":"备注","ref":{"method":"default","multiple":false,"type":"shape"},"type":"relation"},"title":"测试","value":"新流程测试知识","wsId":"5fa7ac7f923ad945314f42b7"}
     */
    @Override
    public Object validTableCell(Object param) {
        // The param is expected to serialize to the JSON form shown in the Javadoc; attr and ref
        // are read without null checks, so both must be present.
        JSONObject paramObj = JSONObject.parseObject(param.toString());
        JSONObject attr = paramObj.getJSONObject("attr");
        String value = paramObj.getString("value");
        String title = paramObj.getString("title");
        String wsId = paramObj.getString("wsId");
        JSONObject ref = attr.getJSONObject("ref");
        String method = ref.getString("method");
        String category = method;
        if (method.contains(".")) category = method.substring(0, method.indexOf("."));
        boolean multiple = ref.getBooleanValue("multiple");
        String type = ref.getString("type");
        boolean isOk = false;
        String msg = "";
        // An empty cell is valid and clears the relations to an empty array, so an earlier
        // resolution never survives a blank cell.
        if (UtilString.isEmpty(value)) {
            isOk = true;
            attr.put("relations", new JSONArray());
        } else {
            // This check runs before any lookup, so a value with HTML elements fails without
            // touching the cache or "relations".
            if (BatchUtil.containHtmlEles(value)) {
                msg = BatchUtil.eleErrMsg;
            } else {
                // A "file" ref resolves each comma-separated model name to one model id in the
                // workspace.
                if ("file".equals(type)) {
                    // 处理文件
                    Set<String> repositoryIds = new HashSet<>();
                    // 验证每个文件是否存在，key-文件id，value-文件名称
                    String[] valueArr = value.split(",");
                    // A Set removes duplicates and empty pieces, so "A,,A" counts as one name and
                    // passes a single-value ref.
                    Set<String> valueSet = new HashSet<>();
                    for (int i = 0; i < valueArr.length; i++) {
                        if (!UtilString.isEmpty(valueArr[i])) valueSet.add(valueArr[i]);
                    }
                    // A single-value ref accepts at most one distinct name; with multiple=false,
                    // "A,B" goes to the else branch and fails.
                    if (valueSet.size() <= 1 || multiple) {
                        // 查询资产库下的文件缓存
                        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
                        // Id to trimmed name. Value entries are not trimmed, so " B" from "A, B"
                        // only matches a model whose trimmed name starts with a space.
                        Map<String, String> map = new HashMap<>();
                        while (iterator.hasNext()) {
                            PALRepositoryModel model = iterator.next();
                            //只在未删除的文档中查询
                            if (model.isUse()) map.put(model.getId(), model.getName().trim());
                        }
                        // Each name must match exactly one model. The first failing name sets msg
                        // and stops the loop, so later names are not checked.
                        for (String name : valueSet) {
                            List<String> ids = new ArrayList<>();
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                if (name.equals(entry.getValue())) {
                                    ids.add(entry.getKey());
                                }
                            }
                            // Several models can share a name because the map is keyed by id; two
                            // or more hits are rejected as ambiguous, not resolved to either.
                            if (ids.size() == 0) {
                                isOk = false;
                                msg = "[" + name + "]不存在";
                                break;
                            } else if (ids.size() > 1) {
                                isOk = false;
                                msg = "[" + name + "]出现多个匹配";
                                break;
                            } else {
                                // The id came from the workspace iterator, so the model is
                                // expected in the global cache. Models whose method id is
                                // "default" are refused.
                                PALRepositoryModel model = PALRepositoryCache.getCache().get(ids.get(0));
                                //只能选择文件
                                if ("default".equals(model.getMethodId())) {
                                    isOk = false;
                                    msg = "[" + name + "]不允许是文件夹";
                                    break;
                                }
                                // isOk is set per name. It ends true only if the last name checked
                                // passed, and after a break the earlier failure's false stays.
                                isOk = true;
                                repositoryIds.add(model.getId());
                            }
                        }
                    } else {
                        isOk = false;
                        msg = "单选属性不支持多个值";
                    }
                    // Built from the ids collected so far, so after a break "relations" still
                    // holds the models that matched before the failing name.
                    JSONArray result = new JSONArray();
                    for (String id : repositoryIds) {
                        PALRepositoryModel model = PALRepositoryCache.getCache().get(id);
                        if (model != null) {
                            JSONObject object = new JSONObject();
                            object.put("id", model.getId());
                            object.put("versionId", model.getVersionId());
                            object.put("name", model.getName());
                            result.add(object);
                        }
                    }
                    attr.put("relations", result);
                } else if ("shape".equals(type)) {
                    // 处理文件形状
                    Set<String> fileShapeIds = new HashSet<>();
                    // A "shape" ref expects entries of the form modelName:shapeText, for example
                    // "Order:Approve", split and deduplicated as for files.
                    String[] valueArr = value.split(",");
                    Set<String> valueSet = new HashSet<>();
                    for (int i = 0; i < valueArr.length; i++) {
                        if (!UtilString.isEmpty(valueArr[i]))
                            valueSet.add(valueArr[i]);
                    }
                    if (valueSet.size() <= 1 || multiple) {
                        // 查询资产库下的文件缓存
                        Iterator<PALRepositoryModel> iterator = PALRepositoryCache.getByWsId(wsId);
                        Map<String, String> map = new HashMap<>();
                        while (iterator.hasNext()) {
                            PALRepositoryModel model = iterator.next();
                            //只在未删除的文档中查询
                            if (model.isUse()) map.put(model.getId(), model.getName().trim());
                        }
                        for (String nameArr : valueSet) {
                            String name = null;
                            String shapeName = null;
                            // split drops trailing empty strings, so "Order:" gives one part and
                            // "Order:Approve:X" gives three; both fail the length-2 rule.
                            String[] namePath = nameArr.split(":");
                            if (namePath.length != 2 || UtilString.isEmpty(namePath[0]) || UtilString.isEmpty(namePath[1])) {
                                isOk = false;
                                msg = "[" + nameArr + "]末级模型与节点信息错误";
                                break;
                            }
                            name = namePath[0];
                            shapeName = namePath[1];
                            List<String> ids = new ArrayList<>();
                            // Model name matching has the same zero, one and many-hit rules as the
                            // file branch above.
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                if (name.equals(entry.getValue())) {
                                    ids.add(entry.getKey());
                                }
                            }
                            if (ids.size() == 0) {
                                isOk = false;
                                msg = "[" + name + "]不存在";
                                break;
                            } else if (ids.size() > 1) {
                                isOk = false;
                                msg = "[" + name + "]出现多个匹配";
                                break;
                            } else {
                                PALRepositoryModel model = PALRepositoryCache.getCache().get(ids.get(0));
                                //只能选择文件
                                if ("default".equals(model.getMethodId())) {
                                    isOk = false;
                                    msg = "[" + name + "]不允许是文件夹";
                                    break;
                                }
                                // 查询流程中的所有形状信息
                                String result = null;
                                // The definition is loaded by model id and parsed into shape
                                // objects whose "text" is compared with shapeName exactly.
                                String definition = PALRepositoryQueryAPIManager.getInstance().getProcessDefinition(null, model.getId());
                                List<JSONObject> shapes = ShapeUtil.getShapeJsonToJsonObject(definition);
                                // The loop does not stop at a hit, so when several shapes share
                                // the text, the last one in the list wins.
                                for (JSONObject shape : shapes) {
                                    if (shapeName.equals(shape.getString("text"))) {
                                        // Encoded as modelId:shapeId:shapeText. The text equals
                                        // shapeName, which cannot contain ':' after the length
                                        // check, so the three parts split back cleanly below.
                                        result = model.getId() + ":" + shape.getString("id") + ":" + shape.getString("text");
                                    }
                                }
                                if (result == null) {
                                    isOk = false;
                                    msg = "[" + shapeName + "]不存在";
                                    break;
                                }
                                isOk = true;
                                fileShapeIds.add(result);
                            }
                        }
                    } else {
                        isOk = false;
                        msg = "单选属性不支持多个值";
                    }
                    JSONArray shapes = new JSONArray();
                    for (String fileShape : fileShapeIds) {
                        // Index 0 is the model id, 1 the shape id and 2 the shape text, in the
                        // order they were joined above.
                        String[] fileArr = fileShape.split(":");
                        JSONObject object = new JSONObject();
                        // modelId
                        object.put("fileId", fileArr[0]);
                        // shapeId
                        object.put("shapeId", fileArr[1]);
                        object.put("shapeText", fileArr[2]);
                        shapes.add(object);
                    }
                    attr.put("relations", shapes);
                } else {
                    /**
                     * 其他类型不支持
                     */
                    msg = "不支持形状和模型同时选择的类型";
                }
            }
        }
        // Same result shape as the other cell validators, plus the updated attr. name2 wraps the
        // title, and msg and value pass through specialCharTransfer.
        JSONObject result = new JSONObject();
        result.put("name", title);
        result.put("name2", "扩展<" + title + ">");
        result.put("isOk", isOk);
        result.put("msg", BatchUtil.specialCharTransfer(msg));
        result.put("value", BatchUtil.specialCharTransfer(value));
        result.put("attr", attr);
        return result;
    }

}
