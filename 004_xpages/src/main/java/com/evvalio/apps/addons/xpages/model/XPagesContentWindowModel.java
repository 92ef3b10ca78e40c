/*
 * Holds one content window of an XPages template: its parent template and parent window ids, the
 * URL it references, its layout, padding and font settings, and its sort order. Most getters fill
 * in a default when the field is empty and write that default back into the field, so reading the
 * object changes it, while setters store values unchanged. The fields are public, so code that
 * reads them directly sees the raw values, not the defaults the getters supply.
 */
package com.evvalio.apps.addons.xpages.model;

import com.evvalio.bpms.commons.mvc.model.ModelBean;
import com.evvalio.bpms.util.UtilString;

public class XPagesContentWindowModel extends ModelBean {
	private static final long serialVersionUID = 1L;
	public String id;//主键
	public String templateId;//父模板标识
	public String pid;//父级内容窗体标识
	public String cwName;//窗体名称
	public String cwUrl;	//浮动容器引用的url地址
	public String cwUrlAppId; //浮动容器引用的url的appid
	public String cwUrlId;	 //浮动容器引用的url的页面id
	public String cwStyle;//容器类型，0是浮动容器
	public String cwScroll;//滚动条控制
	public String paddingTop;//上内边距
	public String paddingBottom;//下内边距
	public String paddingLeft;//左内边距
	public String paddingRight;//右内边距
	public String fontFamily;//字体样式
	public String fontSize;//字体大小
	public String isBold;//是否加粗
	public String isItalic;//是否斜体
	public String width;//窗体宽度宽度，1是宽度自适应
	public String height;//窗体高度
	public int sort;//排序，越小越前
	public String isActive;//是否激活为右侧栏
	
	/**
	 * id, pid and templateId get no defaults, so their getters return whatever was stored,
	 * including null.
	 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPid() {
		return pid;
	}
	
	public void setPid(String pid) {
		this.pid = pid;
	}
	
	/**
	 * A window whose name is empty is named "新窗体" on first read, and that name stays in the field
	 * afterwards.
	 */
	public String getCwName(){
		if(UtilString.isEmpty(this.cwName)){
			this.cwName = "新窗体";
		}
		return cwName;
	}

	public void setCwName(String cwName) {
		this.cwName = cwName;
	}

	public String getCwUrl(){
		if(UtilString.isEmpty(this.cwUrl)){
			this.cwUrl = "";
		}
		return cwUrl;
	}

	public void setCwUrl(String cwUrl) {
		this.cwUrl = cwUrl;
	}

	public String getCwStyle() {
		if(UtilString.isEmpty(this.cwStyle)){
			this.cwStyle = "0";
		}
		return cwStyle;
	}

	public void setCwStyle(String cwStyle) {
		this.cwStyle = cwStyle;
	}

	public String getCwScroll() {
		if(UtilString.isEmpty(this.cwScroll)){
			this.cwScroll = "auto";
		}
		return cwScroll;
	}

	public void setCwScroll(String cwScroll) {
		this.cwScroll = cwScroll;
	}

	/**
	 * The padding getters also treat the four-letter text "null" as empty. A stored "null" and a
	 * stored "" both read back as "0px", while a value such as "8px" is returned as is.
	 */
	public String getPaddingTop() {
		if(UtilString.isEmpty(this.paddingTop) || this.paddingTop.equals("null")){
			this.paddingTop = "0px";
		}
		return this.paddingTop;
	}

	public void setPaddingTop(String paddingTop) {
		this.paddingTop = paddingTop;
	}

	public String getPaddingBottom() {
		if(UtilString.isEmpty(this.paddingBottom) || this.paddingBottom.equals("null")){
			this.paddingBottom = "0px";
		}
		return this.paddingBottom;
	}

	public void setPaddingBottom(String paddingBottom) {
		this.paddingBottom = paddingBottom;
	}

	public String getPaddingLeft() {
		if(UtilString.isEmpty(this.paddingLeft) || this.paddingLeft.equals("null")){
			this.paddingLeft = "0px";
		}
		return this.paddingLeft;
	}

	public void setPaddingLeft(String paddingLeft) {
		this.paddingLeft = paddingLeft;
	}

	public String getPaddingRight() {
		if(UtilString.isEmpty(this.paddingRight) || this.paddingRight.equals("null")){
			this.paddingRight = "0px";
		}
		return this.paddingRight;
	}

	public void setPaddingRight(String paddingRight) {
		this.paddingRight = paddingRight;
	}

	/**
	 * Font family and size use the same "null" check, falling back to a fixed family name and to
	 * "13px".
	 */
	public String getFontFamily() {
		if(UtilString.isEmpty(this.fontFamily) || this.fontFamily.equals("null")){
			this.fontFamily = "Microsoft Yahei";
		}
		return fontFamily;
	}

	public void setFontFamily(String fontFamily) {
		this.fontFamily = fontFamily;
	}

	public String getFontSize() {
		if(UtilString.isEmpty(this.fontSize) || this.fontSize.equals("null")){
			this.fontSize = "13px";
		}
		return fontSize;
	}

	public void setFontSize(String fontSize) {
		this.fontSize = fontSize;
	}

	/**
	 * Bold and italic both default to "1" when empty, whereas isActive falls back to an empty
	 * string.
	 */
	public String getIsBold() {
		if(UtilString.isEmpty(this.isBold)){
			this.isBold = "1";
		}
		return isBold;
	}

	public void setIsBold(String isBold) {
		this.isBold = isBold;
	}

	public String getIsItalic() {
		if(UtilString.isEmpty(this.isItalic)){
			this.isItalic = "1";
		}
		return isItalic;
	}

	public void setIsItalic(String isItalic) {
		this.isItalic = isItalic;
	}

	public String getWidth() {
		if(UtilString.isEmpty(this.width)){
			this.width = "1";
		}
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * An empty height becomes "300" with no unit attached, unlike the padding and font-size
	 * defaults, which carry px.
	 */
	public String getHeight() {
		if(UtilString.isEmpty(this.height)){
			this.height = "300";
		}
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	/**
	 * sort is a primitive int and is never null. It is passed to UtilString.isEmpty, and whenever
	 * that call reports empty it is replaced by 99, which places the window after any with a
	 * smaller sort value.
	 */
	public int getSort() {
		if(UtilString.isEmpty(this.sort)){
			this.sort = 99;
		}
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getIsActive() {
		if(UtilString.isEmpty(this.isActive)){
			this.isActive = "";
		}
		return isActive;
	}

	public void setIsActive(String isActive) {
		this.isActive = isActive;
	}

	/**
	 * The URL-related getters for cwUrl, cwUrlAppId and cwUrlId fall back to "" rather than to a
	 * default address when UtilString.isEmpty counts the value as empty.
	 */
	public String getCwUrlAppId() {
		if(UtilString.isEmpty(this.cwUrlAppId)){
			this.cwUrlAppId = "";
		}
		return cwUrlAppId;
	}

	public void setCwUrlAppId(String cwUrlAppId) {
		this.cwUrlAppId = cwUrlAppId;
	}

	public String getCwUrlId() {
		if(UtilString.isEmpty(this.cwUrlId)){
			this.cwUrlId = "";
		}
		return cwUrlId;
	}

	public void setCwUrlId(String cwUrlId) {
		this.cwUrlId = cwUrlId;
	}
}
