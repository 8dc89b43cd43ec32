/*
 * Stand-in for the phone's own parts that Robolectric lacks: registers the contacts and SMS
 * providers under their authorities, and plays what the phone's other apps and its radio do:
 * a contacts app adding a contact, an SMS arriving.
 */
package phone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class Phone {

	public static void install() {
		Radio.sent.clear();
		ProviderInfo contacts = new ProviderInfo();
		contacts.authority = ContactsProvider.AUTHORITY;
		Robolectric.buildContentProvider(ContactsProvider.class).create(contacts);
		ProviderInfo sms = new ProviderInfo();
		sms.authority = "sms;mms-sms";
		Robolectric.buildContentProvider(SmsProvider.class).create(sms);
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	/** Adds a contact as a contacts app does: a raw contact, its name row, a mobile number row per number. Returns the contact's id. */
	public static long addContact(String name, String... numbers) {
		ContentResolver cr = resolver();
		long raw = ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues()));
		Uri data = Uri.parse("content://com.android.contacts/data");
		ContentValues v = new ContentValues();
		v.put("raw_contact_id", raw);
		v.put("mimetype", ContactsProvider.NAME);
		v.put("data1", name);
		cr.insert(data, v);
		for (String number : numbers) {
			v = new ContentValues();
			v.put("raw_contact_id", raw);
			v.put("mimetype", ContactsProvider.PHONE);
			v.put("data1", number);
			v.put("data2", 2);
			cr.insert(data, v);
		}
		Cursor c = cr.query(ContentUris.withAppendedId(Uri.parse("content://com.android.contacts/raw_contacts"), raw),
				new String[] { "contact_id" }, null, null, null);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	/** An SMS arrives from a number: the phone puts it in the inbox (unread), which notifies the SMS provider's observers. */
	public static Uri receiveSms(String from, String body) {
		ContentValues v = new ContentValues();
		v.put("address", from);
		v.put("body", body);
		v.put("date", System.currentTimeMillis());
		v.put("date_sent", System.currentTimeMillis());
		v.put("read", 0);
		v.put("seen", 0);
		v.put("status", -1);
		v.put("protocol", 0);
		v.put("reply_path_present", 0);
		return resolver().insert(Uri.parse("content://sms/inbox"), v);
	}
}
