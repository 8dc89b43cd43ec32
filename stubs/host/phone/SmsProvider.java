/*
 * Stand-in for the phone's SMS provider (authorities "sms" and "mms-sms"), which Robolectric lacks:
 * messages in their type folders, threads (one per recipient set), canonical addresses, the
 * threadID?recipient= lookup, conversation delete, and change notifications, kept in SQLite.
 * Like the phone's provider it builds each message query as "SELECT <projection> FROM sms ..." by
 * plain string concatenation.
 */
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SmsProvider extends ContentProvider {

	public static final Uri SMS = Uri.parse("content://sms");
	public static final Uri MMS_SMS = Uri.parse("content://mms-sms/");

	/** The type folders: content://sms/<folder> holds the messages of that type. */
	static final Map<String, Integer> FOLDERS = new HashMap<String, Integer>();
	static {
		FOLDERS.put("inbox", 1);
		FOLDERS.put("sent", 2);
		FOLDERS.put("draft", 3);
		FOLDERS.put("outbox", 4);
		FOLDERS.put("failed", 5);
		FOLDERS.put("queued", 6);
	}

	private SQLiteOpenHelper helper;

	static class Db extends SQLiteOpenHelper {
		Db(Context context) {
			super(context, "mmssms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
					+ " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, protocol INTEGER, read INTEGER DEFAULT 0,"
					+ " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT,"
					+ " service_center TEXT, locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0, seen INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER DEFAULT 0,"
					+ " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
					+ " read INTEGER DEFAULT 1, type INTEGER DEFAULT 0, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
			db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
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

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<String> path = uri.getPathSegments();
		if ("mms-sms".equals(uri.getAuthority())) {
			String table;
			String where = null;
			if (path.size() == 1 && "threadID".equals(path.get(0))) {
				List<String> recipients = uri.getQueryParameters("recipient");
				table = "threads";
				where = "_id=" + threadId(db, recipients);
			} else if (path.size() == 2 && "canonical-address".equals(path.get(0))) {
				table = "canonical_addresses";
				where = "_id=" + Long.parseLong(path.get(1));
			} else if (path.size() == 1 && "canonical-addresses".equals(path.get(0))) {
				table = "canonical_addresses";
			} else if (path.size() == 1 && "conversations".equals(path.get(0))) {
				// This returns the threads table's rows. The phone's provider does so only with
				// simple=true; otherwise it returns each thread's latest message.
				table = "threads";
			} else {
				throw new IllegalArgumentException("Unknown URI " + uri);
			}
			Cursor c = db.rawQuery(select(projection, table, and(where, selection), sortOrder), selectionArgs);
			c.setNotificationUri(getContext().getContentResolver(), uri);
			return c;
		}
		String where = messages(uri);
		Cursor c = db.rawQuery(select(projection, "sms", and(where, selection), sortOrder == null ? "date DESC" : sortOrder),
				selectionArgs);
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	/** "SELECT <projection> FROM <table> [WHERE ...] [ORDER BY ...]", put together as plain text. */
	private static String select(String[] projection, String table, String where, String sortOrder) {
		StringBuilder sql = new StringBuilder("SELECT ");
		if (projection == null) {
			sql.append('*');
		} else {
			for (int i = 0; i < projection.length; i++) {
				sql.append(i > 0 ? ", " : "").append(projection[i]);
			}
		}
		sql.append(" FROM ").append(table);
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (sortOrder != null) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		return sql.toString();
	}

	/** The condition that picks the messages a content://sms URI names. */
	private static String messages(Uri uri) {
		if (!"sms".equals(uri.getAuthority())) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		List<String> path = uri.getPathSegments();
		String where = null;
		int i = 0;
		if (path.size() > 0 && FOLDERS.containsKey(path.get(0))) {
			where = "type=" + FOLDERS.get(path.get(0));
			i = 1;
		} else if (path.size() == 2 && "conversations".equals(path.get(0))) {
			return "thread_id=" + Long.parseLong(path.get(1));
		}
		if (path.size() == i + 1 && path.get(i).matches("[0-9]+")) {
			where = and(where, "_id=" + path.get(i));
		} else if (path.size() > i) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return where;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		List<String> path = uri.getPathSegments();
		if (!"sms".equals(uri.getAuthority()) || path.size() > 1 || (path.size() == 1 && !FOLDERS.containsKey(path.get(0)))) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		ContentValues v = values == null ? new ContentValues() : new ContentValues(values);
		if (path.size() == 1) {
			v.put("type", FOLDERS.get(path.get(0)));
		}
		if (!v.containsKey("date")) {
			v.put("date", System.currentTimeMillis());
		}
		Long threadId = v.getAsLong("thread_id");
		String address = v.getAsString("address");
		if ((threadId == null || threadId == 0) && address != null && address.length() > 0) {
			v.put("thread_id", threadId(db, Collections.singletonList(address)));
		}
		long id = db.insertOrThrow("sms", "body", v);
		update(db, v.getAsLong("thread_id"));
		Uri row = ContentUris.withAppendedId(SMS, id);
		notifyChange(row);
		return row;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = and(messages(uri), selection);
		Set<Long> threads = threadsOf(db, where, selectionArgs);
		int count = db.update("sms", values, where, selectionArgs);
		threads.addAll(threadsOf(db, where, selectionArgs));
		for (Long thread : threads) {
			update(db, thread);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		String where = and(messages(uri), selection);
		Set<Long> threads = threadsOf(db, where, selectionArgs);
		int count = db.delete("sms", where, selectionArgs);
		for (Long thread : threads) {
			update(db, thread);
		}
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	private static Set<Long> threadsOf(SQLiteDatabase db, String where, String[] selectionArgs) {
		Set<Long> threads = new LinkedHashSet<Long>();
		Cursor c = db.rawQuery("SELECT DISTINCT thread_id FROM sms" + (where == null ? "" : " WHERE " + where), selectionArgs);
		try {
			while (c.moveToNext()) {
				threads.add(c.getLong(0));
			}
		} finally {
			c.close();
		}
		return threads;
	}

	/** Brings a thread's count, date, snippet and read flag up to date; a thread left with no message goes. */
	private static void update(SQLiteDatabase db, Long thread) {
		if (thread == null || thread <= 0) {
			return;
		}
		String[] arg = { String.valueOf(thread) };
		Cursor c = db.rawQuery("SELECT count(*), sum(type != 3), sum(read = 0) FROM sms WHERE thread_id=?", arg);
		try {
			c.moveToFirst();
			if (c.getInt(0) == 0) {
				db.delete("threads", "_id=?", arg);
				return;
			}
			ContentValues v = new ContentValues();
			v.put("message_count", c.getInt(1));
			v.put("read", c.getInt(2) == 0 ? 1 : 0);
			Cursor last = db.rawQuery("SELECT date, body FROM sms WHERE thread_id=? ORDER BY date DESC, _id DESC LIMIT 1", arg);
			try {
				last.moveToFirst();
				v.put("date", last.getLong(0));
				v.put("snippet", last.getString(1));
			} finally {
				last.close();
			}
			db.update("threads", v, "_id=?", arg);
		} finally {
			c.close();
		}
	}

	/** The thread of a recipient set, made (with the recipients' canonical addresses) if it has none. */
	private static long threadId(SQLiteDatabase db, List<String> recipients) {
		List<Long> ids = new ArrayList<Long>();
		for (String recipient : new LinkedHashSet<String>(recipients)) {
			ids.add(addressId(db, recipient));
		}
		Collections.sort(ids);
		StringBuilder sb = new StringBuilder();
		for (Long id : ids) {
			sb.append(sb.length() > 0 ? " " : "").append(id);
		}
		String recipientIds = sb.toString();
		Cursor c = db.rawQuery("SELECT _id FROM threads WHERE recipient_ids=?", new String[] { recipientIds });
		try {
			if (c.moveToFirst()) {
				return c.getLong(0);
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("recipient_ids", recipientIds);
		v.put("date", System.currentTimeMillis());
		return db.insertOrThrow("threads", null, v);
	}

	/** The canonical address of an address: the same text, or the same phone number written otherwise. */
	private static long addressId(SQLiteDatabase db, String address) {
		boolean number = address.matches("\\+?[0-9 \\-]+");
		Cursor c = db.rawQuery("SELECT _id, address FROM canonical_addresses", null);
		try {
			while (c.moveToNext()) {
				String known = c.getString(1);
				if (address.equals(known) || (number && known.matches("\\+?[0-9 \\-]+") && PhoneNumberUtils.compare(address, known))) {
					return c.getLong(0);
				}
			}
		} finally {
			c.close();
		}
		ContentValues v = new ContentValues();
		v.put("address", address);
		return db.insertOrThrow("canonical_addresses", null, v);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
		getContext().getContentResolver().notifyChange(MMS_SMS, null);
	}

	private static String and(String a, String b) {
		if (a == null || b == null || b.trim().length() == 0) {
			return a != null ? a : (b == null || b.trim().length() == 0 ? null : b);
		}
		return a + " AND (" + b + ")";
	}
}
