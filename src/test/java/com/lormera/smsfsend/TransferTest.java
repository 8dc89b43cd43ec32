package com.lormera.smsfsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormera.smsfsend.db.entity.NameEntity;
import com.lormera.smsfsend.db.entity.TransRecordEntity;
import com.lormera.smsfsend.provider.TransProvider;
import com.lormera.smsfsend.service.TransferService;
import com.lormera.smsfsend.ui.IndexActivity;
import com.lormera.smsfsend.ui.SmsTransferDetailActivity;
import com.lormera.smsfsend.ui.TransferEditActivity;
import com.lormera.smsfsend.ui.TransferManagerActivity;
import com.lormera.smsfsend.ui.TransferStepActivity;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.Radio;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

	private static final String SET = "13912345678";

	private Context ctx;

	@Before
	public void setUp() {
		Device.install();
		ctx = RuntimeEnvironment.getApplication();
	}

	private static Radio.Sms last() {
		return Radio.sent.get(Radio.sent.size() - 1);
	}

	/** Starts the forwarding service as LoadingActivity and BootReceiver do, with no extras. */
	private static void startService() {
		Robolectric.buildService(TransferService.class).create().startCommand(0, 1);
	}

	/** An SMS arrives; the service's observer runs on the main looper. */
	private static void receive(String from, String body) {
		Phone.receiveSms(from, body);
		// Runs what the SMS arrival posted to the main looper, so any forward or relay is sent
		// before the caller reads Radio.sent.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The views on screen that show the text res. */
	private static ArrayList<View> shown(Activity a, int res) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, a.getString(res), View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	/** Taps the button labelled res, where two pages hold the same id. */
	private static void tap(Activity a, int res) {
		// Found by label, not by id, because findViewById would return the first view with that id
		// in the tree, which may sit on another page.
		ArrayList<View> found = shown(a, res);
		// The label must be shown exactly once, so the tap cannot land on a copy on another page.
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	private static int page(Activity a) {
		return ((ViewPager) a.findViewById(R.id.pages)).getCurrentItem();
	}

	/** Opens the steps and walks them to the code page for phone; returns the code the app sent. */
	private String toCode(Activity a, String phone) {
		((EditText) a.findViewById(R.id.et_phone)).setText(phone);
		a.findViewById(R.id.bt_next).performClick();
		a.findViewById(R.id.bt_send).performClick();
		Radio.Sms sms = last();
		assertEquals(phone, sms.destination);
		// Keeps only the digits, so the code SMS must carry no digit but the code itself; the
		// first test checks that four remain.
		return sms.text().replaceAll("\\D", "");
	}

	private Activity openSteps() {
		return Device.open(new Intent(ctx, TransferStepActivity.class));
	}

	/** Sets up phone through the steps; ends on the success page. */
	private Activity setUpRule(String phone) {
		Activity a = openSteps();
		String code = toCode(a, phone);
		((EditText) a.findViewById(R.id.et_code)).setText(code);
		a.findViewById(R.id.bt_next).performClick();
		return a;
	}

	private Activity manager() {
		return Device.open(new Intent(ctx, TransferManagerActivity.class));
	}

	/** Taps the manager's row at position and returns the row menu. */
	private static Dialog menu(Activity m, int position) {
		ListView list = (ListView) m.findViewById(R.id.lv_list);
		// Lays out the rows so that getChildAt(position) gives a view rather than null.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		// The row menu is the dialog that the item click opened last.
		return ShadowDialog.getLatestDialog();
	}

	private int rules(String where, String... args) {
		// A null where counts every rule in the store.
		Cursor c = ctx.getContentResolver().query(TransProvider.URI_TRANSMANAGER, null, where, args, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** Taps the home menu's 转信 row; returns the screen it opens. */
	private Activity home转信() {
		Activity index = Device.open(new Intent(ctx, IndexActivity.class));
		ListView list = (ListView) index.findViewById(R.id.lv_menu);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
			if (title != null && "转信".equals(title.getText().toString())) {
				// The click goes to the row's rl_row child, not to the ListView item itself.
				list.getChildAt(i).findViewById(R.id.rl_row).performClick();
			}
		}
		return Device.settle();
	}

	@Test
	public void stepsSetUpAPhoneWithTheCodeSentToIt() {
		Activity a = home转信();
		assertTrue(a instanceof TransferStepActivity);
		// first time: the tutorial overlay, dismissed by a tap
		Dialog tutorial = ShadowDialog.getLatestDialog();
		tutorial.findViewById(R.id.rl_top).performClick();
		assertFalse(tutorial.isShowing());
		assertEquals("输入号码", text(a, R.id.tv_title));
		((EditText) a.findViewById(R.id.et_phone)).setText(SET);
		a.findViewById(R.id.bt_next).performClick();
		assertEquals(1, page(a));
		assertEquals("号码验证", text(a, R.id.tv_title));
		assertEquals("将向 " + SET + " 发送一条验证码短信", text(a, R.id.tv_tips1));
		a.findViewById(R.id.bt_send).performClick();
		assertEquals(SET, last().destination);
		String code = last().text().replaceAll("\\D", "");
		assertEquals(4, code.length());
		assertEquals(2, page(a));
		((EditText) a.findViewById(R.id.et_code)).setText(code);
		a.findViewById(R.id.bt_next).performClick();
		assertEquals(3, page(a));
		assertEquals("转信设置", text(a, R.id.tv_title));
		// Status "1" marks an active rule; the manager test shows that "0" stops forwarding.
		assertEquals(1, rules("phone=? and status=?", SET, "1"));
		assertTrue(ctx.getSharedPreferences(AppContent.SP_KEY, 0).getBoolean(AppContent.P_TRANSFER, false));
		assertTrue(text(a, R.id.tv_tips1).contains(SET));
		// 返回 closes the steps; home's 转信 now opens the manager
		a.findViewById(R.id.bt_home).performClick();
		assertTrue(Device.settle() instanceof IndexActivity);
		Activity m = home转信();
		assertTrue(m instanceof TransferManagerActivity);
		ListView list = (ListView) m.findViewById(R.id.lv_list);
		assertEquals(1, list.getCount());
		// The empty-list tip stays hidden while a rule exists and shows again once the last one is
		// deleted.
		assertEquals(View.GONE, m.findViewById(R.id.tv_tips1).getVisibility());
	}

	@Test
	public void stepsRefuseAPhoneAlreadySet() {
		setUpRule(SET).findViewById(R.id.bt_home).performClick();
		assertNull(Device.settle());
		Activity a = openSteps();
		((EditText) a.findViewById(R.id.et_phone)).setText(SET);
		a.findViewById(R.id.bt_next).performClick();
		// A phone that already has a rule is refused on the first page, before any code is sent,
		// and no second row is stored.
		assertEquals(ctx.getString(R.string.transfer_step2_tips3), ShadowToast.getTextOfLatestToast());
		assertEquals(0, page(a));
		assertEquals(1, rules("phone=?", SET));
	}

	@Test
	public void phoneMustBeGivenWith11Digits() {
		Activity a = openSteps();
		// An empty phone and a ten-digit phone give different toasts, tips5 and tips4.
		a.findViewById(R.id.bt_next).performClick();
		assertEquals(ctx.getString(R.string.transfer_step2_tips5), ShadowToast.getTextOfLatestToast());
		((EditText) a.findViewById(R.id.et_phone)).setText("1391234567");
		a.findViewById(R.id.bt_next).performClick();
		assertEquals(ctx.getString(R.string.transfer_step2_tips4), ShadowToast.getTextOfLatestToast());
		assertEquals(0, page(a));
	}

	@Test
	public void wrongCodeShowsTheFailurePageWhoseButtonsLeadBack() {
		Activity a = openSteps();
		String code = toCode(a, SET);
		((EditText) a.findViewById(R.id.et_code)).setText(code.equals("0000") ? "0001" : "0000");
		a.findViewById(R.id.bt_next).performClick();
		assertEquals(3, page(a));
		assertEquals(ctx.getString(R.string.transfer_step6_tips1), text(a, R.id.tv_tips1));
		// A failed check stores no rule.
		assertEquals(0, rules(null));
		tap(a, R.string.transfer_step6_retry);
		assertEquals(2, page(a));
		// Retry drops the result page and leaves the three input pages; a later success adds it
		// back as page 3.
		assertEquals(3, ((ViewPager) a.findViewById(R.id.pages)).getAdapter().getCount());
		// the right code after a retry: the success page, with no view of the failure page left
		((EditText) a.findViewById(R.id.et_code)).setText(code);
		a.findViewById(R.id.bt_next).performClick();
		assertEquals(1, rules("phone=?", SET));
		assertEquals(3, page(a));
		assertTrue(shown(a, R.string.transfer_step6_tips1).isEmpty());
		tap(a, R.string.transfer_step5_manager);
		assertTrue(Device.settle() instanceof TransferManagerActivity);
	}

	@Test
	public void managerStopsStartsAndDeletesARule() {
		Activity a = setUpRule(SET);
		// 管理 opens the manager in place of the steps
		a.findViewById(R.id.bt_manager).performClick();
		Activity m = Device.settle();
		assertTrue(m instanceof TransferManagerActivity);
		// The steps finish, so going back from the manager does not return to them.
		assertTrue(a.isFinishing());
		startService();
		Dialog d = menu(m, 0);
		TextView state = (TextView) d.findViewById(R.id.tv_state);
		assertEquals(ctx.getString(R.string.transfer_manager_stop), state.getText().toString());
		state.performClick();
		assertEquals(1, rules("status=?", "0"));
		// a stopped rule forwards nothing
		int before = Radio.sent.size();
		// before leaves out the code SMS sent during setup, so an unchanged count means nothing
		// was forwarded.
		receive("13800000001", "一");
		assertEquals(before, Radio.sent.size());
		d = menu(m, 0);
		state = (TextView) d.findViewById(R.id.tv_state);
		assertEquals(ctx.getString(R.string.transfer_manager_start), state.getText().toString());
		state.performClick();
		assertEquals(1, rules("status=?", "1"));
		receive("13800000001", "二");
		assertEquals(before + 1, Radio.sent.size());
		// A forward goes to the rule's phone as "豆豆转信,来自" + sender + ":" + body.
		assertEquals("豆豆转信,来自13800000001:二", last().text());
		// delete after the confirm
		menu(m, 0).findViewById(R.id.tv_del).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) confirm.findViewById(R.id.tv_content)).getText().toString().contains(SET));
		confirm.findViewById(R.id.bt_ok).performClick();
		assertEquals(0, rules(null));
		assertEquals(0, ((ListView) m.findViewById(R.id.lv_list)).getCount());
		assertEquals(View.VISIBLE, m.findViewById(R.id.tv_tips1).getVisibility());
		// 添加 starts the steps for a new rule
		m.findViewById(R.id.bt_add).performClick();
		assertTrue(Device.settle() instanceof TransferStepActivity);
		// with no rule left, home's 转信 opens the steps
		assertTrue(home转信() instanceof TransferStepActivity);
	}

	@Test
	public void editChangesTheRulesPhone() {
		setUpRule(SET).findViewById(R.id.bt_manager).performClick();
		Activity m = Device.settle();
		startService();
		menu(m, 0).findViewById(R.id.tv_edit).performClick();
		Activity e = Device.settle();
		assertTrue(e instanceof TransferEditActivity);
		assertTrue(text(e, R.id.tv_msg).contains(SET));
		e.findViewById(R.id.bt_change).performClick();
		e.findViewById(R.id.bt_input).performClick();
		Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et_phone)).setText("13700000002");
		input.findViewById(R.id.bt_ok).performClick();
		assertTrue(text(e, R.id.tv_msg).contains("13700000002"));
		assertEquals(1, rules("phone=?", "13700000002"));
		// the next copy goes to the new phone
		receive("13800000001", "改了");
		// The running service picks up the edited phone without being restarted.
		assertEquals("13700000002", last().destination);
		// a phone without 11 digits is refused
		e.findViewById(R.id.bt_change).performClick();
		e.findViewById(R.id.bt_input).performClick();
		input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.et_phone)).setText("1370000");
		input.findViewById(R.id.bt_ok).performClick();
		assertEquals(ctx.getString(R.string.transfer_step2_tips4), ShadowToast.getTextOfLatestToast());
		assertEquals(1, rules("phone=?", "13700000002"));
		// or from the contacts: the picker (another app) answers with the picked number's row
		Phone.addContact("李四", "13700000003");
		e.findViewById(R.id.bt_change).performClick();
		e.findViewById(R.id.bt_import).performClick();
		Device.settle();
		// The last intent aimed outside the app is the pick request.
		Intent pick = Device.outside.get(Device.outside.size() - 1);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Plays the picker: it finds the number's row under the request's own URI, so that URI
		// must hold rows with the number in data1.
		Cursor c = ctx.getContentResolver().query(pick.getData(), new String[] { "_id" }, "data1=?", new String[] { "13700000003" }, null);
		c.moveToFirst();
		Intent picked = new Intent().setData(ContentUris.withAppendedId(pick.getData(), c.getLong(0)));
		c.close();
		// Answers as request code 1, the code this test takes the edit screen to use for the pick.
		shadowOf(e).callOnActivityResult(1, Activity.RESULT_OK, picked);
		assertEquals(1, rules("phone=?", "13700000003"));
		assertTrue(text(e, R.id.tv_msg).contains("13700000003"));
		e.findViewById(R.id.bt_back).performClick();
		assertTrue(Device.settle() instanceof TransferManagerActivity);
	}

	@Test
	public void serviceForwardsAnIncomingSmsAndTheRecordListsItAfterItIsSent() {
		Phone.addContact("张三", "13800000001");
		setUpRule(SET).findViewById(R.id.bt_manager).performClick();
		Activity m = Device.settle();
		startService();
		int before = Radio.sent.size();
		receive("13800000001", "明天见");
		assertEquals(before + 1, Radio.sent.size());
		assertEquals(SET, last().destination);
		assertEquals("豆豆转信,来自13800000001:明天见", last().text());
		Cursor c = ctx.getContentResolver().query(TransProvider.URI_TRANSRECORD, TransRecordEntity.getProjection(), null, null, null);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		TransRecordEntity record = TransRecordEntity.newEntity(c);
		c.close();
		assertEquals("张三", record.getName());
		assertEquals("13800000001", record.getPhone());
		// The record's tid is the _id of the rule that forwarded it.
		assertEquals(1, rules("_id=? and phone=?", String.valueOf(record.getTid()), SET));
		// the network takes it; the rule's record still lists it
		Radio.sendAll(Activity.RESULT_OK);
		menu(m, 0).findViewById(R.id.tv_desc).performClick();
		Activity d = Device.settle();
		assertTrue(d instanceof SmsTransferDetailActivity);
		ListView list = (ListView) d.findViewById(R.id.lv_list);
		assertEquals(1, list.getCount());
		shadowOf(list).populateItems();
		// The detail shows the forwarded text, not the original body.
		assertEquals("豆豆转信,来自13800000001:明天见", ((TextView) list.getChildAt(0).findViewById(R.id.tv_left_content)).getText().toString());
		assertTrue(((TextView) list.getChildAt(0).findViewById(R.id.tv_date)).getText().toString().endsWith("发送至 " + SET));
	}

	@Test
	public void replyFromTheSetPhoneIsRelayedAndNothingIsForwardedBackToIt() {
		setUpRule(SET).findViewById(R.id.bt_home).performClick();
		Device.settle();
		startService();
		int before = Radio.sent.size();
		// A reply of the form "豆豆转信,回复" + number + ":" + body sends only the body to that number.
		receive(SET, "豆豆转信,回复13800000001:好的");
		assertEquals(before + 1, Radio.sent.size());
		assertEquals("13800000001", last().destination);
		assertEquals("好的", last().text());
		// A plain message from the set phone is neither relayed nor forwarded back to it.
		receive(SET, "在吗");
		assertEquals(before + 1, Radio.sent.size());
	}

	// The store's name URI keeps a name, as its rule and record URIs keep theirs.
	@Test
	public void nameUriKeepsAName() {
		ContentValues v = new ContentValues();
		v.put(NameEntity.COLUMN_NAME, "张三");
		// insert returns the new row's URI, and the query reads that one row back.
		Cursor c = ctx.getContentResolver().query(ctx.getContentResolver().insert(TransProvider.URI_NAME, v), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("张三", c.getString(c.getColumnIndex(NameEntity.COLUMN_NAME)));
		c.close();
	}
}
