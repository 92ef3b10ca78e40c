/*
 * Builds the schema script text for one method in a workspace by concatenating Schema calls
 * generated from cached schema entries. getSchema reads the method from PALBasicMethodCache and
 * the schema model for the current user language from PALMethodSchemaCache. It then appends
 * categories, raw function code, global commands and finally shapes, using the templates in
 * MethodSchemaConst. Shapes are given an icon image or a canvas-draw flag and are ordered by the
 * method's shapeSort list.
 */
package com.evvalio.apps.coe.pal.pal.method.util;

import com.evvalio.apps.coe.pal.pal.method.cache.PALBasicMethodCache;
import com.evvalio.apps.coe.pal.pal.method.cache.PALMethodSchemaCache;
import com.evvalio.apps.coe.pal.pal.method.constant.MethodSchemaConst;
import com.evvalio.apps.coe.pal.pal.method.model.PALBasicMethodModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodCategorySchemaModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodFunctionSchemaModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodGlobalCommandSchemaModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodSchemaModel;
import com.evvalio.apps.coe.pal.pal.method.model.PALMethodShapeSchemaModel;
import com.evvalio.apps.coe.pal.pal.repository.designer.image.util.CoeDesignerImageUtil;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.i18n.I18nRes;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 功能描述预建模型 Schema 工具
 */
public class PALMethodSchemaUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(PALMethodSchemaUtil.class);

    public static String getSchema(String methodId, String wsId) {
        //获取方法
        PALBasicMethodModel basicModel = PALBasicMethodCache.getModelByMethodIdAndWsId(methodId, wsId);
        //获取Schema
        PALMethodSchemaModel schemaModel = PALMethodSchemaCache.getModelListByMethodIdAndLangAndWsId(methodId, I18nRes.getUserLanguage(), wsId);
        // Both cache entries are needed, since the shapes are sorted by the method's shapeSort; if
        // either is missing, the whole script is empty rather than partial.
        if (schemaModel == null || basicModel == null) {
            return "";
        }
        StringBuilder schemaBuilder = new StringBuilder();
        //添加分类
        List<PALMethodCategorySchemaModel> categorySchemaList = schemaModel.getCategorySchemaList();
        if (CollectionUtils.isNotEmpty(categorySchemaList)) {
            for (PALMethodCategorySchemaModel categorySchema : categorySchemaList) {
                JSONObject content = categorySchema.getContent();
                String contentStr = content.toJSONString();
                if (StringUtils.isEmpty(contentStr)) continue;
                // String.replace swaps every literal *? in the template, giving one line per
                // category such as Schema.addCategory({...}); followed by CRLF.
                String replace = MethodSchemaConst.SCHEMA_CATEGORY.replace("*?", contentStr);
                schemaBuilder.append(replace);
            }
        }
        //添加自定义函数
        List<PALMethodFunctionSchemaModel> functionSchemaList = schemaModel.getFunctionSchemaList();
        if (CollectionUtils.isNotEmpty(functionSchemaList)) {
            for (PALMethodFunctionSchemaModel functionSchemaModel : functionSchemaList) {
                // Function content is appended verbatim, followed by a line break, with no
                // template wrapping.
                String content = functionSchemaModel.getContent();
                if (StringUtils.isEmpty(content)) continue;
                schemaBuilder.append(content);
                schemaBuilder.append("\r\n");
            }
        }
        //添加全局命令
        List<PALMethodGlobalCommandSchemaModel> globalCommandSchemaList = schemaModel.getGlobalCommandSchemaList();
        if (CollectionUtils.isNotEmpty(globalCommandSchemaList)) {
            for (PALMethodGlobalCommandSchemaModel globalCommandSchemaModel : globalCommandSchemaList) {
                String key = globalCommandSchemaModel.getKey();
                JSONArray content = globalCommandSchemaModel.getContent();
                // A command is emitted only when it has both a key and a non-empty content array.
                if (content == null || content.isEmpty() || StringUtils.isEmpty(key)) continue;
                String contentStr = content.toJSONString();
                // The key is quoted as it stands and joined to the array JSON, so key save with
                // content ["a"] becomes Schema.addGlobalCommand("save", ["a"]); followed by CRLF.
                String replace = MethodSchemaConst.SCHEMA_GLOBAL_COMMAND.replace("*?", "\"" + key + "\"" + ", " + contentStr);
                schemaBuilder.append(replace);
            }
        }

        //添加形状，按方法的形状顺序排序
        String shapeSort = basicModel.getShapeSort();
        // A null shapeSort becomes empty, so split yields a single empty element and every real
        // shape key then gets index -1.
        if (shapeSort == null) {
            shapeSort = "";
        }
        List<String> shapeSortList = new ArrayList<>(Arrays.asList(shapeSort.split(",")));
        Map<String, Integer> schemaMap = new HashMap<>();
        List<PALMethodShapeSchemaModel> shapeSchemaList = schemaModel.getShapeSchemaList();

        if (CollectionUtils.isNotEmpty(shapeSchemaList)) {
            for (PALMethodShapeSchemaModel shapeSchemaModel : shapeSchemaList) {
                if (!shapeSchemaModel.isAvailable()) continue;
                JSONObject content1 = shapeSchemaModel.getContent();
                if (content1 == null || content1.isEmpty()) continue;

                //图标路径为 ../apps/$appId$/img/method/$methodId$/icon/$shapeKey$.png
                //非自定义且图标存在时，schemaPng 为图标的 base64，否则由画布绘制
                String png = "../apps/" + schemaModel.getAppId() + "/img/method/" + methodId + "/icon/" + shapeSchemaModel.getKey() + ".png";
                String schemaPng = "";
                boolean isCanvasDraw = false;
                try {
                    File file = new File(AWSPortalConf.getLocation() + png.substring(3));
                    //如果不为自定义并且文件有图标
                    if (!shapeSchemaModel.isCustomSchema() && file.exists()) {
                        schemaPng = CoeDesignerImageUtil.convertCommonImageToBase64(file);
                    } else {
                        isCanvasDraw = true;
                    }
                } catch (IOException e) {
                    LOGGER.error("图片转base64失败，路径{}", png, e);
                }
                content1.put("schemaPng", schemaPng);
                content1.put("isCanvasDraw", isCanvasDraw);
                String contentStr = content1.toJSONString();
                String replace = MethodSchemaConst.SCHEMA_SHAPE.replace("*?", contentStr);
                // The generated line is the map key and its position in shapeSort is the value.
                // indexOf gives -1 for unlisted keys, so with shapeSort start,task,end a task
                // shape gets 1, while an unlisted gateway gets -1 and is emitted first. Two shapes
                // producing identical lines collapse into one entry.
                schemaMap.put(replace, shapeSortList.indexOf(shapeSchemaModel.getKey()));
            }
            // Sorting by index orders only shapes with different positions; entries sharing an
            // index, such as several unlisted shapes, keep the HashMap iteration order.
            List<String> sortedKeys =
                    schemaMap.entrySet()
                            .stream()
                            .sorted(Map.Entry.comparingByValue())
                            .map(Map.Entry::getKey)// 获取已排序的键
                            .collect(Collectors.toList());
            schemaBuilder.append(String.join("", sortedKeys));
        }

        return schemaBuilder.toString();
    }

}
