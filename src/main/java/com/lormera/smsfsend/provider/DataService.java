/*
 * Keeps process-wide, in-memory copies of app lists and maps that are persisted through CashUtil
 * under fixed file names. Each getter reads its file only while its static field is null, and each
 * saver replaces both the field and the file, so later gets return the saved object without a
 * fresh read. Per-server column maps are keyed by server string in serverMap, with the file name
 * built from that string. Share content is read and written straight through with no cached field.
 */
package com.lormera.smsfsend.provider;

import android.content.Context;

import com.lormera.smsfsend.service.impl.CashUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class DataService {
	/**
	 * Cache of per-server column maps keyed by the server string, so server "abc" uses file
	 * "column_smsabc.dat". It is created once in the static block, so the server methods never see
	 * a null map.
	 */
	private static HashMap<String, HashMap<String, Object>> serverMap = null;
	private static ArrayList<HashMap<String, Object>> draftData = null;
	private static ArrayList<HashMap<String, Object>> timingData = null;
	private static ArrayList<String> nickNameData = null;
	private static ArrayList<String> signNameData = null;
	private static ArrayList<HashMap<String, String>> smsColumnData = null;
	private static HashMap<String, Object> indexTime = null;
	
	static {
		serverMap = new HashMap<String, HashMap<String, Object>>();
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<HashMap<String, Object>> getTimingData(Context activity) {
		// A null read result leaves the field null, so the file is read again on the next call;
		// the other lazy getters behave the same way.
		if(timingData == null) {
			timingData = (ArrayList<HashMap<String, Object>>) CashUtil.readCash("timing_data.dat", activity);
		}
		return timingData;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getNickNameData(Context activity) {
		if(nickNameData == null) {
			nickNameData = (ArrayList<String>) CashUtil.readCash("nicknamelist.dat", activity);
		}
		return nickNameData;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getSignNameData(Context activity) {
		if(signNameData == null) {
			signNameData = (ArrayList<String>) CashUtil.readCash("signnamelist.dat", activity);
		}
		return signNameData;
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<HashMap<String, String>> getSmsColumnList(Context activity) {
		if(smsColumnData == null) {
			smsColumnData = (ArrayList<HashMap<String, String>>) CashUtil.readCash("SMSColumnList.dat", activity);
		}
		return smsColumnData;
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getIndexTimeData(Context activity) {
		if(indexTime == null) {
			indexTime = (HashMap<String, Object>)CashUtil.readCash("index_time.dat", activity);
		}
		return indexTime;
	}
	
	@SuppressWarnings("unchecked")
	public static HashMap<String, Object> getColumnByServer(Context activity, String server) {
		// A null entry triggers a fresh read, whether the key is absent or an earlier read stored
		// null, so a missing file is retried on every call.
		if(serverMap.get(server) == null) {
			HashMap<String, Object> map = (HashMap<String, Object>)CashUtil.readCash("column_sms" + server + ".dat", activity);
			
			serverMap.put(server, map);
		}
		
		return serverMap.get(server);
	}
	
	@SuppressWarnings("unchecked")
	public static ArrayList<HashMap<String, Object>> getDraftData(Context activity) {
		if(draftData == null) {
			draftData = (ArrayList<HashMap<String, Object>>)CashUtil.readCash("draft_data.dat", activity);
		}
		
		return draftData;
	}
	
	public static void saveNickName(ArrayList<String> list, Context activity) {
		// The field holds the caller's list object itself, so later changes the caller makes to it
		// show up in getNickNameData without another save.
		nickNameData = list;
		CashUtil.saveCash(list, "nicknamelist.dat", activity);
	}
	
	public static void saveSignName(ArrayList<String> list, Context activity) {
		signNameData = list;
		CashUtil.saveCash(list, "signnamelist.dat", activity);
	}
	
	public static void saveSMSColumnList(ArrayList<HashMap<String, String>> list, Context activity) {
		smsColumnData = list;
		CashUtil.saveCash(list, "SMSColumnList.dat", activity);
	}
	
	
	public static void saveTimingData(ArrayList<HashMap<String, Object>> list, Context activity) {
		timingData = list;
		
		CashUtil.saveCash(list, "timing_data.dat", activity);
	}
	
	public static void saveIndexTimeData(HashMap<String, Object> time, Context activity) {
		indexTime = time;
		
		CashUtil.saveCash(time, "index_time.dat", activity);
	}
	
	public static void saveColumnByServer(HashMap<String, Object> obj, String server, Context activity) {
		serverMap.put(server, obj);
		
		CashUtil.saveCash(obj, "column_sms" + server + ".dat", activity);
	}
	
	public static void saveDraftData(ArrayList<HashMap<String, Object>> obj, Context activity) {
		draftData = obj;
		
		CashUtil.saveCash(obj, "draft_data.dat", activity);
	}
	

	/**
	 * With no cached field, each call reads the file again.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<String, String> getShareContentData(Context activity) {
		return (HashMap<String, String>)CashUtil.readCash("share_content.dat", activity);
	}
	
	public static void saveShareContentData(HashMap<String, String> map, Context activity) {
		CashUtil.saveCash(map, "share_content.dat", activity);
	}
}
