/*
 * Holds one workspace record. The FIELD_ constants name the table's columns, and the private
 * fields carry the matching values through getters and setters. The identifier, version id, name,
 * code name and admin default to "", while the description, background URL and organization type
 * start as null and the ints start at 0. Creator and modifier are extra properties with no column
 * constant in this class. The model is read by ContentPane, which builds a workspace's card
 * buttons from its id, version id and state.
 */
package com.evvalio.apps.coe.pal.pal.ws.model;

import com.evvalio.apps.coe.pal.pal.ws.enums.WsOrgTypeEnum;
import com.evvalio.bpms.commons.mvc.model.PlatformMetaModelBean;

/**
 * <pre> 
 * 应用空间模型类
 * </pre>
 * 
 */
public class CoeWorkSpaceModel extends PlatformMetaModelBean {
	
	/**
	 * 表名
	 */
	public static final String DATABASE_ENTITY ="APP_ACT_COE_PAL_WORKSPACE";
	
	/**
	 * uuid字段
	 */
	public final static String FIELD_UUID = "ID";
	
	/**
	 * 应用空间名称字段
	 */
	public final static String FIELD_WS_NAME = "WSNAME";
	
	/**
	 * 应用空间英文名字段
	 */
	public final static String FIELD_WS_DM = "WSDM";
	
	/**
	 * 应用空间应该描述字段
	 */
	public final static String FIELD_WS_DESC = "WSDESC";
	
	/**
	 * 当前应用空间是否启用
	 */
	public final static String FIELD_WS_STATE = "WSSTATE";

	/**
	 * 应用空间组织架构类型字段
	 */
	public final static String FIELD_WS_ORGTYPE = "WSORGTYPE";
	
	/**
	 * 应用空间堆栈树选择字段
	 */
	public final static String FIELD_WS_TCTYPE = "WSTCTYPE";

	/**
	 * 应用空间背景图url
	 */
	public final static String FIELD_WS_BG_URL = "WSBGURL";    

	/**
	 * 应用空间排序号
	 */
	public final static String FIELD_WS_ORDERINDEX = "WSORDERINDEX";    
	
	/**
	 * 应用空间最新版本id
	 */
	public final static String FIELD_WS_VERSION_UUID = "WSVERSIONUUID";   
	
	/**
	 * 当前第几版
	 */
	public final static String FIELD_WS_VER = "WSVER";  
	
	/**
	 * 是否为当前使用版本
	 */
	public final static String FIELD_IS_USE = "ISUSE"; 
	
	/**
	 * 应用空间管理员
	 */
	public final static String FIELD_WS_ADMIN = "WSADMIN";  
	
	//创建人
	private String createUser;
	
	//更新人
	private String modifyUser;
	
	
	/**
	 * createUser and modifyUser have no matching FIELD_ constant here, so they are carried
	 * alongside the column values.
	 */
	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}

	public String getModifyUser() {
		return modifyUser;
	}

	public void setModifyUser(String modifyUser) {
		this.modifyUser = modifyUser;
	}

	/**
	 * This accessor pair comes before its field, which is declared near the end of the class and
	 * defaults to "".
	 */
	public String getWsAdmin() {
		return wsAdmin;
	}

	public void setWsAdmin(String wsAdmin) {
		this.wsAdmin = wsAdmin;
	}

	/**
	 * uuid字段 
	 */
	private String uuid="";
	
	/**
	 * 应用空间最新版本id
	 */
	private String wsVersionUuid="";
	
	/**
	 * 应用空间名称字段
	 */
	private String wsName = "";
	
	/**
	 * 应用空间英文名字段
	 */
	private String wsDm = "";
	
	/**
	 * 应用空间应该描述字段
	 */
	private String wsDesc;
	
	/**
	 * 当前应用空间是否启用
	 */
	private int wsState;

	/**
	 * 应用空间堆栈树选择字段
	 */
	private int wsTctype;    

	/**
	 * 应用空间背景图url
	 */
	private String wsBgUrl;    

	/**
	 * 应用空间排序号
	 */
	private int wsOrderindex;  
	
	/**
	 * 应用空间组织架构类型
	 */
	private WsOrgTypeEnum wsOrgType;
	


	/**
	 * 当前第几版
	 */
	private int wsVer;
	/**
	 * 是否为当前使用版本
	 */
	private int isUse;
	
	
	private String wsAdmin = "";

	
	/**
	 * Only the superclass constructor runs, so the field initializers supply every default.
	 */
	public CoeWorkSpaceModel(){
		super();
	}
	

	/**
	 * The value belongs in the ID column named by FIELD_UUID, and ContentPane places it in each
	 * button's onclick call.
	 */
	public String getUUId() {
		return uuid;
	}

	public void setUUId(String uuid) {
		this.uuid = uuid;
	}


	public String getWsName() {
		return wsName;
	}

	public void setWsName(String wsName) {
		this.wsName = wsName;
	}

	public String getWsDm() {
		return wsDm;
	}

	public void setWsDm(String wsDm) {
		this.wsDm = wsDm;
	}

	public String getWsDesc() {
		return wsDesc;
	}

	public void setWsDesc(String wsDesc) {
		this.wsDesc = wsDesc;
	}

	public int getWsState() {
		return wsState;
	}

	/**
	 * ContentPane treats exactly 1 as one state and every other value, including the default 0, as
	 * the other state.
	 */
	public void setWsState(int wsState) {
		this.wsState = wsState;
	}

	/**
	 * CoeWsConstant defines OPEN = 0 and CLOSE = 1 under the same stack-tree heading.
	 */
	public int getWsTctype() {
		return wsTctype;
	}

	public void setWsTctype(int wsTctype) {
		this.wsTctype = wsTctype;
	}
		
	public String getWsBgUrl() {
		return wsBgUrl;
	}

	public void setWsBgUrl(String wsBgUrl) {
		this.wsBgUrl = wsBgUrl;
	}

	public int getWsOrderindex() {
		return wsOrderindex;
	}

	public void setWsOrderindex(int wsOrderindex) {
		this.wsOrderindex = wsOrderindex;
	}


	/**
	 * This starts as null until it is set, and WsOrgTypeEnum.getSelect and getObject call ordinal
	 * on their argument, so a null passed on from here throws.
	 */
	public WsOrgTypeEnum getWsOrgType() {
		return wsOrgType;
	}

	public void setWsOrgType(WsOrgTypeEnum wsOrgType) {
		this.wsOrgType = wsOrgType;
	}

	/**
	 * ContentPane passes this value together with the workspace id to the delete button's
	 * delCoeWorkSpace call.
	 */
	public String getWsVersionUuid() {
		return wsVersionUuid;
	}

	public void setWsVersionUuid(String wsVersionUuid) {
		this.wsVersionUuid = wsVersionUuid;
	}

	/**
	 * Both the version number and the in-use flag are plain ints that default to 0.
	 */
	public int getWsVer() {
		return wsVer;
	}

	public void setWsVer(int wsVer) {
		this.wsVer = wsVer;
	}

	public int getIsUse() {
		return isUse;
	}

	public void setIsUse(int isUse) {
		this.isUse = isUse;
	}

}
