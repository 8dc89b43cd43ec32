/*
 * Reads and writes rows of the sms_send_record table through the inherited _db handle, passing
 * rows as HashMap<String,String> keyed by column name, or by renamed keys such as recievePhone in
 * the per-number summaries. Inserts turn caller maps into ContentValues, and most reads select the
 * FIELDS columns so that cursor positions 0 to 11 match that order. Send state codes drive the
 * filters: 0 and 1 are scanned as in progress, 4 to 7 are read as failures, and getNumbers counts
 * 2 and 3 as sent and 8 as received. Contact names come from a phone-keyed cache that
 * getAllLinkManMap builds on first use and keeps for the life of the instance.
 */
package com.lormera.smsfsend.db.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.db.ModeManagerBase;
import com.lormera.smsfsend.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SMSSendRecordEntityManager extends ModeManagerBase {
	private static final String TAG = SMSSendRecordEntityManager.class.getName();


	/**
	 * FIELDS and ARRFIELDS list the same twelve columns in the same order. Every reader below that
	 * takes cursor values by position 0 to 11 depends on that order, so a column added or moved
	 * here must also be changed in each of those put sequences.
	 */
	private static final String FIELDS =  "id,link_man_id,sms_content,sms_send_state,sms_recieve_num,sms_template_id,sms_send_num,add_send_record_time,scheduled_task_id,sms_scheduled_send_time,sms_send_start_time,sms_send_end_time" ;
	private static final String[]ARRFIELDS ={"id","link_man_id","sms_content","sms_send_state","sms_recieve_num","sms_template_id","sms_send_num","add_send_record_time","scheduled_task_id","sms_scheduled_send_time","sms_send_start_time","sms_send_end_time"};
	//缓存 联系人信息，key 联系人电话， value 联系人信息
	private	HashMap< String ,HashMap<String,String>> all_linkman_map=null;//缓存联系人数据，map结构

	    
	/**
	 * 方法摘要: 修改短信发送记录，不含 id 时插入新记录 <br>
	 * @param  sms 要修改的信息，注意：这里的values 和关键字段 id必须放一起，否则会作为新记录插入 <br>
	 * @param  out_error_holder 未使用<br>
	 */
	public void updateSMSSendRecord(HashMap<String,String> sms, HashMap<String,String> out_error_holder){
		// The id is removed from the caller's own map and used only in the where clause, so the
		// remaining entries become the SET columns. Without an id, every entry becomes a column of
		// a new row.
		if(sms.containsKey("id")){
			String id=sms.remove("id");
			ContentValues values =new ContentValues();
			Iterator<Map.Entry<String, String>> iterator = sms.entrySet().iterator();
			while (iterator.hasNext()) {
			Map.Entry<String, String> item= iterator.next();
				values.put(item.getKey(), item.getValue());
			}
			String where  = "id=?";
			// If no row has this id, the update changes nothing and no insert follows.
			_db.update("sms_send_record", values, where, new String[]{id});
		}else{
			ContentValues values =new ContentValues();
			Iterator<Map.Entry<String, String>> iterator = sms.entrySet().iterator();
			while (iterator.hasNext()) {
			Map.Entry<String, String> item= iterator.next();
				values.put(item.getKey(), item.getValue());
			}
			_db.insert("sms_send_record", null, values) ;	
		}
	}
	
	/**
	 * Every state above SEND_RECORD_STATE_EXECUTING also stamps sms_send_end_time with the current
	 * time. Lower states keep whatever end time the row already had.
	 */
	public void updateSMSSendRecordState(String id,int state){
		ContentValues values =new ContentValues();
		values.put("sms_send_state", state);
		if (state>SMSSendRecordEntity.SEND_RECORD_STATE_EXECUTING) {
			values.put("sms_send_end_time", StringUtil.getNowTime());
		}
		String where  = "id=?";
		_db.update("sms_send_record", values, where, new String[]{id});
	}
	
	/**
	 * 方法摘要: 判断短信记录表中是否存在指定id和发送状态的记录<br>
	 * @param  id 短信记录id<br>
	 * @param  state 发送状态<br>
	 * @return 存在返回true,不存在返回false<br>
	 */
	public boolean isExitSMSSendRecord(String id,int state){
		boolean flag=false;
		String strSql = null;
		if(id.trim()!=null){
		   // Both id and state are bound as parameters, with the state passed as its decimal text,
		   // so 3 is bound as "3".
		   strSql = "select " + FIELDS+" from " + "sms_send_record"+" where id = ? and sms_send_state= ?";
		    Log.e(TAG, "sql=="+strSql);
			Cursor cursor=_db.rawQuery(strSql, new String[]{
					id.trim(),""+state
				}) ;
	    
			if(cursor!=null){
				// moveToFirst returns true exactly when at least one row matched, and that value
				// is the result.
				flag=cursor.moveToFirst();
			}
			
			if(!cursor.isClosed()){
				cursor.close();
			}
		}
		return flag;
	}
	
	/**
	 * 方法摘要: 发送状态为0，1且开始发送已超过5分钟的记录，自动置为状态5<br>
	 */
	public void autoUpdateSMSSendRecordState(){

		// Rows in state 0 or 1 are read ordered by start time, oldest first. Each one is checked
		// on its own against the age limit below.
		String where  = "sms_send_state=0 or sms_send_state=1";
		
		Cursor c = _db.query("sms_send_record", null,
				where, null, null, null, "sms_send_start_time");

		if (c != null && c.getCount() > 0) {
			
			// The cursor starts before the first row, so moveToNext also visits row 0.
			while (c.moveToNext()) {
				String id=c.getString(c.getColumnIndex("id"));
				String start_time=c.getString(c.getColumnIndex("sms_send_start_time"));
				
				// The limit is 5*60 = 300 seconds. A row that started at 12:00:00 and is checked
				// at 12:05:01 is 301 seconds old and gets the unknown-error state. A start time
				// that cannot be parsed yields 0 here, so that row is left unchanged.
				if (getFarToNow(start_time)>5*60) {
					updateSMSSendRecordState(id, SMSSendRecordEntity.SEND_RECORD_STATE_FAILD_ERROR_UNKNOWN);
				}
				
			}
			
		}
		if(!c.isClosed()){
			c.close();
		}

	}
	
	/**
	 * Parses starttime as yyyy-MM-dd HH:mm:ss in the default time zone and returns the whole
	 * seconds elapsed since then. A start time in the future gives a negative value. A null or
	 * unparseable start time is logged and gives 0.
	 */
	private int getFarToNow(String starttime){
		int far_sec=0;
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		try {
			Date d = formatter.parse(starttime);
			// Dividing the millisecond gap by 1000 truncates it, so 90500 ms becomes 90 seconds.
			// The cast to int follows the division.
			far_sec=(int)((System.currentTimeMillis()-d.getTime())/1000);
		} catch (Exception e) {
			Log.e(TAG, ""+e);
		}
		
		return far_sec;
	}
    

	/**
	 * 方法摘要:添加短信发送记录列表 <br>
	 * @param  sms 列表，每个HashMap的格式为 见下面content values，第一个参数为键、第二个参数为值：<br>
	 * @param  out_error_holder 未使用<br>
	 * @return 非null：添加到数据库后的id<br>
	 */
	public ArrayList<Integer> addSMSSendRecord(List<HashMap<String,String>> sms, HashMap<String,String> out_error_holder)
	{
	    // Each input map gives one insert with the eleven non-id columns, and a key missing from a
	    // map is put as a null value. Row ids are added in input order, so index i of the result
	    // belongs to sms.get(i).
	    ArrayList<Integer> result = new ArrayList<Integer>();
		
	    int j = sms.size();
		for(int i=0;i<j;i++)
		{
			ContentValues values = new ContentValues();
			values.put("link_man_id", sms.get(i).get("link_man_id"));
			values.put("sms_content",sms.get(i).get("sms_content"));
			values.put("sms_send_state",sms.get(i).get("sms_send_state"));
			values.put("sms_recieve_num",sms.get(i).get("sms_recieve_num"));
			values.put("sms_template_id",sms.get(i).get("sms_template_id"));
			values.put("sms_send_num",sms.get(i).get("sms_send_num"));
			values.put("add_send_record_time", sms.get(i).get("add_send_record_time"));
			values.put("scheduled_task_id", sms.get(i).get("scheduled_task_id"));
			values.put("sms_scheduled_send_time",sms.get(i).get("sms_scheduled_send_time"));
			values.put("sms_send_start_time",sms.get(i).get("sms_send_start_time"));
			values.put("sms_send_end_time",sms.get(i).get("sms_send_end_time"));
			// SQLiteDatabase.insert returns the new row id as a long, or -1 on failure, so a
			// failed row shows up as -1 at its index.
			result.add(new Integer((int) _db.insert("sms_send_record", null, values)));
			Log.i(TAG,"addSMSSendRecord:"+String.valueOf(result.get(result.size()-1)) +" content:"+String.valueOf(sms.get(i)) );
		}
		return result;
	}


	
	

	/**
	 * 方法摘要:删除所有字段都与给定键值相符的短信记录 <br>
	 * @param  sms 条件，第一个参数为键、第二个参数为值<br>
	 * @param  out_error_holder 未使用<br>
	 */
	public void delSMSSendRecord( HashMap<String,String> sms, HashMap<String,String> out_error_holder){
		ContentValues values =new ContentValues();
	   Iterator<Map.Entry<String, String>> iterator = sms.entrySet().iterator();
	   while (iterator.hasNext()) {
		Map.Entry<String, String> item= iterator.next();
			values.put(item.getKey(), item.getValue());
		}
	   // Starting from "1=1" lets each entry be appended the same way as " and key=?". For
	   // example, {sms_recieve_num:"123", scheduled_task_id:"0"} becomes "1=1 and
	   // sms_recieve_num=? and scheduled_task_id=?", with the values bound in the same HashMap
	   // iteration order. Keys go into the SQL text as written, and only the values are bound.
	   StringBuilder wheresb=new StringBuilder("1=1");
	   String whereArgs[]=new String[sms.size()];
	   int i=0;
	   Iterator<Map.Entry<String, String>> it2 = sms.entrySet().iterator();
	   while (it2.hasNext()) {
		Map.Entry<String, String> item= it2.next();
			wheresb.append(" and ").append(item.getKey()).append("=?");
			whereArgs[i]=item.getValue();
			i++;
		}
	   Log.e("record", wheresb.toString()+" and "+whereArgs[0]);
		 _db.delete( "sms_send_record", wheresb.toString(), whereArgs);
	}

	/**
	 * 方法摘要: 根据 条目id 删除短信记录<br>
	 * @param  id 条目id<br>
	 * @param  out_error_holder 未使用<br>
	 */
	public void delSMSSendRecord(String id,HashMap<String,String> out_error_holder){
		if(id.trim()!=null){
			String whereClause = "id = ? ";
			  _db.delete("sms_send_record", whereClause, new String[]{id});
		}
	}
  
	   
	/**
	 * 方法摘要: 根据状态值 批量删除<br>
	 * @param  str_state 逗号分隔的状态值 字符串<br>
	 * @param  out_error_holder 未使用<br>
	 */
	public void delSMSSendRecord2State(String str_state,HashMap<String,String> out_error_holder){
		if(str_state.trim()!=null){
			// Each comma-separated state is appended as " or sms_send_state=<state>" straight into
			// the SQL text, not as a bound value. substring(3) removes the leading " or", so "4,5"
			// becomes " sms_send_state=4 or sms_send_state=5".
			String[] states = str_state.split(",");
			StringBuilder sb_wherestates=new StringBuilder();
			for (String state : states) {
				sb_wherestates.append(" or ").append("sms_send_state").append("=").append(state)
				;
			}
			String wherestates = sb_wherestates.substring(3);
			
			String strSql="delete from "+
							"sms_send_record"+
							" where "+wherestates;
			_db.execSQL(strSql);
		}
	}
	
	/**
	 * 方法摘要: 根据电话号码删除短信记录，这里主要是定时发送删除即将发送短信的记录用<br>
	 * @param phone 电话号码<br>
	 * @param taskId 定时发送条目中的 id<br>
	 */
	public void delSMSSendRecordFromPhoneAndTaskId(String phone,String taskId){
		if(phone.trim()!=null&&taskId.trim()!=null){
			// Both values are trimmed and bound, and only rows matching the phone and the task id
			// together are deleted.
			String wherestates= "sms_recieve_num"+"=?" +" and "+"scheduled_task_id" + " = ?";
			String strSql="delete from "+
							"sms_send_record"+
							" where "+wherestates;
			_db.execSQL(strSql, new Object[]{phone.trim(), taskId.trim()});
		}
	}
   
	/**
	 * 方法摘要: 获取数据库中的列表 <br>
	 * @param  ct 上下文方法 供获取联系人信息使用<br>
	 * @param  smsState 状态 如 0,1 获取发送中信息，多个发送方式之间用"," 分隔
	 * @param  is_extend_linkman_info  是否 拓展 联系人信息 <br>
	 * @return 对应 状态的短信发送记录<br>
	 */
	public ArrayList<HashMap<String,String>> getSMSSendRecordList(Context ct,String smsState,boolean is_extend_linkman_info){
		ArrayList<HashMap<String,String>> arrSms = new ArrayList<HashMap<String,String>>();
		String strSql = null;
		if(smsState.trim()!=null){
			// Builds the same or-chain of states as delSMSSendRecord2State, with the states
			// written into the SQL text.
			String[] states = smsState.split(",");
			StringBuilder sb_wherestates=new StringBuilder();
			for (String state : states) {
				sb_wherestates.append(" or ").append("sms_send_state").append("=").append(state)
				;
			}
			String wherestates = sb_wherestates.substring(3);
			// The comparison is with the exact string "0,1" and ordering uses sms_send_start_time
			// only then. Any other input, including "1,0" or "0, 1", orders by sms_send_end_time.
			if("0,1".equals(smsState)){
				//发送中条目
				wherestates += " order by sms_send_start_time DESC";
			}else{
				//发送结束的条目 
				wherestates += " order by sms_send_end_time DESC";
			}
			
		   strSql = "select " + FIELDS+" from " + "sms_send_record"+" where "+wherestates;
		    Log.e(TAG, "sql=="+strSql);
			Cursor cursor=_db.rawQuery(strSql, null) ;
	    
			if(cursor!=null && cursor.moveToFirst()){
				// The contact cache is loaded only when at least one record matched.
				all_linkman_map=getAllLinkManMap(ct);
				
				int j= cursor.getCount();
			    // moveToPosition over 0 to count-1 visits each row once, in the query's order.
			    for (int i = 0; i < j; i++) {
					cursor.moveToPosition(i);
					HashMap<String, String> smsData =new HashMap<String,String>();
					// Column positions 0 to 11 follow the order of FIELDS.
					smsData.put("id",cursor.getString(0));
					smsData.put("link_man_id",cursor.getString(1));
					smsData.put("sms_content", cursor.getString(2));
					smsData.put("sms_send_state", cursor.getString(3));
					smsData.put("sms_recieve_num", cursor.getString(4));
					smsData.put("sms_template_id", cursor.getString(5));
					smsData.put("sms_send_num", cursor.getString(6));
					smsData.put("add_send_record_time", cursor.getString(7));
					smsData.put("scheduled_task_id", cursor.getString(8));
					smsData.put("sms_scheduled_send_time", cursor.getString(9));
					smsData.put("sms_send_start_time", cursor.getString(10));
					smsData.put("sms_send_end_time", cursor.getString(11));
					if (is_extend_linkman_info) {
						// The lookup uses the trimmed receive number, which matches how
						// getAllLinkManMap trims its keys. A number with no contact gets empty
						// strings for both name fields.
						HashMap<String, String> linkmaninfo = all_linkman_map.get(cursor.getString(4).trim());
						smsData.put("linkman_name", linkmaninfo==null?"":linkmaninfo.get("linkman_name"));
						smsData.put("linkman_nickname", linkmaninfo==null?"":linkmaninfo.get("linkman_nickname"));
					}
					
					arrSms.add(smsData);
				}
			}
			
			if(!cursor.isClosed()){
				cursor.close();
			}
		}

		Log.i(TAG, ""+arrSms);
		return arrSms;
	}

	
	
	/**
	 * On the first call, loads every contact through AppContent.dao_linkman and indexes the
	 * contacts by trimmed linkman_phone. Later calls return that same map and do not use ct. If
	 * two contacts share a phone, the one later in the list replaces the earlier.
	 */
	private HashMap< String ,HashMap<String,String>> getAllLinkManMap(Context ct){
		if (all_linkman_map!=null) {
			return all_linkman_map;
		}
		//读取全部联系人
		List<HashMap<String, String>> list = AppContent.dao_linkman.getLinkmanListAll(ct);
 		  //转成 键值对有利更快速查找
		this.all_linkman_map=new HashMap< String ,HashMap<String,String>>();
		for (HashMap<String, String> hashMap : list) {
			 all_linkman_map.put(hashMap.get("linkman_phone").trim(), hashMap);
		}
		  return all_linkman_map;
		  
	}
	
	
	/**
	 * 方法摘要: 获取普通短信中每个号码最新的一条发送记录
	 * @return 短信发送记录 的列表
	 */
	public ArrayList<HashMap<String,String>> getAllSMSSendRecord(){
		// The subquery t2 groups rows with scheduled_task_id=0 and a non-empty number, counting
		// them and taking the latest add_send_record_time for each number. Joining back on number
		// and that time picks the newest row per number. record_count counts every such row of the
		// number, whatever its state.
		String sql = "select t1.sms_recieve_num,sms_content,sms_send_state," +
				"add_send_record_time,link_man_id,record_count from sms_send_record t1, " +
				"(select sms_recieve_num,count(*)as record_count,max(add_send_record_time)as max_add_send_record_time " +
				" from sms_send_record where scheduled_task_id=0 and sms_recieve_num <>'' group by sms_recieve_num)t2 " +
				"where t1.sms_recieve_num=t2.sms_recieve_num and t1.add_send_record_time=t2.max_add_send_record_time " +
				"order by add_send_record_time desc";
		
		ArrayList<HashMap<String,String>> resultlist=new ArrayList<HashMap<String,String>>();
		 
		String TABLE_COLUMN_SMS_RECIEVE_NUM = "sms_recieve_num";
		String TABLE_COLUMN_STANDARD_DATE = "add_send_record_time";
		String TABLE_COLUMN_LINKMAN_ID = "link_man_id";
		 

		// Keyed by number, so if two rows of one number tie on the latest time, the map keeps the
		// later one read. smsDataOrder keeps the descending time order of the query.
		HashMap<String, HashMap<String, String>> smsDataCash = new  HashMap<String,HashMap<String,String>>() ;
		  
		ArrayList<String> smsDataOrder = new  ArrayList<String>() ;
		
		Cursor cursor = _db.rawQuery(sql, null);
		
		if (cursor!=null && cursor.moveToFirst()) {
			
			do {
				HashMap<String, String> smsData = new HashMap<String, String>();				
				smsData.put("recievePhone", cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_SMS_RECIEVE_NUM)));
				smsData.put("standardDate", cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_STANDARD_DATE)));
				smsData.put("linkmanId", cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LINKMAN_ID)));
				smsData.put("recordCount", cursor.getString(cursor.getColumnIndex("record_count")));
				smsData.put("state", cursor.getString(cursor.getColumnIndex("sms_send_state")));
				smsData.put("smsContent", cursor.getString(cursor.getColumnIndex("sms_content")));
				smsDataOrder.add(smsData.get("recievePhone"));
				smsDataCash.put(smsData.get("recievePhone"), smsData);
				
			} while (cursor.moveToNext());
			
		}
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
	 	for (String phone : smsDataOrder) {
	 		
	 		resultlist.add( smsDataCash.get(phone));
		}
		return resultlist;

	}
	
	public HashMap<String,String> getSMSSendRecord(String id)
	{
		HashMap<String,String> smsData= null;
		String strSql = null;
		// Returns null for a null or blank id, or when no row has that id. Otherwise returns the
		// single matching row, read by FIELDS position.
		if(id!=null&& ! id.trim().equals("")){
			   strSql = "select " + FIELDS+" from " + "sms_send_record"+" where id = ?";
				Log.e(TAG, "sql=="+strSql);
				Cursor cursor=_db.rawQuery(strSql, new String[]{
						id.trim()
					}) ;
		    
			
			if(cursor!=null && cursor.moveToFirst()){
				   smsData = new HashMap<String,String>();				   
				   smsData.put("id",cursor.getString(0));
				   smsData.put("link_man_id",cursor.getString(1));
				   smsData.put("sms_content", cursor.getString(2));
				   smsData.put("sms_send_state", cursor.getString(3));
				   smsData.put("sms_recieve_num", cursor.getString(4));
				   smsData.put("sms_template_id", cursor.getString(5));
				   smsData.put("sms_send_num", cursor.getString(6));
				   smsData.put("add_send_record_time", cursor.getString(7));
				   smsData.put("scheduled_task_id", cursor.getString(8));
				   smsData.put("sms_scheduled_send_time", cursor.getString(9));
				   smsData.put("sms_send_start_time", cursor.getString(10));
				   smsData.put("sms_send_end_time", cursor.getString(11));
				  
				   Log.i("SMSSendRecord","cursor="+cursor);
			}
			if(!cursor.isClosed()){
				cursor.close();
			}
		}
		return smsData;
	}

	
	public List<HashMap<String,String>> getSMSSendRecordList( HashMap<String, String> sms, boolean is_extend_linkman_info){
		StringBuilder sqlsb = new StringBuilder("select * from " + "sms_send_record");
		// The "where 1=1" prefix is added only for a non-empty map. An empty map leaves selection
		// null, which makes the query return every row.
		if (!sms.isEmpty()) {
			sqlsb.append(" where 1=1");
		}
		List<String> args = new ArrayList<String>();
		for (Map.Entry<String, String> item : sms.entrySet()) {
			
			// An entry with an empty key is left out of both the clause and args, so placeholders
			// and bound values stay aligned.
			if (!"".equals(item.getKey())) {
				sqlsb.append(" and ").append(item.getKey()).append("=?");
				args.add(item.getValue());
			}
		}
		
		
		 // The where part of sqlsb, whose placeholders take args in order.
		 String selection = sms.isEmpty() ? null : sqlsb.substring(sqlsb.indexOf(" where ") + 7);
	        String[] selectionArgs = args.toArray(new String[args.size()]);
		// Passing ARRFIELDS as the projection makes positions 0 to 11 below follow FIELDS order,
		// even though sqlsb began as select *.
		Cursor c = _db.query("sms_send_record", ARRFIELDS, selection, selectionArgs, null, null, null);
		List<HashMap<String, String>> arrSms= new ArrayList<HashMap<String,String>>();
		if (c != null && c.moveToFirst()) {
			do {
				HashMap<String, String> smsData =new HashMap<String,String>();
				smsData.put("id",c.getString(0));
				smsData.put("link_man_id",c.getString(1));
				smsData.put("sms_content", c.getString(2));
				smsData.put("sms_send_state", c.getString(3));
				smsData.put("sms_recieve_num", c.getString(4));
				smsData.put("sms_template_id", c.getString(5));
				smsData.put("sms_send_num", c.getString(6));
				smsData.put("add_send_record_time", c.getString(7));
				smsData.put("scheduled_task_id", c.getString(8));
				smsData.put("sms_scheduled_send_time", c.getString(9));
				smsData.put("sms_send_start_time", c.getString(10));
				smsData.put("sms_send_end_time", c.getString(11));
				
				if (is_extend_linkman_info) {
					String selection2 = "linkman_id" + "=" + "?";
					_db.query("link_man", new String[] {}, selection2, new String[] {}, null, null, null);
				}

				arrSms.add(smsData);
			} while (c.moveToNext());
		}
		
		if (!c.isClosed()) {
			c.close();
		}
		
		return arrSms;
	}

	public List<String> getTemplateUsed() {
		List<String> data = new ArrayList<String>();
		// Grouping by sms_template_id gives each template id once. Rows holding -1 are excluded,
		// which is the value insertIncomingMessage stores for received messages.
		Cursor c = _db.query("sms_send_record", new String[] { "sms_template_id" }, "sms_template_id" + "!=-1", null, "sms_template_id", null, null);
		if (c != null) {
			while (c.moveToNext()) {
				data.add(c.getString(c.getColumnIndex("sms_template_id")));
			}
			c.close();
		}
		return data;
	}

	/**
	 * Builds the filter from "1=1". A null or blank number matches all numbers, otherwise the
	 * trimmed number is bound. isOnlyNormalSms adds scheduled_task_id=0. Each state is written
	 * into an IN list in the SQL text, so ("4","5") gives " and sms_send_state in ( 4 , 5  )".
	 * Results are ordered newest add_send_record_time first.
	 */
	private ArrayList<HashMap<String,String>> getSmsRecordList(String number, boolean isOnlyNormalSms, String... states) {
		String where = " where 1=1 ";
		ArrayList<String> whereArgs = new ArrayList<String>();
		if (number!=null&&!"".equals(number.trim())) {			
			where += " and "+ "sms_recieve_num"+"=?";
			whereArgs.add(number.trim());
		}
		if (isOnlyNormalSms) {
		where += " and "+"scheduled_task_id"+"=0 ";
		}
		if (states!=null&&states.length>0) {//有字符串数组限制条件，发送状态为其中之一即可
			where +=" and "+"sms_send_state" +" in ( ";
			int j=states.length;
			for (int i = 0; i < j; i++) {

				where+= (i==j-1?(states[i]):(states[i]+" , "));
			}
				
			where +="  )";
		}
		String orderby = " order by "+"add_send_record_time"+" desc";
		String strSql = "select " + FIELDS+" from " + "sms_send_record"+where+orderby;

	
		Log.i(TAG,"getSmsRecordList sql:"+strSql);
		Cursor cursor=_db.rawQuery(strSql, whereArgs.toArray(new String[whereArgs.size()])) ;

	    ArrayList<HashMap<String,String>> out=new ArrayList<HashMap<String,String>>();
	
		// Rows are read from before the first position, so an empty result leaves out empty.
		while (cursor!=null&&cursor.moveToNext()) {
		
				HashMap<String, String> map=new HashMap<String, String>();
				HashMap<String, String> smsData =new HashMap<String,String>();
				// Column positions follow FIELDS, which is the SELECT list used here.
				smsData.put("id",cursor.getString(0));
				smsData.put("link_man_id",cursor.getString(1));
				smsData.put("sms_content", cursor.getString(2));
				smsData.put("sms_send_state", cursor.getString(3));
				smsData.put("sms_recieve_num", cursor.getString(4));
				smsData.put("sms_template_id", cursor.getString(5));
				smsData.put("sms_send_num", cursor.getString(6));
				smsData.put("add_send_record_time", cursor.getString(7));
				smsData.put("scheduled_task_id", cursor.getString(8));
				smsData.put("sms_scheduled_send_time", cursor.getString(9));
				smsData.put("sms_send_start_time", cursor.getString(10));
				smsData.put("sms_send_end_time", cursor.getString(11));
				out.add(smsData);
			
		}
		if (!cursor.isClosed()) {
			cursor.close();
		}
		return out;
		

	}
	/**
	 * 方法摘要: 获取所有 失败信息的 列表，供 短信失败提醒使用<br>
	 * @param ct 上下文环境 <br>
	 * @return 每个号码最新一条失败信息的map 集合，按照时间倒序排列<br>
	 */
	public ArrayList<HashMap<String,String>> getAllFailedSmsList(Context ct){
		// Uses the same per-number join as getAllSMSSendRecord, except that t2 takes only states 4
		// to 7 from both scheduled and normal rows. record_count is therefore the number's failed
		// count. Each joined row is added directly, with no keying by number.
		String sql = "select t1.sms_recieve_num,sms_content,sms_send_state," +
				"add_send_record_time,link_man_id,record_count  from sms_send_record t1,  " +
				"(select sms_recieve_num,count(*)as record_count,max(add_send_record_time)as max_add_send_record_time  " +
				"from sms_send_record where  sms_recieve_num <>'' and sms_send_state in (4,5,6,7) " +
				" group by sms_recieve_num)t2 " +
				"where t1.sms_recieve_num=t2.sms_recieve_num and t1.add_send_record_time=t2.max_add_send_record_time " +
				"order by add_send_record_time desc";
		
		ArrayList<HashMap<String,String>> resultlist=new ArrayList<HashMap<String,String>>();
		 
		String TABLE_COLUMN_SMS_RECIEVE_NUM = "sms_recieve_num";
		String TABLE_COLUMN_STANDARD_DATE = "add_send_record_time";
		String TABLE_COLUMN_LINKMAN_ID = "link_man_id";
		Cursor cursor = _db.rawQuery(sql, null);
		
		if (cursor!=null && cursor.moveToFirst()) {
			Log.i("SmsSendRecordActivity", "cursor.getCount="+cursor.getCount());
			do {
				HashMap<String, String> smsData = new HashMap<String, String>();				
				smsData.put("recievePhone", cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_SMS_RECIEVE_NUM)));
				smsData.put("standardDate", cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_STANDARD_DATE)));
				smsData.put("linkmanId", cursor.getString(cursor.getColumnIndex(TABLE_COLUMN_LINKMAN_ID)));
				smsData.put("recordCount", cursor.getString(cursor.getColumnIndex("record_count")));
				smsData.put("state", cursor.getString(cursor.getColumnIndex("sms_send_state")));
				smsData.put("smsContent", cursor.getString(cursor.getColumnIndex("sms_content")));

				resultlist.add(smsData);
			} while (cursor.moveToNext());
		}
		if (cursor!=null && !cursor.isClosed()) {
			cursor.close();
		}
		
		return resultlist;
	}
	

	/**
	 * 方法摘要:根据 某个电话获取全局失败的列表供 失败详情使用<br>
	 * @param  number<br>
	 * @return 失败内容列表 格式为map <br>
	 */
	public ArrayList<HashMap<String, String>> getAllFailedSmsRecordListByPhone(String number) {
	  // No restriction on scheduled_task_id, so failures from scheduled tasks are included.
	  return	getSmsRecordList(number,false,"4","5","6","7");
	}
	/**
	 * 方法摘要: 根据电话号码，删除失败的记录<br>
	 * @param number <br>
	 */
	public void delAllFailedSmsRecordListByPhone(String number){
		// With a number, the clause becomes " where  sms_recieve_num=? and sms_send_state in
		// (4,5,6,7)". With a null or blank number, it keeps only the state test and deletes failed
		// rows for every number, while bindArgs stays empty.
		String where = " where ";
		Object[] bindArgs = new Object[0];
		if (number!=null&&!"".equals(number.trim())) {
			where += " "+ "sms_recieve_num"+"=? and";
			bindArgs = new Object[]{number.trim()};
		}
		where +=" "+"sms_send_state" +" in (4,5,6,7)";
		
		String strSql = " delete from "+"sms_send_record"+where;
		Log.i(TAG,"getSmsRecordList sql:"+strSql);
		_db.execSQL(strSql, bindArgs);
	}
	/**
	 * 方法摘要: 根据电话号码  获取在 短信记录中存在的普通短信记录列表，这里用来 供 短信详情界面使用<br>
	 * @param number<br>
	 * @return 短信记录列表 格式为map <br>
	 */
	public ArrayList<HashMap<String, String>> getAllSmsRecordListByPhone(String number) {
		// With no states given, rows of every state are returned, but only those with
		// scheduled_task_id=0.
		return 	getSmsRecordList(number,true);
	}
	/**
	 * 方法摘要: 获取发送成功的记录<br>
	 * @param number 电话号码<br>
	 * @return 成功条目的列表 <br>
	 */
	public ArrayList<HashMap<String, String>> getSuccessSentRecordList(String number){
		// States 2, 3 and 8, limited to rows with scheduled_task_id=0.
		return 	getSmsRecordList(number,true,"2","3","8");
	}

	/**
	 * 方法摘要: 插入 收到短信的记录到短信记录列表，<br>
	 * 必须是通过撰写短信接口发送出去的短信才能获取到链接人信息，外发的短信不能获取到相应的<br>
	 * 联系人信息<br>
	 * @param sms_id 短信在短信数据库中的 id （用来保证短信不重复）<br>
	 * @param number 收取短信的电话号码<br>
	 * @param content 收取短信内容<br>
	 * @param date  收取短信时间，需要转成格式 如 2013-04-22 21:24:19 这种格式<br>
	 * @return 收件箱插入成功时返回与电话匹配的链接人id 插入收件箱失败时返回-2 <br>
	 */
	public int insertIncomingMessage(int sms_id,String number,String content,String date){
		// Drops a leading "+86" so the number can compare equal to numbers stored without that
		// prefix.
		if( number.startsWith("+86")){
			number= number.substring(3);
		}
		// Only a number that already has a row in state 2 or 3 is matched. The first such row
		// supplies the stored number and link_man_id for the new row. With no match, nothing is
		// inserted and -2 is returned.
		Cursor c=_db.rawQuery("select * from sms_send_record where "+"("+ "sms_recieve_num"+"=?) and "
				+ "("+"sms_send_state"+"=? or "+"sms_send_state"+"=?)"
				,new String[]{number,"2","3"});
		 int result = -2;
		if (c.moveToFirst()) {
			ContentValues values=new ContentValues();
			// The message's sms_id is stored here, and querySmsId looks it up to tell whether the
			// message has already been recorded.
			values.put("sms_id", sms_id);
			values.put("sms_content", content);
			values.put("sms_send_state", SMSSendRecordEntity.SEND_RECORD_STATE_RECEIVED);
			values.put("sms_recieve_num", c.getString(c.getColumnIndex("sms_recieve_num")));
			values.put("sms_send_start_time", date);
			values.put("sms_send_end_time", date);
			values.put("add_send_record_time", date);
			values.put("sms_scheduled_send_time", date);
			values.put("sms_template_id", "-1");
			values.put("sms_send_num", "");
			values.put("scheduled_task_id", "0");
			
			values.put("link_man_id",c.getInt(c.getColumnIndex("link_man_id")));
			_db.insert("sms_send_record", null, values);
			// Returns the link_man_id of the first matching row, the same value written into the
			// new row.
			result = c.getInt(c.getColumnIndex("link_man_id"));
		}
		c.close();
		return result;
	}
	/**
	 * 方法摘要: 程序内收信箱入口<br>
	 * @param ct 设备上下文，用来换取联系人信息<br>
	 * @return 有记录的手机号码<br>
	 */
	public ArrayList<HashMap<String,String>> getNumbers(Context ct){

		// GROUP BY gives one entry per number among rows in states 2, 3 and 8, ordered by
		// sms_send_end_time descending.
		Cursor c=_db.rawQuery("SELECT * FROM " + "sms_send_record"
                + " WHERE " + "sms_send_state" + "=2 OR "
                + "sms_send_state" + "=3 OR "
                + "sms_send_state" + "=8 GROUP BY "
                + "sms_recieve_num" + " ORDER BY "
                + "sms_send_end_time" + " DESC;",null);
		ArrayList<HashMap<String,String>> datas=new ArrayList<HashMap<String,String>>();
		while(c.moveToNext()){
			String number=c.getString(c.getColumnIndex("sms_recieve_num"));
			HashMap<String,String> data=new HashMap<String, String>();
			data.put("content", c.getString(c.getColumnIndex("sms_content")));
			data.put("number", number);
			data.put("date",c.getString(c.getColumnIndex("sms_send_end_time")));
			int id=c.getInt(c.getColumnIndex("link_man_id"));
			data.put("link_man_id", ""+id);
			String link_man_name="";
			String link_man_nickname="";
			// A link_man_id of -1 is treated as having no contact, so both name fields stay empty.
			// The nickname is fetched only when the contact has one.
			if (id!=-1) {
				if (AppContent.dao_linkman.isHasNickName(""+id)) {
					link_man_nickname=AppContent.dao_linkman.getLinkman_nicheng(""+id);
				}
				link_man_name=AppContent.dao_linkman.getLinkNameByNumber(ct, number);
			}
			data.put("link_man_name", link_man_name);
			data.put("link_man_nickname", link_man_nickname);
			// Each number costs two extra count queries. "sent" counts states 2 and 3, and
			// "received" counts state 8.
			Cursor cc=_db.rawQuery("select count(*) from sms_send_record" +
					" where "+"sms_recieve_num"+"=?"+
					" and ("+"sms_send_state"+"=2 or "
		                	+ "sms_send_state"+"=3);",new String[]{number});
			cc.moveToFirst();
			data.put("sent", cc.getString(0));
			cc.close();
			cc=_db.rawQuery("select count(*) from "+"sms_send_record"+" where "+"sms_recieve_num"+"=?"
					+" and "+"sms_send_state"+"=8;",new String[]{number});
			cc.moveToFirst();
			data.put("received", cc.getString(0));
			cc.close();
			datas.add(data);
		}
		

		return datas;
	}
	/**
	 * 方法摘要: 根据短信数据库中的短信id,判断记录表中是否有该短信的记录，<br>
	 * 如果有返回 true !<br>
	 * @param sms_id 短信id（在系统中默认的短信id号）<br>
	 * @return 有该id返回 true ！<br>
	 */

	public boolean querySmsId(int sms_id){
		// Returns true when at least one row carries this sms_id.
		Cursor c=_db.query("sms_send_record", null, "sms_id"+"=?", new String[]{String.valueOf(sms_id)}, null, null, null);
		boolean found;
		if (c!=null && c.moveToFirst()) {
			Log.i(TAG,"找到sms_id="+sms_id);
			found=true;
		}else{
			if (!c.isClosed()) {
				c.close();
			}
			Log.i(TAG,"找不到sms_id="+sms_id);
			found=false;
		}
		return found;
	}

	/**
	 * 方法摘要: 根据定时发送任务id，获取定时任务中短信的内容 <br>
	 * @param  taskId 定时任务id<br>
	 * @return 该任务的短信列表<br>
	 */
	public  ArrayList<HashMap<String, String>> getSMSListFromTaskId(String taskId){
		// An empty list is returned when no row belongs to the task.
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String,String>>();
		
	    
		String  selection ="scheduled_task_id" + "=" + "?";
		String [] selectionArgs = {taskId};
		// The query selects every column, so the positions read below follow the table's own
		// column order, not FIELDS.
		Cursor c = _db.query("sms_send_record", null, selection, selectionArgs, null, null, null);
		if (c != null && c.moveToFirst() ) {
			int j = c.getCount();
			for(int i = 0 ;i<j;i++){
				c.moveToPosition(i);
				HashMap<String, String> smsData = new HashMap<String, String>();
				smsData.put("id", c.getString(0));
				smsData.put("sms_content", c.getString(1));
				smsData.put("sms_send_state", c.getString(2));
				smsData.put("sms_recieve_num", c.getString(3));
				smsData.put("sms_send_start_time", c.getString(7));
				smsData.put("link_man_id", c.getString(10));
				smsData.put("scheduled_task_id", c.getString(11));
				
				
				result.add(smsData);
			}
		}
		if(!c.isClosed()){
			c.close();
		}
		return result;
	}
	
	/**
	 * 方法摘要:根据定时任务的id 删除 定时任务的所有短信数据 <br>
	 * @param  taskId 定时任务id<br>
	 */
	public void delSMSListFromTaskId(String taskId){
		// Deletes every row of the task, whatever its send state.
		String  where = "scheduled_task_id" +" =? ";
		String [] whereArgs = {taskId};
		_db.delete("sms_send_record", where, whereArgs);
	}

	
}
