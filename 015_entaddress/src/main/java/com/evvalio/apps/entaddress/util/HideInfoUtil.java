/*
 * Masks a user's mobile number or office phone when the user holds one of the roles listed in an
 * app property, choosing the PC or non-PC property by device type. Both getters share
 * getRoleNamesOfUser, which builds "category/role" names from the user's role mappings and main
 * role. The property lists are comma-separated names in that same form, and each is trimmed before
 * matching.
 */
package com.evvalio.apps.entaddress.util;

import com.evvalio.apps.entaddress.constant.EntAddressConstant;
import com.evvalio.bpms.org.cache.RoleCache;
import com.evvalio.bpms.org.model.RoleModel;
import com.evvalio.bpms.org.model.UserMapModel;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.List;

public class HideInfoUtil
{
	/**
	 * 获取可访问的手机号参数
	 * <p>
	 * 根据隐藏手机号的角色配置项，判断用户是否有权限看到手机号;
	 * <br>
	 * 1.若配置项为空则表示不隐藏手机号,返回手机号;
	 * <br>
	 * 2.若手机号长度小于3则不隐藏手机号,返回手机号;
	 * <br>
	 * 3.当前用户的所属角色,或复合角色包含配置中的角色,则隐藏手机号,并返回隐藏部分号码后的手机号;
	 * </p>
	 * @param user 用户model
	 * @param deviceType 设备类型(如pc端,mobile端)
	 */
	public static String getMobile(UserModel user,String deviceType)
	{
		String rolesHideMobile=null;
		// Any device type other than "pc" uses the mobile-side property, and a null deviceType
		// throws here.
		if (deviceType.equals("pc")) {
			rolesHideMobile = SDK.getAppAPI().getProperty(EntAddressConstant.APP_ENTADDRESS, "rolesHideMobileOfPC");
		}else{
			rolesHideMobile = SDK.getAppAPI().getProperty(EntAddressConstant.APP_ENTADDRESS, "rolesHideMobile");
		}
		
		// Masking needs a configured role list and a number of at least three characters, since
		// the first three are kept.
		if((!UtilString.isEmpty(rolesHideMobile)) && (!UtilString.isEmpty(user.getMobile())) && user.getMobile().length() > 2)
		{
			List<String> roles = getRoleNamesOfUser(user);
			if (roles.size() > 0)
			{
				// Example: with the property "Dept/Manager, HR/Staff", a user holding HR/Staff
				// whose mobile is "1234567890" gets "123xxxxxxxx".
				for (String roleName : rolesHideMobile.split(","))
				{
					if (roles.contains(roleName.trim())) {
						// Keeps the first three characters and appends a fixed eight x's, whatever
						// the original length.
						return new StringBuilder(String.valueOf(user.getMobile().substring(0, 3))).append(
								"xxxxxxxx").toString();
					}
				}
			}
		}
		return user.getMobile();
	}
	
	/**
	 * 获取可访问的办公电话参数
	 * <p>
	 * 根据隐藏办公电话的角色配置项，判断用户是否有权限看到办公电话;
	 * <br>
	 * 1.若配置项为空则表示不隐藏办公电话,返回办公电话;
	 * <br>
	 * 2.若办公电话长度小于3则不隐藏办公电话,返回办公电话;
	 * <br>
	 * 3.当前用户的所属角色,或复合角色包含配置中的角色,则隐藏办公电话,并返回隐藏部分号码后的办公电话;
	 * </p>
	 * @param user 用户model
	 * @param deviceType 设备类型(如pc端,mobile端)
	 */
	public static String getOfficeTel(UserModel user,String deviceType)
	{
		String rolesHideOfficeTel=null;
		if (deviceType.equals("pc")) {
			rolesHideOfficeTel = SDK.getAppAPI().getProperty(EntAddressConstant.APP_ENTADDRESS, "rolesHideOfficeTelOfPC");
		}else{
			rolesHideOfficeTel = SDK.getAppAPI().getProperty(EntAddressConstant.APP_ENTADDRESS, "rolesHideOfficeTel");
		}
		
		// Same rule as for the mobile number but with the office-phone properties, and the mask
		// appends six x's instead of eight.
		if((!UtilString.isEmpty(rolesHideOfficeTel)) && (!UtilString.isEmpty(user.getOfficeTel())) && user.getOfficeTel().length()>2){
			List<String> roles = getRoleNamesOfUser(user);
			if (roles.size() > 0)
			{
				for (String roleName : rolesHideOfficeTel.split(","))
				{
					if (roles.contains(roleName.trim())) {
						return new StringBuilder(String.valueOf(user.getOfficeTel().substring(0, 3))).append(
								"xxxxxx").toString();
					}
				}
			}
		}
		return user.getOfficeTel();
	}
	
	/**
	 * 获取用户的兼任角色及主角色全称列表,格式为"分类名/角色名"
	 * @param user 用户model
	 * @return 角色全称列表
	 */
	private static List<String> getRoleNamesOfUser(UserModel user)
	{
		// Names come first from each of the user's role mappings, then from the main role. Role
		// ids missing from the cache are skipped, and duplicate names are kept.
		List<String> roles = new ArrayList<String>();
		List<UserMapModel> usermaps = SDK.getORGAPI().getUserMaps(user.getUID());
		for (UserMapModel userMap : usermaps)
		{
			RoleModel roleModel = RoleCache.getModel(userMap.getRoleId());
			if (roleModel != null)
			{
				String fullName = new StringBuilder(String.valueOf(roleModel.getCategoryName())).append("/")
						.append(roleModel.getName()).toString();
				roles.add(fullName);
			}
		}
		RoleModel roleModel = RoleCache.getModel(user.getRoleId());
		if (roleModel != null)
		{
			String fullName = new StringBuilder(String.valueOf(roleModel.getCategoryName())).append("/")
					.append(roleModel.getName()).toString();
			roles.add(fullName);
		}
		return roles;
	}
}
