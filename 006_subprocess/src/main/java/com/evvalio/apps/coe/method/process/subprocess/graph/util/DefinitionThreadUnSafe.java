/*
 * Handle over a define parsed from a JSON string. All edits go to that one parsed object, so an
 * instance is not meant to be shared across threads.
 */
package com.evvalio.apps.coe.method.process.subprocess.graph.util;

import com.evvalio.apps.coe.method.process.subprocess.graph.component.AbstractDefinitionHandle;
import com.alibaba.fastjson.JSONObject;

/**
 * 一次请求内使用的数据定义(非线程安全：直接修改解析出的定义)
 */
public class DefinitionThreadUnSafe extends AbstractDefinitionHandle {

    public DefinitionThreadUnSafe(String define) {
        this.define = JSONObject.parseObject(define);
    }
}
