/*
 * Keeps two editable string lists, nicknames and sign names, loaded lazily through DataService and
 * written back whole after each successful change; it also adds lookups over the Android contacts
 * provider. Each getter reads its list once into a field, and the update and delete methods then
 * work by index on that cached field, so the getter (or an add, which calls it) must run before
 * them. A single shared instance comes from a holder class, and it uses whichever Context was last
 * passed to getInstance(Context). getDefultContactChar picks one uppercase character to represent
 * a name.
 */
package com.lormera.smsfsend.service.impl;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.service.SelfNicknameService;
import com.lormera.smsfsend.utils.StringUtil;

import java.io.InputStream;
import java.util.ArrayList;

public class SelfNicknameServiceImpl implements SelfNicknameService{
	private final static String TAG = SelfNicknameServiceImpl.class.getName();
	/**
	 * Set only through getInstance(Context); getContactAvatar dereferences it directly, so a
	 * Context must be supplied before that method is used.
	 */
	private Context context = null;
	/**
	 * Cached nickname list; null until getNicknameList or addOneNickname loads it, after which
	 * this in-memory copy is the one edited and saved.
	 */
	private ArrayList<String> nicknamelist = null;
	private ArrayList<String> signnamelist = null;
	private static final String nicknamelistfile = "nicknamelist.dat";
	private static final String signnamelistfile = "signnamelist.dat";
	public void setContext(Context _context){
		this.context = _context;
	}
	
	@Override
	public ArrayList<String> getNicknameList() {
		// Loads once and then returns the same list object, so callers and this service share one
		// list; if DataService returns null the field stays null and the next call tries again.
		if(nicknamelist == null){
			nicknamelist = DataService.getNickNameData(context);
		}
		return nicknamelist;
	}
	
	@Override
	public boolean updateOneNickname(String new_nickname, int index) {
		boolean isok = false;
		String strobj;
		// Reads the cached field directly, so getNicknameList must have loaded it first; an
		// out-of-range index or a blank name (null, empty or only whitespace) leaves the list
		// unchanged and returns false.
		if(index < 0 || index >= nicknamelist.size()){
			Log.e(TAG, "index 超出数组范围");
		}else if(new_nickname == null || "".equals(new_nickname.trim())){
			Log.e(TAG, "new_nickname 必须是有效数据");
		}else{
			// The whole list is passed to DataService after the set, not just the changed entry.
			nicknamelist.set(index, new_nickname);
			strobj = nicknamelist.get(index);
			if(new_nickname.equals(strobj)){
				DataService.saveNickName(nicknamelist, context);
				isok = true;
			}
		}
		return isok;
	}

	@Override
	public boolean delOneNickname(int index) {
		boolean isok = false;
		// Same bounds rule as the update; on success the entry is removed, later entries move down
		// one place, and the full list is saved.
		if(index < 0 || index >= nicknamelist.size()){
			Log.e(TAG, "index 超出数组范围");
		}else{
			nicknamelist.remove(index);
			DataService.saveNickName(nicknamelist, context);
			isok = true;
		}
		return isok;
	}

	@Override
	public int addOneNickname(String new_nickname) {
		int index = 0;
		// Goes through the getter so the new name is appended to the stored entries rather than to
		// a fresh empty list.
		nicknamelist = this.getNicknameList();
		if(nicknamelist == null){
			nicknamelist = new ArrayList<String>();
		}
		// Unlike the update, there is no check here, so null or blank names are appended; the
		// returned index is the new last position, e.g. 3 when the list held three entries.
		nicknamelist.add(new_nickname);
		DataService.saveNickName(nicknamelist, context);
		index = nicknamelist.size()-1;
		return index;
	}
	

	
	@Override
	public ArrayList<String> getSignnameList() {
		// Same lazy load and retry-on-null rule as the nickname list, kept in its own field and
		// saved through its own DataService methods.
		if(signnamelist == null){
			signnamelist = DataService.getSignNameData(context);
		}
		return signnamelist;
	}

	@Override
	public boolean updateOneSignname(String new_signname, int index) {
		boolean isok = false;
		String strobj;
		// Mirrors updateOneNickname: the sign-name list must already be loaded, the index in range
		// and the name non-blank.
		if(index < 0 || index >= signnamelist.size()){
			Log.e(TAG, "index 超出数组范围");
		}else if(new_signname == null || "".equals(new_signname.trim())){
			Log.e(TAG, "new_signname 必须是有效数据");
		}else{
			signnamelist.set(index, new_signname);
			strobj = signnamelist.get(index);
			if(new_signname.equals(strobj)){
				DataService.saveSignName(signnamelist, context);
				isok = true;
			}
		}
		return isok;
	}

	@Override
	public boolean delOneSignname(int index) {
		boolean isok = false;
		if(index < 0 || index >= signnamelist.size()){
			Log.e(TAG, "index 超出数组范围");
		}else{
			signnamelist.remove(index);
			DataService.saveSignName(signnamelist, context);
			isok = true;
		}
		return isok;
	}

	@Override
	public int addOneSignname(String new_signname) {
		int index = 0;
		// As in addOneNickname, loading first keeps the stored sign names, and the returned index
		// is size minus one.
		signnamelist = this.getSignnameList();
		if(signnamelist == null){
			signnamelist = new ArrayList<String>();
		}
		signnamelist.add(new_signname);
		DataService.saveSignName(signnamelist, context);
		index = signnamelist.size()-1;
		return index;
	}
	
	/**
	 * SelfNicknameServiceImpl 单实例
	 *
	 */
	private static class SingleHolder{
		/**
		 * Created once, by JVM class initialization, when SingleHolder is first referenced by
		 * either getInstance.
		 */
		private static SelfNicknameServiceImpl objsingle = new SelfNicknameServiceImpl();
		static void setContext(Context context){
			objsingle.setContext(context);
		}
	}
	
	public static SelfNicknameServiceImpl getInstance(Context context){
		// Each call replaces the shared Context, so every holder of the instance uses the latest
		// one.
		SingleHolder.setContext(context);
		return SingleHolder.objsingle;
	}
	
	public static SelfNicknameServiceImpl getInstance(){
		// Returns the shared instance without touching its Context, which stays null unless
		// getInstance(Context) ran earlier.
		return SingleHolder.objsingle;
	}
	
	/**
	 * 根据号码，获取联系人头像
	 */
	@Override
	public Drawable getContactAvatar(String number, int width, int height) {
		Uri uri = null;
		// 根据查询的结果，表示该号码在通信录存储 
		uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, number);
		   
		Cursor cursor = context.getContentResolver().query(uri,  
		         new String[]{ ContactsContract.PhoneLookup._ID}, null, null, null); 
		Drawable d = null;
		if(cursor.moveToFirst()) {
			long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));  
		    Uri myPerson = ContentUris .withAppendedId(ContactsContract.Contacts.CONTENT_URI ,  contactId );  
		    InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver() ,  myPerson);  
		    d = BitmapDrawable.createFromStream(is, number);
		} 
		cursor.close();
		return d;
	}

	@Override
	public String[] getContact(Context ctx, long id) {
		String[] contact = null;
		Uri myPerson = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		// Reads the contact's phone rows; with none the result is null, with several the first.
		Cursor cursor = ctx.getContentResolver().query(myPerson, new String[] { ContactsContract.Contacts._ID, ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.Contacts.DISPLAY_NAME, }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { String.valueOf(id) }, null);
       try {
           if (cursor.getCount() > 0) {
              cursor.moveToFirst();
              int nameindex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
              int numindex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
              String phone = cursor.getString(numindex);
              String name = cursor.getString(nameindex);
              // The pair is ordered phone number first, display name second.
              contact = new String[] {phone, name };
              return contact;
           }
       } finally {
           if (cursor != null) {
        	   cursor.close();
              }
       }
		return contact;
	}

	@Override
	public String getDefultContactChar(String name) {
		String filteredName = StringUtil.stringFilterForNormal(name);
		String s = "";
		// Example: "Tom张" is not all Latin letters, so the loop scans from the end and stops at
		// '张'; "John2" gives "N"; "123" has no letter or CJK character, so the i == 0 branch takes
		// '1'; "alice" takes its first letter, giving "A"; an empty filtered name gives "".
		if (filteredName.matches("^[A-Za-z]+$") != true) {
			// Scanning runs backwards, so the last CJK ideograph in U+4E00 to U+9FA5, or the last
			// Latin letter, wins.
			for (int i = filteredName.length() - 1; i >= 0; i--) {
				if (("" + filteredName.charAt(i)).matches("[\\u4E00-\\u9FA5]")
						|| ("" + filteredName.charAt(i)).matches("[A-Za-z]")) {
					s += filteredName.charAt(i);
					break;
				} else {
					if (i == 0) {
						s += filteredName.charAt(0);
					}
				}
			}
		} else {
			s += filteredName.charAt(0);
		}
		return s.toUpperCase();
	}
	
}
