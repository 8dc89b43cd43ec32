/*
 * Stand-in for the phone's contacts provider (authority "com.android.contacts"), which Robolectric
 * lacks: contacts, raw contacts, data rows (names, phone numbers, photos, group memberships), groups
 * and phone lookup by number, kept in SQLite, with change notifications. A contact is added as a
 * contacts app adds one: a raw contact, then its data rows; the contact row, its display_name and
 * sort_key are derived here.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class ContactsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.contacts";
	public static final Uri ROOT = Uri.parse("content://" + AUTHORITY + "/");

	public static final String NAME = "vnd.android.cursor.item/name";
	public static final String PHONE = "vnd.android.cursor.item/phone_v2";
	public static final String PHOTO = "vnd.android.cursor.item/photo";

	private static final int CONTACTS = 1, CONTACTS_ID = 2, CONTACTS_PHOTO = 3, RAW = 4, RAW_ID = 5,
			DATA = 6, DATA_ID = 7, PHONES = 8, PHONES_ID = 9, LOOKUP = 10, GROUPS = 11, GROUPS_ID = 12;

	private static final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		matcher.addURI(AUTHORITY, "contacts", CONTACTS);
		matcher.addURI(AUTHORITY, "contacts/#", CONTACTS_ID);
		matcher.addURI(AUTHORITY, "contacts/#/photo", CONTACTS_PHOTO);
		matcher.addURI(AUTHORITY, "raw_contacts", RAW);
		matcher.addURI(AUTHORITY, "raw_contacts/#", RAW_ID);
		matcher.addURI(AUTHORITY, "data", DATA);
		matcher.addURI(AUTHORITY, "data/#", DATA_ID);
		matcher.addURI(AUTHORITY, "data/phones", PHONES);
		matcher.addURI(AUTHORITY, "data/phones/#", PHONES_ID);
		matcher.addURI(AUTHORITY, "phone_lookup/*", LOOKUP);
		matcher.addURI(AUTHORITY, "groups", GROUPS);
		matcher.addURI(AUTHORITY, "groups/#", GROUPS_ID);
	}

	private SQLiteOpenHelper helper;

	static class Db extends SQLiteOpenHelper {
		Db(Context context) {
			super(context, "contacts2.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, name_raw_contact_id INTEGER,"
					+ " display_name TEXT, display_name_alt TEXT, sort_key TEXT, photo_id INTEGER, lookup TEXT,"
					+ " last_time_contacted INTEGER DEFAULT 0, times_contacted INTEGER DEFAULT 0, starred INTEGER DEFAULT 0,"
					+ " has_phone_number INTEGER DEFAULT 0, in_visible_group INTEGER DEFAULT 1, custom_ringtone TEXT,"
					+ " send_to_voicemail INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
					+ " account_name TEXT, account_type TEXT, sourceid TEXT, version INTEGER DEFAULT 1,"
					+ " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, display_name TEXT, sort_key TEXT, starred INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT,"
					+ " is_primary INTEGER DEFAULT 0, is_super_primary INTEGER DEFAULT 0, data_version INTEGER DEFAULT 0,"
					+ " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
					+ " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)");
			db.execSQL("CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,"
					+ " account_name TEXT, account_type TEXT, sourceid TEXT, system_id TEXT, version INTEGER DEFAULT 1,"
					+ " dirty INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, group_visible INTEGER DEFAULT 1,"
					+ " should_sync INTEGER DEFAULT 1, favorites INTEGER DEFAULT 0, auto_add INTEGER DEFAULT 0)");
			// Data rows as the provider shows them: each row with its raw contact's contact and the
			// contact's name and photo.
			db.execSQL("CREATE VIEW view_data AS SELECT data.*, raw_contacts.contact_id AS contact_id,"
					+ " raw_contacts.account_name AS account_name, raw_contacts.account_type AS account_type,"
					+ " contacts.display_name AS display_name, contacts.sort_key AS sort_key, contacts.photo_id AS photo_id,"
					+ " contacts.lookup AS lookup, contacts.starred AS starred, contacts.in_visible_group AS in_visible_group,"
					+ " contacts.last_time_contacted AS last_time_contacted, contacts.times_contacted AS times_contacted,"
					+ " contacts.has_phone_number AS has_phone_number"
					+ " FROM data JOIN raw_contacts ON data.raw_contact_id = raw_contacts._id"
					+ " JOIN contacts ON raw_contacts.contact_id = contacts._id WHERE raw_contacts.deleted = 0");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	@Override
	public boolean onCreate() {
		helper = new Db(getContext());
		return true;
	}

	/**
	 * DATA_ID and PHONES_ID give null here; the platform provider answers with the row's mimetype.
	 */
	@Override
	public String getType(Uri uri) {
		switch (matcher.match(uri)) {
		case CONTACTS:
			return "vnd.android.cursor.dir/contact";
		case CONTACTS_ID:
			return "vnd.android.cursor.item/contact";
		case RAW:
			return "vnd.android.cursor.dir/raw_contact";
		case RAW_ID:
			return "vnd.android.cursor.item/raw_contact";
		case PHONES:
			return "vnd.android.cursor.dir/phone_v2";
		case GROUPS:
			return "vnd.android.cursor.dir/group";
		case GROUPS_ID:
			return "vnd.android.cursor.item/group";
		default:
			return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getReadableDatabase();
		String table;
		String where = null;
		switch (matcher.match(uri)) {
		case CONTACTS:
			table = "contacts";
			break;
		case CONTACTS_ID:
			table = "contacts";
			where = "_id=" + ContentUris.parseId(uri);
			break;
		case CONTACTS_PHOTO:
			table = "view_data";
			where = "_id=(SELECT photo_id FROM contacts WHERE _id=" + Long.parseLong(uri.getPathSegments().get(1)) + ")";
			break;
		case RAW:
			table = "raw_contacts";
			break;
		case RAW_ID:
			table = "raw_contacts";
			where = "_id=" + ContentUris.parseId(uri);
			break;
		case DATA:
			table = "view_data";
			break;
		case DATA_ID:
			table = "view_data";
			where = "_id=" + ContentUris.parseId(uri);
			break;
		case PHONES:
			table = "view_data";
			where = "mimetype='" + PHONE + "'";
			break;
		case PHONES_ID:
			table = "view_data";
			where = "mimetype='" + PHONE + "' AND _id=" + ContentUris.parseId(uri);
			break;
		case LOOKUP:
			table = "(SELECT contact_id AS _id, display_name, data1 AS number, data2 AS type, data3 AS label,"
					+ " photo_id, lookup, starred, in_visible_group, last_time_contacted, times_contacted,"
					+ " has_phone_number, _id AS data_id FROM view_data WHERE mimetype='" + PHONE + "')";
			where = "data_id IN (" + lookup(db, uri.getLastPathSegment()) + ")";
			break;
		case GROUPS:
			table = "groups";
			break;
		case GROUPS_ID:
			table = "groups";
			where = "_id=" + ContentUris.parseId(uri);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		StringBuilder sql = new StringBuilder("SELECT ").append(projection == null ? "*" : join(projection))
				.append(" FROM ").append(table);
		if (and(where, selection) != null) {
			sql.append(" WHERE ").append(and(where, selection));
		}
		if (sortOrder != null) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		Cursor c = db.rawQuery(sql.toString(), selectionArgs);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** The phone rows whose number is the same phone number as the given one. */
	private String lookup(SQLiteDatabase db, String number) {
		StringBuilder ids = new StringBuilder("-1");
		Cursor c = db.rawQuery("SELECT _id, data1 FROM data WHERE mimetype=?", new String[] { PHONE });
		try {
			while (c.moveToNext()) {
				if (c.getString(1) != null && PhoneNumberUtils.compare(c.getString(1), number)) {
					ids.append(',').append(c.getLong(0));
				}
			}
		} finally {
			c.close();
		}
		return ids.toString();
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		long id;
		switch (matcher.match(uri)) {
		case RAW:
			// Each raw contact gets a contact of its own here; the platform provider joins raw
			// contacts it takes for the same person into one contact.
			db.beginTransaction();
			try {
				v.remove("contact_id");
				id = db.insertOrThrow("raw_contacts", "account_name", v);
				ContentValues contact = new ContentValues();
				contact.put("name_raw_contact_id", id);
				long contactId = db.insertOrThrow("contacts", "display_name", contact);
				contact.clear();
				contact.put("lookup", "0r" + id);
				db.update("contacts", contact, "_id=" + contactId, null);
				contact.clear();
				contact.put("contact_id", contactId);
				db.update("raw_contacts", contact, "_id=" + id, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
			notifyChange(uri);
			return ContentUris.withAppendedId(uri, id);
		case DATA:
		case PHONES:
			if (matcher.match(uri) == PHONES) {
				v.put("mimetype", PHONE);
			}
			if (NAME.equals(v.getAsString("mimetype")) && v.getAsString("data1") == null) {
				// The display name from the name's parts, family name first when it is written in hanzi.
				String given = v.getAsString("data2"), family = v.getAsString("data3");
				v.put("data1", family == null ? given : given == null ? family
						: family.matches(".*[\\u4e00-\\u9fa5].*") ? family + given : given + " " + family);
			}
			id = db.insertOrThrow("data", null, v);
			derive(db, v.getAsLong("raw_contact_id"));
			notifyChange(uri);
			return ContentUris.withAppendedId(Uri.withAppendedPath(ROOT, "data"), id);
		case GROUPS:
			id = db.insertOrThrow("groups", "title", v);
			notifyChange(uri);
			return ContentUris.withAppendedId(uri, id);
		// Inserting into contacts throws IllegalArgumentException here; the platform provider
		// throws UnsupportedOperationException, because it only creates contacts from raw
		// contacts.
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		switch (matcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_ID:
			count = db.update("contacts", values, and(idWhere(uri), selection), selectionArgs);
			break;
		case RAW:
		case RAW_ID:
			count = db.update("raw_contacts", values, and(idWhere(uri), selection), selectionArgs);
			break;
		case DATA:
		case DATA_ID: {
			List<Long> raws = rawsOf(db, and(idWhere(uri), selection), selectionArgs);
			count = db.update("data", values, and(idWhere(uri), selection), selectionArgs);
			for (Long raw : raws) {
				derive(db, raw);
			}
			break;
		}
		case GROUPS:
		case GROUPS_ID:
			count = db.update("groups", values, and(idWhere(uri), selection), selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		int count;
		String where = and(idWhere(uri), selection);
		switch (matcher.match(uri)) {
		case CONTACTS:
		case CONTACTS_ID:
			// Rows are deleted at once here; the platform provider, unless the caller is a sync
			// adapter, only sets deleted=1 on the raw contacts.
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id IN"
					+ " (SELECT _id FROM contacts WHERE " + orTrue(where) + "))", args(selectionArgs));
			db.execSQL("DELETE FROM raw_contacts WHERE contact_id IN (SELECT _id FROM contacts WHERE " + orTrue(where) + ")",
					args(selectionArgs));
			count = db.delete("contacts", where, selectionArgs);
			break;
		case RAW:
		case RAW_ID:
			// Deleted at once here, unlike the platform provider, which only marks the raw contact
			// deleted for a caller that is not a sync adapter.
			db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + orTrue(where) + ")",
					args(selectionArgs));
			count = db.delete("raw_contacts", where, selectionArgs);
			db.execSQL("DELETE FROM contacts WHERE _id NOT IN (SELECT contact_id FROM raw_contacts)");
			break;
		case DATA:
		case DATA_ID: {
			List<Long> raws = rawsOf(db, where, selectionArgs);
			count = db.delete("data", where, selectionArgs);
			for (Long raw : raws) {
				derive(db, raw);
			}
			break;
		}
		case GROUPS:
		case GROUPS_ID:
			db.execSQL("DELETE FROM data WHERE mimetype='vnd.android.cursor.item/group_membership' AND data1 IN"
					+ " (SELECT _id FROM groups WHERE " + orTrue(where) + ")", args(selectionArgs));
			count = db.delete("groups", where, selectionArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/** The raw contacts of the data rows the selection names (over the data table's own columns). */
	private List<Long> rawsOf(SQLiteDatabase db, String where, String[] selectionArgs) {
		List<Long> raws = new ArrayList<Long>();
		Cursor c = db.rawQuery("SELECT DISTINCT raw_contact_id FROM data WHERE " + orTrue(where), selectionArgs);
		try {
			while (c.moveToNext()) {
				raws.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return raws;
	}

	/** Sets the raw contact's and its contact's name, sort key, photo and has_phone_number from its data rows. */
	private void derive(SQLiteDatabase db, Long rawId) {
		if (rawId == null) {
			return;
		}
		String name = first(db, "SELECT data1 FROM data WHERE raw_contact_id=? AND mimetype='" + NAME + "' ORDER BY _id", rawId);
		if (name == null) {
			name = first(db, "SELECT data1 FROM data WHERE raw_contact_id=? AND mimetype='" + PHONE + "' ORDER BY _id", rawId);
		}
		String photo = first(db, "SELECT _id FROM data WHERE raw_contact_id=? AND mimetype='" + PHOTO
				+ "' AND data15 IS NOT NULL ORDER BY _id", rawId);
		String phones = first(db, "SELECT count(*) FROM data WHERE raw_contact_id=? AND mimetype='" + PHONE + "'", rawId);
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("sort_key", sortKey(name));
		db.update("raw_contacts", v, "_id=" + rawId, null);
		v.put("photo_id", photo == null ? null : Long.valueOf(photo));
		v.put("has_phone_number", "0".equals(phones) ? 0 : 1);
		v.put("display_name_alt", name);
		db.update("contacts", v, "_id=(SELECT contact_id FROM raw_contacts WHERE _id=" + rawId + ")", null);
	}

	private static String first(SQLiteDatabase db, String sql, long arg) {
		Cursor c = db.rawQuery(sql, new String[] { String.valueOf(arg) });
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	/** The sort key a Chinese-locale phone gives a name: each hanzi preceded by its pinyin, "ZHANG 张 SAN 三". */
	static String sortKey(String name) {
		if (name == null) {
			return null;
		}
		HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
		format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		StringBuilder key = new StringBuilder();
		for (char ch : name.toCharArray()) {
			String[] pinyin = null;
			try {
				pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
			} catch (Exception e) {
			}
			if (pinyin != null && pinyin.length > 0) {
				if (key.length() > 0 && key.charAt(key.length() - 1) != ' ') {
					key.append(' ');
				}
				key.append(pinyin[0].replace("U:", "V")).append(' ').append(ch).append(' ');
			} else {
				key.append(ch);
			}
		}
		return key.toString().trim();
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	private static String idWhere(Uri uri) {
		switch (matcher.match(uri)) {
		case CONTACTS_ID:
		case RAW_ID:
		case DATA_ID:
		case GROUPS_ID:
			return "_id=" + ContentUris.parseId(uri);
		default:
			return null;
		}
	}

	private static String and(String a, String b) {
		if (b == null || b.trim().length() == 0) {
			return a;
		}
		return a == null ? b : a + " AND (" + b + ")";
	}

	private static String orTrue(String where) {
		return where == null || where.trim().length() == 0 ? "1" : where;
	}

	private static Object[] args(String[] selectionArgs) {
		return selectionArgs == null ? new Object[0] : selectionArgs;
	}

	private static String join(String[] projection) {
		StringBuilder sb = new StringBuilder();
		for (String column : projection) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(column);
		}
		return sb.toString();
	}
}
