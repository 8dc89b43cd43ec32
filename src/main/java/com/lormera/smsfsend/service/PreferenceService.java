/*
 * Declares string-keyed settings storage: three key names, a getter that takes a caller-supplied
 * default, and an update that adds the key when absent and reports success as a boolean.
 */
package com.lormera.smsfsend.service;

public interface PreferenceService {
	public static final String SETTING_SWITCH = "setting_switch";//签名推送开关
	public static final String SMS_COLUMN_TIME = "sms_column_time";//短信栏目存储最新时间
	public static final String IS_SHOW_PAO = "is_show_pao";//判断是否显示冒泡
	
	//获取某个参数的值,默认为空
	public String getValue(String k,String defaultValue);
	
	//更新某个参数的值,存在则更新,不存在添加
	public boolean updateValue(String k,String v);
}
