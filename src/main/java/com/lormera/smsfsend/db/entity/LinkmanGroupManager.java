/*
 * Manages contact groups and their members through the Android contacts provider, plus a
 * per-number summary of the call log. Group reads turn system titles into display titles through
 * keymap. If no undeleted group is found, the reads create four default groups and read again,
 * using the seeding flag to stop a second round. Member methods take aggregate contact IDs and
 * turn them into raw contact IDs, because membership rows hang off raw contacts. Group ID -1
 * stands for contacts in no group; those lookups join provider data with the contact list from
 * AppContent.dao_linkman.
 */
package com.lormera.smsfsend.db.entity;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.util.Log;

import com.lormera.smsfsend.AppContent;
import com.lormera.smsfsend.db.ModeManagerBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class LinkmanGroupManager extends ModeManagerBase{
	private static final String TAG="LinkmanGroupManager";
	private ContentResolver cr=null;
	private Context context=null;
	// Set while getAllGroups reads the groups just seeded, so that read seeds no more.
	private boolean seeding=false;
	
	/**
	 * Maps stored group titles to the titles shown in results; a title with no entry is shown as
	 * stored. It is static and mutable, so every instance shares it. Seeding stores the mapped
	 * values, which are not keys, so they read back unchanged.
	 */
	public static HashMap<String, String> keymap=new HashMap<String, String>();
	
	static{
		keymap.put("System Group: Friends", "朋友");
		keymap.put("System Group: Family", "家人");
		keymap.put("System Group: Coworkers", "同事");
		keymap.put("Starred in Android", "关注");
		keymap.put("System Group: My Contacts", "My Contacts");
	}
	
	public LinkmanGroupManager(Context context){
		this.context=context;
		cr=context.getContentResolver();
	}
	//添加群组
	public Uri addGroup(String groupName){
		// Every group is created under one fixed account name and type; the result is the
		// provider's URI for the new row.
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.TITLE, groupName);
		values.put(ContactsContract.Groups.ACCOUNT_NAME, "local-contacts");
		values.put(ContactsContract.Groups.ACCOUNT_TYPE, "com.local.contacts");
		return cr.insert(ContactsContract.Groups.CONTENT_URI , values);
	}
	
	//修改群组名称
	public int updateGroupName(int groupID,String newGroupName){
		// Returns the number of rows the provider changed, which is 0 when no group has this ID.
		Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI , groupID);
		ContentValues cv=new ContentValues();
		cv.put(ContactsContract.Groups.TITLE, newGroupName);
		return cr.update(uri, cv, null, null);
	}
	
	//删除群组
	public int delGroup(int groupID){		
		Uri uri = ContentUris.withAppendedId(ContactsContract.Groups.CONTENT_URI , groupID);
		int result=cr.delete(uri, null, null);
		Log.d(TAG,"delGroup:uri="+uri+",result="+result);
		return result;
	}

	/**只包含分组名称**/
	public ArrayList<HashMap<String,String>> getAllGroupsOnlyName(){
		// Same query and title mapping as getAllGroups, but without the per-group member count
		// query.
		ArrayList<HashMap<String,String>> result=new ArrayList<HashMap<String,String>>();
		Cursor c = null ;
		try{
			c = cr.query(ContactsContract.Groups.CONTENT_URI ,
						new String[] { ContactsContract.Groups._ID , ContactsContract.Groups.TITLE } ,
						ContactsContract.Groups.DELETED + "=?" ,
						new String[] { "0" } , null) ;
			
				while(c.moveToNext()){
					HashMap<String,String> row = new HashMap<String,String>();
					String key="";
					 key = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));
					row.put("_id", ""+c.getInt(c.getColumnIndex(ContactsContract.Groups._ID)));
					
					// For example, a stored "System Group: Family" comes back under the keymap
					// value for that key.
					if(keymap.get(key)!=null){
						key = keymap.get(key);
					}
					row.put(ContactsContract.Groups.TITLE, key);
					result.add(row);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
			// A failed query seeds nothing: the groups may well exist.
			return result;
		}finally{
			if(c!=null){
				c.close();
			}
		}
		// An empty result seeds four default groups. It then returns getAllGroups(), so this
		// path's rows also carry member_count.
		if(result.size()==0){
			addGroup(keymap.get("System Group: Friends"));
			addGroup(keymap.get("System Group: Family"));
			addGroup(keymap.get("System Group: Coworkers"));
			addGroup(keymap.get("Starred in Android"));
			// If the inserts leave the table still empty, getAllGroups returns it empty without
			// seeding again.
			seeding=true;
			result=getAllGroups();
			seeding=false;
		}else{
			Log.d(TAG,"getAllGroups:result="+result);
		}
		return result;
	}
	
	
	//获取所有群组
	public ArrayList<HashMap<String,String>> getAllGroups(){
		// Rows hold "_id", the group TITLE after keymap mapping, and "member_count"; only groups
		// with DELETED = 0 are read.
		ArrayList<HashMap<String,String>> result=new ArrayList<HashMap<String,String>>();
		Cursor c = null ;
		try{
			c = cr.query(ContactsContract.Groups.CONTENT_URI ,
						new String[] { ContactsContract.Groups._ID , ContactsContract.Groups.TITLE } ,
						ContactsContract.Groups.DELETED + "=?" ,
						new String[] { "0" } , null) ;
			
				while(c.moveToNext()){
					HashMap<String,String> row = new HashMap<String,String>();
					String key="";
					 key = c.getString(c.getColumnIndex(ContactsContract.Groups.TITLE));
					row.put("_id", ""+c.getInt(c.getColumnIndex(ContactsContract.Groups._ID)));
					
					if(keymap.get(key)!=null){
						key = keymap.get(key);
					}
					row.put(ContactsContract.Groups.TITLE, key);
					// Runs one more provider query for each group, so the cost grows with the
					// number of groups.
					row.put("member_count", getGroupMemberCount(row.get("_id")));
					result.add(row);
			}
		}catch(Exception e){
			Log.e(TAG, e.getMessage());
			return result;
		}finally{
			if(c!=null){
				c.close();
			}
		}
		// With seeding set, this is the re-read right after seeding, so an empty table is returned
		// as it is.
		if(result.size()==0 && !seeding){
			addGroup(keymap.get("System Group: Friends"));
			addGroup(keymap.get("System Group: Family"));
			addGroup(keymap.get("System Group: Coworkers"));
			addGroup(keymap.get("Starred in Android"));
			seeding=true;
			result=getAllGroups();
			seeding=false;
		}else{
			Log.d(TAG,"getAllGroups:result="+result);
		}
		return result;
	}
	
	
	//根据群组ID获取所有成员数量
	private String getGroupMemberCount(String group_id){
	
		// Counts members as distinct display names, not rows. Two members both named "Ann" plus
		// one "Bob" give "2", and members with no name all count together as one.
		Cursor cursor = null ;
		Set<String> set=new HashSet<String>();
		String result="";
		try {
			String[] projection =  {          
					ContactsContract.Data.DISPLAY_NAME
			};
			String selection = ContactsContract.Data.MIMETYPE + " = ? AND "+ GroupMembership.GROUP_ROW_ID + " = ?";
			String[] selectionArgs = new String[] { GroupMembership.CONTENT_ITEM_TYPE, group_id};
			cursor = cr.query(ContactsContract.Data.CONTENT_URI, projection, selection, selectionArgs, null);
			while (cursor.moveToNext()) {
				set.add(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)));
			}
			result=""+set.size();
		} catch (Exception e) {
			Log.e(TAG, "getGroupMemberCount thorws exception:"+e.toString());
			// Any failure reports "0" rather than an empty string.
			result="0";
		} finally {		
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	
	}

	
	/**
	 * Copies each row into a map from column name to getString value. An empty cursor gives an
	 * empty list, and the cursor is left open for the caller.
	 */
	private ArrayList<HashMap<String, String>> getDataFromCursor(Cursor cursor) {
		ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();
		if (cursor.moveToFirst()) {
			int c = cursor.getColumnCount();
			do {
				HashMap<String, String> row = new HashMap<String, String>();
				
				for (int i = 0, j = c; i < j; i++) {
					String key = cursor.getColumnName(i);
					String value = cursor.getString(i);
					row.put(key, value);
				}
				result.add(row);
			} while (cursor.moveToNext());
		}
		return result;
	}

	
	//群组添加成员
	public int addGroupMembers(int groupID,ArrayList<String> contactIDs){
		// Returns the bulkInsert count, so an empty list inserts nothing and returns 0.
		ContentValues[] cvs = new ContentValues[contactIDs.size()];
		for(int i = 0; i < contactIDs.size();i++){
			ContentValues cv=new ContentValues();
			// Membership is attached to the contact's first raw contact only. A contact with no
			// raw contact gets -1 here, and a non-numeric ID throws out of this method.
			long rawContactId=queryForRawContactId(context.getContentResolver(), contactIDs.get(i));
			cv.put(Data.RAW_CONTACT_ID,rawContactId );
			cv.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
			cv.put(GroupMembership.GROUP_ROW_ID, groupID);
			cvs[i]=cv;
		}
		return cr.bulkInsert(ContactsContract.Data.CONTENT_URI, cvs);		
	}
	
	//群组删除成员
	public int delGroupMembers(int groupID,ArrayList<String> ids){
		int result=0;
		for(int i=0;i<ids.size();i++){
			Cursor aggregationCursor = null;
			try{
				// Each ID is handled on its own, so a failing ID is logged and the loop goes on
				// with the rest.
				long rawContactId =queryForRawContactId(cr, ids.get(i));
				String result_del_where = ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ? AND " +
						  				  ContactsContract.Data.MIMETYPE + " = ? AND "+ ContactsContract.Data.RAW_CONTACT_ID+ " = ?";
				String[] result_del_where_params = new String[]{ String.valueOf(groupID) ,
									    						ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE ,
									    						String.valueOf(rawContactId)};
				
				// The three-part match removes only this group's membership row for this raw
				// contact, and adds the deleted count to the total.
				result+= cr.delete(ContactsContract.Data.CONTENT_URI, result_del_where , result_del_where_params);
			}catch(Exception e){
				Log.e(TAG,e.getMessage());
			}finally {
				if (aggregationCursor != null) {
					aggregationCursor.close();
				}
			}
		}
		return result;
	}
	
	//获取群组成员
	public Set<Integer> getGroupMembers(int groupID){
		Set<Integer> allContactset=new HashSet<Integer>();
		Set<Integer> contactSet=new HashSet<Integer>();
		try{
			//如果ID=-1，查询所有群组，将属于群组的联系人从总的联系人中排除
			if(groupID==-1){
				Cursor cursor = null ;
				String selection = ContactsContract.Data.MIMETYPE + " = ?";
				String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
				cursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{Data.CONTACT_ID}, selection, selectionArgs, null);
				while (cursor.moveToNext()) {
					contactSet.add(cursor.getInt(cursor.getColumnIndex(Data.CONTACT_ID)));
				}
				cursor.close();
				Log.d(TAG, "the grouped contact_id:"+contactSet+",count:"+contactSet.size());
				HashMap<String, HashMap<String, String>> all_linkman=AppContent.dao_linkman.getLinkmanAll(context);
				Iterator<String> iterator=all_linkman.keySet().iterator();
				while(iterator.hasNext()){
					String temp_all_contact_id=iterator.next();
					allContactset.add(Integer.valueOf(temp_all_contact_id));
				}
				Log.d(TAG, "all contact_id:"+allContactset+",count:"+allContactset.size());
				
				// Example: all contacts {1,2,3} and grouped {2,5} leave {1,3}; 5 is ignored
				// because it is not in the full list.
				Iterator<Integer> iterator2=contactSet.iterator();
				while(iterator2.hasNext()){
					Integer temp_group_contact_id=iterator2.next();
					if(allContactset.contains(temp_group_contact_id)){
						allContactset.remove(temp_group_contact_id);
						Log.d(TAG, " doest need  contact_id:"+temp_group_contact_id);
					}
				}
				Log.d(TAG, " the after removing contact_id:"+allContactset+",count:"+allContactset.size());
			//如果ID为当前群组ID，则排除重复联系人。
			}else{
				String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?";
				String[] selectionArgs = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupID) };
				// On any exception the set is returned as far as it was filled, so a failure looks
				// like fewer members.
				Cursor cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);
				
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					long contactId = cursor.getLong(cursor.getColumnIndex(Data.CONTACT_ID));
					allContactset.add((int) contactId);
				}
				cursor.close();
			}
		}catch(Exception e){
			Log.e(TAG,"getGroupMembers throws exception:"+e.toString());
		}
		
		return allContactset;
	}
	
	/**
	 * Returns the phone numbers of a group's members, or of ungrouped contacts for -1, with
	 * duplicates removed and no set order. Returns null if an exception comes before the list is
	 * built.
	 */
	public List<String> getGroupMembersNum(int groupID){
		List<String> numList=null;
		Cursor cursor = null ;
		Cursor cip = null,p=null;
		long contactId=0;
		Set<Integer> allContactset=new HashSet<Integer>();
		Set<Integer> contactSet=new HashSet<Integer>();
		Set<String> nums=new HashSet<String>();
		try{
			String selection = null;
			String[] selectionArgs = null;
			List<HashMap<String, String>> all_linkman_list=AppContent.dao_linkman.getLinkmanListAll(context);
			//查询所有群组
			if(-1== groupID){
				selection = ContactsContract.Data.MIMETYPE + " = ?";
				selectionArgs = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE};
				cursor = cr.query(ContactsContract.Data.CONTENT_URI, new String[]{Data.CONTACT_ID}, selection, selectionArgs, null);
				while (cursor.moveToNext()) {
					contactSet.add(cursor.getInt(cursor.getColumnIndex(Data.CONTACT_ID)));
		    	}
				
				for(HashMap<String, String> temp_map:all_linkman_list){
					// Every linkman_id must parse as an integer; one bad value throws and ends the
					// method with null.
					if(!contactSet.contains(Integer.valueOf(temp_map.get("linkman_id")))){
						nums.add(temp_map.get("linkman_phone"));
					}
				}
				numList=new ArrayList<String>(nums);
				Log.d(TAG, "result numList:"+numList+",count:"+numList.size());
			}else{
				selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?";
				selectionArgs = new String[] { ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupID) };
				cursor = cr.query(ContactsContract.Data.CONTENT_URI, null, selection, selectionArgs, null);				
				int count = cursor.getCount();
				for (int i = 0; i < count; i++) {
					cursor.moveToPosition(i);
					contactId = cursor.getLong(cursor.getColumnIndex(Data.CONTACT_ID));
					contactSet.add((int) contactId);
			 	}
				for(HashMap<String, String> temp_map:all_linkman_list){
					for(Integer temp_contact_id:contactSet){
						// Matches by comparing linkman_id with each contact ID as a string, so the
						// work is the linkman count times the member count.
						if(temp_map.get("linkman_id").equals(""+temp_contact_id)){
							nums.add(temp_map.get("linkman_phone"));
						}
					}
				}
				numList=new ArrayList<String>(nums);
			}
		}catch(Exception e){
			Log.e(TAG, "getGroupMembers throws exception:"+e.toString());
		}finally{
			if (cursor != null) {
				cursor.close();
			} 			
			if (cip != null && !cip.isClosed()) {
				cip.close();
			}
			if (p != null && !p.isClosed()) {
				p.close();
			}
		}
		return numList;
		
	}
	
	public ArrayList<HashMap<String, String>> getAllCallsList(){
		ArrayList<HashMap<String, String>> result=new ArrayList<HashMap<String,String>>();
		HashMap<String, String> map=null;//通话数量,最大值日期,号码,姓名,通话类型
		// The provider puts the selection in parentheses, so this closes the WHERE clause early
		// and adds GROUP BY number; each row then sums up one number.
		String selection="1=1) group by (number";
		// The aliases times and max_date are read back by name below: the call count and the
		// latest call date for each number.
		String[] projection={"max("+CallLog.Calls.DATE+") as max_date","count("+CallLog.Calls.NUMBER+") as times",CallLog.Calls.CACHED_NAME,CallLog.Calls.NUMBER,CallLog.Calls.TYPE};
		String sortOrder = CallLog.Calls.DATE + " DESC";
		Cursor c = null;
		try{
			c = cr.query(CallLog.Calls.CONTENT_URI,projection, selection, null, sortOrder) ;
			while(c.moveToNext()){
				map = new HashMap<String, String>();
				map.put("calls_count", "" + c.getLong(c.getColumnIndex("times")));
				map.put("date", "" + c.getLong(c.getColumnIndex("max_date")));
				map.put("number", "" + c.getString(c.getColumnIndex(CallLog.Calls.NUMBER)));
				map.put("name", c.getString(c.getColumnIndex(CallLog.Calls.CACHED_NAME)));
				map.put("type", "" + c.getInt(c.getColumnIndex(CallLog.Calls.TYPE)));
				result.add(map);
			}
		}catch(Exception e){
			Log.e(TAG, "getAllCallsList throws Exception:"+e.toString());
			// Unlike the group reads, a failure here returns null rather than a partial list.
			return null;
		}finally{
			if (c != null) {
				c.close();
			}
		}
		Log.d(TAG, "getAllCallsList:"+result);
		return result ;
	}
	
	
	/**
	 * Returns the ID of the first raw contact whose CONTACT_ID matches, or -1 if none matches. The
	 * ID is parsed with Integer.valueOf before it goes into the selection, so non-numeric input
	 * throws.
	 */
	private long queryForRawContactId(ContentResolver cr, String contactId) {
	    Cursor rawContactIdCursor = null;
	    long rawContactId = -1;
	    try {
	        rawContactIdCursor = cr.query(RawContacts.CONTENT_URI,
	                new String[] {RawContacts._ID},
	                RawContacts.CONTACT_ID+"="+Integer.valueOf(contactId), null, null);
	        if (rawContactIdCursor != null && rawContactIdCursor.moveToFirst()) {
	            rawContactId = rawContactIdCursor.getLong(0);
	        }
	    } finally {
	        if (rawContactIdCursor != null) {
	            rawContactIdCursor.close();
	        }
	    }
	    return rawContactId;
	}
	
	/**
	 * Reverse of queryForRawContactId: returns the contact ID that owns the raw contact, or -1 if
	 * the raw contact is not found.
	 */
	public long queryForContactId(ContentResolver cr, long rawContactId) {
	    Cursor contactIdCursor = null;
	    long contactId = -1;
	    try {
	        contactIdCursor = cr.query(RawContacts.CONTENT_URI,
	                new String[] {RawContacts.CONTACT_ID},
	                RawContacts._ID+"="+rawContactId, null, null);
	        if (contactIdCursor != null && contactIdCursor.moveToFirst()) {
	            contactId = contactIdCursor.getLong(0);
	        }
	    } finally {
	        if (contactIdCursor != null) {
	            contactIdCursor.close();
	        }
	    }
	    return contactId;
	}
	
	public boolean isExitGroupName(String groupName){
		
		Cursor c = null ;
		
		try{
			// Compares against the stored title exactly, with no keymap mapping and no account
			// filter; only undeleted groups count.
			c = cr.query(ContactsContract.Groups.CONTENT_URI ,
						null,
						ContactsContract.Groups.TITLE + " =? AND "+ContactsContract.Groups.DELETED + "=?" ,
						new String[] { groupName , "0" } , null) ;
			if(c.getCount() > 0){
				return true ;
			}
			else{
				return false ;
			}
		}catch(Exception e){
			// A failed query reports the name as absent.
			Log.e(TAG, e.getMessage());
			return false ;
		}finally{
			if(c!=null){
				c.close();
			}
		}
	}
	
	
}
