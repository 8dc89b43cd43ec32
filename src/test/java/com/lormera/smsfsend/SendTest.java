package com.lormera.smsfsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lormera.smsfsend.ui.DialogActivity;
import com.lormera.smsfsend.ui.HolidayActivity;
import com.lormera.smsfsend.ui.LinkmanEditSendActivity;
import com.lormera.smsfsend.ui.Send;
import com.lormera.smsfsend.ui.SendSmsUtil;
import com.lormera.smsfsend.ui.SmsEditSendActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import phone.Phone;
import phone.Radio;
import server.ContentServer;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

	/**
	 * The text that ib_he_name inserts, three characters carrying one ImageSpan. When sent, it is
	 * replaced by each recipient's name.
	 */
	private static final String MARK = "\u306e\u32a3\u5b80";
	private Application app;

	@Before
	public void setUp() {
		// Device.install runs after the application is fetched, so each test starts on a fresh
		// install.
		app = RuntimeEnvironment.getApplication();
		Device.install();
	}

	// ---------- jobs ----------

	/**
	 * Job 1: a typed number, then contacts picked in the picker (a Latin name under I listed too);
	 * picking again keeps them all; the picker opens counting the chosen contacts on 加入;
	 * un-ticking a chosen contact removes it.
	 */
	@Test
	public void recipientsTypedAndPickedAreKept() {
		Phone.addContact("张三", "13800000001");
		Phone.addContact("Ivy", "13800000002");
		Activity editor = editor();
		addNumber(editor, "13912345678");

		Activity picker = pick(editor);
		tickRow(picker, "13800000001");
		Activity back = add(picker);
		// Adding from the picker returns to the same editor instance, not a new one.
		assertEquals(editor, back);
		assertEquals(2, rows(editor).size());

		picker = pick(editor);
		tickRow(picker, "13800000002");
		add(picker);
		List<String> phones = rows(editor);
		assertEquals(3, phones.size());
		assertTrue(phones.containsAll(Arrays.asList("13912345678", "13800000001", "13800000002")));

		// Clicking left_layout selects an editor row. Selected rows open the picker already
		// ticked.
		click(rowView(editor, "13800000001").findViewById(R.id.left_layout));
		click(rowView(editor, "13800000002").findViewById(R.id.left_layout));
		picker = pick(editor);
		assertTrue(ticked(picker, "13800000001"));
		// The count uses full-width brackets and counts the two selected rows.
		assertEquals("加入（2）", ((TextView) picker.findViewById(R.linkman_id.bt_add)).getText().toString());
		// Ticking a chosen contact again unticks it, and the add drops it from the editor.
		tickRow(picker, "13800000001");
		add(picker);
		assertEquals("[13912345678, 13800000002]", rows(editor).toString());
	}

	/** Job 2: 全选 then 总 gives each selected row its surname plus 总, two-character surnames included. */
	@Test
	public void autoTitleGivesSurnamePlusTitle() {
		Phone.addContact("张三", "13800000001");
		Phone.addContact("欧阳明", "13800000002");
		Activity editor = editor();
		addNumber(editor, "13800000001");
		addNumber(editor, "13800000002");
		click(editor.findViewById(R.id.bt_all));
		click(editor.findViewById(R.id.bt_zong));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1));
		assertEquals("(张总)", nickShown(editor, "13800000001"));
		assertEquals("(欧阳总)", nickShown(editor, "13800000002"));
	}

	/** Job 3: the name marker, a nickname of mine added and picked in DialogActivity, and the counter. */
	@Test
	public void personalTextInsertsMarkerAndMyName() {
		Activity editor = editor();
		EditText content = (EditText) editor.findViewById(R.id.et_content);
		click(editor.findViewById(R.id.ib_he_name));
		// The marker is all the text, so its span must cover characters 0 to 3.
		assertEquals(MARK, content.getText().toString());
		assertEquals(1, content.getText().getSpans(0, 3, ImageSpan.class).length);

		click(editor.findViewById(R.id.ib_my_name));
		Activity dialog = Device.settle();
		assertTrue(dialog instanceof DialogActivity);
		// dialog_text opens the edit box for a new name.
		click(dialog.findViewById(R.id.dialog_text));
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("小王");
		click(dialog.findViewById(R.id.dialog_button_ok));
		ListView names = (ListView) dialog.findViewById(R.id.lv_name);
		// Picking a name closes DialogActivity and appends the name at the cursor.
		names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
		assertEquals(editor, Device.settle());
		assertEquals(MARK + "小王", content.getText().toString());
		// The marker's 3 characters plus the 2 in 小王 make 5.
		assertEquals("已经输入5个字，约1条短信容量", ((TextView) editor.findViewById(R.id.tv_content)).getText().toString());
	}

	/** Job 4: one SMS per recipient with its own name; each row goes outbox, then sent. */
	@Test
	public void sendNowGivesEachRecipientItsNameAndEndsSent() {
		nick(Phone.addContact("张三", "13800000001"), "张总");
		nick(Phone.addContact("李四", "13800000002"), "李哥");
		Activity editor = editor();
		addNumber(editor, "13800000001");
		addNumber(editor, "13800000002");
		addNumber(editor, "13912345678");
		type(editor, MARK + "，节日快乐");
		send(editor);

		assertEquals(3, Radio.sent.size());
		// The radio sees recipients in the reverse order they were added. A number with no contact
		// gets 您 in place of the marker.
		assertEquals("13912345678:您，节日快乐", sentText(0));
		assertEquals("13800000002:李哥，节日快乐", sentText(1));
		assertEquals("13800000001:张总，节日快乐", sentText(2));
		// Android SMS type codes: 4 outbox, 2 sent, 5 failed, 3 draft, 6 queued.
		assertEquals("[4, 4, 4]", types().toString());
		Cursor threads = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "DISTINCT thread_id" }, null, null, null);
		// All three messages of one send share a single thread.
		assertEquals(1, threads.getCount());
		threads.close();
		// Rows move to sent only after the radio reports a result.
		Radio.sendAll(Activity.RESULT_OK);
		assertEquals("[2, 2, 2]", types().toString());
		assertTrue(editor.isFinishing());
	}

	/** Job 5: a past time is refused; a later one is queued with an alarm that sends it. */
	@Test
	public void scheduledSendIsRefusedForPastThenQueuedThenSent() {
		Activity editor = editor();
		addNumber(editor, "13912345678");
		type(editor, "明天见");
		click(editor.findViewById(R.id.ib_time_send));
		Dialog time = ShadowDialog.getLatestDialog();
		Calendar now = Calendar.getInstance();
		// Last year on day 1 of this month is always in the past. The time picker is left as it
		// is.
		setDate(time, now.get(Calendar.YEAR) - 1, now);
		click(time.findViewById(R.time_id.dialog_button_ok));
		assertEquals("设定的时间早于当前时间!", ShadowToast.getTextOfLatestToast());
		// A refused time stores nothing and keeps the dialog open for another try.
		assertEquals(0, types().size());

		// The same dialog is reused, now with a date next year.
		setDate(time, now.get(Calendar.YEAR) + 1, now);
		click(time.findViewById(R.time_id.dialog_button_ok));
		// A queued row is type 6. It is not sent until the alarm fires.
		assertEquals("[6]", types().toString());
		assertTrue(editor.isFinishing());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The alarm fires at the chosen time, so its year is next year.
		assertEquals(now.get(Calendar.YEAR) + 1, year(alarm.triggerAtTime));
		fire(alarm);
		assertEquals("[4]", types().toString());
		assertEquals("13912345678:明天见", sentText(0));
		Radio.sendAll(Activity.RESULT_OK);
		assertEquals("[2]", types().toString());
	}

	/** Job 6: leaving the editor keeps a draft; opening its conversation restores and removes it. */
	@Test
	public void draftIsKeptAndRestored() {
		Activity editor = editor();
		addNumber(editor, "13912345678");
		type(editor, "草稿内容");
		click(editor.findViewById(R.id.bt_back));
		Device.settle();
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "thread_id", "address", "body" },
				"type=3", null, null);
		// Leaving with a recipient and text stores one type 3 row.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		int tid = c.getInt(0);
		assertEquals("13912345678", c.getString(1));
		assertEquals("草稿内容", c.getString(2));
		c.close();

		// The tid extra opens the conversation whose draft is restored.
		Activity again = Device.open(new Intent(app, SmsEditSendActivity.class).putExtra("tid", tid));
		assertEquals("草稿内容", ((EditText) again.findViewById(R.id.et_content)).getText().toString());
		assertEquals("[13912345678]", rows(again).toString());
		// Restoring deletes the draft row, so no SMS rows are left.
		assertEquals(0, types().size());
	}

	/** Issue 5 job 3: ib_data opens the holiday columns for a result; 编辑 on a template puts it in the text. */
	@Test
	public void holidayTemplateIsInserted() throws Exception {
		// The holiday columns are loaded from ContentServer, so it must run for the whole test and
		// be stopped even on failure.
		ContentServer.start();
		try {
			Activity editor = editor();
			click(editor.findViewById(R.id.ib_data));
			Activity holiday = Device.settle();
			assertTrue(holiday instanceof HolidayActivity);
			ViewGroup pager = (ViewGroup) holiday.findViewById(R.index_id.awesomepager);
			// The pager's children may be in either order. The page at left 0 is the one shown.
			View hot = pager.getChildAt(pager.getChildAt(0).getLeft() == 0 ? 0 : 1);
			View column = shown((ListView) hot.findViewById(R.id.lv_index1_1), 1);
			assertEquals("生日", ((TextView) column.findViewById(R.id.tv_item_02)).getText().toString());
			click(column.findViewById(R.id.rl_item_bg));
			ListView templates = (ListView) Device.settle().findViewById(R.id.lv_sms_data);
			// Tapping a template opens a popup window. Its edit entry returns to the editor.
			templates.performItemClick(shown(templates, 1), 1, 1);
			click(shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.sms_data_popup_edit));
			assertEquals(editor, Device.settle());
			assertEquals("今天是你的生日，祝你青春永驻，笑容常在。", ((EditText) editor.findViewById(R.id.et_content)).getText().toString());
		} finally {
			ContentServer.stop();
		}
	}

	/** Job 7: text shared from another app opens the editor with it, and edits after it stay. */
	@Test
	public void sharedTextOpensEditor() {
		Activity editor = Device.open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "好文分享"));
		assertTrue(editor instanceof SmsEditSendActivity);
		EditText content = (EditText) editor.findViewById(R.id.et_content);
		assertEquals("好文分享", content.getText().toString());
		// With the cursor at 0, the marker goes in before the shared text.
		content.setSelection(0);
		click(editor.findViewById(R.id.ib_he_name));
		pick(editor);
		// Closing the picker without adding must leave the editor text as it was.
		Device.top().finish();
		assertEquals(editor, Device.settle());
		assertEquals(MARK + "好文分享", content.getText().toString());
	}

	// ---------- rules ----------

	/** A contact without a nickname gets its name; an error code from the network leaves the row failed. */
	@Test
	public void nameWithoutNicknameAndErrorCodeEndsFailed() {
		Phone.addContact("王五", "13800000003");
		Activity editor = editor();
		addNumber(editor, "13800000003");
		type(editor, MARK + "好");
		send(editor);
		assertEquals("13800000003:王五好", sentText(0));
		// Any error code from the radio leaves the row failed (type 5).
		Radio.sendAll(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertEquals("[5]", types().toString());
	}

	/** A contact picked from the autocomplete is added once; picking it again only says so. */
	@Test
	public void autocompletePickAddsContactOnce() {
		Phone.addContact("张三", "13800000001");
		Activity editor = editor();
		AutoCompleteTextView auto = (AutoCompleteTextView) editor.findViewById(R.id.auto_text);
		auto.setText("张");
		View entry = auto.getAdapter().getView(0, null, (android.view.ViewGroup) auto.getParent());
		// A null parent is passed, so the listener is expected to use only the view and the
		// position.
		auto.getOnItemClickListener().onItemClick(null, entry, 0, 0);
		assertEquals("[13800000001]", rows(editor).toString());
		assertEquals("张三", ((TextView) rowView(editor, "13800000001").findViewById(R.id.tv_linkman_name)).getText().toString());
		auto.getOnItemClickListener().onItemClick(null, entry, 0, 0);
		// A second pick does not add a row. It only shows this toast.
		assertEquals("您已经选择了：张三 ！", ShadowToast.getTextOfLatestToast());
		assertEquals(1, rows(editor).size());
	}

	/** 编辑 on a recipient row sets the nickname its row shows; 删除 removes the row. */
	@Test
	public void rowNicknameEditAndDelete() {
		Activity editor = editor();
		addNumber(editor, "13912345678");
		addNumber(editor, "13912345679");
		click(rowView(editor, "13912345678").findViewById(R.id.tv_update));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("老板");
		click(dialog.findViewById(R.id.dialog_button1));
		assertEquals("(老板)", nickShown(editor, "13912345678"));
		click(rowView(editor, "13912345679").findViewById(R.id.tv_del));
		assertEquals("[13912345678]", rows(editor).toString());
	}

	/** The next minute, less than a minute ahead, is refused too, and nothing is stored. */
	@Test
	public void scheduledTimeWithinAMinuteIsRefused() throws InterruptedException {
		Activity editor = editor();
		addNumber(editor, "13912345678");
		type(editor, "马上");
		click(editor.findViewById(R.id.ib_time_send));
		Dialog time = ShadowDialog.getLatestDialog();
		// The real clock: the minute must not turn over between the time set and the check.
		while (Calendar.getInstance().get(Calendar.SECOND) >= 58) {
			Thread.sleep(100);
		}
		Calendar soon = Calendar.getInstance();
		soon.add(Calendar.MINUTE, 1);
		((DatePicker) time.findViewById(R.time_id.datePicker)).updateDate(soon.get(Calendar.YEAR), soon.get(Calendar.MONTH),
				soon.get(Calendar.DAY_OF_MONTH));
		TimePicker clock = (TimePicker) time.findViewById(R.time_id.timePicker);
		clock.setHour(soon.get(Calendar.HOUR_OF_DAY));
		clock.setMinute(soon.get(Calendar.MINUTE));
		click(time.findViewById(R.time_id.dialog_button_ok));
		assertEquals("设定的时间小于一分钟!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, types().size());
		// The editor stays open after a refusal.
		assertFalse(editor.isFinishing());
	}

	/** 编辑 in the picker stores the nickname in link_man, so the editor's row shows it. */
	@Test
	public void pickerNicknameEditIsStored() {
		long id = Phone.addContact("张三", "13800000001");
		Activity editor = editor();
		Activity picker = pick(editor);
		View row = pickerRow(picker, "13800000001");
		click(row.findViewById(R.id.tv_bj));
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dialog_edit)).setText("三哥");
		click(dialog.findViewById(R.id.dialog_button1));
		// The nickname is written to link_man at once, before any contact is added.
		assertEquals("三哥", AppContent.dao_linkman.getLinkmanNickName(String.valueOf(id)));
		tickRow(picker, "13800000001");
		add(picker);
		assertEquals("(三哥)", nickShown(editor, "13800000001"));
	}

	/** The picker's auto title stores surname plus title in link_man, two-character surnames included. */
	@Test
	public void pickerAutoTitleIsStored() {
		long id = Phone.addContact("欧阳明", "13800000002");
		Activity picker = pick(editor());
		tickRow(picker, "13800000002");
		// bt_go must be clicked before bt_xs.
		click(picker.findViewById(R.linkman_id.bt_go));
		click(picker.findViewById(R.linkman_id.bt_xs));
		click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button1));
		assertEquals("欧阳先生", AppContent.dao_linkman.getLinkmanNickName(String.valueOf(id)));
	}

	/** On the picker's groups page, ticking a group picks all its members. */
	@Test
	public void pickerGroupPicksItsMembers() {
		long a = Phone.addContact("张三", "13800000001");
		long b = Phone.addContact("李四", "13800000002");
		Phone.addContact("王五", "13800000003");
		// addGroup returns a Uri whose last segment is the new group id.
		int group = Integer.parseInt(AppContent.dao_lingroup.addGroup("同学").getLastPathSegment());
		AppContent.dao_lingroup.addGroupMembers(group, new ArrayList<String>(Arrays.asList("" + a, "" + b)));
		Activity editor = editor();
		Activity picker = pick(editor);
		picker.findViewById(R.id.rb_group).performClick();
		ExpandableListView groups = (ExpandableListView) picker.findViewById(R.id.ex_group);
		// Binds the group row directly, so it need not be attached.
		View row = groups.getExpandableListAdapter().getGroupView(0, false, null, groups);
		assertEquals("同学", ((TextView) row.findViewById(R.id.tv_group)).getText().toString());
		click(row.findViewById(R.id.iv_choice));
		add(picker);
		assertEquals("[13800000001, 13800000002]", rows(editor).toString());
	}

	/** Auto titles need selected rows; without any, the failure message shows and nothing changes. */
	@Test
	public void autoTitleWithoutSelectionIsRefused() {
		Phone.addContact("张三", "13800000001");
		Activity editor = editor();
		addNumber(editor, "13800000001");
		click(editor.findViewById(R.id.bt_xs));
		assertEquals("必须勾选联系人，才能完成自动冠称！",
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_text)).getText().toString());
		// Nothing changed, so the row shows no bracketed nickname.
		assertEquals("", nickShown(editor, "13800000001"));
	}

	/** A long text counts as several SMS in the counter. */
	@Test
	public void counterCountsCharactersAndMessages() {
		Activity editor = editor();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 71; i++) {
			sb.append("好");
		}
		type(editor, sb.toString());
		// 71 identical characters must already report 2 messages.
		assertEquals("已经输入71个字，约2条短信容量", ((TextView) editor.findViewById(R.id.tv_content)).getText().toString());
	}

	/** Send records are listed by a field's value; a blank number deletes every number's failed ones. */
	@Test
	public void sendRecordsAreListedByFieldAndFailedOnesDeleted() {
		records("0", "2", "13800000001");
		records("0", "5", "13800000001");
		records("0", "4", "13800000002");
		HashMap<String, String> by = new HashMap<String, String>();
		by.put("sms_recieve_num", "13800000001");
		// Records are listed by the receiving number, and both records of 13800000001 are found,
		// whatever their state.
		assertEquals(2, AppContent.dao_sms_sr.getSMSSendRecordList(by, false).size());
		// A blank number covers every number.
		AppContent.dao_sms_sr.delAllFailedSmsRecordListByPhone("");
		List<HashMap<String, String>> left = AppContent.dao_sms_sr.getSMSSendRecordList(new HashMap<String, String>(), false);
		assertEquals(1, left.size());
		// Only the state 2 record is left, so the state 5 and state 4 records both counted as not
		// sent.
		assertEquals("2", left.get(0).get("sms_send_state"));
	}

	/**
	 * Scheduled tasks: a task broadcast while a batch from a screen runs holds its broadcast until
	 * its records are queued; when the batch drains, both tasks are complete and its receiver is gone.
	 */
	@Test
	public void taskJoiningARunningBatchEndsCompleteWithIt() throws Exception {
		String a = task(), b = task();
		ArrayList<String> first = records(a, "0", "13800000001", "13800000002");
		records(b, "0", "13800000003");
		// Starts a batch for task a from a screen, as the editor does.
		SendSmsUtil.sendSms(first, editor(), a);
		Send send = new Send();
		app.registerReceiver(send, new IntentFilter("test.SEND"));
		app.sendBroadcast(new Intent("test.SEND").putExtra("id", b));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// The receiver for task b must hold its broadcast with goAsync while the batch runs.
		assertTrue(shadowOf(send).wentAsync());
		// Waits for b's records to be queued, which finishes the pending result.
		shadowOf(shadowOf(send).getOriginalPendingResult()).getFuture().get(5, TimeUnit.SECONDS);
		// Each SENT_SMS_FINISHED moves the batch on. ssreceiver becomes null once both tasks are
		// drained.
		while (SendSmsUtil.ssreceiver != null) {
			app.sendBroadcast(new Intent(AppContent.SENT_SMS_FINISHED));
			shadowOf(android.os.Looper.getMainLooper()).idle();
		}
		assertEquals(3, Radio.sent.size());
		// State 1 marks a complete task, and task() creates tasks in state 0.
		assertEquals("1", AppContent.dao_sms_task.getScheduledTask(a).get("scheduled_state"));
		assertEquals("1", AppContent.dao_sms_task.getScheduledTask(b).get("scheduled_state"));
	}

	// ---------- helpers ----------

	private Activity editor() {
		return Device.open(new Intent(app, SmsEditSendActivity.class));
	}

	/**
	 * Fails if no click listener is set, then runs the work the click posted on the main looper.
	 */
	private static void click(View v) {
		assertTrue(v.performClick());
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static void addNumber(Activity editor, String phone) {
		((TextView) editor.findViewById(R.id.auto_text)).setText(phone);
		click(editor.findViewById(R.id.bt_add));
	}

	private static void type(Activity editor, String text) {
		((EditText) editor.findViewById(R.id.et_content)).setText(text);
	}

	/**
	 * Sending waits for the positive button of the confirm dialog.
	 */
	private static void send(Activity editor) {
		click(editor.findViewById(R.id.ib_send));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
	}

	private static Activity pick(Activity editor) {
		click(editor.findViewById(R.id.ib_data_list));
		Activity picker = Device.settle();
		assertTrue(picker instanceof LinkmanEditSendActivity);
		return picker;
	}

	/** The attached row of lv at position, scrolled into view. */
	private static View shown(ListView lv, int position) {
		lv.setSelection(position);
		Device.settle();
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static Activity add(Activity picker) {
		click(picker.findViewById(R.linkman_id.bt_add));
		return Device.settle();
	}

	/**
	 * Binds each row directly, so rows off screen are found too.
	 */
	private static View pickerRow(Activity picker, String phone) {
		ListView lv = (ListView) picker.findViewById(R.id.lv_linkman);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (phone.equals(((TextView) row.findViewById(R.id.tv_num)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + phone);
	}

	private static void tickRow(Activity picker, String phone) {
		click(pickerRow(picker, phone).findViewById(R.linkman_item2_id.rl_bg));
	}

	private static boolean ticked(Activity picker, String phone) {
		View check = pickerRow(picker, phone).findViewById(R.id.ib_choice);
		// A row counts as ticked when its choice drawable is check_box1.
		return shadowOf(check.getBackground()).getCreatedFromResId() == R.drawable.check_box1;
	}

	private static View rowView(Activity editor, String phone) {
		ListView lv = (ListView) editor.findViewById(R.id.lv_edit_linkman_list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			if (phone.equals(((TextView) row.findViewById(R.id.tv_linkman_phone_num)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + phone);
	}

	private static String nickShown(Activity editor, String phone) {
		return ((TextView) rowView(editor, phone).findViewById(R.id.tv_linkman_nc)).getText().toString();
	}

	private static List<String> rows(Activity editor) {
		ListView lv = (ListView) editor.findViewById(R.id.lv_edit_linkman_list);
		List<String> phones = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, null, lv);
			phones.add(((TextView) row.findViewById(R.id.tv_linkman_phone_num)).getText().toString());
		}
		return phones;
	}

	/**
	 * Stores the nickname in link_man for the contact id returned by Phone.addContact.
	 */
	private static void nick(long contactId, String nick) {
		HashMap<String, String> m = new HashMap<String, String>();
		m.put("linkman_id", String.valueOf(contactId));
		m.put("linkman_nickname", nick);
		m.put("linkman_is_use", "true");
		m.put("linkman_attribution", "");
		AppContent.dao_linkman.insertLinkman(m, new HashMap<String, String>());
	}

	private List<Integer> types() {
		List<Integer> types = new ArrayList<Integer>();
		// Sorted by _id, so the types come in insertion order.
		Cursor c = app.getContentResolver().query(Uri.parse("content://sms"), new String[] { "type" }, null, null, "_id");
		while (c.moveToNext()) {
			types.add(c.getInt(0));
		}
		c.close();
		return types;
	}

	private static String sentText(int i) {
		return Radio.sent.get(i).destination + ":" + Radio.sent.get(i).text();
	}

	private static void setDate(Dialog time, int year, Calendar now) {
		((DatePicker) time.findViewById(R.time_id.datePicker)).updateDate(year, now.get(Calendar.MONTH), 1);
	}

	private static int year(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		return c.get(Calendar.YEAR);
	}

	private static void fire(ShadowAlarmManager.ScheduledAlarm alarm) {
		try {
			// PendingIntent.send throws a checked exception when the intent is cancelled. Here
			// that fails the test.
			alarm.operation.send();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** A scheduled task, waiting; returns its id. */
	private static String task() {
		HashMap<String, String> t = new HashMap<String, String>();
		for (String c : new String[] { "scheduled_name", "scheduled_sms_content", "scheduled_plan_execute_time", "scheduled_execute_time" }) {
			t.put(c, "");
		}
		t.put("scheduled_state", "0");
		t.put("scheduled_plan_milliseconds", "0");
		// An empty where map makes updateScheduledTask insert, and its return value is the new id.
		return String.valueOf(AppContent.dao_sms_task.updateScheduledTask(t, new HashMap<String, String>()));
	}

	/** One send record of the task in the given state per phone; returns their ids. */
	private static ArrayList<String> records(String task, String state, String... phones) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (String phone : phones) {
			HashMap<String, String> r = new HashMap<String, String>();
			for (String c : new String[] { "sms_send_num", "add_send_record_time", "sms_scheduled_send_time", "sms_send_start_time", "sms_send_end_time" }) {
				r.put(c, "");
			}
			r.put("sms_content", "节日快乐");
			r.put("sms_send_state", state);
			r.put("sms_recieve_num", phone);
			r.put("sms_template_id", "-1");
			r.put("link_man_id", "0");
			r.put("scheduled_task_id", task);
			list.add(r);
		}
		ArrayList<String> ids = new ArrayList<String>();
		// Ids come back in the order of the phones given.
		for (Integer id : AppContent.dao_sms_sr.addSMSSendRecord(list, new HashMap<String, String>())) {
			ids.add(id.toString());
		}
		return ids;
	}
}
