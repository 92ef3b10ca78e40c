/*
 * Holds the definition of one key-value dictionary: its business-object and binding ids, its
 * process definition, its key, metadata, component settings, display name and owning module, and
 * flags for caching, tree shape and system ownership. Most getters return the field as stored.
 * dictMeta, componentSetting, dictName and appId instead replace null with "" in the field itself
 * on first read.
 */
package com.evvalio.apps.dict.model;

import com.evvalio.bpms.commons.mvc.model.IModelBean;
import com.evvalio.bpms.commons.mvc.model.ModelBean;

import java.io.Serializable;

/**
 * 控件码表字典表
 */
public class KVDictModel extends ModelBean 
implements IModelBean,Serializable{

	private String boId;
	private String bindId;
	private String processDefId;
	private String dictKey;
	private String dictMeta;
	private String componentSetting;
	private String dictName;
	private String appId;//模块id
	private boolean isCache;
	private boolean isTree;
	private boolean isSystem;	
	
	
	public String getBoId() {
		return boId;
	}
	public void setBoId(String boId) {
		this.boId = boId;
	}
	
	/**
	 * boId, bindId, processDefId and dictKey are returned as stored and can be null, unlike the
	 * key getter in KVDictDataModel, which blanks empty keys.
	 */
	public String getProcessDefId() {
		return processDefId;
	}
	public void setProcessDefId(String processDefId) {
		this.processDefId = processDefId;
	}
	public String getBindId() {
		return bindId;
	}
	public void setBindId(String bindId) {
		this.bindId = bindId;
	}
	public String getDictKey() {
		return dictKey;
	}
	public void setDictKey(String dictKey) {
		this.dictKey = dictKey;
	}
	/**
	 * Replaces null with "" in the field itself, so serialising after a read writes "" where the
	 * original value was null.
	 */
	public String getDictMeta() {
		if(dictMeta == null){
			dictMeta = "";
		}
		return dictMeta;
	}
	public void setDictMeta(String dictMeta) {
		this.dictMeta = dictMeta;
	}

	public String getComponentSetting() {
		if(componentSetting == null){
			componentSetting = "";
		}
		return componentSetting;
	}
	public void setComponentSetting(String componentSetting) {
		this.componentSetting = componentSetting;
	}
	public String getDictName() {
		if(dictName == null){
			dictName = "";
		}
		return dictName;
	}
	public void setDictName(String dictName) {
		this.dictName = dictName;
	}
	public String getAppId() {
		if(appId == null){
			appId = "";
		}
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	/**
	 * The three flags default to false until their setters are called.
	 */
	public boolean isCache() {
		return isCache;
	}
	public void setCache(boolean isCache) {
		this.isCache = isCache;
	}
	public boolean isTree() {
		return isTree;
	}
	public void setTree(boolean isTree) {
		this.isTree = isTree;
	}
	public boolean isSystem() {
		return isSystem;
	}
	public void setSystem(boolean isSystem) {
		this.isSystem = isSystem;
	}
	
}
