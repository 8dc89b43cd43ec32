package com.lormera.smsfsend;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.lormera.smsfsend.utils.SmsUtil;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import phone.Phone;
import phone.Radio;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class PhoneHostTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Device.install();
	}

	/** A contact added on the phone is what the app's contact list and number lookup read. */
	@Test
	public void contactsListAndLookupReadThePhonesContacts() {
		long id = Phone.addContact("张三", "138 0000 0001");
		List<HashMap<String, String>> list = AppContent.dao_linkman.getLinkmanListAll(app);
		assertEquals(1, list.size());
		assertEquals(String.valueOf(id), list.get(0).get("linkman_id"));
		assertEquals("13800000001", list.get(0).get("linkman_phone"));
		assertEquals("张三", AppContent.dao_linkman.getLinkNameByNumber(app, "13800000001"));
	}

	/** A reply to an incoming SMS goes into the sender's thread (the number written otherwise), and the radio's result moves it to sent. */
	@Test
	public void replyJoinsThreadAndIsMarkedSent() {
		Phone.receiveSms("+86 138 0000 0001", "你好");
		int tid = SmsUtil.getThreadId(app, "13800000001");
		SmsUtil.sendSms(app, "13800000001", "在吗", tid);
		assertEquals(1, Radio.sent.size());
		Radio.sendAll(Activity.RESULT_OK);
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "thread_id", "type", "body" },
				"thread_id=?", new String[] { String.valueOf(tid) }, "_id");
		assertEquals(2, c.getCount());
		c.moveToLast();
		assertEquals(2, c.getInt(1));
		assertEquals("在吗", c.getString(2));
		c.close();
	}
}
