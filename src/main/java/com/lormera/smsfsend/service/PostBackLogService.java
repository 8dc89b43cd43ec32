/*
 * Defines the event codes used for usage logging, grouped by screen, and three methods that report
 * a column id, a template id or a log code. Each constant's value is the same text as its name
 * except linkman_click, which holds "more_click", so events reported with it or with more_click
 * carry the same code. The interface declares no return values, so a caller gets no result back
 * from a report.
 */
package com.lormera.smsfsend.service;

/**
 * Interface fields are implicitly public, static and final, so the modifiers on the constants
 * change nothing. Any implementing class also inherits these names. Because they are compile-time
 * String constants, their values are inlined into calling classes, so changing a value needs those
 * callers recompiled.
 */
public interface PostBackLogService {
	//-----------页面点击数据回传
	///**首页**/
	public static final String index_click					= "index_click";			//首页基本点击量
	public static final String index_click_selfcontent		= "index_click_selfcontent";//首页点击“自编内容”
	public static final String index_click_holiday			= "index_click_holiday";	//首页点击“重大节日”
	public static final String index_click_hot				= "index_click_hot";		//首页点击“热门及其他”
	public static final String index_click_feedback			= "index_click_feedback";	//首页点击“建议反馈”
	public static final String index_click_transfer			= "index_click_transfer";	//首页点击"定时发送/群发"
	public static final String index_click_sendbox			= "index_click_sendbox";	//首页点击"已发送"
	
	///**栏目相关**/
	public static final String cloumn_holiday_click			= "cloumn_holiday_click";	//“重大节日”点击量
	
	///**设置**/
	public static final String setting_click				= "setting_click";					//基本点击量
	public static final String setting_click_closepush		= "setting_click_closepush";		//关闭签名推送
	public static final String setting_click_openpush		= "setting_click_openpush";			//打开签名推送
	
	///**我的**/
	public static final String more_click					= "more_click";					//基本点击量
	public static final String more_click_tutorial			= "more_click_tutorial";		//新手指南
	public static final String more_click_feedback			= "more_click_feedback";		//建议反馈
	public static final String more_click_recommend			= "more_click_recommend";		//赚积分&推荐短信助手
	public static final String more_click_about				= "more_click_about";			//关于短信助手
	public static final String more_click_wdcf				= "more_click_wdcf";			//我的草稿
	public static final String more_click_lxrcf				= "more_click_lxrcf";			//联系人草拟
	public static final String more_click_qm				= "more_click_qm";				//签名
	public static final String more_click_share				= "more_click_share";			//分享短信内容
	
	///**写短信**/
	public static final String write_click					= "write_click";			//基本点击量
	public static final String write_click_send				= "write_click_send";		//点击发送按钮
	///更多
	public static final String write_click_addlist			= "write_click_addlist";	//群发添加收件人点击
	public static final String write_click_addone			= "write_click_addone";		//选择联系人
	public static final String write_click_wdcf				= "write_click_wdcf";		//我的草稿
	public static final String write_click_lxrcf			= "write_click_lxrcf";		//联系人草拟
	public static final String write_click_cloumn			= "write_click_cloumn";		//短信栏目点击量（每条短信点一次）
	public static final String write_click_qm				= "write_click_qm";			//签名
	
	///**更多面板**/
	public static final String linkman_click				= "more_click";				//基本点击量
	public static final String linkman_click_panel			= "linkman_click_panel";	//点击“+”弹出更多面板
	
	///**底部菜单**/
	public static final String bottom_menu_click			= "bottom_menu_click";		//基本点击量
	public static final String bottom_menu_index			= "bottom_menu_index";		//点击“首页”
	public static final String bottom_menu_sendbox			= "bottom_menu_sendbox";	//点击“发件箱”
	public static final String bottom_menu_write			= "bottom_menu_write";		//点击“写短信”
	public static final String bottom_menu_cloumn			= "bottom_menu_cloumn";		//点击“短信栏目”
	public static final String bottom_menu_more				= "bottom_menu_more";		//点击“更多”
	
	//------------辅助服务数据回传
	///**发送短信**/
	public static final String sms_click					= "sms_click";				//基本点击量
	public static final String sms_click_new				= "sms_click_new";			//点击“新短信”
	public static final String sms_click_delthread			= "sms_click_delthread";	//点击“删除对话”
	public static final String sms_click_autoname_xj		= "sms_click_autoname_xj";	//点击“完善名称-询价”
	public static final String sms_click_autoname_xs		= "sms_click_autoname_xs";	//点击“完善名称-宣誓”
	public static final String sms_click_autoname_zong		= "sms_click_autoname_zong";	//点击“完善名称-自动补全”
	public static final String sms_click_autoname_zdy		= "sms_click_autoname_zdy";	//点击“完善名称-自定义”
	public static final String sms_click_chatitem			= "sms_click_chatitem";		//进入指定聊天
	public static final String sms_click_title				= "sms_click_title";		//通过短信上方对话名称确认是短信助手发送的

	/**
	 * Reports that an SMS column was used; the column id is passed as a String.
	 */
	public void noticeSmsCloumnUsedLog(String id);

	/**
	 * Reports that an SMS template was used; the template id is passed as a String.
	 */
	public void noticeSmsTemplateUsedLog(String id);
	
	/**
	 * Takes one log code as a String, such as the event constants above.
	 */
	public void noticeAopUserLog(String logcode);
}
