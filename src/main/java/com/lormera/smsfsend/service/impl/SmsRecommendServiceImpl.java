/*
 * Fetches SMS category columns, message templates and a share text from a REST server through a
 * JSON RestTemplate, flattening each nested JSON response into string maps under fixed keys. On
 * network failure the server* methods write errorcode -13 and a message into the caller's
 * out_error_holder and return null, while a ClassCastException from an unexpected response shape
 * yields an empty collection. Category columns are also cached in memory and persisted through
 * DataService, and getServerSMSColumnList serves that stored copy when the holder carries a
 * no_conect key. One shared instance comes from a holder class, and each getInstance(Context) call
 * replaces its Context.
 */
package com.lormera.smsfsend.service.impl;

import android.content.Context;
import android.util.Log;

import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.service.SmsRecommendService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.web.client.RestTemplate;

public class SmsRecommendServiceImpl implements SmsRecommendService {
	private static final String TAG = SmsRecommendServiceImpl.class.getName();
	/**
	 * The {page}/{pagesize}, {cid} and {id} placeholders are filled positionally, in order, from
	 * the extra getForObject arguments.
	 */
	private static String url_get_sms_column_list = "http://sms-service.example/jieriduanxin_rest/rest/jieriduanxin/categoryRest/queryInPage/{page}/{pagesize}.json";
	private static String url_get_sms_template_list = "http://sms-service.example/jieriduanxin_rest/rest/jieriduanxin/messageRest/queryByCid/{cid}/{page}/{pagesize}.json";
	private static String url_get_sms_template = "http://sms-service.example/jieriduanxin_rest/rest/jieriduanxin/messageRest/queryById/{id}.json";	
	private static String url_get_share_content = "http://sms-service.example/jieriduanxin_rest/rest/jieriduanxin/keyvalue/queryByKey/share_key.json";
	
	private Context context = null;
	
	/**
	 * Page size sent with every template-list request; the column requests instead ask for page 1
	 * with 200 entries.
	 */
	private static int sms_template_page_size = 20;
	private RestTemplate rt = null;
	/**
	 * In-memory copy of the last fully parsed column list; once set, getServerSMSColumnList
	 * returns it without a network call for the life of the singleton.
	 */
	private List<HashMap<String, String>> SMSColumnListResult = null;
	
	
	private SmsRecommendServiceImpl() {
		super();
		// One RestTemplate is built here and shared by all server* methods; getSMSColumnList
		// builds its own.
		rt = HttpRestFactory.getRestTemplate(HttpRestFactory.JSON_RESTTEMPLATE);
	}
	private void setContext(Context context){
		this.context = context;
	}

	
	@Override
	public List<HashMap<String, String>> getServerSMSColumnList(
			HashMap<String, String> out_error_holder) {
		List<HashMap<String, String>> result = null;
		// Offline path: the presence of a no_conect key, whatever its value, makes the method use
		// the list stored by DataService. A non-empty stored list is returned; an empty or null
		// one returns null without trying the network; an exception here falls through to the
		// cache and network steps.
		if(out_error_holder != null && out_error_holder.containsKey("no_conect")){
			try{
				result = DataService.getSmsColumnList(context);
				if(result != null && !result.isEmpty()){
					return result;
				}
				return null;
			}catch(Exception e){
				Log.e(TAG, "" + e);
			}
		}
		
		// Checked after the offline branch, so a no_conect caller gets the stored copy, or null,
		// even when this cache is filled.
		if(this.SMSColumnListResult != null){
			return this.SMSColumnListResult;
		}
		
		ArrayList<HashMap<String, String>> _sMSColumnListResult = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String, Object>> _sMSColumnList = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> tempResult = new HashMap<String,Object>();
		
		String url = SmsRecommendServiceImpl.url_get_sms_column_list;
		try{
			// The trailing 1 and 200 fill {page} and {pagesize}; nested values below are cast
			// directly, so an unexpected JSON shape raises ClassCastException, handled in the
			// catch.
			tempResult = rt.getForObject(url, tempResult.getClass(),1,200);
			// Expected shape is result.categories.category, a list of objects; if any level is
			// missing, nothing is cached or saved and null is returned.
			if(tempResult.containsKey("result")){
				HashMap<String, Object> categories = (HashMap<String, Object>)tempResult.get("result");
				if(categories.containsKey("categories")){
					HashMap<String, Object> categorie = (HashMap<String, Object>)categories.get("categories");
					if(categorie.containsKey("category")){
						_sMSColumnList = (ArrayList<HashMap<String, Object>>)categorie.get("category");
						for(HashMap<String, Object> item : _sMSColumnList){
							// Missing start or end become "", so the date fields are empty
							// strings; any other missing field goes through String.valueOf and
							// becomes the text "null".
							if(!item.containsKey("start"))
								item.put("start", "");
							if(!item.containsKey("end"))
								item.put("end", "");
							HashMap<String, String> column_map = new HashMap<String, String>();
							column_map.put("column_name", String.valueOf(item.get("name")));
							column_map.put("column_label", String.valueOf(item.get("describe")));
							column_map.put("column_server_id",String.valueOf(item.get("id")));
							column_map.put("column_date", String.valueOf(item.get("start")).trim());
							column_map.put("column_date_end", String.valueOf(item.get("end")).trim());
							column_map.put("column_is_hot",String.valueOf(item.get("is_hot")));
							column_map.put("column_is_holiday", String.valueOf(item.get("is_holiday")));
							column_map.put("column_is_new", String.valueOf(item.get("is_new")));
							_sMSColumnListResult.add(column_map);
						}
						// Cached and persisted only after the whole list is built, so an exception
						// inside the loop leaves both the cache and the stored copy untouched.
						this.SMSColumnListResult = _sMSColumnListResult;
						//存到本地库中
						DataService.saveSMSColumnList(_sMSColumnListResult, context);
						
						result = _sMSColumnListResult;
					}
				}
			}
		}catch(Exception e){
			Log.e(TAG, ""+e);
			// The exception is classified by its text: a ClassCastException returns an empty list
			// and leaves the holder unchanged; anything else records errorcode -13 and returns
			// null.
			if(e.toString().contains("java.lang.ClassCastException")){
				return new ArrayList<HashMap<String, String>>();
			}else{
				if(out_error_holder != null){
					out_error_holder.put("errorcode", "-13");
					out_error_holder.put("errormessage", "网络连接异常！");
				}
			}
		}
		return result;
	}
	
	/**
	 * 获取 远程 短信栏目数据
	 */
	@Override
	public ArrayList<HashMap<String, String>> getSMSColumnList(){
		// Same request and field mapping as getServerSMSColumnList, but with no offline source,
		// cache, persistence or error reporting; it also copies an optional hot field to
		// column_hot.
		ArrayList<HashMap<String, String>> _sMSColumnListResult = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String, Object>> _sMSColumnList = new ArrayList<HashMap<String,Object>>();
		HashMap<String, Object> tempResult = new HashMap<String,Object>();
		
		RestTemplate rt = HttpRestFactory.getRestTemplate(HttpRestFactory.JSON_RESTTEMPLATE);
		try{
			String url = SmsRecommendServiceImpl.url_get_sms_column_list;
			tempResult = rt.getForObject(url, tempResult.getClass(),1,200);
			if(tempResult.containsKey("result")){
				HashMap<String, Object> categories = (HashMap<String, Object>)tempResult.get("result");
				if(categories.containsKey("categories")){
					HashMap<String, Object> categorie = (HashMap<String, Object>)categories.get("categories");
					if(categorie.containsKey("category")){
						_sMSColumnList = (ArrayList<HashMap<String, Object>>)categorie.get("category");
						for(HashMap<String, Object> item : _sMSColumnList){
							if(!item.containsKey("start"))
								item.put("start", "");
							if(!item.containsKey("end"))
								item.put("end", "");
							HashMap<String, String> column_map = new HashMap<String, String>();
							column_map.put("column_name", String.valueOf(item.get("name")));
							column_map.put("column_label", String.valueOf(item.get("describe")));
							column_map.put("column_server_id",String.valueOf(item.get("id")));
							column_map.put("column_date", String.valueOf(item.get("start")).trim());
							column_map.put("column_date_end", String.valueOf(item.get("end")).trim());
							column_map.put("column_is_hot",String.valueOf(item.get("is_hot")));
							column_map.put("column_is_holiday", String.valueOf(item.get("is_holiday")));
							column_map.put("column_is_new", String.valueOf(item.get("is_new")));
							if(item.containsKey("hot")){
								column_map.put("column_hot", String.valueOf(item.get("hot")));
							}
							_sMSColumnListResult.add(column_map);
						}
					}
				}
			}
		}catch(Exception e){
			
		}
		// Every exception is swallowed, so on failure the caller gets an empty list, or the
		// entries mapped before an exception raised inside the loop.
		return _sMSColumnListResult;
	}

	
	
	/**
	 * 根据栏目的服务器ID获取该栏目下的SMSTemplateList
	 * result = {data=ArrayList<HashMap<String,String>>, page=int, count=int]
	 * 当网络异常或没有数据时，返回null
	 */
	@Override
	public HashMap<String, Object> getServerSMSTemplateList(
			String column_server_id, int startpage,
			HashMap<String, String> out_error_holder) {
		String url = SmsRecommendServiceImpl.url_get_sms_template_list;
		HashMap<String, Object> result = new HashMap<String,Object>();
		HashMap<String, Object> tempResult = new HashMap<String,Object>();
		try{
			// Page number and page size are sent as strings; with startpage 2 the request asks for
			// page 2, of 20 templates, in column column_server_id.
			tempResult = rt.getForObject(url, tempResult.getClass(), column_server_id, "" + startpage, "" + sms_template_page_size);
			if(tempResult.containsKey("result")){
				tempResult = (HashMap<String, Object>)tempResult.get("result");
				if(tempResult.containsKey("messages")){
					// count and page are copied before the messages are examined, but they are
					// dropped when the message list is missing or empty, because result then
					// becomes null.
					result.put("count", tempResult.get("count"));
					result.put("page", tempResult.get("page"));
					tempResult = (HashMap<String, Object>)tempResult.get("messages");
					if(tempResult.containsKey("message")){
						ArrayList<HashMap<String, Object>> _templateList = (ArrayList<HashMap<String, Object>>)tempResult.get("message");
						// An empty page is treated like missing data, giving null rather than a
						// map with an empty data list.
						if(!_templateList.isEmpty()){
							ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String,String>>();
							for(HashMap<String, Object> item : _templateList){
								HashMap<String, String> sms_template = new HashMap<String, String>();
								// Concatenation with "" turns an absent field into the string
								// "null".
								sms_template.put("template_server_id", "" + item.get("id"));
								sms_template.put("template_content", "" + item.get("content"));
								sms_template.put("template_power_of_hot", "" + item.get("hot"));
								sms_template.put("column_server_id", ""+item.get("cid"));
								data.add(sms_template);
							}
							result.put("data", data);
						}else{
							result = null;
						}
					}else{
						result = null;
					}
				}else{
					result = null;
				}
			}else{
				result = null;
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
			// Same text-based split as the column list: a cast failure gives an empty map, and any
			// other error gives null plus errorcode -13.
			if(e.toString().contains("java.lang.ClassCastException")){
				return new HashMap<String, Object>();
			}else{
				result = null;
				if(out_error_holder != null){
					out_error_holder.put("errorcode", "-13");
					out_error_holder.put("errormessage", "网络连接异常！");
				}
			}
		}
		return result;
	}

	/**
	 * 根据短信的服务器ID获取短信模板
	 * sms_template = {template_server_id="", template_content="",template_power_of_hot="", column_server_id=""}
	 * 当网络异常或没有数据时，返回null
	 */
	@Override
	public HashMap<String, String> getServerSMSTemplate(
			String template_server_id, HashMap<String, String> out_error_holder) {
		String url = SmsRecommendServiceImpl.url_get_sms_template;
		HashMap<String, String> sms_template = null;
		HashMap<String, Object> tempResult = new HashMap<String,Object>();
		try{
			tempResult = rt.getForObject(url, tempResult.getClass(), template_server_id);
			// The single-template response carries message at the top level, not under result as
			// the list responses do.
			if(tempResult.containsKey("message")){
				tempResult = (HashMap<String, Object>)tempResult.get("message");
				sms_template = new HashMap<String, String>();
				sms_template.put("template_server_id", "" + tempResult.get("id"));
				sms_template.put("template_content", "" + tempResult.get("content"));
				sms_template.put("template_power_of_hot", "" + tempResult.get("hot"));
				sms_template.put("column_server_id", "" + tempResult.get("cid"));
			}else{
				sms_template = null;
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
			if(e.toString().contains("java.lang.ClassCastException")){
				return new HashMap<String, String>();
			}else{
				sms_template = null;
				if(out_error_holder != null){
					out_error_holder.put("errorcode", "-13");
					out_error_holder.put("errormessage", "网络连接异常！");
				}
			}
		}
		return sms_template;
	}

	

	/**
	 * SmsRecommendServiceImpl 单实例
	 *
	 */
	private static class SingleHolder{
		/**
		 * Built when SingleHolder is first referenced; the private constructor creates the shared
		 * RestTemplate at that point.
		 */
		private static SmsRecommendServiceImpl objsingle = new SmsRecommendServiceImpl();
		static void setContext(Context context){
			objsingle.setContext(context);
		}
	}
	
	public static SmsRecommendServiceImpl getInstance(Context context){
		// Replaces the Context on every call; the DataService calls in getServerSMSColumnList use
		// whichever Context was set last.
		SingleHolder.setContext(context);
		return SingleHolder.objsingle;
	}
	
	public static SmsRecommendServiceImpl getInstance(){
		// Leaves the Context as it is, which is null if getInstance(Context) was never called.
		return SingleHolder.objsingle;
	}


	@Override
	public HashMap<String, String> getShareContent(
			HashMap<String, String> out_error_holder) {
		String url = SmsRecommendServiceImpl.url_get_share_content;
		HashMap<String, String> share_content = null;
		HashMap<String, Object> tempResult = new HashMap<String,Object>();
		try{
			// The share URL has no placeholders, so no URI variables are passed; the text under
			// result.keyvalue.value is returned under share_content_key.
			tempResult = rt.getForObject(url, tempResult.getClass());
			Log.e(TAG, tempResult.toString());
			if(tempResult.containsKey("result")){
				tempResult = (HashMap<String, Object>)tempResult.get("result");
				if(tempResult.containsKey("keyvalue")){
					tempResult = (HashMap<String, Object>)tempResult.get("keyvalue");
					Log.e(TAG,tempResult.toString());
					share_content = new HashMap<String, String>();
					share_content.put("share_content_key", "" + tempResult.get("value"));
					Log.e(TAG, share_content.toString());
					return share_content;
				}
			}
			if(tempResult.containsKey("result")){
				Log.e(TAG, "2" +tempResult.toString());
			}
		}catch(Exception e){
			Log.e(TAG, e.toString());
			if(e.toString().contains("java.lang.ClassCastException")){
				return new HashMap<String, String>();
			}else{
				share_content = null;
				if(out_error_holder != null){
					out_error_holder.put("errorcode", "-13");
					out_error_holder.put("errormessage", "网络连接异常！");
				}
			}
		}
		// Reached with null when result or keyvalue is absent, or after an exception other than a
		// ClassCastException.
		return share_content;
	}
	
}
