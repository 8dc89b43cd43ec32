package com.lormera.smsfsend.db.entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.lormera.smsfsend.db.ModeManagerBase;
import com.lormera.smsfsend.utils.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges system contacts with locally stored nicknames and caches the merged list plus maps keyed
 * by id and by phone.
 */
public class LinkmanEntityManager extends ModeManagerBase{
	private String TAG = "com.lormera.smsfsend.db.entity.LinkmanEntityManager";
	private ArrayList<HashMap<String, String>> all_linkman_list = null;
	private HashMap<String, HashMap<String, String>> all_linkman = null;
	private HashMap<String, HashMap<String, String>> all_linkman_from_phone = null;
	public static Set<String> number4HavePhoto = null;
	
	public void updateLinkman(HashMap<String, String> linkman,HashMap<String,String>out_error_holder){
		// Removes the id from the caller's map, so the map no longer carries it afterwards.
		String id=linkman.remove(LinkmanEntity.LINK_MAN_ID);
		ContentValues values=new ContentValues();
		for(Map.Entry<String, String> item:linkman.entrySet()){
			values.put(item.getKey(), item.getValue());
		}
		String whereClause=LinkmanEntity.LINK_MAN_ID+"=?";
		_db.update(LinkmanEntity.LINK_MAN_TABLE_NAME, values, whereClause, new String[]{id});
	}
	public void insertLinkman(HashMap<String, String> linkman,HashMap<String,String>out_error_holder){

		ContentValues values=new ContentValues();
		for(Map.Entry<String, String> item:linkman.entrySet()){
			String valuesString = item.getValue();
			String key = item.getKey();
			// Null values are stored as empty strings, which also satisfies the NOT NULL columns.
			if (valuesString == null) {
				valuesString = "";
			}
			values.put(key, valuesString);
		}
		Log.e(TAG, "insert" + linkman);
		// Acts as an upsert: an existing row for this id is updated, otherwise a new row is
		// inserted.
		if(isHasNickName(linkman.get(LinkmanEntity.LINK_MAN_ID))){
			values.remove(LinkmanEntity.LINK_MAN_ID);
			String whereClause = LinkmanEntity.LINK_MAN_ID+"=?";
			_db.update(LinkmanEntity.LINK_MAN_TABLE_NAME, values, whereClause, new String[]{linkman.get(LinkmanEntity.LINK_MAN_ID)});
		}else{
			_db.insert(LinkmanEntity.LINK_MAN_TABLE_NAME, null, values);
		}
		if (all_linkman_list != null) {
			for (HashMap<String, String> cashlinkman : all_linkman_list) {
				// Patches the cached nickname so searches see it without reloading contacts;
				// cached entries must all have an id.
				if (cashlinkman.get(LinkmanEntity.LINK_MAN_ID).equals(linkman.get(LinkmanEntity.LINK_MAN_ID))) {
					cashlinkman.put(LinkmanEntity.LINK_MAN_NICKNAME, linkman.get(LinkmanEntity.LINK_MAN_NICKNAME));				
					if (all_linkman_from_phone != null) {
						// The entry is keyed by the unstripped phone here, while
						// getLinkmanAllFromPhone keys by phone with spaces removed.
						all_linkman_from_phone.put(cashlinkman.get(LinkmanEntity.LINK_MAN_PHONE), cashlinkman);
					}
				}
			}
		}
	}
	
	/**
	 * 通过linkmanid判断用户是否存在
	 * @param linkmanid
	 * @return
	 */
	public boolean isHasNickName(String linkmanid) {
		boolean flag = false;

			// True when any row exists for the id, whatever its linkman_is_use value.
			Cursor c=_db.query(LinkmanEntity.LINK_MAN_TABLE_NAME, null, LinkmanEntity.LINK_MAN_ID + "=?",
					new String[]{linkmanid}, null, null, null);
			if(c!=null){
				flag= c.moveToFirst();
			}
			if(!c.isClosed()){
				c.close();
			}
			return flag;
	}
	
	public String getLinkmanNickName(String linkmanid) {
        String nickName = null;
		Cursor c=_db.query(LinkmanEntity.LINK_MAN_TABLE_NAME, null, LinkmanEntity.LINK_MAN_ID + "=?",
				new String[]{linkmanid}, null, null, null);
		if(c!=null&&c.moveToFirst()){
			nickName = c.getString(c.getColumnIndex(LinkmanEntity.LINK_MAN_NICKNAME));
		}
		if(c!=null&&!c.isClosed()){
			c.close();
		}
		return nickName;
	}

	/**
	 * 批量修改联系人
	 * @param linkmanlist
	 * @param out_error_holder
	 */
	public void updateLinkman(List<HashMap<String, String>> linkmanlist,HashMap<String,String>out_error_holder){
		String id;
		for(HashMap<String, String> linkman:linkmanlist){
			// Each map loses its id entry, as in the single-item update.
			id=linkman.remove(LinkmanEntity.LINK_MAN_ID);
			ContentValues values=new ContentValues();
			for(Map.Entry<String, String> item:linkman.entrySet()){				
				values.put(item.getKey(), item.getValue());
			}
			String whereClause=LinkmanEntity.LINK_MAN_ID+"=?";
			_db.update(LinkmanEntity.LINK_MAN_TABLE_NAME, values, whereClause, new String[]{id});
		}
	}
	
	/**
	 * 批量添加联系人
	 * @param linkmanlist
	 * @param out_error_holder
	 */
	public void insertLinkman(List<HashMap<String, String>> linkmanlist,HashMap<String,String>out_error_holder){
		for(HashMap<String, String> linkman:linkmanlist){
		ContentValues values=new ContentValues();
		for(Map.Entry<String, String> item:linkman.entrySet()){				
					values.put(item.getKey(), item.getValue());
				}
		_db.insert(LinkmanEntity.LINK_MAN_TABLE_NAME, null, values);

		}

	}
	
	public void delLinkman(int link_man_id,HashMap<String,String>out_error_holder) {

	}
	
	public ArrayList<HashMap<String, String>> searchLinkman(Context context,String keyword)  {
				ArrayList<HashMap<String, String>> resultlist=new ArrayList<HashMap<String, String>>();
				// Only digit strings are searched; the empty string also matches and then returns
				// every contact.
				if(keyword.matches("\\d*")){
					if(all_linkman_list==null){
						getLinkmanAll(context);
					}
					// the cache stays null when there are no system contacts
					if(all_linkman_list==null){
						return resultlist;
					}
					for(HashMap<String, String> item:all_linkman_list){
						
						// Substring match, so keyword "38" hits phone "13800001111".
						if(item.get(LinkmanEntity.LINK_MAN_PHONE).replace(" ","").indexOf(keyword)>-1){
							HashMap<String, String> result=new HashMap<String, String>();
							result.put("field_linkman_id", item.get(LinkmanEntity.LINK_MAN_ID));
							result.put("mappingKeyWord", keyword);
							resultlist.add(result);
						}
						
					}

				}
				
				return resultlist;
			}
	
	public ArrayList<HashMap<String, String>> searchLinkmanReturnPhone(Context context,String keyword
			,HashMap<String, String> linkmanIds)  {
		ArrayList<HashMap<String, String>> resultlist=new ArrayList<HashMap<String, String>>();
		if(keyword.matches("\\d*")){
			
			List<HashMap<String, String>> all_linkman = getLinkmanListAll(context);
			for(HashMap<String, String> item:all_linkman){
				
				// A null linkmanIds means no filter; otherwise only contacts whose id is a key are
				// checked.
				if(linkmanIds != null && !linkmanIds.containsKey(item.get("linkman_id"))){
					continue;
				}
				String phone = item.get(LinkmanEntity.LINK_MAN_PHONE).replace(" ","");
				Log.i(TAG, phone);
				// Prefix match on the space-stripped phone: "138" hits "13800001111" but not
				// "01380".
				if(phone.length() >= keyword.length()
						&& phone.substring(0, keyword.length()).equals(keyword)){
					HashMap<String, String> result=new HashMap<String, String>();
					result.put("field_linkman_id", item.get(LinkmanEntity.LINK_MAN_ID));
					result.put("mappingKeyWord", keyword);
					result.put(LinkmanEntity.LINK_MAN_PHONE, item.get(LinkmanEntity.LINK_MAN_PHONE));
					resultlist.add(result);
				}
				
			}

		}
		
		return resultlist;
	}

	public HashMap<String, HashMap<String, String>> getLinkmanAll(Context context){
		// Built once; later changes to the contact list do not rebuild this map.
		if(all_linkman==null){
			all_linkman = new HashMap<String, HashMap<String, String>>();
			if(all_linkman_list==null){
				getLinkmanListAll(context);
			}
			if(all_linkman_list!=null){
				for(HashMap<String, String> linkman: all_linkman_list){
					all_linkman.put(linkman.get(LinkmanEntity.LINK_MAN_ID), linkman);
				}
			}
		}
		return all_linkman;
	}
	
	public HashMap<String, HashMap<String, String>> getLinkmanAllFromPhone(Context context){
		if(all_linkman_from_phone==null){
			all_linkman_from_phone = new HashMap<String, HashMap<String, String>>();
			if(all_linkman_list==null){
				getLinkmanListAll(context);
			}
			if(all_linkman_list!=null){
				for(HashMap<String, String> linkman: all_linkman_list){
					// Keys are phones without spaces, so lookups must strip spaces too.
					all_linkman_from_phone.put(linkman.get(LinkmanEntity.LINK_MAN_PHONE).replace(" ", ""), linkman);
				}
			}
		}
		return all_linkman_from_phone;
	}
	
	/**
	 * 返回所有系统联系人
	 * @param context
	 * @return
	 */
	public List<HashMap<String, String>> getLinkmanListAll(Context context){
		ContentResolver cr = context.getContentResolver();
		Cursor cursor_phone = null;
		HashMap<String, String> link_man_nickname = new HashMap<String, String>();
		ArrayList<HashMap<String, String>> sys_link_man_phone_list = new ArrayList<HashMap<String,String>>();
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String,String>>();
		try{
			cursor_phone = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
					null, 
					null, 
					null, 
					null);
			// Reuses the cache when the phone row count equals the cached size, so an equal-count
			// change in contacts goes unseen. Duplicate numbers make the sizes differ and force a
			// reload.
			if(all_linkman_list!=null&&cursor_phone.getCount() == all_linkman_list.size()){
				
				list=all_linkman_list;
			}else{
				if(cursor_phone.getCount() > 0){
					List<String> phoneList = new ArrayList<String>();
					while (cursor_phone.moveToNext()) {
						String phone = cursor_phone.getString(cursor_phone.getColumnIndex("data1")).replace(" ","");
						// Keeps only the first contact for each stripped number, so a shared
						// number maps to one contact.
						if(!phoneList.contains(phone)){
							phoneList.add(phone);
							HashMap<String, String> link_man_phone=new HashMap<String, String>();
							link_man_phone.put("linkman_id", cursor_phone.getString(cursor_phone.getColumnIndex("contact_id")));
							link_man_phone.put(LinkmanEntity.LINK_MAN_PHONE,phone);
							link_man_phone.put("photo_id", cursor_phone.getString(cursor_phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID)));
							link_man_phone.put(LinkmanEntity.LINK_MAN_NAME
									,cursor_phone.getString(cursor_phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
							sys_link_man_phone_list.add(link_man_phone);
						}
					}	
					cursor_phone.close();
				}
			}
		}finally{
			if (cursor_phone != null) {
				cursor_phone.close();
			}
		}
		
		// With no system phones the cache is left as it was and an empty list is returned.
		if(sys_link_man_phone_list.size()>0){
			Cursor cursor_nickname = null;
			try{
				// Only nicknames whose linkman_is_use is the string 'true' are merged; others come
				// back as null.
				cursor_nickname = _db.query("link_man", null, 
						"linkman_is_use='true'", null, null, null, null);
			    while(cursor_nickname.moveToNext()){
			    	link_man_nickname.put(cursor_nickname.getString(cursor_nickname.getColumnIndex("linkman_id")),
						    cursor_nickname.getString(cursor_nickname.getColumnIndex("linkman_nickname")));
			    }
			}finally{
				if(cursor_nickname!=null){
					cursor_nickname.close();
				}
			}
		    for(HashMap<String, String> link_man_phone:sys_link_man_phone_list){
		    	link_man_phone.put(LinkmanEntity.LINK_MAN_NICKNAME,
			    			link_man_nickname.get(link_man_phone.get("linkman_id")));
		    	list.add(link_man_phone);
		    }
		    all_linkman_list = list;
		}
		
		return list;
	}

	public String getLinkName(Context context,String linkman_Id){

		ContentResolver cr = context.getContentResolver();
		String data=null;
		String selection = ContactsContract.Contacts._ID+"=?";
		Cursor cursor = cr.query( ContactsContract.Contacts.CONTENT_URI,
						new String[]{ContactsContract.Contacts.DISPLAY_NAME},
						selection ,
						new String[]{linkman_Id},
						null);
		if(cursor!=null){
			if(cursor.moveToFirst()){
				int index = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			    data = cursor.getString(index);
			}
		}

		if(!cursor.isClosed()){
			cursor.close();
		}
		Log.e("a", String.valueOf(data));
				return data;		
	}
	
	public String getLinkNameByNumber(Context context,String number){
		
		String result = "";
		if(number!=null && !"".equals(number)){
			getLinkmanAllFromPhone(context);
			// Expects a number already stripped of spaces, matching the map's keys.
			HashMap<String, String> temp = all_linkman_from_phone.get(number);
			result = temp==null?"":temp.get(LinkmanEntity.LINK_MAN_NAME);
		}
		return result;
	}
	
	public String[] getLinkNameByNumber(Context context,String[] numbers){
		String[] result = null;
		// Reads exactly the first two entries, so the array must hold at least two numbers.
		if(numbers!=null && !"".equals(numbers)){
			result = new String[2];
			for(int i=0;i<2;i++){
				String phone = StringUtil.trimPhone(numbers[i]);
				result[i] = getLinkNameByNumber(context, phone);
				if(StringUtil.isEmpty(result[i])){
					// Falls back to the raw number when no contact name is found.
					result[i] = numbers[i];
				}
			}
		}
		return result;
	}
	
public String getLinkman_nicheng(String linkman_Id){
	String data=null;
		String sql = "select linkman_nickname  from link_man where linkman_is_use='true'"
				+ "  and linkman_id=?";
		Cursor c=_db.rawQuery(sql, new String[]{linkman_Id});
		if(c!=null&& c.moveToFirst()){
			data=c.getString(0);
		}
		if(!c.isClosed()){
			c.close();
		}
		return data;
							
	}
public Set<String> getAllNum4Photo(Context context){
	ContentResolver cr = context.getContentResolver();
	Cursor photo = null;
	Set<String> result = new HashSet<String>();
	Set<String> contactSet = new HashSet<String>();
	List<HashMap<String,String>> all_linkman_list =  getLinkmanListAll(context);
	
	try {
		photo = cr.query(ContactsContract.Data.CONTENT_URI, 
					new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID},  
					"mimetype = ? AND photo_id != 'null' ", 
					new String[]{"vnd.android.cursor.item/photo"}, 
					null);
		// Reuses the cached set when its size equals the photo row count; the set counts phones
		// and the cursor counts photos, so the sizes can differ even when nothing changed.
		if(number4HavePhoto != null && number4HavePhoto.size() == photo.getCount()){
			result = number4HavePhoto;
		}else{
			while(photo.moveToNext()){
				contactSet.add(photo.getString(photo.getColumnIndex("contact_id")));
			}		
			for(HashMap<String,String> temp_map:all_linkman_list){
				if(contactSet.contains(temp_map.get("linkman_id"))){
					result.add(temp_map.get(LinkmanEntity.LINK_MAN_PHONE));
				}
			}
			number4HavePhoto = result;
		}
	}catch(Exception e){
		Log.e(TAG,"getAllNum4Photo() throws exception:"+e);
	}finally{
		if(photo != null)
			photo.close();
	}
	Log.d(TAG, "getAllNum4Photo() result:"+result);
	return result;
}
}
