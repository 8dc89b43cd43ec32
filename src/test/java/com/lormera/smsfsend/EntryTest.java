package com.lormera.smsfsend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.feedback.UMFeedbackService;
import com.lormera.smsfsend.provider.DataService;
import com.lormera.smsfsend.ui.HolidayActivity;
import com.lormera.smsfsend.ui.IndexActivity;
import com.lormera.smsfsend.ui.LinkmanActivity;
import com.lormera.smsfsend.ui.MoreActivity;
import com.lormera.smsfsend.ui.SmsEditSendActivity;
import com.lormera.smsfsend.ui.SmsSendRecordActivity;
import com.lormera.smsfsend.ui.TransferManagerActivity;
import com.lormera.smsfsend.ui.TransferStepActivity;
import com.lormera.smsfsend.ui.TutorialActivity;
import com.lormera.smsfsend.ui.WelcomeActivity;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import server.ContentServer;
import start.Device;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

	@Before
	public void setUp() throws Exception {
		Device.install();
	}

	@After
	public void tearDown() {
		ContentServer.stop();
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static Activity open(Class<?> screen) {
		return Device.open(new Intent(app(), screen));
	}

	/** The row at position of a list, made by the list's own adapter. */
	static View row(Activity screen, int listId, int position) {
		ListView list = (ListView) screen.findViewById(listId);
		return list.getAdapter().getView(position, null, list);
	}

	/** The class of the activity the screen asked for last (taken, so it is not opened). */
	static Class<?> started(Activity screen) throws Exception {
		Intent intent = shadowOf(screen).getNextStartedActivity();
		return Class.forName(intent.getComponent().getClassName());
	}

	/** The titles the home menu shows. */
	static List<String> menuTitles(Activity index) {
		ListView list = (ListView) index.findViewById(R.id.lv_menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView title = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
			// Rows with no title or not shown are left out. The menu is tapped at positions 0, 2,
			// 4 and 6 for these four titles, so the rows between them must not count.
			if (title != null && list.getChildAt(i).getVisibility() == View.VISIBLE) {
				titles.add(title.getText().toString());
			}
		}
		return titles;
	}

	/** Taps the tutorial page on screen. */
	static Activity tapTutorial(Activity tutorial) {
		tapPage(tutorial);
		return Device.settle();
	}

	static void tapPage(Activity tutorial) {
		ViewPager pager = (ViewPager) tutorial.findViewById(R.tutorial_id.awesomepager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// ViewPager lays page i out from i times its width, so the page on screen is the child
			// whose left edge is the current item times the width; for example, item 1 of a
			// 480-pixel pager starts at 480. Child order need not match page order, hence the
			// search.
			if (page.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				page.findViewById(R.id.rl_top).performClick();
				break;
			}
		}
	}

	/** How many times the screen asked for the welcome screen (taken, so it is not opened). */
	static int welcomes(Activity screen) {
		int n = 0;
		// Each request for a result is also taken off the plain started list below, so both queues
		// stay in step and neither is left holding the same welcome.
		for (IntentForResult next; (next = shadowOf(screen).getNextStartedActivityForResult()) != null;) {
			shadowOf(screen).getNextStartedActivity();
			n += next.intent.getComponent().getClassName().equals(WelcomeActivity.class.getName()) ? 1 : 0;
		}
		return n;
	}

	/** Only the given tab of the screen's bar is highlighted (image level 1). */
	static void assertTab(Activity screen, int tab) {
		for (int id : new int[] { R.id.tab_index, R.id.tab_data, R.id.tab_send, R.id.tab_more }) {
			ImageButton button = (ImageButton) screen.findViewById(id);
			// Every other tab must be back at level 0, so a highlight left over from the previous
			// screen fails too.
			assertEquals(id == tab ? 1 : 0, button.getDrawable().getLevel());
		}
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}

	@Test
	public void startShowsTutorialThenHomeMenu() {
		Activity screen = Device.launch();
		assertTrue(screen instanceof TutorialActivity);
		screen = tapTutorial(screen);
		assertTrue(screen instanceof TutorialActivity);
		screen = tapTutorial(screen);
		assertTrue(screen instanceof IndexActivity);
		assertEquals(Arrays.asList("节日短信", "转信", "写短信", "用户反馈"), menuTitles(screen));
		// "init" is set only once the tutorial has been left for the home menu.
		assertTrue(prefs().getBoolean("init", false));
	}

	// Leaving the first-run tutorial, by a tap on its second page or by dragging on from it, opens
	// the welcome screen once.
	@Test
	public void tutorialOpensWelcomeOnce() {
		// The first tap moves to the second page; tapping that page again leaves the tutorial.
		Activity tutorial = tapTutorial(Device.launch());
		tapPage(tutorial);
		assertEquals(1, welcomes(tutorial));
		tutorial = tapTutorial(Device.open(new Intent(app(), TutorialActivity.class).putExtra("is_first", true)));
		((TutorialActivity) tutorial).onPageScrolled(1, 0.01f, 3);
		((TutorialActivity) tutorial).onPageScrolled(1, 0.02f, 6);
		assertEquals(1, welcomes(tutorial));
	}

	@Test
	public void eachTabOpensFromEveryOtherTabsBar() {
		int[] tabs = { R.id.tab_index, R.id.tab_data, R.id.tab_send, R.id.tab_more };
		Class<?>[] screens = { IndexActivity.class, LinkmanActivity.class, SmsSendRecordActivity.class, MoreActivity.class };
		// With "init" already true, launch goes straight to the home menu rather than the
		// tutorial.
		prefs().edit().putBoolean("init", true).commit();
		Activity screen = Device.launch();
		// All 16 pairs, including each tab to itself; tapping the tab already shown must keep that
		// screen.
		for (int from = 0; from < tabs.length; from++) {
			for (int to = 0; to < tabs.length; to++) {
				// Go to the from tab first, so each step starts on a known screen.
				screen.findViewById(tabs[from]).performClick();
				screen = Device.settle();
				assertEquals(screens[from], screen.getClass());
				assertTab(screen, tabs[from]);
				screen.findViewById(tabs[to]).performClick();
				screen = Device.settle();
				assertEquals(screens[to], screen.getClass());
				assertTab(screen, tabs[to]);
			}
		}
	}

	@Test
	public void draftBadgeCountsDraftsAndRecordsBeingSent() {
		ArrayList<HashMap<String, Object>> drafts = new ArrayList<HashMap<String, Object>>();
		drafts.add(new HashMap<String, Object>());
		DataService.saveDraftData(drafts, app());
		List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
		for (String state : new String[] { "0", "1", "2", "4" }) {
			HashMap<String, String> record = new HashMap<String, String>();
			for (String column : new String[] { "link_man_id", "sms_template_id", "sms_send_num", "add_send_record_time",
					"scheduled_task_id", "sms_scheduled_send_time", "sms_send_start_time", "sms_send_end_time" }) {
				record.put(column, "0");
			}
			record.put("sms_content", "hi");
			record.put("sms_send_state", state);
			record.put("sms_recieve_num", "13800000000");
			records.add(record);
		}
		AppContent.dao_sms_sr.addSMSSendRecord(records, new HashMap<String, String>());
		TextView badge = (TextView) open(IndexActivity.class).findViewById(R.id.tv_draft_num);
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The 3 is the one draft plus two of the four records; the other two send states are not
		// counted.
		assertEquals("3", badge.getText().toString());
	}

	@Test
	public void tutorialFromMoreJustCloses() throws Exception {
		Activity more = open(MoreActivity.class);
		// Row 6 of the More list is the tutorial entry, which logs more_click_tutorial.
		row(more, R.layout_more.list, 6).findViewById(R.id.rl_item_bg).performClick();
		Activity tutorial = Device.settle();
		assertTrue(tutorial instanceof TutorialActivity);
		// Both taps return to the very same More instance rather than opening the home menu, and
		// "init" stays false.
		assertSame(more, tapTutorial(tapTutorial(tutorial)));
		assertFalse(prefs().getBoolean("init", false));
		assertTrue(MobclickAgent.events.contains("more_click:more_click_tutorial"));
	}

	@Test
	public void homeMenuOpensEachScreenAndLogsTheTap() throws Exception {
		ContentServer.start();
		ContentServer.logs.clear();
		Activity index = open(IndexActivity.class);
		row(index, R.id.lv_menu, 0).findViewById(R.id.rl_row).performClick();
		assertEquals(HolidayActivity.class, started(index));
		row(index, R.id.lv_menu, 2).findViewById(R.id.rl_row).performClick();
		assertEquals(TransferStepActivity.class, started(index));
		// This flag switches row 2 from the step screen to the transfer manager.
		index.getSharedPreferences("doudou", Context.MODE_PRIVATE).edit().putBoolean("transfer", true).commit();
		row(index, R.id.lv_menu, 2).findViewById(R.id.rl_row).performClick();
		assertEquals(TransferManagerActivity.class, started(index));
		row(index, R.id.lv_menu, 4).findViewById(R.id.rl_row).performClick();
		assertEquals(SmsEditSendActivity.class, started(index));
		int opened = UMFeedbackService.opened;
		row(index, R.id.lv_menu, 6).findViewById(R.id.rl_row).performClick();
		assertEquals(opened + 1, UMFeedbackService.opened);
		// The holiday row logs nothing here; the transfer row logs once for each of its two taps.
		assertEquals(Arrays.asList("index_click:index_click_transfer", "index_click:index_click_transfer",
				"index_click:index_click_sendbox", "index_click:index_click_feedback"), MobclickAgent.events);
		List<String> logged = new ArrayList<String>();
		for (Map<String, String> log : ContentServer.logs) {
			logged.add(log.get("aop"));
		}
		assertEquals(Arrays.asList("index_click_transfer", "index_click_transfer", "index_click_sendbox",
				"index_click_feedback"), logged);
	}

	@Test
	public void replacedAppShowsTheTutorialAgain() {
		prefs().edit().putBoolean("init", true).commit();
		assertTrue(Device.launch() instanceof IndexActivity);
		// The phone hands the package-replaced broadcast to the receivers the manifest declares for it.
		Intent replaced = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app().getPackageName()));
		List<BroadcastReceiver> receivers = shadowOf(app()).getReceiversForIntent(replaced);
		// Exactly one receiver must answer the broadcast; it clears "init", so the next launch is
		// first run again.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(app(), replaced);
		assertFalse(prefs().getBoolean("init", true));
		assertTrue(Device.launch() instanceof TutorialActivity);
	}
}
