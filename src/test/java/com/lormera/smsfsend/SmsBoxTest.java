package com.lormera.smsfsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lormera.smsfsend.receivers.BootReceiver;
import com.lormera.smsfsend.service.RegisterService;
import com.lormera.smsfsend.service.impl.PreferenceServiceImpl;
import com.lormera.smsfsend.ui.ChatActivity;
import com.lormera.smsfsend.ui.ChatWindowBak;
import com.lormera.smsfsend.ui.SmsEditSendActivity;
import com.lormera.smsfsend.ui.SmsSendRecordActivity;
import com.lormera.smsfsend.utils.CalendarUtil;
import com.lormera.smsfsend.utils.SmsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import phone.Phone;
import phone.Radio;
import start.Device;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Radio.class, qualifiers = "h1200dp")
public class SmsBoxTest {

	private static final String ONE = "13800000001", A = "13800000002", B = "13800000003";

	private Context ctx;

	@Before
	public void setUp() {
		Device.install();
		ctx = RuntimeEnvironment.getApplication();
	}

	/** The date of the next message the test writes: a minute after the last, from an hour ago on. */
	private long date = System.currentTimeMillis() - 3600000L;

	/**
	 * Each call moves a minute on from an hour ago, so messages sort in call order and stay in the
	 * past for up to 60 calls. JUnit makes a new instance per test, so every test starts again an
	 * hour back.
	 */
	private long later() {
		return date += 60000L;
	}

	/** An SMS arrives from a number, dated later(). */
	private void receive(String from, String body) {
		ContentValues v = new ContentValues();
		// The date is overwritten so arrival order follows later() and not the wall clock.
		v.put("date", later());
		ctx.getContentResolver().update(Phone.receiveSms(from, body), v, null, null);
	}

	/** One person, a group of two, a transfer, a draft, a failed and a queued message, oldest first. */
	private void seed() {
		Phone.addContact("张三", ONE);
		Phone.addContact("李四", A);
		receive(ONE, "你好");
		SmsUtil.saveSent(ctx, A + "，" + B, "大家好", later());
		receive("13800000007", "豆豆转信,来自13900000000:周末聚餐");
		SmsUtil.saveDraft(ctx, "13800000004", "还没写完", later());
		SmsUtil.saveFailed(ctx, "13800000005", "没发出去", later());
		// Dated a day ahead, this queued message stays newest and heads the box in every test that
		// seeds.
		SmsUtil.sendSmsForDelay(ctx, "13800000006", "明天见", System.currentTimeMillis() + 86400000L,
				SmsUtil.getThreadId(ctx, "13800000006"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The box's rows as "name|snippet|label". */
	private static List<String> rows(Activity box) {
		ListView lv = (ListView) box.findViewById(R.id.lv_sms);
		List<String> rows = new ArrayList<String>();
		// This walks the laid-out children only, not the adapter, so a row off screen would be
		// missed.
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			rows.add(text(row, R.sms_data_id.tv_name) + "|" + text(row, R.sms_data_id.tv_content) + "|"
					+ text(row, R.sms_data_id.tv_draft));
		}
		return rows;
	}

	private static View row(Activity box, String name) {
		ListView lv = (ListView) box.findViewById(R.id.lv_sms);
		for (int i = 0; i < lv.getChildCount(); i++) {
			if (text(lv.getChildAt(i), R.sms_data_id.tv_name).equals(name)) {
				// Clicks and long presses are performed on rl_bg, so that child is returned rather
				// than the row.
				return lv.getChildAt(i).findViewById(R.sms_data_id.rl_bg);
			}
		}
		throw new AssertionError("no row " + name + " in " + rows(box));
	}

	private Activity box() {
		return Device.open(new Intent(ctx, SmsSendRecordActivity.class));
	}

	private static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void confirm() {
		// Idling runs the work the button posts before the caller asserts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The chat's bubbles as "left or right:text:state". */
	private static List<String> bubbles(Activity chat) {
		ListView lv = (ListView) chat.findViewById(R.chat_id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			TextView left = (TextView) row.findViewById(R.item_chat.tv_lefit_content);
			TextView right = (TextView) row.findViewById(R.item_chat.tv_right_content);
			rows.add(left.getVisibility() == View.VISIBLE ? "L:" + left.getText() + ":" + text(row, R.item_chat.tv_state)
					: "R:" + right.getText());
		}
		return rows;
	}

	private static View bubble(Activity chat, String body) {
		ListView lv = (ListView) chat.findViewById(R.chat_id.list);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View left = lv.getChildAt(i).findViewById(R.item_chat.tv_lefit_content);
			// Only left bubbles are searched, so this finds only messages this side sent.
			if (((TextView) left).getText().toString().equals(body)) {
				return left;
			}
		}
		throw new AssertionError("no bubble " + body + " in " + bubbles(chat));
	}

	private List<String> messages(int tid) {
		// Rows come in insertion (_id) order as type:address:body:read. The types are the
		// telephony ones: 1 inbox, 2 sent, 4 outbox, 5 failed, 6 queued.
		Cursor c = ctx.getContentResolver().query(Uri.parse("content://sms"), new String[] { "type", "address", "body", "read" },
				"thread_id=?", new String[] { String.valueOf(tid) }, "_id");
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			rows.add(c.getInt(0) + ":" + c.getString(1) + ":" + c.getString(2) + ":" + c.getInt(3));
		}
		c.close();
		return rows;
	}

	// Job 1: the box

	@Test
	public void boxListsConversationsNewestFirstAndFilters() {
		seed();
		Activity box = box();
		// Newest first: the queued row, then the seeded messages in reverse order of later().
		assertEquals(Arrays.asList("13800000006|明天见|定时", "13800000005|没发出去|发送失败", "13800000004|还没写完|草稿",
				"13800000007|豆豆转信,来自13900000000:周末聚餐|", "李四，" + B + "(2人)|大家好|", "张三|你好|"), rows(box));
		assertEquals(View.VISIBLE, row(box, "13800000007").findViewById(R.sms_data_id.iv_transfer).getVisibility());
		assertEquals(1, ((ImageButton) box.findViewById(R.id.tab_send)).getDrawable().getLevel());
		assertEquals(0, ((ImageButton) box.findViewById(R.id.tab_index)).getDrawable().getLevel());

		String[][] shown = { { "普通短信", "13800000007", "李四，" + B + "(2人)", "张三" }, { "转信", "13800000007" },
				{ "定时发送", "13800000006" }, { "发送失败", "13800000005" }, { "草稿", "13800000004" } };
		for (int filter = 1; filter <= 5; filter++) {
			box.findViewById(R.id.tv_title).performClick();
			ListView list = (ListView) popup().getContentView().findViewById(R.id.lv_popup);
			// The popup offers six filters. Index 0 is not picked here; 1 to 5 line up with the
			// rows of shown.
			assertEquals(6, list.getAdapter().getCount());
			list.performItemClick(list.getAdapter().getView(filter, null, list), filter, filter);
			idle();
			// Picking a filter must close the popup.
			assertTrue(!popup().isShowing());
			assertEquals(shown[filter - 1][0], ((TextView) box.findViewById(R.id.tv_title)).getText().toString());
			List<String> names = new ArrayList<String>();
			for (String row : rows(box)) {
				names.add(row.substring(0, row.indexOf('|')));
			}
			// The first entry of each shown row is the expected title, and the rest are the names
			// left after filtering.
			assertEquals(Arrays.asList(shown[filter - 1]).subList(1, shown[filter - 1].length), names);
		}
	}

	@Test
	public void rowOpensItsConversation() {
		seed();
		row(box(), "张三").performClick();
		Activity chat = Device.settle();
		assertTrue(chat instanceof ChatActivity);
		assertEquals(SmsUtil.getThreadId(ctx, ONE), chat.getIntent().getIntExtra("tid", 0));
		assertEquals("张三", ((TextView) chat.findViewById(R.chat_id.tv_title)).getText().toString());
	}

	@Test
	public void draftRowAndWriteOpenTheEditor() {
		seed();
		int tid = SmsUtil.getThreadId(ctx, "13800000004");
		Activity box = box();
		row(box, "13800000004").performClick();
		Activity editor = Device.settle();
		assertTrue(editor instanceof SmsEditSendActivity);
		assertEquals(tid, editor.getIntent().getIntExtra("tid", 0));
		assertEquals("还没写完", ((TextView) editor.findViewById(R.id.et_content)).getText().toString());
		editor.finish();
		assertTrue(Device.settle() == box);
		box.findViewById(R.id.bt_send).performClick();
		editor = Device.settle();
		assertTrue(editor instanceof SmsEditSendActivity);
		assertEquals("", ((TextView) editor.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void longPressDeletesConversationOnlyAfterConfirm() {
		seed();
		Activity box = box();
		int tid = SmsUtil.getThreadId(ctx, "13800000005");
		row(box, "13800000005").performLongClick();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("删除", options.getItems()[0].toString());
		options.clickOnItem(0);
		AlertDialog sure = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("整个会话将会被删除!", shadowOf(sure).getMessage().toString());
		sure.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Cancelling leaves the one failed message in place.
		assertEquals(1, messages(tid).size());

		row(box, "13800000005").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		confirm();
		assertEquals(0, messages(tid).size());
		// Six seeded conversations less the deleted one.
		assertEquals(5, rows(box).size());
		assertTrue(!rows(box).contains("13800000005|没发出去|发送失败"));
	}

	@Test
	public void comingBackShowsTheDraftLeftInTheConversation() {
		seed();
		Activity box = box();
		row(box, "张三").performClick();
		Activity chat = Device.settle();
		((TextView) chat.findViewById(R.id.et_content)).setText("回头再说");
		chat.findViewById(R.chat_id.bt_back).performClick();
		assertTrue(Device.settle() == box);
		// The saved draft becomes the snippet and moves 张三 up. Only the queued row, dated a day
		// ahead, stays above it.
		assertEquals("张三|回头再说|草稿", rows(box).get(1));
	}

	// 今天 and 昨天 follow the phone's day in Shanghai (UTC+8), whose midnight is 16:00 UTC: a minute
	// after it is still the UTC day before, a minute before it may be the UTC day of now.
	@Test
	public void dayLabelsFollowTheLocalDay() {
		TimeZone before = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		try {
			Calendar midnight = Calendar.getInstance();
			midnight.set(Calendar.HOUR_OF_DAY, 0);
			midnight.set(Calendar.MINUTE, 0);
			midnight.set(Calendar.SECOND, 0);
			midnight.set(Calendar.MILLISECOND, 0);
			// Shanghai is UTC+8, so for the first 8 hours after local midnight the UTC date is
			// still the day before. At 05:00 local (21:00 UTC), a message at 23:59 local yesterday
			// is 15:59 UTC on the same UTC day as now. A label worked out in UTC would then read
			// 今天, so only the local day gives 昨天.
			boolean morning = System.currentTimeMillis() - midnight.getTimeInMillis() < 8 * 3600000L;
			// The side of midnight is chosen so that local and UTC days disagree. Otherwise the
			// assertion would pass whichever zone the code uses.
			long date = midnight.getTimeInMillis() + (morning ? -60000L : 60000L);
			String day = morning ? "昨天" : "今天";
			ContentValues v = new ContentValues();
			v.put("date", date);
			ctx.getContentResolver().update(Phone.receiveSms(ONE, "你好"), v, null, null);
			assertTrue(text(row(box(), ONE), R.sms_data_id.tv_time).startsWith(day));
			assertTrue(CalendarUtil.toYMDHMTime(date).startsWith(day));
		} finally {
			TimeZone.setDefault(before);
		}
	}

	@Test
	public void autoReplyHeaderAloneListsWithAnEmptySnippet() {
		receive(ONE, "【自动回复，此括号内文字不会被发送】");
		// A body made only of the auto-reply header lists with an empty snippet and no label.
		assertEquals(Arrays.asList(ONE + "||"), rows(box()));
	}

	@Test
	public void filteringClosesTheListsFormerCursor() {
		seed();
		Activity box = box();
		// The adapter's cursor is taken before filtering, so the test can tell whether the old one
		// was closed when the list changed.
		Cursor former = ((CursorAdapter) ((ListView) box.findViewById(R.id.lv_sms)).getAdapter()).getCursor();
		box.findViewById(R.id.tv_title).performClick();
		ListView list = (ListView) popup().getContentView().findViewById(R.id.lv_popup);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		idle();
		assertTrue(former.isClosed());
	}

	// Job 2: a conversation

	private int conversation() {
		Phone.addContact("张三", ONE);
		receive(ONE, "在吗");
		int tid = SmsUtil.getThreadId(ctx, ONE);
		SmsUtil.saveSent(ctx, ONE, "在", later());
		SmsUtil.saveFailed(ctx, ONE, "晚上见", later());
		SmsUtil.saveOutbox(ctx, ONE, "好的", later(), tid);
		return tid;
	}

	private Activity chat(int tid) {
		return Device.open(new Intent(ctx, ChatActivity.class).putExtra("tid", tid));
	}

	@Test
	public void conversationShowsMessagesOldestFirstMarksReadAndDials() {
		int tid = conversation();
		Activity chat = chat(tid);
		assertEquals("张三", ((TextView) chat.findViewById(R.chat_id.tv_title)).getText().toString());
		// Incoming messages show on the right with no state; outgoing ones on the left carry their
		// state.
		assertEquals(Arrays.asList("R:在吗", "L:在:", "L:晚上见:发送失败", "L:好的:正在发送"), bubbles(chat));
		// Opening the conversation marks the received message read.
		assertEquals("1:" + ONE + ":在吗:1", messages(tid).get(0));

		chat.findViewById(R.chat_id.call).performClick();
		Device.settle();
		Intent call = Device.outside.get(0);
		assertEquals("android.intent.action.CALL", call.getAction());
		assertEquals("tel:" + ONE, call.getDataString());
	}

	@Test
	public void groupConversationListsItsRecipientsAndOffersNoCall() {
		Phone.addContact("李四", A);
		SmsUtil.saveSent(ctx, A + "，" + B, "大家好", System.currentTimeMillis());
		Activity chat = chat(SmsUtil.getThreadId(ctx, A + "，" + B));
		// With two recipients the title shows the first name, a cut number and the count.
		assertEquals("李四，1380...(等2人)", ((TextView) chat.findViewById(R.chat_id.tv_title)).getText().toString());
		assertEquals(View.GONE, chat.findViewById(R.chat_id.call).getVisibility());
		chat.findViewById(R.chat_id.tv_title).performClick();
		ListView list = (ListView) popup().getContentView().findViewById(R.id.lv_popup);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			shown.add(text(list.getAdapter().getView(i, null, list), R.id.tv_title));
		}
		// A recipient with no contact is shown with its number as the name.
		assertEquals(Arrays.asList(A + " 李四", B + " " + B), shown);
	}

	@Test
	public void replyGoesToEveryRecipientWithItsNameThroughTheRadio() {
		Phone.addContact("李四", A);
		SmsUtil.saveSent(ctx, A + "，" + B, "大家好", later());
		int tid = SmsUtil.getThreadId(ctx, A + "，" + B);
		Activity chat = chat(tid);
		// This inserts a per-recipient name, so each copy gets the contact name, or the bare
		// number when there is no contact.
		chat.findViewById(R.chat_id.ib_he_name).performClick();
		((TextView) chat.findViewById(R.id.et_content)).append("，周末见");
		chat.findViewById(R.id.ib_send).performClick();
		assertEquals("确定发送短信吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		confirm();
		assertEquals(2, Radio.sent.size());
		assertEquals(A, Radio.sent.get(0).destination);
		assertEquals("李四，周末见", Radio.sent.get(0).text());
		assertEquals(B + "，周末见", Radio.sent.get(1).text());
		assertEquals("", ((TextView) chat.findViewById(R.id.et_content)).getText().toString());

		Radio.sendAll(Activity.RESULT_OK);
		// The group message stays as it was, and each reply is stored once per recipient in the
		// same thread as sent (type 2).
		assertEquals(Arrays.asList("2:" + A + "，" + B + ":大家好:1", "2:" + A + ":李四，周末见:1", "2:" + B + ":" + B + "，周末见:1"),
				messages(tid));
		// The list refreshes only after the main looper runs.
		idle();
		assertEquals(Arrays.asList("L:大家好:", "L:李四，周末见:", "L:" + B + "，周末见:"), bubbles(chat));
	}

	@Test
	public void scheduledReplyWaitsForItsAlarm() throws Exception {
		int tid = conversation();
		Activity chat = chat(tid);
		((TextView) chat.findViewById(R.id.et_content)).setText("明早出发");
		chat.findViewById(R.id.ib_time_send).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		((DatePicker) picker.findViewById(R.time_id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR),
				tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.findViewById(R.time_id.dialog_button_ok).performClick();
		idle();
		// The conversation already holds four messages, so the fifth is the new one, stored as
		// queued (type 6).
		assertEquals("6:" + ONE + ":明早出发:1", messages(tid).get(4));
		// Nothing reaches the radio before the alarm fires.
		assertEquals(0, Radio.sent.size());
		ListView lv = (ListView) chat.findViewById(R.chat_id.list);
		assertTrue(text(lv.getChildAt(4), R.item_chat.date).startsWith("定时短信 将于"));

		AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The alarm's PendingIntent is fired by hand instead of waiting for the time.
		shadowOf(am).getNextScheduledAlarm().operation.send(ctx, 0, null, null, null);
		idle();
		Radio.sendAll(Activity.RESULT_OK);
		assertEquals("明早出发", Radio.sent.get(0).text());
		// Once the radio reports success, the same row turns from queued to sent.
		assertEquals("2:" + ONE + ":明早出发:1", messages(tid).get(4));
	}

	/** Without a thread id the chat opens untitled and offers no call, the old chat window too; no template back keeps the text. */
	@Test
	public void chatWithoutThreadOpensUntitled() {
		Activity chat = Device.open(new Intent(ctx, ChatActivity.class));
		assertEquals("", ((TextView) chat.findViewById(R.chat_id.tv_title)).getText().toString());
		assertEquals(View.GONE, chat.findViewById(R.chat_id.call).getVisibility());
		ChatWindowBak bak = new ChatWindowBak(chat);
		assertEquals("", ((TextView) chat.findViewById(R.chat_id.tv_title)).getText().toString());
		((TextView) chat.findViewById(R.id.et_content)).setText("草稿");
		// A cancelled result with no data for request 300 must leave the typed text as it was.
		bak.onActivityResult(300, Activity.RESULT_CANCELED, null);
		assertEquals("草稿", ((TextView) chat.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void transferredMessageOffersAReplyToItsSender() {
		Phone.receiveSms("13800000007", "豆豆转信,来自13900000000:周末聚餐");
		Activity chat = chat(SmsUtil.getThreadId(ctx, "13800000007"));
		ListView lv = (ListView) chat.findViewById(R.chat_id.list);
		lv.getChildAt(0).findViewById(R.item_chat.tv_right_content).performLongClick();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("回复转信", options.getItems()[0].toString());
		options.clickOnItem(0);
		Activity editor = Device.settle();
		assertTrue(editor instanceof SmsEditSendActivity);
		assertEquals("13800000007", editor.getIntent().getStringExtra("phone"));
		// The reply keeps the original number and swaps 来自 for 回复.
		assertEquals("豆豆转信,回复13900000000:", editor.getIntent().getStringExtra("body"));
	}

	@Test
	public void emptyReplyIsNotSent() {
		Activity chat = chat(conversation());
		chat.findViewById(R.id.ib_send).performClick();
		// Empty text raises no confirm dialog and sends nothing.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
		assertEquals(0, Radio.sent.size());
	}

	@Test
	public void failedMessageResends() {
		int tid = conversation();
		Activity chat = chat(tid);
		bubble(chat, "晚上见").performLongClick();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("重发", options.getItems()[0].toString());
		options.clickOnItem(0);
		assertEquals(1, Radio.sent.size());
		assertEquals(ONE, Radio.sent.get(0).destination);
		assertEquals("晚上见", Radio.sent.get(0).text());
		// Resending moves the failed row to outbox (type 4), unread, until the radio reports back.
		assertEquals("4:" + ONE + ":晚上见:0", messages(tid).get(4));
	}

	@Test
	public void longPressDeletesCopiesOrForwardsAMessage() {
		int tid = conversation();
		Activity chat = chat(tid);
		bubble(chat, "在").performLongClick();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Stream.toList needs Java 16 or later.
		assertEquals(Arrays.asList("转发", "复制文本", "删除"), Arrays.asList(options.getItems()).stream().map(Object::toString).toList());
		options.clickOnItem(1);
		ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("在", cm.getPrimaryClip().getItemAt(0).getText().toString());

		bubble(chat, "在").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		idle();
		// Deleting one of four messages leaves three.
		assertEquals(3, messages(tid).size());
		assertEquals(Arrays.asList("R:在吗", "L:晚上见:发送失败", "L:好的:正在发送"), bubbles(chat));

		bubble(chat, "好的").performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Activity editor = Device.settle();
		assertTrue(editor instanceof SmsEditSendActivity);
		assertEquals("好的", editor.getIntent().getStringExtra("body"));
		// Forwarding hands over to the editor and finishes the chat.
		assertTrue(chat.isFinishing());
	}

	// Job 3: the notice of a new SMS

	private NotificationManager startService() {
		// Robolectric records a started service without running it, so the test checks the intent
		// the boot receiver sent and then drives the service itself.
		new BootReceiver().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(RegisterService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(RegisterService.class, service).create().startCommand(0, 1);
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void newInboxMessageRaisesOneNoticeThatOpensItsConversation() {
		// This message exists before the service starts, so reading the inbox afterwards must
		// raise no notice.
		receive(A, "早上好");
		NotificationManager nm = startService();
		SmsUtil.readSms(ctx, Uri.parse("content://sms/inbox"));
		idle();
		assertEquals(0, shadowOf(nm).size());
		Phone.receiveSms(ONE, "晚上吃饭");
		idle();
		SmsUtil.readSms(ctx, Uri.parse("content://sms/inbox"));
		idle();
		// Exactly one check runs for the one new message, and it yields exactly one notice.
		assertEquals(1, ShadowLog.getLogsForTag("checkAndNotify").size());
		assertEquals(1, shadowOf(nm).size());
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(ONE, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("晚上吃饭", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		Activity chat = Device.open(shadowOf(n.contentIntent).getSavedIntent());
		assertTrue(chat instanceof ChatActivity);
		assertEquals(Arrays.asList("R:晚上吃饭"), bubbles(chat));
	}

	@Test
	public void noNoticeWhileTheSettingIsOff() {
		PreferenceServiceImpl.getInstance(ctx).updateValue("setting_switch", "false");
		NotificationManager nm = startService();
		Phone.receiveSms(ONE, "晚上吃饭");
		idle();
		// The check still runs and logs while the setting is off, but it posts nothing.
		assertEquals(1, ShadowLog.getLogsForTag("checkAndNotify").size());
		assertEquals(0, shadowOf(nm).size());
	}
}
