/*
 * Declares access to SMS columns and templates, both local and from a server; each server call
 * takes a map of request parameters, and template lists are fetched by column type and page
 * number.
 */
package com.lormera.smsfsend.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface SmsRecommendService {
	//用于判断是否获取下一页数
	public static final int pagesize = 20;
	//获取本地短信栏目
	public ArrayList<HashMap<String, String>> getSMSColumnList();
	//获取服务器短信栏目
	public List<HashMap<String, String>> getServerSMSColumnList(HashMap<String,String> hm);
	//获取服务器栏目短信模板
	public HashMap<String, Object> getServerSMSTemplateList(String type, int page, HashMap<String,String> hm);
	//获取指定短信模板
	public HashMap<String, String> getServerSMSTemplate(String templateID, HashMap<String,String> hm);
	//获取分享内容获取分享地址
	public HashMap<String, String> getShareContent(HashMap<String,String> hm);
}
