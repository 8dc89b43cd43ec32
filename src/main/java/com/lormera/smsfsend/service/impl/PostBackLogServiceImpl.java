/*
 * Sends usage log events to a remote REST endpoint as HTTP GET requests, through one shared
 * instance. Each notice method checks for a connected network on the caller's thread, then runs an
 * AsyncTask that fills the URL placeholders from getParams and logs the parsed reply. Device
 * values are looked up on first use and cached in fields, with the literal string "null" used for
 * anything unavailable. The Context must be supplied through getInstance(Context) before any
 * notice call.
 */
package com.lormera.smsfsend.service.impl;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.lormera.smsfsend.service.PostBackLogService;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;

import org.springframework.web.client.RestTemplate;

public class PostBackLogServiceImpl implements PostBackLogService{
	private String TAG= PostBackLogServiceImpl.class.getName();
	private Context context= null;
	private RestTemplate rt = null;
	String url = "http://www.logserver.example/jieriduanxin_rest/rest/jieriduanxin/logging/log/{ip}/{adid}/{auid}/{asid}/{aop}/{asv}/{asm}/{af}/{abt}/{bn}/{bid}/{pn}/{pid}/{mv}.json";
	private String ip = null;
	private String adid = null;
	private String auid = null;
	private String asid = null;
	private String asm = "Android";
	private String af = "phone";
	private String asv = Build.VERSION.SDK+"-"+Build.VERSION.RELEASE;
	private String abt = "null";
	private String bn = "null";
	private String pn = "null";
	private String mv = null;
	private ConnectivityManager connectivity = null;
	
	private PostBackLogServiceImpl(){
		rt = HttpRestFactory.getRestTemplate(HttpRestFactory.JSON_RESTTEMPLATE);
		
	}
	
	private void setContext(Context context){
		this.context = context;
	}
	
	/**
	 * Returns and caches the first non-loopback address found across all interfaces. When there is
	 * none, or enumeration throws, it returns "null" without caching, so the next call searches
	 * again.
	 */
	private String getIp(){
		
		if(ip!=null){
			return ip;
		}
		
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
			    NetworkInterface intf = en.nextElement();
			    for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
			        InetAddress inetAddress = enumIpAddr.nextElement();
			        if (!inetAddress.isLoopbackAddress()) {
			        	ip = inetAddress.getHostAddress();
			        	return ip;
			        }
			    }
			}
		}catch(Exception e){
			Log.e(TAG, ""+e);
		}
		
		return "null";
	}
	
	private String getAdid(){
		
		if(adid==null){
			adid=Build.MODEL;
		}
		
		if(adid==null){
			return "null";
		}
		
		return adid;
	}
	
	/**
	 * Reads the ANDROID_ID setting through the context, so a Context must be set first. A null
	 * result is not cached and is looked up again next time.
	 */
	private String getAuid(){
		if(auid==null){
			auid=Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID); 
		}
		
		if(auid==null){
			return "null";
		}
		
		return auid;
	}
	
	/**
	 * The timestamp of the first call is kept, so every log from this instance carries the same
	 * asid for its lifetime.
	 */
	private String getAsid(){
		if(asid==null){
			asid=String.valueOf(System.currentTimeMillis());
		}
		if(asid==null){
			asid = "null";
		}
		
		return asid;
	}
	
	/**
	 * Stores the app's versionCode as a string, so 12 becomes "12". If the package lookup throws,
	 * "null" is returned and the lookup repeats next call.
	 */
	private String getMv(){
		if(mv==null){
			String pName = context.getPackageName();
			try {
				PackageInfo pinfo = context.getPackageManager().getPackageInfo(pName,PackageManager.GET_CONFIGURATIONS);
				mv=""+pinfo.versionCode;
			} catch (Exception e) {
				Log.e(TAG, ""+e);
			}
		}
		
		if(mv==null){
			return "null";
		}
		
		return mv;
	}
	
	/**
	 * Builds one map entry per placeholder in url. For example, noticeSmsTemplateUsedLog("42")
	 * yields bid "null", pid "42" and aop "click".
	 */
	private HashMap<String, String> getParams(String cloumn_server_id, String template_server_id, String aop){
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("ip", getIp());
		params.put("adid", getAdid());
		params.put("auid", getAuid());
		params.put("asid", getAsid());
		params.put("aop", aop);
		params.put("asv", asv);
		params.put("asm", asm);
		params.put("af", af);
		params.put("abt", abt);
		params.put("bn", bn);
		params.put("bid", cloumn_server_id);
		params.put("pn", pn);
		params.put("pid", template_server_id);
		params.put("mv", getMv());
		return params;
	}
	
	/**
	 * Caches the ConnectivityManager and returns true as soon as any reported network is
	 * connected. With no manager or no networks, it returns false.
	 */
	private boolean isConnectNetOk(){
		if(connectivity==null){
			connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		if(connectivity!=null){
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if(info!=null){
				for(int i=0;i<info.length;i++){
					if(info[i].isConnected()){
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * When the network check fails, nothing is sent or queued. The GET runs in the background and
	 * its JSON body is parsed into a HashMap only to be logged. Any exception is logged rather
	 * than passed to the caller.
	 */
	@Override
	public void noticeSmsTemplateUsedLog(final String template_server_id) {
		final String method_name = "noticeSmsTemplateUsedLog";
		if(isConnectNetOk()){
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					try{
						HashMap<String, Object> result = new HashMap<String, Object>();
						HashMap<String, Object> response = rt.getForObject(url, result.getClass(),
								getParams("null", template_server_id, "click"));
						Log.i(TAG, method_name+":" + response);
					}catch (Exception e) {
						Log.e(TAG, ""+e);
					}
					return null;
				}
			}.execute();
		}
	}
	
	
	/**
	 * Same flow, with the id sent as bid and pid left as "null".
	 */
	@Override
	public void noticeSmsCloumnUsedLog(final String cloumn_server_id) {
		final String method_name = "noticeSmsCloumnUsedLog";
		if(isConnectNetOk()){
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					try{
						HashMap<String, Object> result = new HashMap<String, Object>();
						
						HashMap<String, Object> response = rt.getForObject(url, result.getClass(),
								getParams(cloumn_server_id, "null", "click"));
						Log.i(TAG, method_name+":" + response);
					}catch (Exception e) {
						Log.e(TAG, ""+e);
					}
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Same flow, with the given string sent as aop and both ids as "null".
	 */
	@Override
	public void noticeAopUserLog(final String useAop) {
		final String method_name = "noticeAopUserLog";
		if(isConnectNetOk()){
			new AsyncTask<Void, Void, Void>(){
				@Override
				protected Void doInBackground(Void... params) {
					try{
						HashMap<String, Object> result = new HashMap<String, Object>();
						
						HashMap<String, Object> response = rt.getForObject(url, result.getClass(),
								getParams("null", "null", useAop));
						Log.i(TAG, method_name+":" + response);
					}catch (Exception e) {
						Log.e(TAG, ""+e);
					}
					return null;
				}
			}.execute();
		}
	}
	
	/**
	 * Replaces the context on the shared instance at each call, so the latest Context passed is
	 * used by later lookups.
	 */
	public static PostBackLogServiceImpl getInstance(Context context){
		SingleHolder.setContext(context);
		return SingleHolder.objsingle;
	}
	
	public static PostBackLogServiceImpl getInstance(){
		return SingleHolder.objsingle;
	}
	
	/**
	 * The JVM initializes this holder once, on the first getInstance call, so one instance is
	 * created lazily without explicit locking.
	 */
	private static class SingleHolder{
		private static PostBackLogServiceImpl objsingle = new PostBackLogServiceImpl();
		
		static void setContext(Context context){
			objsingle.setContext(context);
		}
	}
}
