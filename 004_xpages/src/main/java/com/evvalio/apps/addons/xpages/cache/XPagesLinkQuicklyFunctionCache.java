/*
 * Keeps the quick-link function records from the database in a shared cache, which load fills and
 * static helpers read through getCache. Writes go to the DAO first and change the cache only when
 * the DAO reports exactly one affected row. Every reader starts from the full list sorted by
 * numeric order index and narrows it by group id, owner id or the caller's access-control grants.
 * getMaxOrderInder and getModelByPidAndNavId build on those filtered lists.
 */
package com.evvalio.apps.addons.xpages.cache;

import com.evvalio.apps.addons.xpages.dao.XPagesLinkQuicklyFuncDao;
import com.evvalio.apps.addons.xpages.model.XPagesLinkQuicklyFunctionModel;
import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.ac.model.AccessControlModel;
import com.evvalio.bpms.commons.security.basic.PermAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class XPagesLinkQuicklyFunctionCache extends Cache<String, XPagesLinkQuicklyFunctionModel> {

	public XPagesLinkQuicklyFunctionCache(CachePluginProfile configuration) {
		super(configuration);
	}

	/**
	 * Compares the integer value of orderIndex, so "3" sorts before "10" (3 - 10 = -7). A null or
	 * non-numeric index makes parseInt throw.
	 */
	public final static Comparator<XPagesLinkQuicklyFunctionModel> SORT_ASC = new Comparator<XPagesLinkQuicklyFunctionModel>() {
		@Override
		public int compare(XPagesLinkQuicklyFunctionModel o1, XPagesLinkQuicklyFunctionModel o2) {
			int f1=Integer.parseInt(o1.getOrderIndex());
			int f2=Integer.parseInt(o2.getOrderIndex());
			return f1-f2;
		}
	};

	/**
	 * 返回Model
	 *
	 * @param id
	 * @return
	 */
	public static XPagesLinkQuicklyFunctionModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * 存入Cache
	 *
	 * @param model
	 */
	public static void putModel(XPagesLinkQuicklyFunctionModel model) {

		// Whether to insert or update is decided by whether the id is already cached, not by a
		// database lookup, so this depends on load having cached every stored row.
		XPagesLinkQuicklyFunctionModel old = getModel(model.getId());
		int result=-1;
		if (old == null) {
			result=new XPagesLinkQuicklyFuncDao().insert(model);
		} else {
			result=new XPagesLinkQuicklyFuncDao().update(model);
		}
		// The cache is written only when the DAO reports one changed row; any other count leaves
		// the previously cached model in place.
		if(result==1) {
			getCache().put(model.getId(),model,true);
		}
	}
	
	/**
	 * 根据id删除快捷方式
	 * @param id
	 * @return
	 */
	public static int removeById(String id) {
		// The row is deleted before the cache entry is touched, and the DAO's count is returned
		// unchanged.
		int result=new XPagesLinkQuicklyFuncDao().delete(id);
		if(result==1) {
			getCache().remove(id);
		}
		return result;
	}

	/**
	 * 获取所有的快捷功能信息
	 * @return
	 */
	public static List<XPagesLinkQuicklyFunctionModel> loadAllLinkQuicklyFunc(){
		Iterator<XPagesLinkQuicklyFunctionModel> iter = getCache().iteratorSorted(SORT_ASC);
		return Cache.iteratorToList(iter);
	}
	
	/**
	 * 获取指定分组的快捷功能信息
	 * @return
	 */
	public static List<XPagesLinkQuicklyFunctionModel> loadLinkQuicklyFuncByPid(String pId){
		List<XPagesLinkQuicklyFunctionModel> result=new ArrayList<XPagesLinkQuicklyFunctionModel>();
		List<XPagesLinkQuicklyFunctionModel> list=loadAllLinkQuicklyFunc();
		if(list.size()>0&&list!=null) {
			for(XPagesLinkQuicklyFunctionModel model:list) {
				if((model!=null)) {
					String groupId=model.getpId();
					// A model with an empty group id never matches, and an empty pId yields an
					// empty list.
					if(!UtilString.isEmpty(groupId)&&!UtilString.isEmpty(pId)) {
						if(groupId.equals(pId)) {
							result.add(model);
						}
					}
				} 
			}
		}
		return result;
	}
	
	/**
	 * 根据用户信息获取当前用户的所有自定义快捷功能信息信息
	 * @return
	 */
	public static List<XPagesLinkQuicklyFunctionModel> loadLinkQuicklyFuncByUserId(String userId){
		List<XPagesLinkQuicklyFunctionModel> result=new ArrayList<XPagesLinkQuicklyFunctionModel>();
		List<XPagesLinkQuicklyFunctionModel> list=loadAllLinkQuicklyFunc();
		if(list.size()>0&&list!=null) {
			for(XPagesLinkQuicklyFunctionModel model:list) {
				if(model!=null) {
					String user=model.getUserId();
					// Each model's userId must be non-null; a null userId argument matches
					// nothing.
					if(user.equals(userId)) {
						result.add(model);	
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 根据ac获取当前用户可用的快捷功能列表
	 * @param me
	 * @param list
	 * @param groupKey
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static List<XPagesLinkQuicklyFunctionModel> getLinkQuicklyFunctionByAC(UserContext me,List<XPagesLinkQuicklyFunctionModel> list,String groupKey) {
		// The group-level grant is evaluated once for the whole list, and a system administrator
		// counts as holding it.
		boolean isLinkGroupAc= SDK.getPermAPI().havingACPermission(me.getUID(), "xpages.link.group.ac","XPAGES-QUICKLY-"+groupKey,0,true);
		if((SDK.getPermAPI().isSystemAdministrator(me.getUID()))||isLinkGroupAc) {
			isLinkGroupAc=true;
		}
		List<XPagesLinkQuicklyFunctionModel> result=new ArrayList<XPagesLinkQuicklyFunctionModel>();
		boolean isAc;
		if(list!=null&&list.size()>0) {
			for(XPagesLinkQuicklyFunctionModel model:list) {
				String linkUserId=model.getUserId();
				String linkType=model.getLinkType();
				// Both the link's AC entries and the user's grant on it are fetched for every
				// model, keyed by link name.
				List<AccessControlModel> flagList=SDK.getPermAPI().getACListByResource("xpages.linkquickly.ac","XPAGES-USER-LINK-"+model.getLinkName(),0);
				boolean isUserLinkAc= SDK.getPermAPI().havingACPermission(me.getUID(), "xpages.linkquickly.ac","XPAGES-USER-LINK-"+model.getLinkName(),0,true);
				if(linkUserId.equals("*")) {
					// A shared form is shown to group-grant holders, otherwise only when the user
					// has model permission on the id stored in ext1.
					if(linkType.equals("0")) {	//表单
						if(isLinkGroupAc) {		//有分组授权的用户，所有快捷功能可见
							result.add(model);
						}else {
							isAc=PermAPIManager.getInstance().havingModelPermission(me.getUID(), model.getExt1());//根据表单权限显示
							if(isAc) {
								result.add(model);
							}
						}
					}else {//链接
						// A shared link with no AC entries is open to everyone; once entries
						// exist, only users holding that grant see it.
						if(flagList.size()<=0) {	//不存在授权
							result.add(model);		
						}else {
							if(isUserLinkAc) {
								result.add(model);//具有该快捷功能授权的用户
							}
						}
					}
				}else{
					if(linkType.equals("0")) {	//表单
						if((linkUserId.equals(me.getUID()))||isLinkGroupAc) {
							result.add(model);
						}
					}else {//链接
						if(flagList.size()<=0) {	//该快捷功能不具有ac
							if((linkUserId.equals(me.getUID()))||isLinkGroupAc) {
								result.add(model);
							}
						}else {//具有ac权限
							// For example, a personal link owned by another user that has AC
							// entries is shown to a caller without the group grant only when
							// isUserLinkAc is true.
							if((linkUserId.equals(me.getUID()))||isLinkGroupAc||isUserLinkAc) {
								result.add(model);
							}
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取指定用户的最大的顺序索引
	 * @param userId
	 * @return
	 */
	public static int getMaxOrderInder(String userId) {
		int max=0;
		List<XPagesLinkQuicklyFunctionModel> list=loadLinkQuicklyFuncByUserId(userId);
		if(list.size()>0&&list!=null) {
			// The last model has the largest index because the user's list keeps the ascending
			// SORT_ASC order, so indexes 1, 4, 7 give 7. With no models or an empty index the
			// result is 0.
			XPagesLinkQuicklyFunctionModel model=list.get(list.size()-1);
			if(model!=null) {
				String maxIndex=model.getOrderIndex();
				if(!UtilString.isEmpty(maxIndex)) {
					max=Integer.parseInt(maxIndex);
				}
			}
		}
		return max;
	}
	
	/**
	 * 根据分组id和表单id获取指定的快捷功能信息
	 * @param pId
	 * @param navId
	 * @return
	 */
	public static XPagesLinkQuicklyFunctionModel getModelByPidAndNavId(String pId,String navId) {
		List<XPagesLinkQuicklyFunctionModel> list=loadLinkQuicklyFuncByPid(pId);
		if(list.size()>0&&list!=null) {
			for(XPagesLinkQuicklyFunctionModel model:list) {
				// Returns the first model in the group whose ext1 equals navId, or null if there
				// is none. navId must be non-null.
				if((model!=null)&&navId.equals(model.getExt1())) {
					return model;
				}
			}
		}
		return null;
	}
	

	@Override
	protected void load() {
		List<XPagesLinkQuicklyFunctionModel> list= new XPagesLinkQuicklyFuncDao().getAllLinkQuickly();
		for(XPagesLinkQuicklyFunctionModel model:list) {
			String id=model.getId();
	        put(id,model,false);
		}
	    ConsolePrinter.info("[XPages]Cache加载功能快捷链接资源["+list.size()+"个]"+"[成功]");
	}


	public static XPagesLinkQuicklyFunctionCache getCache() {
		return (XPagesLinkQuicklyFunctionCache) CacheManager.getCache(XPagesLinkQuicklyFunctionCache.class);
	}
}
