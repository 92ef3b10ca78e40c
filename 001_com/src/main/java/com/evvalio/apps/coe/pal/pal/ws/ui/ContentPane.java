/*
 * Produces HTML fragments for card-style list items by substituting $name$-style placeholders in
 * fixed markup. It also builds the button groups that callers pass in as the btnGroup argument.
 * The seven-argument getPane reuses a markup string cached in a static field on first use, while
 * the eight-argument form and the user card rebuild their markup on every call. Values are
 * inserted verbatim into attributes and text.
 */
package com.evvalio.apps.coe.pal.pal.ws.ui;

import com.evvalio.apps.coe.pal.pal.ws.model.CoeWorkSpaceModel;
import com.evvalio.apps.coe.pal.team.user.model.CoeUserModel;
import com.evvalio.i18n.I18nRes;

public class ContentPane {

	/**
	 * An empty string signals that the shared markup has not been built yet.
	 */
	private static  String template="";
	
	/**
	 * Builds the card markup with seven distinct placeholders and stores it in template for reuse.
	 */
	public static void getPane(){
		StringBuffer sb= new StringBuffer();
		sb.append("<li $attr$ >");
		sb.append("\t<span class=\"entity\">");
		sb.append("\t$rightTopContainer$");
		sb.append("\t<div awsui-qtip='$divTitle$'   style='min-width:158px;'> ");
		sb.append("\t\t<img  src='$imgUrl$' style='height:120px'/>");
		sb.append("\t</div>");
		sb.append("\t<ul class=\"affiliate\">");
		sb.append("\t\t<li class=\"title\" style=\"text-overflow: ellipsis; white-space: nowrap; overflow: hidden;\" awsui-qtip=\"$name$\">$name$</li>");
		sb.append("\t\t<li class=\"attr\">");
		sb.append("\t\t\t<span>$desc$</span>");
		sb.append("\t\t</li>");
		sb.append("\t\t<li class=\"icons\">");
		sb.append("\t\t\t$btnGroup$");
		sb.append("       </li>");
		sb.append("   </ul>");
		sb.append("   </span>");
		sb.append("</li>");
	
	    template = sb.toString();
	    	
	}
	
			
		public static String getPane(String rightTopContainer, String divTitle,String customAttr, String imgUrl, String name, String desc,String btnGroup){
		
		// The markup is built lazily on the first call, and later calls reuse the cached string.
		if(template.length() == 0) {
			getPane();
		}
		
		// Strings are immutable, so the substitutions below leave the cached markup untouched.
		// Order matters, because a value inserted earlier that contains a later token such as
		// $desc$ will itself be replaced.
		String temp = template;
		
		//右上角容器
		temp=replace(temp,"$rightTopContainer$",rightTopContainer);
		
		// $name$ occurs twice in the markup, as a tooltip and as text, and replace fills both
		// occurrences.
		temp=replace(temp,"$divTitle$",divTitle);
		
		//自定义属性
		temp=replace(temp,"$attr$",customAttr);
		
		//model图片
		temp=replace(temp,"$imgUrl$",imgUrl);
		
		//model标题名称
		temp=replace(temp,"$name$",name);
		
		//模型描述
		temp=replace(temp,"$desc$",desc);
		
		//按纽级
		temp=replace(temp,"$btnGroup$",btnGroup);
		
		
		return temp;
		
		
	}
	
	
			
		/**
		 * This variant builds its markup on each call without caching it. The title's tooltip
		 * takes the warning text instead of the name, and $warning$ is substituted last.
		 */
		public static String getPane(String rightTopContainer, String divTitle,String customAttr, String imgUrl, String name, String desc,String btnGroup,String warning){
		
			
	    StringBuffer sb= new StringBuffer();
		sb.append("<li $attr$ >");
		sb.append("\t<span class=\"entity\">");
		sb.append("\t$rightTopContainer$");
		sb.append("\t<div awsui-qtip='$divTitle$'   style='min-width:158px;'> ");
		sb.append("\t\t<img  src='$imgUrl$' style='height:120px'/>");
		sb.append("\t</div>");
		sb.append("\t<ul class=\"affiliate\">");
		sb.append("\t\t<li class=\"title\" style=\"text-overflow: ellipsis; white-space: nowrap; overflow: hidden;\" awsui-qtip=\"$warning$\">$name$</li>");
		sb.append("\t\t<li class=\"attr\">");
		sb.append("\t\t\t<span>$desc$</span>");
		sb.append("\t\t</li>");
		sb.append("\t\t<li class=\"icons\">");
		sb.append("\t\t\t$btnGroup$");
		sb.append("       </li>");
		sb.append("   </ul>");
		sb.append("   </span>");
		sb.append("</li>");
	
		String temp=sb.toString();
		
		//右上角容器
		temp=replace(temp,"$rightTopContainer$",rightTopContainer);
		
		temp=replace(temp,"$divTitle$",divTitle);
		
		//自定义属性
		temp=replace(temp,"$attr$",customAttr);
		
		//model图片
		temp=replace(temp,"$imgUrl$",imgUrl);
		
		//model标题名称
		temp=replace(temp,"$name$",name);
		
		//模型描述
		temp=replace(temp,"$desc$",desc);
		
		//按纽级
		temp=replace(temp,"$btnGroup$",btnGroup);
		
		//告警
		temp=replace(temp,"$warning$",warning);
		
		
		return temp;
		
		
	} 
		
		
		
		/**
		 * String.replace matches the key literally rather than as a regex, so the $ signs need no
		 * escaping. It replaces every occurrence, and a null value throws a NullPointerException.
		 */
		private static String replace(String temp,String key,String value){
			return temp.replace(key, value);
			
			
		}
			
	
	
	/**
	 * 创建应用空间的按钮组
	 * @param model
	 * @param lang
	 * @param sid
	 * @return
	 */

	public static String createWorkSpaceBtnGroup(CoeWorkSpaceModel model,String lang,String sid){
		// A state of 1 gives the start icon and passes 0 to stopCoeWorkSpace. Any other state
		// gives the pause icon and passes 1.
		String myStateStr = "";
    	String icon = "";
    	int myState = 0;//判断应用空间是否在使用中
    	if(model.getWsState()==1){
    		myStateStr = "启用";
    		icon = "start.png";
    		myState=0;
    	}else{
    		myStateStr = "停用";
    		icon = "pause.png";
    		myState=1;
    	}
    	StringBuffer btnList = new StringBuffer();
		
	    // Each button calls cancelEventBubble after its action, so clicking a button does not also
	    // trigger the card's own handlers.
	    btnList.append("<div>");
	    //设置按钮
	    	btnList.append("<span onclick=\'openCreateDialog(" + "\""+ model.getUUId()+ "\",\""+sid+ "\")" +";cancelEventBubble(event);" + "\'" + " class='processBtn'>").append("<img  src='../apps/com.evvalio.apps.coe.pal/img/icon/update.png' title='"+I18nRes.findValue("com.evvalio.apps.coe.pal",lang, "设置") +"'/>").append("</span>");
	   //禁用/启用按钮
	    	btnList.append("<span onclick=\'stopCoeWorkSpace(" + "\""+ model.getUUId()+ "\",\""+ myState+"\")" +";cancelEventBubble(event);" + "\'" + " class='processBtn'>").append("<img  src='../apps/com.evvalio.apps.coe.pal/img/icon/" + icon + "' title='"+I18nRes.findValue("com.evvalio.apps.coe.pal",lang, myStateStr) +"'/>").append("</span>");
	   //删除按钮
	    	if(model.getWsState()==1) {//状态为0时候就不显示删除按钮（目前是停用功能）
		    	// The delete button appears only when the state is 1, and it passes both the
		    	// workspace id and the latest version id.
		    	btnList.append("<span onclick=\'delCoeWorkSpace(" + "\""+ model.getUUId()+ "\",\""+model.getWsVersionUuid()+"\")" +";cancelEventBubble(event);" + "\'" + " class='processBtn'>").append("<img  src='../apps/com.evvalio.apps.coe.pal/img/icon/delete.png' title='"+I18nRes.findValue("com.evvalio.apps.coe.pal",lang,"删除") +"'/>").append("</span>");
	    	}
	    
       btnList.append("</div>");
       
        return btnList.toString();
	}
	
	/**
	 * 用户卡片
	 * @param divTitle
	 * @param liId
	 * @param customAttr
	 * @param imgUrl
	 * @param name
	 * @param desc
	 * @param btnGroup
	 * @return
	 */
	public static String getCoeUserPane(String divTitle,String liId , String customAttr, String imgUrl, String name, String desc,String btnGroup){
		// The row id li+liId and the name cell id name+liId are joined in directly rather than
		// through placeholders. For example, a liId of 7 gives li7 and name7.
		StringBuffer temp = new StringBuffer();
		temp.append("<li id=\'li"+liId+"\'>");
		temp.append("\t<span class=\"entity\">");
		temp.append("\t<div title=\'$divTitle$\'"  +"  $attr$ "+ " style='vertical-align:middle;'>"  );
		temp.append("\t\t<img style='width:130px;height:130px;' src='$imgUrl$'/>"  );
		temp.append("\t</div>"  );
		temp.append("\t<ul class=\"affiliate\">");
		temp.append("\t\t<li class=\"title\" id=\'name"+liId+ "\' >" + "<span style='height:18px; display:block;overflow: hidden;'>" + "$name$</span></li>");
		temp.append("\t\t<li class=\"attr\">");
		temp.append("\t\t\t<span>$desc$</span>");
		temp.append("\t\t</li>");
		temp.append("\t\t<li class=\"icons\">");
		temp.append("\t\t\t$btnGroup$");
		temp.append("</li>"  );
		temp.append("</ul>");
		String pane = temp.toString();
		pane=replace(pane,"$divTitle$",divTitle);//卡片悬浮显示title内容
		pane=replace(pane,"$attr$",customAttr);//自定义属性
		pane=replace(pane,"$imgUrl$",imgUrl);//卡片图片
		pane=replace(pane,"$name$",name);//卡片名
		pane=replace(pane,"$desc$",desc);//卡片描述
		pane=replace(pane,"$btnGroup$",btnGroup);//卡片按钮组
				
		return pane;
	}
	/**
	 * 创建用户卡片的按钮组
	 * @param sid
	 * @param model
	 * @param lang
	 * @param currentUserId
	 * @return
	 */
	public static String createCoeUserMainBtnGroup(String sid,CoeUserModel model,String lang,String currentUserId){

    	StringBuffer btnList = new StringBuffer();
	    btnList.append("<div>");
	    // No buttons are added for the admin user or for the user who is currently signed in, so
	    // their cards get an empty div.
	    if(!"admin".equals(model.getUserId())
					&& !(model.getUserId()).equals(currentUserId)) { //admin和当前用户不能操作
		       // The delete button receives only the record id, while the edit button receives the
		       // session id and the record id.
		       btnList.append("<span onclick=\"delCoeUser(\'"+model.getId()+"\')\"  class='processBtn'>").append("<img  src='../apps/com.evvalio.apps.coe.pal/img/icon/delete.png' title='"+I18nRes.findValue("com.evvalio.apps.coe.pal",lang,"删除") +"'/>").append("</span>");   
		       btnList.append("<span onclick=\"editCoeUser(\'"+sid+"\',\'"+model.getId()+"\')\"  class='processBtn'>").append("<img  src='../apps/com.evvalio.apps.coe.pal/img/icon/update.png' title='"+I18nRes.findValue("com.evvalio.apps.coe.pal",lang,"编辑") +"'/>").append("</span>");
	    }
		btnList.append("</div>");
       
        return btnList.toString();
	}              
	

	public static void main(String[] args) {

	}

}
