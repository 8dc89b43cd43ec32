package com.lormera.smsfsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.service.PreferenceService;
import com.lormera.smsfsend.service.impl.CashUtil;
import com.lormera.smsfsend.service.impl.PreferenceServiceImpl;
import com.lormera.smsfsend.ui.HolidayActivity;
import com.lormera.smsfsend.ui.IndexActivity;
import com.lormera.smsfsend.ui.MoreActivity;
import com.lormera.smsfsend.ui.SmsDataActivity;
import com.lormera.smsfsend.ui.SmsEditSendActivity;
import com.lormera.smsfsend.ui.TransferManagerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import server.ContentServer;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class HolidayTest {

	@Before
	public void setUp() throws Exception {
		Device.install();
		// The logs start empty for each test because the tests below assert exact counts and
		// positions.
		ContentServer.start();
		ContentServer.logs.clear();
	}

	@After
	public void tearDown() {
		ContentServer.stop();
	}

	private static Activity openHoliday(boolean result) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HolidayActivity.class);
		if (result) {
			intent.putExtra("result", true);
		}
		return Device.open(intent);
	}

	/** Taps tab 0..2 (热门, 节日, 祝福) and returns its list. */
	private static ListView tab(Activity holiday, int i) {
		int[] radios = { R.index_id.rb_hot, R.index_id.rb_festival, R.index_id.rb_blessing };
		holiday.findViewById(radios[i]).performClick();
		Device.settle();
		ViewGroup pager = (ViewGroup) holiday.findViewById(R.index_id.awesomepager);
		for (int c = 0; c < pager.getChildCount(); c++) {
			// Same rule as the tutorial pager: the page for tab i starts at i times the pager
			// width.
			if (pager.getChildAt(c).getLeft() == i * pager.getWidth()) {
				return (ListView) pager.getChildAt(c).findViewById(R.id.lv_index1_1);
			}
		}
		throw new AssertionError("no page " + i);
	}

	/** The shown row of the column list or template list at position, scrolled into view. */
	private static View rowAt(ListView lv, int position) {
		lv.setSelection(position);
		Device.settle();
		// getChildAt counts only laid-out rows, so the position is made relative to the first one
		// shown; for example, position 24 with row 20 at the top is child 4.
		return lv.getChildAt(position - lv.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The titles the column list shows, top to bottom. */
	private static List<String> titles(ListView lv) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++) {
			View row = rowAt(lv, i);
			// Rows that are hidden, like a column with hot -1, or that have no title view are
			// skipped.
			if (row.getVisibility() == View.VISIBLE && row.findViewById(R.id.tv_item_02) != null) {
				titles.add(text(row, R.id.tv_item_02));
			}
		}
		return titles;
	}

	/** The tappable view (tapId) of the list's row whose text titleId reads `title`. */
	private static View row(ListView lv, int titleId, int tapId, String title) {
		for (int i = 0; i < lv.getCount(); i++) {
			View row = rowAt(lv, i);
			if (row.findViewById(titleId) != null && text(row, titleId).equals(title)) {
				return row.findViewById(tapId);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private static View columnRow(ListView lv, String title) {
		return row(lv, R.id.tv_item_02, R.id.rl_item_bg, title);
	}

	/** Opens HolidayActivity, taps the column on tab `tab` and returns its template screen. */
	private static SmsDataActivity openColumn(boolean result, int tab, String title) {
		Activity holiday = openHoliday(result);
		columnRow(tab(holiday, tab), title).performClick();
		return (SmsDataActivity) Device.settle();
	}

	private static ListView templates(Activity data) {
		return (ListView) data.findViewById(R.id.lv_sms_data);
	}

	/** Scrolls the template list to its end, as a fling that stops there does. */
	private static void scrollToEnd(SmsDataActivity data) {
		ListView lv = templates(data);
		lv.setSelection(lv.getCount() - 1);
		Device.settle();
		// setSelection alone does not report a scroll state, and the next page loads on the idle
		// event, so it is sent by hand.
		data.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		Device.settle();
	}

	/** Taps template row `position` and one of the popup's buttons. */
	private static void pick(SmsDataActivity data, int position, int button) {
		ListView lv = templates(data);
		View row = rowAt(lv, position);
		// The id passed is the position, as the template adapter's rows are looked up by position.
		lv.performItemClick(row, position, position);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		popup.getContentView().findViewById(button).performClick();
	}

	// Job 1: the three tabs from the server's column list, each row with icon, name and date.
	@Test
	public void browseColumns() {
		Activity home = Device.open(new Intent(RuntimeEnvironment.getApplication(), IndexActivity.class));
		row((ListView) home.findViewById(R.id.lv_menu), R.id.tv_title, R.id.rl_row, "节日短信").performClick();
		Activity holiday = Device.settle();
		assertTrue(holiday instanceof HolidayActivity);

		// The hot tab lists server columns first, then the three fixed rows.
		assertEquals("[春节, 生日, 自定义短信, 转信, 意见反馈]", titles(tab(holiday, 0)).toString());
		ListView festival = tab(holiday, 1);
		assertEquals(1, ((ViewPager) holiday.findViewById(R.index_id.awesomepager)).getCurrentItem());
		// 愚人节 has hot -1 on the server and is hidden.
		assertEquals("[春节, 中秋节]", titles(festival).toString());
		View chunjie = columnRow(festival, "春节");
		assertEquals("2027-02-06", text(chunjie, R.id.tv_item_04));
		assertEquals(View.VISIBLE, chunjie.findViewById(R.id.iv_item_hot).getVisibility());
		assertEquals(R.drawable.icon_chunjie_1_0,
				shadowOf(chunjie.findViewById(R.id.iv_item_01).getBackground()).getCreatedFromResId());
		assertEquals("[生日, 问候]", titles(tab(holiday, 2)).toString());
		// 5 columns are cached: three festival columns, the hidden one included, plus two blessing
		// columns. The hot tab repeats entries and adds none.
		assertEquals(5, ((List<?>) CashUtil.readCash("SMSColumnList.dat", holiday)).size());
	}

	// Job 1: the hot tab's fixed rows open the editor, the transfer manager and feedback.
	@Test
	public void fixedRows() {
		Activity holiday = openHoliday(false);

		columnRow(tab(holiday, 0), "自定义短信").performClick();
		Activity editor = Device.settle();
		assertTrue(editor instanceof SmsEditSendActivity);
		assertTrue(editor.getIntent().getBooleanExtra("custom", false));
		editor.finish();
		assertEquals(holiday, Device.settle());
		columnRow(tab(holiday, 0), "转信").performClick();
		Activity transfer = Device.settle();
		assertTrue(transfer instanceof TransferManagerActivity);
		transfer.finish();
		assertEquals(holiday, Device.settle());
		int opened = UMFeedbackService.opened;
		columnRow(tab(holiday, 0), "意见反馈").performClick();
		assertEquals(opened + 1, UMFeedbackService.opened);
	}

	// Job 2: page 1, the next page on scrolling to the end, then 已没有更多数据！.
	@Test
	public void templatesPaged() {
		SmsDataActivity data = openColumn(false, 1, "春节");
		assertEquals("春节短信库", text(data.getWindow().getDecorView(), R.id.tv_title));
		ListView lv = templates(data);
		// A page holds 20 templates. Page 2 makes 40, and page 3 has a single template, making 41.
		assertEquals(20, lv.getCount());
		assertEquals("短信库更新完毕!", ShadowToast.getTextOfLatestToast());
		View first = rowAt(lv, 0);
		assertEquals("新年到，鞭炮响，祝你全家身体健康，万事如意！", text(first, R.id.tv_sms_content).trim());
		// The server's hot 6 (third template) shows as 5 stars at most.
		assertEquals(5f, ((RatingBar) rowAt(lv, 2).findViewById(R.id.rb_remenzhishu)).getRating(), 0f);
		assertEquals(3f, ((RatingBar) rowAt(lv, 1).findViewById(R.id.rb_remenzhishu)).getRating(), 0f);

		scrollToEnd(data);
		assertEquals(40, lv.getCount());
		assertEquals("过年了，别忘了给爸妈一个拥抱，祝全家春节快乐！", text(rowAt(lv, 24), R.id.tv_sms_content).trim());
		// Back in the column while its cache is fresh: the pages fetched so far are listed, and
		// scrolling goes on with the page after them.
		data.finish();
		Device.settle();
		// Reopened while the cache is fresh, the column shows both fetched pages without asking
		// for page 1 again.
		data = openColumn(false, 1, "春节");
		lv = templates(data);
		assertEquals(40, lv.getCount());
		scrollToEnd(data);
		assertEquals(41, lv.getCount());
		assertEquals("送你一副春联：福满人间，喜庆新年。", text(rowAt(lv, 40), R.id.tv_sms_content).trim());
		scrollToEnd(data);
		// At the end, the count stays at 41 and only the toast shows.
		assertEquals(41, lv.getCount());
		assertEquals("已没有更多数据！", ShadowToast.getTextOfLatestToast());
	}

	// Job 3: 编辑 opens the editor with the template.
	@Test
	public void pickTemplateForEditor() {
		SmsDataActivity data = openColumn(false, 0, "生日");
		pick(data, 1, R.id.sms_data_popup_edit);
		Activity editor = Device.settle();
		assertTrue(editor instanceof SmsEditSendActivity);
		assertEquals("今天是你的生日，祝你青春永驻，笑容常在。", text(editor.getWindow().getDecorView(), R.id.et_content));
		assertEquals("127", editor.getIntent().getStringExtra("template_server_id"));
		assertEquals("2", editor.getIntent().getStringExtra("column_server_id"));
		// Sending the template to the editor closes the template screen.
		assertTrue(data.isDestroyed());
	}

	// Job 3: opened for a result (as the editor and chats open it), the template goes back to the caller.
	@Test
	public void pickTemplateForCaller() {
		Activity holiday = openHoliday(true);
		columnRow(tab(holiday, 1), "中秋节").performClick();
		pick((SmsDataActivity) Device.settle(), 0, R.id.sms_data_popup_edit);
		// SmsDataActivity closes with the template; HolidayActivity hands it on to its caller and closes.
		assertNull(Device.settle());
		assertEquals(Activity.RESULT_OK, shadowOf(holiday).getResultCode());
		Intent picked = shadowOf(holiday).getResultIntent();
		assertEquals("月到中秋分外明，祝你中秋快乐，阖家团圆。", picked.getStringExtra("template_content"));
		assertEquals("3", picked.getStringExtra("column_server_id"));
	}

	// Job 3: 分享 offers the template to other apps with ACTION_SEND.
	@Test
	public void shareTemplate() {
		SmsDataActivity data = openColumn(false, 2, "问候");
		pick(data, 2, R.id.sms_data_popup_share);
		Device.settle();
		assertEquals("周末愉快，好好休息一下吧！", shared());
		assertFalse(data.isFinishing());
	}

	/** The text the app last offered to other apps through the ACTION_SEND chooser. */
	private static String shared() {
		// The last intent the app sent out of the process.
		Intent chooser = Device.outside.get(Device.outside.size() - 1);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	// Job 4: More → 分享 offers the server's share text, kept for the day; offline, the app's own.
	@Test
	public void shareApp() {
		Activity more = Device.open(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
		ListView menu = (ListView) more.findViewById(R.layout_more.list);
		columnRow(menu, "分享").performClick();
		Device.settle();
		assertEquals("过节发祝福短信，我用的这个应用又快又方便，推荐你也试试！", shared());
		// One share_key request; the second tap, with the server stopped, still gets the kept text
		// without asking again.
		assertEquals(1, requests("share_key"));

		ContentServer.stop();
		columnRow(menu, "分享").performClick();
		Device.settle();
		assertEquals("过节发祝福短信，我用的这个应用又快又方便，推荐你也试试！", shared());

		// With no active network, the text falls back to the app's own share_content string.
		shadowOf((ConnectivityManager) more.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		columnRow(menu, "分享").performClick();
		Device.settle();
		assertEquals(more.getString(R.string.share_content), shared());
	}

	// Job 5: the screens' taps reach the log server with their fourteen values.
	@Test
	public void usageLogs() {
		SmsDataActivity data = openColumn(false, 1, "中秋节");
		pick(data, 0, R.id.sms_data_popup_edit);

		List<Map<String, String>> logs = ContentServer.logs;
		// The three logs are the column tap, the template tap and the edit; a missing id is logged
		// as the string "null".
		assertEquals(3, logs.size());
		assertEquals("cloumn_holiday_click", logs.get(0).get("aop"));
		assertEquals("null", logs.get(0).get("bid"));
		assertEquals("click", logs.get(1).get("aop"));
		assertEquals("3", logs.get(1).get("bid"));
		assertEquals("null", logs.get(1).get("pid"));
		assertEquals("148", logs.get(2).get("pid"));
		Map<String, String> log = logs.get(2);
		assertEquals(14, log.size());
		assertEquals(Build.MODEL, log.get("adid"));
		assertEquals(Build.VERSION.SDK + "-" + Build.VERSION.RELEASE, log.get("asv"));
		assertEquals("Android", log.get("asm"));
		assertEquals("phone", log.get("af"));
		// Logs from one session share the same asid.
		assertEquals(logs.get(0).get("asid"), log.get("asid"));
	}

	/** Makes the column list's and column 1's last fetch `hours` older, as if that time had passed. */
	private static void age(int hours) {
		PreferenceService prefs = PreferenceServiceImpl.getInstance(RuntimeEnvironment.getApplication());
		// The long multiplier keeps the product from overflowing int past about 596 hours; for
		// example, 13 hours is 46,800,000 ms.
		long ms = hours * 3600000L;
		// A list never fetched reads as -1 and just moves further back.
		prefs.updateValue("sms_column_time", String.valueOf(Long.parseLong(prefs.getValue("sms_column_time", "-1")) - ms));
		HashMap<String, Object> column = DataService.getColumnByServer(RuntimeEnvironment.getApplication(), "1");
		// Column 1 has no cache entry until it has been opened, and then only the list time is
		// aged.
		if (column != null) {
			column.put("current_time", (Long) column.get("current_time") - ms);
		}
	}

	private static int requests(String call) {
		int n = 0;
		// The loop walks a copy, so requests that arrive meanwhile cannot disturb it.
		for (String path : new ArrayList<String>(ContentServer.requests)) {
			// The trailing slash in a call like "queryByCid/1/1/" keeps page 1 from matching page
			// 10 or column 11.
			n += path.contains(call) ? 1 : 0;
		}
		return n;
	}

	// With the server stopped, both screens show what the cache holds and nothing throws.
	@Test
	public void offlineShowsCache() {
		SmsDataActivity data = openColumn(false, 1, "春节");
		data.findViewById(R.id.bt_back).performClick();
		// This closes the holiday screen behind, so the next visit starts fresh from the caches.
		Device.settle().finish();
		Device.settle();
		ContentServer.stop();
		// Both caches are stale, so both screens try the server.
		age(13);

		Activity holiday = openHoliday(false);
		assertEquals("[春节, 中秋节]", titles(tab(holiday, 1)).toString());
		columnRow(tab(holiday, 1), "春节").performClick();
		data = (SmsDataActivity) Device.settle();
		assertEquals(20, templates(data).getCount());
		scrollToEnd(data);
		// Offline, the next page adds nothing and the 20 cached rows stay.
		assertEquals(20, templates(data).getCount());
	}

	// The column list is fetched again only when it is older than 12 hours.
	@Test
	public void columnsRefreshWhenStale() {
		openHoliday(false).finish();
		Device.settle();
		age(11);
		// 11 hours is inside the 12-hour limit, so no second request is made.
		openHoliday(false).finish();
		Device.settle();
		assertEquals(1, requests("categoryRest"));
		// This brings the total age to 13 hours, past the limit, so the list is fetched again.
		age(2);
		openHoliday(false);
		assertEquals(2, requests("categoryRest"));
	}

	// A column's page 1 is fetched again only when its cache is older than 12 hours.
	@Test
	public void templatesRefreshWhenStale() {
		SmsDataActivity data = openColumn(false, 1, "春节");
		assertEquals(1, requests("queryByCid/1/1/"));
		data.findViewById(R.id.bt_back).performClick();
		// Still fresh at 11 hours: the cached page 1 is shown without a request.
		age(11);
		columnRow(tab(Device.settle(), 1), "春节").performClick();
		data = (SmsDataActivity) Device.settle();
		assertEquals(20, templates(data).getCount());
		assertEquals(1, requests("queryByCid/1/1/"));

		data.findViewById(R.id.bt_back).performClick();
		age(2);
		columnRow(tab(Device.settle(), 1), "春节").performClick();
		data = (SmsDataActivity) Device.settle();
		assertEquals(2, requests("queryByCid/1/1/"));
		assertEquals(20, templates(data).getCount());
		assertEquals("短信库更新完毕!", ShadowToast.getTextOfLatestToast());
	}

	// A column list download that fails is tried again on the next visit.
	@Test
	public void columnsRefetchedAfterFailedDownload() throws Exception {
		ContentServer.stop();
		openHoliday(false).finish();
		Device.settle();
		ContentServer.start();
		openHoliday(false);
		// The stopped server never saw the first try, so this single request is the retry.
		assertEquals(1, requests("categoryRest"));
	}

	/** Holds the background parts of the app's AsyncTasks back, as a slow phone or network does. */
	private static List<Runnable> holdTasks() {
		List<Runnable> tasks = new ArrayList<Runnable>();
		// Background steps are queued instead of run, and the test runs them one by one, in order.
		ShadowPausedAsyncTask.overrideExecutor(tasks::add);
		return tasks;
	}

	// While a refresh of the column list is under way, the rows on screen can still be tapped.
	@Test
	public void columnsTappableWhileRefreshing() {
		openHoliday(false).finish();
		Device.settle();
		age(13);
		List<Runnable> tasks = holdTasks();
		Activity holiday = openHoliday(false);
		// The first held step runs now; the second waits until the festival list is on screen, so
		// the tap lands during the refill.
		tasks.remove(0).run();
		ListView festival = tab(holiday, 1);
		// The server's column list arrives; the tabs are being filled again from it.
		tasks.remove(0).run();
		Device.settle();
		columnRow(festival, "春节").performClick();
		assertTrue(Device.settle() instanceof SmsDataActivity);
	}

	// Idle events at the end of the list while its next page loads ask the server for that page once.
	@Test
	public void nextPageFetchedOnce() {
		SmsDataActivity data = openColumn(false, 1, "春节");
		List<Runnable> tasks = holdTasks();
		scrollToEnd(data);
		// Both idle events come while the page 2 fetch is still held. One request and 40 rows, not
		// 60, show the second event was ignored.
		scrollToEnd(data);
		// This also runs steps queued by steps that have just run.
		while (!tasks.isEmpty()) {
			tasks.remove(0).run();
		}
		Device.settle();
		assertEquals(1, requests("queryByCid/1/2/"));
		assertEquals(40, templates(data).getCount());
	}
}
